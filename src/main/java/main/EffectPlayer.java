/*
 * Plays one scripted sprite animation and, separately, a wave of up to five descending objects
 * that each turn into a short landing effect. start sets the position and sequence. Each tick,
 * advance first derives the hit box from the frame currently shown and then applies the next
 * sequenceTable entry, moving the sprite and choosing the new frame; drawFrames renders that
 * frame. For the wave, spawnSlot places objects above one edge of the view, updateSlots moves them
 * down along sequence 0 and hands each landed one to a particles row, and updateParticles plays
 * sequence 2 for it, shaking the view and calling the listener. The effect ends when the particle
 * that came from the last spawned slot finishes.
 */
package main;

import javax.microedition.lcdui.Image;

import unnamed.RandomUtil;
import unnamed.Sprite;
import unnamed.TileMath;

public final class EffectPlayer extends Sprite {

    /**
     * Mirrors the drawing and the hit box, and flips the sign of the horizontal motion taken from
     * sequence entries.
     */
    private boolean reversed;

    /**
     * Index into sequenceTable of the running sequence; when sequence 0 runs out, advance
     * continues with sequence 2.
     */
    private int sequence;

    int baseX;
    boolean playing = false;

    /**
     * Hit box in screen coordinates, recomputed by advance; all four are 0 while no frame is
     * shown.
     */
    int top, left, right, bottom;

    /**
     * 8 while a frame is shown, 0 while the frame index is -1.
     */
    int anchorOffset;

    /**
     * Index of the next sequence entry that advance will apply.
     */
    int step;

    boolean active;

    /**
     * Each sequence is a list of per-tick entries {frame, x move, height move, optional depth
     * move}; frame -1 shows nothing, and a one-element entry changes only the frame.
     */
    private byte[][][] sequenceTable;

    /** Per shot kind: {sequence, x offset, height offset}. */
    public byte[][] kindTable = new byte[][]{
            {0, 0, 0},
            {1, 0, 0},
            {3, 0, 0},
            {4, -35, 0},
            {5, 0, 0},
            {6, 0, 0},
            {8, 0, 0}
    };

    /**
     * Receives onImpact and onEffectEnd from updateParticles.
     */
    private ActionState listener;

    /**
     * Every frame used must hold a box {x0, y0, x1, y1} at index 1, with drawable parts from index
     * 2 on.
     */
    public EffectPlayer(short[][][] frames, Image[] images, ActionState listener, short[][] tiles) {
        this.tiles = tiles;
        sequenceTable = new byte[][][]{{{39, 15, 25}, {40, 15, 25}, {41, 15, 25}, {39, 15, 25}, {40, 15, 25}, {41, 15, 25}, {39, 15, 25}, {40, 15, 25}, {41, 15, 25}, {39, 15, 25}, {40, 15, 25}, {41, 15, 25}, {39, 15, 25}, {40, 15, 25}, {41, 15, 25}, {39, 15, 25}, {40, 15, 25}, {41, 15, 25}, {39, 15, 25}, {40, 15, 25}, {41, 15, 25}, {39, 15, 25}, {40, 15, 25}, {41, 15, 25}, {39, 15, 25}, {40, 15, 25}, {41, 15, 25}}, {{-1}, {-1}, {-1}, {19}, {20}, {21}, {22}, {23}, {19}, {20}, {21}, {22}, {23}, {24}, {25}, {26}}, {{34}, {35}, {36}, {37}, {38}}, {{-1}, {-1}, {-1}, {-1}, {-1}, {14}, {15, 10, 0}, {15, 5, 0}, {16, 5, 0}}, {{-1}, {-1}, {-1}, {-1}, {20, 16, 0}, {20, 16, 0}, {20, 16, 0}, {20, 16, 0}, {20, 16, 0}, {20, 16, 0}, {20, 16, 0}}, {{-1, 0, 0, -20}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {30}, {31}, {32}, {33}, {34}}, {{-1}, {-1}, {-1}, {-1}, {26}, {27}, {28}, {29}, {28}, {27}, {26}, {30}, {31}, {32}, {33}, {34}}, {{26}, {27}, {28}, {29}, {30}, {31}, {32}, {33}, {34}}, {{-1}, {-1}, {-1}, {-1}, {-1}, {14, 5, 0}, {14, 5, 0}, {15, 5, 0}, {15, 5, 0}, {16, 5, 0}, {16, 5, 0}, {14, 5, 0}, {14, 5, 0}, {15, 5, 0}, {15, 5, 0}, {16, 5, 0}, {16, 5, 0}}, {{-1}, {-1}, {-1}, {-1}, {-1}, {14, -5, 0}, {14, -5, 0}, {15, -5, 0}, {15, -5, 0}, {16, -5, 0}, {16, -5, 0}, {14, -5, 0}, {14, -5, 0}, {15, -5, 0}, {15, -5, 0}, {16, -5, 0}, {16, -5, 0}}, {{-1}, {-1}, {-1}, {-1}, {-1}, {14, 0, 0, 2}, {14, 0, 0, 2}, {15, 0, 0, 2}, {15, 0, 0, 2}, {16, 0, 0, 2}, {16, 0, 0, 2}, {14, 0, 0, 2}, {14, 0, 0, 2}, {15, 0, 0, 2}, {15, 0, 0, 2}, {16, 0, 0, 2}, {16, 0, 0, 2}}, {{-1}, {-1}, {-1}, {-1}, {-1}, {14, 0, 0, -2}, {14, 0, 0, -2}, {15, 0, 0, -2}, {15, 0, 0, -2}, {16, 0, 0, -2}, {16, 0, 0, -2}, {14, 0, 0, -2}, {14, 0, 0, -2}, {15, 0, 0, -2}, {15, 0, 0, -2}, {16, 0, 0, -2}, {16, 0, 0, -2}}, {{-1, -20, 0}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {30}, {31}, {32}, {33}, {34}}, {{-1, 20, 0}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {30}, {31}, {32}, {33}, {34}}, {{-1, 0, 0, 20}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {30}, {31}, {32}, {33}, {34}}};
        this.frames = frames;
        this.images = images;
        this.listener = listener;
    }

    /**
     * Screen y is depth minus height, so a larger posY draws higher; parts face the opposite way
     * to the reversed flag.
     */
    public final void drawFrames(TileMath math) {
        if (playing) {
            screenX = posX;
            screenY = posZ - posY;

            if (frameIndex > -1) {
                for (int i = 2; i < frames[frameIndex].length; i++) {
                    drawPart(math, frames[frameIndex][i][0], frames[frameIndex][i][1], screenX, frames[frameIndex][i][2], screenY + frames[frameIndex][i][3], !reversed);
                }
            }
        }
    }

    /**
     * The box is taken before the entry is applied, so it describes the frame chosen on the
     * previous tick.
     */
    public final void advance() {
        if (frameIndex > -1) {
            // The box is mirrored about posX when reversed: with box x-range 3..10 and posX
            // 100, left is 90 and right is 97.
            if (!reversed) {
                left = posX + frames[frameIndex][1][0];
                right = posX + frames[frameIndex][1][2];
            } else {
                left = posX - frames[frameIndex][1][2];
                right = posX - frames[frameIndex][1][0];
            }
            this.top = frames[frameIndex][1][1] + posZ - posY;
            this.bottom = frames[frameIndex][1][3] + posZ - posY;

            anchorOffset = 8;
        } else {
            bottom = top = right = left = 0;
            anchorOffset = 0;
        }

        // Not reversed, an entry {15, 10, 0} (sequence 3, step 6) lowers posX by 10 and shows
        // frame 15; an entry {-1, 0, 0, -20} raises posZ by 20 and hides the sprite.
        if (playing) {
            if (step < sequenceTable[sequence].length) {
                if (sequenceTable[sequence][step].length > 1) {
                    if (reversed) {
                        posX += sequenceTable[sequence][step][1];
                    } else {
                        posX -= sequenceTable[sequence][step][1];
                    }
                    posY -= sequenceTable[sequence][step][2];

                    if (sequenceTable[sequence][step].length > 3) {
                        posZ -= sequenceTable[sequence][step][3];
                    }

                }

                frameIndex = sequenceTable[sequence][step][0];
                step++;
            } else {
                // Sequence 0 chains into sequence 2 from its first step; any other finished
                // sequence stops, clearing both playing and active.
                switch (sequence) {
                    case 0:
                        sequence = 2;
                        step = 0;
                        break;
                    default:
                        playing = false;
                        active = false;
                        break;
                }
            }
        }
    }

    /**
     * type and hitIndex index animTable and must lie within it; x, height and depth become the
     * starting position.
     */
    public final void start(int sequence, byte type, byte hitIndex, int x, int height, int depth, boolean reversed, short[][][] animTable) {
        // type and hitIndex feed only baseX.
        this.sequence = sequence;
        this.reversed = reversed;
        this.playing = true;
        this.active = true;
        step = 0;
        this.posX = x;
        this.posY = height;
        this.posZ = depth;
        // Setting the first frame here lets drawFrames show it before the first advance; that
        // advance applies entry 0 again, including its motion.
        this.frameIndex = sequenceTable[this.sequence][0][0];
        this.baseX = animTable[type][hitIndex][1];
    }

    /**
     * Gates updateSlots and updateParticles; cleared when the last particle ends.
     */
    boolean spawning;
    boolean mirrored;
    // rows hold: kind (0 = free), x, height, depth, animation step, last flag
    int[][] slots = new int[5][6];
    /**
     * Same layout as slots, with kind 1 marking a busy row and height always 0 on creation.
     */
    int[][] particles = new int[5][6];
    /**
     * Number of slots still to spawn; the slot spawned when it reaches 0 carries the last flag.
     */
    byte pendingSlots;
    /**
     * Indexed by kind minus 1, so at most one slot of each kind is in flight at a time.
     */
    boolean[] slotUsed = new boolean[5];
    /**
     * Shared across rows, so after a tick it holds the frame of the last slot processed.
     */
    int frameId;
    /**
     * Shared across rows like frameId, holding the value from the last particle processed.
     */
    int spriteFrame;
    boolean finished;

    /**
     * Every sequence 0 entry moves x by 15 and height by 25, so a slot at height 300 lands after
     * 12 ticks; not mirrored, x 350 ends at 350 − 12 × 15 = 170.
     */
    final void updateSlots(TileMath math, Stage stage) {
        if (spawning) {

            for (int i = 0; i < slots.length; i++) {
                if (slots[i][0] != 0) {
                    // A slot whose steps run past the 27 entries of sequence 0 stops moving and is
                    // never freed.
                    if (slots[i][4] < sequenceTable[0].length) {

                        if (sequenceTable[0][slots[i][4]].length > 1) {

                            if (mirrored) {
                                slots[i][1] += sequenceTable[0][slots[i][4]][1];
                            } else {
                                slots[i][1] -= sequenceTable[0][slots[i][4]][1];
                            }

                            slots[i][2] -= sequenceTable[0][slots[i][4]][2];
                        }

                        // This reads and steps slots[i][4] before a possible free and respawn, so
                        // a landing slot still sets frameId for this tick and a new slot in its
                        // row starts at step 0.
                        frameId = sequenceTable[0][slots[i][4]][0];

                        slots[i][4]++;

                        // Landing clamps height to 0 and releases both the row and the kind flag
                        // before a new slot can take them.
                        if (slots[i][2] <= 0) {
                            slots[i][2] = 0;
                            slotUsed[slots[i][0] - 1] = false;
                            slots[i][0] = 0;

                            // The first free particles row takes over the landed slot; if all five
                            // are busy, no particle appears and no shake starts.
                            for (int j = 0; j < particles.length; j++) {
                                if (particles[j][0] == 0) {
                                    particles[j][0] = 1;
                                    particles[j][1] = slots[i][1];
                                    particles[j][2] = slots[i][2];
                                    particles[j][3] = slots[i][3];
                                    particles[j][4] = 0;
                                    particles[j][5] = slots[i][5];

                                    stage.shaking = true;
                                    stage.shakeLevel = 1;
                                    break;
                                }
                            }

                            // Each kind whose flag is clear gets a spawnSlot call, lowest kind
                            // first; a call that finds no free row changes nothing.
                            if (pendingSlots > 0) {
                                for (int j = 0; j < slotUsed.length; j++) {
                                    if (!slotUsed[j]) {
                                        spawnSlot(j + 1, math);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    final void updateParticles(TileMath math) {
        if (spawning) {
            for (int i = 0; i < particles.length; i++) {
                if (particles[i][0] != 0) {
                    // Sequence 2 has five entries, so a particle shows five frames and is freed on
                    // the sixth call.
                    if (particles[i][4] < sequenceTable[2].length) {

                        spriteFrame = sequenceTable[2][particles[i][4]][0];

                        // The first step starts a shake; the second resets it and reports the
                        // impact.
                        if (particles[i][4] == 0) {
                            math.shake(0, 2);
                        } else if (particles[i][4] == 1) {
                            math.shake(0, 0);
                            listener.onImpact();
                        }

                        particles[i][4]++;
                    } else {
                        particles[i][0] = 0;
                        // Only the particle carrying the last flag ends the whole effect.
                        if (particles[i][5] == 1) {
                            spawning = false;
                            finished = false;
                            listener.onEffectEnd();
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws one frame at a given position, facing opposite to mirrored.
     */
    final void drawFrameParts(TileMath math, int frame, int x, int z) {
        for (int i = 2; i < frames[frame].length; i++) {
            drawPart(math, frames[frame][i][0], frames[frame][i][1], x, frames[frame][i][2], z + frames[frame][i][3], !mirrored);
        }
    }

    /**
     * slot must be 1 to 5, since slotUsed has five entries; the first free row is used, and if
     * none is free nothing changes.
     */
    final void spawnSlot(int slot, TileMath math) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i][0] == 0) {
                slots[i][0] = slot;
                switch (slots[i][0]) {
                    case 1:
                        // Each kind picks a depth, a height above that depth and an edge x; with
                        // viewX 0, viewWidth 240, height 300 and a random 40, a kind 1 slot starts
                        // at 240 + 150 − 40 = 350, or at 0 − 110 = −110 when mirrored.
                        slots[i][3] = RandomUtil.range(260, 280);
                        slots[i][2] = RandomUtil.range(slots[i][3], slots[i][3] + 60);
                        if (mirrored) {
                            slots[i][1] = math.viewX - ((slots[i][2] / 2) - RandomUtil.range(34, 54));
                        } else {
                            slots[i][1] = math.viewX + math.viewWidth + ((slots[i][2] / 2) - RandomUtil.range(34, 54));
                        }
                        break;
                    case 2:
                        slots[i][3] = RandomUtil.range(260, 280);
                        slots[i][2] = RandomUtil.range(slots[i][3] + 40, slots[i][3] + 80);
                        if (mirrored) {
                            slots[i][1] = math.viewX - ((slots[i][2] / 2) - RandomUtil.range(122, 142));
                        } else {
                            slots[i][1] = math.viewX + math.viewWidth + ((slots[i][2] / 2) - RandomUtil.range(122, 142));
                        }
                        break;
                    case 3:
                        slots[i][3] = RandomUtil.range(295, 315);
                        slots[i][2] = RandomUtil.range(slots[i][3] + 60, slots[i][3] + 100);
                        if (mirrored) {
                            slots[i][1] = math.viewX - ((slots[i][2] / 2) - RandomUtil.range(78, 88));
                        } else {
                            slots[i][1] = math.viewX + math.viewWidth + ((slots[i][2] / 2) - RandomUtil.range(78, 88));
                        }
                        break;
                    case 4:
                        slots[i][3] = RandomUtil.range(330, 350);
                        slots[i][2] = RandomUtil.range(slots[i][3] + 80, slots[i][3] + 120);
                        if (mirrored) {
                            slots[i][1] = math.viewX - ((slots[i][2] / 2) - RandomUtil.range(34, 54));
                        } else {
                            slots[i][1] = math.viewX + math.viewWidth + ((slots[i][2] / 2) - RandomUtil.range(34, 54));
                        }
                        break;
                    case 5:
                        slots[i][3] = RandomUtil.range(330, 350);
                        slots[i][2] = RandomUtil.range(slots[i][3] + 100, slots[i][3] + 140);
                        if (mirrored) {
                            slots[i][1] = math.viewX - ((slots[i][2] / 2) - RandomUtil.range(122, 142));
                        } else {
                            slots[i][1] = math.viewX + math.viewWidth + ((slots[i][2] / 2) - RandomUtil.range(122, 142));
                        }
                        break;
                    default:
                        break;
                }

                // Decremented once per placed slot; reaching 0 marks this slot as the one whose
                // landing ends the effect.
                pendingSlots--;

                if (pendingSlots == 0) {
                    slots[i][5] = 1;
                } else {
                    slots[i][5] = 0;
                }

                slots[i][4] = 0;

                // Claims the kind so the refill loop in updateSlots skips it until this slot
                // lands.
                slotUsed[slots[i][0] - 1] = true;

                break;
            }
        }
    }

}
