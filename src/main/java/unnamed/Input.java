package unnamed;

/**
 * The keys as one bit each: bits 0 to 9 are the keys 0 to 9, 10 is *, 11 is #, 14 UP, 15 DOWN,
 * 16 LEFT, 17 RIGHT and 18 FIRE. The game screen feeds it; a press stays visible until the tick
 * ends.
 */
public final class Input
{
    public static final int UP = 1 << 14, DOWN = 1 << 15, LEFT = 1 << 16, RIGHT = 1 << 17, FIRE = 1 << 18;

    private static int held;

    private static int pressed;

    public static boolean isDown(int mask)
    {
        return (held & mask) != 0;
    }

    public static boolean wasPressed(int mask)
    {
        return (pressed & mask) != 0;
    }

    /**
     * Sets both bits: held lasts until release, pressed until endTick, so a press released within
     * the tick still counts once.
     */
    public static void press(int bit)
    {
        held |= bit;
        pressed |= bit;
    }

    public static void release(int bit)
    {
        held &= ~bit;
    }

    /**
     * Call once per tick, after every wasPressed read.
     */
    public static void endTick()
    {
        pressed = 0;
    }
}
