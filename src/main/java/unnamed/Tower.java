/*
 * Models a building on a five-by-five base grid, plus three placeholder instances with negative
 * types that skip placement, ticking and drawing. Placing a tower maps its cell to map coordinates
 * and traces the cell's outline into the collision cost grid; demolishing retraces it at cost 1
 * and restores the neighbours. Static power totals are shared: recalculatePower sums over
 * GameState.towers, then rebalancePower sets every real tower not in state 3 (construction) to
 * state 1 or 2. Only type 3 fires, at squads of index 1.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Tower extends Entity {
    /**
     * Squared firing radius, compared with dx*dx+dz*dz; 10000 means a radius of 100.
     */
    private int attackRangeSq = 10000;
    private int buildTimer;
    public byte type = -1;
    public byte[] animFrames;
    public int level = 0;
    public int health = 1500;
    public int maxHealth = 1500;
    public int state = 0;
    private int cooldown;
    private byte facing;
    static short powerCapacity;
    static short powerUsed;
    private static int[] upkeepCosts = new int[]{0, 0, 8, 5, 8, 10, 8, 10, 5, 20};
    /**
     * Indexed by type; also the starting health and maxHealth when the constructor's last flag is
     * false, e.g. 350 for type 2.
     */
    static final int[] buildCosts = new int[]{1000, 300, 350, 400, 300, 500, 200, 300, 200, 800, 0};
    public static Skeleton unitSprites;
    static Skeleton spriteSheet;
    static int airStrikes = 0;
    static int artilleryStrikes = 0;
    private FrameAnimator sprite;
    static final Tower WALL_SLOT = new Tower((byte) -3, 1, (byte) 1, (byte) 1, false);
    static final Tower ROAD_SLOT = new Tower((byte) -2, 1, (byte) 1, (byte) 1, false);
    static final Tower EMPTY_SLOT = new Tower((byte) -1, 1, (byte) 1, (byte) 1, false);
    public static int speedMultiplier = 1;
    public static int difficulty = 1;
    public static int levelCount = 1;
    public static int baseX;
    public static int baseY;

    // Places the tower on its grid cell and traces the cell's outline into the collision map.
    private void setPositionAndDraw(int cellX, int cellZ, byte cost) {
        int originX = GameState.baseOriginX;
        int originZ = GameState.baseOriginY;
        // Each cellX step moves 32 right and 10 up, and each cellZ step 10 right and 32 down, plus
        // 16 to the centre; cell (1,2) at origin (0,0) gives x 68, y 70.
        this.x = originX + cellZ * 10 + (cellX << 5) + 16;
        this.y = originZ + (cellZ << 5) - cellX * 10 + 16;
        // Corners of the cell's slanted quadrilateral, padded past its edges; the four traces join
        // nw-ne, nw-sw, se-ne and se-sw with the given cost.
        int nwX = originX + cellZ * 10 + (cellX << 5) - 5;
        int nwZ = originZ + (cellZ << 5) - cellX * 10 - 5;
        int seX = originX + (cellZ + 1) * 10 + (cellX + 1 << 5);
        int seZ = originZ + (cellZ + 1 << 5) - (cellX + 1) * 10 + 10;
        int neX = nwX + 32;
        int neZ = nwZ;
        int swX = originX + (cellZ + 1) * 10 + (cellX << 5) + 5;
        int swZ = originZ + (cellZ + 1 << 5) - cellX * 10 + 5;
        MapView.traceLine(nwX, nwZ, neX, neZ, cost, CollisionMap.costGrid, true);
        MapView.traceLine(nwX, nwZ, swX, swZ, cost, CollisionMap.costGrid, true);
        MapView.traceLine(seX, seZ, neX, neZ, cost, CollisionMap.costGrid, true);
        MapView.traceLine(seX, seZ, swX, swZ, cost, CollisionMap.costGrid, true);
    }

    public Tower(byte type, int team, byte cellX, byte cellZ, boolean built) {
        this.team = team;
        this.type = type;
        if (this.type >= 0) {
            this.sprite = new FrameAnimator(spriteSheet);
            this.sprite.setAnimation((byte) 10, (byte) 0, (byte) 1);
            this.state = 1;
            if (this.team == 0) {
                GameState.ownedTypes |= 1 << this.type;
                GameState.builtTypes |= 1 << this.type;
            }
            setPositionAndDraw(cellX, cellZ, (byte) 80);
            // With the flag set the tower waits in state 3 on a 2000 timer that tick counts down,
            // so it stays out of the power totals. Otherwise it takes its build cost as health and
            // refreshState recomputes power at once.
            if (built) {
                this.state = 3;
                this.buildTimer = 2000;
            } else {
                this.health = buildCosts[this.type];
                this.maxHealth = this.health;
                refreshState();
            }
            GameState.setGridCell(cellX, cellZ, EMPTY_SLOT);
        }
        if (type == 0) {
            baseX = this.x;
            baseY = this.y;
            GameState.baseCellX = cellX;
            GameState.baseCellZ = cellZ;
        }
        GameState.adjustBuildingCount(this, 1);
    }

    private void refreshState() {
        if (this.type == 1) {
            this.state = 1;
        } else if (this.type == 0) {
            this.state = 1;
        }
        recalculatePower();
        rebalancePower();
        GameState.updateBuilding(this);
        // State 2 shows the alternate animation at type + 11; any other state shows animation
        // number type.
        if (this.state == 2) {
            this.sprite.setAnimation((byte) (this.type + 11), (byte) 0, (byte) 1);
            return;
        }
        this.sprite.setAnimation(this.type, (byte) 0, (byte) 1);
    }

    public static void recalculatePower() {
        powerUsed = 0;
        powerCapacity = 0;
        // Only real towers outside state 3 count: each type 1 adds 15 capacity and each counted
        // tower adds its upkeep. Two type-1 towers and a type 5 give capacity 30 and use 10.
        for (int i = 0; i < GameState.towers.length; i++) {
            if (GameState.towers[i].type >= 0 && GameState.towers[i].state != 3) {
                if (GameState.towers[i].type == 1) {
                    powerCapacity = (short) (powerCapacity + 15);
                }
                powerUsed = (short) (powerUsed + upkeepCosts[GameState.towers[i].type]);
            }
        }
        GameState.redraw |= 1;
    }

    public static void rebalancePower() {
        int state;
        // Power suffices when use fits under capacity minus GameState.powerDemand; capacity 30,
        // demand 5 and use 10 give state 1 with register 26 cleared.
        if (powerUsed <= powerCapacity - GameState.powerDemand) {
            state = 1;
            Stats.registers[26] = 0;
        } else {
            state = 2;
            Stats.registers[26] = 1;
        }
        for (int i = 0; i < GameState.towers.length; i++) {
            if (GameState.towers[i].type >= 0 && GameState.towers[i].state != 3) {
                // Animations switch only on a state change, so a tower already in the target state
                // keeps its running animation.
                if (state == 1 && GameState.towers[i].state != state) {
                    GameState.towers[i].sprite.setAnimation(GameState.towers[i].type, (byte) 0, (byte) 1);
                } else if (state == 2 && GameState.towers[i].state != state) {
                    GameState.towers[i].sprite.setAnimation((byte) (GameState.towers[i].type + 11), (byte) 0, (byte) 1);
                }
                GameState.towers[i].state = state;
            }
        }
    }

    public final void demolish(int idx) {
        // idx is row-major on the five-wide grid: idx 7 gives cellZ 1, cellX 2.
        int cellZ = idx / 5;
        int cellX = idx % 5;
        // Tracing with cost 1 overwrites this cell's outline in the collision map.
        setPositionAndDraw(cellX, cellZ, (byte) 1);
        // A building still under construction (state 3) was never counted in the power totals.
        if (this.state != 3)
            powerUsed = (short) (powerUsed - upkeepCosts[this.type]);
        if (this.type == 1 && this.state != 3) {
            powerCapacity = (short) (powerCapacity - 15);
        }
        GameState.adjustBuildingCount(this, -1);
        if (GameState.scene == 2 || GameState.scene == 6 || GameState.scene == 7) {
            GameState.spawnEffect(this.x, this.y, GameState.effects, (byte) 0);
        }
        // The cost-1 trace can overwrite edges near adjacent cells, so each in-bounds neighbour
        // holding a real tower is retraced at cost 80.
        for (int n = 0; n < CollisionMap.DIRECTIONS.length; n++) {
            int nz = cellZ + CollisionMap.DIRECTIONS[n][1];
            int nx = cellX + CollisionMap.DIRECTIONS[n][0];
            int neighbour = nx + nz * 5;
            if (nx >= 0 && nx < 5 && nz >= 0 && nz < 5 && GameState.towers[neighbour].type >= 0) {
                GameState.towers[neighbour].setPositionAndDraw(nx, nz, (byte) 80);
            }
        }
    }

    public final void tick(long now, int delta) {
        if (this.type < 0) {
            return;
        }
        // When the timer runs out, the tower leaves construction, refreshState rebuilds the totals
        // and animation, and rebalancePower runs once more.
        if (this.state == 3) {
            this.buildTimer -= delta;
            if (this.buildTimer <= 0) {
                this.state = 2;
                refreshState();
                rebalancePower();
            }
        }
        boolean fired = false;
        // Only type 3 attacks, and only in state 1, scanning every unit of every squad at index 1.
        if (this.type == 3) {
            int maxUnits;
            Actor[] units;
            int dx;
            int dz;
            if (this.state == 1) {
                for (int squadIdx = 0; squadIdx < GameState.squadCounts[1]; squadIdx++) {
                    units = GameState.squads[1][squadIdx].units;
                    maxUnits = GameState.squads[1][squadIdx].count;
                    for (int unitIdx = 0; unitIdx < maxUnits; unitIdx++) {
                        dx = units[unitIdx].x - this.x;
                        dz = units[unitIdx].y - this.y;
                        // fired limits the tower to one shot per tick even though the scan
                        // continues; damage is 12 minus the target's armour and the cooldown
                        // restarts at 500.
                        if (dx * dx + dz * dz <= this.attackRangeSq && !fired && this.cooldown <= 0) {
                            fired = true;
                            this.facing = MathUtil.directionTo(dx, dz, this.facing);
                            Projectile.spawn(1, 12 - units[unitIdx].armour, now, this, units[unitIdx], 0);
                            this.cooldown = 500;
                        }
                    }
                }
            }
        }
        this.cooldown -= delta;
        this.sprite.update(delta);
    }

    public final void draw(Graphics g) {
        if (this.type < 0) {
            return;
        }
        int drawX = this.x - MapView.scrollX;
        int drawY = this.y - MapView.scrollY + MapView.viewOffsetY;
        this.sprite.paint(g, drawX, drawY);
        // Outside animation 10, type 3 draws its unit frame for facing at the sprite's hotspot and
        // raises the health bar by 5.
        if (this.type == 3 && this.sprite.animation != 10) {
            drawX += spriteSheet.getHotSpotOffset(this.sprite.animation, 0, 1, 0);
            drawY += spriteSheet.getHotSpotOffset(this.sprite.animation, 0, 1, 1);
            unitSprites.drawFrame(this.facing, g, drawX, drawY);
            drawY -= 5;
        }
        // Health 10000 hides the bar; the fill spans 18 * health / maxHealth pixels, e.g. 750 of
        // 1500 gives 9.
        if (this.health != this.maxHealth && this.health != 10000) {
            g.setColor(255);
            g.fillRect(drawX - 10, drawY - 16, 20, 4);
            g.setColor(16777215);
            g.fillRect(drawX - 10 + 1, (drawY - 16) + 1, (this.health * 18) / this.maxHealth, 2);
        }
    }

    public final void takeDamage(int amount) {
        // Towers at health 10000 ignore damage. Any other hit sets register 22, and a hit on team
        // 0's type 0 tower clears register 21.
        if (this.health == 10000) {
            return;
        }
        this.health -= amount;
        Stats.registers[22] = 1;
        if (this.type == 0 && this.team == 0) {
            Stats.registers[21] = 0;
        }
    }

    public final void repair() {
        this.health = this.maxHealth;
        if (this.type == 0) {
            Stats.registers[21] = 1;
        }
    }

    public final int getX() {
        return this.x + spriteSheet.getHotSpotOffset(-1, this.type, 0, 0);
    }

    public final int getY() {
        return this.y + spriteSheet.getHotSpotOffset(-1, this.type, 0, 1);
    }

    /**
     * Adds the unit frame's hotspot for facing to the sprite's current hotspot, the point where
     * type 3 draws its unit.
     */
    public final int getCenterX() {
        return this.x + spriteSheet.getHotSpotOffset(this.sprite.animation, 0, 1, 0) + unitSprites.getHotSpotOffset(this.facing, 0, 0, 0);
    }

    public final int getCenterY() {
        return this.y + spriteSheet.getHotSpotOffset(this.sprite.animation, 0, 1, 1) + unitSprites.getHotSpotOffset(this.facing, 0, 0, 1);
    }
}
