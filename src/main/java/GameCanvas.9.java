import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// One section of the GameCanvas class: the sliding side buttons and their labels, the
// sparkle trail, icon and frame drawing, the paged typewriter text and the key handling.
public final class GameCanvas extends Canvas implements Runnable {
    private GameEngine engine;
    public int screenWidth;
    public int screenHeight;
    private Image enorbusImage;
    private Image borderImage;
    private Image backImage;
    public String statusText;
    public String bodyText;
    public String message;
    private String[] itemNames;
    private String[] itemLabels;
    private String dialogText;
    private String[] menuLabels;
    private String[] disabledLabels;
    private String[] helpLines;
    private int lastDifficulty;
    private boolean active;
    private String[] buttonLabels;
    public PagedList menu;
    public String[][] textTable;
    String creditsText;
    String backLabel;
    String footerText;
    short[][] tileMap;
    private Object[][][] cacheTable;
    public int offsetX;
    public int colCount;
    public int dirty;
    private boolean inGame;
    private boolean flagF;
    private boolean flagG;
    private boolean animating;
    private boolean backHeld;
    private int fontSize;
    private String[] entryNames;
    private int animFrame;
    private int animDelay;
    private int anchorX;
    public boolean leftSide;
    public boolean firePressed;
    private SteeringMover[] buttons;
    public boolean downPressed;
    public boolean leaving;
    private int[][] tweenPositions;
    private SteeringMover[] positionTweens;
    private int cursorX;
    private int delayTicks;
    private int gridColumns;
    private boolean[] buttonVisible;
    private String[] buttonLabels3;
    // {x, y, visible} entries of the sparkle trail
    private int[][] sparkles;
    private int cursorY;
    private int gridGap;
    private boolean menuOpen;
    private String currentLine;
    private String[] wrappedLines;
    private String visibleText;
    private String fullText;
    private boolean finished;
    private boolean atPageEnd;
    public int pageIndex2;
    public int lastPageIndex;
    private int charPos;
    private int textLength;
    public Renderer layout;
    private int[][][] layoutTable;
    // Sheet and frame of the last drawn speaker portrait, used to restart its animation on change
    private int prevIconRow;
    private int prevIconCol;
    private int bonusX;
    private int[] currentCode;
    public boolean inWaitMode;
    public boolean inScrollMode;
    public boolean inToggleMode;
    public boolean hasFocus;
    public boolean inActionMode;
    private String[] optionNames;
    private int labelOffsetX;
    private int labelOffsetY;
    public boolean dirtyFlag;
    private Renderer focusBox;

    /**
     * Fills one of eight pieces around the anchor t[i]. Even i are corners (0 upper-left, 2
     * upper-right, 4 lower-right, 6 lower-left), each a 113 px square plus two 40 px strips
     * reaching past the anchor. Odd i are sides (1 above, 3 right, 5 below, 7 left), 240 by 160 or
     * 160 by 320 and centred on it. Any other i draws nothing.
     */
    private void drawBorderPiece(Graphics g, int i, int[][] t) {
        switch (i) {
            case 0:
                engine.drawUtil.fillArea(g, 1548, t[i][0] + 0, t[i][1] + 0 - 113,40, 113);
                engine.drawUtil.fillArea(g, 1548, t[i][0] + 0 - 113, t[i][1] + 0,113,  40);
                engine.drawUtil.fillArea(g, 1548, t[i][0] + 0 - 113, t[i][1] + 0 - 113,113, 113);
                break;

            case 1:
                engine.drawUtil.fillArea(g, 1548, t[i][0] + 0 - 120, t[i][1] + 0 - 160,240, 160);
                break;

            case 2:
                engine.drawUtil.fillArea(g, 1548, t[i][0] + 0 - 40, t[i][1] + 0 - 113,40, 113);
                engine.drawUtil.fillArea(g, 1548, t[i][0] + 0, t[i][1] + 0,113,  40);
                engine.drawUtil.fillArea(g, 1548, t[i][0] + 0, t[i][1] + 0 - 113,113, 113);
                break;

            case 3:
                engine.drawUtil.fillArea(g, 1548, t[i][0] + 0, t[i][1] + 0 - 160,160, 320);
                break;

            case 4:
                engine.drawUtil.fillArea(g, 1548, t[i][0] + 0, t[i][1] + 0 - 40, 113, 40);
                engine.drawUtil.fillArea(g, 1548, t[i][0] + 0 - 40, t[i][1] + 0,40, 113);
                engine.drawUtil.fillArea(g, 1548, t[i][0] + 0, t[i][1] + 0, 113,  113);
                break;

            case 5:
                engine.drawUtil.fillArea(g, 1548, t[i][0] + 0 - 120, t[i][1] + 0,240, 160);
                break;

            case 6:
                engine.drawUtil.fillArea(g, 1548, t[i][0] + 0 - 113, t[i][1] + 0 - 40, 113,40);
                engine.drawUtil.fillArea(g, 1548, t[i][0] + 0, t[i][1] + 0,40, 113);
                engine.drawUtil.fillArea(g, 1548, t[i][0] + 0 - 113, t[i][1] + 0,113,  113);
                break;

            case 7:
                engine.drawUtil.fillArea(g, 1548, t[i][0] + 0 - 160, t[i][1] + 0 - 160,160, 320);
                break;
        }
    }

    /** Sets up the two side buttons and starts sliding them in (b true) or out. */
    public final void setButtons(boolean b, boolean show1, boolean show2, String text1, String text2) {
        downPressed = b;
        leaving = !b;
        if (buttonVisible != null) {
            buttonVisible = null;
            buttonLabels3 = null;
        }
        buttonVisible = new boolean[2];
        buttonLabels3 = new String[2];
        buttonVisible[0] = show1;
        buttonVisible[1] = show2;
        buttonLabels3[0] = text1;
        buttonLabels3[1] = text2;
        // Positions 65 px beyond the left and right screen edges.
        int[][] vis = {
            { 0 - 65, engine.drawUtil.baseY },
            { engine.drawUtil.width + 65, engine.drawUtil.baseY }
        };
        // Positions on the left and right screen edges.
        int[][] invis = {
            { 0, engine.drawUtil.baseY },
            { engine.drawUtil.width, engine.drawUtil.baseY }
        };
        tweenPositions = new int[2][3];
        positionTweens = new SteeringMover[2];
        // Both labels are drawn one line height above their button's y.
        cursorX = -TextUtil.lineHeight();
        delayTicks = -TextUtil.lineHeight();
        for (int i = 0; i < 2; i++) {
            // With b true, the off-screen pair goes to the mover and the edge pair into
            // tweenPositions; with b false the pairs swap. The arrived flag starts at 0, so
            // allTweensDone stays false until updateTweens sees arrival.
            if (downPressed) {
                tweenPositions[i][0] = invis[i][0];
                tweenPositions[i][1] = invis[i][1];
                tweenPositions[i][2] = 0;
                positionTweens[i] = new SteeringMover(engine, vis[i][0], vis[i][1], tweenPositions[i][0], tweenPositions[i][1], 80);
            } else {
                tweenPositions[i][0] = vis[i][0];
                tweenPositions[i][1] = vis[i][1];
                tweenPositions[i][2] = 0;
                positionTweens[i] = new SteeringMover(engine, invis[i][0], invis[i][1], tweenPositions[i][0], tweenPositions[i][1], 80);
            }
        }
    }

    /** Advances both button slides by one step and records whether each has arrived. */
    public final void updateTweens() {
        // Needs setButtons first. The arrived flag is rewritten every step and drops back to 0
        // whenever a mover reports not arrived.
        for (int i = 0; i < 2; i++) {
            positionTweens[i].move();
            tweenPositions[i][0] = positionTweens[i].getX();
            tweenPositions[i][1] = positionTweens[i].getY();
            if (positionTweens[i].isArrived()) {
                tweenPositions[i][2] = 1;
            } else {
                tweenPositions[i][2] = 0;
            }
        }
    }

    public final boolean allTweensDone() {
        for (int i = 0; i < 2; i++) {
            if (tweenPositions[i][2] == 0) return false;
        }
        return true;
    }

    public final void paintButtons(Graphics g) {
        // Nothing is drawn while the model is loading. buttonVisible must first be set by
        // setButtons.
        if (engine.model.isLoading()) return;
        if (buttonVisible[0]) {
            setViewPosition(2, 0);
            engine.renderer.drawSprite(g, 3, this, 0, tweenPositions[0][0], tweenPositions[0][1]);
            // The left label starts gridColumns px right of the button x. With text 40 px wide,
            // gridColumns 6 and x 0, its centre is 26 and it spans 6 to 46. The right label is
            // mirrored to end gridColumns px left of its button.
            drawCenteredAt(g, buttonLabels3[0], tweenPositions[0][0] + TextUtil.textWidth(buttonLabels3[0]) / 2 + gridColumns, tweenPositions[0][1] + cursorX);
        }
        if (buttonVisible[1]) {
            setViewPosition(2, 1);
            engine.renderer.drawSprite(g, 3, this, 0, tweenPositions[1][0], tweenPositions[1][1]);
            drawCenteredAt(g, buttonLabels3[1], tweenPositions[1][0] - (TextUtil.textWidth(buttonLabels3[1]) / 2 + gridColumns), tweenPositions[1][1] + delayTicks);
        }
    }

    public final void paintLabels(Graphics g, boolean show0, boolean show1, String text0, String text1) {
        // Draws unless the model is loading and the engine is not paused.
        if (!engine.model.isLoading() || engine.paused) {
            drawLabels(g, show0, show1, text0, text1);
        }
    }

    public final void paintRightLabel(Graphics g) {
        // The opposite condition to paintLabels: draws only while loading and not paused, and only
        // in state 1 or 2.
        if (!engine.model.isLoading() || engine.paused) return;
        if (((BaseGameCanvas) engine).state == 2 || ((BaseGameCanvas) engine).state == 1) {
            drawLabels(g, false, true, "", bodyText);
        }
    }

    private void drawLabels(Graphics g, boolean show0, boolean show1, String text0, String text1) {
        if (show0) {
            setViewPosition(2, 0);
            engine.renderer.drawSprite(g, 3, this, 0, tweenPositions[0][0], tweenPositions[0][1]);
            drawCenteredAt(g, text0, tweenPositions[0][0] + TextUtil.textWidth(text0) / 2 + gridColumns, tweenPositions[0][1] + cursorX);
        }
        if (show1) {
            setViewPosition(2, 1);
            engine.renderer.drawSprite(g, 3, this, 0, tweenPositions[1][0], tweenPositions[1][1]);
            drawCenteredAt(g, text1, tweenPositions[1][0] - (TextUtil.textWidth(text1) / 2 + gridColumns), tweenPositions[1][1] + delayTicks);
        }
    }

    public final void clearState() {
        resetFlags();
        leftSide = false;
        firePressed = false;
    }

    private void resetFlags() {
        downPressed = false;
        leaving = false;
    }

    private boolean isReadyToContinue() {
        return allSlotsArrived() && allTweensDone();
    }

    private void paintMessage(Graphics g) {
        drawCenteredText(g, currentLine);
    }

    /** Starts the sparkle trail, which stays visible between x positions start and end. */
    public final void startSparkles(int start, int end, int y) {
        if (sparkles != null) sparkles = null;
        // Five entries spaced 10 px apart, to the left of start. Only the leading one is visible
        // at first; the others appear as they cross start.
        sparkles = new int[5][3];
        for (int i = 0; i < 5; i++) {
            sparkles[i][0] = start - i * 10;
            sparkles[i][1] = y;
            if (i == 0) {
                sparkles[i][2] = 1;
            } else {
                sparkles[i][2] = 0;
            }
        }
        cursorY = start;
        gridGap = end;
        menuOpen = true;
    }

    public final void stopSparkles() {
        menuOpen = false;
    }

    public final void paintSparkles(Graphics g) {
        if (!menuOpen) return;
        for (int i = 0; i < 5; i++) {
            // frameInterval must lie between 1 and 1000 or the inner division is by zero. With 40
            // the step is 100 / (1000 / 40) = 4 px per frame; with 30 it truncates to 100 / 33 = 3
            // px.
            sparkles[i][0] += (100L / (1000L / ((BaseGameCanvas) engine).frameInterval));
        }
        for (int i = 0; i < 5; i++) {
            if (sparkles[i][0] >= cursorY && sparkles[i][0] <= gridGap) {
                sparkles[i][2] = 1;
            } else {
                sparkles[i][2] = 0;
            }
        }
        boolean allDone = true;
        for (int i = 0; i < 5; i++) {
            if (sparkles[i][2] == 1) { allDone = false; break; }
        }
        // The trail turns itself off once no entry lies within [start, end]. Entries only move
        // right, so this happens when the last one, 40 px behind the first, passes end.
        menuOpen = !allDone;
        for (int i = 0; i < 5; i++) {
            if (sparkles[i][2] == 1) {
                // Each entry uses its own frame column i of sheet 6.
                setViewPosition(6, i);
                engine.renderer.drawSprite(g, 3, this, engine.frameIndex(3, this), sparkles[i][0], sparkles[i][1]);
            }
        }
    }

    public final void paintIcon(Graphics g, int piece, int x, int y) {
        setViewPosition(6, piece);
        engine.renderer.drawSprite(g, 3, this, engine.frameIndex(3, this), x, y);
    }

    public final void paintFrame(Graphics g, int piece, int x, int y, boolean highlight) {
        setViewPosition(7, piece);
        engine.renderer.drawSprite(g, 3, this, 0, x, y);
        if (highlight) {
            setViewPosition(8, 0);
            engine.renderer.drawSprite(g, 3, this, 0, x, y);
        }
    }

    public final void paintBox(Graphics g, int x, int y, boolean selected) {
        engine.drawUtil.clipToScreen(g);
        if (selected) {
            engine.drawUtil.fillArea(g, 8585407, x, y, 24, 24);
        } else {
            engine.drawUtil.fillArea(g, 7237230, x, y, 24, 24);
        }
    }

    public final void paintNumber(Graphics g, int x, int y, int num) {
        String text = new StringBuffer().append("").append(num).toString();
        setViewPosition(8, 1);
        engine.renderer.drawSprite(g, 3, this, 0, x - 2, y);
        TextUtil.drawText(g, text, x + 12, y + 4, 20, 3);
    }

    public final void sendKeyForState() {
        // Stage 3 and stages outside 0 to 10 send nothing. Stages 7 and 9 send the same code, as
        // do 8 and 10.
        switch (engine.model.stage) {
            case 0:
                engine.model.sendKey(32);
                break;
            case 1:
                engine.model.sendKey(54);
                break;
            case 2:
                engine.model.sendKey(13);
                break;
            case 4:
                engine.model.sendKey(68);
                break;
            case 5:
                engine.model.sendKey(107);
                break;
            case 6:
                engine.model.sendKey(42);
                break;
            case 7:
                engine.model.sendKey(121);
                break;
            case 8:
                engine.model.sendKey(122);
                break;
            case 9:
                engine.model.sendKey(121);
                break;
            case 10:
                engine.model.sendKey(122);
                break;
        }
    }

    public final void setPages(String[] pages) {
        if (wrappedLines != null) {
            wrappedLines = null;
        }
        // The caller's array is kept, and its entries are overwritten with the wrapped text.
        wrappedLines = pages;
        StringBuffer sb = new StringBuffer("");
        // Each page is wrapped to the text box width and its lines joined with '/'
        for (int i = 0; i < wrappedLines.length; i++) {
            // With padLeft 8 and padRight 8, lines are wrapped to 194 - 8 - 8 = 178.
            String[] wrapped = TextUtil.wrapLines(wrappedLines[i], 194 - layout.padLeft - layout.padRight, 2);
            for (int j = 0; j < wrapped.length; j++) {
                sb = sb.append(wrapped[j]).append("/");
            }
            wrappedLines[i] = sb.toString();
            // Cleared so each page holds only its own lines.
            sb = sb.delete(0, sb.length());
        }
        finished = false;
        pageIndex2 = 0;
        // lastPageIndex holds the page count, not the last index. An empty array makes beginPage
        // index past the end.
        lastPageIndex = pages.length;
        beginPage();
    }

    private void beginPage() {
        charPos = 0;
        atPageEnd = false;
        fullText = wrappedLines[pageIndex2];
        textLength = fullText.length();
        visibleText = "";
        // layoutTable[difficulty] needs one {gender, detail} pair per page. Index 0 picks the
        // speaker and frame column, index 1 the sheet. The pair is shared with the table, not
        // copied.
        int[] avatar = layoutTable[engine.model.difficulty][pageIndex2];
        currentCode = avatar;
    }

    private void nextPage() {
        // textLength - 1 leaves off the '/' that setPages appends after every wrapped line, so a
        // complete page ends on its last text character.
        charPos = textLength - 1;
        atPageEnd = true;
        // The page index moves on as soon as this page is complete, while this page stays on
        // screen; beginPage reads the new index on the next stepText.
        pageIndex2++;
        if (pageIndex2 >= lastPageIndex) {
            pageIndex2 = lastPageIndex - 1;
            finished = true;
        }
    }

    public final void stepText() {
        // A first call completes the page being typed; the next starts the following page. After
        // the last page, calls are ignored.
        if (finished) return;
        if (atPageEnd) {
            beginPage();
        } else {
            nextPage();
        }
    }

    public final boolean isFinished() {
        return finished;
    }

    public final void setMessage(String s) {
        if (s == null || s.length() == 0) {
            layout.setText("", 0, 2);
            return;
        }
        layout.setText(s, 0, 2);
    }

    public final void paintTyping(Graphics g) {
        if (engine.paused) return;
        // The substring is taken before charPos advances, so each frame shows the text reached on
        // the previous frame, two more characters per frame.
        visibleText = fullText.substring(0, charPos);
        if (!finished && !atPageEnd) {
            charPos += 2;
            // Clamped through nextPage: on a 41-character page charPos goes 40 to 42, which
            // nextPage sets back to 40, so substring(0, 42) is never taken and the trailing '/'
            // stays hidden.
            if (charPos >= textLength) {
                nextPage();
            }
        }
        setMessage(visibleText);
        paintBackdrop(g);
        layout.drawIcon(g, 20);
        if (atPageEnd) {
            setViewPosition(4, 5);
        } else {
            setViewPosition(4, 4);
        }
        // Prompt sprite at baseX + 104, baseY - 19: column 5 once the page is complete, column 4
        // while typing.
        engine.renderer.drawSprite(g, 3, this, engine.frameIndex(3, this), engine.drawUtil.baseX + 97 + 7, engine.drawUtil.baseY - 80 - 3 + 68 - 4);
        int detail = currentCode[1];
        int gender = currentCode[0];
        int emotionEffect;
        switch (detail) {
            case 0:
                emotionEffect = 9;
                break;
            case 1:
                emotionEffect = 11;
                break;
            case 2:
                emotionEffect = 12;
                break;
            default:
                emotionEffect = 9;
                break;
        }
        int emotionDetail;
        switch (gender) {
            case 0:
                emotionDetail = 3;
                break;
            case 1:
                emotionDetail = 2;
                break;
            case 2:
                emotionDetail = 5;
                break;
            case 3:
                emotionDetail = 6;
                break;
            case 4:
                emotionDetail = 1;
                break;
            case 5:
                emotionDetail = 4;
                break;
            case 6:
                emotionDetail = 0;
                break;
            case 7:
                emotionDetail = 8;
                break;
            case 8:
                emotionDetail = 7;
                break;
            case 9:
                emotionDetail = 9;
                break;
            case 10:
                emotionDetail = 10;
                break;
            default:
                emotionDetail = 3;
                break;
        }
        // bonusX is the frame used by sheets 11 and 12 and restarts whenever the sheet or column
        // differs from the last frame's. Because sheet 10 is stored while typing, it also restarts
        // each time a page finishes typing.
        if (emotionEffect != prevIconRow || emotionDetail != prevIconCol) {
            bonusX = 0;
        }
        if (detail != -1 && gender != -1) {
            // While the page is still being typed, sheet 10 is drawn instead
            if (!atPageEnd) {
                emotionEffect = 10;
                // Detail 3 matches neither bonus case below, so bonusX does not advance until the
                // page is typed out.
                detail = 3;
            }
            setViewPosition(emotionEffect, emotionDetail);
            int midY = engine.drawUtil.baseY - 80;
            int midX = 0;
            if (gender == 0) {
                midX = engine.drawUtil.baseX - 97;
            } else {
                midX = engine.drawUtil.baseX + 106;
            }
            int drawBonusX = 0;
            switch (emotionEffect) {
                case 9:
                    if (detail == 0) drawBonusX = engine.frameIndex(3, this);
                    break;
                case 10:
                    drawBonusX = engine.frameIndex(3, this);
                    break;
                case 11:
                    if (gender == 0) drawBonusX = bonusX;
                    break;
                case 12:
                    if (gender == 0) drawBonusX = bonusX;
                    break;
            }
            // Only speaker 0 on sheet 11 or 12 advances bonusX. It stops at frameCount - 1, so the
            // animation plays once and holds its last frame.
            if ((detail == 1 || detail == 2) && gender == 0) {
                bonusX++;
                if (bonusX >= engine.renderer.frameCount(3, this)) {
                    bonusX = engine.renderer.frameCount(3, this) - 1;
                }
            }
            if (gender == 0) {
                labelOffsetX = 23;
                labelOffsetY = 30;
            } else {
                labelOffsetX = -30;
                labelOffsetY = -30;
            }
            engine.renderer.drawSprite(g, 3, this, drawBonusX, midX, midY - 25);
            setViewPosition(19, 1);
            // labelOffsetY is added to x here, placing the name plate 30 px right of speaker 0 or
            // 30 px left of any other speaker.
            engine.renderer.drawSprite(g, 3, this, 0, midX + labelOffsetY, midY - 25 + 10);
            // optionNames needs an entry for every gender value that reaches this line.
            TextUtil.drawText(g, optionNames[gender], midX - TextUtil.textWidth(optionNames[gender]) / 2 + labelOffsetX, midY - 25, 20, 0);
        }
        // Stored after the sheet 10 override, so the next frame compares against the sheet chosen
        // here.
        prevIconRow = emotionEffect;
        prevIconCol = emotionDetail;
    }

    public final void resumeState() {
        if (engine.model != null && engine.model.isLoading()) {
            engine.model.refresh();
        }
        if (dirtyFlag) {
            dirtyFlag = false;
        }
        // Forces the typewriter to its finished state, so stepText does nothing until setPages
        // runs again.
        if (layout != null) {
            atPageEnd = true;
            finished = true;
        }
    }

    private void paintPrompt(Graphics g) {
        setViewPosition(4, 5);
        engine.renderer.drawSprite(g, 3, this, engine.frameIndex(3, this), engine.drawUtil.baseX + 97 + 7, engine.drawUtil.baseY - 80 - 3 + 68 - 4);
    }

    public final void paintBackdrop(Graphics g) {
        // The 218 by 80 fill is centred on baseX, 109 px to each side, and spans baseY - 100 to
        // baseY - 20.
        engine.drawUtil.fillArea(g, 3801165, engine.drawUtil.baseX - 109, engine.drawUtil.baseY - 40 - 60, 218, 80);
        setViewPosition(3, 1);
        engine.renderer.drawSprite(g, 3, this, 0, engine.drawUtil.baseX, engine.drawUtil.baseY);
    }

    /**
     * inWaitMode is not cleared here.
     */
    public final void clearModes() {
        inScrollMode = false;
        inToggleMode = false;
        hasFocus = false;
        inActionMode = false;
    }

    /**
     * Modes are checked in a fixed order (wait, action, focus, toggle, scroll, then the plain
     * list), and only the first active one handles the key. Some branches clear pressedKey to -1,
     * others leave it set.
     */
    public final void handleKey() {
        if (inWaitMode) {
            switch (((BaseGameCanvas) engine).pressedKey) {
                case 1:
                case 7:
                case 15:
                case 21: {
                    applyPendingInput();
                    engine.paused = false;
                    break;
                }
            }
            return;
        }

        if (inActionMode) {
            switch (((BaseGameCanvas) engine).pressedKey) {
                case 1:
                case 7:
                case 15: {
                    // With nothing pending, the pending state falls back to lastDifficulty before
                    // the checks below.
                    if (engine.model.pendingCount() == 0) {
                        engine.model.pendingState = lastDifficulty;
                    }
                    if (engine.model.pendingCount() != 0 && isFirePressed()) {
                        if (isSelectPressed()) {
                            engine.cache.flush();
                        }
                        update();
                        checkAdvance();
                        resetPosition();
                        startGame();
                    } else if (engine.model.pendingCount() != 0 && isMenuPressed()) {
                        checkAdvance();
                        resetPosition();
                        startGame();
                    } else {
                        stopTimer();
                    }
                    ((BaseGameCanvas) engine).pressedKey = -1;
                    break;
                }
                case 2:
                case 21: {
                    inActionMode = false;
                    menuOpen = false;
                    ((BaseGameCanvas) engine).pressedKey = -1;
                    break;
                }
            }
            return;
        }

        if (hasFocus) {
            switch (((BaseGameCanvas) engine).pressedKey) {
                case 1:
                case 7:
                case 15: {
                    // Here the fallback applies only in state 1.
                    if (((BaseGameCanvas) engine).state == 1 && engine.model.pendingCount() == 0) {
                        engine.model.pendingState = lastDifficulty;
                    }
                    if (engine.model.pendingCount() != 0 && isFirePressed()) {
                        if (isSelectPressed()) {
                            engine.cache.flush();
                        }
                        engine.handled = false;
                    } else if (engine.model.pendingCount() != 0 && isMenuPressed()) {
                        engine.handled = false;
                    } else {
                        engine.handled = true;
                    }
                    ((BaseGameCanvas) engine).setState(8888);
                    ((BaseGameCanvas) engine).pressedKey = -1;
                    break;
                }
                case 2:
                case 21: {
                    hasFocus = false;
                    menuOpen = false;
                    ((BaseGameCanvas) engine).pressedKey = -1;
                    break;
                }
            }
            return;
        }

        if (inToggleMode) {
            switch (((BaseGameCanvas) engine).pressedKey) {
                case 1:
                case 3:
                case 4:
                case 18:
                case 12: {
                    return;
                }
                case 2:
                case 21: {
                    inToggleMode = false;
                    menuOpen = false;
                    ((BaseGameCanvas) engine).pressedKey = -1;
                    engine.endPress();
                    return;
                }
                case 14:
                case 16:
                case 5:
                case 6: {
                    engine.drawUtil.soundToggle = !engine.drawUtil.soundToggle;
                    // Turning sound on clears musicToggle and starts track 7; turning it off ends
                    // the press.
                    if (engine.drawUtil.soundToggle) {
                        engine.drawUtil.musicToggle = false;
                        ((BaseGameCanvas) engine).setSoundEnabled(true);
                        if (engine.drawUtil.soundToggle) {
                            ((BaseGameCanvas) engine).playTrack(7);
                        }
                    } else {
                        engine.endPress();
                    }
                    ((BaseGameCanvas) engine).pressedKey = -1;
                    break;
                }
            }
            return;
        }

        if (inScrollMode) {
            switch (((BaseGameCanvas) engine).pressedKey) {
                case 1: {
                    return;
                }
                case 21:
                case 2: {
                    inScrollMode = false;
                    menuOpen = false;
                    ((BaseGameCanvas) engine).pressedKey = -1;
                    return;
                }
                case 3:
                case 12: {
                    // Focus moves even at the ends of the list; only animDelay is kept within 0 to
                    // anchorX - 1.
                    focusBox.moveFocus(-1);
                    if (animDelay > 0) animDelay--;
                    else return;
                    break;
                }
                case 4:
                case 18: {
                    focusBox.moveFocus(1);
                    if (animDelay < anchorX - 1) animDelay++;
                    else return;
                    break;
                }
                default:
                    return;
            }
            return;
        }

        switch (((BaseGameCanvas) engine).pressedKey) {
            case 4:
            case 18: {
                moveSelectionUp();
                ((BaseGameCanvas) engine).pressedKey = -1;
                return;
            }
            case 3:
            case 12: {
                moveSelectionDown();
                ((BaseGameCanvas) engine).pressedKey = -1;
                return;
            }
            case 2:
            case 21: {
                applyPendingInput();
                return;
            }
            case 1:
            case 7:
            case 15: {
                // Confirm applies input only when no menu entry is checked.
                if (menu.countChecked() == 0) {
                    applyPendingInput();
                }
                return;
            }
            default:
                return;
        }
    }

}
