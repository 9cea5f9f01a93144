/*
 * Merges the six part columns freeitemsdata1 to freeitemsdata6 into the single column
 * freeitemsdata for every row of inventar and inventartmp. Outside SQLite each row is changed in
 * place through an updatable result set, the connection is released, and only then are the part
 * columns dropped. For SQLite each table is first copied to a <table>_TMP snapshot. Rows are read
 * from that snapshot and written to the live table by id, with the parts set to null instead of
 * dropped.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.halloServer.AbstractSql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ConvertFreeItemsToClob {
	
	public static void execute(AbstractSql pSql) throws SQLException {
		if( !pSql.getDataBaseType().equals("SQLite")) {
			Connection conn = pSql.getConnection();
			try {
				String tabellen[] = {"inventar", "inventartmp"};
				for(String tabelle : tabellen) {
					// The result set is forward-only and updatable so that each row can be
					// rewritten where it stands. freeitemsdata is selected so that updateObject
					// can address it by name.
					PreparedStatement pstmt = conn.prepareStatement("select id, freeitemsdata, freeitemsdata1, freeitemsdata2, freeitemsdata3, freeitemsdata4, freeitemsdata5, freeitemsdata6 from "+tabelle,
							ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
					try {
						ResultSet rs = pstmt.executeQuery();
						try {
							while(rs.next()) {
								// Die sechs Teilspalten zu einem Wert zusammenfassen
								StringBuilder buffer = new StringBuilder(1536);
								
								// Columns 3 to 8 of the select hold the parts, after id and
								// freeitemsdata. A null part is skipped. The
								// capacity 1536 is six times 256.
								for( int n=1 ; n<=6 ; n++) {
									String value = rs.getString(n+2);
									
									if(value != null) {
										buffer.append(value);
									}
								}
								
								rs.updateObject("freeitemsdata", buffer.toString());
								rs.updateRow();
							}
						} finally {
							rs.close();
						}
					} finally {
						pstmt.close();
					}
				}
			} finally {
				pSql.releaseConnection(conn);
			}

			// The drops run only after every table has been merged and the connection has been
			// released. A failure during the merge throws before any column is dropped. Each drop
			// runs through pSql, not the connection used above.
			String tabellen[] = {"inventar", "inventartmp"};
			for(String tabelle : tabellen) {
				for( int n=1 ; n<=6 ; n++) {
					pSql.executeUpdate("ALTER TABLE "+tabelle+" DROP COLUMN freeitemsdata"+n, null);
				}
			}
		} else {
			String tabellen[] = {"inventar", "inventartmp"};
			for(String tabelle : tabellen) {
				pSql.executeUpdate("CREATE TABLE "+tabelle+"_TMP"+" AS SELECT * FROM "+tabelle, null);
	
				try {
					// This select has no freeitemsdata column, so the parts sit at columns 2 to 7,
					// which is why the loop below reads n+1 rather than n+2.
					ResultSet rs = pSql.executeQuery("select id, freeitemsdata1, freeitemsdata2, freeitemsdata3, freeitemsdata4, freeitemsdata5, freeitemsdata6 from "+tabelle+"_TMP", null);
					try {
						while(rs.next()) {
							// Die sechs Teilspalten zu einem Wert zusammenfassen
							StringBuilder buffer = new StringBuilder(1536);
							
							for( int n=1 ; n<=6 ; n++) {
								String value = rs.getString(n+1);
								if(value != null) {
									buffer.append(value);
								}
							}
							// Writes the merged text and nulls all six parts in one statement,
							// matched by the id read from column 1 of the snapshot.
							pSql.executeUpdate("update "+tabelle+" set freeitemsdata=?,freeitemsdata1=?, freeitemsdata2=?, freeitemsdata3=?, freeitemsdata4=?, freeitemsdata5=?, freeitemsdata6=? where id=?", 
									new Object[]{buffer.toString(),null,null,null,null,null,null,rs.getLong(1)});
						}
					} finally {
						pSql.close(rs);
					}
				} finally {
					// Runs in finally, so the snapshot is dropped even when reading or updating
					// fails. A failing CREATE above leaves no snapshot and never reaches this.
					pSql.executeUpdate("DROP TABLE "+tabelle+"_TMP", null);
				}
			}
		}
	}

}
