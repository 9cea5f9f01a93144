/*
 * For every distinct mandant in the mandanten table, rebuilds the etipos rows of the layouts
 * "Standard" and "ohne Barcode" for a fixed set of label sheet types, always under household
 * "0000". The static etitypes table drives the work. For each mandant and each label type, execute
 * first computes one field width with getEtikettenBreite and deletes the old rows of both layouts.
 * It then inserts three Standard rows and two ohne Barcode rows whose y positions are offsets from
 * one table value. All SQL goes through the passed AbstractSql, and the mandant result set is
 * closed at the end.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.halloServer.AbstractSql;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Legt je Mandant die Etikettenpositionen der Layouts "Standard" und "ohne Barcode" neu an.
 */
public class ConvertEtiketten4 {

    /**
     * Each row describes one label type, and execute reads only indices 0 (type key), 2, 4, 8, 9
     * and 14 (width inputs), 10 (base y), 11 (x position) and 12 (compared with 99). Other entries
     * are not read here, so rows may differ in length. Values are converted through their string
     * form, so every read entry must be numeric or a NumberFormatException ends the run.
     */
    private static Object[][] etitypes = new Object[][]{
            {"Zweckform L4778-20", "Etiketten Zweckform L4778-20", 4, 12, 2100, 2970, 214, 215, 100, 100, 42, 0, 99, 1, 26, 0, true, -1, 0, 4},
            {"Zweckform L4776-20", "Etiketten Zweckform L4776-20", 2, 6, 2100, 2970, 214, 214, 95, 95, 140, 0, 99, 1, 0, 0, true, -1, 0, 3},
            {"Zweckform L6009", "Etiketten Zweckform L6009", 4, 12, 2100, 2970, 214, 215, 100, 100, 42, 0, 99, 1, 26, 0, true, -1, 0, 4},
            {"Zweckform L6140", "Etiketten Zweckform L6140", 4, 10, 2100, 2970, 214, 215, 110, 95, 60, 0, 99, 1, 26, 0, true, -1, 0, 4},
            {"Zweckform L6145", "Etiketten Zweckform L6145", 4, 10, 2100, 2970, 214, 215, 110, 95, 60, 0, 99, 1, 26, 0, true, -1, 0, 4},
            {"Zweckform L6105-20", "Etiketten Zweckform L6105-20", 3, 9, 2100, 2970, 150, 170, 70, 70, 90, 0, 99, 1, 20, 0, true, -1, 0, 4, 3},
            {"Zweckform 3666", "Etiketten Zweckform 3666", 5, 13, 2100, 2970, 110, 100, 110, 100, 42, 0, 99, 1, 1, 0, true, -1, 0, 4},
            {"Brewes LD 5221SF", "Etiketten Brewes LD 5221SF", 4, 14, 2100, 2970, 7, 7, 4, 4, 32, 1, 99, 1, 2, 1, true, 480, 0, 4},
            {"Brother TZ-S251", "Etiketten TZ-S251 für Brother", 1, 1, 500, 240, 0, 7, 19, 20, 62, 0, 100, 0, 0, 0, true, -1, 0, 4}
    };

    /**
     * Splits the usable paper width evenly among the columns: width minus both margins minus
     * (columns − 1) gaps, divided by the column count, kept to two decimals with half-down
     * rounding. For the first row: 2100 − 100 − 100 − 3·26 = 1822, and 1822 / 4 = 455.50. For the
     * Brother row: 500 − 19 − 20 − 0 = 461.00. A column count of zero makes the divide throw
     * ArithmeticException.
     */
    private static BigDecimal getEtikettenBreite(BigDecimal papierBreite, BigDecimal linkerRand, BigDecimal rechterRand, BigDecimal spaltenAnzahl, BigDecimal spaltenAbstand) {
        return papierBreite
                .subtract(linkerRand)
                .subtract(rechterRand)
                .subtract(spaltenAnzahl.subtract(new BigDecimal("1")).multiply(spaltenAbstand))
                .divide(spaltenAnzahl, 2, BigDecimal.ROUND_HALF_DOWN);
    }

    /**
     * There is no catch, so any SQLException propagates and stops the loops partway. Rows already
     * deleted or inserted for earlier mandants or types are not undone here.
     */
    public static void execute(AbstractSql sql) throws SQLException {
        // Distinct makes each mandant get processed once, even if it appears in several rows of
        // mandanten.
        ResultSet rs = sql.executeQuery("select distinct mandant from mandanten", null);
        try {
            while (rs.next()) {
                String mandant = rs.getString(1);
                // Each of the nine label types gets the same sequence: width, delete, then five
                // inserts.
                for (Object[] etitype : etitypes) {
                    // The arguments are paper width (index 4), margins (8, 9), column count (2)
                    // and gap (14). This one width is shared by all five rows inserted for the
                    // type. The delete below runs before the inserts, so rows matching the filled
                    // layout names are cleared first.
                    BigDecimal eBreite = getEtikettenBreite(
                            new BigDecimal("" + etitype[4]),
                            new BigDecimal("" + etitype[8]),
                            new BigDecimal("" + etitype[9]),
                            new BigDecimal("" + etitype[2]),
                            new BigDecimal("" + etitype[14])
                    );
                    // allte Reste entfernen
                    sql.executeUpdate("delete from etipos where mandant=? and haushalt=? and etityp=? and (etilay=? or etilay=?)", new Object[]{mandant, "0000", etitype[0], B2Convert.fill("Standard", 20), B2Convert.fill("ohne Barcode", 20)});
                    // neue Zeile Standard
                    sql.executeUpdate("insert into etipos " +
                                    "(mandant, haushalt, etityp, etilay, xpos, ypos, breite, ausrichtung, schrift, groesse, fett, kursiv, unterstrichen, formel) " +
                                    "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                            new Object[]{
                                    mandant,
                                    "0000",
                                    etitype[0],
                                    "Standard",
                                    etitype[11],
                                    Integer.valueOf("" + etitype[10]) + 70,
                                    eBreite,
                                    1,
                                    "Barcode",
                                    Integer.valueOf("" + etitype[12]) != 99 ? 22 : 20,
                                    Boolean.FALSE,
                                    Boolean.FALSE,
                                    Boolean.FALSE,
                                    "@BARCODE"
                            });
                    // The row above places the barcode at base + 70 in font "Barcode", sized 22
                    // when index 12 is not 99 and 20 otherwise, so only the Brother type (100)
                    // gets 22. This second Standard row keeps the same x and width, sits at base +
                    // 100, and prints the same @BARCODE formula in Arial 8. For base 42 the three
                    // Standard rows land at 112, 142 and 187.
                    sql.executeUpdate("insert into etipos " +
                                    "(mandant, haushalt, etityp, etilay, xpos, ypos, breite, ausrichtung, schrift, groesse, fett, kursiv, unterstrichen, formel) " +
                                    "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                            new Object[]{
                                    mandant,
                                    "0000",
                                    etitype[0],
                                    "Standard",
                                    etitype[11],
                                    Integer.valueOf("" + etitype[10]) + 100,
                                    eBreite,
                                    1,
                                    "Arial",
                                    8,
                                    Boolean.FALSE,
                                    Boolean.FALSE,
                                    Boolean.FALSE,
                                    "@BARCODE"
                            });
                    // The third Standard row sits at base + 145 in bold Arial 9. Its formula text
                    // picks @FUSS when @DUPLIKAT has length 0, and otherwise @DUPLIKAT.
                    sql.executeUpdate("insert into etipos " +
                                    "(mandant, haushalt, etityp, etilay, xpos, ypos, breite, ausrichtung, schrift, groesse, fett, kursiv, unterstrichen, formel) " +
                                    "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                            new Object[]{
                                    mandant,
                                    "0000",
                                    etitype[0],
                                    "Standard",
                                    etitype[11],
                                    Integer.valueOf("" + etitype[10]) + 145,
                                    eBreite,
                                    1,
                                    "Arial",
                                    9,
                                    Boolean.TRUE,
                                    Boolean.FALSE,
                                    Boolean.FALSE,
                                    "(laenge(@DUPLIKAT)=0) ? @FUSS : @DUPLIKAT"
                            });
                    // neue Zeilen ohne Barcode
                    sql.executeUpdate("insert into etipos " +
                                    "(mandant, haushalt, etityp, etilay, xpos, ypos, breite, ausrichtung, schrift, groesse, fett, kursiv, unterstrichen, formel) " +
                                    "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                            new Object[]{
                                    mandant,
                                    "0000",
                                    etitype[0],
                                    "ohne Barcode",
                                    etitype[11],
                                    Integer.valueOf("" + etitype[10]) + 80,
                                    eBreite,
                                    1,
                                    "Arial",
                                    13,
                                    Boolean.TRUE,
                                    Boolean.FALSE,
                                    Boolean.FALSE,
                                    "@BARCODE"
                            });
                    // The row above shows @BARCODE as bold Arial 13 text at base + 80 instead of
                    // in a barcode font. This second ohne Barcode row matches the third Standard
                    // row except for its layout name.
                    sql.executeUpdate("insert into etipos " +
                                    "(mandant, haushalt, etityp, etilay, xpos, ypos, breite, ausrichtung, schrift, groesse, fett, kursiv, unterstrichen, formel) " +
                                    "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                            new Object[]{
                                    mandant,
                                    "0000",
                                    etitype[0],
                                    "ohne Barcode",
                                    etitype[11],
                                    Integer.valueOf("" + etitype[10]) + 145,
                                    eBreite,
                                    1,
                                    "Arial",
                                    9,
                                    Boolean.TRUE,
                                    Boolean.FALSE,
                                    Boolean.FALSE,
                                    "(laenge(@DUPLIKAT)=0) ? @FUSS : @DUPLIKAT"
                            });
                }
            }
        } finally {
            // Runs even when a delete or insert throws, so the mandant result set is released on
            // every exit.
            sql.close(rs);
        }
    }
}
