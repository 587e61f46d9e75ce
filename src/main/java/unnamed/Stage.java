/*
 * Gives a random number from zero up to, but not including, n.
 */
package unnamed;

public final class Stage
{
    public static int random(int n)
    {
        return Util.randomInt(n);
    }
}
