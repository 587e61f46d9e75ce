/*
 * Checks what a beaten foe leaves behind and what becomes of it: drops are rows of stage.units,
 * with the item in column 0 and 0 for an empty row. The tests follow the drops as they scatter and
 * land, the hero picking them up into the tower's slots, the tower's counting and wave steps, and
 * the weighting of the roll. The helpers landedDrops and pickUp stage a drop and a pickup by
 * writing rows directly and then ticking the stage. Every test begins from Session.fight.
 */
package main;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class DropTest
{
    /** Drops of a grunt at x 300, depth 250, landed; returns the slot of the money (item 88). */
    private static int landedDrops(Stage stage)
    {
        for (int i = 0; i < stage.units.length; i++)
        {
            // Emptying every row first means that any non-zero item found later came from this
            // spawn.
            stage.units[i][0] = 0;
        }
        stage.tower.spawnUnit(stage.levelData.monsters[0], 300, 0, 250);
        // Twelve idle ticks give the scattered drops time to fall and land before the search.
        for (int i = 0; i < 12; i++)
        {
            Session.tick(stage, 0);
        }
        for (int i = 0; i < stage.units.length; i++)
        {
            if (stage.units[i][0] == 88)
            {
                return i;
            }
        }
        return -1;
    }

    /** Puts a landed drop of this item under the hero, standing on it. */
    private static short[] pickUp(Stage stage, int slot, int item)
    {
        short[] unit = stage.units[slot];
        unit[0] = (short) item;
        unit[4] = 100;
        // Columns 10 to 15 are cleared so that whatever the tests read from columns 12 to 15 comes
        // from this pickup alone.
        for (int i = 10; i < 16; i++)
        {
            unit[i] = 0;
        }
        stage.locked = false;
        // The hero stands at x 300 and depth 250, the spot where landedDrops spawned the grunt,
        // for the single tick that makes the pickup.
        stage.sprite.setPosition(300, 0, 250);
        stage.sprite.setState((byte) 1, false, true);
        Session.tick(stage, 0);
        return unit;
    }

    @Test
    public void aFallenEnemyDropsItemsThatScatterAndLandOnTheFloor() throws Exception
    {
        Stage stage = Session.fight(0);
        PlayerAnimator hero = stage.sprite;
        PlayerAnimator enemy = Session.facing(stage, 0, 40);
        hero.setPosition(100, 0, 250);
        enemy.setPosition(500, 0, 170);
        enemy.health = 1;
        stage.strike(hero, enemy);
        // The loop stops once the enemy leaves the scene, or after 40 ticks.
        for (int i = 0; i < 40 && enemy.active; i++)
        {
            Session.tick(stage, 0);
        }
        assertTrue(enemy.hidden);
        for (int i = 0; i < 12; i++)
        {
            Session.tick(stage, 0);
        }
        int drops = 0;
        for (int i = 0; i < stage.units.length; i++)
        {
            short[] unit = stage.units[i];
            if (unit[0] != 0)
            {
                drops++;
                // Each drop left after the extra ticks must have column 5 at 1, column 3 at least
                // 160 and column 1 at least 20.
                assertEquals(1, unit[5]);
                assertTrue(unit[3] >= 160);
                assertTrue(unit[1] >= 20);
            }
        }
        assertTrue(drops >= 1);
        stage.draw(Image.createImage(240, 320).getGraphics());
    }

    @Test
    public void theHeroPicksUpMoneyAndItemsAndRefusesWhenFull() throws Exception
    {
        Stage stage = Session.fight(0);
        Session.facing(stage, 0, 300);
        TowerBoard tower = stage.tower;
        int slot = landedDrops(stage);
        assertTrue(slot >= 0);
        // Taking money empties the row and sets column 13 to 2. It records item 88 in column 15
        // and adds the amount in column 14, from 1 to 5, straight to levelData.money.
        short[] unit = pickUp(stage, slot, 88);
        assertEquals(0, unit[0]);
        assertEquals(2, unit[13]);
        assertEquals(88, unit[15]);
        assertTrue(unit[14] >= 1 && unit[14] <= 5);
        assertEquals(unit[14], stage.levelData.money);

        unit = pickUp(stage, slot, 55);
        assertEquals(0, unit[0]);
        assertEquals(1, tower.getCount(55));
        assertEquals(55, unit[15]);
        stage.draw(Image.createImage(240, 320).getGraphics());

        // Ids from 100 up fill the tower to 30 slots without touching items 55 or 56.
        for (int id = 100; tower.slotCount < 30; id++)
        {
            tower.addItem(id);
        }
        unit = pickUp(stage, slot, 56);
        // With no free slot the drop stays: column 0 keeps 56, column 12 becomes 1, column 4 falls
        // from 100 to 50 and a notification is shown.
        assertEquals(56, unit[0]);
        assertEquals(1, unit[12]);
        assertEquals(2, unit[13]);
        assertEquals(50, unit[4]);
        assertTrue(stage.notificationShown);
        unit = pickUp(stage, slot, 56);
        // A second refused try sets column 13 to -19, and the tower still holds none of 56.
        assertEquals(-19, unit[13]);
        assertEquals(0, tower.getCount(56));

        // One plus 998 brings item 55 to 999, so one more is refused: column 12 is 2 and the count
        // stays at 999.
        tower.addCount(55, 998);
        stage.notificationShown = false;
        unit = pickUp(stage, slot, 55);
        assertEquals(2, unit[12]);
        assertEquals(999, tower.getCount(55));
    }

    @Test
    public void inventoryCallsKeepSlotsAndAdvanceTheWave() throws Exception
    {
        Stage stage = Session.fight(0);
        TowerBoard tower = stage.tower;
        LevelData.Quest quest = stage.levelData.data;
        assertEquals(0, quest.waveIndex);
        // The first 74 sets waveAdvanced and moves waveIndex from 0 to 1; the second 74 clears
        // waveAdvanced instead.
        tower.addItem(74);
        assertTrue(tower.waveAdvanced);
        assertEquals(1, quest.waveIndex);
        tower.addItem(74);
        assertFalse(tower.waveAdvanced);
        tower.addItem(9);
        tower.addItem(56);
        assertEquals(2, quest.waveIndex);
        assertEquals(4, tower.slotCount);
        assertEquals(2, tower.getCount(74));
        // addCount adds to an item already held, 1 plus 4 giving 5, and adds nothing for an item
        // not held.
        tower.addCount(9, 4);
        assertEquals(5, tower.getCount(9));
        tower.addCount(12, 4);
        assertFalse(tower.containsItem(12));
        tower.removeItem(74);
        assertEquals(1, tower.getCount(74));
        tower.removeItem(74);
        assertFalse(tower.containsItem(74));
        assertEquals(3, tower.slotCount);
        // Removing the last 74 zeroes its slot in place; 9 and 56 keep their slots and do not move
        // up.
        assertArrayEquals(new int[] {0, 9, 56, 0}, java.util.Arrays.copyOf(tower.slotIds, 4));
        assertArrayEquals(new int[] {0, 5, 1, 0}, java.util.Arrays.copyOf(tower.slotCounts, 4));
    }

    @Test
    public void theRollIsWeightedAndTheBoostFavoursTriggeredItems() throws Exception
    {
        Stage stage = Session.fight(0);
        PlayerAnimator grunt = stage.levelData.monsters[0];
        stage.levelData.triggers = new short[] {1, 4};
        int[] fours = new int[2];
        for (int boost = 0; boost < 2; boost++)
        {
            // stage.state is the boost switch: off on the first pass, on on the second.
            stage.state = boost == 1;
            for (int n = 0; n < 1000; n++)
            {
                for (int i = 0; i < stage.units.length; i++)
                {
                    stage.units[i][0] = 0;
                }
                // Clearing hidden lets the same grunt be spawned again; spawnUnit leaves it
                // hidden, as the last assertion checks.
                grunt.hidden = false;
                stage.tower.spawnUnit(grunt, 300, 0, 250);
                for (int i = 0; i < stage.units.length; i++)
                {
                    fours[boost] += stage.units[i][0] == 4 ? 1 : 0;
                }
            }
        }
        // Item 4 takes 20 of 500 without the boost and 170 of 500 with it.
        assertTrue(fours[0] > 15 && fours[0] < 80);
        // At one roll a spawn, 20 of 500 and 170 of 500 average about 40 and 340 fours in 1000
        // spawns, which the bounds bracket.
        assertTrue(fours[1] > 280 && fours[1] < 400);
        assertTrue(grunt.hidden);
    }
}
