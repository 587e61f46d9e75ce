package main;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The story's text: one box at the bottom of the view (at the top for a negative style), shown
 * until FIRE dismisses it.
 */
public final class TextBox
{
    /**
     * show() never changes this; draw() shows the box only while it is true.
     */
    static boolean visible;

    private static String text = "";

    private static byte style;

    /**
     * Only stores the line and style; visible is left as it was.
     */
    static void show(String line, byte lineStyle)
    {
        text = line;
        style = lineStyle;
    }

    static void draw(Graphics g, int width, int height)
    {
        if (visible)
        {
            // The box is 60 high, 4 from the top or ending 4 above the bottom: at height 320 it
            // starts at row 256.
            int top = style < 0 ? 4 : height - 64;
            g.setColor(0x000000);
            g.fillRect(4, top, width - 8, 60);
            g.setColor(0xFFFFFF);
            // An outline covers width + 1 by height + 1 pixels, so width - 9 and 59 match the
            // fill's edges.
            g.drawRect(4, top, width - 9, 59);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.drawString(text, 10, top + 6, Graphics.TOP | Graphics.LEFT);
        }
    }
}
