/*
 * Copies values by reflection between plain objects with annotated fields and
 * B3AbstractDataGroupItem trees, in both directions. Both public methods take the field list from
 * AnnotationHelper.getDBAnnotations and resolve each field up the class hierarchy with getField.
 * They locate its element with findItem, then convert through setItem toward the group or getItem
 * toward the object; toBoolean is used on both paths. Reflection failures are rethrown as
 * unchecked RuntimeException.
 */
package de.ixnovo.Kai;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.DBDataConverter;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementDateItem;
import de.ixnovo.DataItems.B2DataElementDecimalItem;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B3AbstractDataGroupItem;
import de.ixnovo.spring.AnnotationHelper;
import de.ixnovo.spring.server.DBFieldInfo;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Überträgt Werte zwischen einem Pojo und einer Datengruppe. Ein Pojo-Feld mit @DB gehört zu dem
 * Element der Gruppe (tief gesucht), dessen Datenbankname gleich dem Spaltennamen des Felds ist
 * (Groß-/Kleinschreibung egal); mit @DB(b2name) zu dem Element dieses Namens. Elemente ohne
 * Datenbanknamen und Felder ohne passendes Element bleiben unberührt. Ein Konverter des Felds
 * liefert den Datenbankwert, der in das Element geht.
 */
public class PojoConverter {

	/**
	 * Erzeugt eine Datengruppe der Klasse und füllt sie aus dem Pojo; ohne Pojo bleibt sie leer.
	 */
	public static <T> T convertToDataGroup(Object pojo, Class<T> groupClass) {
		try {
			// The group class needs an accessible no-argument constructor. Otherwise the
			// reflective exception is wrapped in a RuntimeException below.
			T group = groupClass.getDeclaredConstructor().newInstance();
			if (pojo == null)
				return group;
			for (DBFieldInfo info : AnnotationHelper.getDBAnnotations(pojo.getClass())) {
				Field field = getField(pojo.getClass(), info.getPojoFieldName());
				// The cast assumes groupClass is a B3AbstractDataGroupItem subtype. If it is not,
				// ClassCastException is thrown as soon as the pojo has an annotated field.
				B2DataElementItem item = findItem((B3AbstractDataGroupItem) group, field, info);
				if (item != null) {
					Object value = field.get(pojo);
					DBDataConverter converter = info.getConverter();
					if (converter != null)
						value = converter.toDB(value);
					// A null value leaves the element as it was, whether the field held null or
					// the converter returned it.
					setItem(item, value);
				}
			}
			return group;
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Füllt das Pojo aus der Datengruppe und gibt es zurück.
	 */
	public static Object convertToPojo(B3AbstractDataGroupItem group, Object targetPojo) {
		try {
			// targetPojo must not be null. Its runtime class, not a declared type, decides which
			// fields are filled.
			for (DBFieldInfo info : AnnotationHelper.getDBAnnotations(targetPojo.getClass())) {
				Field field = getField(targetPojo.getClass(), info.getPojoFieldName());
				B2DataElementItem item = findItem(group, field, info);
				if (item != null) {
					DBDataConverter converter = info.getConverter();
					// With a converter, the element is always read as a String with trailing
					// blanks stripped, where a boolean element gives "X" or " ", and fromDB builds
					// the field value. Without a converter, getItem converts straight to the
					// field's declared type.
					Object value = converter != null ? converter.fromDB(getItem(item, String.class))
							: getItem(item, field.getType());
					// Field.set rejects null for a primitive field. So an empty element leaves
					// such a field at its current value, while object fields are set to null.
					if (value != null || !field.getType().isPrimitive())
						field.set(targetPojo, value);
				}
			}
			return targetPojo;
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Walks from the given class up through its superclasses, and the first declaring class wins,
	 * so a subclass field hides a same-named superclass field. setAccessible lets private fields
	 * be read and written.
	 */
	private static Field getField(Class clazz, String name) throws NoSuchFieldException {
		for (Class c = clazz; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// in der Oberklasse suchen
			}
		}
		// Reached only when no class up to Object declares the field. The callers wrap this
		// exception in a RuntimeException.
		throw new NoSuchFieldException(clazz.getName() + "." + name);
	}

	private static B2DataElementItem findItem(B3AbstractDataGroupItem group, Field field, DBFieldInfo info) {
		DB db = field.getAnnotation(DB.class);
		// A non-empty b2name replaces column matching completely. If deepSearchItemByName finds
		// nothing, the field is skipped and there is no fallback to the column name.
		if (db != null && !db.b2name().isEmpty())
			return group.deepSearchItemByName(db.b2name());
		return findByDbName(group, info.getDbFieldName());
	}

	private static B2DataElementItem findByDbName(B3AbstractDataGroupItem group, String dbName) {
		// Searches depth first in getFields order, so a nested group is fully searched before its
		// later siblings. The first match wins when names repeat.
		for (B2DataItem child : group.getFields()) {
			if (child instanceof B3AbstractDataGroupItem) {
				B2DataElementItem e = findByDbName((B3AbstractDataGroupItem) child, dbName);
				if (e != null)
					return e;
			} else if (child instanceof B2DataElementItem) {
				String n = ((B2DataElementItem) child).getDbFieldName();
				// Only the element's name is trimmed, and the comparison ignores case. For
				// example, "abc " matches "ABC", while a null dbName matches nothing.
				if (n != null && n.trim().equalsIgnoreCase(dbName))
					return (B2DataElementItem) child;
			}
		}
		return null;
	}

	/**
	 * null lässt das Element unverändert.
	 */
	private static void setItem(B2DataElementItem item, Object value) {
		// Apart from null, the element's type picks the conversion. An element that is none of the
		// four typed kinds receives text: a Boolean becomes "X" or " ", a Date is formatted as
		// yyyyMMdd, and anything else goes through toString.
		if (value == null)
			return;
		if (item instanceof B2DataElementBooleanItem)
			((B2DataElementBooleanItem) item).setContent(toBoolean(value));
		else if (item instanceof B2DataElementDateItem) {
			if (value instanceof Date)
				((B2DataElementDateItem) item).setContent((Date) value);
			else
				item.fromInternalString(value.toString());
		} else if (item instanceof B2DataElementIntegerItem) {
			// An integer element takes a Boolean as 1 or 0 and a Number truncated by intValue, so
			// 3.9 becomes 3. Any other value is parsed from text.
			if (value instanceof Boolean)
				((B2DataElementIntegerItem) item).setContent((Boolean) value ? 1 : 0);
			else if (value instanceof Number)
				((B2DataElementIntegerItem) item).setContent(((Number) value).intValue());
			else
				item.fromExternalString(value.toString());
		} else if (item instanceof B2DataElementDecimalItem) {
			// Building from toString keeps the decimal digits as printed, so a Double 0.1 becomes
			// 0.1 instead of the long binary expansion that new BigDecimal(double) would produce.
			if (value instanceof Number)
				((B2DataElementDecimalItem) item).setContent(new BigDecimal(value.toString()));
			else
				item.fromExternalString(value.toString());
		} else if (value instanceof Boolean)
			item.fromInternalString((Boolean) value ? "X" : " ");
		else if (value instanceof Date)
			item.fromInternalString(new SimpleDateFormat("yyyyMMdd").format((Date) value));
		else
			item.fromInternalString(value.toString());
	}

	private static boolean toBoolean(Object value) {
		if (value instanceof Boolean)
			return (Boolean) value;
		// A Number is true when its int value is non-zero.
		if (value instanceof Number)
			return ((Number) value).intValue() != 0;
		String s = value.toString().trim();
		// After trimming, "X" must match case-sensitively, and "true" matches in any case. So " x"
		// gives false, "TRUE" gives true and "0" gives false.
		return s.equals("X") || s.equals("1") || s.equalsIgnoreCase("true");
	}

	/**
	 * Der Wert des Elements im Typ des Felds; ein leeres Element gibt null (Texte: ohne
	 * nachfolgende Blanks).
	 */
	private static Object getItem(B2DataElementItem item, Class type) {
		// A boolean element never yields null. It gives "X" or " " for String, 1 or 0 for Integer
		// and int, and a Boolean otherwise.
		if (item instanceof B2DataElementBooleanItem) {
			boolean b = ((B2DataElementBooleanItem) item).getContent();
			if (type == String.class)
				return b ? "X" : " ";
			if (type == Integer.class || type == int.class)
				return b ? 1 : 0;
			return b;
		}
		// String is handled before the empty check, so an empty text element yields "" with
		// trailing blanks stripped rather than null.
		if (type == String.class)
			return B2Convert.withoutTrailingBlanks(item.toInternalString());
		if (item.isContentEmpty())
			return null;
		if (item instanceof B2DataElementDateItem) {
			Date d = ((B2DataElementDateItem) item).getDate();
			// Only a field of exactly type Date receives the Date itself; every other target type
			// gets a Timestamp of the same instant.
			return d == null ? null : type == Date.class ? d : new Timestamp(d.getTime());
		}
		BigDecimal n;
		if (item instanceof B2DataElementIntegerItem)
			n = BigDecimal.valueOf(((B2DataElementIntegerItem) item).getContent());
		else if (item instanceof B2DataElementDecimalItem)
			n = ((B2DataElementDecimalItem) item).getContent();
		else if (type == Boolean.class || type == boolean.class)
			return toBoolean(item.toInternalString());
		else if (Date.class.isAssignableFrom(type)) {
			// The ParsePosition form of parse returns null on unparsable text instead of throwing.
			Date d = new SimpleDateFormat("yyyyMMdd").parse(item.toInternalString().trim(), new ParsePosition(0));
			return d == null || type == Date.class ? d : new Timestamp(d.getTime());
		} else
			n = new BigDecimal(item.toInternalString().trim());
		// n collects the numeric value of integer, decimal or numeric text elements. Integer and
		// Long narrow it and drop any fraction, so 3.9 becomes 3. A non-numeric text element has
		// already thrown NumberFormatException at new BigDecimal, and that exception is not
		// wrapped.
		if (type == Integer.class || type == int.class)
			return n.intValue();
		if (type == Long.class || type == long.class)
			return n.longValue();
		if (type == Double.class || type == double.class)
			return n.doubleValue();
		// A numeric element maps to true whenever it is non-zero.
		if (type == Boolean.class || type == boolean.class)
			return n.signum() != 0;
		// Any other target type, such as BigDecimal, receives n unchanged.
		return n;
	}
}
