/*
 * Holds an F360 device's configuration as the device reports it, and turns edited fields into
 * values on an outgoing config builder. configUpdated copies each field present in an incoming
 * f3xxConfigT through setters. Each setter sets the inherited configChanged flag only when the new
 * value differs, judged at the rounding precision for doubles, so repeating an identical report
 * leaves the flag alone. With old firmware the diameter comes from the hardware config and the
 * pipe type is always OTHER. recalculateK derives the K factor from the selected diameter or from
 * the custom diameter.
 */
package it.renletec.f360;

import flssvc.Messages;

import it.renletec.f3xx.F3xxConfig;
import it.renletec.f3xx.F3xxDataField;
import it.renletec.fls.Diameter;
import it.renletec.fls.FlsDevice;
import it.renletec.fls.PipeType;
import it.renletec.fls.Rounding;
import it.renletec.log.Logger;

public class F360Config extends F3xxConfig
{
	public static final Double CUTOFF_TH_MIN_DLY_MIN = 0.15;
	
	public static final int CUR_ADJ_MIN  = 0;
	public static final int CUR_ADJ_MAX  = 1000;
	public static final int CUR_ADJ_PREC = 1;	
	public static final int CUR_ADJ4MA_BASE = 814;
	public static final int CUR_ADJ20MA_BASE = 69;
	
	public enum CutoffDelay { 
		Min(100), 
		Std(5000), 
		Max(10000);
		
		private int delay;
		
		CutoffDelay(int cd) { delay = cd; }
		
		public int getDelay() { return delay; }
		/**
		 * Returns null when no constant has exactly this delay, for example 2000; configUpdated
		 * then logs the value and falls back to Std.
		 */
		public static CutoffDelay fromValue(int v) {
			for (CutoffDelay d : CutoffDelay.values())
				if (v == d.getDelay()) return d;
			
			return null;
		}
	};
	
	
	
	/**
	 * Stays unknown until a report carries a hardware config; F360.isManageable requires its
	 * number to equal D_MAX_VALUE.
	 */
	private Messages.hwCfgT hwCfg = Messages.hwCfgT.unknown;
	private Messages.flowDirT direction = Messages.flowDirT.forward;
	private Messages.compCurveIdT compCurve;
	/**
	 * These boxed fields stay null until a report sets them, and the double getters unbox them, so
	 * calling one earlier throws NullPointerException.
	 */
	private Double cutOffTh;
	private CutoffDelay cutOffDelay;
	private Double factSensGain;
	private Double minGainFact;
	private Double maxGainFact;
	private Messages.f3xxConfigT.gain_strength_modeT gainStrengthMode;
	
	public F360Config(FlsDevice dev) {
		super(dev);
	}
	
	@Override
	public Diameter getDiam() {
		// Firmware below F360_MIN_VERSION, or a version string that does not parse as hex, counts
		// as old, and the diameter is then looked up from hwCfg in the old diameter table.
		if(((F360)dev).isOldFW()) {
			return F360Diameters.fromHWVal(F360Diameters.HW_OLD_DIAM, hwCfg);
		} else {
			return super.getDiam();
		}
	}
	
	@Override
	protected void configUpdated(Messages.f3xxConfigT cfg) {
		if(cfg.hasDirection())
			setDirection(cfg.getDirection());
		
		if (cfg.hasHardwareConfig())
			setHwCfg(cfg.getHardwareConfig());
		
		if (cfg.hasCutoffThresh())
			setCutOffTh(Rounding.round(cfg.getCutoffThresh(), CUTOFF_TH_PREC));
		
		if (cfg.hasCutoffDelay()) {
			CutoffDelay d = CutoffDelay.fromValue(cfg.getCutoffDelay());
			if (d == null) {
				Logger.getInstance().error(String.format("Unable to handle Cutoff Delay of %d", cfg.getCutoffDelay()));
				d = CutoffDelay.Std;
			}
			
			setCutOffDelay(d);
		}
		
		if (cfg.hasFactorySensGain())
			setFactorySensGain(Rounding.round(cfg.getFactorySensGain(), SIGNAL_ADJ_PREC));
		
		if (cfg.hasKgainMin())
			setMinGainFact(cfg.getKgainMin());
		
		if (cfg.hasKgainMax())
			setMaxGainFact(cfg.getKgainMax());
		
		if (cfg.hasCcurveId())
			setCompCurve(cfg.getCcurveId());
		
		if (cfg.hasGainStrengthMode())
			setGainStrengthMode(cfg.getGainStrengthMode());
		
		if(cfg.hasDiam()) {	
			// NUL characters are stripped before the code is checked; only the validity flag
			// changes here, and the stored diameter is not updated.
			String diam = cfg.getDiam().replace("\0", "");
			boolean valid = isDiamValid(diam);
			setConfigValid(valid);
		}
	}
	
	@Override
	public boolean setFieldValue(F3xxDataField field, Object value, Messages.f3xxConfigT.Builder f3xxbuilder) {	
		switch(field) {
		case DIAM:
		{
			String sv = (String)value;
			
			Diameter d = diamFromCode(sv);
			// For a standard diameter the custom diameter sent is set to its nominal size in mm;
			// OTHER leaves the custom value to the CUST_DIAM field.
			if(!Diameter.OTHER.equals(d))
				f3xxbuilder.setCustomDiam((float)d.getDN().getMm());
			
			recalcKNeeded();
				
			f3xxbuilder.setDiam(sv);
			return true;
		}
			
		case CUST_DIAM:
		{
			Double custDiam = (Double)value;
			
			recalcKNeeded();
			f3xxbuilder.setCustomDiam(custDiam.floatValue());
			return true;
		}
			
		// Only a CutoffDelay value is written; any other type breaks to the final return false, so
		// the field counts as not set.
		case CUTOFF_DELAY
			:

				if(value instanceof CutoffDelay) {
					CutoffDelay cd = (CutoffDelay)value;
					f3xxbuilder.setCutoffDelay(cd.getDelay());
				} else {
					break;
				}
				
				return true;
				
		default:
			return false;
		}
		
		return false;
	}
	
	@Override
	public PipeType getPipeType() {
		if(((F360)dev).isOldFW()) {
			return PipeType.OTHER;
		} else {
			return super.getPipeType();
		}
	}
	
	@Override
	protected Double recalculateK() {
		Diameter d = getDiam();
		if(d != null) {
			double custDiam = getCustomDiam();
			
			double k;
			if(Diameter.OTHER.equals(d)) {
				// The result equals 127320 divided by the square of the custom diameter: 100 mm
				// gives about 12.73, and 200 mm gives about 3.18, scaled below to about 2.23. A
				// custom diameter of 0 gives Infinity.
				k = (double)100.0/((custDiam*custDiam)/1273.2f);
				if(custDiam > 125) {
					k *= 0.7f;
				}
			} else
				k = d.getK();
			
			return k;
		} else {
			// Returns null when getDiam finds no diameter.
			Logger.getInstance().error("Unable to calculate K factor\n");
			return null;
		}
	}
	public Messages.hwCfgT getHwCfg() {
		return hwCfg;
	}

	private void setHwCfg(Messages.hwCfgT v) {
		if(hwCfg != v) {
			configChanged = true;
			
			hwCfg = v;
		}
	}

	protected void setDirection(Messages.flowDirT flowDirT) {
		if(direction != flowDirT) {
			direction = flowDirT;
			configChanged = true;
		}
	}
	public Messages.flowDirT getDirection() {
		return direction;
	}



	public double getCutOffTh() {
		return cutOffTh;
	}



	public void setCutOffTh(double th) {
		// A difference smaller than CUTOFF_TH_PREC neither marks the config changed nor replaces
		// the stored value.
		if(cutOffTh == null || Rounding.compare(th, cutOffTh, CUTOFF_TH_PREC) != 0) {
			configChanged = true;
			
			cutOffTh = th;
		}
	}



	public CutoffDelay getCutOffDelay() {
		return cutOffDelay;
	}

	public void setCutOffDelay(CutoffDelay dly) {
		if(cutOffDelay == null || dly != cutOffDelay) {
			configChanged = true;
			
			cutOffDelay = dly;
		}
	}



	public double getFactorySensGain() {
		return factSensGain;
	}



	public void setFactorySensGain(double gain) {
		if(factSensGain == null || Rounding.compare(gain, factSensGain, SIGNAL_ADJ_PREC) != 0) {
			configChanged = true;
			
			factSensGain = gain;
		}
	}
	public void setMinGainFact(double gain) {
		if (minGainFact == null || Rounding.compare(minGainFact, gain, SIGNAL_ADJ_PREC) !=0) {
			configChanged = true;
			minGainFact = gain;
		}
	}
	public double getMinGainFact() {
		return minGainFact;
	}

	public void setMaxGainFact(double gain) {
		if (maxGainFact == null || Rounding.compare(maxGainFact, gain, SIGNAL_ADJ_PREC) !=0) {
			configChanged = true;
			maxGainFact = gain;
		}
	}
	public double getMaxGainFact() {
		return maxGainFact;
	}
	
	
	public void setCompCurve (Messages.compCurveIdT curve) {
		// Curves are compared by their protocol number rather than by identity.
		if (compCurve == null || compCurve.getNumber() != curve.getNumber()) {
			configChanged = true;
			compCurve = curve;
		}
	}
	
	public Messages.compCurveIdT getCompCurve() {
		return compCurve;
	}
	
	public void setGainStrengthMode(Messages.f3xxConfigT.gain_strength_modeT mode) {
		if (gainStrengthMode == null || gainStrengthMode.getNumber() != mode.getNumber()) {
			configChanged = true;
			gainStrengthMode = mode;	
		}
	}
	public Messages.f3xxConfigT.gain_strength_modeT getGainStrengthMode() {
		return gainStrengthMode;
	}
	
	@Override
	protected boolean isDiamValid(String code) {
		// All three diameter operations delegate to the inherited lookups, keyed by the F360
		// diameter table.
		return isDiamValid(F360Diameters.DIAM_KEY, code);
	}
	
	@Override
	public void setDiam(String d) {
		setDiam(F360Diameters.DIAM_KEY, d);
	}
	@Override
	public Diameter diamFromCode(String code) {
		return diamFromCode(F360Diameters.DIAM_KEY, code);
	}
}
