/*
 * Base for one remote assistance session, identified by the integer id carried in status messages.
 * Rass's handler thread keeps the state current through setState and delivers incoming chat
 * through notifyChat. Other callers send terminate or chat requests, each a blocking request to
 * the driver's RASS service. Equality and hashing use only the id and the concrete class.
 */
package it.renletec.fls.rass;

import flssvc.Messages;

import it.renletec.connector.CommIf;
import it.renletec.fls.FlsDriver;
import it.renletec.log.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class RassSession {

    private int _id;
    private Messages.rassStatusT.stateT _state;
    /**
     * Copy-on-write, so notifyChat can iterate while listeners register or unregister on other
     * threads.
     */
    private List<ChatListener> _chatListeners = new CopyOnWriteArrayList<ChatListener>();
    protected FlsDriver _comm = FlsDriver.getInstance();
    protected String _opName;

    public RassSession( int id, Messages.rassStatusT.stateT state ) {
        _id = id;
        _state = state;
    }

    public int getId() {
        return _id;
    }

    public Messages.rassStatusT.stateT getState() {
        return _state;
    }

    public void setState( Messages.rassStatusT.stateT state ) {
        _state = state;
    }

    /**
     * Asks the driver to end this session and waits up to CommIf.TIMEOUT for the reply, returning
     * false if interrupted. The local state is not changed here. Rass removes the session only
     * when a later status message reports an ending state.
     */
    public boolean terminate() {
        Messages.flsmsgT.Builder msgBuilder = _comm.getMessageWithIdBuilder( Messages.flsmsgT.msgIdT.rassMsg );
        Messages.rassT.Builder rassBuilder = msgBuilder.getRassBuilder().setId( Messages.rassT.msgIdT.terminate ).setSessionId( getId() );
        msgBuilder.setRass( rassBuilder );
        try {
            return _comm.sendMessageWithReply( FlsDriver.RASS, msgBuilder.build(), CommIf.TIMEOUT );
        } catch( InterruptedException e ) {
            Logger.getInstance().error( e );
            return false;
        }
    }

    /**
     * Register a listener for events related to incoming text chats
     *  
     * @param listener
     */
    public void registerChatListener( ChatListener listener ) {
            // The contains check keeps a listener from being added twice, so each chat reaches it
            // once.
            if( !_chatListeners.contains( listener ) ) {
                    _chatListeners.add( listener );
            }
    }
	
    /**
     * Unregister a previously registered listener for events related to incoming text chats
     *  
     * @param listener
     */
    public void unregisterChatListener( ChatListener listener ) {
        _chatListeners.remove( listener );
    }

    /**
     * Make a call to the currently registered chat listeners
     */
    public void notifyChat( String text ) {
        // Runs on the caller's thread, which for incoming chats is Rass's handler thread, so a
        // slow listener delays every later message.
        for( ChatListener listener : _chatListeners ) {
            listener.chatMsg( this, text );
        }
    }

    /**
     * Send a chat message to the endpoint
     * 
     * @param text message string
     * @return success of message sending
     */
    public boolean sendChat( String text ) {
        // Waits up to TIMEOUT ms for the reply; false on failure or interrupt.
        Messages.flsmsgT.Builder msgBuilder = _comm.getMessageWithIdBuilder( Messages.flsmsgT.msgIdT.rassMsg );
        Messages.rassT.Builder rassBuilder = msgBuilder.getRassBuilder().setId( Messages.rassT.msgIdT.chat ).setSessionId( getId() );
        Messages.rassChatT.Builder chatBuilder = rassBuilder.getRchatBuilder().setText( text );
        rassBuilder.setRchat( chatBuilder );
        msgBuilder.setRass( rassBuilder );
        try {
            return _comm.sendMessageWithReply( FlsDriver.RASS, msgBuilder.build(), CommIf.TIMEOUT );
        } catch( InterruptedException e ) {
            Logger.getInstance().error( e );
            return false;
        }
    }


	@Override
	public int hashCode() {
		// Depends only on the id, as equals does; for example, id 7 gives 31 * 1 + 7 = 38.
		final int prime = 31;
		int result = 1;
		result = prime * result + _id;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing classes means a client and a server session with the same id are not equal.
		if (getClass() != obj.getClass())
			return false;
		RassSession other = (RassSession) obj;
		if (_id != other._id)
			return false;
		return true;
	}

	/**
	 * Package-private: Rass sets it from the operator login or from the nick in a status message.
	 */
	void setOpName( String name ) {
        _opName = name;
    }

    public String getOperatorName() {
        return _opName;
    }

}
