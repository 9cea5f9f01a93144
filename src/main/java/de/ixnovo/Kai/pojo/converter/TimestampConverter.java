/*
 * Converts between java.sql.Timestamp values and an eight-character yyyyMMdd date string in the
 * database, mapping null to the blank placeholder and back.
 */
package de.ixnovo.Kai.pojo.converter;

import de.ixnovo.Annotations.DBDataConverter;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Datum als 8-stellige Zeichenkette yyyyMMdd in der Datenbank; leer sind es 8 Blanks.
 */
public class TimestampConverter implements DBDataConverter {
	private static final String EMPTY = "        ";

	@Override
	public Object toDB(Object javaValue) {
		if (javaValue == null)
			return EMPTY;
		// A new formatter is made per call because SimpleDateFormat is not thread-safe; the time
		// of day is dropped.
		return new SimpleDateFormat("yyyyMMdd").format((Timestamp) javaValue);
	}

	@Override
	public Object fromDB(Object dbValue) {
		if (dbValue == null || dbValue.toString().isBlank())
			return null;
		try {
			return new Timestamp(new SimpleDateFormat("yyyyMMdd").parse(dbValue.toString().trim()).getTime());
		} catch (ParseException e) {
			throw new IllegalArgumentException("Ungültiges Datum: " + dbValue, e);
		}
	}
}
