/*
 * Runs the ConvertAnlKey step on a version-1 database that holds the old forms of three tables,
 * then checks the asset keys written to inventar and the tableau names written to mandanten.
 * ConvertDb.old creates the tables, the inserts seed three areas and three inventory rows, and
 * upgrade runs the step as the next database version.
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
 * ConvertAnlKey: Anlagenschlüssel aus Anwendung, Anlagenkreis des Buchungskreises und
 * aanlbu01/02; Tableau-Namen je Anwendung in mandanten. (Die Tableau-Definitionen
 * /anlbu/&lt;anwendung&gt;/&lt;modus&gt;.xml liegen nicht im Projekt; ohne sie legt der Schritt keine
 * Tableaus an und setzt nur die Schlüssel und Namen.)
 */
public class AnlKeyStepTest {

    @Test
    public void anlagenschluessel() throws Exception {
        // Each table has only the columns that the step reads or writes.
        AbstractSql sql = ConvertDb.old(
                "create table mandanten (mandant char(3), haushalt char(4), albmanhh varchar(20), anlbu varchar(4), dialogtab varchar(8), exporttab varchar(8))",
                "create table freeitemsdef (mandant char(3), haushalt char(4), haupttyp char(3), untertyp char(3), name char(8))",
                "create table inventar (mandant char(3), haushalt char(4), nummer char(30), aapplid char(4), aanlbu01 char(20), aanlbu02 char(20), anlkey varchar(40))");
        insert(sql, "mandanten", "mandant, haushalt, albmanhh, anlbu", "001", "0001", "001002", "kirp");
        insert(sql, "mandanten", "mandant, haushalt, albmanhh, anlbu", "001", "0002", "1000", "sapa");
        insert(sql, "mandanten", "mandant, haushalt, albmanhh, anlbu", "001", "0003", "A01", "ankm");
        insert(sql, "inventar", "mandant, haushalt, nummer, aapplid, aanlbu01, aanlbu02", "001", "0001", "N1", "kirp", "12345", "7");
        insert(sql, "inventar", "mandant, haushalt, nummer, aapplid, aanlbu01, aanlbu02", "001", "0002", "N2", "sapa", "4711", "0001");
        // This row has a blank application and empty key parts.
        insert(sql, "inventar", "mandant, haushalt, nummer, aapplid, aanlbu01, aanlbu02", "001", "0002", "N3", "    ", "", "");

        upgrade(sql, run("ConvertAnlKey"));

        // The kirp key is albmanhh, then aanlbu01 padded to twelve characters, then aanlbu02. For
        // sapa, 1000 is padded to seven characters and followed directly by 4711 and 0001. N3
        // keeps a null key, and its blank aapplid reads as empty because rows trims trailing
        // blanks.
        assertEquals(List.of("N1|kirp|001002" + "12345       " + "7", "N2|sapa|1000   47110001", "N3||null"),
                rows(sql, "select nummer, aapplid, anlkey from inventar order by nummer"));
        // Names are the upper-cased application plus DLG or EXP. Area 0003 (ankm) gets only an
        // export name, ANLKEXP, and its dialogtab stays null.
        assertEquals(List.of("0001|KIRPDLG|KIRPEXP", "0002|SAPADLG|SAPAEXP", "0003|null|ANLKEXP"), rows(sql, "select haushalt, dialogtab, exporttab from mandanten order by haushalt"));
    }
}
