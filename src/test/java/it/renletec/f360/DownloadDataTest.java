/*
 * Checks the F360 download-data summary and the download, store, factory-reset and file save/merge
 * paths against one stub device service started for the whole class. Each test stages values with
 * setNewFieldValue and sends them through StubbedService.download. It then compares the stub's
 * current or stored configuration, or the color of a panel label read by reflection. Tests share
 * the service and driver, so values left by one test are what the next one starts from.
 */
package it.renletec.f360;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import flsstub.DeviceService;
import flsstub.F3xxDevice;
import flssvc.Messages.f3xxConfigT.digOutModeT;
import flssvc.Messages.flowUnitT;
import it.renletec.StubbedService;
import it.renletec.f3xx.F3xxConfig;
import it.renletec.f3xx.F3xxDataField;
import it.renletec.f3xx.FlsDevFactory;
import it.renletec.fls.FlsDevice;
import it.renletec.fls.FlsDeviceConfig;

/** The Download data jobs through the program's classes joined to the device service stand-in. */
class DownloadDataTest {
	static StubbedService svc;

	@BeforeAll
	static void start() throws Exception {
		List<flsstub.Device> devs = DeviceService.defaultDevices();
		// Makes the third default device write-protected so that persistent downloads to it are
		// refused.
		devs.get(2).writeProtected = true; // the F663
		svc = new StubbedService(devs);
	}

	@AfterAll
	static void stop() {
		svc.service.stop();
	}

	private static F3xxDevice stub(String serial) {
		return (F3xxDevice) svc.stub(serial);
	}

	/**
	 * Builds the panel and reads the label on the event thread. Results come out through
	 * one-element arrays because the lambda can only capture effectively final variables.
	 */
	private static Color rowColor(FlsDevice dev) throws Exception {
		F360DownloadData[] p = new F360DownloadData[1];
		Color[] c = new Color[1];
		SwingUtilities.invokeAndWait(() -> {
			p[0] = new F360DownloadData(dev);
			p[0].updateValues(dev);
			try {
				Field f = F360DownloadData.class.getDeclaredField("v2ValueLabel");
				f.setAccessible(true);
				c[0] = ((JLabel) f.get(p[0])).getForeground();
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		});
		return c[0];
	}

	@Test
	void summaryMarksUnstoredChangesUntilTheStore() throws Exception {
		F3xxConfig cfg = svc.config("F360-000202");
		FlsDevice dev = svc.device("F360-000202");
		// Stores high mode first so the later checks concern only the hysteresis. Sending 0.3
		// without a store leaves the stored value at 0.1 and the row red; the store then makes it
		// 0.3 and black.
		cfg.setNewFieldValue(F3xxDataField.DIGITAL_OUT_MODE, digOutModeT.dout_high);
		assertTrue(StubbedService.download(cfg, false));
		StubbedService.waitFor(() -> cfg.getDigitalOutMode() == digOutModeT.dout_high);
		StubbedService.download(cfg, true);
		cfg.setNewFieldValue(F3xxDataField.DOUT_HYST, 0.3);
		assertTrue(StubbedService.download(cfg, false));
		StubbedService.waitFor(() -> cfg.getDigitalOutHyst() > 0.29);
		assertEquals(Color.RED, rowColor(dev), "changed hysteresis row");
		assertEquals(0.1f, stub("F360-000202").getStored().getDoutHyst(), 1e-6);

		assertTrue(StubbedService.download(cfg, true));
		assertEquals(0.3f, stub("F360-000202").getStored().getDoutHyst(), 1e-6);
		assertEquals(Color.BLACK, rowColor(dev));
	}

	@Test
	void storeRefusedByTheDeviceFails(@TempDir File dir) throws Exception {
		F3xxConfig cfg = svc.config("F663-000303");
		cfg.setNewFieldValue(F3xxDataField.FLOW20MA, 9.0);
		// A persistent download to the write-protected device returns false.
		assertFalse(StubbedService.download(cfg, true));
		// A loaded file that the device refuses to store is no success.
		File fls = new File(dir, "f663.fls");
		// Appending a persistent flag line makes the merge ask for a store, which the device
		// refuses, so the merge reports failure.
		cfg.saveFlsConfig(fls);
		Files.writeString(fls.toPath(), "persistent: true\n", java.nio.file.StandardOpenOption.APPEND);
		assertFalse(cfg.mergeFlsConfig(fls));
	}

	@Test
	void factoryDefaultsComeBack() throws Exception {
		F3xxConfig cfg = svc.config("F330-000101");
		cfg.setNewFieldValue(F3xxDataField.FLOW_UNIT, flowUnitT.gpm);
		assertTrue(StubbedService.download(cfg, true));
		StubbedService.waitFor(() -> cfg.getFlowUnit() == flowUnitT.gpm);
		// A true result is not enough: the test also waits for the refreshed report to show the
		// default unit, then checks the stub's stored copy.
		assertTrue(cfg.resetFactoryDefaults());
		StubbedService.waitFor(() -> cfg.getFlowUnit() == flowUnitT.dm3_s);
		assertEquals(flowUnitT.dm3_s, stub("F330-000101").getStored().getFlowUnit());
	}

	@Test
	void savedFileLoadsBackAndOnlyIntoItsModel(@TempDir File dir) throws Exception {
		F3xxConfig cfg = svc.config("F330-000101");
		FlsDevice dev = svc.device("F330-000101");
		cfg.setNewFieldValue(F3xxDataField.FLOW20MA, 7.0);
		assertTrue(StubbedService.download(cfg, false));
		StubbedService.waitFor(() -> cfg.getFlow20ma() == 7.0);
		// Saves the current settings, with the 20 mA flow at 7.0, both as a .fls file and as text.
		// The first byte of the .fls file must be the model number.
		File fls = new File(dir, "cfg.fls"), txt = new File(dir, "cfg.txt");
		cfg.saveFlsConfig(fls);
		FlsDevFactory.saveTextConfig(dev, txt);
		byte[] saved = Files.readAllBytes(fls.toPath());
		assertEquals(dev.getModel().getNumber(), saved[0]);
		assertTrue(Files.readString(txt.toPath()).contains("F330-000101"));

		// Changing the value to 3.0 gives the merge something to restore. Merging the file brings
		// back 7.0, and the stub's serial stays the device's own.
		cfg.setNewFieldValue(F3xxDataField.FLOW20MA, 3.0);
		assertTrue(StubbedService.download(cfg, false));
		StubbedService.waitFor(() -> cfg.getFlow20ma() == 3.0);
		assertTrue(cfg.mergeFlsConfig(fls));
		StubbedService.waitFor(() -> cfg.getFlow20ma() == 7.0);
		assertEquals("F330-000101", stub("F330-000101").getConfig().getSnum().toStringUtf8());

		// Merge is refused, each time with its own exception, for another device's config, a
		// missing file, and a file whose content after the model byte cannot be parsed.
		F3xxConfig other = svc.config("F360-000202");
		assertThrows(FlsDeviceConfig.BadDeviceException.class, () -> other.mergeFlsConfig(fls));
		assertThrows(FileNotFoundException.class, () -> cfg.mergeFlsConfig(new File(dir, "none.fls")));
		Files.write(fls.toPath(), new byte[] { saved[0], 'x', '{' });
		assertThrows(IOException.class, () -> cfg.mergeFlsConfig(fls));
	}
}
