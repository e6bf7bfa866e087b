/*
 * Runs a test server for INF_REQSVR that echoes each new session's first structured set back on
 * that session, then exits the process after ten sessions.
 */
package com.lantevex.inf.oa;

import com.lantevex.inf.utl.Log;

import java.io.IOException;
import java.util.TooManyListenersException;

public class TestServer
{
  class NSL
  implements NewSessionListener
  {
    int no = 0;
    public void newSession( NewSessionEvent evt )
    {
      evt.getSession().write( evt.getSessionMessage().getStructuredSet() );
      no++;
      if ( no >= 10 ) {
        System.exit( 0 );
      }
    }
  }

  public TestServer()
  throws IOException, OAException, TooManyListenersException
  {
    Server server = new Server( "INF_REQSVR" );

    server.addNewSessionListener( new NSL() );
    server.setServiceUp( true );
  }

  public static void main( String[] args )
  {
    try {
      OpenAccess.initialise();
      new TestServer();
      // Sleeping keeps main alive for the listener; the loop ends only by System.exit or an
      // exception.
      while ( true ) {
        Thread.currentThread().sleep( 10000 );
      }
    } catch ( Exception e ) {
      Log.sendTrace( "LOG_WARNING", TestServer.class.getName(), "main", e );
    }
  }
}
