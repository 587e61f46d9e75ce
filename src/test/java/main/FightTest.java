/*
 * Drives whole fights through Session.tick with key masks and checks what follows. The tests cover
 * walking with the camera, the hero's chain of blows, enemies closing in, and a lethal blow's
 * knock-back and death. They also cover the hero's defeat and the way back to the menu, the state
 * queue, the knock-back arc frame by frame, and MonsterAI's choices.
 */
package main;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.Input;

public class FightTest
{
    @Test
    public void keysWalkTheHeroAndTheCameraFollows() throws Exception
    {
        Stage stage = Session.fight(0);
        assertEquals(Stage.FIGHT, stage.mode);
        PlayerAnimator hero = stage.sprite;
        for (int i = 0; i < stage.levelData.monsters.length; i++)
        {
            // With enabled false no monster acts, so only the keys move the hero.
            stage.levelData.monsters[i].enabled = false;
        }
        hero.setPosition(300, 0, 250);
        int x = hero.posX;
        for (int i = 0; i < 6; i++)
        {
            Session.tick(stage, Session.RIGHT);
        }
        assertEquals(1, hero.state);
        assertFalse(hero.facingRight);
        assertTrue(hero.posX > x);
        // After six ticks of RIGHT the hero walks in state 1 with facingRight false, and the
        // camera keeps him 120 to the right of viewX.
        assertEquals(hero.posX - 120, stage.screen.viewX);
        Session.tick(stage, 1 << 4);
        assertTrue(hero.facingRight);
        // A tick with bit 4 set turns facingRight true; an empty tick then stops him, and FIRE
        // starts state 2.
        Session.tick(stage, 0);
        assertEquals(0, hero.speedX);
        Session.tick(stage, Session.FIRE);
        assertEquals(2, hero.state);
    }

    @Test
    public void landedBlowsCarryTheChainOn() throws Exception
    {
        Stage stage = Session.fight(0);
        PlayerAnimator hero = stage.sprite;
        PlayerAnimator enemy = Session.facing(stage, 0, 40);
        enemy.health = 1000;
        hero.comboCount = 2;
        int[] chain = {2, 16, 17, 19};
        for (int step = 0; step < chain.length; step++)
        {
            // Each step waits, up to 20 ticks, for the hero to be back in state 0 or 1. It then
            // puts the enemy 40 ahead at the same depth so that the next FIRE lands.
            for (int i = 0; i < 20 && hero.state > 1; i++)
            {
                Session.tick(stage, 0);
            }
            enemy.setPosition(hero.posX + 40, 0, hero.posY);
            Session.tick(stage, Session.FIRE);
            assertEquals(chain[step], hero.state);
            int health = enemy.health;
            for (int i = 0; i < 12 && enemy.health == health; i++)
            {
                Session.tick(stage, 0);
            }
            // A landed blow takes exactly hero.damage from the enemy and puts it in state 3.
            assertEquals(health - hero.damage, enemy.health);
            assertEquals(3, enemy.state);
        }
        // With comboCount 2, a landed 19 goes on into 20 and 21 by itself.
        int[] finish = {20, 21};
        for (int step = 0; step < finish.length; step++)
        {
            for (int i = 0; i < 12 && hero.state != finish[step]; i++)
            {
                Session.tick(stage, 0);
                // The enemy is kept 40 ahead on every tick so that the automatic blows 20 and 21
                // land too.
                enemy.setPosition(hero.posX + 40, 0, hero.posY);
            }
            assertEquals(finish[step], hero.state);
        }
    }

    @Test
    public void idleEnemiesCloseInAndAttack() throws Exception
    {
        Stage stage = Session.fight(0);
        PlayerAnimator enemy = Session.facing(stage, 0, 30);
        enemy.enabled = true;
        stage.sprite.health = 10000;
        boolean attacked = false;
        for (int i = 0; i < 200 && !attacked; i++)
        {
            Session.tick(stage, 0);
            // State 2, or any state from 10 up, counts as an attack; states 10, 12 and 14 are the
            // shot casts in EffectTest.
            attacked = enemy.state == 2 || enemy.state >= 10;
        }
        assertTrue(attacked);
        assertTrue(enemy.facingRight);
        assertNotNull(enemy.ai);
    }

    @Test
    public void aLethalBlowKnocksBackThenTheFoeDiesAndCounts() throws Exception
    {
        Stage stage = Session.fight(1);
        PlayerAnimator hero = stage.sprite;
        PlayerAnimator boss = Session.facing(stage, 2, 40);
        int remaining = stage.levelData.remainingEnemies;
        boss.health = 1;
        Session.tick(stage, Session.FIRE);
        for (int i = 0; i < 12 && boss.state != 8; i++)
        {
            Session.tick(stage, 0);
        }
        assertEquals(8, boss.state);
        // While the boss slides in state 8 the hero is invincible, so strike returns false and his
        // health does not change.
        assertTrue(stage.heroStatus.invincible);
        int health = hero.health;
        assertFalse(stage.strike(boss, hero));
        assertEquals(health, hero.health);
        for (int i = 0; i < 12 && boss.state == 8; i++)
        {
            Session.tick(stage, 0);
        }
        assertEquals(9, boss.state);
        // In state 9 the boss lies more than 40 ahead of the hero. Within 30 ticks it leaves the
        // scene, remainingEnemies falls by one and invincibility ends.
        assertTrue(boss.posX > hero.posX + 40);
        for (int i = 0; i < 30 && boss.active; i++)
        {
            Session.tick(stage, 0);
        }
        assertFalse(boss.active);
        assertEquals(remaining - 1, stage.levelData.remainingEnemies);
        assertFalse(stage.heroStatus.invincible);
    }

    @Test
    public void theHeroFallsAndTheResultPanelLeadsToTheMenu() throws Exception
    {
        Stage stage = Session.fight(0);
        PlayerAnimator hero = stage.sprite;
        PlayerAnimator enemy = Session.facing(stage, 0, 30);
        hero.health = 1;
        stage.strike(enemy, hero);
        for (int i = 0; i < 60 && !stage.uiState.showPanel; i++)
        {
            Session.tick(stage, 0);
        }
        assertEquals(3, stage.stageResult);
        assertFalse(stage.exiting);
        // A key with bit 5 set answers the result panel, which reports stageResult 3, and sets
        // exiting.
        Session.tick(stage, 1 << 5);
        assertTrue(stage.exiting);

        GameScreen game = Session.live();
        game.player.uiState.showPanel = true;
        game.player.mode = Stage.FIGHT;
        game.keyPressed(javax.microedition.lcdui.Canvas.KEY_NUM5);
        // The pause gives the screen time to act on the 5 key before the checks that gameScreen is
        // cleared and the menu is showing.
        Thread.sleep(400);
        assertNull(GameMIDlet.gameScreen);
        assertTrue(javax.microedition.lcdui.Display.getDisplay(Session.midlet).getCurrent() instanceof MenuScreen);
    }

    @Test
    public void onlyTheFirstQueuedStateBetweenTwoTicksIsApplied() throws Exception
    {
        Stage stage = Session.fight(0);
        PlayerAnimator hero = stage.sprite;
        Session.facing(stage, 0, 200);
        hero.queueState((byte) 11);
        hero.queueState((byte) 2);
        Session.tick(stage, 0);
        // With 11 and then 2 queued, only 11 is applied; 99 queued while in state 11 does not
        // replace it either.
        assertEquals(11, hero.state);
        hero.queueState((byte) 99);
        Session.tick(stage, 0);
        assertEquals(11, hero.state);
    }

    @Test
    public void theKnockBackSlideArcsAndLandsInTheDyingState() throws Exception
    {
        Stage stage = Session.fight(0);
        PlayerAnimator enemy = Session.facing(stage, 0, 40);
        enemy.health = 0;
        enemy.onHit(0, 8, 3, 0, true);
        assertEquals(8, enemy.state);
        // Each frame rises 3 less than the one before, by 10, 7, 4, 1, then -2, -5 and -8, peaking
        // at 22.
        int[] heights = {10, 17, 21, 22, 20, 15, 7};
        int x = enemy.posX;
        for (int i = 0; i < heights.length; i++)
        {
            enemy.advanceFrame();
            assertEquals(heights[i], enemy.jumpOffset);
        }
        // Over these frames the slide moves posX by 8 + 4 + 3 + 2 + 1 = 18.
        assertEquals(x + 8 + 4 + 3 + 2 + 1, enemy.posX);
        enemy.advanceFrame();
        assertEquals(0, enemy.jumpOffset);
        // The eighth frame lands at height 0 in state 9 and sets levelData.playerDead.
        assertEquals(9, enemy.state);
        assertTrue(stage.levelData.playerDead);
        enemy.health = 5;
        enemy.setState((byte) 0, false, true);
        enemy.onHit(0, 8, 3, 0, true);
        // With health 5 the same hit leaves the enemy in state 0.
        assertEquals(0, enemy.state);
    }

    @Test
    public void monsterAIPicksByZoneThenByTransitionThreshold() throws Exception
    {
        Stage stage = Session.fight(0);
        PlayerAnimator enemy = stage.levelData.monsters[0];
        MonsterAI ai = new MonsterAI((byte) 2, (byte) 0, stage.levelData);
        ai.trigger((byte) 10, enemy, 150, 0, enemy);
        assertEquals(-1, ai.pendingQueue[0]);
        ai.trigger((byte) 10, enemy, 150, 0, enemy);
        // The first trigger at 10 queues nothing; only the second queues state 0, with command -9.
        assertEquals(0, ai.pendingQueue[0]);
        assertEquals(-9, ai.commands[0]);
        // Resetting the first queue entry and the first command lets each case start empty.
        ai.pendingQueue[0] = -1;
        ai.commands[0] = -1;
        ai.trigger((byte) 60, enemy, 150, 0, enemy);
        ai.trigger((byte) 60, enemy, 150, 0, enemy);
        // At 60 the two triggers leave state 0 in the first two of the seven queue entries.
        assertArrayEquals(new short[] {0, 0, -1, -1, -1, -1, -1}, ai.pendingQueue);
        ai.pendingQueue[0] = -1;
        ai.commands[0] = -1;
        ai.trigger((byte) 35, enemy, 5, 0, enemy);
        ai.trigger((byte) 35, enemy, 5, 0, enemy);
        // At 35, with 5 in place of 150, the pick is state 9 with command 2.
        assertEquals(9, ai.pendingQueue[0]);
        assertEquals(2, ai.commands[0]);
    }
}
