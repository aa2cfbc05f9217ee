import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Final, so no subclass can override the Canvas callbacks. As a Runnable, an instance can be
 * handed to a Thread, which then calls its run().
 */
public final class GameCanvas extends Canvas implements Runnable {
    private GameScreen screen;
    /**
     * State fields are public and can be written by any class, so a value set from outside takes
     * effect without passing through this class's code.
     */
    public int state;
    public int nextState;
    public int previousState;
    private int timer;
    private Image logoImage;
    private Image borderImage;
    private Image titleImage;
    private Image backImage;
    public String exitLabel;
    public String pressStartLabel;
    private String titleText;
    private String leftLabel;
    private String rightLabel;
    private String hintText;
    public String selectLabel;
    private String backLabel;
    public String okLabel;
    public String cancelLabel;
    private String yesLabel;
    private String noLabel;
    private String[] referenceTable;
    private String[] itemNames;
    private String loadingText;
    private int instructionPage;
    private boolean confirmed;
    private boolean cancelled;
    private boolean active;
    private boolean paused;
    private int[][][] stringTable;
    private String[] itemLabels;
    private String[] languageTable;
    private String[] helpLines;
    public String[] menuItems;
    private boolean setup;
    private boolean choosing;
    private int fontSize;
    private boolean redraw;
    public boolean animating;
    public boolean animationDone;
    public boolean soundOn;
    public int debugMode;
    private String[] introLines;
    private String[] outroLines;
    private boolean showHint;
    private String versionText;
    private String creditsText;
    private int labelY;
    public UpdaterSoftkey softkeys;
    public String[][] titles;
    String menuTitle;
    String optionsLabel;
    String helpLabel;
    String aboutLabel;
    String playLabel;
    String continueLabel;
    String[] difficultyNames;
    String[] levelNames;
    String levelLabel;
    /**
     * The map arrays use short, so each cell holds -32768..32767. A wider int cast into a cell
     * keeps only its low 16 bits.
     */
    short[][] tileMap;
    public int columnCount;
    public short[][] layerMap;
    public int mapWidth;
    public int mapHeight;
    public int tileSize;
    private Object[][][] spriteCache;
    public int scrollX;
    public int scrollY;
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    public int scrollSpeed;
    public short[][] objectMap;
    public int[] score;
    public int[] figuresX;
    public int[] figuresY;
    public int[] figureFrames;
    public int[] figureStates;
    public short[][] collisionMap;
    private String[] locationItems;
    public String statusText;
    private String messageText;
    private int[] startNumbers;
    private int[][] layoutCache;
    private boolean walking;
    private int walkGridX;
    private int walkGridY;
    private int walkTargetX;
    private int walkTargetY;
    private boolean hidden;
    private boolean levelLocked;
    private boolean levelSelected;
    private boolean inActionMode;
    private boolean inWaitMode;
    private boolean inToggleMode;
    private boolean keyReleased;
    boolean leftPressed;
    boolean rightPressed;
    private int currentLevel;
    private int totalLevels;
    private String[] levelTexts;
    private int[] levelPlayCount;
    private int currentPage;
    private boolean pageChanged;
    private int pageTotal;
    private int hoverFrame;
    private int animationTimer;
    private boolean showCurrentLevel;
    private int showCurrentLevelTime;
    private String phrase;
    private int[][] positions;
    private int[] region;
    private int regionCount;
    private int[] visibleIndices;
    private RmsFiles records;
    private int recordIndex;
    private int recordCount;
    private String saveLabel;
    private String loadLabel;
    private int[][] letterCoordinates;
    private String[] optionNames;
    private String optionsTitle;
    private String[] onOffNames;
    private String[] soundNames;
    private int pointedOption;
    private String[] confirmLines;
    private int confirmChoice;
    private String thanksText;
    private int showDemo;
    private int demoTimer;
    private String removeText;
    private String restartLabel;
    private boolean restartConfirmed;
    private int dialogGroupId;
    private String dialogText;
    private String[] dialogLines;
    private String[] menuInactiveData;
    private String[] menuActiveData;
    private String dialogTitleText;
    private Renderer dialogTitle;
    public boolean dialogTitleVisible;
    public boolean dialogVisible;
    private int[][] translationPositions;
    private SteeringMover[] translations;
    public boolean translating;
    public boolean translationDone;
    private int[][] decisionPositions;
    private SteeringMover[] decisions;
    private int indexCamera;
    private int labelOffset;
    private int archiveMaxSize;
    private boolean[] notInCamera;
    private String[] wordList;
    private String[] shownWords;
    private String[] hiddenWords;
    private int[][] indexNumbers;
    private int startLevel;
    private int timeUntilStart;
    private boolean isSelected;
    private String levelCaption;
    private String[] levelHints;
    private String nextLabel;
    private String previousLabel;
    private boolean tics;
    private boolean back;
    public int screenX;
    public int screenY;
    private int photoX;
    private int photoY;
    public Renderer background;
    private int[][][] frameTable;
    private int flow;
    private int rightX;
    private int tmpWidth;
    private int[] indexes;
    private String baseText;
    private String nameText;
    private String lastText;
    private int tick;
    private int words;
    public boolean frameA;
    public boolean frameB;
    public boolean frameC;
    public boolean frameD;
    private String levelText;
    private String backToTitleText;
    private int wordCount;
    private int[] letters;
    private int animationTick;
    boolean levelFlag;
    private int maxValue;
    private String restartText;
    private String exitText;
    boolean frameChanged;
    private boolean greatestScore;
    private boolean scoreShown;
    public int[] levelIds;
    private String clearText;
    private String stageText;
    private String detailsText;
    private String optionText;
    String viewText;
    private String difficultyText;
    private String easyText;
    private int darken;
    boolean doorOpen;
    private String[] creditLines;
    int[] steererTargets;
    private int secondTimer;
    private int thirdTimer;
    private int sequenceLength;
    int greatestScoreX;
    int greatestScoreY;
    boolean highlight;
    public boolean scoreSaved;
    private String[] recordNames;
    private String[] recordValues;
    private int lastCount;
    private int visiblePadding;
    public int xAnim;
    public boolean animationRunning;
    private boolean selectionLocked;
    public int heroExternalMovementX;
    public boolean moving;
    private boolean fire;
    private boolean down;
    private boolean exitRequested;
    private int weekIndex;
    private String[][] pages;
    private int arrowDimension;
    private int balloonX;
    private int helpX;
    private String[] balloonLines;
    private String balloonText;
    private int timeRemove;
    private int defaultY;
    private Renderer gameOverRenderer;
    private Renderer fieldRenderer;
    private String footerText;
    String promptText;
    String captionText;
    String noteText;
    String infoText;
    String headerText;
    private int lastWord;
    boolean loaded;
    /**
     * Static, so this pool and the data array below are shared by every GameCanvas instance.
     * Replacing either one affects all canvases at once.
     */
    private static String[] stringPool;
    private static byte[] data;
    /**
     * The explicit 0 matches Java's default for an int field, so dropping the initialiser changes
     * nothing.
     */
    private int dataOffset = 0;
    private int frameCount;
    private long lastTime;
    /**
     * Static, so this value is shared by all instances and outlives any single canvas.
     */
    private static long startTime;
    /**
     * Static, so all canvases see one MIDlet reference. Setting it from a second instance replaces
     * it for the first.
     */
    private static MIDlet midlet;
    private Image bufferImage;
    /**
     * A byte, so any value kept here must lie in -128..127. Casting a larger int wraps it; for
     * example, (byte) 130 gives -126.
     */
    private byte mode = 2;
    /**
     * Final fixes only the array reference; all 256 entries stay writable. Valid indices are
     * 0..255, so an index taken from a byte value must be masked with 0xFF first. Otherwise a
     * negative byte such as -1 throws ArrayIndexOutOfBoundsException.
     */
    private final byte[] byteTable = new byte[256];
    private int tableIndexI;
    private int tableIndexJ;
    private int keyState;
    private int keyCode;
    private int width;
    private int height;
    private int delay;
    private long elapsed;
    private int checksum;
    private byte[] buffer;
    private int[] pixels;
    /**
     * Static, so it holds one value for the whole class rather than one per canvas.
     */
    private static int instanceCount;
    // fixed seed values
    private static int mixAlpha = 408513641;
    /**
     * None of the fields from mixAlpha down is final, so any code in this class can reassign them,
     * and every instance sees the change. Each long here holds a value inside int range. Several
     * values repeat: mixOmicron equals mixMu, mixPi equals mixBeta, and mixRho equals mixIota.
     */
    private static long mixBeta = 183730398;
    private static int mixGamma = 19546;
    private static long mixDelta = 3172581;
    private static int mixEpsilon = -150754113;
    private static long mixZeta = -745015639;
    private static int mixEta = 19526;
    private static long mixTheta = 162494330;
    private static int mixIota = 987902690;
    private static long mixKappa = -2125584492;
    private static int mixLambda = -624049017;
    private static long mixMu = 1249314696;
    private static int mixNu = -108681091;
    private static long mixXi = -598366446;
    private static int mixOmicron = 1249314696;
    private static long mixPi = 183730398;
    private static int mixRho = 987902690;
    private static long mixSigma = -531976851;
    private static int mixTau = -956485776;
    private static long mixUpsilon = 285017570;
}
