/**
 * Moves a point in a straight line toward a target at a fixed vertical speed, in 8.8 fixed point.
 * The constructor turns the Y distance into a per-frame step and a step count, and the X distance
 * into a slope per unit of Y; each advance then places the point at origin plus stepIndex times
 * these, and at the last step puts it on the target and sets arrived.
 */
public final class LinearMover {
    private int targetX;
    private int targetY;
    /**
     * 当前X坐标
     */
    private int posX;
    /**
     * 当前Y坐标
     */
    private int posY;
    private int offsetX;
    private int offsetY;
    private int originX;
    private int originY;
    private int deltaX;
    private int deltaY;
    private int fixedDeltaX;
    private int fixedDeltaY;
    private int stepY;
    private int slope;
    private int totalSteps;
    private int stepIndex;
    private boolean arrived;
    private GameScreen screen;

    public LinearMover() {
    }

    public LinearMover(GameScreen screen, int targetX, int targetY, int posX, int posY, int requestedSpeed) {
        this.screen = screen;
        int speed = 120; // 速度固定，最后一个参数不使用
        this.targetX = targetX;
        this.targetY = targetY;
        this.posX = posX;
        this.posY = posY;
        this.originX = posX;
        this.originY = posY;
        this.deltaX = targetX - posX;
        this.deltaY = targetY - posY;
        this.fixedDeltaX = this.deltaX << 8;
        this.fixedDeltaY = this.deltaY << 8;
        if (this.deltaY < 0) {
            // Per-frame Y step in 8.8, signed like deltaY: with frameInterval 50, 1000 / 50 = 20
            // and (120 << 8) / 20 = 1536, six pixels a frame.
            this.stepY = -((speed << 8) / (1000 / ((int) BaseGameCanvas.getInstance().frameInterval)));
        } else {
            this.stepY = (speed << 8) / (1000 / ((int) BaseGameCanvas.getInstance().frameInterval));
        }

        // X change per unit of Y, in 8.8; a start level with the target (deltaY 0) divides by
        // zero.
        this.slope = this.fixedDeltaX / this.deltaY;
        // With deltaY 60 and a step of 1536: 15360 / 1536 = 10 steps.
        this.totalSteps = DrawUtil.abs(this.fixedDeltaY / this.stepY);
        this.stepIndex = 0;
        this.arrived = false;
    }

    /**
     * 获取X坐标
     *
     * @return 当前X坐标
     */
    public final int getX() {
        return this.posX;
    }

    /**
     * 获取Y坐标
     *
     * @return 当前Y坐标
     */
    public final int getY() {
        return this.posY;
    }

    /**
     * 判断是否到达终点
     *
     * @return 如果到达终点，返回true，反之，返回false
     */
    public final boolean isArrived() {
        return this.arrived;
    }

    public final void advance() {
        if (!this.arrived) {
            this.offsetY = this.stepY * this.stepIndex;
            this.offsetX = this.stepY * this.stepIndex * this.slope >> 8;
            this.posX = this.originX + (this.offsetX >> 8);
            this.posY = this.originY + (this.offsetY >> 8);
            // Position is computed before stepIndex grows, so the first call stays at the origin;
            // after totalSteps the point is set exactly on the target, absorbing rounding.
            if (this.stepIndex >= this.totalSteps) {
                this.posX = this.targetX;
                this.posY = this.targetY;
                this.arrived = true;
            } else {
                this.arrived = false;
                this.stepIndex++;
            }
        }
    }
}
