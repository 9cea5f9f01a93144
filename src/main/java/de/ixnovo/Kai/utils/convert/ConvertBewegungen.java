/*
 * Normalises the stored numeric values of movement rubrics in bewcolvalue. It first loads a
 * decimal format definition for each numeric free item of a movement rubric into one sorted map.
 * It then walks every bewcolvalue row, looks up that row's definition, parses the stored text and
 * writes it back in compare form. Parse errors on a row and rows without a definition are only
 * logged; other failures are rethrown through B2Protocol.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataElementDecimalItem;
import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;
import java.util.Map;
import java.util.TreeMap;

public class ConvertBewegungen {

	/**
	 * Erstelle den key für das Haushaltsmap
	 */
	private static String createKey(String mandant, String haushalt, String rubrik, String item) {
		// Keys have the form mandant|haushalt|rubrik|item| with a trailing separator, e.g.
		// "001|0100|ABC|wert|"; a null part appears as "null".
		StringBuilder sb = new StringBuilder(20);
		sb.append(mandant);
		sb.append("|");
		sb.append(haushalt);
		sb.append("|");
		sb.append(rubrik);
		sb.append("|");
		sb.append(item);
		sb.append("|");
		return sb.toString();
	}
	
	public static void execute(AbstractSql dbConn) throws Throwable
	{
		//
		// zuerst alle numerischen Variablen aus den freien Allgemeinvariablen, die bei Bewegungsrubriken eingetragen sind, einlesen
		//
		try {
			final Map<String, B2DataElementDecimalItem> map = new TreeMap<String, B2DataElementDecimalItem>();
			
			// The join accepts a rubric defined either for the item's own haushalt or for '0000';
			// the where clause keeps only movement rubrics and numeric items.
			final ResultSet set = dbConn.executeQuery("select f.mandant, f.haushalt, f.rubrik, f.name, f.len, f.scale, f.withthousandseparator, f.withleadingzeroes, f.blankwhenzeroes, f.withsign from freeitemsdef f left join rubrik r on f.mandant=r.mandant and (f.haushalt=r.haushalt or r.haushalt='0000') and f.rubrik=r.rubrik where r.bewegung=1 and f.datatyp='Zahlen'",null);
			try {
				while (set.next()) {
					final String mandant = set.getString(1);
					final String haushalt = set.getString(2);
					final String rubrik = set.getString(3);
					final String name = set.getString(4);
					final int len = set.getInt(5);
					final int scale = set.getInt(6);
					final int wts = set.getInt(7);
					final int wlz = set.getInt(8);
					final int bwz = set.getInt(9);
					final int ws = set.getInt(10);
					
					// A flag counts as true only when its column is exactly 1, and a SQL NULL
					// reads as 0, so it is false. If two definitions give the same key, the later
					// one replaces the earlier.
					map.put(createKey(mandant, haushalt, rubrik, name), new B2DataElementDecimalItem(len, scale, ws, wts==1, wlz==1, bwz==1));
				}
			}
			finally {
				dbConn.close(set);
			}
			
			//
			// dann alle Datensätze aus bewcolvalue durchgehen
			//
			final ResultSet set1 = dbConn.executeQuery("select id, mandant, haushalt, rubrik, name, value from bewcolvalue",null);
			try {
				while (set1.next()) {
					final long id = set1.getLong(1);
					final String mandant = set1.getString(2);
					final String haushalt = set1.getString(3);
					final String rubrik = set1.getString(4);
					final String name = set1.getString(5);
					final String value = set1.getString(6);
					
					String key = createKey(mandant, haushalt, rubrik, name);
					// All rows with the same key share one map item, so fromExternalString
					// overwrites its state for each row before it is written.
					B2DataElementDecimalItem item = map.get(key);
					// wir schauen einmal in 0000
					if (item==null) {
						key = createKey(mandant, "0000", rubrik, name);
						item = map.get(key);
					}
					if (item!=null) {
						try {
							// wenn wir den Inhalt problemlos einlesen können
							item.fromExternalString(value);
							// dann den Wert wieder zurück schreiben
							dbConn.executeUpdate("update bewcolvalue set value=? where id=?", new Object[] {item.toCompareString(),id});
						}
						catch (Exception e) {
							B2Protocol.getInstance().severe("ConvertBewegungen: [" + key + "] -> " + value + ":" + e.getMessage());
						}
					}
					else {
						B2Protocol.getInstance().severe("KEINE KONVERTIERUNG FUER: "+key);
					}
				}
			}
			finally {
				dbConn.close(set1);
			}
		}
		catch (Exception e) {
			throw B2Protocol.getInstance().error(e);
		}
	}
}
