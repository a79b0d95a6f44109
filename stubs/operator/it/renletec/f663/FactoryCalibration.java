/*
 * Stand-in for the F663 factory calibration panel of the optional operator jar (not the real one):
 * it only says what it is.
 */
package it.renletec.f663;

import javax.swing.JLabel;
import javax.swing.JPanel;

import it.renletec.fls.FlsDevice;

public class FactoryCalibration extends JPanel {
	private static final long serialVersionUID = 1L;

	public FactoryCalibration(FlsDevice dev) {
		add(new JLabel("F663 factory calibration stand-in (operator jar) for " + dev.getSerial()));
	}
}
