/*
 * Runs a fixed pool of packed-integer particles and a set of game helpers that read and write the
 * shared GameMain state. A particle's life follows a set order: addParticle claims a free row and
 * customParticleInit seeds it by type. Each frame, proceedParticles counts down its delay, moves
 * it through proceedParticle, animates it, and retires it on timeout, last frame or leaving its
 * clip region; drawParticles paints rows whose delay has run out. Text particles borrow ten text
 * slots, 104 to 113, that are shared with setValueForFreeTextSlot. loadConfig and saveConfig keep
 * a profile in SharedPreferences under keys prefixed by the profile name, and loadConfig calls
 * saveConfig to create a profile that has no stored login.
 */
package com.mellato;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.mellato.core.Core;
import com.mellato.core.OnlineScore;
import com.mellato.core.Sprite;
import com.mellato.core.Wrappers.TrantorGraphics;

public class GameMainFunc
 {
	/**
	 * Particle kinds stored in the PARTICLE_TYPE column; 0 marks a free row, and
	 * customParticleInit and proceedParticle pick their per-type branch from the other values.
	 */
	public final static int PRTCL_TYPE_NOT_ACTIVE                   = 0;
	public final static int PRTCL_TYPE_LINEAR                       = 1;
	public final static int PRTCL_TYPE_CUSTOM_SCORE_BONUS           = 2;
	public final static int PRTCL_TYPE_CUSTOM_COMBO_SPIRAL          = 3;
	public final static int PRTCL_TYPE_CUSTOM_STARS_1               = 4;
	public final static int PRTCL_TYPE_CUSTOM_STARS_2               = 5;
	public final static int PRTCL_TYPE_CUSTOM_SPLINTER              = 6;
	/**
	 * Bit flags that are OR-ed together into the PARTICLE_CONTROL_FLAGS column; each one is a
	 * distinct power of two, so they combine without clashing.
	 */
	public final static int PRTCL_FLAG_TEXT_STRING_TYPE             = 1;
	public final static int PRTCL_FLAG_CLEAR_TEXT_SLOT_AT_END       = 2;
	public final static int PRTCL_FLAG_WITHOUT_ANIMATION            = 4;
	public final static int PRTCL_FLAG_REVERSE_ANIMATION            = 8;
	public final static int PRTCL_FLAG_PLAY_TILL_LAST_FRAME         = 16;
	public final static int PRTCL_FLAG_PLAY_TILL_TIME_OUT           = 32;
	public final static int PRTCL_FLAG_CALC_ABS_POS_FROM_CELL       = 64;
	/**
	 * Size of the pool. addParticle returns -1 once all 100 rows are active.
	 */
	public final static int PARTICLE_TOTAL_NUMBER                   = 100;
	/**
	 * Column count of one particle row; the constants that follow are the column indices inside
	 * that row.
	 */
	public final static int PARTICLE_ARRAY_STEP_SIZE                = 14;
	public final static int PARTICLE_TYPE                           = 0;
	public final static int PARTICLE_CONTROL_FLAGS                  = 1;
	public final static int PARTICLE_ANCHOR_X                       = 2;
	public final static int PARTICLE_ANCHOR_Y                       = 3;
	public final static int PARTICLE_SCREEN_X                       = 4;
	public final static int PARTICLE_SCREEN_Y                       = 5;
	/**
	 * Columns 6 and 7 hold a per-frame velocity for linear and star-2 particles, but packed
	 * per-type parameters for the custom types (see customParticleInit).
	 */
	public final static int PARTICLE_DELTA_X_OR_PARAM_1             = 6;
	public final static int PARTICLE_DELTA_Y_OR_PARAM_2             = 7;
	public final static int PARTICLE_CLIP_REGION_INDEX              = 8;
	public final static int PARTICLE_SPRITE_OR_TEXT_INDEX           = 9;
	public final static int PARTICLE_ANIM_FRAME_OR_FONT_ID          = 10;
	public final static int PARTICLE_WIDTH_HEIGHT                   = 11;
											// up 16 bits width,below 16 bits height
	public final static int PARTICLE_PARAM_3_OR_COUNTER_1           = 12;
	public final static int PARTICLE_DELAY_TIMEOUT_COUNTER          = 13;
										// up 16 bits timeout, below 16 bits delay
	public final static int PRTCL_DEFAULT_FONT_ID                   = 86;
	
	/**
	 * One row per particle, columns addressed by the PARTICLE_* indices; a fresh int array is all
	 * zeros, so every row starts as PRTCL_TYPE_NOT_ACTIVE and free.
	 */
	public int particles[][] = new int[PARTICLE_TOTAL_NUMBER][PARTICLE_ARRAY_STEP_SIZE];
	/**
	 * Highest row that may be active; proceedParticles and drawParticles scan only rows
	 * 0..particlesTopIndex, and -1 means nothing is active.
	 */
	public int particlesTopIndex = 0;
	/**
	 * Raised by addParticle, lowered once when a particle dies in proceedParticles, and zeroed by
	 * clearTextSlots.
	 */
	public int aliveParticlesCount = 0;
	
	public StringBuffer drawNumberBufferPointewr;
	
	//singletone pattern realization
	private GameMain gameMainRef;
	private static GameMainFunc gameMainFuncRef;
	/**
	 * Captures the GameMain singleton once, so GameMain.getInstance must already return the live
	 * game object when this is first built.
	 */
	private GameMainFunc ()
	 {
		gameMainRef = GameMain.getInstance ();
	 }
	/**
	 * Creates the instance lazily on first call; later calls return the same object until
	 * killInstance drops it.
	 */
	public static GameMainFunc getInstance ()
	 {
		if (gameMainFuncRef == null)
			gameMainFuncRef = new GameMainFunc ();
		return gameMainFuncRef;
	 }
	/**
	 * After this, the next getInstance builds a fresh object and reads GameMain.getInstance again.
	 */
	public static void killInstance ()
	 {
		gameMainFuncRef = null;
	 }
	
	/*===============================================================================
	                     game specific functions
	================================================================================*/
	
	//determine dialogue id to which jump if user press SOFT_KEY_2 or OK
	public int getDialogueId ()
	 {
		int i;
		// The row for the current game type is a flat list of pairs [level, dialogueId, level,
		// dialogueId, ...]; e.g. with {3, 12, 7, 15} and currentLevel 7 the loop stops at i = 2
		// and returns 15, and with no matching level it returns -1.
		int levelDialogues[] = gameMainRef.dialoguesTips [gameMainRef.gameType];
		int result = -1;
	
		// Steps by two so that only the level entries are compared, never the dialogue ids.
		for (i = 0; i < levelDialogues.length; i +=2)
			if (levelDialogues [i] == gameMainRef.currentLevel)
			 {
				result = levelDialogues [i+1];
				break;
			 }
	
		return result;
	 }
	
	public void clearTextSlots ()
	 {
		//clear positional string items
		int i;
			
		// Nulls the ten text slots 104..113 in each of the six language arrays, so a slot freed
		// here is free whichever language textItems currently points at.
		for (i = 104; i <= 104+9; i ++)
		 {
			int j;
			for (j = 0; j < 6; j ++)
				gameMainRef.languageItems [j] [i] = null;
		 }
		
		// Only the counter is reset here; the particle rows keep their state, which clearParticles
		// handles.
		aliveParticlesCount = 0;
	}
	
	/**
	 * Returns the first null slot among textItems 104..113, or -1 when all ten hold a value.
	 */
	public int getFreeTextSlot ()
	 {
		int resultIndex = -1;
		int i;
		for (i = 104; i <= 104+9; i ++)
			if (gameMainRef.textItems [i] == null)
			 {
				resultIndex = i;
				break;
			 }
		return resultIndex;
	 }
	/**
	 * Stores the buffer reference itself in the found slot and returns that slot index, to be
	 * passed to addParticle as a text index; on -1 nothing is stored.
	 */
	public int setValueForFreeTextSlot (StringBuffer textSlotValue)
	 {
		int rightSlotIndex = getFreeTextSlot ();
		if (rightSlotIndex != -1)
			gameMainRef.textItems [rightSlotIndex] = textSlotValue;
		return rightSlotIndex;
	 }
	
	public void clearParticles ()
	 {
		int i;
	
		// Marks every row free without touching the other columns, which addParticle overwrites
		// when it reuses a row.
		for (i = 0; i < particles.length; i ++)
			particles [i] [PARTICLE_TYPE] = PRTCL_TYPE_NOT_ACTIVE;
		// With -1, proceedParticles returns at once and drawParticles loops zero times until
		// addParticle raises the top index again.
		particlesTopIndex = -1;
	 }
	
	/**
	 * Claims the lowest free row and returns its index, or -1 when the pool is full or a text
	 * particle names an unusable slot. spriteOrTextIndex packs the sprite or text index in its low
	 * 16 bits and, when the high 16 bits are non-zero, a starting frame or font id there. delay is
	 * the number of frames to wait in the low half of the counter column, and timeOut is stored
	 * only when PRTCL_FLAG_PLAY_TILL_TIME_OUT is set.
	 */
	public int addParticle (int particleType,
								int controlFlags, int posX,        int posY,
								int param1,        int param2,
								int clipRegion, int spriteOrTextIndex, int timeOut, int delay)
	 {
		int i;
		int result = -1;
		// Linear search from row 0, so freed low rows are reused before the top index grows.
		for (i = 0; i < particles.length; i ++)
			if (particles [i] [PARTICLE_TYPE] == PRTCL_TYPE_NOT_ACTIVE)
			 {
				result = i;
				break;
			 }
		if (result != -1)
		 {
			particles [result] [PARTICLE_TYPE] = particleType;
			particles [result] [PARTICLE_CONTROL_FLAGS] = controlFlags;
			// Only the low 16 bits take the delay here; the timeout is OR-ed into the high half
			// after customParticleInit, because that call may change the flags.
			particles [result] [PARTICLE_DELAY_TIMEOUT_COUNTER] = delay & 0xFFFF;
			int frameOrFontId;
			//posX, posY are game field cell indexes here, converted to the cell center on screen
			if ((controlFlags & PRTCL_FLAG_CALC_ABS_POS_FROM_CELL) != 0)
			 {
				// GameField is indexed [row][column], so posY selects the row and posX the column;
				// the result is the cell's screen corner shifted by half a stone to its center.
				int cellX = gameMainRef.GameField [posY] [posX] [GameMain.POS_X];
				int cellY = gameMainRef.GameField [posY] [posX] [GameMain.POS_Y];
				posX = cellX + GameMain.STONE_WIDTH/2;
				posY = cellY + GameMain.STONE_HEIGHT/2;
			 }
			// The anchor is the fixed origin that proceedParticle adds its per-frame offset to;
			// the screen position is derived from it every frame.
			particles [result] [PARTICLE_ANCHOR_X] = posX;
			particles [result] [PARTICLE_ANCHOR_Y] = posY;
			int width = 0;
			int height = 0;
			// Text particles are sized from the rendered string and not re-centered on the anchor;
			// sprite particles are sized from their frame and centered on it.
			if ((particles [result] [PARTICLE_CONTROL_FLAGS] & PRTCL_FLAG_TEXT_STRING_TYPE) != 0)
			 {
				// A low half of 0xFFFF or an empty slot releases the row again and returns -1
				// before aliveParticlesCount or particlesTopIndex change, so the pool stays
				// consistent.
				if (((spriteOrTextIndex & 0xFFFF) == 0xFFFF) || (gameMainRef.textItems [(spriteOrTextIndex & 0xFFFF)] == null))
				 {
					particles [result] [PARTICLE_TYPE] = PRTCL_TYPE_NOT_ACTIVE;
					return (-1);
				 }
				else
				 {
					// A non-zero high half picks the font sprite, e.g. (12 << 16) | 105 draws slot
					// 105 with font 12; otherwise PRTCL_DEFAULT_FONT_ID is used.
					if ((spriteOrTextIndex & 0xFFFF0000) != 0)
					 {
						frameOrFontId = (spriteOrTextIndex >> 16) & 0xFFFF;
						spriteOrTextIndex &= 0xFFFF;
					 }
					else
						frameOrFontId = PRTCL_DEFAULT_FONT_ID;
					// The measured size feeds the clip-region culling in proceedParticles and the
					// centering done by the combo spiral init.
					width = gameMainRef.coreRef.getStringWidth (gameMainRef.mainSprites [frameOrFontId], gameMainRef.textItems [spriteOrTextIndex], Core.GET_MAX_STRING_WIDTH, false);
					height = gameMainRef.coreRef.getStringHeight (gameMainRef.mainSprites [frameOrFontId], gameMainRef.textItems [spriteOrTextIndex]);
					// Text rows keep a font id in column 10 and a text index in column 9, so
					// animating them would have proceedParticles treat the text index as a sprite
					// and overwrite the font id; forcing no animation and no reverse avoids that.
					particles [result] [PARTICLE_CONTROL_FLAGS] |= PRTCL_FLAG_WITHOUT_ANIMATION;
					particles [result] [PARTICLE_CONTROL_FLAGS] &= ~PRTCL_FLAG_REVERSE_ANIMATION;
				 }
			 }
			else
			 {
				// For sprites the high half is the first animation frame; without it the animation
				// starts at frame 0.
				if ((spriteOrTextIndex & 0xFFFF0000) != 0)
				 {
					frameOrFontId = (spriteOrTextIndex >> 16) & 0xFFFF;
					spriteOrTextIndex &= 0xFFFF;
				 }
				else 
					frameOrFontId = 0;
				width = gameMainRef.mainSprites [spriteOrTextIndex].frameWidth;
				height = gameMainRef.mainSprites [spriteOrTextIndex].frameHeight;
				// Shifting by half the frame size makes posX/posY the sprite's center, e.g. a
				// 32x20 frame at (100, 50) gets the anchor (84, 40).
				particles [result] [PARTICLE_ANCHOR_X] -= width >> 1;
				particles [result] [PARTICLE_ANCHOR_Y] -= height >> 1;
			 }
			
			// Width goes into the high 16 bits and height into the low 16, e.g. 40x24 packs to
			// 0x00280018.
			particles [result] [PARTICLE_WIDTH_HEIGHT] = (width << 16) & 0xFFFF0000 | height;
			particles [result] [PARTICLE_CLIP_REGION_INDEX] = clipRegion;
			particles [result] [PARTICLE_DELTA_X_OR_PARAM_1] = param1;
			particles [result] [PARTICLE_DELTA_Y_OR_PARAM_2] = param2;
			particles [result] [PARTICLE_SPRITE_OR_TEXT_INDEX] = spriteOrTextIndex;
			// Column 12 starts at zero so custom types without an init, such as score bonus and
			// linear, see a zero counter.
			particles [result] [PARTICLE_PARAM_3_OR_COUNTER_1] = 0;
			
			// Must run after the size, params and index are stored, because the spiral init reads
			// the packed size and the splinter init can set the reverse flag that the next steps
			// test.
			customParticleInit (result);
			
			// Packs the timeout above the delay, e.g. timeOut 30 with delay 5 gives 0x001E0005.
			if ((particles [result] [PARTICLE_CONTROL_FLAGS] & PRTCL_FLAG_PLAY_TILL_TIME_OUT) != 0)
				particles [result] [PARTICLE_DELAY_TIMEOUT_COUNTER] |= (timeOut << 16) & 0xFFFF0000;
			
			// Reverse playback starts from the sprite's last frame; text rows never get here with
			// the reverse flag, since it was cleared for them and the splinter init sets it only
			// for sprites.
			if ((particles [result] [PARTICLE_CONTROL_FLAGS] & PRTCL_FLAG_REVERSE_ANIMATION) != 0)
				particles [result] [PARTICLE_ANIM_FRAME_OR_FONT_ID] = gameMainRef.mainSprites [particles [result] [PARTICLE_SPRITE_OR_TEXT_INDEX]].getLastFrameIndex ();
			else
				particles [result] [PARTICLE_ANIM_FRAME_OR_FONT_ID] = frameOrFontId;
			
			// The screen position starts at the anchor so that a zero-delay particle can be drawn
			// before its first proceedParticle call.
			particles [result] [PARTICLE_SCREEN_X] = particles [result] [PARTICLE_ANCHOR_X];
			particles [result] [PARTICLE_SCREEN_Y] = particles [result] [PARTICLE_ANCHOR_Y];
			
			// Grows the scan range to cover the new row; proceedParticles shrinks it again as high
			// rows die.
			if (result > particlesTopIndex)
				particlesTopIndex = result;
			aliveParticlesCount ++;
		 } 
		
		return result;
	 }
	/**
	 * Overwrites the per-type parameter columns with values that proceedParticle later reads;
	 * score bonus and linear keep the caller's param1 and param2 as they are.
	 */
	private void customParticleInit (int index)
	 {
		int i;
		switch (particles [index] [PARTICLE_TYPE])
		 {
			case PRTCL_TYPE_CUSTOM_COMBO_SPIRAL:
				// Ignores the given position and centers the box on a 9x9 stone field; e.g. with
				// stone width 30, text width 100 and left offset 10, X = 10 + (270 - 100 + 15) / 2
				// = 102.
				particles [index] [PARTICLE_ANCHOR_X] = gameMainRef.GAME_FIELD_LEFT_EDGE_OFFSET + (GameMain.STONE_WIDTH * 9 - ((particles [index] [PARTICLE_WIDTH_HEIGHT] >> 16) & 0xFFFF) + GameMain.STONE_WIDTH/2) / 2;
				particles [index] [PARTICLE_ANCHOR_Y] = gameMainRef.GAME_FIELD_TOP_EDGE_OFFSET + (GameMain.STONE_HEIGHT * 9 - (particles [index] [PARTICLE_WIDTH_HEIGHT] & 0xFFFF)) / 2;
				
				// Each radius factor is 2 plus an integer division of the random draw, e.g. a draw
				// of 850 gives 2 + 2 = 4.
				int distanceX = (2 + gameMainRef.coreRef.randomizator (899)/400);
				int distanceY = (2 + gameMainRef.coreRef.randomizator (899)/400);
				// proceedParticle treats 0 as a positive direction and any non-zero value as
				// negative.
				int signX = gameMainRef.coreRef.randomizator (999)/500;
				int signY = gameMainRef.coreRef.randomizator (999)/500;
				
				// Packs four bytes as signY, signX, distanceY, distanceX from high to low, e.g.
				// signX 1, signY 0, distances 3 and 2 give 0x00010203.
				particles [index] [PARTICLE_DELTA_X_OR_PARAM_1] = (signY << 24) & 0xFF000000 | (signX << 16) & 0x00FF0000 |
				                                                  (distanceY << 8)  & 0x0000FF00 |  distanceX & 0x000000FF;
				// The spiral counter starts at 1 and grows by the caller's param2 each frame; the
				// particle dies once it passes 628, so a step of 0 leaves only the timeout,
				// last-frame or clip checks to end it.
				particles [index] [PARTICLE_PARAM_3_OR_COUNTER_1] = 1;
				break;
			case PRTCL_TYPE_CUSTOM_SCORE_BONUS:
				break;
			// Star 1 uses param1 as a table index starting at 0 and param2 as a random divisor of
			// at least 7. Param3 packs the index step (4 plus random) in its high half and random
			// direction bits in its low half.
			case PRTCL_TYPE_CUSTOM_STARS_1:
				particles [index] [PARTICLE_DELTA_X_OR_PARAM_1] = 0;
				particles [index] [PARTICLE_DELTA_Y_OR_PARAM_2] = 7 + gameMainRef.coreRef.randomizator (30);
				particles [index] [PARTICLE_PARAM_3_OR_COUNTER_1] = (4+gameMainRef.coreRef.randomizator (5)) << 16 & 0xFFFF0000 | gameMainRef.coreRef.randomizator (7);
				break;
			// 0x4F0000 puts 79 in the high half and 0 in the low half; because proceedParticle
			// subtracts sin[79], the first vertical offset comes out as exactly zero.
			case PRTCL_TYPE_CUSTOM_SPLINTER:
				particles [index] [PARTICLE_DELTA_X_OR_PARAM_1] = 0x4F0000;
				particles [index] [PARTICLE_DELTA_Y_OR_PARAM_2] = 2 + gameMainRef.coreRef.randomizator (3);
				// i picks the horizontal direction; it is kept in the low half of param3 and, for
				// sprites, also reverses the animation.
				i = (gameMainRef.coreRef.randomizator(1000)> 500) ? 1 : 0;
				particles [index] [PARTICLE_PARAM_3_OR_COUNTER_1] = ((7 + gameMainRef.coreRef.randomizator (3)) << 16) & 0xFFFF0000 | i;
				if ((i == 1) && ((particles [index] [PARTICLE_CONTROL_FLAGS] & PRTCL_FLAG_TEXT_STRING_TYPE) == 0))
					particles [index] [PARTICLE_CONTROL_FLAGS] |= PRTCL_FLAG_REVERSE_ANIMATION;
				break;
			// Each axis gets a random speed with a random sign, and proceedParticle then moves the
			// anchor by these amounts every frame like a linear particle.
			case PRTCL_TYPE_CUSTOM_STARS_2:
				particles [index] [PARTICLE_DELTA_X_OR_PARAM_1] = (3 + gameMainRef.coreRef.randomizator (5)) * ((gameMainRef.coreRef.randomizator(1000)> 500) ? 1 : -1);
				particles [index] [PARTICLE_DELTA_Y_OR_PARAM_2] = (3 + gameMainRef.coreRef.randomizator (5)) * ((gameMainRef.coreRef.randomizator(1000)> 500) ? 1 : -1);
				break;
			case PRTCL_TYPE_LINEAR:
				break;
			default:
				break;
		 }
	 }
	/**
	 * Advances every active row by one frame and retires rows whose end condition is met; call it
	 * once per game tick, before drawParticles.
	 */
	public void proceedParticles ()
	 {
		// Skips all work when clearParticles or the previous pass found nothing active.
		if (particlesTopIndex < 0)
			return;
		int i;
		int counter;
		boolean atLeastOneAlive = false;
		// The bound is fixed before the loop because particlesTopIndex is rewritten inside it to
		// the last active row seen. A top row that dies this frame is still scanned once more next
		// frame and then drops out of the range.
		int topIndex = particlesTopIndex + 1;
		for (i = 0; i < topIndex; i ++)
			if (particles [i] [PARTICLE_TYPE] != PRTCL_TYPE_NOT_ACTIVE)
			 {
				atLeastOneAlive = true;
				particlesTopIndex = i;
				// While the delay half is above zero, the row only counts down and neither moves
				// nor, in drawParticles, is drawn; e.g. delay 3 holds it for three frames.
				counter = particles [i] [PARTICLE_DELAY_TIMEOUT_COUNTER] & 0xFFFF;
				if (counter > 0)
					particles [i] [PARTICLE_DELAY_TIMEOUT_COUNTER] = (particles [i] [PARTICLE_DELAY_TIMEOUT_COUNTER] & 0xFFFF0000) | (counter - 1);
				else
				 {
					// proceedParticle may itself mark the row inactive (spiral or splinter
					// finished), and the cleanup below then handles it in this same pass.
					proceedParticle (i);
					
					//animation
					if ((particles [i] [PARTICLE_CONTROL_FLAGS] & PRTCL_FLAG_WITHOUT_ANIMATION) == 0)
					 {
						// Steps the frame by +1 or -1 through the sprite; with
						// PLAY_TILL_LAST_FRAME the row dies when the frame returns to 0 going
						// forward or to the last frame going backward.
						particles [i] [PARTICLE_ANIM_FRAME_OR_FONT_ID] = gameMainRef.mainSprites [particles [i] [PARTICLE_SPRITE_OR_TEXT_INDEX]].animSpriteMulti (particles [i] [PARTICLE_ANIM_FRAME_OR_FONT_ID], (particles [i] [PARTICLE_CONTROL_FLAGS] & PRTCL_FLAG_REVERSE_ANIMATION) != 0 ? -1 : 1);
						
						//play till last frame
						if ((particles [i] [PARTICLE_CONTROL_FLAGS] & PRTCL_FLAG_PLAY_TILL_LAST_FRAME) != 0)
							if (particles [i] [PARTICLE_ANIM_FRAME_OR_FONT_ID] == ((particles [i] [PARTICLE_CONTROL_FLAGS] & PRTCL_FLAG_REVERSE_ANIMATION) == 0 ? 0 : gameMainRef.mainSprites [particles [i] [PARTICLE_SPRITE_OR_TEXT_INDEX]].getLastFrameIndex ()))
								particles [i] [PARTICLE_TYPE] = PRTCL_TYPE_NOT_ACTIVE;
					 }
					
					//play till time out
					if ((particles [i] [PARTICLE_CONTROL_FLAGS] & PRTCL_FLAG_PLAY_TILL_TIME_OUT) != 0)
					 {
						// The row dies when it enters this step with a zero timeout, so timeOut 3
						// runs through 3, 2, 1, 0 and dies on the fourth moving frame; the
						// decrement after that is masked back into the high half.
						counter = (particles [i] [PARTICLE_DELAY_TIMEOUT_COUNTER] >> 16) & 0xFFFF;
						if (counter == 0)
							particles [i] [PARTICLE_TYPE] = PRTCL_TYPE_NOT_ACTIVE;
						counter --;
						particles [i] [PARTICLE_DELAY_TIMEOUT_COUNTER] = (particles [i] [PARTICLE_DELAY_TIMEOUT_COUNTER] & 0xFFFF) | ((counter << 16) & 0xFFFF0000);
					 }
					
					//clear if outside clip region
					int right = particles [i] [PARTICLE_SCREEN_X] + ((particles [i] [PARTICLE_WIDTH_HEIGHT] >> 16) & 0xFFFF);
					// right and bottom use the packed size, so the row dies only when its whole
					// box lies outside the clip area.
					int bottom = particles [i] [PARTICLE_SCREEN_Y] + (particles [i] [PARTICLE_WIDTH_HEIGHT] & 0xFFFF); 
					// Entries 0 and 1 of the clip area are compared as its left and top edges, and
					// entries 4 and 5 as its right and bottom edges.
					if ((right < Sprite.clipRegionAreas [particles [i] [PARTICLE_CLIP_REGION_INDEX]] [0]) || 
					    (particles [i] [PARTICLE_SCREEN_X] > Sprite.clipRegionAreas [particles [i] [PARTICLE_CLIP_REGION_INDEX]] [4]) || 
					    (bottom < Sprite.clipRegionAreas [particles [i] [PARTICLE_CLIP_REGION_INDEX]] [1]) || 
					    (particles [i] [PARTICLE_SCREEN_Y] > Sprite.clipRegionAreas [particles [i] [PARTICLE_CLIP_REGION_INDEX]] [5]))
						particles [i] [PARTICLE_TYPE] = PRTCL_TYPE_NOT_ACTIVE;
					
					// Runs only in the frame the row dies, because an inactive row is skipped from
					// then on, so the counter drops exactly once per particle.
					if (particles [i] [PARTICLE_TYPE] == PRTCL_TYPE_NOT_ACTIVE)
					 {
						//if needed free text slot
						if ((particles [i] [PARTICLE_CONTROL_FLAGS] & PRTCL_FLAG_CLEAR_TEXT_SLOT_AT_END) != 0)
						 {
							int j;
							for (j = 0; j < 6; j ++)
								gameMainRef.languageItems [j] [particles [i] [PARTICLE_SPRITE_OR_TEXT_INDEX]] = null;
						 }
						// The text slot is cleared in all six language arrays, matching
						// clearTextSlots, so a later getFreeTextSlot can hand it out again.
						aliveParticlesCount --;
					 }
				 }
			 }
		// Without any active row in the scanned range, the top index becomes -1 and the next call
		// returns immediately.
		if (atLeastOneAlive == false)
			particlesTopIndex = -1;
	 }
	/**
	 * Computes an offset from the anchor for this frame; linear and star-2 types instead move the
	 * anchor itself and keep a zero offset.
	 */
	private void proceedParticle (int index)
	 {
		int deltaX = 0;
		int deltaY = 0;
		int i, temp0, temp1,temp2, temp3;
	
		switch (particles [index] [PARTICLE_TYPE])
		 {
			case PRTCL_TYPE_LINEAR:
			case PRTCL_TYPE_CUSTOM_STARS_2:
				particles [index] [PARTICLE_ANCHOR_X] += particles [index] [PARTICLE_DELTA_X_OR_PARAM_1];
				particles [index] [PARTICLE_ANCHOR_Y] += particles [index] [PARTICLE_DELTA_Y_OR_PARAM_2];
				break;
			case PRTCL_TYPE_CUSTOM_SCORE_BONUS:
				// Param1 is a cosine table index that advances by param2 each frame. With a table
				// value of 100 the offset is 0, and with 0 the text sits eight stone heights above
				// the anchor.
				i = gameMainRef.cos [particles [index] [PARTICLE_DELTA_X_OR_PARAM_1] % 628];
				particles [index] [PARTICLE_DELTA_X_OR_PARAM_1] += particles [index] [PARTICLE_DELTA_Y_OR_PARAM_2];
				deltaY = -(GameMain.STONE_HEIGHT * 8 - GameMain.STONE_HEIGHT * 8 * i/100);
				break;
			case PRTCL_TYPE_CUSTOM_COMBO_SPIRAL:
				// Unpacks the four bytes written by customParticleInit: distanceX, distanceY,
				// signX, signY from low to high.
				temp0 = particles [index] [PARTICLE_DELTA_X_OR_PARAM_1] & 0xFF;
				temp1 = (particles [index] [PARTICLE_DELTA_X_OR_PARAM_1]>>8) & 0xFF;
				temp2 = (particles [index] [PARTICLE_DELTA_X_OR_PARAM_1]>>16) & 0xFF;
				temp3 = (particles [index] [PARTICLE_DELTA_X_OR_PARAM_1]>>24) & 0xFF;
				// The radius grows with the counter, e.g. counter 100, distanceX 3 and table value
				// v give 3 * v * 100 / 1000, integer-truncated.
				deltaX = (temp2 == 0 ? 1 : -1) * temp0 * gameMainRef.cos [particles [index] [PARTICLE_PARAM_3_OR_COUNTER_1] % 628] * (particles [index] [PARTICLE_PARAM_3_OR_COUNTER_1] % 628)/1000;
				deltaY = (temp3 == 0 ? 1 : -1) * temp1 * gameMainRef.sin [particles [index] [PARTICLE_PARAM_3_OR_COUNTER_1] % 628] * (particles [index] [PARTICLE_PARAM_3_OR_COUNTER_1] % 628)/1000;
				particles [index] [PARTICLE_PARAM_3_OR_COUNTER_1] += particles [index] [PARTICLE_DELTA_Y_OR_PARAM_2];
				if (particles [index] [PARTICLE_PARAM_3_OR_COUNTER_1] > 628)
					particles [index] [PARTICLE_TYPE] = PRTCL_TYPE_NOT_ACTIVE;
				break;
			case PRTCL_TYPE_CUSTOM_STARS_1:
				// Star 1 blends a table value divided by param2 with the index scaled by the
				// opposite table value over param2 + 100; X is then shifted by a fixed -10.
				deltaX = gameMainRef.cos [particles [index] [PARTICLE_DELTA_X_OR_PARAM_1] % 629] / particles [index] [PARTICLE_DELTA_Y_OR_PARAM_2] + particles [index] [PARTICLE_DELTA_X_OR_PARAM_1]*gameMainRef.sin [particles [index] [PARTICLE_DELTA_X_OR_PARAM_1] % 629] / (particles [index] [PARTICLE_DELTA_Y_OR_PARAM_2] + 100) - 10;
				deltaY = gameMainRef.sin [particles [index] [PARTICLE_DELTA_X_OR_PARAM_1] % 629] / particles [index] [PARTICLE_DELTA_Y_OR_PARAM_2] + particles [index] [PARTICLE_DELTA_X_OR_PARAM_1]*gameMainRef.cos [particles [index] [PARTICLE_DELTA_X_OR_PARAM_1] % 629] / (particles [index] [PARTICLE_DELTA_Y_OR_PARAM_2] + 100);
				
				temp0 = (particles [index] [PARTICLE_PARAM_3_OR_COUNTER_1] >> 16) & 0xFFFF;
				temp1 = particles [index] [PARTICLE_PARAM_3_OR_COUNTER_1] & 0xFFFF;
				// Advances the table index by the step from the high half of param3.
				particles [index] [PARTICLE_DELTA_X_OR_PARAM_1] += temp0;
				// Low-half bits of param3: 1 mirrors X, 2 mirrors Y, and 4 swaps the two offsets.
				if ((temp1 & 0x1) == 0x1)
					deltaX = -deltaX;
				if ((temp1 & 0x2) == 0x2)
					deltaY = -deltaY;
				// The swap relies on left-to-right evaluation: with deltaX 5 and deltaY 9 it
				// computes 5 + 9 - 5 = 9 for deltaX while the assignment sets deltaY to 5.
				if ((temp1 & 0x4) == 0x4)
					deltaX = deltaX + deltaY - (deltaY = deltaX);
				break;
			case PRTCL_TYPE_CUSTOM_SPLINTER:
				// The high half of param1 drives the vertical arc and the low half the horizontal
				// drift; both advance each frame.
				temp0 = (particles [index] [PARTICLE_DELTA_X_OR_PARAM_1] >> 16) & 0xFFFF;
				temp1 = particles [index] [PARTICLE_DELTA_X_OR_PARAM_1] & 0xFFFF;
				deltaX = (gameMainRef.sin [temp1 % 629]*1000*(particles [index] [PARTICLE_DELTA_Y_OR_PARAM_2]-1)) / 2400;
				// At the first frame the high index is 79, so the two table values cancel and
				// deltaY is 0; param2 scales both axes.
				deltaY = -1000*(gameMainRef.sin [temp0 % 629] - gameMainRef.sin [79]) / 1100 * particles [index] [PARTICLE_DELTA_Y_OR_PARAM_2] ;
				
				temp2 = (particles [index] [PARTICLE_PARAM_3_OR_COUNTER_1] >> 16) & 0xFFFF;
				temp3 = particles [index] [PARTICLE_PARAM_3_OR_COUNTER_1] & 0xFFFF;
				
				temp0 += temp2;
				// The high index advances by the step and the low one by the step minus 4, e.g.
				// step 8 adds 8 and 4.
				temp1 += temp2 - 10 + 6;
				
				// The row is marked for death once the high index passes 628, and proceedParticles
				// cleans it up in the same pass.
				if (temp0 > 628)
					particles [index] [PARTICLE_TYPE] = PRTCL_TYPE_NOT_ACTIVE;
				
				particles [index] [PARTICLE_DELTA_X_OR_PARAM_1] = (temp0 << 16) & 0xFFFF0000 | temp1;
				
				// The direction chosen at init flips the horizontal drift, so splinters spread to
				// both sides.
				if (temp3 == 1)
					deltaX = -deltaX;
					
				break;
		 }
		// Doubles both offsets after the per-type integer math, e.g. a deltaX of 7 becomes 14.
		deltaX = deltaX * 100/50;
		deltaY = deltaY * 100/50;
		
		// The offset is always added to the anchor afresh, so it does not accumulate from frame to
		// frame.
		particles [index] [PARTICLE_SCREEN_X] = particles [index] [PARTICLE_ANCHOR_X]+deltaX;
		particles [index] [PARTICLE_SCREEN_Y] = particles [index] [PARTICLE_ANCHOR_Y]+deltaY;
	 }
	
	/**
	 * Draws only active rows whose delay half has reached zero, up to particlesTopIndex, in row
	 * order, so later rows paint over earlier ones.
	 */
	public void drawParticles (TrantorGraphics canvasGraphics)
	 {
		//init variables
		int i;
	
		// Sprite rows draw their current frame from column 10. Text rows draw with column 10 as
		// the font sprite and the text slot in column 9, in white, inside their clip region.
		for (i = 0; i < particlesTopIndex + 1; i ++)
			if ((particles [i] [PARTICLE_TYPE] != PRTCL_TYPE_NOT_ACTIVE) && ((particles [i] [PARTICLE_DELAY_TIMEOUT_COUNTER] & 0xFFFF) == 0))
				if ((particles [i] [PARTICLE_CONTROL_FLAGS] & PRTCL_FLAG_TEXT_STRING_TYPE) == 0)
					gameMainRef.mainSprites [particles [i] [PARTICLE_SPRITE_OR_TEXT_INDEX]].drawPhase (canvasGraphics, particles [i] [PARTICLE_SCREEN_X], particles [i] [PARTICLE_SCREEN_Y], particles [i] [PARTICLE_ANIM_FRAME_OR_FONT_ID], particles [i] [PARTICLE_CLIP_REGION_INDEX]);
				else
					gameMainRef.coreRef.drawString (canvasGraphics, gameMainRef.mainSprites [particles [i] [PARTICLE_ANIM_FRAME_OR_FONT_ID]],
					                                particles [i] [PARTICLE_SCREEN_X],
					                                particles [i] [PARTICLE_SCREEN_Y], gameMainRef.textItems [particles [i] [PARTICLE_SPRITE_OR_TEXT_INDEX]], 
					                                particles [i] [PARTICLE_CLIP_REGION_INDEX], 0xFFFFFF, 1 | 2);
	 }
	
	/*===============================================================================
	                     helper functions
	================================================================================*/
	
	public void addScore (int points)
	 {
		// Cuts the award by ten percent per difficulty step before adding, e.g. 500 points at
		// difficulty 2 give 500 - 500 * 2 * 10 / 100 = 400; the score is then capped at 9999999.
		gameMainRef.score += points - points * gameMainRef.difficultyLevel*10/100;
		if (gameMainRef.score > 9999999)
			gameMainRef.score = 9999999;
	 }
	
	/**
	 * Chooses the 1-, 2- or 3-digit text buffer by size, e.g. 42 uses the 2-digit buffer with
	 * digitCount 2. Values of 100 or more all use the 3-digit buffer, and values below 10,
	 * negatives included, use the 1-digit one.
	 */
	public void drawNumberString (int fx, int fy, int number, int fontIndex, int alignment)
	{
		int digitsBufferIndex;
		int digitCount;
			if (number >= 100)
			{
				digitsBufferIndex = GameMain.STRING_3_DIGITS_BUFFER;
				digitCount = 3;
			}
			else
				if (number >= 10)
				{
					digitsBufferIndex = GameMain.STRING_2_DIGITS_BUFFER;
					digitCount = 2;
				}
				else
				{
					digitsBufferIndex = GameMain.STRING_1_DIGITS_BUFFER;
					digitCount = 1;
				}
			// The number is written into a shared text buffer and then drawn at once on the game's
			// canvas with clip region 0.
			gameMainRef.coreRef.convertNumberToString(gameMainRef.textItems [digitsBufferIndex], number, 0, digitCount);
			gameMainRef.coreRef.drawString (gameMainRef.canvasGraphics, gameMainRef.winRasterFontSet[fontIndex], fx, fy, gameMainRef.textItems [digitsBufferIndex], 0, 0xFFFFFF, alignment);
		}
	
	public boolean checkInternetConnection ()
	 {
		// Returns true only when an active network exists and reports both available and
		// connected; a null active network yields false before the other calls run.
		ConnectivityManager connectivityManager = (ConnectivityManager) JewelTowersDeluxe.getInstance ().getSystemService (Context.CONNECTIVITY_SERVICE);
		return (connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isAvailable() && connectivityManager.getActiveNetworkInfo().isConnected());
	 }
	
	/**
	 * Loads one profile and returns true only when no PROFILES key existed yet, in which case the
	 * DEFAULTUSER profile is used. A given login overrides the stored profile name only when
	 * PROFILES exists. Any exception is swallowed and the flag computed so far is returned,
	 * leaving fields already read in place.
	 */
	public boolean loadConfig (String login)
	 {
		int i;
		boolean noSavedProfile = false;
		String tempStr;
		
		try
		 {
			int j, k;
			// Uses the activity's private preferences, the same store that saveConfig writes to.
			SharedPreferences settings = JewelTowersDeluxe.getInstance ().getPreferences (Context.MODE_PRIVATE);
			
			//load user login to user profile
			if (settings.contains ("PROFILES"))
				tempStr = (login == null) ? settings.getString ("PROFILES", null): login;
			else
			 {
				tempStr = "DEFAULTUSER";
				noSavedProfile = true;
			 }
			
			// A profile without a stored login is created through saveConfig with credentials
			// only, and continue mode is turned off for it.
			if (settings.contains (tempStr + "userLogin") == false)
			 {
				saveConfig (tempStr, true);
				OnlineScore.getInstance ().lastSuccessUserLogin = tempStr;
				gameMainRef.continueMode = false;
			 }
			else
			 {
				// Credentials are kept base64-encoded by saveConfig and decoded here through the
				// online score helper.
				OnlineScore.getInstance ().userLogin = gameMainRef.onlineScoreRef.base64decode (settings.getString (tempStr + "userLogin", null));
				OnlineScore.getInstance ().userPassword = gameMainRef.onlineScoreRef.base64decode (settings.getString (tempStr + "userPassword", null));
				
				//load common data
				gameMainRef.currentLevel = settings.getInt (tempStr + "currentLevel", 0);
				gameMainRef.lives = settings.getInt (tempStr + "lives", 0);
				gameMainRef.score = settings.getInt (tempStr + "score", 0);
				gameMainRef.continueMode = settings.getBoolean (tempStr + "continueMode", false);
				
				gameMainRef.gameType = settings.getInt (tempStr + "gameType", 0);
				gameMainRef.bluePearlsCounter = settings.getInt (tempStr + "bluePearlsCounter", 0);
				
				//set appropriate language items array from all loaded
				gameMainRef.currentLanguage = settings.getInt (tempStr + "currentLanguage", 0);
				// textItems becomes the selected language array itself, so slots set later through
				// textItems land in that array.
				gameMainRef.textItems = gameMainRef.languageItems [gameMainRef.currentLanguage];
				
				//load options speel data
				for (i = 0; i < gameMainRef.optionsData.length; i ++)
					gameMainRef.optionsData [i] [0] = settings.getInt (tempStr + "optionsData_" + i, 0);
				
				// Spell quantities are mirrored from optionsData starting at
				// OPTION_DATA_SPELL_ARRAY_OFFSET, so optionsData must hold at least that offset
				// plus spellData.length rows.
				for (i = 0; i < gameMainRef.spellData.length; i ++)
					gameMainRef.spellData [i] [GameMain.SPELL_DATA_BUYED_QUANTITY] = gameMainRef.optionsData [i + GameMain.OPTION_DATA_SPELL_ARRAY_OFFSET] [0];
				
				//load topUnlockedLevel
				for (i = 0; i < gameMainRef.topUnlockedLevel.length; i ++)
					gameMainRef.topUnlockedLevel [i] = settings.getInt (tempStr + "topUnlockedLevel_" + i, 0);
				
				//load uploadDoneFlag
				gameMainRef.uploadDoneFlag = settings.getInt (tempStr + "uploadDoneFlag", 0);
				// A non-zero upload flag makes the submit-results line visible.
				gameMainRef.hiddenLineData [GameMain.HIDDEN_FLAG_SUBMIT_RESULTS] = (gameMainRef.uploadDoneFlag != 0) ? GameMain.VISIBLE : GameMain.HIDDEN;
				
				//load highScores
				for (i = 0; i < gameMainRef.highScores.length; i ++)
					gameMainRef.highScores [i] = settings.getInt (tempStr + "highScores_" + i, 0);
				
				for (i = 0; i < gameMainRef.highScoresLastRecordId.length; i ++)
					gameMainRef.highScoresLastRecordId [i] = settings.getInt (tempStr + "highScoresLastRecordId_" + i, 0);
				
				
				for (i = 0; i < gameMainRef.startLevel.length; i ++)
					gameMainRef.startLevel [i] = settings.getInt (tempStr + "startLevel_" + i, 0);
				
				//set sound play ability
				if ((gameMainRef.optionsData [0] [0] == 0) && (gameMainRef.soundRef != null))
					gameMainRef.soundRef.isActive = false;
				else if (gameMainRef.soundRef != null)
					gameMainRef.soundRef.isActive = true;
				//set difficulty level
				gameMainRef.difficultyLevel = 2 - gameMainRef.optionsData [15] [0];
				
				
				//load last game state
				gameMainRef.loadGameState = settings.getBoolean (tempStr + "loadGameState", false);
				//load ad free lag
				gameMainRef.adFreeCounter = settings.getInt(tempStr + "adFreeCounter", 0);
				//load clientID
				gameMainRef.clientID = settings.getInt(tempStr + "clientID",0);
				// Continue is offered only when a continue was saved, lives remain and the level
				// is below 50; otherwise the branch below hides it and clears both continue flags.
				if ((gameMainRef.continueMode == true) && (gameMainRef.lives > 0) && (gameMainRef.currentLevel < 50))
				 {
					gameMainRef.hiddenLineData [GameMain.HIDDEN_FLAG_CONTINUE_STRING] = GameMain.VISIBLE;
					gameMainRef.continueAfterLoadConfig = true;
					if (gameMainRef.loadGameState == true)
					 {
						try
						 {
							//load field value
							if (settings.contains(tempStr + "GameField_0_0_0") == false){ 
								gameMainRef.loadGameState = false;
								return noSavedProfile;
							}
							// Reads a 9x9 field, and each cell's value count comes from the array
							// already allocated in GameField, which must match what saveConfig
							// wrote.
							for (i = 0; i < 9; i ++)
								for (j = 0; j < 9; j ++)
									for (k = 0; k < gameMainRef.GameField [i] [j].length; k ++)
										gameMainRef.GameField [i] [j] [k] = settings.getInt (tempStr + "GameField_" + String.valueOf (i) + "_" + String.valueOf (j) + "_" + String.valueOf (k), 0);
							
							gameMainRef.frameFieldX = settings.getInt (tempStr + "frameFieldX", 0);
							gameMainRef.frameFieldY = settings.getInt (tempStr + "frameFieldY", 0);
							gameMainRef.frameX = settings.getInt (tempStr + "frameX", 0);
							gameMainRef.frameY = settings.getInt (tempStr + "frameY", 0);
							gameMainRef.frameEdgeDirection = settings.getInt (tempStr + "frameEdgeDirection", 0);
							gameMainRef.framePhase = settings.getInt (tempStr + "framePhase", 0);
							gameMainRef.inFall = settings.getBoolean (tempStr + "inFall", false);
							gameMainRef.needCheck = settings.getBoolean (tempStr + "needCheck", false);
							gameMainRef.rotateComplete = settings.getBoolean (tempStr + "rotateComplete", false);
							gameMainRef.justMakeMove = settings.getBoolean (tempStr + "justMakeMove", false);
							gameMainRef.chainCounter = settings.getInt (tempStr + "chainCounter", 0);
							gameMainRef.magicLastBeatColor = settings.getInt (tempStr + "magicLastBeatColor", 0);
							gameMainRef.freezeCountdown = settings.getInt (tempStr + "freezeCountdown", 0);	
							gameMainRef.addictiveCounter = settings.getInt (tempStr + "addictiveCounter", 0);
							//load addictive timer
							gameMainRef.addictiveTimer = settings.getInt (tempStr + "addictiveTimer", 0);			
							gameMainRef.scoreForBonus = settings.getInt (tempStr + "scoreForBonus", 0);
							gameMainRef.scoreForLive = settings.getInt (tempStr + "scoreForLive", 0);
							gameMainRef.stonesToComplete = settings.getInt (tempStr + "stonesToComplete", 0);
							gameMainRef.baseStepValue = settings.getInt (tempStr + "baseStepValue", 0);
							gameMainRef.currentStepValue = settings.getInt (tempStr + "currentStepValue", 0);
							gameMainRef.sdBombAppearInterval = settings.getInt (tempStr + "sdBombAppearInterval", 0);
							gameMainRef.sdBombCount = settings.getInt (tempStr + "sdBombCount", 0);
							gameMainRef.needToPlaceBomb = settings.getBoolean (tempStr + "needToPlaceBomb", false);
							
							// The appear mode is never stored, so it is redrawn at random on each
							// restore, e.g. draws of 1200 and 600 give 2 | (4 << 1) = 10.
							gameMainRef.stonesAppearMode = gameMainRef.coreRef.randomizator(1499)/500;
							gameMainRef.stonesAppearMode |= (4 << (gameMainRef.coreRef.randomizator(1999)/500)) & 0x1F;
							// A zero mode falls back to bits 4 and 0, i.e. 17.
							if (gameMainRef.stonesAppearMode == 0)
								gameMainRef.stonesAppearMode = (1 << 4) | (1 << 0);
							
							for (i = 0; i < gameMainRef.localStonesToComplete.length; i ++)
								gameMainRef.localStonesToComplete [i] = settings.getInt (tempStr + "localStonesToComplete_" + i, 0);
							
						 }
						catch (Exception e)
						 {
							// A failure partway leaves the fields already read in place but clears
							// loadGameState.
							gameMainRef.loadGameState = false;
						 }
					 }
				 }
				else
				 {
					// Clears both continue flags and hides the continue line.
					gameMainRef.hiddenLineData [GameMain.HIDDEN_FLAG_CONTINUE_STRING] = GameMain.HIDDEN;
					gameMainRef.continueMode = false;
					gameMainRef.continueAfterLoadConfig = false;
				 }
			 }
		 }
		catch (Exception e)
		 {
		 }
		
		return noSavedProfile;
	 }
	
	/**
	 * Writes the profile and, unless credentialsOnly is set, the full progress, then commits.
	 * Nothing is written when savingEnabled is false, and every exception is swallowed.
	 */
	public void saveConfig (String login, boolean credentialsOnly)
	 {
		int i;
		try 
		{
			if (gameMainRef.savingEnabled == false)
				return;
			SharedPreferences settings = JewelTowersDeluxe.getInstance ().getPreferences (Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit ();
			
			//save user login
			if ((login == null) || (login.length () == 0) || (OnlineScore.getInstance ().isPreAutorized == false && OnlineScore.getInstance ().isAutorized == false))
			 {
				// An empty login, or a user who is neither authorized nor pre-authorized, is
				// stored as DEFAULTUSER with DEFAULTUSER credentials, which also overwrites the
				// in-memory login and password.
				login = "DEFAULTUSER";
				OnlineScore.getInstance ().userLogin = "DEFAULTUSER";
				OnlineScore.getInstance ().userPassword = "DEFAULTUSER";
			 }
			// Records this name as the profile that loadConfig opens next time when it is given no
			// login.
			editor.putString ("PROFILES", login);
			editor.putString (login + "userLogin", gameMainRef.onlineScoreRef.base64encode (OnlineScore.getInstance ().userLogin));
			editor.putString (login + "userPassword", gameMainRef.onlineScoreRef.base64encode (OnlineScore.getInstance ().userPassword));
			
			// With credentialsOnly set, only PROFILES and the two credential keys are written.
			if (credentialsOnly == false)
			 {	
				int j, k;
				//save common data
				editor.putInt (login + "currentLevel", gameMainRef.currentLevel);
				editor.putInt (login + "lives", gameMainRef.lives);
				editor.putInt (login + "score", gameMainRef.score);
				editor.putBoolean (login + "continueMode", gameMainRef.continueMode);
				
				editor.putInt (login + "gameType", gameMainRef.gameType);
				editor.putInt (login + "bluePearlsCounter", gameMainRef.bluePearlsCounter);
				
				//save current language
				editor.putInt (login + "currentLanguage", gameMainRef.currentLanguage);
				
				//save options data
				for (i = 0; i < gameMainRef.optionsData.length; i ++)
					editor.putInt (login + "optionsData_" + i, gameMainRef.optionsData [i] [0]);
								
				//save topUnlockedLevel
				for (i = 0; i < gameMainRef.topUnlockedLevel.length; i ++)
					editor.putInt (login + "topUnlockedLevel_" + i, gameMainRef.topUnlockedLevel [i]);
				
				//save uploadDoneFlag
				editor.putInt (login + "uploadDoneFlag", gameMainRef.uploadDoneFlag);
					
				//save highScores
				for (i = 0; i < gameMainRef.highScores.length; i ++)
					editor.putInt (login + "highScores_" + i, gameMainRef.highScores [i]);
				
				for (i = 0; i < gameMainRef.highScoresLastRecordId.length; i ++)
					editor.putInt (login + "highScoresLastRecordId_" + i, gameMainRef.highScoresLastRecordId [i]);

				
				for (i = 0; i < gameMainRef.startLevel.length; i ++)
					editor.putInt (login + "startLevel_" + i, gameMainRef.startLevel [i]);
				
				//save last game info for continue mode
				boolean saveGameState = gameMainRef.loadGameState;
				if (saveGameState == false)
				 {
					//set if to save game state
					saveGameState = ((gameMainRef.levelInterMode == GameMain.INTER_MODE_IN_GAME) && (gameMainRef.winRef.isActive == false || gameMainRef.winRef.windowIndex != GameMain.WIN_ID_IN_GAME_DIALOGUE));
					if (saveGameState == true)
					 {
						try
						 {
							for (i = 0; i < 9; i++)
								for (j = 0; j < 9; j++)
									for (k = 0; k < gameMainRef.GameField [i] [j].length; k ++)
										editor.putInt (login + "GameField_" + String.valueOf (i) + "_" + String.valueOf (j) + "_" + String.valueOf (k), gameMainRef.GameField[i][j][k]);
							editor.putInt (login + "frameFieldX", gameMainRef.frameFieldX);
							editor.putInt (login + "frameFieldY", gameMainRef.frameFieldY);
							editor.putInt (login + "frameX", gameMainRef.frameX);
							editor.putInt (login + "frameY", gameMainRef.frameY);
							editor.putInt (login + "frameEdgeDirection", gameMainRef.frameEdgeDirection);
							editor.putInt (login + "framePhase", gameMainRef.framePhase);
							editor.putBoolean (login + "inFall", gameMainRef.inFall);
							editor.putBoolean (login + "needCheck", gameMainRef.needCheck);
							editor.putBoolean (login + "rotateComplete", gameMainRef.rotateComplete);
							editor.putBoolean (login + "justMakeMove", gameMainRef.justMakeMove);
							editor.putInt (login + "chainCounter", gameMainRef.chainCounter);	
							editor.putInt (login + "magicLastBeatColor", gameMainRef.magicLastBeatColor);
							editor.putInt (login + "freezeCountdown", gameMainRef.freezeCountdown);		
							editor.putInt (login + "addictiveCounter", gameMainRef.addictiveCounter);
							editor.putInt (login + "addictiveTimer", gameMainRef.addictiveTimer);
							editor.putInt (login + "scoreForBonus", gameMainRef.scoreForBonus);
							editor.putInt (login + "scoreForLive", gameMainRef.scoreForLive);
							editor.putInt (login + "stonesToComplete", gameMainRef.stonesToComplete);
							editor.putInt (login + "baseStepValue", gameMainRef.baseStepValue);
							editor.putInt (login + "currentStepValue", gameMainRef.currentStepValue);
							editor.putInt (login + "sdBombAppearInterval", gameMainRef.sdBombAppearInterval);
							editor.putInt (login + "sdBombCount", gameMainRef.sdBombCount);
							editor.putBoolean (login + "needToPlaceBomb", gameMainRef.needToPlaceBomb);
							for (i = 0; i < gameMainRef.localStonesToComplete.length; i ++)
								editor.putInt (login + "localStonesToComplete_" + i, gameMainRef.localStonesToComplete [i]);
						 }
						catch (Exception e)
						 {
							// A failure here still leaves the keys put so far in the editor, but
							// the flag saved below becomes false, so loadConfig will not restore
							// them.
							saveGameState = false;
						 }
					 }
				 }
				// loadConfig reads this flag to decide whether to restore the field and counters.
				editor.putBoolean (login + "loadGameState", saveGameState);
				//save ads free timer
				editor.putInt (login + "adFreeCounter", gameMainRef.adFreeCounter);
				//save clientID
				editor.putInt (login + "clientID", gameMainRef.clientID);
			 }
			// commit writes synchronously; any failure before it is swallowed, and the editor's
			// changes are then not written.
			editor.commit();
			
		}
		catch (Exception e) 
		 {
		 
		 }
	}
 }
