/*
 * Describes pipe diameters and looks them up by pipe type. The nested enum D lists sizes, each
 * with a display text and a millimetre value, and inch sizes are converted when the enum is built.
 * A Diameter pairs two D values with a coefficient k and an identity value, and equality and
 * hashing use only that value. Arrays of Diameter are kept in the shared static Diams map, keyed
 * first by an arbitrary object and then by PipeType, and the static fromPipe methods search those
 * arrays.
 */
package it.renletec.fls;

import java.util.Hashtable;

public class Diameter {

    /**
     * Metric entries get their millimetre value by parsing their own text, so that text must be a
     * plain number; NC and the inch entries pass the value explicitly. Some inch sizes appear
     * twice under different text, e.g. D1I and D1000I both come from InTomm(1.0).
     */
    public enum D {
        NC("NC", 0.0),
        D15("15"),
        D20("20"),
        D25("25"),
        D32("32"),
        D40("40"),
        D50("50"),
        D60("60"),
        D63("63"),
        D65("65"),
        D75("75"),
        D80("80"),
        D90("90"),
        D100("100"),
        D110("110"),
        D125("125"),
        D140("140"),
        D150("150"),
        D160("160"),
        D180("180"),
        D200("200"),
        D225("225"),
        D250("250"),
        D280("280"),
        D300("300"),
        D315("315"),
        D350("350"),
        D400("400"),
        D450("450"),
        D500("500"),
        D600("600"),

        D1_2I("1/2\"", InTomm(0.5)), //$NON-NLS-1$
        D3_4I("3/4\"", InTomm(0.75)), //$NON-NLS-1$
        D1I("1\"", InTomm(1.0)), //$NON-NLS-1$
        D1_1_4I("1 1/4\"", InTomm(1.25)), //$NON-NLS-1$
        D1_1_2I("1 1/2\"", InTomm(1.5)), //$NON-NLS-1$

        D0500I("0.5\"", InTomm(0.5)), //$NON-NLS-1$
        D0750I("0.75\"", InTomm(0.75)), //$NON-NLS-1$
        D0850I("0.85\"", InTomm(0.85)), //$NON-NLS-1$
        D1000I("1\"", InTomm(1.0)), //$NON-NLS-1$
        D1060I("1.06\"", InTomm(1.06)), //$NON-NLS-1$
        D1250I("1.25\"", InTomm(1.25)), //$NON-NLS-1$
        D1330I("1.33\"", InTomm(1.33)), //$NON-NLS-1$
        D1500I("1.5\"", InTomm(1.5)), //$NON-NLS-1$
        D1670I("1.67\"", InTomm(1.67)), //$NON-NLS-1$
        D1910I("1.91\"", InTomm(1.91)), //$NON-NLS-1$
        D2000I("2\"", InTomm(2.0)), //$NON-NLS-1$
        D2500I("2.5\"", InTomm(2.5)), //$NON-NLS-1$
        D2375I("2.375\"", InTomm(2.375)), //$NON-NLS-1$
        D2875I("2.875\"", InTomm(2.875)), //$NON-NLS-1$
        D3000I("3\"", InTomm(3.0)), //$NON-NLS-1$
        D3500I("3.5\"", InTomm(3.5)), //$NON-NLS-1$
        D4000I("4\"", InTomm(4.0)), //$NON-NLS-1$
        D4500I("4.5\"", InTomm(4.5)), //$NON-NLS-1$
        D5000I("5\"", InTomm(5.0)), //$NON-NLS-1$
        D5520I("5.520\"", InTomm(5.52)), //$NON-NLS-1$
        D6000I("6\"", InTomm(6.0)), //$NON-NLS-1$
        D6625I("6.625\"", InTomm(6.625)), //$NON-NLS-1$
        D8000I("8\"", InTomm(8.0)), //$NON-NLS-1$
        D8625I("8.625\"", InTomm(8.625)); //$NON-NLS-1$

        private String _text;
        private double _mm;

        /**
         * Converte i pollici in millimetri
         */
        public static final double InTomm(final double in) {
            return in * 25.4f;
        }

        private D(final String text) {
            // Parses the text as millimetres, e.g. "110" becomes 110.0; a non-numeric text would
            // throw NumberFormatException while the enum is being initialised.
            this(text, Double.parseDouble(text));
        }

        private D(final String text, final double mm) {
            _text = text;
            _mm = mm;
        }

        @Override public String toString() {
            return _text;
        }

        public double getMm() {
            return _mm;
        }
    }

    public static final int DN_MIN = 20;
    public static final int DN_MAX = 1000;
    public static final int DN_PREC = 1;

    protected static Hashtable<Object, Hashtable<PipeType, Diameter[]>> Diams = new Hashtable<>();

    /**
     * Catch-all entry with NC for both sizes, k of 0.0, a null resource and the string "OTHER" as
     * its value, so it equals any same-class Diameter whose value is also "OTHER".
     */
    public static final Diameter OTHER = new Diameter(D.NC, D.NC, 0.0, null, "OTHER"); //$NON-NLS-1$
    /**
     * Returned by fromPipe when the key is known but has no array for the requested pipe type.
     */
    protected static final Diameter[] OTHER_DIAM = { OTHER };

    protected Diameter() {

    }

    private D _d;
    private D _dn;
    private String _resource;
    private double _k;
    private Object _val;

    public Diameter(final D d, final D dn, final double k) {
        this(d, dn, k, null, null);
    }

    public Diameter(final D d, final D dn, final double k, final Object val) {
        this(d, dn, k, val, null);
    }

    /**
     * When val is null, the identity value defaults to the code string built from d and dn, e.g.
     * D.D20 and D.D25 give "D20-D25".
     */
    public Diameter(final D d, final D dn, final double k, final Object val, final String resource) {
        _d = d;
        _dn = dn;
        _k = k;
        _resource = resource;
        if (val != null) {
            _val = val;
        } else {
            _val = getCode(d, dn);
        }
    }

    public String getCode() {
        return String.format("%s-%s", _d.name(), _dn.name()); //$NON-NLS-1$
    }

    public static String getCode(final D d, final D dn) {
        return String.format("%s-%s", d.name(), dn.name()); //$NON-NLS-1$
    }

    public double getK() {
        return _k;
    }

    public D getD() {
        return _d;
    }

    public D getDN() {
        return _dn;
    }

    public Object getVal() {
        return _val;
    }

    public String getResource() {
        return _resource;
    }

    /**
     * Only _val is hashed, consistent with equals, so instances with different sizes or k but the
     * same value collide as map keys and compare equal.
     */
    @Override public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_val == null) ? 0 : _val.hashCode());
        return result;
    }

    /**
     * Compares getClass rather than using instanceof, so a subclass instance never equals a base
     * Diameter even when both hold the same value.
     */
    @Override public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Diameter other = (Diameter) obj;
        if (_val == null) {
            if (other._val != null) {
                return false;
            }
        } else if (!_val.equals(other._val)) {
            return false;
        }
        return true;
    }

    /**
     * Returns null when diamKey has no table at all, but the one-element OTHER_DIAM array when the
     * key exists and only pt is missing, so callers see two different outcomes.
     */
    public static Diameter[] fromPipe(final Object diamKey, final PipeType pt) {
        final Hashtable<PipeType, Diameter[]> d = Diams.get(diamKey);
        if (d == null) {
            return null;
        }
        final Diameter[] res = d.get(pt);
        if (res == null) {
            return OTHER_DIAM;
        }
        return res;
    }

    /**
     * Linear search that calls val.equals on each entry's value, so val must be non-null; returns
     * the first match or null.
     */
    public static Diameter fromPipeVal(final Object diamKey, final PipeType pt, final Object val) {
        final Diameter[] diams = fromPipe(diamKey, pt);
        for (final Diameter diam : diams) {
            if (val.equals(diam._val)) {
                return diam;
            }
        }
        return null;
    }

    /**
     * Matches with equals, so on success the argument itself is returned rather than the stored
     * entry; the result shows only whether an equal entry exists.
     */
    public static Diameter fromPipeDiam(final Object diamKey, final PipeType pt, final Diameter diam) {
        final Diameter[] diams = fromPipe(diamKey, pt);
        for (final Diameter d : diams) {
            if (d.equals(diam)) {
                return diam;
            }
        }
        return null;
    }
}
