/*
 * Moves each inventory item's free-field data into inventar. It joins that item's freeitemsdata
 * chunks in lfdnr order and strips the enclosing freeitems tags. It then compresses the text with
 * B2Utils.compress and spreads it over freeitemsdata1 and freeitemsdata2. Items with no data, or
 * with only an empty freeitems element, are left unchanged.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Kai.Methods;
import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Konvertiert Freitextdaten aus freeitemsdata in die Felder freeitemsdata1 und freeitemsdata2 des Inventars
 * 
 *
 */

public class ConvertFreeItems {
	
	public static void execute(AbstractSql sql) throws SQLException {
		ResultSet rsInventar;
		ResultSet rsFreeitems;
		String mandant, haushalt, nummer, liste;
		StringBuffer sb;
		Object[] par;
		
		rsInventar = sql.executeQuery("select mandant, haushalt, nummer from inventar", null);
		try {
		while (rsInventar.next()) {
			mandant=rsInventar.getString(1);
			haushalt=rsInventar.getString(2);
			nummer=rsInventar.getString(3);
			par=new Object[] {mandant, haushalt, nummer};

			/*
			 * Freifelder zusammentragen	
			 */
			sb=new StringBuffer();
			// Null chunks are skipped when joining.
			rsFreeitems = sql.executeQuery("select freeitems from freeitemsdata where mandant=? and haushalt=? and nummer=? order by lfdnr", par);
			try {
			while (rsFreeitems.next()) {
				liste=rsFreeitems.getString(1);
				if (liste!=null) sb.append(liste);
			}
			} finally {
				sql.close(rsFreeitems);
			}
			liste=sb.toString().trim();
			int length=liste.length();

			// The substring step assumes an 11-character "<freeitems>" at the start and a
			// 12-character "</freeitems>" at the end. For example, "<freeitems>abc</freeitems>"
			// has length 26 and gives substring(11,14) = "abc".
			if (length>0 && !liste.equals("<freeitems></freeitems>")) {
				/*
				 * Trailer & Header entfernen
				 */
				liste=liste.substring(11,length-12);
				
				/*
				 * Komprimieren
				 */
				liste=B2Utils.compress(liste);
				length=liste.length();
				
				// More than 500 characters is only logged; the update still stores what
				// Methods.split returns for 2 parts of 255.
				if (length>500) {
					B2Protocol.getInstance().severe("ConvertFreeItems: "+nummer+" -> zuviele Freifelddaten");
				}
				String[] verteilt = Methods.split(liste, 2, 255);
				sql.executeUpdate("update inventar set freeitemsdata1=?, freeitemsdata2=? where mandant=? and haushalt=? and nummer=?", new Object[] {verteilt[0], verteilt[1], mandant, haushalt, nummer});
			}
		}
		} finally {
			sql.close(rsInventar);
		}
	}
}
