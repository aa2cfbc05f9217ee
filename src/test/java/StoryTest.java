import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

/**
 * The story: a new game and its continue, the hub to a stage track and level info, a level won
 * and lost, a story message, hide and show in a level; then the saved record layout and the
 * stage/step advance.
 */
public class StoryTest {
    private static final int FIRE = GameDriver.FIRE;
    private final GameDriver d = new GameDriver().keyGap(200);
    private Object s; // the GameScreen

    @After
    public void stop() {
        d.stop();
    }

    private void waitFor(String what, BooleanSupplier condition) {
        try {
            d.waitUntil(what, condition, 20000);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; GameScreen " + d.get(s, "state") + ", GameCanvas "
                    + d.get(s, "gameState.state") + ", shown " + d.texts());
        }
    }

    private int gc() {
        return d.getInt(s, "gameState.state");
    }

    /** Waits for the state, then for two frames: the work of a loading state, which drops keys, is over. */
    private void waitGc(int state) {
        waitFor("GameCanvas state " + state, () -> d.getInt(s, "state") == 3 && gc() == state);
        d.waitFrames(2);
    }

    private void waitEngine(int state) {
        waitFor("GameScreen state " + state, () -> d.getInt(s, "state") == state);
        d.waitFrames(2);
    }

    private int model(String field) {
        return d.getInt(s, "menu." + field);
    }

    private int[] modelInts(String field) {
        return (int[]) d.get(s, "menu." + field);
    }

    private boolean ready() {
        return (Boolean) d.call(d.get(s, "gameState"), "isReadyToContinue");
    }

    /** Starts or restarts the MIDlet, sound off, to the main menu, and chooses Play: 21 or 22. */
    private int play(boolean restart) {
        if (restart) {
            d.restart();
        } else {
            d.start("GameMidlet");
        }
        d.waitUntil("sound prompt", () -> d.showsText("Enable sound?"), 20000);
        s = d.callStatic("BaseGameCanvas", "getInstance");
        d.key(GameDriver.SOFT_RIGHT);
        waitGc(4); // the intro screens move on by themselves
        waitFor("title open", () -> (Boolean) d.call(d.get(s, "gameState"), "allSlotsArrived"));
        d.key(FIRE);
        waitGc(5);
        waitFor("main menu", this::ready);
        d.key(FIRE); // Play, the first entry
        waitFor("play screen", () -> gc() == 21 || gc() == 22);
        waitFor("play screen ready", this::ready);
        return gc();
    }

    private void newGame() {
        assertEquals("no saved game: new game only", 22, play(false));
        d.key(FIRE);
        waitEngine(2);
    }

    /** New game, category 1 from the hub, its story message paged through: the stage track. */
    private void toTrack() {
        newGame();
        d.keys(GameDriver.DOWN, FIRE);
        waitFor("page 1", () -> d.showsText("page 1"));
        d.key(FIRE);
        waitFor("page 2", () -> d.showsText("page 2"));
        d.key(FIRE);
        waitGc(9);
    }

    /** Writes the five records of a saved game (names, scores, values, flags, time) before start. */
    private void save(int[] values, boolean[] flags) throws IOException {
        for (int r = 1; r <= 5; r++) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(b);
            for (int i = 0; r == 1 && i < 5; i++) o.writeUTF("---");
            for (int i = 0; r == 2 && i < 5; i++) o.writeInt(0);
            for (int i = 0; r == 3 && i < values.length; i++) o.writeInt(values[i]);
            for (int i = 0; r == 4 && i < flags.length; i++) o.writeBoolean(flags[i]);
            if (r == 5) o.writeLong(0);
            d.addRecord("fairies", b.toByteArray());
        }
    }

    private int[] savedValues() throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(d.records("fairies").get(2)));
        int[] v = new int[73];
        for (int i = 0; i < v.length; i++) v[i] = in.readInt();
        return v;
    }

    private boolean[] savedFlags() throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(d.records("fairies").get(3)));
        boolean[] f = new boolean[131];
        for (int i = 0; i < f.length; i++) f[i] = in.readBoolean();
        return f;
    }

    @Test
    public void newGameIsSavedAndARestartContinuesIt() throws IOException {
        newGame();
        int[] progress = (int[]) d.call(d.get(s, "menu"), "getValues");
        assertEquals(999, savedValues()[0]);
        assertTrue(savedFlags()[0]);
        assertEquals("Continue offered after a restart", 21, play(true));
        d.key(FIRE); // entry 1, continue, is chosen by default
        waitEngine(2);
        assertArrayEquals(progress, (int[]) d.call(d.get(s, "menu"), "getValues"));
    }

    @Test
    public void hubOpensAStageTrackAndItsLevelInfo() {
        toTrack();
        assertEquals(1, model("category"));
        assertEquals(0, model("stage"));
        d.freshFrame();
        // The soft key labels too, though the hub handed over in the frame it ran.
        assertTrue(d.text(), d.showsText("Category 1 name") && d.showsText("Return"));
        d.key(FIRE);
        waitGc(10);
        d.freshFrame();
        assertTrue(d.text(), d.showsText("Level 1 of 2") && d.showsText("Start"));
        assertEquals(4, d.getInt(s, "level.level")); // table 11: category 1, stage 0, step 0
    }

    @Test
    public void wonLevelsLeadToTheNextLevelThenTheStageTrackAndASave() throws IOException {
        toTrack();
        d.key(FIRE);
        waitGc(10);
        d.key(FIRE);
        waitEngine(1);
        // Level 4 lists item 0 x2 at column 1 row 0 and item 2 at column 1 row 4; the cursor is at 0.
        d.keys(GameDriver.RIGHT, FIRE, GameDriver.UP, FIRE);
        waitFor("won", () -> d.getInt(s, "level.status") == 40);
        d.key(FIRE);
        waitGc(10);
        assertEquals(1, model("step"));
        assertEquals(2, modelInts("stock")[0]);
        assertEquals(1, modelInts("stock")[2]);
        assertEquals(11, model("coins"));
        d.key(FIRE);
        waitEngine(1);
        assertEquals(5, d.getInt(s, "level.level"));
        // Level 5 lists cells (4,4) and (3,2); the cursor is still on (1,4).
        d.keys(GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.RIGHT, FIRE, GameDriver.UP, GameDriver.UP,
                GameDriver.LEFT, FIRE);
        waitFor("won", () -> d.getInt(s, "level.status") == 40);
        d.key(FIRE);
        waitGc(11); // through 12
        assertEquals(1, model("step"));
        assertEquals(0, model("stage"));
        d.key(FIRE);
        waitGc(13);
        waitFor("saved", () -> {
            try {
                return savedValues()[1] == 1; // the stage
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals(1, modelInts("categoryProgress")[1]);
        d.key(FIRE);
        waitEngine(2);
    }

    @Test
    public void lostLevelOffersTheRetry() throws IOException {
        // A saved game in category 10, stage 1 (visited, category 9 completed): its level 40 has
        // 34 seconds and five unlisted objects that cost 5 seconds each.
        int[] values = new int[73];
        values[0] = 999;
        values[3] = 10; // the category
        values[26 + 10] = 1; // its stage reached
        boolean[] flags = new boolean[131];
        flags[0] = true;
        flags[31 + 10] = true; // visited
        flags[42 + 9] = true; // completed
        save(values, flags);
        assertEquals(21, play(false));
        d.key(FIRE);
        waitEngine(2);
        d.key(FIRE);
        waitGc(9);
        d.key(FIRE);
        waitGc(10);
        d.key(FIRE);
        waitEngine(1);
        assertEquals(40, d.getInt(s, "level.level"));
        // The unlisted objects are at cells 9, 19, 27, 28 and 29 (column + 6 * row).
        int right = GameDriver.RIGHT;
        int down = GameDriver.DOWN;
        d.keys(right, right, right, down, FIRE, down, down, GameDriver.LEFT, GameDriver.LEFT, FIRE,
                down, right, right, FIRE, right, FIRE, right, FIRE);
        waitFor("lost", () -> d.getInt(s, "level.status") == -1);
        d.key(FIRE);
        waitGc(17);
        d.key(FIRE);
        waitGc(9);
        assertEquals(1, model("stage"));
    }

    @Test
    public void storyMessageIsTypedOutPageByPageOnTheFirstVisitOnly() {
        newGame();
        d.keys(GameDriver.DOWN, FIRE);
        waitFor("page 1 being typed", () -> {
            String t = d.text();
            return t.contains("Story mess") && !t.contains("page 1");
        });
        waitFor("page 1", () -> d.showsText("page 1"));
        d.key(FIRE);
        waitFor("page 2 alone", () -> {
            String t = d.text();
            return t.contains("page 2") && !t.contains("page 1");
        });
        assertEquals(2, d.getInt(s, "state")); // the hub waits for the last page to be turned
        d.key(FIRE);
        waitGc(9);
        d.key(GameDriver.CLEAR); // back to the hub, and into category 1 again: no message now
        waitEngine(2);
        d.key(FIRE);
        waitGc(9);
    }

    @Test
    public void hidingPausesALevelAndShowingResumesIt() {
        toTrack();
        d.key(FIRE);
        waitGc(10);
        d.key(FIRE);
        waitEngine(1);
        d.key(GameDriver.RIGHT);
        d.display().callSerially(() -> d.call(s, "hideNotify"));
        d.sync();
        assertTrue((Boolean) d.get(s, "paused"));
        long left = (Long) d.get(s, "level.clock.remaining");
        d.sleep(3000);
        d.display().callSerially(() -> d.call(s, "showNotify"));
        d.sync();
        d.freshFrame();
        assertTrue("still paused after showing", (Boolean) d.get(s, "paused"));
        d.key(FIRE);
        waitFor("resumed", () -> !(Boolean) d.get(s, "paused"));
        waitFor("clock running", () -> (Long) d.get(s, "level.clock.remaining") < left);
        assertTrue("hidden time not charged", (Long) d.get(s, "level.clock.remaining") > left - 2000);
        d.key(FIRE); // the listed object at column 1 row 0
        waitFor("picked", () -> d.getInt(s, "level.found") == 1);
        assertEquals(0, d.getInt(s, "level.status"));
    }

    @Test
    public void savedRecordsAreReadBackInTheOrderTheyAreWritten() throws IOException {
        int[] values = new int[73];
        boolean[] flags = new boolean[131];
        values[0] = 999;
        flags[0] = true;
        for (int i = 1; i < 53; i++) {
            values[i] = i; // all different, so a read out of order shows
            flags[i] = i % 3 != 0;
        }
        save(values, flags);
        d.start("GameMidlet");
        d.waitUntil("sound prompt", () -> d.showsText("Enable sound?"), 20000);
        s = d.callStatic("BaseGameCanvas", "getInstance");
        Object m = d.get(s, "menu");
        assertArrayEquals(values, (int[]) d.call(m, "getValues"));
        boolean[] read = (boolean[]) d.call(m, "getFlags");
        for (int i = 0; i < flags.length; i++) {
            // hasKey (1) and the fairy slots (11..18) are written as the model's rules give them.
            if (i != 1 && (i < 11 || i > 18)) {
                assertEquals("flag " + i, flags[i], read[i]);
            }
        }
        // The game's own save writes the same, and a restart restores every member.
        d.call(d.get(s, "gameState"), "saveAllRecords");
        assertArrayEquals(values, savedValues());
        assertArrayEquals(read, savedFlags());
        d.restart();
        d.waitUntil("sound prompt", () -> d.showsText("Enable sound?"), 20000);
        s = d.callStatic("BaseGameCanvas", "getInstance");
        m = d.get(s, "menu");
        assertArrayEquals(values, (int[]) d.call(m, "getValues"));
        assertArrayEquals(read, (boolean[]) d.call(m, "getFlags"));
    }

    @Test
    public void stageAndStepAdvanceWithinTheirBounds() {
        d.start("GameMidlet");
        d.waitUntil("sound prompt", () -> d.showsText("Enable sound?"), 20000);
        s = d.callStatic("BaseGameCanvas", "getInstance");
        Object m = d.get(s, "menu");
        Object canvas = d.get(s, "gameState");
        d.set(s, "paused", true); // the loop leaves GameCanvas alone while its rules are called here
        // Category 1 has 2 stages of 2 steps (table 11). Progress is set by reflection: its last
        // stage is four won levels away.
        d.set(m, "category", 1);
        d.call(canvas, "checkAdvance");
        assertEquals("not at the last step", 0, model("stage"));
        d.call(canvas, "update");
        assertEquals(1, model("step"));
        assertEquals(10, gc()); // the next level's info
        d.call(canvas, "update");
        assertEquals("the step stays at the last", 1, model("step"));
        assertEquals(12, gc()); // the stage track
        d.call(canvas, "checkAdvance");
        assertEquals(1, model("stage"));
        assertEquals(1, modelInts("categoryProgress")[1]);
        assertFalse(((boolean[]) d.get(m, "completed"))[1]);
        d.call(canvas, "checkAdvance");
        assertEquals(2, model("stage"));
        assertTrue("last stage: category completed", ((boolean[]) d.get(m, "completed"))[1]);
        // Category 0 (4 steps) never advances: its progress starts over.
        d.set(m, "category", 0);
        d.set(m, "stage", 0);
        d.set(m, "step", 3);
        modelInts("categoryProgress")[0] = 1;
        d.call(canvas, "checkAdvance");
        assertEquals(0, model("stage"));
        assertEquals(0, modelInts("categoryProgress")[0]);
    }
}
