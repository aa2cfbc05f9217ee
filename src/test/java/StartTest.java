/*
 * Starts the game with its guard and checks that it reaches the sound prompt, with both the
 * GameScreen and the GameCanvas in state 3.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** The guarded start, the boot load and the sound prompt. */
public class StartTest {
    private final GameDriver d = new GameDriver().keyGap(200);

    @After
    public void stop() {
        d.stop();
    }

    @Test
    public void guardedStartReachesTheSoundPrompt() {
        d.start("GameMidlet");
        d.waitUntil("sound prompt", () -> d.showsText("Enable sound?"), 20000);
        // The screen is the single instance that the game holds.
        Object screen = d.callStatic("BaseGameCanvas", "getInstance");
        assertEquals(3, d.getInt(screen, "state"));
        assertEquals(3, d.getInt(screen, "gameState.state"));
    }
}
