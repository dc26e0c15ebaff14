/*
 * Checks the falling-block rules by calling the piece and save routines directly on the board that
 * frame 13 of panel 34 builds, with the game loop held. The walled empty board is kept aside and
 * copied deeply, so locked cells never reach the walls. Fall steps are driven by posting tag 82
 * after closing the dispatcher frame. Save and load go through slot 1. The tests share GameSave's
 * static state, so they set the piece and placed count they rely on.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import org.junit.BeforeClass;
import org.junit.Test;

/** The falling-block game's rules, on the board the result panel builds (type 34, frame 13), with the loop held. */
public class FallingBlocksRulesTest {
    private static final byte I = 0; // vertical bar in column + 2, 4 rows high

    @BeforeClass
    public static void openBoard() {
        GameHarness.start();
        GameScreen.hidden = true; // the loop only spins while the screen is hidden (GameController.run)
        GameHarness.sleep(300);
        SlotManager.addSlotSimple((byte) 34);
        SlotManager.setCurrentFrameAndRefresh(34, 13); // GameSave.startGame(): a 10 x 18 board, walls left, right and below
        walls = GameSave.board;
        GameSave.board = board();
    }

    private static boolean[][] walls;

    /**
     * Copies each column array as well, since cloning only the outer array would share cells;
     * boards are indexed by column, then row.
     */
    private static boolean[][] board() {
        boolean[][] b = new boolean[walls.length][];
        for (int i = 0; i < b.length; i++) b[i] = walls[i].clone();
        return b;
    }

    /**
     * Closes the frame and posts tag 82, the fall tick that stepDown waits for.
     */
    private static void tick() {
        Dispatcher.endFrame();
        Dispatcher.post(82);
    }

    private static void setSavedCount(int n) throws Exception {
        Field f = GameSave.class.getDeclaredField("placedCount");
        f.setAccessible(true);
        f.setByte(null, (byte) n);
    }

    @Test
    public void collisionAtWallsAndFloor() {
        boolean[][] b = board();
        // After the shape come rotation, column and row, and the upright bar fills x = column + 2,
        // rows row to row + 3. Column -2 lands on wall x 0, column 7 on wall x 9, and row 14
        // reaches floor row 17.
        Tetromino bar = new Tetromino(b, I, 0, 3, 0, true);
        assertTrue(bar.collides(b, 0, -2, 0));
        assertFalse(bar.collides(b, 0, -1, 0));
        assertTrue(bar.collides(b, 0, 7, 0));
        assertFalse(bar.collides(b, 0, 6, 0));
        assertTrue(bar.collides(b, 0, 3, 14));
        assertFalse(bar.collides(b, 0, 3, 13));
        // At column 3, row 2 the bar fills x 5, rows 2 to 5, which now includes cell 5,5.
        b[5][5] = true;
        assertTrue("a locked cell blocks too", bar.collides(b, 0, 3, 2));
    }

    @Test
    public void rotationRefusedWhereItWouldCollide() {
        boolean[][] b = board();
        Tetromino bar = new Tetromino(b, I, 0, -1, 0, true);
        bar.rotate(b); // lying it would reach the left wall
        assertEquals(0, bar.rotation);
        bar = new Tetromino(b, I, 0, 3, 0, true);
        bar.rotate(b);
        assertEquals(1, bar.rotation);
    }

    @Test
    public void pieceLocksIntoTheBoardAtTheFloor() {
        boolean[][] b = board();
        Tetromino bar = new Tetromino(b, I, 0, 3, 12, true);
        // Moving from row 12 to 13 is free, and no cells are written while the piece still falls.
        // The next step would reach row 17, so it fails and locks rows 13 to 16.
        assertTrue(bar.moveDown(b));
        assertEquals(13, bar.row);
        assertFalse(b[5][13]);
        assertFalse(bar.moveDown(b));
        for (int y = 13; y < 17; y++) assertTrue(b[5][y]);
        assertFalse(b[5][12]);
        assertFalse(b[4][16]);
        // Lying at rotation 1, the bar fills row + 2 from column to column + 3, here row 12 at x 3
        // to 6.
        new Tetromino(b, I, 1, 3, 10, false); // a saved piece is locked as it is placed
        for (int x = 3; x < 7; x++) assertTrue(b[x][12]);
    }

    @Test
    public void stepDownTakesTheNextPieceThenEndsTheGame() throws Exception {
        setSavedCount(0);
        GameSave.currentPiece = new Tetromino(GameSave.board, I, 0, 3, 13, true);
        Tetromino landed = GameSave.currentPiece;
        Dispatcher.endFrame();
        // Without the fall tag, stepDown returns true and the piece stays where it is.
        assertTrue("no fall tick, no move", GameSave.stepDown());
        tick();
        assertFalse(GameSave.stepDown());
        assertNotSame(landed, GameSave.currentPiece);
        assertEquals(0, GameSave.currentPiece.row);
        assertTrue(GameSave.board[5][16]);
        // With one piece counted, the scale that gives 50 at 17 and 100 at 34 truncates to 2.
        assertEquals(2, GameSave.computeProgress());
        assertFalse(GameSave.gameOver);
        // Row 1 is filled from x 1 to 8, so a new piece at the top collides and the game ends.
        for (int x = 1; x < 9; x++) GameSave.board[x][1] = true; // the next piece has no room
        GameSave.currentPiece = new Tetromino(GameSave.board, I, 0, 2, 13, true);
        tick();
        assertFalse(GameSave.stepDown());
        assertTrue(GameSave.gameOver);
    }

    @Test
    public void savedSlotRebuildsTheBoard() throws Exception {
        GameSave.board = board();
        setSavedCount(0);
        GameSave.currentPiece = new Tetromino(GameSave.board, I, 1, 3, 14, true);
        tick();
        // The lying bar at row 14 fills row 16, and one more step would touch floor row 17, so it
        // locks at x 3 to 6.
        GameSave.stepDown(); // locks the lying bar on the floor
        GameSave.currentPiece.rotate(GameSave.board);
        Tetromino current = GameSave.currentPiece;
        boolean[][] before = GameSave.board;
        assertTrue(before[3][16] && before[6][16]);
        // These values are set before saving and cleared after it, so only loadSlot can bring them
        // back.
        GameSave.progressSum = 4321;
        GameSave.saveSlot(1);
        GameSave.progressSum = 0;
        GameSave.hasSavedGame = false;
        GameSave.loadSlot(1);
        assertTrue(GameSave.hasSavedGame);
        assertEquals(4321, GameSave.progressSum);
        GameSave.startGame();
        assertArrayEquals(before, GameSave.board);
        assertEquals(current.shapeIndex, GameSave.currentPiece.shapeIndex);
        assertEquals(current.rotation, GameSave.currentPiece.rotation);
        assertEquals(current.column, GameSave.currentPiece.column);
        assertEquals(current.row, GameSave.currentPiece.row);

        GameSave.currentPiece = new Tetromino(GameSave.board, I, 1, 3, 10, true);
        GameSave.saveSlot(1);                 // a lying bar half-way down; then the round ends and is saved again
        GameSave.endGame();
        GameSave.level = 2;
        GameSave.saveSlot(1);
        GameSave.loadSlot(1);
        assertTrue("continue? is offered", GameSave.hasSavedGame);
        GameSave.startGame();
        assertEquals("the next round", 3, GameSave.level);
        assertEquals("starts fresh at the top", 0, GameSave.currentPiece.row);
        assertArrayEquals(walls, GameSave.board);
    }

    @Test
    public void progressIsFullAfter34Pieces() throws Exception {
        // The count is reset to 0 afterwards, since other tests read the same static field.
        setSavedCount(34);
        assertEquals(100, GameSave.computeProgress());
        setSavedCount(17);
        assertEquals(50, GameSave.computeProgress());
        setSavedCount(0);
    }
}
