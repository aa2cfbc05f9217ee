import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Menu and dialog canvas. It loads UI text and level, shop and object tables from
 * screen.resources, and moves the cursor through the paged list.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    private GameScreen screen;

    public int anchorX;

    public int anchorY;

    public int anchorOffset;

    private Image backgroundImage;

    private Image frameImage;

    private Image iconImage;

    private Image cursorImage;

    public String dialogTitle;

    public String subtitleText;

    private String dialogOption;

    private String infoText;

    private String detailText;

    private String hintText;

    public String statusText;

    private String noticeText;

    public String headerText;

    public String captionText;

    private String footerText;

    private String summaryText;

    private String[] leftLabels;

    private String[] rightLabels;

    private String promptText;

    private int recipeIndex;

    private int[][][] recipes;

    private String[] currentLines;

    private String[] ruleLines;

    private String[] helpLines;

    public String[] scoreLines;

    private boolean animating;

    private boolean finished;

    public boolean menuOpen;

    public int menuIndex;

    private String[] optionLines;

    private String[] pauseLines;

    private boolean confirmed;

    private String acceptText;

    private String declineText;

    public PagedList list;

    String backText;

    String nextText;

    String doneText;

    String continueText;

    String retryText;

    String titleText;

    String[] creditLines;

    String[] aboutLines;

    String aboutText;

    short[][] baseTable;

    public int startValue;

    public short[][] mapTable;

    public int limitValue;

    public int rangeMin;

    public int rangeMax;

    private Object[][][] objectTable;

    public int areaWidth;

    public int areaHeight;

    public int areaX;

    public int areaY;

    public int gridSize;

    public int gridColumns;

    public int gridRows;

    public short[][] extraTable;

    public int[] itemIds;

    public int[] saleValues;

    public int[] repairCosts;

    public int[] upgradeCosts;

    public int[] purchaseCosts;

    public short[][] itemStats;

    private String[] itemNames;

    public String moreText;

    private String upgradeText;

    private int[][] particles;

    private boolean particlesActive;

    private int savedFirstVisible;

    private int savedCursor;

    private int savedPoints;

    private boolean showHelp;

    private boolean quitSelected;

    private boolean openPrimaryLink;

    private boolean openSecondaryLink;

    private boolean showCredits;

    private boolean showOptions;

    private boolean showAbout;

    boolean transitioning;

    boolean keepProgress;

    private int highlightIndex;

    private String[] costParts;

    private boolean hasSaved;

    private boolean showTip;

    private String bonusText;

    private int[][] requirements;

    private String warningText;

    private String errorText;

    private String[] shopLines;

    private String closingText;

    private String[] rewardLines;

    private String[] menuLines;

    private String[] tipLines;

    private String levelText;

    private String loadingText;

    private String pauseText;

    private boolean selectionChanged;

    private String rewardText;

    private String[] countLines;

    private String[] hintLines;

    private String[] goalLines;

    private String stageText;

    private Renderer popupBox;

    private String[] statNames;

    private String[] statLines;

    private String shopTitle;

    public int pageIndex;

    public int lastPageIndex;

    public Renderer panel;

    private String recordText;

    private String winText;

    private String buyText;

    private String loseText;

    private String resumeText;

    private String soundOnText;

    private String soundOffText;

    private String speedText;

    private String powerText;

    private String rangeText;

    private String healthText;

    String armorText;

    private String ammoText;

    private String fuelText;

    boolean disabled;

    public boolean resumePending;

    private String[] storyLines;

    private String[] tutorialLines;

    private String[][] pageTexts;

    private String[] partNames;

    private String joinedParts;

    private String unlockText;

    String lockedText;

    String timeText;

    String priceText;

    String countText;

    String sellText;

    private void createDialogBox() {
        // A 186 by 170 box centred on the device, then moved 10 px down: centerX 120 and centerY
        // 160 give x 27 and y 85.
        popupBox = new Renderer(screen.device.centerX - 93,
                screen.device.centerY - 85 + 10,
                186, 170, false);
    }

    public final void openMenu(int x, int y, int w, int h, int hSpacing,
            int vSpacing, int nb) {
        if (list != null) list = null;
        // Replaces any earlier list.
        list = new PagedList(x, 100, w, 0, 0, 1, nb);
    }

    private void loadBaseTable() {
        screen.resources.queueShortTable(0);
        screen.resources.load();
        baseTable = screen.resources.getShortTable(0);
        screen.resources.releaseShortTable(0);
    }

    private void loadLevelTables() {
        screen.resources.queueShortTable(2);
        screen.resources.queueShortTable(1);
        screen.resources.queueShortTable(3);
        screen.resources.queueShortTable(9);
        screen.resources.queueShortTable(10);
        screen.resources.load();
        mapTable = screen.resources.getShortTable(1);
        // Tables 2 and 9 need at least one value, and table 10 needs two in its first row.
        startValue = screen.resources.getShortTable(2)[0][0];
        limitValue = screen.resources.getShortTable(9)[0][0];
        rangeMin = screen.resources.getShortTable(10)[0][0];
        rangeMax = screen.resources.getShortTable(10)[0][1];
        screen.resources.releaseShortTable(1);
        screen.resources.releaseShortTable(2);
        screen.resources.releaseShortTable(3);
        screen.resources.releaseShortTable(9);
        screen.resources.releaseShortTable(10);
    }

    private void loadObjectTable(int id) {
        if (objectTable != null) objectTable = null;
        screen.resources.queueObjectTable(id);
        screen.resources.load();
        // The object table is not released here. It stays available through getObjectTable until
        // the next load replaces it.
        objectTable = screen.resources.getObjectTable(id);
    }

    public final Object[][][] getObjectTable() {
        return objectTable;
    }

    // Reads the string tables 130..216 in a fixed order; 157, 196 and 203 are skipped.
    private void loadStrings() {
        for (int id = 130; id < 217; id++) {
            screen.resources.queueStrings(id);
        }
        try {
            screen.resources.load();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // index follows the table id even while literal ids are used, so every later read through
        // index depends on each increment above it; adding or dropping one shifts every field
        // after it.
        int index = 130;
        dialogTitle = screen.resources.getStrings(130)[0];
        index++;
        subtitleText = screen.resources.getStrings(131)[0];
        index++;
        dialogOption = screen.resources.getStrings(132)[0];
        index++;
        infoText = screen.resources.getStrings(133)[0];
        index++;
        detailText = screen.resources.getStrings(134)[0];
        index++;
        hintText = screen.resources.getStrings(135)[0];
        index++;
        statusText = screen.resources.getStrings(136)[0];
        index++;
        noticeText = screen.resources.getStrings(137)[0];
        index++;
        footerText = screen.resources.getStrings(138)[0];
        index++;
        headerText = screen.resources.getStrings(139)[0];
        index++;
        summaryText = screen.resources.getStrings(140)[0];
        index++;
        captionText = screen.resources.getStrings(141)[0];
        index++;
        promptText = screen.resources.getStrings(142)[0];
        index++;
        acceptText = screen.resources.getStrings(143)[0];
        index++;
        declineText = screen.resources.getStrings(144)[0];
        index++;
        backText = screen.resources.getStrings(145)[0];
        index++;
        nextText = screen.resources.getStrings(146)[0];
        index++;
        doneText = screen.resources.getStrings(147)[0];
        index++;
        itemNames = screen.resources.getStrings(148);
        index++;
        continueText = screen.resources.getStrings(149)[0];
        index++;
        retryText = screen.resources.getStrings(150)[0];
        index++;
        tipLines = screen.resources.getStrings(151);
        index++;
        lockedText = screen.resources.getStrings(152)[0];
        index++;
        shopLines = screen.resources.getStrings(153);
        index++;
        unlockText = screen.resources.getStrings(154)[0];
        index++;
        partNames = screen.resources.getStrings(155);
        index++;
        menuLines = screen.resources.getStrings(156);
        index++;
        index++;
        loadingText = screen.resources.getStrings(158)[0];
        index++;
        soundOnText = screen.resources.getStrings(159)[0];
        index++;
        soundOffText = screen.resources.getStrings(160)[0];
        index++;
        optionLines = screen.resources.getStrings(161);
        index++;
        pauseText = screen.resources.getStrings(162)[0];
        index++;
        resumeText = screen.resources.getStrings(163)[0];
        index++;
        pauseLines = screen.resources.getStrings(164);
        index++;
        helpLines = screen.resources.getStrings(165);
        index++;
        titleText = screen.resources.getStrings(166)[0];
        index++;
        creditLines = screen.resources.getStrings(167);
        index++;
        aboutText = screen.resources.getStrings(168)[0];
        index++;
        aboutLines = screen.resources.getStrings(169);
        index++;
        storyLines = screen.resources.getStrings(170);
        index++;
        winText = screen.resources.getStrings(171)[0];
        index++;
        loseText = screen.resources.getStrings(172)[0];
        index++;
        // pageTexts takes the seven tables 173 to 179 in order, so the read after the loop starts
        // at 180.
        pageTexts = new String[7][];
        for (int i = 0; i < pageTexts.length; i++) {
            pageTexts[i] = screen.resources.getStrings(index);
            index++;
        }
        shopTitle = screen.resources.getStrings(index)[0];
        index++;
        buyText = screen.resources.getStrings(index)[0];
        index++;
        sellText = screen.resources.getStrings(index)[0];
        index++;
        priceText = screen.resources.getStrings(index)[0];
        index++;
        ruleLines = screen.resources.getStrings(index);
        index++;
        scoreLines = screen.resources.getStrings(index);
        index++;
        bonusText = screen.resources.getStrings(index)[0];
        index++;
        tutorialLines = screen.resources.getStrings(index);
        index++;
        levelText = screen.resources.getStrings(index)[0];
        index++;
        stageText = screen.resources.getStrings(index)[0];
        index++;
        goalLines = screen.resources.getStrings(index);
        index++;
        timeText = screen.resources.getStrings(index)[0];
        index++;
        recordText = screen.resources.getStrings(index)[0];
        index++;
        costParts = screen.resources.getStrings(index);
        index++;
        warningText = screen.resources.getStrings(index)[0];
        index++;
        errorText = screen.resources.getStrings(index)[0];
        index++;
        index++;
        rewardText = screen.resources.getStrings(index)[0];
        index++;
        rewardLines = screen.resources.getStrings(index);
        index++;
        hintLines = screen.resources.getStrings(index);
        index++;
        countText = screen.resources.getStrings(index)[0];
        index++;
        countLines = screen.resources.getStrings(index);
        index++;
        moreText = screen.resources.getStrings(index)[0];
        index++;
        index++;
        leftLabels = screen.resources.getStrings(index);
        index++;
        rightLabels = screen.resources.getStrings(index);
        index++;
        upgradeText = screen.resources.getStrings(index)[0];
        index++;
        speedText = screen.resources.getStrings(index)[0];
        index++;
        powerText = screen.resources.getStrings(index)[0];
        index++;
        rangeText = screen.resources.getStrings(index)[0];
        index++;
        healthText = screen.resources.getStrings(index)[0];
        index++;
        armorText = screen.resources.getStrings(index)[0];
        index++;
        ammoText = screen.resources.getStrings(index)[0];
        index++;
        fuelText = screen.resources.getStrings(index)[0];
        index++;
        statLines = screen.resources.getStrings(index);
        index++;
        statNames = screen.resources.getStrings(index);
        index++;
        closingText = screen.resources.getStrings(index)[0];
        // Releases every id below 217, including ids 0 to 129, which this method did not queue.
        for (int i = 0; i < 217; i++) {
            screen.resources.releaseStrings(i);
        }
        currentLines = helpLines;
        joinedParts = "";
        // Every name is followed by a slash, including the last: names A and B give "A/B/". With
        // no names the result stays empty.
        for (int i = 0; i < partNames.length; i++) {
            joinedParts = new StringBuffer().append(joinedParts).append(partNames[i]).append("/").toString();
        }
    }

    private void loadShopTables() {
        screen.resources.queueShortTable(4);
        screen.resources.queueShortTable(6);
        screen.resources.queueShortTable(5);
        screen.resources.queueShortTable(7);
        screen.resources.queueShortTable(8);
        screen.resources.queueShortTable(12);
        screen.resources.queueShortTable(13);
        screen.resources.load();
        areaX = screen.resources.getShortTable(4)[0][0];
        areaY = screen.resources.getShortTable(4)[0][1];
        areaWidth = screen.resources.getShortTable(4)[0][2];
        areaHeight = screen.resources.getShortTable(4)[0][3];
        gridSize = screen.resources.getShortTable(5)[0][0];
        gridColumns = screen.resources.getShortTable(7)[0][0];
        gridRows = screen.resources.getShortTable(7)[0][1];
        short[][] stats = screen.resources.getShortTable(8);
        // itemStats is fixed at 11 by 4. Table 8 may have at most 11 rows, and every row is copied
        // with the width of row 0, so its rows must be equal in length and at most 4 wide.
        itemStats = new short[11][4];
        for (int row = 0; row < stats.length; row++) {
            for (int col = 0; col < stats[0].length; col++) {
                itemStats[row][col] = stats[row][col];
            }
        }
        short[][] prices = screen.resources.getShortTable(12);
        itemIds = new int[11];
        purchaseCosts = new int[11];
        upgradeCosts = new int[11];
        repairCosts = new int[11];
        saleValues = new int[11];
        // Table 12 needs at least 11 rows of 9 columns. Each cost is the product of two stored
        // shorts, e.g. 12 and 50 give 600; the product of two shorts always fits in an int.
        for (int row = 0; row < 11; row++) {
            itemIds[row] = prices[row][0];
            purchaseCosts[row] = prices[row][1] * prices[row][2];
            upgradeCosts[row] = prices[row][3] * prices[row][4];
            repairCosts[row] = prices[row][5] * prices[row][6];
            saleValues[row] = prices[row][7] * prices[row][8];
        }
        extraTable = screen.resources.getShortTable(13);
        screen.resources.releaseShortTable(4);
        screen.resources.releaseShortTable(6);
        screen.resources.releaseShortTable(5);
        screen.resources.releaseShortTable(8);
        screen.resources.releaseShortTable(7);
        screen.resources.releaseShortTable(12);
        screen.resources.releaseShortTable(13);
    }

    private void setAnchor(int x, int y) {
        anchorX = x;
        anchorY = y;
    }

    private void initParticles() {
        // Each particle holds x, y and a third value.
        particles = new int[10][3];
        for (int i = 0; i < particles.length; i++) {
            particles[i] = randomParticle();
            // Overwrites the 0 from randomParticle so the ten particles do not all start with the
            // same value.
            particles[i][2] = screen.device.randomInt(0, 7);
        }
    }

    private int[] randomParticle() {
        // Particles spawn within 60 px horizontally and 20 px vertically of the centre.
        int x = screen.device.randomInt(screen.device.centerX - 60, screen.device.centerX + 60);
        int y = screen.device.randomInt(screen.device.centerY - 20, screen.device.centerY + 20);
        return new int[]{x, y, 0};
    }

    public final void update() {
        // When disabled, update only stops the effects and sets the buttons; step and points are
        // left untouched.
        if (disabled) {
            particlesActive = false;
            animating = false;
            setButtons(101);
            return;
        }
        // Points are saved before the step advances.
        savedPoints = screen.model.points;
        screen.model.step++;
        // step is clamped to the last valid index for the current category and stage. With a count
        // of 5, a step of 5 goes back to 4 and finished is set.
        if (screen.model.step >= screen.model.stepCounts[screen.model.currentCategory()][screen.model.stage]) {
            screen.model.step = screen.model.stepCounts[screen.model.currentCategory()][screen.model.stage] - 1;
            finished = true;
            setButtons(12);
            return;
        }
        setButtons(10);
        highlightIndex = -1;
    }

    // Moves the cursor to the previous enabled entry, wrapping to the end and scrolling the view.
    private void moveSelectionDown() {
        // With more than four entries, a move back is refused while countChecked() is 0.
        if (list.itemCount <= 4 ||
                (list.itemCount > 4 && list.countChecked() != 0)) {
            PagedList slots = list;
            int cursor = slots.cursor;
            wrap: {
                // On wrap the cursor goes to the last entry and the window is pulled back so that
                // up to visibleCount enabled entries end at it. With 6 enabled entries and
                // visibleCount 4 the walk stops at firstVisible 2, showing entries 2 to 5.
                if (--cursor < 0) {
                    cursor = slots.itemCount - 1;
                    slots.firstVisible = slots.itemCount - 1;
                    int moves = slots.visibleCount;
                    if (slots.itemCount < slots.visibleCount) moves = slots.itemCount;
                    do {
                        if (moves <= 1) {
                            break wrap;
                        }
                        if (slots.enabled[slots.firstVisible]) moves--;
                        slots.firstVisible--;
                    } while (slots.firstVisible >= 0);
                    // Reached only when the walk passes index 0 before counting enough enabled
                    // entries; the window then starts at the top.
                    slots.firstVisible = 0;
                }
            }
            // Steps back past disabled entries, and the modulo keeps the index in range. At least
            // one entry must be enabled, or this loop never ends.
            for (; !slots.enabled[(cursor + slots.itemCount) % slots.itemCount];
                    cursor = (cursor - 1 + slots.itemCount) % slots.itemCount) {
            }
            slots.cursor = cursor;
            // The view scrolls up only when the cursor leaves the window at the top.
            if (slots.cursor < slots.firstVisible) slots.firstVisible = slots.cursor;
            // The label is treated as centred on centerX. Its left edge, moved 6 px further out,
            // and its right edge go to startSparkles. A 40 px label with centerX 120 gives 94 and
            // 140.
            int xp = screen.device.centerX - TextUtil.textWidth(list.labels[list.countChecked()]) / 2 - 6;
            int yp = screen.device.centerX + TextUtil.textWidth(list.labels[list.countChecked()]) / 2;
            startSparkles(xp, yp, computeListY());

            selectionChanged = true;
        }
        // These are recorded even when the move is refused, so the saved values always match the
        // list.
        savedFirstVisible = list.firstVisible;
        savedCursor = list.cursor;
    }

    // Moves the cursor to the next enabled entry, wrapping to the start and scrolling the view.
    private void moveSelectionUp() {
        // With more than four entries, a move forward is refused once countChecked() reaches
        // itemCount - 1.
        if (list.itemCount <= 4 ||
                (list.itemCount > 4 && list.countChecked() < list.itemCount - 1)) {
            PagedList slots = list;
            int cursor = slots.cursor;
            cursor++;
            // cursor may pass itemCount here; only its remainder is used. This loop also needs at
            // least one enabled entry to end.
            for (; !slots.enabled[cursor % slots.itemCount]; cursor++) {
            }
            slots.cursor = cursor % slots.itemCount;
            int before = 0;
            for (int j2 = 0; j2 < slots.cursor; j2++) {
                if (slots.enabled[j2]) before++;
            }
            // If no enabled entry lies before the cursor, it wrapped to the first one, so the
            // window jumps back to it.
            if (before == 0) slots.firstVisible = slots.cursor;
            int k2 = 0;
            for (int l2 = slots.cursor; l2 < slots.itemCount; l2++) {
                if (slots.enabled[l2]) k2++;
            }
            int fromTop = 0;
            for (int i3 = slots.firstVisible; i3 < slots.itemCount; i3++) {
                if (slots.enabled[i3]) fromTop++;
            }
            // fromTop - k2 + 1 counts the enabled entries from firstVisible through the cursor;
            // once that exceeds visibleCount the window moves down to the next enabled entry. With
            // 8 enabled entries, visibleCount 4, firstVisible 0 and the cursor moving to 4, the
            // count is 5 and firstVisible becomes 1.
            if (before >= slots.visibleCount && fromTop > slots.visibleCount &&
                    k2 >= 1 && fromTop - k2 + 1 > slots.visibleCount) {
                slots.firstVisible++;
                while (!slots.enabled[slots.firstVisible]) slots.firstVisible++;
            }
            int xp = screen.device.centerX - TextUtil.textWidth(list.labels[list.countChecked()]) / 2 - 6;
            int yp = screen.device.centerX + TextUtil.textWidth(list.labels[list.countChecked()]) / 2;
            startSparkles(xp, yp, computeListY());

            selectionChanged = true;
        }
        savedFirstVisible = list.firstVisible;
        savedCursor = list.cursor;
    }

    private int getStateValue() {
        return screen.model.progressValue();
    }

    private String getString(int i3) {
        // Any index outside itemNames, such as -1, gives an empty string instead of an exception.
        return i3 >= 0 && i3 < itemNames.length ?
                itemNames[i3] : "";
    }

    private String currentString() {
        return getString(screen.model.selectedIndex);
    }

    public final String getResourceText(int index) {
        return getString(index);
    }

    private void setStateIndex(int i3) {
        screen.model.step = i3;
    }

    private boolean isSelectPressed() {
        // This check also refreshes the model when the page has changed, so calling it has a side
        // effect.
        if (((BaseGameCanvas) screen).state == 1 &&
                screen.input.lastKey == 40) {
            if (pageIndex != lastPageIndex) screen.model.refresh();
            return true;
        }
        return false;
    }

    private boolean isFirePressed() {
        if (((BaseGameCanvas) screen).state == 1 &&
                (screen.input.lastKey == 40 ||
                 screen.input.lastKey == 36)) {
            return true;
        }
        return false;
    }

    private boolean isMenuPressed() {
        if (((BaseGameCanvas) screen).state == 3 &&
                (screen.overlay.mode == 12 ||
                 screen.overlay.mode == 11)) {
            return true;
        }
        return false;
    }

    private void checkAdvance() {
        if (!disabled &&
                screen.model.step >= screen.model.stepCounts[screen.model.currentCategory()][screen.model.stage] - 1) {
            advanceState();
        }
    }

    private void advanceState() {
        if (screen.model.selectedIndex != 0) {
            screen.model.stage++;
            screen.model.categoryProgress[screen.model.currentCategory()] = screen.model.stage;
            // stage can reach stageCounts here, one past the last stage. After that, stepCounts
            // must not be indexed with it.
            if (screen.model.stage >= screen.model.stageCounts[screen.model.currentCategory()]) {
                screen.model.completed[screen.model.currentCategory()] = true;
            }
        } else {
            screen.model.categoryProgress[screen.model.currentCategory()] = 0;
            screen.model.completed[screen.model.currentCategory()] = false;
        }
    }

    public final boolean isLastFrame() {
        if (!disabled) {
            if (screen.model.step >= screen.model.stepCounts[screen.model.currentCategory()][screen.model.stage] - 1) {
                return true;
            }
            return false;
        }
        return false;
    }

    private void openUrl(String url) {
        // MIDP's platformRequest can require the MIDlet to leave the foreground, so the best time
        // is saved and the game suspended first. If the platform cannot handle the URL, the
        // exception is only printed and the game stays suspended.
        saveBestTime();
        screen.suspend();
        try {
            ((BaseGameCanvas) screen).getMidlet().platformRequest(url);
        } catch (ConnectionNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    private void handleAction() {
        // The link flags take priority over the label check below.
        if (openPrimaryLink) {
            openUrl(screen.primaryUrl);
            return;
        }
        if (openSecondaryLink) {
            openUrl(screen.secondaryUrl);
            return;
        }
        // The quit entry is recognised only by its label text matching table 132, so the two must
        // stay identical.
        if (list.labels[list.countChecked()]
                .equals(dialogOption)) {
            quitSelected = true;
            return;
        }
        clearState();
        showDialog(true, true, true,
                dialogTitle, dialogOption);
        setSlotLayout(4);
    }

    private void resetPosition() {
        GameModel model = screen.model;
        model.selection = -1;
        model.subSelection = -1;
        screen.active = false;
        screen.sound.play(-1);
    }

    public final void startGame() {
        keepProgress = false;
        transitioning = true;
        ((BaseGameCanvas) screen).setState(888);
    }

    public final void resumeGame() {
        keepProgress = false;
        resumePending = false;
        ((BaseGameCanvas) screen).setState(2);
        screen.sound.play(-1);
        screen.sound.play(2);
        screen.sound.pending = false;
        screen.sound.paused = false;
    }

    private void stopTimer() {
        // Same target state as startGame; only transitioning differs.
        transitioning = false;
        ((BaseGameCanvas) screen).setState(888);
    }

    public final void resetLevel() {
        resumePending = false;
        // startGame and resumeGame clear keepProgress, so a reset after either of them saves all
        // records.
        if (!keepProgress) saveAllRecords();
        ((BaseGameCanvas) screen).setState(2);
        screen.sound.play(-1);
        screen.sound.play(0);
        screen.sound.pending = false;
        screen.sound.paused = false;
    }

    public final int getFrameSize() {
        // Categories 3, 7, 8, 9 and 10 use 8. All other categories, and any category while
        // disabled, use 5.
        if (!disabled &&
                (screen.model.currentCategory() == 8
                        || screen.model.currentCategory() == 9
                        || screen.model.currentCategory() == 10 || screen.model.currentCategory() == 7 ||
                        screen.model.currentCategory() == 3)) {
            return 8;
        }
        return 5;
    }

    private String[] buildHelpText() {
        // costParts needs at least four entries. The 25 shown here must stay equal to the amount
        // scrollBack deducts.
        return new String[]{
                new StringBuffer().append(costParts[0]).append(25).append(costParts[1]).append(screen.model.coins)
                        .append(costParts[2]).toString(),
                costParts[3]
        };
    }

    private void buildBoxes() {
        if (requirements != null) requirements = null;
        // Row 0 of each recipe is skipped, and the later rows are item id and required count. A
        // recipe with one row gives no requirements. A recipe with no rows fails on a negative
        // array size.
        requirements = new int[recipes[recipeIndex].length - 1][2];
        for (int j2 = 0; j2 < requirements.length; j2++) {
            requirements[j2][0] = recipes[recipeIndex][j2 + 1][0];
            requirements[j2][1] = recipes[recipeIndex][j2 + 1][1];
        }
    }

    private boolean allReady() {
        for (int i3 = 0; i3 < requirements.length; i3++) {
            // itemCounts is indexed by item id. An empty requirement list counts as ready.
            if (screen.model.itemCounts[requirements[i3][0]] < requirements[i3][1])
                return false;
        }

        return true;
    }

    private void scrollBack() {
        // coins is not checked here, so a balance of 10 would become -15.
        screen.model.coins = screen.model.coins - 25;
    }

}
