import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameCanvas extends Canvas implements Runnable {

    private static final String RECORD_STORE_NAME = "fairies";

    private GameScreen engine;

    public int baseY;

    public int state;
    private int timer;

    // --- Images ---
    private Image titleImage;
    private Image backImage;

    public String titleText;
    private String hintText;
    private String exitLabel4;
    private String footerText2;

    private String creditsLabel;
    public String message;
    private int selectedSlot;

    private String[] menuLabels;
    private String[] disabledLabels;
    private String[] helpLines;
    public boolean soundEnabled;
    public boolean animating2;
    private String[] itemLabels2;
    private String[] buttonLabels;
    private boolean paused;
    public PagedList menu;
    public String[][] textTable;
    short[][] tileMap;
    public int columnCount;
    private Object[][][] cacheTable;
    public int colCount;
    private int cursorIndex;
    private boolean backHeld;
    private boolean bonusReady;
    private String[] entryNames;
    private int anchorX;
    private int pendingIndex;
    private String[] choiceLabels;
    private String[] columnLabels;
    private int cursorX;
    private int delayTicks;
    private int gridColumns;
    private boolean finished;
    public int pageIndex2;
    public Renderer layout;
    private String nameK;
    private String loseText;
    private String levelTitle;
    private int lastKey;
    private int lastKeyRepeat;
    public boolean inWaitMode;
    public boolean inScrollMode;
    public boolean inToggleMode;
    public boolean hasFocus;

    boolean canSkip;
    public int[] recordOrder;
    private String nameX;

    private String[] playerNames;
    int[] playerScores;
    private int rowHeight;
    private int tableHeight;
    private int nameWidth;
    int count;

    boolean disabled;
    public boolean inActionMode;
    public int phase;

    public boolean dirtyFlag;
    private boolean armed;
    public int phaseStep;
    public boolean choiceMade;
    private String[][] gridLabels;
    String labelB;
    boolean demoMode;

    /**
     * Runs only when touch is enabled, and does nothing in game mode 3 while state is 11 or 13. A
     * pending key wins over a pending repeat key, and -1 means none. The last branch is a fallback
     * for when neither is set. Call readPendingInput() first so the snapshot is current.
     */
    private void applyPendingInput() {
        if (engine.screen.touchEnabled) {
            if (((BaseGameCanvas) engine).gameMode == 3 && state == 11) return;
            if (((BaseGameCanvas) engine).gameMode == 3 && state == 13) return;
            if (lastKey != -1) {
                engine.pressOption(lastKey);
            } else if (lastKeyRepeat != -1) {
                ((BaseGameCanvas) engine).setKeyRepeat(true);
                engine.mapKeyCode(lastKeyRepeat);
            } else if (((BaseGameCanvas) engine).gameMode == 1 && engine.label.status == 0
                    || ((BaseGameCanvas) engine).gameMode == 2 && engine.selection.index == 2
                    || ((BaseGameCanvas) engine).gameMode == 2 && engine.selection.index == 0) {
                engine.pressOption(getFrameSize());
            }
        }
    }

    /** Snapshot the engine's pending keys */
    public final void readPendingInput() {
        lastKey = engine.pendingKey;
        lastKeyRepeat = engine.pendingRepeatKey;
    }

    /**
     * The mode flags are checked in this order and the first one set decides the whole frame.
     */
    public final void drawScreen(Graphics gfx) {
        if (inWaitMode) {
            Graphics gfx2 = gfx;
            GameCanvas self = this;
            engine.drawOverlay(gfx2);
            // Centers one text line vertically. With centerY 160 and a line height of 20, the text
            // starts at 150.
            int timerOffset = self.engine.screen.centerY - (TextUtil.lineHeight() / 2);
            self.drawTextAt(gfx2, self.levelTitle, timerOffset);
            self.drawLeftText(gfx2, self.labelB);
            return;
        }
        drawSlotFrames(gfx);
        if (inActionMode) {
            drawSlotFrames(gfx);
            drawCenteredText(gfx, nameK);
            paintLabels(gfx, true, true, titleText, footerText2);
            return;
        }
        if (hasFocus) {
            drawSlotFrames(gfx);
            drawCenteredText(gfx, loseText);
            paintLabels(gfx, true, true, titleText, footerText2);
            return;
        }
        if (inToggleMode) {
            drawToggleLabels(gfx);
            paintLabels(gfx, false, true, "", footerText2);
            return;
        }
        if (inScrollMode) {
            drawPageArrows(gfx);
            paintLabels(gfx, false, true, "", footerText2);
            return;
        }
        drawTextAt(gfx, levelTitle, 30);
        drawListPointer(gfx);
        drawScrollList(gfx);
        drawScrollArrows(gfx);
        paintSparkles(gfx);
        paintLabels(gfx, true, true, titleText, footerText2);
    }

    /**
     * Runs its shuffle block only while canSkip is set, then clears it, so later calls reuse the
     * same recordOrder. That block needs countAvailable() to be at least 40, or the bonusScores
     * array gets a negative size.
     */
    private void prepareRecords() {
        if (canSkip) {
            canSkip = false;
            // The group size is set before countAvailable() is used to size the arrays below.
            engine.progress.groupSize = 20;
            recordOrder = new int[engine.progress.countAvailable()];
            int[] indices = new int[engine.progress.countAvailable()];
            int idx = 0;
            for (int i = 0; i < (engine.progress).entries.length; ++i) {
                if (engine.progress.isAvailable(i)) {
                    // This assumes isAvailable() is true for exactly countAvailable() entries. One
                    // extra entry would overrun indices.
                    indices[idx++] = i;
                }
            }
            int[] highScores = new int[20];
            int[] medScores = new int[20];
            int[] bonusScores = new int[indices.length - 40];
            for (int i = 0; i < 20; ++i) {
                highScores[i] = indices[i];
            }
            // Each band of 20 (first 20, next 20, the rest) is shuffled on its own, so recordOrder
            // keeps the band order but is random inside each band. With 50 available entries the
            // bands hold 20, 20 and 10.
            int[] highIndices = engine.screen.shuffle(highScores);
            for (int i = 20; i < 40; ++i) {
                medScores[i - 20] = indices[i];
            }
            int[] medIndices = engine.screen.shuffle(medScores);
            for (int i = 40; i < indices.length; ++i) {
                bonusScores[i - 40] = indices[i];
            }
            int[] bonusIndices = engine.screen.shuffle(bonusScores);
            for (int i = 0; i < 20; ++i) {
                recordOrder[i] = highIndices[i];
            }
            for (int i = 20; i < 40; ++i) {
                recordOrder[i] = medIndices[i - 20];
            }
            for (int i = 40; i < recordOrder.length; ++i) {
                recordOrder[i] = bonusIndices[i - 40];
            }
        }
        engine.label.init(getStateValue(), cursorIndex);
        int unlockedCount = 0;
        for (int i = 0; i < (engine.progress.unlocked).length; ++i) {
            if (engine.progress.unlocked[i]) {
                ++unlockedCount;
            }
        }
        int[] unlockedIndices = new int[unlockedCount];
        int idx = 0;
        for (int i = 0; i < (engine.progress.unlocked).length; ++i) {
            if (engine.progress.unlocked[i]) {
                unlockedIndices[idx] = i;
                ++idx;
            }
        }
        engine.progress.step = 0;
        // count is 1-based here and must be between 1 and recordOrder.length.
        int randomIndex = recordOrder[count - 1];
        this.loadAnimations(randomIndex);
        engine.label.setLevel(randomIndex);
        // Needs at least one unlocked entry, or the theme lookup has nothing to pick from.
        engine.label.setTheme(unlockedIndices[engine.screen.random(0, unlockedIndices.length)]);
        disabled = true;
        demoMode = false;
        ((BaseGameCanvas) engine).setState(1);
        engine.pressOption(5);
    }

    private void drawScoreTable(Graphics gfx) {
        TextUtil.drawString(gfx, nameX, engine.screen.centerX - TextUtil.stringWidth(nameX) / 2, 20, 20, 0);
        for (int i = 0; i < (playerNames).length; ++i) {
            // Blank names are replaced in playerNames itself, so the next save writes "---".
            if (playerNames[i] == null || playerNames[i].equals("") || playerNames[i].equals(" ") || playerNames[i].equals("  ") || playerNames[i].equals("  ")) {
                playerNames[i] = "---";
            }
            TextUtil.drawString(gfx, new StringBuffer().append(playerNames[i]).append(" ").toString(), engine.screen.centerX - nameWidth, engine.screen.height / 2 - tableHeight / 2 + i * rowHeight, 0, 2);
            // Scores are drawn 85 px right of and 22 px below their name. playerScores must be at
            // least as long as playerNames.
            TextUtil.drawString(gfx, new StringBuffer().append(playerScores[i]).append("").toString(), engine.screen.centerX - nameWidth + 85, engine.screen.height / 2 - tableHeight / 2 + i * rowHeight + 22, 40, 2);
        }
    }

    /**
     * Returns -1 while disabled or when no tip is pending. Otherwise it returns 0 to 2 for the
     * mode 2 stage 0 tips (by step) and 3 for the mode 3 bonus tip.
     */
    public final int findAutoChoice() {
        int result = -1;
        if (!disabled) {
            phaseStep = 0;
            if (engine.progress.mode == 2) {
                if (engine.progress.stage == 0 && engine.progress.step == 0 && engine.progress.firstTip) {
                    result = 0;
                } else if (engine.progress.stage == 0 && engine.progress.step == 1 && engine.progress.secondTip) {
                    result = 1;
                } else if (engine.progress.stage == 0 && engine.progress.step == 2 && engine.progress.thirdTip) {
                    result = 2;
                }
            } else if (engine.progress.mode == 3 && engine.progress.bonusTip) {
                result = 3;
            }
        }
        return result;
    }

    /** Apply a game choice */
    public final void applyChoice(int val) {
        if (phase != -1) {
            if (phase == 0 || phase == 1 || phase == 2) {
                engine.label.clock.stop();
            }
            engine.progress.showMessage(val);
            dirtyFlag = true;
        }
    }

    public final void updatePhase() {
        if (phase != -1 && dirtyFlag) {
            // Only keys 4, 7, 15 and 18 act on the message.
            int k = ((BaseGameCanvas) engine).pressedKey;
            switch (k) {
                case 4:
                case 7:
                case 15:
                case 18:
                {
                    GameCanvas self = this;
                    // Once the text is finished the key dismisses it. Until then it only advances
                    // the text through stepText().
                    if (finished) {
                        dirtyFlag = false;
                        if (phase == 0 || phase == 1 || phase == 2) {
                            engine.label.resume();
                        }
                        // These checks see phaseStep before the increment below.
                        if (phase == 1 && phaseStep == 2) {
                            Label label;
                            (label = engine.label).active = false;
                        }
                        if (phase == 2 && phaseStep == 1) {
                            self.stopTimer();
                        }
                        if (state == 14) {
                            self.setMessage(self.menuLabels[self.selectedSlot]);
                        }
                        if (self.phase == 3 && self.phaseStep == 5) {
                            self.engine.progress.bonusTip = false;
                        }
                        phaseStep++;
                        if (phase == 3 && phaseStep == 3) {
                            armed = false;
                        }
                    } else {
                        if (phase == 1 && phaseStep == 2 && pageIndex2 == 1) {
                            Label label;
                            (label = engine.label).active = true;
                        } else if (phase == 1 && phaseStep == 2 && pageIndex2 == 3) {
                            Label label;
                            (label = engine.label).active = false;
                        }
                        stepText();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    public final void drawPhase(Graphics gfx) {
        if (phase != -1 && dirtyFlag) {
            paintTyping(gfx);
        }
    }

    /** Check the current step and trigger the next choice */
    private void checkStepTrigger() {
        // Each step shows one message. phaseStep only advances when that message is dismissed, so
        // a message is not shown again for the same step.
        if (!dirtyFlag) {
            switch (phaseStep) {
                case 0:
                    if (state == 14 && choiceMade) {
                        applyChoice(78);
                    }
                    break;
                case 1:
                    if (state == 14 && choiceMade) {
                        applyChoice(124);
                    }
                    break;
                case 2:
                    if (state == 15) {
                        applyChoice(79);
                        armed = true;
                        choiceMade = false;
                    }
                    break;
                case 3:
                    if (state == 15) {
                        applyChoice(80);
                        choiceMade = false;
                    }
                    break;
                case 4:
                    if (state == 15 && bonusReady) {
                        applyChoice(81);
                        choiceMade = false;
                    }
                    break;
                case 5:
                    if (state == 14 && engine.progress.flags[1]) {
                        applyChoice(82);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Each entry is rewritten as its wrapped lines, each followed by "/". For example, "ab cd" may
     * become "ab/cd/". Wrapping an entry a second time would wrap the joined text. The width is
     * 194 minus both margins, so margins of 10 and 10 leave 174.
     */
    private void wrapTextLines(int idx) {
        StringBuffer buf = new StringBuffer("");
        for (int i = 0; i < gridLabels[idx].length; ++i) {
            String[] lines = TextUtil.wrap(gridLabels[idx][i], 194 - layout.marginLeft - layout.marginRight, 2);
            for (int j = 0; j < lines.length; ++j) {
                buf = buf.append(lines[j]).append("/");
            }
            gridLabels[idx][i] = buf.toString();
            // Clearing the buffer keeps one entry's lines out of the next.
            buf = buf.delete(0, buf.length());
        }
    }

    /**
     * Save boolean[] flags to record 4
     */
    private static void saveFlags(boolean[] data) {
        RecordStore store = null;
        try {
            // Opened with create set to false, so the store and record 4 must already exist. Any
            // failure leaves as a RuntimeException.
            store = RecordStore.openRecordStore(RECORD_STORE_NAME, false);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for (int i = 0; i < data.length; ++i) {
                dos.writeBoolean(data[i]);
            }
            dos.flush();
            byte[] bytes = baos.toByteArray();
            store.setRecord(4, bytes, 0, bytes.length);
            baos.reset();
            dos.close();
            baos.close();
        } catch (Exception e) {
            rethrowError(e);
        } finally {
            try {
                if (store != null) {
                    // Every successful open is matched by a close here, including when writing
                    // fails.
                    store.closeRecordStore();
                }
            } catch (Exception e) {
                rethrowError(e);
            }
        }
    }

    /**
     * Save int[] to a RecordStore record
     */
    private static void saveInts(int[] data, int recordId) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(RECORD_STORE_NAME, false);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for (int i = 0; i < data.length; ++i) {
                dos.writeInt(data[i]);
            }
            dos.flush();
            byte[] bytes = baos.toByteArray();
            store.setRecord(recordId, bytes, 0, bytes.length);
            baos.reset();
            dos.close();
            baos.close();
        } catch (Exception e) {
            rethrowError(e);
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
                rethrowError(e);
            }
        }
    }

    private void touchState() {
    }

    /**
     * Read int[] from a RecordStore record
     */
    private int[] loadInts(int recordId, int count) {
        int[] result = new int[count];
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(RECORD_STORE_NAME, false);
            byte[] recordData = store.getRecord(recordId);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(recordData));
            for (int i = 0; i < result.length; ++i) {
                try {
                    result[i] = dis.readInt();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (RecordStoreNotFoundException e) {
            createDefaultRecords();
        } catch (RecordStoreException e) {
            createDefaultRecords();
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
                rethrowError(e);
            }
        }
        return result;
    }

    /**
     * Read boolean[] from record 4
     */
    private boolean[] loadFlags(int recordId) {
        // Holds 131 flags. Entries past the end of a shorter record stay false.
        boolean[] result = new boolean[131];
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(RECORD_STORE_NAME, false);
            byte[] recordData = store.getRecord(4);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(recordData));
            for (int i = 0; i < result.length; ++i) {
                try {
                    result[i] = dis.readBoolean();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (RecordStoreNotFoundException e) {
            createDefaultRecords();
        } catch (RecordStoreException e) {
            createDefaultRecords();
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
                rethrowError(e);
            }
        }
        return result;
    }

    /**
     * Read String[] (UTF) from record 1
     */
    private String[] loadNames(int recordId) {
        // Holds five names. Entries past the end of a shorter record stay null.
        String[] result = new String[5];
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(RECORD_STORE_NAME, false);
            byte[] recordData = store.getRecord(1);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(recordData));
            for (int i = 0; i < result.length; ++i) {
                try {
                    result[i] = dis.readUTF();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (RecordStoreNotFoundException e) {
            createDefaultRecords();
        } catch (RecordStoreException e) {
            createDefaultRecords();
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
                rethrowError(e);
            }
        }
        return result;
    }

    /**
     * Create the record store with five default records, then save all records
     */
    private void createDefaultRecords() {
        RecordStore store = null;
        try {
            // Creates the store if it is missing. In a newly created store the five addRecord
            // calls get IDs 1 to 5.
            store = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            {
                playerScores = null;
                playerScores = new int[5];
                for (int i = 0; i < (playerScores).length; ++i) {
                    playerScores[i] = 0;
                    dos.writeInt(playerScores[i]);
                }
                byte[] bytes = baos.toByteArray();
                store.addRecord(bytes, 0, bytes.length);
            }

            {
                // playerNames must already be allocated here, because its length sets how many
                // names are written.
                for (int i = 0; i < (playerNames).length; ++i) {
                    playerNames[i] = "---";
                    dos.writeUTF(playerNames[i]);
                }
                byte[] bytes = baos.toByteArray();
                store.addRecord(bytes, 0, bytes.length);
            }

            {
                engine.progress.reset();
                for (int i = 0; i < engine.progress.getValues().length; ++i) {
                    dos.writeInt(engine.progress.getValues()[i]);
                }
                byte[] bytes = baos.toByteArray();
                store.addRecord(bytes, 0, bytes.length);
            }

            {
                engine.progress.reset();
                boolean[] data = engine.progress.getFlags();
                for (int i = 0; i < data.length; ++i) {
                    dos.writeBoolean(data[i]);
                }
                byte[] bytes = baos.toByteArray();
                store.addRecord(bytes, 0, bytes.length);
            }

            {
                engine.bestTime = 0L;
                dos.writeLong(engine.bestTime);
                byte[] bytes = baos.toByteArray();
                store.addRecord(bytes, 0, bytes.length);
            }

            dos.close();
            baos.close();
        } catch (Exception e) {
            rethrowError(e);
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
                rethrowError(e);
            }
        }
        // Rewrites records 1 to 4 in the layout the loaders read: names in 1, scores in 2, values
        // in 3 and flags in 4. The records added above mainly serve to make those IDs exist.
        saveAllRecords();
    }

    /**
     * Any exception becomes a RuntimeException that carries only the message text. The stack trace
     * is printed first because the new exception does not keep it.
     */
    private static void rethrowError(Exception e) {
        e.printStackTrace();
        throw new RuntimeException(e.toString());
    }

    public final void saveBestTime() {
        saveProgress(engine.bestTime);
        touchState();
    }

    /**
     * Save all records (names, scores, data, flags, time)
     */
    public final void saveAllRecords() {
        String[] names = playerNames;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(RECORD_STORE_NAME, false);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for (int i = 0; i < names.length; ++i) {
                // writeUTF cannot write null, so missing names become "---". names is playerNames,
                // so the array is changed in place.
                if (names[i] == null) {
                    names[i] = "---";
                }
                dos.writeUTF(names[i]);
            }
            dos.flush();
            byte[] bytes = baos.toByteArray();
            store.setRecord(1, bytes, 0, bytes.length);
            baos.reset();
            dos.close();
            baos.close();
        } catch (Exception e) {
            rethrowError(e);
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
                rethrowError(e);
            }
        }
        // Each of these calls opens and closes the store on its own.
        saveInts(playerScores, 2);
        saveInts(engine.progress.getValues(), 3);
        saveFlags(engine.progress.getFlags());
        saveProgress(engine.bestTime);
        touchState();
    }
}
