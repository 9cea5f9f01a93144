/*
 * Rebuilds hisdetail so that oldvalue and newvalue hold up to 255 characters, using the statement
 * form each database type accepts. For SQLite the rows are saved in hisdetail_TMP and the table is
 * dropped. It is then recreated with an id primary key and RTRIM collation, the rows are copied
 * back by an explicit column list, and the copy is dropped. Derby, MSSql and every other type
 * string alter the two columns in place.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

public class ConvertHisDetail {

	public static void execute(AbstractSql pSql) {
		try {
			// hisdetail
			if( pSql.getDataBaseType().equals("SQLite")) {
				// Temporäre Kopie anlegen
				pSql.executeUpdate("CREATE TABLE hisdetail_TMP AS SELECT * FROM hisdetail", null);
				// Originaltabelle löschen
				pSql.executeUpdate("DROP TABLE hisdetail", null);
				// Wieder anlegen
				pSql.executeUpdate("CREATE TABLE hisdetail (" +
						"id integer, " +
						"mandant varchar(3) COLLATE RTRIM, " +
						"haushalt varchar(4) COLLATE RTRIM, " +
						"nummer varchar(30) COLLATE RTRIM, " +
						"zeitstempel varchar(18) COLLATE RTRIM, " +
						"lfdnr int, " +
						"feldname varchar(15) COLLATE RTRIM, " +
						"oldvalue varchar(255) COLLATE RTRIM, " +
						"newvalue varchar(255) COLLATE RTRIM, " +
						"PRIMARY KEY(id))", null);
				// Kopie wieder zurückspielen
				pSql.executeUpdate("INSERT INTO hisdetail " +
						"(id,mandant,haushalt,nummer,zeitstempel,lfdnr,feldname,oldvalue,newvalue) " +
						"SELECT " +
						"id,mandant,haushalt,nummer,zeitstempel,lfdnr,feldname,oldvalue,newvalue " +
						"from hisdetail_TMP", null);
				// Temporäre Kopie löschen
				pSql.executeUpdate("DROP TABLE hisdetail_TMP", null);
				// Created after the rows are back, so any repeated combination of mandant,
				// haushalt, nummer, zeitstempel and lfdnr in the copied data makes this statement
				// fail.
				pSql.executeUpdate("CREATE UNIQUE INDEX hisdetail_uidx ON hisdetail(mandant,haushalt,nummer,zeitstempel,lfdnr)", null);
			}
			else if( pSql.getDataBaseType().equals("Derby")) {
				pSql.executeUpdate("ALTER TABLE hisdetail ALTER oldvalue SET DATA TYPE varchar(255)", null);
				pSql.executeUpdate("ALTER TABLE hisdetail ALTER newvalue SET DATA TYPE varchar(255)", null);
			}
			else if( pSql.getDataBaseType().equals("MSSql")) {
				pSql.executeUpdate("ALTER TABLE hisdetail ALTER COLUMN oldvalue varchar(255)", null);
				pSql.executeUpdate("ALTER TABLE hisdetail ALTER COLUMN newvalue varchar(255)", null);
			}
			else {
				// Any type string not matched above, including an unknown one, falls through to
				// the MODIFY form.
				pSql.executeUpdate("ALTER TABLE hisdetail MODIFY oldvalue varchar(255)", null);
				pSql.executeUpdate("ALTER TABLE hisdetail MODIFY newvalue varchar(255)", null);
			}
		} catch (Exception e) {
			B2Protocol.getInstance().printError(e);
			throw e;
		}
}

}
