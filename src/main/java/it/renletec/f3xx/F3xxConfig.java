/*
 * Keeps an in-memory copy of a flow device's F3xx settings and moves them both ways as
 * protocol-buffer messages. Incoming configT messages pass through configUpdated into
 * f3xxConfigUpdated, which hands each field that is present to a setter; a setter raises the
 * inherited configChanged flag only when the value really differs. Outgoing edits arrive as a map
 * in implDownloadToDevice. Each edit is first offered to the subclass through setFieldValue and is
 * otherwise encoded here. The batch is then applied locally, may be extended with a recomputed
 * ppl, and is sent with sendConfig. Subclasses supply diameter handling, K recalculation and their
 * own reaction to each applied config.
 */
package it.renletec.f3xx;

import com.google.protobuf.ByteString;

import flssvc.Messages.compCurveIdT;
import flssvc.Messages.configT;
import flssvc.Messages.f3xxConfigT;
import flssvc.Messages.f3xxConfigT.digOutModeT;
import flssvc.Messages.f3xxConfigT.mfilterDimT;
import flssvc.Messages.f3xxConfigT.mfilterSensT;
import flssvc.Messages.f3xxConfigT.sensorTypeT;
import flssvc.Messages.flowDirT;
import flssvc.Messages.flowUnitT;
import flssvc.Messages.volUnitT;

import it.renletec.fls.Diameter;
import it.renletec.fls.FlsDevice;
import it.renletec.fls.PipeType;
import it.renletec.fls.Rounding;
import it.renletec.log.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses must implement setFieldValue, configUpdated(f3xxConfigT), isDiamValid(String),
 * setDiam(String), diamFromCode(String) and recalculateK. The boxed fields stay null until a
 * device message or a download sets them.
 */
public abstract class F3xxConfig extends F3xxDeviceConfig {
    // ---- F3xx-specific limits ----
    public static final Double VOL_MIN = 0.0001;
    public static final Double VOL_MAX = 99999d;
    // Digits used to round/format the total volume
    public static final int VOL_DIGITS = 5;
    // Digits used to display, for information purposes, the total volume
    public static final int VOL_DISPLAY_DIGITS = 6;

    public static final Double FLOW_MIN = 0d;
    public static final Double FLOW_MAX = 99999d;
    public static final int FLOW_DIGITS = 5;

    /**
     * Bounds and step for the sensor gain. setSensGain, incoming gain values and the SENS_GAIN,
     * FACTORY_SENS_GAIN, MIN_GAIN_FACT and MAX_GAIN_FACT downloads all round or compare with
     * SIGNAL_ADJ_PREC.
     */
    public static final Double SIGNAL_ADJ_MIN = 0.7;
    public static final Double SIGNAL_ADJ_MAX = 1.3;
    public static final Double SIGNAL_ADJ_PREC = 0.01;
    public static final String SIGNAL_ADJ_FORMAT = "#0.00";
    public static final String SIGNAL_ADJ_PERC_FORMAT = "+#%;-#%";

    /**
     * Bounds for the digital-output length. The DOUT_LEN download and setDigitalOutLen both use
     * PULSE_W_PREC as their step.
     */
    public static final Double PULSE_W_MIN = 0.1;
    public static final Double PULSE_W_MAX = 999d;
    public static final Double PULSE_W_PREC = 0.1;
    public static final String PULSE_W_FORMAT = "#0.0";

    public static final String CURRENT_FORMAT = "#0.00";
    /**
     * Step used both when a SIM_ANALOG_VAL is downloaded and when setSimCurrentOutput decides
     * whether the simulated current changed.
     */
    public static final Double CURRENT_PREC = 0.01;

    public static final Double CUTOFF_TH_MIN = 0.05;
    public static final Double CUTOFF_TH_MIN_F663 = 0.15;
    public static final Double CUTOFF_TH_MAX = 0.3;
    public static final Double CUTOFF_TH_PREC = 0.05;
    public static final String CUTOFF_TH_FORMAT = "#0.00";

    /**
     * CUTOFF_DLY_PREC is the step applied before implDownloadToDevice scales the delay by 1000
     * into an int.
     */
    public static final Double CUTOFF_DLY_MIN = 0.1;
    public static final Double CUTOFF_DLY_MAX = 20.0;
    public static final Double CUTOFF_DLY_PREC = 0.05;
    public static final String CUTOFF_DLY_FORMAT = "#0.00";

    /**
     * PPL_DIGITS sets how a ppl is rounded before download. It also sets how close two ppl values
     * must be for setPpl to treat them as equal.
     */
    public static final Double PPL_MIN = 0.0001;
    public static final Double PPL_MAX = 99999d;
    public static final int PPL_DIGITS = 5;


    // ---- F3xx-specific device configuration ----
    private String serialNumber;

    /**
     * Boxed so that null can mean not yet received. The setters treat null as always different.
     * The int and double getters unbox, so calling them before a value arrives throws
     * NullPointerException.
     */
    private Integer adj4ma;
    private Integer adj20ma;
    private Double custDiam;
    private digOutModeT doMode;
    // We have to track both the generic pipe, common to all sensors, and the actual diameter, which is sensor specific
    private PipeType pipeType;
    private Diameter diam;
    private volUnitT totUnit;
    private mfilterDimT filtAvg;
    private mfilterSensT filtSens;
    private Double sensGain;
    private flowUnitT flowUnit;
    private Double flow4mA;
    private Double flow20mA;
    private Double doSP1;
    private Double doSP2;
    private Double doHyst;
    private Double doLen;
    /**
     * The simulation fields start from fixed defaults instead of null. An incoming value equal to
     * its default therefore does not raise configChanged.
     */
    private boolean simFreqEn = false;
    private int simFreq = 0;
    private boolean simCurrentEn = false;
    private float simCurrent = 0.0f;
    private boolean simDigitalOutEn = false;
    private boolean simDigitalOut = false;
    private boolean simDirEn = false;
    private flowDirT simDir = flowDirT.forward;
    private Double ppl;

    /**
     * Set from device messages and compared with equals. A SENSOR_TYPE download also requests a K
     * recalculation.
     */
    private sensorTypeT sensorType;

    // Device initialized and ready to be used flag
    private boolean _cfgValid;

    // Tell to this config class that a change required the re-calculation of K (usually based on the added sensor type)
    private boolean recalcK;

    /**
     * The serial number starts from the device's own serial, so setSerialNumber compares later
     * values against it.
     */
    public F3xxConfig(FlsDevice dev) {
        super(dev);
        this.serialNumber = dev.getSerial();
    }

    /**
     * Only the F3xx part of the message is read here; the rest of configT is not used by this
     * method.
     */
    @Override
    protected synchronized void configUpdated(configT cfg) {
        f3xxConfigUpdated(cfg.getF3Xx());
    }

    /**
     * Fields absent from the message keep their current values, so the same method applies both
     * full device reports and the partial messages built in implDownloadToDevice. The subclass
     * hook runs last, after every common field is stored. An exception from any setter skips the
     * remaining fields and the hook, and is logged rather than rethrown.
     */
    private synchronized void f3xxConfigUpdated(f3xxConfigT cfg) {
        try {
            if (cfg.hasSensorType()) {
                setSensorType(cfg.getSensorType());
            }
            if (cfg.hasAdj4Ma()) {
                setAdj4ma((int)cfg.getAdj4Ma());
            }
            if (cfg.hasAdj20Ma()) {
                setAdj20ma((int)cfg.getAdj20Ma());
            }
            if (cfg.hasCustomDiam()) {
                setCustomDiam(cfg.getCustomDiam());
            }
            if (cfg.hasDoutMode()) {
                setDigitalOutMode(cfg.getDoutMode());
            }
            if (cfg.hasDoutThresh()) {
                setDigitalOutSP1(cfg.getDoutThresh());
            }
            if (cfg.hasDiam()) {
                // Embedded NUL characters are stripped from the diameter code before the subclass
                // parses it.
                setDiam(cfg.getDiam().replace("\0", ""));
            }
            if (cfg.hasVolUnit()) {
                setTotUnit(cfg.getVolUnit());
            }
            if (cfg.hasMfilterWidth()) {
                setFiltAvg(cfg.getMfilterWidth());
            }
            if (cfg.hasMfilterSens()) {
                setFiltSens(cfg.getMfilterSens());
            }
            if (cfg.hasSensGain()) {
                // The gain and the 4/20 mA flows get the same rounding here as on the download
                // path, so a value that comes back from the device goes through the same rounding
                // before the setter compares it.
                setSensGain(Rounding.round(cfg.getSensGain(), SIGNAL_ADJ_PREC));
            }
            if (cfg.hasFlowUnit()) {
                setFlowUnit(cfg.getFlowUnit());
            }
            if (cfg.hasFlow4Ma()) {
                setFlow4ma(Rounding.roundDigits(cfg.getFlow4Ma(), FLOW_DIGITS));
            }
            if (cfg.hasFlow20Ma()) {
                setFlow20ma(Rounding.roundDigits(cfg.getFlow20Ma(), FLOW_DIGITS));
            }
            if (cfg.hasDoutThresh()) {
                setDigitalOutSP1(cfg.getDoutThresh());
            }
            if (cfg.hasDoutThresh2()) {
                setDigitalOutSP2(cfg.getDoutThresh2());
            }
            if (cfg.hasDoutHyst()) {
                setDigitalOutHyst(cfg.getDoutHyst());
            }
            if (cfg.hasDoutLen()) {
                setDigitalOutLen(cfg.getDoutLen());
            }
            if (cfg.hasSimuFreqEnabled()) {
                setSimFreqEnabled(cfg.getSimuFreqEnabled());
            }
            if (cfg.hasSimuFreqOutput()) {
                setSimFreqOutput(cfg.getSimuFreqOutput());
            }
            if (cfg.hasSimuCurrentEnabled()) {
                setSimCurrentEnabled(cfg.getSimuCurrentEnabled());
            }
            if (cfg.hasSimuCurrentOutput()) {
                setSimCurrentOutput(cfg.getSimuCurrentOutput());
            }
            if (cfg.hasSimuDigioutEnabled()) {
                setSimDigioutEnabled(cfg.getSimuDigioutEnabled());
            }
            if (cfg.hasSimuDigitalOutput()) {
                setSimDigitalOutput(cfg.getSimuDigitalOutput());
            }
            if (cfg.hasSimuDirectionEnabled()) {
                setSimDirectionEnabled(cfg.getSimuDirectionEnabled());
            }
            if (cfg.hasSimuDirection()) {
                setSimDirection(cfg.getSimuDirection());
            }
            if (cfg.hasPpl()) {
                setPpl(cfg.getPpl());
            }

            // Notify subtype
            configUpdated(cfg);

        } catch (Exception ex) {
            // Errors are logged and swallowed, so a caller cannot tell a partial update from a
            // complete one.
            Logger.getInstance().error(ex);
        }
    }

    // Tell to this config class that a change required the re-calculation of K (usually based on the added sensor type)
    public void recalcKNeeded(){
        // Only sets the flag. implDownloadToDevice clears it on entry and does the recalculation,
        // so a call has an effect only while a download is running. For example, it can come from
        // the subclass's setFieldValue or from its configUpdated hook.
        this.recalcK = true;
    }

    @Override
    public synchronized boolean implDownloadToDevice(HashMap<F3xxDataField, Object> newValues, boolean persistent) {
        // Cleared first so that a request made outside a download does not trigger a recalculation
        // now.
        this.recalcK = false;
        f3xxConfigT.Builder f3xxbuilder = f3xxConfigT.newBuilder();
        // HashMap order is unspecified, so each case encodes its field on its own. The only
        // cross-field dependency, DOUT_SP1 on the mode, reads the map directly instead of relying
        // on order.
        for (Map.Entry<F3xxDataField, Object> entry : newValues.entrySet()) {
            Object value = entry.getValue();
            // Null entries are skipped, so nothing is written to the builder for them.
            if(value == null) {
                continue;
            }

            // Check if the subclass can consume this field
            if (setFieldValue(entry.getKey(), value, f3xxbuilder)) {
                // Value already set
                continue;
            }

            // It was not consumed at subclass level: try to understand ourselves the field
            switch (entry.getKey()) {
                // The value must be a String and is sent as its UTF-8 bytes. A serial change also
                // calls the inherited setNeedsReset.
                case SERIAL_NUMBER:
                    // configChanged is set by setSerialNumber
                    f3xxbuilder.setSnum(ByteString.copyFromUtf8((String) value));
                    setNeedsReset();
                    break;
                case SENSOR_TYPE:
                    // configChanged is set by setSensorType
                    recalcKNeeded();
                    // A sensor change flags a K recalculation. It runs after the loop, once the
                    // new type has been applied locally.
                    f3xxbuilder.setSensorType( (sensorTypeT) value );
                    break;
                // DIAM, CUST_DIAM and HWCFG are only logged as errors if they reach this switch. A
                // subclass that supports them must consume them in setFieldValue.
                case DIAM:
                    Logger.getInstance().error("F3xxConfig is not capable of handling DIAM data field");
                    break;
                case ADJ4MA:
                    // configChanged is set by setAdj4ma
                    f3xxbuilder.setAdj4Ma( (int) value );
                    break;
                case ADJ20MA:
                    // configChanged is set by setAdj20ma
                    f3xxbuilder.setAdj20Ma((int) value );
                    break;
                case DIRECTION:
                    f3xxbuilder.setDirection((flowDirT) value );
                    break;
                case HWCFG:
                    Logger.getInstance().error("downloadToDevice HWCFG is not supported");
                    break;
                case CUST_DIAM:
                    Logger.getInstance().error("F3xxConfig is not capable of handling DIAM data field");
                    break;
                case DIGITAL_OUT_MODE:
                    // configChanged is set by setDigitalOutMode
                    f3xxbuilder.setDoutMode( (digOutModeT) value );
                    break;
                case FLOW_UNIT:
                    // configChanged is set by setFlowUnit
                    f3xxbuilder.setFlowUnit( (flowUnitT) value );
                    break;
                case TOT_UNIT:
                    // configChanged is set by setTotUnit
                    f3xxbuilder.setVolUnit((volUnitT) value );
                    break;
                case FILTER_AVG:
                    // configChanged is set by setFiltAvg
                    f3xxbuilder.setMfilterWidth((mfilterDimT) value );
                    break;
                case FILTER_SENS:
                    // configChanged is set by setFiltSens
                    f3xxbuilder.setMfilterSens((mfilterSensT) value );
                    break;
                case CUTOFF_DELAY:
                    // The delay is rounded with CUTOFF_DLY_PREC, scaled by 1000 and truncated to
                    // an int; a rounded 1.25 is sent as 1250. f3xxConfigUpdated stores neither the
                    // cutoff delay nor the cutoff threshold, so any local copy is up to the
                    // subclass hook.
                    f3xxbuilder.setCutoffDelay( (int) ( Rounding.round( (Double) value, CUTOFF_DLY_PREC)*1000 ) ); // This is the only value we want as int
                    break;
                case CUTOFF_TH:
                    f3xxbuilder.setCutoffThresh((float)Rounding.round( (Double) value, CUTOFF_TH_PREC));
                    break;
                case SENS_GAIN:
                    // configChanged is set by setSensGain
                    f3xxbuilder.setSensGain((float)Rounding.round( (Double) value, SIGNAL_ADJ_PREC));
                    break;
                // FACTORY_SENS_GAIN, MIN_GAIN_FACT and MAX_GAIN_FACT get the gain rounding but are
                // only sent, never stored by f3xxConfigUpdated. The same holds for DIRECTION,
                // COMP_CURVE and GAIN_STRENGTH_MODE.
                case FACTORY_SENS_GAIN:
                    f3xxbuilder.setFactorySensGain((float)Rounding.round( (Double) value, SIGNAL_ADJ_PREC));
                    break;
                case FLOW4MA:
                    // configChanged is set by setFlow4ma
                    f3xxbuilder.setFlow4Ma((float)Rounding.roundDigits( (Double) value, FLOW_DIGITS));
                    break;
                case FLOW20MA:
                    // configChanged is set by setFlow20ma
                    f3xxbuilder.setFlow20Ma((float)Rounding.roundDigits( (Double) value, FLOW_DIGITS));
                    break;
                // The mode comes from the same batch when present, so a mode change and its
                // threshold are judged together; otherwise the stored mode is used. One of the two
                // must exist, or getNumber fails on null.
                case DOUT_SP1:
                    // configChanged is set by setDigitalOutSP1
                    digOutModeT dm = (digOutModeT) newValues.get(F3xxDataField.DIGITAL_OUT_MODE);
                    if(dm == null) {
                        dm = getDigitalOutMode();
                    }
                    // Mode 5 is the pulse mode
                    if(dm.getNumber() == 5) {
                        // Both branches encode the threshold with FLOW_DIGITS rounding.
                        f3xxbuilder.setDoutThresh((float)Rounding.roundDigits((Double) value, FLOW_DIGITS));
                    } else {
                        f3xxbuilder.setDoutThresh((float)Rounding.roundDigits((Double) value, FLOW_DIGITS));
                    }
                    break;
                case DOUT_SP2:
                    // configChanged is set by setDigitalOutSP2
                    f3xxbuilder.setDoutThresh2((float)Rounding.roundDigits((Double) value, FLOW_DIGITS));
                    break;
                case DOUT_HYST:
                    // configChanged is set by setDigitalOutHyst
                    f3xxbuilder.setDoutHyst((float)Rounding.roundDigits((Double) value, FLOW_DIGITS));
                    break;
                // Unlike the flow-like values, the length uses the fixed PULSE_W_PREC step instead
                // of significant digits.
                case DOUT_LEN:
                    // configChanged is set by setDigitalOutLen
                    f3xxbuilder.setDoutLen((float)Rounding.round((Double) value, PULSE_W_PREC));
                    break;
                case MIN_GAIN_FACT:
                    f3xxbuilder.setKgainMin((float)Rounding.round( (Double) value, SIGNAL_ADJ_PREC));
                    break;
                case MAX_GAIN_FACT:
                    f3xxbuilder.setKgainMax((float)Rounding.round( (Double) value, SIGNAL_ADJ_PREC));
                    break;
                case SIM_ANALOG_EN:
                    // configChanged is set by setSimCurrentEnabled
                    f3xxbuilder.setSimuCurrentEnabled( (boolean) value );
                    break;
                case SIM_ANALOG_VAL:
                    // configChanged is set by setSimCurrentOutput
                    f3xxbuilder.setSimuCurrentOutput((float)Rounding.round((Double) value, CURRENT_PREC));
                    break;
                case SIM_DIR_EN:
                    // configChanged is set by setSimDirectionEnabled
                    f3xxbuilder.setSimuDirectionEnabled((boolean) value );
                    break;
                case SIM_DIR_VAL:
                    // configChanged is set by setSimDirection
                    f3xxbuilder.setSimuDirection((flowDirT) value );
                    break;
                case SIM_DO_EN:
                    // configChanged is set by setSimDigioutEnabled
                    f3xxbuilder.setSimuDigioutEnabled((boolean) value );
                    break;
                case SIM_DO_VAL:
                    // configChanged is set by setSimDigitalOutput
                    f3xxbuilder.setSimuDigitalOutput((boolean) value );
                    break;
                case SIM_FREQ_EN:
                    // configChanged is set by setSimFreqEnabled
                    f3xxbuilder.setSimuFreqEnabled((boolean) value );
                    break;
                // SIM_FREQ_VAL must be an Integer. The other simulated values must be Boolean,
                // Double or flowDirT. A mismatched type fails the cast with ClassCastException,
                // which this method does not catch.
                case SIM_FREQ_VAL:
                    // configChanged is set by setSimFreqOutput
                    f3xxbuilder.setSimuFreqOutput( (Integer) value );
                    break;
                case COMP_CURVE:
                    f3xxbuilder.setCcurveId( (compCurveIdT) value);
                    break;
                case GAIN_STRENGTH_MODE:
                    f3xxbuilder.setGainStrengthMode((f3xxConfigT.gain_strength_modeT)value);
                    break;
                // A ppl set here is overwritten after the loop if a K recalculation was requested.
                case PPL:
                    // configChanged is set by setPpl
                    f3xxbuilder.setPpl((float)Rounding.roundDigits((Double) value, PPL_DIGITS));
                    break;
                default:
                    // Silently ignore what we can't consume: the subtype already tried...
                    break;
            }
        }

        // The message is applied to local state before sending. That way the setters' change
        // detection and the subclass hook see the new values, and recalculateK can read them.
        f3xxConfigT fconfig = f3xxbuilder.build();

        // Consume the built config
        f3xxConfigUpdated(fconfig);

        // Is this config changed enough to alter also the ppl?
        if(recalcK) {
            // Do we need to recalculate K?
            Double k = recalculateK();
            // If K cannot be computed, the whole download is abandoned and nothing is sent to the
            // device; the values are taken back to those the device last reported.
            if(k == null) {
                // This calls the configT overload, so only the fields present in rawConfig are put
                // back; f3xxConfigUpdated leaves absent fields as the rejected batch set them.
                configUpdated(rawConfig);
                return false;
            } else {
                // Set it in the builder
                f3xxbuilder.setPpl((float)Rounding.roundDigits(k, PPL_DIGITS));
                // Rebuild the new config
                fconfig = f3xxbuilder.build();
                // Consume also the ppl modification
                f3xxConfigUpdated(fconfig);
            }
        }
        // Cleared again so that a request raised during this download does not carry over.
        recalcK = false;

        // Build the whole config
        configT cfg = configT.newBuilder()
                .setF3Xx(fconfig)
                .setPersistent(persistent)
                .build();

        // The result of sendConfig is returned as is. Local state has already been updated,
        // whether or not the send succeeds.
        return sendConfig(cfg);
    }

    // Let the subclass consume the value
    public abstract boolean setFieldValue(F3xxDataField field, Object value, f3xxConfigT.Builder builder);

    /**
     * Called last by f3xxConfigUpdated for every applied message, device reports and local
     * downloads alike. It runs twice in one download when a recalculated ppl is added.
     */
    protected abstract void configUpdated(f3xxConfigT cfg);

    // To be called when enough fields (subclass specific) have been initialized
    protected void setConfigValid(boolean valid) {
        // Only stores the flag; in this class only isConfigValid reads it.
        _cfgValid = valid;
    }

    public boolean isConfigValid() {
        return _cfgValid;
    }

    public sensorTypeT getSensorType(){
        return sensorType;
    }

    public void setSensorType(sensorTypeT sensor) {
        // A null stored type always counts as a change; otherwise equals decides.
        if (sensorType == null || !sensorType.equals(sensor)) {
            configChanged = true;
            sensorType = sensor;
        }
    }

    // To be implemented by subclass
    protected abstract boolean isDiamValid(String code);

    public abstract void setDiam(String code);

    public abstract Diameter diamFromCode(String code);

    protected void setAdj4ma(int value) {
        // adj4ma != value compares a boxed Integer with an int, so it unboxes and compares
        // numerically, not by reference.
        if (adj4ma == null || adj4ma != value) {
            adj4ma = value;
            configChanged = true;
        }
    }

    public int getAdj4ma(){
        // Unboxes adj4ma and throws NullPointerException if no value has been received yet.
        return adj4ma;
    }

    protected void setAdj20ma(int value) {
        if (adj20ma == null || adj20ma != value) {
            adj20ma = value;
            configChanged = true;
        }
    }

    public int getAdj20ma(){
        return adj20ma;
    }

    /**
     * Null values are ignored. Others are trimmed before the comparison, and a blank or unchanged
     * result leaves the serial and the flag as they are.
     */
    protected void setSerialNumber(String value) {
        if (value == null) {
            return;
        }
        value = value.trim();
        if(value.length() > 0 && !this.serialNumber.equals(value) ) {
            this.serialNumber = value;
            this.configChanged = true;
        }
    }

    public String getSerialNumber() {
        return this.serialNumber;
    }

    public Diameter getDiam(){
        return diam;
    }

    /**
     * Builds the combined key PIPENAME:code, the format that diamFromCode, pipeFromCode and
     * setDiam(Object, String) parse back.
     */
    public static Object getDiam(PipeType pt, Diameter diam) {
        return String.format("%s:%s", pt.name(), diam.getCode());
    }

    public PipeType getPipeType(){
        return pipeType;
    }

    /**
     * Splits on ':' and needs exactly two parts, so a code with no colon or extra colons yields
     * null. An unknown pipe name makes PipeType.valueOf throw IllegalArgumentException instead of
     * returning null. Diameter.fromPipeVal resolves the diameter with the caller's key.
     */
    public static Diameter diamFromCode(Object diamKey, String code){
        String[] parts = code.split(":");
        if (parts.length==2) {
            PipeType pipeType = PipeType.valueOf(parts[0]);
            return Diameter.fromPipeVal(diamKey, pipeType, parts[1]);
        }
        return null;
    }

    /**
     * Same parsing rules as diamFromCode, but only the pipe part is resolved.
     */
    public static PipeType pipeFromCode(String code) {
        String[] parts = code.split(":");
        if (parts.length==2) {
            return PipeType.valueOf(parts[0]);
        }
        return null;
    }

    /**
     * Valid only if both the pipe name and the diameter resolve. An unknown pipe name passes its
     * exception to the caller instead of producing false.
     */
    protected boolean isDiamValid(Object diamKey, String code) {
        PipeType pt = pipeFromCode(code);
        if(pt == null) {
            return false;
        }

        Diameter diam = diamFromCode(diamKey, code);
        if(diam == null) {
            return false;
        }

        return true;
    }

    /**
     * A valid key always overwrites pipeType. configChanged depends only on whether the resolved
     * Diameter equals the stored one, since pipeType has no comparison of its own.
     */
    public boolean setDiam(Object diamKey, String d){
        if(!isDiamValid(diamKey, d)) {
            return false;
        }

        String[] parts = d.split(":");
        if (parts.length==2) {
            pipeType = PipeType.valueOf(parts[0]);
            Diameter dObj = Diameter.fromPipeVal(diamKey, pipeType, parts[1]);
            if (diam == null || !diam.equals(dObj)){
                this.configChanged = true;
                diam = dObj;
            }
            return true;
        }

        Logger.getInstance().error("Unable to parse Diameter: " + d);
        return false;
    }

    protected void setCustomDiam(double value) {
        // Rounding.compare is called with precision 1. A result of 0 keeps both the stored value
        // and the flag.
        if (custDiam == null || Rounding.compare(custDiam, value, 1) != 0) {
            configChanged = true;
            custDiam = value;
        }
    }

    public Double getCustomDiam() {
        return custDiam;
    }

    public digOutModeT getDigitalOutMode(){
        return doMode;
    }

    public void setDigitalOutMode(digOutModeT mode) {
        if (doMode == null || !doMode.equals(mode)) {
            configChanged = true;
            doMode = mode;
        }
    }

    /**
     * Mode number 0 is neither alarm nor pulse, 5 is pulse, and any other number counts as alarm.
     * A stored mode must exist, or getNumber fails on null.
     */
    public boolean isDigitalOutAlarm() {
        int mode = getDigitalOutMode().getNumber();
        return ( mode != 0 ) && ( mode != 5 );
    }

    public boolean isDigitalOutPulse() {
        int mode = getDigitalOutMode().getNumber();
        return mode == 5;
    }

    public volUnitT getTotUnit(){
        return totUnit;
    }

    public void setTotUnit(volUnitT unit){
        if (totUnit == null || !totUnit.equals(unit)) {
            configChanged = true;
            totUnit = unit;
        }
    }

    public mfilterDimT getFiltAvg(){
        return filtAvg;
    }

    public void setFiltAvg(mfilterDimT avg) {
        if (filtAvg == null || !filtAvg.equals(avg)) {
            configChanged = true;
            filtAvg = avg;
        }
    }

    public mfilterSensT getFiltSens(){
        return filtSens;
    }

    public void setFiltSens(mfilterSensT fs) {
        if (filtSens == null || !filtSens.equals(fs)) {
            configChanged = true;
            filtSens = fs;
        }
    }

    public double getSensGain() {
        return sensGain;
    }

    public void setSensGain(double gain) {
        if (sensGain == null || Rounding.compare(gain, sensGain, SIGNAL_ADJ_PREC) != 0) {
            configChanged = true;
            sensGain = gain;
        }
    }

    public flowUnitT getFlowUnit(){
        return flowUnit;
    }

    public void setFlowUnit(flowUnitT unit){
        if (flowUnit == null || !flowUnit.equals(unit)) {
            configChanged = true;
            flowUnit = unit;
        }
    }

    public double getFlow4ma(){
        return flow4mA;
    }

    public void setFlow4ma(double flow) {
        // The tolerance comes from Rounding.digitsToPrecision applied to the smaller of the new
        // and stored values with FLOW_DIGITS. It therefore follows the size of the values rather
        // than a fixed step. The 20 mA flow, SP1, SP2 and hysteresis setters use the same scheme.
        if (flow4mA == null || Rounding.compare(flow, flow4mA, Rounding.digitsToPrecision(Math.min(flow, flow4mA), FLOW_DIGITS)) != 0) {
            configChanged = true;
            flow4mA = flow;
        }
    }

    public double getFlow20ma(){
        return flow20mA;
    }

    public void setFlow20ma(double flow) {
        if (flow20mA == null || Rounding.compare(flow, flow20mA, Rounding.digitsToPrecision(Math.min(flow, flow20mA), FLOW_DIGITS)) != 0) {
            configChanged = true;
            flow20mA = flow;
        }
    }

    public void setDigitalOutSP1(double sp) {
        if (doSP1 == null || Rounding.compare(sp, doSP1, Rounding.digitsToPrecision(Math.min(sp, doSP1), FLOW_DIGITS)) != 0) {
            configChanged = true;
            doSP1 = sp;
        }
    }

    public double getDigitalOutSP1(){
        return doSP1;
    }

    public void setDigitalOutSP2(double sp) {
        if (doSP2 == null || Rounding.compare(sp, doSP2, Rounding.digitsToPrecision(Math.min(sp, doSP2), FLOW_DIGITS)) != 0) {
            configChanged = true;
            doSP2 = sp;
        }
    }

    public double getDigitalOutSP2(){
        return doSP2;
    }

    public void setDigitalOutHyst(double hyst) {
        if (doHyst == null || Rounding.compare(hyst, doHyst, Rounding.digitsToPrecision(Math.min(hyst, doHyst), FLOW_DIGITS)) != 0) {
            configChanged = true;
            doHyst = hyst;
        }
    }

    public double getDigitalOutHyst(){
        return doHyst;
    }

    public void setDigitalOutLen(double len) {
        // Uses the fixed PULSE_W_PREC step, matching the DOUT_LEN rounding in
        // implDownloadToDevice.
        if (doLen == null || Rounding.compare(doLen, len, PULSE_W_PREC) != 0) {
            configChanged = true;
            doLen = len;
        }
    }

    public double getDigitalOutLen(){
        return doLen;
    }

    public flowDirT getSimDirection(){
        return simDir;
    }

    public void setSimDirection(flowDirT dir) {
        // Compared by enum number rather than equals. A null argument always counts as a change.
        if (dir == null || dir.getNumber() != simDir.getNumber()) {
            configChanged = true;
            simDir = dir;
        }
    }

    public boolean getSimDirectionEnabled(){
        return simDirEn;
    }

    public void setSimDirectionEnabled(boolean en) {
        if (en != simDirEn) {
            configChanged = true;
            simDirEn = en;
        }
    }

    public boolean getSimDigitalOutput(){
        return simDigitalOut;
    }

    public void setSimDigitalOutput(boolean out) {
        if (out != simDigitalOut) {
            configChanged = true;
            simDigitalOut = out;
        }
    }

    public boolean getSimDigioutEnabled(){
        return simDigitalOutEn;
    }

    public void setSimDigioutEnabled(boolean en) {
        if (en != simDigitalOutEn) {
            configChanged = true;
            simDigitalOutEn = en;
        }
    }

    public float getSimCurrentOutput(){
        return simCurrent;
    }

    public void setSimCurrentOutput(float cur) {
        // simCurrent is a primitive starting at 0.0, so no null check is needed. The comparison
        // uses CURRENT_PREC, the same step used when SIM_ANALOG_VAL is downloaded.
        if (Rounding.compare(simCurrent, cur, CURRENT_PREC) != 0) {
            configChanged = true;
            simCurrent = cur;
        }
    }

    public boolean getSimCurrentEnabled(){
        return simCurrentEn;
    }

    public void setSimCurrentEnabled(boolean en) {
        if (en != simCurrentEn) {
            configChanged = true;
            simCurrentEn = en;
        }
    }

    public int getSimFreqOutput(){
        return simFreq;
    }

    public void setSimFreqOutput(int freq) {
        if (freq != simFreq) {
            configChanged = true;
            simFreq = freq;
        }
    }

    public boolean getSimFreqEnabled(){
        return simFreqEn;
    }

    public void setSimFreqEnabled(boolean en) {
        if (en != simFreqEn) {
            configChanged = true;
            simFreqEn = en;
        }
    }

    // To be implemented by subclass
    protected abstract Double recalculateK();

    public double getPpl() {
        return ppl;
    }

    // Sets the ppl without triggering the configChanged flag
    protected void setRawPpl(double k) {
        // Stores the ppl without the change check. setPpl also stores through it once the change
        // check has passed.
        ppl = k;
    }

    protected void setPpl(double k) {
        // The tolerance scales with the smaller of the two values, as in the flow setters, but
        // uses PPL_DIGITS.
        if (ppl == null || Rounding.compare(ppl, k, Rounding.digitsToPrecision(Math.min(ppl, k), PPL_DIGITS)) != 0) {
            configChanged = true;
            setRawPpl(k);
        }
    }

    public void resetVolumeCounter() {
        // Sends a message that carries only resetVolume, always as persistent, straight to
        // sendConfig. It bypasses implDownloadToDevice, so no local field and no configChanged
        // flag is touched. The send result is discarded.
        f3xxConfigT.Builder f360builder = f3xxConfigT.newBuilder().setResetVolume(true);
        f3xxConfigT fconfig = f360builder.build();

        configT cfg = configT.newBuilder()
                .setF3Xx(fconfig)
                .setPersistent(true)
                .build();

        sendConfig(cfg);
    }
}
