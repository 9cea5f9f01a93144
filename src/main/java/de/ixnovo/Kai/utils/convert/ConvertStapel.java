/*
 * Rebuilds the stapel table so that a new one-character column modus becomes part of its primary
 * key. The rows are copied out to stapel_tmp and back. The steps depend on their order. First
 * modus is added and filled, then stapel_tmp is created with the new key and filled. After that
 * the old table is dropped, stapel is recreated, the rows are copied back, and stapel_tmp is
 * dropped. On Oracle, character columns use CHAR length semantics. On DB2, the index stapel_idx is
 * also dropped and recreated.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

import java.sql.SQLException;

/**
 * Konvertiert die 'stapel'-Table: ergänzt die Spalte 'modus' und nimmt sie
 * in den Primärschlüssel auf.
 */
public class ConvertStapel {

    /**
     * The database type is compared case-insensitively, so "Oracle" or "db2" also match. Only the
     * DB2 index drop has its own error handling.
     */
    public static void execute(AbstractSql sql) {

        // 1) Spalte 'modus' ergänzen
        if (sql.getDataBaseType().equalsIgnoreCase("ORACLE"))
            sql.executeUpdate("ALTER TABLE stapel add modus char(1 CHAR)", null);
        else
            sql.executeUpdate("ALTER TABLE stapel add modus char(1)", null);

        // 2) Spalte 'modus' vorbelegen
        sql.executeUpdate("update stapel set modus=' '", null);

        // 3) TMP-Tabelle erzeugen und Daten übertragen
        if (sql.getDataBaseType().equalsIgnoreCase("ORACLE"))
            sql.executeUpdate("CREATE TABLE stapel_tmp (mandant char(3 CHAR) not null, " +
                    "haushalt char(4 CHAR) not null, userid char(8 CHAR) not null, modus char(1 CHAR) not null, " +
                    "nummer char(30 CHAR) not null, PRIMARY KEY (mandant,haushalt,userid,modus,nummer))", null);
        else
            sql.executeUpdate("CREATE TABLE stapel_tmp (mandant char(3) not null, " +
                    "haushalt char(4) not null, userid char(8) not null, modus char(1) not null, " +
                    "nummer char(30) not null, PRIMARY KEY (mandant,haushalt,userid,modus,nummer))", null);
        sql.executeUpdate("INSERT INTO stapel_tmp(mandant, haushalt, userid, " +
                "modus, nummer)  select mandant, haushalt, userid, modus, nummer from stapel", null);

        // 4) Index löschen
        if (sql.getDataBaseType().equalsIgnoreCase("DB2")) {
            // A failing drop of stapel_idx does not stop the conversion. The old table is still
            // dropped and rebuilt.
            try {
                // Only an SQLException is swallowed and logged; any other exception is rethrown
                // unchanged.
                sql.executeUpdate("DROP INDEX stapel_idx", null);
            } catch (Exception e) {
                // nur SQL-Fehler werden protokolliert, alle anderen weitergereicht
                if (!(e instanceof SQLException))
                    throw e;
                B2Protocol.getInstance().severe(e.getMessage());
            }
        }

        // 5) alte Tabelle löschen
        sql.executeUpdate("DROP TABLE stapel", null);

        // 6) neue Tabelle mit modus erzeugen
        if (sql.getDataBaseType().equalsIgnoreCase("ORACLE"))
            sql.executeUpdate("CREATE TABLE stapel (mandant char(3 CHAR) not null, " +
                    "haushalt char(4 CHAR) not null, userid char(8 CHAR) not null, modus char(1 CHAR) not null, " +
                    "nummer char(30 CHAR) not null, PRIMARY KEY (mandant,haushalt,userid,modus,nummer))", null);
        else
            sql.executeUpdate("CREATE TABLE stapel (mandant char(3) not null, " +
                    "haushalt char(4) not null, userid char(8) not null, modus char(1) not null, " +
                    "nummer char(30) not null, PRIMARY KEY (mandant,haushalt,userid,modus,nummer))", null);

        // 7) Index erstellen
        if (sql.getDataBaseType().equalsIgnoreCase("DB2")) {
            // On DB2 an explicit unique index is created over the same five columns as the primary
            // key.
            sql.executeUpdate("CREATE UNIQUE INDEX stapel_idx ON stapel (mandant,haushalt,userid,modus,nummer)", null);
        }

        // 8) Daten wiederherstellen
        sql.executeUpdate("INSERT INTO stapel(mandant, haushalt, userid, " +
                "modus, nummer) select mandant, haushalt, userid, modus, nummer from stapel_tmp", null);

        // 9) TMP-Table löschen
        sql.executeUpdate("DROP TABLE stapel_tmp", null);
    }
}
