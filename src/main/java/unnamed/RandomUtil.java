/*
 * Picks a random whole number from min to max, both included.
 */
package unnamed;

public final class RandomUtil
{
    public static int range(int min, int max)
    {
        return Util.randomInt(min, max);
    }
}
