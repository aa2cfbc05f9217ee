/*
 * Runs a J2ME game's screens as a numbered state machine on a Canvas. setState runs per-screen
 * cleanup and then the enterState set-up, updateState advances the current screen once per
 * unpaused frame, handleInput dispatches the event left in engine.pressedEvent, and draw paints
 * the matching screen; while the engine is paused, handleKey and drawScreen take over instead.
 * Nearly all game data lives on the shared GameScreen engine (its menu model, dataStore,
 * background, level and playState), which these methods read and write in place. Names, scores,
 * progress integers, flags and a time value are kept in five records of one RecordStore, and the
 * store is created with defaults when a read fails. The MIDlet constructor takes a separate path:
 * it decrypts a static byte table with RC4, checks it with SHA-1, shows the image it holds while
 * run() repaints for a fixed time, then bumps a static counter and calls into the MIDlet.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.lcdui.Graphics;
import javax.microedition.io.ConnectionNotFoundException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class GameCanvas extends Canvas implements Runnable {
    // --- References ---
    // 游戏引擎和基础属性
    private GameScreen engine;
    /**
     * Sprite sheet and column that the following engine.dataStore.drawSprite call receives through
     * this canvas; setViewPosition writes both just before each such call, so the pair is only
     * meaningful right after it.
     */
    public int viewSheet;
    public int viewColumn;
    /**
     * Current screen number; -1 means no screen, so the next setState always differs and runs
     * enterState. Most changes go through setState, but updateState also writes it directly in
     * states 25 and 89.
     */
    public int state;
    /**
     * Milliseconds accumulated from engine.frameInterval in states 2 and 16; each screen moves on
     * once it reaches 2000, so with a 50 ms interval that takes 40 unpaused frames.
     */
    private int timer;
    /**
     * Loaded once in state 88 and dropped by setState when state 2 is left, so it must not be
     * drawn after that screen.
     */
    private Image logoImage;
    /**
     * Loaded in state 88 and dropped when state 16 is left; draw checks exitPromptShown first and
     * only draws it inside state 16.
     */
    private Image borderImage;
    // --- Images ---
    private Image titleImage;
    /**
     * Loaded in state 88 and drawn behind the title on screen 4; setState drops it when that
     * screen is left.
     */
    private Image backImage;
    public String selectLabel;
    public String subtitleText;
    private String exitLabel;
    private String yesLabel;
    private String noLabel;
    private String backLabel;
    public String menuKeyLabel;
    private String rescueLabel;
    public String returnLabel;
    public String captionText;
    private String startLabel;
    private String deleteLabel;
    private String[] exitScreenLines;
    private String[] linkScreenLines;
    private String dialogText;
    // --- State flags ---
    private int selectedSlot;
    /**
     * Set when the gallery is opened from the main menu and cleared when a gallery page closes; in
     * state 18 it decides whether enterState rebuilds the sliding buttons and whether draw paints
     * them or plain labels.
     */
    private boolean exitRequested;
    /**
     * In state 21 true means the yes/no confirmation for a new game is showing; state 22 sets it
     * on entry, and state 888 saves records only when it is set.
     */
    private boolean confirmShown;
    /**
     * Chooses between the level intro and the leave question in state 10; back toggles it and
     * confirm while it is set goes back instead of starting the level.
     */
    private boolean isWaiting;
    /**
     * Exit question overlay shared by screens 1 to 4 and 16; while it is set those screens stop
     * their timers and draw the prompt instead of their content.
     */
    private boolean exitPromptShown;
    /**
     * One recipe per slot, indexed by selectedSlot. The first pair of each recipe is skipped by
     * buildRequirements; the rest are {item id, count needed}. Slot 3, for example, yields
     * requirements {{0, 4}, {2, 3}, {3, 3}}.
     */
    private int[][][] recipes;
    /**
     * Per-slot offer text for state 14; loadStrings points it at the same array as rescueOffers.
     */
    private String[] slotMessages;
    private String[] coinsShortMessages;
    private String[] rescueOffers;
    public String[] scoreLines;
    /**
     * Set when a challenge run starts from state 99 and cleared by update when a run is disabled;
     * state 101 uses it to rebuild the buttons on entry and to gate confirm.
     */
    private boolean confirmed;
    /**
     * Set on the high-score path from state 99; enterState(100) rebuilds the buttons and slot
     * layout only while it is true.
     */
    private boolean cancelChosen;
    /**
     * Engine score captured on entering state 10 in category 0; the leave and quit branches of
     * handleKey copy it into pendingState when nothing is pending.
     */
    private int lastDifficulty;
    /**
     * Set by update when the step counter is clamped at the end of a stage, and consumed once by
     * enterState(12), which then works out hasNextStage.
     */
    private boolean active;
    /**
     * Computed in enterState(12) from the stage counts; false in categories 0 and 3.
     */
    public boolean hasNextStage;
    /**
     * True while the stage cursor in state 11 slides toward the next slot; draw clears it and sets
     * animDone once animOffset reaches 40.
     */
    public boolean cursorSliding;
    public boolean animDone;
    /**
     * Horizontal pixels the stage cursor has slid in state 11, reset to 0 on entry and capped at
     * 40, one slot step.
     */
    public int animOffset;
    // --- Game data ---
    private String[] galleryTexts;
    private String[] galleryPage2Texts;
    private boolean cancelled;
    private String newGameLabel;
    private String challengeLabel;
    /**
     * Vertical distance above centerY of the first menu row and of the upper scroll arrow; the
     * lower arrow sits 90 px below that point.
     */
    private int buttonOffset;
    /**
     * List shown on the main, new-game, challenge and pause screens; openMenu replaces it each
     * time, so selection state does not survive a rebuild except through savedMenuIndex and
     * savedMenuLimit.
     */
    public PagedList menu;
    /**
     * Filled in state 888 with 130 string rows, each entry with its first four characters removed;
     * layoutTable holds codes parsed from the same rows.
     */
    public String[][] textTable;
    String backText;
    String nextText;
    String doneText;
    String continueText;
    String retryText;
    String footerText;
    String[] creditLines;
    String[] aboutLines;
    String aboutText;
    short[][] baseTable;
    public int startValue;
    public short[][] mapTable;
    public int limitValue;
    public int rangeMin;
    public int rangeMax;
    private Object[][][] objectTable;
    public int areaWidth;
    public int areaHeight;
    public int areaX;
    public int areaY;
    public int gridSize;
    public int shopGridColumns;
    public int gridRows;
    public short[][] extraTable;
    public int[] itemIds;
    public int[] saleValues;
    public int[] repairCosts;
    public int[] upgradeCosts;
    public int[] purchaseCosts;
    public short[][] itemStats;
    private String[] categoryNames;
    public String moreText;
    private String visitLabel;
    /**
     * Level ids for category 0 in the order played, indexed by menu.step. State 9 rebuilds it
     * shuffled on each entry; states 10 and 25 allocate an all-zero array if it is still null.
     */
    private int[] cachedLevels;
    /**
     * Ten {x, y, frame} particles for drawBackground; each frame counter advances per paint and
     * the particle is respawned at a new random spot when it reaches 7.
     */
    private int[][] sparks;
    /**
     * Chooses whether enterState(101) rebuilds the soft keys; set on the demo path from state 8888
     * and cleared by update when a run is disabled.
     */
    private boolean canContinue;
    /**
     * With savedMenuLimit, the scroll top and cursor of the main menu, saved after each move and
     * restored when state 5 rebuilds its list, so returning to the menu keeps the same entry
     * selected.
     */
    private int savedMenuIndex;
    private int savedMenuLimit;
    /**
     * Points carried into engine.level.init and setCarried; update copies menu.points here before
     * the next level starts, and leaving state 101 resets it to 0.
     */
    private int cursorIndex;
    /**
     * Set to -1 on entering state 5; state 89 switches on it to replay an action after reloading.
     */
    private int lastState;
    /**
     * Main-menu draw returns without painting while this is false; it is forced true whenever any
     * of the three prompts is showing.
     */
    private boolean inGame;
    // --- Flags ---
    private boolean quitPromptShown;
    private boolean moreLinkPromptShown;
    private boolean visitLinkPromptShown;
    /**
     * Chooses between the exit screen's two questions in state 23; back toggles it, and confirm
     * stops the app only when it is set.
     */
    private boolean exitSelected;
    private boolean animating;
    private boolean backHeld;
    /**
     * Set by startGame and cleared by stopTimer before both send the engine to state 888; per
     * goBack's comment, that state reads it to choose between resumeGame and resetLevel.
     */
    boolean transitioning;
    /**
     * resetLevel skips saveAllRecords while this is set; startGame, resumeGame and the field
     * default clear it.
     */
    boolean keepProgress;
    /**
     * Screen that opened state 10, set to 9 when the level intro is confirmed and to -1 by update.
     */
    private int returnState;
    /**
     * Page of buildHelpText() shown while readingPages is set in state 14; paging past its last
     * entry closes the reader.
     */
    private int pageIndex;
    private String[] costParts;
    /**
     * Slot numbers that state 14 lets the player cycle through, rebuilt on each entry from
     * slotAvailable and slotDone; never empty, so visibleIndices[itemCursor] stays in range.
     */
    private int[] visibleIndices;
    /**
     * Position within visibleIndices, wrapping at both ends; selectedSlot is always set from the
     * entry under it.
     */
    private int itemCursor;
    private boolean readingPages;
    /**
     * Engine score captured on entering state 9; the retry screen copies it back into coins when
     * difficulty is non-zero, undoing changes made during the failed attempt.
     */
    private int savedEnergy;
    /**
     * Units moved from stock to collected when the current animator arrives; capped by the room
     * left in the matching requirement.
     */
    private int transferAmount;
    // --- Selection and movement ---
    private int moveTicks;
    /**
     * Set when every requirement of the selected slot is met; while set, leaving state 15 marks
     * the slot done, and the story or its completion clears it again.
     */
    private boolean bonusReady;
    /**
     * Gallery entry opened from state 18; state 19 recovers the page from galleryCursor, and this
     * copy lets enterState(18) place the cursor back on it.
     */
    private int galleryIndex;
    private String retryQuestion;
    /**
     * Requirement pairs {item id, count needed} for selectedSlot, built by buildRequirements from
     * recipes; an empty array makes allReady true at once.
     */
    private int[][] requiredItems;
    /**
     * Screen position of the item icon in the lower strip, written by hasHoverRequirement as one
     * endpoint of the transfer animation.
     */
    private int[] lowerRowPos;
    /**
     * Item id whose stock and collected counts change when the current transfer animation arrives.
     */
    private int moveTarget;
    /**
     * Screen position of the matching requirement icon in the upper row, the other endpoint of the
     * transfer animation.
     */
    private int[] upperRowPos;
    /**
     * Moves an item icon between the strip and the requirement row; null when no transfer is
     * running, and cleared on arrival so each transfer is applied once.
     */
    private LinearMover animator;
    /**
     * Item selected in the 16-item strip, kept in 0 to 15 by the left and right keys.
     */
    private int slotCursor;
    /**
     * First of the six strip items on screen; it follows slotCursor so that slotCursor - itemIndex
     * stays in 0 to 5, and the scroll arrows show while it is above 0 or below 10.
     */
    private int itemIndex;
    // --- Menu strings ---
    private String rescueTitle;
    private String itemsNeededText;
    /**
     * Offsets from the view centre of the eight slot markers on the rescue hub, indexed by slot
     * number; drawSlotIcons and drawSelectedMarker both read them.
     */
    private int[][] slotOffsets;
    private String[] stageClearedLines;
    private String savingText;
    private String[] stageParts;
    private String[] levelParts;
    /**
     * Vertical offset in pixels from the sound label to its two arrow sprites.
     */
    private int fontSize;
    private String[] soundStateLabels;
    private int animFrame;
    private String helpTitle;
    /**
     * Help scroll position, kept in 0 to helpPageCount - 1, where reset() recomputes the count
     * from the help box's line count.
     */
    private int helpPage;
    private int helpPageCount;
    private String aboutLabel;
    private String pressKeyText;
    /**
     * Set when the list cursor moves; drawListPointer uses column 1 for that single paint and
     * clears it.
     */
    private boolean selectionChanged;
    /**
     * Gallery cursor in pixels: 0, 20, 40 or 60, one step per row, so dividing by 20 gives the
     * entry index and adding it to centerY gives the row position.
     */
    private int galleryCursor;
    private String caption;
    private String[] newGameQuestionLines;
    private String[] leaveQuestionLines;
    private String[] galleryNames;
    private String lockedLabel;
    // --- Dialog/UI ---
    private Renderer dialogBox;
    /**
     * Set by setSlotLayout for layout types 1 to 3, with firePressed as its opposite; either one
     * keeps updateSlots running, but only firePressed plus arrival lets a screen move on.
     */
    public boolean leftSide;
    /**
     * True for slot layouts 4 to 6; on most screens, once every slot has arrived while it is set,
     * updateState switches to the next screen.
     */
    public boolean firePressed;
    /**
     * Eight entries of {x, y, arrived}, one per border piece; updateSlots copies each mover's
     * position here and drawSlots paints from it.
     */
    private int[][] hitBoxes;
    /**
     * One SteeringMover per border piece, rebuilt by every setSlotLayout call with its start and
     * target chosen by the layout type.
     */
    private SteeringMover[] buttons;
    /**
     * Set by setButtons as slideIn, with leaving as its opposite; while either is true the screens
     * call updateTweens each frame, and clearState clears both.
     */
    public boolean downPressed;
    public boolean leaving;
    /**
     * Two entries of {x, y, arrived} for the soft-key buttons; allTweensDone reads the arrived
     * flags and the paint methods draw at the positions.
     */
    private int[][] tweenPositions;
    private SteeringMover[] positionTweens;
    /**
     * Vertical offsets of the soft-key texts from their buttons; setButtons sets both to minus one
     * text line height.
     */
    private int leftKeyLabelDy;
    private int rightKeyLabelDy;
    /**
     * Horizontal gap between a soft-key button's x position and the nearer end of its text.
     */
    private int keyLabelInset;
    /**
     * Which of the two soft keys paintButtons draws; set by setButtons and read without a null
     * check, so setButtons must run before any paintButtons.
     */
    private boolean[] buttonVisible;
    private String[] softKeyLabels;
    private String[] alertLines;
    private String[] statLines;
    // {x, y, visible} entries of the sparkle trail
    private int[][] sparkles;
    /**
     * With sparkleEndX, the x range in which a sparkle is visible; paintSparkles ends the trail
     * when every sparkle is outside it.
     */
    private int sparkleStartX;
    private int sparkleEndX;
    private boolean sparklesActive;
    private String exitQuestion;
    /**
     * Pages handed to setPages, each replaced in place by its wrapped lines joined with '/'.
     */
    private String[] wrappedLines;
    /**
     * Prefix of fullText revealed so far, recomputed from charPos on each paintTyping call.
     */
    private String visibleText;
    private String fullText;
    /**
     * Set by nextPage when it runs past the last page, and by resumeState; stepText then does
     * nothing.
     */
    private boolean finished;
    /**
     * True once the current page is fully shown; the next stepText then starts the following page
     * instead of completing this one.
     */
    private boolean atPageEnd;
    public int textPage;
    public int textPageCount;
    /**
     * Number of characters of fullText revealed; grows by 2 per paintTyping call while a page is
     * typing.
     */
    private int charPos;
    private int textLength;
    /**
     * Message box used by setMessage for slot offers, help pages and typed tips; created in state
     * 88 at 194 by 68 px just above the bottom of the screen.
     */
    public Renderer layout;
    /**
     * For each of the 130 text rows loaded in state 888, the codes parseCodes returned; beginPage
     * reads one pair per page from the row in engine.menu.messageRow.
     */
    private int[][][] layoutTable;
    // Sheet and frame of the last drawn speaker portrait, used to restart its animation on change
    private int prevIconRow;
    private int prevIconCol;
    private int portraitFrame;
    /**
     * {speaker, detail} pair of the page being typed; paintTyping picks the portrait and name
     * plate from it, and -1 in either slot hides them.
     */
    private int[] currentCode;
    private String leaveLevelQuestion;
    private String quitToMenuQuestion;
    private String pausedTitle;
    /**
     * Track snapshot taken by saveMusicState; resumeMusic restarts it and -1 means none.
     */
    private int lastKey;
    private int lastKeyRepeat;
    /**
     * Pause sub-screens; handleKey handles each mode before the plain pause list, and clearModes
     * resets all but inWaitMode.
     */
    public boolean inWaitMode;
    public boolean inScrollMode;
    public boolean inToggleMode;
    public boolean inQuitMode;
    private String coinsLabel;
    private String levelsDoneLabel;
    /**
     * Character code being chosen for the current initial, 65 to 90, which is 'A' to 'Z' in ASCII;
     * the up and down events move it within that range.
     */
    private int currentLetter;
    /**
     * Character codes entered in state 102; letterIndex is the next free index.
     */
    private int[] codeDigits;
    /**
     * Number of initials confirmed so far, from 0 up to 3; the right event stops at index 2 and a
     * confirm in updateState stores the third.
     */
    private int letterIndex;
    // 游戏状态标志
    boolean returnToChallenge;
    /**
     * Checked by openPauseMenu, which opens the pause list only while it is false.
     */
    boolean isGameOver;
    /**
     * Vertical distance in pixels from mid-screen to the score and code lines on the initials
     * screen.
     */
    private int textOffset;
    // --- Code fields ---
    private String codeLine;
    private String newScoreLabel;
    /**
     * While true, entering state 101 resets the round count to 1 and the score to 0, and
     * prepareRecords builds a new recordOrder before clearing it.
     */
    boolean canSkip;
    /**
     * Set while the leave question covers the challenge screen; back toggles it off and confirm
     * while it is set ends the run.
     */
    private boolean confirmingSkip;
    private boolean scoreShown;
    /**
     * Level ids for a challenge run in the order played, made of three shuffled bands: entries 0
     * to 19, 20 to 39 and the rest.
     */
    public int[] recordOrder;
    private String startOverLabel;
    private String keepProgressLabel;
    private String challengeTitle;
    private String countLabel;
    String scoreLabel;
    private String playLabel;
    private String highScoresLabel;
    /**
     * Vertical spacing in pixels on the challenge screen: the title sits this far from the top and
     * the count and score lines this far above and below mid-screen.
     */
    private int helpSpeed;
    /**
     * Challenge menu choice: true for the first entry (play), false for high scores; each up or
     * down event flips it along with the list cursor.
     */
    boolean playSelected;
    /**
     * Top five names, parallel to playerScores and kept in descending score order by the initials
     * screen.
     */
    private String[] playerNames;
    /**
     * Top five scores, sorted high to low; index 4 holds the lowest and is the one a new score may
     * replace.
     */
    int[] playerScores;
    /**
     * Height of one score-table row, text line height plus 10 px; tableHeight is five rows and
     * nameWidth is the left margin of the names from centerX.
     */
    private int rowHeight;
    private int tableHeight;
    private int nameWidth;
    /**
     * Challenge round number, starting at 1; prepareRecords reads recordOrder[count - 1], so it
     * must stay between 1 and recordOrder.length.
     */
    int count;
    /**
     * Score of the current challenge run, shown on screens 101 and 102 and written into
     * playerScores[4] when it beats that entry.
     */
    int lowestScore;
    /**
     * Set by prepareRecords while a challenge level runs; update, checkAdvance, isLastStep,
     * getMusicTrack and findAutoChoice all take their challenge branch while it is set.
     */
    boolean disabled;
    public boolean inLeaveMode;
    private String[] speakerNames;
    private String[] newHighScoreLines;
    private int nameOffsetX;
    private int plateOffsetX;
    // --- Score/phase fields ---
    public int phase;
    /**
     * True while a tip message is open; input goes to updatePhase instead of the screen, and
     * checkStepTrigger waits for it to clear.
     */
    public boolean dirtyFlag;
    /**
     * Set when the third tip of sequence 3 opens in state 15, making the requirement icons blink,
     * and cleared when that sequence reaches step 3.
     */
    private boolean armed;
    /**
     * Index of the next tip within the current sequence; checkStepTrigger opens the tip matching
     * it and updatePhase advances it when the tip closes.
     */
    public int phaseStep;
    /**
     * Must be true for checkStepTrigger to open the first two tips on the rescue hub; the later
     * tips clear it.
     */
    public boolean choiceMade;
    /**
     * Story dialog showing on the rescue screen; storyFinished ends it, and refreshAfterStory then
     * asks the hub to play its animation and charge the rescue cost.
     */
    private boolean storyShown;
    private boolean storyFinished;
    private boolean refreshAfterStory;
    // --- Animation counters ---
    private int refreshTicks;
    /**
     * Seven story tables, one per slot 1 to 7, read as storyPages[selectedSlot - 1]; wrapTextLines
     * replaces each page with its wrapped form before it is shown.
     */
    private String[][] storyPages;
    private int storyLine;
    /**
     * Offsets subtracted from the screen centre to place the state 1 animation sprite.
     */
    private int boxX;
    private int boxY;
    private String[] helpBoxLines;
    private String helpBoxText;
    /**
     * Height of the help and about boxes in pixels; the page arrows sit half this distance above
     * and below centerY.
     */
    private int arrowSpacing;
    private int textBoxWidth;
    /**
     * Scrolling help box for the help screen and the pause help page; focusBox and left are
     * created together by initTextBoxes.
     */
    private Renderer focusBox;
    private Renderer left;
    private String unlockText;
    // 菜单项文本
    String resumeLabel;
    String soundLabel;
    String helpLabel;
    String leaveLevelLabel;
    String quitLabel;
    /**
     * Frame index of the intro animation in state 1, raised once per unpaused frame until it
     * passes the sheet's frame count.
     */
    private int fadeLevel;
    /**
     * Set on the challenge play path; state 8888 then loads the extra sprite groups for completed
     * categories and routes to the challenge screen instead of a level.
     */
    boolean demoMode;
    public boolean locked;
    /**
     * Twenty numeric strings taken from the first 80 bytes of the decrypted table, each the
     * decimal form of one big-endian int; paint rewrites one of them per call until all twenty are
     * done.
     */
    private static String[] cl;
    /**
     * Encrypted table for decryptPayload: byte 0 must equal formatVersion, bytes 1 to 7 are mixed
     * into the key, and the rest is RC4 ciphertext. loadData replaces it with the decrypted bytes,
     * then sets it to null.
     */
    private static byte[] data;
    /**
     * Number of cl entries paint has rewritten so far; it stops at 20.
     */
    private int countcl = 0;
    // 帧间隔与运行时长（毫秒）
    private int frameRate;
    private long duration;
    /**
     * Splash milliseconds counted so far by run(); static, so it is shared by every instance and
     * reset by the MIDlet constructor.
     */
    private static long time;
    private static MIDlet midlet;
    /**
     * Splash image decoded from the decrypted table, drawn centred by paint while the counter is
     * below 1.
     */
    private Image image;
    /**
     * A byte, so any value kept here must lie in -128..127. Casting a larger int wraps it; for
     * example, (byte) 130 gives -126.
     */
    // 加密数据的格式版本
    private byte formatVersion = 2;
    /**
     * Final fixes only the array reference; all 256 entries stay writable. Valid indices are
     * 0..255, so an index taken from a byte value must be masked with 0xFF first. Otherwise a
     * negative byte such as -1 throws ArrayIndexOutOfBoundsException.
     */
    // RC4 状态
    private final byte[] rc4Box = new byte[256];
    /**
     * RC4 stream positions carried between rc4Crypt calls, so two calls on consecutive chunks give
     * the same bytes as one call on the whole.
     */
    private int rc4I;
    private int rc4J;
    // SHA-1 状态
    private int sha1H0;
    private int sha1H1;
    private int sha1H2;
    private int sha1H3;
    private int sha1H4;
    /**
     * Bits hashed in whole 64-byte blocks; sha1Finish adds the bits still in the buffer when it
     * builds the length field.
     */
    private long sha1BitCount;
    /**
     * Number of bytes waiting in sha1Buffer, 0 to 63; a full 64 bytes is always hashed at once.
     */
    private int sha1BufferPos;
    /**
     * Partial block buffer and the 80-word schedule; sha1Reset allocates both and sha1Finish drops
     * them, so no update may follow a finish without a reset.
     */
    private byte[] sha1Buffer;
    private int[] sha1Words;
    /**
     * Counter that run() raises once the splash time has passed; currentTime, getResource,
     * getCurrentDisplayable and paint behave differently until it reaches 1.
     */
    private static int gm_zj;
    // fixed seed values
    private static int mixAlpha = 408513641;
    private static long mixBeta = 183730398;
    // 校验用的期望哈希值
    private static int expectedHash2 = 19546;
    private static long mixDelta = 3172581;
    private static int mixEpsilon = -150754113;
    private static long mixZeta = -745015639;
    private static int mixEta = 19526;
    private static long mixTheta = 162494330;
    private static int mixIota = 987902690;
    /**
     * Compared by hashMismatch9 with the hash of cl[9] minus the static time.
     */
    private static long expectedHash9 = -2125584492;
    private static int mixLambda = -624049017;
    private static long mixMu = 1249314696;
    private static int mixNu = -108681091;
    /**
     * Compared by hashMismatch13 with the hash of cl[13] minus the static time.
     */
    private static long expectedHash13 = -598366446;
    private static int mixOmicron = 1249314696;
    private static long mixPi = 183730398;
    private static int mixRho = 987902690;
    private static long mixSigma = -531976851;
    private static int mixTau = -956485776;
    private static long mixUpsilon = 285017570;

    /**
     * Name of the single record store; saveProgress and loadProgress spell the same name inline
     * rather than using this constant.
     */
    private static final String RECORD_STORE_NAME = "fairies";

  static {
    // Runs once when the class loads: sizes cl for twenty entries and data for the 1083-byte
    // table, resets the counter, then fills the table entry by entry.
    cl = new String[20];
    // 1083 bytes satisfies decryptPayload's minimum of 36; after the 8-byte header, 1075 bytes are
    // ciphertext, of which the last 20 decrypt to the SHA-1 check value.
    data = new byte[1083];
    gm_zj = 0;

    Object object = null;

    final byte[] buffer = new byte[1083];

    // Fills the packed byte table
    data[0] = 2;
    data[1] = 119;
    data[2] = 71;
    data[3] = -128;
    data[4] = -92;
    data[5] = 47;
    data[6] = -88;
    data[7] = 97;
    data[8] = 110;
    data[9] = 116;
    data[10] = -46;
    data[11] = -21;
    data[12] = -2;
    data[13] = -21;
    data[14] = 91;
    data[15] = -4;
    data[16] = -112;
    data[17] = 102;
    data[18] = 30;
    data[19] = 85;
    data[20] = 32;
    data[21] = 14;
    data[22] = -75;
    data[23] = 104;
    data[24] = 121;
    data[25] = 6;
    data[26] = 85;
    data[27] = 63;
    data[28] = 68;
    data[29] = -87;
    data[30] = -4;
    data[31] = 77;
    data[32] = 109;
    data[33] = 46;
    data[34] = 123;
    data[35] = -114;
    data[36] = -72;
    data[37] = 89;
    data[38] = 32;
    data[39] = 127;
    data[40] = -126;
    data[41] = 62;
    data[42] = -82;
    data[43] = -89;
    data[44] = 8;
    data[45] = 47;
    data[46] = -11;
    data[47] = -90;
    data[48] = 99;
    data[49] = -34;
    data[50] = 10;
    data[51] = 112;
    data[52] = -97;
    data[53] = -2;
    data[54] = -13;
    data[55] = -4;
    data[56] = 79;
    data[57] = -95;
    data[58] = -6;
    data[59] = -117;
    data[60] = 61;
    data[61] = 58;
    data[62] = -3;
    data[63] = -74;
    data[64] = 45;
    data[65] = -8;
    data[66] = -110;
    data[67] = 75;
    data[68] = -22;
    data[69] = 126;
    data[70] = 42;
    data[71] = 48;
    data[72] = -46;
    data[73] = 35;
    data[74] = 30;
    data[75] = 57;
    data[76] = 70;
    data[77] = 101;
    data[78] = -123;
    data[79] = -7;
    data[80] = 46;
    data[81] = -114;
    data[82] = -62;
    data[83] = -125;
    data[84] = 33;
    data[85] = 107;
    data[86] = -80;
    data[87] = -39;
    data[88] = -122;
    data[89] = 55;
    data[90] = -1;
    data[91] = 124;
    data[92] = -20;
    data[93] = 30;
    data[94] = 33;
    data[95] = 72;
    data[96] = -97;
    data[97] = -126;
    data[98] = -118;
    data[99] = 7;
    data[100] = 63;
    data[101] = 25;
    data[102] = 88;
    data[103] = 26;
    data[104] = -105;
    data[105] = 15;
    data[106] = -55;
    data[107] = -13;
    data[108] = 75;
    data[109] = 36;
    data[110] = 80;
    data[111] = -39;
    data[112] = -63;
    data[113] = -73;
    data[114] = 34;
    data[115] = -88;
    data[116] = -98;
    data[117] = -24;
    data[118] = 84;
    data[119] = -125;
    data[120] = -72;
    data[121] = 16;
    data[122] = -66;
    data[123] = -47;
    data[124] = -25;
    data[125] = -52;
    data[126] = 119;
    data[127] = 52;
    data[128] = -127;
    data[129] = -66;
    data[130] = 75;
    data[131] = 48;
    data[132] = -75;
    data[133] = -43;
    data[134] = 4;
    data[135] = 24;
    data[136] = -128;
    data[137] = -103;
    data[138] = 94;
    data[139] = 113;
    data[140] = -14;
    data[141] = 34;
    data[142] = -98;
    data[143] = 47;
    data[144] = -94;
    data[145] = 41;
    data[146] = 7;
    data[147] = 34;
    data[148] = -96;
    data[149] = -16;
    data[150] = -36;
    data[151] = 113;
    data[152] = 105;
    data[153] = -45;
    data[154] = -41;
    data[155] = 18;
    data[156] = -7;
    data[157] = -69;
    data[158] = 119;
    data[159] = 40;
    data[160] = -50;
    data[161] = 7;
    data[162] = 79;
    data[163] = -3;
    data[164] = -113;
    data[165] = -127;
    data[166] = 78;
    data[167] = 111;
    data[168] = -96;
    data[169] = -8;
    data[170] = 94;
    data[171] = 68;
    data[172] = -69;
    data[173] = -32;
    data[174] = -60;
    data[175] = 51;
    data[176] = -46;
    data[177] = -50;
    data[178] = -99;
    data[179] = 111;
    data[180] = 35;
    data[181] = 13;
    data[182] = -97;
    data[183] = -43;
    data[184] = -76;
    data[185] = -118;
    data[186] = 36;
    data[187] = 63;
    data[188] = -100;
    data[189] = 16;
    data[190] = -56;
    data[191] = -117;
    data[192] = -73;
    data[193] = -37;
    data[194] = -16;
    data[195] = 30;
    data[196] = 37;
    data[197] = -57;
    data[198] = 30;
    data[199] = -118;
    data[200] = 88;
    data[201] = 125;
    data[202] = 73;
    data[203] = -107;
    data[204] = -46;
    data[205] = -126;
    data[206] = -6;
    data[207] = 39;
    data[208] = -33;
    data[209] = -127;
    data[210] = -58;
    data[211] = -76;
    data[212] = 127;
    data[213] = 83;
    data[214] = -4;
    data[215] = 39;
    data[216] = -67;
    data[217] = 64;
    data[218] = 86;
    data[219] = -107;
    data[220] = -29;
    data[221] = -110;
    data[222] = -3;
    data[223] = -96;
    data[224] = 19;
    data[225] = 25;
    data[226] = 60;
    data[227] = -22;
    data[228] = 61;
    data[229] = 51;
    data[230] = -77;
    data[231] = 8;
    data[232] = -47;
    data[233] = 32;
    data[234] = -38;
    data[235] = -106;
    data[236] = 113;
    data[237] = 59;
    data[238] = 19;
    data[239] = 65;
    data[240] = -106;
    data[241] = 15;
    data[242] = 49;
    data[243] = 19;
    data[244] = 52;
    data[245] = 64;
    data[246] = 41;
    data[247] = 102;
    data[248] = -77;
    data[249] = -34;
    data[250] = -3;
    data[251] = 11;
    data[252] = -104;
    data[253] = 9;
    data[254] = -80;
    data[255] = -50;
    data[256] = 101;
    data[257] = 56;
    data[258] = 32;
    data[259] = -63;
    data[260] = -124;
    data[261] = -73;
    data[262] = -79;
    data[263] = -124;
    data[264] = 24;
    data[265] = 85;
    data[266] = 51;
    data[267] = 95;
    data[268] = 27;
    data[269] = -65;
    data[270] = 83;
    data[271] = -46;
    data[272] = -25;
    data[273] = 83;
    data[274] = -64;
    data[275] = -116;
    data[276] = -109;
    data[277] = -32;
    data[278] = -5;
    data[279] = 118;
    data[280] = 60;
    data[281] = -69;
    data[282] = 77;
    data[283] = -126;
    data[284] = 60;
    data[285] = 69;
    data[286] = 97;
    data[287] = 25;
    data[288] = 41;
    data[289] = -28;
    data[290] = 123;
    data[291] = -111;
    data[292] = -126;
    data[293] = -128;
    data[294] = 94;
    data[295] = 33;
    data[296] = 114;
    data[297] = -70;
    data[298] = -25;
    data[299] = -95;
    data[300] = -65;
    data[301] = 5;
    data[302] = 124;
    data[303] = -22;
    data[304] = -8;
    data[305] = -18;
    data[306] = 107;
    data[307] = 91;
    data[308] = 99;
    data[309] = 41;
    data[310] = -45;
    data[311] = -42;
    data[312] = -6;
    data[313] = -49;
    data[314] = -62;
    data[315] = -31;
    data[316] = 18;
    data[317] = -122;
    data[318] = 102;
    data[319] = -72;
    data[320] = -51;
    data[321] = 78;
    data[322] = -44;
    data[323] = -115;
    data[324] = 109;
    data[325] = -87;
    data[326] = 121;
    data[327] = 74;
    data[328] = -87;
    data[329] = 86;
    data[330] = 51;
    data[331] = 32;
    data[332] = -83;
    data[333] = -37;
    data[334] = -32;
    data[335] = 125;
    data[336] = -81;
    data[337] = 69;
    data[338] = 74;
    data[339] = 42;
    data[340] = -36;
    data[341] = 99;
    data[342] = 101;
    data[343] = -25;
    data[344] = 103;
    data[345] = -80;
    data[346] = -78;
    data[347] = -70;
    data[348] = -25;
    data[349] = 59;
    data[350] = 59;
    data[351] = 68;
    data[352] = -97;
    data[353] = 78;
    data[354] = -6;
    data[355] = 117;
    data[356] = -38;
    data[357] = -42;
    data[358] = -118;
    data[359] = 108;
    data[360] = 65;
    data[361] = 71;
    data[362] = -82;
    data[363] = -7;
    data[364] = 80;
    data[365] = 83;
    data[366] = 38;
    data[367] = 95;
    data[368] = -108;
    data[369] = 88;
    data[370] = -31;
    data[371] = 8;
    data[372] = -125;
    data[373] = 102;
    data[374] = -4;
    data[375] = 84;
    data[376] = -66;
    data[377] = 75;
    data[378] = -118;
    data[379] = 70;
    data[380] = -95;
    data[381] = -43;
    data[382] = -77;
    data[383] = 107;
    data[384] = -28;
    data[385] = 7;
    data[386] = -16;
    data[387] = 111;
    data[388] = -34;
    data[389] = -14;
    data[390] = 38;
    data[391] = -127;
    data[392] = 19;
    data[393] = -74;
    data[394] = -12;
    data[395] = -118;
    data[396] = 90;
    data[397] = 75;
    data[398] = 55;
    data[399] = 117;
    data[400] = -48;
    data[401] = 85;
    data[402] = -127;
    data[403] = -82;
    data[404] = -62;
    data[405] = -100;
    data[406] = -8;
    data[407] = -84;
    data[408] = 63;
    data[409] = -58;
    data[410] = 4;
    data[411] = -35;
    data[412] = -119;
    data[413] = 108;
    data[414] = 19;
    data[415] = 88;
    data[416] = -117;
    data[417] = 15;
    data[418] = 99;
    data[419] = 115;
    data[420] = -71;
    data[421] = 57;
    data[422] = 38;
    data[423] = 1;
    data[424] = 34;
    data[425] = 110;
    data[426] = 0;
    data[427] = 49;
    data[428] = 76;
    data[429] = -10;
    data[430] = -123;
    data[431] = 89;
    data[432] = -95;
    data[433] = 53;
    data[434] = 20;
    data[435] = 10;
    data[436] = 4;
    data[437] = -65;
    data[438] = 72;
    data[439] = 122;
    data[440] = 111;
    data[441] = -16;
    data[442] = 46;
    data[443] = -117;
    data[444] = 77;
    data[445] = -61;
    data[446] = -51;
    data[447] = -58;
    data[448] = 81;
    data[449] = -34;
    data[450] = -91;
    data[451] = -52;
    data[452] = -35;
    data[453] = 81;
    data[454] = 6;
    data[455] = 49;
    data[456] = -29;
    data[457] = -24;
    data[458] = 53;
    data[459] = 48;
    data[460] = -94;
    data[461] = -126;
    data[462] = 65;
    data[463] = 17;
    data[464] = 46;
    data[465] = -104;
    data[466] = 31;
    data[467] = -30;
    data[468] = 26;
    data[469] = -25;
    data[470] = -51;
    data[471] = -17;
    data[472] = 78;
    data[473] = -27;
    data[474] = 49;
    data[475] = -74;
    data[476] = 70;
    data[477] = -30;
    data[478] = -89;
    data[479] = 14;
    data[480] = -123;
    data[481] = 126;
    data[482] = -74;
    data[483] = -113;
    data[484] = -68;
    data[485] = -24;
    data[486] = 104;
    data[487] = -5;
    data[488] = 30;
    data[489] = 80;
    data[490] = -128;
    data[491] = 26;
    data[492] = -4;
    data[493] = 66;
    data[494] = 127;
    data[495] = -4;
    data[496] = 63;
    data[497] = 127;
    data[498] = -21;
    data[499] = 1;
    data[500] = -76;
    data[501] = 86;
    data[502] = 97;
    data[503] = -55;
    data[504] = 68;
    data[505] = 78;
    data[506] = 92;
    data[507] = 58;
    data[508] = 82;
    data[509] = 127;
    data[510] = 121;
    data[511] = 102;
    data[512] = 4;
    data[513] = -112;
    data[514] = -29;
    data[515] = 32;
    data[516] = 18;
    data[517] = 18;
    data[518] = -60;
    data[519] = -124;
    data[520] = 14;
    data[521] = 81;
    data[522] = 101;
    data[523] = 68;
    data[524] = -54;
    data[525] = -1;
    data[526] = 80;
    data[527] = -69;
    data[528] = 7;
    data[529] = -113;
    data[530] = 79;
    data[531] = 106;
    data[532] = 60;
    data[533] = -96;
    data[534] = 122;
    data[535] = 96;
    data[536] = 93;
    data[537] = 27;
    data[538] = 65;
    data[539] = -71;
    data[540] = -75;
    data[541] = 38;
    data[542] = 100;
    data[543] = 78;
    data[544] = -88;
    data[545] = -128;
    data[546] = -23;
    data[547] = -9;
    data[548] = 108;
    data[549] = 86;
    data[550] = 5;
    data[551] = 16;
    data[552] = 62;
    data[553] = 66;
    data[554] = 43;
    data[555] = -60;
    data[556] = -126;
    data[557] = 45;
    data[558] = -90;
    data[559] = 44;
    data[560] = 3;
    data[561] = 1;
    data[562] = -21;
    data[563] = 75;
    data[564] = 70;
    data[565] = 8;
    data[566] = -66;
    data[567] = -75;
    data[568] = 66;
    data[569] = -32;
    data[570] = -44;
    data[571] = -106;
    data[572] = 51;
    data[573] = 106;
    data[574] = -98;
    data[575] = 98;
    data[576] = -117;
    data[577] = -123;
    data[578] = 54;
    data[579] = 35;
    data[580] = -96;
    data[581] = -123;
    data[582] = -98;
    data[583] = -46;
    data[584] = 33;
    data[585] = 41;
    data[586] = -1;
    data[587] = 96;
    data[588] = -51;
    data[589] = -27;
    data[590] = -86;
    data[591] = 32;
    data[592] = -60;
    data[593] = -102;
    data[594] = -119;
    data[595] = 33;
    data[596] = -13;
    data[597] = -93;
    data[598] = -67;
    data[599] = 27;
    data[600] = -29;
    data[601] = 42;
    data[602] = 74;
    data[603] = -80;
    data[604] = -88;
    data[605] = 63;
    data[606] = 24;
    data[607] = 54;
    data[608] = 77;
    data[609] = 71;
    data[610] = -19;
    data[611] = -115;
    data[612] = -54;
    data[613] = 50;
    data[614] = -95;
    data[615] = -8;
    data[616] = -18;
    data[617] = -37;
    data[618] = 52;
    data[619] = 3;
    data[620] = -41;
    data[621] = -26;
    data[622] = 109;
    data[623] = -20;
    data[624] = -57;
    data[625] = 46;
    data[626] = -123;
    data[627] = -43;
    data[628] = -114;
    data[629] = 23;
    data[630] = 21;
    data[631] = -29;
    data[632] = -40;
    data[633] = 53;
    data[634] = -78;
    data[635] = -41;
    data[636] = -90;
    data[637] = 51;
    data[638] = -78;
    data[639] = -5;
    data[640] = 59;
    data[641] = 8;
    data[642] = -127;
    data[643] = 50;
    data[644] = -122;
    data[645] = -30;
    data[646] = -36;
    data[647] = 30;
    data[648] = 80;
    data[649] = 59;
    data[650] = 105;
    data[651] = -53;
    data[652] = -113;
    data[653] = 120;
    data[654] = 67;
    data[655] = -84;
    data[656] = -46;
    data[657] = -108;
    data[658] = -116;
    data[659] = 90;
    data[660] = 79;
    data[661] = 60;
    data[662] = 21;
    data[663] = -5;
    data[664] = 67;
    data[665] = 57;
    data[666] = -84;
    data[667] = 70;
    data[668] = -20;
    data[669] = 18;
    data[670] = -27;
    data[671] = -125;
    data[672] = 42;
    data[673] = 120;
    data[674] = 14;
    data[675] = 122;
    data[676] = 45;
    data[677] = -57;
    data[678] = -31;
    data[679] = 75;
    data[680] = -115;
    data[681] = 111;
    data[682] = -38;
    data[683] = 79;
    data[684] = -3;
    data[685] = 33;
    data[686] = -33;
    data[687] = 70;
    data[688] = 67;
    data[689] = -99;
    data[690] = 119;
    data[691] = 89;
    data[692] = -4;
    data[693] = -63;
    data[694] = -91;
    data[695] = -89;
    data[696] = -127;
    data[697] = 63;
    data[698] = -70;
    data[699] = -91;
    data[700] = 14;
    data[701] = -33;
    data[702] = -77;
    data[703] = -74;
    data[704] = 103;
    data[705] = 57;
    data[706] = -67;
    data[707] = -23;
    data[708] = 121;
    data[709] = -122;
    data[710] = 91;
    data[711] = -8;
    data[712] = -45;
    data[713] = 107;
    data[714] = -121;
    data[715] = -127;
    data[716] = -9;
    data[717] = 121;
    data[718] = -33;
    data[719] = -119;
    data[720] = 87;
    data[721] = 54;
    data[722] = 47;
    data[723] = 65;
    data[724] = 49;
    data[725] = -95;
    data[726] = -48;
    data[727] = -7;
    data[728] = 41;
    data[729] = -44;
    data[730] = -36;
    data[731] = -114;
    data[732] = 92;
    data[733] = -111;
    data[734] = 52;
    data[735] = -88;
    data[736] = -81;
    data[737] = 97;
    data[738] = -67;
    data[739] = 60;
    data[740] = 48;
    data[741] = -83;
    data[742] = -42;
    data[743] = -102;
    data[744] = 62;
    data[745] = 45;
    data[746] = 79;
    data[747] = -119;
    data[748] = -31;
    data[749] = -73;
    data[750] = 28;
    data[751] = -36;
    data[752] = 113;
    data[753] = -89;
    data[754] = -107;
    data[755] = 37;
    data[756] = 71;
    data[757] = 15;
    data[758] = -126;
    data[759] = 27;
    data[760] = 106;
    data[761] = 62;
    data[762] = 26;
    data[763] = 42;
    data[764] = -96;
    data[765] = 93;
    data[766] = 94;
    data[767] = 48;
    data[768] = -31;
    data[769] = 17;
    data[770] = -61;
    data[771] = -2;
    data[772] = -55;
    data[773] = 62;
    data[774] = -111;
    data[775] = 117;
    data[776] = 10;
    data[777] = -16;
    data[778] = -20;
    data[779] = 105;
    data[780] = 23;
    data[781] = 101;
    data[782] = -105;
    data[783] = 71;
    data[784] = -94;
    data[785] = 23;
    data[786] = 32;
    data[787] = 70;
    data[788] = 46;
    data[789] = -117;
    data[790] = 35;
    data[791] = 44;
    data[792] = -45;
    data[793] = 124;
    data[794] = -97;
    data[795] = -68;
    data[796] = -118;
    data[797] = 87;
    data[798] = 84;
    data[799] = 39;
    data[800] = -126;
    data[801] = 114;
    data[802] = 119;
    data[803] = -29;
    data[804] = 92;
    data[805] = 85;
    data[806] = 26;
    data[807] = 1;
    data[808] = -10;
    data[809] = -97;
    data[810] = 124;
    data[811] = -82;
    data[812] = -95;
    data[813] = 59;
    data[814] = -45;
    data[815] = 36;
    data[816] = 70;
    data[817] = 32;
    data[818] = 110;
    data[819] = 25;
    data[820] = 32;
    data[821] = -37;
    data[822] = -22;
    data[823] = 1;
    data[824] = -17;
    data[825] = 119;
    data[826] = 73;
    data[827] = 40;
    data[828] = 85;
    data[829] = -59;
    data[830] = -39;
    data[831] = -108;
    data[832] = 58;
    data[833] = 32;
    data[834] = 29;
    data[835] = 127;
    data[836] = 118;
    data[837] = 63;
    data[838] = 85;
    data[839] = -18;
    data[840] = -111;
    data[841] = 9;
    data[842] = 5;
    data[843] = -115;
    data[844] = 85;
    data[845] = -79;
    data[846] = -12;
    data[847] = -73;
    data[848] = -119;
    data[849] = 101;
    data[850] = -8;
    data[851] = -101;
    data[852] = -100;
    data[853] = 63;
    data[854] = 51;
    data[855] = -53;
    data[856] = -66;
    data[857] = 8;
    data[858] = 61;
    data[859] = -76;
    data[860] = 98;
    data[861] = 7;
    data[862] = -103;
    data[863] = -127;
    data[864] = 107;
    data[865] = 85;
    data[866] = -114;
    data[867] = 123;
    data[868] = 10;
    data[869] = 59;
    data[870] = -113;
    data[871] = 12;
    data[872] = 42;
    data[873] = 58;
    data[874] = 111;
    data[875] = -36;
    data[876] = -28;
    data[877] = -4;
    data[878] = -88;
    data[879] = 64;
    data[880] = -12;
    data[881] = -70;
    data[882] = -44;
    data[883] = -89;
    data[884] = -10;
    data[885] = 32;
    data[886] = 116;
    data[887] = 111;
    data[888] = 67;
    data[889] = -46;
    data[890] = 78;
    data[891] = 26;
    data[892] = -60;
    data[893] = 36;
    data[894] = 121;
    data[895] = -80;
    data[896] = -81;
    data[897] = -72;
    data[898] = 113;
    data[899] = -92;
    data[900] = 19;
    data[901] = -101;
    data[902] = -31;
    data[903] = 53;
    data[904] = -109;
    data[905] = 74;
    data[906] = -19;
    data[907] = -119;
    data[908] = 76;
    data[909] = -55;
    data[910] = 5;
    data[911] = -64;
    data[912] = -10;
    data[913] = 91;
    data[914] = 53;
    data[915] = -12;
    data[916] = 66;
    data[917] = -35;
    data[918] = -52;
    data[919] = -124;
    data[920] = -9;
    data[921] = 96;
    data[922] = -31;
    data[923] = 107;
    data[924] = -127;
    data[925] = -33;
    data[926] = -36;
    data[927] = 90;
    data[928] = 112;
    data[929] = -78;
    data[930] = -7;
    data[931] = 116;
    data[932] = 90;
    data[933] = 26;
    data[934] = -27;
    data[935] = -93;
    data[936] = 95;
    data[937] = -32;
    data[938] = 68;
    data[939] = -37;
    data[940] = -33;
    data[941] = -113;
    data[942] = -88;
    data[943] = -110;
    data[944] = 12;
    data[945] = 48;
    data[946] = -25;
    data[947] = 87;
    data[948] = 70;
    data[949] = -71;
    data[950] = -116;
    data[951] = -60;
    data[952] = 23;
    data[953] = -70;
    data[954] = -105;
    data[955] = -55;
    data[956] = -58;
    data[957] = -123;
    data[958] = 58;
    data[959] = 46;
    data[960] = 100;
    data[961] = 80;
    data[962] = -121;
    data[963] = 43;
    data[964] = -41;
    data[965] = -35;
    data[966] = 74;
    data[967] = 91;
    data[968] = -120;
    data[969] = -108;
    data[970] = 69;
    data[971] = 53;
    data[972] = 108;
    data[973] = -68;
    data[974] = 124;
    data[975] = -18;
    data[976] = 13;
    data[977] = -52;
    data[978] = 121;
    data[979] = -28;
    data[980] = 111;
    data[981] = -96;
    data[982] = 79;
    data[983] = -123;
    data[984] = -78;
    data[985] = -26;
    data[986] = -9;
    data[987] = -123;
    data[988] = -43;
    data[989] = -30;
    data[990] = 95;
    data[991] = -61;
    data[992] = -120;
    data[993] = 66;
    data[994] = 12;
    data[995] = 9;
    data[996] = -113;
    data[997] = 102;
    data[998] = -120;
    data[999] = -34;
    data[1000] = 112;
    data[1001] = -9;
    data[1002] = 95;
    data[1003] = 42;
    data[1004] = -35;
    data[1005] = 11;
    data[1006] = 17;
    data[1007] = 125;
    data[1008] = -14;
    data[1009] = -104;
    data[1010] = -123;
    data[1011] = 93;
    data[1012] = 95;
    data[1013] = -120;
    data[1014] = 32;
    data[1015] = -12;
    data[1016] = -1;
    data[1017] = 105;
    data[1018] = 55;
    data[1019] = 74;
    data[1020] = -31;
    data[1021] = 115;
    data[1022] = -63;
    data[1023] = 38;
    data[1024] = 101;
    data[1025] = 98;
    data[1026] = 68;
    data[1027] = 3;
    data[1028] = -100;
    data[1029] = -126;
    data[1030] = 90;
    data[1031] = 116;
    data[1032] = -107;
    data[1033] = -96;
    data[1034] = -44;
    data[1035] = 57;
    data[1036] = 75;
    data[1037] = 73;
    data[1038] = -39;
    data[1039] = -99;
    data[1040] = 24;
    data[1041] = -97;
    data[1042] = -90;
    data[1043] = -95;
    data[1044] = 67;
    data[1045] = 100;
    data[1046] = 78;
    data[1047] = -25;
    data[1048] = 113;
    data[1049] = 73;
    data[1050] = -95;
    data[1051] = -62;
    data[1052] = 117;
    data[1053] = 54;
    data[1054] = -111;
    data[1055] = 117;
    data[1056] = -89;
    data[1057] = -107;
    data[1058] = 35;
    data[1059] = 68;
    data[1060] = -35;
    data[1061] = -126;
    data[1062] = 19;
    data[1063] = 105;
    data[1064] = -49;
    data[1065] = 73;
    data[1066] = -87;
    data[1067] = -108;
    data[1068] = -21;
    data[1069] = 123;
    data[1070] = 58;
    data[1071] = 84;
    data[1072] = -106;
    data[1073] = 81;
    data[1074] = 110;
    data[1075] = 86;
    data[1076] = 55;
    data[1077] = 34;
    data[1078] = 125;
    data[1079] = 126;
    data[1080] = 49;
    data[1081] = 100;
    data[1082] = 38;
  }

    /**
     * Sets the same field defaults as the engine constructor but binds no engine, loads nothing
     * and leaves state at 0; any method that reaches engine needs the other constructor.
     */
    public GameCanvas() {
        // One recipe per slot 0 to 7. Every recipe starts with the pair {17, 25}, which
        // buildRequirements skips; slot 0 therefore has no requirements and slot 2 needs five.
        recipes = new int[][][]{{{17, 25}}, {{17, 25}, {2, 4}}, {{17, 25}, {0, 6}, {1, 4}, {8, 1}, {9, 1}, {10, 1}},
                {{17, 25}, {0, 4}, {2, 3}, {3, 3}}, {{17, 25}, {0, 6}, {2, 4}, {4, 1}, {5, 2}, {11, 1}},
                {{17, 25}, {0, 1}, {1, 6}, {6, 4}, {12, 4}, {13, 4}}, {{17, 25}, {7, 6}},
                {{17, 25}, {5, 4}, {14, 1}, {15, 1}}};
        active = false;
        // Distance from centerY up to the first menu row; with centerY 160 the main menu list
        // starts at y 135.
        buttonOffset = 25;
        canContinue = false;
        cursorIndex = 0;
        inGame = true;
        quitPromptShown = false;
        moreLinkPromptShown = false;
        visitLinkPromptShown = false;
        exitSelected = false;
        animating = false;
        backHeld = false;
        transitioning = true;
        keepProgress = false;
        // Slot marker offsets from the view centre, four upper markers around 38 to 42 px above it
        // and four lower ones near its level; eight entries to match the eight slots.
        slotOffsets = new int[][]{{-74, -38}, {-60, -38}, {33, -42}, {70, -40}, {-78, 0}, {-40, 0}, {34, -1}, {75, -7}};
        fontSize = 10;
        animFrame = 0;
        helpPage = 0;
        // Placeholder until initTextBoxes calls reset(), which recomputes it from the help box's
        // line count.
        helpPageCount = 84;
        selectionChanged = false;
        galleryCursor = 0;
        leftKeyLabelDy = -19;
        rightKeyLabelDy = -19;
        keyLabelInset = 2;
        sparklesActive = false;
        portraitFrame = 0;
        inWaitMode = false;
        inScrollMode = false;
        inToggleMode = false;
        inQuitMode = false;
        // 65 is 'A' in ASCII; initials entry starts every letter here.
        currentLetter = 65;
        codeDigits = new int[4];
        letterIndex = 0;
        returnToChallenge = true;
        textOffset = 20;
        canSkip = true;
        confirmingSkip = false;
        scoreShown = false;
        helpSpeed = 20;
        playSelected = true;
        // Five placeholder names and zero scores; loadNames and loadInts overwrite them in state
        // 88.
        playerNames = new String[]{"---", "---", "---", "---", "---"};
        playerScores = new int[]{0, 0, 0, 0, 0};
        nameWidth = 38;
        count = 0;
        lowestScore = 0;
        disabled = false;
        inLeaveMode = false;
        storyShown = false;
        storyFinished = false;
        refreshAfterStory = false;
        refreshTicks = 0;
        // The intro sprite is drawn at (centerX - 95, centerY - 50).
        boxX = 95;
        boxY = 50;
        arrowSpacing = 100;
        textBoxWidth = 186;
        focusBox = null;
        left = null;
        fadeLevel = 0;
        demoMode = false;
    }

    /**
     * Sets the same defaults as the no-argument constructor, then binds the engine, seeds the
     * background particles, loads image groups 0, 4 and 102 and enters loading state 88.
     */
    public GameCanvas(GameScreen engine) {
        recipes = new int[][][]{{{17, 25}}, {{17, 25}, {2, 4}}, {{17, 25}, {0, 6}, {1, 4}, {8, 1}, {9, 1}, {10, 1}},
                {{17, 25}, {0, 4}, {2, 3}, {3, 3}}, {{17, 25}, {0, 6}, {2, 4}, {4, 1}, {5, 2}, {11, 1}},
                {{17, 25}, {0, 1}, {1, 6}, {6, 4}, {12, 4}, {13, 4}}, {{17, 25}, {7, 6}},
                {{17, 25}, {5, 4}, {14, 1}, {15, 1}}};
        active = false;
        buttonOffset = 25;
        canContinue = false;
        cursorIndex = 0;
        inGame = true;
        quitPromptShown = false;
        moreLinkPromptShown = false;
        visitLinkPromptShown = false;
        exitSelected = false;
        animating = false;
        backHeld = false;
        transitioning = true;
        keepProgress = false;
        slotOffsets = new int[][]{{-74, -38}, {-60, -38}, {33, -42}, {70, -40}, {-78, 0}, {-40, 0}, {34, -1}, {75, -7}};
        fontSize = 10;
        animFrame = 0;
        helpPage = 0;
        helpPageCount = 84;
        selectionChanged = false;
        galleryCursor = 0;
        leftKeyLabelDy = -19;
        rightKeyLabelDy = -19;
        keyLabelInset = 2;
        sparklesActive = false;
        portraitFrame = 0;
        inWaitMode = false;
        inScrollMode = false;
        inToggleMode = false;
        inQuitMode = false;
        currentLetter = 65;
        codeDigits = new int[4];
        letterIndex = 0;
        returnToChallenge = true;
        textOffset = 20;
        canSkip = true;
        confirmingSkip = false;
        scoreShown = false;
        helpSpeed = 20;
        playSelected = true;
        playerNames = new String[]{"---", "---", "---", "---", "---"};
        playerScores = new int[]{0, 0, 0, 0, 0};
        nameWidth = 38;
        count = 0;
        lowestScore = 0;
        disabled = false;
        inLeaveMode = false;
        storyShown = false;
        storyFinished = false;
        refreshAfterStory = false;
        refreshTicks = 0;
        boxX = 95;
        boxY = 50;
        arrowSpacing = 100;
        textBoxWidth = 186;
        focusBox = null;
        left = null;
        fadeLevel = 0;
        demoMode = false;
        // Bound before initParticles, which reads engine.background for its random positions.
        this.engine = engine;
        initParticles();
        // Layers are queued with queueImage() before load() is called.
        engine.dataStore.queueImage(0);
        engine.dataStore.queueImage(4);
        engine.dataStore.queueImage(102);
        // One load call runs the three image requests queued above.
        engine.dataStore.load();
        // Set after initParticles, so both start at -1 whatever that call did.
        lastKey = -1;
        lastKeyRepeat = -1;
        // Forces setState(88) past its same-state check so that enterState runs.
        state = -1;
        setState(88);
    }

    /**
     * Re-entering the current state is a no-op, so no cleanup, stopSparkles or enterState runs.
     * Cleanup keyed on the outgoing state runs first, then stopSparkles, and only then is state
     * reassigned, because enterState switches on the new value.
     */
    public final void setState(int newState) {
        if (state == newState) {
            return;
        }
        // Cleanup for the screen being left: single-screen images are released so they can be
        // reclaimed, and leaving the challenge screen resets the carried points and the menu
        // model's phase.
        switch (state) {
            case 16:
                borderImage = null;
                break;
            case 4:
                backImage = null;
                break;
            case 2:
                logoImage = null;
                break;
            case 101:
                cursorIndex = 0;
                engine.menu.phase = 0;
                break;
        }
        // Any sparkle trail belongs to the old screen, so it is stopped before the new one is set
        // up.
        stopSparkles();
        state = newState;
        enterState();
    }

    public final void enterState() {
        switch (state) {
            // Splash animation: clears any pending event so a key pressed earlier cannot skip it,
            // and restarts the timer.
            case 1:
                exitPromptShown = false;
                engine.pressedEvent = -1;
                timer = 0;
                break;
            case 2:
                engine.pressedEvent = -1;
                timer = 0;
                break;
            case 3:
                // Loads eight players, indexes 0 to 7, before the sound question is shown.
                for (int i = 0; i < 8; i++) {
                    engine.loadPlayer(i);
                }
                break;
            // Title screen: slot layout 1 slides the border pieces in, and the title music starts.
            case 4:
                exitPromptShown = false;
                clearState();
                setSlotLayout(1);
                engine.startMusic(4);
                break;
            // Main menu: clears every prompt and pause flag, then builds the list with one of four
            // headers chosen by hasKey and hasBonus, restores the saved cursor, and slides the
            // buttons and border pieces.
            case 5:
                lastState = -1;
                engine.showMessage = false;
                quitPromptShown = false;
                animating = false;
                moreLinkPromptShown = false;
                visitLinkPromptShown = false;
                backHeld = false;
                inGame = true;
                engine.paused = false;
                engine.startMusic(4);
                sparklesActive = false;
                quitPromptShown = false;
                // Exactly one of the four header blocks below runs. Each opens the list with a
                // capacity equal to its header count plus the six common entries: 2 + 6 = 8, 2 + 6
                // = 8, 3 + 6 = 9 and 1 + 6 = 7.
                if (!engine.menu.hasKey && engine.menu.hasBonus) {
                    openMenu(engine.background.centerY - buttonOffset, 100, 22, 1, 0, 1, 8);
                    menu.add(caption, true);
                    menu.add(newGameLabel, true);
                }
                if (engine.menu.hasKey && !engine.menu.hasBonus) {
                    openMenu(engine.background.centerY - buttonOffset, 100, 22, 1, 0, 1, 8);
                    menu.add(newGameLabel, true);
                    menu.add(challengeLabel, true);
                }
                if (engine.menu.hasKey && engine.menu.hasBonus) {
                    openMenu(engine.background.centerY - buttonOffset, 100, 22, 1, 0, 1, 9);
                    menu.add(newGameLabel, true);
                    menu.add(challengeLabel, true);
                    menu.add(caption, true);
                } else if (!engine.menu.hasKey && !engine.menu.hasBonus) {
                    openMenu(engine.background.centerY - buttonOffset, 100, 22, 1, 0, 1, 7);
                    menu.add(newGameLabel, true);
                }
                // Common entries in display order; handleAction and updateState recognise each by
                // comparing its label text.
                menu.add(soundLabel, true);
                menu.add(helpLabel, true);
                menu.add(aboutLabel, true);
                menu.add(engine.moreButtonText, true);
                menu.add(engine.visitButtonText, true);
                menu.add(exitLabel, true);
                // Restores the scroll top and cursor saved by the last move, so coming back to the
                // menu keeps the previous selection; both are 0 after state 88.
                menu.index = savedMenuIndex;
                menu.limit = savedMenuLimit;
                clearState();
                setButtons(false, true, true, selectLabel, exitLabel);
                setSlotLayout(2);
                break;
            // Help screen: reset() puts the help box back at its first line and recomputes
            // helpPageCount.
            case 6:
                engine.startMusic(4);
                clearState();
                setButtons(false, false, true, "", backLabel);
                setSlotLayout(2);
                reset();
                break;
            // About screen: reset() also rewinds the about box before it is drawn.
            case 7:
                engine.startMusic(4);
                clearState();
                setButtons(false, false, true, "", backLabel);
                setSlotLayout(2);
                reset();
                break;
            // Sound options: the label and its arrows come from drawToggleLabels; only back and
            // the left/right toggle events act here.
            case 8:
                engine.startMusic(4);
                clearState();
                setButtons(false, false, true, "", backLabel);
                setSlotLayout(2);
                break;
            // Level select for the current category: resets the engine, prepares the category 0
            // shuffle, marks the category visited, picks the starting stage, chooses step 0 or 2,
            // and records the score for a later retry.
            case 9:
                engine.reset();
                if (engine.menu.currentCategory() == 0) {
                    // Rebuilt on every entry in category 0, so each visit gets a fresh shuffled
                    // order.
                    if (cachedLevels != null) {
                        cachedLevels = null;
                    }
                    // One cached id per step of stage 0 in category 0.
                    cachedLevels = new int[engine.menu.stepCounts[0][0]];
                    int[] rawList = new int[cachedLevels.length];
                    for (int i = 0; i < cachedLevels.length; i++) {
                        rawList[i] = i;
                    }
                    // The shuffled positions 0 to n-1 decide the play order; each position is then
                    // mapped to its level id.
                    int[] randomized = engine.background.shuffle(rawList);
                    for (int i = 0; i < cachedLevels.length; i++) {
                        int levelId = randomized[i];
                        // Falls back to the first entry when no entry matches
                        int entryIndex = 0;
                        // Looks for the entry whose first two fields are 0 and whose third equals
                        // the shuffled position. With entries {0, 0, 2, 17} and position 2, the
                        // cached level is 17.
                        for (int j = 0; j < engine.menu.entries.length; j++) {
                            if (engine.menu.entries[j][0] == 0 && engine.menu.entries[j][1] == 0) {
                                if (engine.menu.entries[j][2] == levelId) {
                                    entryIndex = j;
                                    break;
                                }
                            }
                        }
                        cachedLevels[i] = engine.menu.entries[entryIndex][3];
                    }
                }
                // Category 0 is never marked visited here.
                if (engine.menu.currentCategory() != 0) {
                    engine.menu.visited[engine.menu.currentCategory()] = true;
                }
                cursorIndex = 0;
                // Category 0 always starts from stage 0 and clears its saved stage. Other categories resume
                // from their saved stage.
                if (engine.menu.category == 0) {
                    engine.menu.stage = 0;
                    engine.menu.categoryProgress[engine.menu.currentCategory()] = 0;
                } else {
                    engine.menu.stage = engine.menu.categoryProgress[engine.menu.currentCategory()];
                }
                setStep(0);
                // Overrides the index 0 set just above when category 2 starts at stage 0 with an
                // automatic choice.
                if (engine.menu.currentCategory() == 2 && engine.menu.stage == 0
                        && engine.menu.isAutoChoice()) {
                    setStep(2);
                }
                // Clears the button slide flags so no tween runs on the level select screen.
                resetFlags();
                engine.level.select(0);
                // Kept so that the retry screen can restore coins to their value at the start of
                // this selection.
                savedEnergy = engine.menu.score;
                break;
            // Level intro: shows the level-start panel and initialises the level with the carried
            // points, choosing the id from the cache in category 0, from the scripted choice in
            // category 2, or from getStateValue otherwise.
            case 10:
                isWaiting = false;
                if (engine.menu.currentCategory() == 0) {
                    lastDifficulty = engine.menu.score;
                }
                if (engine.menu.currentCategory() == 2 && engine.menu.stage == 0 && engine.menu.step == 2
                        && engine.menu.autoChoice) {
                    engine.level.init(getStateValue(), 0);
                } else {
                    if (engine.menu.currentCategory() == 0) {
                        if (engine.menu.stage == 0 && engine.menu.step == 0) {
                            // Allocated here if state 9 has not filled it, so the lookup does not
                            // throw; such an array holds only zeros. Requires stepCounts[0][0] >
                            // 0, since step is 0 and index 0 is read.
                            if (cachedLevels == null) {
                                cachedLevels = new int[engine.menu.stepCounts[0][0]];
                            }
                            engine.level.init(cachedLevels[engine.menu.step], cursorIndex);
                        } else {
                            engine.level.setCarried(cursorIndex);
                        }
                    } else {
                        engine.level.init(getStateValue(), cursorIndex);
                    }
                }
                break;
            // Stage result screen: animOffset restarts the cursor slide from the current stage.
            case 11:
                engine.reset();
                animOffset = 0;
                break;
            // End-of-stage step: runs the stage wrap-up only if update flagged it through active,
            // then updateState moves straight on to state 11.
            case 12:
                engine.reset();
                if (active) {
                    engine.level.clear();
                    active = false;
                    // Always false in categories 0 and 3. Elsewhere it is true only while the stage is
                    // below the last one: with stageCounts 4, stage 2 gives true and stage 3 gives
                    // false.
                    hasNextStage = engine.menu.currentCategory() == 3 || engine.menu.currentCategory() == 0
                            ? false
                            : engine.menu.stage < engine.menu.stageCounts[engine.menu.currentCategory()] - 1;
                    cursorSliding = false;
                    break;
                }
                break;
            case 13:
                advanceState();
                // Falls through into case 17, so state 13 also performs that reset after
                // advanceState and the showMessage flag.
                engine.showMessage = true;
            case 17:
                engine.reset();
                break;
            // Rescue hub: builds the list of slots the cursor can visit and opens the first one's
            // offer text.
            case 14:
                engine.reset();
                storyLine = 0;
                selectedSlot = 0;
                itemCursor = 0;
                readingPages = false;
                if (visibleIndices != null) {
                    visibleIndices = null;
                }
                // Counts the slots to show, so visibleIndices can be sized exactly.
                int visibleCount = 0;
                for (int i = 0; i < 8; i++) {
                    if (engine.menu.slotAvailable[i] || engine.menu.slotDone[i]) {
                        visibleCount++;
                    }
                }
                int writeIndex = 0;
                // With no slot available or done, a one-element list holding slot 0 keeps
                // visibleIndices[itemCursor] and slotMessages[0] in range. For example, if slot 1
                // is available and slot 4 is done, the list is {1, 4} and slot 1 is selected.
                if (visibleCount == 0) {
                    visibleIndices = new int[1];
                    visibleIndices[0] = 0;
                } else {
                    visibleIndices = new int[visibleCount];
                    for (int i = 0; i < 8; i++) {
                        if (engine.menu.slotAvailable[i] || engine.menu.slotDone[i]) {
                            visibleIndices[writeIndex++] = i;
                        }
                    }
                }
                selectedSlot = visibleIndices[itemCursor];
                setMessage(slotMessages[selectedSlot]);
                break;
            // Rescue screen: clears the animation and story flags and rebuilds the requirement
            // list for the slot selected on the hub.
            case 15:
                engine.reset();
                armed = false;
                slotCursor = 0;
                itemIndex = 0;
                moveTicks = 0;
                bonusReady = false;
                storyShown = false;
                refreshAfterStory = false;
                buildRequirements();
                break;
            // Logo screen: timer counts to 2000 ms before the border pieces slide off.
            case 16:
                exitPromptShown = false;
                clearState();
                engine.startMusic(4);
                timer = 0;
                break;
            // Gallery list: puts the cursor back on the last opened entry.
            case 18:
                engine.startMusic(4);
                // Stored as galleryIndex * 20. State 19 divides by 20 to recover the page, so page 3
                // gives 60, and galleryTexts[3] is shown there.
                galleryCursor = galleryIndex * 20;
                clearState();
                if (exitRequested) {
                    setButtons(false, true, true, selectLabel, backLabel);
                    setSlotLayout(2);
                    break;
                }
                break;
            // Gallery page: a fresh dialog box shows the text of the entry under the cursor.
            case 19:
                engine.startMusic(4);
                createDialogBox();
                // galleryTexts must have more entries than galleryIndex, or this index throws.
                dialogBox.setText(galleryTexts[galleryCursor / 20], 0, 2);
                break;
            case 20:
                engine.startMusic(4);
                createDialogBox();
                dialogBox.setText(galleryPage2Texts[0], 0, 2);
                break;
            // New-game choice: start over or keep progress, with the cursor on the first entry.
            case 21:
                engine.startMusic(4);
                confirmShown = false;
                // Two entries with limit 1. State 22 below uses one entry, limit 0, a different
                // x and confirmShown set.
                openMenu(engine.background.centerY - 10, 100, 30, 1, 0, 1, 2);
                menu.add(startOverLabel, true);
                menu.add(keepProgressLabel, true);
                menu.limit = 1;
                clearState();
                setButtons(false, true, true, selectLabel, backLabel);
                setSlotLayout(2);
                break;
            // Single-entry confirmation used when there is no saved game, so starting over is the
            // only option.
            case 22:
                confirmShown = true;
                engine.startMusic(4);
                openMenu(engine.background.centerY + 5, 100, 30, 1, 0, 1, 1);
                menu.add(startOverLabel, true);
                menu.limit = 0;
                clearState();
                setButtons(false, true, true, selectLabel, backLabel);
                setSlotLayout(2);
                break;
            // Exit screen: starts on the first question, with the stop-app question hidden.
            case 23:
                engine.showMessage = false;
                exitSelected = false;
                break;
            case 24:
                engine.showMessage = false;
                animating = false;
                break;
            // Loading states share one set-up: the engine is reset and only image groups 0 and 4
            // stay queued.
            case 888:
            case 8888:
            case 88888:
            case 888888:
            case 8888888:
                engine.reset();
                loadGlyphs();
                break;
            // Challenge menu with play and high-score entries. There is no break, so control runs
            // into the empty cases below, which only break.
            case 99:
                clearState();
                setButtons(false, true, true, selectLabel, backLabel);
                setSlotLayout(2);
                openMenu(engine.background.centerY - 10, 100, 30, 1, 0, 1, 2);
                menu.add(playLabel, true);
                menu.add(highScoresLabel, true);
                engine.startMusic(4);
            case 25:
            case 26:
            default:
                break;
            // New high score notice: playSelected returns to its default before initials entry.
            case 999:
                engine.reset();
                playSelected = true;
                clearState();
                break;
            // High-score table; it can be entered from the challenge menu or after initials entry,
            // and returnToChallenge decides its back target.
            case 100:
                playSelected = true;
                // Buttons and slot layout are rebuilt only when cancelChosen. The row metrics below
                // are recomputed on every entry.
                if (cancelChosen) {
                    clearState();
                    if (returnToChallenge) {
                        setButtons(false, false, true, "", backLabel);
                    } else {
                        setButtons(false, false, true, "", returnLabel);
                    }
                    setSlotLayout(2);
                }
                rowHeight = TextUtil.lineHeight() + 10;
                // Five rows, one for each score slot. For example, a lineHeight of 12 gives rowHeight
                // 22 and tableHeight 110.
                tableHeight = rowHeight * 5;
                engine.startMusic(4);
                break;
            // Challenge status screen: shows round and score, offers skipping, and starts a fresh
            // run when canSkip is set.
            case 101:
                scoreShown = true;
                confirmingSkip = false;
                engine.reset();
                if (canSkip) {
                    count = 1;
                    lowestScore = 0;
                }
                if (confirmed) {
                    clearState();
                    if (canContinue) {
                        setButtons(false, true, true, selectLabel, returnLabel);
                        setSlotLayout(2);
                    }
                }
                break;
            // Initials entry: three blank positions shown as spaces (code 32), with the letter
            // chooser back at 'A'.
            case 102:
                engine.showMessage = false;
                engine.reset();
                currentLetter = 65;
                letterIndex = 0;
                // A new array replaces the old one, so any earlier reference keeps the previous
                // digits. All four entries then get the same starting value, and currentLetter
                // returns to its constructor value.
                codeDigits = new int[4];
                for (int i = 0; i < 4; i++) {
                    codeDigits[i] = 32;
                }
                break;
        }
    }


    /**
     * Runs once per frame. Nothing happens while the engine is paused. Loading states (25, 26, 88,
     * 89, 888, 8888, 88888, 888888, 8888888) do all their work in a single call, then clear the
     * selection. Interactive states poll the input flags on every call. States 19, 20 and 999 do
     * nothing.
     */
    public final void updateState() {
        if (!this.engine.paused) {
            switch (state) {
                case 1:
                    setViewPosition(22, 0);
                    // fadeLevel goes up once per unpaused frame until it passes the limit from
                    // dataStore.frameCount(3, this). Then the flow moves to state 2.
                    if (!exitPromptShown && ++fadeLevel > this.engine.dataStore.frameCount(3, this)) {
                        setState(2);
                        return;
                    }
                    break;
                case 2:
                    if (!exitPromptShown) {
                        // Adds the engine's frame interval each unpaused frame; state 16 below
                        // uses the same 2000 ms limit.
                        timer = (int) (timer + engine.frameInterval);
                        if (timer >= 2000) {
                            setState(16);
                            return;
                        }
                    }
                    break;
                // Title screen: the border pieces slide while leftSide or firePressed is set, and
                // the menu opens once the outgoing slide has finished.
                case 4:
                    if (!exitPromptShown) {
                        // updateSlots moves each piece one step and records arrival; it only runs
                        // during a slide.
                        if (leftSide || firePressed) {
                            updateSlots();
                        }
                        if (allSlotsArrived() && firePressed) {
                            setState(5);
                            return;
                        }
                    }
                    break;
                // Main menu: once the outgoing slide triggered by a confirm has finished, opens
                // the screen that matches the selected label.
                case 5:
                    if (firePressed || leftSide) {
                        updateSlots();
                        if (allSlotsArrived() && firePressed) {
                            // cancelled is cleared here. States 21, 22 and 99 reached from this menu
                            // therefore take their non-cancelled branch, unless cancelled is set again
                            // before they run.
                            cancelled = false;
                            sparklesActive = false;
                            // Labels are compared by text, so two entries with equal text would
                            // both act; each if below can fire.
                            if (menu.texts[menu.countChecked()].equals(newGameLabel)) {
                                if (engine.menu.noSavedGame) {
                                    setState(22);
                                } else {
                                    setState(21);
                                }
                            }
                            if (menu.texts[menu.countChecked()].equals(challengeLabel)) {
                                setState(99);
                            }
                            if (menu.texts[menu.countChecked()].equals(soundLabel)) {
                                setState(8);
                            }
                            if (menu.texts[menu.countChecked()].equals(helpLabel)) {
                                setState(6);
                            }
                            if (menu.texts[menu.countChecked()].equals(aboutLabel)) {
                                setState(7);
                            }
                            if (menu.texts[menu.countChecked()].equals(caption)) {
                                exitRequested = true;
                                setState(18);
                                // Set after setState, so it overrides the galleryIndex * 20 value
                                // enterState(18) just wrote; the gallery opened from the menu
                                // starts on its first entry.
                                galleryCursor = 0;
                            }
                        }
                    }
                    // Button slides continue each frame until both arrive; without these calls
                    // isReadyToContinue would never hold.
                    if (!leaving && !downPressed) {
                        break;
                    }
                    updateTweens();
                    return;
                // Help, about, sound and gallery screens share this pattern: slide, move to the
                // main menu after a confirmed slide-out, and advance the button tweens.
                case 6:
                    if (firePressed || leftSide) {
                        updateSlots();
                        if (allSlotsArrived() && firePressed) {
                            setState(5);
                        }
                    }
                    if (!leaving && !downPressed) {
                        break;
                    }
                    updateTweens();
                    return;
                case 7:
                    if (firePressed || leftSide) {
                        updateSlots();
                        if (allSlotsArrived() && firePressed) {
                            setState(5);
                        }
                    }
                    if (leaving || downPressed) {
                        updateTweens();
                    }
                    // left is flushed on every frame in this state, even after
                    // updateTweens.
                    left.flush();
                    return;
                case 8:
                    if (firePressed || leftSide) {
                        updateSlots();
                        if (allSlotsArrived() && firePressed) {
                            setState(5);
                        }
                    }
                    if (!leaving && !downPressed) {
                        break;
                    }
                    updateTweens();
                    return;
                // Level select waits for menu.category to be 0 before showing the level intro.
                case 9:
                    // This waits until menu.category is back to 0.
                    if (this.engine.menu.category == 0) {
                        setState(10);
                        return;
                    }
                    break;
                case 10:
                    if (!leaving && !downPressed) {
                        break;
                    }
                    updateTweens();
                    return;
                // Stage result waits the same way before moving to the save screen.
                case 11:
                    if (this.engine.menu.category == 0) {
                        setState(13);
                        return;
                    }
                    break;
                // The end-of-stage step has already run in enterState, so this frame passes
                // straight on to the stage result.
                case 12:
                    setState(11);
                    return;
                case 13:
                    // showMessage works as a one-shot trigger: records are saved once and the flag
                    // is cleared. That means the next frame does not save again.
                    if (this.engine.showMessage) {
                        this.engine.repaintNow();
                        saveAllRecords();
                        this.engine.showMessage = false;
                        return;
                    }
                    break;
                // Opens the next tutorial tip when its step's conditions hold.
                case 14:
                    checkStepTrigger();
                    return;
                case 15:
                    checkStepTrigger();
                    // The transfer animation pauses while a tip is open.
                    if (!dirtyFlag && animator != null) {
                        animator.advance();
                        if (animator.isArrived()) {
                            // This moves transferAmount from stock to collected at the same
                            // index, so their sum stays the same. For example, 10 and 2 with
                            // transferAmount 3 become 7 and 5. Clearing animator below makes the
                            // transfer happen once per animation.
                            this.engine.menu.stock[moveTarget] -= transferAmount;
                            engine.menu.collected[moveTarget] += transferAmount;
                            if (allReady()) {
                                bonusReady = true;
                                moveTicks = 0;
                                // Sound is switched on, if it was off, before playOnce(1) runs
                                // for a finished level.
                                if (engine.background.soundOn) {
                                    if (!engine.getSoundEnabled()) {
                                        engine.setSoundEnabled(true);
                                    }
                                    engine.playOnce(1);
                                }
                            }
                            animator = null;
                        }
                    }
                    break;
                // Logo screen: after 2000 ms, or on a key, the border pieces slide off (layout 6)
                // and the title follows when they arrive.
                case 16:
                    if (!exitPromptShown) {
                        // firePressed is set by setSlotLayout(6), so after the timer fires the
                        // slide keeps running from here.
                        if (firePressed) {
                            updateSlots();
                            if (allSlotsArrived()) {
                                setState(4);
                                return;
                            }
                            break;
                        }
                        timer = (int) (timer + engine.frameInterval);
                        if (timer >= 2000) {
                            setSlotLayout(6);
                            return;
                        }
                    }
                    break;
                // Gallery list returns to the main menu after its confirmed slide-out.
                case 18:
                    if (firePressed || leftSide) {
                        updateSlots();
                        if (allSlotsArrived() && firePressed) {
                            setState(5);
                        }
                    }
                    if (!leaving && !downPressed) {
                        break;
                    }
                    updateTweens();
                    return;
                // Gallery pages are driven only by input.
                case 19:
                    return;
                case 20:
                    return;
                case 21:
                    if (firePressed || leftSide) {
                        updateSlots();
                        if (allSlotsArrived() && firePressed) {
                            // cancelled decides between going back to menu state 5, with the list
                            // scrolled back to its top, and starting a level through 888.
                            if (cancelled) {
                                setState(5);
                                this.menu.limit = 0;
                                this.menu.index = 0;
                            } else {
                                setState(888);
                            }
                        }
                    }
                    if (!leaving && !downPressed) {
                        break;
                    }
                    updateTweens();
                    return;
                case 22:
                    if (firePressed || leftSide) {
                        updateSlots();
                        if (allSlotsArrived() && firePressed) {
                            if (cancelled) {
                                setState(5);
                            } else {
                                // The model is reset only on the non-cancelled path into 888.
                                this.engine.menu.reset();
                                setState(888);
                            }
                        }
                    }
                    if (!leaving && !downPressed) {
                        break;
                    }
                    updateTweens();
                    return;
                // Starts the chosen level: loads its object table, hands control to the engine,
                // sets up tips and music, and takes this canvas out of every screen.
                case 25:
                    {
                        // Read before the branch so categories other than 0 use the engine's
                        // current level id.
                        int stateValue = getStateValue();
                        if (this.engine.menu.currentCategory() == 0) {
                            if (cachedLevels == null) {
                                // The cache is allocated once, sized from stepCounts[0][0].
                                // step must stay below that size.
                                cachedLevels = new int[engine.menu.stepCounts[0][0]];
                            }
                            loadObjectTable(cachedLevels[engine.menu.step]);
                            engine.level.setLevel(cachedLevels[engine.menu.step]);
                        } else {
                            loadObjectTable(stateValue);
                            engine.level.setLevel(stateValue);
                        }
                        // Engine state 1 is the one resumeMusic and hasUnclaimedRewards treat as a
                        // level in play.
                        engine.setState(1);
                        // phase is computed before state is set to -1 and before startMusic runs.
                        phase = findAutoChoice();
                        state = -1;
                        // getMusicTrack gives track 8 for categories 3, 7, 8, 9 and 10 and 5
                        // otherwise.
                        engine.startMusic(getMusicTrack());
                        clearSelection();
                        return;
                    }
                // Starts the next challenge level through prepareRecords.
                case 26:
                    prepareRecords();
                    clearSelection();
                    return;
                // First load after start-up: builds the main menu list, loads images, strings and
                // text boxes, restores saved names, scores, progress and flags, loads data tables
                // and sprites, then asks the sound question.
                case 88:
                    {
                        // Repaints between steps so the loading screen keeps animating during the
                        // long load.
                        this.engine.repaintNow();
                        // Built here so menu is not null before state 5 rebuilds it.
                        openMenu(engine.background.centerY - buttonOffset, 100, 22, 1, 0, 1, 8);
                        lowerRowPos = new int[2];
                        upperRowPos = new int[2];
                        savedMenuIndex = 0;
                        savedMenuLimit = 0;
                        disabled = false;
                        demoMode = false;
                        // All four images are loaded here; each is released when its screen is
                        // left.
                        logoImage = TextUtil.loadImage("/enorbus.png");
                        titleImage = TextUtil.loadImage("/title.png");
                        backImage = TextUtil.loadImage("/splash.png");
                        borderImage = TextUtil.loadImage("/logo001.png");
                        // Message box at 194 by 68 px, horizontally centred, its top 83 px above
                        // the bottom edge.
                        layout = new Renderer(engine.background.centerX - 97, engine.background.height - 80 - 3, 194, 68, false);
                        buildRequirements();
                        engine.repaintNow();
                        loadStrings();
                        initTextBoxes();
                        engine.repaintNow();
                        // Record 1 holds five names and record 2 five scores; both are created by
                        // createDefaultRecords if missing.
                        playerNames = loadNames(5);
                        playerScores = loadInts(2, 5);
                        GameModel model = engine.menu;
                        // Record 3 holds 73 ints. Slot 0 is the marker, slots 1 to 9 the single
                        // values, and stock, categoryProgress and collected follow in that order,
                        // so the three arrays together must fit in the remaining 63.
                        int[] values = loadInts(3, 73);
                        // 999 in the first slot marks a stored record
                        if (values[0] == 999) {
                            // readPos is advanced by the reads below and left past the last value
                            // read.
                            model.readPos = 1;
                            model.stage = values[model.readPos++];
                            model.step = values[model.readPos++];
                            model.category = values[model.readPos++];
                            model.score = values[model.readPos++];
                            model.coins = values[model.readPos++];
                            model.bombs = values[model.readPos++];
                            model.keys = values[model.readPos++];
                            model.hp = values[model.readPos++];
                            model.level = values[model.readPos++];
                            // Array lengths come from the model, so the record layout must follow
                            // them exactly; changing an array's length shifts every later value.
                            for (int i = 0; i < model.stock.length; i++) {
                                model.stock[i] = values[model.readPos++];
                            }
                            for (int i = 0; i < model.categoryProgress.length; i++) {
                                model.categoryProgress[i] = values[model.readPos++];
                            }
                            for (int i = 0; i < model.collected.length; i++) {
                                model.collected[i] = values[model.readPos++];
                            }
                        }
                        // Record 4 read as flags; the model's boolPos is left after the last flag
                        // read.
                        boolean[] flags = loadFlags(131);
                        // flags[0] marks a stored flag record. It is followed by ten single flags
                        // at 1 to 10 and then the ten flag arrays. With 131 flags
                        // read, those arrays together may hold at most 120 entries, in this order.
                        if (flags[0]) {
                            model.boolPos = 1;
                            model.hasKey = flags[model.boolPos++];
                            model.hasBonus = flags[model.boolPos++];
                            model.firstTip = flags[model.boolPos++];
                            model.noSavedGame = flags[model.boolPos++];
                            model.secondTip = flags[model.boolPos++];
                            model.thirdTip = flags[model.boolPos++];
                            model.bonusTip = flags[model.boolPos++];
                            model.won = flags[model.boolPos++];
                            model.tutorial = flags[model.boolPos++];
                            model.checked = flags[model.boolPos++];
                            for (int i = 0; i < model.slotAvailable.length; i++) {
                                model.slotAvailable[i] = flags[model.boolPos++];
                            }
                            for (int i = 0; i < model.slotDone.length; i++) {
                                model.slotDone[i] = flags[model.boolPos++];
                            }
                            for (int i = 0; i < model.gallery.length; i++) {
                                model.gallery[i] = flags[model.boolPos++];
                            }
                            for (int i = 0; i < model.visited.length; i++) {
                                model.visited[i] = flags[model.boolPos++];
                            }
                            for (int i = 0; i < model.flagsE.length; i++) {
                                model.flagsE[i] = flags[model.boolPos++];
                            }
                            for (int i = 0; i < model.flagsF.length; i++) {
                                model.flagsF[i] = flags[model.boolPos++];
                            }
                            for (int i = 0; i < model.flagsG.length; i++) {
                                model.flagsG[i] = flags[model.boolPos++];
                            }
                            for (int i = 0; i < model.flagsH.length; i++) {
                                model.flagsH[i] = flags[model.boolPos++];
                            }
                            for (int i = 0; i < model.completed.length; i++) {
                                model.completed[i] = flags[model.boolPos++];
                            }
                            for (int i = 0; i < model.flagsJ.length; i++) {
                                model.flagsJ[i] = flags[model.boolPos++];
                            }
                        }
                        // startTime comes from loadProgress, separate from the flag record above.
                        engine.startTime = loadProgress();
                        engine.repaintNow();
                        // Sprite groups 1 to 3 are queued and loaded with the next dataStore load
                        // call.
                        loadSpriteRange(1, 3);
                        this.engine.dataStore.load();
                        this.engine.repaintNow();
                        engine.repaintNow();
                        loadBaseTable();
                        engine.repaintNow();
                        loadLevelTables();
                        engine.repaintNow();
                        loadShopTables();
                        engine.repaintNow();
                        // Object table 0 is kept loaded until a level replaces it.
                        loadObjectTable(0);
                        engine.ensureLevel();
                        engine.repaintNow();
                        // Queues the menu sprite groups and loads them, which also releases the
                        // string tables.
                        loadGif();
                        // The sound question is the next screen.
                        setState(3);
                        clearSelection();
                        return;
                    }
                // Reload path: reloads strings, text boxes, model and tables, then returns to the
                // main menu and replays the screen's last action.
                case 89:
                    {
                        this.engine.reset();
                        this.engine.repaintNow();
                        loadStrings();
                        engine.repaintNow();
                        initTextBoxes();
                        engine.repaintNow();
                        // Reinitialises the game model before the tables are reloaded.
                        engine.menu.init();
                        engine.repaintNow();
                        loadBaseTable();
                        engine.repaintNow();
                        loadLevelTables();
                        engine.repaintNow();
                        loadShopTables();
                        engine.repaintNow();
                        loadObjectTable(0);
                        engine.repaintNow();
                        engine.ensureLevel();
                        engine.repaintNow();
                        this.engine.repaintNow();
                        this.engine.startMusic(4);
                        // state is written before setState(5), so setState sees the same value and
                        // returns at once: no cleanup, sparkle stop or enterState(5) runs for this
                        // change.
                        state = 5;
                        setState(5);
                        // lastState is not reset on this path, so it still holds what was set
                        // before the reload.
                        switch (lastState) {
                            case 1:
                            case 7:
                            case 15:
                                handleAction();
                                break;
                            case 2:
                            case 21:
                                // At most one of moreLinkPromptShown, visitLinkPromptShown and quitPromptShown changes on each pass:
                                // moreLinkPromptShown is cleared first, then visitLinkPromptShown, and only when both are clear
                                // is quitPromptShown set.
                                if (moreLinkPromptShown) {
                                    moreLinkPromptShown = false;
                                } else if (visitLinkPromptShown) {
                                    visitLinkPromptShown = false;
                                } else {
                                    quitPromptShown = true;
                                }
                                inGame = false;
                                break;
                            default:
                                break;
                        }
                        clearSelection();
                        return;
                    }
                // Challenge menu: after a confirmed slide-out, back returns to the main menu, play
                // starts a run through 8888, and high scores open the table.
                case 99:
                    {
                        if (firePressed || leftSide) {
                            updateSlots();
                            if (allSlotsArrived() && firePressed) {
                                if (cancelled) {
                                    setState(5);
                                } else {
                                    // playSelected chooses between the confirm path, which sets
                                    // demoMode and goes to 8888, and the cancel path, which goes
                                    // to 100.
                                    if (playSelected) {
                                        confirmed = true;
                                        demoMode = true;
                                        setState(8888);
                                        canSkip = true;
                                    } else {
                                        cancelChosen = true;
                                        returnToChallenge = true;
                                        setState(100);
                                    }
                                }
                            }
                        }
                        if (leaving || downPressed) {
                            updateTweens();
                        }
                        return;
                    }
                // High-score table: after the slide-out, goes back to the challenge menu or to the
                // main menu.
                case 100:
                    {
                        if (firePressed || leftSide) {
                            updateSlots();
                            if (allSlotsArrived() && firePressed) {
                                // returnToChallenge is set by state 99's cancel branch. It sends the
                                // player back to 99; otherwise state 100 returns to 5.
                                if (returnToChallenge) {
                                    setState(99);
                                } else {
                                    setState(5);
                                }
                            }
                        }
                        if (leaving || downPressed) {
                            updateTweens();
                        }
                        return;
                    }
                // Challenge screen: once a confirmed slide-out finishes, 88888 reloads the menu
                // sprites and opens the main menu.
                case 101:
                    {
                        if (firePressed || leftSide) {
                            updateSlots();
                            if (allSlotsArrived() && firePressed) {
                                // 88888 reloads the menu sprites before opening the main menu.
                                setState(88888);
                            }
                        }
                        if (leaving || downPressed) {
                            updateTweens();
                        }
                        return;
                    }
                case 102:
                    {
                        // showMessage acts as a one-shot trigger here too. Each time it is set, one
                        // character is added to the code.
                        if (this.engine.showMessage) {
                            this.engine.repaintNow();
                            // Stores the letter being chosen at the next position, then restarts
                            // the chooser at 'A'.
                            codeDigits[letterIndex++] = currentLetter;
                            currentLetter = 65;
                            // letterIndex has just been incremented, so this test is always true.
                            if (letterIndex > 0) {
                                for (int i = 0; i < codeDigits.length; i++) {
                                    // Unset positions (0 or -1) become spaces (32), so the name
                                    // always has three printable characters.
                                    if (codeDigits[i] == 0 || codeDigits[i] == -1) {
                                        codeDigits[i] = 32;
                                    }
                                }
                                // returnToChallenge is cleared so that state 100 returns to 5 rather
                                // than to 99.
                                returnToChallenge = false;
                                // The new score replaces the lowest entry only if it is strictly
                                // higher; a tie keeps the old name.
                                if (playerScores[4] < lowestScore) {
                                    playerScores[4] = lowestScore;
                                    playerNames[4] = new StringBuffer().append("").append((char) codeDigits[0]).append((char) codeDigits[1])
                                            .append((char) codeDigits[2]).toString();
                                }
                                // Every pair is compared and swapped when the earlier index holds
                                // the larger score, which leaves the array in descending order.
                                // With {5, 9, 1}: i = 0 gives {1, 9, 5}, i = 1 gives {9, 1, 5}, i
                                // = 2 gives {9, 5, 1}.
                                for (int i = 0; i < playerScores.length; i++) {
                                    for (int j = 0; j < playerScores.length; j++) {
                                        if (playerScores[i] > playerScores[j]) {
                                            int k = playerScores[i];
                                            playerScores[i] = playerScores[j];
                                            playerScores[j] = k;
                                            String tmp = playerNames[i];
                                            playerNames[i] = playerNames[j];
                                            playerNames[j] = tmp;
                                        }
                                    }
                                }
                                // Names and scores are saved together with the rest of the records
                                // right after sorting.
                                saveAllRecords();
                                setState(100);
                                return;
                            }
                            break;
                        }
                        if (leaving || downPressed) {
                            updateTweens();
                        }
                        return;
                    }
                // Starts play from the menu: optionally saves, loads all 130 text rows, loads
                // level images and hands control to the engine in play state 2.
                case 888:
                    {
                        this.engine.repaintNow();
                        // Records are saved here only when confirmShown is set: the new game is
                        // then the saved game.
                        if (confirmShown) {
                            engine.menu.noSavedGame = false;
                            saveAllRecords();
                        }
                        this.engine.repaintNow();
                        // 130 rows are used. Every row is queued with queueStrings, then loaded once,
                        // before any getStrings call reads it back.
                        this.textTable = new String[130][];
                        layoutTable = new int[130][][];
                        for (int i = 0; i < 130; i++) {
                            engine.dataStore.queueStrings(i);
                        }
                        engine.dataStore.load();
                        for (int i = 0; i < 130; i++) {
                            String[] entries = engine.dataStore.getStrings(i);
                            layoutTable[i] = engine.background.parseCodes(entries);
                            String[] shortened = new String[entries.length];
                            for (int k = 0; k < entries.length; k++) {
                                // The first four characters of each entry are dropped, so every
                                // entry must be at least four characters long. The full strings go
                                // to parseCodes, and only the shortened ones are stored in textTable.
                                shortened[k] = entries[k].substring(4);
                            }
                            textTable[i] = shortened;
                        }
                        this.engine.repaintNow();
                        loadImages();
                        this.engine.repaintNow();
                        disabled = false;
                        demoMode = false;
                        // Engine state 2 with playMode 0 is one of the cases resumeMusic treats as
                        // the hub.
                        engine.setState(2);
                        engine.playState.play(0);
                        // playState starts at playMode 0 and is set to wrap and loop.
                        engine.playState.wrap = true;
                        engine.playState.loop = true;
                        // The play state is set to wrap and loop before refresh and show run.
                        engine.playState.refresh();
                        engine.playState.show();
                        this.engine.repaintNow();
                        clearSelection();
                        return;
                    }
                case 999:
                    return;
                // Loads sprites for the next screen: the shared set, then either the demo extras
                // or the category's set. Demo mode then goes to the challenge screen; otherwise
                // the flow goes to level select.
                case 8888:
                    {
                        // Shared sprite groups queued for every path through this state; nothing
                        // is loaded until the load calls below.
                        loadSpriteRange(1, 3);
                        loadSpriteRange(23, 30);
                        loadSprite(44);
                        loadSprite(45);
                        loadSpriteRange(47, 48);
                        loadSpriteRange(55, 63);
                        loadSpriteRange(64, 69);
                        loadSprite(73);
                        loadSpriteRange(74, 75);
                        loadSpriteRange(97, 98);
                        loadSprite(103);
                        // Demo mode loads extra sprite groups only for the completed entries that are
                        // set.
                        if (demoMode) {
                            loadSprite(41);
                            loadSpriteRange(17, 19);
                            if (engine.menu.completed[1]) {
                                loadSpriteRange(32, 33);
                                loadSpriteRange(20, 22);
                            }
                            if (engine.menu.completed[6]) {
                                loadSprite(39);
                                loadSpriteRange(14, 16);
                            }
                            if (engine.menu.completed[4]) {
                                loadSpriteRange(34, 35);
                                loadSpriteRange(5, 7);
                            }
                            if (engine.menu.completed[5]) {
                                loadSprite(38);
                                loadSpriteRange(11, 13);
                            }
                            engine.dataStore.releaseAllStrings();
                            engine.dataStore.load();
                        } else {
                            // Each category loads its own background sprite plus one character
                            // set; categories 7 and 9 queue the same sprites.
                            switch (engine.menu.category) {
                                case 0:
                                    loadSprite(83);
                                    loadSprite(36);
                                    loadSpriteRange(8, 10);
                                    break;
                                case 1:
                                    loadSprite(79);
                                    loadSpriteRange(32, 33);
                                    loadSpriteRange(20, 22);
                                    break;
                                case 2:
                                    loadSprite(76);
                                    loadSprite(41);
                                    loadSpriteRange(17, 19);
                                    break;
                                case 4:
                                    loadSprite(80);
                                    loadSpriteRange(34, 35);
                                    loadSpriteRange(5, 7);
                                    break;
                                case 5:
                                    loadSprite(77);
                                    // In mode 5 a currentCategory() of 3 loads the same sprite set as modes 2,
                                    // 7, 9 and 10.
                                    if (engine.menu.currentCategory() == 3) {
                                        loadSprite(41);
                                        loadSpriteRange(17, 19);
                                        break;
                                    }
                                    loadSprite(38);
                                    loadSpriteRange(11, 13);
                                    break;
                                case 6:
                                    loadSprite(78);
                                    loadSprite(81);
                                    loadSprite(82);
                                    loadSprite(39);
                                    loadSpriteRange(14, 16);
                                    break;
                                case 7:
                                    loadSprite(85);
                                    loadSprite(41);
                                    loadSpriteRange(17, 19);
                                    break;
                                case 8:
                                    loadSpriteRange(76, 86);
                                    loadSprite(41);
                                    loadSpriteRange(17, 19);
                                    break;
                                case 9:
                                    loadSprite(85);
                                    loadSprite(41);
                                    loadSpriteRange(17, 19);
                                    break;
                                case 10:
                                    loadSprite(86);
                                    loadSprite(41);
                                    loadSpriteRange(17, 19);
                                    break;
                                default:
                                    loadSpriteRange(76, 86);
                                    loadSprite(41);
                                    loadSpriteRange(17, 19);
                                    break;
                            }
                            // These two ranges are queued for every category on the non-demo path.
                            loadSpriteRange(88, 91);
                            loadSpriteRange(52, 53);
                            // Strings are released before loading, so every string table queued
                            // earlier is dropped.
                            engine.dataStore.releaseAllStrings();
                            engine.dataStore.load();
                        }
                        // With demoMode set the flow goes to 101 and then, through 88888, back to
                        // menu state 5. Otherwise state 9 waits for menu.category to return to 0.
                        if (demoMode) {
                            canContinue = true;
                            setState(101);
                            confirmingSkip = false;
                        } else {
                            setState(9);
                        }
                        clearSelection();
                        return;
                    }
                // Reloads the menu sprite set and opens the main menu.
                case 88888:
                    loadGif();
                    setState(5);
                    clearSelection();
                    return;
                // Loads the rescue hub's sprites and opens the hub.
                case 888888:
                    {
                        loadSpriteRange(1, 3);
                        loadSpriteRange(64, 69);
                        loadSprite(73);
                        loadSprite(74);
                        loadSprite(77);
                        loadSprite(101);
                        loadSprite(103);
                        loadSpriteRange(93, 95);
                        loadSpriteRange(96, 98);
                        loadSpriteRange(61, 63);
                        engine.dataStore.releaseAllStrings();
                        engine.dataStore.load();
                        // The hub builds its visible slot list in enterState(14).
                        setState(14);
                        clearSelection();
                        return;
                    }
                // Loads the level image set without changing state.
                case 8888888:
                    loadImages();
                    clearSelection();
                    return;
                default:
                    break;
            }
        }
    }


    /**
     * Dispatches the last key action according to the current screen state;
     * while the pause menu is open, that menu handles the key instead.
     */
    public final void handleInput() {
        // While paused, the pause menu handles the event through handleKey instead.
        if (!this.engine.paused) {
            // Breaking out of this label reaches the final return, which leaves the pending event
            // to the caller.
            done: switch (state) {
                // Splash screen: back (21) toggles the exit question; with it open, a confirm
                // event stops the app and 2 closes it, and with it closed any key skips to the
                // logo.
                case 1:
                    {
                        if (engine.pressedEvent == 21) {
                            exitPromptShown = !exitPromptShown;
                            break;
                        }
                        // -1 means no key is pending this frame.
                        if (engine.pressedEvent != -1) {
                            if (exitPromptShown) {
                                if (engine.pressedEvent != 1 && engine.pressedEvent != 15 && engine.pressedEvent != 7) {
                                    if (engine.pressedEvent == 2) {
                                        exitPromptShown = !exitPromptShown;
                                        break;
                                    }
                                    return;
                                }
                                engine.stopRunning();
                                break;
                            }
                            // Any key other than 21 skips the splash animation.
                            setState(2);
                        }
                        return;
                    }
                case 2:
                    {
                        if (engine.pressedEvent == 21) {
                            exitPromptShown = !exitPromptShown;
                            break;
                        }
                        if (engine.pressedEvent != -1) {
                            if (exitPromptShown) {
                                if (engine.pressedEvent != 1 && engine.pressedEvent != 15 && engine.pressedEvent != 7) {
                                    if (engine.pressedEvent == 2) {
                                        exitPromptShown = !exitPromptShown;
                                        break;
                                    }
                                    return;
                                }
                                engine.stopRunning();
                                break;
                            }
                            setState(16);
                        }
                        return;
                    }
                // Sound question: a confirm event turns sound on and 2 turns it off; both continue
                // to the splash. With the exit question open, confirm stops the app and 2 closes
                // it.
                case 3:
                    {
                        switch (engine.pressedEvent) {
                            case 1:
                            case 7:
                            case 15:
                                if (!exitPromptShown) {
                                    engine.background.soundOn = true;
                                    setState(1);
                                    break;
                                }
                                engine.stopRunning();
                                break;
                            case 2:
                                if (!exitPromptShown) {
                                    engine.background.soundOn = false;
                                    setState(1);
                                    break;
                                }
                                exitPromptShown = !exitPromptShown;
                                break;
                            // 21 toggles the exit question without leaving the screen.
                            case 21:
                                exitPromptShown = !exitPromptShown;
                                return;
                            default:
                                return;
                        }
                        break;
                    }
                // Title screen: back toggles the exit question, and confirm starts the border
                // slide-out once the slide-in has finished.
                case 4:
                    {
                        if (engine.pressedEvent == 21) {
                            exitPromptShown = !exitPromptShown;
                            break;
                        }
                        if (engine.pressedEvent != -1) {
                            if (exitPromptShown) {
                                if (engine.pressedEvent != 1 && engine.pressedEvent != 15 && engine.pressedEvent != 7) {
                                    if (engine.pressedEvent == 2) {
                                        exitPromptShown = !exitPromptShown;
                                        break;
                                    }
                                    return;
                                }
                                engine.stopRunning();
                                break;
                            }
                            // Continuing needs allSlotsArrived() and key 7 or 15. Key 1 does not start
                            // the transition on this screen.
                            if (allSlotsArrived() && (engine.pressedEvent == 7 || engine.pressedEvent == 15)) {
                                clearState();
                                setSlotLayout(6);
                                return;
                            }
                        }
                        return;
                    }
                // Main menu input is taken only once the border pieces and buttons have arrived.
                case 5:
                    {
                        if (isReadyToContinue()) {
                            // Without the quit prompt: confirm runs the selected entry, back
                            // closes an open link prompt or opens the quit prompt, and up or down
                            // move the cursor.
                            if (!quitPromptShown) {
                                switch (engine.pressedEvent) {
                                    case 1:
                                    case 7:
                                    case 15:
                                        handleAction();
                                        break;
                                    case 2:
                                    case 21:
                                        // Back closes an open link prompt first and opens the quit
                                        // prompt only when none is open.
                                        if (moreLinkPromptShown) {
                                            moreLinkPromptShown = false;
                                            return;
                                        }
                                        if (visitLinkPromptShown) {
                                            visitLinkPromptShown = false;
                                            return;
                                        }
                                        quitPromptShown = true;
                                        return;
                                    // 3 and 12 move the cursor to the previous entry; 4 and 18
                                    // move it to the next.
                                    case 3:
                                    case 12:
                                        selectPreviousEntry();
                                        return;
                                    case 4:
                                    case 18:
                                        selectNextEntry();
                                        return;
                                    default:
                                        break;
                                }
                                break;
                            }
                            // With the quit prompt open, confirm stops the app and back closes the
                            // prompt.
                            switch (engine.pressedEvent) {
                                case 1:
                                case 7:
                                case 15:
                                    engine.stopRunning();
                                    break;
                                case 2:
                                case 21:
                                    quitPromptShown = false;
                                    return;
                                default:
                                    return;
                            }
                            break;
                        }
                        return;
                    }
                // Help screen: back starts the slide-out to the main menu; up and down scroll the
                // help box.
                case 6:
                    if (isReadyToContinue()) {
                        switch (engine.pressedEvent) {
                            case 1:
                                break;
                            case 2:
                            case 21:
                                // Slide-out: buttons and border pieces move back, and updateState
                                // opens the main menu when they arrive.
                                clearState();
                                setButtons(true, false, true, "", backLabel);
                                setSlotLayout(4);
                                break;
                            case 3:
                            case 12:
                                // The scroll box is scrolled even when helpPage is already at a bound.
                                // helpPage stays within 0 to helpPageCount - 1.
                                focusBox.scroll(-1);
                                if (helpPage > 0) {
                                    helpPage--;
                                    break;
                                }
                                return;
                            case 4:
                            case 18:
                                focusBox.scroll(1);
                                if (helpPage < helpPageCount - 1) {
                                    helpPage++;
                                }
                                return;
                            default:
                                return;
                        }
                    }
                    break;
                // About screen: only back acts.
                case 7:
                    if (isReadyToContinue()) {
                        switch (engine.pressedEvent) {
                            case 2:
                            case 21:
                                clearState();
                                setButtons(true, false, true, "", backLabel);
                                setSlotLayout(4);
                                return;
                            default:
                                return;
                        }
                    }
                    break;
                // Sound options: back slides out; left or right flips soundOn and starts or ends
                // the menu music to match.
                case 8:
                    if (isReadyToContinue()) {
                        switch (engine.pressedEvent) {
                            case 1:
                                break;
                            case 2:
                            case 21:
                                clearState();
                                setButtons(true, false, true, "", backLabel);
                                setSlotLayout(4);
                                break;
                            case 5:
                            case 6:
                            case 14:
                            case 16:
                                // Both left (5, 14) and right (6, 16) events flip the setting, so
                                // with two choices either direction works.
                                engine.background.soundOn = !engine.background.soundOn;
                                // pressed is cleared before sound 4 plays. Turning sound off
                                // stops playback instead.
                                if (engine.background.soundOn) {
                                    engine.background.musicStarted = false;
                                    engine.startMusic(4);
                                    break;
                                }
                                engine.endMusic();
                                return;
                            default:
                                return;
                        }
                    }
                    break;
                // Level select: confirm opens the level intro; back leaves through goBack.
                case 9:
                    {
                        switch (engine.pressedEvent) {
                            case 1:
                            case 7:
                            case 15:
                                setState(10);
                                // Set after setState(10), so the intro sees the value left by the
                                // previous visit during its enterState.
                                returnState = 9;
                                return;
                            case 2:
                            case 21:
                                goBack();
                                break;
                            default:
                                return;
                        }
                        break;
                    }
                // Level intro: confirm starts the level through state 25 unless the leave question
                // is showing.
                case 10:
                    {
                        switch (engine.pressedEvent) {
                            case 1:
                            case 7:
                            case 15:
                                // isWaiting chooses between the two answers. Back toggles it, and
                                // confirm on the no answer goes back instead of entering state 25.
                                if (isWaiting) {
                                    goBack();
                                    break;
                                }
                                setState(25);
                                return;
                            case 2:
                            case 21:
                                isWaiting = !isWaiting;
                                break;
                            default:
                                return;
                        }
                        break;
                    }
                // Stage result: confirm goes to the save screen, or ends the game after the last
                // stage of category 5.
                case 11:
                    {
                        switch (engine.pressedEvent) {
                            case 1:
                            case 7:
                            case 15:
                                // the last stage of chapter 5 ends the game
                                if (engine.menu.currentCategory() == 5 && engine.menu.stage == engine.menu.stageCounts[5] - 1) {
                                    transitioning = true;
                                    goBack();
                                    break;
                                }
                                setState(13);
                                break;
                            default:
                                break;
                        }
                        clearSelection();
                        return;
                    }
                // Loading states ignore input.
                case 12:
                case 25:
                case 26:
                    return;
                // Save screen: confirm continues once saving has finished.
                case 13:
                    {
                        switch (engine.pressedEvent) {
                            case 1:
                            case 7:
                            case 15:
                                // Once engine.showMessage is set, confirm here no longer continues
                                // the game.
                                if (!engine.showMessage) {
                                    startGame();
                                }
                                break;
                            default:
                                break;
                        }
                        clearSelection();
                        return;
                    }
                // Rescue hub: while a tip is open, input goes to updatePhase; otherwise keys move
                // between slots, open the rescue, or page through the cost text.
                case 14:
                    {
                        // Back still works while a tip shows, but only if the tip remains open
                        // after updatePhase.
                        if (dirtyFlag) {
                            updatePhase();
                            // updatePhase() may close the message or clear phase. Back is
                            // honoured only if a message is still showing after the advance.
                            if (phase != -1 && dirtyFlag) {
                                switch (engine.pressedEvent) {
                                    case 2:
                                    case 21:
                                        if (engine.menu.slotDone[1]) {
                                            engine.menu.bonusTip = false;
                                        }
                                        goBack();
                                        return;
                                    default:
                                        return;
                                }
                            }
                            return;
                        }
                        // Event 1 and events 7 or 15 differ: 1 cannot page through the cost text,
                        // while 7 and 15 page and close it.
                        switch (engine.pressedEvent) {
                            case 1:
                                // A slot can be rescued only while it is still available; below 25
                                // coins the cost pages open instead of state 15.
                                if (engine.menu.slotAvailable[selectedSlot] && !readingPages) {
                                    if (engine.menu.coins < 25) {
                                        readingPages = true;
                                        pageIndex = 0;
                                        break;
                                    }
                                    setState(15);
                                }
                                return;
                            case 2:
                            case 21:
                                goBack();
                                break;
                            // Down pages through the cost text while it is open; otherwise it is
                            // ignored.
                            case 4:
                            case 18:
                                if (engine.menu.slotAvailable[selectedSlot] && readingPages) {
                                    pageIndex++;
                                    // Paging past the last page of buildHelpText() closes the
                                    // reader.
                                    if (pageIndex >= buildHelpText().length) {
                                        readingPages = false;
                                        break;
                                    }
                                }
                                return;
                            // Left and right events wrap the cursor through the visible slots, but
                            // not while the cost pages are open.
                            case 5:
                            case 14:
                                if (!readingPages) {
                                    if (itemCursor <= 0) {
                                        // itemCursor wraps around visibleIndices in both
                                        // directions, and selectedSlot always follows the entry
                                        // under the cursor.
                                        itemCursor = visibleIndices.length - 1;
                                    } else {
                                        itemCursor--;
                                    }
                                    selectedSlot = visibleIndices[itemCursor];
                                    break;
                                }
                                return;
                            case 6:
                            case 16:
                                if (!readingPages) {
                                    if (itemCursor >= visibleIndices.length - 1) {
                                        itemCursor = 0;
                                    } else {
                                        itemCursor++;
                                    }
                                    selectedSlot = visibleIndices[itemCursor];
                                    break;
                                }
                                return;
                            case 7:
                            case 15:
                                if (engine.menu.slotAvailable[selectedSlot]) {
                                    if (readingPages) {
                                        pageIndex++;
                                        if (pageIndex >= buildHelpText().length) {
                                            readingPages = false;
                                            break;
                                        }
                                        return;
                                    }
                                    if (engine.menu.coins < 25) {
                                        readingPages = true;
                                        pageIndex = 0;
                                        break;
                                    }
                                    setState(15);
                                    break;
                                }
                                return;
                            default:
                                return;
                        }
                        break;
                    }
                // Rescue screen: a tip takes input first, then the story dialog; otherwise keys
                // pick items and start transfers.
                case 15:
                    {
                        if (dirtyFlag) {
                            updatePhase();
                            return;
                        }
                        // While the story shows, 4, 7, 15 and 18 advance its lines, 1 only
                        // finishes on the last line, and back ends it.
                        if (storyShown) {
                            switch (engine.pressedEvent) {
                                case 1:
                                    // storyPages is indexed by selectedSlot - 1. This key does not
                                    // advance lines; it only finishes the story once the last line
                                    // is showing.
                                    if (storyLine >= storyPages[selectedSlot - 1].length - 1) {
                                        storyFinished = true;
                                        if (storyShown) {
                                            storyShown = false;
                                            // Finishing the story clears bonusReady, so a later
                                            // back from state 15 does not consume the item.
                                            bonusReady = false;
                                            refreshAfterStory = true;
                                        }
                                        setState(14);
                                        if (refreshAfterStory) {
                                            engine.menu.refresh();
                                            return;
                                        }
                                    }
                                    return;
                                case 2:
                                case 21:
                                    // Back only marks the story finished; draw then closes it on
                                    // the next paint and clears the bonus.
                                    storyFinished = true;
                                    break;
                                case 4:
                                case 7:
                                case 15:
                                case 18:
                                    // Before the last line each press shows one more line; on the
                                    // last line the story closes and the hub reopens.
                                    if (storyLine < storyPages[selectedSlot - 1].length - 1) {
                                        storyLine++;
                                        dialogBox.setText(storyPages[selectedSlot - 1][storyLine], 0, 2);
                                        break;
                                    }
                                    storyFinished = true;
                                    if (storyShown) {
                                        storyShown = false;
                                        bonusReady = false;
                                        refreshAfterStory = true;
                                    }
                                    setState(14);
                                    if (refreshAfterStory) {
                                        engine.menu.refresh();
                                        break;
                                    }
                                    return;
                                default:
                                    return;
                            }
                            break;
                        }
                        // Outside the story: confirm starts a transfer of the selected item, back
                        // returns to the hub, and left or right move the item cursor.
                        switch (engine.pressedEvent) {
                            case 1:
                            case 7:
                            case 15:
                                // hasHoverRequirement also records the start and end positions of
                                // the animation built below.
                                if (hasHoverRequirement()) {
                                    if (animator != null) {
                                        animator = null;
                                    }
                                    animator = new LinearMover(engine, upperRowPos[0], upperRowPos[1], lowerRowPos[0], lowerRowPos[1], 120);
                                    // The transfer amount is worked out here; state 15 in
                                    // updateState applies it when the animation arrives.
                                    if (slotCursor != 16) {
                                        int slot = slotCursor;
                                        int available = engine.menu.stock[slotCursor];
                                        // the amount is capped by the room left in the slot's limit
                                        for (int n = 0; n < requiredItems.length; n++) {
                                            if (requiredItems[n][0] == slot) {
                                                // With a requirement of 6, 2 already collected and 3
                                                // in stock, room is 4 and the transfer is 3.
                                                int room = requiredItems[n][1] - engine.menu.collected[slot];
                                                transferAmount = room < available ? room : available;
                                                // Leaves the outer switch without clearing the
                                                // event, with the amount set and the animation
                                                // running.
                                                break done;
                                            }
                                        }
                                        // Reached only when no requiredItems entry names this slot, so an
                                        // unlisted slot transfers nothing.
                                        transferAmount = 0;
                                        return;
                                    }
                                }
                                return;
                            case 2:
                            case 21:
                                {
                                    // When bonusReady is set, leaving this screen removes the
                                    // item from the owned set and marks it used. Items 1, 4, 5 and
                                    // 7 each unlock gallery entries 0 to 3 in that order.
                                    if (bonusReady) {
                                        engine.menu.slotAvailable[selectedSlot] = false;
                                        engine.menu.slotDone[selectedSlot] = true;
                                        if (selectedSlot == 1) {
                                            engine.menu.gallery[0] = true;
                                            // Only item 1 also sets the hasBonus flag.
                                            engine.menu.hasBonus = true;
                                        } else if (selectedSlot == 4) {
                                            engine.menu.gallery[1] = true;
                                        } else if (selectedSlot == 5) {
                                            engine.menu.gallery[2] = true;
                                        } else if (selectedSlot == 7) {
                                            engine.menu.gallery[3] = true;
                                        }
                                    }
                                    setState(14);
                                    if (refreshAfterStory) {
                                        engine.menu.refresh();
                                        break;
                                    }
                                    return;
                                }
                            case 5:
                            case 14:
                                // Left stops at item 0; when the cursor moves left past the
                                // window, the window follows by one.
                                if (slotCursor > 0) {
                                    slotCursor--;
                                }
                                if (slotCursor < itemIndex) {
                                    itemIndex--;
                                    break;
                                }
                                return;
                            // Right stops at item 15. With itemIndex 0 and the cursor moving to 6,
                            // the difference is 6, so the window moves to start at 1.
                            case 6:
                            case 16:
                                if (slotCursor < 15) {
                                    slotCursor++;
                                }
                                if (slotCursor - itemIndex >= 6) {
                                    itemIndex++;
                                    break;
                                }
                                return;
                            default:
                                return;
                        }
                        break;
                    }
                // Logo screen input: back toggles the exit question, and a key with no slide
                // running starts the slide-off.
                case 16:
                    {
                        if (engine.pressedEvent == 21) {
                            exitPromptShown = !exitPromptShown;
                            break;
                        }
                        if (engine.pressedEvent != -1) {
                            if (exitPromptShown) {
                                if (engine.pressedEvent != 1 && engine.pressedEvent != 15 && engine.pressedEvent != 7) {
                                    if (engine.pressedEvent == 2) {
                                        exitPromptShown = !exitPromptShown;
                                        break;
                                    }
                                    return;
                                }
                                engine.stopRunning();
                                break;
                            }
                            // Only starts the slide-off if none is running, so repeated keys do
                            // not restart it.
                            if (!firePressed && !leftSide) {
                                setSlotLayout(6);
                                return;
                            }
                        }
                        return;
                    }
                // Retry question: confirm retries from level select, back leaves through goBack.
                case 17:
                    {
                        switch (engine.pressedEvent) {
                            case 1:
                            case 7:
                            case 15:
                                {
                                    // Coins are restored only when difficulty is non-zero, so the
                                    // easiest setting keeps what the failed attempt changed.
                                    if (engine.menu.difficulty != 0) {
                                        engine.menu.coins = savedEnergy;
                                    }
                                    setState(9);
                                    break;
                                }
                            case 2:
                            case 21:
                                goBack();
                                return;
                            default:
                                break;
                        }
                        break;
                    }
                // Gallery list: confirm opens an unlocked entry, back slides out, up and down wrap
                // the cursor and restart the sparkle trail under it.
                case 18:
                    if (isReadyToContinue()) {
                        switch (engine.pressedEvent) {
                            case 1:
                            case 7:
                            case 15:
                                // galleryCursor moves in steps of 20 over 0, 20, 40 and 60.
                                // Dividing by 20 gives entries 0 to 3, which index gallery
                                // and galleryNames. A locked entry ignores confirm.
                                if (engine.menu.gallery[galleryCursor / 20]) {
                                    setState(19);
                                    galleryIndex = galleryCursor / 20;
                                }
                                return;
                            case 2:
                            case 21:
                                clearState();
                                setButtons(true, false, true, "", backLabel);
                                setSlotLayout(4);
                                break;
                            case 3:
                            case 12:
                                if (galleryCursor > 0) {
                                    galleryCursor -= 20;
                                } else {
                                    galleryCursor = 60;
                                }
                                // The trail spans the width of the entry's name; its y matches the
                                // pointer sprite's position in draw.
                                startSparkles(engine.background.centerX - TextUtil.stringWidth(galleryNames[galleryCursor / 20]) / 2 - 6, engine.background.centerX + TextUtil.stringWidth(galleryNames[galleryCursor / 20]) / 2,
                                        engine.background.centerY + galleryCursor - 7 - 23);
                                break;
                            case 4:
                            case 18:
                                if (galleryCursor < 60) {
                                    galleryCursor += 20;
                                } else {
                                    galleryCursor = 0;
                                }
                                startSparkles(engine.background.centerX - TextUtil.stringWidth(galleryNames[galleryCursor / 20]) / 2 - 6, engine.background.centerX + TextUtil.stringWidth(galleryNames[galleryCursor / 20]) / 2,
                                        engine.background.centerY + galleryCursor - 7 - 23);
                                break;
                            default:
                                return;
                        }
                    }
                    break;
                // Gallery page 1: back returns to the list, down (4, 18) goes to page 2.
                case 19:
                    {
                        switch (engine.pressedEvent) {
                            case 2:
                            case 21:
                                clearState();
                                exitRequested = false;
                                setState(18);
                                break;
                            case 4:
                            case 18:
                                // Page 2 shows galleryPage2Texts[0] whichever entry was opened.
                                setState(20);
                                return;
                            default:
                                return;
                        }
                        break;
                    }
                // Gallery page 2: back returns to the list, up goes to page 1.
                case 20:
                    {
                        switch (engine.pressedEvent) {
                            case 2:
                            case 21:
                                clearState();
                                exitRequested = false;
                                setState(18);
                                break;
                            case 3:
                            case 12:
                                setState(19);
                                return;
                            default:
                                return;
                        }
                        break;
                    }
                // New-game choice: the first entry opens a confirmation, the second continues at
                // once; back closes the confirmation or leaves.
                case 21:
                    if (isReadyToContinue()) {
                        switch (engine.pressedEvent) {
                            case 1:
                            case 7:
                            case 15:
                                // The confirmation is open: reset the model and start the
                                // slide-out; cancelled false makes updateState go to 888.
                                if (confirmShown) {
                                    engine.menu.reset();
                                    clearState();
                                    setButtons(true, true, true, selectLabel, backLabel);
                                    setSlotLayout(4);
                                    cancelled = false;
                                    break;
                                }
                                // menu.limit is the cursor: 0 is the start-over entry, 1 the
                                // keep-progress entry.
                                if (menu.limit == 0) {
                                    confirmShown = true;
                                    break;
                                }
                                if (menu.limit == 1) {
                                    clearState();
                                    setButtons(true, true, true, selectLabel, backLabel);
                                    setSlotLayout(4);
                                    cancelled = false;
                                }
                                return;
                            case 2:
                            case 21:
                                // Back first closes the confirmation; a second back leaves with
                                // cancelled set.
                                if (confirmShown) {
                                    confirmShown = false;
                                    sparklesActive = false;
                                    break;
                                }
                                clearState();
                                setButtons(true, true, true, selectLabel, backLabel);
                                setSlotLayout(4);
                                cancelled = true;
                                break;
                            case 3:
                            case 12:
                                if (!confirmShown) {
                                    selectPreviousEntry();
                                    break;
                                }
                                return;
                            case 4:
                            case 18:
                                if (!confirmShown) {
                                    selectNextEntry();
                                    break;
                                }
                                return;
                            default:
                                return;
                        }
                    }
                    break;
                // No-saved-game confirmation: confirm slides out toward a reset and 888, back
                // slides out to the main menu.
                case 22:
                    if (isReadyToContinue()) {
                        switch (engine.pressedEvent) {
                            case 1:
                            case 7:
                            case 15:
                                clearState();
                                setButtons(true, true, true, selectLabel, backLabel);
                                setSlotLayout(4);
                                cancelled = false;
                                return;
                            case 2:
                            case 21:
                                clearState();
                                setButtons(true, true, true, selectLabel, backLabel);
                                setSlotLayout(4);
                                cancelled = true;
                                break;
                            default:
                                return;
                        }
                    }
                    break;
                // Exit screen: back toggles between the two questions, confirm stops the app or
                // returns to the menu.
                case 23:
                    {
                        switch (engine.pressedEvent) {
                            case 1:
                            case 7:
                            case 15:
                                if (exitSelected) {
                                    engine.stopRunning();
                                    break;
                                }
                                setState(5);
                                return;
                            case 2:
                            case 21:
                                exitSelected = !exitSelected;
                                break;
                            default:
                                return;
                        }
                        break;
                    }
                // Link screen: confirm opens the screen number in engine.choice, back stops the
                // app.
                case 24:
                    {
                        switch (engine.pressedEvent) {
                            case 1:
                            case 7:
                            case 15:
                                // Confirm passes engine.choice on. Back exits the app from this
                                // screen.
                                setState(engine.choice);
                                return;
                            case 2:
                            case 21:
                                engine.stopRunning();
                                break;
                            default:
                                return;
                        }
                        break;
                    }
                // Challenge menu: confirm slides out and updateState picks the action from
                // playSelected.
                case 99:
                    if (isReadyToContinue()) {
                        switch (engine.pressedEvent) {
                            case 1:
                            case 7:
                            case 15:
                                clearState();
                                setButtons(true, true, true, selectLabel, backLabel);
                                setSlotLayout(4);
                                cancelled = false;
                                break;
                            case 2:
                            case 21:
                                // Backing out also clears disabled and demoMode before
                                // leaving with cancelled set.
                                disabled = false;
                                demoMode = false;
                                clearState();
                                setButtons(true, true, true, selectLabel, backLabel);
                                setSlotLayout(4);
                                cancelled = true;
                                break;
                            case 3:
                            case 12:
                                {
                                    // Clearing the event stops it from being handled again;
                                    // playSelected flips with the cursor because the list has two
                                    // entries.
                                    selectPreviousEntry();
                                    engine.pressedEvent = -1;
                                    playSelected = !playSelected;
                                    break;
                                }
                            case 4:
                            case 18:
                                {
                                    selectNextEntry();
                                    engine.pressedEvent = -1;
                                    playSelected = !playSelected;
                                    return;
                                }
                            default:
                                return;
                        }
                    }
                    break;
                // High-score table: only back acts, starting the slide-out.
                case 100:
                    {
                        switch (engine.pressedEvent) {
                            case 2:
                            case 21:
                                {
                                    clearState();
                                    sparklesActive = false;
                                    setButtons(true, false, true, "", backLabel);
                                    setSlotLayout(4);
                                    return;
                                }
                            default:
                                return;
                        }
                    }
                // Challenge screen: confirm starts the next round through state 26 once the slide
                // has finished; back opens or closes the skip question.
                case 101:
                    {
                        switch (engine.pressedEvent) {
                            case 1:
                            case 7:
                            case 15:
                                if (!confirmingSkip) {
                                    // With confirmed set, confirm does nothing unless both
                                    // allSlotsArrived() and allTweensDone() hold.
                                    if (confirmed && (!allSlotsArrived() || !allTweensDone())) {
                                        return;
                                    }
                                    setState(26);
                                    break done;
                                }
                                break;
                            case 2:
                            case 21:
                                if (confirmingSkip) {
                                    confirmingSkip = false;
                                    break done;
                                }
                                if (scoreShown) {
                                    confirmingSkip = true;
                                    // Only when scoreShown is set does back open the skip
                                    // confirmation. Otherwise back drops into the shared tail and
                                    // leaves the screen.
                                    break done;
                                }
                                break;
                            default:
                                return;
                        }
                        // The tail is reached by confirming while confirmingSkip is set, or by
                        // backing out when skipping is not allowed. It resets menu.limit to 0
                        // after the fade starts.
                        demoMode = false;
                        clearState();
                        setButtons(true, true, true, selectLabel, backLabel);
                        setSlotLayout(4);
                        menu.limit = 0;
                        return;
                    }
                // Back removes the last letter and reloads it into the chooser; up and down change
                // the letter; right commits it; confirm asks updateState to store it.
                case 102:
                    {
                        // initials entry: letters A..Z, three positions
                        switch (engine.pressedEvent) {
                            case 1:
                            case 7:
                            case 15:
                                engine.showMessage = true;
                                return;
                            case 2:
                            case 21:
                                // Nothing to delete when no letter has been committed.
                                if (letterIndex > 0) {
                                    letterIndex--;
                                    currentLetter = codeDigits[letterIndex];
                                    codeDigits[letterIndex] = 32;
                                    break;
                                }
                                return;
                            case 3:
                            case 12:
                                if (currentLetter > 65) {
                                    currentLetter--;
                                    break;
                                }
                                return;
                            case 4:
                            case 18:
                                if (currentLetter < 90) {
                                    currentLetter++;
                                    break;
                                }
                                return;
                            // Left events are accepted but change nothing.
                            case 5:
                            case 14:
                                break;
                            case 6:
                            case 16:
                                if (letterIndex < 2) {
                                    codeDigits[letterIndex] = currentLetter;
                                    letterIndex++;
                                    break;
                                }
                                return;
                            default:
                                return;
                        }
                        break;
                    }
                // New high score notice: confirm opens initials entry.
                case 999:
                    {
                        switch (engine.pressedEvent) {
                            case 1:
                            case 7:
                            case 15:
                                setState(102);
                                return;
                            case 2:
                            case 21:
                                break;
                            default:
                                return;
                        }
                        break;
                    }
                default:
                    break;
            }
            return;
        }
        // Paused: handleKey runs first, then, with no sub-mode open, confirm acts on the pause
        // list's selected entry.
        handleKey();
        if (!inWaitMode && !inQuitMode && !inScrollMode && !inToggleMode) {
            switch (engine.pressedEvent) {
                case 1:
                case 7:
                case 15:
                    // Entry positions follow openPauseMenu's order: resume, sound, help, leave
                    // level, quit.
                    switch (menu.countChecked()) {
                        case 0:
                            engine.paused = false;
                            return;
                        case 1:
                            inToggleMode = true;
                            return;
                        case 2:
                            inScrollMode = true;
                            // The options panel is marked open before reset() runs.
                            reset();
                            return;
                        case 3:
                            inLeaveMode = true;
                            return;
                        case 4:
                            inQuitMode = true;
                            break;
                        default:
                            break;
                    }
                    break;
                // Back closes the pause menu and resumes play.
                case 2:
                case 21:
                    engine.paused = false;
                    return;
                case 3:
                case 12:
                    return;
                case 4:
                case 18:
                    return;
                case 5:
                case 14:
                    return;
                case 6:
                case 16:
                    return;
                case 11:
                    return;
                case 13:
                    return;
                case 17:
                    return;
                case 19:
                    return;
                default:
                    break;
            }
        }
    }


    // =====
    // Paint dispatcher
    // =====
    public final void draw(Graphics g) {
        // The paused screen replaces every normal screen.
        if(engine.paused) {
            drawScreen(g);
            return;
        }
        switch(state) {
        // Splash: solid background, then one frame of the intro animation chosen by fadeLevel.
        case 1:
            if(exitPromptShown) {
                drawExitPrompt(g);
                break;
            }

            // The fill covers the whole screen before the layout frame is drawn. The frame is
            // drawn at the centre, shifted back by boxX and boxY, so each frame overwrites the
            // last one.
            engine.background.fillArea(g, 0x24469d, 0, 0, engine.background.width, engine.background.height);
            setViewPosition(22, 0);
            engine.dataStore.drawSprite(g, 3, this, fadeLevel, engine.background.centerX - boxX, engine.background.centerY - boxY);
            break;

        // Logo screen: a white fill under the centred logo.
        case 2:
            if(exitPromptShown) {
                drawExitPrompt(g);
            } else {
                engine.drawOverlay(g);
                engine.background.fillArea(g, 0xffffff, 0, 0, engine.background.width, engine.background.height);
                drawCenteredImage(g, logoImage);
            }
            break;

        // Sound question: the question centred on screen with yes and no at the bottom corners.
        case 3:
            if(exitPromptShown) {
                drawExitPrompt(g);
                break;
            }

            engine.drawOverlay(g);
            TextUtil.drawString(g, dialogText, engine.background.centerX - TextUtil.stringWidth(dialogText) / 2, engine.background.centerY - TextUtil.lineHeight() / 2, Graphics.TOP | Graphics.LEFT, 0);
            drawLeftText(g, yesLabel);
            drawRightText(g, noLabel);
            break;

        // Title: the back image 32 px below centre, the title at the top, a blinking prompt and
        // the border pieces.
        case 4:
            if(exitPromptShown) {
                drawExitPrompt(g);
            } else {
                engine.drawOverlay(g);
                engine.background.clipToScreen(g);
                g.drawImage(backImage, engine.background.centerX - backImage.getWidth() / 2, engine.background.centerY - backImage.getHeight() / 2 + 32, Graphics.TOP | Graphics.LEFT);
                g.drawImage(titleImage, engine.background.centerX - titleImage.getWidth() / 2, 0, Graphics.TOP | Graphics.LEFT);
                // The prompt is visible for 5 frames out of every 10.
                if(engine.frameCount % 10 < 5)
                    TextUtil.drawString(g, pressKeyText, (engine.background.width - TextUtil.stringWidth(pressKeyText)) / 2, engine.background.height - 50, Graphics.TOP | Graphics.LEFT, 2);
                drawSlots(g);
            }
            break;

        // Main menu, or whichever prompt covers it.
        case 5:
            if(quitPromptShown || moreLinkPromptShown || visitLinkPromptShown)
                inGame = true;
            if(!inGame) {
                return;
            }

            engine.drawOverlay(g);
            if(engine.showMessage)
                ;
            if(quitPromptShown) {
                if(backHeld)
                    drawCenteredLines(g, statLines);
                else
                    paintMessage(g);
            } else
            if(moreLinkPromptShown || visitLinkPromptShown) {
                drawCenteredLines(g, alertLines);
            } else {
                drawTitleImage(g);
                // The list panel is 186 by 138 px centred on (centerX, centerY + 20), so it spans
                // centerY - 49 to centerY + 89.
                engine.background.fillArea(g, 0x3a004d, engine.background.centerX - 93, (engine.background.centerY + 20) - 69, 186, 138);
                setViewPosition(3, 0);
                engine.dataStore.drawSprite(g, 3, this, 0, engine.background.centerX, engine.background.centerY + 20);
                drawListPointer(g);
                drawScrollList(g);
                drawScrollArrows(g);
                paintSparkles(g);
            }
            // Border pieces are drawn over the content so they cover it while sliding.
            drawSlots(g);
            // Prompts show yes and no in place of the slide buttons.
            if(quitPromptShown)
                paintLabels(g, true, true, yesLabel, noLabel);
            else
            if(moreLinkPromptShown || visitLinkPromptShown)
                paintLabels(g, true, true, yesLabel, noLabel);
            else
                paintButtons(g);
            break;

        // Help: title, scroll box and arrows, then the border pieces and buttons.
        case 6:
            engine.drawOverlay(g);
            drawPageArrows(g);
            drawSlots(g);
            paintButtons(g);
            break;

        // About: title, scrolling about text and a back label.
        case 7:
            engine.drawOverlay(g);
            drawTextAt(g, aboutLabel, 20);
            left.render(g, 3, 2);
            paintLabels(g, false, true, "", backLabel);
            drawSlots(g);
            paintButtons(g);
            break;

        // Sound options: the current setting between two arrows.
        case 8:
            engine.drawOverlay(g);
            drawToggleLabels(g);
            drawSlots(g);
            paintButtons(g);
            break;

        case 9:
            // A currentCategory() of 3 uses the toggle layout with the cursor fixed at the centre. Other
            // non-zero modes use the counter row. With a mode of 0, this state draws nothing.
            if(engine.menu.currentCategory() == 3) {
                drawSlotFrames(g);
                drawTextAt(g, currentString(), 45);
                // The banner shows the stage number plus one, so stage 0 reads as 1.
                drawBannerText(g, (new StringBuffer()).append(stageParts[0]).append(engine.menu.stage + 1).toString(), 77);
                drawToggle(g, engine.background.centerY + 20, false);
                engine.playState.draw(g, engine.background.centerX, engine.background.centerY - 20);
                paintLabels(g, true, true, startLabel, returnLabel);
            } else
            if(engine.menu.category != 0) {
                drawSlotFrames(g);
                drawTextAt(g, currentString(), 45);
                drawBannerText(g, (new StringBuffer()).append(stageParts[0]).append(engine.menu.stage + 1).toString(), 77);
                drawCounters(g, engine.background.centerY + 20, false);
                // The slots form a centred row, 40 px apart. With n = stageCounts[currentCategory()], the first
                // slot sits 40 * (n - 1) / 2 left of centerX. For example, with n = 3 and centerX
                // = 120, the slots are at 80, 120 and 160.
                engine.playState.draw(g, (engine.background.centerX - (40 * (engine.menu.stageCounts[engine.menu.currentCategory()] - 1)) / 2) + engine.menu.stage * 40, engine.background.centerY - 20);
                paintLabels(g, true, true, startLabel, returnLabel);
            }
            break;

        // Level intro, or the leave question when isWaiting is set.
        case 10:
            drawSlotFrames(g);
            if(isWaiting) {
                drawCenteredLines(g, leaveQuestionLines);
                paintLabels(g, true, true, yesLabel, noLabel);
            } else {
                if(engine.menu.currentCategory() == 0) {
                    drawTextAt(g, getString(0), 45);
                } else {
                    drawTextAt(g, (new StringBuffer()).append(stageParts[0]).append(engine.menu.stage + 1).toString(), 45);
                    // The banner shows the step number plus one, then the stepCounts entry at
                    // [currentCategory()][stage]. stage must stay within that row of stepCounts.
                    drawBannerText(g, (new StringBuffer()).append(levelParts[0]).append(engine.menu.step + 1).append(levelParts[1]).append(engine.menu.stepCounts[engine.menu.currentCategory()][engine.menu.stage]).toString(), 77);
                }
                // Levels done and coins, one row each, 35 px apart.
                drawLabeledIcon(g, levelsDoneLabel, engine.menu.levelsDone, 7, 0, 2, 0);
                drawLabeledIcon(g, coinsLabel, engine.menu.coins, 7, 1, 2, 1);
                if(returnState == 9)
                    paintLabels(g, true, true, startLabel, returnLabel);
                else
                    paintLabels(g, true, true, startLabel, returnLabel);
            }
            break;

        // Stage result, with the cursor sliding from the finished stage toward the next.
        case 11:
            if(engine.menu.currentCategory() == 3) {
                drawSlotFrames(g);
                drawTextAt(g, currentString(), 45);
                drawBannerText(g, (new StringBuffer()).append(stageParts[0]).append(engine.menu.stage + 1).append(stageParts[1]).toString(), 77);
                drawToggle(g, engine.background.centerY, true);
                engine.playState.draw(g, engine.background.centerX, engine.background.centerY - 40);
            } else {
                // Returning here also skips the title label at the end of this case, so an empty
                // menu (mode 0) shows no soft key.
                if(engine.menu.category == 0)
                    return;
                drawSlotFrames(g);
                drawTextAt(g, currentString(), 45);
                drawBannerText(g, (new StringBuffer()).append(stageParts[0]).append(engine.menu.stage + 1).append(stageParts[1]).toString(), 77);
                drawCounters(g, engine.background.centerY, true);
                if(animDone) {
                    engine.playState.draw(g, (engine.background.centerX - (40 * (engine.menu.stageCounts[engine.menu.currentCategory()] - 1)) / 2) + engine.menu.stage * 40 + animOffset, engine.background.centerY - 40);
                } else
                if(cursorSliding) {
                    paintIcon(g, 0, (engine.background.centerX - (40 * (engine.menu.stageCounts[engine.menu.currentCategory()] - 1)) / 2) + engine.menu.stage * 40 + animOffset, engine.background.centerY - 40);
                    Sprite cursor = engine.playState;
                    int x = (engine.background.centerX - (40 * (engine.menu.stageCounts[engine.menu.currentCategory()] - 1)) / 2) + engine.menu.stage * 40 + animOffset;
                    int y = engine.background.centerY - 40;
                    cursor.setViewPosition(1, 3);
                    // Draws the cursor through the playState sprite's own engine and offset at the
                    // same x and y as the icon under it.
                    cursor.engine.dataStore.drawSprite(g, 2, cursor, cursor.engine.frameIndex(2, cursor), x + cursor.offset, y + cursor.offset);
                    // slide the cursor toward the next slot, scaled by the frame rate
                    animOffset = (int)(animOffset + 30L / (1000L / engine.frameInterval));
                    // The offset stops at 40, exactly one slot step. animDone then replaces
                    // cursorSliding, so the slide runs once. As an example of the step size, with a
                    // frameInterval of 50 the step is 30 / (1000 / 50) = 1 px per paint, so the slide takes 40
                    // paints.
                    if(animOffset >= 40) {
                        animOffset = 40;
                        animDone = true;
                        cursorSliding = false;
                    }
                } else {
                    engine.playState.draw(g, (engine.background.centerX - (40 * (engine.menu.stageCounts[engine.menu.currentCategory()] - 1)) / 2) + engine.menu.stage * 40, engine.background.centerY - 40);
                }
            }
            paintLabels(g, true, false, selectLabel, "");
            break;

        // Gallery list with pointer and sparkle trail.
        case 18:
            engine.drawOverlay(g);
            drawTextAt(g, caption, 45);
            drawLines(g);
            setViewPosition(5, 0);
            // The pointer is drawn 6 px left of the first column label's left edge, and 30 px
            // above centerY + galleryCursor.
            engine.dataStore.drawSprite(g, 3, this, engine.frameIndex(3, this), (engine.background.centerX - TextUtil.stringWidth(galleryNames[0]) / 2) - 6, ((engine.background.centerY + galleryCursor) - 7) - 23);
            paintSparkles(g);
            drawSlots(g);
            if(exitRequested)
                paintButtons(g);
            else
                paintLabels(g, true, true, selectLabel, backLabel);
            break;

        // Gallery page 1: panel, scrolled text and the page-2 arrow at the bottom.
        case 19:
            drawSlotFrames(g);
            drawTextAt(g, caption, 45);
            drawPanel(g);
            dialogBox.renderScrolled(g, 6, 0);
            setViewPosition(4, 1);
            engine.dataStore.drawSprite(g, 3, this, 0, engine.background.centerX, engine.background.centerY + 85 + 20);
            paintLabels(g, false, true, "", backLabel);
            break;

        // Gallery page 2: the up arrow sits near the top of the panel.
        case 20:
            drawSlotFrames(g);
            drawTextAt(g, caption, 45);
            drawPanel(g);
            dialogBox.renderScrolled(g, 6, 0);
            setViewPosition(4, 0);
            engine.dataStore.drawSprite(g, 3, this, 0, engine.background.centerX, engine.background.centerY - 85 + 30);
            paintLabels(g, false, true, "", backLabel);
            break;

        // No-saved-game confirmation, drawn like the main menu list.
        case 22:
            drawSlotFrames(g);
            drawTitleImage(g);
            drawListPointer(g);
            drawScrollList(g);
            drawScrollArrows(g);
            paintSparkles(g);
            drawSlots(g);
            paintButtons(g);
            break;

        // Loading screens share drawBackground.
        case 88: // 'X'
            drawBackground(g);
            break;

        case 89: // 'Y'
            drawBackground(g);
            break;

        case 99: // 'c'
            drawSlotFrames(g);
            drawTitleImage(g);
            drawListPointer(g);
            drawScrollList(g);
            drawScrollArrows(g);
            paintSparkles(g);
            drawSlots(g);
            paintButtons(g);
            break;

        // High-score table.
        case 100: // 'd'
            drawSlotFrames(g);
            drawScoreTable(g);
            drawSlots(g);
            if(!allSlotsArrived())
                drawSlots(g);
            // The back or return label appears once both buttons have arrived; until then the
            // sliding buttons are drawn.
            if(allTweensDone()) {
                if(returnToChallenge)
                    paintLabels(g, false, true, "", backLabel);
                else
                    paintLabels(g, false, true, "", returnLabel);
            } else {
                paintButtons(g);
            }
            break;

        // Save screen: a saving notice while records are written, then the stage-cleared lines.
        case 13:
            drawSlotFrames(g);
            if(engine.showMessage) {
                drawCenteredText(g, savingText);
            } else {
                drawCenteredLines(g, stageClearedLines);
                paintLabels(g, true, false, selectLabel, "");
            }
            break;

        // Retry question with yes and no.
        case 17:
            drawSlotFrames(g);
            drawCenteredText(g, retryQuestion);
            paintLabels(g, true, true, yesLabel, noLabel);
            break;

        // New high score notice.
        case 999:
            drawSlotFrames(g);
            paintLabels(g, true, false, startLabel, "");
            drawCenteredLines(g, newHighScoreLines);
            break;

        // Rescue screen: requirements, item strip, the moving icon, the slot marker, the reward
        // animation and story, then tips and soft keys.
        case 15:
            engine.drawOverlay(g);
            TextUtil.drawString(g, rescueTitle, engine.background.centerX - TextUtil.stringWidth(rescueTitle) / 2, engine.background.centerY - 100, Graphics.TOP | Graphics.LEFT, 0);
            TextUtil.drawString(g, itemsNeededText, engine.background.centerX - TextUtil.stringWidth(itemsNeededText) / 2, engine.background.centerY + 38, Graphics.TOP | Graphics.LEFT, 0);
            // Requirement icons blink only while sequence 3 is armed on step 2.
            if(phase == 3 && phaseStep == 2 && armed)
                drawBlinkingRequirements(g);
            else
                drawRequirements(g);
            drawCostRow(g);
            // The moving icon is drawn until the animation arrives, then updateState applies the
            // transfer.
            if(animator != null && !animator.isArrived())
                drawItemIcon(g, moveTarget, animator.getX(), animator.getY());
            setViewPosition(8, 2);
            // The item strip slides by 34 px per item. For example, with slotCursor 3 and
            // itemIndex 1, it is shifted 68 px right of centerX - 85.
            HudRenderer.getInstance().drawSprite(g, 3, this, 0, (engine.background.centerX - 85) + (slotCursor - itemIndex) * 34, engine.background.centerY + 88);
            // Scroll arrows: left while items are hidden before the window, right while the window
            // starts below 10; with 16 items and 6 shown, 10 is the last start.
            if(itemIndex > 0) {
                setViewPosition(4, 2);
                engine.dataStore.drawSprite(g, 3, this, 0, engine.background.centerX - 103, engine.background.centerY + 92);
            }
            if(itemIndex < 10) {
                setViewPosition(4, 3);
                engine.dataStore.drawSprite(g, 3, this, 0, engine.background.centerX + 103, engine.background.centerY + 92);
            }
            // A finished slot shows its highlight, an unfinished one its plain marker.
            if(engine.menu.slotDone[selectedSlot])
                drawHighlight(g, selectedSlot, engine.background.centerX, engine.background.centerY + 8);
            else
                drawMarker(g, selectedSlot, engine.background.centerX, engine.background.centerY + 8);
            // Reward: the level animation plays once, then the slot is marked done and the story
            // dialog opens.
            if(bonusReady) {
                if(!dirtyFlag && (phase != 3 || phaseStep != 4) && moveTicks < engine.level.getFrameCount())
                    engine.level.draw(g, moveTicks, engine.background.centerX, engine.background.centerY + 8);
                if(!storyShown && !dirtyFlag && (phase != 3 || phaseStep != 4))
                    if(++moveTicks >= engine.level.getFrameCount()) {
                        // Marks the slot done from draw, so the reward is recorded on the paint
                        // that finishes the animation.
                        engine.menu.slotAvailable[selectedSlot] = false;
                        engine.menu.slotDone[selectedSlot] = true;
                        if(selectedSlot == 7)
                            engine.playState.hasLight = true;
                        storyShown = true;
                        storyFinished = false;
                        // A fresh dialog box sized like the message box.
                        dialogBox = new Renderer(engine.background.centerX - 97, engine.background.height - 80 - 3, 194, 68, false);
                        // Wraps every page of this slot's story before the first one is shown.
                        wrapTextLines(selectedSlot - 1);
                        dialogBox.setText(storyPages[selectedSlot - 1][storyLine], 0, 2);
                        // Only slots 1, 4, 5 and 7 set a gallery entry, at indexes 0 to 3. Slot 1
                        // also sets hasBonus.
                        if(selectedSlot == 1) {
                            engine.menu.gallery[0] = true;
                            engine.menu.hasBonus = true;
                        } else
                        if(selectedSlot == 4)
                            engine.menu.gallery[1] = true;
                        else
                        if(selectedSlot == 5)
                            engine.menu.gallery[2] = true;
                        else
                        if(selectedSlot == 7)
                            engine.menu.gallery[3] = true;
                    }
                // The dialog stays up until storyFinished is set. That clears the bonus and raises refreshAfterStory,
                // which state 14 uses to play its sprite and then call payRescueCost.
                if(storyShown)
                    if(!storyFinished) {
                        paintBackdrop(g);
                        dialogBox.paint(g, Graphics.TOP | Graphics.LEFT);
                        paintPrompt(g);
                        paintLabels(g, false, false, "", "");
                    } else {
                        storyShown = false;
                        bonusReady = false;
                        refreshAfterStory = true;
                        paintLabels(g, true, false, selectLabel, "");
                    }
            }
            // Tips are drawn over everything else on this screen.
            drawPhase(g);
            // The select key is offered only while the item under the cursor can be transferred.
            if(!dirtyFlag)
                if(!hasHoverRequirement())
                    paintLabels(g, false, true, "", backLabel);
                else
                    paintLabels(g, true, true, selectLabel, backLabel);
            break;

        // Rescue hub: gradient, frame sprites, slot markers, the selected slot's message, coins
        // versus the cost of 25, then tips and soft keys.
        case 14:
            engine.drawOverlay(g);
            // Two gradients meet at centerY, one for each half of the screen.
            engine.background.drawGradient(g, 0, 0, 0, 63, 79, 43, 0, engine.background.centerY);
            engine.background.drawGradient(g, 63, 79, 43, 0, 0, 0, engine.background.centerY, engine.background.height);
            setViewPosition(15, 0);
            engine.dataStore.drawSprite(g, 3, this, 0, 0, 0);
            setViewPosition(15, 2);
            engine.dataStore.drawSprite(g, 3, this, 0, engine.background.width, 0);
            setViewPosition(15, 1);
            engine.dataStore.drawSprite(g, 3, this, 0, engine.background.width / 2, 0);
            setViewPosition(15, 4);
            engine.dataStore.drawSprite(g, 3, this, 0, engine.background.width / 2, engine.background.height / 2 + 50);
            setViewPosition(15, 3);
            engine.dataStore.drawSprite(g, 3, this, 0, engine.background.width / 2, engine.background.height / 2);
            // Slot markers and the selected marker are drawn twice, before and after the first
            // refresh block.
            drawSlotIcons(g);
            drawSelectedMarker(g);
            if(!dirtyFlag)
                drawSelectedSlot(g);
            // This block and the identical one below each raise refreshTicks. That makes 2 steps per
            // paint, so refreshTicks passes 5 on the third paint, and then payRescueCost runs.
            if(refreshAfterStory) {
                refreshTicks++;
                // Taking frameCount modulo the frame count loops the sprite with no end.
                engine.level.draw(g, engine.frameCount % engine.level.getFrameCount(), engine.background.centerX - 24 + 13, 29);
                if(refreshTicks > 5) {
                    refreshAfterStory = false;
                    refreshTicks = 0;
                    payRescueCost();
                }
            }
            drawSlotIcons(g);
            drawSelectedMarker(g);
            if(!dirtyFlag)
                drawSelectedSlot(g);
            // Coin display: frame, current coins, a coin icon, then the fixed cost of 25.
            drawFrame(g, engine.background.centerX, 0);
            paintFrame(g, 1, engine.background.centerX - 48, 10, false);
            // Appending to "" turns the number into a String for drawString.
            TextUtil.drawString(g, (new StringBuffer()).append("").append(engine.menu.coins).toString(), engine.background.centerX - 24, 16, Graphics.TOP | Graphics.LEFT, 0);
            drawHighlight(g, 0, engine.background.centerX + 21, 25);
            TextUtil.drawString(g, (new StringBuffer()).append("").append(25).toString(), engine.background.centerX + 30, 16, Graphics.TOP | Graphics.LEFT, 0);
            if(refreshAfterStory) {
                refreshTicks++;
                engine.level.draw(g, engine.frameCount % engine.level.getFrameCount(), engine.background.centerX - 24 + 13, 29);
                if(refreshTicks > 5) {
                    refreshAfterStory = false;
                    refreshTicks = 0;
                    payRescueCost();
                }
            }
            drawPhase(g);
            // rescueLabel is offered on the left only while the selected slot is still in slotAvailable,
            // readingPages is clear, and dirtyFlag is clear.
            if(!engine.menu.slotAvailable[selectedSlot] || dirtyFlag)
                paintLabels(g, false, true, "", returnLabel);
            else
            if(readingPages)
                paintLabels(g, false, true, "", returnLabel);
            else
                paintLabels(g, true, true, rescueLabel, returnLabel);
            break;

        // New-game choice, or its confirmation when confirmShown is set.
        case 21:
            if(confirmShown) {
                drawSlotFrames(g);
                drawCenteredLines(g, newGameQuestionLines);
                drawSlots(g);
                paintLabels(g, true, true, yesLabel, noLabel);
            } else {
                engine.drawOverlay(g);
                drawTitleImage(g);
                drawListPointer(g);
                drawScrollList(g);
                paintSparkles(g);
                drawSlots(g);
                paintButtons(g);
            }
            break;

        // Logo screen: the centred logo and, once a slide has started, the border pieces.
        case 16:
            if(exitPromptShown) {
                drawExitPrompt(g);
                break;
            }

            engine.drawOverlay(g);
            drawCenteredImage(g, borderImage);
            // hitBoxes is null until the first setSlotLayout call.
            if(hitBoxes != null)
                drawSlots(g);
            break;

        case 12:
        case 25:
        case 26:
        default:
            break;

        case 8888: 
            drawBackground(g);
            break;

        case 888888: 
            drawBackground(g);
            break;

        case 888: 
            drawBackground(g);
            break;

        case 88888: 
            drawBackground(g);
            break;

        // Exit screen with its two questions.
        case 23:
            engine.drawOverlay(g);
            if(exitSelected) {
                if(engine.showMessage)
                    ;
                paintMessage(g);
                drawLeftText(g, yesLabel);
                drawRightText(g, noLabel);
            } else {
                drawCenteredLines(g, exitScreenLines);
                drawLeftText(g, selectLabel);
                drawRightText(g, exitLabel);
            }
            break;

        // Link screen: visit on the left, exit on the right.
        case 24:
            if(engine.showMessage)
                ;
            engine.drawOverlay(g);
            drawCenteredLines(g, linkScreenLines);
            drawLeftText(g, visitLabel);
            drawRightText(g, exitLabel);
            break;

        // Challenge screen: title, round count and score, or the skip question.
        case 101: // 'e'
            engine.drawOverlay(g);
            if(confirmingSkip) {
                drawCenteredLines(g, leaveQuestionLines);
                drawSlots(g);
                paintLabels(g, true, true, yesLabel, noLabel);
            } else {
                drawTextAt(g, challengeTitle, helpSpeed);
                drawTextAt(g, (new StringBuffer()).append(countLabel).append(count).toString(), engine.background.height / 2 - helpSpeed);
                drawTextAt(g, (new StringBuffer()).append(scoreLabel).append(lowestScore).toString(), engine.background.height / 2 + helpSpeed);
                drawSlots(g);
                paintButtons(g);
            }
            break;

        case 102: // 'f'
            // currentLetter is the character being entered. It is drawn after the confirmed digits
            // and blinks.
            char c = (char)currentLetter;
            engine.drawOverlay(g);
            if(engine.showMessage) {
                drawCenteredText(g, savingText);
            } else {
                drawTextAt(g, highScoresLabel, 30);
                drawTextAt(g, (new StringBuffer()).append(newScoreLabel).append(lowestScore).toString(), engine.background.height / 2 - textOffset);
                int lineX = engine.background.centerX - TextUtil.stringWidth(codeLine) / 2 - 14;
                int lineY = engine.background.height / 2 + textOffset;
                TextUtil.drawString(g, codeLine, lineX + 20, lineY, Graphics.TOP | Graphics.LEFT, 0);
                // This always reads codeDigits[0] to [2], so the array needs at least three
                // entries whatever letterIndex is.
                TextUtil.drawString(g, (new StringBuffer()).append("").append((char)codeDigits[0]).append((char)codeDigits[1]).append((char)codeDigits[2]).toString(), (engine.background.centerX + TextUtil.stringWidth(codeLine) / 2 - 14) - 70, engine.background.height / 2 + textOffset + 2 + 20, Graphics.TOP | Graphics.LEFT, 0);
                int enteredWidth = 0;
                // enteredWidth is the drawn width of the digits entered so far. It moves the blinking
                // character and the "-" underline past them.
                for(int l = 0; l < letterIndex; l++)
                    enteredWidth += TextUtil.stringWidth((new StringBuffer()).append("").append((char)codeDigits[l]).toString());

                if(engine.frameCount % 3 >= 1)
                    TextUtil.drawString(g, (new StringBuffer()).append("").append(c).toString(), engine.background.centerX + TextUtil.stringWidth(codeLine) / 2 + enteredWidth - 14 - 70, engine.background.height / 2 + textOffset + 2 + 20, Graphics.TOP | Graphics.LEFT, 0);
                TextUtil.drawString(g, "-", engine.background.centerX + TextUtil.stringWidth(codeLine) / 2 + enteredWidth - 14 - 70, engine.background.height / 2 + textOffset + 10 + 20, Graphics.TOP | Graphics.LEFT, 0);
                paintLabels(g, true, true, selectLabel, deleteLabel);
            }
            break;
        }
    }




    /**
     * A 186 by 170 px box centred horizontally, its top 75 px above centerY.
     */
    private void createDialogBox() {
        dialogBox = new Renderer(engine.background.centerX - 93,
                engine.background.centerY - 85 + 10,
                186, 170, false);
    }

    /**
     * Only firstRowY, rowSpacing and capacity reach the new list; the other arguments are replaced
     * by fixed values.
     */
    public final void openMenu(int firstRowY, int y, int rowSpacing, int h, int hSpacing,
            int vSpacing, int capacity) {
        if (menu != null) menu = null;
        menu = new PagedList(firstRowY, 100, rowSpacing, 0, 0, 1, capacity);
    }

    /**
     * Queue, load, read, then release: the same pattern the other table loaders follow, with
     * baseTable keeping the reference returned before the release.
     */
    private void loadBaseTable() {
        engine.dataStore.queueShortTable(0);
        engine.dataStore.load();
        baseTable = engine.dataStore.getShortTable(0);
        engine.dataStore.releaseShortTable(0);
    }

    /**
     * Reads single values from the first row of tables 2, 9 and 10 and keeps table 1 whole.
     */
    private void loadLevelTables() {
        engine.dataStore.queueShortTable(2);
        engine.dataStore.queueShortTable(1);
        engine.dataStore.queueShortTable(3);
        engine.dataStore.queueShortTable(9);
        engine.dataStore.queueShortTable(10);
        engine.dataStore.load();
        mapTable = engine.dataStore.getShortTable(1);
        startValue = engine.dataStore.getShortTable(2)[0][0];
        limitValue = engine.dataStore.getShortTable(9)[0][0];
        rangeMin = engine.dataStore.getShortTable(10)[0][0];
        rangeMax = engine.dataStore.getShortTable(10)[0][1];
        engine.dataStore.releaseShortTable(1);
        engine.dataStore.releaseShortTable(2);
        engine.dataStore.releaseShortTable(3);
        engine.dataStore.releaseShortTable(9);
        engine.dataStore.releaseShortTable(10);
    }

    /**
     * Replaces the current object table with the one for this id; the previous reference is
     * dropped first.
     */
    private void loadObjectTable(int id) {
        if (objectTable != null) objectTable = null;
        engine.dataStore.queueObjectTable(id);
        engine.dataStore.load();
        objectTable = engine.dataStore.getObjectTable(id);
    }

    public final Object[][][] getObjectTable() {
        return objectTable;
    }

    // Reads the string tables 130..216 in a fixed order; 157, 196 and 203 are skipped.
    private void loadStrings() {
        // Tables 130 to 216 are queued together so one load call reads them all.
        for (int id = 130; id < 217; id++) {
            engine.dataStore.queueStrings(id);
        }
        // A failed load is only printed; the getStrings calls below then run on whatever was
        // loaded.
        try {
            engine.dataStore.load();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The first reads below use literal ids; index is kept in step with them so the loop and
        // reads after them continue at 173.
        int index = 130;
        selectLabel = engine.dataStore.getStrings(130)[0];
        index++;
        subtitleText = engine.dataStore.getStrings(131)[0];
        index++;
        exitLabel = engine.dataStore.getStrings(132)[0];
        index++;
        yesLabel = engine.dataStore.getStrings(133)[0];
        index++;
        noLabel = engine.dataStore.getStrings(134)[0];
        index++;
        backLabel = engine.dataStore.getStrings(135)[0];
        index++;
        menuKeyLabel = engine.dataStore.getStrings(136)[0];
        index++;
        rescueLabel = engine.dataStore.getStrings(137)[0];
        index++;
        startLabel = engine.dataStore.getStrings(138)[0];
        index++;
        returnLabel = engine.dataStore.getStrings(139)[0];
        index++;
        deleteLabel = engine.dataStore.getStrings(140)[0];
        index++;
        captionText = engine.dataStore.getStrings(141)[0];
        index++;
        dialogText = engine.dataStore.getStrings(142)[0];
        index++;
        newGameLabel = engine.dataStore.getStrings(143)[0];
        index++;
        challengeLabel = engine.dataStore.getStrings(144)[0];
        index++;
        backText = engine.dataStore.getStrings(145)[0];
        index++;
        nextText = engine.dataStore.getStrings(146)[0];
        index++;
        doneText = engine.dataStore.getStrings(147)[0];
        index++;
        categoryNames = engine.dataStore.getStrings(148);
        index++;
        continueText = engine.dataStore.getStrings(149)[0];
        index++;
        retryText = engine.dataStore.getStrings(150)[0];
        index++;
        soundStateLabels = engine.dataStore.getStrings(151);
        index++;
        resumeLabel = engine.dataStore.getStrings(152)[0];
        index++;
        stageClearedLines = engine.dataStore.getStrings(153);
        index++;
        unlockText = engine.dataStore.getStrings(154)[0];
        index++;
        helpBoxLines = engine.dataStore.getStrings(155);
        index++;
        levelParts = engine.dataStore.getStrings(156);
        index++;
        index++;
        aboutLabel = engine.dataStore.getStrings(158)[0];
        index++;
        codeLine = engine.dataStore.getStrings(159)[0];
        index++;
        newScoreLabel = engine.dataStore.getStrings(160)[0];
        index++;
        galleryTexts = engine.dataStore.getStrings(161);
        index++;
        pressKeyText = engine.dataStore.getStrings(162)[0];
        index++;
        levelsDoneLabel = engine.dataStore.getStrings(163)[0];
        index++;
        galleryPage2Texts = engine.dataStore.getStrings(164);
        index++;
        rescueOffers = engine.dataStore.getStrings(165);
        index++;
        footerText = engine.dataStore.getStrings(166)[0];
        index++;
        creditLines = engine.dataStore.getStrings(167);
        index++;
        aboutText = engine.dataStore.getStrings(168)[0];
        index++;
        aboutLines = engine.dataStore.getStrings(169);
        index++;
        speakerNames = engine.dataStore.getStrings(170);
        index++;
        quitToMenuQuestion = engine.dataStore.getStrings(171)[0];
        index++;
        coinsLabel = engine.dataStore.getStrings(172)[0];
        index++;
        // storyPages takes the seven tables 173 to 179 in order, so the read after the loop starts
        // at 180.
        storyPages = new String[7][];
        for (int i = 0; i < storyPages.length; i++) {
            storyPages[i] = engine.dataStore.getStrings(index);
            index++;
        }
        exitQuestion = engine.dataStore.getStrings(index)[0];
        index++;
        pausedTitle = engine.dataStore.getStrings(index)[0];
        index++;
        quitLabel = engine.dataStore.getStrings(index)[0];
        index++;
        helpLabel = engine.dataStore.getStrings(index)[0];
        index++;
        coinsShortMessages = engine.dataStore.getStrings(index);
        index++;
        scoreLines = engine.dataStore.getStrings(index);
        index++;
        retryQuestion = engine.dataStore.getStrings(index)[0];
        index++;
        newHighScoreLines = engine.dataStore.getStrings(index);
        index++;
        helpTitle = engine.dataStore.getStrings(index)[0];
        index++;
        lockedLabel = engine.dataStore.getStrings(index)[0];
        index++;
        galleryNames = engine.dataStore.getStrings(index);
        index++;
        soundLabel = engine.dataStore.getStrings(index)[0];
        index++;
        leaveLevelQuestion = engine.dataStore.getStrings(index)[0];
        index++;
        costParts = engine.dataStore.getStrings(index);
        index++;
        rescueTitle = engine.dataStore.getStrings(index)[0];
        index++;
        itemsNeededText = engine.dataStore.getStrings(index)[0];
        index++;
        index++;
        caption = engine.dataStore.getStrings(index)[0];
        index++;
        stageParts = engine.dataStore.getStrings(index);
        index++;
        leaveQuestionLines = engine.dataStore.getStrings(index);
        index++;
        leaveLevelLabel = engine.dataStore.getStrings(index)[0];
        index++;
        newGameQuestionLines = engine.dataStore.getStrings(index);
        index++;
        moreText = engine.dataStore.getStrings(index)[0];
        index++;
        index++;
        exitScreenLines = engine.dataStore.getStrings(index);
        index++;
        linkScreenLines = engine.dataStore.getStrings(index);
        index++;
        visitLabel = engine.dataStore.getStrings(index)[0];
        index++;
        startOverLabel = engine.dataStore.getStrings(index)[0];
        index++;
        keepProgressLabel = engine.dataStore.getStrings(index)[0];
        index++;
        challengeTitle = engine.dataStore.getStrings(index)[0];
        index++;
        countLabel = engine.dataStore.getStrings(index)[0];
        index++;
        scoreLabel = engine.dataStore.getStrings(index)[0];
        index++;
        playLabel = engine.dataStore.getStrings(index)[0];
        index++;
        highScoresLabel = engine.dataStore.getStrings(index)[0];
        index++;
        statLines = engine.dataStore.getStrings(index);
        index++;
        alertLines = engine.dataStore.getStrings(index);
        index++;
        savingText = engine.dataStore.getStrings(index)[0];
        // Releases ids 0 to 216, including ones never queued here.
        for (int i = 0; i < 217; i++) {
            engine.dataStore.releaseStrings(i);
        }
        // Same array, so a change through either field shows in both.
        slotMessages = rescueOffers;
        helpBoxText = "";
        // Joins the help lines with a '/' after each, so {"a", "b"} becomes "a/b/", the same form
        // setPages builds.
        for (int i = 0; i < helpBoxLines.length; i++) {
            helpBoxText = new StringBuffer().append(helpBoxText).append(helpBoxLines[i]).append("/").toString();
        }
    }

    /**
     * Reads shop layout and item tables; eleven items are assumed throughout.
     */
    private void loadShopTables() {
        engine.dataStore.queueShortTable(4);
        engine.dataStore.queueShortTable(6);
        engine.dataStore.queueShortTable(5);
        engine.dataStore.queueShortTable(7);
        engine.dataStore.queueShortTable(8);
        engine.dataStore.queueShortTable(12);
        engine.dataStore.queueShortTable(13);
        engine.dataStore.load();
        // Table 4 gives the shop area as x, y, width and height in its first row.
        areaX = engine.dataStore.getShortTable(4)[0][0];
        areaY = engine.dataStore.getShortTable(4)[0][1];
        areaWidth = engine.dataStore.getShortTable(4)[0][2];
        areaHeight = engine.dataStore.getShortTable(4)[0][3];
        gridSize = engine.dataStore.getShortTable(5)[0][0];
        shopGridColumns = engine.dataStore.getShortTable(7)[0][0];
        gridRows = engine.dataStore.getShortTable(7)[0][1];
        short[][] stats = engine.dataStore.getShortTable(8);
        // Fixed 11 by 4; the copy loop takes its bounds from the loaded table, so that table must
        // have at most 11 rows and 4 columns.
        itemStats = new short[11][4];
        for (int row = 0; row < stats.length; row++) {
            for (int col = 0; col < stats[0].length; col++) {
                itemStats[row][col] = stats[row][col];
            }
        }
        short[][] prices = engine.dataStore.getShortTable(12);
        itemIds = new int[11];
        purchaseCosts = new int[11];
        upgradeCosts = new int[11];
        repairCosts = new int[11];
        saleValues = new int[11];
        // Each cost is the product of two table columns: a row {7, 3, 10, ...} gives item id 7 and
        // a purchase cost of 30.
        for (int row = 0; row < 11; row++) {
            itemIds[row] = prices[row][0];
            purchaseCosts[row] = prices[row][1] * prices[row][2];
            upgradeCosts[row] = prices[row][3] * prices[row][4];
            repairCosts[row] = prices[row][5] * prices[row][6];
            saleValues[row] = prices[row][7] * prices[row][8];
        }
        extraTable = engine.dataStore.getShortTable(13);
        engine.dataStore.releaseShortTable(4);
        engine.dataStore.releaseShortTable(6);
        engine.dataStore.releaseShortTable(5);
        engine.dataStore.releaseShortTable(8);
        engine.dataStore.releaseShortTable(7);
        engine.dataStore.releaseShortTable(12);
        engine.dataStore.releaseShortTable(13);
    }

    /**
     * Must be called right before each drawSprite that passes this canvas, since the draw reads
     * the pair set here.
     */
    private void setViewPosition(int sheet, int column) {
        viewSheet = sheet;
        viewColumn = column;
    }

    /**
     * Ten particles start on random frames 0 to 7 so they do not all restart together.
     */
    private void initParticles() {
        sparks = new int[10][3];
        for (int i = 0; i < sparks.length; i++) {
            sparks[i] = randomParticle();
            sparks[i][2] = engine.background.nextRandom(0, 7);
        }
    }

    /**
     * A new particle within 60 px horizontally and 20 px vertically of the screen centre, on frame
     * 0.
     */
    private int[] randomParticle() {
        int x = engine.background.nextRandom(engine.background.centerX - 60, engine.background.centerX + 60);
        int y = engine.background.nextRandom(engine.background.centerY - 20, engine.background.centerY + 20);
        return new int[]{x, y, 0};
    }

    /**
     * Moves to the next step after a level: during a challenge it shows the challenge screen
     * instead; otherwise it carries points forward and shows the next level intro, or state 12
     * when the stage is finished.
     */
    public final void update() {
        // When disabled, update only stops the effects and sets the state; step and points are
        // left untouched.
        if (disabled) {
            canContinue = false;
            confirmed = false;
            setState(101);
            return;
        }
        // Points from the finished level become the starting points of the next.
        cursorIndex = engine.menu.points;
        engine.menu.step++;
        // step is clamped to the last valid index for the current category and stage. With a count
        // of 5, a step of 5 goes back to 4 and active is set.
        if (engine.menu.step >= engine.menu.stepCounts[engine.menu.currentCategory()][engine.menu.stage]) {
            engine.menu.step = engine.menu.stepCounts[engine.menu.currentCategory()][engine.menu.stage] - 1;
            active = true;
            setState(12);
            return;
        }
        setState(10);
        returnState = -1;
    }

    // Moves the cursor to the previous enabled entry, wrapping to the end and scrolling the view.
    private void selectPreviousEntry() {
        // Lists of up to four entries always move; longer lists do not move up from the first
        // entry.
        if (menu.itemCount <= 4 ||
                (menu.itemCount > 4 && menu.countChecked() != 0)) {
            int cursor = menu.limit;
            wrap: {
                // On wrap the cursor goes to the last entry and the window is pulled back so that
                // up to visibleRows enabled entries end at it. With 6 enabled entries and
                // visibleRows 4 the walk stops at index 2, showing entries 2 to 5.
                if (--cursor < 0) {
                    cursor = menu.itemCount - 1;
                    menu.index = menu.itemCount - 1;
                    int moves = menu.visibleRows;
                    if (menu.itemCount < menu.visibleRows) moves = menu.itemCount;
                    do {
                        if (moves <= 1) {
                            break wrap;
                        }
                        if (menu.checked[menu.index]) moves--;
                        menu.index--;
                    } while (menu.index >= 0);
                    menu.index = 0;
                }
            }
            // Steps back over disabled entries, wrapping from 0 to the end; at least one entry
            // must be enabled or this never ends.
            for (; !menu.checked[(cursor + menu.itemCount) % menu.itemCount];
                    cursor = (cursor - 1 + menu.itemCount) % menu.itemCount) {
            }
            menu.limit = cursor;
            // Pulls the window up when the cursor moves above it.
            if (menu.limit < menu.index) menu.index = menu.limit;
            // The sparkle trail spans the new entry's text, starting 6 px to its left.
            int trailStart = engine.background.centerX - TextUtil.stringWidth(menu.texts[menu.countChecked()]) / 2 - 6;
            int trailEnd = engine.background.centerX + TextUtil.stringWidth(menu.texts[menu.countChecked()]) / 2;
            startSparkles(trailStart, trailEnd, computeListY());

            selectionChanged = true;
        }
        // Saved on every call, whether or not the cursor moved, so state 5 restores the latest
        // position.
        savedMenuIndex = menu.index;
        savedMenuLimit = menu.limit;
    }

    // Moves the cursor to the next enabled entry, wrapping to the start and scrolling the view.
    private void selectNextEntry() {
        // Lists of up to four entries always move; longer lists do not move down from the last
        // entry.
        if (menu.itemCount <= 4 ||
                (menu.itemCount > 4 && menu.countChecked() < menu.itemCount - 1)) {
            int cursor = menu.limit;
            cursor++;
            // Steps forward over disabled entries with wrap-around; at least one entry must be
            // enabled.
            for (; !menu.checked[cursor % menu.itemCount]; cursor++) {
            }
            menu.limit = cursor % menu.itemCount;
            int before = 0;
            for (int i = 0; i < menu.limit; i++) {
                if (menu.checked[i]) before++;
            }
            // When no enabled entry precedes the cursor, the cursor has wrapped to the top, so the
            // window jumps there.
            if (before == 0) menu.index = menu.limit;
            int fromCursor = 0;
            for (int i = menu.limit; i < menu.itemCount; i++) {
                if (menu.checked[i]) fromCursor++;
            }
            int fromTop = 0;
            for (int i = menu.index; i < menu.itemCount; i++) {
                if (menu.checked[i]) fromTop++;
            }
            // fromTop - fromCursor + 1 counts the enabled entries from index through the cursor;
            // once that exceeds visibleRows the window moves down to the next enabled entry. With
            // 8 enabled entries, visibleRows 4, index 0 and the cursor moving to 4, the
            // count is 5 and index becomes 1.
            if (before >= menu.visibleRows && fromTop > menu.visibleRows &&
                    fromCursor >= 1 && fromTop - fromCursor + 1 > menu.visibleRows) {
                menu.index++;
                while (!menu.checked[menu.index]) menu.index++;
            }
            int trailStart = engine.background.centerX - TextUtil.stringWidth(menu.texts[menu.countChecked()]) / 2 - 6;
            int trailEnd = engine.background.centerX + TextUtil.stringWidth(menu.texts[menu.countChecked()]) / 2;
            startSparkles(trailStart, trailEnd, computeListY());

            selectionChanged = true;
        }
        savedMenuIndex = menu.index;
        savedMenuLimit = menu.limit;
    }

    /**
     * The engine model's current level id.
     */
    private int getStateValue() {
        return engine.menu.currentLevelId();
    }

    private String getString(int index) {
        // Any index outside categoryNames, such as -1, gives an empty string instead of an exception.
        return index >= 0 && index < categoryNames.length ?
                categoryNames[index] : "";
    }

    private String currentString() {
        return getString(engine.menu.category);
    }

    public final String getResourceText(int index) {
        return getString(index);
    }

    private void setStep(int step) {
        engine.menu.step = step;
    }

    /**
     * True while a level is in play with status 40; in that case it first refreshes the model
     * unless the typed text is on its last page count.
     */
    private boolean hasUnclaimedRewards() {
        if (engine.state == 1 &&
                engine.level.status == 40) {
            if (textPage != textPageCount) engine.menu.refresh();
            return true;
        }
        return false;
    }

    /**
     * True while a level is in play with status 40 or 36.
     */
    private boolean isLevelWon() {
        if (engine.state == 1 &&
                (engine.level.status == 40 ||
                 engine.level.status == 36)) {
            return true;
        }
        return false;
    }

    /**
     * True while the engine is in state 3 and its game state is 11 or 12.
     */
    private boolean isShowingStageCleared() {
        if (engine.state == 3 &&
                (engine.gameState.state == 12 ||
                 engine.gameState.state == 11)) {
            return true;
        }
        return false;
    }

    /**
     * Advances the stage when the step is on the last one of its stage; does nothing during a
     * challenge.
     */
    private void checkAdvance() {
        if (!disabled &&
                engine.menu.step >= engine.menu.stepCounts[engine.menu.currentCategory()][engine.menu.stage] - 1) {
            advanceState();
        }
    }

    /**
     * Other categories move to the next stage and save it as their progress; reaching the stage
     * count marks the category completed. With 3 stages, stage 2 becomes 3 and completes it.
     * Category 0 instead resets its progress and clears completed.
     */
    private void advanceState() {
        if (engine.menu.category != 0) {
            engine.menu.stage++;
            engine.menu.categoryProgress[engine.menu.currentCategory()] = engine.menu.stage;
            if (engine.menu.stage >= engine.menu.stageCounts[engine.menu.currentCategory()]) {
                engine.menu.completed[engine.menu.currentCategory()] = true;
            }
        } else {
            engine.menu.categoryProgress[engine.menu.currentCategory()] = 0;
            engine.menu.completed[engine.menu.currentCategory()] = false;
        }
    }

    /**
     * True when the step is at or past the last one of its stage, and false during a challenge.
     */
    public final boolean isLastStep() {
        if (!disabled) {
            if (engine.menu.step >= engine.menu.stepCounts[engine.menu.currentCategory()][engine.menu.stage] - 1) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Saves the time value and suspends the engine before asking the platform to open the link; a
     * refused request is only printed.
     */
    private void openUrl(String url) {
        saveBestTime();
        engine.suspend();
        try {
            engine.getMidlet().platformRequest(url);
        } catch (ConnectionNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Confirm on the main menu: an open link prompt opens its link, exit opens the quit prompt,
     * link entries open their prompts, and anything else starts the slide-out that updateState
     * resolves by label.
     */
    private void handleAction() {
        if (moreLinkPromptShown) {
            openUrl(engine.primaryUrl);
            return;
        }
        if (visitLinkPromptShown) {
            openUrl(engine.secondaryUrl);
            return;
        }
        if (menu.texts[menu.countChecked()]
                .equals(exitLabel)) {
            quitPromptShown = true;
            return;
        }
        // The two link entries open their confirmation panels.
        if (menu.texts[menu.countChecked()].equals(engine.moreButtonText)) {
            moreLinkPromptShown = true;
            return;
        }
        if (menu.texts[menu.countChecked()].equals(engine.visitButtonText)) {
            visitLinkPromptShown = true;
            return;
        }
        clearState();
        setButtons(true, true, true,
                selectLabel, exitLabel);
        setSlotLayout(4);
    }

    /**
     * Clears the model's selection, unpauses and stops the play animation.
     */
    private void resetPosition() {
        engine.menu.selection = -1;
        engine.menu.subSelection = -1;
        engine.paused = false;
        engine.playState.play(-1);
    }

    /**
     * Returns to the hub with progress saved by resetLevel.
     */
    public final void startGame() {
        keepProgress = false;
        transitioning = true;
        engine.setState(888);
    }

    /**
     * Back to the hub without saving: play mode 2 is started after stopping the current one.
     */
    public final void resumeGame() {
        keepProgress = false;
        inLeaveMode = false;
        engine.setState(2);
        engine.playState.play(-1);
        engine.playState.play(2);
        engine.playState.pending = false;
        engine.playState.paused = false;
    }

    /**
     * Returns to the hub with transitioning cleared.
     */
    private void stopTimer() {
        transitioning = false;
        engine.setState(888);
    }

    private void goBack() {
        // Back to the hub through engine state 888, where transitioning picks resumeGame or resetLevel.
        engine.setState(888);
    }

    /**
     * Back to the hub, saving all records unless keepProgress is set.
     */
    public final void resetLevel() {
        inLeaveMode = false;
        if (!keepProgress) saveAllRecords();
        engine.setState(2);
        engine.playState.play(-1);
        engine.playState.play(0);
        engine.playState.pending = false;
        engine.playState.paused = false;
    }

    public final int getMusicTrack() {
        if (!disabled &&
                (engine.menu.currentCategory() == 8
                        || engine.menu.currentCategory() == 9
                        || engine.menu.currentCategory() == 10 || engine.menu.currentCategory() == 7 ||
                        engine.menu.currentCategory() == 3)) {
            return 8;
        }
        return 5;
    }

    private String[] buildHelpText() {
        // costParts needs at least four entries. The 25 shown here must stay equal to the amount
        // payRescueCost deducts.
        return new String[]{
                new StringBuffer().append(costParts[0]).append(25).append(costParts[1]).append(engine.menu.coins)
                        .append(costParts[2]).toString(),
                costParts[3]
        };
    }

    /**
     * Copies every recipe pair after the first for the selected slot; slot 1's recipe {{17, 25},
     * {2, 4}} gives {{2, 4}}.
     */
    private void buildRequirements() {
        if (requiredItems != null) requiredItems = null;
        requiredItems = new int[recipes[selectedSlot].length - 1][2];
        for (int i = 0; i < requiredItems.length; i++) {
            requiredItems[i][0] = recipes[selectedSlot][i + 1][0];
            requiredItems[i][1] = recipes[selectedSlot][i + 1][1];
        }
    }

    private boolean allReady() {
        for (int i = 0; i < requiredItems.length; i++) {
            // collected is indexed by item id. An empty requirement list counts as ready.
            if (engine.menu.collected[requiredItems[i][0]] < requiredItems[i][1])
                return false;
        }

        return true;
    }

    /**
     * Deducts the fixed rescue cost; state 14 lets a rescue start only at 25 coins or more.
     */
    private void payRescueCost() {
        engine.menu.coins = engine.menu.coins - 25;
    }



    // Checks whether the dragged item meets an unfinished requirement and, if so, records the move positions.
    private boolean hasHoverRequirement() {
        // No new transfer while one is still animating.
        if (this.animator != null && !this.animator.isArrived()) {
            return false;
        }
        for (int index = 0; index < this.requiredItems.length; index++) {
            if (this.slotCursor == this.requiredItems[index][0] && this.engine.menu.collected[this.requiredItems[index][0]] < this.requiredItems[index][1] && this.engine.menu.stock[this.slotCursor] > 0) {
                // This is the same column position drawCostRow uses, so the move starts on the
                // dragged item's icon. Example: with itemIndex 2 and slotCursor 4, x = centerX -
                // 85 + 2*34 = centerX - 17.
                this.lowerRowPos[0] = this.engine.background.centerX - 85 + (this.slotCursor - this.itemIndex) * 34;
                this.lowerRowPos[1] = this.engine.background.centerY + 88;
                // The target is the requirement's own column in the upper row: with three
                // requirements, index 1 is at centerX.
                this.upperRowPos[0] = this.engine.background.centerX - (this.requiredItems.length - 1) * 34 / 2 + index * 34;
                this.upperRowPos[1] = this.engine.background.centerY - 60;
                this.moveTarget = this.slotCursor;
                return true;
            }
        }
        return false;
    }
    
    /**
     * Draws the frame sprite from sheet 19 at the given point.
     */
    public final void drawFrame(Graphics graphics, int x, int y) {
        this.setViewPosition(19, 0);
        this.engine.dataStore.drawSprite(graphics, 3, this, 0, x, y);
    }
    
    /**
     * Draws the requirements only on 2 frames out of every 4, so they blink; the same columns as
     * drawRequirements are used.
     */
    private void drawBlinkingRequirements(Graphics graphics) {
        int startX = -((this.requiredItems.length - 1) * 34) / 2;
        if (this.engine.frameCount % 4 < 2) {
            for (int i= 0; i < this.requiredItems.length; i++) {
                this.drawMissingItemIcon(graphics, this.requiredItems[i][0], this.engine.background.centerX + startX + i * 34, this.engine.background.centerY - 60);
                String requirementText = new StringBuffer().append(this.engine.menu.collected[this.requiredItems[i][0]]).append("/").append(this.requiredItems[i][1]).toString();
                TextUtil.drawString(graphics, requirementText, this.engine.background.centerX + startX + i * 34 - TextUtil.stringWidth(requirementText) / 2, this.engine.background.centerY - 60 + 17, Graphics.TOP | Graphics.LEFT, 3);
            }
        }
    }
    
    /**
     * Requirement icons are spread 34 px apart and centred: with three, they sit at centerX - 34,
     * centerX and centerX + 34, each with its collected/needed text 17 px below.
     */
    private void drawRequirements(Graphics graphics) {
        int startX = -((this.requiredItems.length - 1) * 34) / 2;
        for (int i= 0; i < this.requiredItems.length; i++) {
            // A requirement that has been met draws the icon from drawItemIcon. An unmet one
            // draws the icon from drawMissingItemIcon.
            if (this.engine.menu.collected[this.requiredItems[i][0]] >= this.requiredItems[i][1]) {
                this.drawItemIcon(graphics, this.requiredItems[i][0], this.engine.background.centerX + startX + i * 34, this.engine.background.centerY - 60);
            } else {
                this.drawMissingItemIcon(graphics, this.requiredItems[i][0], this.engine.background.centerX + startX + i * 34, this.engine.background.centerY - 60);
            }
            String requirementText = new StringBuffer().append(this.engine.menu.collected[this.requiredItems[i][0]]).append("/").append(this.requiredItems[i][1]).toString();
            TextUtil.drawString(graphics, requirementText, this.engine.background.centerX + startX + i * 34 - TextUtil.stringWidth(requirementText) / 2, this.engine.background.centerY - 60 + 17, Graphics.TOP | Graphics.LEFT, 3);
        }
    }
    
    /**
     * Draws the six visible items from itemIndex on, each 34 px apart from centerX - 85, with its
     * stock count underneath; items with no stock use the missing icon.
     */
    private void drawCostRow(Graphics graphics) {
        for (int i= 0; i < 16; i++) {
            if (i >= this.itemIndex && i < this.itemIndex + 6) {
                if (this.engine.menu.stock[i] > 0) {
                    this.drawItemIcon(graphics, i, this.engine.background.centerX - 85 + (i - this.itemIndex) * 34, this.engine.background.centerY + 88);
                } else {
                    this.drawMissingItemIcon(graphics, i, this.engine.background.centerX - 85 + (i - this.itemIndex) * 34, this.engine.background.centerY + 88);
                }
                TextUtil.drawString(graphics, new StringBuffer().append("").append(this.engine.menu.stock[i]).toString(), this.engine.background.centerX - 85 + (i - this.itemIndex) * 34 - TextUtil.stringWidth(new StringBuffer().append("").append(this.engine.menu.stock[i]).toString()) / 2, this.engine.background.centerY + 88 + 17, Graphics.TOP | Graphics.LEFT, 3);
            }
        }
    }
    
    /**
     * Sheet 14 holds the item icons.
     */
    public final void drawItemIcon(Graphics graphics, int spriteIndex, int x, int y) {
        this.setViewPosition(14, spriteIndex);
        this.engine.dataStore.drawSprite(graphics, 3, this, 0, x, y);
    }
    /**
     * Sheet 20 holds the effect icons.
     */
    public final void drawEffectIcon(Graphics graphics, int spriteIndex, int x, int y) {
        this.setViewPosition(20, spriteIndex);
        this.engine.dataStore.drawSprite(graphics, 3, this, 0, x, y);
    }
    /**
     * Sheet 17 holds the dimmed icons for items not available.
     */
    private void drawMissingItemIcon(Graphics graphics, int spriteIndex, int x, int y) {
        this.setViewPosition(17, spriteIndex);
        this.engine.dataStore.drawSprite(graphics, 3, this, 0, x, y);
    }
    
    /**
     * Hub message box: the selected slot's offer, the short-of-coins text, or the current cost
     * page with its prompt.
     */
    private void drawSelectedSlot(Graphics graphics) {
        this.paintBackdrop(graphics);
        // When not readingPages, a slot that is neither slotAvailable nor slotDone shows only the backdrop.
        if (!this.readingPages) {
            if (this.engine.menu.slotAvailable[this.selectedSlot] || this.engine.menu.slotDone[this.selectedSlot]) {
                // Below 25 coins, a slotAvailable slot that is not slotDone shows its
                // coinsShortMessages entry instead of its slotMessages entry.
                if (this.engine.menu.coins < 25 && !this.engine.menu.slotDone[this.selectedSlot]) {
                    this.setMessage(this.coinsShortMessages[this.selectedSlot]);
                    this.layout.paint(graphics, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                this.setMessage(this.slotMessages[this.selectedSlot]);
                this.layout.paint(graphics, Graphics.TOP | Graphics.LEFT);
                return;
            }
        } else {
            this.setMessage(this.buildHelpText()[this.pageIndex]);
            this.layout.paint(graphics, Graphics.TOP | Graphics.LEFT);
            this.paintPrompt(graphics);
        }
    }
    
    /**
     * Sheet 13 holds the finished-slot highlights, animated by the engine's frame index.
     */
    private void drawHighlight(Graphics graphics, int slot, int x, int y) {
        this.setViewPosition(13, slot);
        this.engine.dataStore.drawSprite(graphics, 3, this, this.engine.frameIndex(3, this), x, y);
    }
    
    private void drawSlotIcons(Graphics graphics) {
        for (int slot = 0; slot < 8; slot++) {
            // slotDone takes precedence over slotAvailable. slotOffsets holds offsets from the view centre
            // for all eight slots.
            if (this.engine.menu.slotDone[slot]) {
                this.drawHighlight(graphics, slot, this.engine.background.centerX + this.slotOffsets[slot][0], this.engine.background.centerY + this.slotOffsets[slot][1]);
            } else if (this.engine.menu.slotAvailable[slot]) {
                this.drawMarker(graphics, slot, this.engine.background.centerX + this.slotOffsets[slot][0], this.engine.background.centerY + this.slotOffsets[slot][1]);
            }
        }
    }
    
    /**
     * Sheet 16 columns 0 to 7 hold the plain slot markers.
     */
    private void drawMarker(Graphics graphics, int slot, int x, int y) {
        this.setViewPosition(16, slot);
        this.engine.dataStore.drawSprite(graphics, 3, this, 0, x, y);
    }
    
    /**
     * Columns 8 to 15 of sheet 16 hold the selected versions of the markers.
     */
    private void drawSelectedMarker(Graphics graphics) {
        this.setViewPosition(16, this.selectedSlot + 8);
        this.engine.dataStore.drawSprite(graphics, 3, this, 0, this.engine.background.centerX + this.slotOffsets[this.selectedSlot][0], this.engine.background.centerY + this.slotOffsets[this.selectedSlot][1]);
    }
    
    /**
     * Centres one line on the screen centre in style 2.
     */
    private void drawCenteredText(Graphics graphics, String text) {
        TextUtil.drawString(graphics, text, this.engine.background.centerX - TextUtil.stringWidth(text) / 2, this.engine.background.centerY - TextUtil.lineHeight() / 2, Graphics.TOP | Graphics.LEFT, 2);
    }
    
    /**
     * Centres the block of lines vertically: with 3 lines of 12 px, top is centerY - 18 and the
     * block spans 36 px.
     */
    private void drawCenteredLines(Graphics graphics, String[] lines) {
        int top = this.engine.background.centerY - (lines.length / 2 * TextUtil.lineHeight() + lines.length % 2 * TextUtil.lineHeight() / 2);
        for (int line = 0; line < lines.length; line++) {
            TextUtil.drawString(graphics, lines[line], this.engine.background.centerX - TextUtil.stringWidth(lines[line]) / 2, top + line * TextUtil.lineHeight(), Graphics.TOP | Graphics.LEFT, 2);
        }
    }
    
    /**
     * Horizontally centred, with y as the text's top.
     */
    private void drawTextAt(Graphics graphics, String text, int y) {
        TextUtil.drawString(graphics, text, this.engine.background.centerX - TextUtil.stringWidth(text) / 2, y, Graphics.TOP | Graphics.LEFT, 0);
    }
    
    /**
     * Draws at y 77 whatever y is passed.
     */
    private void drawBannerText(Graphics graphics, String text, int y) {
        TextUtil.drawString(graphics, text, this.engine.background.centerX - TextUtil.stringWidth(text) / 2, 77, Graphics.TOP | Graphics.LEFT, 2);
    }
    
    /**
     * One row of the level intro: the icon at centerX - 60, the label with a colon centred, and
     * the value at centerX + 38. Row 0 is centred on centerY - 18 and row 1 on centerY + 17.
     */
    private void drawLabeledIcon(Graphics graphics, String label, int value, int fontId, int viewIndex, int iconX, int row) {
        int iconY = this.engine.background.centerY - 35 + 17 + row * 35;
        label = new StringBuffer().append(label).append(":").toString();
        // The number printed to the right of the label is the value argument. viewIndex picks the
        // sprite frame.
        String valueText = new StringBuffer().append("").append(value).toString();
        this.setViewPosition(7, viewIndex);
        this.engine.dataStore.drawSprite(graphics, 3, this, 0, this.engine.background.centerX - 60, iconY - 13);
        TextUtil.drawString(graphics, label, this.engine.background.centerX - TextUtil.stringWidth(label) / 2, iconY - TextUtil.lineHeight() / 2, Graphics.TOP | Graphics.LEFT, 2);
        TextUtil.drawString(graphics, valueText, this.engine.background.centerX + 38, iconY - TextUtil.lineHeight() / 2, Graphics.TOP | Graphics.LEFT, 0);
    }
    
    /**
     * Draws the level's single stage marker: animated or frame 5.
     */
    private void drawToggle(Graphics graphics, int y, boolean animated) {
        if (animated) {
            this.engine.level.drawAnimated(graphics, this.engine.background.centerX, y);
        } else {
            this.engine.level.drawFrame(graphics, this.engine.background.centerX, y, 5);
        }
    }
    
    /**
     * One marker per stage, 40 px apart and centred: frame 4 for finished stages, 5 or animated
     * for the current one, and 1 for later ones.
     */
    private void drawCounters(Graphics graphics, int y, boolean animated) {
        for (int stage = 0; stage < this.engine.menu.stageCounts[this.engine.menu.currentCategory()]; stage++) {
            if (stage < this.engine.menu.stage) {
                this.engine.level.drawFrame(graphics, this.engine.background.centerX - (this.engine.menu.stageCounts[this.engine.menu.currentCategory()] - 1) * 40 / 2 + stage * 40, y, 4);
            } else if (stage == this.engine.menu.stage) {
                if (animated) {
                    this.engine.level.drawAnimated(graphics, this.engine.background.centerX - (this.engine.menu.stageCounts[this.engine.menu.currentCategory()] - 1) * 40 / 2 + stage * 40, y);
                } else {
                    this.engine.level.drawFrame(graphics, this.engine.background.centerX - (this.engine.menu.stageCounts[this.engine.menu.currentCategory()] - 1) * 40 / 2 + stage * 40, y, 5);
                }
            } else {
                this.engine.level.drawFrame(graphics, this.engine.background.centerX - (this.engine.menu.stageCounts[this.engine.menu.currentCategory()] - 1) * 40 / 2 + stage * 40, y, 1);
            }
        }
    }
    
    /**
     * Draws the eight border pieces at their fixed screen-edge positions with the cover areas
     * behind them.
     */
    private void drawSlotFrames(Graphics graphics) {
        this.engine.drawOverlay(graphics);
        int[][] edgePos = new int[][]{{0, 0}, {this.engine.background.centerX, 0}, {this.engine.background.width, 0}, {this.engine.background.width, this.engine.background.centerY}, {this.engine.background.width, this.engine.background.height}, {this.engine.background.centerX, this.engine.background.height}, {0, this.engine.background.height}, {0, this.engine.background.centerY}};
        for (int index = 0; index < 8; index++) {
            this.drawBorderPiece(graphics, index, edgePos);
            this.setViewPosition(1, index);
            this.engine.dataStore.drawSprite(graphics, 3, this, 0, edgePos[index][0], edgePos[index][1]);
        }
    }

    private void drawToggleLabels(Graphics graphics) {
        String label = this.soundStateLabels[0];
        // soundStateLabels[0] is shown when background.soundOn is set, and soundStateLabels[1] otherwise. The arrows
        // are placed at either end of the label's width.
        if (!this.engine.background.soundOn) {
            label = this.soundStateLabels[1];
        }
        this.setViewPosition(4, 2);
        this.engine.dataStore.drawSprite(graphics, 3, this, 0, this.engine.background.centerX - TextUtil.stringWidth(label) / 2, this.engine.background.centerY + this.fontSize);
        this.setViewPosition(4, 3);
        this.engine.dataStore.drawSprite(graphics, 3, this, 0, this.engine.background.centerX + TextUtil.stringWidth(label) / 2, this.engine.background.centerY + this.fontSize);
        TextUtil.drawString(graphics, label, this.engine.background.centerX - TextUtil.stringWidth(label) / 2, this.engine.background.centerY, Graphics.TOP | Graphics.LEFT, 0);
    }

    /**
     * Help title and box, then arrows showing which directions can still scroll.
     */
    private void drawPageArrows(Graphics graphics) {
        this.drawTextAt(graphics, this.helpTitle, 20);
        this.focusBox.paint(graphics, Graphics.TOP | Graphics.LEFT);
        // At 0 only the lower arrow is drawn. Between 0 and helpPageCount - 1 both arrows are drawn.
        // From helpPageCount - 1 on, only the upper arrow is drawn.
        if (this.helpPage == 0) {
            this.setViewPosition(4, 1);
            this.engine.dataStore.drawSprite(graphics, 3, this, 0, this.engine.background.centerX, this.engine.background.centerY + this.arrowSpacing / 2 - 7);
            return;
        }
        if (this.helpPage < this.helpPageCount - 1) {
            this.setViewPosition(4, 0);
            this.engine.dataStore.drawSprite(graphics, 3, this, 0, this.engine.background.centerX, this.engine.background.centerY - this.arrowSpacing / 2);
            this.setViewPosition(4, 1);
            this.engine.dataStore.drawSprite(graphics, 3, this, 0, this.engine.background.centerX, this.engine.background.centerY + this.arrowSpacing / 2 - 7);
        } else {
            this.setViewPosition(4, 0);
            this.engine.dataStore.drawSprite(graphics, 3, this, 0, this.engine.background.centerX, this.engine.background.centerY - this.arrowSpacing / 2);
        }
    }
    
    /**
     * Left soft-key text at the bottom-left corner, 2 px in.
     */
    private void drawLeftText(Graphics graphics, String text) {
        TextUtil.drawString(graphics, text, 2, this.engine.background.height - TextUtil.lineHeight(), Graphics.TOP | Graphics.LEFT, 2);
    }
    
    /**
     * Right soft-key text at the bottom-right corner, ending 2 px in.
     */
    private void drawRightText(Graphics graphics, String text) {
        TextUtil.drawString(graphics, text, this.engine.background.width - 2 - TextUtil.stringWidth(text), this.engine.background.height - TextUtil.lineHeight(), Graphics.TOP | Graphics.LEFT, 2);
    }
    
    /**
     * Centres text horizontally on x, with y as its top.
     */
    private static void drawCenteredAt(Graphics graphics, String text, int x, int y) {
        TextUtil.drawString(graphics, text, x - TextUtil.stringWidth(text) / 2, y, Graphics.TOP | Graphics.LEFT, 2);
    }
    
    /**
     * Marks the event handled; the level's state is reset only when not paused.
     */
    public final void clearSelection() {
        this.engine.pressedEvent = -1;
        if (!this.engine.paused) {
            this.engine.level.reset();
        }
    }
    
    /**
     * Loading screen: centre sprite, ten twinkling particles and the engine title.
     */
    public final void drawBackground(Graphics graphics) {
        this.engine.drawOverlay(graphics);
        this.setViewPosition(21, 0);
        this.engine.dataStore.drawSprite(graphics, 3, this, 0, this.engine.background.centerX, this.engine.background.centerY);
        this.setViewPosition(21, 1);
        for (int index = 0; index < this.sparks.length; index++) {
            // A particle that reaches frame 7 is respawned at a new spot on frame 0 before it is
            // drawn.
            this.sparks[index][2]++;
            if (this.sparks[index][2] >= 7) {
                this.sparks[index] = this.randomParticle();
            }
            this.engine.dataStore.drawSprite(graphics, 3, this, this.sparks[index][2], this.sparks[index][0], this.sparks[index][1]);
        }
        TextUtil.drawString(graphics, this.engine.title, this.engine.background.centerX - TextUtil.stringWidth(this.engine.title) / 2, this.engine.background.centerY - TextUtil.lineHeight() / 2, Graphics.TOP | Graphics.LEFT, 0);
    }
    
    private void drawCenteredImage(Graphics graphics, Image image) {
        // The clip is reset to the whole screen first (clipToScreen), then the image is drawn centred.
        this.engine.background.clipToScreen(graphics);
        graphics.drawImage(image, this.engine.background.centerX - image.getWidth() / 2, this.engine.background.centerY - image.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * The exit question with yes and no at the bottom corners.
     */
    private void drawExitPrompt(Graphics graphics) {
        this.engine.drawOverlay(graphics);
        this.paintMessage(graphics);
        this.drawLeftText(graphics, this.yesLabel);
        this.drawRightText(graphics, this.noLabel);
    }
    
    /**
     * The title image at the top of the screen, horizontally centred.
     */
    private void drawTitleImage(Graphics graphics) {
        this.engine.background.clipToScreen(graphics);
        graphics.drawImage(this.titleImage, this.engine.background.centerX - this.titleImage.getWidth() / 2, 0, Graphics.TOP | Graphics.LEFT);
    }

    private void drawScrollList(Graphics graphics) {
        int x = this.engine.background.centerX;
        PagedList list = this.menu;
        int y = list.firstRowY;
        int index = 0;
        // Entries whose checked flag is false are skipped without using up a visible row. The loop
        // stops once visibleRows entries have been drawn.
        for (int i = list.index; i < list.itemCount && index < list.visibleRows && index < list.itemCount; i++) {
            if (list.checked[i]) {
                int color = list.color;
                if (i == list.limit) {
                    color = list.selectedColor;
                }
                // colorMode 0 sets the Graphics colour and passes -1 as the style; otherwise the
                // colour goes to drawString as the style.
                if (list.colorMode == 0) {
                    graphics.setColor(color);
                    TextUtil.drawString(graphics, list.texts[i], x, y, Graphics.HCENTER, -1);
                } else {
                    TextUtil.drawString(graphics, list.texts[i], x, y, Graphics.HCENTER, color);
                }
                // Only drawn entries advance y, so disabled entries leave no gap.
                y += list.rowHeight;
                index++;
            }
        }
    }
    
    private void drawScrollArrows(Graphics graphics) {
        if (this.menu.index > 0) {
            this.setViewPosition(4, 0);
            this.engine.dataStore.drawSprite(graphics, 3, this, 0, this.engine.background.centerX, this.engine.background.centerY - this.buttonOffset);
        }
        // The lower arrow shows while rows remain below the window. Example: with 10 items and 4
        // visible rows, it shows while index < 6.
        if (this.menu.index < this.menu.itemCount - this.menu.visibleRows) {
            this.setViewPosition(4, 1);
            this.engine.dataStore.drawSprite(graphics, 3, this, 0, this.engine.background.centerX, this.engine.background.centerY - this.buttonOffset + 90);
        }
    }
    
    private int computeListY() {
        // Adding half a text line places the pointer at the vertical middle of the row. Example:
        // countChecked() 5, index 3, rowHeight 20, text height 12, firstRowY 40 gives 2*20 + 6 + 40 = 86.
        return (this.menu.countChecked() - this.menu.index) * this.menu.rowHeight + TextUtil.lineHeight() / 2 + this.menu.firstRowY;
    }
    
    /**
     * Points at the selected entry, 6 px left of its text; the sprite column marks a just-moved
     * cursor for one paint.
     */
    private void drawListPointer(Graphics graphics) {
        if (this.selectionChanged) {
            this.setViewPosition(5, 1);
            this.selectionChanged = false;
        } else {
            this.setViewPosition(5, 0);
        }
        this.engine.dataStore.drawSprite(graphics, 3, this, this.engine.frameIndex(3, this), this.engine.background.centerX - TextUtil.stringWidth(this.menu.texts[this.menu.countChecked()]) / 2 - 6, this.computeListY());
    }
    
    private void drawLines(Graphics graphics) {
        for (int index = 0; index < this.galleryNames.length; index++) {
            // Gallery entries show their own label and all others show lockedLabel, in rows 20
            // px apart. gallery must be at least as long as galleryNames.
            if (this.engine.menu.gallery[index]) {
                TextUtil.drawString(graphics, this.galleryNames[index], this.engine.background.centerX - TextUtil.stringWidth(this.galleryNames[index]) / 2, this.engine.background.centerY - TextUtil.lineHeight() + index * 20 - 23, Graphics.TOP | Graphics.LEFT, 2);
            } else {
                TextUtil.drawString(graphics, this.lockedLabel, this.engine.background.centerX - TextUtil.stringWidth(this.lockedLabel) / 2, this.engine.background.centerY - TextUtil.lineHeight() + index * 20 - 23, Graphics.TOP | Graphics.LEFT, 2);
            }
        }
    }
    
    /**
     * Panel 200 by 170 px centred horizontally, top 75 px above centerY, with its frame sprite 20
     * px below centerY.
     */
    private void drawPanel(Graphics graphics) {
        this.engine.background.fillArea(graphics, 3801165, this.engine.background.centerX - 100, this.engine.background.centerY - 85 + 10, 200, 170);
        this.setViewPosition(3, 3);
        this.engine.dataStore.drawSprite(graphics, 3, this, 0, this.engine.background.centerX, this.engine.background.centerY + 10 + 10);
    }
    
    // Each layout type moves the eight slots between off-screen, screen-edge and inset positions.
    public final void setSlotLayout(int layoutType) {
        // Types 1 to 3 set leftSide and 4 to 6 set firePressed, so screens move on only after
        // slides of types 4 to 6.
        if (layoutType == 1 || layoutType == 3 || layoutType == 2) {
            this.leftSide = true;
        } else {
            this.leftSide = false;
        }
        this.firePressed = !this.leftSide;
        // Slot order is clockwise from the top-left corner: corners alternate with edge midpoints.
        // The same order is used by drawSlotFrames, slotOffsets-free drawing and the sprite frame
        // index.
        int[][] outsidePos = new int[][]{{-40, -40}, {this.engine.background.centerX, -57}, {this.engine.background.width + 40, -40}, {this.engine.background.width + 57, this.engine.background.centerY}, {this.engine.background.width + 40, this.engine.background.height + 40}, {this.engine.background.centerX, this.engine.background.height + 57}, {-40, this.engine.background.height + 40}, {-57, this.engine.background.centerY}};
        int[][] edgePos = new int[][]{{0, 0}, {this.engine.background.centerX, 0}, {this.engine.background.width, 0}, {this.engine.background.width, this.engine.background.centerY}, {this.engine.background.width, this.engine.background.height}, {this.engine.background.centerX, this.engine.background.height}, {0, this.engine.background.height}, {0, this.engine.background.centerY}};
        int[][] insetPos = new int[][]{{113, 113}, {this.engine.background.centerX, 160}, {this.engine.background.width - 113, 113}, {this.engine.background.width - 160, this.engine.background.centerY}, {this.engine.background.width - 113, this.engine.background.height - 113}, {this.engine.background.centerX, this.engine.background.height - 160}, {113, this.engine.background.height - 113}, {160, this.engine.background.centerY}};
        // Type table: 1 builds movers from outside positions with inset targets, 2 edge to inset,
        // 3 outside to edge, 4 inset to edge, 5 edge to outside and 6 inset to outside. The target
        // is stored in hitBoxes with its arrived flag at 0.
        if (this.hitBoxes != null) {
            this.hitBoxes = null;
        }
        this.hitBoxes = new int[8][3];
        this.buttons = new SteeringMover[8];
        for (int index = 0; index < 8; index++) {
            switch (layoutType) {
                case 1: 
                    this.hitBoxes[index][0] = insetPos[index][0];
                    this.hitBoxes[index][1] = insetPos[index][1];
                    this.hitBoxes[index][2] = 0;
                    this.buttons[index] = new SteeringMover(this.engine, outsidePos[index][0], outsidePos[index][1], this.hitBoxes[index][0], this.hitBoxes[index][1], 150);
                    break;
                case 2: 
                    this.hitBoxes[index][0] = insetPos[index][0];
                    this.hitBoxes[index][1] = insetPos[index][1];
                    this.hitBoxes[index][2] = 0;
                    this.buttons[index] = new SteeringMover(this.engine, edgePos[index][0], edgePos[index][1], this.hitBoxes[index][0], this.hitBoxes[index][1], 150);
                    break;
                case 3: 
                    this.hitBoxes[index][0] = edgePos[index][0];
                    this.hitBoxes[index][1] = edgePos[index][1];
                    this.hitBoxes[index][2] = 0;
                    this.buttons[index] = new SteeringMover(this.engine, outsidePos[index][0], outsidePos[index][1], this.hitBoxes[index][0], this.hitBoxes[index][1], 150);
                    break;
                case 4: 
                    this.hitBoxes[index][0] = edgePos[index][0];
                    this.hitBoxes[index][1] = edgePos[index][1];
                    this.hitBoxes[index][2] = 0;
                    this.buttons[index] = new SteeringMover(this.engine, insetPos[index][0], insetPos[index][1], this.hitBoxes[index][0], this.hitBoxes[index][1], 150);
                    break;
                case 5: 
                    this.hitBoxes[index][0] = outsidePos[index][0];
                    this.hitBoxes[index][1] = outsidePos[index][1];
                    this.hitBoxes[index][2] = 0;
                    this.buttons[index] = new SteeringMover(this.engine, edgePos[index][0], edgePos[index][1], this.hitBoxes[index][0], this.hitBoxes[index][1], 150);
                    break;
                case 6: 
                    this.hitBoxes[index][0] = outsidePos[index][0];
                    this.hitBoxes[index][1] = outsidePos[index][1];
                    this.hitBoxes[index][2] = 0;
                    this.buttons[index] = new SteeringMover(this.engine, insetPos[index][0], insetPos[index][1], this.hitBoxes[index][0], this.hitBoxes[index][1], 150);
            }
        }
    }
    
    /**
     * One step for every mover, then the position and arrival flag are copied into hitBoxes.
     */
    public final void updateSlots() {
        for (int index = 0; index < 8; index++) {
            this.buttons[index].move();
            this.hitBoxes[index][0] = this.buttons[index].getX();
            this.hitBoxes[index][1] = this.buttons[index].getY();
            if (this.buttons[index].isArrived()) {
                this.hitBoxes[index][2] = 1;
            } else {
                this.hitBoxes[index][2] = 0;
            }
        }
    }
    
    /**
     * False while any piece has not arrived, including just after setSlotLayout.
     */
    public final boolean allSlotsArrived() {
        for (int index = 0; index < 8; index++) {
            if (this.hitBoxes[index][2] == 0) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Each piece is drawn with its cover area at its current position.
     */
    public final void drawSlots(Graphics graphics) {
        for (int i = 0; i < 8; i++) {
            this.drawBorderPiece(graphics, i, this.hitBoxes);
            this.setViewPosition(1, i);
            this.engine.dataStore.drawSprite(graphics, 3, this, 0, this.hitBoxes[i][0], this.hitBoxes[i][1]);
        }
    }


    /**
     * Fills the screen area beyond each piece, so a piece and its fill together hide the content
     * behind them while sliding; corner pieces fill three rectangles, edge pieces one.
     */
    private void drawBorderPiece(Graphics g, int i, int[][] t) {
        switch (i) {
            case 0:
                engine.background.fillArea(g, 1548, t[i][0] + 0, t[i][1] + 0 - 113,40, 113);
                engine.background.fillArea(g, 1548, t[i][0] + 0 - 113, t[i][1] + 0,113,  40);
                engine.background.fillArea(g, 1548, t[i][0] + 0 - 113, t[i][1] + 0 - 113,113, 113);
                break;

            case 1:
                engine.background.fillArea(g, 1548, t[i][0] + 0 - 120, t[i][1] + 0 - 160,240, 160);
                break;

            case 2:
                engine.background.fillArea(g, 1548, t[i][0] + 0 - 40, t[i][1] + 0 - 113,40, 113);
                engine.background.fillArea(g, 1548, t[i][0] + 0, t[i][1] + 0,113,  40);
                engine.background.fillArea(g, 1548, t[i][0] + 0, t[i][1] + 0 - 113,113, 113);
                break;

            case 3:
                engine.background.fillArea(g, 1548, t[i][0] + 0, t[i][1] + 0 - 160,160, 320);
                break;

            case 4:
                engine.background.fillArea(g, 1548, t[i][0] + 0, t[i][1] + 0 - 40, 113, 40);
                engine.background.fillArea(g, 1548, t[i][0] + 0 - 40, t[i][1] + 0,40, 113);
                engine.background.fillArea(g, 1548, t[i][0] + 0, t[i][1] + 0, 113,  113);
                break;

            case 5:
                engine.background.fillArea(g, 1548, t[i][0] + 0 - 120, t[i][1] + 0,240, 160);
                break;

            case 6:
                engine.background.fillArea(g, 1548, t[i][0] + 0 - 113, t[i][1] + 0 - 40, 113,40);
                engine.background.fillArea(g, 1548, t[i][0] + 0, t[i][1] + 0,40, 113);
                engine.background.fillArea(g, 1548, t[i][0] + 0 - 113, t[i][1] + 0,113,  113);
                break;

            case 7:
                engine.background.fillArea(g, 1548, t[i][0] + 0 - 160, t[i][1] + 0 - 160,160, 320);
                break;
        }
    }

    /** Sets up the two side buttons and starts sliding them in (slideIn true) or out. */
    public final void setButtons(boolean slideIn, boolean show1, boolean show2, String text1, String text2) {
        downPressed = slideIn;
        leaving = !slideIn;
        if (buttonVisible != null) {
            buttonVisible = null;
            softKeyLabels = null;
        }
        // Fresh arrays each call, so labels from the previous screen are dropped.
        buttonVisible = new boolean[2];
        softKeyLabels = new String[2];
        buttonVisible[0] = show1;
        buttonVisible[1] = show2;
        softKeyLabels[0] = text1;
        softKeyLabels[1] = text2;
        // Off-screen positions lie 65 px past each side at the bottom; edge positions are the
        // bottom corners.
        int[][] offScreenPos = {
            { 0 - 65, engine.background.height },
            { engine.background.width + 65, engine.background.height }
        };
        int[][] edgePos = {
            { 0, engine.background.height },
            { engine.background.width, engine.background.height }
        };
        tweenPositions = new int[2][3];
        positionTweens = new SteeringMover[2];
        // Labels sit one text line above their buttons.
        leftKeyLabelDy = -TextUtil.lineHeight();
        rightKeyLabelDy = -TextUtil.lineHeight();
        for (int i = 0; i < 2; i++) {
            // With slideIn true, the off-screen pair goes to the mover and the edge pair into
            // tweenPositions; with slideIn false the pairs swap. The arrived flag starts at 0, so
            // allTweensDone stays false until updateTweens sees arrival.
            if (downPressed) {
                tweenPositions[i][0] = edgePos[i][0];
                tweenPositions[i][1] = edgePos[i][1];
                tweenPositions[i][2] = 0;
                positionTweens[i] = new SteeringMover(engine, offScreenPos[i][0], offScreenPos[i][1], tweenPositions[i][0], tweenPositions[i][1], 80);
            } else {
                tweenPositions[i][0] = offScreenPos[i][0];
                tweenPositions[i][1] = offScreenPos[i][1];
                tweenPositions[i][2] = 0;
                positionTweens[i] = new SteeringMover(engine, edgePos[i][0], edgePos[i][1], tweenPositions[i][0], tweenPositions[i][1], 80);
            }
        }
    }

    /** Advances both button slides by one step and records whether each has arrived. */
    public final void updateTweens() {
        // One step for both movers, copying positions and arrival flags.
        for (int i = 0; i < 2; i++) {
            positionTweens[i].move();
            tweenPositions[i][0] = positionTweens[i].getX();
            tweenPositions[i][1] = positionTweens[i].getY();
            if (positionTweens[i].isArrived()) {
                tweenPositions[i][2] = 1;
            } else {
                tweenPositions[i][2] = 0;
            }
        }
    }

    /**
     * False until updateTweens has seen both movers arrive.
     */
    public final boolean allTweensDone() {
        for (int i = 0; i < 2; i++) {
            if (tweenPositions[i][2] == 0) return false;
        }
        return true;
    }

    public final void paintButtons(Graphics g) {
        // Nothing is drawn while play runs. buttonVisible must first be set by
        // setButtons.
        if (engine.menu.isPlaying()) return;
        if (buttonVisible[0]) {
            setViewPosition(2, 0);
            engine.dataStore.drawSprite(g, 3, this, 0, tweenPositions[0][0], tweenPositions[0][1]);
            // The left label starts keyLabelInset px right of the button x. With text 40 px wide,
            // keyLabelInset 6 and x 0, its centre is 26 and it spans 6 to 46. The right label is
            // mirrored to end keyLabelInset px left of its button.
            drawCenteredAt(g, softKeyLabels[0], tweenPositions[0][0] + TextUtil.stringWidth(softKeyLabels[0]) / 2 + keyLabelInset, tweenPositions[0][1] + leftKeyLabelDy);
        }
        if (buttonVisible[1]) {
            setViewPosition(2, 1);
            engine.dataStore.drawSprite(g, 3, this, 0, tweenPositions[1][0], tweenPositions[1][1]);
            drawCenteredAt(g, softKeyLabels[1], tweenPositions[1][0] - (TextUtil.stringWidth(softKeyLabels[1]) / 2 + keyLabelInset), tweenPositions[1][1] + rightKeyLabelDy);
        }
    }

    public final void paintLabels(Graphics g, boolean show0, boolean show1, String text0, String text1) {
        // Draws unless play runs and the engine is not paused.
        if (!engine.menu.isPlaying() || engine.paused) {
            drawLabels(g, show0, show1, text0, text1);
        }
    }

    public final void paintRightLabel(Graphics g) {
        // The opposite condition to paintLabels: draws only while play runs and not paused, and only
        // in state 1 or 2.
        if (!engine.menu.isPlaying() || engine.paused) return;
        if (engine.state == 2 || engine.state == 1) {
            drawLabels(g, false, true, "", menuKeyLabel);
        }
    }

    /**
     * Same layout as paintButtons, with the flags and text supplied by the caller.
     */
    private void drawLabels(Graphics g, boolean show0, boolean show1, String text0, String text1) {
        if (show0) {
            setViewPosition(2, 0);
            engine.dataStore.drawSprite(g, 3, this, 0, tweenPositions[0][0], tweenPositions[0][1]);
            drawCenteredAt(g, text0, tweenPositions[0][0] + TextUtil.stringWidth(text0) / 2 + keyLabelInset, tweenPositions[0][1] + leftKeyLabelDy);
        }
        if (show1) {
            setViewPosition(2, 1);
            engine.dataStore.drawSprite(g, 3, this, 0, tweenPositions[1][0], tweenPositions[1][1]);
            drawCenteredAt(g, text1, tweenPositions[1][0] - (TextUtil.stringWidth(text1) / 2 + keyLabelInset), tweenPositions[1][1] + rightKeyLabelDy);
        }
    }

    /**
     * Stops both the border and button slides; callers then start new ones with setButtons and
     * setSlotLayout.
     */
    public final void clearState() {
        resetFlags();
        leftSide = false;
        firePressed = false;
    }

    private void resetFlags() {
        downPressed = false;
        leaving = false;
    }

    /**
     * Screens take input only once both the border pieces and the buttons have arrived.
     */
    private boolean isReadyToContinue() {
        return allSlotsArrived() && allTweensDone();
    }

    /**
     * The exit question, centred.
     */
    private void paintMessage(Graphics g) {
        drawCenteredText(g, exitQuestion);
    }

    /** Starts the sparkle trail, which stays visible between x positions start and end. */
    public final void startSparkles(int start, int end, int y) {
        if (sparkles != null) sparkles = null;
        // Five sparkles, 10 px apart, trailing left of start; only the first is visible at first.
        sparkles = new int[5][3];
        for (int i = 0; i < 5; i++) {
            sparkles[i][0] = start - i * 10;
            sparkles[i][1] = y;
            if (i == 0) {
                sparkles[i][2] = 1;
            } else {
                sparkles[i][2] = 0;
            }
        }
        sparkleStartX = start;
        sparkleEndX = end;
        sparklesActive = true;
    }

    public final void stopSparkles() {
        sparklesActive = false;
    }

    /**
     * Moves the trail right each paint and shows the sparkles inside the range; with a 50 ms frame
     * interval the step is 100 / 20 = 5 px. The trail stops once every sparkle has left the range.
     */
    public final void paintSparkles(Graphics g) {
        if (!sparklesActive) return;
        for (int i = 0; i < 5; i++) {
            sparkles[i][0] += (100L / (1000L / engine.frameInterval));
        }
        for (int i = 0; i < 5; i++) {
            if (sparkles[i][0] >= sparkleStartX && sparkles[i][0] <= sparkleEndX) {
                sparkles[i][2] = 1;
            } else {
                sparkles[i][2] = 0;
            }
        }
        boolean allDone = true;
        for (int i = 0; i < 5; i++) {
            if (sparkles[i][2] == 1) { allDone = false; break; }
        }
        sparklesActive = !allDone;
        for (int i = 0; i < 5; i++) {
            if (sparkles[i][2] == 1) {
                setViewPosition(6, i);
                engine.dataStore.drawSprite(g, 3, this, engine.frameIndex(3, this), sparkles[i][0], sparkles[i][1]);
            }
        }
    }

    /**
     * Sheet 6 piece at the given point, animated by the engine's frame index.
     */
    public final void paintIcon(Graphics g, int piece, int x, int y) {
        setViewPosition(6, piece);
        engine.dataStore.drawSprite(g, 3, this, engine.frameIndex(3, this), x, y);
    }

    /**
     * Sheet 7 frame with an optional sheet 8 highlight drawn over it.
     */
    public final void paintFrame(Graphics g, int piece, int x, int y, boolean highlight) {
        setViewPosition(7, piece);
        engine.dataStore.drawSprite(g, 3, this, 0, x, y);
        if (highlight) {
            setViewPosition(8, 0);
            engine.dataStore.drawSprite(g, 3, this, 0, x, y);
        }
    }

    /**
     * A 24 px square, in one of two fixed colours depending on selection.
     */
    public final void paintBox(Graphics g, int x, int y, boolean selected) {
        engine.background.clipToScreen(g);
        if (selected) {
            engine.background.fillArea(g, 8585407, x, y, 24, 24);
        } else {
            engine.background.fillArea(g, 7237230, x, y, 24, 24);
        }
    }

    /**
     * Number badge: sheet 8 column 1 sprite 2 px left of x, with the number 12 px right and 4 px
     * down.
     */
    public final void paintNumber(Graphics g, int x, int y, int num) {
        String text = new StringBuffer().append("").append(num).toString();
        setViewPosition(8, 1);
        engine.dataStore.drawSprite(g, 3, this, 0, x - 2, y);
        TextUtil.drawString(g, text, x + 12, y + 4, Graphics.TOP | Graphics.LEFT, 3);
    }

    /**
     * Shows the category's story row from the menu model.
     */
    public final void showCategoryStory() {
        // Mode 3 and modes outside 0 to 10 send nothing. Modes 7 and 9 send the same code, as
        // do 8 and 10.
        switch (engine.menu.category) {
            case 0:
                engine.menu.showMessage(32);
                break;
            case 1:
                engine.menu.showMessage(54);
                break;
            case 2:
                engine.menu.showMessage(13);
                break;
            case 4:
                engine.menu.showMessage(68);
                break;
            case 5:
                engine.menu.showMessage(107);
                break;
            case 6:
                engine.menu.showMessage(42);
                break;
            case 7:
                engine.menu.showMessage(121);
                break;
            case 8:
                engine.menu.showMessage(122);
                break;
            case 9:
                engine.menu.showMessage(121);
                break;
            case 10:
                engine.menu.showMessage(122);
                break;
        }
    }

    public final void setPages(String[] pages) {
        if (wrappedLines != null) {
            wrappedLines = null;
        }
        wrappedLines = pages;
        StringBuffer sb = new StringBuffer("");
        // Each page is wrapped to the text box width and its lines joined with '/'
        for (int i = 0; i < wrappedLines.length; i++) {
            String[] wrapped = TextUtil.wrapLines(wrappedLines[i], 194 - layout.padLeft - layout.padRight, 2);
            for (int j = 0; j < wrapped.length; j++) {
                sb = sb.append(wrapped[j]).append("/");
            }
            wrappedLines[i] = sb.toString();
            sb = sb.delete(0, sb.length());
        }
        finished = false;
        textPage = 0;
        // textPageCount holds the page count, not the last index. An empty array makes beginPage
        // index past the end.
        textPageCount = pages.length;
        beginPage();
    }

    /**
     * Starts typing the current page from its first character and loads its speaker code.
     */
    private void beginPage() {
        charPos = 0;
        atPageEnd = false;
        fullText = wrappedLines[textPage];
        textLength = fullText.length();
        visibleText = "";
        // layoutTable[messageRow] needs one {speaker, detail} pair per page. Index 0 picks the
        // speaker and frame column, index 1 the sheet. The pair is shared with the table, not
        // copied.
        currentCode = layoutTable[engine.menu.messageRow][textPage];
    }

    /**
     * Completes the current page; past the last page the page index stays on the last one and
     * finished is set.
     */
    private void nextPage() {
        charPos = textLength - 1;
        atPageEnd = true;
        textPage++;
        if (textPage >= textPageCount) {
            textPage = textPageCount - 1;
            finished = true;
        }
    }

    /**
     * Each call either completes the page being typed or starts the next.
     */
    public final void stepText() {
        if (finished) return;
        if (atPageEnd) {
            beginPage();
        } else {
            nextPage();
        }
    }

    public final boolean isFinished() {
        return finished;
    }

    /**
     * Null or empty text clears the box instead of being passed on.
     */
    public final void setMessage(String s) {
        if (s == null || s.length() == 0) {
            layout.setText("", 0, 2);
            return;
        }
        layout.setText(s, 0, 2);
    }

    /**
     * Types two characters per paint, paints the box and prompt, then the speaker portrait and
     * name plate from currentCode.
     */
    public final void paintTyping(Graphics g) {
        if (engine.paused) return;
        // charPos stops at textLength - 1 after nextPage, and text from setPages ends with '/', so
        // that trailing separator is never shown.
        visibleText = fullText.substring(0, charPos);
        if (!finished && !atPageEnd) {
            charPos += 2;
            if (charPos >= textLength) {
                nextPage();
            }
        }
        setMessage(visibleText);
        paintBackdrop(g);
        layout.paint(g, Graphics.TOP | Graphics.LEFT);
        if (atPageEnd) {
            setViewPosition(4, 5);
        } else {
            setViewPosition(4, 4);
        }
        // Prompt sprite at centerX + 104, height - 19: column 5 once the page is complete, column 4
        // while typing.
        engine.dataStore.drawSprite(g, 3, this, engine.frameIndex(3, this), engine.background.centerX + 97 + 7, engine.background.height - 80 - 3 + 68 - 4);
        int detail = currentCode[1];
        int speaker = currentCode[0];
        int emotionEffect;
        // Detail 0, 1 and 2 pick portrait sheets 9, 11 and 12; anything else uses 9.
        switch (detail) {
            case 0:
                emotionEffect = 9;
                break;
            case 1:
                emotionEffect = 11;
                break;
            case 2:
                emotionEffect = 12;
                break;
            default:
                emotionEffect = 9;
                break;
        }
        int emotionDetail;
        // Maps speaker numbers 0 to 10 to portrait columns; other values use column 3.
        switch (speaker) {
            case 0:
                emotionDetail = 3;
                break;
            case 1:
                emotionDetail = 2;
                break;
            case 2:
                emotionDetail = 5;
                break;
            case 3:
                emotionDetail = 6;
                break;
            case 4:
                emotionDetail = 1;
                break;
            case 5:
                emotionDetail = 4;
                break;
            case 6:
                emotionDetail = 0;
                break;
            case 7:
                emotionDetail = 8;
                break;
            case 8:
                emotionDetail = 7;
                break;
            case 9:
                emotionDetail = 9;
                break;
            case 10:
                emotionDetail = 10;
                break;
            default:
                emotionDetail = 3;
                break;
        }
        // portraitFrame is the frame used by sheets 11 and 12 and restarts whenever the sheet or column
        // differs from the last frame's. Because sheet 10 is stored while typing, it also restarts
        // each time a page finishes typing.
        if (emotionEffect != prevIconRow || emotionDetail != prevIconCol) {
            portraitFrame = 0;
        }
        if (detail != -1 && speaker != -1) {
            // While the page is still being typed, sheet 10 is drawn instead
            if (!atPageEnd) {
                emotionEffect = 10;
                // Detail 3 matches neither bonus case below, so portraitFrame does not advance until the
                // page is typed out.
                detail = 3;
            }
            setViewPosition(emotionEffect, emotionDetail);
            int midY = engine.background.height - 80;
            int midX = 0;
            // Speaker 0 sits on the left edge of the box; every other speaker sits to the right.
            if (speaker == 0) {
                midX = engine.background.centerX - 97;
            } else {
                midX = engine.background.centerX + 106;
            }
            int frame = 0;
            switch (emotionEffect) {
                case 9:
                    if (detail == 0) frame = engine.frameIndex(3, this);
                    break;
                case 10:
                    frame = engine.frameIndex(3, this);
                    break;
                case 11:
                    if (speaker == 0) frame = portraitFrame;
                    break;
                case 12:
                    if (speaker == 0) frame = portraitFrame;
                    break;
            }
            // Only speaker 0 on sheet 11 or 12 advances portraitFrame. It stops at frameCount - 1, so the
            // animation plays once and holds its last frame.
            if ((detail == 1 || detail == 2) && speaker == 0) {
                portraitFrame++;
                if (portraitFrame >= engine.dataStore.frameCount(3, this)) {
                    portraitFrame = engine.dataStore.frameCount(3, this) - 1;
                }
            }
            if (speaker == 0) {
                nameOffsetX = 23;
                plateOffsetX = 30;
            } else {
                nameOffsetX = -30;
                plateOffsetX = -30;
            }
            // The portrait is drawn 25 px above the box top.
            engine.dataStore.drawSprite(g, 3, this, frame, midX, midY - 25);
            setViewPosition(19, 1);
            // plateOffsetX is added to x here, placing the name plate 30 px right of speaker 0 or
            // 30 px left of any other speaker.
            engine.dataStore.drawSprite(g, 3, this, 0, midX + plateOffsetX, midY - 25 + 10);
            // speakerNames needs an entry for every speaker value that reaches this line.
            TextUtil.drawString(g, speakerNames[speaker], midX - TextUtil.stringWidth(speakerNames[speaker]) / 2 + nameOffsetX, midY - 25, Graphics.TOP | Graphics.LEFT, 0);
        }
        // Remembered so that the next paint can tell whether the portrait changed.
        prevIconRow = emotionEffect;
        prevIconCol = emotionDetail;
    }

    /**
     * Brings the model and tip state back after an interruption: refreshes a running model, closes
     * any open tip, and marks typing complete.
     */
    public final void resumeState() {
        if (engine.menu != null && engine.menu.isPlaying()) {
            engine.menu.refresh();
        }
        if (dirtyFlag) {
            dirtyFlag = false;
        }
        if (layout != null) {
            atPageEnd = true;
            finished = true;
        }
    }

    /**
     * Prompt sprite in the bottom-right of the message box.
     */
    private void paintPrompt(Graphics g) {
        setViewPosition(4, 5);
        engine.dataStore.drawSprite(g, 3, this, engine.frameIndex(3, this), engine.background.centerX + 97 + 7, engine.background.height - 80 - 3 + 68 - 4);
    }

    public final void paintBackdrop(Graphics g) {
        // The 218 by 80 fill is centred on centerX, 109 px to each side, and spans height - 100 to
        // height - 20.
        engine.background.fillArea(g, 3801165, engine.background.centerX - 109, engine.background.height - 40 - 60, 218, 80);
        setViewPosition(3, 1);
        engine.dataStore.drawSprite(g, 3, this, 0, engine.background.centerX, engine.background.height);
    }

    /**
     * Closes every pause sub-screen except the wait screen.
     */
    public final void clearModes() {
        inScrollMode = false;
        inToggleMode = false;
        inQuitMode = false;
        inLeaveMode = false;
    }

    /**
     * Modes are checked in a fixed order (wait, action, focus, toggle, scroll, then the plain
     * list), and only the first active one handles the key. Some branches clear pressedEvent to -1,
     * others leave it set.
     */
    public final void handleKey() {
        // Wait screen: confirm or back resumes the music and unpauses.
        if (inWaitMode) {
            switch (engine.pressedEvent) {
                case 1:
                case 7:
                case 15:
                case 21: {
                    resumeMusic();
                    engine.paused = false;
                    break;
                }
            }
            return;
        }

        // Leave-level question: confirm finishes a won level or cleared stage before returning to
        // the hub, and otherwise leaves without finishing; back closes the question.
        if (inLeaveMode) {
            switch (engine.pressedEvent) {
                case 1:
                case 7:
                case 15: {
                    // With nothing pending, the score captured at the level intro becomes
                    // pendingState.
                    if (engine.menu.pendingCount() == 0) {
                        engine.menu.pendingState = lastDifficulty;
                    }
                    if (engine.menu.pendingCount() != 0 && isLevelWon()) {
                        if (hasUnclaimedRewards()) {
                            engine.level.flush();
                        }
                        update();
                        checkAdvance();
                        resetPosition();
                        startGame();
                    } else if (engine.menu.pendingCount() != 0 && isShowingStageCleared()) {
                        checkAdvance();
                        resetPosition();
                        startGame();
                    } else {
                        stopTimer();
                    }
                    engine.pressedEvent = -1;
                    break;
                }
                case 2:
                case 21: {
                    inLeaveMode = false;
                    sparklesActive = false;
                    engine.pressedEvent = -1;
                    break;
                }
            }
            return;
        }

        // Quit question: confirm chooses whether the engine saves on leaving, then goes to engine
        // state 8888; back closes the question.
        if (inQuitMode) {
            switch (engine.pressedEvent) {
                case 1:
                case 7:
                case 15: {
                    if (engine.state == 1 && engine.menu.pendingCount() == 0) {
                        engine.menu.pendingState = lastDifficulty;
                    }
                    if (engine.menu.pendingCount() != 0 && isLevelWon()) {
                        if (hasUnclaimedRewards()) {
                            engine.level.flush();
                        }
                        engine.saveOnLeave = false;
                    } else if (engine.menu.pendingCount() != 0 && isShowingStageCleared()) {
                        engine.saveOnLeave = false;
                    } else {
                        engine.saveOnLeave = true;
                    }
                    engine.setState(8888);
                    engine.pressedEvent = -1;
                    break;
                }
                case 2:
                case 21: {
                    inQuitMode = false;
                    sparklesActive = false;
                    engine.pressedEvent = -1;
                    break;
                }
            }
            return;
        }

        // Sound page: left or right flips the setting; back closes the page and ends the music.
        if (inToggleMode) {
            switch (engine.pressedEvent) {
                case 1:
                case 3:
                case 4:
                case 18:
                case 12: {
                    return;
                }
                case 2:
                case 21: {
                    inToggleMode = false;
                    sparklesActive = false;
                    engine.pressedEvent = -1;
                    engine.endMusic();
                    return;
                }
                case 14:
                case 16:
                case 5:
                case 6: {
                    engine.background.soundOn = !engine.background.soundOn;
                    // Turning sound on clears background.musicStarted and starts track 7; turning it off ends
                    // the press.
                    if (engine.background.soundOn) {
                        engine.background.musicStarted = false;
                        engine.setSoundEnabled(true);
                        if (engine.background.soundOn) {
                            engine.playTrack(7);
                        }
                    } else {
                        engine.endMusic();
                    }
                    engine.pressedEvent = -1;
                    break;
                }
            }
            return;
        }

        // Help page: up and down scroll; back closes the page.
        if (inScrollMode) {
            switch (engine.pressedEvent) {
                case 1: {
                    return;
                }
                case 21:
                case 2: {
                    inScrollMode = false;
                    sparklesActive = false;
                    engine.pressedEvent = -1;
                    return;
                }
                case 3:
                case 12: {
                    // Focus moves even at the ends of the list; only helpPage is kept within 0 to
                    // helpPageCount - 1.
                    focusBox.scroll(-1);
                    if (helpPage > 0) helpPage--;
                    else return;
                    break;
                }
                case 4:
                case 18: {
                    focusBox.scroll(1);
                    if (helpPage < helpPageCount - 1) helpPage++;
                    else return;
                    break;
                }
                default:
                    return;
            }
            return;
        }

        // Plain pause list: up and down move the cursor, back resumes the music, and confirm on
        // the first entry resumes it too.
        switch (engine.pressedEvent) {
            case 4:
            case 18: {
                selectNextEntry();
                engine.pressedEvent = -1;
                return;
            }
            case 3:
            case 12: {
                selectPreviousEntry();
                engine.pressedEvent = -1;
                return;
            }
            case 2:
            case 21: {
                resumeMusic();
                return;
            }
            case 1:
            case 7:
            case 15: {
                if (menu.countChecked() == 0) {
                    resumeMusic();
                }
                return;
            }
            default:
                return;
        }
    }



    /**
     * Runs only when touch is enabled, and does nothing in game mode 3 while state is 11 or 13. A
     * pending key wins over a pending repeat key, and -1 means none. The last branch is a fallback
     * for when neither is set. Call saveMusicState() first so the snapshot is current.
     */
    private void resumeMusic() {
        // Resumes only when sound is on, and not on the stage result or save screens.
        if (engine.background.soundOn) {
            if (engine.state == 3 && state == 11) return;
            if (engine.state == 3 && state == 13) return;
            if (lastKey != -1) {
                engine.startMusic(lastKey);
            } else if (lastKeyRepeat != -1) {
                engine.setSoundEnabled(true);
                engine.playOnce(lastKeyRepeat);
            } else if (engine.state == 1 && engine.level.status == 0
                    || engine.state == 2 && engine.playState.playMode == 2
                    || engine.state == 2 && engine.playState.playMode == 0) {
                // With no snapshot, the level or hub music starts again.
                engine.startMusic(getMusicTrack());
            }
        }
    }

    /** Snapshot the engine's pending keys */
    public final void saveMusicState() {
        lastKey = engine.queuedTrack;
        lastKeyRepeat = engine.playedTrack;
    }

    /**
     * Pause screens: the wait screen, one of the four sub-screens, or the pause list.
     */
    public final void drawScreen(Graphics gfx) {
        if (inWaitMode) {
            engine.drawOverlay(gfx);
            int textY = engine.background.centerY - (TextUtil.lineHeight() / 2);
            drawTextAt(gfx, pausedTitle, textY);
            drawLeftText(gfx, resumeLabel);
            return;
        }
        drawSlotFrames(gfx);
        if (inLeaveMode) {
            drawSlotFrames(gfx);
            drawCenteredText(gfx, leaveLevelQuestion);
            paintLabels(gfx, true, true, selectLabel, backLabel);
            return;
        }
        if (inQuitMode) {
            drawSlotFrames(gfx);
            drawCenteredText(gfx, quitToMenuQuestion);
            paintLabels(gfx, true, true, selectLabel, backLabel);
            return;
        }
        if (inToggleMode) {
            drawToggleLabels(gfx);
            paintLabels(gfx, false, true, "", backLabel);
            return;
        }
        if (inScrollMode) {
            drawPageArrows(gfx);
            paintLabels(gfx, false, true, "", backLabel);
            return;
        }
        drawTextAt(gfx, pausedTitle, 30);
        drawListPointer(gfx);
        drawScrollList(gfx);
        drawScrollArrows(gfx);
        paintSparkles(gfx);
        paintLabels(gfx, true, true, selectLabel, backLabel);
    }

    /**
     * Runs its shuffle block only while canSkip is set, then clears it, so later calls reuse the
     * same recordOrder. That block needs countAvailable() to be at least 40, or the lastBand
     * array gets a negative size.
     */
    private void prepareRecords() {
        // The record order is built once per run and kept for the following rounds.
        if (canSkip) {
            canSkip = false;
            engine.menu.groupSize = 20;
            recordOrder = new int[engine.menu.countAvailable()];
            int[] indices = new int[engine.menu.countAvailable()];
            int idx = 0;
            for (int i = 0; i < (engine.menu).entries.length; ++i) {
                if (engine.menu.isAvailable(i)) {
                    indices[idx++] = i;
                }
            }
            int[] firstBand = new int[20];
            int[] secondBand = new int[20];
            // Entries past the first 40 form the third band; with 55 available, it has 15.
            int[] lastBand = new int[indices.length - 40];
            for (int i = 0; i < 20; ++i) {
                firstBand[i] = indices[i];
            }
            int[] firstShuffled = engine.background.shuffle(firstBand);
            for (int i = 20; i < 40; ++i) {
                secondBand[i - 20] = indices[i];
            }
            int[] secondShuffled = engine.background.shuffle(secondBand);
            for (int i = 40; i < indices.length; ++i) {
                lastBand[i - 40] = indices[i];
            }
            int[] lastShuffled = engine.background.shuffle(lastBand);
            for (int i = 0; i < 20; ++i) {
                recordOrder[i] = firstShuffled[i];
            }
            for (int i = 20; i < 40; ++i) {
                recordOrder[i] = secondShuffled[i - 20];
            }
            for (int i = 40; i < recordOrder.length; ++i) {
                recordOrder[i] = lastShuffled[i - 40];
            }
        }
        // Initialises the level with the carried points before the next challenge level is chosen.
        engine.level.init(getStateValue(), cursorIndex);
        int unlockedCount = 0;
        for (int i = 0; i < (engine.menu.completed).length; ++i) {
            if (engine.menu.completed[i]) {
                ++unlockedCount;
            }
        }
        int[] unlockedIndices = new int[unlockedCount];
        int idx = 0;
        for (int i = 0; i < (engine.menu.completed).length; ++i) {
            if (engine.menu.completed[i]) {
                unlockedIndices[idx] = i;
                ++idx;
            }
        }
        engine.menu.step = 0;
        // Round count picks the level: round 1 uses recordOrder[0].
        int randomIndex = recordOrder[count - 1];
        this.loadObjectTable(randomIndex);
        engine.level.setLevel(randomIndex);
        // Theme drawn at random from the completed categories, so at least one must be completed.
        engine.level.setTheme(unlockedIndices[engine.background.nextRandom(0, unlockedIndices.length)]);
        // Marks the run as a challenge, so update returns to the challenge screen after the level.
        disabled = true;
        demoMode = false;
        engine.setState(1);
        engine.startMusic(5);
    }

    /**
     * Title, then five rows of name and score; blank names become "---".
     */
    private void drawScoreTable(Graphics gfx) {
        TextUtil.drawString(gfx, highScoresLabel, engine.background.centerX - TextUtil.stringWidth(highScoresLabel) / 2, 20, Graphics.TOP | Graphics.LEFT, 0);
        for (int i = 0; i < (playerNames).length; ++i) {
            if (playerNames[i] == null || playerNames[i].equals("") || playerNames[i].equals(" ") || playerNames[i].equals("  ") || playerNames[i].equals("  ")) {
                playerNames[i] = "---";
            }
            TextUtil.drawString(gfx, new StringBuffer().append(playerNames[i]).append(" ").toString(), engine.background.centerX - nameWidth, engine.background.height / 2 - tableHeight / 2 + i * rowHeight, 0, 2);
            // Scores end 85 px right of the name column and align to the row's bottom, 22 px below
            // its top.
            TextUtil.drawString(gfx, new StringBuffer().append(playerScores[i]).append("").toString(), engine.background.centerX - nameWidth + 85, engine.background.height / 2 - tableHeight / 2 + i * rowHeight + 22, Graphics.BOTTOM | Graphics.RIGHT, 2);
        }
    }

    /**
     * Picks the tutorial sequence for the level being started: 0 to 2 for the first three steps of
     * stage 0 in category 2 when each tip is still pending, 3 for category 3 while bonusTip is
     * set, otherwise -1. Challenge runs get -1.
     */
    public final int findAutoChoice() {
        int result = -1;
        if (!disabled) {
            phaseStep = 0;
            if (engine.menu.category == 2) {
                if (engine.menu.stage == 0 && engine.menu.step == 0 && engine.menu.firstTip) {
                    result = 0;
                } else if (engine.menu.stage == 0 && engine.menu.step == 1 && engine.menu.secondTip) {
                    result = 1;
                } else if (engine.menu.stage == 0 && engine.menu.step == 2 && engine.menu.thirdTip) {
                    result = 2;
                }
            } else if (engine.menu.category == 3 && engine.menu.bonusTip) {
                result = 3;
            }
        }
        return result;
    }

    /** Apply a game choice */
    public final void showTip(int row) {
        // Opens tip row in the menu model; sequences 0 to 2 pause the level clock while it shows.
        if (phase != -1) {
            if (phase == 0 || phase == 1 || phase == 2) {
                engine.level.clock.pause();
            }
            engine.menu.showMessage(row);
            dirtyFlag = true;
        }
    }

    /**
     * Handles a key while a tip is open: pages through the text, or on a finished tip closes it,
     * resumes the level and applies the step's side effects before moving to the next step.
     */
    public final void updatePhase() {
        if (phase != -1 && dirtyFlag) {
            switch (engine.pressedEvent) {
                case 4:
                case 7:
                case 15:
                case 18:
                {
                    if (finished) {
                        dirtyFlag = false;
                        if (phase == 0 || phase == 1 || phase == 2) {
                            engine.level.resume();
                        }
                        // Sequence 1, step 2 turns the level off when the tip closes; its pages 1
                        // and 3 turn it on and off while reading.
                        if (phase == 1 && phaseStep == 2) {
                            engine.level.active = false;
                        }
                        if (phase == 2 && phaseStep == 1) {
                            stopTimer();
                        }
                        if (state == 14) {
                            setMessage(slotMessages[selectedSlot]);
                        }
                        if (phase == 3 && phaseStep == 5) {
                            engine.menu.bonusTip = false;
                        }
                        // The step advances only when a finished tip closes.
                        phaseStep++;
                        if (phase == 3 && phaseStep == 3) {
                            armed = false;
                        }
                    } else {
                        if (phase == 1 && phaseStep == 2 && textPage == 1) {
                            engine.level.active = true;
                        } else if (phase == 1 && phaseStep == 2 && textPage == 3) {
                            engine.level.active = false;
                        }
                        stepText();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Tips are drawn only while one is open.
     */
    public final void drawPhase(Graphics gfx) {
        if (phase != -1 && dirtyFlag) {
            paintTyping(gfx);
        }
    }

    /** Check the current step and trigger the next choice */
    private void checkStepTrigger() {
        // Tips open in order through phaseStep: rows 78 and 124 on the hub, 79 to 81 on the rescue
        // screen, and 82 back on the hub once slot 1 is done.
        if (!dirtyFlag) {
            switch (phaseStep) {
                case 0:
                    if (state == 14 && choiceMade) {
                        showTip(78);
                    }
                    break;
                case 1:
                    if (state == 14 && choiceMade) {
                        showTip(124);
                    }
                    break;
                case 2:
                    if (state == 15) {
                        showTip(79);
                        armed = true;
                        choiceMade = false;
                    }
                    break;
                case 3:
                    if (state == 15) {
                        showTip(80);
                        choiceMade = false;
                    }
                    break;
                case 4:
                    if (state == 15 && bonusReady) {
                        showTip(81);
                        choiceMade = false;
                    }
                    break;
                case 5:
                    if (state == 14 && engine.menu.slotDone[1]) {
                        showTip(82);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Wraps each page of the story to the box width and replaces it with its lines joined by '/'.
     */
    private void wrapTextLines(int idx) {
        StringBuffer buf = new StringBuffer("");
        for (int i = 0; i < storyPages[idx].length; ++i) {
            String[] lines = TextUtil.wrapLines(storyPages[idx][i], 194 - layout.padLeft - layout.padRight, 2);
            for (int j = 0; j < lines.length; ++j) {
                buf = buf.append(lines[j]).append("/");
            }
            storyPages[idx][i] = buf.toString();
            buf = buf.delete(0, buf.length());
        }
    }

    /**
     * Save boolean[] flags to record 4
     */
    private static void saveFlags(boolean[] data) {
        // Writes each flag as one byte into record 4; any failure is rethrown as a
        // RuntimeException after the store is closed.
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(RECORD_STORE_NAME, false);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for (int i = 0; i < data.length; ++i) {
                dos.writeBoolean(data[i]);
            }
            dos.flush();
            byte[] bytes = baos.toByteArray();
            store.setRecord(4, bytes, 0, bytes.length);
            baos.reset();
            dos.close();
            baos.close();
        } catch (Exception e) {
            rethrowError(e);
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
                rethrowError(e);
            }
        }
    }

    /**
     * Save int[] to a RecordStore record
     */
    private static void saveInts(int[] data, int recordId) {
        // Writes each int as four big-endian bytes into the given record.
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(RECORD_STORE_NAME, false);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for (int i = 0; i < data.length; ++i) {
                dos.writeInt(data[i]);
            }
            dos.flush();
            byte[] bytes = baos.toByteArray();
            store.setRecord(recordId, bytes, 0, bytes.length);
            baos.reset();
            dos.close();
            baos.close();
        } catch (Exception e) {
            rethrowError(e);
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
                rethrowError(e);
            }
        }
    }

    private void touchState() {
    }

    /**
     * Read int[] from a RecordStore record
     */
    private int[] loadInts(int recordId, int count) {
        // A failed read of a single value is printed and leaves 0 in its place; a missing store
        // creates defaults and returns all zeros.
        int[] result = new int[count];
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(RECORD_STORE_NAME, false);
            byte[] recordData = store.getRecord(recordId);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(recordData));
            for (int i = 0; i < result.length; ++i) {
                try {
                    result[i] = dis.readInt();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (RecordStoreNotFoundException e) {
            createDefaultRecords();
        } catch (RecordStoreException e) {
            createDefaultRecords();
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
                rethrowError(e);
            }
        }
        return result;
    }

    /**
     * Read boolean[] from record 4
     */
    private boolean[] loadFlags(int recordId) {
        // Always 131 flags from record 4; the recordId argument is not read.
        boolean[] result = new boolean[131];
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(RECORD_STORE_NAME, false);
            byte[] recordData = store.getRecord(4);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(recordData));
            for (int i = 0; i < result.length; ++i) {
                try {
                    result[i] = dis.readBoolean();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (RecordStoreNotFoundException e) {
            createDefaultRecords();
        } catch (RecordStoreException e) {
            createDefaultRecords();
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
                rethrowError(e);
            }
        }
        return result;
    }

    /**
     * Read String[] (UTF) from record 1
     */
    private String[] loadNames(int recordId) {
        // Always five names from record 1; an entry whose read fails stays null.
        String[] result = new String[5];
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(RECORD_STORE_NAME, false);
            byte[] recordData = store.getRecord(1);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(recordData));
            for (int i = 0; i < result.length; ++i) {
                try {
                    result[i] = dis.readUTF();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (RecordStoreNotFoundException e) {
            createDefaultRecords();
        } catch (RecordStoreException e) {
            createDefaultRecords();
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
                rethrowError(e);
            }
        }
        return result;
    }

    /**
     * Create the record store with five default records, then save all records
     */
    private void createDefaultRecords() {
        // Creates the store and adds five records in order, so a new store gives them ids 1 to 5.
        // The stream is not reset between blocks, so each record holds all bytes written so far;
        // saveAllRecords at the end rewrites all five.
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            {
                playerScores = null;
                playerScores = new int[5];
                for (int i = 0; i < (playerScores).length; ++i) {
                    playerScores[i] = 0;
                    dos.writeInt(playerScores[i]);
                }
                byte[] bytes = baos.toByteArray();
                store.addRecord(bytes, 0, bytes.length);
            }

            {
                for (int i = 0; i < (playerNames).length; ++i) {
                    playerNames[i] = "---";
                    dos.writeUTF(playerNames[i]);
                }
                byte[] bytes = baos.toByteArray();
                store.addRecord(bytes, 0, bytes.length);
            }

            {
                engine.menu.reset();
                for (int i = 0; i < engine.menu.getValues().length; ++i) {
                    dos.writeInt(engine.menu.getValues()[i]);
                }
                byte[] bytes = baos.toByteArray();
                store.addRecord(bytes, 0, bytes.length);
            }

            {
                engine.menu.reset();
                boolean[] data = engine.menu.getFlags();
                for (int i = 0; i < data.length; ++i) {
                    dos.writeBoolean(data[i]);
                }
                byte[] bytes = baos.toByteArray();
                store.addRecord(bytes, 0, bytes.length);
            }

            {
                engine.startTime = 0L;
                dos.writeLong(engine.startTime);
                byte[] bytes = baos.toByteArray();
                store.addRecord(bytes, 0, bytes.length);
            }

            dos.close();
            baos.close();
        } catch (Exception e) {
            rethrowError(e);
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
                rethrowError(e);
            }
        }
        saveAllRecords();
    }

    /**
     * Prints the error and rethrows it as an unchecked RuntimeException.
     */
    private static void rethrowError(Exception e) {
        e.printStackTrace();
        throw new RuntimeException(e.toString());
    }

    /**
     * Writes only the time record.
     */
    public final void saveBestTime() {
        saveProgress(engine.startTime);
        touchState();
    }

    /**
     * Save all records (names, scores, data, flags, time)
     */
    public final void saveAllRecords() {
        // Record 1 first, then scores to 2, model values to 3, flags to 4 and the time to 5; each
        // part opens and closes the store on its own.
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(RECORD_STORE_NAME, false);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for (int i = 0; i < playerNames.length; ++i) {
                // writeUTF cannot write null, so missing names become "---" in playerNames itself.
                if (playerNames[i] == null) {
                    playerNames[i] = "---";
                }
                dos.writeUTF(playerNames[i]);
            }
            dos.flush();
            byte[] bytes = baos.toByteArray();
            store.setRecord(1, bytes, 0, bytes.length);
            baos.reset();
            dos.close();
            baos.close();
        } catch (Exception e) {
            rethrowError(e);
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
                rethrowError(e);
            }
        }
        saveInts(playerScores, 2);
        saveInts(engine.menu.getValues(), 3);
        saveFlags(engine.menu.getFlags());
        saveProgress(engine.startTime);
        touchState();
    }


    /**
     * 创建两个渲染器（首次调用时）并设置其文本
     */
    private void initTextBoxes() {
        // Both boxes are created only on the first call and reused later.
        if (focusBox == null) {
            focusBox = new Renderer(engine.background.centerX - textBoxWidth / 2, engine.background.centerY - arrowSpacing / 2, textBoxWidth, arrowSpacing, false);
            left = new Renderer(engine.background.centerX - textBoxWidth / 2, engine.background.centerY - arrowSpacing / 2, textBoxWidth, arrowSpacing, false);
        }

        left.setText(aboutText, 1, 2);
        focusBox.setText(helpBoxText, 1, 2);
        reset();
    }

    /**
     * 重置两个渲染器的状态
     */
    public final void reset() {
        // Rewinds both boxes and recomputes the help page count: with 30 lines and 6 visible,
        // there are 25 positions.
        helpPage = 0;
        focusBox.reset();
        // The help arrows page through as many positions as the help box can scroll.
        helpPageCount = focusBox.lines.length - focusBox.visibleLines() + 1;
        left.reset();
        left.x = 0;
        left.end = left.x + left.width;
    }

    /**
     * 按键码为21且游戏未结束时，重新构建菜单
     */
    public void openPauseMenu() {
        // Back (21) opens the pause menu with five entries and stops the music; other events are
        // ignored.
        switch (engine.pressedEvent) {
            case 21:
                if (!isGameOver) {
                    sparklesActive = false;  // 退出菜单模式
                    engine.paused = true;
                    clearModes();
                    if (isGameOver) {
                        openMenu(135, 100, 22, 1, 0, 1, 4);
                    } else {
                        openMenu(135, 100, 22, 1, 0, 1, 5);
                    }
                    // Items are added in display order, with leaveLevelLabel inserted only while the
                    // game is running.
                    menu.add(resumeLabel, true);
                    menu.add(soundLabel, true);
                    menu.add(helpLabel, true);
                    if (!isGameOver) {
                        menu.add(leaveLevelLabel, true);
                    }

                    menu.add(quitLabel, true);
                    engine.endMusic();
                }
                break;
            default:
                break;
        }

    }

    /**
     * Releases every image, then reloads only groups 0 and 4.
     */
    public final void loadGlyphs() {
        engine.dataStore.releaseAllImages();
        engine.dataStore.queueImage(0);
        engine.dataStore.queueImage(4);
        engine.dataStore.load();
    }

    /**
     * Menu sprite set; strings are released before the load.
     */
    private void loadGif() {
        loadSpriteRange(1, 3);
        loadSpriteRange(44, 45);
        loadSpriteRange(55, 67);
        loadSprite(69);
        engine.dataStore.releaseAllStrings();
        engine.dataStore.load();
    }

    /**
     * Level sprite set; strings are released before the load.
     */
    public final void loadImages() {
        loadSprite(45);
        loadSpriteRange(64, 67);
        loadSpriteRange(1, 3);
        loadSprite(49);
        loadSpriteRange(50, 53);
        loadSpriteRange(56, 63);
        loadSprite(69);
        loadSpriteRange(71, 73);
        loadSpriteRange(76, 86);
        loadSpriteRange(98, 100);
        loadSpriteRange(103, 105);
        engine.dataStore.releaseAllStrings();
        engine.dataStore.load();
    }

    /**
     * Queues ids first to last inclusive: (1, 3) queues 1, 2 and 3.
     */
    private void loadSpriteRange(int first, int last) {
        for (int i = first; i <= last; ++i) {
            engine.dataStore.queueImage(i);
        }
    }

    /**
     * Queues one id.
     */
    private void loadSprite(int index) {
        for (int i = index; i <= index; ++i) {
            engine.dataStore.queueImage(i);
        }
    }

    /**
     * 将时间值写入记录存储的第5条记录
     */
    private static void saveProgress(long value) {
        RecordStore recordStore = null;

        try {
            // The store is not created here, so a missing store or record 5 is only passed to
            // rethrowError.
            recordStore = RecordStore.openRecordStore("fairies", false);  // 打开记录存储
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // The value is stored as 8 big-endian bytes, matching readLong in loadProgress.
            dataOutputStream.writeLong(value);  // 写入时间值
            dataOutputStream.flush();
            byte[] bytes = byteArrayOutputStream.toByteArray();  // 获取字节数组
            recordStore.setRecord(5, bytes, 0, bytes.length);  // 写入到记录存储
            byteArrayOutputStream.reset();
            dataOutputStream.close();
            byteArrayOutputStream.close();
        } catch (Exception exception) {
            rethrowError(exception);
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception exception) {
                rethrowError(exception);
            }

        }

    }

    /**
     * 从记录存储的第5条记录中读取时间值
     * @return 存储的时间值，读取失败时为0
     */
    private long loadProgress() {
        long timevar = 0L;
        RecordStore recordStore = null;

        try {
            recordStore = RecordStore.openRecordStore("fairies", false);  // 打开记录存储
            byte[] record = recordStore.getRecord(5);  // 从指定记录读取
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));

            try {
                timevar = dataInputStream.readLong();  // 读取存储的长整型值
            } catch (IOException ioException) {
                ioException.printStackTrace();  // 打印异常堆栈
            }
        } catch (RecordStoreNotFoundException notFound) {
            createDefaultRecords();
        } catch (RecordStoreException storeException) {
            createDefaultRecords();
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception exception) {
                rethrowError(exception);
            }

        }

        return timevar;
    }

    // RC4 密钥调度
    private void rc4Init(byte[] key) {
        // Standard RC4 key schedule. The sum is masked after the signed bytes are added, so a byte
        // of -1 gives the same index as 255.
        for (int i = 0; i < 256; i++) {
            rc4Box[i] = (byte) i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            j = j + rc4Box[i] + key[i % key.length] & 0xff;
            byte swap = rc4Box[i];
            rc4Box[i] = rc4Box[j];
            rc4Box[j] = swap;
        }
        rc4I = 0;
        rc4J = 0;
    }

    /**
     * Hashes the bytes from last to first: hash = hash * 147 XOR byte, starting at 147. For "A",
     * 147 * 147 = 21609 and 21609 XOR 65 gives 21544.
     */
    private static final int hashString(String s) {
        byte[] bytes = s.getBytes();
        int hash = 147;
        try {
            int length = bytes.length;
            while (length > 0) {
                length--;
                hash = hash * 147 ^ bytes[length];
            }
            return hash;
        } catch (Exception e) {
            return hash;
        }
    }

    /**
     * Returns 0 until the splash counter has reached 1.
     */
    public static long currentTime() {
        if (gm_zj >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    /**
     * Returns null until the splash counter has reached 1; with no class given, it looks up the
     * name from the root.
     */
    public static InputStream getResource(Class c, String name) {
        if (gm_zj >= 1) {
            if (c != null) {
                return c.getResourceAsStream(name);
            }
            if (!name.startsWith("/")) {
                name = "/" + name;
            }
            return "".getClass().getResourceAsStream(name);
        }
        return null;
    }

    // 每个字符减1后与递增的序号异或
    private String reverseString(String s) {
        // With this scheme, "cc" becomes "bc": 'c' - 1 is 'b', XOR 0, then 'c' - 1 XOR 1 is 'c'.
        char[] chars = new char[s.length()];
        s.getChars(0, s.length(), chars, 0);
        int key = 0;
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] - 1 ^ key++);
        }
        return new String(chars);
    }

    // RC4 加解密
    private void rc4Crypt(byte[] input, int inOffset, byte[] output, int outOffset, int length) {
        // Standard RC4 output: each byte XORs input with one keystream byte, and the positions are
        // saved for the next call.
        int i = rc4I;
        int j = rc4J;
        for (int n = 0; n < length; n++) {
            i = i + 1 & 0xff;
            j = j + rc4Box[i] & 0xff;
            byte swap = rc4Box[i];
            rc4Box[i] = rc4Box[j];
            rc4Box[j] = swap;
            output[outOffset + n] = (byte) (input[inOffset + n] ^ rc4Box[rc4Box[i] + rc4Box[j] & 0xff]);
        }
        rc4I = i;
        rc4J = j;
    }

    /**
     * Ends with the standard SHA-1 initial values and an empty 64-byte buffer.
     */
    private final void sha1Reset() {
        sha1H0 = 1732584193;
        sha1H1 = -271733879;
        sha1H2 = -1732584194;
        sha1H3 = 271733878;
        sha1H4 = 0;
        sha1BitCount = 0L;
        sha1BufferPos = 0;
        sha1H4 = -1009589776;
        sha1Buffer = new byte[64];
        sha1Words = new int[80];
    }

    /**
     * Big-endian: 0x01020304 is written as 1, 2, 3, 4.
     */
    private static void writeInt(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) (value >>> 24);
        bytes[offset + 1] = (byte) (value >>> 16);
        bytes[offset + 2] = (byte) (value >>> 8);
        bytes[offset + 3] = (byte) value;
    }

    // 处理一个64字节的 SHA-1 数据块
    private void sha1Block(byte[] bytes, int offset) {
        // Standard SHA-1 compression of one 64-byte block; the first word's high byte is not
        // masked, since shifting it left by 24 drops its sign bits.
        int[] w = sha1Words;
        int t = 0;
        while (t < 16) {
            w[t] = bytes[offset] << 24 | (bytes[offset + 1] & 0xff) << 16 | (bytes[offset + 2] & 0xff) << 8 | bytes[offset + 3] & 0xff;
            t++;
            offset += 4;
        }
        for (int k = 16; k < 80; k++) {
            int x = w[k - 3] ^ w[k - 8] ^ w[k - 14] ^ w[k - 16];
            w[k] = x << 1 | x >>> 31;
        }
        int a = sha1H0;
        int b = sha1H1;
        int c = sha1H2;
        int d = sha1H3;
        int e = sha1H4;
        int k;
        for (k = 0; k < 20; k++) {
            int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[k] + 1518500249;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; k < 40; k++) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[k] + 1859775393;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; k < 60; k++) {
            int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[k] - 1894007588;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; k < 80; k++) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[k] - 899497514;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        sha1H0 += a;
        sha1H1 += b;
        sha1H2 += c;
        sha1H3 += d;
        sha1H4 += e;
        sha1BitCount += 512L;
    }

    // 补位并输出20字节摘要
    private final void sha1Finish(byte[] output, int offset) {
        // A second call skips padding and writes the same chaining values.
        byte[] buffer = sha1Buffer;
        if (buffer != null) {
            int pos = sha1BufferPos;
            // Bits from whole blocks plus those in the buffer, taken before padding is added.
            long bitCount = sha1BitCount + (pos << 3);
            buffer[pos++] = (byte) -128;
            // With more than 56 bytes after the 0x80 byte, the length will not fit, so an extra
            // zero block is hashed first.
            if (pos > 56) {
                while (pos < 64) {
                    buffer[pos++] = (byte) 0;
                }
                sha1Block(buffer, 0);
                pos = 0;
            }
            while (pos < 56) {
                buffer[pos++] = (byte) 0;
            }
            writeInt(buffer, 56, (int) (bitCount >> 32));
            writeInt(buffer, 60, (int) bitCount);
            sha1Block(buffer, 0);
            sha1Buffer = null;
            sha1Words = null;
        }
        writeInt(output, offset, sha1H0);
        writeInt(output, offset + 4, sha1H1);
        writeInt(output, offset + 8, sha1H2);
        writeInt(output, offset + 12, sha1H3);
        writeInt(output, offset + 16, sha1H4);
    }

    private final byte[] sha1Digest() {
        byte[] digest = new byte[20];
        sha1Finish(digest, 0);
        return digest;
    }

    /**
     * Fills any partial block first, hashes whole 64-byte blocks straight from the input, and
     * keeps the rest in the buffer.
     */
    private final void sha1Update(byte[] bytes, int offset, int length) {
        if (sha1BufferPos > 0) {
            int free = 64 - sha1BufferPos;
            if (length >= free) {
                System.arraycopy(bytes, offset, sha1Buffer, sha1BufferPos, free);
                sha1Block(sha1Buffer, 0);
                sha1BufferPos = 0;
                offset += free;
                length -= free;
            }
        }
        for (; length >= 64; length -= 64) {
            sha1Block(bytes, offset);
            offset += 64;
        }
        System.arraycopy(bytes, offset, sha1Buffer, sha1BufferPos, length);
        sha1BufferPos += length;
    }

    /**
     * Returns the current screen only once the splash counter has reached 1.
     */
    public static Displayable getCurrentDisplayable() {
        return Display.getDisplay(midlet).getCurrent() == null ? null : gm_zj < 1 ? null : Display.getDisplay(midlet).getCurrent();
    }

    private void advanceCounter() {
        gm_zj++;
    }

    /**
     * Big-endian, with every byte masked.
     */
    private static int readInt(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) << 24 | (bytes[offset + 1] & 0xff) << 16 | (bytes[offset + 2] & 0xff) << 8 | bytes[offset + 3] & 0xff;
    }

    /**
     * 用 RC4 解密数据并以 SHA-1 校验；格式不符或校验失败时抛出 IllegalArgumentException
     */
    private byte[] decryptPayload(byte[] key, byte[] input) {
        // Layout: byte 0 is the version and bytes 1 to 7 are combined with the key into an RC4
        // key; the rest decrypts to a size, a marker of -1, the payload and a 20-byte SHA-1 check.
        // For 1083 bytes, the payload is 1047 bytes and the check covers 1055.
        int length = input.length;
        if (length >= 36 && input[0] == formatVersion) {
            sha1Reset();
            sha1Update(input, 1, 7);
            sha1Update(key, 0, key.length);
            rc4Init(sha1Digest());
            byte[] plain = new byte[length - 8];
            rc4Crypt(input, 8, plain, 0, length - 8);
            sha1Reset();
            sha1Update(input, 0, 8);
            sha1Update(plain, 0, length - 28);
            // The check hashes the 8 header bytes plus every plain byte before the stored digest.
            byte[] digest = sha1Digest();
            for (int i = 0; i < 20; i++) {
                if (digest[i] != plain[length - 28 + i]) {
                    throw new IllegalArgumentException();
                }
            }
            // The result is sized from the stored length, which must be at least length - 36.
            int size = readInt(plain, 0);
            int marker = readInt(plain, 4);
            byte[] result = new byte[size];
            if (marker == -1) {
                System.arraycopy(plain, 8, result, 0, length - 36);
                return result;
            }
            throw new IllegalArgumentException();
        }
        throw new IllegalArgumentException();
    }

    /**
     * Builds a 16-byte key from two 8-character strings and returns null on any failure.
     */
    private byte[] decryptData() {
        try {
            byte[] key = new byte[16];
            System.arraycopy(reverseString("gh23cg65").getBytes(), 0, key, 0, 8);
            System.arraycopy(reverseString("d24ch6?4").getBytes(), 0, key, 8, 8);
            return decryptPayload(key, data);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 解密数据：前80字节为校验字符串，其余为图片；失败时退出程序
     */
    private void loadData() {
        // Splits the decrypted bytes: the first 80 become the twenty cl strings, the rest the
        // splash image; any failure ends the MIDlet.
        try {
            data = decryptData();
            int offset = 0;
            for (int i = 0; i < cl.length; i++) {
                cl[i] = "" + ((data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8
                        | data[offset + 3] & 0xff);
                offset += 4;
            }
            image = Image.createImage(data, 80, data.length - 80);
            data = null;
            if (image == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            data = null;
            midlet.notifyDestroyed();
        }
    }

    /**
     * Draws the text in black at four 1 px offsets, then white on top; 20 is TOP | LEFT.
     */
    static final void DrawEffect(Graphics g, String s, int x, int y) {
        g.setColor(0);
        g.drawString(s, x, y - 1, 20);
        g.drawString(s, x - 1, y, 20);
        g.drawString(s, x + 1, y, 20);
        g.drawString(s, x, y + 1, 20);
        g.setColor(0xffffff);
        g.drawString(s, x, y, 20);
    }

    /**
     * Resumes and initialises the MIDlet after the splash.
     */
    public void runApp() throws Exception {
        ((GameMidlet) midlet).resume();
        ((GameMidlet) midlet).init();
    }

    private void tick() {}

    /**
     * Splash constructor: 64 ms ticks for 2048 ms, the static time reset, the table decrypted, and
     * this canvas shown full screen.
     */
    public GameCanvas(MIDlet dlet, int mode) {
        frameRate = 64;
        duration = 2048L;
        time = 0L;
        midlet = dlet;
        loadData();
        setFullScreenMode(true);  // 设置为全屏模式
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Repaints each tick while shown and counts time only then, so the splash lasts 32 shown
     * ticks; afterwards it raises the counter and hands control to the MIDlet, ignoring any
     * exception.
     */
    public void run() {
        while (time < duration) {
            if (isShown()) {
                long start = System.currentTimeMillis();
                tick();
                repaint();
                serviceRepaints();
                int elapsed = (int) (System.currentTimeMillis() - start);
                if (elapsed < frameRate) {
                    try {
                        Thread.sleep(frameRate - elapsed);
                    } catch (Exception e) {}
                }
                time += (long) frameRate;
            } else {
                // Waiting for the canvas to be shown: without a pause this loop spins and may
                // never see it become current.
                try {
                    Thread.sleep(frameRate);
                } catch (Exception e) {}
            }
        }
        advanceCounter();
        try {
            runApp();
        } catch (Exception e) {}
    }

    /**
     * Runs the splash loop on a new thread.
     */
    public void startThread() {
        new Thread(this).start();
    }

    /**
     * Until the counter reaches 1: rewrites one cl entry per paint, fills the screen and centres
     * the image (anchor 3 is HCENTER | VCENTER); afterwards nothing is drawn.
     */
    public void paint(Graphics g) {
        if (gm_zj < 1) {
            if (countcl < 20) {
                cl[countcl] = reverseString(cl[countcl]);
                countcl++;
            }
            g.setColor(0x043457);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xffffff);
            if (image != null) {
                g.drawImage(image, getWidth() / 2, getHeight() / 2, 3);
            }
            return;
        }
    }

    /**
     * True when the stored value differs from the hash of cl[13] minus the static time.
     */
    public static boolean hashMismatch13() {
        return expectedHash13 != hashString(cl[13]) - time;
    }

    public static boolean hashMismatch9() {
        return expectedHash9 != hashString(cl[9]) - time;
    }

    public static boolean hashMismatch2() {
        return expectedHash2 != hashString(cl[2]) - time;
    }

}
