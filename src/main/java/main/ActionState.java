package main;

/**
 * The cutscene state that ScriptPlayer sets, and the per-tick executor that applies it to the
 * map's actors and resumes the script once a step is done. LevelData fills in the listener calls
 * of the attack effects.
 */
public abstract class ActionState
{
    static int chapter;

    /** The furthest story step reached, and the one the story asks to play next (-1: none). */
    static int currentStep, requestedStep = -1;

    /** Ticks left on the blocking step; instant 0 lets the camera follow a move. */
    static int steps, instant;

    static byte actorIndex;

    static short stepX, stepY, stepZ;

    static boolean moving, flag, timed, ready;

    static short bubbleX, bubbleY;

    static int bubbleTime;

    static boolean bubbleActive;

    static byte[] swapIndexes = new byte[2];

    static boolean swapped;

    static byte[] targetIndexes = new byte[3];

    /** The map's actors. */
    PlayerAnimator[] monsters = new PlayerAnimator[0];

    /** A blow of the falling-rain skill lands. */
    abstract void onImpact();

    /** The last particle of the falling-rain skill is done. */
    abstract void onEffectEnd();

    /**
     * One tick of the blocking step: a move (x, height and depth steps), an action that runs until
     * the actor stands again (or at once when instant), a timed wait or a bubble's wait, a swap.
     */
    final void runActions()
    {
        // The bubble counts down on its own, whatever step is blocking, and goes away once its
        // time reaches 0.
        if (bubbleActive && --bubbleTime <= 0)
        {
            bubbleActive = false;
        }
        // A swap is checked first, so it resumes the script one tick later whatever the other
        // flags say.
        if (swapped)
        {
            swapped = false;
            resume();
        }
        else if (moving)
        {
            PlayerAnimator actor = monsters[actorIndex];
            actor.posX += stepX;
            actor.jumpOffset += stepY;
            actor.posY += stepZ;
            // The camera corner follows the move only when instant is 0, 120 left of the actor and
            // 160 above its drawn feet.
            if (instant == 0)
            {
                GameMIDlet.gameScreen.camera.moveTo(actor.posX - 120, actor.posY - actor.jumpOffset - 160);
            }
            if (--steps <= 0)
            {
                resume();
            }
        }
        else if (ready)
        {
            // An action waits for its ticks to run out and, unless instant, for the actor to be
            // back in state 0 or 1. steps keeps dropping below 0 while it waits.
            if (--steps <= 0 && (instant != 0 || monsters[actorIndex].state <= 1))
            {
                resume();
            }
        }
        else if (steps > 0)
        {
            if (timed)
            {
                monsters[actorIndex].facingRight = flag;
            }
            if (--steps == 0)
            {
                resume();
            }
        }
    }

    private static void resume()
    {
        // The flags are cleared before run(), so a step that run() starts can set them again
        // without being wiped.
        moving = false;
        ready = false;
        timed = false;
        ScriptPlayer.advance();
        ScriptPlayer.run();
    }
}
