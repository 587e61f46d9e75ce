/*
 * Plays the story scripts tick by tick after Session.game has taken the stage's ticks from the
 * game thread, checking scene text, scripted moves, swaps and waits, and the change to the fight.
 * Text blocks the script until FIRE, so the tests tick with no keys until text shows and then tick
 * once with FIRE to close it. TextBox, ActionState and Stage.phase are static, so their values are
 * read directly between ticks.
 */
package main;

import static org.junit.Assert.*;

import org.junit.Test;

public class StoryTest
{
    /** Ticks without keys until the scene shows text (or the fight begins). */
    private static int untilText(Stage stage)
    {
        int ticks = 0;
        // The 300-tick cap ends the loop even when neither text nor the fight arrives; the count
        // of ticks run is returned.
        while (!TextBox.visible && stage.mode != Stage.FIGHT && ticks < 300)
        {
            Session.tick(stage, 0);
            ticks++;
        }
        return ticks;
    }

    /**
     * Returns the first monster of the given type in array order, or null when there is none.
     */
    private static PlayerAnimator first(Stage stage, int type)
    {
        for (int i = 0; i < stage.levelData.monsters.length; i++)
        {
            if (stage.levelData.monsters[i].type == type)
            {
                return stage.levelData.monsters[i];
            }
        }
        return null;
    }

    @Test
    public void chapterOnePlaysItsSceneThenTheFightBegins() throws Exception
    {
        Stage stage = Session.game(0);
        untilText(stage);
        assertEquals(Stage.SCENE, stage.mode);
        assertEquals(0, stage.levelData.row);
        assertEquals(27, stage.screen.cells[0]);
        // During the scene the hero is not enabled; it is enabled once the fight begins, as
        // checked at the end.
        assertFalse(stage.sprite.enabled);
        assertEquals(240, stage.sprite.homeZ);
        // The text blocks until FIRE.
        for (int i = 0; i < 20; i++)
        {
            Session.tick(stage, 0);
        }
        assertTrue(TextBox.visible);
        Session.tick(stage, Session.FIRE);
        assertFalse(TextBox.visible);

        // bubbleActive is only true on some ticks, so it is OR-ed on every tick; a single read
        // after the loop could miss it.
        boolean bubble = false;
        while (!TextBox.visible && stage.mode != Stage.FIGHT)
        {
            Session.tick(stage, 0);
            bubble |= ActionState.bubbleActive;
        }
        assertTrue(bubble);
        // The second map load of chapter 1 reset the hero and set it down at 180, depth 284; the
        // map load of phase 5 was skipped.
        assertEquals(1, Stage.phase);
        assertEquals(0, stage.levelData.row);
        assertEquals(180, stage.sprite.posX);
        assertEquals(284, stage.sprite.posY);
        // The moves landed where the script says, the depth truncated by its six steps.
        PlayerAnimator grunt = first(stage, 2);
        assertEquals(360, grunt.posX);
        assertEquals(226, grunt.posY);
        PlayerAnimator boss = first(stage, 7);
        assertEquals(560, boss.posX);
        assertEquals(250, boss.posY);
        // The swap put the type 4 actor where the type 3 one stood.
        PlayerAnimator gone = first(stage, 3), come = first(stage, 4);
        assertFalse(gone.active);
        assertTrue(come.active);
        assertEquals(gone.posX, come.posX);

        // At most three more texts are closed, each FIRE followed by ticks until the next text or
        // the fight.
        for (int i = 0; i < 3 && stage.mode != Stage.FIGHT; i++)
        {
            Session.tick(stage, Session.FIRE);
            untilText(stage);
        }
        assertEquals(Stage.FIGHT, stage.mode);
        assertTrue(stage.sprite.enabled);
        assertEquals(3, stage.levelData.remainingEnemies);
    }

    @Test
    public void theLastKillPlaysTheNextSceneAndTheStoryEndsCleared() throws Exception
    {
        Stage stage = Session.fight(1);
        PlayerAnimator hero = stage.sprite;
        PlayerAnimator[] monsters = stage.levelData.monsters;
        // Each active monster is placed 300 to the right of the hero with its health set to 1,
        // then strike() is called directly for it.
        for (int i = 0; i < monsters.length; i++)
        {
            if (monsters[i].active)
            {
                Session.facing(stage, i, 300);
                monsters[i].health = 1;
                stage.strike(hero, monsters[i]);
            }
        }
        // Up to 60 keyless ticks let the stage react to the last strike and leave FIGHT.
        for (int i = 0; i < 60 && stage.mode == Stage.FIGHT; i++)
        {
            Session.tick(stage, 0);
        }
        assertEquals(6, ActionState.currentStep);
        untilText(stage);
        assertEquals(6, ActionState.chapter);
        assertEquals(1, stage.levelData.row);
        assertTrue(TextBox.visible);
        Session.tick(stage, Session.FIRE);
        // After the text closes, ticks run until the result panel shows; the stage is then in
        // FIGHT with stageResult 1, and one FIRE sets exiting.
        for (int i = 0; i < 20 && !stage.uiState.showPanel; i++)
        {
            Session.tick(stage, 0);
        }
        assertEquals(Stage.FIGHT, stage.mode);
        assertEquals(1, stage.stageResult);
        Session.tick(stage, Session.FIRE);
        assertTrue(stage.exiting);
    }

    @Test
    public void aTimedWaitHoldsTheScriptForItsTicks() throws Exception
    {
        Stage stage = Session.game(0);
        untilText(stage);
        Session.tick(stage, Session.FIRE);
        while (!ActionState.timed)
        {
            Session.tick(stage, 0);
        }
        PlayerAnimator grunt = first(stage, 2);
        int steps = ActionState.steps;
        assertEquals(4, steps);
        // With steps at 4, ticks 1 to 3 stay inside the wait, so timed holds and no bubble shows;
        // the fourth tick ends the wait and the next step's bubble appears.
        for (int i = 1; i < steps; i++)
        {
            Session.tick(stage, 0);
            assertTrue(ActionState.timed);
            assertFalse(ActionState.bubbleActive);
        }
        assertTrue(grunt.facingRight);
        Session.tick(stage, 0);
        assertTrue(ActionState.bubbleActive);
    }
}
