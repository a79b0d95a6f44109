/*
 * Reuses F360 device behaviour unchanged, except that isOldFW always answers false whatever
 * firmware the device reports.
 */
package it.renletec.f663;

import flssvc.Messages;

import it.renletec.connector.CommIf;
import it.renletec.f360.F360;

public class F663 extends F360 {

    public F663(final int dev_id, final CommIf.Service svc, final Messages.reportDeviceT devT) {
        super(dev_id, svc, devT);
    }

    @Override
    public boolean isOldFW() {
        return false;
    }

}
