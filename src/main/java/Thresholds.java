/**
 * Holds one shared ascending int array, filled once at class load.
 */
public final class Thresholds
{
    public static final int[] levels;
    
    static {
        levels = new int[] { 0, 10, 35, 50, 70 };
    }
}
