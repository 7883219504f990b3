import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * One fighter. The hero (slot -1) is played from the keys and the opponent by a simple rule, both
 * only while LevelController.state is 3; moving and animating go on in every state. posX is in
 * 1/128 px with 0 at the stage centre, posY is the ground line on the screen, and height the offset
 * above it (negative up). The class counters feed the statistics screen.
 */
public final class Actor extends Unit
{
	public static final int STAND = 0, WALK = 1, JUMP = 2, BLOCK = 3, PUNCH = 4, KICK = 5, SPECIAL = 6;
	public static final int HURT = 11, DOWN = 12, KO = 17, DEFEATED = 23;

	/**
	 * Frames each action lasts before the fighter stands again, by action number; 0 lasts until
	 * something else is set.
	 */
	public static final byte[] actionLengths = { 0, 0, 0, 0, 5, 7, 10, 0, 0, 0, 0, 6, 16 };

	/**
	 * Frame of PUNCH, KICK and SPECIAL on which the blow lands or the special effect starts.
	 */
	public static final byte[] hitFrames = { 2, 3, 3 };

	/**
	 * Per character, the SpecialEffect type of its special and the reach of the special's own
	 * blow in px (character 1's flame does not hit by itself).
	 */
	public static final byte[] specialTypes = { 3, 4, 1, 10, 0, 9 };
	public static final byte[] specialReach = { 0, 64, 0, 0, 0, 0 };

	/**
	 * Per character, two sprite ids for each of stand, walk, jump, block, punch, kick, special,
	 * hurt, knocked down, knocked out and defeated, alternating every two frames.
	 */
	public static final short[][] poses = {
		{ 101, 103, 104, 105, 124, 123, 102, 107, 108, 121, 111, 122, 126, 112, 117, 116, 113, 118, 114, 119, 125, 131 },
		{ 253, 254, 255, 256, 262, 263, 257, 258, 260, 264, 261, 267, 283, 284, 268, 269, 280, 279, 279, 279, 276, 277 },
		{ 155, 152, 153, 154, 179, 173, 156, 157, 158, 151, 159, 165, 174, 171, 160, 161, 172, 177, 168, 178, 167, 169 },
		{ 203, 204, 205, 206, 207, 208, 212, 213, 211, 236, 209, 210, 218, 224, 217, 220, 221, 226, 227, 227, 225, 222 },
		null,
		{ 51, 53, 52, 54, 55, 58, 62, 62, 56, 57, 60, 61, 63, 63, 59, 59, 64, 64, 64, 64, 59, 64 } };

	/**
	 * Hero statistics for one game: attacks started, attacks landed, longest combo, rounds played
	 * and rounds won; PopupMenu zeroes them before a game and LevelController counts retries.
	 */
	public static int hitsAvailable, hitsMade, bestCombo, roundsPlayed, roundsWon, retries;

	public int character;
	public int hp;
	public int wins;
	public int posX;
	public int posY;
	public int velocityX;
	/**
	 * Depth speed; fighters keep to one ground line, so nothing moves them in depth.
	 */
	public int velocityY;
	public int velocityZ;
	/**
	 * Hits landed in a row while the other fighter was still hurt.
	 */
	public int hitCounter;
	public boolean facingRight;
	public short screenX;
	/**
	 * The action being played.
	 */
	public int action;
	public int actionTimer;
	public Actor target;
	public boolean onKeys;
	public byte palette;
	public short sprite;
	public SpecialEffect effect;

	public void spawn( int x, short groundY, int character, Actor target, int slot, boolean facingRight )
	{
		posX = x;
		posY = groundY;
		this.character = character;
		this.target = target;
		this.facingRight = facingRight;
		onKeys = slot < 0;
		// On a later lane of a survival run the hero keeps the hp saved at the last knockout.
		hp = onKeys && LevelController.mode == 2 && LevelController.lastLane > 0 ? LevelController.savedHp : LevelController.hpByClass[ character ];

		if ( target != null )
		{
			target.target = this;

			// In a mirror match setupRound loads a second palette of the sheet for the opponent.
			if ( target.character == character )
				palette = 1;
		}

		setAction( STAND );
		prePaint( null );
	}

	public void setAction( int action )
	{
		this.action = action;
		actionTimer = 0;
	}

	public void update( int frame )
	{
		actionTimer++;
		if ( action < actionLengths.length && actionLengths[ action ] != 0 && actionTimer >= actionLengths[ action ] )
			setAction( STAND );

		if ( LevelController.state == 3 && action != KO )
		{
			if ( onKeys )
				readKeys();
			else
				decide();
		}

		if ( action == SPECIAL && actionTimer == hitFrames[ SPECIAL - PUNCH ] && effect == null )
			startSpecial();

		posX += velocityX;
		if ( action != WALK && height == 0 )
			velocityX = velocityX * 3 / 4;

		if ( height < 0 || velocityZ < 0 )
		{
			height += velocityZ++;
			if ( height >= 0 )
			{
				height = 0;
				velocityZ = 0;
				if ( action == JUMP )
					setAction( STAND );
			}
		}

		if ( effect != null )
		{
			effect.update();
			if ( !effect.alive )
				effect = null;
		}
	}

	/**
	 * Keys: left and right (4, 6) walk, up (2) jumps, down (8) blocks while held, fire (5)
	 * punches, 7 kicks and 9 starts the special. Attacks also work in the air.
	 */
	private void readKeys()
	{
		boolean guard = GameCanvas.consumeAction( Canvas.DOWN, false ) || GameCanvas.consumeKey( Canvas.KEY_NUM8, false );
		if ( action == BLOCK && !guard )
			setAction( STAND );

		if ( action != STAND && action != WALK && action != JUMP )
			return;

		// Both the game action and the key code are consumed, so one press acts once.
		if ( GameCanvas.consumeAction( Canvas.FIRE, true ) | GameCanvas.consumeKey( Canvas.KEY_NUM5, true ) )
			attack( PUNCH );
		else if ( GameCanvas.consumeKey( Canvas.KEY_NUM7, true ) )
			attack( KICK );
		else if ( GameCanvas.consumeKey( Canvas.KEY_NUM9, true ) )
			attack( SPECIAL );
		else if ( height < 0 )
			return;
		else if ( guard )
		{
			if ( action != BLOCK )
				setAction( BLOCK );
			velocityX = 0;
		}
		else if ( GameCanvas.consumeAction( Canvas.UP, true ) | GameCanvas.consumeKey( Canvas.KEY_NUM2, true ) )
		{
			setAction( JUMP );
			velocityZ = -9;
		}
		else if ( GameCanvas.consumeAction( Canvas.LEFT, false ) || GameCanvas.consumeKey( Canvas.KEY_NUM4, false ) )
			walk( -1 );
		else if ( GameCanvas.consumeAction( Canvas.RIGHT, false ) || GameCanvas.consumeKey( Canvas.KEY_NUM6, false ) )
			walk( 1 );
		else if ( action == WALK )
			setAction( STAND );
	}

	/**
	 * The opponent's rule: block an attack in reach, walk up to the hero (now and then firing the
	 * special on the way), and attack when close. Out of 16, it acts on 3 + the lane's index.
	 */
	private void decide()
	{
		if ( target == null )
			return;

		int dx = ( target.posX - posX ) >> 7;
		int keen = 3 + LevelController.laneIndex;
		int roll = PopupMenu.random.nextInt() & 15;

		if ( action == BLOCK && actionTimer > 6 )
			setAction( STAND );

		if ( action != STAND && action != WALK || height < 0 )
			return;

		if ( target.action >= PUNCH && target.action <= SPECIAL && Math.abs( dx ) < 48 && roll < keen )
		{
			setAction( BLOCK );
			velocityX = 0;
		}
		else if ( Math.abs( dx ) > 34 )
		{
			if ( roll == 0 && effect == null )
				attack( SPECIAL );
			else
				walk( dx > 0 ? 1 : -1 );
		}
		else if ( roll < keen )
			attack( ( roll & 1 ) == 0 ? PUNCH : KICK );
		else if ( action == WALK )
			setAction( STAND );
	}

	private void walk( int direction )
	{
		if ( action != WALK )
			setAction( WALK );
		velocityX = direction * 384;
	}

	private void attack( int action )
	{
		if ( action == SPECIAL && effect != null )
			return;

		setAction( action );
		if ( onKeys )
			hitsAvailable++;
	}

	private void startSpecial()
	{
		int type = specialTypes[ character ];
		effect = new SpecialEffect();

		// The spikes rise from the ground under the target; every other special leaves from the
		// hands.
		if ( type == 9 )
			effect.start( (byte) type, target.posX, 0, this );
		else
			effect.start( (byte) type, posX + ( facingRight ? 2560 : -2560 ), ( height - 30 ) << 7, this );
	}

	/**
	 * Judges this fighter's blow and special against the target, once both have moved; only
	 * while the fight runs.
	 */
	public void strike()
	{
		if ( LevelController.state != 3 || target == null || action == KO || target.action == KO )
			return;

		if ( action >= PUNCH && action <= SPECIAL && actionTimer == hitFrames[ action - PUNCH ] )
		{
			int reach = action == PUNCH ? 30 : action == KICK ? 40 : specialReach[ character ];

			if ( Math.abs( target.posX - posX ) >> 7 < reach && Math.abs( target.height - height ) < 40 )
			{
				if ( action == SPECIAL )
				{
					int[] special = SpecialEffect.effectTable[ specialTypes[ character ] ];
					target.takeHit( this, special[ 11 ], special[ 13 ] != 0, 1, 4 );
				}
				else
					target.takeHit( this, action == PUNCH ? 6 : 9, false, action - PUNCH, action == PUNCH ? 2 : 4 );
			}
		}

		// The special hits once, while its table's hit frames run: columns 0 to 3 are its box
		// around its position (mirrored when facing left), 11 the damage and 13 a knockdown.
		if ( effect != null && effect.hitActive && effect.data == 0 )
		{
			int[] box = SpecialEffect.effectTable[ effect.type ];
			int ex = effect.posX >> 7;
			int ey = effect.posY >> 7;
			int left = ex + ( effect.facingRight ? box[ 0 ] : -box[ 2 ] );
			int right = ex + ( effect.facingRight ? box[ 2 ] : -box[ 0 ] );
			int tx = target.posX >> 7;

			if ( tx + 12 > left && tx - 12 < right && ey + box[ 1 ] < target.height && ey + box[ 3 ] > target.height - 60 )
			{
				effect.data = 1;
				target.takeHit( this, box[ 11 ], box[ 13 ] != 0, 1, 4 );
			}
		}
	}

	/**
	 * A blow from the other fighter. Blocking while facing it takes a quarter of the damage and
	 * no stagger.
	 */
	private void takeHit( Actor from, int damage, boolean knockDown, int spark, int sound )
	{
		boolean blocked = action == BLOCK && facingRight == ( from.posX > posX );

		if ( blocked )
		{
			damage /= 4;
			spark = 2;
			sound = 3;
		}
		else
		{
			from.hitCounter = action == HURT || action == DOWN ? from.hitCounter + 1 : 1;
			hitCounter = 0;

			if ( from.onKeys )
			{
				hitsMade++;
				PopupMenu.lastScore += damage;
				if ( from.hitCounter > bestCombo )
					bestCombo = from.hitCounter;
			}

			setAction( knockDown ? DOWN : HURT );
		}

		hp -= damage;
		velocityX = from.facingRight ? 640 : -640;

		LevelController.addEffect( ( posX + from.posX ) >> 8, posY + height + Camera.offsetY - 40, spark, damage );

		if ( onKeys )
			GameCanvas.vibrate( 100 );

		if ( hp > 0 )
		{
			GameCanvas.playSound( sound );
			return;
		}

		setAction( KO );
		GameCanvas.playSound( 1 );

		// Knocking out the bonus lane's character 5 wins the lane at once.
		from.wins += character == 5 ? 2 : 1;
		LevelController.victory = from.onKeys;
		roundsPlayed++;
		if ( from.onKeys )
			roundsWon++;

		LevelController.requestState( 4 );
	}

	/**
	 * Works out the stage x that the camera reads and the sprite of the current action.
	 */
	public void prePaint( Graphics g )
	{
		screenX = (short) ( posX >> 7 );

		int pose = action <= SPECIAL ? action : action == HURT ? 7 : action == DOWN ? 8 : action == KO ? 9 : 10;
		sprite = poses[ character ][ pose * 2 + ( actionTimer >> 1 & 1 ) ];
	}

	/**
	 * Draws the fighter, its special, and its energy bar on the scoreboard: the hero's on the
	 * left, the opponent's mirrored on the right.
	 */
	public void paint( Graphics g )
	{
		GfxManager.drawSprite( sprite, screenX + 88 + Camera.offsetX, posY + height + Camera.offsetY, palette, facingRight ? 0 : 2 );

		if ( effect != null )
			effect.render( g );

		int face = 40 + character;
		int faceWidth = GfxManager.frameWidths[ GfxManager.spriteDefs[ face ][ 0 ] ][ 0 ];
		int width = 44 * Math.max( hp, 0 ) / LevelController.hpByClass[ character ];

		GfxManager.drawSprite( 38, onKeys ? 0 : 176 - GfxManager.spriteDefs[ 38 ][ 3 ], 0, 0, onKeys ? 0 : 2 );
		GfxManager.drawSprite( face, onKeys ? 3 : 173 - faceWidth, 3, palette, onKeys ? 0 : 2 );

		g.setColor( 96, 0, 0 );
		g.fillRect( onKeys ? 30 : 102, 6, 44, 6 );
		g.setColor( 255, 220, 0 );
		g.fillRect( onKeys ? 30 : 146 - width, 6, width, 6 );
	}

	public void release()
	{
		effect = null;
		target = null;
	}
}
