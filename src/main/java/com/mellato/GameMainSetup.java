/*
 * Holds the game's shared configuration and run-time state: integer codes for cells, stones,
 * bonuses, resources, strings, windows, actions and touch buttons, plus the instance fields that
 * menus, input handling and the board read and write. Screen-dependent metrics are static fields
 * that hold 0 until init assigns them. preInit caches the Core, GameMainFunc, OnlineScore and
 * GameMainCanvas singletons and asks Sprite for six clip region areas. init picks a size band from
 * deviceScreenWidth, fills stone size, asset paths and window metrics, then calls initLayout,
 * which centres the 9 by 9 field and resolves window layout values from those sizes.
 */
package com.mellato;

import android.graphics.Canvas;

import com.mellato.core.Core;
import com.mellato.core.GameMainCanvas;
import com.mellato.core.OnlineScore;
import com.mellato.core.Sound;
import com.mellato.core.Sprite;
import com.mellato.core.Window;
import com.mellato.core.Wrappers.TrantorGraphics;
import com.mellato.core.Wrappers.TrantorImage;

public class GameMainSetup 
{
	public static final String GAME_STATE_RECORD_STORE_NAME = "GAMESTATE_";
	public static final int GAME_STATE_RECORD_STORE_SIZE = 39;
	public static final String PROFILES_RECORD_STORE_NAME = "PROFILES";
	public static final int PROFILE_RECORD_STORE_SIZE = 42;
	public static final int MELLATO_GAME_ID = 5;
	
	public static final String[] SPLASH_FILES = new String[] {
		"/tgl.png"
	};
	
	public static final int[] SPLASH_BACKGROUND_COLORS = new int[] {
		0x000000, 0x000000
	};
	
	public static final long SPLASH_TIME_LIMIT = 1500L;
	
	/**
	 * Static and non-final: init writes 44, 34 or 22 depending on the width band, and they read 0
	 * before that. Instance fields such as MIN_VECTOR_LENGTH copy the value that is current when a
	 * GameMainSetup is constructed.
	 */
	public static int STONE_WIDTH;
	public static int STONE_HEIGHT;
		
	public static final int RES_LOADING_TYPE_STANDART = 0;
	public static final int RES_LOADING_TYPE_MUSIC = 1;

	public static final int NOT_USED = 0;
	/**
	 * -999999 is also the starting value of the pointer, tap, vector and vectorStartTime fields
	 * further down.
	 */
	public static final int NO_DATA = -999999;
	public static final int DEFAULT_CLEAR_SCREEN_COLOR = 0x000000;
	
	public static final int GRID_SYMBOLS_IN_ROW = 6;
	
	public static final int SYMBOLx1 = 1;
	public static final int SYMBOLx2 = 2;
	public static final int SYMBOLx3 = 3;
	public static final int SYMBOLx4 = 4;
	public static final int SYMBOLx5 = 5;
	public static final int SYMBOLx6 = 6;
	public static final int SYMBOLx7 = 7;
	public static final int SYMBOLx8 = 8;
	
	public static final int FONT_ID_BIG = 0;
	public static final int FONT_ID_SMALL = 1;
	public static final int FONT_ID_MAGIC_SHOP = 2;
	public static final int FONT_ID_SCORE_BIG_DIGITAL = 3;
	
	public static final int LANGUAGE_ID_EN = 0;
	public static final int LANGUAGE_ID_RU = 1;
	public static final int LANGUAGE_ID_DE = 2;
	public static final int LANGUAGE_ID_FR = 3;
	public static final int LANGUAGE_ID_ES = 4;
	
	public static final int LANGUAGE_ID_IT = 5;
	public static final int LANGUAGE_ID_CZ = 6;
	public static final int TOTAL_LANGUAGES = 6;
	public static final int LANGUAGE_ID_DEFAULT = LANGUAGE_ID_EN;

	public static String MORE_GAMES_LINK = "https://market.android.com/developer?pub=SampleDeveloper";
        
	/**
	 * Both buffers hold the same 42 characters in the same order, 26 letters followed by 16 other
	 * symbols, so a position names the same symbol in either case and only the letters differ. 42
	 * divides evenly by GRID_SYMBOLS_IN_ROW, 6, into seven rows.
	 */
	public static final StringBuffer SYMBOL_DATA_LOWER_CASE = new StringBuffer("abcdefghijklmnopqrstuvwxyz_.$-0123456789\\[");
	public static final StringBuffer SYMBOL_DATA_UPPER_CASE = new StringBuffer("ABCDEFGHIJKLMNOPQRSTUVWXYZ_.$-0123456789\\[");
	
	/**
	 * Gestures use -100 while tap and virtual keyboard use 0 and 1; gameControlTouchMode starts at
	 * 0, the tap value.
	 */
	public static final int TOUCH_MODE_GESTURES = -100;
	public static final int TOUCH_MODE_TAP = 0;
	public static final int TOUCH_MODE_VIRTUAL_KEYBOARD = 1;
	public static final int MAGIC_MARKER_MULTI_ROTATE_COUNTER = -100;
        
	public static final int MAP_SPRITE_SCREEN_ROW_STEP = 10;
	
	public static final int STONE_SPRITE_INDEX = 2;
	public static int ICON_CORNER_OFFSET;
	public static int ICON_CORNER_OFFSET_SHOP;
	
	public static final int ZERO_CONSTANT = 0;
	public static final int NEG_CONSTANT = -1;

	/**
	 * Slot indices inside one cell's int array in GameField. The named slots are 3 and 5 to 17,
	 * declared out of numeric order (STONE_INDEX is 15, COMMON_FLAG 14). SCORE_MULTIPLIER, 17, is
	 * the highest and still fits SINGLE_CELL_ARRAY_LENGTH, along with BONUS_TYPE_INDEX at 16.
	 */
	public static final int CELL_STATUS = 5;
	public static final int DRAW_X = 6;
	public static final int DRAW_Y = 7;
	public static final int FALL_THROW_FLAG = 8;
	public static final int BLOCKED_X_MARKER = 9;
	public static final int BLOCKED_Y_MARKER = 10;
	public static final int BLOCKED_X_MARKER_2 = 11;
	public static final int BLOCKED_Y_MARKER_2 = 12;
	public static final int MULTI_ROTATE_COUNTER = 13;
	public static final int STONE_INDEX = 15;
	public static final int COMMON_FLAG = 14;
	public static final int COMMON_FLAG_CELL_SCORE_X_2 = 2;
	public static final int COMMON_FLAG_CELL_SCORE_X_4 = 4;
	public static final int CURRENT_ANIM_PHASE = 3;
        public static final int SCORE_MULTIPLIER = 17;

	
	public static final int POS_X = 0;
	public static final int POS_Y = 1;
	
	/**
	 * Each status is a distinct power of two from 1 to 512, so statuses can be tested or combined
	 * bitwise within one int; for example empty and block together would be 1 | 8 = 9.
	 * SEARCH_STONE_COMPARE_BIT_FIELD names a bit-field comparison mode for values like these.
	 */
	public static final int STATUS_EMPTY_CELL = 1;
	public static final int STATUS_STATIC_ACTIVE_CELL = 2;
	public static final int STATUS_IN_FALL_CELL = 4;
	public static final int STATUS_BLOCK_CELL = 8;
	public static final int STATUS_DISAPPEARING_CELL = 16;
	public static final int STATUS_IN_ROTATE_CELL = 32;
	public static final int STATUS_NOT_LINKED_FALLING_CELL = 64;
	public static final int STATUS_WALL_CELL = 128;
	public static final int STATUS_CHAIN_LOCKED_CELL = 256;
	public static final int STATUS_CHAIN_UNLOCKED_CELL = 512;
	
	
	/**
	 * Stone types 1 to 8 are one more than the matching STONE_INDEX_* and RES_*_STONE values 0 to
	 * 7: ruby is type 2, stone index 1 and resource 1. No constant here takes the value 10; the
	 * wall is 12.
	 */
	public static final int CELL_TYPE_EMPTY = 0;
	public static final int CELL_TYPE_DIAMOND_STONE = 1;
	public static final int CELL_TYPE_RUBY_STONE = 2;
	public static final int CELL_TYPE_EMERALD_STONE = 3;
	public static final int CELL_TYPE_SAPPHIRE_STONE = 4;
	public static final int CELL_TYPE_OPAL_STONE = 5;
	public static final int CELL_TYPE_AMETHYST_STONE = 6;
	public static final int CELL_TYPE_AQUAMARINE_STONE = 7;
	public static final int CELL_TYPE_GRANITE_STONE = 8;
	public static final int CELL_TYPE_RANDOM_STONE = 9;
	public static final int CELL_TYPE_COLOR_FILLED_CELL = 11;
	public static final int CELL_TYPE_WALL = 12;
	
	public static final int BONUS_ON_MAP_INDEX_OFFSET = 30;
	public static final int CHAINED_ON_MAP_INDEX_OFFSET = 20;
        
        public static final int SHOW_AD_DOWNLOAD_AD = 1;
        public static final int SHOW_AD_PREPARE_AD_SCREEN = 2;
        public static final int SHOW_AD_CLICK_AD = 3;
        public static final int SHOW_AD_REQUEST_AD = 0;
        public static final int SHOW_AD_SKIP_AD = 4;
        public static final int SHOW_AD_AFTER_SHOW = 999;
	
	/**
	 * Game type codes 0 to 2 line up with the three slots of topUnlockedLevel, startLevel and
	 * highScores.
	 */
	public static final int GAME_TYPE_DEATH_RACE = 2;
	public static final int GAME_TYPE_TIME_CHALLENGE = 1;
	public static final int GAME_TYPE_FACE_TO_FACE = 0; 
	
	/**
	 * Bonus codes run from 0 to 10, with -1 set aside as BONUS_TYPE_RANDOM_BONUS.
	 */
	public static final int	BONUS_TYPE_NO_BONUS = 0;
	
	public static final int BONUS_TYPE_DIAMOND_BLENDE = 1;
	public static final int BONUS_TYPE_CLOCK = 2;
	public static final int BONUS_TYPE_CRYSTAL = 3;
	
	public static final int BONUS_TYPE_DYNAMITE_STICK = 4;
	public static final int BONUS_TYPE_EXPLOSION = 5;
	
	public static final int BONUS_TYPE_STONE_FLAKE = 6;
	
	public static final int BONUS_TYPE_MULT_X_5 = 7;
	public static final int BONUS_TYPE_MULT_X_10 = 8;
	
	public static final int BONUS_TYPE_SELF_DESCTRUCT_BOMB = 9;
	public static final int BONUS_TYPE_EMPTY_SLOT = 10;
	
	public static final int BONUS_TYPE_RANDOM_BONUS = -1;
	
	public static final int BONUS_TYPE_INDEX = 16;
	
	public static final int SELF_DESTRUCT_BOMB_APPEAR_INTERVAL = 17;
	public static final int SELF_DESTRUCT_BOMB_COUNTDOWN = 300;
	public static final int SELF_DESTRUCT_BOMB_TO_DIE = 5;
	public static final int SELF_DESTRUCT_STONES_2_COMPLETE_ADD = 3;
	
	public static final int ARR_MAPPING_LEVEL_DATA = 2;
	
	/**
	 * Set by init: SCREEN_WIDTH and SCREEN_HEIGHT copy the device size, except that the 320 to 479
	 * band forces SCREEN_WIDTH to 360 while deviceScreenWidth keeps the real width. SHOP_WIDTH is
	 * 280 in the widest band and 150 in the two narrower ones.
	 */
	public static int SCREEN_WIDTH;
	public static int SCREEN_HEIGHT;
	public static int SHOP_WIDTH;
	
	//WINDOW SELECTOR OFFSETS
	public static int SELECTOR_OUTWINDOW_OFFSET_SHOP;
	public static int WINDOW_FRAME_WIDTH_SHOP;
	public static int WINDOW_FRAME_HEIGHT_SHOP;
	public static int WINDOW_INNER_OFFSET_WIDTH_SHOP;
	public static int WINDOW_INNER_OFFSET_HEIGHT_SHOP;
	public static int WINDOW_SCRL_RIGHT_SIDE_OFF_SHOP;
	public static int SELECTOR_X_CORRECTION_SHOP;	
	public static int SELECTOR_Y_CORRECTION_SHOP;
		
	public static int SELECTOR_OUTWINDOW_OFFSET;
	public static int WINDOW_FRAME_WIDTH;
	public static int WINDOW_FRAME_HEIGHT;
	public static int WINDOW_INNER_OFFSET_WIDTH;
	public static int WINDOW_INNER_OFFSET_HEIGHT;
	public static int WINDOW_INTER_LINE_GAP;
	public static int SELECTOR_X_CORRECTION;
	public static int SELECTOR_Y_CORRECTION;
	
	public static int BACKSPOT_X_OFFSET;
	public static int BACKSPOT_Y_OFFSET;
	
	/**
	 * With 81 cells of 18 ints each, GameField holds 1458 ints in total.
	 */
	public static final int SINGLE_CELL_ARRAY_LENGTH = 18;
	
	public static final int TIME_TURN_SPRITE_INNER_REGION = 3;
	
	/**
	 * Indices into the clip region areas that preInit asks Sprite to create, six in all.
	 * initLayout sets areas 0, 1 and 2; nothing here sets 4 or 5, and no constant names 3.
	 */
	public static final int DEFAULT_FULL_SCREEN_AREA_INDEX = 0;
	public static final int GAME_FIELD_CLIPREGION_AREA_INDEX = 1;
	public static final int GAME_FIELD_PARTICLES_AREA = 2;
	
	public static final int COMMON_CLIPREGION_AREA_INDEX = 4;
	public static final int COMMON_CLIPREGION_AREA_INDEX_1 = 5;
	
	public static final int GAME_FIELD_WIDTH = 9;
	public static final int GAME_FIELD_HEIGHT = 9;
	
	public static final int SEARCH_STONE_COMPARE_BY_VALUE = 0;
	public static final int SEARCH_STONE_COMPARE_BIT_FIELD = 1;
	public static final int SEARCH_STONE_COMPARE_NOT_EQ_VALUE = 2;
	
	public static final int STONES_QUANTITY = 7;
	public static final int NUMBER_LENGTH_AUTO_DETECTION = 0;
	/**
	 * Seven stones get splinters: starting at 10 with four sprites each, the range runs from 10 to
	 * 10 + 7 × 4 − 1 = 37, which is RES_AQUAMARINE_SPLINTER_END. Granite, the eighth stone, has no
	 * splinter range here.
	 */
	public static final int SPLINTER_SPRITES_OFFSET = 10;
	public static final int SPLINTERS_SPRITES_PER_STONE = 4;
	public static final int RES_DIAMOND_STONE = 0;
	public static final int RES_RUBY_STONE = 1;
	public static final int RES_EMERALD_STONE = 2;
	public static final int RES_SAPPHIRE_STONE = 3;
	public static final int RES_OPAL_STONE = 4;
	public static final int RES_AMETHYST_STONE = 5;
	public static final int RES_AQUAMARINE_STONE = 6;
	public static final int RES_GRANITE_STONE = 7;
	public static final int RES_CHAINS = 8;
	public static final int RES_BONUS_DIAMOND_BLENDE = 9;
	public static final int RES_DIAMOND_SPLINTER_START = SPLINTER_SPRITES_OFFSET;
	public static final int RES_LIFE_HUD = 65;
	public static final int RES_MAGIC_HUD = 66;
	public static final int RES_PAUSE_MENU_ICON = 61;
	public static final int RES_MAGIC_SHOP_ITEMS = 60;
	public static final int RES_MAGIC_EXPLOSION = 59;
	
	public static final int RES_LOADING_BAR = 62;
	public static final int RES_TIMETURN_HUD = 64;
	
	public static final int STONES_SPRITES_START_INDEX = 0;												
	
	public static final int RES_EACH_STONES_TO_COMPLETE_HUD = 67;
	public static final int RES_ALL_STONES_TO_COMPLETE_HUD = RES_EACH_STONES_TO_COMPLETE_HUD + 1;
	public static final int RES_BOMB_TO_DIE_HUD = RES_EACH_STONES_TO_COMPLETE_HUD + 2;
	/**
	 * These work out to 68, 69 and 70, just below the shop window parts at 71 to 74.
	 */
	public static final int RES_AVATARS = RES_EACH_STONES_TO_COMPLETE_HUD + 3;
	
	public static final int STONE_INDEX_DIAMOND_STONE = 0;
	public static final int STONE_INDEX_RUBY_STONE = 1;
	public static final int STONE_INDEX_EMERALD_STONE = 2;
	public static final int STONE_INDEX_SAPPHIRE_STONE = 3;
	public static final int STONE_INDEX_OPAL_STONE = 4;
	public static final int STONE_INDEX_AMETHYST_STONE = 5;
	public static final int STONE_INDEX_AQUAMARINE_STONE = 6;
	public static final int STONE_INDEX_GRANITE_STONE = 7;
	/**
	 * 255, well outside the 0 to 7 stone index range.
	 */
	public static final int STONE_INDEX_WALL = 255;
	
	public static final int RES_BONUS_SMALL_BOMB = 40;
	public static final int RES_BONUS_BIG_BOMB = 41;
	public static final int RES_BONUS_STAR_BOMB = 42;
	public static final int RES_BONUS_SCORE_100 = 43;
	public static final int RES_BONUS_SCORE_1000 = 44;
	public static final int RES_BONUS_SD_BOMB = 45;
	
	/**
	 * Time and turn bonuses sit at 38 and 39, directly after the last splinter sprite at 37.
	 */
	public static final int RES_BONUS_TIME = 38;
	public static final int RES_BONUS_TURN = 39;
	public static final int RES_AQUAMARINE_SPLINTER_END = 37;
	
	public static final int RES_CURRENT_BACKGROUND = 51;
	public static final int RES_CURRENT_AROUND_SPOT = 50;
	public static final int RES_CURRENT_AROUND_CONTOUR = 49;
	public static final int RES_MAGIC_SHOP_BLUE_PEARL_BAR = 53;
	public static final int RES_MAGIC_SHOP_BLUE_PEARL = 52;
	
	/**
	 * Works out to 46, so the frame sprites follow at 47 and 48, just below the contour, spot and
	 * background at 49 to 51.
	 */
	public static final int RES_BONUS_RESERVED_1 = RES_AQUAMARINE_SPLINTER_END + 9;
	public static final int RES_FRAME_INNER = RES_BONUS_RESERVED_1 + 1;
	public static final int RES_FRAME_OUTER = RES_FRAME_INNER + 1;
	/**
	 * Window parts are placed around 80: the shop's corners, horizontal bar, vertical bar and
	 * selector take 71 to 74, and the normal window's corners, bars and selector take 80 to 83.
	 */
	public static final int RES_MAPPING_WIN_CORNERS = 80;
	public static final int RES_MAPPING_WIN_CORNERS_SHOP = RES_MAPPING_WIN_CORNERS - 9;
	public static final int RES_MAPPING_WIN_HORIZ_BAR_SHOP = RES_MAPPING_WIN_CORNERS - 8;
	public static final int RES_MAPPING_WIN_VERT_BAR_SHOP = RES_MAPPING_WIN_CORNERS - 7;
	public static final int RES_MAPPING_WIN_SELECTOR_SHOP = RES_MAPPING_WIN_CORNERS - 6;

	public static final int RES_MAPPING_WIN_HORIZONTAL_BAR = RES_MAPPING_WIN_CORNERS + 1;
	public static final int RES_MAPPING_WIN_VERTICAL_BAR = RES_MAPPING_WIN_HORIZONTAL_BAR + 1;
	public static final int RES_MAPPING_CONTROL_ICONS = RES_MAPPING_WIN_VERTICAL_BAR + 2; //84
	public static final int RES_MAPPING_WIN_SELECTOR = RES_MAPPING_WIN_VERTICAL_BAR + 1; //83
	
	/**
	 * Continues the chain: background pattern 85, big font 86, small font 87, window background 88
	 * and title logo 89, with the plus and minus icons coming out at 91 and 92.
	 */
	public static final int RES_MAPPING_BG_PATTERN = RES_MAPPING_CONTROL_ICONS + 1;
	public static final int RES_MAPPING_FONT_BIG = RES_MAPPING_BG_PATTERN + 1;
	public static final int RES_MAPPING_FONT_SMALL = RES_MAPPING_FONT_BIG + 1;
	public static final int RES_MAPPING_WIN_BG_PATTERN = RES_MAPPING_FONT_SMALL + 1;
	public static final int RES_MAPPING_TITLE_LOGO = RES_MAPPING_WIN_BG_PATTERN + 1;
	public static final int RES_MAPPING_MS_PLUS_ICON = RES_MAPPING_TITLE_LOGO + 2;
	public static final int RES_MAPPING_MS_MINUS_ICON = RES_MAPPING_TITLE_LOGO + 3;
	
	
	/**
	 * Five past the title logo, 94, after RES_TOUCH_BUTTONS_FOR_MENU at 93.
	 */
	public static final int RES_BIG_SCORE_DIGITAL_FONT = RES_MAPPING_TITLE_LOGO + 5;
	
	
	public static final int RES_STAR = 56;
	public static final int RES_STAR_1 = 57;	
	public static final int RES_STAR_2 = 58;
	public static final int RES_EXPLOSION = 54;
	public static final int RES_EXPLOSION_2 = 55;
	
	//CHECK AROUND MODES	
	public static final int CHECK_AROUND_NORMAL_MODE = 0;
	public static final int CHECK_AROUND_ADD_STONE_TEST_MODE = 1;
	public static final int CHECK_AROUND_CANON_TEST_MODE = 2;
	public static final int CHECK_AROUND_CALC_STONE_FLAKE_MODE = 3;
	
	public static final int STRING_INTER_LEVEL_WINDOW = 10;
	
	/***************	
	 * STRING OFFSETS *
	 ***************
	 * HIGH SCORE ITEM 
	 ***************/
	public static final int STRING_HIGH_SCORE_WINDOW_HEADER = 15;
	/**
	 * Several string offsets reappear as window content ids: 16 and 17 equal
	 * WIN_CONTENT_NEW_HIGH_SCORE_WINDOW and WIN_CONTENT_HIGH_SCORES_MENU, and
	 * STRING_INTER_LEVEL_WINDOW equals WIN_CONTENT_INTER_LEVEL_WINDOW, both 10.
	 */
	public static final int STRING_FLOOR_WORD = 33;
	public static final int STRING_NEW_HIGH_SCORE_WINDOW = 16;
	public static final int STRING_HIGH_SCORE_WINDOW = 17;
	public static final int STRING_SCORE_BUFFER = 18;
	public static final int STRINGS_BONUS_LIFE = 72;
	public static final int STRINGS_INSTRUCTION_PARTS_OFFSET = 75;
	public static final int STRING_GAME_OVER_WORD = 9;
	public static final int STRING_HARD_WORD = 68;
	public static final int STRING_MEDIUM_WORD = 67;
	public static final int STRING_EASY_WORD = 66;
	
	
	/*************
	 * NEXT LEVEL ITEM 
	 *************/
		
	public static final int STRING_CHAIN_OFFSET = 43;
	public static final int STRING_COMBO_OFFSET = 40;
	public static final int STRING_START_LEVEL_OFFSET = 20;
	public static final int STRING_SPELLS_OFFSET = 46;
	public static final int STRING_BLUE_PEARL_COST = 53;
	public static final int STRING_FINAL_DIALOGUE = 54;
	public static final int STRING_MAGIC_SHOP_OFFSET = 55;
	public static final int STRING_SPELL_ITEM_DESCRIPTIONS = 56;
	public static final int STRING_IN_GAME_DIALOGUES_OFFSET = 80;
	public static final int STRING_IN_GAME_TIPS_OFFSET = 100;
	public static final int STRING_GAME_TYPE_NAMES_OFFSET = 30;
	
	public static final int STRING_SHOW_FLOORS_STEP_OFFSET = 35;
	public static final int STRING_GET_READY_WORD = 34;
	

	public static final int STRING_LOSE_LIFE_WORD = 38;
	public static final int STRING_WIN_FLOOR = 39;
	
	public static final int STRING_USER_LOGIN = 114;
	public static final int STRING_USER_PASSWORD = 115;
	public static final int STRING_USER_STARS_PASSWORD = 116;
	public static final int STRING_TEXT_INPUT_CONTROL_BUFFER = 117;
	
	public static final int STRING_ONLINE_SCORE_ERRORS_OFFSET = 118;
	/**
	 * Free slot strings take the ten offsets from 104 to 113 inclusive, directly before the login
	 * strings that start at 114.
	 */
	public static final int STRING_FREE_SLOTS_START_OFFSET = 104;
	public static final int STRING_FREE_SLOTS_END_OFFSET = 113;
	public static final int STRING_ONLINE_SCORE_7_DAYS_RESULT = 131;
	public static final int STRING_ONLINE_SCORE_30_DAYS_RESULT = 132;
	public static final int STRING_ONLINE_SCORE_OVERALL_RESULT = 133;
	
	
	//textItems Buffers
	public static final int STRING_1_DIGITS_BUFFER = 69;
	public static final int STRING_2_DIGITS_BUFFER = 70;
	public static final int STRING_3_DIGITS_BUFFER = 71;

	public static final int STONES_TO_COMPLETE_SHOW_DELAY = 50;
	
	public static final int INPUT_TEXT_FONT_INDEX = 0;
	public static final int INPUT_TEXT_EDIT_USER_NAME_FIELD = 0;
	public static final int INPUT_TEXT_EDIT_PASSWORD_FIELD = 1;
	public static final int INPUT_TEXT_EDIT_CANCEL = 99;
	
	/**
	 * Hidden Game Logic Flags:
	 * 'continue' - using continue message
	 * 'more games' - using more games link
	 * */
	public static final int HIDDEN_FLAG_CONTINUE_STRING = 0;
	public static final int HIDDEN_FLAG_MORE_GAMES_STRING = 2;
	public static final int HIDDEN_FLAG_SOUND_OPTION = 1;
	public static final int HIDDEN_BONUS_TIME_SHOP = 3;
	public static final int HIDDEN_BONUS_TURN_SHOP = 4;
	public static final int HIDDEN_FLAG_TOUCH_CONTROL_MODE = 5;
	public static final int HIDDEN_FLAG_PLAYER_LOGIN = 6;
	public static final int HI_FL_LOGIN_BEFORE_SCORE_UPLOAD = 7;
	public static final int HIDDEN_FLAG_SUBMIT_RESULTS = 8;
	public static final int HF_RETURN_AFTER_ONLINE_HIGHSCORE = 9;
	public static final int HIDDEN_FLAG_MULTI_LANGUAGE = 10;
	public static final int HIDDEN_HARDWARE_BACK_BUTTON = 11;
	public static final int HIDDEN = 0;
	public static final int VISIBLE = 1;
	/**
	 * Twelve entries, one for each index from 0 to 11 among the HIDDEN_* flags above, each holding
	 * HIDDEN (0) or VISIBLE (1). HIDDEN_FLAG_SOUND_OPTION, 1, reads VISIBLE and
	 * HIDDEN_HARDWARE_BACK_BUTTON, 11, reads HIDDEN. Unlike the flag indices, the array belongs to
	 * the instance and can change at run time.
	 */
	public int[] hiddenLineData = new int[]{ 
			HIDDEN, VISIBLE, VISIBLE,
			HIDDEN, VISIBLE, VISIBLE, VISIBLE,
			HIDDEN, HIDDEN, HIDDEN, VISIBLE, HIDDEN
	};
	
	
	/****************************
	 * RESOURCE OFFSETS *
	 ****************************/
	public static final int RES_SHOW_AD_BANNER = 99;
	public static final int RES_BG_PATTERN_PALETTE_STUB = RES_MAPPING_TITLE_LOGO + 3;
	public static final int RES_BG_PATTERNS = RES_MAPPING_TITLE_LOGO + 1;
	public static final int RES_FRAME_INNER_PALETTE_STUB = RES_MAPPING_TITLE_LOGO + 2;
	public static final int RES_TOUCH_BUTTONS_FOR_MENU = RES_MAPPING_TITLE_LOGO + 4;
	
	public static final int LOWER_CASE = 0;
	public static final int UPPER_CASE = 1;	
	
	// SWITCH MENU ITEM MODE
	public static final int OPTION_SOUND = 0;
	public static final int OPTION_TIPS = 1;
	public static final int OPTION_START_LEVELS_OFFSET = 2;
	/**
	 * With spell types 0 to 6 this reaches optionsData rows 6 to 12; AMETHYST_SPELL, 5, gives row
	 * 11. The table also holds rows 13 and 14 in the same format.
	 */
	public static final int OPTION_DATA_SPELL_ARRAY_OFFSET = 6; // offset + spell type
	public static final int OPTION_DIFFICULTY = 15;
	public static final int OPTION_TOUCH_CONTROL_MODE = 16; 

	public static final int OPTION_SHOP_EVERY_LEVEL = 5;
	
	public static final int TB_STATUS_VISIBLE = 0;
	public static final int TB_STATUS_ONLY_TAP_AREA  = 1; 
	
	public static final int DIAMOND_SPELL = 0;
	public static final int RUBY_SPELL = 1;
	public static final int EMERALD_SPELL = 2;
	public static final int SAPPHIRE_SPELL = 3;
	public static final int OPAL_SPELL = 4;
	public static final int AMETHYST_SPELL = 5;
	public static final int AQUAMARINE_SPELL = 6;
	
	public static final int SPELL_DATA_COST_PER_SPELL = 0;
	public static final int SPELL_DATA_MAX_QUANTITY = 1;
	public static final int SPELL_DATA_BUYED_QUANTITY = 2;
	
	/**
	 * Difficulty codes run hard 0, medium 1, easy 2, while the matching words run the other way,
	 * easy 66, medium 67, hard 68. difficultyLevel starts at hard.
	 */
	public static final int DIFFICULTY_HARD = 0;
	public static final int DIFFICULTY_MEDIUM = 1;
	public static final int DIFFICULTY_EASY = 2;
	
	public static final int MUSIC_TITLE = 0;
	public static final int MUSIC_IN_GAME = 1;
	
	public static final int POINTS_PER_STONE = 10;
	public static final int POINTS_PER_COMBO = 1000;
	public static final int POINTS_PER_CHAIN = 500;
	public static final int POINTS_PER_SD_BOMB_ON_COMPLETE = 3000;
	public static final int POINTS_PER_TIME_ON_COMPLETE = 10000;
	public static final int POINTS_PER_LOCK_REMOVE = 50;
        
        
	/**
	 * Seven nines, the largest seven-digit score.
	 */
	public static final int MAX_SCORE_AMOUNT = 9999999;
	public static final int TOP_LEVEL = 50;
	public static final int POINTS_TILL_LIFE = 500000;
	public static final int POINTS_TILL_BONUS = 50;
	
	
	//LOOP CONTROL
	public static final int NO_ACTIVE_LOOP_MODE = -1;
	public static final int LOOP_MODE_SPLASH = 0;
	public static final int LOOP_MODE_RES_INIT = 1;
	public static final int LOOP_MODE_WINDOWS_DRIVEN = 2;
	public static final int LOOP_MODE_PRE_GAME = 3;
	public static final int LOOP_MODE_IN_GAME = 4;	
	public static final int LOOP_MODE_MAGIC_SHOP = 5;
	public static final int LOOP_MODE_INPUT_TEXT_CONTROL = 6;
	public static final int LOOP_MODE_WAIT_FOR_ANSWER = 7;
	
	public static final int INTER_MODE_IN_GAME = 0;
	public static final int INTER_MODE_START_LEVEL = 1;
	public static final int INTER_MODE_LOSE_LIFE = 2;
	public static final int INTER_MODE_NEXT_LEVEL = 3;
	public static final int INTER_MODE_FLY_IN = 4;
	
	public static final int LOADING_STATUS_ALL_READY = 0;
	public static final int LOADING_STATUS_LEVEL_MAP = 1;
	public static final int LOADING_STATUS_BACKGROUND = 2;
		
	/**
	 * Matches the ten slots of resGlobalData and resGlobalDataType that init fills. The sound
	 * count of 2 matches the two .mid paths at slots 1 and 9.
	 */
	public static final int TOTAL_RESOURCES_QUANTITY = 10;
	public static final int TOTAL_SOUND_RESOURCES_QUANTITY = 2;
	
	//ANIMATION CONSTANTS
	public static final int MAGIC_HUD_BLINKER_SPEED = 3;
	public static final int TIMEOUT_TO_NEXT_ANIM = 4;
	
	public static final int TIME_TURN_ADD = 7;
	public static final int HARDENITY_TIME_ADD_SPELL = 8;
	public static final int MINIMUM_SPELL_PRICE = 2;
	public static final int RUBY_SPELL_BASE_STONES_2_DESTROY_NUM = 12;
	
	//HUD OFFSETS (indexes into hud_offsets)
	public static final int HUD_OFFSET_TIME_TURN_STRIPE_X = 0;
	public static final int HUD_OFFSET_TIME_TURN_STRIPE_Y = 1;
	public static final int HUD_OFFSET_LIFE_HUD_X = 2;
	public static final int HUD_OFFSET_LIFE_HUD_Y = 3;
	public static final int HUD_OFFSET_MAGIC_HUD_BASE_X = 4;
	public static final int HUD_OFFSET_MAGIC_HUD_BASE_Y = 5;
	public static final int HUD_OFFSET_ACTIVE_MAGIC_BASE_X = 6;
	public static final int HUD_OFFSET_ACTIVE_MAGIC_BASE_Y = 7;
	public static final int HUD_OFFSET_EACH_STONES_BASE_X = 8;
	public static final int HUD_OFFSET_EACH_STONES_BASE_Y = 9;
	public static final int HUD_OFFSET_STONE_X = 10;
	public static final int HUD_OFFSET_STONE_Y = 11;
	public static final int HUD_OFFSET_BOMB_STONE_X = 12;
	public static final int HUD_OFFSET_BOMB_STONE_Y = 13;
	public static final int HUD_OFFSET_BOMB_COUNTDOWN_X = 14;
	public static final int HUD_OFFSET_BOMB_COUNTDOWN_Y = 15;
	public static final int HUD_OFFSET_STONE_DIGITS_X = 16;
	public static final int HUD_OFFSET_STONE_DIGITS_Y = 17;
	public static final int HUD_OFFSET_BOMB_STONE_DIGITS_X = 18;
	public static final int HUD_OFFSET_BOMB_STONE_DIGITS_Y = 19;
	public static final int HUD_OFFSET_BOMB_CD_DIGITS_X = 20;
	public static final int HUD_OFFSET_BOMB_CD_DIGITS_Y = 21;
	public static final int HUD_OFFSET_SCORE_X = 22;
	public static final int HUD_OFFSET_SCORE_Y = 23;
	
	public static final int BACKGROUNDS_START_INDEX = 10;
	
	public static final int WIN_OPTION_CONFIRM = 99;
	public static final int WIN_OPTION_CANCEL = 98;
	/**
	 * Negative codes that stand in windowPropSet where a width or height would go; initLayout puts
	 * the screen width and height into winAfterInitLayoutData slots 10 and 11.
	 */
	public static final int WIN_SCREEN_WIDTH = -12;
	public static final int WIN_SCREEN_HEIGHT = -13;
	
	/**
	 * Set by initLayout as the screen height minus the menu top offset and twice the icon corner
	 * offset.
	 */
	public int MAX_WIN_HEIGHT;
	
	/**
	 * For the codes resolved in initLayout, a code's value sits in winAfterInitLayoutData at slot
	 * −code − 2: −2 goes to slot 0, −7 to slot 5 and −13 to slot 11.
	 */
	public static final int WIN_AIL_MAX_W_HEIGHT_TOUCH = -7;
	public static final int WIN_AIL_MAX_WIN_HEIGHT = -2;	
	public static final int WIN_AIL_MENU_TOP_OFFSET = -3;
	
	public static final int WIN_AIL_SCR_HEIGHT_DIV_4 = -4;
	public static final int WIN_AIL_SCR_HEIGHT_DIV_15 = -5;
	public static final int WIN_AIL_HEIGHT_TWO_OF_THIRD = -6;
	
	//INPUT TEXT WIN LAYOUT
	public static final int WIN_AIL_INPUT_TEXT_X = -8;
	public static final int WIN_AIL_INPUT_TEXT_Y = -9;
	public static final int WIN_AIL_INPUT_TEXT_WIDTH = -10;
	public static final int WIN_AIL_INPUT_TEXT_HEIGHT = -11;
	
	
	//-----------------------
	// Game Main Data
	//------------------------	
	public static final long WAIT_FOR_ANSWER_TIME_OUT = 3000L;
	
	public static final int WAIT_4A_NO_STATUS = -1;
	public static final int WAIT_4A_SUCCESS = 0;
	public static final int WAIT_4A_FAILED = 1;
	
	public static final int AUTH_USER_CHECK_AUTH = 0;
	public static final int AUTH_USER_DO_LOGIN = 1;
	public static final int AUTH_USER_DO_REGISTER = 2;
	public static final int AUTH_USER_CHANGE_USER = 3;
	public static final int AUTH_USER_CANCEL_AND_BACK = 4;
	
	public static final int UPLOAD_SCORE_DO_UPLOAD = 0;
	public static final int UPLOAD_SCORE_CANCEL_AUTH_BEF_UPLOAD = 1;
	public static final int UPLOAD_SCORE_CANCEL_UPLOAD = 2;
	public static final int UPLOAD_SCORE_DO_UPLOAD_NEW_AND_EXIT = 3;
	public static final int U_S_CANCEL_DO_UPLOAD_NEW_AND_EXIT = 4;
	public static final int UPLOAD_SCORE_DO_UPLOAD_ALL_NEW = 5;
	public static final int UPLOAD_SCORE_CANCEL_UPLOAD_ALL_NEW = 6;
	
	public static final int OPEN_ONLINE_SCORES = 0;
	public static final int CANCEL_OPEN_ONLINE_SCORES = 1;
	
	public static final int ONLINE_SCORES_RETURN_ACC_MENU = 1;
	public static final int ONLINE_SCORES_RETURN_HIGH_SCORE = 2;
	public static final int ONLINE_SCORES_RETURN_EXIT_GAME = 3;
	
	public static final int INFUSIO_ACTION_SHOW_SCREEN = 0;
	public static final int INFUSIO_ACTION_GO_URL = 1;
	public static final int INFUSIO_ACTION_BACK_TO_MENU = 2;
	
	//-----------------------
	// Windows Main Data
	//-----------------------
	
	public int RIGHT_OFFSET;
	public int BOTTOM_OFFSET;	
	public int MENU_TOP_OFFSET;
	
	public Window winRef = null;
	public Sprite[] winRasterFontSet;
		
	/**
	 * Four rows of five colours, one for each commented window kind. Some entries carry a full
	 * alpha byte (0xFFFFFFFF) while others are plain 24-bit RGB values.
	 */
	public int[][] winColorSet = new int[][]
	                          {
   					{0xFFFFFFFF, 0xFFFFFF, 0xC77F0B, 0x999966,0x888855},//MENU
   					{0xFFFFFFFF, 0xFFFFFF, 0xC77F0B, 0x999966,0x888855},//GAME MENU
   					{0xFFFFFFFF, 0xFFFFFF, 0xFFFFFFFF, 0x999966,0x888855},//MESSAGE
   					{0xFFFFFFFF, 0xFFFFFF, 0xFFFFFFFF, 0x999966,0x888855}//MESSAGE DOUBLE BOTTOM
	                          };

	/**
	 * Some content ids share a value: INSTRUCTIONS_MENU and INSTRUCTION_SUB_MENU are both 5,
	 * SET_START_LEVEL_MENU and NEXT_LEVEL_WINDOW are both 19, and IN_GAME_DIALOGUE and
	 * SELECT_GAME_TYPE_MENU are both 0.
	 */
	public static final int WIN_CONTENT_SELECT_GAME_TYPE_MENU = 0;
	public static final int WIN_CONTENT_ACTIVATE_SOUND_MENU = 1;
	public static final int WIN_CONTENT_MAIN_MENU = 2;
	public static final int WIN_CONTENT_OPTIONS_MENU = 3;
	public static final int WIN_CONTENT_EXIT_GAME_MENU = 4;
	public static final int WIN_CONTENT_INSTRUCTIONS_MENU = 5; 
	public static final int WIN_CONTENT_ABOUT_MENU = 6; 
	public static final int WIN_CONTENT_INTER_LEVEL_WINDOW = 10;
	public static final int WIN_CONTENT_GAME_RESTART_MENU = 11;
	public static final int WIN_CONTENT_IN_GAME_PAUSE_MENU = 12;
	public static final int WIN_CONTENT_QUIT_GAME_MENU = 13;
	public static final int WIN_CONTENT_GAME_OVER_WINDOW = 14;
	public static final int WIN_CONTENT_NEW_HIGH_SCORE_WINDOW = 16;
	public static final int WIN_CONTENT_HIGH_SCORES_MENU = 17;
	public static final int WIN_CONTENT_SET_START_LEVEL_MENU = 19;
	public static final int WIN_CONTENT_MAGIC_SHOP_WINDOW = 55;
	public static final int WIN_CONTENT_INSTRUCTION_SUB_MENU = 5;
	public static final int WIN_CONTENT_IN_GAME_DIALOGUE = 0;
	public static final int WIN_CONTENT_FINAL_DIALOGUE = 54;
	public static final int WIN_CONTENT_ACCOUNT_AUTH_WINDOW = 23;
	public static final int WIN_CONTENT_ACCOUNT_WINDOW = 24;
	public static final int WIN_CONTENT_UPLOAD_SCORES_BEF_EXIT = 25;
	public static final int WIN_CONTENT_ONLINE_SCORE_SHOW_RESULT = 130;
	public static final int WIN_CONTENT_UPLOAD_OK_GO_ONLINE = 134;
	public static final int WIN_CONTENT_NEXT_LEVEL_WINDOW = 19;
	public static final int WIN_CONTENT_SELECT_LANGUAGE = 135;
        public static final int WIN_CONTENT_AD_WINDOW = 136; //0x88

        
	/**
	 * Window ids run from 0 to 27 with no gaps, matching the 28 rows of windowPropSet.
	 */
	public static final int WIN_ID_SELECT_GAME_TYPE = 0;
	public static final int WIN_ID_ACTIVATE_SOUND = 1;
	public static final int WIN_ID_ROOT_WINDOW = 2;
	public static final int WIN_ID_ACCOUNT_WINDOW = 21;
	public static final int WIN_ID_ACCOUNT_AUTH_WINDOW = 20;	
	public static final int WIN_ID_INPUT_TEXT_WINDOW = 22;
	public static final int WIN_ID_OPTIONS = 3;	
	public static final int WIN_ID_IN_GAME_DIALOGUE = 9;
	public static final int WIN_ID_IN_INSTRUCTION_PART = 10;
	public static final int WIN_ID_MAGIC_SHOP = 19;
	public static final int WIN_ID_SHOW_AD_SCREEN = 27;
	
	
	public static final int WIN_ID_FINAL_DIALOGUE = 17;
	public static final int WIN_ID_EXIT_GAME_WINDOW = 4;
	public static final int WIN_ID_GAME_OVER = 14;
	public static final int WIN_ID_INTER_LEVEL = 8;
	public static final int WIN_ID_INSTRUCTIONS = 5;
	public static final int WIN_ID_ABOUT = 6;
	public static final int WIN_ID_HIGH_SCORES = 7;
	public static final int WIN_ID_NEXT_LEVEL = 16;
	public static final int WIN_ID_NEW_HIGH_SCORE = 15;
	public static final int WIN_ID_RESTART_GAME = 11;
	public static final int WIN_ID_PAUSE_GAME = 12;
	public static final int WIN_ID_QUIT_GAME = 13;
	public static final int WIN_ID_CHOOSE_START_LEVEL = 18;
	public static final int WIN_ID_NOTIFICATION_WINDOW = 23;
	public static final int WIN_ID_ASK_UPLOAD_BEFORE_EXIT = 24;
	public static final int WIN_ID_SELECT_LANGUAGE = 25;
	public static final int WIN_ID_IN_FUSIO_MORE_GAMES = 26;
	
	
	public static final int WIN_ACTION_EXIT_GAME = 15;	
	public static final int WIN_ACTION_NEXT_DIALOGUE_PAGE = 9;	
	public static final int WIN_ACTION_OPEN_WINDOW = 1;
	public static final int WIN_ACTION_CLOSE_WINDOW = 2;
	public static final int WIN_ACTION_CONFIRM = 3;
	public static final int WIN_ACTION_CANCEL = 4;
	public static final int WIN_ACTION_ACTIVATE_SOUND = 8;
	public static final int WIN_ACTION_AFTER_COMPLETE_GAME = 5;
	
	public static final int WIN_ACTION_AUTORISE_USER = 30;
	public static final int WIN_ACTION_UPLOAD_SCORE = 31;
	public static final int W_A_CHECK_HIGH_SCORE_TO_UPLOAD = 32;
	public static final int WIN_ACTION_AFTER_UPLOAD_SCORE = 35;	
	public static final int WIN_ACTION_NO_ACTION = -1;	
	public static final int WIN_ACTION_LOSE_LIFE = 26;
	public static final int WIN_ACTION_GAME_OVER = 21;
	public static final int WIN_ACTION_NEXT_LEVEL = 22;
	public static final int WIN_ACTION_START_LEVEL = 25;
	public static final int WIN_ACTION_BUY_OR_SELL_SPELL = 27;
	public static final int WIN_ACTION_LEVEL_COMPLETED = 28;
	public static final int WIN_ACTION_SET_INSTRUCTION_PART = 29;
	public static final int WIN_ACTION_SHOW_HIGH_SCORES = 20;
	public static final int WIN_ACTION_SWITCH_SOUND = 17;
	public static final int WIN_ACTION_MORE_GAMES = 16;
	public static final int WIN_ACTION_RESTART_GAME = 18;
	public static final int WIN_ACTION_QUIT_GAME = 19;
	public static final int WIN_ACTION_RESUME_GAME = 14;
	public static final int WIN_ACTION_PAUSE_GAME = 13;
	public static final int WIN_ACTION_CONTINUE_GAME = 12;
	public static final int WIN_ACTION_SELECT_GAME_TYPE = 24;
	public static final int WIN_ACTION_START_GAME = 11;
	public static final int WIN_ACTION_CHOOSE_NEXT_LEVEL = 23;
	public static final int WIN_ACTION_SET_LANGUAGE = 96;
	public static final int WIN_ACTION_START_ENTER_TEXT = 97;
	public static final int WIN_ACTION_END_ENTER_TEXT = 98;
	public static final int WIN_ACTION_DO_UNDER_SELECTOR = 99;	
	public static final int WIN_ACTION_OPEN_ONLINE_PROFILE = 33;
	public static final int WIN_ACTION_OPEN_ONLINE_SCORES = 34;
        public static final int WIN_ACTION_SHOW_AD = 36;
	
	
	// soft key icon properties
	public int[][] softKeyIconsPropSet = new int[][]
	                                        {
			{2, 1, 2, 0, 1}, {4, 1, 4, 0, 1}, {4, 15, 0, 0, 1}, {1, 1, 2, 0, 1},
			{0, 99, 0, 0, 1}, {0, 8, 99, 0, 1}, {1, 8, 98, 0, 1}, {3, 9, 0, 0, 1},
			{1, 2, 0, 0, 1}, {2, 14, 0, 0, 1}, {0, 19, 0, 0, 1}, {1, 13, 0, 0, 1},
			{0, 12, 1, 0, 1}, {1, 21, 0, 0, 1}, {0, 31, 0, 0, 1}, {0, 22, 0, 0, 1},
			{2, 1, 3, 0, 1}, {0, 25, 0, 0, 1}, {3, 22, 0, 0, 1}, {2, 1, 5, 0, 1},
			{0, 99, 0, 0, 1}, {0, 18, 0, 0, 1}, {1, 1, 2, 0, 1}, {0, 98, 0, 0, 1},
			{1, 98, 99, 0, 1}, {1, 20, 0, 0, 1}, {0, -1, 0, 0, 1}, {0, 31, 3, 0, 1},
			{0, 16, 1, 0, 1}, {2, 16, 2, 0, 1}, {0, 36, 3, 0, 1}, {3, 36, 4, 0, 1}
	                                        };
	
	
	// window properties, one row per WIN_ID_*
	public int[][] windowPropSet = new int[][] {					
			{0, -1, -1, -1, -2, 3, 1, 2, 0, -1, -1, 0, 0, 128, 0, 0},
			{1, -1, -1, -1, -1, 3, 8, 2, 0, -1, -1, 0, 0, 128, 0, 0},
			{2, -1, -1, -1, -7, 3, 1, 4, 0, -1, -1, 0, 1, 128, 0, 0},
			{3, -1, -1, -12, -13, 3, 1, 2, 0, -1, -1, 0, 0, 128, 0, 0},
			{4, -1, -1, -12, -13, 3, 1, 2, 0, -1, -1, 0, 0, 128, 0, 0},
			{5, -1, -1, -12, -13, 3, 1, 2, 0, -1, -1, 0, 0, 128, 0, 0},
			{6, -1, -3, -1, -2, 0, 1, 2, 4, -1, 19, 0, 1, 128, 0, 1},
			{17, -1, -1, -12, -13, 0, 1, 2, 4, -1, 0, 0, 0, 128, 0, 1},
			{10, -1, -1, -1, -1, 0, 25, 0, 4, -1, 17, 0, 0, 128, 0, 1},
			{0, -1, -1, -1, -4, 1, 0, 0, 0, -1, 7, 1, 0, 208, 1, 1},
			{5, -1, -1, -1, -2, 0, 1, 5, 0, -1, 19, 1, 0, 128, 0, 1},
			{11, -1, -1, -1, -1, 3, 1, 2, 4, -1, -1, 0, 0, 128, 0, 0},
			{12, -1, -1, -1, -1, 3, 14, 0, 0, -1, -1, 0, 0, 128, 0, 0},
			{13, -1, -1, -1, -1, 3, 1, 12, 4, -1, -1, 0, 0, 128, 0, 0},
			{14, -1, -1, -12, -13, 3, 12, 1, 4, -1, -1, 0, 0, 128, 1, 0},
			{16, -1, -1, -12, -13, 3, 31, 0, 4, -1, -1, 0, 0, 128, 0, 0},
			{19, -1, -1, -1, -1, 1, 22, 0, 4, -1, 15, 0, 0, 128, 0, 1},
			{54, -1, -1, -1, -4, 1, 0, 0, 0, -1, 7, 1, 0, 128, 1, 1},
			{19, -1, -1, -1, -2, 3, 1, 3, 0, -1, -1, 0, 1, 128, 0, 0},
			{55, -1, -5, SHOP_WIDTH, -6, 2, 22, 0, 0, -1, 18, 2, 0, 128, 0, 2},
			{23, -1, -1, -12, -13, 3, 1, 2, 0, -1, -1, 0, 0, 128, 0, 0},
			{24, -1, -1, -12, -13, 3, 1, 2, 0, -1, -1, 0, 0, 128, 0, 0},
			{-1, -8, -9, -12, -13, 3, 0, 0, 0, 24, 23, 0, 0, 128, 0, 0},
			{-1, -1, -1, -12, -13, 3, -1, 0, 4, -1, 26, 0, 0, 128, 0, 1},
			{25, -1, -1, -12, -13, 3, 31, 3, 0, -1, -1, 0, 0, 128, 0, 0},
			{135, -1, -1, -12, -13, 3, 0, 0, 0, -1, -1, 0, 0, 128, 0, 0},
			{-1, -1, -1, -1, -1, 1, 0, 0, 0, 28, 29, 0, 0, 128, 3, 1},
			{136, -1, -1, -12, -2, 0, 0, 0, 0, 30, 31, 1, 0, 128, 0, 1}
	};
	
	/**
	 * Twelve slots; initLayout fills 0 to 5, 10 and 11, and slots 6 to 9, matching the input text
	 * codes −8 to −11, stay 0 here.
	 */
	public int[] winAfterInitLayoutData = new int[12];
	
    public int currentLevel = 0;
    public int score;
    
    //General Options Data
	public int[][] optionsData = new int[][]{
			new int[]{0, 8, 7},
			new int[]{1, 8, 7},
			
			new int[]{0, 20, 20},
			new int[]{0, 21, 21},
			new int[]{0, 22, 22},
			
			new int[]{0, 35, 36, 37},
			
			new int[]{0, 3473408, 3473409, 3473410, 3473411},
			new int[]{0, 3473408, 3473409, 3473410, 3473411},
			new int[]{0, 3473408, 3473409, 3473410, 3473411},
			new int[]{0, 3473408, 3473409, 3473410, 3473411},
			new int[]{0, 3473408, 3473409, 3473410, 3473411},
			new int[]{0, 3473408, 3473409, 3473410, 3473411},
			new int[]{0, 3473408, 3473409, 3473410, 3473411},
			new int[]{0, 3473408, 3473409, 3473410, 3473411},
			new int[]{0, 3473408, 3473409, 3473410, 3473411},
			
			new int[]{1, 66, 67, 68},
			new int[]{0, 101, 103},
	};				
	/**
	 * One zero-filled int per optionsData row, seventeen rows, sized from optionsData.length at
	 * construction, so optionsData must be declared before it.
	 */
	public int[][] optionsDataDefault = new int[optionsData.length][1];
	
	/**
	 * Three identical rows of 36 values each.
	 */
	public int[][] dialoguesTips = new int[][] {
			new int[]{0, 0, 1, 4, 2, 6, 3, 20, 4, 5, 5, 7, 6, 12, 7, 9, 8, 8, 11, 11, 12, 12, 13, 10, 14, 15, 15, 14, 
				                           18, 16, 20, 17, 22, 18, 25, 19},
			new int[]{0, 0, 1, 4, 2, 6, 3, 20, 4, 5, 5, 7, 6, 12, 7, 9, 8, 8, 11, 11, 12, 12, 13, 10, 14, 15, 15, 14, 
					           18, 16, 20, 17, 22, 18, 25, 19},
	    	new int[]{0, 0, 1, 4, 2, 6, 3, 20, 4, 5, 5, 7, 6, 12, 7, 9, 8, 8, 11, 11, 12, 12, 13, 10, 14, 15, 15, 14, 
					           18, 16, 20, 17, 22, 18, 25, 19},
	};
        
        public int adFreeCounter = 0;
        public int clientID = 0;
        public boolean showTitleLogo = false;
	public boolean savingEnabled = true;
	
	public Core coreRef = null;
	public GameMainFunc funcRef = null;
	public OnlineScore onlineScoreRef = null;
	public Sound soundRef = null;
	
	
	public int uploadDoneFlag = 0;
	public boolean gotNewHighScore = false;

	/**
	 * Three entries, one for each game type 0 to 2, all starting at 1000; highScoresLastRecordId
	 * runs parallel with three zeros.
	 */
	public int[] highScores = new int[]{1000,1000,1000};
	public int[] highScoresLastRecordId = new int[]{0,0,0};
        
        public long vectorStartTime = -999999L;
	
        //TOUCH SCREEN SUPPORT
	
	public boolean hasPointerEvent = false;
	public boolean dragModeActive = false;
	
	public int pointerX = -999999;
	public int pointerY = -999999;
	public int currentPointerX = -999999;
	public int currentPointerY = -999999;
	public int pointerStartDragX = -999999;
	public int pointerStartDragY = -999999;
	public long tapStartTime = -999999L;
        //POINTER HELPERS
	public int pointerDX = 0;
	public int pointerDY = 0;
	
	/**
	 * Ten slots; gesturesStackTopIndex starts at 0.
	 */
	public int[] gesturesStack = new int[10];
	public int gesturesStackTopIndex = 0;
	
	public int lastVectorStartX = -999999;
	public int lastVectorStartY = -999999;
	public int lastVectorDirectionX = -999999;
	public int lastVectorDirectionY = -999999;
	/**
	 * Final instance fields computed from the static STONE_WIDTH at construction. If STONE_WIDTH
	 * is still 0 then, both stay 0, and a later init does not change them; built after init in the
	 * 480 band, they would be 22 and 44.
	 */
	public final int MIN_VECTOR_LENGTH = STONE_WIDTH / 2;
	public final int DETECT_LENGTH_VECTOR = STONE_WIDTH;
	public final int MAX_VECTOR_DETECT_TIME = 1000;
	
	public int GESTURE_STATUS_EMPTY = 0;
	public int GESTURE_STATUS_HAS_GESTURE = 1;
	public int gestureStatus = GESTURE_STATUS_EMPTY;
	
	public int TAP_STATUS_NO_TAP = 0;
	public int TAP_STATUS_TAP = 1;
	public int TAP_STATUS_LONG_TAP = 2;
	public int TAP_STATUS_PRESS = 3;
	public int tapStatus = TAP_STATUS_NO_TAP;
	public int tapX = -999999;
	public int tapY = -999999;
	/**
	 * A tap lasts 30 to 200, a long tap 400 to 2000, and a press activates at 400, all in the
	 * units of tapStartTime. Durations between 200 and 400 fall into neither tap range.
	 */
	public long TAP_DURATION_MIN_TIME = 30L;
	public long TAP_DURATION_MAX_TIME = 200L;
	public long LONG_TAP_DURATION_MIN_TIME = 400L;
	public long LONG_TAP_DURATION_MAX_TIME = 2000L;
	public long PRESS_ACTIVATION_TIME = 400L;
	
	public int gameControlTouchMode = 0;
	
	/**
	 * The grid is 9 by 9 cells. The innermost index selects a cell field such as CELL_STATUS,
	 * DRAW_X or STONE_INDEX, and every index used must stay below 18.
	 */
	public int[][][] GameField = new int[GAME_FIELD_WIDTH][GAME_FIELD_HEIGHT][SINGLE_CELL_ARRAY_LENGTH];
	
	/****************
	*DEVICE RELATED DATA*
	****************/
	public int deviceScreenWidth = SCREEN_WIDTH;
	public int deviceScreenHeight = SCREEN_HEIGHT;
	
public boolean isSizeChanged = false;
	
	/**
	 * This default instance is replaced in init by one that draws on gameFieldBackGround.
	 */
	public TrantorGraphics gameFieldFieldBackGraphics = new TrantorGraphics();
	public TrantorImage gameFieldBackGround;
	public boolean restoreScreen = true;
	public boolean clearScreen = true;

        public int showAdAfterAction = 0;
        public int showAdAfterActionParam = 0;
        public int showAdAfterActionParam2 = 0;
	
	public static final int UTF_MODE_USE_ALLOW = 0;
	public static final int UTF_MODE_USE_DENIED = 1;
	
	/**
	 * Six rows, with the inner arrays left null here.
	 */
	public StringBuffer[][] languageItems = new StringBuffer[6][];
	
	 public StringBuffer[] textItems = null;

	
	public int currentLanguage = LANGUAGE_ID_DEFAULT;
	
	/********************
	 * APPLICATION DATA *
	 *********************/
	public int SPRITE_QUANTITY = 100;
	public int[] hud_offsets = new int[24];
	public byte[] sin;
	public byte[] cos;
	
	public boolean active = false;
	public boolean stillWorkFlag = false;
	public int loopMode = -1;
	public int timeCounter = 0;
	public TrantorGraphics canvasGraphics = new TrantorGraphics();
	public GameMainCanvas gameCanvas = null;
	public Sprite[] mainSprites = new Sprite[SPRITE_QUANTITY];
	public int afterEndAction = 0;
	public long splashStartTime = 300L;
	public TrantorImage splashRef = null;
	public int currentSplahIndex = 0;
	public boolean continueMode = false;
	public boolean continueAfterLoadConfig = false;
	public boolean loadGameState = false;
	public boolean firstLaunch = true;
	
	/**
	 * NOT_USED is 0, which is also GAME_TYPE_FACE_TO_FACE.
	 */
	public int gameType = NOT_USED;
	/**
	 * preInit sets all three to 2; startLevel keeps its zeros.
	 */
	public int[] topUnlockedLevel = new int[3];
	
	public int[] startLevel = new int[3];
	
	public final int LIVES_AT_START = 3;
	public int lives = 0;
	public int difficultyLevel = DIFFICULTY_HARD;
	
	public boolean isPaused = false;
	
	public int GAME_FILED_WIDTH_PX = 0;
	public int GAME_FIELD_HEIGHT_PX = 0;
	
	public int GAME_FIELD_TOP_EDGE_OFFSET = 0;
	public int GAME_FIELD_LEFT_EDGE_OFFSET = 0;
	
	public int CONTROL_ICON_OFFSET = 0;	
	
	public Sprite[][] winImageSet = null;	
	public int[][] winLayoutDataSet = null;	
	public int targetTextItemSlot = 0;
	/**
	 * TOUCH_BUTTON_WIDTH and TOUCH_BUTTON_HEIGHT, 0 and 1, are the two columns of a
	 * touchButtonsDimensions row. The other TOUCH_BUTTON_* constants are columns of a
	 * touchButtonsData row, where 0 and 1 mean the index and the X centre instead.
	 */
	public static final int TOUCH_BUTTON_INDEX = 0;
	public static final int TOUCH_BUTTON_WIDTH = 0;
	public static final int TOUCH_BUTTON_HEIGHT = 1;
	
	public static final int TOUCH_BUTTON_X_CENTER = 1;
	public static final int TOUCH_BUTTON_Y_CENTER = 2;
	
	public static final int TOUCH_BUTTON_KEY_CODE = 3;
	public static final int TOUCH_BUTTON_R_SQUARED = 4;
	public static final int TOUCH_BUTTON_AREA_TOP = 5;
	public static final int TOUCH_BUTTON_AREA_BOTTOM = 6;
	public static final int TOUCH_BUTTON_AREA_LEFT = 7;
	public static final int TOUCH_BUTTON_AREA_RIGHT = 8;
	
	public static final int TOUCH_BUTTON_STATUS = 9;
	
	/**
	 * Button ids 0 to 10 equal the row numbers of touchButtonsData and the first column of each
	 * row.
	 */
	public static final int TOUCH_BUTTONS_DOWN = 1;
	public static final int TOUCH_BUTTONS_UP = 0;
	public static final int TOUCH_BUTTONS_FIRE = 4;
	public static final int TOUCH_BUTTONS_RIGHT = 3;
	public static final int TOUCH_BUTTONS_LEFT = 2;	
	public static final int TOUCH_BUTTONS_LEFT_SOFT = 5;
	public static final int TOUCH_BUTTONS_RIGHT_SOFT = 6;
	public static final int TOUCH_BUTTONS_IN_GAME_MENU = 7;
	
	
	public static final int TOUCH_BUTTONS_ROTATE_LEFT = 8;
	public static final int TOUCH_BUTTONS_ROTATE_RIGHT = 9;
	public static final int TOUCH_BUTTONS_STONES_HUD = 10;
	
	public int TOUCH_BUTTONS_DEFAULT_SIZE;
	public int TOUCH_BUTTONS_SIZE_CURSOR;
	public int TOUCH_BUTTONS_SIZE_OK;
	public int TOUCH_BUTTONS_SIZE_ROTATE;
	public int TOUCH_BUTTONS_SIZE_SOFT;
	
	/**
	 * DISABLED equals the starting value of currentTouchButtonSet, and LOW and HIGH, 0 and 1, are
	 * the row numbers of touchButtonsDataSet.
	 */
	public final int TOUCH_BUTTONS_DISABLED = -1;
	public final int TOUCH_BUTTONS_IN_GAME_LOW = 0;
	public final int TOUCH_BUTTONS_IN_GAME_HIGH = 1;
	public int currentTouchButtonSet = -1;
	public final int TOUCH_BUTTONS_TOTAL = 11;
	/**
	 * Twenty-two slots, twice TOUCH_BUTTONS_TOTAL.
	 */
	public TrantorImage[] touchButtonsImages = new TrantorImage[22];
	public int[][] touchButtonsDimensions = new int[11][2];
	// one row per touch button, columns as TOUCH_BUTTON_*
	public int[][] touchButtonsData = new int[][] {
			{0, 0, 0, 1, 0, 0, 0, 0, 0, 0},
			{1, 0, 0, 2, 0, 0, 0, 0, 0, 0},
			{2, 0, 0, 4, 0, 0, 0, 0, 0, 0},
			{3, 0, 0, 8, 0, 0, 0, 0, 0, 0},
			{4, 0, 0, 65536, 0, 0, 0, 0, 0, 0},
			{5, 0, 0, 131072, 0, 0, 0, 0, 0, 0},
			{6, 0, 0, 262144, 0, 0, 0, 0, 0, 0},
			{7, 0, 0, 262144, 0, 0, 0, 0, 0, 0},
			{8, 0, 0, 32, 0, 0, 0, 0, 0, 0},
			{9, 0, 0, 128, 0, 0, 0, 0, 0, 0},
			{10, 0, 0, 2048, 0, 0, 0, 0, 0, 1}
	};
	/**
	 * Row 0 lists buttons 7 and 10; row 1 lists those two together with buttons 0 to 3, 8 and 9.
	 */
	public int[][] touchButtonsDataSet = new int[][] {
			{7, 10},
			{0, 1, 2, 3, 7, 8, 9, 10}
	};
	
	public long waitForAnswerTicks = 0L;
	/**
	 * -1 equals WAIT_4A_NO_STATUS.
	 */
	public int statusAfterWaitComplete = -1;
	public StringBuffer WAIT_MODE_ANIMATION_HOLDER = new StringBuffer("#P0380800V00");
	public int modeAfterWaitComplete = -1;
	/**
	 * These start at -1, the value of WIN_ACTION_NO_ACTION.
	 */
	public int doActionAfterRequest = -1;
	public int doActionAfterRequestOption = -1;
	public int doActionAfterRequestError = -1;
	public int doActionAfterRequestErrorOption = -1;
	public int requestActionAfterAuth = -1;
	public int requestOptionAfterAuth = -1;
	public String requestStringAfterAuth = "";
         
	/**
	 * ResInitHelpers
	 * */
	
	public int resGlobalIndex = 0;
	
	public boolean resInitReady = false;
	
	public String assetsSizeFolder = "";
	public String[] resGlobalData = new String[10];
	public int[] resGlobalDataType = new int[10];
	/**
	 * Three null slots; ARR_MAPPING_LEVEL_DATA, 2, names the last of them.
	 */
	public byte[][] resArrayMapping = new byte[][] {null, null, null};
	
	public StringBuffer STAR_ANIMATION_HOLDER = new StringBuffer("#P0580800V00");
	
	public int currentInputTextCase = LOWER_CASE;
	
	public int gridRowNumber = 0;
		
	public int symbolGridStartX = 0;
	public int symbolGridStartY = 0;
	
	public int symbolGapX = 0;
	public int symbolGapY = 0;
	
	public int inputStringX = 0;
	public int inputStringY = 0;
	public int maxInputTextLength = 0;
	public int inputTextCursorOffset = 0;
	
	public void preInit()
	{
		// The singletons are cached here, so anything that reaches them through this object's
		// fields needs preInit to have run first.
		coreRef = Core.getInstance();
		funcRef = GameMainFunc.getInstance();
		onlineScoreRef = OnlineScore.getInstance();
		gameCanvas = GameMainCanvas.getInstance();
		resGlobalIndex = 0;
		hasPointerEvent = true;
		// Each of the three game types starts with 2 as its top unlocked level.
		for (int i = 0; i < topUnlockedLevel.length; i++)
		{
			topUnlockedLevel[i] = 2;
		}
		// Six areas cover the area index constants 0, 1, 2, 4 and 5; initLayout later fills areas
		// 0 to 2 with screen bounds.
		Sprite.createClipRegionAreas(6);
		active = true;
	}
	
	public void initLayout()
	{
		// the game field is half a stone wider than its cell count
		GAME_FIELD_LEFT_EDGE_OFFSET = (deviceScreenWidth - (STONE_WIDTH * GAME_FIELD_WIDTH + STONE_WIDTH / 2)) / 2;
		// At 480 × 800 with 44-pixel stones: left = (480 − (396 + 22)) / 2 = 31 and top = (800 −
		// 396) / 2 = 202. The result is negative whenever the field is wider or taller than the
		// screen.
		GAME_FIELD_TOP_EDGE_OFFSET = (deviceScreenHeight - STONE_HEIGHT * GAME_FIELD_HEIGHT) / 2;
		// The bands match those in init. Below 240 no branch runs, so MENU_TOP_OFFSET and
		// ICON_CORNER_OFFSET keep their earlier values, 0 on first use.
		if (deviceScreenWidth >= 480)
		{
			MENU_TOP_OFFSET = 170;
			ICON_CORNER_OFFSET = 40;
		}
		else if (deviceScreenWidth >= 320)
		{
			MENU_TOP_OFFSET = 80;
			ICON_CORNER_OFFSET = 30;
		}
		else if (deviceScreenWidth >= 240)
		{
			MENU_TOP_OFFSET = 80;
			ICON_CORNER_OFFSET = 17;
		}
		// Continuing the example, RIGHT = 31 + 396 + 22 = 449, and BOTTOM adds one extra pixel:
		// 396 + 202 + 1 = 599.
		RIGHT_OFFSET = GAME_FIELD_LEFT_EDGE_OFFSET + STONE_WIDTH * GAME_FIELD_WIDTH + STONE_WIDTH / 2;
		BOTTOM_OFFSET = STONE_HEIGHT * GAME_FIELD_HEIGHT + GAME_FIELD_TOP_EDGE_OFFSET + 1;
		// So the field measures 418 × 397 pixels in that example.
		GAME_FILED_WIDTH_PX = RIGHT_OFFSET - GAME_FIELD_LEFT_EDGE_OFFSET;
		GAME_FIELD_HEIGHT_PX = BOTTOM_OFFSET - GAME_FIELD_TOP_EDGE_OFFSET;
		// 40 + 44 = 84 in the 480 band.
		CONTROL_ICON_OFFSET = ICON_CORNER_OFFSET + STONE_WIDTH;
		// At 480 × 800 this gives 800 − (170 + 80) = 550.
		MAX_WIN_HEIGHT = deviceScreenHeight - (MENU_TOP_OFFSET + ICON_CORNER_OFFSET * 2);
		
		// resolved values for the WIN_AIL_* layout placeholders
		winAfterInitLayoutData[0] = MAX_WIN_HEIGHT;
		winAfterInitLayoutData[1] = MENU_TOP_OFFSET;
		// The divisions are on ints: a height of 800 gives 200 and 53, and 800 / 3 * 2 divides
		// first, giving 266 × 2 = 532 rather than 533.
		winAfterInitLayoutData[2] = deviceScreenHeight / 4;
		winAfterInitLayoutData[3] = deviceScreenHeight / 15;
		winAfterInitLayoutData[4] = deviceScreenHeight / 3 * 2;
		// 550 + 84 = 634 in the example, the value for code −7.
		winAfterInitLayoutData[5] = MAX_WIN_HEIGHT + CONTROL_ICON_OFFSET;
		winAfterInitLayoutData[10] = deviceScreenWidth;
		winAfterInitLayoutData[11] = deviceScreenHeight;
		
		// All three areas span the full width. The particles area starts one screen height above
		// the top edge and is two heights tall, so with an 800-pixel screen its y range runs from
		// −800 to 800.
		Sprite.initClipRegionArea(DEFAULT_FULL_SCREEN_AREA_INDEX, 0, 0, deviceScreenWidth, deviceScreenHeight);
		Sprite.initClipRegionArea(GAME_FIELD_PARTICLES_AREA, 0, -deviceScreenHeight, deviceScreenWidth, deviceScreenHeight + deviceScreenHeight);
		Sprite.initClipRegionArea(GAME_FIELD_CLIPREGION_AREA_INDEX, 0, 0, deviceScreenWidth, deviceScreenHeight);
	}
	
	public void init()
	{
		// The back buffer is sized to the device, and a new TrantorGraphics draws on it through an
		// Android Canvas, so deviceScreenWidth and deviceScreenHeight must hold the real size
		// before this call.
		gameFieldBackGround = TrantorImage.createImage(deviceScreenWidth, deviceScreenHeight);
		gameFieldFieldBackGraphics = new TrantorGraphics(new Canvas(gameFieldBackGround.getImage()));
		SCREEN_WIDTH = deviceScreenWidth;
		SCREEN_HEIGHT = deviceScreenHeight;
		// Width bands are 480 and up, 320 to 479, and 240 to 319. Below 240 no branch runs: stone
		// size, backspot offsets and assetsSizeFolder keep their previous values, and
		// resGlobalData[6] is left as it was.
		if (deviceScreenWidth >= 480)
		{
			assetsSizeFolder = "480x800";
			STONE_WIDTH = 44;
			STONE_HEIGHT = 44;
			BACKSPOT_X_OFFSET = 9;
			BACKSPOT_Y_OFFSET = 9;
			// Slot 6, the locale resource, is the only path picked per band without using
			// assetsSizeFolder.
			resGlobalData[6] = "locale/very_very_large/res6.dat";
		}
		else if (deviceScreenWidth >= 320)
		{
			assetsSizeFolder = "320x480";
			STONE_WIDTH = 34;
			STONE_HEIGHT = 34;
			// Only this band overrides SCREEN_WIDTH, to 360, so the static differs from
			// deviceScreenWidth here; initLayout still uses deviceScreenWidth.
			SCREEN_WIDTH = 360;
			BACKSPOT_X_OFFSET = 8;
			BACKSPOT_Y_OFFSET = 8;
			resGlobalData[6] = "locale/very_large/res6.dat";
		}
		else if (deviceScreenWidth >= 240)
		{
			assetsSizeFolder = "240x320";
			STONE_WIDTH = 22;
			STONE_HEIGHT = 22;
			BACKSPOT_X_OFFSET = 4;
			BACKSPOT_Y_OFFSET = 4;
			resGlobalData[6] = "locale/large/res6.dat";
		}
		// Slots 0, 3, 4 and 5 depend on the band folder; slots 1, 2 and 7 to 9 are the same in
		// every band.
		resGlobalData[0] = assetsSizeFolder + "/res0.dat";
		resGlobalData[1] = "sound/music0.mid";
		resGlobalData[2] = "common/res2.dat";
		resGlobalData[3] = assetsSizeFolder + "/res3.dat";
		resGlobalData[4] = assetsSizeFolder + "/res4.dat";
		resGlobalData[5] = assetsSizeFolder + "/res5.dat";
		resGlobalData[7] = "locale/MULTI/res7.dat";
		resGlobalData[8] = "maps/res8.dat";
		resGlobalData[9] = "sound/music1.mid";
		// Type 10 marks the two .mid slots, 1 and 9, and every other slot gets 0, the
		// RES_LOADING_TYPE_STANDART value.
		resGlobalDataType[0] = 0;
		resGlobalDataType[1] = 10;
		resGlobalDataType[2] = 0;
		resGlobalDataType[3] = 0;
		resGlobalDataType[4] = 0;
		resGlobalDataType[5] = 0;
		resGlobalDataType[6] = 0;
		resGlobalDataType[7] = 0;
		resGlobalDataType[8] = 0;
		resGlobalDataType[9] = 10;
		// The window metrics use the same three bands. The 320 and 240 bands share every shop
		// value and differ only in the normal window values: selector corrections, outwindow
		// offset, frame sizes, inner offsets and line gap.
		if (deviceScreenWidth >= 480)
		{
			SHOP_WIDTH = 280;
			SELECTOR_OUTWINDOW_OFFSET_SHOP = 0;
			WINDOW_FRAME_WIDTH_SHOP = 9;
			WINDOW_FRAME_HEIGHT_SHOP = 9;
			WINDOW_INNER_OFFSET_WIDTH_SHOP = 6;
			WINDOW_INNER_OFFSET_HEIGHT_SHOP = 28;
			WINDOW_SCRL_RIGHT_SIDE_OFF_SHOP = 14;
			ICON_CORNER_OFFSET_SHOP = 40;
			// 95 − 6 = 89 here; the two narrower bands give 49 − 6 = 43.
			SELECTOR_X_CORRECTION_SHOP = 95 - WINDOW_INNER_OFFSET_WIDTH_SHOP;
			SELECTOR_Y_CORRECTION_SHOP = 32;
			SELECTOR_X_CORRECTION = 50;
			SELECTOR_Y_CORRECTION = 50;
			SELECTOR_OUTWINDOW_OFFSET = 34;
			WINDOW_FRAME_WIDTH = 9;
			WINDOW_FRAME_HEIGHT = 10;
			WINDOW_INNER_OFFSET_WIDTH = 10;
			WINDOW_INNER_OFFSET_HEIGHT = 10;
			WINDOW_INTER_LINE_GAP = 30;
		}
		else if (deviceScreenWidth >= 320)
		{
			SHOP_WIDTH = 150;
			SELECTOR_OUTWINDOW_OFFSET_SHOP = 28;
			WINDOW_FRAME_WIDTH_SHOP = 4;
			WINDOW_FRAME_HEIGHT_SHOP = 4;
			WINDOW_INNER_OFFSET_WIDTH_SHOP = 6;
			WINDOW_INNER_OFFSET_HEIGHT_SHOP = 14;
			WINDOW_SCRL_RIGHT_SIDE_OFF_SHOP = 11;
			ICON_CORNER_OFFSET_SHOP = 6;
			SELECTOR_X_CORRECTION_SHOP = 49 - WINDOW_INNER_OFFSET_WIDTH_SHOP;
			SELECTOR_Y_CORRECTION_SHOP = 16;
			SELECTOR_X_CORRECTION = 50;
			SELECTOR_Y_CORRECTION = 50;
			SELECTOR_OUTWINDOW_OFFSET = 34;
			WINDOW_FRAME_WIDTH = 9;
			WINDOW_FRAME_HEIGHT = 10;
			WINDOW_INNER_OFFSET_WIDTH = 10;
			WINDOW_INNER_OFFSET_HEIGHT = 10;
			WINDOW_INTER_LINE_GAP = 17;
		}
		else if (deviceScreenWidth >= 240)
		{
			SHOP_WIDTH = 150;
			SELECTOR_OUTWINDOW_OFFSET_SHOP = 28;
			WINDOW_FRAME_WIDTH_SHOP = 4;
			WINDOW_FRAME_HEIGHT_SHOP = 4;
			WINDOW_INNER_OFFSET_WIDTH_SHOP = 6;
			WINDOW_INNER_OFFSET_HEIGHT_SHOP = 14;
			WINDOW_SCRL_RIGHT_SIDE_OFF_SHOP = 11;
			ICON_CORNER_OFFSET_SHOP = 6;
			SELECTOR_X_CORRECTION_SHOP = 49 - WINDOW_INNER_OFFSET_WIDTH_SHOP;
			SELECTOR_Y_CORRECTION_SHOP = 16;
			SELECTOR_X_CORRECTION = 22;
			SELECTOR_Y_CORRECTION = 23;
			SELECTOR_OUTWINDOW_OFFSET = 28;
			WINDOW_FRAME_WIDTH = 4;
			WINDOW_FRAME_HEIGHT = 4;
			WINDOW_INNER_OFFSET_WIDTH = 6;
			WINDOW_INNER_OFFSET_HEIGHT = 6;
			WINDOW_INTER_LINE_GAP = 14;
		}
		// windowPropSet read SHOP_WIDTH when the object was constructed. This writes the band's
		// value into row 19 (WIN_ID_MAGIC_SHOP), column 3, so the row matches the width chosen
		// above.
		windowPropSet[WIN_ID_MAGIC_SHOP][3] = SHOP_WIDTH;
		// Called last because initLayout reads STONE_WIDTH and STONE_HEIGHT, which are only set by
		// the band selection above.
		initLayout();
	}
}
