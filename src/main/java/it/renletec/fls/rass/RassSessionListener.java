/*
 * Receives new sessions and state changes; the state argument is the state before the change.
 */
package it.renletec.fls.rass;

import flssvc.Messages;

public interface RassSessionListener {
    public void newRassSession( Object sender, RassSession session );
    public void rassSessionStateChanged( Object sender, RassSession session, Messages.rassStatusT.stateT state );
}
