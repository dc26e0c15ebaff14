/** The result panel's colours; entry i goes with palette i of image group 79. */
public final class Palette {
    public static final int[] colors = { 6540300 };
}
