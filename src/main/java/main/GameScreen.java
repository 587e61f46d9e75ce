/*
 * Runs the game loop on its own thread: each pass updates the Stage under a lock on this screen,
 * closes the tick in Input, then repaints, and paint draws under the same lock so a frame never
 * shows a half-updated session. Key presses are turned into Input bits, except that a press while
 * paused only unpauses. When the Stage sets exiting, the loop stops and the MIDlet is asked for
 * screen 0.
 */
package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.Input;
import unnamed.TileMath;

/**
 * The game's canvas: feeds the keys to Input, ticks the session about 12 times a second on its
 * own thread and paints it.
 */
public final class GameScreen extends Canvas implements Runnable
{
    private final GameMIDlet midlet;

    Stage player;

    LevelData level;

    TileMath camera;

    boolean paused;

    int lastKeyCode;

    private volatile boolean running = true;

    GameScreen(GameMIDlet midlet)
    {
        this.midlet = midlet;
        player = new Stage();
        level = player.levelData;
        camera = player.screen;
        new Thread(this).start();
    }

    public void run()
    {
        try
        {
            // The MIDlet copies the menu's choice in right after this screen is built.
            Thread.sleep(100);
            while (running)
            {
                if (!paused)
                {
                    // The same lock paint takes, so an update and a draw never interleave.
                    synchronized (this)
                    {
                        player.update();
                    }
                    // Comes after update, so the Stage has read this tick's key state before Input
                    // closes the tick.
                    Input.endTick();
                    if (player.exiting)
                    {
                        // Clearing running ends the loop once this pass has repainted and slept.
                        release();
                        GameMIDlet.gameScreen = null;
                        midlet.switchScreen((byte) 0);
                    }
                }
                repaint();
                // 80 ms per pass gives the roughly 12 ticks a second.
                Thread.sleep(80);
            }
        }
        catch (InterruptedException e) { }
    }

    /** Ends the tick loop. */
    void release()
    {
        running = false;
    }

    protected void paint(Graphics g)
    {
        synchronized (this)
        {
            player.draw(g);
        }
        if (paused)
        {
            camera.drawLabel("PAUSED", getWidth() / 2, getHeight() / 2, Graphics.BASELINE | Graphics.HCENTER, 0xFFFFFF, 0x000000);
        }
    }

    protected void keyPressed(int keyCode)
    {
        lastKeyCode = keyCode;
        if (paused)
        {
            paused = false;
            // The unpausing press is dropped, so it never reaches Input as a game key.
            return;
        }
        Input.press(bit(keyCode));
    }

    protected void keyReleased(int keyCode)
    {
        Input.release(bit(keyCode));
    }

    /** The Input bit of a key: its digit, * or #, else its game action. */
    private int bit(int keyCode)
    {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
        {
            // Keys 0 to 9 take bits 0 to 9; key 5, for example, is 1 << 5 = 32, the bit Stage
            // pairs with FIRE.
            return 1 << (keyCode - KEY_NUM0);
        }
        if (keyCode == KEY_STAR || keyCode == KEY_POUND)
        {
            return keyCode == KEY_STAR ? 1 << 10 : 1 << 11;
        }
        // getGameAction throws IllegalArgumentException on a code that is no key; that case, like
        // a key with no listed action, returns 0 and sets no bit.
        try
        {
            switch (getGameAction(keyCode))
            {
                case UP: return Input.UP;
                case DOWN: return Input.DOWN;
                case LEFT: return Input.LEFT;
                case RIGHT: return Input.RIGHT;
                case FIRE: return Input.FIRE;
            }
        }
        catch (IllegalArgumentException e) { }
        return 0;
    }
}
