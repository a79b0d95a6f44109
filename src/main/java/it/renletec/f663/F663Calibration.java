/*
 * Calibration panel that keeps all F360 calibration behaviour and overrides only the minimum
 * cutoff threshold, returning F3xxConfig.CUTOFF_TH_MIN_F663 instead.
 */
package it.renletec.f663;

import it.renletec.f360.F360Calibration;
import it.renletec.f3xx.F3xxConfig;
import it.renletec.fls.FlsDevice;

public class F663Calibration extends F360Calibration {

    private static final long serialVersionUID = 1L;

    public F663Calibration() {
        this(null);
    }

    public F663Calibration(final FlsDevice dev) {
        super(dev);
    }

    @Override
    public Double getCutoffThMin() {
        return F3xxConfig.CUTOFF_TH_MIN_F663;
    }

}
