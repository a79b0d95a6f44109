package it.renletec.f360;

import flssvc.Messages;

import it.renletec.connector.CommIf;
import it.renletec.fls.FirmwarePackage;
import it.renletec.fls.FlsDevice;
import it.renletec.log.Logger;

public class F360 extends FlsDevice
{
	public final static int F360_MIN_VERSION = 14;
	
	public F360(int dev_id, CommIf.Service svc, Messages.reportDeviceT devT) {
		super(dev_id, svc, devT);
		
		setConfig(new F360Config(this));
	}

	/**
	 * A F360 is manageable if it's hwVer is 15 (or 1111) and fwVer is
	 * not older than a fixed minimum version
	 */
	@Override
	public boolean isManageable() {
		F360Config cfg = (F360Config)getConfig();

		// Make sure we have already received config from device
		if(! cfg.configReceived())
			return false;
		
		// Both checks are needed: firmware at or above the minimum and hardware config D_MAX.
		return (!isOldFW()) && (cfg.getHwCfg().getNumber() == Messages.hwCfgT.D_MAX_VALUE); 
	}
	
	public boolean isOldFW() {
		try {
			// Software version is parsed as hexadecimal, so "0E" gives 14 and passes the minimum
			// while "0D" (13) is old.
			return Integer.parseInt(getSWVer(), 16) < F360_MIN_VERSION;
		} catch (NumberFormatException nfe) {
			Logger.getInstance().error(nfe);
		}
		// An unparsable version counts as old, so the device is never manageable and falls back to
		// old-firmware diameter handling.
		return true;
	}
	
	@Override
	protected Messages.f3xxMeasureT getDeviceState() {
		Messages.measureT s = getLastKnownState();
		if(s != null)
			return s.getF3Xx();
		return null;
	}
	
	/**
	 * Not implemented
	 */
	@Override
	public boolean isFirmwareCompatible(FirmwarePackage file, boolean relaxed) {
		return false;
	}
	
	/**
	 * Not implemented, always fail
	 */
	@Override
	public boolean downloadFirmware(FirmwarePackage file) {
		return false;
	}
}
