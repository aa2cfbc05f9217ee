import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

// Main game interface that takes care of all the input,
// graphics, game state and game loops. Also can play tunes.

public abstract class BaseGameCanvas extends FullCanvas implements Runnable {

	private MIDlet midlet;

	private boolean running = false;

	protected long frameInterval; // frame interval of the game loop (in ms)
	private long lastFrameTime; // time the last frame was displayed
	private int timeDebt; // time deficit from previous frames

	public boolean hidden; // true if game has lost focus, false otherwise
	public boolean needsRepaint; // true when the screen has to be repainted,
									// false otherwise
	private boolean painting; // true when in the paint() method, false
								// otherwise

	private boolean musicStopPending = false;
	private boolean musicStartPending = false;

	private int screenWidth; // screen width (in pixels)
	private int screenHeight;

	public Font font; // the font used in the game
	public int fontHeight; // the height of the font

	public int pressedEvent;
	public int releasedEvent; // user input data
	public int heldEvent; // user input data
	private boolean keyHeld;

	private boolean gameActionFirst = true;

	private int splashCountdown = 20;
	private Image logo;

	private static GameScreen instance = null;
	public static final GameScreen getInstance() {
		if (instance == null) {
			instance = new GameScreen();
		}
		return instance;
	}

	public BaseGameCanvas() {
		running = false;
	}

	public final MIDlet getMidlet() {
		return midlet;
	}

	public final void start(MIDlet midlet) {
		try {
			if (!running) {

				this.midlet = midlet;

				frameInterval = 150;

				// set up canvas
				setFullScreenMode(true);
				screenWidth = getWidth();
				screenHeight = getHeight();
				needsRepaint = true;

				// get/set a few useful things
				font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
						Font.SIZE_SMALL);

				fontHeight = font.getHeight();

				pressedEvent = -1;
				releasedEvent = -1;
				heldEvent = -1;
				keyHeld = false;

				this.midlet.getAppProperty("MIDlet-Version");

				// start with the splash screen state
				setState(-100);

				// load splash screen
				if (logo == null) {
					try {
						logo = Image.createImage("/logo.png"); // load
																// the
																// logo
					} catch (Exception e) {
					}
				}

				// This sets the new game to be active
				Display.getDisplay(midlet).setCurrent(this);
				running = true;
				hidden = false;
				painting = false;

				Thread thread = new Thread(this); // start the game loop
				thread.start();
			} else {
				// A second call while the loop is running only re-shows the canvas.
				onShow();
			}
		} catch (RuntimeException ex) {
			showError(ex);
		}
	}

	/*
	 * Abstract event notifications
	 */

	// Implemented by subclasses; music is only paused and resumed on
	// hide/show while this returns false
	public abstract boolean isBusy();

	/**
	 * The stop is left to the game loop through the flag.
	 */
	public void onHide() {
		hidden = true;
		if (!isBusy()) {
			if (getSoundEnabled()) {
				musicStopPending = true; // TODO: Add another option to say
											// "keep music going when minimized
											// even though sound is off.
			}
		}
	}

	public void onShow() {
		if (!isBusy()) {
			if (getSoundEnabled()) {
				if (loopMusic) {
					musicStartPending = true;
				}
			}
		}

		// Input is cleared so key events from before the hide are not acted on.
		needsRepaint = true;
		pressedEvent = -1;
		releasedEvent = -1;
		heldEvent = -1;
		keyHeld = false;
		hidden = false;
	}

	public void stopRunning() {
		running = false;
	}

	/*
	 * Event notifications to be passed on to subclasses. These need to be
	 * protected so subclasses won't have to be public.
	 */

	protected final void hideNotify() {
		onHide();
	}

	protected final void showNotify() {
		onShow();
	}

	/*
	 * The game loop
	 */
	public final void run() {

		int paintTimer = 0;
		while (running) {
			try {

				// freeze loop for logo (splash screen state)
				if (state == -100) {
					try {
						Thread.sleep(50);
					} catch (Exception e) {

					}
					// splashCountdown is decremented only in paint(), so the splash lasts for 21
					// paints, each at least 50 ms apart.
					if (splashCountdown < 0) {
						logo = null;
						setState(-1);
					}

					repaint();
					serviceRepaints();
					continue;
				}

				// While paint() is running, wait up to three half-frame sleeps (225 ms at 150)
				// before running the frame anyway.
				if (painting && (paintTimer < 3)) {
					paintTimer++;
					Thread.sleep(frameInterval / 2);
					continue;
				}

				// Music changes asked for by hideNotify/showNotify are carried out on this thread.
				// Start runs before stop, so if both are pending the music ends stopped.
				if (musicStartPending) {
					loopTrack(currentTrack);
					musicStartPending = false;
				}

				if (musicStopPending) {
					stopMusic();
					musicStopPending = false;
				}

				// Limit frame rate,
				if (lastFrameTime > 0) {
					// delta is how far this frame started after the wake-up time planned below; it
					// goes into timeDebt so later frames sleep less. The modulo means a stall
					// longer than one frame adds at most frameInterval - 1 ms.
					long delta = GameCanvas.currentTime() - lastFrameTime;
					delta %= frameInterval;
					timeDebt += delta;
				}
				lastFrameTime = GameCanvas.currentTime();
				paintTimer = 0;

				// check input, move things, and paint
				if (heldEvent == -1) {
					keyHeld = false;
				}

				// A press calls onInput once and clears pressedEvent. On the next frame the else
				// branch sets keyHeld. After that onInput runs every frame until a release clears
				// heldEvent.
				if ((keyHeld && heldEvent != -1) || pressedEvent != -1
						|| releasedEvent != -1) {
					// A key event that arrives while onInput runs is kept for the next frame.
					int pressed = pressedEvent;
					int released = releasedEvent;
					if (!hidden) {
						onInput(); // don't do this while the app is
									// minimized/paused
					}

					if (pressedEvent == pressed) {
						pressedEvent = -1;
					}
					if (releasedEvent == released) {
						releasedEvent = -1;
					}

				} else if (heldEvent != -1) {
					keyHeld = true;
					if (!hidden) {
						onInput();
					}
				}
				if (!hidden) {
					update();
				}
				if (needsRepaint) {
					needsRepaint = false;
					repaint();
				}

				// Limit frame rate
				long delta = GameCanvas.currentTime() - lastFrameTime;
				delta %= frameInterval; // just in case a long time passed, drop
										// any extra frames

				long sleepTime = frameInterval - delta;
				// Example at 150 ms: the frame took 145 ms, so sleepTime 5 is raised to 10 and the
				// extra 5 ms goes into timeDebt.
				if (sleepTime < 10) {
					// don't go less than 10 milliseconds to display something
					timeDebt += 10 - sleepTime;
					sleepTime = 10;
				} else {
					// reduce accumulated time debt
					long reduceDebt = timeDebt;
					// Repayment is capped at a fifth of a frame (30 ms at 150), so a large debt
					// shortens several frames instead of one. Example: work took 40 ms and
					// timeDebt is 50, so sleep is 110 - 30 = 80 and timeDebt drops to 20.
					if (reduceDebt > frameInterval / 5) {
						reduceDebt = frameInterval / 5;
					}
					// Only the part down to 10 ms is repaid. Example: sleepTime 25 and reduceDebt
					// 30 repay 15 and sleep 10.
					if (sleepTime - reduceDebt < 10) {
						// don't go less than 10 milliseconds to display
						// something
						reduceDebt = sleepTime - 10;
						sleepTime = 10;
					} else {
						// reduce sleepTime
						sleepTime -= reduceDebt;
					}
					timeDebt -= reduceDebt;
				}
				// The planned wake-up time is stored, so the check at the top of the next frame
				// counts only oversleep or delay as debt.
				lastFrameTime = GameCanvas.currentTime() + sleepTime;

				// sleep until next paint
				Thread.sleep(sleepTime);

			} catch (InterruptedException e) {
				showError(e);
			} catch (RuntimeException ex) {
				showError(ex);
			}
		}
		// Reached once stopRunning clears running.
		stopMusic(); // stop any playing sound
		midlet.notifyDestroyed(); // close the application
	}

	/*
	 * Paint the game screen
	 */
	protected final void paint(Graphics graphics) {
		try {
			// splash screen state
			if (state == -100) {
				graphics.setColor(255, 255, 255);
				graphics.fillRect(0, 0, 240, 320);
				graphics.drawImage(logo, getWidth() / 2, getHeight() / 2,
						Graphics.VCENTER | Graphics.HCENTER);
				splashCountdown--;
				return;
			}

			painting = true;

			screenWidth = getWidth();
			screenHeight = getHeight();

			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setFont(font);

			drawState(graphics);

		} catch (RuntimeException ex) {
			showError(ex);
		} finally {
			painting = false;
		}
	}

	/*
	 * Input events
	 */
	protected final void keyPressed(int keyCode) {
		try {
			int event = mapKeyCode(keyCode);

			// An unmapped key (0) is recorded only when no press is pending, so it cannot
			// overwrite a mapped press the loop has not handled yet.
			if (pressedEvent == -1 || event != 0) {
				pressedEvent = event;
				heldEvent = event;
			}
		} catch (RuntimeException ex) {
			showError(ex);
		}
	}

	protected final void keyReleased(int keyCode) {
		try {
			int event = mapKeyCode(keyCode);
			if (releasedEvent == -1 || event != 0) {
				releasedEvent = event;
				// Releasing a different key leaves the held key held.
				if (heldEvent == event) {
					heldEvent = -1;
				}
			}
		} catch (RuntimeException ex) {
			showError(ex);
		}
	}

	// Maps a key code to a game event; 0 means the key is not mapped
	private int mapKeyCode(int key) {
		// soft keys and the clear key
		if (key == -6) {
			return 1;
		}
		if (key == -7) {
			return 2;
		}
		if (key == -8) {
			return 21;
		}
		int event;
		switch (getGameAction(key)) {
		case Canvas.UP:
			event = 3;
			break;

		case Canvas.LEFT:
			event = 5;
			break;

		case Canvas.RIGHT:
			event = 6;
			break;

		case Canvas.DOWN:
			event = 4;
			break;

		case Canvas.FIRE:
			event = 7;
			break;

		default:
			event = 0;
			break;
		}
		if (event == 0) {
			if ((key >= Canvas.KEY_NUM0) && (key <= Canvas.KEY_NUM9)) {
				event = 10 + (key - Canvas.KEY_NUM0);
			} else if (key == Canvas.KEY_STAR) {
				event = 8;
			} else if (key == Canvas.KEY_POUND) {
				event = 9;
			}
		}

		int keyEvent = event;
		if ((key >= Canvas.KEY_NUM0) && (key <= Canvas.KEY_NUM9)) {
			keyEvent = 10 + (key - Canvas.KEY_NUM0);
		} else if (key == Canvas.KEY_STAR) {
			keyEvent = 8;
		} else if (key == Canvas.KEY_POUND) {
			keyEvent = 9;
		}
		// With gameActionFirst, a key that has a game action reports the action. Otherwise digits,
		// star and pound report their own events, e.g. KEY_NUM5 gives 15.
		if (gameActionFirst) {
			return event;
		}

		return keyEvent;
	}

	// General Game related functions:
	/*
	 * State management:
	 */

	public int state;
	public int renderState;

	public final void setState(int newState) {
		// renderState is -2 during the switch, so drawState matches no state whose onStateChange
		// has not finished.
		renderState = -2;
		// onStateLeave still sees the old state value.
		onStateLeave();
		System.gc();
		state = newState;
		onStateChange();
		renderState = newState;
		needsRepaint = true;
	}

	protected void onStateChange() {
	}

	protected void onStateLeave() {
	}

	protected void onInput() {
	}

	protected void update() {
		switch (state) {

		case -1: // initial state
			setState(0);
			break;
		}
	}

	protected void drawState(Graphics g) {
		switch (renderState) {

		case -1: // initial state: two-tone gradient background
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight); // clear the screen
			drawGradient(g, 7, 22, 47, 0, 92, 140, 0,
					GameScreen.getInstance().getHeight() / 2);
			drawGradient(g, 0, 92, 140, 7, 22, 47,
					GameScreen.getInstance().getHeight() / 2, GameScreen
							.getInstance().getHeight());
			break;

		}
	}

	public void drawGradient(Graphics g, int r1, int g1, int b1, int r2, int g2,
			int b2, int y1, int y2) {
		int width = GameScreen.getInstance().getWidth();
		int r;
		int gradG;
		int b;
		int i;

		g.setClip(0, 0, GameScreen.getInstance().getWidth(), GameScreen
				.getInstance().getHeight());

		for (i = 0; i < y2 - y1; i++) {

			// Integer division truncates toward zero. The last line drawn is y2 - 1, so the end
			// colour is approached but not reached. Nothing is drawn when y2 <= y1.
			r = ((r2 - r1) * i / (y2 - y1)) + r1;
			gradG = ((g2 - g1) * i / (y2 - y1)) + g1;
			b = ((b2 - b1) * i / (y2 - y1)) + b1;
			g.setColor(r, gradG, b);
			g.drawLine(0, y1 + i, width, y1 + i);
		}
	}

	/*
	 * Sound
	 */

	public final boolean getSoundEnabled() {
		return soundEnabled;
	}

	public final void setSoundEnabled(boolean enabled) {
		soundEnabled = enabled;
		if (!soundEnabled) {
			stopMusic();
		} else {
			if (isBusy()) {
				currentTrack = currentTrack;
			}
		}
	}

	private Object[] players = null;
	private int currentTrack;

	private boolean soundEnabled = false;
	private boolean loopMusic = false;

	public final void loadPlayer(int id) {
		// get the player for the requested music
		if (players == null) {
			// Ten slots, so ids outside 0-9 throw ArrayIndexOutOfBoundsException.
			players = new Object[10];
			for (int i = 0; i < 10; i++) {
				players[i] = null;
			}
		}
		if (players[id] == null) {
			try {
				Player p = null;
				// The resource name is the id plus ".mid", e.g. track 3 loads "3.mid". On failure
				// the slot stays null and the next call tries again.
				if ((p = Manager.createPlayer(GameCanvas.getResource(midlet.getClass(), id + ".mid"), "audio/midi")) != null) {
					p.realize();
					p.prefetch();
				}

				players[id] = p;
			} catch (MediaException e) {
				showError(e);
			} catch (IOException e) {
				showError(e);
			}
		}
	}

	public final void playTrack(int id) {
		if (GameCanvas.hashMismatch13())
			return;

		// Must run before currentTrack changes, because stopMusic stops only the current track's
		// player.
		stopMusic();
		currentTrack = id;
		loopMusic = false;

		if (!soundEnabled) {
			return;
		}

		if ((players == null) || (players[id] == null)) {
			loadPlayer(id);
		}
		try {
			Player player = ((Player) players[id]);
			VolumeControl vol;
			if (player != null
					&& (vol = (VolumeControl) player.getControl("VolumeControl")) != null) {
				vol.setLevel(100);
			}

			if (player != null) {

				// Plays once from the start. loopTrack uses -1 and does not rewind, so a stopped
				// loop resumes where it stopped.
				player.setLoopCount(1);
				player.setMediaTime(0);
				player.start();

			}
		} catch (MediaException e) {
			showError(e);
		}
	}

	public final void loopTrack(int id) {
		stopMusic();
		currentTrack = id;
		loopMusic = true;

		if (!soundEnabled) {
			return;
		}

		if ((players == null) || (players[id] == null)) {
			loadPlayer(id);
		}
		try {
			Player player = ((Player) players[id]);
			VolumeControl vol;
			if (player != null
					&& (vol = (VolumeControl) player.getControl("VolumeControl")) != null) {
				vol.setLevel(100);
			}

			if (player != null) {

				player.setLoopCount(-1);
				player.start();
			}
		} catch (MediaException e) {
			showError(e);
		}
	}

	public final void stopMusic() {
		if (players == null) {
			return;
		}
		try {
			Player player;
			if ((player = ((Player) players[currentTrack])) != null) {
				player.stop();
			}
		} catch (MediaException e) {
			showError(e);
		}
	}

	/*
	 * General utility functions
	 */
	public static void writeInt(int value, byte[] array, int offset) {
		// Big-endian: 0x01020304 is written as 01 02 03 04. Four bytes from offset must fit in the
		// array.
		array[offset] = (byte) ((value & 0xFF000000) >> 24);
		array[offset + 1] = (byte) ((value & 0x00FF0000) >> 16);
		array[offset + 2] = (byte) ((value & 0x0000FF00) >> 8);
		array[offset + 3] = (byte) ((value & 0x000000FF));
	}

	public static int readInt(byte[] array, int offset) {
		// Masking with 0xFF stops negative bytes from sign-extending into the higher bytes.
		return ((array[offset] & 0xFF) << 24)
				| ((array[offset + 1] & 0xFF) << 16)
				| ((array[offset + 2] & 0xFF) << 8)
				| (array[offset + 3] & 0xFF);
	}

	/*
	 * Error handling
	 */
	public static void showError(Exception e) {
		System.out.println("debug tag showError:=" + e.toString());
		e.printStackTrace();
	}

}
