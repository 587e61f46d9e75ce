package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The view onto the map: the camera, the loaded map's tiles and the Graphics the frame is drawn
 * on. World x runs along the map; world y is depth minus height, so it is also the screen row
 * before the camera is applied.
 */
public final class TileMath
{
    public static final int TILE = 16;

    public int viewX, viewY;

    public int viewWidth = 240, viewHeight = 320;

    /** The map's tiles, one a column of the floor strip; their value picks the shade. */
    public short[] cells = new short[0];

    /** Per map: {width, height}, then {heroX, heroDepth, bossIndex, wallHeight, floorLine}. */
    public short[][][] data;

    public Graphics graphics;

    private int shakeX, shakeY;

    public void moveTo(int x, int y)
    {
        viewX = x;
        viewY = y;
    }

    public int screenX(int x)
    {
        // The shake offset is added after the camera, so it moves everything drawn with screenX
        // and screenY.
        return x - viewX + shakeX;
    }

    public int screenY(int y)
    {
        return y - viewY + shakeY;
    }

    public static int toCellX(int x)
    {
        // Rounds toward zero to a multiple of TILE: 37 gives 32, but -5 gives 0.
        return x - x % TILE;
    }

    public static int toCellY(int y)
    {
        return y - y % TILE;
    }

    public void shake(int dx, int dy)
    {
        // The offset applies to every later draw until shake(0, 0) is called.
        shakeX = dx;
        shakeY = dy;
    }

    /** Draws the map row: the wall above the floor line, then the floor tiles. */
    public void drawMap(int row)
    {
        int floor = data[row][1][4] - data[row][1][3];
        graphics.setColor(0x303048);
        graphics.fillRect(0, 0, viewWidth, viewHeight);
        for (int i = 0; i < cells.length; i++)
        {
            // For cell values of 0 or more, % 4 picks one of four shades, 0x505050 to 0x808080.
            graphics.setColor(0x505050 + (cells[i] % 4) * 0x101010);
            // Column i covers world x from i * 16 to i * 16 + 15.
            graphics.fillRect(screenX(i * TILE), screenY(floor), TILE, data[row][0][1] - floor);
        }
    }

    /**
     * Draws one clip {image, x, y, width, height} of a sheet at world x + dx, row y; when not
     * facingRight the clip is mirrored about x.
     */
    public void drawClip(Image[] images, short[][] tiles, int clip, int x, int dx, int y, boolean facingRight)
    {
        short[] tile = tiles[clip];
        if (facingRight)
        {
            graphics.drawRegion(images[tile[0]], tile[1], tile[2], tile[3], tile[4], 0, screenX(x + dx), screenY(y), Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            // Transform 2 mirrors the clip horizontally. Its left edge moves to x - dx - width, so
            // x 100, dx 10, width 30 draws over 60..90 rather than 110..140.
            graphics.drawRegion(images[tile[0]], tile[1], tile[2], tile[3], tile[4], 2, screenX(x - dx - tile[3]), screenY(y), Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Text at a screen position with a one-pixel outline. */
    public void drawLabel(String text, int x, int y, int anchor, int colour, int outline)
    {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        graphics.setColor(outline);
        // The four one-pixel offsets draw the outline first, and the text is drawn last on top of
        // it.
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.setColor(colour);
        graphics.drawString(text, x, y, anchor);
    }
}
