/*
 * Fills the capture and last-inventory dates of inventar rows outside the nummer range between the
 * two B2Convert.fill bounds, using the historie table. Two grouped queries first load per-item
 * maps: one of the earliest historie timestamp, one of the latest timestamp whose text1 contains
 * "(Inventur". The inventar rows are then walked and updated through one prepared statement in
 * batches of 100 with autocommit off, committing after each batch and after the remainder. Errors
 * outside a batch are logged and rethrown, and the timer is stopped in every case.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * Ermittelt aus der Historie Erfassungs- und Inventurzeitpunkte und trägt sie in der Inventartabelle ein.
 * 
 * @hidden
 */
public class InitDatumErfassungInventur {

	public static void execute(AbstractSql sql) throws SQLException, ParseException {

		B2Protocol protocol = B2Protocol.getInstance();
		B2Protocol.startTimer(0, InitDatumErfassungInventur.class.getSimpleName());
		
		try {
			ResultSet rs;

			int count = 0;
			// The total serves only as the denominator of the progress messages; the same filter
			// is repeated in the main query below.
			rs = sql.executeQuery("select count(*) from inventar where not (nummer>=? and nummer<=?)",
					new Object[]{B2Convert.fill("98",30,' '), B2Convert.fill("99",30,'9')});
			try {
				if(rs.next()) count = rs.getInt(1);
			} finally {
				sql.close(rs);
			}
			protocol.severe("Anzahl Inventare: "+count);

			Map<String, String> eMap = new HashMap<>();
			rs = sql.executeQuery("select mandant, haushalt, nummer, min(zeitstempel) from historie group by mandant, haushalt, nummer", null);
			try {
				while (rs.next()) {
					// Keys join mandant, haushalt and nummer filled to widths 3, 4 and 30, so the
					// loop below must build its lookup keys with the same widths; the value keeps
					// the first eight characters of the timestamp.
					eMap.put(B2Convert.fill(rs.getString(1), 3) + B2Convert.fill(rs.getString(2), 4)
							+ B2Convert.fill(rs.getString(3), 30), rs.getString(4).substring(0, 8));
				}
			} finally {
				sql.close(rs);
			}
			protocol.severe("Anzahl Erfassungszeitpunkte: "+eMap.size());

			Map<String, String> iMap = new HashMap<>();
			rs = sql.executeQuery("select mandant, haushalt, nummer, max(zeitstempel) from historie where text1 like '%(Inventur%' group by mandant, haushalt, nummer", null);
			try {
				while (rs.next()) {
					iMap.put(B2Convert.fill(rs.getString(1), 3) + B2Convert.fill(rs.getString(2), 4)
							+ B2Convert.fill(rs.getString(3), 30), rs.getString(4).substring(0, 8));
				}
			} finally {
				sql.close(rs);
			}
			protocol.severe("Anzahl Inventurzeitpunkte: "+iMap.size());

			Connection con = sql.getConnection();
			con.setAutoCommit(false);
			PreparedStatement ps = con.prepareStatement("update inventar set datumletzteinvent=?, datumerfassung=? where mandant=? and haushalt=? and nummer=?");
			rs = sql.executeQuery("select mandant, haushalt, nummer from inventar where not (nummer>=? and nummer<=?)",
					new Object[]{B2Convert.fill("98",30,' '), B2Convert.fill("99",30,'9')});
			String erfassung, inventur, mandant, haushalt, nummer;
			int i = 0;
			int processed = 0;
			try {
				while (rs.next()) {
					mandant = B2Convert.fill(rs.getString(1), 3);
					haushalt = B2Convert.fill(rs.getString(2), 4);
					nummer = B2Convert.fill(rs.getString(3), 30);
					erfassung = eMap.get(mandant + haushalt + nummer);
					inventur = iMap.get(mandant + haushalt + nummer);
					// Rows with neither date are skipped and keep their stored values; a row with
					// only one date passes null for the other.
					if (erfassung != null || inventur != null) {
						sql.setInParm(ps, new Object[] { inventur, erfassung, mandant, haushalt, nummer });
						ps.addBatch();
						i++;
						// With 250 matching rows, batches are sent after the 100th and 200th, and
						// the remaining 50 go out in the final executeBatch after the loop.
						if (i >= 100) {
							try {
								int[] result = ps.executeBatch();
								for (int j = 0; j < result.length; j++) {
									// j is the position inside the current batch, not in the whole
									// run.
									if (result[j] != 1)
										protocol.warning("Datensatz " + j + " wurde nicht aktualisiert.");
								}
								con.commit();
							} catch (BatchUpdateException e) {
								protocol.warning(e.toString());
								SQLException ee = e.getNextException();
								while (ee != null) {
									protocol.warning(ee.getMessage());
									ee = ee.getNextException();
								}
								protocol.printError(e);
							}
							ps.clearBatch();
							i = 0;
						}
					}
					processed++;
					if(processed%1000 == 0) protocol.severe(processed+"/"+count);
				}
				try {
					int[] result = ps.executeBatch();
					for (int j = 0; j < result.length; j++) {
						if (result[j] != 1)
							protocol.warning("Datensatz " + j + " wurde nicht aktualisiert.");
					}
					con.commit();
				} catch (BatchUpdateException e) {
					protocol.warning(e.toString());
					SQLException ee = e.getNextException();
					while (ee != null) {
						protocol.warning(ee.getMessage());
						ee = ee.getNextException();
					}
					protocol.printError(e);
				}
			} finally {
				sql.close(rs);
				con.setAutoCommit(true);
				ps.close();
			}

		} catch (Exception ex){
			protocol.printError(ex);
			throw ex;
		} finally {
			B2Protocol.stopTimer(0, InitDatumErfassungInventur.class.getSimpleName());
		}
	}
}
