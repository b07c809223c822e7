import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;

/** The menus outside the game: main menu, settings, help, credits and exit. */
public class MenuTest {

    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static MenuScreen mainMenu(boolean keepRecords) throws Exception {
        GameHarness.mainMenu(keepRecords);
        return GameCanvas.app.menu;
    }

    private static void keys(int... codes) {
        for (int code : codes) {
            GameHarness.key(code);
        }
    }

    private static void untilMusic(final int id) {
        GameHarness.waitFor("music " + id, new BooleanSupplier() {
            public boolean getAsBoolean() {
                return GameCanvas.currentMusic == id;
            }
        }, 3000);
    }

    private static boolean cyrillic(String s) {
        return s.matches(".*[\\u0400-\\u04FF].*");
    }

    @Test
    public void mainMenuCyclesOptionsAndOpensThem() throws Exception {
        MenuScreen menu = mainMenu(false);
        short[] option = menu.menuItems[3][0];
        assertEquals(0, option[1]);
        for (int expected : new int[] {1, 2, 3, 4, 0}) {
            GameHarness.key(RIGHT);
            assertEquals("right", expected, option[1]);
        }
        for (int expected : new int[] {4, 3}) {
            GameHarness.key(LEFT);
            assertEquals("left", expected, option[1]);
        }
        GameHarness.tap(160, 200);
        assertEquals("tap on the right arrow", 4, option[1]);
        GameHarness.tap(10, 200);
        assertEquals("tap on the left arrow", 3, option[1]);
        GameHarness.key(LEFT);
        GameHarness.key(FIRE);
        GameHarness.untilMenu(5);

        GameHarness.key(SOFT_RIGHT);
        GameHarness.untilMenu(3);
        GameHarness.key(SOFT_RIGHT);
        GameHarness.untilMenu(6);
        assertEquals(0, GameHarness.notifyDestroyedCount());
    }

    @Test
    public void settingsSwitchSoundAndLanguageAndAreSaved() throws Exception {
        MenuScreen menu = mainMenu(false);
        assertEquals(1, GameCanvas.soundMode);
        untilMusic(12);
        keys(RIGHT, FIRE);
        GameHarness.untilMenu(4);

        keys(DOWN, LEFT);
        assertEquals("sound off", 0, GameCanvas.soundMode);
        untilMusic(-1);
        GameHarness.key(RIGHT);
        assertEquals("sound on", 1, GameCanvas.soundMode);
        untilMusic(12);

        String[] english = GameCanvas.textTable;
        Object header = menu.languageImage;
        keys(DOWN, RIGHT);
        assertSame("not applied before OK", english, GameCanvas.textTable);
        keys(DOWN, DOWN, FIRE);
        GameHarness.untilMenu(3);
        assertEquals(1, GameCanvas.languageIndex);
        assertTrue(Strings.getText(42, GameCanvas.textTable), cyrillic(Strings.getText(42, GameCanvas.textTable)));
        assertNotSame("header image", header, menu.languageImage);

        GameHarness.key(FIRE);
        GameHarness.untilMenu(4);
        keys(DOWN, LEFT, DOWN, LEFT);
        assertEquals(0, GameCanvas.soundMode);
        keys(SOFT_RIGHT);
        GameHarness.untilMenu(3);
        assertEquals("back: sound", 1, GameCanvas.soundMode);
        assertEquals("back: language", 1, GameCanvas.languageIndex);
        assertEquals("back: language option", 1, menu.menuItems[4][1][1]);
        assertTrue(cyrillic(Strings.getText(42, GameCanvas.textTable)));
        untilMusic(12);

        mainMenu(true);
        assertEquals("saved language", 1, GameCanvas.languageIndex);
        assertTrue("saved text table", cyrillic(Strings.getText(42, GameCanvas.textTable)));
        keys(RIGHT, FIRE);
        GameHarness.untilMenu(4);
        keys(UP, FIRE);
        GameHarness.untilMenu(3);
        assertEquals("language after OK on unchanged settings", 1, GameCanvas.languageIndex);
    }

    @Test
    public void helpTurnsSixPages() throws Exception {
        MenuScreen menu = mainMenu(false);
        keys(RIGHT, RIGHT, FIRE);
        GameHarness.untilMenu(5);
        short[] page = menu.menuItems[5][0];
        assertEquals(0, page[1]);
        GameHarness.key(UP);
        for (int expected : new int[] {1, 2, 3, 4, 5, 0}) {
            GameHarness.key(RIGHT);
            assertEquals("right", expected, page[1]);
        }
        GameHarness.key(LEFT);
        assertEquals("left", 5, page[1]);
        GameHarness.tap(20, 44);
        assertEquals("tap on the left arrow", 4, page[1]);
        GameHarness.key(SOFT_RIGHT);
        GameHarness.untilMenu(3);

        GameHarness.key(FIRE);
        GameHarness.untilMenu(5);
        assertEquals("opens on the first page", 0, page[1]);
        GameHarness.tap(128, 203);
        GameHarness.untilMenu(3);
    }

    @Test
    public void creditsScrollAndShowTheVersion() throws Exception {
        final MenuScreen menu = mainMenu(false);
        keys(LEFT, LEFT, FIRE);
        GameHarness.untilMenu(11);
        final int start = menu.animOffset;
        GameHarness.waitFor("scrolling", new BooleanSupplier() {
            public boolean getAsBoolean() {
                return menu.animOffset < start - (20 << 16);
            }
        }, 3000);
        GameHarness.waitFor("the version in the text", new BooleanSupplier() {
            public boolean getAsBoolean() {
                return menu.versionText.contains("1.0.0");
            }
        }, 3000);
        assertFalse(menu.versionText, menu.versionText.contains("%version%"));
        GameHarness.key(SOFT_RIGHT);
        GameHarness.untilMenu(3);
    }

    @Test
    public void exitAsksThenRequestsTheBuyUrlAndEndsOnce() throws Exception {
        MenuScreen menu = mainMenu(false);
        GameHarness.key(SOFT_RIGHT);
        GameHarness.untilMenu(6);
        GameHarness.key(FIRE);
        GameHarness.untilMenu(3);
        assertEquals(0, GameHarness.notifyDestroyedCount());

        assertEquals("the right soft key chose Exit", 4, menu.menuItems[3][0][1]);
        GameHarness.key(FIRE);
        GameHarness.untilMenu(6);
        GameHarness.key(SOFT_LEFT);
        GameHarness.waitFor("the buy request", new BooleanSupplier() {
            public boolean getAsBoolean() {
                return !GameHarness.platformRequests().isEmpty();
            }
        }, 3000);
        assertEquals("http://localhost/buy", GameHarness.platformRequests().get(0));
        assertEquals("not before the request", 0, GameHarness.notifyDestroyedCount());
        GameHarness.waitFor("notifyDestroyed", new BooleanSupplier() {
            public boolean getAsBoolean() {
                return GameHarness.notifyDestroyedCount() > 0;
            }
        }, 10000);
        Thread.sleep(300);
        assertEquals(1, GameHarness.notifyDestroyedCount());
        assertEquals(1, GameHarness.platformRequests().size());
        assertFalse(menu.active);
    }
}
