package it.renletec;

import java.util.List;

import flsstub.Device;
import flsstub.DeviceService;
import it.renletec.fls.FlsDevice;
import it.renletec.fls.FlsDeviceConfig;
import it.renletec.fls.FlsDriver;

/** The program's FlsDriver connected to the device service stand-in, started in this JVM. */
public class StubbedService {
	public final DeviceService service;
	public final FlsDriver driver;

	public StubbedService(List<Device> devices) throws Exception {
		service = new DeviceService(0, devices).start();
		// Port and RASS host are set before getInstance and start, which use them.
		FlsDriver.SetPort(service.getPort());
		FlsDriver.SetRassHost("127.0.0.1");
		driver = FlsDriver.getInstance();
		driver.start();
		waitFor(() -> driver.getDevices().size() == devices.size());
	}

	public StubbedService() throws Exception {
		this(DeviceService.defaultDevices());
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static void waitFor(Condition c) throws Exception {
		// The wait is 100 tries of 100 ms, about 10 s. An exception from holds ends the wait at
		// once.
		for (int i = 0; i < 100; i++) {
			if (c.holds())
				return;
			Thread.sleep(100);
		}
		throw new AssertionError("condition not reached in 10 s");
	}

	public FlsDevice device(String serial) {
		for (FlsDevice d : driver.getDevices())
			if (d.getSerial().equals(serial))
				return d;
		throw new AssertionError("no device " + serial);
	}

	/** The device's configuration, listening and loaded once, as the panels get it. */
	public <T extends FlsDeviceConfig<?, ?>> T config(String serial) throws Exception {
		@SuppressWarnings("unchecked")
		T cfg = (T) device(serial).getConfig();
		// Only the first call starts and loads the configuration; later calls return it as it is.
		if (!cfg.configReceived()) {
			// The report comes after the ack and clears pending values: wait for it.
			cfg.start();
			cfg.update();
			waitFor(cfg::configReceived);
		}
		return cfg;
	}

	/**
	 * Sends the pending values as the panels do, then waits for the configuration report that the
	 * refresh brings (it clears pending values, so new ones are staged only after it).
	 */
	public static boolean download(FlsDeviceConfig<?, ?> cfg, boolean persistent) throws Exception {
		// This is an identity test: the wait ends when a new raw configuration object is in place,
		// not when its contents differ.
		Object before = cfg.getRawConfig();
		// A refused download returns false at once, without waiting for a report.
		if (!cfg.downloadToDevice(persistent))
			return false;
		waitFor(() -> cfg.getRawConfig() != before);
		Thread.sleep(100);
		return true;
	}

	public Device stub(String serial) {
		for (Device d : service.devices.values())
			if (d.serial.equals(serial))
				return d;
		throw new AssertionError("no stand-in device " + serial);
	}
}
