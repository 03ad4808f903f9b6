/*
 * Reports whether a timeout has passed since the last start(). State 0 means never started and
 * always gives false, 1 means running, and 2 means elapsed, which is reached the first time
 * isElapsed sees enough time pass.
 */
package app.consent;

public class StateTimer
{
    public boolean isElapsed(final long timeoutMillis)
    {
        if (state == STATE_IDLE)
        {
            return false;
        }
        if (state == 1)
        {
            // Once timeoutMillis has passed, later calls return true for any timeout until
            // start().
            if (System.currentTimeMillis() - startTime >= timeoutMillis)
            {
                state = 2;
                return true;
            }
            return false;
        }
        if (state == 2)
        {
            return true;
        }
        return false;
    }

    public void start()
    {
        // Calling start() again resets an elapsed timer back to running with a new start time.
        state = 1;
        startTime = System.currentTimeMillis();
    }

    private static final int STATE_IDLE = 0;
    private int state = StateTimer.STATE_IDLE;
    private long startTime = 0;
}
