/*
 * Checks the shots that enemy attack states start and the effect player behind them. The tests
 * cover where each shot kind begins and aims, and how the boss's rain spawns, shakes the screen,
 * hurts the hero and ends. They also cover how an effect sequence plays out, mirrors its box when
 * reversed, and how the slot pool respawns. The cast helper readies an enemy, queues an attack
 * state and ticks once so that the state is live.
 */
package main;

import static org.junit.Assert.*;

import org.junit.Test;

public class EffectTest
{
    /** Queues an attack state on an enemy facing the hero and runs the tick that starts it. */
    private static PlayerAnimator cast(Stage stage, int index, int state)
    {
        // Session.facing with 60 readies the enemy; the single tick after queueing must apply the
        // state.
        PlayerAnimator enemy = Session.facing(stage, index, 60);
        enemy.queueState((byte) state);
        Session.tick(stage, 0);
        assertEquals(state, enemy.state);
        return enemy;
    }

    @Test
    public void shotKindsStartWhereTheyAimAndPlayOut() throws Exception
    {
        Stage stage = Session.fight(0);
        PlayerAnimator hero = stage.sprite;
        // Kind 4 (grunt's state 10) and kind 6 (boss's state 10) start all four shots.
        int[] casters = {0, 2};
        for (int c = 0; c < casters.length; c++)
        {
            PlayerAnimator enemy = cast(stage, casters[c], 10);
            EffectPlayer[] shots = {enemy.currentShot, enemy.leftShot, enemy.rightShot, enemy.upShot};
            for (int i = 0; i < shots.length; i++)
            {
                assertTrue(shots[i].playing);
            }
            // Ticking until the main shot stops, at most 40 times, must also leave the up shot
            // inactive.
            for (int i = 0; i < 40 && enemy.currentShot.playing; i++)
            {
                Session.tick(stage, 0);
            }
            assertFalse(enemy.currentShot.playing);
            assertFalse(enemy.upShot.active);
        }
        // Kinds 1 (grunt's 12) and 5 (boss's 12) fall where the hero stands.
        for (int c = 0; c < casters.length; c++)
        {
            PlayerAnimator enemy = cast(stage, casters[c], 12);
            // Aimed kinds take the hero's posX and use the hero's depth, posY, as the shot's posZ.
            assertEquals(hero.posX, enemy.currentShot.posX);
            assertEquals(hero.posY, enemy.currentShot.posZ);
        }
        // Kind 3 (grunt's 14) flies from 35 ahead of the caster, toward the hero.
        PlayerAnimator enemy = cast(stage, 0, 14);
        EffectPlayer shot = enemy.currentShot;
        assertEquals(enemy.posX - 35, shot.posX);
        for (int i = 0; i < 6; i++)
        {
            Session.tick(stage, 0);
        }
        // After six ticks the shot has moved on toward smaller x, the direction it set off in.
        assertTrue(shot.posX < enemy.posX - 35);
    }

    @Test
    public void theRainFallsOnTheCastersFoesAndEndsWithItsLastDrop() throws Exception
    {
        Stage stage = Session.fight(0);
        PlayerAnimator hero = stage.sprite;
        // The large health pool keeps the hero alive through every drop, so the damage can be
        // checked at the end.
        hero.health = 10000;
        PlayerAnimator boss = cast(stage, 2, 14);
        EffectPlayer rain = boss.currentShot;
        assertTrue(rain.spawning);
        assertEquals(10, rain.pendingSlots);
        boolean shook = false;
        for (int i = 0; i < 200 && boss.currentShot != null; i++)
        {
            Session.tick(stage, 0);
            // screenY(0) is shakeY minus viewY, so while viewY is 0 any shake offset moves it off
            // 0.
            shook |= stage.screen.screenY(0) != 0;
            boss.setPosition(600, 0, 300);
        }
        // The rain ends by clearing the boss's currentShot and the rain's spawning flag.
        assertNull(boss.currentShot);
        assertFalse(rain.spawning);
        assertTrue(shook);
        assertTrue(hero.health < 10000);
    }

    @Test
    public void sequenceZeroChainsIntoTwoAndOthersStop() throws Exception
    {
        Session.start();
        LevelData level = new Stage().levelData;
        EffectPlayer shot = new EffectPlayer(LevelData.FRAMES, new javax.microedition.lcdui.Image[1], level, LevelData.CLIPS);
        shot.start(0, (byte) 0, (byte) 0, 100, 0, 200, false, level.animTable);
        for (int i = 0; i < 28; i++)
        {
            shot.advance();
        }
        // After 28 steps the sequence still plays at frame 41; six more steps leave it at frame
        // 38, neither playing nor active.
        assertTrue(shot.playing);
        assertEquals(41, shot.frameIndex);
        for (int i = 0; i < 6; i++)
        {
            shot.advance();
        }
        assertEquals(38, shot.frameIndex);
        assertFalse(shot.playing);
        assertFalse(shot.active);

        shot.start(3, (byte) 0, (byte) 0, 100, 0, 200, true, level.animTable);
        for (int i = 0; i < 7; i++)
        {
            shot.advance();
        }
        // Reversed, the box {-36..4} of the frame shown is mirrored about posX; the step's 10
        // moves the shot after its box is taken.
        assertEquals(110, shot.posX);
        // Mirrored about the starting 100, the box from -36 to 4 runs from 100 - 4 = 96 to 100 +
        // 36 = 136, although posX is now 110.
        assertEquals(100 - 4, shot.left);
        assertEquals(100 + 36, shot.right);
        shot.start(3, (byte) 0, (byte) 0, 100, 0, 200, false, level.animTable);
        for (int i = 0; i < 7; i++)
        {
            shot.advance();
        }
        // Not reversed, the same box sits as it is, from 100 - 36 = 64 to 100 + 4 = 104.
        assertEquals(100 - 36, shot.left);
        assertEquals(100 + 4, shot.right);
    }

    @Test
    public void thePoolRespawnsWhilePendingAndFlagsTheLastSlot() throws Exception
    {
        Stage stage = Session.fight(0);
        EffectPlayer pool = new EffectPlayer(LevelData.FRAMES, null, stage.levelData, LevelData.CLIPS);
        pool.pendingSlots = 6;
        for (int kind = 1; kind <= 5; kind++)
        {
            pool.spawnSlot(kind, stage.screen);
        }
        // Five spawns take six pending down to 1, and a sixth spawn leaves it at 1.
        assertEquals(1, pool.pendingSlots);
        pool.spawnSlot(1, stage.screen);
        assertEquals(1, pool.pendingSlots);
        for (int i = 0; i < 5; i++)
        {
            // Fresh slots have column 5 at 0, and their column 1 lies past the view's right edge,
            // viewX plus viewWidth.
            assertEquals(0, pool.slots[i][5]);
            assertTrue(pool.slots[i][1] > stage.screen.viewX + stage.screen.viewWidth);
        }
        pool.spawning = true;
        pool.slots[0][2] = 20;
        // With column 2 of slot 0 at 20, one update emits particle 0 and uses up the last pending
        // drop. It sets columns 0 and 5 of that slot to 1 and starts the stage shaking.
        pool.updateSlots(stage.screen, stage);
        assertEquals(1, pool.particles[0][0]);
        assertEquals(0, pool.pendingSlots);
        assertEquals(1, pool.slots[0][0]);
        assertEquals(1, pool.slots[0][5]);
        assertTrue(stage.shaking);
    }
}
