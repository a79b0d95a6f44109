/*
 * Swing panel for an F360 device where the user picks a pipe material, then a diameter from a list
 * for that material, plus a custom internal diameter that is shown only when the OTHER diameter is
 * chosen. init builds the grid and wires the listeners, and updateValues copies the device config
 * into the controls while _setCfgDisabled is raised so that listener calls do not write the values
 * back. setConfig stages changed CUST_DIAM and DIAM values on the config, and applyConfig sends
 * them to the device when the config is dirty. For devices that are not manageable, the diameter
 * is looked up from the hardware config value in one of two tables, chosen by firmware age.
 */
package it.renletec.f360;

import it.renletec.f3xx.F3xxConfig;
import it.renletec.f3xx.F3xxDataField;
import it.renletec.f3xx.Messages;
import it.renletec.f3xx.components.ControlUtilities;
import it.renletec.f3xx.components.EnumListCellRenderer;
import it.renletec.f3xx.panels.DataPanel;
import it.renletec.fls.Diameter;
import it.renletec.fls.FlsDevice;
import it.renletec.fls.FlsDriver;
import it.renletec.fls.PipeType;
import it.renletec.fls.rass.Rass;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;

import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class F360Settings extends DataPanel {

	private static final long serialVersionUID = 2002687327612778319L;
	private JLabel materialLabel;
	private JLabel diamLabel;
	private JLabel intDiamLabel;
	private JComboBox<PipeType> materialCombo;
	private JComboBox<Diameter> diamCombo;
	private JSpinner intDiamSpin;
	/**
	 * Guard raised by updateValues so that selection changes it makes programmatically, which fire
	 * the listeners, do not stage edits; setConfig returns false while it is set.
	 */
	private boolean _setCfgDisabled = false;
	/**
	 * The three input controls, registered together with ControlUtilities.registerAutoAlignEvent.
	 */
	private Component[] sizeGroup;
	private JPanel panel_1;

	/**
	 * Create the panel.
	 */
	public F360Settings() {
		// Delegates to the device constructor with no device.
		this(null);
	}

	public F360Settings(FlsDevice dev) {
		super(dev);
	}

	@Override
	protected void init(final JPanel panel) {
		// Captured as final so the anonymous listeners below can use it.
		final F360 dev = (F360) getDevice();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		this.panel_1 = new JPanel();
		GridBagLayout gbl_panel_1 = new GridBagLayout();
		// The label column is fixed, and the control column takes all extra width. The fourth row,
		// with weight 1.0, absorbs spare height and keeps the three rows at the top.
		gbl_panel_1.columnWidths = new int[] { 200, 120 };
		gbl_panel_1.rowHeights = new int[] { 28, 28, 28, 0 };
		gbl_panel_1.columnWeights = new double[] { 0.0, 1.0 };
		gbl_panel_1.rowWeights = new double[] { 0.0, 0.0, 0.0, 1.0 };
		this.panel_1.setLayout(gbl_panel_1);
		panel.add(this.panel_1);

		this.materialLabel = new JLabel();
		GridBagConstraints gbc_materialLabel = new GridBagConstraints();
		gbc_materialLabel.anchor = GridBagConstraints.WEST;
		gbc_materialLabel.insets = new Insets(0, 0, 5, 5);
		gbc_materialLabel.gridx = 0;
		gbc_materialLabel.gridy = 0;
		this.panel_1.add(this.materialLabel, gbc_materialLabel);

		this.materialCombo = new JComboBox<PipeType>();
		this.materialCombo.setModel(new DefaultComboBoxModel<PipeType>(PipeType.values()));
		this.materialCombo.setRenderer(new EnumListCellRenderer<PipeType>("PipeType"));
		// Starts disabled; implUpdateControls enables it once the device is manageable.
		this.materialCombo.setEnabled(false);
		GridBagConstraints gbc_materialCombo = new GridBagConstraints();
		gbc_materialCombo.insets = new Insets(0, 0, 5, 0);
		gbc_materialCombo.anchor = GridBagConstraints.WEST;
		gbc_materialCombo.gridx = 1;
		gbc_materialCombo.gridy = 0;
		this.panel_1.add(this.materialCombo, gbc_materialCombo);

		this.diamLabel = new JLabel();
		GridBagConstraints gbc_diamLabel = new GridBagConstraints();
		gbc_diamLabel.anchor = GridBagConstraints.WEST;
		gbc_diamLabel.insets = new Insets(0, 0, 5, 5);
		gbc_diamLabel.gridx = 0;
		gbc_diamLabel.gridy = 1;
		this.panel_1.add(this.diamLabel, gbc_diamLabel);

		this.diamCombo = new JComboBox<Diameter>();
		// No model is set here; the material listener or updateValues supplies the diameter list
		// later.
		this.diamCombo.setRenderer(new DiamRenderer());
		this.diamCombo.setEnabled(false);
		GridBagConstraints gbc_diamCombo = new GridBagConstraints();
		gbc_diamCombo.anchor = GridBagConstraints.WEST;
		gbc_diamCombo.insets = new Insets(0, 0, 5, 0);
		gbc_diamCombo.gridx = 1;
		gbc_diamCombo.gridy = 1;
		this.panel_1.add(this.diamCombo, gbc_diamCombo);

		this.intDiamLabel = new JLabel();
		GridBagConstraints gbc_intDiamLabel = new GridBagConstraints();
		gbc_intDiamLabel.anchor = GridBagConstraints.WEST;
		gbc_intDiamLabel.insets = new Insets(0, 0, 5, 5);
		gbc_intDiamLabel.gridx = 0;
		gbc_intDiamLabel.gridy = 2;
		this.panel_1.add(this.intDiamLabel, gbc_intDiamLabel);
		DecimalFormat nf = new DecimalFormat("##");
		nf.setParseIntegerOnly(true);
		this.intDiamSpin = new JSpinner();
		// Custom internal diameter starts at DN_MIN and stays within DN_MIN to DN_MAX in steps of 1.
		this.intDiamSpin.setModel(new SpinnerNumberModel(Diameter.DN_MIN, Diameter.DN_MIN, Diameter.DN_MAX, Diameter.DN_PREC));

		GridBagConstraints gbc_intDiamSpin = new GridBagConstraints();
		gbc_intDiamSpin.anchor = GridBagConstraints.WEST;
		gbc_intDiamSpin.insets = new Insets(0, 0, 5, 0);
		gbc_intDiamSpin.gridx = 1;
		gbc_intDiamSpin.gridy = 2;
		this.panel_1.add(this.intDiamSpin, gbc_intDiamSpin);

		// On a manageable device with its config received, a material change rebuilds the diameter
		// list for that material and selects the entry that matches the configured diameter.
		// Changing the model and the selection fires the diameter listener, which stages the
		// config unless the guard is raised.
		this.materialCombo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (dev.isManageable() && F360Settings.this.configReceived()) {
					Diameter[] diams = F360Diameters.fromPipe(((PipeType) F360Settings.this.materialCombo.getSelectedItem()));
					F360Settings.this.diamCombo.setModel(new DefaultComboBoxModel<Diameter>(diams));
					Diameter curDiameter;
					if (dev != null) {
						F3xxConfig cfg = (F3xxConfig) dev.getConfig();
						curDiameter = F360Diameters.fromPipeDiam(((PipeType) F360Settings.this.materialCombo.getSelectedItem()), cfg.getDiam());
						// A configured diameter that is not in this material's list maps to OTHER,
						// which makes the custom diameter spinner visible.
						if (curDiameter == null) {
							curDiameter = F360Diameters.OTHER;
						}
						F360Settings.this.diamCombo.setSelectedItem(curDiameter);
					}
				}
				F360Settings.this.updateControls();
			}
		});
		// Stages the new diameter unless the guard is raised, and refreshes control states in
		// every case.
		this.diamCombo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!F360Settings.this._setCfgDisabled) {
					if (dev.isManageable() && F360Settings.this.configReceived()) {
						F360Settings.this.setConfig();
					}
				}
				F360Settings.this.updateControls();
			}
		});
		// Same flow as the diameter listener, for edits to the custom internal diameter.
		this.intDiamSpin.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				if (!F360Settings.this._setCfgDisabled) {
					if (dev.isManageable() && F360Settings.this.configReceived()) {
						F360Settings.this.setConfig();
					}
				}
				F360Settings.this.updateControls();
			}
		});
		sizeGroup = new Component[] { this.diamCombo, this.materialCombo, this.intDiamSpin };
		ControlUtilities.registerAutoAlignEvent(sizeGroup);
		// When the driver's Rass runs in CLIENT mode the panel is made read-only, so
		// implUpdateControls keeps all inputs disabled.
		if (FlsDriver.getInstance().getRass().getMode() == Rass.RassMode.CLIENT) {
			this.setReadOnly(true);
			this.setOptions(25);
		}
	}

	@Override
	protected void updateLocale() {
		// Both combos are disabled here; implUpdateControls enables them again according to the
		// device state.
		this.materialCombo.setEnabled(false);
		this.diamCombo.setEnabled(false);
		this.materialLabel.setText(Messages.getString("SettingsPanel.MaterialText")); //$NON-NLS-1$
		this.diamLabel.setText(Messages.getString("SettingsPanel.DiamText")); //$NON-NLS-1$
		this.intDiamLabel.setText(Messages.getString("SettingsPanel.IntDiamText")); //$NON-NLS-1$
	}

	@Override
	protected void updateValues(FlsDevice d) {
		// With no device, or before the config has arrived, the controls are left untouched.
		if (d == null) {
			return;
		}
		F360 dev = (F360) d;
		F360Config cfg = (F360Config) dev.getConfig();
		if (!cfg.configReceived()) {
			return;
		}
		// The guard is raised before any control is changed so that listener-triggered setConfig
		// calls do nothing. Pending CUST_DIAM and DIAM edits are discarded so the controls show
		// the device's own values.
		_setCfgDisabled = true;
		cfg.clearNewFieldValue(F3xxDataField.CUST_DIAM);
		cfg.clearNewFieldValue(F3xxDataField.DIAM);
		if (dev.isManageable()) {
			// The spinner value is set before the material so it is already current when the
			// material listener rebuilds the diameter list.
			if (cfg.getCustomDiam() != null) {
				intDiamSpin.setValue(cfg.getCustomDiam().intValue());
			}

			if (cfg.getPipeType() != null) {
				// Selecting the material fires the material listener, which fills and selects the
				// diameter; a missing pipe type falls back to OTHER.
				materialCombo.setSelectedItem(cfg.getPipeType());
			} else {
				materialCombo.setSelectedItem(PipeType.OTHER);
			}
			if (isReadOnly()) {
				this.intDiamSpin.repaint();
				this.materialCombo.repaint();
				this.diamCombo.repaint();
			}
			this.revalidate();
		} else {
			// Non-manageable devices show a fixed material of OTHER and a diameter decoded from
			// the hardware config value; implUpdateControls keeps these controls disabled.
			this.materialCombo.setSelectedItem(PipeType.OTHER);
			if (dev.isOldFW()) {
				this.diamCombo.setModel(new DefaultComboBoxModel<Diameter>(F360Diameters.HW_OLD_DIAM));
				this.diamCombo.setSelectedItem(F360Diameters.fromHWVal(F360Diameters.HW_OLD_DIAM, cfg.getHwCfg()));
			} else {
				this.diamCombo.setModel(new DefaultComboBoxModel<Diameter>(F360Diameters.HW_DIAM));
				this.diamCombo.setSelectedItem(F360Diameters.fromHWVal(F360Diameters.HW_DIAM, cfg.getHwCfg()));
			}
		}
		_setCfgDisabled = false;
	}

	@Override
	protected void implUpdateControls() {
		F360 dev = (F360) this.getDevice();
		if ((dev != null) && dev.isManageable()) {
			this.materialCombo.setEnabled(true);
			if (materialCombo.getSelectedItem() != null) {
				// A diameter can be chosen only for a concrete material; the OTHER material
				// disables the list.
				this.diamCombo.setEnabled(!materialCombo.getSelectedItem().equals(PipeType.OTHER));
			} else {
				this.diamCombo.setEnabled(false);
			}
			this.materialLabel.setEnabled(materialCombo.isEnabled());
			this.diamLabel.setEnabled(diamCombo.isEnabled());
			if (diamCombo.getSelectedItem() != null) {
				// The custom diameter row is visible and enabled only while the OTHER diameter is
				// selected.
				this.intDiamSpin.setVisible(this.diamCombo.getSelectedItem().equals(F360Diameters.OTHER));
				this.intDiamLabel.setVisible(this.intDiamSpin.isVisible());
				this.intDiamSpin.setEnabled(this.intDiamSpin.isVisible());
				this.intDiamLabel.setEnabled(this.intDiamLabel.isVisible());
			} else {
				// With no diameter selected, nothing valid can be applied, so the update and reset
				// buttons are turned off and the row's visibility is left as it was.
				this.setUpdateBtnEnabled(false);
				this.setResetBtnEnabled(false);
			}
			// Read-only mode overrides the enabling done above, but the labels keep their state.
			if (isReadOnly()) {
				this.materialCombo.setEnabled(false);
				this.diamCombo.setEnabled(false);
				this.intDiamSpin.setEnabled(false);
			}
		} else {
			// With no device, or one that is not manageable, every control is disabled and the
			// custom diameter row is hidden.
			this.materialCombo.setEnabled(false);
			this.diamCombo.setEnabled(false);
			this.intDiamSpin.setEnabled(false);
			this.materialLabel.setEnabled(false);
			this.diamLabel.setEnabled(false);
			this.intDiamLabel.setEnabled(false);
			this.intDiamLabel.setVisible(false);
			this.intDiamSpin.setVisible(false);
		}

	}

	@Override
	protected void applyConfig() {
		FlsDevice dev = this.getDevice();
		F3xxConfig cfg = (F3xxConfig) dev.getConfig();
		// A download happens only if staging succeeded and something differs from the device. On
		// old firmware setConfig returns false, so nothing is sent.
		if (setConfig() && cfg.isConfigDirty()) {
			cfg.downloadToDevice();
		}
		this.updateControls();
	}

	protected boolean setConfig() {
		// Returns false when the guard is raised, on old firmware, or when either selection is
		// missing. True means the current choices are staged, even if nothing needed changing.
		if (_setCfgDisabled) {
			return false;
		}
		F360 dev = (F360) this.getDevice();
		if (dev.isOldFW()) {
			return false;
		}
		F3xxConfig cfg = (F3xxConfig) dev.getConfig();
		PipeType pt = (PipeType) this.materialCombo.getSelectedItem();
		Diameter diam = (Diameter) this.diamCombo.getSelectedItem();
		if ((pt == null) || (diam == null)) {
			return false;
		} else {
			// The custom diameter is staged only for the OTHER diameter, and only when it differs
			// or none is stored. For example, stored 80 with spinner 80 stages nothing, while
			// spinner 100 stages CUST_DIAM as 100.0.
			if (F360Diameters.OTHER.equals(diam)) {
				int v = (Integer) intDiamSpin.getValue();
				int ov = 0;
				if (cfg.getCustomDiam() != null) {
					ov = cfg.getCustomDiam().intValue();
					if (v != ov) {
						cfg.setNewFieldValue(F3xxDataField.CUST_DIAM, (double) v);
					}
				} else {
					cfg.setNewFieldValue(F3xxDataField.CUST_DIAM, (double) v);
				}
			}
			// F3xxConfig.getDiam combines the pipe type and diameter into the stored value, which
			// is staged only when it is new or differs from the current one.
			Object dc = F3xxConfig.getDiam(pt, diam);
			if (cfg.getDiam() == null || !cfg.getDiam().equals(dc)) {
				cfg.setNewFieldValue(F3xxDataField.DIAM, dc);
			}
			return true;
		}
	}

	/**
	 * Displays each Diameter through F360Factory.getDiamString instead of its toString.
	 */
	public class DiamRenderer extends DefaultListCellRenderer {

		private static final long serialVersionUID = 1846777214085374991L;

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			Diameter item = (Diameter) value;
			return super.getListCellRendererComponent(list, F360Factory.getDiamString(item), index, isSelected, cellHasFocus);
		}
	}
}
