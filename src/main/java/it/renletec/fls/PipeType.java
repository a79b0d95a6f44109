package it.renletec.fls;

/**
 * Pipe material and standard. Only names and declaration order are defined here.
 */
public enum PipeType {
	PVC_ISO,
	PVC_BS,
	PVC_ASTM_SCH_80,    // PVC ASTM Sch. 80 
	PVCC_ISO,
	PP_ISO,
	PP_BS,
	PP_ASTM_SCH_80,     // PP ASTM Sch. 80 
	PVDF_ISO,
	PE_ISO,
	CUST_IRON,          // Ductile Iron Cement Lined
	OTHER_METAL,        // Copper, Stainless Steel, another metal tube
	OTHER               // Other material, such as plastic, or other
}
