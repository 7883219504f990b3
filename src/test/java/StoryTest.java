/*
 * Plays the story's closing lanes with one English game started for the whole class. Each test
 * wins a lane by setting the opponent's hp to 1 and punching until knockout. It then steps through
 * the dialogue with FIRE and waits for the expected menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StoryTest
{
	@BeforeClass
	public static void start()
	{
		Game.startInEnglish();
		// Set before any test builds a LevelController, since both tests share this static state.
		LevelController.mode = 0;
	}

	/**
	 * Wins the lane's two rounds, the opponent being left one punch of hp each time.
	 */
	private static void winLane()
	{
		for ( int round = 0; round < 2; round++ )
		{
			Game.fight();
			// Set after fight() starts the round, so one landed punch ends it.
			LevelController.enemies[ 0 ].hp = 1;
			Game.punchUntilKnockout();
		}
	}

	private static void readDialogue()
	{
		Game.waitFor( "the dialogue", () -> LevelController.state == 7 );
		Game.paint();
		// Also stops once the mode leaves LevelController, so the loop cannot spin after FIRE
		// changes screens.
		while ( Main.currentMode instanceof LevelController && LevelController.state == 7 )
			Game.press( Game.FIRE );
	}

	@Test
	public void afterTheThirdLaneTheDialogueLeadsToTheMainMenu()
	{
		Game.startMode( new LevelController( 2, 0 ) );
		winLane();
		readDialogue();
		Game.waitForMenu( "the main menu", 3 );
		assertEquals( 0, PopupMenu.partnerCount );
	}

	@Test
	public void theLastLaneEndsWithTheFinalRoundAndTheStatistics()
	{
		// Read before the lane because roundsWon carries over from earlier play. The statistics
		// row should show this value plus three.
		int won = Actor.roundsWon;
		Game.startMode( new LevelController( 5, 0 ) );
		winLane();
		Game.waitFor( "the ending", () -> LevelController.state == 6 );
		assertEquals( Actor.DEFEATED, LevelController.enemies[ 0 ].action );
		readDialogue();

		Game.fight();
		assertTrue( LevelController.finalRound );
		assertEquals( 1, LevelController.hero.wins );
		LevelController.enemies[ 0 ].hp = 1;
		Game.punchUntilKnockout();

		Game.waitForMenu( "the statistics", 9 );
		assertEquals( ( won + 3 ) + "/0", PopupMenu.statRows[ 2 ][ 1 ] );
		// Paints 80 frames first, so the FIRE press reaches the statistics screen after these
		// frames have run.
		for ( int i = 0; i < 80; i++ )
			Game.paint();
		Game.press( Game.FIRE );
		assertEquals( 12, PopupMenu.currentState );
	}
}
