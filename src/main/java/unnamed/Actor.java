/*
 * Actor is one unit of a Squad on the map. Each tick, update removes the unit once its health is
 * gone, and lane-1 units run extra AI: they can flee, follow chunk waypoints or search with
 * GameState.findTarget. The unit then either walks the tile path that moveTowards copied out of
 * CollisionMap.findPath, or, for type 22, steps toward a Tower and explodes there. After moving,
 * it shoots the first enemy unit or tower in range through Projectile.spawn and chooses a body
 * animation. takeDamage lowers both the unit's health and its squad's totalPoints, and it sets
 * wasHit, which feeds back into the fleeing check in update.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Actor extends Entity {

    private int attackCooldown = 0, shotCount;
    int level = 0, hitCount = 0;
    public int maxHealth = 100;
    private boolean wasHit = false;
    /**
     * Shared by every Actor: while it is set, a lane-1 unit with attackPhase 0 that is not fleeing
     * runs the aggression check as if it had been hit.
     */
    public static boolean playerAlert = false;
    private int aggression = 0;
    private boolean fleeing = false;
    private int attackPhase = 0;
    public int size = 65;
	/**
	 * The constructor replaces this with size * size, so it only matches size while size stays 65.
	 */
	private int rangeSq = 4225; // 65 units radius squared
	private Squad squad;
	public int health, maxHealthBase;
	private int offsetX, offsetY;
    public int direction;
	/**
	 * Tile coordinates of the current path, first step first; allocated at 126 entries on the
	 * first successful moveTowards.
	 */
	private byte pathX[], pathY[];
    int pathLength;
    private int pathIndex;
    int moveDelay;
    /**
     * Ticks left in a flee speed-up; it counts down every tick, and only the value 0 acts, so -1
     * and below mean none is running.
     */
    private int moveTimer, fleeTimer = -1;
    private boolean engaged;
    private int attackTimer;
    private int state;
    public byte type;
    Skeleton bodySkin;
	Skeleton headSkin;
	private FrameAnimator bodyAnimator;
	private byte bodyFacing;
    byte bodyFrame;
	private FrameAnimator headAnimator;
    byte headFrame;
	private byte headFacing;
    private int prevX, prevY;
    Tower target = null;
    private boolean chasing;
	short attackDamage, armour;
    private int targetId, targetIndex;
    private boolean targetAggressive;
    private static int count = 0;


    Actor(Squad squad, byte type) {
        count++;
        this.type = type;
        this.targetId = -1;
        this.targetIndex = -1;
        this.targetAggressive = false;
        this.bodyFrame = 0;
        this.headFrame = 0;
        GameState.register(this);

        // Animation 4 with start frame 0 and step 1 is the idle pose for facing 4; the head
        // animator is made only when headSkin is non-null, and later code checks for that.
        bodyAnimator = new FrameAnimator(bodySkin);
        bodyFacing = 4;
        bodyAnimator.setAnimation((byte) 4, (byte) 0, (byte) 1);

        if(headSkin!=null) {
            headAnimator = new FrameAnimator(headSkin);
            headFacing = 4;
            headAnimator.setAnimation((byte) 4, (byte) 0, (byte) 1);
        }

        this.squad = squad;
        team = squad.lane;
        state = 0;
        engaged = false;
        fleeing = false;
        level = 0;
        hitCount = 0;

        // The attack range is a squared distance so scans can compare dx*dx + dy*dy without a
        // square root.
        rangeSq = size * size;
        needsRedraw = true;
        attackPhase = 0;
    }

	 final void setDirection(int direction) {

        this.direction = direction;

        prevX = this.x = squad.centerX + Squad.offsets[direction][0];

        prevY = this.y = squad.centerY + Squad.offsets[direction][1];

        // The slot's pixel offset within a 16-pixel tile, shifted by half a tile; the second % 16
        // wraps negative Java remainders into 0..15, e.g. offset -20 gives (-12 + 16) % 16 = 4.
        // update adds this to each path tile's corner, so every unit keeps its own spot inside
        // tiles.
        offsetX = (((Squad.offsets[direction][0] + 16 / 2) % 16) + 16) % 16;
        offsetY = (((Squad.offsets[direction][1] + 16 / 2) % 16) + 16) % 16;

        pathLength = 0;
        state = 0;

        needsRedraw = true;
    }

	final void paint(Graphics g) {

        int px = this.x - MapView.scrollX;
        // Converts map coordinates to screen coordinates; the view starts viewOffsetY pixels down
        // the screen.
        int py = this.y + MapView.viewOffsetY - MapView.scrollY;

        bodySkin.currentImage = bodyFrame;
        bodyAnimator.paint(g, px, py);

        if(headAnimator!=null) {
            headAnimator.sheet.currentImage = headFrame;
            headAnimator.paint(g, px, py);
        }

        // The clip is reset to the map view before the bar and level marks are drawn over the
        // sprites.
        Bootstrap.setClip(g, 0, MapView.viewOffsetY, MapView.viewWidth, MapView.viewHeight - 2);

        if(health < maxHealthBase) {

            g.setColor(0x0000FF00);
            // The bar is only drawn when the unit is damaged, and its width scales into 15 pixels,
            // e.g. health 50 of 100 gives 7.
            g.fillRect(px - 7, py - 10, (15 * health / maxHealthBase), 2);

            if(squad.lane==0) {
                g.setColor(0x000000FF);
            } else {
                g.setColor(0x00FF0000);
            }

            g.drawRect(px - 7, py - 10, 15, 2);
        }

        // Case 2 falls through to case 1, so level 2 draws three chevrons, level 1 one and level 0
        // none.
        switch(level) {
            case 2:
                g.setColor(0x00FF7733);
                g.drawLine(px + 10, (py - 10) + 2, (px + 10) + 3, ((py - 10) + 2) + 3);
                g.drawLine((px + 10) + 3, ((py - 10) + 2) + 3, (px + 10) + 6, (py - 10) + 2);

                g.setColor(0x00FFFF00);
                g.drawLine(px + 10, (py - 10) + 3, (px + 10) + 3, ((py - 10) + 3) + 3);
                g.drawLine((px + 10) + 3, ((py - 10) + 3) + 3, (px + 10) + 6, (py - 10) + 3);
            case 1:
                g.setColor(0x00FFFF00);
                g.drawLine(px + 10, (py - 10), (px + 10) + 3, ((py - 10) + 3));
                g.drawLine((px + 10) + 3, (py - 10) + 3, (px + 10) + 6, (py - 10));
            default:
                break;
        }
    }

	 final void update(long gameTime, int deltaMs, boolean holdFire) {

        final int STATE_IDLE = 0,
                STATE_MOVE = 1, STATE_RETURN = 2, STATE_ATTACK = 3;

        // A dead unit leaves its squad here, and no movement or firing happens on that tick.
        if(health <= 0) {
            squad.removeUnit(this);
            return;
        }

        fleeTimer--;

        bodyAnimator.update(deltaMs);
        if(headAnimator!=null)
            headAnimator.update(deltaMs);

        teamLogic:
        if(team==1) {

            // A looping waypoint route, set through setTarget with aggressive true, is turned off
            // again when either Stats register check fails.
            if(targetAggressive)
                if(Stats.registers[2] < 5 || Stats.registers[0]==0)
                    targetAggressive = false;

            // fleeTimer counts down once per tick from 20 after fleeing starts. When it reaches
            // exactly 0, the speed-up from fleeing is undone.
            if(fleeTimer==0) {
                this.moveDelay *= 3;
            }

            // STATE_ATTACK is entered when a path started by chooseTarget ends; the unit waits out
            // the 3000 ms hold before returning to idle.
            if(state==STATE_ATTACK) {

                attackCooldown -= deltaMs;

                if(attackCooldown < 0) {

                    state = STATE_IDLE;

                    engaged = false;
                    pathLength = 0;
                    pathIndex = 0;

                    // Resetting aggression here does not start a new flee check, because
                    // attackPhase stays above 0 after the first one.
                    aggression = 100;

                    if(fleeTimer > 0) {
                        this.moveDelay *= 3;
                        // stops the countdown, so it does not undo the speed-up a second time
                        fleeTimer = -1;
                    }

                    if(attackPhase==0) {
                        // A unit that never ran the flee check regains 20 percent of its base
                        // health, capped at the base, e.g. 80 becomes +16.
                        health += (20 * this.maxHealthBase) / 100;
                        if(health > this.maxHealthBase)
                            health = this.maxHealthBase;
                    }

                    if(!squad.pending)
                        this.moveTowards((short) squad.targetX, (short) squad.targetY);
                } else {
                    // still cooling down: skip the rest of the team logic this tick
                    break teamLogic;
                }
            }

            // The flee decision is made once per unit, since attackPhase is raised to 1 and the
            // check needs 0.
            if(attackPhase==0 && !fleeing && (wasHit || playerAlert)) {
                if (type != 22) {
                    attackPhase++;

                    aggression = maxHealth;

                    // odds is the percentage of squad power already lost, e.g. 300 of 400 points
                    // left gives 25, so maxHealth 100 leaves aggression 75 before 10 is taken per
                    // specialCounts[0].
                    int odds = 100 - (100 * squad.totalPoints / squad.totalPower);
                    aggression -= odds;
                    aggression -= Squad.specialCounts[0] * 10;

                    // A unit that flees runs to a random hotspot with a third of its move delay
                    // for 20 ticks; the delay is restored when fleeTimer reaches 0 or when the
                    // attack hold ends.
                    if (aggression <= 25) {
                        this.chooseTarget();
                        fleeing = true;
                        this.moveDelay /= 3;
                        fleeTimer = 20;
                    }

                    wasHit = false;
                }
            }

            if(pathLength==0) {

                if (targetId != -1) {

                    // targetIndex starts at -1, so the first increment yields point 0; points 0 up
                    // to chunkSizes-1 are visited, and at chunkSizes an aggressive route wraps to
                    // 0 while any other route hands control back by setting squad.pending.
                    if (++this.targetIndex > MapView.chunkSizes[this.targetId]) {
                        this.squad.pending = true;
                        this.targetId = -1;
                        this.targetIndex = -1;

                    } else if (this.targetIndex == MapView.chunkSizes[this.targetId]) {
                        if (this.targetAggressive) {
                            this.targetIndex = 0;
                            this.moveTowards(MapView.chunkPointsX[this.targetId][this.targetIndex], MapView.chunkPointsY[this.targetId][this.targetIndex]);
                        } else {
                            this.squad.pending = true;
                            this.targetId = -1;
                            this.targetIndex = -1;
                        }
                    } else {
                        this.moveTowards(MapView.chunkPointsX[this.targetId][this.targetIndex], MapView.chunkPointsY[this.targetId][this.targetIndex]);
                    }

                } else if (this.squad.pending && !engaged) {

                    // findTarget packs the result as x in the upper 16 bits and y in the lower 16,
                    // with -1 meaning nothing was found; types 22 and 23 try further searches in
                    // order when one fails.
                    int best = 0;
                    switch (type) {
                        case 21:
                            best = GameState.findTarget(this.x, this.y, 1, true, this);
                            break;
                        case 22:
                            best = GameState.findTarget(this.x, this.y, 7, false, this);
                            if (best == -1)
                                best = GameState.findTarget(this.x, this.y, 9, false, this);
                            if (best == -1)
                                best = GameState.findTarget(this.x, this.y, 0, true, this);
                            break;
                        case 23:
                            best = GameState.findTarget(this.x, this.y, 2, false, this);
                            if (best == -1)
                                best = GameState.findTarget(this.x, this.y, 5, true, this);
                            break;
                        default:
                            best = GameState.findTarget(this.x, this.y, -1, true, this);
                            break;
                    }
                    if (best != -1)
                        this.moveTowards((short) (best >> 16), (short) (best));
                }
            }
        }

        // The step timer only runs while there is a path or a chase, so a unit that starts moving
        // takes its first step after a full moveDelay.
        if(pathLength !=0 || chasing)
            moveTimer += deltaMs;

        int deltaX = 0, deltaY = 0;

        // The start position is kept so that needsRedraw is only set at the end of the tick if the
        // unit actually moved.
        prevX = this.x;
        prevY = this.y;

        if(chasing) {

            boolean arrived = false;

            if(target==null) {
                arrived = true;
            } else if(target.health <= 0) {
                chasing = false;
                engaged = false;
                target = null;
            } else {

                // A chase moves one pixel on each axis toward the tower per elapsed moveDelay; a
                // squared distance under 16 means closer than 4 pixels, which counts as arrival.
                if(moveTimer > moveDelay) {

                    if(target.x > this.x) {
                        deltaX = 1;
                    } else if(target.x < this.x) {
                        deltaX = -1;
                    }

                    if(target.y > this.y) {
                        deltaY = 1;
                    } else if(target.y < this.y) {
                        deltaY = -1;
                    }

                    this.x += deltaX;
                    this.y += deltaY;

                    moveTimer = 0;

                    int distSq = MathUtil.distanceSq(target.x - this.x, target.y - this.y);

                    if(distSq < 16)
                        arrived = true;
                }
            }

            // On arrival the unit deals its remaining health to every lane-0 unit and every tower
            // within squared distance 32, then to itself, which drops its health to 0 so it is
            // removed next tick.
            if(arrived) {

                for (int squadIdx = 0; squadIdx < GameState.squadCounts[0]; squadIdx++) {

                    Squad squad = GameState.squads[0][squadIdx];

                    for (int unitIdx = 0; unitIdx < squad.count; unitIdx++) {

                        Actor unit = squad.units[unitIdx];

                        int distSq = MathUtil.distanceSq(unit.x - this.x, unit.y - this.y);

                        if (distSq <= 32) {
                            unit.takeDamage(health);
                        }
                    }
                }

                for(int towerIndex=0; towerIndex<GameState.towers.length; towerIndex++) {

                    Tower tower = GameState.towers[towerIndex];

                    if(tower==null) continue;

                    int distSq = MathUtil.distanceSq(tower.x - this.x, tower.y - this.y);

                    if (distSq <= 32) {
                        tower.takeDamage(health);
                    }
                }

                this.takeDamage(health);
            }

        } else {

            if(pathIndex < pathLength-1) {

                // The per-step movement is the difference between consecutive path tiles, applied
                // in pixels each time moveDelay has elapsed.
                deltaX = pathX[pathIndex+1] - pathX[pathIndex];
                deltaY = pathY[pathIndex+1] - pathY[pathIndex];

                if(moveTimer > moveDelay) {

                    this.x += deltaX;
                    this.y += deltaY;

                    moveTimer = 0;
                }

                // Pixel target of the next node: the tile corner plus this unit's offset within
                // the tile.
                int px=(pathX[pathIndex+1]<<4) + offsetX;
                int py=(pathY[pathIndex+1]<<4) + offsetY;

                // The node is reached only when the position passes it and is clamped back, e.g.
                // px 85 moving right: x 85 does not advance, x 86 snaps to 85 and pathIndex moves
                // on. The x checks come first, so a diagonal step advances on the x axis.
                if(deltaX > 0 && this.x > px) {
                    this.x = px;
                    pathIndex++;
                } else if(deltaX < 0 && this.x < px) {
                    this.x = px;
                    pathIndex++;
                } else if(deltaY < 0 && this.y < py) {
                    this.y = py;
                    pathIndex++;
                } else if(deltaY > 0 && this.y > py) {
                    this.y = py;
                    pathIndex++;
                }

            } else if(pathLength !=0) {

                pathLength = 0;

                // A type 22 unit with a tower target switches to a direct chase once its path runs
                // out.
                if (type==22 && target!=null) {

                    chasing = true;
                    engaged = true;

                    state = STATE_MOVE;

                } else {

                    if(state == STATE_RETURN) {

                        attackCooldown = 3000;
                        state = STATE_ATTACK;

                        if(bodyAnimator.animation!= bodyFacing)
                            bodyAnimator.setAnimation(bodyFacing, (byte) 0, (byte) 1);

                        // Returning here skips the shot scans and the animation update for this
                        // tick.
                        return;
                    }

                    state = STATE_IDLE;
                }
            }
        }

        unitScan:
        if(this.attackTimer <= 0 && this.type!=22) {

            Squad[] squads;

            int squadCount;
            // Each lane scans the squads of the other lane; a squad in any other lane does not
            // scan units at all.
            if(this.squad.lane ==0) {
                squads = GameState.squads[1];
                squadCount = GameState.squadCounts[1];
            } else if(this.squad.lane ==1) {
                squads = GameState.squads[0];
                squadCount = GameState.squadCounts[0];
            } else
                break unitScan;

            for(int squadIdx = 0; squadIdx< squadCount; squadIdx++) {

                Actor[] actors = squads[squadIdx].units;
                byte unitCount = squads[squadIdx].count;

                for(int unitIdx = 0; unitIdx< unitCount; unitIdx++) {

                    int dx = actors[unitIdx].x - this.x;
                    int dy = actors[unitIdx].y - this.y;

                    int distSq = dx * dx + dy * dy;

                    // Only the first enemy found in range is shot, in squad order and then unit
                    // order.
                    if(distSq <= this.rangeSq) {

                        switch (this.type) {

                            case 13:
                            case 24:
                                break;

                            // turn the head toward the target
                            case 15:
                            case 16:
                            case 23:
                                this.headFacing = MathUtil.directionTo(dx, dy, this.headFacing);
                                if (this.headAnimator.animation != this.headFacing)
                                    this.headAnimator.setAnimation(this.headFacing, (byte) 0, (byte) 1);
                                break;

                            // turn the body toward the target
                            default:
                                this.bodyFacing = MathUtil.directionTo(dx, dy, this.bodyFacing);
                                break;
                        }

                        int projectileType;

                        if (this.type == 11) {
                            this.attackTimer = 1500;
                            projectileType = 2;
                        } else if(this.type==21) {
                            this.attackTimer = 2000;
                            projectileType = 3;
                        } else {
                            this.attackTimer = 500;
                            projectileType = 1;
                        }

                        // levelStats holds four bytes per level: the cooldown cut in percent, an
                        // attack value, the health raise and the move delay change. For example, a
                        // 500 ms cooldown with a 20 percent cut becomes 400.
                        this.attackTimer -= (this.attackTimer * GameState.levelStats[this.level<<2]) / 100;

                        byte attack = GameState.levelStats[(this.level<<2)+1];

                        // The damage passed here is reduced by the target's armour.
                        Projectile.spawn(projectileType,
                                this.attackDamage - actors[unitIdx].armour,
                                gameTime, this, actors[unitIdx], attack);

                        // Lane-0 units count shots and level up when the count passes the next
                        // level's threshold in levelMaxes; lane-1 type 24 units stop fleeing after
                        // 6 shots and pick a new hotspot.
                        if(this.squad.lane ==0 && this.level < 2) {
                            this.hitCount++;
                            if(this.hitCount > GameState.levelMaxes[this.level+1])
                                this.levelUp();
                        } else if(this.squad.lane ==1) {
                            this.shotCount++;
                            if(this.type==24 && this.shotCount > 5) {
                                this.fleeing = false;
                                this.chooseTarget();
                                this.shotCount = 0;
                            }
                        }

                        engaged = true;
                        break unitScan;
                    }
                }
            }
            // Reached only when no enemy unit was in range, because a shot leaves the block
            // through the labelled break.
            engaged = false;
        }

        towerScan:
        if(this.attackTimer <= 0 && this.squad.lane!=0 && this.type!=22) {

            Tower[] towers = GameState.towers;

            for(int towerIdx=0; towerIdx<towers.length; towerIdx++) {
                if(towers[towerIdx] == null || towers[towerIdx].type < 0)
                    continue;

                if(this.attackInRange(towers[towerIdx], gameTime))
                    break towerScan;
            }

            this.engaged = false;
        }

        switch (state) {

            case STATE_IDLE:
                // Animation 8 is the turning animation, with two frames per facing, so frame >> 1
                // is the facing shown; an idle unit keeps turning until it shows its bodyFacing
                // and only then switches to the still pose.
                if(this.bodyAnimator.animation!=8) {
                    if(this.bodyAnimator.animation!= bodyFacing)
                        this.bodyAnimator.setAnimation(bodyFacing, (byte) 0, (byte) 1);
                } else {
                    if((this.bodyAnimator.frame >> 1)== bodyFacing)
                        this.bodyAnimator.setAnimation(bodyFacing, (byte) 0, (byte) 1);
                }
                break;

            case STATE_MOVE:
            case STATE_RETURN:

                // These types turn their body through animation 8 instead of snapping to the new
                // facing; all other types snap and play their walking animation, numbered
                // bodyFacing + 8.
                switch(type) {
                    case 13:
                    case 15:
                    case 16:
                    case 23:
                    case 24:
                        byte facing = MathUtil.directionTo(deltaX, deltaY, bodyFacing);
                    
                    if(this.bodyAnimator.animation!=facing) {

                        // already turning
                        if(this.bodyAnimator.animation==8) {

                            byte frame = (byte)(this.bodyAnimator.frame >> 1);

                            // done turning?
                            if(facing==frame) { // turn finished
                                this.bodyFacing = frame;
                                this.bodyAnimator.setAnimation(this.bodyFacing, (byte) 0, (byte) 1);
                            }

                        } else { // start turning

                            // The turn direction follows the shorter way round the ring of
                            // facings, e.g. bodyFacing 1 to 7 gives distance -6 and steps -1,
                            // while bodyFacing 5 to 3 gives 2 and steps -1. A distance of exactly
                            // 4 matches no case and keeps step 1.
                            int distance = bodyFacing - facing;
                            int sign = distance<0?-1:1;
                            int direction = 1;

                            if(distance > -4 && sign==-1)
                                direction = 1;
                            if(distance < -4 && sign==-1)
                                direction = -1;
                            if(distance < 4 && sign==1)
                                direction = -1;
                            if(distance > 4 && sign==1)
                                direction = 1;

                            // The turn starts at the frame pair of the current facing.
                            this.bodyAnimator.setAnimation((byte)8, (byte)(this.bodyFacing << 1), (byte)direction);

                        }
                    }
                    break;

                    default:
                        // An engaged unit keeps its body aimed at what it is shooting instead of
                        // turning to face its movement.
                        if(!engaged)
                            this.bodyFacing = MathUtil.directionTo(deltaX, deltaY, this.bodyFacing);

                        if(this.bodyAnimator.animation!= (this.bodyFacing+8)) {
                            this.bodyAnimator.setAnimation((byte)(this.bodyFacing+8), (byte)0, (byte) 1);
                        }
                        break;

                }

                break;

            default:
                break;
        }

        // The cooldown is decreased after the scans, so a timer set this tick already counts this
        // tick's time.
        attackTimer -= deltaMs;

        if(prevX != this.x || prevY != this.y)
            needsRedraw = true;
    }

    // attacks the given entity if it is in range; returns whether it did
    private boolean attackInRange(Entity other, long time) {

        // Used for towers. Unlike the unit scan, the damage given to the projectile is not reduced
        // by armour, and types 24, 15 and 16 get the longer cooldowns here.
        int dx = other.x - this.x;
        int dy = other.y - this.y;

        if(dx * dx + dy * dy > rangeSq)
            return false;

        switch (type) {

            case 13:
            case 24:
                break;

            // turn the head toward the target
            case 15:
            case 16:
            case 23:
                headFacing = MathUtil.directionTo(dx, dy, headFacing);
                if (headAnimator.animation != headFacing)
                    headAnimator.setAnimation(headFacing, (byte) 0, (byte) 1);
                break;

            // turn the body toward the target
            default:
                bodyFacing = MathUtil.directionTo(dx, dy, bodyFacing);
                break;
        }

        int projectileType;

        switch (type) {
            case 11:
            case 24:
                attackTimer = 1500;
                projectileType = 2;
                break;
            case 15:
            case 16:
            case 21:
                attackTimer = 2000;
                projectileType = 3;
                break;
            default:
                attackTimer = 500;
                projectileType = 1;
                break;
        }

        // The cooldown is cut by the current level's percentage, the first of the four levelStats
        // bytes for that level.
        attackTimer -= (attackTimer * GameState.levelStats[level<<2]) / 100;

        byte attack = GameState.levelStats[(level<<2)+1];

        Projectile.spawn(projectileType, attackDamage, time, this, other, attack);

        if(squad.lane ==0 && level < 2) {
            hitCount++;
            if(hitCount > GameState.levelMaxes[level+1])
                levelUp();
        } else if(squad.lane ==1) {
            shotCount++;
            if(type==24 && shotCount > 5) {
                fleeing = false;
                chooseTarget();
                shotCount = 0;
            }
        }

        engaged = true;
        return true;
    }

    final void levelUp() {

        // Level 2 is the cap; each step applies the new level's percentage raises to max health
        // and move delay, then refills health, e.g. base 100 with a 25 percent raise gives 125. A
        // positive delay raise makes the unit move slower.
        if(level < 2) {
            level++;

            maxHealthBase += (maxHealthBase * GameState.levelStats[(level<<2)+2]) / 100;
            moveDelay += (moveDelay * GameState.levelStats[(level<<2)+3]) / 100;
            health = maxHealthBase;
        }
    }

	final void moveTowards(short x, short y) {

        // The destination is shifted by this unit's formation offset so that units of one squad do
        // not all aim at the same pixel.
        int xN = x + Squad.offsets[direction][0];
        int yN = y + Squad.offsets[direction][1];

        if(MapView.isBlocked(xN, yN)) {
            x = (short)(x + offsetX);
            y = (short)(y + offsetY);
            // When the shifted point is blocked, the point walks back halfway toward the unit each
            // pass while its tile costs more than 1, e.g. unit x 100 and target x 20 gives 60 and
            // then 80; the loop stops once the half step rounds to zero.
            while(CollisionMap.costGrid[y / 16][x / 16] > 1) {
                int dx = (this.x - x) / 2;
                int dy = (this.y - y) / 2;
                if(dx==0&&dy==0) break;
                x += dx;
                y += dy;
            }
            xN = x;
            yN = y;
        }

        int tileX = this.x / 16;
        int tileY = this.y / 16;
        short tileNX, tileNY;

        // If the shifted destination falls on the unit's own tile, the unshifted destination tile
        // is used instead, so a short order still produces a path.
        if(xN / 16 == tileX && yN / 16 == tileY) {
            tileNX = (short)(x / 16);
            tileNY = (short)(y / 16);
        } else {
            tileNX = (short)(xN / 16);
            tileNY = (short)(yN / 16);
        }

        // An order to a tile costing more than 1 is dropped and the current path stays.
        if(CollisionMap.costGrid[tileNY][tileNX] > 1)
            return;

        int steps = CollisionMap.findPath(tileX, tileY, tileNX, tileNY);

        // findPath returns a node count, and its arrays are stored end-first. The copy reverses
        // them and keeps at most 126 steps.
        if(steps > 0) {

            if(pathX == null)
                pathX = new byte[126];
            if(pathY == null)
                pathY = new byte[126];

            pathLength = steps;
            pathIndex = 0;

            for(int i = pathLength - 1; i >= 0; i--) {
                pathX[pathLength - 1 - i] = CollisionMap.pathX[i];
                pathY[pathLength - 1 - i] = CollisionMap.pathY[i];
            }

            // State 1 is STATE_MOVE in update; chooseTarget overrides it with 2 afterwards.
            state = 1;
        }
    }

    public final void takeDamage(int damage) {

        if(squad ==null)
            return;

        // Every hit costs at least 1 health, even when armour cancels the damage.
        if(damage<=0)
            damage = 1;

        health -= damage;

        // The squad loses only the health actually taken, e.g. health 10 and damage 25: points
        // drop by 25, then 15 is added back, net -10, and health ends at 0.
        this.squad.totalPoints -= damage;

        if(health<0) {
            this.squad.totalPoints -= health;
            health = 0;
        }

        // wasHit lets update run the one-time flee check for lane-1 units.
        wasHit = true;
    }

    private void chooseTarget() {
        int id;
        // When no hotspot is available, the unit's path and state are left as they are.
        if((id=MapView.dequeueRandom())==-1)
            return;

        this.moveTowards(MapView.hotspots[id][0], MapView.hotspots[id][1]);

        // State 2 is STATE_RETURN, so when this path ends update starts the 3000 ms attack hold.
        state = 2;
    }

    public final int getX() {
        // Position plus the hot-spot offset of the current body frame; getY differs only in
        // passing 1 as the last argument.
        return this.x+bodySkin.getHotSpotOffset(bodyAnimator.animation, bodyAnimator.frame, 0, 0);
    }

    public final int getY() {
        return this.y+bodySkin.getHotSpotOffset(bodyAnimator.animation, bodyAnimator.frame, 0, 1);
    }

    public final int getCenterX() {
        // A unit with a head uses the head frame's hot spot; otherwise it uses the body hot spot
        // selected by the third argument, 1.
        if(headSkin!=null)
            return this.x+this.headSkin.getHotSpotOffset(headAnimator.animation, headAnimator.frame, 0, 0);
        else
            return this.x+this.bodySkin.getHotSpotOffset(bodyAnimator.animation, bodyAnimator.frame, 1, 0);
    }

    public final int getCenterY() {
        if(headSkin!=null)
            return this.y+this.headSkin.getHotSpotOffset(headAnimator.animation, headAnimator.frame, 0, 1);
        else
            return this.y+this.bodySkin.getHotSpotOffset(bodyAnimator.animation, bodyAnimator.frame, 1, 1);
    }

    public final void setTarget(int chunk, boolean aggressive) {
        // Starting at -1 makes update's pre-increment begin at point 0; clearing pathLength and
        // squad.pending makes the next update follow the waypoints instead of searching with
        // findTarget.
        targetId = chunk;
        targetIndex = -1;

        targetAggressive = aggressive;

        squad.pending = false;
        pathLength = 0;
    }
}
