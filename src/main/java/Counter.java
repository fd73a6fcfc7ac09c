public final class Counter {
    /**
     * Starts at 0 without an initializer, since Java zero-initializes int fields.
     */
    public int total;

    public int hits = 0;
    public int misses = 0;
    public int step = 1;
    public int index = 0;
    public int offset = 0;
    public int limit = 0;
}
