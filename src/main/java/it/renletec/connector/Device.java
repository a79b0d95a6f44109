/*
 * A device is identified by an integer id and the Service it belongs to, and may hold a config of
 * type DC. Its send methods always pass its own Service to the FlsDriver singleton, so callers
 * give only the message. Equality uses the id and the service and ignores the config. dispose
 * hands disposal on to the config, which CommIf triggers after listeners have seen a removal.
 */
package it.renletec.connector;

import flssvc.Messages;

import it.renletec.fls.FlsDriver;

public class Device<DC extends DeviceConfig> {

	private int devId;
	protected DC config;
	private CommIf.Service svc;

	// constructors ==================================================================================================
	// ===============================================================================================================

	public Device(int dev_id, CommIf.Service svc) {
		// The id and the service are fixed at construction and have no setters. The config can be
		// set at any later time.
		devId = dev_id;
		this.svc = svc;
	}

	// accessors =====================================================================================================
	// ===============================================================================================================

	public int getDeviceId() {
		return devId;
	}

	// ---------------------------------------------------------------------------------------------------------------

	public void setConfig(DC config) {
		this.config = config;

	}

	// ---------------------------------------------------------------------------------------------------------------

	public DC getConfig() {
		return config;
	}

	// ---------------------------------------------------------------------------------------------------------------

	public CommIf.Service getService() {
		return svc;
	}

	// ---------------------------------------------------------------------------------------------------------------
	
	public boolean sendMessageWithReply(Messages.flsmsgT msg, long timeout) throws InterruptedException {
		// The timeout has the same meaning as in CommIf.sendMessageWithReply: above zero is a
		// bound, and anything else waits until woken.
		return FlsDriver.getInstance().sendMessageWithReply(svc, msg, timeout);
	}

	// ---------------------------------------------------------------------------------------------------------------
	
	public boolean sendMessageWithReply(Messages.flsmsgT msg) throws InterruptedException {
		return FlsDriver.getInstance().sendMessageWithReply(svc, msg);
	}
	
	// ---------------------------------------------------------------------------------------------------------------
	
	public boolean sendMessage(Messages.flsmsgT msg) {
		return FlsDriver.getInstance().sendMessage(svc, msg);
	}
	
	// ---------------------------------------------------------------------------------------------------------------

	@Override
	public boolean equals(Object obj) {
		// Two devices are equal only when they have the same runtime class, the same id and equal
		// services. Two null services also count as equal.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Uses getClass rather than instanceof, so a subclass instance never equals a plain Device
		// with the same id and service.
		if (getClass() != obj.getClass())
			return false;
		Device<?> other = (Device<?>) obj;
		if (devId != other.devId)
			return false;
		if (svc == null) {
			if (other.svc != null)
				return false;
		} else if (!svc.equals(other.svc))
			return false;
		return true;
	}

	// ---------------------------------------------------------------------------------------------------------------
	
	public void dispose() {
		// A config must have been set before this call, because the call goes directly to the
		// config.
		config.dispose();
	}
	
}
