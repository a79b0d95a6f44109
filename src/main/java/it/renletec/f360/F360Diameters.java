package it.renletec.f360;

import flssvc.Messages;

import it.renletec.fls.Diameter;
import it.renletec.fls.PipeType;

import java.util.Hashtable;

/**
 * Holds the F360 diameter tables as static data only. DIAM_KEY is the identity key these tables
 * are stored under in the shared Diams registry, so the lookups below reach exactly these tables
 * and no other set.
 */
public class F360Diameters extends Diameter {
    /**
     * Compared by identity: a plain Object equals only itself, so no other key can collide with
     * it.
     */
    public static final Object DIAM_KEY = new Object();

    /**
     * Private so the class is never instantiated; everything is reached through static members.
     */
    private F360Diameters() {}
    /**
     * Hashtable rejects null keys and null values, so every table put here must be initialized
     * before the static block runs.
     */
    private static Hashtable<PipeType, Diameter[]> F360Diams = new Hashtable<PipeType, Diameter[]>();
    /**
     * Hardware selection list, searched in array order by fromHWVal. It opens with a "Lock" entry,
     * ends with a "DGT200" entry, and has one entry per size in between. Both the first and last
     * entries use NC for the second argument and are told apart only by their hwCfgT value and
     * label.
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
     * Shorter hardware list in which some entries span a range, as their labels "D63_110" and
     * "D125_400" show. It has no "Lock" entry, and its last entry carries D400 rather than NC.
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
     * Each row pairs a nominal size with the size in the second argument and a per-size
     * coefficient. Down each list the coefficient falls as size grows, for example from 462.04 at
     * D20 to 1.03 at D315. The trailing OTHER entry comes from the superclass.
     */
    private static final Diameter[] PVC_ISO_DIAM = new Diameter[] { new Diameter(Diameter.D.D20, Diameter.D.D15, 462.04000854492188),
                                  new Diameter(Diameter.D.D25, Diameter.D.D20, 272.8900146484375),
                                  new Diameter(Diameter.D.D32, Diameter.D.D25, 157.86000061035156),
                                  new Diameter(Diameter.D.D40, Diameter.D.D32, 101.59999847412109),
                                  new Diameter(Diameter.D.D50, Diameter.D.D40, 63.720001220703125),
                                  new Diameter(Diameter.D.D63, Diameter.D.D50, 39.880001068115234),
                                  new Diameter(Diameter.D.D75, Diameter.D.D65, 28.190000534057617),
                                  new Diameter(Diameter.D.D90, Diameter.D.D80, 19.549999237060547),
                                  new Diameter(Diameter.D.D110, Diameter.D.D100, 13.100000381469727),
                                  new Diameter(Diameter.D.D125, Diameter.D.D110, 10.109999656677246),
                                  new Diameter(Diameter.D.D140, Diameter.D.D125, 5.2399997711181641),
                                  new Diameter(Diameter.D.D160, Diameter.D.D150, 4.0100002288818359),
                                  new Diameter(Diameter.D.D200, Diameter.D.D180, 2.5699999332427979),
                                  new Diameter(Diameter.D.D225, Diameter.D.D200, 2.0299999713897705),
                                  new Diameter(Diameter.D.D250, Diameter.D.D225, 1.6399999856948853),
                                  new Diameter(Diameter.D.D280, Diameter.D.D250, 1.309999942779541),
                                  new Diameter(Diameter.D.D315, Diameter.D.D280, 1.0299999713897705), OTHER };
    /**
     * Same coefficients as PVC_ISO_DIAM for the first five sizes, for example 462.04 for both 1/2"
     * here and D20 there. From 2" on the values are this table's own.
     */
    private static final Diameter[] PVC_BS_DIAM = new Diameter[] { new Diameter(Diameter.D.D1_2I, Diameter.D.D15, 462.04000854492188),
                                  new Diameter(Diameter.D.D3_4I, Diameter.D.D20, 272.8900146484375),
                                  new Diameter(Diameter.D.D1I, Diameter.D.D25, 157.86000061035156),
                                  new Diameter(Diameter.D.D1_1_4I, Diameter.D.D32, 101.59999847412109),
                                  new Diameter(Diameter.D.D1_1_2I, Diameter.D.D40, 63.720001220703125),
                                  new Diameter(Diameter.D.D2000I, Diameter.D.D50, 43.5),
                                  new Diameter(Diameter.D.D3000I, Diameter.D.D80, 20.040000915527344),
                                  new Diameter(Diameter.D.D4000I, Diameter.D.D100, 12.170000076293945),
                                  new Diameter(Diameter.D.D6000I, Diameter.D.D150, 3.6400001049041748),
                                  new Diameter(Diameter.D.D8000I, Diameter.D.D200, 2.0999999046325684), OTHER };
    /**
     * The first five coefficients repeat those of PVC_ISO_DIAM.
     */
    private static final Diameter[] PVC_ASTM_SCH_80_DIAM = new Diameter[] { new Diameter(Diameter.D.D0850I, Diameter.D.D0500I, 462.04000854492188),
                                  new Diameter(Diameter.D.D1060I, Diameter.D.D0750I, 272.8900146484375),
                                  new Diameter(Diameter.D.D1330I, Diameter.D.D1000I, 157.86000061035156),
                                  new Diameter(Diameter.D.D1670I, Diameter.D.D1250I, 101.59999847412109),
                                  new Diameter(Diameter.D.D1910I, Diameter.D.D1500I, 63.720001220703125),
                                  new Diameter(Diameter.D.D2375I, Diameter.D.D2000I, 53.930000305175781),
                                  new Diameter(Diameter.D.D2875I, Diameter.D.D2500I, 37.669998168945313),
                                  new Diameter(Diameter.D.D3500I, Diameter.D.D3000I, 24.059999465942383),
                                  new Diameter(Diameter.D.D4500I, Diameter.D.D4000I, 17.840000152587891),
                                  new Diameter(Diameter.D.D5520I, Diameter.D.D5000I, 13.770000457763672),
                                  new Diameter(Diameter.D.D6625I, Diameter.D.D6000I, 3.9300000667572021),
                                  new Diameter(Diameter.D.D8625I, Diameter.D.D8000I, 2.2400000095367432), OTHER };
    /**
     * The five sizes from D63 up to D110 carry the same coefficients as PVC_ISO_DIAM. From D20 to
     * D50 and at D280, the values differ.
     */
    private static final Diameter[] PVCC_ISO_DIAM = new Diameter[] {  new Diameter(Diameter.D.D20, Diameter.D.D15, 510.010009765625),
                                   new Diameter(Diameter.D.D25, Diameter.D.D20, 294.29000854492188),
                                   new Diameter(Diameter.D.D32, Diameter.D.D25, 178.60000610351563),
                                   new Diameter(Diameter.D.D40, Diameter.D.D32, 105.73999786376953),
                                   new Diameter(Diameter.D.D50, Diameter.D.D40, 67.599998474121094),
                                   new Diameter(Diameter.D.D63, Diameter.D.D50, 39.880001068115234),
                                   new Diameter(Diameter.D.D75, Diameter.D.D65, 28.190000534057617),
                                   new Diameter(Diameter.D.D90, Diameter.D.D80, 19.549999237060547),
                                   new Diameter(Diameter.D.D110, Diameter.D.D100, 13.100000381469727),
                                   new Diameter(Diameter.D.D125, Diameter.D.D110, 10.109999656677246),
                                   new Diameter(Diameter.D.D140, Diameter.D.D125, 5.2399997711181641),
                                   new Diameter(Diameter.D.D160, Diameter.D.D150, 4.0100002288818359),
                                   new Diameter(Diameter.D.D200, Diameter.D.D180, 2.5699999332427979),
                                   new Diameter(Diameter.D.D225, Diameter.D.D200, 2.0299999713897705),
                                   new Diameter(Diameter.D.D250, Diameter.D.D225, 1.6399999856948853),
                                   new Diameter(Diameter.D.D280, Diameter.D.D250, 1.2999999523162842),
                                   new Diameter(Diameter.D.D315, Diameter.D.D280, 1.0299999713897705), OTHER };
    /**
     * Has its own coefficients for every size, each one higher than the PVC_ISO_DIAM value for the
     * same size.
     */
    private static final Diameter[] PP_ISO_DIAM = new Diameter[] {  new Diameter(Diameter.D.D20, Diameter.D.D15, 510.010009765625),
                               new Diameter(Diameter.D.D25, Diameter.D.D20, 321.510009765625),
                               new Diameter(Diameter.D.D32, Diameter.D.D25, 192.77000427246094),
                               new Diameter(Diameter.D.D40, Diameter.D.D32, 124.33999633789063),
                               new Diameter(Diameter.D.D50, Diameter.D.D40, 79.180000305175781),
                               new Diameter(Diameter.D.D63, Diameter.D.D50, 42.400001525878906),
                               new Diameter(Diameter.D.D75, Diameter.D.D65, 29.860000610351563),
                               new Diameter(Diameter.D.D90, Diameter.D.D80, 20.709999084472656),
                               new Diameter(Diameter.D.D110, Diameter.D.D100, 13.840000152587891),
                               new Diameter(Diameter.D.D125, Diameter.D.D110, 10.680000305175781),
                               new Diameter(Diameter.D.D140, Diameter.D.D125, 5.5),
                               new Diameter(Diameter.D.D160, Diameter.D.D150, 4.2300000190734863),
                               new Diameter(Diameter.D.D200, Diameter.D.D180, 2.7100000381469727),
                               new Diameter(Diameter.D.D225, Diameter.D.D200, 2.1400001049041748),
                               new Diameter(Diameter.D.D250, Diameter.D.D225, 1.7300000190734863),
                               new Diameter(Diameter.D.D280, Diameter.D.D250, 1.3799999952316284),
                               new Diameter(Diameter.D.D315, Diameter.D.D280, 1.090000033378601), OTHER };
    /**
     * The coefficients repeat the first five rows of PP_ISO_DIAM, for example 510.01 for 1/2" and
     * for D20.
     */
    private static final Diameter[] PP_BS_DIAM = new Diameter[] {  new Diameter(Diameter.D.D1_2I, Diameter.D.D15, 510.010009765625),
                               new Diameter(Diameter.D.D3_4I, Diameter.D.D20, 321.510009765625),
                               new Diameter(Diameter.D.D1I, Diameter.D.D25, 192.77000427246094),
                               new Diameter(Diameter.D.D1_1_4I, Diameter.D.D32, 124.33999633789063),
                               new Diameter(Diameter.D.D1_1_2I, Diameter.D.D40, 79.180000305175781), OTHER };
    /**
     * Pairs inch sizes with ASTM sizes. The first five coefficients match PP_BS_DIAM.
     */
    private static final Diameter[] PP_ASTM_SCH_80_DIAM = new Diameter[] { new Diameter(Diameter.D.D1_2I, Diameter.D.D0500I, 510.010009765625),
                               new Diameter(Diameter.D.D3_4I, Diameter.D.D0750I, 321.510009765625),
                               new Diameter(Diameter.D.D1I, Diameter.D.D1000I, 192.77000427246094),
                               new Diameter(Diameter.D.D1_1_4I, Diameter.D.D1250I, 124.33999633789063),
                               new Diameter(Diameter.D.D1_1_2I, Diameter.D.D1500I, 79.180000305175781),
                               new Diameter(Diameter.D.D2375I, Diameter.D.D2000I, 53.930000305175781),
                               new Diameter(Diameter.D.D2875I, Diameter.D.D2500I, 37.669998168945313),
                               new Diameter(Diameter.D.D3500I, Diameter.D.D3000I, 24.059999465942383),
                               new Diameter(Diameter.D.D4500I, Diameter.D.D4000I, 13.770000457763672),
                               new Diameter(Diameter.D.D5520I, Diameter.D.D5000I, 5.6399998664855957),
                               new Diameter(Diameter.D.D6625I, Diameter.D.D6000I, 3.9900000095367432),
                               new Diameter(Diameter.D.D8625I, Diameter.D.D8000I, 2.2400000095367432), OTHER };
    /**
     * The first five coefficients match PVCC_ISO_DIAM. This list stops at D225 before OTHER, while
     * the other ISO lists go on to D315.
     */
    private static final Diameter[] PVDF_ISO_DIAM = new Diameter[] {  new Diameter(Diameter.D.D20, Diameter.D.D15, 510.010009765625),
                               new Diameter(Diameter.D.D25, Diameter.D.D20, 294.29000854492188),
                               new Diameter(Diameter.D.D32, Diameter.D.D25, 178.60000610351563),
                               new Diameter(Diameter.D.D40, Diameter.D.D32, 105.73999786376953),
                               new Diameter(Diameter.D.D50, Diameter.D.D40, 67.599998474121094),
                               new Diameter(Diameter.D.D63, Diameter.D.D50, 37.200000762939453),
                               new Diameter(Diameter.D.D75, Diameter.D.D65, 26.059999465942383),
                               new Diameter(Diameter.D.D90, Diameter.D.D80, 18.090000152587891),
                               new Diameter(Diameter.D.D110, Diameter.D.D100, 12.090000152587891),
                               new Diameter(Diameter.D.D125, Diameter.D.D110, 9.3800001144409180),
                               new Diameter(Diameter.D.D140, Diameter.D.D125, 4.840000152587891),
                               new Diameter(Diameter.D.D160, Diameter.D.D150, 3.7000000476837158),
                               new Diameter(Diameter.D.D200, Diameter.D.D180, 2.3699998855590820),
                               new Diameter(Diameter.D.D225, Diameter.D.D200, 1.8700000047683716), OTHER };
    private static final Diameter[] PE_ISO_DIAM = new Diameter[] { new Diameter(Diameter.D.D20, Diameter.D.D15, 510.010009765625),
                               new Diameter(Diameter.D.D25, Diameter.D.D20, 318.29998779296875),
                               new Diameter(Diameter.D.D32, Diameter.D.D25, 194.27000427246094),
                               new Diameter(Diameter.D.D40, Diameter.D.D32, 122.80000305175781),
                               new Diameter(Diameter.D.D50, Diameter.D.D40, 78.790000915527344),
                               new Diameter(Diameter.D.D63, Diameter.D.D50, 49.529998779296875),
                               new Diameter(Diameter.D.D75, Diameter.D.D65, 34.669998168945313),
                               new Diameter(Diameter.D.D90, Diameter.D.D80, 23.5),
                               new Diameter(Diameter.D.D110, Diameter.D.D100, 16.069999694824219),
                               new Diameter(Diameter.D.D125, Diameter.D.D110, 12.479999542236328),
                               new Diameter(Diameter.D.D140, Diameter.D.D125, 6.4099998474121094),
                               new Diameter(Diameter.D.D160, Diameter.D.D150, 4.9499998092651367),
                               new Diameter(Diameter.D.D200, Diameter.D.D180, 3.1700000762939453),
                               new Diameter(Diameter.D.D225, Diameter.D.D200, 2.5),
                               new Diameter(Diameter.D.D250, Diameter.D.D225, 2.0099999904632568),
                               new Diameter(Diameter.D.D280, Diameter.D.D250, 1.6100000143051147),
                               new Diameter(Diameter.D.D315, Diameter.D.D280, 1.2699999809265137), OTHER };
    /**
     * Only the first three rows have a first-argument size. The remaining rows use NC there and
     * are told apart by the size in the second argument.
     */
    private static final Diameter[] CUST_IRON_DIAM = new Diameter[] { new Diameter(Diameter.D.D3_4I, Diameter.D.D20, 308.2099914550781),
                                     new Diameter(Diameter.D.D1I, Diameter.D.D25, 177.83999633789062),
                                     new Diameter(Diameter.D.D1_1_4I, Diameter.D.D32, 88.8499984741211),
                                     new Diameter(Diameter.D.NC, Diameter.D.D60, 37.22999954223633),
                                     new Diameter(Diameter.D.NC, Diameter.D.D80, 20.219999313354492),
                                     new Diameter(Diameter.D.NC, Diameter.D.D100, 12.989999771118164),
                                     new Diameter(Diameter.D.NC, Diameter.D.D125, 5.309999942779541),
                                     new Diameter(Diameter.D.NC, Diameter.D.D150, 3.6700000762939453),
                                     new Diameter(Diameter.D.NC, Diameter.D.D200, 2.0299999713897705),
                                     new Diameter(Diameter.D.NC, Diameter.D.D250, 1.309999942779541),
                                     new Diameter(Diameter.D.NC, Diameter.D.D300, 0.8999999761581421),
                                     new Diameter(Diameter.D.NC, Diameter.D.D350, 0.6800000071525574),
                                     new Diameter(Diameter.D.NC, Diameter.D.D400, 0.5299999713897705),
                                     new Diameter(Diameter.D.NC, Diameter.D.D450, 0.4000000059604645),
                                     new Diameter(Diameter.D.NC, Diameter.D.D500, 0.3400000035762787),
                                     new Diameter(Diameter.D.NC, Diameter.D.D600, 0.23000000417232513), OTHER };
    /**
     * Shares its first three rows with CUST_IRON_DIAM, for example 308.21 at 3/4". After those,
     * the sizes and coefficients differ.
     */
    private static final Diameter[] OTHER_METAL_DIAM = new Diameter[] { new Diameter(Diameter.D.D3_4I, Diameter.D.D20, 308.2099914550781),
                                     new Diameter(Diameter.D.D1I, Diameter.D.D25, 177.83999633789062),
                                     new Diameter(Diameter.D.D1_1_4I, Diameter.D.D32, 88.8499984741211),
                                     new Diameter(Diameter.D.NC, Diameter.D.D40, 53.7400016784668),
                                     new Diameter(Diameter.D.NC, Diameter.D.D50, 43.599998474121094),
                                     new Diameter(Diameter.D.NC, Diameter.D.D65, 26.219999313354492),
                                     new Diameter(Diameter.D.NC, Diameter.D.D80, 19.020000457763672),
                                     new Diameter(Diameter.D.NC, Diameter.D.D100, 11.279999732971191),
                                     new Diameter(Diameter.D.NC, Diameter.D.D125, 4.829999923706055),
                                     new Diameter(Diameter.D.NC, Diameter.D.D150, 3.309999942779541),
                                     new Diameter(Diameter.D.NC, Diameter.D.D200, 1.9500000476837158),
                                     new Diameter(Diameter.D.NC, Diameter.D.D250, 1.2400000095367432),
                                     new Diameter(Diameter.D.NC, Diameter.D.D300, 0.8799999952316284),
                                     new Diameter(Diameter.D.NC, Diameter.D.D350, 0.7300000190734863),
                                     new Diameter(Diameter.D.NC, Diameter.D.D400, 0.5400000214576721),
                                     new Diameter(Diameter.D.NC, Diameter.D.D500, 0.3400000035762787), OTHER };

    // Looks the value up in the given table (HW_DIAM or HW_OLD_DIAM).
    public static Diameter fromHWVal(Diameter[] diams, Object val) {
        // Returns the first match in array order, so if two entries share a value, the earlier one
        // is returned.
        for (Diameter d : diams)
            if (d.getVal().equals(val)) return d;
        // A value with no match yields null, so callers must check for it.
        return null;
    }

    /**
     * Gives the table registered for this pipe type under DIAM_KEY.
     */
    public static Diameter[] fromPipe(PipeType pt) {
        return fromPipe(DIAM_KEY, pt);
    }

    /**
     * Same lookup as fromPipe, narrowed to the single entry whose value is val.
     */
    public static Diameter fromPipeVal(PipeType pt, Object val) {
        return fromPipeVal(DIAM_KEY, pt, val);
    }

    /**
     * Same lookup as fromPipe, narrowed to the entry matching diam within that pipe type's table.
     */
    public static Diameter fromPipeDiam(PipeType pt, Diameter diam) {
        return fromPipeDiam(DIAM_KEY, pt, diam);
    }

    // Registers the per-pipe tables in the shared Diams registry under DIAM_KEY.
    static {
        // Static initializers run in textual order, so this block has to stay below every table
        // declaration. If it were moved above them, a null table would reach Hashtable.put, and
        // class initialization would fail with a NullPointerException.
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
        F360Diams.put(PipeType.OTHER, OTHER_DIAM);
        // Publishes the tables in one step after all twelve puts have run, so nothing reaching
        // Diams through DIAM_KEY can see a partly filled map.
        Diams.put(DIAM_KEY, F360Diams);
    }
}
