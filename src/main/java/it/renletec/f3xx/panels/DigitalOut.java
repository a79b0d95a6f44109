/*
 * Swing panel that edits a device's digital output settings held in its F3xxConfig: one mode
 * selector plus spinners for a first value, a second value, a hysteresis and a pulse length, shown
 * or hidden by mode. updateValues copies the device config into the controls with _setCfgDisabled
 * raised, so the listeners do not write the loaded values back. A user edit runs a listener that
 * re-ranges the spinners for the current mode, calls setConfig to mark only the fields that differ
 * from the device, and then updateControls. checkFields validates the mode's values: checkData
 * turns a failure into an error dialog, and implUpdateControls paints the offending spinners red.
 * applyConfig downloads the marked fields only when setConfig succeeds and the config reports
 * itself dirty.
 */
package it.renletec.f3xx.panels;

import flssvc.Messages;

import it.renletec.f3xx.F3xxConfig;
import it.renletec.f3xx.F3xxDataField;
import it.renletec.f3xx.components.ControlUtilities;
import it.renletec.f3xx.components.DigitsSpinnerEditor;
import it.renletec.f3xx.components.EnumListCellRenderer;
import it.renletec.f3xx.components.SpinnerDigitsModel;
import it.renletec.fls.FlsDevice;
import it.renletec.fls.FlsDriver;
import it.renletec.fls.Rounding;
import it.renletec.fls.rass.Rass;

import java.awt.Color;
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
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * All handlers run on the Swing event thread and share _setCfgDisabled, which decides whether a
 * control change is a user edit to record or a reload to ignore.
 */
public class DigitalOut extends DataPanel {

	private static final long serialVersionUID = -2749675851194709039L;
	
	/**
	 * Cached from the config in updateSpinnerValues; both stay null until a config has been
	 * loaded, and while null updateUnits leaves the unit labels as they are.
	 */
	private Messages.flowUnitT flowUnit = null; 
	private Messages.volUnitT volUnit = null;
	
	/**
	 * Every control whose size is aligned with the others by ControlUtilities; resizing the mode
	 * combo re-aligns the whole group.
	 */
	private Component[] sizeGroup;
	private JLabel digOutModeLabel;
	private JComboBox<Messages.f3xxConfigT.digOutModeT> digOutMode;
	/**
	 * Value rows: panel_1 holds v1Spin in row 1, panel_sp2 and panel_len share row 2, and panel_3
	 * holds hystSpin in row 3.
	 */
	private JPanel panel_1;
	private JPanel panel_sp2;
	private JPanel panel_len;
	private JPanel panel_3;
	private JLabel v2Label;
	private JLabel hystLabel;
	private JSpinner v1Spin;
	private JSpinner v2Spin;
	private JSpinner lenSpin;
	private JLabel v1UnitLabel;
	private JLabel v2UnitLabel;
	private JLabel lenUnitLabel;
	/**
	 * While true, the listeners skip setConfig and setConfig returns false at once, so values
	 * written by code are not marked as new field values.
	 */
	private boolean _setCfgDisabled = false;
	private JSpinner hystSpin;
	private JLabel hystUnitLabel;
	private JLabel v1Label;
	private JPanel panel_4;
	/**
	 * Look-and-feel foreground colours of the spinner text fields, read once so a red error
	 * marking can be undone.
	 */
	private Color v1DefSpinFg;
	private Color v2DefSpinFg;
	private Color hystDefSpinFg;

	/**
	 * Create the panel.
	 */
	public DigitalOut() {
		// No device yet; DataPanel receives null.
		this(null);
	}
	
	public DigitalOut(FlsDevice dev) {
		super(dev);
	}

	@Override
	protected void init(JPanel p) {
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
		
		JPanel panel = new JPanel();
		GridBagLayout gbl_panel_1 = new GridBagLayout();
		// Two columns (label, control) and eight fixed rows; only the last row has weight, so
		// spare height gathers below the used rows 0 to 3 instead of spreading them apart.
		gbl_panel_1.columnWidths = new int[]{200, 120};
		gbl_panel_1.rowHeights = new int[]{28, 28, 28, 28, 28, 28, 28, 28};
		gbl_panel_1.columnWeights = new double[]{1.0, 1.0};
		gbl_panel_1.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0};
		panel.setLayout(gbl_panel_1);
		p.add(panel);

		digOutModeLabel = new JLabel();
		GridBagConstraints gbc_digOutModeLabel = new GridBagConstraints();
		gbc_digOutModeLabel.anchor = GridBagConstraints.WEST;
		gbc_digOutModeLabel.insets = new Insets(0, 0, 5, 5);
		gbc_digOutModeLabel.gridx = 0;
		gbc_digOutModeLabel.gridy = 0;
		panel.add(digOutModeLabel, gbc_digOutModeLabel);
		
		v1Label = new JLabel();
		GridBagConstraints gbc_v1Label = new GridBagConstraints();
		gbc_v1Label.anchor = GridBagConstraints.WEST;
		gbc_v1Label.insets = new Insets(0, 0, 5, 5);
		gbc_v1Label.gridx = 0;
		gbc_v1Label.gridy = 1;
		panel.add(v1Label, gbc_v1Label);
		
		panel_1 = new JPanel();
		FlowLayout flowLayout = (FlowLayout) panel_1.getLayout();
		flowLayout.setAlignOnBaseline(true);
		flowLayout.setAlignment(FlowLayout.LEFT);
		flowLayout.setVgap(0);
		GridBagConstraints gbc_panel_1 = new GridBagConstraints();
		gbc_panel_1.insets = new Insets(0, 0, 5, 0);
		gbc_panel_1.fill = GridBagConstraints.BOTH;
		gbc_panel_1.gridx = 1;
		gbc_panel_1.gridy = 1;
		panel.add(panel_1, gbc_panel_1);
		
		v1Spin = new JSpinner();
		// Bounds used while editing come from setSP1FlowModel or setSP1VolModel, which
		// updateSpinnerModels calls once a mode is selected.
		v1Spin.setModel(new SpinnerDigitsModel(0.0, 0.0, 0.0d, F3xxConfig.FLOW_DIGITS));
		v1Spin.setEditor(new DigitsSpinnerEditor(v1Spin, F3xxConfig.FLOW_DIGITS));
		v1Spin.addChangeListener(new ChangeListener() {
			// Compared by reference with !=, so only a repeat of the same value object is skipped;
			// a new Double with an equal value still counts as a change.
			public Object last = null;
			@Override
			public void stateChanged(ChangeEvent arg0) {
				if (last != v1Spin.getValue()) {
					// updateSpinnerModels runs before setConfig so the bounds and digits match the
					// selected mode when values are read; updateControls runs even during a reload
					// so labels and colours follow the new value.
					if (!_setCfgDisabled && configReceived()) {
						updateSpinnerModels();
						setConfig();
					}
					updateControls();
				}
				// Recorded after every event, including ones that were skipped.
				last = v1Spin.getValue();
			}
		});
		v1Spin.setEnabled(true);
		panel_1.add(v1Spin);
		
		v1UnitLabel = new JLabel();
		panel_1.add(v1UnitLabel);
		
		v2Label = new JLabel();
		GridBagConstraints gbc_v2Label = new GridBagConstraints();
		gbc_v2Label.anchor = GridBagConstraints.WEST;
		gbc_v2Label.insets = new Insets(0, 0, 5, 5);
		gbc_v2Label.gridx = 0;
		gbc_v2Label.gridy = 2;
		panel.add(v2Label, gbc_v2Label);
		
		panel_sp2 = new JPanel();
		FlowLayout fl_panel_sp2 = (FlowLayout) panel_sp2.getLayout();
		fl_panel_sp2.setAlignOnBaseline(true);
		fl_panel_sp2.setAlignment(FlowLayout.LEFT);
		fl_panel_sp2.setVgap(0);
		GridBagConstraints gbc_panel_sp2 = new GridBagConstraints();
		gbc_panel_sp2.insets = new Insets(0, 0, 5, 0);
		gbc_panel_sp2.fill = GridBagConstraints.BOTH;
		gbc_panel_sp2.gridx = 1;
		gbc_panel_sp2.gridy = 2;
		panel.add(panel_sp2, gbc_panel_sp2);
		
		v2Spin = new JSpinner();
		// Same setup as v1Spin; this spinner is used only in modes 3 and 4.
		v2Spin.setModel(new SpinnerDigitsModel(0.0, 0.0, 0.0d, F3xxConfig.FLOW_DIGITS));
		v2Spin.setEditor(new DigitsSpinnerEditor(v2Spin, F3xxConfig.FLOW_DIGITS));
		v2Spin.addChangeListener(new ChangeListener() {
			public Object last = null;
			@Override
			public void stateChanged(ChangeEvent arg0) {
				if (last != v2Spin.getValue()) {
					if (!_setCfgDisabled && configReceived()) {
						updateSpinnerModels();
						setConfig();
					}
					updateControls();
				}
				last = v2Spin.getValue();
			}
		});
		v2Spin.setEnabled(true);
		panel_sp2.add(v2Spin);
		
		v2UnitLabel = new JLabel();
		panel_sp2.add(v2UnitLabel);
		
		// shares the grid cell with panel_sp2, only one of them is visible at a time
		panel_len = new JPanel();
		FlowLayout fl_panel_len = (FlowLayout) panel_len.getLayout();
		fl_panel_len.setAlignOnBaseline(true);
		fl_panel_len.setAlignment(FlowLayout.LEFT);
		fl_panel_len.setVgap(0);
		GridBagConstraints gbc_panel_len = new GridBagConstraints();
		gbc_panel_len.insets = new Insets(0, 0, 5, 0);
		gbc_panel_len.fill = GridBagConstraints.BOTH;
		gbc_panel_len.gridx = 1;
		gbc_panel_len.gridy = 2;
		panel.add(panel_len, gbc_panel_len);
		
		lenSpin = new JSpinner();
		lenSpin.setModel(new SpinnerDigitsModel(0.0, 0.0, 0.0d, F3xxConfig.PULSE_W_PREC));
		// Unlike the flow spinners, the editor gets a format and the model a fixed step rather
		// than a digit count.
		lenSpin.setEditor(new DigitsSpinnerEditor(lenSpin, F3xxConfig.PULSE_W_FORMAT));
		lenSpin.addChangeListener(new ChangeListener() {
			public Object last = null;
			
			@Override
			public void stateChanged(ChangeEvent arg0) {
				if (last != lenSpin.getValue()) {
					if (!_setCfgDisabled && configReceived()) {
						updateSpinnerModels();
						setConfig();
					}
					updateControls();
				}
				last = lenSpin.getValue();
			}
		});
		lenSpin.setEnabled(true);
		panel_len.add(lenSpin);
		
		lenUnitLabel = new JLabel();
		panel_len.add(lenUnitLabel);
		
		hystLabel = new JLabel();
		GridBagConstraints gbc_hystLabel = new GridBagConstraints();
		gbc_hystLabel.anchor = GridBagConstraints.WEST;
		gbc_hystLabel.insets = new Insets(0, 0, 5, 5);
		gbc_hystLabel.gridx = 0;
		gbc_hystLabel.gridy = 3;
		panel.add(hystLabel, gbc_hystLabel);
		
		panel_3 = new JPanel();
		FlowLayout flowLayout_2 = (FlowLayout) panel_3.getLayout();
		flowLayout_2.setAlignOnBaseline(true);
		flowLayout_2.setAlignment(FlowLayout.LEFT);
		flowLayout_2.setVgap(0);
		GridBagConstraints gbc_panel_3 = new GridBagConstraints();
		gbc_panel_3.insets = new Insets(0, 0, 5, 0);
		gbc_panel_3.fill = GridBagConstraints.BOTH;
		gbc_panel_3.gridx = 1;
		gbc_panel_3.gridy = 3;
		panel.add(panel_3, gbc_panel_3);
		
		hystSpin = new JSpinner();
		hystSpin.setModel(new SpinnerDigitsModel(0.0, 0.0, 0.0d, F3xxConfig.FLOW_DIGITS));
		hystSpin.setEditor(new DigitsSpinnerEditor(hystSpin, F3xxConfig.FLOW_DIGITS));
		// Same change handling as v1Spin, including the reference check on the last value.
		hystSpin.addChangeListener(new ChangeListener() {
			public Object last = null;
			@Override
			public void stateChanged(ChangeEvent arg0) {
				if (last != hystSpin.getValue()) {
					if (!_setCfgDisabled && configReceived()) {
						updateSpinnerModels();
						setConfig();
					}
					updateControls();
				}
				last = hystSpin.getValue();
			}
		});
		hystSpin.setEnabled(true);
		panel_3.add(hystSpin);
		
		hystUnitLabel = new JLabel();
		panel_3.add(hystUnitLabel);
		
		panel_4 = new JPanel();
		GridBagConstraints gbc_panel_4 = new GridBagConstraints();
		gbc_panel_4.anchor = GridBagConstraints.WEST;
		gbc_panel_4.insets = new Insets(0, 0, 5, 0);
		gbc_panel_4.fill = GridBagConstraints.VERTICAL;
		gbc_panel_4.gridx = 1;
		gbc_panel_4.gridy = 0;
		panel.add(panel_4, gbc_panel_4);
		
		digOutMode = new JComboBox<>();
		panel_4.add(digOutMode);
		// Rows can change size as labels or mode change; re-aligning on each combo resize keeps
		// the group's sizes matched.
		digOutMode.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				ControlUtilities.alignSizes(sizeGroup, true, false);
			}
		});
		// Offers every constant of the mode enum; EnumListCellRenderer is given the
		// "DigitalOutMode" key to render them.
		digOutMode.setModel(new DefaultComboBoxModel<Messages.f3xxConfigT.digOutModeT>(Messages.f3xxConfigT.digOutModeT.values()));
		digOutMode.setRenderer(new EnumListCellRenderer<Messages.f3xxConfigT.digOutModeT>("DigitalOutMode"));
		// Same sequence as the spinner listeners, but without a last-value check, so every action
		// event re-ranges, records and refreshes.
		digOutMode.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				if (!_setCfgDisabled && configReceived()) {
					updateSpinnerModels();
					setConfig();
				}
				updateControls();
			}
		});
		// Built after every member exists, since registerAutoAlignEvent and the resize handler use
		// the full array.
		sizeGroup = new Component[] {digOutMode, v1Spin, v2Spin, hystSpin, lenSpin};
		ControlUtilities.registerAutoAlignEvent(sizeGroup);
		
		// As a remote-access client the panel is put into read-only display; implUpdateControls
		// then disables every control.
		if (FlsDriver.getInstance().getRass().getMode() == Rass.RassMode.CLIENT) {
			setReadOnly(true);
			setOptions(25);
		}
	}
	
	/**
	 * Raises the guard around the model update because setSP1VolModel may call setValue, which
	 * would otherwise re-enter setConfig; the previous flag value is restored rather than cleared,
	 * so a caller that had already raised it stays protected.
	 */
	private void updateSpinnerModels() {
		FlsDevice dev = getDevice();
		F3xxConfig cfg = (F3xxConfig)dev.getConfig();
		boolean old = _setCfgDisabled;
		_setCfgDisabled = true;
		updateSpinnerModels(cfg);
		_setCfgDisabled = old;
	}
	
	/**
	 * Modes 1 to 4 put v1, v2 and hysteresis on flow bounds and digits; mode 5 puts v1 on volume
	 * bounds and the length on pulse-width bounds; mode 0 and other numbers leave every model as
	 * it was.
	 */
	private void updateSpinnerModels(F3xxConfig cfg) {
		Messages.f3xxConfigT.digOutModeT mode = (Messages.f3xxConfigT.digOutModeT)digOutMode.getSelectedItem();
		switch (mode.getNumber()) {
		case 1:
		case 2:
		case 3:
		case 4:
			setSP1FlowModel();
			setSP2FlowModel();
			setHystFlowModel();
			break;
		case 5:
			setSP1VolModel();
			setLenWidthModel();
			break;
		default:
			break;
		}
	}
	
	private void setSP1FlowModel() {
		SpinnerDigitsModel mdl = (SpinnerDigitsModel)v1Spin.getModel();
		mdl.setMinimum(F3xxConfig.FLOW_MIN);
		mdl.setMaximum(F3xxConfig.FLOW_MAX);
		mdl.setDigits(F3xxConfig.FLOW_DIGITS);
		DigitsSpinnerEditor e = (DigitsSpinnerEditor)v1Spin.getEditor();
		e.setDigits(F3xxConfig.FLOW_DIGITS);
	}
	
	private void setSP2FlowModel() {
		SpinnerDigitsModel mdl = (SpinnerDigitsModel)v2Spin.getModel();
		mdl.setMinimum(F3xxConfig.FLOW_MIN);
		mdl.setMaximum(F3xxConfig.FLOW_MAX);
		mdl.setDigits(F3xxConfig.FLOW_DIGITS);
		DigitsSpinnerEditor e = (DigitsSpinnerEditor)v2Spin.getEditor();
		e.setDigits(F3xxConfig.FLOW_DIGITS);
	}
	
	/**
	 * Only this setter moves the current value: a v1 left below VOL_MIN by a flow mode is raised
	 * to VOL_MIN when mode 5 is chosen, so the volume set point starts inside its range.
	 */
	private void setSP1VolModel() {
		SpinnerDigitsModel mdl = (SpinnerDigitsModel)v1Spin.getModel();
		mdl.setMinimum(F3xxConfig.VOL_MIN);
		mdl.setMaximum(F3xxConfig.VOL_MAX);
		mdl.setDigits(F3xxConfig.VOL_DIGITS);
		DigitsSpinnerEditor e = (DigitsSpinnerEditor)v1Spin.getEditor();
		e.setDigits(F3xxConfig.VOL_DIGITS);
		
		if ((Double)v1Spin.getValue() < F3xxConfig.VOL_MIN)
			v1Spin.setValue(F3xxConfig.VOL_MIN);
	}
	
	/**
	 * The step is PULSE_W_PREC, the same tolerance setConfig uses when comparing the length with
	 * the device value.
	 */
	private void setLenWidthModel() {
		SpinnerDigitsModel mdl = (SpinnerDigitsModel)lenSpin.getModel();
		mdl.setMinimum(F3xxConfig.PULSE_W_MIN);
		mdl.setMaximum(F3xxConfig.PULSE_W_MAX);
		// The pulse width moves in fixed PULSE_W_PREC steps with PULSE_W_FORMAT instead of a
		// digit count, so the setDigits calls used for the other spinners do not apply here.
		mdl.setStepSize(F3xxConfig.PULSE_W_PREC);
		DigitsSpinnerEditor e = (DigitsSpinnerEditor)lenSpin.getEditor();
		e.setFormat(F3xxConfig.PULSE_W_FORMAT);
	}
	
	private void setHystFlowModel() {
		SpinnerDigitsModel mdl = (SpinnerDigitsModel)hystSpin.getModel();
		mdl.setMinimum(F3xxConfig.FLOW_MIN);
		mdl.setMaximum(F3xxConfig.FLOW_MAX);
		mdl.setDigits(F3xxConfig.FLOW_DIGITS);
		DigitsSpinnerEditor e = (DigitsSpinnerEditor)hystSpin.getEditor();
		e.setDigits(F3xxConfig.FLOW_DIGITS);
	}
	
	@Override
	protected void updateLocale() {
		// Label texts depend on the mode: mode 5 uses v1Label for the volume and v2Label for the
		// width, modes 1 and 2 have a single set point, and the rest show maximum and minimum set
		// points; hystLabel keeps its text in mode 5, where it is hidden.
		digOutModeLabel.setText(it.renletec.f3xx.Messages.getString("DigitalOut.ModeText")); //$NON-NLS-1$
		Messages.f3xxConfigT.digOutModeT mode = (Messages.f3xxConfigT.digOutModeT)digOutMode.getSelectedItem();
		if (mode.getNumber() == 5) {
			v1Label.setText(it.renletec.f3xx.Messages.getString("DigitalOut.VolumeText"));
			v2Label.setText(it.renletec.f3xx.Messages.getString("DigitalOut.WidthText"));
		} else {
			if ((mode.getNumber() == 1) || (mode.getNumber() == 2))
				v1Label.setText(it.renletec.f3xx.Messages.getString("DigitalOut.SetPointText"));
			else
				v1Label.setText(it.renletec.f3xx.Messages.getString("DigitalOut.SetPointMaxText"));
			v2Label.setText(it.renletec.f3xx.Messages.getString("DigitalOut.SetPointMinText"));
			hystLabel.setText(it.renletec.f3xx.Messages.getString("DigitalOut.HysteresisText"));
		}
		
		updateUnits();
	}
	
	/**
	 * The length unit is set on every call; in mode 5 only v1's unit is set to the volume unit,
	 * since the second row then shows panel_len with its own label, and in the other modes the
	 * flow unit goes to all three flow spinners.
	 */
	protected void updateUnits() {
		Messages.f3xxConfigT.digOutModeT mode = (Messages.f3xxConfigT.digOutModeT)digOutMode.getSelectedItem();
		lenUnitLabel.setText(it.renletec.f3xx.Messages.getString("TimeUnit.s"));
		if (mode.getNumber() == 5) {
			if (volUnit != null) {
				String vol = it.renletec.f3xx.Messages.getString("TotUnit."+volUnit.name()); //$NON-NLS-1$
				v1UnitLabel.setText(vol);
			}
		} else
			if (flowUnit != null) {
				String flow = it.renletec.f3xx.Messages.getString("FlowUnit."+flowUnit.name()); //$NON-NLS-1$
				v1UnitLabel.setText(flow);
				v2UnitLabel.setText(flow);
				hystUnitLabel.setText(flow);
			}
	}

	@Override
	protected void updateValues(FlsDevice d) {
		// Nothing to show without a device or before its config has arrived; the controls keep
		// their current values.
		if (d == null)
			return;
		FlsDevice dev = d;
		F3xxConfig cfg = (F3xxConfig)dev.getConfig();
		if (!cfg.configReceived())
			return;
		
		// The guard covers the whole reload, so the combo's action listener and the spinner
		// listeners only refresh controls instead of marking values.
		_setCfgDisabled = true;
		
		// Mode is set first so that updateSpinnerValues later ranges the spinners for the device's
		// mode.
		digOutMode.setSelectedItem(cfg.getDigitalOutMode());
		
		// Pending edits to the five fields are dropped, so the device values now shown are not
		// hidden by older unsent changes.
		cfg.clearNewFieldValue(F3xxDataField.DIGITAL_OUT_MODE);
		cfg.clearNewFieldValue(F3xxDataField.DOUT_SP1);
		cfg.clearNewFieldValue(F3xxDataField.DOUT_SP2);
		cfg.clearNewFieldValue(F3xxDataField.DOUT_HYST);
		cfg.clearNewFieldValue(F3xxDataField.DOUT_LEN);
		
		updateSpinnerValues();
		_setCfgDisabled = false;
	}
	
	/**
	 * Values are written first, then the units are cached, then the models are re-ranged for the
	 * mode, which can still raise v1 to VOL_MIN in mode 5.
	 */
	private void updateSpinnerValues() {
		FlsDevice dev = getDevice();
		F3xxConfig cfg = (F3xxConfig)dev.getConfig();
		
		v1Spin.setValue(cfg.getDigitalOutSP1());
		v2Spin.setValue(cfg.getDigitalOutSP2());
		hystSpin.setValue(cfg.getDigitalOutHyst());
		lenSpin.setValue(cfg.getDigitalOutLen());
		
		flowUnit = cfg.getFlowUnit();
		volUnit = cfg.getTotUnit();
		
		updateSpinnerModels(cfg);
	}
	
	@Override
	protected void applyConfig() {
		// Nothing is sent when setConfig refuses (guard raised or invalid data) or when no field
		// differs from the device; controls are refreshed in every case.
		FlsDevice dev = getDevice();
		F3xxConfig cfg = (F3xxConfig)dev.getConfig();
		if (setConfig()) {
			if (cfg.isConfigDirty())
				cfg.downloadToDevice();
		}
		updateControls();
	}
	
	/**
	 * Returns true whenever the data is valid, even if no field changed; false means the guard was
	 * raised or checkData rejected the values.
	 */
	protected boolean setConfig() {
		if (_setCfgDisabled)
			return false;
		
		FlsDevice dev = getDevice();
		F3xxConfig cfg = (F3xxConfig)dev.getConfig();
		
		Messages.f3xxConfigT.digOutModeT mode = (Messages.f3xxConfigT.digOutModeT)digOutMode.getSelectedItem();
		
		if (!checkData())
			return false;

		// Fields are marked only when they differ from the device value, so isConfigDirty reflects
		// real edits; earlier edits are dropped first, so one set back is not sent.
		cfg.clearNewFieldValue(F3xxDataField.DIGITAL_OUT_MODE);
		cfg.clearNewFieldValue(F3xxDataField.DOUT_SP1);
		cfg.clearNewFieldValue(F3xxDataField.DOUT_SP2);
		cfg.clearNewFieldValue(F3xxDataField.DOUT_HYST);
		cfg.clearNewFieldValue(F3xxDataField.DOUT_LEN);
		// Compared by number so that picking the device's own mode again leaves DIGITAL_OUT_MODE
		// unmarked.
		if (mode.getNumber() != cfg.getDigitalOutMode().getNumber())
			cfg.setNewFieldValue(F3xxDataField.DIGITAL_OUT_MODE, mode);
		
		double v;
		double p;
		// Only the fields of the selected mode are marked: SP1 and hysteresis for 1 and 2, SP1,
		// SP2 and hysteresis for 3 and 4, SP1 and length for 5; fields of hidden rows stay
		// cleared, so their spinner values are not sent.
		switch (mode.getNumber()) {
		case 1:
		case 2:
			v = (Double)v1Spin.getValue();
			// The tolerance is derived from the flow digit count; only a nonzero Rounding.compare
			// result against the device value marks the field.
			p = Rounding.digitsToPrecision(v, F3xxConfig.FLOW_DIGITS);
			if (Rounding.compare(cfg.getDigitalOutSP1(), v, p) != 0)
				cfg.setNewFieldValue(F3xxDataField.DOUT_SP1, v);
			v = (Double)hystSpin.getValue();
			p = Rounding.digitsToPrecision(v, F3xxConfig.FLOW_DIGITS);
			if (Rounding.compare(cfg.getDigitalOutHyst(), v, p) != 0)
				cfg.setNewFieldValue(F3xxDataField.DOUT_HYST, v);
			break;
		case 3:
		case 4:
			v = (Double)v1Spin.getValue();
			p = Rounding.digitsToPrecision(v, F3xxConfig.FLOW_DIGITS);
			if (Rounding.compare(cfg.getDigitalOutSP1(), v, p) != 0)
				cfg.setNewFieldValue(F3xxDataField.DOUT_SP1, v);
			v = (Double)v2Spin.getValue();
			p = Rounding.digitsToPrecision(v, F3xxConfig.FLOW_DIGITS);
			if (Rounding.compare(cfg.getDigitalOutSP2(), v, p) != 0)
				cfg.setNewFieldValue(F3xxDataField.DOUT_SP2, v);
			v = (Double)hystSpin.getValue();
			p = Rounding.digitsToPrecision(v, F3xxConfig.FLOW_DIGITS);
			if (Rounding.compare(cfg.getDigitalOutHyst(), v, p) != 0)
				cfg.setNewFieldValue(F3xxDataField.DOUT_HYST, v);
			break;
		case 5:
			v = (Double)v1Spin.getValue();
			// In mode 5 v1 holds a volume, so the tolerance comes from VOL_DIGITS instead of
			// FLOW_DIGITS.
			p = Rounding.digitsToPrecision(v, F3xxConfig.VOL_DIGITS);
			if (Rounding.compare(cfg.getDigitalOutSP1(), v, p) != 0)
				cfg.setNewFieldValue(F3xxDataField.DOUT_SP1, v);
			v = (Double)lenSpin.getValue();
			// The length is compared with the fixed PULSE_W_PREC tolerance rather than one derived
			// from digits.
			if (Rounding.compare(cfg.getDigitalOutLen(), v, F3xxConfig.PULSE_W_PREC.doubleValue()) != 0)
				cfg.setNewFieldValue(F3xxDataField.DOUT_LEN, v);
			break;
		default:
			break;
		}

		return true;
	}
	
	/**
	 * One constant per rule checked in checkFields; NONE means every rule of the current mode
	 * holds.
	 */
	enum FieldErrors {
		NONE, HYST1, HYST2, HYST3, VAL1, VOL
	}
	
	/**
	 * Rules are checked in order and the first failure is returned. Mode 1 needs hyst <= FLOW_MAX
	 * - v1 (if FLOW_MAX were 100, v1 = 90 allows hyst up to 10). Mode 2 needs hyst <= v1 -
	 * FLOW_MIN. Modes 3 and 4 need v1 > v2 strictly, then hyst <= (v1 - v2) / 2: v1 = 10, v2 = 4
	 * allows hyst 3, while 3.5 gives HYST3 and v1 = v2 gives VAL1. Mode 5 needs a length of at
	 * least 0.0001; mode 0 always passes.
	 */
	private FieldErrors checkFields() {
		Messages.f3xxConfigT.digOutModeT mode = (Messages.f3xxConfigT.digOutModeT)digOutMode.getSelectedItem();
		switch (mode.getNumber()) {
		case 1:
			if ((Double)hystSpin.getValue() > F3xxConfig.FLOW_MAX - (Double)v1Spin.getValue())
				return FieldErrors.HYST1;
			break;
		case 2:
			if ((Double)hystSpin.getValue() > (Double)v1Spin.getValue() - F3xxConfig.FLOW_MIN)
				return FieldErrors.HYST2;
			break;
		case 3:
		case 4:
			if ((Double)v1Spin.getValue() <= (Double)v2Spin.getValue())
				return FieldErrors.VAL1;
			if ((Double)hystSpin.getValue() > ((Double)v1Spin.getValue() - (Double)v2Spin.getValue()) /2)
				return FieldErrors.HYST3;
			break;
		case 5:
			if ((Double)lenSpin.getValue() < 0.0001)
				return FieldErrors.VOL;
			break;
		default:
			break;
		}
		return FieldErrors.NONE;
	}
	
	@Override
	public boolean checkData() {
		final DigitalOut panel = this;
		boolean res = false;
		switch (checkFields()) {
		case HYST1:
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {	
					JOptionPane.showMessageDialog(panel, it.renletec.f3xx.Messages.getString("DigitalOut.HystErr1"), it.renletec.f3xx.Messages.getString("DigitalOut.DataError"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
				}
			});
			break;
		case HYST2:
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {	
					JOptionPane.showMessageDialog(panel, it.renletec.f3xx.Messages.getString("DigitalOut.HystErr2"), it.renletec.f3xx.Messages.getString("DigitalOut.DataError"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
				}
			});
			break;
		case HYST3:
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {	
					JOptionPane.showMessageDialog(panel, it.renletec.f3xx.Messages.getString("DigitalOut.HystErr3"), it.renletec.f3xx.Messages.getString("DigitalOut.DataError"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
				}
			});
			break;
		case VAL1:
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {	
					JOptionPane.showMessageDialog(panel, it.renletec.f3xx.Messages.getString("DigitalOut.ValErr1"), it.renletec.f3xx.Messages.getString("DigitalOut.DataError"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
				}
			});
			break;
		case VOL:
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {	
					// The unit name is read when the dialog runs, so it shows the volume unit
					// cached at that moment.
					JOptionPane.showMessageDialog(panel, String.format(it.renletec.f3xx.Messages.getString("DigitalOut.VolErr"),it.renletec.f3xx.Messages.getString("TotUnit."+volUnit.name())), it.renletec.f3xx.Messages.getString("DigitalOut.DataError"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
				}
			});
			break;
		case NONE:
			res = true;
			break;
		}
		return res;
	}

	@Override
	protected void implUpdateControls() {
		// Labels are refreshed first so their texts match the mode now selected before rows are
		// shown or hidden.
		boolean ro = isReadOnly();
		updateLocale();
		digOutMode.setEnabled(!ro);
		v1Spin.setEnabled(!ro);
		v2Spin.setEnabled(!ro);
		lenSpin.setEnabled(!ro);
		hystSpin.setEnabled(!ro);

		// Mode 0 shows only the mode row, modes 1 and 2 add set point and hysteresis, modes 3 and
		// 4 add the second set point, and mode 5 shows v1 and the length row; there is no default
		// case, so any other number keeps the previous visibility.
		switch (((Messages.f3xxConfigT.digOutModeT)digOutMode.getSelectedItem()).getNumber()) {
		case 0:
			v1Label.setVisible(false);
			panel_1.setVisible(false);
			v2Label.setVisible(false);
			panel_sp2.setVisible(false);
			panel_len.setVisible(false);
			hystLabel.setVisible(false);
			panel_3.setVisible(false);
			break;
		case 1:
		case 2:
			v1Label.setVisible(true);
			panel_1.setVisible(true);
			v2Label.setVisible(false);
			panel_sp2.setVisible(false);
			panel_len.setVisible(false);
			hystLabel.setVisible(true);
			panel_3.setVisible(true);
			break;
		case 3:
		case 4:
			v1Label.setVisible(true);
			panel_1.setVisible(true);
			v2Label.setVisible(true);
			panel_sp2.setVisible(true);
			panel_len.setVisible(false);
			hystLabel.setVisible(true);
			panel_3.setVisible(true);
			break;
		case 5:
			v1Label.setVisible(true);
			panel_1.setVisible(true);
			v2Label.setVisible(true);
			panel_sp2.setVisible(false);
			panel_len.setVisible(true);
			hystLabel.setVisible(false);
			panel_3.setVisible(false);
			break;
		}
		
		// Read before the first recolouring below, so the stored colours are the look-and-feel
		// defaults and never red.
		if (v1DefSpinFg == null)
			v1DefSpinFg = getSpinnerColor(v1Spin);
		if (v2DefSpinFg == null)
			v2DefSpinFg = getSpinnerColor(v2Spin);
		if (hystDefSpinFg == null)
			hystDefSpinFg = getSpinnerColor(hystSpin);

		// Each case also sets the spinners it does not mark back to their defaults, so a value
		// that becomes valid again stops showing red.
		switch (checkFields()) {
		case HYST1:
		case HYST2:
		case HYST3:
			setSpinnerColor(v1Spin, v1DefSpinFg);
			setSpinnerColor(v2Spin, v2DefSpinFg);
			setSpinnerColor(hystSpin, Color.RED);
			break;
		case VAL1:
			setSpinnerColor(v1Spin, Color.RED);
			setSpinnerColor(v2Spin, Color.RED);
			setSpinnerColor(hystSpin, hystDefSpinFg);
			break;
		case VOL:
			setSpinnerColor(v1Spin, Color.RED);
			setSpinnerColor(v2Spin, v2DefSpinFg);
			setSpinnerColor(hystSpin, hystDefSpinFg);
			break;
		case NONE:
			setSpinnerColor(v1Spin, v1DefSpinFg);
			setSpinnerColor(v2Spin, v2DefSpinFg);
			setSpinnerColor(hystSpin, hystDefSpinFg);
			break;
		}
	}
	
	/**
	 * Casts to JSpinner.DefaultEditor, which the DigitsSpinnerEditor instances set in init must
	 * extend; only the editor's text field changes colour.
	 */
	private void setSpinnerColor(JSpinner spinner, Color c) {
		JSpinner.DefaultEditor ed = (JSpinner.DefaultEditor) spinner.getEditor();
		JFormattedTextField tf = ed.getTextField();
		tf.setForeground(c);
	}
	
	/**
	 * Same cast as setSpinnerColor; returns the text field's current foreground, used once per
	 * spinner as its default.
	 */
	private Color getSpinnerColor(JSpinner spinner) {
		JSpinner.DefaultEditor ed = (JSpinner.DefaultEditor) spinner.getEditor();
		JFormattedTextField tf = ed.getTextField();
		return tf.getForeground();
	}
}
