/*
 * Runs a staggered-row stone-matching game on a 9×9 field as one lazily created singleton: menu
 * and network actions, level construction, per-frame play and drawing. Window and HTTP callbacks
 * enter through doAction and doActionAfterServerAnswer, which call modePrepare with the next loop
 * mode. initPreGame and inPreGame load level art, initGame and prepareLevelMap build the field,
 * and inGame then drives falling, match detection, explosions, bonuses, spells and controls each
 * frame while paint and paintInGame draw it. GameField cells, the coordinate buffers aroundStones,
 * deadStones and timeOutStones, and counters such as stonesToComplete, currentStepValue and
 * freezeCountdown are shared by many methods in turn. Each buffer holds valid data only until its
 * next writer, so callers read aroundStones right after checkAround, searchStones or proceedBonus
 * fills it.
 */
package com.mellato;

import android.content.Intent;
import android.graphics.Canvas;
import android.net.Uri;

import com.mellato.core.Sprite;
import com.mellato.core.Window;
import com.mellato.core.Wrappers.TrantorGraphics;
import com.mellato.core.Wrappers.TrantorImage;

/**
 * This class handles the games logic. It switches between different agents depending on the current state of the game: menu, actual playing etc.
 * 
 */
/**
 * Main game class.
 */
public class GameMain extends GameMainCommon {
    /**
     * Holds the single instance. getInstance creates it on first use, and killInstance drops it so
     * that the next getInstance builds a fresh object with every field back at its initial value.
     */
    private static GameMain gameMainRef = null;

    // mutable runtime state
    public boolean rotateComplete;
    /**
     * step frame x
     */
    public int frameX;
    /**
     * step frame y
     */
    public int frameY;
    /**
     * Field-cell coordinates (column, row) of the rotator frame, as opposed to frameX and frameY,
     * which hold its pixel position. initGame starts it at column 4, row 4, and proceedControls
     * moves it and validates each new spot.
     */
    public int frameFieldX;
    public int frameFieldY;


    /**
     * Its sign flips on every cursor step in proceedControls, and framePhase is set from the sign
     * before the flip. checkRotatorPlaceforEmpty uses the sign to choose which three-cell rotation
     * shape the frame covers.
     */
    public int frameEdgeDirection;

    /**
     * Used only in death race. currentStepValue grows by one each second, and whenever it is a
     * multiple of this interval needToPlaceBomb is set, so a larger value means rarer bombs.
     */
    public int sdBombAppearInterval;

    /**
     * steps quantity that are placed on the beginning of the level
     */
    public int baseStepValue;

    /**
     * Both grow by each frame's score increase in inGame and by the level-end drain. scoreForLive
     * is reset when it passes the extra-life threshold. scoreForBonus is reset when a random bonus
     * is placed or when the placement roll fails.
     */
    public int scoreForBonus;
    public int scoreForLive;

    /**
     * When this flag and rotateComplete are both set, inGame scans every static stone for matches
     * once and then clears it. Falling that comes to rest, a finished rotation and fillHoles each
     * set it again.
     */
    public boolean needCheck;
    /**
     * Set by a successful rotation so the next scan knows its first match came from the player.
     * The magic-colour tracking and the step-refill combo react only to such scans.
     */
    public boolean justMakeMove;
    /**
     * Requests a self-destruct bomb. inGame places it only when nothing falls or disappears and no
     * freeze runs, and the request stays set until addBonus finds a cell.
     */
    public boolean needToPlaceBomb;
    /**
     * Bit set chosen in prepareInterMode. Bits 1 and 2 pick vertical entry from above or below, 4
     * and 8 pick horizontal entry from one side, and 16 alternates rows between the two horizontal
     * sides.
     */
    public int stonesAppearMode;
    /**
     * Cleared at the start of each inGame frame and set again by any moving, disappearing or
     * refilled stone, so it reads false only on a frame where the board stayed still.
     */
    public boolean inFall;

    /**
     * Holds the previous frame's inFall. A change from falling to still sets needCheck, so matches
     * formed by landing stones are found.
     */
    public boolean wasFalling;

    /**
     * Bombs left to survive in death race. It drops when a bomb detonates and during the level-end
     * drain, and reaching zero counts as running out in the lose-life check.
     */
    public int sdBombCount;
    /**
     * steps quantity that are left for this level
     */
    public int currentStepValue;

    /**
     * Counts match scans with at least one explosion since the player could last move.
     * proceedControls pays chainCounter*500 once it reaches 2, and clears it before accepting a
     * rotation.
     */
    public int chainCounter;

    public int aroundStonesPointer;

    /**
     * Shared scratch list of x,y pairs, two ints for each of 81 cells. checkAround, searchStones
     * and proceedBonus write it from index 0 and proceedDeadStones reads it, so its contents last
     * only until the next writer.
     */
    public int[] aroundStones = new int[81 * 2];
    /**
     * Number of ints used in deadStones, two per stone; checkExplodeStones extends it while the
     * explosion grows.
     */
    public int deadStonesPointer;
    /**
     * is freeze active?
     */
    public int freezeCountdown;
    /**
     * Explosion list of x,y pairs gathered in inGame and grown by checkExplodeStones. It is copied
     * back into aroundStones before proceedDeadStones reads it.
     */
    public int[] deadStones = new int[81 * 2];

    /**
     * Delay for each listed stone, indexed by pair number (the int index shifted right by one) and
     * parallel to aroundStones. proceedDeadStones copies each value into the cell's countdown, so
     * stones vanish in sequence.
     */
    public int[] timeOutStones = new int[81];


    /**
     * x,y pairs of bonus stones met during one proceedDeadStones call; they are fired only after
     * all stones are processed. When the array is full, further bonuses are removed instead of
     * fired.
     */
    private int[] bonusesOnBoard = new int[20 * 3];
    /**
     * x,y,delay triples of chain-locked stones met during one proceedDeadStones call; these stones
     * are unlocked afterwards rather than destroyed.
     */
    private int[] lockedStones = new int[30 * 3];
    /* rotation array*/
    private int[] rotArrayEdgeDownC = {0, 0, 0, 1, 1, 0, 0, 0};
    /**
     * Each rotation shape lists x,y offsets from the frame's anchor cell: three cells, then a
     * fourth pair that repeats the first (0,0), so the rotation loops can read one pair past the
     * third. checkRotatorPlaceforEmpty picks a shape by row parity and frame edge direction.
     */
    private int[] rotArrayEdgeUpC = {0, 0, -1, 1, 0, 1, 0, 0};
    private int[] rotArrayEdgeDownNC = {0, 0, 1, 1, 1, 0, 0, 0};
    private int[] rotArrayEdgeUpNC = {0, 0, 0, 1, 1, 1, 0, 0};

    // Neighbour offsets as triples: dx, dy, explosion timeout
    private int[] nonEvenClockWise = {0, 1, 2, -1, 0, 3, 0, -1, 4, 1, -1, 5, 1, 0, 6, 1, 1, 7};

    /**
     * The same neighbour ring for even rows. Odd rows sit half a stone further right, so the
     * column offsets of the diagonal neighbours differ by one between the two tables.
     */
    private int[] evenClockWise = {-1, -1, 2, 0, -1, 3, 1, 0, 4, 0, 1, 5, -1, 1, 6, -1, 0, 7};
    /**
     * Two-ring blast patterns with 18 neighbours each, the first six forming the inner ring.
     * proceedBonus uses them for bonus types 5 and 9 and the small tables for type 4. The third
     * value of each triple becomes the stone's explosion delay, running 2 to 7 around each ring.
     */
    private int[] nonEvenClockWiseBig = {0, 1, 2, -1, 0, 3, 0, -1, 4, 1, -1, 5, 1, 0, 6, 1, 1, 7, 0, -2, 2, 1, -2, 3, 2, -1, 4, 2, 0, 5, 2, 1, 6, 1, 2, 7, 0, 2, 2, -1, 2, 3, -1, 1, 4, -2, 0, 5, -1, -1, 6, -1, -2, 7};
    private int[] evenClockWiseBig = {-1, -1, 2, 0, -1, 3, 1, 0, 4, 0, 1, 5, -1, 1, 6, -1, 0, 7, 1, -2, 2, 1, -1, 3, 2, 0, 4, 1, 1, 5, 1, 2, 6, 0, 2, 7, -1, 2, 2, -2, 1, 3, -2, 0, 4, -2, -1, 5, -1, -2, 6, 0, -2, 7};

    /**
     * Holds a copy of the anchor cell during stonesRotate, because that cell is overwritten before
     * its old content reaches its new spot. Its 17 ints cover the 15 values rotatorCopy moves,
     * starting at index 2.
     */
    private int[] tempStorage = new int[5 * 3 + 2];

    /**
     * Rotation shape last chosen by checkRotatorPlaceforEmpty. stonesRotate reads it right after
     * that check, so both must run with the same anchor.
     */
    private int[] rotateMatrix;


    /**
     * Time in milliseconds of the last one-second tick. prepareInterMode sets it when play starts,
     * so the first tick comes a full second later.
     */
    private long secTimer;

    /**
     * Goal count at level start, kept as the denominator for the goal fill bars in drawHUD.
     */
    public int levelStonesToComplete;
    /** Stones to complete on levels. Index is the stone type **/
    public int[] localStonesToComplete = new int[14];

    /**
     * Set to 2 while a new background resource set loads and 0 when it is ready; inPreGame shows
     * the inter-level window only at 0.
     */
    private int levelLoadingStatus;

    /**
     * top edge of game field
     */
    public int fieldTopEdge;
    /**
     * bottom edge of game field
     */
    public int fieldBottomEdge;
    /**
     * left edge of game field
     */
    public int fieldLeftEdge;
    /**
     * right edge of game field
     */
    public int fieldRightEdge;


    /**
     * Frame counter for intermissions. It climbs by 12 per frame during the fly-in and level-end
     * curves, and counts down from 30 during the lose-life sequence.
     */
    private int inGameModeCounter;


    /**
     * number of stones to complete in current bonus level
     */
    public int stonesToComplete = 0;

    /**
     * step frame phase (sprite index)
     */
    public int framePhase;
    /**
     * addictiveTimer holds the seconds left to chain another scoring move and is lowered by the
     * one-second tick. addictiveCounter counts scoring moves made inside that window; every third
     * one refunds baseStepValue/30 steps, capped at baseStepValue.
     */
    public int addictiveTimer;
    public int addictiveCounter;


    /**
     * Index of the background set now in memory. The value -1 forces a load for the first level,
     * and since the index is currentLevel/13, a new set loads only every 13 levels.
     */
    private int loadedBackGroundIndex = -1;

    /**
     * 0: hide grid; 1: collapsing
     */
    // for the level mode
    public int levelInterMode = -1;


    /**
     * Cycles from 6 down to 1 while a magic colour is remembered. At 6 drawMagicHUD paints the
     * colour and at 3 it paints the plain frame again, which makes the colour blink.
     */
    private int magicHUDBlinkCounter = 1;

    /**
     * Stone colour (0..6) of the first group cleared by the last scoring move, kept only when a
     * spell of that colour is bought; otherwise -1. Clearing the same colour again with the next
     * move fires the spell.
     */
    public int magicLastBeatColor;


    /**
     * Frames left to show the per-colour counters in the face-to-face HUD. It is set to 50 on
     * level start, on matches, by a key and by spell 1, and it counts down only while no window is
     * open.
     */
    private int stoneToCompleteShowCounter = 0;


    /**
     * Row of the help text shown below the magic shop, drawn from textItems[56 + index]; it is
     * reset to 0 when the shop opens.
     */
    private int magicShopHelpIndex = 0;

    /**
     * Steps left when the goal was reached, raised to at least 12. proceedInterLevel drains a
     * twelfth of it per frame, so each frame removes at least one step and the drain ends in about
     * twelve frames.
     */
    public int currentStepValueOnLevelComplete;

    /**
     * number of blue pearls collected
     */
    public int bluePearlsCounter = 0;

    private GameMain() {
    }

    public static GameMain getInstance() {
        if (gameMainRef == null)
            gameMainRef = new GameMain();
        return gameMainRef;
    }

    public static void killInstance() {
        gameMainRef = null;
    }

    public static boolean autoMoveMode = false;
    /**
     * Moves queued by touch input in proceedControls. The sign gives the direction, and each frame
     * makes one step and brings the counter one closer to zero. Horizontal moves are half-stone
     * steps, so one column equals 2.
     */
    public static int autoMoveTargetXCounter = 0;
    public static int autoMoveTargetYCounter = 0;

    // per spell: price in blue pearls, maximum count, bought count
    /**
     * magic spells that are currently used
     */
    // spell data per spell: [0] is the value shown in the shop list, [2] > 0 marks the spell on the HUD
    public int[][] spellData = {{6, 3, 0}, {3, 3, 0}, {2, 3, 0}, {3, 3, 0}, {3, 3, 0}, {2, 3, 0}, {2, 3, 0}, {2, 3, 0}, {1, 3, 0}};

	/**
	 * Central dispatcher for window, menu and network actions. It first clears all key state so
	 * the key that triggered the action does not also act on the next screen, then switches on
	 * actionId; several cases call doAction again to chain into another action. Paths that reach
	 * the end set clearScreen and return true. A refused trade returns false, and the browser and
	 * last-life paths return true early without setting clearScreen.
	 */
	@Override
	public boolean doAction(int actionId, int actionParam, int actionParam2) {
		// high 16 bits of actionParam carry the direction, low 16 bits the type
		int actionDirection = (actionParam & 0xffff0000) >> 16;
		// Example: actionParam 0x00020003 gives actionDirection 2 and gType 3. The shop and
		// level-selection cases treat direction 2 as the decreasing side.
		int gType = actionParam & 0x0000ffff;
		coreRef.keyCode = 0;
		coreRef.holdKeyStore = 0;
		coreRef.holdKeyCode = 0;
		coreRef.holdKeyCounter = 10;
		coreRef.tempKeyStore = 0;
		coreRef.pressedKey = 0;

		switch (actionId) {
		// Opening the root window restarts the title music only when a sound object exists; the
		// window opens either way.
		case WIN_ACTION_OPEN_WINDOW:
			if (gType == WIN_ID_ROOT_WINDOW) {
				if (soundRef != null)
					soundRef.playSound(MUSIC_TITLE, -1);
			}
			winRef.initWindow(gType);
			break;
		// When a window closes during play, the touch button set is chosen again from the
		// touch-control option and touch state is reset, so taps made on the window do not reach
		// the field.
		case WIN_ACTION_CLOSE_WINDOW:
			winRef.isActive = false;
			if (loopMode == LOOP_MODE_IN_GAME) {
				coreRef.delayRepeatMode = true;
				if (optionsData[OPTION_TOUCH_CONTROL_MODE][0] != 1) currentTouchButtonSet = TOUCH_BUTTONS_IN_GAME_LOW; else
					currentTouchButtonSet = TOUCH_BUTTONS_IN_GAME_HIGH;
				resetTouchVars();
			}
			break;
		// Confirming with gType 0 ends the main loop the same way exit does.
		case WIN_ACTION_CONFIRM:
			if (gType == 0) {
				clearScreen = true;
				stillWorkFlag = false;
			}
			break;
		// After the final level, the start level of this game type returns to 0, and its label
		// (entry gameType+20) is rewritten as a 1-based number in all six language tables.
		case WIN_ACTION_AFTER_COMPLETE_GAME:
			startLevel[gameType] = 0;
			for (int i = 0; i < 6; i++) {
				coreRef.convertNumberToString(languageItems[i][gameType+20], startLevel[gameType]+1, 0, 0);
			}
			gotNewHighScore = false;
			if (score > highScores[gameType]) {
				highScores[gameType] = score;
				gotNewHighScore = true;
				// uploadDoneFlag keeps one pending-upload bit per game type in bits 0 to 2;
				// masking with 7 drops anything else before this type's bit is set. Example:
				// gameType 1 and flag 0b100 give 0b110.
				uploadDoneFlag = (uploadDoneFlag & 7) | (1 << gameType);
				hiddenLineData[HIDDEN_FLAG_SUBMIT_RESULTS] = uploadDoneFlag != 0 ? VISIBLE : HIDDEN;
				for (int i = 0; i < 6; i++) {
					// Entry 104 of every language table is rebuilt from the template in entry 18
					// before the score is written into it.
					languageItems[i][104] = new StringBuffer(languageItems[i][18].toString());
					coreRef.convertNumberToString(languageItems[i][104], score, 0, 0);
				}
				winRef.initWindow(WIN_ID_NEW_HIGH_SCORE);
			} else {
				doAction(WIN_ACTION_SHOW_HIGH_SCORES, 0, 0);
			}
			break;
		case WIN_ACTION_ACTIVATE_SOUND:
			if (soundRef != null) {
				if (gType == 99) { //Music ON
					soundRef.isActive = true;
					soundRef.playSound(MUSIC_TITLE, -1);
					optionsData[OPTION_SOUND][0] = 1;
				} else { //MUSIC OFF
					soundRef.isActive = false;
					optionsData[OPTION_SOUND][0] = 0;
				}
			}
			winRef.initWindow(WIN_ID_ROOT_WINDOW);
			break;
		case WIN_ACTION_NEXT_DIALOGUE_PAGE:
			winRef.initWindow(-1);
			break;
		// Restart clears continueMode and then falls through into start, so the start case always
		// goes to game-type selection rather than the restart prompt.
		case WIN_ACTION_RESTART_GAME:
			continueMode = false;
			hiddenLineData[HIDDEN_FLAG_CONTINUE_STRING] = HIDDEN;
		case WIN_ACTION_START_GAME:
			if (continueMode) {
				winRef.initWindow(WIN_ID_RESTART_GAME);
			} else {
				loadGameState = false;
				winRef.initWindow(WIN_ID_SELECT_GAME_TYPE);
			}
			break;
		// Play resumes directly when no loaded config is pending and gType is not 1. Otherwise
		// gType 1 first resets score, lives and spells, and the game goes through the pre-game
		// screen with the continue line shown.
		case WIN_ACTION_CONTINUE_GAME:
			soundRef.stopSound(false);
			winRef.isActive = false;
			if ((!continueAfterLoadConfig) && (gType != 1)) {
				modePrepare(LOOP_MODE_IN_GAME);
				doAction(WIN_ACTION_RESUME_GAME, 0, 0);
				soundRef.playSound(MUSIC_IN_GAME, -1);
			} else {
				if (gType == 1) {
					setInitialGameData();
				}
				continueAfterLoadConfig = false;
				continueMode = true;
				hiddenLineData[HIDDEN_FLAG_CONTINUE_STRING] = VISIBLE;
				modePrepare(LOOP_MODE_PRE_GAME);
			}
			break;
		case WIN_ACTION_PAUSE_GAME:
			soundRef.stopSound(true);
			isPaused = true;
			winRef.initWindow(WIN_ID_PAUSE_GAME);
			break;
		case WIN_ACTION_RESUME_GAME:
			isPaused = false;
			winRef.isActive = false;
			if (loopMode == LOOP_MODE_IN_GAME) {
				coreRef.delayRepeatMode = true;
				coreRef.keyCode = 0;
			}
			soundRef.playSound(MUSIC_IN_GAME, -1);
			if (optionsData[OPTION_TOUCH_CONTROL_MODE][0] != 1) currentTouchButtonSet = TOUCH_BUTTONS_IN_GAME_LOW; else
				currentTouchButtonSet = TOUCH_BUTTONS_IN_GAME_HIGH;
			resetTouchVars();
			break;
		case WIN_ACTION_EXIT_GAME:
			clearScreen = true;
			stillWorkFlag = false;
			break;
		// Opens the more-games page with a view intent and returns at once. If starting the
		// activity throws, the root window reopens instead. Neither path reaches the sound case
		// below.
		case WIN_ACTION_MORE_GAMES:
			try {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
						Uri.parse(MORE_GAMES_LINK));
				JewelTowersDeluxe.getInstance().startActivity(browserIntent);
				return true;
			} catch (Exception e) {
				doAction(WIN_ACTION_OPEN_WINDOW, WIN_ID_ROOT_WINDOW, 0);
				break;
			}
		// The sound option has already been toggled by the window; this case only applies it,
		// restarting the title music when in the menu loop.
		case WIN_ACTION_SWITCH_SOUND:
			if (optionsData[OPTION_SOUND][0] != 0) {
				soundRef.isActive = true;
				if (loopMode == LOOP_MODE_WINDOWS_DRIVEN) soundRef.playSound(MUSIC_TITLE, -1);
			} else {
				soundRef.stopSound(true);
				soundRef.isActive = false;
			}
			break;						
		case WIN_ACTION_QUIT_GAME:
			winRef.initWindow(WIN_ID_ROOT_WINDOW);
			modePrepare(LOOP_MODE_WINDOWS_DRIVEN);
			soundRef.playSound(MUSIC_TITLE, -1);
			break;
		// Builds the high-score text: the header from textItems[15], then for each game type its
		// title from textItems[hc + 30] and its score, with textItems[104] as a scratch buffer.
		// The result replaces the text item that the high-score window shows.
		case WIN_ACTION_SHOW_HIGH_SCORES:
			StringBuffer highScoresStr = new StringBuffer();
			highScoresStr.append(textItems[15]);
			for (int hc = 0; hc < highScores.length; hc++) {
				textItems[104] = new StringBuffer();
				coreRef.convertNumberToString(textItems[104], highScores[hc], 0, 0);
				highScoresStr.append("\n\n" + textItems[hc + 30] + "\n" + textItems[104]);
			}
			textItems[windowPropSet[WIN_ID_HIGH_SCORES][Window.WIN_TEXT_ITEMS_INDEX]] = highScoresStr;
			winRef.initWindow(WIN_ID_HIGH_SCORES);
			break;
		case WIN_ACTION_GAME_OVER:
			// After game over, a new record shows the high-score list in menu mode; otherwise play
			// quits to the root window with the title music.
			if (gotNewHighScore) {
				modePrepare(LOOP_MODE_WINDOWS_DRIVEN);
				doAction(WIN_ACTION_SHOW_HIGH_SCORES, 0, 0);
			} else {
				doAction(WIN_ACTION_QUIT_GAME, 1, 0);
			}
			break;
		// Passing the last level wraps currentLevel to 0, ends the continue state, draws the final
		// splash into the field background buffer and opens the final dialogue. If the image
		// cannot be loaded, the buffer is filled instead.
		case WIN_ACTION_NEXT_LEVEL:
			currentLevel++;
			if (currentLevel == TOP_LEVEL) {
				soundRef.stopSound(false);
				currentLevel = 0;
				hiddenLineData[HIDDEN_FLAG_CONTINUE_STRING] = HIDDEN;
				continueMode = false;

				gameFieldFieldBackGraphics.setClip(0, 0, deviceScreenWidth, deviceScreenHeight);
				try {
					splashRef = TrantorImage.createImage(assetsSizeFolder + "/w.png");
					gameFieldFieldBackGraphics.drawImage(splashRef, (gameFieldBackGround.getWidth()-splashRef.getWidth()) / 2, (gameFieldBackGround.getHeight()-splashRef.getHeight()) / 2, TrantorGraphics.TOP|TrantorGraphics.LEFT);
					splashRef = null;
					// The splash reference is dropped and a collection requested right after
					// drawing, since only the pixels copied into the background buffer are needed.
					System.gc();
					Thread.yield();
				} catch (Exception e) {
					gameFieldFieldBackGraphics.fillRect(0, 0, deviceScreenWidth, deviceScreenHeight);
					splashRef = null;
				}

				winRef.initWindow(WIN_ID_FINAL_DIALOGUE);
				modePrepare(LOOP_MODE_WINDOWS_DRIVEN);
				break;
			}
			// The new level becomes the start level and raises the unlocked range when higher; its
			// label is rewritten in every language table.
			startLevel[gameType] = currentLevel;
			for (int i = 0; i < 6; i++) {
				coreRef.convertNumberToString(languageItems[i][gameType+20], startLevel[gameType]+1, 0, 0);
			}
			if (currentLevel > topUnlockedLevel[gameType]) topUnlockedLevel[gameType] = currentLevel;
			modePrepare(LOOP_MODE_PRE_GAME);
			// After the pre-game screen is prepared, a missing internet connection makes the
			// activity's dialog handler show its connection request dialogue.
			if (!GameMainFunc.getInstance().checkInternetConnection()) {							
				JewelTowersDeluxe.getInstance().mDialogHandler.sendEmptyMessage(JewelTowersDeluxe.MSG_ID_INTERNET_CONNECTION_REQUEST_DIALOGUE);						
			}
			break;
		// Level selection wraps within the unlocked range. Direction 2 steps down and wraps below
		// 0 to the top unlocked level; any other direction steps up and wraps to 0 past level 49
		// or past the top unlocked one. Example with topUnlockedLevel 3: 3 steps up to 0, and 0
		// steps down to 3.
		case WIN_ACTION_CHOOSE_NEXT_LEVEL:
			if (actionDirection == 2) {
				startLevel[gType]--;
				if (startLevel[gType] < 0) startLevel[gType] = topUnlockedLevel[gType];
			} else {
				startLevel[gType]++;
				if ((startLevel[gType] > 49) || (startLevel[gType] > topUnlockedLevel[gType])) startLevel[gType] = 0;
			}
			for (int i = 0; i < 6; i++) {
				coreRef.convertNumberToString(languageItems[i][gType+20], startLevel[gType]+1, 0, 0);
			}
			break;
		case WIN_ACTION_SELECT_GAME_TYPE:
			gameType = gType;
			soundRef.stopSound(false);
			winRef.isActive = false;
			continueMode = true;
			hiddenLineData[HIDDEN_FLAG_CONTINUE_STRING] = VISIBLE;

			// The difficulty option is reversed: option 0 gives difficultyLevel 2 and option 2
			// gives 0. It must be set before setInitialGameData, which seeds the pearl counter
			// from it.
			difficultyLevel = 2 - optionsData[OPTION_DIFFICULTY][0];					

			currentLevel = startLevel[gameType];
			setInitialGameData();

			modePrepare(LOOP_MODE_PRE_GAME);
			break;
		// Starting a level builds the field before the loop switches to play mode, so the first
		// in-game frame sees a complete board.
		case WIN_ACTION_START_LEVEL:
			winRef.isActive = false;
			initGame();
			continueMode = true;
			modePrepare(LOOP_MODE_IN_GAME);
			soundRef.playSound(MUSIC_IN_GAME, -1);
			break;
		// Losing the last life clears the continue state, draws the defeat splash into the
		// background buffer, checks for a new high score and returns without setting clearScreen.
		// With lives left, the same level restarts through the pre-game screen.
		case WIN_ACTION_LOSE_LIFE:
			lives--;
			soundRef.stopSound(false);
			if (lives == 0) {
				hiddenLineData[HIDDEN_FLAG_CONTINUE_STRING] = HIDDEN;
				continueMode = false;
				modePrepare(LOOP_MODE_WINDOWS_DRIVEN);

				gameFieldFieldBackGraphics.setClip(0, 0, deviceScreenWidth, deviceScreenHeight);
				try {
					splashRef = TrantorImage.createImage(assetsSizeFolder + "/d.png");
					gameFieldFieldBackGraphics.drawImage(splashRef, (gameFieldBackGround.getWidth()-splashRef.getWidth()) / 2, (gameFieldBackGround.getHeight()-splashRef.getHeight()) / 2, TrantorGraphics.TOP|TrantorGraphics.LEFT);
					splashRef = null;
					System.gc();
					Thread.yield();
				} catch (Exception e) {
					gameFieldFieldBackGraphics.fillRect(0, 0, deviceScreenWidth, deviceScreenHeight);
					splashRef = null;
				}

				gotNewHighScore = false;
				if (score > highScores[gameType]) {
					highScores[gameType] = score;
					for (int i = 0; i < 6; i++) {
						languageItems[i][104] = new StringBuffer(languageItems[i][18].toString());
						coreRef.convertNumberToString(languageItems[i][104], score, 0, 0);
					}
					gotNewHighScore = true;
					uploadDoneFlag = (uploadDoneFlag & 7) | (1 << gameType);
					hiddenLineData[HIDDEN_FLAG_SUBMIT_RESULTS] = uploadDoneFlag != 0 ? VISIBLE : HIDDEN;
					winRef.initWindow(WIN_ID_NEW_HIGH_SCORE);
				} else {
					winRef.initWindow(WIN_ID_GAME_OVER);
				}
				return true;
			} else {
				modePrepare(LOOP_MODE_PRE_GAME);
			}
			break;
		// Direction 2 sells one bought spell and refunds its price. Any other direction buys one
		// when enough pearls remain and the spell is below its maximum. Example: with 5 pearls,
		// price 3 and 0 of 3 bought, buying leaves 2 pearls and 1 bought; a second buy is refused
		// because 2 < 3. A refused trade returns false.
		case WIN_ACTION_BUY_OR_SELL_SPELL:
			if (actionDirection == 2) {
				if (spellData[gType][SPELL_DATA_BUYED_QUANTITY] > 0) {
					spellData[gType][SPELL_DATA_BUYED_QUANTITY]--;
					bluePearlsCounter += spellData[gType][SPELL_DATA_COST_PER_SPELL];
				} else return false;
			} else {
				if ((bluePearlsCounter < spellData[gType][SPELL_DATA_COST_PER_SPELL]) || (spellData[gType][SPELL_DATA_BUYED_QUANTITY] >= spellData[gType][SPELL_DATA_MAX_QUANTITY])) return false;
				spellData[gType][SPELL_DATA_BUYED_QUANTITY]++;
				bluePearlsCounter -= spellData[gType][SPELL_DATA_COST_PER_SPELL];
			}
			break;
		// The shop option sets the spacing of shop visits to 1, 3 or 5 levels. One pearl is
		// awarded per completed level, and the shop opens when the next level number is a multiple
		// of the spacing, is below TOP_LEVEL, and at least 2 pearls are held. Example: spacing 3
		// and currentLevel 5 give 6 % 3 == 0, so the shop opens with 2 or more pearls; otherwise
		// play moves to the next level.
		case WIN_ACTION_LEVEL_COMPLETED:
			int showShopStep;
			if (optionsData[OPTION_SHOP_EVERY_LEVEL][0] == 0) {
				showShopStep = 1;
			} else if (optionsData[OPTION_SHOP_EVERY_LEVEL][0] == 1){
				showShopStep = 3;
			} else {
				showShopStep = 5;
			}
			bluePearlsCounter++;
			if ((((currentLevel+1) < TOP_LEVEL) && (((currentLevel+1)%showShopStep) == 0)) && (bluePearlsCounter >= 2)) {
				magicShopHelpIndex = 0;
				modePrepare(LOOP_MODE_MAGIC_SHOP);
			} else {
				doAction(WIN_ACTION_NEXT_LEVEL, 0, 0);
			}
			break;
		case WIN_ACTION_SET_INSTRUCTION_PART:
			// Instruction part gType shows text item 75 + gType.
			windowPropSet[WIN_ID_IN_INSTRUCTION_PART][Window.WIN_TEXT_ITEMS_INDEX] = 75 + gType;
			winRef.initWindow(WIN_ID_IN_INSTRUCTION_PART);
			break;
		// gType 0 opens the account window when already authorized and the login window otherwise.
		// gType 1 and 2 send the credentials. gType 3 logs out to the default user and reruns this
		// action. gType 4 resets the credentials and returns to the root window.
		case WIN_ACTION_AUTORISE_USER:
			if (gType == 0) {
				if (onlineScoreRef.isPreAutorized | onlineScoreRef.isAutorized) {
					winRef.initWindow(WIN_ID_ACCOUNT_WINDOW);				
				} else {
					funcRef.saveConfig(onlineScoreRef.userLogin, false);
					winRef.initWindow(WIN_ID_ACCOUNT_AUTH_WINDOW);
				}
			} else {
				if ((gType == 1) || (gType == 2)) { 
					for (int i = 0; i < 6; i++) {
						// Each loop pass overwrites the previous one, so the login and password
						// come from the sixth language table.
						onlineScoreRef.userLogin = languageItems[i][114].toString();
						onlineScoreRef.userPassword = languageItems[i][115].toString();
					}					
					modeAfterWaitComplete = LOOP_MODE_WINDOWS_DRIVEN;
					modePrepare(LOOP_MODE_WAIT_FOR_ANSWER);
					// A request postponed for login is resent with aa=0 for gType 1 or aa=1 for
					// gType 2. Otherwise HTTP action 0 or 1 is sent, and this action is registered
					// to run again after the reply.
					if (requestActionAfterAuth != -1) {
						requestStringAfterAuth += "&aa=" + (gType == 1 ? 0 : 1);
						onlineScoreRef.doHTTPAction(requestActionAfterAuth, requestOptionAfterAuth, requestStringAfterAuth);
					} else {
						doActionAfterRequest = WIN_ACTION_AUTORISE_USER;
						doActionAfterRequestOption = 0;
						doActionAfterRequestError = WIN_ACTION_AUTORISE_USER;
						doActionAfterRequestErrorOption = 0;
						onlineScoreRef.doHTTPAction((gType == 1 ? 0 : 1), 0, "");
					}
				} else
					if (gType == 3) {
						// log out and fall back to the default user
						funcRef.saveConfig(onlineScoreRef.userLogin, false);
						onlineScoreRef.isPreAutorized = false;
						onlineScoreRef.isAutorized = false;
						onlineScoreRef.userLogin = "DEFAULTUSER";
						onlineScoreRef.userPassword = "DEFAULTUSER_PASSWORD";
						hiddenLineData[HIDDEN_FLAG_PLAYER_LOGIN] = VISIBLE;
						for (int i = 0; i < 6; i++) {
							languageItems[i][114] = new StringBuffer("DEFAULTUSER");
							languageItems[i][115] = new StringBuffer("DEFAULTUSER");
							languageItems[i][116] = new StringBuffer("*******");
						}
						// After logout the run data is reset and the default user's config is
						// loaded. The action then reruns with gType 0, which opens the login
						// window because both authorization flags are now false.
						setInitialGameData();
						funcRef.loadConfig(onlineScoreRef.userLogin);
						if (soundRef.isActive) soundRef.playSound(MUSIC_TITLE, -1); else
							soundRef.stopSound(true);
						doAction(WIN_ACTION_AUTORISE_USER, 0, 1);
					} else
						if (gType == 4) {
							onlineScoreRef.userLogin = "DEFAULTUSER";
							onlineScoreRef.userPassword = "DEFAULTUSER_PASSWORD";
							winRef.initWindow(WIN_ID_ROOT_WINDOW);
						}
			}
			break;
		// gType 0 uploads the current score of this game type. gType 1 skips the upload and goes
		// straight to the follow-up step with the stored error option. Other values upload every
		// pending high score.
		case WIN_ACTION_UPLOAD_SCORE: {
			String requestString;
			if (gType == 0) {
				requestString = "&gid=5&score=" + gameType + ":" + score;
			} else {
				if (gType == 1) {
					doAction(WIN_ACTION_AFTER_UPLOAD_SCORE, doActionAfterRequestErrorOption, 0);
					break;
				}
				// send every high score that is not uploaded yet
				requestString = "&gid=5&score=";
				for (int i = 0; i < 3; i++) {
					// Each pending bit appends "type:score#". Example: uploadDoneFlag 0b101 adds
					// entries for types 0 and 2 with their stored scores.
					if ((uploadDoneFlag & (1 << i)) != 0) requestString += i + ":" + highScores[i] + "#";
				}
			}
			// The follow-up and error actions are stored for doActionAfterServerAnswer. The error
			// option depends on gType (0 gives 1, 3 gives 4, 5 gives 6); any other gType keeps the
			// earlier value.
			doActionAfterRequest = WIN_ACTION_AFTER_UPLOAD_SCORE;
			doActionAfterRequestOption = gType;
			doActionAfterRequestError = WIN_ACTION_AFTER_UPLOAD_SCORE;
			if (gType == 0) {
				doActionAfterRequestErrorOption = 1;
			} else if (gType == 3) {
				doActionAfterRequestErrorOption = 4;
				hiddenLineData[HF_RETURN_AFTER_ONLINE_HIGHSCORE] = HIDDEN;
			} else if (gType == 5) {
				doActionAfterRequestErrorOption = 6;
				hiddenLineData[HF_RETURN_AFTER_ONLINE_HIGHSCORE] = VISIBLE;
			}
			hiddenLineData[HI_FL_LOGIN_BEFORE_SCORE_UPLOAD] = VISIBLE;
			// Without authorization, the request is stored for replay after login and the login
			// window opens; the authorisation case resends the stored string.
			if (onlineScoreRef.isPreAutorized | onlineScoreRef.isAutorized) {
				hiddenLineData[HI_FL_LOGIN_BEFORE_SCORE_UPLOAD] = HIDDEN;
				modePrepare(LOOP_MODE_WAIT_FOR_ANSWER);
				onlineScoreRef.doHTTPAction(3, gType, requestString);
			} else {
				requestActionAfterAuth = 3;
				requestOptionAfterAuth = gType;
				requestStringAfterAuth = requestString;
				winRef.initWindow(WIN_ID_ACCOUNT_AUTH_WINDOW);
			}
			break;
		}
		case W_A_CHECK_HIGH_SCORE_TO_UPLOAD:
			// Exit first offers an upload when any score is still pending.
			doAction(WIN_ACTION_OPEN_WINDOW, (uploadDoneFlag != 0 ? WIN_ID_ASK_UPLOAD_BEFORE_EXIT : WIN_ID_EXIT_GAME_WINDOW), 0);
			break;
		// Opens the profile page in a browser, with login and password URI-encoded into the path.
		// Failures are ignored and reach the end of doAction.
		case WIN_ACTION_OPEN_ONLINE_PROFILE:
			try {
				String baseAddr = "https://games.example/en/login/";						
				baseAddr += Uri.encode(onlineScoreRef.userLogin) + "/" + Uri.encode(onlineScoreRef.userPassword) + "/";

				Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
						Uri.parse(baseAddr));
				JewelTowersDeluxe.getInstance().startActivity(browserIntent);
				return true;
			} catch (Exception e) {
				break;
			}
		// gType 0 opens the online hall of fame; with actionParam2 2 the game type and last record
		// id are added to the address. actionParam2 then picks the next screen: 1 the account
		// window, 2 game over or high scores depending on lives, 3 exit.
		case WIN_ACTION_OPEN_ONLINE_SCORES:
			if (gType == 0) {
				try {
					String hallOfFameUrl = "http://games.example/en/hall_of_fame/jeweltowersdeluxe/";
					if (actionParam2 == 2) hallOfFameUrl += gameType + "/0/" + highScoresLastRecordId[gameType] + "/";

					Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
							Uri.parse(hallOfFameUrl));
					JewelTowersDeluxe.getInstance().startActivity(browserIntent);
				} catch (Exception e) {
				}
			}
			if (actionParam2 == 1) {
				winRef.initWindow(WIN_ID_ACCOUNT_WINDOW);
				modePrepare(LOOP_MODE_WINDOWS_DRIVEN);
			} else if (actionParam2 == 2) {
				if (lives == 0) {
					winRef.initWindow(WIN_ID_GAME_OVER);
				} else {
					doAction(WIN_ACTION_SHOW_HIGH_SCORES, 0, 0);
				}
			} else if (actionParam2 == 3) {
				doAction(WIN_ACTION_EXIT_GAME, 0, 0);
			}
			break;
		// Chooses what follows a score upload from gType: notifications for 0, 3 and 5, exit for
		// 4, game over or high scores for 1, and the account window for 6.
		case WIN_ACTION_AFTER_UPLOAD_SCORE:
			hiddenLineData[HI_FL_LOGIN_BEFORE_SCORE_UPLOAD] = HIDDEN;
			if (gType == 0) {
				showNotificationWindow(130, 99, 0, false);
			} else
				if (gType == 4) {
					doAction(WIN_ACTION_EXIT_GAME, 0, 0);
				} else
					if (gType == 3) {
						showNotificationWindow(134, 99, 0, false);
					} else
						if (gType == 1) {
							if (lives == 0) {
								winRef.initWindow(WIN_ID_GAME_OVER);
							} else {
								doAction(WIN_ACTION_SHOW_HIGH_SCORES, 0, 0);
							}
						} else
							if (gType == 5) {
								showNotificationWindow(134, 99, 0, false);
							} else if (gType == 6) {
								winRef.initWindow(WIN_ID_ACCOUNT_WINDOW);
								modePrepare(LOOP_MODE_WINDOWS_DRIVEN);
							}
			break;
		// The chosen language's table becomes textItems. On first launch, the language window is
		// rewired to open the options next and a new Window is built, with argument 1 when a sound
		// object exists and 2 when not. Later calls just open the options.
		case WIN_ACTION_SET_LANGUAGE:
			currentLanguage = gType;
			textItems = languageItems[currentLanguage];
			if (firstLaunch) {
				windowPropSet[WIN_ID_SELECT_LANGUAGE][Window.WIN_DEFAULT_ACTION] = WIN_ACTION_OPEN_WINDOW;
				windowPropSet[WIN_ID_SELECT_LANGUAGE][Window.WIN_DEFAULT_ACTION_OPTIONS] = WIN_ID_OPTIONS;
				if(soundRef != null) {
					winRef = new Window(1, GameMain.this); 
				} else {
					winRef = new Window(2, GameMain.this);
				}
				firstLaunch = false;
			} else {
				winRef.initWindow(WIN_ID_OPTIONS);
			}
			break;
		// Entering the login (slot 0) pre-fills the edit buffer, entry 117, with the current login
		// when that login is shorter than 11 characters.
		case WIN_ACTION_START_ENTER_TEXT:
			targetTextItemSlot = gType;
			maxInputTextLength = actionParam2;
			modePrepare(LOOP_MODE_INPUT_TEXT_CONTROL);
			if ((targetTextItemSlot == 0) && (textItems[114].length() < 11)) {
				for (int languageIndex = 0; languageIndex < 6; languageIndex++) {
					languageItems[languageIndex][117].append(textItems[114]);
				}
			}
			break;
		// gType 99 keeps the stored values. For the login, one new buffer is shared by every
		// language table. For the password, entry 115 gets the text and entry 116 one asterisk per
		// character, so "abc" shows as "***".
		case WIN_ACTION_END_ENTER_TEXT:
			if (gType != 99) {
				if (targetTextItemSlot == 0) {
					StringBuffer enteredLogin = new StringBuffer(textItems[117].toString());
					for (int languageIndex = 0; languageIndex < 6; languageIndex++) {
						languageItems[languageIndex][114] = enteredLogin;
					}
				} else if (targetTextItemSlot == 1) {
					textItems[115] = new StringBuffer(textItems[117].toString());
					textItems[116].setLength(0);
					for (int i = 0; i < textItems[117].length(); i++) textItems[116].append("*");
					for (int languageIndex = 0; languageIndex < 6; languageIndex++) {
						languageItems[languageIndex][115] = textItems[115];
					}
				}
			}
			winRef.initWindow(WIN_ID_ACCOUNT_AUTH_WINDOW);
			modePrepare(LOOP_MODE_WINDOWS_DRIVEN);
			break;
		default:
			break;
		}
		// Every case that breaks out of the switch ends here and requests a full redraw.
		clearScreen = true;

		return true;
	}

	/**
	 * Handles a finished HTTP request. For request type 0, success sets authorization when the
	 * user was not yet logged in or the last action was 0 or 1, and reloads that user's config;
	 * action 3 also parses the score results. The error check is a separate if, not an else,
	 * because the score parser can set lastErrorCode to 5. Codes other than 0 and 5 drop
	 * authorization and show notification 118 + code; codes 0 and 5 show it with the stored error
	 * action. Success runs the stored follow-up and clears all pending request state. Types 1 and
	 * 2 run the follow-up only on success.
	 */
	@Override
	public void doActionAfterServerAnswer() {
		if (onlineScoreRef.currentRequestType == 0) {
			if (onlineScoreRef.lastErrorCode == -1) {
				if (!onlineScoreRef.isAutorized && !onlineScoreRef.isPreAutorized || onlineScoreRef.lastActionId == 0 || onlineScoreRef.lastActionId == 1) {
					onlineScoreRef.isAutorized = true;
					hiddenLineData[HIDDEN_FLAG_PLAYER_LOGIN] = HIDDEN;
					setInitialGameData();
					funcRef.loadConfig(onlineScoreRef.userLogin);
					if (soundRef.isActive) soundRef.playSound(MUSIC_TITLE, -1); else
						soundRef.stopSound(true);
				}
				if (onlineScoreRef.lastActionId == 3) {
					proceedScoresFromServerAnswer();
				}
			}
			if (onlineScoreRef.lastErrorCode != -1) {
				// errors other than 0 and 5 drop the authorization
				if ((onlineScoreRef.lastErrorCode != 0) && (onlineScoreRef.lastErrorCode != 5)) {
					onlineScoreRef.isAutorized = false;
					onlineScoreRef.isPreAutorized = false;
					hiddenLineData[HIDDEN_FLAG_PLAYER_LOGIN] = VISIBLE;
					showNotificationWindow(118 + onlineScoreRef.lastErrorCode, 30, 0, true);
				} else {
					showNotificationWindow(118 + onlineScoreRef.lastErrorCode, doActionAfterRequestError, doActionAfterRequestErrorOption, true);
				}
			} else {
				doAction(doActionAfterRequest, doActionAfterRequestOption, 0);
				doActionAfterRequest = -1;
				doActionAfterRequestOption = -1;
				doActionAfterRequestError = -1;
				doActionAfterRequestErrorOption = -1;
				requestActionAfterAuth = -1;
				requestOptionAfterAuth = -1;
				requestStringAfterAuth = "";
			}
		} else {
			if ((onlineScoreRef.currentRequestType == 1) || (onlineScoreRef.currentRequestType == 2)) {
				if (onlineScoreRef.lastErrorCode == -1) {
					doAction(doActionAfterRequest, doActionAfterRequestOption, 0);
				}
			}
		}
	}

	// Обработка ответа со сведениями о сетевых рекордах
	private void proceedScoresFromServerAnswer() {
		// Parses the score reply after its first two characters. Fields end at ':' or '#'; in each
		// record, field 0 is the table id, field 1 the server record id, and fields 2 to 4 rank
		// numbers written into textItems[131] to [133]. A '#' before the last character starts a
		// new record, and any other character sets error 5 and stops. Example: "xx1:17:3:5:9#"
		// stores record 17 for table 1, writes 3, 5 and 9, and marks table 1 as confirmed.
		try {
			int uploadDoneFlagMask = 0;
			// Обработка ответа сервера на запрос списка рекордов
			char[] serverResponse = onlineScoreRef.responseString.toCharArray();
			int currentIndex = 0;
			int startPos = 2;
			int tableId = -1;
			
			for (int k = startPos; k < serverResponse.length; k++) {
				int asciiCode = serverResponse[k];
				// Если символ не является специальным (#, :, цифра), выходим
				if (   asciiCode != '#'
				    && asciiCode != ':'
				    && (asciiCode < '0' || asciiCode > '9')) {
					onlineScoreRef.lastErrorCode = 5;
					break;
				}
				if (asciiCode == ':' || asciiCode == '#') {
					// An empty field such as "::" makes Integer.valueOf throw, and the catch below
					// reports it as error 5.
					int curNumber = Integer.valueOf(new String(serverResponse, startPos, k - startPos));
					switch (currentIndex) {
						case 0 :	
							// таблица, к которой относится счет
							tableId = curNumber;
							break;
						case 1 :
							// порядковый номер рекорда в таблице (важен для определения того,
							// сохранение в какой слот было выполнено на сервере)
							int recordId = curNumber;
							if (tableId >= 0 && tableId < highScoresLastRecordId.length) {
								highScoresLastRecordId[tableId] = recordId;
								uploadDoneFlagMask |= (1 << tableId) & 0x7;
							}
							break;
						case 2 :
						case 3 :
						case 4 :
							// место счета в рейтинге
							coreRef.convertNumberToString(textItems[currentIndex + 129],
										curNumber, 0, 0);
							break;
					}
					startPos = k + 1;
					currentIndex++;
				}
				
				if (asciiCode == '#' && k != serverResponse.length - 1)
				{
					// Записи рекордов закончились, переходим к новой таблице
					currentIndex = 0;
				}
			}
			
			// выключаем поочередно флаги сброса таблиц рекордов, обработанные только что
			uploadDoneFlagMask = ~(uploadDoneFlagMask & 0x7);
			// Confirmed tables lose their pending bit. Example: pending 0b011 and confirmed 0b001
			// leave 0b010.
			uploadDoneFlag = (uploadDoneFlag & 0x7) & uploadDoneFlagMask;
			// hiddenLineData[HIDDEN_FLAG_SUBMIT_RESULTS] becomes 1 while any upload flag is still set, and 0 once every
			// table is confirmed.
			hiddenLineData[HIDDEN_FLAG_SUBMIT_RESULTS] = uploadDoneFlag == 0 ? HIDDEN : VISIBLE;
		}
		catch (Exception e) {
			// Any parse failure, including number format and index errors, is reported as error
			// code 5; a failure before the mask step leaves the pending bits as they were.
			onlineScoreRef.lastErrorCode = 5;
		}
	}
	
	// установка исходных игровых данных
	private void setInitialGameData() {
		// Resets the run: score, bonus and life accumulators, lives and pause state. Pearls start
		// at difficultyLevel, so option 0 (difficultyLevel 2) starts with 2. Every spell's bought
		// count and its mirror in optionsData from OPTION_DATA_SPELL_ARRAY_OFFSET are cleared.
		// difficultyLevel must be set before this runs.
		score = 0;
		scoreForBonus = 0;
		scoreForLive = 0;
		bluePearlsCounter = difficultyLevel;
		lives = LIVES_AT_START;
		isPaused = false;
		for (int i = 0; i < spellData.length; i++) {
			spellData[i][SPELL_DATA_BUYED_QUANTITY] = 0;
			optionsData[i + OPTION_DATA_SPELL_ARRAY_OFFSET][0] = 0;
		}
	}
	
	/**
	 * Chooses the background set for the level, one per 13 levels: level 14 gives index 1 and the
	 * file res11.dat. Loading starts only when the index changes, and levelLoadingStatus 2 tells
	 * inPreGame to pump it. The inter-level text joins the game type title, textItems[33], the
	 * 1-based level number and textItems[34]. Levels below 9 print one digit, so currentLevel 8
	 * shows "9" and 9 shows "10".
	 */
	@Override
	protected void initPreGame() {
		int currentBackgroundIndex = currentLevel / 13;
		if (loadedBackGroundIndex != currentBackgroundIndex) {
			coreRef.initLoadResources(
					assetsSizeFolder + "/res" + (currentBackgroundIndex + 10) + ".dat",
					0);
			levelLoadingStatus = 2;
			loadedBackGroundIndex = currentBackgroundIndex;
		}
		else {
			levelLoadingStatus = 0;
		}
		// Надпись для экрана перед началом игры
		textItems[10].delete(0, textItems[10].length());
		StringBuffer curLevelStartWin = new StringBuffer();
		int digits = currentLevel < 9 ? 1 : 2;
		StringBuffer curLevelBuffer = new StringBuffer(digits == 1 ? "0" : "00");
		coreRef.convertNumberToString(curLevelBuffer, currentLevel + 1, 0, digits);
		curLevelStartWin.append(textItems[gameType + 30]
					+ "\n"
					+ "\n"
					+ textItems[33]
					+ curLevelBuffer
					+ "\n"
					+ "\n"
					+ textItems[34]);
		textItems[10] = curLevelStartWin;
		winRef.initWindow(WIN_ID_INTER_LEVEL);
	}
	
	protected void initGame() {
		// prepareLevelMap must run first, because it computes the field edges and pixel offsets
		// that the cursor position below is derived from.
		prepareLevelMap(loadGameState);
		
		funcRef.clearParticles();
		funcRef.clearTextSlots();
		clearScreen = true;
		if (!loadGameState)
		{
			frameFieldY = 4;
			frameFieldX = 4;
			inFall = true;
			needCheck = true;
			rotateComplete = true;
			justMakeMove = false;
			chainCounter = 0;
			magicLastBeatColor = -1;
			freezeCountdown = 0;
			secTimer = 0;
			addictiveCounter = 0;
			addictiveTimer = 0;

			// установка курсора
			frameY = (frameFieldY * STONE_HEIGHT) + GAME_FIELD_TOP_EDGE_OFFSET
						- ((mainSprites[RES_FRAME_OUTER].frameHeight - (STONE_HEIGHT << 1)) >> 1);
			frameX = (frameFieldX * STONE_WIDTH) + GAME_FIELD_LEFT_EDGE_OFFSET
						- ((mainSprites[RES_FRAME_OUTER].frameWidth - (STONE_WIDTH << 1)) >> 1);
			// Row 4 is even, so a fresh level starts with framePhase 1 and edge direction -1; odd
			// rows start the other way.
			if (frameFieldY % 2 == 0) {
				framePhase = 1;
				frameEdgeDirection = -1;
			}
			else {
				framePhase = 0;
				frameEdgeDirection = 1;
			}
		}
		// A new level flies the stones in. A loaded game keeps its saved cursor and board, starts
		// play at once, and then clears loadGameState so the next level is built fresh.
		if (!loadGameState) {
			// Генерация кристаллов
			// Установка перехода в режим игры
			prepareInterMode(INTER_MODE_FLY_IN);
		}
		else {
			prepareInterMode(INTER_MODE_START_LEVEL);
			loadGameState = false;
		}
		coreRef.delayRepeatMode = true;
		stoneToCompleteShowCounter = 50;
		coreRef.keyCode = 0;
	}
	
	/**
	 * Builds the level. Each level occupies 81 bytes of resArrayMapping[2] from currentLevel*81,
	 * read row by row. Codes 0 and 12 are outside the playing area, and codes of 20 or more reduce
	 * modulo 10 to their stone code. Codes above 30 add a bonus, 21 to 30 lock the stone in
	 * chains, 8 and 21 to 29 give score multipliers of 2 and 4, and 9 asks for a random stone that
	 * forms no group. The background, cell spots and static HUD are drawn once into the field
	 * background buffer.
	 */
	private void prepareLevelMap(boolean loadGameStateMode) {
		if (!loadGameStateMode) {
			// очистка поля
			for (int i = 0; i < 9; i++) {
				for (int j = 0; j < 9; j++) {
					for (int k = 0; k < GameField[i][j].length; k++) {
						GameField[i][j][k] = 0;
					}
				}
			}			
		}
		coreRef.clearScreen(gameFieldBackGround.getWidth(), gameFieldBackGround.getHeight(),
				0, gameFieldFieldBackGraphics);

		// рисуем фоновую подложку
		gameFieldFieldBackGraphics.drawImage(mainSprites[RES_CURRENT_BACKGROUND].spriteImages[0],
				(deviceScreenWidth
				  - mainSprites[RES_CURRENT_BACKGROUND].spriteImages[0].getWidth())
				  / 2
				  ,
				(deviceScreenHeight
				 - mainSprites[RES_CURRENT_BACKGROUND].spriteImages[0].getHeight())
				 / 2
				 ,
				 TrantorGraphics.TOP | TrantorGraphics.LEFT);
		
		int currentFieldWidth = 0;
		int currentFieldHeight = 0;
		// данные об уровне в виде массива байт
		byte[] parsedArray = resArrayMapping[2];
		// смещение в массиве данных
		int level_offset = currentLevel * 9 * 9;
		// переменная, показывающая, идет ли в самом широком горизонтальном ряду
		// четная или нечетная ячейка
		boolean rightmostOnOddRow = false;
		
		// Определяем размеры карты уровня
		fieldLeftEdge = 9;
		fieldRightEdge = 0;
		fieldTopEdge = 9;
		fieldBottomEdge = 0;
		for (int i = 0; i < 9; i++) {
			for (int j = 0; j < 9; j++) {
				int current_cell_type = parsedArray[i*9+level_offset+j];
				// For the field edges, a code of 20 or more counts as its last digit; 20 itself
				// reduces to 0 and is skipped.
				if (current_cell_type >= 20) current_cell_type %= 10; 
				if (current_cell_type == 0 || current_cell_type == 12)
					continue;
				if (i < fieldTopEdge)
					fieldTopEdge = i;
				if (i > fieldBottomEdge)
					fieldBottomEdge = i;
				if (j < fieldLeftEdge)
					fieldLeftEdge = j;
				// rightmostOnOddRow records whether the rightmost occupied column is reached on an odd
				// (shifted) row. If so, the field width below gets an extra half stone.
				if (j >= fieldRightEdge) {
					if (i % 2 != 0) {
						rightmostOnOddRow = true;
					}
					else {
						if (fieldRightEdge != j)
							rightmostOnOddRow = false;
					}
					fieldRightEdge = j;
				}
			}
		}
		
		// Turns the right and bottom edges into exclusive bounds; every loop over the field runs
		// from the low edge up to these.
		fieldRightEdge++;
		fieldBottomEdge++;
	
		// вычисление площади блока, занятого игрой
		currentFieldWidth =  ((fieldRightEdge - fieldLeftEdge) * STONE_WIDTH)
							+ (rightmostOnOddRow ? STONE_WIDTH / 2 : 0);
		// очевидно, что высота всегда будет нацело делиться на количество
		// рядов на экране
		currentFieldHeight =  ((fieldBottomEdge - fieldTopEdge) * STONE_HEIGHT);
		
		// Centres the used block, then subtracts the skipped columns so that column j maps to
		// j*STONE_WIDTH + offset. Example: a 480-wide screen, a 300-wide block, left edge 1 and
		// stone width 50 give (180/2) - 50 = 40, so column 1 starts at 90.
		GAME_FIELD_LEFT_EDGE_OFFSET = ((deviceScreenWidth - currentFieldWidth) / 2)
										- fieldLeftEdge * STONE_WIDTH;
		GAME_FIELD_TOP_EDGE_OFFSET = ((deviceScreenHeight - currentFieldHeight) / 2)
										- fieldTopEdge * STONE_HEIGHT;
		// Если схема уровня слишком большая, сдвигаем ее так, чтобы еще и верхняя
		// полоса HUD не перекрывала игровые ячейки
		if (GAME_FIELD_TOP_EDGE_OFFSET < (hud_offsets[5] + mainSprites[RES_MAGIC_HUD].frameHeight)) {
			GAME_FIELD_TOP_EDGE_OFFSET = hud_offsets[5] + mainSprites[RES_MAGIC_HUD].frameHeight
										+ (BACKSPOT_Y_OFFSET / 2);
		}

		// прорисовываем ячейки
		// цикл по строкам
		for (int i = fieldTopEdge; i < fieldBottomEdge; i++) {
			for (int j = fieldLeftEdge; j < fieldRightEdge; j++) {
				int current_cell_type = parsedArray[i*9+level_offset+j];
				if (current_cell_type >= 20) current_cell_type %= 10; 
				if (current_cell_type == 0 || current_cell_type == 12)
					continue;
				
				int spotX = (j * STONE_WIDTH) + GAME_FIELD_LEFT_EDGE_OFFSET +
							(i % 2 != 0 ? STONE_WIDTH / 2 : 0);
				int spotY = (i * STONE_HEIGHT) + GAME_FIELD_TOP_EDGE_OFFSET;
				mainSprites[RES_CURRENT_AROUND_CONTOUR].drawPhase
					(gameFieldFieldBackGraphics,
							spotX - BACKSPOT_X_OFFSET,
							spotY - BACKSPOT_Y_OFFSET,
							0,
							1);
			}
		}
		
		if (!loadGameStateMode) {
			// Подготовительный этап
			// цикл по строкам
			for (int i = fieldTopEdge; i < fieldBottomEdge; i++) {
				// цикл по ячейкам текущей строки
				for (int j = fieldLeftEdge; j < fieldRightEdge; j++) {
					// идентификатор ячейки
					int current_cell_type = parsedArray[i*9+level_offset+j];
					int bonusType = 0;
					boolean isChainedStone = false;
					if (current_cell_type > 20) {
						if (current_cell_type > 30) {
							// Example: code 45 gives bonus type (15/10)+1 = 2 on stone code 5;
							// codes 31 to 39 give bonus 1.
							bonusType = (current_cell_type - 30) / 10 + 1;
						}
						else {
							// камень в цепях
							isChainedStone = true;
						}
						current_cell_type %= 10;
					}
					
					if (current_cell_type != 0 && current_cell_type != 12)	{
						// координаты ячейки на экране
						int spotX = (j * STONE_WIDTH) + GAME_FIELD_LEFT_EDGE_OFFSET +
								(i % 2 != 0 ? STONE_WIDTH / 2 : 0);
						int spotY = (i * STONE_HEIGHT) + GAME_FIELD_TOP_EDGE_OFFSET;
						mainSprites[RES_CURRENT_AROUND_SPOT].drawPhase
							(gameFieldFieldBackGraphics,
									spotX - BACKSPOT_X_OFFSET,
									spotY - BACKSPOT_Y_OFFSET,
									0,
									1);
					}
					
					// Random cells (code 9) are zeroed in this pass and filled only in the next
					// one, after every fixed cell exists, so the no-group test sees all
					// neighbours.
					if (current_cell_type == 9 && current_cell_type != 12) {
						for (int k = 0; k < GameField[i][j].length; k++) {
							GameField[i][j][k] = 0;
						}
					}
					else {
						addCell(j, i, current_cell_type);
						if (isChainedStone) {
							GameField[i][j][CELL_STATUS] = STATUS_CHAIN_LOCKED_CELL;
						}
						else if (bonusType != 0) {
							addBonus(j, i, bonusType);
						}
					}
				}
			}
			// цикл по строкам. биомполе генерируется после остальных полей, чтобы
			// учесть случайно расставленные ячейки
			for (int i = fieldTopEdge; i < fieldBottomEdge; i++) {
				// цикл по ячейкам текущей строки
				for (int j = fieldLeftEdge; j < fieldRightEdge; j++) {
					// идентификатор ячейки
					int current_cell_type = parsedArray[i*9+level_offset+j];
					if (current_cell_type == 9) {
						boolean clearWay = false;
						// цикл для определения того, сгенерировалось ли нормальное биополе
						for (int tryCount = 0; !clearWay && tryCount <= 30; tryCount++) {
							addCell(j, i, 9);
							// если пустое место проходимо
							if (checkAround(j, i, 1) == 2) {
								clearWay = true;
							}
						}
					}
					if (current_cell_type == 8 || (current_cell_type > 20 && current_cell_type < 30)) {					
					int spotX = (j * STONE_WIDTH) + GAME_FIELD_LEFT_EDGE_OFFSET +
							(i % 2 != 0 ? STONE_WIDTH / 2 : 0);
					int spotY = (i * STONE_HEIGHT) + GAME_FIELD_TOP_EDGE_OFFSET;
						GameField[i][j][SCORE_MULTIPLIER] = 
										current_cell_type == 8 ? 2 : 4;
						mainSprites[RES_CURRENT_AROUND_SPOT].drawPhase
							(gameFieldFieldBackGraphics,
									spotX - BACKSPOT_X_OFFSET,
									spotY - BACKSPOT_Y_OFFSET,
									current_cell_type == 8 ? 1 : 2,
									1);
					}
				}
			}
			// Counts stones per colour and in total for the goal. Cells whose stone index is 7 or
			// more add to the total only on the first, fourth, seventh and so on.
			for (int i = 0; i < localStonesToComplete.length; i++) {
				localStonesToComplete[i] = 0;
			}
			
			int totalStonesCounter = 0;
			int graniteCounter = 0;
			for (int i = fieldTopEdge; i < fieldBottomEdge; i++) {
				for (int j = fieldLeftEdge; j < fieldRightEdge; j++) {
					if (GameField[i][j][STONE_INDEX] < 7) {
						localStonesToComplete[GameField[i][j][STONE_INDEX]]++;
						totalStonesCounter++;
					}
					else {
						if (graniteCounter++ % 3 == 0) {
							// гранит требует лишней битвы
							totalStonesCounter++;
						}
					}
				}
			}
			
			// вычисление моментоватльности игры, зависящее от следующих 
			// параметров:
			// 1. номера уровня;
			// 2. вида игры
			stonesToComplete =	(currentLevel / 10 + totalStonesCounter)
									* (gameType == GAME_TYPE_FACE_TO_FACE ? 1 : 2)
								+ totalStonesCounter
								+ totalStonesCounter / 3;
			levelStonesToComplete = stonesToComplete;
			
			if (gameType == GAME_TYPE_DEATH_RACE) {
				// вычисление моментоватльности игры, зависящее от следующих 
				// параметров:
				// 1. номера уровня;
				// 2. уровня сложности игры;
				sdBombAppearInterval =
					17 + ((difficultyLevel-1) << 1) - (currentLevel/20);
				sdBombCount = 5 - (2 - difficultyLevel);
				// Увеличиваем интервал появления бомб на треть
				sdBombAppearInterval += sdBombAppearInterval / 3;
			}			
			needToPlaceBomb = false;
			switch (gameType) {
				case 0 : {
					// For gameType 0 the step budget is two thirds of the goal, cut by a tenth per
					// difficulty step below 2, and the goal is split evenly over the seven
					// colours; entries 7 to 13 keep each colour's starting amount for the HUD
					// fill. Example: goal 95 gives 62 steps at difficulty 2, or 62 - 12 = 50 at
					// difficulty 0, and 13 per colour; the goal becomes 91 so it matches the sum.
					baseStepValue = ((stonesToComplete / 3) * 2)
							- ((stonesToComplete / 3) * 2)
								/ 10
								* (2 - difficultyLevel);
					int totalTaskStonesCounter = 0;
					for (int i = 0; i < 7; i++) {
						int stones = stonesToComplete / 7;
						totalTaskStonesCounter += stones;
						localStonesToComplete[i] = stones;
						localStonesToComplete[i+7] = stones;
					}
					if (stonesToComplete - totalTaskStonesCounter != 0) {
						stonesToComplete = totalTaskStonesCounter;
					}
					break;
				}
				case 1 : {
					// Example: goal 137 at difficulty 1 gives 45*3 + 17*1 = 152, plus 137/5 = 27,
					// for 179 steps.
					baseStepValue = ((stonesToComplete / 3) * 3)
									+ (stonesToComplete / 8) * difficultyLevel;
					baseStepValue += stonesToComplete / 5;
					break;
				}
				case 2 : {
					// Death race counts steps up from 0 each second and asks for a bomb right
					// away.
					baseStepValue = 0;
					needToPlaceBomb = true;
					break;
				}
			}
			currentStepValue = baseStepValue;
		}
		else {
			// A loaded game keeps the saved goal and uses it as the level total. Random cells are
			// not regenerated; only the spots and score multipliers are redrawn.
			levelStonesToComplete = stonesToComplete;
			
			// Если загружаем игру из файла, биомполя генерировать не нужно
			
			for (int i = fieldTopEdge; i < fieldBottomEdge; i++) {
				for (int j = fieldLeftEdge; j < fieldRightEdge; j++) {
					int current_cell_type = parsedArray[i*9+level_offset+j];
					if (current_cell_type > 20) current_cell_type %= 10; 
					if (current_cell_type == 0 || current_cell_type == 12)
						continue;

					// координаты ячейки на экране
					int spotX = (j * STONE_WIDTH) + GAME_FIELD_LEFT_EDGE_OFFSET +
							(i % 2 != 0 ? STONE_WIDTH / 2 : 0);
					int spotY = (i * STONE_HEIGHT) + GAME_FIELD_TOP_EDGE_OFFSET;
					mainSprites[RES_CURRENT_AROUND_SPOT].drawPhase
						(gameFieldFieldBackGraphics,
								spotX - BACKSPOT_X_OFFSET,
								spotY - BACKSPOT_Y_OFFSET,
								0,
								1);
				}
			}
			
			for (int i = fieldTopEdge; i < fieldBottomEdge; i++) {
				for (int j = fieldLeftEdge; j < fieldRightEdge; j++) {
					int current_cell_type = parsedArray[i*9+level_offset+j];
					if (current_cell_type == 8 || (current_cell_type > 20 && current_cell_type < 30)) {					
						// прорисовываем ячейку
						int spotX = (j * STONE_WIDTH) + GAME_FIELD_LEFT_EDGE_OFFSET +
								(i % 2 != 0 ? STONE_WIDTH / 2 : 0);
						int spotY = (i * STONE_HEIGHT) + GAME_FIELD_TOP_EDGE_OFFSET;
							GameField[i][j][SCORE_MULTIPLIER] = 
											current_cell_type == 8 ? 2 : 4;
							mainSprites[RES_CURRENT_AROUND_SPOT].drawPhase
								(gameFieldFieldBackGraphics,
										spotX - BACKSPOT_X_OFFSET,
										spotY - BACKSPOT_Y_OFFSET,
										current_cell_type == 8 ? 1 : 2,
										1);
					}
				}
			}		
		}
		
		// прорисовываем HUD в зависимости от режима игры
		switch (gameType) {
			// Only the static HUD parts for the game type go into the background buffer; drawHUD
			// paints the changing numbers and fills over them each frame.
			case 0 : {
				if (deviceScreenWidth >= 320) {
					// Заставка для зоны, куда будет помещаться набранные игроком сферы
					mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD].
					drawPhase(gameFieldFieldBackGraphics
							,
							hud_offsets[8]
							,
							hud_offsets[9]
							,
							8
							,
							0);
				}
				mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD].
					drawPhase(gameFieldFieldBackGraphics
							,
							hud_offsets[8]
							,
							hud_offsets[9]
							,
							0
							,
							0);
				if (deviceScreenWidth < 320) {
					// под маленькое - собираем показания из последовательных рисунков
					for (int stoneIndex = 0; stoneIndex < 7; stoneIndex++) {
						// рисование состава кристаллов по требованиям уровня
						int yFillValue = 1000 - (localStonesToComplete[stoneIndex]
							* 1000 / localStonesToComplete[stoneIndex + 7]);
						int fillY = mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD]
						                        .getSpriteInfo(7, stoneIndex + 1)
						                        * yFillValue / 1000;
						
						// Clip region 5 limits the next drawPhase to the bottom fillY pixels of
						// the colour's area, so the coloured sprite shows filled up to that
						// height.
						Sprite.initClipRegionArea(
								5
								,
								hud_offsets[8]
								+ mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD].getSpriteInfo(3, stoneIndex + 1)
								,
								hud_offsets[9]
								+ mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD].getSpriteInfo(5, stoneIndex + 1)
								+ (mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD]
									.getSpriteInfo(7, stoneIndex + 1) - fillY)
								,
								mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD]
									.getSpriteInfo(6, stoneIndex + 1)
								,
								fillY);
						mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD].
						drawPhase(gameFieldFieldBackGraphics
								,
								hud_offsets[8]
								,
								hud_offsets[9]
								,
								stoneIndex + 1
								,
								5
								);
						// A finished colour is covered with the frame 7 positions further on.
						if (localStonesToComplete[stoneIndex] == 0) {
							// если кристаллов данного типа уже не осталось вообще, затеняем
							// соответствующий рисунок
							mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD].
							drawPhase(gameFieldFieldBackGraphics
									,
									hud_offsets[8]
									,
									hud_offsets[9]
									,
									stoneIndex + 1 + 7
									,
									0);
						}
					}
				}				
				// The shop lines for time and turn bonuses appear only where they apply: turns for
				// gameType 0, time for 1, neither for 2.
				hiddenLineData[HIDDEN_BONUS_TIME_SHOP] = HIDDEN;
				hiddenLineData[HIDDEN_BONUS_TURN_SHOP] = VISIBLE;
				break;	
			}
			case 1 : {
				if (deviceScreenWidth < 320) {
					mainSprites[RES_ALL_STONES_TO_COMPLETE_HUD].
					drawPhase(gameFieldFieldBackGraphics
							,
							hud_offsets[10] //timerOffsetX
							,
							hud_offsets[11] //timerOffsetY
							,
							0
							,
							0);
				}
				else {
					mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD].
					drawPhase(gameFieldFieldBackGraphics
							,
							hud_offsets[8]
							,
							hud_offsets[9]
							,
							8
							,
							0);				
					for (int stoneIndex = 0; stoneIndex < 7; stoneIndex++) {
						mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD].
						drawPhase(gameFieldFieldBackGraphics
								,
								hud_offsets[8]
								,
								hud_offsets[9]
								,
								stoneIndex + 1 + 8
								,
								0);	
						mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD].
						drawPhase(gameFieldFieldBackGraphics
								,
								hud_offsets[8]
								,
								hud_offsets[9]
								,
								stoneIndex + 1																
								,
								0);	
					}
				}
				hiddenLineData[HIDDEN_BONUS_TIME_SHOP] = VISIBLE;
				hiddenLineData[HIDDEN_BONUS_TURN_SHOP] = HIDDEN;
				break;
			}
			case 2 : {
				mainSprites[RES_BOMB_TO_DIE_HUD].
				drawPhase(gameFieldFieldBackGraphics
						,
						hud_offsets[14] //mineHUDDataOffsetX
						,
						hud_offsets[15] //mineHUDDataOffsetY
						,
						0
						,
						0);				
				
				if (deviceScreenWidth < 320) {
					mainSprites[RES_ALL_STONES_TO_COMPLETE_HUD].
					drawPhase(gameFieldFieldBackGraphics
							,
							hud_offsets[12] //timerOffsetX
							,
							hud_offsets[13] //timerOffsetY
							,
							0
							,
							0);
				}
				else {
					mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD].
					drawPhase(gameFieldFieldBackGraphics
							,
							hud_offsets[10]
							,
							hud_offsets[11]
							,
							8
							,
							0);				
					for (int stoneIndex = 0; stoneIndex < 7; stoneIndex++) {
						mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD].
						drawPhase(gameFieldFieldBackGraphics
								,
								hud_offsets[8] //sphereCollectionOffsetX
								,
								hud_offsets[9] //sphereCollectionOffsetY
								,
								stoneIndex + 1 + 8
								,
								0);	
						mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD].
						drawPhase(gameFieldFieldBackGraphics
								,
								hud_offsets[8] //sphereCollectionOffsetX
								,
								hud_offsets[9] //sphereCollectionOffsetY
								,
								stoneIndex + 1																
								,
								0);	
					}
				}
				hiddenLineData[HIDDEN_BONUS_TIME_SHOP] = HIDDEN;
				hiddenLineData[HIDDEN_BONUS_TURN_SHOP] = HIDDEN;
				break;
			}
		}//endswitch
		// The step gauge is drawn for the two step-based types, frame 0 in time challenge and
		// frame 1 otherwise.
		if (gameType != GAME_TYPE_DEATH_RACE) {
			mainSprites[RES_TIMETURN_HUD]
				.drawPhase(gameFieldFieldBackGraphics
						,
						hud_offsets[0] // levelOffsetX
						,
						hud_offsets[1] // levelOffsetY
						,
						gameType == GAME_TYPE_TIME_CHALLENGE ? 0 : 1
						,
						0);
		}
		// прорисовываем жизни с учетом платформо-зависимых настроек
		if (deviceScreenWidth < 320) {
			mainSprites[RES_LIFE_HUD]
				.drawPhase(gameFieldFieldBackGraphics
							,
							hud_offsets[2] // livesOffsetX
							,
							hud_offsets[3] // livesOffsetY
							,
							lives < 3
							? lives
							: 3
							,
							0);			
		}
		else {
			mainSprites[RES_LIFE_HUD]
				.drawPhase(gameFieldFieldBackGraphics
						,
						hud_offsets[2] // livesOffsetX
						,
						hud_offsets[3] // livesOffsetY
						,
						0
						,
						0);
		}
		// Full redraw of the spell HUD into the background buffer.
		drawMagicHUD(true);
	}

	// -----------------------------------------------------------------------------------------------------------------
	// <game objects>
	// </game objects>
	
	// -----------------------------------------------------------------------------------------------------------------
	// <main game>
	// </main game>		
			
	// -----------------------------------------------------------------------------------------------------------------
	// <game objects methods>
	private int addCell(int x, int y, int cellType)
	{
		// Resets one cell for a stone code. The position comes from column and row, with odd rows
		// shifted right by half a stone; animation state is cleared, the draw position snaps to
		// the position, and all markers and the bonus are cleared. Codes 1 to 9 make an active
		// stone of index code-1 (code 9 a random one), 12 makes a wall with stone index 255, and 0
		// an empty cell; other codes leave status and stone index unchanged. Returns the stone
		// index.
		int[] currentStone;
		
		currentStone = GameField[y][x];
		currentStone[POS_X] = GAME_FIELD_LEFT_EDGE_OFFSET+x*STONE_WIDTH+((y%2!=0)?STONE_WIDTH/2:0);
		currentStone[POS_Y] = GAME_FIELD_TOP_EDGE_OFFSET+y*STONE_HEIGHT;
		currentStone[CURRENT_ANIM_PHASE] = 0;
		// Entry 4 holds the idle-animation delay for plain stones and the countdown for bomb
		// bonuses in inGame.
		currentStone[4] = 0;
		if ((cellType != 0)&&(cellType <= 9))
		{
			currentStone[CELL_STATUS] = STATUS_STATIC_ACTIVE_CELL;
			if (cellType == 9)
			{
				// randomizator(699)/100 gives a colour from 0 to 6 for any draw up to 699.
				currentStone[STONE_INDEX] = coreRef.randomizator(7*100-1)/100;
			}
			else
			{
				currentStone[STONE_INDEX] = cellType-1;
			}
			currentStone[STONE_SPRITE_INDEX] = currentStone[STONE_INDEX]+0;
		}
		else
		{
			if (cellType == 12)
			{
				currentStone[CELL_STATUS] = STATUS_WALL_CELL;
				currentStone[STONE_INDEX] = 255;
				currentStone[STONE_SPRITE_INDEX] = 0;
			}
			else
			{
				if (cellType == 0)
				{
					currentStone[CELL_STATUS] = STATUS_EMPTY_CELL;
				}
			}
		}
		currentStone[DRAW_X] = currentStone[POS_X];
		currentStone[DRAW_Y] = currentStone[POS_Y];
		currentStone[FALL_THROW_FLAG] = 0;
		currentStone[BLOCKED_X_MARKER] = -1;
		currentStone[BLOCKED_Y_MARKER] = -1;
		currentStone[BLOCKED_X_MARKER_2] = -1;
		currentStone[BLOCKED_Y_MARKER_2] = -1;
		currentStone[13] = 0;
		currentStone[COMMON_FLAG] = 0;
		currentStone[BONUS_TYPE_INDEX] = 0;
		return currentStone[STONE_INDEX];
	}
	
	// Collects the matching neighbours of a cell along the three directions into aroundStones
	// (x, y pairs) and returns the used length of that list.
	private int checkAround(int pointXpos, int pointYpos, int checkMode)
	{
		// Mode 0 keeps a line only when it adds at least two stones and fewer than two of them are
		// already disappearing. Mode 1, used when placing new stones, keeps every line at
		// difficulty 0, drops short horizontal lines at 1 and drops all short lines at 2. Mode 2
		// differs from 0 only in not returning early on a bonus-1 centre. Mode 3 takes every stone
		// along the lines whatever its colour. The return counts ints, so 2 means only the centre
		// was listed.
		int aroundPointer, targetAroundPointer, disappearingCount;
		int beforeY, afterY, beforeX, afterX;
		int edges;
		boolean evenBefore, evenAfter;
		int timeOutCounter0, timeOutCounter1;
		int direction;
		
		// A bonus-1 centre matches nothing except in mode 2, and stone index 7 returns 0 with an
		// empty list.
		if ((GameField[pointYpos][pointXpos][BONUS_TYPE_INDEX] == 1)&&(checkMode != 2))
		{
			return 2;
		}
		else
		{
			if (GameField[pointYpos][pointXpos][STONE_INDEX] == 7)
			{
				return 0;
			}
		}
		aroundPointer = 0;
		// The centre gets delay 1 and the stones on each side 2, 3, 4 and so on outward, so
		// explosions spread from the centre.
		timeOutStones[aroundPointer>>1] = 1;
		aroundStones[aroundPointer++] = pointXpos;
		aroundStones[aroundPointer++] = pointYpos;
		// Direction 0 walks the row, and -1 and 1 walk the two diagonals. On a diagonal the column
		// changes only on some row parities, because odd rows sit half a stone to the right: with
		// direction -1, the before side steps from an even row to (x-1, y-1) and from an odd row
		// to (x, y-1).
		for (direction = -1; direction < 2; direction++)
		{
			disappearingCount = 0;
			targetAroundPointer = aroundPointer;
			// bit 0: the before side is still open, bit 1: the after side is still open
			edges = 3;
			beforeX = pointXpos; beforeY = pointYpos; afterY = pointYpos; afterX = pointXpos;
			timeOutCounter0 = 2; timeOutCounter1 = 2;			
			while (edges != 0)
			{
				if (direction != 0)
				{
					evenBefore = ((beforeY&1) == 0);
					evenAfter = ((afterY&1) == 0);
					if (direction == -1)
					{
						if (evenBefore)
						{
							beforeX--;
						}
						if (!evenAfter)
						{
							afterX++;
						}
					}
					else
					{
						if (direction == 1)
						{
							if (!evenBefore)
							{
								beforeX++;
							}
							if (evenAfter)
							{
								afterX--;
							}
						}
					}
					beforeY--;
					afterY++;
				}
				else
				{
					beforeX--;
					afterX++;
				}
				// The edge bit is tested first, so a coordinate outside the field is never
				// indexed. Right and bottom use == because steps of one reach those bounds
				// exactly.
				if (((edges&1) == 1)&&((beforeX < fieldLeftEdge)||(beforeX == fieldRightEdge)||(beforeY < fieldTopEdge)||(beforeY == fieldBottomEdge)||
					(GameField[beforeY][beforeX][STONE_INDEX] == 255)))
				{
					edges &= 2;
				}
				if (((edges&2) == 2)&&((afterX < fieldLeftEdge)||(afterX == fieldRightEdge)||(afterY < fieldTopEdge)||(afterY == fieldBottomEdge)||
					(GameField[afterY][afterX][STONE_INDEX] == 255)))
				{
					edges &= 1;
				}
				// A neighbour joins when its status passes the mask and it has the centre's
				// colour, or is a bonus-1 stone (except in mode 1), or mode 3 is used. A joined
				// bonus-1 stone takes the centre's colour, so checkAround can change the field.
				if (((edges&1) == 1)&&((GameField[beforeY][beforeX][CELL_STATUS]&0x132) != 0)&&
					((GameField[beforeY][beforeX][STONE_INDEX] == GameField[pointYpos][pointXpos][STONE_INDEX])||((GameField[beforeY][beforeX][BONUS_TYPE_INDEX] == 1)&&(checkMode != 1))||
					(checkMode == 3)))
				{
					timeOutStones[aroundPointer>>1] = timeOutCounter0++;
					aroundStones[aroundPointer++] = beforeX;
					aroundStones[aroundPointer++] = beforeY;
					if (GameField[beforeY][beforeX][CELL_STATUS] == STATUS_DISAPPEARING_CELL)
					{
						disappearingCount++;
					}
					if (GameField[beforeY][beforeX][BONUS_TYPE_INDEX] == 1)
					{
						GameField[beforeY][beforeX][STONE_INDEX] = GameField[pointYpos][pointXpos][STONE_INDEX];
					}
				}
				else
				{
					edges &= 2;
				}
				if (((edges&2) == 2)&&((GameField[afterY][afterX][CELL_STATUS]&0x132) != 0)&&
					((GameField[afterY][afterX][STONE_INDEX] == GameField[pointYpos][pointXpos][STONE_INDEX])||((GameField[afterY][afterX][BONUS_TYPE_INDEX] == 1)&&(checkMode != 1))||
					(checkMode == 3)))
				{
					timeOutStones[aroundPointer>>1] = timeOutCounter1++;
					aroundStones[aroundPointer++] = afterX;
					aroundStones[aroundPointer++] = afterY;
					if (GameField[afterY][afterX][CELL_STATUS] == STATUS_DISAPPEARING_CELL)
					{
						disappearingCount++;
					}
					if (GameField[afterY][afterX][BONUS_TYPE_INDEX] == 1)
					{
						GameField[afterY][afterX][STONE_INDEX] = GameField[pointYpos][pointXpos][STONE_INDEX];
					}
				}
				else
				{
					edges &= 1;
				}
			}
			// Example: the centre plus two same-coloured stones to its left adds 4 ints and stays
			// in mode 0; a single stone adds only 2 and is rolled back.
			if ((checkMode == 0)&&((aroundPointer-targetAroundPointer < 4)||(disappearingCount >= 2)))
			{
				aroundPointer = targetAroundPointer;
			}
			else
			{
				if (checkMode == 1)
				{
					if (difficultyLevel != 0)
					{
						if (difficultyLevel == 1)
						{
							if ((direction == 0)&&(aroundPointer-targetAroundPointer < 4))
							{
								aroundPointer = targetAroundPointer;
							}
						}
						else
						{
							if (difficultyLevel == 2)
							{
								if (aroundPointer-targetAroundPointer < 4)
								{
									aroundPointer = targetAroundPointer;
								}
							}
						}
					}
				}
			}
		}
		return aroundPointer;
	}
	// </game objects methods>
	
	// -----------------------------------------------------------------------------------------------------------------
	// <main game methods>
	protected void inPreGame()
	{
		// Feeds resource loading each frame while a set is pending. Once it is ready, the spot
		// sprite gets alpha processing and the status returns to 0, and the inter-level window
		// runs in the same call.
		if (levelLoadingStatus != 0)
		{
			resInitReady = coreRef.loadResources();
			if (resInitReady)
			{
				if (levelLoadingStatus == 2)
				{
					levelLoadingStatus = 0;
					mainSprites[RES_CURRENT_AROUND_SPOT].setProcessAlpha(true);					
				}
			}			
		}
		if (levelLoadingStatus == 0)
		{
			winRef.processWindow();
		}
	}
	
	/**
	 * Moves a stone into a lower cell. Entries 2 to 16 are copied, and entries 0 and 1 of the
	 * target stay as they were. The source becomes empty without a bonus, so the bonus exists only
	 * once. The target becomes a falling cell that checkFallStone animates until its draw position
	 * reaches its position.
	 */
	private void moveStone(int sourceX, int sourceY, int targetX, int targetY)
	{
		int field;
		
		for (field = 2; field < 17; field++)
		{
			GameField[targetY][targetX][field] = GameField[sourceY][sourceX][field];
		}
		GameField[sourceY][sourceX][CELL_STATUS] = STATUS_EMPTY_CELL;
		GameField[sourceY][sourceX][BONUS_TYPE_INDEX] = 0;
		GameField[targetY][targetX][CELL_STATUS] = STATUS_IN_FALL_CELL;
		GameField[targetY][targetX][FALL_THROW_FLAG] = 0;	
	}
	
	/**
	 * Called for every cell each frame. First it advances a falling or rotating stone's draw
	 * position at a speed chosen by screen width, ending a fall on arrival and a rotation when the
	 * entry 13 countdown runs out. Then, unless a freeze runs, a resting stone that has a row
	 * below looks for a free slot directly below or diagonally below and moves there.
	 */
	private void checkFallStone(int stonePosX, int stonePosY)
	{
		int move, fillXpos, fillYpos;
		int[] currentStone;
		int addStone1X, addStone1Y, protectStoneX, protectStoneY;
		boolean fall, protectCheck;
		
		move = 0;
		fillXpos = 0; fillYpos = stonePosY+1;
		addStone1X = -1; addStone1Y = -1; protectStoneX = -1; protectStoneY = -1;
		fall = false;
		protectCheck = false;
		currentStone = GameField[stonePosY][stonePosX];
		if ((currentStone[CELL_STATUS] == STATUS_IN_FALL_CELL)||(currentStone[CELL_STATUS] == STATUS_IN_ROTATE_CELL))
		{
			if (currentStone[CELL_STATUS] == STATUS_IN_ROTATE_CELL)
			{
				if (currentStone[DRAW_Y] != currentStone[POS_Y])
				{
					if (deviceScreenWidth >= 480)
					{
						currentStone[DRAW_Y] += (currentStone[DRAW_Y] > currentStone[POS_Y]) ? (-2)*4 : 2*4;
						currentStone[DRAW_X] += (currentStone[POS_X] > currentStone[DRAW_X]) ? 2*2 : -2*2;
					}
					else if (deviceScreenWidth >= 320)
					{
						currentStone[DRAW_Y] += (currentStone[DRAW_Y] > currentStone[POS_Y]) ? (-3)*2 : 3*2;
						currentStone[DRAW_X] += (currentStone[POS_X] > currentStone[DRAW_X]) ? 3 : -3;
					}
					else if (deviceScreenWidth >= 240)
					{
						currentStone[DRAW_Y] += (currentStone[DRAW_Y] > currentStone[POS_Y]) ? (-2)*2 : 2*2;
						currentStone[DRAW_X] += (currentStone[POS_X] > currentStone[DRAW_X]) ? 2 : -2;
					}
				}
				else
				{
					if (deviceScreenWidth >= 480)
					{
						currentStone[DRAW_X] += (currentStone[DRAW_X] > currentStone[POS_X]) ? -2*4 : 2*4;
					}
					else if (deviceScreenWidth >= 320)
					{
						currentStone[DRAW_X] += (currentStone[DRAW_X] > currentStone[POS_X]) ? -3*2 : 3*2;
					}
					else if (deviceScreenWidth >= 240)
					{
						currentStone[DRAW_X] += (currentStone[DRAW_X] > currentStone[POS_X]) ? -2*2 : 2*2;
					}					
				}
			}
			else
			{
				if (currentStone[DRAW_Y] != currentStone[POS_Y])
				{
					if (deviceScreenWidth >= 480)
					{
						currentStone[DRAW_Y] += 5*2;
					}
					else if (deviceScreenWidth >= 320)
					{
						currentStone[DRAW_Y] += 4*2;
					}
					else if (deviceScreenWidth >= 240)
					{
						currentStone[DRAW_Y] += 3*2;
					}					
				}
				if ((currentStone[FALL_THROW_FLAG] == 0)&&(currentStone[DRAW_X] != currentStone[POS_X]))
				{
					if (deviceScreenWidth >= 480)
					{
						currentStone[DRAW_X] += (currentStone[DRAW_X] < currentStone[POS_X]) ? 7 : -7;
					}
					else if (deviceScreenWidth >= 320)
					{
						currentStone[DRAW_X] += (currentStone[DRAW_X] < currentStone[POS_X]) ? 5 : -5;
					}
					else if (deviceScreenWidth >= 240)
					{
						currentStone[DRAW_X] += (currentStone[DRAW_X] < currentStone[POS_X]) ? 3 : -3;
					}					
				}
			}	
			// A rotation ends on the check where entry 13 was already 0. With the 3 set by
			// rotatorCopy, that is the fourth frame, as the post-decrement sees 3, 2, 1, 0.
			if ((((currentStone[DRAW_Y] >= currentStone[POS_Y])&&(currentStone[CELL_STATUS] == STATUS_IN_FALL_CELL))||
				((currentStone[CELL_STATUS] == STATUS_IN_ROTATE_CELL)&&(currentStone[13]-- == 0))))
			{
				if (currentStone[CELL_STATUS] == STATUS_IN_ROTATE_CELL)
				{
					rotateComplete = true;
					needCheck = true;
				}
				else
				{
					// A landing stone releases the cells it had reserved as blocked, but only
					// those still blocked.
					if ((currentStone[BLOCKED_X_MARKER] != -1)&&(GameField[currentStone[BLOCKED_Y_MARKER]][currentStone[BLOCKED_X_MARKER]][CELL_STATUS] == STATUS_BLOCK_CELL))
					{
						GameField[currentStone[BLOCKED_Y_MARKER]][currentStone[BLOCKED_X_MARKER]][CELL_STATUS] = STATUS_EMPTY_CELL;
					}
					if ((currentStone[BLOCKED_X_MARKER_2] != -1)&&(GameField[currentStone[BLOCKED_Y_MARKER_2]][currentStone[BLOCKED_X_MARKER_2]][CELL_STATUS] == STATUS_BLOCK_CELL))
					{
						GameField[currentStone[BLOCKED_Y_MARKER_2]][currentStone[BLOCKED_X_MARKER_2]][CELL_STATUS] = STATUS_EMPTY_CELL;
					}
				}
				// A finished move turns the cell back into an active stone, or into a wall when
				// the stone index is 255.
				if (currentStone[STONE_INDEX] != 255)
				{
					currentStone[CELL_STATUS] = STATUS_STATIC_ACTIVE_CELL;
				}
				else
				{
					currentStone[CELL_STATUS] = STATUS_WALL_CELL;
				}
				currentStone[DRAW_X] = currentStone[POS_X];
				currentStone[DRAW_Y] = currentStone[POS_Y];
			}
			else
			{
				inFall = true;
			}
		}
		if ((freezeCountdown == 0)&&(currentStone[CELL_STATUS] == STATUS_STATIC_ACTIVE_CELL)&&(stonePosY <= fieldBottomEdge-2))
		{				
			// On the edge columns only one diagonal exists: odd rows at the left edge may drop to
			// the right (move 1), and even rows at the right edge to the left (move -1).
			if ((stonePosX == fieldLeftEdge)||(stonePosX == fieldRightEdge-1))
			{
				if ((((stonePosY&1) != 0)&&(stonePosX == fieldLeftEdge)))
				{
					move = 1;
				}
				else
				{
					if ((((stonePosY&1) == 0)&&(stonePosX == fieldRightEdge-1)))
					{
						move = -1;
					}
				}					
				if ((GameField[fillYpos][stonePosX] [5] != 1)&&(GameField[fillYpos][stonePosX] [5] != 8))
				{
					if ((move != 0)&&(GameField[fillYpos][stonePosX+move] [5] == 1)||
						((move < 0)&&(GameField[fillYpos][stonePosX+move] [5] == 8)))
					{
						fillXpos = stonePosX+move;
						fall = true;
					}
				}
				else
				{
					fillXpos = stonePosX;
					fall = true;
					if ((move != 0)&&(GameField[fillYpos][stonePosX+move] [5] == 1))
					{
						addStone1X = stonePosX+move; addStone1Y = stonePosY+1;
					}
				}
			}
			else
			{
				// Inside the field, the diagonal slot below is one column left on even rows and
				// one column right on odd rows, matching the half-stone shift of odd rows.
				if ((stonePosY&1) == 0)
				{
					move = -1;
				}
				else
				{
					move = 1;
				}
				if (((GameField[fillYpos][stonePosX+move] [5] == 1)&&(GameField[fillYpos][stonePosX] [5] == 1)))
				{
					fillXpos = stonePosX;
					fall = true;
					addStone1X = stonePosX+move; addStone1Y = fillYpos;
				}
				else
				{
					if (GameField[fillYpos][stonePosX+move] [5] == 1)
					{
						fillXpos = stonePosX+move;
						fall = true;
						if ((GameField[fillYpos][stonePosX] [8] != 1)&&(GameField[fillYpos][stonePosX] [5] != 8))
						{
							protectCheck = true;
						}
					}
					else
					{
						if (GameField[fillYpos][stonePosX] [5] == 1)
						{
							fillXpos = stonePosX;
							fall = true;
							if ((GameField[fillYpos][stonePosX+move] [8] != 1)&&(GameField[fillYpos][stonePosX+move] [5] != 8))
							{
								protectCheck = true;
							}
						}
					}
				}	
			}
			if (fall)
			{
				// When protectCheck is not yet set and the cell two rows below in this column is
				// also open, the stone drops two rows straight down. The slot first chosen is
				// recorded and marked blocked, so no other stone claims it until this one lands.
				// The markers are stored on the moved stone.
				if ((stonePosY < fieldBottomEdge-2)&&((GameField[stonePosY+2][stonePosX] [5] == 1)||(GameField[stonePosY+2][stonePosX] [5] == 8)))
				{
					if (!protectCheck)
					{
						protectStoneX = fillXpos;
						protectStoneY = fillYpos;
						fillXpos = stonePosX;
						fillYpos++;
					}
					if (!protectCheck)
					{
						protectCheck = true;
					}
					else
					{
						protectCheck = false;
					}
				}
				else
				{
					protectCheck = false;
				}
				moveStone(stonePosX, stonePosY, fillXpos, fillYpos);
				currentStone = GameField[fillYpos][fillXpos];
				if (protectCheck)
				{
					GameField[protectStoneY][protectStoneX][CELL_STATUS] = STATUS_BLOCK_CELL;
					if (addStone1X != -1)
					{
						GameField[addStone1Y][addStone1X][CELL_STATUS] = STATUS_BLOCK_CELL;
					}
					currentStone[FALL_THROW_FLAG] = 1;
				}
				currentStone[BLOCKED_X_MARKER] = protectStoneX;
				currentStone[BLOCKED_Y_MARKER] = protectStoneY;
				currentStone[BLOCKED_X_MARKER_2] = addStone1X;
				currentStone[BLOCKED_Y_MARKER_2] = addStone1Y;
				inFall = true;
			}
		}
	}
	// </main game methods>

	@Override
	protected void inGame() {
		//Back keys open the in-game menu when no window is shown
		if ((coreRef.keyCode&0x40000)!=0 || (coreRef.keyCode&0x8000)!=0) {
			if (!winRef.isActive) {
				doAction(WIN_ACTION_PAUSE_GAME,0,0);
				coreRef.keyCode=0;
				return;
			}
		}
		// With no window open, each frame runs in this order: particles, intermission handling
		// (which may take over the frame), extra life, falling, one match scan once settled,
		// per-cell status updates and hole filling, bomb and bonus placement. Then either the
		// goal-reached path runs, or the out-of-moves check, controls, freeze and the one-second
		// tick.
		if (winRef.isActive) winRef.processWindow();
		else {
			int i,j,k,max,aroundPos;
			funcRef.proceedParticles();
			int explosionVariant;
			int scoreStore=score;
			if (proceedInterLevel()) return;

			// Extra-life threshold by difficulty: 2 gives 450000, 1 gives 500000 and 0 gives
			// 550000 points since the last life.
			if (scoreForLive>500000-(((difficultyLevel-1)*500000)/10)) {
				lives++;
				scoreForLive=0;
				funcRef.addParticle(1, 1|0x20, deviceScreenWidth>>1,GAME_FIELD_TOP_EDGE_OFFSET-(winRasterFontSet[1].frameHeight>>1), 0,0, 1,72, 35,0);
				mainSprites[RES_LIFE_HUD].drawPhase(gameFieldFieldBackGraphics,hud_offsets[2],hud_offsets[3],lives<3?lives:3,0);
			}

			wasFalling=inFall;
			inFall=false;

			//Check all stones if they are fall
			for (j=fieldBottomEdge-1; j>fieldTopEdge-1; --j) {
				// Each row is scanned in a random direction, so when two stones compete for the
				// same hole either one may win.
				if (coreRef.randomizator(1000)>500) for (i=fieldRightEdge-1; i>=fieldLeftEdge; --i) checkFallStone(i,j);
				else for (i=fieldLeftEdge; i<fieldRightEdge; ++i) checkFallStone(i,j);
			}

			// The moment falling stops, one match scan is requested.
			if (!inFall&&wasFalling) needCheck=true;

			if (rotateComplete&&needCheck) {
				aroundPos=0;
				int explosionCount=0;
				int aroundLength;
				int triangleID=-1;
				boolean oldCheck=justMakeMove;
				for (i=fieldTopEdge; i<fieldBottomEdge; ++i)
					for (k=fieldLeftEdge; k<fieldRightEdge; ++k)
						if (GameField[i][k][CELL_STATUS]==STATUS_STATIC_ACTIVE_CELL) {
							aroundLength=checkAround(k,i,0);
							if (aroundLength>2) {
								aroundPos+=aroundLength;
								// Only the first group after a player move feeds the magic
								// tracking. The same colour as the remembered one, with a bought
								// spell, fires that spell after the scan; a different colour
								// forgets it and redraws the plain HUD frame; otherwise a colour
								// with a bought spell is remembered and starts to blink. Example:
								// one move clears colour 2 with its spell bought, the next clears
								// colour 2 again, and spell 2 runs.
								if (justMakeMove) {
									justMakeMove=false;
									int firstTriangle = GameField[i][k][STONE_INDEX];
									if (magicLastBeatColor==firstTriangle&&spellData[magicLastBeatColor][SPELL_DATA_BUYED_QUANTITY]>0) {
										triangleID=magicLastBeatColor;
										magicLastBeatColor=-1;
									} else
									if (magicLastBeatColor!=-1&&magicLastBeatColor!=firstTriangle) {
										magicLastBeatColor=-1;
										mainSprites[RES_MAGIC_HUD].drawPhase(gameFieldFieldBackGraphics,hud_offsets[4],hud_offsets[5],0,0);
									} else
									if (spellData[firstTriangle][SPELL_DATA_BUYED_QUANTITY]>0) {
										magicLastBeatColor=firstTriangle;
										magicHUDBlinkCounter=6;
									}
								}
								explosionCount++;
								// The group seeds deadStones, and checkExplodeStones grows it
								// through matches of the matched stones; every four extra ints,
								// two stones, count as one more explosion. The list is copied back
								// because proceedDeadStones reads aroundStones.
								System.arraycopy(aroundStones,0,deadStones,0,aroundLength);
								deadStonesPointer=aroundLength;
								checkExplodeStones(0,aroundLength,0);
								if (deadStonesPointer>aroundLength) explosionCount+=(deadStonesPointer-aroundLength)/4;
								System.arraycopy(deadStones,0,aroundStones,0,deadStonesPointer);
								funcRef.addScore(proceedDeadStones(deadStonesPointer,false,false));
							}
						}

				if (aroundPos!=0) {
					if (explosionCount!=0) {
						chainCounter++;
						// Quick follow-up moves refund steps: within the two-second window, every
						// third scoring move adds baseStepValue/30, capped at baseStepValue, and
						// any scoring move restarts the window. Death race is excluded.
						if (oldCheck&&gameType!=GAME_TYPE_DEATH_RACE) {
							if (addictiveTimer>0) {
								if (++addictiveCounter==3) {
									if (gameType==GAME_TYPE_FACE_TO_FACE) currentStepValue+=baseStepValue/30;
									else
									if (gameType==GAME_TYPE_TIME_CHALLENGE) currentStepValue+=baseStepValue/30;
									if (currentStepValue>baseStepValue) currentStepValue=baseStepValue;
									addictiveCounter=0;
								}
								addictiveTimer=2;
							} else {
								addictiveTimer=2;
								addictiveCounter=0;
							}
						}
					}
					// Several explosions in one scan pay 1000 each and show one of three banners.
					// Example: 5 explosions pay 5000 and pick particle frame 42, the cap.
					if (explosionCount>=2) {
						funcRef.addScore(explosionCount*1000);
						explosionCount-=2;
						if (explosionCount>2) explosionCount=2;
						funcRef.addParticle(3, 1, 0, 0, 0,10, 1,explosionCount+40, 0, 0);
					}
					if (gameType==GAME_TYPE_FACE_TO_FACE) stoneToCompleteShowCounter=50;
					// The spell's stock and its option mirror drop only when proceedMagic reports
					// success; the HUD is redrawn either way.
					if (triangleID!=-1) {
						if (proceedMagic(triangleID)) {
							spellData[triangleID][SPELL_DATA_BUYED_QUANTITY]--;
							optionsData[6+triangleID][0]--;
						}
						drawMagicHUD(true);
					}
				}
				needCheck=false;
				justMakeMove=false;
			}

			boolean needFillHoles=false;
			boolean proceedControls;
			if (coreRef.randomizator(1000)>500) explosionVariant=1;
			else explosionVariant=0;

			proceedControls=false;

			for (k=fieldTopEdge; k<fieldBottomEdge; ++k)
				for (i=fieldLeftEdge; i<fieldRightEdge; ++i) {
					switch (GameField[k][i][CELL_STATUS]) {
						case STATUS_EMPTY_CELL:
						case STATUS_IN_ROTATE_CELL:
							needFillHoles=true;
							break;
						case STATUS_STATIC_ACTIVE_CELL:
							if (GameField[k][i][BONUS_TYPE_INDEX]!=0) {
								// A bomb bonus counts entry 4 down each frame outside a freeze and
								// detonates at zero, using up one of the bombs to survive.
								if (GameField[k][i][BONUS_TYPE_INDEX]==9&&freezeCountdown==0&&--GameField[k][i][4]==0) {
									proceedBonus(i,k,0);
									if (sdBombCount>0) sdBombCount--;
									break;
								}
								if (GameField[k][i][BONUS_TYPE_INDEX]==1) {
									GameField[k][i][CURRENT_ANIM_PHASE]=mainSprites[GameField[k][i][STONE_SPRITE_INDEX]].animSpriteMulti(GameField[k][i][CURRENT_ANIM_PHASE], 1);
									break;
								}
								GameField[k][i][CURRENT_ANIM_PHASE]=mainSprites[GameField[k][i][BONUS_TYPE_INDEX]+36].animSpriteMulti(GameField[k][i][CURRENT_ANIM_PHASE], 1);
								break;
							}

							// Idle sparkle: while entry 4 is 0 the stone animates. When the
							// animation wraps to frame 0, a new pause of randomizator(400)+100
							// frames starts and the sprite resets to the stone's colour, which
							// also shows recolours made by spell 5.
							if (GameField[k][i][4]==0) {
								GameField[k][i][CURRENT_ANIM_PHASE]=mainSprites[GameField[k][i][STONE_SPRITE_INDEX]].animSpriteMulti(GameField[k][i][CURRENT_ANIM_PHASE],1);
								if (GameField[k][i][CURRENT_ANIM_PHASE]==0) {
									GameField[k][i][4]=coreRef.randomizator(400)+100;
									GameField[k][i][STONE_SPRITE_INDEX]=GameField[k][i][STONE_INDEX];
								}
							} else GameField[k][i][4]--;
							break;
						case STATUS_DISAPPEARING_CELL:
							GameField[k][i][CURRENT_ANIM_PHASE]=mainSprites[GameField[k][i][STONE_SPRITE_INDEX]].animSpriteMulti(GameField[k][i][CURRENT_ANIM_PHASE],1);
							proceedControls=true;

							// When the delay in entry 13 runs out, the stone becomes empty and
							// spawns particles, fewer when many are alive: temp starts at 3 and
							// drops once more than 33 are alive. Example: 49 alive gives 0, which
							// is raised to 1; 65 alive gives -2, so the debris loop is skipped and
							// one decal is still added.
							if (--GameField[k][i][13]<=0) {
								GameField[k][i][CURRENT_ANIM_PHASE]=0;
								int temp=3;
								if (funcRef.aliveParticlesCount>100/3) {
									temp-=(funcRef.aliveParticlesCount-(100/3))/8+1;
									if (temp<=0&&temp>=-1) temp=1;
								}
								for (j=0; j<(temp<=1?1:2); ++j) {
									if (GameField[k][i][STONE_INDEX]!=7) {
										int decalAdd=coreRef.randomizator(4);
										decalAdd+=(GameField[k][i][STONE_INDEX]*4)+10;
										funcRef.addParticle(6, 64, i, k, 0,0, 2,decalAdd, 0, 0);
									} else {
										funcRef.addParticle(6, 64, i, k, 0,0, 2,7, 0, 0);
										break;
									}
								}

								// j now holds a debris frame from 56 to 58.
								j=coreRef.randomizator(3)+56;
								for (max=0; max<temp; ++max) {
									int tempInList;
									if (coreRef.randomizator(1000)>500) tempInList=4;
									else tempInList=5;
									funcRef.addParticle(tempInList, 0x10|0x40, i, k, 0, 0, 2, j, 0, 0);
								}

								funcRef.addParticle(1, 0x10|0x40, i, k, 0,0, 1,explosionVariant==0?55:54,0,0);

								GameField[k][i][CELL_STATUS]=STATUS_EMPTY_CELL;
								inFall=true;
							}
							break;
						case STATUS_CHAIN_UNLOCKED_CELL:
							// Stones unlocked from chains on the last frame become ordinary active
							// stones.
							GameField[k][i][CELL_STATUS]=STATUS_STATIC_ACTIVE_CELL;
							break;
						default:
							break;
					}
				}
			if (needFillHoles) fillHoles();
			// A bomb is placed only on a still board, and each one raises the goal by 5 -
			// difficultyLevel; at difficulty 1 that is 4.
			if (!inFall&&!proceedControls&&freezeCountdown==0&&needToPlaceBomb) {
				if (addBonus(-1,-1,9)) {
					stonesToComplete+=(3-difficultyLevel)+2;
					needToPlaceBomb=false;
				}
			}

			// A random bonus comes due when scoreForBonus passes (baseStepValue*50 +
			// difficultyLevel*500)*(gameType+1), or rarely once it passes (gameType+1)*1000. A
			// second roll then places it: at difficulty 2 any draw above 0 succeeds, at difficulty
			// 0 only draws above 300. A failed roll still resets the accumulator. Example:
			// baseStepValue 62, difficulty 2 and gameType 0 give a threshold of 4100.
			if (scoreForBonus>(baseStepValue*50+difficultyLevel*10*50)*(gameType+1)||(scoreForBonus>(gameType+1)*1000&&coreRef.randomizator(1000)>998)) {
				if (coreRef.randomizator(1000)>(2-difficultyLevel)*150) {
					if (addBonus(-1,-1,-1)) scoreForBonus=0;
				} else scoreForBonus=0;
			}

			//Proceed control check
			if (stonesToComplete==0) {
				// freezeCountdown reaches the 10000 band only after spell 0. When the countdown
				// passes 10000, the cells matched by the status search become walls. The next
				// level starts once nothing is disappearing and no particle is alive.
				if (freezeCountdown--==10000) {
					aroundPos=searchStones(CELL_STATUS,319,513,-1,false);
					for (j=0; j<aroundPos; j+=2) {
						GameField[aroundStones[j+1]][aroundStones[j+0]][CELL_STATUS]=STATUS_WALL_CELL;
					}
				}
				if (!proceedControls&&funcRef.particlesTopIndex==-1) prepareInterMode(INTER_MODE_NEXT_LEVEL);
			} else {
				// When steps run out, or bombs in death race, a bought spell 7 is used up for more
				// steps. Without one, a life is lost once the board is still and no rotation runs.
				if ((gameType!=GAME_TYPE_DEATH_RACE&&currentStepValue<=0)||(gameType==GAME_TYPE_DEATH_RACE&&sdBombCount==0)) {
					if (spellData[7][SPELL_DATA_BUYED_QUANTITY]>0) {
						spellData[7][SPELL_DATA_BUYED_QUANTITY]--;
						proceedMagic(7);
					} else {
						if (!proceedControls&&rotateComplete&&!inFall) {
							prepareInterMode(INTER_MODE_LOSE_LIFE);
							return;
						}
					}
				}

				proceedControls(proceedControls);

				if (freezeCountdown!=0) {
					freezeCountdown--;
					// When a freeze ends and spell 8 is bought, the freeze is extended at once.
					if (freezeCountdown==0&&spellData[8][SPELL_DATA_BUYED_QUANTITY]>0) proceedMagic(8);
				}

				long tempTime = System.currentTimeMillis();
				if ((tempTime-secTimer)>=1000) {
					// Carry the overshoot past whole seconds into the next deadline: at
					// now=secTimer+1300 the next tick is 700 ms later.
					secTimer=tempTime-(tempTime-secTimer)%1000;
					if (addictiveTimer>0) addictiveTimer--;
					// Each second, time challenge loses one step and death race gains one, with a
					// bomb requested at every multiple of sdBombAppearInterval; nothing counts
					// during a freeze.
					if (gameType==GAME_TYPE_TIME_CHALLENGE||gameType==GAME_TYPE_DEATH_RACE) if (freezeCountdown==0) {
						if (gameType!=GAME_TYPE_DEATH_RACE) currentStepValue--;
						else {
							currentStepValue++;
							if (currentStepValue%sdBombAppearInterval==0) {
								needToPlaceBomb=true;
							}
						}
					}
				}
				// This frame's score change feeds both the bonus accumulator and the extra-life
				// accumulator.
				if (score!=scoreStore) {
					scoreForBonus+=score-scoreStore;
					scoreForLive+=score-scoreStore;
				}
			}
		}
	}

	/**
	 * Tests whether (posX, posY) lies inside the triangle by checking that the three edge cross
	 * products share a sign, so either winding order works. proceedControls uses triangles 1000
	 * pixels wide from the frame centre to split the screen into up, down, left and right sectors.
	 */
	private boolean isPointInsideTriangle(int x,int y,int x1,int y1,int x2,int y2,int posX,int posY) {
		boolean pos1,pos2,pos3;
		pos1=((posX-x)*(y-y1)+(posY-y)*(x1-x))>0;
		pos2=((posX-x1)*(y1-y2)+(posY-y1)*(x2-x1))>0;
		pos3=((posX-x2)*(y2-y)+(posY-y2)*(x-x2))>0;
		return pos1==pos2&&pos2==pos3;
	}

	/**
	 * Handles cursor movement and rotation. It saves the frame state, turns taps into queued
	 * moves, and moves at most one step per frame, with up, down, left, right priority. When the
	 * new spot fails checkRotatorPlaceforEmpty, it restores the saved state and clears the queue.
	 * Rotation is accepted only when nothing falls or disappears, and face-to-face spends one step
	 * per rotation unless a freeze runs.
	 */
	private void proceedControls(boolean hasDisappear)
	{	
		// store current frame data
		int frameXTemp = frameX;
		int frameXFrameTemp = frameFieldX;
		int frameYTemp = frameY;
		int frameYFrameTemp = frameFieldY;
		int framePhaseTemp = framePhase;
		int frameEdgeDirectionTemp = frameEdgeDirection;
		
		// detect possibe frame move
		int moveDetect = 0;
		
		// show stones left to complete
		if ((coreRef.keyCode & 0x800) == 2048 && stoneToCompleteShowCounter == 0)
		{
			// Key 0x800 shows the goal counters again once the previous display has ended.
			stoneToCompleteShowCounter = 50;
			coreRef.keyCode = 0;
			coreRef.pressedKey = 0;
			resetTouchVars();
		}
		
		//controls
		if (optionsData[OPTION_TOUCH_CONTROL_MODE][0] == 0)
		{
			boolean stillCheck = true;
			// Touch input is read only in touch mode 0 and only when no queued move is left; the
			// tap is consumed afterwards.
			if (tapStatus != TAP_STATUS_NO_TAP && autoMoveTargetXCounter == 0 && autoMoveTargetYCounter == 0)
			{
				int x1 = (frameX + ((mainSprites[RES_FRAME_OUTER].frameWidth) >> 1));
				int y1 = (frameY + ((mainSprites[RES_FRAME_OUTER].frameHeight) >>1));
				
				//UP
				if (tapStatus == TAP_STATUS_TAP)
				{
				
					// A short tap makes one move toward its sector: up and down change the row by
					// one, left and right make one half-stone step.
					if (isPointInsideTriangle(x1, y1, x1+1000, y1-1000, x1-1000, y1-1000, tapX, tapY))
					{
						autoMoveTargetYCounter = -1;
					}
					else if (isPointInsideTriangle(x1, y1, x1+1000, y1+1000, x1-1000, y1+1000, tapX, tapY))
					{
						autoMoveTargetYCounter = 1;
					}
					else if (isPointInsideTriangle(x1, y1, x1+1000, y1-1000, x1+1000, y1+1000, tapX, tapY))
					{
						autoMoveTargetXCounter = 1;
					}
					else if (isPointInsideTriangle(x1, y1, x1-1000, y1-1000, x1-1000, y1+1000, tapX, tapY))
					{
						autoMoveTargetXCounter = -1;
					}
				}
				else if (tapStatus== TAP_STATUS_LONG_TAP || tapStatus == TAP_STATUS_PRESS)
				{
					// Check if tap on stones
					if(tapX >= GAME_FIELD_LEFT_EDGE_OFFSET && tapX <= RIGHT_OFFSET && tapY >= GAME_FIELD_TOP_EDGE_OFFSET && tapY <= BOTTOM_OFFSET)
					{
						// A long tap or press on a stone queues the moves that bring the frame to
						// it. Example: with the frame at column 2, a tap on column 5 in the
						// frame's row queues 6 half steps, or 4 when the edge direction is -1.
						for(int i = 0; i < 9; i++)
						{
							for(int j = 0; j < 9; j++)
							{
								int[] currentStone = GameField[i][j];

								int x = currentStone[DRAW_X];
								int y = currentStone[DRAW_Y];
								
								if(tapX >= x && tapX <= (x + STONE_WIDTH) && tapY >= y && tapY <= (y + STONE_HEIGHT))
								{
									if(i == frameFieldY)
									{
										autoMoveTargetXCounter = (j - frameFieldX) * 2;
										if (j > frameFieldX && autoMoveTargetXCounter != 2 && frameEdgeDirection == -1)
										{
											autoMoveTargetXCounter -= 2;
										}
										stillCheck = false;
									}
									else if(i - 1 == frameFieldY)
									{
										autoMoveTargetXCounter = (j - frameFieldX) * 2;
										if (j < frameFieldX && autoMoveTargetXCounter != -2 && frameEdgeDirection == 1)
										{
											autoMoveTargetXCounter += 2;
										}
										stillCheck = false;
									}
									else if ((j >= frameFieldX) && j <= (frameFieldX + 1))
									{									
										autoMoveTargetYCounter = i - frameFieldY;
										if (i > frameFieldY && autoMoveTargetYCounter > 1) {
											--autoMoveTargetYCounter;											
										}										
										stillCheck = false;
									}
									break;
								}
							}
							
							if(!stillCheck)
								break;
						}
					}
					
					// A press outside any stone queues a long move in that sector, 9 rows or 18
					// half steps. The move stops at the first position that fails validation,
					// because a failed move clears both queues.
					if(stillCheck)
					{					
						if (isPointInsideTriangle(x1, y1, x1+1000, y1-1000, x1-1000, y1-1000, tapX, tapY))
						{
							autoMoveTargetYCounter = -9;
						}
						else if (isPointInsideTriangle(x1, y1, x1+1000, y1+1000, x1-1000, y1+1000, tapX, tapY))
						{
							autoMoveTargetYCounter = 9;
						}
						else if (isPointInsideTriangle(x1, y1, x1+1000, y1-1000, x1+1000, y1+1000, tapX, tapY))
						{
							autoMoveTargetXCounter = 18;
						}
						else if (isPointInsideTriangle(x1, y1, x1-1000, y1-1000, x1-1000, y1+1000, tapX, tapY))
						{
							autoMoveTargetXCounter = -18;
						}
					}
				}
				
				tapX = -999999;
				tapY = -999999;
				tapStatus = TAP_STATUS_NO_TAP;
				tapStartTime = -999999;
			}
		}
		
		// make move up
		if (autoMoveTargetYCounter < 0 || (coreRef.keyCode & 1) == 1 || (coreRef.keyCode & 0x40) == 64)
		{
			if (frameFieldY - 1 >= 0)
			{
				frameY -= STONE_HEIGHT;
				
				// make move
				moveDetect = 1;
				frameFieldY--;
			}
		}
		// make move down
		else if (autoMoveTargetYCounter > 0 || (coreRef.keyCode & 2) == 2 || (coreRef.keyCode & 0x1000) == 4096)
		{
			// check possibility to make move down
			if (frameFieldY + 1 <= GameField.length - 2)
			{	
				moveDetect = 1;
				frameY += STONE_HEIGHT;
				frameFieldY++;
				
			}
		}
		// make move left
		else if (autoMoveTargetXCounter < 0 || (coreRef.keyCode & 4) == 4 || (coreRef.keyCode & 0x100) == 256)
		{
			// A half step left needs room: a column above 0, or column 0 on an odd row with a
			// negative edge direction. The field column changes only when the edge direction is
			// positive, since the two half positions share one anchor column.
			if ((frameFieldX - 1 >= 0) || (frameFieldX >= 0 && frameEdgeDirection < 0 && frameFieldY % 2 != 0))
			{
				moveDetect = 2;
				frameX -= (STONE_WIDTH/2);
				
				// if drop edge and on the line below
				if (frameEdgeDirection > 0)
				{
					if (frameFieldX - 1 >= 0)
					{
						frameFieldX--;
					}
				}
			}
		}
		// make move right
		else if (autoMoveTargetXCounter > 0 || (coreRef.keyCode & 8) == 8 || (coreRef.keyCode & 0x400) == 1024)
		{
			// check possibility to make move right
			if ((frameFieldX + 1 <= GameField[0].length - 1) &&
				// or if on the rigth edge
				!(frameFieldX == GameField[0].length - 2 && frameFieldY % 2 != 0 && frameEdgeDirection < 0)
				)
			{
				moveDetect = 2;
				frameX += (STONE_WIDTH/2);
				
				// if rise edge and on the line above
				if (frameEdgeDirection < 0)
				{
					if (frameFieldX + 1 <= GameField[0].length - 1)
					{
						frameFieldX++;
					}
				}
			}
		}
		
		// Each queued move approaches zero by one per frame, whether or not the move succeeded.
		if (autoMoveTargetXCounter != 0)
		{
			if (autoMoveTargetXCounter > 0)
				--autoMoveTargetXCounter;
			else
				++autoMoveTargetXCounter;
		}
			
			
		if (autoMoveTargetYCounter != 0)
		{
			if (autoMoveTargetYCounter > 0)
				--autoMoveTargetYCounter;
			else
				++autoMoveTargetYCounter;
		}
		
		if (moveDetect != 0)
		{
			// level up <-> down change special move behaviour:
			if (moveDetect == 1) {
				
				// After a vertical move the anchor column is corrected for the row shift: odd rows
				// with a positive direction move one column left, even rows with a negative
				// direction one column right.
				if (frameFieldY % 2 != 0 && frameEdgeDirection > 0)
				{
					frameFieldX--;
				}
				
				if (frameFieldY % 2 == 0 && frameEdgeDirection < 0)
				{
					frameFieldX++;
				}
			}

			// Each step flips the edge direction and sets the phase from the old sign. Example:
			// direction -1 gives phase 0 and new direction 1.
			framePhase = (frameEdgeDirection < 0 ? 0 : 1);
			frameEdgeDirection = frameEdgeDirection > 0 ? -Math.abs(frameEdgeDirection) : Math.abs(frameEdgeDirection);
			
			// check field of new possible position for rotator, if some error occurs then restore current rotator settings
			if(!(checkRotatorPlaceforEmpty(frameEdgeDirection, frameFieldX, frameFieldY, false)))
			{
				// restore frame settings
				frameX = frameXTemp;				
				frameFieldX = frameXFrameTemp;
				frameY = frameYTemp;
				frameFieldY = frameYFrameTemp;
				framePhase = framePhaseTemp;
				frameEdgeDirection = frameEdgeDirectionTemp;								
				autoMoveTargetXCounter = 0;
				autoMoveTargetYCounter = 0;
			}
		}

		// rotate
		if (!inFall && !hasDisappear)
		{
			// evaluate chain
			if (chainCounter >= 2)
			{
				funcRef.addScore(chainCounter * 500);
				chainCounter -= 2;
				if (chainCounter > 2)
				{
					chainCounter = 2;
				}
				funcRef.addParticle(3, 1, 0, 0, 0, 12, 1, chainCounter + 43, 0, 0);
			}
			chainCounter = 0;

			// In touch mode 0, a drag right longer than one stone width, or key 0x20, rotates with
			// rotDir -1; a drag left or key 0x80 rotates with rotDir 1. The drag is reset after
			// either attempt.
			if ((optionsData[OPTION_TOUCH_CONTROL_MODE][0] == 0 && pointerDX != 0 && pointerDX > 0 &&  Math.abs(pointerDX) > STONE_WIDTH) || (coreRef.keyCode & 0x20) == 32)
			{
				if (stonesRotate(frameEdgeDirection, -1, frameFieldX, frameFieldY))
				{
					rotateComplete = false;
					justMakeMove = true;
					if(gameType == GAME_TYPE_FACE_TO_FACE && freezeCountdown == 0)
						currentStepValue--;
				}				
				pointerStartDragX = -999999;
				pointerDX = 0;
			}
			else if // check rotate
		((coreRef.keyCode & 0x80) == 128 ||
		(optionsData[OPTION_TOUCH_CONTROL_MODE][0] == 0 && pointerDX != 0 && pointerDX < 0 && Math.abs(pointerDX) > STONE_WIDTH)
		)
			{
		if (stonesRotate(frameEdgeDirection, 1, frameFieldX, frameFieldY))
					{
						rotateComplete = false;
						justMakeMove = true;
		        		if(gameType == GAME_TYPE_FACE_TO_FACE && freezeCountdown == 0)
		        			currentStepValue--;
					}
		
		pointerStartDragX = -999999;
		pointerDX = 0;
		
		}
		}
	}

	
	/**
	 * Enters an intermission mode and prepares its counters. START_LEVEL switches straight to
	 * play, starts the second timer and may open a tip dialogue. LOSE_LIFE arms a 30-frame
	 * sequence with a banner. NEXT_LEVEL shows a banner (except on level index 49) and stores the
	 * steps to drain. FLY_IN picks a random entry pattern and moves every stone's draw position
	 * off screen.
	 */
	private void prepareInterMode(int interMode)
	{
		levelInterMode = interMode;
		switch (levelInterMode)
		{
			case INTER_MODE_START_LEVEL:
				levelInterMode = INTER_MODE_IN_GAME;
				secTimer = System.currentTimeMillis();
				
				// add window if not loading
				if(!loadGameState && (optionsData[OPTION_TIPS][0] == 1))
				{
		            // Tips appear only on fresh levels with the tips option on, and only when
		            // getDialogueId returns 0 or more; the text item is that id + 80.
		            int dialogueId = funcRef.getDialogueId();
		            if (dialogueId >= 0)
		            {
		              windowPropSet[WIN_ID_IN_GAME_DIALOGUE][Window.WIN_TEXT_ITEMS_INDEX] = dialogueId + 80;
		      			  winRef.initWindow(WIN_ID_IN_GAME_DIALOGUE);
		            }
				}
				break;
				
			case INTER_MODE_LOSE_LIFE:				
					inGameModeCounter = 30;
					funcRef.addParticle(1, 1 | 0x20, deviceScreenWidth >> 1, deviceScreenHeight >> 1, 0, 0, 1, lives == 1 ? 9 : 38, inGameModeCounter, 0);
				break;
				
			case INTER_MODE_NEXT_LEVEL:

				if (currentLevel < 49)
				{
					funcRef.addParticle(1, 1 | 0x20, deviceScreenWidth >> 1, deviceScreenHeight >> 1, 0, 0, 1, 39, 60, 0);
				}
				inGameModeCounter = 10;
				currentStepValueOnLevelComplete = currentStepValue;
				if(currentStepValueOnLevelComplete < 12)
					currentStepValueOnLevelComplete = 12;
				break;
		
			case INTER_MODE_FLY_IN:				
				// The vertical part is randomizator(1499)/500 (0 to 2), and the horizontal part is
				// 4, 8, 16 or, after the 0x1f mask, 0. Example: parts 1 and 16 give 17, so stones
				// fall from above while rows slide in from alternating sides. When both parts are
				// 0, the same 17 is used.
				stonesAppearMode = coreRef.randomizator(1499) / 500;
				stonesAppearMode |= (4 << (coreRef.randomizator(1999) / 500)) & 0x1f;
				
				if (stonesAppearMode == 0)
					stonesAppearMode = (1 | 16);
				
				for (int i = fieldTopEdge; i < fieldBottomEdge; i++) {
					for (int j = fieldLeftEdge; j < fieldRightEdge; j++) {
						if ((stonesAppearMode & 3) != 0)
							GameField[i][j][DRAW_Y] = -STONE_HEIGHT;

						if ((stonesAppearMode & 28) != 0)
							GameField[i][j][DRAW_X] = -STONE_WIDTH;
					}
				}
				inGameModeCounter = 0;
				break;
	
			default:
				break;
		}
	}

	/**
	 * Runs the current intermission for one frame and returns true while it owns the frame, so
	 * inGame stops there. Fly-in and level-end move the stones along a sine curve, and level-end
	 * also drains leftover steps or bombs into score before completing the level. Lose-life
	 * explodes the board and then takes a life.
	 */
	private boolean proceedInterLevel()
	{
		boolean result;
		if(levelInterMode == INTER_MODE_FLY_IN || levelInterMode == INTER_MODE_NEXT_LEVEL) {
			
			// chips make mixer
			if (levelInterMode == INTER_MODE_NEXT_LEVEL) {

				int scoreAdd = 0;
				
				if(gameType != GAME_TYPE_DEATH_RACE)
				{
					// Example: baseStepValue 62 with 31 steps left removes 2 steps and adds
					// 31*10000/62/12 = 416 points per frame, while steps remain and the counter is
					// at most 142.
					currentStepValue -= currentStepValueOnLevelComplete / 12;
					if(currentStepValue > 0 && inGameModeCounter <=  32 + 110)
					{
						scoreAdd = (currentStepValueOnLevelComplete * 10000) / baseStepValue / 12;
					}
				}
				else
				{
					// Death race turns one remaining bomb into 3000 points whenever the counter
					// minus 10 is a multiple of 36.
					if((inGameModeCounter - 10) % 36 == 0 && sdBombCount > 0)
					{
						sdBombCount--;
						scoreAdd = 3000;
					}
				}

				funcRef.addScore(scoreAdd);
				scoreForBonus += scoreAdd;
				scoreForLive += scoreAdd;
			}

			if (inGameModeCounter <= 144)
			{
				int sinValue = sin[inGameModeCounter % 628];
				// The factor is 8 when entering (mode 4) and 10 when leaving (mode 3), scaled by
				// sinValue/99.
				int phiComplexHeight = ((STONE_HEIGHT * ((levelInterMode == INTER_MODE_FLY_IN ? 1 : -1) * -1 + 9) * sinValue)/99);
				int phiComplexWidth = ((STONE_WIDTH * ((levelInterMode == INTER_MODE_FLY_IN ? 1 : -1) * -1 + 9) * sinValue)/99); 
				if (levelInterMode == INTER_MODE_NEXT_LEVEL) {
					if (deviceScreenWidth >= 480) {
						phiComplexHeight = (phiComplexHeight / 10) * 21;
						phiComplexWidth = (phiComplexWidth / 10) * 21;
					} else if (deviceScreenWidth >= 320) {
						phiComplexHeight = (phiComplexHeight / 10) * 17;
						phiComplexWidth = (phiComplexWidth / 10) * 17;
					} else if (deviceScreenWidth >= 240) {					
						phiComplexHeight = (phiComplexHeight / 10) * 13;
						phiComplexWidth = (phiComplexWidth / 10) * 13;
					}
				}
				
				for (int i = fieldTopEdge; i < fieldBottomEdge; i++) {
					for (int j = fieldLeftEdge; j < 9; j++)  {  
							
						// only physics moves
						if ((stonesAppearMode & 1) == 1)
						{
							if (levelInterMode == INTER_MODE_FLY_IN)
							{
								GameField[i][j][DRAW_Y] = phiComplexHeight - (8 - i) * STONE_HEIGHT + GAME_FIELD_TOP_EDGE_OFFSET;
							}
							else
							{
								GameField[i][j][DRAW_Y] = GameField[i][j][POS_Y] + phiComplexHeight;
							}
						}
						else if ((stonesAppearMode & 2) == 2)
						{
							if (levelInterMode == INTER_MODE_FLY_IN)
							{
								GameField[i][j][DRAW_Y] = STONE_HEIGHT * 8 + GAME_FIELD_TOP_EDGE_OFFSET
													- phiComplexHeight + STONE_HEIGHT * i;
							}
							else
							{
								GameField[i][j][DRAW_Y] = GameField[i][j][POS_Y] - phiComplexHeight;
							}
						}

						if ((stonesAppearMode & 4) == 4 || ((i & 1) == 1 && (stonesAppearMode & 16) == 16))
						{
							if (levelInterMode == INTER_MODE_FLY_IN)
							{
								GameField[i][j][DRAW_X] = STONE_WIDTH * 8 + GAME_FIELD_LEFT_EDGE_OFFSET - phiComplexWidth + STONE_WIDTH * j + ((i & 1) == 1 ? STONE_WIDTH/2 : 0);
							}
							else
							{
								GameField[i][j][DRAW_X] = GameField[i][j][POS_X] - phiComplexWidth;
							}
						}
						else if ((stonesAppearMode & 8) == 8 || ((i & 1) != 1 && (stonesAppearMode & 16) == 16))
						{
							if (levelInterMode == INTER_MODE_FLY_IN)
							{
								GameField[i][j][DRAW_X] = phiComplexWidth - (8 - j) * STONE_WIDTH + GAME_FIELD_LEFT_EDGE_OFFSET + ((i & 1) == 1 ? STONE_WIDTH/2 : 0);
							}
							else
							{
								GameField[i][j][DRAW_X] = GameField[i][j][POS_X] + phiComplexWidth;
							}
						}
					}
				}
				inGameModeCounter += 12;
			}
			else if(levelInterMode == INTER_MODE_FLY_IN)
			{
				prepareInterMode(INTER_MODE_START_LEVEL);				
			}
			else if((inGameModeCounter++ > 200 || coreRef.pressedKey != 0 || currentLevel + 1 == 50) &&
					((gameType != GAME_TYPE_DEATH_RACE && currentStepValue <= 0) || (gameType == GAME_TYPE_DEATH_RACE && sdBombCount == 0)))
			{
				doAction(WIN_ACTION_LEVEL_COMPLETED, 0,0);
			}
			result = true;
		}
		else if (levelInterMode == INTER_MODE_LOSE_LIFE)
		{
			// explode the remaining stones in a random order pattern
			if (inGameModeCounter >= 30)
			{
				if (funcRef.aliveParticlesCount < 81)
				{
					int x = 0;
					int y = 0;
					int delay = 0;
					int explosionType = coreRef.randomizator(999) / 333;
					for (int i = fieldLeftEdge; i < fieldRightEdge; i++) {
						for (int j = fieldTopEdge; j < fieldBottomEdge; j++) {
							switch (explosionType)
							{
								case 0:
									if (j % 2 == 0)
										x = i;
									else
										x = fieldRightEdge - 1 - (i - fieldLeftEdge);
									y = j;
									delay = i;
									break;
								case 1:
									x = i;
									if (i % 2 == 0)
										y = j;
									else
										y = fieldBottomEdge - 1 - (j - fieldTopEdge);
									delay = j;
									break;
								case 2:
									if (j - fieldTopEdge > i - fieldLeftEdge)
										delay = j;
									else
										delay = i;
									x = i;
									y = j;
									break;
								default:
									break;
							}
							if ((GameField[y][x][CELL_STATUS] & 0x81) == 0)
							{
								GameField[y][x][13] = delay;
								funcRef.addParticle(1, 0x10 | 0x40, x, y, 0, 0, 1, j % 2 == 0 ? 55 : 54, 0, delay);
							}
						}
					}
				}
				else
				{
					inGameModeCounter++;
				}
			}
			
			// The post-decrement fires LOSE_LIFE on the frame where the counter is found at 0.
			if (inGameModeCounter-- == 0)
			{
				doAction(WIN_ACTION_LOSE_LIFE, 0, 0);
			}
			
			// Each cell's delay in entry 13 counts down, and the cell is emptied once the delay
			// drops below 0, in step with its explosion particle.
			for (int i = fieldLeftEdge; i < fieldRightEdge; i++) {
				for (int j = fieldTopEdge; j < fieldBottomEdge; j++) {
					if ((GameField[j][i][CELL_STATUS] & 0x81) == 0 && GameField[j][i][13]-- < 0)
						GameField[j][i][CELL_STATUS] = STATUS_EMPTY_CELL;
				}
			}
			result = true;
		}
		else
		{
			result = false;
		}
		
		return result;
	}

	/**
	 * Places a bonus on an active stone that has no bonus and is not index 7. Bonus -1 picks one
	 * at random: below 500 a 7 or 8, up to 699 a 1, up to 949 a 4, 5 or 6 (half, quarter,
	 * quarter), and above that a 2 in time challenge, a 3 in face-to-face and none in death race.
	 * An x or y of -1 picks random cells; a fixed cell is retried as it is. After 51 failed
	 * attempts it gives up and returns false.
	 */
	private boolean addBonus(int x, int y, int bonus) {
		boolean positionFound = false;
		boolean random = false;
		if (bonus == -1) {
			bonus = 0;
			int r = coreRef.randomizator(1000);
			if (r < 500) {
				bonus = (coreRef.randomizator(1000) > 500) ? 7 : 8;
			} else if (r < 700) {
				bonus = 1;
			} else if (r < 950) {
				r = coreRef.randomizator(1000);
				if (r < 500) {
					bonus = 4;
				} else if (r < 750) {
					bonus = 5;
				} else {
					bonus = 6;
				}
			} else {
				if (gameType != GAME_TYPE_DEATH_RACE) {
					if (gameType == GAME_TYPE_TIME_CHALLENGE) {
						bonus = 2;
					} else {
						bonus = 3;
					}
				}
			}
			if (bonus == 0) {
				return false;
			}
		}
		int triesLeft = 50;
		if (x == -1 || y == -1) {
			random = true;
		}

		while (!positionFound) {
			int color;
			if (random) {
				// Random cells cover the whole 9×9 array; cells outside the playing area fail the
				// status test and use up a try.
				x = coreRef.randomizator(9);
			}
			if (random) {
				y = coreRef.randomizator(9);
			}
			if (GameField[y][x][STONE_INDEX] != 7 && GameField[y][x][CELL_STATUS] == STATUS_STATIC_ACTIVE_CELL
					&& GameField[y][x][BONUS_TYPE_INDEX] == 0) {
				positionFound = true;
				// For bonus type 1 reject the cell if any stone color placed
				// here would join a group of more than two
				if (bonus == 1) {
					// A bonus-1 stone matches any colour, so the cell is rejected if any colour
					// placed there would form a group; the original colour is restored afterwards.
					color = GameField[y][x][STONE_INDEX];
					for (int i = 0; i < 7; i++) {
						GameField[y][x][STONE_INDEX] = i;
						if (checkAround(x, y, 0) > 2) {
							positionFound = false;
							break;
						}
					}
					GameField[y][x][STONE_INDEX] = color;
				}
			}
			// out of tries
			if (triesLeft-- == 0) {
				positionFound = false;
				break;
			}
		}
		if (positionFound) {
			GameField[y][x][BONUS_TYPE_INDEX] = bonus;

			if (bonus == 1) {
				GameField[y][x][STONE_SPRITE_INDEX] = 9;
			}
			// Bomb timer in frames: 300 + difficulty*60 + level/4, then a third more. Example:
			// difficulty 1 on level 20 gives 365, raised to 486.
			if (bonus == 9) {
				GameField[y][x][4] = 300 + (difficultyLevel * 60)
						+ (currentLevel / 4);
				GameField[y][x][4] += GameField[y][x][4] / 3;
			}
			GameField[y][x][CURRENT_ANIM_PHASE] = 0;
			return true;
		}
		return false;

	}

	/**
	 * Grows the explosion in waves. Each stone added in the last wave [first, last) is checked
	 * with checkAround, its matches are appended unless already listed, and the new range becomes
	 * the next wave, until a wave adds nothing. Matches are read from index 2 because the first
	 * pair is the checked stone itself.
	 */
	private void checkExplodeStones(int first, int last, int mode) {
		int waveStart;
		do {
			waveStart = deadStonesPointer;
			for (int i = first; i < last; i += 2) {
				int aroundCount = checkAround(deadStones[i], deadStones[i + 1],
						mode);
				for (int k = 0; k < deadStonesPointer; k += 2) {
					for (int j = 2; j < aroundCount; j += 2) {
						if (deadStones[k] == aroundStones[j]
								&& deadStones[k + 1] == aroundStones[j + 1]) {
							aroundStones[j] = -1;
						}
					}
				}
				for (int k = 2; k < aroundCount; k += 2) {
					if (aroundStones[k] != -1) {
						deadStones[deadStonesPointer++] = aroundStones[k];
						deadStones[deadStonesPointer++] = aroundStones[k + 1];
					}
				}
			}
			first = waveStart;
			last = deadStonesPointer;
		} while (waveStart != deadStonesPointer);

	}

	/**
	 * Refills at most one empty cell per column per call, and nothing while a freeze runs. A hole
	 * qualifies when it is in the top row, or when one upper neighbour is a wall, the other is not
	 * empty, and the wall side is not clamped at the edge. Up to 31 random stones that form no
	 * group are tried; past level 10 each try may instead stop early, and a code-8 stone (index 7)
	 * is then placed. The new stone starts one row higher and falls in.
	 */
	private void fillHoles() {
		if (freezeCountdown == 0) {
			boolean filled;
			for (int j = fieldLeftEdge; j < fieldRightEdge; j++) {
				filled = false;
				int top = -1;
				// Only the first hole in the column is looked at; it is refilled
				// when it is on the top edge or a neighbour above is popped
				for (int i = fieldTopEdge; i < fieldBottomEdge; i++) {
					int leftX = ((i % 2) == 0) ? (j - 1) : j, rightX = ((i % 2) == 0) ? j
							: (j + 1);
					if (leftX < fieldLeftEdge) {
						leftX = fieldLeftEdge;
					}
					if (rightX == fieldRightEdge) {
						rightX = fieldRightEdge - 1;
					}
					if (GameField[i][j][CELL_STATUS] != STATUS_EMPTY_CELL) {
						continue;
					}
					if (i == fieldTopEdge
							|| i > fieldTopEdge
							&& (GameField[i - 1][leftX][CELL_STATUS] == STATUS_WALL_CELL
									&& GameField[i - 1][rightX][CELL_STATUS] != STATUS_EMPTY_CELL
									&& leftX != fieldLeftEdge || GameField[i - 1][leftX][CELL_STATUS] != STATUS_EMPTY_CELL
									&& GameField[i - 1][rightX][CELL_STATUS] == STATUS_WALL_CELL
									&& rightX != fieldRightEdge - 1)) {
						top = i;
					}
					break;

				}
				if (top >= 0) {
					if (GameField[top][j][CELL_STATUS] == STATUS_EMPTY_CELL) {
						int n = 0;
						// Keep adding cells until one does not complete a group
						while (!filled) {
							// Example: difficulty 1 on level 40 keeps trying while the draw is at
							// most 966; draws above that end with the fallback stone.
							if (n++ <= 30
									&& (currentLevel <= 10
									|| coreRef.randomizator(1000) <= 970
											+ (difficultyLevel - 1)
											* 15 - currentLevel / 10)) {
								addCell(j, top, 9);
								if (checkAround(j, top, 1) == 2) {
									GameField[top][j][CELL_STATUS] = STATUS_IN_FALL_CELL;
									GameField[top][j][DRAW_Y] -= STONE_HEIGHT;
									filled = true;
								}
							} else {
								addCell(j, top, 8);
								filled = true;
							}
						}
					}
				}
			}
			// A match scan is requested after every refill pass, even when no hole was filled.
			needCheck = true;
		}
	}

	/**
	 * coordCount counts the ints taken from aroundStones, two per stone.
	 */
	private int proceedDeadStones(int coordCount, boolean bomb,
			boolean selfDestructMode) {
		// Marks the listed stones as disappearing and returns their score. Chain-locked stones are
		// set aside and unlocked instead, and stones already disappearing are not counted again.
		// Half the time the delays from timeOutStones are read in reverse, so with 3 stones the
		// first gets the third stone's delay. Bonuses met are fired after the list, though bomb
		// runs clear them instead. A score popup is added at the centre of the group unless this
		// is a bomb run.
		boolean bBonusFound = false;
		int nBonuses = 0;
		boolean bLockedFound = false;
		int nLocked = 0;
		int timeoutDir = coreRef.randomizator(1000) > 500 ? 0 : 1;
		int deadScore = 0;
		int MinX = deviceScreenWidth, MaxX = 0, MinY = deviceScreenHeight, MaxY = 0;
		for (int i = 0; i < coordCount; i += 2) {
			int x = aroundStones[i], y = aroundStones[i + 1];
			int curTimeOut = (timeoutDir == 0) ? timeOutStones[i >> 1]
					: timeOutStones[(coordCount - 2 >> 1) - (i >> 1)];
			if (GameField[y][x][CELL_STATUS] == STATUS_CHAIN_LOCKED_CELL) {
				bLockedFound = true;
				if (nLocked + 3 < lockedStones.length) {
					lockedStones[nLocked++] = x;
					lockedStones[nLocked++] = y;
					lockedStones[nLocked++] = curTimeOut;
				}
				continue;
			}
			GameField[y][x][STONE_SPRITE_INDEX] = 0 + GameField[y][x][STONE_INDEX];
			GameField[y][x][CURRENT_ANIM_PHASE] = 0;
			if (!bomb) {
				GameField[y][x][13] = curTimeOut;
			}
			if (GameField[y][x][CELL_STATUS] != STATUS_DISAPPEARING_CELL) {
				if (GameField[y][x][DRAW_X] < MinX) {
					MinX = GameField[y][x][DRAW_X];
				}
				if (GameField[y][x][DRAW_X] > MaxX) {
					MaxX = GameField[y][x][DRAW_X];
				}
				if (GameField[y][x][DRAW_Y] < MinY) {
					MinY = GameField[y][x][DRAW_Y];
				}
				if (GameField[y][x][DRAW_Y] > MaxY) {
					MaxY = GameField[y][x][DRAW_Y];
				}
				int scoreMultiplier = 1;
				// The level sets SCORE_MULTIPLIER to 2 or 4; 2 doubles and 4 quadruples the
				// stone's 10 points.
				if ((GameField[y][x][SCORE_MULTIPLIER] & 6) != 0) {
					scoreMultiplier *= (GameField[y][x][SCORE_MULTIPLIER] == 2) ? 2 : 4;
				}
				if (!selfDestructMode) {
					deadScore += 10 * scoreMultiplier;
				}
				// Count the destroyed stone towards the level goal
				int stoneType = GameField[y][aroundStones[i]][STONE_INDEX];
				// Face-to-face counts the stone against its colour's target and the overall goal
				// while that colour still needs stones, and redraws the colour's fill bar on small
				// screens. The other types lower the overall goal for any stone except index 7.
				if (gameType == GAME_TYPE_FACE_TO_FACE && !selfDestructMode) {
					if (localStonesToComplete[stoneType] > 0 && stoneType < 7) {

						localStonesToComplete[stoneType]--;
						
						if(stonesToComplete>0){

							stonesToComplete--;
							if (deviceScreenWidth < 320) {
								int destroyedPerMille = ((1000) - ((1000
										* localStonesToComplete[stoneType]) / localStonesToComplete[stoneType + 7]));
								int fillHeight = mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD]
										.getSpriteInfo(7, stoneType + 1)
										* destroyedPerMille / 1000;
								Sprite.initClipRegionArea(
										5,
										hud_offsets[8]
												+ mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD]
														.getSpriteInfo(3,
																stoneType + 1),
										hud_offsets[9]
												+ mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD]
														.getSpriteInfo(5,
																stoneType + 1)
												+ (mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD]
														.getSpriteInfo(7,
																stoneType + 1) - fillHeight),
										mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD]
												.getSpriteInfo(6, stoneType + 1),
										fillHeight);

								mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD].drawPhase(
										gameFieldFieldBackGraphics,
										hud_offsets[8],
										hud_offsets[9],
										stoneType + 1, 5);
							}
						
						}
						
						if (deviceScreenWidth < 320
								&& localStonesToComplete[stoneType] == 0) {
							mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD].drawPhase(
									gameFieldFieldBackGraphics,
									hud_offsets[8],
									hud_offsets[9],
									stoneType + 1 + 7, 0);
						}
					}
				} else if (stonesToComplete > 0 && !selfDestructMode && stoneType != 7) {
					stonesToComplete--;
				}
			}
			GameField[y][x][CELL_STATUS] = STATUS_DISAPPEARING_CELL;
			if (GameField[y][x][BONUS_TYPE_INDEX] != 0) {
				// A bonus inside a bomb blast, or a bomb bonus itself, is removed without firing,
				// so bomb blasts do not set off other bonuses.
				if (bomb || GameField[y][x][BONUS_TYPE_INDEX] == 9) {
					GameField[y][aroundStones[i]][BONUS_TYPE_INDEX] = 0;
				} else {
					bBonusFound = true;
					if (nBonuses + 2 < bonusesOnBoard.length) {
						bonusesOnBoard[nBonuses++] = x;
						bonusesOnBoard[nBonuses++] = y;
					} else {
						GameField[y][x][BONUS_TYPE_INDEX] = 0;
					}
					if (GameField[y][x][BONUS_TYPE_INDEX] != 1) {
						funcRef.addParticle(2, 4 | 0x40,
								x, y, 1, 10, 1, 36 + GameField[y][x][BONUS_TYPE_INDEX], 0, 0);
					}
				}

			}
		}
		// Bonuses fire after every stone is processed, so multipliers 7 and 8 act on the group's
		// full base score. Example: four plain stones give 40, and bonus 8 adds 360, for 400 in
		// total.
		if (bBonusFound) {
			int bonusCombination = 0;
			for (int i = 0; i < nBonuses; i += 2) {
				bonusCombination += proceedBonus(bonusesOnBoard[i],
						bonusesOnBoard[i + 1], deadScore);
			}
			deadScore += bonusCombination;
		}
		if (!bomb) {
			// The popup sits at the centre of the group's draw box, and a running freeze
			// multiplies the score by 4.
			int drawX = MinX + ((MaxX + STONE_WIDTH - MinX) >> 1), drawY = MinY
					+ ((MaxY + STONE_HEIGHT - MinY) >> 1);
			if (freezeCountdown != 0) {
				deadScore *= 4;
			}
			int index=this.funcRef.setValueForFreeTextSlot(new StringBuffer( "" + deadScore));
			funcRef.addParticle(
					1, 1 | 2 | 0x20, drawX,
					drawY, 0, 0, 1 ,
					0x5e0000 | index,
					20, 0);
		}
		// Each unlocked stone adds 50 points plus its own effects and popup, all delayed by its
		// stored delay.
		if (bLockedFound) {
			for (int i = 0; i < nLocked; i += 3) {
				GameField[lockedStones[i + 1]][lockedStones[i]][CELL_STATUS] = STATUS_CHAIN_UNLOCKED_CELL;
				funcRef.addParticle(1, 0x10 | 0x40,
						lockedStones[i], lockedStones[i + 1], 0, 0, 1,
						55, 0, lockedStones[i + 2]);
				funcRef.addParticle(6, 64, lockedStones[i], lockedStones[i + 1],
						0, 0, 2, 0x08, 0, lockedStones[i + 2]);
				funcRef.addParticle(1, 0x20 | 0x40,
						lockedStones[i], lockedStones[i + 1], 0, 0, 2, 0x08,
						lockedStones[i + 2], 0);
				funcRef.addScore(50);
				final int score = 50;
				int index=this.funcRef.setValueForFreeTextSlot(new StringBuffer( "" + score));
				funcRef.addParticle(
						1, 0x40 | 1 | 2 | 0x20,
						lockedStones[i], lockedStones[i + 1], 0, 0, 1,
						index | 0x5e0000,
						20, lockedStones[i + 2]);
			}
		}
		return deadScore;
	}

	/**
	 * Fires one bonus and returns the score it adds. The bonus is cleared from the cell first, so
	 * the blast's own proceedDeadStones run cannot fire it again. Types 7 and 8 multiply the
	 * group's score by 4 and 9, types 2 and 3 refill steps, types 4, 5 and 9 blast a ring pattern,
	 * and type 6 clears the three lines through the cell.
	 */
	private int proceedBonus(int x, int y, int deadScore) {
		int[] bombCheckAround;
		int bombsPointer = 0;
		int bonusScore = 0;
		int maxBonusTimeOut = 0;
		int bonus = GameField[y][x][BONUS_TYPE_INDEX];
		GameField[y][x][BONUS_TYPE_INDEX] = 0;
		switch (bonus) {
		case 8:
			bonusScore = deadScore * 9;
			break;
		case 7:
			bonusScore = deadScore * 4;
			break;
		case 2:
			// Example: difficulty 2 adds baseStepValue/3 and difficulty 0 adds baseStepValue/5,
			// capped at baseStepValue; type 3 divides by one more.
			currentStepValue += baseStepValue
					/ ((1 - difficultyLevel) + 4);
			if (currentStepValue > baseStepValue) {
				currentStepValue = baseStepValue;
			}
			break;
		case 3:
			currentStepValue += baseStepValue
					/ ((1 - difficultyLevel) + 5);
			if (currentStepValue > baseStepValue) {
				currentStepValue = baseStepValue;
			}
			break;
		case 5:
		case 4:
		case 9:
			// Odd and even rows use different tables because of the half-stone shift; the small
			// ring is for type 4 and the two rings for 5 and 9. Only cells inside the field whose
			// status passes the mask are listed, each with its delay from the table.
			if ((y & 1) == 1) {
				bombCheckAround = (bonus == 4) ? nonEvenClockWise
						: nonEvenClockWiseBig;
			} else {
				bombCheckAround = (bonus == 4) ? evenClockWise
						: evenClockWiseBig;
			}
			for (int i = 0; i < bombCheckAround.length; i += 3) {
				int bombX = x + bombCheckAround[i], bombY = y
						+ bombCheckAround[i + 1];
				if (bombX >= fieldLeftEdge && bombX < fieldRightEdge
						&& bombY >= fieldTopEdge && bombY < fieldBottomEdge
						&& (GameField[bombY][bombX][CELL_STATUS] & 0x112) != 0) {
					timeOutStones[bombsPointer >> 1] = bombCheckAround[i + 2];
					aroundStones[bombsPointer++] = bombX;
					aroundStones[bombsPointer++] = bombY;
				}
			}
			// Type 9 runs in self-destruct mode, so its stones add no score and no goal progress. It also
			// skips the popup and falls through to the final return.
			bonusScore = proceedDeadStones(bombsPointer, true,
					(bonus == 9));
			// The centre disappears after 1 frame and each blasted stone after its ring delay; the
			// longest delay also holds back the popup.
			GameField[y][x][13] = 1;
			for (int i = 0; i < bombsPointer; i += 2) {
				int curTimeOutStones = timeOutStones[i >> 1];
				if (curTimeOutStones > maxBonusTimeOut) {
					maxBonusTimeOut = curTimeOutStones;
				}
				GameField[aroundStones[i + 1]][aroundStones[i]][13] = curTimeOutStones;
			}
			if (bonus != 9) {

				funcRef.addParticle(2, 1 | 2 | 0x20 | 0x40, x, y, 1, 8,
						1, this.funcRef.setValueForFreeTextSlot( new StringBuffer( ""+ bonusScore)) | 0x5e0000, 30,
						maxBonusTimeOut);
				return bonusScore;
			}
			break;
		case 6:
			// Mode 3 lists every stone on the three lines through the cell regardless of colour.
			bombsPointer = checkAround(x, y, 3);
			bonusScore = proceedDeadStones(bombsPointer, true, false);
			for (int i = 0; i < bombsPointer; i += 2) {
				int curTimeOutStones = timeOutStones[i >> 1];
				if (curTimeOutStones > maxBonusTimeOut) {
					maxBonusTimeOut = curTimeOutStones;
				}
				GameField[aroundStones[i + 1]][aroundStones[i]][13] = curTimeOutStones;
			}


			funcRef.addParticle(2, 1 | 2 | 0x40, x, y,
					1, 8, 1, this.funcRef.setValueForFreeTextSlot( new StringBuffer( ""+ bonusScore)) | 0x5e0000, 30,
					maxBonusTimeOut);

			return bonusScore;
		default:
			return 0;
		}
		return bonusScore;
	}

    /**
     * 
     * Method that is called for the magic work
     * @param index magic spell type
     * @return 
     * - true on successful magic
     * - false on impossible magic
     */
    private boolean proceedMagic(int index)
    {
        // A stone search leaves its count here, and -1 means the spell uses no search. A search
        // that finds nothing returns false with no effects, so the caller keeps the spell.
        int stonesCounter = -1;
        int itemFrame = 0;
        switch (index)
        {
            case 0:
                // Spell 0 finishes the level: the goal is set to 0, the matching stones are listed
                // for destruction, and freezeCountdown goes above 10000, so the goal-reached path
                // in inGame later turns the remaining cells into walls.
                stonesToComplete = 0;
                stonesCounter = searchStones(CELL_STATUS, 831, SEARCH_STONE_COMPARE_BIT_FIELD, 0, true);
                freezeCountdown = (mainSprites[RES_MAGIC_EXPLOSION].getLastFrameIndex() + 10000) -2 ;
                itemFrame = 1;
                break;
            case 1:
                //random explode
                int destroyCount = 12 - currentLevel / 15;
                for (int i = 0; i < destroyCount; i++)
                {
                    timeOutStones[0] = coreRef.randomizator(3);
                    for (int j = 0; j < 3; j++)
                    {
                        int x = coreRef.randomizator(9);
                        int y = coreRef.randomizator(9);
                        //conditions for suitable stonetype
                        if (GameField[y][x][CELL_STATUS] != STATUS_STATIC_ACTIVE_CELL || GameField[y][x][BONUS_TYPE_INDEX] != 0)
                        {
                            continue;
                        }
                        aroundStones[0] = x;
                        aroundStones[1] = y;
                        funcRef.addParticle(1, 0x10 | 0x40, x, y, 0, 0, 1, 59, 0, 0);
                        funcRef.addScore(proceedDeadStones(2, false, false));                            
                        break;
                    }
                }
                if (gameType == GAME_TYPE_FACE_TO_FACE) stoneToCompleteShowCounter = 50; // showing special action
                itemFrame = 2;
                break;
            case 2:
                // Spell 2 lists every stone whose index equals STONE_INDEX_GRANITE_STONE.
                stonesCounter = searchStones(STONE_INDEX, STONE_INDEX_GRANITE_STONE, SEARCH_STONE_COMPARE_BY_VALUE, -1, true);
                itemFrame = 4;
                break;
            case 3:
                // Spell 3 lists every stone that carries a bonus other than the self-destruct
                // bomb.
                stonesCounter = searchStones(BONUS_TYPE_INDEX, BONUS_TYPE_NO_BONUS, SEARCH_STONE_COMPARE_NOT_EQ_VALUE, BONUS_TYPE_SELF_DESCTRUCT_BOMB, true);
                itemFrame = 5;
                break;
            // Unlike the other spells, spell 8 lowers its own stock here; it adds 200 frames of
            // freeze.
            case 8:
                //item frame index is different!
                spellData[8][SPELL_DATA_BUYED_QUANTITY]--;
                freezeCountdown+=200;
                itemFrame = (gameType == GAME_TYPE_TIME_CHALLENGE)?9:10;
                break;
            case 4:
                // Spell 4 lists chain-locked stones, which proceedDeadStones unlocks rather than
                // destroys.
                stonesCounter = searchStones(CELL_STATUS, STATUS_CHAIN_LOCKED_CELL, SEARCH_STONE_COMPARE_BIT_FIELD, 0, true);
                itemFrame = 6;
                break;
            case 5:
                //random color change
                int recolorCount = 12 - currentLevel / 15;
                for (int i = 0; i < recolorCount; i++)
                {
                    for (int j = 0; j < 10; j++)
                    {
                        int x = fieldLeftEdge + coreRef.randomizator(fieldRightEdge - fieldLeftEdge);
                        int y = fieldTopEdge + coreRef.randomizator(fieldBottomEdge - fieldTopEdge);
                        //conditions for suitable stonetype
                        if (GameField[y][x][CELL_STATUS] != STATUS_STATIC_ACTIVE_CELL || GameField[y][x][BONUS_TYPE_INDEX] != 0)
                        {
                            continue;
                        }
                        if (GameField[y][x][STONE_SPRITE_INDEX] == GameField[y][x][STONE_INDEX])
                        {
                            int oldIndex = GameField[y][x][STONE_INDEX];
                            int newIndex = addCell(x, y, 9);
                            if (newIndex != oldIndex && checkAround(x, y, 1) == 2)
                            {
                                funcRef.addParticle(1, 0x10 | 0x40, x, y, 0, 0, 1, 59, 0, 0);
                                GameField[y][x][STONE_SPRITE_INDEX] = oldIndex;
                                break;
                            }
                            else
                            {
                                //place old value into place
                                addCell(x, y, oldIndex + 1);
                            }
                        }
                    }
                }
                itemFrame = 7;
                break;
            case 6:
                // Freeze length in frames: difficulty 1 on level 10 gives 50 + 200 + 10 = 260.
                freezeCountdown = difficultyLevel * 50 + 200 + currentLevel;
                itemFrame = 8;
                break;
            case 7:
                // Spell 7 refills steps: time challenge divides baseStepValue by 4 + (1 -
                // difficulty), the other types by 5 + (1 - difficulty), capped at baseStepValue.
                currentStepValue += baseStepValue / ((gameType == GAME_TYPE_TIME_CHALLENGE ? 4 : 5) + (1 - difficultyLevel));
                if (currentStepValue > baseStepValue) currentStepValue = baseStepValue;
                itemFrame = 11;
                break;
        }

        if (stonesCounter == 0) return false; // in case of algorithm was not able to make the magic (example: thunder while we have no regular stones)

        //adding utility particles
        funcRef.addParticle(1, 16, (deviceScreenWidth>>1), hud_offsets[3] + (mainSprites[RES_LIFE_HUD].frameHeight/2), 0, 0, 1,
                            59, 0, 0);     
        
        // The item banner packs the item frame into the high 16 bits. Its pause is 20 for spell 0,
        // the freeze length minus the banner's last frame for the freeze items, and 30 otherwise.
        funcRef.addParticle(1, 4 | 0x20, (deviceScreenWidth>>1), hud_offsets[3] + (mainSprites[RES_LIFE_HUD].frameHeight/2), 0, 0, 1,
                                (itemFrame << 16 & 0xFFFF0000) | 0x3c, 
                                //movement pause between item disappearing 
                                (itemFrame == 1)?20:
                                ((itemFrame >= 8 && itemFrame <= 10)?freezeCountdown 
                                - mainSprites[RES_MAGIC_SHOP_ITEMS].getLastFrameIndex():                            
                                30),
                                mainSprites[RES_MAGIC_SHOP_ITEMS].getLastFrameIndex()-2);
        //if limited magic action used - make explosion
        if (index != 7 && index != 8)
        {
            // Spells other than 7 and 8 add an explosion effect at the field centre with frame
            // index + 46.
            funcRef.addParticle(6, 1, (STONE_WIDTH*9+GAME_FIELD_LEFT_EDGE_OFFSET)/2, (STONE_HEIGHT*9+GAME_FIELD_TOP_EDGE_OFFSET)/2, 0, 0, 2, index + 46, 0, 0);
        }
        // Stones found by the search are still in aroundStones and are destroyed and scored now;
        // spells without a search skip this step.
        if (stonesCounter > 0)
        {
            //score for destroying stones
            funcRef.addScore(proceedDeadStones(stonesCounter, false, false));
        }
        return true;
    }

    /**
     * Methods finds stones of certain type
     * @param searchIndex index in field cell to check
     * @param searchValue value we search
     * @param checkType (0 for Equals, 1 for "any binary flag from searchValue is present and no flag from excludeValue", 2 for "not equal to both searchValue and excludeValue")
     * @param excludeValue value (check type 2) or flags (check type 1) to exclude
     * @param addMagicExploading whether a magic particle is added on every found stone
     * @return number of coordinates written to aroundStones (two per found stone)
     */
    private int searchStones(int searchIndex, int searchValue, int checkType, int excludeValue, boolean addMagicExploading)
    {
        // Scans only the playing area, row by row, and overwrites aroundStones from index 0.
        // Example with check type 2, searchValue 0 and excludeValue 9: values 0 and 9 are skipped
        // and 4 is listed.
        int stonesCounter = 0;

        for (int i = fieldTopEdge; i < fieldBottomEdge; i++)
        {
            for (int j = fieldLeftEdge; j < fieldRightEdge; j++)
            {
                int testValue = GameField[i][j][searchIndex];
                if ((checkType == 0 && (testValue == searchValue)) || 
                    (checkType == 2 && (testValue != excludeValue) && (testValue != searchValue)) || 
                    (checkType == 1 && ((testValue & searchValue) != 0) && ((excludeValue & testValue) == 0))
                   )
                {
                    aroundStones[stonesCounter++] = j;
                    aroundStones[stonesCounter++] = i;
                    if (addMagicExploading)
                    {
                        funcRef.addParticle(1, 0x10 | 0x40, j, i, 0, 0, 1, 59, 0, 0);
                    }
                }
            }
        }

        return stonesCounter;
    }

    /**
     * Methods rotates stones for either left or right
     * @param pointerPlace vertical direction of the pointer (positive or negative)
     * @param rotDir rotation direction
     * @param x top-left x
     * @param y top-left y
     * @return whether rotation was successful
     */
    private boolean stonesRotate(int pointerPlace, int rotDir, int x, int y)
    {
        //check if rotation goes well
        if (!checkRotatorPlaceforEmpty(pointerPlace, x, y, true)) return false;

        //save/apply temp array
        System.arraycopy(GameField[y][x], 0, tempStorage, 0, tempStorage.length);

        //check rotation direction
        if (rotDir < 0)
        {
            //rotating clockwise
            for (int i = 4; i > 1; i -= 2)
            {
                // The three cells cycle through the shape's pairs, the first pair always being the
                // anchor. Clockwise, pair 2 moves to the anchor, pair 1 to pair 2, and the saved
                // anchor to pair 1; counter-clockwise runs the other way. An empty source only
                // marks its target empty.
                if (GameField[rotateMatrix[i + 1] + y][rotateMatrix[i] + x][CELL_STATUS] != STATUS_EMPTY_CELL)
                    rotatorCopy(GameField[rotateMatrix[i + 1] + y][rotateMatrix[i] + x], rotateMatrix[i + 3] + y, rotateMatrix[i + 2] + x);
                else
                    GameField[rotateMatrix[i + 3] + y][rotateMatrix[i + 2] + x][CELL_STATUS] = STATUS_EMPTY_CELL;
            }

            if (tempStorage[CELL_STATUS] != STATUS_EMPTY_CELL)
                rotatorCopy(tempStorage, rotateMatrix[3] + y, rotateMatrix[2] + x);
            else
                GameField[rotateMatrix[3] + y][rotateMatrix[2] + x][CELL_STATUS] = STATUS_EMPTY_CELL;
        }
        else
        {
            //rotating counter-clockwise
            for (int i = 2; i < 6; i += 2)
            {
                if (GameField[rotateMatrix[i + 1] + y][rotateMatrix[i] + x][CELL_STATUS] != STATUS_EMPTY_CELL)
                    rotatorCopy(GameField[rotateMatrix[i + 1] + y][rotateMatrix[i] + x], rotateMatrix[i - 1] + y, rotateMatrix[i - 2] + x);
                else
                    GameField[rotateMatrix[i - 1] + y][rotateMatrix[i - 2] + x][CELL_STATUS] = STATUS_EMPTY_CELL;
            }

            if (tempStorage[CELL_STATUS] != STATUS_EMPTY_CELL)
                rotatorCopy(tempStorage, rotateMatrix[5] + y, rotateMatrix[4] + x);
            else
                GameField[rotateMatrix[5] + y][rotateMatrix[4] + x][CELL_STATUS] = STATUS_EMPTY_CELL;
        }
        return true;
    }

    /**
     * Checks whether the stones at the given place can be rotated
     * @param pointerPlace vertical direction of the pointer
     * @param x top-left x
     * @param y top-left y
     * @param rotateMode true for a rotation check; otherwise more status flags are accepted
     * @return whether place is suitable for rotation
     */
    private boolean checkRotatorPlaceforEmpty(int pointerPlace, int x, int y, boolean rotateMode)
    {
        //setting rotation matrixes
        if ((y % 2) == 0)
            rotateMatrix = (pointerPlace > 0) ? rotArrayEdgeUpC : rotArrayEdgeDownC;
        else
            rotateMatrix = (pointerPlace > 0) ? rotArrayEdgeUpNC : rotArrayEdgeDownNC;


        //every stone must carry one of the accepted status flags, and not all three may be immovable
        int emptyCellCount = 0;
        // Every shape cell must have a status within the allowed set, which is wider when the
        // frame is only moving. A rotation is refused when all three cells are empty. The shape
        // chosen here stays in rotateMatrix for stonesRotate.
        for (int i = 0; i < 6; i += 2)
        {
            int statusSet = 3;
            if (!rotateMode) statusSet |= 0x3c;
            if ((GameField[rotateMatrix[i + 1] + y][rotateMatrix[i] + x][CELL_STATUS] & statusSet) == 0)
            {
                return false;
            }
            if (rotateMode && GameField[rotateMatrix[i + 1] + y][rotateMatrix[i] + x][CELL_STATUS] == STATUS_EMPTY_CELL) emptyCellCount++;
        }
        return (emptyCellCount != 3);
    }

    /**
     * this method copied stones from temp storage to rotation matrix
     * 
     * @param from source cell
     * @param y destination row
     * @param x destination column
     */
    private void rotatorCopy(int[] from, int y, int x)
    {
        //rotate stones (ignore first two elements of cell)
        System.arraycopy(from, 2, GameField[y][x], 2, 15);
        // set the cell's status and counters after rotation
        GameField[y][x][CELL_STATUS] = STATUS_IN_ROTATE_CELL;
        // The value 3 starts the rotation countdown that checkFallStone runs, so the stone moves
        // for four frames.
        GameField[y][x][13] = 3;
        GameField[y][x][FALL_THROW_FLAG] = 0;
    }
    
    /**
     * Draws on the graphic object
     * @param g Graphic used to draw the object
     */
    @Override
    public void paint(Canvas g)
    {
        // active is cleared while drawing and set again at the end, so a paint that arrives
        // meanwhile does nothing. A non-zero canvasStatus replaces the frame with the matching
        // warning icon and a red marker when that icon exists.
        if (active)
        {
            active = false;
            canvasGraphics.setGraphics(g);
            if (gameCanvas.canvasStatus != 0)
            {
                coreRef.clearScreen(gameCanvas.getWidth(), gameCanvas.getHeight(), 0, canvasGraphics);
                canvasGraphics.setClip(0, 0, gameCanvas.getWidth(), gameCanvas.getHeight());
                if ((gameCanvas.canvasStatus == 1 && gameCanvas.wrongResolutionIcon != null) || (gameCanvas.canvasStatus == 2 && gameCanvas.wrongOrientationIcon != null))
                {
                    TrantorImage warningIcon = null;
                    if (gameCanvas.canvasStatus == 1)
                    {
                        warningIcon = gameCanvas.wrongResolutionIcon;
                    }
                    else
                    {
                        warningIcon = gameCanvas.wrongOrientationIcon;
                    }
                    canvasGraphics.drawImage(warningIcon, (gameCanvas.getWidth() - warningIcon.getWidth()) / 2, (gameCanvas.getHeight() - warningIcon.getHeight()) / 2, TrantorGraphics.TOP|TrantorGraphics.LEFT);
                    canvasGraphics.setColor(0xff0000);
                    canvasGraphics.fillRect(gameCanvas.getWidth() - 15, gameCanvas.getHeight() - 15, 10, 10);
                }
                active = true;
                return;
            }
            
            // A requested full clear is done once and then consumed.
            if (clearScreen)
            {
                coreRef.clearScreen(gameCanvas.getWidth(), gameCanvas.getHeight(), 0, canvasGraphics);
                clearScreen=false;
            }
            
            switch (loopMode)
            {
                case LOOP_MODE_SPLASH:
                    if(splashRef != null)
                    {
                        if (currentSplahIndex < SPLASH_FILES.length)
                        {
                            // Each splash has its own background colour while the index is within
                            // the list.
                            coreRef.clearScreen(gameCanvas.getWidth(), gameCanvas.getHeight(), SPLASH_BACKGROUND_COLORS[currentSplahIndex], canvasGraphics);
                        }
                        canvasGraphics.setClip(0, 0, gameCanvas.getWidth(), gameCanvas.getHeight());
                        canvasGraphics.drawImage(splashRef, (gameCanvas.getWidth() - splashRef.getWidth()) / 2, (gameCanvas.getHeight() - splashRef.getHeight()) / 2, TrantorGraphics.TOP|TrantorGraphics.LEFT);
                    }
                    else
                    {
                        coreRef.clearScreen(gameCanvas.getWidth(), gameCanvas.getHeight(), 0, canvasGraphics);
                    }
                    break;
                case LOOP_MODE_RES_INIT:
                    canvasGraphics.setClip(0, 0, gameCanvas.getWidth(), gameCanvas.getHeight());

                    if (splashRef != null)
                    {
                        canvasGraphics.drawImage(splashRef, (gameCanvas.getWidth() - splashRef.getWidth()) / 2, (gameCanvas.getHeight() - splashRef.getHeight()) / 2, TrantorGraphics.TOP|TrantorGraphics.LEFT);
                    }
                    // The animated loading bar appears once resGlobalIndex is non-zero.
                    if (resGlobalIndex != 0)
                    {
                        mainSprites[RES_LOADING_BAR].draw(canvasGraphics, gameCanvas.getWidth() - mainSprites[RES_LOADING_BAR].frameWidth - mainSprites[RES_LOADING_BAR].frameWidth / 2, mainSprites[RES_LOADING_BAR].frameHeight >> 1, -1);
                        mainSprites[RES_LOADING_BAR].animSprite(1);
                    }
                    break;
                case LOOP_MODE_WINDOWS_DRIVEN:
                    winRef.drawWindow(canvasGraphics);
                    if (showTitleLogo)
                    {
                        // The logo sits above the menu top or the window top, whichever is higher.
                        int logoTop = MENU_TOP_OFFSET;
                        if (winRef.winYPos < MENU_TOP_OFFSET) logoTop = winRef.winYPos;
                        logoTop -= mainSprites[RES_MAPPING_TITLE_LOGO].frameHeight;
                        mainSprites[RES_MAPPING_TITLE_LOGO].draw(canvasGraphics, (deviceScreenWidth - mainSprites[RES_MAPPING_TITLE_LOGO].frameWidth) >> 1, logoTop, -1);
                    }
                    break;
                case LOOP_MODE_PRE_GAME:
                case LOOP_MODE_MAGIC_SHOP:
                case LOOP_MODE_INPUT_TEXT_CONTROL:
                    winRef.drawWindow(canvasGraphics);
                    break;
                case LOOP_MODE_IN_GAME:
                    paintInGame();
                    break;
                case LOOP_MODE_WAIT_FOR_ANSWER:
                    coreRef.drawString(canvasGraphics, mainSprites[RES_MAPPING_FONT_SMALL], gameCanvas.getWidth() >> 1, gameCanvas.getHeight() >> 1, WAIT_MODE_ANIMATION_HOLDER, 0, 0xffffff, 1 | 2);
                    break;
            }

            // Touch buttons are drawn over play only. Buttons with entry 9 set are skipped, a
            // button counts as pressed when all its key bits are in keyCodeCopy, and the pressed
            // image is 11 entries further on; without an image, an outline is drawn.
            if (levelInterMode == INTER_MODE_IN_GAME && loopMode == LOOP_MODE_IN_GAME && !winRef.isActive && hasPointerEvent && currentTouchButtonSet != TOUCH_BUTTONS_DISABLED)
            {
                    canvasGraphics.setClip(0, 0, deviceScreenWidth, deviceScreenHeight);
                    for (int i = 0; i < touchButtonsDataSet[currentTouchButtonSet].length; i++)
                    {
                        int curKeyIndex = touchButtonsDataSet[currentTouchButtonSet][i];

                        if (touchButtonsData[curKeyIndex][9] != 0) continue;
                        boolean pressed = ((coreRef.keyCodeCopy&touchButtonsData[curKeyIndex][3]) == touchButtonsData[curKeyIndex][3])?true:false;
                        int x = touchButtonsData[curKeyIndex][7];
                        int y = touchButtonsData[curKeyIndex][5];
                        int buttonIndex = touchButtonsData[curKeyIndex][0]+(pressed?11:0);
                        if (touchButtonsImages[buttonIndex] != null)
                        {
                            canvasGraphics.drawImage(touchButtonsImages[buttonIndex], x, y, TrantorGraphics.TOP|TrantorGraphics.LEFT);
                        }
                        else
                        {
                            canvasGraphics.setColor(pressed?0xff0000:0xcccccc);
                            int right = touchButtonsData[curKeyIndex][8]-1;
                            int bottom = touchButtonsData[curKeyIndex][6]-1;
                            canvasGraphics.drawLine(x, y, right, y);
                            canvasGraphics.drawLine(right, y, right, bottom);
                            canvasGraphics.drawLine(right, bottom, x, bottom);
                            canvasGraphics.drawLine(x, bottom, x, y);
                        }
                    }
            }

            active = true;
            restoreScreen = false;
        }
    }

    /**
     * Draws play. When paused, only the pause window is drawn. Otherwise the order is: the
     * prebuilt background, the changing HUD, the inner frame under the stones, the stones, the
     * outer frame, particles, and any window on top.
     */
    @Override
    protected void paintInGame()
    {
        if (isPaused)
        {
            winRef.drawWindow(canvasGraphics);
        }
        else
        {
            canvasGraphics.setClip(0, 0, deviceScreenWidth, deviceScreenHeight);
            canvasGraphics.drawImage(gameFieldBackGround, 0, 0, TrantorGraphics.TOP|TrantorGraphics.LEFT);
            drawHUD();
            if (levelInterMode == INTER_MODE_IN_GAME)
            {
                mainSprites[RES_FRAME_INNER].drawPhase(canvasGraphics, frameX, frameY, framePhase, 1);
            }
            //draw main field
            for (int i = fieldTopEdge; i < fieldBottomEdge; i++)
            {
                for (int j = fieldLeftEdge; j < fieldRightEdge; j++)
                {
                    int[] currentStone = GameField[i][j];

                    //nothing to do with non-displayed bordered cells
                    if ((currentStone[CELL_STATUS] & 0x89) != 0) continue;

                    if (currentStone[BONUS_TYPE_INDEX] != 0)
                    {
                        //for special stones dont draw normal ones
                        if (currentStone[BONUS_TYPE_INDEX] == 1)
                        {
                            mainSprites[currentStone[STONE_SPRITE_INDEX]].drawPhase(canvasGraphics, currentStone[DRAW_X], currentStone[DRAW_Y], currentStone[CURRENT_ANIM_PHASE], 1);
                        }
                        else
                        {
                            // Bonus stones other than type 1 draw the stone at frame 0, with the
                            // bonus sprite (bonus + 36) centred and animated on top.
                            mainSprites[currentStone[STONE_SPRITE_INDEX]].drawPhase(canvasGraphics, currentStone[DRAW_X], currentStone[DRAW_Y], 0, 1);
                            int bonus_index = currentStone[BONUS_TYPE_INDEX] + 36;
                            mainSprites[bonus_index].drawPhase(canvasGraphics, currentStone[DRAW_X] + (STONE_WIDTH - mainSprites[bonus_index].frameWidth) / 2, currentStone[DRAW_Y] + (STONE_HEIGHT - mainSprites[bonus_index].frameHeight) / 2, currentStone[CURRENT_ANIM_PHASE], 1);
                        }
                    }
                    else
                    {
                        mainSprites[currentStone[STONE_SPRITE_INDEX]].drawPhase(canvasGraphics, currentStone[DRAW_X], currentStone[DRAW_Y], currentStone[CURRENT_ANIM_PHASE], 1);
                        // marked stone gets an overlay
                        if (currentStone[CELL_STATUS] == STATUS_CHAIN_LOCKED_CELL)
                        {
                            mainSprites[RES_CHAINS].drawPhase(canvasGraphics, currentStone[DRAW_X] + (STONE_WIDTH - mainSprites[RES_CHAINS].frameWidth) / 2, currentStone[DRAW_Y] + (STONE_HEIGHT - mainSprites[RES_CHAINS].frameHeight) / 2, 0, 1);
                        }
                    }
                }
            }
            if (levelInterMode == INTER_MODE_IN_GAME)
            {
                mainSprites[RES_FRAME_OUTER].drawPhase(canvasGraphics, frameX, frameY, framePhase, 1);
            }
            funcRef.drawParticles(canvasGraphics);

            //draw custom elemenets of specific window
            if (winRef.isActive)
            {
                winRef.drawWindow(canvasGraphics);
            }
        }
    }

    /**
     * Windows 14, 15, 17 and 26 draw the field background under themselves. The shop window (19)
     * writes plus and minus states into textItems[55] for ten rows: row i puts minus at 39*i + 7
     * and plus at 39*i + 33. Rows 7 and 8 both use spell 7, and row 9 uses spell 8.
     */
    @Override
    public void drawWindowCustomElementsBefore(Window window, TrantorGraphics graphicContext)
    {
        switch (window.windowIndex)
        {
            case 14:
            case 15:
            case 17:
            case 26:
                canvasGraphics.setClip(0, 0, deviceScreenWidth, deviceScreenHeight);
                canvasGraphics.drawImage(gameFieldBackGround, 0, 0, TrantorGraphics.TOP|TrantorGraphics.LEFT);
                break;
            case 19:
            {
                for (int i = 0; i < 10; i++)
                {
                    int spellIndex = (i > 7)?(i-1):i;

                    // Plus is disabled with no pearls, with three bought, or with too few pearls
                    // for the price; minus is disabled when none are bought.
                    int plusState = 1;
                    int minusState = 1;
                    //disable "+"
                    if (bluePearlsCounter == 0 || spellData[spellIndex][SPELL_DATA_BUYED_QUANTITY] == 3 || bluePearlsCounter < spellData[spellIndex][SPELL_DATA_COST_PER_SPELL]) plusState = 0;
                    // disable "-"
                    if (spellData[spellIndex][SPELL_DATA_BUYED_QUANTITY] == 0) minusState = 0;
                    
                    coreRef.convertNumberToString(textItems[55], plusState, i * 39 + 26 + 7, 2);
                    coreRef.convertNumberToString(textItems[55], minusState, i * 39 + 7, 2);
                }
            }
            break;
        }
    }

	/**
	 * The shop (19) prints the pearl count, the price on each visible row, and the help text for
	 * the row under the pointer. The text input window (22) draws the character grid and the
	 * entered text.
	 */
	@Override
	public void drawWindowCustomElementsAfter(Window wind, TrantorGraphics g)
	{
		switch (wind.windowIndex)
		{
			case 19:
			{

				// Draw the available pearls count
				funcRef.drawNumberString(deviceScreenWidth / 2 + mainSprites[RES_MAPPING_FONT_SMALL].frameWidth, wind.winYPos + WINDOW_FRAME_HEIGHT_SHOP / 2, bluePearlsCounter, 1, 1 | 2);

				int spellXpos = wind.currentInnerWinXpos + mainSprites[RES_MAGIC_SHOP_ITEMS].frameWidth + (mainSprites[RES_MAGIC_SHOP_ITEMS].frameWidth >> 1) + 1 + mainSprites[RES_MAPPING_MS_MINUS_ICON].frameWidth;

				int yPos = winRef.innerWinYPos + (wind.fontHeight >> 1) - 1;

				// Handle pointer (for selecting help string to show)
				int w = winRef.curLineIndex + winRef.winHeightInLines;

				if (w >= winRef.winTotalHeightLines)
				{
					w = winRef.winTotalHeightLines;
				}
				int indx;
				for (int i = winRef.curLineIndex; i < w; i++)
				{
					if (pointerX > winRef.innerWinXPos && pointerX < winRef.innerWinXPos + winRef.innerWinWidth && pointerY > yPos - (wind.fontHeight >> 1) && pointerY < yPos + (wind.fontHeight >> 1))
					{
						indx = i;
						// help index depends on the game type for the last lines
						if (indx >= 7)
						{
							// Help rows from 7 on depend on the game type: face-to-face row 7
							// shows help 8; face-to-face rows 8 and up, time challenge row 8, and
							// death-race rows 7 and up show help 9.
							if (gameType == GAME_TYPE_FACE_TO_FACE && indx == 7)
							{
								indx = 8;
							}
							else if (gameType == GAME_TYPE_FACE_TO_FACE || gameType == GAME_TYPE_TIME_CHALLENGE && indx == 8 || gameType == GAME_TYPE_DEATH_RACE)
							{
								indx = 9;
							}
						}
						if (magicShopHelpIndex != indx)
						{
							magicShopHelpIndex = indx;
						}
					}
					// The price goes into the last character of textItems[53] before the line is
					// drawn.
					coreRef.convertNumberToString(textItems[53], spellData[i][SPELL_DATA_COST_PER_SPELL], textItems[53].length() - 1, 1);
					coreRef.drawString(g, mainSprites[RES_MAPPING_FONT_SMALL], spellXpos, yPos, textItems[53], 0, 16777215, 1 | 2);
					yPos += winRef.fontHeight;
				}

				// The help text is centred in the space between the shop window and the bottom of
				// the screen.
				coreRef.drawString(g, mainSprites[RES_MAPPING_FONT_SMALL], deviceScreenWidth / 2, deviceScreenHeight - (deviceScreenHeight - (wind.winYPos + wind.winHeightPx + mainSprites[RES_MAPPING_WIN_HORIZ_BAR_SHOP].getSpriteInfo(7, 4)) >> 1), textItems[56 + magicShopHelpIndex], 0, 16777215, 1 | 2);
			}
			break;
			case 22:
			{
				StringBuffer string;

				if (currentInputTextCase == 0)
				{
					string = SYMBOL_DATA_LOWER_CASE;

				}
				else
				{
					string = SYMBOL_DATA_UPPER_CASE;
				}

				for (int i = 0; i < gridRowNumber; i++)
				{
					for (int j = 0; j < 6; j++)
					{
						int index = i * 6 + j;
						if (index >= string.length())
						{
							break;
						}
						index = i * 6 + j;
						char ch = string.charAt(index);

						int symbolXpos = symbolGridStartX + symbolGapX * j;
						int symbolYpos = symbolGridStartY + symbolGapY * i;

						int buttonXpos = symbolXpos + (winRasterFontSet[0].frameWidth - mainSprites[RES_TOUCH_BUTTONS_FOR_MENU].frameWidth * 2 >> 1);
						int buttonYpos = symbolYpos + (winRasterFontSet[0].frameHeight - mainSprites[RES_TOUCH_BUTTONS_FOR_MENU].frameHeight >> 1);

						mainSprites[RES_TOUCH_BUTTONS_FOR_MENU].drawPhase(g, buttonXpos, buttonYpos, 0, -1);
						mainSprites[RES_TOUCH_BUTTONS_FOR_MENU].drawPhase(g, buttonXpos + mainSprites[RES_TOUCH_BUTTONS_FOR_MENU].frameWidth, buttonYpos, 2, -1);

						// Glyph frames start at the space character, so the character code minus
						// 32 is the frame index.
						ch -= 32;

						winRasterFontSet[0].drawPhase(g, symbolXpos + (winRasterFontSet[0].frameWidth - winRasterFontSet[0].getSpriteInfo(6, ch) >> 1), symbolYpos, ch, -1);
					}

				}

				// The entered text is centred, with textItems[104] drawn on each side just beyond
				// its width.
				int nameWidth = coreRef.drawString(g, mainSprites[RES_MAPPING_FONT_BIG], deviceScreenWidth >> 1, inputStringY, textItems[117], 0, 16777215, 1 | 2);

				coreRef.drawString(g, mainSprites[RES_MAPPING_FONT_SMALL], (deviceScreenWidth - nameWidth >> 1) - mainSprites[RES_STAR].frameWidth, inputStringY, textItems[104], 0, 16777215, 1 | 2);
				coreRef.drawString(g, mainSprites[RES_MAPPING_FONT_SMALL], (deviceScreenWidth + nameWidth >> 1) + mainSprites[RES_STAR].frameWidth, inputStringY, textItems[104], 0, 16777215, 1 | 2);
			}
			break;
			default:
			break;
		}
	}

	/*
	 *finds input text symbol that was pressed
	 * handles (lower/upper) cases
	 */
	@Override
	public void inInputTextControl()
	{
		// '#' means no symbol was chosen this frame. In touch mode each grid cell is hit-tested;
		// in key mode a cursor moves over the six-column grid with wrap-around and a select key
		// picks its symbol. '[' deletes the last character, '\\' toggles case, and any other
		// symbol is appended while the text length is at most maxInputTextLength.
		char ch = '#';

		StringBuffer string;

		if (currentInputTextCase == 0)
		{
			string = SYMBOL_DATA_LOWER_CASE;
		}
		else
		{
			string = SYMBOL_DATA_UPPER_CASE;
		}

		if (hasPointerEvent)
		{
			if (tapStatus != TAP_STATUS_NO_TAP)
			{
				int buttonXpos;
				int buttonYpos;
				for (int i = 0; i < gridRowNumber; i++)
				{
					for (int j = 0; j < 6; j++)
					{
						int index = i * 6 + j;
						if (index >= string.length())
						{
							break;
						}
						buttonXpos = symbolGridStartX + symbolGapX * j + (winRasterFontSet[0].frameWidth - mainSprites[RES_TOUCH_BUTTONS_FOR_MENU].frameWidth * 2 >> 1) + mainSprites[RES_TOUCH_BUTTONS_FOR_MENU].getSpriteInfo(3, 0) + mainSprites[RES_TOUCH_BUTTONS_FOR_MENU].frameWidth / 2 - symbolGapX / 2;
						buttonYpos = symbolGridStartY + symbolGapY * i + (winRasterFontSet[0].frameHeight - mainSprites[RES_TOUCH_BUTTONS_FOR_MENU].frameHeight >> 1) + mainSprites[RES_TOUCH_BUTTONS_FOR_MENU].frameHeight / 2 - symbolGapY / 2;
						if (tapStatus == TAP_STATUS_TAP)
						{

							if (tapX > buttonXpos && tapX < buttonXpos + mainSprites[RES_TOUCH_BUTTONS_FOR_MENU].frameWidth + symbolGapX / 2 && tapY > buttonYpos && tapY < buttonYpos + mainSprites[RES_TOUCH_BUTTONS_FOR_MENU].frameHeight + symbolGapY / 2)
							{
								inputTextCursorOffset = i * 6 + j;
								ch = string.charAt(inputTextCursorOffset);
								tapX = -999999;
								tapY = -999999;
								tapStatus = TAP_STATUS_NO_TAP;
								tapStartTime = -999999L;
							}
						}
					}

				}
			}
		}
		else
		{
			int oldInputTextCursorOffset = inputTextCursorOffset;
			if ((coreRef.keyCode & 1) == 1 || (coreRef.keyCode & 0x40) == 0x40)
			{
				// Up wraps to the same column in the last row, or to the row above it when the
				// last row is too short. Example with 40 symbols and 7 rows: offset 2 goes to 38,
				// and offset 5 goes to 41 and then 35.
				inputTextCursorOffset -= 6;
				if (inputTextCursorOffset < 0)
				{
					inputTextCursorOffset = oldInputTextCursorOffset + (gridRowNumber - 1) * 6;
					if (inputTextCursorOffset >= string.length())
					{
						inputTextCursorOffset -= 6;
					}
				}
				coreRef.keyCode = 0;
			}
			if ((coreRef.keyCode & 2) == 2 || (coreRef.keyCode & 0x1000) == 0x1000)
			{
				// Down past the end wraps to the same column in the top row. Example: 38 + 6 = 44,
				// which becomes 2.
				inputTextCursorOffset += 6;
				if (inputTextCursorOffset >= string.length())
				{
					inputTextCursorOffset = inputTextCursorOffset % 6;
				}
				coreRef.keyCode = 0;
			}
			if ((coreRef.keyCode & 8) == 8 || (coreRef.keyCode & 0x400) == 0x400)
			{

				// Right wraps within the row. Example: 5 goes to 6 and back to 0; with 40 symbols,
				// 39 goes to 40 and back to 36.
				inputTextCursorOffset++;

				if (inputTextCursorOffset % 6 == 0)
				{
					inputTextCursorOffset -= 6;
				}
				else if (inputTextCursorOffset >= string.length())
				{
					inputTextCursorOffset -= (inputTextCursorOffset) % 6;
				}
				coreRef.keyCode = 0;
			}
			if ((coreRef.keyCode & 4) == 4 || (coreRef.keyCode & 0x100) == 0x100)
			{
				// Left from column 0 jumps to the end of the row, limited to the text length.
				// Example with 40 symbols: 36 goes to 42, is cut to 40, then becomes 39.
				if (inputTextCursorOffset % 6 == 0)
				{
					inputTextCursorOffset += 6;
					if (inputTextCursorOffset > string.length())
					{
						inputTextCursorOffset = string.length();
					}
				}
				inputTextCursorOffset--;

				coreRef.keyCode = 0;
			}
			if ((coreRef.keyCode & 0x10000) == 0x10000)
			{
				ch = string.charAt(inputTextCursorOffset);
				coreRef.keyCode = 0;
			}
			else if ((coreRef.keyCode & 0x200) == 0x200)
			{
				ch = string.charAt(inputTextCursorOffset);
				coreRef.keyCode = 0;
			}
		}

		// apply the pressed symbol: backspace, case switch or append
		if (ch == '[')
		{
			int j = textItems[117].length();
			if (j > 0)
			{
				j--;
			}
			else
			{
				j = 0;
			}
			textItems[117].setLength(j);
		}
		else if (ch == '\\')
		{
			if (currentInputTextCase == 0)
			{
				currentInputTextCase++;
			}
			else
			{
				currentInputTextCase = 0;
			}
		}
		else if (ch != '#')
		{
			if (textItems[117].length() <= maxInputTextLength)
			{
				textItems[117].append(ch);
			}
		}
	}

	/**
	 * completeRedraw repaints the spell frame into the background buffer, with marks for bought
	 * spells on small screens. Otherwise it only runs the blink of the remembered colour. On wide
	 * screens, bought spells' marks are then drawn on the canvas on every call.
	 */
	private void drawMagicHUD(boolean completeRedraw)
	{
		// ------------------ handle HUD magy elements drawing
		if (completeRedraw)
		{
			if (deviceScreenWidth < 320)
			{
				mainSprites[RES_MAGIC_HUD].drawPhase(gameFieldFieldBackGraphics, hud_offsets[4], hud_offsets[5], 1, 0);
				for (int i = 0; i < 7; i++)
				{
					if (spellData[i][SPELL_DATA_BUYED_QUANTITY] > 0)
					{
						mainSprites[RES_MAGIC_HUD].drawPhase(gameFieldFieldBackGraphics, hud_offsets[4], hud_offsets[5], i + 2, 0);
					}
				}
			}
			else
			{
				// draw "background" frame
				mainSprites[RES_MAGIC_HUD].drawPhase(gameFieldFieldBackGraphics, hud_offsets[4], hud_offsets[5], 0, 0);
			}
		}
		else
		{
			// draw beat color frame
			if (magicLastBeatColor != -1)
			{
				// blink 
				if (magicHUDBlinkCounter == 6)
				{
					// Stone sprites sit at the first indices of mainSprites, so the colour index
					// selects its sprite.
					mainSprites[magicLastBeatColor + 0].drawPhase(gameFieldFieldBackGraphics, hud_offsets[6], hud_offsets[7], 0, 0);
				}
				// off
				else if (magicHUDBlinkCounter == 3)
				{
					mainSprites[RES_MAGIC_HUD].drawPhase(gameFieldFieldBackGraphics, hud_offsets[4], hud_offsets[5], 0, 0);
				}
				magicHUDBlinkCounter--;
				if (magicHUDBlinkCounter == 0)
				{
					magicHUDBlinkCounter = 6;
				}
			}
		}

		// on wide screens, draw spell frames 
		// in main buffer (not in back graphics)
		if (deviceScreenWidth >= 320)
		{
			for (int i = 0; i < 7; i++)
			{
				if (spellData[i][SPELL_DATA_BUYED_QUANTITY] > 0)
				{
					mainSprites[RES_MAGIC_HUD].drawPhase(canvasGraphics, hud_offsets[4], hud_offsets[5], i + 2, 0);
				}
			}
		}
		// -------- END of HUD magy elements drawing -----------
	}

    // Draws the heads-up display: stone counters, step value, bomb count, score and lives.
    private void drawHUD()
    {
	// The remembered-colour blink runs only during play.
	if (levelInterMode == INTER_MODE_IN_GAME) {
	    drawMagicHUD(false);
	}
	if (gameType == GAME_TYPE_FACE_TO_FACE) {
	    if (deviceScreenWidth >= 320) {
		// localStonesToComplete holds remaining counts in 0..6 and totals in 7..13
		for (int stoneIndex = 0; stoneIndex < 7; stoneIndex++) {
		    if (localStonesToComplete[stoneIndex] != 0) {
			mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD].drawPhase(canvasGraphics, hud_offsets[8], hud_offsets[9], stoneIndex + 1 + 8, 0);
			// The same fill as in the level's HUD setup, but drawn on the canvas each frame: 4 of
			// 13 left fills 693 per mille of the sprite height.
			int yFillValue = 1000
				- localStonesToComplete[stoneIndex] * 1000 / localStonesToComplete[stoneIndex + 7];
			int fillY = mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD].getSpriteInfo(7, stoneIndex + 1) * yFillValue / 1000;
			Sprite.initClipRegionArea(5, hud_offsets[8] + mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD].getSpriteInfo(3, stoneIndex + 1),
				hud_offsets[9] + mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD].getSpriteInfo(5, stoneIndex + 1)
					+ (mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD].getSpriteInfo(7, stoneIndex + 1) - fillY),
				mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD].getSpriteInfo(6, stoneIndex + 1), fillY);
			mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD].drawPhase(canvasGraphics, hud_offsets[8], hud_offsets[9], stoneIndex + 1, 5);
		    } else {
			// A finished colour shows frame stoneIndex + 17.
			mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD].drawPhase(canvasGraphics, hud_offsets[8], hud_offsets[9], stoneIndex + 1 + 16, 0);
		    }
		}
	    }
	    // While the show counter runs, the remaining count is printed over each colour and the
	    // total goal in the middle. The counter counts down only while no window is open.
	    if (stoneToCompleteShowCounter > 0) {
		for (int i = 0; i < 7; i++) {
		    int cX = hud_offsets[8] + mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD].getSpriteInfo(3, i + 1)
			    + (mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD].getSpriteInfo(6, i + 1) >> 1);
		    int cY = hud_offsets[9] + mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD].getSpriteInfo(5, i + 1)
			    + (mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD].getSpriteInfo(7, i + 1) >> 1);
		    if (localStonesToComplete[i] != 0) {
			funcRef.drawNumberString(cX, cY, localStonesToComplete[i], 1, 1 | 2);
		    }
		}
		if (deviceScreenWidth < 320) {
		    funcRef.drawNumberString(hud_offsets[8] + (mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD].frameWidth >> 1),
			    hud_offsets[9] + (mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD].frameHeight >> 1), stonesToComplete, 1, 1 | 2);
		} else {
		    funcRef.drawNumberString(hud_offsets[8] + (mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD].frameWidth >> 1),
			    hud_offsets[9] + (mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD].frameHeight >> 1), stonesToComplete, 0, 1 | 2);
		}
		if (!winRef.isActive) {
		    stoneToCompleteShowCounter--;
		}
	    }
	} else if (gameType == GAME_TYPE_TIME_CHALLENGE) {
	    if (deviceScreenWidth >= 320) {
		int yFillValue = 1000;
		// A level total of 0 would divide by zero, so the bar then stays full.
		if (levelStonesToComplete != 0) {
		    yFillValue = 1000 - stonesToComplete * 1000 / levelStonesToComplete;
		}
		int fillY = mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD].getSpriteInfo(7, 0) * yFillValue / 1000;
		Sprite.initClipRegionArea(5, hud_offsets[8] + mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD].getSpriteInfo(3, 0),
			hud_offsets[9] + mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD].getSpriteInfo(5, 0)
				+ (mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD].getSpriteInfo(7, 0) - fillY),
			mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD].getSpriteInfo(6, 0), fillY);
		mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD].drawPhase(canvasGraphics, hud_offsets[8], hud_offsets[9], 0, 5);
		funcRef.drawNumberString(hud_offsets[16], hud_offsets[17], stonesToComplete, 0, 1 | 2);
	    } else {
		funcRef.drawNumberString(hud_offsets[16], hud_offsets[17], stonesToComplete, 1, 1 | 2);
	    }
	} else if (gameType == GAME_TYPE_DEATH_RACE) {
	    if (deviceScreenWidth >= 320) {
		int yFillValue = 1000;
		if (levelStonesToComplete != 0) {
		    yFillValue = 1000 - stonesToComplete * 1000 / levelStonesToComplete;
		}
		int fillY = mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD].getSpriteInfo(7, 0) * yFillValue / 1000;
		Sprite.initClipRegionArea(5, hud_offsets[8] + mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD].getSpriteInfo(3, 0),
			hud_offsets[9] + mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD].getSpriteInfo(5, 0)
				+ (mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD].getSpriteInfo(7, 0) - fillY),
			mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD].getSpriteInfo(6, 0), fillY);
		mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD].drawPhase(canvasGraphics, hud_offsets[8], hud_offsets[9], 0, 5);
		funcRef.drawNumberString(hud_offsets[18], hud_offsets[19], stonesToComplete, 0, 1 | 2);
		funcRef.drawNumberString(hud_offsets[20], hud_offsets[21], sdBombCount, 0, 1 | 2);
	    } else {
		funcRef.drawNumberString(hud_offsets[18], hud_offsets[19], stonesToComplete, 1, 1 | 2);
		funcRef.drawNumberString(hud_offsets[20], hud_offsets[21], sdBombCount, 1, 1 | 2);
	    }
	}

	// Score
	coreRef.convertNumberToString(textItems[18], score, 0, 0);
	coreRef.drawString(canvasGraphics, winRasterFontSet[3], hud_offsets[22], hud_offsets[23], textItems[18], -1,
		0xFFFFFF, 1 | 2);

	// Steps: a shrinking bar on small screens, a number otherwise
	if (gameType != GAME_TYPE_DEATH_RACE) {
	    if (deviceScreenWidth < 320) {
		// The step bar slides left as steps run out, and negative step values count as 0. Example:
		// with a bar width of 100 and 31 of 62 steps left, 50% remain and the bar shifts left by
		// 50 pixels.
		int currentOffset = mainSprites[RES_TIMETURN_HUD].getSpriteInfo(6, 3) - mainSprites[RES_TIMETURN_HUD].getSpriteInfo(6, 3)
			* ((currentStepValue < 0 ? 0 : currentStepValue) * 100 / baseStepValue) / 100;
		mainSprites[RES_TIMETURN_HUD].drawPhase(canvasGraphics, hud_offsets[0] - currentOffset, hud_offsets[1], 3, 3);
		mainSprites[RES_TIMETURN_HUD].drawPhase(canvasGraphics, hud_offsets[0], hud_offsets[1], 2, 0);
	    } else {
		// Negative steps are shown as 0.
		funcRef.drawNumberString(hud_offsets[20], hud_offsets[21],
			currentStepValue >= 0 ? currentStepValue : 0, 0, 1 | 2);
	    }
	}

	// Lives
	funcRef.drawNumberString(hud_offsets[2] - mainSprites[RES_LIFE_HUD].frameWidth / 4,
		hud_offsets[3] + mainSprites[RES_LIFE_HUD].frameHeight / 2, lives, 0, 1 | 2);
    }
}
