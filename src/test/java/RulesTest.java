import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that the jobs rest on, in the game's own classes: text wrapping, the text boxes, the
 * paged list and the main menu's cursor, the movers and the level clock. The game is started
 * once behind its guard (the font, the frame interval and the clock's time come from it); the
 * classes are then called by reflection in the game's class loader.
 */
public class RulesTest {
    private static final GameDriver d = new GameDriver().keyGap(200).timeout(20000);
    private static Object screen;

    @BeforeClass
    public static void start() {
        d.start("GameMidlet");
        d.waitUntil("sound prompt", () -> d.showsText("Enable sound?"), 20000);
        screen = d.callStatic("BaseGameCanvas", "getInstance");
    }

    @AfterClass
    public static void stop() {
        d.stop();
    }

    private static Object make(String cls, Class<?>[] types, Object... args) {
        try {
            return d.type(cls).getConstructor(types).newInstance(args);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String[] wrap(String s, int width) {
        return (String[]) d.callStatic("TextUtil", "wrapLines", s, width, 0);
    }

    private static int width(String s) {
        return (Integer) d.callStatic("TextUtil", "stringWidth", s);
    }

    // ---- TextUtil.wrapLines ----

    @Test
    public void wrapBreaksAfterTheLastSpaceThatFits() {
        String[] lines = wrap("one two three four", width("one two thr"));
        assertArrayEquals(new String[] {"one two", "three four"}, lines);
    }

    @Test
    public void wrapBreaksAtEverySlash() {
        int wide = width("first line") * 4;
        assertArrayEquals(new String[] {"first line", "second", "", "fourth"},
                wrap("first line/second//fourth", wide));
    }

    @Test(timeout = 20000)
    public void wrapBreaksBetweenCharactersWhereThereAreNoSpaces() {
        String chinese = "\u5c0f\u7cbe\u7075\u5728\u68ee\u6797\u91cc\u5bfb\u627e\u9b54\u6cd5\u82b1";
        int w = width(chinese.substring(0, 4));
        assertTrue("a Chinese character has a width", w > 0);
        String[] lines = wrap(chinese, w);
        assertEquals(3, lines.length);
        assertEquals(chinese, String.join("", lines));
        // An over-long word after a space goes to its own lines, cut between characters.
        String text = "go abcdefghijklmnopqrstuvwxyz";
        w = width("abcdefgh");
        lines = wrap(text, w);
        assertEquals("go", lines[0]);
        StringBuilder rest = new StringBuilder();
        for (String line : lines) {
            assertTrue("'" + line + "' fits in " + w, width(line) <= w);
            assertFalse("'" + line + "' is not empty", line.isEmpty());
        }
        for (int i = 1; i < lines.length; i++) {
            rest.append(lines[i]);
        }
        assertEquals("abcdefghijklmnopqrstuvwxyz", rest.toString());
        // A width narrower than one character still ends: one character a line.
        assertArrayEquals(new String[] {"a", "b", "c"}, wrap("abc", 1));
    }

    // ---- Renderer ----

    private static Object box(int w, int h) {
        Class<?> i = int.class;
        return make("Renderer", new Class<?>[] {i, i, i, i, boolean.class}, 10, 20, w, h, false);
    }

    @Test
    public void boxBreaksAtSlashesAndWrapsWithinItsPadding() {
        String line = "wide enough text";
        int inner = width(line);
        Object b = box(inner + 8, 100); // padLeft 4 + padRight 4: exactly room for the line
        d.call(b, "setText", line + "/next", 0, 2);
        assertArrayEquals(new String[] {line, "next"}, (String[]) d.get(b, "lines"));
        b = box(inner + 7, 100); // one pixel short once the padding is taken off
        d.call(b, "setText", line, 0, 2);
        assertArrayEquals(new String[] {"wide enough", "text"}, (String[]) d.get(b, "lines"));
    }

    @Test
    public void boxScrollStopsAtBothEnds() {
        int lh = (Integer) d.callStatic("TextUtil", "lineHeight");
        Object b = box(200, lh * 3); // three lines visible
        d.call(b, "setText", "1/2/3/4/5", 0, 2);
        d.call(b, "scroll", -1);
        assertEquals(0, d.getInt(b, "topLine"));
        d.call(b, "scroll", 1);
        d.call(b, "scroll", 1);
        assertEquals(2, d.getInt(b, "topLine"));
        d.call(b, "scroll", 1); // the last line is already at the bottom
        assertEquals(2, d.getInt(b, "topLine"));
        d.call(b, "scroll", -1);
        assertEquals(1, d.getInt(b, "topLine"));
        // A text shorter than the box does not scroll at all.
        d.call(b, "setText", "1/2", 0, 2);
        d.call(b, "reset");
        d.call(b, "scroll", 1);
        assertEquals(0, d.getInt(b, "topLine"));
    }

    @Test
    public void creditsFlushMovesUpUntilAllHavePassedThenStartsAgain() {
        int lh = (Integer) d.callStatic("TextUtil", "lineHeight");
        Object b = box(200, 50);
        d.call(b, "setText", "a/b/c", 1, 2);
        int pass = 50 + 3 * lh; // the box's height, then the three lines
        for (int i = 1; i <= pass; i++) {
            d.call(b, "flush");
            assertEquals(i, d.getInt(b, "offset"));
        }
        d.call(b, "flush");
        assertEquals(0, d.getInt(b, "offset"));
    }

    // ---- PagedList and the main menu's cursor ----

    @Test
    public void listTakesUpToItsCapacityAndCountsCheckedUpToTheCursor() {
        Class<?> i = int.class;
        Object list = make("PagedList", new Class<?>[] {i, i, i, i, i, i, i}, 0, 100, 22, 0, 0, 1, 3);
        for (String s : new String[] {"a", "b", "c", "d"}) {
            d.call(list, "add", s, true);
        }
        assertEquals(3, d.getInt(list, "itemCount"));
        assertArrayEquals(new String[] {"a", "b", "c"}, (String[]) d.get(list, "texts"));
        d.set(list, "limit", 0);
        assertEquals(0, d.call(list, "countChecked"));
        d.set(list, "limit", 2);
        assertEquals(2, d.call(list, "countChecked"));
        d.set(list, "limit", 5); // beyond the items: every item
        assertEquals(3, d.call(list, "countChecked"));
    }

    /** Presses a key and waits until the game loop has taken it. */
    private static void press(int key) {
        d.key(key);
        d.waitUntil("key taken", () -> d.getInt(screen, "pressedEvent") == -1
                && d.getInt(screen, "releasedEvent") == -1);
    }

    private static void assertWindow(Object menu, int index, int limit) {
        assertEquals("cursor", limit, d.getInt(menu, "limit"));
        assertEquals("selected entry", limit, d.call(menu, "countChecked"));
        assertEquals("first visible entry", index, d.getInt(menu, "index"));
        d.freshFrame();
        List<String> shown = d.texts();
        String[] texts = (String[]) d.get(menu, "texts");
        int pageCount = d.getInt(menu, "visibleRows");
        for (int k = 0; k < texts.length; k++) {
            boolean visible = k >= index && k < index + pageCount;
            if (visible || !texts[k].equals("Exit")) { // "Exit" is also the right soft label
                assertEquals(texts[k] + " shown " + shown, visible, shown.contains(texts[k]));
            }
        }
    }

    @Test(timeout = 120000)
    public void mainMenuCursorScrollsTheWindowAndStopsAtBothEnds() {
        Object canvas = d.get(screen, "gameState");
        press(GameDriver.SOFT_RIGHT); // sound off; logos and title are skipped with fire
        d.waitUntil("main menu", () -> {
            int st = d.getInt(canvas, "state");
            if (st == 1 || st == 2 || st == 16 || st == 4) {
                d.key(GameDriver.FIRE);
            }
            return st == 5;
        }, 60000);
        d.waitUntil("menu takes input", () -> (Boolean) d.call(canvas, "isReadyToContinue"));
        Object menu = d.get(canvas, "menu");
        int count = d.getInt(menu, "itemCount");
        int pageCount = d.getInt(menu, "visibleRows");
        assertTrue(count + " entries, " + pageCount + " visible", count > pageCount && count > 4);
        assertWindow(menu, 0, 0);
        for (int k = 1; k < count; k++) { // down (event 4): the window follows the cursor down
            press(GameDriver.DOWN);
            assertWindow(menu, Math.max(0, k - pageCount + 1), k);
        }
        press(GameDriver.DOWN); // at the last entry: no wrap
        assertWindow(menu, count - pageCount, count - 1);
        for (int k = count - 2; k >= 0; k--) { // up (event 3): the window moves only at its top
            press(GameDriver.UP);
            assertWindow(menu, Math.min(k, count - pageCount), k);
        }
        press(GameDriver.UP); // at the first entry: no wrap
        assertWindow(menu, 0, 0);
    }

    // ---- LinearMover and SteeringMover ----

    /** Start points around (120, 160): the four axes, the four diagonals and two off-axis. */
    private static final int[][] FROM = {
        {120, 100}, {120, 220}, {60, 160}, {180, 160},
        {70, 110}, {170, 110}, {70, 210}, {170, 210}, {30, 135}, {150, 250},
    };

    @Test
    public void linearMoverArrivesExactlyFromEachDirection() {
        Class<?> i = int.class;
        for (int[] p : FROM) {
            if (p[1] == 160) {
                continue; // a LinearMover needs a change in y (its slope divides by it)
            }
            Object m = make("LinearMover", new Class<?>[] {d.type("GameScreen"), i, i, i, i, i},
                    screen, 120, 160, p[0], p[1], 120);
            String from = "from " + p[0] + "," + p[1];
            int steps = 0;
            while (!(Boolean) d.call(m, "isArrived")) {
                assertTrue(from + " within 100 steps", ++steps <= 100);
                d.call(m, "advance");
                int x = d.getInt(m, "posX");
                int y = d.getInt(m, "posY");
                assertTrue(from + ": x " + x + " on the way", (x - p[0]) * (x - 120) <= 0);
                assertTrue(from + ": y " + y + " on the way", (y - p[1]) * (y - 160) <= 0);
            }
            assertEquals(from, 120, d.call(m, "getX"));
            assertEquals(from, 160, d.call(m, "getY"));
            assertTrue(from + " took steps", steps > 2);
        }
    }

    @Test
    public void steeringMoverArrivesExactlyFromEachDirection() {
        Class<?> i = int.class;
        for (int speed : new int[] {80, 150}) { // the tweens' and the iris slots' speeds
            for (int[] p : FROM) {
                Object m = make("SteeringMover", new Class<?>[] {d.type("GameScreen"), i, i, i, i, i},
                        screen, 120, 160, p[0], p[1], speed);
                String from = "speed " + speed + " from " + p[0] + "," + p[1];
                int dist = Math.max(Math.abs(p[0] - 120), Math.abs(p[1] - 160));
                int steps = 0;
                while (!(Boolean) d.call(m, "isArrived")) {
                    assertTrue(from + " within 100 steps", ++steps <= 100);
                    d.call(m, "move");
                    int now = Math.max(Math.abs(d.getInt(m, "posX") - 120), Math.abs(d.getInt(m, "posY") - 160));
                    assertTrue(from + ": no step away from the target", now <= dist);
                    dist = now;
                }
                assertEquals(from, 120, d.call(m, "getX"));
                assertEquals(from, 160, d.call(m, "getY"));
                assertEquals(from, -1, d.call(m, "getDirection"));
                assertTrue(from + " took steps", steps > 2);
            }
        }
    }

    // ---- PausableTimer ----

    @Test
    public void timerCountsDownHoldsWhilePausedAndResumesWhereItStopped() {
        Object t = make("PausableTimer", new Class<?>[0]);
        long now = (Long) d.callStatic("GameCanvas", "currentTime");
        assertTrue("the clock runs behind the guard", now > 0);
        d.set(t, "endTime", now + 5000); // as Label.setLevel starts a level's clock
        d.set(t, "running", true);
        d.call(t, "update");
        long first = (Long) d.get(t, "remaining");
        assertTrue(first + " of 5000", first > 4000 && first <= 5000);
        d.sleep(600);
        d.call(t, "update");
        long running = (Long) d.get(t, "remaining");
        assertTrue(first + " -> " + running + " after 600 ms", first - running >= 550 && first - running < 2000);
        d.call(t, "pause");
        d.sleep(1000);
        d.call(t, "update");
        assertEquals("held while paused", running, d.get(t, "remaining"));
        d.call(t, "resume");
        d.call(t, "update");
        long resumed = (Long) d.get(t, "remaining");
        assertTrue(running + " -> " + resumed + ": the paused span is added back", running - resumed < 500);
        d.set(t, "endTime", now - 1000); // past its end: zero, never below
        d.call(t, "update");
        assertEquals(0L, d.get(t, "remaining"));
    }
}
