/*
 * Drives the MIDlet through the shared headless Session to check menu navigation, starting a game
 * with the chosen hero, and pausing. Short sleeps give the display and the game thread time to act
 * before each assertion. The tests that enter the game end with release() so the game stops
 * running its own ticks.
 */
package main;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;

public class GameMIDletTest
{
    @Test
    public void startShowsTheMenuAndUpDownMoveTheChoice() throws Exception
    {
        MenuScreen menu = Session.menu();
        // selectedIndex is static and shared between tests, so it is set first; the second down
        // press leaving it at 1 shows the choice does not move past that index.
        MenuScreen.selectedIndex = 0;
        menu.keyPressed(Canvas.KEY_NUM8);
        assertEquals(1, MenuScreen.selectedIndex);
        menu.keyPressed(Canvas.KEY_NUM8);
        assertEquals(1, MenuScreen.selectedIndex);
        menu.keyPressed(Canvas.KEY_NUM2);
        assertEquals(0, MenuScreen.selectedIndex);
    }

    @Test
    public void fireBeginsTheGameWithTheChosenHero() throws Exception
    {
        MenuScreen menu = Session.menu();
        MenuScreen.selectedIndex = 1;
        menu.keyPressed(Canvas.KEY_NUM5);
        GameScreen game = GameMIDlet.gameScreen;
        // Lets the screen switch reach the display before the current screen is compared.
        Thread.sleep(100);
        assertSame(game, Display.getDisplay(Session.midlet).getCurrent());
        assertEquals(1, game.level.player.selectedIndex);
        // Gives the game thread time to leave Stage.START, after which the hero sprite's type
        // matches the chosen index 1.
        Thread.sleep(400);
        assertNotEquals(Stage.START, game.player.mode);
        assertEquals(1, game.player.sprite.type);
        game.release();
    }

    @Test
    public void pauseStopsTheTicksAndAKeyResumes() throws Exception
    {
        GameScreen game = Session.live();
        GameMIDlet midlet = Session.midlet;
        // A key is held before pausing; after pauseApp the input bit checked below is expected to
        // be up.
        game.keyPressed(Canvas.KEY_NUM6);
        midlet.pauseApp();
        assertTrue(game.paused);
        assertFalse(unnamed.Input.isDown(1 << 6));
        // stopped() sends the stage back to START and reports whether it stayed there, meaning no
        // ticks ran.
        assertTrue(Session.stopped(game));
        // Any key resumes; the sleep lets the resumed ticks move the stage off START again.
        game.keyPressed(Canvas.KEY_NUM1);
        Thread.sleep(300);
        assertFalse(game.paused);
        assertNotEquals(Stage.START, game.player.mode);
        game.release();
    }
}
