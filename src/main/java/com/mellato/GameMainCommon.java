/*
 * Drives the game as a frame-based state machine. run() waits for the surface size and
 * initializes. It then repeatedly locks the canvas, calls gameLoop() and the canvas paint under
 * the canvas object's monitor, and holds the pace to at most one frame per 50 ms. gameLoop()
 * dispatches on loopMode, which modePrepare() sets after per-mode setup and after clearing key and
 * touch state. Startup runs from splash images to resource loading, one resGlobalData set per
 * completion; afterLoadingSetup() then builds window sprite sets, fonts, symbol-grid, HUD and
 * touch-button positions and enters window-driven mode.
 */
package com.mellato;

import android.graphics.Canvas;

import com.mellato.core.GameMainCanvas;
import com.mellato.core.Sprite;
import com.mellato.core.Window;
import com.mellato.core.Wrappers.TrantorGraphics;
import com.mellato.core.Wrappers.TrantorImage;

/**
 * Implements Runnable so run() can serve as the body of the game thread; the hook methods near the
 * end of the class are empty here.
 */
public class GameMainCommon extends GameMainSetup implements Runnable {

    /**
     * Switches to a new loop mode after doing that mode's setup. clearScreen starts as true; the
     * successful splash, resource-init and window-driven cases turn it off. loopMode is assigned
     * only after the switch, so code inside a case still sees the previous mode. Key codes and
     * touch state are cleared last, so input read under the old mode does not carry into the new
     * one.
     */
    public void modePrepare(int mode) {
        clearScreen = true;
        switch (mode) {
            case LOOP_MODE_SPLASH:
                try {
                    splashRef = TrantorImage.createImage(assetsSizeFolder + SPLASH_FILES[currentSplahIndex]);
                    splashStartTime = System.currentTimeMillis();
                    clearScreen = false;
                } catch (Exception e) {
                    splashRef = null;
                    // Backdating by SPLASH_TIME_LIMIT makes gameLoop's elapsed check pass on the
                    // next frame, which comes at least 50 ms later, so a splash that fails to load
                    // is skipped at once.
                    splashStartTime = System.currentTimeMillis() - SPLASH_TIME_LIMIT;
                }
                break;
            case LOOP_MODE_RES_INIT:
                coreRef.initLoadResources(resGlobalData[resGlobalIndex], resGlobalDataType[resGlobalIndex]);
                clearScreen = false;
                break;
            case LOOP_MODE_WINDOWS_DRIVEN:
                clearScreen = false;
                winRef.isActive = true;
                break;
            case LOOP_MODE_PRE_GAME:
                initPreGame();
                break;
            case LOOP_MODE_IN_GAME:
                // The touch button set follows the first value of the touch-control option: 1
                // picks the high set, and any other value picks the low set.
                if (optionsData[OPTION_TOUCH_CONTROL_MODE][0] == 1) {
                    currentTouchButtonSet = TOUCH_BUTTONS_IN_GAME_HIGH;
                } else {
                    currentTouchButtonSet = TOUCH_BUTTONS_IN_GAME_LOW;
                }
                break;

            case LOOP_MODE_MAGIC_SHOP:
                winRef.initWindow(WIN_ID_MAGIC_SHOP);
                break;
            case LOOP_MODE_INPUT_TEXT_CONTROL:
                // Resets text entry before the input window opens: item 104 receives
                // STAR_ANIMATION_HOLDER, the buffer in item 117 is emptied, and the cursor offset
                // and case index return to 0.
                textItems[104] = STAR_ANIMATION_HOLDER;
                textItems[117].setLength(0);
                inputTextCursorOffset = 0;
                currentInputTextCase = 0;
                winRef.initWindow(WIN_ID_INPUT_TEXT_WINDOW);
                break;
            case LOOP_MODE_WAIT_FOR_ANSWER:
                // statusAfterWaitComplete stays -1 until an answer or the timeout sets it.
                // gameLoop counts waitForAnswerTicks down once per frame, and each frame takes at
                // least 50 ms, so 3000 ticks wait at least about 150 seconds.
                statusAfterWaitComplete = -1;
                waitForAnswerTicks = 3000;
                break;
        }
        loopMode = mode;
        coreRef.keyCode = 0;
        coreRef.pressedKey = 0;
        resetTouchVars();
    }

    /**
     * Runs one frame of logic: calcKey reads input, then the work of the current loopMode runs. A
     * mode change made here through modePrepare takes effect from the next frame.
     */
    protected void gameLoop() {
        coreRef.calcKey();
        switch (loopMode) {
            case LOOP_MODE_SPLASH:
                // The comparison is strictly greater, so each splash stays more than
                // SPLASH_TIME_LIMIT ms. The index then advances, and one of three things happens:
                // the next file loads, the extra image is shown, or resource loading begins.
                if (System.currentTimeMillis() - splashStartTime > SPLASH_TIME_LIMIT) {
                    currentSplahIndex++;
                    // After the last splash file an extra image is shown, and splashStartTime is
                    // backdated by 1500 ms, so the next frame already exceeds the delay. The index
                    // then passes SPLASH_FILES.length and resource loading starts.
                    if (currentSplahIndex == SPLASH_FILES.length) {
                        splashStartTime = System.currentTimeMillis() - SPLASH_TIME_LIMIT;
                        clearScreen = true;
                        try {
                            // A failed load leaves splashRef null. The index still advances on the
                            // next frame, because the start time is already backdated.
                            splashRef = TrantorImage.createImage(assetsSizeFolder + "/t.png");
                        } catch (Exception e) {
                            splashRef = null;
                        }
                    } else if (currentSplahIndex > SPLASH_FILES.length) {
                        modePrepare(LOOP_MODE_RES_INIT);
                    } else {
                        modePrepare(LOOP_MODE_SPLASH);
                    }
                }
                break;
            case LOOP_MODE_RES_INIT:
                inPersistentResLoad();
                break;
            case LOOP_MODE_WINDOWS_DRIVEN:
            // The magic shop has no frame logic of its own here. It shares window processing with
            // the window-driven mode, and modePrepare opens its window.
            case LOOP_MODE_MAGIC_SHOP:
                winRef.processWindow();
                break;
            case LOOP_MODE_PRE_GAME:
                inPreGame();
                break;
            case LOOP_MODE_IN_GAME:
                inGame();
                break;
            case LOOP_MODE_INPUT_TEXT_CONTROL:
                // The text-input hook runs before the window is processed in each frame.
                inInputTextControl();
                winRef.processWindow();
                break;
            case LOOP_MODE_WAIT_FOR_ANSWER: {
                clearScreen = true;
                // The post-decrement compares the old value, so with 3000 ticks the timeout first
                // fires on the 3001st frame, when the counter goes from 0 to -1. The same step
                // also resets the online error code to 0.
                if (waitForAnswerTicks-- <= 0) {
                    statusAfterWaitComplete = 1;
                    onlineScoreRef.lastErrorCode = 0;
                }
                // A timeout (status 1) and a completed answer (status 0) take the same path.
                // modePrepare enters modeAfterWaitComplete first, so doActionAfterServerAnswer
                // runs with the new mode already set and may switch again.
                if (statusAfterWaitComplete == 1) {//TIMEOUT
                    modePrepare(modeAfterWaitComplete);
                    doActionAfterServerAnswer();
                }

                if (statusAfterWaitComplete == 0) {
                    modePrepare(modeAfterWaitComplete);
                    doActionAfterServerAnswer();
                }
                break;
            }
        }
    }

    /**
     * Called by gameLoop in each LOOP_MODE_PRE_GAME frame; empty in this class.
     */
    protected void inPreGame() {
    }

    /**
     * Called by gameLoop in each LOOP_MODE_INPUT_TEXT_CONTROL frame, before window processing;
     * empty in this class.
     */
    protected void inInputTextControl() {
    }

    /**
     * Called by gameLoop in each LOOP_MODE_IN_GAME frame; empty in this class.
     */
    protected void inGame() {
    }

    /**
     * Polls loadResources() every frame until it reports that the current set is done. It then
     * starts the next resGlobalData entry, or, after the last one, selects the text table for
     * currentLanguage and runs afterLoadingSetup. Example: with three entries, modePrepare starts
     * index 0, and finishing set 2 moves the index to 3, which ends loading.
     */
    protected void inPersistentResLoad() {
        resInitReady = coreRef.loadResources();
        if (resInitReady) {
            resGlobalIndex++;
            if (resGlobalIndex < resGlobalData.length) {
                coreRef.initLoadResources(resGlobalData[resGlobalIndex], resGlobalDataType[resGlobalIndex]);
            } else {
                textItems = languageItems[currentLanguage];
                afterLoadingSetup();
            }
        }
    }

    /**
     * Reached when the last resource set finishes. Several steps edit loaded data in place: a font
     * value is halved, markers go into text item 55, and text is appended to item 6. A second call
     * would apply them twice. The method ends by creating the first window and entering
     * window-driven mode.
     */
    private void afterLoadingSetup() {
        sin = resArrayMapping[0];
        cos = resArrayMapping[1];
        // Only a request to the VM for collection after loading; the VM may ignore it.
        System.gc();

        // Builds four image sets of eight slots each. A slot holds the same kind of piece in every
        // set, and null marks a piece that set lacks. Set 2 swaps in the shop frame pieces and
        // drops the selector. Set 3 keeps only control icons, background patterns and the menu
        // touch buttons.
        Sprite[][] winImageSetTemp = new Sprite[4][];

        winImageSetTemp[0] = new Sprite[]{
            mainSprites[RES_MAPPING_WIN_CORNERS],
            mainSprites[RES_MAPPING_WIN_HORIZONTAL_BAR],
            mainSprites[RES_MAPPING_WIN_VERTICAL_BAR],
            mainSprites[RES_MAPPING_WIN_SELECTOR],
            mainSprites[RES_MAPPING_CONTROL_ICONS],
            mainSprites[RES_MAPPING_WIN_BG_PATTERN],
            mainSprites[RES_BG_PATTERNS],
            null
        };

        winImageSetTemp[1] = new Sprite[]{
            mainSprites[RES_MAPPING_WIN_CORNERS],
            mainSprites[RES_MAPPING_WIN_HORIZONTAL_BAR],
            mainSprites[RES_MAPPING_WIN_VERTICAL_BAR],
            mainSprites[RES_MAPPING_WIN_SELECTOR],
            mainSprites[RES_MAPPING_CONTROL_ICONS],
            mainSprites[RES_MAPPING_WIN_BG_PATTERN],
            null,
            null
        };

        winImageSetTemp[2] = new Sprite[]{
            mainSprites[RES_MAPPING_WIN_CORNERS_SHOP],
            mainSprites[RES_MAPPING_WIN_HORIZ_BAR_SHOP],
            mainSprites[RES_MAPPING_WIN_VERT_BAR_SHOP],
            null,
            mainSprites[RES_MAPPING_CONTROL_ICONS],
            mainSprites[RES_MAPPING_WIN_BG_PATTERN],
            mainSprites[RES_BG_PATTERNS],
            null
        };

        winImageSetTemp[3] = new Sprite[]{
            null,
            null,
            null,
            null,
            mainSprites[RES_MAPPING_CONTROL_ICONS],
            null,
            mainSprites[RES_BG_PATTERNS],
            mainSprites[RES_TOUCH_BUTTONS_FOR_MENU]
        };
        winImageSet = winImageSetTemp;


        // Halves the value at info (6, 0) of both fonts in place; running this again would halve
        // it again.
        mainSprites[RES_MAPPING_FONT_BIG].setSpriteInfo(6, 0, mainSprites[RES_MAPPING_FONT_BIG].getSpriteInfo(6, 0) / 2);
        mainSprites[RES_MAPPING_FONT_SMALL].setSpriteInfo(6, 0, mainSprites[RES_MAPPING_FONT_SMALL].getSpriteInfo(6, 0) / 2);

        // Slot 0, the big font, is what the symbol-grid layout below measures with.
        Sprite[] winRasterFontSetTemp = new Sprite[4];
        winRasterFontSetTemp[0] = mainSprites[RES_MAPPING_FONT_BIG];
        winRasterFontSetTemp[1] = mainSprites[RES_MAPPING_FONT_SMALL];
        winRasterFontSetTemp[2] = mainSprites[RES_MAGIC_SHOP_ITEMS];
        winRasterFontSetTemp[3] = mainSprites[RES_BIG_SCORE_DIGITAL_FONT];
        winRasterFontSet = winRasterFontSetTemp;

        // Copies the first value of every option into optionsDataDefault before loadConfig is
        // called. The defaults are therefore whatever the options hold at this point.
        for (int l = 0; l < optionsData.length; l++) {
            optionsDataDefault[l][0] = optionsData[l][0];
        }

        // firstLaunch decides below which window opens first.
        firstLaunch = funcRef.loadConfig(null);
        // layout of the on-screen symbol grid, 6 symbols per row
        gridRowNumber = SYMBOL_DATA_UPPER_CASE.length() / 6 + ((SYMBOL_DATA_UPPER_CASE.length() % 6 != 0) ? 1 : 0);
        // gridRowNumber above rounds up: 26 symbols give 4 + 1 = 5 rows, and 36 give exactly 6.
        // Each gap is three times the big font's info (6, 45) plus half of info (6, 46) across or
        // info (7, 46) down.
        symbolGapX = winRasterFontSet[0].getSpriteInfo(6, 45) * 3 + (winRasterFontSet[0].getSpriteInfo(6, 46) / 2);
        symbolGapY = winRasterFontSet[0].getSpriteInfo(6, 45) * 3 + (winRasterFontSet[0].getSpriteInfo(7, 46) / 2);
        // Six columns need five gaps plus one glyph width, and the height uses one gap fewer than
        // the row count. The shift by 1 centres the grid: a 300-wide grid on a 480-wide screen
        // starts at x = 90.
        int gridWidth = symbolGapX * 5 + winRasterFontSet[0].frameWidth;
        int gridHeight = (gridRowNumber - 1) * symbolGapY + winRasterFontSet[0].frameHeight;
        symbolGridStartX = (deviceScreenWidth - gridWidth) >> 1;
        symbolGridStartY = (deviceScreenHeight - gridHeight) >> 1;

        // Entries 6 to 9 describe a box that reaches one gap past the grid on the left and right,
        // starts one and a half gaps above it, and is two gaps taller. Example: with gap 20 and
        // grid top at 100, the box starts at y = 70.
        winAfterInitLayoutData[6] = symbolGridStartX - symbolGapX;
        winAfterInitLayoutData[7] = symbolGridStartY - symbolGapY - (symbolGapY / 2);
        winAfterInitLayoutData[8] = gridWidth + symbolGapX * 2;
        winAfterInitLayoutData[9] = gridHeight + symbolGapY * 2;
        // With gap 20 the text box sits 15 above the grid top, halfway to the top of the box.
        inputStringY = symbolGridStartY - (symbolGapY + symbolGapY / 2) / 2;  //Y position for text box


        // For each of the 6 language tables, items 114 and 115 get new buffers holding the stored
        // login and password. Items from 20 onward get the startLevel values plus one, so a stored
        // 0 appears as 1.
        for (int languageIndex = 0; languageIndex < 6; languageIndex++) {
            for (int i = 0; i < startLevel.length; i++) {
                languageItems[languageIndex][114] = new StringBuffer(onlineScoreRef.userLogin);
                languageItems[languageIndex][115] = new StringBuffer(onlineScoreRef.userPassword);
                coreRef.convertNumberToString(languageItems[languageIndex][i + 20], startLevel[i] + 1, 0, 0);
            }
        }

        // A login that does not end with DEFAULTUSER is treated as already authorized, and the
        // login line is hidden.
        if (!onlineScoreRef.userLogin.endsWith("DEFAULTUSER")) {
            onlineScoreRef.isPreAutorized = true;
            hiddenLineData[HIDDEN_FLAG_PLAYER_LOGIN] = HIDDEN;
        }

        // The guides are the centre lines the HUD pieces are placed around. Widths below 240 match
        // no branch and keep all four guides at 0.
        int left_guide = 0;
        int right_guide = 0;
        int top_guide = 0;
        int bottom_guide = 0;

        // From 480 up, the HUD keeps to the corners with an extra margin: one sixteenth of the
        // magic HUD width, and at the bottom a quarter of the life HUD width. From 320 it sits
        // tight to the corners.
        if (deviceScreenWidth >= 480) {
            left_guide = mainSprites[RES_MAGIC_HUD].frameWidth / 2 + mainSprites[RES_MAGIC_HUD].frameWidth / 16;
            right_guide = deviceScreenWidth - mainSprites[RES_MAGIC_HUD].frameWidth / 2 - mainSprites[RES_MAGIC_HUD].frameWidth / 16;
            top_guide = mainSprites[RES_MAGIC_HUD].frameHeight / 2 + mainSprites[RES_MAGIC_HUD].frameWidth / 16;
            bottom_guide = deviceScreenHeight - mainSprites[RES_LIFE_HUD].frameHeight / 2 - mainSprites[RES_LIFE_HUD].frameWidth / 4;
        } else if (deviceScreenWidth >= 320) {
            left_guide = mainSprites[RES_MAGIC_HUD].frameWidth / 2;
            right_guide = deviceScreenWidth - mainSprites[RES_MAGIC_HUD].frameWidth / 2;
            top_guide = mainSprites[RES_MAGIC_HUD].frameHeight / 2;
            bottom_guide = deviceScreenHeight - mainSprites[RES_LIFE_HUD].frameHeight / 2;
        } else if (deviceScreenWidth >= 240) {
            // From 240 to 319, the life HUD is centred in the left half and the RES_TIMETURN_HUD
            // piece in the right half. Example: width 240 and life width 80 give 40 + (120 - 80) /
            // 2 = 60, the middle of the left half. The vertical guides are the middle of the top
            // band and the middle of the area below BOTTOM_OFFSET.
            left_guide = mainSprites[RES_LIFE_HUD].frameWidth / 2 + (deviceScreenWidth / 2 - mainSprites[RES_LIFE_HUD].frameWidth) / 2;
            right_guide = deviceScreenWidth / 2 + mainSprites[RES_TIMETURN_HUD].frameWidth / 2 + (deviceScreenWidth / 2 - mainSprites[RES_TIMETURN_HUD].frameWidth) / 2;
            top_guide = GAME_FIELD_TOP_EDGE_OFFSET / 2;
            bottom_guide = BOTTOM_OFFSET + (deviceScreenHeight - BOTTOM_OFFSET) / 2;
            System.out.println("GAME_FIELD_TOP_EDGE_OFFSET:" + GAME_FIELD_TOP_EDGE_OFFSET + " top_guide:" + top_guide + " bottom_guide:" + bottom_guide);
        }

        // hud_offsets holds x, y pairs, x at even and y at odd indexes. On narrow screens
        // RES_TIMETURN_HUD goes bottom right, the life HUD bottom left, the magic HUD above the
        // life HUD, and both stone counters top right.
        if (deviceScreenWidth < 320) {
            hud_offsets[0] = right_guide - mainSprites[RES_TIMETURN_HUD].frameWidth / 2;
            hud_offsets[1] = bottom_guide - mainSprites[RES_TIMETURN_HUD].frameHeight / 2;
            // Clip region 3 is set only on narrow screens: the RES_TIMETURN_HUD frame info,
            // shifted by that sprite's position.
            Sprite.initClipRegionArea(3,
                    hud_offsets[0] + mainSprites[RES_TIMETURN_HUD].getSpriteInfo(3, 3),
                    hud_offsets[1] + mainSprites[RES_TIMETURN_HUD].getSpriteInfo(5, 3),
                    mainSprites[RES_TIMETURN_HUD].getSpriteInfo(6, 3),
                    mainSprites[RES_TIMETURN_HUD].getSpriteInfo(7, 3));

            hud_offsets[2] = left_guide - mainSprites[RES_LIFE_HUD].frameWidth / 2;
            hud_offsets[3] = bottom_guide - mainSprites[RES_LIFE_HUD].frameHeight / 2;
            hud_offsets[4] = hud_offsets[2];
            hud_offsets[5] = top_guide - mainSprites[RES_MAGIC_HUD].frameHeight / 2;
            // Centres a STONE_WIDTH by STONE_HEIGHT stone inside the magic HUD.
            hud_offsets[6] = hud_offsets[4] + mainSprites[RES_MAGIC_HUD].frameWidth / 2 - STONE_WIDTH / 2;
            hud_offsets[7] = hud_offsets[5] + mainSprites[RES_MAGIC_HUD].frameHeight / 2 - STONE_HEIGHT / 2;

            hud_offsets[8] = mainSprites[RES_TIMETURN_HUD].frameWidth / 2 + right_guide - mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD].frameWidth;
            hud_offsets[9] = top_guide - mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD].frameHeight / 2;

            hud_offsets[10] = mainSprites[RES_TIMETURN_HUD].frameWidth / 2 + right_guide - mainSprites[RES_ALL_STONES_TO_COMPLETE_HUD].frameWidth;
            hud_offsets[11] = top_guide - mainSprites[RES_ALL_STONES_TO_COMPLETE_HUD].getSpriteInfo(7, 0) / 2;
            // Indexes 16 to 21 are points five eighths across and halfway down their counter
            // sprites: width 64 gives 32 + 8 = 40.
            hud_offsets[16] = hud_offsets[10] + (mainSprites[RES_ALL_STONES_TO_COMPLETE_HUD].frameWidth >> 1) + (mainSprites[RES_ALL_STONES_TO_COMPLETE_HUD].frameWidth >> 3);
            hud_offsets[17] = hud_offsets[11] + (mainSprites[RES_ALL_STONES_TO_COMPLETE_HUD].frameHeight >> 1);

            hud_offsets[12] = mainSprites[RES_TIMETURN_HUD].frameWidth / 2 + right_guide - mainSprites[RES_ALL_STONES_TO_COMPLETE_HUD].frameWidth;
            hud_offsets[13] = top_guide - mainSprites[RES_ALL_STONES_TO_COMPLETE_HUD].getSpriteInfo(7, 0) / 2;
            hud_offsets[14] = mainSprites[RES_TIMETURN_HUD].frameWidth / 2 + right_guide - mainSprites[RES_BOMB_TO_DIE_HUD].frameWidth;
            hud_offsets[15] = bottom_guide - mainSprites[RES_BOMB_TO_DIE_HUD].getSpriteInfo(7, 0) / 2;
            hud_offsets[18] = hud_offsets[12] + (mainSprites[RES_ALL_STONES_TO_COMPLETE_HUD].frameWidth >> 1) + (mainSprites[RES_ALL_STONES_TO_COMPLETE_HUD].frameWidth >> 3);
            hud_offsets[19] = hud_offsets[13] + (mainSprites[RES_ALL_STONES_TO_COMPLETE_HUD].frameHeight >> 1);
            hud_offsets[20] = hud_offsets[14] + (mainSprites[RES_BOMB_TO_DIE_HUD].frameWidth >> 1) + (mainSprites[RES_BOMB_TO_DIE_HUD].frameWidth >> 3);
            hud_offsets[21] = hud_offsets[15] + (mainSprites[RES_BOMB_TO_DIE_HUD].frameHeight >> 1);
        } else {
            // Wider screens place RES_TIMETURN_HUD left of the left guide, shifted by half its
            // width difference from the life HUD. The life HUD then starts at the right guide.
            hud_offsets[0] = left_guide - mainSprites[RES_TIMETURN_HUD].frameWidth - (mainSprites[RES_LIFE_HUD].frameWidth - mainSprites[RES_TIMETURN_HUD].frameWidth) / 2;
            hud_offsets[1] = bottom_guide - mainSprites[RES_TIMETURN_HUD].frameHeight / 2;
            hud_offsets[2] = right_guide;
            hud_offsets[3] = bottom_guide - mainSprites[RES_LIFE_HUD].frameHeight / 2;
            hud_offsets[4] = left_guide - mainSprites[RES_MAGIC_HUD].frameWidth / 2;
            hud_offsets[5] = top_guide - mainSprites[RES_MAGIC_HUD].frameHeight / 2;
            hud_offsets[6] = hud_offsets[4] + mainSprites[RES_MAGIC_HUD].frameWidth / 2 - STONE_WIDTH / 2;
            hud_offsets[7] = hud_offsets[5] + mainSprites[RES_MAGIC_HUD].frameHeight / 2 - STONE_HEIGHT / 2;

            // Both stone counters share the top-right place here, so entries 10 to 13, 18 and 19
            // copy 8, 9, 16 and 17.
            hud_offsets[8] = right_guide - mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD].frameWidth / 2;
            hud_offsets[9] = top_guide - mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD].frameHeight / 2;
            hud_offsets[10] = hud_offsets[8];
            hud_offsets[11] = hud_offsets[9];
            hud_offsets[16] = hud_offsets[10] + mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD].frameWidth / 2;
            hud_offsets[17] = hud_offsets[11] + mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD].frameHeight / 2;
            hud_offsets[12] = hud_offsets[8];
            hud_offsets[13] = hud_offsets[9];
            hud_offsets[18] = hud_offsets[16];
            hud_offsets[19] = hud_offsets[17];

            hud_offsets[14] = left_guide - mainSprites[RES_BOMB_TO_DIE_HUD].frameWidth;
            hud_offsets[15] = bottom_guide - mainSprites[RES_BOMB_TO_DIE_HUD].frameHeight / 2;
            // The integer division comes first, so a bomb sprite 64 wide gives 21 * 2 = 42 right
            // of the left guide.
            hud_offsets[20] = mainSprites[RES_BOMB_TO_DIE_HUD].frameWidth / 3 * 2 + left_guide;
            hud_offsets[21] = bottom_guide;
        }


        // For every width, entry 22 is the horizontal screen centre and entry 23 the top guide.
        hud_offsets[22] = deviceScreenWidth >> 1;
        hud_offsets[23] = top_guide;

        // Logo height plus one sixth, so a height of 120 gives 140.
        MENU_TOP_OFFSET = mainSprites[RES_MAPPING_TITLE_LOGO].frameHeight + mainSprites[RES_MAPPING_TITLE_LOGO].frameHeight / 6;
        // initTouch reads hud_offsets 8 and 9, so it must run after the HUD layout above.
        initTouch();

        // Three layout sets of ten values each. Set 2 uses the shop constants and has a 1 in slot
        // 8 where the others have 0. Only set 0 carries WINDOW_INTER_LINE_GAP in slot 9.
        int[][] winLayoutDataInitSet = new int[3][];
        winLayoutDataInitSet[0] = new int[]{
            SELECTOR_X_CORRECTION, SELECTOR_Y_CORRECTION, SELECTOR_OUTWINDOW_OFFSET,
            WINDOW_FRAME_WIDTH, WINDOW_FRAME_HEIGHT, WINDOW_INNER_OFFSET_WIDTH, WINDOW_INNER_OFFSET_HEIGHT,
            ICON_CORNER_OFFSET, 0, WINDOW_INTER_LINE_GAP
        };

        winLayoutDataInitSet[1] = new int[]{
            SELECTOR_X_CORRECTION, SELECTOR_Y_CORRECTION, SELECTOR_OUTWINDOW_OFFSET,
            WINDOW_FRAME_WIDTH, WINDOW_FRAME_HEIGHT, WINDOW_INNER_OFFSET_WIDTH, WINDOW_INNER_OFFSET_HEIGHT,
            ICON_CORNER_OFFSET, 0, 0
        };

        winLayoutDataInitSet[2] = new int[]{//shop window
            SELECTOR_X_CORRECTION_SHOP, SELECTOR_Y_CORRECTION_SHOP, SELECTOR_OUTWINDOW_OFFSET_SHOP,
            WINDOW_FRAME_WIDTH_SHOP, WINDOW_FRAME_HEIGHT_SHOP, WINDOW_INNER_OFFSET_WIDTH_SHOP, WINDOW_INNER_OFFSET_HEIGHT_SHOP,
            ICON_CORNER_OFFSET_SHOP, 1, 0
        };
        winLayoutDataSet = winLayoutDataInitSet;
        mainSprites[RES_MAPPING_MS_MINUS_ICON].setProcessAlpha(true);
        mainSprites[RES_MAPPING_MS_PLUS_ICON].setProcessAlpha(true);

        // wrap each of the 10 entries of text item 55 with sprite markers
        for (int i = 9; i >= 0; i--) {
            for (int languageIndex = 0; languageIndex < 6; languageIndex++) {
                languageItems[languageIndex][55].insert(i * 15 + 14, "#P0910000V00");
                languageItems[languageIndex][55].insert(i * 15, "#P0920000V00");
            }
        }

        // Widens the shop window by twice the value at info (6, 0) of the minus icon.
        windowPropSet[WIN_ID_MAGIC_SHOP][Window.WIN_DESIRED_WIDTH] += mainSprites[RES_MAPPING_MS_MINUS_ICON].getSpriteInfo(6, 0) * 2;

        String gameVersion = "1.55.96";
        // Item 6 gets the version string appended in all six language tables.
        for (int languageIndex = 0; languageIndex < 6; languageIndex++) {
            languageItems[languageIndex][6].append(gameVersion);
        }

        // On first launch window 25 opens. Otherwise title music starts and window 2 opens, and
        // the language-selection window's default action is set to open the options window.
        if (firstLaunch) {
            winRef = new Window(25, this);
        } else {
            soundRef.playSound(MUSIC_TITLE, -1);
            winRef = new Window(2, this);
            windowPropSet[WIN_ID_SELECT_LANGUAGE][Window.WIN_DEFAULT_ACTION] = WIN_ACTION_OPEN_WINDOW;
            windowPropSet[WIN_ID_SELECT_LANGUAGE][Window.WIN_DEFAULT_ACTION_OPTIONS] = WIN_ID_OPTIONS;

        }

        // Window-driven mode sets winRef.isActive on the window just created.
        modePrepare(LOOP_MODE_WINDOWS_DRIVEN);

        coreRef.keyCode = 0;
        coreRef.pressedKey = 0;
    }

    /**
     * Fills in the notification window's text index and close action, then opens it and switches
     * to window-driven mode. With showOkIcon, the right soft key uses shared soft-key entry 26,
     * whose action fields are overwritten with the same close action. -1 leaves no right soft key.
     */
    public void showNotificationWindow(int textItemsIndex, int onCloseAction, int onCloseActionOption, boolean showOkIcon) {
        windowPropSet[WIN_ID_NOTIFICATION_WINDOW][Window.WIN_TEXT_ITEMS_INDEX] = textItemsIndex;
        windowPropSet[WIN_ID_NOTIFICATION_WINDOW][Window.WIN_DEFAULT_ACTION] = onCloseAction;
        windowPropSet[WIN_ID_NOTIFICATION_WINDOW][Window.WIN_DEFAULT_ACTION_OPTIONS] = onCloseActionOption;

        if (showOkIcon) {
            windowPropSet[WIN_ID_NOTIFICATION_WINDOW][Window.WIN_RIGHT_SOFT_KEY_PROPS_ARR_INDEX] = 26;
            softKeyIconsPropSet[26][1] = onCloseAction;
            softKeyIconsPropSet[26][2] = onCloseActionOption;

        } else {
            windowPropSet[WIN_ID_NOTIFICATION_WINDOW][Window.WIN_RIGHT_SOFT_KEY_PROPS_ARR_INDEX] = -1;
        }
        winRef.initWindow(WIN_ID_NOTIFICATION_WINDOW);
        modePrepare(LOOP_MODE_WINDOWS_DRIVEN);
    }

    /**
     * Sizes touch buttons by screen width, places the first eleven centres, loads their images and
     * derives hit bounds for every row. Column 4 holds the squared radius, columns 5 and 6 the y
     * bounds, and columns 7 and 8 the x bounds.
     */
    private void initTouch() {
        // Above 400 every size is 90 except rotate at 140. From 320 to 400, and below that,
        // cursor, OK and default use 70 or 50, soft uses 30 and rotate 40.
        if (deviceScreenWidth > 400) {
            TOUCH_BUTTONS_SIZE_CURSOR = 90;
            TOUCH_BUTTONS_SIZE_SOFT = 90;
            TOUCH_BUTTONS_SIZE_OK = 90;
            TOUCH_BUTTONS_SIZE_ROTATE = 140;
            TOUCH_BUTTONS_DEFAULT_SIZE = 90;
        } else if (deviceScreenWidth >= 320) {
            TOUCH_BUTTONS_SIZE_CURSOR = 70;
            TOUCH_BUTTONS_SIZE_SOFT = 30;
            TOUCH_BUTTONS_SIZE_OK = 70;
            TOUCH_BUTTONS_SIZE_ROTATE = 40;
            TOUCH_BUTTONS_DEFAULT_SIZE = 70;
        } else {
            TOUCH_BUTTONS_SIZE_CURSOR = 50;
            TOUCH_BUTTONS_SIZE_SOFT = 30;
            TOUCH_BUTTONS_SIZE_OK = 50;
            TOUCH_BUTTONS_SIZE_ROTATE = 40;
            TOUCH_BUTTONS_DEFAULT_SIZE = 50;
        }

        // button centers: [1] = X, [2] = Y
        touchButtonsData[0][1] = deviceScreenWidth / 2;
        // The cursor buttons form a cross: 0 sits one size above 1, and 2 and 3 sit one size left
        // and right of 1. Example on 480 by 800 with size 90: 0 at (240, 665), 1 at (240, 755), 2
        // at (150, 755), 3 at (330, 755).
        touchButtonsData[0][2] = deviceScreenHeight - (TOUCH_BUTTONS_SIZE_CURSOR / 2 + TOUCH_BUTTONS_SIZE_CURSOR);

        touchButtonsData[1][1] = deviceScreenWidth / 2;
        touchButtonsData[1][2] = deviceScreenHeight - TOUCH_BUTTONS_SIZE_CURSOR / 2;

        touchButtonsData[2][1] = (deviceScreenWidth / 2) - TOUCH_BUTTONS_SIZE_CURSOR;
        touchButtonsData[2][2] = deviceScreenHeight - TOUCH_BUTTONS_SIZE_CURSOR / 2;

        touchButtonsData[3][1] = (deviceScreenWidth / 2) + TOUCH_BUTTONS_SIZE_CURSOR;
        touchButtonsData[3][2] = deviceScreenHeight - TOUCH_BUTTONS_SIZE_CURSOR / 2;

        touchButtonsData[4][1] = deviceScreenWidth - ICON_CORNER_OFFSET;
        // Button 4 sits at the right edge, inset by ICON_CORNER_OFFSET and two cursor sizes above
        // the bottom; 5 and 6 sit in the bottom corners with the same inset.
        touchButtonsData[4][2] = deviceScreenHeight - TOUCH_BUTTONS_SIZE_CURSOR * 2;

        touchButtonsData[5][1] = ICON_CORNER_OFFSET;
        touchButtonsData[5][2] = deviceScreenHeight - ICON_CORNER_OFFSET;

        touchButtonsData[6][1] = deviceScreenWidth - ICON_CORNER_OFFSET;
        touchButtonsData[6][2] = deviceScreenHeight - ICON_CORNER_OFFSET;

        touchButtonsData[7][1] = deviceScreenWidth / 2;
        // Buttons 7 to 9 are centred on the top middle and the two bottom corners, so part of each
        // lies outside the screen.
        touchButtonsData[7][2] = 0;

        touchButtonsData[8][1] = 0;
        touchButtonsData[8][2] = deviceScreenHeight;

        touchButtonsData[9][1] = deviceScreenWidth;
        touchButtonsData[9][2] = deviceScreenHeight;

        // Button 10 covers the RES_EACH_STONES_TO_COMPLETE_HUD sprite at hud_offsets 8 and 9,
        // taking that sprite's centre and size.
        touchButtonsData[10][1] = hud_offsets[8] + mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD].frameWidth / 2;
        touchButtonsData[10][2] = hud_offsets[9] + mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD].frameHeight / 2;
        touchButtonsDimensions[10][0] = mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD].frameWidth;
        touchButtonsDimensions[10][1] = mainSprites[RES_EACH_STONES_TO_COMPLETE_HUD].frameHeight;

        // Rows with a 0 in column 9 load bn and bp images into slots i and i + 11, and their size
        // follows the bn image. If either load throws, the size stays TOUCH_BUTTONS_DEFAULT_SIZE.
        // For row 10 this replaces the HUD-based size set above.
        for (int i = 0; i < 11; i++) {
            if (touchButtonsData[i][9] == 0) {
                int baseW = TOUCH_BUTTONS_DEFAULT_SIZE;
                int baseH = TOUCH_BUTTONS_DEFAULT_SIZE;
                try {
                    touchButtonsImages[i] = TrantorImage.createImage(assetsSizeFolder + "/buttons/bn" + i + ".png");
                    touchButtonsImages[i + 11] = TrantorImage.createImage(assetsSizeFolder + "/buttons/bp" + i + ".png");
                    baseW = touchButtonsImages[i].getWidth();
                    baseH = touchButtonsImages[i].getHeight();
                } catch (Exception e) {
                }
                touchButtonsDimensions[i][0] = baseW;
                touchButtonsDimensions[i][1] = baseH;
            }
        }

        // Column 0 selects which dimensions entry a row uses, so several rows can share one size.
        // The squared radius comes from the width alone: width 90 gives 45 * 45 = 2025.
        for (int i = 0; i < touchButtonsData.length; i++) {
            final int buttonHeight = touchButtonsDimensions[touchButtonsData[i][0]][1];
            final int buttonWidth = touchButtonsDimensions[touchButtonsData[i][0]][0];
            touchButtonsData[i][4] = (buttonWidth / 2) * (buttonWidth / 2);
            //MIN Y
            touchButtonsData[i][5] = touchButtonsData[i][2] - (buttonHeight >> 1);
            //MAX Y
            touchButtonsData[i][6] = touchButtonsData[i][2] + (buttonHeight >> 1);

            //MIN X
            touchButtonsData[i][7] = touchButtonsData[i][1] - (buttonWidth >> 1);
            //MAX X
            touchButtonsData[i][8] = touchButtonsData[i][1] + (buttonWidth >> 1);
        }
    }

    /**
     * Returns touch state to no tap and turns dragging off. -999999 lies far outside any button
     * bounds, so stale coordinates match nothing.
     */
    public void resetTouchVars() {
        tapStatus = TAP_STATUS_NO_TAP;
        pointerX = -999999;
        pointerY = -999999;
        currentPointerX = -999999;
        currentPointerY = -999999;
        pointerStartDragX = -999999;
        pointerStartDragY = -999999;
        dragModeActive = false;
        
        tapStartTime = -999999L;
    }

    /**
     * Spins with yield until isSizeChanged reports the surface size, then runs init(). A
     * resGlobalIndex of 0 starts the splash; otherwise the current loop mode is kept and active is
     * set so frames resume. The loop runs until stillWorkFlag turns false.
     */
    public void run() {
        long delta;
        while (!isSizeChanged) {
            Thread.yield();
        }
        init();
        // the surface's first size report came before init() chose the folder of the pictures
        gameCanvas.checkSizeAndOrintation();

        // At index 0 nothing has loaded yet. This branch leaves active as it is, and frames only
        // run while active is true.
        if (resGlobalIndex == 0) {
            modePrepare(LOOP_MODE_SPLASH);
        } else {
            active = true;
        }

        stillWorkFlag = true;
        while (stillWorkFlag) {
            final long timeStart = System.currentTimeMillis();
            // active is cleared for the duration of a frame and set again afterwards, also after a
            // failed lock; while it is false the thread only yields.
            if (active) {
                active = false;
                Canvas c = null;
                try {
                    // If lockCanvas returns null, both logic and drawing are skipped and retried
                    // on the next pass. Update and draw run together under the canvas object's
                    // monitor, so each drawn frame follows exactly one gameLoop call.
                    c = GameMainCanvas.getInstance().getHolder().lockCanvas(null);
                    synchronized (GameMainCanvas.getInstance()) {
                        if (c != null) {
                            gameLoop();
                            active = true;
                            GameMainCanvas.getInstance().paint(c);
                        }
                    }
                } finally {
                    // do this in a finally so that if an exception is thrown
                    // during the above, we don't leave the Surface in an
                    // inconsistent state
                    if (c != null && GameMainCanvas.getInstance() != null) {
                        GameMainCanvas.getInstance().getHolder().unlockCanvasAndPost(c);
                    }
                }
                active = true;

                // limit the loop to one frame per 50 ms
                delta = System.currentTimeMillis() - timeStart;
                // Example: a frame that took 20 ms sleeps 30 ms; one that took 50 ms or more only
                // yields.
                if (delta < 50L) {
                    try {
                        Thread.sleep((long) 50 - delta);
                    } catch (Exception e) {
                    }
                } else {
                    Thread.yield();
                }
            } else {
                Thread.yield();
            }

        }
        // Closes the main instance unless it is already finishing.
        if (JewelTowersDeluxe.getInstance() != null && !JewelTowersDeluxe.getInstance().isFinishing()) {
            JewelTowersDeluxe.getInstance().finish();
        }
    }

    /**
     * Empty here; run() draws through the canvas object's paint, not this method.
     */
    public void paint(Canvas canvas) {
    }

    protected void paintInGame() {
    }

    /**
     * Returns true for every action in this class.
     */
    public boolean doAction(int actionId, int actionParam, int actionParam2) {
        return true;
    }

    public void init() {
        // Only delegates to GameMainSetup; run() calls it once, after the surface size is known.
        super.init();
    }

    public void drawWindowCustomElementsBefore(Window window, TrantorGraphics graph) {
    }

    public void drawWindowCustomElementsAfter(Window window, TrantorGraphics graph) {
    }

    /**
     * Called by modePrepare when entering LOOP_MODE_PRE_GAME; empty in this class.
     */
    protected void initPreGame() {
    }

    /**
     * Called by gameLoop after an answer or timeout, once the follow-up mode is set; empty in this
     * class.
     */
    public void doActionAfterServerAnswer() {
    }

}
