/*
 * GameCanvas queues key presses and releases from the system callbacks in a 16-slot ring buffer.
 * processInput then hands them to GameState as bit codes, with the press timestamp. paint forwards
 * to the engine unless it is missing or the MIDlet is paused, and start creates the engine once
 * and enters full screen. Hiding the canvas stops sound and pauses the MIDlet; showing it resumes.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {

    public GameState engine;
    private boolean started;

    /**
     * readIndex equal to writeIndex means empty, so at most 15 events are held.
     */
    private static final int KEY_QUEUE_SIZE = 16;
    private int[] keyTypes;
    private int[] keyCodes;
    private long[] keyTimes;
    private int writeIndex;
    private int readIndex;

    public GameCanvas() {
        started = false;
        keyTypes = new int[KEY_QUEUE_SIZE];
        keyCodes = new int[KEY_QUEUE_SIZE];
        keyTimes = new long[KEY_QUEUE_SIZE];
        writeIndex = 0;
        readIndex = 0;
    }

    public final void processInput() {
        while(hasKeys()) {
            int eventType = peekKeyType();
            // Type 1 is a press and type 2 a release; takeKey only reads the current slot, and
            // advanceQueue always removes it, so events of any other type are dropped.
            if(eventType==1) {
                long timestamp = peekKeyTimestamp();
                engine.onKeyDown(takeKey(), timestamp);
            }
                if(eventType==2)
                    engine.onKeyUp(takeKey());
                advanceQueue();
        }
    }

    public final void drainQueue() {
        while(hasKeys()) {
            advanceQueue();
        }
    }

    protected final void paint(Graphics g) {

        if(engine == null) {
            return;
        }

        if(SDKMIDlet.instance.paused)
            return;

        try {
            engine.paint(g);
        } catch(Exception e) {
        }
    }

    /*
     * Start the canvas once: create the game state and switch to full screen.
     */
    public final void start() {
        if(started) {
            return;
        }

        started = true;

        engine = new GameState();

        setFullScreenMode(true);
    }

    protected final void hideNotify() {
        SoundPlayer.stop();
        SDKMIDlet.instance.pause();
    }

    protected final void showNotify() {
        SDKMIDlet.instance.resume();
    }

    public final int getWidth() { return 240; }

    public final int getHeight() { return 299; }

    protected final void keyPressed(int keyCode) {
        // The timestamp is offset by the MIDlet's pausedTime.
        enqueueKey(1, keyCode, System.currentTimeMillis() - SDKMIDlet.instance.pausedTime);
    }

    protected final void keyReleased(int keyCode) {
        enqueueKey(2, keyCode, System.currentTimeMillis() - SDKMIDlet.instance.pausedTime);
    }

    private void enqueueKey(int type, int keyCode, long time) {
        int slot = writeIndex++;
        if(writeIndex == KEY_QUEUE_SIZE)
            writeIndex = 0;
        // When the buffer is full, the oldest event is discarded by moving readIndex on, e.g. with
        // 15 queued, the 16th write meets readIndex and the first queued key is lost.
        if(writeIndex == readIndex) {
            readIndex++;
            if(readIndex == KEY_QUEUE_SIZE)
                readIndex = 0;
        }
        keyTypes[slot] = type;
        keyCodes[slot] = keyCode;
        keyTimes[slot] = time;
    }

    private int takeKey() {

        if(readIndex == writeIndex)
            return 0;

        int key;

        // Types 3 and 4 pass their raw code. Other events map each code and its negative to one
        // bit from 1 to 0x40, number keys 0 to 9 to 128 << n, star and pound to the two bits above
        // those, and any other code to 0.
        if(keyTypes[readIndex] != 3 && keyTypes[readIndex] != 4) {
            key = keyCodes[readIndex];

            if(key==-1||key==1)
                return 1;

            if(key==-6||key==6)
                return 2;

            if(key==-2||key==2)
                return 4;

            if(key==-5||key==5)
                return 8;

            if(key==-20||key==20)
                return 0x10;

            if(key==-21||key==21)
                return 0x20;

            if(key==-22||key==22)
                return 0x40;

            if(key>=KEY_NUM0&&key<=KEY_NUM9)
                return 128<<(key-KEY_NUM0);

            if(key==KEY_STAR)
                return 131072;
            if(key==KEY_POUND)
                return 262144;

        } else
            return keyCodes[readIndex];

        return 0;
    }

    private void advanceQueue() {
        readIndex++;
        if(readIndex == KEY_QUEUE_SIZE)
            readIndex = 0;
    }

    private int peekKeyType() {
        if(readIndex == writeIndex)
            return 0;
        return keyTypes[readIndex];
    }

    private long peekKeyTimestamp() {
        if(readIndex == writeIndex)
            return 0L;
        return keyTimes[readIndex];
    }

    private boolean hasKeys() {
        if(writeIndex != readIndex) {
            return true;
        }
        return false;
    }
}
