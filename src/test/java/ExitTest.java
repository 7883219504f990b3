/*
 * Drives the running MIDlet from the main menu to its exit question and answers it, checking that
 * Main.ms_Main is cleared once the MIDlet has ended.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest
{
	@Test
	public void theRightSoftKeyAndExitAskThenExitEndsTheMidlet()
	{
		Game.startInEnglish();
		// The first right soft key opens the exit question, state 8; a second press backs out of
		// it to the main menu.
		Game.press( Game.SOFT_RIGHT );
		assertEquals( 8, PopupMenu.currentState );
		Game.press( Game.SOFT_RIGHT );
		Game.waitFor( "the main menu", () -> PopupMenu.currentState == 3 && GameCanvas.leftIndex == 1 );

		Game.choose( 3, Game.RIGHT );
		Game.waitFor( "the exit question", () -> PopupMenu.currentState == 8 );
		assertEquals( 1, Carousel.selected );
		Game.paint();

		Game.choose( 0, Game.UP );
		assertNull( Main.ms_Main );
	}
}
