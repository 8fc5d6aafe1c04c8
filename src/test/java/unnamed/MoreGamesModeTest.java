/*
 * Checks which more-games mode the MIDlet's start-up picks from the MoreGames_Impl and
 * MoreGames_WAP_URI application properties. The helper swaps in a proxied emulator that answers
 * those two properties from a map. It then clears SDKMIDlet's private initialized flag, stops the
 * loop and runs one pass of the MIDlet on a new thread before reading back moreGamesMode.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.ea.sdk.SDKMIDlet;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** The more-games mode the MIDlet picks from MoreGames_Impl when its loop first starts. */
public class MoreGamesModeTest {
    private static int mode(String impl, String uri) throws Exception {
        Map<String, String> properties = new HashMap<>();
        properties.put("MoreGames_Impl", impl);
        properties.put("MoreGames_WAP_URI", uri);
        MicroEmulator real = MIDletBridge.getMicroEmulator();
        // The proxy answers getAppProperty from the map, turns notifyDestroyed into a no-op
        // returning null, and forwards every other call to the real emulator.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(real.getClass().getClassLoader(),
                new Class[] { MicroEmulator.class }, (proxy, method, args) -> method.getName().equals("getAppProperty")
                        ? properties.get(args[0]) : method.getName().equals("notifyDestroyed") ? null : method.invoke(real, args)));
        Field initialized = SDKMIDlet.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        // Clearing initialized makes the next run repeat the start-up step that chooses
        // moreGamesMode.
        initialized.set(SDKMIDlet.instance, false);
        // With the loop stopped, the thread only starts up, then ends.
        SDKMIDlet.stop();
        Thread loop = new Thread(SDKMIDlet.instance);
        loop.start();
        // join waits five seconds at most, and the mode is read afterwards either way.
        loop.join(5000);
        return SDKMIDlet.moreGamesMode;
    }

    @Test
    public void theModeFollowsMoreGamesImplAndItsUri() throws Exception {
        Harness.start();
        // With the harness's own properties the mode is 1. Below, case and surrounding spaces in
        // the name do not matter, and a blank URI counts as none. Without a URI, wapstatic falls
        // back to 1 and wap to 0.
        assertEquals(1, SDKMIDlet.moreGamesMode);
        assertEquals(2, mode("WAP", "http://localhost/g"));
        assertEquals(2, mode(" wapstatic ", "http://localhost/g"));
        assertEquals(1, mode("wapstatic", " "));
        assertEquals(0, mode("wap", null));
        assertEquals(1, mode("static", null));
        assertEquals(0, mode(null, "http://localhost/g"));
        assertEquals(0, mode("other", null));
    }
}
