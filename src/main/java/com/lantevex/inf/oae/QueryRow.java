package com.lantevex.inf.oae;

import com.lantevex.inf.utl.StructuredSet;

public class QueryRow
{
  // Source control ident.
  private static final String perforceId =
  "@(#) $Id: //depot/javaInf/branches/v3.0/com/lantevex/inf/oae/QueryRow.java#1 $";

  //----------------------------------------------------------------------------
  //  Constructors.
  //----------------------------------------------------------------------------

  public QueryRow(StructuredSet a_row, String a_type) {
    row_type = a_type;
    row = a_row;
  }

  //----------------------------------------------------------------------------
  //  Query row accessor functions.
  //----------------------------------------------------------------------------

  // Return the row type.
  public String rowType() {
    return( row_type );
  }

  // Return the row.
  public StructuredSet row() {
    // Returns the same set the row was built with.
    return( row );
  }
  
  //============================================================================
  //  Private data.
  //============================================================================
  
  // Query row type.
  private String row_type = "";  
  
  // Query row.
  private StructuredSet row = null;
}
