/**
 * Constant tables indexed by callers: ignoredKeys lists the key codes keyPressed drops,
 * blockedPlatforms is empty, and the rest hold id lists and numeric sequences. menuItemTexts has
 * nine rows of two to seven ids, and the three menuItemPictures rows match the lengths of its
 * first three.
 */
public interface Tables
{
	public static final byte[] ignoredKeys = {-10, -12};
	public static final String[] blockedPlatforms =
	{

	};
	public static final int[][] menuItemTexts = {{6, 7, 9, 10, 11}, {6, 7, 8, 9, 10, 11}, {6, 7, 8, 118, 9, 10, 11}, {15, 16, 17, 18, 22, 12}, {499, 516, 533, 550, 19}, {13, 14}, {20, 21}, {44, 46, 47}, {44, 45, 46, 47}};

	public static final byte[][] menuItemPictures = {{27, 28, 30, 31, 32}, {27, 28, 29, 30, 31, 32}, {27, 28, 29, 29, 30, 31, 32}};

	public static final byte[] nextPieceBars = {6, 7, 8};

	public static final byte[] categoryStartFrames = {11, 17, 23, 29, 35};

	public static final byte[] categoryKeys = {1, 4, 5, 6, 3};

	public static final short[] rollStepTimes = {1000, 700, 300, 200, 100, 100};

	public static final byte[] roundPoints = {4, 6, 8, 10, 15};

	public static final int[] gameCHelpTexts = {81, 82, 83, 84, 85, 79, 80, 86};

	public static final int[] volumeStartFrames = {0, 4, 7, 11, 16};
}
