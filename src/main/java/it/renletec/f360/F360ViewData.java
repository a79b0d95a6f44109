/*
 * Shows live readings of an F360 device in a Swing grid of caption and value labels: flow,
 * direction, frequency, total volume, current, alarm, pipe material and diameter. While the panel
 * is in a displayed hierarchy, a java.util.Timer thread calls pollState once a second. pollState
 * reads the device state off the Swing thread, stores it in the shared state field under this
 * object's lock and queues updateValues on the event thread. updateValues converts and formats the
 * readings in the units from the device configuration. It writes no value labels until that
 * configuration is received and valid and a state exists. Removing the panel from its hierarchy
 * cancels the timer.
 */
package it.renletec.f360;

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

public class F360ViewData extends DataPanel {
	private static final long serialVersionUID = -2749675851194709039L;
	
	/**
	 * Period between polls in milliseconds; each timer's first scheduled poll runs with no delay.
	 */
	private static final int POLL_TIME_MS = 1000;
	
	/**
	 * Display units, reloaded from the configuration on each updateValues call once the
	 * configuration has arrived; measurements are converted into these before formatting.
	 */
	private Messages.flowUnitT flowUnit = null;
	private Messages.volUnitT volUnit = null; 
	
	private JLabel freqLabel;
	protected JLabel dirLabel;
	private JLabel flowLabel;
	private JLabel currentLabel;
	private JLabel matLabel;
	private JLabel diamLabel;
	
	private JLabel freqValueLabel;
	private JLabel currentValueLabel;
	protected JLabel dirValueLabel;
	private JLabel flowValueLabel;
	private JLabel matValueLabel;
	private JLabel diamValueLabel;

	private Timer pollTimer;
	/**
	 * Latest measurement, written by pollState on the timer thread and read by updateValues on the
	 * Swing thread; null until the first read, and each poll replaces it.
	 */
	private Messages.f3xxMeasureT state = null;
	private JLabel alarmLabel;
	private JLabel alarmValueLabel;

	private JLabel volumeLabel;

	private JLabel volumeValueLabel;

	/**
	 * With no device, updateValues returns at once and writes no values.
	 */
	public F360ViewData() {
		this(null);
	}
	
	public F360ViewData(FlsDevice dev) {
		super(dev, 9);
	}
	
	@Override
	protected void init(JPanel panel) { 
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		
		// Polling follows membership in a displayed hierarchy. Each add builds a new timer,
		// because a cancelled java.util.Timer cannot schedule again. Each removal cancels it, so
		// no more polls are scheduled.
		this.addAncestorListener(new AncestorListener() {
			
			@Override 
			public void ancestorAdded(AncestorEvent event) {
				pollTimer = new Timer("Measure");

				// Clearing first keeps readings from an earlier showing off screen until the first
				// queued update runs.
				freqValueLabel.setText("");
				currentValueLabel.setText("");
				dirValueLabel.setText("");
				flowValueLabel.setText("");
				matValueLabel.setText("");
				diamValueLabel.setText("");
				alarmValueLabel.setText("");
				volumeValueLabel.setText("");
				// pollState runs once here on the Swing thread and again right away from the
				// timer, because the schedule uses zero delay; after that it repeats every
				// POLL_TIME_MS.
				pollState();
				pollTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						pollState();
					}
				}, 0, POLL_TIME_MS);
			}
			@Override 
			public void ancestorMoved(AncestorEvent event) { }
			@Override 
			public void ancestorRemoved(AncestorEvent event) {
				// The null check covers a removal with no timer running; clearing the field drops
				// the cancelled timer.
				if(pollTimer != null) {
					pollTimer.cancel();
				}
				pollTimer = null;
			}
		});
		
		JPanel gridPanel = new JPanel();
		// Five columns: caption, value, a zero-width spacer, caption, value; only the two value
		// columns take extra width, split evenly. Nine rows of at least 28 pixels, where the
		// weighted last row takes spare height so the others stay packed at the top. Rows in use:
		// 0 flow and current, 1 direction, 2 frequency, 3 volume, 4 alarm, 6 material, 7 diameter;
		// row 5 has no component and leaves a gap.
		GridBagLayout gbl_panel_1 = new GridBagLayout();
		gbl_panel_1.columnWidths = new int[] {120, 80, 0, 120, 80};
		gbl_panel_1.rowHeights = new int[] {28, 28, 28, 28, 28, 28, 28, 28, 0};
		gbl_panel_1.columnWeights = new double[]{0.0, 0.5, 0.0, 0.0, 0.5};
		gbl_panel_1.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0};
		gridPanel.setLayout(gbl_panel_1);
		panel.add(gridPanel);
		
		freqLabel = new JLabel();
		GridBagConstraints gbc_freqLabel = new GridBagConstraints();
		gbc_freqLabel.anchor = GridBagConstraints.WEST;
		gbc_freqLabel.insets = new Insets(0, 0, 5, 5);
		gbc_freqLabel.gridx = 0;
		gbc_freqLabel.gridy = 2;
		gridPanel.add(freqLabel, gbc_freqLabel);
		
		freqValueLabel = new JLabel();
		GridBagConstraints gbc_freqValueLabel = new GridBagConstraints();
		gbc_freqValueLabel.insets = new Insets(0, 0, 5, 5);
		gbc_freqValueLabel.gridx = 1;
		gbc_freqValueLabel.gridy = 2;
		gridPanel.add(freqValueLabel, gbc_freqValueLabel);
		
		currentLabel = new JLabel();
		GridBagConstraints gbc_currentLabel = new GridBagConstraints();
		gbc_currentLabel.anchor = GridBagConstraints.WEST;
		gbc_currentLabel.insets = new Insets(0, 0, 5, 5);
		gbc_currentLabel.gridx = 3;
		gbc_currentLabel.gridy = 0;
		gridPanel.add(currentLabel, gbc_currentLabel);
		
		currentValueLabel = new JLabel();
		GridBagConstraints gbc_currentValueLabel = new GridBagConstraints();
		gbc_currentValueLabel.insets = new Insets(0, 0, 5, 0);
		gbc_currentValueLabel.gridx = 4;
		gbc_currentValueLabel.gridy = 0;
		gridPanel.add(currentValueLabel, gbc_currentValueLabel);
		
		flowLabel = new JLabel();
		GridBagConstraints gbc_flowLabel = new GridBagConstraints();
		gbc_flowLabel.anchor = GridBagConstraints.WEST;
		gbc_flowLabel.insets = new Insets(0, 0, 5, 5);
		gbc_flowLabel.gridx = 0;
		gbc_flowLabel.gridy = 0;
		gridPanel.add(flowLabel, gbc_flowLabel);
		
		dirLabel = new JLabel();
		GridBagConstraints gbc_dirLabel = new GridBagConstraints();
		gbc_dirLabel.anchor = GridBagConstraints.WEST;
		gbc_dirLabel.insets = new Insets(0, 0, 5, 5);
		gbc_dirLabel.gridx = 0;
		gbc_dirLabel.gridy = 1;
		gridPanel.add(dirLabel, gbc_dirLabel);
		
		dirValueLabel = new JLabel();
		GridBagConstraints gbc_dirValueLabel = new GridBagConstraints();
		gbc_dirValueLabel.insets = new Insets(0, 0, 5, 5);
		gbc_dirValueLabel.gridx = 1;
		gbc_dirValueLabel.gridy = 1;
		gridPanel.add(dirValueLabel, gbc_dirValueLabel);
		
		flowValueLabel = new JLabel();
		GridBagConstraints gbc_flowValueLabel = new GridBagConstraints();
		gbc_flowValueLabel.insets = new Insets(0, 0, 5, 5);
		gbc_flowValueLabel.gridx = 1;
		gbc_flowValueLabel.gridy = 0;
		gridPanel.add(flowValueLabel, gbc_flowValueLabel);

		volumeLabel = new JLabel();
		GridBagConstraints gbc_volumeLabel = new GridBagConstraints();
		gbc_volumeLabel.anchor = GridBagConstraints.WEST;
		gbc_volumeLabel.insets = new Insets(0, 0, 5, 5);
		gbc_volumeLabel.gridx = 0;
		gbc_volumeLabel.gridy = 3;
		gridPanel.add(volumeLabel, gbc_volumeLabel);
		
		// Spanning four columns gives the alarm text the width of columns 1 through 4 rather than
		// just the value column.
		alarmValueLabel = new JLabel();
		GridBagConstraints gbc_alarmValueLabel = new GridBagConstraints();
		gbc_alarmValueLabel.gridwidth = 4;
		gbc_alarmValueLabel.insets = new Insets(0, 0, 5, 0);
		gbc_alarmValueLabel.gridx = 1;
		gbc_alarmValueLabel.gridy = 4;
		gridPanel.add(alarmValueLabel, gbc_alarmValueLabel);
		
		alarmLabel = new JLabel();
		GridBagConstraints gbc_alarmLabel = new GridBagConstraints();
		gbc_alarmLabel.anchor = GridBagConstraints.WEST;
		gbc_alarmLabel.insets = new Insets(0, 0, 5, 5);
		gbc_alarmLabel.gridx = 0;
		gbc_alarmLabel.gridy = 4;
		gridPanel.add(alarmLabel, gbc_alarmLabel);

		volumeValueLabel = new JLabel();
		GridBagConstraints gbc_volumeValueLabel = new GridBagConstraints();
		gbc_volumeValueLabel.insets = new Insets(0, 0, 5, 5);
		gbc_volumeValueLabel.gridx = 1;
		gbc_volumeValueLabel.gridy = 3;
		gridPanel.add(volumeValueLabel, gbc_volumeValueLabel);
		
		matLabel = new JLabel();
		GridBagConstraints gbc_matLabel = new GridBagConstraints();
		gbc_matLabel.anchor = GridBagConstraints.WEST;
		gbc_matLabel.insets = new Insets(0, 0, 5, 5);
		gbc_matLabel.gridx = 0;
		gbc_matLabel.gridy = 6;
		gridPanel.add(matLabel, gbc_matLabel);
		
		matValueLabel = new JLabel();
		GridBagConstraints gbc_matValueLabel = new GridBagConstraints();
		gbc_matValueLabel.anchor = GridBagConstraints.WEST;
		gbc_matValueLabel.gridwidth = 4;
		gbc_matValueLabel.insets = new Insets(0, 0, 5, 5);
		gbc_matValueLabel.gridx = 1;
		gbc_matValueLabel.gridy = 6;
		gridPanel.add(matValueLabel, gbc_matValueLabel);
		
		diamLabel = new JLabel();
		GridBagConstraints gbc_diameterLabel = new GridBagConstraints();
		gbc_diameterLabel.anchor = GridBagConstraints.WEST;
		gbc_diameterLabel.insets = new Insets(0, 0, 5, 5);
		gbc_diameterLabel.gridx = 0;
		gbc_diameterLabel.gridy = 7;
		gridPanel.add(diamLabel, gbc_diameterLabel);
		
		diamValueLabel = new JLabel();
		GridBagConstraints gbc_diamValueLabel = new GridBagConstraints();
		gbc_diamValueLabel.anchor = GridBagConstraints.WEST;
		gbc_diamValueLabel.gridwidth = 4;
		gbc_diamValueLabel.insets = new Insets(0, 0, 5, 5);
		gbc_diamValueLabel.gridx = 1;
		gbc_diamValueLabel.gridy = 7;
		gridPanel.add(diamValueLabel, gbc_diamValueLabel);
	}

	@Override
	protected void implUpdateControls() { }
	
	@Override
	protected void updateLocale() {
		// Captions come from the f3xx message bundle; the material and diameter captions reuse
		// settings-panel keys.
		freqLabel.setText(it.renletec.f3xx.Messages.getString("ViewData.FreqText"));
		dirLabel.setText(it.renletec.f3xx.Messages.getString("ViewData.DirText"));
		flowLabel.setText(it.renletec.f3xx.Messages.getString("ViewData.FlowText"));
		currentLabel.setText(it.renletec.f3xx.Messages.getString("ViewData.CurrentText"));
		matLabel.setText(it.renletec.f3xx.Messages.getString("SettingsPanel.MaterialText"));
		diamLabel.setText(it.renletec.f3xx.Messages.getString("SettingsPanel.DiamText"));
		alarmLabel.setText(it.renletec.f3xx.Messages.getString("ViewData.AlarmText"));
		volumeLabel.setText(it.renletec.f3xx.Messages.getString("ViewData.VolumeText"));
	}

	@Override
	protected synchronized void updateValues(FlsDevice device) {
		if(device == null)
			return;
		F360 dev = (F360)device;
		F360Config cfg = (F360Config) dev.getConfig();
		if(!cfg.configReceived())
			return;

		// Units are read before the state check, so a unit change is picked up even before any
		// measurement has arrived.
		flowUnit = cfg.getFlowUnit();
		volUnit = cfg.getTotUnit();
		
		if(state == null || !cfg.isConfigValid())
			return;
		
		// The pipe type's string form is appended to "PipeType." to build the message key.
		matValueLabel.setText(it.renletec.f3xx.Messages.getString("PipeType." + cfg.getPipeType()));
		Diameter diam = cfg.getDiam();
		// OTHER has no fixed text, so the configured custom diameter is printed as a plain number.
		if(Diameter.OTHER.equals(diam))
			diamValueLabel.setText(String.valueOf(cfg.getCustomDiam()));
		else
			diamValueLabel.setText(F360Factory.getDiamString(diam));
		
		// Fields missing from the measurement keep these defaults: a missing reading shows 0 and a
		// missing direction shows as positive.
		int f = 0;
		boolean dir = true;
		double flow = 0;
		double volume = 0;
		double current = 0;
		
		if(state.hasFreq())
			f = state.getFreq();
		// Only the forward value counts as positive; any other direction value is shown as
		// negative.
		if(state.hasDirection())
			dir = (state.getDirection().getNumber() == Messages.flowDirT.forward_VALUE);
		// The device reports flow in dm3/s and total volume in dm3; both are converted into the
		// configured units before display.
		if(state.hasFlow())
			flow = Units.convertFlowUnit(state.getFlow(), 
					Messages.flowUnitT.dm3_s, 
					flowUnit);
		if(state.hasTotFlow())
			volume = Units.convertVolUnit(state.getTotFlow(), 
					Messages.volUnitT.dm3, 
					volUnit);
		if(state.hasCurrent())
			current = state.getCurrent();
		
		// A frequency of 50 is shown as "50 Hz".
		String s = String.format("%d Hz", f);
		freqValueLabel.setText(s);
		if(dir)
			dirValueLabel.setText(it.renletec.f3xx.Messages.getString("Direction.Positive"));
		else
			dirValueLabel.setText(it.renletec.f3xx.Messages.getString("Direction.Negative"));

		// The number pattern is built from the value itself and F3xxConfig.FLOW_DIGITS by
		// Rounding.digitsToFormat. The overflow check compares the converted flow, in the
		// configured unit, against F3xxConfig.FLOW_MAX and shows the overflow message in place of
		// the number.
		DecimalFormat df = new DecimalFormat(Rounding.digitsToFormat(flow, F3xxConfig.FLOW_DIGITS));
		if(flow > F3xxConfig.FLOW_MAX)
			s = it.renletec.f3xx.Messages.getString("ViewData.Overflow");
		else
			s = String.format("%s %s", df.format(flow), it.renletec.f3xx.Messages.getString("FlowUnit." + flowUnit.name()));
		flowValueLabel.setText(s);
		// Without an alarm field the text is cleared, so an alarm that is no longer reported does
		// not stay on screen.
		if(state.hasAlarm())
			alarmValueLabel.setText(it.renletec.f3xx.Messages.getString("Alarm." + state.getAlarm().name()));
		else
			alarmValueLabel.setText("");
		
		// Current uses one fixed pattern whatever its size, always followed by mA.
		df = new DecimalFormat(F3xxConfig.CURRENT_FORMAT);
		s = String.format("%s mA", df.format(current));
		currentValueLabel.setText(s);
		
		// Volume has no overflow check; like flow, its pattern is built from the value and a digit
		// count.
		df = new DecimalFormat(Rounding.digitsToFormat(volume, F3xxConfig.VOL_DISPLAY_DIGITS));
		s = String.format("%s %s", df.format(volume), it.renletec.f3xx.Messages.getString("TotUnit." + volUnit.name()));
		volumeValueLabel.setText(s);
	}
	
	/**
	 * Runs on the timer thread, and once on the Swing thread when the panel is added. Does nothing
	 * until a device is set and its configuration has been received.
	 */
	private void pollState() {
		final F360 dev = (F360)getDevice();
		if(dev == null)
			return;
		F3xxConfig cfg = (F3xxConfig) dev.getConfig();
		if(!cfg.configReceived())
			return;
		
		// state is shared with the Swing thread: it is replaced under the lock that updateValues
		// holds. A later poll may replace it before the queued update runs.
		Messages.f3xxMeasureT read = (Messages.f3xxMeasureT) dev.readDeviceState();
		synchronized (this) {
			state = read;
		}
		// The queued task reads state when it runs, so it shows the newest measurement, not
		// necessarily the one read in this call.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if(state != null)
					updateValues(dev);
			}
		});
	}

	@Override
	protected void applyConfig() { }
}
