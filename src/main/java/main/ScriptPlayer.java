/*
 * Interprets a per-chapter cutscene script made of byte rows. Each row moves the camera, shows
 * text, or places, animates or swaps actors, which it finds by type among the world's monsters.
 * loadScene reads the string table and the rows, resets the phase and calls skipToNextStep, which
 * finds the next phase marker matching Stage.phase. run then executes rows from pc while running
 * is set; most opcodes clear running without moving pc, so the scene pauses until advance() steps
 * pc forward, and run must then be called again. stepMove drives multi-frame camera scrolls and
 * calls advance when one ends; all state is static, so one script plays at a time.
 */
package main;

import java.io.DataInputStream;
import java.io.IOException;

import unnamed.TileMath;

public final class ScriptPlayer {
    /**
     * Number of entries read into strings; set only by readStrings.
     */
    private static int stringCount;
    /**
     * Dialogue table, indexed by operand 2 of opcode 2 rows.
     */
    private static String[] strings;
    /**
     * Last text passed to TextBox.show by opcode 2.
     */
    private static String currentText = "";

    /**
     * Row count taken from the first byte of the script resource, so 0 to 255.
     */
    private static int scriptLength;
    /**
     * One row per step: element 0 is the opcode and the rest are its operands, with 16-bit values
     * split into a high and a low byte.
     */
    private static byte[][] script;
    /**
     * Index of the current row; readScript sets it to -1 so the first scan starts at row 0, and
     * skipToNextStep sets it to -1 when no further marker exists.
     */
    private static int pc;
    /**
     * Keeps run looping; cleared by any step that must wait and set again only by advance.
     */
    private static boolean running;
    /**
     * Last sub-opcode seen in an opcode 0 row, written by both run and skipToNextStep.
     */
    private static byte subOp = -1;
    /**
     * Frames left in a camera scroll started by opcode 1; at -1 or 0 stepMove does nothing.
     */
    private static byte moveSteps = -1;
    /**
     * Per-frame camera offset, truncated by integer division when the scroll starts.
     */
    private static int moveDx = 0;
    private static int moveDy = 0;

    /**
     * Only moves to the next row and re-arms the loop; nothing executes until run is called.
     */
    public static void advance() {
        pc++;
        running = true;
    }

    /**
     * Executes rows from pc until a step clears running or returns; waiting opcodes leave pc on
     * their own row, so a later advance moves past them.
     */
    public static void run() {
        while (running) {
            switch (script[pc][0]) {
            case 0:
                // Opcode 0 rows are markers: sub-op 0 ends the scene, while 1 and 2 begin the
                // phase named in byte 2.
                switch ((subOp = script[pc][1])) {
                case 0:
                    // The scene ends by putting the player into TRANSITION; pc stays on this row.
                    GameMIDlet.gameScreen.player.mode = Stage.TRANSITION;
                    GameMIDlet.gameScreen.player.setState(Stage.TRANSITION);
                    running = false;
                    return;
                case 2:
                    // Only a marker for the current phase runs; any other is handed to
                    // skipToNextStep.
                    if (script[pc][2] == Stage.phase) {
                        // The phase is incremented before the chapter checks, so Stage.phase 0
                        // below means the marker was for phase -1, the first one matched after
                        // loadScene.
                        Stage.phase++;
                        GameMIDlet.gameScreen.player.world.loadMap(script[pc][3]);
                        // Chapter 1 prepares the hero for its first two phases and leaves it
                        // disabled in both.
                        if (ActionState.chapter == 1) {
                            if (Stage.phase == 0) {
                                GameMIDlet.gameScreen.player.world.tileMap.cells[0] = 27;
                                GameMIDlet.gameScreen.player.frame = 27;
                                GameMIDlet.gameScreen.player.frameIndex = Stage.frameFor((short) GameMIDlet.gameScreen.player.frame);
                                GameMIDlet.gameScreen.player.world.placeHero(GameMIDlet.gameScreen.player.sprite);
                                GameMIDlet.gameScreen.player.world.hero.homeY = GameMIDlet.gameScreen.player.world.hero.startY;
                                GameMIDlet.gameScreen.player.world.hero.homeZ = GameMIDlet.gameScreen.player.world.hero.startZ;
                                GameMIDlet.gameScreen.player.world.hero.enabled = false;
                            } else if (Stage.phase == 1) {
                                GameMIDlet.gameScreen.player.world.resetHero();
                                GameMIDlet.gameScreen.player.world.hero.enabled = false;
                                GameMIDlet.gameScreen.player.world.hero.setPosition(180, 0, 284);
                            }
                        }
                        // The player waits with pendingAction -3; run stops and pc stays on the
                        // marker.
                        GameMIDlet.gameScreen.player.pendingAction = -3;
                        GameMIDlet.gameScreen.player.setState(Stage.WAIT);
                        running = false;
                        return;
                    }
                    // run returns instead of looping, so even when skipToNextStep calls advance,
                    // the next row runs only on the next run call.
                    skipToNextStep();
                    return;
                case 1:
                    // Sub-op 1 does not change Stage.phase; it places the camera from two 16-bit
                    // coordinates offset by 120 and 160, so bytes 1,44 and 0,200 give moveTo(180,
                    // 40).
                    if (script[pc][2] == Stage.phase) {
                        GameMIDlet.gameScreen.camera.moveTo(combineBytes(script[pc][3], script[pc][4]) - 120, combineBytes(script[pc][5], script[pc][6]) - 160);
                        GameMIDlet.gameScreen.player.setState(Stage.SCENE);
                        // advance then return, so the following row waits for the next run call.
                        advance();
                        return;
                    }
                    skipToNextStep();
                    return;
                }
                break;
            case 1: {
                // Layout: two 16-bit coordinates in bytes 1 to 4 and a frame count in byte 5; the
                // offset coordinates go through TileMath before use.
                int targetX = TileMath.toCellX(combineBytes(script[pc][1], script[pc][2]) - 120);
                int targetY = TileMath.toCellY(combineBytes(script[pc][3], script[pc][4]) - 160);
                byte speed;
                // A count of 0 jumps at once and carries on within this run call.
                if ((speed = script[pc][5]) == 0) {
                    GameMIDlet.gameScreen.camera.moveTo(targetX, targetY);
                    advance();
                } else {
                    // Camera scrolls towards the target over "speed" frames
                    moveDx = (targetX - GameMIDlet.gameScreen.camera.viewX) / speed;
                    moveDy = (targetY - GameMIDlet.gameScreen.camera.viewY) / speed;
                    // Truncating division drops remainders: from viewX 100 to 200 over 4 frames
                    // moves 25 a frame, but to 103 over 4 moves 0, so the camera stays put.
                    moveSteps = speed;
                    // run stops here; stepMove performs the frames and calls advance after the
                    // last one.
                    running = false;
                }
                break;
            }
            case 2:
                // Every branch picks the same string, so byte 1 matters only as the second
                // argument to TextBox.show.
                switch (script[pc][1]) {
                case -2:
                    currentText = strings[script[pc][2]];
                    break;
                case -1:
                    currentText = strings[script[pc][2]];
                    break;
                case 0:
                    currentText = strings[script[pc][2]];
                    break;
                default:
                    currentText = strings[script[pc][2]];
                    break;
                }

                // The text stays up with pc unchanged; run resumes only after an advance call.
                TextBox.show(currentText, script[pc][1]);
                TextBox.visible = true;
                running = false;
                break;
            case 4:
                // Opcode 4 hides the text and puts the player in WAIT without advancing pc.
                GameMIDlet.gameScreen.player.setState(Stage.WAIT);
                TextBox.visible = false;
                running = false;
                break;
            case 6: {
                // Opcode 6 moves actor type byte 1 and syncs companions of types in bytes 2 to 4;
                // coordinates are in bytes 5 to 10, state in 11, enable flag in 12 (0 means
                // enabled), step count in 13 and instant flag in 14.
                int index0 = 0;

                // Linear search for the first monster of the requested type.
                while (index0 < GameMIDlet.gameScreen.player.world.monsters.length && GameMIDlet.gameScreen.player.world.monsters[index0].type != script[pc][1]) {
                    index0++;
                }

                // With no such actor the scene halts on this row.
                if (index0 >= GameMIDlet.gameScreen.player.world.monsters.length) {
                    running = false;
                    break;
                }

                GameMIDlet.gameScreen.player.world.monsters[index0].enabled = script[pc][12] == 0;
                // A negative state byte leaves the actor's state unchanged.
                if (script[pc][11] >= 0) {
                    GameMIDlet.gameScreen.player.world.monsters[index0].setState(script[pc][11], false, false);
                }

                // Every monster is tested against all three companion types; if several share a
                // type, the last one's index ends up in targetIndexes. Companions copy the actor's
                // enabled flag; type 1 companions are forced to state 0, and others get byte 11
                // even when it is negative.
                for (int index1 = 0; index1 < GameMIDlet.gameScreen.player.world.monsters.length; index1++) {
                    if (GameMIDlet.gameScreen.player.world.monsters[index1].type == script[pc][2]) {
                        ActionState.targetIndexes[0] = (byte) index1;
                        GameMIDlet.gameScreen.player.world.monsters[index1].enabled = GameMIDlet.gameScreen.player.world.monsters[index0].enabled;
                        if (GameMIDlet.gameScreen.player.world.monsters[index1].type == 1) {
                            GameMIDlet.gameScreen.player.world.monsters[index1].setState((byte) 0, false, false);
                        } else {
                            GameMIDlet.gameScreen.player.world.monsters[index1].setState(script[pc][11], false, false);
                        }
                    }

                    if (GameMIDlet.gameScreen.player.world.monsters[index1].type == script[pc][3]) {
                        ActionState.targetIndexes[1] = (byte) index1;
                        GameMIDlet.gameScreen.player.world.monsters[index1].enabled = GameMIDlet.gameScreen.player.world.monsters[index0].enabled;
                        if (GameMIDlet.gameScreen.player.world.monsters[index1].type == 1) {
                            GameMIDlet.gameScreen.player.world.monsters[index1].setState((byte) 0, false, false);
                        } else {
                            GameMIDlet.gameScreen.player.world.monsters[index1].setState(script[pc][11], false, false);
                        }
                    }

                    if (GameMIDlet.gameScreen.player.world.monsters[index1].type == script[pc][4]) {
                        ActionState.targetIndexes[2] = (byte) index1;
                        GameMIDlet.gameScreen.player.world.monsters[index1].enabled = GameMIDlet.gameScreen.player.world.monsters[index0].enabled;
                        if (GameMIDlet.gameScreen.player.world.monsters[index1].type == 1) {
                            GameMIDlet.gameScreen.player.world.monsters[index1].setState((byte) 0, false, false);
                        } else {
                            GameMIDlet.gameScreen.player.world.monsters[index1].setState(script[pc][11], false, false);
                        }
                    }
                }

                // A step count of 0 or less places the actor at once and carries on; a positive
                // count hands a per-step move to ActionState.
                ActionState.steps = script[pc][13];
                ActionState.instant = script[pc][14];
                if (ActionState.steps <= 0) {
                    // The second coordinate is the height, compared with jumpOffset below, and the
                    // third is the depth, compared with posY.
                    GameMIDlet.gameScreen.player.world.monsters[index0].setPosition(combineBytes(script[pc][5], script[pc][6]),
                                                                                       combineBytes(script[pc][7], script[pc][8]),
                                                                                       combineBytes(script[pc][9], script[pc][10]));
                    if (ActionState.instant == 0) {
                        // An instant value of 0 also recentres the camera on the actor, using
                        // drawY rather than its height.
                        GameMIDlet.gameScreen.camera.moveTo(GameMIDlet.gameScreen.player.world.monsters[index0].posX - 120,
                                                            GameMIDlet.gameScreen.player.world.monsters[index0].drawY - 160);
                    }

                    GameMIDlet.gameScreen.player.world.monsters[index0].active = true;
                    advance();
                    return;
                }

                ActionState.actorIndex = (byte) index0;
                // Per-step deltas are truncated to shorts: a target x of 300 with posX 200 over 4
                // steps gives stepX 25. run stops with pc on this row until advance.
                ActionState.stepX = (short) ((combineBytes(script[pc][5],
                                                           script[pc][6]) - GameMIDlet.gameScreen.player.world.monsters[index0].posX) / ActionState.steps);
                ActionState.stepY = (short) ((combineBytes(script[pc][7],
                                                           script[pc][8]) - GameMIDlet.gameScreen.player.world.monsters[index0].jumpOffset) / ActionState.steps);
                ActionState.stepZ = (short) ((combineBytes(script[pc][9],
                                                           script[pc][10]) - GameMIDlet.gameScreen.player.world.monsters[index0].posY) / ActionState.steps);
                ActionState.moving = true;
                running = false;
                break;
            }
            // Opcode 9 sets an action on actor type byte 1: byte 2 is the action (negative for
            // none), byte 3 the enable flag (0 means enabled) and byte 4 the instant flag.
            case 9: {
                int index0 = 0;

                while (index0 < GameMIDlet.gameScreen.player.world.monsters.length && GameMIDlet.gameScreen.player.world.monsters[index0].type != script[pc][1]) {
                    index0++;
                }

                if (index0 >= GameMIDlet.gameScreen.player.world.monsters.length) {
                    running = false;
                    break;
                }

                if (script[pc][2] >= 0) {
                    // Actions 10, 12 and 14 are queued (queueState), while all other actions are
                    // set at once with false, false.
                    if (script[pc][2] != 10 && script[pc][2] != 12 && script[pc][2] != 14) {
                        GameMIDlet.gameScreen.player.world.monsters[index0].setState(script[pc][2], false, false);
                    } else {
                        GameMIDlet.gameScreen.player.world.monsters[index0].queueState(script[pc][2]);
                    }
                }

                GameMIDlet.gameScreen.player.world.monsters[index0].enabled = script[pc][3] == 0;
                ActionState.instant = script[pc][4];
                GameMIDlet.gameScreen.player.world.monsters[index0].active = true;
                ActionState.actorIndex = (byte) index0;
                // One step with ready set; run halts and pc stays put.
                ActionState.steps = 1;
                ActionState.ready = true;
                running = false;
                break;
            }
            // Opcode 10 is opcode 6 without companions: coordinates in bytes 2 to 7, state in 8,
            // enable flag in 9, steps in 10 and instant flag in 11.
            case 10: {
                int index0 = 0;
                // The inner break leaves only this loop; the break after it leaves the switch.
                while (true) {
                    // Reaching the end without a match halts the scene on this row.
                    if (index0 >= GameMIDlet.gameScreen.player.world.monsters.length) {
                        running = false;
                        break;
                    }

                    if (GameMIDlet.gameScreen.player.world.monsters[index0].type != script[pc][1]) {
                        index0++;
                        continue;
                    }

                    GameMIDlet.gameScreen.player.world.monsters[index0].enabled = script[pc][9] == 0;
                    if (script[pc][8] >= 0) {
                        GameMIDlet.gameScreen.player.world.monsters[index0].setState(script[pc][8], false, false);
                    }

                    ActionState.steps = script[pc][10];
                    ActionState.instant = script[pc][11];
                    if (ActionState.steps <= 0) {
                        GameMIDlet.gameScreen.player.world.monsters[index0].setPosition(combineBytes(script[pc][2], script[pc][3]),
                                                                                           combineBytes(script[pc][4], script[pc][5]),
                                                                                           combineBytes(script[pc][6], script[pc][7]));
                        if (ActionState.instant == 0) {
                            GameMIDlet.gameScreen.camera.moveTo(GameMIDlet.gameScreen.player.world.monsters[index0].posX - 120,
                                                                GameMIDlet.gameScreen.player.world.monsters[index0].drawY - 160);
                        }

                        GameMIDlet.gameScreen.player.world.monsters[index0].active = true;
                        advance();
                        return;
                    }

                    ActionState.actorIndex = (byte) index0;
                    ActionState.stepX = (short) ((combineBytes(script[pc][2],
                                                               script[pc][3]) - GameMIDlet.gameScreen.player.world.monsters[index0].posX) / ActionState.steps);
                    ActionState.stepY = (short) ((combineBytes(script[pc][4],
                                                               script[pc][5]) - GameMIDlet.gameScreen.player.world.monsters[index0].jumpOffset) / ActionState.steps);
                    ActionState.stepZ = (short) ((combineBytes(script[pc][6],
                                                               script[pc][7]) - GameMIDlet.gameScreen.player.world.monsters[index0].posY) / ActionState.steps);
                    ActionState.moving = true;
                    running = false;
                    break;
                }
                break;
            }
            // Opcode 12 starts a timer on actor type byte 1: flag is true when byte 2 is 0, and
            // byte 3 is the step count.
            case 12: {
                int index0 = 0;

                while (index0 < GameMIDlet.gameScreen.player.world.monsters.length && GameMIDlet.gameScreen.player.world.monsters[index0].type != script[pc][1]) {
                    index0++;
                }

                if (index0 >= GameMIDlet.gameScreen.player.world.monsters.length) {
                    running = false;
                    break;
                }

                ActionState.flag = script[pc][2] == 0;
                ActionState.steps = script[pc][3];
                // timed is set even for a zero count, in which case run advances straight away.
                ActionState.timed = true;
                if (ActionState.steps > 0) {
                    ActionState.actorIndex = (byte) index0;
                } else {
                    advance();
                    return;
                }
                running = false;
                break;
            }
            // Opcode 13 raises a bubble over actor type byte 1, with byte 2 as its time.
            case 13: {
                int index0 = 0;

                while (index0 < GameMIDlet.gameScreen.player.world.monsters.length && GameMIDlet.gameScreen.player.world.monsters[index0].type != script[pc][1]) {
                    index0++;
                }

                if (index0 >= GameMIDlet.gameScreen.player.world.monsters.length) {
                    running = false;
                    break;
                }

                ActionState.bubbleX = (short) GameMIDlet.gameScreen.player.world.monsters[index0].posX;
                // The bubble sits 10 above the raised top: drawY 200, height 40 and baseHeight 30
                // give 200 - 10 - 10 = 180.
                ActionState.bubbleY = (short) (GameMIDlet.gameScreen.player.world.monsters[index0].drawY -
                                               (GameMIDlet.gameScreen.player.world.monsters[index0].height -
                        GameMIDlet.gameScreen.player.world.monsters[index0].baseHeight) -
                                               10);
                ActionState.bubbleTime = script[pc][2];
                ActionState.bubbleActive = true;
                // The step count is fixed at 10 whatever the operands.
                ActionState.steps = 10;
                running = false;
                break;
            }
            // Opcode 16 replaces the first actor of type byte 1 with the first of type byte 3,
            // which takes its position and state byte 5; byte 2 is the enable flag, and the first
            // index of type byte 4 goes to swapIndexes[1].
            case 16: {
                for (int index0 = 0; index0 < GameMIDlet.gameScreen.player.world.monsters.length; index0++) {
                    if (GameMIDlet.gameScreen.player.world.monsters[index0].type == script[pc][1]) {
                        GameMIDlet.gameScreen.player.world.monsters[index0].enabled = script[pc][2] == 0;

                        for (int index1 = 0; index1 < GameMIDlet.gameScreen.player.world.monsters.length; index1++) {
                            if (GameMIDlet.gameScreen.player.world.monsters[index1].type == script[pc][3]) {
                                GameMIDlet.gameScreen.player.world.monsters[index1].setPosition(GameMIDlet.gameScreen.player.world.monsters[index0].posX,
                                                                                                   GameMIDlet.gameScreen.player.world.monsters[index0].jumpOffset,
                                                                                                   GameMIDlet.gameScreen.player.world.monsters[index0].posY);
                                GameMIDlet.gameScreen.player.world.monsters[index1].enabled = GameMIDlet.gameScreen.player.world.monsters[index0].enabled;
                                GameMIDlet.gameScreen.player.world.monsters[index1].setState(script[pc][5], false, false);
                                GameMIDlet.gameScreen.player.world.monsters[index0].active = false;
                                GameMIDlet.gameScreen.player.world.monsters[index1].active = true;
                                ActionState.swapIndexes[0] = (byte) index1;
                                ActionState.swapped = true;

                                for (int index2 = 0; index2 < GameMIDlet.gameScreen.player.world.monsters.length; index2++) {
                                    // If no monster has type byte 4, swapIndexes[1] keeps its
                                    // previous value.
                                    if (GameMIDlet.gameScreen.player.world.monsters[index2].type == script[pc][4]) {
                                        ActionState.swapIndexes[1] = (byte) index2;
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
                // Halts whether or not any actor matched.
                running = false;
                break;
            }
            }
        }
    }

    /**
     * One camera step per call, advancing once the count reaches 0; as advance only re-arms
     * running, run has to be called for the next row.
     */
    public static void stepMove() {
        if (moveSteps > 0) {
            GameMIDlet.gameScreen.camera.moveTo(GameMIDlet.gameScreen.camera.viewX + moveDx, GameMIDlet.gameScreen.camera.viewY + moveDy);
            if (--moveSteps <= 0) {
                advance();
            }
        }
    }

    // Joins a high and a low byte into a signed 16-bit value
    private static int combineBytes(byte hi, byte lo) { return (short) ((hi & 255) << 8 | (lo & 255)); }

    /**
     * Scans forward from pc + 1 for the next opcode 0 marker, passing over all other rows.
     */
    public static void skipToNextStep() {
        int index = pc + 1;

        while (index < scriptLength) {
            if (script[index][0] == 0) {
                switch ((subOp = script[index][1])) {
                // An end marker stops the search with pc unchanged.
                case 0:
                    return;
                case 2:
                    // Unlike run, a matching map marker here neither increments Stage.phase nor
                    // applies the chapter 1 set-up.
                    if (script[index][2] == Stage.phase) {
                        pc = index;
                        GameMIDlet.gameScreen.player.world.loadMap(script[index][3]);
                        GameMIDlet.gameScreen.player.setState(Stage.WAIT);
                        running = false;
                        return;
                    }
                    // pc moves onto the non-matching marker and the search recurses from the row
                    // after it, one call level per skipped marker.
                    pc = index;
                    skipToNextStep();
                    return;
                case 1:
                    if (script[index][2] == Stage.phase) {
                        GameMIDlet.gameScreen.camera.moveTo(combineBytes(script[index][3], script[index][4]) - 120, combineBytes(script[index][5], script[index][6]) - 160);
                        pc = index;
                        GameMIDlet.gameScreen.player.setState(Stage.SCENE);
                        // advance leaves pc on the row after the marker with running set.
                        advance();
                        return;
                    }
                    pc = index;
                    skipToNextStep();
                    return;
                }
            }
            index++;
        }

        // No marker remains after pc.
        pc = -1;
    }

    /**
     * The phase is reset to -1 so that markers for phase -1 match first; strings load before the
     * script, and the scan starts at row 0 because readScript sets pc to -1.
     */
    public static void loadScene() {
        Stage.phase = -1;
        readStrings("/script/d" + ActionState.chapter);
        readScript("/script/e" + ActionState.chapter);
        skipToNextStep();
    }

    private static void readScript(String resourceName) {
        pc = -1;
        subOp = -1;

        // An IOException is ignored, so a truncated resource leaves later rows null while
        // scriptLength still counts them.
        try {
            // The resource is the name plus ".thumb". It holds an unsigned row count, then for
            // each row an unsigned length byte and that many signed bytes, so at most 255 rows of
            // up to 255 bytes.
            DataInputStream dis = new DataInputStream(resourceName.getClass().getResourceAsStream(resourceName + ".thumb"));
            scriptLength = dis.readUnsignedByte();
            script = new byte[scriptLength][];

            for (int index = 0; index < scriptLength; index++) {
                int length = dis.readUnsignedByte();
                script[index] = new byte[length];

                for (int operand = 0; operand < length; operand++) {
                    script[index][operand] = dis.readByte();
                }
            }

            dis.close();
            System.gc();
        } catch (IOException ignored) {
        }
    }

    private static void readStrings(String resourceName) {
        try {
            DataInputStream dis = new DataInputStream(resourceName.getClass().getResourceAsStream(resourceName + ".thumb"));
            // Same scheme for the string table: an unsigned count, then readUTF entries, each a
            // 2-byte length followed by modified UTF-8.
            stringCount = dis.readUnsignedByte();
            strings = new String[stringCount];

            for (int index = 0; index < stringCount; index++) {
                strings[index] = dis.readUTF();
            }

            dis.close();
            System.gc();
        } catch (IOException ignored) {
        }
    }
}
