/*
 * Runs one match-3 level end to end on an MIDP Canvas. update(elapsed) drives a byte state machine
 * (levelState) from story cutscenes, through asset loading and play, to the level-complete screen,
 * and paintLevel draws whatever that state holds. During play the board array of cell codes and
 * the parallel Tile grid are kept in step: picks from onKeyPressed or onPointerPressed go through
 * selectTile, update animates the swap, checkBoardMatches marks runs in markedTiles, the tile loop
 * removes or collects marked cells, and dropTiles refills gaps until the board settles. Items
 * (potion, time bonus, blast, row clear) turn the next pick into an effect. The separate
 * ResourceLoader(MIDlet) constructor decrypts a bundled resource with RC4 and SHA-1 and paints a
 * fixed run of frames; only then is trialState raised, which gates openResource, guardedTimeMillis
 * and getCurrentDisplayable.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/**
 * Core game-screen and resource loader for the match-3 game.
 * Handles asset loading, level initialization, tile management,
 * match detection, input handling, and the main game loop rendering.
 */
public final class ResourceLoader extends Canvas implements Runnable {

    // ===== Loading / Asset State =====
    boolean isLoading;
    boolean levelLoaded;
    /**
     * Progress marker for loadAssets, set to "1" through "8" before each loading stage; if a stage
     * throws, the exception text is appended, so the value names the stage that failed.
     */
    static String loadingPhase;
    boolean animating;          // a power-up is being applied
    boolean restoringBoard;     // continue from the saved board

    // ===== Tutorial tips already shown =====
    boolean tip60Shown;
    /**
     * These flags are copied from GameCanvas.tipFlags in loadAssets (tip60Shown from index 2 up to
     * tip68Shown from index 17) and set here once update shows the tip, so each tip is offered at
     * most once while this object keeps its copy; tip71Shown is not copied and starts false.
     */
    boolean tip61Shown;
    boolean tip62Shown;
    boolean tip66Shown;
    boolean tip65Shown;
    boolean tip64Shown;
    boolean tipFlag8;
    boolean tip63Shown;
    boolean tipFlag10;
    boolean tipFlag11;
    boolean tipFlag12;
    boolean tip69Shown;
    boolean tip67Shown;
    boolean tip70Shown;
    boolean tip68Shown;
    boolean tip71Shown;

    // ===== Item cursor =====
    boolean itemSelected;
    /**
     * Frame of bonus.png drawn inside the item cursor while itemSelected: 4 for potion, 5 for
     * blast and 6 for row clear, which are the bonusTypes entries for codes 6, 3 and 7.
     */
    byte itemIconIndex;

    // ===== Level result =====
    static int timeUsed;        // seconds used on the level
    static int timeBonus;       // bonus for the remaining time
    /**
     * levelScore is the points gained on the level, set at the win as totalScore minus
     * GameCanvas.savedScore just before savedScore is updated.
     */
    static int levelScore;

    // ===== HUD Icon Positions =====
    short[][] hudIconPositions;

    // ===== Level State =====
    boolean isAssetsLoaded;
    /**
     * Values used by update: 0 chooses the story path, 1 starts a world cutscene, 2 plays a
     * cutscene or the game ending, 3 loads assets or rebuilds the level, 4 is play and 5 is the
     * level-complete screen; paintLevel draws only states 4 and 5.
     */
    byte levelState;            // screen state machine
    boolean screenReady;        // level screen may be painted
    /**
     * Read from levelIds for the current level and used as the row of artefactLevelData that lays
     * out the completed artefact.
     */
    byte levelId;               // index into the artefact data
    byte subLevelIndex;         // levels since the last story marker
    /**
     * targetTileCount is the number of artefact cells (board code 2) numbered in startLevel, and
     * collectedCount rises each time a collectable tile with an artefactIndex is removed; the
     * level is won when the two are equal. update divides by targetTileCount for the progress bar,
     * so a level map needs at least one artefact cell.
     */
    byte targetTileCount;
    byte collectedCount;
    int levelProgress;          // 16.16 fixed-point for progress bar animation

    // ===== Board Setup =====
    byte[][] board;
    /**
     * Per column, the row just above a hole or wall found in startLevel; an item or artefact
     * resting on that row is marked for collection in update, and -1 turns the check off for that
     * column.
     */
    byte[] columnFloorY;
    Tile[][] tiles;
    /**
     * Cells to remove on the next tile pass in update; set by checkBoardMatches, the item effects
     * and the floor check, and cleared per cell as each one is handled.
     */
    boolean[][] markedTiles;
    /**
     * Milliseconds since the last key or pointer press during play; both input handlers reset it.
     */
    int autosaveTimer;

    // ===== Bonus Spawning =====
    byte baseBonus;
    byte bonusStep;
    byte bonusCap;
    byte bonusGoal;
    byte spawnedBonusCount;

    // ===== Selection / Swap State =====
    boolean needsMatchCheck;
    /**
     * Picked cells as x, y byte pairs: [0],[1] the first pick and [2],[3] the second, with
     * cursorCount holding how many bytes are filled (0, 2 or 4) and -1 meaning no pick. Item
     * effects start when cursorCount reaches 2; a swap starts at 4.
     */
    byte[] cursorCoords;
    /**
     * swapPhase 1 starts both tiles moving, 2 waits for the move animation, 3 checks the result
     * after the tiles are exchanged in the arrays, and 0 is idle. restoreSwap is set while a swap
     * that made no run is being moved back.
     */
    byte swapPhase;
    boolean restoreSwap;
    int cursorCount;
    Tile swapTemp;
    /**
     * Rebuilt every frame in update: cleared before the tile pass, then set again by any tile
     * still animating, by the potion effect and by a match check that found runs; most input and
     * end-of-level checks wait for it to be false.
     */
    boolean boardBusy;
    /**
     * Set when the failed-level banner finishes and the level is rebuilt; nothing in this class
     * clears it.
     */
    static boolean levelRetried;

    // ===== Column sweep effect =====
    boolean columnSweepActive;
    int[] sweepOffsets;
    int sweepSpeed;
    int sweepTimer;

    // ===== Cursor animation =====
    int cursorFrameTimer;
    byte cursorFrame;
    byte cursorPulse;
    byte cursorPulseDir;
    int shineOffset;

    // ===== Banners =====
    short bannerHeight;
    boolean bannerClosing;
    boolean isLevelInfoShown;
    int bannerTimer;
    short bannerTextX;
    boolean bannerTextStopped;
    boolean isLevelWonShown;
    boolean isLevelFailedShown;
    int worldLevelNumber;      // level within current world (0-7)
    Image artefactLevelImage;
    /**
     * reshuffleStage is 1 when update finds no possible move, 2 while the old tiles fall out, and
     * returns to 0 once refillBoard has run.
     */
    byte reshuffleStage;
    /**
     * selectFrame counts 0..11 in 50 ms steps while exactly one tile is picked.
     */
    byte selectFrame;
    short selectFrameTimer;

    // ===== Idle Hint Sparkle =====
    boolean sparkleMode;
    boolean sparkleFading;
    short hintDisplayTimer;
    short idleTime;
    short[] sparkleTrail;
    short[] hintBox;
    short sparkleDistance;

    // ===== Sprite Images =====
    Image digitFont;
    short digitWidth;
    short digitHeight;
    /**
     * Slots: 0 chips, 1 bonus, 2 artefact_0, 3 energy, 4 chips_back, 5 back3, 6 plate_top, 7
     * plate_bottom, 8 cursor, 9 hud_bonus, 10 bonus_light, 11 chips_die, 12 bonus_cursor, 13
     * bomus_light, 14 potion_effect, 15 chips_boom, 16 plate_bottom_bar, 17 chips_light;
     * cleanupLevelData releases all 18.
     */
    Image[] images;
    /**
     * hud_bonus.png holds four icons side by side, so one icon is a quarter of the image width.
     */
    short hudIconWidth;
    short hudIconHeight;

    // ===== Artefact assembly =====
    int[][] artefactPieces;
    int artefactTimer;
    /**
     * Milliseconds on the level-complete screen before the pieces start moving.
     */
    int artefactDelay;
    /**
     * Start positions in 16.16 as x, y pairs, one row per piece count (row 0 for 3 pieces, 1 for
     * 4, 2 for 5), chosen as pieceCount - 3.
     */
    int[][] artefactStartPositions;
    /**
     * chipTypes maps a chip code to its row in chips.png through indexOf (code 12 gives row 2);
     * bonusTypes maps an item or bonus code to its column in bonus.png, so code 3 gives column 5,
     * drawn from x = 105.
     */
    byte[] chipTypes;
    byte[] bonusTypes;

    // ===== Score & Items =====
    boolean playerMoved;
    /**
     * Running score across levels; startLevel reloads it from GameCanvas.savedScore, so points
     * from a failed or abandoned level are dropped.
     */
    static int totalScore;
    /**
     * Adds the number of runs found in each scoring pass and falls back to 1 when a check finds
     * none.
     */
    byte comboStreak;
    /**
     * Owned item counts.
     */
    int blastCount;
    /**
     * Each start method clears the other mode flags before setting its own, so at most one of the
     * blast, potion and row-clear modes is on at a time; the matching count drops when update
     * applies the effect, not when the mode starts.
     */
    boolean blastMode;
    int timeBonusCount;
    int rowClearCount;
    boolean freeSwapMode;
    boolean timeBonusFlying;
    /**
     * 16.16 position of the flying time-bonus icon, parked on HUD slot 1 between flights.
     */
    int boostPositionX;
    int boostPositionY;
    int potionCount;
    boolean potionMode;
    boolean potionTargetsCollected;
    /**
     * potionTargets holds Short values (row << 8) + column for every cell of the chosen colour
     * still to be hit; potionTarget is the one in flight, potionX/Y its pixel position,
     * potionFixedX/Y the same in 16.16, and potionVelX/Y and potionAccelX/Y its speed and
     * acceleration.
     */
    Vector potionTargets;
    boolean rowClearMode;
    boolean blastApplied;
    boolean rowClearApplied;
    boolean potionFlying;
    short potionTarget;
    int potionX;
    int potionY;
    int potionFixedY;
    int potionFixedX;
    int potionTargetY;
    int potionTargetX;
    int potionVelY;
    int potionVelX;
    int potionAccelY;
    int potionAccelX;
    Vector pendingBonusTiles;
    /**
     * Set once the 60-second warning has played; cleared when a time bonus lands so the warning
     * can sound again.
     */
    boolean timeWarningShown;

    // ===== Level Data Arrays =====
    byte levelCount;
    int levelTimeMillis;          // remaining time (ms)
    int totalLevelTimeMillis;     // total time (ms)
    byte[] levelIds;
    /**
     * Each map is the 8x8 inner board row by row; a first byte of -2 marks a story entry whose
     * second byte is the world index.
     */
    byte[][] levelMaps;           // tile layout for each level
    short[] levelTimers;          // time limit per level (seconds)
    int[] scoreTargets;
    int[] scoreThresholdGold;
    int[] scoreThresholdSilver;
    byte[] levelFlags;
    int[] scoreMilestonePerLevel;
    int[] scoreThresholdBronze;
    int[] levelRecordScores;

    // ===== Hints and Score Popups =====
    byte currentHintIndex;
    /**
     * Possible swaps as Integer (x1 << 24) + (y1 << 16) + (x2 << 8) + y2, the first cell left of
     * or above the second, so cells (3,4) and (4,4) pack to 0x03040404. Rebuilt by each
     * checkBoardMatches and cycled through by currentHintIndex.
     */
    Vector hintPairs;
    /**
     * Four parallel score-popup vectors sharing one index: the points, the position packed as (x
     * << 16) + y, the remaining age counting down from 2000 ms, and the comboMultiplier when the
     * popup was made.
     */
    Vector comboPopupValues;
    Vector comboPopupPositions;
    Vector comboPopupAges;
    int popupRise;
    int multiplierRise;
    Vector comboPopupMults;
    /**
     * Rises by one after every scoring pass in a cascade and returns to 1 when a check finds
     * nothing; the level timer stops while it is 3 or more.
     */
    byte comboMultiplier;
    /**
     * 47 records of 13 bytes from levels_ispy_artefact.bin: width, height, piece count, then an x,
     * y offset pair for up to five pieces.
     */
    byte[][] artefactLevelData;

    // ===== Cursor =====
    byte inputMode;             // 0 = HUD items, 1 = board, 2 = menu button
    byte selectedItemSlot;
    byte cursorX;
    byte cursorY;
    /**
     * Cursor positions in 16.16 pixels. On the board the target is -6 + 21 * cell for x and 23 +
     * 21 * cell for y, the centre of that cell, so cursorX 5 gives 99 px, stored as 99 << 16;
     * update eases the screen value towards the target.
     */
    int cursorTargetScreenX;
    int cursorTargetScreenY;
    int cursorScreenX;
    int cursorScreenY;
    int cursorSpeedX;
    int cursorSpeedY;
    boolean cursorMoving;
    boolean cursorAnimating;

    // ===== Protection =====
    private static String[] stringTable;
    private static byte[] encryptedData;
    private int stringCursor = 0;
    private int frameDelay;
    private long runLimit;
    private static long runElapsed;
    private static MIDlet midlet;
    private Image splashImage;
    private byte magicByte = 2;
    private final byte[] rc4Box = new byte[256];
    private int rc4I;
    private int rc4J;
    private int sha1H0;
    private int sha1H1;
    private int sha1H2;
    private int sha1H3;
    private int sha1H4;
    private long sha1Length;
    private int sha1BufferLength;
    private byte[] sha1Buffer;
    private int[] sha1Words;
    /**
     * Stays 0 until run finishes its frame loop; guardedTimeMillis, openResource and
     * getCurrentDisplayable return 0 or null until it is at least 1.
     */
    private static int trialState;
    /**
     * checkWord12, checkWord14 and checkWord16 are compared by the matching mismatch methods
     * against hashString of the same stringTable entry minus runElapsed.
     */
    private static int checkWord0 = -270746416;
    private static long checkWord1 = -72193853;
    private static int checkWord2 = 424351071;
    private static long checkWord3 = -1738881249;
    private static int checkWord4 = -2058878450;
    private static long checkWord5 = -358841681;
    private static int checkWord6 = 1333439271;
    private static long checkWord7 = 466737962;
    private static int checkWord8 = -1464659359;
    private static long checkWord9 = -2096045722;
    private static int checkWord10 = 19526;
    private static long checkWord11 = -1340965521;
    private static int checkWord12 = -579139848;
    private static long checkWord13 = 3169526;
    private static int checkWord14 = 1333439271;
    private static long checkWord15 = 3169526;
    private static int checkWord16 = -779149751;
    private static long checkWord17 = 456141970;
    private static int checkWord18 = 448096727;
    private static long checkWord19 = -1757983097;

    static {
        stringTable = new String[20];
        encryptedData = new byte[510];
        trialState = 0;
        loadingPhase = "";
        timeUsed = 0;
        timeBonus = 0;
        levelScore = 0;
        levelRetried = false;
        totalScore = 0;
        try {
            InputStream resourceStream = "".getClass().getResourceAsStream("/_bb");
            resourceStream.read(encryptedData);
            resourceStream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Game-screen constructor: sets every game field to its level-start default; the protection
     * fields keep their declared values, since loadProtectedData is called only from the MIDlet
     * constructor.
     */
    public ResourceLoader() {
        isLoading = false;
        levelLoaded = false;
        animating = false;
        restoringBoard = false;
        tip60Shown = false;
        tip61Shown = false;
        tip62Shown = false;
        tip66Shown = false;
        tip65Shown = false;
        tip64Shown = false;
        tipFlag8 = false;
        tip63Shown = false;
        tipFlag10 = false;
        tipFlag11 = false;
        tipFlag12 = false;
        tip69Shown = false;
        tip67Shown = false;
        tip70Shown = false;
        tip68Shown = false;
        tip71Shown = false;
        itemSelected = false;
        itemIconIndex = 0;
        // Indices: [0-4] top bar items, [5-6] bottom bar, [7-10] item counters
        hudIconPositions = new short[][]{
                {21, 15}, {62, 15}, {103, 15}, {103, 15}, {144, 15},
                {43, 308}, {12, 306},
                {33, 15}, {74, 15}, {116, 15}, {157, 15},
                {60, 304}
        };
        isAssetsLoaded = false;
        levelState = 0;
        screenReady = false;
        levelId = 0;
        subLevelIndex = 0;
        targetTileCount = 0;
        collectedCount = 0;
        levelProgress = 0;
        board = new byte[10][10];
        columnFloorY = new byte[10];
        tiles = new Tile[10][10];
        markedTiles = new boolean[10][10];
        autosaveTimer = 0;
        baseBonus = 3;
        bonusStep = 2;
        bonusCap = 12;
        needsMatchCheck = false;
        cursorCoords = new byte[4];
        swapPhase = 0;
        restoreSwap = false;
        cursorCount = 0;
        boardBusy = false;
        columnSweepActive = false;
        sweepOffsets = new int[10];
        sweepSpeed = 14680;
        sweepTimer = 0;
        cursorFrameTimer = 0;
        cursorFrame = 0;
        cursorPulse = 0;
        cursorPulseDir = 1;
        shineOffset = -2752512;
        bannerHeight = 0;
        bannerClosing = false;
        isLevelInfoShown = false;
        bannerTimer = 0;
        bannerTextX = -10;
        bannerTextStopped = false;
        isLevelWonShown = false;
        isLevelFailedShown = false;
        worldLevelNumber = 0;
        artefactLevelImage = null;
        reshuffleStage = 0;
        selectFrame = 0;
        selectFrameTimer = 0;
        sparkleMode = false;
        sparkleFading = false;
        hintDisplayTimer = 0;
        idleTime = 0;
        sparkleTrail = new short[40];
        hintBox = new short[4];
        sparkleDistance = 0;
        images = new Image[18];
        artefactPieces = new int[5][8];
        artefactTimer = 0;
        artefactDelay = 1000;
        artefactStartPositions = new int[][]{{7208960, 7208960, 5046272, 8457592, 5046272, 5960328},
                {4747666, 6189458, 6786670, 6189458, 6786670, 8228462, 4747666, 8228462},
                {7208960, 7208960, 6212712, 8646176, 4600728, 8056422, 4600728, 6361498, 6212712, 5839724}};
        chipTypes = new byte[]{10, 11, 12, 13, 14};
        bonusTypes = new byte[]{15, 30, 45, 60, 6, 3, 7, 4, 5, 9, 8};
        playerMoved = false;
        comboStreak = 1;
        blastCount = 0;
        blastMode = false;
        timeBonusCount = 0;
        rowClearCount = 0;
        freeSwapMode = false;
        timeBonusFlying = false;
        boostPositionX = hudIconPositions[1][0] << 16;
        boostPositionY = hudIconPositions[1][1] << 16;
        potionCount = 0;
        potionMode = false;
        potionTargetsCollected = false;
        potionTargets = new Vector<>();
        rowClearMode = false;
        blastApplied = false;
        rowClearApplied = false;
        potionFlying = false;
        potionTarget = 0;
        pendingBonusTiles = new Vector<>();
        timeWarningShown = false;
        levelTimeMillis = 0;
        totalLevelTimeMillis = 0;
        currentHintIndex = 0;
        hintPairs = new Vector<>();
        comboPopupValues = new Vector<>();
        comboPopupPositions = new Vector<>();
        comboPopupAges = new Vector<>();
        comboPopupMults = new Vector<>();
        comboMultiplier = 1;
        inputMode = 1;
        selectedItemSlot = 0;
        cursorX = 5;
        cursorY = 5;
        // Centre of board cell (5,5): -6 + 105 = 99 px and 23 + 105 = 128 px, in 16.16; the screen
        // position starts on the target so the cursor does not slide in.
        cursorTargetScreenX = -6 + 21 * cursorX << 16;
        cursorTargetScreenY = 23 + 21 * cursorY << 16;
        cursorScreenX = cursorTargetScreenX;
        cursorScreenY = cursorTargetScreenY;
        cursorMoving = false;
        cursorAnimating = false;
    }

    // ========== Static Helper ==========

    /** Returns index of value in array, or array length if not found. */
    private static int indexOf(byte[] arr, byte val) {
        // paintLevel uses the index as a sprite frame; a code not in the table gives the array
        // length, one frame past the listed ones.
        for (int i = 0, n = arr.length; i < n; i++) {
            if (arr[i] == val) return i;
        }
        return arr.length;
    }

    // ========== Level Lifecycle ==========

    /** Returns true if the level is animating (not ready for input). */
    final boolean isBusy() {
        return boardBusy || animating;
    }

    /** Activates the 3x3 blast mode. */
    private boolean startBlast() {
        if (isBusy()) return false;
        // Once the board is idle the other item modes are cleared even if no blast is owned;
        // blastCount is spent later, when update applies the blast.
        freeSwapMode = false;
        potionMode = false;
        rowClearMode = false;
        if (!boardBusy && blastCount >= 1) {
            blastMode = true;
            return blastMode;
        }
        return false;
    }

    /** Activates the colour potion mode. */
    private boolean startPotion() {
        if (isBusy()) return false;
        // As in startBlast; the potion count is spent only after every cell of the chosen colour
        // has been hit.
        freeSwapMode = false;
        blastMode = false;
        rowClearMode = false;
        if (!boardBusy && potionCount >= 1) {
            potionMode = true;
            return potionMode;
        }
        return false;
    }

    /** Uses a time bonus item; it flies to the timer. */
    private boolean useTimeBonus() {
        if (isBusy()) return false;
        potionMode = false;
        blastMode = false;
        freeSwapMode = false;
        // The item is spent here, before its flight, and update adds the time when the icon
        // reaches the timer. Both branches return false, so a pointer press on this slot leaves no
        // item mode active.
        if (!boardBusy && timeBonusCount >= 1) {
            timeBonusCount--;
            timeBonusFlying = true;
            return false;
        }
        return false;
    }

    /** Activates the row-clearing mode. */
    private boolean startRowClear() {
        // Unlike the other start methods the modes are cleared before the busy check, so a
        // row-clear press while tiles animate still cancels other items.
        blastMode = false;
        freeSwapMode = false;
        potionMode = false;
        if (!boardBusy && rowClearCount >= 1 && !isBusy()) {
            rowClearMode = true;
            return rowClearMode;
        }
        return false;
    }

    /** Releases level resources and resets the state machine. */
    final void cleanupLevelData() {
        // isLoading makes update return at once while the level data is torn down.
        isLoading = true;
        screenReady = false;
        isAssetsLoaded = false;
        columnSweepActive = false;
        digitFont = null;
        images[0] = null;
        images[1] = null;
        images[2] = null;
        images[3] = null;
        images[4] = null;
        images[5] = null;
        images[6] = null;
        images[7] = null;
        images[8] = null;
        images[9] = null;
        images[10] = null;
        images[11] = null;
        images[12] = null;
        images[13] = null;
        images[14] = null;
        images[15] = null;
        images[16] = null;
        images[17] = null;
        artefactLevelImage = null;
        levelIds = null;
        levelMaps = null;
        levelTimers = null;
        scoreTargets = null;
        scoreThresholdGold = null;
        scoreThresholdSilver = null;
        levelFlags = null;
        scoreMilestonePerLevel = null;
        scoreThresholdBronze = null;
        levelRecordScores = null;

        pendingBonusTiles.removeAllElements();
        potionTargets.removeAllElements();
        hintPairs.removeAllElements();

        GameCanvas.newGame = false;

        if (GameCanvas.newGame) {
            GameCanvas.levelNumber = GameCanvas.worldStartLevels[GameCanvas.worldIndex];
        }

        // Passes whether a level had been loaded, before levelLoaded is reset below.
        GameCanvas.setGameActive(levelLoaded);
        levelLoaded = false;

        for (int ty = 0; ty < 10; ty++) {
            for (int tx = 0; tx < 10; tx++) {
                tiles[tx][ty] = null;
            }
        }

        artefactLevelData = null;

        // Gives the garbage collector a chance to reclaim the released images and arrays, then
        // pauses 500 ms before the state machine restarts.
        try {
            System.gc();
            Thread.sleep(500L);
        } catch (Exception e) {
        }

        // State 0 sends the next update back through the story check.
        levelState = 0;
        isLoading = false;
    }

    // ========== Asset Loading ==========

    /** Loads all game resources: images, level data. */
    private void loadAssets() {
        // Each stage sets loadingPhase and then calls GameCanvas.stepLoading to advance the
        // loading display; if any stage throws, the catch below leaves levelLoaded false.
        try {
            loadingPhase = "1";
            restoringBoard = !GameCanvas.freshStart;
            GameCanvas.freshStart = false;

            loadingPhase = "2";
            // Board grid for Tile: origin (4, 33) and 21 x 21 px cells, the same numbers
            // paintLevel and the input handlers use.
            Tile.setGrid(4, 33, 21, 21);
            GameCanvas.stepLoading();

            loadingPhase = "3";
            images[0] = Image.createImage("/chips.png");
            GameCanvas.stepLoading();

            loadingPhase = "4";
            images[1] = Image.createImage("/bonus.png");
            GameCanvas.stepLoading();

            loadingPhase = "5";
            images[3] = Image.createImage("/energy.png");
            GameCanvas.stepLoading();

            loadingPhase = "6";
            images[10] = Image.createImage("/bonus_light.png");
            GameCanvas.stepLoading();

            loadingPhase = "7";
            images[11] = Image.createImage("/chips_die.png");
            GameCanvas.stepLoading();

            loadingPhase = "8";
            images[4] = Image.createImage("/chips_back.png");
            GameCanvas.stepLoading();

            images[5] = Image.createImage("/back3.png");
            GameCanvas.stepLoading();

            images[6] = Image.createImage("/plate_top.png");
            GameCanvas.stepLoading();

            images[7] = Image.createImage("/plate_bottom.png");
            GameCanvas.stepLoading();

            images[8] = Image.createImage("/cursor.png");
            GameCanvas.stepLoading();

            images[9] = Image.createImage("/hud_bonus.png");
            GameCanvas.stepLoading();

            hudIconWidth = (short) (images[9].getWidth() / 4);
            hudIconHeight = (short) images[9].getHeight();

            digitFont = Image.createImage("/score_font.png");
            // score_font.png has 12 glyphs in a row: digits 0..9 at their own index, and 11 is the
            // sign drawn by drawNumber.
            digitWidth = (short) (digitFont.getWidth() / 12);
            digitHeight = (short) digitFont.getHeight();
            GameCanvas.stepLoading();

            images[12] = Image.createImage("/bonus_cursor.png");
            images[13] = Image.createImage("/bomus_light.png");
            images[14] = Image.createImage("/potion_effect.png");
            images[15] = Image.createImage("/chips_boom.png");
            images[16] = Image.createImage("/plate_bottom_bar.png");
            images[17] = Image.createImage("/chips_light.png");
            GameCanvas.stepLoading();

            GameCanvas.stepLoading();

            GameCanvas.stepLoading();

            // openResource returns null until trialState is at least 1; in that case the first
            // read throws and the load stops in the catch.
            DataInputStream levelDataStream = new DataInputStream(
                    openResource(getClass(), "/levels.bin")
            );
            // levels.bin holds a count byte, one skipped byte, then 92 bytes per level: id,
            // 64-byte map, time limit in seconds as a short, three ints, a flag byte and three
            // more ints.
            levelCount = levelDataStream.readByte();
            levelDataStream.readByte();

            levelIds = new byte[levelCount];
            levelMaps = new byte[levelCount][64];
            levelTimers = new short[levelCount];
            scoreTargets = new int[levelCount];
            scoreThresholdGold = new int[levelCount];
            scoreThresholdSilver = new int[levelCount];
            levelFlags = new byte[levelCount];
            scoreMilestonePerLevel = new int[levelCount];
            scoreThresholdBronze = new int[levelCount];
            levelRecordScores = new int[levelCount];

            GameCanvas.stepLoading();

            for (int i = 0; i < levelCount; i++) {
                levelIds[i] = levelDataStream.readByte();
                levelDataStream.read(levelMaps[i]);
                levelTimers[i] = levelDataStream.readShort();
                scoreTargets[i] = levelDataStream.readInt();
                scoreThresholdGold[i] = levelDataStream.readInt();
                scoreThresholdSilver[i] = levelDataStream.readInt();
                levelFlags[i] = levelDataStream.readByte();
                scoreMilestonePerLevel[i] = levelDataStream.readInt();
                scoreThresholdBronze[i] = levelDataStream.readInt();
                levelRecordScores[i] = levelDataStream.readInt();
            }

            GameCanvas.stepLoading();

            // Clearing slot 2 makes startLevel load artefact_0.png again.
            images[2] = null;
            GameCanvas.stepLoading();

            // Cache tutorial tip flags
            tip60Shown = GameCanvas.tipFlags[2];
            tip61Shown = GameCanvas.tipFlags[3];
            tip62Shown = GameCanvas.tipFlags[4];
            tip66Shown = GameCanvas.tipFlags[5];
            tip65Shown = GameCanvas.tipFlags[6];
            tip64Shown = GameCanvas.tipFlags[7];
            tipFlag8 = GameCanvas.tipFlags[8];
            tip63Shown = GameCanvas.tipFlags[9];
            tipFlag10 = GameCanvas.tipFlags[10];
            tipFlag11 = GameCanvas.tipFlags[11];
            tipFlag12 = GameCanvas.tipFlags[12];
            tip69Shown = GameCanvas.tipFlags[14];
            tip67Shown = GameCanvas.tipFlags[15];
            tip70Shown = GameCanvas.tipFlags[16];
            tip68Shown = GameCanvas.tipFlags[17];

            // startLevel reads levelMaps, levelIds and levelTimers, so it must run after the table
            // is filled; it also builds the first board.
            startLevel();

            GameCanvas.stepLoading();

            // Initialize column sweep offsets
            for (int i = 1; i < 9; i++) {
                // Each inner column starts one 21 px column further left than the one before, plus
                // a random shift of -10 + GameCanvas.random(21) px, all in 16.16; column 3 with a
                // shift of 5 starts at -63 + 5 = -58 px.
                sweepOffsets[i] = -(i * 21 << 16) + (-10 + GameCanvas.random(21) << 16);
            }

            levelDataStream.close();

            // Load artefact layout data
            DataInputStream artDataStream = new DataInputStream(
                    openResource(getClass(), "/levels_ispy_artefact.bin")
            );
            // 47 artefact records of 13 bytes, indexed by levelId.
            artefactLevelData = new byte[47][13];

            // Read byte by byte; a short file throws EOFException into the catch and leaves
            // levelLoaded false.
            for (int i = 0; i < 47; i++) {
                for (int j = 0; j < 13; j++) {
                    artefactLevelData[i][j] = artDataStream.readByte();
                }
            }

            artDataStream.close();
            // Only a completed load clears the restore flag and marks the level loaded.
            GameCanvas.newGame = false;
            restoringBoard = false;
            levelLoaded = true;

        } catch (Exception e) {
            e.printStackTrace();
            loadingPhase = new StringBuffer().append(loadingPhase).append(e.toString()).toString();
        }
    }

    // ========== Board Generation ==========

    /** Recolours tiles that form matches so the board starts without any. */
    private void recolourMatches() {
        // checkBoardMatches(false) marks every run without scoring it or keeping popups; with no
        // run there is nothing to recolour.
        if (!checkBoardMatches(false)) return;

        byte crossType1 = 0;
        byte centreType = 0;
        byte crossType2 = 0;
        // newType doubles as a flag: 14 means the cell is not the middle of a run, and 10 starts
        // the search for a replacement colour.
        byte newType = 14;

        for (int y = 1; y < 9; y++) {
            for (int x = 1; x < 9; x++) {
                // A marked cell with marked neighbours above and below is the middle of a vertical
                // run, and with marked neighbours left and right the middle of a horizontal one;
                // the replacement must differ from the cell and from the two neighbours across the
                // run, so it cannot become the middle of a new run in that direction.
                if (!markedTiles[y][x]) continue;

                if (markedTiles[y - 1][x] && markedTiles[y + 1][x]) {
                    centreType = tiles[y][x].type;
                    crossType1 = tiles[y][x - 1].type;
                    crossType2 = tiles[y][x + 1].type;
                    newType = 10;
                } else if (markedTiles[y][x - 1] && markedTiles[y][x + 1]) {
                    centreType = tiles[y][x].type;
                    crossType1 = tiles[y - 1][x].type;
                    crossType2 = tiles[y + 1][x].type;
                    newType = 10;
                }

                if (newType != 10) continue;

                // Steps up from 10 past at most three used types, so the result is at most 13;
                // with the cell 10 and the neighbours 11 and 12 it tries 10, 11 and 12 and settles
                // on 13.
                while (centreType == newType || crossType1 == newType || crossType2 == newType) {
                    newType++;
                }

                tiles[y][x].type = newType;
                board[y][x] = newType;
                // Unmarking the changed cell stops the next cell of the same run from counting as
                // a middle, so a five-cell run is broken at its second and fourth cells and a
                // four-cell run at its second only.
                markedTiles[y][x] = false;
                newType = 14;
            }
        }

        // Clear remaining marks
        for (int y = 1; y < 9; y++) {
            for (int x = 1; x < 9; x++) {
                markedTiles[y][x] = false;
            }
        }
    }

    /** Starts all tiles falling off the board, with a random delay per column. */
    private void scatterTilesBottom() {
        // Every cell, walls included, falls 8 rows; one random delay of 200 +
        // GameCanvas.random(50) ms is shared by the whole column.
        for (int x = 0; x < 10; x++) {
            int fallDelay = 200 + GameCanvas.random(50);
            for (int y = 0; y < 10; y++) {
                tiles[y][x].fall(8);
                tiles[y][x].delay = (short) fallDelay;
            }
        }
    }

    /**
     * Refills board tiles with fresh chips after a reshuffle.
     */
    private void refillBoard() {
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 10; y++) {
                // artefactIndex and bonus survive the re-init; only chip cells (10..14) get a new
                // colour.
                byte artefact = tiles[y][x].artefactIndex;
                byte bonus = tiles[y][x].bonus;
                if (board[y][x] >= 10 && board[y][x] <= 14) {
                    board[y][x] = (byte) (10 + GameCanvas.random(5));
                }
                // Each tile restarts 8 rows above its cell and falls 8 rows, so the whole board
                // drops back in, columns 250 ms apart.
                tiles[y][x].init(board[y][x], x, y - 8, bonus);
                tiles[y][x].fall(8);
                // Columns drop 250 ms apart.
                tiles[y][x].delay = (short) (250 * x);
                tiles[y][x].artefactIndex = artefact;
            }
        }
        // The new colours are corrected so the refilled board starts without runs.
        recolourMatches();
        GameCanvas.playSound(15);
    }

    // ========== Level Initialization ==========

    /** Initializes a new level from board state or saved data. */
    final void startLevel() {
        // playerMoved stays false until the first swap or item use; until then the level timer
        // does not run and no hint sparkle starts.
        playerMoved = false;

        // A story-marker level builds no board: it records the world, releases the level data and
        // leaves update in state 2 to play that world's cutscene.
        if (levelMaps[GameCanvas.levelNumber][0] == -2) {
            GameCanvas.storyPending = 1;
            GameCanvas.worldIndex = levelMaps[GameCanvas.levelNumber][1];
            GameCanvas.mode = 2;
            cleanupLevelData();
            levelState = 2;
            images[2] = null;
            return;
        }

        // Restore player state from saved game
        totalScore = GameCanvas.savedScore;
        blastCount = GameCanvas.savedBlastCount;
        blastMode = false;
        blastApplied = false;
        timeBonusCount = GameCanvas.savedTimeBonusCount;
        rowClearCount = GameCanvas.savedRowClearCount;
        freeSwapMode = false;
        rowClearMode = false;
        rowClearApplied = false;
        potionCount = GameCanvas.savedPotionCount;
        // freePotion grants one potion when none is owned.
        if (GameCanvas.freePotion && potionCount < 1) potionCount++;
        potionMode = false;
        potionTargetsCollected = false;
        selectedItemSlot = 0;
        itemSelected = false;
        animating = false;
        potionTargets.removeAllElements();
        potionFlying = false;
        cursorCount = 0;
        cursorCoords[0] = -1;
        cursorCoords[1] = -1;
        swapPhase = 0;
        potionFlying = false;

        try {
            // Loaded again only after loadAssets or a story marker has cleared slot 2; a failed
            // load leaves the slot null.
            if (images[2] == null) {
                images[2] = Image.createImage("/artefact_0.png");
            }
        } catch (Exception e) {
        }

        comboPopupValues.removeAllElements();
        comboPopupPositions.removeAllElements();
        comboPopupAges.removeAllElements();
        comboPopupMults.removeAllElements();

        timeUsed = 0;
        timeBonus = 0;
        levelScore = 0;

        // When continuing, the artefact totals come from the save; a fresh level counts them again
        // while building the board below.
        if (restoringBoard) {
            targetTileCount = GameCanvas.savedTargetCount;
            collectedCount = GameCanvas.savedCollectedCount;
        } else {
            targetTileCount = 0;
            collectedCount = 0;
        }

        levelProgress = 0;
        timeWarningShown = false;

        // Count levels since the last story marker
        levelId = levelIds[GameCanvas.levelNumber];
        subLevelIndex = 0;
        for (int i = 0; i < GameCanvas.levelNumber; i++) {
            if (levelMaps[i][0] == -2) {
                subLevelIndex = 0;
            } else {
                subLevelIndex++;
            }
        }

        spawnedBonusCount = 0;
        if (GameCanvas.replayCount > 0) {
            bonusGoal = (byte) (baseBonus + bonusStep * (GameCanvas.replayCount - 1));
            if (bonusGoal > bonusCap) {
                bonusGoal = bonusCap;
            }
        } else {
            bonusGoal = 0;
        }

        boolean belowEmpty;
        byte bonusId;
        // Columns outer and rows inner, so artefact pieces are numbered column by column, top to
        // bottom, and each column's floor row is found in one pass.
        for (int gridX = 0; gridX < 10; gridX++) {
            // belowEmpty re-arms on empty cells (1), bonus cells and, when restoring, any code
            // above 1; the next hole (0) or wall (-1) then records the row above it as the column
            // floor, and a later record replaces an earlier one. The top wall always gives a first
            // record of -1.
            belowEmpty = true;

            for (int gridY = 0; gridY < 10; gridY++) {

                // Clear existing tile
                if (tiles[gridY][gridX] != null) {
                    tiles[gridY][gridX] = null;
                }

                // Set up grid cell state
                if (gridY == 0 || gridX == 0 || gridY == 9 || gridX == 9) {
                    board[gridY][gridX] = -1;   // wall
                } else if (GameCanvas.newGame || !restoringBoard) {
                    // New level: load from level map
                    board[gridY][gridX] = levelMaps[GameCanvas.levelNumber][gridX - 1 + (gridY - 1) * 8];
                    if (board[gridY][gridX] == 5) {
                        board[gridY][gridX] = (byte) (10 + GameCanvas.random(5));
                    }
                } else {
                    // Continuing: restore from save
                    board[gridY][gridX] = GameCanvas.savedBoard[gridY * 10 + gridX];
                    if (board[gridY][gridX] > 1) {
                        belowEmpty = true;
                    }
                }

                // Create tile object and assign visuals
                tiles[gridY][gridX] = new Tile();

                // An empty cell becomes a random chip on a fresh level; when restoring it stays
                // empty so dropTiles fills it.
                if (board[gridY][gridX] == 1) {
                    belowEmpty = true;
                    if (!GameCanvas.newGame && restoringBoard) {
                        tiles[gridY][gridX].init(
                                board[gridY][gridX], gridX, gridY - 8, (byte) 0);
                    } else {
                        board[gridY][gridX] = (byte) (10 + GameCanvas.random(5));
                        tiles[gridY][gridX].init(
                                board[gridY][gridX], gridX, gridY - 8, (byte) 0);
                    }
                } else if (board[gridY][gridX] >= 15) {
                    // Chip carrying a bonus
                    belowEmpty = true;
                    // Codes 15 and up are bonus ids: the cell becomes a random chip carrying that
                    // bonus.
                    bonusId = board[gridY][gridX];
                    board[gridY][gridX] = (byte) (10 + GameCanvas.random(5));
                    tiles[gridY][gridX].init(
                            board[gridY][gridX], gridX, gridY - 8, bonusId);
                } else {
                    // Remember the row above the first empty cell or wall
                    if (board[gridY][gridX] == 0 && belowEmpty) {
                        belowEmpty = false;
                        columnFloorY[gridX] = (byte) (gridY - 1);
                    }
                    if (board[gridY][gridX] == -1 && belowEmpty) {
                        belowEmpty = false;
                        columnFloorY[gridX] = (byte) (gridY - 1);
                    }

                    if (!GameCanvas.newGame && restoringBoard) {
                        // Restore from save
                        tiles[gridY][gridX].init(
                                board[gridY][gridX], gridX, gridY - 8, (byte) 0);
                        // The saved per-cell byte is an artefact number for artefact cells and a
                        // bonus id for every other cell.
                        if (board[gridY][gridX] == 2) {
                            tiles[gridY][gridX].artefactIndex = GameCanvas.savedTileData[gridY * 10 + gridX];
                        } else {
                            tiles[gridY][gridX].bonus = GameCanvas.savedTileData[gridY * 10 + gridX];
                        }
                    } else {
                        // Fresh start: number the artefact pieces
                        tiles[gridY][gridX].init(
                                board[gridY][gridX], gridX, gridY - 8, (byte) 0);
                        if (board[gridY][gridX] == 2) {
                            // Fresh numbering starts at 1; the number picks the column of
                            // artefact_0.png that paint draws, and any non-zero value counts
                            // toward collectedCount when the tile is removed.
                            targetTileCount++;
                            tiles[gridY][gridX].artefactIndex = targetTileCount;
                        }
                    }
                }

                // Every cell starts 8 rows above its place and falls in, the columns released 250
                // ms apart, so column 9 starts after 2250 ms.
                tiles[gridY][gridX].fall(8);
                tiles[gridY][gridX].delay = (short) (250 * gridX);
            }
        }

        // Saving the totals lets a continued game and the next-level handlers restore the artefact
        // count.
        GameCanvas.savedTargetCount = targetTileCount;
        GameCanvas.savedCollectedCount = collectedCount;

        // Initialize cursor
        cursorX = 5;
        cursorY = 5;
        cursorTargetScreenX = -6 + 21 * cursorX << 16;
        cursorTargetScreenY = 23 + 21 * cursorY << 16;
        cursorScreenX = cursorTargetScreenX;
        cursorScreenY = cursorTargetScreenY;
        inputMode = 1;

        // Map chips and random chips can line up, so runs are broken before play; needsMatchCheck
        // is still set below for the first settled board.
        recolourMatches();

        if (!GameCanvas.newGame && restoringBoard) {
            levelTimeMillis = GameCanvas.savedTimeLeft;
            totalLevelTimeMillis = GameCanvas.savedTotalTime;
        } else {
            // Limits are stored in seconds: a limit of 180 gives 180000 ms.
            levelTimeMillis = levelTimers[GameCanvas.levelNumber] * 1000;
            totalLevelTimeMillis = levelTimers[GameCanvas.levelNumber] * 1000;
        }

        needsMatchCheck = true;
        boardBusy = true;

        GameCanvas.stopSound();
        GameCanvas.playSound(16);

        hintDisplayTimer = 0;
        sparkleMode = false;
        sparkleFading = false;
        isLevelInfoShown = true;
        isLevelWonShown = false;
        bannerTimer = 0;
        bannerTextX = -10;
        bannerTextStopped = false;
        // For levelNumber 19 in world 1 this is (19 - 1) % 8 = 2, shown as level 3 on the banner
        // and the complete screen.
        worldLevelNumber = (GameCanvas.levelNumber - GameCanvas.worldIndex) % 8;
        bannerHeight = 0;
        bannerClosing = false;
        autosaveTimer = 0;

        // Load artefact image for this level
        try {
            // The completed picture is /artefact_<world>_<level in world>.png; a missing file is
            // only logged and leaves the field unchanged.
            artefactLevelImage = Image.createImage(
                    new StringBuffer().append("/artefact_").append(GameCanvas.worldIndex).append("_")
                            .append(worldLevelNumber).append(".png").toString()
            );
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        screenReady = true;
        GameCanvas.newGame = false;
        GameCanvas.setGameActive(true);
    }

    // ========== Match Detection ==========

    /**
     * Scans the entire board for 3+ tile matches and collects swap hints.
     * Sets markedTiles[y][x] = true for matched cells.
     *
     * @param scoreMatches if true, score the matches; if false, discard the score popups
     * @return true if at least one match was found
     */
    private boolean checkBoardMatches(boolean scoreMatches) {
        // Each call rebuilds the hint list from scratch and restarts its cycle.
        currentHintIndex = 0;
        hintPairs.removeAllElements();

        boolean plainMatch = true;
        boolean foundMatch = false;

        // Clear previous marks
        for (int ry = 1; ry < 9; ry++) {
            for (int cx = 1; cx < 9; cx++) {
                markedTiles[ry][cx] = false;
            }
        }

        // comboCounts[n] counts runs of length n; a cell that ends no run adds to index 2, which
        // scoring skips. vLengths[c] counts the middles of the vertical run still open in column
        // c.
        byte[] comboCounts = new byte[8];  // matches per length
        byte[] vLengths = new byte[8];     // vertical match lengths

        for (int ry = 1; ry < 9; ry++) {
            int hLen = 0;

            for (int cx = 1; cx < 9; cx++) {
                byte tileType = board[ry][cx];
                // Only chips (10 and up) take part; walls, gaps, items and artefact pieces are
                // skipped and do not close an open run.
                if (tileType < 10) continue;

                // Check vertical match
                if (board[ry - 1][cx] == tileType && board[ry + 1][cx] == tileType) {
                    markedTiles[ry][cx] = true;
                    markedTiles[ry - 1][cx] = true;
                    markedTiles[ry + 1][cx] = true;
                    foundMatch = true;
                    vLengths[cx - 1]++;

                    // Matches touching a bonus skip the plain match sound
                    if ((tiles[ry][cx].bonus >= 15 && tiles[ry][cx].bonus <= 60)
                            || (tiles[ry - 1][cx].bonus >= 15 && tiles[ry - 1][cx].bonus <= 60)
                            || (tiles[ry + 1][cx].bonus >= 15 && tiles[ry + 1][cx].bonus <= 60)) {
                        plainMatch = false;
                    }
                } else {
                    // No vertical match -- check for potential matches (hints)
                    if (ry < 8 && board[ry - 1][cx] == tileType) {
                        addMoveHints(tileType, (byte) cx, (byte) ry, (byte) cx, (byte) (ry + 1));
                    }
                    if (ry > 0 && board[ry + 1][cx] == tileType) {
                        addMoveHints(tileType, (byte) cx, (byte) ry, (byte) cx, (byte) (ry - 1));
                    }

                    // Check for horizontal potential match
                    if (ry > 0 && ry < 8 && board[ry - 1][cx] == board[ry + 1][cx]
                            && board[ry + 1][cx] >= 10 && tiles[ry][cx].bonus == 0) {
                        byte matchType = board[ry + 1][cx];

                        if (cx > 0 && board[ry][cx - 1] == matchType && tiles[ry][cx - 1].bonus == 0) {
                            Integer hint = new Integer((cx - 1 << 24) + (ry << 16) + (cx << 8) + ry);
                            if (!hintPairs.contains(hint)) {
                                hintPairs.addElement(hint);
                            }
                        }
                        if (cx < 8 && board[ry][cx + 1] == matchType && tiles[ry][cx + 1].bonus == 0) {
                            Integer hint = new Integer((cx << 24) + (ry << 16) + (cx + 1 << 8) + ry);
                            if (!hintPairs.contains(hint)) {
                                hintPairs.addElement(hint);
                            }
                        }
                    }

                    // Flush pending vertical match for this column
                    if (vLengths[cx - 1] > 0) {
                        int popupY = 33 + 21 * ry - 21 * (vLengths[cx - 1] + 2) / 2;
                        int popupX = 4 + 21 * cx - 21;
                        comboPopupValues.addElement(
                                new Integer((vLengths[cx - 1] + 2) * ((vLengths[cx - 1] + 2) * 5 - 10))
                        );
                        comboPopupPositions.addElement(new Integer((popupX << 16) + popupY));
                        comboPopupAges.addElement(new Integer(2000));
                        comboPopupMults.addElement(new Byte(comboMultiplier));
                    }
                    comboCounts[vLengths[cx - 1] + 2]++;
                    vLengths[cx - 1] = 0;
                }

                // ===== Horizontal match check =====
                if (board[ry][cx - 1] == tileType && board[ry][cx + 1] == tileType) {
                    markedTiles[ry][cx] = true;
                    markedTiles[ry][cx - 1] = true;
                    markedTiles[ry][cx + 1] = true;
                    foundMatch = true;
                    hLen++;

                    if ((tiles[ry][cx].bonus >= 15 && tiles[ry][cx].bonus <= 60)
                            || (tiles[ry][cx - 1].bonus >= 15 && tiles[ry][cx - 1].bonus <= 60)
                            || (tiles[ry][cx + 1].bonus >= 15 && tiles[ry][cx + 1].bonus <= 60)) {
                        plainMatch = false;
                    }
                } else {
                    if (cx < 8 && board[ry][cx - 1] == tileType) {
                        addMoveHints(tileType, (byte) cx, (byte) ry, (byte) (cx + 1), (byte) ry);
                    }
                    if (cx > 0 && board[ry][cx + 1] == tileType) {
                        addMoveHints(tileType, (byte) cx, (byte) ry, (byte) (cx - 1), (byte) ry);
                    }

                    if (cx > 0 && cx < 8 && board[ry][cx - 1] == board[ry][cx + 1]
                            && board[ry][cx + 1] >= 10 && tiles[ry][cx].bonus == 0) {
                        byte matchType2 = board[ry][cx + 1];

                        if (ry > 0 && board[ry - 1][cx] == matchType2 && tiles[ry - 1][cx].bonus == 0) {
                            Integer hint = new Integer((cx << 24) + (ry - 1 << 16) + (cx << 8) + ry);
                            if (!hintPairs.contains(hint)) {
                                hintPairs.addElement(hint);
                            }
                        }
                        if (ry < 8 && board[ry + 1][cx] == matchType2 && tiles[ry + 1][cx].bonus == 0) {
                            Integer hint = new Integer((cx << 24) + (ry << 16) + (cx << 8) + (ry + 1));
                            if (!hintPairs.contains(hint)) {
                                hintPairs.addElement(hint);
                            }
                        }
                    }

                    if (hLen > 0) {
                        int popupY = 33 + 21 * ry - 10;
                        // Centred on the run: a three-run in columns 3..5 closed at column 5 gets
                        // x = 4 + 105 - 31 = 78.
                        int popupX = 4 + 21 * cx - 21 * (hLen + 2) / 2;
                        comboPopupValues.addElement(
                                new Integer((hLen + 2) * ((hLen + 2) * 5 - 10))
                        );
                        comboPopupPositions.addElement(new Integer((popupX << 16) + popupY));
                        comboPopupAges.addElement(new Integer(2000));
                        comboPopupMults.addElement(new Byte(comboMultiplier));
                    }
                    comboCounts[hLen + 2]++;
                    hLen = 0;
                }
            }
        }

        // ===== Score matches =====
        if (foundMatch && scoreMatches) {
            // Sound 6 plays only when no matched cell carries a bonus of 15..60; plainMatch was
            // cleared above for those.
            if (plainMatch) {
                GameCanvas.playSound(6);
            }
            // Each run scores n * (5n - 10) times comboMultiplier, so a three-run and a four-run
            // found together at multiplier 2 give (15 + 40) * 2 = 110. The multiplier then rises
            // for the next pass of the cascade.
            for (int length = 3; length < 8; length++) {
                totalScore += length * (length * 5 - 10) * comboCounts[length] * comboMultiplier;
                comboStreak += comboCounts[length];
            }
            comboMultiplier++;
        } else {
            // With scoreMatches false (board set-up), the popups queued above are dropped so
            // building a board shows no score.
            if (!scoreMatches) {
                comboPopupValues.removeAllElements();
                comboPopupPositions.removeAllElements();
                comboPopupAges.removeAllElements();
                comboPopupMults.removeAllElements();
            }
            comboStreak = 1;
        }

        needsMatchCheck = false;
        return foundMatch;
    }

    /** Renders a number using the score_font image, optionally prefixed with a sign. */
    private void drawNumber(Graphics graphics, int x, int y, int value, boolean withSign, boolean signOnly) {
        // Anchor 6 is left edge and vertical centre, and x moves right one glyph after each glyph
        // drawn. With signOnly the sign glyph is all that is drawn, which the HUD uses for counts
        // above 9.
        if (withSign) {
            graphics.drawRegion(
                    digitFont, digitWidth * 11, 0, digitWidth, digitHeight, 0,
                    x, y, 6
            );
            x += digitWidth;
            if (signOnly) return;
        }
        if (value > 100) {
            graphics.drawRegion(
                    digitFont, digitWidth * (value / 100), 0, digitWidth, digitHeight, 0,
                    x, y, 6
            );
            x += digitWidth;
            value %= 100;
        }
        if (value > 10) {
            graphics.drawRegion(
                    digitFont, digitWidth * (value / 10), 0, digitWidth, digitHeight, 0,
                    x, y, 6
            );
            x += digitWidth;
        }
        graphics.drawRegion(
                digitFont, digitWidth * (value % 10), 0, digitWidth, digitHeight, 0,
                x, y, 6
        );
    }

    /**
     * Checks whether moving the tile into (targetX, targetY) would complete a match
     * and adds the matching swaps to hintPairs if so.
     */
    private void addMoveHints(byte tileType, byte fromX, byte fromY, byte targetX, byte targetY) {
        // The target must be a movable piece with no bonus: not a gap or wall (below 2) and not
        // code 8 or 9.
        if (board[targetY][targetX] < 2 || tiles[targetY][targetX].bonus > 0
                || board[targetY][targetX] == 9
                || board[targetY][targetX] == 8) {
            return;
        }

        // Each neighbour of the target except the one toward the existing pair is checked, and a
        // matching neighbour gives a swap with the target. For a pair at (4,2) and (4,3) with
        // target (4,4), a match at (3,4) adds 0x03040404.
        if (targetX > 0 && targetX - 1 != fromX
                && board[targetY][targetX - 1] == tileType
                && tiles[targetY][targetX - 1].bonus == 0
                && board[targetY][targetX - 1] != 9
                && board[targetY][targetX - 1] != 8) {
            Integer hint = new Integer(
                    (targetX - 1 << 24) + (targetY << 16) + (targetX << 8) + targetY
            );
            if (!hintPairs.contains(hint)) {
                hintPairs.addElement(hint);
            }
        }
        if (targetX < 8 && targetX + 1 != fromX
                && board[targetY][targetX + 1] == tileType
                && tiles[targetY][targetX + 1].bonus == 0
                && board[targetY][targetX + 1] != 9
                && board[targetY][targetX + 1] != 8) {
            Integer hint = new Integer(
                    (targetX << 24) + (targetY << 16) + (targetX + 1 << 8) + targetY
            );
            if (!hintPairs.contains(hint)) {
                hintPairs.addElement(hint);
            }
        }
        if (targetY > 0 && targetY - 1 != fromY
                && board[targetY - 1][targetX] == tileType
                && tiles[targetY - 1][targetX].bonus == 0
                && board[targetY - 1][targetX] != 9
                && board[targetY - 1][targetX] != 8) {
            Integer hint = new Integer(
                    (targetX << 24) + (targetY - 1 << 16) + (targetX << 8) + targetY
            );
            if (!hintPairs.contains(hint)) {
                hintPairs.addElement(hint);
            }
        }
        if (targetY < 8 && targetY + 1 != fromY
                && board[targetY + 1][targetX] == tileType
                && tiles[targetY + 1][targetX].bonus == 0
                && board[targetY + 1][targetX] != 9
                && board[targetY + 1][targetX] != 8) {
            Integer hint = new Integer(
                    (targetX << 24) + (targetY << 16) + (targetX << 8) + (targetY + 1)
            );
            if (!hintPairs.contains(hint)) {
                hintPairs.addElement(hint);
            }
        }
    }

    // ========== Dropping / Filling ==========

    /**
     * Drops tiles down into empty spaces and creates new tiles at the top.
     *
     * @return true if any tiles actually moved
     */
    private boolean dropTiles() {
        boolean anyMovement = false;

        for (int sx = 1; sx < 9; sx++) {
            // Per column: emptyRows queues gap rows from the bottom up, emptyStart is the lowest
            // gap not yet filled, and dropDelay staggers moving tiles by 45 ms each.
            short dropDelay = 0;
            byte[] emptyRows = new byte[8];
            byte emptyStart = 0;
            byte emptyCount = 0;

            // Search from bottom (y=9) to top (y=1) for empty tiles
            for (int ry = 9; ry > 0; ry--) {
                if (board[ry][sx] == 1) {
                    emptyRows[emptyCount++] = (byte) ry;
                }
                if (tiles[ry][sx].type == 0 && emptyCount - emptyStart > 1) {
                    emptyCount++;
                } else if (board[ry][sx] > 1 && emptyCount - emptyStart > 0) {
                    if (tiles[ry][sx].bonus >= 45) {
                        // Tiles with a bonus of 45+ don't fall; the gaps below them are reset to empty
                        for (int e = emptyStart; e < emptyCount; e++) {
                            byte srcRow = emptyRows[e];
                            tiles[srcRow][sx] = null;
                            tiles[srcRow][sx] = new Tile();
                            board[srcRow][sx] = 1;
                            tiles[srcRow][sx].init(
                                    board[srcRow][sx], sx, srcRow, (byte) 0
                            );
                        }
                        emptyCount = 0;
                        emptyStart = 0;
                    } else {
                        // Drop the tile into the lowest empty slot
                        byte targetRow = emptyRows[emptyStart];
                        // The move keeps the Tile object and lets it fall the row difference; its
                        // old slot is queued as a gap and gets overwritten later in this pass.
                        int column = tiles[ry][sx].column;
                        tiles[targetRow][column] = null;
                        tiles[targetRow][column] = tiles[ry][sx];
                        tiles[targetRow][column].fall(emptyRows[emptyStart++] - tiles[ry][sx].row);
                        tiles[targetRow][column].delay = dropDelay;
                        dropDelay += 45;
                        anyMovement = true;
                        emptyRows[emptyCount++] = (byte) ry;
                    }
                }
            }

            // Create new tiles for remaining empty spaces at top
            if (emptyCount - emptyStart > 0) {
                // New tiles start remaining rows above their slots and fall that far. Delays count
                // down from dropDelay + 45 * remaining, so two new tiles after two moves
                // (dropDelay 90) wait 180 ms for the lower one and 135 ms for the upper.
                int remaining = emptyCount - emptyStart;
                short newDelay = (short) (dropDelay + 45 * remaining);

                for (int e = emptyStart; e < emptyCount; e++) {
                    byte targetRow = emptyRows[e];
                    tiles[targetRow][sx] = null;
                    tiles[targetRow][sx] = new Tile();

                    // Sometimes spawn a special bonus tile
                    if (bonusGoal > spawnedBonusCount && GameCanvas.random(50) == 0) {
                        tiles[targetRow][sx].init(
                                (byte) 9, sx, targetRow - remaining, (byte) 0
                        );
                        spawnedBonusCount++;
                    } else {
                        tiles[targetRow][sx].init(
                                (byte) (10 + GameCanvas.random(5)),
                                sx,
                                targetRow - remaining,
                                (byte) 0
                        );
                    }

                    tiles[targetRow][sx].fall(remaining);
                    tiles[targetRow][sx].delay = newDelay;
                    newDelay -= 45;
                }

                anyMovement = true;
            }
        }

        return anyMovement;
    }

    // ========== Cursor / Selection ==========

    /** Selects a tile; a second, adjacent pick (or any pick in free swap mode) starts the swap. */
    private void selectTile(byte column, byte row, boolean anySwap) {
        // Picks are refused, in this order, on a busy board or a type 0, 8 or 9 tile; on an empty
        // cell in potion mode; on a bonus tile or empty cell outside the blast, row-clear and
        // potion modes; on items and artefacts (2..7) in potion mode unless freePotion; on
        // anything but a chip when anySwap; and while a swap is pending (cursorCount 4).
        if (boardBusy || tiles[row][column].type == 9
                || tiles[row][column].type == 8
                || tiles[row][column].type == 0) {
            return;
        }
        if (tiles[row][column].type == 1 && potionMode) {
            return;
        }
        if ((tiles[row][column].bonus > 0 || tiles[row][column].type == 1)
                && !blastMode && !rowClearMode && !potionMode) {
            return;
        }
        if (!GameCanvas.freePotion && potionMode
                && tiles[row][column].type >= 2
                && tiles[row][column].type <= 7) {
            return;
        }
        if (anySwap && tiles[row][column].type < 10) {
            return;
        }
        if (cursorCount > 3) {
            return;
        }
        // Picking the first cell again cancels the selection.
        if (cursorCoords[0] == column && cursorCoords[1] == row) {
            swapPhase = 0;
            cursorCount = 0;
            selectFrame = 0;
            selectFrameTimer = 0;
            cursorCoords[0] = -1;
            cursorCoords[1] = -1;
            return;
        }
        cursorCoords[cursorCount++] = column;
        cursorCoords[cursorCount++] = row;
        // Sound 5 marks a first pick in normal play; blast and potion picks are silent.
        if (cursorCount == 2 && !blastMode && !potionMode) {
            GameCanvas.playSound(5);
        }
        cursorX = column;
        cursorY = row;
        // Sets an uncentred target; both input handlers replace it with the centred -6 / 23 form
        // straight after the call.
        cursorTargetScreenX = 21 * cursorX << 16;
        cursorTargetScreenY = 21 * cursorY << 16;
        if (cursorCount == 4) {
            idleTime = 0;
            // A second pick must be one step away (Manhattan distance 1) unless anySwap: (3,4)
            // then (5,4) is distance 2, plays sound 7 and keeps only the first pick, while (3,4)
            // then (4,4) starts the swap.
            if (Math.abs(cursorCoords[0] - cursorCoords[2])
                    + Math.abs(cursorCoords[1] - cursorCoords[3]) == 1 || anySwap) {
                if (anySwap) itemSelected = false;
                swapPhase = 1;
                selectFrame = 0;
                selectFrameTimer = 0;
                playerMoved = true;
                return;
            }
            GameCanvas.playSound(7);
            cursorCount = 2;
        }
    }

    // ========== Game Loop ==========

    /**
     * Main game update called every frame with the elapsed millis.
     */
    final void update(long elapsed) {
        // Called once per frame with the milliseconds since the last call; nothing advances while
        // cleanupLevelData has the level torn down.
        if (isLoading) return;

        // ===== State machine =====
        if (levelState == 0) {
            if (GameCanvas.storySkipped || !GameCanvas.newGame) {
                levelState = 3;
            } else if (GameCanvas.storyPending == 1) {
                levelState = 1;
                GameCanvas.storyPending = 0;
            } else {
                screenReady = false;
                GameCanvas.startCutscene((byte) 1, (byte) 0, (byte) 0);
                levelState = 2;
            }
        } else if (levelState == 1) {
            if (GameCanvas.storySkipped) {
                levelState = 3;
            } else {
                screenReady = false;
                GameCanvas.startCutscene((byte) 2, (byte) (1 + GameCanvas.worldIndex), GameCanvas.worldIndex);
                levelState = 2;
            }
        } else if (levelState == 2) {
            // World index 5 ends the game: the ending cutscene starts and all saved progress,
            // items and tip flags are reset and saved before returning to menu screen 14. Other
            // worlds start their cutscene and go on to loading.
            if (GameCanvas.storySkipped) {
                levelState = 3;
            } else if (GameCanvas.worldIndex == 5) {
                // Game complete -- restart from beginning
                GameCanvas.startCutscene((byte) 3, (byte) 2, (byte) 0);
                GameCanvas.newGame = true;
                GameCanvas.mode = 0;
                levelState = 0;
                GameCanvas.app.menu.screenState = 14;
                GameCanvas.app.menu.active = true;
                GameCanvas.newGame = true;
                GameCanvas.savedScore = 0;
                GameCanvas.savedBlastCount = 0;
                GameCanvas.savedTimeBonusCount = 0;
                GameCanvas.savedRowClearCount = 0;
                GameCanvas.savedPotionCount = 0;
                GameCanvas.savedTargetCount = 0;
                GameCanvas.savedCollectedCount = 0;
                GameCanvas.storyPending = 0;
                GameCanvas.levelNumber = 0;
                GameCanvas.replayCount = 0;
                GameCanvas.worldIndex = 0;
                for (int i = 0; i < 20; i++) {
                    GameCanvas.tipFlags[i] = false;
                }
                GameCanvas.saveGame();
            } else {
                screenReady = false;
                GameCanvas.startCutscene((byte) (5 + GameCanvas.worldIndex),
                        (byte) (5 + GameCanvas.worldIndex),
                        (byte) 0);
                GameCanvas.playSound(14);
                levelState = 3;
            }
        } else if (levelState == 3) {
            // The first pass loads everything, which also starts the level; later passes, such as
            // after the complete screen, only rebuild the board.
            if (!isAssetsLoaded) {
                GameCanvas.showLoading((byte) 20);
                loadAssets();
                GameCanvas.stepLoading();
                isAssetsLoaded = true;
                GameCanvas.stopSound();
                GameCanvas.playSound(16);
                levelState = 4;
            } else {
                levelState = 4;
                startLevel();
            }
        } else if (levelState == 4) {
            // ===== IN-GAME =====

            // Animate cursor
            if (cursorAnimating) {
                // Speeds are set on the first frame of a move as distance / 100 per millisecond,
                // so the cursor arrives in about 100 ms; from 99 px to 120 px the x speed is
                // 1376256 / 100 = 13762, about 3.4 px in a 16 ms frame. The clamps stop overshoot,
                // and the move ends when both axes reach the target.
                if (!cursorMoving) {
                    cursorSpeedY = (cursorTargetScreenY - cursorScreenY) / 100;
                    cursorSpeedX = (cursorTargetScreenX - cursorScreenX) / 100;
                    cursorMoving = true;
                } else {
                    cursorScreenY = (int) (cursorScreenY + cursorSpeedY * elapsed);
                    cursorScreenX = (int) (cursorScreenX + cursorSpeedX * elapsed);

                    // Clamp to target
                    if (cursorSpeedX < 0) {
                        cursorScreenX = cursorScreenX < cursorTargetScreenX
                                ? cursorTargetScreenX : cursorScreenX;
                    } else if (cursorSpeedX > 0) {
                        cursorScreenX = cursorScreenX > cursorTargetScreenX
                                ? cursorTargetScreenX : cursorScreenX;
                    }
                    if (cursorSpeedY < 0) {
                        cursorScreenY = cursorScreenY < cursorTargetScreenY
                                ? cursorTargetScreenY : cursorScreenY;
                    } else if (cursorSpeedY > 0) {
                        cursorScreenY = cursorScreenY > cursorTargetScreenY
                                ? cursorTargetScreenY : cursorScreenY;
                    }

                    if (cursorTargetScreenX == cursorScreenX
                            && cursorTargetScreenY == cursorScreenY) {
                        cursorMoving = false;
                        cursorAnimating = false;
                    }
                }
            }

            // ===== Score popup animation =====
            if (comboPopupValues.size() > 0) {
                // Ages fall by the frame time, and a popup is dropped from all four vectors
                // together once its age goes below zero.
                for (int i = 0; i < comboPopupValues.size(); i++) {
                    int age = ((Integer) comboPopupAges.elementAt(i)).intValue();
                    int remaining = (int) (age - elapsed);
                    if (remaining < 0) {
                        comboPopupValues.removeElementAt(i);
                        comboPopupPositions.removeElementAt(i);
                        comboPopupAges.removeElementAt(i);
                        comboPopupMults.removeElementAt(i);
                    } else {
                        comboPopupAges.setElementAt(new Integer(remaining), i);
                    }
                }
            }

            // ===== Idle hint animation =====
            if (hintPairs.size() > 0 && !sparkleMode && !boardBusy && idleTime >= 10000) {
                int hint = ((Integer) hintPairs.elementAt(currentHintIndex)).intValue();
                currentHintIndex = (currentHintIndex + 1 < hintPairs.size())
                        ? (byte) (currentHintIndex + 1)
                        : 0;
                hintBox[0] = (short) (4 + 21 * ((hint >> 24) - 1));
                hintBox[1] = (short) (33 + 21 * ((hint >> 16 & 0xFF) - 1));
                hintBox[2] = (short) (25 + 21 * ((hint >> 8 & 0xFF) - 1));
                hintBox[3] = (short) (54 + 21 * ((hint & 0xFF) - 1));
                for (int i = 0; i < 20; i++) {
                    sparkleTrail[2 * i] = hintBox[0];
                    sparkleTrail[2 * i + 1] = hintBox[1];
                }
                hintDisplayTimer = 0;
                sparkleMode = true;
                sparkleFading = false;
            } else if (sparkleMode) {
                // The sparkle stops once the board is busy again; after 10 s of display it stops
                // advancing and fades, ending when the last trail point reaches the head.
                if (boardBusy || idleTime < 10000) {
                    sparkleMode = false;
                }
                if (hintDisplayTimer > 10000) {
                    if (sparkleTrail[0] == sparkleTrail[38]
                            && sparkleTrail[1] == sparkleTrail[39]) {
                        sparkleMode = false;
                        sparkleFading = false;
                    } else {
                        sparkleFading = true;
                    }
                } else if (playerMoved) {
                    hintDisplayTimer = (short) (hintDisplayTimer + elapsed);
                }
            }

            // ===== Idle counter =====
            if (playerMoved && !boardBusy) {
                idleTime = (short) (idleTime + elapsed);
            } else {
                idleTime = 0;
            }

            // ===== Sparkle running around the hinted pair =====
            if (sparkleMode) {
                // The head moves 126 px per second, so a 40 ms frame adds 5 px. Each 4 px step
                // shifts the trail one slot and moves the head clockwise round hintBox (right
                // along the top, down the right, left along the bottom, up the left); at a corner
                // the unused part of the step carries onto the next edge. While fading the trail
                // still shifts but the head stays, so the tail closes in.
                int distance = (int) (elapsed * 126L) / 1000;
                sparkleDistance += distance;
                int step = 4;
                while (sparkleDistance > 4) {
                    sparkleDistance -= 4;

                    // Shift the trail
                    for (int i = 19; i >= 1; i--) {
                        sparkleTrail[2 * i] = sparkleTrail[2 * (i - 1)];
                        sparkleTrail[2 * i + 1] = sparkleTrail[2 * (i - 1) + 1];
                    }

                    if (sparkleFading) break;

                    if (sparkleTrail[1] == hintBox[1]) {
                        if (sparkleTrail[0] + step < hintBox[2]) {
                            sparkleTrail[0] += step;
                        } else {
                            step -= hintBox[2] - sparkleTrail[0];
                            sparkleTrail[0] = hintBox[2];
                        }
                    }
                    if (sparkleTrail[0] == hintBox[2]) {
                        if (sparkleTrail[1] + step < hintBox[3]) {
                            sparkleTrail[1] += step;
                        } else {
                            step -= hintBox[3] - sparkleTrail[1];
                            sparkleTrail[1] = hintBox[3];
                        }
                    }
                    if (sparkleTrail[1] == hintBox[3]) {
                        if (sparkleTrail[0] - step > hintBox[0]) {
                            sparkleTrail[0] -= step;
                        } else {
                            step -= sparkleTrail[0] - hintBox[0];
                            sparkleTrail[0] = hintBox[0];
                        }
                    }
                    if (sparkleTrail[0] == hintBox[0]) {
                        if (sparkleTrail[1] - step > hintBox[1]) {
                            sparkleTrail[1] -= step;
                        } else {
                            step -= sparkleTrail[1] - hintBox[1];
                            sparkleTrail[1] = hintBox[1];
                        }
                    }
                }
            }

            // ===== Progress bar animation =====
            if (levelProgress >> 16 < collectedCount * 21 / targetTileCount) {
                levelProgress = (int) (levelProgress + elapsed * (collectedCount * 21 / targetTileCount << 16) / 3000L);
                if (levelProgress >> 16 > collectedCount * 21 / targetTileCount) {
                    levelProgress = collectedCount * 21 / targetTileCount << 16;
                }
            }

            // ===== Reshuffle start =====
            if (reshuffleStage == 1) {
                cursorCount = 0;
                cursorCoords[0] = -1;
                cursorCoords[1] = -1;
                selectFrameTimer = 0;
                columnSweepActive = false;
                reshuffleStage = 2;
                scatterTilesBottom();
            }
            if (columnSweepActive) {
                for (int i = 1; i < 9; i++) {
                    sweepOffsets[i] = (int) (sweepOffsets[i] + sweepSpeed * elapsed);
                }
                if (sweepOffsets[8] >> 16 > 168) {
                    columnSweepActive = false;
                }
            } else if (sweepTimer < 10000) {
                sweepTimer = (int) (sweepTimer + elapsed);
            } else {
                for (int i = 1; i < 9; i++) {
                    sweepOffsets[i] = -(i * 21 << 16)
                            + (-20 + GameCanvas.random(40) << 16);
                }
                columnSweepActive = false;
                sweepTimer = 0;
            }

            // ===== Selection frame animation =====
            if (selectFrameTimer > 50) {
                selectFrame += selectFrameTimer / 50;
                selectFrameTimer %= 50;
                selectFrame = selectFrame < 12 ? selectFrame : (byte) (selectFrame % 12);
            } else if (cursorCount == 2) {
                selectFrameTimer = (short) (selectFrameTimer + elapsed);
            }

            // ===== Cursor frame animation =====
            if (cursorFrameTimer > 150) {
                if (cursorFrame == 5) {
                    cursorFrame = 0;
                } else {
                    cursorFrame++;
                }
                if (cursorPulse == 2) {
                    cursorPulseDir = -1;
                } else if (cursorPulse == 0) {
                    cursorPulseDir = 1;
                }
                if (cursorCount != 2 || cursorCount != 4) {
                    cursorPulse += cursorPulseDir;
                }
                cursorFrameTimer = 0;
            } else {
                cursorFrameTimer = (int) (cursorFrameTimer + elapsed);
            }
            // While a tile is picked the shine moves 10000 units per ms (about 0.15 px), crossing
            // its 84 px range in about 550 ms before restarting at -42 px.
            if (cursorCount == 2 || cursorCount == 4) {
                shineOffset = (int) (shineOffset + elapsed * 10000L);
                if (shineOffset > 2752512) {
                    shineOffset = -2752512;
                }
            }

            // ===== Level intro banner =====
            if (!boardBusy && isLevelInfoShown) {
                if (bannerHeight < 73 && !bannerClosing) {
                    bannerHeight = (short) (bannerHeight + elapsed);
                } else if (bannerTextX > 0 && bannerClosing) {
                    bannerHeight = (short) (bannerHeight - elapsed);
                }
                if (!bannerTextStopped) {
                    bannerTextX = (short) (bannerTextX + elapsed);
                }
                if (bannerTextX >= 88 && bannerTimer < 1000) {
                    bannerTextStopped = true;
                    bannerTextX = 88;
                }
                if (bannerTimer >= 1500) {
                    bannerTextStopped = false;
                    bannerClosing = true;
                }
                if (bannerTimer > 2000) {
                    isLevelInfoShown = false;
                    bannerClosing = false;
                    bannerHeight = 0;
                    for (int i = 0; i < 10; i++) {
                        for (int j = 0; j < 10; j++) {
                            markedTiles[j][i] = GameCanvas.savedMarks[j * 10 + i];
                            GameCanvas.savedMarks[j * 10 + i] = false;
                        }
                    }
                }
                bannerTimer = (int) (bannerTimer + elapsed);
            }

            // ===== Level won banner =====
            if (!boardBusy && isLevelWonShown) {
                if (bannerHeight < 73 && !bannerClosing) {
                    bannerHeight = (short) (bannerHeight + elapsed);
                } else if (bannerTextX > 0 && bannerClosing) {
                    bannerHeight = (short) (bannerHeight - elapsed);
                }
                if (!bannerTextStopped) {
                    bannerTextX = (short) (bannerTextX + elapsed);
                }
                if (bannerTextX >= 88 && bannerTimer < 1000) {
                    bannerTextStopped = true;
                    bannerTextX = 88;
                }
                if (bannerTimer >= 1500) {
                    bannerTextStopped = false;
                    bannerClosing = true;
                }
                if (bannerTimer > 2000) {
                    isLevelWonShown = false;
                    levelState = 5;
                    bannerClosing = false;
                    bannerHeight = 0;
                    GameCanvas.showHint((short) 140, (short) 95, (short) 41, 10000, (byte) 0);
                    GameCanvas.hintText = null;
                    GameCanvas.hintVisible = false;
                }
                bannerTimer = (int) (bannerTimer + elapsed);
                return;
            }

            // ===== Level failed banner =====
            if (!boardBusy && isLevelFailedShown) {
                if (bannerHeight < 73 && !bannerClosing) {
                    bannerHeight = (short) (bannerHeight + elapsed);
                } else if (bannerTextX > 0 && bannerClosing) {
                    bannerHeight = (short) (bannerHeight - elapsed);
                }
                if (!bannerTextStopped) {
                    bannerTextX = (short) (bannerTextX + elapsed);
                }
                if (bannerTextX >= 88 && bannerTimer < 1000) {
                    bannerTextStopped = true;
                    bannerTextX = 88;
                }
                if (bannerTimer >= 1500) {
                    bannerTextStopped = false;
                    bannerClosing = true;
                }
                if (bannerTimer > 2000) {
                    isLevelFailedShown = false;
                    GameCanvas.stopSound();
                    GameCanvas.app.menu.soundPlayed = false;
                    GameCanvas.previousMode = GameCanvas.mode;
                    GameCanvas.mode = 0;
                    GameCanvas.app.menu.screenState = 13;
                    GameCanvas.app.menu.active = true;
                    GameCanvas.app.menu.selectedIndex = 0;
                    levelRetried = true;
                    startLevel();
                }
                bannerTimer = (int) (bannerTimer + elapsed);
                return;
            }

            // Use item: blast (destroy a 3x3 area)
            if (cursorCount == 2 && blastMode) {
                if (!blastApplied) {
                    animating = true;
                    itemSelected = false;
                    boardBusy = true;

                    int r = cursorCoords[1] - 1;
                    for (int i = 0; i < 3; i++) {
                        int c = cursorCoords[0] - 1;
                        for (int j = 0; j < 3; j++) {
                            if (tiles[r][c].type >= 10 && tiles[r][c].type <= 14) {
                                markedTiles[r][c] = true;
                            }
                            c++;
                        }
                        r++;
                    }
                    blastCount--;
                    GameCanvas.playSound(2);
                    blastApplied = true;
                } else if (!boardBusy) {
                    cursorCount = 0;
                    cursorCoords[0] = -1;
                    cursorCoords[1] = -1;
                    blastApplied = false;
                    blastMode = false;
                    animating = false;
                }
            }

            // Item effect: time bonus flies to the timer
            if (timeBonusFlying) {
                // The icon covers the distance from HUD slot 1 to (90, 215) in about 500 ms: (90 -
                // 62) * 65536 / 500 = 3670 units per ms in x. It arrives when both coordinates
                // reach 90 and 215 px (5898240 and 14090240 are those values << 16) and then adds
                // half the level limit, 90 s on a 180 s level, to both remaining and total time.
                int deltaX = (90 - hudIconPositions[1][0]) * 65536 / 500;
                int deltaY = (215 - hudIconPositions[1][1]) * 65536 / 500;

                boostPositionX = (int) (boostPositionX + elapsed * deltaX);
                boostPositionY = (int) (boostPositionY + elapsed * deltaY);

                // Check if the bonus reached the timer
                if (boostPositionX >= 5898240 && boostPositionY >= 14090240) {
                    levelTimeMillis += levelTimers[GameCanvas.levelNumber] * 500;
                    totalLevelTimeMillis += levelTimers[GameCanvas.levelNumber] * 500;
                    boostPositionX = hudIconPositions[1][0] << 16;
                    boostPositionY = hudIconPositions[1][1] << 16;
                    timeBonusFlying = false;
                    timeWarningShown = false;
                    GameCanvas.playSound(18);
                }
            }

            // Use item: clear row
            if (cursorCount == 2 && rowClearMode) {
                if (!rowClearApplied) {
                    animating = true;
                    itemSelected = false;
                    boardBusy = true;

                    for (int x = 0; x < 10; x++) {
                        if (tiles[cursorCoords[1]][x].type == 1
                                || (tiles[cursorCoords[1]][x].type >= 10
                                && tiles[cursorCoords[1]][x].type <= 14)) {
                            markedTiles[cursorCoords[1]][x] = true;
                        }
                    }
                    rowClearCount--;
                    rowClearApplied = true;
                    GameCanvas.playSound(3);
                } else if (!boardBusy) {
                    cursorCount = 0;
                    cursorCoords[0] = -1;
                    cursorCoords[1] = -1;
                    rowClearApplied = false;
                    rowClearMode = false;
                    animating = false;
                }
            }

            // boardBusy is rebuilt from here on: the potion below and each Tile.update set it
            // again, so the item steps above saw the previous frame's value.
            boardBusy = false;

            // Use item: colour potion (removes every chip of the chosen colour)
            if (cursorCount == 2 && potionMode) {
                animating = true;
                itemSelected = false;
                boardBusy = true;

                if (!potionTargetsCollected) {
                    byte targetType = board[cursorCoords[1]][cursorCoords[0]];
                    for (int y = 9; y > 0; y--) {
                        for (int x = 0; x < 10; x++) {
                            if (board[y][x] == targetType) {
                                potionTargets.addElement(new Short((short) ((y << 8) + x)));
                            }
                        }
                    }
                    potionTargetsCollected = true;
                } else if (!potionFlying) {
                    if (potionTargets.size() == 0) {
                        potionTargetsCollected = false;
                        potionMode = false;
                        cursorCount = 0;
                        cursorCoords[0] = -1;
                        cursorCoords[1] = -1;
                        animating = false;
                        if (!GameCanvas.freePotion || potionCount > 1) {
                            potionCount--;
                        }
                    } else {
                        int index = GameCanvas.random(potionTargets.size());
                        potionTarget = ((Short) potionTargets.elementAt(index)).shortValue();
                        potionTargets.removeElementAt(index);
                        potionTargetY = 33 + ((potionTarget >> 8) - 1) * 21;
                        potionTargetX = 4 + ((potionTarget & 0xFF) - 1) * 21;
                        potionY = 33;
                        potionX = potionTargetX;
                        potionFixedY = potionY << 16;
                        potionFixedX = potionX << 16;
                        // Velocity grows by the acceleration times elapsed each frame and position
                        // by the velocity; a target in row 5 is 84 px down, giving 84 * 65536 / 20
                        // = 275251. x does not change, since potionX starts on the target column.
                        potionAccelY = (potionTargetY - potionY) * 65536 / 20;
                        potionAccelX = (potionTargetX - potionX) * 65536 / 20;
                        potionFlying = true;
                    }
                    GameCanvas.playSound(4);
                } else if (potionY == potionTargetY && potionX == potionTargetX) {
                    potionVelY = 0;
                    potionVelX = 0;
                    potionFlying = false;
                    markedTiles[potionTarget >> 8][potionTarget & 0xFF] = true;
                } else {
                    // Accelerate towards the target (16.16 fixed)
                    potionFixedY += potionVelY;
                    potionFixedX += potionVelX;
                    potionVelY = (int) (potionVelY + potionAccelY * elapsed);
                    potionVelX = (int) (potionVelX + potionAccelX * elapsed);
                    potionY = potionFixedY >> 16;
                    potionX = potionFixedX >> 16;
                    if (potionAccelX < 0) {
                        potionX = potionX < potionTargetX ? potionTargetX : potionX;
                    } else if (potionAccelX > 0) {
                        potionX = potionX > potionTargetX ? potionTargetX : potionX;
                    }
                    if (potionAccelY < 0) {
                        potionY = potionY < potionTargetY ? potionTargetY : potionY;
                    } else if (potionAccelY > 0) {
                        potionY = potionY > potionTargetY ? potionTargetY : potionY;
                    }
                }
            }

            // ===== Handle swap execution =====
            if (swapPhase == 1) {
                tiles[cursorCoords[1]][cursorCoords[0]].moveTo(cursorCoords[2], cursorCoords[3]);
                tiles[cursorCoords[3]][cursorCoords[2]].moveTo(cursorCoords[0], cursorCoords[1]);
                swapPhase = 2;
            }

            // ===== Update and animate tiles =====
            for (int y = 9; y > 0; y--) {
                for (int x = 0; x < 10; x++) {
                    if (markedTiles[y][x]) {
                        if (tiles[y][x].shielded) {
                            markedTiles[y][x] = false;
                            tiles[y][x].shielded = false;
                            GameCanvas.playSound(tiles[y][x].shieldLevel == 0 ? 19 : 9);
                        } else if (tiles[y][x].collectable) {
                            // Collect item
                            switch (board[y][x]) {
                                case 3:
                                    blastCount++;
                                    if (!GameCanvas.hintVisible && !tip63Shown) {
                                        GameCanvas.showHint(
                                                (short) 140, (short) 73, (short) 63,
                                                10000, (byte) 0
                                        );
                                        tip63Shown = true;
                                    }
                                    break;
                                case 4:
                                    timeBonusCount++;
                                    break;
                                case 6:
                                    potionCount++;
                                    break;
                                case 7:
                                    rowClearCount++;
                                    break;
                                default:
                                    break;
                            }
                            board[y][x] = 1;
                            tiles[y][x].type = 1;
                            tiles[y][x].collectable = false;
                            markedTiles[y][x] = false;
                            if (tiles[y][x].artefactIndex > 0) {
                                collectedCount++;
                            }
                        } else {
                            tiles[y][x].dying = true;
                            markedTiles[y][x] = false;
                        }
                    }

                    // Re-assign tile if its type changed
                    if (tiles[y][x].typeChanged) {
                        tiles[y][x].typeChanged = false;
                        board[y][x] = tiles[y][x].type;
                    }

                    // Update each tile animation state
                    boardBusy = tiles[y][x].update(elapsed) || boardBusy;
                }
            }

            // Refill after the reshuffle drop completes
            if (!GameCanvas.hintVisible && !boardBusy && reshuffleStage == 2) {
                GameCanvas.showHint((short) 140, (short) 73, (short) 90, 10000, (byte) 0);
                refillBoard();
                boardBusy = true;
                reshuffleStage = 0;
            }

            if (columnSweepActive && (boardBusy || itemSelected)) {
                columnSweepActive = false;
                sweepTimer = 0;
            }

            // Execute swap after the move animation completes
            if (!boardBusy && swapPhase == 2) {
                swapTemp = tiles[cursorCoords[1]][cursorCoords[0]];
                tiles[cursorCoords[1]][cursorCoords[0]] = tiles[cursorCoords[3]][cursorCoords[2]];
                tiles[cursorCoords[3]][cursorCoords[2]] = swapTemp;
                tiles[cursorCoords[1]][cursorCoords[0]].swapping = false;
                tiles[cursorCoords[3]][cursorCoords[2]].swapping = false;
                board[cursorCoords[1]][cursorCoords[0]]
                        = tiles[cursorCoords[1]][cursorCoords[0]].type;
                board[cursorCoords[3]][cursorCoords[2]]
                        = tiles[cursorCoords[3]][cursorCoords[2]].type;
                needsMatchCheck = true;
                swapPhase = 3;
            }

            // Run match detection
            if (!boardBusy && needsMatchCheck) {
                boardBusy = checkBoardMatches(true);
                if (!boardBusy) {
                    comboMultiplier = 1;
                }
            }

            // Swap without a match -- swap back
            if (swapPhase == 3) {
                if (!boardBusy && !restoreSwap && !freeSwapMode) {
                    cursorX = cursorCoords[0];
                    cursorY = cursorCoords[1];
                    cursorMoving = false;
                    cursorAnimating = false;
                    cursorTargetScreenX = -6 + 21 * cursorX << 16;
                    cursorTargetScreenY = 23 + 21 * cursorY << 16;
                    cursorAnimating = true;
                    swapPhase = 1;
                    byte tmp = cursorCoords[0];
                    cursorCoords[0] = cursorCoords[2];
                    cursorCoords[2] = tmp;
                    tmp = cursorCoords[1];
                    cursorCoords[1] = cursorCoords[3];
                    cursorCoords[3] = tmp;
                    restoreSwap = true;
                } else {
                    swapPhase = 0;
                    cursorCount = 0;
                    cursorCoords[3] = -1;
                    cursorCoords[2] = -1;
                    cursorCoords[1] = -1;
                    cursorCoords[0] = -1;
                    restoreSwap = false;
                    freeSwapMode = false;
                }
            }

            // ===== Items and artefact pieces that reached the floor are collected =====
            boolean floorItemsMarked = false;
            // Items (2..7) and type 9 tiles that reach their column's floor row are marked.
            // floorItemsMarked holds back the win check this frame so they are resolved first.
            if (!boardBusy && !restoreSwap) {
                for (int x = 1; x < 9; x++) {
                    byte floorType;
                    if (columnFloorY[x] != -1
                            && ((floorType = board[columnFloorY[x]][x]) >= 2 && floorType <= 7 || floorType == 9)) {
                        markedTiles[columnFloorY[x]][x] = true;
                        floorItemsMarked = true;
                    }
                }
            }

            // ===== Apply gravity =====
            if (!boardBusy) {
                // dropTiles runs only on a settled board; if anything moved, its result requests a
                // new match check for the landed tiles.
                needsMatchCheck = dropTiles();
            }

            // ===== Check if all pieces collected (level won) =====
            if (!boardBusy && !needsMatchCheck && !floorItemsMarked && collectedCount == targetTileCount) {
                if (levelTimeMillis > 0) {
                    timeUsed = (totalLevelTimeMillis - levelTimeMillis) / 1000;
                    timeBonus = 0;
                    // Leftover time pays 150 points per started 30 s: with 75 s left the loop runs
                    // three times (75000, 45000, 15000) for 450 points.
                    while (levelTimeMillis > 0) {
                        levelTimeMillis -= 30000;
                        totalScore += 150;
                        timeBonus += 150;
                        levelTimeMillis = levelTimeMillis < 0 ? 0 : levelTimeMillis;
                    }
                    levelScore = totalScore - GameCanvas.savedScore;
                    GameCanvas.savedScore = totalScore;
                } else if (timeUsed == 0) {
                    timeUsed = totalLevelTimeMillis / 1000;
                }
                isLevelInfoShown = false;
                // The win is not shown until the progress bar has caught up; update returns and
                // tries again next frame, and the time is already 0, so the bonus is not paid
                // twice.
                if (levelProgress >> 16 < collectedCount * 21 / targetTileCount) {
                    return;
                }
                GameCanvas.playSound(10);
                try {
                    // Blocks the calling thread for one second after sound 10.
                    Thread.sleep(1000L);
                } catch (Exception e) {
                }
                isLevelWonShown = true;
                bannerTextX = -10;
                bannerTimer = 0;
                bannerTextStopped = false;
                bannerClosing = false;
                byte artWidth = artefactLevelData[levelId][0];
                byte artHeight = artefactLevelData[levelId][1];
                byte pieceCount = artefactLevelData[levelId][2];
                // The artefact is centred on the 176 x 220 screen, so a 100 px wide image gives
                // left = (176 - 100) >> 1 = 38. Start positions are shifted up and left by 688128,
                // which is 10.5 px (half a cell) in 16.16.
                int left = 176 - artWidth >> 1;
                int top = 220 - artHeight >> 1;
                artefactTimer = 0;

                short sizeIdx = (short) (pieceCount - 3);
                for (int i = 0; i < pieceCount; i++) {
                    artefactPieces[i][0] = artefactStartPositions[sizeIdx][2 * i] - 688128;
                    artefactPieces[i][1] = artefactStartPositions[sizeIdx][2 * i + 1] - 688128;

                    artefactPieces[i][2] = left + artefactLevelData[levelId][3 + i * 2];
                    artefactPieces[i][3] = top + artefactLevelData[levelId][4 + i * 2];

                    artefactPieces[i][4] = 0;
                    artefactPieces[i][5] = 0;
                    artefactPieces[i][6] = 0;
                    artefactPieces[i][7] = 0;
                }
                return;
            }

            // No possible move left: reshuffle
            if (!boardBusy && hintPairs.size() == 0 && !boardBusy
                    && !needsMatchCheck && swapPhase == 0) {
                reshuffleStage = 1;
            }

            // ===== Update timer =====
            if (playerMoved) {
                // The clock runs only after the first move, pauses while a cascade is at
                // multiplier 3 or more, and does not go below 0; sound 17 and tip 28 warn once
                // when 60 s or less remain.
                if (comboMultiplier < 3) {
                    levelTimeMillis = levelTimeMillis - elapsed < 0L
                            ? 0
                            : (int) (levelTimeMillis - elapsed);
                }
                if (levelTimeMillis <= 60000 && !timeWarningShown) {
                    GameCanvas.playSound(17);
                    GameCanvas.showHint(
                            (short) 140, (short) 73, (short) 28,
                            10000, (byte) 0
                    );
                    timeWarningShown = true;
                }
            }

            // ===== Check for game over =====
            if (levelTimeMillis == 0 && !boardBusy && !needsMatchCheck) {
                GameCanvas.playSound(11);
                isLevelFailedShown = true;
                bannerTextX = -10;
                bannerTextStopped = false;
                bannerTimer = 0;
            }

            // ===== Tutorial tips =====
            if (!isLevelInfoShown) {
                if (!GameCanvas.hintVisible && !boardBusy && !tip62Shown
                        && GameCanvas.levelNumber == 2 && GameCanvas.replayCount == 0) {
                    GameCanvas.showHint((short) 140, (short) 73, (short) 62, 10000, (byte) 0);
                    tip62Shown = true;
                }
                if (!GameCanvas.hintVisible && !boardBusy && !tip66Shown
                        && GameCanvas.levelNumber == 10 && GameCanvas.replayCount == 0) {
                    GameCanvas.showHint((short) 140, (short) 73, (short) 66, 10000, (byte) 0);
                    tip66Shown = true;
                }
                if (!GameCanvas.hintVisible && !boardBusy && !tip65Shown
                        && GameCanvas.levelNumber == 3 && GameCanvas.replayCount == 0) {
                    GameCanvas.showHint((short) 140, (short) 73, (short) 65, 10000, (byte) 0);
                    tip65Shown = true;
                }
                if (!GameCanvas.hintVisible && !boardBusy && !tip64Shown
                        && GameCanvas.levelNumber == 7 && GameCanvas.replayCount == 0) {
                    GameCanvas.showHint((short) 140, (short) 73, (short) 64, 10000, (byte) 0);
                    tip64Shown = true;
                }
                if (!GameCanvas.hintVisible && !boardBusy && !tip67Shown
                        && GameCanvas.levelNumber == 3 && GameCanvas.replayCount == 0) {
                    GameCanvas.showHint((short) 140, (short) 73, (short) 67, 10000, (byte) 0);
                    tip67Shown = true;
                }
                if (!GameCanvas.hintVisible && !boardBusy && !tip69Shown
                        && GameCanvas.levelNumber == 4 && GameCanvas.replayCount == 0) {
                    GameCanvas.showHint((short) 140, (short) 73, (short) 69, 10000, (byte) 0);
                    tip69Shown = true;
                }
                if (!GameCanvas.hintVisible && !boardBusy && !tip68Shown
                        && GameCanvas.levelNumber == 11 && GameCanvas.replayCount == 0) {
                    GameCanvas.showHint((short) 140, (short) 73, (short) 68, 10000, (byte) 0);
                    tip68Shown = true;
                }
                if (!GameCanvas.hintVisible && !boardBusy && !tip70Shown
                        && GameCanvas.levelNumber == 29 && GameCanvas.replayCount == 0) {
                    GameCanvas.showHint((short) 140, (short) 73, (short) 70, 10000, (byte) 0);
                    tip70Shown = true;
                }
                if (!GameCanvas.hintVisible && !boardBusy && !tip71Shown
                        && GameCanvas.levelNumber == 21 && GameCanvas.replayCount == 0) {
                    GameCanvas.showHint((short) 140, (short) 73, (short) 71, 10000, (byte) 0);
                    tip71Shown = true;
                }
                if (!GameCanvas.hintVisible && !boardBusy && !tip61Shown
                        && GameCanvas.levelNumber == 0 && GameCanvas.replayCount == 0
                        && totalScore > 0) {
                    GameCanvas.showHint((short) 140, (short) 73, (short) 61, 10000, (byte) 0);
                    tip61Shown = true;
                }
                if (!GameCanvas.hintVisible && !boardBusy && !tip60Shown
                        && GameCanvas.levelNumber == 0 && GameCanvas.replayCount == 0) {
                    GameCanvas.showHint((short) 140, (short) 73, (short) 60, 10000, (byte) 0);
                    tip60Shown = true;
                }
            }
            // ===== Save current timer =====
            GameCanvas.savedTimeLeft = levelTimeMillis;

            // Open the pause menu after 20 seconds without input
            autosaveTimer = (int) (autosaveTimer + elapsed);
            if (autosaveTimer >= 20000) {
                autosaveTimer = 0;
                GameCanvas.app.pause();
            }

            // Music 8 is restarted whenever other music is current, soundMode is 1 and music is
            // not paused.
            if (GameCanvas.currentMusic != 8 && GameCanvas.soundMode == 1 && !GameCanvas.musicPaused) {
                GameCanvas.stopSound();
                GameCanvas.playMusic(8);
            }
        }

        // Level-complete state: the item counts are written to both the saved and checkpoint
        // copies every frame while the artefact pieces fly together, then music 12 starts.
        if (levelState == 5) {
            GameCanvas.hintVisible = false;
            GameCanvas.savedScore = totalScore;
            GameCanvas.savedBlastCount = (byte) blastCount;
            GameCanvas.savedTimeBonusCount = (byte) timeBonusCount;
            GameCanvas.savedRowClearCount = (byte) rowClearCount;
            GameCanvas.savedPotionCount = (byte) potionCount;
            GameCanvas.checkpointBlastCount = (byte) blastCount;
            GameCanvas.checkpointTimeBonusCount = (byte) timeBonusCount;
            GameCanvas.checkpointRowClearCount = (byte) rowClearCount;
            GameCanvas.checkpointPotionCount = (byte) potionCount;
            artefactTimer = (int) (artefactTimer + elapsed);

            // Move artefact pieces into place
            byte n = artefactLevelData[levelId][2];
            for (int i = 0; i < n; i++) {
                // Before artefactDelay the steps stay 0 and the pieces rest at their start. After
                // it, each step becomes elapsed times the target in 16.16, far more than the
                // remaining distance, and the clamps below hold the piece on its target, so the
                // pieces land within a frame or two.
                if (artefactTimer > artefactDelay) {
                    artefactPieces[i][6] = artefactPieces[i][2] << 16;
                    artefactPieces[i][7] = artefactPieces[i][3] << 16;
                }
                artefactPieces[i][0] += artefactPieces[i][4];
                artefactPieces[i][1] += artefactPieces[i][5];
                artefactPieces[i][4] = (int) elapsed * artefactPieces[i][6];
                artefactPieces[i][5] = (int) elapsed * artefactPieces[i][7];
                if (artefactPieces[i][6] < 0) {
                    artefactPieces[i][0] = artefactPieces[i][0] < artefactPieces[i][2] << 16
                            ? artefactPieces[i][2] << 16 : artefactPieces[i][0];
                } else if (artefactPieces[i][6] > 0) {
                    artefactPieces[i][0] = artefactPieces[i][0] > artefactPieces[i][2] << 16
                            ? artefactPieces[i][2] << 16 : artefactPieces[i][0];
                }
                if (artefactPieces[i][7] < 0) {
                    artefactPieces[i][1] = artefactPieces[i][1] < artefactPieces[i][3] << 16
                            ? artefactPieces[i][3] << 16 : artefactPieces[i][1];
                } else if (artefactPieces[i][7] > 0) {
                    artefactPieces[i][1] = artefactPieces[i][1] > artefactPieces[i][3] << 16
                            ? artefactPieces[i][3] << 16 : artefactPieces[i][1];
                }
            }
            if (GameCanvas.currentMusic != 12) {
                GameCanvas.stopSound();
                GameCanvas.playMusic(12);
            }
        }
    }

    /** Paints the level screen or the level-complete screen. */
    final void paintLevel(Graphics graphics) {
        // Nothing is drawn until startLevel has set screenReady, and only states 4 and 5 draw
        // anything.
        if (!screenReady) return;

        if (levelState == 4) {
            graphics.setClip(0, 0, 176, 220);
            // Background strips are drawn every 32 px down both screen edges, the right one
            // anchored by its right side.
            for (int i = 0; i < 220; i += 32) {
                graphics.drawImage(images[5], 0, i, 0);
                graphics.drawImage(images[5], 176, i, Graphics.TOP | Graphics.RIGHT);
            }

            // Clip to the 8x8 board, 168 px square from (4, 33).
            graphics.setClip(4, 33, 168, 168);
            int checker = 0;
            byte clearedRow = -1;
            for (int col = 1; col < 9; col++) {
                for (int row = 8; row > 0; row--) {
                    // checker flips once per cell and once more per column; a column has an even 8
                    // cells, so neighbouring cells alternate in both directions.
                    checker = checker == 0 ? 1 : 0;
                    if (board[row][col] >= 2 && board[row][col] <= 7) {
                        graphics.drawRegion(images[4], checker * 21, 0, 21, 21, 0,
                                4 + (col - 1) * 21, 33 + (row - 1) * 21, 20);
                        // The artefact glow is skipped while the tile falls, swaps, changes type
                        // or is being collected, and on the first-picked cell unless it is also
                        // the second pick.
                        if (!tiles[row][col].falling && !tiles[row][col].swapping && !tiles[row][col].typeChanged
                                && !tiles[row][col].collectable && board[row][col] == 2
                                && (cursorCoords[0] != col || cursorCoords[1] != row
                                || cursorCoords[2] == col && cursorCoords[3] == row)) {
                            graphics.drawRegion(images[13], cursorFrame * 21, 0, 21, 21, 0,
                                    4 + (col - 1) * 21, 33 + (row - 1) * 21, 20);
                        }
                    } else if (board[row][col] > 0) {
                        // A dying or collected cell shows the effect of the active mode over its
                        // backing: the explosion for blast, the potion effect for potion, the
                        // fading chip plus a rotated energy beam for row clear, and the fading
                        // chip otherwise.
                        if (!tiles[row][col].dying && !tiles[row][col].collectable) {
                            graphics.drawRegion(images[4], checker * 21, 0, 21, 21, 0,
                                    4 + (col - 1) * 21, 33 + (row - 1) * 21, 20);
                        } else {
                            graphics.drawRegion(images[4], checker * 21, 0, 21, 21, 0,
                                    4 + (col - 1) * 21, 33 + (row - 1) * 21, 20);
                            if (blastMode) {
                                graphics.drawRegion(images[15], tiles[row][col].frame * 21, 0, 21, 21, 0,
                                        4 + (col - 1) * 21, 33 + (row - 1) * 21, 20);
                            } else if (potionMode) {
                                graphics.drawRegion(images[14], tiles[row][col].frame * 21, 0, 21, 21, 0,
                                        4 + (col - 1) * 21, 33 + (row - 1) * 21, 20);
                            } else if (rowClearMode) {
                                clearedRow = (byte) row;
                                graphics.drawRegion(images[11], tiles[row][col].frame * 21, 0, 21, 21, 0,
                                        4 + (col - 1) * 21, 33 + (row - 1) * 21, 20);
                                graphics.drawRegion(images[3], 0, 0, 21, 21, Sprite.TRANS_ROT90,
                                        4 + (col - 1) * 21, 33 + (row - 1) * 21, 20);
                            } else {
                                graphics.drawRegion(images[11], tiles[row][col].frame * 21, 0, 21, 21, 0,
                                        4 + (col - 1) * 21, 33 + (row - 1) * 21, 20);
                            }
                        }
                    }
                }
                checker = checker == 0 ? 1 : 0;
            }
            // The row-clear beam is continued across holes (code 0) in the cleared row, which the
            // loop above does not draw.
            if (rowClearMode && clearedRow != -1) {
                for (int col = 1; col < 9; col++) {
                    if (board[clearedRow][col] == 0) {
                        graphics.drawRegion(images[3], 0, 0, 21, 21, Sprite.TRANS_ROT90,
                                4 + (col - 1) * 21, 33 + (clearedRow - 1) * 21, 20);
                    }
                }
            }
            for (int col = 1; col < 9; col++) {
                for (int row = 8; row > 0; row--) {
                    // Tiles draw at their animated screen position, so falls and swaps show
                    // between cells; a dying or collected chip is left to the effect drawn above.
                    int tileX = tiles[row][col].screenX;
                    int tileY = tiles[row][col].screenY;
                    byte type = tiles[row][col].type;
                    byte bonus = tiles[row][col].bonus;
                    if (type >= 10) {
                        int frame = indexOf(chipTypes, type);
                        if (!tiles[row][col].dying && !tiles[row][col].collectable) {
                            graphics.drawRegion(images[0], 0, 21 * frame, 21, 21, 0, tileX, tileY, 20);
                        }
                    } else if (type > 2) {
                        int frame = indexOf(bonusTypes, type);
                        // Items 3, 4, 6 and 7 get a glow from bonus_light.png first, chosen by
                        // their frame minus 4, so potion (frame 4) uses glow 0 and time bonus
                        // (frame 7) glow 3.
                        if (type == 3 || type == 6 || type == 4 || type == 7) {
                            graphics.drawRegion(images[10], 21 * (frame - 4), 0, 21, 21, 0, tileX + 0, tileY + 0, 20);
                        }
                        graphics.drawRegion(images[1], 21 * frame, 0, 21, 21, 0, tileX + 0, tileY + 0, 20);
                    } else if (type == 2) {
                        // artefact_0.png has one 21 px column per artefact number and one row per
                        // world.
                        graphics.drawRegion(images[2], 21 * tiles[row][col].artefactIndex, 21 * GameCanvas.worldIndex,
                                21, 21, 0, tileX + 0, tileY + 0, 20);
                    } else if (type == 0) {
                        // Holes use column 9 of bonus.png (x 189) at the fixed cell position.
                        graphics.drawRegion(images[1], 189, 0, 21, 21, 0,
                                4 + (col - 1) * 21, 33 + (row - 1) * 21, 0);
                    }
                    // A bonus carried by a chip is drawn over it from the same strip.
                    if (bonus > 0) {
                        int frame = indexOf(bonusTypes, bonus);
                        graphics.drawRegion(images[1], 21 * frame, 0, 21, 21, 0, tileX, tileY, 20);
                    }
                }
            }

            graphics.setClip(0, 0, 176, 220);
            graphics.drawImage(images[6], 5, 0, 0);

            if (potionFlying && potionMode && !rowClearMode) {
                int rows = 1 + (potionY - 33) / 21;
                GameCanvas.random(2);
                for (int i = 0; i < rows; i++) {
                    GameCanvas.random(2);
                }
            }

            if (sparkleMode) {
                // Trail points are 3 x 3 green squares: the shade rises from 128 at the head to
                // 255 at point 10 and falls back to 140 at point 19.
                for (int i = 0; i < 20; i++) {
                    int shade;
                    if (i <= 10) {
                        shade = 128 + 127 * i / 10;
                    } else {
                        shade = 255 - 128 * (i - 10) / 10;
                    }
                    graphics.setColor(shade << 8);
                    graphics.fillRect(sparkleTrail[2 * i] - 1, sparkleTrail[2 * i + 1] - 1, 3, 3);
                }
            }
            if (timeBonusFlying) {
                graphics.drawRegion(images[9], hudIconWidth, 0, hudIconWidth, hudIconHeight, 0,
                        boostPositionX >> 16, boostPositionY >> 16, 3);
            }
            graphics.drawImage(images[7], 5, 201, 0);
            // Counts of 10 and more show only the sign glyph of score_font.png; smaller counts
            // show their digit.
            if (potionCount > 0) {
                drawNumber(graphics, hudIconPositions[7][0], hudIconPositions[7][1], potionCount, potionCount > 9, potionCount > 9);
                graphics.drawRegion(images[9], 0, 0, hudIconWidth, hudIconHeight, 0,
                        hudIconPositions[0][0], hudIconPositions[0][1], 3);
            }
            if (timeBonusCount > 0) {
                drawNumber(graphics, hudIconPositions[8][0], hudIconPositions[8][1], timeBonusCount, timeBonusCount > 9,
                        timeBonusCount > 9);
                graphics.drawRegion(images[9], hudIconWidth, 0, hudIconWidth, hudIconHeight, 0,
                        hudIconPositions[1][0], hudIconPositions[1][1], 3);
            }
            if (blastCount > 0) {
                drawNumber(graphics, hudIconPositions[9][0], hudIconPositions[9][1], blastCount, blastCount > 9,
                        blastCount > 9);
                graphics.drawRegion(images[9], 2 * hudIconWidth, 0, hudIconWidth, hudIconHeight, 0,
                        hudIconPositions[3][0], hudIconPositions[3][1], 3);
            }
            if (rowClearCount > 0) {
                drawNumber(graphics, hudIconPositions[10][0], hudIconPositions[10][1], rowClearCount, rowClearCount > 9,
                        rowClearCount > 9);
                graphics.drawRegion(images[9], 3 * hudIconWidth, 0, hudIconWidth, hudIconHeight, 0,
                        hudIconPositions[4][0], hudIconPositions[4][1], 3);
            }
            // The timer bar is clipped to the share of time left, so half the time on an 80 px bar
            // shows 40 px; totalLevelTimeMillis must be non-zero here.
            graphics.setClip(73, 204, levelTimeMillis * images[16].getWidth() / totalLevelTimeMillis,
                    images[16].getHeight());
            graphics.drawImage(images[16], 73, 204, 0);
            graphics.setClip(0, 0, 176, 220);
            // Minutes and two-digit seconds: 125000 ms reads 2:05.
            FontSet.renderer.drawString(graphics, 0, new StringBuffer()
                    .append(levelTimeMillis / 60000).append(":").append(levelTimeMillis / 1000 % 60 / 10)
                    .append(levelTimeMillis / 1000 % 60 % 10).toString(), 90, 215, 0);
            FontSet.renderer.drawString(graphics, 0,
                    new StringBuffer().append(collectedCount).append("/").append(targetTileCount).toString(),
                    30, 215, 0);

            if (!boardBusy && isLevelInfoShown) {
                // The band of bannerHeight px is centred on y 110 over three colour stripes from y
                // 74 to 131, so the stripes are revealed as the band opens.
                graphics.setClip(0, 110 - bannerHeight / 2, 176, bannerHeight);
                graphics.setColor(14661);
                graphics.fillRect(0, 74, 176, 14);
                graphics.setColor(19806);
                graphics.fillRect(0, 88, 176, 29);
                graphics.setColor(14661);
                graphics.fillRect(0, 117, 176, 14);
                try {
                    FontSet.renderer.drawString(graphics, 1,
                            Strings.getText(102 + GameCanvas.worldIndex, GameCanvas.textTable),
                            bannerTextX, 110 - FontSet.renderer.lineHeight(1), 0);
                    FontSet.renderer.drawString(graphics, 1,
                            new StringBuffer().append(Strings.getText(110, GameCanvas.textTable))
                                    .append(" ").append(worldLevelNumber + 1).toString(),
                            bannerTextX, 110, 0);
                } catch (Exception e) {
                }
                graphics.setClip(0, 0, 176, 220);
            }

            if (!boardBusy && isLevelWonShown) {
                graphics.setClip(0, 110 - bannerHeight / 2, 176, bannerHeight);
                graphics.setColor(14661);
                graphics.fillRect(0, 74, 176, 14);
                graphics.setColor(19806);
                graphics.fillRect(0, 88, 176, 29);
                graphics.setColor(14661);
                graphics.fillRect(0, 117, 176, 14);
                try {
                    MenuScreen.drawTextBlockByKey(graphics, bannerTextX, 103, 108, 1, 0, true, 88, 0);
                } catch (Exception e) {
                }
                graphics.setClip(0, 0, 176, 220);
            }

            if (!boardBusy && isLevelFailedShown) {
                graphics.setClip(0, 110 - bannerHeight / 2, 176, bannerHeight);
                graphics.setColor(14661);
                graphics.fillRect(0, 74, 176, 14);
                graphics.setColor(19806);
                graphics.fillRect(0, 88, 176, 29);
                graphics.setColor(14661);
                graphics.fillRect(0, 117, 176, 14);
                try {
                    FontSet.renderer.drawString(graphics, 1,
                            Strings.getText(111, GameCanvas.textTable), bannerTextX, 105, 0);
                } catch (Exception e) {
                }
                graphics.setClip(0, 0, 176, 220);
            }

            // The item cursor shows the chosen item inside its frame; otherwise the board cursor
            // pulses, or, with a pick made, shows frame 3 with the shine clipped to 15 x 15 px
            // around it.
            if (itemSelected) {
                graphics.drawImage(images[12], cursorScreenX >> 16, cursorScreenY >> 16, 0);
                graphics.drawRegion(images[1], 21 * itemIconIndex, 0, 21, 21, 0, cursorScreenX >> 16,
                        (cursorScreenY >> 16) + images[12].getHeight() / 4 - 4, 0);
            } else if (!isLevelInfoShown && !isLevelWonShown && !isLevelFailedShown) {
                if (cursorCount != 2 && cursorCount != 4) {
                    graphics.drawRegion(images[8], cursorPulse * 28, 0, 28, 28, 0,
                            cursorScreenX >> 16, cursorScreenY >> 16, 3);
                } else {
                    graphics.drawRegion(images[8], 84, 0, 28, 28, 0, cursorScreenX >> 16, cursorScreenY >> 16, 3);
                    graphics.setClip((cursorScreenX >> 16) - 8, (cursorScreenY >> 16) - 8, 15, 15);
                    graphics.drawImage(images[17], cursorScreenX + shineOffset >> 16, cursorScreenY >> 16, 3);
                }
            }

            try {
                for (int i = 0; i < comboPopupValues.size(); i++) {
                    // Popups rise 42 px over their 2000 ms, 21 px by the halfway point; the
                    // multiplier label rises half as far.
                    popupRise = 42 * (2000 - ((Integer) comboPopupAges.elementAt(i)).intValue()) / 2000;
                    drawNumber(graphics, ((Integer) comboPopupPositions.elementAt(i)).intValue() >> 16,
                            (((Integer) comboPopupPositions.elementAt(i)).intValue() & 0xFFFF) - popupRise,
                            ((Integer) comboPopupValues.elementAt(i)).intValue(), true, false);
                    if (((Byte) comboPopupMults.elementAt(i)).byteValue() > 1) {
                        multiplierRise = 21 * (2000 - ((Integer) comboPopupAges.elementAt(i)).intValue()) / 2000;
                        FontSet.renderer.drawString(graphics, 1,
                                new StringBuffer().append("x").append((Byte) comboPopupMults.elementAt(i)).toString(),
                                ((Integer) comboPopupPositions.elementAt(i)).intValue() >> 16,
                                (((Integer) comboPopupPositions.elementAt(i)).intValue() + 5 & 0xFFFF) - multiplierRise,
                                2);
                    }
                }
            } catch (Exception e) {
            }
        }
        // Complete screen: world title, level in world out of 8, the hint box, the artefact
        // picture centred on screen and a closing text block.
        if (levelState == 5) {
            MenuScreen.drawTiled(graphics, (byte) 1);
            MenuScreen.drawTextBlockByKey(graphics, 88, 20, 80 + GameCanvas.worldIndex, 0, 0, true, 166, 3);
            FontSet.renderer.drawString(graphics, 0,
                    new StringBuffer().append(worldLevelNumber + 1)
                            .append("/").append(8).toString(), 88, 55,
                    0);
            GameCanvas.hintText = null;
            GameCanvas.drawHint(graphics);
            graphics.drawImage(artefactLevelImage,
                    176 - artefactLevelImage.getWidth() >> 1,
                    220 - artefactLevelImage.getHeight() >> 1, 0);
            MenuScreen.drawTextBlockByKey(graphics, 88, 185, 96, 0, 0, true, 140,
                    FontSet.renderer.lineHeight(0) >> 1);
        }
    }

    final void onPointerPressed(int x, int y) {
        // On the complete screen any tap saves, moves to the next level and sends update to state
        // 3, which rebuilds the board; the artefact totals are taken from the save.
        if (levelState == 5) {
            GameCanvas.app.saveProgress();
            GameCanvas.levelNumber++;
            targetTileCount = GameCanvas.savedTargetCount;
            collectedCount = GameCanvas.savedCollectedCount;
            levelState = 3;
            return;
        }
        if (levelState == 4) {
            // Each tap resets the pause countdown; taps are ignored once all pieces are in, while
            // the cursor moves, or while a banner shows.
            autosaveTimer = 0;
            if (collectedCount == targetTileCount) return;
            if (cursorAnimating) return;
            if (isLevelInfoShown || isLevelWonShown || isLevelFailedShown) {
                return;
            }

            // Item bar
            if (y < 33) {
                // The top bar splits 176 px into five slots: x = 100 gives 500 / 176 = 2, which,
                // like slot 3, starts a blast.
                selectedItemSlot = (byte) (5 * x / 176);
                boolean selected = false;
                switch (selectedItemSlot) {
                    case 0:
                        selected = !potionMode ? startPotion() : false;
                        itemIconIndex = 4;
                        break;
                    case 1:
                        selected = useTimeBonus();
                        break;
                    case 2:
                    case 3:
                        selected = !blastMode ? startBlast() : false;
                        itemIconIndex = 5;
                        break;
                    case 4:
                        selected = !rowClearMode ? startRowClear() : false;
                        itemIconIndex = 6;
                        break;
                    default:
                        break;
                }
                // A started item moves the cursor onto its HUD icon; otherwise every item mode is
                // cancelled.
                if (selected) {
                    cursorCount = 0;
                    cursorTargetScreenX = hudIconPositions[selectedItemSlot][0] << 16;
                    cursorTargetScreenY = hudIconPositions[selectedItemSlot][1] << 16;
                    cursorAnimating = true;
                } else {
                    potionMode = false;
                    freeSwapMode = false;
                    rowClearMode = false;
                    blastMode = false;
                }
                itemSelected = selected;
                playerMoved = true;
            }

            // Board
            if (x > 4 && x < 172 && y > 33 && y < 201) {
                // Cell from pixels: (50, 80) is column 1 + 46 / 21 = 3, row 1 + 47 / 21 = 3.
                selectTile((byte) (1 + (x - 4) / 21), (byte) (1 + (y - 33) / 21), freeSwapMode);
                cursorTargetScreenX = -6 + 21 * cursorX << 16;
                cursorTargetScreenY = 23 + 21 * cursorY << 16;
                cursorAnimating = true;
            }

            // Menu button
            if (y > 220 - images[7].getHeight() && x > 116 && !GameCanvas.hintVisible) {
                GameCanvas.app.pause();
            }
        }
    }

    /** Moves the board cursor; 0 = left, 1 = up, 2 = right, 3 = down. */
    private void moveCursor(int direction) {
        short col = cursorX;
        short row = cursorY;
        // Left and right skip walls, holes and code 8, plus codes 2..8 while an item is selected,
        // wrapping between columns 0 and 9; the edge columns are walls, so the cursor lands on the
        // next usable cell round the row.
        if (direction == 0) {
            col--;
            while (board[row][col] < 1 || board[row][col] == 8
                    || itemSelected && board[row][col] > 1 && board[row][col] < 9) {
                col = col > 0 ? (short) (col - 1) : (short) 9;
            }
            cursorX = (byte) col;
            cursorY = (byte) row;
        }
        // Up climbs to the first usable cell; passing row 0 tries to move to the item bar instead.
        if (direction == 1) {
            row--;
            while (true) {
                if (board[row][col] >= 1 && board[row][col] != 8
                        && (!itemSelected || board[row][col] <= 1 || board[row][col] >= 9)) {
                    cursorX = (byte) col;
                    cursorY = (byte) row;
                    break;
                }
                if (row > 0) {
                    row--;
                    continue;
                }
                // Moved past the top row: switch to the item bar
                int found = 0;
                // Looks for the first owned item from selectedItemSlot in up to 6 steps. Slot 2
                // never counts as owned because it repeats slot 3.
                for (int i = 0; i < 6 && found == 0; i++) {
                    switch (selectedItemSlot) {
                        case 0:
                            found = potionCount > 0 ? 1 : 0;
                            break;
                        case 1:
                            found = timeBonusCount > 0 ? 1 : 0;
                            break;
                        case 3:
                            found = blastCount > 0 ? 1 : 0;
                            break;
                        case 4:
                            found = rowClearCount > 0 ? 1 : 0;
                            break;
                        default:
                            break;
                    }
                    if (found == 0) {
                        selectedItemSlot = selectedItemSlot + 1 < 5 ? (byte) (selectedItemSlot + 1) : (byte) 0;
                    }
                }
                if (selectedItemSlot == 2) {
                    selectedItemSlot++;
                }
                // With no owned item the cursor stays where it was and inputMode stays on the
                // board.
                if (found != 0) {
                    inputMode = 0;
                    cursorMoving = false;
                    cursorAnimating = false;
                    cursorTargetScreenX = hudIconPositions[selectedItemSlot][0] << 16;
                    cursorTargetScreenY = hudIconPositions[selectedItemSlot][1] << 16;
                    cursorAnimating = true;
                    itemSelected = false;
                }
                return;
            }
        }
        if (direction == 2) {
            col++;
            while (board[row][col] < 1 || board[row][col] == 8
                    || itemSelected && board[row][col] > 1 && board[row][col] < 9) {
                col = col < 9 ? (short) (col + 1) : (short) 0;
            }
            cursorX = (byte) col;
            cursorY = (byte) row;
        }
        if (direction == 3) {
            // Down stops at the first usable cell below; reaching row 9, the bottom wall, leaves
            // the cursor where it was.
            short next;
            for (next = (short) (row + 1); board[next][col] < 1 || board[next][col] == 8
                    || itemSelected && board[next][col] > 1 && board[next][col] < 9; next++) {
                if (next >= 9) {
                    return;
                }
            }
            cursorX = (byte) col;
            cursorY = (byte) next;
        }
    }

    final void onKeyPressed(int keyCode, int gameAction) {
        // Same advance as a tap on the complete screen.
        if (levelState == 5) {
            GameCanvas.app.saveProgress();
            GameCanvas.levelNumber++;
            targetTileCount = GameCanvas.savedTargetCount;
            collectedCount = GameCanvas.savedCollectedCount;
            levelState = 3;
            return;
        }
        if (levelState == 4) {
            autosaveTimer = 0;
            // Left soft key jumps to the item bar
            if (keyCode == GameCanvas.leftSoftKey && inputMode == 1) {
                int found = 0;
                for (int i = 0; i < 6 && found == 0; i++) {
                    switch (selectedItemSlot) {
                        case 0:
                            found = potionCount > 0 ? 1 : 0;
                            break;
                        case 1:
                            found = timeBonusCount > 0 ? 1 : 0;
                            break;
                        case 3:
                            found = blastCount > 0 ? 1 : 0;
                            break;
                        case 4:
                            found = rowClearCount > 0 ? 1 : 0;
                            break;
                        default:
                            break;
                    }
                    if (found == 0) {
                        selectedItemSlot = selectedItemSlot + 1 < 5 ? (byte) (selectedItemSlot + 1) : (byte) 0;
                    }
                }
                if (selectedItemSlot == 2) {
                    selectedItemSlot++;
                }
                if (found == 0) {
                    return;
                }
                cursorCount = 0;
                inputMode = 0;
                itemSelected = false;
            }
            // The right soft key pauses unless the cursor is moving or the level is already won.
            if (keyCode == GameCanvas.rightSoftKey) {
                if (cursorAnimating || collectedCount == targetTileCount) {
                    return;
                }
                GameCanvas.app.pause();
            }
            if (collectedCount == targetTileCount) {
                return;
            }
            if (cursorAnimating) return;
            if (isLevelInfoShown || isLevelWonShown || isLevelFailedShown) {
                return;
            }

            // On the item bar, left and right cycle to the next owned item (up to six tries, slot
            // 2 never kept), fire starts it, and down goes back to the board, cancelling any item
            // mode.
            if (inputMode == 0) {
                if (Canvas.DOWN != gameAction && Canvas.KEY_NUM8 != keyCode) {
                    if (Canvas.LEFT == gameAction || Canvas.KEY_NUM4 == keyCode) {
                        int found = 0;
                        for (int i = 0; i < 6 && found == 0; i++) {
                            selectedItemSlot = selectedItemSlot - 1 < 0 ? (byte) 4 : (byte) (selectedItemSlot - 1);
                            switch (selectedItemSlot) {
                                case 0:
                                    found = potionCount > 0 ? 1 : 0;
                                    break;
                                case 1:
                                    found = timeBonusCount > 0 ? 1 : 0;
                                    break;
                                case 3:
                                    found = blastCount > 0 ? 1 : 0;
                                    break;
                                case 4:
                                    found = rowClearCount > 0 ? 1 : 0;
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (selectedItemSlot == 2) {
                            selectedItemSlot--;
                        }
                    }
                    if (Canvas.RIGHT == gameAction || Canvas.KEY_NUM6 == keyCode) {
                        int found = 0;
                        for (int i = 0; i < 6 && found == 0; i++) {
                            selectedItemSlot = selectedItemSlot + 1 < 5 ? (byte) (selectedItemSlot + 1) : (byte) 0;
                            switch (selectedItemSlot) {
                                case 0:
                                    found = potionCount > 0 ? 1 : 0;
                                    break;
                                case 1:
                                    found = timeBonusCount > 0 ? 1 : 0;
                                    break;
                                case 3:
                                    found = blastCount > 0 ? 1 : 0;
                                    break;
                                case 4:
                                    found = rowClearCount > 0 ? 1 : 0;
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (selectedItemSlot == 2) {
                            selectedItemSlot++;
                        }
                    }
                    boolean selected = false;
                    if (Canvas.FIRE == gameAction || Canvas.KEY_NUM5 == keyCode) {
                        if (cursorAnimating) {
                            return;
                        }
                        switch (selectedItemSlot) {
                            case 0:
                                selected = startPotion();
                                itemIconIndex = 4;
                                break;
                            // A time bonus is spent at once; when the last one is used the cursor
                            // returns to the board.
                            case 1:
                                useTimeBonus();
                                if (timeBonusCount == 0) {
                                    inputMode = 1;
                                    cursorMoving = false;
                                    cursorAnimating = false;
                                    cursorTargetScreenX = -6 + 21 * cursorX << 16;
                                    cursorTargetScreenY = 23 + 21 * cursorY << 16;
                                    cursorAnimating = true;
                                }
                                return;
                            case 3:
                                selected = startBlast();
                                itemIconIndex = 5;
                                break;
                            case 4:
                                selected = startRowClear();
                                itemIconIndex = 6;
                                break;
                            default:
                                break;
                        }
                        itemSelected = selected;
                        // After choosing an item the cursor restarts at (5, 5) and walks down to
                        // the first chip in column 5.
                        if (selected) {
                            inputMode = 1;
                            cursorX = 5;
                            cursorY = 5;
                            while (board[cursorY][cursorX] < 10 || board[cursorY][cursorX] > 14) {
                                cursorY++;
                            }
                            playerMoved = true;
                        }
                    }
                    cursorMoving = false;
                    cursorAnimating = false;
                    if (!selected) {
                        cursorTargetScreenX = hudIconPositions[selectedItemSlot][0] << 16;
                        cursorTargetScreenY = hudIconPositions[selectedItemSlot][1] << 16;
                    } else {
                        cursorTargetScreenX = -6 + 21 * cursorX << 16;
                        cursorTargetScreenY = 23 + 21 * cursorY << 16;
                    }
                    cursorAnimating = true;
                    return;
                }
                // Down: back to the board
                inputMode = 1;
                cursorMoving = false;
                cursorAnimating = false;
                cursorTargetScreenX = -6 + 21 * cursorX << 16;
                cursorTargetScreenY = 23 + 21 * cursorY << 16;
                if (itemSelected) {
                    // The item cursor sits 7 px further left in column 8.
                    cursorTargetScreenX -= (8 == cursorX ? 7 : 0) << 16;
                }
                cursorAnimating = true;
                potionMode = false;
                timeBonusFlying = false;
                freeSwapMode = false;
                rowClearMode = false;
                blastMode = false;
                return;
            }
            if (inputMode == 1) {
                // Keys are ignored while a swap animates.
                if (swapPhase > 0) {
                    return;
                }

                if (Canvas.UP == gameAction || Canvas.KEY_NUM2 == keyCode) {
                    // With one tile picked and no item, a direction picks that neighbour as the
                    // swap partner; otherwise the cursor moves and the pick is dropped.
                    if (cursorCount == 2 && cursorY > 1 && !itemSelected
                            && tiles[cursorY - 1][cursorX].type != 0) {
                        selectTile(cursorX, (byte) (cursorY - 1), freeSwapMode);
                    } else {
                        if (!itemSelected) {
                            cursorCoords[0] = -1;
                            cursorCoords[1] = -1;
                            cursorCount = 0;
                        }

                        moveCursor(1);

                        // moveCursor moved to the item bar: the board pick is dropped and the
                        // cursor heads for the item icon.
                        if (inputMode == 0) {
                            cursorCoords[0] = -1;
                            cursorCoords[1] = -1;
                            cursorCount = 0;
                            cursorTargetScreenX = hudIconPositions[selectedItemSlot][0] << 16;
                            cursorTargetScreenY = hudIconPositions[selectedItemSlot][1] << 16;
                            return;
                        }
                    }
                }

                if (Canvas.DOWN == gameAction || Canvas.KEY_NUM8 == keyCode) {
                    if (cursorCount == 2 && cursorY < 8 && !itemSelected
                            && tiles[cursorY + 1][cursorX].type != 0) {
                        selectTile(cursorX, (byte) (cursorY + 1), freeSwapMode);
                    } else {
                        if (!itemSelected) {
                            cursorCoords[0] = -1;
                            cursorCoords[1] = -1;
                            cursorCount = 0;
                        }
                        moveCursor(3);
                    }
                }

                if (Canvas.LEFT == gameAction || Canvas.KEY_NUM4 == keyCode) {
                    if (cursorCount == 2 && cursorX > 1 && !itemSelected
                            && tiles[cursorY][cursorX - 1].type != 0) {
                        selectTile((byte) (cursorX - 1), cursorY, freeSwapMode);
                    } else {
                        moveCursor(0);
                        if (!itemSelected) {
                            cursorCoords[0] = -1;
                            cursorCoords[1] = -1;
                            cursorCount = 0;
                        }
                    }
                }

                if (Canvas.RIGHT == gameAction || Canvas.KEY_NUM6 == keyCode) {
                    if (cursorCount == 2 && cursorX < 8 && !itemSelected
                            && tiles[cursorY][cursorX + 1].type != 0) {
                        selectTile((byte) (cursorX + 1), cursorY, freeSwapMode);
                    } else {
                        if (!itemSelected) {
                            cursorCoords[0] = -1;
                            cursorCoords[1] = -1;
                            cursorCount = 0;
                        }
                        moveCursor(2);
                    }
                }

                if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
                    if (cursorAnimating) return;
                    selectTile(cursorX, cursorY, freeSwapMode);
                }

                cursorMoving = false;
                cursorAnimating = false;
                cursorTargetScreenX = -6 + 21 * cursorX << 16;
                cursorTargetScreenY = 23 + 21 * cursorY << 16;
                if (itemSelected) {
                    cursorTargetScreenX -= (8 == cursorX ? 7 : 0) << 16;
                }
                // With an item pick made, the column-8 shift is undone.
                if (cursorCount == 2 && (blastMode || rowClearMode || potionMode)) {
                    cursorTargetScreenX += (8 == cursorX ? 7 : 0) << 16;
                }
                cursorAnimating = true;
                return;
            }
            // Menu-button mode: up returns to the board, fire pauses, and the cursor rests near
            // the lower-right corner.
            if (inputMode == 2) {
                if (Canvas.UP == gameAction || Canvas.KEY_NUM2 == keyCode) {
                    inputMode = 1;
                    cursorMoving = false;
                    cursorAnimating = false;
                    cursorTargetScreenX = -6 + 21 * cursorX << 16;
                    cursorTargetScreenY = 23 + 21 * cursorY << 16;
                    cursorAnimating = true;
                    return;
                }

                if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
                    if (cursorAnimating) return;
                    GameCanvas.app.pause();
                }

                cursorMoving = false;
                cursorMoving = false;
                cursorAnimating = false;
                cursorTargetScreenX = 176 - (images[7].getHeight() >> 1) << 16;
                cursorTargetScreenY = 220 - (images[7].getHeight() >> 1) << 16;
                cursorAnimating = true;
            }
        }
    }

    /**
     * RC4 key schedule: the box starts as the identity and is permuted by the key bytes; signed
     * Java bytes still give the right sum once masked with 0xFF. The stream position is reset, so
     * rc4Crypt starts at the beginning of the keystream.
     */
    private void rc4Init(byte[] key) {
        for (int i = 0; i < 256; i++) {
            rc4Box[i] = (byte) i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            j = j + rc4Box[i] + key[i % key.length] & 0xFF;
            byte b = rc4Box[i];
            rc4Box[i] = rc4Box[j];
            rc4Box[j] = b;
        }
        rc4I = 0;
        rc4J = 0;
    }

    /**
     * Starts at 147 and walks the bytes from last to first as hash = hash * 147 ^ byte, with int
     * overflow wrapping: "ab" gives 147 * 147 ^ 98 = 21515, then 21515 * 147 ^ 97 = 3162672.
     */
    private static final int hashString(String text) {
        byte[] bytes = text.getBytes();
        int hash = 147;
        try {
            int length = bytes.length;
            while (length > 0) {
                length--;
                hash = hash * 147 ^ bytes[length];
            }
            return hash;
        } catch (Exception e) {
            return hash;
        }
    }

    public static long guardedTimeMillis() {
        // Returns 0 until trialState reaches 1.
        if (trialState >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    public static InputStream openResource(Class owner, String path) {
        // null until trialState reaches 1; with no owner class the path is made absolute and
        // loaded through the String class.
        if (trialState >= 1) {
            if (owner != null) {
                return owner.getResourceAsStream(path);
            }
            if (!path.startsWith("/")) {
                path = new StringBuffer().append("/").append(path).toString();
            }
            return "".getClass().getResourceAsStream(path);
        }
        return null;
    }

    /**
     * Each char has 1 subtracted and is then XORed with its index, so code 100 at index 2 becomes
     * 99 ^ 2 = 97.
     */
    private String decodeString(String text) {
        char[] chars = new char[text.length()];
        text.getChars(0, text.length(), chars, 0);

        int i = 0;
        for (int j = 0; j < chars.length; j++) {
            chars[j] = (char) (chars[j] - 1 ^ i++);
        }
        return new String(chars);
    }

    /**
     * RC4 output: each byte is XORed with the next keystream byte, and i and j are stored back so
     * consecutive calls continue one stream.
     */
    private void rc4Crypt(byte[] input, int inOff, byte[] output, int outOff, int len) {
        int i = rc4I;
        int j = rc4J;

        for (int k = 0; k < len; k++) {
            i = i + 1 & 0xFF;
            j = j + rc4Box[i] & 0xFF;

            byte n = rc4Box[i];
            rc4Box[i] = rc4Box[j];
            rc4Box[j] = n;

            output[outOff + k] = (byte) (input[inOff + k] ^ rc4Box[rc4Box[i] + rc4Box[j] & 0xFF]);
        }

        rc4I = i;
        rc4J = j;
    }

    /**
     * Standard SHA-1 start values; the buffer and word array are allocated again because
     * sha1Finish releases them, so a reset must come before every new hash.
     */
    private final void sha1Reset() {
        sha1H0 = 1732584193;
        sha1H1 = -271733879;
        sha1H2 = -1732584194;
        sha1H3 = 271733878;
        sha1H4 = 0;
        sha1Length = 0L;
        sha1BufferLength = 0;
        sha1H4 = -1009589776;

        sha1Buffer = new byte[64];
        sha1Words = new int[80];
    }

    /**
     * Big-endian: most significant byte first.
     */
    private static void writeInt(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) (value >>> 24);
        buffer[offset + 1] = (byte) (value >>> 16);
        buffer[offset + 2] = (byte) (value >>> 8);
        buffer[offset + 3] = (byte) value;
    }

    /**
     * One SHA-1 compression of 64 bytes: 16 big-endian words expanded to 80, four rounds of 20
     * with their own function and constant, then added into the state. sha1Length counts bits, 512
     * per block.
     */
    private void sha1Block(byte[] block, int offset) {
        int[] w = sha1Words;

        for (int i = 0; i < 16; i++) {
            w[i] = block[offset] << 24 | (block[offset + 1] & 0xFF) << 16
                    | (block[offset + 2] & 0xFF) << 8 | block[offset + 3] & 0xFF;
            offset += 4;
        }

        for (int i = 16; i < 80; i++) {
            int j = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
            w[i] = j << 1 | j >>> 31;
        }
        int a = sha1H0;
        int b = sha1H1;
        int c = sha1H2;
        int d = sha1H3;
        int e = sha1H4;

        int i;
        for (i = 0; i < 20; i++) {
            int k = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[i] + 1518500249;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = k;
        }

        for (; i < 40; i++) {
            int k = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[i] + 1859775393;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = k;
        }

        for (; i < 60; i++) {
            int k = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[i] - 1894007588;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = k;
        }

        for (; i < 80; i++) {
            int k = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[i] - 899497514;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = k;
        }

        sha1H0 += a;
        sha1H1 += b;
        sha1H2 += c;
        sha1H3 += d;
        sha1H4 += e;

        sha1Length += 512L;
    }

    /**
     * Pads with 0x80, zeros and the bit length in the last 8 bytes; when the 0x80 leaves fewer
     * than 8 bytes (position past 56) an extra block is processed first. With 20 bytes buffered
     * after one full block the length written is 512 + 160 = 672 bits.
     */
    private final void sha1Finish(byte[] out, int offset) {
        byte[] buffer = sha1Buffer;
        if (buffer != null) {
            int i = sha1BufferLength;
            long l = sha1Length + (i << 3);

            buffer[i++] = (byte) -128;
            if (i > 56) {
                while (i < 64) {
                    buffer[i++] = (byte) 0;
                }
                sha1Block(buffer, 0);
                i = 0;
            }

            while (i < 56) {
                buffer[i++] = (byte) 0;
            }
            writeInt(buffer, 56, (int) (l >> 32));
            writeInt(buffer, 60, (int) l);

            sha1Block(buffer, 0);

            sha1Buffer = null;
            sha1Words = null;
        }

        writeInt(out, offset, sha1H0);
        writeInt(out, offset + 4, sha1H1);
        writeInt(out, offset + 8, sha1H2);
        writeInt(out, offset + 12, sha1H3);
        writeInt(out, offset + 16, sha1H4);
    }

    private final byte[] sha1Digest() {
        byte[] digest = new byte[20];
        sha1Finish(digest, 0);
        return digest;
    }

    /**
     * Tops up a partly filled buffer first, hashes whole 64-byte blocks straight from data, then
     * keeps the remainder; input too short to fill the buffer is simply appended.
     */
    private final void sha1Update(byte[] data, int offset, int length) {
        if (sha1BufferLength > 0) {
            int i = 64 - sha1BufferLength;
            if (length >= i) {
                System.arraycopy(data, offset, sha1Buffer, sha1BufferLength, i);
                sha1Block(sha1Buffer, 0);
                sha1BufferLength = 0;
                offset += i;
                length -= i;
            }
        }

        while (length >= 64) {
            sha1Block(data, offset);
            offset += 64;
            length -= 64;
        }

        System.arraycopy(data, offset, sha1Buffer, sha1BufferLength, length);
        sha1BufferLength += length;
    }

    public static Displayable getCurrentDisplayable() {
        // null until trialState reaches 1.
        return Display.getDisplay(midlet).getCurrent() == null ?
                null : trialState < 1 ? null :
                Display.getDisplay(midlet).getCurrent();
    }

    private void incrementTrialState() {
        trialState++;
    }

    /**
     * Big-endian int from four bytes, each masked to stay unsigned.
     */
    private static int readInt(byte[] bs, int off) {
        return (bs[off] & 0xFF) << 24 | (bs[off + 1] & 0xFF) << 16 |
                (bs[off + 2] & 0xFF) << 8 | bs[off + 3] & 0xFF;
    }

    /**
     * Layout: byte 0 is magicByte, and the RC4 key is the SHA-1 of bytes 1..7 followed by key. The
     * rest decrypts to a 4-byte result length, a 4-byte -1 marker, the body, and a 20-byte SHA-1
     * of the 8-byte header plus everything before it. For the 510-byte resource that is 502 bytes
     * decrypted, the digest at 482 and a body of 474 bytes copied from offset 8.
     */
    private byte[] decryptPayload(byte[] key, byte[] payload) {
        int i = payload.length;

        if (i < 36 || payload[0] != magicByte) {
            throw new IllegalArgumentException();
        }

        sha1Reset();
        sha1Update(payload, 1, 7);
        sha1Update(key, 0, key.length);
        rc4Init(sha1Digest());

        byte[] decrypted = new byte[i - 8];
        rc4Crypt(payload, 8, decrypted, 0, i - 8);

        // Verify the trailing digest
        sha1Reset();
        sha1Update(payload, 0, 8);
        sha1Update(decrypted, 0, i - 28);

        byte[] digest = sha1Digest();
        for (int j = 0; j < 20; j++) {
            if (digest[j] != decrypted[i - 28 + j]) {
                throw new IllegalArgumentException();
            }
        }

        int j = readInt(decrypted, 0);
        int k = readInt(decrypted, 4);
        // The length read first must be at least the body size, i - 36, or the copy below throws.
        byte[] result = new byte[j];

        if (k == -1) {
            System.arraycopy(decrypted, 8, result, 0, i - 36);
            return result;
        }
        throw new IllegalArgumentException();
    }

    private byte[] decryptResource() {
        try {
            byte[] key = new byte[16];
            // The 16-byte key is two decoded 8-character halves; any failure returns null.
            System.arraycopy(decodeString("e9e67ded").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString("99d;ga@@").getBytes(), 0, key, 8, 8);
            return decryptPayload(key, encryptedData);
        } catch (Exception e) {
            return null;
        }
    }

    private void loadProtectedData() {
        try {
            // The first 80 decrypted bytes are 20 big-endian ints kept as decimal strings for
            // paint to decode; the remainder is image data for the splash. Any failure ends the
            // MIDlet.
            encryptedData = decryptResource();
            int offset = 0;

            for (int i = 0; i < stringTable.length; i++) {
                stringTable[i] = new StringBuffer().append("")
                        .append((encryptedData[offset] & 0xFF) << 24 | (encryptedData[offset + 1] & 0xFF) << 16
                                | (encryptedData[offset + 2] & 0xFF) << 8 | encryptedData[offset + 3] & 0xFF)
                        .toString();
                offset += 4;
            }
            splashImage = Image.createImage(encryptedData, 80, encryptedData.length - 80);

            encryptedData = null;
            if (splashImage == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            encryptedData = null;
            midlet.notifyDestroyed();
        }
    }

    /**
     * Outlined text: black copies one pixel up, left, right and down, then white on top, all
     * anchored top-left.
     */
    private static final void DrawEffect(Graphics graphics, String text, int x, int y) {
        graphics.setColor(0);
        graphics.drawString(text, x, y - 1, 20);
        graphics.drawString(text, x - 1, y, 20);
        graphics.drawString(text, x + 1, y, 20);
        graphics.drawString(text, x, y + 1, 20);
        graphics.setColor(16777215);
        graphics.drawString(text, x, y, 20);
    }

    /**
     * Hands control back to SimpleMidlet: initialize, then restart.
     */
    public void restartMidlet() throws Exception {
        ((SimpleMidlet) midlet).initialize();
        ((SimpleMidlet) midlet).restart();
    }

    private void tick() {
    }

    /**
     * Splash constructor: 64 ms frames against a 2048 ms budget, 32 frames in all; the protected
     * data is decrypted before the canvas is set full screen and made current.
     */
    public ResourceLoader(MIDlet owner) {
        frameDelay = 64;
        runLimit = 2048L;
        runElapsed = 0L;
        midlet = owner;
        loadProtectedData();
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Each shown frame adds a full frameDelay to runElapsed whatever it took, sleeping off any
     * spare time; after 32 frames trialState rises and restartMidlet hands over to SimpleMidlet.
     */
    public void run() {
        while (runElapsed < runLimit) {
            if (!isShown()) {
                continue;
            }
            long startTime = System.currentTimeMillis();
            tick();
            repaint();
            serviceRepaints();
            int elapsed = (int) (System.currentTimeMillis() - startTime);
            if (elapsed >= frameDelay) {
                runElapsed += (long) frameDelay;
                continue;
            }
            try {
                Thread.sleep(frameDelay - elapsed);
            } catch (Exception e) {
            }
            runElapsed += (long) frameDelay;
        }
        incrementTrialState();
        try {
            restartMidlet();
        } catch (Exception e) {
        }
    }

    public void startThread() {
        new Thread(this).start();
    }

    public void paint(Graphics g) {
        // Until trialState rises, each paint decodes one more stringTable entry, so the first 20
        // paints cover the table, and clears the screen to black.
        if (trialState < 1) {
            if (stringCursor < 20) {
                stringTable[stringCursor] = decodeString(stringTable[stringCursor]);
                stringCursor++;
            }
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(16777215);
            if (splashImage != null) {
                g.drawImage(splashImage, getWidth() * 2, getHeight() * 2, 0);
            }
        }
    }

    public static boolean checkWord16Mismatch() {
        // True when the constant differs from hashString of entry 16 minus runElapsed; once run
        // has finished, runElapsed is 2048.
        return checkWord16 != hashString(stringTable[16]) - runElapsed;
    }

    public static boolean checkWord14Mismatch() {
        // As checkWord16Mismatch, for entry 14.
        return checkWord14 != hashString(stringTable[14]) - runElapsed;
    }

    public static boolean checkWord12Mismatch() {
        // As checkWord16Mismatch, for entry 12.
        return checkWord12 != hashString(stringTable[12]) - runElapsed;
    }
}
