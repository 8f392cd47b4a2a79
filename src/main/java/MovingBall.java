/**
 * A launched ball. The position is kept in 1/256 pixel; x and y are its whole pixels. color is -1
 * once the ball has stuck.
 */
class MovingBall {
    int x, y;
    int speed;
    int color;
    boolean settled;
    int boostSpeed;
    int prevX, prevY;
    /**
     * These start at 0, so the constructor's move sets them to the given whole pixels times 256.
     */
    private int fineX, fineY;

    MovingBall(int x, int y, int speed, int color) {
        this.speed = speed;
        this.color = color;
        move(x * 256, y * 256);
    }

    /**
     * Moves by dx, dy in 1/256 pixel.
     */
    public void move(int dx, int dy) {
        fineX += dx;
        fineY += dy;
        // Shifting right by 8 divides by 256 and rounds down. For example, fineY 2560 minus speed
        // 300 is 2260, so y becomes 8.
        x = fineX >> 8;
        y = fineY >> 8;
    }

    /**
     * Moves up towards row 0 by speed, or by boostSpeed while up is held, which sets it again on
     * every frame.
     */
    public void advance() {
        if (boostSpeed > 0) {
            move(0, -boostSpeed);
            // Cleared after one use, so the ball goes back to speed on the next frame unless
            // boostSpeed is set again.
            boostSpeed = 0;
        } else {
            move(0, -speed);
        }
    }
}
