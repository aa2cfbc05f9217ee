/*
 * Drives the game MIDlet through a GameDriver and checks the path from the sound prompt, through
 * the intro screens and the title, to the main menu and the screens its entries open. Each test
 * starts the MIDlet, sends keys, and reads fields by path from the gameState of the BaseGameCanvas
 * instance, comparing its numeric state and flags with expected values. The helpers are used in a
 * fixed order: toMenu, then select, then a key, then settle. settle waits for a state and for its
 * slides to finish, so that no key lands mid-transition. saveGame fills the "fairies" record store
 * before a start, and stop restores System.err and stops the driver after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** The sound prompt, the intro screens, the title and the main menu with its entries. */
public class MenuTest {
    /**
     * Each test instance gets its own driver, with 200 ms between keys, a 20 s limit on every
     * wait, and the JAD path passed as startup arguments.
     */
    private final GameDriver d = new GameDriver().keyGap(200).timeout(20000)
            .args("--propertiesjad", "target/classes/fairies.jad");
    /**
     * Kept so that stop can put System.err back after the link test replaces it.
     */
    private final PrintStream err = System.err;

    @After
    public void stop() {
        System.setErr(err);
        d.stop();
    }

    private Object gc() {
        // Looked up afresh on each call rather than cached, so it follows a restart of the MIDlet
        // within one test.
        return d.get(d.callStatic("BaseGameCanvas", "getInstance"), "gameState");
    }

    private int state() {
        return d.getInt(gc(), "state");
    }

    private boolean is(String field) {
        return (Boolean) d.get(gc(), field);
    }

    private boolean soundOn() {
        return (Boolean) d.get(d.callStatic("BaseGameCanvas", "getInstance"), "background.soundOn");
    }

    /** Waits for GameCanvas state st with its iris and soft keys at rest. */
    private void settle(int st) {
        d.waitUntil("state " + st, () -> state() == st);
        // Reaching the state alone is not enough, because keys sent before isReadyToContinue turns
        // true are ignored, as aKeyPressedMidSlideChangesNoState checks.
        d.waitUntil("slides of " + st, () -> (Boolean) d.call(gc(), "isReadyToContinue"));
    }

    /** Starts the MIDlet, answers the sound prompt and skips the logos (any key) and the title. */
    private void toMenu(int promptKey) {
        d.start("GameMidlet");
        d.waitUntil("sound prompt", () -> d.showsText("Enable sound?"));
        d.key(promptKey);
        // Presses RIGHT on every poll until state 4 appears, so each logo screen is skipped as
        // soon as it takes a key.
        d.waitUntil("logos skipped", () -> {
            if (state() == 4) {
                return true;
            }
            d.key(GameDriver.RIGHT);
            return false;
        });
        // FIRE is sent only once the title iris is open, since an earlier key would not count.
        d.waitUntil("title iris open", () -> (Boolean) d.call(gc(), "allSlotsArrived"));
        d.key(GameDriver.FIRE);
        settle(5);
    }

    /** Menu entries as they stand now. */
    private List<Object> entries() {
        Object[] texts = (Object[]) d.get(gc(), "menu.texts");
        // The texts array can hold more slots than are in use, so only the first itemCount entries
        // are returned.
        return Arrays.asList(texts).subList(0, d.getInt(gc(), "menu.itemCount"));
    }

    /** Moves the menu cursor down from the first entry to the entry labelled label. */
    private void select(String label) {
        // Counts DOWN presses from the first entry, so this is only correct when the cursor starts
        // there, as it does right after toMenu.
        int n = entries().indexOf(label);
        assertTrue(label + " in " + entries(), n >= 0);
        for (int i = 0; i < n; i++) {
            d.key(GameDriver.DOWN);
        }
        // The menu's countChecked must equal the index; for example, an entry at index 4 needs
        // four DOWN presses and a count of 4.
        d.waitUntil(label + " selected", () -> n == (Integer) d.call(d.get(gc(), "menu"), "countChecked"));
    }

    /** A saved game (records 1-5 of "fairies", read back by GameCanvas state 88) with the gallery earned. */
    private void saveGame(boolean hasKey) throws IOException {
        // Each stream becomes one record, added in the order names, scores, values, flags, time,
        // so names is record 1 and time is record 5.
        ByteArrayOutputStream names = new ByteArrayOutputStream();
        ByteArrayOutputStream scores = new ByteArrayOutputStream();
        ByteArrayOutputStream values = new ByteArrayOutputStream();
        ByteArrayOutputStream flags = new ByteArrayOutputStream();
        ByteArrayOutputStream time = new ByteArrayOutputStream();
        for (int i = 0; i < 5; i++) {
            new DataOutputStream(names).writeUTF("---");
            new DataOutputStream(scores).writeInt(0);
        }
        for (int i = 0; i < 73; i++) {
            new DataOutputStream(values).writeInt(i == 0 ? 999 : 0); // getValues(): 999, then stage 0 ...
        }
        // Sets index 0, index 2, index 27 and, when hasKey is true, index 1. Index 27 is
        // gallery[0], because 5 leading flags plus 6 more plus 16 fairy slots come to 27.
        for (int i = 0; i < 131; i++) {
            // getFlags(): true, hasKey, hasBonus, firstTip, noSavedGame, 6 more, 8 + 8 fairy slots, gallery[0..3]
            new DataOutputStream(flags).writeBoolean(i == 0 || i == 1 && hasKey || i == 2 || i == 27);
        }
        new DataOutputStream(time).writeLong(0L); // what the game itself writes in a new store
        for (ByteArrayOutputStream r : Arrays.asList(names, scores, values, flags, time)) {
            d.addRecord("fairies", r.toByteArray());
        }
    }

    @Test
    public void soundPromptNoThenSoundOptionTogglesSound() {
        // SOFT_RIGHT at the prompt declines sound.
        toMenu(GameDriver.SOFT_RIGHT);
        assertFalse(soundOn());
        select("Sound");
        d.key(GameDriver.FIRE);
        settle(8);
        d.waitUntil("off label", () -> d.showsText("Sound: off"));
        // Sound is checked straight after each arrow key, which relies on the driver's key gap
        // giving the game time to react.
        d.key(GameDriver.RIGHT);
        assertTrue(soundOn());
        d.waitUntil("on label", () -> d.showsText("Sound: on"));
        d.key(GameDriver.LEFT);
        assertFalse(soundOn());
        d.key(GameDriver.CLEAR);
        settle(5);
    }

    @Test
    public void soundYesThenLogosTitleAndMenu() {
        d.start("GameMidlet");
        d.waitUntil("sound prompt", () -> d.showsText("Enable sound?"));
        d.key(GameDriver.FIRE);
        assertTrue(soundOn());
        // No key: the animated logo, /enorbus.png and /logo001.png follow by themselves.
        List<Integer> seen = new ArrayList<Integer>();
        d.waitUntil("title", () -> {
            int st = state();
            if (seen.isEmpty() || seen.get(seen.size() - 1) != st) {
                seen.add(st);
            }
            return st == 4;
        });
        assertEquals(Arrays.asList(1, 2, 16, 4), seen);
        d.waitUntil("title iris open", () -> (Boolean) d.call(gc(), "allSlotsArrived"));
        d.waitUntil("press label", () -> d.showsText("Press any key"));
        d.key(GameDriver.FIRE);
        settle(5);
        d.waitUntil("menu list", () -> d.showsText("New game") && d.showsText("About"));
    }

    @Test
    public void helpPagesScrollWithinTheText() {
        toMenu(GameDriver.FIRE);
        select("Help");
        d.key(GameDriver.FIRE);
        settle(6);
        d.waitUntil("help text", () -> d.showsText("Arrows move, Enter is fire."));
        Object box = d.get(gc(), "focusBox");
        // last is the highest reachable topLine; for example, 20 lines with 8 visible gives 12.
        int last = ((Object[]) d.get(box, "lines")).length - (Integer) d.call(box, "visibleLines");
        assertTrue(last > 0);
        // The text clamps at both ends, and so does the page that the arrows show: only the down
        // arrow at page 0, only the up arrow at page helpPageCount - 1.
        d.key(GameDriver.UP);
        assertEquals(0, d.getInt(box, "topLine"));
        assertEquals(0, d.getInt(gc(), "helpPage"));
        // Sends last + 1 presses, one more than needed, to show that the box stops at its end.
        for (int i = 0; i <= last; i++) {
            d.key(GameDriver.DOWN);
        }
        assertEquals(last, d.getInt(box, "topLine"));
        assertEquals(d.getInt(gc(), "helpPageCount") - 1, d.getInt(gc(), "helpPage"));
        for (int i = 0; i <= last; i++) {
            d.key(GameDriver.UP);
        }
        assertEquals(0, d.getInt(box, "topLine"));
        assertEquals(0, d.getInt(gc(), "helpPage"));
        d.key(GameDriver.CLEAR);
        settle(5);
    }

    @Test
    public void aboutShowsTheMovingCredits() {
        toMenu(GameDriver.FIRE);
        select("About");
        d.key(GameDriver.FIRE);
        settle(7);
        d.waitUntil("credits", () -> d.showsText("Version 1.0") && d.showsText("By Fairies"));
        // The offset is captured once, and the credits count as moving once it has grown by more
        // than 3.
        int offset = d.getInt(gc(), "left.offset");
        d.waitUntil("credits moving", () -> d.getInt(gc(), "left.offset") > offset + 3);
        d.key(GameDriver.CLEAR);
        settle(5);
    }

    @Test
    public void quitAsksFirstFromBackAndFromExit() {
        toMenu(GameDriver.FIRE);
        // On the menu, CLEAR opens the quit prompt instead of leaving.
        d.key(GameDriver.CLEAR);
        assertTrue(is("quitPromptShown"));
        d.waitUntil("quit question", () -> d.showsText("Exit the game?"));
        d.key(GameDriver.SOFT_RIGHT);
        assertFalse(is("quitPromptShown"));
        assertFalse(d.exited());
        select("Exit");
        d.key(GameDriver.FIRE);
        assertTrue(is("quitPromptShown"));
        // With the prompt open, FIRE confirms and the MIDlet ends.
        d.key(GameDriver.FIRE);
        d.waitUntil("MIDlet ended", d::exited);
    }

    @Test
    public void linkEntriesOpenTheConfiguredAddressesAfterSaving() throws Exception {
        // The expected addresses are read from the source JAD, keyed by the third column of links.
        Properties jad = new Properties();
        try (FileInputStream in = new FileInputStream("src/main/resources/fairies.jad")) {
            jad.load(in);
        }
        List<String> requests = new ArrayList<String>();
        // Wraps System.err with auto-flush on and intercepts println, so each request line the
        // driver prints is caught as it happens.
        System.setErr(new PrintStream(err, true) {
            public void println(String line) {
                if (line.startsWith("GameDriver: platformRequest ")) {
                    // Runs on the game's thread inside platformRequest: has record 5 been written?
                    requests.add(line.substring(28) + " saved " + recordStoreVersion());
                }
                super.println(line);
            }
        });
        // Each row holds the canvas field naming the menu label, the prompt flag to check, and the
        // JAD property with the address.
        String[][] links = {{"moreButtonText", "moreLinkPromptShown", "Link-More"}, {"visitButtonText", "visitLinkPromptShown", "Link-Visit"}};
        for (String[] link : links) {
            requests.clear();
            toMenu(GameDriver.FIRE);
            select((String) d.get(d.callStatic("BaseGameCanvas", "getInstance"), link[0]));
            d.key(GameDriver.FIRE);
            assertTrue(is(link[1]));
            d.waitUntil("link panel", () -> d.showsText("Open the web link?"));
            // CLEAR closes the link prompt and must not open the quit prompt in its place.
            d.key(GameDriver.CLEAR);
            assertFalse(is(link[1]));
            assertFalse(is("quitPromptShown"));
            d.key(GameDriver.FIRE);
            assertTrue(is(link[1]));
            // The version is read before confirming, so an expected value of version + 1 means
            // exactly one store write happened before the request.
            int version = recordStoreVersion();
            d.key(GameDriver.FIRE);
            d.waitUntil("MIDlet ended", d::exited);
            assertEquals(Arrays.asList(jad.getProperty(link[2]) + " saved " + (version + 1)), requests);
            // Stopped inside the loop so that the next toMenu starts a fresh MIDlet.
            d.stop();
        }
    }

    private static int recordStoreVersion() {
        try {
            // Passing false means the store is not created; a missing store throws, and that is
            // rethrown unchecked.
            RecordStore rs = RecordStore.openRecordStore("fairies", false);
            try {
                return rs.getVersion();
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void galleryOnlyOnceEarnedAndItsViewer() throws IOException {
        toMenu(GameDriver.FIRE);
        // Without saved data, the gallery caption is not among the entries.
        assertFalse(entries().contains(d.get(gc(), "caption")));
        d.stop();
        // Clearing the stores lets saveGame's records get ids 1 to 5.
        d.deleteRecordStores();
        saveGame(false);
        toMenu(GameDriver.FIRE);
        assertEquals(d.get(gc(), "caption"), entries().get(0));
        d.key(GameDriver.FIRE);
        settle(18);
        d.key(GameDriver.DOWN);
        // Entry 1 is locked because only gallery[0] was set, so FIRE leaves the state at 18.
        d.key(GameDriver.FIRE); // entry 1 is not unlocked
        assertEquals(18, state());
        d.key(GameDriver.UP);
        d.key(GameDriver.FIRE);
        assertEquals(19, state());
        d.waitUntil("entry text", () -> d.showsText("Gallery picture 1 text"));
        // In the viewer, DOWN goes to page 2 in state 20, UP returns to state 19, and CLEAR
        // returns to the list in state 18.
        d.key(GameDriver.DOWN);
        assertEquals(20, state());
        d.waitUntil("page 2", () -> d.showsText("Gallery page 2 text"));
        d.key(GameDriver.UP);
        assertEquals(19, state());
        d.key(GameDriver.CLEAR);
        assertEquals(18, state());
    }

    // ---- rules ----

    @Test
    public void eachMenuLabelLeadsToItsOwnState() throws IOException {
        saveGame(true);
        toMenu(GameDriver.FIRE);
        // With a saved game and the key, 9 entries are shown, and the set size proves no two
        // labels are alike.
        assertEquals(9, entries().size());
        assertEquals(entries().toString(), 9, new HashSet<Object>(entries()).size());
        // Play (a saved game exists), Challenge, Gallery, Sound, Help, About.
        int[] states = {21, 99, 18, 8, 6, 7};
        for (int i = 0; i < states.length; i++) {
            // After CLEAR returns to the menu, the cursor stays on the last chosen entry, so one
            // DOWN reaches the next one.
            if (i > 0) {
                d.key(GameDriver.DOWN);
            }
            d.key(GameDriver.FIRE);
            settle(states[i]);
            d.key(GameDriver.CLEAR);
            settle(5);
        }
    }

    @Test
    public void aKeyPressedMidSlideChangesNoState() {
        d.start("GameMidlet");
        d.waitUntil("sound prompt", () -> d.showsText("Enable sound?"));
        d.key(GameDriver.FIRE);
        d.waitUntil("title", () -> state() == 4);
        d.key(GameDriver.FIRE); // the iris is still opening
        // FIRE while the title iris is opening is not registered.
        assertFalse(is("firePressed"));
        d.waitUntil("title iris open", () -> (Boolean) d.call(gc(), "allSlotsArrived"));
        d.key(GameDriver.FIRE);
        settle(5);
        select("Help");
        d.key(GameDriver.FIRE);
        // CLEAR while the menu iris closes causes neither a state change nor a quit prompt.
        d.key(GameDriver.CLEAR); // the iris is closing
        assertEquals(5, state());
        assertFalse(is("quitPromptShown"));
        d.waitUntil("help", () -> state() == 6);
        d.key(GameDriver.CLEAR); // the iris is opening
        settle(6);
        // The extra 500 ms shows that the CLEAR sent during the opening was dropped rather than
        // delayed.
        d.sleep(500);
        assertEquals(6, state());
    }

    @Test
    public void clearOpensTheExitPromptOnTheIntroScreens() {
        d.start("GameMidlet");
        d.waitUntil("sound prompt", () -> d.showsText("Enable sound?"));
        // The animated logo, state 3, comes first, then the same order that
        // soundYesThenLogosTitleAndMenu checks.
        for (int st : new int[] {3, 1, 2, 16, 4}) {
            d.waitUntil("state " + st, () -> state() == st);
            d.key(GameDriver.CLEAR);
            assertTrue(is("exitPromptShown"));
            d.waitUntil("exit question", () -> d.showsText("Exit the game?"));
            // On the timed screens, 1, 2 and 16, the screen must hold still while the prompt is
            // open.
            if (st != 3 && st != 4) {
                d.sleep(2500); // longer than the screen's own time: it waits while the prompt is open
                assertEquals(st, state());
            }
            if (st == 4) {
                // At the title the prompt stays open, and the FIRE after the loop confirms the
                // exit.
                break;
            }
            d.key(GameDriver.SOFT_RIGHT);
            assertFalse(is("exitPromptShown"));
            if (st == 3) {
                // press and release are sent directly so the short logo is not missed.
                d.press(GameDriver.FIRE); // no key gap: the animated logo is short
                d.release(GameDriver.FIRE);
            }
        }
        d.key(GameDriver.FIRE);
        d.waitUntil("MIDlet ended", d::exited);
    }
}
