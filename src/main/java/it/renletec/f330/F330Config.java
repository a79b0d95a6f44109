/*
 * Holds the F330 configuration on top of the F3xx base. A configuration update is accepted as
 * valid when the diameter code is known or the sensor type is not 0. Writes to DIAM and CUST_DIAM
 * go into the protobuf builder and flag the K factor for recalculation. recalculateK picks a K
 * factor by sensor type: from the diameter, by interpolating the frequency table for a custom
 * diameter, from fixed PPL constants, or from the configured PPL. Static helpers choose the
 * current adjustment limits and bases by hardware version.
 */
package it.renletec.f330;

import flssvc.Messages;

import it.renletec.f3xx.F3xxConfig;
import it.renletec.f3xx.F3xxDataField;
import it.renletec.fls.Diameter;
import it.renletec.fls.FlsDevice;
import it.renletec.log.Logger;

public class F330Config extends F3xxConfig {

	
	private static final double SENSOR_ULF01H_PPL = 8431;
	private static final double SENSOR_ULF03H_PPL = 3394;
	
    /**
     * Current adjustment limits and bases. The _V3 values apply to hardware version 3 or later,
     * the others to earlier versions.
     */
    private static final int CUR_ADJ_MIN = 0;
    private static final int CUR_ADJ_MAX = 1000;
    private static final int CUR_ADJ_MAX_V3 = 4000;
    public static final int CUR_ADJ_PREC = 1;
    private static final int CUR_ADJ4MA_BASE = 814;
    private static final int CUR_ADJ20MA_BASE = 69;
    private static final int CUR_ADJ4MA_BASE_V3 = 3333;
    private static final int CUR_ADJ20MA_BASE_V3 = 627;
    
	/**
	 * Pairs a nominal diameter with a frequency. FreqTable lists these in ascending DN order,
	 * which the interpolation in getFreqfromDN relies on.
	 */
	public static class DNFreq {
		private int dn;
		private double freq;
		
		public DNFreq(int dn, double freq) {
			this.dn = dn;
			this.freq = freq;
		}
		
		public int getDN() {
			return dn;
		}
		
		public double getFreq() {
			return freq;
		}
	}
	
	private static DNFreq[] FreqTable = {
		new DNFreq(50  , 55.31),
		new DNFreq(65  , 54.08),
		new DNFreq(80  , 51.36),
		new DNFreq(100 , 47.02),
		new DNFreq(110 , 46.08),
		new DNFreq(125 , 45.16),
		new DNFreq(150 , 44.26),
		new DNFreq(180 , 42.50),
		new DNFreq(200 , 41.65),
		new DNFreq(225 , 40.82),
		new DNFreq(250 , 40.00),
		new DNFreq(280 , 39.20),
	};

    public F330Config(FlsDevice dev) {
        super(dev);
    }
    
    @Override
    protected void configUpdated(Messages.f3xxConfigT cfg) {
        // NUL characters are removed from the diameter code before lookup. If the diameter or the
        // sensor type is missing from the update, validity is left as it was.
        if(cfg.hasDiam() && cfg.hasSensorType()) {
            String diam = cfg.getDiam().replace("\0", "");
            boolean valid = isDiamValid(diam) || cfg.getSensorType().getNumber() != 0;
            setConfigValid(valid);
        }
    }
    
    @Override
    public boolean setFieldValue(F3xxDataField field, Object value, Messages.f3xxConfigT.Builder f3xxbuilder) {
        
        boolean parsed = true;
        
        switch(field) {
        // For a standard diameter, the custom diameter is also set to that DN in millimetres, so
        // the two stay consistent. For OTHER, the existing custom diameter is kept.
        case DIAM:
            String sv = (String)value;
            Diameter d = diamFromCode(sv);
            if(!Diameter.OTHER.equals(d)) {
                f3xxbuilder.setCustomDiam((float) d.getDN().getMm());
            }
            recalcKNeeded();
            f3xxbuilder.setDiam(sv);
            break;
        case CUST_DIAM:
            Double custDiam = (Double)value;
            recalcKNeeded();
            f3xxbuilder.setCustomDiam(custDiam.floatValue());						
            break;
        // Returns false for any other field, telling the caller that the field was not handled
        // here.
        default:
            parsed = false;
            break;
        }
        return parsed;
    }

    @Override
    protected Double recalculateK() {
        Diameter d;
        Double retval = null;
        
        // Sensor type 0 derives K from the diameter. Types 1 and 2 use fixed constants, and type 3
        // uses the configured PPL. Any other type returns null.
        switch(getSensorType().getNumber()) {
        case 0:
                d = getDiam();
                if(d != null) {
                    double k;
                    if(Diameter.OTHER.equals(d)) {
                        double custDiam = getCustomDiam();
                        double freq = getFreqfromDN(custDiam);
                        // For example, a custom diameter of 100 gives a frequency of 47.02 and an
                        // area term of 10000 / 1273.2 ≈ 7.854, so k ≈ 5.99. An out-of-range
                        // diameter gives a frequency of 0 and so k = 0, or NaN when the diameter
                        // is 0.
                        k = freq / (custDiam * custDiam / 1273.2f);
                    }
                    else {
                        k = d.getK();
                    }
                    retval = k;
                }
                else {
                    Logger.getInstance().error("Unable to calculate K factor\n");
                }
            break;
            
        case 1:
            retval = SENSOR_ULF01H_PPL;
            break;

        case 2:
            retval = SENSOR_ULF03H_PPL;
            break;
        case 3:
            retval = getPpl();
            break;
        
        }
        return retval;
    }
    
	private double getFreqfromDN(double diam) {
		double dx, dy;
		
		// Outside 50..280 there is no table entry, and 0 is returned as an error value.
		if(diam < 50 || diam > FreqTable[FreqTable.length - 1].dn) {
			Logger.getInstance().error(String.format("Diameter %f is out of range (50 <= d <= 280 )\n", diam));
			return 0.0d;
		}
		
		// Interpolates linearly between the two entries around diam. For example, 90 lies between
		// 80 (51.36) and 100 (47.02): 51.36 + 10 × (−4.34 / 20) = 49.19. An exact entry such as 50
		// returns its own frequency.
		for(int i = 1; i < FreqTable.length; i++) {
			if(diam <= FreqTable[i].dn) {
				dx = FreqTable[i].dn - FreqTable[i-1].dn;
				dy = FreqTable[i].freq - FreqTable[i-1].freq;
				return (diam - FreqTable[i-1].dn) * dy/dx + FreqTable[i-1].freq;
			}
		}
		
		// not reached: the loop ends at the last entry
		return 0.0d;
	}

    @Override
    protected boolean isDiamValid(String code) {
        return isDiamValid(F330Diameters.DIAM_KEY, code);
    }

    @Override
    public void setDiam(String d) {
        setDiam(F330Diameters.DIAM_KEY, d);
    }

    @Override
    public Diameter diamFromCode(String code) {
        return diamFromCode(F330Diameters.DIAM_KEY, code);
    }
    
    public static int getAdjMin(FlsDevice dev) {
    	return CUR_ADJ_MIN;
    }

    /**
     * The hardware version is parsed as an integer. An unparseable or null version, which also
     * makes parseInt throw NumberFormatException, counts as version 2. Version 3 or later gets
     * 4000, and earlier versions get 1000.
     */
    public static int getAdjMax(FlsDevice dev) {
    	int v;
    	try {
    		v = Integer.parseInt(dev.getHWVer());
    	}
    	catch(NumberFormatException ex) {
    		v = 2;
    	}
    	return (v >= 3) ? CUR_ADJ_MAX_V3 : CUR_ADJ_MAX;
    }
    
    /**
     * Uses the same version rule as getAdjMax: 3333 for version 3 or later, otherwise 814.
     */
    public static int getAdj4maBase(FlsDevice dev) {
    	int v;
    	try {
    		v = Integer.parseInt(dev.getHWVer());
    	}
    	catch(NumberFormatException ex) {
    		v = 2;
    	}
    	return (v >= 3) ? CUR_ADJ4MA_BASE_V3 : CUR_ADJ4MA_BASE;
    }
    
    /**
     * Uses the same version rule: 627 for version 3 or later, otherwise 69.
     */
    public static int getAdj20maBase(FlsDevice dev) {
    	int v;
    	try {
    		v = Integer.parseInt(dev.getHWVer());
    	}
    	catch(NumberFormatException ex) {
    		v = 2;
    	}
    	return (v >= 3) ? CUR_ADJ20MA_BASE_V3 : CUR_ADJ20MA_BASE;
    }
}
