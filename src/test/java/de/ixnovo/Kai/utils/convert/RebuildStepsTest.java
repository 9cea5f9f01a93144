/*
 * Builds a Derby database with the old forms of stapel, zaehlliste, connections and ergebnisliste,
 * fills a few rows, and runs four conversion steps on it in one upgrade call. It then checks the
 * shape of the rebuilt tables and the rows carried over. Results are read through rows, whose
 * expected strings join a row's columns with "|" and show SQL null as "null". The steps are named
 * by string and passed to run in the order they are applied.
 */
package de.ixnovo.Kai.utils.convert;

import static de.ixnovo.Kai.server.KaiTestDb.insert;
import static de.ixnovo.Kai.utils.convert.ConvertDb.rows;
import static de.ixnovo.Kai.utils.convert.ConvertDb.run;
import static de.ixnovo.Kai.utils.convert.ConvertDb.upgrade;
import static org.junit.Assert.assertEquals;

import de.ixnovo.halloServer.AbstractSql;

import java.util.List;

import org.junit.Test;

/**
 * Schritte, die eine Tabelle in neuer Form wieder aufbauen und ihre Zeilen übernehmen (Derby).
 */
public class RebuildStepsTest {

    @Test
    public void stapelZaehllisteConnectionsErgebnisliste() throws Exception {
        // In these old forms the stapel key lacks modus, connections has no haushalt, and
        // ergebnisliste still carries chkstandort and chkmenge; these are the shapes the steps
        // must replace.
        AbstractSql sql = ConvertDb.old(
                "create table stapel (mandant char(3) not null, haushalt char(4) not null, userid char(8) not null, nummer char(30) not null, PRIMARY KEY (mandant, haushalt, userid, nummer))",
                "create table zaehlliste (mandant char(3) not null, haushalt char(4) not null, abinummer char(10) not null, gangnr char(3) not null, nummer char(30) not null, bemerkung1 varchar(100), PRIMARY KEY (mandant, haushalt, abinummer, gangnr, nummer))",
                "create table connections (mandant char(3), name char(8), bezeichnung varchar(50), applid char(4), type char(8), url varchar(255), port int, timeout int, configparams1 varchar(255), configparams2 varchar(255), configparams3 varchar(255), configparams4 varchar(255), PRIMARY KEY (mandant, name))",
                "CREATE TABLE ergebnisliste (mandant char(3) not null, haushalt char(4) not null, abinummer char(10) not null, nummer char(30) not null, gangnr char(3) not null, bezeichnung varchar(50), gebaeude char(10), etage char(4), raum char(6), menge double, einheit char(3), userid char(8), zeitstempel char(18), zaehlbemerkung1 varchar(100), zaehlbemerkung2 varchar(100), raumbemerkung varchar(100), neu char(1), chkstandort char(1), chkmenge char(1), chkfertig char(1), chkabgang char(1), chkignore char(1), PRIMARY KEY (mandant, haushalt, abinummer, nummer, gangnr))");
        insert(sql, "stapel", "mandant, haushalt, userid, nummer", "001", "0000", "ANNA", "N1");
        // Sixty characters exceed the fifty that the shrink step keeps, so the truncation shows in
        // zaehlliste.bemerkung1 and in ergebnisliste.zaehlbemerkung1.
        String lang = "b".repeat(60);
        insert(sql, "zaehlliste", "mandant, haushalt, abinummer, gangnr, nummer, bemerkung1", "001", "0000", "I1", "001", "N1", lang);
        insert(sql, "connections", "mandant, name, url, configparams1", "001", "ANLBU", "http://x/server", "p=1");
        // Row N1 marks chkstandort and chkmenge, and row N2 marks chkabgang and chkignore. The
        // expected result gives both rows chkauswahl X, and only N2 ends with chkabgang A.
        insert(sql, "ergebnisliste", "mandant, haushalt, abinummer, nummer, gangnr, menge, zaehlbemerkung1, chkstandort, chkmenge, chkabgang, chkignore",
                "001", "0000", "I1", "N1", "001", 2.0, lang, "X", "X", " ", " ");
        insert(sql, "ergebnisliste", "mandant, haushalt, abinummer, nummer, gangnr, menge, zaehlbemerkung1, chkstandort, chkmenge, chkabgang, chkignore",
                "001", "0000", "I1", "N2", "001", 1.0, null, " ", " ", "X", "X");

        upgrade(sql, run("ConvertStapel", "ShrinkZaehlBemerkung", "ConvertConnections", "ConvertErgebnisListe"));

        // stapel: Spalte modus im Primärschlüssel
        assertEquals(List.of("ANNA|N1|"), rows(sql, "select userid, nummer, modus from stapel"));
        // A second N1 row for ANNA that differs only in modus Z can be inserted only if modus is
        // part of the key; a duplicate key would throw and fail the test.
        sql.executeUpdate("insert into stapel (mandant, haushalt, userid, modus, nummer) values ('001', '0000', 'ANNA', 'Z', 'N1')", (Object[]) null);
        // zaehlliste.bemerkung1 auf 50 Zeichen gekürzt
        assertEquals(List.of("b".repeat(50)), rows(sql, "select bemerkung1 from zaehlliste"));
        // connections: Haushalt 0000 im Schlüssel
        assertEquals(List.of("001|0000|ANLBU|http://x/server|p=1"), rows(sql, "select mandant, haushalt, name, url, configparams1 from connections"));
        // ergebnisliste: chkauswahl aus chkstandort, Abgang als A; chkstandort/chkmenge entfallen
        assertEquals(List.of("N1|" + "b".repeat(50) + "||X|null", "N2|null|A|X|null"),
                rows(sql, "select nummer, zaehlbemerkung1, chkabgang, chkauswahl, origbuckr from ergebnisliste order by nummer"));
        // Derby's catalog stores unquoted names in upper case, so an empty result proves both
        // dropped columns are gone from ERGEBNISLISTE.
        assertEquals(List.of(), rows(sql, "select c.columnname from sys.syscolumns c join sys.systables t on c.referenceid=t.tableid where t.tablename='ERGEBNISLISTE' and c.columnname in ('CHKSTANDORT', 'CHKMENGE')"));
    }
}
