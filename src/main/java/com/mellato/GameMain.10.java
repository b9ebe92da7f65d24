package com.mellato;

import com.mellato.core.Sprite;

public class GameMain extends GameMainCommon
{

    public int sdBombCount, baseStepValue, localStonesToComplete[] = new int[14], stonesToComplete, levelStonesToComplete, currentStepValue;

    public int levelInterMode = -1;
    private int stoneToCompleteShowCounter = 0;

    // Draws the heads-up display: stone counters, step value, bomb count, score and lives.
    private void drawHUD()
    {
	if (levelInterMode == 0) {
	    drawMagicHUD(false);
	}
	if (gameType == 0) {
	    if (deviceScreenWidth >= 320) {
		// localStonesToComplete holds remaining counts in 0..6 and totals in 7..13
		for (int stoneIndex = 0; stoneIndex < 7; stoneIndex++) {
		    if (localStonesToComplete[stoneIndex] != 0) {
			mainSprites[67].drawPhase(canvasGraphics, hud_offsets[8], hud_offsets[9], stoneIndex + 1 + 8, 0);
			// Fill is in thousandths of the full bar height: 3 of 12 stones remaining gives 1000 -
			// 3000/12 = 750, three quarters filled. A zero total at index+7 would throw here.
			int yFillValue = 1000
				- localStonesToComplete[stoneIndex] * 1000 / localStonesToComplete[stoneIndex + 7];
			// Scaling height by the fill before dividing keeps integer precision; height 40 at 750
			// gives a 30 pixel fill.
			int fillY = mainSprites[67].getSpriteInfo(7, stoneIndex + 1) * yFillValue / 1000;
			// The clip starts below the stone's top by the unfilled part, so the fill grows upward
			// from the bottom edge.
			Sprite.initClipRegionArea(5, hud_offsets[8] + mainSprites[67].getSpriteInfo(3, stoneIndex + 1),
				hud_offsets[9] + mainSprites[67].getSpriteInfo(5, stoneIndex + 1)
					+ (mainSprites[67].getSpriteInfo(7, stoneIndex + 1) - fillY),
				mainSprites[67].getSpriteInfo(6, stoneIndex + 1), fillY);
			mainSprites[67].drawPhase(canvasGraphics, hud_offsets[8], hud_offsets[9], stoneIndex + 1, 5);
		    } else {
			// Completed stones use the phase block offset by 16; ones still in progress draw their
			// outline from the block offset by 8, then the clipped fill.
			mainSprites[67].drawPhase(canvasGraphics, hud_offsets[8], hud_offsets[9], stoneIndex + 1 + 16, 0);
		    }
		}
	    }
	    // Counts show only while the counter is positive; it does not count down while the window
	    // is active, so a dialog does not use up the display time.
	    if (stoneToCompleteShowCounter > 0) {
		for (int i = 0; i < 7; i++) {
		    int cX = hud_offsets[8] + mainSprites[67].getSpriteInfo(3, i + 1)
			    + (mainSprites[67].getSpriteInfo(6, i + 1) >> 1);
		    int cY = hud_offsets[9] + mainSprites[67].getSpriteInfo(5, i + 1)
			    + (mainSprites[67].getSpriteInfo(7, i + 1) >> 1);
		    if (localStonesToComplete[i] != 0) {
			funcRef.drawNumberString(cX, cY, localStonesToComplete[i], 1, 1 | 2);
		    }
		}
		if (deviceScreenWidth < 320) {
		    funcRef.drawNumberString(hud_offsets[8] + (mainSprites[67].frameWidth >> 1),
			    hud_offsets[9] + (mainSprites[67].frameHeight >> 1), stonesToComplete, 1, 1 | 2);
		} else {
		    funcRef.drawNumberString(hud_offsets[8] + (mainSprites[67].frameWidth >> 1),
			    hud_offsets[9] + (mainSprites[67].frameHeight >> 1), stonesToComplete, 0, 1 | 2);
		}
		if (!winRef.isActive) {
		    stoneToCompleteShowCounter--;
		}
	    }
	} else if (gameType == 1) {
	    if (deviceScreenWidth >= 320) {
		int yFillValue = 1000;
		// A zero level total skips the division and draws the bar as full.
		if (levelStonesToComplete != 0) {
		    yFillValue = 1000 - stonesToComplete * 1000 / levelStonesToComplete;
		}
		int fillY = mainSprites[67].getSpriteInfo(7, 0) * yFillValue / 1000;
		Sprite.initClipRegionArea(5, hud_offsets[8] + mainSprites[67].getSpriteInfo(3, 0),
			hud_offsets[9] + mainSprites[67].getSpriteInfo(5, 0)
				+ (mainSprites[67].getSpriteInfo(7, 0) - fillY),
			mainSprites[67].getSpriteInfo(6, 0), fillY);
		mainSprites[67].drawPhase(canvasGraphics, hud_offsets[8], hud_offsets[9], 0, 5);
		funcRef.drawNumberString(hud_offsets[16], hud_offsets[17], stonesToComplete, 0, 1 | 2);
	    } else {
		funcRef.drawNumberString(hud_offsets[16], hud_offsets[17], stonesToComplete, 1, 1 | 2);
	    }
	} else if (gameType == 2) {
	    if (deviceScreenWidth >= 320) {
		int yFillValue = 1000;
		if (levelStonesToComplete != 0) {
		    yFillValue = 1000 - stonesToComplete * 1000 / levelStonesToComplete;
		}
		int fillY = mainSprites[67].getSpriteInfo(7, 0) * yFillValue / 1000;
		Sprite.initClipRegionArea(5, hud_offsets[8] + mainSprites[67].getSpriteInfo(3, 0),
			hud_offsets[9] + mainSprites[67].getSpriteInfo(5, 0)
				+ (mainSprites[67].getSpriteInfo(7, 0) - fillY),
			mainSprites[67].getSpriteInfo(6, 0), fillY);
		mainSprites[67].drawPhase(canvasGraphics, hud_offsets[8], hud_offsets[9], 0, 5);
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
	if (gameType != 2) {
	    if (deviceScreenWidth < 320) {
		// Negative step values clamp to zero, making the offset the full width; a zero
		// baseStepValue throws. With width 60 and 25 of 100 steps left, the offset is 60 -
		// 60*25/100 = 45.
		int currentOffset = mainSprites[64].getSpriteInfo(6, 3) - mainSprites[64].getSpriteInfo(6, 3)
			* ((currentStepValue < 0 ? 0 : currentStepValue) * 100 / baseStepValue) / 100;
		// The bar is drawn shifted left by the offset, then the frame on top, so the bar shrinks
		// as steps run out.
		mainSprites[64].drawPhase(canvasGraphics, hud_offsets[0] - currentOffset, hud_offsets[1], 3, 3);
		mainSprites[64].drawPhase(canvasGraphics, hud_offsets[0], hud_offsets[1], 2, 0);
	    } else {
		// Shares the bomb count position, which only the third game type uses, so the two never
		// overlap.
		funcRef.drawNumberString(hud_offsets[20], hud_offsets[21],
			currentStepValue >= 0 ? currentStepValue : 0, 0, 1 | 2);
	    }
	}

	// Lives
	funcRef.drawNumberString(hud_offsets[2] - mainSprites[65].frameWidth / 4,
		hud_offsets[3] + mainSprites[65].frameHeight / 2, lives, 0, 1 | 2);
    }
}
