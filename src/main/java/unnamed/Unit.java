/*
 * Runs one actor that targets GameScreen2.player through a state machine kept in params[13], with
 * a countdown in params[14] that is reloaded from params[15] on each state change. Each update
 * ticks stun, the countdown and an optional cooldown, then aims at the player. It deals damage on
 * overlap and picks the next state among idle, walking to recorded points, chasing, ready,
 * attacking, hurt and two dying stages. When the last stage ends, the unit runs a script and marks
 * itself dead. draw renders the unit, a progress bar while hurt, and a popup.
 */
package unnamed;

public class Unit extends Actor {
	private int[] timers;
	int progress;
	private SpellCaster target;
	
	/**
	 * Always builds a new Unit from type and data, then inserts it into the actor list at
	 * listIndex.
	 */
	public static Actor createOrRecycle(int type, int listIndex, int[] data) {
		Unit unit;
		(unit = new Unit()).setup(type, data);
		Actor.insertIntoList(unit, listIndex);
		return unit;
	}
	
	/**
	 * Ids of zero or less leave their slot empty. attackBox is recomputed last because it depends
	 * on the current queue item.
	 */
	public final void setUpgrades(int first, int second, int third) {
		clearQueue();
		if (first > 0) enqueueAction(0, first, 1);
		if (second > 0) enqueueAction(1, second, 1);
		if (third > 0) enqueueAction(2, third, 1);
		attackBox = computeBounds();
	}

	/**
	 * A dead unit is forced to state 7 with zero health. Otherwise params[12] = -1 makes
	 * getNextIndex fall back to params[5], and units that use the timer get a 3000 ms cooldown.
	 */
	public final void resetState() {
		clearQueue();
		resetFall();
		resetTimers();
		target = null;
		if (isDead()) {
			health = 0;
			setState(7);
		} else {
			setState(0);
			params[12] = -1;
			if (isDying()) setState(7);
			updateAnimation();
			if (usesTimer()) timers = new int[] {3000};
		}
	}
	
	final void setDead() {
		super.setDead();
		health = 0;
		setState(7);
	}
	
	final boolean isDepleted() {
		return health <= 0 || params[13] == 6 || params[13] == 7;
	}

	public final int[] getCollisionBox() {
		return getFrameBounds();
	}
	
	/**
	 * State 0 loads 1500 into params[15] and params[14], and state 3 loads 200. Any other state
	 * loads -1, which stops the countdown and makes isTimerExpired false.
	 */
	final void setState(final int state) {
		this.params[13] = state;
		this.params[15] = state == 0 ? 1500 : state == 3 ? 200 : -1;
		this.params[14] = this.params[15];
	}
	
	/**
	 * In state 4, entry 14 of the queued actor's definition overrides the animation id when it is
	 * not negative. The animation restarts only when the id changes.
	 */
	private void updateAnimation() {
		int frame = -1;
		int[] data;
		int[] unitData;
		if (params[13] == 4 && (data = getCurrentQueueEntry()) != null && (unitData = GameScreen2.getActorDef(data[0])) != null && unitData[14] >= 0)
			frame = unitData[14];
		int replay = 0;
		int index = -1;
		switch (params[13]) {
			case 0:
			case 3: replay = 1; break;
			case 1: case 2: replay = 2; break;
			case 4: replay = 3; index = 1; break;
			case 5: replay = 7; index = 1; break;
			case 6: replay = 8; index = 1; break;
			case 7: replay = 8; index = 1; break;
		}
		if (frame >= 0) replay = frame;
		if (getAnimId() != replay)
			playAnim(replay, index);
	}
	
	/**
	 * attackBox is rebuilt only when the facing actually changes.
	 */
	final void setDirection(final int dir) {
		final int old = this.facing;
		super.setDirection(dir);
		if (dir != old) {
			attackBox = computeBounds();
			this.facing = dir;
		}
	}
	
	final boolean isDying() {
		return health <= 0 || params[13] == 7;
	}
	
	private boolean isHurt() {
		return params[13] == 5;
	}
	
	/**
	 * Corner bounds become an offset and size relative to the scaled position. For example, bounds
	 * (110,50,130,80) at (100,60) give (10,-10,20,30).
	 */
	private int[] computeBounds() {
		int[] data;
		if ((data = getCurrentQueueItem()) == null) return null;
		if (data[9] == 1 || data[9] == 3) {
			int[] dims;
			if ((dims = getFrameBounds()) == null) return null;
			dims[2] -= dims[0];
			dims[3] -= dims[1];
			dims[0] -= getScaledX();
			dims[1] -= getScaledY();
			return dims;
		} else if (data[9] == 2 || data[9] == 3)
			return hitBox;
		else return null;
	}
	
	/**
	 * This is the same conversion as computeBounds, with every value then halved, so
	 * (10,-10,20,30) becomes (5,-5,10,15).
	 */
	private boolean hasAttackTarget() {
		if (target == null) return false;
		int[] box;
		if ((box = getFrameBounds()) == null) return false;
		box[2] -= box[0];
		box[3] -= box[1];
		box[0] -= getScaledX();
		box[1] -= getScaledY();
		// the attack area is half the frame bounds
		for (int i = 0; i < 4; i++)
			box[i] >>= 1;
		return GameScreen2.checkCollision(target.attackBox, target, box, this);
	}
	
	private boolean isTargetInRange() {
		return target != null && hitBox != null &&
				GameScreen2.checkCollision(target.attackBox, target, hitBox, this);
	}
	
	private boolean isTargetWithinReach() {
		return target != null && attackBox != null &&
				GameScreen2.checkCollision(target.attackBox, target, attackBox, this);
	}
	
	private boolean isTimerExpired() {
		return params[15] >= 0 && params[14] <= 0;
	}
	
	/**
	 * Returns -1 without a route (params[5] <= 0), or params[5] before any point has been reached.
	 * After that it returns the record value stored for the last point.
	 */
	private int getNextIndex() {
		if (params[5] <= 0) return -1;
		else if (params[12] <= 0) return params[5];
		else return GameScreen2.getRecordValue(params[12]);
	}
	
	/**
	 * 4112 is 0x1010, the mask that makes state 2 move toward negative x.
	 */
	private int selectFacingFlags(final int x) {
		if (x < getScaledX())
			return 4112;
		else return 8256;
	}
	
	private boolean usesTimer() {
		return params[6] == 5;
	}

	/**
	 * The updated flag stops a second update in the same frame.
	 */
	final void update() {
		if (updated) return;
		updated = true;
		if (isDead()) return;
		advanceAnimation();
		final int dt;
		reduceStun(dt = GameScreen2.frameDelta);
		if (isDisabled()) return;
		
		if (isHurt())
			progress = health;
		if (!canAct()) return;
		
		if (params[15] >= 0 && params[14] >= 0)
			params[14] -= dt;
		if (usesTimer() && timers[0] > 0)
			timers[0] -= dt;
		
		if (GameScreen2.player != null && !GameScreen2.player.isDepleted())
			target = GameScreen2.player;
		else target = null;
		
		if (target != null)
			setDirection(selectFacingFlags(target.getScaledX()));
		
		// Damage is applied on every update in which the half-size box overlaps the target and the
		// queued item has a positive id.
		if (!isDepleted() && target != null && !target.isDepleted()) {
			if (hasAttackTarget()) {
				final int[] data;
				if ((data = getCurrentQueueItem()) != null) {
					int id = data[12];
					if (id > 0)
						target.takeHit(facing, id);
				}
			}
		}
		
		switch (params[13]) {
			case 0: {
				// Within reach means ready, and in range but out of reach means chase. Otherwise
				// the unit waits for the idle countdown before walking to the next recorded point.
				if (isTargetInRange()) {
					if (isTargetWithinReach())
						setState(3);
					else if (params[11] > 0)
						setState(2);
				} else if (params[11] > 0) {
					int index;
					if ((index = getNextIndex()) > 0) {
						if (isTimerExpired()) {
							final int[] pos = GameScreen2.getRecordPos(index);
							setMoveTarget(pos[0], pos[1], params[11], -1);
							setDirection(selectFacingFlags(pos[0]));
							setState(1);
						}
					}
				}
				break;
			} case 1: {
				if (params[11] <= 0) setState(0);
				final boolean moved = stepMove();
				if (isTargetInRange())
					if (isTargetWithinReach()) {
						setState(3);
					} else {
						setState(2);
					}
				else if (moved) {
					// On arrival the unit stores the following point and returns to idle, which
					// restarts the 1500 ms wait.
					params[12] = getNextIndex();
					setState(0);
				}
				break;
			} case 2: {
				if (params[11] <= 0) setState(0);
				Actor self = this;
				if (target != null) {
					// Speed is per second. For example, speed 60 with dt 50 gives 3 pixels, and it
					// is negated when the unit faces left.
					int delta = self.params[11] * dt / 1000;
					if (delta > 0) {
						if ((self.facing & 0x1010) != 0) delta = -delta;
						int remaining = GameScreen2.pixelsToFixed(delta);
						int mx = self.x, my = self.y;
						// step horizontally in chunks, stopping in front of a blocking tile
						if (!GameScreen2.isTileFlagSet(GameScreen2.toTileX(GameScreen2.fixedToPixels(mx)), GameScreen2.toTileX(GameScreen2.fixedToPixels(my)), 17)) {
							while (remaining != 0) {
								// The step is capped at 1024 fixed-point units per chunk, so a
								// remaining distance of -2500 moves -1024, -1024, then -452.
								int move = Math.min(Math.abs(remaining), 1024) * ((remaining > 0) ? 1 : -1);
								remaining -= move;
								mx += move;
								// Moving within 4 pixels of either map edge reverts x to the
								// starting position.
								if (GameScreen2.fixedToPixels(mx) < 4 || GameScreen2.fixedToPixels(mx) > GameScreen2.getMapWidth() - 4)
									mx = self.x;
								if (GameScreen2.isTileFlagSet(GameScreen2.toTileX(GameScreen2.fixedToPixels(mx)), GameScreen2.toTileX(GameScreen2.fixedToPixels(my)), 17)) {
									// The unit stops 4 pixels short of the blocking tile's near
									// edge: the left edge when moving right, the right edge when
									// moving left.
									mx = (delta > 0) ? (GameScreen2.pixelsToFixed(GameScreen2.toPixelX(GameScreen2.toTileX(GameScreen2.fixedToPixels(mx)))) - 4) : (GameScreen2.pixelsToFixed(GameScreen2.toPixelX(GameScreen2.toTileX(GameScreen2.fixedToPixels(mx)) + 1)) + 4);
									break;
								}
							}
						}
						self.setX(mx);
					}
				}
				
				if (isTargetInRange()) {
					if (isTargetWithinReach())
						setState(3);					
				} else setState(0);
				break;
			} case 3: {
				if (isTargetInRange()) {
					if (isTargetWithinReach()) {
						// Timer units attack once their own cooldown reaches zero and they are
						// neither depleted nor hurt. Other units wait for the state countdown.
						boolean go = usesTimer() ? (!isDepleted() && params[13] != 5 && timers[0] <= 0) : isTimerExpired();
						if (go) {
							if (usesTimer()) {
								advanceQueue();
								timers[0] = 3000;
								GameScreen2.noopWithId(11);
							}
							spawnAttackEffect(false);
							startEffects();
							setState(4);
						}
					} else if (params[11] > 0)
						setState(2);
				} else setState(0);
				break;
			} case 4: {
				final int[] data;
				if ((data = getCurrentQueueItem()) != null) {
					if (data[9] == 1 || data[9] == 3)
						performAttack();
				}
				// When the attack animation ends, the countdown becomes 1000 ms for normal units
				// and stays at 200 ms for timer units.
				if (anim.isFinished()) {
					setState(3);
					if (!usesTimer())
						params[15] = 1000;
					params[14] = params[15];
				}
				break;
			} case 5: {
				if (anim.isFinished())
					if (!isDying())
						setState(0);
					else setState(6);
				break;
			} case 6: {
				// A positive params[4] drops an item when the unit enters the final stage.
				if (anim.isFinished()) {
					setState(7);
					if (params[4] > 0)
						Actor.spawnItem(params[4], getScaledX(), getScaledY());
				}
				break;
			} case 7: {
				// Runs the params[8] script, marks the unit dead and increments statsArray[3]
				// once.
				if (anim.isFinished()) {
					Actor.startScript(params[8]);
					setDead();
					GameScreen2.statsArray[3]++;
				}
				break;
			}
		}
		
		updateAnimation();
		applyGravity();
		decrementQueueTime();
	}

	public final void draw() {
		if (isDead()) return;
		if (isDisabled()) return;
		if (hasFlag(64)) return;
		
		computeScreenPos();
		// actionParam is 1 only on the first frame of the hurt animation.
		if (params[13] == 5 && anim.getFrameIndex() == 0)
			actionParam = 1;
		else
			actionParam = 0;
		render();
		// progress bar above the unit
		if ((!GameScreen2.isSoundOff() || this != null) && isHurt()) {
			final int x = screenX - 15, y = screenY - 32;
			// The fill is scaled to 29 pixels inside a 30-pixel frame, so progress 50 of params[0]
			// 100 fills 14 pixels.
			final int prog = (progress * 29) / params[0];
			GameCanvas.screenGraphics.setColor(0xffffff);
			GameCanvas.screenGraphics.drawRect(x, y, 30, 4);
			GameCanvas.screenGraphics.setColor(0xff0000);
			GameCanvas.screenGraphics.fillRect(x + 1, y + 1, prog, 3);
		}
		
		// The popup is raised by the attackBox height when one exists.
		Actor.updatePopup(this, screenX, screenY - (attackBox != null ? attackBox[3] : 0));
	}
	
}
