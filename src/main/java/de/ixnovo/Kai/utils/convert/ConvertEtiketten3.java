/*
 * Copies label data from the old tables into the new ones in three passes: paplayout into etityp,
 * etibesch into etilay, and etipos_tmp into etipos. Each pass reads every row, copies each column
 * value unchanged with getObject, and inserts one new row per row read. The passes run in that
 * fixed order, so types exist before the layouts and positions that refer to them. Each result set
 * is closed before the next query reuses the same variable.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ConvertEtiketten3 {

	/**
	 * main-Programm
	 * @param pSql
	 * @throws SQLException
	 */
	public static void execute(AbstractSql pSql) throws SQLException {
		// -------------
		// 1. paplayout
		// -------------
		ResultSet rs = pSql.executeQuery("select mandant, haushalt, paplayout, bezeichnung, papierbreite, "
+"papierhoehe, papierausrichtung, papierrandoben, papierrandunten, papierrandlinks, papierrandrechts, "
+"anzahlspalten, anzahlzeilen, etikettenzeilenabstand, "
+"etikettenspaltenabstand, veraenderbar from paplayout", null);
		try {
			while (rs.next()) {
				// A new array is built for each row. Slot i holds select column i+1, so the select
				// list and the insert list must keep the same column order.
				Object[] parameters = new Object[16];
				parameters[0] = rs.getObject(1);
				parameters[1] = rs.getObject(2);
				parameters[2] = rs.getObject(3);
				parameters[3] = rs.getObject(4);
				parameters[4] = rs.getObject(5);
				parameters[5] = rs.getObject(6);
				parameters[6] = rs.getObject(7);
				parameters[7] = rs.getObject(8);
				parameters[8] = rs.getObject(9);
				parameters[9] = rs.getObject(10);
				parameters[10] = rs.getObject(11);
				parameters[11] = rs.getObject(12);
				parameters[12] = rs.getObject(13);
				parameters[13] = rs.getObject(14);
				parameters[14] = rs.getObject(15);
				parameters[15] = rs.getObject(16);
			
				// The value read from paplayout goes into the etityp column. All other columns
				// keep their names and positions.
				pSql.executeUpdate("insert into etityp (mandant, haushalt, etityp, bezeichnung, papierbreite, papierhoehe, "+
"papierausrichtung, papierrandoben, papierrandunten, papierrandlinks, papierrandrechts, "+
"anzahlspalten, anzahlzeilen, etikettenzeilenabstand, "+
"etikettenspaltenabstand, veraenderbar) "+
				"values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", parameters);
			}
		} finally {
			// Closing in finally releases the result set even when an insert throws. The exception
			// then leaves execute, so the later passes never run.
			pSql.close(rs);
		}
		
		// -----------
		// 2. etibesch
		// -----------
		rs = pSql.executeQuery("select mandant, haushalt, paplayout, etibesch, bezeichnung, invetikett, raumetikett, veraenderbar from etibesch", null);
		try {
			while (rs.next()) {
				Object[] parameters = new Object[8];
				parameters[0] = rs.getObject(1);
				parameters[1] = rs.getObject(2);
				parameters[2] = rs.getObject(3);
				parameters[3] = rs.getObject(4);
				parameters[4] = rs.getObject(5);
				parameters[5] = rs.getObject(6);
				parameters[6] = rs.getObject(7);
				parameters[7] = rs.getObject(8);
			
				// The paplayout value goes into etityp and etibesch goes into etilay. These keys
				// match the etityp rows written in the first pass.
				pSql.executeUpdate("insert into etilay (mandant, haushalt, etityp, etilay, bezeichnung, invetikett, raumetikett, veraenderbar) "
						+ "values(?, ?, ?, ?, ?, ?, ?, ?)", parameters);
			}
		} finally {
			pSql.close(rs);
		}
		
		// ----------
		// 3. etipos
		// ----------
		rs = pSql.executeQuery("select mandant, haushalt, paplayout, etibesch, xpos, ypos, breite, ausrichtung, schrift, groesse, fett, kursiv, unterstrichen, formel from etipos_tmp", null);
		try {
			while (rs.next()) {
				Object[] parameters = new Object[14];
				parameters[0] = rs.getObject(1);
				parameters[1] = rs.getObject(2);
				parameters[2] = rs.getObject(3);
				parameters[3] = rs.getObject(4);
				parameters[4] = rs.getObject(5);
				parameters[5] = rs.getObject(6);
				parameters[6] = rs.getObject(7);
				parameters[7] = rs.getObject(8);
				parameters[8] = rs.getObject(9);
				parameters[9] = rs.getObject(10);
				parameters[10] = rs.getObject(11);
				parameters[11] = rs.getObject(12);
				parameters[12] = rs.getObject(13);
				parameters[13] = rs.getObject(14);
			
				// Rows come from etipos_tmp but are written into etipos, with paplayout and
				// etibesch stored as etityp and etilay.
				pSql.executeUpdate("insert into etipos (mandant, haushalt, etityp, etilay, xpos, ypos, breite, ausrichtung, schrift, groesse, fett, kursiv, unterstrichen, formel) "
						+ "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", parameters);
			}
		} finally {
			pSql.close(rs);
		}
		
	}

}
