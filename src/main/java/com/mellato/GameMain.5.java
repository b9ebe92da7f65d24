package com.mellato;

public class GameMain extends GameMainCommon {

	//Help variables
	public boolean rotateComplete,needCheck,inFall,switchFall,justMakeMove,needToPlaceBomb;
	public int[] aroundStones = new int[162];
	public int[] deadStones = new int[162];
	public int deadStonesPointer;
	public int fieldTopEdge,fieldLeftEdge,fieldRightEdge,fieldBottomEdge;
	public int freezeCountdown,chainCounter,scoreForLive,scoreForBonus;
	public int addictiveCounter,addictiveTimer,baseStepValue,currentStepValue;
	public int magicLastBeatColor,stonesToComplete,sdBombAppearInterval,sdBombCount;
	private long secTimer;
	private int magicHUDBlinkCounter=1;
	private int stoneToCompleteShowCounter=0;
	public int[][] spellData = {{6,3,0},{3,3,0},{2,3,0},{3,3,0},{3,3,0},{2,3,0},{2,3,0},{2,3,0},{1,3,0}};

	@Override
	protected void inGame() {
		//Back keys open the in-game menu when no window is shown
		if ((coreRef.keyCode&0x40000)!=0 || (coreRef.keyCode&0x8000)!=0) {
			if (!winRef.isActive) {
				doAction(13,0,0);
				coreRef.keyCode=0;
				return;
			}
		}
		if (winRef.isActive) winRef.processWindow();
		else {
			int i,j,k,max,aroundPos;
			funcRef.proceedParticles();
			int anim_step;
			int scoreStore=score;
			if (proceedInterLevel()) return;

			// The extra-life threshold drops by 50000 per difficulty level above 1, e.g. level 3
			// needs more than 400000 points.
			if (scoreForLive>500000-(((difficultyLevel-1)*500000)/10)) {
				lives++;
				scoreForLive=0;
				funcRef.addParticle(1, 1|0x20, deviceScreenWidth>>1,GAME_FIELD_TOP_EDGE_OFFSET-(winRasterFontSet[1].frameHeight>>1), 0,0, 1,72, 35,0);
				mainSprites[65].drawPhase(gameFieldFieldBackGraphics,hud_offsets[2],hud_offsets[3],lives<3?lives:3,0);
			}

			// Remember whether anything was falling last frame; once falling stops, needCheck
			// triggers a match scan.
			switchFall=inFall;
			inFall=false;

			//Check all stones if they are fall
			for (j=fieldBottomEdge-1; j>fieldTopEdge-1; --j) {
				// Scan columns in a random direction each row so falls are not biased toward one
				// side.
				if (coreRef.randomizator(1000)>500) for (i=fieldRightEdge-1; i>=fieldLeftEdge; --i) checkFallStone(i,j);
				else for (i=fieldLeftEdge; i<fieldRightEdge; ++i) checkFallStone(i,j);
			}

			if (!inFall&&switchFall) needCheck=true;

			// Matches are only resolved after a rotation has finished and the board has settled.
			if (rotateComplete&&needCheck) {
				aroundPos=0;
				int numberOfExploads=0;
				int aroundLength;
				int triangleID=-1;
				boolean oldCheck=justMakeMove;
				for (i=fieldTopEdge; i<fieldBottomEdge; ++i)
					for (k=fieldLeftEdge; k<fieldRightEdge; ++k)
						if (GameField[i][k][5]==2) {
							aroundLength=checkAround(k,i,0);
							if (aroundLength>2) {
								aroundPos+=aroundLength;
								// Only the first match after a player move feeds the magic chain:
								// matching the same colour twice casts its spell if charges
								// remain, and a different colour resets the chain.
								if (justMakeMove) {
									justMakeMove=false;
									int firstTriangle = GameField[i][k][15];
									if (magicLastBeatColor==firstTriangle&&spellData[magicLastBeatColor][2]>0) {
										triangleID=magicLastBeatColor;
										magicLastBeatColor=-1;
									} else
									if (magicLastBeatColor!=-1&&magicLastBeatColor!=firstTriangle) {
										magicLastBeatColor=-1;
										mainSprites[66].drawPhase(gameFieldFieldBackGraphics,hud_offsets[4],hud_offsets[5],0,0);
									} else
									if (spellData[firstTriangle][2]>0) {
										magicLastBeatColor=firstTriangle;
										magicHUDBlinkCounter=6;
									}
								}
								numberOfExploads++;
								// deadStones starts as a copy of the matched cells so chained
								// explosions can be appended after deadStonesPointer; the full
								// list is then copied back for proceedDeadStones.
								System.arraycopy(aroundStones,0,deadStones,0,aroundLength);
								deadStonesPointer=aroundLength;
								checkExplodeStones(0,aroundLength,0);
								// Cells added by checkExplodeStones beyond the first match count
								// as extra explosions at one per four array entries.
								if (deadStonesPointer>aroundLength) numberOfExploads+=(deadStonesPointer-aroundLength)/4;
								System.arraycopy(deadStones,0,aroundStones,0,deadStonesPointer);
								funcRef.addScore(proceedDeadStones(deadStonesPointer,false,false));
							}
						}

				if (aroundPos!=0) {
					if (numberOfExploads!=0) {
						chainCounter++;
						// Three quick player-made matches within the two-second window raise
						// currentStepValue by a thirtieth of baseStepValue, capped at
						// baseStepValue.
						if (oldCheck&&gameType!=2) {
							if (addictiveTimer>0) {
								if (++addictiveCounter==3) {
									if (gameType==0) currentStepValue+=baseStepValue/30;
									else
									if (gameType==1) currentStepValue+=baseStepValue/30;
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
					if (numberOfExploads>=2) {
						funcRef.addScore(numberOfExploads*1000);
						// The bonus particle index is clamped so 2 explosions map to 40 and 4 or
						// more map to 42.
						numberOfExploads-=2;
						if (numberOfExploads>2) numberOfExploads=2;
						funcRef.addParticle(3, 1, 0, 0, 0,10, 1,numberOfExploads+40, 0, 0);
					}
					if (gameType==0) stoneToCompleteShowCounter=50;
					if (triangleID!=-1) {
						if (proceedMagic(triangleID)) {
							spellData[triangleID][2]--;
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
			if (coreRef.randomizator(1000)>500) anim_step=1;
			else anim_step=0;

			proceedControls=false;

			for (k=fieldTopEdge; k<fieldBottomEdge; ++k)
				for (i=fieldLeftEdge; i<fieldRightEdge; ++i) {
					switch (GameField[k][i][5]) {
						case 1:
						case 32:
							needFillHoles=true;
							break;
						case 2:
							if (GameField[k][i][16]!=0) {
								// A type 9 bonus counts down in field 4 while not frozen and goes
								// off when it reaches zero.
								if (GameField[k][i][16]==9&&freezeCountdown==0&&--GameField[k][i][4]==0) {
									proceedBonus(i,k,0);
									if (sdBombCount>0) sdBombCount--;
									break;
								}
								if (GameField[k][i][16]==1) {
									GameField[k][i][3]=mainSprites[GameField[k][i][2]].animSpriteMulti(GameField[k][i][3], 1);
									break;
								}
								GameField[k][i][3]=mainSprites[GameField[k][i][16]+36].animSpriteMulti(GameField[k][i][3], 1);
								break;
							}

							// Idle stones play their animation once, then wait 100 to 499 frames
							// before playing it again.
							if (GameField[k][i][4]==0) {
								GameField[k][i][3]=mainSprites[GameField[k][i][2]].animSpriteMulti(GameField[k][i][3],1);
								if (GameField[k][i][3]==0) {
									GameField[k][i][4]=coreRef.randomizator(400)+100;
									GameField[k][i][2]=GameField[k][i][15];
								}
							} else GameField[k][i][4]--;
							break;
						case 16:
							GameField[k][i][3]=mainSprites[GameField[k][i][2]].animSpriteMulti(GameField[k][i][3],1);
							proceedControls=true;

							if (--GameField[k][i][13]<=0) {
								GameField[k][i][3]=0;
								int temp=3;
								// With more than 33 live particles, fewer debris particles are
								// spawned to limit the load.
								if (funcRef.aliveParticlesCount>100/3) {
									temp-=(funcRef.aliveParticlesCount-(100/3))/8+1;
									if (temp<=0&&temp>=-1) temp=1;
								}
								for (j=0; j<(temp<=1?1:2); ++j) {
									if (GameField[k][i][15]!=7) {
										int decalAdd=coreRef.randomizator(4);
										decalAdd+=(GameField[k][i][15]*4)+10;
										funcRef.addParticle(6, 64, i, k, 0,0, 2,decalAdd, 0, 0);
									} else {
										funcRef.addParticle(6, 64, i, k, 0,0, 2,7, 0, 0);
										break;
									}
								}

								j=coreRef.randomizator(3)+56;
								for (max=0; max<temp; ++max) {
									int tempInList;
									if (coreRef.randomizator(1000)>500) tempInList=4;
									else tempInList=5;
									funcRef.addParticle(tempInList, 0x10|0x40, i, k, 0, 0, 2, j, 0, 0);
								}

								funcRef.addParticle(1, 0x10|0x40, i, k, 0,0, 1,anim_step==0?55:54,0,0);

								// An exploded cell becomes a hole (state 1) and starts the falling
								// pass.
								GameField[k][i][5]=1;
								inFall=true;
							}
							break;
						// State 512 lasts one frame before the cell becomes a normal stone.
						case 512:
							GameField[k][i][5]=2;
							break;
						default:
							break;
					}
				}
			if (needFillHoles) fillHoles();
			if (!inFall&&!proceedControls&&freezeCountdown==0&&needToPlaceBomb) {
				if (addBonus(-1,-1,9)) {
					stonesToComplete+=(3-difficultyLevel)+2;
					needToPlaceBomb=false;
				}
			}

			// A bonus appears once enough points pile up, or now and then after a smaller amount;
			// when the difficulty roll fails, the counter is reset instead.
			if (scoreForBonus>(baseStepValue*50+difficultyLevel*10*50)*(gameType+1)||(scoreForBonus>(gameType+1)*1000&&coreRef.randomizator(1000)>998)) {
				if (coreRef.randomizator(1000)>(2-difficultyLevel)*150) {
					if (addBonus(-1,-1,-1)) scoreForBonus=0;
				} else scoreForBonus=0;
			}

			//Proceed control check
			if (stonesToComplete==0) {
				// The first frame after the level's target is reached has freezeCountdown at
				// 10000; it marks the matching cells with state 128 once.
				if (freezeCountdown--==10000) {
					aroundPos=searchStones(5,319,513,-1,false);
					for (j=0; j<aroundPos; j+=2) {
						GameField[aroundStones[j+1]][aroundStones[j+0]][5]=128;
					}
				}
				if (!proceedControls&&funcRef.particlesTopIndex==-1) prepareInterMode(3);
			} else {
				// Running out of steps, or of bombs in type 2, ends the level unless the spell in
				// slot 7 can still be used.
				if ((gameType!=2&&currentStepValue<=0)||(gameType==2&&sdBombCount==0)) {
					if (spellData[7][2]>0) {
						spellData[7][2]--;
						proceedMagic(7);
					} else {
						if (!proceedControls&&rotateComplete&&!inFall) {
							prepareInterMode(2);
							return;
						}
					}
				}

				proceedControls(proceedControls);

				if (freezeCountdown!=0) {
					freezeCountdown--;
					if (freezeCountdown==0&&spellData[8][2]>0) proceedMagic(8);
				}

				long tempTime = System.currentTimeMillis();
				if ((tempTime-secTimer)>=1000) {
					// Carry the overshoot past one second into the next deadline: secTimer becomes
					// 2*now-secTimer-1000, so at now=secTimer+1300 the next tick is 700 ms later.
					secTimer=tempTime-secTimer-1000+tempTime;
					if (addictiveTimer>0) addictiveTimer--;
					if (gameType==1||gameType==2) if (freezeCountdown==0) {
						if (gameType!=2) currentStepValue--;
						else {
							currentStepValue++;
							// In type 2 the step counter goes up each second, and a bomb is
							// requested every sdBombAppearInterval seconds.
							if (currentStepValue%sdBombAppearInterval==0) {
								needToPlaceBomb=true;
							}
						}
					}
				}
				if (score!=scoreStore) {
					scoreForBonus+=score-scoreStore;
					scoreForLive+=score-scoreStore;
				}
			}
		}
	}

	private boolean isPointInsideTriangle(int x,int y,int x1,int y1,int x2,int y2,int posX,int posY) {
		boolean pos1,pos2,pos3;
		// Each test is the sign of a cross product for one edge; the point is inside only when all
		// three signs agree, so either winding order works and points on an edge count as outside.
		pos1=((posX-x)*(y-y1)+(posY-y)*(x1-x))>0;
		pos2=((posX-x1)*(y1-y2)+(posY-y1)*(x2-x1))>0;
		pos3=((posX-x2)*(y2-y)+(posY-y2)*(x-x2))>0;
		return pos1==pos2&&pos2==pos3;
	}

}
