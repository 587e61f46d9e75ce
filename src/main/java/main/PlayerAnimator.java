/*
 * Runs one combatant's animation state machine, with its attacks, knockback, death sequence and
 * hit box. Types below 2 read attack input, and higher types take their next move from the ai
 * field. tick is the per-frame entry: it updates the idle and combo timers, advances the effect
 * shots, steps the frame table through advanceFrame, applies any buffered request, handles the
 * dying state and rebuilds the hit box. Every state change goes through setState, which restarts
 * the frame sequence. Attack states also go through setStateWithIndex, which reads the shared
 * animTable to heal and to launch shots. The frameRules rows pick the state that follows when a
 * sequence runs out.
 */
package main;

import unnamed.Actor;
import unnamed.Input;
import unnamed.TileMath;

/**
 * Position, facing, frames, drawX/drawY, the box fields and drawEnabled come from Actor and are
 * read and written here directly.
 */
public final class PlayerAnimator extends Actor {
  /**
   * Used only for types 2 and above. advanceFrame calls think while walking, and reads commands
   * and pendingQueue when a sequence ends.
   */
  MonsterAI ai;
  private Stage game;
  /**
   * Replaced by a new effect each time an attack has a shot kind of 0 or more. tick advances it,
   * and the AI queue waits until it stops playing.
   */
  EffectPlayer currentShot;
  /**
   * Started only by shot kinds 4 and 6, together with currentShot and the next two fields. tick
   * advances each one that is non-null.
   */
  EffectPlayer leftShot;
  EffectPlayer rightShot;
  EffectPlayer upShot;
  boolean flagA;
  /**
   * Counted down once per tick after the dying hit timer reaches 0, and finished is set when it is
   * exhausted.
   */
  short recoverCounter;
  boolean finished;
  /**
   * When true, no unit is spawned through hitListener when this actor dies.
   */
  boolean hidden;
  /**
   * Counts down while in state 9. The tick where it equals 10 reports the defeat, and even values
   * up to 10 blink the sprite.
   */
  short hitTimer;
  /**
   * Holds the state whose sequence last ended, so that a combo branch fires only once in a row.
   */
  byte lastState;
  byte state;
  byte type;
  byte level;
  /**
   * Passed to commitHit together with baseX when the hit timer reaches 10.
   */
  byte subPhase;
  int baseX;
  int baseY;
  int targetX;
  int damage;
  int power;
  int maxHealth;
  int energy;
  byte flashTime;
  int health;
  int timer;
  /**
   * Byte default 0, and reset to -1 after each apply, so -1 means nothing is queued.
   */
  private byte pendingState;
  /**
   * Starts false, so every queueState call is ignored until applyQueuedState has run once.
   */
  private boolean queueOpen;
  /**
   * Indexed [state][frameIndex]. Element 0 is the frame id. Rows longer than 1 also carry an x
   * shift in element 1 and a jumpOffset shift in element 2.
   */
  byte[][][] frameTable;
  /**
   * Indexed by state. Element 0 is the next state, and elements 1 and 2 equal to 1 mean bounds and
   * hold for setState.
   */
  private byte[][] frameRules;
  /**
   * Row of animTable[type] for the current attack. Column 1 gives the step code and column 2 the
   * shot kind.
   */
  private byte hitIndex;
  byte attackPhase;
  byte comboCount;
  /**
   * In idle states it counts up to 7 before the attack phase is cleared. It is set to 10 in
   * non-attack states, so the clear happens right after returning to idle.
   */
  private byte idleTimer;
  boolean attacking;
  boolean guarding;
  byte weaponType;
  boolean hitLock;
  boolean canAct;
  boolean locked;
  byte stepCode;
  byte airMode;
  /**
   * Counts how many times a state 7 sequence has ended, up to 2, before a counterattack replaces
   * the next one.
   */
  private byte hitCount;
  boolean waiting;
  boolean moving;
  /**
   * Horizontal push per frame in slide mode. It decays by 4 while above 4, then by 1 down to 0.
   */
  private int slideSpeed;
  /**
   * Subtracted from slideJerk every slide frame, so the vertical step shrinks and finally turns
   * negative.
   */
  private int slideDecel;
  /**
   * Added to jumpOffset every slide frame.
   */
  private int slideJerk;

  /**
   * frameTable, frameRules and, for types 2 and above, ai must be assigned before the first tick,
   * because advanceFrame dereferences them unconditionally.
   */
  public PlayerAnimator(Stage game) {
     super();
     this.game = game;
  }

  /**
   * Must be set before any sequence runs out. Every end-of-sequence branch in advanceFrame indexes
   * these rows by state.
   */
  final void setFrameRules(byte[][] rules) {
     this.frameRules = rules;
  }

  /**
   * Keeps only the first request in each cycle. Later calls are dropped until applyQueuedState
   * reopens the queue.
   */
  final void queueState(byte next) {
     if(this.queueOpen) {
        this.pendingState = next;
        this.queueOpen = false;
     }

  }

  /**
   * Reopens the queue first, so a request made during the next tick is accepted. It then turns the
   * pending code into a concrete state.
   */
  final void applyQueuedState() {
     this.queueOpen = true;
     switch(this.pendingState) {
     case 0:
        if(this.state != 0) {
           this.setState((byte)0, false, true);
        }
        break;
     case 1:
        this.setState((byte)1, false, true);
        break;
     case 2:
        // The attack request picks its state from attackPhase. For example, phase 1 becomes state
        // 16 with hitIndex 1. For a phase outside 0..3 the state is unchanged, but the flags below
        // are still set.
        switch(this.attackPhase) {
        case 0:
           this.setStateWithIndex((byte)2, 0);
           break;
        case 1:
           this.setStateWithIndex((byte)16, 1);
           break;
        case 2:
           this.setStateWithIndex((byte)17, 2);
           break;
        case 3:
           this.setStateWithIndex((byte)19, 3);
        }

        this.idleTimer = 0;
        this.attacking = true;
        this.guarding = false;
        break;
     case 10:
        // Types 0, 6 and 11 enter state 10 without the attack setup and its shots. All other types
        // go through setStateWithIndex with row 4.
        if(this.type != 6 && this.type != 11 && this.type != 0) {
           this.setStateWithIndex((byte)10, 4);
        } else {
           this.setState((byte)10, false, true);
        }
        break;
     case 11:
        this.setState((byte)11, false, true);
        break;
     case 12:
        // Only type 0 takes state 12 as a plain state. Every other type uses attack row 5.
        if(this.type == 0) {
           this.setState((byte)12, false, true);
        } else {
           this.setStateWithIndex((byte)12, 5);
        }
        break;
     case 14:
        this.setStateWithIndex((byte)14, 6);
     }

     // Cleared so that the next call does nothing unless a new request arrives.
     this.pendingState = -1;
  }

  final void setIdle() {
     if(this.state != 1) {
        this.queueState((byte)1);
     }

  }

  /**
   * Restarts the sequence at frame 0, and sets canAct false and locked true on every change.
   * bounds and hold go straight into the inherited hasBounds and holdFrame.
   */
  final void setState(byte newState, boolean bounds, boolean hold) {
     this.hasBounds = bounds;
     this.holdFrame = hold;
     this.frameIndex = 0;
     this.canAct = false;
     this.locked = true;
     switch(newState) {
     case 0:
        // Outside scene mode, entering idle stops any slide and movement. The base height is 20
        // for types 6 and 11 and 0 for the others.
        if(this.game.mode != Stage.SCENE) {
           this.slideSpeed = 0;
           this.slideDecel = 0;
           this.slideJerk = 0;
           this.hitLock = false;
           if(this.type != 6 && this.type != 11) {
              this.jumpOffset = 0;
           } else {
              this.jumpOffset = 20;
           }

           // The attack phase survives a return to idle only while guarding.
           if(!this.guarding) {
              this.attackPhase = 0;
           }

           this.speedX = 0;
           this.speedY = 0;
        }

        this.state = 0;
        break;
     case 1:
        this.hitLock = false;
        this.state = newState;
        if(this.game.mode != Stage.SCENE) {
           if(this.type != 6 && this.type != 11) {
              this.jumpOffset = 0;
           } else {
              this.jumpOffset = 20;
           }
        }
        break;
     case 8:
        // Types above 6 entering state 8 make the hero status invincible for a timer of 10, and
        // record this type as lastSkill.
        if(this.type > 6) {
           this.game.heroStatus.invincible = true;
           this.game.heroStatus.invincibleTimer = 10;
           this.game.heroStatus.comboStep = 0;
           this.game.heroStatus.powerUp = true;
           this.game.levelData.lastSkill = this.type;
        }

        this.state = newState;
        break;
     case 9:
        // The state 8 effects are undone on death only if this same type set them and powerUp is
        // still on, so another actor's death leaves them alone.
        if(this.type > 6 && this.type == this.game.levelData.lastSkill && this.game.heroStatus.powerUp) {
           this.game.levelData.lastSkill = -1;
           this.game.heroStatus.powerUp = false;
           this.game.heroStatus.invincible = false;
           this.game.heroStatus.invincibleTimer = 0;
           this.game.heroStatus.comboStep = 0;
        }

        this.state = newState;
        break;
     default:
        this.state = newState;
     }

     // The absolute value lets a negative state read the same frame row as its positive
     // counterpart.
     this.frame = this.frameTable[Math.abs(this.state)][this.frameIndex][0];
  }

  // Enters an attack state and spawns the shots configured for that attack.
  private void setStateWithIndex(byte newState, int index) {
     // Attack states always start with bounds and hold set.
     this.setState(newState, true, true);
     this.hitIndex = (byte)index;
     // Type 0 rewrites step codes in the shared animTable before reading its own row, so the edits
     // persist for later attacks. For example, weaponType 2 sets row 1 to 0 and row 2 to 6.
     // weaponType 3 with comboCount 1 zeroes rows 1 to 3 and sets row 7 to 1.
     if(this.type == 0) {
        switch(this.weaponType) {
        case 1:
           this.game.levelData.animTable[this.type][1][1] = 6;
           break;
        case 2:
           this.game.levelData.animTable[this.type][1][1] = 0;
           this.game.levelData.animTable[this.type][2][1] = 6;
           break;
        case 3:
           switch(this.comboCount) {
           case 0:
              this.game.levelData.animTable[this.type][1][1] = 0;
              this.game.levelData.animTable[this.type][2][1] = 0;
              this.game.levelData.animTable[this.type][3][1] = 6;
              break;
           case 1:
              this.game.levelData.animTable[this.type][1][1] = 0;
              this.game.levelData.animTable[this.type][2][1] = 0;
              this.game.levelData.animTable[this.type][3][1] = 0;
              this.game.levelData.animTable[this.type][7][1] = 1;
              break;
           case 2:
              this.game.levelData.animTable[this.type][1][1] = 0;
              this.game.levelData.animTable[this.type][2][1] = 0;
              this.game.levelData.animTable[this.type][3][1] = 0;
              this.game.levelData.animTable[this.type][7][1] = 0;
              this.game.levelData.animTable[this.type][8][1] = 1;
           }
        }
     }

     this.stepCode = (byte)this.game.levelData.animTable[this.type][this.hitIndex][1];
     // A step code of -1 heals. Type 3 gains 30% of maxHealth and types 7 to 9 gain 20%. With
     // maxHealth 200 that is 200*3/10 = 60 or (200<<1)/10 = 40, clamped at 200.
     if(this.type == 3 && this.stepCode == -1) {
        this.health += this.maxHealth * 3 / 10;
        if(this.health >= this.maxHealth) {
           this.health = this.maxHealth;
        }
     } else if((this.type == 7 || this.type == 8 || this.type == 9) && this.stepCode == -1) {
        this.health += (this.maxHealth << 1) / 10;
        if(this.health >= this.maxHealth) {
           this.health = this.maxHealth;
        }
     }

     // A shot kind of -1 or below launches nothing, and currentShot then keeps its previous
     // effect.
     byte shotKind = (byte)this.game.levelData.animTable[this.type][this.hitIndex][2];
     if(shotKind > -1) {
        this.currentShot = new EffectPlayer(this.frames, this.sheetId, this.game.levelData, this.sprites);
        int shotX;
        // Kind 0 never calls start. The stage 13 value of 20 applies only when difficulty[1] is
        // not 1, 2 or 3, which override it with 15, 20 or 25. Every unused slot is then spawned
        // with a 1-based index.
        if(shotKind == 0) {
           this.currentShot.mirrored = !this.facingRight;
           if(this.game.stageId == 13) {
              this.currentShot.pendingSlots = 20;
           }

           if(this.game.levelData.difficulty[1] == 1) {
              this.currentShot.pendingSlots = 15;
           } else if(this.game.levelData.difficulty[1] == 2) {
              this.currentShot.pendingSlots = 20;
           } else if(this.game.levelData.difficulty[1] == 3) {
              this.currentShot.pendingSlots = 25;
           }

           for(int slot = 0; slot < this.currentShot.slotUsed.length; ++slot) {
              if(!this.currentShot.slotUsed[slot]) {
                 this.currentShot.spawnSlot(slot + 1, this.game.screen);
              }
           }

           this.currentShot.spawning = true;
           this.currentShot.finished = true;
           return;
        }

        if(shotKind == 1) {
           // Kinds 1 and 5 land on the player's current position at ground height, whatever the
           // caster's facing.
           this.currentShot.start(this.currentShot.kindTable[shotKind][0], this.type, this.hitIndex, this.game.levelData.player.posX, 0, this.game.levelData.player.posY, !this.facingRight, this.game.levelData.animTable);
           return;
        }

        if(shotKind == 2) {
           // The x offset from kindTable is mirrored with facing. The y value is posY + 1,
           // presumably so the shot sorts just in front of the caster.
           shotX = this.facingRight?this.posX + this.currentShot.kindTable[shotKind][1]:this.posX - this.currentShot.kindTable[shotKind][1];
           this.currentShot.start(this.currentShot.kindTable[shotKind][0], this.type, this.hitIndex, shotX, this.jumpOffset + this.currentShot.kindTable[shotKind][2], this.posY + 1, !this.facingRight, this.game.levelData.animTable);
           return;
        }

        // Kind 3 is placed exactly like kind 2 and differs only in the kindTable row it reads.
        if(shotKind == 3) {
           shotX = this.facingRight?this.posX + this.currentShot.kindTable[shotKind][1]:this.posX - this.currentShot.kindTable[shotKind][1];
           this.currentShot.start(this.currentShot.kindTable[shotKind][0], this.type, this.hitIndex, shotX, this.jumpOffset + this.currentShot.kindTable[shotKind][2], this.posY + 1, !this.facingRight, this.game.levelData.animTable);
           return;
        }

        // All four shots share the offset from kindTable row 4. For example, posX 100 with an
        // offset of 30 puts each at x 130 facing right or 70 facing left. Only currentShot sits at
        // posY - 1, and the other three use animation ids 12 to 14 at posY + 1.
        if(shotKind == 4) {
           shotX = this.facingRight?this.posX + this.currentShot.kindTable[shotKind][1]:this.posX - this.currentShot.kindTable[shotKind][1];
           this.currentShot.start(this.currentShot.kindTable[shotKind][0], this.type, this.hitIndex, shotX, this.jumpOffset + this.currentShot.kindTable[shotKind][2], this.posY - 1, !this.facingRight, this.game.levelData.animTable);
           shotX = this.facingRight?this.posX + this.currentShot.kindTable[shotKind][1]:this.posX - this.currentShot.kindTable[shotKind][1];
           this.leftShot.start(12, this.type, this.hitIndex, shotX, this.jumpOffset + this.currentShot.kindTable[shotKind][2], this.posY + 1, !this.facingRight, this.game.levelData.animTable);
           shotX = this.facingRight?this.posX + this.currentShot.kindTable[shotKind][1]:this.posX - this.currentShot.kindTable[shotKind][1];
           this.rightShot.start(13, this.type, this.hitIndex, shotX, this.jumpOffset + this.currentShot.kindTable[shotKind][2], this.posY + 1, !this.facingRight, this.game.levelData.animTable);
           shotX = this.facingRight?this.posX + this.currentShot.kindTable[shotKind][1]:this.posX - this.currentShot.kindTable[shotKind][1];
           this.upShot.start(14, this.type, this.hitIndex, shotX, this.jumpOffset + this.currentShot.kindTable[shotKind][2], this.posY + 1, !this.facingRight, this.game.levelData.animTable);
           return;
        }

        if(shotKind == 5) {
           this.currentShot.start(this.currentShot.kindTable[shotKind][0], this.type, this.hitIndex, this.game.levelData.player.posX, 0, this.game.levelData.player.posY, !this.facingRight, this.game.levelData.animTable);
           return;
        }

        if(shotKind == 6) {
           // Kind 6 starts four shots at the caster's own position with animation ids 8 to 11. The
           // first two are at posY + 1 and the last two at posY.
           this.currentShot.start(8, this.type, this.hitIndex, this.posX, this.jumpOffset, this.posY + 1, !this.facingRight, this.game.levelData.animTable);
           this.leftShot.start(9, this.type, this.hitIndex, this.posX, this.jumpOffset, this.posY + 1, !this.facingRight, this.game.levelData.animTable);
           this.rightShot.start(10, this.type, this.hitIndex, this.posX, this.jumpOffset, this.posY, !this.facingRight, this.game.levelData.animTable);
           this.upShot.start(11, this.type, this.hitIndex, this.posX, this.jumpOffset, this.posY, !this.facingRight, this.game.levelData.animTable);
        }
     }

  }

  /**
   * Setting moving switches advanceFrame into slide mode until jumpOffset falls to 0 or below.
   */
  public final void setSlide(int speed, int decel, int jerk) {
     this.moving = true;
     this.slideSpeed = speed;
     this.slideDecel = decel;
     this.slideJerk = jerk;
  }

  public final void advanceFrame() {
     if(this.moving) {
        // While sliding, a one-frame state holds its only frame. Longer sequences play through and
        // then follow frameRules.
        if(this.frameTable[this.state].length == 1) {
           this.frame = this.frameTable[this.state][0][0];
        } else if(this.frameIndex < this.frameTable[this.state].length) {
           this.frame = this.frameTable[this.state][this.frameIndex][0];
           ++this.frameIndex;
        } else {
           this.setState(this.frameRules[this.state][0], this.frameRules[this.state][1] == 1, this.frameRules[this.state][2] == 1);
        }

        if(this.facingRight) {
           // Example: a speed of 10 moves 10, 6, 2 and 1 pixels on successive frames, then stops.
           this.posX += this.slideSpeed;
           if(this.slideSpeed > 4) {
              this.slideSpeed -= 4;
           } else if(this.slideSpeed > 0) {
              --this.slideSpeed;
           } else {
              this.slideSpeed = 0;
           }
        } else {
           this.posX -= this.slideSpeed;
           if(this.slideSpeed > 4) {
              this.slideSpeed -= 4;
           } else if(this.slideSpeed > 0) {
              --this.slideSpeed;
           } else {
              this.slideSpeed = 0;
           }
        }

        // The height gains the current jerk before the jerk is reduced. With jerk 10 and decel 2
        // the height rises by 10, 8, 6 and so on, then falls.
        this.jumpOffset += this.slideJerk;
        this.slideJerk -= this.slideDecel;
        // Landing ends the slide. It sets playerDead with a fresh deadTimer and moves on by
        // frameRules, even for a one-frame state.
        if(this.jumpOffset <= 0) {
           this.game.levelData.playerDead = true;
           this.game.levelData.deadTimer = 0;
           this.moving = false;
           this.jumpOffset = 0;
           this.slideSpeed = 0;
           this.slideDecel = 0;
           this.slideJerk = 0;
           this.setState(this.frameRules[this.state][0], this.frameRules[this.state][1] == 1, this.frameRules[this.state][2] == 1);
           return;
        }
     } else if(this.frameIndex < this.frameTable[this.state].length) {
        // Movement rows shift x against the facing direction, so a positive value moves the actor
        // backward, and they change the height directly.
        if(this.frameTable[this.state][this.frameIndex].length > 1) {
           if(this.facingRight) {
              this.posX -= this.frameTable[this.state][this.frameIndex][1];
           } else {
              this.posX += this.frameTable[this.state][this.frameIndex][1];
           }

           this.jumpOffset += this.frameTable[this.state][this.frameIndex][2];
        } else {
           switch(this.state) {
           case 1:
              if(this.type < 2) {
                 // Types 0 and 1 walk at half speed once cleared[1] is set. Integer division drops
                 // the remainder, so a speed of 1 or -1 gives no movement.
                 if(this.game.levelData.cleared[1]) {
                    this.posX += this.speedX / 2;
                    this.posY += this.speedY / 2;
                 } else {
                    this.posX += this.speedX;
                    this.posY += this.speedY;
                 }
              } else {
                 this.posX += this.speedX;
                 this.posY += this.speedY;
                 if(this.game.mode != Stage.SCENE) {
                    // For types of 2 and above, the AI decides the next move each walking
                    // frame, except in mode 11.
                    this.ai.think(this.game.levelData.player, this);
                 }
              }
           }
        }

        // The row just applied is drawn, and frameIndex then points at the next row. Reaching the
        // length sends the next call to the end-of-sequence branch.
        this.frame = this.frameTable[this.state][this.frameIndex][0];
        // The shake calls get a second argument that follows frameIndex 1 to 3 for type 1 (3, -2,
        // 0) and frameIndex 1 to 4 for weapon 2 of type 0 (2, 0, 2, 0).
        if(this.type == 1) {
           if(this.state == 17) {
              if(this.frameIndex == 1) {
                 this.game.screen.shake(0, 3);
              } else if(this.frameIndex == 2) {
                 this.game.screen.shake(0, -2);
              } else if(this.frameIndex == 3) {
                 this.game.screen.shake(0, 0);
              }
           }
        } else if(this.type == 0 && this.weaponType == 2 && this.state == 17) {
           if(this.frameIndex == 1) {
              this.game.screen.shake(0, 2);
           } else if(this.frameIndex == 2) {
              this.game.screen.shake(0, 0);
           } else if(this.frameIndex == 3) {
              this.game.screen.shake(0, 2);
           } else if(this.frameIndex == 4) {
              this.game.screen.shake(0, 0);
           }
        }

        ++this.frameIndex;
        if(this.game.mode == Stage.SCENE) {
           // Looping states wrap around in this mode.
           switch(this.state) {
           // Each case falls through to the return, so in scene mode advanceFrame never reaches
           // the end-of-sequence branch, and non-looping states rest past their last row.
           case 0:
           case 1:
           case 9:
           case 12:
           case 13:
              if(this.frameIndex >= this.frameTable[this.state].length) {
                 this.frameIndex = 0;
              }
           default:
              return;
           }
        }
     } else {
        // Holding or pressing attack as a sequence ends buffers the next combo step. State 17
        // branches once into state 10 for weapon 2, and state 19 asks for state 12 only when
        // comboCount is 0.
        if(this.type < 2 && this.canAct && (Input.isDown(Stage.ATTACK) || Input.wasPressed(Stage.ATTACK))) {
           switch(this.state) {
           case 2:
           case 16:
              this.queueState((byte)2);
              break;
           case 17:
              if(this.lastState != 17 && this.weaponType == 2 && this.type == 0) {
                 this.lastState = this.state;
                 this.queueState((byte)10);
              } else {
                 this.queueState((byte)2);
              }
              break;
           case 19:
              if(this.lastState != 19 && this.comboCount == 0 && this.type == 0) {
                 this.queueState((byte)12);
              }
           }
        }

        if(this.canAct && this.type == 0) {
           // For type 0, states 19 and 20 chain into 20 and 21 when comboCount exceeds 0 and 1.
           // These paths return without updating lastState or playing the new state's first frame
           // this tick.
           if(this.state == 19) {
              if(this.comboCount > 0) {
                 this.setStateWithIndex((byte)20, 7);
                 return;
              }

              this.lastState = this.state;
              this.setState(this.frameRules[this.state][0], this.frameRules[this.state][1] == 1, this.frameRules[this.state][2] == 1);
           } else if(this.state == 20) {
              if(this.comboCount > 1) {
                 this.setStateWithIndex((byte)21, 8);
                 return;
              }

              this.lastState = this.state;
              this.setState(this.frameRules[this.state][0], this.frameRules[this.state][1] == 1, this.frameRules[this.state][2] == 1);
           } else {
              this.lastState = this.state;
              this.setState(this.frameRules[this.state][0], this.frameRules[this.state][1] == 1, this.frameRules[this.state][2] == 1);
           }
        } else {
           this.lastState = this.state;
           byte nextState;
           boolean bounds;
           boolean hold;
           if(this.type <= 1) {
              // For types 0 and 1, cleared[0] overrides frameRules and sends every finished
              // sequence to state 11.
              if(this.game.levelData.cleared[0]) {
                 nextState = 11;
                 bounds = false;
                 hold = true;
              } else {
                 nextState = this.frameRules[this.state][0];
                 bounds = this.frameRules[this.state][1] == 1;
                 hold = this.frameRules[this.state][2] == 1;
              }

              this.setState(nextState, bounds, hold);
           } else {
              if(this.type == 12 && this.state == 14 && this.game.levelData.bossPhase == 0) {
                 this.game.levelData.bossPhase = 1;
              }

              // Pending AI commands take priority. The next command is advanced, and this
              // tick's frame update is skipped.
              if(this.ai.commands[1] != -1) {
                 this.ai.advance(this.game.levelData.player, this);
                 return;
              }

              // The AI command is marked consumed. A queued AI action waits while currentShot is
              // still playing. Returning leaves frameIndex at the end, so the same check runs on
              // the next tick.
              this.ai.commands[0] = -1;
              if(this.ai.pendingQueue[1] != -1) {
                 if(this.currentShot != null) {
                    if(!this.currentShot.playing) {
                       this.ai.advanceQueue(this.game.levelData.player, this);
                       return;
                    }
                 } else {
                    this.ai.advanceQueue(this.game.levelData.player, this);
                 }

                 return;
              }

              this.ai.pendingQueue[0] = -1;
              // Outside states 2, 3, 7, 8 and 9, a finished sequence returns to idle, except for
              // type 6, which follows frameRules. These returns skip the recursive frame step.
              if(this.state != 9 && this.state != 3 && this.state != 7 && this.state != 2 && this.state != 8) {
                 if(this.type != 6) {
                    this.setState((byte)0, false, true);
                    return;
                 }

                 this.setState(this.frameRules[this.state][0], this.frameRules[this.state][1] == 1, this.frameRules[this.state][2] == 1);
                 return;
              } else if((this.type > 6 || this.type > 1 && this.level == 3) && this.state == 7) {
                 if(this.hitCount < 2) {
                    ++this.hitCount;
                    this.setState(this.frameRules[this.state][0], this.frameRules[this.state][1] == 1, this.frameRules[this.state][2] == 1);
                 } else {
                    switch(this.type) {
                    case 7:
                    case 8:
                    case 9:
                    case 12:
                    case 13:
                       this.setStateWithIndex((byte)2, 0);
                       this.hitCount = 0;
                       break;
                    case 10:
                    case 11:
                       this.setStateWithIndex((byte)12, 5);
                       this.hitCount = 0;
                       break;
                    default:
                       this.setStateWithIndex((byte)2, 0);
                       this.hitCount = 0;
                    }
                 }

                 this.advanceFrame();
                 return;
              } else {
                 this.setState(this.frameRules[this.state][0], this.frameRules[this.state][1] == 1, this.frameRules[this.state][2] == 1);
              }
           }
        }

        // Steps again so the new state's first row is applied in the same tick. setState has reset
        // frameIndex to 0, so this normally recurses only once.
        this.advanceFrame();
     }
  }

  final void tick() {
     // Example: after an attack, whose request zeroed idleTimer, the idle ticks count 0 up to 7,
     // and the eighth idle tick clears attackPhase. Non-attack states set the timer to 10, so that
     // clear comes on the first idle tick.
     if(this.state != 0 && this.state != 1) {
        if(this.state != 2 && this.state != 16 && this.state != 17 && this.state != 19) {
           this.idleTimer = 10;
           this.attackPhase = 0;
           this.attacking = false;
        }
     } else if(this.idleTimer < 7) {
        ++this.idleTimer;
     } else {
        this.attackPhase = 0;
        this.attacking = false;
     }

     if(this.currentShot != null) {
        this.currentShot.advance();
     }

     if(this.leftShot != null) {
        this.leftShot.advance();
     }

     if(this.rightShot != null) {
        this.rightShot.advance();
     }

     if(this.upShot != null) {
        this.upShot.advance();
     }

     // The queued request is applied after the frame step, so it overrides whatever state the
     // finished sequence chose.
     this.advanceFrame();
     this.applyQueuedState();
     // Dying: blink while the hit timer runs down, then remove the actor and update progress.
     if(this.state == 9) {
        // Each dying tick cancels the air mode, hit lock and frame hold, so a death knockback
        // never keeps a held frame.
        this.airMode = -1;
        this.hitLock = false;
        this.holdFrame = false;
        if(this.hitTimer > 0) {
           if(this.type > 1) {
              // Both branches do the same thing, so the defeat is reported exactly once per death,
              // on the tick where hitTimer is 10. A timer that starts below 10 skips the report.
              if(this.hitTimer == 10 && this.type != 3) {
                 this.game.queueEvent((byte)0, new short[]{this.type, this.level, 1});
                 this.game.levelData.flush();
                 this.game.levelData.commitHit(this.subPhase, this.baseX);
              } else if(this.type == 3 && this.hitTimer == 10) {
                 this.game.queueEvent((byte)0, new short[]{this.type, this.level, 1});
                 this.game.levelData.flush();
                 this.game.levelData.commitHit(this.subPhase, this.baseX);
              }
           }

           // Even timer values up to 10 hide the sprite and odd ones show it, giving a blink: 10
           // hidden, 9 shown, 8 hidden. Type 3 stays visible.
           if(this.hitTimer % 2 < 1 && this.type != 3 && this.hitTimer <= 10) {
              this.drawEnabled = false;
           } else {
              this.drawEnabled = true;
           }

           --this.hitTimer;
        } else if(this.type > 1) {
           // In phase 2 of stage 13, type 5 starts a stage transition, and other types only vanish
           // and spawn a unit without committing a hit.
           if(this.game.stageId == 13 && Stage.phase == 2) {
              if(this.type == 5) {
                 this.game.nextPhase = Stage.TRANSITION;
                 this.game.requestAction(Stage.TRANSITION);
              } else {
                 this.drawEnabled = false;
                 if(!this.hidden) {
                    this.game.levelData.hitListener.spawnUnit(this, this.posX, this.jumpOffset, this.posY);
                 }
              }
           } else {
              this.game.levelData.commitHit(this.type, this.level);
              if(!this.hidden) {
                 this.game.levelData.hitListener.spawnUnit(this, this.posX, this.jumpOffset, this.posY);
              }

              this.drawEnabled = false;
              // In the matching boss-mode round the actor finishes at once. Otherwise
              // recoverCounter delays finished by one tick per remaining count.
              if(!this.game.storyMode && this.game.levelData.bossMode && this.game.comboTable[0] == 2 && this.game.comboTable[3] > 0 && Stage.phase == this.game.roundTable[2]) {
                 this.recoverCounter = 0;
                 this.finished = true;
              } else if(this.recoverCounter > 0) {
                 --this.recoverCounter;
              } else {
                 this.finished = true;
              }
           }

           if(this.type > 6 && !this.game.heroAlive()) {
              this.game.uiState.hudVisible = false;
           }

           // In story mode, clearing all enemies moves ActionState forward to a step chosen by
           // bossIndex, and never moves it back. For example, bossIndex 2 with currentStep 9 sets
           // both fields to 11. Index 5 instead arms bossSpawned and a bossTimer of 2, once.
           if(this.game.storyMode && this.game.levelData.remainingEnemies == 0) {
              if(this.game.bossIndex == 0 && ActionState.currentStep < 6 && this.game.unitCounts[0] != 2) {
                 ActionState.currentStep = 6;
                 ActionState.requestedStep = 6;
              } else if(this.game.bossIndex == 1 && ActionState.currentStep < 8) {
                 ActionState.currentStep = 8;
                 ActionState.requestedStep = 8;
              } else if(this.game.bossIndex == 2 && ActionState.currentStep < 11) {
                 ActionState.currentStep = 11;
                 ActionState.requestedStep = 11;
              } else if(this.game.bossIndex == 3 && ActionState.currentStep < 13) {
                 ActionState.currentStep = 13;
                 ActionState.requestedStep = 13;
              } else if(this.game.bossIndex == 4 && ActionState.currentStep < 16) {
                 ActionState.currentStep = 16;
                 ActionState.requestedStep = 16;
              } else if(this.game.bossIndex == 5 && !this.game.bossSpawned) {
                 this.game.bossSpawned = true;
                 this.game.bossTimer = 2;
              } else if(this.game.bossIndex == 6 && ActionState.currentStep < 21) {
                 ActionState.currentStep = 21;
                 ActionState.requestedStep = 21;
              } else if(this.game.bossIndex == 7 && ActionState.currentStep < 25) {
                 ActionState.currentStep = 25;
                 ActionState.requestedStep = 25;
              }

              // The HUD is hidden only when no step has been requested and bossIndex is not 5.
              // Otherwise the stage is sent through a transition into scene mode.
              if(ActionState.requestedStep == -1 && this.game.bossIndex != 5) {
                 this.game.uiState.hudVisible = false;
              } else {
                 this.game.uiState.hudVisible = true;
                 this.game.nextPhase = Stage.SCENE;
                 this.game.exiting = false;
                 this.game.requestAction(Stage.TRANSITION);
              }
           }
        } else {
           // Types 0 and 1 finishing their death show the panel with stageResult 3 instead of
           // removing themselves.
           this.game.uiState.showPanel = true;
           this.game.stageResult = 3;
           this.game.uiState.hudVisible = false;
        }
     }

     // Recompute the hit box from the current frame.
     // Frames below -1 have no hit box. A first frame row of all zeros also means no box.
     if(this.frame >= -1) {
        // The stored frame is replaced by its absolute value, so -1 is drawn and boxed as frame 1
        // from here on.
        this.frame = Math.abs(this.frame);
        if(this.frames[this.frame][0][0] == 0 && this.frames[this.frame][0][1] == 0 && this.frames[this.frame][0][2] == 0 && this.frames[this.frame][0][3] == 0) {
           this.hasBounds = false;
        } else {
           // Facing left mirrors the box around drawX. For example, drawX 100 with row offsets 5
           // and 20 spans 105..120 facing right and 80..95 facing left. drawX and drawY are the
           // values the last draw call set.
           if(this.facingRight) {
              this.boxLeft = this.drawX + this.frames[this.frame][0][0];
              this.boxRight = this.drawX + this.frames[this.frame][0][2];
           } else {
              this.boxLeft = this.drawX - this.frames[this.frame][0][2];
              this.boxRight = this.drawX - this.frames[this.frame][0][0];
           }

           this.boxTop = this.frames[this.frame][0][1] + this.drawY;
           this.boxBottom = this.frames[this.frame][0][3] + this.drawY;
           // Type 0 gets box type 15 and type 1 gets 17. Types 3, 10 and 13 also get 15, and all
           // other types get 10.
           if(this.type < 2) {
              if(this.type == 1) {
                 this.boxType = 17;
              } else {
                 this.boxType = 15;
              }
           } else if(this.type != 10 && this.type != 13 && this.type != 3) {
              this.boxType = 10;
           } else {
              this.boxType = 15;
           }

           this.hasBounds = true;
        }
     } else {
        this.hasBounds = false;
     }

     if(!this.hasBounds) {
        // An actor without bounds keeps a zero box of type 0 rather than a stale one.
        this.boxLeft = 0;
        this.boxRight = 0;
        this.boxBottom = 0;
        this.boxTop = 0;
        this.boxType = 0;
     }

     this.updateBox();
  }

  public final void draw(TileMath canvas) {
     if(this.drawEnabled) {
        // Types above 1 that are not dying get a health bar outside scene mode and a name label
        // from labels[type][level]. Level 3 uses a different last color argument unless the type
        // is 6.
        if(this.type > 1 && this.state != 9) {
           if(this.game.mode != Stage.SCENE) {
              this.game.levelData.drawHealth(this.posX, this.barWidth, this.health, this.maxHealth);
           }

           if(this.type != 6) {
              if(this.level == 3) {
                 this.game.screen.drawLabel(this.game.levelData.labels[this.type][this.level], this.game.screen.screenX(this.posX), this.game.screen.screenY(this.textY) - 5, 33, 16777215, 16711680);
              } else {
                 this.game.screen.drawLabel(this.game.levelData.labels[this.type][this.level], this.game.screen.screenX(this.posX), this.game.screen.screenY(this.textY) - 5, 33, 16777215, 255);
              }
           } else {
              this.game.screen.drawLabel(this.game.levelData.labels[this.type][this.level], this.game.screen.screenX(this.posX), this.game.screen.screenY(this.textY) - 5, 33, 16777215, 255);
           }
        }

        this.drawX = this.posX;
        // jumpOffset raises the sprite by lowering drawY, and tick reuses both values for the hit
        // box.
        this.drawY = this.posY - this.jumpOffset;

        // Part rows start at index 2. Row 0 holds the hit box corners read by tick, and row 1 is
        // not drawn here.
        for(int part = 2; part < this.frames[this.frame].length; ++part) {
           this.drawPart(canvas, this.frames[this.frame][part][0], this.frames[this.frame][part][1], this.drawX, this.frames[this.frame][part][2], this.drawY + this.frames[this.frame][part][3], this.facingRight);
        }

     }
  }

  public final void onHit(int lift, int pushSpeed, int fallRate, int unused, boolean hold) {
     // Only a dead actor that is not in air mode 2 is knocked back. It is lifted by lift, types
     // above 6 20 higher, and the slide always starts with an upward step of 10.
     if(this.health <= 0 && this.airMode != 2) {
        // The fourth parameter is ignored. Example: lift 15, pushSpeed 8, fallRate 2 from height 0
        // gives a height of 15, then 25, 33, 39, 43, 45, 45, 43 and so on, while x moves 8, 4, 3,
        // 2 and 1, until the height falls to 0 or below.
        this.setState((byte)8, false, hold);
        this.jumpOffset += lift;
        if(this.type > 6) {
           this.jumpOffset += 20;
        }

        this.setSlide(pushSpeed, fallRate, 10);
     }

  }
}
