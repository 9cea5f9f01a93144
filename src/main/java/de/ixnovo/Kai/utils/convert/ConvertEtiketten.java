package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Kai.client.barcodes.DruckerTyp;
import de.ixnovo.halloServer.AbstractSql;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Migrationstool für Etiketten auf Datenbankbasis
 * 
 *
 */
public class ConvertEtiketten {
	/**
	 * Each row describes one label sheet. execute reads only indices 0 to 9, 12, 13, 14, 15 and
	 * 19 onward, so 10, 11, 16, 17 and 18 are never stored. Indices 6 and 12 are
	 * parsed with Integer.valueOf and must stay whole numbers. Indices 2, 4, 8, 9 and 14 are
	 * parsed as BigDecimal from their string form.
	 */
	public static Object[][] etitypes;

    static {
        /*
         * je Eintrag: 0 Name, 1 Bezeichnung, 2 Spalten, 3 Zeilen, 4 Papierbreite, 5 Papierhoehe,
         * 6 Rand oben, 7 Rand unten, 8 Rand links, 9 Rand rechts, 12 Barcodeart (99 = kleine Schrift),
         * 13 Papierausrichtung, 14 Spaltenabstand, 15 Zeilenabstand, 19 Etikettenart
         */
        etitypes = new Object[][]{
                {"Zweckform L4778-20", "Etiketten Zweckform L4778-20", 4, 12, 2100, 2970, 214, 215, 100, 100, 42, 0, 99, 1, 26, 0, true,
                        -1, DruckerTyp.DRUCKER, DruckerTyp.INVENTARBARCODE},
                {"Zweckform L4776-20", "Etiketten Zweckform L4776-20", 2, 6, 2100, 2970, 214, 214, 95, 95, 140, 0, 99, 1, 0, 0, true,
                        -1, DruckerTyp.DRUCKER, DruckerTyp.RAUMBARCODE},
                {"Zweckform L6009", "Etiketten Zweckform L6009", 4, 12, 2100, 2970, 214, 215, 100, 100, 42, 0, 99, 1, 26, 0, true,
                        -1, DruckerTyp.DRUCKER, DruckerTyp.INVENTARBARCODE},
                {"Zweckform L6140", "Etiketten Zweckform L6140", 4, 10, 2100, 2970, 214, 215, 110, 95, 60, 0, 99, 1, 26, 0, true,
                        -1, DruckerTyp.DRUCKER, DruckerTyp.INVENTARBARCODE},
                {"Zweckform L6145", "Etiketten Zweckform L6145", 4, 10, 2100, 2970, 214, 215, 110, 95, 60, 0, 99, 1, 26, 0, true,
                        -1, DruckerTyp.DRUCKER, DruckerTyp.INVENTARBARCODE},
                {"Zweckform L6105-20", "Etiketten Zweckform L6105-20", 3, 9, 2100, 2970, 150, 170, 70, 70, 90, 0, 99, 1, 20, 0, true,
                        -1, DruckerTyp.DRUCKER, DruckerTyp.INVENTARBARCODE, DruckerTyp.RAUMBARCODE},
                {"Zweckform 3666", "Etiketten Zweckform 3666", 5, 13, 2100, 2970, 110, 100, 110, 100, 42, 0, 99, 1, 1, 0, true,
                        -1, DruckerTyp.DRUCKER, DruckerTyp.INVENTARBARCODE},
                {"Brewes LD 5221SF", "Etiketten Brewes LD 5221SF", 4, 14, 2100, 2970, 7, 7, 4, 4, 32, 1, 99, 1, 2, 1, true,
                        480, DruckerTyp.DRUCKER, DruckerTyp.INVENTARBARCODE},
                {"Brother TZ-S251", "Etiketten TZ-S251 für Brother", 1, 1, 500, 240, 0, 7, 19, 20, 62, 0, 100, 0, 0, 0, true,
                        -1, DruckerTyp.DRUCKER, DruckerTyp.INVENTARBARCODE}};
    }

	/**
	 * hole die Etikettenbreite bei vorgegebener Papierbreite, Seitenrand und Etikettenanzahl.
	 * 
	 * @param pPaperWidth Papierbreite
	 * @param pLeftMargin linker Seitenrand
	 * @param pRightMargin rechter Seitenrand
	 * @param pLabelsPerRow Anzahl Etiketten pro Zeile
	 * @param pColSpacing Abstand zwischen den Spalten
	 * @return Breite
	 */
	private static BigDecimal getEtikettenBreite(BigDecimal pPaperWidth, BigDecimal pLeftMargin, BigDecimal pRightMargin, BigDecimal pLabelsPerRow, BigDecimal pColSpacing) {
        /* Breite = 
         			Breite des Papiers
         			minus linker Seitenrand
         			minus rechter Seitenrand
         			minus Zwischenraeume = ((Anz Etiketten pro Zeile) -1) * Zwischenraum)
         		dividiert durch Anz Etiketten pro Zeile
        */		
		BigDecimal width = pPaperWidth.subtract(pLeftMargin).subtract(pRightMargin).subtract(pLabelsPerRow.subtract(new BigDecimal(1)).multiply(pColSpacing)).divide(pLabelsPerRow, 2, BigDecimal.ROUND_HALF_DOWN);
		// Example for Zweckform L4778-20: (2100 - 100 - 100 - 3 * 26) / 4 = 1822 / 4 = 455.50.
		// Brother TZ-S251 gives (500 - 19 - 20 - 0) / 1 = 461.00. The result always has two
		// decimals, rounded half down. A pLabelsPerRow of zero throws ArithmeticException; every
		// row in etitypes has at least one column.
		return width;
	}

	/**
	 * prueft, ob die Etikettenart ab Index 19 den angegebenen Typ enthaelt.
	 */
	private static boolean hatTyp(Object[] pEtiLay, DruckerTyp pTyp) {
		for (int i = 19; i < pEtiLay.length; i++) {
			if (pEtiLay[i].equals(pTyp)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * hauptprogramm
	 * @param pSql
	 * @throws SQLException
	 */
	public static void execute(AbstractSql pSql) throws SQLException {
		// distinct yields each mandant once even when mandanten holds several rows for it.
		ResultSet rsMandanten = pSql.executeQuery("select distinct mandant from mandanten", null);
		
		try {
			// For each mandant and each layout, this writes one paplayout row, two etibesch rows
			// and five etipos rows, all with haushalt "0000". Nothing checks for existing rows, so
			// a second run inserts the same keys again.
			while (rsMandanten.next()) {
				String lMandant = rsMandanten.getString(1);
				for (Object[] aEtiLay : etitypes) {
					// The width is computed once per layout and shared by all five position rows,
					// which all start at the left margin (index 8). Each y value is the top margin
					// (index 6) plus a fixed offset. In "Standard" the offsets are 70 for the
					// barcode, 100 for the duplicate line and 145 for the footer. In "ohne
					// Barcode" they are 80 and 145. For L4778-20 (top margin 214) this gives 284,
					// 314 and 359. The barcode size is 20 when index 12 is 99 and 22 otherwise;
					// Brother TZ-S251 has 100 there.
					BigDecimal lW = getEtikettenBreite( //
							new BigDecimal(aEtiLay[4]+""), //
							new BigDecimal(aEtiLay[8]+""), //
							new BigDecimal(aEtiLay[9]+""), //
							new BigDecimal(aEtiLay[2]+""), //
							new BigDecimal(aEtiLay[14]+"")); //
					// The column order differs from the array order. Orientation comes from index
					// 13, column spacing from 14 and row spacing from 15. Keep each value aligned
					// with its placeholder when editing either list.
					pSql.executeUpdate("insert into paplayout (mandant, haushalt, paplayout, bezeichnung, anzahlspalten, anzahlzeilen, papierbreite, papierhoehe, papierrandoben, papierrandunten, papierrandlinks, papierrandrechts, papierausrichtung, etikettenspaltenabstand, etikettenzeilenabstand) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)" //
							, new Object[]{ //
								lMandant,    // 0 String pMandant
								"0000",      // 1 String pHaushalt
								aEtiLay[0],  // 2 String pPaplayout
								aEtiLay[1],  // 3 String pBezeichnung
								aEtiLay[2],  // 4 Integer pAnzahlSpalten
								aEtiLay[3],  // 5 Integer pAnzahlZeilen
								aEtiLay[4],  // 6 Integer pPapierBreite
								aEtiLay[5],  // 7 Integer pPapierHoehe
								aEtiLay[6],  // 8 Integer pPapierRandOben
								aEtiLay[7],  // 9 Integer pPapierRandUnten
								aEtiLay[8],  // 10 Integer pPapierRandLinks
								aEtiLay[9],  // 11 Integer pPapierRandRechts
								aEtiLay[13],  // 12 Integer pPapierAusrichtung
								aEtiLay[14],  // 13 Integer pEtikettenSpaltenabstand
								aEtiLay[15],  // 14 Integer pEtikettenZeilenabstand
							});
					
					// Index 19 and all entries after it set invetikett and raumetikett. Zweckform L6105-20 lists
					// RAUMBARCODE after index 19, so its rows get raumetikett true as well. Both
					// describers of a layout, "Standard" and "ohne Barcode", take the same flags.
					// The first line of "ohne Barcode" still uses the @BARCODE formula, but it is
					// set in Arial 13 bold instead of the Barcode font.
					pSql.executeUpdate("insert into etibesch (mandant, haushalt,paplayout, etibesch, bezeichnung, invetikett, raumetikett) values(?, ?, ?, ?, ?, ?, ?)" //
							, new Object[]{ //
								lMandant,                         // 0 String pMandant
								"0000",                           // 1 String pHaushalt
								aEtiLay[0],                       // 2 String pPaplayout
								"Standard",                       // 3 String pEtibesch
								"Etikett mit Barcode",            // 4 String pBezeichnung
								hatTyp(aEtiLay, DruckerTyp.INVENTARBARCODE), // 5 Boolean pInvetikett
								hatTyp(aEtiLay, DruckerTyp.RAUMBARCODE),     // 6 Boolean pRaumetikett
							});

					// die Barcodezeile
					pSql.executeUpdate("insert into etipos (mandant, haushalt, paplayout, etibesch, xpos, ypos, breite, ausrichtung, schrift, groesse, fett, kursiv, unterstrichen, formel) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)" //
							, new Object[]{ //
								lMandant,                         // 0 String pMandant
								"0000",                           // 1 String pHaushalt
								aEtiLay[0],                       // 2 String pPaplayout
								"Standard",                       // 3 String pEtibesch
								aEtiLay[8],                       // 4 Integer pPosX -- 8. left margin
								+(Integer.valueOf(aEtiLay[6]+"") + 70),     // 5 Integer pPosY
								lW,                               // 6 BigDecimal pBreite
								1,                                // 7 Integer pAusrichtung
								"Barcode",                        // 8 String pSchrift
								Integer.valueOf(Integer.valueOf(aEtiLay[12]+"")==99 ? 20 : 22), // 9 Integer pGroesse
								false,                            // 10 Boolean pFett
								false,                            // 11 Boolean pKursiv
								false,                            // 12 Boolean pUnterstrichen
								"@BARCODE",                       // 13 String pFormel
							});
					// die Duplikat-Zeile
					pSql.executeUpdate("insert into etipos (mandant, haushalt, paplayout, etibesch, xpos, ypos, breite, ausrichtung, schrift, groesse, fett, kursiv, unterstrichen, formel) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)" //
							, new Object[]{ //
								lMandant,                         // 0 String pMandant
								"0000",                           // 1 String pHaushalt
								aEtiLay[0],                       // 2 String pPaplayout
								"Standard",                       // 3 String pEtibesch
								aEtiLay[8],                       // 4 Integer pPosX
								+(Integer.valueOf(aEtiLay[6]+"") + 100),        // 5 Integer pPosY
								lW,                               // 6 BigDecimal pBreite
								1,                                // 7 Integer pAusrichtung
								"Arial",                          // 8 String pSchrift
								Integer.valueOf(8),               // 9 Integer pGroesse
								false,                            // 10 Boolean pFett
								false,                            // 11 Boolean pKursiv
								false,                            // 12 Boolean pUnterstrichen
								"@BARCODE",                       // 13 String pFormel
							});
					// die Fußzeile
					pSql.executeUpdate("insert into etipos (mandant, haushalt, paplayout, etibesch, xpos, ypos, breite, ausrichtung, schrift, groesse, fett, kursiv, unterstrichen, formel) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)" //
							, new Object[]{ //
								lMandant,                         // 0 String pMandant
								"0000",                           // 1 String pHaushalt
								aEtiLay[0],                       // 2 String pPaplayout
								"Standard",                       // 3 String pEtibesch
								aEtiLay[8],                       // 4 Integer pPosX
								+(Integer.valueOf(aEtiLay[6]+"") + 145),        // 5 Integer pPosY
								lW,                               // 6 BigDecimal pBreite
								1,                                // 7 Integer pAusrichtung
								"Arial",                          // 8 String pSchrift
								Integer.valueOf(9),               // 9 Integer pGroesse
								true,                             // 10 Boolean pFett
								false,                            // 11 Boolean pKursiv
								false,                            // 12 Boolean pUnterstrichen
								"(laenge(@DUPLIKAT)=0) ? @FUSS : @DUPLIKAT", // 13 String pFormel
							});

					// und jetzt nochmal das gleiche ohne Barcodezeile
					pSql.executeUpdate("insert into etibesch (mandant, haushalt,paplayout, etibesch, bezeichnung, invetikett, raumetikett) values(?, ?, ?, ?, ?, ?, ?)" //
							, new Object[]{ //
								lMandant,                         // 0 String pMandant
								"0000",                           // 1 String pHaushalt
								aEtiLay[0],                       // 2 String pPaplayout
								"ohne Barcode",                   // 3 String pEtibesch
								"Etikett ohne Barcode",           // 4 String pBezeichnung
								hatTyp(aEtiLay, DruckerTyp.INVENTARBARCODE), // 5 Boolean pInvetikett
								hatTyp(aEtiLay, DruckerTyp.RAUMBARCODE),     // 6 Boolean pRaumetikett
							});
					// die 1. Zeile
					pSql.executeUpdate("insert into etipos (mandant, haushalt, paplayout, etibesch, xpos, ypos, breite, ausrichtung, schrift, groesse, fett, kursiv, unterstrichen, formel) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)" //
							, new Object[]{ //
								lMandant,                         // 0 String pMandant
								"0000",                           // 1 String pHaushalt
								aEtiLay[0],                       // 2 String pPaplayout
								"ohne Barcode",                   // 3 String pEtibesch
								aEtiLay[8],                       // 4 Integer pPosX
								+(Integer.valueOf(aEtiLay[6]+"") + 80),         // 5 Integer pPosY
								lW,                               // 6 BigDecimal pBreite
								1,                                // 7 Integer pAusrichtung
								"Arial",                          // 8 String pSchrift
								Integer.valueOf(13),              // 9 Integer pGroesse
								true,                             // 10 Boolean pFett
								false,                            // 11 Boolean pKursiv
								false,                            // 12 Boolean pUnterstrichen
								"@BARCODE",                       // 13 String pFormel
							});
					// die 2. Zeile
					pSql.executeUpdate("insert into etipos (mandant, haushalt, paplayout, etibesch, xpos, ypos, breite, ausrichtung, schrift, groesse, fett, kursiv, unterstrichen, formel) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)" //
							, new Object[]{ //
								lMandant,                         // 0 String pMandant
								"0000",                           // 1 String pHaushalt
								aEtiLay[0],                       // 2 String pPaplayout
								"ohne Barcode",                   // 3 String pEtibesch
								aEtiLay[8],                       // 4 Integer pPosX
								+(Integer.valueOf(aEtiLay[6]+"") + 145),        // 5 Integer pPosY
								lW,                               // 6 BigDecimal pBreite
								1,                                // 7 Integer pAusrichtung
								"Arial",                          // 8 String pSchrift
								Integer.valueOf(9),               // 9 Integer pGroesse
								true,                             // 10 Boolean pFett
								false,                            // 11 Boolean pKursiv
								false,                            // 12 Boolean pUnterstrichen
								"(laenge(@DUPLIKAT)=0) ? @FUSS : @DUPLIKAT", // 13 String pFormel
							});
				}
			}
		} finally {
			// The result set is closed even when an insert throws. The exception then ends the
			// run, and rows already written for earlier mandants and layouts remain.
			pSql.close(rsMandanten);
		}
	}

}
