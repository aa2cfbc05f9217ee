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

    /**
     * Moves along a straight line in fixed point with 8 fractional bits. Y advances by a fixed
     * amount per frame, and X is derived from the slope.
     */
    public LinearMover(GameScreen screen, int targetX, int targetY, int posX, int posY, int requestedSpeed) {
        this.screen = screen;
        int speed = 120; // 速度固定，最后一个参数不使用
        int posYCopy = posY;
        int posXCopy = posX;
        int targetYCopy = targetY;
        int targetXCopy = targetX;
        LinearMover self = this;
        self.targetX = targetXCopy;
        self.targetY = targetYCopy;
        self.posX = posXCopy;
        self.posY = posYCopy;
        self.originX = posXCopy;
        self.originY = posYCopy;
        self.deltaX = targetXCopy - posXCopy;
        self.deltaY = targetYCopy - posYCopy;
        self.fixedDeltaX = self.deltaX << 8;
        self.fixedDeltaY = self.deltaY << 8;
        if (self.deltaY < 0) {
            // stepY is the Y movement per frame in x.8, signed toward the target. With a
            // frameInterval of 50 it is 120 × 256 / 20 = 1536, which is six pixels.
            self.stepY = -((speed << 8) / (1000 / ((int) ((BaseGameCanvas) BaseGameCanvas.getInstance()).frameInterval)));
        } else {
            self.stepY = (speed << 8) / (1000 / ((int) ((BaseGameCanvas) BaseGameCanvas.getInstance()).frameInterval));
        }

        // slope is X per unit of Y in x.8. A deltaY of zero throws ArithmeticException, so the
        // target must differ in Y. With deltaX 30 and deltaY 60, slope is 7680 / 60 = 128, half a
        // pixel; totalSteps is 15360 / 1536 = 10.
        self.slope = self.fixedDeltaX / self.deltaY;
        self.totalSteps = DrawUtil.abs(self.fixedDeltaY / self.stepY);
        self.stepIndex = 0;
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

    /**
     * The first call leaves the mover at the origin. The call after totalSteps steps snaps it onto
     * the target, which absorbs any truncation.
     */
    public final void advance() {
        if (!this.arrived) {
            LinearMover self = this;
            self.offsetY = self.stepY * self.stepIndex;
            // offsetY and slope are both in x.8, so the product is shifted once to stay in x.8.
            self.offsetX = self.stepY * self.stepIndex * self.slope >> 8;
            self.posX = self.originX + (self.offsetX >> 8);
            self.posY = self.originY + (self.offsetY >> 8);
            self = this;
            if (self.stepIndex >= self.totalSteps) {
                self.posX = self.targetX;
                self.posY = self.targetY;
                self.arrived = true;
            } else {
                self.arrived = false;
                self.stepIndex++;
            }
        }
    }
}
