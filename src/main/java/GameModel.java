import javax.microedition.lcdui.Graphics;

/**
 * The player's progress, the level structure and the saved game (GameScreen.menu). In GameScreen
 * states 1 and 2 it also opens and routes the pause dialog that GameCanvas draws and handles.
 *
 * Level structure: short table 11, one row {category, stage, step, level id} per level. Category
 * 0 and 1 are open from the start, category c >= 2 once completed[c - 1].
 */
public final class GameModel {
    private GameScreen engine;

    // The saved game. GameCanvas state 88 reads record 3 (73 ints) and record 4 (131 flags) back
    // into these members in the order getValues() and getFlags() write them.
    public int readPos;
    public int boolPos;
    /** Category C, stage S and step T of the story. */
    public int category;
    public int stage;
    public int step;
    public int score;
    public int coins;
    // Saved ints and flags that no rule of the model uses; reset() clears them and the records keep
    // their places.
    public int bombs;
    public int keys;
    public int hp;
    public int level;
    public boolean won;
    public boolean tutorial;
    public boolean checked;
    public boolean[] flagsE;
    public boolean[] flagsF;
    public boolean[] flagsG;
    public boolean[] flagsH;
    public boolean[] flagsJ;
    /** Item stock and the items given to the fairies, by item id. */
    public int[] stock;
    public int[] collected;
    /** Stage reached, completion and first visit, by category. */
    public int[] categoryProgress;
    public boolean[] completed;
    public boolean[] visited;
    /** Fairy slots that can be rescued now, and those rescued. */
    public boolean[] slotAvailable;
    public boolean[] slotDone;
    public boolean[] gallery;
    public boolean hasBonus;
    /** The challenge entry of the main menu: countAvailable() >= 40. */
    public boolean hasKey;
    /** No saved game yet: true after reset(), false once play has started. */
    public boolean noSavedGame;
    /** Tips still to show: category 2 stage 0 steps 0, 1, 2 (until their level is won), and the fairy map tutorial. */
    public boolean firstTip;
    public boolean secondTip;
    public boolean thirdTip;
    public boolean bonusTip;

    // The level structure from short table 11.
    public int[] stageCounts;
    public int[][] stepCounts;
    public int[][] entries;
    public int groupSize;

    /** Set by isAutoChoice(): this visit of category 2 stage 0 skipped to step 2. */
    public boolean autoChoice;
    /** Story levels finished (stages reached outside category 0). */
    public int levelsDone;
    /** Points of the stage up to its last won level (Label.flush). */
    public int points;
    public int difficulty;
    /** The text row shown by the typewriter. */
    public int messageRow;
    public int pendingState;
    public int selection;
    public int subSelection;
    public int phase;

    private boolean playing;

    public GameModel(GameScreen engine) {
        this.engine = engine;
        init();
        // 16 items, 8 fairy slots and 4 gallery entries, as GameCanvas's item strip, fairy map and
        // gallery index them; the loader needs every array allocated before it runs.
        stock = new int[16];
        collected = new int[16];
        categoryProgress = new int[stageCounts.length];
        completed = new boolean[stageCounts.length];
        visited = new boolean[stageCounts.length];
        slotAvailable = new boolean[8];
        slotDone = new boolean[8];
        gallery = new boolean[4];
        flagsE = new boolean[0];
        flagsF = new boolean[0];
        flagsG = new boolean[0];
        flagsH = new boolean[0];
        flagsJ = new boolean[0];
        reset();
    }

    /** Reads the level structure from short table 11. */
    public final void init() {
        HudRenderer hud = HudRenderer.getInstance();
        hud.queueShortTable(11);
        hud.load();
        short[][] table = hud.getShortTable(11);
        hud.releaseShortTable(11);
        int categories = 0;
        for (int i = 0; i < table.length; i++) {
            if (table[i][0] + 1 > categories) categories = table[i][0] + 1;
        }
        stageCounts = new int[categories];
        for (int i = 0; i < table.length; i++) {
            if (table[i][1] + 1 > stageCounts[table[i][0]]) stageCounts[table[i][0]] = table[i][1] + 1;
        }
        stepCounts = new int[categories][];
        for (int c = 0; c < categories; c++) {
            stepCounts[c] = new int[stageCounts[c]];
        }
        entries = new int[table.length][4];
        for (int i = 0; i < table.length; i++) {
            for (int j = 0; j < 4; j++) {
                entries[i][j] = table[i][j];
            }
            if (table[i][2] + 1 > stepCounts[table[i][0]][table[i][1]]) stepCounts[table[i][0]][table[i][1]] = table[i][2] + 1;
        }
    }

    /** A new game. */
    public final void reset() {
        category = 0;
        stage = 0;
        step = 0;
        score = 0;
        coins = 0;
        bombs = 0;
        keys = 0;
        hp = 0;
        level = 0;
        won = false;
        tutorial = false;
        checked = false;
        for (int i = 0; i < stock.length; i++) {
            stock[i] = 0;
            collected[i] = 0;
        }
        for (int i = 0; i < categoryProgress.length; i++) {
            categoryProgress[i] = 0;
            completed[i] = false;
            visited[i] = false;
        }
        for (int i = 0; i < slotDone.length; i++) {
            slotDone[i] = false;
        }
        for (int i = 0; i < gallery.length; i++) {
            gallery[i] = false;
        }
        hasBonus = false;
        noSavedGame = true;
        firstTip = true;
        secondTip = true;
        thirdTip = true;
        bonusTip = true;
        autoChoice = false;
        points = 0;
        difficulty = 0;
        messageRow = 0;
        selection = -1;
        subSelection = -1;
        phase = 0;
        applyRules();
    }

    /** Record 3: 999, then the ints in the order GameCanvas state 88 reads them. */
    public final int[] getValues() {
        int[] values = new int[73];
        int n = 0;
        values[n++] = 999;
        values[n++] = stage;
        values[n++] = step;
        values[n++] = category;
        values[n++] = score;
        values[n++] = coins;
        values[n++] = bombs;
        values[n++] = keys;
        values[n++] = hp;
        values[n++] = level;
        for (int i = 0; i < stock.length; i++) values[n++] = stock[i];
        for (int i = 0; i < categoryProgress.length; i++) values[n++] = categoryProgress[i];
        for (int i = 0; i < collected.length; i++) values[n++] = collected[i];
        return values;
    }

    /** Record 4: true, then the flags in the order GameCanvas state 88 reads them. */
    public final boolean[] getFlags() {
        applyRules();
        boolean[] flags = new boolean[131];
        int n = 0;
        flags[n++] = true;
        flags[n++] = hasKey;
        flags[n++] = hasBonus;
        flags[n++] = firstTip;
        flags[n++] = noSavedGame;
        flags[n++] = secondTip;
        flags[n++] = thirdTip;
        flags[n++] = bonusTip;
        flags[n++] = won;
        flags[n++] = tutorial;
        flags[n++] = checked;
        boolean[][] arrays = {slotAvailable, slotDone, gallery, visited, flagsE, flagsF, flagsG, flagsH, completed, flagsJ};
        for (int a = 0; a < arrays.length; a++) {
            for (int i = 0; i < arrays[a].length; i++) flags[n++] = arrays[a][i];
        }
        return flags;
    }

    // hasKey, levelsDone and the fairy slots follow from the progress.
    private void applyRules() {
        hasKey = countAvailable() >= 40;
        levelsDone = 0;
        for (int i = 0; i < entries.length; i++) {
            if (entries[i][0] != 0 && isAvailable(i)) levelsDone++;
        }
        // Fairy s can be rescued once category s + 2 is open; fairy 0 has no recipe and no story
        // (GameCanvas indexes them by slot - 1), so it is never offered.
        for (int s = 0; s < slotAvailable.length; s++) {
            slotAvailable[s] = s > 0 && !slotDone[s] && s + 1 < completed.length && completed[s + 1];
        }
    }

    public final int currentCategory() {
        return category;
    }

    /** The level id of the current category, stage and step; -1 if there is none. */
    public final int currentLevelId() {
        for (int i = 0; i < entries.length; i++) {
            if (entries[i][0] == category && entries[i][1] == stage && entries[i][2] == step) return entries[i][3];
        }
        return -1;
    }

    /**
     * Called when a visit of category 2 stage 0 begins: once the tips of its first two steps have
     * been shown, the visit starts at step 2 (if the stage has one).
     */
    public final boolean isAutoChoice() {
        autoChoice = stageCounts.length > 2 && stepCounts[2][0] > 2 && !firstTip && !secondTip;
        return autoChoice;
    }

    public final boolean isAvailable(int i) {
        int c = entries[i][0];
        return c == 0 || completed[c] || entries[i][1] < categoryProgress[c];
    }

    public final int countAvailable() {
        int count = 0;
        for (int i = 0; i < entries.length; i++) {
            if (isAvailable(i)) count++;
        }
        return count;
    }

    /** Starts dialogue row `row` in the typewriter. */
    public final void showMessage(int row) {
        // beginPage reads layoutTable[messageRow], so the row is set first. setPages overwrites the
        // array it gets, hence the copy.
        messageRow = row;
        String[] text = engine.gameState.textTable[row];
        String[] pages = new String[text.length];
        System.arraycopy(text, 0, pages, 0, text.length);
        engine.gameState.setPages(pages);
    }

    /** True while play runs in GameScreen state 1 or 2 (GameCanvas then shows the "menu" soft label). */
    public final boolean isPlaying() {
        return playing;
    }

    /** Play is left (GameCanvas.resumeState on every GameScreen state change): the pause dialog closes with it. */
    public final void refresh() {
        if (playing) {
            playing = false;
            engine.paused = false;
        }
    }

    /** Won results not yet credited: a level won (Label status 40/36) or a stage finished (GameCanvas 11/12). */
    public final int pendingCount() {
        if (engine.state == 1 && (engine.level.status == 40 || engine.level.status == 36)) return 1;
        if (engine.state == 3 && (engine.gameState.state == 11 || engine.gameState.state == 12)) return 1;
        return 0;
    }

    /** Every unpaused frame of GameScreen states 1 and 2. */
    public final void update() {
        GameCanvas canvas = engine.gameState;
        // The hub's update() may have handed over to GameScreen state 3 in this same frame.
        if (!playing && engine.isBusy()) {
            playing = true;
            // The soft keys stand on screen in play (and in the canvas screens after it).
            canvas.setButtons(false, false, true, "", "");
            while (!canvas.allTweensDone()) {
                canvas.updateTweens();
            }
        }
        noSavedGame = false;
        applyRules();
    }

    /** Key frames of GameScreen states 1 and 2: the clear key opens the pause dialog, which then takes the keys. */
    public final void handleInput() {
        GameCanvas canvas = engine.gameState;
        if (engine.paused) {
            canvas.handleInput();
            return;
        }
        if (engine.pressedEvent == 21) {
            canvas.inWaitMode = false;
            canvas.saveMusicState();
            canvas.openPauseMenu();
        }
    }

    /** Paints the pause dialog over the play screen, or the soft label while playing. */
    public final void draw(Graphics g) {
        if (engine.paused) {
            engine.drawOverlay(g);
            engine.gameState.drawScreen(g);
        } else {
            engine.gameState.paintRightLabel(g);
        }
    }
}
