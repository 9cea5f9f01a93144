/*
 * Adds a label type "@Hotfolder" for every mandant, with all paper sizes, margins, rows and
 * columns set to zero. It also adds a "Standard" layout for that type. getAllMandanten reads the
 * distinct mandant keys into a list and closes its result set before execute starts inserting, so
 * no cursor is open during the updates.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Konvertiert die Etiketten
 * 
 * Fuegt eines "Hotfolder"-Etikett hinzu
 * 
 *
 */

public class ConvertEtiketten6 {
	private static List<String> getAllMandanten(AbstractSql sql) throws SQLException{
		ArrayList<String > mandanten = new ArrayList<>();
		ResultSet resultSet = sql.executeQuery("SELECT mandant from mandanten group by (mandant)", null);
		try {
			while (resultSet.next()){
				mandanten.add(resultSet.getString("mandant"));
			}
		}finally {
			sql.close(resultSet);
		}
		return mandanten; 
	}
	
	public static void execute(AbstractSql sql) throws SQLException {

		List<String> allMandanten = getAllMandanten(sql);
		Integer zero = 0;
		Integer one = 1;
		for (String mandant : allMandanten){
			// Nothing here handles an existing row. If "@Hotfolder" is already present for a
			// mandant, the SQLException propagates and later mandants are skipped.
			sql.executeUpdate("insert into etityp (mandant, haushalt, etityp, bezeichnung, papierbreite, papierhoehe, papierausrichtung, papierrandoben, papierrandunten, papierrandlinks, papierrandrechts, anzahlspalten, anzahlzeilen, etikettenzeilenabstand, etikettenspaltenabstand, veraenderbar) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",  
					new Object[]{mandant, "0000", "@Hotfolder", "Hotfolder", zero, zero, "H", zero, zero, zero, zero, zero, zero, zero, zero, zero});
			// The layout sets invetikett and raumetikett to 1 and veraenderbar to 0.
			sql.executeUpdate("insert into etilay (mandant, haushalt, etityp, etilay, bezeichnung, invetikett, raumetikett, veraenderbar) VALUES(?, ?, ?, ?, ?, ?, ?, ?)",  
					new Object[]{mandant, "0000", "@Hotfolder", "Standard", "Hotfolder", one, one, zero});	
		}
	}
}
