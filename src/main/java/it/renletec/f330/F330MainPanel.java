/*
 * Root panel for an F330 device node: it has no controls of its own, and each control refresh
 * re-applies the enabled state of the device's tree panels through F330Factory.updateNodes.
 */
package it.renletec.f330;

import it.renletec.f3xx.panels.DataPanel;
import it.renletec.fls.FlsDevice;

import java.awt.GridBagLayout;

import javax.swing.JPanel;

public class F330MainPanel extends DataPanel {
	private static final long serialVersionUID = 1L;
	
	public F330MainPanel() {
		this(null);
	}

	public F330MainPanel(FlsDevice dev) {
		super(dev, 9);
	}

	@Override
	protected void init(JPanel panel) {
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Only the first column grows horizontally, and only the last row takes any extra vertical
		// space.
		gridBagLayout.columnWidths = new int[]{193, 192};
		gridBagLayout.rowHeights = new int[]{25, 25, 0, 38, 0};
		gridBagLayout.columnWeights = new double[]{1.0, 0.0};
		gridBagLayout.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 1.0};
		panel.setLayout(gridBagLayout);
	}	
	
	@Override
	protected void updateLocale() {
	}
	
	@Override
	protected void updateValues(FlsDevice dev) {
		updateControls();
	}
	
	@Override
	protected void applyConfig() {
	}
	
	@Override
	protected void implUpdateControls() {
		FlsDevice dev = getDevice();
		// The no-argument constructor leaves the device null, so a refresh does nothing until a
		// device is set.
		if(dev == null)
			return;
		updateLocale();
		F330Factory.updateNodes(dev);
		repaint();
	}
}
