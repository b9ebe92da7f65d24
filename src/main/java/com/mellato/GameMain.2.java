package com.mellato;

import android.content.Intent;
import android.net.Uri;
import com.mellato.core.Window;
import com.mellato.core.Wrappers.TrantorGraphics;
import com.mellato.core.Wrappers.TrantorImage;

public class GameMain extends GameMainCommon {

	private int magicShopHelpIndex = 0;

	public int bluePearlsCounter = 0;

	// per spell: price in blue pearls, maximum count, bought count
	public int spellData[][] =
	{
			{ 6, 3, 0 },
			{ 3, 3, 0 },
			{ 2, 3, 0 },

			{ 3, 3, 0 },
			{ 3, 3, 0 },
			{ 2, 3, 0 },

			{ 2, 3, 0 },
			{ 2, 3, 0 },
			{ 1, 3, 0 }};


	@Override
	public boolean doAction(int actionId, int actionParam, int actionParam2) {
		// high 16 bits of actionParam carry the direction, low 16 bits the type
		int actionDirection = (actionParam & 0xffff0000) >> 16;
		int gType = actionParam & 0x0000ffff;
		coreRef.keyCode = 0;
		coreRef.holdKeyStore = 0;
		coreRef.holdKeyCode = 0;
		coreRef.holdKeyCounter = 10;
		coreRef.tempKeyStore = 0;
		coreRef.pressedKey = 0;

		switch (actionId) {
		case 1:
			if (gType == 2) {
				if (soundRef != null)
					soundRef.playSound(0, -1);
			}
			winRef.initWindow(gType);
			break;
		case 2:
			winRef.isActive = false;
			if (loopMode == 4) {
				coreRef.delayRepeatMode = true;
				if (optionsData[16][0] != 1) currentTouchButtonSet = 0; else
					currentTouchButtonSet = 1;
				resetTouchVars();
			}
			break;
		case 3:
			if (gType == 0) {
				clearScreen = true;
				stillWorkFlag = false;
			}
			break;
		case 5:
			startLevel[gameType] = 0;
			for (int i = 0; i < 6; i++) {
				coreRef.convertNumberToString(languageItems[i][gameType+20], startLevel[gameType]+1, 0, 0);
			}
			gotNewHighScore = false;
			if (score > highScores[gameType]) {
				highScores[gameType] = score;
				gotNewHighScore = true;
				uploadDoneFlag = (uploadDoneFlag & 7) | (1 << gameType);
				hiddenLineData[8] = uploadDoneFlag != 0 ? 1 : 0;
				for (int i = 0; i < 6; i++) {
					languageItems[i][104] = new StringBuffer(languageItems[i][18].toString());
					coreRef.convertNumberToString(languageItems[i][104], score, 0, 0);
				}
				winRef.initWindow(15);
			} else {
				doAction(20, 0, 0);
			}
			break;
		case 8:
			if (soundRef != null) {
				if (gType == 99) { //Music ON
					soundRef.isActive = true;
					soundRef.playSound(0, -1);
					optionsData[0][0] = 1;
				} else { //MUSIC OFF
					soundRef.isActive = false;
					optionsData[0][0] = 0;
				}
			}
			winRef.initWindow(2);
			break;
		case 9:
			winRef.initWindow(-1);
			break;
		case 18:
			continueMode = false;
			hiddenLineData[0] = 0;
		case 11:
			if (continueMode) {
				winRef.initWindow(11);
			} else {
				loadGameState = false;
				winRef.initWindow(0);
			}
			break;
		case 12:
			soundRef.stopSound(false);
			winRef.isActive = false;
			if ((!continueAfterLoadConfig) && (gType != 1)) {
				modePrepare(4);
				doAction(14, 0, 0);
				soundRef.playSound(1, -1);
			} else {
				if (gType == 1) {
					setInitialGameData();
				}
				continueAfterLoadConfig = false;
				continueMode = true;
				hiddenLineData[0] = 1;
				modePrepare(3);
			}
			break;
		case 13:
			soundRef.stopSound(true);
			isPaused = true;
			winRef.initWindow(12);
			break;
		case 14:
			isPaused = false;
			winRef.isActive = false;
			if (loopMode == 4) {
				coreRef.delayRepeatMode = true;
				coreRef.keyCode = 0;
			}
			soundRef.playSound(1, -1);
			if (optionsData[16][0] != 1) currentTouchButtonSet = 0; else
				currentTouchButtonSet = 1;
			resetTouchVars();
			break;
		case 15:
			clearScreen = true;
			stillWorkFlag = false;
			break;
		case 16:
			try {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
						Uri.parse(MORE_GAMES_LINK));
				JewelTowersDeluxe.getInstance().startActivity(browserIntent);
				return true;
			} catch (Exception e) {
				doAction(16, 2, 0);
				break;
			}
		case 17:
			if (optionsData[0][0] != 0) {
				soundRef.isActive = true;
				if (loopMode == 2) soundRef.playSound(0, -1);
			} else {
				soundRef.stopSound(true);
				soundRef.isActive = false;
			}
			break;						
		case 19:
			winRef.initWindow(2);
			modePrepare(2);
			soundRef.playSound(0, -1);
			break;
		case 20:
			StringBuffer highScoresStr = new StringBuffer();
			highScoresStr.append(textItems[15]);
			for (int hc = 0; hc < highScores.length; hc++) {
				textItems[104] = new StringBuffer();
				coreRef.convertNumberToString(textItems[104], highScores[hc], 0, 0);
				highScoresStr.append("\n\n" + textItems[hc + 30] + "\n" + textItems[104]);
			}
			textItems[windowPropSet[7][0]] = highScoresStr;
			winRef.initWindow(7);
			break;
		case 21:
			if (gotNewHighScore) {
				modePrepare(2);
				doAction(20, 0, 0);
			} else {
				doAction(19, 1, 0);
			}
			break;
		case 22:
			currentLevel++;
			if (currentLevel == 50) {
				soundRef.stopSound(false);
				currentLevel = 0;
				hiddenLineData[0] = 0;
				continueMode = false;

				gameFieldFieldBackGraphics.setClip(0, 0, deviceScreenWidth, deviceScreenHeight);
				try {
					splashRef = TrantorImage.createImage(assetsSizeFolder + "/w.png");
					gameFieldFieldBackGraphics.drawImage(splashRef, (gameFieldBackGround.getWidth()-splashRef.getWidth()) / 2, (gameFieldBackGround.getHeight()-splashRef.getHeight()) / 2, TrantorGraphics.TOP|TrantorGraphics.LEFT);
					splashRef = null;
					System.gc();
					Thread.yield();
				} catch (Exception e) {
					gameFieldFieldBackGraphics.fillRect(0, 0, deviceScreenWidth, deviceScreenHeight);
					splashRef = null;
				}

				winRef.initWindow(17);
				modePrepare(2);
				break;
			}
			startLevel[gameType] = currentLevel;
			for (int i = 0; i < 6; i++) {
				coreRef.convertNumberToString(languageItems[i][gameType+20], startLevel[gameType]+1, 0, 0);
			}
			if (currentLevel > topUnlockedLevel[gameType]) topUnlockedLevel[gameType] = currentLevel;
			modePrepare(3);
			if (!GameMainFunc.getInstance().checkInternetConnection()) {							
				JewelTowersDeluxe.getInstance().mDialogHandler.sendEmptyMessage(1);						
			}
			break;
		case 23:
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
		case 24:
			gameType = gType;
			soundRef.stopSound(false);
			winRef.isActive = false;
			continueMode = true;
			hiddenLineData[0] = 1;

			difficultyLevel = 2 - optionsData[15][0];					

			currentLevel = startLevel[gameType];
			setInitialGameData();

			modePrepare(3);
			break;
		case 25:
			winRef.isActive = false;
			initGame();
			continueMode = true;
			modePrepare(4);
			soundRef.playSound(1, -1);
			break;
		case 26:
			lives--;
			soundRef.stopSound(false);
			if (lives == 0) {
				hiddenLineData[0] = 0;
				continueMode = false;
				modePrepare(2);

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
					hiddenLineData[8] = uploadDoneFlag != 0 ? 1 : 0;
					winRef.initWindow(15);
				} else {
					winRef.initWindow(14);
				}
				return true;
			} else {
				modePrepare(3);
			}
			break;
		case 27:
			if (actionDirection == 2) {
				if (spellData[gType][2] > 0) {
					spellData[gType][2]--;
					bluePearlsCounter += spellData[gType][0];
				} else return false;
			} else {
				if ((bluePearlsCounter < spellData[gType][0]) || (spellData[gType][2] >= spellData[gType][1])) return false;
				spellData[gType][2]++;
				bluePearlsCounter -= spellData[gType][0];
			}
			break;
		case 28:
			int showShopStep;
			if (optionsData[5][0] == 0) {
				showShopStep = 1;
			} else if (optionsData[5][0] == 1){
				showShopStep = 3;
			} else {
				showShopStep = 5;
			}
			bluePearlsCounter++;
			if ((((currentLevel+1) < 50) && (((currentLevel+1)%showShopStep) == 0)) && (bluePearlsCounter >= 2)) {
				magicShopHelpIndex = 0;
				modePrepare(5);
			} else {
				doAction(22, 0, 0);
			}
			break;
		case 29:
			windowPropSet[10][0] = 75 + gType;
			winRef.initWindow(10);
			break;
		case 30:
			if (gType == 0) {
				if (onlineScoreRef.isPreAutorized | onlineScoreRef.isAutorized) {
					winRef.initWindow(21);				
				} else {
					funcRef.saveConfig(onlineScoreRef.userLogin, false);
					winRef.initWindow(20);
				}
			} else {
				if ((gType == 1) || (gType == 2)) { 
					for (int i = 0; i < 6; i++) {
						onlineScoreRef.userLogin = languageItems[i][114].toString();
						onlineScoreRef.userPassword = languageItems[i][115].toString();
					}					
					modeAfterWaitComplete = 2;
					modePrepare(7);
					if (requestActionAfterAuth != -1) {
						requestStringAfterAuth += "&aa=" + (gType == 1 ? 0 : 1);
						onlineScoreRef.doHTTPAction(requestActionAfterAuth, requestOptionAfterAuth, requestStringAfterAuth);
					} else {
						doActionAfterRequest = 30;
						doActionAfterRequestOption = 0;
						doActionAfterRequestError = 30;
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
						hiddenLineData[6] = 1;
						for (int i = 0; i < 6; i++) {
							languageItems[i][114] = new StringBuffer("DEFAULTUSER");
							languageItems[i][115] = new StringBuffer("DEFAULTUSER");
							languageItems[i][116] = new StringBuffer("*******");
						}
						setInitialGameData();
						funcRef.loadConfig(onlineScoreRef.userLogin);
						if (soundRef.isActive) soundRef.playSound(0, -1); else
							soundRef.stopSound(true);
						doAction(30, 0, 1);
					} else
						if (gType == 4) {
							onlineScoreRef.userLogin = "DEFAULTUSER";
							onlineScoreRef.userPassword = "DEFAULTUSER_PASSWORD";
							winRef.initWindow(2);
						}
			}
			break;
		case 31: {
			String requestString;
			if (gType == 0) {
				requestString = "&gid=5&score=" + gameType + ":" + score;
			} else {
				if (gType == 1) {
					doAction(35, doActionAfterRequestErrorOption, 0);
					break;
				}
				// send every high score that is not uploaded yet
				requestString = "&gid=5&score=";
				for (int i = 0; i < 3; i++) {
					if ((uploadDoneFlag & (1 << i)) != 0) requestString += i + ":" + highScores[i] + "#";
				}
			}
			doActionAfterRequest = 35;
			doActionAfterRequestOption = gType;
			doActionAfterRequestError = 35;
			if (gType == 0) {
				doActionAfterRequestErrorOption = 1;
			} else if (gType == 3) {
				doActionAfterRequestErrorOption = 4;
				hiddenLineData[9] = 0;
			} else if (gType == 5) {
				doActionAfterRequestErrorOption = 6;
				hiddenLineData[9] = 1;
			}
			hiddenLineData[7] = 1;
			if (onlineScoreRef.isPreAutorized | onlineScoreRef.isAutorized) {
				hiddenLineData[7] = 0;
				modePrepare(7);
				onlineScoreRef.doHTTPAction(3, gType, requestString);
			} else {
				requestActionAfterAuth = 3;
				requestOptionAfterAuth = gType;
				requestStringAfterAuth = requestString;
				winRef.initWindow(20);
			}
			break;
		}
		case 32:
			doAction(1, (uploadDoneFlag != 0 ? 24 : 4), 0);
			break;
		case 33:
			try {
				String baseAddr = "http://games.example/en/login/";						
				baseAddr += onlineScoreRef.userLogin + "/" + onlineScoreRef.userPassword + "/";

				Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
						Uri.parse(baseAddr));
				JewelTowersDeluxe.getInstance().startActivity(browserIntent);
				return true;
			} catch (Exception e) {
				break;
			}
		case 34:
			if (gType == 0) {
				try {
					String fbAddr = "http://games.example/en/hall_of_fame/jeweltowersdeluxe/";
					if (actionParam2 == 2) fbAddr += gameType + "/0/" + highScoresLastRecordId[gameType] + "/";

					Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
							Uri.parse(fbAddr));
					JewelTowersDeluxe.getInstance().startActivity(browserIntent);
				} catch (Exception e) {
				}
			}
			if (actionParam2 == 1) {
				winRef.initWindow(21);
				modePrepare(2);
			} else if (actionParam2 == 2) {
				if (lives == 0) {
					winRef.initWindow(14);
				} else {
					doAction(20, 0, 0);
				}
			} else if (actionParam2 == 3) {
				doAction(15, 0, 0);
			}
			break;
		case 35:
			hiddenLineData[7] = 0;
			if (gType == 0) {
				showNotificationWindow(130, 99, 0, false);
			} else
				if (gType == 4) {
					doAction(15, 0, 0);
				} else
					if (gType == 3) {
						showNotificationWindow(134, 99, 0, false);
					} else
						if (gType == 1) {
							if (lives == 0) {
								winRef.initWindow(14);
							} else {
								doAction(20, 0, 0);
							}
						} else
							if (gType == 5) {
								showNotificationWindow(134, 99, 0, false);
							} else if (gType == 6) {
								winRef.initWindow(21);
								modePrepare(2);
							}
			break;
		case 96:
			currentLanguage = gType;
			textItems = languageItems[currentLanguage];
			if (firstLaunch) {
				windowPropSet[25][6] = 1;
				windowPropSet[25][7] = 3;
				if(soundRef != null) {
					winRef = new Window(1, GameMain.this); 
				} else {
					winRef = new Window(2, GameMain.this);
				}
				firstLaunch = false;
			} else {
				winRef.initWindow(3);
			}
			break;
		case 97:
			targetTextItemSlot = gType;
			maxInputTextLength = actionParam2;
			modePrepare(6);
			if ((targetTextItemSlot == 0) && (textItems[114].length() < 11)) {
				for (int languageIndex = 0; languageIndex < 6; languageIndex++) {
					languageItems[languageIndex][117].append(textItems[114]);
				}
			}
			break;
		case 98:
			if (gType != 99) {
				if (targetTextItemSlot == 0) {
					StringBuffer tmpArray = new StringBuffer(textItems[117].toString());
					for (int languageIndex = 0; languageIndex < 6; languageIndex++) {
						languageItems[languageIndex][114] = tmpArray;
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
			winRef.initWindow(20);
			modePrepare(2);
			break;
		default:
			break;
		}
		clearScreen = true;

		return true;
	}

	@Override
	public void doActionAfterServerAnswer() {
		if (onlineScoreRef.currentRequestType == 0) {
			if (onlineScoreRef.lastErrorCode == -1) {
				if (!onlineScoreRef.isAutorized && !onlineScoreRef.isPreAutorized || onlineScoreRef.lastActionId == 0 || onlineScoreRef.lastActionId == 1) {
					onlineScoreRef.isAutorized = true;
					hiddenLineData[6] = 0;
					setInitialGameData();
					funcRef.loadConfig(onlineScoreRef.userLogin);
					if (soundRef.isActive) soundRef.playSound(0, -1); else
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
					hiddenLineData[6] = 1;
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

}
