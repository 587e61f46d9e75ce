/*
 * Checks that destroying the MIDlet stops the game screen that was running.
 */
package main;

import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest
{
    @Test
    public void destroyReleasesTheGameScreen() throws Exception
    {
        GameScreen game = Session.live();
        Session.midlet.destroyApp(true);
        assertTrue(Session.stopped(game));
    }
}
