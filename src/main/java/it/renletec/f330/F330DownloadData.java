/*
 * Shows a device's downloaded configuration in a scrolling four-column grid of caption and value
 * labels, and turns a value red when the configuration reports that field as changed. init first
 * reads the 4 mA and 20 mA adjust base values from F330Config and then builds the grid.
 * updateLocale sets the caption texts and then calls updateValues, which reads the F3xxConfig from
 * the device and fills each value label. The sensor type and the digital output mode decide which
 * rows carry data. The setFieldColor helpers combine a field's own changed flag with a flag passed
 * in by the caller and return the result, so values shown in a unit also turn red when that unit
 * or the output mode changed.
 */
package it.renletec.f330;

import static it.renletec.f3xx.F3xxDataField.*;

import it.renletec.f3xx.F3xxConfig;
import it.renletec.f3xx.F3xxDataField;
import it.renletec.f3xx.F3xxDeviceConfig;
import it.renletec.f3xx.Messages;
import it.renletec.f3xx.panels.DataPanel;
import it.renletec.fls.Diameter;
import it.renletec.fls.FlsDevice;
import it.renletec.fls.FlsDriver;
import it.renletec.fls.Rounding;
import it.renletec.fls.rass.Rass;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.DecimalFormat;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The panel fills its labels from the device configuration; its applyConfig and implUpdateControls
 * overrides have empty bodies, so it writes nothing back.
 */
public class F330DownloadData extends DataPanel {
	private static final long serialVersionUID = 1L;
	/**
	 * Caption labels get their text in updateLocale, except v1Label to v3Label, whose captions
	 * depend on the digital output mode and are set in updateValues; every ...ValueLabel field is
	 * filled in updateValues.
	 */
	private JLabel devConfigLabel;
	private JLabel materialLabel;
	private JLabel diamLabel;
	private JLabel calibrationLabel;
	private JLabel outmALabel;
	private JLabel digOutLabel;
	private JLabel matValueLabel;
	private JLabel diamValueLabel;
	private JLabel flowUnitLabel;
    private JLabel totUnitLabel;
	private JLabel flowUnitValueLabel;
	private JLabel totUnitValueLabel;
	private JLabel filtSensLabel;
	private JLabel filtAvgLabel;
	private JLabel filtAvgValueLabel;
	private JLabel filtSensValueLabel;
	private JLabel signalAdjLabel;
	private JLabel signalAdjValueLabel;
	private JLabel flow4mALabel;
	private JLabel flow20mALabel;
	private JLabel flow4mAValueLabel;
	private JLabel flow20mAValueLabel;
	private JLabel adj4mALabel;
	private JLabel adj20mALabel;
	private JLabel adj4mAValueLabel;
	private JLabel adj20mAValueLabel;
	private JLabel digOutModeLabel;
	private JLabel digOutModeValueLabel;
	private JLabel v1Label;
	private JLabel v1ValueLabel;
	private JLabel v2Label;
	private JLabel v2ValueLabel;
	private JLabel v3Label;
	private JLabel v3ValueLabel;
	private JLabel sensorLabel;
	private JLabel sensorValueLabel;
	private JLabel pplLabel;
	private JLabel pplValueLabel;
	private int adjmin;
	private int adjmax;
	/**
	 * Reference points that the raw 4 mA and 20 mA adjust values are subtracted from in
	 * updateValues; they keep the Java default of 0 when init runs without a device.
	 */
	private int adj4mabase;
	private int adj20mabase;
	
	/**
	 * Create the panel.
	 */
	public F330DownloadData() {
		// Delegates with a null device, so init skips the F330Config reads and the adjust bases
		// stay 0.
		this(null);
	}
	public F330DownloadData(FlsDevice dev) {
		// Hands the device and the fixed value 489 to DataPanel.
		super(dev, 489);
	}

	@Override
	protected void init(JPanel panel) {
		FlsDevice dev = getDevice();
		// The base values are read only when a device is present; with a null device the adjust
		// rows later show the raw value negated, since 0 minus raw is used.
		if (dev != null) {
			adj4mabase = F330Config.getAdj4maBase(dev);
			adj20mabase = F330Config.getAdj20maBase(dev);
			adjmin = F330Config.getAdjMin(dev);
			adjmax = F330Config.getAdjMax(dev);
		}
		
		// The grid sits inside a scroll pane centred in a BorderLayout, so all 14 rows of 28 px
		// stay reachable when the panel is smaller than the grid.
		panel.setLayout(new BorderLayout(0, 0));
		JScrollPane scrollPane = new JScrollPane();
		panel.add(scrollPane, BorderLayout.CENTER);
		
		JPanel panel_1 = new JPanel();
		scrollPane.setViewportView(panel_1);
		GridBagLayout gbl_panel_1 = new GridBagLayout();
		// Columns alternate caption, value, caption, value; column 3 takes the most extra width
		// (weight 1.0), column 1 half as much, and the caption columns keep their preferred size.
		gbl_panel_1.columnWidths = new int[]{100, 80, 100, 120};
		// Fourteen row heights, one for each gridy from 0 to 13 used below.
		gbl_panel_1.rowHeights = new int[]{28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28};
		gbl_panel_1.columnWeights = new double[]{0.0, 0.5, 0.0, 1.0};
		// Only row 0 has a weight above zero (Double.MIN_VALUE), so GridBagLayout gives any extra
		// vertical space to that row.
		gbl_panel_1.rowWeights = new double[]{Double.MIN_VALUE, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
		panel_1.setLayout(gbl_panel_1);
		// Section header rows (gridy 0, 3, 7 and 10) span all four columns and, with no anchor
		// set, stay at the default centre position.
		devConfigLabel = new JLabel();
		GridBagConstraints gbc_devConfigLabel = new GridBagConstraints();
		gbc_devConfigLabel.gridwidth = 4;
		gbc_devConfigLabel.insets = new Insets(0, 0, 5, 0);
		gbc_devConfigLabel.gridx = 0;
		gbc_devConfigLabel.gridy = 0;
		panel_1.add(devConfigLabel, gbc_devConfigLabel);
		// Pair rows anchor each label to the west; labels in column 3 use a right inset of 0 and
		// the others 5, so no gap follows the last column.
		sensorLabel = new JLabel();
		GridBagConstraints gbc_sensorLabel = new GridBagConstraints();
		gbc_sensorLabel.anchor = GridBagConstraints.WEST;
		gbc_sensorLabel.insets = new Insets(0, 0, 5, 5);
		gbc_sensorLabel.gridx = 0;
		gbc_sensorLabel.gridy = 1;
		panel_1.add(sensorLabel, gbc_sensorLabel);
		sensorValueLabel = new JLabel();
		GridBagConstraints gbc_sensorValueLabel = new GridBagConstraints();
		gbc_sensorValueLabel.anchor = GridBagConstraints.WEST;
		gbc_sensorValueLabel.insets = new Insets(0, 0, 5, 5);
		gbc_sensorValueLabel.gridx = 1;
		gbc_sensorValueLabel.gridy = 1;
		panel_1.add(sensorValueLabel, gbc_sensorValueLabel);
		pplLabel = new JLabel();
		GridBagConstraints gbc_pplLabel = new GridBagConstraints();
		gbc_pplLabel.anchor = GridBagConstraints.WEST;
		gbc_pplLabel.insets = new Insets(0, 0, 5, 5);
		gbc_pplLabel.gridx = 2;
		gbc_pplLabel.gridy = 1;
		panel_1.add(pplLabel, gbc_pplLabel);
		pplValueLabel = new JLabel();
		GridBagConstraints gbc_pplValueLabel = new GridBagConstraints();
		gbc_pplValueLabel.anchor = GridBagConstraints.WEST;
		gbc_pplValueLabel.insets = new Insets(0, 0, 5, 0);
		gbc_pplValueLabel.gridx = 3;
		gbc_pplValueLabel.gridy = 1;
		panel_1.add(pplValueLabel, gbc_pplValueLabel);
		materialLabel = new JLabel();
		GridBagConstraints gbc_lblMaterialLabel = new GridBagConstraints();
		gbc_lblMaterialLabel.anchor = GridBagConstraints.WEST;
		gbc_lblMaterialLabel.insets = new Insets(0, 0, 5, 5);
		gbc_lblMaterialLabel.gridx = 0;
		gbc_lblMaterialLabel.gridy = 2;
		panel_1.add(materialLabel, gbc_lblMaterialLabel);
		matValueLabel = new JLabel();
		GridBagConstraints gbc_matValLabel = new GridBagConstraints();
		gbc_matValLabel.anchor = GridBagConstraints.WEST;
		gbc_matValLabel.insets = new Insets(0, 0, 5, 5);
		gbc_matValLabel.gridx = 1;
		gbc_matValLabel.gridy = 2;
		panel_1.add(matValueLabel, gbc_matValLabel);
		diamLabel = new JLabel();
		GridBagConstraints gbc_lblDiamLabel = new GridBagConstraints();
		gbc_lblDiamLabel.anchor = GridBagConstraints.WEST;
		gbc_lblDiamLabel.insets = new Insets(0, 0, 5, 5);
		gbc_lblDiamLabel.gridx = 2;
		gbc_lblDiamLabel.gridy = 2;
		panel_1.add(diamLabel, gbc_lblDiamLabel);
		diamValueLabel = new JLabel();
		GridBagConstraints gbc_diamValueLabel = new GridBagConstraints();
		gbc_diamValueLabel.anchor = GridBagConstraints.WEST;
		gbc_diamValueLabel.insets = new Insets(0, 0, 5, 0);
		gbc_diamValueLabel.gridx = 3;
		gbc_diamValueLabel.gridy = 2;
		panel_1.add(diamValueLabel, gbc_diamValueLabel);
		calibrationLabel = new JLabel();
		GridBagConstraints gbc_calibrationLabel = new GridBagConstraints();
		gbc_calibrationLabel.gridwidth = 4;
		gbc_calibrationLabel.insets = new Insets(0, 0, 5, 0);
		gbc_calibrationLabel.gridx = 0;
		gbc_calibrationLabel.gridy = 3;
		panel_1.add(calibrationLabel, gbc_calibrationLabel);
		flowUnitLabel = new JLabel();
		GridBagConstraints gbc_flowUnitLabel = new GridBagConstraints();
		gbc_flowUnitLabel.anchor = GridBagConstraints.WEST;
		gbc_flowUnitLabel.insets = new Insets(0, 0, 5, 5);
		gbc_flowUnitLabel.gridx = 0;
		gbc_flowUnitLabel.gridy = 4;
		panel_1.add(flowUnitLabel, gbc_flowUnitLabel);
		flowUnitValueLabel = new JLabel();
		GridBagConstraints gbc_flowUnitValueLabel = new GridBagConstraints();
		gbc_flowUnitValueLabel.anchor = GridBagConstraints.WEST;
		gbc_flowUnitValueLabel.insets = new Insets(0, 0, 5, 5);
		gbc_flowUnitValueLabel.gridx = 1;
		gbc_flowUnitValueLabel.gridy = 4;
		panel_1.add(flowUnitValueLabel, gbc_flowUnitValueLabel);
		totUnitLabel = new JLabel();
		GridBagConstraints gbc_volUnitLabel = new GridBagConstraints();
		gbc_volUnitLabel.anchor = GridBagConstraints.WEST;
		gbc_volUnitLabel.insets = new Insets(0, 0, 5, 5);
		gbc_volUnitLabel.gridx = 2;
		gbc_volUnitLabel.gridy = 4;
		panel_1.add(totUnitLabel, gbc_volUnitLabel);
		totUnitValueLabel = new JLabel();
		GridBagConstraints gbc_totUnitValueLabel = new GridBagConstraints();
		gbc_totUnitValueLabel.anchor = GridBagConstraints.WEST;
		gbc_totUnitValueLabel.insets = new Insets(0, 0, 5, 0);
		gbc_totUnitValueLabel.gridx = 3;
		gbc_totUnitValueLabel.gridy = 4;
		panel_1.add(totUnitValueLabel, gbc_totUnitValueLabel);
		filtAvgLabel = new JLabel();
		GridBagConstraints gbc_filtAvgLabel = new GridBagConstraints();
		gbc_filtAvgLabel.anchor = GridBagConstraints.WEST;
		gbc_filtAvgLabel.insets = new Insets(0, 0, 5, 5);
		gbc_filtAvgLabel.gridx = 0;
		gbc_filtAvgLabel.gridy = 5;
		panel_1.add(filtAvgLabel, gbc_filtAvgLabel);
		filtAvgValueLabel = new JLabel();
		GridBagConstraints gbc_filtAvgValueLabel = new GridBagConstraints();
		gbc_filtAvgValueLabel.anchor = GridBagConstraints.WEST;
		gbc_filtAvgValueLabel.insets = new Insets(0, 0, 5, 5);
		gbc_filtAvgValueLabel.gridx = 1;
		gbc_filtAvgValueLabel.gridy = 5;
		panel_1.add(filtAvgValueLabel, gbc_filtAvgValueLabel);
		filtSensLabel = new JLabel();
		GridBagConstraints gbc_filtSensLabel = new GridBagConstraints();
		gbc_filtSensLabel.anchor = GridBagConstraints.WEST;
		gbc_filtSensLabel.insets = new Insets(0, 0, 5, 5);
		gbc_filtSensLabel.gridx = 2;
		gbc_filtSensLabel.gridy = 5;
		panel_1.add(filtSensLabel, gbc_filtSensLabel);
		filtSensValueLabel = new JLabel();
		GridBagConstraints gbc_filtSensValueLabel = new GridBagConstraints();
		gbc_filtSensValueLabel.anchor = GridBagConstraints.WEST;
		gbc_filtSensValueLabel.insets = new Insets(0, 0, 5, 0);
		gbc_filtSensValueLabel.gridx = 3;
		gbc_filtSensValueLabel.gridy = 5;
		panel_1.add(filtSensValueLabel, gbc_filtSensValueLabel);
		signalAdjLabel = new JLabel();
		GridBagConstraints gbc_signalAdjLabel = new GridBagConstraints();
		gbc_signalAdjLabel.anchor = GridBagConstraints.WEST;
		gbc_signalAdjLabel.insets = new Insets(0, 0, 5, 5);
		gbc_signalAdjLabel.gridx = 0;
		gbc_signalAdjLabel.gridy = 6;
		panel_1.add(signalAdjLabel, gbc_signalAdjLabel);
		signalAdjValueLabel = new JLabel();
		GridBagConstraints gbc_signalAdjValueLabel = new GridBagConstraints();
		gbc_signalAdjValueLabel.anchor = GridBagConstraints.WEST;
		gbc_signalAdjValueLabel.insets = new Insets(0, 0, 5, 5);
		gbc_signalAdjValueLabel.gridx = 1;
		gbc_signalAdjValueLabel.gridy = 6;
		panel_1.add(signalAdjValueLabel, gbc_signalAdjValueLabel);
		outmALabel = new JLabel();
		GridBagConstraints gbc_outmALabel = new GridBagConstraints();
		gbc_outmALabel.gridwidth = 4;
		gbc_outmALabel.insets = new Insets(0, 0, 5, 0);
		gbc_outmALabel.gridx = 0;
		gbc_outmALabel.gridy = 7;
		panel_1.add(outmALabel, gbc_outmALabel);
		flow4mALabel = new JLabel();
		GridBagConstraints gbc_flow4mALabel = new GridBagConstraints();
		gbc_flow4mALabel.anchor = GridBagConstraints.WEST;
		gbc_flow4mALabel.insets = new Insets(0, 0, 5, 5);
		gbc_flow4mALabel.gridx = 0;
		gbc_flow4mALabel.gridy = 8;
		panel_1.add(flow4mALabel, gbc_flow4mALabel);
		flow4mAValueLabel = new JLabel();
		GridBagConstraints gbc_flow4mAValueLabel = new GridBagConstraints();
		gbc_flow4mAValueLabel.anchor = GridBagConstraints.WEST;
		gbc_flow4mAValueLabel.insets = new Insets(0, 0, 5, 5);
		gbc_flow4mAValueLabel.gridx = 1;
		gbc_flow4mAValueLabel.gridy = 8;
		panel_1.add(flow4mAValueLabel, gbc_flow4mAValueLabel);
		flow20mALabel = new JLabel();
		GridBagConstraints gbc_flow20mALabel = new GridBagConstraints();
		gbc_flow20mALabel.anchor = GridBagConstraints.WEST;
		gbc_flow20mALabel.insets = new Insets(0, 0, 5, 5);
		gbc_flow20mALabel.gridx = 2;
		gbc_flow20mALabel.gridy = 8;
		panel_1.add(flow20mALabel, gbc_flow20mALabel);
		flow20mAValueLabel = new JLabel();
		GridBagConstraints gbc_flow20mAValueLabel = new GridBagConstraints();
		gbc_flow20mAValueLabel.anchor = GridBagConstraints.WEST;
		gbc_flow20mAValueLabel.insets = new Insets(0, 0, 5, 0);
		gbc_flow20mAValueLabel.gridx = 3;
		gbc_flow20mAValueLabel.gridy = 8;
		panel_1.add(flow20mAValueLabel, gbc_flow20mAValueLabel);
		adj4mALabel = new JLabel();
		GridBagConstraints gbc_adj4mALabel = new GridBagConstraints();
		gbc_adj4mALabel.anchor = GridBagConstraints.WEST;
		gbc_adj4mALabel.insets = new Insets(0, 0, 5, 5);
		gbc_adj4mALabel.gridx = 0;
		gbc_adj4mALabel.gridy = 9;
		panel_1.add(adj4mALabel, gbc_adj4mALabel);
		adj4mAValueLabel = new JLabel();
		GridBagConstraints gbc_adj4mAValueLabel = new GridBagConstraints();
		gbc_adj4mAValueLabel.anchor = GridBagConstraints.WEST;
		gbc_adj4mAValueLabel.insets = new Insets(0, 0, 5, 5);
		gbc_adj4mAValueLabel.gridx = 1;
		gbc_adj4mAValueLabel.gridy = 9;
		panel_1.add(adj4mAValueLabel, gbc_adj4mAValueLabel);
		adj20mALabel = new JLabel();
		GridBagConstraints gbc_adj20mALabel = new GridBagConstraints();
		gbc_adj20mALabel.anchor = GridBagConstraints.WEST;
		gbc_adj20mALabel.insets = new Insets(0, 0, 5, 5);
		gbc_adj20mALabel.gridx = 2;
		gbc_adj20mALabel.gridy = 9;
		panel_1.add(adj20mALabel, gbc_adj20mALabel);
		adj20mAValueLabel = new JLabel();
		GridBagConstraints gbc_adj20mAValueLabel = new GridBagConstraints();
		gbc_adj20mAValueLabel.anchor = GridBagConstraints.WEST;
		gbc_adj20mAValueLabel.insets = new Insets(0, 0, 5, 0);
		gbc_adj20mAValueLabel.gridx = 3;
		gbc_adj20mAValueLabel.gridy = 9;
		panel_1.add(adj20mAValueLabel, gbc_adj20mAValueLabel);
		digOutLabel = new JLabel();
		GridBagConstraints gbc_digOutLabel = new GridBagConstraints();
		gbc_digOutLabel.gridwidth = 4;
		gbc_digOutLabel.insets = new Insets(0, 0, 5, 0);
		gbc_digOutLabel.gridx = 0;
		gbc_digOutLabel.gridy = 10;
		panel_1.add(digOutLabel, gbc_digOutLabel);
		// This initial text is replaced by updateLocale, which sets the same label from the
		// DigitalOut.ModeText key.
		digOutModeLabel = new JLabel(Messages.getString("DownloadData.lblNewLabel.text_7")); //$NON-NLS-1$
		GridBagConstraints gbc_digOutModeLabel = new GridBagConstraints();
		gbc_digOutModeLabel.anchor = GridBagConstraints.WEST;
		gbc_digOutModeLabel.insets = new Insets(0, 0, 5, 5);
		gbc_digOutModeLabel.gridx = 0;
		gbc_digOutModeLabel.gridy = 11;
		panel_1.add(digOutModeLabel, gbc_digOutModeLabel);
		digOutModeValueLabel = new JLabel();
		GridBagConstraints gbc_digOutModeValueLabel = new GridBagConstraints();
		gbc_digOutModeValueLabel.anchor = GridBagConstraints.WEST;
		gbc_digOutModeValueLabel.insets = new Insets(0, 0, 5, 5);
		gbc_digOutModeValueLabel.gridx = 1;
		gbc_digOutModeValueLabel.gridy = 11;
		panel_1.add(digOutModeValueLabel, gbc_digOutModeValueLabel);
		// Rows 12 and 13 hold up to three mode-dependent caption and value pairs; they start empty
		// and updateValues fills them per digital output mode.
		v1Label = new JLabel();
		GridBagConstraints gbc_v1Label = new GridBagConstraints();
		gbc_v1Label.anchor = GridBagConstraints.WEST;
		gbc_v1Label.insets = new Insets(0, 0, 5, 5);
		gbc_v1Label.gridx = 0;
		gbc_v1Label.gridy = 12;
		panel_1.add(v1Label, gbc_v1Label);
		v1ValueLabel = new JLabel();
		GridBagConstraints gbc_v1ValueLabel = new GridBagConstraints();
		gbc_v1ValueLabel.anchor = GridBagConstraints.WEST;
		gbc_v1ValueLabel.insets = new Insets(0, 0, 5, 5);
		gbc_v1ValueLabel.gridx = 1;
		gbc_v1ValueLabel.gridy = 12;
		panel_1.add(v1ValueLabel, gbc_v1ValueLabel);
		v2Label = new JLabel();
		GridBagConstraints gbc_v2Label = new GridBagConstraints();
		gbc_v2Label.anchor = GridBagConstraints.WEST;
		gbc_v2Label.insets = new Insets(0, 0, 5, 5);
		gbc_v2Label.gridx = 2;
		gbc_v2Label.gridy = 12;
		panel_1.add(v2Label, gbc_v2Label);
		v2ValueLabel = new JLabel();
		GridBagConstraints gbc_v2ValueLabel = new GridBagConstraints();
		gbc_v2ValueLabel.insets = new Insets(0, 0, 5, 0);
		gbc_v2ValueLabel.anchor = GridBagConstraints.WEST;
		gbc_v2ValueLabel.gridx = 3;
		gbc_v2ValueLabel.gridy = 12;
		panel_1.add(v2ValueLabel, gbc_v2ValueLabel);
		v3Label = new JLabel();
		GridBagConstraints gbc_v3Label = new GridBagConstraints();
		gbc_v3Label.anchor = GridBagConstraints.WEST;
		// The last row uses a bottom inset of 0, unlike the rows above, which use 5.
		gbc_v3Label.insets = new Insets(0, 0, 0, 5);
		gbc_v3Label.gridx = 0;
		gbc_v3Label.gridy = 13;
		panel_1.add(v3Label, gbc_v3Label);
		v3ValueLabel = new JLabel();
		GridBagConstraints gbc_v3ValueLabel = new GridBagConstraints();
		gbc_v3ValueLabel.anchor = GridBagConstraints.WEST;
		gbc_v3ValueLabel.insets = new Insets(0, 0, 0, 5);
		gbc_v3ValueLabel.gridx = 1;
		gbc_v3ValueLabel.gridy = 13;
		panel_1.add(v3ValueLabel, gbc_v3ValueLabel);
		
		// When FlsDriver's Rass reports CLIENT mode, the panel is marked read-only and option
		// value 25 is passed to DataPanel's setOptions.
		if (FlsDriver.getInstance().getRass().getMode() == Rass.RassMode.CLIENT) {
			setReadOnly(true);
			setOptions(25);
		}
	}
	
	@Override
	protected void updateLocale() {
		// Every caption is re-read from Messages, so calling this after a language change relabels
		// the whole grid.
		devConfigLabel.setText(Messages.getString("Settings.Title")); //$NON-NLS-1$
		sensorLabel.setText(Messages.getString("SettingsPanel.SensorText")); //$NON-NLS-1$
		pplLabel.setText(Messages.getString("SettingsPanel.PulsesPerLiter")); //$NON-NLS-1$
		materialLabel.setText(Messages.getString("SettingsPanel.MaterialText")); //$NON-NLS-1$
		diamLabel.setText(Messages.getString("SettingsPanel.DiamText")); //$NON-NLS-1$
		calibrationLabel.setText(Messages.getString("Calibration.Title")); //$NON-NLS-1$
		outmALabel.setText(Messages.getString("OutputMa.Title")); //$NON-NLS-1$
		digOutLabel.setText(Messages.getString("OutputDig.Title")); //$NON-NLS-1$
		flowUnitLabel.setText(Messages.getString("CalibrationPanel.FlowUnitText")); //$NON-NLS-1$
		totUnitLabel.setText(Messages.getString("CalibrationPanel.TotUnitText")); //$NON-NLS-1$
		filtAvgLabel.setText(Messages.getString("CalibrationPanel.FiltAvgText")); //$NON-NLS-1$
		filtSensLabel.setText(Messages.getString("CalibrationPanel.FiltSensText")); //$NON-NLS-1$
		signalAdjLabel.setText(Messages.getString("CalibrationPanel.signalAdjText")); //$NON-NLS-1$
		flow4mALabel.setText(Messages.getString("OutmA.4maFlowText")); //$NON-NLS-1$
		flow20mALabel.setText(Messages.getString("OutmA.20maFlowText")); //$NON-NLS-1$
		adj4mALabel.setText(Messages.getString("FactoryCalibration.Adjust4maText")); //$NON-NLS-1$
		adj20mALabel.setText(Messages.getString("FactoryCalibration.Adjust20maText")); //$NON-NLS-1$
		digOutModeLabel.setText(Messages.getString("DigitalOut.ModeText")); //$NON-NLS-1$
		// Values are rendered again because they also contain localized texts such as unit, filter
		// and sensor type names; updateValues dereferences the device, so getDevice must not be
		// null here.
		updateValues(getDevice());
	}

	@Override
	protected void updateValues(FlsDevice d) {
		FlsDevice dev = d;
		
		// The cast requires the device configuration to be an F3xxConfig; when no configuration
		// was received or it is not valid, the method returns and every value label keeps whatever
		// text it had before.
		F3xxConfig cfg = (F3xxConfig) dev.getConfig();
		if (!cfg.configReceived() || !cfg.isConfigValid())
			return;
		
		flssvc.Messages.f3xxConfigT.sensorTypeT st = cfg.getSensorType();
		// The key is built from the enum's string form, so a null sensor type yields the key
		// "SensorType.null".
		sensorValueLabel.setText(Messages.getString("SensorType." + st));
		// This format, built from the ppl value and PPL_DIGITS, is used only by case 3 below; df
		// is reassigned for later rows.
		DecimalFormat df = new DecimalFormat(Rounding.digitsToFormat(cfg.getPpl(), F3xxConfig.PPL_DIGITS));
		// Number 0 shows material and diameter with ppl as N/A, numbers 1 and 2 show N/A in all
		// three, and number 3 shows ppl with the other two as N/A. Any other number leaves these
		// three labels unchanged, and a null type empties them.
		if (st != null) switch (st.getNumber()) {
		case 0:
			matValueLabel.setText(Messages.getString("PipeType." + cfg.getPipeType()));
			Diameter diam = cfg.getDiam();
			// With Diameter.OTHER the custom diameter is shown, and the label turns red if either
			// DIAM or CUST_DIAM changed; otherwise the standard diameter string comes from
			// F330Factory and only DIAM counts.
			if (Diameter.OTHER.equals(diam)) {
				setFieldColor(diamValueLabel, cfg, DIAM, cfg.isFieldChanged(CUST_DIAM));
				diamValueLabel.setText(String.valueOf(cfg.getCustomDiam()));
			} else {
				setFieldColor(diamValueLabel, cfg, DIAM);
				diamValueLabel.setText(F330Factory.getDiamString(diam));
			}
			pplValueLabel.setText(Messages.getString("ViewData.NA"));
			// The material label's colour follows the DIAM changed flag.
			matValueLabel.setForeground(cfg.isFieldChanged(DIAM) ? Color.RED : Color.BLACK);
			pplValueLabel.setForeground(Color.BLACK);
			break;
		case 1:
		case 2:
			pplValueLabel.setText(Messages.getString("ViewData.NA"));
			matValueLabel.setText(Messages.getString("ViewData.NA"));
			diamValueLabel.setText(Messages.getString("ViewData.NA"));
			pplValueLabel.setForeground(Color.BLACK);
			diamValueLabel.setForeground(Color.BLACK);
			matValueLabel.setForeground(Color.BLACK);
			break;
		case 3:
			String s = String.format("%s", df.format(cfg.getPpl()));
			pplValueLabel.setText(s);
			matValueLabel.setText(Messages.getString("ViewData.NA"));
			diamValueLabel.setText(Messages.getString("ViewData.NA"));
			// Only the ppl label can turn red in this case; diameter and material are forced to
			// black because they show N/A.
			pplValueLabel.setForeground(cfg.isFieldChanged(PPL) ? Color.RED : Color.BLACK);
			diamValueLabel.setForeground(Color.BLACK);
			matValueLabel.setForeground(Color.BLACK);
			break;
		} else {
			// Only the texts are cleared; the foreground colours set by an earlier call are kept.
			pplValueLabel.setText("");
			matValueLabel.setText("");
			diamValueLabel.setText("");
		}
		
		// The sensor type label is coloured after the switch, so its colour is set whichever
		// branch ran.
		sensorValueLabel.setForeground(cfg.isFieldChanged(SENSOR_TYPE) ? Color.RED : Color.BLACK);
		
		// Both localized unit names are reused below as suffixes for the flow, set point and
		// volume values.
		String flowUnit = Messages.getString("FlowUnit." + cfg.getFlowUnit().name());
		String volUnit = Messages.getString("TotUnit." + cfg.getTotUnit().name());
		
		// The flow unit flag is kept so that every value shown in the flow unit also turns red
		// after a unit change, even when its own number is unchanged.
		boolean flowUnitChanged = setFieldColor(flowUnitValueLabel, cfg, FLOW_UNIT);
		flowUnitValueLabel.setText(flowUnit);
		
		boolean volUnitChanged = setFieldColor(totUnitValueLabel, cfg, TOT_UNIT);
		totUnitValueLabel.setText(volUnit);
		
		setFieldColor(filtAvgValueLabel, cfg, FILTER_AVG);
		filtAvgValueLabel.setText(Messages.getString("FiltAvg." + cfg.getFiltAvg().name()));
		
		setFieldColor(filtSensValueLabel, cfg, FILTER_SENS);
		filtSensValueLabel.setText(Messages.getString("FiltSens." + cfg.getFiltSens().name()));
		
		// The signal adjustment is shown as gain minus 1.0 through SIGNAL_ADJ_PERC_FORMAT; a gain
		// of 1.05 gives 0.05 before formatting, and a gain of 1.0 gives 0.
		df = new DecimalFormat(F3xxConfig.SIGNAL_ADJ_PERC_FORMAT);
		setFieldColor(signalAdjValueLabel, cfg, SENS_GAIN);
		signalAdjValueLabel.setText(df.format(cfg.getSensGain() - 1.0));
		
		double v = cfg.getFlow4ma();
		// The number of digits is chosen by Rounding.digitsToFormat from the value itself and
		// FLOW_DIGITS, so the 4 mA and 20 mA values can show different decimals.
		df = new DecimalFormat(Rounding.digitsToFormat(v, F3xxConfig.FLOW_DIGITS));
		setFieldColor(flow4mAValueLabel, cfg, FLOW4MA, flowUnitChanged);
		flow4mAValueLabel.setText(String.format("%s %s", df.format(v), flowUnit));
		v = cfg.getFlow20ma();
		df = new DecimalFormat(Rounding.digitsToFormat(v, F3xxConfig.FLOW_DIGITS));
		setFieldColor(flow20mAValueLabel, cfg, FLOW20MA, flowUnitChanged);
		flow20mAValueLabel.setText(String.format("%s %s", df.format(v), flowUnit));
		
		setFieldColor(adj4mAValueLabel, cfg, ADJ4MA);
		// Shown as base minus raw value with an explicit sign: base 100 and raw 97 give "+3", raw
		// 104 gives "-4", and equal values give "+0"; negative numbers get their minus from %d.
		int vi = adj4mabase - cfg.getAdj4ma();
		adj4mAValueLabel.setText(String.format(vi >= 0 ? "+%d" : "%d", vi));
		setFieldColor(adj20mAValueLabel, cfg, ADJ20MA);
		vi = adj20mabase - cfg.getAdj20ma();
		adj20mAValueLabel.setText(String.format(vi >= 0 ? "+%d" : "%d", vi));
		
		// The mode flag is kept so that set points, hysteresis, volume and width turn red when the
		// output mode itself changed.
		boolean digOutModeChanged = setFieldColor(digOutModeValueLabel, cfg, DIGITAL_OUT_MODE);
		digOutModeValueLabel.setText(Messages.getString("DigitalOutMode." + cfg.getDigitalOutMode().name()));
		// All three mode rows are blanked first, so a mode with fewer rows, or a mode number with
		// no case below, leaves no text from the previous mode.
		v1Label.setText("");
		v1ValueLabel.setText("");
		v2Label.setText("");
		v2ValueLabel.setText("");
		v3Label.setText("");
		v3ValueLabel.setText("");
		// Modes 1 and 2 show one set point and a hysteresis, modes 3 and 4 show max and min set
		// points and a hysteresis, and mode 5 shows a volume and a pulse width; other numbers
		// leave the rows blank.
		switch(cfg.getDigitalOutMode().getNumber()) {
		case 1:
		case 2:
			v1Label.setText(Messages.getString("DigitalOut.SetPointText"));
			v2Label.setText(Messages.getString("DigitalOut.HysteresisText"));
			v = cfg.getDigitalOutSP1();
			df = new DecimalFormat(Rounding.digitsToFormat(v, F3xxConfig.FLOW_DIGITS));
			setFieldColor(v1ValueLabel, cfg, DOUT_SP1, digOutModeChanged || flowUnitChanged);
			v1ValueLabel.setText(String.format("%s %s", df.format(v), flowUnit));
			v = cfg.getDigitalOutHyst();
			df = new DecimalFormat(Rounding.digitsToFormat(v, F3xxConfig.FLOW_DIGITS));
			setFieldColor(v2ValueLabel, cfg, DOUT_HYST, digOutModeChanged || flowUnitChanged);
			v2ValueLabel.setText(String.format("%s %s", df.format(v), flowUnit));
			break;
		case 3:
		case 4:
			v1Label.setText(Messages.getString("DigitalOut.SetPointMaxText"));
			v2Label.setText(Messages.getString("DigitalOut.SetPointMinText"));
			v3Label.setText(Messages.getString("DigitalOut.HysteresisText"));
			v = cfg.getDigitalOutSP1();
			df = new DecimalFormat(Rounding.digitsToFormat(v, F3xxConfig.FLOW_DIGITS));
			setFieldColor(v1ValueLabel, cfg, DOUT_SP1, digOutModeChanged || flowUnitChanged);
			v1ValueLabel.setText(String.format("%s %s", df.format(v), flowUnit));
			v = cfg.getDigitalOutSP2();
			df = new DecimalFormat(Rounding.digitsToFormat(v, F3xxConfig.FLOW_DIGITS));
			setFieldColor(v2ValueLabel, cfg, DOUT_SP2, digOutModeChanged || flowUnitChanged);
			v2ValueLabel.setText(String.format("%s %s", df.format(v), flowUnit));
			v = cfg.getDigitalOutHyst();
			df = new DecimalFormat(Rounding.digitsToFormat(v, F3xxConfig.FLOW_DIGITS));
			setFieldColor(v3ValueLabel, cfg, DOUT_HYST, digOutModeChanged || flowUnitChanged);
			v3ValueLabel.setText(String.format("%s %s", df.format(v), flowUnit));
			break;
		case 5:
			v1Label.setText(Messages.getString("DigitalOut.VolumeText"));
			v2Label.setText(Messages.getString("DigitalOut.WidthText"));
			v = cfg.getDigitalOutSP1();
			// In mode 5 the SP1 value is a volume, so it uses VOL_DIGITS and the totalizer unit
			// and turns red on a totalizer unit change rather than a flow unit change.
			df = new DecimalFormat(Rounding.digitsToFormat(v, F3xxConfig.VOL_DIGITS));
			setFieldColor(v1ValueLabel, cfg, DOUT_SP1, digOutModeChanged || volUnitChanged);
			v1ValueLabel.setText(String.format("%s %s", df.format(v), volUnit));
			v = cfg.getDigitalOutLen();
			df = new DecimalFormat(F3xxConfig.PULSE_W_FORMAT);
			// The width is given in seconds with no device unit, so only its own flag or a mode
			// change turns it red.
			setFieldColor(v2ValueLabel, cfg, DOUT_LEN, digOutModeChanged);
			v2ValueLabel.setText(String.format("%s s", df.format(v)));
			break;
		}
	}
	
	/**
	 * Paints the component red when the field changed or the caller's condition holds, otherwise
	 * black, and returns that same flag so callers can pass it on to dependent rows.
	 */
	private boolean setFieldColor(Component c, F3xxDeviceConfig cfg, F3xxDataField f, boolean orCondition) {
		boolean res = cfg.isFieldChanged(f) || orCondition;
		c.setForeground(res ? Color.RED : Color.BLACK);
		return res;
	}
	
	private boolean setFieldColor(Component c, F3xxDeviceConfig cfg, F3xxDataField f) {
		// The two-argument form counts only the field's own changed flag.
		return setFieldColor(c, cfg, f, false);
	}
	
	@Override
	protected void applyConfig() {
	}

	@Override
	protected void implUpdateControls() {
	}
}
