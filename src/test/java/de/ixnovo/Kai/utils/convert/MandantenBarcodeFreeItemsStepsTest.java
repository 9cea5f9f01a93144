/*
 * Runs two steps on one database: ConvertMandantenBarcode on the barcode layout of each mandanten
 * row, and ConvertFreeItems, which gathers the pieces in freeitemsdata into the two freeitemsdata
 * columns of inventar. The checks decompress the stored value with B2Utils, so they depend on the
 * compressed text being split across both columns in order.
 */
package de.ixnovo.Kai.utils.convert;

import static de.ixnovo.Kai.server.KaiTestDb.insert;
import static de.ixnovo.Kai.utils.convert.ConvertDb.rows;
import static de.ixnovo.Kai.utils.convert.ConvertDb.run;
import static de.ixnovo.Kai.utils.convert.ConvertDb.upgrade;
import static org.junit.Assert.assertEquals;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.halloServer.AbstractSql;

import java.util.List;

import org.junit.Test;

/**
 * ConvertMandantenBarcode (Barcode-Layouts Datei/Zebra mit @, Etikettenbeschreibung Standard) und
 * ConvertFreeItems (Tabelle freeitemsdata -> inventar.freeitemsdata1/2, komprimiert).
 */
public class MandantenBarcodeFreeItemsStepsTest {

    @Test
    public void barcodeLayoutsUndFreifelddaten() throws Exception {
        AbstractSql sql = ConvertDb.old(
                "create table mandanten (mandant char(3), haushalt char(4), barcodelayout char(20), etibesch char(20))",
                "create table inventar (mandant char(3), haushalt char(4), nummer char(30), freeitemsdata1 varchar(255), freeitemsdata2 varchar(255))",
                "create table freeitemsdata (mandant char(3), haushalt char(4), nummer char(30), lfdnr int, freeitems varchar(255))");
        insert(sql, "mandanten", "mandant, haushalt, barcodelayout", "001", "0000", "Datei");
        insert(sql, "mandanten", "mandant, haushalt, barcodelayout", "001", "0001", "Zebra");
        // A null layout is expected to come out as empty text in both barcodelayout and etibesch.
        insert(sql, "mandanten", "mandant, haushalt, barcodelayout", "001", "0002", null);
        insert(sql, "inventar", "mandant, haushalt, nummer", "001", "0000", "N1");
        insert(sql, "inventar", "mandant, haushalt, nummer", "001", "0000", "N2");
        // The pieces are inserted out of lfdnr order, so the joined text is correct only if the
        // step orders them by lfdnr.
        insert(sql, "freeitemsdata", "mandant, haushalt, nummer, lfdnr, freeitems", "001", "0000", "N1", 2, "<F2>b</F2></freeitems>");
        insert(sql, "freeitemsdata", "mandant, haushalt, nummer, lfdnr, freeitems", "001", "0000", "N1", 1, "<freeitems><F1>a</F1>");
        // An empty freeitems element is expected to leave both inventar columns null.
        insert(sql, "freeitemsdata", "mandant, haushalt, nummer, lfdnr, freeitems", "001", "0000", "N2", 1, "<freeitems></freeitems>");

        upgrade(sql, run("ConvertMandantenBarcode", "ConvertFreeItems"));

        assertEquals(List.of("0000|@Datei|Standard", "0001|@Zebra|Standard", "0002||"),
                rows(sql, "select haushalt, barcodelayout, etibesch from mandanten order by haushalt"));
        List<String> data = rows(sql, "select freeitemsdata1, freeitemsdata2 from inventar where nummer='N1'");
        // The limit -1 keeps an empty trailing part, so parts[1] exists even when the compressed
        // text fits into the first column.
        String[] parts = data.get(0).split("\\|", -1);
        // Joining both parts gives back the compressed text; after decompression the outer
        // freeitems tags are expected to be gone.
        assertEquals("<F1>a</F1><F2>b</F2>", B2Utils.decompress(parts[0] + parts[1]));
        assertEquals(List.of("null|null"), rows(sql, "select freeitemsdata1, freeitemsdata2 from inventar where nummer='N2'"));
    }
}
