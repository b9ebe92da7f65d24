/*
 * Shows one configurable game window: a text page, a dialogue with an avatar sprite, or a
 * selectable menu, built from rows of the shared GameMainCommon tables chosen by window index.
 * initWindow resolves size and position, lays the text out with layoutTextLines into the static
 * packed lineStartIndexes table, and sizes the inner area and scroll bar. processWindow turns each
 * frame's pointer and key state into scrolling, choice cycling and gameMainRef.doAction calls, and
 * drawWindow paints background, frame, text and soft-key icons. Text embeds twelve-character
 * control sequences that start with '#'. lineStartIndexes and the icon positions are static, so
 * every instance shares them.
 */
package com.mellato.core;

import com.mellato.GameMainCommon;
import com.mellato.core.Wrappers.TrantorGraphics;

public class Window {
    public static final int WINDOW_TYPE_NORMAL = 0;
    public static final int WINDOW_TYPE_DIALOGUE = 1;
    public static final int WINDOW_TYPE_EMPTY = 2;
    public static final int WINDOW_TYPE_MENU = 3;
    /**
     * Refresh modes read from the WIN_REFRESH_TYPE slot and handled by drawWindow. ALL_SCREEN
     * repaints the whole screen background first. DRAW_ONCE draws once and then becomes
     * ALREADY_DRAWN, which redraws only while gameMainRef.restoreScreen is set. DRAW_ONLY_ICONS
     * skips the window body. REF_TYPE_ONLY_WINDOW has no test of its own in drawWindow, so it
     * draws the window without the screen background.
     */
    private static final int REFRESH_TYPE_ALL_SCREEN = 0;
    private static final int REF_TYPE_ONLY_WINDOW = 1;
    private static final int REFRESH_TYPE_DRAW_ONCE = 2;
    private static final int REF_TYPE_DRAW_ONLY_ICONS = 3;
    private static final int REFRESH_TYPE_ALREADY_DRAWN = 10;
    /**
     * Value drawMultiLineString leaves in spriteSelectorY when the selected menu line is not among
     * the lines it drew.
     */
    public static final int SELECTOR_NOT_VISIBLE = -100;
    public static final int SELECTOR_X_CORRECTION_INDEX = 0;
    public static final int SELECTOR_Y_CORRECTION_INDEX = 1;
    public static final int SELECTOR_PADDING_X_INDEX = 2;
    /**
     * initWindow resets selectorLeftFrameId and selectorRightFrameId to the two default frame
     * values, 0 and 2; drawMultiLineString draws the selector end pieces with those frame ids.
     */
    public static final int SELECTOR_LEFT_EDGE_DEFAULT_FRAME = 0;
    public static final int SELECTOR_RIGHT_EDGE_DEFAULT_FRAME = 2;
    public static final int SELECTOR_LEFT_EDGE_INACTIVE_FRAME = 3;
    public static final int SELECTOR_RIGHT_EDGE_INACTIVE_FRAME = 4;
    public static final int SET_EMPTY_WINDOW = -1;
    /**
     * Sentinels for the size and position slots of a window property row. In initWindow and
     * layoutTextLines, -1 means automatic (full size or centered), and any other negative value v
     * picks winAfterInitLayoutData[-v - 2], so -2 reads entry 0 and -3 reads entry 1.
     */
    public static final int AUTO_WIDTH = -1;
    public static final int AUTO_HEIGHT = -1;
    public static final int AUTO_CENTERING_X = -1;
    public static final int AUTO_CENTERING_Y = -1;
    /**
     * Column indices of a row in gameMainRef.windowPropSet; initWindow reads the row for
     * windowIndex. WIN_LAYOUT_DATASET selects the winLayoutDataSet row that becomes
     * winLayoutProps, and WIN_IMAGE_AND_COLOR_SET_INDEX picks both the sprite set and the color
     * set.
     */
    public static final int WIN_TEXT_ITEMS_INDEX = 0;
    public static final int WIN_X_POSITION = 1;
    public static final int WIN_Y_POSITION = 2;
    public static final int WIN_DESIRED_WIDTH = 3;
    public static final int WIN_DESIRED_HEIGHT = 4;
    public static final int WIN_IMAGE_AND_COLOR_SET_INDEX = 5;
    public static final int WIN_DEFAULT_ACTION = 6;
    public static final int WIN_DEFAULT_ACTION_OPTIONS = 7;
    public static final int WIN_TEXT_ALIGNMENT_FLAG = 8;
    public static final int WIN_LEFT_SOFT_KEY_PROPS_ARR_INDEX = 9;
    public static final int WIN_RIGHT_SOFT_KEY_PROPS_ARR_INDEX = 10;
    public static final int WIN_RASTER_FONT_PROPS_ARR_INDEX = 11;
    public static final int WIN_SHOW_TITLE_LOGO_FLAG = 12;
    public static final int WIN_PROCESS_ALPHA_FLAG_VALUE = 13;
    public static final int WIN_REFRESH_TYPE = 14;
    public static final int WIN_LAYOUT_DATASET = 15;

    /**
     * Indices into winLayoutProps. drawMultiLineString reads entries 0 and 1 by number as x and y
     * offsets for the selector. The size code doubles border plus margin and subtracts it to get
     * the inner text area.
     */
    public static final int WINDOW_BORDER_X_INDEX = 3;
    public static final int WINDOW_BORDER_Y_INDEX = 4;
    public static final int WINDOW_MARGIN_X_INDEX = 5;
    public static final int WINDOW_MARGIN_Y_INDEX = 6;
    public static final int ICON_CORNER_OFFSET_INDEX = 7;
    /**
     * When this entry is 1, getCharWidth gives every character the font's frameWidth, and
     * getStringWidth calls are passed true.
     */
    public static final int UTF_MODE_PERMISSON_INDEX = 8;
    public static final int INTER_LINE_GAP_INDEX = 9;

    /**
     * Positions in colorSet, the row of gameMainRef.winColorSet picked by
     * WIN_IMAGE_AND_COLOR_SET_INDEX. A fill or selector entry equal to COLOR_SET_NO_COLOR makes
     * drawWindow and drawMultiLineString skip that fill; the scroller entries are used as they
     * are.
     */
    public static final int COLOR_SET_NO_COLOR = -1;
    public static final int COLOR_SET_FILL_COLOR_INDEX = 0;
    public static final int COLOR_SET_FONT_COLOR_INDEX = 1;
    public static final int COLOR_SET_SELECTOR_COLOR_INDEX = 2;
    public static final int COLOR_SET_SCROLLER_COLOR_INDEX = 3;
    public static final int COLOR_SET_DRAG_SCROLLER_COLOR_INDEX = 4;

    /**
     * Clip region slot for Sprite.initClipRegionArea. drawWindow and drawMultiLineString also use
     * the next slot, 5, for nested areas such as the background interior, the selector bar and the
     * middle of a menu button. drawWindow reassigns slot 4 for each layer it draws.
     */
    private static final int COMMON_CLIPREGION_AREA_INDEX = 4;
    private static final int NOT_USED = 0;

    /**
     * Values of column 0 of a softKeyIconsPropSet row. drawWindow uses that column as the
     * controlIcons frame to draw, and processWindow lets the back key trigger an icon only when it
     * holds ICON_BACK or ICON_CANCEL. ICON_SKIP and ICON_EXIT share the value 4.
     */
    public static final int ICON_OK = 0;
    public static final int ICON_CANCEL = 1;
    public static final int ICON_BACK = 2;
    public static final int ICON_NEXT = 3;
    public static final int ICON_SKIP = 4;
    public static final int ICON_EXIT = 4;
    public static final int ICON_HELP = 5;

    /**
     * Arguments for setIconState: the side first, then enabled or disabled.
     */
    public static final int ICON_DISABLED = 0;
    public static final int ICON_ENABLED = 1;
    public static final int ICON_ON_LEFT_SIDE = 0;
    public static final int ICON_ON_RIGHT_SIDE = 1;

    /**
     * Bit 3 of a P sequence's option field. drawMultiLineString tests the same bit to animate the
     * inline sprite and store its new phase in the text.
     */
    public static final int INSERT_PIC_IS_ANIMATED_SPRITE = 8;
    public static final boolean CHAR_WIDTH_MERGE_OUTLINES = false;

    /**
     * Control sequence layout as parsed here: '#', a command letter at +1, a three-digit id at +2,
     * two-digit fields at +5 and +7, a visibility letter at +9 and a two-digit hidden-flag index
     * at +10, twelve characters in all. The commands handled are A, O, I, P, R, F and W. The
     * dialogue header "#W" has its own field positions, read in initWindow.
     */
    public static final char CONTROL_SYMBOL = '#';
    public static final int CONTROL_SEQUENCE_LENGTH = 12;
    /**
     * Alignment bits. initWindow accepts a WIN_TEXT_ALIGNMENT_FLAG from 1 to 4 and masks it with
     * 7. A value of 3 passes, matches neither RIGHT nor CENTER in drawMultiLineString's switch,
     * and so starts its lines at the left, like TEXT_ALIGNMENT_LEFT.
     */
    public static final int TEXT_ALIGNMENT_LEFT = 1;
    public static final int TEXT_ALIGNMENT_RIGHT = 2;
    public static final int TEXT_ALIGNMENT_CENTER = 4;

    /**
     * Values of the +5 field of an F sequence whose font id is not 999; they choose how
     * drawMultiLineString shifts yTemp for the new font.
     */
    public static final int CHANGE_FONT_V_ALIGN_CENTER = 0;
    public static final int CHANGE_FONT_V_ALIGN_BOTTOM_LINE = 1;

    /**
     * Values of the digit right after "#W" in a dialogue header. Only 1 and 2 load an avatar
     * sprite; any other value gives a half-screen window with no avatar.
     */
    public static final int AVATAR_ICON_NO_AVATAR_ICON = 0;
    public static final int AVATAR_ICON_ALIGN_LEFT = 1;
    public static final int AVATAR_ICON_ALIGN_RIGHT = 2;

    /**
     * SPRITE_ALIGNMENT_INLINE marks xsp as unset in drawMultiLineString, so the sprite is drawn at
     * the text cursor and advances it. The other three values equal bits 0, 1 and 2 of a P option
     * field, which that method tests for left, right and center placement.
     */
    public static final int SPRITE_ALIGNMENT_INLINE = -100;
    public static final int SPRITE_ALIGNMENT_LEFT = 1;
    public static final int SPRITE_ALIGNMENT_RIGHT = 2;
    public static final int SPRITE_ALIGNMENT_CENTER = 4;

    public static final int ACTION_DIRECTION_DEFAULT = 0;
    public static final int ACTION_DIRECTION_TO_RIGHT = 1;
    public static final int ACTION_DIRECTION_TO_LEFT = 2;

    /**
     * Row in gameMainRef.windowPropSet. initWindow keeps it when called with a negative index, so
     * the same row is read again for the next text page.
     */
    public int windowIndex;
    /**
     * initWindow sets it to true. While it is false, processWindow only clears isBackPressed and
     * drawWindow draws nothing.
     */
    public boolean isActive;
    /**
     * Bounds of the part of textContent that layoutTextLines scans, start inclusive and end
     * exclusive. initWindow sets the end to the text length, and a dialogue header moves the start
     * past itself. A W sequence pulls the end back to just before its '#'.
     */
    private int absStartLineOffset;
    private int absEndLineOffset;
    private boolean isEmptyWindow;

    /**
     * Top y of the selected menu line in the last drawMultiLineString call, or
     * SELECTOR_NOT_VISIBLE.
     */
    public int spriteSelectorY;
    public int winXPos;
    public int winYPos;
    public int winWidthPx;
    public int winHeightPx;
    /**
     * Sum of per-line heights from layoutTextLines: fontHeight for each scanned line, plus
     * interLineGap on lines holding a command sequence. initWindow uses it to cap the content
     * height.
     */
    private int winTotalHeightPx;
    /**
     * winHeightInLines is how many lines are shown at once; initWindow clamps it to
     * winTotalHeightLines, the count of laid-out lines.
     */
    public int winHeightInLines;
    public int winTotalHeightLines;
    public int windowType;

    public static GameMainCommon gameMainRef;
    /**
     * Colors used until initWindow replaces the array with a shared row of
     * gameMainRef.winColorSet.
     */
    private int[] colorSet = new int[] { 0, 0xffffff, 0xff, 0, 0x111111 };

    private Sprite cornerSet;
    private Sprite horizontalBar;
    private Sprite verticalBar;
    private Sprite selectorBar;
    private Sprite controlIcons;
    private Sprite windowBackGround;
    private Sprite screenBackGround;
    private Sprite menuButton;
    private Sprite dialogueAvatarIcon;
    /**
     * Set when the header's phase field is 99; drawWindow then advances the avatar animation by
     * one step on every draw.
     */
    private boolean isDialogueAvatarIconAnimated;
    private int dialogueAvatarIconAlignment;
    private Sprite windowFont;
    public int interLineGap;
    private boolean leftSoftKeyIconIsActive = false;
    private boolean rightSoftKeyIconIsActive = false;
    /**
     * When true, the next processWindow hands the back press to a back or cancel soft key, or else
     * runs the default action, and then clears it.
     */
    public boolean isBackPressed = false;
    private int leftSoftKeyIcon;
    private int rightSoftKeyIcon;
    /**
     * Starts as the WIN_REFRESH_TYPE slot. drawWindow rewrites it to REFRESH_TYPE_ALREADY_DRAWN
     * after a draw-once draw.
     */
    private int windowRefreshType;

    private int[] winLayoutProps;

    /**
     * Soft-key icon centers. They are static and so shared by all windows; each constructor
     * recomputes them from its own controlIcons frame size and icon corner offset.
     */
    public static int iconY;
    public static int iconLeftX;
    public static int iconRightX;
    /**
     * Action and options handed to gameMainRef.doAction by fire, key 5, taps on the text and
     * unclaimed back presses. A dialogue header replaces defaultAction with its one-digit field.
     */
    private int defaultAction = 2;
    private int defaultActionOptions = 0;
    /**
     * Set from frame 0 of the window font, which is the space glyph under the char minus 32 frame
     * mapping.
     */
    private static int spaceWidth;

    /**
     * Same StringBuffer object as the gameMainRef.textItems entry, not a copy. drawMultiLineString
     * writes animated sprite phases back into it, so every user of that entry sees the change.
     */
    private StringBuffer textContent;
    public int fontHeight;
    private int textAlignment = TEXT_ALIGNMENT_LEFT;

    /**
     * Line indices set by layoutTextLines and initWindow. topSelectorIndex and bottomSelectorIndex
     * are the first and last selectable lines. The two stop indices are the first visible lines
     * that show each of those on the bottom row, clamped at 0. selectorIndex is the selected line,
     * and realSelectorIndex is the selection counted from the top selectable line.
     */
    private int topStopIndex;
    private int bottomStopIndex;
    private int topSelectorIndex;
    private int bottomSelectorIndex;
    public int realSelectorIndex;
    private int selectorIndex;
    private int maxWinMenuWidth;
    /**
     * x where the text of the line being drawn starts after alignment, updated for each line.
     */
    public int currentInnerWinXpos;

    /**
     * Inner text rectangle: the window inset by border plus margin on each side.
     * calculateInnerAreaBorders sets it, and it must be called again after any size or position
     * change.
     */
    public int innerWinWidth;
    private int innerWinHeight;
    public int innerWinXPos;
    public int innerWinYPos;
    /**
     * Number of two-frame bar tiles drawn along each edge; computed only for bars with exactly two
     * frames.
     */
    private int menuBarRepeatCountX;
    private int menuBarRepeatCountY;

    public int selectorLeftFrameId;
    public int selectorRightFrameId;
    /**
     * Its rendered width is the smallest text width allowed for a dialogue window with an avatar.
     */
    private StringBuffer minStringSample = new StringBuffer("Test string");

    /**
     * Index of the first visible line. Scrolling moves it between 0 and bottomStopIndex.
     */
    public int curLineIndex;

    /**
     * Scroll bar geometry, filled in by calculateScrollBar. Only initWindow resets
     * isScrollBarVisible. isScrollBarPageTouched marks a pointer held on the thumb, so drawWindow
     * uses the drag color.
     */
    private boolean isScrollBarVisible;
    private int scrollBarWidthPx;
    private int scrollBarLeftPx;
    private int scrollBarPageTopPx;
    private boolean isScrollBarPageTouched;
    private int scrollBarPageHeightPx;

    /**
     * Packed line table shared by all windows. Bits 0 to 14 hold the line's start offset in
     * textContent, bits 15 and up its width in pixels, and bits 25 to 31 its character count.
     * layoutTextLines stores at most 299 lines.
     */
    private static int[] lineStartIndexes = new int[300];
    /**
     * Tile counts, rounded up, for the window and screen background sprites; set at the end of
     * initWindow.
     */
    private int inBgPieceWindowWidth;
    private int inBgPieceWindowHeight;
    private int inBgPieceScreenWidth;
    private int inBgPieceScreenHeight;
    /**
     * Thumb top when the current drag began, so the thumb moves by the pointer's offset instead of
     * jumping to it.
     */
    public int scrollBarDragStartTopPx;

    /**
     * initWindow runs first because the icon positions need controlIcons and winLayoutProps from
     * it. With a 240x320 screen, 20x20 icon frames and a corner offset of 12, iconY is 320 - 10 -
     * 12 = 298, iconLeftX is 12 - 10 = 2 and iconRightX is 240 - 10 - 12 = 218.
     */
    public Window(int winIndex, GameMainCommon gameMain) {
        gameMainRef = gameMain;
        initWindow(winIndex);
        iconY = gameMainRef.deviceScreenHeight - (controlIcons.frameHeight / 2) - winLayoutProps[ICON_CORNER_OFFSET_INDEX];
        iconLeftX = winLayoutProps[ICON_CORNER_OFFSET_INDEX] - controlIcons.frameWidth / 2;
        iconRightX = gameMainRef.deviceScreenWidth - controlIcons.frameWidth / 2 - winLayoutProps[ICON_CORNER_OFFSET_INDEX];
    }

    /**
     * Builds the window from windowPropSet[windowIndex]. It resolves alignment, sprites, colors
     * and font, derives height and width from the size slots, parses a dialogue header and
     * positions the window. Then it lays out the text and sets scroll stops, tile counts and
     * transparency. A winIndex of 0 or more starts a fresh window at the top of its text; a
     * negative one keeps the row and continues after absEndLineOffset. Any exception thrown inside
     * is caught and dropped, leaving the fields assigned up to that point.
     */
    public void initWindow(int winIndex) {
        gameMainRef.coreRef.delayRepeatMode = false;
        try {
            if (winIndex >= 0) {
                this.windowIndex = winIndex;
                this.absStartLineOffset = 0;
                this.windowType = WINDOW_TYPE_NORMAL;
            } else {
                // After a W sequence at position p, layoutTextLines left absEndLineOffset at p -
                // 1, so the next page starts at p, on that sequence's '#'. For a text beginning
                // with "#W", the header parsing below reads its fields from p and steps past it.
                this.absStartLineOffset = this.absEndLineOffset + 1;
            }
            this.isActive = true;
            this.textAlignment = TEXT_ALIGNMENT_LEFT;
            this.dialogueAvatarIcon = null;
            this.isDialogueAvatarIconAnimated = false;
            this.curLineIndex = 0;
            this.maxWinMenuWidth = 0;
            this.selectorLeftFrameId = 0;
            this.selectorRightFrameId = 2;
            this.isScrollBarVisible = false;
            this.isScrollBarPageTouched = false;
            int[] winProps = gameMainRef.windowPropSet[this.windowIndex];
            this.winLayoutProps = gameMainRef.winLayoutDataSet[winProps[WIN_LAYOUT_DATASET]];
            // Only flags 1 to 4 are taken; 0 or anything above 4 leaves TEXT_ALIGNMENT_LEFT.
            if (winProps[WIN_TEXT_ALIGNMENT_FLAG] != 0 && (winProps[WIN_TEXT_ALIGNMENT_FLAG]) <= TEXT_ALIGNMENT_CENTER) {
                this.textAlignment = winProps[WIN_TEXT_ALIGNMENT_FLAG] & (TEXT_ALIGNMENT_RIGHT | TEXT_ALIGNMENT_LEFT | TEXT_ALIGNMENT_CENTER);
            }

            this.winXPos = winProps[WIN_X_POSITION];
            this.winYPos = winProps[WIN_Y_POSITION];
            this.winWidthPx = winProps[WIN_DESIRED_WIDTH];
            this.defaultAction = winProps[WIN_DEFAULT_ACTION];
            this.defaultActionOptions = winProps[WIN_DEFAULT_ACTION_OPTIONS];
            Sprite[] winImages = gameMainRef.winImageSet[winProps[WIN_IMAGE_AND_COLOR_SET_INDEX]];
            this.windowFont = gameMainRef.winRasterFontSet[winProps[WIN_RASTER_FONT_PROPS_ARR_INDEX]];
            this.cornerSet = winImages[0];
            this.horizontalBar = winImages[1];
            this.verticalBar = winImages[2];
            this.selectorBar = winImages[3];
            this.controlIcons = winImages[4];
            this.windowBackGround = winImages[5];
            this.screenBackGround = winImages[6];
            this.menuButton = winImages[7];
            this.colorSet = gameMainRef.winColorSet[winProps[WIN_IMAGE_AND_COLOR_SET_INDEX]];
            this.windowRefreshType = winProps[WIN_REFRESH_TYPE];
            this.fontHeight = this.windowFont.frameHeight;
            int desiredHeight = winProps[WIN_DESIRED_HEIGHT];
            // Height slot -1 gives four fifths of the screen, so 320 becomes 64 * 4 = 256. Any
            // other negative value takes a precomputed height, cut so the window ends at the
            // screen bottom when winYPos is not -1. A value of 0 or more is used as it is.
            if (winProps[WIN_DESIRED_HEIGHT] < 0){
                if (winProps[WIN_DESIRED_HEIGHT] == -1) {
                    desiredHeight = gameMainRef.deviceScreenHeight / 5 * 4;
                } else {
                    desiredHeight = gameMainRef.winAfterInitLayoutData[winProps[WIN_DESIRED_HEIGHT] * -1 - 2];
                    if (this.winYPos != AUTO_CENTERING_Y && this.winYPos + desiredHeight > gameMainRef.deviceScreenHeight) {
                        desiredHeight = gameMainRef.deviceScreenHeight - this.winYPos;
                    }
                }
            }

            // Width slot -1 spans the screen minus a border on each side but never exceeds the
            // screen height: on 480x320 with 8-pixel borders, 464 is cut to 320. Other negative
            // values read winAfterInitLayoutData.
            if (winProps[WIN_DESIRED_WIDTH] < 0) {
                if (winProps[WIN_DESIRED_WIDTH] == -1) {
                    this.winWidthPx = gameMainRef.deviceScreenWidth - this.winLayoutProps[WINDOW_BORDER_X_INDEX] * 2;
                    if (this.winWidthPx > gameMainRef.deviceScreenHeight) {
                        this.winWidthPx = gameMainRef.deviceScreenHeight;
                    }
                } else {
                    this.winWidthPx = gameMainRef.winAfterInitLayoutData[winProps[WIN_DESIRED_WIDTH] * -1 - 2];
                }
                if (gameMainRef.deviceScreenWidth > gameMainRef.deviceScreenHeight) {
                }
            }

            // A text slot of SET_EMPTY_WINDOW gives a frame with no text. Otherwise textContent
            // points at the shared text item and absEndLineOffset at its end.
            if (winProps[WIN_TEXT_ITEMS_INDEX] == SET_EMPTY_WINDOW) {
                this.windowType = WINDOW_TYPE_EMPTY;
            } else {
                this.textContent = gameMainRef.textItems[winProps[WIN_TEXT_ITEMS_INDEX]];
                this.absEndLineOffset = this.textContent.length();
                // A dialogue text starts with a header: "#W", the avatar alignment digit at +2, a
                // three-digit mainSprites index at +3, a two-digit phase at +6 where 99 means
                // animate from phase 0, and a one-digit default action at +8. The fields are read
                // relative to absStartLineOffset.
                if (this.textContent.charAt(0) == '#' && this.textContent.charAt(1) == 'W') {
                    this.windowType = WINDOW_TYPE_DIALOGUE;
                    this.dialogueAvatarIconAlignment = gameMainRef.coreRef.convertStringToNumber(this.textContent, this.absStartLineOffset + 2, 1);
                    if (this.dialogueAvatarIconAlignment == AVATAR_ICON_ALIGN_LEFT || this.dialogueAvatarIconAlignment == AVATAR_ICON_ALIGN_RIGHT) {
                        int spriteIndex = gameMainRef.coreRef.convertStringToNumber(this.textContent, this.absStartLineOffset + 3, 3);
                        this.dialogueAvatarIcon = gameMainRef.mainSprites[spriteIndex];
                        if (this.dialogueAvatarIcon != null) {
                            int animPhase = gameMainRef.coreRef.convertStringToNumber(this.textContent, this.absStartLineOffset + 6, 2);
                            if (animPhase == 99) {
                                this.isDialogueAvatarIconAnimated = true;
                                animPhase = 0;
                            }
                            this.dialogueAvatarIcon.setPhase(animPhase);
                            // A window with an avatar must fit the avatar plus border and margin
                            // on both sides, and at least five text lines. An avatar 48 high with
                            // border 4 and margin 2 gives 60; with fontHeight 14, the five-line
                            // floor of 70 wins.
                            int minHeight = this.dialogueAvatarIcon.frameHeight + (this.winLayoutProps[WINDOW_BORDER_Y_INDEX] + this.winLayoutProps[WINDOW_MARGIN_Y_INDEX]) * 2;
                            if (minHeight < this.fontHeight * 5) {
                                minHeight = this.fontHeight * 5;
                            }
                            if (desiredHeight < minHeight) {
                                desiredHeight = minHeight;
                            }

                            // Width floor: the rendered width of minStringSample, plus the avatar
                            // frame width, plus border and margin on both sides.
                            int minDialogTextLength = gameMainRef.coreRef.getStringWidth(gameMainRef.winRasterFontSet[winProps[WIN_RASTER_FONT_PROPS_ARR_INDEX]], this.minStringSample, 0, this.winLayoutProps[UTF_MODE_PERMISSON_INDEX] == 1);
                            int minWidth = minDialogTextLength + this.dialogueAvatarIcon.frameWidth + (this.winLayoutProps[WINDOW_BORDER_X_INDEX] + this.winLayoutProps[WINDOW_MARGIN_X_INDEX]) * 2;
                            if (this.winWidthPx < minWidth) {
                                this.winWidthPx = minWidth;
                            }
                        } else {
                            // Without a usable avatar, the dialogue is half the screen wide and
                            // three quarters of that high: a 240-pixel screen gives 120 by 90.
                            this.winWidthPx = gameMainRef.deviceScreenWidth / 2;
                            desiredHeight = (this.winWidthPx / 4) * 3;
                        }
                    } else {
                        this.winWidthPx = gameMainRef.deviceScreenWidth / 2;
                        desiredHeight = (this.winWidthPx / 4) * 3;
                    }
                    // The header's default action replaces the one from the property row. The
                    // start then skips the 12-character header and one more character.
                    this.defaultAction = gameMainRef.coreRef.convertStringToNumber(this.textContent, this.absStartLineOffset + 8, 1);
                    this.absStartLineOffset += CONTROL_SEQUENCE_LENGTH + 1;
                } else {
                    gameMainRef.currentTouchButtonSet = -1;
                }
            }

            this.interLineGap = this.winLayoutProps[INTER_LINE_GAP_INDEX];
            if (this.winYPos != AUTO_CENTERING_Y) {
                // With a fixed y, lines are counted from the height left after border and margin,
                // at fontHeight plus interLineGap each: 256 minus 2 * (4 + 4) is 240, and 240 / 16
                // gives 15 lines. A centered window divides the raw height by fontHeight alone, so
                // 256 / 14 gives 18.
                this.winHeightInLines = (desiredHeight - ((this.winLayoutProps[WINDOW_BORDER_Y_INDEX] + this.winLayoutProps[WINDOW_MARGIN_Y_INDEX]) * 2)) / (this.fontHeight + this.interLineGap);
            } else {
                this.winHeightInLines = desiredHeight / this.fontHeight;
            }

            if (this.windowType != WINDOW_TYPE_EMPTY) {
                // Pixel height from the line count. Only a window that is already a menu, possible
                // when it is re-initialised with a negative index, counts the gap on each line and
                // drops the last one. Example: 2 * 8 + 15 * 14 = 226.
                this.winHeightPx = ((this.winLayoutProps[WINDOW_BORDER_Y_INDEX] + this.winLayoutProps[WINDOW_MARGIN_Y_INDEX]) * 2) + this.winHeightInLines * (this.windowType == WINDOW_TYPE_MENU ? (this.fontHeight + this.interLineGap) : this.fontHeight) - (this.windowType == WINDOW_TYPE_MENU ? this.interLineGap : 0);
            } else {
                this.winHeightPx = desiredHeight;
            }

            // x slot -1 centers horizontally, for example (240 - 120) >> 1 = 60; other negative
            // values read winAfterInitLayoutData.
            if (this.winXPos < 0) {
                if (this.winXPos == -1) {
                    this.winXPos = (gameMainRef.deviceScreenWidth - this.winWidthPx) >> 1;
                } else {
                    this.winXPos = gameMainRef.winAfterInitLayoutData[this.winXPos * -1 - 2];
                }
            }

            // Soft-key columns as used here: 0 is the icon type and controlIcons frame, 1 the
            // action, 2 the option, and 4 the initial enabled state when it is 1. An icon index of
            // -1 turns that side off in processWindow and drawWindow.
            this.leftSoftKeyIcon = winProps[WIN_LEFT_SOFT_KEY_PROPS_ARR_INDEX];
            this.rightSoftKeyIcon = winProps[WIN_RIGHT_SOFT_KEY_PROPS_ARR_INDEX];

            if (this.leftSoftKeyIcon >= 0) {
                leftSoftKeyIconIsActive = (gameMainRef.softKeyIconsPropSet[this.leftSoftKeyIcon][4] == 1);
            }
            if (this.rightSoftKeyIcon >= 0) {
                this.rightSoftKeyIconIsActive = (gameMainRef.softKeyIconsPropSet[this.rightSoftKeyIcon][4] == 1);
            }
            this.isBackPressed = false;

            // y slot -1 centers the window in the band below the title logo offset, when the logo
            // is shown, and above the icon strip, when a soft key is set. Screen 320, title offset
            // 40 and icon offset 30 give a band of 250, so a 226-pixel window lands at 40 + 12 =
            // 52.
            if (this.winYPos < 0) {
                if (this.winYPos == -1) {
                    int maxWinHeightPx = gameMainRef.deviceScreenHeight - ((winProps[WIN_SHOW_TITLE_LOGO_FLAG] == 1) ? gameMainRef.MENU_TOP_OFFSET : 0) - ((leftSoftKeyIcon == -1 && rightSoftKeyIcon == -1) ? 0 : gameMainRef.CONTROL_ICON_OFFSET);
                    this.winYPos = ((winProps[WIN_SHOW_TITLE_LOGO_FLAG] == 1) ? gameMainRef.MENU_TOP_OFFSET : 0) + ((maxWinHeightPx - winHeightPx) >> 1);
                } else {
                    this.winYPos = gameMainRef.winAfterInitLayoutData[this.winYPos * -1 - 2];
                }
            }
            // A window with the title logo never starts above MENU_TOP_OFFSET.
            if (winProps[WIN_SHOW_TITLE_LOGO_FLAG] == 1 && this.winYPos < gameMainRef.MENU_TOP_OFFSET) {
                this.winYPos = gameMainRef.MENU_TOP_OFFSET;
            }
            this.leftSoftKeyIcon = winProps[WIN_LEFT_SOFT_KEY_PROPS_ARR_INDEX];
            this.rightSoftKeyIcon = winProps[WIN_RIGHT_SOFT_KEY_PROPS_ARR_INDEX];
            // Must run before layoutTextLines, which wraps text to innerWinWidth.
            calculateInnerAreaBorders();
            this.winTotalHeightPx = 0;

            if (this.windowType != WINDOW_TYPE_EMPTY) {
                // Layout may turn the window into a menu, widen or narrow it and move it, so the
                // line count and heights below use its results.
                this.winTotalHeightLines = layoutTextLines();
                if (this.winHeightInLines > this.winTotalHeightLines) {
                    this.winHeightInLines = this.winTotalHeightLines;
                }
                // Windows without an avatar shrink to their content: visible lines times line
                // pitch, capped by the laid-out height, minus one trailing gap. Three plain lines
                // at font 14 and gap 2 give 48, capped to 42, so the height is 16 + 40 = 56 with
                // border plus margin of 8. Avatar dialogues keep the height that fits the avatar.
                if (this.windowType != WINDOW_TYPE_DIALOGUE ||
                        (this.windowType == WINDOW_TYPE_DIALOGUE && this.dialogueAvatarIcon == null)) {
                    int predictedHeight = this.winHeightInLines * (this.fontHeight + this.interLineGap);
                    if (predictedHeight > this.winTotalHeightPx) {
                        predictedHeight = this.winTotalHeightPx;
                    }
                    this.winHeightPx = 2 * (this.winLayoutProps[WINDOW_BORDER_Y_INDEX] + this.winLayoutProps[WINDOW_MARGIN_Y_INDEX]) + (predictedHeight - this.interLineGap);
                    // Re-centers with the new height. winProps is tested because winYPos already
                    // holds a resolved value.
                    if (winProps[WIN_Y_POSITION] == AUTO_CENTERING_Y) {
                        int maxWinHeightPx = gameMainRef.deviceScreenHeight - ((winProps[WIN_SHOW_TITLE_LOGO_FLAG] == 1) ? gameMainRef.MENU_TOP_OFFSET : 0) - ((leftSoftKeyIcon == -1 && rightSoftKeyIcon == -1) ? 0 : gameMainRef.CONTROL_ICON_OFFSET);
                        this.winYPos = ((winProps[WIN_SHOW_TITLE_LOGO_FLAG] == 1) ? gameMainRef.MENU_TOP_OFFSET : 0) + ((maxWinHeightPx - winHeightPx) >> 1);
                    }
                    calculateInnerAreaBorders();
                }
                calculateScrollBar();
                this.topStopIndex = this.topSelectorIndex - this.winHeightInLines + 1;
                this.bottomStopIndex = this.bottomSelectorIndex - this.winHeightInLines + 1;

                if (this.topStopIndex < 0) {
                    this.topStopIndex = 0;
                }
                if (this.bottomStopIndex < 0) {
                    this.bottomStopIndex = 0;
                }
                this.realSelectorIndex = 0;
                if (this.maxWinMenuWidth > this.winWidthPx) {
                    this.maxWinMenuWidth = this.winWidthPx;
                }
            }

            // Tiles needed to cover the screen, rounded up: 240 / 64 is 3 with 48 left over, so 4
            // tiles across.
            if (screenBackGround != null) {
                inBgPieceScreenWidth = (gameMainRef.deviceScreenWidth / screenBackGround.frameWidth) + (((gameMainRef.deviceScreenWidth % screenBackGround.frameWidth) != 0) ? 1 : 0);
                inBgPieceScreenHeight = (gameMainRef.deviceScreenHeight / screenBackGround.frameHeight) + (((gameMainRef.deviceScreenHeight % screenBackGround.frameHeight) != 0) ? 1 : 0);
            }
            if (windowBackGround != null) {
                // Same count for the window interior between the borders.
                inBgPieceWindowWidth = ((this.winWidthPx - this.winLayoutProps[Window.WINDOW_BORDER_X_INDEX] * 2) / windowBackGround.frameWidth) + (((this.winWidthPx - this.winLayoutProps[Window.WINDOW_BORDER_X_INDEX] * 2) % windowBackGround.frameWidth) != 0 ? 1 : 0);
                inBgPieceWindowHeight = ((this.winHeightPx - this.winLayoutProps[Window.WINDOW_BORDER_Y_INDEX] * 2) / windowBackGround.frameHeight) + (((this.winHeightPx - this.winLayoutProps[Window.WINDOW_BORDER_Y_INDEX] * 2) % windowBackGround.frameHeight) != 0 ? 1 : 0);
            }

            gameMainRef.showTitleLogo = (winProps[WIN_SHOW_TITLE_LOGO_FLAG] == 1);
            // The sprites are the objects held in the shared gameMainRef sets, so the transparency
            // change applies to every window using the same set.
            setWindowProcessAlpha(winProps[WIN_PROCESS_ALPHA_FLAG_VALUE]);
            spaceWidth = windowFont.getSpriteInfo(6, 0);
        } catch (Exception e) {
        }
    }


    private void calculateScrollBar() {
        if (this.winTotalHeightLines != 0) {
            scrollBarPageHeightPx = this.innerWinHeight * this.winHeightInLines / this.winTotalHeightLines;
            if (scrollBarPageHeightPx != this.innerWinHeight) {
                isScrollBarVisible = true;
                scrollBarPageTopPx = innerWinYPos + (this.innerWinHeight * this.curLineIndex / this.winTotalHeightLines);
                // With a two-frame vertical bar, the scroller sits inside the right border. Its
                // width is the border width capped at twice the font's getSpriteInfo(6, 1) value,
                // and it is narrowed and pushed right if it would overlap the inner area.
                // Otherwise it goes just right of the inner area, sized from the gap between the
                // inner area and the border.
                if (verticalBar != null && verticalBar.getLastFrameIndex() == 1) {
                    scrollBarWidthPx = this.winLayoutProps[Window.WINDOW_BORDER_X_INDEX];
                    if (scrollBarWidthPx > windowFont.getSpriteInfo(6, 1) * 2) {
                        scrollBarWidthPx = windowFont.getSpriteInfo(6, 1) * 2;
                    }
                    scrollBarLeftPx = this.winXPos + this.winWidthPx - this.winLayoutProps[Window.WINDOW_BORDER_X_INDEX] + this.verticalBar.getSpriteInfo(100, 1) + this.verticalBar.getSpriteInfo(3, 1) - scrollBarWidthPx - 1;
                    if (scrollBarLeftPx < innerWinXPos + innerWinWidth) {
                        scrollBarWidthPx -= (innerWinXPos + innerWinWidth) - scrollBarLeftPx;
                        scrollBarLeftPx = innerWinXPos + innerWinWidth;
                    }
                } else {
                    if (verticalBar == null) {
                        scrollBarLeftPx = innerWinXPos + innerWinWidth + windowFont.getSpriteInfo(6, 1);
                    } else {
                        scrollBarLeftPx = innerWinXPos + innerWinWidth - 1;
                    }
                    scrollBarWidthPx = ((this.winWidthPx - innerWinWidth) >> 1) - winLayoutProps[Window.WINDOW_BORDER_X_INDEX] - 1;
                    if (scrollBarWidthPx > windowFont.getSpriteInfo(6, 1) * 2) {
                        scrollBarWidthPx = windowFont.getSpriteInfo(6, 1) * 2;
                    }
                }

                // Minimum widths: on screens wider than 240, at least width / 40 (480 gives 12),
                // grown to the left so the right edge stays put; on smaller screens, at least 2
                // pixels, moved one pixel left.
                if (gameMainRef.deviceScreenWidth > 240 && scrollBarWidthPx < gameMainRef.deviceScreenWidth / 40) {
                    scrollBarLeftPx += scrollBarWidthPx;
                    scrollBarWidthPx = gameMainRef.deviceScreenWidth / 40;
                    scrollBarLeftPx -= scrollBarWidthPx;
                } else if (gameMainRef.deviceScreenWidth <= 240 && scrollBarWidthPx < 2) {
                    scrollBarWidthPx = 2;
                    scrollBarLeftPx -= 1;
                }

            }
        }
    }

    /**
     * A positive alpha sets that transparency level on the font and on every window sprite present
     * and turns alpha processing on. Zero or less turns processing off and leaves the levels
     * alone. Null sprites are skipped.
     */
    private void setWindowProcessAlpha(int alphaValue) {
        boolean state = false;
        if (alphaValue > 0) {
            if (windowFont != null) {
                windowFont.setTransparencyLevel(alphaValue);
            }
            if (cornerSet != null) {
                cornerSet.setTransparencyLevel(alphaValue);
            }
            if (horizontalBar != null) {
                horizontalBar.setTransparencyLevel(alphaValue);
            }
            if (verticalBar != null) {
                verticalBar.setTransparencyLevel(alphaValue);
            }
            if (selectorBar != null) {
                selectorBar.setTransparencyLevel(alphaValue);
            }
            if (controlIcons != null) {
                controlIcons.setTransparencyLevel(alphaValue);
            }
            if (windowBackGround != null) {
                windowBackGround.setTransparencyLevel(alphaValue);
            }
            if (screenBackGround != null) {
                screenBackGround.setTransparencyLevel(alphaValue);
            }
            if (menuButton != null) {
                menuButton.setTransparencyLevel(alphaValue);
            }
            state = true;
        }
        if (windowFont != null) {
            windowFont.setProcessAlpha(state);
        }
        if (cornerSet != null) {
            cornerSet.setProcessAlpha(state);
        }
        if (horizontalBar != null) {
            horizontalBar.setProcessAlpha(state);
        }
        if (verticalBar != null) {
            verticalBar.setProcessAlpha(state);
        }
        if (selectorBar != null) {
            selectorBar.setProcessAlpha(state);
        }
        if (controlIcons != null) {
            controlIcons.setProcessAlpha(state);
        }
        if (windowBackGround != null) {
            windowBackGround.setProcessAlpha(state);
        }
        if (screenBackGround != null) {
            screenBackGround.setProcessAlpha(state);
        }
        if (menuButton != null) {
            menuButton.setProcessAlpha(state);
        }
    }

    /**
     * Runs only for bars with exactly two frames. The edge length left after the corner parts is
     * rounded up to whole bar tiles, and the window grows to match. winXPos moves left by half the
     * growth and moveX adds it back to the inner area, so the text area stays put while the frame
     * grows around it. A repeated width of 100 with 16-pixel tiles needs 7 tiles (112 pixels), so
     * the window grows by 12 and moves 6 left.
     */
    private void calculateInnerAreaBorders() {
        int winWidthPxUpd;
        int winHeightPxUpd;
        int moveX = 0;
        int moveY = 0;
        if (horizontalBar != null && horizontalBar.getLastFrameIndex() == 1) {
            int repeatedWidth = this.winWidthPx - (cornerSet.frameWidth - Math.abs(cornerSet.getSpriteInfo(100, 0)) + Math.abs(cornerSet.getSpriteInfo(100, 1)) + winLayoutProps[Window.WINDOW_BORDER_X_INDEX]);
            if (repeatedWidth % horizontalBar.frameWidth != 0) {
                menuBarRepeatCountX = repeatedWidth / horizontalBar.frameWidth + 1;
                winWidthPxUpd = horizontalBar.frameWidth * menuBarRepeatCountX + (cornerSet.frameWidth - Math.abs(cornerSet.getSpriteInfo(100, 0))) + winLayoutProps[Window.WINDOW_BORDER_X_INDEX] + Math.abs(cornerSet.getSpriteInfo(100, 1));
                moveX = (this.winWidthPx - winWidthPxUpd) >> 1;
                this.winXPos += moveX;
                moveX = Math.abs(moveX);
                this.winWidthPx = winWidthPxUpd;
            } else {
                menuBarRepeatCountX = repeatedWidth / horizontalBar.frameWidth;
            }
        }
        // Same for height with the vertical bar. A later call on a frame that is already a whole
        // number of tiles changes nothing here; moveX and moveY stay 0, and the inner area then
        // spans the snapped frame.
        if (verticalBar != null && verticalBar.getLastFrameIndex() == 1) {
            int repeatedHeight = this.winHeightPx - (cornerSet.frameHeight - Math.abs(cornerSet.getSpriteInfo(101, 0)) + Math.abs(cornerSet.getSpriteInfo(101, 3)) + winLayoutProps[Window.WINDOW_BORDER_Y_INDEX]);
            if (repeatedHeight % verticalBar.frameHeight != 0) {
                menuBarRepeatCountY = repeatedHeight / verticalBar.frameHeight + 1;
                winHeightPxUpd = verticalBar.frameHeight * menuBarRepeatCountY + (cornerSet.frameHeight - Math.abs(cornerSet.getSpriteInfo(101, 0))) + winLayoutProps[Window.WINDOW_BORDER_Y_INDEX] + Math.abs(cornerSet.getSpriteInfo(101, 3));
                moveY = (this.winHeightPx - winHeightPxUpd) >> 1;
                this.winYPos += moveY;
                moveY = Math.abs(moveY);
                this.winHeightPx = winHeightPxUpd;
            } else {
                menuBarRepeatCountY = repeatedHeight / verticalBar.frameHeight;
            }
        }
        innerWinXPos = this.winXPos + moveX + (winLayoutProps[Window.WINDOW_BORDER_X_INDEX] + winLayoutProps[Window.WINDOW_MARGIN_X_INDEX]);
        innerWinWidth = this.winWidthPx - (winLayoutProps[Window.WINDOW_BORDER_X_INDEX] + winLayoutProps[Window.WINDOW_MARGIN_X_INDEX] + moveX) * 2;
        innerWinYPos = this.winYPos + moveY + (winLayoutProps[Window.WINDOW_BORDER_Y_INDEX] + winLayoutProps[Window.WINDOW_MARGIN_Y_INDEX]);
        innerWinHeight = this.winHeightPx - (winLayoutProps[Window.WINDOW_BORDER_Y_INDEX] + winLayoutProps[Window.WINDOW_MARGIN_Y_INDEX] + moveY) * 2;
    }

    /**
     * Per-frame input handler, run in this order: pointer on the scroll bar, pointer drags over
     * the text, taps on text windows, touches on menu lines, then the up, down, fire, left and
     * right keys, soft-key touches and keys, and last the collected action. Handled input is
     * consumed by moving the pointer or tap to -999999 and clearing coreRef.keyCode, so later
     * checks in the same call do not fire again.
     */
    public void processWindow() {
        if (!isActive) {
             isBackPressed = false;
        } else {
            int action, option;
            if (gameMainRef.hasPointerEvent) {
                if (isScrollBarVisible) {
                    // A touch at least two bar widths left of the scroller is not on it. A touch
                    // above or below the thumb, within the inner height, pages by winHeightInLines
                    // lines toward the touch.
                    if (!gameMainRef.dragModeActive && gameMainRef.pointerX <= scrollBarLeftPx - scrollBarWidthPx * 2) {
                        isScrollBarPageTouched = false;
                    } else if (!gameMainRef.dragModeActive && (gameMainRef.pointerY <= scrollBarPageTopPx || gameMainRef.pointerY >= scrollBarPageTopPx + scrollBarPageHeightPx)) {
                        if (gameMainRef.pointerY > innerWinYPos && gameMainRef.pointerY < innerWinYPos + innerWinHeight) {
                            for (int l = 0; l < winHeightInLines; l++) {
                                if (gameMainRef.pointerY < scrollBarPageTopPx) {
                                    scrollUp(true);
                                } else {
                                    scrollDown(true);
                                }
                            }
                            calculateScrollBar();
                            gameMainRef.pointerX = -999999;
                            gameMainRef.pointerY = -999999;
                            isScrollBarPageTouched = false;
                        }
                    } else {
                        isScrollBarPageTouched = true;
                        if (gameMainRef.pointerDY != 0) {
                            if (!gameMainRef.dragModeActive) {
                                gameMainRef.dragModeActive = true;
                                scrollBarDragStartTopPx = scrollBarPageTopPx;
                            }
                            int dY = gameMainRef.pointerStartDragY - innerWinYPos + gameMainRef.pointerDY - (gameMainRef.pointerStartDragY - scrollBarDragStartTopPx);
                            int offsetPercent = (dY * 100) / innerWinHeight;
                            int targetLine = (winTotalHeightLines * offsetPercent) / 100;

                            // Scrolls one line at a time until the target is reached or a scroll
                            // fails; the loops run one step more than the distance. Drag mode
                            // bypasses menu selector movement.
                            if (targetLine < curLineIndex) {
                                for (int l = 0; l <= curLineIndex - targetLine; l++) {
                                    if (!scrollUp(true)) {
                                        break;
                                    }
                                }
                            } else if (targetLine > curLineIndex) {
                                for (int l = 0; l <= targetLine - curLineIndex; l++) {
                                    if (!scrollDown(true)) {
                                        break;
                                    }
                                }
                            }
                            calculateScrollBar();
                        }
                    }
                }
                if (this.windowType != WINDOW_TYPE_EMPTY) {
                    // Dragging over the text scrolls one line per event: downward movement scrolls
                    // up, and upward movement scrolls down.
                    if (gameMainRef.pointerX > this.innerWinXPos && gameMainRef.pointerX < this.innerWinXPos + this.innerWinWidth &&
                            gameMainRef.pointerY > this.innerWinYPos && gameMainRef.pointerY < this.innerWinYPos + this.innerWinHeight) {
                        if (gameMainRef.pointerDY != 0) {
                            if (gameMainRef.pointerDY > 0) {
                                scrollUp(true);
                            }
                            if (gameMainRef.pointerDY < 0) {
                                scrollDown(true);
                            }
                            calculateScrollBar();
                        }
                    }
                }
                // A tap inside the text of a text or dialogue window runs the default action and
                // clears the tap so it is not handled again.
                if (this.windowType != WINDOW_TYPE_EMPTY && this.windowType != WINDOW_TYPE_MENU) {
                    if (gameMainRef.tapStatus == gameMainRef.TAP_STATUS_TAP && gameMainRef.tapX > innerWinXPos && gameMainRef.tapX < innerWinXPos + innerWinWidth &&
                            gameMainRef.tapY > innerWinYPos && gameMainRef.tapY < innerWinYPos + innerWinHeight) {
                        gameMainRef.doAction(this.defaultAction, this.defaultActionOptions,0);
                        gameMainRef.tapX = -999999;
                        gameMainRef.tapY = -999999;
                        gameMainRef.tapStatus = gameMainRef.TAP_STATUS_NO_TAP;
                        gameMainRef.tapStartTime = -999999L;
                    }
                }
                // Hit test for menu lines. Each line's hit box is centered on the maxWinMenuWidth
                // button plus its two end pieces, in a band one line high around the button
                // middle. Line height adds interLineGap only for command lines, as in
                // drawMultiLineString.
                if (this.windowType == WINDOW_TYPE_MENU) {
                    int startY = innerWinYPos + (menuButton != null ? ((fontHeight - menuButton.frameHeight) >> 1) : 0);
                    int bottomLineIndex = curLineIndex + winHeightInLines;
                    if (bottomLineIndex >= winTotalHeightLines) {
                        bottomLineIndex = winTotalHeightLines;
                    }

                    for (int lineIndex = curLineIndex; lineIndex < bottomLineIndex; lineIndex++) {
                        int width = maxWinMenuWidth;
                        if (menuButton != null) {
                            width += menuButton.getSpriteInfo(6, 0) * 2;
                        }
                        int left = innerWinXPos + ((innerWinWidth - width) >> 1);
                        int lineHeight = fontHeight + (proceedControlSequence(lineIndex, 0, true) ? interLineGap : 0);
                        if (gameMainRef.pointerX > left && gameMainRef.pointerX < left + width &&
                                gameMainRef.pointerY > ((menuButton != null ? menuButton.frameHeight : fontHeight) / 2) + startY - (lineHeight / 2) &&
                                gameMainRef.pointerY < ((menuButton != null ? menuButton.frameHeight : fontHeight) / 2) + startY + (lineHeight / 2)) {
                            // A direction of -1 means the touch was on a choice line but missed
                            // its inline sprites, so nothing happens. Otherwise the line's command
                            // runs in that direction and the touch is consumed.
                            int actionDirection = getTouchActionDirection(lineIndex, startY);
                            if (actionDirection != -1) {
                                if (proceedControlSequence(lineIndex, actionDirection, false)) {
                                    gameMainRef.pointerX = -999999;
                                    gameMainRef.pointerY = -999999;
                                    break;
                                }
                            }
                        }
                        startY += lineHeight;
                    }
                }
            }
            // Up or 2 and down or 8 scroll one step; in menus that step moves the selector.
            if (this.windowType != WINDOW_TYPE_EMPTY) {
                if ((gameMainRef.coreRef.keyCode & Core.GAME_KEY_UP) == Core.GAME_KEY_UP ||
                        (gameMainRef.coreRef.keyCode & Core.GAME_NUM_2) == Core.GAME_NUM_2) {
                    scrollUp(false);
                    calculateScrollBar();
                }
                if ((gameMainRef.coreRef.keyCode & Core.GAME_KEY_DOWN) == Core.GAME_KEY_DOWN ||
                        (gameMainRef.coreRef.keyCode & Core.GAME_NUM_8) == Core.GAME_NUM_8) {
                    scrollDown(false);
                    calculateScrollBar();
                }
                this.realSelectorIndex = selectorIndex - topSelectorIndex;
            }

            // Fire or 5 runs the default action and clears all keys.
            if ((gameMainRef.coreRef.keyCode & Core.GAME_KEY_FIRE) == Core.GAME_KEY_FIRE) {
                gameMainRef.doAction(this.defaultAction, this.defaultActionOptions, 0);
                gameMainRef.coreRef.keyCode = 0;
            } else if ((gameMainRef.coreRef.keyCode & Core.GAME_NUM_5) == Core.GAME_NUM_5) {
                gameMainRef.doAction(this.defaultAction, this.defaultActionOptions, 0);
                gameMainRef.coreRef.keyCode = 0;
            }

            // Right or 6 steps the selected line's choice forward, and left or 4 steps it
            // backward; the arrow keys count only in menus. An A sequence on that line is not run,
            // since only ACTION_DIRECTION_DEFAULT runs it.
            if (this.windowType == WINDOW_TYPE_MENU && (gameMainRef.coreRef.keyCode & Core.GAME_KEY_RIGHT) == Core.GAME_KEY_RIGHT) {
                proceedControlSequence(this.selectorIndex, ACTION_DIRECTION_TO_RIGHT, false);
                gameMainRef.coreRef.keyCode = 0;
            } else if ((gameMainRef.coreRef.keyCode & Core.GAME_NUM_6) == Core.GAME_NUM_6) {
                proceedControlSequence(this.selectorIndex, ACTION_DIRECTION_TO_RIGHT, false);
                gameMainRef.coreRef.keyCode = 0;
            }

            if (this.windowType == WINDOW_TYPE_MENU && (gameMainRef.coreRef.keyCode & Core.GAME_KEY_LEFT) == Core.GAME_KEY_LEFT) {
                proceedControlSequence(this.selectorIndex, ACTION_DIRECTION_TO_LEFT, false);
                gameMainRef.coreRef.keyCode = 0;
            } else if ((gameMainRef.coreRef.keyCode & Core.GAME_NUM_4) == Core.GAME_NUM_4) {
                proceedControlSequence(this.selectorIndex, ACTION_DIRECTION_TO_LEFT, false);
                gameMainRef.coreRef.keyCode = 0;
            }

            action = -1;
            option = 0;
            if (gameMainRef.hasPointerEvent) {
                // Each soft-key touch box reaches from half a frame left of the icon x to two
                // frames right of it, and from half a frame above iconY to one and a half frames
                // below. With iconLeftX 2 and 20-pixel frames, x must lie between -8 and 42. A
                // left hit clears the pointer, so the right box cannot also match.
                if (leftSoftKeyIcon != -1 && leftSoftKeyIconIsActive &&
                        gameMainRef.pointerX > iconLeftX - controlIcons.frameWidth / 2 && gameMainRef.pointerX < iconLeftX + controlIcons.frameWidth + controlIcons.frameWidth &&
                        gameMainRef.pointerY > iconY - controlIcons.frameHeight / 2 && gameMainRef.pointerY < iconY + controlIcons.frameHeight + controlIcons.frameHeight / 2) {
                    action = gameMainRef.softKeyIconsPropSet[leftSoftKeyIcon][1];
                    option = gameMainRef.softKeyIconsPropSet[leftSoftKeyIcon][2];
                    gameMainRef.pointerX = -999999;
                    gameMainRef.pointerY = -999999;
                }
                if (rightSoftKeyIcon != -1 && rightSoftKeyIconIsActive && gameMainRef.pointerX > iconRightX - controlIcons.frameWidth / 2 && gameMainRef.pointerX < iconRightX + controlIcons.frameWidth + controlIcons.frameWidth &&
                        gameMainRef.pointerY > iconY - controlIcons.frameHeight / 2 && gameMainRef.pointerY < iconY + controlIcons.frameHeight + controlIcons.frameHeight / 2) {
                    action = gameMainRef.softKeyIconsPropSet[rightSoftKeyIcon][1];
                    option = gameMainRef.softKeyIconsPropSet[rightSoftKeyIcon][2];
                    gameMainRef.pointerX = -999999;
                    gameMainRef.pointerY = -999999;
                }
            }
            // Keys for the left soft key: a pending back press is taken only by a back or cancel
            // icon; otherwise the left soft key or star triggers it. The right side mirrors this
            // with the right soft key or pound, and a later match overwrites action and option.
            if (leftSoftKeyIcon != -1 && leftSoftKeyIconIsActive) {
                if (isBackPressed && (gameMainRef.softKeyIconsPropSet[leftSoftKeyIcon][0] == ICON_BACK || gameMainRef.softKeyIconsPropSet[leftSoftKeyIcon][0] == ICON_CANCEL)) {
                    action = gameMainRef.softKeyIconsPropSet[leftSoftKeyIcon][1];
                    option = gameMainRef.softKeyIconsPropSet[leftSoftKeyIcon][2];
                    isBackPressed = false;
                } else if ((gameMainRef.coreRef.keyCode & Core.GAME_KEY_LEFT_SOFT) == Core.GAME_KEY_LEFT_SOFT) {
                    action = gameMainRef.softKeyIconsPropSet[leftSoftKeyIcon][1];
                    option = gameMainRef.softKeyIconsPropSet[leftSoftKeyIcon][2];
                    isBackPressed = false;
                } else if ((gameMainRef.coreRef.keyCode & Core.GAME_KEY_STAR) == Core.GAME_KEY_STAR) {
                    action = gameMainRef.softKeyIconsPropSet[leftSoftKeyIcon][1];
                    option = gameMainRef.softKeyIconsPropSet[leftSoftKeyIcon][2];
                    isBackPressed = false;
                }
            }
            if (rightSoftKeyIcon != -1 && rightSoftKeyIconIsActive) {
                if (isBackPressed && (gameMainRef.softKeyIconsPropSet[rightSoftKeyIcon][0] == ICON_BACK || gameMainRef.softKeyIconsPropSet[rightSoftKeyIcon][0] == ICON_CANCEL)) {
                    action = gameMainRef.softKeyIconsPropSet[rightSoftKeyIcon][1];
                    option = gameMainRef.softKeyIconsPropSet[rightSoftKeyIcon][2];
                    isBackPressed = false;
                } else if ((gameMainRef.coreRef.keyCode & Core.GAME_KEY_RIGHT_SOFT) == Core.GAME_KEY_RIGHT_SOFT) {
                    action = gameMainRef.softKeyIconsPropSet[rightSoftKeyIcon][1];
                    option = gameMainRef.softKeyIconsPropSet[rightSoftKeyIcon][2];
                } else if ((gameMainRef.coreRef.keyCode & Core.GAME_KEY_POUND) == Core.GAME_KEY_POUND) {
                    action = gameMainRef.softKeyIconsPropSet[rightSoftKeyIcon][1];
                    option = gameMainRef.softKeyIconsPropSet[rightSoftKeyIcon][2];

                }
            }

            // A back key that no back or cancel soft key took runs the default action.
            if (this.isBackPressed) {
                gameMainRef.doAction(this.defaultAction, this.defaultActionOptions, 0);
                this.isBackPressed = false;
            }

            // Menus treat action 99 as activating the selected line in the default direction,
            // running its A command or stepping its choice forward. Dialogues map 9 to their
            // default action. Any other value goes straight to doAction with the soft key's
            // option.
            if (action != -1) {
                if (this.windowType == WINDOW_TYPE_MENU && action == 99) {
                    proceedControlSequence(this.selectorIndex, ACTION_DIRECTION_DEFAULT, false);
                } else if (this.windowType == WINDOW_TYPE_DIALOGUE && action == 9) {
                    gameMainRef.doAction(this.defaultAction, this.defaultActionOptions, 0);
                } else {
                    gameMainRef.doAction(action, option, 0);
                }
                gameMainRef.coreRef.keyCode = 0;
            }
            // Menus drop any key left over at the end of the frame.
            if (this.windowType == WINDOW_TYPE_MENU) {
                gameMainRef.coreRef.keyCode = 0;
            }

        }
    }

    /**
     * Returns whether the view or the selection moved. In menus, when not dragging, the selector
     * moves to the previous selectable line, wrapping from the top selectable line to
     * bottomSelectorIndex and bottomStopIndex. The view scrolls one line only when the new
     * selection is above curLineIndex. Otherwise curLineIndex drops by one and stops at 0.
     */
    public boolean scrollUp(boolean dragMode) {
        // With fewer than four visible lines, the key code is cleared here, so the rest of
        // processWindow sees no key this frame.
        if (this.winHeightInLines < 4) {
            gameMainRef.coreRef.keyCode = 0;
        }
        if (windowType == WINDOW_TYPE_MENU && !dragMode) {
            if (selectorIndex <= topSelectorIndex) {
                selectorIndex = bottomSelectorIndex;
                curLineIndex = bottomStopIndex;
                return true;
            }
            while (selectorIndex > topSelectorIndex) {
                if (proceedControlSequence(selectorIndex - 1, 0, true)) {
                    break;
                } else {
                    selectorIndex--;
                }
            }
            selectorIndex--;
            if (selectorIndex >= curLineIndex) {
                return true;
            }
        }
        boolean scrolled;
        if (curLineIndex == 0) {
            scrolled = false;
        } else {
            curLineIndex--;
            scrolled = true;
        }
        return scrolled;
    }

    /**
     * Mirror of scrollUp: it moves to the next selectable line, wrapping from bottomSelectorIndex
     * to topSelectorIndex and topStopIndex. The view scrolls only when the selection passes the
     * last visible row, and plain scrolling stops at bottomStopIndex.
     */
    public boolean scrollDown(boolean dragMode) {
        if (this.winHeightInLines < 4) {
            gameMainRef.coreRef.keyCode = 0;
        }
        if (windowType == WINDOW_TYPE_MENU && !dragMode) {
            if (selectorIndex >= bottomSelectorIndex) {
                selectorIndex = topSelectorIndex;
                curLineIndex = topStopIndex;
                return true;
            }
            while (selectorIndex < bottomSelectorIndex) {
                if (proceedControlSequence(selectorIndex + 1, 0, true)) {
                    break;
                } else {
                    selectorIndex++;
                }
            }
            selectorIndex++;
            if (selectorIndex < curLineIndex + winHeightInLines) {
                return true;
            }
        }
        boolean scrolled;
        if (curLineIndex == bottomStopIndex) {
            scrolled = false;
        } else {
            curLineIndex++;
            scrolled = true;
        }
        return scrolled;
    }

    private boolean proceedControlSequence(int lineIndex, int actionDirection, boolean commandActionCheckMode) {
        this.realSelectorIndex = selectorIndex - topSelectorIndex;
        Sprite currentFont = this.windowFont;
        // These are the same packed fields that layoutTextLines writes. The stop position
        // excludes the last counted character, so the scan never reads the terminating newline or
        // the final char.
        final int curLineStartPos = lineStartIndexes[lineIndex] & 0x7FFF;
        final int lineSymbolsLen = (lineStartIndexes[lineIndex] >> 25) & 0x7F;
        final int curLineStopPosition = (lineStartIndexes[lineIndex] & 0x7FFF) + lineSymbolsLen - 1;

        for (int i = curLineStartPos; i < curLineStopPosition; i++) {
            // A sequence counts only when all twelve of its characters lie before
            // absEndLineOffset.
            if (this.textContent.charAt(i) == Window.CONTROL_SYMBOL
                    && i + CONTROL_SEQUENCE_LENGTH - 1 < this.absEndLineOffset) {
                int command = this.textContent.charAt(i + 1);
                int id = gameMainRef.coreRef.convertStringToNumber(this.textContent, i + 2, 3);
                int option = gameMainRef.coreRef.convertStringToNumber(this.textContent, i + 5, 2);
                int option2 = gameMainRef.coreRef.convertStringToNumber(this.textContent, i + 7, 2);

                if (command == 'A') {
                    if (actionDirection == 0 && !commandActionCheckMode) {
                        gameMainRef.doAction(id, option, option2);
                    }
                    return true;
                } else if (command == 'O' || command == 'I') {
                    if (commandActionCheckMode) {
                        // scrolling via selector;
                        return true;
                    }
                    // An optionsData row holds the current choice at 0, followed by the choices,
                    // so the index runs from 0 to length - 2 and wraps: for a row of length 4,
                    // right from 2 gives 0 and left from 0 gives 2.
                    int optionIndexId = gameMainRef.coreRef.convertStringToNumber(this.textContent, i + 2, 3);
                    int contentIndex = gameMainRef.optionsData[optionIndexId][0];
                    int saveIndex = contentIndex;
                    if (actionDirection == ACTION_DIRECTION_TO_LEFT) {
                        contentIndex--;
                        if (contentIndex == -1) {
                            contentIndex = gameMainRef.optionsData[optionIndexId].length - 2;
                        }
                    } else {
                        contentIndex++;
                        if (contentIndex == gameMainRef.optionsData[optionIndexId].length - 1) {
                            contentIndex = 0;
                        }
                    }
                    gameMainRef.optionsData[optionIndexId][0] = contentIndex;
                    int newOptionLengthPx = gameMainRef.coreRef.getStringWidth(this.windowFont, this.textContent, curLineStartPos, this.winLayoutProps[UTF_MODE_PERMISSON_INDEX] == 1);
                    // The line's packed width is replaced with the width getStringWidth returns
                    // from the line start; the start offset and character count are kept.
                    lineStartIndexes[lineIndex] = (lineStartIndexes[lineIndex] & 0xFE007FFF) | ((newOptionLengthPx << 15) & 0xFF8000);

                    int idOpt = gameMainRef.coreRef.convertStringToNumber(this.textContent, i + 5, 2);
                    // The callback gets the direction in bits 16 and up and the +7 field below, so
                    // direction 2 with field 05 gives 0x20005. An id of 0 means no callback, and a
                    // callback that returns false restores the previous choice.
                    int optionOpt = actionDirection << 16 | gameMainRef.coreRef.convertStringToNumber(this.textContent, i + 7, 2);

                    if (idOpt != 0) {
                        if (!gameMainRef.doAction(idOpt, optionOpt, 0)) {
                            gameMainRef.optionsData[optionIndexId][0] = saveIndex;
                        }
                    }
                    return true;
                } else if (command == 'F') {
                    int fontId = gameMainRef.coreRef.convertStringToNumber(this.textContent, i + 2, 3);
                    if (fontId == 999) {
                        currentFont = gameMainRef.winRasterFontSet[gameMainRef.windowPropSet[windowIndex][Window.WIN_RASTER_FONT_PROPS_ARR_INDEX]];
                    } else {
                        currentFont = gameMainRef.winRasterFontSet[fontId];
                    }
                }
            }
        }
        return false;
    }

    /**
     * For a choice line, decides which inline P sprite a touch hit. The first P is tested at the
     * left end of the centered line, later ones at the right end. It returns TO_LEFT or TO_RIGHT
     * on a hit, -1 when the line has P sprites but none was hit, and ACTION_DIRECTION_DEFAULT
     * otherwise. A 120-pixel line in a 200-pixel area at x 20 starts at 60, so a 16-pixel first
     * sprite covers 60 to 76 and the second covers 164 to 180.
     */
    private int getTouchActionDirection(int lineIndex, int startY) {
        int actionDirection = ACTION_DIRECTION_DEFAULT;

        int curLineStartPos = lineStartIndexes[lineIndex] & 0x7FFF;
        final int lineSymbolsLen = (lineStartIndexes[lineIndex] >> 25) & 0x7F;
        final int curWidthPx = (lineStartIndexes[lineIndex] >> 15) & 0x3FF;
        int curLineStopPosition = (lineStartIndexes[lineIndex] & 0x7FFF) + lineSymbolsLen - 1;

        int checkSide = 0;
        for (int i = curLineStartPos; i < curLineStopPosition; i++) {
            if (this.textContent.charAt(i) == Window.CONTROL_SYMBOL) {
                int command = this.textContent.charAt(i + 1);
                if (command == 'O' || command == 'I') {
                    checkSide = ACTION_DIRECTION_TO_LEFT;
                    break;
                }
            }
        }
        if (checkSide == ACTION_DIRECTION_TO_LEFT) {
            for (int i = curLineStartPos; i < curLineStopPosition; i++) {
                if (this.textContent.charAt(i) == Window.CONTROL_SYMBOL) {
                    if (i + CONTROL_SEQUENCE_LENGTH - 1 >= this.absEndLineOffset) {
                        continue;
                    }
                    int command = this.textContent.charAt(i + 1);
                    if (command == 'P') {
                        actionDirection = -1;
                        int inlineSprite = gameMainRef.coreRef.convertStringToNumber(this.textContent, i + 2, 3);
                        int width = gameMainRef.mainSprites[inlineSprite].frameWidth;

                        int left = innerWinXPos + ((innerWinWidth - curWidthPx) >> 1);
                        if (checkSide == ACTION_DIRECTION_TO_RIGHT) {
                            left += curWidthPx - width;
                        }
                        if (gameMainRef.pointerX > left && gameMainRef.pointerX < left + width &&
                                gameMainRef.pointerY > startY && gameMainRef.pointerY < fontHeight + startY) {
                            actionDirection = checkSide;
                            break;
                        } else if (checkSide == ACTION_DIRECTION_TO_LEFT) {
                            checkSide = ACTION_DIRECTION_TO_RIGHT;
                        }
                    }
                }
            }
        }
        return actionDirection;
    }

    public int layoutTextLines() {
        int lineWidthPx;

        int curMaxLineIndex = 0;
        int lastCommandStringIndex = 0;
        this.topSelectorIndex = -1;
        this.bottomSelectorIndex = -1;
        int absMaxLineWidth = 0;

        // When there is an avatar, the text width leaves room for it plus half a margin.
        final int maxTextWidth = innerWinWidth - ((dialogueAvatarIcon != null) ? (dialogueAvatarIcon.getSpriteInfo(6, dialogueAvatarIcon.getCurrentPhase()) + winLayoutProps[Window.WINDOW_MARGIN_X_INDEX] / 2) : 0);

        Sprite currentFont = this.windowFont;
        StringBuffer replaceString;
        // The loop's own increment advances the start, which is why the end-of-line updates below
        // subtract one.
        for (int curLineStartPos = this.absStartLineOffset; curLineStartPos < this.absEndLineOffset; curLineStartPos++) {

            int lineWidthInChars = 0;
            lineWidthPx = 0;

            int lineWidthPxSave = 0;
            boolean cutLeadingSpaces = true;
            int lastWordStartIndex = curLineStartPos;
            boolean longWord = true;

            boolean hasControlSeq = false;
            boolean hasCommandControlSeq = false;

            int curLineStopPosition;
            for (curLineStopPosition = curLineStartPos; curLineStopPosition < this.absEndLineOffset; curLineStopPosition++) {
                char curChar = this.textContent.charAt(curLineStopPosition);
                // Leading spaces move the line start forward. Later spaces mark the next word's
                // start and save the width up to, but not including, the space, for breaking
                // before that word.
                if (curChar == ' ') {
                    if (cutLeadingSpaces) {
                        curLineStartPos++;
                        continue;
                    } else {
                        lastWordStartIndex = curLineStopPosition + 1;
                        lineWidthPxSave = lineWidthPx;
                        longWord = false;
                    }
                } else {
                    cutLeadingSpaces = false;
                }
                // The newline is counted in the character total but not drawn.
                if (curChar == '\n') {
                    lineWidthInChars++;
                    break;
                }
                if (curChar == Window.CONTROL_SYMBOL) {
                    char commandSym = this.textContent.charAt(curLineStopPosition + 1);
                    boolean isVisible = getVisibility(this.textContent, curLineStopPosition);
                    if (!isVisible) {
                        // skip the hidden rest of the line, but keep track of font changes
                        curLineStopPosition += CONTROL_SEQUENCE_LENGTH;
                        while (curLineStopPosition < this.absEndLineOffset) {
                            curChar = this.textContent.charAt(curLineStopPosition);
                            if (curChar == Window.CONTROL_SYMBOL && curLineStopPosition + CONTROL_SEQUENCE_LENGTH < this.absEndLineOffset) {
                                if (this.textContent.charAt(curLineStopPosition + 1) == 'F') {
                                    int fontId = gameMainRef.coreRef.convertStringToNumber(this.textContent, curLineStopPosition + 2, 3);
                                    if (fontId == 999) {
                                        currentFont = this.windowFont;
                                    } else {
                                        currentFont = gameMainRef.winRasterFontSet[fontId];
                                    }
                                }
                            }
                            if (curChar == '\n') {
                                break;
                            }
                            curLineStopPosition++;
                        }
                        // The hidden line is dropped, and the next source line, starting just past
                        // the newline, fills the same output line slot.
                        lineWidthInChars = 0;
                        lineWidthPx = 0;
                        lastWordStartIndex = curLineStopPosition + 1;
                        curLineStartPos = curLineStopPosition + 1;
                        cutLeadingSpaces = true;
                        longWord = false;
                        continue;
                    }
                    if (commandSym == 'A' || commandSym == 'O' || commandSym == 'I') {
                        lastCommandStringIndex = curMaxLineIndex;
                        hasCommandControlSeq = true;
                        if (this.topSelectorIndex == -1) {
                            this.windowType = WINDOW_TYPE_MENU;
                            this.textAlignment = TEXT_ALIGNMENT_CENTER;
                            this.topSelectorIndex = curMaxLineIndex;
                            this.selectorIndex = this.topSelectorIndex;
                        }
                    }
                    // Inline sprites add their frame width; a missing sprite adds nothing.
                    if (commandSym == 'P') {
                        int inlineSprite = gameMainRef.coreRef.convertStringToNumber(this.textContent, curLineStopPosition + 2, 3);
                        Sprite sp2draw = gameMainRef.mainSprites[inlineSprite];
                        if (sp2draw != null) {
                            lineWidthPx += sp2draw.frameWidth;
                        }
                    } else if (commandSym == 'O' || commandSym == 'I') {
                        // The widest choice sets the menu width, while the line width counts only
                        // the active choice. With 40 pixels of text before choices 30 and 50 wide
                        // and choice 0 active, the menu width becomes at least 90 and the line
                        // width 70.
                        int optionIndexId = gameMainRef.coreRef.convertStringToNumber(this.textContent, curLineStopPosition + 2, 3);
                        int maxOptionWidth = 0;
                        int activeOptionWidth = 0;
                        int activeOptionIndex = gameMainRef.optionsData[optionIndexId][0] + 1;
                        for (int optionIndex = 1; optionIndex < gameMainRef.optionsData[optionIndexId].length; optionIndex++) {
                            int curentOptionWidth = 0;
                            if (commandSym == 'O') {
                                replaceString = gameMainRef.textItems[gameMainRef.optionsData[optionIndexId][optionIndex]];
                                curentOptionWidth = gameMainRef.coreRef.getStringWidth(currentFont, replaceString, 0, this.winLayoutProps[UTF_MODE_PERMISSON_INDEX] == 1);
                            } else {
                                int inlineSprite = (gameMainRef.optionsData[optionIndexId][optionIndex] >> 16) & 0xFFFF;
                                Sprite sp2draw = gameMainRef.mainSprites[inlineSprite];
                                if (sp2draw != null) {
                                    curentOptionWidth = sp2draw.frameWidth;
                                }
                            }
                            if (optionIndex == activeOptionIndex) {
                                activeOptionWidth = curentOptionWidth;
                            }
                            if (curentOptionWidth > maxOptionWidth) {
                                maxOptionWidth = curentOptionWidth;
                            }
                        }
                        if (lineWidthPx + maxOptionWidth > this.maxWinMenuWidth) {
                            this.maxWinMenuWidth = lineWidthPx + maxOptionWidth;
                        }
                        lineWidthPx += activeOptionWidth;
                    } else if (commandSym == 'R') {
                        int wordIndexId = gameMainRef.coreRef.convertStringToNumber(this.textContent, curLineStopPosition + 2, 3);
                        replaceString = gameMainRef.textItems[wordIndexId];
                        lineWidthPx += gameMainRef.coreRef.getStringWidth(currentFont, replaceString, 0, this.winLayoutProps[UTF_MODE_PERMISSON_INDEX] == 1);
                        hasCommandControlSeq = true;
                    } else if (commandSym == 'F') {
                        int fontId = gameMainRef.coreRef.convertStringToNumber(this.textContent, curLineStopPosition + 2, 3);
                        if (fontId == 999) {
                            currentFont = this.windowFont;
                        } else {
                            currentFont = gameMainRef.winRasterFontSet[fontId];
                        }
                    } else if (commandSym == 'W') {
                        this.absEndLineOffset = curLineStopPosition - 1;
                        this.bottomSelectorIndex = curMaxLineIndex - 1;
                        return curMaxLineIndex;
                    }
                    // Skips the rest of the sequence, counts its twelve characters and treats its
                    // end as a word boundary.
                    curLineStopPosition += CONTROL_SEQUENCE_LENGTH - 1;

                    lastWordStartIndex = curLineStopPosition + 1;
                    longWord = false;
                    cutLeadingSpaces = false;
                    lineWidthInChars += CONTROL_SEQUENCE_LENGTH;

                    hasControlSeq = true;
                    continue;
                }
                // When the line reaches maxTextWidth and has no control sequence up to its
                // newline, it breaks; lines with sequences are not wrapped. With 10-pixel glyphs
                // and a limit of 100, "hello world" reaches 100 at the 'l' of "world", so the line
                // keeps 6 characters and width 50, and the next line starts at "world".
                lineWidthPx += getCharWidth(curChar, currentFont);
                if (lineWidthPx >= maxTextWidth) {
                    if (!hasControlSeq) {
                        for (int k = curLineStopPosition; k < this.absEndLineOffset; k++) {
                            char curCharTest = this.textContent.charAt(k);
                            if (curCharTest == '\n') {
                                break;
                            }
                            if (curCharTest == Window.CONTROL_SYMBOL) {
                                hasControlSeq = true;
                                break;
                            }
                        }
                    }

                    if (!hasControlSeq) {
                        // A single long word breaks one character early. Eleven 10-pixel letters
                        // reach 100 at the tenth: the stop steps back, the count becomes 10 for 9
                        // drawn letters, the width 90, and the next line starts at the tenth
                        // letter.
                        if (longWord) {
                            curLineStopPosition--;
                            lineWidthInChars++;
                            lineWidthPx -= getCharWidth(curChar, currentFont);
                        } else {
                            lineWidthInChars = lastWordStartIndex - curLineStartPos;
                            lineWidthPx = lineWidthPxSave;
                        }
                        break;
                    }
                }
                // A last text character that is not a newline is counted twice, so the stop
                // position, which leaves out one counted character, still draws it.
                if (curLineStopPosition == absEndLineOffset - 1) {
                    lineWidthInChars++;
                }
                lineWidthInChars++;
            }

            // Layout stops once 299 lines are stored.
            if (curMaxLineIndex == lineStartIndexes.length - 1) {
                break;
            }
            if (hasCommandControlSeq && lineWidthPx > maxWinMenuWidth) {
                maxWinMenuWidth = lineWidthPx;
            }
            if (lineWidthPx > absMaxLineWidth) {
                absMaxLineWidth = lineWidthPx;
            }

            // A command line wider than the inner area widens the window to fit, up to the screen
            // width, repositions it from the x slot and recomputes the inner area.
            if (hasCommandControlSeq && maxWinMenuWidth > innerWinWidth) {
                winWidthPx = maxWinMenuWidth + ((winLayoutProps[WINDOW_BORDER_X_INDEX] + winLayoutProps[WINDOW_MARGIN_X_INDEX]) * 2);
                if (winWidthPx > gameMainRef.deviceScreenWidth) {
                    winWidthPx = gameMainRef.deviceScreenWidth;
                }
                int centeringPosition = gameMainRef.windowPropSet[windowIndex][WIN_X_POSITION];
                if (centeringPosition == -1) {
                    winXPos = (gameMainRef.deviceScreenWidth - winWidthPx) >> 1;
                } else {
                    winXPos = gameMainRef.winAfterInitLayoutData[centeringPosition * -1 - 2];
                }
                calculateInnerAreaBorders();
            }

            // Empty scans store nothing. Start offsets above 32767, counts above 127 and widths
            // above 511 lose their high bits in the packing.
            if (lineWidthInChars != 0) {
                lineStartIndexes[curMaxLineIndex] = (((lineWidthInChars << 25) & (0xFF << 24)) | ((lineWidthPx << 15) & (0x3FF << 14))) | (curLineStartPos & 0x7FFF); // chars count, width in pixels, start offset
                curMaxLineIndex++;
            }
            // A long word restarts at its stop position; otherwise the next line starts at the
            // saved break: start plus count minus one, plus the loop's increment.
            if (longWord) {
                curLineStartPos = curLineStopPosition;
            } else {
                curLineStartPos += lineWidthInChars - 1;
            }
            winTotalHeightPx += fontHeight + (hasCommandControlSeq ? interLineGap : 0);
        }

        // Without a W break, a menu's last selectable line is its last command line, and a text's
        // is its last line.
        if (this.bottomSelectorIndex == -1) {
            if (this.windowType == WINDOW_TYPE_MENU) {
                this.bottomSelectorIndex = lastCommandStringIndex;
            } else {
                this.bottomSelectorIndex = curMaxLineIndex - 1;
            }
        }
        // A non-dialogue window with an automatic or precomputed width narrows to its widest line
        // plus four times border plus margin: 150 pixels with border 4 and margin 4 gives 182.
        if (this.windowType != WINDOW_TYPE_DIALOGUE && gameMainRef.windowPropSet[this.windowIndex][WIN_DESIRED_WIDTH] < 0 && absMaxLineWidth < innerWinWidth) {
            winWidthPx = (winLayoutProps[WINDOW_BORDER_X_INDEX] + winLayoutProps[WINDOW_MARGIN_X_INDEX]) * 4 + absMaxLineWidth;
            if (winWidthPx > gameMainRef.deviceScreenWidth) {
                winWidthPx = gameMainRef.deviceScreenWidth;
            }
            int centeringPosition = gameMainRef.windowPropSet[this.windowIndex][WIN_X_POSITION];
            if (centeringPosition == -1) {
                winXPos = (gameMainRef.deviceScreenWidth - winWidthPx) >> 1;
            } else {
                winXPos = gameMainRef.winAfterInitLayoutData[centeringPosition * -1 - 2];
            }
            calculateInnerAreaBorders();
        }
        return curMaxLineIndex;
    }


    /**
     * Draws the visible lines from curLineIndex, at most winHeightInLines and never past the last
     * line, and returns the y just below them. Menus get a selector on the selected line when no
     * pointer event is pending, and a button or highlight behind other command lines. Each line is
     * placed by textAlignment within maxTextWidth from its stored width. Plain characters map to
     * font frame char minus 32, and control sequences switch fonts, draw inline sprites or insert
     * replacement text.
     */
    public int drawMultiLineString(TrantorGraphics buffer) {

        Sprite currentFont = this.windowFont;
        int curFrameIndex;
        int yTemp, xTemp;
        StringBuffer replaceString;
        int curRealHeight;

        int correctWidth = (dialogueAvatarIcon != null ? (dialogueAvatarIcon.getSpriteInfo(6, dialogueAvatarIcon.getCurrentPhase()) + winLayoutProps[Window.WINDOW_MARGIN_X_INDEX] / 2) : 0);

        int startY = innerWinYPos;
        // A left avatar shifts the text right by its width plus half a margin; a right avatar only
        // narrows the text.
        int startX = innerWinXPos + ((dialogueAvatarIcon != null && dialogueAvatarIconAlignment == Window.AVATAR_ICON_ALIGN_LEFT) ?
                correctWidth : 0);
        final int maxTextWidth = innerWinWidth - ((dialogueAvatarIcon != null) ? (dialogueAvatarIcon.getSpriteInfo(6, dialogueAvatarIcon.getCurrentPhase()) + winLayoutProps[Window.WINDOW_MARGIN_X_INDEX] / 2) : 0);
        spriteSelectorY = Window.SELECTOR_NOT_VISIBLE;

        int bottomLineIndex = (curLineIndex + winHeightInLines);
        if (bottomLineIndex >= winTotalHeightLines) {
            bottomLineIndex = winTotalHeightLines;
        }
        for (int lineIndex = curLineIndex; lineIndex < bottomLineIndex; lineIndex++) {
            final int curLineStartPos = lineStartIndexes[lineIndex] & 0x7FFF;
            final int curWidthPx = (lineStartIndexes[lineIndex] >> 15) & 0x3FF;
            final int lineSymbolsLen = (lineStartIndexes[lineIndex] >> 25) & 0x7F;
            final int curLineStopPosition = (lineStartIndexes[lineIndex] & 0x7FFF) + lineSymbolsLen - 1;
            if (this.windowType == WINDOW_TYPE_MENU && lineIndex == selectorIndex) {
                spriteSelectorY = startY;
            }
            if (!gameMainRef.hasPointerEvent && this.windowType == WINDOW_TYPE_MENU && lineIndex == selectorIndex) {
                if (selectorBar == null) {
                    if (colorSet[COLOR_SET_SELECTOR_COLOR_INDEX] != COLOR_SET_NO_COLOR) {
                        // Without a selector sprite, a rounded rectangle in the selector color
                        // marks the line. It is clipped to the window height and to the inner
                        // width widened by winLayoutProps[0] on each side.
                        Sprite.initClipRegionArea(Window.COMMON_CLIPREGION_AREA_INDEX + 1, innerWinXPos - winLayoutProps[0], winYPos, innerWinWidth + winLayoutProps[0] * 2, winHeightPx);
                        Sprite.setClipRegionArea(buffer, Window.COMMON_CLIPREGION_AREA_INDEX + 1);
                        buffer.setColor(colorSet[COLOR_SET_SELECTOR_COLOR_INDEX]);
                        buffer.fillRoundRect(innerWinXPos, startY, innerWinWidth, fontHeight, fontHeight / 3, fontHeight / 3);
                    }

                } else {
                    Sprite.initClipRegionArea(Window.COMMON_CLIPREGION_AREA_INDEX + 1, innerWinXPos + winLayoutProps[0], winYPos, innerWinWidth - winLayoutProps[0] * 2, winHeightPx);

                    // The bar's middle frame 1 is tiled from the center outward in pairs: a tile
                    // at xPos and its mirror at xPos + width * (2p + 2). With the first tile at
                    // 100 and 20-pixel frames, p 0 draws at 80 and 120, and p 1 at 60 and 140. The
                    // end pieces use the selector frame ids and no clip.
                    int xPos = innerWinXPos + (innerWinWidth >> 1) - (selectorBar.frameWidth >> 1);
                    selectorBar.drawPhase(buffer, xPos, spriteSelectorY - winLayoutProps[1], 1, Window.COMMON_CLIPREGION_AREA_INDEX + 1);

                    int pairIndex = 0;
                    while (xPos > innerWinXPos) {
                        xPos -= selectorBar.frameWidth;
                        selectorBar.drawPhase(buffer, xPos, spriteSelectorY - winLayoutProps[1], 1, Window.COMMON_CLIPREGION_AREA_INDEX + 1);
                        selectorBar.drawPhase(buffer, xPos + selectorBar.frameWidth * (pairIndex * 2 + 2), spriteSelectorY - winLayoutProps[1], 1, Window.COMMON_CLIPREGION_AREA_INDEX + 1);
                        pairIndex++;
                    }
                    selectorBar.drawPhase(buffer, innerWinXPos - selectorBar.frameWidth + winLayoutProps[0], spriteSelectorY - winLayoutProps[1], selectorLeftFrameId, -1);
                    selectorBar.drawPhase(buffer, innerWinXPos + innerWinWidth - winLayoutProps[0], spriteSelectorY - winLayoutProps[1], selectorRightFrameId, -1);
                }
            } else if (this.windowType == WINDOW_TYPE_MENU && proceedControlSequence(lineIndex, 0, true)) {
                // Command lines that are not selected get a button: end frames 0 and 2 outside the
                // maxWinMenuWidth span, and middle frame 1 tiled across it, clipped to the span.
                // Without a button sprite, a plain rectangle in the selector color is filled.
                if (menuButton != null) {
                    int buttonLeft = (innerWinXPos + ((innerWinWidth - maxWinMenuWidth) >> 1));
                    int buttonTop = (startY + ((fontHeight - menuButton.frameHeight) >> 1));
                    menuButton.drawPhase(buffer, buttonLeft - menuButton.frameWidth, buttonTop, 0, -1);
                    menuButton.drawPhase(buffer, buttonLeft + maxWinMenuWidth, buttonTop, 2, -1);

                    Sprite.initClipRegionArea(Window.COMMON_CLIPREGION_AREA_INDEX, buttonLeft - menuButton.frameWidth, winYPos, maxWinMenuWidth + menuButton.frameWidth * 2, winHeightPx);
                    Sprite.initClipRegionArea(Window.COMMON_CLIPREGION_AREA_INDEX + 1, buttonLeft, buttonTop, maxWinMenuWidth, menuButton.frameHeight);
                    int repeat = maxWinMenuWidth / menuButton.frameWidth + maxWinMenuWidth;
                    for (int k = 0; k < repeat; k++) {
                        menuButton.drawPhase(buffer, buttonLeft, buttonTop, 1, Window.COMMON_CLIPREGION_AREA_INDEX + 1);
                        buttonLeft += menuButton.frameWidth;
                    }
                } else if (colorSet[COLOR_SET_SELECTOR_COLOR_INDEX] != COLOR_SET_NO_COLOR) {
                    Sprite.setClipRegionArea(buffer, Window.COMMON_CLIPREGION_AREA_INDEX);
                    buffer.setColor(colorSet[COLOR_SET_SELECTOR_COLOR_INDEX]);
                    buffer.fillRect(innerWinXPos + ((innerWinWidth - maxWinMenuWidth) >> 1), startY, maxWinMenuWidth, fontHeight);
                }
            }
            xTemp = startX;
            // Right alignment ends the line at maxTextWidth, and center alignment splits the spare
            // width; any other value starts at startX.
            switch (this.textAlignment) {
                case TEXT_ALIGNMENT_RIGHT:
                    xTemp = startX + (maxTextWidth - curWidthPx);
                    break;
                case TEXT_ALIGNMENT_CENTER:
                    xTemp = startX + ((maxTextWidth - curWidthPx) >> 1);
                    break;
            }
            this.currentInnerWinXpos = xTemp;
            yTemp = startY;
            int xsp = Window.SPRITE_ALIGNMENT_INLINE;
            for (int i1 = curLineStartPos; i1 < curLineStopPosition; i1++) {
                char curChar = this.textContent.charAt(i1);
                if (curChar == Window.CONTROL_SYMBOL) {
                    char commandSym = this.textContent.charAt(i1 + 1);
                    // Font 999 returns to the window font and the line's top. Otherwise CENTER
                    // moves yTemp so that the new font's box, measured by getSpriteInfo(5, 34) and
                    // getSpriteInfo(7, 34), is centered on the old one's, and BOTTOM_LINE keeps
                    // the sum of those two values level. Any other alignment value changes neither
                    // the font nor yTemp.
                    if (commandSym == 'F') {
                        int fontId = gameMainRef.coreRef.convertStringToNumber(this.textContent, i1 + 2, 3);
                        if (fontId == 999) {
                            currentFont = this.windowFont;
                            yTemp = startY;
                        } else {
                            int fontAlign = gameMainRef.coreRef.convertStringToNumber(this.textContent, i1 + 5, 2);
                            if (fontAlign == CHANGE_FONT_V_ALIGN_CENTER) {
                                curRealHeight = currentFont.getSpriteInfo(7, 34);
                                yTemp = startY + currentFont.getSpriteInfo(5, 34);
                                currentFont = gameMainRef.winRasterFontSet[fontId];
                                yTemp = yTemp - currentFont.getSpriteInfo(5, 34) + ((curRealHeight - currentFont.getSpriteInfo(7, 34)) >> 1);
                            } else if (fontAlign == CHANGE_FONT_V_ALIGN_BOTTOM_LINE) {
                                int bottomOffset = currentFont.getSpriteInfo(7, 34) + currentFont.getSpriteInfo(5, 34);
                                currentFont = gameMainRef.winRasterFontSet[fontId];
                                yTemp = yTemp + bottomOffset - (currentFont.getSpriteInfo(7, 34) + currentFont.getSpriteInfo(5, 34));
                            }
                        }
                    } else if (commandSym == 'P') {
                        int inlineSprite = gameMainRef.coreRef.convertStringToNumber(this.textContent, i1 + 2, 3);
                        int option = gameMainRef.coreRef.convertStringToNumber(this.textContent, i1 + 5, 2);
                        int inLineSpritePhase = gameMainRef.coreRef.convertStringToNumber(this.textContent, i1 + 7, 2);

                        Sprite sp2draw = gameMainRef.mainSprites[inlineSprite];
                        if (sp2draw != null) {
                            // Option bits 0, 2 and 1, tested in that order, pin the sprite to the
                            // left edge, the center or the right edge of the text width. Once set,
                            // xsp keeps that x for later P sprites on the same line, and pinned
                            // sprites do not move the text cursor.
                            if ((option & (1 << 0)) == (1 << 0)) {
                                xsp = startX;
                            } else if ((option & (1 << 2)) == (1 << 2)) {
                                xsp = startX + ((maxTextWidth - sp2draw.frameWidth) >> 1);
                            } else if ((option & (1 << 1)) == (1 << 1)) {
                                xsp = startX + (maxTextWidth - sp2draw.frameWidth);
                            }

                            // Bit 3 advances the animation and writes the new two-digit phase back
                            // into the text at +7, so the next draw continues from it.
                            if ((option & (1 << 3)) == (1 << 3)) {
                                inLineSpritePhase = sp2draw.animSpriteMulti(inLineSpritePhase, 1);
                                gameMainRef.coreRef.convertNumberToString(this.textContent, inLineSpritePhase, i1 + 7, 2);
                            }
                            // The sprite is centered vertically on the text line: a 30-pixel
                            // sprite with fontHeight 14 is drawn 8 pixels above startY.
                            sp2draw.drawPhaseByDirection(buffer, (xsp != Window.SPRITE_ALIGNMENT_INLINE) ? xsp : xTemp, startY - (sp2draw.frameHeight - fontHeight) / 2, inLineSpritePhase, ACTION_DIRECTION_DEFAULT, Window.COMMON_CLIPREGION_AREA_INDEX);
                            if (xsp == Window.SPRITE_ALIGNMENT_INLINE) {
                                xTemp += sp2draw.frameWidth;
                            }
                        }
                    } else if (commandSym == 'R' || commandSym == 'O') {
                        if (commandSym == 'O') {
                            int optionIndexId = gameMainRef.coreRef.convertStringToNumber(this.textContent, i1 + 2, 3);
                            int contentIndex = gameMainRef.optionsData[optionIndexId][0] + 1;
                            replaceString = gameMainRef.textItems[gameMainRef.optionsData[optionIndexId][contentIndex]];
                        } else {
                            int wordIndexId = gameMainRef.coreRef.convertStringToNumber(this.textContent, i1 + 2, 3);
                            replaceString = gameMainRef.textItems[wordIndexId];
                        }
                        // Replacement text is drawn glyph by glyph; each glyph is shifted left by
                        // the font's getSpriteInfo(3, frame) value, and the cursor advances by its
                        // getSpriteInfo(6, frame) value. An O sequence shows its current choice.
                        for (int k = 0; k < replaceString.length(); k++) {
                            curChar = replaceString.charAt(k);
                            curFrameIndex = (char) (curChar & 0xFF) - 32;
                            currentFont.drawPhase(buffer, xTemp - currentFont.getSpriteInfo(3, curFrameIndex), yTemp, curFrameIndex, Window.COMMON_CLIPREGION_AREA_INDEX);
                            xTemp += currentFont.getSpriteInfo(6, curFrameIndex);
                        }
                    } else if (commandSym == 'I') {
                        int optionIndexId = gameMainRef.coreRef.convertStringToNumber(this.textContent, i1 + 2, 3);
                        int contentIndex = gameMainRef.optionsData[optionIndexId][0] + 1;
                        int inlineSprite = (gameMainRef.optionsData[optionIndexId][contentIndex] >> 16) & 0xFFFF;
                        int inLineSpritePhase = (gameMainRef.optionsData[optionIndexId][contentIndex]) & 0xFFFF;
                        Sprite sp2draw = gameMainRef.mainSprites[inlineSprite];
                        if (sp2draw != null) {
                            sp2draw.drawPhaseByDirection(buffer, xTemp, startY - (sp2draw.frameHeight - fontHeight) / 2, inLineSpritePhase, ACTION_DIRECTION_DEFAULT, Window.COMMON_CLIPREGION_AREA_INDEX);
                            xTemp += sp2draw.frameWidth;
                        }
                    }
                    i1 += CONTROL_SEQUENCE_LENGTH - 1;
                } else {
                    curFrameIndex = (char) (curChar & 0xFF) - 32;
                    currentFont.drawPhase(buffer, xTemp - currentFont.getSpriteInfo(3, curFrameIndex), yTemp, curFrameIndex, Window.COMMON_CLIPREGION_AREA_INDEX);
                    xTemp += getCharWidth(curChar, currentFont);
                }
            }
            // Advances by the same line height processWindow uses for menu hit tests.
            startY += fontHeight + (proceedControlSequence(lineIndex, 0, true) ? interLineGap : 0);
        }
        return startY;
    }

    /**
     * Paints the window in layers: optional screen background, custom elements before, window fill
     * or background tiles, avatar, frame bars, corners, scroll bar, text, soft-key icons and
     * custom elements after. Nothing is drawn while the window is inactive.
     */
    public void drawWindow(TrantorGraphics graphicContext) {
        if (!isActive) {
            return;
        }
        // DRAW_ONCE draws now and becomes ALREADY_DRAWN; ALREADY_DRAWN returns early unless
        // gameMainRef.restoreScreen asks for a redraw.
        if (windowRefreshType == REFRESH_TYPE_DRAW_ONCE || windowRefreshType == REFRESH_TYPE_ALREADY_DRAWN) {
            if (gameMainRef.restoreScreen || windowRefreshType == REFRESH_TYPE_DRAW_ONCE) {
                windowRefreshType = REFRESH_TYPE_ALREADY_DRAWN;
            } else {
                return;
            }
        }

        // Only REFRESH_TYPE_ALL_SCREEN clears the screen, with the tiled background when there is
        // one and black otherwise. Once a draw-once window has switched to ALREADY_DRAWN, it does
        // not clear the screen.
        if (windowRefreshType == REFRESH_TYPE_ALL_SCREEN) {
            if (this.screenBackGround != null) {
                for (int y = 0; y < inBgPieceScreenHeight; y++) {
                    for (int x = 0; x < inBgPieceScreenWidth; x++) {
                        screenBackGround.draw(graphicContext, screenBackGround.frameWidth * x, screenBackGround.frameHeight * y, 0);
                    }
                }
            }
            else {
                Sprite.setClipRegionArea(graphicContext, 0);
                graphicContext.setColor(0x0);
                graphicContext.fillRect(0,0, gameMainRef.deviceScreenWidth, gameMainRef.deviceScreenHeight);
            }
        }
        gameMainRef.drawWindowCustomElementsBefore(this, graphicContext);
        // DRAW_ONLY_ICONS skips everything up to the icons.
        if (windowRefreshType != REF_TYPE_DRAW_ONLY_ICONS) {
            Sprite.initClipRegionArea(Window.COMMON_CLIPREGION_AREA_INDEX, this.winXPos, this.winYPos, winWidthPx, winHeightPx);
            if (this.windowBackGround != null) {
                Sprite.initClipRegionArea(Window.COMMON_CLIPREGION_AREA_INDEX + 1, this.winXPos + this.winLayoutProps[Window.WINDOW_BORDER_X_INDEX], this.winYPos + this.winLayoutProps[Window.WINDOW_BORDER_Y_INDEX], this.winWidthPx - winLayoutProps[Window.WINDOW_BORDER_X_INDEX] * 2, this.winHeightPx - winLayoutProps[Window.WINDOW_BORDER_Y_INDEX] * 2);
                for (int y = 0; y < inBgPieceWindowHeight; y++) {
                    for (int x = 0; x < inBgPieceWindowWidth; x++) {
                        windowBackGround.draw(graphicContext, this.winXPos + this.winLayoutProps[Window.WINDOW_BORDER_X_INDEX] + windowBackGround.frameWidth * x, this.winYPos + this.winLayoutProps[Window.WINDOW_BORDER_Y_INDEX] + windowBackGround.frameHeight * y, Window.COMMON_CLIPREGION_AREA_INDEX + 1);
                    }
                }
            }
            else if (colorSet[COLOR_SET_FILL_COLOR_INDEX] != COLOR_SET_NO_COLOR) {
                Sprite.setClipRegionArea(graphicContext, Window.COMMON_CLIPREGION_AREA_INDEX);
                graphicContext.setColor(colorSet[COLOR_SET_FILL_COLOR_INDEX]);
                graphicContext.fillRect(this.winXPos + this.winLayoutProps[Window.WINDOW_BORDER_X_INDEX], this.winYPos + this.winLayoutProps[Window.WINDOW_BORDER_Y_INDEX], winWidthPx - winLayoutProps[Window.WINDOW_BORDER_X_INDEX] * 2, this.winHeightPx - winLayoutProps[Window.WINDOW_BORDER_Y_INDEX] * 2);
            }

            // Avatar x: left alignment uses the inner left edge; otherwise it is the inner right
            // edge minus the avatar's getSpriteInfo(6) value, and minus half a margin when the
            // scroll bar shows. Both cases subtract its getSpriteInfo(3) value. The avatar is
            // centered vertically in the inner area.
            if (dialogueAvatarIcon != null) {
                Sprite.initClipRegionArea(Window.COMMON_CLIPREGION_AREA_INDEX, this.winXPos, this.winYPos, winWidthPx, winHeightPx);
                int dialogueAvatarIconPosX = (dialogueAvatarIconAlignment == Window.AVATAR_ICON_ALIGN_LEFT ?
                        innerWinXPos : innerWinXPos + innerWinWidth - dialogueAvatarIcon.getSpriteInfo(6, dialogueAvatarIcon.getCurrentPhase()) - (isScrollBarVisible ? winLayoutProps[Window.WINDOW_MARGIN_X_INDEX] / 2 : 0)) -
                        dialogueAvatarIcon.getSpriteInfo(3, dialogueAvatarIcon.getCurrentPhase());
                int dialogueAvatarIconPosY = innerWinYPos + ((innerWinHeight - dialogueAvatarIcon.frameHeight) >> 1);
                dialogueAvatarIcon.draw(graphicContext, dialogueAvatarIconPosX, dialogueAvatarIconPosY, Window.COMMON_CLIPREGION_AREA_INDEX);
                if (isDialogueAvatarIconAnimated) {
                    dialogueAvatarIcon.animSprite(1);
                }
            }

            // Bars with more than three frames are tiled from the center outward, as with the
            // selector, using frames 0 to 2 on the top edge and 3 to 5 on the bottom. Other bars
            // repeat menuBarRepeatCountX tiles starting after the top-left corner, frame 0 on top
            // and frame 1 at the bottom.
            if (horizontalBar != null) {
                Sprite.initClipRegionArea(Window.COMMON_CLIPREGION_AREA_INDEX, this.winXPos + this.winLayoutProps[Window.WINDOW_BORDER_X_INDEX], 0, this.winWidthPx - this.winLayoutProps[Window.WINDOW_BORDER_X_INDEX] * 2, gameMainRef.deviceScreenHeight);
                if (horizontalBar.getLastFrameIndex() > 2) {
                    int xPos = this.winXPos + (winWidthPx >> 1) - (horizontalBar.frameWidth >> 1);
                    horizontalBar.drawPhase(graphicContext, xPos, this.winYPos, 1, Window.COMMON_CLIPREGION_AREA_INDEX);
                    horizontalBar.drawPhase(graphicContext, xPos, this.winYPos + winHeightPx - this.winLayoutProps[Window.WINDOW_BORDER_Y_INDEX], 4, Window.COMMON_CLIPREGION_AREA_INDEX);

                    int pairIndex = 0;
                    while (xPos > this.winXPos) {
                        xPos -= horizontalBar.frameWidth;
                        horizontalBar.drawPhase(graphicContext, xPos, this.winYPos, 0, Window.COMMON_CLIPREGION_AREA_INDEX);
                        horizontalBar.drawPhase(graphicContext, xPos + horizontalBar.frameWidth * (pairIndex * 2 + 2), this.winYPos, 2, Window.COMMON_CLIPREGION_AREA_INDEX);
                        horizontalBar.drawPhase(graphicContext, xPos, this.winYPos + winHeightPx - this.winLayoutProps[Window.WINDOW_BORDER_Y_INDEX], 3, Window.COMMON_CLIPREGION_AREA_INDEX);
                        horizontalBar.drawPhase(graphicContext, xPos + horizontalBar.frameWidth * (pairIndex * 2 + 2), this.winYPos + winHeightPx - this.winLayoutProps[Window.WINDOW_BORDER_Y_INDEX], 5, Window.COMMON_CLIPREGION_AREA_INDEX);
                        pairIndex++;
                    }
                } else {
                    int xPos = this.winXPos + (cornerSet.frameWidth - cornerSet.getSpriteInfo(100, 0));
                    for (int repeatIndex = 0; repeatIndex < menuBarRepeatCountX; repeatIndex++) {
                        horizontalBar.drawPhase(graphicContext, xPos, this.winYPos, 0, Window.COMMON_CLIPREGION_AREA_INDEX);
                        horizontalBar.drawPhase(graphicContext, xPos, this.winYPos + winHeightPx - this.winLayoutProps[Window.WINDOW_BORDER_Y_INDEX], 1, Window.COMMON_CLIPREGION_AREA_INDEX);
                        xPos += horizontalBar.frameWidth;
                    }
                }
            }
            // Same scheme for the left and right edges, with the vertical bar and
            // menuBarRepeatCountY.
            if (verticalBar != null) {
                Sprite.initClipRegionArea(Window.COMMON_CLIPREGION_AREA_INDEX, 0, this.winYPos + this.winLayoutProps[Window.WINDOW_BORDER_Y_INDEX], gameMainRef.deviceScreenWidth, winHeightPx - this.winLayoutProps[Window.WINDOW_BORDER_Y_INDEX] * 2);
                if (verticalBar.getLastFrameIndex() > 2) {
                    int yPos = this.winYPos + (winHeightPx >> 1) - (verticalBar.frameHeight >> 1);
                    verticalBar.drawPhase(graphicContext, this.winXPos, yPos, 1, Window.COMMON_CLIPREGION_AREA_INDEX);
                    verticalBar.drawPhase(graphicContext, this.winXPos + winWidthPx - this.winLayoutProps[Window.WINDOW_BORDER_X_INDEX], yPos, 4, Window.COMMON_CLIPREGION_AREA_INDEX);

                    int pairIndex = 0;
                    while (yPos > this.winYPos) {
                        yPos -= verticalBar.frameHeight;
                        verticalBar.drawPhase(graphicContext, this.winXPos, yPos, 0, Window.COMMON_CLIPREGION_AREA_INDEX);
                        verticalBar.drawPhase(graphicContext, this.winXPos, yPos + verticalBar.frameHeight * (pairIndex * 2 + 2), 2, Window.COMMON_CLIPREGION_AREA_INDEX);
                        verticalBar.drawPhase(graphicContext, this.winXPos + winWidthPx - this.winLayoutProps[Window.WINDOW_BORDER_X_INDEX], yPos, 3, Window.COMMON_CLIPREGION_AREA_INDEX);
                        verticalBar.drawPhase(graphicContext, this.winXPos + winWidthPx - this.winLayoutProps[Window.WINDOW_BORDER_X_INDEX], yPos + verticalBar.frameHeight * (pairIndex * 2 + 2), 5, Window.COMMON_CLIPREGION_AREA_INDEX);
                        pairIndex++;
                    }
                } else {
                    int yPos = this.winYPos + (cornerSet.frameHeight - cornerSet.getSpriteInfo(101, 0));
                    for (int repeatIndex = 0; repeatIndex < menuBarRepeatCountY; repeatIndex++) {
                        verticalBar.drawPhase(graphicContext, this.winXPos, yPos, 0, Window.COMMON_CLIPREGION_AREA_INDEX);
                        verticalBar.drawPhase(graphicContext, this.winXPos + winWidthPx - this.winLayoutProps[Window.WINDOW_BORDER_X_INDEX], yPos, 1, Window.COMMON_CLIPREGION_AREA_INDEX);
                        yPos += verticalBar.frameHeight;
                    }
                }
            }

            // Corners are drawn over the bars: frames 0 to 3 for top-left, top-right, bottom-left
            // and bottom-right, with clip slot 0.
            if (cornerSet != null) {
                cornerSet.drawPhase(graphicContext, this.winXPos, this.winYPos, 0, 0);
                cornerSet.drawPhase(graphicContext, this.winXPos + winWidthPx - this.winLayoutProps[Window.WINDOW_BORDER_X_INDEX], this.winYPos, 1, 0);
                cornerSet.drawPhase(graphicContext, this.winXPos, this.winYPos + winHeightPx - this.winLayoutProps[Window.WINDOW_BORDER_Y_INDEX], 2, 0);
                cornerSet.drawPhase(graphicContext, this.winXPos + winWidthPx - this.winLayoutProps[Window.WINDOW_BORDER_X_INDEX], this.winYPos + winHeightPx - this.winLayoutProps[Window.WINDOW_BORDER_Y_INDEX], 3, 0);
            }

            // Draws the scroll track outline and the thumb in the scroller color, or the thumb in
            // the drag color while it is dragged or touched, with the clip reset to the whole
            // screen.
            if (this.windowType != WINDOW_TYPE_EMPTY && isScrollBarVisible) {
                graphicContext.setClip(0, 0, gameMainRef.deviceScreenWidth, gameMainRef.deviceScreenHeight);
                graphicContext.setColor(colorSet[COLOR_SET_SCROLLER_COLOR_INDEX]);
                graphicContext.drawRect(scrollBarLeftPx, innerWinYPos, scrollBarWidthPx, innerWinHeight - 1);
                if (gameMainRef.dragModeActive || isScrollBarPageTouched) {
                    graphicContext.setColor(colorSet[COLOR_SET_DRAG_SCROLLER_COLOR_INDEX]);
                }
                graphicContext.fillRect(scrollBarLeftPx, scrollBarPageTopPx, scrollBarWidthPx, scrollBarPageHeightPx);
            }
            // Text is clipped to the inner area.
            Sprite.initClipRegionArea(Window.COMMON_CLIPREGION_AREA_INDEX, innerWinXPos, innerWinYPos, innerWinWidth, innerWinHeight);
            if (windowType != WINDOW_TYPE_EMPTY) {
                drawMultiLineString(graphicContext);
            }
        }
        // An icon is drawn only for a side that is set and enabled, using column 0 as the frame.
        if (leftSoftKeyIcon >= 0 && leftSoftKeyIconIsActive) {
            controlIcons.drawPhase(graphicContext, iconLeftX, iconY, gameMainRef.softKeyIconsPropSet[leftSoftKeyIcon][0], -1);
        }
        if (rightSoftKeyIcon >= 0 && rightSoftKeyIconIsActive) {
            controlIcons.drawPhase(graphicContext, iconRightX, iconY, gameMainRef.softKeyIconsPropSet[rightSoftKeyIcon][0], -1);
        }
        gameMainRef.drawWindowCustomElementsAfter(this, graphicContext);
    }

    /**
     * Enables or disables one side's soft key, for drawing and for touch and key handling, until
     * the next initWindow reloads the state from column 4. Other positions are ignored.
     */
    public void setIconState(int iconPosition, int iconState) {

        if(iconPosition == ICON_ON_LEFT_SIDE) {
            leftSoftKeyIconIsActive = (iconState == ICON_ENABLED);
        }
        else if(iconPosition == ICON_ON_RIGHT_SIDE) {
            rightSoftKeyIconIsActive = (iconState == ICON_ENABLED);
        }
    }

    /**
     * Width a character adds to a line: the font's frameWidth in UTF mode, otherwise the
     * getSpriteInfo(6) value of frame char minus 32, so 'A' (65) reads frame 33. Only the low 8
     * bits of the char are used.
     */
    private int getCharWidth(char curChar, Sprite currentFont) {
        int curFrameIndex;
        int curCharWidth;
        if (this.winLayoutProps[UTF_MODE_PERMISSON_INDEX] == 1) {
            curCharWidth = currentFont.frameWidth;
        } else {
            curFrameIndex = (char) (curChar & 0xFF) - 32;
            curCharWidth = currentFont.getSpriteInfo(6, curFrameIndex);
        }
        return curCharWidth;
    }

    /**
     * Decides whether a control sequence and the rest of its line are shown. The flag index is the
     * two digits at +10, looked up in gameMainRef.hiddenLineData, so a 'G' sequence with index 07
     * shows only while entry 7 is nonzero.
     */
    private boolean getVisibility(StringBuffer textContent, int index) {
        boolean visible;
        char visibilityType  = textContent.charAt(index + CONTROL_SEQUENCE_LENGTH - 3); // 'V' = always visible; 'G' = visible only while the hidden flag is set, other types only while it is clear
        if (visibilityType != 'V') {
            int hiddenFlag = gameMainRef.coreRef.convertStringToNumber(textContent, index + CONTROL_SEQUENCE_LENGTH - 2, 2);
            hiddenFlag = gameMainRef.hiddenLineData[hiddenFlag];
            visible = (hiddenFlag == 0 ? visibilityType != 'G' : visibilityType == 'G');
        } else {
            visible = true;
        }
        return visible;
    }
}
