package com.mellato;

public class GameMain extends GameMainCommon {
    private static GameMain gameMainRef = null;

    // mutable runtime state
    public boolean rotateComplete;
    public int frameX;
    public int frameY;
    public int frameFieldX;
    public int frameFieldY;


    public int frameEdgeDirection;

    public int sdBombAppearInterval;

    public int baseStepValue;

    public int scoreForBonus;
    public int scoreForLive;

    public boolean needCheck;
    public boolean justMakeMove;
    public boolean needToPlaceBomb;
    public int stonesAppearMode;
    public boolean inFall;

    public boolean switchFall;

    public int sdBombCount;
    public int currentStepValue;

    public int chainCounter;

    public int aroundStonesPointer;

    /**
     * There are two ints per entry for up to 81 entries. aroundStonesPointer indexes into this
     * array.
     */
    public int[] aroundStones = new int[81 * 2];
    public int deadStonesPointer;
    public int freezeCountdown;
    /**
     * This uses the same layout as aroundStones, with two ints per entry and deadStonesPointer as
     * its index.
     */
    public int[] deadStones = new int[81 * 2];

    public int[] timeOutStones = new int[81];


    private int[] bonusesOnBoard = new int[20 * 3];
    private int[] lockedStones = new int[30 * 3];
    private int[] rotArrayEdgeDownC = {0, 0, 0, 1, 1, 0, 0, 0};
    private int[] rotArrayEdgeUpC = {0, 0, -1, 1, 0, 1, 0, 0};
    private int[] rotArrayEdgeDownNC = {0, 0, 1, 1, 1, 0, 0, 0};
    private int[] rotArrayEdgeUpNC = {0, 0, 0, 1, 1, 1, 0, 0};

    private int[] nonEvenClockWise = {0, 1, 2, -1, 0, 3, 0, -1, 4, 1, -1, 5, 1, 0, 6, 1, 1, 7};

    /**
     * Each table holds triples of column offset, row offset and a value from 2 to 7, so 18 entries
     * give 6 neighbours. The even and non-even tables differ only in offsets, and the one to use
     * depends on that parity.
     */
    private int[] evenClockWise = {-1, -1, 2, 0, -1, 3, 1, 0, 4, 0, 1, 5, -1, 1, 6, -1, 0, 7};
    /**
     * The Big tables repeat the 6 inner triples and then add 12 more at a distance of up to 2,
     * giving 18 triples in 54 entries.
     */
    private int[] nonEvenClockWiseBig = {0, 1, 2, -1, 0, 3, 0, -1, 4, 1, -1, 5, 1, 0, 6, 1, 1, 7, 0, -2, 2, 1, -2, 3, 2, -1, 4, 2, 0, 5, 2, 1, 6, 1, 2, 7, 0, 2, 2, -1, 2, 3, -1, 1, 4, -2, 0, 5, -1, -1, 6, -1, -2, 7};
    private int[] evenClockWiseBig = {-1, -1, 2, 0, -1, 3, 1, 0, 4, 0, 1, 5, -1, 1, 6, -1, 0, 7, 1, -2, 2, 1, -1, 3, 2, 0, 4, 1, 1, 5, 1, 2, 6, 0, 2, 7, -1, 2, 2, -2, 1, 3, -2, 0, 4, -2, -1, 5, -1, -2, 6, 0, -2, 7};

    /**
     * Sized as 5 triples plus 2 extra ints, which is 17 in total.
     */
    private int[] tempStorage = new int[5 * 3 + 2];

    private int[] rotateMatrix;


    private long secTimer;

    public int levelStonesToComplete;
    public int[] localStonesToComplete = new int[14];

    private int levelLoadingStatus;

    public int fieldTopEdge;
    public int fieldBottomEdge;
    public int fieldLeftEdge;
    public int fieldRightEdge;


    private int inGameModeCounter;


    public int stonesToComplete = 0;

    public int framePhase;
    public int addictiveTimer;
    public int addictiveCounter;


    private int loadedBackGroundIndex = -1;

    // for the level mode
    public int levelInterMode = -1;


    private int magicHUDBlinkCounter = 1;

    public int magicLastBeatColor;


    private int stoneToCompleteShowCounter = 0;


    private int magicShopHelpIndex = 0;

    public int currentStepValueOnLevelComplete;

    public int bluePearlsCounter = 0;

    private GameMain() {
    }

    /**
     * Lazily creates the single instance. After killInstance, the next call builds a new one with
     * every field reset to its initial value.
     */
    public static GameMain getInstance() {
        if (gameMainRef == null)
            gameMainRef = new GameMain();
        return gameMainRef;
    }

    public static void killInstance() {
        gameMainRef = null;
    }

    public static boolean autoMoveMode = false;
    public static int autoMoveTargetXCounter = 0;
    public static int autoMoveTargetYCounter = 0;

    /**
     * Each row holds three ints, and there are 9 rows.
     */
    public int[][] spellData = {{6, 3, 0}, {3, 3, 0}, {2, 3, 0}, {3, 3, 0}, {3, 3, 0}, {2, 3, 0}, {2, 3, 0}, {2, 3, 0}, {1, 3, 0}};
}
