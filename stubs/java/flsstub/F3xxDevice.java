/*
 * Stand-in for an F330, F360 or F663 flow sensor behind the device service (not a real device):
 * keeps a working, a stored and a factory configuration and computes its measures from them.
 */
package flsstub;

import com.google.protobuf.ByteString;

import flssvc.Messages.f3xxConfigT;
import flssvc.Messages.f3xxMeasureT;
import flssvc.Messages.flowDirT;
import flssvc.Messages.flowUnitT;
import flssvc.Messages.hwCfgT;
import flssvc.Messages.measureT;
import flssvc.Messages.reportDeviceT.modelT;
import flssvc.Messages.volUnitT;

public class F3xxDevice extends Device {
	/** The velocity of the water in the pipe, m/s. */
	public static double velocity = 1.0;

	private final f3xxConfigT factory;
	private f3xxConfigT working, stored;
	private double total;
	private long lastTime = System.currentTimeMillis();
	private boolean alarm;
	private double pulseFrom;
	private long pulseUntil;
	private long belowCutoffSince = -1;

	public F3xxDevice(modelT model, String serial, String hwver, String swver, hwCfgT hwCfg) {
		super(model, serial, hwver, swver);
		f3xxConfigT.Builder b = f3xxConfigT.newBuilder()
				.setSnum(ByteString.copyFromUtf8(serial))
				.setDiam("PVC_ISO:D63-D50").setCustomDiam(50)
				.setFlowUnit(flowUnitT.dm3_s).setVolUnit(volUnitT.dm3)
				.setMfilterWidth(f3xxConfigT.mfilterDimT.filt_short)
				.setMfilterSens(f3xxConfigT.mfilterSensT.sens_medium)
				.setSensGain(1.0f).setFlow4Ma(0).setFlow20Ma(5)
				.setDoutMode(f3xxConfigT.digOutModeT.dout_off)
				.setDoutThresh(2).setDoutThresh2(1).setDoutHyst(0.1f).setDoutLen(0.5f)
				.setSimuFreqEnabled(false).setSimuFreqOutput(0)
				.setSimuCurrentEnabled(false).setSimuCurrentOutput(4)
				.setSimuDigioutEnabled(false).setSimuDigitalOutput(false)
				.setSimuDirectionEnabled(false).setSimuDirection(flowDirT.forward);
		if (model == modelT.F330) {
			boolean v3 = Integer.parseInt(hwver) >= 3;
			b.setSensorType(f3xxConfigT.sensorTypeT.pipe).setPpl(21.69f)
					.setAdj4Ma(v3 ? 3333 : 814).setAdj20Ma(v3 ? 627 : 69);
		} else {
			b.setPpl(39.88f).setAdj4Ma(814).setAdj20Ma(69)
					.setHardwareConfig(hwCfg).setDirection(flowDirT.forward)
					.setCutoffThresh(model == modelT.F663 ? 0.15f : 0.05f).setCutoffDelay(5000)
					.setFactorySensGain(1.0f).setKgainMin(0.5f).setKgainMax(1.5f)
					.setCcurveId(flssvc.Messages.compCurveIdT.curve_std)
					.setGainStrengthMode(f3xxConfigT.gain_strength_modeT.gain_normal);
		}
		factory = b.build();
		working = stored = factory;
	}

	public synchronized f3xxConfigT getConfig() {
		return working;
	}

	public synchronized f3xxConfigT getStored() {
		return stored;
	}

	/** Applies the fields sent; persistent also stores the result. */
	public synchronized boolean setConfig(f3xxConfigT cfg, boolean persistent) {
		if (persistent && writeProtected)
			return false;
		measure();
		if (cfg.getResetVolume())
			total = 0;
		working = working.toBuilder().mergeFrom(cfg).clearResetVolume().build();
		if (persistent)
			stored = working;
		return true;
	}

	public synchronized void factoryReset() {
		working = stored = factory;
	}

	public synchronized void reload() {
		working = stored;
	}

	private static double toUnit(double lps, flowUnitT u) {
		switch (u) {
		case dm3_m: return lps * 60;
		case dm3_h: return lps * 3600;
		case m3_h: return lps * 3.6;
		case gpm: return lps * 60 / 3.785411784;
		default: return lps;
		}
	}

	private static double toUnit(double litres, volUnitT u) {
		switch (u) {
		case m3: return litres / 1000;
		case gal_US: return litres / 3.785411784;
		default: return litres;
		}
	}

	/** Measures the flow through the configured pipe at the stand-in's velocity. */
	public synchronized measureT measure() {
		f3xxConfigT c = working;
		long now = System.currentTimeMillis();
		double dt = (now - lastTime) / 1000.0;
		lastTime = now;
		double d = c.getCustomDiam();
		double flow = velocity * d * d / 1273.2 * c.getSensGain();
		if (model != modelT.F330) {
			if (velocity < c.getCutoffThresh()) {
				if (belowCutoffSince < 0)
					belowCutoffSince = now;
				if (now - belowCutoffSince >= c.getCutoffDelay())
					flow = 0;
			} else
				belowCutoffSince = -1;
		}
		total += flow * dt;
		int freq = (int) Math.round(flow * c.getPpl());
		if (c.getSimuFreqEnabled())
			freq = c.getSimuFreqOutput();
		double qu = toUnit(flow, c.getFlowUnit());
		double current;
		if (c.getSimuCurrentEnabled())
			current = c.getSimuCurrentOutput();
		else if (c.getFlow20Ma() == c.getFlow4Ma())
			current = 4;
		else
			current = Math.max(4, Math.min(20, 4 + 16 * (qu - c.getFlow4Ma()) / (c.getFlow20Ma() - c.getFlow4Ma())));
		double sp1 = c.getDoutThresh(), sp2 = c.getDoutThresh2(), hyst = c.getDoutHyst();
		switch (c.getDoutMode()) {
		case dout_low:
			alarm = qu < sp1 || (alarm && qu <= sp1 + hyst);
			break;
		case dout_high:
			alarm = qu > sp1 || (alarm && qu >= sp1 - hyst);
			break;
		case dout_window_out:
			alarm = qu > sp1 || qu < sp2 || (alarm && (qu > sp1 - hyst || qu < sp2 + hyst));
			break;
		case dout_window_in:
			alarm = (qu <= sp1 && qu >= sp2) || (alarm && qu <= sp1 + hyst && qu >= sp2 - hyst);
			break;
		case dout_pulse:
			double vol = toUnit(total, c.getVolUnit());
			if (sp1 > 0 && vol - pulseFrom >= sp1) {
				pulseFrom = vol - (vol - pulseFrom) % sp1;
				pulseUntil = now + (long) (c.getDoutLen() * 1000);
			}
			alarm = now < pulseUntil;
			break;
		default:
			alarm = false;
		}
		if (c.getSimuDigioutEnabled())
			alarm = c.getSimuDigitalOutput();
		f3xxMeasureT.Builder m = f3xxMeasureT.newBuilder().setFreq(freq).setFlow((float) flow).setTotFlow(total)
				.setCurrent((float) current).setAlarm(alarm ? f3xxMeasureT.alarmT.on : f3xxMeasureT.alarmT.off);
		if (model != modelT.F330)
			m.setDirection(c.getSimuDirectionEnabled() ? c.getSimuDirection() : flowDirT.forward);
		return measureT.newBuilder().setF3Xx(m).build();
	}
}
