import javax.microedition.lcdui.Graphics;

/**
 * The hub (GameScreen state 2): lists the categories the model has opened and not yet
 * completed, and the fairy map. Up/down move the avatar, confirm starts the chosen entry: a
 * category through GameCanvas 8888 (its stage track, then the level), the fairy map through
 * GameCanvas 888888. The clear key is left to the pause dialog.
 *
 * The avatar is also the cursor of the stage track (GameCanvas 9 and 11): HudRenderer draws it
 * as owner type 2 from viewSheet/viewColumn.
 */
public final class Sprite {
    public GameScreen engine;
    public int viewSheet;
    public int viewColumn;
    /** The avatar's hop, added to x and y. */
    public int offset;
    /** Fairy 7 is free: a light follows the avatar. */
    public boolean hasLight;
    /** The last play() value: 0 (started) and 2 (resumed) are running, -1 stopped. */
    public int playMode = -1;
    /** An entry was chosen: the hub hands over on the next frame. */
    public boolean pending;
    /** The hub has handed over and takes no key until it is played again. */
    public boolean paused;
    /** The cursor wraps at the ends of the list. */
    public boolean wrap;
    /** The avatar is animated. */
    public boolean loop;

    /** Categories listed, then -1 for the fairy map. */
    private int[] entries = new int[0];
    private int cursor;
    /** The entry under the cursor, kept when the list is rebuilt. */
    private int selected;
    /** A category's story message is being told before the hub hands over. */
    private boolean telling;

    public Sprite(GameScreen engine) {
        this.engine = engine;
    }

    public final void play(int mode) {
        playMode = mode;
        if (mode >= 0) {
            refresh();
            engine.startMusic(engine.gameState.getMusicTrack());
        }
    }

    /** Rebuilds the list: category 0 and 1 open from the start, c >= 2 once c - 1 is completed. */
    public final void refresh() {
        GameModel model = engine.menu;
        int[] list = new int[model.stageCounts.length + 1];
        int n = 0;
        for (int c = 0; c < model.stageCounts.length; c++) {
            if ((c <= 1 || model.completed[c - 1]) && !model.completed[c]) {
                list[n++] = c;
            }
        }
        list[n++] = -1;
        entries = new int[n];
        cursor = 0;
        for (int i = 0; i < n; i++) {
            entries[i] = list[i];
            if (list[i] == selected) {
                cursor = i;
            }
        }
        selected = entries[cursor];
    }

    /** Opens the hub on the category the model is in, after a new game or a continue. */
    public final void show() {
        // A game now exists: the main menu offers to continue it.
        engine.menu.noSavedGame = false;
        selected = engine.menu.category;
        refresh();
        pending = false;
        paused = false;
    }

    /** Per frame, while GameScreen is not paused. */
    public final void update() {
        if (pending) {
            pending = false;
            paused = true;
            // Choosing the fairy map after the category 3 level that made its tutorial due (phase 3)
            // is what the tutorial (GameCanvas.checkStepTrigger) waits for.
            engine.gameState.choiceMade = selected < 0 && engine.gameState.phase == 3;
            engine.gameState.setState(selected >= 0 ? 8888 : 888888);
            engine.setState(3);
        }
    }

    public final void handleInput() {
        if (engine.paused || paused || pending) {
            return;
        }
        int key = engine.pressedEvent;
        if (telling) {
            // Confirm completes the page being typed, then turns it; after the last page the
            // chosen entry starts.
            if (key == 1 || key == 7 || key == 15) {
                if (engine.gameState.isFinished()) {
                    telling = false;
                    pending = true;
                } else {
                    engine.gameState.stepText();
                }
            }
            return;
        }
        switch (key) {
            case 3:
            case 12:
                move(-1);
                break;
            case 4:
            case 18:
                move(1);
                break;
            case 1:
            case 7:
            case 15:
                if (selected >= 0) {
                    engine.menu.category = selected;
                    // A category's story message is told on its first visit.
                    if (!engine.menu.visited[selected]) {
                        engine.gameState.showCategoryStory();
                        // GameCanvas.resumeState finished the last message, so only a new one
                        // is unfinished here.
                        telling = !engine.gameState.isFinished();
                    }
                }
                pending = !telling;
                break;
            default:
                break;
        }
    }

    private void move(int d) {
        int n = entries.length;
        cursor += d;
        if (cursor < 0) {
            cursor = wrap ? n - 1 : 0;
        } else if (cursor >= n) {
            cursor = wrap ? 0 : n - 1;
        }
        selected = entries[cursor];
    }

    public final void draw(Graphics g) {
        DrawUtil screen = engine.background;
        GameModel model = engine.menu;
        GameCanvas canvas = engine.gameState;
        engine.drawOverlay(g);
        TextUtil.drawString(g, canvas.subtitleText, screen.centerX, 16, Graphics.TOP | Graphics.HCENTER, 0);
        int rowHeight = Math.min(26, (screen.height - 90) / entries.length);
        int top = 50;
        for (int i = 0; i < entries.length; i++) {
            int y = top + i * rowHeight;
            int c = entries[i];
            if (i == cursor) {
                screen.fillArea(g, 0x3A004D, 24, y - 2, screen.width - 48, TextUtil.lineHeight() + 4);
            }
            TextUtil.drawString(g, c >= 0 ? canvas.getResourceText(c) : canvas.captionText,
                    screen.centerX, y, Graphics.TOP | Graphics.HCENTER, i == cursor ? 2 : 0);
            // Stages done of the category; coins beside the fairy map.
            String count = c > 0 ? new StringBuffer().append(model.categoryProgress[c]).append("/").append(model.stageCounts[c]).toString()
                    : c < 0 ? String.valueOf(model.coins) : "";
            TextUtil.drawString(g, count, screen.width - 28, y, Graphics.TOP | Graphics.RIGHT, 0);
        }
        draw(g, 36, top + cursor * rowHeight + TextUtil.lineHeight() / 2);
        TextUtil.drawString(g, canvas.selectLabel, 2, screen.height - 2, Graphics.BOTTOM | Graphics.LEFT, 2);
        if (telling) {
            canvas.paintTyping(g);
        }
    }

    /** The avatar at (x, y). */
    public final void draw(Graphics g, int x, int y) {
        offset = loop ? engine.frameCount / 3 % 2 * 2 : 0;
        setViewPosition(1, 3);
        engine.dataStore.drawSprite(g, 2, this, loop ? engine.frameIndex(2, this) : 0, x + offset, y + offset);
        if (hasLight) {
            engine.background.clipToScreen(g);
            g.setColor(0xFFF0A0);
            g.fillArc(x + 10 - offset, y - 14 + offset, 5, 5, 0, 360);
        }
    }

    public final void setViewPosition(int sheet, int column) {
        viewSheet = sheet;
        viewColumn = column;
    }
}
