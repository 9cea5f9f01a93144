package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Konvertiert die Etiketten
 * 
 *
 */

public class ConvertEtiketten5 {
	/**
	 * Each row is read by position: 0 name, 2 columns, 4 paper width, 8/9 left/right margin, 10 Y,
	 * 11 X, 12 label height, 14 column gap. Rows may be longer (the L6105-20 row has 21 entries);
	 * only those indices are used here.
	 */
	private static Object[][] etitypes = {
		{
            "Zweckform L4778-20",					/* Bezeichnung */
            "Etiketten Zweckform L4778-20",			/* Bemerkung */
            4,										/* Spalten */
            12,										/* Zeilen */
            2100,									/* Papierbreite */
            2970,									/* Papierhoehe */
            214,									/* Papierrand oben */
            215,									/* Papierrand unten */
            100,									/* Papierrand links */
            100,									/* Papierrand rechts */
            42,										/* Y-Position */
            0,										/* X-Position */
            99,										/* Etikettenhoehe */
            1,
            26,										/* Etikettenspaltenabstand */
            0,										/* Druckoffset */
            true,									/* veraenderbar */
            -1,										/* Barcodestyle */
            0,										/* Referenz auf sich selbst, da veraenderbar */
            4										/* Labelqueue */
		},
		{
            "Zweckform L4776-20",					/* Bezeichnung */
            "Etiketten Zweckform L4776-20",			/* Bemerkung */
            2,										/* Spalten */
            6,										/* Zeilen */
            2100,									/* Papierbreite */
            2970,									/* Papierhoehe */
            214,									/* Papierrand oben */
            214,									/* Papierrand unten */
            95,										/* Papierrand links */
            95,										/* Papierrand rechts */
            140,									/* Y-Position */
            0,										/* X-Position */
            99,										/* Etikettenhoehe */
            1,
            0,										/* Etikettenspaltenabstand */
            0,										/* Druckoffset */
            true,									/* veraenderbar */
            -1,										/* Barcodestyle */
            0,										/* Referenz auf sich selbst, da veraenderbar */
            3										/* Labelqueue */
		},
		{
            "Zweckform L6009",						/* Bezeichnung */
            "Etiketten Zweckform L6009",			/* Bemerkung */
            4,										/* Spalten */
            12,										/* Zeilen */
            2100,									/* Papierbreite */
            2970,									/* Papierhoehe */
            214,									/* Papierrand oben */
            215,									/* Papierrand unten */
            100,									/* Papierrand links */
            100,									/* Papierrand rechts */
            42,										/* Y-Position */
            0,										/* X-Position */
            99,										/* Etikettenhoehe */
            1,
            26,										/* Etikettenspaltenabstand */
            0,										/* Druckoffset */
            true,									/* veraenderbar */
            -1,										/* Barcodestyle */
            0,										/* Referenz auf sich selbst, da veraenderbar */
            4										/* Labelqueue */
		},
		{
            "Zweckform L6140",						/* Bezeichnung */
            "Etiketten Zweckform L6140",			/* Bemerkung */
            4,										/* Spalten */
            10,										/* Zeilen */
            2100,									/* Papierbreite */
            2970,									/* Papierhoehe */
            214,									/* Papierrand oben */
            215,									/* Papierrand unten */
            110,									/* Papierrand links */
            95,										/* Papierrand rechts */
            60,										/* Y-Position */
            0,										/* X-Position */
            99,										/* Etikettenhoehe */
            1,
            26,										/* Etikettenspaltenabstand */
            0,										/* Druckoffset */
            true,									/* veraenderbar */
            -1,										/* Barcodestyle */
            0,										/* Referenz auf sich selbst, da veraenderbar */
            4										/* Labelqueue */
		},
		{
            "Zweckform L6145",						/* Bezeichnung */
            "Etiketten Zweckform L6145",			/* Bemerkung */
            4,										/* Spalten */
            10,										/* Zeilen */
            2100,									/* Papierbreite */
            2970,									/* Papierhoehe */
            214,									/* Papierrand oben */
            215,									/* Papierrand unten */
            110,									/* Papierrand links */
            95,										/* Papierrand rechts */
            60,										/* Y-Position */
            0,										/* X-Position */
            99,										/* Etikettenhoehe */
            1,
            26,										/* Etikettenspaltenabstand */
            0,										/* Druckoffset */
            true,									/* veraenderbar */
            -1,										/* Barcodestyle */
            0,										/* Referenz auf sich selbst, da veraenderbar */
            4										/* Labelqueue */
		},
		{
            "Zweckform L6105-20",					/* Bezeichnung */
            "Etiketten Zweckform L6105-20",			/* Bemerkung */
            3,										/* Spalten */
            9,										/* Zeilen */
            2100,									/* Papierbreite */
            2970,									/* Papierhoehe */
            150,									/* Papierrand oben */
            170,									/* Papierrand unten */
            70,										/* Papierrand links */
            70,										/* Papierrand rechts */
            90,										/* Y-Position */
            0,										/* X-Position */
            99,										/* Etikettenhoehe */
            1,
            20,										/* Etikettenspaltenabstand */
            0,										/* Druckoffset */
            true,									/* veraenderbar */
            -1,										/* Barcodestyle */
            0,										/* Referenz auf sich selbst, da veraenderbar */
            4,										/* Labelqueue */
            3										/* Schriftgroesse */
		},
		{
            "Zweckform 3666",						/* Bezeichnung */
            "Etiketten Zweckform 3666",				/* Bemerkung */
            5,										/* Spalten */
            13,										/* Zeilen */
            2100,									/* Papierbreite */
            2970,									/* Papierhoehe */
            110,									/* Papierrand oben */
            100,									/* Papierrand unten */
            110,									/* Papierrand links */
            100,									/* Papierrand rechts */
            42,										/* Y-Position */
            0,										/* X-Position */
            99,										/* Etikettenhoehe */
            1,
            1,										/* Etikettenspaltenabstand */
            0,										/* Druckoffset */
            true,									/* veraenderbar */
            -1,										/* Barcodestyle */
            0,										/* Referenz auf sich selbst, da veraenderbar */
            4										/* Labelqueue */
		},
		{
            "Brewes LD 5221SF",						/* Bezeichnung */
            "Etiketten Brewes LD 5221SF",			/* Bemerkung */
            4,										/* Spalten */
            14,										/* Zeilen */
            2100,									/* Papierbreite */
            2970,									/* Papierhoehe */
            7,										/* Papierrand oben */
            7,										/* Papierrand unten */
            4,										/* Papierrand links */
            4,										/* Papierrand rechts */
            32,										/* Y-Position */
            1,										/* X-Position */
            99,										/* Etikettenhoehe */
            1,
            2,										/* Etikettenspaltenabstand */
            1,										/* Druckoffset */
            true,									/* veraenderbar */
            480,									/* Barcodestyle */
            0,										/* Referenz auf sich selbst, da veraenderbar */
            4										/* Labelqueue */
		},
		{
			"Brother TZ-S251",						/* Bezeichnung */
			"Etiketten TZ-S251 f\u00fcr Brother",	/* Bemerkung */
			1,										/* Spalten */
			1,										/* Zeilen */
			500,									/* Papierbreite */
			240,									/* Papierhoehe */
			0,										/* Papierrand oben */
			7,										/* Papierrand unten */
			19,										/* Papierrand links */
			20,										/* Papierrand rechts */
			62, 									/* Y-Position */
			0,   									/* X-Position */
			100,									/* Etikettenhoehe */
			0,
			0,										/* Etikettenspaltenabstand */
			0,										/* Druckoffset */
			true,									/* veraenderbar */
			-1,										/* Barcodestyle */
			0,										/* Referenz auf sich selbst, da veraenderbar */
			4										/* Labelqueue */
		}			
	};
	
	/**
	 * Label width is the usable width minus the gaps between columns, split evenly over the
	 * columns, at scale 2. Example L4778-20: (2100 - 100 - 100 - 3*26) / 4 = 1822 / 4 = 455.50.
	 * Brother TZ-S251: (500 - 19 - 20 - 0) / 1 = 461.00. Zero columns throws ArithmeticException.
	 */
	private static BigDecimal getEtikettenBreite(BigDecimal papierbreite, BigDecimal papierrandlinks, BigDecimal papierrandrechts, BigDecimal anzahlspalten, BigDecimal etikettenspaltenabstand) {
		return papierbreite.subtract(papierrandlinks).subtract(papierrandrechts).subtract(anzahlspalten.subtract(new BigDecimal("1")).multiply(etikettenspaltenabstand)).divide(anzahlspalten, 2, BigDecimal.ROUND_HALF_DOWN);
	}
	
	/**
	 * For every mandant, rebuilds the positions of the built-in label types under haushalt "0000".
	 * The layouts are "Standard" with 4 rows and "ohne Barcode" with 3 rows.
	 */
	public static void execute(AbstractSql sql) throws SQLException {
		String mandant;
		Object[] etityp;
		ResultSet rs;
		
		BigDecimal breite;
		/*
		 * Fuer alle Mandanten die Positionen der Etikettentypen neu anlegen
		 */
		rs=sql.executeQuery("select distinct mandant from mandanten", null);
		try {
			while (rs.next()) {
				mandant=rs.getString(1);
				for (int m=0;m<etitypes.length;m++) {
					etityp = etitypes[m];
					
					// The delete runs outside the inner try, so a failure here aborts the whole
					// run, not just this label type. It makes the inserts below repeatable: old
					// positions of both layouts are removed first.
					sql.executeUpdate("delete from etipos where mandant=? and haushalt=? and etityp=? and (etilay=? or etilay=?)", new Object[] {mandant, "0000", B2Convert.fill((String)etityp[0], 20), B2Convert.fill("Standard", 20), B2Convert.fill("ohne Barcode", 20)});
					
					// Every position of a label type gets the same width.
					breite=getEtikettenBreite(	new BigDecimal(""+etityp[4]),
												new BigDecimal(""+etityp[8]),
												new BigDecimal(""+etityp[9]),
												new BigDecimal(""+etityp[2]),
												new BigDecimal(""+etityp[14])		
												);
					
					// An insert failure is only logged: rows already inserted for this type stay,
					// the rest of this type is skipped, and the loop goes on with the next type.
					try {
						if (false) throw (SQLException) null; // executeUpdate throws SQLException undeclared
						Object etitypName = etityp[0];
						Object etipostInvXpos = etityp[11];
						// Base Y for every row of this type. The others are offsets from it; for
						// Y=42: barcode 112, barcode text 142, duplicate 187. Without barcode:
						// barcode text 122, duplicate 187.
						Integer etipostInvYpos = Integer.valueOf(""+etityp[10]);
						Integer etipostInvSize = Integer.valueOf(9);
						Integer etipostInvAlignment = Integer.valueOf(1);
						
						// Standard Inventarnummer
						sql.executeUpdate("insert into etipos (mandant, haushalt, etityp, etilay, xpos, ypos, breite, ausrichtung, schrift, groesse, fett, kursiv, unterstrichen, formel) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",  new Object[] {
								mandant, "0000", etitypName, "Standard", etipostInvXpos, etipostInvYpos,
								breite, etipostInvAlignment, "Arial", etipostInvSize, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE, "@KOPF"});
						// Standard Barcode
						sql.executeUpdate("insert into etipos (mandant, haushalt, etityp, etilay, xpos, ypos, breite, ausrichtung, schrift, groesse, fett, kursiv, unterstrichen, formel) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",  new Object[] {
								mandant, "0000", etityp[0], "Standard", etityp[11], Integer.valueOf(Integer.valueOf(""+etityp[10]).intValue()+70), 
								breite, etipostInvAlignment, "Barcode", Integer.valueOf(Integer.valueOf(""+etityp[12]).intValue()==99?20:22), Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, "@BARCODE"});
						// Standard Barcode Text
						sql.executeUpdate("insert into etipos (mandant, haushalt, etityp, etilay, xpos, ypos, breite, ausrichtung, schrift, groesse, fett, kursiv, unterstrichen, formel) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",  new Object[] {
								mandant, "0000", etityp[0], "Standard", etityp[11], Integer.valueOf(Integer.valueOf(""+etityp[10]).intValue()+100), 
								breite, etipostInvAlignment, "Arial", 8, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, "@BARCODE"});
						// Standard Duplikat
						sql.executeUpdate("insert into etipos (mandant, haushalt, etityp, etilay, xpos, ypos, breite, ausrichtung, schrift, groesse, fett, kursiv, unterstrichen, formel) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",  new Object[] {
								mandant, "0000", etityp[0], "Standard", etityp[11], Integer.valueOf(Integer.valueOf(""+etityp[10]).intValue()+145), 
								breite, etipostInvAlignment, "Arial", etipostInvSize, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE, "(laenge(@DUPLIKAT)=0) ? @FUSS : @DUPLIKAT"});
						
						// ohne Barcode Inventarnummer
						sql.executeUpdate("insert into etipos (mandant, haushalt, etityp, etilay, xpos, ypos, breite, ausrichtung, schrift, groesse, fett, kursiv, unterstrichen, formel) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",  new Object[] {
								mandant, "0000", etityp[0], "ohne Barcode", etityp[11], Integer.valueOf(Integer.valueOf(""+etityp[10]).intValue()), 
								breite, etipostInvAlignment, "Arial", etipostInvSize, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE, "@KOPF"});

						// ohne Barcode Barcode
						sql.executeUpdate("insert into etipos (mandant, haushalt, etityp, etilay, xpos, ypos, breite, ausrichtung, schrift, groesse, fett, kursiv, unterstrichen, formel) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",  new Object[] {
								mandant, "0000", etityp[0], "ohne Barcode", etityp[11], Integer.valueOf(Integer.valueOf(""+etityp[10]).intValue()+80), 
								breite, etipostInvAlignment, "Arial", 13, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE, "@BARCODE"});

						// ohne Barcode Duplikat
						sql.executeUpdate("insert into etipos (mandant, haushalt, etityp, etilay, xpos, ypos, breite, ausrichtung, schrift, groesse, fett, kursiv, unterstrichen, formel) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",  new Object[] {
								mandant, "0000", etityp[0], "ohne Barcode", etityp[11], Integer.valueOf(Integer.valueOf(""+etityp[10]).intValue()+145), 
								breite, etipostInvAlignment, "Arial", etipostInvSize, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE, "(laenge(@DUPLIKAT)=0) ? @FUSS : @DUPLIKAT"});
					} catch (SQLException e) {
						// Logged, not rethrown, so one bad label type does not stop the other
						// types or mandanten.
						B2Protocol.getInstance().severe("Konvertierungsfehler ConvertEtiketten5: "+e.getMessage());
					}
				}
			}
		}
		finally {
			// Closed in finally so the mandant cursor is released even when a delete throws.
			sql.close(rs);
		}
	}
}
