package com.lantevex.inf.oa;

import com.lantevex.inf.cont.Queue;
import com.lantevex.inf.utl.Log;
import com.lantevex.inf.utl.StructuredSet;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
* This class provides a synchronous interface to the open access services. It
* can be used with the contact service facility to ensure that an open access
* service is available before attempting a session with the service.
* <p>
* It wraps a Session, registers itself as a SessionListener with it and
* queues the received messages, so that they can be read with blocking calls.
*/
public class SyncSession
implements Externalizable
{
  private static final String perforceId =
  "@(#) $Id: //depot/javaInf/branches/v3.0/com/lantevex/inf/oa/SyncSession.java#1 $";

  // The underlying asynchronous session.
  private Session asyncSession = null;

  // A listener which is always registered with asyncSession.
  private MySessionListener  myListener     = new MySessionListener();
  // Messages received from asyncSession and not read yet.
  private Queue              msgQueue       = new Queue();

  // How long to wait when contacting the service.

  private int               contactServiceTimeout = 5000;

  // True for first write.
  private boolean           firstWrite = true;

  // Serves as a flag for the sessions listener notification.
  private boolean           sessLstnrNotified = false;
  // Serves as a flag for the service listener notification.
  private boolean           servLstnrNotified = false;

  // A listener which is registered with asyncSession. It queues each received
  // message and wakes up a waiting read().
  class MySessionListener
  implements SessionListener
  {
    public void sessionData( SessionEvent event )
    {
      // The lock is the same monitor read() waits on, so the put and the flag are seen by the
      // woken reader.
      synchronized( SyncSession.this ) {
        msgQueue.put( event.getSessionMessage() );
        // This flag lets a timed read() tell a real notify from a timeout.
        sessLstnrNotified = true;
        SyncSession.this.notifyAll();
      }
    } // sessionData

  } // class MySessionListener

  // A listener which is registered with OpenAccess. When the service of this
  // session comes up, it wakes up a waiting thread and removes itself.
  class MyServiceListener
  implements ServiceListener
  {
    public void serviceUp( ServiceEvent event )
    {
      // Events for other services are ignored, and the listener stays registered until write()
      // removes it.
      if ( event.getService().equals( SyncSession.this.getService() ) ) {
        synchronized( SyncSession.this ) {
          servLstnrNotified = true;
          SyncSession.this.notifyAll();
        }
        OpenAccess.removeServiceListener( this );
      }
    } // serviceUp

    public void serviceDown( ServiceEvent event )
    {
    } // serviceDown

  } // class MyServiceListener

  /**
  * Default constructor of Session. Service name will need to be set
  * before trying to write messages, userData may be set.
  * @throws OAException
  */
  public SyncSession()
  throws OAException
  {
    // With no service set, write() skips the contact wait because getService() is null.
    asyncSession = new Session();
    asyncSession.addSessionListener( myListener );
  }

  /**
  * The constructor does not set the user data or a service listener.
  *
  * @param  serviceName service name
  * @throws OAException
  */
  public SyncSession( String serviceName )
  throws OAException
  {
    this( serviceName, null, null );
  }

  /**
  * The constructor sets the service name, and the user data and the service
  * listener if they are not null.
  *
  * @param  serviceName service name
  * @param  userData    user data
  * @param  lst         service listener
  * @throws OAException
  */
  public SyncSession( String serviceName, Object userData, ServiceListener lst )
  throws OAException
  {
    asyncSession = new Session();
    asyncSession.setService( serviceName );
    if ( userData != null ) {
      asyncSession.setUserData( userData );
    }
    // We always have to set the notification listener.
    asyncSession.addSessionListener( myListener );
    if ( lst != null ) {
      asyncSession.addServiceListener( lst );
    }
  }

  /**
  * Sets service name of a new session. (It must be call only once).
  *
  * @param name
  * @throws OAException
  */
  public void setService( String name )
  throws OAException
  {
    asyncSession.setService( name );
  }

  /**
  * Returns service name.
  *
  * @return  service name
  */
  public String getService()
  {
    return( asyncSession.getService() );
  }

  /**
  * Sets user data. It can be more general than just String.
  *
  * @param userData
  */
  public void setUserData( Object userData )
  {
    asyncSession.setUserData( userData );
  }

  /**
  * Returns user data.
  *
  * @return user data
  */
  public Object getUserData()
  {
    return( asyncSession.getUserData() );
  }

  /**
  * Sets contact service timeout.
  *
  * @param csTimeout timeout in milliseconds
  */
  public synchronized void setContactServiceTimeout( int csTimeout )
  {
    contactServiceTimeout = csTimeout;
  }

  /**
  * Returns contact service timeout.
  *
  * @return timeout in milliseconds
  */
  public synchronized int getContactServiceTimeout()
  {
    return contactServiceTimeout;
  }

  /**
  * Adds service listener.
  *
  * @param  l
  */
  public void addServiceListener( ServiceListener l )
  {
    asyncSession.addServiceListener( l );
  }

  /**
  * Removes service listener.
  *
  * @param  l
  */
  public void removeServiceListener( ServiceListener l )
  {
    asyncSession.removeServiceListener( l );
  }

  /**
  * Writes a structured set to the server. On the first write, if the service
  * is not up, waits up to contactServiceTimeout milliseconds for it to come
  * up. If the session has ended while received messages are still unread,
  * the message is discarded.
  *
  * @param set SDS
  * @return false if the underlying write failed, true otherwise
  */
  public boolean write( StructuredSet set )
  {
    boolean result = true;
    boolean doWrite = false;

    // If it is the first write(), and contactServiceTimeout > 0, then wait
    // for the service up for contactServiceTimeout milliseconds.
    // firstWrite must be set to false even if the service is already available
    // at that time. The service name is read before this object is locked, as
    // the Session object is never locked inside it.
    String service = getService();
    synchronized( this ) {
      // firstWrite is cleared only when all three conditions hold. If the service is still unset
      // on the first write, a later write can still wait. A timeout of 0 or less never waits.
      if ( firstWrite && ( contactServiceTimeout > 0 ) && ( service != null ) ) {
        firstWrite = false;
        try {
          // An OAException from isServiceUp or contactService is ignored, and the write goes
          // ahead.
          if ( !OpenAccess.isServiceUp( service ) ) {
            MyServiceListener lst = new MyServiceListener();
            // First we assign a serviceListener, not caring how many others are
            // already registered. Then we have to call contactService() because we
            // expect a serviceUp() event before the timeout coming to us. After the
            // call to contactService() returns, initiate waiting with timeout. The
            // listener only reacts to events for this session's service.
            OpenAccess.addServiceListener( lst );
            OpenAccess.contactService( service );
            try {
              // wait() releases this monitor so serviceUp can take it. It can also end early on a
              // sessionData notify, and it is not repeated.
              wait( contactServiceTimeout );
            } catch( InterruptedException e ) {
            }
            // This is harmless if serviceUp already removed the listener.
            OpenAccess.removeServiceListener( lst );
          }
        } catch( OAException e ) {
        }
      }
    }

    // The Session object is locked first, then this object, in the same
    // order as in ended().
    synchronized( asyncSession ) {
      synchronized( this ) {
        if ( !asyncSession.ended() || msgQueue.isEmpty() || asyncSession.eventPending() ) {
          doWrite = true;
        } else {
          // Log the discarded message, since otherwise it may look like data loss.
          if ( Log.traceEnabled( "LOG_TRACE_OA_DATADUMP" ) ) {
            String note = "Discarding the following message: session end is pending\n";
            Log.sendTrace( "LOG_TRACE_OA_DATADUMP", getClass().getName(), "write", note + set );
          }
        }
      }
    }

    // The write itself is done without holding the lock on this object.
    if ( doWrite ) {
      // The write is made without the lock, so sessionData can deliver replies while the write is
      // in progress.
      result = asyncSession.write( set );
    }
    return result;
  } // write

  /**
  * Writes a structured set to the server.
  *
  * @param  set SDS
  * @param  immediate - if true can send immediately, otherwise can only place in buffer for now
  *
  * @return true if the message was successfully sent or buffered, false if it wasn't sent or buffered
  */
  public boolean write( StructuredSet set, boolean immediate )
  {
    return( asyncSession.write( set, immediate ) );
  }

  /**
  * Aborts the session.
  *
  * @param  text explanation
  */
  public void abort( String text )
  {
    asyncSession.abort( text );
  }

  /**
  * Blocking call without timeout.
  *
  * @return session message
  * @throws InterruptedException if interrupted while waiting
  */
  public SessionMessage read()
  throws InterruptedException
  {
    // A negative timeout waits until a message is queued.
    return( read( -1 ) );
  }

  /**
  * Blocking call with timeout. A negative timeout waits until a message
  * arrives. Throws SessionNotActiveException if the session has ended and
  * no messages are left.
  *
  * ATTENTION: timeout 0 means to not wait at all...
  *
  * @param  timeout timeout in milliseconds
  *
  * @return message
  * @throws InterruptedException if interrupted while waiting
  */
  public SessionMessage read( int timeout )
  throws InterruptedException
  {
    SessionMessage msg = null;

    // The Session object is locked first, then this object, in the same
    // order as in ended().

    synchronized( asyncSession ) {
      synchronized( this ) {
        if ( ended() && msgQueue.isEmpty() ) {
          throw new SessionNotActiveException( "Session has ended" );
        }
      }
    }

    synchronized( this ) {
      // With a timeout of 0 the queue is read at once, whether or not it is empty.
      if ( timeout != 0 ) {
        boolean timedOut = false;
        while ( msgQueue.isEmpty() && !timedOut) {
          // The timeout restarts on every notify that brings no message, so the total wait can
          // exceed it.
          if (timeout > 0) {
            // Clear the flags so that a notification left over from an
            // earlier wait() is not taken for a new one. A wait() that ends
            // with neither flag set is treated as a timeout.
            servLstnrNotified = false;
            sessLstnrNotified = false;
            wait( timeout );
            timedOut = !servLstnrNotified && !sessLstnrNotified;
          } else {
            // The loop re-checks the queue after each wake-up.
            wait();
          }
        }
      }
      // After a timeout the queue may still be empty.
      msg = (SessionMessage)msgQueue.get();
    }

    return msg;
  }

  /**
  * Returns true if the underlying session has ended and all received
  * messages have been read.
  *
  * @return true if session has ended
  */
  public final boolean ended()
  {
    synchronized( asyncSession ) {
      synchronized( this ) {
        return( asyncSession.ended() && msgQueue.isEmpty() );
      }
    }
  }

  /**
  * Returns a string representation of the object.
  *
  * @return string representation of the object
  */
  public String toString()
  {
    return( "msgQueue is " + msgQueue + ", asyncSession is " + asyncSession );
  }

  /**
  * IMPORTANT: IF YOU MODIFY THIS FUNCTION YOU MUST MAKE THE APPROPRIATE CHANGE TO READEXTERNAL!!!
  *
  * @param  output object output
  */
  public void writeExternal( ObjectOutput output )
  throws IOException
  {
    // Only the wrapped session is written. The queue, the timeout and firstWrite are not saved.
    asyncSession.writeExternal( output );
  }

  /**
  * This must reverse writeExternal exactly.
  *
  * @param  input object input
  */
  public void readExternal( ObjectInput input )
  throws IOException
  {
    asyncSession.readExternal( input );
  }

}
