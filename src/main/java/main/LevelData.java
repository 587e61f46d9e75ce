package main;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

import unnamed.TileMath;
import unnamed.Util;

/**
 * The level's tables (fighters, frames, AI, maps) and its state: the map's actors, the hero,
 * money, and what a kill or a skill does to them.
 */
public final class LevelData extends ActionState
{
    /** Frame boxes and parts: {body box}, {hit box}, then {clip, flags, dx, dy} parts. */
    private static final short[] BODY = {-10, -48, 10, 0}, NONE = {0, 0, 0, 0}, SLASH = {-36, -44, 4, -8}, BLAST = {-16, -48, 16, 0};

    /**
     * Each frame is {body box, hit box, parts}. NONE means the frame has no box of that kind.
     */
    private static final short[][] STAND = {BODY, NONE, {0, 0, -12, -48}}, STRIKE = {BODY, NONE, {1, 0, -24, -44}},
            HURT = {{-10, -40, 10, 0}, NONE, {0, 0, -12, -40}}, FLY = {{-16, -30, 16, 0}, NONE, {2, 0, -24, -30}},
            DOWN = {NONE, NONE, {2, 0, -24, -16}}, SWING = {NONE, SLASH, {3, 0, -24, -32}}, BURST = {NONE, BLAST, {3, 0, -8, -32}};

    /** One frame set for every fighter: 0 to 9 are its poses, 14 to 41 its effects. */
    static final short[][][] FRAMES = {STAND, STAND, STAND, HURT, STRIKE, STRIKE, HURT, FLY, DOWN, STAND,
            STAND, STAND, STAND, STAND, SWING, SWING, SWING, SWING, SWING, BURST, BURST, BURST, BURST, BURST, BURST,
            BURST, BURST, BURST, BURST, BURST, BURST, BURST, BURST, BURST, BURST, BURST, BURST, BURST, BURST, BURST,
            BURST, BURST};

    /** The clips of a sheet: {image, x, y, width, height}. */
    static final short[][] CLIPS = {{0, 0, 0, 24, 48}, {0, 0, 0, 36, 44}, {0, 0, 0, 48, 16}, {0, 0, 0, 16, 16}};

    /** Per state, its frames: {frame} or {frame, x step, height step}. Attacks outlast their shot's delay. */
    static final byte[][][] FRAME_TABLE = {
            {{0}, {0}, {1}, {1}}, {{2}, {2}, {3}, {3}}, {{4}, {4}, {5}, {5}, {5}, {5}, {5}, {4}}, {{6}, {6}, {6}}, {{0}}, {{0}},
            {{0}}, {{6}, {6}, {6}, {6}}, {{7}},
            {{8}, {8}, {8}, {8}, {8}, {8}, {8}, {8}, {8}, {8}, {8}, {8}, {8}, {8}, {8}, {8}, {8}, {8}, {8}, {8}, {8}, {8}, {8}, {8}},
            {{4}, {4}, {5}, {5}, {5}, {5}, {5}, {4}}, {{9}, {9}, {9}, {9}}, {{4}, {4}, {5}, {5}, {5}, {5}, {5}, {4}}, {{0}},
            {{9}, {9}, {9}, {9}, {9}, {9}, {9}, {9}}, {{0}}, {{4, 4, 0}, {4}, {5}, {5}, {5}, {5}, {5}, {4}},
            {{4}, {4}, {5}, {5}, {5}, {5}, {5}, {4}}, {{0}}, {{4, 4, 0}, {4}, {5}, {5}, {5}, {5}, {5}, {4}},
            {{4}, {5}, {5}, {5}, {5}, {5}, {5}, {4}}, {{4}, {5}, {5}, {5}, {5}, {5}, {5}, {4}}};

    /**
     * Per state, what follows it: {state, bounds, hold}. An attack ends in state 1, which keeps
     * the chain (state 0 resets it); hurt states end in 0, knock-back in the dying state 9.
     */
    static final byte[][] FRAME_RULES = {{0, 0, 1}, {1, 0, 1}, {1, 0, 1}, {0, 0, 1}, {0, 0, 1}, {0, 0, 1}, {0, 0, 1},
            {0, 0, 1}, {9, 0, 1}, {9, 0, 1}, {1, 0, 1}, {0, 0, 1}, {1, 0, 1}, {0, 0, 1}, {1, 0, 1}, {0, 0, 1}, {1, 0, 1},
            {1, 0, 1}, {0, 0, 1}, {1, 0, 1}, {1, 0, 1}, {1, 0, 1}};

    /** Zone rows {min x gap, min depth gap, states..., transition}: far, near, another lane, close. */
    private static final short[][] ZONES = {{100, 0, 0, 1, 0}, {40, 0, 0, 1, 1}, {0, 40, 0, 1, 3}, {0, 0, 0, 1, 2}};

    /** Transition rows {threshold, action set, ...}: walk, close in, attack or step aside, change lanes. */
    private static final short[][] TRANSITIONS = {{50, 3, 80, 24, 90, 7, 99, 8}, {40, 3, 70, 4, 99, 0},
            {30, 0, 40, 1, 50, 11, 56, 12, 60, 13, 80, 3, 99, 4}, {50, 5, 99, 6}};

    /** Attack rows, by the index an attack state uses: {unused, stepCode, shotKind}. */
    private static final short[][] HERO_ATTACKS = {{0, 0, 2}, {0, 0, 2}, {0, 0, 2}, {0, 0, 3}, {0, 0, 2}, {0, 0, 2},
            {0, 0, 2}, {0, 0, 2}, {0, 6, 2}};

    private static final short[][] ENEMY_ATTACKS = {{0, 0, 2}, {0, 0, 2}, {0, 0, 2}, {0, 0, 2}, {0, 0, 4}, {0, 0, 1},
            {0, 0, 3}, {0, 0, 2}, {0, 0, 2}};

    private static final short[][] BOSS_ATTACKS = {{0, 0, 2}, {0, 0, 2}, {0, 0, 2}, {0, 0, 2}, {0, 0, 6}, {0, 0, 5},
            {0, 0, 0}, {0, 0, 2}, {0, 0, 2}};

    /**
     * Indexed by type. A label is the name plus the level from 1: type 2, level 0 gives "Thug 1".
     */
    private static final String[] NAMES = {"Hero", "Hero", "Thug", "Brute", "Knife", "Biker", "Flyer", "Boss",
            "Chief", "Baron", "Giant", "Ghost", "Tank", "King"};

    /** Per map: {width, height}, then {hero x, hero depth, boss index, wall height, floor line}. */
    private static final short[][][] MAPS = {{{720, 320}, {60, 240, 0, 40, 200}}, {{240, 320}, {120, 240, 0, 40, 200}}};

    /** Per map, its actors: {type, level, x, depth, active}. */
    private static final short[][][] SPAWNS = {{{2, 0, 300, 220, 1}, {3, 1, 420, 260, 1}, {7, 0, 600, 240, 1},
            {4, 0, 640, 240, 0}}, {}};

    PlayerAnimator player, hero;

    Stage stage;

    TileMath tileMap, levels;

    TowerBoard hitListener;

    /**
     * 12 types by 5 levels. Types 12 and 13 get no zone or transition rows.
     */
    short[][][][] zoneTable = new short[12][5][][], transitionTable = new short[12][5][][];

    short[][][] animTable = new short[14][][];

    String[][] labels = new String[14][5];

    int[] difficulty = {0, 1};

    boolean[] cleared = new boolean[2];

    int lastSkill = -1;

    int bossPhase;

    boolean bossMode, playerDead;

    int deadTimer, remainingEnemies, row, money, score;

    /** Item ids that the drop-boost event favours: {armed, id, ...}. */
    short[] triggers = {1, 85};

    /** Items up to this id play the lower tone. */
    int threshold = 27;

    Quest data = new Quest();

    /** Whose falling rain is being played. */
    PlayerAnimator caster;

    private final Image[] sheets = new Image[14];

    /** The items to collect in turn; waveIndex is the current entry. */
    static final class Quest
    {
        int waveIndex;

        short[][] waveTable = {{68, 74, 80}, {55, 56}, {1, 4, 5}, {85}};
    }

    LevelData(Stage stage)
    {
        this.stage = stage;
        tileMap = levels = stage.screen;
        tileMap.data = MAPS;
        for (int type = 0; type < 14; type++)
        {
            // Types 0 and 1 take the hero rows, type 7 the boss rows, all others the enemy rows.
            short[][] rows = type < 2 ? HERO_ATTACKS : type == 7 ? BOSS_ATTACKS : ENEMY_ATTACKS;
            // Each type gets its own rows, since type 0 rewrites its own in place.
            animTable[type] = new short[rows.length][];
            for (int i = 0; i < rows.length; i++)
            {
                animTable[type][i] = (short[]) rows[i].clone();
            }
            for (int level = 0; level < 5; level++)
            {
                labels[type][level] = NAMES[type] + " " + (level + 1);
                // Zone and transition rows are shared arrays, not copies.
                if (type < 12)
                {
                    zoneTable[type][level] = ZONES;
                    transitionTable[type][level] = TRANSITIONS;
                }
            }
            // One sheet per type, loaded from its type number.
            sheets[type] = Util.loadImage("/actor/" + type + ".png");
        }
    }

    /** Gives a fighter its tables, health, AI and the three shots of kinds 4 and 6. */
    final void setup(PlayerAnimator fighter, byte type, byte level)
    {
        fighter.type = type;
        fighter.level = level;
        fighter.frames = FRAMES;
        // All fighters of a type draw from the same sheet image.
        fighter.sheetId = new Image[] {sheets[type]};
        fighter.sprites = CLIPS;
        fighter.frameTable = FRAME_TABLE;
        fighter.setFrameRules(FRAME_RULES);
        // Heroes get 500 health, types above 6 get 120, the rest 40 + 20 per level (level 1: 60).
        fighter.maxHealth = fighter.health = type < 2 ? 500 : type > 6 ? 120 : 40 + 20 * level;
        fighter.damage = type < 2 ? 16 : type > 6 ? 6 : 4;
        // Only types 0 and 1 are heroes. They have no AI.
        fighter.ai = type > 1 ? new MonsterAI(type, level, this) : null;
        fighter.currentShot = null;
        // Every fighter gets its own three shot players, over the shared frames and sheet.
        fighter.leftShot = new EffectPlayer(FRAMES, fighter.sheetId, this, CLIPS);
        fighter.rightShot = new EffectPlayer(FRAMES, fighter.sheetId, this, CLIPS);
        fighter.upShot = new EffectPlayer(FRAMES, fighter.sheetId, this, CLIPS);
        fighter.drawEnabled = true;
        fighter.setState((byte) 0, false, true);
    }

    /** Loads a map: its tiles, its actors, the boss index, no drops, and the hero at its start. */
    final void loadMap(byte map)
    {
        row = map;
        // The drop slots are replaced with fresh zeroed rows of 16 columns, keeping their count.
        stage.units = new short[stage.units.length][16];
        // One cell per tile of the map's width. The cells cycle through tiles 0 to 3.
        tileMap.cells = new short[MAPS[map][0][0] / TileMath.TILE];
        for (int i = 0; i < tileMap.cells.length; i++)
        {
            tileMap.cells[i] = (short) (i % 4);
        }
        stage.bossIndex = MAPS[map][1][2];
        // The actor list is sized to the map's spawn rows. Map 1 has none.
        monsters = new PlayerAnimator[SPAWNS[map].length];
        for (int i = 0; i < monsters.length; i++)
        {
            short[] spawn = SPAWNS[map][i];
            monsters[i] = new PlayerAnimator(stage);
            setup(monsters[i], (byte) spawn[0], (byte) spawn[1]);
            monsters[i].setPosition(spawn[2], 0, spawn[3]);
            // Only spawns marked 1 start active. Map 0's last one stays off until something
            // activates it.
            monsters[i].active = spawn[4] == 1;
            // facingRight draws the sheet as it is, which faces -x, back toward the hero's start.
            monsters[i].facingRight = true;
        }
        // The hero must already be set, as the stage does when it is built.
        placeHero(hero);
    }

    /** Puts the hero at the map's start, in the state that opens with the stage's frame. */
    final void placeHero(PlayerAnimator fighter)
    {
        fighter.setState((byte) stage.frameIndex, false, true);
        fighter.setPosition(MAPS[row][1][0], 0, MAPS[row][1][1]);
        fighter.startY = 0;
        fighter.startZ = MAPS[row][1][1];
        // Not set means the hero faces +x, into the map.
        fighter.facingRight = false;
    }

    /** The hero back at its home height and depth, whole and standing. */
    final void resetHero()
    {
        hero.health = hero.maxHealth;
        // Keeps x and restores only the home height and depth.
        hero.setPosition(hero.posX, hero.homeY, hero.homeZ);
        hero.setState((byte) 0, false, true);
    }

    /** Applies the kill events the stage has queued. */
    final void flush()
    {
        for (int i = 0; i < stage.eventCount; i++)
        {
            if (stage.eventKinds[i] == 0)
            {
                // Each kill event lowers the count by its count, never below 0.
                remainingEnemies = Math.max(0, remainingEnemies - stage.events[i][2]);
            }
        }
        // The queue is emptied on every flush, so events of other kinds are dropped.
        stage.eventCount = 0;
    }

    /** Scores a defeat by type and level. */
    final void commitHit(int type, int level)
    {
        // Type 3 at level 1 scores 4 * 2 = 8.
        score += (type + 1) * (level + 1);
    }

    /** A health bar centred on x, above the label of the actor being drawn. */
    final void drawHealth(int x, int width, int health, int max)
    {
        int left = tileMap.screenX(x) - width / 2;
        // The bar sits 24 pixels above the row set for the actor being drawn.
        int top = tileMap.screenY(stage.barY) - 24;
        tileMap.graphics.setColor(0x000000);
        tileMap.graphics.fillRect(left, top, width, 4);
        tileMap.graphics.setColor(0xE02020);
        // A 40-wide bar at 30 of 60 health fills 20 pixels.
        tileMap.graphics.fillRect(left, top, width * health / max, 4);
    }

    /** A short tone: effect 8 and 9 are the pickup sounds. */
    final void playEffect(byte effect)
    {
        try
        {
            // Note 60 + effect (effect 8 plays note 68) for 80 ms at volume 60.
            Manager.playTone(60 + effect, 80, 60);
        }
        catch (Exception e) { }
    }

    /** A drop of the rain lands on every foe of its caster that is on screen. */
    final void onImpact()
    {
        PlayerAnimator[] foes = stage.foesOf(caster);
        for (int i = 0; i < foes.length; i++)
        {
            int x = tileMap.screenX(foes[i].posX);
            // On screen means a screen x from 0 up to, but not including, the view width.
            if (foes[i].active && foes[i].health > 0 && x >= 0 && x < tileMap.viewWidth)
            {
                stage.strike(caster, foes[i]);
            }
        }
    }

    /** The rain is over: the caster lets its skill go. */
    final void onEffectEnd()
    {
        // With no current shot, the stage stops updating and drawing the rain.
        caster.currentShot = null;
    }
}
