import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;

/** The start behind the protection: opening page, loading, sound prompt, main menu. */
public class StartTest {

    @Test
    public void opensOnTheMainMenuAfterTheSoundPrompt() throws Exception {
        GameHarness.start();
        GameHarness.waitFor("the opening page", new BooleanSupplier() {
            public boolean getAsBoolean() {
                // The opening page must appear within three seconds of the start.
                return GameCanvas.cutsceneShown;
            }
        }, 3000);
        GameHarness.key(-5);
        // The key closes the page at once, before any frame runs.
        assertFalse(GameCanvas.cutsceneShown);

        // Screen 2 is the sound prompt. Text and both font sheets are loaded by then.
        GameHarness.untilMenu(2);
        assertNotNull("text table", GameCanvas.textTable);
        assertTrue(GameCanvas.textTable.length > 0);
        assertNotNull("fonts", FontSet.renderer);
        assertNotNull("font 0", FontSet.renderer.sheets[0]);
        assertNotNull("font 1", FontSet.renderer.sheets[1]);

        GameHarness.key(-5);
        GameHarness.untilMenu(3);
        // Reaching the menu must neither end the MIDlet nor ask the platform for anything.
        assertEquals(0, GameHarness.notifyDestroyedCount());
        assertTrue(GameHarness.platformRequests().isEmpty());
    }
}
