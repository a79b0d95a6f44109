/*
 * Callback that receives the messages matching a registered filter.
 */
package it.renletec.connector;

public interface MessageListener<MSGT> {

	public void msgReceived(Object sender, CommIf.Service svc, MSGT msg);
	
}
