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
        stop();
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

    /** Ends the running game loop, if any, and waits for it. */
    private static void stop() throws InterruptedException {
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

    /**
     * Play on the main menu (a new game) up to its protection check: the state that
     * MenuScreen.activateItem sets up before resetState, then the board (mode 1).
     */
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

    public static void playBehindCheck() {
        GameCanvas.newGame = true;
        GameCanvas.savedScore = 0;
        GameCanvas.savedHammerTool = 0;
        GameCanvas.savedSwapTool = 0;
        GameCanvas.savedBombTool = 0;
        GameCanvas.savedBombRadius = 0;
        GameCanvas.savedTargetCount = 0;
        GameCanvas.savedCollectedCount = 0;
        GameCanvas.storyPending = 0;
        GameCanvas.levelNumber = 0;
        GameCanvas.replayCount = 0;
        GameCanvas.worldIndex = 0;
        GameCanvas.checkpointHammerTool = 0;
        GameCanvas.checkpointSwapTool = 0;
        GameCanvas.checkpointBombRadius = 0;
        GameCanvas.checkpointBombTool = 0;
        for (int i = 0; i < 20; i++) {
            GameCanvas.tipFlags[i] = false;
        }
        GameCanvas.mode = 1;
    }

    /** How often the MIDlet called notifyDestroyed since the last start. */
    public static int notifyDestroyedCount() { return destroyed; }

    /** The URLs passed to platformRequest since the last start. */
    public static List<String> platformRequests() { return requests; }
}
