public final class PausableTimer {
    public long remaining = 0;
    public long accumulated = 0;
    public long duration = 10;
    public boolean running = false;
    public boolean paused = false;
    /**
     * The time at which the timer was paused; on resume the paused span is
     * added to `accumulated`.
     */
    private long startTime = 0;

    /**
     * remaining is duration minus the current time plus the paused time, clamped at zero. While
     * paused it keeps its last value, a stopped timer shows the full duration, and a duration of
     * zero or less leaves it unchanged.
     */
    public final void update() {
        if (this.duration > 0) {
            if (this.running) {
                if (!this.paused) {
                    this.remaining = (this.duration - GameCanvas.currentTime()) + this.accumulated;
                    if (this.remaining < 0) {
                        this.remaining = 0;
                        return;
                    }
                }
            } else {
                this.remaining = this.duration;
            }
        }
    }

    public final void pause() {
        if (!this.paused) {
            this.paused = true;
            this.startTime = GameCanvas.currentTime();
        }
    }

    public final void resume() {
        if (this.paused) {
            this.paused = false;
            this.accumulated += GameCanvas.currentTime() - this.startTime;
        }
    }
}
