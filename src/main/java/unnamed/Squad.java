/*
 * Groups up to five Actor units of one lane and keeps global tallies in step as units join, are
 * swapped and leave. addUnit, replaceUnit and removeUnit each adjust the static per-lane tallies,
 * the script registers through adjustCounter, and the actor list in GameState. removeUnit also
 * pays bounties and spawns death effects, and when a squad empties it moves the selection or drops
 * the squad. Lane 0 squads recenter on their units after each change and move, and the units array
 * stays packed with live units in units[0..count-1].
 */
package unnamed;

public final class Squad
{
    public static final byte[][] offsets;
    /**
     * One flag per formation slot. addUnit only takes slots from the first five.
     */
    private boolean[] slotTaken;
    byte count;
    short lane;
    /**
     * Units across all squads for each of lanes 0 to 2. addUnit raises it and removeUnit lowers
     * it.
     */
    private static int[] laneCounts;
    /**
     * Units of types 13 to 16, per lane.
     */
    static int[] specialCounts;
    /**
     * totalPower gains each added unit's health and is not lowered in this class. totalPoints also
     * gains health but loses maxHealthBase on removal.
     */
    int totalPower;
    int totalPoints;
    Actor[] units;
    /**
     * Midpoint of the units' bounding box, kept current by recenter, which this class calls only
     * for lane 0.
     */
    int centerX;
    int centerY;
    int targetX;
    int targetY;
    int homeX;
    int homeY;
    short column;
    short regionIndex;
    boolean pending;
    boolean occupied;
    
    static {
        offsets = new byte[][] { { 5, -3 }, { -17, 17 }, { -17, -17 }, { 17, -17 }, { 17, 17 }, { 17, 2 } };
        Squad.laneCounts = new int[] { 0, 0, 0 };
        Squad.specialCounts = new int[] { 0, 0, 0 };
    }
    
    /**
     * Center, target and home all start at MapView's hotspot for index, so a new squad sits on its
     * hotspot until units arrive.
     */
    Squad(final short lane, final short column, final short regionIndex, final short index) {
        this.slotTaken = new boolean[] { false, false, false, false, false, false };
        this.totalPower = 0;
        this.totalPoints = 0;
        this.centerX = MapView.hotspots[index][0];
        this.centerY = MapView.hotspots[index][1];
        this.targetX = this.centerX;
        this.targetY = this.centerY;
        this.homeX = this.centerX;
        this.homeY = this.centerY;
        this.lane = lane;
        this.units = new Actor[5];
        this.count = 0;
        this.column = column;
        this.regionIndex = regionIndex;
        this.pending = false;
        this.occupied = false;
    }
    
    /**
     * Returns -1 when the squad is full, otherwise the new count.
     */
    public final int addUnit(final Actor actor) {
        if (this.count == 5) {
            return -1;
        }
        ++Squad.laneCounts[this.lane];
        if (this.units == null) {
            this.units = new Actor[5];
        }
        this.units[this.count] = actor;
        adjustCounter(actor.type, this.lane, 1);
        // Counts the unit in its region's register. removeUnit lowers it again and clamps it at
        // zero.
        ++Stats.registers[this.regionIndex];
        // take the first free formation slot
        byte slot = 0;
        // Only five slots are searched. If none is free, slot stays 0.
        for (byte i = 0; i < 5; ++i) {
            if (!this.slotTaken[i]) {
                slot = i;
                this.slotTaken[i] = true;
                break;
            }
        }
        switch (actor.type) {
            case 13:
            case 14:
            case 15:
            case 16: {
                ++Squad.specialCounts[this.lane];
                break;
            }
            default:
                break;
        }
        // The slot goes through setDirection, and removeUnit later frees slotTaken at the unit's
        // direction.
        actor.setDirection(slot);
        ++this.count;
        this.occupied = true;
        // Only lane 0 counts a squad update and recenters at once.
        if (this.lane == 0) {
            ++GameState.squadUpdates;
            this.recenter();
        }
        this.totalPower += actor.health;
        this.totalPoints += actor.health;
        Actor.playerAlert = true;
        GameState.addActor(actor);
        return this.count;
    }
    
    /**
     * The position counts from the end, matching encodeUnits: position 1 replaces units[3], which
     * encodeUnits writes at byte 1. The slot at that position must already hold a unit. The count
     * and slot flags stay unchanged.
     */
    public final int replaceUnit(final Actor actor, final int position) {
        // Position 0 maps to units[4], and position 4 maps to units[0].
        final int index = 5 - position - 1;
        // Counters move from the outgoing type to the incoming one. laneCounts, the region
        // register and totalPower are untouched because the unit count does not change.
        adjustCounter(this.units[index].type, this.lane, -1);
        adjustCounter(actor.type, this.lane, 1);
        if (this.units[index].type >= 13 && this.units[index].type <= 16) {
            --Squad.specialCounts[this.lane];
        }
        if (actor.type >= 13 && actor.type <= 16) {
            ++Squad.specialCounts[this.lane];
        }
        GameState.removeActor(this.units[index]);
        // The new unit takes the outgoing unit's formation slot, which removeUnit frees later.
        actor.setDirection(this.units[index].direction);
        this.units[index] = actor;
        GameState.addActor(this.units[index]);
        if (this.lane == 0) {
            this.recenter();
            ++GameState.squadUpdates;
        }
        return this.count;
    }
    
    final void drawUnits() {
        for (int i = 0; i < this.count; ++i) {
            // Subtracting 6 and adding 3 centers the 6-pixel-wide marker on the unit. Both
            // coordinates move into screen space by the scroll.
            final int markerX = this.units[i].x - 6 + 3 - MapView.scrollX;
            final int markerY = this.units[i].y - 16 + MapView.viewOffsetY - MapView.scrollY;
            // The points (x, y), (x + 3, y + 4) and (x + 6, y) make a downward triangle 4 pixels
            // tall. Its color depends only on whether selection index 0 is chosen.
            Bootstrap.fillTriangle(markerX, markerY, markerX + 3, markerY + 4, markerX + 6, markerY, (GameState.selectedIndex == 0) ? 13565745 : 1684718);
        }
    }
    
    final void moveUnits(final long gameTime, final int deltaMs, final boolean holdFire) {
        for (int i = 0; i < this.count; ++i) {
            this.units[i].update(gameTime, deltaMs, true);
        }
        // Recentering after the moves puts centerX and centerY on the units' new bounding box.
        if (this.lane == 0) {
            this.recenter();
        }
    }
    
    public final void removeUnitAt(final int index) {
        this.removeUnit(this.units[index]);
    }
    
    final void removeUnit(final Actor actor) {
        int n;
        // Linear search. An actor not in the squad ends the call with nothing changed.
        for (n = 0; n < this.count && this.units[n] != actor; ++n) {}
        if (n == this.count || this.units[n] == null) {
            return;
        }
        adjustCounter(actor.type, this.lane, -1);
        // Lane 1 removals count as kills and may pay a bounty. Bounties are indexed by type - 20,
        // so type 22 adds unitBounties[2] * 10 to both gold and score.
        if (this.lane == 1) {
            ++GameState.enemyKills;
            if (GameState.bountyEnabled) {
                GameState.gold += GameState.unitBounties[actor.type - 20] * 10;
                GameState.score += GameState.unitBounties[actor.type - 20] * 10;
            }
        }
        else {
            ++GameState.playerLosses;
        }
        --Squad.laneCounts[this.lane];
        switch (actor.type) {
            case 13:
            case 14:
            case 15:
            case 16: {
                --Squad.specialCounts[this.lane];
                break;
            }
            default:
                break;
        }
        // Frees the formation slot before the array shifts, while n still points at the unit.
        this.slotTaken[this.units[n].direction] = false;
        // Types 13, 15, 16, 22, 23 and 24 get effect 0 and, when enabled, a 700 ms vibration. All
        // other types get effects 1 and 2.
        switch (actor.type) {
            case 13:
            case 15:
            case 16:
            case 22:
            case 23:
            case 24: {
                GameState.spawnEffect(actor.x, actor.y, GameState.effects, (byte)0);
                if (GameState.vibrationOn) {
                    SoundPlayer.vibrate(700);
                    break;
                }
                break;
            }
            default: {
                GameState.spawnEffect(actor.x, actor.y, GameState.effects, (byte)1);
                GameState.spawnEffect(actor.x, actor.y, GameState.effects, (byte)2);
                break;
            }
        }
        this.totalPoints -= actor.maxHealthBase;
        // Shifting left keeps the units packed: removing index 1 of 4 moves units 2 and 3 down and
        // nulls units[3].
        while (n < this.count - 1) {
            this.units[n] = this.units[n + 1];
            ++n;
        }
        --this.count;
        this.units[this.count] = null;
        --Stats.registers[this.regionIndex];
        // The region register never goes below zero.
        if (Stats.registers[this.regionIndex] < 0) {
            Stats.registers[this.regionIndex] = 0;
        }
        if (this.count <= 0) {
            // An emptied lane 0 squad is only marked unoccupied, and the selection moves to the
            // first other occupied lane 0 squad. Squads of other lanes are removed.
            if (this.lane == 0) {
                this.occupied = false;
                // move the selection to another occupied player squad
                for (int i = 0; i < GameState.squadCounts[0]; ++i) {
                    if (i != GameState.selectedIndex && GameState.squads[0][i].occupied) {
                        GameState.selectedIndex = i;
                        GameState.selectCell(GameState.squads[0][GameState.selectedIndex].centerX, GameState.squads[0][GameState.selectedIndex].centerY, true);
                        break;
                    }
                }
                --GameState.sideZeroCount;
                GameState.refreshSquads();
            }
            else {
                GameState.removeSquad(this);
            }
        }
        Actor.playerAlert = true;
        GameState.removeActor(actor);
    }
    
    public final byte[] encodeUnits(final int n) {
        // Bytes 0 to 4 hold 28 where no unit sits, and unit j goes at index 4 - j. Byte 5 is
        // always 26. Two units give {28, 28, 28, u1, u0, 26}.
        final byte[] types = new byte[6];
        for (int i = 0; i < 5; ++i) {
            types[i] = 28;
        }
        for (int j = 0; j < this.count; ++j) {
            types[types.length - 1 - j - 1] = this.units[j].type;
        }
        types[5] = 26;
        return types;
    }
    
    public final void recenter() {
        // With no units there is nothing to measure, so the old center stays.
        if (this.count == 0) {
            return;
        }
        int maxX = -10000;
        int maxY = -10000;
        int minX = 10000;
        int minY = 10000;
        for (int i = 0; i < this.count; ++i) {
            if (this.units[i].x > maxX) {
                maxX = this.units[i].x;
            }
            if (this.units[i].y > maxY) {
                maxY = this.units[i].y;
            }
            if (this.units[i].x < minX) {
                minX = this.units[i].x;
            }
            if (this.units[i].y < minY) {
                minY = this.units[i].y;
            }
        }
        // Midpoint of the bounding box: x values 10, 16 and 30 give (30 - 10) / 2 + 10 = 20.
        this.centerX = (maxX - minX) / 2 + minX;
        this.centerY = (maxY - minY) / 2 + minY;
    }
    
    // tallies of some player unit types, kept in the script registers
    public static void adjustCounter(final int type, final int lane, final int change) {
        // The change is signed. Other types, and all lanes but 0, leave the registers
        // untouched.
        if (lane == 0) {
            // Types 10, 13 and 15 map to registers 14, 15 and 16. Adding a type 13 unit in lane 0
            // raises registers[15] by one.
            switch (type) {
                case 10: {
                    Stats.registers[14] += change;
                    break;
                }
                case 13: {
                    Stats.registers[15] += change;
                    break;
                }
                case 15: {
                    Stats.registers[16] += change;
                    break;
                }
            }
        }
    }
}
