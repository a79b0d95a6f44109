/*
 * Stand-in for a boot-loader (MBoot) device behind the FLS device service (not a real device):
 * a flash memory (erased bytes 0xFF) and its boot data.
 */
package flsstub;

import java.util.Arrays;
import java.util.zip.CRC32;

import flssvc.Messages.bootAppDataT;
import flssvc.Messages.reportDeviceT.modelT;

public class MBootDevice extends Device {
	public final byte[] flash = new byte[256 * 1024];
	private bootAppDataT boot;

	public MBootDevice(String serial, String hwver, String swver, String code) {
		super(modelT.MBOOT, serial, hwver, swver);
		Arrays.fill(flash, (byte) 0xFF);
		int c = 0;
		for (char ch : code.toCharArray())
			c = (c << 8) | ch;
		boot = bootAppDataT.newBuilder().setMagic(0).setState(0).setOffset(0x1000).setLen(0).setCrc32(0)
				.setVersion(0).setCode(c).build();
	}

	public synchronized bootAppDataT getBoot() {
		return boot;
	}

	public synchronized void setBoot(bootAppDataT b) {
		boot = boot.toBuilder().mergeFrom(b).build();
	}

	private boolean inFlash(long offset, long len) {
		return offset >= 0 && len >= 0 && offset + len <= flash.length;
	}

	public synchronized boolean erase(int offset, int len) {
		if (!inFlash(offset, len))
			return false;
		Arrays.fill(flash, offset, offset + len, (byte) 0xFF);
		return true;
	}

	public synchronized boolean write(int offset, byte[] data) {
		if (!inFlash(offset, data.length))
			return false;
		System.arraycopy(data, 0, flash, offset, data.length);
		return true;
	}

	/** CRC32 of the flash range, or null when it lies outside the flash. */
	public synchronized Integer crc(int offset, int len) {
		if (!inFlash(offset, len))
			return null;
		CRC32 crc = new CRC32();
		crc.update(flash, offset, len);
		return (int) crc.getValue();
	}
}
