/*
 * Callback for a change to a device's configuration.
 */
package it.renletec.connector;

public interface DeviceConfigListener<DEVT extends Device<?>> {

	public void configurationChanged(Object sender, DEVT dev);
	
}
