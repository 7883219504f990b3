import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ScoreSubmitThread extends Thread
{
	public ScoreSubmitThread()
	{
        HttpConnection httpConnection = null;
        InputStream iss = null;

        try
        {
        	// The request runs in the constructor, so it blocks the thread that creates this
        	// object, not the new thread. The name and score are joined into the query string with
        	// no encoding.
        	httpConnection = ( HttpConnection )Connector.open( "http://scores.example/sscores?user=" + PopupMenu.enteredName + "&game=" + "TYPHON_FIGHTERS" + "&score=" + PopupMenu.lastScore );
            httpConnection.setRequestMethod( "POST" );
            httpConnection.setRequestProperty( "Content-Type", "application/octet-stream" );
            httpConnection.openOutputStream();

            iss = httpConnection.openInputStream();

            httpConnection.close();

            iss.close();
        } catch ( Exception e ) { }

	}
}
