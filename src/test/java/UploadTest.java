/*
 * Checks that a typed name is uploaded with the score. A loopback ServerSocket is registered as
 * the HTTP proxy, so the game's request arrives here with an absolute URI. The test enters a name
 * on menu 10, reads the request line and headers, waits for the main menu while holding back the
 * reply, and only then answers 200.
 */
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class UploadTest
{
	@Test
	public void aTypedNameIsUploadedWithTheScore() throws Exception
	{
		// Port 0 picks a free port, and the backlog of 1 on loopback expects the single local
		// connection.
		ServerSocket server = new ServerSocket( 0, 1, InetAddress.getLoopbackAddress() );
		// accept() fails after 60 seconds rather than hanging the build if no request arrives.
		server.setSoTimeout( 60000 );
		System.setProperty( "http.proxyHost", "127.0.0.1" );
		System.setProperty( "http.proxyPort", String.valueOf( server.getLocalPort() ) );

		Game.startInEnglish();
		PopupMenu.lastScore = 345;
		Game.startMode( new PopupMenu( 10 ) );
		Game.paint();
		Game.press( Game.DOWN );
		Game.press( Game.RIGHT );
		Game.press( Game.UP );
		Game.press( Game.FIRE );
		assertEquals( "UXPHON", PopupMenu.enteredName );
		assertEquals( 11, PopupMenu.currentState );

		try ( Socket client = server.accept() )
		{
			BufferedReader in = new BufferedReader( new InputStreamReader( client.getInputStream(), "ISO-8859-1" ) );
			String request = in.readLine();
			// Skips the headers up to the blank line that ends them.
			while ( !in.readLine().isEmpty() )
				;
			// The reply is held back until the main menu shows, which proves the menu does not
			// wait on the upload.
			Game.waitFor( "the main menu while the upload waits", () -> PopupMenu.currentState == 3 );
			OutputStream out = client.getOutputStream();
			out.write( "HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes( "ISO-8859-1" ) );
			out.flush();
			// Asserted only after replying, so a mismatch still answers the game's pending
			// request.
			assertEquals( "POST http://scores.example/sscores?user=UXPHON&game=TYPHON_FIGHTERS&score=345 HTTP/1.1", request );
		}
		server.close();
	}
}
