/*
 * Tests two groups of steps on the older inventar shape, each on its own database from
 * ConvertDb.old. suchfelder checks that the search fields move from inventar into the table
 * suchfelder and that the refnameN columns of suchfelddef turn into freeitemsdef.suchfeldnr.
 * inventarAnlbu checks that the combined asset keys aanlkey and panlkey are split into
 * application, asset and sub-number columns. Each test fills only the columns its steps read and
 * compares whole rows afterwards.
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
 * Schritte auf der alten Form von inventar (suchfeld1..6 in inventar, Anlagenschlüssel aanlkey/panlkey)
 * und suchfelddef.
 */
public class InventarLegacyStepsTest {

    /**
     * ConvertSuchfeldTable (inventar.suchfeld1..12 -> suchfelder), ConvertSuchfeldDef (-> freeitemsdef.suchfeldnr).
     * Der Schritt davor, ConvertSuchfelder, läuft auf Derby nicht: SUBSTR(suchfeld, 1, 50) eines kürzeren Werts ist dort ein Fehler (22011).
     */
    @Test
    public void suchfelder() throws Exception {
        // suchfelder already exists with a primary key on mandant and nummer, so the step fills an
        // existing table.
        AbstractSql sql = ConvertDb.old(
                "create table inventar (mandant varchar(3), haushalt varchar(4), nummer varchar(30), suchfeld1 varchar(50), suchfeld2 varchar(50), suchfeld3 varchar(50), suchfeld4 varchar(50), suchfeld5 varchar(50), suchfeld6 varchar(50), "
                        + "suchfeld7 varchar(50), suchfeld8 varchar(50), suchfeld9 varchar(50), suchfeld10 varchar(50), suchfeld11 varchar(50), suchfeld12 varchar(50))",
                "create table suchfelder (mandant varchar(3), nummer varchar(30), suchfeld1 varchar(50), suchfeld2 varchar(50), suchfeld3 varchar(50), suchfeld4 varchar(50), suchfeld5 varchar(50), suchfeld6 varchar(50), "
                        + "suchfeld7 varchar(50), suchfeld8 varchar(50), suchfeld9 varchar(50), suchfeld10 varchar(50), suchfeld11 varchar(50), suchfeld12 varchar(50), PRIMARY KEY (mandant, nummer))",
                "create table suchfelddef (mandant varchar(3), haushalt varchar(4), haupttyp varchar(3), untertyp varchar(3), refname1 varchar(8), refname2 varchar(8), refname3 varchar(8), refname4 varchar(8), refname5 varchar(8), refname6 varchar(8))",
                "create table freeitemsdef (mandant varchar(3), haushalt varchar(4), haupttyp varchar(3), untertyp varchar(3), name varchar(8), suchfeldnr int)");
        insert(sql, "inventar", "mandant, haushalt, nummer, suchfeld1, suchfeld12", "001", "0000", "N1", "rot", "Holz");
        // A number that starts with 98 counts as a template number, and no suchfelder row is
        // expected for it.
        insert(sql, "inventar", "mandant, haushalt, nummer, suchfeld1", "001", "0000", "9800000001", "Muster");
        // FARBE sits in refname1 and STOFF in refname3, with refname2 left null, so the expected
        // suchfeldnr is the position of the refname column: 1 and 3.
        insert(sql, "suchfelddef", "mandant, haushalt, haupttyp, untertyp, refname1, refname3", "001", "0000", "A", "B", "FARBE", "STOFF");
        insert(sql, "freeitemsdef", "mandant, haushalt, haupttyp, untertyp, name", "001", "0000", "A", "B", "FARBE");
        insert(sql, "freeitemsdef", "mandant, haushalt, haupttyp, untertyp, name", "001", "0000", "A", "B", "STOFF");
        // GROESSE appears in no refname column, so its suchfeldnr is expected to stay null.
        insert(sql, "freeitemsdef", "mandant, haushalt, haupttyp, untertyp, name", "001", "0000", "A", "B", "GROESSE");

        // ConvertSuchfeldTable runs before ConvertSuchfeldDef, in the order listed.
        upgrade(sql, run("ConvertSuchfeldTable", "ConvertSuchfeldDef"));

        // Musternummern (98...) kommen nicht in die Tabelle suchfelder
        assertEquals(List.of("001|N1|rot|Holz"), rows(sql, "select mandant, nummer, suchfeld1, suchfeld12 from suchfelder"));
        assertEquals(List.of("FARBE|1", "GROESSE|null", "STOFF|3"), rows(sql, "select name, suchfeldnr from freeitemsdef order by name"));
    }

    /** ConvertInventarAnlbu: aanlkey/panlkey -> Anwendung, Anlage, Unternummer */
    @Test
    public void inventarAnlbu() throws Exception {
        // Only the key and split columns exist; the split columns start out null.
        AbstractSql sql = ConvertDb.old(
                "create table inventar (mandant varchar(3), haushalt varchar(4), nummer varchar(30), aanlkey varchar(32), panlkey varchar(32), aapplid varchar(4), aanlbu01 varchar(12), aanlbu02 varchar(5), noaanlbu varchar(1), "
                        + "papplid varchar(4), panlbu01 varchar(12), panlbu02 varchar(5), nopanlbu varchar(1))");
        // For N1, "kirp000012345678  001" is expected to yield application kirp, asset
        // 000012345678 and sub-number 001; the empty panlkey gives empty strings, not null.
        insert(sql, "inventar", "mandant, haushalt, nummer, aanlkey, panlkey", "001", "0000", "N1", "kirp000012345678  001", "");
        // "sap 4711" is expected to give sap and 4711 with an empty sub-number, and panlkey
        // "vmto000000000042" to give vmto and 000000000042.
        insert(sql, "inventar", "mandant, haushalt, nummer, aanlkey, panlkey", "001", "0000", "N2", "sap 4711", "vmto000000000042");
        // With both keys empty every split column is expected to stay null, unlike N1, whose empty
        // panlkey gives empty strings.
        insert(sql, "inventar", "mandant, haushalt, nummer, aanlkey, panlkey", "001", "0000", "N3", "", "");

        upgrade(sql, run("ConvertInventarAnlbu"));

        // Rows are sorted by nummer, and a null value appears as "null" in the expected strings.
        assertEquals(List.of("N1|kirp|000012345678|001|||", "N2|sap|4711||vmto|000000000042|", "N3|null|null|null|null|null|null"),
                rows(sql, "select nummer, aapplid, aanlbu01, aanlbu02, papplid, panlbu01, panlbu02 from inventar order by nummer"));
    }
}
