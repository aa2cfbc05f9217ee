import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * A Canvas driven by a numbered state machine. Each call to updateState advances at most one step
 * of menu, loading or level flow, depending on state.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private GameScreen engine;
    public int cursorIndex3;
    public int baseY;
    /**
     * Current state read by updateState; -1 leaves it idle.
     */
    public int state;
    /**
     * Accumulates the engine frame interval in states 2 and 16.
     */
    private int timer;
    private Image enorbusImage;
    private Image borderImage;
    private Image titleImage;
    private Image backImage;
    public String titleText;
    public String statusText;
    private String exitLabel4;
    private String creditsLabel;
    public String actionText;
    public String message;
    private String cancelLabel;
    private String[] itemNames;
    private String[] itemLabels;
    private String dialogText;
    private boolean exitRequested;
    private boolean isScrollingRight;
    private boolean paused2;
    private int[][][] levelData;
    private String[] menuLabels;
    private String[] disabledLabels;
    private String[] helpLines;
    private boolean confirmed;
    private boolean cancelled;
    private boolean active;
    public boolean soundEnabled;
    public boolean animating2;
    public boolean animDone;
    public int animOffset;
    private String[] itemLabels2;
    private String[] buttonLabels;
    private boolean paused;
    private String leftLabel;
    private String noLabel;
    private int buttonOffset;
    public PagedList menu;
    public String[][] textTable;
    String helpText;
    String creditsText;
    String aboutText;
    String bannerText;
    String backLabel;
    String footerText;
    short[][] tileMap;
    public int frameCount;
    public short[][] bonusData;
    public int debugMode;
    public int columnCount;
    public int columnSpan;
    private Object[][][] cacheTable;
    public int paddingLeft;
    public int cursorIndex4;
    public int pageIndex;
    public int[] cursorPos;
    private int[] cachedLevels;
    private boolean canContinue;
    private int panelX;
    private int panelY;
    private int lastState;
    private boolean inGame;
    private boolean flagF;
    private boolean flagG;
    private boolean flagH;
    private boolean confirmShown;
    private boolean choosing;
    private int moveAmount;
    private int moveTicks;
    private boolean bonusReady;
    private int[] lowerRowPos;
    private int moveTarget;
    private int[] moveCosts;
    private LinearMover animator;
    private String[] entryNames;
    private String leftLabel2;
    private int stepCount;
    private String caption;
    private String[] columnLabels;
    public boolean leftSide;
    public boolean firePressed;
    private SteeringMover[] buttons;
    public boolean downPressed;
    public boolean leaving;
    private int cursorX;
    private boolean[] buttonVisible;
    private int cursorY;
    private boolean menuOpen;
    private int charPos;
    public Renderer layout;
    private int[][][] layoutTable;
    private int animFrame2;
    /**
     * Character codes entered in state 102; codeLength is the next free index.
     */
    private int[] codeDigits;
    private int codeLength;
    boolean canContinue2;
    boolean canSkip;
    private boolean dirtyFlag;
    boolean canSelect;
    private String[] playerNames;
    int[] playerScores;
    int lowestScore;
    boolean disabled;
    public int phase;
    public boolean ready;
    private Renderer highlightBox;
    String continueLabel;
    String exitLabel2;
    private int fadeLevel;
    boolean demoMode;

    /**
     * Runs once per frame. Nothing happens while the engine is busy. Loading states (25, 26, 88,
     * 89, 888, 8888, 88888, 888888, 8888888) do all their work in a single call, then clear the
     * selection. Interactive states poll the input flags on every call. States 19, 20 and 999 do
     * nothing.
     */
    public final void updateState() {
        if (!this.engine.busy) {
            switch (state) {
                case 1:
                    setViewPosition(22, 0);
                    // fadeLevel goes up once per unpaused frame until it passes the limit from
                    // layout.step(3, this). Then the flow moves to state 2.
                    if (!paused2 && ++fadeLevel > this.engine.layout.step(3, this)) {
                        setState(2);
                        return;
                    }
                    break;
                case 2:
                    if (!paused2) {
                        // timer adds the engine frame interval, truncated to int, on each unpaused
                        // frame. It moves on once the total reaches 2000.
                        timer = (int) (timer + ((BaseGameCanvas) this.engine).frameInterval);
                        if (timer >= 2000) {
                            setState(16);
                            return;
                        }
                    }
                    break;
                case 4:
                    if (!paused2) {
                        // Slots move while left or fire is held, but the state only advances on
                        // fire once every slot has arrived. Left alone can move slots without
                        // confirming.
                        if (leftSide || firePressed) {
                            updateSlots();
                        }
                        if (allSlotsArrived() && firePressed) {
                            setState(5);
                            return;
                        }
                    }
                    break;
                case 5:
                    if (firePressed || leftSide) {
                        updateSlots();
                        if (allSlotsArrived() && firePressed) {
                            GameCanvas self = this;
                            // paused is cleared here. States 21, 22 and 99 reached from this menu
                            // therefore take their non-paused branch, unless paused is set again
                            // before they run.
                            paused = false;
                            GameCanvas canvas = self;
                            self.menuOpen = false;
                            PagedList menu = self.menu;
                            // The selected item is looked up again for each label, after any
                            // setState call before it. If more than one test matches, the last
                            // setState call decides the state.
                            int index = self.menu.countChecked();
                            PagedList list = menu;
                            if (menu.items[index].equals(self.leftLabel)) {
                                GameCanvas inner = self;
                                if (self.engine.model.muted) {
                                    inner.setState(22);
                                } else {
                                    inner.setState(21);
                                }
                            }
                            PagedList menu1 = self.menu;
                            int index1 = self.menu.countChecked();
                            PagedList list1 = menu1;
                            if (menu1.items[index1].equals(self.noLabel)) {
                                self.setState(99);
                            }
                            PagedList menu2 = self.menu;
                            int index2 = self.menu.countChecked();
                            PagedList list2 = menu2;
                            if (menu2.items[index2].equals(self.continueLabel)) {
                                self.setState(8);
                            }
                            PagedList menu3 = self.menu;
                            int index3 = self.menu.countChecked();
                            PagedList list3 = menu3;
                            if (menu3.items[index3].equals(self.exitLabel2)) {
                                self.setState(6);
                            }
                            PagedList menu4 = self.menu;
                            int index4 = self.menu.countChecked();
                            PagedList list4 = menu4;
                            if (menu4.items[index4].equals(self.leftLabel2)) {
                                self.setState(7);
                            }
                            PagedList menu5 = self.menu;
                            int index5 = self.menu.countChecked();
                            PagedList list5 = menu5;
                            if (menu5.items[index5].equals(self.caption)) {
                                self.exitRequested = true;
                                self.setState(18);
                                self.stepCount = 0;
                            }
                        }
                    }
                    // Leaving or down ends the run even after a selection was made on this frame.
                    if (!leaving && !downPressed) {
                        break;
                    }
                    stopRunning();
                    return;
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
                    stopRunning();
                    return;
                case 7:
                    if (firePressed || leftSide) {
                        updateSlots();
                        if (allSlotsArrived() && firePressed) {
                            setState(5);
                        }
                    }
                    if (leaving || downPressed) {
                        stopRunning();
                    }
                    // highlightBox is flushed on every frame in this state, even after
                    // stopRunning.
                    highlightBox.flush();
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
                    stopRunning();
                    return;
                case 9:
                    // This waits until model.mode is back to 0.
                    if (this.engine.model.mode == 0) {
                        setState(10);
                        return;
                    }
                    break;
                case 10:
                    if (!leaving && !downPressed) {
                        break;
                    }
                    stopRunning();
                    return;
                case 11:
                    if (this.engine.model.mode == 0) {
                        setState(13);
                        return;
                    }
                    break;
                case 12:
                    // State 12 only redirects to 11 and does no work of its own.
                    setState(11);
                    return;
                case 13:
                    // debugMode works as a one-shot trigger: records are saved once and the flag
                    // is cleared. That means the next frame does not save again.
                    if (this.engine.debugMode) {
                        this.engine.repaintNow();
                        saveAllRecords();
                        this.engine.debugMode = false;
                        return;
                    }
                    break;
                case 14:
                    // Only checkStepTrigger runs here; no slot or input handling happens in this
                    // state.
                    checkStepTrigger();
                    return;
                case 15:
                    checkStepTrigger();
                    if (!ready && animator != null) {
                        animator.advance();
                        if (animator.isArrived()) {
                            GameCanvas self = this;
                            // This moves moveAmount from slotValues to slotLevels at the same
                            // index, so their sum stays the same. For example, 10 and 2 with
                            // moveAmount 3 become 7 and 5. Clearing animator below makes the
                            // transfer happen once per animation.
                            this.engine.model.slotValues[self.moveTarget] -= self.moveAmount;
                            self.engine.model.slotLevels[self.moveTarget] += self.moveAmount;
                            if (self.allReady()) {
                                self.bonusReady = true;
                                self.moveTicks = 0;
                                // Sound is switched on, if it was off, before mapKeyCode(1) runs
                                // for a finished level.
                                if (self.engine.screen.levelDone) {
                                    if (!((BaseGameCanvas) self.engine).getSoundEnabled()) {
                                        ((BaseGameCanvas) self.engine).setSoundEnabled(true);
                                    }
                                    self.engine.mapKeyCode(1);
                                }
                            }
                            animator = null;
                        }
                    }
                    break;
                case 16:
                    if (!paused2) {
                        if (firePressed) {
                            updateSlots();
                            if (allSlotsArrived()) {
                                setState(4);
                                return;
                            }
                            break;
                        }
                        // The timeout only counts on frames without fire. A fire press moves slots
                        // instead, and goes to state 4 once every slot has arrived.
                        timer = (int) (timer + ((BaseGameCanvas) this.engine).frameInterval);
                        if (timer >= 2000) {
                            setSlotLayout(6);
                            return;
                        }
                    }
                    break;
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
                    stopRunning();
                    return;
                case 19:
                    return;
                case 20:
                    return;
                case 21:
                    if (firePressed || leftSide) {
                        updateSlots();
                        if (allSlotsArrived() && firePressed) {
                            // paused decides between going back to menu state 5, with the list
                            // scrolled back to its top, and starting a level through 888.
                            if (paused) {
                                setState(5);
                                this.menu.offset = 0;
                                this.menu.rowIndex = 0;
                            } else {
                                setState(888);
                            }
                        }
                    }
                    if (!leaving && !downPressed) {
                        break;
                    }
                    stopRunning();
                    return;
                case 22:
                    if (firePressed || leftSide) {
                        updateSlots();
                        if (allSlotsArrived() && firePressed) {
                            if (paused) {
                                setState(5);
                            } else {
                                // The model is reset only on the non-paused path into 888.
                                this.engine.model.reset();
                                setState(888);
                            }
                        }
                    }
                    if (!leaving && !downPressed) {
                        break;
                    }
                    stopRunning();
                    return;
                case 25:
                    {
                        int stateValue = getStateValue();
                        GameCanvas self = this;
                        if (this.engine.model.getCount() == 0) {
                            if (self.cachedLevels == null) {
                                // The cache is allocated once, sized from levelGrid[0][0].
                                // levelIndex must stay below that size.
                                self.cachedLevels = new int[self.engine.model.levelGrid[0][0]];
                            }
                            self.loadAnimations(self.cachedLevels[self.engine.model.levelIndex]);
                            self.engine.cache.store(self.cachedLevels[self.engine.model.levelIndex]);
                        } else {
                            self.loadAnimations(stateValue);
                            self.engine.cache.store(stateValue);
                        }
                        ((BaseGameCanvas) self.engine).setState(1);
                        // phase is computed before state is set to -1 and before pressOption runs.
                        self.phase = self.findAutoChoice();
                        // -1 matches no case, so updateState does nothing from here until another
                        // caller sets state.
                        self.state = -1;
                        self.engine.pressOption(self.getFrameSize());
                        clearSelection();
                        return;
                    }
                case 26:
                    restartRound();
                    clearSelection();
                    return;
                case 88:
                    {
                        GameCanvas self = this;
                        this.engine.repaintNow();
                        GameCanvas canvas = self;
                        GameCanvas inner = self;
                        self.openMenu(inner.engine.screen.right - inner.buttonOffset, 100, 22, 1, 0, 1, 8);
                        inner.lowerRowPos = new int[2];
                        inner.moveCosts = new int[2];
                        inner.panelX = 0;
                        inner.panelY = 0;
                        inner.disabled = false;
                        inner.demoMode = false;
                        GameCanvas other = inner;
                        // Images, boxes, strings and cursors are loaded before the stored records,
                        // so the records land in an initialised model.
                        inner.enorbusImage = TextUtil.loadImage("/enorbus.png");
                        GameCanvas other4 = other;
                        other.titleImage = TextUtil.loadImage("/title.png");
                        other.backImage = TextUtil.loadImage("/splash.png");
                        other.borderImage = TextUtil.loadImage("/logo001.png");
                        GameCanvas other5 = canvas;
                        canvas.layout = new Renderer(other5.engine.screen.width - 97, other5.engine.screen.height - 80 - 3, 194, 68, false);
                        canvas.buildBoxes();
                        // The screen is repainted between loading steps, so it is redrawn while
                        // the long load goes on.
                        self.engine.repaintNow();
                        self.loadStrings();
                        self.initCursors();
                        self.engine.repaintNow();
                        GameCanvas other6 = self;
                        self.playerNames = other6.loadNames(5);
                        other6.playerScores = other6.loadInts(2, 5);
                        GameModel model = other6.engine.model;
                        int[] values = other6.loadInts(3, 73);
                        GameModel gm = model;
                        // 999 in the first slot marks a stored record
                        if (values[0] == 999) {
                            gm.readPos = 1;
                            gm.stage = values[gm.readPos++];
                            gm.levelIndex = values[gm.readPos++];
                            gm.mode = values[gm.readPos++];
                            gm.score = values[gm.readPos++];
                            gm.coins = values[gm.readPos++];
                            gm.bombs = values[gm.readPos++];
                            gm.keys = values[gm.readPos++];
                            gm.hp = values[gm.readPos++];
                            gm.level = values[gm.readPos++];
                            for (int i = 0; i < gm.slotValues.length; i++) {
                                gm.slotValues[i] = values[gm.readPos++];
                            }
                            for (int i = 0; i < gm.slotCounts.length; i++) {
                                gm.slotCounts[i] = values[gm.readPos++];
                            }
                            for (int i = 0; i < gm.slotLevels.length; i++) {
                                gm.slotLevels[i] = values[gm.readPos++];
                            }
                        }
                        model = other6.engine.model;
                        boolean[] flags = other6.loadFlags(131);
                        GameModel gm1 = model;
                        // flags[0] marks a stored flag record. It is followed by ten single flags
                        // at 1 to 10 and then the ten arrays flagsA to flagsJ. With 131 flags
                        // read, those arrays together may hold at most 120 entries, in this order.
                        if (flags[0]) {
                            gm1.boolPos = 1;
                            gm1.fastMode = flags[gm1.boolPos++];
                            gm1.godMode = flags[gm1.boolPos++];
                            gm1.autoPlay = flags[gm1.boolPos++];
                            gm1.muted = flags[gm1.boolPos++];
                            gm1.showHints = flags[gm1.boolPos++];
                            gm1.locked = flags[gm1.boolPos++];
                            gm1.visited = flags[gm1.boolPos++];
                            gm1.won = flags[gm1.boolPos++];
                            gm1.tutorial = flags[gm1.boolPos++];
                            gm1.checked = flags[gm1.boolPos++];
                            for (int i = 0; i < gm1.flagsA.length; i++) {
                                gm1.flagsA[i] = flags[gm1.boolPos++];
                            }
                            for (int i = 0; i < gm1.flagsB.length; i++) {
                                gm1.flagsB[i] = flags[gm1.boolPos++];
                            }
                            for (int i = 0; i < gm1.flagsC.length; i++) {
                                gm1.flagsC[i] = flags[gm1.boolPos++];
                            }
                            for (int i = 0; i < gm1.flagsD.length; i++) {
                                gm1.flagsD[i] = flags[gm1.boolPos++];
                            }
                            for (int i = 0; i < gm1.flagsE.length; i++) {
                                gm1.flagsE[i] = flags[gm1.boolPos++];
                            }
                            for (int i = 0; i < gm1.flagsF.length; i++) {
                                gm1.flagsF[i] = flags[gm1.boolPos++];
                            }
                            for (int i = 0; i < gm1.flagsG.length; i++) {
                                gm1.flagsG[i] = flags[gm1.boolPos++];
                            }
                            for (int i = 0; i < gm1.flagsH.length; i++) {
                                gm1.flagsH[i] = flags[gm1.boolPos++];
                            }
                            for (int i = 0; i < gm1.flagsI.length; i++) {
                                gm1.flagsI[i] = flags[gm1.boolPos++];
                            }
                            for (int i = 0; i < gm1.flagsJ.length; i++) {
                                gm1.flagsJ[i] = flags[gm1.boolPos++];
                            }
                        }
                        // savedFlags comes from loadProgress, separate from the flag record above.
                        other6.engine.savedFlags = other6.loadProgress();
                        self.engine.repaintNow();
                        loadSpriteRange(1, 3);
                        this.engine.layout.flush();
                        GameCanvas other7 = this;
                        this.engine.repaintNow();
                        other7.engine.repaintNow();
                        other7.prepareMenus();
                        other7.engine.repaintNow();
                        other7.prepareTexts();
                        other7.engine.repaintNow();
                        other7.prepareTables();
                        other7.engine.repaintNow();
                        other7.loadAnimations(0);
                        other7.engine.ensureIntro();
                        other7.engine.repaintNow();
                        // The playfield is reset before the first menu state, 3, is entered.
                        resetPlayfield();
                        setState(3);
                        clearSelection();
                        return;
                    }
                case 89:
                    {
                        // The engine is reset before strings, cursors and the model are rebuilt.
                        // The rebuild follows the same order as the first load in state 88.
                        this.engine.reset();
                        GameCanvas self = this;
                        this.engine.repaintNow();
                        self.loadStrings();
                        self.engine.repaintNow();
                        self.initCursors();
                        self.engine.repaintNow();
                        self.engine.model.init();
                        self.engine.repaintNow();
                        self.prepareMenus();
                        self.engine.repaintNow();
                        self.prepareTexts();
                        self.engine.repaintNow();
                        self.prepareTables();
                        self.engine.repaintNow();
                        self.loadAnimations(0);
                        self.engine.repaintNow();
                        self.engine.ensureIntro();
                        self.engine.repaintNow();
                        this.engine.repaintNow();
                        this.engine.pressOption(4);
                        // state is assigned directly and then set again through setState(5).
                        state = 5;
                        GameCanvas canvas = this;
                        setState(5);
                        // lastState is read after setState(5) to decide the follow-up action.
                        switch (canvas.lastState) {
                            case 1:
                            case 7:
                            case 15:
                                canvas.handleAction();
                                break;
                            case 2:
                            case 21:
                                // At most one of flagG, flagH and flagF changes on each pass:
                                // flagG is cleared first, then flagH, and only when both are clear
                                // is flagF set.
                                if (canvas.flagG) {
                                    canvas.flagG = false;
                                } else if (canvas.flagH) {
                                    canvas.flagH = false;
                                } else {
                                    canvas.flagF = true;
                                }
                                canvas.inGame = false;
                                break;
                            default:
                                break;
                        }
                        clearSelection();
                        return;
                    }
                case 99:
                    {
                        GameCanvas self = this;
                        if (firePressed || self.leftSide) {
                            self.updateSlots();
                            if (self.allSlotsArrived() && self.firePressed) {
                                if (self.paused) {
                                    self.setState(5);
                                } else {
                                    GameCanvas canvas = self;
                                    // canSelect chooses between the confirm path, which sets
                                    // demoMode and goes to 8888, and the cancel path, which goes
                                    // to 100.
                                    if (self.canSelect) {
                                        canvas.confirmed = true;
                                        canvas.demoMode = true;
                                        canvas.setState(8888);
                                        canvas.canSkip = true;
                                    } else {
                                        canvas.cancelled = true;
                                        canvas.canContinue2 = true;
                                        canvas.setState(100);
                                    }
                                }
                            }
                        }
                        if (self.leaving || self.downPressed) {
                            self.stopRunning();
                        }
                        return;
                    }
                case 100:
                    {
                        GameCanvas self = this;
                        if (firePressed || self.leftSide) {
                            self.updateSlots();
                            if (self.allSlotsArrived() && self.firePressed) {
                                // canContinue2 is set by state 99's cancel branch. It sends the
                                // player back to 99; otherwise state 100 returns to 5.
                                if (self.canContinue2) {
                                    self.setState(99);
                                } else {
                                    self.setState(5);
                                }
                            }
                        }
                        if (self.leaving || self.downPressed) {
                            self.stopRunning();
                        }
                        return;
                    }
                case 101:
                    {
                        GameCanvas self = this;
                        if (firePressed || self.leftSide) {
                            self.updateSlots();
                            if (self.allSlotsArrived() && self.firePressed) {
                                // State 88888 resets the playfield and returns to menu state 5.
                                self.setState(88888);
                            }
                        }
                        if (self.leaving || self.downPressed) {
                            self.stopRunning();
                        }
                        return;
                    }
                case 102:
                    {
                        // debugMode acts as a one-shot trigger here too. Each time it is set, one
                        // character is added to the code.
                        if (this.engine.debugMode) {
                            this.engine.repaintNow();
                            codeDigits[codeLength++] = animFrame2;
                            // 65 is the char code of 'A', so each new character starts from 'A'.
                            animFrame2 = 65;
                            // codeLength has just been incremented, so this test is always true.
                            if (codeLength > 0) {
                                for (int i = 0; i < codeDigits.length; i++) {
                                    // Unset entries (0 or -1) become 32, the char code of a space,
                                    // so short names are padded with blanks.
                                    if (codeDigits[i] == 0 || codeDigits[i] == -1) {
                                        codeDigits[i] = 32;
                                    }
                                }
                                // canContinue2 is cleared so that state 100 returns to 5 rather
                                // than to 99.
                                canContinue2 = false;
                                // Only the fifth, last entry is replaced, and only when
                                // lowestScore is higher than it. playerScores and playerNames must
                                // therefore hold at least five entries.
                                if (playerScores[4] < lowestScore) {
                                    playerScores[4] = lowestScore;
                                    // The name is built from the first three code entries, so
                                    // codeDigits needs at least three slots.
                                    playerNames[4] = new StringBuffer().append("").append((char) codeDigits[0]).append((char) codeDigits[1])
                                            .append((char) codeDigits[2]).toString();
                                }
                                // Every pair is compared both ways, and names are swapped with
                                // their scores. This leaves playerScores in descending order with
                                // each name still beside its score. For example, {50,40,30,20,10}
                                // with lowestScore 35 first becomes {50,40,30,20,35} and then
                                // {50,40,35,30,20}.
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
                                saveAllRecords();
                                setState(100);
                                return;
                            }
                            break;
                        }
                        GameCanvas self = this;
                        if (leaving || self.downPressed) {
                            self.stopRunning();
                        }
                        return;
                    }
                case 888:
                    {
                        this.engine.repaintNow();
                        // Records are saved here only when isScrollingRight is set.
                        if (isScrollingRight) {
                            saveAllRecords();
                        }
                        this.engine.repaintNow();
                        GameCanvas self = this;
                        // 130 rows are used. Every row is queued with loadRow, then flushed once,
                        // before any getRow call reads it back.
                        this.textTable = new String[130][];
                        self.layoutTable = new int[130][][];
                        for (int i = 0; i < 130; i++) {
                            self.engine.layout.loadRow(i);
                        }
                        self.engine.layout.flush();
                        for (int i = 0; i < 130; i++) {
                            String[] ss = self.engine.layout.getRow(i);
                            self.layoutTable[i] = self.engine.screen.parse(ss);
                            String[][] textTable = self.textTable;
                            int j = i;
                            String[] ss1 = ss;
                            String[] ss2 = new String[ss.length];
                            for (int k = 0; k < ss1.length; k++) {
                                // The first four characters of each entry are dropped, so every
                                // entry must be at least four characters long. The full strings go
                                // to parse, and only the shortened ones are stored in textTable.
                                ss2[k] = ss1[k].substring(4);
                            }
                            textTable[j] = ss2;
                        }
                        this.engine.repaintNow();
                        startLevel();
                        this.engine.repaintNow();
                        GameCanvas canvas = this;
                        disabled = false;
                        canvas.demoMode = false;
                        ((BaseGameCanvas) canvas.engine).setState(2);
                        canvas.engine.cursor.setIndex(0);
                        // The cursor starts at index 0 and is set to wrap and loop.
                        canvas.engine.cursor.wrap = true;
                        canvas.engine.cursor.loop = true;
                        canvas.engine.cursor.refresh();
                        canvas.engine.cursor.show();
                        this.engine.repaintNow();
                        clearSelection();
                        return;
                    }
                case 999:
                    return;
                case 8888:
                    {
                        GameCanvas self = this;
                        GameCanvas canvas = this;
                        loadSpriteRange(1, 3);
                        canvas.loadSpriteRange(23, 30);
                        canvas.loadSprite(44);
                        canvas.loadSprite(45);
                        canvas.loadSpriteRange(47, 48);
                        canvas.loadSpriteRange(55, 63);
                        canvas.loadSpriteRange(64, 69);
                        canvas.loadSprite(73);
                        canvas.loadSpriteRange(74, 75);
                        canvas.loadSpriteRange(97, 98);
                        canvas.loadSprite(103);
                        GameCanvas inner = self;
                        // Demo mode loads extra sprite groups only for the flagsI entries that are
                        // set.
                        if (self.demoMode) {
                            inner.loadSprite(41);
                            inner.loadSpriteRange(17, 19);
                            if (inner.engine.model.flagsI[1]) {
                                inner.loadSpriteRange(32, 33);
                                inner.loadSpriteRange(20, 22);
                            }
                            if (inner.engine.model.flagsI[6]) {
                                inner.loadSprite(39);
                                inner.loadSpriteRange(14, 16);
                            }
                            if (inner.engine.model.flagsI[4]) {
                                inner.loadSpriteRange(34, 35);
                                inner.loadSpriteRange(5, 7);
                            }
                            if (inner.engine.model.flagsI[5]) {
                                inner.loadSprite(38);
                                inner.loadSpriteRange(11, 13);
                            }
                            inner.engine.layout.clearRows();
                            inner.engine.layout.flush();
                        } else {
                            // Only the sprites for the current mode are loaded. Any mode not
                            // listed, 3 included, uses the default set.
                            switch (inner.engine.model.mode) {
                                case 0:
                                    inner.loadSprite(83);
                                    inner.loadSprite(36);
                                    inner.loadSpriteRange(8, 10);
                                    break;
                                case 1:
                                    inner.loadSprite(79);
                                    inner.loadSpriteRange(32, 33);
                                    inner.loadSpriteRange(20, 22);
                                    break;
                                case 2:
                                    inner.loadSprite(76);
                                    inner.loadSprite(41);
                                    inner.loadSpriteRange(17, 19);
                                    break;
                                case 4:
                                    inner.loadSprite(80);
                                    inner.loadSpriteRange(34, 35);
                                    inner.loadSpriteRange(5, 7);
                                    break;
                                case 5:
                                    inner.loadSprite(77);
                                    // In mode 5 a count of 3 loads the same sprite set as modes 2,
                                    // 7, 9 and 10.
                                    if (inner.engine.model.getCount() == 3) {
                                        inner.loadSprite(41);
                                        inner.loadSpriteRange(17, 19);
                                        break;
                                    }
                                    inner.loadSprite(38);
                                    inner.loadSpriteRange(11, 13);
                                    break;
                                case 6:
                                    inner.loadSprite(78);
                                    inner.loadSprite(81);
                                    inner.loadSprite(82);
                                    inner.loadSprite(39);
                                    inner.loadSpriteRange(14, 16);
                                    break;
                                case 7:
                                    inner.loadSprite(85);
                                    inner.loadSprite(41);
                                    inner.loadSpriteRange(17, 19);
                                    break;
                                case 8:
                                    inner.loadSpriteRange(76, 86);
                                    inner.loadSprite(41);
                                    inner.loadSpriteRange(17, 19);
                                    break;
                                case 9:
                                    inner.loadSprite(85);
                                    inner.loadSprite(41);
                                    inner.loadSpriteRange(17, 19);
                                    break;
                                case 10:
                                    inner.loadSprite(86);
                                    inner.loadSprite(41);
                                    inner.loadSpriteRange(17, 19);
                                    break;
                                default:
                                    inner.loadSpriteRange(76, 86);
                                    inner.loadSprite(41);
                                    inner.loadSpriteRange(17, 19);
                                    break;
                            }
                            inner.loadSpriteRange(88, 91);
                            inner.loadSpriteRange(52, 53);
                            inner.engine.layout.clearRows();
                            inner.engine.layout.flush();
                        }
                        // With demoMode set the flow goes to 101 and then, through 88888, back to
                        // menu state 5. Otherwise state 9 waits for model.mode to return to 0.
                        if (demoMode) {
                            canContinue = true;
                            setState(101);
                            dirtyFlag = false;
                        } else {
                            setState(9);
                        }
                        clearSelection();
                        return;
                    }
                case 88888:
                    resetPlayfield();
                    setState(5);
                    clearSelection();
                    // 888888 loads the sprites this path needs and then moves to state 14.
                    return;
                case 888888:
                    {
                        GameCanvas self = this;
                        loadSpriteRange(1, 3);
                        self.loadSpriteRange(64, 69);
                        self.loadSprite(73);
                        self.loadSprite(74);
                        self.loadSprite(77);
                        self.loadSprite(101);
                        self.loadSprite(103);
                        self.loadSpriteRange(93, 95);
                        self.loadSpriteRange(96, 98);
                        self.loadSpriteRange(61, 63);
                        self.engine.layout.clearRows();
                        self.engine.layout.flush();
                        setState(14);
                        clearSelection();
                        return;
                    }
                case 8888888:
                    startLevel();
                    clearSelection();
                    return;
                default:
                    break;
            }
        }
    }
}
