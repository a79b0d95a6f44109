/*
 * Binds MessageListener to the flsmsgT type used by FlsDriver.
 */
package it.renletec.fls;

import flssvc.Messages;

import it.renletec.connector.MessageListener;

public interface FlsMessageListener extends MessageListener<Messages.flsmsgT> {

}
