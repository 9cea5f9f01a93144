/*
 * Converts pojos to data groups and back through PojoConverter. Every @DB field of Inventar gets a
 * distinct value by type. Each field is then compared after a round trip through DtaInv: the
 * suchfeld columns and id must come back null, and exactly 32 others unchanged. Buchungskreis is
 * paired with DtaMandantPKey by the item's DB name, and clearing that name drops the field.
 */
package de.ixnovo.Kai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.spring.AnnotationHelper;
import de.ixnovo.spring.server.DBFieldInfo;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;

import org.junit.Test;

public class PojoConverterTest {

	/**
	 * Every Inventar column that DtaInv holds goes into the record and comes back unchanged; the
	 * suchfeld columns and the id have no item.
	 */
	@Test
	public void inventarRoundTripCarriesEveryPairedField() throws Exception {
		Inventar inv = new Inventar();
		int n = 0;
		// n gives each string field its own value, so a field paired with the wrong item shows up.
		for (DBFieldInfo info : AnnotationHelper.getDBAnnotations(Inventar.class))
			set(inv, info, n++);

		DtaInv dta = PojoConverter.convertToDataGroup(inv, DtaInv.class);
		assertEquals(inv.getMandant(), dta.pKey.manHH.mandant.toString().trim());
		assertEquals(inv.getBuckr(), dta.pKey.manHH.haushalt.toString().trim());
		assertEquals(inv.getStandort1(), dta.data.gebaeude.toString().trim());
		// The Timestamp for 2024-01-31 reaches the date item as 20240131.
		assertEquals("20240131", dta.data.datumZugang.toInternalString());
		assertTrue(dta.data.noaAnlBu.getContent());
		assertEquals(new BigDecimal("12.34"), dta.data.menge.getContent());

		Inventar back = (Inventar) PojoConverter.convertToPojo(dta, new Inventar());
		int paired = 0;
		for (DBFieldInfo info : AnnotationHelper.getDBAnnotations(Inventar.class)) {
			Field f = Inventar.class.getDeclaredField(info.getPojoFieldName());
			f.setAccessible(true);
			// These columns have no item in DtaInv, so the round trip leaves them null.
			if (info.getDbFieldName().startsWith("suchfeld") || info.getDbFieldName().equals("id")) {
				assertNull(info.getDbFieldName(), f.get(back));
			} else {
				assertEquals(info.getDbFieldName(), f.get(inv), f.get(back));
				paired++;
			}
		}
		// Adding or removing a paired Inventar column changes this count.
		assertEquals(32, paired);
	}

	/**
	 * Buchungskreis.buckr pairs with the item haushalt through @DB(b2name), both ways; an item
	 * without a DB name (here the cleared haushalt) is left out.
	 */
	@Test
	public void buchungskreisPairsWithMandantPKeyByB2Name() {
		Buchungskreis bk = new Buchungskreis();
		bk.setMandant("001");
		bk.setBuckr("0100");
		DtaMandantPKey key = PojoConverter.convertToDataGroup(bk, DtaMandantPKey.class);
		assertEquals("001", key.mandant.toString());
		assertEquals("0100", key.haushalt.toString());

		// A changed haushalt comes back as buckr, which shows the pairing works in both
		// directions.
		key.haushalt.setContent("0200");
		Buchungskreis back = (Buchungskreis) PojoConverter.convertToPojo(key, new Buchungskreis());
		assertEquals("001", back.getMandant());
		assertEquals("0200", back.getBuckr());

		// With its DB name gone, mandant is skipped, so the new pojo keeps null.
		key.mandant.setDbFieldName(null);
		assertNull(((Buchungskreis) PojoConverter.convertToPojo(key, new Buchungskreis())).getMandant());
	}

	/**
	 * Sets one field by its type. A String gets "001" for mandant, "0100" for haushalt, otherwise
	 * "v"+n, cut to len when len is positive; for example "v12" with len 2 becomes "v1". Types not
	 * handled stay null.
	 */
	private static void set(Object pojo, DBFieldInfo info, int n) throws Exception {
		Field f = pojo.getClass().getDeclaredField(info.getPojoFieldName());
		f.setAccessible(true);
		Class t = f.getType();
		if (t == String.class) {
			String s = info.getDbFieldName().equals("mandant") ? "001"
					: info.getDbFieldName().equals("haushalt") ? "0100" : "v" + n;
			f.set(pojo, s.length() > info.getLen() && info.getLen() > 0 ? s.substring(0, info.getLen()) : s);
		} else if (t == Timestamp.class) {
			Calendar c = Calendar.getInstance();
			// clear() drops the time of day and the milliseconds, so the date converts to exactly
			// 20240131.
			c.clear();
			c.set(2024, Calendar.JANUARY, 31);
			f.set(pojo, new Timestamp(c.getTimeInMillis()));
		} else if (t == Boolean.class)
			f.set(pojo, Boolean.TRUE);
		else if (t == BigDecimal.class)
			f.set(pojo, new BigDecimal("12.34"));
	}
}
