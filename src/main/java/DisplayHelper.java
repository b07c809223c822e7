import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The sounds: the entries of the "sound" section, registered in order, so an entry's place is
 * its sound id. Players come from javax.microedition.media.Manager; a sound that cannot be made
 * or started is silence.
 */
public final class DisplayHelper {

    static String[] entries = null;
    static int entryCount = 0;
    static Player musicPlayer = null;
    static Player soundPlayer = null;
    private static final DisplayHelper registry = new DisplayHelper();

    /**
     * Drops every earlier entry. Count caps the table, and addItem ignores entries past it.
     */
    static void init(Display owner, int players, int count) {
        entries = new String[count];
        entryCount = 0;
    }

    /**
     * The arguments are ignored. Every caller gets the same registry, and the entries are shared
     * statics.
     */
    static DisplayHelper createItem(Object owner, int x, int y) {
        return registry;
    }

    /** Registers the next sound. */
    void addItem(String entry, int kind) {
        if (entries != null && entryCount < entries.length) {
            entries[entryCount++] = entry;
        }
    }

    /** Plays sound id at volume (0..100), looping it as music or once as a sound. */
    static void play(int id, boolean loop, int volume) {
        // An id outside the registered entries plays nothing and leaves the running players
        // untouched.
        if (entries == null || id < 0 || id >= entryCount) {
            return;
        }
        // A sound stops only the previous sound, while music stops the running music and any
        // sound, so one music player and one sound player can play together.
        stop(!loop);
        try {
            InputStream in = ResourceLoader.openResource(DisplayHelper.class, entries[id]);
            Player player = Manager.createPlayer(in, "audio/x-wav");
            player.realize();
            if (loop) {
                // A loop count of -1 repeats the player until it is closed.
                player.setLoopCount(-1);
                musicPlayer = player;
            } else {
                soundPlayer = player;
            }
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
            player.start();
        } catch (Exception e) {
            // No sound device: silence.
        }
    }

    /** Stops the sound, or the sound and the music. */
    static void stop(boolean soundOnly) {
        try {
            if (soundPlayer != null) {
                soundPlayer.close();
            }
            if (!soundOnly && musicPlayer != null) {
                musicPlayer.close();
            }
        } catch (Exception e) {
        }
        // The references are cleared even when close threw, so a failed player is never reused.
        soundPlayer = null;
        if (!soundOnly) {
            musicPlayer = null;
        }
    }
}
