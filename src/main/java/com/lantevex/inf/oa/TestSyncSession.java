/*
 * Sends one trade entry message to INF_ETH through a SyncSession and prints the first reply.
 */
package com.lantevex.inf.oa;

import com.lantevex.inf.utl.Log;
import com.lantevex.inf.utl.StructuredSet;

public class TestSyncSession
{
  // Source control ident.
  private static final String perforceId =
  "@(#) $Id: //depot/javaInf/branches/v3.0/com/lantevex/inf/oa/TestSyncSession.java#1 $";

  public static void main( String[] args )
  {
    StructuredSet set;

    set = new StructuredSet();
    set.add( "MESSAGE_TYPE", "TXN_TRADE_ENTRY" );
    set.add( "USER_NAME", "Sample.User" );
    set.add( "SOURCE_ID", "JAVA" );
    set.add( "MF_VERSION", new Integer( 1 ) );
    set.add( "TRADE.INSTRUMENT_ID", "RYBOO" );
    set.add( "TRADE.BUY_SELL", new Byte( (byte)'B' ) );
    set.add( "TRADE.VOLUME", new Double( 2500.0 ) );

    try {
      SyncSession session = new SyncSession( "INF_ETH" );
      // This first write may wait up to the default contact service timeout for INF_ETH to come
      // up; false comes only from the underlying session write failing.
      if ( session.write( set ) ) {
        // Blocks without a timeout until a reply arrives, or throws if the session has ended with
        // nothing queued.
        SessionMessage msg = session.read();
        System.out.println( msg );
      } else {
        Log.sendTrace( "LOG_WARNING", TestSyncSession.class.getName(), "main", "Service INF_ETH is down" );
      }
    } catch ( Exception e ) {
      Log.sendTrace( "LOG_WARNING", TestSyncSession.class.getName(), "main", e );
    }
  }
}
