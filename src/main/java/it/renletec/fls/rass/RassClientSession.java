/*
 * Session with no behavior beyond RassSession; Rass creates it outside server mode.
 */
package it.renletec.fls.rass;

import flssvc.Messages;

public class RassClientSession extends RassSession {

    public RassClientSession( int id, Messages.rassStatusT.stateT state ) {
        super( id, state );
    }

}
