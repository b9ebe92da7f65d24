package com.mellato;

public class GameMain extends GameMainCommon {

	public int scoreForLive;
	public int chainCounter;

	// rotator field variables
	public int frameX;
	public int frameY;
	public int frameFieldX;
	public int frameFieldY;
	public int framePhase;
	public int frameEdgeDirection;
	
	public boolean justMakeMove;
	public boolean rotateComplete;
	public int levelInterMode = -1;
	
	
	public int baseStepValue;
	public int currentStepValue;
	public int currentStepValueOnLevelComplete;
	public int scoreForBonus;
	public int freezeCountdown;
	public int sdBombCount;
	
	public int stonesAppearMode;
	private long secTimer;

	private int inGameModeCounter;
	private int stoneToCompleteShowCounter = 0;
	
	public boolean inFall;
	
	public int fieldTopEdge;
	public int fieldRightEdge;
	public int fieldLeftEdge;
	public int fieldBottomEdge;
	
	
	public static int autoMoveTargetXCounter = 0;
	public static int autoMoveTargetYCounter = 0;
	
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
			stoneToCompleteShowCounter = 50;
			coreRef.keyCode = 0;
			coreRef.pressedKey = 0;
			resetTouchVars();
		}
		
		//controls
		if (optionsData[16][0] == 0)
		{
			boolean stillCheck = true;
			if (tapStatus != TAP_STATUS_NO_TAP && autoMoveTargetXCounter == 0 && autoMoveTargetYCounter == 0)
			{
				int x1 = (frameX + ((mainSprites[48].frameWidth) >> 1));
				int y1 = (frameY + ((mainSprites[48].frameHeight) >>1));
				
				//UP
				if (tapStatus == TAP_STATUS_TAP)
				{
				
					// The four triangles around the frame centre split the screen into up, down,
					// right and left quadrants; the 1000-pixel arms reach past any screen edge.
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
						for(int i = 0; i < 9; i++)
						{
							for(int j = 0; j < 9; j++)
							{
								int[] currentStone = GameField[i][j];

								int x = currentStone[6];
								int y = currentStone[7];
								
								if(tapX >= x && tapX <= (x + STONE_WIDTH) && tapY >= y && tapY <= (y + STONE_HEIGHT))
								{
									if(i == frameFieldY)
									{
										// Each column step is two half-stone moves, so the column
										// distance is doubled; when the frame edge points the
										// other way, one full step less is needed.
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
										if (j < frameFieldX && autoMoveTargetXCounter != 2 && frameEdgeDirection == 1)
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
					
					if(stillCheck)
					{					
						if (isPointInsideTriangle(x1, y1, x1+1000, y1-1000, x1-1000, y1-1000, tapX, tapY))
						{
							// A press outside the stones keeps the frame moving toward the field
							// edge; 9 rows or 18 half-columns is enough to reach any edge, since
							// the bounds checks below stop it there.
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
				
				// Tap data is reset to far-off sentinels after one read, so a single tap or press
				// sets the auto-move counters only once.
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
			// On odd rows with a falling edge the frame may still shift half a stone left from
			// column 0, because of the offset of odd rows.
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
		
		// The auto-move counters step one unit toward zero per call, so a target of 18 moves the
		// frame over 18 calls unless a bounds check or the restore below stops it first.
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
				
				if (frameFieldY % 2 != 0 && frameEdgeDirection > 0)
				{
					frameFieldX--;
				}
				
				if (frameFieldY % 2 == 0 && frameEdgeDirection < 0)
				{
					frameFieldX++;
				}
			}

			// Every move flips the edge direction and the phase follows it; the new place is
			// checked and the whole previous state is restored if it fails.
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
				// Clearing the auto-move targets on a failed move stops further tries against the
				// same obstacle.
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

			// A horizontal drag wider than one stone, or the key bit, rotates one way; the other
			// branch rotates the opposite way. In game type 0 a rotation costs a step unless
			// freeze is active.
			if ((optionsData[16][0] == 0 && pointerDX != 0 && pointerDX > 0 &&  Math.abs(pointerDX) > STONE_WIDTH) || (coreRef.keyCode & 0x20) == 32)
			{
				if (stonesRotate(frameEdgeDirection, -1, frameFieldX, frameFieldY))
				{
					rotateComplete = false;
					justMakeMove = true;
					if(gameType == 0 && freezeCountdown == 0)
						currentStepValue--;
				}				
				// The drag start and delta are reset whether or not the rotation succeeded, so one
				// drag gives at most one rotation.
				pointerStartDragX = -999999;
				pointerDX = 0;
			}
			else if // check rotate
		((coreRef.keyCode & 0x80) == 128 ||
		(optionsData[16][0] == 0 && pointerDX != 0 && pointerDX < 0 && Math.abs(pointerDX) > STONE_WIDTH)
		)
			{
		if (stonesRotate(frameEdgeDirection, 1, frameFieldX, frameFieldY))
					{
						rotateComplete = false;
						justMakeMove = true;
		        		if(gameType == 0 && freezeCountdown == 0)
		        			currentStepValue--;
					}
		
		pointerStartDragX = -999999;
		pointerDX = 0;
		
		}
		}
	}

	
	private void prepareInterMode(int interMode)
	{
		levelInterMode = interMode;
		switch (levelInterMode)
		{
			case 1:
				// Mode 1 is stored as 0, so proceedInterLevel does nothing further for it after
				// the optional dialogue window opens.
				levelInterMode = 0;
				secTimer = System.currentTimeMillis();
				
				// add window if not loading
				if(!loadGameState && (optionsData[1][0] == 1))
				{
		            int dialogueId = funcRef.getDialogueId();
		            if (dialogueId >= 0)
		            {
		              windowPropSet[9][0] = dialogueId + 80;
		      			  winRef.initWindow(9);
		            }
				}
				break;
				
			case 2:				
					inGameModeCounter = 30;
					funcRef.addParticle(1, 1 | 0x20, deviceScreenWidth >> 1, deviceScreenHeight >> 1, 0, 0, 1, lives == 1 ? 9 : 38, inGameModeCounter, 0);
				break;
				
			case 3:

				if (currentLevel < 49)
				{
					funcRef.addParticle(1, 1 | 0x20, deviceScreenWidth >> 1, deviceScreenHeight >> 1, 0, 0, 1, 39, 60, 0);
				}
				inGameModeCounter = 10;
				// The remaining steps are saved with a floor of 12, so the step countdown in
				// proceedInterLevel takes at most about 12 ticks and never divides down to zero.
				currentStepValueOnLevelComplete = currentStepValue;
				if(currentStepValueOnLevelComplete < 12)
					currentStepValueOnLevelComplete = 12;
				break;
		
			case 4:				
				// Bits 0 to 1 choose a vertical entry, and bits 2 to 4 choose a horizontal entry,
				// with 16 meaning the direction alternates by row. A zero result is replaced by
				// vertical entry with alternating horizontal entry, so stones always move.
				stonesAppearMode = coreRef.randomizator(1499) / 500;
				stonesAppearMode |= (4 << (coreRef.randomizator(1999) / 500)) & 0x1f;
				
				if (stonesAppearMode == 0)
					stonesAppearMode = (1 | 16);
				
				for (int i = fieldTopEdge; i < fieldBottomEdge; i++) {
					for (int j = fieldLeftEdge; j < fieldRightEdge; j++) {
						// Stones start off-screen on every axis that will be animated.
						if ((stonesAppearMode & 3) != 0)
							GameField[i][j][7] = -STONE_HEIGHT;

						if ((stonesAppearMode & 28) != 0)
							GameField[i][j][6] = -STONE_WIDTH;
					}
				}
				inGameModeCounter = 0;
				break;
	
			default:
				break;
		}
	}

	private boolean proceedInterLevel()
	{
		boolean result;
		if(levelInterMode == 4 || levelInterMode == 3) {
			
			// chips make mixer
			if (levelInterMode == 3) {

				int scoreAdd = 0;
				
				if(gameType != 2)
				{
					// Each tick removes one twelfth of the saved steps. For example, 24 saved
					// steps and a base of 20 give 24/12 = 2 steps and 24*10000/20/12 = 1000 points
					// per tick.
					currentStepValue -= currentStepValueOnLevelComplete / 12;
					if(currentStepValue > 0 && inGameModeCounter <=  32 + 110)
					{
						scoreAdd = (currentStepValueOnLevelComplete * 10000) / baseStepValue / 12;
					}
				}
				else
				{
					// In game type 2 each remaining bomb is cashed for 3000 points once every 36
					// counter units, starting from the initial 10.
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
				// The counter grows by 12 per tick up to 144, so it indexes a sine table of 628
				// entries in 12-unit steps; the modulo keeps the index in range.
				int phi = sin[inGameModeCounter % 628];
				// The factor is 8 when entering (mode 4) and 10 when leaving (mode 3), scaled by
				// phi/99.
				int phiComplexHeight = ((STONE_HEIGHT * ((levelInterMode == 4 ? 1 : -1) * -1 + 9) * phi)/99);
				int phiComplexWidth = ((STONE_WIDTH * ((levelInterMode == 4 ? 1 : -1) * -1 + 9) * phi)/99); 
				if (levelInterMode == 3) {
					if (deviceScreenWidth >= 480) {
						// When leaving, the offset is enlarged by screen width so the stones clear
						// larger screens.
						phiComplexHeight = (phiComplexHeight / 10) * 21;
						phiComplexWidth = (phiComplexWidth / 10) * 21;
					} else if (deviceScreenWidth >= 320) {
						phiComplexHeight = (phiComplexHeight / 10) * 17;
						phiComplexWidth = (phiComplexWidth / 10) * 17;
					} else if (deviceScreenWidth >= 240) {					
						phiComplexHeight = (phiComplexHeight / 10) * 13;
						phiComplexWidth = (phiComplexWidth / 10) * 17;
					}
				}
				
				for (int i = fieldTopEdge; i < fieldBottomEdge; i++) {
					for (int j = fieldLeftEdge; j < 9; j++)  {  
							
						// only physics moves
						if ((stonesAppearMode & 1) == 1)
						{
							if (levelInterMode == 4)
							{
								GameField[i][j][7] = phiComplexHeight - (8 - i) * STONE_HEIGHT + GAME_FIELD_TOP_EDGE_OFFSET;
							}
							else
							{
								GameField[i][j][7] = GameField[i][j][1] + phiComplexHeight;
							}
						}
						else if ((stonesAppearMode & 2) == 2)
						{
							if (levelInterMode == 4)
							{
								GameField[i][j][7] = STONE_HEIGHT * 8 + GAME_FIELD_TOP_EDGE_OFFSET
													- phiComplexHeight + STONE_HEIGHT * i;
							}
							else
							{
								GameField[i][j][7] = GameField[i][j][1] - phiComplexHeight;
							}
						}

						if ((stonesAppearMode & 4) == 4 || ((i & 1) == 1 && (stonesAppearMode & 16) == 16))
						{
							if (levelInterMode == 4)
							{
								GameField[i][j][6] = STONE_WIDTH * 8 + GAME_FIELD_LEFT_EDGE_OFFSET - phiComplexWidth + STONE_WIDTH * j + ((i & 1) == 1 ? STONE_WIDTH/2 : 0);
							}
							else
							{
								GameField[i][j][6] = GameField[i][j][0] - phiComplexWidth;
							}
						}
						else if ((stonesAppearMode & 8) == 8 || ((i & 1) != 1 && (stonesAppearMode & 16) == 16))
						{
							if (levelInterMode == 4)
							{
								GameField[i][j][6] = phiComplexWidth - (8 - j) * STONE_WIDTH + GAME_FIELD_LEFT_EDGE_OFFSET + ((i & 1) == 1 ? STONE_WIDTH/2 : 0);
							}
							else
							{
								GameField[i][j][6] = GameField[i][j][0] - phiComplexWidth;
							}
						}
					}
				}
				inGameModeCounter += 12;
			}
			else if(levelInterMode == 4)
			{
				prepareInterMode(1);				
			}
			else if((inGameModeCounter++ > 200 || coreRef.pressedKey != 0 || currentLevel + 1 == 50) &&
					((gameType != 2 && currentStepValue <= 0) || (gameType == 2 && sdBombCount == 0)))
			{
				doAction(28, 0,0);
			}
			result = true;
		}
		else if (levelInterMode == 2)
		{
			// explode the remaining stones in a random order pattern
			if (inGameModeCounter >= 30)
			{
				// New explosions are queued only while fewer than 81 particles, one per cell, are
				// alive; otherwise the counter is held back.
				if (funcRef.aliveParticlesCount < 81)
				{
					int x = 0;
					int y = 0;
					int delay = 0;
					int explosionType = coreRef.randomizator(1000) / 333;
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
							// Cells with flag bits 0x81 are skipped. The others get a delay taken
							// from their position in the chosen sweep pattern.
							if ((GameField[y][x][5] & 0x81) == 0)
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
			
			// Mode 2 ends when the counter, counted down each tick, passes zero.
			if (inGameModeCounter-- == 0)
			{
				doAction(26, 0, 0);
			}
			
			for (int i = fieldLeftEdge; i < fieldRightEdge; i++) {
				for (int j = fieldTopEdge; j < fieldBottomEdge; j++) {
					// Each queued cell counts down its own delay and is then marked with state 1.
					if ((GameField[j][i][5] & 0x81) == 0 && GameField[j][i][13]-- < 0)
						GameField[j][i][5] = 1;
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
}
