/*
 * Copies the date and user of the latest kzAbgang change from hisdetail, joined with historie,
 * into the matching inventar row, issuing one update per result row.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;

/**
 * Trägt Datum und Benutzer der letzten Statusänderung aus der Historie in die Inventartabelle ein.
 * 
 * 
 * @hidden
 */
public class InitLetzteStatusAenderung {

	public static void execute(AbstractSql sql) throws SQLException{
		
		B2Protocol.getInstance().startTimer(Level.SEVERE, InitLetzteStatusAenderung.class.getSimpleName());

		try {
			// Grouping also by userid can yield several rows per item; the ascending ts order
			// makes the update for the latest timestamp run last and win.
			ResultSet rs = sql.executeQuery("select hd.mandant,hd.haushalt,hd.nummer,h.userid,max(hd.zeitstempel) as ts from hisdetail hd " +
					"left join historie h on hd.mandant=h.mandant and hd.haushalt=h.haushalt and hd.nummer=h.nummer and hd.zeitstempel=h.zeitstempel " +
					"where hd.feldname='kzAbgang' group by hd.mandant,hd.haushalt,hd.nummer,h.userid order by hd.mandant,hd.haushalt,hd.nummer,ts", null);
			try {
				while(rs.next()){
					String mandant = rs.getString(1);
					String haushalt = rs.getString(2);
					String nummer = rs.getString(3);
					String userid = rs.getString(4);
					String ts = rs.getString(5);
					// Rows without a joined historie user or timestamp are skipped.
					if(userid == null || ts == null){
						
					}else{
						int r = sql.executeUpdate("update inventar set datumstatusaenderung=?, useridstatusaenderung=? where mandant=? and haushalt=? and nummer=?",
								new Object[]{ts.substring(0,8), userid, mandant, haushalt, nummer});
						// Zero updated rows means no inventar row has this key; this is logged and
						// the run continues.
						if(r == 0){
							B2Protocol.getInstance().severe("Kein Inventar für Änderungsatz "+mandant+"|"+haushalt+"|"+nummer+" gefunden.");
						}

					}
				}
			} finally {
				sql.close(rs);
			}
		} catch (Exception ex){
			B2Protocol.getInstance().printError(ex);
			throw ex;
		} finally{
			B2Protocol.getInstance().stopTimer(Level.SEVERE, InitLetzteStatusAenderung.class.getSimpleName());
		}
	}
}
