/*
 * Shows an F360 device's configuration as a grid of caption and value labels, grouped under
 * settings, calibration, current-output and digital-output headings. init builds the layout once
 * and, when a device exists, copies the current-adjustment base constants. updateLocale fills the
 * captions from Messages and then calls updateValues, which reads the device's F360Config and
 * writes every value text. A value turns red when the config reports its field as changed, or when
 * a field it depends on changed, such as its unit or the digital output mode. The last three rows
 * are shared slots whose captions and contents depend on the digital output mode.
 */
package it.renletec.f360;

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
import javax.swing.ScrollPaneConstants;

/**
 * Overrides the DataPanel hooks. applyConfig and implUpdateControls have empty bodies, so this
 * panel only writes label texts and colours and applies nothing back to the device.
 */
public class F360DownloadData extends DataPanel {
		
	private static final long serialVersionUID = 1L;
	
	/**
	 * Caption and value labels created in init. Captions get their text in updateLocale, and value
	 * labels get their text and colour in updateValues; each value label sits in the column right
	 * of its caption.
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
	private JLabel cutoffThLabel;
	private JLabel cutoffDlyLabel;
	private JLabel cutoffThValueLabel;
	private JLabel cutoffDlyValueLabel;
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
	/**
	 * Three generic caption/value slots on rows 12 and 13. updateValues clears them and then
	 * refills them according to the digital output mode number, so their meaning changes from one
	 * mode to the next.
	 */
	private JLabel v1Label;
	private JLabel v1ValueLabel;
	private JLabel v2Label;
	private JLabel v2ValueLabel;
	private JLabel v3Label;
	private JLabel v3ValueLabel;
		
	// --- calibration info ---
	private int adjmin;
	private int adjmax;
	/**
	 * Baselines that the shown 4 mA and 20 mA adjustments are measured from. init sets them only
	 * when a device is present; otherwise they stay 0, and the shown offset is then the raw value
	 * with its sign flipped.
	 */
	private int adj4mabase;
	private int adj20mabase;	
	
	/**
	 * Builds the panel with a null device. The init step then skips loading the adjustment
	 * baselines.
	 */
	public F360DownloadData() {
		this(null);
	}
	
	/**
	 * Passes the device and a fixed integer to DataPanel; this class uses the device through
	 * getDevice.
	 */
	public F360DownloadData(FlsDevice dev) {
		super(dev, 489);
	}
	
	/**
	 * Left empty because the panel only displays configuration and has nothing to push to the
	 * device.
	 */
	@Override
	protected void applyConfig() {}
	
	@Override
	protected void init(JPanel panel) {
		// The baselines come from F360Config constants, not from the device itself. The null check
		// only decides whether they are loaded at all.
		FlsDevice dev = getDevice();
		if(dev != null) {
			adj4mabase = F360Config.CUR_ADJ4MA_BASE;
			adj20mabase = F360Config.CUR_ADJ20MA_BASE;
			adjmin = F360Config.CUR_ADJ_MIN;
			adjmax = F360Config.CUR_ADJ_MAX;
		}
		// The scroll pane fills the centre of the BorderLayout. Because horizontal scrolling is
		// disabled, the grid is fitted to the available width and only scrolls vertically.
		panel.setLayout(new BorderLayout(0, 0));
		
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		panel.add(scrollPane, BorderLayout.CENTER);
		
		JPanel panel_1 = new JPanel();
		scrollPane.setViewportView(panel_1);
		// Four columns with a 100-pixel minimum each. Extra width goes in equal shares to value
		// columns 1 and 3 (weight 0.5 each), while the caption columns 0 and 2 stay at their
		// natural width.
		GridBagLayout gbl_panel_1 = new GridBagLayout();
		gbl_panel_1.columnWidths = new int[]{100, 100, 100, 100};
		// There are fourteen 28-pixel rows, one for each gridy from 0 to 13 used below. Adding a
		// row of labels means extending this array and the row weights to match.
		gbl_panel_1.rowHeights = new int[]{28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28};
		gbl_panel_1.columnWeights = new double[]{0.0, 0.5, 0.0, 0.5};
		gbl_panel_1.rowWeights = new double[]{Double.MIN_VALUE, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
		panel_1.setLayout(gbl_panel_1);
		
		// Section headers span all four columns and set no anchor, so they are centred. The other
		// headers follow the same pattern on rows 2, 7 and 10.
		devConfigLabel = new JLabel();
		GridBagConstraints gbc_devConfigLabel = new GridBagConstraints();
		gbc_devConfigLabel.gridwidth = 4;
		gbc_devConfigLabel.insets = new Insets(0, 0, 5, 0);
		gbc_devConfigLabel.gridx = 0;
		gbc_devConfigLabel.gridy = 0;
		panel_1.add(devConfigLabel, gbc_devConfigLabel);
		
		// Captions and values are anchored WEST with a 5-pixel gap below and to the right. Only
		// cells in the last column (x = 3) drop the right gap, because nothing follows them.
		materialLabel = new JLabel();
		GridBagConstraints gbc_lblMaterialLabel = new GridBagConstraints();
		gbc_lblMaterialLabel.anchor = GridBagConstraints.WEST;
		gbc_lblMaterialLabel.insets = new Insets(0, 0, 5, 5);
		gbc_lblMaterialLabel.gridx = 0;
		gbc_lblMaterialLabel.gridy = 1;
		panel_1.add(materialLabel, gbc_lblMaterialLabel);
		
		matValueLabel = new JLabel();
		GridBagConstraints gbc_matValLabel = new GridBagConstraints();
		gbc_matValLabel.anchor = GridBagConstraints.WEST;
		gbc_matValLabel.insets = new Insets(0, 0, 5, 5);
		gbc_matValLabel.gridx = 1;
		gbc_matValLabel.gridy = 1;
		panel_1.add(matValueLabel, gbc_matValLabel);
		
		diamLabel = new JLabel();
		GridBagConstraints gbc_lblDiamLabel = new GridBagConstraints();
		gbc_lblDiamLabel.anchor = GridBagConstraints.WEST;
		gbc_lblDiamLabel.insets = new Insets(0, 0, 5, 5);
		gbc_lblDiamLabel.gridx = 2;
		gbc_lblDiamLabel.gridy = 1;
		panel_1.add(diamLabel, gbc_lblDiamLabel);
		
		diamValueLabel = new JLabel();
		GridBagConstraints gbc_diamValueLabel = new GridBagConstraints();
		gbc_diamValueLabel.anchor = GridBagConstraints.WEST;
		gbc_diamValueLabel.insets = new Insets(0, 0, 5, 0);
		gbc_diamValueLabel.gridx = 3;
		gbc_diamValueLabel.gridy = 1;
		panel_1.add(diamValueLabel, gbc_diamValueLabel);
		
		calibrationLabel = new JLabel();
		GridBagConstraints gbc_calibrationLabel = new GridBagConstraints();
		gbc_calibrationLabel.gridwidth = 4;
		gbc_calibrationLabel.insets = new Insets(0, 0, 5, 0);
		gbc_calibrationLabel.gridx = 0;
		gbc_calibrationLabel.gridy = 2;
		panel_1.add(calibrationLabel, gbc_calibrationLabel);
		
		flowUnitLabel = new JLabel();
		GridBagConstraints gbc_flowUnitLabel = new GridBagConstraints();
		gbc_flowUnitLabel.anchor = GridBagConstraints.WEST;
		gbc_flowUnitLabel.insets = new Insets(0, 0, 5, 5);
		gbc_flowUnitLabel.gridx = 0;
		gbc_flowUnitLabel.gridy = 3;
		panel_1.add(flowUnitLabel, gbc_flowUnitLabel);
		
		flowUnitValueLabel = new JLabel();
		GridBagConstraints gbc_flowUnitValueLabel = new GridBagConstraints();
		gbc_flowUnitValueLabel.anchor = GridBagConstraints.WEST;
		gbc_flowUnitValueLabel.insets = new Insets(0, 0, 5, 5);
		gbc_flowUnitValueLabel.gridx = 1;
		gbc_flowUnitValueLabel.gridy = 3;
		panel_1.add(flowUnitValueLabel, gbc_flowUnitValueLabel);
		
		totUnitLabel = new JLabel();
		GridBagConstraints gbc_volUnitLabel = new GridBagConstraints();
		gbc_volUnitLabel.anchor = GridBagConstraints.WEST;
		gbc_volUnitLabel.insets = new Insets(0, 0, 5, 5);
		gbc_volUnitLabel.gridx = 2;
		gbc_volUnitLabel.gridy = 3;
		panel_1.add(totUnitLabel, gbc_volUnitLabel);
		
		totUnitValueLabel = new JLabel();
		GridBagConstraints gbc_totUnitValueLabel = new GridBagConstraints();
		gbc_totUnitValueLabel.anchor = GridBagConstraints.WEST;
		gbc_totUnitValueLabel.insets = new Insets(0, 0, 5, 0);
		gbc_totUnitValueLabel.gridx = 3;
		gbc_totUnitValueLabel.gridy = 3;
		panel_1.add(totUnitValueLabel, gbc_totUnitValueLabel);		
		
		filtAvgLabel = new JLabel();
		GridBagConstraints gbc_filtAvgLabel = new GridBagConstraints();
		gbc_filtAvgLabel.anchor = GridBagConstraints.WEST;
		gbc_filtAvgLabel.insets = new Insets(0, 0, 5, 5);
		gbc_filtAvgLabel.gridx = 0;
		gbc_filtAvgLabel.gridy = 4;
		panel_1.add(filtAvgLabel, gbc_filtAvgLabel);
		
		filtAvgValueLabel = new JLabel();
		GridBagConstraints gbc_filtAvgValueLabel = new GridBagConstraints();
		gbc_filtAvgValueLabel.anchor = GridBagConstraints.WEST;
		gbc_filtAvgValueLabel.insets = new Insets(0, 0, 5, 5);
		gbc_filtAvgValueLabel.gridx = 1;
		gbc_filtAvgValueLabel.gridy = 4;
		panel_1.add(filtAvgValueLabel, gbc_filtAvgValueLabel);
		
		filtSensLabel = new JLabel();
		GridBagConstraints gbc_filtSensLabel = new GridBagConstraints();
		gbc_filtSensLabel.anchor = GridBagConstraints.WEST;
		gbc_filtSensLabel.insets = new Insets(0, 0, 5, 5);
		gbc_filtSensLabel.gridx = 2;
		gbc_filtSensLabel.gridy = 4;
		panel_1.add(filtSensLabel, gbc_filtSensLabel);
		
		filtSensValueLabel = new JLabel();
		GridBagConstraints gbc_filtSensValueLabel = new GridBagConstraints();
		gbc_filtSensValueLabel.anchor = GridBagConstraints.WEST;
		gbc_filtSensValueLabel.insets = new Insets(0, 0, 5, 0);
		gbc_filtSensValueLabel.gridx = 3;
		gbc_filtSensValueLabel.gridy = 4;
		panel_1.add(filtSensValueLabel, gbc_filtSensValueLabel);			
		
		cutoffThLabel = new JLabel();
		GridBagConstraints gbc_cutoffThLabel = new GridBagConstraints();
		gbc_cutoffThLabel.anchor = GridBagConstraints.WEST;
		gbc_cutoffThLabel.insets = new Insets(0, 0, 5, 5);
		gbc_cutoffThLabel.gridx = 0;
		gbc_cutoffThLabel.gridy = 5;
		panel_1.add(cutoffThLabel, gbc_cutoffThLabel);
		
		cutoffThValueLabel = new JLabel();
		GridBagConstraints gbc_cutoffThValueLabel = new GridBagConstraints();
		gbc_cutoffThValueLabel.anchor = GridBagConstraints.WEST;
		gbc_cutoffThValueLabel.insets = new Insets(0, 0, 5, 5);
		gbc_cutoffThValueLabel.gridx = 1;
		gbc_cutoffThValueLabel.gridy = 5;
		panel_1.add(cutoffThValueLabel, gbc_cutoffThValueLabel);
		
		cutoffDlyLabel = new JLabel();
		GridBagConstraints gbc_cutoffDlyLabel = new GridBagConstraints();
		gbc_cutoffDlyLabel.anchor = GridBagConstraints.WEST;
		gbc_cutoffDlyLabel.insets = new Insets(0, 0, 5, 5);
		gbc_cutoffDlyLabel.gridx = 2;
		gbc_cutoffDlyLabel.gridy = 5;
		panel_1.add(cutoffDlyLabel, gbc_cutoffDlyLabel);
		
		cutoffDlyValueLabel = new JLabel();
		GridBagConstraints gbc_cutoffDlyValueLabel = new GridBagConstraints();
		gbc_cutoffDlyValueLabel.anchor = GridBagConstraints.WEST;
		gbc_cutoffDlyValueLabel.insets = new Insets(0, 0, 5, 0);
		gbc_cutoffDlyValueLabel.gridx = 3;
		gbc_cutoffDlyValueLabel.gridy = 5;
		panel_1.add(cutoffDlyValueLabel, gbc_cutoffDlyValueLabel);			
		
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
		
		// Created with an initial text that updateLocale later replaces with the
		// DigitalOut.ModeText string.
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
		
		// The slot captions get no text here or in updateLocale; updateValues sets them according
		// to the mode. The row-13 cells drop the bottom gap because they are the last row.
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
		// remote clients only view the configuration
		if(FlsDriver.getInstance().getRass().getMode() == Rass.RassMode.CLIENT) {
			// Runs after the whole grid is built, and is decided by the driver's Rass mode, not by
			// the device passed in.
			setReadOnly(true);
			setOptions(25);
		}
	}
	
	@Override
	protected void updateLocale() {
		devConfigLabel.setText(Messages.getString("Settings.Title")); //$NON-NLS-1$
		materialLabel.setText(Messages.getString("SettingsPanel.MaterialText")); //$NON-NLS-1$
		diamLabel.setText(Messages.getString("SettingsPanel.DiamText")); //$NON-NLS-1$
		calibrationLabel.setText(Messages.getString("Calibration.Title")); //$NON-NLS-1$
		outmALabel.setText(Messages.getString("OutputMa.Title")); //$NON-NLS-1$
		digOutLabel.setText(Messages.getString("OutputDig.Title")); //$NON-NLS-1$

		flowUnitLabel.setText(Messages.getString("CalibrationPanel.FlowUnitText")); //$NON-NLS-1$
		totUnitLabel.setText(Messages.getString("CalibrationPanel.TotUnitText")); //$NON-NLS-1$
		filtAvgLabel.setText(Messages.getString("CalibrationPanel.FiltAvgText")); //$NON-NLS-1$
		filtSensLabel.setText(Messages.getString("CalibrationPanel.FiltSensText")); //$NON-NLS-1$
		cutoffThLabel.setText(Messages.getString("CalibrationPanel.CutoffThText")); //$NON-NLS-1$
		cutoffDlyLabel.setText(Messages.getString("CalibrationPanel.CutoffDlyText")); //$NON-NLS-1$
		signalAdjLabel.setText(Messages.getString("CalibrationPanel.signalAdjText")); //$NON-NLS-1$
		flow4mALabel.setText(Messages.getString("OutmA.4maFlowText")); //$NON-NLS-1$
		flow20mALabel.setText(Messages.getString("OutmA.20maFlowText")); //$NON-NLS-1$
		adj4mALabel.setText(Messages.getString("FactoryCalibration.Adjust4maText")); //$NON-NLS-1$
		adj20mALabel.setText(Messages.getString("FactoryCalibration.Adjust20maText")); //$NON-NLS-1$
		digOutModeLabel.setText(Messages.getString("DigitalOut.ModeText")); //$NON-NLS-1$
		updateValues(getDevice());
	}

	@Override
	protected void updateValues(FlsDevice device) {		
		FlsDevice dev = device;
		F360Config cfg = (F360Config)dev.getConfig();			
		// ---update GUI---
		if(!cfg.configReceived() || !cfg.isConfigValid()) return;
		matValueLabel.setForeground(cfg.isFieldChanged(F3xxDataField.DIAM) ? Color.RED : Color.BLACK);
		// The message key is built by appending the pipe type's string form to "PipeType.".
		matValueLabel.setText(Messages.getString("PipeType." + cfg.getPipeType())); //$NON-NLS-1$
		// diam
		Diameter diam = cfg.getDiam();
		// For a custom diameter, the raw number from getCustomDiam is shown. It is coloured red if
		// either DIAM or CUST_DIAM is flagged as changed. Standard diameters use the text from
		// F360Factory and follow only the DIAM flag.
		if(Diameter.OTHER.equals(diam)) {
			setFieldColor(diamValueLabel, cfg, F3xxDataField.DIAM, cfg.isFieldChanged(F3xxDataField.CUST_DIAM));
			diamValueLabel.setText(String.valueOf(cfg.getCustomDiam()));
		}
		else {
			setFieldColor(diamValueLabel, cfg, F3xxDataField.DIAM);
			diamValueLabel.setText(F360Factory.getDiamString(diam));
		}
		// calibration		
		String flowUnit = Messages.getString("FlowUnit." + cfg.getFlowUnit().name()); //$NON-NLS-1$
		// Both unit strings are localized once here and reused below as suffixes on the flow and
		// volume values. The velocity unit is always the m_s key, whatever units are configured.
		String volUnit = Messages.getString("TotUnit." + cfg.getTotUnit().name()); //$NON-NLS-1$
		String velUnit = Messages.getString("VelUnit.m_s"); //$NON-NLS-1$
		
		// The unit change flags are kept because every value expressed in that unit is also shown
		// red when the unit changed, even if the value itself did not.
		boolean flowUnitChanged = setFieldColor(flowUnitValueLabel, cfg, F3xxDataField.FLOW_UNIT);
		flowUnitValueLabel.setText(flowUnit);
		
		boolean volUnitChanged = setFieldColor(totUnitValueLabel, cfg, F3xxDataField.TOT_UNIT);
		totUnitValueLabel.setText(volUnit);
		
		setFieldColor(filtAvgValueLabel, cfg, F3xxDataField.FILTER_AVG);
		filtAvgValueLabel.setText(Messages.getString("FiltAvg." + cfg.getFiltAvg().name())); //$NON-NLS-1$
		
		setFieldColor(filtSensValueLabel, cfg, F3xxDataField.FILTER_SENS);
		filtSensValueLabel.setText(Messages.getString("FiltSens." + cfg.getFiltSens().name())); //$NON-NLS-1$
		
		// The threshold is shown as "<number> <velocity unit>", using the fixed CUTOFF_TH_FORMAT
		// pattern.
		DecimalFormat df = new DecimalFormat(F3xxConfig.CUTOFF_TH_FORMAT);
		setFieldColor(cutoffThValueLabel, cfg, F3xxDataField.CUTOFF_TH);
		cutoffThValueLabel.setText(String.format("%s %s", df.format(cfg.getCutOffTh()), velUnit));
		
		df = new DecimalFormat(F3xxConfig.CUTOFF_DLY_FORMAT);
		setFieldColor(cutoffDlyValueLabel, cfg, F3xxDataField.CUTOFF_DELAY);
		// The delay is shown through its enum name as a message key, not as a formatted number.
		cutoffDlyValueLabel.setText(Messages.getString("CutoffDelay." + cfg.getCutOffDelay().name())); //$NON-NLS-1$
		
		df = new DecimalFormat(F3xxConfig.SIGNAL_ADJ_PERC_FORMAT);
		setFieldColor(signalAdjValueLabel, cfg, F3xxDataField.SENS_GAIN);
		// Shows the gain's distance from 1.0, so a gain of 1.0 shows as zero and a gain of 1.05 is
		// formatted from 0.05 using SIGNAL_ADJ_PERC_FORMAT.
		signalAdjValueLabel.setText(df.format(cfg.getSensGain() - 1.0));		
			
		// output	
		double v = cfg.getFlow4ma();			
		// The format pattern is rebuilt for this specific value from Rounding.digitsToFormat and
		// FLOW_DIGITS. The value is also shown red when the flow unit changed, since the number is
		// expressed in that unit.
		df = new DecimalFormat(Rounding.digitsToFormat(v, F3xxConfig.FLOW_DIGITS));
		setFieldColor(flow4mAValueLabel, cfg, F3xxDataField.FLOW4MA, flowUnitChanged);
		flow4mAValueLabel.setText(String.format("%s %s", df.format(v), flowUnit));
		
		v = cfg.getFlow20ma();			
		// Same treatment as the 4 mA flow: a per-value pattern, the flow unit suffix, and red when
		// the field or the flow unit changed.
		df = new DecimalFormat(Rounding.digitsToFormat(v, F3xxConfig.FLOW_DIGITS));
		setFieldColor(flow20mAValueLabel, cfg, F3xxDataField.FLOW20MA, flowUnitChanged);
		flow20mAValueLabel.setText(String.format("%s %s", df.format(v), flowUnit));
		
		setFieldColor(adj4mAValueLabel, cfg, F3xxDataField.ADJ4MA);
		// The device stores the 4 mA adjustment as a raw count, and it is shown as an offset from
		// adj4mabase. A smaller raw value gives a positive offset. With adj4mabase at
		// CUR_ADJ4MA_BASE (814), a raw value of 800 shows "+14" and 830 shows "-16".
		int vi = adj4mabase - cfg.getAdj4ma();
		// A zero offset shows as "+0". Negative offsets carry their own minus sign from %d, so
		// they get no extra prefix.
		adj4mAValueLabel.setText(String.format(vi >= 0 ? "+%d" : "%d", vi));
		
		setFieldColor(adj20mAValueLabel, cfg, F3xxDataField.ADJ20MA);
		// The 20 mA adjustment is shown the same way, as adj20mabase minus the raw value. With
		// adj20mabase at CUR_ADJ20MA_BASE (69), a raw value of 60 shows "+9" and 75 shows "-6".
		vi = adj20mabase - cfg.getAdj20ma();
		adj20mAValueLabel.setText(String.format(vi >= 0 ? "+%d" : "%d", vi));			
		
		// The mode change flag is kept because a new mode changes what the shared slots mean, so
		// every slot value is marked red along with the mode.
		boolean digOutModeChanged = setFieldColor(digOutModeValueLabel, cfg, F3xxDataField.DIGITAL_OUT_MODE);
		digOutModeValueLabel.setText(Messages.getString("DigitalOutMode." + cfg.getDigitalOutMode().name()));
		
		// All three slots are cleared first, so switching to a mode with fewer rows leaves no
		// stale caption or value. Mode 0 and any unlisted mode number leave all three slots blank.
		v1Label.setText("");
		v1ValueLabel.setText("");
		v2Label.setText("");
		v2ValueLabel.setText("");
		v3Label.setText("");
		v3ValueLabel.setText("");
		switch(cfg.getDigitalOutMode().getNumber()) {
		case 0:
			break;
		// Modes 1 and 2 share one layout: SP1 as the set point and the hysteresis, both in the
		// flow unit and marked red on a mode or flow-unit change. The third slot stays blank.
		case 1:
		case 2:
			v1Label.setText(Messages.getString("DigitalOut.SetPointText"));
			v2Label.setText(Messages.getString("DigitalOut.HysteresisText"));
			
			v = cfg.getDigitalOutSP1();
			df = new DecimalFormat(Rounding.digitsToFormat(v, F3xxConfig.FLOW_DIGITS));
			setFieldColor(v1ValueLabel, cfg, F3xxDataField.DOUT_SP1, digOutModeChanged || flowUnitChanged);
			v1ValueLabel.setText(String.format("%s %s", df.format(v), flowUnit));
			
			v = cfg.getDigitalOutHyst();
			df = new DecimalFormat(Rounding.digitsToFormat(v, F3xxConfig.FLOW_DIGITS));
			setFieldColor(v2ValueLabel, cfg, F3xxDataField.DOUT_HYST, digOutModeChanged || flowUnitChanged);
			v2ValueLabel.setText(String.format("%s %s", df.format(v), flowUnit));
			break;
		case 3:
		case 4:
			// Modes 3 and 4 use all three slots: SP1 as the maximum set point, SP2 as the minimum,
			// and the hysteresis third, all in the flow unit.
			v1Label.setText(Messages.getString("DigitalOut.SetPointMaxText"));
			v2Label.setText(Messages.getString("DigitalOut.SetPointMinText"));
			v3Label.setText(Messages.getString("DigitalOut.HysteresisText"));
			
			v = cfg.getDigitalOutSP1();
			df = new DecimalFormat(Rounding.digitsToFormat(v, F3xxConfig.FLOW_DIGITS));
			setFieldColor(v1ValueLabel, cfg, F3xxDataField.DOUT_SP1, digOutModeChanged || flowUnitChanged);
			v1ValueLabel.setText(String.format("%s %s", df.format(v), flowUnit));
			
			v = cfg.getDigitalOutSP2();
			df = new DecimalFormat(Rounding.digitsToFormat(v, F3xxConfig.FLOW_DIGITS));
			setFieldColor(v2ValueLabel, cfg, F3xxDataField.DOUT_SP2, digOutModeChanged || flowUnitChanged);
			v2ValueLabel.setText(String.format("%s %s", df.format(v), flowUnit));
			
			v = cfg.getDigitalOutHyst();
			df = new DecimalFormat(Rounding.digitsToFormat(v, F3xxConfig.FLOW_DIGITS));
			setFieldColor(v3ValueLabel, cfg, F3xxDataField.DOUT_HYST, digOutModeChanged || flowUnitChanged);
			v3ValueLabel.setText(String.format("%s %s", df.format(v), flowUnit));
			break;
		case 5:
			// Mode 5 uses SP1 as a volume in the totalizer unit, with VOL_DIGITS, and marks it red
			// on a totalizer-unit change, not a flow-unit change.
			v1Label.setText(Messages.getString("DigitalOut.VolumeText"));
			v2Label.setText(Messages.getString("DigitalOut.WidthText"));
			
			v = cfg.getDigitalOutSP1();
			df = new DecimalFormat(Rounding.digitsToFormat(v, F3xxConfig.VOL_DIGITS));
			setFieldColor(v1ValueLabel, cfg, F3xxDataField.DOUT_SP1, digOutModeChanged || volUnitChanged);
			v1ValueLabel.setText(String.format("%s %s", df.format(v), volUnit));
			
			v = cfg.getDigitalOutLen();
			// The pulse length uses the fixed PULSE_W_FORMAT pattern with a literal seconds
			// suffix. It turns red only on its own change or a mode change, since no configured
			// unit applies to it.
			df = new DecimalFormat(F3xxConfig.PULSE_W_FORMAT);
			setFieldColor(v2ValueLabel, cfg, F3xxDataField.DOUT_LEN, digOutModeChanged);
			v2ValueLabel.setText(String.format("%s s", df.format(v)));
			break;
		default:
			break;
		}		
	}
	
	/**
	 * Colours the component red when the config flags the field as changed or when orCondition is
	 * true, and black otherwise. The result is returned so that callers can pass it on as
	 * orCondition for dependent values. Every call sets the colour explicitly, so a field that is
	 * no longer changed goes back to black on the next update.
	 */
	private boolean setFieldColor(Component c, F3xxDeviceConfig cfg, F3xxDataField f, boolean orCondition) {
		boolean res = cfg.isFieldChanged(f) || orCondition;
		c.setForeground(res ? Color.RED : Color.BLACK);
		return res;
	}
	
	/**
	 * Plain form that colours by the field's own change flag only.
	 */
	private boolean setFieldColor(Component c, F3xxDeviceConfig cfg, F3xxDataField f) {
		return setFieldColor(c, cfg, f, false);
	}
	
	@Override
	protected void implUpdateControls() {
		// nothing to do here
	}
}
