/*
 * Stand-in for a device behind the FLS device service (not a real device): its identity.
 */
package flsstub;

import com.google.protobuf.ByteString;

import flssvc.Messages.reportDeviceT;
import flssvc.Messages.reportDeviceT.modelT;

public abstract class Device {
	public final modelT model;
	public final String serial, hwver, swver;
	/** A write-protected device refuses to store its configuration. */
	public boolean writeProtected;

	protected Device(modelT model, String serial, String hwver, String swver) {
		this.model = model;
		this.serial = serial;
		this.hwver = hwver;
		this.swver = swver;
	}

	public reportDeviceT report(reportDeviceT.eventT event) {
		return reportDeviceT.newBuilder().setEvent(event).setModel(model).setHwver(hwver).setSwver(swver)
				.setSnum(ByteString.copyFromUtf8(serial)).build();
	}
}
