/*
 * A game actor that walks, jumps, crouches and casts spells, driven by keys when it is the player
 * or by a move target otherwise. Each frame update turns key state into direction flags and runs a
 * mode state machine (0 idle, 3 walk, 4 slowing, 5 stopped, 25 crouch, 113 airborne, 22 casting,
 * 100 hit, 14 depleted). Mode handlers call setAction for facing and setMode, which recomputes
 * momentum. A stepped move loop then applies momentum times frame delta against map edges and
 * blocked tiles. Health, stamina in params[5], the cast cooldown params[10] and a 15-slot spell
 * table are shared with the damage and pickup methods.
 */
package unnamed;

public class SpellCaster extends Actor {

	int mode;
	/**
	 * Static, so it is shared by every instance: reset to 0 whenever this actor has momentum,
	 * otherwise grows by the frame delta.
	 */
	private static int idleTime = 0;
	
	/**
	 * Facing recorded at the last mode change; setMode compares it with the current facing so a
	 * turn re-runs mode setup even when the mode is unchanged.
	 */
	int savedFlags = 0;
	/**
	 * Speed per millisecond; update multiplies it by the frame delta to get fixed-point distance,
	 * and setMode clamps it between 0 and the mode's maximum.
	 */
	private int momentumX = 0;
	private int momentumY = 0;
	/**
	 * Milliseconds spent walking, only accrued while at most 800; at release, under 800 stops at
	 * once (mode 5), otherwise the actor slows in mode 4.
	 */
	private int walkTime = 0;
	/**
	 * Frames left in mode 5 before returning to idle; set to 8 when slowing ends.
	 */
	private int cooldown = 0;
	/**
	 * Sign applied to each move step; setAction sets them to -1 or 1, and airborne mode with no
	 * direction keys sets them to 0 so the actor drops straight down.
	 */
	private int dirX = 1;
	private int dirY = 1;


	/**
	 * Last frame and direction given to playAnim, so updateAnimation restarts the animation only
	 * when one of them changes; resetState sets animId to -1 to force a replay.
	 */
	private int animId;
	private int animFlag;
	
	/**
	 * Each slot holds {spellId, count}; a null slot or one with id <= 0 counts as empty.
	 * clearSpells must run before findSpellSlot or addSpell.
	 */
	int[][] spells;
	
	
	/**
	 * Builds a new instance, configures it from type and args, then inserts it into the actor list
	 * under id.
	 */
	public static Actor createOrRecycle(int type, int id, int[] args) {
		SpellCaster caster = new SpellCaster();
		caster.setup(type, args);
		insertIntoList(caster, id);
		return caster;
	}

	/**
	 * True only while controls are enabled and the current player has this actor's actorId.
	 */
	private boolean isControlled() {
		if(!GameScreen2.controlsEnabled) {
			return false;
		}
		if(GameScreen2.player != null) {
			if(GameScreen2.player.actorId == actorId) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * True when health is 0 or below, or when the actor is already in mode 14.
	 */
	final boolean isDepleted() {
		if(health > 0 && mode != 14) {
			return false;
		}
		return true;
	}

	/**
	 * A positive slot selects that queue entry directly. With 0 or -1, an index outside 0..2
	 * resets to 0, a running cooldown advances to the next entry, and an expired cooldown returns
	 * to entry 0. For example, attacking again while queueIndex is 1 and params[10] is 300
	 * advances the queue. If stamina is below the entry's cost, only the damage timer fires.
	 * Otherwise the cost is paid, the cooldown restarts at 1000 ms and the actor enters mode 22.
	 */
	private void castSpell(int slot) {
		if(slot > 0) {
			queueIndex = slot;
		}else if(queueIndex < 0 || queueIndex > 2) {
			queueIndex = 0;
		}else if(params[10] > 0) {
			advanceQueue();
			if(queueIndex < 0 || queueIndex > 2) {
				queueIndex = 0;
			}
		}else
			queueIndex = 0;
		int[] qSpell = getCurrentQueueItem();
		int cost = qSpell[15];
		if(params[5] < cost) {
			GameScreen2.setDamageTimer(1000, 2);
		}else {
			params[5] -= cost;
			params[10] = 1000;
			spawnAttackEffect(false);
			setMode(22);
			startEffects();
		}
	}

	final void update() {
		if(updated)
			return;
		updated = true;
		if(isDead()) {
			return;
		}
		advanceAnimation();
		reduceStun(GameScreen2.frameDelta);
		tickPathTimer();
		// While a move target is still being walked to, input and mode handling are skipped for
		// this frame.
		if(!moveTowardTarget()) {
			return;
		}
		if(!canAct()) {
			return;
		}
		gainStamina(GameCanvas.frameDeltaMs * 0 / 1000);
		int pressedDir = 0;
		int heldDir = 0;
		if(isControlled()) {
			int pressedDirection = 0;
			// New presses are ignored when the player crouches (mode 25) while holding any of keys
			// 7, 9, 13 or 15. Keys 3/10 give 0x1010 (dirX -1) and keys 4/12 give 0x2040 (dirX +1).
			if(GameScreen2.player.mode != 25 || !GameCanvas.isKeyPressed(7) && !GameCanvas.isKeyPressed(9) && !GameCanvas.isKeyPressed( 13 ) && !GameCanvas.isKeyPressed( 15 )) {
				if(GameCanvas.isKeyPressed( 3 ) || GameCanvas.isKeyPressed( 10 )) {
					pressedDirection = 4112;
				}
				else {
					if(GameCanvas.isKeyPressed( 4 ) || GameCanvas.isKeyPressed( 12 ))
						pressedDirection = 8256;
				}
			}
			int actualDirection = 0;
			if(GameCanvas.wasKeyHeld( 3 ) || GameCanvas.wasKeyHeld( 10 )) {
				actualDirection = 4112;
			}
			else {
				if(GameCanvas.wasKeyHeld( 4 ) || GameCanvas.wasKeyHeld( 12 ))
					actualDirection = 8256;
			}
			pressedDir = pressedDirection;
			// a held direction only counts when nothing was newly pressed
			heldDir = pressedDirection == 0 ? actualDirection : 0;
		}
		int[] aBox = attackBox;
		int tileX = GameScreen2.toTileX( getScaledX() );
		// Probes the column under the actor every 8 pixels, from 8 above the attack box top to 8
		// plus bannerOffset below. Any tile with bit 8 calls takeHit for 20, but after the first
		// hit the mode is 100, so later tiles are refused.
		for(int scanY = getScaledY() - aBox[3] - 8; scanY <= getScaledY() + 8 + GameScreen2.bannerOffset; scanY += 8)
		{
			int tileY = GameScreen2.toTileX( scanY );
			if(GameScreen2.collisionGrid != null && tileX < GameScreen2.collisionGrid.length && tileY < GameScreen2.collisionGrid[tileX].length && tileX >= 0 && tileY >= 0
					&& (GameScreen2.collisionGrid[tileX][tileY] & 8) != 0) {
				takeHit(facing, 20);
			}
		}

		switch ( mode )
		{
		default:
			break;
		case 113:
		{
			// Calling setMode(113) again refreshes momentum for the current facing while still in
			// the air.
			if(isOnGround()) {
				setMode(0);
			}else
				setMode(113);
			if(!GameCanvas.wasKeyHeld(10) && !GameCanvas.wasKeyHeld(3) && !GameCanvas.wasKeyHeld(7)) {
				if(!GameCanvas.wasKeyHeld(12) && !GameCanvas.wasKeyHeld(4) && !GameCanvas.wasKeyHeld(9)) {
					setDirection( facing );
					if((facing & 0x1010) != 0) {
						dirX = 0;
					}else if((facing & 0x2040) != 0)
						dirX = 0;
					if((facing & 0x404) != 0) {
						dirY = 0;
					}else if((facing & 0x900) != 0)
						dirY = 0;
				}
				else {
					setAction( 8192 );
				}
			}
			else {
				setAction( 4096 );
			}
			if(isAttackPressed())
				castSpell(0);
			break;
		}
		// Without a held direction, a new press only turns the actor. Mode 4 removes 10 from
		// momentumX per call, so 15 becomes 5, then 0, and once both axes are zero the actor stops
		// with an 8-frame cooldown. Holding a direction restores speed 15 on the facing's axes and
		// resumes walking.
		case 4:
		{
			if(heldDir == 0) {
				if(pressedDir != 0) {
					setAction(pressedDir);
				}
				if(momentumX == 0 && momentumY == 0) {
					cooldown = 8;
					setMode(5);
					break;
				}
				setMode(4);
				break;
			}
			setAction(heldDir);
			if((facing & 0x3050) != 0) {
				momentumX = 15;
			}
			if((facing & 0xd04) != 0) {
				momentumY = 15;
			}
			setMode(3);
			break;
		}
		case 5:
		{
			// Falls through into the idle handling, so input is still read while the stop
			// countdown runs.
			if(cooldown> 0 ) {
				cooldown--;
				if(cooldown <= 0) {
					setMode(0);				
				}
			}
			// continues with the idle handling below
		}
		case 25:
		case 0:
		{
			// Re-entering the same mode makes setMode refresh momentum; mode 5 is left alone so
			// its countdown is not cut short.
			if(mode == 25)
				setMode(25);
			else if(mode != 5)
				setMode(0);
			// Priority order: walk on a held direction, jump on the ground, crouch, turn on a new
			// press, combo attack, then the fixed queue slots 3, 4 and 5 (key 16 also casts slot 5
			// when the low byte of gameVariant is 22).
			if(heldDir != 0) {
				setAction(heldDir);
				setMode(3);
			}else if(isOnGround() && (GameCanvas.wasKeyHeld(1) || GameCanvas.wasKeyHeld(8) || GameCanvas.wasKeyHeld(7) || GameCanvas.wasKeyHeld(9))) {
				jump(0xffff0000);
				setMode(113);
			}else if((mode != 25 && isOnGround() && GameCanvas.wasKeyHeld(2)) || GameCanvas.wasKeyHeld(14))
				setMode(25);
			else if(pressedDir != 0) {
				setAction(pressedDir);
				setMode(mode);
			}else if(isAttackPressed() ) {
				castSpell(-1);
			}else if(GameCanvas.isKeyPressed(13)) {
				castSpell(3);
			}else if(GameCanvas.isKeyPressed(15)) {
				castSpell(4);
			}else if(GameCanvas.isKeyPressed(6) || (GameScreen2.gameVariant & 0xff) == 22 && GameCanvas.isKeyPressed(16))
				castSpell(5);
			break;
		}
		case 22: //acting
		{
			int[] qSpell = getCurrentQueueItem();
			// Entries whose field 9 is 1 or 3 perform the attack on every frame of the cast
			// animation.
			if(qSpell != null && (qSpell[9] == 1 || qSpell[9] == 3))
				performAttack();
			if(!anim.isFinished()) {
				break;
			}
			stopEffects();
			if(isOnGround()) {
				setMode(0);
			}else {
				setMode(113);
			}
			break;
		}
		case 100: //attacked
		{
			if( mode == 5 && anim.getFrameIndex() == 0 )
				actionParam = 1;
			else
				actionParam = 0;
			if(!anim.isFinished()) {
				break;
			}
			// Once the hit animation ends, a depleted actor moves to mode 14 and the others return
			// to idle.
			if(isDepleted()) {
				GameScreen2.noopWithId(7);
				setMode(14);
			}else
				setMode(0);
			break;
		}
		case 14: // deplete
		{
			// The game-over script is run again on every frame spent in this mode.
			GameScreen2.runGameOverScript();
			break;
		}
		case 3: //walk
		{
			if(walkTime <= 800) {
			walkTime += GameScreen2.frameDelta;
			}
			// Release, or a held direction that together with the facing carries both opposite
			// horizontal masks (0x1010 and 0x2040) or both vertical ones (0x404 and 0x900), ends
			// the walk.
			if(heldDir == 0 || (((heldDir | facing) & 0xd04) ^ 0xd04) == 0 || (((heldDir | facing) & 0x3050) ^ 0x3050) == 0) {
				if(walkTime < 800)
					setMode(5);
				else
					setMode(4);
			}
			else if(isOnGround() && (GameCanvas.wasKeyHeld(1) || GameCanvas.wasKeyHeld(8) || GameCanvas.wasKeyHeld(7) || GameCanvas.wasKeyHeld(9))) {
				jump(0xffff0000);
				setMode(113);
			}else {
				setAction(heldDir);
				setMode(3);
			}
			break;
		}
		}
		
		int dt = GameScreen2.frameDelta;
		if(momentumX != 0 || momentumY != 0) {
			idleTime = 0;
		}else {
			idleTime += dt;
		}
		int byte22 = facing;
		// Fixed-point distance for this frame; for example, momentum 15 with a 100 ms frame gives
		// 1500, moved as a step of 1024 and then 476.
		int zeroMoveX = momentumX * dt;
		int zeroMoveY = momentumY * dt;
		// Corner-slide distance for this frame, 12800 fixed units per second converted to pixels.
		int slideStep = GameScreen2.fixedToPixels( dt * 12800 / 1000 );
		int movedX = 0;
		int movedY = 0;
		boolean canSlide = true;
		boolean slid = false;
		// moves in steps of at most 1024 and stops at the first blocked tile
		while(true) {
			if(movedX < zeroMoveX || movedY < zeroMoveY) {
				int newX = GameScreen2.fixedToPixels( x );
				int newY = GameScreen2.fixedToPixels( y );
				int diffX = zeroMoveX - movedX;
				int diffY = zeroMoveY - movedY;
				int stepX;
				if(diffX > 1024) {
					stepX = 1024;
				}else
					stepX = diffX;
				movedX += stepX;
				int stepY;
				if(diffY > 1024) {
					stepY = 1024;
				}else
					stepY = diffY;
				movedY += stepY;
				int targetX = x + stepX * dirX;
				int targetY = y + stepY * dirY;
				// A target closer than 4 pixels to a map edge keeps that axis where it was and
				// disables corner sliding for the rest of the frame.
				if(GameScreen2.fixedToPixels( targetX ) < 4 || GameScreen2.fixedToPixels( targetX ) > GameScreen2.getMapWidth() - 4 ) {
					targetX = x;
					canSlide = false;
				}
				if(GameScreen2.fixedToPixels( targetY ) < 4 || GameScreen2.fixedToPixels( targetY ) > GameScreen2.getMapHeight() - 4 ) {
					targetY = y;
					canSlide = false;
				}
				setPixelPos( targetX, targetY );
				// Snaps the fallback position to the middle of its 8-pixel tile on each facing
				// axis, so 21 becomes 20.
				if(( byte22 & 0x404 ) != 0) {
					newY >>= 3;
					newY <<= 3;
					newY += 4;
				}
				if(( byte22 & 0x900 ) != 0) {
					newY >>= 3;
					newY <<= 3;
					newY += 4;
				}
				if(( byte22 & 0x1010 ) != 0) {
					newX >>= 3;
					newX <<= 3;
					newX += 4;
				}
				if((byte22 & 0x2040 ) != 0) {
					newX >>= 3;
					newX <<= 3;
					newX += 4;
				}
				int f = 8;
				// When the new spot is blocked, the actor first keeps only the free axis, then
				// tries sliding slideStep toward a free side of the corner, and otherwise returns
				// to the snapped position. The break then drops any remaining distance for this
				// frame.
				if(!GameScreen2.noClip && GameScreen2.isAreaBlocked( getScaledX(), getScaledY(), 0 )) {
					if(( byte22 & 0x3050 ) != 0 && !GameScreen2.isAreaBlocked( getScaledX(), newY, 0 )) {
						setTileY( newY );
					}else if(( byte22 & 0xd04 ) != 0 && !GameScreen2.isAreaBlocked( newX, getScaledY(), 0 )) {
						setTileX( newX );
					}else
					{
						if(canSlide) {
							if((byte22 & 0xd04) != 0) {
								// distLeft is 8 minus the offset of newX-4 within its tile, and
								// distRight is the offset of newX+4; for newX 21 these are 7 and
								// 1. The first unblocked probe decides which way to slide.
								int distLeft = f - ( newX - 4 - ( ( newX -4 ) >> 3 ) * 8 );
								if(distLeft < 0) distLeft = -distLeft;
								int distRight = newX + 4 - ( ( newX + 4 ) >> 3 ) * 8;
								if(distRight < 0) distRight = -distRight;
								if(distLeft == 0) distLeft = 4;
								if(!GameScreen2.isAreaBlocked( newX + distLeft, getScaledY(), 0 )) {
									setTilePos( newX + slideStep, newY );
									if(GameScreen2.isAreaBlocked( getScaledX(), getScaledY(), 0 )) {
										// If the slide still overlaps a wall, X is rounded to a
										// multiple of 4 (up by one step on the other side).
										setTilePos( getScaledX()/4<<2, getScaledY() );
									}
									slid = true;
								}else if(!GameScreen2.isAreaBlocked( newX - distRight, getScaledY(), 0 )) {
									setTilePos( newX - slideStep, newY );
									if(GameScreen2.isAreaBlocked( getScaledX(), getScaledY(), 0 )) {
										setTilePos( (getScaledX()/4 + 1)<<2, getScaledY() );
									}
									slid = true;
								}
							}
							if((byte22 & 0x3050) != 0) {
								int distTop = f - ( newY - GameScreen2.bannerOffset - ( ( newY - GameScreen2.bannerOffset ) >> 3 ) * 8 );
								if(distTop < 0) distTop = -distTop;
								int distBot = newY + GameScreen2.bannerOffset - ( ( newY + GameScreen2.bannerOffset ) >> 3 ) * 8;
								if(distBot < 0) distBot = -distBot;
								if (!GameScreen2.isAreaBlocked(getScaledX(), newY + distTop, 0)) {
									setTilePos( newX, newY + slideStep);
									if(  GameScreen2.isAreaBlocked(getScaledX(), getScaledY(), 0)){
										// On the vertical slide, Y is instead rounded to a
										// multiple of 3.
										setTilePos( getScaledX(), getScaledY()/3*3 );
									}
									slid = true;
								}else if(!GameScreen2.isAreaBlocked( getScaledX(), newY - distBot, 0 )) {
									setTilePos( newX, newY - slideStep);
									if(  GameScreen2.isAreaBlocked(getScaledX(), getScaledY(), 0)){
										setTilePos( getScaledX(), (getScaledY()/3 + 1)*3 );
									}
									slid = true;
								}
							}
							
						}
						if(!slid) {
							setTilePos( newX, newY );
						}
					}
					break;
				}
			}else
				break;
		}
		// After movement: the player is clamped to walls, gravity applies, queue timers run down,
		// and the cast cooldown shrinks by the frame delta while positive.
		notifyMoved();
		applyGravity();
		decrementQueueTime();
		if(params[10] > 0) {
			params[10] -= GameScreen2.frameDelta;
		}
	}

	/**
	 * Rebuilds the action queue from a fixed list; castSpell picks entries by queueIndex.
	 */
	public final void resetActionQueue() {
		clearQueue();
		enqueueAction( 0, 1, 0 );
		if( "FSDZ".equals("MLZY") )
		{
			enqueueAction( 1, 2, 0 );
			enqueueAction( 2, 3, 0 );
		}
		enqueueAction( 3, 4, 0 );
		enqueueAction( 4, 5, 0 );
		enqueueAction( 5, 6, 0 );
	}

	/**
	 * Returns to idle with no momentum, both direction signs set to +1 and params[0] and params[1]
	 * zeroed.
	 */
	public final void resetState() {
		clearQueue();
		resetFall();
		resetTimers();
		mode = 0;
		savedFlags = 0;
		momentumX = 0;
		momentumY = 0;
		walkTime = 0;
		dirX = 1;
		dirY = 1;
		params[0] = 0;
		params[1] = 0;
		setMode(mode);
		animId = -1;
		updateAnimation();
	}

	/**
	 * Health is floored at 0; the 2000 ms stun is only given when the subtraction left health at 0
	 * or above. The popup shows the negated amount, so 20 damage shows "-20".
	 */
	private boolean takeDamage(int p1) {
		if(GameScreen2.invincible) {
			return false;
		}
		health -= p1;
		if(health < 0) {
			health = 0;
		}else
			setStun(2000);
		showPopup(this, Integer.toString(-p1), screenX, screenY - attackBox[3]);
		return true;
	}

	/**
	 * Refused while already hit, while casting a queue entry outside 0..2, when depleted, when
	 * invincible, or while stunned.
	 */
	final boolean takeHit( int direction, int damage ) {
		if(100 == mode)
			return false;
		if(22 == mode && (queueIndex < 0 || queueIndex > 2))
			return false;
		if(isDepleted())
			return false;
		if(GameScreen2.invincible) {
			return false;
		}else if(isStunned())
			return false;
		takeDamage(damage);
		setMode(100);
		GameScreen2.noopWithId(10);
		return true;
	}
	
	/**
	 * Non-positive amounts are rejected; health is capped at params[3].
	 */
	final boolean gainHealth(int p1) {
		if(p1 <= 0) {
			return false;
		}else {
			health += p1;
			if(health > params[3]) {
				health = params[3];
			}
			return true;
		}
	}
	
	/**
	 * Non-positive amounts are rejected; stamina params[5] is capped at params[4].
	 */
	final boolean gainStamina(int p1) {
		if(p1 <= 0) {
			return false;
		}else {
			params[5] += p1;
			if(params[5] > params[4]) {
				params[5] = params[4];
			}
			return true;
		}
	}
	
	private void notifyMoved() {
		if(GameScreen2.player == this) {
			GameScreen2.clampToWalls( this, getScaledX(), getScaledY(), true );
		}
	}
	
	/**
	 * Only the axes present in the resulting facing change sign; the other axis keeps its previous
	 * direction.
	 */
	void setAction(int p1) {
		setDirection(p1);
		if((facing & 0x1010) != 0)
			dirX = -1;
		else if((facing & 0x2040) != 0)
			dirX = 1;
		if((facing & 0x404) != 0)
			dirY = -1;
		else if((facing & 0x900) != 0)
			dirY = 1;
	}

	final void revive() {
		setMode(0);
		gainHealth(params[3]);
		gainStamina(params[4]);
		resetActionQueue();
		setStun(5000);
	}

	/**
	 * Mode side effects run only when the mode or facing changed, but momentum is recalculated on
	 * every call. Walking sideways adds 30, clamped to 15, so full speed is immediate. A facing
	 * with both horizontal and vertical bits caps at 10. Facing only vertically cancels momentumX,
	 * mode 4 subtracts 10, and all other modes zero both axes.
	 */
	final void setMode(int newMode) {
		if(this.mode != newMode || savedFlags != facing) {
			switch (newMode) {
			case 14:
				if(anim.isFinished()) {
				GameScreen2.runGameOverScript();
				}
			break;
			case 3:
				// Falls through to default; walkTime restarts only when walking begins.
				if(newMode != mode)
				walkTime = 0;
			default:
				break;
			}
			mode = newMode;
			
			updateAnimation();
			// In mode 4 the facing from before slowing is kept, so a later turn still triggers
			// mode setup.
			if(mode != 4)
				savedFlags = facing;
		}
		int dxScale = 30;
		int maxSpeed = 15;
		if((facing & 0xd04) != 0 && (facing & 0x3050) != 0) {
			dxScale = 20;
			maxSpeed = 10;
		}
		int dx = 0;
		int maxMove = 0;
		switch(mode) {
		default:
			momentumX = 0;
			momentumY = 0;
			break;
		case 3:
			maxMove = maxSpeed;
			if((facing & 0x3050) != 0) {
				dx = dxScale;
			}else {
				dx = 0 - momentumX;
			}
			break;
		case 113:
			maxMove = maxSpeed;
			if((facing & 0x3050) != 0) {
				dx = dxScale;
			}else {
				dx = 0 - momentumX;
			}
			break;
		case 4:
			maxMove = maxSpeed;
			dx = -15 +5;
			break;
		}
		momentumX += dx;
		if(momentumX < 0) {
			momentumX = 0;
		}
		if(momentumX > maxMove) {
			momentumX = maxMove;
		}
		if((facing & 0xd04) != 0) {
			new StringBuffer().append("!!\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u03b4\u05aa\ufffd\ufffdy\ufffd\ufffd!").append(facing);
		}
		if(momentumY < 0) {
			momentumY = 0;
		}
		if(momentumY > Integer.MAX_VALUE) {
			momentumY = Integer.MAX_VALUE;
		}
	}

	/**
	 * Picks a fixed frame for each mode, or the current spell's field 14 when it is non-negative
	 * during a cast. Direction 1 is used for casting, being hit and jumping, and -1 for the other
	 * modes.
	 */
	private void updateAnimation() {
		int override = -1;
		if(22 == mode) {
			int[] qSpell = getCurrentQueueItem();
			if(qSpell != null) {
				override = qSpell[14];
			}
		}
		int dir = -1;
		int frame;
		switch(mode) {
		default:
			frame = 0;
			break;
		case 3:
			frame = 0 + 2;
			break;
		case 0:
		case 4:
			frame = 0 + 1;
			break;
		case 5:
			frame = 0 + 1;
			break;
		case 25:
			frame = 0 + 4;
			break;
		case 22:
			frame = 0 + 5;
			dir = 1;
			break;
		case 14:
			frame = 0 + 15;
			break;
		case 100:
			frame = 0 + 13;
			dir = 1;
			break;
		case 113:
			frame = 0 + 3;
			dir = 1;
			break;
		}
		if(override >= 0) {
			frame = override;
		}
		if(animId != frame || animFlag != dir) {
			playAnim( frame, dir );
			animId = frame;
			animFlag = dir;
		}
	}

	private boolean isAttackPressed() {
		if( !isControlled() )
			return false;
		// Only counts a fresh press of key 5 or 11 by the controlled actor.
		if(GameCanvas.isKeyPressed( 5 ) || GameCanvas.isKeyPressed( 11 )) {
			return true;
		}else {
			return false;
		}
	}
	
	final void clearSpells() {
		spells = new int[15][];
	}
	
	/**
	 * Accepts ids from 1 to stageParams.length and returns the first slot holding that id, or -1.
	 */
	final int findSpellSlot( int p1 )
	{
		if( p1 > 0 && p1 <= GameScreen2.stageParams.length )
		{
			for( int i = 0; i < 15; i++ )
			{
				if( spells[i] != null && spells[i][0] == p1 )
				{
					return i;
				}
			}
			return -1;
		}
		else
		{
			return -1;
		}
	}
	
	final int gainSpell(int spellId, int amount) {
		return addSpell( spellId, amount, true );
	}
	
	/**
	 * Reuses the slot holding the id, otherwise takes the first empty slot with a new zeroed
	 * count, and returns -1 when all 15 are taken. The count grows only when stage param 5 is
	 * positive and p2 > 0. With p3 and a non-negative stage param 3, a 3000 ms pickup message uses
	 * the spell's sprite and scale.
	 */
	final int addSpell(int p1, int p2, boolean p3) {
		int emptySlot;
		if(p1 > 0 && p1 < GameScreen2.stageParams.length) {
			emptySlot = findSpellSlot(p1);
			if(emptySlot < 0) {
				emptySlot = -1;
				for(int i = 0; i < 15; i++) {
					if(spells[i] == null || spells[i][0] <= 0) {
						emptySlot = i;
						break;
					}
				}
				if(emptySlot < 0) {
					return -1;
				}
				spells[emptySlot] = new int[2];
				spells[emptySlot][0] = p1;
			}
			if(GameScreen2.getStageParam(p1, 5) > 0 && p2 > 0) {
				spells[emptySlot][1] += p2;
			}
			if(p3) {
				int iconFrame = GameScreen2.getStageParam(p1, 3);
				if(iconFrame >= 0) {
					Sprite color = GameScreen2.sprites[GameScreen2.getStageParam(p1, 0)];
					int scale = GameScreen2.getStageParam(p1, 1);
					GameScreen2.showMessage(GameCanvas.replaceArg(GameCanvas.getString(34), GameScreen2.formatText(GameCanvas.getString(iconFrame), 8, 1)), 3000, color, scale);
				}
			}
			GameScreen2.noopWithId(6);
		} else {
			emptySlot = -1;
		}
		return emptySlot;
	}
	
	final void setDead()
	{
		super.setDead();
		health = 0;
		setMode(14);
	}
	
	public final int[] getCollisionBox() {
		if( attackBox == null )
		{
			return null;
		}
		int[] anAabb = getFrameBounds();
		if(anAabb == null) {
			return null;
		}
		// Writes into the array returned by getFrameBounds: left edge, right edge as left plus
		// width, and bottom; index 1 is left as returned.
		anAabb[0] = attackBox[0] + getScaledX();
		anAabb[2] = attackBox[2] + anAabb[0];
		anAabb[3] = getScaledY() + attackBox[1] + attackBox[3];
		return anAabb;
	}

	/**
	 * Positive values heal and negative ones damage. For the player, damage also starts a 500 ms
	 * damage timer and runs the game-over script once depleted.
	 */
	final void addHealth( int p1 )
	{
		if( p1 > 0 )
			gainHealth( p1 );
		else if( p1 < 0 )
		{
			takeDamage( -p1 );
			if( isDepleted() && isDepleted() )
			{
				setMode( 14 );
			}
		}
		if( p1 < 0 && this == GameScreen2.player )
		{
			GameScreen2.setDamageTimer( 500, 0 );
			
			if( isDepleted() )
			{
				GameScreen2.runGameOverScript();
			}
		}
	}
	
	/**
	 * Faces toward the target (8192 for larger X, 4096 for smaller, 2048 for larger Y, 1024 for
	 * smaller) and starts walking.
	 */
	final void setMoveTarget(int p1, int p2, int p3, int p4) {
		super.setMoveTarget( p1, p2, p3, p4 );
		int f = 0;
		if(p1 > getScaledX()) {
			f = 8192;
		}else if(p1 < getScaledX())
			f = 4096;
		if(p2 > getScaledY()) {
			f |= 2048;
		}else if(p2 < getScaledY())
			f |= 1024;
		setAction(f);
		setMode(3);
	}
	
	/**
	 * True when there is no target, or once stepMove reports arrival, at which point the actor
	 * goes idle.
	 */
	final boolean moveTowardTarget() {
		if(targetPos == null)
			return true;
		boolean completed;
		if(completed = super.stepMove()) {
			setMode(0);
		}
		return completed;
	}
	
	public final void draw()
	{
		if( isDead() )
			return;
		else if( hasFlag( 64 ) )
			return;
		computeScreenPos();
		// While stunned the actor blinks, drawn on 2 of every 4 frames; the popup still follows
		// above the attack box.
		if( !isStunned() || GameCanvas.frameCount %4 < 2 )
			render();
		updatePopup( this, screenX, screenY - attackBox[3] );
	}

}
