/*
 * Checks pure rules that need no service. They cover flow and volume unit conversion, rounding to
 * significant digits, display format patterns and tolerant comparison. They also cover how pipe
 * and diameter codes and hardware diameter values map onto the F330 and F360 tables.
 */
package it.renletec.fls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import flssvc.Messages.flowUnitT;
import flssvc.Messages.hwCfgT;
import flssvc.Messages.volUnitT;
import it.renletec.f330.F330Diameters;
import it.renletec.f360.F360Diameters;
import it.renletec.f3xx.F3xxConfig;

/** The rules the device jobs rest on: units, rounding, diameter codes. */
class RulesTest {

	@Test
	void unitsConvertThroughLitresPerSecond() {
		// 1 l/s is 3600 l/h. 60 l/min is 1 l/s, which is 3.6 m3/h. 1 l/s is about 15.85 US gallons
		// per minute.
		assertEquals(3600, Units.convertFlowUnit(1, flowUnitT.dm3_s, flowUnitT.dm3_h), 1e-9);
		assertEquals(3.6, Units.convertFlowUnit(60, flowUnitT.dm3_m, flowUnitT.m3_h), 1e-9);
		assertEquals(15.850, Units.convertFlowUnit(1, flowUnitT.dm3_s, flowUnitT.gpm), 1e-3);
		assertEquals(1, Units.convertVolUnit(1000, volUnitT.dm3, volUnitT.m3), 1e-9);
		assertEquals(3.785, Units.convertVolUnit(1, volUnitT.gal_US, volUnitT.dm3), 1e-3);
	}

	@Test
	void roundingKeepsFiveSignificantDigits() {
		// With five significant digits, 123.456 keeps two decimals and 0.12345 keeps four. The
		// format pattern gives the decimals left after the integer digits: two for 123.4, none for
		// 123456. 0.151 and 0.149 differ by 0.002, within the 0.05 given, so compare returns 0.
		assertEquals(123.46, Rounding.roundDigits(123.456, 5), 1e-9);
		assertEquals(0.1235, Rounding.roundDigits(0.12345, 5), 1e-9);
		assertEquals("0.00", Rounding.digitsToFormat(123.4, 5));
		assertEquals("0", Rounding.digitsToFormat(123456, 5));
		assertEquals(0, Rounding.compare(0.151, 0.149, 0.05));
	}

	@Test
	void diameterCodesParseIntoTheirTables() {
		// The code is a pipe type, a colon and two diameter names. For PVC_ISO:D63-D50 the F330
		// table gives DN D50 with K about 21.69. pipeFromCode reads only the pipe type, whatever
		// diameter follows it.
		Diameter d = F3xxConfig.diamFromCode(F330Diameters.DIAM_KEY, "PVC_ISO:D63-D50");
		assertEquals(Diameter.D.D50, d.getDN());
		assertEquals(21.69, d.getK(), 0.01);
		assertEquals(PipeType.PP_BS, F3xxConfig.pipeFromCode("PP_BS:OTHER"));
		assertSame(Diameter.OTHER, F3xxConfig.diamFromCode(F360Diameters.DIAM_KEY, "PVC_ISO:NC-NC"));
		// Every pipe type offers the custom diameter.
		assertSame(Diameter.OTHER, F3xxConfig.diamFromCode(F330Diameters.DIAM_KEY, "PVC_ASTM_SCH_80:NC-NC"));
		assertSame(Diameter.OTHER, F3xxConfig.diamFromCode(F360Diameters.DIAM_KEY, "PVC_ASTM_SCH_80:NC-NC"));
		// A code with no diameter part, or with names missing from the table, yields null rather
		// than an exception.
		assertNull(F3xxConfig.diamFromCode(F330Diameters.DIAM_KEY, "PVC_ISO"));
		assertNull(F3xxConfig.diamFromCode(F330Diameters.DIAM_KEY, "PVC_ISO:D1-D2"));
	}

	@Test
	void hardwareDiameterIsLookedUpInTheGivenTable() {
		// The same hardware value maps differently in each table. D_MAX is DGT400 in HW_OLD_DIAM
		// but DGT200 in HW_DIAM, and D63_110 is found only in the old table.
		assertEquals("D63_110", F360Diameters.fromHWVal(F360Diameters.HW_OLD_DIAM, hwCfgT.D63_110).getResource());
		assertEquals("DGT400", F360Diameters.fromHWVal(F360Diameters.HW_OLD_DIAM, hwCfgT.D_MAX).getResource());
		assertEquals("DGT200", F360Diameters.fromHWVal(F360Diameters.HW_DIAM, hwCfgT.D_MAX).getResource());
		assertNull(F360Diameters.fromHWVal(F360Diameters.HW_DIAM, hwCfgT.D63_110));
	}
}
