import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/** Settings and progress kept in the RecordStore, and Continue / New game (screens 7, 8) pressed into their check. */
public class SaveTest {

    private static ResourceLoader b() {
        return GameCanvas.app.matchScreen;
    }

    private static void until(String what, BooleanSupplier c) {
        GameHarness.waitFor(what, c, 15000);
    }

    /** Play on the main menu with a saved game opens screen 7 (Continue / New game / Back). */
    private static void play() {
        // Key -5 is the Play press; with newGame false a save exists, so Play lands on screen 7
        // instead of starting a game.
        GameHarness.key(-5);
        GameHarness.untilMenu(7);
    }

    private static void untilLoaded() {
        until("the level loads", new BooleanSupplier() {
            public boolean getAsBoolean() {
                // All three together mean the board is up: match mode, levelState 4 and a finished
                // screen setup.
                return GameCanvas.mode == 1 && b().levelState == 4 && b().screenReady;
            }
        });
    }

    /** A saved game at this level, the tips already seen, continued (its check throws); the level up. */
    private static void boardAt(int level) throws Exception {
        GameHarness.mainMenu(false);
        // newGame false makes Play offer Continue; seeing every tip keeps tip pages from
        // interrupting the level load.
        GameCanvas.newGame = false;
        GameCanvas.levelNumber = level;
        Arrays.fill(GameCanvas.tipFlags, true);
        play();
        // Continue is pressed into its check, which throws; keyIntoCheck carries the press past
        // that throw.
        GameHarness.keyIntoCheck(-5);
        untilLoaded();
    }

    /** Test setup on an idle board: the first tile of this type swaps with the chip this many rows above a floor. */
    private static void toFloor(int type, int above) {
        ResourceLoader r = b();
        int fx = 1;
        // A floorY below 1 means the column has no floor. Columns 1 to 8 are scanned, and the test
        // fails on reaching 9.
        while (r.columnFloorY[fx] < 1) {
            assertTrue("a column with a floor", ++fx < 9);
        }
        // The target row sits the given count above the floor, e.g. floor 8 and above 2 give row
        // 6.
        int fy = r.columnFloorY[fx] - above;
        for (int y = 1; y < 9; y++) {
            for (int x = 1; x < 9; x++) {
                if (r.board[y][x] == type) {
                    Tile a = r.tiles[y][x], c = r.tiles[fy][fx];
                    // Read before either init, which overwrites type, bonus and position.
                    byte chip = c.type, bonus = c.bonus, piece = a.artefactIndex;
                    a.init(chip, x, y, bonus);
                    c.init((byte) type, fx, fy, (byte) 0);
                    // The moved tile keeps the artefact index it had at its old cell.
                    c.artefactIndex = piece;
                    // board mirrors tiles and must change with them, or the two views of the cell
                    // disagree.
                    r.board[y][x] = chip;
                    r.board[fy][fx] = (byte) type;
                    return;
                }
            }
        }
        throw new AssertionError("no tile of type " + type);
    }

    private static byte[][] boardCopy() {
        // Ten rows: the playing rows 1 to 8 and a border row on each side. Each row is cloned so
        // later play does not alter the copy.
        byte[][] copy = new byte[10][];
        for (int y = 0; y < 10; y++) {
            copy[y] = b().board[y].clone();
        }
        return copy;
    }

    /** The board is the level's map as built afresh: random chips where the map has 1, 5 or a bonus. */
    private static void assertFreshBoard(int level) {
        ResourceLoader r = b();
        for (int y = 1; y < 9; y++) {
            for (int x = 1; x < 9; x++) {
                // Maps hold 8 cells per row with no border, e.g. cell 1,1 is index 0 and cell 8,8
                // is index 63.
                int m = r.levelMaps[level][(y - 1) * 8 + x - 1], t = r.board[y][x];
                String cell = "cell " + x + "," + y + " map " + m + " board " + t;
                // These map values are filled with a random chip, so only the chip range 10 to 14
                // can be checked.
                if (m == 1 || m == 5 || m >= 15) {
                    assertTrue(cell, t >= 10 && t <= 14);
                } else {
                    assertEquals(cell, m, t);
                }
            }
        }
        assertEquals(0, r.collectedCount);
        // Timers are in seconds and levelTimeMillis in milliseconds, e.g. 60 gives 60000.
        assertEquals(r.levelTimers[level] * 1000, r.levelTimeMillis);
    }

    private static Object call(Object target, String name, Object... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        // Every argument is taken as an int parameter; any other signature is not found.
        Arrays.fill(types, int.class);
        Method m = target.getClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(target, args);
    }

    @Test
    public void continueRestoresALevelPlayedPartWay() throws Exception {
        boardAt(2);
        GameHarness.untilIdle();
        final ResourceLoader r = b();
        // Types 2, 3 and 6 are placed 0, 1 and 2 rows above the floor, so that one piece and two
        // items are collected.
        toFloor(2, 0);
        toFloor(3, 1);
        toFloor(6, 2);
        until("a piece and two items collected", new BooleanSupplier() {
            public boolean getAsBoolean() {
                return r.collectedCount == 1 && r.blastCount == 1 && r.potionCount == 1;
            }
        });
        GameHarness.untilIdle();
        final int before = ResourceLoader.totalScore;
        for (int i = 0; i < r.hintPairs.size(); i++) {
            // A pair packs x, y, x2, y2 one byte each, high to low, e.g. 0x03040305 is 3,4 with
            // 3,5. The shift for x is unsigned so a high x cannot go negative.
            int p = ((Integer) r.hintPairs.elementAt(i)).intValue(), x = p >>> 24, y = p >> 16 & 0xFF, x2 = p >> 8 & 0xFF, y2 = p & 0xFF;
            // Only a pair of plain chips is swapped.
            if (r.tiles[y][x].bonus == 0 && r.tiles[y2][x2].bonus == 0) {
                GameHarness.tapCell(x, y);
                GameHarness.cursorStops();
                GameHarness.tapCell(x2, y2);
                break;
            }
        }
        until("a swap scores", new BooleanSupplier() {
            public boolean getAsBoolean() {
                return r.playerMoved && ResourceLoader.totalScore > before;
            }
        });
        Thread.sleep(1200);
        GameHarness.untilIdle();
        // The right soft key opens the pause menu, screen 9.
        GameHarness.key(-7);
        GameHarness.untilMenu(9);
        // This state is captured before leaving, for comparison after the reload.
        int level = GameCanvas.levelNumber, score = ResourceLoader.totalScore, time = r.levelTimeMillis;
        assertTrue("the timer ran", time < r.totalLevelTimeMillis);
        byte[][] board = boardCopy();
        int[] counts = {r.targetTileCount, r.collectedCount, r.blastCount, r.timeBonusCount, r.rowClearCount, r.potionCount};
        // Screen 9 leads to screen 6 and then to the main menu, screen 3.
        GameHarness.tap(80, 170);
        GameHarness.untilMenu(6);
        GameHarness.tap(40, 200);
        GameHarness.untilMenu(3);

        GameHarness.mainMenu(true);
        // Cleared so that the score checked below can only come from the save.
        ResourceLoader.totalScore = 0;
        play();
        GameHarness.keyIntoCheck(-5);
        untilLoaded();
        ResourceLoader c = b();
        assertEquals(level, GameCanvas.levelNumber);
        assertTrue("the saved board", Arrays.deepEquals(board, boardCopy()));
        assertArrayEquals(counts, new int[] {c.targetTileCount, c.collectedCount, c.blastCount, c.timeBonusCount, c.rowClearCount, c.potionCount});
        assertEquals(score, ResourceLoader.totalScore);
        // A one-second margin, as the timer may have moved before the save and again after the
        // reload.
        assertEquals(time, c.levelTimeMillis, 1000);
    }

    @Test
    public void continueRestoresTheMinigameWithItsFindsAndTime() throws Exception {
        GameHarness.mainMenu(false);
        // The loop is stopped before mode 2 is set, as a loop frame in mode 2 would run the
        // minigame's update and its check.
        GameHarness.stopLoop();
        GameCanvas.newGame = false;
        GameCanvas.levelNumber = GameCanvas.worldStartLevels[1];
        GameCanvas.storyPending = 1;
        GameCanvas.worldIndex = 0;
        GameCanvas.mode = 2;
        GameCanvas.setGameActive(true);
        MinigameScreen m = GameCanvas.app.minigame;
        call(m, "loadLevel", 0);
        m.phase = 1;
        for (int n = 0; n < 2; n++) {
            // At most 8 turns, one per slot, until the framed artefact is in the middle.
            for (int i = 0; i < 8 && m.slotSequence[m.slotIndex] != m.artefactData[3 * m.currentArtefact]; i++) {
                GameHarness.key(54);
            }
            GameHarness.key(53);
            assertTrue("the find flies in", m.dragging);
            // Done by hand, as update would when the find arrives.
            call(m, "checkSlotMatch");
        }
        assertTrue(m.foundCount >= 2);
        // An odd value, so only an exact restore can match it.
        m.timeLeft = 41234;
        // Pausing saves the minigame and opens pause screen 9.
        GameCanvas.app.pause();
        assertEquals(9, GameCanvas.app.menu.screenState);
        // A copy, as the reload below may write into this same array.
        boolean[] found = m.foundFlags.clone();

        GameHarness.mainMenu(true);
        assertEquals(1, GameCanvas.storyPending);
        play();
        // Stopped again before Continue switches to mode 2.
        GameHarness.stopLoop();
        GameHarness.keyIntoCheck(-5);
        assertEquals(2, GameCanvas.mode);
        MinigameScreen c = GameCanvas.app.minigame;
        // Cast to int to fit the int-only lookup in call.
        call(c, "loadLevel", (int) GameCanvas.worldIndex);
        assertArrayEquals(found, c.foundFlags);
        assertEquals(m.foundCount, c.foundCount);
        assertEquals(41234, c.timeLeft);
    }

    @Test
    public void afterAWonLevelContinueStartsTheNextLevelAfresh() throws Exception {
        boardAt(0);
        GameHarness.untilIdle();
        final ResourceLoader r = b();
        // Reaching the target count wins the level and brings the results, levelState 5.
        r.collectedCount = r.targetTileCount;
        until("the results screen", new BooleanSupplier() {
            public boolean getAsBoolean() {
                return r.levelState == 5;
            }
        });
        int level = GameCanvas.levelNumber;
        // Leaving the results already moves levelNumber on, before anything is saved.
        GameHarness.key(-5);
        assertEquals(level + 1, GameCanvas.levelNumber);

        GameHarness.mainMenu(true);
        play();
        GameHarness.keyIntoCheck(-5);
        untilLoaded();
        assertEquals(level + 1, GameCanvas.levelNumber);
        assertFreshBoard(level + 1);
    }

    @Test
    public void newGameAsksThenResetsTheSavedProgress() throws Exception {
        GameHarness.mainMenu(false);
        GameCanvas.newGame = false;
        // Nonzero progress is saved first, so the reset is visible in every field.
        GameCanvas.levelNumber = 10;
        GameCanvas.worldIndex = 1;
        GameCanvas.savedScore = 900;
        GameCanvas.savedBlastCount = GameCanvas.savedTimeBonusCount = GameCanvas.savedRowClearCount = GameCanvas.savedPotionCount = 2;
        Arrays.fill(GameCanvas.tipFlags, true);
        GameCanvas.saveGame();
        GameHarness.mainMenu(true);
        play();
        // New game opens the confirmation, screen 8. Its other choice goes back to screen 7 and
        // keeps the progress.
        GameHarness.tap(80, 110);
        GameHarness.untilMenu(8);
        GameHarness.tap(120, 200);
        GameHarness.untilMenu(7);
        GameHarness.tap(80, 110);
        GameHarness.untilMenu(8);
        // Key -3 before the confirming press goes into the check.
        GameHarness.key(-3);
        GameHarness.keyIntoCheck(-5);

        assertTrue(GameCanvas.newGame);
        assertEquals(0, GameCanvas.levelNumber);
        assertEquals(0, GameCanvas.worldIndex);
        assertEquals(0, GameCanvas.savedScore);
        assertArrayEquals(new int[4], new int[] {GameCanvas.savedBlastCount, GameCanvas.savedTimeBonusCount,
                GameCanvas.savedRowClearCount, GameCanvas.savedPotionCount});
        // All 20 tip flags are cleared too.
        assertArrayEquals(new boolean[20], GameCanvas.tipFlags);
    }

    @Test
    public void pauseAppFromTheHostOpensThePauseMenuAndSaves() throws Exception {
        boardAt(3);
        // The host's pause works like the in-game one: mode 0, mode 1 remembered, screen 9 active.
        GameHarness.midlet.pauseApp();
        assertEquals(0, GameCanvas.mode);
        assertEquals(1, GameCanvas.previousMode);
        assertEquals(9, GameCanvas.app.menu.screenState);
        assertTrue(GameCanvas.app.menu.active);
        GameHarness.untilMenu(9);

        // Reloaded from the store, so these values come from the save made on pause.
        GameHarness.mainMenu(true);
        assertFalse("saved: newGame", GameCanvas.newGame);
        assertEquals(3, GameCanvas.levelNumber);
        play();
    }
}
