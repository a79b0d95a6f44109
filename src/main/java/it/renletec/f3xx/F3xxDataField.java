/*
 * Names each F3xx configuration, calibration and simulation value, one constant per field;
 * F3xxDeviceConfig uses it as the field type of its configuration.
 */
package it.renletec.f3xx;

/**
 * This enum maps all available data
 */
public enum F3xxDataField {
	SERIAL_NUMBER, SENSOR_TYPE, ADJ4MA, ADJ20MA, DIRECTION, HWCFG, DIAM, CUST_DIAM, DIGITAL_OUT_MODE, 
	TOT_UNIT, FLOW_UNIT, FILTER_AVG, FILTER_SENS, CUTOFF_TH, CUTOFF_DELAY, SENS_GAIN, FLOW4MA, FLOW20MA, DOUT_SP1,
	DOUT_SP2, DOUT_HYST, DOUT_LEN,MIN_GAIN_FACT, MAX_GAIN_FACT, 
	SIM_FREQ_EN, SIM_FREQ_VAL, SIM_DIR_EN, SIM_DIR_VAL, SIM_DO_EN, SIM_DO_VAL, SIM_ANALOG_EN, SIM_ANALOG_VAL, 
	COMP_CURVE, FACTORY_SENS_GAIN, GAIN_STRENGTH_MODE, PPL 
};
