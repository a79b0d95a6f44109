/*
 * Swing panel for editing the F330 calibration settings: flow unit, total unit, averaging filter,
 * filter sensitivity and signal adjustment. init builds a two-column grid of labels and controls.
 * updateValues copies the device configuration into the controls with _setCfgDisabled raised, so
 * the events those writes fire stage nothing. Each later user edit runs setConfig, which stages
 * only the values that differ from the device configuration. applyConfig stages the current values
 * and downloads them when the configuration is dirty. The spinner shows the sensor gain minus one,
 * and setConfig adds the one back.
 */
package it.renletec.f330;

import flssvc.Messages;

import it.renletec.f3xx.F3xxConfig;
import it.renletec.f3xx.F3xxDataField;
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

public class F330Calibration extends DataPanel {
	private static final long serialVersionUID = -2749675851194709039L;

	/**
	 * Controls whose sizes are aligned as a group. It is assigned near the end of init, after the
	 * resize listeners that use it have been registered.
	 */
	private Component[] sizeGroup;
	/**
	 * True only while updateValues writes device values into the controls. During that time the
	 * listeners and setConfig do not stage those writes back as user edits.
	 */
	private boolean _setCfgDisabled = false;
	private JLabel flowUnitLabel;
	private JLabel totUnitLabel;
	private JLabel filtAvgLabel;
	private JLabel filtSensLabel;
	private JLabel signalAdjLabel;
	private JComboBox<Messages.flowUnitT> flowUnitCombo;
	private JComboBox<Messages.volUnitT> totUnitCombo;
	private JComboBox<Messages.f3xxConfigT.mfilterDimT> filtAvgCombo;
	private JComboBox<Messages.f3xxConfigT.mfilterSensT> filtSensCombo;
	private JSpinner signalAdjSpin;
	private JPanel flowUnitPanel;
	private JPanel totalUnitPanel;
	private JPanel filterAvgPanel;
	private JPanel filterSensPanel;
	private JPanel signalAdjPanel;

	/**
	 * Builds the panel with no device attached.
	 */
	public F330Calibration() {
		this(null);
	}

    /**
     * Create the panel.
     */
    public F330Calibration(FlsDevice dev) {
        super(dev);
    }

	/**
	 * Each of rows 0 to 4 holds a label in column 0 and a control, wrapped in a FlowLayout panel,
	 * in column 1. The sixth, empty row has weight 1, so it takes the spare height and keeps the
	 * rows packed at the top.
	 */
	@Override
	protected void init(JPanel panel) {
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		
		JPanel gridPanel = new JPanel();
		GridBagLayout gbl_panel_1 = new GridBagLayout();
		gbl_panel_1.columnWidths = new int[] {200, 120};
		gbl_panel_1.rowHeights = new int[] {28, 28, 28, 28, 28, 0};
		// Only the control column gets extra width. The label column stays at its 200-pixel
		// minimum.
		gbl_panel_1.columnWeights = new double[]{0.0, 1.0};
		gbl_panel_1.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 1.0};
		gridPanel.setLayout(gbl_panel_1);
		panel.add(gridPanel);
		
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
		
		signalAdjLabel = new JLabel();
		GridBagConstraints gbc_signalAdjLabel = new GridBagConstraints();
		gbc_signalAdjLabel.anchor = GridBagConstraints.WEST;
		gbc_signalAdjLabel.insets = new Insets(0, 0, 5, 5);
		gbc_signalAdjLabel.gridx = 0;
		gbc_signalAdjLabel.gridy = 4;
		gridPanel.add(signalAdjLabel, gbc_signalAdjLabel);
		
		flowUnitPanel = new JPanel();
		FlowLayout fl_flowUnitPanel = (FlowLayout) flowUnitPanel.getLayout();
		// A zero vertical gap keeps the wrapper panel from adding padding above and below the
		// combo inside its 28-pixel row.
		fl_flowUnitPanel.setVgap(0);
		GridBagConstraints gbc_flowUnitPanel = new GridBagConstraints();
		gbc_flowUnitPanel.insets = new Insets(0, 0, 5, 0);
		gbc_flowUnitPanel.anchor = GridBagConstraints.WEST;
		gbc_flowUnitPanel.fill = GridBagConstraints.VERTICAL;
		gbc_flowUnitPanel.gridx = 1;
		gbc_flowUnitPanel.gridy = 0;
		gridPanel.add(flowUnitPanel, gbc_flowUnitPanel);
		
		flowUnitCombo = new JComboBox<Messages.flowUnitT>();
		flowUnitPanel.add(flowUnitCombo);
		// Whenever this combo changes size, the whole group is aligned again, so all the controls
		// keep matching widths.
		flowUnitCombo.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent event) {
				ControlUtilities.alignSizes(sizeGroup, true, false);
			}
		});
		flowUnitCombo.setModel(new DefaultComboBoxModel<Messages.flowUnitT>(Messages.flowUnitT.values()));
		flowUnitCombo.setRenderer(new EnumListCellRenderer<Messages.flowUnitT>("FlowUnit"));
		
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
		
		totUnitCombo = new JComboBox<Messages.volUnitT>();
		totalUnitPanel.add(totUnitCombo);
		totUnitCombo.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent event) {
				ControlUtilities.alignSizes(sizeGroup, true, false);
			}
		});
		totUnitCombo.setModel(new DefaultComboBoxModel<Messages.volUnitT>(Messages.volUnitT.values()));
		totUnitCombo.setRenderer(new EnumListCellRenderer<Messages.volUnitT>("TotUnit"));
		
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
		
		filtAvgCombo = new JComboBox<Messages.f3xxConfigT.mfilterDimT>();
		filterAvgPanel.add(filtAvgCombo);
		filtAvgCombo.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent event) {
				ControlUtilities.alignSizes(sizeGroup, true, false);
			}
		});
		filtAvgCombo.setModel(new DefaultComboBoxModel<Messages.f3xxConfigT.mfilterDimT>(Messages.f3xxConfigT.mfilterDimT.values()));
		filtAvgCombo.setRenderer(new EnumListCellRenderer<Messages.f3xxConfigT.mfilterDimT>("FiltAvg"));
		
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
		
		filtSensCombo = new JComboBox<Messages.f3xxConfigT.mfilterSensT>();
		filterSensPanel.add(filtSensCombo);
		filtSensCombo.setModel(new DefaultComboBoxModel<Messages.f3xxConfigT.mfilterSensT>(Messages.f3xxConfigT.mfilterSensT.values()));
		filtSensCombo.setRenderer(new EnumListCellRenderer<Messages.f3xxConfigT.mfilterSensT>("FiltSens"));
		
		signalAdjPanel = new JPanel();
		FlowLayout fl_signalAdjPanel = (FlowLayout) signalAdjPanel.getLayout();
		fl_signalAdjPanel.setVgap(0);
		GridBagConstraints gbc_signalAdjPanel = new GridBagConstraints();
		gbc_signalAdjPanel.insets = new Insets(0, 0, 5, 0);
		gbc_signalAdjPanel.anchor = GridBagConstraints.WEST;
		gbc_signalAdjPanel.fill = GridBagConstraints.VERTICAL;
		gbc_signalAdjPanel.gridx = 1;
		gbc_signalAdjPanel.gridy = 4;
		gridPanel.add(signalAdjPanel, gbc_signalAdjPanel);
		
		signalAdjSpin = new JSpinner();
		signalAdjPanel.add(signalAdjSpin);
		// An edit is staged only when the panel is not being filled from the device and a
		// configuration has already been received. updateControls runs in every case.
		signalAdjSpin.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent event) {
				if(!_setCfgDisabled && configReceived()) {
					setConfig();
				}
				updateControls();
			}
		});
		// The bounds are the signal adjustment limits minus one, because the spinner holds the
		// gain minus one. For example, a gain of 1 shows as 0, and setConfig turns 0 back into 1.
		signalAdjSpin.setModel(new SpinnerDigitsModel(0D,
				F3xxConfig.SIGNAL_ADJ_MIN-1, F3xxConfig.SIGNAL_ADJ_MAX-1, F3xxConfig.SIGNAL_ADJ_PREC)
		);
		signalAdjSpin.setEditor(new JSpinner.NumberEditor(signalAdjSpin, F3xxConfig.SIGNAL_ADJ_PERC_FORMAT));
		
		// The four combo listeners follow the same rule as the spinner listener. Any edit stages
		// the configuration when allowed, then refreshes the control state.
		filtSensCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(!_setCfgDisabled && configReceived()) {
					setConfig();
				}
				updateControls();
			}
		});
		filtAvgCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(!_setCfgDisabled && configReceived()) {
					setConfig();
				}
				updateControls();
			}
		});
		totUnitCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(!_setCfgDisabled && configReceived()) {
					setConfig();
				}
				updateControls();
			}
		});
		flowUnitCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(!_setCfgDisabled && configReceived()) {
					setConfig();
				}
				updateControls();
			}
		});
		
		// The five value controls that share aligned sizes, both here at start-up and from the
		// resize listeners.
		sizeGroup = new Component[] {
				flowUnitCombo, totUnitCombo, filtAvgCombo,
				filtSensCombo, signalAdjSpin			
		};
		ControlUtilities.registerAutoAlignEvent(sizeGroup);
		
		// When RASS runs as a client, the panel is made read-only, so implUpdateControls disables
		// every control.
		if(FlsDriver.getInstance().getRass().getMode() == Rass.RassMode.CLIENT) {
			setReadOnly(true);
			setOptions(25);
		}
	}

	@Override
	protected void updateLocale() {
		flowUnitLabel.setText(it.renletec.f3xx.Messages.getString("CalibrationPanel.FlowUnitText")); //$NON-NLS-1$
		totUnitLabel.setText(it.renletec.f3xx.Messages.getString("CalibrationPanel.TotUnitText")); //$NON-NLS-1$
		filtAvgLabel.setText(it.renletec.f3xx.Messages.getString("CalibrationPanel.FiltAvgText")); //$NON-NLS-1$
		filtSensLabel.setText(it.renletec.f3xx.Messages.getString("CalibrationPanel.FiltSensText")); //$NON-NLS-1$
		signalAdjLabel.setText(it.renletec.f3xx.Messages.getString("CalibrationPanel.signalAdjText")); //$NON-NLS-1$
	}

	@Override
	protected void updateValues(FlsDevice d) {
		if(d == null) {
			return;
		}

		FlsDevice dev = d;
		F330Config cfg = (F330Config)dev.getConfig();
		if(!cfg.configReceived()) {
			return;
		}

		_setCfgDisabled = true;

		// Discards any staged new values, so the controls and the staged fields both start again
		// from the device values. The cutoff threshold and delay are cleared as well, although
		// this panel has no control for them.
		cfg.clearNewFieldValue(F3xxDataField.FLOW_UNIT);
		cfg.clearNewFieldValue(F3xxDataField.TOT_UNIT);
		cfg.clearNewFieldValue(F3xxDataField.FILTER_AVG);
		cfg.clearNewFieldValue(F3xxDataField.FILTER_SENS);
		cfg.clearNewFieldValue(F3xxDataField.CUTOFF_TH);
		cfg.clearNewFieldValue(F3xxDataField.CUTOFF_DELAY);
		cfg.clearNewFieldValue(F3xxDataField.SENS_GAIN);

		// The flow unit is always copied. The other three are copied only when the device reports
		// them; otherwise the combo keeps its earlier selection.
		flowUnitCombo.setSelectedItem(cfg.getFlowUnit());
		if(cfg.getTotUnit() != null) {
			totUnitCombo.setSelectedItem(cfg.getTotUnit());
		}
		if(cfg.getFiltAvg() != null) {
			filtAvgCombo.setSelectedItem(cfg.getFiltAvg());
		}
		if(cfg.getFiltSens() != null) {
			filtSensCombo.setSelectedItem(cfg.getFiltSens());
		}
		// The gain is clamped to the signal adjustment limits before one is subtracted. This keeps
		// the displayed value inside the spinner bounds set in init.
		double v = cfg.getSensGain();
		if(v < F3xxConfig.SIGNAL_ADJ_MIN) {
			v = F3xxConfig.SIGNAL_ADJ_MIN;
		}
		else if(v > F3xxConfig.SIGNAL_ADJ_MAX) {
			v = F3xxConfig.SIGNAL_ADJ_MAX;
		}
		signalAdjSpin.setValue(v-1);

		_setCfgDisabled = false;
	}
	@Override
	protected void applyConfig() {
		// setConfig returns false only during updateValues. Otherwise it stages the differing
		// fields, and only a dirty configuration is downloaded to the device.
		FlsDevice dev = getDevice();
		F3xxConfig cfg = (F3xxConfig)dev.getConfig();

		if(setConfig()) {
			if(cfg.isConfigDirty()) {
				cfg.downloadToDevice();
			}
		}

		updateControls();
	}
	
	/**
	 * Stages only fields whose selection differs from the device value, comparing enum numbers; a
	 * field that the device does not report is left alone. It returns false only when called
	 * during updateValues.
	 */
	protected boolean setConfig() {
		if(_setCfgDisabled) {
			return false;
		}
		
		FlsDevice dev = getDevice();
		F3xxConfig cfg = (F3xxConfig)dev.getConfig();

		Messages.flowUnitT flowUnit = (Messages.flowUnitT) flowUnitCombo.getSelectedItem();
		// Values are compared by enum number, so selecting the value the device already has stages
		// nothing.
		if(flowUnit != null && cfg.getFlowUnit().getNumber() != flowUnit.getNumber()) {
			cfg.setNewFieldValue(F3xxDataField.FLOW_UNIT, flowUnit);
		}
		Messages.volUnitT volUnit = (Messages.volUnitT) totUnitCombo.getSelectedItem();
		if(volUnit != null && cfg.getTotUnit() != null && cfg.getTotUnit().getNumber() != volUnit.getNumber()) {
			cfg.setNewFieldValue(F3xxDataField.TOT_UNIT, volUnit);
		}
		Messages.f3xxConfigT.mfilterDimT filtAvg = (Messages.f3xxConfigT.mfilterDimT) filtAvgCombo.getSelectedItem();
		if(filtAvg != null && cfg.getFiltAvg() != null && cfg.getFiltAvg().getNumber() != filtAvg.getNumber()) {
			cfg.setNewFieldValue(F3xxDataField.FILTER_AVG, filtAvg);
		}
		Messages.f3xxConfigT.mfilterSensT filtSens = (Messages.f3xxConfigT.mfilterSensT) filtSensCombo.getSelectedItem();
		if(filtSens != null && cfg.getFiltSens() != null && cfg.getFiltSens().getNumber() != filtSens.getNumber()) {
			cfg.setNewFieldValue(F3xxDataField.FILTER_SENS, filtSens);
		}
		
		// Adds back the one that the spinner display subtracts. For example, a spinner value of
		// 0.25 stages a gain of 1.25. The cast relies on the spinner model holding Double values,
		// as its 0D start value does.
		Double v = (Double)signalAdjSpin.getValue() + 1;
		// Comparing at SIGNAL_ADJ_PREC precision stops small floating-point differences from
		// staging a gain change.
		if(Rounding.compare(cfg.getSensGain(), v, F3xxConfig.SIGNAL_ADJ_PREC) != 0) {
			cfg.setNewFieldValue(F3xxDataField.SENS_GAIN, v);
		}
		
		return true;
	}

	@Override
	protected void implUpdateControls() {
		// Every value control is enabled exactly when the panel is not read-only.
		boolean ro = isReadOnly();
		
		flowUnitCombo.setEnabled(!ro);
		totUnitCombo.setEnabled(!ro);
		filtAvgCombo.setEnabled(!ro);
		filtSensCombo.setEnabled(!ro);
		signalAdjSpin.setEnabled(!ro);
	}

}
