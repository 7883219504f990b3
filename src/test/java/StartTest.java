/*
 * Starts the game, checks the carousel is active and that frames keep advancing, then paints once.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
	@Test
	public void startsOnTheLanguageMenuWithTheLoopRunning()
	{
		Game.start();

		assertTrue( Carousel.active );
		int frame = Main.ms_iFrame;
		Game.waitFor( "frames", () -> Main.ms_iFrame > frame + 5 );
		Game.paint();
	}
}
