/*
 * Callbacks for changes in link state, each receiving the CommIf as sender.
 */
package it.renletec.connector;

public interface CommListener {

	public void commFailed(Object sender);
	
	public void commUp(Object sender);
	
	public void commDown(Object sender);
	
}
