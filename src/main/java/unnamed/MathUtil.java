package unnamed;

/**
 * Integer geometry for CLDC. Facings number the eight directions clockwise from up: 0 up, 1 up-right,
 * 2 right, 3 down-right, 4 down, 5 down-left, 6 left, 7 up-left.
 */
public final class MathUtil {

    public static int distanceSq(int dx, int dy) {
        return dx * dx + dy * dy;
    }

    /** The integer square root of dx*dx + dy*dy, rounded down. */
    public static int distance(int dx, int dy) {
        int sq = distanceSq(dx, dy);
        int root = 0;
        // Sets root bits from 15 down, keeping each whose square fits; for (3,4), 4 and 5 stay,
        // giving 5.
        for (int bit = 1 << 15; bit > 0; bit >>= 1) {
            int next = root | bit;
            if (next * next <= sq) {
                root = next;
            }
        }
        return root;
    }

    /**
     * The facing of the vector, or the old facing for a zero vector. A vector within 22.5 degrees
     * of an axis (tan 22.5 is about 5/12) takes that axis' facing.
     */
    public static byte directionTo(int dx, int dy, byte facing) {
        if (dx == 0 && dy == 0) {
            return facing;
        }
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        // Ties count as horizontal: (12,5) faces right, (12,6) down-right.
        if (ay * 12 <= ax * 5) {
            return (byte) (dx > 0 ? 2 : 6);
        }
        if (ax * 12 <= ay * 5) {
            // Positive dy points down, as on screen.
            return (byte) (dy > 0 ? 4 : 0);
        }
        if (dx > 0) {
            return (byte) (dy > 0 ? 3 : 1);
        }
        return (byte) (dy > 0 ? 5 : 7);
    }
}
