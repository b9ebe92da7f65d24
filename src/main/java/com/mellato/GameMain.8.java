package com.mellato;

import android.graphics.Canvas;

import com.mellato.core.Window;
import com.mellato.core.Wrappers.TrantorGraphics;
import com.mellato.core.Wrappers.TrantorImage;

/**
 * This class handles the games logic. It switches between different agents depending on the current state of the game: menu, actual playing etc.
 * 
 */
public class GameMain extends GameMainCommon
{

    public int[] aroundStones = new int[162];
    public int[] timeOutStones = new int[81];

    /* rotation array*/
    private int[] rotArrayEdgeDownC = { 0, 0, 0, 1, 1, 0, 0, 0 };
    /**
     * Each array holds three (x, y) offsets from the top-left cell of the rotator; the choice
     * between the C and NC sets depends on whether the row is even, since odd rows are shifted.
     */
    private int[] rotArrayEdgeUpC = { 0, 0, -1, 1, 0, 1, 0, 0 };
    private int[] rotArrayEdgeDownNC = { 0, 0, 1, 1, 1, 0, 0, 0 };
    private int[] rotArrayEdgeUpNC = { 0, 0, 0, 1, 1, 1, 0, 0 };
    private int[] rotateMatrix;
    private int[] tempStorage = new int[17];

    
    //GAME PLAY VALUES
    /**
     * step frame x
     */
    public int frameX;
    /**
     * step frame y
     */
    public int frameY;
    /**
     * step frame phase (sprite index)
     */
    public int framePhase;
    /**
     * 0: hide grid; 1: collapsing
     */
    public int levelInterMode = -1;
    private int stoneToCompleteShowCounter = 0;
    /**
     * number of blue pearls collected
     */
    public int bluePearlsCounter = 0;
    /**
     * number of stones to complete in current bonus level
     */
    public int stonesToComplete;
    /**
     * magic spells that are currently used
     */
    public int[][] spellData = new int[][] {
                                            { 6, 3, 0 },
                                            { 3, 3, 0 },
                                            { 2, 3, 0 },
                                            { 3, 3, 0 },
                                            { 3, 3, 0 },
                                            { 2, 3, 0 },
                                            { 2, 3, 0 },
                                            { 2, 3, 0 },
                                            { 1, 3, 0 }
                                           };
    /**
     * is freeze active?
     */
    public int freezeCountdown;
    /**
     * steps quantity that are placed on the beginning of the level
     */
    public int baseStepValue;
    /**
     * steps quantity that are left for this level
     */
    public int currentStepValue;
    /**
     * top edge of game field
     */
    public int fieldTopEdge;
    /**
     * left edge of game field
     */
    public int fieldLeftEdge;
    /**
     * bottom edge of game field
     */
    public int fieldBottomEdge;
    /**
     * right edge of game field
     */
    public int fieldRightEdge;
    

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
        int stonesCounter = -1;
        int itemFrame = 0;
        switch (index)
        {
            case 0:
                stonesToComplete = 0;
                stonesCounter = searchStones(5, 831, 1, 0, true);
                freezeCountdown = (mainSprites[59].getLastFrameIndex() + 10000) -2 ;
                itemFrame = 1;
                break;
            case 1:
                //random explode
                int destroyCount = 12 - currentLevel / 15;
                for (int i = 0; i < destroyCount; i++)
                {
                    // The first slot is overwritten by x just below; a stone found on any try
                    // replaces it.
                    timeOutStones[0] = coreRef.randomizator(3);
                    // Up to three random cells are tried per explosion; if none qualifies, that
                    // explosion is skipped.
                    for (int j = 0; j < 3; j++)
                    {
                        int x = coreRef.randomizator(9);
                        int y = coreRef.randomizator(9);
                        //conditions for suitable stonetype
                        if (GameField[y][x][5] != 2 || GameField[y][x][16] != 0)
                        {
                            continue;
                        }
                        aroundStones[0] = x;
                        aroundStones[1] = y;
                        funcRef.addParticle(1, 0x10 | 0x40, x, y, 0, 0, 1, 59, 0, 0);
                        // The chosen stone is passed in the first two slots of aroundStones, so
                        // the count given is 2, one coordinate pair.
                        funcRef.addScore(proceedDeadStones(2, false, false));                            
                        break;
                    }
                }
                if (gameType == 0) stoneToCompleteShowCounter = 50; // showing special action
                itemFrame = 2;
                break;
            case 2:
                stonesCounter = searchStones(15, 7, 0, -1, true);
                itemFrame = 4;
                break;
            case 3:
                stonesCounter = searchStones(16, 0, 2, 9, true);
                itemFrame = 5;
                break;
            case 8:
                //item frame index is different!
                spellData[8][2]--;
                freezeCountdown+=200;
                itemFrame = (gameType == 1)?9:10;
                break;
            case 4:
                stonesCounter = searchStones(5, 256, 1, 0, true);
                itemFrame = 6;
                break;
            case 5:
                //random color change
                int recolorCount = 12 - currentLevel / 15;
                for (int i = 0; i < recolorCount; i++)
                {
                    for (int j = 0; j < 10; j++)
                    {
                        // Unlike case 1, positions are drawn inside the current field edges, and
                        // up to ten tries are made per recolor.
                        int x = fieldLeftEdge + coreRef.randomizator(fieldRightEdge - fieldLeftEdge);
                        int y = fieldTopEdge + coreRef.randomizator(fieldBottomEdge - fieldTopEdge);
                        //conditions for suitable stonetype
                        if (GameField[y][x][5] != 2 || GameField[y][x][16] != 0)
                        {
                            continue;
                        }
                        if (GameField[y][x][2] == GameField[y][x][15])
                        {
                            int oldIndex = GameField[y][x][15];
                            int newIndex = addCell(x, y, 9);
                            // The recolor is kept only if the color really changed and checkAround
                            // returns 2; otherwise the old color is put back with addCell(oldIndex
                            // + 1), which implies addCell takes its index offset by one.
                            if (newIndex != oldIndex && checkAround(x, y, 1) == 2)
                            {
                                funcRef.addParticle(1, 0x10 | 0x40, x, y, 0, 0, 1, 59, 0, 0);
                                GameField[y][x][2] = oldIndex;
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
                // For example difficulty 2 at level 10 gives 2 * 50 + 200 + 10 = 310.
                freezeCountdown = difficultyLevel * 50 + 200 + currentLevel;
                itemFrame = 8;
                break;
            case 7:
                // The divisor is 4 or 5 plus (1 - difficultyLevel); with baseStepValue 100,
                // gameType 1 and difficultyLevel 1 this adds 100 / 4 = 25 steps, then it is capped
                // at baseStepValue.
                currentStepValue += baseStepValue / ((gameType == 1 ? 4 : 5) + (1 - difficultyLevel));
                if (currentStepValue > baseStepValue) currentStepValue = baseStepValue;
                itemFrame = 11;
                break;
        }

        // Zero means a search ran and found nothing, so no spell effect is shown; -1 marks spells
        // that do not search at all and so always succeed.
        if (stonesCounter == 0) return false; // in case of algorithm was not able to make the magic (example: thunder while we have no regular stones)

        //adding utility particles
        funcRef.addParticle(1, 16, (deviceScreenWidth>>1), hud_offsets[3] + (mainSprites[65].frameHeight/2), 0, 0, 1,
                            59, 0, 0);     
        
        funcRef.addParticle(1, 4 | 0x20, (deviceScreenWidth>>1), hud_offsets[3] + (mainSprites[65].frameHeight/2), 0, 0, 1,
                                (itemFrame << 16 & 0xFFFF0000) | 0x3c, 
                                //movement pause between item disappearing 
                                (itemFrame == 1)?20:
                                ((itemFrame >= 8 && itemFrame <= 10)?freezeCountdown 
                                - mainSprites[60].getLastFrameIndex():                            
                                30),
                                mainSprites[60].getLastFrameIndex()-2);
        //if limited magic action used - make explosion
        if (index != 7 && index != 8)
        {
            funcRef.addParticle(6, 1, (STONE_WIDTH*9+GAME_FIELD_LEFT_EDGE_OFFSET)/2, (STONE_HEIGHT*9+GAME_FIELD_TOP_EDGE_OFFSET)/2, 0, 0, 2, index + 46, 0, 0);
        }
        // stonesCounter here is the coordinate count from searchStones, passed on as is.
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
                    // Each hit writes two entries, so the return value is twice the number of
                    // stones found; aroundStones holds 162 entries, enough for all 81 cells of a 9
                    // by 9 field.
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
                // Clockwise walks the matrix backward (pairs at 4 then 2), moving each cell one
                // slot forward so no source is read after being overwritten.
                if (GameField[rotateMatrix[i + 1] + y][rotateMatrix[i] + x][5] != 1)
                    rotatorCopy(GameField[rotateMatrix[i + 1] + y][rotateMatrix[i] + x], rotateMatrix[i + 3] + y, rotateMatrix[i + 2] + x);
                else
                    GameField[rotateMatrix[i + 3] + y][rotateMatrix[i + 2] + x][5] = 1;
            }

            // The first cell was overwritten in the loop above, so its saved copy in tempStorage
            // is used to close the cycle; reading GameField here would move an already rotated
            // stone.
            if (tempStorage[5] != 1)
                rotatorCopy(tempStorage, rotateMatrix[3] + y, rotateMatrix[2] + x);
            else
                GameField[rotateMatrix[3] + y][rotateMatrix[2] + x][5] = 1;
        }
        else
        {
            //rotating counter-clockwise
            for (int i = 2; i < 6; i += 2)
            {
                // Counter-clockwise walks the matrix forward, moving cells 1 and 2 into slots 0
                // and 1; the saved first cell then lands in slot 2.
                if (GameField[rotateMatrix[i + 1] + y][rotateMatrix[i] + x][5] != 1)
                    rotatorCopy(GameField[rotateMatrix[i + 1] + y][rotateMatrix[i] + x], rotateMatrix[i - 1] + y, rotateMatrix[i - 2] + x);
                else
                    GameField[rotateMatrix[i - 1] + y][rotateMatrix[i - 2] + x][5] = 1;
            }

            if (tempStorage[5] != 1)
                rotatorCopy(tempStorage, rotateMatrix[5] + y, rotateMatrix[4] + x);
            else
                GameField[rotateMatrix[5] + y][rotateMatrix[4] + x][5] = 1;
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
        int rotatableCounter = 0;
        for (int i = 0; i < 6; i += 2)
        {
            int statusSet = 3;
            if (!rotateMode) statusSet |= 0x3c;
            // A cell with none of the accepted status bits blocks the whole rotation; in rotate
            // mode only status values with bit 1 or 2 are accepted, otherwise bits 0x3c are also
            // allowed.
            if ((GameField[rotateMatrix[i + 1] + y][rotateMatrix[i] + x][5] & statusSet) == 0)
            {
                return false;
            }
            if (rotateMode && GameField[rotateMatrix[i + 1] + y][rotateMatrix[i] + x][5] == 1) rotatableCounter++;
        }
        // Rotating three cells that all have status 1 would change nothing, so that case is
        // reported as not rotatable.
        return (rotatableCounter != 3);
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
        GameField[y][x][5] = 32;
        // After a move the status is forced to 32 and counter 13 to 3, whatever the moved stone
        // held before.
        GameField[y][x][13] = 3;
        GameField[y][x][8] = 0;
    }
    
    /**
     * Draws on the graphic object
     * @param g Graphic used to draw the object
     */
    @Override
    public void paint(Canvas g)
    {
        if (active)
        {
            // active is cleared while drawing and set again on every exit path, so a nested paint
            // call draws nothing.
            active = false;
            canvasGraphics.setGraphics(g);
            // Any nonzero canvas status shows only a warning image and skips the normal frame.
            if (gameCanvas.canvasStatus != 0)
            {
                coreRef.clearScreen(gameCanvas.getWidth(), gameCanvas.getHeight(), 0, canvasGraphics);
                canvasGraphics.setClip(0, 0, gameCanvas.getWidth(), gameCanvas.getHeight());
                if ((gameCanvas.canvasStatus == 1 && gameCanvas.wrongResolutionIcon != null) || (gameCanvas.canvasStatus == 2 && gameCanvas.wrongOrientationIcon != null))
                {
                    TrantorImage resizeImage = null;
                    if (gameCanvas.canvasStatus == 1)
                    {
                        resizeImage = gameCanvas.wrongResolutionIcon;
                    }
                    else
                    {
                        resizeImage = gameCanvas.wrongOrientationIcon;
                    }
                    canvasGraphics.drawImage(resizeImage, (gameCanvas.getWidth() - resizeImage.getWidth()) / 2, (gameCanvas.getHeight() - resizeImage.getHeight()) / 2, TrantorGraphics.TOP|TrantorGraphics.LEFT);
                    canvasGraphics.setColor(0xff0000);
                    canvasGraphics.fillRect(gameCanvas.getWidth() - 15, gameCanvas.getHeight() - 15, 10, 10);
                }
                active = true;
                return;
            }
            
            if (clearScreen)
            {
                coreRef.clearScreen(gameCanvas.getWidth(), gameCanvas.getHeight(), 0, canvasGraphics);
                clearScreen=false;
            }
            
            switch (loopMode)
            {
                case 0:
                    if(splashRef != null)
                    {
                        // Past the last splash file there is no background color, so the previous
                        // clear is kept.
                        if (currentSplahIndex < SPLASH_FILES.length)
                        {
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
                case 1:
                    canvasGraphics.setClip(0, 0, gameCanvas.getWidth(), gameCanvas.getHeight());

                    if (splashRef != null)
                    {
                        canvasGraphics.drawImage(splashRef, (gameCanvas.getWidth() - splashRef.getWidth()) / 2, (gameCanvas.getHeight() - splashRef.getHeight()) / 2, TrantorGraphics.TOP|TrantorGraphics.LEFT);
                    }
                    if (resGlobalIndex != 0)
                    {
                        mainSprites[62].draw(canvasGraphics, gameCanvas.getWidth() - mainSprites[62].frameWidth - mainSprites[62].frameWidth / 2, mainSprites[62].frameHeight >> 1, -1);
                        mainSprites[62].animSprite(1);
                    }
                    break;
                case 2:
                    winRef.drawWindow(canvasGraphics);
                    if (showTitleLogo)
                    {
                        int logoTop = MENU_TOP_OFFSET;
                        // The logo sits right above the window top or above MENU_TOP_OFFSET,
                        // whichever is higher.
                        if (winRef.winYPos < MENU_TOP_OFFSET) logoTop = winRef.winYPos;
                        logoTop -= mainSprites[89].frameHeight;
                        mainSprites[89].draw(canvasGraphics, (deviceScreenWidth - mainSprites[89].frameWidth) >> 1, logoTop, -1);
                    }
                    break;
                case 3:
                case 5:
                case 6:
                    winRef.drawWindow(canvasGraphics);
                    break;
                case 4:
                    paintInGame();
                    break;
                case 7:
                    coreRef.drawString(canvasGraphics, mainSprites[87], gameCanvas.getWidth() >> 1, gameCanvas.getHeight() >> 1, WAIT_MODE_ANIMATION_HOLDER, 0, 0xffffff, 1 | 2);
                    break;
            }

            if (levelInterMode == 0 && loopMode == 4 && !winRef.isActive && hasPointerEvent && currentTouchButtonSet != -1)
            {
                    canvasGraphics.setClip(0, 0, deviceScreenWidth, deviceScreenHeight);
                    for (int i = 0; i < touchButtonsDataSet[currentTouchButtonSet].length; i++)
                    {
                        int curKeyIndex = touchButtonsDataSet[currentTouchButtonSet][i];

                        if (touchButtonsData[curKeyIndex][9] != 0) continue;
                        // A button counts as pressed only when all of its key bits are set in the
                        // current key code.
                        boolean pressed = ((coreRef.keyCodeCopy&touchButtonsData[curKeyIndex][3]) == touchButtonsData[curKeyIndex][3])?true:false;
                        int x = touchButtonsData[curKeyIndex][7];
                        int y = touchButtonsData[curKeyIndex][5];
                        // Pressed images are stored 11 places after the released ones.
                        int buttonIndex = touchButtonsData[curKeyIndex][0]+(pressed?11:0);
                        if (touchButtonsImages[buttonIndex] != null)
                        {
                            canvasGraphics.drawImage(touchButtonsImages[buttonIndex], x, y, TrantorGraphics.TOP|TrantorGraphics.LEFT);
                        }
                        else
                        {
                            canvasGraphics.setColor(pressed?0xff0000:0xcccccc);
                            // Right and bottom edges are exclusive, so one is taken off to draw
                            // the outline inside the button area.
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
            if (levelInterMode == 0)
            {
                // Sprite 47 is drawn before the stones and sprite 48 after them, so the step frame
                // wraps around the stones.
                mainSprites[47].drawPhase(canvasGraphics, frameX, frameY, framePhase, 1);
            }
            //draw main field
            for (int i = fieldTopEdge; i < fieldBottomEdge; i++)
            {
                for (int j = fieldLeftEdge; j < fieldRightEdge; j++)
                {
                    int[] currentStone = GameField[i][j];

                    //nothing to do with non-displayed bordered cells
                    if ((currentStone[5] & 0x89) != 0) continue;

                    if (currentStone[16] != 0)
                    {
                        //for special stones dont draw normal ones
                        if (currentStone[16] == 1)
                        {
                            mainSprites[currentStone[2]].drawPhase(canvasGraphics, currentStone[6], currentStone[7], currentStone[3], 1);
                        }
                        else
                        {
                            mainSprites[currentStone[2]].drawPhase(canvasGraphics, currentStone[6], currentStone[7], 0, 1);
                            // Special stone types above 1 map to sprite 36 plus their type, drawn
                            // centered on a plain base stone.
                            int bonus_index = currentStone[16] + 36;
                            mainSprites[bonus_index].drawPhase(canvasGraphics, currentStone[6] + (STONE_WIDTH - mainSprites[bonus_index].frameWidth) / 2, currentStone[7] + (STONE_HEIGHT - mainSprites[bonus_index].frameHeight) / 2, currentStone[3], 1);
                        }
                    }
                    else
                    {
                        mainSprites[currentStone[2]].drawPhase(canvasGraphics, currentStone[6], currentStone[7], currentStone[3], 1);
                        // marked stone gets an overlay
                        if (currentStone[5] == 256)
                        {
                            mainSprites[8].drawPhase(canvasGraphics, currentStone[6] + (STONE_WIDTH - mainSprites[8].frameWidth) / 2, currentStone[7] + (STONE_HEIGHT - mainSprites[8].frameHeight) / 2, 0, 1);
                        }
                    }
                }
            }
            if (levelInterMode == 0)
            {
                mainSprites[48].drawPhase(canvasGraphics, frameX, frameY, framePhase, 1);
            }
            funcRef.drawParticles(canvasGraphics);

            //draw custom elemenets of specific window
            if (winRef.isActive)
            {
                winRef.drawWindow(canvasGraphics);
            }
        }
    }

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
                    // Ten rows map onto nine spells: rows 8 and 9 both use spell 8.
                    int spellIndex = (i > 7)?(i-1):i;

                    int state_left = 1;
                    int state_right = 1;
                    //disable "+"
                    if (bluePearlsCounter == 0 || spellData[spellIndex][2] == 3 || bluePearlsCounter < spellData[spellIndex][0]) state_left = 0;
                    // disable "-"
                    if (spellData[spellIndex][2] == 0) state_right = 0;
                    
                    // Each row uses 39 characters of the text item, with the add flag at offset 33
                    // and the remove flag at offset 7.
                    coreRef.convertNumberToString(textItems[55], state_left, i * 39 + 26 + 7, 2);
                    coreRef.convertNumberToString(textItems[55], state_right, i * 39 + 7, 2);
                }
            }
            break;
        }
    }

}
