package com.lantevex.inf.oa;

import java.util.Hashtable;

// This class maps strings to tokens with identifying integers and back. It
// maintains fixed length hashes: token IDs are issued in rotation, so once the
// ID range is used up the oldest entry is released and its ID is reused for a
// new string. Token ID 0 is never issued; it means that the string must be
// sent as a complete string instead of as a token.

class StringEncoder
{
  // Source control ident.
  private static final String perforceId =
    "@(#) $Id:$";

  private Hashtable stringHash = null;    // Maps strings to tokens.
  private Hashtable idHash     = null;    // Maps token IDs to tokens.
  private int       idCount    = 0;       // Last token ID issued.
  private int       idMax      = 0;       // Upper bound (exclusive) of token IDs.

  /**
   * Both limits are static and read from system properties only by the first constructor; later
   * instances reuse them. The value -1 means not read yet.
   */
  private static int tableSize = -1;
  private static int stringMax = -1;

  // A token structure.

  private class Token
  {
    public String str = null;
    public int    id  = 0;
  }

  StringEncoder()
  {
    if ( tableSize < 0 ) {
      // Get the table size from a system property. If it is not specified,
      // then use a default table size.
      String tsstr = null;
      try {
        tsstr = System.getProperty( "com.lantevex.FID_SDS_DCT_SIZE" );
      } catch ( SecurityException e ) {
      }
      if ( tsstr != null ) {
        try {
          tableSize = Integer.parseInt( tsstr );
        } catch ( NumberFormatException e ) {
        }
      }
      // A missing, unparsable or negative size gives the default of 1024. A size of 0 or 1 is
      // raised to 2, so newToken always has an ID other than avoidId to issue.
      if ( tableSize < 0 ) {
        tableSize = 1024;
      } else if ( tableSize < 2 ) {
        tableSize = 2;
      }
    }
    if ( stringMax < 0 ) {
      // Get the maximum token/string length from a system property. If it is
      // not specified, then use a default token/string length.
      String msstr = null;
      try {
        msstr = System.getProperty( "com.lantevex.FID_SDS_DCT_MAX_STRING" );
      } catch ( SecurityException e ) {
      }
      if ( msstr != null ) {
        try {
          stringMax = Integer.parseInt( msstr );
        } catch ( NumberFormatException e ) {
        }
      }
      // Unlike tableSize, stringMax has no lower bound, so a property value of 0 is kept.
      if ( stringMax < 0 ) {
        stringMax = 40;
      }
    }

    stringHash = new Hashtable( tableSize );
    idHash     = new Hashtable( tableSize );

    // Token IDs are limited to 15 bits.

    idMax = tableSize + 1;
    // IDs run from 1 to idMax - 1. For example, the default of 1024 gives IDs 1..1024. The cap
    // keeps IDs at 1..32767, which fits in 15 bits.
    if ( idMax > 32768 ) {
      idMax = 32768;
    }
  }

  // This function maps a string to its token ID. If the string is not in the
  // token hash then token ID 0 is returned, and the string must be sent as a
  // string instead of as a token.

  int getToken( String str )
  {
    Token inToken = null;
    int   outId   = 0;

    inToken = (Token) stringHash.get( str );
    if ( inToken != null ) {
      outId = inToken.id;
    }
    return( outId );
  }

  // This function tokenizes and stores a string and its token, overwriting
  // existing tokens.

  int newToken( String str, int avoidId )
  {
    Token outToken = new Token();

    outToken.str = str;

    // Note that token ID 0 is not available for distribution - it is used to
    // indicate that the string should be sent without tokenization.

    idCount++;
    // Wrapping to 1 rather than 0 keeps 0 free to mean "send as string".
    if ( idCount == idMax ) {
      idCount = 1;
    }
    // Only one step is skipped. With tableSize 2 (IDs 1 and 2) and avoidId 1, a counter that wraps
    // to 1 moves on to 2.
    if ( idCount == avoidId ) {
      idCount++;
      if ( idCount == idMax ) {
        idCount = 1;
      }
    }
    outToken.id = idCount;

    // If the new ID is already in the ID hash then remove its old associated
    // string as that now has an invalid ID and will not be used for
    // tokenisation.

    Token oldToken = null;
    // The string that held this ID is evicted so that stringHash never maps a string to an ID that
    // now belongs to another string.
    oldToken = (Token) idHash.get( new Integer( outToken.id ) );
    if ( oldToken != null ) {
      stringHash.remove( oldToken.str );
    }
    stringHash.put( outToken.str, outToken );
    idHash.put( new Integer( outToken.id ), outToken );

    return( outToken.id );
  }

  // This function replaces the old associated token for a given token ID.

  void replaceToken( int id, String str )
  {
    // Remove any existing info for this token ID.

    Token tokenToRemove = null;
    // As in newToken, the string previously on this ID stops being tokenised.
    tokenToRemove = (Token) idHash.get( new Integer( id ) );
    if ( tokenToRemove != null ) {
      stringHash.remove( tokenToRemove.str );
    }

    // Store the new association.

    Token replToken = new Token();

    replToken.str = str;
    replToken.id  = id;

    stringHash.put( replToken.str, replToken );
    idHash.put( new Integer( replToken.id ), replToken );
  }

  // This function de-tokenizes an ID, or returns null if the ID is not in the
  // token hash.

  String getString( int id )
  {
    String str     = null;
    Token  inToken = null;

    inToken = (Token) idHash.get( new Integer( id ) );
    if ( inToken != null ) {
       str = inToken.str;
    }
    return( str );
  }

  /**
   * Returns -1 until the first StringEncoder has been constructed.
   */
  static int getStringMax()
  {
    return( stringMax );
  }
}
