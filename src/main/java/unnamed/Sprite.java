package unnamed;

import javax.microedition.lcdui.Image;

/**
 * An effect drawn from clips: posX along the map, posY the height, posZ the depth.
 */
public class Sprite
{
    public short[][][] frames;

    public Image[] images;

    public short[][] tiles;

    public int posX, posY, posZ;

    public int screenX, screenY;

    public int frameIndex;

    /**
     * Draws the clip from this sprite's images and tiles, in the same way as Actor.
     */
    public final void drawPart(TileMath math, int clip, int flags, int x, int dx, int y, boolean facingRight)
    {
        math.drawClip(images, tiles, clip, x, dx, y, facingRight);
    }
}
