/*
 * Finds inventories whose abistamm status is 4 that still have inventar rows, and checks each one.
 * execute first gathers "mandant;haushalt;abinummer" strings and closes the result set, then calls
 * checkInventur for each. checkInventur stops at the first failed consistency check (history,
 * foreign-key values, foreign-key completeness) with a severe log. If all pass, it deletes
 * leftover inventartmp and zaehlliste rows and clears abinummer on inventar rows. A timer runs
 * around the whole pass.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class CheckInventuren {

	public static void execute(AbstractSql sql) throws SQLException {
		B2Protocol.startTimer(0, "Prüfung fertige Inventuren [CheckInventuren]");
		ArrayList<String> invList = new ArrayList<>();
		try {
			// Rows with an empty abinummer are excluded; values are trimmed before being joined
			// with ';' into one string per inventory, such as "001;0000;A12".
			ResultSet rs = sql.executeQuery("select distinct i.mandant, i.haushalt, i.abinummer from inventar i left join abistamm a on i.mandant=a.mandant " +
					"and i.haushalt=a.haushalt and i.abinummer=a.abinummer where i.abinummer<>\'\' and a.status=4 group by i.mandant, i.haushalt, i.abinummer",
					new Object[]{});
			try {
				while (rs.next()) {
					String mandant = rs.getString(1).trim();
					String haushalt = rs.getString(2).trim();
					String abinummer = rs.getString(3).trim();
					invList.add(mandant + ";" + haushalt + ";" + abinummer);
				}
			} finally {
				sql.close(rs);
			}
		} catch (java.lang.Exception e) {
			B2Protocol.getInstance().severe("Fehler bei der Prüfung fertige Inventuren [CheckInventuren]: " + e.getMessage());
			B2Protocol.getInstance().printError(e);
			throw e;
		}
		for (String inv : invList) {
			checkInventur(sql, inv);
		}
		B2Protocol.stopTimer(0, "Prüfung fertige Inventuren [CheckInventuren]");
	}

	/**
	 * Splits with limit -1 so trailing empty parts are kept; fewer than three parts is logged and
	 * the inventory skipped.
	 */
	private static void checkInventur(AbstractSql sql, String spezifier) throws SQLException {
		String[] parts = spezifier.split(";", -1);
		if (parts.length < 3) {
			B2Protocol.getInstance().severe("ungültige Inventur " + spezifier + ".");
			return;
		}
		String mandant = parts[0];
		String haushalt = parts[1];
		String abinummer = parts[2];
		int count = 0;
		// Historie prüfen
		ResultSet rs = sql.executeQuery("select count(*) from ergebnisliste where mandant=? and haushalt=? and abinummer=? and gangnr=\'999\' "
				+ "and chkignore<>\'X\'"
				+ "and nummer not in (select nummer from historie where mandant=? and haushalt=? and text1 like ?) "
				+ "and nummer in (select nummer from inventar where mandant=?)",
			new Object[]{mandant, haushalt, abinummer, mandant, haushalt, "%" + abinummer + "%", mandant});
		try {
			// Counts ergebnisliste rows at gangnr '999' not marked ignored whose nummer has no
			// historie entry whose text1 contains the abinummer; any such row aborts the remaining
			// checks and all cleanup.
			if (rs.next()) {
				count = rs.getInt(1);
				if (count > 0) {
					B2Protocol.getInstance().severe("Bei Inventur " + spezifier + " sind die Historieneinträge nicht vollständig.");
					return;
				}
			}
		} finally {
			sql.close(rs);
		}
		// Fremdschlüsseleinträge richtig in Datenbank
		rs = sql.executeQuery("select count(*) from inventartmp i join inventarfremd f on i.mandant=f.mandant and i.nummer=f.nummer " +
				"where i.mandant=? and i.abinummer=? and i.fremdschluessel<>f.fremdschluessel", new Object[]{mandant, abinummer});
		try {
			// Any inventartmp row whose foreign key differs from the stored inventarfremd value
			// aborts the check here.
			if (rs.next()) {
				count = rs.getInt(1);
				if (count > 0) {
					B2Protocol.getInstance().severe("Bei Inventur " + spezifier + " sind die Fremdschlüsseleinträge nicht korrekt.");
					return;
				}
			}
		} finally {
			sql.close(rs);
		}
		// Fremdschlüsseleinträge vollständig in Datenbank
		rs = sql.executeQuery("select count(*) from inventartmp where mandant=? and abinummer=? and fremdschluessel>\'\'" +
				" and nummer not in (select nummer from inventarfremd where mandant=?)", new Object[]{mandant, abinummer, mandant});
		try {
			// Counts inventartmp rows with a non-empty foreign key that have no inventarfremd row;
			// a nonzero count aborts before cleanup.
			if (rs.next()) {
				count = rs.getInt(1);
				if (count > 0) {
					B2Protocol.getInstance().severe("Bei Inventur " + spezifier + " sind die Fremdschlüsseleinträge nicht vollständig.");
					return;
				}
			}
		} finally {
			sql.close(rs);
		}
		// Tabelle Inventartmp existiert noch
		count = 0;
		// From here the steps repair rather than abort: each first counts matching rows so the log
		// can report how many were removed.
		rs = sql.executeQuery("select count(*) from inventartmp where mandant=? and haushalt=? and abinummer=?", new Object[]{mandant, haushalt, abinummer});
		try {
			if (rs.next()) {
				count = rs.getInt(1);
			}
		} finally {
			sql.close(rs);
		}
		if (count > 0) {
			// The delete runs only when rows exist, so the log line is written only for a real
			// change.
			sql.executeUpdate("delete from inventartmp where mandant=? and haushalt=? and abinummer=?", new Object[]{mandant, haushalt, abinummer});
			B2Protocol.getInstance().severe("Bei Inventur " + spezifier + " wurde die temporäre Inventarliste gelöscht (" + count + " Sätze).");
		}
		// Tabelle Zaehlliste existiert noch
		count = 0;
		rs = sql.executeQuery("select count(*) from zaehlliste where mandant=? and haushalt=? and abinummer=?", new Object[]{mandant, haushalt, abinummer});
		try {
			if (rs.next()) {
				count = rs.getInt(1);
			}
		} finally {
			sql.close(rs);
		}
		if (count > 0) {
			sql.executeUpdate("delete from zaehlliste where mandant=? and haushalt=? and abinummer=?", new Object[]{mandant, haushalt, abinummer});
			B2Protocol.getInstance().severe("Bei Inventur " + spezifier + " wurde die Zählliste (" + count + " Sätze) gelöscht.");
		}
		// Inventare mit Inventurnummer gibt es noch
		count = 0;
		rs = sql.executeQuery("select count(*) from inventar where mandant=? and haushalt=? and abinummer=?", new Object[]{mandant, haushalt, abinummer});
		try {
			if (rs.next()) {
				count = rs.getInt(1);
			}
		} finally {
			sql.close(rs);
		}
		if (count > 0) {
			// Setting abinummer to an empty string releases the inventar rows and also removes
			// this inventory from the next run's selection, since that query skips empty
			// abinummer.
			sql.executeUpdate("update inventar set abinummer=\'\' where  mandant=? and haushalt=? and abinummer=?", new Object[]{mandant, haushalt, abinummer});
			B2Protocol.getInstance().severe("Bei Inventur " + spezifier + " wurden " + count + " Inventare entsperrt.");
		}
	}

}
