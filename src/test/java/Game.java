import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in this JVM through MicroEmulator's Headless and drives it as a player
 * would, with key presses sent to the canvas. Headless paints nothing, so a test that needs a
 * frame drawn paints one itself.
 */
final class Game
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/**
	 * Starts the MIDlet once; it opens on the language menu.
	 */
	static void start()
	{
		if ( GameCanvas.instance == null )
			Headless.main( new String[] { "--appclassloader", "system", "Main" } );
		waitForMenu( "the language menu", 2 );
	}

	/**
	 * Starts the MIDlet and picks English with sound off, up to the main menu taking keys.
	 */
	static void startInEnglish()
	{
		start();
		press( FIRE );
		waitFor( "the sound question", () -> PopupMenu.currentState == 15 );
		press( DOWN );
		press( FIRE );
		waitFor( "the main menu", () -> PopupMenu.currentState == 3 && GameCanvas.leftIndex == 1 );
	}

	/**
	 * Switches to a mode as the game does, and waits until it has entered.
	 */
	static void startMode( GameMode mode )
	{
		Main.StartMode( mode );
		waitFor( "the new mode", () -> Main.modesApplied && Main.currentMode == mode );
	}

	/**
	 * Waits until the game has switched to a menu in the given state, one that takes keys.
	 */
	static void waitForMenu( String what, int state )
	{
		waitFor( what, () -> Main.modesApplied && Main.currentMode instanceof PopupMenu && PopupMenu.currentState == state );
	}

	/**
	 * Opens the main menu afresh and waits for its intro to end.
	 */
	static void mainMenu()
	{
		startMode( new PopupMenu( 3 ) );
		waitFor( "the main menu", () -> PopupMenu.currentState == 3 && GameCanvas.leftIndex == 1 );
	}

	/**
	 * Moves the current menu down to the given row and chooses it.
	 */
	static void choose( int row, int key )
	{
		while ( Carousel.selected != row )
			press( key );
		press( FIRE );
	}

	/**
	 * Play, then the given entry of the play menu (0 story, 1 single fight, 2 survival); the story
	 * goes on to the first fighter. Waits for the first round to start and seeds the opponent.
	 */
	static void play( int entry )
	{
		mainMenu();
		choose( 0, RIGHT );
		waitFor( "the play menu", () -> PopupMenu.currentState == 4 );
		choose( entry, DOWN );
		if ( entry == 0 )
		{
			waitFor( "the fighters", () -> PopupMenu.currentState == 16 );
			choose( 0, DOWN );
		}
		fight();
	}

	/**
	 * Waits for the round to start and seeds the opponent's rule.
	 */
	static void fight()
	{
		waitFor( "a round", () -> Main.modesApplied && Main.currentMode instanceof LevelController && LevelController.state == 3 );
		PopupMenu.random.setSeed( 7 );
	}

	/**
	 * Walks the hero up to the opponent and punches until the round ends.
	 */
	static void punchUntilKnockout()
	{
		long end = System.currentTimeMillis() + 60000;
		while ( LevelController.state == 3 && System.currentTimeMillis() < end )
		{
			hold( LevelController.enemies[ 0 ].posX > LevelController.hero.posX ? RIGHT : LEFT, 90 );
			press( FIRE );
		}
		waitFor( "the result screen", () -> LevelController.state == 4 );
	}

	/**
	 * A key held for about two frames, so that the game loop sees it as well as the key handler.
	 */
	static void press( int key )
	{
		hold( key, 170 );
	}

	static void hold( int key, long ms )
	{
		GameCanvas.instance.keyPressed( key );
		sleep( ms );
		GameCanvas.instance.keyReleased( key );
		sleep( 20 );
	}

	static void waitFor( String what, BooleanSupplier condition )
	{
		long end = System.currentTimeMillis() + 60000;
		while ( !condition.getAsBoolean() )
		{
			if ( System.currentTimeMillis() > end )
				throw new AssertionError( "timed out waiting for " + what );
			sleep( 20 );
		}
	}

	/**
	 * Paints the current mode as the canvas would and returns the frame.
	 */
	static Image paint()
	{
		Image screen = Image.createImage( 176, 228 );
		GameCanvas.instance.paint( screen.getGraphics() );
		return screen;
	}

	static void sleep( long ms )
	{
		try
		{
			Thread.sleep( ms );
		}
		catch ( InterruptedException e )
		{
			throw new AssertionError( e );
		}
	}
}
