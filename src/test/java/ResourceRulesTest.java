/*
 * Checks resource loading and text layout in the started MIDlet. Every language table reads to its
 * last row, and a string table stops where the data buffer ends. A resource longer than the buffer
 * fills it exactly. A palette variant of another length is skipped. Help text wraps at spaces
 * within its width.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourceRulesTest
{
	@BeforeClass
	public static void start()
	{
		Game.startInEnglish();
	}

	@Test( timeout = 60000 )
	public void stringTablesReadWholeAndAShortBufferLeavesRowsNull() throws Exception
	{
		for ( String file : Main.languageFiles )
		{
			String[] rows = Main.Load1DStringArray( file, 115, 0, -1 );
			assertNotNull( rows[ 114 ] );
			assertTrue( rows[ 21 ].endsWith( "1" ) );
		}

		Arrays.fill( Main.dataBuffer, (byte) 'A' );
		// The first two bytes hold a big-endian length of 3398 and every other byte is 'A'. So the
		// first row reads 3398 characters, and the rows after it are left null.
		Main.dataBuffer[ 0 ] = 3398 >> 8;
		Main.dataBuffer[ 1 ] = (byte) 3398;
		String[] rows = Main.readStringTable( 3 );
		assertEquals( 3398, rows[ 0 ].length() );
		assertNull( rows[ 1 ] );
		assertNull( rows[ 2 ] );

		// A resource longer than the buffer fills it and the read ends there.
		byte[] wav = new byte[ Main.dataBuffer.length ];
		// readFully takes only the first buffer-length bytes of the sound, which is what
		// readResource should leave in dataBuffer.
		new DataInputStream( Main.class.getResourceAsStream( "/Punch.wav" ) ).readFully( wav );
		assertTrue( Main.readResource( "/Punch.wav", 0, -1 ) );
		assertArrayEquals( wav, Main.dataBuffer );
	}

	@Test
	public void aPaletteVariantIsBuiltAndOneOfAnotherSizeIsSkipped()
	{
		int saved = GfxManager.palLengths[ 5 ];
		// Palette 5's length is changed to 40 and restored in the finally block. Variant 5 then no
		// longer matches and is skipped, while variant 4 is built.
		GfxManager.palLengths[ 5 ] = 40;
		try
		{
			GfxManager.requestFrames( new short[][] { { 43 } } );
			GfxManager.setRequestedPalettes( 43, new byte[] { -1, 4, 5 } );
			GfxManager.loadRequestedFrames();
		}
		finally
		{
			GfxManager.palLengths[ 5 ] = saved;
		}

		assertEquals( 0xffdc1e1e, pixel( GfxManager.loadedFrames[ 43 ][ 0 ] ) );
		assertEquals( 0xff3c3cc8, pixel( GfxManager.loadedFrames[ 43 ][ 1 ] ) );
		assertNull( GfxManager.loadedFrames[ 43 ][ 2 ] );
	}

	private static int pixel( Object image )
	{
		int[] rgb = new int[ 1 ];
		( (Image) image ).getRGB( rgb, 0, 1, 0, 0, 1, 1 );
		return rgb[ 0 ];
	}

	@Test
	public void aHelpPageWrapsAtSpacesWithinItsWidth()
	{
		byte[] page = PopupMenu.helpPages[ 1 ];
		GfxManager.drawBubble( Image.createImage( 176, 208 ).getGraphics(), page, 17, 33, 141, 1, 1, 10, 0, 5000 );

		assertEquals( Main.strings[ page[ 0 ] ], GfxManager.wrappedLines[ 0 ] );
		StringBuffer text = new StringBuffer();
		int n = 1;
		for ( ; GfxManager.wrappedLines[ n ] != null; n++ )
		{
			assertTrue( GfxManager.textWidth( 1, GfxManager.wrappedLines[ n ].trim(), 1 ) < 141 );
			text.append( GfxManager.wrappedLines[ n ] );
		}
		// n over 3 means the body took at least three lines, so it really wrapped.
		assertTrue( n > 3 );
		assertEquals( Main.strings[ page[ 1 ] ], text.toString() );
	}
}
