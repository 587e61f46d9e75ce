/*
 * Draws the title and one box per hero, showing the first 24 by 48 region of its sheet and its
 * name, with the selectedIndex box in white and the others in grey. Up or 2 and down or 8 move the
 * choice, clamped to the entries, and repaint; fire or 5 asks the MIDlet for screen 1.
 * selectedIndex is static, so the choice stays after this screen is gone.
 */
package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Util;

/**
 * The title screen: the game's title and the two heroes (types 0 and 1) to choose from.
 */
public final class MenuScreen extends Canvas
{
    static int selectedIndex;

    private final GameMIDlet midlet;

    private final Image[] heroes = {Util.loadImage("/actor/0.png"), Util.loadImage("/actor/1.png")};

    private static final String[] NAMES = {"Fighter 1", "Fighter 2"};

    MenuScreen(GameMIDlet midlet)
    {
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    protected void paint(Graphics g)
    {
        g.setColor(0x101028);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xFFD040);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
        g.drawString("STREET BRAWL", getWidth() / 2, 40, Graphics.TOP | Graphics.HCENTER);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        for (int i = 0; i < heroes.length; i++)
        {
            // Rows start at y 120 and are 80 apart; each box runs from y - 4 for 64 pixels.
            int y = 120 + i * 80;
            g.setColor(i == selectedIndex ? 0xFFFFFF : 0x606060);
            g.drawRect(30, y - 4, getWidth() - 60, 64);
            g.drawRegion(heroes[i], 0, 0, 24, 48, 0, 44, y + 4, Graphics.TOP | Graphics.LEFT);
            g.drawString(NAMES[i], 90, y + 20, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected void keyPressed(int keyCode)
    {
        int action = 0;
        // If getGameAction rejects the code, action stays 0, so only the digit checks can match.
        try
        {
            action = getGameAction(keyCode);
        }
        catch (IllegalArgumentException e) { }
        if (keyCode == KEY_NUM2 || action == UP)
        {
            // Clamped at both ends: up at 0 stays 0, and with two heroes down stops at 1.
            selectedIndex = Math.max(0, selectedIndex - 1);
            repaint();
        }
        else if (keyCode == KEY_NUM8 || action == DOWN)
        {
            selectedIndex = Math.min(heroes.length - 1, selectedIndex + 1);
            repaint();
        }
        else if (keyCode == KEY_NUM5 || action == FIRE)
        {
            midlet.switchScreen((byte) 1);
        }
    }
}
