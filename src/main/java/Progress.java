/**
 * Counts the levels reached since the MIDlet started.
 */
class Progress {
    int levels;

    /**
     * Adds one per call; nothing in this class ever lowers or resets the count.
     */
    public void advance() {
        levels++;
    }
}
