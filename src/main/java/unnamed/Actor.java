package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A fighter's place and body: posX along the map, posY the depth, jumpOffset the height.
 */
public class Actor
{
    public int posX, posY, jumpOffset;

    public int drawX, drawY;

    public int speedX, speedY;

    public short[][][] frames;

    public Image[] sheetId;

    /** The clip table: {image, x, y, width, height}. */
    public short[][] sprites;

    public int frame, frameIndex;

    public boolean facingRight, hasBounds, holdFrame, drawEnabled = true;

    public int boxLeft, boxTop, boxRight, boxBottom, boxType;

    public int barWidth = 30, textY;

    /** Takes input (the hero) or runs its AI (the others). */
    public boolean enabled;

    /** In the scene: updated, drawn and hit. */
    public boolean active;

    public int height = 50, baseHeight;

    public int startY, startZ, homeY, homeZ;

    /** How far behind its depth the hero reaches for pickups. */
    public int rowOffset = 10;

    public int selectedIndex;

    /**
     * Draws the clip through math's camera, mirrored about x when facingRight is false.
     */
    public final void drawPart(TileMath math, int clip, int flags, int x, int dx, int y, boolean facingRight)
    {
        math.drawClip(sheetId, sprites, clip, x, dx, y, facingRight);
    }

    /** The label and bar sit above the body box, or above the head without one. */
    public final void updateBox()
    {
        textY = hasBounds ? boxTop : drawY - height;
    }

    public final void setPosition(int x, int height, int depth)
    {
        posX = x;
        jumpOffset = height;
        posY = depth;
        drawX = x;
        // The draw row is depth minus height: depth 250 at height 20 gives row 230.
        drawY = depth - height;
    }
}
