/*
 * Rebuilds the inventartmp table with gangnr in its primary key, taking each row's gangnr from
 * zaehlliste through a join on mandant, haushalt, nummer and abinummer. The single method runs a
 * fixed sequence of steps through one AbstractSql: create the staging table inventartmp_tmp, log
 * rows without a zaehlliste match, copy matched rows into staging, drop indexes, drop and recreate
 * inventartmp, recreate indexes, copy staging back, then drop staging. Column types in each CREATE
 * are chosen by getDataBaseType(), and the staging and final tables share one layout so whole-row
 * copies line up. Failed index drops are logged and skipped; any other error is logged and
 * rethrown.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ConvertInventarTmp {
	/**
	 * Expects inventartmp and zaehlliste to exist and inventartmp_tmp not to. Nothing here undoes
	 * earlier steps when a later one fails, so an error midway can leave staging created or
	 * inventartmp already dropped.
	 */
	public static void execute(AbstractSql sql) throws SQLException {
		try {
			// Tabellen muessen angelegt werden
			if (sql.getDataBaseType().equalsIgnoreCase("HSQLDBSQL"))
				sql.executeUpdate("CREATE CACHED TABLE inventartmp_tmp (mandant char(3) not null, haushalt char(4) not null, abinummer char(10) not null, gangnr char(3) not null, nummer char(30) not null, haupttyp char(3), untertyp char(3), orgeinheit char(4), bereich char(2), invMuster char(30), bezeichnung varchar(50), beschreibung varchar(255), gebaeude char(10), etage char(4), raum char(6), kzAbgang char(1), datumZugang char(8), datumAbgang char(8), menge double,        einheit char(3), freeitemsdata1 varchar(255), freeitemsdata2 varchar(255), freeitemsdata3 varchar(255), freeitemsdata4 varchar(255), freeitemsdata5 varchar(255), freeitemsdata6 varchar(255), grundabgang varchar(100), PRIMARY KEY (mandant,haushalt,abinummer,gangnr,nummer))", null);
			else if (sql.getDataBaseType().equalsIgnoreCase("ORACLE"))
				sql.executeUpdate("CREATE TABLE           inventartmp_tmp (mandant char(3) not null, haushalt char(4) not null, abinummer char(10) not null, gangnr char(3) not null, nummer char(30) not null, haupttyp char(3), untertyp char(3), orgeinheit char(4), bereich char(2), invMuster char(30), bezeichnung varchar(50), beschreibung varchar(255), gebaeude char(10), etage char(4), raum char(6), kzAbgang char(1), datumZugang char(8), datumAbgang char(8), menge number(10,2),  einheit char(3), freeitemsdata1 varchar(255), freeitemsdata2 varchar(255), freeitemsdata3 varchar(255), freeitemsdata4 varchar(255), freeitemsdata5 varchar(255), freeitemsdata6 varchar(255), grundabgang varchar(100), PRIMARY KEY (mandant,haushalt,abinummer,gangnr,nummer))", null);
			else if (sql.getDataBaseType().equalsIgnoreCase("MSSQL")) {
				// Only the menge type differs between dialects: double for HSQLDB and the
				// fallback, number(10,2) for Oracle, decimal(10,2) for MSSQL and Informix,
				// numeric(12,2) for PostgreSQL. Each staging CREATE must stay column-for-column
				// identical to its inventartmp counterpart below.
				sql.executeUpdate("CREATE TABLE            inventartmp_tmp (mandant char(3) not null, haushalt char(4) not null, abinummer char(10) not null, gangnr char(3) not null, nummer char(30) not null, haupttyp char(3), untertyp char(3), orgeinheit char(4), bereich char(2), invMuster char(30), bezeichnung varchar(50), beschreibung varchar(255), gebaeude char(10), etage char(4), raum char(6), kzAbgang char(1), datumZugang char(8), datumAbgang char(8), menge decimal(10,2), einheit char(3), freeitemsdata1 varchar(255), freeitemsdata2 varchar(255), freeitemsdata3 varchar(255), freeitemsdata4 varchar(255), freeitemsdata5 varchar(255), freeitemsdata6 varchar(255), grundabgang varchar(100), PRIMARY KEY (mandant,haushalt,abinummer,gangnr,nummer))", null);
				// With ANSI_WARNINGS off, SQL Server truncates over-long values in the following
				// INSERT ... SELECT instead of failing the statement.
				sql.executeUpdate("SET ANSI_WARNINGS OFF", null);
			}
			else if (sql.getDataBaseType().equalsIgnoreCase("INFORMIX")) {
				sql.executeUpdate("CREATE TABLE         inventartmp_tmp (mandant char(3) not null, haushalt char(4) not null, abinummer char(10) not null, gangnr char(3) not null, nummer char(30) not null, haupttyp char(3), untertyp char(3), orgeinheit char(4), bereich char(2), invMuster char(30), bezeichnung varchar(50), beschreibung varchar(255), gebaeude char(10), etage char(4), raum char(6), kzAbgang char(1), datumZugang char(8), datumAbgang char(8), menge decimal(10,2), einheit char(3), freeitemsdata1 varchar(255), freeitemsdata2 varchar(255), freeitemsdata3 varchar(255), freeitemsdata4 varchar(255), freeitemsdata5 varchar(255), freeitemsdata6 varchar(255), grundabgang varchar(100), PRIMARY KEY (mandant,haushalt,abinummer,gangnr,nummer))", null);
			}
			else if (sql.getDataBaseType().equalsIgnoreCase("POSTGRESQL")) {
				sql.executeUpdate("CREATE TABLE       inventartmp_tmp (mandant char(3) not null, haushalt char(4) not null, abinummer char(10) not null, gangnr char(3) not null, nummer char(30) not null, haupttyp char(3), untertyp char(3), orgeinheit char(4), bereich char(2), invMuster char(30), bezeichnung varchar(50), beschreibung varchar(255), gebaeude char(10), etage char(4), raum char(6), kzAbgang char(1), datumZugang char(8), datumAbgang char(8), menge numeric(12,2), einheit char(3), freeitemsdata1 varchar(255), freeitemsdata2 varchar(255), freeitemsdata3 varchar(255), freeitemsdata4 varchar(255), freeitemsdata5 varchar(255), freeitemsdata6 varchar(255), grundabgang varchar(100), PRIMARY KEY (mandant,haushalt,abinummer,gangnr,nummer))", null);
			}
			else {
				// Any database type not named above, DERBY and DB2 included, gets this variant
				// with menge as double.
				sql.executeUpdate("CREATE TABLE          inventartmp_tmp (mandant char(3) not null, haushalt char(4) not null, abinummer char(10) not null, gangnr char(3) not null, nummer char(30) not null, haupttyp char(3), untertyp char(3), orgeinheit char(4), bereich char(2), invMuster char(30), bezeichnung varchar(50), beschreibung varchar(255), gebaeude char(10), etage char(4), raum char(6), kzAbgang char(1), datumZugang char(8), datumAbgang char(8), menge double,        einheit char(3), freeitemsdata1 varchar(255), freeitemsdata2 varchar(255), freeitemsdata3 varchar(255), freeitemsdata4 varchar(255), freeitemsdata5 varchar(255), freeitemsdata6 varchar(255), grundabgang varchar(100), PRIMARY KEY (mandant,haushalt,abinummer,gangnr,nummer))", null);
			}

			// alle Datensaetze aus dem temporären Inventar
			ResultSet rs = sql.executeQuery("select i.mandant, i.haushalt, i.abinummer, z.gangnr, i.nummer, i.haupttyp, i.untertyp, i.orgeinheit, i.bereich, i.invMuster, i.bezeichnung, i.beschreibung, i.gebaeude, i.etage, i.raum, i.kzAbgang, i.datumZugang, i.datumAbgang, i.menge, i.einheit, i.freeitemsdata1, i.freeitemsdata2, i.freeitemsdata3, i.freeitemsdata4, i.freeitemsdata5, i.freeitemsdata6, i.grundabgang from inventartmp i left join zaehlliste z on i.mandant=z.mandant and i.haushalt=z.haushalt and i.nummer=z.nummer and i.abinummer=z.abinummer where i.abinummer<>? and z.gangnr is null order by i.mandant, i.haushalt, i.nummer", new Object[] {B2Convert.fill("", 10)});
			// und alle Saetze, fuer die der Zaehldaten nicht vorhanden sind, auflisten
			try {
				// Rows come from the left join where no zaehlliste row matched, so column 4
				// (gangnr) is always null here. Rows whose abinummer equals B2Convert.fill("", 10)
				// are left out of the log. Each row yields one severe message, and logging does
				// not stop the conversion.
				while (rs.next()) {
					String mandant = rs.getString(1);
					String haushalt = rs.getString(2);
					String abinummer = rs.getString(3);
					String nummer = rs.getString(5);
					B2Protocol.getInstance().severe("Keine Zähldaten für temporäres Inventar " + mandant + "/" + haushalt + "/" + abinummer + "/" + nummer + " vorhanden.");
				}
			}
			finally {
				// Closed in finally so the result set is released even if logging throws.
				sql.close(rs);
			}

			// insert into table inventartmp_tmp
			sql.executeUpdate("INSERT INTO inventartmp_tmp select i.mandant, i.haushalt, i.abinummer, z.gangnr, i.nummer, i.haupttyp, i.untertyp, i.orgeinheit, i.bereich, i.invMuster, i.bezeichnung, i.beschreibung, i.gebaeude, i.etage, i.raum, i.kzAbgang, i.datumZugang, i.datumAbgang, i.menge, i.einheit, i.freeitemsdata1, i.freeitemsdata2, i.freeitemsdata3, i.freeitemsdata4, i.freeitemsdata5, i.freeitemsdata6, i.grundabgang from inventartmp i left join zaehlliste z on i.mandant=z.mandant and i.haushalt=z.haushalt and i.nummer=z.nummer and i.abinummer=z.abinummer where not (z.gangnr is null)", null);

			// drop index
			try {
				// The insert above copies only rows whose join produced a gangnr. Unmatched rows,
				// whether logged or not, are therefore lost once inventartmp is dropped below. If
				// zaehlliste holds several rows for one key, the inventar row is copied once per
				// gangnr, and two matches with the same gangnr would break the staging primary key
				// and fail the insert.
				if (false) throw (SQLException) null; // executeUpdate throws SQLException undeclared
				// Dialects differ in DROP INDEX syntax: the bare name for Oracle, Derby,
				// PostgreSQL, DB2 and Informix, table.index for MSSQL, and "ON table" for
				// everything else. The same index name is created again after inventartmp is
				// rebuilt.
				if (sql.getDataBaseType().equalsIgnoreCase("ORACLE") || sql.getDataBaseType().equalsIgnoreCase("DERBY")
						|| sql.getDataBaseType().equalsIgnoreCase("POSTGRESQL")
						|| sql.getDataBaseType().equalsIgnoreCase("DB2")
						|| sql.getDataBaseType().equalsIgnoreCase("INFORMIX"))
					sql.executeUpdate("DROP INDEX inventartmp_maninv", null);
				else if (sql.getDataBaseType().equalsIgnoreCase("MSSQL"))
					sql.executeUpdate("DROP INDEX inventartmp.inventartmp_maninv", null);
				else
					sql.executeUpdate("DROP INDEX inventartmp_maninv ON inventartmp", null);
			} catch (SQLException e) {
				// Logged but not rethrown, so a missing or undroppable index does not abort the
				// rebuild.
				B2Protocol.getInstance().printError(e);
			}
			try {
				// Only DB2 has the extra unique index inventartmp_idx, which is recreated for DB2
				// after the new table exists.
				if (false) throw (SQLException) null; // executeUpdate throws SQLException undeclared
				if (sql.getDataBaseType().equalsIgnoreCase("DB2"))
					sql.executeUpdate("DROP INDEX inventartmp_idx", null);
			} catch (SQLException e) {
				B2Protocol.getInstance().printError(e);
			}

			// drop table
			sql.executeUpdate("DROP TABLE inventartmp", null);
			// create table
			if (sql.getDataBaseType().equalsIgnoreCase("HSQLDBSQL"))
				sql.executeUpdate("CREATE CACHED TABLE inventartmp (mandant char(3) not null, haushalt char(4) not null, abinummer char(10) not null, gangnr char(3) not null, nummer char(30) not null, haupttyp char(3), untertyp char(3), orgeinheit char(4), bereich char(2), invMuster char(30), bezeichnung varchar(50), beschreibung varchar(255), gebaeude char(10), etage char(4), raum char(6), kzAbgang char(1), datumZugang char(8), datumAbgang char(8), menge double,        einheit char(3), freeitemsdata1 varchar(255), freeitemsdata2 varchar(255), freeitemsdata3 varchar(255), freeitemsdata4 varchar(255), freeitemsdata5 varchar(255), freeitemsdata6 varchar(255), grundabgang varchar(100), PRIMARY KEY (mandant,haushalt,abinummer,gangnr,nummer))", null);
			else if (sql.getDataBaseType().equalsIgnoreCase("ORACLE"))
				sql.executeUpdate("CREATE TABLE           inventartmp (mandant char(3) not null, haushalt char(4) not null, abinummer char(10) not null, gangnr char(3) not null, nummer char(30) not null, haupttyp char(3), untertyp char(3), orgeinheit char(4), bereich char(2), invMuster char(30), bezeichnung varchar(50), beschreibung varchar(255), gebaeude char(10), etage char(4), raum char(6), kzAbgang char(1), datumZugang char(8), datumAbgang char(8), menge number(10,2),  einheit char(3), freeitemsdata1 varchar(255), freeitemsdata2 varchar(255), freeitemsdata3 varchar(255), freeitemsdata4 varchar(255), freeitemsdata5 varchar(255), freeitemsdata6 varchar(255), grundabgang varchar(100), PRIMARY KEY (mandant,haushalt,abinummer,gangnr,nummer))", null);
			else if (sql.getDataBaseType().equalsIgnoreCase("MSSQL")) {
				sql.executeUpdate("CREATE TABLE            inventartmp (mandant char(3) not null, haushalt char(4) not null, abinummer char(10) not null, gangnr char(3) not null, nummer char(30) not null, haupttyp char(3), untertyp char(3), orgeinheit char(4), bereich char(2), invMuster char(30), bezeichnung varchar(50), beschreibung varchar(255), gebaeude char(10), etage char(4), raum char(6), kzAbgang char(1), datumZugang char(8), datumAbgang char(8), menge decimal(10,2), einheit char(3), freeitemsdata1 varchar(255), freeitemsdata2 varchar(255), freeitemsdata3 varchar(255), freeitemsdata4 varchar(255), freeitemsdata5 varchar(255), freeitemsdata6 varchar(255), grundabgang varchar(100), PRIMARY KEY (mandant,haushalt,abinummer,gangnr,nummer))", null);
				sql.executeUpdate("SET ANSI_WARNINGS OFF", null);
			}
			else if (sql.getDataBaseType().equalsIgnoreCase("INFORMIX")) {
				sql.executeUpdate("CREATE TABLE         inventartmp (mandant char(3) not null, haushalt char(4) not null, abinummer char(10) not null, gangnr char(3) not null, nummer char(30) not null, haupttyp char(3), untertyp char(3), orgeinheit char(4), bereich char(2), invMuster char(30), bezeichnung varchar(50), beschreibung varchar(255), gebaeude char(10), etage char(4), raum char(6), kzAbgang char(1), datumZugang char(8), datumAbgang char(8), menge decimal(10,2), einheit char(3), freeitemsdata1 varchar(255), freeitemsdata2 varchar(255), freeitemsdata3 varchar(255), freeitemsdata4 varchar(255), freeitemsdata5 varchar(255), freeitemsdata6 varchar(255), grundabgang varchar(100), PRIMARY KEY (mandant,haushalt,abinummer,gangnr,nummer))", null);
			}
			else if (sql.getDataBaseType().equalsIgnoreCase("POSTGRESQL")) {
				sql.executeUpdate("CREATE TABLE       inventartmp (mandant char(3) not null, haushalt char(4) not null, abinummer char(10) not null, gangnr char(3) not null, nummer char(30) not null, haupttyp char(3), untertyp char(3), orgeinheit char(4), bereich char(2), invMuster char(30), bezeichnung varchar(50), beschreibung varchar(255), gebaeude char(10), etage char(4), raum char(6), kzAbgang char(1), datumZugang char(8), datumAbgang char(8), menge numeric(12,2), einheit char(3), freeitemsdata1 varchar(255), freeitemsdata2 varchar(255), freeitemsdata3 varchar(255), freeitemsdata4 varchar(255), freeitemsdata5 varchar(255), freeitemsdata6 varchar(255), grundabgang varchar(100), PRIMARY KEY (mandant,haushalt,abinummer,gangnr,nummer))", null);
			}
			else {
				sql.executeUpdate("CREATE TABLE          inventartmp (mandant char(3) not null, haushalt char(4) not null, abinummer char(10) not null, gangnr char(3) not null, nummer char(30) not null, haupttyp char(3), untertyp char(3), orgeinheit char(4), bereich char(2), invMuster char(30), bezeichnung varchar(50), beschreibung varchar(255), gebaeude char(10), etage char(4), raum char(6), kzAbgang char(1), datumZugang char(8), datumAbgang char(8), menge double,        einheit char(3), freeitemsdata1 varchar(255), freeitemsdata2 varchar(255), freeitemsdata3 varchar(255), freeitemsdata4 varchar(255), freeitemsdata5 varchar(255), freeitemsdata6 varchar(255), grundabgang varchar(100), PRIMARY KEY (mandant,haushalt,abinummer,gangnr,nummer))", null);
			}

			// Recreated on every database with the name dropped earlier, covering lookups by
			// mandant and nummer.
			sql.executeUpdate("CREATE INDEX inventartmp_maninv ON inventartmp (mandant, nummer)", null);
			// DB2 also gets a unique index over the same five columns as the primary key.
			if (sql.getDataBaseType().equalsIgnoreCase("DB2"))
				sql.executeUpdate("CREATE UNIQUE INDEX inventartmp_idx ON inventartmp (mandant,haushalt,abinummer, gangnr, nummer)", null);
			// SELECT * relies on both tables having the same column order and types. Any column
			// change has to be made in both CREATE chains.
			sql.executeUpdate("INSERT INTO inventartmp  select * from inventartmp_tmp", null);
			// Staging is dropped only when every earlier step succeeded. Otherwise it remains, and
			// the first CREATE of a later run meets an existing table.
			sql.executeUpdate("DROP TABLE inventartmp_tmp", null);
		} catch (Exception e) {
			// Logged here and rethrown unchanged, so callers still see the original exception.
			B2Protocol.getInstance().printError(e);
			throw e;
		}
	}
}
