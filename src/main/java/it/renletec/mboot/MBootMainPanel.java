/*
 * Data panel shown for an MBoot device, laid out as two grid columns with no fields of its own.
 * Each control refresh re-applies the locale and enables the device's MAIN tree node through
 * MBootFactory; applyConfig does nothing.
 */
package it.renletec.mboot;

import it.renletec.f3xx.panels.DataPanel;
import it.renletec.fls.FlsDevice;

import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class MBootMainPanel extends DataPanel {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Create the panel.
	 */
	public MBootMainPanel() {
		// Passes a null device, so implUpdateControls returns without doing anything.
		this(null);
	}

	public MBootMainPanel(FlsDevice dev) {
		super(dev, 521);
	}

	@Override
	protected void init(JPanel panel) {
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] {193, 192};
		gridBagLayout.rowHeights = new int[] {0};
		gridBagLayout.columnWeights = new double[]{1.0, 0.0};
		gridBagLayout.rowWeights = new double[]{0.0};
		panel.setLayout(gridBagLayout);
			
		final SimpleAttributeSet center = new SimpleAttributeSet();
		StyleConstants.setAlignment(center, StyleConstants.ALIGN_CENTER);
	}

	@Override
	protected void updateLocale() {
		final SimpleAttributeSet center = new SimpleAttributeSet();
		StyleConstants.setAlignment(center, StyleConstants.ALIGN_CENTER);
	}
	
	@Override
	protected void updateValues(FlsDevice d) {
		updateControls();
	}

	@Override
	protected void applyConfig() {
		// NOP
	}

	@Override
	protected void implUpdateControls() {
		final MBoot dev = (MBoot) getDevice();
		if (dev == null) {
			return;
		}
		
		updateLocale();
		// Enables the MAIN node each time the controls refresh.
		MBootFactory.updateNodes(dev);
				
		repaint();
	}
}
