/*
 * Drives one monster through a PlayerAnimator using tables chosen for its ID and level. trigger,
 * called while nothing is queued, finds the first zone row that matches the player's distance and
 * the monster's state. It then uses a roll to pick an action set, copies that set into
 * pendingQueue and applies its first action at once. advanceQueue moves to the next queued action
 * and advance moves to the next command of the current action; both feed slot 0 of commands to
 * applyCommands, which turns it into a slide speed or a queued animation state. After each pick,
 * think may replace the sequence with one built from the distance to the player, clearing both
 * queues through reset.
 */
package main;

import unnamed.Stage;

public final class MonsterAI
{
    /**
     * Counts trigger calls made while both queues are empty at slot 0. A pick happens only once it
     * has reached 1, and the pick sets it back to 0, so every pick follows at least one idle call.
     */
    private short stepCounter;
    /**
     * Zone rows for this monster and level, fixed by the constructor and scanned in order by
     * trigger; the last entry of a matching row indexes transitions.
     */
    private short zones[][];

    /**
     * Rows indexed by a zone's transition value, each alternating a roll threshold with an index
     * into actionSets.
     */
    private short transitions[][];

    /**
     * Action sequences. Each entry is an index into commandTable;
     * the whole sequence is queued in order.
     */
    short[][] actionSets =
                            {{8}, {9}, {10}, {0}, {1}, {2}, {3}, {4}, {5}, {6}, {7}, {11}, {12}, {13}, {14},
                            {1, 2, 0}, {1, 3, 0}, {0, 2, 1}, {0, 3, 1}, {2, 8}, {3, 8}, {2, 2, 2, 2}, {3, 3, 3, 3},
                            {1, 1}, {0, 0}, {1, 6}, {1, 7}, {0, 5}, {0, 4}, {6, 1}, {7, 1}, {4, 0}, {5, 0},
                            {5, 1}, {7, 0}, {4, 1}, {6, 0}, {2, 5}, {2, 7}, {3, 4}, {3, 6}, {2, 11}, {3, 11},
                            {2, 12}, {3, 12}, {1, 2, 0, 8}, {1, 3, 0, 8}, {0, 2, 1, 8}, {0, 3, 1, 8},
                            {1, 2, 0, 12}, {1, 3, 0, 12}, {0, 2, 1, 12}, {0, 3, 1, 12}, {1, 2, 0, 11}, {1, 3, 0, 11},
                            {0, 2, 1, 11}, {0, 3, 1, 11}, {11, 2, 2, 2}, {11, 3, 3, 3}, {11, 1, 1, 1}, {11, 0, 0, 0},
                            {11, 1, 6, 1}, {11, 1, 7, 1}, {11, 0, 5, 0}, {11, 0, 4, 0}, {11, 6, 1, 6}, {11, 7, 1, 7},
                            {11, 4, 0, 4}, {11, 5, 0, 5}, {11, 5, 1, 5}, {11, 7, 0, 7}, {11, 4, 1, 4}, {11, 6, 0, 6},
                            {11, 2, 5, 2, 1}, {11, 2, 7, 2, 0}, {11, 3, 4, 3, 0}, {11, 3, 6, 3, 1}, {11, 1, 2, 0},
                            {11, 1, 3, 0}, {11, 0, 2, 1}, {11, 0, 3, 1}, {10}, {12, 12}, {8, 11}, {9, 11}, {1, 2},
                            {2, 1}, {1, 3}, {3, 1}, {0, 2}, {2, 0}, {0, 3}, {3, 0}};

    /**
     * The monster AI's queue of actions.
     */
    short[] pendingQueue =
    		        {-1, -1, -1, -1, -1, -1, -1};

    /**
     * Commands currently being executed. The queue shifts down
     * in advance().
     */
    public int[] commands =
{-1, -1, -1, -1, -1, -1, -1};

    /**
     * Command sequence for each action index. Values below -1 are
     * movement commands, values above -1 are animation states.
     */
    private int[][] commandTable =
{
    		         {-9},
    		         {-2},
    		         {-3},
    		         {-4},
    		         {-5},
    		         {-6},
    		         {-7},
    		         {-8},
    		         {2},
    		         {2, 2},
    		         {2, 2, 2},
    		         {10},
    		         {12},
    		         {14},
    		         {11},
    			     {0}
};

    /**
     * Set once an action sequence has been picked; think() only reacts while set.
     */
    private boolean armed;

    /**
     * Creates an AI that uses the zone and transition tables of a monster
     * on a specific level.
     *
     * @param level the level the monster will pace.
     */
    public MonsterAI(byte monsterID, byte level, LevelData data)
    {
    	// monsterID 2 reads the first table entry, so an ID below 2 gives a negative index and the
    	// constructor throws.
    	zones  =     data.zoneTable[monsterID - 2][level];
    	// Uses the same two indices as zones, so a zone's transition index always refers to rows
    	// for the same monster and level.
    	transitions  =     data.transitionTable[monsterID - 2][level];
    }


    /**
     * Picks an action sequence depending on the monster's state, its X and Y distance to the
     * player and a roll.
     */
    public final void trigger(byte roll, PlayerAnimator self, int distanceX, int distanceY, PlayerAnimator actor)
    {
    	// Any exception from the table lookups ends the call here with no effect on the caller,
    	// before stepCounter is reset or armed is set.
    	try
    	{
            // A running sequence keeps one of these slots off -1. Calls made meanwhile return
            // before stepCounter is touched, so the one-call wait counts only idle calls.
            if (commands[0] != -1 || pendingQueue[0] != -1) return;
            /* Wait one call before picking an action. */
          if (stepCounter < 1)
          {
           // After a pick sets the counter to 0, the next idle call raises it to 1 and returns
           // here; the call after that reaches the zone search.
           stepCounter ++;
           return;
          }
          // The state is read once, so every zone row is checked against the same value even if
          // the animator changes during the call.
          byte state = self.state;
          // get zone the monster is currently in
          
    int transition = -1;
    // Zone rows are {minX, minY, state..., transitionIndex}. The first row whose corner the player's
    // distance has reached and that lists the monster's state wins. For example, {40, 0, 3, 5, 2}
    // matches distanceX >= 40, distanceY >= 0 and state 3 or 5, and gives transition 2.
    findZone:
    for(int i = 0; i < zones.length; i++)
    {
    	// The distances are compared as passed, so a negative distanceX fails a row whose minimum
    	// is 0.
    	if(distanceX >= zones[i][0] && distanceY >= zones[i][1])
        {
            // j skips the two minimums and the final transition index, so a row of three entries
            // lists no states and can never match.
            for (int j = 2; j <= zones[i].length -2; j++)
            {
        		if (zones[i][j] == state)
                {
                    // The loop stops at the first match, so an earlier row with a smaller corner
                    // shadows later rows for the same state.
                    transition = zones[i][zones[i].length - 1];
                    break findZone;
                }
            }
        }
    }
        
          // If no zone matches, stepCounter stays at 1, so the next idle call searches again
          // without another wait.
          if (-1 == transition) return;
          
          // get transition
        short actionSet = -1;
        
    // Transition rows are pairs {threshold, actionSet}; the first threshold at or above
    // the roll picks the action set.
    findActionSet:    
    	for(short p = 0; p < transitions[transition].length; p++)
    	{
    		
    		// Thresholds sit at even positions. For example, with row {30, 4, 70, 9, 100, 15} and
    		// roll 50, 30 is skipped, 70 is at least 50, and action set 9 is chosen.
    		if(transitions[transition][p] >= roll)
    		{
    			actionSet = transitions[transition][p + 1];
    			break findActionSet;
    		}
    		
    		// Together with the loop's own increment, this moves p two places, so p always lands
    		// on a threshold and p + 1 on its action set.
    		p += 1;
    	}
        // A roll above every threshold in the row leaves actionSet at -1, and nothing is queued.
        if (-1 == actionSet) return;
        
        // The longest action set has five entries, so it fits in the seven slots. Slots past the
        // set's length are not written here.
        for (int i = 0; i < actionSets[actionSet].length; i++)
        {
        	
        	// For example, set 15 {1, 2, 0} puts 1, 2 and 0 in slots 0 to 2. commandTable then
        	// turns these into a slide with speedX 4, one with speedY -5 and one with speedX -4.
        	pendingQueue[i] = actionSets[actionSet][i];
        }

        /* Do stuff accordingly. */
        try
        {
        	
            // The first action is applied to actor at once, and its commands land in
            // this.commands, so later trigger calls stop at the first check until both queues
            // drain. If this throws, the inner catch still lets the pick be counted and armed.
            applyCommands(commandTable[pendingQueue[0]], actor);
        }
        catch (Exception e) { }

        // Setting the counter back to 0 makes the next pick wait for one idle call again.
        stepCounter = 0;
        // Arming lets think override this sequence once, until it calls reset.
        armed = true;
    }
    	catch(Exception e)
    	{
    		
    	}

  }


    /**
     * Advances the command queue.
     */
    public final void advance(PlayerAnimator player, PlayerAnimator self)
    {
        /* Cycle down. */
        for (int j = 0; j < commands.length - 2; j++) commands[j] = commands[j + 1];

        // The shift above moves slots 1 to 5 down by one, and slots 5 and 6 keep their old values.
        try
        {
            
           // commands is passed as its own source, so the copy changes nothing and only the new
           // slot 0 is applied. Once slot 0 is -1, every call queues state 0 on self.
           applyCommands(commands, self);
        }
        catch (Exception e) { }
    }


	/**
     * Advances the action queue and applies the commands of the next action.
     */
    public final void advanceQueue(PlayerAnimator player, PlayerAnimator self)
    {
        /* Cycle down. */
        for (int j = 0; j < 6; j++) pendingQueue[j] = pendingQueue[j + 1];

        /* Do the actions. */
        try
        {
            // The shift above moves slots 1 to 6 down by one and leaves slot 6 unchanged. When the
            // queue has drained, slot 0 is -1 and commandTable[-1] throws; the catch absorbs this,
            // so nothing is applied and commands is left alone.
            applyCommands(commandTable[pendingQueue[0]], self);
        }
        catch (Exception e) { }
    }


    /**
     * Copies a command sequence into the current commands and applies its first entry:
     * values below -1 start a slide in a direction, other values queue an animation state.
     */
    private void applyCommands(int[] commands, PlayerAnimator actor)
    {

        // Only the source's length is copied from slot 0, and later slots keep whatever they held.
        // The sources are commandTable rows of one to three entries or think's arrays of six or
        // seven entries; a source longer than seven would throw.
        System.arraycopy(commands, 0, this.commands, 0, commands.length);

        // Slot 0 falls into one of three cases: below -1 starts a slide, above -1 is a state
        // number, and exactly -1 queues state 0.
        if (this.commands[0] < -1)
        {
        	
             // Every slide queues state 1 before its speed is set.
             actor.queueState((byte)1);
             switch (this.commands[0])
             {
                    // The single-axis cases (-2, -3, -4, -9) set only one speed and leave the
                    // other as it was. For example, -3 sets speedY to -5 and does not change
                    // speedX.
                    case -3:
                            actor.speedY = -5;
                            break;

                    case -2:
                            actor.speedX = 4;
                            break;

                    case -4:
                            actor.speedY = 5;
                            break;

                    // The diagonal cases -5 to -8 set both speeds to plus or minus 3, with -6 and
                    // -8 giving a positive speedY and -7 and -8 a positive speedX.
                    case -5:
                            actor.speedX = -3;
                            actor.speedY = -3;
                            break;

                    case -6:
                            actor.speedX = -3;
                            actor.speedY = 3;
                            break;

                    case -7:
                            actor.speedX = 3;
                            actor.speedY = -3;
                            break;

                    case -8:
                            actor.speedX = 3;
                            actor.speedY = 3;
                            break;

                    case -9:
                            actor.speedX = -4;
                            break;
            }
        }
        else
        if (this.commands[0] > -1) actor.queueState((byte)this.commands[0]);

        // idle
        else                       actor.queueState((byte)0);
    }

    /**
     * Resets the stored action queue, so the AI doesn't have to follow the last sequence of actions
     * it had.
     */
    private void reset()
    {
        // Clearing armed means think acts at most once per pick. Clearing both queues lets a
        // following applyCommands fill commands from a known state of -1, and makes advanceQueue
        // find nothing queued.
        armed = false;
        for (int i = 0; i < commands.length; i++) commands[i] = -1;
        for (int i = 0; i < pendingQueue.length; i++) pendingQueue[i] = -1;
    }


    /**
     * Reacts to the distance between the player and the monster, depending on the
     * monster's type, by replacing the current commands with a new sequence.
     */
    public final void think(PlayerAnimator player, PlayerAnimator self)
    {

        // armed is set only by trigger and cleared only by reset, so think does nothing between
        // its own override and the next pick.
        if (!armed) return;

           // Monster types not listed here do nothing. Each listed type has a near test on both
           // distances and a far test of more than 120 on Y alone; a Y gap between the near limit
           // and 120 gives no reaction.
           switch (self.type)
           {
                case 2:
                case 4:
                    /* If the player is near the monster. */
                    if (Math.abs(self.posX - player.posX) < 10 && Math.abs(self.posY - player.posY) < 50)
                    {
                        // Only the listed levels act, so types 2 and 4 at level 4 or above ignore
                        // a nearby player.
                        switch (self.level)
                        {
                            /* Do actions based on the monster's level. */
                            case 0:
                                if (Stage.random(100) < 50)
                                {
                                    // reset first sets all seven slots to -1, so slot 6 stays -1
                                    // under the six-entry array that follows.
                                    reset();
                                    // The commands go to the monster, not the player; slot 0 gives
                                    // animation state 2.
                                    applyCommands(new int[]{2, -1, -1, -1, -1, -1}, self);
                                }
                                break;

                            case 1:
                                if (Stage.random(100) < 50)
                                {
                                    reset();
                                    applyCommands(new int[]{2, -1, -1, -1, -1, -1}, self);
                                }
                                break;

                            case 2:
                                if (Stage.random(100) < 50)
                                {
                                    reset();
                                    applyCommands(new int[]{2, 2, -1, -1, -1, -1}, self);
                                }
                                break;

                            case 3:
                                if (Stage.random(100) < 60)
                                {
                                    reset();
                                    applyCommands(new int[]{2, 2, -1, -1, -1, -1}, self);
                                }
                                break;
                        }
                    }
                    else
                    if (Math.abs(self.posY - player.posY) > 120)
                    {
                        if (Stage.random(100) < 50)
                        {
                            // When self.posY is below player.posY, -4 gives speedY 5 and -6 or -8
                            // give speedY 3, so Y grows toward the player. In the other branch,
                            // -3, -5 and -7 all give a negative speedY.
                            reset();

                            /* Select which direction to go. */
                         if (self.posY <  player.posY)
                            applyCommands(new int[]{-4, (Stage.random(2) == 0 ? -6 : -8), -4, -1, -1, -1}, self);
                         else
                            applyCommands(new int[]{-3, (Stage.random(2) == 0 ? -5 : -7), -3, -1, -1, -1}, self);

                        }
                    }
                    break;

                // Unlike the far branch, the near branch starts with a vertical slide whose sign
                // widens the Y gap (-3 when the player's Y is larger), followed by state 2 or 10.
                case 3:
                    /* If the player is near the monster. */
                    if (Math.abs(self.posX - player.posX) < 10 && Math.abs(self.posY - player.posY) < 60)
                    {
                        // Stage.random(2) chooses between states 2 and 10 for slot 1 in both
                        // directions.
                        if (Stage.random(100) < 60)
                        {
                            reset();
                            if (self.posY <  player.posY)
                            applyCommands(new int[]{-3, (Stage.random(2) == 0 ? 2 : 10), -1, -1, -1, -1}, self);
                            else
                            applyCommands(new int[]{-4, (Stage.random(2) == 0 ? 2 : 10), -1, -1, -1, -1}, self);
                        }
                    }
                    else
                    if (Math.abs(self.posY - player.posY) > 120)
                    {
                        if (Stage.random(100) < 50)
                        {
                            reset();

                            /* Select which direction to go. */
                            if (self.posY <  player.posY)
                            applyCommands(new int[]{-4, (Stage.random(2) == 0 ? -6 : -8), -1, -1, -1, -1}, self);

                            else
                            applyCommands(new int[]{-3, (Stage.random(2) == 0 ? -5 : -7), -1, -1, -1, -1}, self);

                        }
                    }
                    break;

                // The near branch acts only at levels 0 to 3, adding state 10 after state 2 only
                // at level 3. The far branch uses two straight vertical slides with no diagonal.
                case 5:
                    if (Math.abs(self.posX - player.posX) < 10 && Math.abs(self.posY - player.posY) < 60)
                    {
                        switch (self.level)
                        {
                            case 0:
                                if (Stage.random(100) < 50)
                                {
                                    reset();
                                    applyCommands(new int[]{2, -1, -1, -1, -1, -1}, self);
                                }
                                break;

                            case 1:
                                if (Stage.random(100) < 50)
                                {
                                    reset();
                                    applyCommands(new int[]{2, -1, -1, -1, -1, -1}, self);
                                }
                                break;

                            case 2:
                                if (Stage.random(100) < 50)
                                {
                                    reset();
                                    applyCommands(new int[]{2, -1, -1, -1, -1, -1}, self);
                                }
                                break;

                            case 3:
                                if (Stage.random(100) < 50)
                                {
                                    reset();
                                    applyCommands(new int[]{2, 10, -1, -1, -1, -1}, self);
                                }
                                break;
                        }
                    }
                    else
                    if (Math.abs(self.posY - player.posY) > 120)
                    {
                        if (Stage.random(100) < 50)
                        {
                            reset();

                            /* Select which direction to go. */
                          if (self.posY <  player.posY)
                                applyCommands(new int[]{-4, -4, -1, -1, -1, -1}, self);

                          else
                                applyCommands(new int[]{-3, -3, -1, -1, -1, -1}, self);

                        }
                    }
                    break;

                // Type 6 uses a narrower Y window of 40, lower odds at levels 0 and 1, and handles
                // level 4 as well.
                case 6:
                    if (Math.abs(self.posX - player.posX) < 10 && Math.abs(self.posY - player.posY) < 40)
                    {
                        switch (self.level)
                        {
                            case 0:
                                if (Stage.random(100) < 30)
                                {
                                    reset();
                                    // This seven-entry array fills every slot of commands: state
                                    // 11, then state 0, then state 2.
                                    applyCommands(new int[]{11, 0, 2, -1, -1, -1, -1}, self);
                                }
                                break;

                            case 1:
                                if (Stage.random(100) < 30)
                                {
                                    reset();
                                    applyCommands(new int[]{11, 0, 2, -1, -1, -1, -1}, self);
                                }
                                break;

                            case 2:
                                if (Stage.random(100) < 40)
                                {
                                    reset();
                                    applyCommands(new int[]{11, 0, 2, -1, -1, -1, -1}, self);
                                }
                                break;

                            case 3:
                                if (Stage.random(100) < 40)
                                {
                                    reset();
                                    applyCommands(new int[]{11, 0, 2, -1, -1, -1, -1}, self);
                                }
                                break;

                            case 4:
                                if (Stage.random(100) < 40)
                                {
                                    reset();
                                    applyCommands(new int[]{11, 0, 2, -1, -1, -1, -1}, self);
                                }
                                break;
                        }
                    }
                    else
                    if (Math.abs(self.posY - player.posY) > 120)
                    {
                        if (Stage.random(100) < 50)
                        {
                            reset();

                            /* Select which direction to go. */
                         if (self.posY <  player.posY)
                                applyCommands(new int[]{-4, (Stage.random(2) == 0 ? -6 : -8), -4, 11, -1, -1}, self);

                         else
                                applyCommands(new int[]{-3, (Stage.random(2) == 0 ? -5 : -7), -3, 11, -1, -1}, self);

                        }
                    }
                    break;

                // Types 7 to 9 use a wider X window of 20 and react at any level.
                case 7:
                case 8:
                case 9:
                    if (Math.abs(self.posX - player.posX) < 20 && Math.abs(self.posY - player.posY) < 40)
                    {
                        if (Stage.random(100) < 60)
                        {
                            reset();
                            applyCommands(new int[]{2, -1, -1, -1, -1, -1}, self);
                        }
                    }
                    else if (Math.abs(self.posY - player.posY) > 120)
                    {
                        if (Stage.random(100) < 50)
                        {
                            reset();

                           // When Stage.random(5) returns 0, slot 1 holds state 10 instead of a
                           // diagonal slide.
                           if (self.posY <  player.posY)
                                applyCommands(new int[]{-4, (Stage.random(5) == 0 ? 10 : -8), -1, -1, -1, -1}, self);

                           else
                                applyCommands(new int[]{-3, (Stage.random(5) == 0 ? 10 : -7), -1, -1, -1, -1}, self);

                        }
                    }
                    break;

                // Types 10 and 13 share the near window and the far moves; they differ only in the
                // odds and in how slot 0 is chosen.
                case 10:
                case 13:
                    if (Math.abs(self.posX - player.posX) < 10 && Math.abs(self.posY - player.posY) < 80)
                    {
                        // Type 10 takes state 2 when Stage.random(3) returns 0 and state 10
                        // otherwise, while type 13 chooses between them with Stage.random(2) and a
                        // limit of 70.
                        if (self.type == 10)
                        {
                            if (Stage.random(100) < 50)
                            {
                                reset();
                                applyCommands(new int[]{(Stage.random(3) == 0 ? 2 : 10), -1, -1, -1, -1, -1}, self);
                            }
                        }
                        else
                        {
                            if (Stage.random(100) < 70)
                            {
                                reset();
                                applyCommands(new int[]{(Stage.random(2) == 0 ? 2 : 10), -1, -1, -1, -1, -1}, self);
                            }
                        }
                    }
                    else
                    if (Math.abs(self.posY - player.posY) > 120)
                    {
                        if (Stage.random(100) < 50)
                        {
                            reset();

                        if (self.posY <  player.posY)
                                applyCommands(new int[]{-4, (Stage.random(3) == 0 ? 12 : -8), -1, -1, -1, -1}, self);

                        else
                                applyCommands(new int[]{-3, (Stage.random(3) == 0 ? 12 : -7), -1, -1, -1, -1}, self);

                        }
                    }
                    break;

                // In the far branch, type 11 slides vertically, then diagonally with speedX 3 in
                // either direction, and ends with state 11.
                case 11:
                    if (Math.abs(self.posX - player.posX) < 10 && Math.abs(self.posY - player.posY) < 50)
                    {
                        if (Stage.random(100) < 70)
                        {
                            reset();
                            applyCommands(new int[]{2, -1, -1, -1, -1, -1}, self);
                        }
                    }
                    else
                    if (Math.abs(self.posY - player.posY) > 120)
                    {
                        if (Stage.random(100) < 50)
                        {
                            reset();
                            if (self.posY <  player.posY)
                                applyCommands(new int[]{-4, -8, 11, -1, -1, -1}, self);
                            else
                                applyCommands(new int[]{-3, -7, 11, -1, -1, -1}, self);
                        }
                    }
                break;

                // Type 12 reacts to a near player only with state 10, with no movement.
                case 12:
                    /* If the player is near the monster. */
                    if (Math.abs(self.posX - player.posX) < 10 && Math.abs(self.posY - player.posY) < 60)
                    {
                        if (Stage.random(100) < 50)
                        {
                            reset();
                            applyCommands(new int[]{10, -1, -1, -1, -1, -1}, self);
                        }
                    }
                    else
                    if (Math.abs(self.posY - player.posY) > 120)
                    {
                        // Even when the player is far away on Y, being within 20 on X gives state
                        // 2 in slot 0 instead of a vertical slide.
                        if (Stage.random(100) < 50)
                        {
                            reset();

                            /* Select which direction to go. */
                          if (self.posY <  player.posY)
                                applyCommands(new int[]{(Math.abs(self.posX - player.posX) < 20 ? 2 : -4), -1, -1, -1, -1, -1}, self);

                          else
                                applyCommands(new int[]{(Math.abs(self.posX - player.posX) < 20 ? 2 : -3), -1, -1, -1, -1, -1}, self);

                        }
                }
                break;
      }
    }
}
