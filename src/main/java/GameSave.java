/*
 * Holds, as static fields, the state of several mini-games and the save data that restores them.
 * startGame builds a falling-piece round on a walled grid, and stepDown moves it on each tick of
 * the timer it starts. saveSlot copies that round byte by byte into one of two slots, loadSlot
 * reads it back and startGame then replays it. A staged sequence and a variant quiz each walk
 * blocks of resource data one step at a time: cursor methods choose an option and advance methods
 * add its score. A category game draws items from a 30-item bag and mirrors its progress into two
 * 13-byte frames through saveFrame and loadFrame, while the remaining methods derive scores from
 * persisted results and resetSave wipes it all.
 */
import java.util.Calendar;

public final class GameSave {

	// Piece that is currently falling.
	public static Tetromino currentPiece;

	// Queue of the upcoming pieces.
	private static Tetromino[] nextPieces;

	public static boolean gameOver;

	public static boolean hasSavedGame;

	public static int timerId = -1;

	private static byte placedCount;			// number of pieces already placed on the board, -1 when saved between rounds
	public static int progressSum;
	public static byte level;
	public static int boardLeft;

	public static int boardTop;

	public static boolean stageCleared;

	public static int previewLeft;

	/**
	 * Two slots of 145 bytes plus one per queued piece, laid out as status, two progress bytes,
	 * level, piece count, 33 four-byte piece records, the falling piece, then the queued shapes.
	 */
	public static byte[][] saveSlots = new byte[2][145 + Tables.nextPieceBars.length];
    /**
     * Rows 0 to 32 hold each placed piece as shape, rotation, column and row; row 33 holds the
     * falling piece read back from a slot.
     */
    private static byte[][] placedPieces = new byte[34][4];
    /**
     * Queued shapes read by loadSlot, kept until startGame rebuilds the queue from them.
     */
    private static byte[] nextShapes = new byte[Tables.nextPieceBars.length];

	/**
	 * 0 after resetSlot, 1 when saveSlot ran with slot 34 inactive, 2 when the slot also holds
	 * game data.
	 */
	public static byte saveStatus;			// 0, 1 or 2
	/**
	 * Indexed [column][row]; true marks a wall or a settled cell.
	 */
	public static boolean[][] board;

	/**
	 * Resource index of the current step's block; cursorMax and cursorCount come from the two
	 * entries after it.
	 */
	public static int seqRow = -1;
	public static int seqStep = -1;
	public static int cursorIndex = -1;

	public static int cursorMax = -1;
	public static int cursorCount = -1;
	public static int seqScore = -1;
	/**
	 * One bit per sequence step, set by itemCode when the option under the cursor has type 2; a
	 * short covers steps 0 to 15.
	 */
	public static short flagBits = 0;

	public static byte chosenCategory = -1;

	public static byte correctCategory = -1;
	public static byte currentItemId = -1;
	public static byte itemsShown = 0;
	public static byte rollSpeed = 0;
	public static byte roundIndex = 0;
	public static byte missCount = 0;
	public static byte frameMarker = 0;

	public static boolean endlessMode = false;
	public static boolean awaitingPick = true;

	/**
	 * -1 means no round to restore, 0 only the frame marker, and above 0 a round in play;
	 * saveFrame skips the round bytes when it is 4.
	 */
	public static byte frameState = -1;

	public static int score = 0;

	public static byte[] bag = new byte[30];		// bag of items, drawn from each time

	public static byte bagSize 		= 30; 		// items left in the bag

	public static byte[] frameData = new byte[26]; 	// two frames of 13 bytes each

	public static int blinkTimerId = -1;

	public static byte activeItemSlot = -1;

	public static String historyText = "";

	public static int variantBase = -1;
	public static int variantStep = -1;
	public static int variantSubStep = -1;
	public static int variantCount = -1;
	public static int variantScore = -1;
	public static int variantChoice = -1;
	public static int selectionIndex = -1;
	/**
	 * Resource indices 1152 + 3 * i, one per selectable entry.
	 */
	public static int[] selectionPositions = new int[32];
	public static boolean[] selectionToggled = new boolean[32];

	public static int bonusBracket = 0;
	public static int bonusGaugeFrame = 0;

	public static int[] choiceRows;


	public static final void startGame() {
		// board.length is 10 columns and board[0].length is 18 rows.
		board = new boolean[10][18];

		// Walls on the left, right and bottom of the board.
		for (int j = 0; j < board[0].length; j++) {
			board[0][j] = board[board.length - 1][j] = true;
		}
		// Row 17 closes the bottom between the two side walls.
		for (int i = 1; i < board.length - 1; i++) {
			board[i][board[0].length - 1] = true;
		}

		nextPieces = new Tetromino[Tables.nextPieceBars.length];


		// A slot saved between rounds carries placedCount -1, so it falls through to a fresh round
		// below.
		if(hasSavedGame && placedCount >= 0) {

			gameOver = false;

			// Settled pieces are replayed in the order they were placed, with false passed so none
			// of them becomes the active piece.
			for (int i = 0; i < placedCount; i++) {
				new Tetromino(board, placedPieces[i][0], placedPieces[i][1], placedPieces[i][2], placedPieces[i][3], false);
			}

			// Row 33 is where loadSlot put the falling piece.
			currentPiece = new Tetromino(board, placedPieces[placedPieces.length-1][0], placedPieces[placedPieces.length-1][1], placedPieces[placedPieces.length-1][2], placedPieces[placedPieces.length-1][3], true);
            for (int i = 0; i < nextPieces.length; i++) {
            	// Queued pieces get no board; only their shape matters until one is promoted.
            	nextPieces[i] = new Tetromino(null, nextShapes[i], 0, 0, 0, true);
            }


		}
		else {
			// Each fresh round raises the level, so the first round after resetSlot plays at level
			// 1.
			level++;
			gameOver = false;
			hasSavedGame = true;
			placedCount = 0;
			currentPiece = new Tetromino(board);
			for (int i = 0; i < nextPieces.length; i++) nextPieces[i] = new Tetromino(null);
		}
		 refreshNextPieces();
		// The tick period shrinks by 100 ms per level: level 1 gives 1000 ms and level 4 gives 700
		// ms. The timer carries code 82, the same code stepDown waits for.
		timerId = Timers.start(1000 - (level - 1) * 100, 82, true);
		Timers.resumeTimer(timerId);

	}



	public static final boolean stepDown() {
		// Only a tick of code 82 moves the piece; any other call reports true without doing
		// anything.
		if (!Dispatcher.isPressed(82)) {
			return true;
		}

        if (currentPiece.moveDown(board)) {
            return true;
        }
        // The piece has landed, so play goes on only if the first queued piece fits on the board.
        if (nextPieces[0].tryPlace(board, true)) {

            // The landed piece is recorded at placedCount, which the increment below then moves
            // past; saveSlot writes out exactly these rows.
            placedPieces[placedCount][0] = currentPiece.shapeIndex;
            placedPieces[placedCount][1] = currentPiece.rotation;
            placedPieces[placedCount][2] = (byte)currentPiece.column;
            placedPieces[placedCount][3] = (byte)currentPiece.row;

            currentPiece = nextPieces[0];

            // Shifting left keeps the queue's order and frees the last place for a new random
            // piece.
            for (int i = 1; i < nextPieces.length; i++) {
                nextPieces[i - 1] = nextPieces[i];
            }
            nextPieces[nextPieces.length - 1] = new Tetromino(null);


            refreshNextPieces();


        } else {
            gameOver = true;
        }

        // The count rises even on game over, so the piece that just landed still counts toward
        // computeProgress.
        placedCount++;
		// false tells the caller that the piece landed on this tick.
		return false;
	}



	public static final void endGame() {
		gameOver = true;
		// With hasSavedGame false, a later saveSlot stores only progress and level and marks the
		// slot as between rounds.
		hasSavedGame = false;
		Timers.cancel(timerId);
		timerId = -1;
		currentPiece = null;
		nextPieces = null;
		board = null;
	}



    private static final void refreshNextPieces() {
		for (int i = 0; i < nextPieces.length; i++) {
            // Each queued piece keeps its horizontal position and takes the top of sprite 2 + i in
            // group 34, so the queue lines up with the preview sprites.
            nextPieces[i].setPosition(nextPieces[i].bounds.left, GameScreen.getSpriteAt(34, 2 + i).bounds.top);
        }
    }



	public static final int computeProgress() {
		// Percent of 34 pieces of 4 cells each: 17 placed gives 17 * 400 / 136 = 50.
		return placedCount * 4 * 100 / 136;
	}

	public static final void resetSlot(int slotIndex) {
		saveStatus = 0;
		gameOver = true;
		hasSavedGame = false;
		placedCount = 0;
        progressSum = 0;
        level = 0;

		// A fresh array of the same length zeroes the slot, so loadSlot later reads status 0 from
		// it.
		saveSlots[slotIndex] = new byte[saveSlots[0].length];

	}



    public static final void saveSlot(int slotIndex) {

    	int offset 		= 0;

		// With slot 34 inactive, only the status byte is written.
		if(!SlotManager.isActive((byte) 34)) {

			saveStatus = 1;
			saveSlots[slotIndex][0] = saveStatus;

		} else {
			if (!hasSavedGame) {
                saveStatus = 2;
                saveSlots[slotIndex][offset++] = saveStatus;
				DataUtil.writeBits(progressSum, 16, saveSlots[slotIndex], 8);	// 16 bits at bit offset 8, i.e. bytes 1 and 2
				offset += 2;
				saveSlots[slotIndex][offset++] = level;		// the next round starts fresh at level + 1
				saveSlots[slotIndex][offset++] = -1;		// no round in progress, no pieces to rebuild

			} else {
				saveStatus = 2;
				saveSlots[slotIndex][offset++] = saveStatus;
				DataUtil.writeBits(progressSum, 16, saveSlots[slotIndex], 8);
				offset += 2;
				saveSlots[slotIndex][offset++] = level;
				// The count comes before the records so that loadSlot knows how many of the 33
				// fixed records to copy.
				saveSlots[slotIndex][offset++] = placedCount;
				// Every record takes four bytes even when it is unused, so the falling piece
				// always starts at byte 137.
				for (int i = 0; i < placedPieces.length - 1; i++) {
					if (i < placedCount) {
						for (int j = 0; j < 4; j++) {
							saveSlots[slotIndex][offset++] = placedPieces[i][j];
						}
					}
					else {
						offset += 4;
					}
				}
				saveSlots[slotIndex][offset++] = currentPiece.shapeIndex;
				saveSlots[slotIndex][offset++] = currentPiece.rotation;
				saveSlots[slotIndex][offset++] = (byte)currentPiece.column;
				saveSlots[slotIndex][offset++] = (byte)currentPiece.row;

				// Only the shapes of queued pieces are kept, from byte 141 on.
				for(int i = 0; i < Tables.nextPieceBars.length; i++) {
					saveSlots[slotIndex][offset++] = nextPieces[i].shapeIndex;
				}

			}
		}

	}



	public static final void loadSlot(final int slotIndex) {
		int offset = 0;

		// Status 0 or 1 leaves hasSavedGame false, so startGame begins a new round.
		saveStatus = saveSlots[slotIndex][offset++];


		if (saveStatus == 2) {
			hasSavedGame = true;
			// These are the same 16 bits at bit offset 8 that saveSlot wrote.
			progressSum = Font.readBits(16, saveSlots[slotIndex], 8);
			offset += 2;
			level = saveSlots[slotIndex][offset++];
			// A stored -1 skips every copy in the loop below, but offsets still advance, which
			// keeps the later reads aligned.
			placedCount = saveSlots[slotIndex][offset++];

			for (int i = 0; i < placedPieces.length - 1; i++) {
				if (i < placedCount) {
					for (int j = 0; j < 4; j++) {
						placedPieces[i][j] = saveSlots[slotIndex][offset++];
					}
				}
				else {
					offset += 4;
				}
			}

			for (int i = 0; i < 4; i++) {
				placedPieces[placedPieces.length-1][i] =  saveSlots[slotIndex][offset++];
			}
			for (int i = 0; i < Tables.nextPieceBars.length; i++) {
				nextShapes[i] =  saveSlots[slotIndex][offset++];
			}
		}

		else {
			hasSavedGame = false;
		}

	}



	public static final void initStageOne() {
		// Sequence data starts at resource 127; each step block has three header entries followed
		// by three entries per option.
		seqRow = 127;
		seqStep = 0;
		cursorIndex = 0;
		cursorMax = DataUtil.parseInt(ResourceLoader.getData(seqRow + 1)) - 1;
		cursorCount = DataUtil.parseInt(ResourceLoader.getData(seqRow + 2));
		seqScore = 0;
		flagBits = 0;

		if(SlotManager.isActive((byte) 37)) SlotManager.setCurrentFrameAndRefresh(37, 0);

	}



	public static final void clearStage() {
		seqRow = -1;
		seqStep = -1;
		cursorIndex = -1;
		cursorMax = -1;
		cursorCount = -1;


		// Clearing the persisted step makes hasSavedGameA report false from then on.
		Persistence.savedSeqStep = -1;
		Persistence.savedQuestion = -1;
		Persistence.save();
	}



	public static final boolean hasSavedGameA() {
		if(Persistence.savedSeqStep >= 0) return true;
		return false;
	}



	public static final void advanceStage() {
		// The option's score sits at seqRow + 3 * cursorIndex + 5, one entry after the type that
		// itemCode reads.
		seqScore += DataUtil.parseInt(ResourceLoader.getData(seqRow + 2 + 3 * (cursorIndex + 1)));
		if(seqStep  == 15) {
			Config.quitPromptTextId = 95;
			// The score is narrowed to a byte, and isFlagSet later reads these stored flags.
			Persistence.stageAScore = (byte) seqScore;
			Persistence.stageAFlags = flagBits;
			clearStage();
			GameController.captureSnapshot();
			SlotManager.removeSlot(37);
			SlotManager.removeSlot(38);
			SlotManager.removeSlot(58);
			SlotManager.addSlotDefault((byte) 39, false, true);
		} else {
			// The next block starts after the three header entries and three entries per option:
			// from 127 with 4 options it moves to 142.
			seqRow = seqRow + (3 + 3 * cursorCount);
			seqStep++;
			cursorIndex = 0;
			cursorMax = DataUtil.parseInt(ResourceLoader.getData(seqRow + 1)) - 1;
			cursorCount = DataUtil.parseInt(ResourceLoader.getData(seqRow + 2));

			// Reaching step 8 ends the first half: falling-piece slot 0 is reset and progress is
			// saved before the state change.
			if(seqStep == 8) {
				stageCleared = true;
				GameSave.resetSlot(0);
				CMIDlet.gameLoop.saveProgress((short)20);
				CMIDlet.gameLoop.requestState((short)13, (short)3);
			} else {
				Config.quitPromptTextId = 94;
				SlotManager.setCurrentFrameAndRefresh(37, 0);
			}
		}
	}



	public static final boolean moveStageCursor() {
		// Key 12 moves back and key 13 forward, within 0 to cursorCount - 1; the result says
		// whether the cursor moved.
		if(Dispatcher.isPressed(12)) {
			if(cursorIndex > 0) {
				cursorIndex--;
				SlotManager.setCurrentFrameAndRefresh(37, 0);
				return true;
			}
		} else if(Dispatcher.isPressed(13) && cursorIndex < cursorCount - 1) {
			cursorIndex++;
			SlotManager.setCurrentFrameAndRefresh(37, 0);
			return true;
		}
		return false;
	}



	/**
	 * The brackets are 0 and below, 1 to 10, 11 to 25, 26 to 35, 36 to 45, and 46 and over; a
	 * score of 30 gives 3.
	 */
	public static final int scoreBracket(int score) {
		if (score <= 0) {
			return 0;
		}
		if (score < 11) {
			return 1;
		}
		if (score < 26) {
			return 2;
		}
		if (score < 36) {
			return 3;
		}
		if (score < 46) {
			return 4;
		}
		return 5;
	}

	public static final int gaugeFrameFor(int bracket) {
		switch (bracket) {
		case 0: return 2;
		case 1: return 6;
		case 2: return 9;
		case 3: return 10;
		case 4: return 13;
		case 5: return 15;
		// An unknown bracket falls back to the frame for bracket 0.
		default: return 2;
		}
	}



	public static final int itemCode() {
		// The option's type sits at seqRow + 3 * cursorIndex + 4; with seqRow 127 and cursor 1
		// that is entry 134.
		switch (DataUtil.parseInt(ResourceLoader.getData(seqRow + 1 + 3 * (cursorIndex + 1)))) {

		case 0: return 589917;
		case 1: return 524381;
		case 2: setFlag(seqStep); return 458845;
		default: return 0;
		}
	}

	public static final void setFlag(int bit) {
		flagBits |= (1 << bit);
	}

	public static final boolean isFlagSet(int bit) {
		// This reads the flags saved when the stage finished, not the live flagBits.
		if (( (Persistence.stageAFlags >> bit) &1) == 1) {
			return true;
		}
		return false;
	}



	public static final byte drawFromBag() {
		// bagSize must be above 0 here; nextRound refills the bag before drawing.
		int index = (int) RandomSource.abs(RandomSource.nextRandom()) % bagSize;
		byte result = bag[index];
		// Later items move down one place, so the bag stays packed in its first bagSize entries.
		for (int i = index; i < bagSize - 1; i++) {
			bag[i] = bag[i + 1];
		}
		bagSize--;
		return result;
	}

	public static final void resetBag() {
		bag = new byte[30];
		for (byte i = 0; i < 30; i++) {
			bag[i] = i;
		}
		bagSize = 30;
	}



	public static final void nextRound() {
		// An empty bag is refilled, so ids repeat only after all 30 have been drawn.
		if (bagSize == 0) {
			resetBag();
		}
		currentItemId = drawFromBag();
		historyText += (" " + currentItemId);
		// Each item has two resource entries, its name at 1092 + 2 * id and its category at the
		// next one; id 3 uses 1098 and 1099.
		correctCategory = categoryOf(currentItemId);
		((ScrollingText)GameScreen.getSpriteAt(54, 0)).setText(Bytes.toUpperCase(ResourceLoader.getData(1092 + currentItemId*2)));
		if(SlotManager.isActive((byte) 53)) {
			SlotManager.setCurrentFrameAndRefresh(53, 0);
			SlotManager.setDone(SlotManager.findSlot(53), false);
			SlotManager.setPaused(53, false);
		} else {
			SlotManager.addSlotSimple((byte) 53);
		}
        	frameState = 1;
		awaitingPick = true;
		chosenCategory = -1;
		// rollSpeed follows the round number, 0 for the first round.
		rollSpeed = roundIndex;
		// Frame 0 holds the endless game and frame 1 the normal game.
		saveFrame(endlessMode ? 0 : 1);
	}


	public static final void checkRoundEnd() {

        	// Only the normal game ends after 7 misses.
        	if(!endlessMode && missCount == 7) {
			Config.quitPromptTextId = -1;
			if (Persistence.bestScore <= score) {
				Persistence.bestScore = (short)score;
			}
			frameState = -1;
			saveFrame(endlessMode ? 0 : 1);
			Persistence.save();
			CMIDlet.gameLoop.showAction((byte)10, 91, true);
		} else if (itemsShown == 10 * (roundIndex + 1)) {

			// A round closes every 10 items shown: the first at 10, the second at 20.
			roundIndex++;

			// Endless mode plays 3 rounds and the normal game plays 5.
			if (roundIndex < (endlessMode ? 3 : 5)) {
				nextRound();
			}
			else {
				if (endlessMode) {
					// The endless score is divided by 10 with halves rounded up, so 47 gives 5 and
					// 44 gives 4, and the result is added to variantScore.
					score = score / 10 + ((score % 10 < 5) ? 0 : 1);
					variantScore += score;
				}

				else if (Persistence.bestScore <= score) {
					Persistence.bestScore = (short)score;
				}

				// A saved frame with frameState -1 leaves nothing to resume.
				frameState = -1;
				saveFrame(endlessMode ? 0 : 1);
				Persistence.save();

				CMIDlet.gameLoop.showAction((byte)10, 91, true);
			}

		} else {
			nextRound();
		}
	}



	public static final byte categoryOf(byte id) {
		 // Categories are stored 1-based and returned 0-based.
		 return (byte)(DataUtil.parseInt(ResourceLoader.getData(1093 + id*2)) - 1);
	}


	public static final void stopBlinking() {
		awaitingPick = false;
		Timers.cancel(blinkTimerId);
		Dispatcher.consume(87);

		Widget component;
		// The sprite is touched only when a slot is set and its sprite exists.
		if (activeItemSlot > -1 && (component = GameScreen.getSpriteAt(54, activeItemSlot)) != null) {

			component.setVisible(true);
			((ColorBar)component).setSolidColor(0x0fffffff);
		}

	}



	public static final void loadFrame(int slot) {
		// Byte 12 decides how much to restore: -1 restores nothing, 0 only the marker in byte 7,
		// and above 0 the whole round.
		frameState = getFrameByte(slot, 12);
		if(frameState >= 0) {
			frameMarker = getFrameByte(slot, 7);
			if(frameState > 0) {
				currentItemId = getFrameByte(slot, 0);
				itemsShown = getFrameByte(slot, 1);
				chosenCategory = getFrameByte(slot, 2);
				roundIndex = getFrameByte(slot, 3);
				missCount = getFrameByte(slot, 4);
				// Bytes 5 and 6 form the score high byte first, both masked so that neither turns
				// negative: 1 and 44 give 300.
				score = (getFrameByte(slot, 5) & 255) << 8 | (getFrameByte(slot, 6) & 255);
				// The bag is rebuilt in ascending id order from the 30 bits in bytes 8 to 11,
				// where item i is bit i & 7 of byte 8 + i / 8.
				bagSize = 0;
				for(int i = 0; i < 30; i++) {
					if((getFrameByte(slot, 8 + (i >> 3)) >> (i & 7) & 1) == 1) {
						bag[bagSize++] = (byte)i;
					}
				}
				correctCategory = categoryOf(currentItemId);
				rollSpeed = 5;
				// A pick is still awaited only when no category was chosen and the marker is at
				// most 6.
				awaitingPick = chosenCategory == -1 && frameMarker <= 6;
			}
		}
	}


	public static final byte getFrameByte(int frameIndex, int byteOffset) {
		// Frame f occupies bytes 13 * f to 13 * f + 12.
		return frameData[frameIndex * 13 + byteOffset];
	}



	public static final void saveFrame(int frameIndex) {
		// The marker comes from sprite group 54 while frameState is 0, otherwise from slot 53 when
		// it is active; if neither applies, the last value is kept.
		if(frameState == 0) {
			frameMarker = (byte)SlotManager.getCurrentFrame(54);
		} else if(SlotManager.isActive((byte) 53)) {
			frameMarker = (byte)SlotManager.getCurrentFrame(53);
		}
		// Round bytes are written only for a live round in any state other than 4, while the
		// marker and state bytes below are written every time.
		if(frameState > 0 && frameState != 4) {
			setFrameByte(frameIndex, 0, currentItemId);
			setFrameByte(frameIndex, 1, itemsShown);
			setFrameByte(frameIndex, 2, chosenCategory);
			setFrameByte(frameIndex, 3, roundIndex);
			setFrameByte(frameIndex, 4, missCount);
			setFrameByte(frameIndex, 5, (byte)((score >> 8) & 255));
			setFrameByte(frameIndex, 6, (byte)(score & 255));
			// bytes 8..11 hold the items left in the bag as a bit set
			for(int i = 8; i < 12; i++) {
				setFrameByte(frameIndex, i, (byte) 0);
			}
			// Item 13, for example, sets bit 5 of byte 9.
			int byteIndex;
			for(int i = 0; i < bagSize; i++) {
				byteIndex = bag[i] >> 3;
				int bit = bag[i] & 7;
				setFrameByte(frameIndex, 8 + byteIndex, (byte)(getFrameByte(frameIndex, 8 + byteIndex) | (1 << bit)));
			}
		}
		setFrameByte(frameIndex, 7, frameMarker);
		setFrameByte(frameIndex, 12, frameState);
	}

	public static final void setFrameByte(int frameIndex, int byteOffset, byte value) {
		frameData[frameIndex * 13 + byteOffset] = value;
	}



	public static final void resetState() {
		score = 0;
		chosenCategory = -1;
		roundIndex = 0;
		missCount = 0;
		frameMarker = 0;
		itemsShown = 0;
		frameState = -1;
		resetBag();
	}



	// Picks a variant that differs from the ones played most recently.
	public static final void pickVariant() {

		// recentVariants holds the last two variants played, with -1 for an empty place.
		if (Persistence.recentVariants[0] < 0) {
			variantChoice = (RandomSource.nextRandom() & 0xffff) % 3;
			Persistence.recentVariants[0] = (byte)variantChoice;
		} else {

			if(Persistence.recentVariants[1] >= 0) {
				// With two remembered, the third of 0, 1 and 2 is taken: after 2 then 0 it picks
				// 1, and the history becomes 0 then 1.
				for(int i = 0; i < 3; i++) {
					if(Persistence.recentVariants[0] != i && Persistence.recentVariants[1] != i) {
						variantChoice = i;
						break;
					}
				}
				Persistence.recentVariants[0] = Persistence.recentVariants[1];
				Persistence.recentVariants[1] = (byte)variantChoice;
			} else {
				// With one remembered, random draws repeat until they differ from it.
				do {
					variantChoice = (RandomSource.nextRandom() & 0xffff) % 3;
				} while(variantChoice == Persistence.recentVariants[0]);
				Persistence.recentVariants[1] = (byte)variantChoice;
			}

		}

		switch (variantChoice) {
		case 0: variantBase = 565; break;
		case 1: variantBase = 761; break;
		case 2: variantBase = 917; break;
		default: variantBase = 565; break;
		}

		variantStep = 0;
		variantSubStep = 0;
		ResourceLoader.getData(variantBase + 1);
		// variantCount is the number of options in the block, each taking two entries.
		variantCount = DataUtil.parseInt(ResourceLoader.getData(variantBase + 2));
		variantScore = 0;

		if(SlotManager.isActive((byte) 51)) {
			SlotManager.setCurrentFrameAndRefresh(51, 0);
		}

	}


	public static final void clearVariant() {
		variantBase = -1;
		variantStep = -1;
		variantSubStep = -1;
		variantCount = -1;

		Persistence.correctAnswers = 0;
		// Clearing savedVariantScore makes hasSavedGameB report false.
		Persistence.savedVariantScore = -1;
		Persistence.savedVariantStep = -1;
		Persistence.save();
	}



	public static final boolean hasSavedGameB() {
		if(Persistence.savedVariantScore >= 0) return true;
		return false;
	}



	public static final void advanceVariant() {
		variantScore += DataUtil.parseInt(ResourceLoader.getData(variantBase + 2 + 2 * (variantSubStep + 1)));

		// Any positive option score counts as a correct answer.
		if(DataUtil.parseInt(ResourceLoader.getData(variantBase + 2 + 2 * (variantSubStep + 1))) > 0) {
			Persistence.correctAnswers++;
		}

		if(variantStep == 15) {
			CMIDlet.gameLoop.requestState((short)24, (short)3);
		} else {
			// A block is three header entries plus two per option: from 565 with 3 options the
			// next one starts at 574.
			variantBase = variantBase + (3 + 2 * variantCount);
			variantStep++;
			variantSubStep = 0;
			ResourceLoader.getData(variantBase + 1);
			variantCount = DataUtil.parseInt(ResourceLoader.getData(variantBase + 2));

			// At step 8 the quiz hands over to the endless category game, whose round state is
			// reset first.
			if(variantStep == 8) {
				endlessMode = true;
				CMIDlet.gameLoop.saveProgress((short)22);
				resetState();
				CMIDlet.gameLoop.requestState((short)23, (short)3);
			} else {
				SlotManager.removeSlot(49);
				SlotManager.removeSlot(50);
				// Even steps show slot 49 and odd steps show slot 50.
				SlotManager.addSlotSimple((byte)(49 + variantStep % 2));
				SlotManager.setCurrentFrameAndRefresh(51, 0);
				Config.quitPromptTextId = 94;
			}
		}
	}



	public static final boolean moveVariantCursor() {
		// Keys 14 and 15 move the cursor within 0 to variantCount - 1.
		if(Dispatcher.isPressed(14)) {
			if(variantSubStep > 0) {
				variantSubStep--;
				SlotManager.setCurrentFrameAndRefresh(51, 0);
				return true;
			}
		} else if(Dispatcher.isPressed(15)) {
			if(variantSubStep < variantCount - 1) {
				variantSubStep++;
				SlotManager.setCurrentFrameAndRefresh(51, 0);
				return true;
			}
		}
		return false;
	}



	public static final int peekVariantResult() {
		// This gives the same codes as itemCode types 2 and 0, for a positive and a non-positive
		// score.
		if(DataUtil.parseInt(ResourceLoader.getData(variantBase + 2 + 2 * (variantSubStep + 1))) > 0) {
			return 458845;
		}
		return 589917;
	}



	public static final void initSelections() {
		for(int i = 0; i < 32; i++) {
			selectionPositions[i] = 1152 + 3 * i;
		}
		// No entry is selected yet, and toggleSelection needs selectionIndex at 0 or above.
		selectionIndex = -1;
	}



	public static final boolean toggleSelection() {
		selectionToggled[selectionIndex] = !selectionToggled[selectionIndex];
		return selectionToggled[selectionIndex];
	}



	public static final int countLines() {
		int count = 0;
		for(int i = 0; i < 32; i++) {
			if(Persistence.answers[i]) {
				count++;
			} else {
				int flagIndex;
				// An unanswered entry costs one when its 1-based flag index, stored at 1152 + 3 *
				// i + 1, is below 16 and that stage flag is set.
				if((flagIndex = DataUtil.parseInt(ResourceLoader.getData(1152 + 3 * i + 1)) - 1) < 16 && isFlagSet(flagIndex)) {
					count--;
				}
			}
		}
		// The shift halves and rounds toward minus infinity: 9 gives 4 and -3 gives -2.
		return count >> 1;
	}



	public static final int countFilled() {
		int count = 0;
		for(int i = 0; i < 32; i++) {
			if(Persistence.answers[i]) count++;
		}
		return count;
	}



	public static final void initChoices() {
		// The table is the menu row 4 entry under its saved cursor; its count is at table + 1, and
		// its rows start at table + 3, two entries apart.
		final int table = Tables.menuItemTexts[4][Config.savedMenuCursors[4]];
		choiceRows = new int[DataUtil.parseInt(ResourceLoader.getData(table + 1))];
		for(int i = 0; i < choiceRows.length; i++) {
			choiceRows[i] = table + 3 + 2 * i;
		}
		selectionIndex = -1;
	}



	public static final int penaltyPoints() {
		int penalty = 0;
		// An unplayed stage A score of -1 is also below 26, so it costs 2 as well.
		if(Persistence.stageAScore < 26) penalty += 2;
		if(Persistence.stageBScore >= 70) penalty++;
		return penalty;
	}


	public static final int rankScore() {
		// Integer division truncates each part: 40, 60 and 7 answers give 8 + 3 + 3 = 14.
		return Persistence.stageAScore / 5 + Persistence.stageBScore / 20 + countFilled() / 2;
	}



	public static final int finishedGamesMask() {
		int bonus = 0;
		// Bit 0 means stage B has a score and bit 1 means stage A has one, giving 0 to 3.
		if(Persistence.stageBScore >= 0) bonus++;
		if(Persistence.stageAScore >= 0) bonus += 2;
		return bonus;
	}



	public static final void resetSave() {
		variantBase = -1;
		variantStep = -1;
		variantSubStep = -1;
		variantCount = -1;
		variantScore = -1;
		// The frame bytes are renewed before resetState, so the saveFrame calls below write
		// frameState -1 into both frames.
		frameData = new byte[26];
		resetState();
		seqRow = -1;
		seqStep = -1;
		cursorIndex = -1;
		cursorMax = -1;
		cursorCount = -1;
		seqScore = -1;
		Config.overviewHintShown = false;
		// Both falling-piece slots become all zero, which reads back as status 0.
		saveSlots = new byte[2][saveSlots[0].length];
		Persistence.firstLaunch = true;
		Persistence.bestScore = 0;
		Persistence.newPageUnlocked = true;
		Persistence.resumeAvailable = true;
		Persistence.progress = -1;
		// The reset is stamped with the current date from the calendar.
		Persistence.day = (byte)Persistence.calendar.get(Calendar.DATE);
		Persistence.month = (byte)Persistence.calendar.get(Calendar.MONTH);

		Persistence.year = (short) Persistence.calendar.get(Calendar.YEAR);

		Persistence.savedSeqStep = -1;
		Persistence.stageAScore = -1;
		Persistence.bestAverage = 0;
		Persistence.stageAFlags = 0;
		Persistence.recentVariants[0] = -1;
		Persistence.recentVariants[1] = -1;
		Persistence.savedVariantScore = -1;
		Persistence.stageBScore = -1;
		for(int i = 0; i < 32; i++) {
			Persistence.answers[i] = false;
		}
		saveFrame(0);
		saveFrame(1);
		Persistence.save();
	}



	public static final byte pickMainMenuVariant() {
		byte variant = 0;

		// Row 1 of the menu tables is used when links are configured and row 0 otherwise, and only
		// row 1 has its third entry replaced.
		if(Config.linksConfigured) variant++;

		if(Config.linksConfigured) {
			Tables.menuItemTexts[variant][2] = 8;
			Tables.menuItemPictures[variant][2] = 29;
		}

		return variant;
	}
}
