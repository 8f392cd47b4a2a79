/**
 * A ball of the set waiting at the bottom, at pixel (x, y) of the board.
 */
class Shooter {
    int x, y;
    int color;

    /**
     * x and y are board pixels, not grid cells; PlayTest rounds x to the nearest column.
     */
    Shooter(int x, int y, int color) {
        this.x = x;
        this.y = y;
        this.color = color;
    }
}
