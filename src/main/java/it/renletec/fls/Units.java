/*
 * Converts flow and volume readings between protobuf units by passing through a common unit:
 * litres per second for flow and litres for volume.
 */
package it.renletec.fls;

import flssvc.Messages;

public class Units {
	
	private static final double L_TO_US_GALLON = 3.785411784;
	
	/**
	 * Units not listed fall to default and are treated as already being l/s; for example, 3.6 m3_h
	 * becomes 1 l/s and then 60 dm3_m.
	 */
	public static final double convertFlowUnit(double value,Messages.flowUnitT from,Messages.flowUnitT to) {
		// Convert to l/s
		switch (from) {
		case dm3_h:
			value /= 3600.0;
			break;
		case dm3_m:
			value /= 60.0;
			break;
		case m3_h:			
			value *= (1e3 / 3600.0);
			break;		
		case gpm:
			// One US gallon is L_TO_US_GALLON litres, so multiplying gpm by that value over 60
			// gives l/s.
			value *= L_TO_US_GALLON / 60.0;
			break;
		default:
			break;
		}		
		// Convert from l/s
		switch (to) {
		case dm3_h:
			value *= 3600.0;
			break;
		case dm3_m:
			value *= 60.0;
			break;
		case m3_h:			
			value /= (1e3 / 3600.0);
			break;	
		case gpm:
			value /= L_TO_US_GALLON / 60.0;
			break;
		default:
			break;
		}		
		return value;
	}
	
	/**
	 * Uses the same scheme with litres as the pivot: 1 m3 becomes 1000 l, which is about 264.17
	 * gal_US.
	 */
	public static final double convertVolUnit(double value,Messages.volUnitT from,Messages.volUnitT to) {
		// Convert to Liters
		switch (from) {
		case gal_US:
			value *= L_TO_US_GALLON;
			break;
		case m3:
			value *= 1e3;
			break;
		default:
			break;
		}		
		// Convert from Liters
		switch (to) {
		case gal_US:
			value /= L_TO_US_GALLON;
			break;
		case m3:
			value /= 1e3;
			break;
		default:
			break;
		}		
		return value;
	}
}
