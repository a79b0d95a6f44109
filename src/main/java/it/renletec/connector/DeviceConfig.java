/*
 * The config held by a Device, which reports whether it was received and can be disposed.
 */
package it.renletec.connector;

public interface DeviceConfig {

	public boolean configReceived();
	
	public void dispose();
}
