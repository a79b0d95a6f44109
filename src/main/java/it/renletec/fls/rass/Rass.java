package it.renletec.fls.rass;

import com.google.protobuf.ByteString;

import flssvc.Messages;

import it.renletec.connector.CommIf;
import it.renletec.fls.FlsDevice;
import it.renletec.fls.FlsDriver;
import it.renletec.fls.FlsMessageFilter;
import it.renletec.fls.FlsMessageListener;
import it.renletec.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Remote assistance manager; RASS messages from the driver are queued and handled on its own
 * "RASS" thread.
 */
public class Rass implements FlsMessageListener {

    public enum RassMode {OFF, LOCAL, CLIENT, SERVER, FAIL};

    public static boolean Debug = false;
    /**
     * Only rassMsg messages on the RASS service reach msgReceived.
     */
    private final static FlsMessageFilter rassMessageFilter = FlsMessageFilter.BuildMsgIdFilter(FlsDriver.RASS, Messages.flsmsgT.msgIdT.rassMsg);

    private Object _lock = new Object();
    private RassMode _mode = RassMode.OFF;
    private RassOperator _operator = null;
    private RassCustomer _customer = null;
    /**
     * Keyed by session id; -1 is used by broadcast status messages.
     */
    private Hashtable<Integer,RassSession> _sessions = new Hashtable<Integer,RassSession>();
    private List<RassSessionListener> _sessionListeners = new CopyOnWriteArrayList<RassSessionListener>();
    private List<RassModeListener> _modeListeners = new CopyOnWriteArrayList<RassModeListener>();
    /**
     * Guarded by its own monitor; msgReceived appends and the handler thread drains it.
     */
    private List<flssvc.Messages.flsmsgT> rassMsgList = new ArrayList<flssvc.Messages.flsmsgT>();
    private MsgHandler msgHandler = null;
    private String _host = "127.0.0.1";
    private int _port = 62293;

    public Rass( String host, int port ) {
        _host = host;
        _port = port;
    }

//=================================== MANAGEMENT =====================================

    public void start() {
        // The handler thread starts before the listener is registered, so no message arrives
        // without a consumer.
        FlsDriver _comm = FlsDriver.getInstance();
        msgHandler = new MsgHandler();
        Thread t = new Thread( msgHandler, "RASS" );
        t.start();
        _comm.registerMessageListener( this, rassMessageFilter );
    }

    public void stop() {
        FlsDriver _comm = FlsDriver.getInstance();
        // Unregister first so no new messages wake the handler after it is armed to stop.
        _comm.unregisterMessageListener( this,  rassMessageFilter );
        if (msgHandler != null) {
            msgHandler.armStop();
        }
        // Wakes the handler so it sees the stop flag instead of waiting for another message.
        synchronized( rassMsgList ) {
            rassMsgList.notify();
        }
        msgHandler = null;
    }

    private void terminate() {
        synchronized( _lock ) {
            _sessions.clear();
        }
    }

    /**
     * Caller must hold the switchMode monitor; returns false without changing mode when the
     * transition is not allowed or the send fails.
     */
    private boolean start( RassMode mode ) {
        boolean res = false;
        FlsDriver _comm = FlsDriver.getInstance();
        synchronized( _lock ) {
        	switch( mode ) {
	            case OFF : {
	                _mode = RassMode.OFF;
	                res = true;
	                break;
	            }
	            case LOCAL : {
	                _mode = RassMode.LOCAL;
	                res = true;
	                break;
	            }
	            case CLIENT : {
	                // Mode switching allowed only starting from LOCAL mode in client mode and if client role is enabled
	                if( (_mode != RassMode.LOCAL) || !_comm.getRass().clientSupported() || (_customer == null)) return false;
	                Messages.flsmsgT.Builder msgBuilder = _comm.getMessageWithIdBuilder( Messages.flsmsgT.msgIdT.rassMsg );
	                Messages.rassT.Builder rassBuilder = msgBuilder.getRassBuilder().setId( Messages.rassT.msgIdT.request );
	                Messages.rassRequestT.Builder requestBuilder = 
	                    rassBuilder.getRreqBuilder()
		                    .setCompany( _customer.getCompany() )
		                    .setCountry( _customer.getCountry() )
		                    .setEmail( _customer.getEmail() )
		                    .setName( _customer.getFirstName() )
		                    .setSurname( _customer.getLastName() )
		                    .setPhone( _customer.getPhone() )
		                    .setMobile( _customer.getMobile() )
		                    .setComment( _customer.getComment() )
		                    .setUiVersion( _customer.getUIVersion() )
		                    .setServerAddr( _host )
		                    .setServerPort( _port );
	                // Every known device serial is sent as UTF-8 bytes in the request.
	                Collection<FlsDevice> devices = _comm.getDevices();
	                for( FlsDevice dev : devices ) {
	                    requestBuilder.addSnums( ByteString.copyFromUtf8( dev.getSerial() ) );
	                }
	                rassBuilder.setRreq( requestBuilder );
	                msgBuilder.setRass( rassBuilder );
	                try {
	                    // Waits up to TIMEOUT ms for the reply; an interrupt leaves res false.
	                    res = _comm.sendMessageWithReply( FlsDriver.RASS, msgBuilder.build(), CommIf.TIMEOUT );
	                } catch( InterruptedException e ) {
	                    Logger.getInstance().error( e );
	                }
	                // With Debug set, CLIENT mode is entered even if the request failed.
	                res |= Rass.Debug;
	                if( res ) {
	                    _mode = RassMode.CLIENT;
	                }
	                break;
	            }
	            case SERVER : {
	                // Mode switching allowed only starting from LOCAL or OFF or FAIL mode in server mode and if server role is enabled
	                if( ((_mode != RassMode.OFF) && (_mode != RassMode.LOCAL) && (_mode != RassMode.FAIL)) || !_comm.getRass().serverSupported() || (_operator == null)) return false;
	                Messages.flsmsgT.Builder msgBuilder = _comm.getMessageWithIdBuilder( Messages.flsmsgT.msgIdT.rassMsg );
	                Messages.rassT.Builder rassBuilder = msgBuilder.getRassBuilder().setId( Messages.rassT.msgIdT.offer );
	                Messages.rassOfferT.Builder offerBuilder = 
	                    rassBuilder.getRofferBuilder()
		                    .setNick( _operator.getLogin() )
		                    .setName( _operator.getFirstName() )
		                    .setSurname( _operator.getLastName() )
		                    .setUiVersion( _operator.getUIVersion() )
		                    .setServerAddr( _host )
		                    .setServerPort( _port );
	                rassBuilder.setRoffer( offerBuilder );
	                msgBuilder.setRass( rassBuilder );
	                try {
	                    res = _comm.sendMessageWithReply( FlsDriver.RASS, msgBuilder.build(), CommIf.TIMEOUT );
	                } catch( InterruptedException e ) {
	                    Logger.getInstance().error( e );
	                }
	                if( res ) {
	                    _mode = RassMode.SERVER;
	                }
	                break;
	            }
	            case FAIL : {
	                _mode = RassMode.FAIL;
	                res = true;
	                break;
	            }
	        }
	        return res;
        }
    }

    /**
     * Same-mode requests succeed without clearing sessions or notifying. Otherwise sessions are
     * dropped before the new mode is tried, so a failed switch still loses them.
     */
    public synchronized boolean switchMode( RassMode mode ) {
    	RassMode oldMode = _mode;
    	if (mode == _mode) return true;
        // Sessions are cleared locally only; no terminate message is sent to the peers.
        terminate();
        if( start( mode ) ) {
            /* Notify mode change */
            notifyRassModeChange( mode, oldMode );
            return true;
        } else {
            return false;
        }
    }

    public RassMode getMode() {
        synchronized( _lock ) {
	        return _mode; 
        }
    }

    /**
     * Must be set before switching to SERVER and before server sessions are created, which read
     * its login.
     */
    public void setOperator( RassOperator op ) {
        _operator = op;
    }

    public RassOperator getOperator() {
        return _operator;
    }

//=================================== MESSAGE RECEIVING ======================================

    public void msgReceived( Object sender, CommIf.Service svc, Messages.flsmsgT msg ) {
        synchronized( rassMsgList ) {
            rassMsgList.add( msg );
            rassMsgList.notify();
        }
    }

//=================================== MESSAGE PROCESSING ======================================

    private class MsgHandler implements Runnable {
        private boolean _stopping = false;

        /**
         * Waits only while the queue is empty, and each wake drains the whole queue, so a message
         * queued while processing runs is handled in the same pass or the next.
         */
        public void run() {
            flssvc.Messages.flsmsgT msg = null;
            while( true ) {
                // Wait for a new message
                synchronized( rassMsgList ) {
                    try {
                        while( rassMsgList.isEmpty() && !_stopping ) {
                            rassMsgList.wait();
                        }
                    } catch (InterruptedException e) {
                        // An interrupt ends the thread.
                        break;
                    }
                }

                /* If stopping requested */
                synchronized( _lock ) {
                    if( _stopping ) return;
                }

                // Get first received message in queue and process it
                while( true ) {
                    synchronized( rassMsgList ) {
                        if( rassMsgList.isEmpty() ) break;
                        msg = rassMsgList.remove( 0 );
                    }
                    Messages.rassT rassMsg = msg.getRass();
                    // A message without a session id is skipped.
                    if( !rassMsg.hasSessionId() ) continue;
                    int sessionId = rassMsg.getSessionId();
                    RassSession session = getSession( sessionId );
                    switch( rassMsg.getId().getNumber() ) {
                        // Status message
                        case 2 : {
                            Messages.rassStatusT status = rassMsg.getRstatus();
                            /* Update session status and notify change */
                            // Status message not bound to a single session (broadcast status msg)
                            if( sessionId == -1 ) {
                                // In CLIENT mode with no sessions, a broadcast status 5 creates a
                                // session with id -1 so the state can be reported.
                                if( (getMode() == RassMode.CLIENT) && _sessions.isEmpty() && (status.getStatus().getNumber() == 5)) {
                                    session = new RassClientSession( sessionId, status.getStatus() );
                                    _sessions.put( sessionId, session );
                                }
                                Object[] allSessions = _sessions.values().toArray();
                                for( Object o : allSessions ) {
                                    updateSessionState( (RassSession)o, status.getStatus() );
                                }
                                // If some error with RASS external service is reported, switch to fail mode automatically
                                if( ((getMode() == RassMode.SERVER) && (status.getStatus().getNumber() == 5)) || (status.getStatus().getNumber() == 1) ) {
                                    // Runs on the handler thread and clears all sessions.
                                    switchMode( RassMode.FAIL );
                                }
                            } else {
                                // The first status for an unknown id creates the session: server
                                // sessions carry the customer request, client sessions only the
                                // state.
                                if( session == null ) {
                                    // First session state message received from server (first or restored rass session)
                                    // Create session and notify
                                    if( getMode() == Rass.RassMode.SERVER ) {
                                        session = new RassServerSession( sessionId, status.getStatus(), rassMsg.getRreq() );
                                        // Throws if no operator is set.
                                        session.setOpName( _operator.getLogin() );
                                    } else {
                                        session = new RassClientSession( sessionId, status.getStatus() );
                                    }
                                    _sessions.put( sessionId, session );
                                    notifyNewRassSession( session );
                                }
                                if( status.hasNick() ) {
                                    session.setOpName( status.getNick() );
                                }
                                updateSessionState( session, status.getStatus() );
                            }
                            break;
                        }
                        // Chat message
                        case 3 : {
                            // Notify chat to the listeners
                        	if (session != null) {
                        		// Chat for an unknown session is dropped.
                        		session.notifyChat( rassMsg.getRchat().getText() );
                        	}
                            break;
                        }
                        default : {
                            break;
                        }
                    }
                }
            } 
        }

        /**
         * Takes effect at the next wake of the handler.
         */
        public void armStop() {
            _stopping = true;
        }

    }

//=================================== SESSIONS ======================================

    /**
     * Update the session state parameters. Remove session if terminated.
     * 
     * @param session
     * @param status
     */
    private void updateSessionState( RassSession session, Messages.rassStatusT.stateT status ) {
        synchronized( session ) {
            Messages.rassStatusT.stateT prevStatus = session.getState();
            session.setState( status );
            notifyRassSessionStateChanged( session, prevStatus );
            if( _sessions.containsValue( session ) && 
                    ( status.equals( Messages.rassStatusT.stateT.done ) || 
                      status.equals( Messages.rassStatusT.stateT.network_error ) ||
                      status.equals( Messages.rassStatusT.stateT.service_unavail ) ||  
                      status.equals( Messages.rassStatusT.stateT.refused ) ) ) {
                _sessions.remove( session.getId() );
            }
        }
    }

    /**
     * Get the session object for the specified id
     * 
     * @param id
     */
    public RassSession getSession( int id ) {
        return _sessions.get( id );
    }

    /**
     * Get all the sessions stored in the RASS object
     */
    public Collection<RassSession> getSessions() {
        // A copy, so that callers can iterate it while the handler adds or removes sessions.
        return new ArrayList<RassSession>( _sessions.values() );
    }

    /**
     * Register a listener for events related to remote assistance sessions
     *  
     * @param listener
     */
    public void registerSessionListener( RassSessionListener listener ) {
            // Duplicates are ignored so a listener is notified once per event.
            if( !_sessionListeners.contains( listener ) ) {
                    _sessionListeners.add( listener );
            }
    }
	
    /**
     * Unregister a previously registered listener for events related to remote assistance sessions
     *  
     * @param listener
     */
    public void unregisterSessionListener( RassSessionListener listener ) {
        _sessionListeners.remove( listener );
    }

    /**
     * Notify all the session listeners of a new available session
     * 
     * @param session
     */
    protected void notifyNewRassSession( final RassSession session ) {
        // Listeners run later on the driver notification queue, not on the calling thread.
        FlsDriver comm = FlsDriver.getInstance();
        comm.enqueueNotification( new Runnable() {
            public void run() {
                for( RassSessionListener listener : _sessionListeners ) {
                    listener.newRassSession( Rass.this, session );
                }
            }
        }, true );
    }

    /**
     * Notify rass session changes to all the session listeners
     * 
     * @param session
     * @param prevState
     */
    private void notifyRassSessionStateChanged( final RassSession session, final Messages.rassStatusT.stateT prevState ) {
        FlsDriver comm = FlsDriver.getInstance();
        comm.enqueueNotification( new Runnable() {
            public void run() {
                for( RassSessionListener listener : _sessionListeners ) {
                    listener.rassSessionStateChanged( Rass.this, session, prevState );
                }
            }
        }, true );
    }

    /**
     * Check if client role is supported / enabled
     */
    public boolean clientSupported() {
        return true;
    }

    /**
     * Check if server role is supported / enabled
     */
    public boolean serverSupported() {
        return true;
    }

    /**
     * Save customer data object
     * 
     * @param customer
     */
    public void setCustomer( RassCustomer customer ) {
        _customer = customer;
    }

    /**
     * Retrieve currently set customer information
     */
    public RassCustomer getCustomer() {
        return _customer;
    }

    /**
     * Register a listener for events related to RASS mode change
     *  
     * @param listener
     */
    public void registerModeListener( RassModeListener listener ) {
            // Duplicates are ignored.
            if( !_modeListeners.contains( listener ) ) {
                    _modeListeners.add( listener );
            }
    }
	
    /**
     * Unregister a previously registered listener for events related to RASS mode change
     *  
     * @param listener
     */
    public void unregisterModeListener( RassModeListener listener ) {
        _modeListeners.remove( listener );
    }

    /**
     * Notify mode changes to all the mode listeners
     * 
     * @param mode
     * @param oldMode
     */
    protected void notifyRassModeChange( final RassMode mode, final RassMode oldMode ) {
        FlsDriver comm = FlsDriver.getInstance();
        comm.enqueueNotification( new Runnable() {
            public void run() {
                for( RassModeListener listener : _modeListeners ) {
                    listener.rassModeChanged( Rass.this, mode, oldMode );
                }
            }
        }, true );
    }

}
