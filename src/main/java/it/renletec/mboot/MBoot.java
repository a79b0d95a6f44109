/*
 * Models a device running the boot loader on top of FlsDevice, keeping all boot data and firmware
 * work in an MBootConfig installed by the constructor. The manageability check, firmware
 * compatibility, firmware download and device type lookup each cast getConfig() back to
 * MBootConfig, so that config must stay in place. The device type comes from the firmware code the
 * config last received from the device.
 */
package it.renletec.mboot;

import flssvc.Messages;

import it.renletec.connector.CommIf;
import it.renletec.fls.FirmwarePackage;
import it.renletec.fls.FlsDevice;

/**
 * MBoot device model class
 *
 */
public class MBoot extends FlsDevice {
    /**
     * Create device
     *
     * @param id Device Id
     * @param ifSvc Communication interface service
     * @param devT Reported device data
     */
    public MBoot(int id, CommIf.Service ifSvc, Messages.reportDeviceT devT) {
        super(id, ifSvc, devT);
        // Must run in the constructor, since every other method here casts getConfig() to
        // MBootConfig.
        setConfig(new MBootConfig(this));
    }

    @Override
    public boolean isManageable() {
        MBootConfig cfg = (MBootConfig) getConfig();
        // Stays false until MBootConfig.msgReceived has handled a boot data report for this
        // device.
        return cfg.configReceived();
    }

	@Override
	protected Object getDeviceState() {
		return null;
	}
	
	@Override
	public boolean isFirmwareCompatible(FirmwarePackage fp, boolean relaxed) {
		MBootConfig cfg = (MBootConfig) getConfig();
		return cfg.isFirmwareCompatible(fp, relaxed);
	}
	
	@Override
	public boolean downloadFirmware(FirmwarePackage fp) {
		MBootConfig cfg = (MBootConfig) getConfig();
		return cfg.downloadFirmware(fp);
	}

	/**
	 * Exact match on the last reported firmware code; any code not listed, including the 0 held
	 * before the first report, gives null, which MBootFactory.buildDeviceTree turns into the
	 * generic "Device.MBoot" name.
	 */
	public Messages.reportDeviceT.modelT getDeviceType() {
		MBootConfig cfg = (MBootConfig) getConfig();
		if (cfg.getFwCode() == 0x46393030L)
			return Messages.reportDeviceT.modelT.M900;
		else if (cfg.getFwCode() == 0x46393032L)
			return Messages.reportDeviceT.modelT.M902;
		else if (cfg.getFwCode() == 0x46393033L)
        	return Messages.reportDeviceT.modelT.M903;
		else if (cfg.getFwCode() == 0x46393035L)
        	return Messages.reportDeviceT.modelT.M905;
		else if (cfg.getFwCode() == 0x46393036L)
        	return Messages.reportDeviceT.modelT.M906;
		else if (cfg.getFwCode() == 0x46393037L)
        	return Messages.reportDeviceT.modelT.M907;
		else if (cfg.getFwCode() == 0x46393038L)
        	return Messages.reportDeviceT.modelT.M908;
		else if (cfg.getFwCode() == 0x46393130L)
        	return Messages.reportDeviceT.modelT.M910;
		else if (cfg.getFwCode() == 0x46393530L)
        	return Messages.reportDeviceT.modelT.M950;
		else if (cfg.getFwCode() == 0x46393230L)
        	return Messages.reportDeviceT.modelT.M920;
		return null;
	}

	@Override
	public String getSerial() {
		return "";
	}
}
