import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * This Canvas instance provides the application graphical renderer and
 * handles inputs of the game.
 */
public final class GameCanvas extends FullCanvas implements PlayerListener
{
	/**
	 * Whether the current mode gets painted.
	 */
	public static boolean inMenu = false;

	/**
	 * The running canvas instance.
	 */
	public static GameCanvas instance = null;

	/**
	 * Holds indices for getGameAction().
	 */
	public static final long[] gameActionBits = new long[ 2 ];

	/**
	 * Holds indices for getKeyCode().
	 */
	public static final long[] keyCodeBits = new long[ 4 ];

	/**
	 * Holds bits for soft keys: 0 means left soft key, 1 means right soft key.
	 */
	public static boolean[] softKeyPressed = new boolean[ 5 ];

	/**
	 * Sprite ids for the soft button icons.
	 */
	public static final byte[] spriteIds = { 0, 26, 27, 28, 29 };

	/**
	 * The selected spriteIds indices for left and right buttons respectively.
	 */
	public static byte leftIndex = 0, rightIndex = 0;

	/**
	 * Indicates whether the sound is enabled or not.
	 */
	public static boolean soundOn = false;

	/**
	 * The current volume level (index into volumeLevels).
	 */
	public static int volumeIndex = 3;

	/**
	 * Available volume levels.
	 */
	public static final byte[] volumeLevels = { 0, 30, 60, 100 };

	/**
	 * Indicates whether the handset can vibrate.
	 */
	public static boolean canVibrate = true;

	/**
	 * Indicates whether the vibration mode is enabled.
	 */
	public static boolean vibrateEnabled = true;

	/**
	 * Frame count.
	 */
	public static int frameCounter;

	/**
	 * Creates the canvas and loads graphics and sounds.
	 */
	public GameCanvas()
	{
		// enables full screen
		instance = this;
		setFullScreenMode( true );

		// force load the necessary graphics
		GfxManager.init();

		// load the sounds
		loadSounds();
	}

	/**
	 * Renders all kinds of stuffs.
	 *
	 * @param g Graphics instance used to perform rendering.
	 */
	public final void paint( Graphics g )
	{
		GfxManager.setGraphics( g );

		if ( Main.currentMode != null )
		{
			if ( GfxManager.progressEnabled )
			{
				// draw background
				if ( frameCounter == 0 )
				{
					g.setColor( 0 );
					g.fillRect( 0, 84, 176, 41 );

					g.setColor( 255, 105, 30 );
					g.fillRect( 0, 83, 176, 1 );
					g.fillRect( 0, 123, 176, 1 );

					GfxManager.drawText( g, 0, Main.strings[ 80 ], 88, 102, 0, 9 );
				}

				// draw white out-border
				g.setColor( 255, 255, 255 );
				g.fillRect( 42, 104, 92, 8 );

				// draw black in-border
				g.setColor( 0 );
				g.fillRect( 43, 105, 90, 6 );

				// draw progress bar
				g.setColor( 255, 105, 30 );
				if ( GfxManager.progressCurrent > 0 && GfxManager.progressTotal > 0 )
					g.fillRect( 44, 106, 88 * GfxManager.progressCurrent / GfxManager.progressTotal, 4 );

				++frameCounter;

				// not renderering game stuffs
				return;
			}

			if ( inMenu )
				Main.currentMode.paint( g );

			// draw soft buttons
			{
				// draw left button
				if ( leftIndex != 0 )
					GfxManager.drawSprite( spriteIds[ leftIndex ], 0, 208 - GfxManager.spriteDefs[ spriteIds[ leftIndex ] ][ 4 ], 0, 0 );

				// draw right button
				if ( rightIndex != 0 )
					GfxManager.drawSprite( spriteIds[ rightIndex ], 176 - GfxManager.spriteDefs[ spriteIds[ rightIndex ] ][ 3 ], 208 - GfxManager.spriteDefs[ spriteIds[ rightIndex ] ][ 4 ], 0, 0 );
			}
		}

		g.setClip( 0, 0, 176, 228 );
		g.setColor( 0 );
		// This blacks out the 20px soft-key strip below 208 on every paint, after the mode and
		// buttons are drawn.
		g.fillRect( 0, 208, 176, 20 );
	}

    /**
     * Override the key pressed method, this one is to provide quick access to
     * left and right soft keys.
     *
     * @param keyCode The virtual key code.
     */
    public final void keyPressed( int keyCode )
    {
        super.keyPressed( keyCode );

        boolean isSoftKey = false;
        int gameAction;

        // record the key bit
        if ( keyCode >= 0 )
		{
			switch ( keyCode )
			{
				// These cases are never reached, because this branch only handles non-negative
				// codes.
				case -6: // left soft
					softKeyPressed[ 0 ] = true;
					isSoftKey = true;
					break;
					
				case -7: // right soft
					softKeyPressed[ 1 ] = true;
					isSoftKey = true;
					break;
					
				default:
					// Keys are stored as bits in 64-wide words, but the int shift 1 << n only uses
					// the low 5 bits, so codes 32 apart share a bit.
					keyCodeBits[ keyCode >> 6 ] |= 1 << keyCode % 64;
					break;
			}
		}
		else
		{
			switch ( keyCode )
			{
				case -6: // left soft
					softKeyPressed[ 0 ] = true;
					isSoftKey = true;
					break;
					
				case -7: // right soft
					softKeyPressed[ 1 ] = true;
					isSoftKey = true;
					break;
					
				case -8: // key code -8
					softKeyPressed[ 2 ] = true;
					isSoftKey = true;
					break;
			}
		}

        // if key code is not a soft key, go record the corresponding game action
        if ( !isSoftKey )
        {
            gameAction = getGameAction( keyCode );
            // A soft key press records no game action, so FIRE is not set by a soft key.
            gameActionBits[ gameAction >> 6 ] |= 1 << gameAction % 64;
        }

        // notify the current mode
        try
		{
			// Key presses reach the current mode only while resources are still loading and modes
			// have been applied.
			if ( !Main.resourcesLoaded )
				if ( Main.currentMode != null && Main.modesApplied )
					Main.currentMode.handleKeys();
		}
		catch ( Exception e )
		{

		}
    }

    /**
     * Override the key released method, this one is to provide quick access to
     * left and right soft keys.
     *
     * @param keyCode The virtual key code.
     */
    public final void keyReleased( int keyCode )
    {
        super.keyReleased( keyCode );

        // clear the key bit
        if ( keyCode >= 0 || keyCode == -6 || keyCode == -7 )
		{
			switch ( keyCode )
			{
				case -7: // right soft
					softKeyPressed[ 1 ] = false;
					break;
					
				case -6: // left soft
					softKeyPressed[ 0 ] = false;
					break;
					
				default:
					// -1 - mask is the same as ~mask, so only that key's bit is cleared.
					keyCodeBits[ keyCode >> 6 ] &= -1 - ( 1 << ( keyCode % 64 ) );
					break;
			}
		}

        // This clears the game action for soft keys too, although keyPressed never set one for
        // them.
        int gameAction = getGameAction( keyCode );
        gameActionBits[ gameAction >> 6 ] &= -1 - ( 1 << ( gameAction % 64 ) );
    }

    /**
     * Clear the game action flags, usually called when we don't want the
     * program to process certain input.
     */
    public static void clearKeys()
    {
    	// clear num keys
    	for ( int i = 0; i < gameActionBits.length; ++i )
			gameActionBits[ i ] = 0;

		for ( int i = 0; i < keyCodeBits.length; ++i )
			keyCodeBits[ i ] = 0;
    }

    /**
     * Check the selected key's state and consume it if wanted.
     *
     * @param keyIndex The key index.
     * @param consume If set to true, the index will be cleared after consumed.
     *
     * @return <b>true</b> if the key is pressed.
     * <b>false</b> if the ket is not pressed.
     */
    public static final boolean consumeSoftKey( int keyIndex, boolean consume )
    {
    	boolean pressed = softKeyPressed[ keyIndex ];
    	if ( consume )
    		softKeyPressed[ keyIndex ] = false;

    	return pressed;
    }

    /**
     * Check the selected key's state and consume it if wanted.
     *
     * @param keyIndex The specified game action.
     * @param consume If set to true, the index will be cleared after consumed.
     *
     * @return <b>true</b> if the game action is active.
     * <b>false</b> if the game action is not active.
     */
    public static final boolean consumeAction( int keyIndex, boolean consume )
    {
        boolean hit = ( gameActionBits[ keyIndex >> 6 ] & ( 1 << keyIndex % 64 ) ) != 0;
        if ( consume )
			gameActionBits[ keyIndex >> 6 ] &= -1 - ( 1 << keyIndex % 64 );

        return hit;
    }

    /**
     * Check the selected keycode's state and consume it if wanted.
     *
     * @param keyIndex The specified key code.
     * @param consume If set to true, the keycode state will be cleared after
     * consumed.
     *
     * @return <b>true</b> if the keycode is active.
     * <b>false</b> if the keycode is not active.
     */
    public static final boolean consumeKey( int keyIndex, boolean consume )
    {
        boolean hit = ( keyCodeBits[ keyIndex >> 6 ] & ( 1 << keyIndex % 64 ) ) != 0;
        if ( consume )
			keyCodeBits[ keyIndex >> 6 ] &= -1 - ( 1 << keyIndex % 64 );

        return hit;
    }

	/**
	 * Called when the canvas gets hidden; nothing to do.
	 */
	public final void hideNotify()
	{

	}

	/**
	 * Asks the application to resume when the canvas is shown again.
	 */
	public final void showNotify()
	{
		Main.requestUnpause();
	}

	public static final void playSound( int idx )
	{
		if ( !soundOn )
			return;

		if ( idx == 0 )
		{
			// Sound 0 loops 9 times; every other sound plays once.
			queueSound( idx, 9 );
		}
		else
		{
			queueSound( idx, 1 );
		}
	}

	/**
	 * The path to the resources.
	 */
	public static String[] resourcePaths = { "/Story.mid", "/KO.mid", "/Punch.wav", "/Block.mid", "/Slash.wav" };

	/**
	 * sound types / lengths
	 */
	public static short[][] soundTable =
	{
		// type, byte length, unused, unused, priority (bit 0: preloaded)
		{ 3, 5696, 0, 0, 0 },
		{ 3, 230, 0, 0, 1 },
		{ 2, 5728, 0, 0, 1 },
		{ 3, 136, 0, 0, 1 },
		{ 2, 2718, 0, 0, 1 }
	};

	/**
	 * Byte array of all the sounds.
	 */
	public static byte[][] soundData;

	/**
	 * Array of players.
	 */
	public static Player[] players;

	/**
	 * Store the used streams.
	 */
	public static InputStream[] soundStreams;

	/**
	 * Load the sounds.
	 */
	private static void loadSounds()
	{
		soundData = new byte[ soundTable.length ][];
		players = new Player[ soundTable.length ];
		soundStreams = new InputStream[ players.length ];
		
		for ( int i = 0; i <  soundData.length; ++i )
		{
			try
			{
				// if is pre-buffer
				if ( ( soundTable[ i ][ 4 ] & 1 ) != 0 )
				{
					InputStream iss = instance.getClass().getResourceAsStream( resourcePaths[ i ] );
					// The sound length comes from soundTable rather than the stream. A read that
					// returns -1 would step the offset back, so the table length must match the
					// resource.
					byte[] tempData = new byte[ soundTable[ i ][ 1 ] ];

					// read the buffer
					for ( int offset = 0; offset < soundTable[ i ][ 1 ]; )
						offset += iss.read( tempData, offset, soundTable[ i ][ 1 ] - offset );

					iss.close();

					// play-back
					soundStreams[ i ] = new ByteArrayInputStream( tempData );
					
					// create the player!
					players[ i ] = Manager.createPlayer( soundStreams[ i ], soundTable[ i ][ 0 ] == 1 ? "t" : soundTable[ i ][ 0 ] == 2 ? "audio/x-wav" : "audio/midi" );

					// prefetch
					players[ i ].prefetch();
				}
				else // not a pre-buffer
				{
					// This sound is read from its resource each time it is played.
					soundData[ i ] = null;
                }
			}
			catch ( Exception e )
			{

			}
		}
	}

	/**
	 * Queue sound to play.
	 *
	 * @param idx Index of the sound in the soundData array.
	 * @param loopTimes Number of times to loop the sound.
	 */
	private static void queueSound( int idx, int loopTimes )
	{
		if ( !soundOn )
			return;

		// While a sound is playing (state 4), a request with lower priority is dropped.
		if ( playState == 4 && currentPriority > soundTable[ idx ][ 4 ] )
			return;

		if ( playState != 2 )
		{
			if ( playState != 3 )
			{
				// A request made while a sound is playing goes to state 3, so the new thread stops
				// the old player first; state 2 means a start is already pending, and further
				// requests are ignored until it resolves.
				playState = playState == 4 ? (byte) 3 : (byte) 2;
				currentPriority = (byte) soundTable[ idx ][ 4 ];
				
				// play on a separate thread
				playerThread = new SoundPlayerThread( (byte) idx, (byte) loopTimes );
				playerThread.start();
				playerThread = null;
			}
		}
	}

	/**
	 * Stops the current player.
	 */
	public static void stopMusic()
	{
		try
		{
			if ( currentPlayer != null )
				if ( currentPlayer.getState() != Player.CLOSED )
					currentPlayer.stop();
		}
		catch ( Exception e )
		{

		}
	}

	/**
	 * Stops the sound that is playing, for when the application quits.
	 */
	public static void shutdown()
	{
		stopMusic();
	}

	/**
	 * Control parameters for waiting/playing thread.
	 */
	public static SoundPlayerThread playerThread;
	public static byte playState;
	public static Player currentPlayer;
	public static VolumeControl volumeControl;
	public static byte currentPriority;

	/**
	 * Tracks the state of the current player.
	 */
	public final void playerUpdate( Player player, String event, Object eventData )
	{
		try
		{
			if ( player == currentPlayer )
			{
				// end of media
				if ( event == PlayerListener.END_OF_MEDIA || event == PlayerListener.CLOSED || event == PlayerListener.STOPPED )
				{
					currentPlayer.stop();
					// State 1 ends the wait in SoundPlayerThread.run and lets the next queued
					// sound start.
					playState = 1; // done
				}
				else if ( event == PlayerListener.STARTED )
				{
					// started playing
					playState = 4;
				}
			}
		}
		catch ( Exception e )
		{

		}
	}

	public static void vibrate( int duration )
	{
		try
		{
			if ( vibrateEnabled && canVibrate )
			{
				DeviceControl.startVibra( 50, duration );
			}
		}
		catch ( Exception e )
		{

		}
	}
}
