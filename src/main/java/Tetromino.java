/**
 * A block piece drawn as a sprite, moved over a boolean board indexed board[column][row], where
 * true marks an occupied cell. A piece gets a shape from SHAPES and a colour, then is placed at
 * the top centre of the board or at the preview position. rotate, moveHorizontal and moveDown each
 * test the turned shape with collides before changing anything. When moveDown is blocked, the
 * piece writes its cells into the board with lockInto and switches to its inactive frames. Each
 * cell spans 13 units on screen, so the sprite sits at the board origin plus 13 times its column
 * and row.
 */
public final class Tetromino extends Sprite {
    /**
     * Shape grids are indexed [row][column], and their widths differ (5, 2 or 3 columns), so
     * rotated copies can change size.
     */
    private static boolean[][][] SHAPES = {
        { { false, false, true, false, false },
          { false, false, true, false, false },
          { false, false, true, false, false },
          { false, false, true, false, false } },
        { { true, true }, { true, true } },
        { { true, true }, { true, true } },
        { { false, true, false }, { false, true, false }, { true, true, false } },
        { { false, true, false }, { false, true, false }, { false, true, true } },
        { { true, false }, { true, true }, { false, true } },
        { { false, true }, { true, true }, { true, false } },
        { { false, true, false }, { true, true, true }, { false, false, false } }
    };

    public byte shapeIndex;
    public byte colorIndex;
    public int column;
    public int row;
    /**
     * Quarter turns from 0 to 3; also the offset into the piece's frames.
     */
    public byte rotation = 0;

    public Tetromino(boolean[][] board) {
        // Shape and colour come from RandomSource, with the colour in 0 to 6.
        this.shapeIndex = nextRandom(SHAPES.length);
        this.colorIndex = nextRandom(7);
        drawShape(true);
        if (board != null) {
            tryPlace(board, true);
        } else {
            // Preview pieces are centred on previewLeft; a 3-column shape shifts by -(39 / 2) =
            // -19.
            int xOffset = -(SHAPES[this.shapeIndex][0].length * 13 / 2);
            setPosition(GameSave.previewLeft + xOffset, 0);
        }
        GameScreen.addLayerSprite(SlotManager.findSlot(34), this);
    }

    /**
     * Rebuilds a piece from stored values; an inactive piece is written into the board at once.
     */
    public Tetromino(boolean[][] board, byte shapeIndex, int rotation, int column, int row, boolean active) {
        this.shapeIndex = shapeIndex;
        // Only the colour is chosen at random, so a restored piece can change colour.
        this.colorIndex = nextRandom(7);
        if (board != null) {
            this.column = column;
            this.row = row;
            this.rotation = (byte) rotation;
            tryPlace(board, false);
            if (!active) {
                lockInto(board);
            }
        } else {
            int xOffset = -(SHAPES[shapeIndex][0].length * 13 / 2);
            setPosition(GameSave.previewLeft + xOffset, 0);
        }
        drawShape(active);
        GameScreen.addLayerSprite(SlotManager.findSlot(34), this);
    }

    /**
     * Returns a value in 0 to max - 1; abs makes the random int non-negative before the remainder
     * is taken.
     */
    private final byte nextRandom(int max) {
        return (byte) (RandomSource.abs(RandomSource.nextRandom()) % max);
    }

    public final boolean tryPlace(boolean[][] board, boolean center) {
        if (center) {
            // Centres by width: a 10-column board and a 5-wide shape give column 2.
            this.column = (board.length - SHAPES[this.shapeIndex][0].length) / 2;
            this.row = 0;
        }
        if (collides(board, this.rotation, this.column, this.row)) {
            return false;
        }
        setPosition(GameSave.boardLeft + this.column * 13, GameSave.boardTop + this.row * 13);
        return true;
    }

    private final void drawShape(boolean active) {
        // Frames come in blocks of 8 per shape, 4 rotations for the active look and then 4 for the
        // inactive one; shape 2, inactive, rotation 3 picks frame 23.
        int frameIndex = this.shapeIndex * 8;
        if (!active) {
            frameIndex += 4;
        }
        // Colour 0 uses image set 87, and colours 1 to 6 use sets 186 to 191.
        if (this.colorIndex == 0) {
            setFrameIndex(87, frameIndex + this.rotation, false);
            return;
        }
        setFrameIndex(186 + this.colorIndex - 1, frameIndex + this.rotation, false);
    }

    public final void rotate(boolean[][] board) {
        // Goes one quarter turn further; if the turned shape collides, the piece stays as it was.
        int newRotation = (this.rotation + 1) % 4;
        if (!collides(board, newRotation, this.column, this.row)) {
            this.rotation = (byte) newRotation;
            drawShape(true);
        }
    }

    public final void moveHorizontal(boolean[][] board, boolean right) {
        int newColumn = right ? this.column + 1 : this.column - 1;
        if (!collides(board, this.rotation, newColumn, this.row)) {
            this.column = newColumn;
            moveBy(right ? 13 : -13, 0);
        }
    }

    public final boolean moveDown(boolean[][] board) {
        int newRow = this.row + 1;
        if (!collides(board, this.rotation, this.column, newRow)) {
            this.row = newRow;
            moveBy(0, 13);
            return true;
        }
        // Blocked: the piece is written into the board at its current cell and redrawn with its
        // inactive frames.
        lockInto(board);
        drawShape(false);
        return false;
    }

    /**
     * Tests the shape as it would be after the move. Only cells that fall inside the board array
     * are compared, and a hit needs both a filled shape cell and an occupied board cell.
     */
    public final boolean collides(boolean[][] board, int newRotation, int newColumn, int newRow) {
        boolean[][] shape = rotatedShape(newRotation);
        for (int x = 0; x < shape[0].length; x++) {
            for (int y = 0; y < shape.length; y++) {
                if (newColumn + x >= 0 && newRow + y >= 0 && newColumn + x < board.length && newRow + y < board[0].length
                    && board[newColumn + x][newRow + y] && shape[y][x]) {
                    return true;
                }
            }
        }
        return false;
    }

    public final void lockInto(boolean[][] board) {
        boolean[][] shape = rotatedShape(this.rotation);
        for (int x = 0; x < shape[0].length; x++) {
            for (int y = 0; y < shape.length; y++) {
                if (shape[y][x]) {
                    // The board is indexed column first, while the shape is indexed row first.
                    board[this.column + x][this.row + y] = true;
                }
            }
        }
    }

    // Builds a copy of the current shape turned by the given number of quarter turns.
    private final boolean[][] rotatedShape(int rotation) {
        // Case 1 reads each source column from bottom to top into a result row, case 2 reverses
        // both axes, case 3 reads the columns from last to first, top to bottom, and the default
        // copies the shape as it is. Example: shape 3, {.#., .#., ##.}, with rotation 1 becomes
        // {#.., ###, ...}.
        int xStart, xEnd;
        int yStart, yEnd;
        int xStep, yStep;
        boolean swap;
        boolean[][] result;
        switch (rotation) {
        case 1:
            xStart = 0;
            xEnd = SHAPES[this.shapeIndex][0].length;
            yStart = SHAPES[this.shapeIndex].length - 1;
            yEnd = -1;
            xStep = 1;
            yStep = -1;
            swap = true;
            // After one or three quarter turns, the result has as many rows as the source has
            // columns.
            result = new boolean[SHAPES[this.shapeIndex][0].length][SHAPES[this.shapeIndex].length];
            break;
        case 2:
            xStart = SHAPES[this.shapeIndex].length - 1;
            xEnd = -1;
            yStart = SHAPES[this.shapeIndex][0].length - 1;
            yEnd = -1;
            xStep = -1;
            yStep = -1;
            swap = false;
            result = new boolean[SHAPES[this.shapeIndex].length][SHAPES[this.shapeIndex][0].length];
            break;
        case 3:
            xStart = SHAPES[this.shapeIndex][0].length - 1;
            xEnd = -1;
            yStart = 0;
            yEnd = SHAPES[this.shapeIndex].length;
            xStep = -1;
            yStep = 1;
            swap = true;
            result = new boolean[SHAPES[this.shapeIndex][0].length][SHAPES[this.shapeIndex].length];
            break;
        default:
            xStart = 0;
            xEnd = SHAPES[this.shapeIndex].length;
            yStart = 0;
            yEnd = SHAPES[this.shapeIndex][0].length;
            xStep = 1;
            yStep = 1;
            swap = false;
            result = new boolean[SHAPES[this.shapeIndex].length][SHAPES[this.shapeIndex][0].length];
        }
        int xPos = xStart;
        int xIdx = 0;
        while (xPos != xEnd) {
            int yPos = yStart;
            int yIdx = 0;
            while (yPos != yEnd) {
                result[xIdx][yIdx] = swap ? SHAPES[this.shapeIndex][yPos][xPos] : SHAPES[this.shapeIndex][xPos][yPos];
                if (yStep == 1) {
                    yPos++;
                } else {
                    yPos--;
                }
                yIdx++;
            }
            if (xStep == 1) {
                xPos++;
            } else {
                xPos--;
            }
            xIdx++;
        }
        return result;
    }
}
