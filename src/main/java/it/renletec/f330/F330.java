/*
 * Represents one F330 device on the generic device base. The constructor attaches an F330Config.
 * The device counts as manageable only after that configuration has been received. Its state is
 * the F3xx part of the last known measurement, or null before any measurement has arrived.
 */
package it.renletec.f330;

import flssvc.Messages;

import it.renletec.connector.CommIf;
import it.renletec.f3xx.F3xxConfig;
import it.renletec.fls.FirmwarePackage;
import it.renletec.fls.FlsDevice;

public class F330 extends FlsDevice {

    public static final int F330_MIN_VERSION = 14;

    public F330(int dev_id, CommIf.Service svc, Messages.reportDeviceT devT) {
        super(dev_id, svc, devT);
        setConfig(new F330Config(this));
    }

    @Override
    public boolean isManageable() {
        F3xxConfig cfg = (F3xxConfig)getConfig();
        return cfg.configReceived();
    }

    @Override
    protected Messages.f3xxMeasureT getDeviceState() {
        Messages.measureT s = getLastKnownState();
        if (s != null) {
            return s.getF3Xx();
        } else
            return null;
    }

    @Override
    public boolean isFirmwareCompatible(FirmwarePackage file, boolean relaxed) {
        return false;
    }

    @Override
    public boolean downloadFirmware(FirmwarePackage file) {
        return false;
    }
    
}
