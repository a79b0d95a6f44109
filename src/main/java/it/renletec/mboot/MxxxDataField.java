/*
 * Keys for editable boot data, each mapped to one bootAppDataT field.
 */
package it.renletec.mboot;

public enum MxxxDataField {
	FW_MAGIC,
	FW_STATE,
	FW_BASE,
	FW_LEN,
	FW_CRC,
	FW_VER,
	FW_CODE,
}
