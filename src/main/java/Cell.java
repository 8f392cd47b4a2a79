/**
 * A position on the board grid.
 */
class Cell {
    /**
     * Both values are set once by the constructor; nothing in the class changes them.
     */
    int col, row;

    Cell(int col, int row) {
        this.col = col;
        this.row = row;
    }
}
