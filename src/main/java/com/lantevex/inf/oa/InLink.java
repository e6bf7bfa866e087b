package com.lantevex.inf.oa;

import com.lantevex.inf.utl.Log;
import com.lantevex.inf.utl.StructuredSet;

import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

/** InLink encapsulates an incoming (server) connection.
  */
class InLink extends Link
{
   /** Make perforce id visible */
   private static final String            perforceId =
      "@(#) $Id: //depot/javaInf/branches/v3.0/com/lantevex/inf/oa/InLink.java#1 $" ;

   /** Reference back to the server which creates the InLink */
   private Server             server = null;
   /** Set to true once the first session message on the link has been handled */
   private boolean            hadFirstMsg = false;

   /**
     * Constructor.
     * @param server The server class that handles link.
     * @param socket The socket for this link.
     */
   InLink(Server server, Socket socket)
   {
      super(socket);

      // The check skips building the trace string when this trace is off.
      if (Log.traceEnabled("LOG_TRACE_OA_CONNECTION"))
         Log.sendTrace("LOG_TRACE_OA_CONNECTION",getClass().getName(),
                       "InLink","Incoming connection accepted from " +
                        getAddress());

      this.server = server;
   }


   /** Receiving a service up event is unexpected on an incoming link
     * @param serviceNumber service number that is up
     */
   void serviceUp(int serviceNumber)
   {
      Log.sendTrace("LOG_WARNING",getClass().getName(), "serviceUp",
                    "Unexpected event on incoming link");
   }


   /** Receiving a service down event is unexpected on a incoming link
     * @param serviceNumber service number that is down
     */
   void serviceDown(int serviceNumber)
   {
      Log.sendTrace("LOG_WARNING",getClass().getName(), "serviceDown",
                    "Unexpected event on incoming link");
   }


   /** Deal with a new session that has been created
     * @param session reference to the new session (it will not be null)
     * @param init session initialisation context
     * @return true because InLink will always accept new sessions
     */
   boolean newSession(Session session, SessionMessage init)
   {
      // Control sessions are handled here and never reach the Server. A bad control message aborts
      // only that session, and the link still accepts sessions.
      if ((session.getOptions() & OpenAccess.controlSessionOption) != 0)  // control session
      {
         try
         {
            newControlSession(session,init.getStructuredSet());
         }
         catch(OAException e)
         {
            session.abort(e.getMessage());
         }
      }
      else
         server.newSession(session,init);

      // Set after any first session, control or not, so a later REQ_SET_CAPABILITY is refused.
      hadFirstMsg = true;

      return true;
   }


   /** Deal with socket closure */
   void linkClosed()
   {
      if (Log.traceEnabled("LOG_TRACE_OA_CONNECTION"))
         Log.sendTrace("LOG_TRACE_OA_CONNECTION",getClass().getName(),
                       "linkClosed","Incoming link from "+getAddress() +
                        " closed");

      server.linkClosed(this);
   }


   /** Send a service up (128) or service down (129) message on the link */
   void writeServiceStatus(int serviceNumber, boolean isUp)
   {
      // 128 means the service is up and 129 means it is down.
      write(new Message(isUp ? Message.OAM_SERVICE_UP : Message.OAM_SERVICE_DOWN, serviceNumber));
   }


   // =========================================================================
   //          Private methods
   // =========================================================================


   /** Deal with a control session setup message
     * @param session reference to the session on which it arrived
     * @param data the message payload
     * @exception OAException incoming message is invalid for some reason
     */
   private void newControlSession(Session session, StructuredSet data)
      throws OAException
   {
      if (data == null)
         throw new OAException("No data on control session message");

      Object                     val;
      String                     msgType;
      String                     userName;

      val = null;

      val = data.get("MESSAGE_TYPE");

      // Both fields must be exactly of class String. USER_NAME is checked for presence but not
      // used further.
      if (val == null || val.getClass() != String.class)
         throw new OAException("No MESSAGE_TYPE on control session message");

      msgType = (String)val;

      val = data.get("USER_NAME");

      if (val == null || val.getClass() != String.class)
         throw new OAException("No USER_NAME on control session message");

      userName = (String)val;

      // REQ_SET_CAPABILITY is the only control message type accepted.
      if (msgType.equals("REQ_SET_CAPABILITY"))
         handleCapabilityRequest(session,data);
      else
         throw new OAException("Invalid MESSAGE_TYPE \"" + msgType + "\"" +
                               " for control session");
   }


   /** Work out response to a "REQ_SET_CAPABILITY" message on a control session
     * @param session reference to the 'open control' session
     * @param data the payload of the opening message
     * @exception OAException incoming message is invalid for some reason
     */
   private void handleCapabilityRequest(Session session, StructuredSet data)
      throws OAException
   {
      // This still reads false for the very first message, because newSession sets it only after
      // this handling returns.
      if (hadFirstMsg)     // Somehow this message didn't come first
      {
         Log.sendTrace("LOG_WARNING",getClass().getName(), "handleCapabilityRequest",
                       "Rejected \"REQ_SET_CAPABILITY\" message, it is not the" +
                       " first message received on the link");

         throw new OAException("\"REQ_SET_CAPABILITY\" message must " +
                               "be the first message received on a link");
      }

      Enumeration                req = data.getRepeating("CAPABILITIES");
      Object                     val;
      String                     capability;
      Vector                     ack = new Vector();    // Vector of strings
      long                       bits = 0;

      // An empty CAPABILITIES list still gets a reply, with no capabilities and bits 0.
      if (req == null)
         throw new OAException("Missing \"CAPABILITIES\" field on \"REQ_SET_CAPABILITIES\" message");

      while (req.hasMoreElements())
      {
         val = req.nextElement();

         // A single non-String entry fails the whole request before any reply is sent.
         if (val == null || val.getClass() != String.class)
            throw new OAException("\"CAPABILITIES\" field on " +
                                  "\"REQ_SET_CAPABILITY\" message " +
                                  "is the wrong type");

         capability = (String)val;

         // Accept each allowed capability once, skipping duplicates

         if (ack.indexOf(capability) == -1 &&
             OpenAccess.allowRequestedCapability(capability))
         {
            ack.addElement(capability);
            bits |= OpenAccess.getCapabilityBit(capability);
         }
      }

      // Send back the reply

      StructuredSet              repliedData = new StructuredSet();
      Enumeration                matches;

      repliedData.add("MESSAGE_TYPE","REP_SET_CAPABILITY");
      // Always 0; a refused capability is simply left out of the reply.
      repliedData.add("ERROR_CODE",new Integer(0));

      matches = ack.elements();

      while (matches.hasMoreElements())
         repliedData.addRepeating("CAPABILITIES",
                                 (String)matches.nextElement());

      // With no writer, no reply is sent and the capabilities stay unchanged. Holding the writer
      // lock keeps other writes from falling between the reply and the capability switch.
      if (writer != null)
         synchronized (writer)
         {
            session.write(repliedData,true);

            // And now tell Link from here on the capabilities to use
            setCapabilities(bits);
         }
   }

}
