/*
 * Deletes hisdetail entries of items whose nummer lies above 9800000000 and below 9999999999 and
 * whose field name starts with '#', but only where the freeitemsdef entry has musterflag N. After
 * each such delete it removes the historie row if no details are left for it. For every candidate
 * detail it looks up the item's haupttyp and untertyp, then the matching field definition.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;

/**
 * Entfernt Historiendetails zu Feldern mit '#' im Namen, deren Felddefinition
 * das Musterflag 'N' hat.
 * 
 * 
 * @hidden
 */
public class ReorgMusterHistorie {

	public static void execute(AbstractSql sql){
		try {
			ResultSet rs = sql.executeQuery("select mandant, haushalt, nummer, zeitstempel, lfdnr, feldname " +
					"from hisdetail where nummer>'9800000000                    ' and nummer<'9999999999                    ' and feldname like '#%' " +
					"order by mandant, haushalt, nummer, zeitstempel, lfdnr", null);
			try {
				while(rs.next()) {
					String mandant = rs.getString(1);
					String haushalt = rs.getString(2);
					String nummer = rs.getString(3);
					String zeitstempel = rs.getString(4);
					String lfdnr = rs.getString(5);
					String feldname = rs.getString(6);
					// Details whose item has no inventar row are kept.
					ResultSet rs2 = sql.executeQuery("select haupttyp, untertyp from inventar where mandant=? and haushalt=? and nummer=?",
							new Object[] {mandant, haushalt, nummer});
					try {
						if(rs2.next()) {
							String haupttyp = rs2.getString(1);
							String untertyp = rs2.getString(2);
							ResultSet rs3 = sql.executeQuery("select musterflag from freeitemsdef where mandant=? and haushalt=? and haupttyp=? and untertyp=? and name=?",
									new Object[] {mandant, haushalt, haupttyp, untertyp, feldname});
							try {
								// A missing definition or any other flag keeps the detail.
								if(rs3.next() && rs3.getString(1).equals("N")) {
									// jetzt löschen
									sql.executeUpdate("delete from hisdetail where mandant=? and haushalt=? and nummer=? and zeitstempel=? and lfdnr=?", 
											new Object[] {mandant, haushalt, nummer, zeitstempel, lfdnr});
									// Counting after the delete shows whether this was the last
									// detail of the historie entry with that timestamp.
									ResultSet rs4 = sql.executeQuery("select count(*) from hisdetail where mandant=? and haushalt=? and nummer=? and zeitstempel=?", 
											new Object[] {mandant, haushalt, nummer, zeitstempel});
									try {
										if(rs4.next() && rs4.getInt(1)==0) {
											// Historiensatz löschen
											sql.executeUpdate("delete from historie where mandant=? and haushalt=? and nummer=? and zeitstempel=?", 
													new Object[] {mandant, haushalt, nummer, zeitstempel});
										}
									} finally {
										sql.close(rs4);
									}
								}
							} finally {
								sql.close(rs3);
							}
						}
					} finally {
						sql.close(rs2);
					}
				}
			} finally {
				sql.close(rs);
			}

		} catch (Exception ex){
			// Any exception ends the whole run and is only logged, so rows after the failing one
			// are not processed.
			B2Protocol.getInstance().printError(ex);
		}
	}

}
