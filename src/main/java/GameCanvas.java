import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The main canvas: runs the game loop and hands each frame, paint, key and tap to the menus
 * (mode 0), the board (mode 1) or the minigame (mode 2). It also shows the loading bar, the hint
 * box and the story pages, plays the sounds, and keeps the settings and progress in a RecordStore.
 */
public final class GameCanvas extends Canvas implements Runnable {

    static GameCanvas app = null;
    static SimpleMidlet midlet = null;
    MenuScreen menu;
    ResourceLoader matchScreen;
    MinigameScreen minigame;

    // ===== Modes and clock =====
    static byte mode = 0;
    static byte previousMode = 0;
    static boolean inGame = false;
    static long frameTime = 0;
    static long lastFrameTime = 0;
    static boolean running = true;
    static boolean exited = false;
    static final Random randomizer = new Random();

    // ===== Loading bar =====
    static boolean loading = false;
    static int loadingSteps = 1;
    static int loadingDone = 0;

    // ===== Story pages =====
    static boolean cutsceneShown = false;
    static int cutsceneTextKey = -1;
    static boolean storySkipped = false;

    // ===== Hint box =====
    static boolean hintVisible = false;
    static String hintText = null;
    static int hintTimer = 0;
    static short hintWidth = 140;
    static short hintHeight = 73;
    static int popupTimer = 0;
    static int popupSpeed = 1;

    // ===== Images and fonts =====
    static Image frameImage = null;
    static int frameEdgeWidth;
    static int frameEdgeHeight;
    static Image[] tileImages = new Image[4];
    static Image arrowImage = null;
    static short arrowHalfWidth;
    static short arrowHalfHeight;
    static Image headerImage = null;
    static short headerSegmentWidth;
    static short headerHeight;
    static final int fontCount = 2;
    /** Per font, the "font" section entries of its glyph sheet and of its metrics. */
    static final int[] fontData = {0, 1, 2, 3};
    static final int[] fontOffsetX = {-1, -1};
    static final int[] fontOffsetY = {0, 0};

    // ===== Settings =====
    static final String[] languageCodes = {"en", "ru"};
    static byte languageIndex = -1;
    static String[] textTable = null;
    /** The volume of each sound option of the settings screen: off, on, effects only. */
    static final int[] volumeLevels = {0, 100, 100};
    static byte soundMode = 1;
    static boolean soundOn = true;
    static boolean soundChanged = false;
    static boolean musicPaused = false;
    static int currentMusic = -1;
    static final int leftSoftKey = -6;
    static final int rightSoftKey = -7;

    // ===== Buying =====
    static final String[] buyUrlKeys = {"C2M-BuyURL"};
    static int buyUrlIndex = 0;
    static String buyUrl = null;
    static boolean buyOnExit = false;
    static boolean buyInMenu = false;
    static boolean freePotion = false;

    // ===== Progress =====
    /** The marker before each world's first level in levels.bin. */
    static final byte[] worldStartLevels = {0, 8, 17, 26, 35};
    static boolean newGame = true;
    static boolean freshStart = true;
    static boolean levelWon = false;
    static boolean gameActive = false;
    static byte storyPending = 0;
    static int levelNumber = 0;
    static byte worldIndex = 0;
    static int replayCount = 0;
    static int savedScore = 0;
    static byte savedBlastCount = 0;
    static byte savedTimeBonusCount = 0;
    static byte savedRowClearCount = 0;
    static byte savedPotionCount = 0;
    static byte checkpointBlastCount = 0;
    static byte checkpointTimeBonusCount = 0;
    static byte checkpointRowClearCount = 0;
    static byte checkpointPotionCount = 0;
    static byte savedTargetCount = 0;
    static byte savedCollectedCount = 0;
    static int savedTimeLeft = 0;
    static int savedTotalTime = 0;
    static boolean[] tipFlags = new boolean[20];
    static byte[] savedBoard = new byte[100];
    static byte[] savedTileData = new byte[100];
    static boolean[] savedMarks = new boolean[100];
    static boolean[] savedFoundFlags = new boolean[8];

    public GameCanvas(SimpleMidlet owner) {
        app = this;
        midlet = owner;
        running = true;
        setFullScreenMode(true);
        // The saved settings and progress are read before anything below uses them.
        loadGame();
        try {
            frameImage = Image.createImage("/frame.png");
            // Three cells across (left cap, middle, right cap), two rows (normal, selected).
            frameEdgeWidth = frameImage.getWidth() / 3;
            frameEdgeHeight = frameImage.getHeight() / 2;
            for (int i = 0; i < 4; i++) {
                tileImages[i] = Image.createImage("/tile" + i + ".png");
            }
            // Font 0 is needed before the menu loads the others: the loading bar and the first
            // page draw text.
            Strings.beginSection("font");
            // A font's sheet is entry fontData[2f] and its metrics are entry fontData[2f+1]; font
            // 0 uses entries 0 and 1.
            FontSet.create(fontCount).setFont(0, Strings.readImage(fontData[0]), Strings.getText(fontData[1]), fontOffsetX[0], fontOffsetY[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        menu = new MenuScreen();
        matchScreen = new ResourceLoader();
        minigame = new MinigameScreen();
    }

    public void run() {
        lastFrameTime = ResourceLoader.guardedTimeMillis();
        while (running) {
            frameTime = ResourceLoader.guardedTimeMillis();
            long elapsed = frameTime - lastFrameTime;
            lastFrameTime = frameTime;
            // A long frame (a load) counts as 200 ms at most.
            if (elapsed > 200) {
                elapsed = 200;
            }
            if (hintVisible) {
                // PopupSpeed scales only the opening animation, not the hint's lifetime.
                hintTimer = (int) (hintTimer - elapsed);
                popupTimer = (int) (popupTimer + elapsed * popupSpeed);
                if (hintTimer <= 0) {
                    hintVisible = false;
                }
            }
            // While a story page is up, no mode advances, so the game behind it stands still.
            if (!cutsceneShown) {
                if (mode == 0) {
                    menu.tick(elapsed);
                } else if (mode == 1) {
                    matchScreen.update(elapsed);
                } else if (mode == 2) {
                    minigame.update(elapsed);
                }
            }
            // A load runs inside one update; the bar is gone once it returns.
            loading = false;
            // ServiceRepaints paints this frame before the 30 ms sleep, so input and updates never
            // run against a frame that is still being painted.
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(30);
            } catch (Exception e) {
            }
        }
    }

    protected void paint(Graphics g) {
        // The screen is drawn as a fixed 176x220 area. Anything outside it is clipped.
        g.setClip(0, 0, 176, 220);
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        if (loading) {
            drawLoading(g);
        } else if (cutsceneShown) {
            MenuScreen.drawTiled(g, (byte) 1);
            if (cutsceneTextKey >= 0 && textTable != null) {
                MenuScreen.drawTextBlockByKey(g, 88, 30, cutsceneTextKey, 0, 0, true, 160, FontSet.renderer.lineHeight(0) / 3);
            }
        } else if (mode == 0) {
            menu.paint(g);
        } else if (mode == 1) {
            matchScreen.paintLevel(g);
        } else if (mode == 2) {
            minigame.paint(g);
        }
        if (hintVisible && mode != 0 && !loading && !cutsceneShown) {
            drawHint(g);
        }
    }

    private static void drawLoading(Graphics g) {
        // Done is clamped to the step count. For example, 3 of 4 steps gives a 90 px bar and
        // "75%".
        int done = loadingDone < loadingSteps ? loadingDone : loadingSteps;
        g.setColor(0x404040);
        g.fillRect(28, 120, 120, 8);
        g.setColor(0xE0C040);
        // LoadingSteps must not be 0, or this division throws.
        g.fillRect(28, 120, 120 * done / loadingSteps, 8);
        if (FontSet.renderer != null) {
            FontSet.renderer.drawString(g, 0, 100 * done / loadingSteps + "%", 88, 114, 0);
        }
    }

    protected void keyPressed(int keyCode) {
        int action = 0;
        try {
            // GetGameAction throws IllegalArgumentException for a key code that is not valid. Such
            // a key keeps action 0.
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        if (keyCode == leftSoftKey || keyCode == rightSoftKey) {
            // The soft keys carry no game action, so they never act as fire or a direction.
            action = 0;
        }
        // The right soft key skips the rest of the story.
        if (closeOverlay(keyCode == rightSoftKey)) {
            return;
        }
        if (mode == 0) {
            menu.handleKey(keyCode, action);
        } else if (mode == 1) {
            matchScreen.onKeyPressed(keyCode, action);
        } else if (mode == 2) {
            minigame.onKeyInput(keyCode, action);
        }
    }

    protected void pointerPressed(int x, int y) {
        if (closeOverlay(false)) {
            return;
        }
        if (mode == 0) {
            menu.handlePointer(x, y);
        } else if (mode == 1) {
            matchScreen.onPointerPressed(x, y);
        } else if (mode == 2) {
            minigame.onPointerPressed(x, y);
        }
    }

    /** A key or tap first ends a story page (skip: the rest of the story too) or closes a hint. */
    private static boolean closeOverlay(boolean skip) {
        if (cutsceneShown) {
            storySkipped = skip;
            cutsceneShown = false;
            return true;
        }
        // As in paint, hints count only outside the menus.
        if (hintVisible && mode != 0) {
            hintVisible = false;
            return true;
        }
        return false;
    }

    /** Opens the pause menu over the board or the minigame, and saves. */
    void pause() {
        // From the menus this only saves.
        if (mode != 0) {
            stopSound();
            // PreviousMode is the screen the pause menu returns to.
            previousMode = mode;
            mode = 0;
            inGame = true;
            menu.screenState = 9;
            menu.selectedIndex = 0;
            menu.active = true;
        }
        saveGame();
    }

    /** The results screen is left: the next level is where Continue resumes. */
    void saveProgress() {
        // The won level is no longer live.
        gameActive = false;
        freshStart = true;
        // The level is advanced only while saving, so Continue resumes at the next level. The won
        // level number is restored below for the results screen.
        levelNumber++;
        // Next comes a story marker: the world's minigame is due, from its start.
        if (matchScreen.levelMaps[levelNumber][0] == -2) {
            storyPending = 1;
            worldIndex = matchScreen.levelMaps[levelNumber][1];
            savedFoundFlags = new boolean[8];
            // The minigame starts with 60000 ms on its clock.
            savedTimeLeft = 60000;
        }
        saveGame();
        levelNumber--;
    }

    /** A won minigame: the results table opens, and the next world starts afresh. */
    void completeLevel() {
        previousMode = mode;
        mode = 0;
        menu.screenState = 10;
        menu.selectedIndex = 0;
        menu.active = true;
        storyPending = 0;
        freshStart = true;
        saveGame();
    }

    /** Saves and ends the MIDlet; with a buy URL set for the exit, the menu first requests it. */
    static void exitGame() {
        // While buyOnExit stays set, exiting only asks the menu to show the buy request.
        if (buyOnExit && buyUrl != null && app != null) {
            app.menu.buyRequested = true;
            return;
        }
        // A second exit call does not save or destroy again.
        if (exited) {
            return;
        }
        exited = true;
        // The run loop ends after its current frame.
        running = false;
        saveGame();
        stopSound();
        midlet.notifyDestroyed();
    }

    // ===== Loading =====

    static void showLoading(byte steps) {
        loading = true;
        loadingSteps = steps;
        loadingDone = 0;
        // A skipped story ends with the next load.
        storySkipped = false;
    }

    static void stepLoading() {
        loadingDone++;
        if (app != null) {
            app.repaint();
            app.serviceRepaints();
        }
    }

    // ===== Story pages =====

    /** Shows a story page until a key: page -1 has no text; scene 2 pages are the world ends. */
    static void startCutscene(byte scene, byte page, byte picture) {
        // Text keys are 124 + page, or 134 + page in scene 2. For example, page 3 of scene 2 shows
        // key 137.
        cutsceneTextKey = page < 0 ? -1 : 124 + page + (scene == 2 ? 10 : 0);
        cutsceneShown = true;
    }

    // ===== Sound =====

    static void playSound(int id) {
        // Sound mode 0 is off. Modes 1 and 2 play effects.
        if (soundMode != 0) {
            DisplayHelper.play(id, false, volumeLevels[soundMode]);
        }
    }

    static void playMusic(int id) {
        // The requested music is kept even when it is not played.
        currentMusic = id;
        // Only mode 1 plays music. Mode 2 is effects only.
        if (soundMode == 1) {
            DisplayHelper.play(id, true, volumeLevels[soundMode]);
        }
    }

    static void stopSound() {
        currentMusic = -1;
        DisplayHelper.stop(false);
    }

    // ===== Hint box =====

    static void showHint(short width, short height, short textKey, int millis, byte style) {
        hintWidth = width;
        hintHeight = height;
        hintText = textTable != null ? Strings.getText(textKey, textTable) : null;
        hintTimer = millis;
        popupTimer = 0;
        hintVisible = true;
    }

    /** The box opens from its middle line over its first 150 ms. */
    static void drawHint(Graphics g) {
        // For example, a 73 px box that has been opening for 75 ms is 36 px high.
        int height = popupTimer < 150 ? hintHeight * popupTimer / 150 : hintHeight;
        int x = (176 - hintWidth) / 2;
        // Centred on the 176x220 screen, so the box opens from its middle line.
        int y = (220 - height) / 2;
        g.setClip(0, 0, 176, 220);
        g.setColor(0x203050);
        g.fillRect(x, y, hintWidth, height);
        g.setColor(0xE0C040);
        g.drawRect(x, y, hintWidth - 1, height - 1);
        // Text appears only once the box is fully open.
        if (hintText != null && height == hintHeight) {
            // The text is wrapped 10 px narrower than the box, which leaves a 5 px margin on each
            // side.
            Vector lines = FontSet.renderer.wrap(0, hintText, hintWidth - 10);
            int lineHeight = FontSet.renderer.lineHeight(0);
            // The line block is centred in the box. One line height is added because drawString
            // takes the bottom of the line.
            int top = y + (hintHeight - lines.size() * lineHeight) / 2 + lineHeight;
            for (int i = 0; i < lines.size(); i++) {
                FontSet.renderer.drawString(g, 0, (String) lines.elementAt(i), 88, top + i * lineHeight, 0);
            }
        }
    }

    static int random(int n) {
        // N must be positive, or Random.nextInt throws.
        return randomizer.nextInt(n);
    }

    // ===== Settings and progress =====

    /** A live level's state is kept while one is up, and taken into the save. */
    static void setGameActive(boolean active) {
        gameActive = active;
        if (active) {
            keepLiveLevel();
        }
    }

    private static void keepLiveLevel() {
        if (app == null) {
            return;
        }
        // In the pause menu, the live level is the one on the mode that was left.
        byte liveMode = mode == 0 ? previousMode : mode;
        if (liveMode == 2) {
            // A loaded minigame is live.
            if (app.minigame.phase == 1) {
                for (int i = 0; i < 8; i++) {
                    savedFoundFlags[i] = app.minigame.foundFlags[i];
                }
                savedTimeLeft = app.minigame.timeLeft;
            }
        } else if (gameActive && app.matchScreen.tiles[1][1] != null) {
            ResourceLoader board = app.matchScreen;
            for (int y = 0; y < 10; y++) {
                for (int x = 0; x < 10; x++) {
                    savedBoard[y * 10 + x] = board.board[y][x];
                    // Each cell keeps one byte: the artefact index for type 2, otherwise its
                    // bonus.
                    savedTileData[y * 10 + x] = board.board[y][x] == 2 ? board.tiles[y][x].artefactIndex : board.tiles[y][x].bonus;
                    savedMarks[y * 10 + x] = board.markedTiles[y][x];
                }
            }
            savedTimeLeft = board.levelTimeMillis;
            savedTotalTime = board.totalLevelTimeMillis;
            savedTargetCount = board.targetTileCount;
            savedCollectedCount = board.collectedCount;
            savedScore = ResourceLoader.totalScore;
            // The counts are kept as bytes, so only values up to 127 survive a save.
            savedBlastCount = (byte) board.blastCount;
            savedTimeBonusCount = (byte) board.timeBonusCount;
            savedRowClearCount = (byte) board.rowClearCount;
            savedPotionCount = (byte) board.potionCount;
            // The tips shown on the board, in the slots loadAssets reads them from.
            boolean[] shown = {board.tip60Shown, board.tip61Shown, board.tip62Shown, board.tip66Shown, board.tip65Shown,
                    board.tip64Shown, board.tipFlag8, board.tip63Shown, board.tipFlag10, board.tipFlag11, board.tipFlag12,
                    tipFlags[13], board.tip69Shown, board.tip67Shown, board.tip70Shown, board.tip68Shown};
            // The board's tips fill slots 2 to 17. Slot 13 gets its own value back.
            System.arraycopy(shown, 0, tipFlags, 2, shown.length);
            // The board waits to be continued.
            freshStart = false;
        }
    }

    static void saveGame() {
        // The live level is copied first, so the record holds the board as it is now.
        keepLiveLevel();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // LoadGame reads exactly this order. The record is 365 bytes, and any change here must
            // change both sides.
            out.writeByte(languageIndex);
            out.writeByte(soundMode);
            out.writeBoolean(soundOn);
            out.writeBoolean(newGame);
            out.writeBoolean(freshStart);
            out.writeByte(storyPending);
            out.writeInt(levelNumber);
            out.writeByte(worldIndex);
            out.writeInt(replayCount);
            out.writeInt(savedScore);
            out.write(new byte[] {savedBlastCount, savedTimeBonusCount, savedRowClearCount, savedPotionCount,
                    checkpointBlastCount, checkpointTimeBonusCount, checkpointRowClearCount, checkpointPotionCount,
                    savedTargetCount, savedCollectedCount});
            out.writeInt(savedTimeLeft);
            out.writeInt(savedTotalTime);
            for (int i = 0; i < 20; i++) {
                out.writeBoolean(tipFlags[i]);
            }
            out.write(savedBoard);
            out.write(savedTileData);
            for (int i = 0; i < 100; i++) {
                out.writeBoolean(savedMarks[i]);
            }
            for (int i = 0; i < 8; i++) {
                out.writeBoolean(savedFoundFlags[i]);
            }
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("game", true);
            // The store has a single record. The first record added to a new store gets id 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void loadGame() {
        try {
            RecordStore store = RecordStore.openRecordStore("game", true);
            // With no record yet, every field keeps its default.
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                return;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            languageIndex = in.readByte();
            soundMode = in.readByte();
            soundOn = in.readBoolean();
            newGame = in.readBoolean();
            freshStart = in.readBoolean();
            storyPending = in.readByte();
            levelNumber = in.readInt();
            worldIndex = in.readByte();
            replayCount = in.readInt();
            savedScore = in.readInt();
            savedBlastCount = in.readByte();
            savedTimeBonusCount = in.readByte();
            savedRowClearCount = in.readByte();
            savedPotionCount = in.readByte();
            checkpointBlastCount = in.readByte();
            checkpointTimeBonusCount = in.readByte();
            checkpointRowClearCount = in.readByte();
            checkpointPotionCount = in.readByte();
            savedTargetCount = in.readByte();
            savedCollectedCount = in.readByte();
            savedTimeLeft = in.readInt();
            savedTotalTime = in.readInt();
            for (int i = 0; i < 20; i++) {
                tipFlags[i] = in.readBoolean();
            }
            in.readFully(savedBoard);
            in.readFully(savedTileData);
            for (int i = 0; i < 100; i++) {
                savedMarks[i] = in.readBoolean();
            }
            for (int i = 0; i < 8; i++) {
                savedFoundFlags[i] = in.readBoolean();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
