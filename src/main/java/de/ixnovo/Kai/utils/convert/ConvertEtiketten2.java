package de.ixnovo.Kai.utils.convert;

import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Fügt Etikettenvorschläge für zebra und datei hinzu
 * 
 *
 */
public class ConvertEtiketten2 {

	/**
	 * alle vorhandenen mandanten
	 * @param pSql
	 * @return Liste der Mandanten
	 * @throws SQLException
	 */
	private static List<String> getAllMandanten(AbstractSql pSql) throws SQLException {
		List<String> uList = new ArrayList<String>();
		
		// group by returns each mandant once, like distinct.
		ResultSet rs = pSql.executeQuery("SELECT mandant from mandanten group by (mandant)", null);
		try {
			while (rs.next()) uList.add(rs.getString("mandant"));
		} finally {
			pSql.close(rs);
		}
		
		return uList;
	}
	
	/**
	 * hauptprogramm
	 * @param pSql
	 * @throws SQLException
	 */
	public static void execute(AbstractSql pSql) throws SQLException {
		// Flags are written as Integer 0 and 1 here, not as Boolean as in ConvertEtiketten.
		// veraenderbar 0 marks the rows as not changeable.
		final Integer uZERO = 0;
		final Integer uONE = 1;
		// These two arrays are reused for every mandant. Every slot is assigned again in each
		// pass, so no value carries over from the previous mandant.
		final Object[] parameter = new Object[8]; // etibesch
		final Object[] parameter2 = new Object[16]; // paplayout
		
		// Each mandant gets two layouts, @Datei and @Zebra, each with a single "Standard"
		// describer and no etipos rows. Nothing checks whether they already exist.
		for (String mandant : getAllMandanten(pSql)) {
			// Identifikator NICHT Änderbar
			final Object[] xparameter = new Object[8]; // etibesch
			final Object[] xparameter2 = new Object[16]; // paplayout
			
			// index 0 plus Mandant
			xparameter[0] = mandant;
			xparameter2[0] = mandant;
			
			// index 1 -- Haushalt = "0000"
			xparameter[1] = "0000";
			xparameter2[1] = "0000";
			
			// index 2 -- Identifikation
			xparameter[2] = "@Datei";
			xparameter2[2] = "@Datei";
			
			// index 3 -- die Bezeichnung des Etikettenbeschreibers
			xparameter[3] = "Standard";
			xparameter2[3] = "Dateiausgabe";
			
			// index 4 -- die Bezeichnung
			xparameter[4] = "Dateiausgabe";
			
			// index 5 -- InventarEtikett
			xparameter[5] = uONE;
			
			// index 6 -- RaumEtikett
			xparameter[6] = uONE;
			
			// index 7 -- veraenderbar NEIN
			xparameter[7] = uZERO;
			
			// index 4 -- Papierbreite
			xparameter2[4] = uZERO;
			
			// index 5 -- Papierhoehe
			xparameter2[5] = uZERO;
			
			// index 6 -- Ausrichtung des Papiers
			xparameter2[6] = "H";
			
			// index 7 -- Papier Rand oben
			xparameter2[7] = uZERO;
			
			// index 8 -- Papier Rand unten
			xparameter2[8] = uZERO;
			
			// index 9 -- Papier Rand links
			xparameter2[9] = uZERO;
			
			// index 10 -- Papier Rand rechts
			xparameter2[10] = uZERO;
			
			// index 11 -- Anzahl der Spalten
			xparameter2[11] = uZERO;
			
			// index 12 -- Anzahl der Zeilen
			xparameter2[12] = uZERO;
			
			// index 13 -- Abstand zweier Reihen
			xparameter2[13] = uZERO;
			
			// index 14 -- Abstand zweier Spalten
			xparameter2[14] = uZERO;
			
			// index 15 -- Flag ob veränderbar
			xparameter2[15] = uZERO;
			
			// The placeholder order follows this column list, not the one used in
			// ConvertEtiketten. Orientation is at index 6, row spacing at 13 and column spacing at
			// 14. All sizes, margins and counts are zero, and orientation is the string "H".
			String lSQL = "insert into paplayout " +
					"(mandant, haushalt, paplayout, bezeichnung, papierbreite, papierhoehe, papierausrichtung, " +
					"papierrandoben, papierrandunten, papierrandlinks, papierrandrechts, anzahlspalten, anzahlzeilen, " +
					"etikettenzeilenabstand, etikettenspaltenabstand, veraenderbar) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			// The layout row is written before the etibesch row that names the same paplayout.
			pSql.executeUpdate(lSQL, xparameter2);

			// The @Datei describer is marked for both inventory and room labels. @Zebra only
			// covers inventory labels (raumetikett 0).
			lSQL = "insert into etibesch (mandant, haushalt, paplayout, etibesch, bezeichnung, invetikett, raumetikett, veraenderbar) VALUES(?, ?, ?, ?, ?, ?, ?, ?)";
			pSql.executeUpdate(lSQL, xparameter);
			
			// Identifikator NICHT Änderbar
			// index 0 plus Mandant
			parameter2[0] = mandant;
			
			// index 1 -- Haushalt = "0000"
			parameter2[1] = "0000";
			
			// index 2 -- Identifikation
			parameter2[2] = "@Zebra";
			
			// index 3 -- die Bezeichnung des Etikettenbeschreibers
			parameter2[3] = "Zebra-Drucker";
			
			// index 4 -- Papierbreite
			parameter2[4] = uZERO;
			
			// index 5 -- Papierhoehe
			parameter2[5] = uZERO;
			
			// index 6 -- Ausrichtung des Papiers
			parameter2[6] = "H";
			
			// index 7 -- Papier Rand oben
			parameter2[7] = uZERO;
			
			// index 8 -- Papier Rand unten
			parameter2[8] = uZERO;
			
			// index 9 -- Papier Rand links
			parameter2[9] = uZERO;
			
			// index 10 -- Papier Rand rechts
			parameter2[10] = uZERO;
			
			// index 11 -- Anzahl der Spalten
			parameter2[11] = uZERO;
			
			// index 12 -- Anzahl der Zeilen
			parameter2[12] = uZERO;
			
			// index 13 -- Abstand zweier Reihen
			parameter2[13] = uZERO;
			
			// index 14 -- Abstand zweier Spalten
			parameter2[14] = uZERO;
			
			// index 15 -- Flag ob veränderbar
			parameter2[15] = uZERO;
			
			lSQL = "insert into paplayout " +
					"(mandant, haushalt, paplayout, bezeichnung, papierbreite, papierhoehe, papierausrichtung, " +
					"papierrandoben, papierrandunten, papierrandlinks, papierrandrechts, anzahlspalten, anzahlzeilen, " +
					"etikettenzeilenabstand, etikettenspaltenabstand, veraenderbar) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			pSql.executeUpdate(lSQL, parameter2);

			// index 0 plus Mandant
			parameter[0] = mandant;
			
			// index 1 -- Haushalt = "0000"
			parameter[1] = "0000";
			
			// index 2 -- Identifikation
			parameter[2] = "@Zebra";
			
			// index 3 -- die Bezeichnung des Etikettenbeschreibers
			parameter[3] = "Standard";
			
			// index 4 -- die Bezeichnung
			parameter[4] = "Zebra-Drucker";
			
			// index 5 -- InventarEtikett
			parameter[5] = uONE;
			
			// index 6 -- RaumEtikett
			parameter[6] = uZERO;
			
			// index 7 -- veraenderbar NEIN
			parameter[7] = uZERO;
			
			lSQL = "insert into etibesch (mandant, haushalt, paplayout, etibesch, bezeichnung, invetikett, raumetikett, veraenderbar) VALUES(?, ?, ?, ?, ?, ?, ?, ?)";
			pSql.executeUpdate(lSQL, parameter);
		}
	}

}
