/*
 * Plays whole rounds through the running MIDlet with key presses: a won round leading to the next
 * one, the pause menu, a lost lane and its retry, giving up after a bonus lane, and the
 * single-fight and survival modes. Rounds are shortened by setting hp directly. The opponent's
 * random rule is seeded through Game.fight. Progress is followed by waiting on LevelController's
 * state, not on time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class FightTest
{
	@BeforeClass
	public static void start()
	{
		Game.startInEnglish();
	}

	@Test
	public void aRoundWonOnKeysShowsTheResultThenTheNextRound()
	{
		Game.play( 0 );
		Actor opponent = LevelController.enemies[ 0 ];
		assertEquals( 0, LevelController.mode );
		assertEquals( 0, LevelController.hero.character );
		// With 6 hp, the first punch that lands ends the round.
		opponent.hp = 6;

		Game.punchUntilKnockout();
		assertTrue( LevelController.victory );
		assertEquals( 1, LevelController.hero.wins );
		assertEquals( Actor.KO, opponent.action );
		assertTrue( Actor.hitsMade > 0 && PopupMenu.lastScore > 0 );
		Game.paint();

		// The same opponent object comes back for round 2 with its class hp restored.
		Game.waitFor( "the next round", () -> LevelController.state == 2 && LevelController.round == 2 );
		assertSame( opponent, LevelController.enemies[ 0 ] );
		assertEquals( LevelController.hpByClass[ opponent.character ], opponent.hp );
		Game.paint();
	}

	@Test
	public void pauseResumesSwitchesSoundAndQuits()
	{
		Game.play( 0 );
		Game.press( Game.SOFT_RIGHT );
		// The pause is state 9 with the overlay up; fire leaves it for the fight, state 3.
		Game.waitFor( "the pause", () -> LevelController.state == 9 && LevelController.showingOverlay );
		Game.paint();
		Game.press( Game.FIRE );
		Game.waitFor( "the fight again", () -> LevelController.state == 3 && !LevelController.showingOverlay );

		Game.press( Game.SOFT_RIGHT );
		Game.waitFor( "the pause", () -> LevelController.state == 9 );
		// Sound was switched off during setup, so on the pause menu's second row each right press
		// flips it.
		Game.press( Game.DOWN );
		Game.press( Game.RIGHT );
		assertTrue( GameCanvas.soundOn );
		Game.press( Game.RIGHT );
		assertFalse( GameCanvas.soundOn );
		// Row 2 of the pause menu quits to the main menu, state 3.
		Game.choose( 2, Game.DOWN );
		Game.waitForMenu( "the main menu", 3 );
	}

	@Test
	public void aLostLaneOffersARetryThatReplaysIt()
	{
		Game.play( 0 );
		Actor opponent = LevelController.enemies[ 0 ];
		for ( int round = 1; round <= 2; round++ )
		{
			Game.fight();
			// With 1 hp, the hero falls to the opponent's first blow that lands. Two lost rounds
			// give the opponent 2 wins and bring up the retry menu, state 8.
			LevelController.hero.hp = 1;
			Game.waitFor( "a knockout", () -> LevelController.state == 4 );
			assertFalse( LevelController.victory );
		}
		Game.waitFor( "the retry menu", () -> LevelController.state == 8 );
		assertEquals( 2, opponent.wins );
		Game.paint();

		int lane = LevelController.laneIndex;
		int retries = Actor.retries;
		// Fire retries the lane: the same laneIndex, a new opponent with 0 wins, and one more in
		// Actor.retries.
		Game.press( Game.FIRE );
		Game.fight();
		assertEquals( lane, LevelController.laneIndex );
		assertEquals( retries + 1, Actor.retries );
		assertNotSame( opponent, LevelController.enemies[ 0 ] );
		assertEquals( 0, LevelController.enemies[ 0 ].wins );
	}

	@Test
	public void givingUpAfterALostBonusLaneEndsTheGame()
	{
		LevelController.mode = 0;
		// This LevelController opens on a bonus lane, as the assert below checks.
		Game.startMode( new LevelController( 1, 0 ) );
		Game.fight();
		assertTrue( LevelController.isBonusLane() );
		LevelController.hero.hp = 1;
		Game.waitFor( "the retry menu", () -> LevelController.state == 8 );

		// Row 1 of the retry menu gives up; after a bonus lane this leads to game over, state 12,
		// and then the main menu.
		Game.choose( 1, Game.DOWN );
		Game.waitForMenu( "game over", 12 );
		Game.paint();
		Game.waitFor( "the main menu", () -> PopupMenu.currentState == 3 );
	}

	@Test
	public void aSingleFightIsOneRoundAndSurvivalCarriesTheHeroOnUntilALoss()
	{
		Game.play( 1 );
		assertEquals( 1, LevelController.mode );
		// In single fight mode, one won round is enough to go back to the main menu.
		LevelController.enemies[ 0 ].hp = 1;
		Game.punchUntilKnockout();
		Game.waitForMenu( "the main menu", 3 );

		Game.play( 2 );
		assertEquals( 2, LevelController.mode );
		assertEquals( 2, LevelController.hero.character );
		// In survival the hero's hp carries over: on a later lane spawn gives the hero savedHp
		// instead of the class hp.
		LevelController.hero.hp = 40;
		LevelController.enemies[ 0 ].hp = 1;
		Game.punchUntilKnockout();
		int hp = LevelController.hero.hp;

		Game.fight();
		// lastLane 1 and laneIndex 2 show that the run moved on to a lane that is not a bonus
		// lane.
		assertEquals( 1, LevelController.lastLane );
		assertEquals( 2, LevelController.laneIndex );
		assertFalse( LevelController.isBonusLane() );
		assertEquals( hp, LevelController.hero.hp );

		// One loss ends survival, back at the main menu with victory false.
		LevelController.hero.hp = 1;
		Game.waitForMenu( "the main menu", 3 );
		assertFalse( LevelController.victory );
	}
}
