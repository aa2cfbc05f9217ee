/**
 * Steers a point toward a target one frame at a time in 6-bit fixed point, moving along one axis
 * or along an exact 45-degree diagonal. While on an axis, each move call re-picks the direction
 * from the larger remaining distance; when that choice turns onto the perpendicular axis, the
 * point is snapped onto the diagonal through the target and keeps it until arrival. Arrival is
 * found by a window around the target about one frame's travel wide, which puts the point on the
 * target and sets the direction to -1.
 */
public final class SteeringMover {
    private int targetX;
    private int targetY;
    private int posX;
    private int posY;
    private int fixedX; // 用定点数表示的X坐标 (x.6)
    private int step; // 用定点数表示的步长 (x.6)
    private int fixedY; // 用定点数表示的Y坐标 (x.6)
    /**
     * Sets both the per-frame step and the arrival window size in move.
     */
    private int speed;
    // 0上 1下 2左 3右 4左上 5右上 6左下 7右下，-1 表示静止
    private int direction;
    /**
     * Direction held at the start of the latest move, compared after moving to detect a turn.
     */
    private int lastDirection;
    private boolean arrived;
    private GameScreen screen;
    
    public SteeringMover() {
    }

    public SteeringMover(GameScreen screen, int targetX, int targetY, int posX, int posY, int speed) {
        this.screen = screen;
        this.targetX = targetX;
        this.targetY = targetY;
        this.posX = posX;
        this.posY = posY;
        this.speed = speed;
        this.fixedX = posX << 6;
        this.fixedY = posY << 6;
        // With speed 120 and frameInterval 50: 1000 / 50 = 20 and (120 << 6) / 20 = 384, six
        // pixels a frame. A frameInterval above 1000 makes the divisor zero.
        this.step = (speed << 6) / (1000 / ((int) BaseGameCanvas.getInstance().frameInterval));
        this.direction = -1;
        this.lastDirection = this.direction;
        // Sets the starting direction from the offset to the target; -1 when the start is the
        // target.
        this.updateDirection();
    }

    private void updateDirection() {
        // dx is positive when the point is right of the target, and dy positive when the target
        // lies lower on screen, since Y grows downward.
        int dx = this.posX - this.targetX;
        int dy = -(this.posY - this.targetY);
        if (dx == 0 && dy == 0) {
            this.direction = -1;
            return;
        }
        if (dx == 0) {
            if (dy > 0) {
                this.direction = 1;
                return;
            }
            this.direction = 0;
            return;
        }
        if (dy == 0) {
            if (dx < 0) {
                this.direction = 3;
                return;
            }
            this.direction = 2;
            return;
        }
        // Exact diagonals pick a diagonal code: dx 5 and dy 5 mean the point is right of and above
        // the target, so it heads lower-left, 6.
        if (dx == dy) {
            if (dx > 0) {
                this.direction = 6;
                return;
            }
            this.direction = 5;
            return;
        }
        if (dx == -dy) {
            if (dx > 0) {
                this.direction = 4;
                return;
            }
            this.direction = 7;
            return;
        }
        // Off the diagonals the larger distance wins: dx 10, dy 4 gives left, 2; dx 3, dy -7 gives
        // up, 0.
        if (DrawUtil.abs(dx) > DrawUtil.abs(dy)) {
            if (dx > 0) {
                this.direction = 2;
                return;
            }
            this.direction = 3;
            return;
        }
        if (dy > 0) {
            this.direction = 1;
            return;
        }
        this.direction = 0;
    }

    public final int getX() {
        return this.posX;
    }

    public final int getY() {
        return this.posY;
    }

    public final int getDirection() {
        return direction;
    }

    public final void move() {
        if (!this.arrived) {
            this.lastDirection = this.direction;
            // Only axis or stopped directions are re-picked; a diagonal is kept, since the point
            // then lies on the 45-degree line through the target.
            if (this.direction != 4 && this.direction != 5 && this.direction != 6 && this.direction != 7) {
                this.updateDirection();
            }
            switch (this.direction) {
                case 0:
                    this.fixedY -= this.step;
                    this.posY = this.fixedY >> 6;
                    break;
                case 1:
                    this.fixedY += this.step;
                    this.posY = this.fixedY >> 6;
                    break;
                case 2:
                    this.fixedX -= this.step;
                    this.posX = this.fixedX >> 6;
                    break;
                case 3:
                    this.fixedX += this.step;
                    this.posX = this.fixedX >> 6;
                    break;
                case 4:
                    // 45 / 64 is about 0.70, close to 1 / sqrt 2, so a diagonal frame covers about
                    // the same distance as an axis frame.
                    this.fixedY -= this.step * 45 >> 6;
                    this.posY = this.fixedY >> 6;
                    this.fixedX -= this.step * 45 >> 6;
                    this.posX = this.fixedX >> 6;
                    break;
                case 5:
                    this.fixedY -= this.step * 45 >> 6;
                    this.posY = this.fixedY >> 6;
                    this.fixedX += this.step * 45 >> 6;
                    this.posX = this.fixedX >> 6;
                    break;
                case 6:
                    this.fixedY += this.step * 45 >> 6;
                    this.posY = this.fixedY >> 6;
                    this.fixedX -= this.step * 45 >> 6;
                    this.posX = this.fixedX >> 6;
                    break;
                case 7:
                    this.fixedY += this.step * 45 >> 6;
                    this.posY = this.fixedY >> 6;
                    this.fixedX += this.step * 45 >> 6;
                    this.posX = this.fixedX >> 6;
                    break;
                default:
                    break;
            }
            // rectContains is strict, so the window is the target plus or minus size / 2: with
            // size 6 the box spans target - 4 to target + 4 exclusive, so offsets up to 3 snap. A
            // start already on the target arrives on the first move.
            int size = this.speed / (1000 / ((int) BaseGameCanvas.getInstance().frameInterval));
            if (DrawUtil.rectContains(this.targetX - size / 2 - 1, this.targetY - size / 2 - 1, size + 2, size + 2, this.posX, this.posY, 0, 0)) {
                this.posX = this.targetX;
                this.posY = this.targetY;
                this.direction = -1;
                this.arrived = true;
            } else {
                this.arrived = false;
            }
            // A switch between perpendicular axes means the larger distance has just changed over,
            // so the point is near the diagonal and is moved onto it: up then right becomes
            // upper-right, 5. Reversals and turns out of a diagonal change nothing.
            if (this.direction != this.lastDirection && this.lastDirection != -1 && this.direction != -1) {
                turn: switch (this.lastDirection) {
                    case 0:
                        switch (this.direction) {
                            case 3:
                                this.moveOntoDiagonal(5);
                                break turn;
                            case 2:
                            case 4:
                                this.moveOntoDiagonal(4);
                                break;
                            default:
                                break;
                        }
                        return;
                    case 1:
                        switch (this.direction) {
                            case 2:
                                this.moveOntoDiagonal(6);
                                break turn;
                            case 3:
                                this.moveOntoDiagonal(7);
                                break;
                            default:
                                break;
                        }
                        return;
                    case 2:
                        switch (this.direction) {
                            case 0:
                                this.moveOntoDiagonal(4);
                                break turn;
                            case 1:
                                this.moveOntoDiagonal(6);
                                break;
                            default:
                                break;
                        }
                        return;
                    case 3:
                        switch (this.direction) {
                            case 0:
                                this.moveOntoDiagonal(5);
                                return;
                            case 1:
                                this.moveOntoDiagonal(7);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void moveOntoDiagonal(int direction) {
        // The offset is the smaller distance plus half the difference, about their mean: |dx| 10
        // and |dy| 6 give 6 + 2 = 8.
        int dx = this.posX - this.targetX;
        int dy = -(this.posY - this.targetY);
        int diagonal;
        if (DrawUtil.abs(dx) > DrawUtil.abs(dy)) {
            diagonal = DrawUtil.abs(dy) + (DrawUtil.abs(dx) - DrawUtil.abs(dy)) / 2;
        } else {
            diagonal = DrawUtil.abs(dx) + (DrawUtil.abs(dy) - DrawUtil.abs(dx)) / 2;
        }
        switch (direction) {
            // Each case puts the point that offset from the target on the side from which the new
            // direction leads to it: upper-left, 4, starts right of and below it.
            case 4:
                this.posX = this.targetX + diagonal;
                this.posY = this.targetY + diagonal;
                // Fixed-point copies are reset from whole pixels, dropping any fraction.
                this.fixedX = this.posX << 6;
                this.fixedY = this.posY << 6;
                this.direction = 4;
                return;
            case 5:
                this.posX = this.targetX - diagonal;
                this.posY = this.targetY + diagonal;
                this.fixedX = this.posX << 6;
                this.fixedY = this.posY << 6;
                this.direction = 5;
                return;
            case 6:
                this.posX = this.targetX + diagonal;
                this.posY = this.targetY - diagonal;
                this.fixedX = this.posX << 6;
                this.fixedY = this.posY << 6;
                this.direction = 6;
                return;
            case 7:
                this.posX = this.targetX - diagonal;
                this.posY = this.targetY - diagonal;
                this.fixedX = this.posX << 6;
                this.fixedY = this.posY << 6;
                this.direction = 7;
                break;
            default:
                break;
        }
    }

    public final boolean isArrived() {
        return this.arrived;
    }
}
