package com.lantevex.inf.examples;

import com.lantevex.inf.oa.NewSessionEvent;
import com.lantevex.inf.oa.NewSessionListener;
import com.lantevex.inf.oa.OAException;
import com.lantevex.inf.oa.OpenAccess;
import com.lantevex.inf.oa.Server;
import com.lantevex.inf.oa.Session;
import com.lantevex.inf.oa.SessionEvent;
import com.lantevex.inf.oa.SessionListener;
import com.lantevex.inf.oa.SessionMessage;
import com.lantevex.inf.utl.Log;
import com.lantevex.inf.utl.StructuredSet;

import java.io.IOException;
import java.util.Enumeration;
import java.util.TooManyListenersException;
import java.util.Vector;

/** The most simple server that can implement a snapshot/realtime query. All
  * queries respond with current date as time_t in the form
  * {ROW_REF=1,CURRENT_TIME_T=912384786}. Real-time queries have their
  * CURRENT_TIME_T amended every 5 seconds.
  *
  */
public class SimpleServer {
   /** Make ID visible */
   private static final String        perforceId =
      "$Id: //depot/javaInf/branches/v3.0/com/lantevex/inf/examples/SimpleServer.java#1 $" ;

   private Server                     server ;
   /**
    * Holds only real-time sessions. It is added to in newQuery, removed from in queryEnded and
    * walked in mainLoop, each time under the lock on this object.
    */
   private Vector<Session>            sessionList = new Vector<Session>();
   /**
    * Whole seconds since the epoch, narrowed to int; see setCurrentTimeT.
    */
   private int                        currentTimeT = 0 ;
   /**
    * One listener instance is shared by every real-time session.
    */
   private SL                         sessionListener ;

   /** Constructor for the SimpleServer example */
   public SimpleServer(String serviceName)
      throws OAException, IOException
   {
      server = new Server(serviceName);

      try
      {
         // The only new-session listener ever added, so TooManyListenersException is not expected.
         server.addNewSessionListener(new NSL());
      }
      catch(TooManyListenersException x)
      {
         // One-off so can't happen
      }

      sessionListener = new SL();
   }

   /** Main loop. Every 5 seconds this code raises/updates the value of
     * CURRENT_TIME_T
     */
   public void mainLoop()
   {
      server.setServiceUp(true);

      while (true)
      {
         try
         {
            // An interrupt only cuts the wait short; the update below is still sent.
            Thread.currentThread().sleep(5000);
         }
         catch (InterruptedException e)
         {
            // Carry on with the update
         }

         setCurrentTimeT();           // Get new value for CURRENT_TIME_T

         Enumeration                sessions = sessionList.elements();
         StructuredSet              set = new StructuredSet();

         set.add("MESSAGE_TYPE","QUERY_UPDATE");
         // Uses ROW_REF 1, the same row sent in the QUERY_ACK, so each client amends the row it
         // already holds.
         embedRow("AMENDED", set);

         // Holding the lock keeps newQuery and queryEnded from changing the list while updates are
         // written.
         synchronized(this)
         {
            while (sessions.hasMoreElements())
               ((Session)sessions.nextElement()).write(set);
         }
      }
   }

   /** Listener for new sessions. These will either be QUERY_SNAPSHOT or
     * QUERY_REAL_TIME messages
     */
   class NSL implements NewSessionListener
   {
      public void newSession(NewSessionEvent event)
      {
         Session             session = event.getSession();
         StructuredSet       msg = event.getSessionMessage().getStructuredSet();
         boolean             isRealTime = false;
         // Both query kinds map to 1; isRealTime is what tells them apart.
         int                 msgType = 0;     // 0 is for bad/unrecognised

         Object              val = msg.get("MESSAGE_TYPE");

         // The exact class must be String, so a non-String MESSAGE_TYPE is treated as
         // unrecognised.
         if (val != null && val.getClass() == String.class)
         {
            String                msgTypeString = (String)msg.get("MESSAGE_TYPE");

            if (msgTypeString.equals("QUERY_REAL_TIME"))
            {
               msgType = 1;
               isRealTime = true;
            }
            else if (msgTypeString.equals("QUERY_SNAPSHOT"))
            {
               msgType = 1;
               isRealTime = false;
            }
         }

         // Anything other than the two query types aborts the session, and nothing else is sent.
         if (msgType == 0)
            session.abort("Unrecognised or no message type - this " +
               "server supports the query protocol");

         if (msgType != 0)
            handleQuerySession(session, msg, isRealTime);
      }


      /** Deal with the creation of new query sessions
        * @param session reference to the new session
        * @param msg reference to the opening message
        * @param isRealTime true for real-time, false for snapshot
        */
      void handleQuerySession(Session session, StructuredSet msg,
                              boolean isRealTime)
      {
         String                     errorDetails = null;
         int                        errorCode = 0;

         Object                     val = msg.get("QUERY_NAME");

         // Error 101 means QUERY_NAME is missing or is not a String; 100 means any name other than
         // TIME_T.
         if (val == null || val.getClass() != String.class)    // Missing or wrong type
         {
            errorDetails = "Missing mandatory string field QUERY_NAME";
            errorCode = 101;
         }
         else if (((String)val).equals("TIME_T") == false)     // Invalid QUERY_NAME
         {
            errorDetails = "Invalid query name";
            errorCode = 100;
         }
         else                                                  // We can handle it
         {
            newQuery(session, isRealTime);
         }

         if (errorDetails != null)  // Send an error message
         {
            StructuredSet           errmsg = new StructuredSet();
            errmsg.add("MESSAGE_TYPE","QUERY_NACK");
            errmsg.add("ERROR_TEXT",errorDetails);
            errmsg.add("ERROR_CODE",new Integer(errorCode));
            // Written with true, like a snapshot reply, because nothing more follows a rejected
            // query.
            session.write(errmsg,true);
         }
      }
   } // SimpleServer.NSL


   /** Listener for any messages on a session (as appropriate for sessions
     * implementing the query protocol) */
   class SL implements SessionListener
   {
      public void sessionData(SessionEvent event)
      {
         SessionMessage          sessionData = event.getSessionMessage();

         // End and abort both stop updates for the session; any other message is only logged.
         if (sessionData.isEnd() || sessionData.isAbort())   // Session ended
            queryEnded(event.getSession());
         else
            Log.sendTrace("LOG_WARNING",getClass().getName(),"sessionData",
               "Unexpected session message received: "+sessionData.getStructuredSet());
      }
   }

   /** Main routine. Expects the service name as the single argument */
   public static void main(String args[])
   {
      if (args.length != 1)
      {
         System.out.println("Usage is: "+SimpleServer.class.getName()+" <service name>");
         System.exit(1);
      }

      try
      {
         // Must run before the Server is built in the constructor.
         OpenAccess.initialise();

         SimpleServer server = new SimpleServer(args[0]); // NB: Throws exceptions

         server.mainLoop();  // Won't return unless underlying layer falls over
      }
      catch (Exception error)
      {
         Log.sendTrace("LOG_WARNING",SimpleServer.class.getName(),"main",error);
         System.exit(1);
      }
   }



   // -----------------------------------------------------------------------
   //                Private methods
   // -----------------------------------------------------------------------

   /** Deal with a new query that has been initiated */
   void newQuery(Session session, boolean isRealTime)
   {
      StructuredSet            set = new StructuredSet();

      set.add("MESSAGE_TYPE","QUERY_ACK");
      set.addRepeating("COLUMN_NAMES","ROW_REF");
      set.addRepeating("COLUMN_NAMES","CURRENT_TIME_T");
      set.add("MORE",new Integer(0));
      // Refreshed here so the ack is current. Otherwise it would carry the last loop value, which
      // may be up to 5 seconds old, or 0 before the first loop pass.
      setCurrentTimeT();
      // Adds ROW[0].ROW_REF=1 and ROW[0].CURRENT_TIME_T=<seconds>.
      embedRow("ROW",set);

      if (isRealTime)
      {
         // The listener is attached before the ack goes out, so an end or abort can take the
         // session off the list.
         session.addSessionListener(sessionListener);
         session.write(set);

         synchronized(this)
         {
            sessionList.addElement(session);
         }
      }
      else     // Ready for the snapshot to just go out now
         session.write(set,true);
   }

   /** Remove a session from the current list */
   synchronized void queryEnded(Session session)
   {
      sessionList.removeElement(session);
   }

   /** Synchronise what we hold for the current date as time_t */
   private void setCurrentTimeT()
   {
      // For example, 912384786123 ms becomes 912384786.
      currentTimeT = (int)(System.currentTimeMillis() / 1000);
   }

   /** Embed a row in the message back to the client */
   private void embedRow(String prefix, StructuredSet msg)
   {
      // Always one row at index 0, with ROW_REF fixed at 1.
      msg.add(prefix+"[0].ROW_REF",new Integer(1));
      msg.add(prefix+"[0].CURRENT_TIME_T",new Integer(currentTimeT));
   }
}
