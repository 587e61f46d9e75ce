/*
 * Runs item drops and a slot inventory. spawnUnit rolls drops from the weighted tables in waves
 * into free rows of stage.units, and rolls a money amount into rolledValue. update moves airborne
 * drops, ages landed ones and locks onto one in the player's reach; when the player is in state 0
 * or 1, it collects that target. Collection turns id 88 into money and puts other ids into
 * slotIds/slotCounts through addItem or addCount. loadAssets must run before spawnUnit or update,
 * since both index frames and waves.
 */
package main;

import javax.microedition.lcdui.Image;

import unnamed.Util;

public final class TowerBoard
{
    private Stage stage;
    
    private LevelData game;
    
    /**
     * Scratch hit box written by updateHitBox for the unit tested last. inRange and update both
     * overwrite it, so it describes a unit only right after that call.
     */
    public int hitLeft;
    
    private int hitTop;
    
    public int hitRight;
    
    private int hitBottom;
    
    private int hitRange;
    
    /**
     * Parallel with slotCounts: index i holds an id and how many are held. Only the first
     * slotCount entries are searched, and removeItem zeroes the entry it frees past the end.
     */
    public int[] slotIds  = new int[30];
    
    public int[] slotCounts  = new int[30];
    
    /**
     * Starts at 1, so index 0 (id 0, count 0) is inside the searched range from the start. update
     * treats the inventory as full once this reaches slotIds.length, which is 30.
     */
    public int slotCount = 1;
    
    /**
     * 28 min/max pairs, one for each (group, level) pair in waves, in the same order. spawnUnit
     * picks the pair by the flat index it computes from levelCounts.
     */
    private int[] valueRanges  = {
        1, 5, 6, 12, 13, 22, 40, 60, 
        2, 6, 8, 14, 26, 42, 70, 100, 
        10, 16, 17, 25, 26, 34, 50, 80, 
        12, 18, 20, 46, 47, 52, 50, 80, 
        2, 7, 8, 14, 15, 27, 28, 38, 
        42, 48, 50, 80, 70, 120, 90, 140, 
        40, 100, 60, 120, 100, 140, 120, 180
    };
    
    /**
     * Overwritten by every spawnUnit call. update credits it when id 88 is picked up, so the
     * amount is the one rolled by the latest spawn.
     */
    private int rolledValue;
    
    /**
     * Set by addItem to report whether that call moved game.data.waveIndex forward.
     */
    boolean waveAdvanced;
    
    /**
     * Rows are pairs of shorts, an id followed by a number tied to it. upgradeTable and priceTable
     * use the same pair layout.
     */
    public short[][] costTable  = {
        {85, 60}, {86, 100}, {87, 150}, {68, 30}, {69, 50}, {70, 120}, {80, 30}, {81, 50}, {82, 130}, {83, 180}, {84, 250}, {74, 30},
        {75, 50}, {76, 200}, {71, 50}, {72, 130}, {73, 180}, {77, 130}, {78, 200}, {79, 250}, {55, 60}, {56, 80}, {57, 150}, {58, 220},
        {59, 300}, {89, 20}, {90, 30}, {91, 100}, {92, 200}, {93, 500}, {60, 300}, {62, 400}, {63, 500}, {61, 600}, {66, 450}, {65, 550},
        {64, 700}          
    };
    
    public short[][] upgradeTable  = {
        {85, 80}, {86, 150}, {87, 150}
    };
    
    /**
     * Row 0 is empty. In every other row the first number equals the row index, so priceTable[id]
     * reaches the row for that id directly.
     */
    public short[][] priceTable  = {
        {}, {1, 4}, {2, 8}, {3, 8}, {4, 8}, {5, 15}, {6, 30}, {7, 30}, {8, 30}, {9, 30}, {10, 45}, {11, 45},
        {12, 45}, {13, 45}, {14, 25}, {15, 45}, {16, 45}, {17, 45}, {18, 45}, {19, 68}, {20, 68}, {21, 68},
        {22, 68}, {23, 68}, {24, 90}, {25, 90}, {26, 90}, {27, 30}, {28, 70}, {29, 70}, {30, 70}, {31, 70},
        {32, 100}, {33, 100}, {34, 100}, {35, 100}, {36, 100}, {37, 140}, {38, 140}, {39, 140}, {40, 70}, {41, 150},
        {42, 150}, {43, 150}, {44, 150}, {45, 220}, {46, 220}, {47, 220}, {48, 220}, {49, 220}, {50, 220}, {51, 300},
        {52, 300}, {53, 300}, {54, 500}, {55, 20}, {56, 40}, {57, 80}, {58, 120}, {59, 200}, {60, 40}, {61, 120},
        {62, 60}, {63, 80}, {64, 150}, {65, 110}, {66, 70}, {67, 1000}, {68, 10}, {69, 30}, {70, 50}, {71, 35},
        {72, 60}, {73, 90}, {74, 10}, {75, 30}, {76, 100}, {77, 80}, {78, 110}, {79, 150}, {80, 10}, {81, 30},
        {82, 60}, {83, 110}, {84, 150}, {85, 20}, {86, 40}, {87, 10}, {88, 0}, {89, 10}, {90, 15}, {91, 20},
        {92, 25}, {93, 30}
    };
    
    public Image[] icons;
    
    Image frame;
    
    public short[][] motions;
    
    /**
     * frames[id][1][0..3] are the hit box offsets (left, top, right, bottom) read by updateHitBox.
     * frames[id][2][2] and [2][3] are the x and y anchors subtracted from them and added at spawn.
     */
    public short[][][] frames;
    
    private short[][][][] waves;
    
    // 构造器
    public TowerBoard(Stage stage, LevelData game)
    {
        // Only stores references; nothing is loaded here.
        this.stage = stage;
        this.game = game;
    }
    
    // 加载资源
    public final void loadAssets()
    {
        // Until this runs, icons, motions, frames and waves are null.
        icons = new Image[3];
        icons[0] = Util.loadImage("/item/0.png", 1760);
        icons[1] = Util.loadImage("/item/1.png", 3484);
        icons[2] = Util.loadImage("/item/2.png", 4751);
        
        motions = Util.loadMotions(41, 5, "/item/0.mou");
        frames = Util.loadFrames(89, 4, "/item/0.fl", "/item/0.frm");
        
        frame = Util.loadImage("/item/3.png");
        
        // waves[type - 2][level][row] is a list of (weight, id) pairs. It has 12 groups with 4, 4,
        // 4, 4 and 5 levels, then seven groups of one level each, matching levelCounts in
        // spawnUnit. Each row's weights sum to 500, and id 0 in a row means no drop.
        waves = new short[][][][] {
            // 1
            {
                // 0
                {
                    {500, 88},
                    {80, 68, 420, 0},
                    {30, 1, 20, 4, 20, 3, 430, 0},
                    {70, 55, 430, 0}
                },
                // 1
                {
                    {500, 88},
                    {80, 69, 420, 0},
                    {30, 5, 20, 9, 20, 8, 430, 0},
                    {20, 55, 50, 56, 430, 0}
                },
                // 2
                {
                    {500, 88},
                    {80, 70, 420, 0},
                    {30, 14, 20, 17, 20, 18, 430, 0},
                    {30, 56, 40, 57, 430, 0}
                },
                // 3
                {
                    {500, 88},
                    {240, 85, 160, 86, 100, 87},
                    {60, 85, 30, 86, 35, 87, 375, 0},
                    {250, 10, 250, 12},
                    {200, 56, 300, 57}
                },

           },
            {
                // 0
                {           
                    {500, 88},
                    {80, 74, 420, 0},
                    {40, 1, 40, 4, 420, 0},
                    {70, 55, 430, 0}
                },
                
                // 1
                {           
                    {500, 88},
                    {80, 75, 420, 0},
                    {40, 5, 15, 9, 25, 7, 420, 0},
                    {70, 56, 430, 0}
                },
                
                // 2
                {
                    {500, 88},
                    {80, 76, 420, 0},
                    {40, 27, 15, 31, 25, 29, 420, 0},
                    {40, 57, 30, 58, 430, 0}
                },
                
                // 3
                {
                    {500, 88},
                    {240, 85, 160, 86, 100, 87},
                    {60, 85, 30, 86, 35, 87, 375, 0},
                    {200, 32, 200, 35, 100, 39},
                    {300, 57, 200, 58}
                }
            },
            {
                // 2.1
                {
                    {500, 88},
                    {80, 71, 420, 0},
                    {40, 5, 25, 9, 15, 7, 420, 0},
                    {70, 56, 430, 0}
                },
                
                // 2.2
                {
                    {500, 88},
                    {80, 72, 420, 0},
                    {40, 14, 25, 18, 15, 16, 420, 0},
                    {70, 57, 430, 0}
                },
                
                // 2.3
                {
                    {500, 88},
                    {80, 73, 420, 0},
                    {40, 27, 25, 31, 15, 29, 420, 0},
                    {70, 58, 430, 0}
                },
                
                // 2.4
                {
                    {500, 88},
                    {240, 85, 160, 86, 100, 87},
                    {60, 85, 30, 86, 35, 87, 375, 0},
                    {140, 21, 140, 19, 140, 23, 80, 24},
                    {200, 57, 300, 58}
                }           
            },
            {
                // 3.1
                {
                    {500, 88},
                    {80, 77, 420, 0},
                    {40, 14, 25, 15, 15, 17, 420, 0},
                    {70, 57, 430, 0}
                },
                
                // 3.2
                {
                    {500, 88},
                    {80, 78, 420, 0},
                    {40, 27, 25, 28, 15, 30, 420, 0},
                    {70, 58, 430, 0}
                },
                
                // 3.3
                {
                    {500, 88},
                    {70, 79, 430, 0},
                    {40, 40, 25, 42, 15, 41, 420, 0},
                    {30, 58, 20, 59, 450, 0}
                },
                
                // 3.4
                {
                    {500, 88},
                    {240, 85, 160, 86, 100, 87},
                    {60, 85, 30, 86, 35, 87, 375, 0},
                    {140, 45, 140, 47, 140, 50, 80, 52},
                    {300, 58, 200, 59}
                }           
            },
            {
                // 4.1
                {
                    {500, 88},
                    {80, 80, 420, 0},
                    {40, 1, 25, 3, 15, 2, 420, 0},
                    {70, 55, 430, 0}
                },
                
                // 4.2
                {
                    {500, 88},
                    {80, 81, 420, 0},
                    {40, 5, 25, 8, 15, 6, 420, 0},
                    {70, 56, 430, 0}
                },
                                        
                // 4.3
                {
                    {500, 88},
                    {80, 82, 420, 0},
                    {40, 14, 25, 17, 15, 15, 420, 0},
                    {70, 57, 430, 0}
                },
                
                // 4.4
                {
                    {500, 88},
                    {80, 83, 420, 0},
                    {40, 27, 25, 30, 15, 28, 420, 0},
                    {70, 58, 430, 0}
                },
                
                // 4.5
                {
                    {500, 88},
                    {70, 84, 430, 0},
                    {40, 40, 15, 43, 25, 44, 420, 0},
                    {20, 58, 30, 59, 450, 0}
                },
            },
            {
                // 5.1
                {
                    {500, 88},
                    {240, 85, 160, 86, 100, 87},
                    {100, 60, 150, 62, 250, 0},
                    {150, 62, 100, 60, 250, 0},
                    {50, 6, 50, 7, 50, 8, 50, 9, 40, 10, 40, 12, 220, 0},
                    {300, 56, 200, 57}
                },
            },
            {
                // 5.2
                {
                    {500, 88},
                    {240, 85, 160, 86, 100, 87},
                    {100, 60, 150, 63, 250, 0},
                    {150, 63, 100, 60, 250, 0},
                    {50, 15, 50, 16, 50, 23, 50, 21, 50, 24, 250, 0},
                    {300, 57, 200, 58}
                },
            },
            {   
                // 5.3
                {
                    {500, 88},
                    {300, 85, 200, 86},
                    {100, 85, 50, 86, 350, 0},
                    {150, 61, 100, 60, 250, 0},
                    {80, 42, 80, 43, 80, 44, 80, 41, 180, 0},
                    {300, 58, 200, 59}
                },
            },  
            {
                // 5.4
                {
                    {500, 88},
                    {240, 85, 160, 86, 100, 87},
                    {40, 85, 10, 86, 30, 87, 200, 66, 220, 0},
                    {40, 85, 10, 86, 30, 87, 200, 66, 220, 0},
                    {40, 15, 40, 16, 60, 21, 60, 23, 50, 24, 250, 0},
                    {500, 57}
                },
            },
            {
                // 5.5
                {
                    {500, 88},
                    {240, 85, 160, 86, 100, 87},
                    {40, 85, 10, 86, 30, 87, 200, 65, 220, 0},
                    {40, 85, 10, 86, 30, 87, 200, 65, 220, 0},
                    {50, 28, 50, 29, 50, 35, 50, 32, 50, 39, 250, 0},
                    {500, 58}
                },
            },
            {
                // 5.6
                {
                    {500, 88},
                    {240, 85, 160, 86, 100, 87},
                    {40, 85, 10, 86, 30, 87, 200, 64, 220, 0},
                    {40, 85, 10, 86, 30, 87, 200, 64, 220, 0},
                    {50, 39, 50, 41, 50, 42, 50, 47, 50, 45, 50, 52, 200, 0},
                    {200, 58, 300, 59}
                },
            },
            {
                // 5.7
                {
                    {500, 88},
                    {240, 85, 160, 86, 100, 87},
                    {60, 85, 30, 86, 30, 87, 200, 67, 180, 0},
                    {60, 85, 30, 86, 30, 87, 200, 67, 180, 0},
                    {50, 48, 100, 47, 50, 46, 100, 45, 80, 52, 120, 0},
                    {500, 59}
                },
            }
        };
    }
    
    // 生成掉落物品
    public final void spawnUnit(PlayerAnimator unit, int x, int height, int depth)
    {
        // One drop attempt per row of the unit's level. Every level's row 0 is {500, 88}, so that
        // row yields id 88 whenever the roll is below 500.
        for (byte i = 0; i < waves[unit.type - 2][unit.level].length; i ++)
        {
            int roll = Util.randomInt(500);
            byte itemId = -1;
            // 按累计权重抽取物品，触发物品额外加权
            for (byte j = 0; j < waves[unit.type - 2][unit.level][i].length / 2; j ++)
            {
                // Weights are summed up to pair j, so each pair's threshold is cumulative. For row
                // {30, 1, 20, 4, 20, 3, 430, 0} the thresholds are 30, 50, 70 and 500, and a roll
                // of 60 picks id 3.
                short weight = 0;
                for (int l = 0; l < j + 1; l ++)
                {
                    weight += waves[unit.type - 2][unit.level][i][l * 2];
                }
                
                int boost = 0;
                if (game.stage.state)
                {
                    if (game.triggers[0] == 1)
                    {
                        // triggers[0] is a switch and the odd indices hold ids. A matching id has
                        // 150 added to its own threshold only, not to later pairs.
                        for (int k = 1; k < game.triggers.length; k += 2)
                        {
                            if (game.triggers[k] == waves[unit.type - 2][unit.level][i][j * 2 + 1])
                            {
                                boost = 150;
                                break;
                            }
                        }
                    }
                }
                
                // Boost example on the row above: with id 4 boosted, a roll of 100 fails 30 but
                // meets 50 + 150, so id 4 drops instead of the 0 that the unboosted thresholds
                // would give.
                if (roll < (weight + boost))
                {
                    itemId = (byte)waves[unit.type - 2][unit.level][i][j * 2 + 1];
                    break;
                }
            }
            
            // Columns of stage.units: 0 is the item id (0 means free), 1 is x, 2 is the height,
            // driven by the speed in 8, and 3 is y. 4 is the life after landing, 5 is the landed
            // flag, and 6 is the wave row, which picks the scatter direction. 7 and 9 are speeds
            // for columns 1 and 3, and 10 to 15 hold the pickup record. If no slot is free, this
            // row's drop is discarded.
            for (int j = 0; j < stage.units.length; j ++)
            {
                // Takes the first free row in stage.units.
                if (stage.units[j][0] == 0)
                {
                    stage.units[j][0] = itemId;
                    stage.units[j][2] = (short)height;
                    // An id of 0 leaves column 0 at 0, so the slot still counts as free and the
                    // next row may reuse it. Only in that case are the raw x and depth stored.
                    if (stage.units[j][0] == 0)
                    {
                        stage.units[j][1] = (short)x;
                        stage.units[j][3] = (short)depth;
                    }
                    else
                    {
                        // 以物品图片中心横坐标为x坐标
                        stage.units[j][1] = (short)(x + frames[stage.units[j][0]][2][2]);
                        // 以物品Y坐标为y坐标
                        stage.units[j][3] = (short)(depth + frames[stage.units[j][0]][2][3]);
                    }
                    // Life starts at 100 and counts down only after landing. Column 8 starts at 20
                    // and loses 10 per airborne frame, so the drop rises and then falls.
                    stage.units[j][4] = 100;
                    stage.units[j][5] = 0;
                    // The row index becomes the direction code. Row 0, the id 88 row, has no case
                    // in update's switch, so it moves only in height.
                    stage.units[j][6] = i;
                    stage.units[j][7] = 15;
                    stage.units[j][8] = 20;
                    stage.units[j][9] = 15;
                    stage.units[j][10] = 0;
                    stage.units[j][11] = 0;
                    stage.units[j][12] = 0;
                    stage.units[j][13] = 0;
                    stage.units[j][14] = 0;
                    stage.units[j][15] = 0;
                    break;
                }
            }
        }
        
        // 按类型与等级在区间内随机取值
        int flatIndex = 0;
        // These are the level counts per group in waves, in the same order. The running sum plus
        // level is the flat index of the (type, level) pair into valueRanges pairs. Example: type 3,
        // level 2 gives 4 + 2 = 6, so the roll uses valueRanges[12] = 26 and valueRanges[13] = 42.
        int[] levelCounts = {4, 4, 4, 4, 5, 1, 1, 1, 1, 1, 1, 1};
        // Example: type 4, level 1 gives 4 + 4 + 1 = 9, so the roll uses valueRanges[18] = 17 and
        // valueRanges[19] = 25.
        for (int i = 0; i < unit.type - 2; i ++)
        {
            flatIndex += levelCounts[i];
        }
        
        flatIndex += unit.level;
        
        rolledValue = Util.randomInt(valueRanges[flatIndex << 1], valueRanges[(flatIndex << 1) + 1]);
        
        // The unit that dropped is hidden once its drops are placed.
        unit.hidden = true;
    }
    
    // 检测范围
    private boolean inRange(int index)
    {
        // Index -1 and free rows return false, so update can pass targetIndex while no target is
        // locked.
        if ((index > -1) && (stage.units[index][0] != 0))
        {
            boolean inReach = false;

            updateHitBox(index);
            // The player's box and a depth band from posY - rowOffset to posY + hitRange are
            // matched against the item's box and a band of hitRange on either side of hitBottom;
            // the item is in reach when Util.overlap reports overlap.
            if (Util.overlap(game.player.boxLeft, game.player.boxTop, game.player.boxRight, game.player.boxBottom, game.player.posY - game.player.rowOffset, game.player.posY + hitRange, hitLeft, hitTop, hitRight, hitBottom, hitBottom - hitRange, hitBottom + hitRange))
            {
                if (stage.units[index][0] != 0)
                {
                    inReach = true;
                }
            }
            
            return inReach;
        }
        else
        {
            return false;
        }
    }
    
    // 更新碰撞框
    private void updateHitBox(int index)
    {
        // Each edge is the unit's position plus the frame box offset minus the anchor. Because
        // spawnUnit added the anchor to the stored position, the box sits at the frame offset from
        // the spawn point.
        hitLeft = stage.units[index][1] + frames[stage.units[index][0]][1][0] - frames[stage.units[index][0]][2][2];
        // hitLeft and hitRight hold the horizontal extent, hitTop and hitBottom the vertical one.
        // Each edge is the frame box offset minus the anchor stored in frames[id][2].
        hitRight = stage.units[index][1] + frames[stage.units[index][0]][1][2] - frames[stage.units[index][0]][2][2];
        hitTop = frames[stage.units[index][0]][1][1] + stage.units[index][3] - frames[stage.units[index][0]][2][3];
        hitBottom = frames[stage.units[index][0]][1][3] + stage.units[index][3] - frames[stage.units[index][0]][2][3];
        // Fixed reach of 10 units for the depth band.
        hitRange = 10;
    }
    
    // 刷新方法
    public final void update()
    {
        for (int i = 0; i < stage.units.length; i ++)
        {
            if (stage.units[i][0] != 0)
            {
                // Refreshes the shared hit box for this row before either branch below.
                updateHitBox(i);

                // Column 5 is nonzero only after the landing step below. Only landed units age and
                // can be locked onto.
                if (stage.units[i][5] != 0)
                {
                    stage.units[i][4] --;

                    // A unit whose life runs out is cleared before the test below, so it is not
                    // locked, and as the target it is lost and no pickup reads its cleared slot.
                    if (stage.units[i][4] <= 0)
                    {
                        stage.units[i][0] = 0;
                    }

                    // At most one target is locked at a time; the first landed unit in reach takes
                    // it.
                    if (!stage.locked)
                    {
                        if (inRange(i))
                        {
                            stage.locked = true;
                            stage.targetIndex = (byte)i;
                        }
                    }
                    else
                    {
                        // Clearing notificationShown lets the next rejected pickup show a fresh
                        // notice.
                        if (!inRange(stage.targetIndex))
                        {
                            stage.locked = false;
                            stage.notificationShown = false;
                        }
                    }
                }
                else
                {
                    // Airborne step: the height changes by the speed in column 8, then the
                    // horizontal motion runs only while the height stays above 0.
                    stage.units[i][2] += stage.units[i][8];
                    if (stage.units[i][2] > 0)
                    {
                        stage.units[i][8] -= 10;

                        switch (stage.units[i][6])
                        {
                            case 1:
                            {
                                // Direction 1 moves left 15, 10 and then 5 while the speed decays
                                // by 5 to 0, which is 30 units in all. Direction 4 mirrors this to
                                // the right.
                                stage.units[i][1] -= stage.units[i][7];
                                if (stage.units[i][7] > 0)
                                {
                                    stage.units[i][7] -= 5;
                                }
                            }
                            break;
                            
                            case 2:
                            {
                                // Directions 2 and 3 move x by half the column 7 speed and push y
                                // by column 9, with both speeds decaying by 4.
                                stage.units[i][1] -= stage.units[i][7] >> 1;
                                if (stage.units[i][7] > 0)
                                {
                                    stage.units[i][7] -= 4;
                                }
                                stage.units[i][3] += stage.units[i][9];
                                if (stage.units[i][9] > 0)
                                {
                                    stage.units[i][9] -= 4;
                                }
                            }
                            break;
                            
                            case 3:
                            {
                                stage.units[i][1] += stage.units[i][7] >> 1;
                                if (stage.units[i][7] > 0)
                                {
                                    stage.units[i][7] -= 4;
                                }
                                stage.units[i][3] += stage.units[i][9];
                                if (stage.units[i][9] > 0)
                                {
                                    stage.units[i][9] -= 4;
                                }
                            }
                            break;
                            
                            case 4:
                            {
                                stage.units[i][1] += stage.units[i][7];
                                if (stage.units[i][7] > 0)
                                {
                                    stage.units[i][7] -= 5;
                                }
                            }
                            break;
                            
                            case 5:
                            {
                                // Direction 5 moves only in y, decreasing it.
                                stage.units[i][3] -= stage.units[i][9];
                                if (stage.units[i][9] > 0)
                                {
                                    stage.units[i][9] -= 4;
                                }
                            }
                            break;
                        }

                        // Keeps y at or above the current row's limit taken from game.levels, and
                        // the anchored y at or below 370.
                        if (stage.units[i][3] < (game.levels.data[game.row][1][4] - game.levels.data[game.row][1][3]))
                        {
                            stage.units[i][3] = (short)(game.levels.data[game.row][1][4] - game.levels.data[game.row][1][3]);
                        }
                        else
                        {
                            if (stage.units[i][3] - frames[stage.units[i][0]][2][3] > 370)
                            {
                                stage.units[i][3] = (short)(370 + frames[stage.units[i][0]][2][3]);
                            }
                        }
                        
                        // Keeps x at or above 20, and x minus twice the anchor at or below 700.
                        if (stage.units[i][1] < 20)
                        {
                            stage.units[i][1] = 20;
                        }
                        else
                        {
                            if (stage.units[i][1] - frames[stage.units[i][0]][2][2] * 2 > 700)
                            {
                                stage.units[i][1] = (short)(700 + frames[stage.units[i][0]][2][2] * 2);
                            }
                        }
                    }
                    else
                    {
                        // Ground contact. Example from height 0: heights go 20, 30, 30, 20 and
                        // then exactly 0, which stops the sideways speeds. The next step gives
                        // -30, equal to the speed, so the height is set to 2. The step after gives
                        // -28, which lands the unit.
                        if (stage.units[i][2] == 0)
                        {
                            stage.units[i][7] = 0;
                            stage.units[i][9] = 0;
                        }
                        else
                        {
                            // The height equals the speed only when it was exactly 0 before this
                            // step, so this runs once after an exact touchdown.
                            if (stage.units[i][2] == stage.units[i][8])
                            {
                                stage.units[i][2] = 2;
                            }
                            else
                            {
                                // Any other non-positive height lands the unit: speeds are zeroed
                                // and column 5 is set so it ages from now on.
                                stage.units[i][2] = 0;
                                stage.units[i][7] = 0;
                                stage.units[i][8] = 0;
                                stage.units[i][9] = 0;
                                stage.units[i][5] = 1;
                            }
                        }
                    }
                }
            }
            else
            {
                // Free rows also check the target, so a target cleared this frame, or a
                // targetIndex of -1, drops the lock.
                if (!inRange(stage.targetIndex))   
                {
                    stage.locked = false;
                    stage.targetIndex = -1;
                }
            }
        }
        
        if (stage.locked)
        {
            // Pickup happens only while the player is in state 0 or 1.
            if ((game.player.state == 0) || (game.player.state == 1))
            {
                // Id 88 never enters the inventory. It adds rolledValue to game.money and stores
                // the amount in column 14 with the player's position in columns 10 and 11.
                if (stage.units[stage.targetIndex][0] == 88)
                {
                    stage.units[stage.targetIndex][10] = (short)game.player.posX;
                    stage.units[stage.targetIndex][11] = (short)game.player.boxTop;
                    stage.units[stage.targetIndex][13] = 1;
                    stage.units[stage.targetIndex][14] = (short)stage.tower.rolledValue;
                    stage.units[stage.targetIndex][15] = stage.units[stage.targetIndex][0];
                    game.money += stage.tower.rolledValue;
                    stage.locked = false;
                    stage.units[stage.targetIndex][0] = 0;
                }
                else
                {
                    // A new id is rejected when all 30 slots are used; ids already held go on to
                    // the count check.
                    if ((game.stage.tower.slotCount >= game.stage.tower.slotIds.length) && !game.stage.tower.containsItem(stage.units[stage.targetIndex][0]))
                    {
                        stage.locked = false;
                        // Column 13 nonzero means a record was already written, so a rejected unit
                        // is marked only once. Column 12 holds reason 1 for a full inventory and 2
                        // for a count of 999.
                        if (stage.units[stage.targetIndex][13] == 0)
                        {
                            // Rejection resets life to 50, so the item lingers a little longer
                            // before the countdown clears it.
                            stage.units[stage.targetIndex][4] = 50;
                            stage.units[stage.targetIndex][10] = (short)game.player.posX;
                            stage.units[stage.targetIndex][11] = (short)game.player.boxTop;
                            stage.units[stage.targetIndex][12] = 1;

                            // Only the first rejection while notificationShown is false gets 1 in
                            // column 13; later ones get -19.
                            if (!stage.notificationShown)
                            {
                                stage.units[stage.targetIndex][13] = 1;
                                stage.notificationShown = true;
                            }
                            else
                            {
                                stage.units[stage.targetIndex][13] = -19;
                            }
                        }
                    }
                    else
                    {
                        // Counts stop at 999; reaching it rejects further pickups of that id.
                        if (game.stage.tower.getCount(stage.units[stage.targetIndex][0]) >= 999)
                        {
                            stage.locked = false;
                            if (stage.units[stage.targetIndex][13] == 0)
                            {
                                stage.units[stage.targetIndex][4] = 50;
                                stage.units[stage.targetIndex][10] = (short)game.player.posX;
                                stage.units[stage.targetIndex][11] = (short)game.player.boxTop;
                                stage.units[stage.targetIndex][12] = 2;

                                if (!stage.notificationShown)
                                {
                                    stage.units[stage.targetIndex][13] = 1;
                                    stage.notificationShown = true;
                                }
                                else
                                {
                                    stage.units[stage.targetIndex][13] = -19;
                                }
                            }
                        }
                        else
                        {
                            // Only ids up to 54 play a sound, choosing effect 8 or 9 by comparing
                            // the id with game.threshold.
                            if (stage.units[stage.targetIndex][0] <= 54)
                            {
                                if (stage.units[stage.targetIndex][0] > game.threshold)
                                {
                                    game.playEffect((byte)8);
                                }
                                else
                                {
                                    game.playEffect((byte)9);
                                }
                            }

                            // Reached only with a free slot or an id already held, so addItem is
                            // never called with slotCount at 30 from here.
                            if (game.stage.tower.containsItem(stage.units[stage.targetIndex][0]))
                            {
                                game.stage.tower.addCount(stage.units[stage.targetIndex][0], 1);
                            }
                            else
                            {
                                game.stage.tower.addItem(stage.units[stage.targetIndex][0]);
                            }
                            // Records where the pickup happened and which id it was before the row
                            // is freed.
                            stage.units[stage.targetIndex][10] = (short)game.player.posX;
                            stage.units[stage.targetIndex][11] = (short)game.player.boxTop;
                            stage.units[stage.targetIndex][13] = 1;
                            stage.units[stage.targetIndex][15] = stage.units[stage.targetIndex][0];
                            stage.units[stage.targetIndex][0] = 0;
                            stage.locked = false;
                        }
                    }    
                }
            }
        }
    }
    
    // 添加物品
    public final void addItem(int id)
    {
        boolean held = false;
        // Linear search over the used slots; a held id just gains one.
        for (int i = 0; i < slotCount; i ++)
        {
            if (slotIds[i] == id)
            {
                slotCounts[i] += 1;
                held = true;
                break;
            }
        }
        
        if (!held)
        {
            // Appends at slotCount. The += relies on removeItem having zeroed the count there.
            slotIds[slotCount ++] = id;
            slotCounts[slotCount - 1] += 1;
        }
        
        waveAdvanced = false;
        // waveIndex advances when the id appears in the current waveTable entry, but never past
        // the last entry. waveAdvanced reports whether this call advanced it.
        if (game.data.waveIndex < game.data.waveTable.length - 1)
        {
            // Scans only the current waveTable entry, and at most one advance happens per call.
            for (byte i = 0; i < game.data.waveTable[game.data.waveIndex].length; i ++)
            {
                if (id == game.data.waveTable[game.data.waveIndex][i])
                {
                    game.data.waveIndex ++;
                    waveAdvanced = true;
                    break;
                }
            }
        }
    }
    
    // 移除物品
    public final void removeItem(int id)
    {
        // Decrements the first slot holding id and does nothing if the id is absent.
        for (int i = 0; i < slotCount; i ++)
        {
            if (slotIds[i] == id)
            {
                if (slotCounts[i] >= 1)
                {
                    slotCounts[i] -= 1;
                }
                
                // An emptied slot is removed by shifting the later ones down. Example: with
                // slotCount 4 and i = 1, slotCount becomes 3, indices 2 and 3 move to 1 and 2, and
                // index 3 is zeroed.
                if (slotCounts[i] <= 0)
                {
                    slotCount --;
                    System.arraycopy(slotIds, i + 1, slotIds, i, slotCount - i);    
                    System.arraycopy(slotCounts, i + 1, slotCounts, i, slotCount - i);     
                    slotIds[slotCount] = 0;
                    slotCounts[slotCount] = 0;
                }
                
                break;
            }
        }
    }
    
    // 获取物品数量
    public final int getCount(int id)
    {
        // Returns 0 for an absent id or an empty inventory.
        if (slotCount > 0)
        {
            int index = -1;
            for (int i = 0; i < slotCount; i ++)
            {
                if (slotIds[i] == id)
                {
                    index = i;
                    break;
                }
            }
            
            if (index > -1)
            {
                return slotCounts[index];
            }
            else
            {
                return 0;
            }
        }
        else
        {
            return 0;
        }
    }
    
    // 增加物品数量
    public final void addCount(int id, int count)
    {
        // Adds to the first slot holding id without any cap; an absent id is ignored and no slot
        // is created.
        for (int i = 0; i < slotCount; i ++)
        {
            if (slotIds[i] == id)
            {
                slotCounts[i] += count;
                break;
            }
        }
    }
    
    // 检测是否包含物品
    public final boolean containsItem(int id)
    {
        // Linear search over the first slotCount entries; an empty inventory gives false.
        if (slotCount > 0)
        {
            int index = -1;
            for (int i = 0; i < slotCount; i ++)
            {
                if (slotIds[i] == id)
                {
                    index = i;
                    break;
                }
            }
            
            if (index > -1)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }
}
