/**
 * The cells of a match, kept in the array handed in. rewind and next walk them from the first.
 */
class CellQueue {
    /**
     * The array belongs to the caller and add writes into it at count, so it must have room for
     * every cell a match can collect.
     */
    Cell[] pool;
    int count, pos;

    CellQueue(Cell[] pool) {
        this.pool = pool;
    }

    public void add(Cell cell) {
        pool[count++] = cell;
    }

    public int size() {
        return count;
    }

    /**
     * Old cells stay in the array; later adds simply overwrite them from index 0.
     */
    public void clear() {
        count = 0;
        pos = 0;
    }

    /**
     * Only the read position goes back, so the same cells can be walked again without being added
     * again.
     */
    public void rewind() {
        pos = 0;
    }

    /**
     * Returns the next cell, or null after the last one.
     */
    public Cell next() {
        if (pos < count) {
            return pool[pos++];
        }
        return null;
    }
}
