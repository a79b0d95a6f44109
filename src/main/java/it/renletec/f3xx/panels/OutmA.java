/*
 * Edits two flow values of an F3xxConfig, flow4ma and flow20ma, shown with the config's flow unit.
 * updateValues copies the config into two spinners with _setCfgDisabled raised, so the resulting
 * change events stage nothing. A user edit then narrows the spinner bounds to keep flow4ma below
 * flow20ma and stages the changed fields as new values. applyConfig stages them again and
 * downloads the config when it is dirty. In Rass CLIENT mode the panel is made read-only and its
 * spinners are disabled.
 */
package it.renletec.f3xx.panels;

import flssvc.Messages;

import it.renletec.f3xx.F3xxConfig;
import it.renletec.f3xx.F3xxDataField;
import it.renletec.f3xx.components.ControlUtilities;
import it.renletec.f3xx.components.DigitsSpinnerEditor;
import it.renletec.f3xx.components.SpinnerDigitsModel;
import it.renletec.fls.FlsDevice;
import it.renletec.fls.FlsDriver;
import it.renletec.fls.Rounding;
import it.renletec.fls.rass.Rass;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class OutmA extends DataPanel {

	private static final long serialVersionUID = -2749675851194709039L;

	/**
	 * Null until the first updateValues with a received config; until then updateFlowUnit leaves
	 * the unit labels unchanged.
	 */
	private Messages.flowUnitT flowUnit = null;
	private Component[] sizeGroup_2;

	private JLabel flow4mALabel;
	private JLabel flow20mALabel;
	private boolean _setCfgDisabled = false; // setting spinner values will
												// trigger stateChanged
	private JPanel panel_1;
	private JPanel panel_2;
	private JSpinner flow4mASpin;
	private JSpinner flow20mASpin;
	private JLabel flow4mAScaleText;
	private JLabel flow20mAScaleText;
	private JLabel adjScaleLabel;

	public OutmA() {
		this(null);
	}

	public OutmA(FlsDevice dev) {
		super(dev);
	}

	@Override
	protected void init(JPanel panel) {

		panel.setLayout(new BoxLayout(panel,
				BoxLayout.Y_AXIS));

		JPanel gridPanel = new JPanel();
		GridBagLayout gbl_panel_1 = new GridBagLayout();
		gbl_panel_1.columnWidths = new int[] { 200, 120 };
		// Eight rows of 28 pixels; only rows 0 to 2 hold components, and rows 3 and 7 share the
		// spare height in a 1:3 split.
		gbl_panel_1.rowHeights = new int[] { 28, 28, 28, 28, 28, 28, 28, 28 };
		gbl_panel_1.columnWeights = new double[] { 0.0, 1.0 };
		gbl_panel_1.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.25, 0.0, 0.0,
				0.0, 0.75 };
		gridPanel.setLayout(gbl_panel_1);
		panel.add(gridPanel);

		adjScaleLabel = new JLabel();
		GridBagConstraints gbc_adjScaleLabel = new GridBagConstraints();
		gbc_adjScaleLabel.gridwidth = 2;
		gbc_adjScaleLabel.insets = new Insets(0, 0, 5, 0);
		gbc_adjScaleLabel.gridx = 0;
		gbc_adjScaleLabel.gridy = 0;
		gridPanel.add(adjScaleLabel, gbc_adjScaleLabel);

		flow4mALabel = new JLabel();
		GridBagConstraints gbc_fullScale4mALabel = new GridBagConstraints();
		gbc_fullScale4mALabel.anchor = GridBagConstraints.WEST;
		gbc_fullScale4mALabel.insets = new Insets(0, 0, 5, 5);
		gbc_fullScale4mALabel.gridx = 0;
		gbc_fullScale4mALabel.gridy = 1;
		gridPanel.add(flow4mALabel, gbc_fullScale4mALabel);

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
		gridPanel.add(panel_1, gbc_panel_1);

		flow4mASpin = new JSpinner();
		flow4mASpin.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Programmatic loads, and events before the config arrives, only refresh the
				// controls; a user edit first re-bounds both spinners, then stages the values.
				if (!_setCfgDisabled && configReceived()) {
					updateSpinnerModels();
					setConfig();
				}
				updateControls();
			}
		});
		flow4mASpin.setModel(new SpinnerDigitsModel(F3xxConfig.FLOW_MIN,
				F3xxConfig.FLOW_MIN, F3xxConfig.FLOW_MAX, F3xxConfig.FLOW_DIGITS));
		flow4mASpin.setEditor(new DigitsSpinnerEditor(flow4mASpin, F3xxConfig.FLOW_DIGITS));
		flow4mASpin.setEnabled(true);
		panel_1.add(flow4mASpin);

		flow4mAScaleText = new JLabel();
		panel_1.add(flow4mAScaleText);

		flow20mALabel = new JLabel();
		GridBagConstraints gbc_fullScale20mALabel = new GridBagConstraints();
		gbc_fullScale20mALabel.anchor = GridBagConstraints.WEST;
		gbc_fullScale20mALabel.insets = new Insets(0, 0, 5, 5);
		gbc_fullScale20mALabel.gridx = 0;
		gbc_fullScale20mALabel.gridy = 2;
		gridPanel.add(flow20mALabel, gbc_fullScale20mALabel);

		panel_2 = new JPanel();
		FlowLayout flowLayout_1 = (FlowLayout) panel_2.getLayout();
		flowLayout_1.setAlignOnBaseline(true);
		flowLayout_1.setAlignment(FlowLayout.LEFT);
		flowLayout_1.setVgap(0);
		GridBagConstraints gbc_panel_2 = new GridBagConstraints();
		gbc_panel_2.insets = new Insets(0, 0, 5, 0);
		gbc_panel_2.fill = GridBagConstraints.BOTH;
		gbc_panel_2.gridx = 1;
		gbc_panel_2.gridy = 2;
		gridPanel.add(panel_2, gbc_panel_2);

		flow20mASpin = new JSpinner();
		flow20mASpin.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (!_setCfgDisabled && configReceived()) {
					updateSpinnerModels();
					setConfig();
				}
				updateControls();
			}
		});
		flow20mASpin.setModel(new SpinnerDigitsModel(F3xxConfig.FLOW_MIN,
				F3xxConfig.FLOW_MIN, F3xxConfig.FLOW_MAX, F3xxConfig.FLOW_DIGITS));
		flow20mASpin.setEnabled(true);
		flow20mASpin.setEditor(new DigitsSpinnerEditor(flow20mASpin, F3xxConfig.FLOW_DIGITS));
		panel_2.add(flow20mASpin);

		flow20mAScaleText = new JLabel();
		panel_2.add(flow20mAScaleText);

		sizeGroup_2 = new Component[] { flow4mASpin, flow20mASpin };

		ControlUtilities.registerAutoAlignEvent(sizeGroup_2);

		// In Rass CLIENT mode the panel is set read-only, which implUpdateControls turns into
		// disabled spinners.
		if (FlsDriver.getInstance().getRass().getMode() == Rass.RassMode.CLIENT) {
			setReadOnly(true);
			setOptions(25);
		}

	}

	private void updateSpinnerModels() {
		FlsDevice dev = getDevice();
		F3xxConfig cfg = (F3xxConfig) dev.getConfig();
		updateSpinnerModels(cfg);
	}

	/**
	 * The 4 mA spinner's maximum becomes the 20 mA value less digitsToPrecision of it, and the 20
	 * mA spinner's minimum becomes the 4 mA value plus digitsToPrecision of it, so neither can
	 * reach the other. If that precision is 0.1, values 10.0 and 50.0 bound the 4 mA spinner at
	 * 49.9 and the 20 mA spinner at 10.1.
	 */
	private void updateSpinnerModels(F3xxConfig cfg) {
		Double v4 = (Double) flow4mASpin.getValue();
		Double v20 = (Double) flow20mASpin.getValue();

		SpinnerDigitsModel dMdl = (SpinnerDigitsModel) flow4mASpin.getModel();
		dMdl.setMaximum(v20
				- Rounding.digitsToPrecision(v20, F3xxConfig.FLOW_DIGITS));

		dMdl = (SpinnerDigitsModel) flow20mASpin.getModel();
		dMdl.setMinimum(v4
				+ Rounding.digitsToPrecision(v4, F3xxConfig.FLOW_DIGITS));
	}

	@Override
	protected void updateLocale() {
		adjScaleLabel.setText(it.renletec.f3xx.Messages
				.getString("OutmA.AdjustScaleText"));
		flow4mALabel.setText(it.renletec.f3xx.Messages
				.getString("OutmA.4maFlowText"));
		flow20mALabel.setText(it.renletec.f3xx.Messages
				.getString("OutmA.20maFlowText"));
		// Also re-reads the unit text, so a locale change relabels the unit.
		updateFlowUnit();
	}

	@Override
	protected void updateValues(FlsDevice d) {
		// Returns without touching the spinners when there is no device or the config has not been
		// received yet.
		if (d == null) {
			return;
		}
		FlsDevice dev = d;
		F3xxConfig cfg = (F3xxConfig) dev.getConfig();
		if (!cfg.configReceived()) {
			return;
		}
		_setCfgDisabled = true;
		// Any staged flow4ma and flow20ma edits are discarded, so the spinners show the device
		// values.
		cfg.clearNewFieldValue(F3xxDataField.FLOW4MA);
		cfg.clearNewFieldValue(F3xxDataField.FLOW20MA);
		// These setValue calls fire the change listeners; with _setCfgDisabled raised, the
		// listeners only refresh controls and setConfig stages nothing.
		flow4mASpin.setValue(cfg.getFlow4ma());
		flow20mASpin.setValue(cfg.getFlow20ma());
		// Bounds are recomputed after both values are in place, so each bound reflects the other
		// spinner's loaded value.
		updateSpinnerModels(cfg);
		flowUnit = cfg.getFlowUnit();
		updateFlowUnit();
		_setCfgDisabled = false;
	}

	@Override
	protected void applyConfig() {
		FlsDevice dev = getDevice();
		F3xxConfig cfg = (F3xxConfig) dev.getConfig();
		// setConfig returns false only while values are loading; downloadToDevice runs only when
		// the config also reports itself dirty.
		if (setConfig() && cfg.isConfigDirty()) {
			cfg.downloadToDevice();
		}
		updateControls();
	}

	/**
	 * Stages only fields that differ from the device config, and drops an edit set back to the
	 * device value; returns false while values are being loaded.
	 */
	protected boolean setConfig() {
		if (_setCfgDisabled) {
			return false;
		}
		FlsDevice dev = getDevice();
		F3xxConfig cfg = (F3xxConfig) dev.getConfig();
		// Compares exactly with !=, so any difference, even in the last digit, stages the
		// spinner's Double as the new field value.
		if (((Double) flow4mASpin.getValue()).doubleValue() != cfg.getFlow4ma()) {
			cfg.setNewFieldValue(F3xxDataField.FLOW4MA, flow4mASpin.getValue());
		} else {
			cfg.clearNewFieldValue(F3xxDataField.FLOW4MA);
		}
		if (((Double) flow20mASpin.getValue()).doubleValue() != cfg
				.getFlow20ma()) {
			cfg.setNewFieldValue(F3xxDataField.FLOW20MA,
					flow20mASpin.getValue());
		} else {
			cfg.clearNewFieldValue(F3xxDataField.FLOW20MA);
		}
		return true;
	}

	private void updateFlowUnit() {
		if (flowUnit == null) {
			return;
		}
		// The unit text comes from the key FlowUnit plus the enum constant name (a constant named
		// X reads FlowUnit.X) and is shown after both spinners.
		String flow = it.renletec.f3xx.Messages.getString("FlowUnit."
				+ flowUnit.name());
		flow4mAScaleText.setText(flow);
		flow20mAScaleText.setText(flow);
	}

	@Override
	protected void implUpdateControls() {
		// Enabling follows only the read-only flag; it does not check whether a config has been
		// received.
		boolean ro = isReadOnly();
		flow4mASpin.setEnabled(!ro);
		flow20mASpin.setEnabled(!ro);
	}

}
