import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class SimpleMidlet extends MIDlet {

    static final int[] soundIndices = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
    static final byte soundCount = (byte) soundIndices.length;
    static boolean initialized = false;

    public static int startCount = 0;

    static GameCanvas game = null;
    static String appVersion = "";
    final void loadAppProperties() {
        // Buy settings are read only when buyUrlIndex selects an entry of buyUrlKeys; otherwise
        // buyUrl, buyOnExit and buyInMenu keep their previous values.
        if(GameCanvas.buyUrlIndex > -1 && GameCanvas.buyUrlIndex < GameCanvas.buyUrlKeys.length) {
            GameCanvas.buyUrl = null;
            // A missing or empty property leaves buyUrl null, which later disables the buy
            // request.
            if(getAppProperty(GameCanvas.buyUrlKeys[GameCanvas.buyUrlIndex]) != null
                    && !getAppProperty(GameCanvas.buyUrlKeys[GameCanvas.buyUrlIndex]).equals(new String(""))) {
                GameCanvas.buyUrl = getAppProperty(GameCanvas.buyUrlKeys[GameCanvas.buyUrlIndex]);
            }
            GameCanvas.buyOnExit = false;
            GameCanvas.buyInMenu = false;
            // The setup value is searched for substrings, so "exit,menu" turns on both flags.
            if(getAppProperty("C2M-BuySetup") != null
                    && !getAppProperty("C2M-BuySetup").equals(new String(""))) {
                GameCanvas.buyOnExit = getAppProperty("C2M-BuySetup").indexOf("exit") >= 0;
                GameCanvas.buyInMenu = getAppProperty("C2M-BuySetup").indexOf("menu") >= 0;
            }
        }
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        if(game != null) {
            GameCanvas.exitGame();
        }
    }

    protected void pauseApp() {
        if(game != null) {
            game.pause();
        }
    }

    protected void startApp() throws MIDletStateChangeException {
        // The first start launches the resource loader; any later start, such as resuming after
        // pauseApp, goes to restartApp instead.
        if(startCount == 0) {
            new ResourceLoader(this).startThread();
            startCount++;
        } else {
            restartApp();
        }
    }

    // opens the configured buy URL, then exits the game
    final void handlePlatformRequest() {
        GameCanvas.stopSound();
        // Nothing is opened unless a URL exists and at least one buy option is enabled.
        if(GameCanvas.buyUrl != null
                && (GameCanvas.buyOnExit || GameCanvas.buyInMenu)) {
            try {
                platformRequest(GameCanvas.buyUrl);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                // The five-second wait gives the platform request time to take over before the
                // game exits; buyOnExit is cleared first so the exit does not trigger another buy
                // request.
                Thread.sleep(5000);
                GameCanvas.buyOnExit = false;
                GameCanvas.exitGame();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void startGame() {
        game = new GameCanvas(this);
        Display.getDisplay(this).setCurrent(game);
        DisplayHelper.init(Display.getDisplay(this), 1, soundCount);
        new Thread(game).start();
        // Any non-empty CoA_god property sets freePotion, whatever its value.
        if(getAppProperty("CoA_god") != null
                && !getAppProperty("CoA_god").equals(new String(""))) {
            GameCanvas.freePotion = true;
        }
        appVersion = this.getAppProperty("MIDlet-Version");
    }

    public void restartApp() throws MIDletStateChangeException {
    }

    public void initialize() {
        startGame();
    }

    public void restart() {
        try {
            restartApp();
        } catch (MIDletStateChangeException e) {
            e.printStackTrace();
        }
    }
}
