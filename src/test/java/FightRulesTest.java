/*
 * Checks Actor's and Camera's fight rules directly on fighters spawned without a stage: blocking,
 * reach and height, knockouts, the bonus character, the special, pose sprite ids and stage bounds.
 * Each test gets a fresh hero and opponent. LevelController.state is forced to 3, the running
 * fight, so that strike acts. blow sets an attack's timer straight to its hit frame, so one strike
 * call judges it without running update's frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class FightRulesTest
{
	Actor hero;
	Actor opponent;

	@BeforeClass
	public static void start()
	{
		Game.startInEnglish();
	}

	/**
	 * The hero (character 0) at the stage centre facing right, the opponent 20 px to its right,
	 * as a running fight has them.
	 */
	@Before
	public void fighters()
	{
		// Clearing pendingChange lets a test tell that a knockout asked for the next state.
		LevelController.state = 3;
		LevelController.pendingChange = false;
		hero = new Actor();
		// Slot -1 makes the hero play from the keys. A null target leaves it without a target
		// until the opponent's spawn links the two both ways.
		hero.spawn( 0, (short) 180, 0, null, -1, true );
		opponent = spawn( 3 );
	}

	private Actor spawn( int character )
	{
		Actor a = new Actor();
		// 2560 is 20 px in 1/128 px, inside the punch reach of 30 px; the opponent starts facing
		// left, toward the hero.
		a.spawn( 2560, (short) 180, character, hero, 0, false );
		return a;
	}

	private static void blow( Actor from, int action )
	{
		from.setAction( action );
		from.actionTimer = Actor.hitFrames[ action - Actor.PUNCH ];
		from.strike();
	}

	@Test
	public void aBlockedBlowCostsLessAndOnlyWhenFacingIt()
	{
		blow( opponent, Actor.PUNCH );
		// The open punch costs the full 6 and staggers the hero into HURT.
		int open = 120 - hero.hp;
		assertEquals( Actor.HURT, hero.action );

		hero.hp = 120;
		hero.setAction( Actor.BLOCK );
		blow( opponent, Actor.PUNCH );
		int blocked = 120 - hero.hp;
		// Blocked damage is 6 / 4 = 1 in integer division, and the hero stays in BLOCK.
		assertTrue( blocked > 0 && blocked < open );
		assertEquals( Actor.BLOCK, hero.action );

		hero.hp = 120;
		// The opponent is to the right, so a hero facing left is not guarding against it and takes
		// the full damage.
		hero.facingRight = false;
		blow( opponent, Actor.PUNCH );
		assertEquals( open, 120 - hero.hp );
	}

	@Test
	public void aBlowMissesOutOfReachOrHighInTheAir()
	{
		// 35 px is past the punch reach of 30 but inside the kick reach of 40.
		opponent.posX = 35 << 7;
		blow( hero, Actor.PUNCH );
		assertEquals( 120, opponent.hp );
		blow( hero, Actor.KICK );
		assertEquals( 120 - 9, opponent.hp );

		opponent.posX = 20 << 7;
		// 45 px above the ground is outside the 40 px height window, so even a kick in reach
		// misses.
		opponent.height = -45;
		blow( hero, Actor.KICK );
		assertEquals( 120 - 9, opponent.hp );
	}

	@Test
	public void aKnockoutCountsOneWinAndEndsTheRound()
	{
		int rounds = Actor.roundsPlayed;
		// A 6 damage punch takes 5 hp to -1, a knockout, which asks for state 4.
		opponent.hp = 5;
		blow( hero, Actor.PUNCH );

		assertEquals( Actor.KO, opponent.action );
		assertEquals( 1, hero.wins );
		assertTrue( LevelController.victory );
		assertTrue( LevelController.pendingChange );
		assertEquals( 4, LevelController.pendingState );
		assertEquals( rounds + 1, Actor.roundsPlayed );

		// strike returns once the target is KO, so a second punch leaves hp at -1.
		blow( hero, Actor.PUNCH );
		assertEquals( -1, opponent.hp );
	}

	@Test
	public void knockingOutTheBonusCharacterWinsTheLane()
	{
		// One punch is expected to knock character 5 out, and that adds two wins at once.
		opponent = spawn( 5 );
		blow( hero, Actor.PUNCH );
		assertEquals( 2, hero.wins );
	}

	@Test
	public void aSpecialHitsOnceAndKnocksDown()
	{
		hero = new Actor();
		// Character 3's special is SpecialEffect type 10 with a specialReach of 0, so only the
		// effect itself can hit. The 40 frames let it start on frame 3, run through its hit frames
		// and end.
		hero.spawn( 0, (short) 180, 3, null, -1, true );
		opponent = spawn( 0 );
		hero.setAction( Actor.SPECIAL );
		for ( int frame = 0; frame < 40; frame++ )
		{
			hero.update( frame );
			hero.strike();
		}
		assertNull( hero.effect );
		// effect.data stops a second hit, so the damage is taken once from column 11 of row 10,
		// and column 13 knocks the target DOWN.
		assertEquals( 120 - SpecialEffect.effectTable[ 10 ][ 11 ], opponent.hp );
		assertEquals( Actor.DOWN, opponent.action );
	}

	@Test
	public void everyPoseIsASpriteOfItsCharactersSheets()
	{
		// Each pose's sheet, column 0 of its sprite def, must appear from entry 1 onwards in the
		// character's sprite group; a character with no group is skipped.
		for ( int character = 0; character < Actor.poses.length; character++ )
		{
			short[] sheets = LevelController.spriteGroups[ character ];
			for ( int i = 0; sheets != null && i < Actor.poses[ character ].length; i++ )
			{
				short[] def = GfxManager.spriteDefs[ Actor.poses[ character ][ i ] ];
				assertNotNull( def );
				int k = 1;
				while ( k < sheets.length && sheets[ k ] != def[ 0 ] )
					k++;
				assertTrue( "pose " + i + " of character " + character, k < sheets.length );
			}
		}
	}

	@Test
	public void theStageKeepsFightersInsideItsBoundsFacingEachOther()
	{
		// 14848 and 1920 are 116 px and 15 px in 1/128 px. After clamping, the hero on the right
		// bound faces left toward the opponent on the left bound.
		LevelController.stageMaxX = 14848;
		LevelController.stageMinX = 1920;
		Camera stage = new Camera();
		stage.addActor( hero, (byte) 0 );
		stage.addActor( opponent, (byte) 0 );
		hero.posX = 20000;
		opponent.posX = -3000;

		stage.lateUpdate();
		assertEquals( 14848, hero.posX );
		assertEquals( 1920, opponent.posX );
		assertFalse( hero.facingRight );
		assertTrue( opponent.facingRight );
	}
}
