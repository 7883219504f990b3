/*
 * Stand-in for the game's score server, which cannot be reached from here: a small HTTP server
 * that takes POST /sscores?user=...&game=...&score=..., keeps each entry and prints it. The game
 * reaches it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so the URL in
 * ScoreSubmitThread stays as written. Usage: java ScoreServer PORT
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer
{
	static final List<String> entries = new ArrayList<String>();

	public static void main( String[] args ) throws IOException
	{
		HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", Integer.parseInt( args[ 0 ] ) ), 0 );
		server.createContext( "/sscores", ScoreServer::handle );
		server.start();
		System.out.println( "score server: listening on 127.0.0.1:" + args[ 0 ] );
	}

	static void handle( HttpExchange exchange ) throws IOException
	{
		int status = 405;
		if ( "POST".equals( exchange.getRequestMethod() ) )
		{
			String entry = exchange.getRequestURI().getRawQuery();
			synchronized ( entries )
			{
				entries.add( entry );
				System.out.println( "score server: entry " + entries.size() + ": " + entry );
			}
			status = 200;
		}
		exchange.sendResponseHeaders( status, -1 );
		OutputStream out = exchange.getResponseBody();
		out.close();
	}
}
