/*
 * Rebuilds tables freeitemsdef and anltabfields, on Derby databases only. Each table is copied
 * into a _tmp table, dropped, recreated with the same column definitions and filled again from the
 * copy. Other database types are left untouched. Any exception is printed and rethrown, leaving
 * the steps done so far in place.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

public class Convert4Derby {

	public static void execute(AbstractSql sql) {

		try {
			// The comparison is exact, so only the type string "Derby" triggers the rebuild.
			if (sql.getDataBaseType().equals("Derby")) {
				// Tabellen über eine temporäre Kopie neu anlegen
				sql.executeUpdate("CREATE TABLE freeitemsdef_tmp (mandant char(3) not null, "
						+ "haushalt char(4) not null, haupttyp char(3) not null, untertyp char(3) not null, "
						+ "name char(8) not null, "
						+ "bezeichnung char(50), datatyp char(10), len int, scale int, "
						+ "withthousandseparator int,"
						+ "withleadingzeroes int,"
						+ "blankwhenzeroes int,"
						+ "keyformat char(12),"
						+ "fillchar char(1),"
						+ "alignment char(12),dateformat char(10), numtyp char(10), rubrik char(8), pos int, "
						+ "pflichtfeld int, laptoppflichtfeld int, laptopsyncfeld int, suchfeldnr int, "
						+ "kategorie varchar(8), formel varchar(255), werte varchar(255), aufteilung varchar(20), "
						+ "retriever varchar(255), musterflag char(1), fremdschluessel varchar(50), PRIMARY KEY  "
						+ "(mandant,haushalt,haupttyp,untertyp,name))", null);
				// Only these 30 columns are carried over; any other column of the old table does
				// not survive the drop and recreate.
				sql.executeUpdate("INSERT INTO freeitemsdef_tmp "
						+ "select mandant, haushalt ,haupttyp ,untertyp, name, bezeichnung, datatyp, len, scale, withthousandseparator, "
						+ "withleadingzeroes, blankwhenzeroes, keyformat, fillchar, alignment, dateformat, numtyp, "
						+ "rubrik, pos, pflichtfeld, laptoppflichtfeld, laptopsyncfeld, suchfeldnr, kategorie, "
						+ "formel, werte, aufteilung, retriever, musterflag, fremdschluessel from freeitemsdef", null);
				// The drop comes after the copy, so an insert failure throws before the original
				// is removed, though freeitemsdef_tmp is then left behind.
				sql.executeUpdate("DROP TABLE freeitemsdef", null);
				// The recreated definition matches the tmp table column by column, with the
				// primary key on mandant, haushalt, haupttyp, untertyp and name.
				sql.executeUpdate("CREATE TABLE freeitemsdef (mandant char(3) not null, "
						+ "haushalt char(4) not null, haupttyp char(3) not null, untertyp char(3) not null, "
						+ "name char(8) not null, "
						+ "bezeichnung char(50), datatyp char(10), len int, scale int, "
						+ "withthousandseparator int,"
						+ "withleadingzeroes int,"
						+ "blankwhenzeroes int,"
						+ "keyformat char(12),"
						+ "fillchar char(1),"
						+ "alignment char(12),dateformat char(10), numtyp char(10), rubrik char(8), pos int, "
						+ "pflichtfeld int, laptoppflichtfeld int, laptopsyncfeld int, suchfeldnr int, "
						+ "kategorie varchar(8), formel varchar(255), werte varchar(255), aufteilung varchar(20), "
						+ "retriever varchar(255), musterflag char(1), fremdschluessel varchar(50), PRIMARY KEY  "
						+ "(mandant,haushalt,haupttyp,untertyp,name))", null);
				// Rows return unchanged, and the primary key holds because they came from a table
				// with the same key.
				sql.executeUpdate("INSERT INTO freeitemsdef "
						+ "select mandant, haushalt ,haupttyp ,untertyp, name, bezeichnung, datatyp, len, scale, withthousandseparator, "
						+ "withleadingzeroes, blankwhenzeroes, keyformat, fillchar, alignment, dateformat, numtyp, "
						+ "rubrik, pos, pflichtfeld, laptoppflichtfeld, laptopsyncfeld, suchfeldnr, kategorie, "
						+ "formel, werte, aufteilung, retriever, musterflag, fremdschluessel from freeitemsdef_tmp", null);
				// Removing the tmp table lets a later run create it again; a leftover
				// freeitemsdef_tmp makes the first CREATE fail.
				sql.executeUpdate("DROP TABLE freeitemsdef_tmp", null);
				// anltabfields goes through the same four steps with 19 columns and a primary key
				// of mandant, haushalt, tabname and fieldname.
				sql.executeUpdate("CREATE TABLE anltabfields_tmp (mandant char(3) not null, "
						+ "haushalt char(4) not null, tabname char(8) not null, fieldname char(5) not null, "
						+ "bezeichnung varchar(50), datatyp char(10), len int, scale int, "
						+ "withthousandseparator int,"
						+ "withleadingzeroes int,"
						+ "blankwhenzeroes int,"
						+ "keyformat char(12),"
						+ "fillchar char(1),"
						+ "alignment char(12), dateformat char(10), modus char(8), kategorie char(8), "
						+ "formel varchar(255), werte varchar(255), "
						+ "PRIMARY KEY (mandant, haushalt, tabname, fieldname))", null);
				sql.executeUpdate("INSERT INTO anltabfields_tmp "
						+ "select mandant, haushalt, tabname, fieldname, bezeichnung, datatyp, len, scale, withthousandseparator, "
						+ "withleadingzeroes, blankwhenzeroes, keyformat, fillchar, alignment, dateformat, modus, kategorie, formel, werte "
						+ "from anltabfields", null);
				// As with freeitemsdef, the original is dropped only after its rows are in the tmp
				// table.
				sql.executeUpdate("DROP TABLE anltabfields", null);
				// The column definitions repeat those of anltabfields_tmp so the rows copied back
				// fit unchanged.
				sql.executeUpdate("CREATE TABLE anltabfields (mandant char(3) not null, "
						+ "haushalt char(4) not null, tabname char(8) not null, fieldname char(5) not null, "
						+ "bezeichnung varchar(50), datatyp char(10), len int, scale int, "
						+ "withthousandseparator int,"
						+ "withleadingzeroes int,"
						+ "blankwhenzeroes int,"
						+ "keyformat char(12),"
						+ "fillchar char(1),"
						+ "alignment char(12), dateformat char(10), modus char(8), kategorie char(8), "
						+ "formel varchar(255), werte varchar(255), "
						+ "PRIMARY KEY (mandant, haushalt, tabname, fieldname))", null);
				sql.executeUpdate("INSERT INTO anltabfields "
						+ "select mandant, haushalt, tabname, fieldname, bezeichnung, datatyp, len, scale, withthousandseparator, "
						+ "withleadingzeroes, blankwhenzeroes, keyformat, fillchar, alignment, dateformat, modus, kategorie, formel, werte "
						+ "from anltabfields_tmp", null);
				// Final cleanup; an exception anywhere before this leaves the matching _tmp table
				// in place.
				sql.executeUpdate("DROP TABLE anltabfields_tmp", null);
			}
		} catch (java.lang.Exception e) {
			B2Protocol.getInstance().printError(e);
			// Rethrown unchanged after printing, so the caller decides whether to continue.
			throw e;
		}
	}

}
