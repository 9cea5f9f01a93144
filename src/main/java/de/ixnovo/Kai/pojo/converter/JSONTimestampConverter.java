package de.ixnovo.Kai.pojo.converter;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.util.StdDateFormat;

import java.io.IOException;
import java.sql.Timestamp;

/**
 * Schreibt einen Zeitstempel als ISO-8601-Text (UTC, mit Millisekunden), den Jacksons
 * Standard-Deserializer wieder einliest.
 */
public class JSONTimestampConverter extends JsonSerializer<Timestamp> {

	@Override
	public void serialize(Timestamp value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
		gen.writeString(new StdDateFormat().format(value));
	}
}
