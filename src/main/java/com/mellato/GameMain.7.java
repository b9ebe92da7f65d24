package com.mellato;
import com.mellato.core.Sprite;

public class GameMain extends GameMainCommon {
	public int fieldLeftEdge;
	public int fieldRightEdge;
	public int fieldTopEdge;
	public int fieldBottomEdge;
	public int stonesToComplete;
	public int baseStepValue, currentStepValue;
	public int freezeCountdown;
	private int[] bonusesOnBoard = new int[60];
	/** Stones to complete on levels. Index is the stone type **/
	public int[] localStonesToComplete = new int[14];
	private int[] lockedStones = new int[90];

	public int[] aroundStones = new int[162], deadStones = new int[162];
	public int[] timeOutStones = new int[81];
	public boolean needCheck;
	public int deadStonesPointer;

	// Neighbour offsets as triples: dx, dy, explosion timeout
	private int[] nonEvenClockWise = {0, 1, 2, -1, 0, 3, 0, -1, 4, 1, -1, 5, 1, 0, 6, 1, 1, 7};
	private int[] evenClockWise = {-1, -1, 2, 0, -1, 3, 1, 0, 4, 0, 1, 5, -1, 1, 6, -1, 0, 7};

	/**
	 * Places a bonus at (x, y), or at a random cell when either is -1. A bonus of -1 picks one at
	 * random: 50% type 7 or 8, 20% type 1, 25% types 4/5/6 split 50/25/25, and 5% type 2 or 3 by
	 * game type. Game type 2 yields 0 there and returns false.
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
				if (gameType != 2) {
					if (gameType == 1) {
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
		// The cell is checked at most 51 times. With fixed coordinates the same cell is re-tested
		// each time, so a rejected cell returns false.
		int nTryes = 50;
		if (x == -1 || y == -1) {
			random = true;
		}

		while (!positionFound) {
			int color;
			if (random) {
				x = coreRef.randomizator(9);
			}
			if (random) {
				y = coreRef.randomizator(9);
			}
			if (GameField[y][x][15] != 7 && GameField[y][x][5] == 2
					&& GameField[y][x][16] == 0) {
				positionFound = true;
				// For bonus type 1 reject the cell if any stone color placed
				// here would join a group of more than two
				if (bonus == 1) {
					color = GameField[y][x][15];
					// Every color 0..6 is tried on the cell, and the original color is restored
					// afterwards, even after an early break.
					for (int i = 0; i < 7; i++) {
						GameField[y][x][15] = i;
						if (checkAround(x, y, 0) > 2) {
							positionFound = false;
							break;
						}
					}
					GameField[y][x][15] = color;
				}
			}
			// out of tries
			if (nTryes-- == 0) {
				positionFound = false;
				break;
			}
		}
		if (positionFound) {
			GameField[y][x][16] = bonus;

			if (bonus == 1) {
				GameField[y][x][2] = 9;
			}
			if (bonus == 9) {
				// The countdown grows with difficulty and level, then gains a third. For example,
				// difficulty 2 and level 8 give 300+120+2=422, then 422+140=562.
				GameField[y][x][4] = 300 + (difficultyLevel * 60)
						+ (currentLevel / 4);
				GameField[y][x][4] += GameField[y][x][4] / 3;
			}
			GameField[y][x][3] = 0;
			return true;
		}
		return false;

	}

	/**
	 * Expands the dead set in waves until a pass adds no new stones. Each wave scans only the
	 * coordinates added by the previous one, between first and last.
	 */
	private void checkExplodeStones(int first, int last, int mode) {
		int old_last;
		do {
			old_last = deadStonesPointer;
			for (int i = first; i < last; i += 2) {
				int CurStonesPointer = checkAround(deadStones[i], deadStones[i + 1],
						mode);
				// Neighbours already in deadStones are marked -1 so that no coordinate is appended
				// twice. Index 0..1 of aroundStones is skipped as the start pair.
				for (int k = 0; k < deadStonesPointer; k += 2) {
					for (int j = 2; j < CurStonesPointer; j += 2) {
						if (deadStones[k] == aroundStones[j]
								&& deadStones[k + 1] == aroundStones[j + 1]) {
							aroundStones[j] = -1;
						}
					}
				}
				for (int k = 2; k < CurStonesPointer; k += 2) {
					if (aroundStones[k] != -1) {
						deadStones[deadStonesPointer++] = aroundStones[k];
						deadStones[deadStonesPointer++] = aroundStones[k + 1];
					}
				}
			}
			first = old_last;
			last = deadStonesPointer;
		} while (old_last != deadStonesPointer);

	}

	/**
	 * Does nothing while a freeze is counting down. needCheck is then raised so the board is
	 * re-examined.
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
					// Odd and even rows are shifted, so the two upper neighbours depend on row
					// parity. They are clamped to the field edges.
					int leftX = ((i % 2) == 0) ? (j - 1) : j, rightX = ((i % 2) == 0) ? j
							: (j + 1);
					if (leftX < fieldLeftEdge) {
						leftX = fieldLeftEdge;
					}
					if (rightX == fieldRightEdge) {
						rightX = fieldRightEdge - 1;
					}
					if (GameField[i][j][5] != 1) {
						continue;
					}
					if (i == fieldTopEdge
							|| i > fieldTopEdge
							&& (GameField[i - 1][leftX][5] == 128
									&& GameField[i - 1][rightX][5] != 1
									&& leftX != fieldLeftEdge || GameField[i - 1][leftX][5] != 1
									&& GameField[i - 1][rightX][5] == 128
									&& rightX != fieldRightEdge - 1)) {
						top = i;
					}
					break;

				}
				if (top >= 0) {
					if (GameField[top][j][5] == 1) {
						int n = 0;
						// Keep adding cells until one does not complete a group
						while (!filled) {
							// At most 31 random fills are tried before falling back to type 8.
							// After level 10 each try also passes only with per-mille odds
							// 970+(difficulty-1)*15-level/10. For example, difficulty 1 and level
							// 20 give 968.
							if (n++ <= 30
									&& (currentLevel <= 10
									|| coreRef.randomizator(1000) <= 970
											+ (difficultyLevel - 1)
											* 15 - currentLevel / 10)) {
								addCell(j, top, 9);
								// A result of 2 means the new stone forms no group. It is then
								// lifted one stone height so it can fall in.
								if (checkAround(j, top, 1) == 2) {
									GameField[top][j][5] = 4;
									GameField[top][j][7] -= STONE_HEIGHT;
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
			needCheck = true;
		}
	}

	/**
	 * This parameter shadows the field of the same name and counts ints, two per stone.
	 */
	private int proceedDeadStones(int deadStonesPointer, boolean bomb,
			boolean SDmode) {
		boolean bBonusFound = false;
		int nBonuses = 0;
		boolean bLockedFound = false;
		int nLocked = 0;
		// Picks at random whether timeouts are applied in forward or reverse order, so explosions
		// ripple from one end or the other.
		int timeoutDir = coreRef.randomizator(1000) > 500 ? 0 : 1;
		int deadScore = 0;
		int MinX = deviceScreenWidth, MaxX = 0, MinY = deviceScreenHeight, MaxY = 0;
		for (int i = 0; i < deadStonesPointer; i += 2) {
			int x = aroundStones[i], y = aroundStones[i + 1];
			int curTimeOut = (timeoutDir == 0) ? timeOutStones[i >> 1]
					: timeOutStones[(deadStonesPointer - 2 >> 1) - (i >> 1)];
			if (GameField[y][x][5] == 256) {
				bLockedFound = true;
				// Each locked stone uses 3 slots. Recording stops once fewer than 4 slots are
				// left, and extra locked stones are skipped.
				if (nLocked + 3 < lockedStones.length) {
					lockedStones[nLocked++] = x;
					lockedStones[nLocked++] = y;
					lockedStones[nLocked++] = curTimeOut;
				}
				continue;
			}
			GameField[y][x][2] = 0 + GameField[y][x][15];
			GameField[y][x][3] = 0;
			if (!bomb) {
				GameField[y][x][13] = curTimeOut;
			}
			if (GameField[y][x][5] != 0X10) {
				if (GameField[y][x][6] < MinX) {
					MinX = GameField[y][x][6];
				}
				if (GameField[y][x][6] > MaxX) {
					MaxX = GameField[y][x][6];
				}
				if (GameField[y][x][7] < MinY) {
					MinY = GameField[y][x][7];
				}
				if (GameField[y][x][7] > MaxY) {
					MaxY = GameField[y][x][7];
				}
				int combination = 1;
				// If either of bits 2 or 4 is set, the stone scores double when the value is
				// exactly 2, and four times otherwise.
				if ((GameField[y][x][17] & 6) != 0) {
					combination *= (GameField[y][x][17] == 2) ? 2 : 4;
				}
				if (!SDmode) {
					deadScore += 10 * combination;
				}
				// Count the destroyed stone towards the level goal
				int stoneType = GameField[y][aroundStones[i]][15];
				if (gameType == 0) {
					if (localStonesToComplete[stoneType] > 0 && stoneType < 7) {

						localStonesToComplete[stoneType]--;
						
						if(stonesToComplete>0){

							stonesToComplete--;
							if (deviceScreenWidth < 320) {
								// Per-mille share already destroyed, using index +7 as the total.
								// For example, 3 left of 12 gives 1000-250=750, which sets the
								// height of the HUD bar that is redrawn.
								int toDestroy = ((1000) - ((1000
										* localStonesToComplete[stoneType]) / localStonesToComplete[stoneType + 7]));
								int needSetCR = mainSprites[67]
										.getSpriteInfo(7, stoneType + 1)
										* toDestroy / 1000;
								Sprite.initClipRegionArea(
										5,
										hud_offsets[8]
												+ mainSprites[67]
														.getSpriteInfo(3,
																stoneType + 1),
										hud_offsets[9]
												+ mainSprites[67]
														.getSpriteInfo(5,
																stoneType + 1)
												+ (mainSprites[67]
														.getSpriteInfo(7,
																stoneType + 1) - needSetCR),
										mainSprites[67]
												.getSpriteInfo(6, stoneType + 1),
										needSetCR);

								mainSprites[67].drawPhase(
										gameFieldFieldBackGraphics,
										hud_offsets[8],
										hud_offsets[9],
										stoneType + 1, 5);
							}
						
						}
						
						// When a type's goal reaches zero, its completed HUD frame is drawn.
						if (deviceScreenWidth < 320
								&& localStonesToComplete[stoneType] == 0) {
							mainSprites[67].drawPhase(
									gameFieldFieldBackGraphics,
									hud_offsets[8],
									hud_offsets[9],
									stoneType + 1 + 7, 0);
						}
					}
				} else if (stonesToComplete > 0 && !SDmode && stoneType != 7) {
					stonesToComplete--;
				}
			}
			GameField[y][x][5] = 16;
			if (GameField[y][x][16] != 0) {
				if (bomb || GameField[y][x][16] == 9) {
					GameField[y][aroundStones[i]][16] = 0;
				} else {
					bBonusFound = true;
					// Bonuses that do not fit in bonusesOnBoard are cleared instead of being
					// triggered.
					if (nBonuses + 2 < bonusesOnBoard.length) {
						bonusesOnBoard[nBonuses++] = x;
						bonusesOnBoard[nBonuses++] = y;
					} else {
						GameField[y][x][16] = 0;
					}
					if (GameField[y][x][16] != 1) {
						funcRef.addParticle(2, 4 | 0x40,
								x, y, 1, 10, 1, 36 + GameField[y][x][16], 0, 0);
					}
				}

			}
		}
		// Bonuses fire only after all dead stones are scored, because types 7 and 8 multiply the
		// total deadScore.
		if (bBonusFound) {
			int bonusCombination = 0;
			for (int i = 0; i < nBonuses; i += 2) {
				bonusCombination += proceedBonus(bonusesOnBoard[i],
						bonusesOnBoard[i + 1], deadScore);
			}
			deadScore += bonusCombination;
		}
		if (!bomb) {
			// The score popup is centred on the bounding box of the destroyed stones.
			int drawX = MinX + ((MaxX + STONE_WIDTH - MinX) >> 1), drawY = MinY
					+ ((MaxY + STONE_HEIGHT - MinY) >> 1);
			if (freezeCountdown != 0) {
				// During a freeze the group score is four times higher.
				deadScore *= 4;
			}
			int index=this.funcRef.setValueForFreeTextSlot(new StringBuffer( "" + deadScore));
			funcRef.addParticle(
					1, 1 | 2 | 0x20, drawX,
					drawY, 0, 0, 1 ,
					0x5e0000 | index,
					20, 0);
		}
		if (bLockedFound) {
			for (int i = 0; i < nLocked; i += 3) {
				// Locked stones are unlocked rather than destroyed. Each one gives a flat 50
				// points added directly to the score.
				GameField[lockedStones[i + 1]][lockedStones[i]][5] = 512;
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
	 * Clears the bonus before applying it, so a nested explosion cannot trigger it again.
	 */
	private int proceedBonus(int x, int y, int deadScore) {
		int[] bombCheckAround;
		int bombsPointer = 0;
		int bonusScore = 0;
		int maxBonusTimeOut = 0;
		int bonus = GameField[y][x][16];
		GameField[y][x][16] = 0;
		switch (bonus) {
		case 8:
			bonusScore = deadScore * 9;
			break;
		case 7:
			bonusScore = deadScore * 4;
			break;
		case 2:
			// Refills the step value by a share that depends on difficulty, clamped to
			// baseStepValue. For example, difficulty 1 adds a quarter here and a fifth in type 3.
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
			// Row parity selects the offset table because of the shifted rows. Type 4 uses the
			// small ring, and types 5 and 9 use the big one.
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
						&& (GameField[bombY][bombX][5] & 0x112) != 0) {
					// The timeout is stored before the pair is appended, so slot bombsPointer>>1
					// matches the pair.
					timeOutStones[bombsPointer >> 1] = bombCheckAround[i + 2];
					aroundStones[bombsPointer++] = bombX;
					aroundStones[bombsPointer++] = bombY;
				}
			}
			// Type 9 runs in SDmode, so its stones add no score and no goal progress. It also
			// skips the popup and falls through to the final return.
			bonusScore = proceedDeadStones(bombsPointer, true,
					(bonus == 9));
			GameField[aroundStones[y]][aroundStones[x]][13] = 1;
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
			// Type 6 takes the stones that checkAround selects in mode 3 instead of a fixed ring.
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

}
