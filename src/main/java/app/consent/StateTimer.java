package app.consent;

/**
 * States are 0 idle, 1 running and 2 elapsed.
 */
public class StateTimer
{
    public boolean isElapsed(final long p1)
    {
        if (state == 0)
        {
            return false;
        }
        if (state == 1)
        {
            // p1 is in milliseconds. Once it is reached, later calls return true for any p1 until
            // start().
            if (System.currentTimeMillis() - startTime >= p1)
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
        state = 1;
        startTime = System.currentTimeMillis();
    }

    private static final int STATE_IDLE = 0;
    private int state = StateTimer.STATE_IDLE;
    private long startTime = 0;
}
