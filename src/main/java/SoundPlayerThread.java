import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayerThread extends Thread
{
	public byte soundIndex;
	public byte loopCount;
	public ByteArrayInputStream dataStream;
	
	public SoundPlayerThread( byte soundIndex, byte loopCount )
	{
		this.soundIndex = soundIndex;
		this.loopCount = loopCount;
	}
	
	public final void run()
	{
		if ( GameCanvas.playState == 3 )
		{
			// Waiting on state 1 depends on playerUpdate reporting a stop; if the listener never
			// fires, this thread spins here.
			GameCanvas.stopMusic();
			
			// wait for this
			while ( GameCanvas.playState != 1 )
			{
				Thread.yield();
			}
		}
		
		playSound( soundIndex, loopCount );

		try
		{
			// close the data stream
			if ( dataStream != null )
				dataStream.close();
		}
		catch ( Exception e )
		{
			
		}
	}
	
	/**
	 * Play the requested voice on the available channel.
	 *
	 * @param idx Index of the sound in the soundData array.
	 * @param loopTimes Number of times to loop the sound.
	 */
	private void playSound( byte idx, byte loopTimes )
	{
		// get out if sound is off
		if ( !GameCanvas.soundOn )
			return;

		try
		{
			// determine whether we have to load the sound
			switch ( GameCanvas.soundTable[ idx ][ 0 ] )
			{
				case 1:
				case 2: // wav
				case 3: // midi
					// try to load the buffer if necessary
					loadSound( idx );
					break;

			}

			// try to play
			switch ( GameCanvas.soundTable[ idx ][ 0 ] )
			{
				case 1:
					startPlayer( idx, loopTimes, "t" );
					break;

				case 2: // wav
					startPlayer( idx, loopTimes, "audio/x-wav" );
					break;

				case 3: // midi
					startPlayer( idx, loopTimes, "audio/midi" );
					break;
			}
		}
		catch ( Exception e )
		{

		}
	}

	/**
	 * Load one of the player sound data.
	 *
	 * @param idx Index of the sound to be loaded.
	 *
	 * @return <b>true</b> if the sound buffer has been successfully loaded.
	 * <b>false</b> if failed to load the sound buffer.
	 */
	private boolean loadSound( int idx )
	{
		boolean result = true;
		
		try
		{
			// not preloaded
			if ( ( GameCanvas.soundTable[ idx ][ 4 ] & 1 ) == 0 )
			{
				// load sound to buffer
				byte[] tempData = new byte[ GameCanvas.soundTable[ idx ][ 1 ] ];
				InputStream iss = GameCanvas.instance.getClass().getResourceAsStream( GameCanvas.resourcePaths[ idx ] );
				
				// read the buffer
				for ( int offset = 0; offset < GameCanvas.soundTable[ idx ][ 1 ]; )
                    offset += iss.read( tempData, offset, GameCanvas.soundTable[ idx ][ 1 ] - offset );

				iss.close();
				
				// play-back
				dataStream = new ByteArrayInputStream( tempData );
			}
		}
		catch ( Exception e )
		{
			result = false;
			
		}
		
		return result;
	}

	/**
	 * Wrap up the required code to play the sound.
	 *
	 * @param idx Index of the loaded sound data
	 * @param loopTimes Number of times to loop the sound.
	 * @param type Mime type of the requested sound.
	 *
	 * @return <b>true</b> if succeeded to start the player.
	 * <b>false</b> if failed to start the player.
	 */
	private boolean startPlayer( int idx, int loopTimes, String type )
	{
		boolean result = true;
		
		try
		{
			// pre-buffer
			if ( ( GameCanvas.soundTable[ idx ][ 4 ] & 1 ) != 0 )
				GameCanvas.currentPlayer = GameCanvas.players[ idx ];
			else
				GameCanvas.currentPlayer = Manager.createPlayer( dataStream, type );

			GameCanvas.currentPlayer.realize();

			// set the volume level before start
			GameCanvas.volumeControl = ( VolumeControl ) GameCanvas.currentPlayer.getControl( "VolumeControl" );
			GameCanvas.volumeControl.setLevel( GameCanvas.volumeLevels[ GameCanvas.volumeIndex ] );

			// set loop count
			GameCanvas.currentPlayer.setLoopCount( loopTimes );
			
			// attempt to listen to the player
			GameCanvas.currentPlayer.addPlayerListener( GameCanvas.instance );

			// play the sound
			GameCanvas.currentPlayer.start();

			// expecting it
			GameCanvas.playState = 4;
		}
		catch ( Exception e )
		{
			result = false;
			// Any failure drops to state 1, so a waiting thread does not block.
			GameCanvas.playState = 1;
			
		}
		
		return result;

	}

}
