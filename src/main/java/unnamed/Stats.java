package unnamed;

import java.util.Random;

/**
 * The mission script engine. The level's mission data is a list of triggers; each waits for an
 * event (queued by GameState.queueRoutine or requestEvent) or for register conditions, and holds the
 * script that RoutineRunner.runScript then runs. Mission data layout, big-endian shorts: trigger
 * count, then per trigger its event id (-1: conditions only), condition count, (register, op,
 * value) per condition (op 0: equal, 1: greater), script length and the script.
 */
public final class Stats {
    static final int MISSION_ID = 5;
    public static byte[] registers = new byte[64];
    public static short[] script;
    public static int scriptLength;
    public static Random rng = new Random();
    private static short[] triggerEvents;
    private static short[][] conditions;
    private static short[][] scripts;
    private static boolean[] fired;
    private static int[] events = new int[16];
    private static long[] dueTimes = new long[16];
    private static int queued;

    /** Reads the mission's triggers and empties the event queue. */
    static void load() {
        byte[] data = DataReader.loadBytes(MISSION_ID);
        int count = Bootstrap.getShort(data, 0);
        int pos = 2;
        triggerEvents = new short[count];
        conditions = new short[count][];
        scripts = new short[count][];
        fired = new boolean[count];
        for (int t = 0; t < count; t++) {
            triggerEvents[t] = Bootstrap.getShort(data, pos);
            // Each condition takes three shorts: register, op, value.
            conditions[t] = new short[Bootstrap.getShort(data, pos + 2) * 3];
            pos += 4;
            for (int i = 0; i < conditions[t].length; i++, pos += 2) {
                conditions[t][i] = Bootstrap.getShort(data, pos);
            }
            scripts[t] = new short[Bootstrap.getShort(data, pos)];
            pos += 2;
            for (int i = 0; i < scripts[t].length; i++, pos += 2) {
                scripts[t][i] = Bootstrap.getShort(data, pos);
            }
        }
        queued = 0;
    }

    /** Queues an event due after delay milliseconds of game time; a full queue drops it. */
    static void post(int event, long delay) {
        // The queue holds 16 events; a post beyond that is dropped without notice.
        if (queued < events.length) {
            events[queued] = event;
            dueTimes[queued++] = GameState.gameTime + delay;
        }
    }

    private static boolean holds(int trigger) {
        short[] c = conditions[trigger];
        for (int i = 0; i < c.length; i += 3) {
            // Registers are bytes, so comparisons use signed values from -128 to 127.
            int value = registers[c[i]];
            // Op 0 needs equality; any other op needs the register to be strictly greater.
            if (c[i + 1] == 0 ? value != c[i + 2] : value <= c[i + 2]) {
                return false;
            }
        }
        return true;
    }

    private static void select(int trigger) {
        script = scripts[trigger];
        scriptLength = script.length;
    }

    /**
     * Loads the next due script: the first due queued event that a trigger waits for (an event no
     * trigger takes is dropped), else the first condition trigger that now holds, which fires once.
     */
    public static boolean pollInput() {
        // Before load there are no triggers, so nothing runs.
        if (triggerEvents == null) {
            return false;
        }
        for (int i = 0; i < queued; i++) {
            if (dueTimes[i] <= GameState.gameTime) {
                int event = events[i];
                // Removes the due event and shifts later ones down, keeping queue order.
                queued--;
                System.arraycopy(events, i + 1, events, i, queued - i);
                System.arraycopy(dueTimes, i + 1, dueTimes, i, queued - i);
                for (int t = 0; t < triggerEvents.length; t++) {
                    // An event trigger has no fired flag and can run again on a later event.
                    if (triggerEvents[t] == event && holds(t)) {
                        select(t);
                        return true;
                    }
                }
                // Revisits index i, which now holds the shifted next event. An event no holding
                // trigger takes is gone.
                i--;
            }
        }
        // Condition triggers fire at most once per load, since load allocates a fresh fired array.
        for (int t = 0; t < triggerEvents.length; t++) {
            if (triggerEvents[t] == -1 && !fired[t] && holds(t)) {
                fired[t] = true;
                select(t);
                return true;
            }
        }
        return false;
    }
}
