/*
 * Picks the second language on the opening menu and checks that its string table loaded whole. It
 * then turns sound off and follows the intro, state 0, to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LanguageTest
{
	@Test
	public void pickingALanguageLoadsItsTableThenAsksForSoundThenShowsTheMainMenu()
	{
		Game.start();
		// RIGHT moves to the second language, index 1.
		Game.press( Game.RIGHT );
		Game.press( Game.FIRE );

		Game.waitFor( "the sound question", () -> PopupMenu.currentState == 15 );
		assertEquals( 1, PopupMenu.languageIndex );
		assertEquals( 115, Main.strings.length );
		assertEquals( "JUGAR", Main.strings[ 81 ] );

		Game.press( Game.DOWN );
		Game.press( Game.FIRE );
		assertFalse( GameCanvas.soundOn );
		assertEquals( 0, PopupMenu.currentState );
		Game.paint();

		Game.waitFor( "the main menu", () -> PopupMenu.currentState == 3 && GameCanvas.leftIndex == 1 );
		Game.paint();
	}
}
