/*
 * Plays sound resources through the MMAPI. load reads a resource by index, chooses a MIME type
 * from its first byte, then creates and realizes a Player and stores it under that index. play
 * stops whichever player is tracked as playing, then starts the requested one at the current
 * volume and loop setting. The static initializer probes the supported content types once to
 * decide which WAV MIME string to use.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
    /**
     * Holds Players under the resource index given to load; play and stop look them up by that
     * same index.
     */
    private static SlotArray players = new SlotArray(10);
    private static int maxVolume = 100;
    private static int volume = 100;
    private static boolean wavSupported = false;
    private static int playingIndex = -1;
    private static int loopCount = 1;
    private static byte[] pendingData = null;

    static {
        // probes the supported content types
        new SoundPlayer();
    }

    /**
     * Static initializers run in textual order, so this assignment runs after the probe in the
     * static block and leaves the field null; only wavSupported keeps the probe's result.
     */
    private static String[] supportedTypes = null;
    private static boolean enabled = true;

    private SoundPlayer() {
        supportedTypes = Manager.getSupportedContentTypes(null);

        for(int i = 0; i < supportedTypes.length; ++i) {
            if (supportedTypes[i].compareTo("audio/x-wav") == 0) {
                wavSupported = true;
                break;
            }
        }

    }

    public static void setLoopForever() {
        // Once set, every later play loops forever; nothing here sets it back.
        loopCount = -1;
    }

    public static void setVolume(int level) {
        // Example: level 1 gives 100; the new volume is applied at once to a player that is
        // playing, and otherwise at the next play.
        volume = maxVolume * level;
        if (playingIndex == -1) {
            return;
        }
        Controllable player;
        if ((player = getPlayer(playingIndex)) == null) {
            return;
        }
        ((VolumeControl)player.getControl("VolumeControl")).setLevel(volume);
    }

    public static void load(int index) {
        pendingData = DataReader.loadBytes(index);
        String mimeType = null;
        // The first byte chooses the type: 35 for AMR, 77 for MIDI, 82 for WAV. Any other value
        // leaves the type null.
        switch(pendingData[0]) {
            case 35:
                mimeType = "audio/amr";
                break;
            case 77:
                mimeType = "audio/midi";
                break;
            case 82:
                if (wavSupported) {
                    mimeType = "audio/x-wav";
                } else {
                    mimeType = "audio/wav";
                }
        }

        Player player = null;

        // Failures are swallowed. If creation fails, realize throws on null and is caught too, so
        // a null entry can be stored, and play then skips it.
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(pendingData), mimeType);
        } catch (Exception e) {
        }

        try {
            player.realize();
        } catch (Exception e) {
        }

        players.put(index, player);
        // Only the static reference is cleared here; the player's stream still refers to the same
        // bytes.
        pendingData = null;
        System.gc();
    }

    public static int getPlayingIndex() {
        return playingIndex;
    }

    public static void play(int index) {
        if (enabled) {
            // Stopping the previous sound first keeps at most one index tracked as playing.
            stopPlayer(playingIndex);

            Player player;
            if ((player = getPlayer(index)) != null) {
                try {
                    // Unless loop-forever is set, the Player keeps its own loop count.
                    if (loopCount == -1) {
                        player.setLoopCount(loopCount);
                    }
                } catch (Exception e) {
                }

                try {
                    // playingIndex is set only if start and the volume call both succeed.
                    player.start();
                    ((VolumeControl)player.getControl("VolumeControl")).setLevel(volume);
                    playingIndex = index;
                } catch (Exception e) {

                }
            }

        }
    }

    private static Player getPlayer(int index) {
        return (Player)players.get(index);
    }

    private static void stopPlayer(int index) {
        // Does nothing when no sound is tracked as playing. deallocate frees the player's
        // resources, and a later start on it acquires them again.
        if (playingIndex != -1) {
            Player player;
            if ((player = getPlayer(index)) == null) {
                return;
            }

            try {
                try {
                    player.stop();
                } catch (Exception e) {
                }

                try {
                    player.deallocate();
                } catch (Exception e) {
                }
            } catch (Exception e) {
            }

            playingIndex = -1;
        }
    }

    public static void stop() {
        if (playingIndex != -1) {
            stopPlayer(playingIndex);
        }
    }

    public static void vibrate(int duration) {
        // Uses the Display of the running MIDlet instance; MIDP takes the duration in
        // milliseconds.
        Display.getDisplay(SDKMIDlet.instance).vibrate(duration);
    }

    public static void setEnabled(boolean flag) {
        enabled = flag;
        // Disabling stops the current sound, and play does nothing until the flag is set again.
        if (!flag) {
            stop();
        }

    }
}
