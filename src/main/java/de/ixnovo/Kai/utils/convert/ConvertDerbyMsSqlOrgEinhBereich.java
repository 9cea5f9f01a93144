/*
 * Rebuilds six tables (bereich, orgeinheit, inventar, inventartmp, abibereich, permissions) on a
 * Derby or MSSql database through the given AbstractSql, keeping their rows. Each table is first
 * copied into a matching _tmp table, then the original is dropped, created again with the same
 * columns and primary key, refilled from the copy, and the copy is dropped. The steps must run in
 * this order: a copy must hold the data before its original is dropped, and the original must be
 * gone before a table of the same name can be created again. The only column type that depends on
 * the database is menge in inventar and inventartmp. Any failure is logged and rethrown.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

/**
 * Holds no fields, so each call works only through the AbstractSql it is given and keeps no state
 * between calls.
 */
public class ConvertDerbyMsSqlOrgEinhBereich {

    /**
     * Sends every statement through abstractSql.executeUpdate with a null second argument and
     * returns nothing. If a statement throws, the statements after it are not run.
     */
    public static void execute(AbstractSql abstractSql) throws Exception{
        // The catch below covers every statement, including the database type check, so any
        // exception is logged before it reaches the caller.
        try {
            // The comparison is exact and case-sensitive: only "Derby" or "MSSql" go on, and any
            // other value, such as "derby", returns without touching the database. If
            // getDataBaseType() returns null, the call to equals throws a NullPointerException,
            // which the catch below logs and rethrows.
            if (!(abstractSql.getDataBaseType().equals("Derby") || abstractSql.getDataBaseType().equals("MSSql")))
                return;
            // Temporaere Tabellen erzeugen
            abstractSql.executeUpdate("CREATE TABLE bereich_tmp (mandant char(3) not null, haushalt char(4) not null, orgeinheit char(10) not null, bereich char(4) not null, bezeichnung varchar(30), fremdschluessel varchar(50), PRIMARY KEY  (mandant,haushalt,orgeinheit,bereich))",null);
            // The _tmp definitions repeat the column lists and primary keys of the tables being
            // copied, so every copied row fits the same key in the copy.
            abstractSql.executeUpdate("CREATE TABLE orgeinheit_tmp (mandant char(3) not null, haushalt char(4) not null, orgeinheit char(10) not null, bezeichnung char(30), fremdschluessel varchar(50), PRIMARY KEY (mandant,haushalt,orgeinheit))",null);
            // Derby gets menge as double. The else branch, which is reached only for "MSSql", uses
            // decimal(10,2) instead.
            if (abstractSql.getDataBaseType().equals("Derby")) {
                // Has the same 38 columns, in the same order, as the INSERT ... SELECT on inventar
                // further down. That order matters because the insert names no target columns and
                // fills them by position.
                abstractSql.executeUpdate("CREATE TABLE inventar_tmp (mandant char(3) not null, haushalt char(4) not null, nummer char(30) not null, fremdschluessel varchar(50), haupttyp char(3), untertyp char(3), orgeinheit char(10), bereich char(4), invMuster char(30), bezeichnung varchar(50), beschreibung varchar(255), gebaeude char(10), etage char(4), raum char(6), kzAbgang char(1), datumZugang char(8), datumAbgang char(8), menge double, einheit char(3), suchfeld1 varchar(100), suchfeld2 varchar(100), suchfeld3 varchar(100), suchfeld4 varchar(100), suchfeld5 varchar(100), suchfeld6 varchar(100), freeitemsdata1 varchar(255), freeitemsdata2 varchar(255), freeitemsdata3 varchar(255), freeitemsdata4 varchar(255), freeitemsdata5 varchar(255), freeitemsdata6 varchar(255), grundabgang varchar(100), abinummer char(10), aapplid char(4), anlkey varchar(40), noaanlbu char(1), batchnum varchar(18) default '', iskoppelnummer char(1), PRIMARY KEY  (mandant,haushalt,nummer))",null);
                // Has the same 27 columns as the inventartmp copy further down, in the order its
                // SELECT lists them. Its key has five parts, one more than abibereich.
                abstractSql.executeUpdate("CREATE TABLE inventartmp_tmp (mandant char(3) not null, haushalt char(4) not null, abinummer char(10) not null, gangnr char(3) not null, nummer char(30) not null, haupttyp char(3), untertyp char(3), orgeinheit char(10), bereich char(4), invMuster char(30), bezeichnung varchar(50), beschreibung varchar(255), gebaeude char(10), etage char(4), raum char(6), kzAbgang char(1), datumZugang char(8), datumAbgang char(8), menge double,        einheit char(3), freeitemsdata1 varchar(255), freeitemsdata2 varchar(255), freeitemsdata3 varchar(255), freeitemsdata4 varchar(255), freeitemsdata5 varchar(255), freeitemsdata6 varchar(255), grundabgang varchar(100), PRIMARY KEY (mandant,haushalt,abinummer,gangnr,nummer))",null);
            } else {
                // Identical to the Derby inventar_tmp except that menge is decimal(10,2), which
                // keeps two decimal places and at most 8 digits before the point (10 − 2).
                abstractSql.executeUpdate("CREATE TABLE inventar_tmp (mandant char(3) not null, haushalt char(4) not null, nummer char(30) not null, fremdschluessel varchar(50), haupttyp char(3), untertyp char(3), orgeinheit char(10), bereich char(4), invMuster char(30), bezeichnung varchar(50), beschreibung varchar(255), gebaeude char(10), etage char(4), raum char(6), kzAbgang char(1), datumZugang char(8), datumAbgang char(8), menge decimal(10,2), einheit char(3), suchfeld1 varchar(100), suchfeld2 varchar(100), suchfeld3 varchar(100), suchfeld4 varchar(100), suchfeld5 varchar(100), suchfeld6 varchar(100), freeitemsdata1 varchar(255), freeitemsdata2 varchar(255), freeitemsdata3 varchar(255), freeitemsdata4 varchar(255), freeitemsdata5 varchar(255), freeitemsdata6 varchar(255), grundabgang varchar(100), abinummer char(10), aapplid char(4), anlkey varchar(40), noaanlbu char(1), batchnum varchar(18) default '', iskoppelnummer char(1), PRIMARY KEY  (mandant,haushalt,nummer))",null);
                // As with inventar_tmp, the only difference from the Derby branch is menge as
                // decimal(10,2).
                abstractSql.executeUpdate("CREATE TABLE inventartmp_tmp (mandant char(3) not null, haushalt char(4) not null, abinummer char(10) not null, gangnr char(3) not null, nummer char(30) not null, haupttyp char(3), untertyp char(3), orgeinheit char(10), bereich char(4), invMuster char(30), bezeichnung varchar(50), beschreibung varchar(255), gebaeude char(10), etage char(4), raum char(6), kzAbgang char(1), datumZugang char(8), datumAbgang char(8), menge decimal(10,2), einheit char(3), freeitemsdata1 varchar(255), freeitemsdata2 varchar(255), freeitemsdata3 varchar(255), freeitemsdata4 varchar(255), freeitemsdata5 varchar(255), freeitemsdata6 varchar(255), grundabgang varchar(100), PRIMARY KEY (mandant,haushalt,abinummer,gangnr,nummer))",null);
            }
            // Created the same way for both database types, as is permissions_tmp below.
            abstractSql.executeUpdate("CREATE TABLE abibereich_tmp (mandant char(3) not null, haushalt char(4) not null, abinummer char(10) not null, bernummer varchar(10) not null, orgeinheit char(10), bereich char(4), gebaeude char(10), etage char(4), raum char(6), haupttyp char(3), untertyp char(3), PRIMARY KEY (mandant, haushalt, abinummer, bernummer))",null);
            // The permissions key is (userid, mandant, buckr). The ten columns oe01 to oe10 are
            // copied one by one like every other column.
            abstractSql.executeUpdate("CREATE TABLE permissions_tmp (userid char(8) not null, mandant char(3) not null, buckr char(4) not null, p_online int, p_offline int, p_anl int, p_config int, p_admin int, oe01 char(10), oe02 char(10), oe03 char(10), oe04 char(10), oe05 char(10), oe06 char(10), oe07 char(10), oe08 char(10), oe09 char(10), oe10 char(10), PRIMARY KEY (userid, mandant, buckr))",null);
            // Daten uebertragen
            abstractSql.executeUpdate("INSERT INTO bereich_tmp select mandant, haushalt ,orgeinheit,bereich, bezeichnung, fremdschluessel from bereich",null);
            // Each INSERT ... SELECT copies every row of its source table. The columns are matched
            // by position, so each select list must stay in the order of the target's CREATE
            // TABLE.
            abstractSql.executeUpdate("INSERT INTO orgeinheit_tmp select mandant, haushalt ,orgeinheit, bezeichnung, fremdschluessel from orgeinheit",null);
            // Every column is listed, so the default '' on batchnum is never applied here.
            // batchnum values, including null, are copied as they are.
            abstractSql.executeUpdate("INSERT INTO inventar_tmp select mandant,haushalt,nummer,fremdschluessel,haupttyp,untertyp,orgeinheit,bereich,invMuster,bezeichnung,beschreibung,gebaeude,etage,raum,kzAbgang,datumZugang,datumAbgang,menge,einheit,suchfeld1,suchfeld2,suchfeld3,suchfeld4,suchfeld5,suchfeld6,freeitemsdata1,freeitemsdata2,freeitemsdata3,freeitemsdata4,freeitemsdata5,freeitemsdata6,grundabgang,abinummer,aapplid,anlkey,noaanlbu,batchnum,iskoppelnummer from inventar",null);
            // Reads from inventartmp, a table of its own, not from a temporary copy made above.
            abstractSql.executeUpdate("INSERT INTO inventartmp_tmp select mandant,haushalt,abinummer,gangnr,nummer,haupttyp,untertyp,orgeinheit,bereich,invMuster,bezeichnung,beschreibung,gebaeude,etage,raum,kzAbgang,datumZugang,datumAbgang,menge,einheit,freeitemsdata1,freeitemsdata2,freeitemsdata3,freeitemsdata4,freeitemsdata5,freeitemsdata6,grundabgang from  inventartmp",null);
            // Copies the source column bernummer into the varchar(10) key column of the same name.
            abstractSql.executeUpdate("INSERT INTO abibereich_tmp select mandant,haushalt,abinummer,bernummer,orgeinheit,bereich,gebaeude,etage,raum,haupttyp,untertyp from abibereich",null);
            // This is the last copy. It must finish before the first DROP below, because after
            // that the _tmp tables hold the only remaining copy of the rows.
            abstractSql.executeUpdate("INSERT INTO permissions_tmp select userid,mandant,buckr,p_online,p_offline,p_anl,p_config,p_admin,oe01,oe02,oe03,oe04,oe05,oe06,oe07,oe08,oe09,oe10 from permissions",null);
            // Haupttabellen loeschen
            abstractSql.executeUpdate("DROP TABLE bereich",null);
            // Each table is dropped by its plain name. Its data now exists only in the matching
            // _tmp table until it is written back.
            abstractSql.executeUpdate("DROP TABLE orgeinheit",null);
            // inventar and inventartmp are dropped one after the other. Both are rebuilt later
            // with the menge type chosen again below.
            abstractSql.executeUpdate("DROP TABLE inventar",null);
            abstractSql.executeUpdate("DROP TABLE inventartmp",null);
            abstractSql.executeUpdate("DROP TABLE abibereich",null);
            // From here until the refill below, the six original table names do not exist.
            abstractSql.executeUpdate("DROP TABLE permissions",null);
            // Haupttabellen neu anlegen
            abstractSql.executeUpdate("CREATE TABLE bereich (mandant char(3) not null, haushalt char(4) not null, orgeinheit char(10) not null, bereich char(4) not null, bezeichnung varchar(30), fremdschluessel varchar(50), PRIMARY KEY  (mandant,haushalt,orgeinheit,bereich))",null);
            // Matches orgeinheit_tmp column for column, so the positional copy back lines up.
            abstractSql.executeUpdate("CREATE TABLE orgeinheit (mandant char(3) not null, haushalt char(4) not null, orgeinheit char(10) not null, bezeichnung char(30), fremdschluessel varchar(50), PRIMARY KEY (mandant,haushalt,orgeinheit))",null);
            // Checks the database type a second time. The choice must match the one made for the
            // _tmp tables, so the menge values go back into the same column type they were copied
            // into.
            if (abstractSql.getDataBaseType().equals("Derby")) {
                // Same definition as the Derby inventar_tmp, with menge as double.
                abstractSql.executeUpdate("CREATE TABLE inventar (mandant char(3) not null, haushalt char(4) not null, nummer char(30) not null, fremdschluessel varchar(50), haupttyp char(3), untertyp char(3), orgeinheit char(10), bereich char(4), invMuster char(30), bezeichnung varchar(50), beschreibung varchar(255), gebaeude char(10), etage char(4), raum char(6), kzAbgang char(1), datumZugang char(8), datumAbgang char(8), menge double, einheit char(3), suchfeld1 varchar(100), suchfeld2 varchar(100), suchfeld3 varchar(100), suchfeld4 varchar(100), suchfeld5 varchar(100), suchfeld6 varchar(100), freeitemsdata1 varchar(255), freeitemsdata2 varchar(255), freeitemsdata3 varchar(255), freeitemsdata4 varchar(255), freeitemsdata5 varchar(255), freeitemsdata6 varchar(255), grundabgang varchar(100), abinummer char(10), aapplid char(4), anlkey varchar(40), noaanlbu char(1), batchnum varchar(18) default '', iskoppelnummer char(1), PRIMARY KEY  (mandant,haushalt,nummer))",null);
                // Same definition as the Derby inventartmp_tmp.
                abstractSql.executeUpdate("CREATE TABLE inventartmp (mandant char(3) not null, haushalt char(4) not null, abinummer char(10) not null, gangnr char(3) not null, nummer char(30) not null, haupttyp char(3), untertyp char(3), orgeinheit char(10), bereich char(4), invMuster char(30), bezeichnung varchar(50), beschreibung varchar(255), gebaeude char(10), etage char(4), raum char(6), kzAbgang char(1), datumZugang char(8), datumAbgang char(8), menge double,        einheit char(3), freeitemsdata1 varchar(255), freeitemsdata2 varchar(255), freeitemsdata3 varchar(255), freeitemsdata4 varchar(255), freeitemsdata5 varchar(255), freeitemsdata6 varchar(255), grundabgang varchar(100), PRIMARY KEY (mandant,haushalt,abinummer,gangnr,nummer))",null);
            } else {
                // MSSql definition, with menge as decimal(10,2), the same as its _tmp copy.
                abstractSql.executeUpdate("CREATE TABLE inventar (mandant char(3) not null, haushalt char(4) not null, nummer char(30) not null, fremdschluessel varchar(50), haupttyp char(3), untertyp char(3), orgeinheit char(10), bereich char(4), invMuster char(30), bezeichnung varchar(50), beschreibung varchar(255), gebaeude char(10), etage char(4), raum char(6), kzAbgang char(1), datumZugang char(8), datumAbgang char(8), menge decimal(10,2), einheit char(3), suchfeld1 varchar(100), suchfeld2 varchar(100), suchfeld3 varchar(100), suchfeld4 varchar(100), suchfeld5 varchar(100), suchfeld6 varchar(100), freeitemsdata1 varchar(255), freeitemsdata2 varchar(255), freeitemsdata3 varchar(255), freeitemsdata4 varchar(255), freeitemsdata5 varchar(255), freeitemsdata6 varchar(255), grundabgang varchar(100), abinummer char(10), aapplid char(4), anlkey varchar(40), noaanlbu char(1), batchnum varchar(18) default '', iskoppelnummer char(1), PRIMARY KEY  (mandant,haushalt,nummer))",null);
                // MSSql definition of inventartmp, matching inventartmp_tmp.
                abstractSql.executeUpdate("CREATE TABLE inventartmp (mandant char(3) not null, haushalt char(4) not null, abinummer char(10) not null, gangnr char(3) not null, nummer char(30) not null, haupttyp char(3), untertyp char(3), orgeinheit char(10), bereich char(4), invMuster char(30), bezeichnung varchar(50), beschreibung varchar(255), gebaeude char(10), etage char(4), raum char(6), kzAbgang char(1), datumZugang char(8), datumAbgang char(8), menge decimal(10,2), einheit char(3), freeitemsdata1 varchar(255), freeitemsdata2 varchar(255), freeitemsdata3 varchar(255), freeitemsdata4 varchar(255), freeitemsdata5 varchar(255), freeitemsdata6 varchar(255), grundabgang varchar(100), PRIMARY KEY (mandant,haushalt,abinummer,gangnr,nummer))",null);
            }
            // abibereich is rebuilt with the same key (mandant, haushalt, abinummer, bernummer) as
            // before.
            abstractSql.executeUpdate("CREATE TABLE abibereich (mandant char(3) not null, haushalt char(4) not null, abinummer char(10) not null, bernummer varchar(10) not null, orgeinheit char(10), bereich char(4), gebaeude char(10), etage char(4), raum char(6), haupttyp char(3), untertyp char(3), PRIMARY KEY (mandant, haushalt, abinummer, bernummer))",null);
            // permissions is rebuilt with the same columns as permissions_tmp, so the copy back
            // maps column for column.
            abstractSql.executeUpdate("CREATE TABLE permissions (userid char(8) not null, mandant char(3) not null, buckr char(4) not null, p_online int, p_offline int, p_anl int, p_config int, p_admin int, oe01 char(10), oe02 char(10), oe03 char(10), oe04 char(10), oe05 char(10), oe06 char(10), oe07 char(10), oe08 char(10), oe09 char(10), oe10 char(10), PRIMARY KEY (userid, mandant, buckr))",null);
            // Daten zurueckschreiben
            abstractSql.executeUpdate("INSERT INTO bereich select mandant, haushalt ,orgeinheit,bereich, bezeichnung, fremdschluessel from bereich_tmp",null);
            // Because each rebuilt table has the same primary key as its copy, and the copy was
            // filled from rows that already satisfied that key, the refill does not produce
            // duplicate keys.
            abstractSql.executeUpdate("INSERT INTO orgeinheit select mandant, haushalt ,orgeinheit, bezeichnung, fremdschluessel from orgeinheit_tmp",null);
            // Writes back all 38 inventar columns in the order of the rebuilt table.
            abstractSql.executeUpdate("INSERT INTO inventar select mandant,haushalt,nummer,fremdschluessel,haupttyp,untertyp,orgeinheit,bereich,invMuster,bezeichnung,beschreibung,gebaeude,etage,raum,kzAbgang,datumZugang,datumAbgang,menge,einheit,suchfeld1,suchfeld2,suchfeld3,suchfeld4,suchfeld5,suchfeld6,freeitemsdata1,freeitemsdata2,freeitemsdata3,freeitemsdata4,freeitemsdata5,freeitemsdata6,grundabgang,abinummer,aapplid,anlkey,noaanlbu,batchnum,iskoppelnummer from inventar_tmp",null);
            // Writes back all 27 inventartmp columns from inventartmp_tmp.
            abstractSql.executeUpdate("INSERT INTO inventartmp select mandant,haushalt,abinummer,gangnr,nummer,haupttyp,untertyp,orgeinheit,bereich,invMuster,bezeichnung,beschreibung,gebaeude,etage,raum,kzAbgang,datumZugang,datumAbgang,menge,einheit,freeitemsdata1,freeitemsdata2,freeitemsdata3,freeitemsdata4,freeitemsdata5,freeitemsdata6,grundabgang from  inventartmp_tmp",null);
            // Writes back the abibereich rows.
            abstractSql.executeUpdate("INSERT INTO abibereich select mandant,haushalt,abinummer,bernummer,orgeinheit,bereich,gebaeude,etage,raum,haupttyp,untertyp from abibereich_tmp",null);
            // This is the last write-back. The temporary tables may only be dropped after it has
            // finished.
            abstractSql.executeUpdate("INSERT INTO permissions select userid,mandant,buckr,p_online,p_offline,p_anl,p_config,p_admin,oe01,oe02,oe03,oe04,oe05,oe06,oe07,oe08,oe09,oe10 from permissions_tmp",null);
            // Temporaere Tabellen loeschen
            abstractSql.executeUpdate("DROP TABLE bereich_tmp",null);
            // Each _tmp table is dropped only after its rows have been written back. Once all six
            // are dropped, the schema has the same table names it had before the call.
            abstractSql.executeUpdate("DROP TABLE orgeinheit_tmp",null);
            // Drops the inventar copy.
            abstractSql.executeUpdate("DROP TABLE inventar_tmp",null);
            // Drops the inventartmp copy.
            abstractSql.executeUpdate("DROP TABLE inventartmp_tmp",null);
            // Drops the abibereich copy.
            abstractSql.executeUpdate("DROP TABLE abibereich_tmp",null);
            // Drops the last temporary table.
            abstractSql.executeUpdate("DROP TABLE permissions_tmp",null);
        } catch (Exception e) {
            // Logs the exception through the shared B2Protocol instance before it leaves this
            // method.
            B2Protocol.getInstance().printError(e);
            // Rethrows the same exception, so the caller still sees the failure after it has been
            // logged.
            throw e;
        }
    }
}
