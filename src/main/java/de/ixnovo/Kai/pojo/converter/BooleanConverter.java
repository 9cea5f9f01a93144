package de.ixnovo.Kai.pojo.converter;

import de.ixnovo.Annotations.DBDataConverter;

/**
 * Kennzeichen als einstellige Zeichenkette in der Datenbank: "X" ist gesetzt, " " nicht gesetzt.
 */
public class BooleanConverter implements DBDataConverter {

	@Override
	public Object toDB(Object javaValue) {
		return Boolean.TRUE.equals(javaValue) ? "X" : " ";
	}

	@Override
	public Object fromDB(Object dbValue) {
		if (dbValue == null)
			return null;
		return "X".equals(dbValue.toString().trim());
	}
}
