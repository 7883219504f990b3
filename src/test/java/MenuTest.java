/*
 * Walks the extras and options menus with keys: the help pages and credits under extras, and the
 * language, sound and vibration switches under options. The MIDlet is started once for the class,
 * so each test reopens the main menu first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest
{
	@BeforeClass
	public static void start()
	{
		Game.startInEnglish();
	}

	@Test
	public void extrasPagesThroughHelpAndCreditsAndBack()
	{
		Game.mainMenu();
		Game.choose( 1, Game.RIGHT );
		Game.waitFor( "extras", () -> PopupMenu.currentState == 5 );

		Game.choose( 0, Game.DOWN );
		Game.waitFor( "help", () -> PopupMenu.currentState == 13 );
		// Help has eight pages; fire turns each one, and fire on the eighth returns to extras,
		// state 5.
		for ( int page = 0; page < 8; page++ )
		{
			assertEquals( 13, PopupMenu.currentState );
			assertEquals( page, PopupMenu.pageIndex );
			Game.paint();
			Game.press( Game.FIRE );
		}
		assertEquals( 5, PopupMenu.currentState );

		Game.choose( 1, Game.DOWN );
		Game.waitFor( "credits", () -> PopupMenu.currentState == 14 );
		Game.paint();
		// Credits have two pages, and fire after the second returns to extras.
		Game.press( Game.FIRE );
		assertEquals( 1, PopupMenu.pageIndex );
		Game.paint();
		Game.press( Game.FIRE );
		assertEquals( 5, PopupMenu.currentState );

		// The right soft key backs out of extras to the main menu.
		Game.press( Game.SOFT_RIGHT );
		assertEquals( 3, PopupMenu.currentState );
	}

	@Test
	public void optionsSwitchLanguageSoundAndVibration()
	{
		Game.mainMenu();
		Game.choose( 2, Game.RIGHT );
		Game.waitFor( "options", () -> PopupMenu.currentState == 6 );

		Game.choose( 0, Game.DOWN );
		Game.waitFor( "languages", () -> PopupMenu.currentState == 7 );
		// Row 1 picks the second language, whose table holds its own text in row 85.
		Game.choose( 1, Game.DOWN );
		Game.waitFor( "options again", () -> PopupMenu.currentState == 6 );
		assertEquals( "OPCIONES", Main.strings[ 85 ] );

		Game.press( Game.DOWN );
		assertFalse( GameCanvas.soundOn );
		Game.press( Game.RIGHT );
		assertTrue( GameCanvas.soundOn );
		Game.press( Game.RIGHT );
		assertFalse( GameCanvas.soundOn );

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard output is captured to read the vibration that is played when vibration is
		// switched back on. It is restored in the finally block, even if an assert fails.
		System.setOut( new PrintStream( printed, true ) );
		try
		{
			Game.press( Game.DOWN );
			Game.press( Game.RIGHT );
			assertFalse( GameCanvas.canVibrate );
			Game.press( Game.RIGHT );
			assertTrue( GameCanvas.canVibrate );
		}
		finally
		{
			System.setOut( out );
		}
		assertEquals( "vibra: frequency 50, 100 ms", printed.toString().trim() );

		// Without a vibrator the sound row still shows sound off, so one press turns it on.
		GameCanvas.vibrateEnabled = false;
		Game.startMode( new PopupMenu( 6 ) );
		Game.press( Game.DOWN );
		Game.press( Game.RIGHT );
		assertTrue( GameCanvas.soundOn );
	}
}
