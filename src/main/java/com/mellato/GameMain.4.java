package com.mellato;

public class GameMain extends GameMainCommon
{
	// -----------------------------------------------------------------------------------------------------------------
	// <game objects>
	public int[] aroundStones = new int[162];
	/**
	 * Indexed by pair number, parallel to aroundStones: 1 for the start cell, then 2, 3, ...
	 * counting outward from it on each side.
	 */
	public int[] timeOutStones = new int[81];
	public int fieldLeftEdge;
	public int fieldRightEdge;
	public int fieldTopEdge;
	public int fieldBottomEdge;	
	// </game objects>
	
	// -----------------------------------------------------------------------------------------------------------------
	// <main game>
	public boolean inFall;
	public int freezeCountdown;
	public boolean rotateComplete;
	public boolean needCheck;
	private int levelLoadingStatus;
	// </main game>		
			
	// -----------------------------------------------------------------------------------------------------------------
	// <game objects methods>
	private int addCell(int x, int y, int cellType)
	{
		int[] currentStone;
		
		currentStone = GameField[y][x];
		// Odd rows are shifted right by half a stone, giving the staggered layout that checkAround
		// and checkFallStone use to find neighbours.
		currentStone[0] = GAME_FIELD_LEFT_EDGE_OFFSET+x*STONE_WIDTH+((y%2!=0)?STONE_WIDTH/2:0);
		currentStone[1] = GAME_FIELD_TOP_EDGE_OFFSET+y*STONE_HEIGHT;
		currentStone[3] = 0;
		currentStone[4] = 0;
		// Types 1 to 8 map to colours 0 to 7 and type 9 to a random colour. Type 12 is a blocker
		// with colour 255 and state 128. Type 0 only resets the state to empty. Any other type
		// keeps the old state, colour and [2].
		if ((cellType != 0)&&(cellType <= 9))
		{
			currentStone[5] = 2;
			if (cellType == 9)
			{
				// The random value is divided by 100; inputs below 700 give a colour from 0 to 6.
				currentStone[15] = coreRef.randomizator(7*100-1)/100;
			}
			else
			{
				currentStone[15] = cellType-1;
			}
			currentStone[2] = currentStone[15]+0;
		}
		else
		{
			if (cellType == 12)
			{
				currentStone[5] = 128;
				currentStone[15] = 255;
				currentStone[2] = 0;
			}
			else
			{
				if (cellType == 0)
				{
					currentStone[5] = 1;
				}
			}
		}
		// The draw position starts at the home position, so the stone appears in place with no
		// animation.
		currentStone[6] = currentStone[0];
		currentStone[7] = currentStone[1];
		currentStone[8] = 0;
		// -1 means no reserved cell is linked to this stone.
		currentStone[9] = -1;
		currentStone[10] = -1;
		currentStone[11] = -1;
		currentStone[12] = -1;
		currentStone[13] = 0;
		currentStone[14] = 0;
		currentStone[16] = 0;
		return currentStone[15];
	}
	
	// Collects the matching neighbours of a cell along the three directions into aroundStones
	// (x, y pairs) and returns the used length of that list.
	private int checkAround(int pointXpos, int pointYpos, int checkMode)
	{
		int aroundPointer, targetAroundPointer, sameStoneCounter;
		int beforeY, afterY, beforeX, afterX;
		int edges;
		boolean evenBefore, evenAfter;
		int timeOutCounter0, timeOutCounter1;
		int bitCounter;
		
		// A cell with [16] set is reported as one pair (length 2) without scanning, except in mode
		// 2.
		if ((GameField[pointYpos][pointXpos][16] == 1)&&(checkMode != 2))
		{
			return 2;
		}
		else
		{
			// Colour 7 never forms a group.
			if (GameField[pointYpos][pointXpos][15] == 7)
			{
				return 0;
			}
		}
		aroundPointer = 0;
		timeOutStones[aroundPointer>>1] = 1;
		aroundStones[aroundPointer++] = pointXpos;
		aroundStones[aroundPointer++] = pointYpos;
		// -1 and 1 are the two diagonals and 0 is the horizontal row. Each pass walks both ways
		// from the start cell until both sides are closed.
		for (bitCounter = -1; bitCounter < 2; bitCounter++)
		{
			sameStoneCounter = 0;
			targetAroundPointer = aroundPointer;
			// bit 0: the before side is still open, bit 1: the after side is still open
			edges = 3;
			beforeX = pointXpos; beforeY = pointYpos; afterY = pointYpos; afterX = pointXpos;
			timeOutCounter0 = 2; timeOutCounter1 = 2;			
			while (edges != 0)
			{
				if (bitCounter != 0)
				{
					// Diagonal steps change x only on some rows, depending on row parity, because
					// odd rows are shifted.
					evenBefore = ((beforeY&1) == 0);
					evenAfter = ((afterY&1) == 0);
					if (bitCounter == -1)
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
						if (bitCounter == 1)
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
				// The right and bottom edges are exclusive, so reaching them, a blocker, or going
				// past the left or top edge closes that side.
				if (((edges&1) == 1)&&((beforeX < fieldLeftEdge)||(beforeX == fieldRightEdge)||(beforeY < fieldTopEdge)||(beforeY == fieldBottomEdge)||
					(GameField[beforeY][beforeX][15] == 255)))
				{
					edges &= 2;
				}
				if (((edges&2) == 2)&&((afterX < fieldLeftEdge)||(afterX == fieldRightEdge)||(afterY < fieldTopEdge)||(afterY == fieldBottomEdge)||
					(GameField[afterY][afterX][15] == 255)))
				{
					edges &= 1;
				}
				// Mask 0x132 selects the states that may join a group. A side also stays open for
				// a cell with [16] set (except in mode 1), or for any stone in mode 3.
				if (((edges&1) == 1)&&((GameField[beforeY][beforeX][5]&0x132) != 0)&&
					((GameField[beforeY][beforeX][15] == GameField[pointYpos][pointXpos][15])||((GameField[beforeY][beforeX][16] == 1)&&(checkMode != 1))||
					(checkMode == 3)))
				{
					timeOutStones[aroundPointer>>1] = timeOutCounter0++;
					aroundStones[aroundPointer++] = beforeX;
					aroundStones[aroundPointer++] = beforeY;
					if (GameField[beforeY][beforeX][5] == 16)
					{
						sameStoneCounter++;
					}
					if (GameField[beforeY][beforeX][16] == 1)
					{
						// A cell with [16] set takes the start cell's colour, so this scan changes
						// the field.
						GameField[beforeY][beforeX][15] = GameField[pointYpos][pointXpos][15];
					}
				}
				else
				{
					edges &= 2;
				}
				if (((edges&2) == 2)&&((GameField[afterY][afterX][5]&0x132) != 0)&&
					((GameField[afterY][afterX][15] == GameField[pointYpos][pointXpos][15])||((GameField[afterY][afterX][16] == 1)&&(checkMode != 1))||
					(checkMode == 3)))
				{
					timeOutStones[aroundPointer>>1] = timeOutCounter1++;
					aroundStones[aroundPointer++] = afterX;
					aroundStones[aroundPointer++] = afterY;
					if (GameField[afterY][afterX][5] == 16)
					{
						sameStoneCounter++;
					}
					if (GameField[afterY][afterX][16] == 1)
					{
						GameField[afterY][afterX][15] = GameField[pointYpos][pointXpos][15];
					}
				}
				else
				{
					edges &= 1;
				}
			}
			// In mode 0 a direction is dropped when it added fewer than two cells or reached two
			// cells in state 16. Its timeOutStones entries stay, but they lie past the returned
			// length.
			if ((checkMode == 0)&&((aroundPointer-targetAroundPointer < 4)||(sameStoneCounter >= 2)))
			{
				aroundPointer = targetAroundPointer;
			}
			else
			{
				// In mode 1 only difficulty 1 (horizontal only) and difficulty 2 (every direction)
				// drop short lines.
				if (checkMode == 1)
				{
					if (difficultyLevel != 0)
					{
						if (difficultyLevel == 1)
						{
							if ((bitCounter == 0)&&(aroundPointer-targetAroundPointer < 4))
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
		// Resources are loaded each frame until they report ready. The window is processed only
		// once status reaches 0.
		if (levelLoadingStatus != 0)
		{
			resInitReady = coreRef.loadResources();
			if (resInitReady)
			{
				if (levelLoadingStatus == 2)
				{
					levelLoadingStatus = 0;
					mainSprites[50].setProcessAlpha(true);					
				}
			}			
		}
		if (levelLoadingStatus == 0)
		{
			winRef.processWindow();
		}
	}
	
	private void stoneCopy(int sourceX, int sourceY, int targetX, int targetY)
	{
		int bitCounter;
		
		// Indexes 0 and 1 (home position) stay with each cell. The target keeps the source's draw
		// position in 6 and 7, so the stone animates from where it was.
		for (bitCounter = 2; bitCounter < 17; bitCounter++)
		{
			GameField[targetY][targetX][bitCounter] = GameField[sourceY][sourceX][bitCounter];
		}
		GameField[sourceY][sourceX][5] = 1;
		GameField[sourceY][sourceX][16] = 0;
		// Target becomes falling (4) with [8] cleared; the source becomes empty (1).
		GameField[targetY][targetX][5] = 4;
		GameField[targetY][targetX][8] = 0;	
	}
	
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
		// State 4 is falling and state 32 is rotating; both step the draw position toward home by
		// an amount that depends on screen width.
		if ((currentStone[5] == 4)||(currentStone[5] == 32))
		{
			if (currentStone[5] == 32)
			{
				if (currentStone[7] != currentStone[1])
				{
					if (deviceScreenWidth >= 480)
					{
						currentStone[7] += (currentStone[7] > currentStone[1]) ? (-2)*4 : 2*4;
						currentStone[6] += (currentStone[0] > currentStone[6]) ? 2*2 : -2*2;
					}
					else if (deviceScreenWidth >= 320)
					{
						currentStone[7] += (currentStone[7] > currentStone[1]) ? (-3)*2 : 3*2;
						currentStone[6] += (currentStone[0] > currentStone[6]) ? 3 : -3;
					}
					else if (deviceScreenWidth >= 240)
					{
						currentStone[7] += (currentStone[7] > currentStone[1]) ? (-2)*2 : 2*2;
						currentStone[6] += (currentStone[0] > currentStone[6]) ? 2 : -2;
					}
				}
				else
				{
					if (deviceScreenWidth >= 480)
					{
						currentStone[6] += (currentStone[6] > currentStone[0]) ? -2*4 : 2*4;
					}
					else if (deviceScreenWidth >= 320)
					{
						currentStone[6] += (currentStone[6] > currentStone[0]) ? -3*2 : 3*2;
					}
					else if (deviceScreenWidth >= 240)
					{
						currentStone[6] += (currentStone[6] > currentStone[0]) ? -2*2 : 2*2;
					}					
				}
			}
			else
			{
				if (currentStone[7] != currentStone[1])
				{
					if (deviceScreenWidth >= 480)
					{
						currentStone[7] += 5*2;
					}
					else if (deviceScreenWidth >= 320)
					{
						currentStone[7] += 4*2;
					}
					else if (deviceScreenWidth >= 240)
					{
						currentStone[7] += 3*2;
					}					
				}
				if ((currentStone[8] == 0)&&(currentStone[6] != currentStone[0]))
				{
					if (deviceScreenWidth >= 480)
					{
						currentStone[6] += (currentStone[6] < currentStone[0]) ? 7 : -7;
					}
					else if (deviceScreenWidth >= 320)
					{
						currentStone[6] += (currentStone[6] < currentStone[0]) ? 5 : -5;
					}
					else if (deviceScreenWidth >= 240)
					{
						currentStone[6] += (currentStone[6] < currentStone[0]) ? 3 : -3;
					}					
				}
			}	
			if ((((currentStone[7] >= currentStone[1])&&(currentStone[5] == 4))||
				((currentStone[5] == 32)&&(currentStone[13]-- == 0))))
			{
				if (currentStone[5] == 32)
				{
					rotateComplete = true;
					needCheck = true;
				}
				else
				{
					// On landing, cells this stone had reserved (state 8) are freed, unless
					// something else already changed their state.
					if ((currentStone[9] != -1)&&(GameField[currentStone[10]][currentStone[9]][5] == 8))
					{
						GameField[currentStone[10]][currentStone[9]][5] = 1;
					}
					if ((currentStone[11] != -1)&&(GameField[currentStone[12]][currentStone[11]][5] == 8))
					{
						GameField[currentStone[12]][currentStone[11]][5] = 1;
					}
				}
				if (currentStone[15] != 255)
				{
					currentStone[5] = 2;
				}
				else
				{
					currentStone[5] = 128;
				}
				currentStone[6] = currentStone[0];
				currentStone[7] = currentStone[1];
			}
			else
			{
				inFall = true;
			}
		}
		// Only resting stones move, only while not frozen, and never from the last two rows, since
		// fillYpos and stonePosY+2 must stay inside the field.
		if ((freezeCountdown == 0)&&(currentStone[5] == 2)&&(stonePosY <= fieldBottomEdge-2))
		{				
			// At an edge column the stone can only fall straight down, or inward when the row
			// parity lets it.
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
				// Even rows fall down-left and odd rows down-right, matching the half-stone shift.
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
				// When the cell two rows down in the same column is free, the stone drops there
				// instead. The first chosen cell is then reserved as protection.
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
				stoneCopy(stonePosX, stonePosY, fillXpos, fillYpos);
				currentStone = GameField[fillYpos][fillXpos];
				if (protectCheck)
				{
					// Reserved cells are state 8, so other stones do not fall into them until this
					// stone lands.
					GameField[protectStoneY][protectStoneX][5] = 8;
					if (addStone1X != -1)
					{
						GameField[addStone1Y][addStone1X][5] = 8;
					}
					currentStone[8] = 1;
				}
				// The links are stored even when nothing is reserved (-1), so landing releases
				// only real reservations.
				currentStone[9] = protectStoneX;
				currentStone[10] = protectStoneY;
				currentStone[11] = addStone1X;
				currentStone[12] = addStone1Y;
				inFall = true;
			}
		}
	}
	// </main game methods>
}
