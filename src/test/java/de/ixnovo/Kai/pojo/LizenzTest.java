package de.ixnovo.Kai.pojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.ixnovo.Kai.Methods;
import de.ixnovo.spring.PojoHelper;

import java.util.List;

import org.junit.Test;

public class LizenzTest {

	private static Mandant mandant(String code) {
		Mandant m = new Mandant();
		m.setMandant(code);
		return m;
	}

	/**
	 * An empty licence licenses no Mandant and no feature; an unlisted Mandant gets an entry without
	 * features, so the service checks fail with their own message instead of a NullPointerException.
	 */
	@Test
	public void emptyLizenzLicensesNothing() throws Exception {
		Lizenz lizenz = new Lizenz();
		assertFalse(lizenz.isLizenziert(mandant("001")));
		LizenzMandant lm = lizenz.getMandant(mandant("001"));
		assertNull(lm.getFeature(LizenzFeature.KAIDROID));
		assertFalse(lizenz.isLizenziert(lm, LizenzFeature.MAIN));
		assertFalse(lizenz.isLizenziert(null, LizenzFeature.MAIN));
		assertTrue(lizenz.getMandantList().isEmpty());
	}

	/**
	 * Only the features of the Mandant's versions count, only for that Mandant, and only until
	 * gueltigBis; the JSON keeps the feature subclasses, the device ids and the parent links.
	 */
	@Test
	public void licensesOnlyHeldUnexpiredFeaturesOfTheMandant() throws Exception {
		Lizenz lizenz = new Lizenz();
		LizenzMandant lm = new LizenzMandant(mandant("001"));
		lm.addVersion(LizenzVersion.BASIS);
		lizenz.getMandantList().add(lm);
		assertTrue(lizenz.isLizenziert(mandant("001")));
		assertFalse(lizenz.isLizenziert(mandant("002")));
		assertFalse(lizenz.isLizenziert(lm, LizenzFeature.KAIDROID));
		assertFalse(lizenz.isLizenziert(lm, LizenzFeature.BEWEG));

		lm.addVersion(LizenzVersion.STANDARD);
		String json = PojoHelper.pojo2json(lizenz).replace("\"droidIdList\" : [ ]", "\"droidIdList\" : [ \"geraet-1\" ]");
		Lizenz read = (Lizenz) PojoHelper.json2pojo(Lizenz.class, json);
		LizenzMandant rlm = read.getMandant(mandant("001"));
		assertTrue(rlm.getFeature(LizenzFeature.MAIN) instanceof LizenzFeatureMain);
		assertEquals(List.of("geraet-1"), ((LizenzFeatureKaidroid) rlm.getFeature(LizenzFeature.KAIDROID)).getIdList());
		assertTrue(read.isLizenziert(rlm, LizenzFeature.BEWEG));
		assertEquals(rlm.getVersionList().get(0), rlm.getFeature(LizenzFeature.MAIN).getParent());

		// the first feature written is MAIN of version BASIS, the one getFeature finds first
		String expired = PojoHelper.pojo2json(read).replaceFirst("\"gueltigBis\" : null", "\"gueltigBis\" : 1000");
		assertFalse(((Lizenz) PojoHelper.json2pojo(Lizenz.class, expired)).isLizenziert(mandant("001")));
	}

	/**
	 * The stored form with CRLF that still types ANLBU as a plain LizenzFeature is upgraded by
	 * Methods.convertLicenseToJSON: the pattern matches the layout this class writes.
	 */
	@Test
	public void legacyAnlBuFeatureIsReadAsLizenzFeatureAnlBu() throws Exception {
		Lizenz lizenz = new Lizenz();
		LizenzMandant lm = new LizenzMandant(mandant("001"));
		lm.addVersion(LizenzVersion.STANDARD);
		lizenz.getMandantList().add(lm);
		String legacy = PojoHelper.pojo2json(lizenz).replace("\r\n", "\n").replace("\n", "\r\n")
				.replace("\"LizenzFeatureAnlBu\"", "\"LizenzFeature\"");
		Lizenz read = (Lizenz) PojoHelper.json2pojo(Lizenz.class, legacy, Methods.convertLicenseToJSON);
		assertTrue(read.getMandant(mandant("001")).getFeature(LizenzFeature.ANLBU) instanceof LizenzFeatureAnlBu);
	}

	/**
	 * A licence stored as XStream XML is read through Methods.convertLicenseToJSON: feature
	 * subclasses by tag, device ids, and gueltigBis converted to epoch milliseconds.
	 */
	@Test
	public void legacyXmlLizenzIsRead() throws Exception {
		String xml = "<Lizenz><version>4.2</version><mandantList><LizenzMandant><name>001</name><versionList><LizenzVersion>"
				+ "<id>1</id><name>BASIS</name><featureList>"
				+ "<LizenzFeatureMain><id>1</id><name>MAIN</name><maxInventarAnzahl>100</maxInventarAnzahl>"
				+ "<gueltigBis>2001-01-31 00:00:00.000 UTC</gueltigBis><parent reference=\"../../..\"/></LizenzFeatureMain>"
				+ "<LizenzFeatureKaidroid><id>4</id><name>KAIDROID</name><droidIdList class=\"list\"><string>geraet-1</string></droidIdList>"
				+ "</LizenzFeatureKaidroid></featureList></LizenzVersion></versionList></LizenzMandant></mandantList></Lizenz>";
		Lizenz read = (Lizenz) PojoHelper.json2pojo(Lizenz.class, xml, Methods.convertLicenseToJSON);
		LizenzMandant lm = read.getMandant(mandant("001"));
		assertEquals("4.2", read.getVersion());
		assertEquals(Integer.valueOf(100), ((LizenzFeatureMain) lm.getFeature(LizenzFeature.MAIN)).getMaxInventarAnzahl());
		assertEquals(Long.valueOf(980899200000L), lm.getFeature(LizenzFeature.MAIN).getGueltigBis());
		assertFalse(read.isLizenziert(mandant("001")));
		assertTrue(read.isLizenziert(lm, LizenzFeature.KAIDROID));
		assertEquals(List.of("geraet-1"), ((LizenzFeatureKaidroid) lm.getFeature(LizenzFeature.KAIDROID)).getIdList());
	}
}
