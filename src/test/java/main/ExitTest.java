package main;

import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest
{
    @Test
    public void destroyReleasesTheGameScreen() throws Exception
    {
        GameMIDlet midlet = Session.start();
        midlet.switchScreen((byte) 1);
        GameScreen game = GameMIDlet.gameScreen;
        Thread.sleep(300);
        midlet.destroyApp(true);
        assertTrue(Session.stopped(game));
    }
}
