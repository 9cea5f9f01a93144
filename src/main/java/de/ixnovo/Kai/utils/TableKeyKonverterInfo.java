/*
 * Holds the settings for converting one table key: SQL table name, target class, rule map, key
 * position and related flags. All of them are fixed at construction and exposed through getters,
 * and isKeyValid checks a key against the stored position.
 */
package de.ixnovo.Kai.utils;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.Kai.data.DtaTabellenPKey;

import java.util.Map;

public class TableKeyKonverterInfo {

	private String sqlTableName;
	private Class destinationClass;
	private Map converterRules;
	private boolean mitVaeter;
	private int keyPos;
	private String beforeKey;
	private String tableKey;

	public TableKeyKonverterInfo(String sqlTableName, String tableKey, int keyPos, String beforeKey, Class destinationClass,
								 Map converterRules, boolean mitVaeter) {
		this.sqlTableName = sqlTableName;
		this.destinationClass = destinationClass;
		this.converterRules = converterRules;
		this.mitVaeter = mitVaeter;
		this.keyPos = keyPos;
		this.beforeKey = beforeKey;
		this.tableKey = tableKey;
	}

	/**
	 * True only when field "key"+keyPos exists and has content while field "key"+(keyPos+1) exists
	 * and is empty; for keyPos 2, a filled key2 with an empty key3 gives true, and a missing field
	 * gives false.
	 */
	public boolean isKeyValid(DtaTabellenPKey key) {
		B2DataElementKeyItem thisKey = (B2DataElementKeyItem) key.getItemByFieldName("key" + keyPos);
		B2DataElementKeyItem nextKey = (B2DataElementKeyItem) key.getItemByFieldName("key" + (keyPos + 1));
		boolean result = false;
		if (thisKey != null && nextKey != null) {
			if (!thisKey.isContentEmpty() && nextKey.isContentEmpty()) {
				result = true;
			}
		}
		return result;
	}

	public String getSqlTableName() {
		return sqlTableName;
	}

	public Class getDestinationClass() {
		return destinationClass;
	}

	public Map getConverterRules() {
		return converterRules;
	}

	public boolean isMitVaeter() {
		return mitVaeter;
	}

	public int getKeyPos() {
		return keyPos;
	}

	public String getBeforeKey() {
		return beforeKey;
	}

	/**
	 * Appends "-X" to tableKey, so a tableKey of "AB" yields "AB-X".
	 */
	public String getDefaultValueTable() {
		return tableKey + "-X";
	}
}
