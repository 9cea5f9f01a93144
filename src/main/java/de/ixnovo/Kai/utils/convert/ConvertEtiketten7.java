/*
 * Adds one "@BARCODE" position, with all coordinates and sizes zero, to each "Standard" layout of
 * the "@Datei" label type found in etilay, keeping that row's mandant and haushalt.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Fuegt die das Feld für den Barcode hinzu.
 * 
 *
 */

public class ConvertEtiketten7 {
	
	public static void execute(AbstractSql sql) throws SQLException {
		ResultSet rs;
		
		rs = sql.executeQuery("select mandant, haushalt, etityp, etilay from etilay where etityp='@Datei' and etilay='Standard'", null);
		try {
			while (rs.next()) {
				try {
					sql.executeUpdate("insert into etipos (mandant, haushalt, etityp, etilay, xpos, ypos, breite, ausrichtung, schrift, groesse, fett, kursiv, unterstrichen, formel) VALUES(?,?,?,?,0,0,0,0,' ',0,0,0,0,'@BARCODE')",  
							new Object[]{rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4)});
				} catch (SQLException e) {
					// A duplicate-key error means the position already exists and is ignored, so
					// the conversion can run again; any other SQL error is rethrown.
					if (!sql.isDuplicateKey(e)) throw e;
				}
			}
		} finally {
			sql.close(rs);
		}
	}
}
