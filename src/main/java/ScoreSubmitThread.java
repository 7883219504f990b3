import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ScoreSubmitThread extends Thread
{
	public void run()
	{
        HttpConnection httpConnection = null;
        InputStream iss = null;

        try
        {
        	// The request runs in this thread once started, so the game goes on while it waits.
        	// The name holds only letters and spaces; each space is sent as '+'.
        	httpConnection = ( HttpConnection )Connector.open( "http://scores.example/sscores?user=" + PopupMenu.enteredName.replace( ' ', '+' ) + "&game=" + Main.GAME_NAME + "&score=" + PopupMenu.lastScore );
            httpConnection.setRequestMethod( "POST" );
            httpConnection.setRequestProperty( "Content-Type", "application/octet-stream" );
            httpConnection.openOutputStream().close();

            iss = httpConnection.openInputStream();

            httpConnection.close();

            iss.close();
        } catch ( Exception e )
        {
            try { httpConnection.close(); } catch ( Exception ee ) { }
        }

	}
}
