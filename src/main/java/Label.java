import javax.microedition.lcdui.Graphics;

/**
 * A level (GameScreen state 1). The level's object table puts objects on a grid of cells; the
 * player moves a cursor with the arrows and picks, with fire, the objects listed at the top
 * before the clock runs out. An object that is not listed costs time. A won story level gives
 * the items of the picked objects, its coins and score to the model; a challenge level adds its
 * score to the run.
 *
 * Object table (levels.txt, one block per level id): row 0 is {seconds, coins, score, penalty
 * seconds} with an optional second group of message rows (the tips shown while
 * GameCanvas.phase is 0..2, one more each time an object is found); every further row is one
 * object, {column, row | item, amount, listed (1) or not (0)}.
 *
 * The same instance draws the stage icons of the stage track (drawFrame, drawAnimated) and the
 * burst effect of the fairy map (draw(g, frame, x, y)).
 */
public final class Label {
    private static final int COLUMNS = 6;
    private static final int ROWS = 5;
    private static final int CELL = 36;

    /** 0 while playing; 40 won with its rewards not yet given, 36 won and given; -1 otherwise. */
    public int status = -1;
    /** The level clock; duration is the absolute end time. */
    public PausableTimer clock = new PausableTimer();
    /** Set by the tips while a page points at something: the next listed object blinks. */
    public boolean active;

    private GameScreen engine;
    private int level;
    /** Points carried into this level from the earlier levels of the stage. */
    private int carried;
    private int theme;
    private int cell;
    private int seconds;
    private int coins;
    private int score;
    private int penalty;
    private int[] tips = new int[0];
    /** {column, row, item, amount, listed} */
    private int[][] objects = new int[0][];
    private boolean[] picked = new boolean[0];
    private int targets;
    private int found;
    private int gained;
    private int iconTick;
    private boolean completing;
    private boolean finishedIcon;

    public Label(GameScreen engine) {
        this.engine = engine;
    }

    /** Prepares the level shown next: its id and the points carried into it. */
    public final void init(int level, int carried) {
        this.level = level;
        this.carried = carried;
    }

    public final void setCarried(int carried) {
        this.carried = carried;
    }

    /** Puts the play cursor on a cell; a stage starts on cell 0. */
    public final void select(int i) {
        cell = i;
    }

    public final void setTheme(int i) {
        theme = i;
    }

    /** Reads the level just loaded by GameCanvas.loadObjectTable(id) and starts its clock. */
    public final void setLevel(int id) {
        level = id;
        theme = engine.menu.currentCategory();
        Object[][][] table = engine.gameState.getObjectTable();
        seconds = value(table[0][0][0]);
        coins = value(table[0][0][1]);
        score = value(table[0][0][2]);
        penalty = value(table[0][0][3]);
        tips = new int[table[0].length > 1 ? table[0][1].length : 0];
        for (int i = 0; i < tips.length; i++) {
            tips[i] = value(table[0][1][i]);
        }
        objects = new int[table.length - 1][];
        picked = new boolean[objects.length];
        targets = 0;
        for (int i = 0; i < objects.length; i++) {
            Object[][] row = table[i + 1];
            objects[i] = new int[]{value(row[0][0]), value(row[0][1]), value(row[1][0]), value(row[1][1]), value(row[1][2])};
            if (objects[i][4] == 1) {
                targets++;
            }
        }
        found = 0;
        gained = 0;
        active = false;
        status = 0;
        clock.endTime = GameCanvas.currentTime() + seconds * 1000L;
        clock.accumulated = 0;
        clock.paused = false;
        clock.running = true;
        clock.update();
    }

    /** Per frame, while GameScreen is not paused. */
    public final void update() {
        if (status != 0) {
            return;
        }
        GameCanvas canvas = engine.gameState;
        // The clock stops while a tip is open (showTip) or the game is paused (draw, hide).
        if (clock.paused && !canvas.dirtyFlag) {
            clock.resume();
        }
        clock.update();
        if (!canvas.disabled && canvas.phase >= 0 && canvas.phase <= 2 && !canvas.dirtyFlag
                && canvas.phaseStep < tips.length && found >= canvas.phaseStep) {
            canvas.showTip(tips[canvas.phaseStep]);
            return;
        }
        if (found == targets) {
            clock.pause();
            gained = score + (int) (clock.remaining / 1000);
            if (canvas.disabled) {
                canvas.count++;
                canvas.lowestScore += gained;
                status = 36;
            } else {
                status = 40;
            }
        } else if (clock.remaining == 0) {
            clock.pause();
            status = -1;
        }
    }

    public final void handleInput() {
        if (engine.paused) {
            return;
        }
        GameCanvas canvas = engine.gameState;
        if (canvas.dirtyFlag) {
            canvas.updatePhase();
            return;
        }
        int key = engine.pressedEvent;
        if (status != 0) {
            if (key == 1 || key == 7 || key == 15) {
                leave();
            }
            return;
        }
        switch (key) {
            case 3:
            case 12:
                cell = (cell + (ROWS - 1) * COLUMNS) % (ROWS * COLUMNS);
                break;
            case 4:
            case 18:
                cell = (cell + COLUMNS) % (ROWS * COLUMNS);
                break;
            case 5:
            case 14:
                cell = cell / COLUMNS * COLUMNS + (cell + COLUMNS - 1) % COLUMNS;
                break;
            case 6:
            case 16:
                cell = cell / COLUMNS * COLUMNS + (cell + 1) % COLUMNS;
                break;
            case 1:
            case 7:
            case 15:
                pick();
                break;
            default:
                break;
        }
    }

    private void pick() {
        for (int i = 0; i < objects.length; i++) {
            if (!picked[i] && objects[i][0] + objects[i][1] * COLUMNS == cell) {
                picked[i] = true;
                if (objects[i][4] == 1) {
                    found++;
                } else {
                    clock.accumulated -= penalty * 1000L;
                }
                return;
            }
        }
    }

    /** After the result: the won and lost paths of GameCanvas, then back to GameScreen state 3. */
    private void leave() {
        GameCanvas canvas = engine.gameState;
        if (status == 40) {
            flush();
        }
        if (canvas.disabled) {
            // A challenge run goes on while levels are won and left in recordOrder.
            if (status == 36 && canvas.count <= canvas.recordOrder.length) {
                canvas.update();
            } else {
                canvas.setState(canvas.playerScores[4] < canvas.lowestScore ? 999 : 100);
            }
        } else if (status == 36) {
            canvas.update();
        } else {
            canvas.setState(17);
        }
        engine.setState(3);
    }

    /** Gives a won story level's rewards to the model. */
    public final void flush() {
        GameModel model = engine.menu;
        for (int i = 0; i < objects.length; i++) {
            if (picked[i] && objects[i][4] == 1) {
                model.stock[objects[i][2]] += objects[i][3];
            }
        }
        model.coins += coins;
        model.score += gained;
        model.points = carried + gained;
        // A tutorial level's tips are shown until it is won.
        if (engine.gameState.phase == 0) {
            model.firstTip = false;
        } else if (engine.gameState.phase == 1) {
            model.secondTip = false;
        } else if (engine.gameState.phase == 2) {
            model.thirdTip = false;
        }
        status = 36;
    }

    public final void resume() {
        clock.resume();
    }

    /** The MIDlet is hidden in GameScreen state 1 or 2: stop the clock and wait, as in state 3. */
    public final void hide() {
        clock.pause();
        engine.gameState.inWaitMode = true;
        engine.paused = true;
        engine.gameState.saveMusicState();
    }

    public final void draw(Graphics g) {
        if (engine.paused) {
            clock.pause();
        }
        DrawUtil screen = engine.background;
        GameCanvas canvas = engine.gameState;
        screen.drawGradient(g, 20 + theme * 9, 40 + theme * 37 % 80, 70 + theme * 53 % 110, 0, 0, 0, 0, screen.height);
        // The clock: a bar that empties, and the seconds left.
        int left = (int) ((clock.remaining + 999) / 1000);
        screen.fillArea(g, 0x202020, 10, 6, screen.width - 60, 8);
        screen.fillArea(g, left * 5 > seconds ? 0x60C060 : 0xE04040, 10, 6,
                seconds > 0 ? (int) ((screen.width - 60) * clock.remaining / (seconds * 1000L)) : 0, 8);
        TextUtil.drawString(g, String.valueOf(left), screen.width - 10, 2, Graphics.TOP | Graphics.RIGHT, 0);
        // The listed objects, crossed out once found.
        int x = screen.centerX - (targets - 1) * 17;
        for (int i = 0; i < objects.length; i++) {
            if (objects[i][4] == 1) {
                canvas.drawItemIcon(g, objects[i][2], x, 34);
                TextUtil.drawString(g, String.valueOf(objects[i][2]), x, 42, Graphics.TOP | Graphics.HCENTER, 3);
                if (picked[i]) {
                    screen.clipToScreen(g);
                    g.setColor(0xFFFFFF);
                    g.drawLine(x - 12, 22, x + 12, 46);
                    g.drawLine(x - 12, 46, x + 12, 22);
                }
                x += 34;
            }
        }
        // The grid, its objects and the cursor.
        int x0 = screen.centerX - COLUMNS * CELL / 2;
        int y0 = 64;
        screen.clipToScreen(g);
        g.setColor(0x000000);
        for (int i = 0; i <= COLUMNS; i++) {
            g.drawLine(x0 + i * CELL, y0, x0 + i * CELL, y0 + ROWS * CELL);
        }
        for (int i = 0; i <= ROWS; i++) {
            g.drawLine(x0, y0 + i * CELL, x0 + COLUMNS * CELL, y0 + i * CELL);
        }
        boolean blink = engine.frameCount % 4 < 2;
        boolean marked = false;
        for (int i = 0; i < objects.length; i++) {
            if (!picked[i]) {
                int cx = x0 + objects[i][0] * CELL + CELL / 2;
                int cy = y0 + objects[i][1] * CELL + CELL / 2;
                canvas.drawItemIcon(g, objects[i][2], cx, cy);
                TextUtil.drawString(g, String.valueOf(objects[i][2]), cx + CELL / 2 - 2, cy + CELL / 2 - 1, Graphics.BOTTOM | Graphics.RIGHT, 3);
                if (active && !marked && objects[i][4] == 1) {
                    marked = true;
                    if (blink) {
                        screen.clipToScreen(g);
                        g.setColor(0xFFFFFF);
                        g.drawRect(cx - CELL / 2 + 2, cy - CELL / 2 + 2, CELL - 4, CELL - 4);
                    }
                }
            }
        }
        screen.clipToScreen(g);
        g.setColor(0xFFE080);
        g.drawRect(x0 + cell % COLUMNS * CELL, y0 + cell / COLUMNS * CELL, CELL, CELL);
        g.drawRect(x0 + cell % COLUMNS * CELL + 1, y0 + cell / COLUMNS * CELL + 1, CELL - 2, CELL - 2);
        // Points of the stage (story) or of the run (challenge).
        TextUtil.drawString(g, String.valueOf(canvas.disabled ? canvas.lowestScore : carried),
                screen.centerX, y0 + ROWS * CELL + 6, Graphics.TOP | Graphics.HCENTER, 0);
        if (status != 0) {
            screen.fillArea(g, 0x3A004D, screen.centerX - 90, screen.centerY - 40, 180, 80);
            g.setColor(0xFFFFFF);
            g.drawRect(screen.centerX - 90, screen.centerY - 40, 179, 79);
            String[] lines = canvas.scoreLines;
            int line = status == -1 ? 1 : 0;
            TextUtil.drawString(g, lines != null && line < lines.length ? lines[line] : "",
                    screen.centerX, screen.centerY - 30, Graphics.TOP | Graphics.HCENTER, 0);
            if (status != -1) {
                TextUtil.drawString(g, new StringBuffer().append("+").append(gained).toString(), screen.centerX, screen.centerY - 5, Graphics.TOP | Graphics.HCENTER, 2);
                if (!canvas.disabled) {
                    canvas.paintFrame(g, 1, screen.centerX - 50, screen.centerY + 12, false);
                    TextUtil.drawString(g, new StringBuffer().append("+").append(coins).toString(), screen.centerX, screen.centerY + 17, Graphics.TOP | Graphics.HCENTER, 2);
                }
            }
            TextUtil.drawString(g, canvas.selectLabel, 2, screen.height - 2, Graphics.BOTTOM | Graphics.LEFT, 2);
        }
        canvas.drawPhase(g);
    }

    // --- Stage icons of the stage track (GameCanvas 9 and 11) ---

    /** Frame 1: a later stage, 4: a finished one, 5: the current one. */
    public final void drawFrame(Graphics g, int x, int y, int frame) {
        engine.background.clipToScreen(g);
        g.setColor(frame == 4 ? 0x60C060 : frame == 5 ? 0xFFD040 : 0x505070);
        g.fillArc(x - 10, y - 10, 20, 20, 0, 360);
        g.setColor(frame == 1 ? 0x9090A0 : 0xFFFFFF);
        g.drawArc(x - 10, y - 10, 20, 20, 0, 360);
    }

    /**
     * The current stage, pulsing. After clear() (a finished stage) it plays once from current to
     * finished; then, if another stage follows, the cursor slides on (GameCanvas 11).
     */
    public final void drawAnimated(Graphics g, int x, int y) {
        int length = getFrameCount();
        iconTick++;
        if (completing && iconTick >= length) {
            completing = false;
            finishedIcon = true;
            if (engine.gameState.hasNextStage) {
                engine.gameState.cursorSliding = true;
            }
        }
        drawFrame(g, x, y, finishedIcon ? 4 : 5);
        int r = 10 + iconTick % length * 6 / length;
        g.setColor(0xFFFFFF);
        g.drawArc(x - r, y - r, r * 2, r * 2, 0, 360);
    }

    public final void reset() {
        iconTick = 0;
    }

    /** A stage is finished (GameCanvas 12): its icon plays its change once in state 11. */
    public final void clear() {
        completing = true;
        finishedIcon = false;
        iconTick = 0;
        engine.gameState.animDone = false;
    }

    // --- The burst of the fairy map (GameCanvas 14 and 15) ---

    /** Frames of a burst or an icon change: about 0.6 s at the game's frame interval. */
    public final int getFrameCount() {
        return Math.max(1, (int) (600 / engine.frameInterval));
    }

    public final void draw(Graphics g, int frame, int x, int y) {
        int r = 6 + frame * 30 / getFrameCount();
        engine.background.clipToScreen(g);
        g.setColor(0xFFF0A0);
        g.drawArc(x - r, y - r, r * 2, r * 2, 0, 360);
        // Eight sparks on the ring, 45 degrees apart (0.7 for the diagonals).
        for (int i = 0; i < 8; i++) {
            int dx = i == 2 || i == 6 ? 0 : i < 2 || i > 6 ? 1 : -1;
            int dy = i == 0 || i == 4 ? 0 : i < 4 ? 1 : -1;
            int d = dx != 0 && dy != 0 ? r * 7 / 10 : r;
            g.fillRect(x + dx * d - 1, y + dy * d - 1, 3, 3);
        }
    }

    private static int value(Object o) {
        return ((Integer) o).intValue();
    }
}
