/*
 * Runs a fixed pool of 30 projectiles that fly from a source entity toward the target's position
 * at launch, explode, and deal damage. spawn claims the first slot whose state is 0 and aims it.
 * update moves flying shots (state 1), applies damage once on impact (state 2), then runs the
 * explosion (state 3) until the slot frees. drawAll renders each slot by its state. Both loops
 * read pool[0..29] directly, so the pool must hold 30 non-null instances before either is called.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class Projectile {
	static Projectile[] pool;
	private int kind;
	/**
	 * 0 is a free slot, 1 is in flight, 2 is impact and 3 is the explosion playing.
	 */
	int state;
	/**
	 * Reset to the impact time, so the explosion frames count from the hit and not from the
	 * launch.
	 */
	private long spawnTime;
	private int startX;
	private int startY;
	private int x;
	private int y;
	private int height;
	private int targetX;
	private int targetY;
	private int velX;
	private int velY;
	private int velZ;
	private int gravity;
	private int speed;
	private int trailLength;
	private int damage;
	/**
	 * Flight ends once elapsed*speed/1000 reaches this value. Example: distance 100 with kind 1
	 * (trailLength 20) gives 80, so the shot hits after 513 ms at speed 156.
	 */
	private int hitTick;
	/**
	 * In flight this counts update calls. It is zeroed at impact so the damage step runs once;
	 * after that it holds the explosion frame index.
	 */
	private int frame;
	private Entity target;
	private int[] trailX;
	private int[] trailY;
	private int[] trailZ;
	private int trailCount;

	static void drawAll(final Graphics g) {
		for (int i = 0; i < 30; i++) {
			final Projectile projectile = Projectile.pool[i];
			if (projectile.state != 0) {
				// X gets no view offset and Y adds viewOffsetY, turning world coordinates into
				// screen coordinates.
				final int offsetX = 0 - MapView.scrollX;
				final int offsetY = MapView.viewOffsetY - MapView.scrollY;
				switch (projectile.state) {
				case 1: {
					// Scales the heading to trailLength pixels. Kind 1 moving straight right has
					// velX 156 and speed 156, giving lineDx 20.
					final int lineDx = projectile.trailLength * projectile.velX / projectile.speed;
					final int lineDy = projectile.trailLength * projectile.velY / projectile.speed;
					switch (projectile.kind) {
					case 3:
					case 2: {
						// smoke trail: older points get fewer and smaller puffs
						int spread = 50;
						for (int t = projectile.trailCount - 1; t >= 0; t--) {
							// Trail indices run from oldest (0) to newest. With 8 points the
							// newest gets 35/8 = 4 puffs of half-size 50*4/100 = 2, and point 0
							// gets none.
							final int puffs = t * 5 / projectile.trailCount;
							final int px = projectile.trailX[t] + offsetX;
							final int py = projectile.trailY[t] + offsetY - projectile.trailZ[t] / 5;
							for (int n = 0; n < puffs; n++) {
								// A random grey between 192 and 255.
								final int shade = (GameState.random.nextInt() & 0x3f) + 192;
								g.setColor(shade, shade, shade);
								final int half = spread * puffs / 100;
								// The remainder can be negative, so the jitter spans -5 to 5 on
								// each axis.
								final int sx = px + GameState.random.nextInt() % 6;
								final int sy = py + GameState.random.nextInt() % 6;
								g.drawLine(sx - half, sy - half, sx + half, sy + half);
								g.drawLine(sx - half, sy + half, sx + half, sy - half);
							}
							if (spread > 0)
								spread -= 5;
						}
						break;
					}
					}
					g.setColor(16777215);
					switch (projectile.kind) {
					case 1:
						g.drawLine(projectile.x + offsetX, projectile.y + offsetY, projectile.x + lineDx + offsetX, projectile.y + lineDy + offsetY);
						break;
					case 2:
						g.setColor(3381555);
						// The shell is raised by height/5, matching the trail puffs.
						g.fillArc(projectile.x + offsetX - 1, projectile.y + offsetY - 1 - projectile.height / 5, 2, 2, 0, 360);
						break;
					case 3:
						g.fillRect(projectile.x - 2 + offsetX, projectile.y - 2 + offsetY, 4, 4);
						// The streak runs from one trail length behind the head to two ahead of
						// it.
						g.drawLine(projectile.x - lineDx + offsetX, projectile.y - lineDy + offsetY, projectile.x + (lineDx << 1) + offsetX, projectile.y + (lineDy << 1) + offsetY);
						break;
					}
					break;
				}
				case 2:
				case 3:
					// Kind 1 has no explosion; frames 0 to 6 are drawn at the target point.
					if (projectile.kind != 1 && projectile.frame < 7)
						GameState.explosionAnim.drawFrame(projectile.frame, g, projectile.targetX + offsetX, projectile.targetY + offsetY);
					break;
				}
			}
		}
	}

	static void update(final long now) {
		for (int i = 0; i < 30; i++) {
			final Projectile projectile = Projectile.pool[i];
			if (projectile.state != 0) {
				switch (projectile.state) {
				case 1: {
					final int elapsed = (int)(now - projectile.spawnTime);
					// Kinds 1 and 3 stop by distance travelled. Kind 2 ignores hitTick and lands
					// only when its height falls to zero, yet it still explodes at
					// targetX/targetY.
					if (projectile.kind != 2 && elapsed * projectile.speed / 1000 >= projectile.hitTick) {
						projectile.state = 2;
						projectile.frame = 0;
						projectile.spawnTime = now;
					} else if (projectile.kind == 2 && projectile.height <= 0) {
						projectile.state = 2;
						projectile.frame = 0;
						projectile.spawnTime = now;
					} else {
						// Position is recomputed from the start point and the total elapsed now,
						// not stepped per tick.
						projectile.x = projectile.startX + projectile.velX * elapsed / 1000;
						projectile.y = projectile.startY + projectile.velY * elapsed / 1000;
						if (projectile.kind == 2 && projectile.height > 0) {
							projectile.height += projectile.velZ * elapsed / 1000;
							projectile.velZ += projectile.gravity * elapsed / 1000;
						} else
							projectile.height = 0;
						if (projectile.kind == 2 || projectile.kind == 3) {
							// drop the oldest trail point when the buffer is full
							if (projectile.trailCount >= projectile.trailX.length) {
								for (int j = 0; j < projectile.trailCount - 1; j++) {
									projectile.trailX[j] = projectile.trailX[j + 1];
									projectile.trailY[j] = projectile.trailY[j + 1];
									projectile.trailZ[j] = projectile.trailZ[j + 1];
								}
								projectile.trailCount--;
							}
							// The newest point is appended at the end, which keeps the
							// oldest-to-newest order that drawAll's puff sizing relies on.
							projectile.trailX[projectile.trailCount] = projectile.x;
							projectile.trailY[projectile.trailCount] = projectile.y;
							projectile.trailZ[projectile.trailCount] = projectile.height;
							projectile.trailCount++;
						}
						projectile.frame++;
					}
					break;
				}
				// There is no break after this inner switch, so state 2 falls into case 3. Kind 1
				// frees its slot in the call that applies the damage; kinds 2 and 3 keep it until
				// the seven explosion frames of 200 ms each have shown.
				case 2:
					switch (projectile.kind) {
					case 1:
						// Kind 1 damages only its target entity, wherever it now stands. Kinds 2
						// and 3 damage an area of radius 16 or 32 around the target's launch-time
						// point.
						if (projectile.frame == 0)
							projectile.target.takeDamage(projectile.damage);
						break;
					case 2:
						if (projectile.frame == 0)
							projectile.damageArea(16, projectile.targetX, projectile.targetY);
						projectile.state = 3;
						break;
					case 3:
						if (projectile.frame == 0)
							projectile.damageArea(32, projectile.targetX, projectile.targetY);
						projectile.state = 3;
						break;
					}
				case 3:
					if (projectile.kind == 1)
						projectile.state = 0;
					else {
						// Counts 200 ms steps since impact: 650 ms gives frame 3, and frame 7
						// frees the slot.
						projectile.frame = (int)(now - projectile.spawnTime) / 200;
						if (projectile.frame >= 7)
							projectile.state = 0;
					}
					break;
				}
			}
		}
	}

	/**
	 * time must come from the same clock as update's now. If all 30 slots are busy, nothing is
	 * spawned.
	 */
	public static void spawn(final int kind, final int damage, final long time, final Entity source, final Entity target, final int bonusPercent) {
		for (int i = 0; i < 30; i++) {
			if (Projectile.pool[i].state == 0) {
				Projectile.pool[i].state = 1;
				Projectile.pool[i].target = target;
				Projectile.pool[i].kind = kind;
				Projectile.pool[i].damage = damage;
				switch (kind) {
				case 1:
					Projectile.pool[i].speed = 156;
					Projectile.pool[i].trailLength = 20;
					break;
				case 2:
					Projectile.pool[i].speed = 48;
					Projectile.pool[i].trailLength = 3;
					break;
				case 3:
					Projectile.pool[i].speed = 64;
					Projectile.pool[i].trailLength = 5;
					break;
				}
				// Integer percent bonus: damage 30 with 50 percent becomes 45, and any fraction is
				// truncated.
				Projectile.pool[i].damage += Projectile.pool[i].damage * bonusPercent / 100;
				Projectile.pool[i].frame = 0;
				Projectile.pool[i].spawnTime = time;
				if (Projectile.pool[i].kind == 2 || Projectile.pool[i].kind == 3) {
					// Kinds 2 and 3 get fresh trail buffers of 8 points each time they spawn.
					Projectile.pool[i].trailX = new int[8];
					Projectile.pool[i].trailY = new int[8];
					Projectile.pool[i].trailZ = new int[8];
					Projectile.pool[i].trailCount = 0;
				}
				Projectile.pool[i].startX = source.getCenterX();
				Projectile.pool[i].startY = source.getCenterY();
				Projectile.pool[i].x = Projectile.pool[i].startX;
				Projectile.pool[i].y = Projectile.pool[i].startY;
				// The aim point is taken once from getX/getY, so the shot does not follow a target
				// that moves later.
				Projectile.pool[i].targetX = target.getX();
				Projectile.pool[i].targetY = target.getY();
				final int dx = Projectile.pool[i].targetX - Projectile.pool[i].startX;
				final int dy = Projectile.pool[i].targetY - Projectile.pool[i].startY;
				final int distance = MathUtil.distance(dx, dy);
				// A zero offset skips the velocity division and goes straight to impact. The break
				// leaves the slot loop, so only one slot is claimed.
				if (dx == 0 && dy == 0) {
					Projectile.pool[i].state = 2;
					break;
				}
				// Axis-aligned shots take the full speed on one axis.
				if (Projectile.pool[i].targetX == Projectile.pool[i].startX) {
					Projectile.pool[i].velX = 0;
					int sign = 1;
					if (Projectile.pool[i].targetY < Projectile.pool[i].startY)
						sign = -1;
					Projectile.pool[i].velY = Projectile.pool[i].speed * sign;
				} else if (Projectile.pool[i].targetY == Projectile.pool[i].startY) {
					Projectile.pool[i].velY = 0;
					int sign = 1;
					if (Projectile.pool[i].targetX < Projectile.pool[i].startX)
						sign = -1;
					Projectile.pool[i].velX = Projectile.pool[i].speed * sign;
				} else {
					// If distance returns 50 for dx 30, dy 40 at speed 64, then velX is 38 and
					// velY is 51 after truncation.
					Projectile.pool[i].velX = Projectile.pool[i].speed * dx / distance;
					Projectile.pool[i].velY = Projectile.pool[i].speed * dy / distance;
				}
				// Kind 2 starts just above ground, rising at 40 with gravity -7, which gives it an
				// arc.
				if (Projectile.pool[i].kind == 2) {
					Projectile.pool[i].height = 1;
					Projectile.pool[i].velZ = 40;
					Projectile.pool[i].gravity = -7;
				}
				// This goes negative when the target is closer than the trail length, so such a
				// shot hits on the first update.
				Projectile.pool[i].hitTick = distance - Projectile.pool[i].trailLength;
				break;
			}
		}
	}

	/**
	 * Picks victims by the target's team. Team 0 exposes its squad units and every non-null tower,
	 * team 1 only its squad units, and any other team takes no area damage.
	 */
	private void damageArea(int radius, int centerX, int centerY) {
		int team;
		int index;
		if (target.team == 0) {
			team = 0;
			for (index = 0; index < GameState.squadCounts[team]; index++) {
				final Squad sq = GameState.squads[team][index];
				for (int m = 0; m < sq.count; m++)
					hitIfInRange(sq.units[m], radius, centerX, centerY);
			}
			for (index = 0; index < GameState.towers.length; index++) {
				Tower currentTower;
				if ((currentTower = GameState.towers[index]) == null) {
					continue;
				}
				hitIfInRange(currentTower, radius, centerX, centerY);
			}
		} else if (target.team == 1) {
			team = 1;
			for (index = 0; index < GameState.squadCounts[team]; index++) {
				final Squad sq = GameState.squads[team][index];
				for (int m = 0; m < sq.count; m++)
					hitIfInRange(sq.units[m], radius, centerX, centerY);
			}
		}
	}

	/**
	 * Uses the entity's x/y, not its center; an entity exactly at the radius is still hit.
	 */
	private void hitIfInRange(Entity entity, int radius, int x, int y) {
		if (MathUtil.distance(entity.x - x, entity.y - y) <= radius)
			entity.takeDamage(damage);
	}
}
