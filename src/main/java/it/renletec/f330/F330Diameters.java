/*
 * Builds one table of Diameter rows per pipe material and standard, and registers them in the
 * inherited Diams map under a private identity key. The field initializers create the arrays. The
 * static block then files each array in F330Diams under its PipeType and stores that map in Diams
 * under DIAM_KEY. The three public lookups pass DIAM_KEY to the inherited keyed lookups. Class
 * initialization must finish before those lookups can find the tables, and using any static member
 * of this class, DIAM_KEY included, starts it.
 */
package it.renletec.f330;

import it.renletec.fls.Diameter;
import it.renletec.fls.PipeType;

import java.util.Hashtable;

import static it.renletec.fls.Diameter.D.*;

public class F330Diameters extends Diameter {

	/**
	 * A plain Object compares by identity, so only this exact reference matches the F330Diams
	 * entry in Diams, and no other key, even another new Object(), can reach or replace it.
	 */
	public final static Object DIAM_KEY = new Object();
	/**
	 * Hashtable rejects null keys and values, so each array put below must already be built; after
	 * registration Diams holds this same map object, so later changes here would show through
	 * Diams.
	 */
	private static Hashtable<PipeType, Diameter[]> F330Diams =  new Hashtable<PipeType, Diameter[]>();
	
	/**
	 * Each row pairs a first size constant with a second one and a float; in every table here the
	 * float falls as the size grows, e.g. 234.45 for D20 down to 0.61 for D315, and each table
	 * closes with the inherited OTHER entry.
	 */
	private final static Diameter[] PVC_ISO_DIAM = new Diameter[]
	   	{
	        new Diameter(D20,   D15,    234.45f),
	        new Diameter(D25,   D20,    142.46f),
	        new Diameter(D32,   D25,    91.53f),
	        new Diameter(D40,   D32,    51.57f),
	        new Diameter(D50,   D40,    42.89f),
	        new Diameter(D63,   D50,    21.69f),
	        new Diameter(D75,   D65,    14.98f),
	        new Diameter(D90,   D80,    9.88f),
	        new Diameter(D110,  D100,   6.06f),
	        new Diameter(D125,  D110,   4.59f),
	        new Diameter(D140,  D125,   3.59f),
	        new Diameter(D160,  D150,   2.69f),
	        new Diameter(D200,  D180,   1.65f),
	        new Diameter(D225,  D200,   1.28f),
	        new Diameter(D250,  D225,   1.01f),
	        new Diameter(D280,  D250,   0.79f),
	        new Diameter(D315,  D280,   0.61f),
	        OTHER
	   	};
	
	/**
	 * The first five floats repeat those of PVC_ISO_DIAM, but D2000I carries 24.10 while the D63
	 * row there carries 21.69, though both pair with D50.
	 */
	private final static Diameter[] PVC_BS_DIAM = new Diameter[]
	    {
	        new Diameter(D1_2I,  D15,   234.45f),
	        new Diameter(D3_4I,  D20,   142.46f),
	        new Diameter(D1I,    D25,   91.53f),
	        new Diameter(D1_1_4I,D32,   51.57f),
	        new Diameter(D1_1_2I,D40,   42.89f),
	        new Diameter(D2000I, D50,   24.10f),
	        new Diameter(D3000I, D80,   10.29f),
	        new Diameter(D4000I, D100,  5.72f),
	        new Diameter(D6000I, D150,  2.48f),
	        new Diameter(D8000I, D200,  1.34f),
	        OTHER
	   	};
	
	/**
	 * Both constants of each row are inch sizes; the floats of the five smallest rows repeat those
	 * of PVC_ISO_DIAM.
	 */
	private final static Diameter[] PVC_ASTM_SCH_80_DIAM = new Diameter[]
	   	{
	        new Diameter(D0850I, D0500I,    234.45f),
	        new Diameter(D1060I, D0750I,    142.46f),
   	        new Diameter(D1330I, D1000I,    91.53f),
	        new Diameter(D1670I, D1250I,    51.57f),
	        new Diameter(D1910I, D1500I,    42.89f),
	        new Diameter(D2375I, D2000I,    28.46f),
	        new Diameter(D2875I, D2500I,    20.83f),
	        new Diameter(D3500I, D3000I,    12.36f),
	        new Diameter(D4500I, D4000I,    6.47f),
	        new Diameter(D5520I, D5000I,    4.00f),
	        new Diameter(D6625I, D6000I,    2.68f),
	        new Diameter(D8625I, D8000I,    1.46f),
	        OTHER
	    };
	
	/**
	 * Differs from PVC_ISO_DIAM only in the first five floats; from D63 to D315 the rows carry the
	 * same values.
	 */
	private final static Diameter[] PVCC_ISO_DIAM = new Diameter[]
	   	{
	        new Diameter(D20,   D15,    225.06f),
	        new Diameter(D25,   D20,    139.38f),
	        new Diameter(D32,   D25,    94.66f),
	        new Diameter(D40,   D32,    51.37f),
	        new Diameter(D50,   D40,    43.07f),
	        new Diameter(D63,   D50,    21.69f),
	        new Diameter(D75,   D65,    14.98f),
	        new Diameter(D90,   D80,    9.88f),
	        new Diameter(D110,  D100,   6.06f),
	        new Diameter(D125,  D110,   4.59f),
	        new Diameter(D140,  D125,   3.59f),
	        new Diameter(D160,  D150,   2.69f),
	        new Diameter(D200,  D180,   1.65f),
	        new Diameter(D225,  D200,   1.28f),
	        new Diameter(D250,  D225,   1.01f),
	        new Diameter(D280,  D250,   0.79f),
	        new Diameter(D315,  D280,   0.61f),
	        OTHER
	   	};
	
	/**
	 * Same size pairs as PVC_ISO_DIAM, with its own floats.
	 */
	private final static Diameter[] PP_ISO_DIAM = new Diameter[]
	   	{
	        new Diameter(D20,   D15,    212.17f),
	        new Diameter(D25,   D20,    135.32f),
	        new Diameter(D32,   D25,    89.36f),
	        new Diameter(D40,   D32,    48.94f),
	        new Diameter(D50,   D40,    42.10f),
	        new Diameter(D63,   D50,    27.50f),
	        new Diameter(D75,   D65,    18.56f),
	        new Diameter(D90,   D80,    12.44f),
	        new Diameter(D110,  D100,   7.59f),
	        new Diameter(D125,  D110,   5.77f),
	        new Diameter(D140,  D125,   4.49f),
	        new Diameter(D160,  D150,   3.38f),
	        new Diameter(D200,  D180,   2.07f),
	        new Diameter(D225,  D200,   1.60f),
	        new Diameter(D250,  D225,   1.27f),
	        new Diameter(D280,  D250,   0.99f),
	        new Diameter(D315,  D280,   0.77f),
	        OTHER
	   	};
	
	/**
	 * Only five sized rows, each repeating a float of the first five PP_ISO_DIAM rows but keyed by
	 * inch constants.
	 */
	private final static Diameter[] PP_BS_DIAM = new Diameter[]
	    {
	        new Diameter(D1_2I,  D15,   212.17f),
	        new Diameter(D3_4I,  D20,   135.32f),
	        new Diameter(D1I,    D25,   89.36f),
	        new Diameter(D1_1_4I,D32,   48.94f),
	        new Diameter(D1_1_2I,D40,   42.10f),
	        OTHER
	    };
	 
	/**
	 * Reuses all five PP_BS_DIAM rows, constants and floats alike, then continues with schedule
	 * sizes from D2375I up.
	 */
	private final static Diameter[] PP_ASTM_SCH_80_DIAM = new Diameter[]
	    {
	        new Diameter(D1_2I,  D15,   212.17f),
	        new Diameter(D3_4I,  D20,   135.32f),
	        new Diameter(D1I,    D25,   89.36f),
	        new Diameter(D1_1_4I,D32,   48.94f),
	        new Diameter(D1_1_2I,D40,   42.10f),
	        new Diameter(D2375I, D2000I,29.83f),
	        new Diameter(D2875I, D2500I,20.37f),
	        new Diameter(D3500I, D3000I,12.36f),
	        new Diameter(D4500I, D4000I,6.47f),
	        new Diameter(D5520I, D5000I,3.92f),
	        new Diameter(D6625I, D6000I,1.53f),
	        new Diameter(D8625I, D8000I,1.44f),
	        OTHER
	    };
	
	/**
	 * The first five rows equal those of PVCC_ISO_DIAM; the table stops at D225 rather than D315.
	 */
	private final static Diameter[] PVDF_ISO_DIAM = new Diameter[]
	    {
	        new Diameter(D20,   D15,    225.06f),
	        new Diameter(D25,   D20,    139.38f),
	        new Diameter(D32,   D25,    94.66f),
	        new Diameter(D40,   D32,    51.37f),
	        new Diameter(D50,   D40,    43.07f),
	        new Diameter(D63,   D50,    20.58f),
	        new Diameter(D75,   D65,    14.09f),
	        new Diameter(D90,   D80,    9.29f),
	        new Diameter(D110,  D100,   5.69f),
	        new Diameter(D125,  D110,   4.31f),
	        new Diameter(D140,  D125,   3.36f),
	        new Diameter(D160,  D150,   2.52f),
	        new Diameter(D200,  D180,   1.55f),
	        new Diameter(D225,  D200,   1.02f),
	        OTHER
	    };
	 
	/**
	 * Same size pairs as PP_ISO_DIAM, with its own floats.
	 */
	private final static Diameter[] PE_ISO_DIAM = new Diameter[]
	    {
	        new Diameter(D20,   D15,    193.70f),
	        new Diameter(D25,   D20,    134.07f),
	        new Diameter(D32,   D25,    85.29f),
	        new Diameter(D40,   D32,    48.68f),
	        new Diameter(D50,   D40,    41.68f),
	        new Diameter(D63,   D50,    27.39f),
	        new Diameter(D75,   D65,    18.75f),
	        new Diameter(D90,   D80,    12.41f),
	        new Diameter(D110,  D100,   7.57f),
	        new Diameter(D125,  D110,   5.76f),
	        new Diameter(D140,  D125,   4.49f),
	        new Diameter(D160,  D150,   3.37f),
	        new Diameter(D200,  D180,   2.02f),
	        new Diameter(D225,  D200,   1.60f),
	        new Diameter(D250,  D225,   1.27f),
	        new Diameter(D280,  D250,   0.99f),
	        new Diameter(D315,  D280,   0.77f),
	        OTHER
	    };
	 
	/**
	 * Only the three smallest rows carry an inch constant; the rest use NC as the first constant
	 * and are told apart by the second, from D60 to D600.
	 */
	private final static Diameter[] CUST_IRON_DIAM = new Diameter[]
	    {
	        new Diameter(D3_4I, D20,  157.06f),
	        new Diameter(D1I,   D25,  92.84f),
	        new Diameter(D1_1_4I,D32, 51.52f),
	        new Diameter(NC,    D60,  19.78f),
	        new Diameter(NC,    D80,  10.22f),
	        new Diameter(NC,    D100, 6.01f),
	        new Diameter(NC,    D125, 3.64f),
	        new Diameter(NC,    D150, 2.46f),
	        new Diameter(NC,    D200, 1.28f),
	        new Diameter(NC,    D250, 0.79f),
	        new Diameter(NC,    D300, 0.53f),
	        new Diameter(NC,    D350, 0.40f),
	        new Diameter(NC,    D400, 0.31f),
	        new Diameter(NC,    D450, 0.24f),
	        new Diameter(NC,    D500, 0.2f),
	        new Diameter(NC,    D600, 0.14f),
	        OTHER
	    };
	 
	/**
	 * Shares its first three rows with CUST_IRON_DIAM; the NC rows after them use a different set
	 * of second constants, e.g. D40 and D65 here where CUST_IRON_DIAM starts at D60.
	 */
	private final static Diameter[] OTHER_METAL_DIAM = new Diameter[]
	    {
	        new Diameter(D3_4I, D20,  157.06f),
	        new Diameter(D1I,   D25,  92.84f),
	        new Diameter(D1_1_4I,D32, 51.52f),
	        new Diameter(NC,    D40,  36.17f),
	        new Diameter(NC,    D50,  23.71f),
	        new Diameter(NC,    D65,  13.86f),
	        new Diameter(NC,    D80,  9.61f),
	        new Diameter(NC,    D100, 5.22f),
	        new Diameter(NC,    D125, 3.31f),
	        new Diameter(NC,    D150, 2.22f),
	        new Diameter(NC,    D200, 1.23f),
	        new Diameter(NC,    D250, 0.75f),
	        new Diameter(NC,    D300, 0.52f),
	        new Diameter(NC,    D350, 0.43f),
	        new Diameter(NC,    D400, 0.32f),
	        new Diameter(NC,    D500, 0.2f),
	        OTHER};
	 
	static {
		// Static initializers run in textual order, so every array above is built before these
		// puts; moved above them, the puts would pass null and Hashtable would throw
		// NullPointerException. Each PipeType gets exactly one table.
		F330Diams.put(PipeType.PVC_ISO, PVC_ISO_DIAM);
		F330Diams.put(PipeType.PVC_BS, PVC_BS_DIAM);
		F330Diams.put(PipeType.PVC_ASTM_SCH_80, PVC_ASTM_SCH_80_DIAM);
		F330Diams.put(PipeType.PVCC_ISO, PVCC_ISO_DIAM);
		F330Diams.put(PipeType.PP_ISO, PP_ISO_DIAM);
		F330Diams.put(PipeType.PP_BS, PP_BS_DIAM);
		F330Diams.put(PipeType.PP_ASTM_SCH_80, PP_ASTM_SCH_80_DIAM);
		F330Diams.put(PipeType.PVDF_ISO, PVDF_ISO_DIAM);
		F330Diams.put(PipeType.PE_ISO, PE_ISO_DIAM);
		F330Diams.put(PipeType.CUST_IRON, CUST_IRON_DIAM);
		F330Diams.put(PipeType.OTHER_METAL, OTHER_METAL_DIAM);
		// OTHER_DIAM is not declared in this class, so the OTHER pipe type gets that inherited
		// table rather than one built here.
		F330Diams.put(PipeType.OTHER, OTHER_DIAM);
		// Stored only after all twelve puts, so any reader that finds DIAM_KEY in Diams sees the
		// complete map.
		Diams.put(DIAM_KEY, F330Diams);
	}
	
	/**
	 * Passes DIAM_KEY to the inherited two-argument fromPipe so that the lookup reads this class's
	 * tables; calling it also initializes this class first, which fills Diams.
	 */
	public static Diameter[] fromPipe(PipeType pt) {
		return fromPipe(DIAM_KEY, pt);
	}
	/**
	 * Same delegation as fromPipe, forwarding val unchanged to the inherited keyed fromPipeVal.
	 */
	public static Diameter fromPipeVal(PipeType pt, Object val) {
		return fromPipeVal(DIAM_KEY, pt, val);
	}
	/**
	 * Same delegation again, forwarding diam unchanged to the inherited keyed fromPipeDiam.
	 */
	public static Diameter fromPipeDiam(PipeType pt, Diameter diam) {
		return fromPipeDiam(DIAM_KEY, pt, diam);
	}
	
}
