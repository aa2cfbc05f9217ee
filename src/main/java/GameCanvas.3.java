import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private GameScreen engine;
    public int originX;
    public int originY;
    public int state;
    private int timer;
    private Image logoImage;
    private Image borderImage;
    private Image titleImage;
    private Image backImage;
    public String titleText;
    public String statusText;
    private String hintText;
    private String footerText2;
    public String detailText;
    public String actionText;
    public String bodyText;
    private String message;
    private int selectedSlot;
    private boolean exitRequested;
    private boolean isScrollingRight;
    private boolean isWaiting;
    private boolean paused2;
    private int[][][] levelData;
    private String[] menuLabels;
    private String[] helpLines;
    private String[] creditLines;
    private boolean confirmed;
    private boolean cancelled;
    private int lastDifficulty;
    private boolean active;
    public boolean soundEnabled;
    public boolean animating2;
    public int animOffset;
    private String[] itemLabels;
    private String[] buttonLabels;
    private String leftLabel;
    private String noLabel;
    private int buttonOffset;
    public PagedList menu;
    public String[][] textTable;
    String heroName;
    String subtitle;
    short[][] tileMap;
    public int panelWidth;
    public int panelHeight;
    private Object[][][] resourceTable;
    public int offsetX;
    public int offsetY;
    private String scoreText;
    private int[] cachedLevels;
    private boolean canContinue;
    private int panelX;
    private int panelY;
    private int cursorIndex;
    private int lastState;
    private boolean inGame;
    private boolean optionsShown;
    private boolean helpShown;
    private boolean infoShown;
    private boolean confirmShown;
    private boolean animating;
    private boolean backHeld;
    boolean isVisible;
    boolean isPaused;
    private int[] visibleIndices;
    private int visibleCursor;
    private boolean choosing;
    private int startY;
    private int moveTicks;
    private boolean bonusReady;
    private int pageIndex;
    private int dragOffset;
    private int itemIndex;
    private int[][] keyMap;
    private int lineSpacing;
    private String[] infoLines;
    private int animFrame;
    private int animDelay;
    private int panelTop;
    private String leftLabel2;
    private boolean hasFocus;
    private int listOffset;
    private String caption;
    private Renderer dialogBox;
    private Label[] labelCache;
    private int delayTicks;
    private int repeatTicks;
    private int gridColumns;
    private boolean menuOpen;
    public Renderer overlayBox;
    private int frameCount;
    private int cachedSpawnI;
    private int cachedSpawnJ;
    public boolean leftPressed;
    public boolean rightPressed;
    public boolean upPressed;
    public boolean downPressed;
    private int animFrame2;
    private int[] codeDigits;
    private int codeLength;
    boolean canContinue2;
    private int helpSpeed;
    boolean canSkip;
    private boolean scoreSaved;
    private boolean scoreShown;
    private String optionLabel;
    private String exitLabel;
    private String gameOverLabel;
    private String gameOverText;
    private int scrollSpeed;
    boolean canSelect;
    private String[] scoreNames;
    int[] scoreValues;
    private int rowHeight;
    private int tableHeight;
    private int listTop;
    int count;
    int lowestScore;
    boolean scoreChanged;
    public boolean newRecord;
    private boolean armed;
    private boolean boxOpen;
    private boolean boxMoving;
    private boolean boxClosing;
    private int fadeStep;
    private int selectionStep;
    private int boxX;
    private int boxY;
    private int boxWidth;
    private int barHeight;
    private Renderer focusBox;
    private Renderer hoverBox;
    String bannerText;
    String footerText;
    private int fadeLevel;
    boolean demoMode;

    /**
     * Leaves engine null and state at 0 and skips the layer setup and the initial setState that
     * the other constructor performs.
     */
    public GameCanvas() {
        levelData = new int[][][]{{{17, 25}}, {{17, 25}, {2, 4}}, {{17, 25}, {0, 6}, {1, 4}, {8, 1}, {9, 1}, {10, 1}},
                {{17, 25}, {0, 4}, {2, 3}, {3, 3}}, {{17, 25}, {0, 6}, {2, 4}, {4, 1}, {5, 2}, {11, 1}},
                {{17, 25}, {0, 1}, {1, 6}, {6, 4}, {12, 4}, {13, 4}}, {{17, 25}, {7, 6}},
                {{17, 25}, {5, 4}, {14, 1}, {15, 1}}};
        active = false;
        buttonOffset = 25;
        canContinue = false;
        cursorIndex = 0;
        inGame = true;
        optionsShown = false;
        helpShown = false;
        infoShown = false;
        confirmShown = false;
        animating = false;
        backHeld = false;
        isVisible = true;
        isPaused = false;
        keyMap = new int[][]{{-74, -38}, {-60, -38}, {33, -42}, {70, -40}, {-78, 0}, {-40, 0}, {34, -1}, {75, -7}};
        lineSpacing = 10;
        animFrame = 0;
        animDelay = 0;
        panelTop = 84;
        hasFocus = false;
        listOffset = 0;
        delayTicks = -19;
        repeatTicks = -19;
        gridColumns = 2;
        menuOpen = false;
        frameCount = 0;
        leftPressed = false;
        rightPressed = false;
        upPressed = false;
        downPressed = false;
        animFrame2 = 65;
        codeDigits = new int[4];
        codeLength = 0;
        canContinue2 = true;
        helpSpeed = 20;
        canSkip = true;
        scoreSaved = false;
        scoreShown = false;
        scrollSpeed = 20;
        canSelect = true;
        scoreNames = new String[]{"---", "---", "---", "---", "---"};
        scoreValues = new int[]{0, 0, 0, 0, 0};
        listTop = 38;
        count = 0;
        lowestScore = 0;
        scoreChanged = false;
        newRecord = false;
        boxOpen = false;
        boxMoving = false;
        boxClosing = false;
        fadeStep = 0;
        boxX = 95;
        boxY = 50;
        boxWidth = 100;
        barHeight = 186;
        focusBox = null;
        hoverBox = null;
        fadeLevel = 0;
        demoMode = false;
    }

    public GameCanvas(GameScreen engine) {
        levelData = new int[][][]{{{17, 25}}, {{17, 25}, {2, 4}}, {{17, 25}, {0, 6}, {1, 4}, {8, 1}, {9, 1}, {10, 1}},
                {{17, 25}, {0, 4}, {2, 3}, {3, 3}}, {{17, 25}, {0, 6}, {2, 4}, {4, 1}, {5, 2}, {11, 1}},
                {{17, 25}, {0, 1}, {1, 6}, {6, 4}, {12, 4}, {13, 4}}, {{17, 25}, {7, 6}},
                {{17, 25}, {5, 4}, {14, 1}, {15, 1}}};
        active = false;
        buttonOffset = 25;
        canContinue = false;
        cursorIndex = 0;
        inGame = true;
        optionsShown = false;
        helpShown = false;
        infoShown = false;
        confirmShown = false;
        animating = false;
        backHeld = false;
        isVisible = true;
        isPaused = false;
        keyMap = new int[][]{{-74, -38}, {-60, -38}, {33, -42}, {70, -40}, {-78, 0}, {-40, 0}, {34, -1}, {75, -7}};
        lineSpacing = 10;
        animFrame = 0;
        animDelay = 0;
        panelTop = 84;
        hasFocus = false;
        listOffset = 0;
        delayTicks = -19;
        repeatTicks = -19;
        gridColumns = 2;
        menuOpen = false;
        frameCount = 0;
        leftPressed = false;
        rightPressed = false;
        upPressed = false;
        downPressed = false;
        animFrame2 = 65;
        codeDigits = new int[4];
        codeLength = 0;
        canContinue2 = true;
        helpSpeed = 20;
        canSkip = true;
        scoreSaved = false;
        scoreShown = false;
        scrollSpeed = 20;
        canSelect = true;
        scoreNames = new String[]{"---", "---", "---", "---", "---"};
        scoreValues = new int[]{0, 0, 0, 0, 0};
        listTop = 38;
        count = 0;
        lowestScore = 0;
        scoreChanged = false;
        newRecord = false;
        boxOpen = false;
        boxMoving = false;
        boxClosing = false;
        fadeStep = 0;
        boxX = 95;
        boxY = 50;
        boxWidth = 100;
        barHeight = 186;
        focusBox = null;
        hoverBox = null;
        fadeLevel = 0;
        demoMode = false;
        this.engine = engine;
        initSpawnPoints();
        // Layers are registered before build() is called.
        engine.renderer.setLayer(0);
        engine.renderer.setLayer(4);
        engine.renderer.setLayer(102);
        engine.renderer.build();
        // Set after initSpawnPoints, so both start at -1 whatever that call did.
        cachedSpawnI = -1;
        cachedSpawnJ = -1;
        // -1 matches no cleanup case and differs from 88, so the setState below cannot return
        // early. enterState has no case for 88.
        state = -1;
        setState(88);
    }

    /**
     * Re-entering the current state is a no-op, so no cleanup, leaveState or enterState runs.
     * Cleanup keyed on the outgoing state runs first, then leaveState, and only then is state
     * reassigned, because enterState switches on the new value.
     */
    public final void setState(int i) {
        if (state == i) {
            return;
        }
        int lastCaseValue = state;
        // Images dropped here belong to the state being left, so leaving 16, 4 or 2 releases the
        // image that state held. Leaving 101 resets the cursor and the model phase.
        switch (lastCaseValue) {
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
                engine.model.phase = 0;
                break;
        }
        leaveState();
        state = i;
        enterState();
    }

    public final void enterState() {
        switch (state) {
            case 1:
                paused2 = false;
                ((GameController) engine).pressedKey = -1;
                timer = 0;
                break;
            case 2:
                ((GameController) engine).pressedKey = -1;
                timer = 0;
                break;
            case 3:
                // Loads slots 0 to 7, the same fixed range of eight that state 14 scans.
                for (int i = 0; i < 8; i++) {
                    ((GameController) engine).loadPlayer(i);
                }
                break;
            case 4:
                paused2 = false;
                clearState();
                setSlotLayout(1);
                engine.pressOption(4);
                break;
            case 5:
                lastState = -1;
                engine.debugMode = false;
                optionsShown = false;
                animating = false;
                helpShown = false;
                infoShown = false;
                backHeld = false;
                inGame = true;
                engine.inputLocked = false;
                engine.pressOption(4);
                menuOpen = false;
                optionsShown = false;
                // The four hasKey/hasBonus combinations are mutually exclusive, so exactly one
                // openMenu call runs. The last argument is 8, 8, 9 or 7 depending on the
                // combination, and the four entries added after this block are appended in every
                // case.
                if (!engine.model.hasKey && engine.model.hasBonus) {
                    openMenu(engine.drawUtil.width - buttonOffset, 100, 22, 1, 0, 1, 8);
                    menu.add(caption, true);
                    menu.add(leftLabel, true);
                }
                if (engine.model.hasKey && !engine.model.hasBonus) {
                    openMenu(engine.drawUtil.width - buttonOffset, 100, 22, 1, 0, 1, 8);
                    menu.add(leftLabel, true);
                    menu.add(noLabel, true);
                }
                if (engine.model.hasKey && engine.model.hasBonus) {
                    openMenu(engine.drawUtil.width - buttonOffset, 100, 22, 1, 0, 1, 9);
                    menu.add(leftLabel, true);
                    menu.add(noLabel, true);
                    menu.add(caption, true);
                } else if (!engine.model.hasKey && !engine.model.hasBonus) {
                    openMenu(engine.drawUtil.width - buttonOffset, 100, 22, 1, 0, 1, 7);
                    menu.add(leftLabel, true);
                }
                menu.add(bannerText, true);
                menu.add(footerText, true);
                menu.add(leftLabel2, true);
                menu.add(hintText, true);
                menu.startX = panelX;
                menu.startY = panelY;
                clearState();
                setButtons(false, true, true, titleText, hintText);
                setSlotLayout(2);
                break;
            case 6:
                engine.pressOption(4);
                clearState();
                setButtons(false, false, true, "", footerText2);
                setSlotLayout(2);
                resetCursors();
                break;
            case 7:
                engine.pressOption(4);
                clearState();
                setButtons(false, false, true, "", footerText2);
                setSlotLayout(2);
                resetCursors();
                break;
            case 8:
                engine.pressOption(4);
                clearState();
                setButtons(false, false, true, "", footerText2);
                setSlotLayout(2);
                break;
            case 9:
                engine.reset();
                if (engine.model.getLevelIndex() == 0) {
                    // Rebuilt on every entry at level 0, so each visit gets a fresh shuffled
                    // order.
                    if (cachedLevels != null) {
                        cachedLevels = null;
                    }
                    cachedLevels = new int[engine.model.levelSizes[0][0]];
                    int[] rawList = new int[cachedLevels.length];
                    for (int i = 0; i < cachedLevels.length; i++) {
                        rawList[i] = i;
                    }
                    int[] randomized = engine.drawUtil.shuffle(rawList);
                    // Each shuffled id is mapped to column 3 of the first entry whose columns 0
                    // and 1 are 0 and whose column 2 equals the id. For example, with three levels
                    // shuffled to {2, 0, 1}, cachedLevels[0] takes column 3 of the entry whose
                    // column 2 is 2.
                    for (int i = 0; i < cachedLevels.length; i++) {
                        int levelId = randomized[i];
                        // Falls back to the first entry when no entry matches
                        int entryIndex = 0;
                        for (int j = 0; j < engine.model.entries.length; j++) {
                            if (engine.model.entries[j][0] == 0 && engine.model.entries[j][1] == 0) {
                                if (engine.model.entries[j][2] == levelId) {
                                    entryIndex = j;
                                    break;
                                }
                            }
                        }
                        cachedLevels[i] = engine.model.entries[entryIndex][3];
                    }
                }
                // Level 0 is never marked visited here.
                if (engine.model.getLevelIndex() != 0) {
                    engine.model.visited[engine.model.getLevelIndex()] = true;
                }
                cursorIndex = 0;
                // Level 0 always starts from slot 0 and clears its saved slot. Other levels resume
                // from their saved slot.
                if (engine.model.levelIndex == 0) {
                    engine.model.slot = 0;
                    engine.model.savedSlots[engine.model.getLevelIndex()] = 0;
                } else {
                    engine.model.slot = engine.model.savedSlots[engine.model.getLevelIndex()];
                }
                setStateIndex(0);
                // Overrides the index 0 set just above when level 2 starts at slot 0 with an
                // automatic choice.
                if (engine.model.getLevelIndex() == 2 && engine.model.slot == 0
                        && engine.model.isAutoChoice()) {
                    setStateIndex(2);
                }
                resetFlags();
                engine.label.select(0);
                // Score is captured on entry to this state.
                startY = engine.model.score;
                break;
            case 10:
                isWaiting = false;
                if (engine.model.getLevelIndex() == 0) {
                    lastDifficulty = engine.model.score;
                }
                // This branch shows with cursor 0 instead of cursorIndex.
                if (engine.model.getLevelIndex() == 2 && engine.model.slot == 0 && engine.model.stage == 2
                        && engine.model.ready) {
                    engine.label.show(getStateValue(), 0);
                } else {
                    if (engine.model.getLevelIndex() == 0) {
                        if (engine.model.slot == 0 && engine.model.stage == 0) {
                            // Allocated here if state 9 has not filled it, so the lookup does not
                            // throw; such an array holds only zeros. Requires levelSizes[0][0] >
                            // 0, since stage is 0 and index 0 is read.
                            if (cachedLevels == null) {
                                cachedLevels = new int[engine.model.levelSizes[0][0]];
                            }
                            engine.label.show(cachedLevels[engine.model.stage], cursorIndex);
                        } else {
                            engine.label.showIndex(cursorIndex);
                        }
                    } else {
                        engine.label.show(getStateValue(), cursorIndex);
                    }
                }
                break;
            case 11:
                engine.reset();
                animOffset = 0;
                break;
            case 12:
                engine.reset();
                // Runs only once per activation, because active is cleared here.
                if (active) {
                    engine.label.clear();
                    active = false;
                    // Always false on levels 0 and 3. Elsewhere it is true only while the slot is
                    // below the last one: with maxSlots 4, slot 2 gives true and slot 3 gives
                    // false.
                    soundEnabled = engine.model.getLevelIndex() == 3 || engine.model.getLevelIndex() == 0
                            ? false
                            : engine.model.slot < engine.model.maxSlots[engine.model.getLevelIndex()] - 1;
                    animating2 = false;
                    break;
                }
                break;
            case 13:
                advanceState();
                // Falls through into case 17, so state 13 also performs that reset after
                // advanceState and the debug flag.
                engine.debugMode = true;
            case 17:
                engine.reset();
                break;
            case 14:
                engine.reset();
                selectionStep = 0;
                selectedSlot = 0;
                visibleCursor = 0;
                choosing = false;
                if (visibleIndices != null) {
                    visibleIndices = null;
                }
                // The counting loop and the filling loop use the same test; if they diverged, the
                // array would be overrun or left partly filled.
                int visibleCount = 0;
                for (int i = 0; i < 8; i++) {
                    if (engine.model.slotDone[i] || engine.model.slotArmed[i]) {
                        visibleCount++;
                    }
                }
                int writeIndex = 0;
                // With no slot done or armed, a one-element list holding slot 0 keeps
                // visibleIndices[visibleCursor] and menuLabels[0] in range. For example, if slot 1
                // is done and slot 4 is armed, the list is {1, 4} and slot 1 is selected.
                if (visibleCount == 0) {
                    visibleIndices = new int[1];
                    visibleIndices[0] = 0;
                } else {
                    visibleIndices = new int[visibleCount];
                    for (int i = 0; i < 8; i++) {
                        if (engine.model.slotDone[i] || engine.model.slotArmed[i]) {
                            visibleIndices[writeIndex++] = i;
                        }
                    }
                }
                selectedSlot = visibleIndices[visibleCursor];
                setMessage(menuLabels[selectedSlot]);
                break;
            case 15:
                engine.reset();
                armed = false;
                dragOffset = 0;
                itemIndex = 0;
                moveTicks = 0;
                bonusReady = false;
                boxOpen = false;
                boxClosing = false;
                buildBoxes();
                break;
            case 16:
                paused2 = false;
                clearState();
                engine.pressOption(4);
                timer = 0;
                break;
            case 18:
                engine.pressOption(4);
                // Stored as pageIndex * 20. State 19 divides by 20 to recover the page, so page 3
                // gives 60, and itemLabels[3] is shown there.
                listOffset = pageIndex * 20;
                clearState();
                // Buttons and slot layout are set up only when exit was requested.
                if (exitRequested) {
                    setButtons(false, true, true, titleText, footerText2);
                    setSlotLayout(2);
                    break;
                }
                break;
            case 19:
                engine.pressOption(4);
                createDialogBox();
                // itemLabels must have more entries than pageIndex, or this index throws.
                dialogBox.show(itemLabels[listOffset / 20], 0, 2);
                break;
            case 20:
                engine.pressOption(4);
                createDialogBox();
                dialogBox.show(buttonLabels[0], 0, 2);
                break;
            case 21:
                engine.pressOption(4);
                isScrollingRight = false;
                // Two entries with startY 1. State 22 below uses one entry, startY 0, a different
                // x and scrolling to the right.
                openMenu(engine.drawUtil.width - 10, 100, 30, 1, 0, 1, 2);
                menu.add(optionLabel, true);
                menu.add(exitLabel, true);
                menu.startY = 1;
                clearState();
                setButtons(false, true, true, titleText, footerText2);
                setSlotLayout(2);
                break;
            case 22:
                isScrollingRight = true;
                engine.pressOption(4);
                openMenu(engine.drawUtil.width + 5, 100, 30, 1, 0, 1, 1);
                menu.add(optionLabel, true);
                menu.startY = 0;
                clearState();
                setButtons(false, true, true, titleText, footerText2);
                setSlotLayout(2);
                break;
            case 23:
                engine.debugMode = false;
                confirmShown = false;
                break;
            case 24:
                engine.debugMode = false;
                animating = false;
                break;
            // All five values get the same reset and glyph load.
            case 888:
            case 8888:
            case 88888:
            case 888888:
            case 8888888:
                engine.reset();
                loadGlyphs();
                break;
            case 99:
                clearState();
                setButtons(false, true, true, titleText, footerText2);
                setSlotLayout(2);
                openMenu(engine.drawUtil.width - 10, 100, 30, 1, 0, 1, 2);
                // Falls through to the empty cases below, which only break.
                menu.add(gameOverLabel, true);
                menu.add(gameOverText, true);
                engine.pressOption(4);
            case 25:
            case 26:
            default:
                break;
            case 999:
                engine.reset();
                canSelect = true;
                clearState();
                break;
            case 100:
                canSelect = true;
                // Buttons and slot layout are rebuilt only when cancelled. The row metrics below
                // are recomputed on every entry.
                if (cancelled) {
                    clearState();
                    if (canContinue2) {
                        setButtons(false, false, true, "", footerText2);
                    } else {
                        setButtons(false, false, true, "", actionText);
                    }
                    setSlotLayout(2);
                }
                rowHeight = TextUtil.measure() + 10;
                // Five rows, one for each score slot. For example, a measure of 12 gives rowHeight
                // 22 and tableHeight 110.
                tableHeight = rowHeight * 5;
                engine.pressOption(4);
                break;
            case 101:
                scoreShown = true;
                scoreSaved = false;
                engine.reset();
                // The count and lowest score are reset only when skipping is allowed.
                if (canSkip) {
                    count = 1;
                    lowestScore = 0;
                }
                // Buttons are set only when both confirmed and canContinue hold. clearState still
                // runs when only confirmed holds.
                if (confirmed) {
                    clearState();
                    if (canContinue) {
                        setButtons(false, true, true, titleText, actionText);
                        setSlotLayout(2);
                    }
                }
                break;
            case 102:
                engine.debugMode = false;
                engine.reset();
                animFrame2 = 65;
                codeLength = 0;
                // A new array replaces the old one, so any earlier reference keeps the previous
                // digits. All four entries then get the same starting value, and animFrame2
                // returns to its constructor value.
                codeDigits = new int[4];
                for (int i = 0; i < 4; i++) {
                    codeDigits[i] = 32;
                }
                break;
        }
    }
}
