package it.renletec.mboot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import javax.swing.JDialog;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import flsstub.DeviceService;
import flsstub.MBootDevice;
import flssvc.Messages.reportDeviceT.modelT;
import it.renletec.StubbedService;
import it.renletec.f3xx.panels.FirmwareUpgradeDialog;
import it.renletec.fls.FirmwarePackage;

/** MBoot devices and the firmware upgrade through the program's classes and the device service stand-in. */
class FirmwareUpgradeTest {
	static StubbedService svc;
	@TempDir
	static File dir;

	@BeforeAll
	static void start() throws Exception {
		// Specs follow DeviceService.parseDevice: MBOOT, serial, hardware and software versions,
		// then the firmware code.
		svc = new StubbedService(List.of(DeviceService.parseDevice("MBOOT:MB-1:1:01:F900"),
				DeviceService.parseDevice("MBOOT:MB-2:1:01:F902")));
	}

	@AfterAll
	static void stop() {
		svc.service.stop();
	}

	/**
	 * Bytes follow i*7 truncated to a byte, so a copy at a wrong offset would not match.
	 */
	static byte[] payload(int len) {
		byte[] p = new byte[len];
		for (int i = 0; i < len; i++)
			p[i] = (byte) (i * 7);
		return p;
	}

	/** A package file: code, then version, offset and CRC as 8 hex characters each, then the payload. */
	static File pack(String name, String code, int offset, byte[] data, Integer crc) throws Exception {
		CRC32 c = new CRC32();
		c.update(data);
		// Written as ISO-8859-1, the header is 28 bytes for a four-character code. The CRC32 is
		// cast to int, and %08X prints the int's 32-bit pattern, so values above 0x7FFFFFFF still
		// take eight digits. A given crc replaces the real one to build a damaged package.
		String head = code + String.format("%08X%08X%08X", 0x0102, offset, crc == null ? (int) c.getValue() : crc);
		File f = new File(dir, name);
		byte[] h = head.getBytes(StandardCharsets.ISO_8859_1);
		byte[] all = Arrays.copyOf(h, h.length + data.length);
		System.arraycopy(data, 0, all, h.length, data.length);
		Files.write(f.toPath(), all);
		return f;
	}

	@Test
	void modelComesFromTheFirmwareCode() throws Exception {
		assertEquals(modelT.M900, device("MB-1").getDeviceType());
		assertEquals(modelT.M902, device("MB-2").getDeviceType());
	}

	/** The MBoot device with its boot data loaded (MBoot devices show no serial, so it is found by id). */
	private static MBoot device(String serial) throws Exception {
		for (it.renletec.fls.FlsDevice d : svc.driver.getDevices())
			if (svc.service.devices.get(d.getDeviceId()).serial.equals(serial)) {
				MBootConfig cfg = (MBootConfig) d.getConfig();
				// Boot data is requested only once per device. Later calls reuse the loaded
				// config.
				if (!cfg.configReceived()) {
					cfg.start();
					cfg.update();
					StubbedService.waitFor(cfg::configReceived);
				}
				return (MBoot) d;
			}
		throw new AssertionError(serial);
	}

	@Test
	void validPackageIsFlashedAndActivated() throws Exception {
		MBoot dev = device("MB-1");
		MBootDevice stub = (MBootDevice) svc.service.devices.get(dev.getDeviceId());
		// Filling 0x1000 to 0x1FFF with 0x55 lets erased 0xFF bytes be told apart from untouched
		// ones.
		Arrays.fill(stub.flash, 0x1000, 0x2000, (byte) 0x55);
		byte[] data = payload(3000);
		FirmwarePackage fp = new FirmwarePackage(pack("ok.mfw", "F900", 0x1000, data, null));
		assertTrue(fp.isValid());
		assertTrue(dev.isFirmwareCompatible(fp, false));
		assertTrue(dev.downloadFirmware(fp));
		// The 3000 payload bytes fill 0x1000 to 0x1BB7. Three erase steps cover 3072 bytes, up to
		// 0x1BFF, which the checks below probe at both ends.
		assertArrayEquals(data, Arrays.copyOfRange(stub.flash, 0x1000, 0x1000 + 3000));
		// Erased in three 1024-byte steps: the rest of the third step is blank, past it untouched.
		assertEquals((byte) 0xFF, stub.flash[0x1000 + 3000]);
		assertEquals((byte) 0xFF, stub.flash[0x1BFF]);
		assertEquals((byte) 0x55, stub.flash[0x1C00]);
		assertEquals(fp.getCrc(), stub.getBoot().getCrc32());
		assertEquals(10, stub.getBoot().getState());
		assertEquals(3000, stub.getBoot().getLen());
	}

	@Test
	void damagedOrForeignPackagesAreRefused() throws Exception {
		byte[] data = payload(100);
		// The header CRC 0x1234 does not match the payload.
		assertFalse(new FirmwarePackage(pack("crc.mfw", "F900", 0x1000, data, 0x1234)).isValid());
		// Only 12 characters, shorter than a 28-byte header.
		Files.write(new File(dir, "short.mfw").toPath(), "F90000000102".getBytes(StandardCharsets.ISO_8859_1));
		assertFalse(new FirmwarePackage(new File(dir, "short.mfw")).isValid());
		// Full header length, but the version field holds XY, which is not hex.
		Files.write(new File(dir, "hex.mfw").toPath(), "F900000001XY0000100000000000".getBytes(StandardCharsets.ISO_8859_1));
		assertFalse(new FirmwarePackage(new File(dir, "hex.mfw")).isValid());
		FirmwarePackage other = new FirmwarePackage(pack("other.mfw", "F902", 0x1000, data, null));
		assertTrue(other.isValid());
		// The header has no length field, so the length is the 100 payload bytes. The package is
		// valid on its own, but MB-1 runs F900 and must refuse F902 firmware.
		assertEquals(100, other.getLen());
		assertFalse(device("MB-1").isFirmwareCompatible(other, false));
	}

	@Test
	void dialogMainOpensTheDialog() throws Exception {
		// The dialog is modal: main() returns only when it closes.
		Thread t = new Thread(() -> FirmwareUpgradeDialog.main(new String[0]));
		// The test only polls for any visible JDialog and never closes it.
		t.setDaemon(true);
		t.start();
		StubbedService.waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isVisible())
					return true;
			return false;
		});
	}
}
