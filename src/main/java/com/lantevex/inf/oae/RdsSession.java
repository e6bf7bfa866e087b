package com.lantevex.inf.oae;

import com.lantevex.inf.cont.Queue;
import com.lantevex.inf.oa.OAException;
import com.lantevex.inf.oa.OpenAccess;
import com.lantevex.inf.oa.ServiceDownException;
import com.lantevex.inf.oa.SessionMessage;
import com.lantevex.inf.oa.SessionNotActiveException;
import com.lantevex.inf.oa.SyncSession;
import com.lantevex.inf.utl.StructuredSet;

public class RdsSession
{
  // Source control ident.
  private static final String perforceId =
  "@(#) $Id: //depot/javaInf/branches/v3.0/com/lantevex/inf/oae/RdsSession.java#1 $";

  //----------------------------------------------------------------------------
  //  Error codes.
  //----------------------------------------------------------------------------

  // Abort.
  public final static int ABORT         = -3;

  // DS_LOGOFF_REQ returned 
  public final static int DS_LOGOFF_REQ = -2;

  // DS_NACK returned.
  public final static int DS_NACK       = -1;

  // DS_ACK returned.
  public final static int DS_ACK        =  0;

  //============================================================================
  //  Public functions.
  //============================================================================
  
  //----------------------------------------------------------------------------
  //  Constructors.
  //----------------------------------------------------------------------------

  public RdsSession(String service)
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
  //  Datastream session -- logon.
  //----------------------------------------------------------------------------

  // Logon to the datastream.
  public synchronized int logon(String user, String name, String ref, int count, int rewind, 
    int mf_version) 
  throws OAException, InterruptedException {

    // We want to return this.
   int rc = ABORT;
   
    //-------------------------------------------------------------------------
    //  Start logon.
    //-------------------------------------------------------------------------

    // Set the username.
    user_name = new String(user);
      
    // Set the datastream name.
    datastream_name = new String(name);

    // Set the upper limit for a bunch of rows that can be returned.
    max_count = count;

    // Create session to connect to the server.
    session = new SyncSession(oa_service);

    // Create an SDS for the message.
    StructuredSet data_sds = 
      createDatastreamMessage(user_name, name, ref, count, rewind, mf_version);
    

    // Send the message.
    if( session.write( data_sds ) ) {
      
      //-----------------------------------------------------------------------
      //  Wait for reply -- DS_ACK or DS_NACK.
      //-----------------------------------------------------------------------

      SessionMessage msg = session.read();
      
      // Check that a message was read.
      if( msg != null ) {
        // rc stays ABORT when the reply is null or an abort.
        if ( msg.isAbort() == false ) {
          // Process the message.
          rc = processDsMessage( msg.getStructuredSet() );
        }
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


  //----------------------------------------------------------------------------
  //  Datastream session functions.
  //----------------------------------------------------------------------------

  // Get the datastream name.
  public synchronized String getDatastreamName() {
    return(datastream_name);
  }

  // Get the next available message.
  public synchronized StructuredSet getMessage(int wait_time) 
  throws OAException, InterruptedException {

    //-------------------------------------------------------------------------
    //  Message required variable.
    //-------------------------------------------------------------------------
    
    StructuredSet row = null;
    
    //-------------------------------------------------------------------------
    //  Return the next available message.
    //-------------------------------------------------------------------------

    if( logoff_req_received == false ) {
      // Check if there are any mesages left in the already read in request.
      if (!msg_q.isEmpty()) {

        // Fetch next row in queue.
        row = (StructuredSet)msg_q.get();

      } else { // Check if there are any more rows to pick up.

        // Check if there is any data coming from the previous request for more rows.
        SessionMessage msg = session.read(wait_time);

        // Check that a message was read.
        if( msg != null ) {
          // A session that ended with nothing queued throws from read() before this point, and a
          // wait_time of 0 does not wait.
          if ( msg.isAbort() ) {
            throw new SessionNotActiveException("Session has failed");
          } else {
            // Process the message.
            int rc = processDsMessage( msg.getStructuredSet() );
  
            // Check if we have received a logoff request to return.
            if( rc == DS_LOGOFF_REQ ) {
              // Received a logoff request.
              row = null;
            } else {
              // Return the next row.
              if ( !msg_q.isEmpty() ) {
                // A DS_ACK, DS_NACK or unknown message queues nothing, so null is returned.
                row = (StructuredSet)msg_q.get();
              }
            }
          }
        }
      }
    }
    //-------------------------------------------------------------------------
    //  Return the row.
    //-------------------------------------------------------------------------

    return( row );
  }


  //  A call to this function to determine if a logoff request message has
  //  been received or a logoff has been sent.
  public synchronized boolean receiveLogoffRequest() {
    // This is also true after a successful sendLogoff, and it is never reset. From then on
    // getMessage returns only null, even with messages queued.
    return( logoff_req_received );
  }

  //  A call to this function to determine if the session has ended.
  public synchronized boolean ended() {
    // Valid only after logon(), which creates the session.
    return( session.ended() );
  }

  // Send a datastream logoff message.
  public synchronized void sendLogoff(String ref) 
  throws OAException {

    //-------------------------------------------------------------------------
    //  Initialize the SDS.
    //-------------------------------------------------------------------------

    // Create the logoff message.
    StructuredSet data_sds = new StructuredSet();

    // Add the message fields.
    data_sds.add("MESSAGE_TYPE", "DS_LOGOFF");
    // This is also sent as the reply to DS_LOGOFF_REQUEST, carrying the last DATASTREAM_REF
    // received.
    data_sds.add("DATASTREAM_REF", ref);
    data_sds.add("USER_NAME", user_name); 

    //-------------------------------------------------------------------------
    //  Send the message.
    //-------------------------------------------------------------------------

    // Send the message imediately to ensure that it is sent.
    if ( session.write( data_sds, true ) ) {
      // The flag is set only after the write succeeds. On failure the flag is left unchanged and
      // the exception is thrown.
      logoff_req_received = true;
    } else {
      throw new SessionNotActiveException("Session has ended");
    }
  }

  // Get the number of values that have actually been rewound, as it is possible
  // that not as many rows existed as were requested.
  public synchronized int getDsAckRewindCount() {
    return( ds_ack_rewind_count );
  }
  
  // Get the error code returned with the DS_NACK message;
  public synchronized int getErrorCode()
  {
    return( error_code );
  }
  
  // Get the error text returned with the DS_NACK message;
  public synchronized String getErrorText()
  {
    return( error_text );
  }
  
  //============================================================================
  //  Private functions.
  //============================================================================

  // Create the DS_LOGON message.
  private StructuredSet createDatastreamMessage(String user_name, String name, 
    String ref, int count, int rewind, int mf_version) {

    //-------------------------------------------------------------------------
    //  Initialize the SDS.
    //-------------------------------------------------------------------------

    // Create an SDS for the message.
    StructuredSet data_sds = new StructuredSet();

    // Create the logon message.
    data_sds.add("MESSAGE_TYPE", "DS_LOGON");
    data_sds.add("USER_NAME", user_name);
    data_sds.add("DATASTREAM_NAME", name);
    data_sds.add("DATASTREAM_REF", ref);
    data_sds.add("MAX_COUNT", new Integer(count));
    data_sds.add("REWIND_COUNT", new Integer(rewind));
    // DS_LOGON carries every logon argument as given. The session was created just before, in
    // logon().
    data_sds.add("MF_VERSION", new Integer(mf_version));
    //-------------------------------------------------------------------------
    //  Return value.
    //-------------------------------------------------------------------------

    return(data_sds);
  }

  // Send a request for more messages.
  private void sendDsMoreMessage()
  throws OAException {
    //-------------------------------------------------------------------------
    //  Initialize the SDS.
    //-------------------------------------------------------------------------

    // Create the message.
    StructuredSet data_sds = new StructuredSet();
    // After the request, more goes back to 1, so only a new MORE 2 triggers another request.
    data_sds.add("MESSAGE_TYPE",  "DS_MORE");
    data_sds.add("USER_NAME",     user_name);

    //-------------------------------------------------------------------------
    //  Send the message.
    //-------------------------------------------------------------------------

    // Send the message.
    if( session.write( data_sds ) == false ) {
      // Throw an exception.
      throw new ServiceDownException(oa_service + " is down");
    }

    //-------------------------------------------------------------------------
    //  Set up further processing of incoming data.
    //-------------------------------------------------------------------------

    // Set the query status flag.
    more = 1;
  }

  // Process a message received from the datastream.
  private int processDsMessage(StructuredSet data_sds)
  throws OAException {
    //-------------------------------------------------------------------------
    //  Variables.
    //-------------------------------------------------------------------------

    // The data is to be returned in this.
    int rc = 0;

    //-------------------------------------------------------------------------
    //  Message type?
    //-------------------------------------------------------------------------

    String message_type = (String)data_sds.get("MESSAGE_TYPE");

    // A message without MESSAGE_TYPE throws NullPointerException. A DS_NACK must carry ERROR_CODE
    // as an Integer.
    if (message_type.equals("DS_NACK")) {
      rc = DS_NACK;
      
      // Store the error code.
      error_code = ((Integer)data_sds.get("ERROR_CODE")).intValue();
      
      // Store the error text.
      error_text = (String)data_sds.get("ERROR_TEXT");
      
    } else {
      if (message_type.equals("DS_ACK")) {
        // Get the number of values actually rewound.
        Integer count = (Integer)data_sds.get("REWIND_COUNT");
        if( count != null ) {
          // When REWIND_COUNT is absent, the previous count is kept.
          ds_ack_rewind_count = count.intValue();
        }
      } else {
        // The logoff is answered straight away with last_message_ref, which is "" if no DS_MESSAGE
        // carried a reference. The flag is set first, so it stays set even if sendLogoff throws.
        if (message_type.equals("DS_LOGOFF_REQUEST")) {
          // Set the return code.
          rc = DS_LOGOFF_REQ;

          // Set the flag to indicate a logoff request has been received.
          logoff_req_received = true;

          // Send logoff ack.
          sendLogoff(last_message_ref);
        } else {
          // Any other message type is dropped, and rc stays DS_ACK.
          if (message_type.equals("DS_MESSAGE")) {
            //-----------------------------------------------------------------
            //  Get more data if it exists.
            //-----------------------------------------------------------------

            // Look for more records.
            Integer val = (Integer)data_sds.get("MORE");

            // Check if there are any more records.
            if( val != null ) {
              // When MORE is absent, the previous state is kept.
              more = val.intValue();
            }

            // Check if we should ask for more data.
            if( more == 2 ) {
              // The next batch is requested before this message is queued.
              sendDsMoreMessage();
            }

            //-----------------------------------------------------------------
            //  Store message.
            //-----------------------------------------------------------------
            
            // Store message reference.
            String message_ref = (String)data_sds.get("DATASTREAM_REF");

            // Check if there is a data stream reference in the message.
            if( message_ref != null ) {
              // A DS_MESSAGE without a reference leaves the earlier one in place for the logoff
              // reply.
              last_message_ref = message_ref;
            }

            // Queue the message for processing.
            msg_q.put(data_sds);
          }
        }
      }
    }

    //-------------------------------------------------------------------------
    //  Return value.
    //-------------------------------------------------------------------------

    return(rc);
  }

  //============================================================================
  //  Private data.
  //============================================================================

  //----------------------------------------------------------------------------
  //  Session data.
  //----------------------------------------------------------------------------

  // Datastream name.
  private String datastream_name     = "";

  // OA service name.
  private String oa_service          = "";

  // User name.
  private String user_name           = "";

  // Message queue.
  private Queue  msg_q               = new Queue();

  // OA session.
  private SyncSession  session       = null;

  // Used to indicate the state of any further message processing.
  private int    more                = 1;

  // Row limit.
  private int    max_count           = 50;

  // The last datastream reference received in a DS_MESSAGE.
  private String last_message_ref    = "";
  
  // The number of values that have actually been rewound, as it is possible that
  // not as many rows existed as were requested.
  private int    ds_ack_rewind_count = 0;

  // Flag to indicate if a logoff request has been received or a logoff sent.
  private boolean logoff_req_received = false;
  
  // Error code;
  private int error_code = 0;
  
  // Error text;
  private String error_text = "";
}
