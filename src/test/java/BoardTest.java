import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * The match-3 board (ResourceLoader's board half, GameCanvas mode 1), begun by Play (its check
 * throws) and driven by keys and taps. Boards are set up by writing cell types while the board
 * is idle.
 */
public class BoardTest {

    /** A board with no match and no possible move; digit d is chip type 10 + d. */
    private static final String[] DEAD = {"34012340", "01234012", "23401234", "40123401", "12340123",
            "34012340", "01234012", "23401234"};
    /** DEAD's bottom row with one possible move: (3,8) with (4,8). */
    private static final String ONE_MOVE = "00101234";

    private static ResourceLoader b() {
        return GameCanvas.app.matchScreen;
    }

    private static String state() {
        ResourceLoader r = b();
        return " [mode " + GameCanvas.mode + ", levelState " + r.levelState + ", busy " + r.boardBusy + ", swapPhase "
                + r.swapPhase + ", hint " + GameCanvas.hintVisible + ", items " + r.potionCount + r.timeBonusCount + r.blastCount
                + r.rowClearCount + ", collected " + r.collectedCount + ", floors " + Arrays.toString(r.columnFloorY)
                + ", row 8 " + Arrays.toString(r.board[8]) + "]";
    }

    private static void until(String what, BooleanSupplier c, long ms) {
        try {
            GameHarness.waitFor(what, c, ms);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + state());
        }
    }

    private static void until(String what, BooleanSupplier c) {
        until(what, c, 10000);
    }

    /** Waits for an idle board and closes a tip if one shows. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            GameHarness.untilIdle();
            Thread.sleep(120);
            if (!GameCanvas.hintVisible) {
                return;
            }
            GameHarness.key(48);
        }
    }

    private static void press(int... codes) {
        for (int code : codes) {
            GameHarness.key(code);
            GameHarness.cursorStops();
        }
    }

    private static void tapMenu(int screen, int item) {
        short[] m = GameCanvas.app.menu.menuItems[screen][item];
        GameHarness.tap(m[3] + m[5] / 2, m[4] + m[6] / 2);
    }

    /** Sets up DEAD with its bottom rows replaced: digits chips, 'P' artefact pieces, 'd'..'h' items 3..7. */
    private static void layout(String... bottomRows) {
        ResourceLoader r = b();
        int piece = 0;
        for (int y = 1; y <= 8; y++) {
            int k = y - 9 + bottomRows.length;
            String row = k >= 0 ? bottomRows[k] : DEAD[y - 1];
            for (int x = 1; x <= 8; x++) {
                char c = row.charAt(x - 1);
                byte type = (byte) (c == 'P' ? 2 : c >= 'a' ? c - 'a' : 10 + c - '0');
                r.tiles[y][x].init(type, x, y, (byte) 0);
                r.board[y][x] = type;
                if (c == 'P') {
                    r.tiles[y][x].artefactIndex = (byte) ++piece;
                }
            }
        }
    }

    private static boolean allChips() {
        for (int y = 1; y < 9; y++) {
            for (int x = 1; x < 9; x++) {
                if (b().board[y][x] < 10 || b().board[y][x] > 14 || b().tiles[y][x].type != b().board[y][x]) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void cursorTo(int col, int row) {
        while (b().cursorX != col) {
            press(b().cursorX > col ? -3 : -4);
        }
        while (b().cursorY != row) {
            press(b().cursorY > row ? -1 : -2);
        }
    }

    /** Taps two chips side by side that make no match: they swap, then swap back. */
    private static void swapBack(final int col, final int row) {
        final ResourceLoader r = b();
        final byte a = r.board[row][col];
        final byte c = r.board[row][col + 1];
        assertNotEquals(a, c);
        GameHarness.tapCell(col, row);
        GameHarness.cursorStops();
        GameHarness.tapCell(col + 1, row);
        until("the chips swap", new BooleanSupplier() {
            public boolean getAsBoolean() {
                return r.board[row][col] == c && r.board[row][col + 1] == a;
            }
        });
        until("the chips swap back", new BooleanSupplier() {
            public boolean getAsBoolean() {
                return r.swapPhase == 0 && r.board[row][col] == a && r.board[row][col + 1] == c;
            }
        });
        assertTrue(r.playerMoved);
    }

    /** Waits until each listed cell (x, y pairs) has been seen dying or empty. */
    private static void untilCleared(String what, final int... cells) {
        final boolean[] seen = new boolean[cells.length / 2];
        until(what, new BooleanSupplier() {
            public boolean getAsBoolean() {
                boolean all = true;
                for (int i = 0; i < seen.length; i++) {
                    Tile t = b().tiles[cells[2 * i + 1]][cells[2 * i]];
                    seen[i] |= t.dying || t.type == 1;
                    all &= seen[i];
                }
                return all;
            }
        });
    }

    private static int[] block(int x0, int y0, int w, int h) {
        int[] cells = new int[2 * w * h];
        for (int i = 0; i < w * h; i++) {
            cells[2 * i] = x0 + i % w;
            cells[2 * i + 1] = y0 + i / w;
        }
        return cells;
    }

    private static void setTime(int ms) throws InterruptedException {
        while (b().levelTimeMillis > ms) {
            b().levelTimeMillis = ms;
            Thread.sleep(40);
        }
    }

    private static BooleanSupplier hint(final int key) {
        return new BooleanSupplier() {
            public boolean getAsBoolean() {
                return GameCanvas.hintVisible && Strings.getText(key, GameCanvas.textTable).equals(GameCanvas.hintText);
            }
        };
    }

    private static BooleanSupplier board(final boolean on) {
        return new BooleanSupplier() {
            public boolean getAsBoolean() {
                return (GameCanvas.mode == 1) == on;
            }
        };
    }

    /** From the start through the main menu, Play (its check throws) and the story pages to level 0. */
    private static ResourceLoader newGame() throws Exception {
        GameHarness.mainMenu(false);
        GameHarness.keyIntoCheck(-5);
        for (int p = 2; p <= 3; p++) {
            final int state = p;
            until("story page " + p, new BooleanSupplier() {
                public boolean getAsBoolean() {
                    return GameCanvas.cutsceneShown && b().levelState == state;
                }
            });
            GameHarness.key(-5);
        }
        until("the level loads", new BooleanSupplier() {
            public boolean getAsBoolean() {
                return b().levelState == 4 && b().screenReady;
            }
        });
        return b();
    }

    @Test
    public void newGameDropsLevelZeroWithBannerAndFirstTip() throws Exception {
        final ResourceLoader r = newGame();
        until("tiles falling", new BooleanSupplier() {
            public boolean getAsBoolean() {
                for (int x = 1; x < 9; x++) {
                    if (r.tiles[8][x].falling) {
                        return true;
                    }
                }
                return false;
            }
        });
        until("the board idle under the banner", new BooleanSupplier() {
            public boolean getAsBoolean() {
                return !r.boardBusy && r.isLevelInfoShown && r.bannerHeight > 0;
            }
        });
        assertEquals(0, r.worldLevelNumber);
        assertEquals(3, r.targetTileCount);
        assertEquals(0, r.collectedCount);
        assertEquals(180000, r.levelTimeMillis);
        for (int y = 1; y < 9; y++) {
            for (int x = 1; x < 9; x++) {
                assertTrue(r.board[y][x] >= 2);
                assertEquals(33 + (y - 1) * 21, r.tiles[y][x].screenY);
            }
        }
        until("the first tip", hint(60));
        assertFalse(r.isLevelInfoShown);
    }

    @Test
    public void cursorMovesAndSwapsMatchOrSwapBack() throws Exception {
        final ResourceLoader r = newGame();
        settle();
        int[][] moves = {{-4, 6, 5}, {54, 7, 5}, {-3, 6, 5}, {52, 5, 5}, {-1, 5, 4}, {50, 5, 3}, {-2, 5, 4}, {56, 5, 5}};
        for (int[] m : moves) {
            press(m[0]);
            assertEquals("key " + m[0], m[1] * 10 + m[2], r.cursorX * 10 + r.cursorY);
        }

        layout(ONE_MOVE);
        int score = ResourceLoader.totalScore;
        swapBack(1, 1);
        assertEquals(score, ResourceLoader.totalScore);
        assertTrue(r.comboPopupValues.isEmpty());

        cursorTo(3, 8);
        press(53);
        assertEquals(2, r.cursorCount);
        press(-4);
        untilCleared("the three in a row go", block(1, 8, 3, 1));
        until("score and its popup", new BooleanSupplier() {
            public boolean getAsBoolean() {
                return ResourceLoader.totalScore >= 15 && r.comboPopupValues.contains(Integer.valueOf(15));
            }
        });
        GameHarness.untilIdle();
        assertTrue("refilled" + state(), allChips());
    }

    @Test
    public void piecesAtTheFloorAreCollectedAndWinTheLevel() throws Exception {
        final ResourceLoader r = newGame();
        settle();
        assertNotNull(r.artefactLevelImage);
        assertEquals(r.artefactLevelData[r.levelId][0], r.artefactLevelImage.getWidth());
        assertEquals(r.artefactLevelData[r.levelId][1], r.artefactLevelImage.getHeight());
        // A level whose artefact is not square: 30 high.
        r.artefactLevelData[r.levelId][1] = 30;
        layout("PP0Pd012", "00100234");
        cursorTo(3, 8);
        press(-5, -1);
        until("all pieces collected", new BooleanSupplier() {
            public boolean getAsBoolean() {
                return r.collectedCount == 3;
            }
        });
        assertEquals(1, r.blastCount);
        until("the won banner", new BooleanSupplier() {
            public boolean getAsBoolean() {
                return r.isLevelWonShown;
            }
        });
        until("the results", new BooleanSupplier() {
            public boolean getAsBoolean() {
                return r.levelState == 5;
            }
        });
        assertEquals("centred by its height", (220 - 30 >> 1) + r.artefactLevelData[r.levelId][4], r.artefactPieces[0][3]);
        int score = GameCanvas.savedScore;
        assertTrue(ResourceLoader.timeBonus > 0);
        assertEquals("the time bonus counts once", ResourceLoader.totalScore, score);
        assertEquals(ResourceLoader.levelScore, score);
        Thread.sleep(200);
        GameHarness.key(-5);
        until("level 1 loads", new BooleanSupplier() {
            public boolean getAsBoolean() {
                return r.levelState == 4 && GameCanvas.levelNumber == 1 && r.worldLevelNumber == 1;
            }
        });
        Thread.sleep(200);
        assertEquals("score carried to level 1", score, ResourceLoader.totalScore);
        assertEquals(1, r.blastCount);
        assertEquals(0, r.collectedCount);
        assertEquals(4, r.targetTileCount);
        assertEquals(1, r.worldLevelNumber);
    }

    @Test
    public void itemsAreCollectedAndUsed() throws Exception {
        final ResourceLoader r = newGame();
        settle();
        layout("0010gedh");
        until("items on the top bar", new BooleanSupplier() {
            public boolean getAsBoolean() {
                return r.potionCount == 1 && r.timeBonusCount == 1 && r.blastCount == 1 && r.rowClearCount == 1;
            }
        });
        settle();

        press(-6, -5);
        assertTrue(r.potionMode);
        assertEquals(55, r.cursorX * 10 + r.cursorY);
        int[] cells = new int[128];
        int n = 0;
        for (int y = 1; y < 9; y++) {
            for (int x = 1; x < 9; x++) {
                if (r.board[y][x] == r.board[5][5]) {
                    cells[n++] = x;
                    cells[n++] = y;
                }
            }
        }
        press(-5);
        untilCleared("every chip of the colour goes", Arrays.copyOf(cells, n));
        settle();
        assertEquals(0, r.potionCount);

        final int total = r.totalLevelTimeMillis;
        GameHarness.tap(50, 15);
        until("the time bonus lands", new BooleanSupplier() {
            public boolean getAsBoolean() {
                return !r.timeBonusFlying && r.totalLevelTimeMillis == total + 90000;
            }
        });
        assertTrue(r.levelTimeMillis > total);
        assertEquals(0, r.timeBonusCount);
        settle();

        GameHarness.tap(120, 15);
        assertTrue(r.blastMode);
        GameHarness.cursorStops();
        GameHarness.tapCell(5, 5);
        untilCleared("the 3x3 block goes", block(4, 4, 3, 3));
        settle();
        assertEquals(0, r.blastCount);

        press(-6, -5);
        assertTrue(r.rowClearMode);
        press(-1, -5);
        untilCleared("the row goes", block(1, 4, 8, 1));
        settle();
        assertEquals(0, r.rowClearCount);
        assertTrue(allChips());
    }

    @Test
    public void idleHintAndReshuffle() throws Exception {
        final ResourceLoader r = newGame();
        settle();
        layout(ONE_MOVE);
        swapBack(1, 1);
        assertEquals(1, r.hintPairs.size());
        long t0 = System.currentTimeMillis();
        until("the moving hint", new BooleanSupplier() {
            public boolean getAsBoolean() {
                return r.sparkleMode;
            }
        }, 13000);
        assertTrue(System.currentTimeMillis() - t0 > 9000);
        assertEquals("[46, 180, 88, 201]", Arrays.toString(r.hintBox));
        final int head = r.sparkleTrail[0] * 1000 + r.sparkleTrail[1];
        until("the hint moves", new BooleanSupplier() {
            public boolean getAsBoolean() {
                return r.sparkleTrail[0] * 1000 + r.sparkleTrail[1] != head;
            }
        });

        layout();
        swapBack(1, 1);
        until("the reshuffle", new BooleanSupplier() {
            public boolean getAsBoolean() {
                return r.reshuffleStage != 0;
            }
        });
        until("the reshuffle tip", hint(90));
        settle();
        assertTrue(allChips());
        assertTrue(r.hintPairs.size() > 0);
        int same = 0;
        for (int y = 1; y < 9; y++) {
            for (int x = 1; x < 9; x++) {
                same += r.board[y][x] == 10 + DEAD[y - 1].charAt(x - 1) - '0' ? 1 : 0;
            }
        }
        assertTrue(same < 64);
    }

    @Test
    public void timerWarnsAndRunsOutIntoRetryOrExit() throws Exception {
        final ResourceLoader r = newGame();
        settle();
        Thread.sleep(300);
        assertEquals(180000, r.levelTimeMillis);
        layout(ONE_MOVE);
        swapBack(1, 1);
        until("the timer runs", new BooleanSupplier() {
            public boolean getAsBoolean() {
                return r.levelTimeMillis < 179800;
            }
        });
        setTime(61000);
        until("the one-minute warning", hint(28));
        setTime(300);
        until("the failed banner", new BooleanSupplier() {
            public boolean getAsBoolean() {
                return r.isLevelFailedShown;
            }
        });
        GameHarness.untilMenu(13);
        tapMenu(13, 0);
        until("the level again", board(true));
        assertEquals(4, r.levelState);
        assertEquals(180000, r.levelTimeMillis);
        assertEquals(180000, r.totalLevelTimeMillis);
        assertFalse(ResourceLoader.levelRetried);

        settle();
        layout(ONE_MOVE);
        swapBack(1, 1);
        setTime(300);
        GameHarness.untilMenu(13);
        GameHarness.key(-2);
        GameHarness.key(-5);
        GameHarness.untilMenu(6);
        GameHarness.key(-3);
        GameHarness.key(-5);
        GameHarness.untilMenu(3);
        assertFalse(ResourceLoader.levelRetried);
        assertEquals(0, r.levelState);
    }

    @Test
    public void pauseMenuResumesRestartsHelpsSetsAndExits() throws Exception {
        final ResourceLoader r = newGame();
        settle();
        layout(ONE_MOVE);
        swapBack(1, 1);
        GameHarness.key(-7);
        GameHarness.untilMenu(9);
        assertEquals(1, GameCanvas.previousMode);
        int left = r.levelTimeMillis;
        Thread.sleep(1000);
        tapMenu(9, 0);
        until("back on the board", board(true));
        Thread.sleep(100);
        assertTrue("time lost in pause: " + (left - r.levelTimeMillis), left - r.levelTimeMillis < 500);

        settle();
        GameHarness.tap(150, 210);
        GameHarness.untilMenu(9);
        tapMenu(9, 2);
        GameHarness.untilMenu(5);
        tapMenu(5, 1);
        GameHarness.untilMenu(9);
        tapMenu(9, 3);
        GameHarness.untilMenu(4);
        tapMenu(4, 4);
        GameHarness.untilMenu(9);
        tapMenu(9, 0);
        until("back on the board", board(true));

        settle();
        press(-4);
        assertTrue(r.autosaveTimer < 1000);
        r.autosaveTimer = 18500;
        until("the pause after 20 s without input", board(false), 3000);
        GameHarness.untilMenu(9);
        assertEquals(0, r.blastCount + r.rowClearCount);
        GameCanvas.checkpointBlastCount = 1;
        GameCanvas.checkpointRowClearCount = 2;
        tapMenu(9, 1);
        GameHarness.untilMenu(6);
        tapMenu(6, 0);
        until("the level restarts", board(true));
        assertTrue(r.isLevelInfoShown);
        assertEquals(1, r.blastCount);
        assertEquals(2, r.rowClearCount);
        assertEquals(180000, r.levelTimeMillis);
        assertFalse(r.playerMoved);

        GameHarness.key(-7);
        GameHarness.untilMenu(9);
        tapMenu(9, 4);
        GameHarness.untilMenu(6);
        tapMenu(6, 0);
        GameHarness.untilMenu(3);
        assertFalse(GameCanvas.inGame);
        assertEquals(0, r.levelState);
    }
}
