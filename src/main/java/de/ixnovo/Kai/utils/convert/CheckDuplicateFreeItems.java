/*
 * Warns when a free-field definition in haushalt '0000' of a mandant differs in type or format
 * from the same-named field in another haushalt of that mandant. execute collects mandants in two
 * passes, first those with extinherit=0 and then those with extinherit=1, and runs
 * checkFreeitemsForMandant for each. Nothing is changed in the database; only warnings are
 * written.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Kai.Methods;
import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class CheckDuplicateFreeItems {

	/**
	 * The self-join pairs rows of the same mandant and name where the second haushalt sorts higher
	 * and any listed format column differs; only pairs starting from haushalt '0000' are returned.
	 */
	private static void checkFreeitemsForMandant(AbstractSql sql, String mandant) throws SQLException {
		ResultSet rs = sql.executeQuery("SELECT DISTINCT s.name, s.haushalt, c.haushalt " +
			"FROM freeitemsdef s " +
			"INNER JOIN freeitemsdef c ON s.mandant=c.mandant AND s.name=c.name AND s.haushalt<c.haushalt " +
			"and (s.datatyp <> c.datatyp or s.len <> c.len or s.scale <> c.scale or s.dateformat <> c.dateformat or s.keyformat <> c.keyformat or s.fillchar <> c.fillchar or s.alignment <> c.alignment or s.numtyp <> c.numtyp " +
			"or s.withleadingzeroes <> c.withleadingzeroes or s.withthousandseparator <> c.withthousandseparator or s.blankwhenzeroes <> c.blankwhenzeroes or s.aufteilung <> c.aufteilung) " +
			"where s.mandant=? and s.haushalt='0000' " +
			"ORDER BY s.name, s.haushalt", new Object[] { mandant });
		try {
			while (rs.next()) {
				String name = rs.getString(1);
				String meHaushalt = rs.getString(2);
				String childHaushalt = rs.getString(3);
				// A warning is written only when Methods.checkHaushaltIsInherit accepts the
				// child/parent pair, so differing pairs outside that relation produce no output.
				if (Methods.checkHaushaltIsInherit(childHaushalt, meHaushalt)) {
					B2Protocol.getInstance().warning("Warnung: Freifeld " + mandant + "-" + meHaushalt + "-" + name + " ist im Haushalt "
							+ childHaushalt + " unterschiedlich definiert. Bitte korrigieren.");
				}
			}
		} finally {
			sql.close(rs);
		}
	}

	public static void execute(AbstractSql sql) throws SQLException {
        /*
        Tabelle freeitemsdef Konsistenzprüfung: Datentyp sowie Ein/Ausgabeformat der Freifelder
        in verschiedenen Haushalten eines Mandanten sollen identisch definiert sein.
        Es wird nur ausgegeben, dass die Definitionen unterschiedlich sind. Die Korrektur muss manuell ausgeführt werden.
        */
		ArrayList<String> liste = new ArrayList<>();
		try {
			ResultSet rs = sql.executeQuery("SELECT DISTINCT mandant FROM mandanten where extinherit=0", null);
			try {
				while (rs.next()) {
					liste.add(rs.getString(1));
				}
			} finally {
				sql.close(rs);
			}
			// The mandant result set is closed before the per-mandant queries run, so only one
			// cursor is open at a time.
			for (String mandant : liste) {
				checkFreeitemsForMandant(sql, mandant);
			}
			liste.clear();
			// Same pass for extinherit=1 mandants, reusing the list after it was cleared.
			rs = sql.executeQuery("SELECT DISTINCT mandant FROM mandanten where extinherit=1", null);
			try {
				while (rs.next()) {
					liste.add(rs.getString(1));
				}
			} finally {
				sql.close(rs);
			}
			for (String mandant : liste) {
				checkFreeitemsForMandant(sql, mandant);
			}
		} catch (java.lang.Exception e) {
			B2Protocol.getInstance().severe("Fehler bei der Datenbank-Konvertierung [ConvertDuplicateFreeItems]: " + e.getMessage());
			// Rethrown after logging so the caller sees the failure.
			throw e;
		}
	}
}
