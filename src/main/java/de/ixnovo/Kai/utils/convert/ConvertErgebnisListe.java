/*
 * Migrates the ergebnisliste table in place to a new layout. The rows are copied into
 * ergebnisliste_tmp, the old table is dropped and recreated with the columns origbuckr and
 * chkauswahl but without chkstandort and chkmenge, and each row is then read back from the copy
 * and inserted into the new table. For each row, the two dropped flags are folded into chkauswahl,
 * chkabgang is rewritten, and zaehlbemerkung1 is passed through B2Convert.fill for the narrower
 * column. The DDL is chosen by the database type the AbstractSql connection reports, and the steps
 * must run in the order shown, because each relies on the table state the previous one left.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * In der neuen Version wird in der Tabelle "ergebnisliste" (Tabellenbreite) ein OrigBUKR-Wert hinzugefügt
 */

public class ConvertErgebnisListe {

	/**
	 * Runs the whole migration once against the connection d, and every statement goes through
	 * d.executeUpdate or d.executeQuery. It expects ergebnisliste to exist in the old layout and
	 * ergebnisliste_tmp not to exist, since both CREATE statements use plain CREATE TABLE.
	 */
	public static void execute(AbstractSql d) throws SQLException{
		try {
			// For each database, the two DDL chains below differ only in the table kind and in the
			// type of menge. HSQLDB gets a CACHED table, and menge is double for HSQLDB and the
			// fallback, number(10,2) for Oracle, decimal(10,2) for MSSQL and Informix, and
			// numeric(12,2) for PostgreSQL. Any unrecognised type takes the last else branch.
			String sql = "";

			// Zwischenspeichern der Daten
			if (d.getDataBaseType().equalsIgnoreCase("HSQLDBSQL"))
				sql = "CREATE CACHED TABLE ergebnisliste_tmp " + "(mandant char(3) not null, " + "haushalt char(4) not null, " + "abinummer char(10) not null, " + "nummer char(30) not null, " + "gangnr char(3) not null, " + "bezeichnung varchar(50), " + "gebaeude char(10), " + "etage char(4), " + "raum char(6), " + "menge double, " + "einheit char(3), " + "userid char(8), " + "zeitstempel char(18), " + "zaehlbemerkung1 varchar(100), " + "zaehlbemerkung2 varchar(100), " + "raumbemerkung varchar(100), " + "neu char(1), " + "chkstandort char(1), " + "chkmenge char(1), " + "chkfertig char(1), " + "chkabgang char(1), " + "chkignore char(1), " + "PRIMARY KEY (mandant, haushalt, abinummer, nummer, gangnr))";
			else if (d.getDataBaseType().equalsIgnoreCase("ORACLE"))
				sql = "CREATE TABLE ergebnisliste_tmp " + "(mandant char(3) not null, " + "haushalt char(4) not null, " + "abinummer char(10) not null, " + "nummer char(30) not null, " + "gangnr char(3) not null, " + "bezeichnung varchar(50), " + "gebaeude char(10), " + "etage char(4), " + "raum char(6), " + "menge number(10,2), " + "einheit char(3), " + "userid char(8), " + "zeitstempel char(18), " + "zaehlbemerkung1 varchar(100), " + "zaehlbemerkung2 varchar(100), " + "raumbemerkung varchar(100), " + "neu char(1), " + "chkstandort char(1), " + "chkmenge char(1), " + "chkfertig char(1), " + "chkabgang char(1), " + "chkignore char(1), " + "PRIMARY KEY (mandant, haushalt, abinummer, nummer, gangnr))";
			else if (d.getDataBaseType().equalsIgnoreCase("MSSQL"))
				sql = "CREATE TABLE ergebnisliste_tmp " + "(mandant char(3) not null, " + "haushalt char(4) not null, " + "abinummer char(10) not null, " + "nummer char(30) not null, " + "gangnr char(3) not null, " + "bezeichnung varchar(50), " + "gebaeude char(10), " + "etage char(4), " + "raum char(6), " + "menge decimal(10,2), " + "einheit char(3), " + "userid char(8), " + "zeitstempel char(18), " + "zaehlbemerkung1 varchar(100), " + "zaehlbemerkung2 varchar(100), " + "raumbemerkung varchar(100), " + "neu char(1), " + "chkstandort char(1), " + "chkmenge char(1), " + "chkfertig char(1), " + "chkabgang char(1), " + "chkignore char(1), " + "PRIMARY KEY (mandant, haushalt, abinummer, nummer, gangnr))";
			else if (d.getDataBaseType().equalsIgnoreCase("INFORMIX"))
				sql = "CREATE TABLE ergebnisliste_tmp " + "(mandant char(3) not null, " + "haushalt char(4) not null, " + "abinummer char(10) not null, " + "nummer char(30) not null, " + "gangnr char(3) not null, " + "bezeichnung varchar(50), " + "gebaeude char(10), " + "etage char(4), " + "raum char(6), " + "menge decimal(10,2), " + "einheit char(3), " + "userid char(8), " + "zeitstempel char(18), " + "zaehlbemerkung1 varchar(100), " + "zaehlbemerkung2 varchar(100), " + "raumbemerkung varchar(100), " + "neu char(1), " + "chkstandort char(1), " + "chkmenge char(1), " + "chkfertig char(1), " + "chkabgang char(1), " + "chkignore char(1), " + "PRIMARY KEY (mandant, haushalt, abinummer, nummer, gangnr))";
			else if (d.getDataBaseType().equalsIgnoreCase("POSTGRESQL"))
				sql = "CREATE TABLE ergebnisliste_tmp " + "(mandant char(3) not null, " + "haushalt char(4) not null, " + "abinummer char(10) not null, " + "nummer char(30) not null, " + "gangnr char(3) not null, " + "bezeichnung varchar(50), " + "gebaeude char(10), " + "etage char(4), " + "raum char(6), " + "menge numeric(12,2), " + "einheit char(3), " + "userid char(8), " + "zeitstempel char(18), " + "zaehlbemerkung1 varchar(100), " + "zaehlbemerkung2 varchar(100), " + "raumbemerkung varchar(100), " + "neu char(1), " + "chkstandort char(1), " + "chkmenge char(1), " + "chkfertig char(1), " + "chkabgang char(1), " + "chkignore char(1), " + "PRIMARY KEY (mandant, haushalt, abinummer, nummer, gangnr))";
			else
				sql = "CREATE TABLE ergebnisliste_tmp " + "(mandant char(3) not null, " + "haushalt char(4) not null, " + "abinummer char(10) not null, " + "nummer char(30) not null, " + "gangnr char(3) not null, " + "bezeichnung varchar(50), " + "gebaeude char(10), " + "etage char(4), " + "raum char(6), " + "menge double, " + "einheit char(3), " + "userid char(8), " + "zeitstempel char(18), " + "zaehlbemerkung1 varchar(100), " + "zaehlbemerkung2 varchar(100), " + "raumbemerkung varchar(100), " + "neu char(1), " + "chkstandort char(1), " + "chkmenge char(1), " + "chkfertig char(1), " + "chkabgang char(1), " + "chkignore char(1), " + "PRIMARY KEY (mandant, haushalt, abinummer, nummer, gangnr))";

			// The temp table repeats the old layout, including chkstandort, chkmenge and
			// zaehlbemerkung1 as varchar(100).
			d.executeUpdate(sql, null);
			// select * copies by column position, so the column order of ergebnisliste_tmp must
			// match that of the existing ergebnisliste.
			d.executeUpdate("INSERT INTO ergebnisliste_tmp select * from ergebnisliste", null);
			// After this drop the rows exist only in ergebnisliste_tmp until the loop below
			// reinserts them.
			d.executeUpdate("DROP TABLE ergebnisliste", null);

			// neue Tabelle anlegen
			if (d.getDataBaseType().equalsIgnoreCase("HSQLDBSQL"))
				sql = "CREATE CACHED TABLE ergebnisliste " + "(mandant char(3) not null, " + "haushalt char(4) not null, " + "abinummer char(10) not null, " + "nummer char(30) not null, " + "gangnr char(3) not null, " + "origbuckr char(4), " + "bezeichnung varchar(50), " + "gebaeude char(10), " + "etage char(4), " + "raum char(6), " + "menge double, " + "einheit char(3), " + "userid char(8), " + "zeitstempel char(18), " + "zaehlbemerkung1 varchar(50), " + "zaehlbemerkung2 varchar(100), " + "raumbemerkung varchar(100), " + "neu char(1), " + "chkfertig char(1), " + "chkabgang char(1), " + "chkignore char(1), " + "chkauswahl char(1), " + "PRIMARY KEY (mandant, haushalt, abinummer, nummer, gangnr))";
			else if (d.getDataBaseType().equalsIgnoreCase("ORACLE"))
				sql = "CREATE TABLE ergebnisliste " + "(mandant char(3) not null, " + "haushalt char(4) not null, " + "abinummer char(10) not null, " + "nummer char(30) not null, " + "gangnr char(3) not null, " + "origbuckr char(4), " + "bezeichnung varchar(50), " + "gebaeude char(10), " + "etage char(4), " + "raum char(6), " + "menge number(10,2), " + "einheit char(3), " + "userid char(8), " + "zeitstempel char(18), " + "zaehlbemerkung1 varchar(50), " + "zaehlbemerkung2 varchar(100), " + "raumbemerkung varchar(100), " + "neu char(1), " + "chkfertig char(1), " + "chkabgang char(1), " + "chkignore char(1), " + "chkauswahl char(1), " + "PRIMARY KEY (mandant, haushalt, abinummer, nummer, gangnr))";
			else if (d.getDataBaseType().equalsIgnoreCase("MSSQL"))
				sql = "CREATE TABLE ergebnisliste " + "(mandant char(3) not null, " + "haushalt char(4) not null, " + "abinummer char(10) not null, " + "nummer char(30) not null, " + "gangnr char(3) not null, " + "origbuckr char(4), " + "bezeichnung varchar(50), " + "gebaeude char(10), " + "etage char(4), " + "raum char(6), " + "menge decimal(10,2), " + "einheit char(3), " + "userid char(8), " + "zeitstempel char(18), " + "zaehlbemerkung1 varchar(50), " + "zaehlbemerkung2 varchar(100), " + "raumbemerkung varchar(100), " + "neu char(1), " + "chkfertig char(1), " + "chkabgang char(1), " + "chkignore char(1), " + "chkauswahl char(1), " + "PRIMARY KEY (mandant, haushalt, abinummer, nummer, gangnr))";
			else if (d.getDataBaseType().equalsIgnoreCase("INFORMIX"))
				sql = "CREATE TABLE ergebnisliste " + "(mandant char(3) not null, " + "haushalt char(4) not null, " + "abinummer char(10) not null, " + "nummer char(30) not null, " + "gangnr char(3) not null, " + "origbuckr char(4), " + "bezeichnung varchar(50), " + "gebaeude char(10), " + "etage char(4), " + "raum char(6), " + "menge decimal(10,2), " + "einheit char(3), " + "userid char(8), " + "zeitstempel char(18), " + "zaehlbemerkung1 varchar(50), " + "zaehlbemerkung2 varchar(100), " + "raumbemerkung varchar(100), " + "neu char(1), " + "chkfertig char(1), " + "chkabgang char(1), " + "chkignore char(1), " + "chkauswahl char(1), " + "PRIMARY KEY (mandant, haushalt, abinummer, nummer, gangnr))";
			else if (d.getDataBaseType().equalsIgnoreCase("POSTGRESQL"))
				sql = "CREATE TABLE ergebnisliste " + "(mandant char(3) not null, " + "haushalt char(4) not null, " + "abinummer char(10) not null, " + "nummer char(30) not null, " + "gangnr char(3) not null, " + "origbuckr char(4), " + "bezeichnung varchar(50), " + "gebaeude char(10), " + "etage char(4), " + "raum char(6), " + "menge numeric(12,2), " + "einheit char(3), " + "userid char(8), " + "zeitstempel char(18), " + "zaehlbemerkung1 varchar(50), " + "zaehlbemerkung2 varchar(100), " + "raumbemerkung varchar(100), " + "neu char(1), " + "chkfertig char(1), " + "chkabgang char(1), " + "chkignore char(1), " + "chkauswahl char(1), " + "PRIMARY KEY (mandant, haushalt, abinummer, nummer, gangnr))";
			else
				sql = "CREATE TABLE ergebnisliste " + "(mandant char(3) not null, " + "haushalt char(4) not null, " + "abinummer char(10) not null, " + "nummer char(30) not null, " + "gangnr char(3) not null, " + "origbuckr char(4), " + "bezeichnung varchar(50), " + "gebaeude char(10), " + "etage char(4), " + "raum char(6), " + "menge double, " + "einheit char(3), " + "userid char(8), " + "zeitstempel char(18), " + "zaehlbemerkung1 varchar(50), " + "zaehlbemerkung2 varchar(100), " + "raumbemerkung varchar(100), " + "neu char(1), " + "chkfertig char(1), " + "chkabgang char(1), " + "chkignore char(1), " + "chkauswahl char(1), " + "PRIMARY KEY (mandant, haushalt, abinummer, nummer, gangnr))";

			// In the new layout, origbuckr follows gangnr, chkstandort and chkmenge are gone,
			// chkauswahl is added at the end, and zaehlbemerkung1 shrinks from 100 to 50
			// characters. The primary key is unchanged.
			d.executeUpdate(sql, null);


			// Columns are named here rather than selected with *, because the reads below use
			// fixed positions 1 to 22 in exactly this order. The sort on the key columns only
			// fixes the order of the inserts.
			ResultSet r = d.executeQuery("select mandant, haushalt, abinummer, nummer, gangnr, bezeichnung, gebaeude, etage, raum, menge, einheit, userid, zeitstempel, zaehlbemerkung1, zaehlbemerkung2, raumbemerkung, neu, chkstandort, chkmenge, chkfertig, chkabgang, chkignore from ergebnisliste_tmp order by mandant, haushalt, abinummer, nummer, gangnr", new Object[0]);

			// The inner finally closes the ResultSet through d.close, whether the loop completes
			// or an insert throws.
			try {
			while (r.next()) {
				// Values are read as plain Objects and bound unchanged, so whatever Java type the
				// driver returns for a column reaches the insert without conversion.
				Object mandant = r.getObject(1);
				Object haushalt = r.getObject(2);
				Object abinummer = r.getObject(3);
				Object nummer = r.getObject(4);
				Object gangnr = r.getObject(5);
				Object bezeichnung = r.getObject(6);
				Object gebaeude = r.getObject(7);
				Object etage = r.getObject(8);
				Object raum = r.getObject(9);
				Object menge = r.getObject(10);
				Object einheit = r.getObject(11);
				Object userid = r.getObject(12);
				Object zeitstempel = r.getObject(13);
				Object zaehlbemerkung1 = r.getObject(14);
				Object zaehlbemerkung2 = r.getObject(15);
				Object raumbemerkung = r.getObject(16);
				Object neu = r.getObject(17);
				Object chkstandort = r.getObject(18);
				Object chkmenge = r.getObject(19);
				Object chkfertig = r.getObject(20);
				Object chkabgang = r.getObject(21);
				Object chkignore = r.getObject(22);

				// A flag counts as set when it is non-null and not blank after trim. For example,
				// "X" sets it, while null, "" and " " do not.
				boolean bStandort = ((chkstandort != null) && (chkstandort.toString().trim().length() > 0));
				boolean bMenge = ((chkmenge != null) && (chkmenge.toString().trim().length() > 0));

				// Logs when exactly one of the two flags is set, for example chkstandort "X" with
				// chkmenge blank. The row is still migrated, and only chkstandort feeds into
				// chkauswahl below.
				if (bStandort && !bMenge || !bStandort && bMenge)
					B2Protocol.getInstance().severe("Inventur-Ergebnis " + mandant + "/" + haushalt + "/" + abinummer + "/" + nummer + "/" + gangnr + ": Standort und Menge aus unterschiedlichen Gängen ausgewählt. Es wird das Zählergebnis des Standorts verwendet.");

				// This start value is replaced whenever chkignore is blank. In that case
				// chkstandort null with chkabgang blank gives chkauswahl null, while chkstandort
				// "X" gives "X".
				Object chkauswahl = "X";
				// A set chkabgang is normalised to "A" and forces chkstandort to "X". So a row
				// with chkabgang "1" and blank chkignore ends with chkauswahl "X", even if
				// chkstandort was null.
				if ((chkabgang != null) && (chkabgang.toString().trim().length() > 0)) {
					chkabgang = "A";
					chkstandort = "X";
				}

				// ignorierte Ergebnisse bleiben ausgewählt, sonst entscheidet der Standort
				if ((chkignore == null) || (chkignore.toString().trim().length() <= 0))
					chkauswahl = chkstandort;

				// Null stays null. Only a present value is passed to B2Convert.fill with 50, the
				// width of zaehlbemerkung1 in the new table.
				if (zaehlbemerkung1 != null) {
					zaehlbemerkung1 = B2Convert.fill(zaehlbemerkung1.toString(), 50);
				}

				// The 22 placeholders follow the new column order. origbuckr is bound to null, so
				// every migrated row starts without that value.
				sql = "insert into ergebnisliste (mandant, haushalt, abinummer, nummer, gangnr, origbuckr, bezeichnung, gebaeude, etage, raum, menge, einheit, userid, zeitstempel, zaehlbemerkung1, zaehlbemerkung2, raumbemerkung, neu, chkfertig, chkabgang, chkignore, chkauswahl) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
				// chkstandort and chkmenge are not written, since the new table has no such
				// columns. Their content survives only through chkauswahl and the log line above.
				d.executeUpdate(sql, new Object[] { mandant, haushalt, abinummer, nummer, gangnr, null, bezeichnung, gebaeude, etage, raum, menge, einheit, userid, zeitstempel, zaehlbemerkung1, zaehlbemerkung2, raumbemerkung, neu, chkfertig, chkabgang, chkignore, chkauswahl });
			}
			} finally {
				// Closing here, before the temp table is dropped below, releases the cursor on
				// ergebnisliste_tmp first.
				d.close(r);
			}

			// Reached only when every insert succeeded. If any earlier step throws,
			// ergebnisliste_tmp and its rows stay in place.
			d.executeUpdate("DROP TABLE ergebnisliste_tmp", null);
		} catch (Exception e) {
			// Any failure is first written to the B2Protocol error log.
			B2Protocol.getInstance().printError(e);
			// The exception is rethrown unchanged, so the caller sees the original failure rather
			// than a silent return.
			throw e;
		}
	}
}
