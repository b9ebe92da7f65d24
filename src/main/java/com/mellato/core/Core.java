/*
 * Loads a packed game archive one entry per frame, turning each entry into sprites, shared byte
 * arrays, language text or sound players on the GameMain instance. It also turns key events into a
 * per-frame bitmask, measures and draws text in raster fonts with embedded control sequences, and
 * converts numbers and strings. initLoadResources must run first: it opens the stream and reads
 * the entry table. loadResources is then called until it returns true, and each call reads exactly
 * one entry from the shared stream. Image entries are rebuilt into PNG byte streams with
 * calculateCRC and setNumber, with makeReverseImage making a mirrored copy. makeAnimSequence
 * leaves loopFrame, offsetData and chainSpriteRefData in fields for the Sprite.init call that
 * follows it.
 */
package com.mellato.core;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import com.mellato.GameMain;
import com.mellato.JewelTowersDeluxe;
import com.mellato.core.Wrappers.TrantorGraphics;
import com.mellato.core.Wrappers.TrantorImage;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.Random;

public class Core {

	/**
	 * Lazily created by getInstance and dropped by killInstance; the next getInstance after a kill
	 * builds a fresh instance, which runs the initializer again.
	 */
	private static Core coreInstanceRef;

	// digital keys
	public static final int GAME_KEY_UP = 1 << 0;
	/**
	 * Every game key owns its own bit, so several keys can be held at once in keyCode. Directions
	 * use bits 0–3, digits bits 4–13, star and pound bits 14–15, fire bit 16 and the soft keys
	 * bits 17–18.
	 */
	public static final int GAME_KEY_DOWN = 1 << 1;

	public static final int GAME_KEY_LEFT = 1 << 2;
	public static final int GAME_KEY_RIGHT = 1 << 3;

	public static final int GAME_KEY_FIRE = 1 << 16;

	public static final int GAME_KEY_LEFT_SOFT = 1 << 17;
	public static final int GAME_KEY_RIGHT_SOFT = 1 << 18;

	public static final int GAME_NUM_0 = 1 << 4;
	public static final int GAME_NUM_1 = 1 << 5;
	public static final int GAME_NUM_2 = 1 << 6;
	public static final int GAME_NUM_3 = 1 << 7;
	public static final int GAME_NUM_4 = 1 << 8;
	public static final int GAME_NUM_5 = 1 << 9;
	public static final int GAME_NUM_6 = 1 << 10;
	public static final int GAME_NUM_7 = 1 << 11;
	public static final int GAME_NUM_8 = 1 << 12;
	public static final int GAME_NUM_9 = 1 << 13;

	public static final int GAME_KEY_STAR = 1 << 14;
	public static final int GAME_KEY_POUND = 1 << 15;

	/**
	 * These match the type byte stored for each entry in the archive table that loadResources
	 * switches on; RES_TYPE_SINGLE_MEDIA_FILE only appears when it is passed as resType to
	 * initLoadResources.
	 */
	public static final int RES_TYPE_PNG_IMAGE = 1;
	public static final int RES_TYPE_TEXT_DATA = 4;
	public static final int RES_TYPE_ARRAY = 2;
	public static final int RES_TYPE_MIDI_SOUND = 3;
	public static final int RES_TYPE_SINGLE_MEDIA_FILE = 10;

	/**
	 * Bit flags for drawString. X centering is tested before X_LEFT, so when both are set only the
	 * centering applies.
	 */
	public static final int FLAG_DRAW_STRING_NORMAL = 0;
	public static final int FLAG_DRAW_STRING_X_CENTERING = 1;
	public static final int FLAG_DRAW_STRING_X_LEFT = 4;
	public static final int FLAG_DRAW_STRING_Y_CENTERING = 2;

	/* user key codes aliases */
	public static final int USER_KEY_CODE_UP = 0;
	public static final int USER_KEY_CODE_DOWN = 1;
	public static final int USER_KEY_CODE_LEFT = 2;
	public static final int USER_KEY_CODE_RIGHT = 3;
	public static final int USER_KEY_CODE_FIRE = 4;
	/* user key codes alias end */

	private GameMain gameMainRef;

	public int counter; // index of the file currently being loaded
	/**
	 * Counts every entry handled by loadResources; it is not reset by initLoadResources, so it
	 * keeps growing across several archives.
	 */
	public int progressPiece;
	private DataInputStream dis = null; // central data input stream for all kind
	// of data read operations
	private String resfilePathName;
	public int fileCount;
	/**
	 * One row per archive entry: [0] is the type byte and [1] is the content length in bytes that
	 * the entry occupies in the stream.
	 */
	private int[][] fileInfo;

	/* primary structures definitions */
	public static final byte[] PNG_START_SIGNATURE = { -119, 80, 78, 71, 13, 10, 26, 10 };
	public static final byte[] PNG_END_SIGNATURE = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
	public static final byte[] IHDR_CHUNK_SIGNATURE = { 73, 72, 68, 82 };
	public static final byte[] PLTE_CHUNK_SIGNATURE = { 80, 76, 84, 69 };
	public static final byte[] IDAT_CHUNK_SIGNATURE = { 73, 68, 65, 84 };

	public static final byte[] TRNS_CHUNK_SIGNATURE = { 116, 82, 78, 83 };

	public static final byte[] IHDR_CONTENT = { 0x03, 0x00, 0x00, 0x00 };

	/**
	 * Used only by calculateAdler32. The running sums are reduced modulo BASE after blocks of at
	 * most NMAX bytes, so the long sums stay bounded.
	 */
	private static final int BASE = 65521;
	private static final int NMAX = 5552;

	/* animation/chain magic values */
	private static final int DRAW_WITH_OFFSETS = 0x01;

	private static final int MIRROR_SHARES_IMAGE = 0x0002;
	private static final int ALPHA_VALUE_FOLLOWS = 0x0004;
	private static final int RESERVED_3 = 0x0008;

	private static final int DRAW_CHAIN_SPRITE_ONLY = 0x0010;
	private static final int DRAW_CHAINED_SPRITE = 0x0020;

	private static final int CHAINED_SPRITE_DRAW_WITH_OFFSETS = 0x0040;
	private static final int CHAINED_SPRITE_DRAW_FRAME_ID = 0x0080;

	private static final int SIMPLE_FRAME_FLAG = 0x0FFFFF80;

	/**
	 * Built on the first calculateCRC call and reused for every later call on this instance.
	 */
	private int[] CRC_Table;
	/**
	 * Set by makeAnimSequence and read by the Sprite.init call that follows it. Rows have six
	 * columns in the offset branch and two in the plain branch.
	 */
	private int[][] offsetData;
	private Sprite[] chainSpriteRefData;

	/**
	 * Loop frame index from makeAnimSequence; in the plain branch it equals the frame count.
	 */
	private int loopFrame;
	/**
	 * Descriptor opened when a single media file is requested; the RES_TYPE_SINGLE_MEDIA_FILE case
	 * hands it to the sound player.
	 */
	private AssetFileDescriptor AFD;

	/* keyboard control */
	public boolean delayRepeatMode;
	/**
	 * State for delayRepeatMode: holdKeyCode is the key currently held, holdKeyStore the one being
	 * tracked, and holdKeyCounter the number of calcKey calls since it changed.
	 */
	public int holdKeyCounter;
	public int holdKeyStore;
	public int holdKeyCode;

	/**
	 * Bits collected since the last calcKey call; calcKey folds them into keyCode and clears
	 * pressedKeyCode.
	 */
	public int pressedKeyCode;
	public int releaseKeyCode;

	public int keyCode;
	public int pressedKey;
	public int tempKeyStore;

	/**
	 * Snapshot of keyCode taken at the end of calcKey.
	 */
	public int keyCodeCopy;

	public Random refRandom;

	/**
	 * Next free slot in resArrayMapping. It is not reset by initLoadResources, so arrays from
	 * later archives take the following slots.
	 */
	public int arrIndex;

	public int mapLayerIndex;

	/* platform specific and overwritable keys */
	public int PLATFORM_KEY_LEFT_SOFT_KEY;
	public int PLATFORM_KEY_RIGHT_SOFT_KEY;

	public int PLATFORM_KEY_UP_KEY;
	public int PLATFORM_KEY_DOWN_KEY;
	public int PLATFORM_KEY_LEFT_KEY;

	public int PLATFORM_KEY_RIGHT_KEY;
	public int PLATFORM_KEY_FIRE_KEY;

	public int PLATFORM_KEY_LEFT_SOFT_KEY_ALT;
	public int PLATFORM_KEY_RIGHT_SOFT_KEY_ALT;

	public static final int GET_MAX_STRING_WIDTH = -1;
	public static final int INTER_SYMBOL_GAP = 0;

	{
		// Runs before the private constructor body on each new instance. It sets default platform
		// key codes; the ALT soft keys start as copies of the main ones and can be changed
		// separately.
		refRandom = new Random();

		arrIndex = 0;
		mapLayerIndex = 0;
		PLATFORM_KEY_LEFT_SOFT_KEY = -6;
		PLATFORM_KEY_RIGHT_SOFT_KEY = -7;

		PLATFORM_KEY_LEFT_SOFT_KEY_ALT = PLATFORM_KEY_LEFT_SOFT_KEY;
		PLATFORM_KEY_RIGHT_SOFT_KEY_ALT = PLATFORM_KEY_RIGHT_SOFT_KEY;

		// Obtains the GameMain instance whose sprite, array, text, option and sound tables the
		// loader and text methods read and fill.
		gameMainRef = gameMainRef.getInstance();

		/* Android D-pad key codes */
		PLATFORM_KEY_UP_KEY = 19;
		PLATFORM_KEY_DOWN_KEY = 20;

		PLATFORM_KEY_LEFT_KEY = 21;
		PLATFORM_KEY_RIGHT_KEY = 22;

		PLATFORM_KEY_FIRE_KEY = 23;

	}

	/**
	 * Private so instances come only from getInstance.
	 */
	private Core() {

	}

	/* singleton method for a proper class instance return to an external code */
	public static Core getInstance() {

		// The check and assignment are not synchronized; two threads could each create an
		// instance.
		if (coreInstanceRef == null) {
			coreInstanceRef = new Core();
		}

		return coreInstanceRef;
	}

	/* not thread safe class instance killer */
	public static void killInstance() {

		// Drops the shared reference only. Anyone still holding the old instance keeps using it.
		coreInstanceRef = null;
	}

	/**
	 * Call once per frame: it merges the bits collected since the last call into keyCode and then
	 * applies hold delay and repeat.
	 */
	public void calcKey() {

		// Keys both pressed and released since the last call are kept for this frame. For example,
		// a fire tap between two frames sets FIRE in keyCode now, and because releaseKeyCode is
		// left holding FIRE, the next call clears it.
		tempKeyStore = pressedKeyCode & releaseKeyCode;
		keyCode |= pressedKeyCode;
		keyCode &= ~releaseKeyCode;
		keyCode |= tempKeyStore;

		pressedKeyCode = 0;
		// Only the same-frame taps carry over as releases, so they are removed on the next call.
		releaseKeyCode = tempKeyStore;

		if (delayRepeatMode) {
			// A new held key clears the old key's bit and restarts the counter. The new key shows
			// on this call, because the counter is still 0 here.
			if (holdKeyStore != holdKeyCode) {
				keyCode &= ~holdKeyStore;
				holdKeyCounter = 0;
				holdKeyStore = holdKeyCode;
			}
			// The held key shows on the first call, is cleared at counter 1 and stays off for
			// counters 1–7. It comes back at counter 8 and stays set afterwards. Fire, 1 and 3
			// never come back, so holding them counts as a single press.
			if (holdKeyCounter == 1) {
				keyCode &= ~holdKeyStore;
			}
			// auto-repeat, except for fire and the 1 / 3 number keys
			if (holdKeyCounter++ == 8 && holdKeyStore != GAME_KEY_FIRE
					&& holdKeyStore != GAME_NUM_1 && holdKeyStore != GAME_NUM_3) {
				keyCode |= holdKeyStore;
			}
		} else {
			// Without delay mode, no key is tracked, so turning the mode on later starts fresh.
			holdKeyStore = 0;
		}

		keyCodeCopy = keyCode;
	}

	/* maps a platform key code to a game key bit */
	public int getKey(final int keyCodeGet) {
		// Platform codes are checked in order, so if a soft-key code equals a D-pad code, the
		// direction wins. Codes that match nothing return 0, which adds no bit.
		if (keyCodeGet == PLATFORM_KEY_UP_KEY) {
			return GAME_KEY_UP;
		}
		if (keyCodeGet == PLATFORM_KEY_DOWN_KEY) {
			return GAME_KEY_DOWN;
		}
		if (keyCodeGet == PLATFORM_KEY_LEFT_KEY) {
			return GAME_KEY_LEFT;
		}
		if (keyCodeGet == PLATFORM_KEY_RIGHT_KEY) {
			return GAME_KEY_RIGHT;
		}
		if (keyCodeGet == PLATFORM_KEY_FIRE_KEY) {
			return GAME_KEY_FIRE;
		}

		if (keyCodeGet == PLATFORM_KEY_LEFT_SOFT_KEY
				|| keyCodeGet == PLATFORM_KEY_LEFT_SOFT_KEY_ALT) {
			return GAME_KEY_LEFT_SOFT;
		}
		if (keyCodeGet == PLATFORM_KEY_RIGHT_SOFT_KEY
				|| keyCodeGet == PLATFORM_KEY_RIGHT_SOFT_KEY_ALT) {
			return GAME_KEY_RIGHT_SOFT;
		}

		// Platform codes 7 through 18 map in order to digits 0–9, then star, then pound.
		switch (keyCodeGet) {
	    case 7:
	        return GAME_NUM_0;
	    case 8:
	        return GAME_NUM_1;
	    case 9:
	        return GAME_NUM_2;
	    case 10:
	        return GAME_NUM_3;
	    case 11:
	        return GAME_NUM_4;
	    case 12:
	        return GAME_NUM_5;
	    case 13:
	        return GAME_NUM_6;
	    case 14:
	        return GAME_NUM_7;
	    case 15:
	        return GAME_NUM_8;
	    case 16:
	        return GAME_NUM_9;
	    case 17:
	        return GAME_KEY_STAR;
	    case 18:
	        return GAME_KEY_POUND;
	    }

		return 0;
	}

	/* the method initialises the resources loading process */
	public void initLoadResources(final String resFileName, final int resType) {

		// Resets the per-archive entry counter and map layer index. arrIndex and progressPiece
		// keep their values.
		resfilePathName = resFileName;
		counter = 0;

		mapLayerIndex = 0;

		System.gc();
		try {
			AssetManager am = JewelTowersDeluxe.getInstance().getAssets();

			// resType 0 means a packed archive with its own entry table. Any other value treats
			// the asset as a single entry of that type, opened as a file descriptor.
			if (resType == 0) {
				final InputStream is = am.open(resFileName);
				if (is == null) {
					throw new IOException();
				}
				dis = new DataInputStream(is);

				// The first int is the table size in bytes. Each entry is one type byte plus a
				// four-byte length, so 50 gives 10 entries.
				fileCount = dis.readInt();
				fileCount /= 5;
				fileInfo = new int[fileCount][2];
				for (int i = 0; i < fileCount; i++) {
					fileInfo[i][0] = dis.readByte(); /* filetype */
					fileInfo[i][1] = dis.readInt(); /* content length */
				}

			} else {
				// Single-file mode has one entry with length 0; loadResources then uses only AFD
				// for it.
				fileCount = 1;
				fileInfo = new int[fileCount][2];
				fileInfo[0][0] = resType;
				fileInfo[0][1] = 0;

				AFD = am.openFd(resFileName);
			}

		} catch (Exception e) {
		}
	}

	/*
	 * loads one resource file per call, returns true once the last file has
	 * been loaded
	 */
	public boolean loadResources() {

		// Reads exactly the entry at counter. Entries must be consumed in stream order, because
		// each case reads its bytes straight from dis. Any exception is caught and reported as
		// false, so the caller keeps polling.
		try {

			switch (fileInfo[counter][0] /* file type */) {

			case RES_TYPE_PNG_IMAGE: {

				int mappingId;
				int framesQuantity;
				int specialTypeFlag;
				int contentLength;

				int frameWidth;
				int frameHeight;

				int pngFlags;
				int bitDepth;
				int paletteLength;
				int controlFlag;

				boolean biDirectional;
				boolean needTransparent = false;

				int headerLength;

				int verticalFrameFlexJoint;
				int horizontalFrameFlexJoint;

				Sprite temp;

				offsetData = null;

				final TrantorImage[] images = new TrantorImage[2];

				int[] mainSpriteSeqRef = null;
				int[] spriteIdStore = null;
				int colorAlphaChannel = 0;

				int pngWidth = 0;

				int pngHeight = 0;

				// The content left after the header is the entry length minus the header and the
				// two bytes of the short header length. For example, a length of 1000 with a
				// 30-byte header leaves 968 bytes.
				contentLength = fileInfo[counter][1];
				headerLength = dis.readShort(); // header length
				contentLength -= headerLength + 2;

				// The two branches below read different header layouts, so this byte decides how
				// every following header field is parsed.
				specialTypeFlag = dis.readUnsignedByte(); // 0 - grid of frames, otherwise a list of sprites
				mappingId = dis.readUnsignedByte();
				pngWidth = dis.readShort();
				pngHeight = dis.readShort();
				chainSpriteRefData = null;

				if (specialTypeFlag == 0) { // image evenly divided into frames

					horizontalFrameFlexJoint = dis.readUnsignedByte(); // frames per row
					verticalFrameFlexJoint = dis.readUnsignedByte(); // frames per column

					pngFlags = dis.readUnsignedByte();
					bitDepth = dis.readUnsignedByte();
					paletteLength = dis.readShort();

					controlFlag = dis.readUnsignedByte();

					// Bit 0x40 or MIRROR_SHARES_IMAGE marks a sprite that has a mirrored form. With
					// MIRROR_SHARES_IMAGE, the code below makes no mirrored copy here; bit 0x02 instead
					// reuses images[0] as images[1].
					biDirectional = (pngFlags & 0x40) == 0x40
							|| (pngFlags & MIRROR_SHARES_IMAGE) == MIRROR_SHARES_IMAGE ? true
							: false;

					// A mirrored sheet uses only the first row of frames; otherwise every cell in
					// the grid is a frame.
					int countFrame;
					if (biDirectional) {
						countFrame = horizontalFrameFlexJoint;
					} else {
						countFrame = horizontalFrameFlexJoint
								* verticalFrameFlexJoint;
					}

					// Cell size comes from integer division, so leftover pixels on the right or
					// bottom are never used.
					frameWidth = pngWidth / horizontalFrameFlexJoint;
					frameHeight = pngHeight / verticalFrameFlexJoint;

					// Columns per frame: [0] x in the sheet, [1] x in the mirrored sheet, [2] y,
					// [3]–[5] zero, [6] width, [7] height. With 4 columns of 16 px, frame 1 gets x
					// 16 and mirrored x (4−1−1)·16 = 32.
					final int[][] jointData = new int[countFrame][8];

					for (int i = 0; i < jointData.length; i++) {

						jointData[i][0] = i % horizontalFrameFlexJoint * frameWidth;
						jointData[i][1] = (horizontalFrameFlexJoint - 1 - i) * frameWidth;
						jointData[i][2] = i / horizontalFrameFlexJoint * frameHeight;
						jointData[i][3] = 0;
						jointData[i][4] = 0;
						jointData[i][5] = 0;
						jointData[i][6] = frameWidth;
						jointData[i][7] = frameHeight;
					}

					// The images array is passed to the Sprite before its slots are set; the slots
					// are filled after the image bytes are rebuilt below.
					gameMainRef.mainSprites[mappingId] = new Sprite(images,
							frameWidth, frameHeight);

					// makeAnimSequence reads its own bytes from dis, so it must run right after
					// the header fields and before the optional alpha byte.
					mainSpriteSeqRef = makeAnimSequence(controlFlag, countFrame,
							gameMainRef.mainSprites, mappingId,
							gameMainRef.mainSprites[mappingId]);

					// Only the last alpha byte read is kept, and it is applied to every sprite
					// recorded in spriteIdStore.
					if ((controlFlag & ALPHA_VALUE_FOLLOWS) == ALPHA_VALUE_FOLLOWS) {
						needTransparent = true;
						colorAlphaChannel = dis.readUnsignedByte();

						spriteIdStore = new int[1];
						spriteIdStore[0] = mappingId;

					}

					gameMainRef.mainSprites[mappingId].init(mainSpriteSeqRef,
							loopFrame, jointData, chainSpriteRefData, offsetData);
				} else { // list of sprites with their own frame sizes

					pngFlags = dis.readUnsignedByte();
					bitDepth = dis.readUnsignedByte();
					paletteLength = dis.readShort();

					biDirectional = (pngFlags & 0x40) == 0x40
							|| (pngFlags & MIRROR_SHARES_IMAGE) == MIRROR_SHARES_IMAGE ? true
							: false;

					// Each of these sprites has its own size, frame list and animation data in the
					// header.
					int spriteQuantity = dis.readUnsignedByte();

					spriteIdStore = new int[spriteQuantity];

					// -1 marks sprites without alpha, so the sharing pass at the end skips them.
					for (int z = 0; z < spriteIdStore.length; z++) {
						spriteIdStore[z] = -1;
					}

					for (int i = 0; i < spriteQuantity; i++) {
						mappingId = dis.readUnsignedByte();
						frameWidth = dis.readShort();
						frameHeight = dis.readShort();

						final int jointData[][] = new int[dis.readUnsignedByte()][8];

						for (int j = 0; j < jointData.length; j++) {

							// Fields are read in stream order: x, y, the value in [3], then [5],
							// [6] and [7].
							jointData[j][0] = dis.readShort();
							jointData[j][2] = dis.readShort();
							jointData[j][3] = dis.readUnsignedByte();
							for (int k = 5; k < 8; k++) {
								jointData[j][k] = dis.readUnsignedByte();
							}

							// This reduces to pngWidth − x − frameWidth. For example, pngWidth
							// 100, x 10 and frameWidth 20 give a mirrored x of 70.
							jointData[j][1] = pngWidth
									- (jointData[j][0] + jointData[j][6])
									- jointData[j][3]
									- (frameWidth - (jointData[j][6] + jointData[j][3]));

							// The space left to the right of the frame's area: frameWidth 20 with
							// [6] 14 and [3] 2 gives 4.
							jointData[j][4] = frameWidth
									- (jointData[j][6] + jointData[j][3]);
						}

						temp = new Sprite(images, frameWidth, frameHeight);

						framesQuantity = jointData.length;
						controlFlag = dis.readUnsignedByte();
						final Sprite[] spriteArrayRef = gameMainRef.mainSprites;

						mainSpriteSeqRef = makeAnimSequence(controlFlag,
								framesQuantity, spriteArrayRef, mappingId, temp);

						if ((controlFlag & ALPHA_VALUE_FOLLOWS) == ALPHA_VALUE_FOLLOWS) {

							needTransparent = true;
							colorAlphaChannel = dis.readUnsignedByte();
							spriteIdStore[i] = mappingId;
						}

						// The sprite is stored in mainSprites only after init. A chain that refers
						// to this sprite's own id therefore gets it from makeAnimSequence's
						// parentSprite argument, not from the array.
						temp.init(mainSpriteSeqRef, loopFrame, jointData,
								chainSpriteRefData, offsetData);
						gameMainRef.mainSprites[mappingId] = temp;
					}
				}

				byte[] dataContent;

				// Without bit 0x04, the payload holds only palette and pixel bytes, and a PNG
				// stream is built around them. The size adds signature, IHDR length, type, 13 data
				// bytes and CRC, the optional shared palette, IDAT length, type and CRC, the data
				// and the end block.
				if ((pngFlags & 0x04) != 0x04) {
					/* the PNG stream is rebuilt from the stored parts */

					dataContent = new byte[PNG_START_SIGNATURE.length
							+ 4 /* IHDR chunk instanciator size */
							+ IHDR_CHUNK_SIGNATURE.length
							+ 13 /* IHDR chunk length */
							+ 4 /* IHDR chunk CRC value length (4 bytes) */
							+ (((pngFlags & 0x20) == 0x20) ? (gameMainRef.resArrayMapping[0].length + gameMainRef.resArrayMapping[1].length) : 0)
							+ 12 /* IDAT length, signature and CRC */
							+ contentLength + PNG_END_SIGNATURE.length];

					// Each helper returns the offset just past what it wrote, so the writes chain
					// in order.
					int offset = copyByteArray(PNG_START_SIGNATURE,
							dataContent, 0, 0, PNG_START_SIGNATURE.length);

					// The IHDR data is 13 bytes: four width bytes, four height bytes, one
					// bit-depth byte and the four bytes of IHDR_CONTENT.
					offset = setNumber(dataContent, offset, 13, 4);

					offset = copyByteArray(IHDR_CHUNK_SIGNATURE, dataContent,
							0, offset, IHDR_CHUNK_SIGNATURE.length);

					offset = setNumber(dataContent, offset, pngWidth, 4);
					offset = setNumber(dataContent, offset, pngHeight, 4);
					offset = setNumber(dataContent, offset, bitDepth, 1);

					offset = copyByteArray(IHDR_CONTENT, dataContent, 0, offset,
							IHDR_CONTENT.length);

					// The CRC covers the chunk type and the 13 data bytes, starting just after the
					// signature and the length field.
					offset = setNumber(dataContent, offset, calculateCRC(
							dataContent, PNG_START_SIGNATURE.length + 4,
							IHDR_CHUNK_SIGNATURE.length + 13), 4);

					/* palette chunks taken from the shared arrays */
					if ((pngFlags & 0x20) == 0x20) {
						// With bit 0x20, the palette comes from resArrayMapping slots 0 and 1, so
						// two RES_TYPE_ARRAY entries must be loaded before such images.
						offset = copyByteArray(gameMainRef.resArrayMapping[0],
								dataContent, 0, offset,
								gameMainRef.resArrayMapping[0].length);

						offset = copyByteArray(gameMainRef.resArrayMapping[1],
								dataContent, 0, offset,
								gameMainRef.resArrayMapping[1].length);

					} else {
						/* reading the palette chunk from the file */
						dis.readFully(dataContent, offset, paletteLength);
						offset += paletteLength;
					}

					// In the file-palette case, the palette bytes are part of contentLength, so
					// they are subtracted to get the pixel data length.
					final int idatOffset = offset;

					/* image data reading */
					final int idatLength = (pngFlags & 0x20) == 0x20 ? contentLength
									: contentLength - paletteLength;
					// The data is read first, eight bytes in, leaving room for the IDAT length and
					// type, which are written in front of it next.
					dis.readFully(dataContent, idatOffset + 4 + 4, idatLength);

					offset = setNumber(dataContent, offset, idatLength, 4);
					offset = copyByteArray(IDAT_CHUNK_SIGNATURE, dataContent,
							0, offset, IHDR_CHUNK_SIGNATURE.length);

					offset += idatLength;

					// The CRC covers the IDAT type and data, which start four bytes after
					// idatOffset.
					offset = setNumber(dataContent, offset, calculateCRC(
							dataContent, idatOffset + 4,
							idatLength + IDAT_CHUNK_SIGNATURE.length), 4);

					System.arraycopy(PNG_END_SIGNATURE, 0, dataContent, offset,
							PNG_END_SIGNATURE.length);

					// A separate mirrored image is built only when the mirror does not share
					// images[0].
					if (biDirectional && (pngFlags & MIRROR_SHARES_IMAGE) != MIRROR_SHARES_IMAGE) {
						/* mirrored copy of the image */
						images[1] = TrantorImage.createImage(makeReverseImage(dataContent, idatOffset, pngWidth, pngHeight), 0, dataContent.length);
					}
				} else {
					/* the data is already a complete image file */

					dataContent = new byte[contentLength];
					// Bit 0x04 means the payload is already a complete image stream and is used as
					// it is.
					dis.readFully(dataContent, 0, contentLength);
				}

				images[0] = TrantorImage.createImage(dataContent, 0,
						dataContent.length);

				// With shared mirroring, both directions draw from the same image.
				if ((pngFlags & MIRROR_SHARES_IMAGE) == MIRROR_SHARES_IMAGE) {
					images[1] = images[0];
				}

				offsetData = null;

				// contentLength is reused here as the index of the first sprite converted to
				// alpha, with -1 meaning none yet.
				contentLength = -1;

				if (needTransparent) {
					for (int i = 0; i < spriteIdStore.length; i++) {

						// Only the first alpha sprite is converted. With spriteIdStore {-1, 5, 7},
						// sprite 5 is converted, and sprite 7 takes sprite 5's scan length and
						// ARGB data.
						if (contentLength == -1 && spriteIdStore[i] != -1) {
							gameMainRef.mainSprites[spriteIdStore[i]]
									.convertSpriteToAlpha(colorAlphaChannel);
							contentLength = i;

						} else if (contentLength != -1
								&& spriteIdStore[i] != -1) {
							gameMainRef.mainSprites[spriteIdStore[i]].scanLength = gameMainRef.mainSprites[spriteIdStore[contentLength]].scanLength;
							gameMainRef.mainSprites[spriteIdStore[i]].spriteARGBdata = gameMainRef.mainSprites[spriteIdStore[contentLength]].spriteARGBdata;
							gameMainRef.mainSprites[spriteIdStore[i]].isAlphaEnabled = true;
						}
					}
				}

			}

			break;

			case RES_TYPE_ARRAY: {

				// One leading byte is skipped, which is why the stored array is one byte shorter
				// than the entry length.
				dis.readUnsignedByte(); /* skipped byte */

				final byte[] dataContent = new byte[fileInfo[counter][1] - 1];

				dis.readFully(dataContent);

				/* storing the array for a future use */

				gameMainRef.resArrayMapping[arrIndex] = dataContent;
				/* incrementing the data pointing counter */
				arrIndex++;

			}

			break;

			case RES_TYPE_TEXT_DATA: {

				// The header is four bytes: a skipped byte, the language id and a two-byte line
				// count.
				final byte[] dataContent = new byte[fileInfo[counter][1] - 4];
				int languageId;

				int lineTotalNum;

				dis.readUnsignedByte(); /* skipped byte */
				languageId = dis.readUnsignedByte();
				lineTotalNum = dis.readUnsignedShort();

				// One slot more than the stated line count. A final separator therefore still has
				// a buffer to start.
				gameMainRef.languageItems[languageId] = new StringBuffer[lineTotalNum + 1];

				dis.readFully(dataContent);

				int textItemCount = 0;
				gameMainRef.languageItems[languageId][textItemCount] = new StringBuffer();

				for (int i = 0; i < dataContent.length; i++) {

					// Byte 13 ends a line and is not stored. "A", 13, "B" gives the two items "A"
					// and "B".
					if (dataContent[i] == 13) {
						textItemCount++;
						gameMainRef.languageItems[languageId][textItemCount] = new StringBuffer();
					} else {

						gameMainRef.languageItems[languageId][textItemCount]
								.append((char) dataContent[i]);
					}

				}
			}

			break;

			case RES_TYPE_MIDI_SOUND: {

				// The bytes are read so the stream moves on to the next entry.
				if (gameMainRef.soundRef == null) {
					gameMainRef.soundRef = new Sound(fileCount);
				}

				final byte[] dataContent = new byte[fileInfo[counter][1]];
				dis.readFully(dataContent);

			}

			break;

			case RES_TYPE_SINGLE_MEDIA_FILE: {
				// Used by single-file mode, where AFD was opened in initLoadResources.
				if (gameMainRef.soundRef == null) {
					gameMainRef.soundRef = new Sound(2);
				}

				gameMainRef.soundRef.addPlayer(AFD);

			}
			break;
			default: {
			}
			}

			progressPiece++;

			System.gc();

			// When the last entry has been read, the stream is closed and true tells the caller
			// that loading is complete.
			if (++counter == fileCount) {

				dis.close();
				return true;
			}

		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * Returns a copy of the rebuilt PNG with each pixel row reversed, plus new checksums. It reads
	 * one byte per pixel and one byte before each row.
	 */
	public byte[] makeReverseImage(final byte[] dataContent, final int idatOffset, final int pngWidth, final int pngHeight) {

		final int adler32Offset = idatOffset + 4 + IDAT_CHUNK_SIGNATURE.length + 7;
		final byte[] reverseImage = new byte[dataContent.length];

		/* making a copy for image reverse buffer */

		System.arraycopy(dataContent, 0, reverseImage, 0, dataContent.length);

		// The first 7 bytes of the IDAT data are left untouched; each row then starts with one
		// byte that is not moved.
		int data_index = idatOffset + 4 + IDAT_CHUNK_SIGNATURE.length + 7;

		for (int i = 0; i < pngHeight; i++) {

			// Row bytes at data_index+1 … data_index+pngWidth are written back in reverse. With
			// width 3, the bytes a, b, c become c, b, a.
			for (int j = data_index + 1, q = data_index + pngWidth; j <= data_index
					+ pngWidth; j++, q--) {
				reverseImage[q] = dataContent[j];
			}

			data_index += pngWidth + 1;
		}

		// The checksum covers from adler32Offset up to the 4-byte checksum, which sits just before
		// the IDAT CRC and the end block.
		final int dataLength = reverseImage.length
		- (PNG_END_SIGNATURE.length + adler32Offset + (2 * 4));

		/* recalculating Adler-32 for a new buffer */

		int newDataOffset = setNumber(reverseImage, reverseImage.length
				- PNG_END_SIGNATURE.length - (2 * 4), calculateAdler32(
						reverseImage, adler32Offset, dataLength), 4);

		/* recalculating IDAT CRC for a new buffer */
		newDataOffset = setNumber(reverseImage, newDataOffset, calculateCRC(
				reverseImage, idatOffset + 4, reverseImage.length - idatOffset
				- (2 * 4) - PNG_END_SIGNATURE.length), 4);

		return reverseImage;

	}

	/**
	 * Returns the frame sequence and fills loopFrame, offsetData and chainSpriteRefData as side
	 * results. The flagged form reads its data from dis; the plain form reads nothing.
	 */
	public int[] makeAnimSequence(final int controlFlag, final int phaseQ,
			final Sprite[] spriteArrRef, final int parentMappingId,
			final Sprite parentSprite) throws IOException  {

		int[] dataContent;

		if ((controlFlag & DRAW_WITH_OFFSETS) == 1) {

			// Phase count and loop frame come from the stream here; phaseQ is not used in this
			// branch.
			final int phaseQuantity = dis.readUnsignedByte();
			loopFrame = dis.readUnsignedByte();

			dataContent = new int[phaseQuantity];

			offsetData = new int[phaseQuantity][6];
			// x/y offset, chain-only flag, chain x/y offset, chain frame id

			chainSpriteRefData = new Sprite[phaseQuantity];

			for (int q = 0; q < phaseQuantity; q++) {

				int cPhase = dis.readUnsignedByte();

				// readUnsignedByte gives 0–255, so this tests for values below 128. Values of 128
				// and up read no flags byte and keep a zero offset row and a null chain.
				if ((cPhase & 0xFFFFFF80) == 0) {
					// frame flags follow only phases below 128

					int frameCommonFlags = dis.readUnsignedByte();

					// Column [2] is 1 when only the chained sprite is drawn for this phase.
					if ((frameCommonFlags & DRAW_CHAIN_SPRITE_ONLY) == DRAW_CHAIN_SPRITE_ONLY) {
						offsetData[q][2] = 1;
					} else {
						offsetData[q][2] = 0;
					}

					if ((frameCommonFlags & DRAW_WITH_OFFSETS) == DRAW_WITH_OFFSETS) {
						offsetData[q][0] = dis.readByte();
						offsetData[q][1] = dis.readByte();
					} else {
						offsetData[q][0] = 0;
						offsetData[q][1] = 0;
					}

					if ((frameCommonFlags & DRAW_CHAINED_SPRITE) == DRAW_CHAINED_SPRITE) {

						int chainSpriteId = dis.readUnsignedByte();

						if ((frameCommonFlags & CHAINED_SPRITE_DRAW_WITH_OFFSETS) == CHAINED_SPRITE_DRAW_WITH_OFFSETS) {
							offsetData[q][3] = dis.readByte();
							offsetData[q][4] = dis.readByte();
						} else {
							offsetData[q][3] = 0;
							offsetData[q][4] = 0;
						}

						if ((frameCommonFlags & CHAINED_SPRITE_DRAW_FRAME_ID) == CHAINED_SPRITE_DRAW_FRAME_ID) {
							offsetData[q][5] = dis.readByte();
						} else {
							// -1 in column [5] marks a chain that names no frame of its own.
							offsetData[q][5] = -1;
						}

						// The low seven bits pick the chained sprite. Another sprite must already
						// be in mainSprites; the parent's own id returns parentSprite, because it
						// is not in the array yet.
						if ((chainSpriteId & 0x7F) == parentMappingId) {
							chainSpriteRefData[q] = parentSprite;
						} else {
							chainSpriteRefData[q] = spriteArrRef[chainSpriteId & 0x7F];
						}

					}
				}

				// cPhase is at most 255, so this keeps its low seven bits: 0x85 becomes frame 5.
				dataContent[q] = cPhase & 0xF000007F;
			}

		} else {

			// Plain sequence 0, 1, … phaseQ−1 with zero offsets. Its rows have only columns [0]
			// and [1], and chains stay null.
			dataContent = new int[phaseQ];
			offsetData = new int[phaseQ][2];
			chainSpriteRefData = new Sprite[phaseQ];
			loopFrame = phaseQ;

			for (int w = 0; w < dataContent.length; w++) {
				dataContent[w] = w;
				offsetData[w][0] = 0;
				offsetData[w][1] = 0;

			}

		}

		return dataContent;

	}

	/* basic drawing method, others are advanced */
	public void clearScreen(final int fillWidth, final int fillHeight, final int color,
			final TrantorGraphics fillGFX) {

		// The clip is reset to the whole area, which replaces any clip the caller had set on
		// fillGFX.
		fillGFX.setColor(color);
		fillGFX.setClip(0, 0, fillWidth, fillHeight);
		fillGFX.fillRect(0, 0, fillWidth, fillHeight);
	}

	/**
	 * With offset GET_MAX_STRING_WIDTH, it measures all lines and returns the widest, resetting at
	 * each newline. Any other offset measures from there to the first newline. getFullFrameWidth
	 * counts each glyph as a full font frame instead of its own width.
	 */
	public int getStringWidth(Sprite font, final StringBuffer stringContent, int offset, boolean getFullFrameWidth) {

		int maxWidthPx = 0;// Максимальне значення ширини слова в пікселях з
		// пачки символів

		int curWidthPx = 0;// тимчасова змінна що містить ширину поточного слова

		int startOffsetSave = offset;
		Sprite startFont = font;

		if (offset == GET_MAX_STRING_WIDTH) {
			offset = 0;
		}

		for (int i = offset; i < stringContent.length(); i++) {

			char curChar = stringContent.charAt(i);

			if (curChar == 10) {
				if (startOffsetSave == GET_MAX_STRING_WIDTH) {
					curWidthPx = 0;
					continue;
				} else {
					break;
				}
			}

			// A control sequence is CONTROL_SYMBOL, a command letter and a three-digit id. Its
			// width is the width of what it stands for, and the whole sequence is skipped.
			if (curChar == Window.CONTROL_SYMBOL) { // skip the command sequence

				char commandSym = stringContent.charAt(i + 1);
				int tempSpriteId;

				int originalItemWidth = 0;

				if (commandSym == 'P') {
					tempSpriteId = convertStringToNumber(stringContent, i + 2, 3);

					/* take the width in pixels of the requested sprite */
					if (gameMainRef.mainSprites[tempSpriteId] != null) {
						curWidthPx += gameMainRef.mainSprites[tempSpriteId].frameWidth;
					}
				} else if (commandSym == 'O' || commandSym == 'I') {

					tempSpriteId = convertStringToNumber(stringContent, i + 2, 3);
					// Element 0 of an option row holds the selected index and values start at
					// element 1. For {2, a, b, c}, the value read is c.
					int selectedOptionValue = gameMainRef.optionsData[tempSpriteId][gameMainRef.optionsData[tempSpriteId][0] + 1];

					if (commandSym == 'O') {
						/* textual option is checked in */

						originalItemWidth = getStringWidth(font,
								gameMainRef.textItems[selectedOptionValue], 0, getFullFrameWidth);

					} else {
						/* image based (sprite) option is checked in */

						tempSpriteId = (selectedOptionValue >> 16) & 0xFFFF;

						if (gameMainRef.mainSprites[tempSpriteId] != null) {
							originalItemWidth = gameMainRef.mainSprites[tempSpriteId].frameWidth;
						}
					}

					curWidthPx += originalItemWidth;
				} else if (commandSym == 'R') {
					final int wordIndexId = convertStringToNumber(stringContent, i + 2, 3);

					curWidthPx += getStringWidth(font, gameMainRef.textItems[wordIndexId],
							0, getFullFrameWidth);
				} else if (commandSym == 'F') {
					// Font 999 returns to the font passed in; any other id switches to that raster
					// font for the rest of the measurement.
					int fontId = gameMainRef.coreRef.convertStringToNumber(stringContent, i + 2, 3);
					if (fontId == 999) {
						font = startFont; // return to the starting font
					} else {
						font = gameMainRef.winRasterFontSet[fontId];
					}
				}

				// The loop's own increment adds the last step, which moves i past the whole
				// sequence.
				i += Window.CONTROL_SEQUENCE_LENGTH - 1;
			} else {
				if (getFullFrameWidth) {
					curWidthPx += font.frameWidth;
				} else {
					// Glyph frames start at character 32: a space is frame 0 and 'A' is frame 33.
					int curFrameIndex = (((int) curChar) & 0xFF) - 32;
					curWidthPx += (font.getSpriteInfo(6, curFrameIndex) + INTER_SYMBOL_GAP);
				}

			}

			if (maxWidthPx < curWidthPx) {
				maxWidthPx = curWidthPx;
			}

		}

		return maxWidthPx;
	}

	/**
	 * One font height for the first character and one more for each newline. "ab\ncd" gives two
	 * heights; an empty buffer gives 0.
	 */
	public int getStringHeight(Sprite font, final StringBuffer stringContent) {
		int height = 0;

		for (int i = 0; i < stringContent.length(); i++) {

			if (stringContent.charAt(i) == 10 || i == 0) {
				height += font.frameHeight;
			}

		}

		return height;
	}

	/* the advanced method for raster fonts based string visualise */
	public int drawString(TrantorGraphics buffer, Sprite font, int x, int y, final StringBuffer stringContent, final int regionIndex, final int color, final int controlFlags) {
		final int anchorX = x;

		// Measured from offset 0, this is the width of the first line only, and it is also the
		// return value.
		final int stringWidth = getStringWidth(font, stringContent, 0, false);

		/* pre - processing alignment */
		if ((controlFlags & FLAG_DRAW_STRING_X_CENTERING) != 0) {
			// Centering moves x left by half the line width; X_LEFT moves it by the full width, so
			// the text ends at x.
			x -= stringWidth >> 1;
		} else if ((controlFlags & FLAG_DRAW_STRING_X_LEFT) != 0) {
			x = x - stringWidth;
		}

		if ((controlFlags & FLAG_DRAW_STRING_Y_CENTERING) != 0) {
			// The block is centered on y using half the height of all its lines.
			y -= getStringHeight(font, stringContent) >> 1;
		}

		for (int i = 0; i < stringContent.length(); i++) {

			char curChar = stringContent.charAt(i);

			if (curChar == 10) {
				y += font.frameHeight;
				x = anchorX;

				if ((controlFlags & FLAG_DRAW_STRING_X_CENTERING) != 0) {
					// Each later line starts again at the anchor and is centered by its own width.
					x -= getStringWidth(font, stringContent, i + 1, false) >> 1;
				}

			} else if (curChar == Window.CONTROL_SYMBOL) { // skip the command sequence

				final char commandSym = stringContent.charAt(i + 1);
				int tempSpriteId;

				if (commandSym == 'P') { // check the symbol following '#'

					// The 'P' sequence holds the sprite id in three digits, then a two-digit
					// option and a two-digit phase.
					tempSpriteId = convertStringToNumber(stringContent, i + 2, 3);
					int option = convertStringToNumber(stringContent, i + 5, 2);

					int inLineSpritePhase = convertStringToNumber(stringContent, i + 7, 2);

					Sprite inlineSprite = this.gameMainRef.mainSprites[tempSpriteId];

					if (inlineSprite != null) {

						if ((option & 0x08) == 0x08) {
							// animated inline sprite: the next phase is written back into the string

							inLineSpritePhase = inlineSprite.animSpriteMulti(inLineSpritePhase, 1);
							// The next phase is written into the caller's buffer, so each
							// drawString call on the same buffer advances the animation by one
							// step.
							convertNumberToString(stringContent, inLineSpritePhase, i + 7, 2);

						}

						// The sprite is centered on the text line; a 20 px sprite with a 10 px
						// font is drawn 5 px higher.
						int spriteY = y - (inlineSprite.frameHeight - font.frameHeight) / 2;
						inlineSprite.drawPhaseByDirection(buffer, x, spriteY, inLineSpritePhase, 0, regionIndex);

						x += inlineSprite.frameWidth;
					}
				}
				// Control sequences other than 'P' draw nothing here and are only skipped.
				i += Window.CONTROL_SEQUENCE_LENGTH - 1;

			} else {
				final int glyphIndex = (((int) curChar) & 0xFF) - 32;

				// Each glyph is shifted left by its info value 3 and then advances x by its info
				// value 6.
				font.drawPhase(buffer, x - font.getSpriteInfo(3, glyphIndex), y, glyphIndex, regionIndex);

				x += font.getSpriteInfo(6, glyphIndex) + INTER_SYMBOL_GAP;
			}

		}

		return stringWidth;

	}

	/* the method combines big-endian bytes into an int value */
	public int getNumber(final byte[] sourceArray, int offset, final int byteCount) {

		int res = 0;

		// Bytes are read big-endian. For example, {0x01, 0x02} with a byteCount of 2 gives 258.
		for (int i = byteCount - 1; i >= 0; i--) {
			// The mask removes the sign extension of negative bytes, so 0xFF adds 255 rather than
			// setting all upper bits.
			res |= ((sourceArray[offset++] << (i * 8)) & ((0xff << (i * 8))));
		}

		return res;
	}

	/* the method writes a value into an array as big-endian bytes */
	public int setNumber(final byte[] destArray, int offset,
			final long value, final int byteCount) {

		for (int i = byteCount - 1; i >= 0; i--) {
			// For example, 13 with a byteCount of 4 writes 00 00 00 0D, as PNG lengths require.
			destArray[offset++] = (byte) ((value >>> (i * 8)) & 0xFF);
		}

		// Returns the offset just past the written bytes, so writes can be chained.
		return offset;

	}

	/**
	 * With a fixed digitCount, it writes exactly that many digits at offset, zero-padded and
	 * keeping the low digits: 7 with 2 gives "07", and 123 with 2 gives "23". With digitCount 0,
	 * it sizes the buffer to the number.
	 */
	public void convertNumberToString(StringBuffer buffer, int number, int offset, int digitCount) {

		int divisor = 1;// дільник для пошуку десятків сотень і т.д. цифр в
		// числі, стартове значення завжди 1
		int s = 0;// зроблено спеціально, щоб не створювати зайвих змінних

		// Counts digits by growing the divisor: 305 gives the divisors 1, 10, 100 and a digit
		// count of 3. Zero is given one digit.
		if (digitCount == 0) {// визначення кількості символів які будуть
			// використовуватись для формування числа

			if (number != 0) {
				while (s < 10 && number / divisor != 0) {

					divisor *= 10;
					digitCount++;
					s++;

				}
			} else {
				digitCount = 1;
			}

			// In automatic mode, the buffer is resized to the digit count, so offset should be 0
			// there.
			if (buffer.length() != digitCount) {// якщо буфер в який буде
				// вствлятись число і його
				buffer.setLength(digitCount);// різноматні довжини то проводемо
				// її корегування
			}

		}

		divisor = 1;// збереження дільника для його подальшого
		// використання

		for (int k = 0; k < digitCount; k++) {
			// Digits are filled from the rightmost position leftwards, one decimal place per step.
			buffer.setCharAt(offset + digitCount - k - 1, (char) (48
					+ (number / divisor) % 10));// пошук десяткових цифр і
			// конвертація їх в
			// кодуючи цифрові символи
			divisor *= 10;
		}

	}

	/**
	 * Reads digitCount characters from right to left. "042" gives 2·1 + 4·10 + 0·100 = 42, so
	 * leading zeros add nothing.
	 */
	public int convertStringToNumber(StringBuffer buffer, int startPos, int digitCount) {

		int number = 0;// кожний символ з буфера конвертується в числовий вираз
		int stepPos = startPos;
		int placeValue = 1;

		for (int k = 0, pos = stepPos + (digitCount - 1); k < digitCount; k++) {

			if (buffer.charAt(pos) >= '0'
					&& buffer.charAt(pos) <= '9') {
				number += (buffer.charAt(pos++) - 48) * placeValue;
				// The net step is −1, moving to the next more significant digit.
				pos -= 2;// декремент індексу на два бо після збільштення
				// pos не в змозі буде досягнути початкового значення
				// startPos
			}

			placeValue *= 10;

		}

		return number;

	}

	public int randomizator(int num) {

		// The remainder takes the sign of nextInt, so it is made positive, giving 0 … num−1 for
		// positive num. A num of 0 throws ArithmeticException.
		int rnd = (refRandom.nextInt() % num);

		if (rnd < 0) {
			rnd *= -1;
		}

		return rnd;
	}

	public int randomizatorByZero(int num) {

		// The sign is positive only when the second draw is 501–999, and negative for 0–500.
		return (randomizator(num) * (randomizator(1000) > 500 ? 1 : -1));

	}

	/* PNG CRC-32 calculation method */
	public int calculateCRC(byte[] buffer, int offset, int length) {

		int CRC;

		// Each table entry comes from shifting its index eight times, XOR-ing in the constant
		// whenever the low bit is set.
		if (CRC_Table == null) {

			int c;

			CRC_Table = new int[256];

			for (int i = 0; i < CRC_Table.length; i++) {
				c = i;

				for (int j = 0; j < 8; j++) {
					if ((c & 1) != 0) {
						c = 0xEDB88320 ^ (c >>> 1);
					} else {
						c >>>= 1;
					}
				}

				CRC_Table[i] = c;
			}

		}

		// The CRC starts with all bits set and is inverted at the end, the form PNG chunks use. A
		// length of 0 returns 0.
		CRC = 0xFFFFFFFF;

		for (int i = offset; i < offset + length; i++) {
			CRC = CRC_Table[(CRC ^ buffer[i]) & 0xFF] ^ (CRC >>> 8);
		}

		return (CRC ^ 0xFFFFFFFF);

	}

	public int calculateAdler32(byte[] buffer, int offset, int length) {
		long k;

		// s1 starts at 1 and s2 at 0, so an empty range returns 1.
		long s1 = (1 & 0xFFFF);
		long s2 = ((1 >> 16) & 0xFFFF);

		while (length > 0) {
			k = length < NMAX ? length : NMAX;
			length -= k;

			for (; k > 0; k--) {
				// Bytes are masked to 0–255 before adding, so negative bytes count as their
				// unsigned value.
				s1 += buffer[offset++] & 0xFF;
				s2 += s1;
			}

			s1 %= BASE;
			s2 %= BASE;
		}

		// The high 16 bits hold s2 and the low 16 bits hold s1.
		return (int) ((s2 << 16) | s1);
	}

	/* the method just copies array of bytes from one array to another */
	public int copyByteArray(final byte[] sourceArray, final byte[] destArray, int sourceArrayOffset, int destArrayOffset, final int length) {

		System.arraycopy(sourceArray, sourceArrayOffset, destArray,
				destArrayOffset, length);

		// Returns the destination offset after the copy, so calls chain as in loadResources.
		return destArrayOffset + length;
	}

	/* the method converts strings into byte arrays with ASCII encoding */
	public byte[] convertStringToByteArray(final String sourceString) {

		final byte convertData[] = new byte[sourceString.length()];
	
		for (int i = 0; i < convertData.length; i++) {
			// Each char keeps only its low eight bits, so only characters 0–255 survive this
			// conversion.
			convertData[i] = (byte) sourceString.charAt(i);
		}
	
		return convertData;
	}

	public String convertByteArrayToString(final byte[] sourceStringData) {

		final StringBuffer sourceString = new StringBuffer();

		for (int i = 0; i < sourceStringData.length; i++) {
			// Bytes are sign-extended into chars, so only bytes 0–127 map back to the same
			// character that convertStringToByteArray took them from.
			sourceString.append((char) sourceStringData[i]);
		}

		return sourceString.toString();
	}
}
