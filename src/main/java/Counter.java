/**
 * Final class holding only public, mutable int fields and no methods.
 */
public final class Counter {
    public int kind;

    public int x = 0;
    public int y = 0;
    public int hitsLeft = 1;
    public int frameX = 0;
    public int frameY = 0;
    public int ticks = 0;
}
