/*
 * Uses the F360 data view unchanged, except that dirLabel and dirValueLabel are hidden after
 * super.init builds it; the no-argument constructor passes a null device.
 */
package it.renletec.f663;

import it.renletec.f360.F360ViewData;
import it.renletec.fls.FlsDevice;

import javax.swing.JPanel;

public class F663ViewData extends F360ViewData {

    private static final long serialVersionUID = 1L;

    public F663ViewData() {
        this(null);
    }

    public F663ViewData(final FlsDevice dev) {
        super(dev);
    }

    @Override
    protected void init(final JPanel panel) {
        super.init(panel);
        dirLabel.setVisible(false);
        dirValueLabel.setVisible(false);
    }

}
