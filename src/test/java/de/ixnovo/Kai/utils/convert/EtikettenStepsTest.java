/*
 * Runs the label conversions on one database in three upgrade calls and checks after each stage
 * that the data of the earlier stage survives. After ConvertEtiketten and ConvertEtiketten2 it
 * records the layout names and the number of positions. The middle stage moves etipos aside,
 * creates etityp, etilay and etipos from the create lines of /db/create.sql and runs
 * ConvertEtiketten3, which must keep both. The last stage runs steps 4 to 7 and checks some of
 * their specific results.
 */
package de.ixnovo.Kai.utils.convert;

import static de.ixnovo.Kai.server.KaiTestDb.insert;
import static de.ixnovo.Kai.utils.convert.ConvertDb.rows;
import static de.ixnovo.Kai.utils.convert.ConvertDb.run;
import static de.ixnovo.Kai.utils.convert.ConvertDb.upgrade;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.ixnovo.halloServer.AbstractSql;

import java.util.List;

import org.junit.Test;

/**
 * Die Etiketten-Schritte nacheinander: altes Modell (paplayout, etibesch, etipos je paplayout/etibesch)
 * mit ConvertEtiketten/2, Umbau auf etityp/etilay/etipos mit ConvertEtiketten3, dann 4 bis 7.
 */
public class EtikettenStepsTest {

    @Test
    public void etikettenVomAltenZumNeuenModell() throws Exception {
        AbstractSql sql = ConvertDb.old(
                "create table mandanten (mandant varchar(3), haushalt varchar(4))",
                "create table paplayout (mandant varchar(3) not null, haushalt varchar(4) not null, paplayout varchar(20) not null, bezeichnung varchar(30), papierbreite int, papierhoehe int, papierausrichtung varchar(1), "
                        + "papierrandoben int, papierrandunten int, papierrandlinks int, papierrandrechts int, anzahlspalten int, anzahlzeilen int, etikettenzeilenabstand int, etikettenspaltenabstand int, veraenderbar int, "
                        + "PRIMARY KEY (mandant, haushalt, paplayout))",
                "create table etibesch (mandant varchar(3) not null, haushalt varchar(4) not null, paplayout varchar(20) not null, etibesch varchar(20) not null, bezeichnung varchar(30), invetikett int, raumetikett int, veraenderbar int, "
                        + "PRIMARY KEY (mandant, haushalt, paplayout, etibesch))",
                "create table etipos (mandant varchar(3) not null, haushalt varchar(4) not null, paplayout varchar(20) not null, etibesch varchar(20) not null, xpos int not null, ypos int not null, breite int, ausrichtung int, "
                        + "schrift varchar(30), groesse int, fett int, kursiv int, unterstrichen int, formel varchar(255), PRIMARY KEY (mandant, haushalt, paplayout, etibesch, xpos, ypos))");
        // Two rows for mandant 001, one with a haushalt of four blanks and one with 0000.
        insert(sql, "mandanten", "mandant, haushalt", "001", "    ");
        insert(sql, "mandanten", "mandant, haushalt", "001", "0000");

        upgrade(sql, run("ConvertEtiketten", "ConvertEtiketten2"));
        // Kept for comparison after ConvertEtiketten3, which has to carry every layout name over
        // as an etityp.
        List<String> layouts = rows(sql, "select distinct paplayout from paplayout order by paplayout");
        // Besides @Datei and @Zebra at least one further layout has to exist, hence size() > 2.
        assertTrue(layouts.toString(), layouts.contains("@Datei") && layouts.contains("@Zebra") && layouts.size() > 2);
        // Only the count is kept, so the rebuild must neither lose nor duplicate positions.
        int positions = rows(sql, "select formel from etipos").size();
        assertTrue(positions > 0);
        // L6105-20 lists RAUMBARCODE after INVENTARBARCODE, so its labels serve rooms too
        assertEquals(List.of("Standard|1|1", "ohne Barcode|1|1"),
                rows(sql, "select etibesch, invetikett, raumetikett from etibesch where paplayout='Zweckform L6105-20' order by etibesch"));

        // Renaming to etipos_tmp keeps the old positions readable once the new etipos table
        // exists; the old tables are dropped only after ConvertEtiketten3 has run.
        upgrade(sql, "RENAME TABLE etipos TO etipos_tmp",
                MandantenBenutzerStepsTest.createLine("etityp"), MandantenBenutzerStepsTest.createLine("etilay"), MandantenBenutzerStepsTest.createLine("etipos"),
                "RUN de.ixnovo.Kai.utils.convert.ConvertEtiketten3",
                "DROP TABLE etipos_tmp", "DROP TABLE etibesch", "DROP TABLE paplayout");
        // The distinct etityp values, sorted the same way, must equal the layout list recorded
        // before.
        assertEquals(layouts, rows(sql, "select distinct etityp from etityp order by etityp"));
        assertEquals(positions, rows(sql, "select formel from etipos").size());

        upgrade(sql, run("ConvertEtiketten4", "ConvertEtiketten5", "ConvertEtiketten6", "ConvertEtiketten7"));
        // 4/5: Standardpositionen der Layouts "Standard" und "ohne Barcode" neu geschrieben
        assertEquals(List.of("Standard|4", "ohne Barcode|3"),
                rows(sql, "select etilay, count(*) from etipos where etityp='Zweckform 3666' group by etilay order by etilay"));
        // @Hotfolder is expected to have exactly one layout, Standard, described as Hotfolder.
        assertEquals(List.of("@Hotfolder|Standard|Hotfolder"), rows(sql, "select etityp, etilay, bezeichnung from etilay where etityp='@Hotfolder'"));
        // The Standard layout of @Datei has to contain a position whose formula is exactly
        // @BARCODE.
        assertEquals(List.of("@BARCODE"), rows(sql, "select formel from etipos where etityp='@Datei' and etilay='Standard' and formel='@BARCODE'"));
    }
}
