/*
 * Swing panel that shows and edits an F360 device's calibration settings: flow and total units,
 * the averaging filter and its sensitivity, the low-flow cutoff threshold and delay, and the
 * signal adjust. init builds a two-column grid of labels and editors. updateValues copies the
 * received device config into the editors while _setCfgDisabled is set, so the editors' listeners
 * don't write those values back. Each editor listener calls setConfig, which stages only the
 * fields that differ as new field values on the config, and then calls updateControls. applyConfig
 * stages the values and downloads a dirty config. implUpdateControls applies the read-only state
 * and the raised cutoff minimum that goes with the Min delay.
 */
package it.renletec.f360;

import static it.renletec.f360.F360Config.CUTOFF_TH_MIN_DLY_MIN;
import static it.renletec.f3xx.F3xxConfig.CUTOFF_TH_MAX;
import static it.renletec.f3xx.F3xxConfig.CUTOFF_TH_MIN;
import static it.renletec.f3xx.F3xxConfig.CUTOFF_TH_PREC;
import static it.renletec.f3xx.F3xxConfig.SIGNAL_ADJ_MAX;
import static it.renletec.f3xx.F3xxConfig.SIGNAL_ADJ_MIN;
import static it.renletec.f3xx.F3xxConfig.SIGNAL_ADJ_PREC;
import static it.renletec.f3xx.F3xxDataField.CUTOFF_DELAY;
import static it.renletec.f3xx.F3xxDataField.CUTOFF_TH;
import static it.renletec.f3xx.F3xxDataField.FILTER_AVG;
import static it.renletec.f3xx.F3xxDataField.FILTER_SENS;
import static it.renletec.f3xx.F3xxDataField.FLOW_UNIT;
import static it.renletec.f3xx.F3xxDataField.SENS_GAIN;
import static it.renletec.f3xx.F3xxDataField.TOT_UNIT;

import flssvc.Messages.f3xxConfigT.mfilterDimT;
import flssvc.Messages.f3xxConfigT.mfilterSensT;
import flssvc.Messages.flowUnitT;
import flssvc.Messages.volUnitT;

import it.renletec.f360.F360Config.CutoffDelay;
import it.renletec.f3xx.F3xxConfig;
import it.renletec.f3xx.Messages;
import it.renletec.f3xx.components.ControlUtilities;
import it.renletec.f3xx.components.EnumListCellRenderer;
import it.renletec.f3xx.components.SpinnerDigitsModel;
import it.renletec.f3xx.panels.DataPanel;
import it.renletec.fls.FlsDevice;
import it.renletec.fls.FlsDriver;
import it.renletec.fls.Rounding;
import it.renletec.fls.rass.Rass;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class F360Calibration extends DataPanel {

	private static final long serialVersionUID = -2749675851194709039L;
	/**
	 * The seven editors whose sizes are aligned as one group; filled at the end of init, after
	 * every editor exists.
	 */
	private Component[] sizeGroup;
	private JLabel flowUnitLabel;
	private JLabel totUnitLabel;
	private JLabel filtAvgLabel;
	private JLabel filtSensLabel;
	private JLabel cutoffThLabel;
	private JLabel cutoffDlyLabel;
	private JLabel signalAdjLabel;
	/**
	 * True only while updateValues is loading device values into the editors. The programmatic
	 * setSelectedItem and setValue calls there fire the same listeners a user edit does, and this
	 * flag stops those listeners and setConfig from staging the loaded values as changes.
	 */
	private boolean _setCfgDisabled = false;
	private JComboBox<flowUnitT> flowUnitCombo;
	private JComboBox<volUnitT> totUnitCombo;
	private JComboBox<mfilterDimT> filtAvgCombo;
	private JComboBox<mfilterSensT> filtSensCombo;
	protected JSpinner cutoffThSpin;
	private JComboBox<CutoffDelay> cutoffDlyCombo;
	private JSpinner signalAdjSpin;
	private JPanel cutoffThPanel;
	private JLabel cutoffThUnitLabel;
	private JPanel cutoffDlyPanel;
	private JPanel flowUnitPanel;
	private JPanel totalUnitPanel;
	private JPanel filterAvgPanel;
	private JPanel filterSensPanel;
	private JPanel signalAdjPanel;

	/**
	 * Create the panel.
	 */
	public F360Calibration() {
		// A panel built without a device shows nothing, because updateValues returns at once for a
		// null device.
		this(null);
	}

	public F360Calibration(FlsDevice dev) {
		super(dev);
	}

	@Override
	protected void init(JPanel panel) {
		// The outer panel stacks its children vertically; the grid below is its only child.
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		JPanel gridPanel = new JPanel();
		GridBagLayout gbl_panel_1 = new GridBagLayout();
		// Column 0 holds the labels, 200 px wide. Column 1 holds the editors and takes all extra
		// width through its weight of 1. There are seven 28 px rows, plus a final zero-height row
		// with weight 1 that absorbs spare height so the rows stay packed at the top.
		gbl_panel_1.columnWidths = new int[] { 200, 120 };
		gbl_panel_1.rowHeights = new int[] { 28, 28, 28, 28, 28, 28, 28, 0 };
		gbl_panel_1.columnWeights = new double[] { 0, 1 };
		gbl_panel_1.rowWeights = new double[] { 0, 0, 0, 0, 0, 0, 0, 1 };
		gridPanel.setLayout(gbl_panel_1);
		panel.add(gridPanel);

		// Labels sit in column 0, rows 0 to 6, in the same order as their editors in column 1.
		// Their text is filled in later by updateLocale.
		flowUnitLabel = new JLabel();
		GridBagConstraints gbc_flowUnitLabel = new GridBagConstraints();
		gbc_flowUnitLabel.anchor = GridBagConstraints.WEST;
		gbc_flowUnitLabel.insets = new Insets(0, 0, 5, 5);
		gbc_flowUnitLabel.gridx = 0;
		gbc_flowUnitLabel.gridy = 0;
		gridPanel.add(flowUnitLabel, gbc_flowUnitLabel);

		totUnitLabel = new JLabel();
		GridBagConstraints gbc_totUnitLabel = new GridBagConstraints();
		gbc_totUnitLabel.anchor = GridBagConstraints.WEST;
		gbc_totUnitLabel.insets = new Insets(0, 0, 5, 5);
		gbc_totUnitLabel.gridx = 0;
		gbc_totUnitLabel.gridy = 1;
		gridPanel.add(totUnitLabel, gbc_totUnitLabel);

		filtAvgLabel = new JLabel();
		GridBagConstraints gbc_filtAvgLabel = new GridBagConstraints();
		gbc_filtAvgLabel.anchor = GridBagConstraints.WEST;
		gbc_filtAvgLabel.insets = new Insets(0, 0, 5, 5);
		gbc_filtAvgLabel.gridx = 0;
		gbc_filtAvgLabel.gridy = 2;
		gridPanel.add(filtAvgLabel, gbc_filtAvgLabel);

		filtSensLabel = new JLabel();
		GridBagConstraints gbc_filtSensLabel = new GridBagConstraints();
		gbc_filtSensLabel.anchor = GridBagConstraints.WEST;
		gbc_filtSensLabel.insets = new Insets(0, 0, 5, 5);
		gbc_filtSensLabel.gridx = 0;
		gbc_filtSensLabel.gridy = 3;
		gridPanel.add(filtSensLabel, gbc_filtSensLabel);

		cutoffThLabel = new JLabel();
		GridBagConstraints gbc_cutoffThLabel = new GridBagConstraints();
		gbc_cutoffThLabel.anchor = GridBagConstraints.WEST;
		gbc_cutoffThLabel.insets = new Insets(0, 0, 5, 5);
		gbc_cutoffThLabel.gridx = 0;
		gbc_cutoffThLabel.gridy = 4;
		gridPanel.add(cutoffThLabel, gbc_cutoffThLabel);

		cutoffDlyLabel = new JLabel();
		GridBagConstraints gbc_cutoffDlyLabel = new GridBagConstraints();
		gbc_cutoffDlyLabel.anchor = GridBagConstraints.WEST;
		gbc_cutoffDlyLabel.insets = new Insets(0, 0, 5, 5);
		gbc_cutoffDlyLabel.gridx = 0;
		gbc_cutoffDlyLabel.gridy = 5;
		gridPanel.add(cutoffDlyLabel, gbc_cutoffDlyLabel);

		signalAdjLabel = new JLabel();
		GridBagConstraints gbc_signalAdjLabel = new GridBagConstraints();
		gbc_signalAdjLabel.anchor = GridBagConstraints.WEST;
		gbc_signalAdjLabel.insets = new Insets(0, 0, 5, 5);
		gbc_signalAdjLabel.gridx = 0;
		gbc_signalAdjLabel.gridy = 6;
		gridPanel.add(signalAdjLabel, gbc_signalAdjLabel);

		// Each editor is wrapped in a FlowLayout panel with no vertical gap and anchored west. The
		// editor therefore keeps its own preferred width instead of stretching across the column.
		flowUnitPanel = new JPanel();
		FlowLayout fl_flowUnitPanel = (FlowLayout) flowUnitPanel.getLayout();
		fl_flowUnitPanel.setVgap(0);
		GridBagConstraints gbc_flowUnitPanel = new GridBagConstraints();
		gbc_flowUnitPanel.insets = new Insets(0, 0, 5, 0);
		gbc_flowUnitPanel.anchor = GridBagConstraints.WEST;
		gbc_flowUnitPanel.fill = GridBagConstraints.VERTICAL;
		gbc_flowUnitPanel.gridx = 1;
		gbc_flowUnitPanel.gridy = 0;
		gridPanel.add(flowUnitPanel, gbc_flowUnitPanel);

		flowUnitCombo = new JComboBox<flowUnitT>();
		flowUnitPanel.add(flowUnitCombo);
		// A resize of this combo realigns every control in sizeGroup through
		// ControlUtilities.alignSizes, so the editor column keeps a common size.
		flowUnitCombo.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				ControlUtilities.alignSizes(sizeGroup, true, false);
			}
		});
		// The model lists every constant of the enum in declaration order, and the renderer is
		// given the "FlowUnit" prefix. The other combos follow the same pattern with their own
		// enum and prefix.
		flowUnitCombo.setModel(new DefaultComboBoxModel<flowUnitT>(flowUnitT.values()));
		flowUnitCombo.setRenderer(new EnumListCellRenderer<flowUnitT>("FlowUnit"));

		totalUnitPanel = new JPanel();
		FlowLayout fl_totalUnitPanel = (FlowLayout) totalUnitPanel.getLayout();
		fl_totalUnitPanel.setVgap(0);
		GridBagConstraints gbc_totalUnitPanel = new GridBagConstraints();
		gbc_totalUnitPanel.insets = new Insets(0, 0, 5, 0);
		gbc_totalUnitPanel.anchor = GridBagConstraints.WEST;
		gbc_totalUnitPanel.fill = GridBagConstraints.VERTICAL;
		gbc_totalUnitPanel.gridx = 1;
		gbc_totalUnitPanel.gridy = 1;
		gridPanel.add(totalUnitPanel, gbc_totalUnitPanel);

		totUnitCombo = new JComboBox<volUnitT>();
		totalUnitPanel.add(totUnitCombo);
		totUnitCombo.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				ControlUtilities.alignSizes(sizeGroup, true, false);
			}
		});
		totUnitCombo.setModel(new DefaultComboBoxModel<volUnitT>(volUnitT.values()));
		totUnitCombo.setRenderer(new EnumListCellRenderer<volUnitT>("TotUnit"));

		filterAvgPanel = new JPanel();
		FlowLayout fl_filterAvgPanel = (FlowLayout) filterAvgPanel.getLayout();
		fl_filterAvgPanel.setVgap(0);
		GridBagConstraints gbc_filterAvgPanel = new GridBagConstraints();
		gbc_filterAvgPanel.insets = new Insets(0, 0, 5, 0);
		gbc_filterAvgPanel.anchor = GridBagConstraints.WEST;
		gbc_filterAvgPanel.fill = GridBagConstraints.VERTICAL;
		gbc_filterAvgPanel.gridx = 1;
		gbc_filterAvgPanel.gridy = 2;
		gridPanel.add(filterAvgPanel, gbc_filterAvgPanel);

		filtAvgCombo = new JComboBox<mfilterDimT>();
		filterAvgPanel.add(filtAvgCombo);
		filtAvgCombo.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				ControlUtilities.alignSizes(sizeGroup, true, false);
			}
		});
		filtAvgCombo.setModel(new DefaultComboBoxModel<mfilterDimT>(mfilterDimT.values()));
		filtAvgCombo.setRenderer(new EnumListCellRenderer<mfilterDimT>("FiltAvg"));

		filterSensPanel = new JPanel();
		FlowLayout fl_filterSensPanel = (FlowLayout) filterSensPanel.getLayout();
		fl_filterSensPanel.setVgap(0);
		GridBagConstraints gbc_filterSensPanel = new GridBagConstraints();
		gbc_filterSensPanel.insets = new Insets(0, 0, 5, 0);
		gbc_filterSensPanel.anchor = GridBagConstraints.WEST;
		gbc_filterSensPanel.fill = GridBagConstraints.VERTICAL;
		gbc_filterSensPanel.gridx = 1;
		gbc_filterSensPanel.gridy = 3;
		gridPanel.add(filterSensPanel, gbc_filterSensPanel);

		filtSensCombo = new JComboBox<mfilterSensT>();
		filterSensPanel.add(filtSensCombo);
		filtSensCombo.setModel(new DefaultComboBoxModel<mfilterSensT>(mfilterSensT.values()));
		filtSensCombo.setRenderer(new EnumListCellRenderer<>("FiltSens"));

		cutoffThPanel = new JPanel();
		FlowLayout fl_cutoffThPanel = (FlowLayout) cutoffThPanel.getLayout();
		fl_cutoffThPanel.setVgap(0);
		GridBagConstraints gbc_cutoffThPanel = new GridBagConstraints();
		gbc_cutoffThPanel.insets = new Insets(0, 0, 5, 0);
		gbc_cutoffThPanel.anchor = GridBagConstraints.WEST;
		gbc_cutoffThPanel.fill = GridBagConstraints.VERTICAL;
		gbc_cutoffThPanel.gridx = 1;
		gbc_cutoffThPanel.gridy = 4;
		gridPanel.add(cutoffThPanel, gbc_cutoffThPanel);

		cutoffThSpin = new JSpinner();
		cutoffThPanel.add(cutoffThSpin);
		// Listener pattern shared by all seven editors. The config is written only when loading is
		// not in progress and the device config has been received. updateControls runs in every
		// case, so the cutoff minimum and the enabled state follow even programmatic changes.
		cutoffThSpin.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (!_setCfgDisabled)
					if (configReceived())
						setConfig();
				updateControls();
			}
		});
		// The threshold model takes getCutoffThMin() for both of its first two arguments and
		// CUTOFF_TH_MAX as its upper bound. implUpdateControls later moves its minimum up or down
		// with the selected delay.
		cutoffThSpin.setModel(
				new SpinnerDigitsModel(getCutoffThMin(), getCutoffThMin(), CUTOFF_TH_MAX, F3xxConfig.CUTOFF_TH_PREC));
		cutoffThSpin.setEditor(new JSpinner.NumberEditor(cutoffThSpin, F3xxConfig.CUTOFF_TH_FORMAT));

		cutoffThUnitLabel = new JLabel();
		cutoffThPanel.add(cutoffThUnitLabel);

		cutoffDlyPanel = new JPanel();
		FlowLayout fl_cutoffDlyPanel = (FlowLayout) cutoffDlyPanel.getLayout();
		fl_cutoffDlyPanel.setVgap(0);
		GridBagConstraints gbc_cutoffDlyPanel = new GridBagConstraints();
		gbc_cutoffDlyPanel.insets = new Insets(0, 0, 5, 0);
		gbc_cutoffDlyPanel.anchor = GridBagConstraints.WEST;
		gbc_cutoffDlyPanel.fill = GridBagConstraints.VERTICAL;
		gbc_cutoffDlyPanel.gridx = 1;
		gbc_cutoffDlyPanel.gridy = 5;
		gridPanel.add(cutoffDlyPanel, gbc_cutoffDlyPanel);

		cutoffDlyCombo = new JComboBox<CutoffDelay>();
		// A change of delay matters for more than the delay field. Selecting Min can make
		// setConfig raise the staged threshold, and it makes implUpdateControls raise the
		// spinner's minimum.
		cutoffDlyCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!_setCfgDisabled)
					if (configReceived())
						setConfig();
				updateControls();
			}
		});
		cutoffDlyPanel.add(cutoffDlyCombo);
		flowUnitCombo.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				ControlUtilities.alignSizes(sizeGroup, true, false);
			}
		});
		cutoffDlyCombo.setModel(new DefaultComboBoxModel<CutoffDelay>(CutoffDelay.values()));
		cutoffDlyCombo.setRenderer(new EnumListCellRenderer<>("CutoffDelay"));

		signalAdjPanel = new JPanel();
		FlowLayout fl_signalAdjPanel = (FlowLayout) signalAdjPanel.getLayout();
		fl_signalAdjPanel.setVgap(0);
		GridBagConstraints gbc_signalAdjPanel = new GridBagConstraints();
		gbc_signalAdjPanel.anchor = GridBagConstraints.WEST;
		gbc_signalAdjPanel.fill = GridBagConstraints.VERTICAL;
		gbc_signalAdjPanel.gridx = 1;
		gbc_signalAdjPanel.gridy = 6;
		gridPanel.add(signalAdjPanel, gbc_signalAdjPanel);
		signalAdjSpin = new JSpinner();
		signalAdjPanel.add(signalAdjSpin);
		signalAdjSpin.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (!_setCfgDisabled)
					if (configReceived())
						setConfig();
				updateControls();
			}
		});
		// The spinner shows the sensor gain minus one, so its bounds are the gain limits shifted
		// down by one and it starts at 0, meaning a gain of 1.0. For example, a gain of 1.05 is
		// shown as 0.05, and setConfig adds the 1.0 back.
		signalAdjSpin.setModel(new SpinnerDigitsModel(Double.valueOf(0), SIGNAL_ADJ_MIN - 1, SIGNAL_ADJ_MAX - 1,
				SIGNAL_ADJ_PREC));
		signalAdjSpin.setEditor(new JSpinner.NumberEditor(signalAdjSpin, F3xxConfig.SIGNAL_ADJ_PERC_FORMAT));
		filtSensCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!_setCfgDisabled)
					if (configReceived())
						setConfig();
				updateControls();
			}
		});
		filtAvgCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!_setCfgDisabled)
					if (configReceived())
						setConfig();
				updateControls();
			}
		});
		totUnitCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!_setCfgDisabled)
					if (configReceived())
						setConfig();
				updateControls();
			}
		});
		flowUnitCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!_setCfgDisabled)
					if (configReceived())
						setConfig();
				updateControls();
			}
		});

		// registerAutoAlignEvent works on the same array the resize listeners pass to alignSizes,
		// so the whole editor column is sized as one group.
		sizeGroup = new Component[] { flowUnitCombo, totUnitCombo, filtAvgCombo, filtSensCombo, cutoffThSpin,
				cutoffDlyCombo, signalAdjSpin };

		ControlUtilities.registerAutoAlignEvent(sizeGroup);

		// When the Rass service runs as a client, the panel is made read-only, and
		// implUpdateControls then disables every editor.
		if (FlsDriver.getInstance().getRass().getMode() == Rass.RassMode.CLIENT) {
			setReadOnly(true);
			setOptions(25);
		}
	}

	@Override
	protected void updateLocale() {
		// Label texts come from the Messages bundle on each locale change. The threshold's unit
		// label always uses the m/s velocity key, whatever flow unit is selected.
		flowUnitLabel.setText(Messages.getString("CalibrationPanel.FlowUnitText"));
		totUnitLabel.setText(Messages.getString("CalibrationPanel.TotUnitText"));
		filtAvgLabel.setText(Messages.getString("CalibrationPanel.FiltAvgText"));
		filtSensLabel.setText(Messages.getString("CalibrationPanel.FiltSensText"));
		cutoffThLabel.setText(Messages.getString("CalibrationPanel.CutoffThText"));
		cutoffDlyLabel.setText(Messages.getString("CalibrationPanel.CutoffDlyText"));
		signalAdjLabel.setText(Messages.getString("CalibrationPanel.signalAdjText"));
		cutoffThUnitLabel.setText(Messages.getString("VelUnit.m_s"));
	}

	@Override
	protected void updateValues(FlsDevice device) {

		// Nothing is loaded when there is no device or its config has not arrived yet, so the
		// editors keep their previous contents.
		if (device == null)
			return;

		F360 dev = (F360) device;
		F360Config cfg = (F360Config) dev.getConfig();
		if (!cfg.configReceived()) // Not loaded yet
			return;

		// From here until the flag is cleared, editor listeners and setConfig skip staging, so the
		// values loaded below aren't echoed back as user changes.
		_setCfgDisabled = true;

		// Pending values for all seven fields are dropped, so any unapplied edits are discarded
		// and the config again matches what the device reported.
		cfg.clearNewFieldValue(FLOW_UNIT);
		cfg.clearNewFieldValue(TOT_UNIT);
		cfg.clearNewFieldValue(FILTER_AVG);
		cfg.clearNewFieldValue(FILTER_SENS);
		cfg.clearNewFieldValue(CUTOFF_TH);
		cfg.clearNewFieldValue(CUTOFF_DELAY);
		cfg.clearNewFieldValue(SENS_GAIN);

		// Flow unit is set without a null check. The other three enum fields are applied only when
		// present, and when one is absent its combo keeps the previous selection.
		flowUnitCombo.setSelectedItem(cfg.getFlowUnit());
		if (cfg.getTotUnit() != null)
			totUnitCombo.setSelectedItem(cfg.getTotUnit());
		if (cfg.getFiltAvg() != null)
			filtAvgCombo.setSelectedItem(cfg.getFiltAvg());
		if (cfg.getFiltSens() != null)
			filtSensCombo.setSelectedItem(cfg.getFiltSens());
		CutoffDelay dly = cfg.getCutOffDelay();
		cutoffDlyCombo.setSelectedItem(dly);
		// The threshold is clamped to the range [getCutoffThMin(), CUTOFF_TH_MAX] before it
		// reaches the spinner. A device value below the minimum is shown as the minimum.
		double v = cfg.getCutOffTh();
		if (v < getCutoffThMin())
			v = getCutoffThMin();
		else if (v > CUTOFF_TH_MAX)
			v = CUTOFF_TH_MAX;
		cutoffThSpin.setValue(v);
		// The gain is clamped to the range [SIGNAL_ADJ_MIN, SIGNAL_ADJ_MAX] and then shifted down
		// by one into the spinner's range.
		v = cfg.getSensGain();
		if (v < SIGNAL_ADJ_MIN)
			v = SIGNAL_ADJ_MIN;
		else if (v > SIGNAL_ADJ_MAX)
			v = SIGNAL_ADJ_MAX;
		signalAdjSpin.setValue(v - 1.0);

		// Cleared only after every editor has its value, so each later change comes from the user
		// or another caller.
		_setCfgDisabled = false;
	}

	@Override
	protected void applyConfig() {

		// A download happens only when setConfig ran (not during loading, not on old firmware) and
		// left the config dirty. updateControls runs either way.
		FlsDevice dev = getDevice();
		F3xxConfig cfg = (F3xxConfig) dev.getConfig();

		// Set the configuration if it's changed.
		if (setConfig())
			// Try to download the config.
			if (cfg.isConfigDirty())
				cfg.downloadToDevice();

		// Refresh the controls.
		updateControls();
	}

	/**
	 * Returns false, staging nothing, while loading or when the device has old firmware. Otherwise
	 * each editor is compared with the config's current value, and only the fields that differ are
	 * staged with setNewFieldValue. Enum fields are compared by their protocol number, and a null
	 * selection or a null config value skips that field.
	 */
	protected boolean setConfig() {

		if (_setCfgDisabled)
			return false;

		F360 dev = (F360) getDevice();
		if (dev.isOldFW())
			return false;

		F360Config cfg = (F360Config) dev.getConfig();

		// Flow units
		flowUnitT flowUnit = (flowUnitT) flowUnitCombo.getSelectedItem();
		// Compare enum values instead of object references.
		if (flowUnit != null && cfg.getFlowUnit().getNumber() != flowUnit.getNumber())
			cfg.setNewFieldValue(FLOW_UNIT, flowUnit);

		// Total volume units
		volUnitT volUnit = (volUnitT) totUnitCombo.getSelectedItem();
		// Compare enum values instead of object references.
		if (volUnit != null && cfg.getTotUnit() != null && cfg.getTotUnit().getNumber() != volUnit.getNumber())
			cfg.setNewFieldValue(TOT_UNIT, volUnit);

		// Filter average
		mfilterDimT filtAvg = (mfilterDimT) filtAvgCombo.getSelectedItem();
		// Compare enum values instead of object references.
		if (filtAvg != null && cfg.getFiltAvg() != null && cfg.getFiltAvg().getNumber() != filtAvg.getNumber())
			cfg.setNewFieldValue(FILTER_AVG, filtAvg);

		// Filter sensitivity
		mfilterSensT filtSens = (mfilterSensT) filtSensCombo.getSelectedItem();
		// Compare enum values instead of object references.
		if (filtSens != null && cfg.getFiltSens() != null && cfg.getFiltSens().getNumber() != filtSens.getNumber())
			cfg.setNewFieldValue(FILTER_SENS, filtSens);

		// Cutoff (low cut) real panel value.
		Double cutoffTh = (Double) cutoffThSpin.getValue();
		// Cutoff (low cut) delay time
		CutoffDelay delay = (CutoffDelay) cutoffDlyCombo.getSelectedItem();
		// The delay is staged only when it differs. Switching to Min also raises a threshold below
		// CUTOFF_TH_MIN_DLY_MIN in this method, before the threshold comparison, so the raised
		// value is staged even if the spinner still shows the lower one.
		if (delay != null && cfg.getCutOffDelay() != delay) {
			// The threshold is staged only when Rounding.compare at CUTOFF_TH_PREC sees a
			// difference, so floating-point noise below that precision does not mark the config
			// dirty.
			cfg.setNewFieldValue(CUTOFF_DELAY, cutoffDlyCombo.getSelectedItem());
			// Raise the cutoff threshold to the lowest value allowed
			// with the minimum delay.
			if (delay == CutoffDelay.Min && cutoffTh < CUTOFF_TH_MIN_DLY_MIN)
				cutoffTh = CUTOFF_TH_MIN_DLY_MIN;
		}
		// Set cutoff (the new value may be clipped)
		if (Rounding.compare(cfg.getCutOffTh(), cutoffTh, CUTOFF_TH_PREC) != 0)
			cfg.setNewFieldValue(CUTOFF_TH, cutoffTh);

		// Signal adjust. Also in this case the GUI value and
		// the linked field value are different...
		Double v = (Double) signalAdjSpin.getValue();
		// Undo the display offset: a spinner value of 0.05 becomes a gain of 1.05. It is then
		// compared with the device gain at SIGNAL_ADJ_PREC.
		v += 1.0;
		if (Rounding.compare(cfg.getSensGain(), v, SIGNAL_ADJ_PREC) != 0)
			cfg.setNewFieldValue(SENS_GAIN, v);

		// True means the comparison ran, not that a field changed. applyConfig checks
		// isConfigDirty to learn whether anything was staged.
		return true;
	}

	@Override
	protected void implUpdateControls() {

		// Every editor follows the read-only flag, including in Rass client mode as set in init.
		boolean ro = isReadOnly();
		flowUnitCombo.setEnabled(!ro);
		totUnitCombo.setEnabled(!ro);
		filtAvgCombo.setEnabled(!ro);
		filtSensCombo.setEnabled(!ro);
		cutoffThSpin.setEnabled(!ro);
		cutoffDlyCombo.setEnabled(!ro);
		signalAdjSpin.setEnabled(!ro);

		// With the Min delay, a threshold below CUTOFF_TH_MIN_DLY_MIN is raised first and the
		// minimum is then lifted to that value. With any other delay the minimum goes back to
		// getCutoffThMin(), so lower thresholds become selectable again.
		CutoffDelay delay = (CutoffDelay) cutoffDlyCombo.getSelectedItem();
		SpinnerDigitsModel model = (SpinnerDigitsModel) cutoffThSpin.getModel();
		if (delay == CutoffDelay.Min) {
			// With the minimum delay the threshold can't go
			// below CUTOFF_TH_MIN_DLY_MIN.
			Double v = (Double) cutoffThSpin.getValue();
			if (v < CUTOFF_TH_MIN_DLY_MIN)
				model.setValue(CUTOFF_TH_MIN_DLY_MIN);
			model.setMinimum(CUTOFF_TH_MIN_DLY_MIN);
		} else {
			// Default minimum, may be overridden by subclasses.
			model.setMinimum(getCutoffThMin());
		}
		// Repaint so the spinner shows a value or bound that was changed here.
		cutoffThSpin.repaint();
	}

	/**
	 * Lowest cutoff threshold when the delay is not Min. It seeds the spinner model in init,
	 * clamps device values in updateValues, and restores the minimum in implUpdateControls;
	 * subclasses can override it to change all three.
	 */
	public Double getCutoffThMin() {
		return CUTOFF_TH_MIN;
	}
}
