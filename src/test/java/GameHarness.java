import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.JadProperties;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs the game headless under MicroEmulator's classes, behind the protection: trialState is set
 * to 1 by reflection (as the splash does when it ends) and the MIDlet is started by initialize().
 */
public final class GameHarness {

    /** Classes whose non-final statics go back to their first-seen values on every start. */
    private static final Class<?>[] RESET = {GameCanvas.class, SimpleMidlet.class, MenuScreen.class, MinigameScreen.class};

    private static final List<String> requests = new Vector<String>();
    private static final Map<Field, Object> initial = new HashMap<Field, Object>();
    private static JadProperties jad;
    private static RecordStoreManager records;
    private static volatile int destroyed;
    private static Thread loop;
    static SimpleMidlet midlet;

    /** Starts the game with an empty record store. */
    public static void start() throws Exception {
        start(false);
    }

    /** Starts the game; keepRecords keeps the previous start's record store (its saves). */
    public static synchronized void start(boolean keepRecords) throws Exception {
        if (jad == null) {
            install();
        }
        stopLoop();
        for (Map.Entry<Field, Object> e : initial.entrySet()) {
            e.getKey().set(null, copy(e.getValue()));
        }
        if (!keepRecords || records == null) {
            records = new MemoryRecordStoreManager();
        }
        destroyed = 0;
        requests.clear();
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        midlet = new SimpleMidlet();
        MIDletBridge.setCurrentMIDlet(midlet);
        Field trial = ResourceLoader.class.getDeclaredField("trialState");
        trial.setAccessible(true);
        trial.setInt(null, 1);
        midlet.initialize();
        waitFor(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return GameCanvas.app != null && GameCanvas.app.isShown() && (loop = gameLoop()) != null;
            }
        }, 5000);
    }

    private static void install() throws Exception {
        for (Class<?> c : RESET) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    initial.put(f, copy(f.get(null)));
                }
            }
        }
        jad = new JadProperties();
        InputStream in = GameHarness.class.getResourceAsStream("/test.jad");
        jad.read(in);
        in.close();
        final DisplayComponent display = new NoUiDisplayComponent();
        final InputMethod input = new J2SEInputMethod();
        final FontManager fonts = new J2SEFontManager();
        EmulatorContext context = new EmulatorContext() {
            final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return GameHarness.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { requests.add(url); return false; }
        };
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return records; }
            public Launcher getLauncher() { return null; }
            public String getAppProperty(String key) { return jad.getProperty(key); }
            public InputStream getResourceAsStream(String name) { return GameHarness.class.getResourceAsStream(name); }
            public void notifyDestroyed(MIDletContext c) { destroyed++; }
            public void destroyMIDletContext(MIDletContext c) { }
            public int checkPermission(String permission) { return 1; }
            public boolean platformRequest(String url) { requests.add(url); return false; }
        });
        DeviceFactory.setDevice(DeviceImpl.create(context, GameHarness.class.getClassLoader(),
                DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
    }

    /** Ends the running game loop, if any, and waits for it: no frame runs until the next start. */
    public static void stopLoop() throws InterruptedException {
        GameCanvas.running = false;
        if (loop != null) {
            loop.join(10000);
            Assert.assertFalse("the previous game loop did not end", loop.isAlive());
            loop = null;
        }
    }

    /** The live thread inside GameCanvas.run (the previous one has ended), or null. */
    private static Thread gameLoop() {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement s : e.getValue()) {
                if (s.getClassName().equals("GameCanvas") && s.getMethodName().equals("run")) {
                    return e.getKey();
                }
            }
        }
        return null;
    }

    /** Arrays are copied so in-place changes of one test do not reach the snapshot. */
    private static Object copy(Object value) {
        if (value == null || !value.getClass().isArray()) {
            return value;
        }
        int n = Array.getLength(value);
        Object out = Array.newInstance(value.getClass().getComponentType(), n);
        for (int i = 0; i < n; i++) {
            Array.set(out, i, copy(Array.get(value, i)));
        }
        return out;
    }

    /** A key press as the device delivers it (keyCode: -1..-7, 48..57); game actions come from the canvas. */
    public static void key(int keyCode) {
        GameCanvas.app.keyPressed(keyCode);
    }

    /** A tap at canvas coordinates (the game acts on the press only). */
    public static void tap(int x, int y) {
        GameCanvas.app.pointerPressed(x, y);
    }

    /** Polls the condition every 10 ms; fails the test with message if it is not true in time. */
    public static void waitFor(String message, BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                Assert.fail("timed out after " + timeoutMs + " ms: " + message);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        waitFor("condition", condition, timeoutMs);
    }

    /** Waits until the menus (mode 0) are active on the given screen. */
    public static void untilMenu(final int screenState) {
        try {
            waitFor(new BooleanSupplier() {
                public boolean getAsBoolean() {
                    return GameCanvas.mode == 0 && GameCanvas.app.menu.screenState == screenState
                            && GameCanvas.app.menu.active;
                }
            }, 5000);
        } catch (AssertionError e) {
            throw new AssertionError("menu screen " + screenState + " not reached: mode " + GameCanvas.mode
                    + ", screen " + GameCanvas.app.menu.screenState + ", active " + GameCanvas.app.menu.active);
        }
    }

    /** Starts and goes to the main menu as a user does: the opening page, then yes to sound. */
    public static void mainMenu(boolean keepRecords) throws Exception {
        start(keepRecords);
        waitFor("the opening page", new BooleanSupplier() {
            public boolean getAsBoolean() {
                return GameCanvas.cutsceneShown;
            }
        }, 3000);
        key(-5);
        untilMenu(2);
        key(-5);
        untilMenu(3);
    }

    /**
     * A key whose menu action ends in the protection's check (Play, Continue, New game's OK): the
     * menu's own code sets up the game and its mode, then checkWord16Mismatch throws without /_bb,
     * here in the test's thread. The game goes on from the state the menu set.
     */
    public static void keyIntoCheck(int keyCode) {
        try {
            key(keyCode);
        } catch (NullPointerException e) {
            for (StackTraceElement s : e.getStackTrace()) {
                if (s.getClassName().equals("ResourceLoader") && s.getMethodName().equals("checkWord16Mismatch")) {
                    return;
                }
            }
            throw e;
        }
        Assert.fail("the protection's check did not throw");
    }

    /** Waits until the board (mode 1) is up and still: no fall, swap, clearing, banner or cursor move. */
    public static void untilIdle() {
        final ResourceLoader r = GameCanvas.app.matchScreen;
        waitFor("an idle board", new BooleanSupplier() {
            public boolean getAsBoolean() {
                return GameCanvas.mode == 1 && r.levelState == 4 && !r.boardBusy && !r.animating && r.swapPhase == 0
                        && !r.isLevelInfoShown && !r.cursorAnimating && !r.needsMatchCheck && r.reshuffleStage == 0;
            }
        }, 10000);
    }

    /** A tap on board cell col, row (1..8). */
    public static void tapCell(int col, int row) {
        tap(4 + (col - 1) * 21 + 10, 33 + (row - 1) * 21 + 10);
    }

    /** Waits until the board's cursor has stopped moving. */
    public static void cursorStops() {
        waitFor("the cursor stops", new BooleanSupplier() {
            public boolean getAsBoolean() {
                return !GameCanvas.app.matchScreen.cursorAnimating;
            }
        }, 10000);
    }

    /** How often the MIDlet called notifyDestroyed since the last start. */
    public static int notifyDestroyedCount() { return destroyed; }

    /** The URLs passed to platformRequest since the last start. */
    public static List<String> platformRequests() { return requests; }
}
