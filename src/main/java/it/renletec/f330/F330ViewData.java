/*
 * Shows live measurements and the active sensor settings of an F330 device as caption and value
 * label pairs in a grid. While the panel is inside a displayed hierarchy, an ancestor listener
 * runs a timer that calls pollState every second. Each poll reads the device state, stores it in
 * the shared state field under the object lock, and queues updateValues on the Swing event thread.
 * updateValues converts and formats flow, volume, current and frequency, and uses the sensor type
 * to decide which of the material, diameter and pulses-per-liter fields apply. updateLocale fills
 * only the captions, apart from the values.
 */
package it.renletec.f330;

import flssvc.Messages;

import it.renletec.f3xx.F3xxConfig;
import it.renletec.f3xx.panels.DataPanel;
import it.renletec.fls.Diameter;
import it.renletec.fls.FlsDevice;
import it.renletec.fls.Rounding;
import it.renletec.fls.Units;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public class F330ViewData extends DataPanel {

  private static final long serialVersionUID = -2749675851194709039L;

  /**
   * Period of the measurement timer in milliseconds; the first scheduled run has no delay.
   */
  private static final int POLL_TIME_MS = 1000;
  
  /**
   * Both units are refreshed from the config on every update once the config has arrived, even
   * before any measurement exists, and are used to convert the raw dm3/s and dm3 readings.
   */
  private Messages.flowUnitT flowUnit = null;
  private Messages.volUnitT volUnit = null;
  private JLabel freqLabel, flowLabel;
  private JLabel currentLabel, sensorLabel, matLabel, diamLabel;
  private JLabel freqValueLabel, currentValueLabel;
  private JLabel flowValueLabel, matValueLabel, sensorValueLabel, diamValueLabel;
  /**
   * A new timer is made each time the panel gains a displayed ancestor, and it is cancelled and
   * cleared on removal, so polling stops while the panel is not shown.
   */
  private Timer pollTimer;
  /**
   * Written on the timer thread in pollState under the object lock, which the synchronized
   * updateValues also holds while it reads it on the event thread.
   */
  private Messages.f3xxMeasureT state = null;
  private JLabel alarmLabel;
  private JLabel alarmValueLabel;
  private JLabel volumeLabel;
  private JLabel volumeValueLabel;
  private JLabel pplLabel;
  private JLabel pplValueLabel;
    
  public F330ViewData() {
    this(null);
  }

  public F330ViewData(FlsDevice dev) {
    super(dev, 9);
  }

  @Override
  protected void init(JPanel panel) {
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    addAncestorListener(new AncestorListener() {
      @Override
      public void ancestorAdded(AncestorEvent arg0) {
        // Value labels are blanked so readings from an earlier display are not shown before the
        // first poll. pollState runs once directly here, and the zero-delay schedule runs it again
        // at once on the timer thread, then every POLL_TIME_MS.
        pollTimer = new Timer("Measure");
        freqValueLabel.setText("");
        currentValueLabel.setText("");
        flowValueLabel.setText("");
        matValueLabel.setText("");
        sensorValueLabel.setText("");
        diamValueLabel.setText("");
        alarmValueLabel.setText("");
        volumeValueLabel.setText("");
        pollState();
        pollTimer.schedule(new TimerTask() {
          @Override
          public void run() {
            pollState();
          }
        } , 0, POLL_TIME_MS);
      }
      @Override
      public void ancestorMoved(AncestorEvent arg0) {
      }
      @Override
      public void ancestorRemoved(AncestorEvent arg0) {
        // Nulling the field after cancel lets the null check skip the cancel if removal is
        // reported again before another add.
        if (pollTimer != null)
          pollTimer.cancel();
        pollTimer = null;
      }
    });
    JPanel panel_1 = new JPanel();
    GridBagLayout gbl_panel_1 = new GridBagLayout();
    // Column 2 has zero width and acts as a gap between the left and right pairs; only column 1
    // has weight, so it takes any extra horizontal space.
    gbl_panel_1.columnWidths = new int[]{120, 80, 0, 120, 80};
    // Eight content rows of 28 pixels, then a zero-height last row whose weight of 1.0 takes all
    // extra vertical space and keeps the content at the top. Row 4 holds no component.
    gbl_panel_1.rowHeights = new int[]{28, 28, 28, 28, 28, 28, 28, 28, 0};
    gbl_panel_1.columnWeights = new double[]{0.0, 0.5, 0.0, 0.0, 0.0};
    gbl_panel_1.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0};
    panel_1.setLayout(gbl_panel_1);
    panel.add(panel_1);
    
    freqLabel = new JLabel();
    GridBagConstraints gbc_freqLabel = new GridBagConstraints();
    gbc_freqLabel.anchor = GridBagConstraints.WEST;
    gbc_freqLabel.insets = new Insets(0, 0, 5, 5);
    gbc_freqLabel.gridx = 0;
    // Grid position comes only from gridx and gridy, not from the order of the add calls:
    // frequency sits on row 1, below the flow pair on row 0.
    gbc_freqLabel.gridy = 1;
    panel_1.add(freqLabel, gbc_freqLabel);
    
    freqValueLabel = new JLabel();
    GridBagConstraints gbc_freqValueLabel = new GridBagConstraints();
    gbc_freqValueLabel.insets = new Insets(0, 0, 5, 5);
    gbc_freqValueLabel.gridx = 1;
    gbc_freqValueLabel.gridy = 1;
    panel_1.add(freqValueLabel, gbc_freqValueLabel);
    
    currentLabel = new JLabel();
    GridBagConstraints gbc_currentLabel = new GridBagConstraints();
    gbc_currentLabel.anchor = GridBagConstraints.WEST;
    gbc_currentLabel.insets = new Insets(0, 0, 5, 5);
    gbc_currentLabel.gridx = 3;
    gbc_currentLabel.gridy = 0;
    panel_1.add(currentLabel, gbc_currentLabel);
    
    currentValueLabel = new JLabel();
    GridBagConstraints gbc_currentValueLabel = new GridBagConstraints();
    gbc_currentValueLabel.insets = new Insets(0, 0, 5, 0);
    gbc_currentValueLabel.gridx = 4;
    gbc_currentValueLabel.gridy = 0;
    panel_1.add(currentValueLabel, gbc_currentValueLabel);
    
    flowLabel = new JLabel();
    GridBagConstraints gbc_flowLabel = new GridBagConstraints();
    gbc_flowLabel.anchor = GridBagConstraints.WEST;
    gbc_flowLabel.insets = new Insets(0, 0, 5, 5);
    gbc_flowLabel.gridx = 0;
    gbc_flowLabel.gridy = 0;
    panel_1.add(flowLabel, gbc_flowLabel);
    
    flowValueLabel = new JLabel();
    GridBagConstraints gbc_flowValueLabel = new GridBagConstraints();
    gbc_flowValueLabel.insets = new Insets(0, 0, 5, 5);
    gbc_flowValueLabel.gridx = 1;
    gbc_flowValueLabel.gridy = 0;
    panel_1.add(flowValueLabel, gbc_flowValueLabel);
    
    volumeLabel = new JLabel();
    GridBagConstraints gbc_volumeLabel = new GridBagConstraints();
    gbc_volumeLabel.anchor = GridBagConstraints.WEST;
    gbc_volumeLabel.insets = new Insets(0, 0, 5, 5);
    gbc_volumeLabel.gridx = 0;
    gbc_volumeLabel.gridy = 2;
    panel_1.add(volumeLabel, gbc_volumeLabel);
    
    alarmValueLabel = new JLabel();
    GridBagConstraints gbc_alarmValueLabel = new GridBagConstraints();
    // Starting at column 1 with a width of 4, the alarm text spans columns 1 to 4, across the
    // right-hand pair's columns as well.
    gbc_alarmValueLabel.gridwidth = 4;
    gbc_alarmValueLabel.insets = new Insets(0, 0, 5, 0);
    gbc_alarmValueLabel.gridx = 1;
    gbc_alarmValueLabel.gridy = 3;
    panel_1.add(alarmValueLabel, gbc_alarmValueLabel);
    
    alarmLabel = new JLabel();
    GridBagConstraints gbc_alarmLabel = new GridBagConstraints();
    gbc_alarmLabel.anchor = GridBagConstraints.WEST;
    gbc_alarmLabel.insets = new Insets(0, 0, 5, 5);
    gbc_alarmLabel.gridx = 0;
    gbc_alarmLabel.gridy = 3;
    panel_1.add(alarmLabel, gbc_alarmLabel);
    
    volumeValueLabel = new JLabel();
    GridBagConstraints gbc_volumeValueLabel = new GridBagConstraints();
    gbc_volumeValueLabel.insets = new Insets(0, 0, 5, 5);
    gbc_volumeValueLabel.gridx = 1;
    gbc_volumeValueLabel.gridy = 2;
    panel_1.add(volumeValueLabel, gbc_volumeValueLabel);
    
    sensorLabel = new JLabel();
    GridBagConstraints gbc_sensorLabel = new GridBagConstraints();
    gbc_sensorLabel.anchor = GridBagConstraints.WEST;
    gbc_sensorLabel.insets = new Insets(0, 0, 5, 5);
    gbc_sensorLabel.gridx = 0;
    gbc_sensorLabel.gridy = 5;
    panel_1.add(sensorLabel, gbc_sensorLabel);
    
    sensorValueLabel = new JLabel();
    GridBagConstraints gbc_sensorValueLabel = new GridBagConstraints();
    gbc_sensorValueLabel.insets = new Insets(0, 0, 5, 5);
    gbc_sensorValueLabel.gridx = 1;
    gbc_sensorValueLabel.gridy = 5;
    panel_1.add(sensorValueLabel, gbc_sensorValueLabel);
    
    pplLabel = new JLabel();
    GridBagConstraints gbc_pplLabel = new GridBagConstraints();
    gbc_pplLabel.anchor = GridBagConstraints.WEST;
    gbc_pplLabel.insets = new Insets(0, 0, 5, 5);
    gbc_pplLabel.gridx = 3;
    gbc_pplLabel.gridy = 5;
    panel_1.add(pplLabel, gbc_pplLabel);
    
    pplValueLabel = new JLabel();
    GridBagConstraints gbc_pplValueLabel = new GridBagConstraints();
    gbc_pplValueLabel.fill = GridBagConstraints.HORIZONTAL;
    gbc_pplValueLabel.insets = new Insets(0, 0, 5, 0);
    gbc_pplValueLabel.gridx = 4;
    gbc_pplValueLabel.gridy = 5;
    panel_1.add(pplValueLabel, gbc_pplValueLabel);
    
    matLabel = new JLabel();
    GridBagConstraints gbc_matLabel = new GridBagConstraints();
    gbc_matLabel.anchor = GridBagConstraints.WEST;
    gbc_matLabel.insets = new Insets(0, 0, 5, 5);
    gbc_matLabel.gridx = 0;
    gbc_matLabel.gridy = 6;
    panel_1.add(matLabel, gbc_matLabel);
    
    matValueLabel = new JLabel();
    GridBagConstraints gbc_matValueLabel = new GridBagConstraints();
    gbc_matValueLabel.anchor = GridBagConstraints.WEST;
    // Same span as the alarm value, columns 1 to 4, so a long material name does not clip at
    // column 1.
    gbc_matValueLabel.gridwidth = 4;
    gbc_matValueLabel.insets = new Insets(0, 0, 5, 0);
    gbc_matValueLabel.gridx = 1;
    gbc_matValueLabel.gridy = 6;
    panel_1.add(matValueLabel, gbc_matValueLabel);
    
    diamLabel = new JLabel();
    GridBagConstraints gbc_diameterLabel = new GridBagConstraints();
    gbc_diameterLabel.anchor = GridBagConstraints.WEST;
    gbc_diameterLabel.insets = new Insets(0, 0, 5, 5);
    gbc_diameterLabel.gridx = 0;
    gbc_diameterLabel.gridy = 7;
    panel_1.add(diamLabel, gbc_diameterLabel);

    diamValueLabel = new JLabel();
    GridBagConstraints gbc_diamValueLabel = new GridBagConstraints();
    gbc_diamValueLabel.anchor = GridBagConstraints.WEST;
    gbc_diamValueLabel.gridwidth = 4;
    gbc_diamValueLabel.insets = new Insets(0, 0, 5, 0);
    gbc_diamValueLabel.gridx = 1;
    gbc_diamValueLabel.gridy = 7;
    panel_1.add(diamValueLabel, gbc_diamValueLabel);
  }
  
  @Override
  protected void updateLocale() {
    // Only caption labels are set here. Value text, including localized unit names and N/A, is
    // looked up again by updateValues on each call.
    freqLabel.setText(it.renletec.f3xx.Messages.getString("ViewData.FreqText"));
    flowLabel.setText(it.renletec.f3xx.Messages.getString("ViewData.FlowText"));
    currentLabel.setText(it.renletec.f3xx.Messages.getString("ViewData.CurrentText"));
    sensorLabel.setText(it.renletec.f3xx.Messages.getString("SettingsPanel.SensorText"));
    matLabel.setText(it.renletec.f3xx.Messages.getString("SettingsPanel.MaterialText"));
    diamLabel.setText(it.renletec.f3xx.Messages.getString("SettingsPanel.DiamText"));
    alarmLabel.setText(it.renletec.f3xx.Messages.getString("ViewData.AlarmText"));
    volumeLabel.setText(it.renletec.f3xx.Messages.getString("ViewData.VolumeText"));
    pplLabel.setText(it.renletec.f3xx.Messages.getString("SettingsPanel.PulsesPerLiter"));
  }

  @Override
  protected synchronized void updateValues(FlsDevice device) {
    if (device == null)
      return;
    // The casts assume an F330 whose config is an F330Config; any other device type throws
    // ClassCastException here.
    F330 dev = (F330) device;
    F330Config cfg = (F330Config)dev.getConfig();
    if (!cfg.configReceived())
      return;
    flowUnit = cfg.getFlowUnit();
    volUnit = cfg.getTotUnit();
    if (state == null || !cfg.isConfigValid())
      return;

    // The sensor type's number picks the fields. 0 shows the pipe material and diameter and marks
    // ppl N/A. 1 and 2 mark all three N/A. 3 shows ppl and marks material and diameter N/A.
    Messages.f3xxConfigT.sensorTypeT st = cfg.getSensorType();
    sensorValueLabel.setText(it.renletec.f3xx.Messages.getString("SensorType." + st));
    // This pattern is used only by case 3 to format the ppl value; the df variable is reused below
    // for the measurements.
    DecimalFormat df = new DecimalFormat(Rounding.digitsToFormat(cfg.getPpl(), F3xxConfig.PPL_DIGITS));
    if (st != null)
      switch (st.getNumber()) {
        case 0: matValueLabel.setText(it.renletec.f3xx.Messages.getString("PipeType." + cfg.getPipeType()));
                Diameter diam = cfg.getDiam();
                // The OTHER diameter shows the custom numeric value as plain text; any listed
                // diameter shows its display string from F330Factory.
                if (Diameter.OTHER.equals(diam))
                  diamValueLabel.setText(String.valueOf(cfg.getCustomDiam()));
                else 
                  diamValueLabel.setText(F330Factory.getDiamString(diam));
                pplValueLabel.setText(it.renletec.f3xx.Messages.getString("ViewData.NA"));
                break;
        case 1:
        case 2: pplValueLabel.setText(it.renletec.f3xx.Messages.getString("ViewData.NA"));
                // Do not care about material/diameter
                matValueLabel.setText(it.renletec.f3xx.Messages.getString("ViewData.NA"));
                diamValueLabel.setText(it.renletec.f3xx.Messages.getString("ViewData.NA"));
                break;
        case 3: String s = String.format("%s", df.format(cfg.getPpl()));
                pplValueLabel.setText(s);
                // Do not care about material/diameter
                matValueLabel.setText(it.renletec.f3xx.Messages.getString("ViewData.NA"));
                diamValueLabel.setText(it.renletec.f3xx.Messages.getString("ViewData.NA"));
                break;
        // Sensor numbers above 3 leave the ppl, material and diameter labels as they were.
        default: break;
        
      }
    else {
      // With no sensor type, the three dependent fields are blanked rather than marked N/A.
      pplValueLabel.setText("");
      matValueLabel.setText("");
      diamValueLabel.setText("");
    }
    // Any field missing from the measurement is shown as zero, not as the previous reading.
    int freq = 0;
    double flow = 0.0d, volume = 0.0d, current = 0.0d;
    if (state.hasFreq())
      freq = state.getFreq();
    if (state.hasFlow())
      flow = Units.convertFlowUnit(state.getFlow(), Messages.flowUnitT.dm3_s, flowUnit);
    if (state.hasTotFlow())
      volume = Units.convertVolUnit(state.getTotFlow(), Messages.volUnitT.dm3, volUnit);
    if (state.hasCurrent())
      current = state.getCurrent();
      
    String s = String.format("%d Hz", freq);
    freqValueLabel.setText(s);
    df = new DecimalFormat(Rounding.digitsToFormat(flow, F3xxConfig.FLOW_DIGITS));
    // The limit is compared with the converted value, so FLOW_MAX applies to the number in the
    // selected unit, not in dm3/s.
    if (flow > F3xxConfig.FLOW_MAX)
      s = it.renletec.f3xx.Messages.getString("ViewData.Overflow");
    else
      s = String.format("%s %s", df.format(flow), it.renletec.f3xx.Messages.getString("FlowUnit." + flowUnit.name()));
    flowValueLabel.setText(s);
    if (state.hasAlarm())
      alarmValueLabel.setText(it.renletec.f3xx.Messages.getString("Alarm." + state.getAlarm().name()));
    else 
      alarmValueLabel.setText("");
    // Current uses one fixed pattern. The flow and volume patterns are derived from each value by
    // Rounding.digitsToFormat.
    df = new DecimalFormat(F3xxConfig.CURRENT_FORMAT);
    s = String.format("%s mA", df.format(current));
    currentValueLabel.setText(s);
    // Volume has no overflow check, unlike flow; it is always formatted with its unit caption.
    df = new DecimalFormat(Rounding.digitsToFormat(volume, F3xxConfig.VOL_DISPLAY_DIGITS));
    s = String.format("%s %s", df.format(volume), it.renletec.f3xx.Messages.getString("TotUnit." + volUnit.name()));
    volumeValueLabel.setText(s);
  }

  @Override
  protected void applyConfig() {    
  }

  private void pollState() {
    // Runs on the timer thread, and once on the event thread from ancestorAdded. Nothing is read
    // until the device's config has arrived.
    F330 dev = (F330)getDevice();
    if (dev == null)
      return;
    F3xxConfig cfg = (F3xxConfig)dev.getConfig();
    if (!cfg.configReceived())
      return;
    // The shared state field is overwritten by each poll, under the lock that updateValues holds,
    // so the queued update shows the latest read and not necessarily the one made here.
    Messages.f3xxMeasureT read = (Messages.f3xxMeasureT)dev.readDeviceState();
    synchronized (this) {
      state = read;
    }
    // Swing labels must be changed on the event thread, so the update is queued there with the
    // device fetched here.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        if (state != null)
          updateValues(dev);
      }
    });
  }

  @Override
  protected void implUpdateControls() {
  }
}
