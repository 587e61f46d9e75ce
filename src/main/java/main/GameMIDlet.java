package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Owns the two screens; only one is built at a time, and switching to the game drops the menu so
 * destroyApp can tell which one is live.
 */
public class GameMIDlet extends MIDlet
{
    /** 
     * The bridge between the game's logic and the Java MIDP system.
     */
    static GameScreen gameScreen;

    /** 
     * The title screen that is shown before the game begins.
     */
    private MenuScreen menuScreen;

    public GameMIDlet()
    {
        // The menu is created and shown from the constructor, so it is on display before startApp
        // runs.
        switchScreen((byte) 0);
    }

    /**
     * Handles the user switching between screens on the game.
     * 
     * @param screenIndex 0 for the menu screen, 1 for the game screen.
     */
    final void switchScreen(byte screenIndex)
    {
        switch (screenIndex)
        {
            case 0:
                menuScreen = new MenuScreen(this);
                Display.getDisplay(this).setCurrent(menuScreen);
                break;

            case 1:
                menuScreen = null;
                gameScreen = new GameScreen(this);
                gameScreen.setFullScreenMode(true);
                Display.getDisplay(this).setCurrent(gameScreen);
                // Runs after the GameScreen is built, since level and player exist only then;
                // copies the menu's static selection into the player.
                gameScreen.level.player.selectedIndex = MenuScreen.selectedIndex;
                
        }
    }

    public void startApp() { }

    /**
     * Pauses the game-if it's active.
     */
    public void pauseApp()
    {
        if (gameScreen != null)
        {
            gameScreen.paused = true;
            // Releases the last pressed key so that no key stays held down while paused.
            gameScreen.keyReleased(gameScreen.lastKeyCode);
        }
    }

    /**
     * Destroys the game-either the menu or the game itself.
     * @param unconditional whether the destruction is unconditional.
     */
    public void destroyApp(boolean unconditional)
    {
        // The checks are exclusive: once the game screen exists the menu is null, so only the game
        // screen is released.
        if (menuScreen != null) menuScreen = null;
        else
        if (gameScreen != null) gameScreen.release();

        notifyDestroyed();
    }
}
