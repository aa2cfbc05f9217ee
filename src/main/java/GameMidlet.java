/*
 * Starts the game on the first startApp by creating a GameCanvas and starting its thread; later
 * startApp and resume calls hand this MIDlet back to the shared BaseGameCanvas instance, and
 * destroyApp stops that instance.
 */
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    /**
     * Static, so it counts starts across MIDlet instances.
     */
    public static int startCount = 0;

    protected void startApp() {
        if (startCount == 0) {
            GameCanvas canvas = new GameCanvas(this, 0);
            canvas.startThread();
            startCount++;
        } else {
            showScreen();
        }
    }

    protected void pauseApp() {
    }

    /**
     * Stops the game canvas.
     *
     * @param unconditional  ignored by this implementation
     */
    protected void destroyApp(boolean unconditional) {
        BaseGameCanvas.getInstance().stopRunning();
    }

    public void prepare() {
    }

    public void showScreen() {
        BaseGameCanvas.getInstance().start(this);
    }

    public void init() {
        prepare();
    }

    public void resume() {
        showScreen();
    }
}
