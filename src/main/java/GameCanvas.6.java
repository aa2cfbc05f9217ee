import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas whose paint2 draws one screen per value of state. Most screens start with
 * engine.drawOverlay or drawSlotFrames and end with soft-key labels or buttons.
 */
public final class GameCanvas extends Canvas implements Runnable {

    // --- References ---
    private GameScreen engine;

    public int cursorIndex3;
    public int animFrame;
    public int state;
    private int timer;
    private Image logoImage;
    private Image borderImage;
    private Image titleImage;
    private Image backImage;
    public String titleText;
    public String statusText;
    private String hintText;
    private String exitLabel4;
    private String messageText;
    private String footerText2;
    public String bodyText;
    private String creditsLabel;
    public String actionText;
    public String message;
    private String detailText;
    private String cancelLabel;
    private String[] itemNames;
    private String[] itemLabels;
    private String dialogText;

    // --- State flags ---
    private int selectedSlot;
    private boolean exitRequested;
    private boolean isScrollingRight;
    private boolean isWaiting;
    private boolean paused2;
    private int[][][] levelData;
    private String[] menuLabels;
    private String[] disabledLabels;
    private String[] helpLines;
    private boolean active;

    public boolean animating2;
    public boolean animDone;
    public int animOffset;

    // --- Game data ---
    private String[] itemLabels2;
    private String[] buttonLabels;
    private boolean paused;
    public String[][] textTable;
    String bannerText;
    String footerText;
    short[][] tileMap;

    public int debugMode;
    private Object[][][] cacheTable;
    public int offsetX;
    public int colCount;

    public int dirty;
    public int[] cursorPos;
    private String heroName;
    private boolean inGame;

    // --- Flags ---
    private boolean flagF;
    private boolean flagG;
    private boolean flagH;
    private boolean confirmShown;
    private boolean backHeld;
    private int moveCounter;
    private boolean choosing;

    // --- Selection and movement ---
    private int moveTicks;
    private boolean bonusReady;
    private String nameG;
    private int moveTarget;
    private LinearMover animator;
    private int dragOffset;
    private int itemIndex;

    // --- Menu strings ---
    private String nameL;
    private String nameM;
    private String[] helpLines2;
    private String errorText;
    private String[] listD;
    private String[] labelD;
    private String[] entryNames;
    private String leftLabel2;
    private String lifeLabel;
    private int rowOffset;
    private String caption;
    private String[] buttonLabels2;
    private String[] choiceLabels;
    private String[] columnLabels;

    // --- Dialog/UI ---
    private Renderer dialogBox;
    private int[][] hitBoxes;
    private SteeringMover[] buttons;
    private String[] alertLines;
    private String[] infoLines;
    public Renderer layout;

    private String leftLabel3;
    private String rightLabel;
    private int animFrame2;
    private int[] codeDigits;
    private int codeLength;
    boolean canContinue2;
    private int textOffset;

    // --- Code fields ---
    private String codeLine;
    private String levelLabel;
    private boolean flagR;
    private String lifeLabel2;
    private String countLabel;
    String nameV;
    private String nameX;
    private int helpSpeed;
    int count;
    int lowestScore;
    private String[] listC;

    // --- Score/phase fields ---
    public int phase;
    public boolean dirtyFlag;
    private boolean armed;
    public int phaseStep;
    private boolean flagU;
    private boolean flagV;
    private boolean flagW;

    // --- Animation counters ---
    private int flagAn;
    private String[][] gridLabels;
    private int flagAo;
    private int barX;
    private int barY;
    private Renderer highlightBox;
    private int fadeLevel;

    // =====
    // Paint dispatcher
    // =====
    public final void paint2(Graphics g) {
        if(engine.dialogOpen) {
            drawScreen(g);
            return;
        }
        switch(state) {
        case 1: // '\001'
            if(paused2) {
                drawHeader(g);
                break;
            }

            // The fill covers the whole screen before the layout frame is drawn. The frame is
            // drawn at the centre, shifted back by barX and barY, so each frame overwrites the
            // last one.
            engine.screen.fillArea(g, 0x24469d, 0, 0, engine.screen.width, engine.screen.height);
            setViewPosition(22, 0);
            engine.layout.draw(g, 3, this, fadeLevel, engine.screen.centerX - barX, engine.screen.centerY - barY);
            break;

        case 2: // '\002'
            if(paused2) {
                drawHeader(g);
            } else {
                engine.drawOverlay(g);
                engine.screen.fillArea(g, 0xffffff, 0, 0, engine.screen.width, engine.screen.height);
                drawCenteredImage(g, logoImage);
            }
            break;

        case 3: // '\003'
            if(paused2) {
                drawHeader(g);
                break;
            }

            engine.drawOverlay(g);
            // This centres the text on both axes. For example, with a width of 60 and a line
            // height of 12, it starts 30 px left of centerX and 6 px above centerY.
            TextUtil.drawText(g, dialogText, engine.screen.centerX - TextUtil.textWidth(dialogText) / 2, engine.screen.centerY - TextUtil.lineHeight() / 2, 20, 0);
            drawLeftText(g, exitLabel4);
            drawRightText(g, messageText);
            break;

        case 4: // '\004'
            if(paused2) {
                drawHeader(g);
            } else {
                engine.drawOverlay(g);
                engine.screen.clipToScreen(g);
                // The back image is centred and lowered 32 px so that it sits under the title
                // image, which is pinned to the top edge.
                g.drawImage(backImage, engine.screen.centerX - backImage.getWidth() / 2, engine.screen.centerY - backImage.getHeight() / 2 + 32, 20);
                g.drawImage(titleImage, engine.screen.centerX - titleImage.getWidth() / 2, 0, 20);
                // The label blinks: it shows for 5 of every 10 ticks.
                if(engine.tick % 10 < 5)
                    TextUtil.drawText(g, lifeLabel, (engine.screen.width - TextUtil.textWidth(lifeLabel)) / 2, engine.screen.height - 50, 20, 2);
                drawSlots(g);
            }
            break;

        case 5: // '\005'
            // inGame is only ever set here, never cleared. Once any of the three overlays has
            // appeared, the list screen keeps painting. Before that, the state paints nothing.
            if(flagF || flagG || flagH)
                inGame = true;
            if(!inGame) {
                return;
            }

            engine.drawOverlay(g);
            if(engine.debugEnabled)
                ;
            if(flagF) {
                if(backHeld)
                    drawCenteredLines(g, infoLines);
                else
                    paintMessage(g);
            } else
            if(flagG || flagH) {
                drawCenteredLines(g, alertLines);
            } else {
                drawTitleImage(g);
                // This is a 186 x 138 box centred on (centerX, centerY + 20), so the corner is
                // half of each size away: x - 93, y - 69. The layout frame is drawn at the same
                // centre.
                engine.screen.fillArea(g, 0x3a004d, engine.screen.centerX - 93, (engine.screen.centerY + 20) - 69, 186, 138);
                setViewPosition(3, 0);
                engine.layout.draw(g, 3, this, 0, engine.screen.centerX, engine.screen.centerY + 20);
                drawListPointer(g);
                drawScrollList(g);
                drawScrollArrows(g);
                paintSparkles(g);
            }
            drawSlots(g);
            if(flagF)
                paintLabels(g, true, true, exitLabel4, messageText);
            else
            if(flagG || flagH)
                paintLabels(g, true, true, exitLabel4, messageText);
            else
                paintButtons(g);
            break;

        case 6: // '\006'
            engine.drawOverlay(g);
            drawPageArrows(g);
            drawSlots(g);
            paintButtons(g);
            break;

        case 7: // '\007'
            engine.drawOverlay(g);
            drawTextAt(g, leftLabel2, 20);
            highlightBox.render(g, 3, 2);
            paintLabels(g, false, true, "", footerText2);
            drawSlots(g);
            paintButtons(g);
            break;

        case 8: // '\b'
            engine.drawOverlay(g);
            drawToggleLabels(g);
            drawSlots(g);
            paintButtons(g);
            break;

        case 9: // '\t'
            // A count of 3 uses the toggle layout with the cursor fixed at the centre. Other
            // non-zero counts use the counter row. With a count of 0, this state draws nothing.
            if(engine.selector.getCount() == 3) {
                drawSlotFrames(g);
                drawTextAt(g, currentString(), 45);
                drawBannerText(g, (new StringBuffer()).append(listD[0]).append(engine.selector.cursorIndex + 1).toString(), 77);
                drawToggle(g, engine.screen.centerY + 20, false);
                engine.cursor.draw(g, engine.screen.centerX, engine.screen.centerY - 20);
                paintLabels(g, true, true, detailText, actionText);
            } else
            if(engine.selector.count != 0) {
                drawSlotFrames(g);
                drawTextAt(g, currentString(), 45);
                drawBannerText(g, (new StringBuffer()).append(listD[0]).append(engine.selector.cursorIndex + 1).toString(), 77);
                drawCounters(g, engine.screen.centerY + 20, false);
                // The slots form a centred row, 40 px apart. With n = sizes[getCount()], the first
                // slot sits 40 * (n - 1) / 2 left of centerX. For example, with n = 3 and centerX
                // = 120, the slots are at 80, 120 and 160.
                engine.cursor.draw(g, (engine.screen.centerX - (40 * (engine.selector.sizes[engine.selector.getCount()] - 1)) / 2) + engine.selector.cursorIndex * 40, engine.screen.centerY - 20);
                paintLabels(g, true, true, detailText, actionText);
            }
            break;

        case 10: // '\n'
            drawSlotFrames(g);
            if(isWaiting) {
                drawCenteredLines(g, choiceLabels);
                paintLabels(g, true, true, exitLabel4, messageText);
            } else {
                if(engine.selector.getCount() == 0) {
                    int first = 0;
                    drawTextAt(g, getString(first), 45);
                } else {
                    drawTextAt(g, (new StringBuffer()).append(listD[0]).append(engine.selector.cursorIndex + 1).toString(), 45);
                    // The banner shows the row number plus one, then the grid entry at
                    // [getCount()][cursorIndex]. cursorIndex must stay within that row of grid.
                    drawBannerText(g, (new StringBuffer()).append(labelD[0]).append(engine.selector.row + 1).append(labelD[1]).append(engine.selector.grid[engine.selector.getCount()][engine.selector.cursorIndex]).toString(), 77);
                }
                drawLabeledIcon(g, rightLabel, engine.selector.pos, 7, 0, 2, 0);
                drawLabeledIcon(g, leftLabel3, engine.selector.value, 7, 1, 2, 1);
                if(moveCounter == 9)
                    paintLabels(g, true, true, detailText, actionText);
                else
                    paintLabels(g, true, true, detailText, actionText);
            }
            break;

        case 11: // '\013'
            if(engine.selector.getCount() == 3) {
                drawSlotFrames(g);
                drawTextAt(g, currentString(), 45);
                drawBannerText(g, (new StringBuffer()).append(listD[0]).append(engine.selector.cursorIndex + 1).append(listD[1]).toString(), 77);
                drawToggle(g, engine.screen.centerY, true);
                engine.cursor.draw(g, engine.screen.centerX, engine.screen.centerY - 40);
            } else {
                // Returning here also skips the title label at the end of this case, so an empty
                // selector shows no soft key.
                if(engine.selector.count == 0)
                    return;
                drawSlotFrames(g);
                drawTextAt(g, currentString(), 45);
                drawBannerText(g, (new StringBuffer()).append(listD[0]).append(engine.selector.cursorIndex + 1).append(listD[1]).toString(), 77);
                drawCounters(g, engine.screen.centerY, true);
                // After the slide finishes, animDone keeps animOffset in the x. The cursor stays
                // on the next slot instead of jumping back.
                if(animDone) {
                    engine.cursor.draw(g, (engine.screen.centerX - (40 * (engine.selector.sizes[engine.selector.getCount()] - 1)) / 2) + engine.selector.cursorIndex * 40 + animOffset, engine.screen.centerY - 40);
                } else
                if(animating2) {
                    drawCursorBase(g, 0, (engine.screen.centerX - (40 * (engine.selector.sizes[engine.selector.getCount()] - 1)) / 2) + engine.selector.cursorIndex * 40 + animOffset, engine.screen.centerY - 40);
                    Cursor cursor = engine.cursor;
                    int x = (engine.screen.centerX - (40 * (engine.selector.sizes[engine.selector.getCount()] - 1)) / 2) + engine.selector.cursorIndex * 40 + animOffset;
                    int y = engine.screen.centerY - 40;
                    cursor.setViewPosition(1, 3);
                    cursor.engine.layout.draw(g, 2, cursor, cursor.engine.frameIndex(2, cursor), x + cursor.offset, y + cursor.offset);
                    // slide the cursor toward the next slot, scaled by the frame rate
                    animOffset = (int)(animOffset + 30L / (1000L / ((BaseGameCanvas) engine).fps));
                    // The offset stops at 40, exactly one slot step. animDone then replaces
                    // animating2, so the slide runs once. As an example of the step size, at 50
                    // fps the step is 30 / (1000 / 50) = 1 px per paint, so the slide takes 40
                    // paints.
                    if(animOffset >= 40) {
                        animOffset = 40;
                        animDone = true;
                        animating2 = false;
                    }
                } else {
                    engine.cursor.draw(g, (engine.screen.centerX - (40 * (engine.selector.sizes[engine.selector.getCount()] - 1)) / 2) + engine.selector.cursorIndex * 40, engine.screen.centerY - 40);
                }
            }
            paintLabels(g, true, false, titleText, "");
            break;

        case 18: // '\022'
            engine.drawOverlay(g);
            drawTextAt(g, caption, 45);
            drawLines(g);
            setViewPosition(5, 0);
            // The pointer is drawn 6 px left of the first column label's left edge, and 30 px
            // above centerY + rowOffset.
            engine.layout.draw(g, 3, this, engine.frameIndex(3, this), (engine.screen.centerX - TextUtil.textWidth(columnLabels[0]) / 2) - 6, ((engine.screen.centerY + rowOffset) - 7) - 23);
            paintSparkles(g);
            drawSlots(g);
            if(exitRequested)
                paintButtons(g);
            else
                paintLabels(g, true, true, titleText, footerText2);
            break;

        case 19: // '\023'
            drawSlotFrames(g);
            drawTextAt(g, caption, 45);
            drawEntryList(g);
            dialogBox.renderScrolled(g, 6, 0);
            setViewPosition(4, 1);
            // States 19 and 20 differ only in this marker. Here it is 105 px below centre with
            // frame 1; in state 20 it is 55 px above centre with frame 0.
            engine.layout.draw(g, 3, this, 0, engine.screen.centerX, engine.screen.centerY + 85 + 20);
            paintLabels(g, false, true, "", footerText2);
            break;

        case 20: // '\024'
            drawSlotFrames(g);
            drawTextAt(g, caption, 45);
            drawEntryList(g);
            dialogBox.renderScrolled(g, 6, 0);
            setViewPosition(4, 0);
            engine.layout.draw(g, 3, this, 0, engine.screen.centerX, engine.screen.centerY - 85 + 30);
            paintLabels(g, false, true, "", footerText2);
            break;

        case 22: // '\026'
            drawSlotFrames(g);
            drawTitleImage(g);
            drawListPointer(g);
            drawScrollList(g);
            drawScrollArrows(g);
            paintSparkles(g);
            drawSlots(g);
            paintButtons(g);
            break;

        case 88: // 'X'
            drawBackground(g);
            break;

        case 89: // 'Y'
            drawBackground(g);
            break;

        case 99: // 'c'
            drawSlotFrames(g);
            drawTitleImage(g);
            drawListPointer(g);
            drawScrollList(g);
            drawScrollArrows(g);
            paintSparkles(g);
            drawSlots(g);
            paintButtons(g);
            break;

        case 100: // 'd'
            drawSlotFrames(g);
            drawScoreTable(g);
            drawSlots(g);
            if(!allSlotsArrived())
                drawSlots(g);
            if(allTweensDone()) {
                if(canContinue2)
                    paintLabels(g, false, true, "", footerText2);
                else
                    paintLabels(g, false, true, "", actionText);
            } else {
                paintButtons(g);
            }
            break;

        case 13: // '\r'
            drawSlotFrames(g);
            if(engine.debugEnabled) {
                drawCenteredText(g, errorText);
            } else {
                drawCenteredLines(g, helpLines2);
                paintLabels(g, true, false, titleText, "");
            }
            break;

        case 17: // '\021'
            drawSlotFrames(g);
            drawCenteredText(g, nameG);
            paintLabels(g, true, true, exitLabel4, messageText);
            break;

        case 999: // '\u03E7'
            drawSlotFrames(g);
            paintLabels(g, true, false, detailText, "");
            drawCenteredLines(g, listC);
            break;

        case 15: // '\017'
            engine.drawOverlay(g);
            TextUtil.drawText(g, nameL, engine.screen.centerX - TextUtil.textWidth(nameL) / 2, engine.screen.centerY - 100, 20, 0);
            TextUtil.drawText(g, nameM, engine.screen.centerX - TextUtil.textWidth(nameM) / 2, engine.screen.centerY + 38, 20, 0);
            // The requirements blink only in phase 3, step 2, while armed is set.
            if(phase == 3 && phaseStep == 2 && armed)
                drawBlinkingRequirements(g);
            else
                drawRequirements(g);
            drawCostRow(g);
            // The moving icon is drawn only while the animator has not arrived. After arrival it
            // is no longer painted.
            if(animator != null && !animator.isArrived())
                drawBattleIcon(g, moveTarget, animator.getX(), animator.getY());
            setViewPosition(8, 2);
            // The item strip slides by 34 px per item. For example, with dragOffset 3 and
            // itemIndex 1, it is shifted 68 px right of centerX - 85.
            HudRenderer.getInstance().draw(g, 3, this, 0, (engine.screen.centerX - 85) + (dragOffset - itemIndex) * 34, engine.screen.centerY + 88);
            // The left arrow appears only when itemIndex is above 0 and the right arrow only when
            // it is below 10. That makes 0..10 the browsable range.
            if(itemIndex > 0) {
                setViewPosition(4, 2);
                engine.layout.draw(g, 3, this, 0, engine.screen.centerX - 103, engine.screen.centerY + 92);
            }
            if(itemIndex < 10) {
                setViewPosition(4, 3);
                engine.layout.draw(g, 3, this, 0, engine.screen.centerX + 103, engine.screen.centerY + 92);
            }
            if(engine.selector.unlocked[selectedSlot])
                drawHighlight(g, selectedSlot, engine.screen.centerX, engine.screen.centerY + 8);
            else
                drawMarker(g, selectedSlot, engine.screen.centerX, engine.screen.centerY + 8);
            // moveTicks advances once per paint and doubles as the sprite frame number. A frame is
            // drawn only while it is below the frame count, so no out-of-range frame is requested.
            if(bonusReady) {
                if(!dirtyFlag && (phase != 3 || phaseStep != 4) && moveTicks < engine.sprites.getFrameCount())
                    engine.sprites.draw(g, moveTicks, engine.screen.centerX, engine.screen.centerY + 8);
                if(!flagU && !dirtyFlag && (phase != 3 || phaseStep != 4))
                    if(++moveTicks >= engine.sprites.getFrameCount()) {
                        engine.selector.pending[selectedSlot] = false;
                        engine.selector.unlocked[selectedSlot] = true;
                        if(selectedSlot == 7)
                            engine.cursor.flagged = true;
                        flagU = true;
                        flagV = false;
                        // The dialog box is 194 px wide, centred on centerX, and its bottom edge
                        // is 15 px above the screen bottom: (height - 83) + 68.
                        dialogBox = new Renderer(engine.screen.centerX - 97, engine.screen.height - 80 - 3, 194, 68, false);
                        // The text is indexed by selectedSlot - 1, so selectedSlot must be at
                        // least 1 when a bonus plays.
                        wrapTextLines(selectedSlot - 1);
                        dialogBox.setText(gridLabels[selectedSlot - 1][flagAo], 0, 2);
                        // Only slots 1, 4, 5 and 7 set an earned entry, at indexes 0 to 3. Slot 1
                        // also sets bonus.
                        if(selectedSlot == 1) {
                            engine.selector.earned[0] = true;
                            engine.selector.bonus = true;
                        } else
                        if(selectedSlot == 4)
                            engine.selector.earned[1] = true;
                        else
                        if(selectedSlot == 5)
                            engine.selector.earned[2] = true;
                        else
                        if(selectedSlot == 7)
                            engine.selector.earned[3] = true;
                    }
                // The dialog stays up until flagV is set. That clears the bonus and raises flagW,
                // which state 14 uses to play its sprite and then call scrollBack.
                if(flagU)
                    if(!flagV) {
                        paintBackdrop(g);
                        dialogBox.render(g, 20);
                        paintPrompt(g);
                        paintLabels(g, false, false, "", "");
                    } else {
                        flagU = false;
                        bonusReady = false;
                        flagW = true;
                        paintLabels(g, true, false, titleText, "");
                    }
            }
            drawPhase(g);
            if(!dirtyFlag)
                if(!hasHoverRequirement())
                    paintLabels(g, false, true, "", footerText2);
                else
                    paintLabels(g, true, true, titleText, footerText2);
            break;

        case 14: // '\016'
            engine.drawOverlay(g);
            // The two gradients take the same colour pair in opposite order, one for the upper
            // half and one for the lower half, so the colour meets at centerY.
            engine.screen.fillGradient(g, 0, 0, 0, 63, 79, 43, 0, engine.screen.centerY);
            engine.screen.fillGradient(g, 63, 79, 43, 0, 0, 0, engine.screen.centerY, engine.screen.height);
            setViewPosition(15, 0);
            engine.layout.draw(g, 3, this, 0, 0, 0);
            setViewPosition(15, 2);
            engine.layout.draw(g, 3, this, 0, engine.screen.width, 0);
            setViewPosition(15, 1);
            engine.layout.draw(g, 3, this, 0, engine.screen.width / 2, 0);
            setViewPosition(15, 4);
            engine.layout.draw(g, 3, this, 0, engine.screen.width / 2, engine.screen.height / 2 + 50);
            setViewPosition(15, 3);
            engine.layout.draw(g, 3, this, 0, engine.screen.width / 2, engine.screen.height / 2);
            drawSlotIcons(g);
            drawSelectedMarker(g);
            if(!dirtyFlag)
                drawSelectedSlot(g);
            // This block and the identical one below each raise flagAn. That makes 2 steps per
            // paint, so flagAn passes 5 on the third paint, and then scrollBack runs.
            if(flagW) {
                flagAn++;
                // Taking tick modulo the frame count loops the sprite with no end.
                engine.sprites.draw(g, engine.tick % engine.sprites.getFrameCount(), engine.screen.centerX - 24 + 13, 29);
                if(flagAn > 5) {
                    flagW = false;
                    flagAn = 0;
                    scrollBack();
                }
            }
            drawSlotIcons(g);
            drawSelectedMarker(g);
            if(!dirtyFlag)
                drawSelectedSlot(g);
            drawFrame(g, engine.screen.centerX, 0);
            paintBox(g, 1, engine.screen.centerX - 48, 10, false);
            // Appending to "" turns the number into a String for drawText.
            TextUtil.drawText(g, (new StringBuffer()).append("").append(engine.selector.value).toString(), engine.screen.centerX - 24, 16, 20, 0);
            drawHighlight(g, 0, engine.screen.centerX + 21, 25);
            TextUtil.drawText(g, (new StringBuffer()).append("").append(25).toString(), engine.screen.centerX + 30, 16, 20, 0);
            if(flagW) {
                flagAn++;
                engine.sprites.draw(g, engine.tick % engine.sprites.getFrameCount(), engine.screen.centerX - 24 + 13, 29);
                if(flagAn > 5) {
                    flagW = false;
                    flagAn = 0;
                    scrollBack();
                }
            }
            drawPhase(g);
            // creditsLabel is offered on the left only while the selected slot is still pending,
            // no choice is in progress, and dirtyFlag is clear.
            if(!engine.selector.pending[selectedSlot] || dirtyFlag)
                paintLabels(g, false, true, "", actionText);
            else
            if(choosing)
                paintLabels(g, false, true, "", actionText);
            else
                paintLabels(g, true, true, creditsLabel, actionText);
            break;

        case 21: // '\025'
            if(isScrollingRight) {
                drawSlotFrames(g);
                drawCenteredLines(g, buttonLabels2);
                drawSlots(g);
                paintLabels(g, true, true, exitLabel4, messageText);
            } else {
                engine.drawOverlay(g);
                drawTitleImage(g);
                drawListPointer(g);
                drawScrollList(g);
                paintSparkles(g);
                drawSlots(g);
                paintButtons(g);
            }
            break;

        case 16: // '\020'
            if(paused2) {
                drawHeader(g);
                break;
            }

            engine.drawOverlay(g);
            drawCenteredImage(g, borderImage);
            if(hitBoxes != null)
                drawSlots(g);
            break;

        case 12: // '\f'
        case 25: // '\031'
        case 26: // '\032'
        // States 12, 25 and 26, and any unlisted value, paint nothing in this method.
        default:
            break;

        case 8888: 
            drawBackground(g);
            break;

        case 888888: 
            drawBackground(g);
            break;

        case 888: 
            drawBackground(g);
            break;

        case 88888: 
            drawBackground(g);
            break;

        case 23: // '\027'
            engine.drawOverlay(g);
            if(confirmShown) {
                if(engine.debugEnabled)
                    ;
                paintMessage(g);
                drawLeftText(g, exitLabel4);
                drawRightText(g, messageText);
            } else {
                drawCenteredLines(g, itemNames);
                drawLeftText(g, titleText);
                drawRightText(g, hintText);
            }
            break;

        case 24: // '\030'
            if(engine.debugEnabled)
                ;
            engine.drawOverlay(g);
            drawCenteredLines(g, itemLabels);
            drawLeftText(g, heroName);
            drawRightText(g, hintText);
            break;

        case 101: // 'e'
            engine.drawOverlay(g);
            if(flagR) {
                drawCenteredLines(g, choiceLabels);
                drawSlots(g);
                paintLabels(g, true, true, exitLabel4, messageText);
            } else {
                drawTextAt(g, lifeLabel2, helpSpeed);
                drawTextAt(g, (new StringBuffer()).append(countLabel).append(count).toString(), engine.screen.height / 2 - helpSpeed);
                drawTextAt(g, (new StringBuffer()).append(nameV).append(lowestScore).toString(), engine.screen.height / 2 + helpSpeed);
                drawSlots(g);
                paintButtons(g);
            }
            break;

        case 102: // 'f'
            // animFrame2 is the character being entered. It is drawn after the confirmed digits
            // and blinks.
            char c = (char)animFrame2;
            engine.drawOverlay(g);
            if(engine.debugEnabled) {
                drawCenteredText(g, errorText);
            } else {
                drawTextAt(g, nameX, 30);
                drawTextAt(g, (new StringBuffer()).append(levelLabel).append(lowestScore).toString(), engine.screen.height / 2 - textOffset);
                String s = codeLine;
                // The -14 here and the +20 in the next call give a net shift of 6 px right of the
                // centred position.
                int i = engine.screen.centerX - TextUtil.textWidth(codeLine) / 2 - 14;
                int j = engine.screen.height / 2 + textOffset;
                TextUtil.drawText(g, s, i + 20, j, 20, 0);
                // This always reads codeDigits[0] to [2], so the array needs at least three
                // entries whatever codeLength is.
                TextUtil.drawText(g, (new StringBuffer()).append("").append((char)codeDigits[0]).append((char)codeDigits[1]).append((char)codeDigits[2]).toString(), (engine.screen.centerX + TextUtil.textWidth(codeLine) / 2 - 14) - 70, engine.screen.height / 2 + textOffset + 2 + 20, 20, 0);
                int k = 0;
                // k is the drawn width of the digits entered so far. It moves the blinking
                // character and the "-" underline past them.
                for(int l = 0; l < codeLength; l++)
                    k += TextUtil.textWidth((new StringBuffer()).append("").append((char)codeDigits[l]).toString());

                // The pending character is visible for 2 of every 3 ticks. The underline below it
                // is always drawn.
                if(engine.tick % 3 >= 1)
                    TextUtil.drawText(g, (new StringBuffer()).append("").append(c).toString(), engine.screen.centerX + TextUtil.textWidth(codeLine) / 2 + k - 14 - 70, engine.screen.height / 2 + textOffset + 2 + 20, 20, 0);
                TextUtil.drawText(g, "-", engine.screen.centerX + TextUtil.textWidth(codeLine) / 2 + k - 14 - 70, engine.screen.height / 2 + textOffset + 10 + 20, 20, 0);
                paintLabels(g, true, true, titleText, cancelLabel);
            }
            break;
        }
    }


}
