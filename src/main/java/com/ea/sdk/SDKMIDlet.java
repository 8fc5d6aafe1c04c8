/*
 * Runs the game as a MIDlet. The first startApp boots the game, shows a full-screen GameCanvas and
 * starts a thread whose run loop reads input, updates the engine and repaints once per 40 ms
 * frame. Later startApp calls resume a paused game, and pauseApp pauses it; the total time spent
 * paused is taken off the clock the engine sees. stop() or destroyApp clears the static running
 * flag, and destroyApp waits on runFinished so notifyDestroyed comes only after the loop has left
 * its last frame.
 */
package com.ea.sdk;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Bootstrap;
import unnamed.GameCanvas;
import unnamed.GameState;
import unnamed.SoundPlayer;

public class SDKMIDlet extends MIDlet implements Runnable {
    /**
     * Static so that stop() can end the loop without an instance; volatile because the loop thread
     * reads it while platform callbacks write it.
     */
    private static volatile boolean running = false;
    /**
     * Set by run once its loop has exited; destroyApp yields until it turns true.
     */
    private volatile boolean runFinished = false;
    /**
     * Tells run that destroyApp is already under way, so run does not call destroyApp a second
     * time after its loop ends.
     */
    private volatile boolean destroyRequested = false;
    private GameCanvas canvas = null;
    public static SDKMIDlet instance;
    public volatile boolean paused = false;
    private long pauseStartTime = 0L;
    /**
     * Sum of all paused spans in ms, subtracted from the wall clock passed to engine.update so
     * game time stands still during a pause; e.g. paused at 10000 and resumed at 12500 adds 2500.
     */
    public long pausedTime = 0L;
    private boolean initialized = false;
    /**
     * Set once in run from the MoreGames_Impl property: 2 for wap or wapstatic with a non-blank
     * URI, 1 for static, or for wapstatic without a URI, and 0 otherwise.
     */
    public static byte moreGamesMode;
    public static String moreGamesUri;

    public SDKMIDlet() {
        instance = this;
    }

    /**
     * When called from run after the loop has ended, running is already false, so the waits are
     * skipped and it goes straight to notifyDestroyed.
     */
    protected void destroyApp(boolean unconditional) {
        if (this.canvas != null && running) {
            running = false;
            this.destroyRequested = true;

            while (running) {
                Thread.yield();
            }

            // Waits until run has left its loop, so no frame is still updating or painting when
            // the platform is told the MIDlet is destroyed.
            while (!this.runFinished) {
                Thread.yield();
            }
        }

        this.notifyDestroyed();
    }

    protected void pauseApp() {
        // A pause that arrives before the first startApp has built the canvas is ignored.
        if (this.canvas != null) {
            this.pause();
        }
    }

    protected void startApp() {
        if (this.canvas == null) {
            Bootstrap.init(this);
            this.canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(this.canvas);
            this.canvas.setFullScreenMode(true);
            // running is set before the loop thread starts, so a destroyApp that comes while it
            // is still starting waits for it.
            running = true;
            this.runFinished = false;
            this.destroyRequested = false;
            (new Thread(this)).start();
        } else {
            // Any startApp after the first one only resumes; the canvas and loop thread are not
            // rebuilt.
            this.resume();
        }

    }

    public final void resume() {
        if (this.paused) {
            this.pausedTime += System.currentTimeMillis() - this.pauseStartTime;
            // drainQueue and onResume run before paused is cleared, so the loop starts no frame
            // until both are done.
            this.canvas.drainQueue();
            GameState.onResume();
            this.paused = false;
        }

    }

    public final void pause() {
        if (!this.paused) {
            this.pauseStartTime = System.currentTimeMillis();
            // GameState.onPause is skipped while the canvas has no engine yet, but the pause is
            // still recorded.
            if (this.canvas.engine != null) {
                GameState.onPause();
            }

            this.paused = true;
            SoundPlayer.stop();
        }

    }

    public void run() {
        // The setup below runs only on the first start of the loop thread.
        if (!this.initialized) {
            this.initialized = true;
            moreGamesMode = 0;
            String impl = instance.getAppProperty("MoreGames_Impl");
            moreGamesUri = instance.getAppProperty("MoreGames_WAP_URI");
            if (impl != null) {
                impl = impl.toLowerCase().trim();
                if ((impl.equals("wap") || impl.equals("wapstatic")) && moreGamesUri != null && moreGamesUri.trim().length() > 0) {
                    moreGamesMode = 2;
                }

                // The second test also covers wapstatic with a missing or blank URI: the first
                // test fails, mode is still 0, so it becomes 1.
                if ((impl.equals("wapstatic") || impl.equals("static")) && moreGamesMode == 0) {
                    moreGamesMode = 1;
                }
            }

            this.canvas.start();
        }

        while (running) {
            // While paused the thread only yields, so no input, updates or repaints happen and
            // pausedTime keeps the clock still.
            if (this.paused) {
                Thread.yield();
            } else {
                long time = System.currentTimeMillis();
                // target end of this 40 ms frame
                long frameEnd = time + 40L;
                this.canvas.processInput();
                try {
                    // An exception from the engine is printed and the loop goes on to the next
                    // frame instead of ending the thread.
                    this.canvas.engine.update(time - this.pausedTime);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                this.canvas.repaint();
                this.canvas.serviceRepaints();
                // Example: a frame starting at 1000 that finishes its work at 1025 sleeps 15 ms;
                // one whose work took 50 ms gets -10 and still sleeps 1 ms.
                long remaining = frameEnd - System.currentTimeMillis();
                try {
                    Thread.sleep(remaining >= 1L ? remaining : 1L);
                } catch (InterruptedException e) {
                }
            }
        }
        this.runFinished = true;
        // When the loop was ended by stop() rather than destroyApp, run destroys the MIDlet
        // itself.
        if (!this.destroyRequested) {
            this.destroyApp(false);
        }
    }

    public static void stop() {
        // The loop notices at its next check, after the frame in progress has finished.
        running = false;
    }

    public static String readAppProperty(String key) {
        // Depends on instance, which the constructor sets.
        return instance.getAppProperty(key);
    }
}
