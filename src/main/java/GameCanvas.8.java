import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private GameScreen engine;
    public int baseY;
    public int state;
    private int value;
    private Image logoImage;
    private Image borderImage;
    private Image titleImage;
    private Image backImage;
    public String statusText;
    private String hintText;
    private String exitLabel4;
    private String messageText;
    private String footerText2;
    private String creditsLabel;
    public String actionText;
    public String message;
    private String detailText;
    private String cancelLabel;
    private String dialogText;
    private int selectedSlot;
    private String[] menuLabels;
    private String[] disabledLabels;
    private String[] helpLines;
    private boolean active;
    private String[] itemLabels2;
    private int buttonOffset;
    public PagedList menu;
    public String[][] textTable;
    String aboutText;
    String bannerText;
    String footerText;
    short[][] tileMap;
    public int offsetX;
    public int colCount;
    public int dirty;
    private int[][] sparks;
    private int cursorIndex2;
    private boolean choosing;
    private int[][] activeIndex;
    private int[] lowerRowPos;
    private int moveTarget;
    private int[] moveCosts;
    private LinearMover animator;
    private int dragOffset;
    private int itemIndex;
    private int[][] keyMap;
    private int fontSize;
    private String[] entryNames;
    private String nameH;
    private int animDelay;
    private int anchorX;
    private boolean isAnimating;
    private String[] choiceLabels;
    private String[] columnLabels;
    private String fallbackLine;
    public boolean leftSide;
    public boolean firePressed;
    private int[][] hitBoxes;
    private SteeringMover[] buttons;
    public Renderer layout;
    private int arrowSpacing;
    private Renderer focusBox;

    // Checks whether the dragged item meets an unfinished requirement and, if so, records the move positions.
    private boolean hasHoverRequirement() {
        // A mover that has not yet arrived blocks a new drag target, so a move already in flight
        // is never overwritten.
        if (this.animator != null && !this.animator.isArrived()) {
            return false;
        }
        for (int index = 0; index < this.activeIndex.length; index++) {
            // Only the first requirement matching the dragged item counts. It must still be below
            // its required amount, and at least one of that item must be in stock.
            if (this.dragOffset == this.activeIndex[index][0] && this.engine.progress.collected[this.activeIndex[index][0]] < this.activeIndex[index][1] && this.engine.progress.stock[this.dragOffset] > 0) {
                // This is the same column position drawCostRow uses, so the move starts on the
                // dragged item's icon. Example: with itemIndex 2 and dragOffset 4, x = centerX -
                // 85 + 2*34 = centerX - 17.
                this.lowerRowPos[0] = this.engine.view.centerX - 85 + (this.dragOffset - this.itemIndex) * 34;
                this.lowerRowPos[1] = this.engine.view.centerY + 88;
                // This matches the centred requirement layout in drawRequirements. Example: with 3
                // requirements and index 2, x = centerX - 34 + 68 = centerX + 34.
                this.moveCosts[0] = this.engine.view.centerX - (this.activeIndex.length - 1) * 34 / 2 + index * 34;
                this.moveCosts[1] = this.engine.view.centerY - 60;
                this.moveTarget = this.dragOffset;
                return true;
            }
        }
        return false;
    }
    
    public final void drawFrame(Graphics graphics, int x, int y) {
        // drawSprite is passed this canvas, so setViewPosition must be called first to choose the
        // sprite it draws.
        this.setViewPosition(19, 0);
        this.engine.sprites.drawSprite(graphics, 3, this, 0, x, y);
    }
    
    private void drawBlinkingRequirements(Graphics graphics) {
        // This centres n icons spaced 34 px apart. Example: with 3 icons the offsets are -34, 0
        // and +34.
        int startX = -((this.activeIndex.length - 1) * 34) / 2;
        // The icons are visible on two ticks out of every four, which makes them blink.
        if (this.engine.tick % 4 < 2) {
            for (int i= 0; i < this.activeIndex.length; i++) {
                this.drawEnemyIcon(graphics, this.activeIndex[i][0], this.engine.view.centerX + startX + i * 34, this.engine.view.centerY - 60);
                String requirementText = new StringBuffer().append(this.engine.progress.collected[this.activeIndex[i][0]]).append("/").append(this.activeIndex[i][1]).toString();
                // Anchor 20 is TOP|LEFT, so half the text width is subtracted to centre the count
                // 17 px below its icon.
                TextUtil.drawString(graphics, requirementText, this.engine.view.centerX + startX + i * 34 - TextUtil.stringWidth(requirementText) / 2, this.engine.view.centerY - 60 + 17, 20, 3);
            }
        }
    }
    
    private void drawRequirements(Graphics graphics) {
        int startX = -((this.activeIndex.length - 1) * 34) / 2;
        for (int i= 0; i < this.activeIndex.length; i++) {
            // A requirement that has been met draws the icon from drawBattleIcon. An unmet one
            // draws the icon from drawEnemyIcon.
            if (this.engine.progress.collected[this.activeIndex[i][0]] >= this.activeIndex[i][1]) {
                this.drawBattleIcon(graphics, this.activeIndex[i][0], this.engine.view.centerX + startX + i * 34, this.engine.view.centerY - 60);
            } else {
                this.drawEnemyIcon(graphics, this.activeIndex[i][0], this.engine.view.centerX + startX + i * 34, this.engine.view.centerY - 60);
            }
            String requirementText = new StringBuffer().append(this.engine.progress.collected[this.activeIndex[i][0]]).append("/").append(this.activeIndex[i][1]).toString();
            TextUtil.drawString(graphics, requirementText, this.engine.view.centerX + startX + i * 34 - TextUtil.stringWidth(requirementText) / 2, this.engine.view.centerY - 60 + 17, 20, 3);
        }
    }
    
    private void drawCostRow(Graphics graphics) {
        // There are 16 items, but only a window of six starting at itemIndex is drawn. The columns
        // run from centerX - 85 to centerX + 85 (-85 + 5*34).
        for (int i= 0; i < 16; i++) {
            if (i >= this.itemIndex && i < this.itemIndex + 6) {
                if (this.engine.progress.stock[i] > 0) {
                    this.drawBattleIcon(graphics, i, this.engine.view.centerX - 85 + (i - this.itemIndex) * 34, this.engine.view.centerY + 88);
                } else {
                    this.drawEnemyIcon(graphics, i, this.engine.view.centerX - 85 + (i - this.itemIndex) * 34, this.engine.view.centerY + 88);
                }
                TextUtil.drawString(graphics, new StringBuffer().append("").append(this.engine.progress.stock[i]).toString(), this.engine.view.centerX - 85 + (i - this.itemIndex) * 34 - TextUtil.stringWidth(new StringBuffer().append("").append(this.engine.progress.stock[i]).toString()) / 2, this.engine.view.centerY + 88 + 17, 20, 3);
            }
        }
    }
    
    public final void drawBattleIcon(Graphics graphics, int spriteIndex, int x, int y) {
        this.setViewPosition(14, spriteIndex);
        this.engine.sprites.drawSprite(graphics, 3, this, 0, x, y);
    }
    public final void drawEffectIcon(Graphics graphics, int spriteIndex, int x, int y) {
        this.setViewPosition(20, spriteIndex);
        this.engine.sprites.drawSprite(graphics, 3, this, 0, x, y);
    }
    private void drawEnemyIcon(Graphics graphics, int spriteIndex, int x, int y) {
        this.setViewPosition(17, spriteIndex);
        this.engine.sprites.drawSprite(graphics, 3, this, 0, x, y);
    }
    
    private void drawSelectedSlot(Graphics graphics) {
        this.paintBackdrop(graphics);
        // When not choosing, a slot that is neither unlocked nor cleared shows only the backdrop.
        if (!this.choosing) {
            if (this.engine.progress.unlocked[this.selectedSlot] || this.engine.progress.cleared[this.selectedSlot]) {
                // Below level 25, an unlocked slot that has not been cleared shows its disabled
                // label instead of its menu label.
                if (this.engine.progress.level < 25 && !this.engine.progress.cleared[this.selectedSlot]) {
                    this.setMessage(this.disabledLabels[this.selectedSlot]);
                    this.layout.paint(graphics, 20);
                    return;
                }
                this.setMessage(this.menuLabels[this.selectedSlot]);
                this.layout.paint(graphics, 20);
                return;
            }
        } else {
            this.setMessage(this.buildHelpText()[this.cursorIndex2]);
            this.layout.paint(graphics, 20);
            this.paintPrompt(graphics);
        }
    }
    
    private void drawHighlight(Graphics graphics, int slot, int x, int y) {
        this.setViewPosition(13, slot);
        this.engine.sprites.drawSprite(graphics, 3, this, this.engine.frameIndex(3, this), x, y);
    }
    
    private void drawSlotIcons(Graphics graphics) {
        for (int slot = 0; slot < 8; slot++) {
            // Cleared takes precedence over unlocked. keyMap holds offsets from the view centre
            // for all eight slots.
            if (this.engine.progress.cleared[slot]) {
                this.drawHighlight(graphics, slot, this.engine.view.centerX + this.keyMap[slot][0], this.engine.view.centerY + this.keyMap[slot][1]);
            } else if (this.engine.progress.unlocked[slot]) {
                this.drawMarker(graphics, slot, this.engine.view.centerX + this.keyMap[slot][0], this.engine.view.centerY + this.keyMap[slot][1]);
            }
        }
    }
    
    private void drawMarker(Graphics graphics, int slot, int x, int y) {
        this.setViewPosition(16, slot);
        this.engine.sprites.drawSprite(graphics, 3, this, 0, x, y);
    }
    
    private void drawSelectedMarker(Graphics graphics) {
        // The selected marker uses frames 8 to 15 of the same view. Unselected markers use frames
        // 0 to 7.
        this.setViewPosition(16, this.selectedSlot + 8);
        this.engine.sprites.drawSprite(graphics, 3, this, 0, this.engine.view.centerX + this.keyMap[this.selectedSlot][0], this.engine.view.centerY + this.keyMap[this.selectedSlot][1]);
    }
    
    private void drawCenteredText(Graphics graphics, String text) {
        TextUtil.drawString(graphics, text, this.engine.view.centerX - TextUtil.stringWidth(text) / 2, this.engine.view.centerY - TextUtil.lineHeight() / 2, 20, 2);
    }
    
    private void drawCenteredLines(Graphics graphics, String[] lines) {
        // An odd line count adds half a line, so the block stays centred. Example: 3 lines of
        // height 10 give top = centerY - 15. An empty array draws nothing.
        int top = this.engine.view.centerY - (lines.length / 2 * TextUtil.lineHeight() + lines.length % 2 * TextUtil.lineHeight() / 2);
        for (int line = 0; line < lines.length; line++) {
            TextUtil.drawString(graphics, lines[line], this.engine.view.centerX - TextUtil.stringWidth(lines[line]) / 2, top + line * TextUtil.lineHeight(), 20, 2);
        }
    }
    
    private void drawTextAt(Graphics graphics, String text, int y) {
        TextUtil.drawString(graphics, text, this.engine.view.centerX - TextUtil.stringWidth(text) / 2, y, 20, 0);
    }
    
    private void drawBannerText(Graphics graphics, String text, int y) {
        TextUtil.drawString(graphics, text, this.engine.view.centerX - TextUtil.stringWidth(text) / 2, 77, 20, 2);
    }
    
    private void drawLabeledIcon(Graphics graphics, String label, int iconId, int fontId, int viewIndex, int iconX, int row) {
        // Rows are 35 px apart. Row 0 is centred at centerY - 18.
        int iconY = this.engine.view.centerY - 35 + 17 + row * 35;
        int viewValue = viewIndex;
        int viewKey = 7;
        int value = iconId;
        String label2 = label;
        Graphics graphics1 = graphics;
        GameCanvas canvas = this;
        label = new StringBuffer().append(label2).append(":").toString();
        // The number printed to the right of the label is the iconId argument. viewIndex picks the
        // sprite frame.
        String valueText = new StringBuffer().append("").append(value).toString();
        canvas.setViewPosition(viewKey, viewValue);
        canvas.engine.sprites.drawSprite(graphics1, 3, canvas, 0, canvas.engine.view.centerX - 60, iconY - 13);
        TextUtil.drawString(graphics1, label, canvas.engine.view.centerX - TextUtil.stringWidth(label) / 2, iconY - TextUtil.lineHeight() / 2, 20, 2);
        TextUtil.drawString(graphics1, valueText, canvas.engine.view.centerX + 38, iconY - TextUtil.lineHeight() / 2, 20, 0);
    }
    
    private void drawToggle(Graphics graphics, int y, boolean animated) {
        if (animated) {
            this.engine.stageIcons.drawAnimated(graphics, this.engine.view.centerX, y);
        } else {
            this.engine.stageIcons.drawFrame(graphics, this.engine.view.centerX, y, 5);
        }
    }
    
    private void drawCounters(Graphics graphics, int y, boolean animated) {
        for (int stage = 0; stage < this.engine.progress.stageCounts[this.engine.progress.chapter()]; stage++) {
            // Stages before the current one, the current one and later ones each use a different
            // frame. The current one is animated on request.
            if (stage < this.engine.progress.stage) {
                // The icons are 40 px apart and centred. Example: with 4 stages the first sits at
                // centerX - 60.
                this.engine.stageIcons.drawFrame(graphics, this.engine.view.centerX - (this.engine.progress.stageCounts[this.engine.progress.chapter()] - 1) * 40 / 2 + stage * 40, y, 4);
            } else if (stage == this.engine.progress.stage) {
                if (animated) {
                    this.engine.stageIcons.drawAnimated(graphics, this.engine.view.centerX - (this.engine.progress.stageCounts[this.engine.progress.chapter()] - 1) * 40 / 2 + stage * 40, y);
                } else {
                    this.engine.stageIcons.drawFrame(graphics, this.engine.view.centerX - (this.engine.progress.stageCounts[this.engine.progress.chapter()] - 1) * 40 / 2 + stage * 40, y, 5);
                }
            } else {
                this.engine.stageIcons.drawFrame(graphics, this.engine.view.centerX - (this.engine.progress.stageCounts[this.engine.progress.chapter()] - 1) * 40 / 2 + stage * 40, y, 1);
            }
        }
    }
    
    private void drawSlotFrames(Graphics graphics) {
        this.engine.drawOverlay(graphics);
        Graphics graphics1 = graphics;
        GameCanvas canvas = this;
        int[][] spriteFrames = new int[][]{{0, 0}, {canvas.engine.view.centerX, 0}, {canvas.engine.view.width, 0}, {canvas.engine.view.width, canvas.engine.view.centerY}, {canvas.engine.view.width, canvas.engine.view.height}, {canvas.engine.view.centerX, canvas.engine.view.height}, {0, canvas.engine.view.height}, {0, canvas.engine.view.centerY}};
        for (int index = 0; index < 8; index++) {
            canvas.drawBorderPiece(graphics1, index, spriteFrames);
            canvas.setViewPosition(1, index);
            canvas.engine.sprites.drawSprite(graphics1, 3, canvas, 0, spriteFrames[index][0], spriteFrames[index][1]);
        }
    }

    private void drawToggleLabels(Graphics graphics) {
        String label = this.entryNames[0];
        // entryNames[0] is shown when the view is toggled, and entryNames[1] otherwise. The arrows
        // are placed at either end of the label's width.
        if (!this.engine.view.toggled) {
            label = this.entryNames[1];
        }
        this.setViewPosition(4, 2);
        this.engine.sprites.drawSprite(graphics, 3, this, 0, this.engine.view.centerX - TextUtil.stringWidth(label) / 2, this.engine.view.centerY + this.fontSize);
        this.setViewPosition(4, 3);
        this.engine.sprites.drawSprite(graphics, 3, this, 0, this.engine.view.centerX + TextUtil.stringWidth(label) / 2, this.engine.view.centerY + this.fontSize);
        TextUtil.drawString(graphics, label, this.engine.view.centerX - TextUtil.stringWidth(label) / 2, this.engine.view.centerY, 20, 0);
    }

    private void drawPageArrows(Graphics graphics) {
        this.drawTextAt(graphics, this.nameH, 20);
        this.focusBox.paint(graphics, 20);
        // At 0 only the lower arrow is drawn. Between 0 and anchorX - 1 both arrows are drawn.
        // From anchorX - 1 on, only the upper arrow is drawn.
        if (this.animDelay == 0) {
            this.setViewPosition(4, 1);
            this.engine.sprites.drawSprite(graphics, 3, this, 0, this.engine.view.centerX, this.engine.view.centerY + this.arrowSpacing / 2 - 7);
            return;
        }
        if (this.animDelay < this.anchorX - 1) {
            this.setViewPosition(4, 0);
            this.engine.sprites.drawSprite(graphics, 3, this, 0, this.engine.view.centerX, this.engine.view.centerY - this.arrowSpacing / 2);
            this.setViewPosition(4, 1);
            this.engine.sprites.drawSprite(graphics, 3, this, 0, this.engine.view.centerX, this.engine.view.centerY + this.arrowSpacing / 2 - 7);
        } else {
            this.setViewPosition(4, 0);
            this.engine.sprites.drawSprite(graphics, 3, this, 0, this.engine.view.centerX, this.engine.view.centerY - this.arrowSpacing / 2);
        }
    }
    
    private void drawLeftText(Graphics graphics, String text) {
        // The text sits 2 px from the screen edge, on the bottom text line.
        TextUtil.drawString(graphics, text, 2, this.engine.view.height - TextUtil.lineHeight(), 20, 2);
    }
    
    private void drawRightText(Graphics graphics, String text) {
        TextUtil.drawString(graphics, text, this.engine.view.width - 2 - TextUtil.stringWidth(text), this.engine.view.height - TextUtil.lineHeight(), 20, 2);
    }
    
    private static void drawCenteredAt(Graphics graphics, String text, int x, int y) {
        TextUtil.drawString(graphics, text, x - TextUtil.stringWidth(text) / 2, y, 20, 2);
    }
    
    public final void clearSelection() {
        GameScreen screen = this.engine;
        ((BaseScreen) screen).pressedKey = -1;
        screen = this.engine;
        // The stage icon animation is reset only while the screen is not paused. The pressed key
        // is cleared in both cases.
        if (!screen.paused) {
            this.engine.stageIcons.reset();
        }
    }
    
    public final void drawBackground(Graphics graphics) {
        this.engine.drawOverlay(graphics);
        this.setViewPosition(21, 0);
        this.engine.sprites.drawSprite(graphics, 3, this, 0, this.engine.view.centerX, this.engine.view.centerY);
        // All sparks share this sprite view, so it is set once before the loop.
        this.setViewPosition(21, 1);
        for (int index = 0; index < this.sparks.length; index++) {
            // Each spark is {x, y, frame}. When its frame counter reaches 7 it is replaced by a
            // new spawn point before it is drawn.
            this.sparks[index][2]++;
            if (this.sparks[index][2] >= 7) {
                this.sparks[index] = this.randomSpawnPoint();
            }
            this.engine.sprites.drawSprite(graphics, 3, this, this.sparks[index][2], this.sparks[index][0], this.sparks[index][1]);
        }
        TextUtil.drawString(graphics, this.engine.caption, this.engine.view.centerX - TextUtil.stringWidth(this.engine.caption) / 2, this.engine.view.centerY - TextUtil.lineHeight() / 2, 20, 0);
    }
    
    private void drawCenteredImage(Graphics graphics, Image image) {
        // The view is cleared first so nothing from the previous screen shows around the image.
        this.engine.view.clear(graphics);
        graphics.drawImage(image, this.engine.view.centerX - image.getWidth() / 2, this.engine.view.centerY - image.getHeight() / 2, 20);
    }
    
    private void drawHeader(Graphics graphics) {
        this.engine.drawOverlay(graphics);
        // The overlay is drawn first so the message and the bottom labels appear on top of it.
        this.paintMessage(graphics);
        this.drawLeftText(graphics, this.exitLabel4);
        this.drawRightText(graphics, this.messageText);
    }
    
    private void drawTitleImage(Graphics graphics) {
        this.engine.view.clear(graphics);
        // The title image is centred horizontally and pinned to the top edge.
        graphics.drawImage(this.titleImage, this.engine.view.centerX - this.titleImage.getWidth() / 2, 0, 20);
    }

    private void drawScrollList(Graphics graphics) {
        PagedList menu = this.menu;
        int x = this.engine.view.centerX;
        int printOption = 1;
        int x2 = x;
        Graphics graphics1 = graphics;
        PagedList list = menu;
        int y = list.top;
        int index = 0;
        // Entries whose shown flag is false are skipped without using up a visible row. The loop
        // stops once visibleRows entries have been drawn.
        for (int i = list.scroll; i < list.count && index < list.visibleRows && index < list.count; i++) {
            if (list.shown[i]) {
                int anchor = printOption;
                int yy = y;
                int xx = x2;
                Graphics g = graphics1;
                PagedList lst = list;
                int color = list.color;
                if (i == lst.selected) {
                    color = lst.selectedColor;
                }
                // In colour mode 0 the Graphics colour is set directly and -1 is passed to
                // drawString. Otherwise the colour goes through drawString.
                if (lst.colorMode == 0) {
                    g.setColor(color);
                    TextUtil.drawString(g, lst.items[i], xx, yy, anchor, -1);
                } else {
                    TextUtil.drawString(g, lst.items[i], xx, yy, anchor, color);
                }
                y += list.lineHeight;
                index++;
            }
        }
    }
    
    private void drawScrollArrows(Graphics graphics) {
        if (this.menu.scroll > 0) {
            this.setViewPosition(4, 0);
            this.engine.sprites.drawSprite(graphics, 3, this, 0, this.engine.view.centerX, this.engine.view.centerY - this.buttonOffset);
        }
        // The lower arrow shows while rows remain below the window. Example: with 10 items and 4
        // visible rows, it shows while scroll < 6.
        if (this.menu.scroll < this.menu.count - this.menu.visibleRows) {
            this.setViewPosition(4, 1);
            this.engine.sprites.drawSprite(graphics, 3, this, 0, this.engine.view.centerX, this.engine.view.centerY - this.buttonOffset + 90);
        }
    }
    
    private int computeListY() {
        // Adding half a text line places the pointer at the vertical middle of the row. Example:
        // index 5, scroll 3, row height 20, text height 12, top 40 gives 2*20 + 6 + 40 = 86.
        return (this.menu.countChecked() - this.menu.scroll) * this.menu.lineHeight + TextUtil.lineHeight() / 2 + this.menu.top;
    }
    
    private void drawListPointer(Graphics graphics) {
        // The alternate pointer frame is shown for one draw only, then the flag clears.
        if (this.isAnimating) {
            this.setViewPosition(5, 1);
            this.isAnimating = false;
        } else {
            this.setViewPosition(5, 0);
        }
        HudRenderer hud = this.engine.sprites;
        int mode = 3;
        GameCanvas canvas = this;
        int frameIndex = this.engine.frameIndex(3, this);
        int centerX = this.engine.view.centerX;
        PagedList menu = this.menu;
        int anchorY = this.menu.countChecked();
        // The pointer sits 6 px left of the item's text, which is centred on centerX.
        hud.drawSprite(graphics, mode, canvas, frameIndex, centerX - TextUtil.stringWidth(menu.items[anchorY]) / 2 - 6, this.computeListY());
    }
    
    private void drawLines(Graphics graphics) {
        for (int index = 0; index < this.columnLabels.length; index++) {
            // Achieved entries show their own label and all others show fallbackLine, in rows 20
            // px apart. achieved must be at least as long as columnLabels.
            if (this.engine.progress.achieved[index]) {
                TextUtil.drawString(graphics, this.columnLabels[index], this.engine.view.centerX - TextUtil.stringWidth(this.columnLabels[index]) / 2, this.engine.view.centerY - TextUtil.lineHeight() + index * 20 - 23, 20, 2);
            } else {
                TextUtil.drawString(graphics, this.fallbackLine, this.engine.view.centerX - TextUtil.stringWidth(this.fallbackLine) / 2, this.engine.view.centerY - TextUtil.lineHeight() + index * 20 - 23, 20, 2);
            }
        }
    }
    
    private void drawPanel(Graphics graphics) {
        this.engine.view.fillPanel(graphics, 3801165, this.engine.view.centerX - 100, this.engine.view.centerY - 85 + 10, 200, 170);
        this.setViewPosition(3, 3);
        this.engine.sprites.drawSprite(graphics, 3, this, 0, this.engine.view.centerX, this.engine.view.centerY + 10 + 10);
    }
    
    // Each layout type moves the eight slots between off-screen, screen-edge and inset positions.
    public final void setSlotLayout(int layoutType) {
        // Layouts 1 to 3 set leftSide, and firePressed is always its opposite.
        if (layoutType == 1 || layoutType == 3 || layoutType == 2) {
            this.leftSide = true;
        } else {
            this.leftSide = false;
        }
        this.firePressed = !this.leftSide;
        // Slot order is clockwise from the top-left corner: corners alternate with edge midpoints.
        // The same order is used by drawSlotFrames, keyMap-free drawing and the sprite frame
        // index.
        int[][] outsidePos = new int[][]{{-40, -40}, {this.engine.view.centerX, -57}, {this.engine.view.width + 40, -40}, {this.engine.view.width + 57, this.engine.view.centerY}, {this.engine.view.width + 40, this.engine.view.height + 40}, {this.engine.view.centerX, this.engine.view.height + 57}, {-40, this.engine.view.height + 40}, {-57, this.engine.view.centerY}};
        int[][] edgePos = new int[][]{{0, 0}, {this.engine.view.centerX, 0}, {this.engine.view.width, 0}, {this.engine.view.width, this.engine.view.centerY}, {this.engine.view.width, this.engine.view.height}, {this.engine.view.centerX, this.engine.view.height}, {0, this.engine.view.height}, {0, this.engine.view.centerY}};
        // The inset points are 113 px in from each corner and 160 px in from each edge midpoint.
        int[][] insetPos = new int[][]{{113, 113}, {this.engine.view.centerX, 160}, {this.engine.view.width - 113, 113}, {this.engine.view.width - 160, this.engine.view.centerY}, {this.engine.view.width - 113, this.engine.view.height - 113}, {this.engine.view.centerX, this.engine.view.height - 160}, {113, this.engine.view.height - 113}, {160, this.engine.view.centerY}};
        if (this.hitBoxes != null) {
            this.hitBoxes = null;
        }
        // Column 2 of each entry is the arrival flag. It starts at 0 so allSlotsArrived is false
        // until the movers finish.
        this.hitBoxes = new int[8][3];
        this.buttons = new SteeringMover[8];
        for (int index = 0; index < 8; index++) {
            // Each layout moves the slots from one ring to another: 1 outside to inset, 2 edge to
            // inset, 3 outside to edge, 4 inset to edge, 5 edge to outside, 6 inset to outside.
            // Any other value leaves every buttons entry null, so updateSlots must not run before
            // a valid layout is set.
            switch (layoutType) {
                case 1: 
                    this.hitBoxes[index][0] = insetPos[index][0];
                    this.hitBoxes[index][1] = insetPos[index][1];
                    this.hitBoxes[index][2] = 0;
                    this.buttons[index] = new SteeringMover(this.engine, outsidePos[index][0], outsidePos[index][1], this.hitBoxes[index][0], this.hitBoxes[index][1], 150);
                    break;
                case 2: 
                    this.hitBoxes[index][0] = insetPos[index][0];
                    this.hitBoxes[index][1] = insetPos[index][1];
                    this.hitBoxes[index][2] = 0;
                    this.buttons[index] = new SteeringMover(this.engine, edgePos[index][0], edgePos[index][1], this.hitBoxes[index][0], this.hitBoxes[index][1], 150);
                    break;
                case 3: 
                    this.hitBoxes[index][0] = edgePos[index][0];
                    this.hitBoxes[index][1] = edgePos[index][1];
                    this.hitBoxes[index][2] = 0;
                    this.buttons[index] = new SteeringMover(this.engine, outsidePos[index][0], outsidePos[index][1], this.hitBoxes[index][0], this.hitBoxes[index][1], 150);
                    break;
                case 4: 
                    this.hitBoxes[index][0] = edgePos[index][0];
                    this.hitBoxes[index][1] = edgePos[index][1];
                    this.hitBoxes[index][2] = 0;
                    this.buttons[index] = new SteeringMover(this.engine, insetPos[index][0], insetPos[index][1], this.hitBoxes[index][0], this.hitBoxes[index][1], 150);
                    break;
                case 5: 
                    this.hitBoxes[index][0] = outsidePos[index][0];
                    this.hitBoxes[index][1] = outsidePos[index][1];
                    this.hitBoxes[index][2] = 0;
                    this.buttons[index] = new SteeringMover(this.engine, edgePos[index][0], edgePos[index][1], this.hitBoxes[index][0], this.hitBoxes[index][1], 150);
                    break;
                case 6: 
                    this.hitBoxes[index][0] = outsidePos[index][0];
                    this.hitBoxes[index][1] = outsidePos[index][1];
                    this.hitBoxes[index][2] = 0;
                    this.buttons[index] = new SteeringMover(this.engine, insetPos[index][0], insetPos[index][1], this.hitBoxes[index][0], this.hitBoxes[index][1], 150);
            }
        }
    }
    
    public final void updateSlots() {
        for (int index = 0; index < 8; index++) {
            // The hit box tracks the mover each frame, so touches and drawing follow the animated
            // position.
            this.buttons[index].move();
            this.hitBoxes[index][0] = this.buttons[index].getX();
            this.hitBoxes[index][1] = this.buttons[index].getY();
            if (this.buttons[index].isArrived()) {
                this.hitBoxes[index][2] = 1;
            } else {
                this.hitBoxes[index][2] = 0;
            }
        }
    }
    
    public final boolean allSlotsArrived() {
        for (int index = 0; index < 8; index++) {
            // This reflects only the last updateSlots call. It stays false until every mover has
            // reported arrival.
            if (this.hitBoxes[index][2] == 0) {
                return false;
            }
        }
        return true;
    }
    
    public final void drawSlots(Graphics graphics) {
        // Slots are drawn at their current animated hit-box positions, with sprite frame i
        // matching slot i.
        for (int i = 0; i < 8; i++) {
            this.drawBorderPiece(graphics, i, this.hitBoxes);
            this.setViewPosition(1, i);
            this.engine.sprites.drawSprite(graphics, 3, this, 0, this.hitBoxes[i][0], this.hitBoxes[i][1]);
        }
    }
}
