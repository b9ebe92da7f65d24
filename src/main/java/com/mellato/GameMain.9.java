package com.mellato;

import com.mellato.core.Window;
import com.mellato.core.Wrappers.TrantorGraphics;

/**
 * Main game class.
 */
public class GameMain extends GameMainCommon {

	public int magicLastBeatColor;
	private int magicHUDBlinkCounter = 1;
	private int magicShopHelpIndex = 0;

	public int bluePearlsCounter = 0;

	// spell data per spell: [0] is the value shown in the shop list, [2] > 0 marks the spell on the HUD
	public int[][] spellData = {
	{ 6, 3, 0 },
	{ 3, 3, 0 },
	{ 2, 3, 0 },
	{ 3, 3, 0 },
	{ 3, 3, 0 },
	{ 2, 3, 0 },
	{ 2, 3, 0 },
	{ 2, 3, 0 },
	{ 1, 3, 0 } };

	@Override
	public void drawWindowCustomElementsAfter(Window wind, TrantorGraphics g)
	{
		switch (wind.windowIndex)
		{
			case 19:
			{

				// Draw the available pearls count
				funcRef.drawNumberString(deviceScreenWidth / 2 + mainSprites[87].frameWidth, wind.winYPos + WINDOW_FRAME_HEIGHT_SHOP / 2, bluePearlsCounter, 1, 1 | 2);

				int spellXpos = wind.currentInnerWinXpos + mainSprites[60].frameWidth + (mainSprites[60].frameWidth >> 1) + 1 + mainSprites[92].frameWidth;

				int yPos = winRef.innerWinYPos + (wind.fontHeight >> 1) - 1;

				// Handle pointer (for selecting help string to show)
				int w = winRef.curLineIndex + winRef.winHeightInLines;

				// Clamp to the total line count so that the last page of a scrolled list never
				// reads past the spell rows.
				if (w >= winRef.winTotalHeightLines)
				{
					w = winRef.winTotalHeightLines;
				}
				int indx;
				for (int i = winRef.curLineIndex; i < w; i++)
				{
					// The pointer only selects a help line when it lies inside the inner window
					// and within half a font height of this row's center.
					if (pointerX > winRef.innerWinXPos && pointerX < winRef.innerWinXPos + winRef.innerWinWidth && pointerY > yPos - (wind.fontHeight >> 1) && pointerY < yPos + (wind.fontHeight >> 1))
					{
						indx = i;
						// help index depends on the game type for the last lines
						if (indx >= 7)
						{
							if (gameType == 0 && indx == 7)
							{
								indx = 8;
							}
							else if (gameType == 0 || gameType == 1 && indx == 8 || gameType == 2)
							{
								indx = 9;
							}
						}
						if (magicShopHelpIndex != indx)
						{
							magicShopHelpIndex = indx;
						}
					}
					// Writes the spell's shop value into the end of a reused text buffer before
					// drawing it, so this buffer is overwritten on every row.
					coreRef.convertNumberToString(textItems[53], spellData[i][0], textItems[53].length() - 1, 1);
					coreRef.drawString(g, mainSprites[87], spellXpos, yPos, textItems[53], 0, 16777215, 1 | 2);
					yPos += winRef.fontHeight;
				}

				// The help text for the last selected row is drawn centered in the space between
				// the window's bottom edge and the screen bottom.
				coreRef.drawString(g, mainSprites[87], deviceScreenWidth / 2, deviceScreenHeight - (deviceScreenHeight - (wind.winYPos + wind.winHeightPx + mainSprites[72].getSpriteInfo(7, 4)) >> 1), textItems[56 + magicShopHelpIndex], 0, 16777215, 1 | 2);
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

						int buttonXpos = symbolXpos + (winRasterFontSet[0].frameWidth - mainSprites[93].frameWidth * 2 >> 1);
						int buttonYpos = symbolYpos + (winRasterFontSet[0].frameHeight - mainSprites[93].frameHeight >> 1);

						mainSprites[93].drawPhase(g, buttonXpos, buttonYpos, 0, -1);
						mainSprites[93].drawPhase(g, buttonXpos + mainSprites[93].frameWidth, buttonYpos, 2, -1);

						ch -= 32;

						// Symbols are stored from ASCII space on, so subtracting 32 gives the font
						// frame index; a character below space would give a negative frame.
						winRasterFontSet[0].drawPhase(g, symbolXpos + (winRasterFontSet[0].frameWidth - winRasterFontSet[0].getSpriteInfo(6, ch) >> 1), symbolYpos, ch, -1);
					}

				}

				int nameWidth = coreRef.drawString(g, mainSprites[86], deviceScreenWidth >> 1, inputStringY, textItems[117], 0, 16777215, 1 | 2);

				coreRef.drawString(g, mainSprites[87], (deviceScreenWidth - nameWidth >> 1) - mainSprites[56].frameWidth, inputStringY, textItems[104], 0, 16777215, 1 | 2);
				coreRef.drawString(g, mainSprites[87], (deviceScreenWidth + nameWidth >> 1) + mainSprites[56].frameWidth, inputStringY, textItems[104], 0, 16777215, 1 | 2);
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
		// '#' means no symbol was chosen this frame, '[' deletes one character and '\\' toggles
		// the letter case.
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
						// The hit box is the drawn button shifted left and up by half a grid gap
						// and widened by half a gap, so taps between buttons still land on one.
						buttonXpos = symbolGridStartX + symbolGapX * j + (winRasterFontSet[0].frameWidth - mainSprites[93].frameWidth * 2 >> 1) + mainSprites[93].getSpriteInfo(3, 0) + mainSprites[93].frameWidth / 2 - symbolGapX / 2;
						buttonYpos = symbolGridStartY + symbolGapY * i + (winRasterFontSet[0].frameHeight - mainSprites[93].frameHeight >> 1) + mainSprites[93].frameHeight / 2 - symbolGapY / 2;
						if (tapStatus == TAP_STATUS_TAP)
						{

							if (tapX > buttonXpos && tapX < buttonXpos + mainSprites[93].frameWidth + symbolGapX / 2 && tapY > buttonYpos && tapY < buttonYpos + mainSprites[93].frameHeight + symbolGapY / 2)
							{
								inputTextCursorOffset = i * 6 + j;
								ch = string.charAt(inputTextCursorOffset);
								// The tap is consumed here, so one tap selects at most one symbol
								// even if hit boxes overlap.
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
				// Moving up wraps from the first row to the same column in the last row; when that
				// cell lies past the string's end, it steps back one row.
				inputTextCursorOffset -= 6;
				if (inputTextCursorOffset < 0)
				{
					inputTextCursorOffset = oldInputTextCursorOffset + (gridRowNumber - 1) * 6;
					if (inputTextCursorOffset > string.length())
					{
						inputTextCursorOffset -= 6;
					}
				}
				coreRef.keyCode = 0;
			}
			if ((coreRef.keyCode & 2) == 2 || (coreRef.keyCode & 0x1000) == 0x1000)
			{
				inputTextCursorOffset += 6;
				if (inputTextCursorOffset >= string.length())
				{
					// Moving down past the end wraps to the same column in the first row, for
					// example offset 40 in a 38-symbol grid gives 4.
					inputTextCursorOffset = inputTextCursorOffset % 6;
				}
				coreRef.keyCode = 0;
			}
			if ((coreRef.keyCode & 8) == 8 || (coreRef.keyCode & 0x400) == 0x400)
			{

				inputTextCursorOffset++;

				// Moving right off the last column wraps to the start of the same row, and past
				// the string's end it wraps to the start of the last row.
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
				// Moving left from the first column wraps to the row's last cell, clamped to the
				// final symbol on a short last row.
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
			// Appending is allowed while the length is at most maxInputTextLength, so the name can
			// reach one character over that limit.
			if (textItems[117].length() <= maxInputTextLength)
			{
				textItems[117].append(ch);
			}
		}
	}

	private void drawMagicHUD(boolean completeRedraw)
	{
		// ------------------ handle HUD magy elements drawing
		if (completeRedraw)
		{
			// On narrow screens, the spell frames are drawn into the back buffer only on a full
			// redraw; on wide screens they are drawn every call into the canvas instead.
			if (deviceScreenWidth < 320)
			{
				mainSprites[66].drawPhase(gameFieldFieldBackGraphics, hud_offsets[4], hud_offsets[5], 1, 0);
				for (int i = 0; i < 7; i++)
				{
					int magiFrame = i + 2;
					if (spellData[i][2] > 0)
					{
						mainSprites[66].drawPhase(gameFieldFieldBackGraphics, hud_offsets[4], hud_offsets[5], magiFrame, 0);
					}
				}
			}
			else
			{
				// draw "background" frame
				mainSprites[66].drawPhase(gameFieldFieldBackGraphics, hud_offsets[4], hud_offsets[5], 0, 0);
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
					mainSprites[magicLastBeatColor + 0].drawPhase(gameFieldFieldBackGraphics, hud_offsets[6], hud_offsets[7], 0, 0);
				}
				// off
				else if (magicHUDBlinkCounter == 3)
				{
					mainSprites[66].drawPhase(gameFieldFieldBackGraphics, hud_offsets[4], hud_offsets[5], 0, 0);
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
				int magiFrame = i + 2;
				if (spellData[i][2] > 0)
				{
					mainSprites[66].drawPhase(canvasGraphics, hud_offsets[4], hud_offsets[5], magiFrame, 0);
				}
			}
		}
		// -------- END of HUD magy elements drawing -----------
	}
    
}
