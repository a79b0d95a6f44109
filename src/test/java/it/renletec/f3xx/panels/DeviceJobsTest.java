/*
 * Exercises configuration jobs end to end. Values are staged through config objects or set on real
 * panels built on the event thread, then sent to a stub device service. They are checked against
 * the stub's held configuration and the measures reported for the device. Two extra F360 devices
 * are added to the defaults for the manageability checks, and private widgets are reached by
 * reflection through field and superField. All tests share one service and driver, so settings
 * left by one test carry into the next.
 */
package it.renletec.f3xx.panels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import flsstub.DeviceService;
import flsstub.F3xxDevice;
import flssvc.Messages.f3xxConfigT;
import flssvc.Messages.f3xxConfigT.digOutModeT;
import flssvc.Messages.f3xxMeasureT;
import flssvc.Messages.flowDirT;
import flssvc.Messages.flowUnitT;
import it.renletec.StubbedService;
import it.renletec.f330.F330Config;
import it.renletec.f360.F360ViewData;
import it.renletec.f3xx.F3xxConfig;
import it.renletec.f3xx.F3xxDataField;
import it.renletec.fls.FlsDevice;

/** The local device jobs, through the program's classes joined to the device service stand-in. */
class DeviceJobsTest {
	static StubbedService svc;

	@BeforeAll
	static void start() throws Exception {
		List<flsstub.Device> devs = DeviceService.defaultDevices();
		devs.add(DeviceService.parseDevice("F360:F360-OLDFW:2:0A"));
		devs.add(DeviceService.parseDevice("F360:F360-DIP:2:14:D50"));
		svc = new StubbedService(devs);
	}

	@AfterAll
	static void stop() {
		svc.service.stop();
	}

	/**
	 * Reads the stub's current configuration directly, without going through the driver.
	 */
	private static f3xxConfigT held(String serial) {
		return ((F3xxDevice) svc.stub(serial)).getConfig();
	}

	/**
	 * Asks the program's device object for a fresh state reading.
	 */
	private static f3xxMeasureT measure(String serial) {
		FlsDevice dev = svc.device(serial);
		return (f3xxMeasureT) dev.readDeviceState();
	}

	@Test
	void devicesAreReportedAndManageableAsConfigured() throws Exception {
		svc.config("F360-OLDFW");
		svc.config("F360-DIP");
		F3xxConfig f360 = svc.config("F360-000202");
		assertEquals("F330", svc.device("F330-000101").getModelName());
		assertEquals("F663", svc.device("F663-000303").getModelName());
		assertTrue(svc.device("F360-000202").isManageable());
		assertTrue(f360.isConfigValid());
		assertFalse(svc.device("F360-OLDFW").isManageable(), "old firmware");
		assertFalse(svc.device("F360-DIP").isManageable(), "DIP switches not all on");
	}

	@Test
	void settingsUpdateRecalculatesTheKFactor() throws Exception {
		F330Config cfg = svc.config("F330-000101");
		// Selecting a pipe from the table makes the device hold the diameter name and the 80 mm
		// inner diameter. It also holds a pulses-per-litre value equal to the K factor the program
		// computes.
		cfg.setNewFieldValue(F3xxDataField.DIAM, "PVC_ISO:D90-D80");
		assertTrue(StubbedService.download(cfg, false));
		assertEquals("PVC_ISO:D90-D80", held("F330-000101").getDiam());
		assertEquals(80f, held("F330-000101").getCustomDiam());
		double k = cfg.getDiam().getK();
		assertEquals(k, held("F330-000101").getPpl(), 0.01);
		// A changed K factor changes the measured frequency at the same flow.
		f3xxMeasureT m = measure("F330-000101");
		// Frequency is flow times K: a flow of 2 at K 50 gives 100 Hz, with 1 Hz allowed for
		// rounding.
		assertEquals(Math.round(m.getFlow() * k), m.getFreq(), 1);
		// A custom diameter at the top of the frequency table still gives its K factor.
		cfg.setNewFieldValue(F3xxDataField.DIAM, "PVC_ISO:NC-NC");
		cfg.setNewFieldValue(F3xxDataField.CUST_DIAM, 280.0);
		assertTrue(StubbedService.download(cfg, false));
		// With a custom 280 mm diameter, 280² / 1273.2 ≈ 61.58, so the expected K is 39.2 / 61.58
		// ≈ 0.6366.
		assertEquals(39.2 / (280 * 280 / 1273.2), held("F330-000101").getPpl(), 0.001);

		cfg.setNewFieldValue(F3xxDataField.SENSOR_TYPE, f3xxConfigT.sensorTypeT.ULF01H);
		assertTrue(StubbedService.download(cfg, false));
		// Switching the sensor to ULF01H makes the held K 8431 while the custom diameter is still
		// 280.
		assertEquals(8431, held("F330-000101").getPpl(), 0.01);
		StubbedService.waitFor(() -> cfg.getSensorType() == f3xxConfigT.sensorTypeT.ULF01H);
	}

	@Test
	void calibrationAndOutputMaChangeTheMeasures() throws Exception {
		F3xxConfig cfg = svc.config("F663-000303");
		// Reads the flow before anything changes, so the gain check compares against the untouched
		// measure.
		double flow = measure("F663-000303").getFlow();
		cfg.setNewFieldValue(F3xxDataField.SENS_GAIN, 1.2);
		cfg.setNewFieldValue(F3xxDataField.FLOW_UNIT, flowUnitT.dm3_m);
		cfg.setNewFieldValue(F3xxDataField.FLOW4MA, 0.0);
		cfg.setNewFieldValue(F3xxDataField.FLOW20MA, 1000.0);
		cfg.setNewFieldValue(F3xxDataField.CUTOFF_TH, 0.2);
		assertTrue(StubbedService.download(cfg, false));
		StubbedService.waitFor(() -> cfg.getFlowUnit() == flowUnitT.dm3_m);
		assertEquals(0.2f, held("F663-000303").getCutoffThresh(), 1e-6);
		f3xxMeasureT m = measure("F663-000303");
		// Gain 1.2 scales the measured flow, for example 2.0 becomes 2.4.
		assertEquals(flow * 1.2, m.getFlow(), 1e-3);
		// The current follows the 4/20 mA range in the chosen unit: flow in l/min over 0..1000.
		assertEquals(4 + 16 * m.getFlow() * 60 / 1000, m.getCurrent(), 1e-3);
	}

	@Test
	void outputMaSendsWhatIsShownAndButtonsFollowTheOptions() throws Exception {
		FlsDevice dev = svc.device("F330-000101");
		F3xxConfig cfg = svc.config("F330-000101");
		OutmA[] panel = new OutmA[1];
		SwingUtilities.invokeAndWait(() -> panel[0] = new OutmA(dev));
		// The shown values are what the panel loaded from the device when it was built.
		JSpinner f4 = (JSpinner) field(panel[0], "flow4mASpin"), f20 = (JSpinner) field(panel[0], "flow20mASpin");
		double shown4 = (Double) f4.getValue(), shown20 = (Double) f20.getValue();
		// Moves the 4 mA spinner away and back and changes only the 20 mA one. The apply must then
		// send exactly what is shown: the original 4 mA value and the 20 mA value plus 1.0.
		SwingUtilities.invokeAndWait(() -> {
			f4.setValue(shown4 + 0.5);
			f20.setValue(shown20 + 1.0);
			f4.setValue(shown4);
			panel[0].applyConfig();
		});
		// Compared as float because the stub holds these values in single precision.
		StubbedService.waitFor(() -> held("F330-000101").getFlow20Ma() == (float) (shown20 + 1.0));
		assertEquals((float) shown4, held("F330-000101").getFlow4Ma());

		// Options are bit flags: requesting both download buttons shows the download button, and
		// OPTION_DEV alone hides the defaults button.
		panel[0].setOptions(DataPanel.OPTION_DWL_BTN | DataPanel.OPTION_DWLDEF_BTN);
		assertTrue(((javax.swing.JButton) superField(panel[0], "dwlButton")).isVisible());
		panel[0].setOptions(DataPanel.OPTION_DEV);
		assertFalse(((javax.swing.JButton) superField(panel[0], "dwlDefButton")).isVisible());
	}

	@Test
	void simulationAdjustmentsStayInTheirRawRange() throws Exception {
		for (String serial : new String[] { "F330-000101", "F360-000202" }) {
			FlsDevice dev = svc.device(serial);
			svc.config(serial);
			DataPanel[] panel = new DataPanel[1];
			SwingUtilities.invokeAndWait(() -> panel[0] = serial.startsWith("F330") ? new it.renletec.f330.F330Simulation(dev)
					: new it.renletec.f360.F360Simulation(dev));
			JSpinner a4 = (JSpinner) field(panel[0], "adj4mASpin"), a20 = (JSpinner) field(panel[0], "adj20mASpin");
			// Spinning each adjustment to its far end sends raw values that stay in 0..1000 and
			// keep the 4 mA adjustment above the 20 mA one.
			SwingUtilities.invokeAndWait(() -> {
				// Loads the device values first, so both spinners start from the device's state
				// before being driven to their limits.
				panel[0].updateValues(dev);
				a4.setValue(((javax.swing.SpinnerNumberModel) a4.getModel()).getMinimum());
				a20.setValue(((javax.swing.SpinnerNumberModel) a20.getModel()).getMaximum());
				panel[0].applyConfig();
			});
			// The F330 limit comes from the device, while the F360 uses 1000. The spinners run
			// opposite to the raw values: the 4 mA minimum sends the raw maximum, and the 20 mA
			// maximum sends raw 0.
			int max = serial.startsWith("F330") ? F330Config.getAdjMax(dev) : 1000;
			StubbedService.waitFor(() -> held(serial).getAdj4Ma() == max);
			assertEquals(0, held(serial).getAdj20Ma(), serial);
			SwingUtilities.invokeAndWait(() -> {
				a20.setValue(((javax.swing.SpinnerNumberModel) a20.getModel()).getMinimum());
				panel[0].applyConfig();
			});
			// Taking the 20 mA spinner to its minimum yields max - 1 rather than max, because the
			// 4 mA adjustment already holds max.
			StubbedService.waitFor(() -> held(serial).getAdj20Ma() == max - 1);
		}
	}

	/**
	 * Finds only fields declared on the object's own class; superField also searches the
	 * superclasses.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	void digitalOutputChecksRefuseBadInputAndSendGoodInput() throws Exception {
		FlsDevice dev = svc.device("F360-000202");
		svc.config("F360-000202");
		DigitalOut[] panel = new DigitalOut[1];
		SwingUtilities.invokeAndWait(() -> panel[0] = new DigitalOut(dev));
		@SuppressWarnings("unchecked")
		JComboBox<digOutModeT> mode = (JComboBox<digOutModeT>) field(panel[0], "digOutMode");
		JSpinner v1 = (JSpinner) field(panel[0], "v1Spin"), v2 = (JSpinner) field(panel[0], "v2Spin"),
				hyst = (JSpinner) field(panel[0], "hystSpin");
		// Collects the four checkData results on the event thread for asserting afterwards. Only
		// the last case, high mode at 1.5 with 0.2 hysteresis, should pass, and only that one is
		// applied.
		boolean[] ok = new boolean[4];
		SwingUtilities.invokeAndWait(() -> {
			mode.setSelectedItem(digOutModeT.dout_window_out);
			v1.setValue(2.0);
			v2.setValue(3.0);
			ok[0] = panel[0].checkData(); // set point max not above min
			v2.setValue(1.0);
			hyst.setValue(0.6);
			ok[1] = panel[0].checkData(); // hysteresis over half the band
			mode.setSelectedItem(digOutModeT.dout_low);
			v1.setValue(99990.0);
			hyst.setValue(20.0);
			ok[2] = panel[0].checkData(); // set point + hysteresis over the maximum
			mode.setSelectedItem(digOutModeT.dout_high);
			v1.setValue(1.5);
			hyst.setValue(0.2);
			ok[3] = panel[0].checkData();
			panel[0].applyConfig();
		});
		assertFalse(ok[0]);
		assertFalse(ok[1]);
		assertFalse(ok[2]);
		assertTrue(ok[3]);
		// The stub holds the threshold as a float, and 1.5 is exact in float, so it compares
		// exactly.
		StubbedService.waitFor(() -> held("F360-000202").getDoutMode() == digOutModeT.dout_high);
		assertEquals(1.5f, held("F360-000202").getDoutThresh());
		// 1.96 l/s is above the 1.5 l/s set point of the high alarm.
		assertEquals(f3xxMeasureT.alarmT.on, measure("F360-000202").getAlarm());
	}

	@Test
	void simulationForcesTheViewedValues() throws Exception {
		F3xxConfig cfg = svc.config("F360-000202");
		FlsDevice dev = svc.device("F360-000202");
		// Enables all three simulations, at 16 mA, reverse direction and 400 Hz, and sends them
		// without storing.
		cfg.setNewFieldValue(F3xxDataField.SIM_ANALOG_EN, true);
		cfg.setNewFieldValue(F3xxDataField.SIM_ANALOG_VAL, 16.0);
		cfg.setNewFieldValue(F3xxDataField.SIM_DIR_EN, true);
		cfg.setNewFieldValue(F3xxDataField.SIM_DIR_VAL, flowDirT.reverse);
		cfg.setNewFieldValue(F3xxDataField.SIM_FREQ_EN, true);
		cfg.setNewFieldValue(F3xxDataField.SIM_FREQ_VAL, 400);
		assertTrue(StubbedService.download(cfg, false));
		StubbedService.waitFor(() -> cfg.getSimDirection() == flowDirT.reverse);
		F360ViewData[] view = new F360ViewData[1];
		SwingUtilities.invokeAndWait(() -> view[0] = new F360ViewData(dev));
		dev.readDeviceState();
		JLabel dir = (JLabel) superField(view[0], "dirValueLabel"), freq = (JLabel) superField(view[0], "freqValueLabel");
		JLabel current = (JLabel) superField(view[0], "currentValueLabel");
		// updateValues and state are private. The panel's state field gets a fresh reading, then
		// updateValues runs, both on the event thread.
		SwingUtilities.invokeAndWait(() -> {
			try {
				java.lang.reflect.Method m = F360ViewData.class.getDeclaredMethod("updateValues", FlsDevice.class);
				m.setAccessible(true);
				Field st = F360ViewData.class.getDeclaredField("state");
				st.setAccessible(true);
				st.set(view[0], dev.readDeviceState());
				m.invoke(view[0], dev);
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		});
		// Reverse direction must show the negative-direction message in the current language.
		assertEquals(it.renletec.f3xx.Messages.getString("Direction.Negative"), dir.getText());
		assertEquals("400 Hz", freq.getText());
		assertTrue(current.getText().startsWith("16"), current.getText());
	}

	/**
	 * Walks up the class hierarchy so fields declared in a superclass are found too; the nearest
	 * class declaring the name wins.
	 */
	private static Object superField(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look further up
			}
		}
		throw new NoSuchFieldException(name);
	}
}
