/*
 * Plays the game end to end through a GameDriver: the fairy map's rescue and its coin price, a
 * challenge run that ends in initials and a stored score table, the pause dialog in the hub and in
 * a level, the score table's rank insert, and how a recipe takes items. A test that needs progress
 * first writes the records of the "fairies" store with save, then starts the game, which reads
 * them. Each step sends keys and then waits on state numbers read by reflection: gc is the
 * GameCanvas state and es the GameScreen state.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;

/** The fairy map, the challenge run and its score table, the pause dialog in play. */
public class PlayTest {
    /**
     * An empty score table of five entries, written as record 1 by save when a test does not care
     * about names.
     */
    private static final String[] NO_NAMES = {"---", "---", "---", "---", "---"};
    private final GameDriver d = new GameDriver().keyGap(200);

    /**
     * Stops the driver after every test, so the next test starts a new game against only the
     * records it writes itself.
     */
    @After
    public void stop() {
        d.stop();
    }

    @Test
    public void fairyMapRescueTakesItemsAndCostsCoins() throws IOException {
        int[] stock = new int[16];
        stock[2] = 4;
        // Thirty coins are five more than the rescue price checked below, so after one rescue the
        // player is left with 5 and cannot afford a second.
        save(NO_NAMES, new int[5], 30, stock, 3); // fairies 0, 1, 2 can be rescued
        continueGame();
        d.key(GameDriver.UP); // the list wraps to its last entry, the fairy map
        d.key(GameDriver.FIRE);
        d.waitUntil("fairy map", () -> gc() == 14, 20000);
        // The map shows the player's 30 coins and the price of 25 that a rescue charges.
        assertTrue(d.showsText("30") && d.showsText("25"));
        toFairy(1); // fairy 1 needs 4 of item 2
        d.waitUntil("rescue screen", () -> gc() == 15 && d.showsText("0/4"));
        // The item cursor starts on item 0, so two presses to the right reach item 2, and fire
        // gives all 4 of it.
        d.keys(GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.FIRE);
        Object m = model();
        d.waitUntil("fairy freed", () -> ((boolean[]) d.get(m, "slotDone"))[1], 20000);
        assertEquals(0, ((int[]) d.get(m, "stock"))[2]);
        assertEquals(4, ((int[]) d.get(m, "collected"))[2]);
        d.waitUntil("its story", () -> d.showsText("Fairy 2 story, page 1"));
        // Each fire turns one page of the fairy's story; the loop stops once the map is back, with
        // at most ten presses.
        for (int i = 0; i < 10 && gc() == 15; i++) {
            d.key(GameDriver.FIRE);
        }
        // 30 coins less the price of 25 leaves 5.
        d.waitUntil("25 coins paid", () -> gc() == 14 && d.getInt(m, "coins") == 5);
        toFairy(2); // with 5 coins
        d.waitUntil("the cost explained", () -> d.showsText("You have 5"));
        // After the pause the map is still shown: with 5 coins the rescue screen is not opened.
        d.sleep(500);
        assertEquals(14, gc());
    }

    @Test
    public void challengeRunEndsWithInitialsInTheScoreTable() throws IOException {
        save(NO_NAMES, new int[5], 0, new int[16], 10); // every level open: the challenge entry
        d.start("GameMidlet");
        toMenu();
        ok(GameDriver.DOWN);
        ok(GameDriver.FIRE);
        d.waitUntil("challenge menu", () -> gc() == 99 && d.showsText("High scores"));
        ok(GameDriver.FIRE);
        d.waitUntil("round screen", () -> gc() == 101 && d.showsText("Round 1"), 20000);
        ok(GameDriver.FIRE);
        d.waitUntil("level 1", () -> es() == 1, 20000);
        Object level = d.get(s(), "level");
        int[][] objects = (int[][]) d.get(level, "objects");
        for (int i = 0; i < objects.length; i++) {
            if (objects[i][4] == 1) { // a listed object: move to its cell and pick it
                int cell = d.getInt(level, "cell");
                // The cursor wraps around a grid of 6 columns by 5 rows, so the modulo counts
                // presses forward past the edge. For example, from cell 10 (column 4, row 1) to
                // column 1 takes (1 - 4 + 6) % 6 = 3 presses: 4, 5, 0, 1.
                for (int k = (objects[i][0] - cell % 6 + 6) % 6; k > 0; k--) d.key(GameDriver.RIGHT);
                // The cell is read again for each object, so the rows are counted from wherever
                // the cursor ended after the last pick.
                for (int k = (objects[i][1] - cell / 6 + 5) % 5; k > 0; k--) d.key(GameDriver.DOWN);
                d.key(GameDriver.FIRE);
            }
        }
        // Status 36 is the won state in a challenge level; it is read once every listed object has
        // been picked.
        d.waitUntil("level won", () -> d.getInt(level, "status") == 36);
        // The score is taken here, after the first level, and is later expected both in the score
        // table and in the stored record.
        int score = d.getInt(s(), "gameState.lowestScore");
        assertTrue(score > 0);
        d.key(GameDriver.FIRE);
        // A won round leads back to the round screen with the round count raised to 2.
        d.waitUntil("next round", () -> es() == 3 && gc() == 101, 20000);
        assertEquals(2, d.getInt(s(), "gameState.count"));
        ok(GameDriver.FIRE);
        d.waitUntil("level 2", () -> es() == 1, 20000);
        // Level 2 is left to its clock (about a minute): the run ends when a level is lost.
        d.waitUntil("time is up", () -> d.getInt(d.get(s(), "level"), "status") == -1, 120000);
        d.key(GameDriver.FIRE);
        // Losing a level with a score above the table's lowest entry leads to the new high score
        // screen.
        d.waitUntil("new high score", () -> es() == 3 && gc() == 999, 20000);
        d.key(GameDriver.FIRE);
        d.waitUntil("initials entry", () -> gc() == 102);
        // A, down B, right keeps B; down down D, right keeps D; down x3 G, confirm.
        d.keys(GameDriver.DOWN, GameDriver.RIGHT, GameDriver.DOWN, GameDriver.DOWN, GameDriver.RIGHT,
                GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
        d.waitUntil("score table", () -> gc() == 100 && d.showsText("BDG") && d.showsText(String.valueOf(score)));

        // The restart reads the records back, so the checks below show that the score table
        // survived on storage and not only in memory.
        d.restart();
        assertArrayEquals(new String[]{"BDG", "---", "---", "---", "---"}, names(d.records("fairies").get(0)));
        assertArrayEquals(new int[]{score, 0, 0, 0, 0}, ints(d.records("fairies").get(1), 5));
        toMenu();
        ok(GameDriver.DOWN);
        ok(GameDriver.FIRE);
        d.waitUntil("challenge menu", () -> gc() == 99);
        ok(GameDriver.DOWN);
        ok(GameDriver.FIRE);
        d.waitUntil("score table after a restart", () -> gc() == 100 && d.showsText("BDG")
                && d.showsText(String.valueOf(score)));
    }

    @Test
    public void pauseDialogEntriesInTheHubAndInALevel() throws IOException {
        d.start("GameMidlet");
        toMenu();
        ok(GameDriver.FIRE);
        d.waitUntil("new game", () -> gc() == 22);
        ok(GameDriver.FIRE);
        d.waitUntil("hub", () -> es() == 2 && d.showsText("Where to?"), 20000);
        d.key(GameDriver.CLEAR);
        d.waitUntil("paused in the hub", () -> paused() && d.showsText("Resume"));
        d.key(GameDriver.FIRE); // resume
        d.waitUntil("resumed", () -> !paused() && !d.showsText("Resume"));

        d.key(GameDriver.DOWN); // category 1
        playLevel();
        Object canvas = d.get(s(), "gameState");
        d.key(GameDriver.CLEAR);
        d.waitUntil("paused in a level", () -> paused() && d.showsText("Resume"));
        boolean sound = (Boolean) d.get(s(), "background.soundOn");
        d.keys(GameDriver.DOWN, GameDriver.FIRE, GameDriver.RIGHT); // sound on/off
        d.waitUntil("sound toggled", () -> d.get(s(), "background.soundOn").equals(!sound)
                && d.showsText(sound ? "Sound: off" : "Sound: on"));
        d.keys(GameDriver.CLEAR, GameDriver.DOWN, GameDriver.FIRE); // help pages
        d.waitUntil("help", () -> d.showsText("How to play"));
        d.key(GameDriver.DOWN);
        assertEquals(1, d.getInt(canvas, "helpPage")); // page 2
        d.keys(GameDriver.CLEAR, GameDriver.DOWN, GameDriver.FIRE, GameDriver.FIRE); // leave the level
        d.waitUntil("back in the hub", () -> es() == 2 && !paused() && d.showsText("Fairy map"), 20000);
        assertEquals(1, ints(d.records("fairies").get(2), 4)[3]); // saved in category 1

        d.key(GameDriver.UP); // category 0
        playLevel();
        d.keys(GameDriver.CLEAR, GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN,
                GameDriver.FIRE, GameDriver.FIRE); // quit
        d.waitUntil("main menu", () -> es() == 3 && gc() == 5 && !paused(), 20000);
        assertEquals(0, ints(d.records("fairies").get(2), 4)[3]); // saved on quit
    }

    @Test
    public void scoreTableInsertsAtItsRankAndDropsTheLowest() throws IOException {
        // A full table, ordered from highest score to lowest, so that an insert has to push the
        // last entry out.
        save(new String[]{"AAA", "BBB", "CCC", "DDD", "EEE"}, new int[]{500, 400, 300, 200, 100}, 0, new int[16], 0);
        d.start("GameMidlet");
        toMenu();
        // A run to a chosen score would take minutes of play (the run itself is tested above):
        // the run's score is set and initials entry opened directly.
        Object canvas = d.get(s(), "gameState");
        // Setting the run's score and the state directly stands in for a run played to 350.
        d.set(canvas, "lowestScore", 350);
        d.call(canvas, "setState", 102);
        d.waitUntil("initials entry", () -> gc() == 102);
        // Each letter starts from the one before it. Up leaves A as it is, right keeps A, down
        // gives B, right keeps B, and the third letter starts at B and is confirmed.
        d.keys(GameDriver.UP, GameDriver.RIGHT, GameDriver.DOWN, GameDriver.RIGHT, GameDriver.FIRE); // "ABB"
        d.waitUntil("score table", () -> gc() == 100);
        // 350 ranks third, between 400 and 300; every entry below it moves down one place and EEE
        // at 100 drops off the end.
        String[] names = {"AAA", "BBB", "ABB", "CCC", "DDD"};
        int[] scores = {500, 400, 350, 300, 200};
        assertArrayEquals(names, (String[]) d.get(canvas, "playerNames"));
        assertArrayEquals(scores, (int[]) d.get(canvas, "playerScores"));
        assertArrayEquals(names, names(d.records("fairies").get(0)));
        assertArrayEquals(scores, ints(d.records("fairies").get(1), 5));
    }

    @Test
    public void recipeTakesOnlyRequiredItemsUpToTheirCountAndNeedsThemAll() throws IOException {
        int[] stock = new int[16];
        stock[0] = 10;
        stock[1] = 2;
        stock[3] = 5;
        stock[8] = 1;
        stock[9] = 1;
        stock[10] = 1;
        save(NO_NAMES, new int[5], 50, stock, 3);
        continueGame();
        d.keys(GameDriver.UP, GameDriver.FIRE);
        d.waitUntil("fairy map", () -> gc() == 14, 20000);
        // Fairy 2 needs 6 of item 0, 4 of item 1 and one each of items 8, 9, 10.
        toFairy(2);
        d.waitUntil("rescue screen", () -> gc() == 15);
        Object m = model();
        // Item 0 gives 6 of its 10, item 1 gives both of its 2 though 4 are needed, and items 8, 9
        // and 10 give 1 each.
        int[] give = {3, 0, 1, 8, 9, 10}; // item 3 is not required: it stays
        int[] takes = {0, 6, 2, 1, 1, 1};
        int at = 0;
        for (int i = 0; i < give.length; i++) {
            // The cursor moves one item per key press. Going from item 3 to item 0 takes three
            // presses to the left, then one to the right to reach item 1.
            for (; at != give[i]; at += give[i] > at ? 1 : -1) {
                d.key(give[i] > at ? GameDriver.RIGHT : GameDriver.LEFT);
            }
            d.key(GameDriver.FIRE);
            int item = give[i];
            int n = takes[i];
            d.waitUntil("item " + item + " given", () -> ((int[]) d.get(m, "collected"))[item] == n, 20000);
        }
        d.sleep(500);
        // What is left: 10 - 6 = 4 of item 0, and all 5 of item 3, which was not taken.
        assertArrayEquals(new int[]{4, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, (int[]) d.get(m, "stock"));
        assertArrayEquals(new int[]{6, 2, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0}, (int[]) d.get(m, "collected"));
        d.key(GameDriver.CLEAR);
        d.waitUntil("fairy map", () -> gc() == 14);
        // Item 1 is still 2 short, so the fairy is not freed, stays on offer and costs no coins.
        assertFalse(((boolean[]) d.get(m, "slotDone"))[2]);
        assertTrue(((boolean[]) d.get(m, "slotAvailable"))[2]);
        assertEquals(50, d.getInt(m, "coins"));
        // Fairy 0 has no recipe (no item can fly, so it cannot be freed) and no story: it is never offered.
        assertFalse(((boolean[]) d.get(m, "slotAvailable"))[0]);
    }

    // --- steps ---

    /** A saved game in records 1-5: categories 1..done completed, and a score table. */
    private void save(String[] names, int[] scores, int coins, int[] stock, int done) throws IOException {
        // Each record is written into b, stored, and then b is cleared, so the records are added
        // in order, names first, and are read back by index 0 to 4.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        for (String n : names) o.writeUTF(n);
        record(b);
        for (int x : scores) o.writeInt(x);
        record(b);
        // The indices follow the layout listed here: coins at 5, stock at 10 to 25,
        // categoryProgress at 26 to 36 and collected at 37 to 72.
        int[] v = new int[73]; // GameModel.getValues: 999, stage, step, category, score, coins, 4 more,
        v[0] = 999;            // stock[16], categoryProgress[11], collected[16]
        v[5] = coins;
        System.arraycopy(stock, 0, v, 10, 16);
        // Progress 2 marks a category as finished. With done = 3, entries 27, 28 and 29 are set.
        for (int c = 1; c <= done; c++) v[26 + c] = 2;
        for (int x : v) o.writeInt(x);
        record(b);
        boolean[] f = new boolean[131]; // GameModel.getFlags: true, hasKey, hasBonus, 8 more, fairy
        f[0] = true;                    // slots available[8] and done[8], gallery[4], visited[11], completed[11]
        // The key flag is set only when all ten categories are done, as in the challenge test.
        f[1] = done == 10;
        for (int c = 1; c <= done; c++) {
            // visited[c] sits at 31 + c and completed[c] at 42 + c, after the 31 flags listed
            // above.
            f[31 + c] = true;
            f[42 + c] = true;
        }
        for (boolean x : f) o.writeBoolean(x);
        record(b);
        o.writeLong(0);
        record(b);
    }

    private void record(ByteArrayOutputStream b) {
        d.addRecord("fairies", b.toByteArray());
        // Clearing the buffer keeps each record to its own bytes; without it, every record would
        // also hold all the earlier ones.
        b.reset();
    }

    private void toMenu() {
        d.waitUntil("sound prompt", () -> d.showsText("Enable sound?"), 60000);
        d.key(GameDriver.SOFT_RIGHT);
        // Fire skips the intro screens one by one; the loop gives up after 60 presses, and the
        // wait below reports the failure.
        for (int i = 0; i < 60 && gc() != 5; i++) {
            d.key(GameDriver.FIRE);
        }
        d.waitUntil("main menu", () -> gc() == 5, 20000);
    }

    /** The saved game: Play, then its default entry, keep progress. */
    private void continueGame() {
        d.start("GameMidlet");
        toMenu();
        ok(GameDriver.FIRE);
        // State 21 is the play menu offered when a saved game exists.
        d.waitUntil("play menu", () -> gc() == 21);
        ok(GameDriver.FIRE);
        d.waitUntil("hub", () -> es() == 2 && d.showsText("Where to?"), 20000);
    }

    /** From the hub: the chosen category, its story, stage track and level info, into the level. */
    private void playLevel() {
        // The hub takes fire until it hands over to a GameCanvas screen; then each screen up to
        // the level is confirmed once it is ready.
        for (int i = 0; i < 10 && es() == 2; i++) {
            d.key(GameDriver.FIRE);
        }
        for (int i = 0; i < 10 && es() != 1; i++) {
            ok(GameDriver.FIRE);
        }
        d.waitUntil("level", () -> es() == 1, 20000);
    }

    /** On the fairy map: right to fairy n, confirm. */
    private void toFairy(int n) {
        // At most eight steps to the right, so a slot that is never reached ends the loop, and
        // fire is pressed on whatever slot is selected.
        for (int i = 0; i < 8 && d.getInt(s(), "gameState.selectedSlot") != n; i++) {
            d.key(GameDriver.RIGHT);
        }
        d.key(GameDriver.FIRE);
    }

    /** A key once the screen's iris and soft keys have stopped moving. */
    private void ok(int key) {
        d.waitUntil("screen ready", () -> (Boolean) d.call(d.get(s(), "gameState"), "isReadyToContinue"), 20000);
        d.key(key);
    }

    /**
     * The instance is looked up on every call, so reads made after d.restart() reach the new
     * game's screen and not the old one.
     */
    private Object s() {
        return d.callStatic("BaseGameCanvas", "getInstance");
    }

    private Object model() {
        return d.get(s(), "menu");
    }

    private int gc() {
        return d.getInt(s(), "gameState.state");
    }

    private int es() {
        return d.getInt(s(), "state");
    }

    private boolean paused() {
        return (Boolean) d.get(s(), "paused");
    }

    /**
     * Reads the five UTF names of the score-table record, in the order that save writes them.
     */
    private static String[] names(byte[] r) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(r));
        String[] a = new String[5];
        for (int i = 0; i < 5; i++) a[i] = in.readUTF();
        return a;
    }

    /**
     * Reads the first n ints of a record: the scores, or the leading entries of the values record,
     * where index 3 is the category.
     */
    private static int[] ints(byte[] r, int n) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(r));
        int[] a = new int[n];
        for (int i = 0; i < n; i++) a[i] = in.readInt();
        return a;
    }
}
