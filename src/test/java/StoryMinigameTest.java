import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Story pages, the I-spy minigame, its pause menu and the end of the game, begun behind the protection.
 *
 * The minigame tests drive MinigameScreen's own methods as update would after the protection's
 * check: private ones by reflection (loadLevel(int), checkSlotMatch(); arrangeSlots() runs under
 * the slot keys), package ones directly or through the canvas's keyPressed/pointerPressed
 * (onKeyInput, onPointerPressed, reloadLevel, paint). The game loop must never run
 * minigame.update (its check throws without /_bb), so before anything can set mode 2 the loop
 * thread is stopped (GameHarness.stopLoop) and later board and menu frames
 * are run on the test thread by frames(), which refuses mode 2. GameHarness.start() starts a fresh
 * loop for the next test.
 */
public class StoryMinigameTest {

    private static ResourceLoader b() { return GameCanvas.app.matchScreen; }
    private static MinigameScreen m() { return GameCanvas.app.minigame; }
    private static MenuScreen menu() { return GameCanvas.app.menu; }
    private static String text(int key) { return Strings.getText(key, GameCanvas.textTable); }
    private static void key(int code) { GameHarness.key(code); }

    private static void until(String what, BooleanSupplier c) {
        GameHarness.waitFor(what, c, 10000);
    }

    private static void page(final int textKey) {
        until("story page " + textKey, new BooleanSupplier() {
            public boolean getAsBoolean() {
                // The key is checked too, so a page still shown from before does not satisfy the
                // wait.
                return GameCanvas.cutsceneShown && GameCanvas.cutsceneTextKey == textKey;
            }
        });
    }

    private static void toMainMenu() throws Exception {
        GameHarness.mainMenu(false);
    }

    private static boolean levelUp() {
        return b().levelState == 4 && b().screenReady;
    }

    /** A new game (Play, its check throws) through its story pages to the board of level 0. */
    private static void newGame() throws Exception {
        toMainMenu();
        GameHarness.keyIntoCheck(-5);
        // A new game shows page 124 and then page 129 before level 0.
        page(124);
        key(-5);
        page(129);
        key(-5);
        until("level 0 loads", new BooleanSupplier() {
            public boolean getAsBoolean() { return levelUp(); }
        });
    }

    /** Loop frames run by the test thread; never the minigame's. */
    private static void frames(int n) {
        for (int i = 0; i < n; i++) {
            assertNotEquals("a frame in mode 2 would run the minigame's check", 2, GameCanvas.mode);
            // No update runs while a story page is shown, as with the loop.
            if (!GameCanvas.cutsceneShown) {
                if (GameCanvas.mode == 0) {
                    menu().tick(30);
                } else {
                    b().update(30);
                }
            }
            // Cleared each frame so a loading screen never holds up the next frame.
            GameCanvas.loading = false;
        }
    }

    private static Object call(String name, Object... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = int.class;
        }
        Method method = MinigameScreen.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(m(), args);
    }

    /** Level 7's results left with a key: the story marker after it switches to the minigame. */
    private static MinigameScreen toMinigame() throws Exception {
        newGame();
        GameHarness.stopLoop();
        GameCanvas.hintVisible = false;
        GameCanvas.levelNumber = 7;
        // On level 7's results the key moves on to level 8. The story marker after it sets mode 2,
        // levelState 2 and storyPending 1.
        b().levelState = 5;
        key(-5);
        // One frame on this thread handles the key, with the loop stopped.
        frames(1);
        return m();
    }

    /** What update does in phase 0 after the check. */
    private static MinigameScreen loadMinigame() throws Exception {
        GameCanvas.showLoading((byte) 13);
        call("loadLevel", (int) GameCanvas.worldIndex);
        GameCanvas.stepLoading();
        GameCanvas.loading = false;
        m().phase = 1;
        return m();
    }

    private static boolean matches(MinigameScreen g) {
        // artefactData keeps three entries per artefact. The first is matched against the middle
        // slot.
        return g.slotSequence[g.slotIndex] == g.artefactData[3 * g.currentArtefact];
    }

    /** Turns the slots right until the framed artefact is in the middle one. */
    private static void rotateTo(boolean match) {
        for (int i = 0; i < 8 && matches(m()) != match; i++) {
            key(-4);
        }
        assertEquals(match, matches(m()));
    }

    /** Finds the framed artefact: FIRE flies it in, and its arrival is checked as update does. */
    private static void find(MinigameScreen g) throws Exception {
        rotateTo(true);
        int found = g.foundCount;
        byte artefact = g.currentArtefact;
        key(53);
        assertTrue("flying in", g.dragging);
        call("checkSlotMatch");
        assertFalse(g.dragging);
        assertTrue(g.foundFlags[artefact]);
        assertEquals(found + 1, g.foundCount);
    }

    private static void assertReloaded(MinigameScreen g) {
        assertEquals(60000, g.timeLeft);
        assertEquals(0, g.foundCount);
        for (int i = 0; i < 8; i++) {
            assertFalse("artefact " + i, g.foundFlags[i]);
        }
    }

    @Test
    public void newGameShowsTheStoryThenLevelZeroAndTheRightSoftKeySkipsIt() throws Exception {
        newGame();
        assertFalse(GameCanvas.cutsceneShown);

        toMainMenu();
        GameHarness.keyIntoCheck(-5);
        page(124);
        key(-7);
        until("the level or another page", new BooleanSupplier() {
            // After the right soft key skips, the level must load with no world page.
            public boolean getAsBoolean() { return levelUp() || GameCanvas.cutsceneShown; }
        });
        assertFalse("no world page after a skip", GameCanvas.cutsceneShown);
    }

    @Test
    public void theStoryMarkerAfterTheEighthLevelSwitchesToTheMinigame() throws Exception {
        toMinigame();
        assertEquals(2, GameCanvas.mode);
        assertEquals(1, GameCanvas.storyPending);
        assertEquals(0, GameCanvas.worldIndex);
        assertEquals(8, GameCanvas.levelNumber);
        assertEquals(2, b().levelState);

        MinigameScreen g = loadMinigame();
        assertTrue(g.active);
        assertNotNull(g.outlineImage);
        assertEquals(Image.createImage("/ispy_outline_0.png").getWidth(), g.outlineWidth);
        for (int i = 0; i < 8; i++) {
            assertNotNull(g.artefactImages[i]);
            assertNotNull(g.artefactThumbs[i]);
            assertTrue(g.artefactData[3 * i] >= 0);
            assertFalse(g.foundFlags[i]);
        }
        // The middle slot, slotSequence[1], is always the one under the cursor.
        assertEquals(g.slotIds[g.slotCursor], g.slotSequence[1]);
        // The timer starts on the first input, not at load, so painting alone leaves touched
        // false.
        assertFalse("the timer waits for the first input", g.touched);
        g.paint(Image.createImage(176, 220).getGraphics());
        key(-4);
        assertTrue(g.touched);
    }

    @Test
    public void slotsTurnAndEightFindsFinishTheMinigame() throws Exception {
        MinigameScreen g = toMinigame();
        loadMinigame();
        byte cursor = g.slotCursor;
        byte middle = g.slotSequence[1];
        key(-4);
        assertNotEquals(cursor, g.slotCursor);
        assertEquals(g.slotIds[g.slotCursor], g.slotSequence[1]);
        key(-3);
        assertEquals(cursor, g.slotCursor);
        assertEquals(middle, g.slotSequence[1]);
        // A tap on the right half turns like key -4, and one on the left like key -3.
        GameHarness.tap(150, 10);
        assertNotEquals(cursor, g.slotCursor);
        GameHarness.tap(10, 10);
        assertEquals(cursor, g.slotCursor);

        // A press on a wrong match shows hint 117 and flies nothing. The next press closes the
        // hint.
        rotateTo(false);
        key(53);
        assertFalse(g.dragging);
        assertTrue(g.hintVisible);
        assertEquals(text(117), GameCanvas.hintText);
        key(53);
        assertFalse(g.hintVisible);
        rotateTo(true);
        // At 176 pixels wide, x 88 is the middle slot.
        GameHarness.tap(88, 10);
        assertTrue("a tap on the middle slot flies it in", g.dragging);
        call("checkSlotMatch");
        assertEquals(1, g.foundCount);
        // Seven more finds follow the first. Only the eighth finishes.
        for (int i = 1; i < 8; i++) {
            assertFalse(g.finished);
            find(g);
        }
        assertTrue(g.finished);
    }

    @Test
    public void pauseInTheMinigameRestartsOrResumesIt() throws Exception {
        MinigameScreen g = toMinigame();
        loadMinigame();
        find(g);
        g.timeLeft = 30000;
        // On the 220 pixel screen only the bottom bar pauses. A tap at y 100 must not.
        GameHarness.tap(150, 100);
        assertEquals("a tap above the bar does not pause", 2, GameCanvas.mode);
        GameHarness.tap(150, 210);
        assertEquals(0, GameCanvas.mode);
        assertEquals(2, GameCanvas.previousMode);
        assertEquals(9, menu().screenState);
        assertTrue(menu().active);
        // Key 56 moves to Restart, which resets the time to 60000 and clears every find.
        key(56);
        key(53);
        assertEquals("Restart", 2, GameCanvas.mode);
        assertReloaded(g);

        find(g);
        // Resume, the first item, keeps the find made after the restart.
        key(-7);
        assertEquals(9, menu().screenState);
        key(53);
        assertEquals("Resume", 2, GameCanvas.mode);
        assertEquals(1, g.foundCount);
    }

    @Test
    public void afterTheFifthWorldTheGameEnds() throws Exception {
        toMainMenu();
        GameCanvas.newGame = false;
        // World 5 with levelState 2 in mode 1 ends the game with page 126.
        GameCanvas.worldIndex = 5;
        b().levelState = 2;
        GameCanvas.mode = 1;
        page(126);
        key(-5);
        GameHarness.untilMenu(14);
        // The end resets the world and sets newGame, so the next Play starts over.
        assertEquals(0, GameCanvas.worldIndex);
        assertTrue(GameCanvas.newGame);
        assertEquals(2, menu().menuItems[14].length);
        key(-6);
        key(-7);
        // Screen 14 has two items: 56 moves to the second and 50 back to the first.
        key(56);
        assertEquals(1, menu().selectedIndex);
        key(50);
        assertEquals(0, menu().selectedIndex);
        key(53);
        // The first item shows page 127 and then returns to the main menu.
        page(127);
        key(-5);
        GameHarness.untilMenu(3);
    }
}
