/*
 * Uses the F360 simulation panel unchanged, except that dirLabel and dirBox are hidden after
 * super.init builds it; the no-argument constructor passes a null device.
 */
package it.renletec.f663;

import it.renletec.f360.F360Simulation;
import it.renletec.fls.FlsDevice;

import javax.swing.JPanel;

public class F663Simulation extends F360Simulation {

    private static final long serialVersionUID = -2749675851194709039L;

    public F663Simulation() {
        this(null);
    }

    public F663Simulation(final FlsDevice dev) {
        super(dev);
    }

    @Override
    protected void init(final JPanel panel) {
        super.init(panel);
        dirLabel.setVisible(false);
        dirBox.setVisible(false);
    }
}
