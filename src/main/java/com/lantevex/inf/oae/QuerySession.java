package com.lantevex.inf.oae;

import com.lantevex.inf.cont.Queue;
import com.lantevex.inf.oa.OAException;
import com.lantevex.inf.oa.OpenAccess;
import com.lantevex.inf.oa.ServiceDownException;
import com.lantevex.inf.oa.SessionMessage;
import com.lantevex.inf.oa.SessionNotActiveException;
import com.lantevex.inf.oa.SyncSession;
import com.lantevex.inf.utl.StructuredSet;

import java.util.Enumeration;

public class QuerySession
{
  // Source control ident.
  private static final String perforceId =
  "@(#) $Id: //depot/javaInf/branches/v3.0/com/lantevex/inf/oae/QuerySession.java#1 $";

  //============================================================================
  //  Static data.
  //============================================================================
  
  //----------------------------------------------------------------------------
  //  Error codes.
  //----------------------------------------------------------------------------

  // Abort.
  public final static int ABORT       = -2;

  // Query nack returned.
  public final static int QUERY_NACK  = -1;

  // Query ack returned.
  public final static int QUERY_ACK   =  0;

  //============================================================================
  //  Public functions.
  //============================================================================
  
  //----------------------------------------------------------------------------
  //  Constructors.
  //----------------------------------------------------------------------------

  public QuerySession(String service)
  throws OAException {
    // The service is contacted before it is stored, so a failing contact throws and no object is
    // created.
    OpenAccess.initialise();

    //-------------------------------------------------------------------------
    //  Try to connect to the server
    //-------------------------------------------------------------------------
  
    // Connect to the server.
    OpenAccess.contactService(service);
    
    // Store the service name.
    oa_service = new String(service);
  
  }
  
  //----------------------------------------------------------------------------
  //  Query session functions.
  //----------------------------------------------------------------------------

  // Start the query.
  public synchronized int start(String name, String type, String user, int count, 
    String id, boolean validate, String[] symbols, StructuredSet query, String query_criterion) 
  throws OAException, InterruptedException {

    // We want to return this.
    int rc = ABORT;
   
    //-------------------------------------------------------------------------
    //  Start query.
    //-------------------------------------------------------------------------

    // Set the username.
    user_name = new String(user);
      
    // Set the query name and type.
    query_name = new String(name);
    // A null user, name or type throws NullPointerException here, before anything is sent.
    query_type = new String(type);

    // Store the userdata.
    if( id != null ) {
      // A null id leaves the user data from any earlier start() in place.
      user_data = new String(id);
    }

    // Set the upper limit for a bunch of rows that can be returned.
    max_count = count;

    // Create an SDS for the message.
    StructuredSet data_sds = 
      createQueryMessage(query_type, user_name, name, max_count, id, validate, symbols, query, query_criterion);
    
    // Create a session to run the query.
    session = new SyncSession(oa_service);

    // Send the message.
    if( session.write(data_sds) ) {
  
      // Wait for a reply.
      SessionMessage msg = session.read();
         
      // Check that a message was read.
      if( msg != null ) {
         // rc stays ABORT when the reply is null or an abort, so the caller sees ABORT rather than
         // an exception.
         if ( msg.isAbort() == false ) {
          // Process the message.
          rc = processQueryMessage( msg.getStructuredSet() );
        }
      }
  
      // Check for session end.
      if (session.ended()) {
        // If the session has already ended, no further rows are read for a snapshot.
        more_data = no_more_data;
      }
  
    } else {
      // Throw an exception.
      throw new ServiceDownException(oa_service + " is down");
    }

    //-------------------------------------------------------------------------
    //  Return value.
    //-------------------------------------------------------------------------

    return(rc);
  }

  // Get the query name.
  public synchronized String getQueryName() {
    return(query_name);
  }

  // Get the user data for the query.
  public synchronized String getUserData() {
    return(user_data);
  }
  
  // Get query ack message.
  public synchronized StructuredSet getQueryAckSds()
  {
    return( query_ack_sds );
  }

  // Get the next available row.
  public synchronized QueryRow getRow(int wait_time) 
  throws OAException, InterruptedException {
    //-------------------------------------------------------------------------
    //  Row required variable.
    //-------------------------------------------------------------------------
    
    QueryRow row = null;
    
    //-------------------------------------------------------------------------
    //  Check for end of data.
    //-------------------------------------------------------------------------

    // Check if the session has ended.
    if (session.ended()) {
       // ended() is true only when the session is over and its queue is empty.
       more_data = no_more_data;
    }

    //-------------------------------------------------------------------------
    //  Return the next available row.
    //-------------------------------------------------------------------------

    // Check if there are any rows left in the already read in request.
    if (!msg_q.isEmpty()) {

      // Fetch next row in queue.
      row = (QueryRow)msg_q.get();

    } else { // Check if there are any more rows to pick up.

      // Check if requesting a snapshot or a real time query.
      if ((query_type.equals(snapshot_type) && (more_data != no_more_data))||
        query_type.equals(real_time_type)) {


        // Check if there is any data coming from, for example, 
        // the previous request for more rows.
        SessionMessage msg = session.read(wait_time);

        // Check that a message was read.
        if( msg != null ) {
          // Only a snapshot that still expects data, or a real-time query, reads from the session.
          // Any other type returns null once msg_q is empty. A wait_time of 0 does not wait.
          if ( msg.isAbort() ) {
            throw new SessionNotActiveException("Session has failed");
          } else {
            // Process the message.
            processQueryMessage( msg.getStructuredSet() );
  
            // Return the next row.
            if ( !msg_q.isEmpty() ) {
              // A message can carry no rows, so null may be returned even though more data will
              // follow.
              row = (QueryRow)msg_q.get();
            }
          }
        }
      }
    }

    //-------------------------------------------------------------------------
    //  Return the row.
    //-------------------------------------------------------------------------

    return(row);
  }

  //  Returns true when all queued rows have been read and no more data is
  //  expected, else false.
  public synchronized boolean complete() {
    // A real-time query becomes complete only once the session end sets no_more_data.
    if (msg_q.isEmpty() && (more_data == no_more_data)) {
      return(true);
    } else {
      return(false);
    }
  }

  // Abort the query session.
  public synchronized void abort() {
    // Notify server.
    session.abort("");
  }

  // Get the error code returned with the QUERY_NACK message
  public synchronized int getErrorCode()
  {
    return( error_code );
  }
  
  // Get the error text returned with the QUERY_NACK message
  public synchronized String getErrorText()
  {
    return( error_text );
  }
  
  //============================================================================
  //  Private functions.
  //============================================================================

  // Create the actual message.
  private StructuredSet createQueryMessage(String message_type, String user, String name, int count, 
    String id, boolean validate, String[] symbols, StructuredSet query, String query_criterion) {

    //-------------------------------------------------------------------------
    //  Initialize the SDS.
    //-------------------------------------------------------------------------

    // Create SDS for the query request message.
    StructuredSet data_sds = new StructuredSet();

    // Add the header fields.
    data_sds.add("MESSAGE_TYPE", message_type);
    // A given query set is modified in place. A MATCH_CRITERION already in it wins over
    // query_criterion.
    data_sds.add("USER_NAME",    user);
    data_sds.add("QUERY_NAME",   name);
    data_sds.add("MAX_COUNT",    new Integer(count));

    //-------------------------------------------------------------------------
    //  Add column names to be returned.
    //-------------------------------------------------------------------------

    if(symbols != null) {
      for(int i = 0; i < symbols.length; i++) {
        // Each symbol becomes one repeated COLUMN_NAMES field. An empty array adds none.
        data_sds.addRepeating("COLUMN_NAMES", symbols[i]);
      }
    }

    // Request to validate the query.
    if( validate == true ) {
      data_sds.add("VALIDATE", new Integer(1));
    }

    //-------------------------------------------------------------------------
    //  Add userdata if it exists.
    //-------------------------------------------------------------------------

    // Check if the user has supplied some user data.
    if( id != null ) {
      data_sds.add("USER_DATA", id);
    }

    //-------------------------------------------------------------------------
    //  Add query sub set message - QUERY.
    //-------------------------------------------------------------------------

    // Check if they have added a query which is a set of values.
    if( query == null ) {
      // Check if they are using a query criteria string.
      if( query_criterion != null ) {
        // Create query set.
        StructuredSet query_set = new StructuredSet();

        // Add query criterion string value.
        query_set.add("MATCH_CRITERION", query_criterion);  
        
        // Add the query sub set.
        data_sds.add("QUERY", query_set);
      }
    } else {
      // Check if they are using a query criteria string and a query set.
      if( query_criterion != null ) {
        // Check if there is a query criterion string in the query set.
        if((String)query.get("MATCH_CRITERION") == null) {
          // Insert query criterion string value into query set.
          query.add("MATCH_CRITERION", query_criterion);      
        }  
      }
      // Add the query sub set.
      data_sds.add("QUERY", query); 
    }

    //-------------------------------------------------------------------------
    //  Return value.
    //-------------------------------------------------------------------------

    return(data_sds);
  }

  // Send a request for more rows.
  private void sendQueryMoreMessage()
  throws OAException {
    //-------------------------------------------------------------------------
    //  Initialize the SDS.
    //-------------------------------------------------------------------------

    // Create SDS for QUERY_MORE message.
    StructuredSet data_sds = new StructuredSet();

    // Add the message fields.
    data_sds.add("MESSAGE_TYPE",  "QUERY_MORE");
    // After a successful send, more_data goes back to 1, so no second request is sent until the
    // server reports MORE 2 again.
    data_sds.add("USER_NAME",     user_name);

    //-------------------------------------------------------------------------
    //  Send the message.
    //-------------------------------------------------------------------------

    // Send the message.
    if (session.write(data_sds) == false) {
      // Throw an exception.
      throw new ServiceDownException(oa_service + " is down");
    }

    // Set the query status flag.
    more_data = more_data_available;
  }

  // Process a query request message.
  private int processQueryMessage(StructuredSet data_sds)
  throws OAException {
    //-------------------------------------------------------------------------
    //  Variables.
    //-------------------------------------------------------------------------

    // The data is to be returned in this.
    int rc = 0;
    
    //-------------------------------------------------------------------------
    //  Query acknowledgement?
    //-------------------------------------------------------------------------

    String message_type = (String)data_sds.get("MESSAGE_TYPE");

    // A reply without MESSAGE_TYPE throws NullPointerException. A QUERY_NACK must carry ERROR_CODE
    // as an Integer.
    if (message_type.equals("QUERY_NACK")) {
      rc = QUERY_NACK;
      
      // Store the error code.
      error_code = ((Integer)data_sds.get("ERROR_CODE")).intValue();
      
      // Store the error text.
      error_text = (String)data_sds.get("ERROR_TEXT");
    } else {
      // Check if response is a query "ready" message.
      if (message_type.equals("QUERY_ACK")) {
        // Store SDS for future use.
        query_ack_sds = data_sds;
      }
    }

    //-------------------------------------------------------------------------
    //  Process the query rows.
    //-------------------------------------------------------------------------

    if (!message_type.equals("QUERY_NACK")) {
      // Rows are also taken from the QUERY_ACK itself and from any other non-NACK message. For
      // these, rc stays QUERY_ACK.
      processRows(data_sds);
    }

    //-------------------------------------------------------------------------
    //  Return value.
    //-------------------------------------------------------------------------

    return(rc);
  }

  // Process the query rows.
  private void processRows(StructuredSet data_sds)
  throws OAException {
    //-------------------------------------------------------------------------
    //  Get more data if it exists.
    //-------------------------------------------------------------------------

    // Look for more records.
    Integer val = (Integer)data_sds.get("MORE");

    // Check if there are any more records.
    if (val != null) {
      // When MORE is absent, the previous state is kept.
      more_data = val.intValue();
    }
    
    // Check if we should ask for more data.
    if(more_data == more_data_to_be_received) {
      // The next batch is requested before this batch is queued, so it is in flight while the
      // caller reads.
      sendQueryMoreMessage();
    }

    //-------------------------------------------------------------------------
    //  Process all rows.
    //-------------------------------------------------------------------------

    final String row_types[] = {"ROW", "INSERTED", "AMENDED", "DELETED", "STALE"};

    Enumeration e;
    StructuredSet row;
    // Rows are queued grouped by type in this array order, not in their order across types in the
    // message.
    for (int i=0; i<row_types.length; i++) {
      e = data_sds.getRepeating(row_types[i]);
      while (e!=null && e.hasMoreElements()) {
        // Create query row.
        row = (StructuredSet)e.nextElement();
        if (row != null) {
          QueryRow query_row = new QueryRow(row, row_types[i]);
          msg_q.put(query_row);
        }
      }
    }
  }

  //============================================================================
  //  Private data.
  //============================================================================

  //----------------------------------------------------------------------------
  //  Session data.
  //----------------------------------------------------------------------------

  // User name for the query.
  private String user_name      = "";

  // Query name.
  private String query_name     = "";

  // Query type.
  private String query_type     = "";

  // OA service name.
  private String oa_service     = "";

  // User data.
  private String user_data      = "";

  // Message queue.
  private Queue  msg_q          = new Queue();

  // OA session.
  private SyncSession  session  = null;

  // States of the MORE flag.
  private final static int more_data_to_be_received   = 2;
  /**
   * MORE 2 means the server has more and it should be requested, 1 means data is still expected,
   * and 0 means none. The start value of 1 lets a snapshot read before any MORE arrives.
   */
  private final static int more_data_available        = 1;
  private final static int no_more_data               = 0;
  private int more_data     = more_data_available;

  // Row limit.
  private int    max_count      = 50;

  // Query ack message.
  private StructuredSet query_ack_sds = new StructuredSet();


  //----------------------------------------------------------------------------
  //  Query types.
  //----------------------------------------------------------------------------

  // Query type strings.
  private final static String real_time_type      = "QUERY_REAL_TIME";
  /**
   * Only these two query types let getRow read past msg_q.
   */
  private final static String snapshot_type       = "QUERY_SNAPSHOT";

  //----------------------------------------------------------------------------
  //  Query message data.
  //----------------------------------------------------------------------------
  
  // Error code
  private int error_code = 0;
  
  // Error text
  private String error_text = "";
}
