/*
 * A Swing data panel that lets a user force the device's simulated frequency output, flow
 * direction, digital output and analog current value, and trim the two adjustment values named for
 * the 4 mA and 20 mA ends. init builds a two-column grid of combo boxes and spinners. Each
 * control's listener copies every selection into the device config through setConfig, then
 * refreshes the controls. updateValues does the reverse, loading a received config into the
 * controls while _setCfgDisabled is raised so those changes are not written back. Spinners show
 * base minus raw value, and updateSpinnerModels keeps raw adj4ma above raw adj20ma.
 */
package it.renletec.f360;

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

public class F360Simulation extends DataPanel
{
	private static final long serialVersionUID = -2749675851194709039L;

	/**
	 * Three-state choice used for the frequency and digital outputs. NORMAL writes the simulation
	 * enable flag false. ENABLED and DISABLED set the flag true and force the value on or off.
	 */
	private enum ForcedBoolValues
	{
		NORMAL, ENABLED, DISABLED,
	}

	/**
	 * NORMAL turns direction simulation off. FORWARD and REVERSE turn it on and force the matching
	 * flowDirT value.
	 */
	private enum ForcedDirectionValues
	{
		NORMAL, FORWARD, REVERSE,
	}

	/**
	 * NORMAL turns analog simulation off. Each other constant turns it on and writes its current,
	 * 4.0 through 20.0, to SIM_ANALOG_VAL.
	 */
	private enum ForcedAnalogValues
	{
		NORMAL, I4MA, I8MA, I12MA, I16MA, I20MA,
	}
	
	/**
	 * Combo boxes that are registered together with ControlUtilities.registerAutoAlignEvent;
	 * sizeGroup_1 does the same for the two spinners.
	 */
	private Component [] sizeGroup;
	private Component [] sizeGroup_1;
	private JLabel freqLabel;
	protected JLabel dirLabel;
	private JLabel analogValueLabel;
	/**
	 * Set only inside updateValues. While it is true, setConfig returns false and no listener
	 * writes to the config, so loading values into the controls does not echo them back as edits.
	 */
	private boolean _setCfgDisabled = false;
	private JLabel simAnalogOutputLabel;
	private JLabel simDigitalOutputLabel;
	private JLabel doLabel;
	private JComboBox<ForcedBoolValues> freqBox;
	protected JComboBox<ForcedDirectionValues> dirBox;
	private JComboBox<ForcedBoolValues> doBox;
	private JComboBox<ForcedAnalogValues> analogValueBox;
	private JPanel panel_3;
	private JPanel panel_4;
	private JLabel adj4mALabel;
	private JLabel adj20mALabel;
	private JSpinner adj4mASpin;
	private JSpinner adj20mASpin;
	private JLabel adjmALabel;
	/**
	 * Raw adjustment range, used to derive the spinner bounds as base minus adjmax up to base
	 * minus adjmin.
	 */
	private int adjmin;
	private int adjmax;
	/**
	 * Bases subtracted from raw config values to get spinner values, so a larger raw value shows
	 * as a smaller spinner value.
	 */
	private int adj4mabase;
	private int adj20mabase;

	public F360Simulation()
	{
		// With no device, init leaves the bases and limits at 0.
		this(null);
	}

	public F360Simulation(FlsDevice dev)
	{
		super(dev);
	}

	/**
	 * Builds the controls top to bottom in grid rows 0 to 8. The bases and limits are assigned
	 * first because both spinner models are built from them.
	 */
	@Override
	protected void init(JPanel panel)
	{
		FlsDevice dev = getDevice();
		if (dev != null)
		{
			// These bases and limits are only set when a device is present; without one they stay
			// 0 and both spinners hold only 0.
			adj4mabase = F360Config.CUR_ADJ4MA_BASE;
			adj20mabase = F360Config.CUR_ADJ20MA_BASE;
			adjmin = F360Config.CUR_ADJ_MIN;
			adjmax = F360Config.CUR_ADJ_MAX;
		}
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		
		JPanel gridPanel = new JPanel();
		GridBagLayout gbl_gridPanel = new GridBagLayout();
		// Two columns and ten rows. Only the second column and the last row carry weight 1.0, so
		// extra width goes to the controls and extra height collects below row 8.
		gbl_gridPanel.columnWidths = new int[]{200, 120};
		gbl_gridPanel.rowHeights = new int[]{28, 28, 28, 28, 28, 28, 28, 28, 28, 28};
		gbl_gridPanel.columnWeights = new double[]{0.0, 1.0};
		gbl_gridPanel.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0};
		gridPanel.setLayout(gbl_gridPanel);
		panel.add(gridPanel);
		
		// Section heading spanning both columns; its text is set in updateLocale.
		simDigitalOutputLabel = new JLabel();
		GridBagConstraints gbc_simDigitalOutputLabel = new GridBagConstraints();
		gbc_simDigitalOutputLabel.gridwidth = 2;
		gbc_simDigitalOutputLabel.insets = new Insets(0, 0, 5, 0);
		gbc_simDigitalOutputLabel.gridx = 0;
		gbc_simDigitalOutputLabel.gridy = 0;
		gridPanel.add(simDigitalOutputLabel, gbc_simDigitalOutputLabel);

		freqLabel = new JLabel();
		GridBagConstraints gbc_freqLabel = new GridBagConstraints();
		gbc_freqLabel.anchor = GridBagConstraints.WEST;
		gbc_freqLabel.insets = new Insets(0, 0, 5, 5);
		gbc_freqLabel.gridx = 0;
		gbc_freqLabel.gridy = 1;
		gridPanel.add(freqLabel, gbc_freqLabel);
		
		freqBox = new JComboBox<>();
		// Writes the config only when not guarded and a config has been received; updateControls
		// runs in either case.
		freqBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!_setCfgDisabled && configReceived())
					setConfig();
				updateControls();
			}
		});
		freqBox.setModel(new DefaultComboBoxModel<ForcedBoolValues>(ForcedBoolValues.values()));
		freqBox.setRenderer(new EnumListCellRenderer<ForcedBoolValues>("ForcedBoolValues"));
		GridBagConstraints gbc_freqBox = new GridBagConstraints();
		gbc_freqBox.anchor = GridBagConstraints.WEST;
		gbc_freqBox.insets = new Insets(0, 0, 5, 0);
		gbc_freqBox.gridx = 1;
		gbc_freqBox.gridy = 1;
		gridPanel.add(freqBox, gbc_freqBox);

		dirLabel = new JLabel();
		GridBagConstraints gbc_dirLabel = new GridBagConstraints();
		gbc_dirLabel.anchor = GridBagConstraints.WEST;
		gbc_dirLabel.insets = new Insets(0, 0, 5, 5);
		gbc_dirLabel.gridx = 0;
		gbc_dirLabel.gridy = 2;
		gridPanel.add(dirLabel, gbc_dirLabel);
		
		dirBox = new JComboBox<>();
		// Same guard and refresh as the frequency box.
		dirBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!_setCfgDisabled && configReceived())
					setConfig();
				updateControls();
			}
		});
		dirBox.setModel(new DefaultComboBoxModel<ForcedDirectionValues>(ForcedDirectionValues.values()));
		dirBox.setRenderer(new EnumListCellRenderer<ForcedDirectionValues>("ForcedDirectionValues"));
		GridBagConstraints gbc_dirBox = new GridBagConstraints();
		gbc_dirBox.anchor = GridBagConstraints.WEST;
		gbc_dirBox.insets = new Insets(0, 0, 5, 0);
		gbc_dirBox.gridx = 1;
		gbc_dirBox.gridy = 2;
		gridPanel.add(dirBox, gbc_dirBox);

		doLabel = new JLabel();
		GridBagConstraints gbc_doLabel = new GridBagConstraints();
		gbc_doLabel.anchor = GridBagConstraints.WEST;
		gbc_doLabel.insets = new Insets(0, 0, 5, 5);
		gbc_doLabel.gridx = 0;
		gbc_doLabel.gridy = 3;
		gridPanel.add(doLabel, gbc_doLabel);
		
		doBox = new JComboBox<>();
		// Same guard and refresh as the frequency box.
		doBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!_setCfgDisabled && configReceived())
					setConfig();
				updateControls();
			}
		});
		doBox.setModel(new DefaultComboBoxModel<ForcedBoolValues>(ForcedBoolValues.values()));
		doBox.setRenderer(new EnumListCellRenderer<ForcedBoolValues>("ForcedBoolValues"));
		GridBagConstraints gbc_doBox = new GridBagConstraints();
		gbc_doBox.anchor = GridBagConstraints.WEST;
		gbc_doBox.insets = new Insets(0, 0, 5, 0);
		gbc_doBox.gridx = 1;
		gbc_doBox.gridy = 3;
		gridPanel.add(doBox, gbc_doBox);

		simAnalogOutputLabel = new JLabel();
		GridBagConstraints gbc_simAnalogOutputLabel = new GridBagConstraints();
		gbc_simAnalogOutputLabel.gridwidth = 2;
		gbc_simAnalogOutputLabel.insets = new Insets(0, 0, 5, 0);
		gbc_simAnalogOutputLabel.gridx = 0;
		gbc_simAnalogOutputLabel.gridy = 4;
		gridPanel.add(simAnalogOutputLabel, gbc_simAnalogOutputLabel);
		
		analogValueLabel = new JLabel();
		GridBagConstraints gbc_analogValueLabel = new GridBagConstraints();
		gbc_analogValueLabel.anchor = GridBagConstraints.WEST;
		gbc_analogValueLabel.insets = new Insets(0, 0, 5, 5);
		gbc_analogValueLabel.gridx = 0;
		gbc_analogValueLabel.gridy = 5;
		gridPanel.add(analogValueLabel, gbc_analogValueLabel);
		
		analogValueBox = new JComboBox<>();
		// Same guard and refresh as the frequency box.
		analogValueBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!_setCfgDisabled && configReceived())
					setConfig();
				updateControls();
			}
		});
		analogValueBox.setModel(new DefaultComboBoxModel<ForcedAnalogValues>(ForcedAnalogValues.values()));
		analogValueBox.setRenderer(new EnumListCellRenderer<ForcedAnalogValues>("ForcedAnalogValues"));
		GridBagConstraints gbc_analogValueBox = new GridBagConstraints();
		gbc_analogValueBox.anchor = GridBagConstraints.WEST;
		gbc_analogValueBox.insets = new Insets(0, 0, 5, 0);
		gbc_analogValueBox.gridx = 1;
		gbc_analogValueBox.gridy = 5;
		gridPanel.add(analogValueBox, gbc_analogValueBox);

		adjmALabel = new JLabel();
		GridBagConstraints gbc_adjmALabel = new GridBagConstraints();
		gbc_adjmALabel.gridwidth = 2;
		gbc_adjmALabel.insets = new Insets(0, 0, 5, 0);
		gbc_adjmALabel.gridx = 0;
		gbc_adjmALabel.gridy = 6;
		gridPanel.add(adjmALabel, gbc_adjmALabel);
		
		adj4mALabel = new JLabel();
		GridBagConstraints gbc_cutoffDlyLabel = new GridBagConstraints();
		gbc_cutoffDlyLabel.anchor = GridBagConstraints.WEST;
		gbc_cutoffDlyLabel.insets = new Insets(0, 0, 5, 5);
		gbc_cutoffDlyLabel.gridx = 0;
		gbc_cutoffDlyLabel.gridy = 7;
		gridPanel.add(adj4mALabel, gbc_cutoffDlyLabel);
		
		panel_3 = new JPanel();
		// The cast holds because a new JPanel starts with a FlowLayout.
		FlowLayout flowLayout_2 = (FlowLayout) panel_3.getLayout();
		flowLayout_2.setAlignOnBaseline(true);
		flowLayout_2.setAlignment(FlowLayout.LEFT);
		flowLayout_2.setVgap(0);
		GridBagConstraints gbc_panel_3 = new GridBagConstraints();
		gbc_panel_3.insets = new Insets(0, 0, 5, 0);
		gbc_panel_3.fill = GridBagConstraints.BOTH;
		gbc_panel_3.gridx = 1;
		gbc_panel_3.gridy = 7;
		gridPanel.add(panel_3, gbc_panel_3);

		adj4mASpin = new JSpinner();
		// Spinner value is the base minus the raw value, so the raw range 0..1000 with base 814
		// gives a spinner from -186 to +814 that starts at its minimum.
		adj4mASpin.setModel(new SpinnerNumberModel(adj4mabase - adjmax, adj4mabase - adjmax, adj4mabase - adjmin, 1));
		// The "+#;-#" pattern shows an explicit sign on positive values and a minus on negative
		// ones.
		adj4mASpin.setEditor(new JSpinner.NumberEditor(adj4mASpin, "+#;-#"));
		panel_3.add(adj4mASpin);
		adj4mASpin.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// The other spinner's limit is tightened before setConfig runs, so the next edit
				// of that spinner already respects the new ordering.
				if (!_setCfgDisabled && configReceived())
				{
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
		gbc_signalAdjLabel.gridy = 8;
		gridPanel.add(adj20mALabel, gbc_signalAdjLabel);
		
		panel_4 = new JPanel();
		FlowLayout flowLayout_3 = (FlowLayout) panel_4.getLayout();
		flowLayout_3.setAlignOnBaseline(true);
		flowLayout_3.setAlignment(FlowLayout.LEFT);
		flowLayout_3.setVgap(0);
		GridBagConstraints gbc_panel_4 = new GridBagConstraints();
		gbc_panel_4.insets = new Insets(0, 0, 5, 0);
		gbc_panel_4.fill = GridBagConstraints.BOTH;
		gbc_panel_4.gridx = 1;
		gbc_panel_4.gridy = 8;
		gridPanel.add(panel_4, gbc_panel_4);

		adj20mASpin = new JSpinner();
		// The same with base 69: the spinner runs from -931 to +69.
		adj20mASpin.setModel(new SpinnerNumberModel(adj20mabase - adjmax, adj20mabase - adjmax, adj20mabase - adjmin, 1));
		// Same signed display pattern as the 4 mA spinner.
		adj20mASpin.setEditor(new JSpinner.NumberEditor(adj20mASpin, "+#;-#"));
		panel_4.add(adj20mASpin);
		adj20mASpin.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Same steps as the 4 mA listener, in the same order.
				if (!_setCfgDisabled && configReceived())
				{
					updateSpinnerModels();
					setConfig();
				}
				updateControls();
			}
		});
		
		// Combo boxes and spinners are aligned as two separate groups.
		sizeGroup = new Component[]{ dirBox, freqBox, doBox, analogValueBox };
		ControlUtilities.registerAutoAlignEvent(sizeGroup);
		sizeGroup_1 = new Component[]{ adj4mASpin, adj20mASpin };
		ControlUtilities.registerAutoAlignEvent(sizeGroup_1);
		
		// When the Rass service runs in client mode, the panel is made read-only, so
		// implUpdateControls disables every editable control.
		if (FlsDriver.getInstance().getRass().getMode() == Rass.RassMode.CLIENT)
		{
			setReadOnly(true);
			setOptions(25);
		}	
	}

	/**
	 * Reads the config from the current device without a null check. It is reached only from the
	 * spinner listeners after configReceived() is true.
	 */
	private void updateSpinnerModels()
	{
		FlsDevice dev = getDevice();
		F3xxConfig cfg = (F3xxConfig) dev.getConfig();
		updateSpinnerModels(cfg);
	}

	/**
	 * Recomputes the movable bound of each spinner from the other spinner's current value. When
	 * the two raw values are equal, it logs an error and leaves both models unchanged.
	 */
	private void updateSpinnerModels(F3xxConfig cfg)
	{
		// can't support adjustment if adj4ma == adj20ma
		if (cfg.getAdj4ma() == cfg.getAdj20ma())
		{
			Logger.getInstance().error("BAD configuration adj4ma == adj20ma");
			return;
		}
		// constraint is that adj20ma parameter is less than adj4ma parameter
		Integer va4 = adj4mabase - (Integer)adj4mASpin.getValue();
		Integer va20 = adj20mabase - (Integer)adj20mASpin.getValue();
		SpinnerNumberModel mdl = (SpinnerNumberModel)adj4mASpin.getModel();
		// Keeps raw adj4ma at least one above raw adj20ma. If raw adj20ma is 60, raw adj4ma must
		// be at least 61, so the adj4ma spinner maximum becomes 814 - 61 = +753.
		mdl.setMaximum(adj4mabase - (va20 + 1));
		mdl = (SpinnerNumberModel)adj20mASpin.getModel();
		// Keeps raw adj20ma at least one below raw adj4ma. If raw adj4ma is 800, raw adj20ma may
		// not exceed 799, so the adj20ma spinner minimum becomes 69 - 799 = -730.
		mdl.setMinimum(adj20mabase - (va4 - 1));
	}

	/**
	 * Sets label text from Messages keys. The digital-output heading and doLabel share the same
	 * key.
	 */
	protected void updateLocale()
	{
		simDigitalOutputLabel.setText(Messages.getString("Simulation.DigitalOutputText"));
		simAnalogOutputLabel.setText(Messages.getString("Simulation.AnalogOutputText"));
		freqLabel.setText(Messages.getString("Simulation.FrequencyText"));
		dirLabel.setText(Messages.getString("Simulation.DirectionText"));
		doLabel.setText(Messages.getString("Simulation.DigitalOutputText"));
		analogValueLabel.setText(Messages.getString("Simulation.AnalogValueText"));
		adjmALabel.setText(Messages.getString("Simulation.AdjustmaText"));
		adj4mALabel.setText(Messages.getString("FactoryCalibration.Adjust4maText"));
		adj20mALabel.setText(Messages.getString("FactoryCalibration.Adjust20maText"));
	}

	/**
	 * Returns without changes when the device is null or no config has been received. Otherwise it
	 * calls clearNewFieldValue on the eight simulation fields, but not on ADJ4MA or ADJ20MA,
	 * before loading the controls.
	 */
	protected void updateValues(FlsDevice d)
	{
		if (d == null)
		{
			// no device
			return;
		}
		FlsDevice dev = d;
		F3xxConfig cfg = (F3xxConfig) dev.getConfig();
		if (!cfg.configReceived())
			return;
		// setSelectedItem and setValue below fire the control listeners. This flag keeps those
		// listeners from calling setConfig, though they still call updateControls.
		_setCfgDisabled = true;		// prevent recursive updates while changing values
		cfg.clearNewFieldValue(F3xxDataField.SIM_FREQ_EN);
		cfg.clearNewFieldValue(F3xxDataField.SIM_FREQ_VAL);
		cfg.clearNewFieldValue(F3xxDataField.SIM_DIR_EN);
		cfg.clearNewFieldValue(F3xxDataField.SIM_DIR_VAL);
		cfg.clearNewFieldValue(F3xxDataField.SIM_DO_EN);
		cfg.clearNewFieldValue(F3xxDataField.SIM_DO_VAL);
		cfg.clearNewFieldValue(F3xxDataField.SIM_ANALOG_EN);
		cfg.clearNewFieldValue(F3xxDataField.SIM_ANALOG_VAL);
		// The enable flag false means NORMAL. Otherwise any nonzero frequency output reads as
		// ENABLED and zero reads as DISABLED, mirroring the 400 or 0 that setConfig writes.
		if (!cfg.getSimFreqEnabled())
		{
			freqBox.setSelectedItem(ForcedBoolValues.NORMAL);
		}
		else if (cfg.getSimFreqOutput() != 0)
		{
			freqBox.setSelectedItem(ForcedBoolValues.ENABLED);
		}
		else
		{
			freqBox.setSelectedItem(ForcedBoolValues.DISABLED);
		}
		if (!cfg.getSimDirectionEnabled())
		{
			dirBox.setSelectedItem(ForcedDirectionValues.NORMAL);
		}
		else
		{
			// Any direction other than reverse is shown as FORWARD.
			dirBox.setSelectedItem(cfg.getSimDirection() == flssvc.Messages.flowDirT.reverse
					? ForcedDirectionValues.REVERSE : ForcedDirectionValues.FORWARD);
		}
		if (!cfg.getSimDigioutEnabled())
		{
			doBox.setSelectedItem(ForcedBoolValues.NORMAL);
		}
		else if (cfg.getSimDigitalOutput())
		{
			doBox.setSelectedItem(ForcedBoolValues.ENABLED);
		}
		else
		{
			doBox.setSelectedItem(ForcedBoolValues.DISABLED);
		}
		if (!cfg.getSimCurrentEnabled())
		{
			analogValueBox.setSelectedItem(ForcedAnalogValues.NORMAL);
		}
		else if (Rounding.compare(4.0, cfg.getSimCurrentOutput(), F3xxConfig.CURRENT_PREC.doubleValue()) == 0)
		{
			analogValueBox.setSelectedItem(ForcedAnalogValues.I4MA);
		}
		else if (Rounding.compare(8.0, cfg.getSimCurrentOutput(), F3xxConfig.CURRENT_PREC.doubleValue()) == 0)
		{
			analogValueBox.setSelectedItem(ForcedAnalogValues.I8MA);
		}
		else if (Rounding.compare(12.0, cfg.getSimCurrentOutput(), F3xxConfig.CURRENT_PREC.doubleValue()) == 0)
		{
			analogValueBox.setSelectedItem(ForcedAnalogValues.I12MA);
		}
		else if (Rounding.compare(16.0, cfg.getSimCurrentOutput(), F3xxConfig.CURRENT_PREC.doubleValue()) == 0)
		{
			analogValueBox.setSelectedItem(ForcedAnalogValues.I16MA);
		}
		else
		{
			analogValueBox.setSelectedItem(ForcedAnalogValues.I20MA);
		}	
		// A raw value equal to the base shows 0, and a raw value one above the base shows -1.
		adj4mASpin.setValue(adj4mabase - cfg.getAdj4ma());
		adj20mASpin.setValue(adj20mabase - cfg.getAdj20ma());

		// Bounds are recomputed only after both spinners hold their new values, so each limit
		// reflects the other's loaded value.
		updateSpinnerModels(cfg);

		_setCfgDisabled = false;
	}

	/**
	 * Downloads only when setConfig returned true, which is false while guarded, and the config
	 * reports itself dirty. Like setConfig, it assumes a device is present.
	 */
	protected void applyConfig()
	{
		FlsDevice dev = getDevice();
		F3xxConfig cfg = (F3xxConfig) dev.getConfig();
		if (setConfig())
		{
			if (cfg.isConfigDirty())
				cfg.downloadToDevice();
		}
		updateControls();
	}

	/**
	 * Maps each combo box to its enable flag and value fields. NORMAL writes only the enable flag
	 * false and leaves the value field as it was.
	 */
	protected boolean setConfig() {
		if (_setCfgDisabled)
			return(false);
		FlsDevice dev = getDevice();
		F3xxConfig cfg = (F3xxConfig) dev.getConfig();
		switch ((ForcedBoolValues)freqBox.getSelectedItem())
		{
		case NORMAL:
			cfg.setNewFieldValue(F3xxDataField.SIM_FREQ_EN, Boolean.FALSE);
			break;
		case DISABLED:
			cfg.setNewFieldValue(F3xxDataField.SIM_FREQ_EN, Boolean.TRUE);
			cfg.setNewFieldValue(F3xxDataField.SIM_FREQ_VAL, 0);
			break;
		case ENABLED:
			cfg.setNewFieldValue(F3xxDataField.SIM_FREQ_EN, Boolean.TRUE);
			// ENABLED writes 400 and DISABLED writes 0; updateValues reads any nonzero value back
			// as ENABLED.
			cfg.setNewFieldValue(F3xxDataField.SIM_FREQ_VAL, 400);
			break;
		}
		switch ((ForcedDirectionValues)dirBox.getSelectedItem())
		{
		case NORMAL:
			cfg.setNewFieldValue(F3xxDataField.SIM_DIR_EN, Boolean.FALSE);
			break;
		case FORWARD:
			cfg.setNewFieldValue(F3xxDataField.SIM_DIR_EN, Boolean.TRUE);
			cfg.setNewFieldValue(F3xxDataField.SIM_DIR_VAL, flssvc.Messages.flowDirT.forward);
			break;
		case REVERSE:
			cfg.setNewFieldValue(F3xxDataField.SIM_DIR_EN, Boolean.TRUE);
			cfg.setNewFieldValue(F3xxDataField.SIM_DIR_VAL, flssvc.Messages.flowDirT.reverse);
			break;
		}
		switch ((ForcedBoolValues)doBox.getSelectedItem())
		{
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
		switch ((ForcedAnalogValues)analogValueBox.getSelectedItem())
		{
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
		// Unlike the simulation fields, which are written on every call, each adjustment is
		// written only when its raw value differs from the config. For example, a 4 mA spinner at
		// 0 with an unchanged base writes nothing if adj4ma already equals the base.
		int v = adj4mabase - (Integer)adj4mASpin.getValue();
		if (v != cfg.getAdj4ma())
			cfg.setNewFieldValue(F3xxDataField.ADJ4MA, v);
		v = adj20mabase - (Integer)adj20mASpin.getValue();
		if (v != cfg.getAdj20ma())
			cfg.setNewFieldValue(F3xxDataField.ADJ20MA, v);
		return(true);
	}

	/**
	 * The enabled state of all six editable controls depends only on isReadOnly.
	 */
	protected void implUpdateControls()
	{
		boolean ro = isReadOnly();
		freqBox.setEnabled(!ro);
		dirBox.setEnabled(!ro);
		doBox.setEnabled(!ro);
		analogValueBox.setEnabled(!ro);
		adj4mASpin.setEnabled(!ro);
		adj20mASpin.setEnabled(!ro);
	}
}
