package main;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.Input;

/** Starts the MIDlet in MicroEmulator's headless mode and drives the session tick by tick. */
final class Session
{
    static final int FIRE = Input.FIRE, RIGHT = Input.RIGHT, LEFT = Input.LEFT, DOWN = Input.DOWN;

    static GameMIDlet midlet;

    static GameMIDlet start()
    {
        if (midlet == null)
        {
            Headless.main(new String[] {"--usesystemclassloader", "main.GameMIDlet"});
            midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    static MenuScreen menu() throws InterruptedException
    {
        start().switchScreen((byte) 0);
        Thread.sleep(100);
        return (MenuScreen) javax.microedition.lcdui.Display.getDisplay(midlet).getCurrent();
    }

    /** Whether the game's thread has stopped ticking: a stage sent back to its start stays there. */
    static boolean stopped(GameScreen game) throws InterruptedException
    {
        Thread.sleep(200);
        game.player.mode = Stage.START;
        Thread.sleep(300);
        return game.player.mode == Stage.START;
    }

    /** Enters the game and lets its thread run. */
    static GameScreen live() throws InterruptedException
    {
        start().switchScreen((byte) 1);
        Thread.sleep(300);
        return GameMIDlet.gameScreen;
    }

    /** Enters the game with a hero, lets its thread start the stage, then takes its ticks over. */
    static Stage game(int hero) throws InterruptedException
    {
        start();
        MenuScreen.selectedIndex = hero;
        midlet.switchScreen((byte) 1);
        Stage stage = GameMIDlet.gameScreen.player;
        for (int i = 0; i < 50 && stage.mode == Stage.START; i++)
        {
            Thread.sleep(20);
        }
        GameMIDlet.gameScreen.release();
        Thread.sleep(200);
        return stage;
    }

    /** Plays the scene, dismissing its text, until the fight begins. */
    static Stage fight(int hero) throws InterruptedException
    {
        Stage stage = game(hero);
        for (int i = 0; i < 400 && stage.mode != Stage.FIGHT; i++)
        {
            tick(stage, TextBox.visible ? FIRE : 0);
        }
        return stage;
    }

    /** One tick with these keys held (and pressed). */
    static void tick(Stage stage, int keys)
    {
        if (keys != 0)
        {
            Input.press(keys);
        }
        stage.update();
        Input.endTick();
        Input.release(-1);
    }

    /** Idles every enemy and puts one in front of the hero at its depth. */
    static PlayerAnimator facing(Stage stage, int index, int gap)
    {
        PlayerAnimator hero = stage.sprite;
        for (int i = 0; i < stage.levelData.monsters.length; i++)
        {
            stage.levelData.monsters[i].enabled = false;
            stage.levelData.monsters[i].setPosition(700, 0, 300);
        }
        PlayerAnimator enemy = stage.levelData.monsters[index];
        enemy.active = true;
        hero.setPosition(200, 0, 250);
        hero.facingRight = false;
        enemy.setPosition(200 + gap, 0, 250);
        stage.update();
        Input.endTick();
        return enemy;
    }
}
