/*
 * A Swing panel that lets the user force the device's digital output and analog current output
 * into simulation states and adjust the 4 mA and 20 mA calibration values. init builds a grid of
 * two combo boxes and two spinners. updateValues copies the device's F3xxConfig into those
 * controls while _setCfgDisabled is set, so the listeners fired by that loading write nothing
 * back. User edits and applyConfig call setConfig, which stores pending field values in the
 * config; applyConfig then downloads them when the config is dirty. Each spinner shows its base
 * value minus the adjustment, and updateSpinnerModels keeps the two adjustments from crossing.
 */
package it.renletec.f330;

import it.renletec.f3xx.F3xxConfig;
import it.renletec.f3xx.F3xxDataField;
import it.renletec.f3xx.Messages;
import it.renletec.f3xx.components.ControlUtilities;
import it.renletec.f3xx.components.EnumListCellRenderer;
import it.renletec.f3xx.panels.DataPanel;
import it.renletec.fls.FlsDevice;
import it.renletec.fls.FlsDriver;
import it.renletec.fls.Rounding;
import it.renletec.fls.rass.Rass;
import it.renletec.log.Logger;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class F330Simulation extends DataPanel {

	private static final long serialVersionUID = -2749675851194709039L;
	/**
	 * Combo boxes registered together with ControlUtilities.registerAutoAlignEvent; a second array
	 * does the same for the spinners.
	 */
	private Component[] sizeGroup;
	private Component[] spinnerSizeGroup;

	/**
	 * NORMAL turns digital output simulation off (SIM_DO_EN false); ENABLED and DISABLED turn it
	 * on and force SIM_DO_VAL to true or false.
	 */
	private enum ForcedBoolValues {
		NORMAL, ENABLED, DISABLED
	};

	/**
	 * NORMAL turns analog simulation off; each other constant forces SIM_ANALOG_VAL to its current
	 * in mA, from 4.0 up to 20.0.
	 */
	private enum ForcedAnalogValues {
		NORMAL, I4MA, I8MA, I12MA, I16MA, I20MA
	}

	private JLabel analogValueLabel;
	/**
	 * True only while updateValues pushes config values into the controls. setConfig returns false
	 * and the listeners skip writing, so values just read from the device are not stored back as
	 * new field values.
	 */
	private boolean _setCfgDisabled = false;
	private JLabel simAnalogOutputLabel;
	private JLabel simDigitalOutputLabel;
	private JLabel doLabel;
	private JComboBox<ForcedBoolValues> doBox;
	private JComboBox<ForcedAnalogValues> analogValueBox;
	private JPanel adj4mAPanel;
	private JPanel adj20mAPanel;
	private JLabel adj4mALabel;
	private JLabel adj20mALabel;
	private JSpinner adj4mASpin;
	private JSpinner adj20mASpin;
	private JLabel adjmALabel;
	/**
	 * Adjustment range read from F330Config in init; all four adj fields stay 0 when the panel is
	 * built without a device, and the spinner models are then built from zeros.
	 */
	private int adjmin;
	private int adjmax;
	/**
	 * Spinner value = base - adjustment. With base 1000 and adjustment 990 the spinner shows +10;
	 * setConfig inverts this to get 990 back.
	 */
	private int adj4mabase;
	private int adj20mabase;

	public F330Simulation() {
		this(null);
	}

	public F330Simulation(FlsDevice dev) {
		super(dev);
	}

	@Override
	protected void init(JPanel panel) {
		// The no-argument constructor passes a null device, so the range reads are skipped.
		FlsDevice dev = getDevice();
		if (dev != null) {
			adj4mabase = F330Config.getAdj4maBase(dev);
			adj20mabase = F330Config.getAdj20maBase(dev);
			adjmin = F330Config.getAdjMin(dev);
			adjmax = F330Config.getAdjMax(dev);
		}	
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		JPanel gridPanel = new JPanel();
		GridBagLayout gbl_gridPanel = new GridBagLayout();
		gbl_gridPanel.columnWidths = new int[] { 200, 120 };
		// Eight rows, but only the last has weight 1.0, so it takes all extra height and the used
		// rows stay packed at the top.
		gbl_gridPanel.rowHeights = new int[] { 28, 28, 28, 28, 28, 28, 28, 28 };
		gbl_gridPanel.columnWeights = new double[] { 0.0, 1.0 };
		gbl_gridPanel.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0 };
		gridPanel.setLayout(gbl_gridPanel);
		panel.add(gridPanel);

		simDigitalOutputLabel = new JLabel();
		GridBagConstraints gbc_simDigitalOutputLabel = new GridBagConstraints();
		gbc_simDigitalOutputLabel.gridwidth = 2;
		gbc_simDigitalOutputLabel.insets = new Insets(0, 0, 5, 0);
		gbc_simDigitalOutputLabel.gridx = 0;
		gbc_simDigitalOutputLabel.gridy = 0;
		gridPanel.add(simDigitalOutputLabel, gbc_simDigitalOutputLabel);

		doLabel = new JLabel();
		GridBagConstraints gbc_doLabel = new GridBagConstraints();
		gbc_doLabel.anchor = GridBagConstraints.WEST;
		gbc_doLabel.insets = new Insets(0, 0, 5, 5);
		gbc_doLabel.gridx = 0;
		gbc_doLabel.gridy = 1;
		gridPanel.add(doLabel, gbc_doLabel);

		doBox = new JComboBox<>();
		// JComboBox also fires this listener when setSelectedItem is called from code, hence the
		// guard; writing also waits for a received config, while updateControls runs every time.
		doBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!_setCfgDisabled && configReceived()) {
					setConfig();
				}
				updateControls();
			}
		});
		doBox.setModel(new DefaultComboBoxModel<>(ForcedBoolValues.values()));
		doBox.setRenderer(new EnumListCellRenderer<ForcedBoolValues>("ForcedBoolValues"));

		GridBagConstraints gbc_doBox = new GridBagConstraints();
		gbc_doBox.anchor = GridBagConstraints.WEST;
		gbc_doBox.insets = new Insets(0, 0, 5, 0);
		gbc_doBox.gridx = 1;
		gbc_doBox.gridy = 1;
		gridPanel.add(doBox, gbc_doBox);

		simAnalogOutputLabel = new JLabel();
		GridBagConstraints gbc_simAnalogOutputLabel = new GridBagConstraints();
		gbc_simAnalogOutputLabel.gridwidth = 2;
		gbc_simAnalogOutputLabel.insets = new Insets(0, 0, 5, 0);
		gbc_simAnalogOutputLabel.gridx = 0;
		gbc_simAnalogOutputLabel.gridy = 2;
		gridPanel.add(simAnalogOutputLabel, gbc_simAnalogOutputLabel);

		analogValueLabel = new JLabel();
		GridBagConstraints gbc_analogValueLabel = new GridBagConstraints();
		gbc_analogValueLabel.anchor = GridBagConstraints.WEST;
		gbc_analogValueLabel.insets = new Insets(0, 0, 5, 5);
		gbc_analogValueLabel.gridx = 0;
		gbc_analogValueLabel.gridy = 3;
		gridPanel.add(analogValueLabel, gbc_analogValueLabel);

		analogValueBox = new JComboBox<>();
		analogValueBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!_setCfgDisabled && configReceived()) {
					setConfig();
				}
				updateControls();
			}
		});
		analogValueBox.setModel(new DefaultComboBoxModel<>(ForcedAnalogValues.values()));
		analogValueBox.setRenderer(new EnumListCellRenderer<ForcedAnalogValues>("ForcedAnalogValues"));

		GridBagConstraints gbc_analogValueBox = new GridBagConstraints();
		gbc_analogValueBox.anchor = GridBagConstraints.WEST;
		gbc_analogValueBox.insets = new Insets(0, 0, 5, 0);
		gbc_analogValueBox.gridx = 1;
		gbc_analogValueBox.gridy = 3;
		gridPanel.add(analogValueBox, gbc_analogValueBox);

		adjmALabel = new JLabel();
		GridBagConstraints gbc_adjmALabel = new GridBagConstraints();
		gbc_adjmALabel.gridwidth = 2;
		gbc_adjmALabel.insets = new Insets(0, 0, 5, 0);
		gbc_adjmALabel.gridx = 0;
		gbc_adjmALabel.gridy = 4;
		gridPanel.add(adjmALabel, gbc_adjmALabel);

		adj4mALabel = new JLabel();
		GridBagConstraints gbc_cutoffDlyLabel = new GridBagConstraints();
		gbc_cutoffDlyLabel.anchor = GridBagConstraints.WEST;
		gbc_cutoffDlyLabel.insets = new Insets(0, 0, 5, 5);
		gbc_cutoffDlyLabel.gridx = 0;
		gbc_cutoffDlyLabel.gridy = 5;
		gridPanel.add(adj4mALabel, gbc_cutoffDlyLabel);

		adj4mAPanel = new JPanel();
		FlowLayout adj4mAFlowLayout = (FlowLayout) adj4mAPanel.getLayout();
		adj4mAFlowLayout.setAlignOnBaseline(true);
		adj4mAFlowLayout.setAlignment(FlowLayout.LEFT);
		adj4mAFlowLayout.setVgap(0);
		GridBagConstraints gbc_adj4mAPanel = new GridBagConstraints();
		gbc_adj4mAPanel.insets = new Insets(0, 0, 5, 0);
		gbc_adj4mAPanel.fill = GridBagConstraints.BOTH;
		gbc_adj4mAPanel.gridx = 1;
		gbc_adj4mAPanel.gridy = 5;
		gridPanel.add(adj4mAPanel, gbc_adj4mAPanel);

		adj4mASpin = new JSpinner();
		// Value and minimum are base - adjmax, maximum is base - adjmin, because a larger
		// adjustment gives a smaller spinner value. With base 1000, adjmin 900 and adjmax 1100 the
		// range is -100..+100, starting at -100. The "+#;-#" pattern always shows the sign.
		adj4mASpin.setModel(new SpinnerNumberModel(adj4mabase - adjmax, adj4mabase - adjmax, adj4mabase - adjmin, 1));
		adj4mASpin.setEditor(new JSpinner.NumberEditor(adj4mASpin, "+#;-#"));
		adj4mAPanel.add(adj4mASpin);
		adj4mASpin.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				if (!_setCfgDisabled && configReceived()) {
					// Bounds are narrowed from the new spinner values before setConfig stores the
					// adjustments.
					updateSpinnerModels();
					setConfig();
				}
				updateControls();
			}
		});

		adj20mALabel = new JLabel();
		GridBagConstraints gbc_signalAdjLabel = new GridBagConstraints();
		gbc_signalAdjLabel.anchor = GridBagConstraints.WEST;
		gbc_signalAdjLabel.insets = new Insets(0, 0, 5, 5);
		gbc_signalAdjLabel.gridx = 0;
		gbc_signalAdjLabel.gridy = 6;
		gridPanel.add(adj20mALabel, gbc_signalAdjLabel);

		adj20mAPanel = new JPanel();
		FlowLayout adj20mAFlowLayout = (FlowLayout) adj20mAPanel.getLayout();
		adj20mAFlowLayout.setAlignOnBaseline(true);
		adj20mAFlowLayout.setAlignment(FlowLayout.LEFT);
		adj20mAFlowLayout.setVgap(0);
		GridBagConstraints gbc_adj20mAPanel = new GridBagConstraints();
		gbc_adj20mAPanel.insets = new Insets(0, 0, 5, 0);
		gbc_adj20mAPanel.fill = GridBagConstraints.BOTH;
		gbc_adj20mAPanel.gridx = 1;
		gbc_adj20mAPanel.gridy = 6;
		gridPanel.add(adj20mAPanel, gbc_adj20mAPanel);

		adj20mASpin = new JSpinner();
		// Same mapping as the 4 mA spinner, using the 20 mA base.
		adj20mASpin.setModel(new SpinnerNumberModel(adj20mabase - adjmax, adj20mabase - adjmax, adj20mabase - adjmin, 1));
		adj20mASpin.setEditor(new JSpinner.NumberEditor(adj20mASpin, "+#;-#"));
		adj20mAPanel.add(adj20mASpin);
		adj20mASpin.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				if (!_setCfgDisabled && configReceived()) {
					updateSpinnerModels();
					setConfig();
				}
				updateControls();
			}
		});

		sizeGroup = new Component[] { doBox, analogValueBox };
		ControlUtilities.registerAutoAlignEvent(sizeGroup);
		spinnerSizeGroup = new Component[] { adj4mASpin, adj20mASpin };
		ControlUtilities.registerAutoAlignEvent(spinnerSizeGroup);

		// When the driver's Rass mode is CLIENT the panel becomes read-only, so implUpdateControls
		// disables all four controls.
		if (FlsDriver.getInstance().getRass().getMode() == Rass.RassMode.CLIENT) {
			setReadOnly(true);
			setOptions(25);
		}
	}

	/**
	 * Reads the config from the current device; callers reach it only after configReceived()
	 * passed, so a device is present.
	 */
	private void updateSpinnerModels() {
		FlsDevice dev = getDevice();
		F3xxConfig cfg = (F3xxConfig) dev.getConfig();
		updateSpinnerModels(cfg);
	}

	/**
	 * Rebuilds the upper bound of the 4 mA spinner and the lower bound of the 20 mA spinner from
	 * the current spinner values, keeping the 4 mA adjustment at least one step above the 20 mA
	 * one. When the config holds equal adjustments it logs an error and leaves both models
	 * unchanged.
	 */
	private void updateSpinnerModels(F3xxConfig cfg) {
		if (cfg.getAdj4ma() == cfg.getAdj20ma()) {
			Logger.getInstance().error("BAD configuration adj4ma == adj20ma");
			return;
		}
		// spinners show the base value minus the adjustment
		Integer adj4mAValue = adj4mabase - (Integer) adj4mASpin.getValue();
		Integer adj20mAValue = adj20mabase - (Integer) adj20mASpin.getValue();
		SpinnerNumberModel model = (SpinnerNumberModel) adj4mASpin.getModel();
		// Keeps adj4ma >= adj20ma + 1. With base 1000 and adj20ma 500 the maximum becomes 499, so
		// adj4ma = 1000 - spinner can go no lower than 501.
		model.setMaximum(adj4mabase - (adj20mAValue + 1));
		model = (SpinnerNumberModel) adj20mASpin.getModel();
		// Keeps adj20ma <= adj4ma - 1. With base 2000 and adj4ma 600 the minimum becomes 1401, so
		// adj20ma = 2000 - spinner can go no higher than 599.
		model.setMinimum(adj20mabase - (adj4mAValue - 1));
	}
	
	@Override
	protected void updateLocale() {
		simDigitalOutputLabel.setText(Messages.getString("Simulation.DigitalOutputText"));
		simAnalogOutputLabel.setText(Messages.getString("Simulation.AnalogOutputText"));

		doLabel.setText(Messages.getString("Simulation.DigitalOutputText"));
		analogValueLabel.setText(Messages.getString("Simulation.AnalogValueText"));
		adjmALabel.setText(Messages.getString("Simulation.AdjustmaText"));
		adj4mALabel.setText(Messages.getString("FactoryCalibration.Adjust4maText"));
		adj20mALabel.setText(Messages.getString("FactoryCalibration.Adjust20maText"));
	}

	@Override
	protected void updateValues(FlsDevice device) {
		if (device == null) {
			return;
		}

		FlsDevice dev = (FlsDevice) device;
		F3xxConfig cfg = (F3xxConfig) dev.getConfig();

		// Until a config is received the controls keep what they show.
		if (!cfg.configReceived()) {
			return;
		}

		// setSelectedItem and setValue below fire the listeners; with the flag set they only
		// refresh controls.
		_setCfgDisabled = true;
		// Drops pending edits of the simulation fields, frequency and direction included, so the
		// controls show what the device reported.
		cfg.clearNewFieldValue(F3xxDataField.SIM_FREQ_EN);
		cfg.clearNewFieldValue(F3xxDataField.SIM_FREQ_VAL);
		cfg.clearNewFieldValue(F3xxDataField.SIM_DIR_EN);
		cfg.clearNewFieldValue(F3xxDataField.SIM_DIR_VAL);
		cfg.clearNewFieldValue(F3xxDataField.SIM_DO_EN);
		cfg.clearNewFieldValue(F3xxDataField.SIM_DO_VAL);
		cfg.clearNewFieldValue(F3xxDataField.SIM_ANALOG_EN);
		cfg.clearNewFieldValue(F3xxDataField.SIM_ANALOG_VAL);

		// Simulation off maps to NORMAL; when on, the forced output value picks ENABLED or
		// DISABLED.
		if (!cfg.getSimDigioutEnabled()) {
			doBox.setSelectedItem(ForcedBoolValues.NORMAL);
		} else {
			if (cfg.getSimDigitalOutput()) {
				doBox.setSelectedItem(ForcedBoolValues.ENABLED);
			} else {
				doBox.setSelectedItem(ForcedBoolValues.DISABLED);
			}
		}

		if (!cfg.getSimCurrentEnabled()) {
			analogValueBox.setSelectedItem(ForcedAnalogValues.NORMAL);
		} else {
			// Each current is matched within F3xxConfig.CURRENT_PREC; a value matching none of 4,
			// 8, 12 or 16 selects I20MA.
			if (Rounding.compare(4.0, cfg.getSimCurrentOutput(), F3xxConfig.CURRENT_PREC.doubleValue()) == 0) {
				analogValueBox.setSelectedItem(ForcedAnalogValues.I4MA);
			} else if (Rounding.compare(8.0, cfg.getSimCurrentOutput(), F3xxConfig.CURRENT_PREC.doubleValue()) == 0) {
				analogValueBox.setSelectedItem(ForcedAnalogValues.I8MA);
			} else if (Rounding.compare(12.0, cfg.getSimCurrentOutput(), F3xxConfig.CURRENT_PREC.doubleValue()) == 0) {
				analogValueBox.setSelectedItem(ForcedAnalogValues.I12MA);
			} else if (Rounding.compare(16.0, cfg.getSimCurrentOutput(), F3xxConfig.CURRENT_PREC.doubleValue()) == 0) {
				analogValueBox.setSelectedItem(ForcedAnalogValues.I16MA);
			} else
				analogValueBox.setSelectedItem(ForcedAnalogValues.I20MA);
		}

		// Inverse of the mapping in setConfig: spinner = base - adjustment.
		adj4mASpin.setValue(adj4mabase - cfg.getAdj4ma());
		adj20mASpin.setValue(adj20mabase - cfg.getAdj20ma());

		// Bounds are rebuilt only after both spinners hold the loaded values, since each bound
		// depends on the other spinner.
		updateSpinnerModels(cfg);
		
		// Cleared last, so only later user edits reach setConfig.
		_setCfgDisabled = false;
	}

	@Override
	protected void applyConfig() {
		// Downloads only when setConfig wrote values (it returns false while loading) and the
		// config reports changes.
		FlsDevice dev = getDevice();
		F3xxConfig cfg = (F3xxConfig) dev.getConfig();

		if (setConfig()) {
			if (cfg.isConfigDirty()) {
				cfg.downloadToDevice();
			}
		}
		updateControls();
	}

	/**
	 * Copies the selections into pending config fields and returns true; returns false and writes
	 * nothing while _setCfgDisabled is set.
	 */
	protected boolean setConfig() {
		if (_setCfgDisabled) {
			return false;
		}
		FlsDevice dev = getDevice();
		F3xxConfig cfg = (F3xxConfig) dev.getConfig();
		switch ((ForcedBoolValues) doBox.getSelectedItem()) {
		// NORMAL writes only the enable flag and leaves any SIM_DO_VAL as it is; the analog switch
		// below follows the same rule.
		case NORMAL:
			cfg.setNewFieldValue(F3xxDataField.SIM_DO_EN, Boolean.FALSE);
			break;
		case DISABLED:
			cfg.setNewFieldValue(F3xxDataField.SIM_DO_EN, Boolean.TRUE);
			cfg.setNewFieldValue(F3xxDataField.SIM_DO_VAL, Boolean.FALSE);
			break;
		case ENABLED:
			cfg.setNewFieldValue(F3xxDataField.SIM_DO_EN, Boolean.TRUE);
			cfg.setNewFieldValue(F3xxDataField.SIM_DO_VAL, Boolean.TRUE);
			break;
		}

		switch ((ForcedAnalogValues) analogValueBox.getSelectedItem()) {
		case NORMAL:
			cfg.setNewFieldValue(F3xxDataField.SIM_ANALOG_EN, Boolean.FALSE);
			break;
		case I4MA:
			cfg.setNewFieldValue(F3xxDataField.SIM_ANALOG_EN, Boolean.TRUE);
			cfg.setNewFieldValue(F3xxDataField.SIM_ANALOG_VAL, 4.0);
			break;
		case I8MA:
			cfg.setNewFieldValue(F3xxDataField.SIM_ANALOG_EN, Boolean.TRUE);
			cfg.setNewFieldValue(F3xxDataField.SIM_ANALOG_VAL, 8.0);
			break;
		case I12MA:
			cfg.setNewFieldValue(F3xxDataField.SIM_ANALOG_EN, Boolean.TRUE);
			cfg.setNewFieldValue(F3xxDataField.SIM_ANALOG_VAL, 12.0);
			break;
		case I16MA:
			cfg.setNewFieldValue(F3xxDataField.SIM_ANALOG_EN, Boolean.TRUE);
			cfg.setNewFieldValue(F3xxDataField.SIM_ANALOG_VAL, 16.0);
			break;
		case I20MA:
			cfg.setNewFieldValue(F3xxDataField.SIM_ANALOG_EN, Boolean.TRUE);
			cfg.setNewFieldValue(F3xxDataField.SIM_ANALOG_VAL, 20.0);
			break;
		}

		// Adjustment recovered from the spinner; it is written only when it differs from the
		// config's current value.
		int value = (adj4mabase - ((Integer) adj4mASpin.getValue()));
		if (value != cfg.getAdj4ma())
			cfg.setNewFieldValue(F3xxDataField.ADJ4MA, value);

		// The same recovery and comparison for the 20 mA adjustment.
		value = (adj20mabase - ((Integer) adj20mASpin.getValue()));
		if (value != cfg.getAdj20ma())
			cfg.setNewFieldValue(F3xxDataField.ADJ20MA, value);

		return true;
	}

	@Override
	protected void implUpdateControls() {
		boolean ro = isReadOnly();
		doBox.setEnabled(!ro);
		analogValueBox.setEnabled(!ro);
		adj4mASpin.setEnabled(!ro);
		adj20mASpin.setEnabled(!ro);
	}

}
