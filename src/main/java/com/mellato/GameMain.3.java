package com.mellato;

import com.mellato.core.Sprite;
import com.mellato.core.Wrappers.TrantorGraphics;

public class GameMain extends GameMainCommon {
	public int addictiveCounter;
	public int addictiveTimer;
	public int baseStepValue;
	public int chainCounter;
	public int currentStepValue;
	public int fieldBottomEdge;
	public int fieldLeftEdge;
	public int fieldRightEdge;
	public int fieldTopEdge;
	public int frameEdgeDirection;
	public int frameFieldX;
	public int frameFieldY;
	public int framePhase;
	public int frameX;
	public int frameY;
	public int freezeCountdown;
	public boolean inFall;
	public boolean justMakeMove;
	private int levelLoadingStatus;
	public int levelStonesToComplete;
	public int magicLastBeatColor;
	public boolean needCheck;
	public boolean needToPlaceBomb;
	public boolean rotateComplete;
	public int scoreForBonus;
	public int scoreForLive;
	public int sdBombAppearInterval;
	public int sdBombCount;
	private long secTimer;
	public int stonesToComplete;
	public int[] localStonesToComplete = new int[14];
	private int loadedBackGroundIndex = -1;
	private int stoneToCompleteShowCounter = 0;
	public int bluePearlsCounter = 0;
	public int[][] spellData = {{6, 3, 0}, {3, 3, 0}, {2, 3, 0}, {3, 3, 0}, {3, 3, 0}, {2, 3, 0}, {2, 3, 0}, {2, 3, 0},
			{1, 3, 0}};

	// Обработка ответа со сведениями о сетевых рекордах
	private void proceedScoresFromServerAnswer() {
		try {
			int uploadDoneFlagMask = 0;
			// Обработка ответа сервера на запрос списка рекордов
			char[] serverResponse = onlineScoreRef.responseString.toCharArray();
			int currentIndex = 0;
			int startPos = 2;
			int tableId = -1;
			
			// Fields are read from index 2 on; each record is "table:recordId:place:place:place"
			// and '#' closes a record. Any other character aborts parsing with error 5.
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
					// Parses the text between the previous separator and this ':' or '#'; an empty
					// or out-of-range field throws and is reported as error 5 by the catch below.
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
								// Only tables 0..2 can set a bit here, so at most three upload
								// flags are cleared, even if highScoresLastRecordId is longer.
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
				
				// A '#' that is not the last character starts the next record, so field numbering
				// restarts at the table id. A trailing '#' leaves the counter as it is.
				if (asciiCode == '#' && k != serverResponse.length - 1)
				{
					// Записи рекордов закончились, переходим к новой таблице
					currentIndex = 0;
				}
			}
			
			// выключаем поочередно флаги сброса таблиц рекордов, обработанные только что
			uploadDoneFlagMask = ~(uploadDoneFlagMask & 0x7);
			uploadDoneFlag = (uploadDoneFlag & 0x7) & uploadDoneFlagMask;
			// hiddenLineData[8] becomes 1 while any upload flag is still set, and 0 once every
			// table is confirmed.
			hiddenLineData[8] = uploadDoneFlag == 0 ? 0 : 1;
		}
		catch (Exception e) {
			onlineScoreRef.lastErrorCode = 5;
		}
	}
	
	// установка исходных игровых данных
	private void setInitialGameData() {
		score = 0;
		scoreForBonus = 0;
		scoreForLive = 0;
		// The blue pearl counter starts equal to the difficulty level.
		bluePearlsCounter = difficultyLevel;
		lives = 3;
		isPaused = false;
		for (int i = 0; i < spellData.length; i++) {
			spellData[i][2] = 0;
			optionsData[i+6][0] = 0;
		}
	}
	
	@Override
	protected void initPreGame() {
		// Every 13 levels share one background resource. It is reloaded only when that group
		// changes, and levelLoadingStatus records whether a load was started (2) or not (0).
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
		// Levels are shown 1-based. For example, currentLevel 8 shows as "9" with one digit, and
		// currentLevel 9 shows as "10" with two digits.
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
		winRef.initWindow(8);
	}
	
	/**
	 * Builds the field and, for a fresh game, resets the cursor and the turn state. A restored
	 * game keeps its saved state, and loadGameState is cleared after use so the next start is
	 * fresh.
	 */
	protected void initGame() {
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
						- ((mainSprites[48].frameHeight - (STONE_HEIGHT << 1)) >> 1);
			frameX = (frameFieldX * STONE_WIDTH) + GAME_FIELD_LEFT_EDGE_OFFSET
						- ((mainSprites[48].frameWidth - (STONE_WIDTH << 1)) >> 1);
			// The cursor phase and edge direction depend on row parity, because odd rows are
			// shifted half a stone to the right.
			if (frameFieldY % 2 == 0) {
				framePhase = 1;
				frameEdgeDirection = -1;
			}
			else {
				framePhase = 0;
				frameEdgeDirection = 1;
			}
		}
		if (!loadGameState) {
			// Генерация кристаллов
			// Установка перехода в режим игры
			prepareInterMode(4);
		}
		else {
			prepareInterMode(1);
			loadGameState = false;
		}
		coreRef.delayRepeatMode = true;
		stoneToCompleteShowCounter = 50;
		coreRef.keyCode = 0;
	}
	
	/**
	 * Lays out level currentLevel from a 9x9 byte map. Map values of 20 or more encode a base cell
	 * type in the ones digit. Base types 0 and 12 are not part of the field.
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
		gameFieldFieldBackGraphics.drawImage(mainSprites[51].spriteImages[0],
				(deviceScreenWidth
				  - mainSprites[51].spriteImages[0].getWidth())
				  / 2
				  ,
				(deviceScreenHeight
				 - mainSprites[51].spriteImages[0].getHeight())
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
		boolean evenativeMax = false;
		
		// Определяем размеры карты уровня
		fieldLeftEdge = 9;
		fieldRightEdge = 0;
		fieldTopEdge = 9;
		fieldBottomEdge = 0;
		for (int i = 0; i < 9; i++) {
			for (int j = 0; j < 9; j++) {
				int current_cell_type = parsedArray[i*9+level_offset+j];
				if (current_cell_type >= 20) current_cell_type %= 10; 
				if (current_cell_type == 0 || current_cell_type == 12)
					continue;
				if (i < fieldTopEdge)
					fieldTopEdge = i;
				if (i > fieldBottomEdge)
					fieldBottomEdge = i;
				if (j < fieldLeftEdge)
					fieldLeftEdge = j;
				// evenativeMax records whether the rightmost occupied column is reached on an odd
				// (shifted) row. If so, the field width below gets an extra half stone.
				if (j >= fieldRightEdge) {
					if (i % 2 != 0) {
						evenativeMax = true;
					}
					else {
						if (fieldRightEdge != j)
							evenativeMax = false;
					}
					fieldRightEdge = j;
				}
			}
		}
		
		fieldRightEdge++;
		fieldBottomEdge++;
	
		// вычисление площади блока, занятого игрой
		currentFieldWidth =  ((fieldRightEdge - fieldLeftEdge) * STONE_WIDTH)
							+ (evenativeMax ? STONE_WIDTH / 2 : 0);
		// очевидно, что высота всегда будет нацело делиться на количество
		// рядов на экране
		currentFieldHeight =  ((fieldBottomEdge - fieldTopEdge) * STONE_HEIGHT);
		
		// Centers the occupied bounding box on screen. The offset is relative to cell (0,0), so it
		// subtracts the left and top edge positions.
		GAME_FIELD_LEFT_EDGE_OFFSET = ((deviceScreenWidth - currentFieldWidth) / 2)
										- fieldLeftEdge * STONE_WIDTH;
		GAME_FIELD_TOP_EDGE_OFFSET = ((deviceScreenHeight - currentFieldHeight) / 2)
										- fieldTopEdge * STONE_HEIGHT;
		// Если схема уровня слишком большая, сдвигаем ее так, чтобы еще и верхняя
		// полоса HUD не перекрывала игровые ячейки
		if (GAME_FIELD_TOP_EDGE_OFFSET < (hud_offsets[5] + mainSprites[66].frameHeight)) {
			GAME_FIELD_TOP_EDGE_OFFSET = hud_offsets[5] + mainSprites[66].frameHeight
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
				mainSprites[49].drawPhase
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
					// The tens digit of values above 30 selects a bonus type. For example, 35
					// gives bonus 1 and base type 5, and 45 gives bonus 2. Values 21..29 are
					// chained stones. Exactly 30 is left unreduced.
					if (current_cell_type > 20) {
						if (current_cell_type > 30) {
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
						mainSprites[50].drawPhase
							(gameFieldFieldBackGraphics,
									spotX - BACKSPOT_X_OFFSET,
									spotY - BACKSPOT_Y_OFFSET,
									0,
									1);
					}
					
					// The second comparison is always true once the cell type is 9. Type-9 cells
					// are emptied here and generated in the next pass.
					if (current_cell_type == 9 && current_cell_type != 12) {
						for (int k = 0; k < GameField[i][j].length; k++) {
							GameField[i][j][k] = 0;
						}
					}
					else {
						addCell(j, i, current_cell_type);
						if (isChainedStone) {
							// Index 5 set to 256 marks the stone as chained.
							GameField[i][j][5] = 256;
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
						// This uses the raw map value: 8 sets marker 2, and chained stones
						// (21..29) set marker 4. The background phase is drawn to match.
						GameField[i][j][17] = 
										current_cell_type == 8 ? 2 : 4;
						mainSprites[50].drawPhase
							(gameFieldFieldBackGraphics,
									spotX - BACKSPOT_X_OFFSET,
									spotY - BACKSPOT_Y_OFFSET,
									current_cell_type == 8 ? 1 : 2,
									1);
					}
				}
			}
			for (int i = 0; i < localStonesToComplete.length; i++) {
				localStonesToComplete[i] = 0;
			}
			
			int totalStonesCounter = 0;
			int graniteCounter = 0;
			for (int i = fieldTopEdge; i < fieldBottomEdge; i++) {
				for (int j = fieldLeftEdge; j < fieldRightEdge; j++) {
					// Index 15 values below 7 are counted per stone color. Other values count as
					// granite, and every third granite cell (the 1st, 4th, and so on) adds one to
					// the total.
					if (GameField[i][j][15] < 7) {
						localStonesToComplete[GameField[i][j][15]]++;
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
									* (gameType == 0 ? 1 : 2)
								+ totalStonesCounter
								+ totalStonesCounter / 3;
			levelStonesToComplete = stonesToComplete;
			
			if (gameType == 2) {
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
					// For example, stonesToComplete 102 with difficulty 1: 68 - 6*1 = 62 moves.
					baseStepValue = ((stonesToComplete / 3) * 2)
							- ((stonesToComplete / 3) * 2)
								/ 10
								* (2 - difficultyLevel);
					int totalTaskStonesCounter = 0;
					// Splits the target evenly across 7 colors. Slots 7..13 keep the starting
					// amounts as divisors for the HUD fill. The remainder is dropped, so the total
					// is rounded down to a multiple of 7.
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
					baseStepValue = ((stonesToComplete / 3) * 3)
									+ (stonesToComplete / 8) * difficultyLevel;
					baseStepValue += stonesToComplete / 5;
					break;
				}
				case 2 : {
					baseStepValue = 0;
					needToPlaceBomb = true;
					break;
				}
			}
			currentStepValue = baseStepValue;
		}
		else {
			// A restored game keeps its saved stonesToComplete and only redraws the backgrounds.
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
					mainSprites[50].drawPhase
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
							GameField[i][j][17] = 
											current_cell_type == 8 ? 2 : 4;
							mainSprites[50].drawPhase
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
			case 0 : {
				if (deviceScreenWidth >= 320) {
					// Заставка для зоны, куда будет помещаться набранные игроком сферы
					mainSprites[67].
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
				mainSprites[67].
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
						int fillY = mainSprites[67]
						                        .getSpriteInfo(7, stoneIndex + 1)
						                        * yFillValue / 1000;
						
						Sprite.initClipRegionArea(
								5
								,
								hud_offsets[8]
								+ mainSprites[67].getSpriteInfo(3, stoneIndex + 1)
								,
								hud_offsets[9]
								+ mainSprites[67].getSpriteInfo(5, stoneIndex + 1)
								+ (mainSprites[67]
									.getSpriteInfo(7, stoneIndex + 1) - fillY)
								,
								mainSprites[67]
									.getSpriteInfo(6, stoneIndex + 1)
								,
								fillY);
						mainSprites[67].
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
						if (localStonesToComplete[stoneIndex] == 0) {
							// если кристаллов данного типа уже не осталось вообще, затеняем
							// соответствующий рисунок
							mainSprites[67].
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
				hiddenLineData[3] = 0;
				hiddenLineData[4] = 1;
				break;	
			}
			case 1 : {
				if (deviceScreenWidth < 320) {
					mainSprites[68].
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
					mainSprites[67].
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
						mainSprites[67].
						drawPhase(gameFieldFieldBackGraphics
								,
								hud_offsets[8]
								,
								hud_offsets[9]
								,
								stoneIndex + 1 + 8
								,
								0);	
						mainSprites[67].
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
				hiddenLineData[3] = 1;
				hiddenLineData[4] = 0;
				break;
			}
			case 2 : {
				mainSprites[69].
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
					mainSprites[68].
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
					mainSprites[67].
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
						mainSprites[67].
						drawPhase(gameFieldFieldBackGraphics
								,
								hud_offsets[8] //sphereCollectionOffsetX
								,
								hud_offsets[9] //sphereCollectionOffsetY
								,
								stoneIndex + 1 + 8
								,
								0);	
						mainSprites[67].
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
				hiddenLineData[3] = 0;
				hiddenLineData[4] = 0;
				break;
			}
		}//endswitch
		if (gameType != 2) {
			mainSprites[64]
				.drawPhase(gameFieldFieldBackGraphics
						,
						hud_offsets[0] // levelOffsetX
						,
						hud_offsets[1] // levelOffsetY
						,
						gameType == 1 ? 0 : 1
						,
						0);
		}
		// прорисовываем жизни с учетом платформо-зависимых настроек
		if (deviceScreenWidth < 320) {
			mainSprites[65]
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
			mainSprites[65]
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
		drawMagicHUD(true);
	}

}
