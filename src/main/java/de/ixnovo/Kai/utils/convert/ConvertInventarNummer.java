/*
 * Widens the number columns to char(30): nummer in inventar, inventartmp, historie, hisdetail,
 * zaehlliste and ergebnisliste, invMuster in both inventar tables, and numvon and numbis in
 * gangliste. HSQLDB and the fallback path alter these columns in place. For MSSql and DB2 each
 * table is rebuilt in turn. An unkeyed _tmp table with the new layout is filled from the original,
 * the original is dropped and recreated with its primary key, refilled by INSERT ... SELECT *, and
 * the _tmp table is dropped. No transaction is opened here, and any exception is logged and
 * rethrown.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

/**
 * ConvertInventarNummer
 * Konvertierungsvorlage für das Update auf neue Datenbank Schema
 */
public class ConvertInventarNummer {

	/**
	 * Statements run one by one in the order shown. An exception stops the sequence where it
	 * occurs, and tables handled before it keep their changes.
	 */
	public static void execute( AbstractSql pSql) {
		try {
			// Wir starten mit den Tabellen und entsprechenden Feldern
			// inventar + inventartmp
			boolean hsqldb = pSql.getDataBaseType().equals("HSQLDBSql");
			// Only the exact type string HSQLDBSql takes this branch. The ten ALTER COLUMN
			// statements change the column types in place without copying any rows.
			if( hsqldb) {
				pSql.executeUpdate("ALTER TABLE inventar ALTER COLUMN nummer char(30)", null);
				pSql.executeUpdate("ALTER TABLE inventartmp ALTER COLUMN nummer char(30)", null);
				pSql.executeUpdate("ALTER TABLE inventar ALTER COLUMN invMuster char(30)", null);
				pSql.executeUpdate("ALTER TABLE inventartmp ALTER COLUMN invMuster char(30)", null);
				pSql.executeUpdate("ALTER TABLE historie ALTER COLUMN nummer char(30)", null);
				pSql.executeUpdate("ALTER TABLE hisdetail ALTER COLUMN nummer char(30)", null);
				pSql.executeUpdate("ALTER TABLE zaehlliste ALTER COLUMN nummer char(30)", null);
				pSql.executeUpdate("ALTER TABLE ergebnisliste ALTER COLUMN nummer char(30)", null);
				pSql.executeUpdate("ALTER TABLE gangliste ALTER COLUMN numvon char(30)", null);
				pSql.executeUpdate("ALTER TABLE gangliste ALTER COLUMN numbis char(30)", null);
			} else if( pSql.getDataBaseType().equals("MSSql") || pSql.getDataBaseType().equals("DB2")) {
				// Tabellen über Kopie neu anlegen
				pSql.executeUpdate("CREATE TABLE inventar_tmp ("
						+ "mandant char(3) not null, "
						+ "haushalt char(4) not null, "
						+ "nummer char(30) not null, "
						+ "haupttyp char(3), "
						+ "untertyp char(3), "
						+ "orgeinheit char(4), "
						+ "bereich char(2), "
						+ "invMuster char(30), "
						+ "bezeichnung varchar(50), "
						+ "beschreibung varchar(255), "
						+ "gebaeude char(10), "
						+ "etage char(4), "
						+ "raum char(6), "
						+ "kzAbgang char(1), "
						+ "datumZugang char(8), "
						+ "datumAbgang char(8), "
						+ "menge decimal(10,2), "
						+ "einheit char(3), "
						+ "suchfeld1 varchar(100), "
						+ "suchfeld2 varchar(100), "
						+ "suchfeld3 varchar(100), "
						+ "suchfeld4 varchar(100), "
						+ "suchfeld5 varchar(100), "
						+ "suchfeld6 varchar(100), "
						+ "freeitemsdata1 varchar(255), "
						+ "freeitemsdata2 varchar(255), "
						+ "grundabgang varchar(100), "
						+ "abinummer char(10), "
						+ "aapplid char(4), "
						+ "aanlbu01 varchar(20), "
						+ "aanlbu02 varchar(20), "
						+ "papplid char(4), "
						+ "panlbu01 varchar(20), "
						+ "panlbu02 varchar(20), "
						+ "noaanlbu char(1), "
						+ "nopanlbu char(1))", null); 
				// Fills inventar_tmp from inventar, with the same AbstractSql on both sides. The
				// rows must be in the copy before the DROP below, because afterwards the copy is
				// their only place.
				AbstractSql.copyTable(pSql, pSql, "inventar", "inventar_tmp");
				// If a statement between this DROP and the DROP of inventar_tmp fails, the rows
				// remain in inventar_tmp, and the exception leaves that table in place.
				pSql.executeUpdate("DROP TABLE inventar", null);
				// Recreated with the same 36 columns in the same order as inventar_tmp, plus the
				// primary key. The INSERT ... SELECT * below matches columns by position, so a
				// column added here must be added to the _tmp definition at the same place.
				pSql.executeUpdate("CREATE TABLE inventar ("
						+ "mandant char(3) not null, "
						+ "haushalt char(4) not null, "
						+ "nummer char(30) not null, "
						+ "haupttyp char(3), "
						+ "untertyp char(3), "
						+ "orgeinheit char(4), "
						+ "bereich char(2), "
						+ "invMuster char(30), "
						+ "bezeichnung varchar(50), "
						+ "beschreibung varchar(255), "
						+ "gebaeude char(10), "
						+ "etage char(4), "
						+ "raum char(6), "
						+ "kzAbgang char(1), "
						+ "datumZugang char(8), "
						+ "datumAbgang char(8), "
						+ "menge decimal(10,2), "
						+ "einheit char(3), "
						+ "suchfeld1 varchar(100), "
						+ "suchfeld2 varchar(100), "
						+ "suchfeld3 varchar(100), "
						+ "suchfeld4 varchar(100), "
						+ "suchfeld5 varchar(100), "
						+ "suchfeld6 varchar(100), "
						+ "freeitemsdata1 varchar(255), "
						+ "freeitemsdata2 varchar(255), "
						+ "grundabgang varchar(100), "
						+ "abinummer char(10), "
						+ "aapplid char(4), "
						+ "aanlbu01 varchar(20), "
						+ "aanlbu02 varchar(20), "
						+ "papplid char(4), "
						+ "panlbu01 varchar(20), "
						+ "panlbu02 varchar(20), "
						+ "noaanlbu char(1), "
						+ "nopanlbu char(1), "
						+ "PRIMARY KEY  (mandant,haushalt,nummer))", null); 
				// Rows in the copy that repeat mandant, haushalt and nummer would violate the new
				// primary key and make this INSERT fail.
				pSql.executeUpdate("INSERT INTO inventar select * from inventar_tmp", null);
				// The copy is dropped only after the INSERT has succeeded.
				pSql.executeUpdate("DROP TABLE inventar_tmp", null);

				// inventartmp goes through the same steps with the same column layout as inventar.
				pSql.executeUpdate("CREATE TABLE inventartmp_tmp ("
						+ "mandant char(3) not null, "
						+ "haushalt char(4) not null, "
						+ "nummer char(30) not null, "
						+ "haupttyp char(3), "
						+ "untertyp char(3), "
						+ "orgeinheit char(4), "
						+ "bereich char(2), "
						+ "invMuster char(30), "
						+ "bezeichnung varchar(50), "
						+ "beschreibung varchar(255), "
						+ "gebaeude char(10), "
						+ "etage char(4), "
						+ "raum char(6), "
						+ "kzAbgang char(1), "
						+ "datumZugang char(8), "
						+ "datumAbgang char(8), "
						+ "menge decimal(10,2), "
						+ "einheit char(3), "
						+ "suchfeld1 varchar(100), "
						+ "suchfeld2 varchar(100), "
						+ "suchfeld3 varchar(100), "
						+ "suchfeld4 varchar(100), "
						+ "suchfeld5 varchar(100), "
						+ "suchfeld6 varchar(100), "
						+ "freeitemsdata1 varchar(255), "
						+ "freeitemsdata2 varchar(255), "
						+ "grundabgang varchar(100), "
						+ "abinummer char(10), "
						+ "aapplid char(4), "
						+ "aanlbu01 varchar(20), "
						+ "aanlbu02 varchar(20), "
						+ "papplid char(4), "
						+ "panlbu01 varchar(20), "
						+ "panlbu02 varchar(20), "
						+ "noaanlbu char(1), "
						+ "nopanlbu char(1))", null); 
				AbstractSql.copyTable(pSql, pSql, "inventartmp", "inventartmp_tmp");
				pSql.executeUpdate("DROP TABLE inventartmp", null);
				pSql.executeUpdate("CREATE TABLE inventartmp ("
						+ "mandant char(3) not null, "
						+ "haushalt char(4) not null, "
						+ "nummer char(30) not null, "
						+ "haupttyp char(3), "
						+ "untertyp char(3), "
						+ "orgeinheit char(4), "
						+ "bereich char(2), "
						+ "invMuster char(30), "
						+ "bezeichnung varchar(50), "
						+ "beschreibung varchar(255), "
						+ "gebaeude char(10), "
						+ "etage char(4), "
						+ "raum char(6), "
						+ "kzAbgang char(1), "
						+ "datumZugang char(8), "
						+ "datumAbgang char(8), "
						+ "menge decimal(10,2), "
						+ "einheit char(3), "
						+ "suchfeld1 varchar(100), "
						+ "suchfeld2 varchar(100), "
						+ "suchfeld3 varchar(100), "
						+ "suchfeld4 varchar(100), "
						+ "suchfeld5 varchar(100), "
						+ "suchfeld6 varchar(100), "
						+ "freeitemsdata1 varchar(255), "
						+ "freeitemsdata2 varchar(255), "
						+ "grundabgang varchar(100), "
						+ "abinummer char(10), "
						+ "aapplid char(4), "
						+ "aanlbu01 varchar(20), "
						+ "aanlbu02 varchar(20), "
						+ "papplid char(4), "
						+ "panlbu01 varchar(20), "
						+ "panlbu02 varchar(20), "
						+ "noaanlbu char(1), "
						+ "nopanlbu char(1), "
						+ "PRIMARY KEY  (mandant,haushalt,nummer))", null); 
				pSql.executeUpdate("INSERT INTO inventartmp select * from inventartmp_tmp", null);
				// The same order of create copy, fill, drop, recreate with key, insert and drop
				// copy repeats for each table that follows.
				pSql.executeUpdate("DROP TABLE inventartmp_tmp", null);


				// historie
				pSql.executeUpdate("CREATE TABLE historie_tmp ("
						+"mandant char(3) not null, "
						+"haushalt char(4) not null, "
						+"nummer char(30) not null, "
						+"zeitstempel char(18) not null, "
						+"userid char(8), "
						+"text1 varchar(50), "
						+"text2 varchar(50))", null);
				// historie gets the primary key mandant, haushalt, nummer, zeitstempel. The
				// unkeyed _tmp copy accepts every existing row.
				AbstractSql.copyTable(pSql, pSql, "historie", "historie_tmp");
				pSql.executeUpdate("DROP TABLE historie", null);
				pSql.executeUpdate("CREATE TABLE historie ("
						+"mandant char(3) not null, "
						+"haushalt char(4) not null, "
						+"nummer char(30) not null, "
						+"zeitstempel char(18) not null, "
						+"userid char(8), "
						+"text1 varchar(50), "
						+"text2 varchar(50), "
						+"PRIMARY KEY  (mandant,haushalt,nummer,zeitstempel))", null);
				pSql.executeUpdate("INSERT INTO historie select * from historie_tmp", null);
				pSql.executeUpdate("DROP TABLE historie_tmp", null);


				// hisdetail
				pSql.executeUpdate("CREATE TABLE hisdetail_tmp ("
						+"mandant char(3) not null, "
						+"haushalt char(4) not null, "
						+"nummer char(30) not null, "
						+"zeitstempel char(18) not null, "
						+"lfdnr int not null, "					
						+"feldname varchar(15), "
						+"oldvalue varchar(50), "
						+"newvalue varchar(50))", null);
				// hisdetail is rebuilt with lfdnr as the fifth key column, and with oldvalue and
				// newvalue at varchar(50).
				AbstractSql.copyTable(pSql, pSql, "hisdetail", "hisdetail_tmp");
				pSql.executeUpdate("DROP TABLE hisdetail", null);
				pSql.executeUpdate("CREATE TABLE hisdetail ("
						+"mandant char(3) not null, "
						+"haushalt char(4) not null, "
						+"nummer char(30) not null, "
						+"zeitstempel char(18) not null, "
						+"lfdnr int not null, "					
						+"feldname varchar(15), "
						+"oldvalue varchar(50), "
						+"newvalue varchar(50), "
						+"PRIMARY KEY  (mandant,haushalt,nummer,zeitstempel,lfdnr))", null);
				pSql.executeUpdate("INSERT INTO hisdetail select * from hisdetail_tmp", null);
				pSql.executeUpdate("DROP TABLE hisdetail_tmp", null);

				// zaehlliste
				pSql.executeUpdate("CREATE TABLE zaehlliste_tmp ("
						+"mandant char(3) not null, "
						+"haushalt char(4) not null, "
						+"abinummer char(10) not null, "
						+"gangnr char(3) not null, "
						+"nummer char(30) not null, "
						+"bezeichnung varchar(50), "
						+"sollgebaeude char(10), "
						+"istgebaeude char(10), "
						+"solletage char(4), "
						+"istetage char(4), "
						+"sollraum char(6), "
						+"istraum char(6), "
						+"sollmenge decimal(10,2), "
						+"istmenge decimal(10,2), "
						+"einheit char(3), "
						+"userid char(8), "
						+"zeitstempel char(18), "
						+"bemerkung1 varchar(100), "
						+"bemerkung2 varchar(100), "
						+"neu char(1))", null);
				// zaehlliste keys on mandant, haushalt, abinummer, gangnr, nummer. nummer is the
				// fifth column in the table, after gangnr.
				AbstractSql.copyTable(pSql, pSql, "zaehlliste", "zaehlliste_tmp");
				pSql.executeUpdate("DROP TABLE zaehlliste", null);
				pSql.executeUpdate("CREATE TABLE zaehlliste ("
						+"mandant char(3) not null, "
						+"haushalt char(4) not null, "
						+"abinummer char(10) not null, "
						+"gangnr char(3) not null, "
						+"nummer char(30) not null, "
						+"bezeichnung varchar(50), "
						+"sollgebaeude char(10), "
						+"istgebaeude char(10), "
						+"solletage char(4), "
						+"istetage char(4), "
						+"sollraum char(6), "
						+"istraum char(6), "
						+"sollmenge decimal(10,2), "
						+"istmenge decimal(10,2), "
						+"einheit char(3), "
						+"userid char(8), "
						+"zeitstempel char(18), "
						+"bemerkung1 varchar(100), "
						+"bemerkung2 varchar(100), "
						+"neu char(1), "
						+"PRIMARY KEY (mandant, haushalt, abinummer, gangnr, nummer))", null);
				// Column order of zaehlliste_tmp and zaehlliste must stay identical for this
				// SELECT * to place each value correctly.
				pSql.executeUpdate("INSERT INTO zaehlliste select * from zaehlliste_tmp", null);
				pSql.executeUpdate("DROP TABLE zaehlliste_tmp", null); 


				// ergebnisliste
				pSql.executeUpdate("CREATE TABLE ergebnisliste_tmp ("
						+"mandant char(3) not null, "
						+"haushalt char(4) not null, "
						+"abinummer char(10) not null, "
						+"nummer char(30) not null, "
						+"gangnr char(3) not null, "
						+"bezeichnung varchar(50), "
						+"gebaeude char(10), "
						+"etage char(4), "
						+"raum char(6), "
						+"menge decimal(10,2), "
						+"einheit char(3), "
						+"userid char(8), "
						+"zeitstempel char(18), "
						+"zaehlbemerkung1 varchar(100), "
						+"zaehlbemerkung2 varchar(100), "
						+"raumbemerkung varchar(100), "
						+"neu char(1), "
						+"chkstandort char(1), "
						+"chkmenge char(1), "
						+"chkfertig char(1), "
						+"chkabgang char(1), "
						+"chkignore char(1))", null);
				AbstractSql.copyTable(pSql, pSql, "ergebnisliste", "ergebnisliste_tmp");
				pSql.executeUpdate("DROP TABLE ergebnisliste", null);
				// ergebnisliste keeps nummer before gangnr, both in its columns and in its primary
				// key, unlike zaehlliste.
				pSql.executeUpdate("CREATE TABLE ergebnisliste ("
						+"mandant char(3) not null, "
						+"haushalt char(4) not null, "
						+"abinummer char(10) not null, "
						+"nummer char(30) not null, "
						+"gangnr char(3) not null, "
						+"bezeichnung varchar(50), "
						+"gebaeude char(10), "
						+"etage char(4), "
						+"raum char(6), "
						+"menge decimal(10,2), "
						+"einheit char(3), "
						+"userid char(8), "
						+"zeitstempel char(18), "
						+"zaehlbemerkung1 varchar(100), "
						+"zaehlbemerkung2 varchar(100), "
						+"raumbemerkung varchar(100), "
						+"neu char(1), "
						+"chkstandort char(1), "
						+"chkmenge char(1), "
						+"chkfertig char(1), "
						+"chkabgang char(1), "
						+"chkignore char(1), "
						+"PRIMARY KEY (mandant, haushalt, abinummer, nummer, gangnr))", null);
				pSql.executeUpdate("INSERT INTO ergebnisliste select * from ergebnisliste_tmp", null);
				pSql.executeUpdate("DROP TABLE ergebnisliste_tmp", null); 


				// gangliste
				pSql.executeUpdate("CREATE TABLE gangliste_tmp ("
						+"mandant char(3) not null, "
						+"haushalt char(4) not null, "
						+"abinummer char(10) not null, "
						+"gangnr char(3) not null, "
						+"ansager varchar(50), "
						+"aufschreiber varchar(50), "
						+"kontrolleur varchar(50), "
						+"inventurleiter varchar(50), "
						+"datumstart char(8), "
						+"datumende char(8), "
						+"status int, "
						+"numvon char(30), "
						+"numbis char(30), "
						+"resourceid char(8), "
						+"PRIMARY KEY (mandant, haushalt, abinummer, gangnr))", null);
				// Unlike the other _tmp tables, gangliste_tmp already carries the primary key, so
				// the copied rows must satisfy it before gangliste is dropped.
				AbstractSql.copyTable(pSql, pSql, "gangliste", "gangliste_tmp");
				pSql.executeUpdate("DROP TABLE gangliste", null);
				pSql.executeUpdate("CREATE TABLE gangliste ("
						+"mandant char(3) not null, "
						+"haushalt char(4) not null, "
						+"abinummer char(10) not null, "
						+"gangnr char(3) not null, "
						+"ansager varchar(50), "
						+"aufschreiber varchar(50), "
						+"kontrolleur varchar(50), "
						+"inventurleiter varchar(50), "
						+"datumstart char(8), "
						+"datumende char(8), "
						+"status int, "
						+"numvon char(30), "
						+"numbis char(30), "
						+"resourceid char(8), "
						+"PRIMARY KEY (mandant, haushalt, abinummer, gangnr))", null);
				// For gangliste the widened columns are numvon and numbis. It has no nummer
				// column.
				pSql.executeUpdate("INSERT INTO gangliste select * from gangliste_tmp", null);
				pSql.executeUpdate("DROP TABLE gangliste_tmp", null); 

			} else {
				// Every type string other than HSQLDBSql, MSSql and DB2 reaches this branch. It
				// applies the MODIFY form to the same ten columns as the HSQLDB branch.
				pSql.executeUpdate("ALTER TABLE inventar MODIFY nummer char(30)", null);
				pSql.executeUpdate("ALTER TABLE inventartmp MODIFY nummer char(30)", null);
				pSql.executeUpdate("ALTER TABLE inventar MODIFY invMuster char(30)", null);
				pSql.executeUpdate("ALTER TABLE inventartmp MODIFY invMuster char(30)", null);
				pSql.executeUpdate("ALTER TABLE historie MODIFY nummer char(30)", null);
				pSql.executeUpdate("ALTER TABLE hisdetail MODIFY nummer char(30)", null);
				pSql.executeUpdate("ALTER TABLE zaehlliste MODIFY nummer char(30)", null);
				pSql.executeUpdate("ALTER TABLE ergebnisliste MODIFY nummer char(30)", null);
				pSql.executeUpdate("ALTER TABLE gangliste MODIFY numvon char(30)", null);
				pSql.executeUpdate("ALTER TABLE gangliste MODIFY numbis char(30)", null);
			}

		} catch (Exception e) {
			// The exception is logged through B2Protocol and then rethrown, so the caller still
			// sees it. Nothing here rolls back statements or removes leftover _tmp tables.
			B2Protocol.getInstance().printError(e);
			throw e;
		}
	}

}
