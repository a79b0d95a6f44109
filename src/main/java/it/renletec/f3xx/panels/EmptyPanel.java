/*
 * A DataPanel whose hooks all do nothing, so it adds no controls or data handling of its own; the
 * constructors pass 0, or the device and 1, to DataPanel.
 */
package it.renletec.f3xx.panels;

import it.renletec.fls.FlsDevice;

import javax.swing.JPanel;

public class EmptyPanel extends DataPanel {

	private static final long serialVersionUID = 8595636526097422613L;

	public EmptyPanel() {
		super( 0);
	}

	public EmptyPanel( FlsDevice dev) {
		super( dev, 1);
	}

	@Override
	protected void init( JPanel panel) {
	}

	@Override
	protected void updateLocale() {
	}

	@Override
	protected void updateValues( FlsDevice d) {
	}

	@Override
	protected void applyConfig() {
	}

	@Override
	protected void implUpdateControls() {
	}

}
