/*
 * Callbacks for devices appearing in or leaving a CommIf's table.
 */
package it.renletec.connector;

public interface DevListener<DEVT extends Device<?>> {

	public void newDevice(Object sender, DEVT dev);
	
	public void deviceRemoved(Object sender, DEVT dev);
	
}
