import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseGameCanvas {
    public boolean paused = false;
    public long startTime;
    public boolean running = true;
    public boolean shown = true;
    public int frameCount = 0;
    public boolean needsRedraw = false;
    public int playedTrack;
    public String message = "";
    public String moreButtonText = "More Brightfield";
    public GameCanvas gameState;
    public Sprite playState;
    public boolean loaded = false;
    public Label level;
    public String subtitle = "";
    public boolean saveOnLeave = true;
    public boolean ready = false;
    public HudRenderer dataStore;
    public boolean showMessage = false;
    public String visitButtonText = "Visit Brightfield";
    public String label = "";
    public String title;
    public GameModel menu;
    public DrawUtil background;
    public int queuedTrack;
    public String primaryUrl;
    public String secondaryUrl;
    public int choice;

    /**
     * Queues the given track; if soundOn is set, musicStarted is not and
     * the screen is shown, turns sound on and loops the track.
     *
     * @param track the track to queue
     */
    public final void startMusic(int track) {
        // musicStarted stops repeated calls from restarting the loop. The track is queued even when
        // it is not played, so onShow can restart it in the game state.
        if (this.background.soundOn && !this.background.musicStarted && this.shown) {
            this.background.musicStarted = true;
            this.setSoundEnabled(true);
            this.loopTrack(track);
        }
        this.queuedTrack = track;
        this.playedTrack = -1;
    }

    /**
     * Creates the objects needed by the current state.
     */
    protected final void onStateChange() {
        // States 1 and 2 use menu, and states 888 and 8888 use background; only state 4 creates
        // these.
        if (super.state == 0) return;

        if (super.state == 1) this.ensureLevel();
        else if (super.state == 2) {
            if (this.playState == null) {
                this.playState = new Sprite(this);
            }
        } else if (super.state == 3) {
            if (this.gameState == null) {
                this.gameState = new GameCanvas(this);
            }
        } else if (super.state == 4) {
           this.title = "读取中...";
            this.dataStore = HudRenderer.getInstance();
            this.dataStore.load();
            this.background = new DrawUtil();
            this.menu = new GameModel(this);
            this.playedTrack = -1;
            this.queuedTrack = -1;
            // The two link addresses are application properties of the MIDlet.
            this.primaryUrl = getMidlet().getAppProperty("Link-More");
            this.secondaryUrl = getMidlet().getAppProperty("Link-Visit");
            this.dataStore.queueLayout(21);
            this.dataStore.load();
            // frameInterval comes from layout 21. The movers divide 1000 by it, so it must be set
            // before any mover is built and must lie in 1..1000.
            this.frameInterval = (HudRenderer.getInstance().getLayout(21))[0][0];
            HudRenderer.getInstance().releaseLayout(21);
            this.background.centerX = this.background.width / 2;
            this.background.centerY = this.background.height / 2;
        } else if (super.state == 888) {
            // States 888 and 8888 also dereference gameState, so state 3 must have created it
            // first.
            reset();
            this.gameState.loadGlyphs();
        } else if (super.state == 8888) {
            reset();
            paused = false;
        }
    }

    protected final void onStateLeave() {
        if (this.gameState != null) {
            this.gameState.resumeState();
        }
    }

    protected final void onInput() {
        if (super.state == 0)  return;

        if (super.state == 1) {
            this.level.handleInput();
            this.menu.handleInput();
        } else if (super.state == 2) {
            this.playState.handleInput();
            this.menu.handleInput();
        } else if (super.state == 3) {
            this.gameState.handleInput();
        }
    }

    /**
     * Advances the current state by one frame.
     */
    protected final void update() {
        super.update();

        // 制造repaint条件
        this.needsRepaint = true;
        
        // State 0 paints the gradient at once, because serviceRepaints waits for the paint, and
        // then moves to the loading state 4. State 4 paints in the same way and hands over to
        // state 3.
        if (super.state == 0) {
            repaintNow();
            this.setState(4);
        } else if (super.state == 1) {
            // While paused, states 1 to 3 only check whether the sound can be released.
            if (!this.paused) {
                if (this.level == null) {
                    this.level = new Label(this);
                }

                this.level.update();
                this.menu.update();
            } else {
                this.endMusicWhenUnlocked();
            }
        } else if (super.state == 2) {
            if (!this.paused) {
                if (this.playState == null) {
                    this.playState = new Sprite(this);
                }

                this.playState.update();
                this.menu.update();
            } else {
                this.endMusicWhenUnlocked();
            }
        } else if (super.state == 3) {
            if (!this.paused) {
                if (this.gameState == null) {
                    this.gameState = new GameCanvas(this);
                }

                this.gameState.updateState();
            } else {
                this.endMusicWhenUnlocked();
            }
        } else if (super.state == 4) {
            repaintNow();
            this.setState(3);
        } else if (super.state == 888) {
            this.gameState.loadImages();
            if (this.gameState.transitioning) {
                this.gameState.resumeGame();
            } else {
                this.gameState.resetLevel();
            }

            this.gameState.clearSelection();
        } else if (super.state == 8888) {
            // Records are saved only when saveOnLeave is set. The game then returns to state 3,
            // with gameState in its state 5 and the menu back at its first entry.
            paused = false;
            if (saveOnLeave) this.gameState.saveAllRecords();

            this.setState(3);
            this.gameState.setState(5);
            this.gameState.enterState();
            this.gameState.menu.limit = 0;
            this.gameState.menu.index = 0;

            this.gameState.disabled = false;
            this.gameState.demoMode = false;
            this.gameState.clearSelection();
        }

        // frameCount wraps after 65000, so frameIndex results jump at the wrap unless the divisor
        // divides 65001.
        ++this.frameCount;
        if (this.frameCount > 65000) {
            this.frameCount = 0;
        }
    }

    /**
     * Paints the current render state.
     *
     * @param graphics the graphics context
     */
    protected final void drawState(Graphics graphics) {
        super.drawState(graphics);

        // Render states -1, 0 and 4 draw only the gradient background.
        if (super.renderState == -1 || super.renderState == 0) {
            this.drawBackground(graphics);
            return;
        }
        else if (super.renderState == 4) {
            this.drawBackground(graphics);
            return;
        }
        else if (super.renderState == 1) {
            this.level.draw(graphics);
            this.menu.draw(graphics);
        } else if (super.renderState == 2) {
            this.playState.draw(graphics);
            this.menu.draw(graphics);
        } else if (super.renderState == 888) {
            this.gameState.drawBackground(graphics);
        } else if (super.renderState == 3) {
            this.gameState.draw(graphics);
        }
    }

    // 用上下两段渐变绘制全屏背景
    private void drawBackground(Graphics graphics) {
        // The two halves mirror each other, running from (7,22,47) at the top and bottom edges to
        // (0,92,140) at the middle row. On a 320-pixel screen each half spans 160 rows.
        this.drawGradient(graphics, 7, 22, 47, 0, 92, 140, 0, BaseGameCanvas.getInstance().getHeight() / 2);
        this.drawGradient(graphics, 0, 92, 140, 7, 22, 47, BaseGameCanvas.getInstance().getHeight() / 2, BaseGameCanvas.getInstance().getHeight());
    }

    public final void drawOverlay(Graphics graphics) {
        // Same gradient as drawBackground, but it uses the screen size captured when background
        // was created.
        this.background.drawGradient(graphics, 7, 22, 47, 0, 92, 140, 0, this.background.centerY);
        this.background.drawGradient(graphics, 0, 92, 140, 7, 22, 47, this.background.centerY, this.background.height);
    }

    public final void drawGradient(Graphics graphics, int topR, int topG, int topB, int bottomR, int bottomG, int bottomB,
                                   int startY, int endY) {
        int width = BaseGameCanvas.getInstance().getWidth();
        int y = 0;
        int red = 0;
        int green = 0;
        int blue = 0;
        // The clip is reset to the full screen so that a clip left by earlier drawing cannot cut
        // the lines.
        graphics.setClip(0, 0, BaseGameCanvas.getInstance().getWidth(), BaseGameCanvas.getInstance().getHeight());

        // Each channel is interpolated per row with integer division that truncates toward zero.
        // Red going from 7 to 0 over 160 rows gives 7 + (-560 / 160) = 7 - 3 = 4 at row 80. An
        // endY at or above startY is required; otherwise nothing is drawn and no division happens.
        for(int row = 0; row < endY - startY; ++row) {
            y = startY + row;
            red = (bottomR - topR) * row / (endY - startY) + topR;
            green = (bottomG - topG) * row / (endY - startY) + topG;
            blue = (bottomB - topB) * row / (endY - startY) + topB;
            graphics.setColor(red, green, blue);
            graphics.drawLine(0, y, width, y);
        }

    }

    /**
     * Returns whether the level or lobby screen is active.
     *
     * @return true if the level or lobby screen is active, false otherwise
     */
    public final boolean isBusy() {
        if (super.state != 1 && super.state != 2) {
            return false;
        } else {
            return true;
        }
    }

    public final void ensureLevel() {
        if (this.level == null) {
            this.level = new Label(this);
        }

    }

    /**
     * The value returned by dataStore.frameCount must be nonzero.
     */
    public final int frameIndex(int type, Object owner) {
        return this.frameCount % this.dataStore.frameCount(type, owner);
    }

    /**
     * Plays the given track once and records it in playedTrack, if soundOn is set.
     *
     * @param track the track to play
     */
    public final void playOnce(int track) {
        // Playing once clears queuedTrack, so onShow does not start a queued loop over this
        // track.
        if (this.background.soundOn) {
            this.playTrack(track);
            this.queuedTrack = -1;
            this.playedTrack = track;
        }
    }

    public final void endMusic() {
        this.background.musicStarted = false;
        this.setSoundEnabled(false);
    }

    public final void reset() {
        this.background.musicStarted = false;
        this.setSoundEnabled( false);
        this.queuedTrack = -1;
        this.playedTrack = -1;
    }

    /**
     * In the game state, hiding pauses the game and puts it in wait mode unless it is already
     * paused. States 1 and 2 hide the level and clear needsRepaint. Music always stops, and
     * startMusic is blocked until onShow.
     */
    public final void onHide() {
        if (!this.paused) {
            if (super.state == 1 || super.state == 2) {
                this.level.hide();
                super.needsRepaint = false;
            } else if (super.state == 3) {
                this.gameState.inWaitMode = true;
                this.paused = true;
                this.gameState.saveMusicState();
            }
        }

        this.stopMusic();
        this.shown = false;
    }

    /**
     * Restarts the queued track when the game screen is shown again.
     */
    public final void onShow() {
        // A track queued by startMusic is restarted only in the game state.
        if (super.state == 3 && this.queuedTrack != -1) {
            this.stopMusic();
            this.loopTrack(this.queuedTrack);
        }

        super.needsRepaint = true;
        this.shown = true;
    }

    /**
     * The best time is saved before the base loop stops. suspend, by contrast, stops the loop
     * without saving and leaves running true.
     */
    public final void stopRunning() {
        this.running = false;
        if (this.gameState != null) {
            this.gameState.saveBestTime();
        }

        super.stopRunning();
    }

    public final void suspend() {
        super.stopRunning();
    }

    /**
     * serviceRepaints blocks until the pending paint has finished, so the frame is on screen when
     * this returns.
     */
    public final void repaintNow() {
        this.repaint();
        this.serviceRepaints();
    }

    private void endMusicWhenUnlocked() {
        // While paused, the sound is released once the game is no longer locked.
        if (this.gameState != null && this.paused) {
            if (!this.gameState.locked) {
                this.endMusic();
            }

        }
    }
}
