/*
 * Loads PNG images from the jar root and paints the screen background, drawing GameState's
 * background image centred on a fixed point when one is set and GameState's default background
 * otherwise. Sound is stopped before launch.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ResourceScreen extends ProductMenuScreen {
    /**
     * Resource names are lower-cased and looked up as "/name.png" at the jar root; a read failure
     * gives null, as does a missing resource.
     */
    public final Image loadImage(String name) {
        InputStream in = "".getClass()
                .getResourceAsStream(new StringBuffer().append("/").append(name.toLowerCase()).append(".png")
                .toString());
        if (in == null) {
            return null;
        }
        try {
            return Image.createImage(in);
        } catch (IOException e) {
            return null;
        } finally {
            // Runs after both the decoded image and the IOException path; a failure while closing
            // is ignored and leaves the returned value unchanged.
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    public final void paintBackground(Graphics g) {
        if (GameState.getBackgroundImage() != null) {
            g.drawImage(GameState.getBackgroundImage(), 120, 149, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            GameState.drawDefaultBackground(g);
        }
    }

    protected final void onBeforeLaunch() {
        SoundPlayer.stop();
    }
}
