/*
 * Holds the diameter tables for the F360 and makes them reachable by pipe type. Two public
 * hardware tables pair a size code with a Messages.hwCfgT value and are searched directly through
 * fromHWVal. Eleven private per-pipe tables pair two size codes with a numeric coefficient. At
 * class initialization the static block puts these tables into a Hashtable keyed by PipeType and
 * registers that Hashtable in the inherited Diams map under DIAM_KEY. The three fromPipe* methods
 * then call the inherited overloads with DIAM_KEY, so callers reach these tables without handling
 * the key.
 */
package it.renletec.f360;

import flssvc.Messages;

import it.renletec.fls.Diameter;
import it.renletec.fls.PipeType;

import java.util.Hashtable;

/**
 * Extending Diameter lets OTHER, OTHER_DIAM, Diams and the keyed fromPipe overloads be used here
 * unqualified. The private constructor means the class is used only through its static members.
 */
public class F360Diameters extends Diameter {
    /**
     * A bare Object compares by identity, so only this exact instance finds the F360 registration
     * in Diams; a new Object() built elsewhere would never match it.
     */
    public static final Object DIAM_KEY = new Object();

    private F360Diameters() {}
    /**
     * Filled only by the static block below. Hashtable rejects null keys and values, so every
     * table it receives must already be initialized when that block runs.
     */
    private static Hashtable<PipeType, Diameter[]> F360Diams = new Hashtable<PipeType, Diameter[]>();
    /**
     * Fifteen entries, all with NC as first code and 0 as the number. The first is the LOCKED
     * entry labelled "Lock", the next thirteen cover single sizes D20 through D200, and the last
     * is D_MAX labelled "DGT200".
     */
    public static final Diameter[] HW_DIAM = new Diameter[] {new Diameter(Diameter.D.NC, Diameter.D.NC, 0, Messages.hwCfgT.LOCKED, "Lock"),
                                new Diameter(Diameter.D.NC, Diameter.D.D20, 0, Messages.hwCfgT.D20),
                                new Diameter(Diameter.D.NC, Diameter.D.D25, 0, Messages.hwCfgT.D25),
                                new Diameter(Diameter.D.NC, Diameter.D.D32, 0, Messages.hwCfgT.D32),
                                new Diameter(Diameter.D.NC, Diameter.D.D40, 0, Messages.hwCfgT.D40),
                                new Diameter(Diameter.D.NC, Diameter.D.D50, 0, Messages.hwCfgT.D50),
                                new Diameter(Diameter.D.NC, Diameter.D.D63, 0, Messages.hwCfgT.D63),
                                new Diameter(Diameter.D.NC, Diameter.D.D75, 0, Messages.hwCfgT.D75),
                                new Diameter(Diameter.D.NC, Diameter.D.D90, 0, Messages.hwCfgT.D90),
                                new Diameter(Diameter.D.NC, Diameter.D.D110, 0, Messages.hwCfgT.D110),
                                new Diameter(Diameter.D.NC, Diameter.D.D125, 0, Messages.hwCfgT.D125),
                                new Diameter(Diameter.D.NC, Diameter.D.D140, 0, Messages.hwCfgT.D140),
                                new Diameter(Diameter.D.NC, Diameter.D.D160, 0, Messages.hwCfgT.D160),
                                new Diameter(Diameter.D.NC, Diameter.D.D200, 0, Messages.hwCfgT.D200),
                                new Diameter(Diameter.D.NC, Diameter.D.NC, 0, Messages.hwCfgT.D_MAX, "DGT200")};
    /**
     * Eight entries, none of them a LOCKED entry. Five single sizes run from D20 to D50. Two range
     * entries follow, each carrying the lower bound of its range as size code: D63 for D63_110 and
     * D125 for D125_400. D_MAX closes the table with D400. Values such as Messages.hwCfgT.D75
     * appear in no entry here.
     */
    public static final Diameter[] HW_OLD_DIAM = new Diameter[] { new Diameter(Diameter.D.NC, Diameter.D.D20, 0, Messages.hwCfgT.D20),
                                     new Diameter(Diameter.D.NC, Diameter.D.D25, 0, Messages.hwCfgT.D25),
                                     new Diameter(Diameter.D.NC, Diameter.D.D32, 0, Messages.hwCfgT.D32),
                                     new Diameter(Diameter.D.NC, Diameter.D.D40, 0, Messages.hwCfgT.D40),
                                     new Diameter(Diameter.D.NC, Diameter.D.D50, 0, Messages.hwCfgT.D50),
                                     new Diameter(Diameter.D.NC, Diameter.D.D63, 0, Messages.hwCfgT.D63_110, "D63_110"),
                                     new Diameter(Diameter.D.NC, Diameter.D.D125, 0, Messages.hwCfgT.D125_400, "D125_400"),
                                     new Diameter(Diameter.D.NC, Diameter.D.D400, 0, Messages.hwCfgT.D_MAX, "DGT400")};
    /**
     * In every entry the first code is one step above the second, for example D20 with D15. The
     * coefficient falls as size grows, from 462.04 at D20 down to 1.03 at D315. Like each of the
     * eleven per-pipe tables, it ends with the inherited OTHER entry.
     */
    private static final Diameter[] PVC_ISO_DIAM = new Diameter[] { new Diameter(Diameter.D.D20, Diameter.D.D15, 462.04f),
                                  new Diameter(Diameter.D.D25, Diameter.D.D20, 272.89f),
                                  new Diameter(Diameter.D.D32, Diameter.D.D25, 157.86f),
                                  new Diameter(Diameter.D.D40, Diameter.D.D32, 101.6f),
                                  new Diameter(Diameter.D.D50, Diameter.D.D40, 63.72f),
                                  new Diameter(Diameter.D.D63, Diameter.D.D50, 39.88f),
                                  new Diameter(Diameter.D.D75, Diameter.D.D65, 28.19f),
                                  new Diameter(Diameter.D.D90, Diameter.D.D80, 19.55f),
                                  new Diameter(Diameter.D.D110, Diameter.D.D100, 13.1f),
                                  new Diameter(Diameter.D.D125, Diameter.D.D110, 10.11f),
                                  new Diameter(Diameter.D.D140, Diameter.D.D125, 5.24f),
                                  new Diameter(Diameter.D.D160, Diameter.D.D150, 4.01f),
                                  new Diameter(Diameter.D.D200, Diameter.D.D180, 2.57f),
                                  new Diameter(Diameter.D.D225, Diameter.D.D200, 2.03f),
                                  new Diameter(Diameter.D.D250, Diameter.D.D225, 1.64f),
                                  new Diameter(Diameter.D.D280, Diameter.D.D250, 1.31f),
                                  new Diameter(Diameter.D.D315, Diameter.D.D280, 1.03f), OTHER };
    /**
     * Inch codes come first and metric codes second. The first five entries reuse the PVC_ISO
     * coefficients, so D1_2I/D15 and D20/D15 both carry 462.04. There are ten sized entries before
     * OTHER.
     */
    private static final Diameter[] PVC_BS_DIAM = new Diameter[] { new Diameter(Diameter.D.D1_2I, Diameter.D.D15, 462.04f),
                                  new Diameter(Diameter.D.D3_4I, Diameter.D.D20, 272.89f),
                                  new Diameter(Diameter.D.D1I, Diameter.D.D25, 157.86f),
                                  new Diameter(Diameter.D.D1_1_4I, Diameter.D.D32, 101.6f),
                                  new Diameter(Diameter.D.D1_1_2I, Diameter.D.D40, 63.72f),
                                  new Diameter(Diameter.D.D2000I, Diameter.D.D50, 43.5),
                                  new Diameter(Diameter.D.D3000I, Diameter.D.D80, 20.04f),
                                  new Diameter(Diameter.D.D4000I, Diameter.D.D100, 12.17f),
                                  new Diameter(Diameter.D.D6000I, Diameter.D.D150, 3.64f),
                                  new Diameter(Diameter.D.D8000I, Diameter.D.D200, 2.1f), OTHER };
    /**
     * The first five coefficients repeat those of PVC_ISO_DIAM.
     */
    private static final Diameter[] PVC_ASTM_SCH_80_DIAM = new Diameter[] { new Diameter(Diameter.D.D0850I, Diameter.D.D0500I, 462.04f),
                                  new Diameter(Diameter.D.D1060I, Diameter.D.D0750I, 272.89f),
                                  new Diameter(Diameter.D.D1330I, Diameter.D.D1000I, 157.86f),
                                  new Diameter(Diameter.D.D1670I, Diameter.D.D1250I, 101.6f),
                                  new Diameter(Diameter.D.D1910I, Diameter.D.D1500I, 63.72f),
                                  new Diameter(Diameter.D.D2375I, Diameter.D.D2000I, 53.93f),
                                  new Diameter(Diameter.D.D2875I, Diameter.D.D2500I, 37.67f),
                                  new Diameter(Diameter.D.D3500I, Diameter.D.D3000I, 24.06f),
                                  new Diameter(Diameter.D.D4500I, Diameter.D.D4000I, 17.84f),
                                  new Diameter(Diameter.D.D5520I, Diameter.D.D5000I, 13.77f),
                                  new Diameter(Diameter.D.D6625I, Diameter.D.D6000I, 3.93f),
                                  new Diameter(Diameter.D.D8625I, Diameter.D.D8000I, 2.24f), OTHER };
    /**
     * Uses the same seventeen size pairs as PVC_ISO. The first five coefficients are higher, for
     * example 510.01 instead of 462.04 at D20, and PVDF_ISO shares exactly these five values.
     */
    private static final Diameter[] PVCC_ISO_DIAM = new Diameter[] {  new Diameter(Diameter.D.D20, Diameter.D.D15, 510.01f),
                                   new Diameter(Diameter.D.D25, Diameter.D.D20, 294.29f),
                                   new Diameter(Diameter.D.D32, Diameter.D.D25, 178.6f),
                                   new Diameter(Diameter.D.D40, Diameter.D.D32, 105.74f),
                                   new Diameter(Diameter.D.D50, Diameter.D.D40, 67.6f),
                                   new Diameter(Diameter.D.D63, Diameter.D.D50, 39.88f),
                                   new Diameter(Diameter.D.D75, Diameter.D.D65, 28.19f),
                                   new Diameter(Diameter.D.D90, Diameter.D.D80, 19.55f),
                                   new Diameter(Diameter.D.D110, Diameter.D.D100, 13.1f),
                                   new Diameter(Diameter.D.D125, Diameter.D.D110, 10.11f),
                                   new Diameter(Diameter.D.D140, Diameter.D.D125, 5.24f),
                                   new Diameter(Diameter.D.D160, Diameter.D.D150, 4.01f),
                                   new Diameter(Diameter.D.D200, Diameter.D.D180, 2.57f),
                                   new Diameter(Diameter.D.D225, Diameter.D.D200, 2.03f),
                                   new Diameter(Diameter.D.D250, Diameter.D.D225, 1.64f),
                                   new Diameter(Diameter.D.D280, Diameter.D.D250, 1.3f),
                                   new Diameter(Diameter.D.D315, Diameter.D.D280, 1.03f), OTHER };
    /**
     * Uses the same seventeen size pairs as PVC_ISO but with its own coefficients. Its first five
     * values, from 510.01 down to 79.18, are repeated in PP_BS and in the first five entries of
     * PP_ASTM_SCH_80.
     */
    private static final Diameter[] PP_ISO_DIAM = new Diameter[] {  new Diameter(Diameter.D.D20, Diameter.D.D15, 510.01f),
                               new Diameter(Diameter.D.D25, Diameter.D.D20, 321.51f),
                               new Diameter(Diameter.D.D32, Diameter.D.D25, 192.77f),
                               new Diameter(Diameter.D.D40, Diameter.D.D32, 124.34f),
                               new Diameter(Diameter.D.D50, Diameter.D.D40, 79.18f),
                               new Diameter(Diameter.D.D63, Diameter.D.D50, 42.4f),
                               new Diameter(Diameter.D.D75, Diameter.D.D65, 29.86f),
                               new Diameter(Diameter.D.D90, Diameter.D.D80, 20.71f),
                               new Diameter(Diameter.D.D110, Diameter.D.D100, 13.84f),
                               new Diameter(Diameter.D.D125, Diameter.D.D110, 10.68f),
                               new Diameter(Diameter.D.D140, Diameter.D.D125, 5.5),
                               new Diameter(Diameter.D.D160, Diameter.D.D150, 4.23f),
                               new Diameter(Diameter.D.D200, Diameter.D.D180, 2.71f),
                               new Diameter(Diameter.D.D225, Diameter.D.D200, 2.14f),
                               new Diameter(Diameter.D.D250, Diameter.D.D225, 1.73f),
                               new Diameter(Diameter.D.D280, Diameter.D.D250, 1.38f),
                               new Diameter(Diameter.D.D315, Diameter.D.D280, 1.09f), OTHER };
    /**
     * Holds only five sized entries, ending at D1_1_2I. A larger BS code such as D2000I, which
     * PVC_BS lists, has no entry here.
     */
    private static final Diameter[] PP_BS_DIAM = new Diameter[] {  new Diameter(Diameter.D.D1_2I, Diameter.D.D15, 510.01f),
                               new Diameter(Diameter.D.D3_4I, Diameter.D.D20, 321.51f),
                               new Diameter(Diameter.D.D1I, Diameter.D.D25, 192.77f),
                               new Diameter(Diameter.D.D1_1_4I, Diameter.D.D32, 124.34f),
                               new Diameter(Diameter.D.D1_1_2I, Diameter.D.D40, 79.18f), OTHER };
    /**
     * The first five entries pair the BS inch codes with the ASTM codes D0500I to D1500I and carry
     * the PP_ISO coefficients. From D2375I on, the first codes follow PVC_ASTM_SCH_80.
     */
    private static final Diameter[] PP_ASTM_SCH_80_DIAM = new Diameter[] { new Diameter(Diameter.D.D1_2I, Diameter.D.D0500I, 510.01f),
                               new Diameter(Diameter.D.D3_4I, Diameter.D.D0750I, 321.51f),
                               new Diameter(Diameter.D.D1I, Diameter.D.D1000I, 192.77f),
                               new Diameter(Diameter.D.D1_1_4I, Diameter.D.D1250I, 124.34f),
                               new Diameter(Diameter.D.D1_1_2I, Diameter.D.D1500I, 79.18f),
                               new Diameter(Diameter.D.D2375I, Diameter.D.D2000I, 53.93f),
                               new Diameter(Diameter.D.D2875I, Diameter.D.D2500I, 37.67f),
                               new Diameter(Diameter.D.D3500I, Diameter.D.D3000I, 24.06f),
                               new Diameter(Diameter.D.D4500I, Diameter.D.D4000I, 13.77f),
                               new Diameter(Diameter.D.D5520I, Diameter.D.D5000I, 5.64f),
                               new Diameter(Diameter.D.D6625I, Diameter.D.D6000I, 3.99f),
                               new Diameter(Diameter.D.D8625I, Diameter.D.D8000I, 2.24f), OTHER };
    /**
     * Stops at D225 with fourteen sized entries, so D250, D280 and D315, which the other ISO
     * tables list, are missing. Its first five coefficients match PVCC_ISO.
     */
    private static final Diameter[] PVDF_ISO_DIAM = new Diameter[] {  new Diameter(Diameter.D.D20, Diameter.D.D15, 510.01f),
                               new Diameter(Diameter.D.D25, Diameter.D.D20, 294.29f),
                               new Diameter(Diameter.D.D32, Diameter.D.D25, 178.6f),
                               new Diameter(Diameter.D.D40, Diameter.D.D32, 105.74f),
                               new Diameter(Diameter.D.D50, Diameter.D.D40, 67.6f),
                               new Diameter(Diameter.D.D63, Diameter.D.D50, 37.2f),
                               new Diameter(Diameter.D.D75, Diameter.D.D65, 26.06f),
                               new Diameter(Diameter.D.D90, Diameter.D.D80, 18.09f),
                               new Diameter(Diameter.D.D110, Diameter.D.D100, 12.09f),
                               new Diameter(Diameter.D.D125, Diameter.D.D110, 9.38f),
                               new Diameter(Diameter.D.D140, Diameter.D.D125, 4.84f),
                               new Diameter(Diameter.D.D160, Diameter.D.D150, 3.7f),
                               new Diameter(Diameter.D.D200, Diameter.D.D180, 2.37f),
                               new Diameter(Diameter.D.D225, Diameter.D.D200, 1.87f), OTHER };
    /**
     * Uses the same seventeen size pairs as PVC_ISO, with higher coefficients from D63 on. For
     * example, D63 carries 49.53 here against 39.88 in PVC_ISO.
     */
    private static final Diameter[] PE_ISO_DIAM = new Diameter[] { new Diameter(Diameter.D.D20, Diameter.D.D15, 510.01f),
                               new Diameter(Diameter.D.D25, Diameter.D.D20, 318.3f),
                               new Diameter(Diameter.D.D32, Diameter.D.D25, 194.27f),
                               new Diameter(Diameter.D.D40, Diameter.D.D32, 122.8f),
                               new Diameter(Diameter.D.D50, Diameter.D.D40, 78.79f),
                               new Diameter(Diameter.D.D63, Diameter.D.D50, 49.53f),
                               new Diameter(Diameter.D.D75, Diameter.D.D65, 34.67f),
                               new Diameter(Diameter.D.D90, Diameter.D.D80, 23.5),
                               new Diameter(Diameter.D.D110, Diameter.D.D100, 16.07f),
                               new Diameter(Diameter.D.D125, Diameter.D.D110, 12.48f),
                               new Diameter(Diameter.D.D140, Diameter.D.D125, 6.41f),
                               new Diameter(Diameter.D.D160, Diameter.D.D150, 4.95f),
                               new Diameter(Diameter.D.D200, Diameter.D.D180, 3.17f),
                               new Diameter(Diameter.D.D225, Diameter.D.D200, 2.5),
                               new Diameter(Diameter.D.D250, Diameter.D.D225, 2.01f),
                               new Diameter(Diameter.D.D280, Diameter.D.D250, 1.61f),
                               new Diameter(Diameter.D.D315, Diameter.D.D280, 1.27f), OTHER };
    /**
     * The first three entries pair inch and metric codes and are identical to the first three of
     * OTHER_METAL_DIAM. The thirteen entries after them have NC as first code and run from D60 up
     * to D600, with the coefficient falling to 0.23.
     */
    private static final Diameter[] CUST_IRON_DIAM = new Diameter[] { new Diameter(Diameter.D.D3_4I, Diameter.D.D20, 308.21f),
                                     new Diameter(Diameter.D.D1I, Diameter.D.D25, 177.84f),
                                     new Diameter(Diameter.D.D1_1_4I, Diameter.D.D32, 88.85f),
                                     new Diameter(Diameter.D.NC, Diameter.D.D60, 37.23f),
                                     new Diameter(Diameter.D.NC, Diameter.D.D80, 20.22f),
                                     new Diameter(Diameter.D.NC, Diameter.D.D100, 12.99f),
                                     new Diameter(Diameter.D.NC, Diameter.D.D125, 5.31f),
                                     new Diameter(Diameter.D.NC, Diameter.D.D150, 3.67f),
                                     new Diameter(Diameter.D.NC, Diameter.D.D200, 2.03f),
                                     new Diameter(Diameter.D.NC, Diameter.D.D250, 1.31f),
                                     new Diameter(Diameter.D.NC, Diameter.D.D300, 0.9f),
                                     new Diameter(Diameter.D.NC, Diameter.D.D350, 0.68f),
                                     new Diameter(Diameter.D.NC, Diameter.D.D400, 0.53f),
                                     new Diameter(Diameter.D.NC, Diameter.D.D450, 0.4f),
                                     new Diameter(Diameter.D.NC, Diameter.D.D500, 0.34f),
                                     new Diameter(Diameter.D.NC, Diameter.D.D600, 0.23f), OTHER };
    /**
     * Shares the first three entries with CUST_IRON_DIAM. The thirteen NC entries that follow run
     * from D40 to D500, so this table adds D40, D50 and D65 but has no D60, D450 or D600.
     */
    private static final Diameter[] OTHER_METAL_DIAM = new Diameter[] { new Diameter(Diameter.D.D3_4I, Diameter.D.D20, 308.21f),
                                     new Diameter(Diameter.D.D1I, Diameter.D.D25, 177.84f),
                                     new Diameter(Diameter.D.D1_1_4I, Diameter.D.D32, 88.85f),
                                     new Diameter(Diameter.D.NC, Diameter.D.D40, 53.74f),
                                     new Diameter(Diameter.D.NC, Diameter.D.D50, 43.6f),
                                     new Diameter(Diameter.D.NC, Diameter.D.D65, 26.22f),
                                     new Diameter(Diameter.D.NC, Diameter.D.D80, 19.02f),
                                     new Diameter(Diameter.D.NC, Diameter.D.D100, 11.28f),
                                     new Diameter(Diameter.D.NC, Diameter.D.D125, 4.83f),
                                     new Diameter(Diameter.D.NC, Diameter.D.D150, 3.31f),
                                     new Diameter(Diameter.D.NC, Diameter.D.D200, 1.95f),
                                     new Diameter(Diameter.D.NC, Diameter.D.D250, 1.24f),
                                     new Diameter(Diameter.D.NC, Diameter.D.D300, 0.88f),
                                     new Diameter(Diameter.D.NC, Diameter.D.D350, 0.73f),
                                     new Diameter(Diameter.D.NC, Diameter.D.D400, 0.54f),
                                     new Diameter(Diameter.D.NC, Diameter.D.D500, 0.34f), OTHER };

    // Looks the value up in the given table (HW_DIAM or HW_OLD_DIAM).
    public static Diameter fromHWVal(Diameter[] diams, Object val) {
        // The scan is linear and returns the first entry whose value equals val, so array order
        // decides which entry wins when two would match. An empty array or a value that matches
        // nothing yields null, which callers must check. Because the comparison calls equals on
        // the entry's value, a null val matches nothing under the equals contract rather than
        // failing at this call.
        for (Diameter d : diams)
            if (d.getVal().equals(val)) return d;
        return null;
    }

    /**
     * Calling any static method here first triggers class initialization, so the static block has
     * already registered the tables under DIAM_KEY before the inherited overload runs.
     */
    public static Diameter[] fromPipe(PipeType pt) {
        return fromPipe(DIAM_KEY, pt);
    }

    /**
     * Forwards with DIAM_KEY, the same key used for registration below, so the lookup sees this
     * class's per-pipe tables. What it returns for an unknown value depends on the inherited
     * overload.
     */
    public static Diameter fromPipeVal(PipeType pt, Object val) {
        return fromPipeVal(DIAM_KEY, pt, val);
    }

    /**
     * A thin forwarder like the two above. Only the key is added; pt and diam pass through
     * unchanged.
     */
    public static Diameter fromPipeDiam(PipeType pt, Diameter diam) {
        return fromPipeDiam(DIAM_KEY, pt, diam);
    }

    // Registers the per-pipe tables in the shared Diams registry under DIAM_KEY.
    static {
        // Static initializers run in source order, so the table fields declared above already hold
        // their arrays at this point. If this block were moved above them, these puts would pass
        // null and Hashtable would throw NullPointerException, which fails class initialization.
        // The PipeType keys are all distinct, so no put replaces another.
        F360Diams.put(PipeType.PVC_ISO, PVC_ISO_DIAM);
        F360Diams.put(PipeType.PVC_BS, PVC_BS_DIAM);
        F360Diams.put(PipeType.PVC_ASTM_SCH_80, PVC_ASTM_SCH_80_DIAM);
        F360Diams.put(PipeType.PVCC_ISO, PVCC_ISO_DIAM);
        F360Diams.put(PipeType.PP_ISO, PP_ISO_DIAM);
        F360Diams.put(PipeType.PP_BS, PP_BS_DIAM);
        F360Diams.put(PipeType.PP_ASTM_SCH_80, PP_ASTM_SCH_80_DIAM);
        F360Diams.put(PipeType.PVDF_ISO, PVDF_ISO_DIAM);
        F360Diams.put(PipeType.PE_ISO, PE_ISO_DIAM);
        F360Diams.put(PipeType.CUST_IRON, CUST_IRON_DIAM);
        F360Diams.put(PipeType.OTHER_METAL, OTHER_METAL_DIAM);
        // PipeType.OTHER is mapped to the inherited OTHER_DIAM table rather than to one defined in
        // this class.
        F360Diams.put(PipeType.OTHER, OTHER_DIAM);
        // This runs last so that the map placed in Diams already holds all twelve pipe-type
        // entries when it becomes reachable through DIAM_KEY.
        Diams.put(DIAM_KEY, F360Diams);
    }
}
