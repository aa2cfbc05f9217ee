import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private BaseMidlet app;
    public int offsetX;
    public int offsetY;
    public int state;
    private int tick;
    private Image backgroundImage;
    private Image frameImage;
    private Image iconImage;
    public String leftSoftLabel;
    public String titleText;
    private String rightSoftLabel;
    public String messageText;
    public String statusText;
    private String[] lines;
    private int selectedItem;
    private boolean viewerOpen;
    private boolean confirmShown;
    private boolean noSelected;
    private boolean exitPromptShown;
    private String[] menuItems;
    private String[] helpText;
    private String[] creditsText;
    private boolean checkRequired;
    public boolean ready;
    public int selection;
    private String[] optionItems;
    private String[] optionValues;
    private boolean cancelled;
    public PopupMenu popupMenu;
    public String[][] pages;
    String caption;
    String subtitle;
    String footer;
    short[][] mapData;
    public int cursorX;
    public int cursorY;
    private boolean paused;
    private boolean quitPromptShown;
    private boolean infoShown;
    private boolean detailShown;
    private boolean exitSelected;
    private boolean muted;
    boolean gameCompleted;
    private int returnState;
    private int pageIndex;
    private int[] availableItems;
    private int itemCursor;
    private boolean readingPages;
    private int savedEnergy;
    private int transferAmount;
    private boolean consumeOnExit;
    private int galleryIndex;
    private int[][] limits;
    private int[] targetPos;
    private int[] sourcePos;
    private MoveAnimation flyer;
    private int slotCursor;
    private int slotScroll;
    private String[] slotNames;
    private int page;
    private int pageCount;
    private int galleryCursor;
    private String[] galleryLabels;
    private TextBox dialogBox;
    public boolean loading;
    public boolean saving;
    private Element[] elements;
    private int animFrame;
    private boolean overlayShown;
    public boolean pauseInfoShown;
    public boolean pauseOptionsShown;
    public boolean pauseHelpShown;
    public boolean pauseQuitShown;
    private int currentLetter;
    private int[] initials;
    private int letterIndex;
    private boolean confirmingSkip;
    private boolean skipAllowed;
    boolean optionToggled;
    boolean resumePending;
    public boolean restartRequested;
    public int messageId;
    public boolean messageShown;
    private boolean storyShown;
    private boolean storyFinished;
    private boolean refreshAfterStory;
    private String[][] storyTexts;
    private int storyLine;
    private TextBox scrollBox;
    boolean autoAdvance;

    /**
     * Dispatches the last key action according to the current screen state;
     * while the pause menu is open, that menu handles the key instead.
     */
    public final void handleInput() {
        if (!this.app.pauseMenuOpen) {
            // Every plain break, and every labelled break to done, lands on the single return
            // after this switch. The labelled form matters inside nested switches. There it skips
            // code that follows the inner switch, such as the shared leave-to-state-4 tail in case
            // 101.
            done: switch (state) {
                case 1:
                    {
                        // Key 21 toggles the exit prompt. Otherwise, a value of -1 means no key
                        // this frame. While the prompt is open, keys 1, 7 and 15 exit the app and
                        // key 2 closes the prompt. Any other key is ignored. Without the prompt,
                        // any key advances to state 2.
                        if (((GameMidlet) this.app).keyAction == 21) {
                            exitPromptShown = !exitPromptShown;
                            break;
                        }
                        if (((GameMidlet) app).keyAction != -1) {
                            if (exitPromptShown) {
                                if (((GameMidlet) app).keyAction != 1 && ((GameMidlet) app).keyAction != 15 && ((GameMidlet) app).keyAction != 7) {
                                    if (((GameMidlet) app).keyAction == 2) {
                                        exitPromptShown = !exitPromptShown;
                                        break;
                                    }
                                    return;
                                }
                                app.exit();
                                break;
                            }
                            // Any key apart from 21 moves on while the exit prompt is closed.
                            setState(2);
                        }
                        return;
                    }
                case 2:
                    {
                        if (((GameMidlet) this.app).keyAction == 21) {
                            exitPromptShown = !exitPromptShown;
                            break;
                        }
                        if (((GameMidlet) app).keyAction != -1) {
                            if (exitPromptShown) {
                                if (((GameMidlet) app).keyAction != 1 && ((GameMidlet) app).keyAction != 15 && ((GameMidlet) app).keyAction != 7) {
                                    if (((GameMidlet) app).keyAction == 2) {
                                        exitPromptShown = !exitPromptShown;
                                        break;
                                    }
                                    return;
                                }
                                app.exit();
                                break;
                            }
                            // Same exit-prompt handling as state 1, but a key press moves on to
                            // state 16.
                            setState(16);
                        }
                        return;
                    }
                case 3:
                    {
                        // While the exit prompt is open, confirm exits and key 2 closes the
                        // prompt. Otherwise, confirm turns sound on and key 2 turns it off, and
                        // both continue to state 1.
                        switch (((GameMidlet) this.app).keyAction) {
                            case 1:
                            case 7:
                            case 15:
                                if (!exitPromptShown) {
                                    app.config.soundOn = true;
                                    setState(1);
                                    break;
                                }
                                app.exit();
                                break;
                            case 2:
                                if (!exitPromptShown) {
                                    app.config.soundOn = false;
                                    setState(1);
                                    break;
                                }
                                exitPromptShown = !exitPromptShown;
                                break;
                            case 21:
                                exitPromptShown = !exitPromptShown;
                                return;
                            default:
                                return;
                        }
                        break;
                    }
                case 4:
                    {
                        if (((GameMidlet) this.app).keyAction == 21) {
                            exitPromptShown = !exitPromptShown;
                            break;
                        }
                        if (((GameMidlet) app).keyAction != -1) {
                            if (exitPromptShown) {
                                if (((GameMidlet) app).keyAction != 1 && ((GameMidlet) app).keyAction != 15 && ((GameMidlet) app).keyAction != 7) {
                                    if (((GameMidlet) app).keyAction == 2) {
                                        exitPromptShown = !exitPromptShown;
                                        break;
                                    }
                                    return;
                                }
                                app.exit();
                                break;
                            }
                            // Continuing needs canContinue() and key 7 or 15. Key 1 does not start
                            // the transition on this screen.
                            if (canContinue() && (((GameMidlet) app).keyAction == 7 || ((GameMidlet) app).keyAction == 15)) {
                                prepareTransition();
                                fadeTo(6);
                                return;
                            }
                        }
                        return;
                    }
                case 5:
                    {
                        if (inputEnabled()) {
                            if (!quitPromptShown) {
                                switch (((GameMidlet) app).keyAction) {
                                    case 1:
                                    case 7:
                                    case 15:
                                        selectMenuItem();
                                        break;
                                    case 2:
                                    case 21:
                                        // Back closes open layers one at a time: first the info
                                        // panel, then the detail panel, and only then the quit
                                        // prompt.
                                        if (infoShown) {
                                            infoShown = false;
                                            return;
                                        }
                                        if (detailShown) {
                                            detailShown = false;
                                            return;
                                        }
                                        quitPromptShown = true;
                                        return;
                                    case 3:
                                    case 12:
                                        moveUp();
                                        return;
                                    case 4:
                                    case 18:
                                        moveDown();
                                        return;
                                    default:
                                        break;
                                }
                                break;
                            }
                            // While the quit prompt is open, confirm exits the app and back closes
                            // the prompt. All other keys are ignored.
                            switch (((GameMidlet) app).keyAction) {
                                case 1:
                                case 7:
                                case 15:
                                    app.exit();
                                    break;
                                case 2:
                                case 21:
                                    quitPromptShown = false;
                                    return;
                                default:
                                    return;
                            }
                            break;
                        }
                        return;
                    }
                case 6:
                    if (inputEnabled()) {
                        switch (((GameMidlet) this.app).keyAction) {
                            case 1:
                                break;
                            case 2:
                            case 21:
                                prepareTransition();
                                setSoftKeys(true, false, true, "", rightSoftLabel);
                                fadeTo(4);
                                break;
                            case 3:
                            case 12:
                                // The scroll box is scrolled even when page is already at a bound.
                                // page stays within 0 to pageCount - 1.
                                scrollBox.scroll(-1);
                                if (page > 0) {
                                    page--;
                                    break;
                                }
                                return;
                            case 4:
                            case 18:
                                scrollBox.scroll(1);
                                if (page < pageCount - 1) {
                                    page++;
                                }
                                return;
                            default:
                                return;
                        }
                    }
                    break;
                case 7:
                    if (inputEnabled()) {
                        switch (((GameMidlet) this.app).keyAction) {
                            case 2:
                            case 21:
                                prepareTransition();
                                setSoftKeys(true, false, true, "", rightSoftLabel);
                                fadeTo(4);
                                return;
                            default:
                                return;
                        }
                    }
                    break;
                case 8:
                    if (inputEnabled()) {
                        switch (((GameMidlet) this.app).keyAction) {
                            case 1:
                                break;
                            case 2:
                            case 21:
                                prepareTransition();
                                setSoftKeys(true, false, true, "", rightSoftLabel);
                                fadeTo(4);
                                break;
                            case 5:
                            case 6:
                            case 14:
                            case 16:
                                app.config.soundOn = !app.config.soundOn;
                                // soundPlaying is cleared before sound 4 plays. Turning sound off
                                // stops playback instead.
                                if (app.config.soundOn) {
                                    app.config.soundPlaying = false;
                                    app.playSound(4);
                                    break;
                                }
                                app.stopSound();
                                return;
                            default:
                                return;
                        }
                    }
                    break;
                case 9:
                    {
                        switch (((GameMidlet) this.app).keyAction) {
                            case 1:
                            case 7:
                            case 15:
                                // setState(10) runs before returnState is set to 9, so setState
                                // sees the previous returnState.
                                setState(10);
                                returnState = 9;
                                return;
                            case 2:
                            case 21:
                                goBack();
                                break;
                            default:
                                return;
                        }
                        break;
                    }
                case 10:
                    {
                        switch (((GameMidlet) this.app).keyAction) {
                            case 1:
                            case 7:
                            case 15:
                                // noSelected chooses between the two answers. Back toggles it, and
                                // confirm on the no answer goes back instead of entering state 25.
                                if (noSelected) {
                                    goBack();
                                    break;
                                }
                                setState(25);
                                return;
                            case 2:
                            case 21:
                                noSelected = !noSelected;
                                break;
                            default:
                                return;
                        }
                        break;
                    }
                case 11:
                    {
                        switch (((GameMidlet) this.app).keyAction) {
                            case 1:
                            case 7:
                            case 15:
                                // the last stage of chapter 5 ends the game
                                if (app.progress.chapter() == 5 && app.progress.stage == app.progress.stageCounts[5] - 1) {
                                    gameCompleted = true;
                                    goBack();
                                    break;
                                }
                                setState(13);
                                break;
                            default:
                                break;
                        }
                        // The key is cleared after handling so the same press is not processed
                        // again on this screen.
                        clearInput();
                        return;
                    }
                // These states ignore all input.
                case 12:
                case 25:
                case 26:
                    return;
                case 13:
                    {
                        switch (((GameMidlet) this.app).keyAction) {
                            case 1:
                            case 7:
                            case 15:
                                // Once app.nameEntered is set, confirm here no longer continues
                                // the game.
                                if (!app.nameEntered) {
                                    continueGame();
                                }
                                break;
                            default:
                                break;
                        }
                        // The key is cleared after handling so the same press is not processed
                        // again here.
                        clearInput();
                        return;
                    }
                case 14:
                    {
                        if (messageShown) {
                            advanceMessage();
                            // advanceMessage() may close the message or clear messageId. Back is
                            // honoured only if a message is still showing after the advance.
                            if (messageId != -1 && messageShown) {
                                switch (((GameMidlet) app).keyAction) {
                                    case 2:
                                    case 21:
                                        // Once item 1 has been used, backing out of a message also
                                        // clears the pending hint.
                                        if (app.progress.itemUsed[1]) {
                                            app.progress.hintPending = false;
                                        }
                                        goBack();
                                        return;
                                    default:
                                        return;
                                }
                            }
                            return;
                        }
                        switch (((GameMidlet) this.app).keyAction) {
                            case 1:
                                // Key 1 only opens the reader; it does not page through it. Keys 7
                                // and 15 do both.
                                if (app.progress.itemOwned[selectedItem] && !readingPages) {
                                    // With energy below 25, confirming an owned item opens its
                                    // pages for reading instead of entering state 15.
                                    if (app.progress.energy < 25) {
                                        readingPages = true;
                                        pageIndex = 0;
                                        break;
                                    }
                                    setState(15);
                                }
                                return;
                            case 2:
                            case 21:
                                goBack();
                                break;
                            case 4:
                            case 18:
                                if (app.progress.itemOwned[selectedItem] && readingPages) {
                                    pageIndex++;
                                    // Paging past the last page of currentPages() closes the
                                    // reader.
                                    if (pageIndex >= currentPages().length) {
                                        readingPages = false;
                                        break;
                                    }
                                }
                                return;
                            case 5:
                            case 14:
                                if (!readingPages) {
                                    if (itemCursor <= 0) {
                                        // itemCursor wraps around availableItems in both
                                        // directions, and selectedItem always follows the entry
                                        // under the cursor.
                                        itemCursor = availableItems.length - 1;
                                    } else {
                                        itemCursor--;
                                    }
                                    selectedItem = availableItems[itemCursor];
                                    break;
                                }
                                return;
                            case 6:
                            case 16:
                                if (!readingPages) {
                                    if (itemCursor >= availableItems.length - 1) {
                                        itemCursor = 0;
                                    } else {
                                        itemCursor++;
                                    }
                                    selectedItem = availableItems[itemCursor];
                                    break;
                                }
                                return;
                            case 7:
                            case 15:
                                if (app.progress.itemOwned[selectedItem]) {
                                    if (readingPages) {
                                        pageIndex++;
                                        if (pageIndex >= currentPages().length) {
                                            readingPages = false;
                                            break;
                                        }
                                        return;
                                    }
                                    if (app.progress.energy < 25) {
                                        readingPages = true;
                                        pageIndex = 0;
                                        break;
                                    }
                                    setState(15);
                                    break;
                                }
                                return;
                            default:
                                return;
                        }
                        break;
                    }
                case 15:
                    {
                        // A message being shown takes every key, and each key only advances the
                        // message.
                        if (messageShown) {
                            advanceMessage();
                            return;
                        }
                        if (storyShown) {
                            switch (((GameMidlet) this.app).keyAction) {
                                case 1:
                                    // storyTexts is indexed by selectedItem - 1. This key does not
                                    // advance lines; it only finishes the story once the last line
                                    // is showing.
                                    if (storyLine >= storyTexts[selectedItem - 1].length - 1) {
                                        storyFinished = true;
                                        if (storyShown) {
                                            storyShown = false;
                                            // Finishing the story clears consumeOnExit, so a later
                                            // back from state 15 does not consume the item.
                                            consumeOnExit = false;
                                            refreshAfterStory = true;
                                        }
                                        setState(14);
                                        if (refreshAfterStory) {
                                            app.progress.refresh();
                                            return;
                                        }
                                    }
                                    return;
                                case 2:
                                case 21:
                                    storyFinished = true;
                                    break;
                                case 4:
                                case 7:
                                case 15:
                                case 18:
                                    // Advances one line and shows it in the dialog box. On the
                                    // last line the same keys end the story, return to state 14
                                    // and refresh progress.
                                    if (storyLine < storyTexts[selectedItem - 1].length - 1) {
                                        storyLine++;
                                        dialogBox.setText(storyTexts[selectedItem - 1][storyLine], 0, 2);
                                        break;
                                    }
                                    storyFinished = true;
                                    if (storyShown) {
                                        storyShown = false;
                                        consumeOnExit = false;
                                        refreshAfterStory = true;
                                    }
                                    setState(14);
                                    if (refreshAfterStory) {
                                        app.progress.refresh();
                                        break;
                                    }
                                    return;
                                default:
                                    return;
                            }
                            break;
                        }
                        switch (((GameMidlet) this.app).keyAction) {
                            case 1:
                            case 7:
                            case 15:
                                if (canPlaceItem()) {
                                    if (flyer != null) {
                                        flyer = null;
                                    }
                                    // A new animation from the source to the target position
                                    // replaces any running one on every confirm.
                                    flyer = new MoveAnimation(app, sourcePos[0], sourcePos[1], targetPos[0], targetPos[1], 120);
                                    // Slot index 16 gets the animation but skips the amount
                                    // calculation, so transferAmount keeps its previous value.
                                    if (slotCursor != 16) {
                                        int slot = slotCursor;
                                        int available = app.progress.slotAmounts[slotCursor];
                                        // the amount is capped by the room left in the slot's limit
                                        for (int n = 0; n < limits.length; n++) {
                                            if (limits[n][0] == slot) {
                                                int room = limits[n][1] - app.progress.slotUsed[slot];
                                                // The transfer is the smaller of the slot's
                                                // remaining room and its available amount. For
                                                // example, a limit of 10 with 7 used leaves room 3,
                                                // so with 5 available, 3 is transferred.
                                                transferAmount = room < available ? room : available;
                                                // Leaves the whole handler with transferAmount
                                                // already set. Without the labelled break, control
                                                // would reach the reset to 0 below.
                                                break done;
                                            }
                                        }
                                        // Reached only when no limits entry names this slot, so an
                                        // unlisted slot transfers nothing.
                                        transferAmount = 0;
                                        return;
                                    }
                                }
                                return;
                            case 2:
                            case 21:
                                {
                                    // When consumeOnExit is set, leaving this screen removes the
                                    // item from the owned set and marks it used. Items 1, 4, 5 and
                                    // 7 each unlock gallery entries 0 to 3 in that order.
                                    if (consumeOnExit) {
                                        app.progress.itemOwned[selectedItem] = false;
                                        app.progress.itemUsed[selectedItem] = true;
                                        if (selectedItem == 1) {
                                            app.progress.galleryUnlocked[0] = true;
                                            // Only item 1 also sets the firstGalleryUnlocked flag.
                                            app.progress.firstGalleryUnlocked = true;
                                        } else if (selectedItem == 4) {
                                            app.progress.galleryUnlocked[1] = true;
                                        } else if (selectedItem == 5) {
                                            app.progress.galleryUnlocked[2] = true;
                                        } else if (selectedItem == 7) {
                                            app.progress.galleryUnlocked[3] = true;
                                        }
                                    }
                                    setState(14);
                                    if (refreshAfterStory) {
                                        app.progress.refresh();
                                        break;
                                    }
                                    return;
                                }
                            case 5:
                            case 14:
                                if (slotCursor > 0) {
                                    slotCursor--;
                                }
                                // Keeps the cursor inside the window when moving toward slot 0.
                                // The cursor itself never goes below 0.
                                if (slotCursor < slotScroll) {
                                    slotScroll--;
                                    break;
                                }
                                return;
                            case 6:
                            case 16:
                                // Moving the cursor forward stops at slot 15.
                                if (slotCursor < 15) {
                                    slotCursor++;
                                }
                                // The slot list shows six rows at a time. For example, moving the
                                // cursor to 6 with scroll 0 gives 6 - 0 >= 6, so the scroll
                                // becomes 1 and rows 1 to 6 are visible.
                                if (slotCursor - slotScroll >= 6) {
                                    slotScroll++;
                                    break;
                                }
                                return;
                            default:
                                return;
                        }
                        break;
                    }
                case 16:
                    {
                        if (((GameMidlet) this.app).keyAction == 21) {
                            exitPromptShown = !exitPromptShown;
                            break;
                        }
                        if (((GameMidlet) app).keyAction != -1) {
                            if (exitPromptShown) {
                                if (((GameMidlet) app).keyAction != 1 && ((GameMidlet) app).keyAction != 15 && ((GameMidlet) app).keyAction != 7) {
                                    if (((GameMidlet) app).keyAction == 2) {
                                        exitPromptShown = !exitPromptShown;
                                        break;
                                    }
                                    return;
                                }
                                app.exit();
                                break;
                            }
                            // A key press moves on only while no save or load is in progress.
                            // Otherwise the press is dropped.
                            if (!saving && !loading) {
                                fadeTo(6);
                                return;
                            }
                        }
                        return;
                    }
                case 17:
                    {
                        switch (((GameMidlet) this.app).keyAction) {
                            case 1:
                            case 7:
                            case 15:
                                {
                                    // Energy is restored from savedEnergy only when difficulty is
                                    // not 0.
                                    if (app.progress.difficulty != 0) {
                                        app.progress.energy = savedEnergy;
                                    }
                                    setState(9);
                                    break;
                                }
                            case 2:
                            case 21:
                                goBack();
                                return;
                            default:
                                break;
                        }
                        break;
                    }
                case 18:
                    if (inputEnabled()) {
                        switch (((GameMidlet) this.app).keyAction) {
                            case 1:
                            case 7:
                            case 15:
                                // galleryCursor moves in steps of 20 over 0, 20, 40 and 60.
                                // Dividing by 20 gives entries 0 to 3, which index galleryUnlocked
                                // and galleryLabels. A locked entry ignores confirm.
                                if (app.progress.galleryUnlocked[galleryCursor / 20]) {
                                    setState(19);
                                    // setState(19) runs before galleryIndex is assigned, so
                                    // anything setState reads sees the previous index.
                                    galleryIndex = galleryCursor / 20;
                                }
                                return;
                            case 2:
                            case 21:
                                prepareTransition();
                                setSoftKeys(true, false, true, "", rightSoftLabel);
                                fadeTo(4);
                                break;
                            case 3:
                            case 12:
                                if (galleryCursor > 0) {
                                    galleryCursor -= 20;
                                } else {
                                    // Moving up from the first entry wraps to the last one (60).
                                    galleryCursor = 60;
                                }
                                // The highlight spans the label's width centred on centerX, with 6
                                // extra pixels on the left. Its vertical position follows the
                                // cursor: for cursor 40 it sits at centerY + 40 - 30, which is
                                // centerY + 10.
                                setHighlight(app.config.centerX - TextFont.stringWidth(galleryLabels[galleryCursor / 20]) / 2 - 6, app.config.centerX + TextFont.stringWidth(galleryLabels[galleryCursor / 20]) / 2,
                                        app.config.centerY + galleryCursor - 7 - 23);
                                break;
                            case 4:
                            case 18:
                                if (galleryCursor < 60) {
                                    galleryCursor += 20;
                                } else {
                                    // Moving down from the last entry wraps to the first one (0).
                                    galleryCursor = 0;
                                }
                                setHighlight(app.config.centerX - TextFont.stringWidth(galleryLabels[galleryCursor / 20]) / 2 - 6, app.config.centerX + TextFont.stringWidth(galleryLabels[galleryCursor / 20]) / 2,
                                        app.config.centerY + galleryCursor - 7 - 23);
                                break;
                            default:
                                return;
                        }
                    }
                    break;
                case 19:
                    {
                        switch (((GameMidlet) this.app).keyAction) {
                            case 2:
                            case 21:
                                prepareTransition();
                                viewerOpen = false;
                                setState(18);
                                break;
                            case 4:
                            case 18:
                                // The down keys go from view 19 to view 20 and the up keys return.
                                // Back from either view closes the viewer and returns to state 18.
                                setState(20);
                                return;
                            default:
                                return;
                        }
                        break;
                    }
                case 20:
                    {
                        switch (((GameMidlet) this.app).keyAction) {
                            case 2:
                            case 21:
                                prepareTransition();
                                viewerOpen = false;
                                setState(18);
                                break;
                            case 3:
                            case 12:
                                setState(19);
                                return;
                            default:
                                return;
                        }
                        break;
                    }
                case 21:
                    if (inputEnabled()) {
                        switch (((GameMidlet) this.app).keyAction) {
                            case 1:
                            case 7:
                            case 15:
                                // A second confirm resets all progress, but only after the
                                // confirmation is showing. In popup mode 0 the first confirm just
                                // shows it. In mode 1 confirm leaves at once without resetting.
                                if (confirmShown) {
                                    app.progress.reset();
                                    prepareTransition();
                                    setSoftKeys(true, true, true, leftSoftLabel, rightSoftLabel);
                                    fadeTo(4);
                                    // cancelled records whether the screen was left by confirming
                                    // (false) or by backing out (true).
                                    cancelled = false;
                                    break;
                                }
                                if (popupMenu.mode == 0) {
                                    confirmShown = true;
                                    break;
                                }
                                if (popupMenu.mode == 1) {
                                    prepareTransition();
                                    setSoftKeys(true, true, true, leftSoftLabel, rightSoftLabel);
                                    fadeTo(4);
                                    cancelled = false;
                                }
                                return;
                            case 2:
                            case 21:
                                // Back first dismisses the confirmation together with its overlay.
                                // Only a back press with no confirmation showing leaves the
                                // screen, marked as cancelled.
                                if (confirmShown) {
                                    confirmShown = false;
                                    overlayShown = false;
                                    break;
                                }
                                prepareTransition();
                                setSoftKeys(true, true, true, leftSoftLabel, rightSoftLabel);
                                fadeTo(4);
                                cancelled = true;
                                break;
                            case 3:
                            case 12:
                                // The selection is frozen while the confirmation is showing.
                                if (!confirmShown) {
                                    moveUp();
                                    break;
                                }
                                return;
                            case 4:
                            case 18:
                                if (!confirmShown) {
                                    moveDown();
                                    break;
                                }
                                return;
                            default:
                                return;
                        }
                    }
                    break;
                case 22:
                    if (inputEnabled()) {
                        switch (((GameMidlet) this.app).keyAction) {
                            case 1:
                            case 7:
                            case 15:
                                prepareTransition();
                                setSoftKeys(true, true, true, leftSoftLabel, rightSoftLabel);
                                fadeTo(4);
                                cancelled = false;
                                return;
                            case 2:
                            case 21:
                                prepareTransition();
                                setSoftKeys(true, true, true, leftSoftLabel, rightSoftLabel);
                                fadeTo(4);
                                cancelled = true;
                                break;
                            default:
                                return;
                        }
                    }
                    break;
                case 23:
                    {
                        switch (((GameMidlet) this.app).keyAction) {
                            case 1:
                            case 7:
                            case 15:
                                // exitSelected chooses between the two answers. Back toggles it,
                                // and confirm either exits the app or returns to state 5.
                                if (exitSelected) {
                                    app.exit();
                                    break;
                                }
                                setState(5);
                                return;
                            case 2:
                            case 21:
                                exitSelected = !exitSelected;
                                break;
                            default:
                                return;
                        }
                        break;
                    }
                case 24:
                    {
                        switch (((GameMidlet) this.app).keyAction) {
                            case 1:
                            case 7:
                            case 15:
                                // Confirm passes app.choice on. Back exits the app from this
                                // screen.
                                handleChoice(app.choice);
                                return;
                            case 2:
                            case 21:
                                app.exit();
                                break;
                            default:
                                return;
                        }
                        break;
                    }
                case 99:
                    if (inputEnabled()) {
                        switch (((GameMidlet) this.app).keyAction) {
                            case 1:
                            case 7:
                            case 15:
                                prepareTransition();
                                setSoftKeys(true, true, true, leftSoftLabel, rightSoftLabel);
                                fadeTo(4);
                                cancelled = false;
                                break;
                            case 2:
                            case 21:
                                // Backing out also clears resumePending and autoAdvance before
                                // leaving with cancelled set.
                                resumePending = false;
                                autoAdvance = false;
                                prepareTransition();
                                setSoftKeys(true, true, true, leftSoftLabel, rightSoftLabel);
                                fadeTo(4);
                                cancelled = true;
                                break;
                            case 3:
                            case 12:
                                {
                                    moveUp();
                                    ((GameMidlet) app).keyAction = -1;
                                    optionToggled = !optionToggled;
                                    break;
                                }
                            case 4:
                            case 18:
                                {
                                    moveDown();
                                    ((GameMidlet) app).keyAction = -1;
                                    optionToggled = !optionToggled;
                                    return;
                                }
                            default:
                                return;
                        }
                    }
                    break;
                case 100:
                    {
                        switch (((GameMidlet) this.app).keyAction) {
                            case 2:
                            case 21:
                                {
                                    // Every key path of this state returns, so control never runs
                                    // on into case 101.
                                    prepareTransition();
                                    overlayShown = false;
                                    setSoftKeys(true, false, true, "", rightSoftLabel);
                                    fadeTo(4);
                                    return;
                                }
                            default:
                                return;
                        }
                    }
                case 101:
                    {
                        switch (((GameMidlet) this.app).keyAction) {
                            case 1:
                            case 7:
                            case 15:
                                if (!confirmingSkip) {
                                    // With checkRequired set, confirm does nothing unless both
                                    // canContinue() and canStart() hold.
                                    if (checkRequired && (!canContinue() || !canStart())) {
                                        return;
                                    }
                                    setState(26);
                                    // Jumping to done skips the shared tail below, so entering
                                    // state 26 does not also fade back to state 4.
                                    break done;
                                }
                                break;
                            case 2:
                            case 21:
                                if (confirmingSkip) {
                                    confirmingSkip = false;
                                    // Leaving the skip confirmation stays on this screen. The
                                    // labelled break bypasses the shared tail that would fade to
                                    // state 4.
                                    break done;
                                }
                                if (skipAllowed) {
                                    confirmingSkip = true;
                                    // Only when skipAllowed is set does back open the skip
                                    // confirmation. Otherwise back drops into the shared tail and
                                    // leaves the screen.
                                    break done;
                                }
                                break;
                            default:
                                return;
                        }
                        // The tail is reached by confirming while confirmingSkip is set, or by
                        // backing out when skipping is not allowed. It resets popupMenu.mode to 0
                        // after the fade starts.
                        autoAdvance = false;
                        prepareTransition();
                        setSoftKeys(true, true, true, leftSoftLabel, rightSoftLabel);
                        fadeTo(4);
                        popupMenu.mode = 0;
                        return;
                    }
                case 102:
                    {
                        // initials entry: letters A..Z, three positions
                        switch (((GameMidlet) this.app).keyAction) {
                            case 1:
                            case 7:
                            case 15:
                                // Confirm only sets the flag. Any letter not yet stored stays in
                                // currentLetter.
                                app.nameEntered = true;
                                return;
                            case 2:
                            case 21:
                                if (letterIndex > 0) {
                                    letterIndex--;
                                    currentLetter = initials[letterIndex];
                                    // Back steps to the previous position, brings its letter back
                                    // for editing and blanks the slot with a space (32).
                                    initials[letterIndex] = 32;
                                    break;
                                }
                                return;
                            case 3:
                            case 12:
                                if (currentLetter > 65) {
                                    currentLetter--;
                                    break;
                                }
                                return;
                            case 4:
                            case 18:
                                if (currentLetter < 90) {
                                    currentLetter++;
                                    break;
                                }
                                return;
                            case 5:
                            case 14:
                                // These keys are accepted but change nothing.
                                break;
                            case 6:
                            case 16:
                                // Only positions 0 and 1 are stored here. The letter at the last
                                // position stays in currentLetter.
                                if (letterIndex < 2) {
                                    initials[letterIndex] = currentLetter;
                                    letterIndex++;
                                    break;
                                }
                                return;
                            default:
                                return;
                        }
                        break;
                    }
                case 999:
                    {
                        switch (((GameMidlet) this.app).keyAction) {
                            case 1:
                            case 7:
                            case 15:
                                // Confirm opens initials entry. Back is accepted with no effect.
                                setState(102);
                                return;
                            case 2:
                            case 21:
                                break;
                            default:
                                return;
                        }
                        break;
                    }
                default:
                    break;
            }
            return;
        }
        // The pause menu is updated on every call before its keys are read. Keys reach the menu
        // list only while none of its sub-panels is open.
        updatePauseMenu();
        if (!pauseInfoShown && !pauseQuitShown && !pauseOptionsShown && !pauseHelpShown) {
            switch (((GameMidlet) app).keyAction) {
                case 1:
                case 7:
                case 15:
                    // Menu entries by index: 0 resumes, 1 opens help, 2 opens options, 3 requests
                    // a restart and 4 opens the quit panel.
                    switch (popupMenu.selectedIndex()) {
                        case 0:
                            app.pauseMenuOpen = false;
                            return;
                        case 1:
                            pauseHelpShown = true;
                            return;
                        case 2:
                            pauseOptionsShown = true;
                            // The options panel is marked open before openOptions() runs.
                            openOptions();
                            return;
                        case 3:
                            restartRequested = true;
                            return;
                        case 4:
                            pauseQuitShown = true;
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                case 21:
                    app.pauseMenuOpen = false;
                    return;
                // Movement keys are accepted here but left to the menu itself, so they change
                // nothing in this handler.
                case 3:
                case 12:
                    return;
                case 4:
                case 18:
                    return;
                case 5:
                case 14:
                    return;
                case 6:
                case 16:
                    return;
                case 11:
                    return;
                case 13:
                    return;
                case 17:
                    return;
                case 19:
                    return;
                default:
                    break;
            }
        }
    }
}
