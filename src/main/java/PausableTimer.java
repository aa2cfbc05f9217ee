public final class PausableTimer {
    public long remaining = 0;
    public long accumulated = 0;
    public long endTime = 10;
    public boolean running = false;
    public boolean paused = false;
    /**
     * The time at which the timer was paused; on resume the paused span is
     * added to `accumulated`.
     */
    private long pausedAt = 0;

    /**
     * remaining is endTime minus the current time plus the paused time, clamped at zero. While
     * paused it keeps its last value, a stopped timer shows endTime itself, and an endTime of
     * zero or less leaves it unchanged.
     */
    public final void update() {
        if (this.endTime > 0) {
            if (this.running) {
                if (!this.paused) {
                    this.remaining = (this.endTime - GameCanvas.currentTime()) + this.accumulated;
                    if (this.remaining < 0) {
                        this.remaining = 0;
                        return;
                    }
                }
            } else {
                this.remaining = this.endTime;
            }
        }
    }

    public final void pause() {
        if (!this.paused) {
            this.paused = true;
            this.pausedAt = GameCanvas.currentTime();
        }
    }

    public final void resume() {
        if (this.paused) {
            this.paused = false;
            this.accumulated += GameCanvas.currentTime() - this.pausedAt;
        }
    }
}
