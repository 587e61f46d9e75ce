package main;

import javax.microedition.lcdui.Graphics;

import unnamed.Input;
import unnamed.TileMath;
import unnamed.Util;

/**
 * One game session: the story's scenes, the fights between them and what is drawn of both. mode
 * is 0 at the start, 2 in a fight, 8 while a map loads, 10 in a transition and 11 in a scene.
 */
public final class Stage
{
    static final byte START = 0, FIGHT = 2, WAIT = 8, TRANSITION = 10, SCENE = 11;

    /** FIRE or 5. */
    static final int ATTACK = Input.FIRE | 32;

    /** The arrows, with the keys 2, 4, 6 and 8 beside them. */
    private static final int UP = Input.UP | 4, LEFT = Input.LEFT | 16, RIGHT = Input.RIGHT | 64, DOWN = Input.DOWN | 256;

    /** The map and round counter of the scene's control steps. */
    static int phase;

    byte mode = START;

    byte nextPhase = FIGHT;

    byte pendingAction;

    private int timer;

    LevelData levelData, world;

    TileMath screen;

    TowerBoard tower;

    /** Drop slots: see TowerBoard.spawnUnit for the columns. */
    short[][] units = new short[20][16];

    byte targetIndex = -1;

    boolean locked, notificationShown;

    /** The drop-boost event is on. */
    boolean state;

    boolean shaking;

    int shakeLevel;

    HeroStatus heroStatus = new HeroStatus();

    UiState uiState = new UiState();

    boolean storyMode;

    int stageId = 1, bossIndex, bossTimer, stageResult;

    boolean bossSpawned, exiting;

    int[] comboTable = new int[4], roundTable = new int[3], unitCounts = new int[4];

    /** Queued events: kind 0 is a kill {type, level, count}. */
    byte[] eventKinds = new byte[8];

    short[][] events = new short[8][];

    int eventCount;

    /** The hero's start frame, and the state that opens with it. */
    int frame, frameIndex;

    PlayerAnimator sprite;

    /** The hero alone: the foes of every other fighter. */
    private PlayerAnimator[] heroSide;

    /** The row the health bar of the actor being drawn sits on. */
    int barY;

    static final class HeroStatus
    {
        boolean invincible, powerUp;

        int invincibleTimer, comboStep;
    }

    static final class UiState
    {
        boolean hudVisible = true, showPanel;
    }

    Stage()
    {
        screen = new TileMath();
        levelData = world = new LevelData(this);
        tower = new TowerBoard(this, levelData);
        levelData.hitListener = tower;
        tower.loadAssets();
        sprite = new PlayerAnimator(this);
        heroSide = new PlayerAnimator[] {sprite};
        levelData.player = levelData.hero = sprite;
    }

    /** The state of the frame table whose first frame is this one, else standing. */
    static int frameFor(short frame)
    {
        for (int i = 0; i < LevelData.FRAME_TABLE.length; i++)
        {
            // The first match wins: frame 6 gives state 3, never 7, and frame 0 gives state 0.
            if (LevelData.FRAME_TABLE[i][0][0] == frame)
            {
                return i;
            }
        }
        return 0;
    }

    final void setState(byte newMode)
    {
        mode = newMode;
        // Every mode change restarts the tick count.
        timer = 0;
        if (newMode == FIGHT)
        {
            sprite.enabled = true;
            levelData.cleared[0] = false;
            levelData.remainingEnemies = 0;
            for (int i = 0; i < levelData.monsters.length; i++)
            {
                // Only active, living actors are enabled and counted.
                if (levelData.monsters[i].active && levelData.monsters[i].health > 0)
                {
                    levelData.monsters[i].enabled = true;
                    levelData.remainingEnemies++;
                }
            }
            uiState.hudVisible = true;
            if (levelData.remainingEnemies == 0)
            {
                // A fight with no one left to beat is the end of the story.
                levelData.cleared[0] = true;
                stageResult = 1;
                uiState.showPanel = true;
            }
        }
    }

    /** Asks for a mode at the end of this tick. */
    final void requestAction(byte action)
    {
        pendingAction = action;
    }

    final void queueEvent(byte kind, short[] event)
    {
        if (eventCount < events.length)
        {
            eventKinds[eventCount] = kind;
            events[eventCount++] = event;
        }
    }

    final boolean heroAlive()
    {
        return sprite.health > 0;
    }

    final void update()
    {
        switch (mode)
        {
            case START:
                start();
                break;
            case WAIT:
                // The map is in: the script goes on with the step after the map load.
                if (++timer > 1)
                {
                    // A mode asked for during the load would otherwise replace the scene at the
                    // end of this tick.
                    pendingAction = 0;
                    setState(SCENE);
                    ScriptPlayer.advance();
                    ScriptPlayer.run();
                }
                break;
            case TRANSITION:
                // Six ticks, matching the fade drawn at timer / 6.
                if (++timer >= 6)
                {
                    byte next = nextPhase;
                    // Reset before the change, so the next transition leads to a fight unless
                    // asked otherwise.
                    nextPhase = FIGHT;
                    setState(next);
                    // A requested chapter (-1 for none) is played only when the transition enters
                    // a scene.
                    if (next == SCENE && ActionState.requestedStep >= 0)
                    {
                        ActionState.chapter = ActionState.requestedStep;
                        ActionState.requestedStep = -1;
                        ScriptPlayer.loadScene();
                    }
                }
                break;
            case SCENE:
                // The blocking step ticks before the move and the text box. Closing the box
                // advances the script, then run() plays on.
                levelData.runActions();
                ScriptPlayer.stepMove();
                if (TextBox.visible && Input.wasPressed(ATTACK))
                {
                    TextBox.visible = false;
                    ScriptPlayer.advance();
                }
                ScriptPlayer.run();
                tickActors();
                break;
            case FIGHT:
                fight();
                break;
        }
        // Applied after the mode's own tick. Only values above 0 count, so START can't be asked
        // for this way.
        if (pendingAction > 0)
        {
            byte action = pendingAction;
            pendingAction = 0;
            setState(action);
        }
        if (shaking)
        {
            // Shaking lasts one tick per request, at 3 pixels per level.
            screen.shake(0, shakeLevel * 3);
            shaking = false;
        }
    }

    /** The hero takes the type chosen on the menu, and chapter 1 begins. */
    private void start()
    {
        levelData.setup(sprite, (byte) sprite.selectedIndex, (byte) 0);
        sprite.active = true;
        storyMode = true;
        ActionState.chapter = 1;
        ActionState.currentStep = 0;
        ActionState.requestedStep = -1;
        // These are static and outlive a session, so a new session starts them cleared.
        ActionState.moving = ActionState.ready = ActionState.timed = ActionState.swapped = ActionState.bubbleActive = false;
        ActionState.steps = 0;
        TextBox.visible = false;
        setState(SCENE);
        ScriptPlayer.loadScene();
    }

    private void fight()
    {
        if (uiState.showPanel)
        {
            // With the result panel up, any key (-1, every bit) exits, and nothing else runs.
            exiting = Input.wasPressed(-1);
            return;
        }
        if (heroStatus.invincible && --heroStatus.invincibleTimer <= 0)
        {
            heroStatus.invincible = false;
        }
        PlayerAnimator hero = sprite;
        if (hero.enabled && hero.health > 0)
        {
            control(hero);
        }
        PlayerAnimator[] monsters = levelData.monsters;
        for (int i = 0; i < monsters.length; i++)
        {
            PlayerAnimator enemy = monsters[i];
            // A finished actor is switched off for good.
            if (enemy.finished)
            {
                enemy.active = false;
            }
            // The AI runs only in state 0 or 1 and decides only in state 0.
            if (enemy.active && enemy.enabled && enemy.health > 0 && enemy.state <= 1)
            {
                // Set when the hero is at smaller x, since the sheets face -x.
                enemy.facingRight = hero.posX < enemy.posX;
                if (enemy.state == 0)
                {
                    enemy.ai.trigger((byte) Util.randomInt(100), enemy, Math.abs(hero.posX - enemy.posX), Math.abs(hero.posY - enemy.posY), enemy);
                }
            }
        }
        tickActors();
        short[] size = screen.data[levelData.row][0];
        // Depth stops at floor line minus wall height: map 0 keeps depth 160 to 310 and x 16 to
        // 704.
        int floor = screen.data[levelData.row][1][4] - screen.data[levelData.row][1][3];
        // Index -1 stands for the hero.
        for (int i = -1; i < monsters.length; i++)
        {
            PlayerAnimator fighter = i < 0 ? hero : monsters[i];
            if (fighter.active)
            {
                fighter.posX = Math.max(16, Math.min(size[0] - 16, fighter.posX));
                fighter.posY = Math.max(floor, Math.min(size[1] - 10, fighter.posY));
                land(fighter, fighter.currentShot);
                land(fighter, fighter.leftShot);
                land(fighter, fighter.rightShot);
                land(fighter, fighter.upShot);
                EffectPlayer rain = fighter.currentShot;
                if (rain != null && rain.spawning)
                {
                    // Set before the update, since the impact and end callbacks act for the
                    // caster.
                    levelData.caster = fighter;
                    rain.updateSlots(screen, this);
                    rain.updateParticles(screen);
                }
            }
        }
        tower.update();
        for (int i = 0; i < units.length; i++)
        {
            // A pickup note climbs 1 pixel a tick and stops at 20. It is drawn only from 1 to 19.
            if (units[i][13] > 0 && units[i][13] < 20)
            {
                units[i][13]++;
            }
        }
        // Centres the hero, clamped so the view never leaves the map's width.
        screen.moveTo(Math.max(0, Math.min(size[0] - screen.viewWidth, hero.posX - screen.viewWidth / 2)), 0);
    }

    /**
     * Arrows walk the hero in state 1, which it keeps when they are let go so that its attack
     * chain lasts; FIRE attacks. facingRight draws a sheet as it is, and the sheets face -x:
     * frame steps, shots and knock-back all run toward -x while it is set.
     */
    private void control(PlayerAnimator hero)
    {
        // States above 1, attacks and hurts among them, ignore the keys.
        if (hero.state > 1)
        {
            return;
        }
        if (Input.wasPressed(ATTACK))
        {
            // Returns so an attack tick never also moves.
            hero.queueState((byte) 2);
            return;
        }
        int dx = axis(LEFT, RIGHT);
        int dy = axis(UP, DOWN);
        // 6 pixels a tick along x, 3 along depth.
        hero.speedX = dx * 6;
        hero.speedY = dy * 3;
        if (dx != 0)
        {
            // Moving toward -x sets facingRight, since the sheets face -x.
            hero.facingRight = dx < 0;
        }
        if (dx != 0 || dy != 0)
        {
            hero.setIdle();
        }
    }

    /** -1, 0 or 1 along an axis: a key held, or tapped within this tick. */
    private static int axis(int minus, int plus)
    {
        // Both keys at once cancel to 0.
        return (Input.isDown(minus) || Input.wasPressed(minus) ? -1 : 0) + (Input.isDown(plus) || Input.wasPressed(plus) ? 1 : 0);
    }

    private void tickActors()
    {
        sprite.tick();
        for (int i = 0; i < levelData.monsters.length; i++)
        {
            if (levelData.monsters[i].active)
            {
                levelData.monsters[i].tick();
            }
        }
    }

    /** A playing shot's box lands on every foe it meets within depth reach, then is spent. */
    private void land(PlayerAnimator attacker, EffectPlayer shot)
    {
        // A shot whose anchor offset is 0 never lands.
        if (shot == null || !shot.active || shot.anchorOffset == 0)
        {
            return;
        }
        PlayerAnimator[] foes = foesOf(attacker);
        boolean landed = false;
        for (int i = 0; i < foes.length; i++)
        {
            PlayerAnimator foe = foes[i];
            // The shot's depth is a point, and the foe's a band of boxType either side of its
            // depth.
            if (foe.active && foe.hasBounds && Util.overlap(shot.left, shot.top, shot.right, shot.bottom, shot.posZ, shot.posZ,
                    foe.boxLeft, foe.boxTop, foe.boxRight, foe.boxBottom, foe.posY - foe.boxType, foe.posY + foe.boxType))
            {
                landed |= strike(attacker, foe);
            }
        }
        // Spent only when a blow lands, so a shot that meets only locked or dead foes keeps going.
        if (landed)
        {
            shot.active = false;
        }
    }

    /** The other side: the map's actors for a hero, the hero for anyone else. */
    final PlayerAnimator[] foesOf(PlayerAnimator fighter)
    {
        return fighter.type < 2 ? levelData.monsters : heroSide;
    }

    /**
     * A blow: the foe loses the attacker's damage and is hurt, or knocked back when it is the last
     * of its health. A hero whose blow lands may go on with its chain.
     */
    final boolean strike(PlayerAnimator attacker, PlayerAnimator foe)
    {
        // && binds first: only the hero's invincibility blocks a blow.
        if (foe.health <= 0 || foe.hitLock || foe == sprite && heroStatus.invincible)
        {
            return false;
        }
        // A locked foe takes no further blow until something clears the lock.
        foe.hitLock = true;
        foe.health -= attacker.damage;
        foe.facingRight = attacker.posX < foe.posX;
        if (attacker.type < 2)
        {
            attacker.canAct = true;
            // Only heroes chain: the phase cycles 0, 1, 2, 3, then back to 0.
            attacker.attackPhase = (byte) ((attacker.attackPhase + 1) % 4);
        }
        if (foe.health <= 0)
        {
            foe.health = 0;
            foe.hitTimer = 20;
            foe.onHit(10, 8, 3, 0, true);
        }
        else
        {
            // Blows with a step code, and any foe above type 6, knock back (state 7). Others hurt
            // (state 3).
            foe.setState((byte) (attacker.stepCode != 0 || foe.type > 6 ? 7 : 3), false, true);
        }
        return true;
    }

    final void draw(Graphics g)
    {
        screen.graphics = g;
        g.setColor(0x000000);
        g.fillRect(0, 0, screen.viewWidth, screen.viewHeight);
        if (mode == START)
        {
            return;
        }
        screen.drawMap(levelData.row);
        for (int i = 0; i < units.length; i++)
        {
            if (units[i][0] != 0)
            {
                // The drop is raised by its height, which never counts below 0.
                drawItem(units[i][0], units[i][1], units[i][3] - Math.max(0, (int) units[i][2]));
            }
        }
        // Actors by depth, each with its shots.
        PlayerAnimator[] monsters = levelData.monsters;
        PlayerAnimator[] order = new PlayerAnimator[monsters.length + 1];
        order[0] = sprite;
        System.arraycopy(monsters, 0, order, 1, monsters.length);
        for (int i = 1; i < order.length; i++)
        {
            // An insertion sort by depth. Smaller depth draws first, behind, and ties keep the
            // hero first.
            for (int j = i; j > 0 && order[j].posY < order[j - 1].posY; j--)
            {
                PlayerAnimator swap = order[j];
                order[j] = order[j - 1];
                order[j - 1] = swap;
            }
        }
        for (int i = 0; i < order.length; i++)
        {
            PlayerAnimator fighter = order[i];
            if (fighter.active)
            {
                // Set before drawing, since the health bar reads this row.
                barY = fighter.textY;
                fighter.draw(screen);
                EffectPlayer[] shots = {fighter.currentShot, fighter.leftShot, fighter.rightShot, fighter.upShot};
                for (int j = 0; j < shots.length; j++)
                {
                    if (shots[j] != null)
                    {
                        shots[j].drawFrames(screen);
                    }
                }
                EffectPlayer rain = fighter.currentShot;
                if (rain != null && rain.spawning)
                {
                    for (int j = 0; j < rain.slots.length; j++)
                    {
                        if (rain.slots[j][0] != 0)
                        {
                            rain.drawFrameParts(screen, rain.frameId, rain.slots[j][1], rain.slots[j][3] - rain.slots[j][2]);
                        }
                        if (rain.particles[j][0] != 0)
                        {
                            rain.drawFrameParts(screen, rain.spriteFrame, rain.particles[j][1], rain.particles[j][3] - rain.particles[j][2]);
                        }
                    }
                }
            }
        }
        // Pickup notes rise where the hero took (or was refused) the drop.
        for (int i = 0; i < units.length; i++)
        {
            short[] unit = units[i];
            if (unit[13] > 0 && unit[13] < 20)
            {
                int x = screen.screenX(unit[10]);
                int y = screen.screenY(unit[11]) - unit[13];
                // Column 12 shows the frame image, id 88 shows the amount, any other id draws that
                // item.
                if (unit[12] != 0)
                {
                    g.drawImage(tower.frame, x, y, Graphics.BOTTOM | Graphics.HCENTER);
                }
                else if (unit[15] == 88)
                {
                    screen.drawLabel("+" + unit[14], x, y, Graphics.BOTTOM | Graphics.HCENTER, 0xFFFF00, 0x000000);
                }
                else
                {
                    drawItem(unit[15], unit[10] + tower.frames[unit[15]][2][2], unit[11] - unit[13] + tower.frames[unit[15]][2][3]);
                }
            }
        }
        if (mode == FIGHT && uiState.hudVisible)
        {
            g.setColor(0x000000);
            g.fillRect(4, 4, 102, 8);
            g.setColor(0x20C020);
            // The bar is 100 pixels at full health.
            g.fillRect(5, 5, 100 * sprite.health / sprite.maxHealth, 6);
            screen.drawLabel("$" + levelData.money + "  " + levelData.score, screen.viewWidth - 4, 4, Graphics.TOP | Graphics.RIGHT, 0xFFFFFF, 0x000000);
            // Slot 0 is skipped. At most 11 icons, 20 pixels apart.
            for (int i = 1; i < tower.slotCount && i < 12; i++)
            {
                int x = 4 + (i - 1) * 20;
                g.drawRegion(tower.icons[tower.motions[tower.frames[tower.slotIds[i]][2][0]][0]], 0, 0, 16, 16, 0, x, 16, Graphics.TOP | Graphics.LEFT);
                screen.drawLabel("" + tower.slotCounts[i], x + 16, 32, Graphics.TOP | Graphics.RIGHT, 0xFFFFFF, 0x000000);
            }
        }
        if (ActionState.bubbleActive)
        {
            g.setColor(0xFFFFFF);
            g.fillArc(screen.screenX(ActionState.bubbleX) - 12, screen.screenY(ActionState.bubbleY) - 16, 24, 16, 0, 360);
        }
        TextBox.draw(g, screen.viewWidth, screen.viewHeight);
        if (mode == TRANSITION)
        {
            g.setColor(0x000000);
            g.fillRect(0, 0, screen.viewWidth, screen.viewHeight * timer / 6);
        }
        if (uiState.showPanel)
        {
            g.setColor(0x000000);
            g.fillRect(20, 120, screen.viewWidth - 40, 60);
            // Result 3 shows game over, any other shows stage clear.
            screen.drawLabel(stageResult == 3 ? "GAME OVER" : "STAGE CLEAR", screen.viewWidth / 2, 140, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0xC00000);
        }
    }

    /** An item's parts from the item sheets, its first part's corner at x, y. */
    private void drawItem(int id, int x, int y)
    {
        short[][] parts = tower.frames[id];
        for (int i = 2; i < parts.length; i++)
        {
            // Parts start at index 2. Each is placed relative to the first part's offsets.
            screen.drawClip(tower.icons, tower.motions, parts[i][0], x - parts[2][2], parts[i][2], y - parts[2][3] + parts[i][3], true);
        }
    }
}
