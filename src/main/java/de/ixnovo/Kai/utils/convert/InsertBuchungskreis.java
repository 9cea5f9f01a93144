/*
 * Adds a haushalt 0000 row named Zentrale Stammdaten for each mandant that has a blank-haushalt
 * row but no 0000 row yet.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 
 * @hidden
 */
public class InsertBuchungskreis {

	public static void execute(AbstractSql sql) throws SQLException{
		
		B2Protocol.startTimer(0, "Neuanlage Buchungskreis 0000");

		try {
			// The not exists check makes a second run insert nothing for mandants already handled.
			ResultSet rs = sql.executeQuery("select m1.mandant from mandanten m1 where m1.haushalt='    ' and not exists(select 1 from mandanten m2 where m1.mandant=m2.mandant and m2.haushalt='0000')", null);
			try {
				while(rs.next()) {
					String mandant = rs.getString(1);
					sql.executeUpdate("insert into mandanten (mandant, haushalt, bezeichnung, autoinvnum, invnumformatclass) values(?,?,?,?,?)", 
							new Object[] { mandant, "0000", "Zentrale Stammdaten", 0, "de.ixnovo.Kai.formatter.GenericPattern10" });
					B2Protocol.getInstance().severe("Mandant "+mandant+": Buchungskreis 0000 eingefügt.");
				}
			} finally {
				sql.close(rs);
			}
		} finally {
			// The timer is stopped even when a query or insert throws, and the exception itself
			// still propagates.
			B2Protocol.stopTimer(0, "Neuanlage Buchungskreis 0000");
		}
	}
}
