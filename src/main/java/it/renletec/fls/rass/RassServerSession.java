/*
 * Session that Rass creates in server mode from the first status message for an unknown id. It
 * keeps the customer data from that message's request. It adds an accept request and, on
 * terminate, clears the driver's assistance devices.
 */
package it.renletec.fls.rass;

import flssvc.Messages;

import it.renletec.connector.CommIf;
import it.renletec.fls.FlsDriver;
import it.renletec.log.Logger;

public class RassServerSession extends RassSession {

    private RassCustomer _customer = null;

    public RassServerSession( int id, Messages.rassStatusT.stateT state, Messages.rassRequestT rreq ) {
        super( id, state );
        _customer = new RassCustomer( rreq );
    }

    public RassCustomer getCustomer() {
        return _customer;
    }

    /**
     * Sends accept for this session id and waits up to TIMEOUT ms; false on failure or interrupt.
     */
    public boolean accept() {
        Messages.flsmsgT.Builder msgBuilder = _comm.getMessageWithIdBuilder( Messages.flsmsgT.msgIdT.rassMsg );
        Messages.rassT.Builder rassBuilder = msgBuilder.getRassBuilder().setId( Messages.rassT.msgIdT.accept ).setSessionId( getId() );
        msgBuilder.setRass( rassBuilder );
        try {
            return _comm.sendMessageWithReply( FlsDriver.RASS, msgBuilder.build(), CommIf.TIMEOUT );
        } catch( InterruptedException e ) {
            Logger.getInstance().error( e );
            return false;
        }

    }
    
    @Override
    public boolean terminate() {
        // Devices are cleaned only when the terminate request got a successful reply; a failed or
        // interrupted send leaves them in place.
        if (super.terminate()) {
            FlsDriver.getInstance().cleanRassDevices();
            return true;
        } else {
            return false;
        }
    }

}
