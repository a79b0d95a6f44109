/*
 * A Swing panel that shows and edits an F330 device's sensor settings: sensor type, pipe material,
 * nominal diameter, custom internal diameter and pulses per liter. init builds a sensor-type combo
 * above a CardLayout panel, and implUpdateControls picks the card from the selected sensor type
 * number. updateValues loads the device config into the controls while _setCfgDisabled is set, so
 * the listeners fired by that loading stage nothing. User edits go through setConfig, which stages
 * only the changed fields in F330Config. applyConfig downloads them to the device when the config
 * is dirty.
 */
package it.renletec.f330;

import flssvc.Messages.f3xxConfigT.sensorTypeT;

import it.renletec.f3xx.F3xxConfig;
import it.renletec.f3xx.F3xxDataField;
import it.renletec.f3xx.components.ControlUtilities;
import it.renletec.f3xx.components.DigitsSpinnerEditor;
import it.renletec.f3xx.components.EnumListCellRenderer;
import it.renletec.f3xx.components.SpinnerDigitsModel;
import it.renletec.f3xx.panels.DataPanel;
import it.renletec.fls.Diameter;
import it.renletec.fls.FlsDevice;
import it.renletec.fls.FlsDriver;
import it.renletec.fls.PipeType;
import it.renletec.fls.Rounding;
import it.renletec.fls.rass.Rass;

import java.awt.CardLayout;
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

public class F330Settings extends DataPanel {

    private static final long serialVersionUID = 2002687327612778319L;

    /**
     * These strings key the three cards in cardPanel's CardLayout, and implUpdateControls shows
     * cards by the same names, so the add and show calls must use identical strings.
     */
    protected static final String F300_CARD_NAME  = "F300";
    protected static final String EMPTY_CARD_NAME = "EMPTY";
    protected static final String OTHER_CARD_NAME = "OTHER";

    private JLabel materialLabel;
    private JLabel diamLabel;
    private JLabel intDiamLabel;

    private JComboBox<PipeType>                 materialCombo;
    private JComboBox<Diameter>                 diamCombo;
    private JSpinner                            intDiamSpin;
    /**
     * While true, setConfig returns false at once. updateValues sets it around filling the
     * controls, so the listener events fired by setSelectedItem and setValue do not stage the
     * device's own values as edits.
     */
    private boolean _setCfgDisabled = false;
    /**
     * Passed as one group to ControlUtilities.registerAutoAlignEvent; it holds every editor of the
     * panel except the labels.
     */
    private Component[] sizeGroup;
    private JPanel f300SensorPanel;
    private JPanel panel_1;
    private JPanel cardPanel;
    private JLabel label;

    private JComboBox<sensorTypeT> sensorCombo;
    private JPanel otherSensorPanel;
    private JLabel pplLabel;
    private JSpinner pplSpin;
    private JPanel emptySensorPanel;

    public F330Settings() {
        this(null);
    }

    public F330Settings(FlsDevice dev) {
        super(dev);
    }

    @Override
    protected void init(JPanel panel) {
        // The anonymous listeners below use this captured device, not whatever getDevice returns
        // when they later fire.
        final FlsDevice dev = getDevice();

        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        this.panel_1 = new JPanel();
        panel.add(this.panel_1);
        GridBagLayout gbl_panel_1 = new GridBagLayout();
        // Column 0 is the 200-pixel label column, and column 1 takes the extra width. Row 1 has
        // weight 1.0, so the card row takes the vertical slack.
        gbl_panel_1.columnWidths = new int[]{200, 120};
        gbl_panel_1.rowHeights = new int[]{28, 0};
        gbl_panel_1.columnWeights = new double[]{0.0, 1.0};
        gbl_panel_1.rowWeights = new double[]{0.0, 1.0};
        this.panel_1.setLayout(gbl_panel_1);

        this.label = new JLabel();
        this.label.setText("Sensor Type ");
        this.label.setEnabled(true);
        GridBagConstraints gbc_label = new GridBagConstraints();
        gbc_label.anchor = GridBagConstraints.WEST;
        gbc_label.insets = new Insets(0, 0, 5, 5);
        gbc_label.gridx = 0;
        gbc_label.gridy = 0;
        this.panel_1.add(this.label, gbc_label);

        this.sensorCombo = new JComboBox<>();
        // The model lists every sensorTypeT constant. The combo starts disabled until
        // implUpdateControls enables it for a manageable device.
        this.sensorCombo.setModel(new DefaultComboBoxModel<>(sensorTypeT.values()));
        this.sensorCombo.setRenderer(new EnumListCellRenderer<>("SensorType"));
        this.sensorCombo.setEnabled(false);
        GridBagConstraints gbc_sensorCombo = new GridBagConstraints();
        gbc_sensorCombo.anchor = GridBagConstraints.WEST;
        gbc_sensorCombo.insets = new Insets(0, 0, 5, 0);
        gbc_sensorCombo.gridx = 1;
        gbc_sensorCombo.gridy = 0;
        this.panel_1.add(this.sensorCombo, gbc_sensorCombo);

        this.cardPanel = new JPanel();
        GridBagConstraints gbc_cardPanel = new GridBagConstraints();
        gbc_cardPanel.anchor = GridBagConstraints.WEST;
        gbc_cardPanel.fill = GridBagConstraints.VERTICAL;
        gbc_cardPanel.gridwidth = 2;
        gbc_cardPanel.gridx = 0;
        gbc_cardPanel.gridy = 1;
        this.panel_1.add(this.cardPanel, gbc_cardPanel);
        // Only one card shows at a time. F300, the first card added, stays visible until
        // implUpdateControls shows another.
        this.cardPanel.setLayout(new CardLayout(0, 0));

        f300SensorPanel = new JPanel();
        this.cardPanel.add(f300SensorPanel, F300_CARD_NAME);
        GridBagLayout gbl_f300SensorPanel = new GridBagLayout();
        gbl_f300SensorPanel.columnWidths = new int[]{200, 120};
        gbl_f300SensorPanel.rowHeights = new int[]{28, 28, 28, 0};
        gbl_f300SensorPanel.columnWeights = new double[]{0.0, 0.0};
        gbl_f300SensorPanel.rowWeights = new double[]{0.0, 0.0, 0.0, 1.0};
        f300SensorPanel.setLayout(gbl_f300SensorPanel);

        materialLabel = new JLabel();
        GridBagConstraints gbc_materialLabel = new GridBagConstraints();
        gbc_materialLabel.anchor = GridBagConstraints.WEST;
        gbc_materialLabel.insets = new Insets(0, 0, 5, 5);
        gbc_materialLabel.gridx = 0;
        gbc_materialLabel.gridy = 0;
        f300SensorPanel.add(materialLabel, gbc_materialLabel);

        materialCombo = new JComboBox<>();
        materialCombo.setModel(new DefaultComboBoxModel<>(PipeType.values()));
        materialCombo.setRenderer(new EnumListCellRenderer<>("PipeType"));
        materialCombo.setEnabled(false);
        GridBagConstraints gbc_materialCombo = new GridBagConstraints();
        gbc_materialCombo.insets = new Insets(0, 0, 5, 0);
        gbc_materialCombo.anchor = GridBagConstraints.WEST;
        gbc_materialCombo.gridx = 1;
        gbc_materialCombo.gridy = 0;
        f300SensorPanel.add(materialCombo, gbc_materialCombo);

        diamLabel = new JLabel();
        GridBagConstraints gbc_diamLabel = new GridBagConstraints();
        gbc_diamLabel.anchor = GridBagConstraints.WEST;
        gbc_diamLabel.insets = new Insets(0, 0, 5, 5);
        gbc_diamLabel.gridx = 0;
        gbc_diamLabel.gridy = 1;
        f300SensorPanel.add(diamLabel, gbc_diamLabel);

        diamCombo = new JComboBox<>();
        // The combo starts with no items; the material listener fills it from
        // F330Diameters.fromPipe.
        diamCombo.setRenderer(new DiamRenderer());
        diamCombo.setEnabled(false);
        GridBagConstraints gbc_diamCombo = new GridBagConstraints();
        gbc_diamCombo.anchor = GridBagConstraints.WEST;
        gbc_diamCombo.insets = new Insets(0, 0, 5, 0);
        gbc_diamCombo.gridx = 1;
        gbc_diamCombo.gridy = 1;
        f300SensorPanel.add(diamCombo, gbc_diamCombo);

        intDiamLabel = new JLabel();
        GridBagConstraints gbc_intDiamLabel = new GridBagConstraints();
        gbc_intDiamLabel.anchor = GridBagConstraints.WEST;
        gbc_intDiamLabel.insets = new Insets(0, 0, 5, 5);
        gbc_intDiamLabel.gridx = 0;
        gbc_intDiamLabel.gridy = 2;
        f300SensorPanel.add(intDiamLabel, gbc_intDiamLabel);

        intDiamSpin = new JSpinner();
        // The spinner starts at DN_MIN, is bounded by DN_MIN and DN_MAX, and steps by DN_PREC.
        // setConfig casts its value to Integer, so the model has to keep producing Integer values.
        intDiamSpin.setModel(new SpinnerNumberModel(Diameter.DN_MIN, Diameter.DN_MIN, Diameter.DN_MAX, Diameter.DN_PREC));
        GridBagConstraints gbc_intDiamSpin = new GridBagConstraints();
        gbc_intDiamSpin.anchor = GridBagConstraints.WEST;
        gbc_intDiamSpin.insets = new Insets(0, 0, 5, 0);
        gbc_intDiamSpin.gridx = 1;
        gbc_intDiamSpin.gridy = 2;
        f300SensorPanel.add(intDiamSpin, gbc_intDiamSpin);

        otherSensorPanel = new JPanel();
        this.cardPanel.add(otherSensorPanel, OTHER_CARD_NAME);
        GridBagLayout gbl_otherSensorPanel = new GridBagLayout();
        gbl_otherSensorPanel.columnWidths = new int[]{200, 120, 0};
        gbl_otherSensorPanel.rowHeights = new int[]{28, 0, 0};
        gbl_otherSensorPanel.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
        gbl_otherSensorPanel.rowWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
        otherSensorPanel.setLayout(gbl_otherSensorPanel);

        pplLabel = new JLabel();
        GridBagConstraints gbc_pplLabel = new GridBagConstraints();
        gbc_pplLabel.anchor = GridBagConstraints.WEST;
        gbc_pplLabel.insets = new Insets(0, 0, 5, 5);
        gbc_pplLabel.gridx = 0;
        gbc_pplLabel.gridy = 0;
        otherSensorPanel.add(pplLabel, gbc_pplLabel);

        pplSpin = new JSpinner();
        // The spinner starts at PPL_MIN and shows PPL_DIGITS decimals through the matching editor.
        // setConfig casts its value to Double.
        pplSpin.setModel(new SpinnerDigitsModel(F3xxConfig.PPL_MIN.doubleValue(), F3xxConfig.PPL_MIN.doubleValue(), F3xxConfig.PPL_MAX.doubleValue(), F3xxConfig.PPL_DIGITS));
        pplSpin.setEditor(new DigitsSpinnerEditor(pplSpin, F3xxConfig.PPL_DIGITS));
        pplSpin.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                // A change is staged only when loading is not in progress, the device is
                // manageable and its config has arrived. updateControls runs in every case, so
                // enablement and the shown card follow the new value.
                if (!_setCfgDisabled && dev.isManageable()) {
                    if (configReceived()) setConfig();
                }
                updateControls();
            }
        });

        GridBagConstraints gbc_pplSpin = new GridBagConstraints();
        gbc_pplSpin.anchor = GridBagConstraints.WEST;
        gbc_pplSpin.insets = new Insets(0, 0, 5, 0);
        gbc_pplSpin.gridx = 1;
        gbc_pplSpin.gridy = 0;
        otherSensorPanel.add(pplSpin, gbc_pplSpin);
        emptySensorPanel = new JPanel();
        this.cardPanel.add(emptySensorPanel, EMPTY_CARD_NAME);

        // Only diamCombo registers this listener; it follows the same gating as the sensor and PPL
        // listeners.
        ActionListener diamListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (!_setCfgDisabled && dev.isManageable()) {
                    if (configReceived()) setConfig();
                }
                updateControls();
            }
        };

        sensorCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (!_setCfgDisabled && dev.isManageable()) {
                    if (configReceived()) setConfig();
                }
                updateControls();
            }
        });

        // Unlike the other listeners, this one does not check _setCfgDisabled, so it also runs
        // while updateValues selects the device's material. That is how diamCombo gets the
        // matching diameter list and the device's current diameter. Selecting that diameter fires
        // diamListener, whose setConfig call is suppressed during loading.
        materialCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (dev.isManageable()) {
                    if (configReceived()) {
                        // refill the diameter list for the selected pipe material
                        Diameter[] diams = F330Diameters.fromPipe((PipeType) materialCombo.getSelectedItem());
                        diamCombo.setModel(new DefaultComboBoxModel<Diameter>(diams));
                        if (dev != null) {
                            F330Config cfg = (F330Config) dev.getConfig();
                            Diameter curDiameter = F330Diameters.fromPipeDiam((PipeType) materialCombo.getSelectedItem(), cfg.getDiam());
                            // A stored diameter that is not in the material's list is shown as
                            // OTHER, which makes implUpdateControls display the internal diameter
                            // spinner.
                            if (curDiameter == null) curDiameter = F330Diameters.OTHER;
                            diamCombo.setSelectedItem(curDiameter);
                        }
                    }
                }
                updateControls();
            }
        });
        diamCombo.addActionListener(diamListener);
        intDiamSpin.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // The gating is the same as in the other listeners, combined into one condition.
                if (!_setCfgDisabled && dev.isManageable() && configReceived()) setConfig();
                updateControls();
            }
        });

        DecimalFormat nf = new DecimalFormat("##");
        nf.setParseIntegerOnly(true);
        sizeGroup = new Component[]{sensorCombo, diamCombo, materialCombo, intDiamSpin, pplSpin};
        ControlUtilities.registerAutoAlignEvent(sizeGroup);
        // In RASS client mode the panel becomes read-only, and implUpdateControls then disables
        // every editor.
        if (FlsDriver.getInstance().getRass().getMode() == Rass.RassMode.CLIENT) {
            this.setReadOnly(true);
            this.setOptions(25);
        }
    }

    /**
     * Relabels the controls from the shared f3xx message bundle. The material and diameter combos
     * are disabled here until the next implUpdateControls re-enables them.
     */
    protected void updateLocale() {
        materialCombo.setEnabled(false);
        diamCombo.setEnabled(false);
        materialLabel.setText(it.renletec.f3xx.Messages.getString("SettingsPanel.MaterialText"));
        diamLabel.setText(it.renletec.f3xx.Messages.getString("SettingsPanel.DiamText"));
        intDiamLabel.setText(it.renletec.f3xx.Messages.getString("SettingsPanel.IntDiamText"));
        pplLabel.setText(it.renletec.f3xx.Messages.getString("SettingsPanel.PulsesPerLiter"));
    }

    protected void updateValues(FlsDevice device) {
        // Nothing changes until a device exists and its config has been received, so the controls
        // keep their previous values.
        if (device == null) return;
        FlsDevice dev = device;
        F330Config cfg = (F330Config) dev.getConfig();
        if (!cfg.configReceived()) return;
        // suppress config writes while the controls are being filled from the device
        _setCfgDisabled = true;
        // Pending edits to both diameter fields are dropped before the refill, so the freshly
        // loaded controls start with no staged diameter change.
        cfg.clearNewFieldValue(F3xxDataField.CUST_DIAM);
        cfg.clearNewFieldValue(F3xxDataField.DIAM);
        if (dev.isManageable()) {
            // A null sensor type or custom diameter leaves that control at its previous value. A
            // null pipe type falls back to OTHER, which keeps diamCombo disabled.
            if (cfg.getSensorType()!=null)
                sensorCombo.setSelectedItem(cfg.getSensorType());
            if (cfg.getCustomDiam() != null)
                intDiamSpin.setValue(cfg.getCustomDiam().intValue());
            if (cfg.getPipeType() != null)
                materialCombo.setSelectedItem(cfg.getPipeType());
            else
                materialCombo.setSelectedItem(PipeType.OTHER);
            pplSpin.setValue(cfg.getPpl());

            // Read-only editors are repainted explicitly so that the new values appear in the
            // disabled controls.
            if (isReadOnly()) {
                pplSpin.repaint();
                intDiamSpin.repaint();
                materialCombo.repaint();
                diamCombo.repaint();
                sensorCombo.repaint();
            }
            revalidate();
        }
        // Listener events fired after this point stage changes again.
        _setCfgDisabled = false;
    }

    /**
     * Derives enablement and visibility from the current selections rather than from the config.
     * diamCombo is enabled only when the material is not OTHER, and the internal diameter row is
     * shown only when the selected diameter is Diameter.OTHER.
     */
    protected void implUpdateControls() {
        FlsDevice dev = getDevice();
        if (dev!=null && dev.isManageable()) {
            sensorCombo.setEnabled(true);
            materialCombo.setEnabled(true);
            if (materialCombo.getSelectedItem()!=null)
                diamCombo.setEnabled(!materialCombo.getSelectedItem().equals(PipeType.OTHER));
            else
                diamCombo.setEnabled(false);
            materialLabel.setEnabled(materialCombo.isEnabled());
            diamLabel.setEnabled(diamCombo.isEnabled());
            if (diamCombo.getSelectedItem()!=null) {
                intDiamSpin.setVisible(diamCombo.getSelectedItem().equals(Diameter.OTHER));
                intDiamLabel.setVisible(intDiamSpin.isVisible());
                intDiamSpin.setEnabled(intDiamSpin.isVisible());
                intDiamLabel.setEnabled(intDiamLabel.isVisible());
            } else {
                // No diameter is selected, for example before the material listener has filled the
                // list, so the update and reset buttons are disabled.
                setUpdateBtnEnabled(false);
                setResetBtnEnabled(false);
            }
            // Read-only mode overrides the enablement set above, while the visibility choices stay
            // in force.
            if (isReadOnly()) {
                sensorCombo.setEnabled(false);
                materialCombo.setEnabled(false);
                diamCombo.setEnabled(false);
                intDiamSpin.setEnabled(false);
                pplSpin.setEnabled(false);
            }
            sensorTypeT st = (sensorTypeT)sensorCombo.getSelectedItem();
            // With no sensor type selected, the shown card is left unchanged.
            if (st==null) return;
            CardLayout cl = (CardLayout) cardPanel.getLayout();
            // Sensor type 0 shows the pipe and diameter card, 1 and 2 show the empty card, and 3
            // shows the pulses-per-liter card. Any other number keeps the current card. These
            // cases match the switch in setConfig.
            switch(st.getNumber()) {
                case 0:
                    cl.show(cardPanel, F300_CARD_NAME);
                    break;
                case 1:
                    cl.show(cardPanel, EMPTY_CARD_NAME);
                    break;
                case 2:
                    cl.show(cardPanel, EMPTY_CARD_NAME);
                    break;
                case 3:
                    cl.show(cardPanel, OTHER_CARD_NAME);
                    break;
                default:
                    break;
            }
        } else {
            materialCombo.setEnabled(false);
            diamCombo.setEnabled(false);
            intDiamSpin.setEnabled(false);
            materialLabel.setEnabled(false);
            diamLabel.setEnabled(false);
            intDiamLabel.setEnabled(false);
            intDiamLabel.setVisible(false);
            intDiamSpin.setVisible(false);
        }
    }

    @Override
    protected void applyConfig() {
        FlsDevice dev = getDevice();
        F330Config cfg = (F330Config) dev.getConfig();
        if (setConfig()) {
            if (cfg.isConfigDirty()) {
                cfg.downloadToDevice();
            }
        }
        updateControls();
    }

    /**
     * Compares each relevant control with the device's current value and stages only the fields
     * that differ, using setNewFieldValue. It returns false when loading is in progress or any of
     * the three combos has no selection; note that a diameter is required even for sensor types 1
     * to 3. Otherwise it returns true, even when nothing was staged.
     */
    protected boolean setConfig() {
        if (_setCfgDisabled) return false;
        
        FlsDevice dev = getDevice();
        F330Config cfg = (F330Config) dev.getConfig();
        sensorTypeT st = (sensorTypeT) sensorCombo.getSelectedItem();
        PipeType pt = (PipeType) materialCombo.getSelectedItem();
        Diameter diam = (Diameter) diamCombo.getSelectedItem();
        if (st == null || pt == null || diam == null) return false;
        // Sensor types are compared by number, and any type is staged when the config has none
        // yet.
        if (cfg.getSensorType()==null || cfg.getSensorType().getNumber() != st.getNumber())
            cfg.setNewFieldValue(F3xxDataField.SENSOR_TYPE, st);
        switch(st.getNumber()) {
            case 0:
                // The custom diameter is considered only when the selected diameter is OTHER. For
                // example, a spinner value of 110 against a stored 100 stages 110.0. A stored 110
                // stages nothing, and no stored value always stages the spinner value.
                if (Diameter.OTHER.equals(diam)) {
                    int v = (Integer) intDiamSpin.getValue();
                    int ov = 0;
                    if (cfg.getCustomDiam()!=null) {
                        ov = cfg.getCustomDiam().intValue();
                        if (v!=ov)
                            cfg.setNewFieldValue(F3xxDataField.CUST_DIAM, (double) v);
                    } else {
                        cfg.setNewFieldValue(F3xxDataField.CUST_DIAM, (double) v);
                    }
                }
                // The DIAM value is derived from the material and diameter pair, and it is staged
                // when equals reports a difference from the stored one.
                final Object dc = F330Config.getDiam(pt, diam);
                if (cfg.getDiam()==null || !cfg.getDiam().equals(dc)) {
                    cfg.setNewFieldValue(F3xxDataField.DIAM, dc);
                }
                break;
            case 1:
            case 2:
                break;
            case 3:
                Double k = (Double)pplSpin.getValue();
                if (k!=null) {
                    // The comparison uses a precision taken from the smaller of the two values and
                    // PPL_DIGITS. A result of 0 means the values are equal within that precision,
                    // so differences below the displayed digits stage nothing.
                    int cmp = Rounding.compare(k, cfg.getPpl(), Rounding.digitsToPrecision(Math.min(k, cfg.getPpl()), F3xxConfig.PPL_DIGITS));
                    if (cmp != 0) {
                        cfg.setNewFieldValue(F3xxDataField.PPL, k);
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Shows each Diameter in the list as the text from F330Factory.getDiamString instead of its
     * toString.
     */
    public class DiamRenderer extends DefaultListCellRenderer {

        private static final long serialVersionUID = 1846777214085374991L;

        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            Diameter item = (Diameter)value;
            return super.getListCellRendererComponent(list, F330Factory.getDiamString(item), index, isSelected, cellHasFocus);
        }
    }
}
