package ObnoRix.ZIP;

/**
 * Helpers shared by the archive classes.
 */
public class SBArcBase
{
    protected static long FTickCount = 0;

    /**
     * Counts the operations run in evaluation mode.
     */
    public static void tickCounter()
    {
        FTickCount++;
    }
}
