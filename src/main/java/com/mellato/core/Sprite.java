package com.mellato.core;

import com.mellato.core.Wrappers.TrantorGraphics;
import com.mellato.core.Wrappers.TrantorImage;

public class Sprite {

	//<editor-fold defaultstate="collapsed" desc="Constants">
	/**
	 * get index for offset in framesInfo attribute
	 */
	public static final int FRAME_INFO_TOP_OFFSET = 5;
	/**
	 * get index for offset in framesInfo attribute
	 */
	public static final int FRAME_INFO_LEFT_OFFSET = 3;
	/**
	 * get index for offset in framesInfo attribute
	 */
	public static final int FRAME_INFO_LEFT_OFFSET_REV = 4;
	/**
	 * get index for the real frame width in framesInfo attribute
	 */
	public static final int FRAME_INFO_REAL_WIDTH = 6;
	/**
	 * get index for the real frame height in framesInfo attribute
	 */
	public static final int FRAME_INFO_REAL_HEIGHT = 7;
	/**
	 * get attribute for the horizontal offset in offsetData attribute
	 */
	public static final int FRAME_INFO_HORIZONTAL_MOVE = 100;
	/**
	 * get attribute for the vertical offset in offsetData attribute
	 */
	public static final int FRAME_INFO_VERTICAL_MOVE = 101;

	/** clip region areas left*/
	public static final int CLIP_REGION_LEFT = 0;
	/** clip region areas top*/
	public static final int CLIP_REGION_TOP = 1;
	/** clip region areas width*/
	public static final int CLIP_REGION_WIDTH = 2;
	/** clip region areas height*/
	public static final int CLIP_REGION_HEIGHT = 3;
	/** clip region areas right*/
	public static final int CLIP_REGION_RIGHT = 4;
	/** clip region areas bottom*/
	public static final int CLIP_REGION_BOTTOM = 5;
	//</editor-fold>
	
	
	//<editor-fold defaultstate="collapsed" desc="Static Sprite Direction Values">
	/** Sprite to the left.*/
	public static final int SPRITE_DIRECTION_TO_LEFT = 0;
	/** Sprite to the right.*/
	public static final int SPRITE_DIRECTION_TO_RIGHT = 1;		
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="Animation Direction Values">
	public static final int ANIM_DIRECTION_FORWARD = 1;
	public static final int ANIM_DIRECTION_BACKWARD = -1;
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="Sprite Information">
	public TrantorImage spriteImages[];
	private int animSequence[];
	public int framesInfo[][];
	private int offsetData[][];
	public int frameWidth;
	public int frameHeight;
	private int currentPhase;
	private Sprite chainSpriteRef[];
	private int loopFrame;
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="Sprite Control Information">
        private int animDirection = ANIM_DIRECTION_FORWARD;
        private int animSequenceIndex = 0;
        private int spriteDirection = SPRITE_DIRECTION_TO_LEFT;
	//</editor-fold>
	
	//<editor-fold defaultstate="collapsed" desc="Alpha Channel Transparency">
	public boolean isAlphaEnabled = false;
	public boolean processAlpha = false;
	public int alphaValue = 255;
	public int spriteARGBdata[][];
	public int scanLength;
	//</editor-fold>
	/** used by clip region areas to confine sprite draw*/
	public static int[][] clipRegionAreas;
        
    //<editor-fold defaultstate="collapsed" desc="Sprite Constructors">
    /**
     * Create a sprite static
     */
    public Sprite(TrantorImage image) {
        
        this.frameWidth = image.getWidth();
        this.frameHeight = image.getHeight();
        
        spriteImages = new TrantorImage[2];
        spriteImages[0] = image;
        spriteImages[1] = image;
        
        this.framesInfo = new int[1][8];
        this.framesInfo[0][0] = 0;
        this.framesInfo[0][1] = 0;
        this.framesInfo[0][2] = 0;
        this.framesInfo[0][3] = 0;
        this.framesInfo[0][4] = 0;
        this.framesInfo[0][5] = 0;
        this.framesInfo[0][6] = image.getWidth();
        this.framesInfo[0][7] = image.getHeight();
        
        this.animSequence = new int[1];
        this.animSequence[0] = 0;
        
        this.offsetData = new int[1][2];
        this.offsetData[0][0] = 0;
        this.offsetData[0][1] = 0;
        
        this.chainSpriteRef = new Sprite[1];
        this.loopFrame = 1;
        
    }

	/**
	 * Creates a new instance of Sprite with a series of images
	 * @param framesImage array of images for frames
	 * @param frameWidth frame width
	 * @param frameHeight frame height
	 */
	public Sprite(TrantorImage framesImage[], int frameWidth, int frameHeight)
	{
		// Only the images and sizes are set here; init must be called before drawing or animating,
		// since the sequence, frame info, offsets and chain arrays are still null.
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		spriteImages = framesImage;
	}
	//</editor-fold>
        

	//<editor-fold defaultstate="collapsed" desc="Methods">
	/**
	 * Set the default attributes
	 * @param sequence animation sequence
	 * @param loopLength loop frame
	 * @param frameInfos frame offset
	 * @param chainedSprites sprite ref
	 * @param offsetDataArray offset data array
	 */
	public void init(int sequence[], int loopLength, int frameInfos[][], Sprite chainedSprites[], int[][]offsetDataArray)
	{
		animSequence = sequence;
		offsetData = offsetDataArray;
		currentPhase = animSequence[0];
		loopFrame = loopLength;
		framesInfo = frameInfos;
		chainSpriteRef = chainedSprites;
                
	}

	/**
	 * Convert the sprite images to ARGB data
	 * @param alphaValueToSet alpha value to set
	 */
	public void convertSpriteToAlpha(int alphaValueToSet)
	{
		if( (spriteImages[0] == null) )
		{
			return;
		}
                
		isAlphaEnabled = true;
		scanLength = spriteImages[0].getWidth();
		// One extra row is allocated beyond the image height; the buffer is sized from image 0 and
		// reused for image 1, so both images are expected to share the same size.
		int rgbDataLength = spriteImages[0].getWidth() * (spriteImages[0].getHeight() + 1);
		spriteARGBdata = new int[2][];
		spriteARGBdata[0] = new int[rgbDataLength];
                
		//Extraigo las arrays de colores de las imagenes		
                spriteImages[0].getRGB(spriteARGBdata[0],0,spriteImages[0].getWidth(),0,0,spriteImages[0].getWidth(),spriteImages[0].getHeight());
                
                
		// Image 1 is optional here; when it is null, spriteARGBdata[1] stays null and drawing to
		// the right in alpha mode has no data to read.
		if (spriteImages[1] != null)
		{
			spriteARGBdata[1] = new int[rgbDataLength];
              		spriteImages[1].getRGB(spriteARGBdata[1],0,spriteImages[1].getWidth(),0,0,spriteImages[1].getWidth(),spriteImages[1].getHeight());
		}
		// The pixels just read carry the image's own alpha, so alphaValue goes back to 255 before
		// the transparency pass. setTransparencyLevel returns early when the value equals
		// alphaValue, so passing 255 leaves the pixels untouched.
		alphaValue = 255;
		setTransparencyLevel(alphaValueToSet);
		alphaValue = alphaValueToSet;
	}

	/**
	 * Change the alpha value to image
	 * @param alphaValueToSet Set alpha value to image
	 */
	public void setTransparencyLevel(int alphaValueToSet)
	{
		// Does nothing before convertSpriteToAlpha has run, or when the value is unchanged, which
		// also means a second call with the same value never rewrites the pixel arrays.
		if( (!isAlphaEnabled) || (alphaValueToSet == alphaValue))
		{
			return;
		}
		// The new alpha goes into the top byte and the low 24 bits stay set, so AND-ing keeps each
		// pixel's RGB; e.g. alpha 128 gives mask 0x80FFFFFF.
		int alphaMask = ((alphaValueToSet << 24) & 0xFF000000) | 0x00FFFFFF;		
		if (spriteARGBdata[0] != null)
		for (int c=0; c<spriteARGBdata[0].length; c++)
			if ( (spriteARGBdata[0][c] & 0xFF000000) != 0 )
				spriteARGBdata[0][c] = (spriteARGBdata[0][c] | 0xFF000000) & alphaMask;
		if (spriteARGBdata[1] != null)
		for (int c=0; c<spriteARGBdata[1].length; c++)
			if ( (spriteARGBdata[1][c] & 0xFF000000) != 0 )
				spriteARGBdata[1][c] = (spriteARGBdata[1][c] | 0xFF000000) & alphaMask;
		
		alphaValue = alphaValueToSet;		
	}

	
	/**
	 * Set the boolean that indicates whether to process
	 * alpha. Only applied when alpha is enabled.
	 * @param state state value
	 */
	public void setProcessAlpha(boolean state)
	{
		if (isAlphaEnabled)
		{
			processAlpha = state;
		}
	}

	/**
	 * free allocated Sprite resources
	 */
	public void clearSprite()
	{
		this.frameWidth = 0;
		this.frameHeight = 0;
		this.spriteImages = null;
		this.animSequence = null;
		this.offsetData = null;
		this.currentPhase = 0;
		this.loopFrame = 0;
		this.framesInfo = null;
		this.chainSpriteRef = null;
	}

	
	/**
	* draw sprite frame
	* @param buffer graphic buffer where the image will be copied
	* @param posX x coord
	* @param posY y coord
	* @param regionIndex region index to clip
	*/
	//<editor-fold defaultstate="collapsed" desc="Draw Sprite">
	public void draw(TrantorGraphics buffer, int posX, int posY, int regionIndex)
	{
		// chainSpriteRef is indexed by sequence position, not by frame, so it must be at least as
		// long as animSequence.
		if(chainSpriteRef[animSequenceIndex] != null)
		{
			//Si tiene ChainSprite, draw sprite chaineado
			int xOff = offsetData[animSequenceIndex][3];
			// The chained sprite's horizontal offset is mirrored when the sprite faces right.
			if (spriteDirection == SPRITE_DIRECTION_TO_RIGHT)
			{
				xOff *= -1;
			}
			chainSpriteRef[animSequenceIndex].drawPhaseByDirection(
							buffer,
							posX + xOff,
							posY + offsetData[animSequenceIndex][4],
							((offsetData[animSequenceIndex][5] == -1) ? animSequenceIndex : offsetData[animSequenceIndex][5]),
							spriteDirection,
							regionIndex);
			
			if (offsetData[animSequenceIndex][2] != 0)
			{
				// a non-zero flag means only the chained sprite is drawn
				return;
			}
		}
		
		// Per-position movement offsets are added only after the chained sprite is drawn, so they
		// do not shift it.
		posX = posX + offsetData[animSequenceIndex][0];
		posY = posY + offsetData[animSequenceIndex][1];
		
		//frame info = {posX,posY,alignmentDRAW,originX,originY,originXRevDRAW,frameW,frameH}
		
		if (processAlpha)
		{
			// Start index into the ARGB array, computed as row times scanLength plus column; e.g.
			// values 2 and 5 for the rows, 3 and 4 for the columns, and scanLength 100 give
			// (2+5)*100 + 3 + 4 = 707.
			int draw_offset = (framesInfo[currentPhase][2] + framesInfo[currentPhase][5])*(scanLength) + 
						(framesInfo[currentPhase][spriteDirection] + framesInfo[currentPhase][spriteDirection + 3]);
			
			// A negative regionIndex clips to the frame rectangle alone; otherwise drawAlphaSprite
			// applies the region clip itself.
			if (regionIndex < 0)
			{
				buffer.setClip(framesInfo[currentPhase][spriteDirection + 3] + posX,framesInfo[currentPhase][5] + posY,framesInfo[currentPhase][6],framesInfo[currentPhase][7]);			
			}
			drawAlphaSprite(
                                buffer,
                                spriteARGBdata[spriteDirection],
                                draw_offset,
                                scanLength,
                                posX + framesInfo[currentPhase][spriteDirection + 3],
                                posY + framesInfo[currentPhase][5],
                                framesInfo[currentPhase][6],
                                framesInfo[currentPhase][7], regionIndex);

		}
		else
		{
			if (regionIndex < 0)
			{
				buffer.setClip(framesInfo[currentPhase][spriteDirection + 3] + posX,framesInfo[currentPhase][5] + posY,framesInfo[currentPhase][6],framesInfo[currentPhase][7]);
			}
			else
			{
				// Returns without drawing when the frame lies wholly outside the region.
				if (!setRegion(buffer,regionIndex,posX + framesInfo[currentPhase][spriteDirection + 3],
									  posY + framesInfo[currentPhase][5],
									  framesInfo[currentPhase][6],
									  framesInfo[currentPhase][7]))
				{
					return;
				}
			}
                        
                        // The whole strip image is drawn shifted so that only the clipped frame
                        // shows through.
                        buffer.drawImage(	spriteImages[spriteDirection],
							(posX - framesInfo[currentPhase][spriteDirection]),
							((posY - framesInfo[currentPhase][2])),
							TrantorGraphics.TOP | TrantorGraphics.LEFT);
                        
		}
		
	}
	//</editor-fold>
	
	//<editor-fold defaultstate="collapsed" desc="Draw Phase">
	public void drawPhase(TrantorGraphics g, int originX, int originY, int phase, int regionIndex)
	{
		// Unlike draw, this indexes chainSpriteRef and offsetData by the phase argument, while
		// framesInfo is looked up through animSequence.
		int animPhase = animSequence[phase];
		
		if (chainSpriteRef[phase] != null)
		{
			//Si tiene ChainSprite, draw sprite chaineado
			
			int xOff = offsetData[phase][3];
			if (spriteDirection == SPRITE_DIRECTION_TO_RIGHT)
			{
				xOff *= -1;
			}
			chainSpriteRef[phase].drawPhaseByDirection(
							g,
							(originX) + xOff,
							originY + offsetData[phase][4],
							((offsetData[phase][5] == -1) ? phase : offsetData[phase][5]),
							spriteDirection,
							regionIndex);
			if (offsetData[phase][2] != 0)
			{
				// a non-zero flag means only the chained sprite is drawn
				return;
			}
		}
		
		//frame info = {posX,posY,alignmentDRAW,originX,originY,originXRevDRAW,frameW,frameH}
		originX = (originX + offsetData[phase][0]);
		originY = (originY + offsetData[phase][1]);
		
		if (processAlpha)
		{
			if (regionIndex < 0)
			{
				g.setClip(framesInfo[animPhase][spriteDirection + 3] + originX,framesInfo[animPhase][5] + originY,framesInfo[animPhase][6],framesInfo[animPhase][7]);
			}
			int draw_offset = (framesInfo[animPhase][2] + framesInfo[animPhase][5])*(scanLength) + 
						(framesInfo[animPhase][spriteDirection] + framesInfo[animPhase][spriteDirection + 3]);
			
			drawAlphaSprite(g,spriteARGBdata[spriteDirection],draw_offset,scanLength,originX + framesInfo[animPhase][spriteDirection + 3],originY + framesInfo[animPhase][5],framesInfo[animPhase][6],framesInfo[animPhase][7], regionIndex);
			
		}
		else
		{
			if (regionIndex < 0)
			{
				g.setClip(framesInfo[animPhase][spriteDirection + 3] + originX,framesInfo[animPhase][5] + originY,framesInfo[animPhase][6],framesInfo[animPhase][7]);
			}
			else
			{
				if (!setRegion(g,regionIndex,originX + framesInfo[animPhase][spriteDirection + 3],
									  originY + framesInfo[animPhase][5],
									  framesInfo[animPhase][6],
									  framesInfo[animPhase][7]))
				{
					return;
				}				
			}
            g.drawImage(	spriteImages[spriteDirection],
							(originX - framesInfo[animPhase][spriteDirection]),
							((originY - framesInfo[animPhase][2])),
							TrantorGraphics.TOP | TrantorGraphics.LEFT);
                            
		}
		
	}
	//</editor-fold>
	
	/**
	 * draw a frame in a given sprite direction
	 * @param g graphic buffer where the image will be copied
	 * @param originX x coord
	 * @param originY y coord
	 * @param phase index_phase
	 * @param spriteDir sprite direction
	 * @param regionIndex region index to clip
	 */
	public void drawPhaseByDirection(TrantorGraphics g, int originX, int originY, int phase, int spriteDir, int regionIndex)
	{
		int animPhase;
		// A phase beyond the sequence falls back to position 0 rather than throwing, because
		// chained sprites may receive a position taken from a longer sequence.
		if(phase < animSequence.length)
			animPhase = animSequence[phase];
		else
		{
			animPhase = 0;
			phase = 0;
		}
                
		if (chainSpriteRef[phase] != null)
		{
			//Si tiene ChainSprite, draw sprite chaineado
			int xOff = offsetData[phase][3];
			if (spriteDir == SPRITE_DIRECTION_TO_RIGHT)
			{
				xOff *= -1;
			}
			chainSpriteRef[phase].drawPhaseByDirection(
							g,
							originX + xOff,
							originY + offsetData[phase][4],
							((offsetData[phase][5] == -1) ? phase : offsetData[phase][5]),
							spriteDir,
							regionIndex);
			if (offsetData[phase][2] != 0)
			{
				// a non-zero flag means only the chained sprite is drawn
				return;
			}
		}
		
		//frame info = {posX,posY,alignmentDRAW,originX,originY,originXRevDRAW,frameW,frameH}
		if (spriteDir == SPRITE_DIRECTION_TO_RIGHT)
		{
			// The horizontal movement offset is mirrored for the right-facing direction; draw and
			// drawPhase do not mirror it.
			originX = originX + offsetData[phase][0] * -1;
		}
		else
		{
			originX = originX + offsetData[phase][0];
		}
		originY = (originY + offsetData[phase][1]);
		
		
		if (processAlpha)
		{
			if (regionIndex < 0)
			{
				g.setClip(framesInfo[animPhase][spriteDir + 3] + originX,framesInfo[animPhase][5] + originY,framesInfo[animPhase][6],framesInfo[animPhase][7]);
			}
			int draw_offset = (framesInfo[animPhase][2] + framesInfo[animPhase][5])*(scanLength) + 
						(framesInfo[animPhase][spriteDir] + framesInfo[animPhase][spriteDir + 3]);
        
			drawAlphaSprite(g,spriteARGBdata[spriteDir],draw_offset,scanLength,originX + framesInfo[animPhase][spriteDir + 3],originY + framesInfo[animPhase][5],framesInfo[animPhase][6],framesInfo[animPhase][7], regionIndex);
			
		}
		else
		{
                
			if (regionIndex < 0)
			{
				g.setClip(framesInfo[animPhase][spriteDir + 3] + originX,framesInfo[animPhase][5] + originY,framesInfo[animPhase][6],framesInfo[animPhase][7]);
			}
			else
			{
				if (!setRegion(g,regionIndex,originX + framesInfo[animPhase][spriteDir + 3],
									  originY + framesInfo[animPhase][5],
									  framesInfo[animPhase][6],
									  framesInfo[animPhase][7]))
				{
					return;
				}

				
			}
                       
    		
			g.drawImage(	spriteImages[spriteDir],
							(originX - framesInfo[animPhase][spriteDir]),
							((originY - framesInfo[animPhase][2])),
							TrantorGraphics.TOP | TrantorGraphics.LEFT);

                    
		}
	}
	
	/**
	 * Based on the animation direction, shows the next animation frame.
	 * This is to display when an animation at run time for multi-cell sprites
	 * @param animSeqIndex initial sequence index
	 * @param direction animation direction (backward or forward)
	 * @return the new animation sequence index
	 */
	public int animSpriteMulti(int animSeqIndex, int direction)
	{
		animSequenceIndex = animSeqIndex;
		animDirection = direction;		
		animSprite(animDirection);
		return animSequenceIndex;
	}
	
	/**
	 * Based on the animation direction, shows the next animation frame
	 * @param direction animation direction (backward or forward)
	 */
	public void animSprite(int direction)
	{	
		if (animDirection != direction)
		{
			animDirection = direction;
			// When the direction changes, the index is reset instead of stepped: backward starts
			// at 0 and forward starts at loopFrame - 1, so the next forward step wraps to 0.
			animSequenceIndex = (animDirection != ANIM_DIRECTION_FORWARD) ? 0 : loopFrame - 1;						
		}
		else
		{
			animSequenceIndex += animDirection;
			if (animSequenceIndex < 0) 
			{
				// Stepping backward past 0 wraps to loopFrame - 1, not to the end of the sequence.
				animSequenceIndex = loopFrame - 1;
			}
			else if ( (animSequenceIndex == loopFrame) || (animSequenceIndex == animSequence.length) )
			{
				animSequenceIndex = 0;	
			}
		}
		currentPhase = animSequence[animSequenceIndex];
	}
	
	/**
	 * Set current frame
	 * @param phase frame index to show
	 */
	public void setPhase(int phase)
	{
		// Takes a sequence position, not a frame number; no bounds check is made.
		animSequenceIndex = phase;
		currentPhase = animSequence[animSequenceIndex];
	}

	
	/**
	 * Get animation sequence index
	 * @return current sequence index
	 */
	public int getCurrentPhase() {
		return animSequenceIndex;
	}
	
	/**
	 * Switch sprite direction (left/right)
	 * @return sprite direction
	 */
	public int switchDirection()
	{
		spriteDirection = (spriteDirection == SPRITE_DIRECTION_TO_LEFT) ? SPRITE_DIRECTION_TO_RIGHT : SPRITE_DIRECTION_TO_LEFT;
		// Turning around restarts the animation the same way a direction change in animSprite
		// does.
		animSequenceIndex = (animDirection != ANIM_DIRECTION_FORWARD) ? 0 : loopFrame - 1;
		currentPhase = animSequence[animSequenceIndex];
		return spriteDirection;
	}
	
	/**
	 * Set sprite direction
	 * @param direction sprite direction (left/right)
	 */
	public void setDirection(int direction)
	{
		// Any value other than SPRITE_DIRECTION_TO_LEFT is treated as right.
		spriteDirection = (direction == SPRITE_DIRECTION_TO_LEFT) ? SPRITE_DIRECTION_TO_LEFT : SPRITE_DIRECTION_TO_RIGHT;
		animSequenceIndex = (animDirection != ANIM_DIRECTION_FORWARD) ? 0 : loopFrame - 1;
		currentPhase = animSequence[animSequenceIndex];
	}
	
	//<editor-fold defaultstate="collapsed" desc="Clip Regions">
	/**
	 * Create the shared clip region areas
	 * @param clipRegionAreasLen number of clip regions areas to create
	 */
	public static void createClipRegionAreas(int clipRegionAreasLen)
	{
		// Shared by every Sprite; it must be created and filled before any draw with regionIndex
		// of 0 or more.
		clipRegionAreas = new int[clipRegionAreasLen][6];
	}
	
	/**
	 * Initialice a specific region area
	 * @param regionIndex region index to initialice
	 * @param left left draw world cord 
	 * @param top top draw world cord
	 * @param width width of clip region
	 * @param height height of clip region
	 */
	public static void initClipRegionArea(int regionIndex,int left, int top, int width, int height)
	{
		clipRegionAreas[regionIndex][CLIP_REGION_LEFT] = left;
		clipRegionAreas[regionIndex][CLIP_REGION_TOP] = top;
		clipRegionAreas[regionIndex][CLIP_REGION_WIDTH] = width;
		clipRegionAreas[regionIndex][CLIP_REGION_HEIGHT] = height;
		// Right and bottom are stored precomputed as left + width and top + height so the
		// visibility tests avoid adding them each frame.
		clipRegionAreas[regionIndex][CLIP_REGION_RIGHT] = left + width;
		clipRegionAreas[regionIndex][CLIP_REGION_BOTTOM] = top + height;		
	}
	
	/**
	 * set a graphics clip region to a specific region index info
	 * @param g buffer to clip region
	 * @param regionIndex clip region index
	 */
	public static void setClipRegionArea(TrantorGraphics g, int regionIndex)
	{
		// Negative indices fall back to region 0.
		if (regionIndex < 0)
		{
			regionIndex = 0;
		}
		g.setClip(clipRegionAreas[regionIndex][CLIP_REGION_LEFT],clipRegionAreas[regionIndex][CLIP_REGION_TOP],clipRegionAreas[regionIndex][CLIP_REGION_WIDTH],clipRegionAreas[regionIndex][CLIP_REGION_HEIGHT]);
	}
	
	/**
	 * Get clip region info
	 * @param regionIndex index info to get
	 * @return int array info from specific region
	 */
	public static int[] getClipRegionArea(int regionIndex)
	{
		if (regionIndex < 0)
		{
			regionIndex = 0;
		}
		return clipRegionAreas[regionIndex];
	}
	
	/**
	 * return the index of the last sequence frame
	 * @return last sequence frame index
	 */
	public int getLastFrameIndex()
	{
		return animSequence.length - 1;
	}
	
	/**
	 * return the loop frame
	 * @return loop frame
	 */
	public int getLoopFrameIndex()
	{
		return loopFrame;
	}
	
	/**
	 * Get sprite info based on current frame index
	 * @param offsetType offset type (top,left)
	 * @param frameIndex frame index
	 * @return sate info
	 */
	public int getSpriteInfo(int offsetType, int frameIndex)
	{
		if ( offsetType == FRAME_INFO_HORIZONTAL_MOVE)
		{
			return offsetData[frameIndex][0];
		}
		else if ( offsetType == FRAME_INFO_VERTICAL_MOVE)
		{
			return offsetData[frameIndex][1];
		}
		else	
		{
			// Any other type is used directly as a column of framesInfo, for the frame at that
			// sequence position.
			return framesInfo[animSequence[frameIndex]][offsetType];
		}
	}
	
	/**
	 * Set a new sprite info to a frame index
	 * @param type type of info to modify
	 * @param frameIndex frame index to set new state
	 * @param 	newValue new state value 
	 */
	public void setSpriteInfo(int type, int frameIndex, int newValue)
	{
		framesInfo[animSequence[frameIndex]][type] = newValue;
	}
	
	/**
	 * Draw ARGB sprite data, confined to a clip region
	 * @param graphicBuffer Graphic Mobile Object
	 * @param spriteData sprite data to draw
	 * @param offset read offset array value from alpha
	 * @param scanLength scan line
	 * @param x x coord
	 * @param y y coord
	 * @param width frame width
	 * @param height frame height
	 * @param regionIndex region index to clip, negative for none
	 */
	
	public static void drawAlphaSprite(TrantorGraphics graphicBuffer, int spriteData[], int offset, int scanLength, int x, int y, int width, int height, int regionIndex)
	{
		int actualX = 0;
		int actualY = 0;

		if (regionIndex >= 0)
		{
			actualX = x + width;
			actualY = y + height;
                        
            // Skips drawing entirely when the frame rectangle lies outside the region.
            if (actualX < clipRegionAreas[regionIndex][CLIP_REGION_LEFT]
                    || x > clipRegionAreas[regionIndex][CLIP_REGION_RIGHT]
                    || actualY < clipRegionAreas[regionIndex][CLIP_REGION_TOP]
                    || (y > clipRegionAreas[regionIndex][CLIP_REGION_BOTTOM])) {
                return;
            }

			graphicBuffer.setClip(clipRegionAreas[regionIndex][CLIP_REGION_LEFT],
					clipRegionAreas[regionIndex][CLIP_REGION_TOP],
					clipRegionAreas[regionIndex][CLIP_REGION_WIDTH],
					clipRegionAreas[regionIndex][CLIP_REGION_HEIGHT]);
			
			// Cropping the left edge advances the read offset by whole pixels; cropping the top
			// advances it by whole rows of scanLength. Either moves the draw position to that edge.
			if (x < clipRegionAreas[regionIndex][CLIP_REGION_LEFT])
			{
				offset = offset + (clipRegionAreas[regionIndex][CLIP_REGION_LEFT] - x);
				width = width - (clipRegionAreas[regionIndex][CLIP_REGION_LEFT] - x);
				x = clipRegionAreas[regionIndex][CLIP_REGION_LEFT];
			}
			// Right is trimmed when the edge is at or beyond it, while bottom is trimmed only when
			// strictly beyond.
			if (actualX >= clipRegionAreas[regionIndex][CLIP_REGION_RIGHT])
			{
				width = width - (actualX - clipRegionAreas[regionIndex][CLIP_REGION_RIGHT]);
			}
			if (y < clipRegionAreas[regionIndex][CLIP_REGION_TOP])
			{
				offset = offset + ((clipRegionAreas[regionIndex][CLIP_REGION_TOP] - y) * (scanLength));
				height = height - (clipRegionAreas[regionIndex][CLIP_REGION_TOP] - y);
				y = clipRegionAreas[regionIndex][CLIP_REGION_TOP];
			}
			if (actualY > clipRegionAreas[regionIndex][CLIP_REGION_BOTTOM])
			{
				height = height - (actualY - clipRegionAreas[regionIndex][CLIP_REGION_BOTTOM]);
			}			
		} 
        
        
		// With a negative regionIndex, the caller's setClip is the only clip and the full width
		// and height are drawn.
		graphicBuffer.drawRGB(spriteData, offset, scanLength, x, y,width, height,true);
		
	}
	
	/**
	 * set a new clip_gr region and verfy if the new graphics can be draw in this clip_gr
	 * @param gr graphics buffer to clip
	 * @param regionIndex regionIndex to draw
	 * @param x x coord
	 * @param y y coord
	 * @param width x draw width in the graphics
	 * @param height x draw height in the graphics
	 * @return true if the draw can be see in the actual clip_gr
	 */
	public static boolean setRegion(TrantorGraphics gr,int regionIndex, int x, int y, int width, int height)
	{
		int actualX = x + width;
		int actualY = y + height;
		boolean visible = true;
                
		// Edges that only touch count as visible, since the comparisons include equality.
		if (actualX >= clipRegionAreas[regionIndex][CLIP_REGION_LEFT] && 
                        x <= clipRegionAreas[regionIndex][CLIP_REGION_RIGHT] && 
                        actualY >= clipRegionAreas[regionIndex][CLIP_REGION_TOP] && 
                        y <= clipRegionAreas[regionIndex][CLIP_REGION_BOTTOM])
		{
			gr.setClip(clipRegionAreas[regionIndex][CLIP_REGION_LEFT],
					clipRegionAreas[regionIndex][CLIP_REGION_TOP],
					clipRegionAreas[regionIndex][CLIP_REGION_WIDTH],
					clipRegionAreas[regionIndex][CLIP_REGION_HEIGHT]);
                        
			// Intersects the region clip with the frame rectangle, so the draw is limited to both.
			gr.clipRect(x,y,width,height);
                        
		}
		else
		{
			visible = false;
		}
		
		return visible;
	}
	//</editor-fold>
	
	
}
