/*
 * Runs a device's whole life cycle in one test against three in-process providers, each on its own
 * new Derby database. The server database is seeded by SQL. The device then downloads its work,
 * counts on it and uploads twice. Its data is then exported into the third database, and finally
 * the device is reset. Every sync goes through KaiDroidSync with one shared Listener, and the
 * finally block resets all three providers even when an assertion fails.
 */
package de.ixnovo.Kai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.ixnovo.Basics.IB2Thread;
import de.ixnovo.Kai.client.LocalServiceProviderImpl;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.KaiTestDb;
import de.ixnovo.Kai.shared.enumeration.SyncMode;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.kaidroid.inventur.KaiDroidSync;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Download of a device's work from a server database, upload (repeatable) of what the device counted, export of
 * the device data into an empty database and reset, each through KaiDroidSync between two
 * in-process providers on Derby.
 */
public class AbstractSyncTest {

	/**
	 * Collects the protocol lines so the reset can be checked by its closing line; progress and
	 * stop are ignored.
	 */
	private static class Listener implements SyncStatusListener, IB2Thread {
		final List<String> lines = new ArrayList<>();

		@Override
		public void newProtocolLine(String line) {
			lines.add(line);
		}

		@Override
		public void progress(String title, int current, int max) {
		}

		@Override
		public void stop() {
		}
	}

	@Test
	public void downloadUploadExportAndReset() throws Exception {
		// Three separate databases: server, device, and an empty export target.
		LocalServiceProviderImpl server = KaiTestDb.create();
		LocalServiceProviderImpl device = KaiTestDb.create();
		LocalServiceProviderImpl export = KaiTestDb.create();
		try {
			AbstractSql s = server.getSqlBean().get();
			KaiTestDb.insert(s, "mandanten", "mandant, bezeichnung", "A01", "Alpha");
			KaiTestDb.insert(s, "buchungskreise", "mandant, buckr, bezeichnung, autoinvnum, noanlbu, invnumformatclass", "A01", "0001", "Alpha Eins", 0, 0, "de.ixnovo.Kai.formatter.StandardPattern");
			KaiTestDb.insert(s, "benutzer", "mandant, userid, passwd, name", "A01", "hugo", "geheim", "Hugo");
			KaiTestDb.insert(s, "permissions", "mandant, userid, buckr, p_online, p_offline, p_anl, p_config, p_admin", "A01", "hugo", "0001", 3, 3, 0, 2, 2);
			KaiTestDb.insert(s, "gebaeude", "mandant, haushalt, gebaeude, bezeichnung", "A01", "0001", "G1", "Haus");
			KaiTestDb.insert(s, "orgeinheit", "mandant, haushalt, orgeinheit, bezeichnung", "A01", "0001", "OE1", "Verwaltung");
			KaiTestDb.insert(s, "haupttypen", "mandant, haushalt, haupttyp, bezeichnung", "A01", "0001", "001", "Möbel");
			KaiTestDb.insert(s, "untertypen", "mandant, haushalt, haupttyp, untertyp, bezeichnung", "A01", "0001", "001", "01", "Stuhl");
			KaiTestDb.insert(s, "abistamm", "mandant, haushalt, abinummer, bezeichnung, status", "A01", "0001", "INV0000001", "Inventur", 2);
			// Two walks of one inventory, for DEV1 and DEV2; only the DEV1 walk is expected on the
			// device, as the count of 1 below shows.
			KaiTestDb.insert(s, "gangliste", "mandant, haushalt, abinummer, gangnr, status, resourceid", "A01", "0001", "INV0000001", "001", 0, "DEV1");
			KaiTestDb.insert(s, "gangliste", "mandant, haushalt, abinummer, gangnr, status, resourceid", "A01", "0001", "INV0000001", "002", 0, "DEV2");
			KaiTestDb.insert(s, "raumliste", "mandant, haushalt, abinummer, gangnr, gebaeude, etage, raum, status", "A01", "0001", "INV0000001", "001", "G1", "EG", "R1", 0);
			// istgebaeude starts empty, so the G1 found after the upload can only have come from
			// the device.
			KaiTestDb.insert(s, "zaehlliste", "mandant, haushalt, abinummer, gangnr, nummer, bezeichnung, sollgebaeude, solletage, sollraum, istgebaeude", "A01", "0001", "INV0000001", "001", "100", "Tisch", "G1", "EG", "R1", "");
			KaiTestDb.insert(s, "inventar", "mandant, haushalt, nummer, haupttyp, untertyp, bezeichnung, abinummer", "A01", "0001", "100", "001", "01", "Tisch", "INV0000001");
			// An item with no abinummer, which the device is still expected to receive (checked
			// with like '98%').
			KaiTestDb.insert(s, "inventar", "mandant, haushalt, nummer, haupttyp, untertyp, bezeichnung", "A01", "0001", "98000001", "001", "01", "Muster Stuhl");
			KaiTestDb.insert(s, "inventarfremd", "mandant, nummer, fremdschluessel", "A01", "100", "FK-100");

			User hugo = new User();
			hugo.setMandant("A01");
			hugo.setUserid("hugo");
			Buchungskreis bk = new Buchungskreis();
			bk.setMandant("A01");
			bk.setBuckr("0001");
			Listener listener = new Listener();

			// Download: the server is the source and the device the target, for device DEV1.
			KaiDroidSync.sync(server, device, hugo, bk, "DEV1", SyncMode.NETWORK, "!download", listener);
			AbstractSql d = device.getSqlBean().get();
			// The password is only checked for being non-empty; any non-empty value becomes "hugo"
			// in the joined string, so the test never depends on how it is stored.
			assertEquals("Alpha|hugo|3|Haus|Verwaltung|01", String.join("|", value(d, "select bezeichnung from mandanten"),
					value(d, "select passwd from benutzer").isEmpty() ? "" : "hugo", value(d, "select p_online from permissions"),
					value(d, "select bezeichnung from gebaeude"), value(d, "select bezeichnung from orgeinheit"),
					value(d, "select untertyp from untertypen")));
			assertNotNull(value(d, "select lizenz from btfsystem"));
			// The server holds two gangliste rows, yet each table must hold exactly one.
			assertEquals("1|1|1|1", String.join("|", value(d, "select count(*) from abistamm"), value(d, "select count(*) from gangliste"),
					value(d, "select count(*) from raumliste"), value(d, "select count(*) from zaehlliste")));
			assertEquals("100|98000001|FK-100", String.join("|", value(d, "select nummer from inventar where abinummer='INV0000001'"),
					value(d, "select nummer from inventar where nummer like '98%'"), value(d, "select fremdschluessel from inventarfremd")));

			// counted on the device: the listed item, one new item with a photo, the room finished
			d.executeUpdate("update zaehlliste set istgebaeude='G1', istetage='EG', istraum='R1', istmenge=1, einheit='STK' where nummer='100'");
			d.executeUpdate("update raumliste set status=3");
			KaiTestDb.insert(d, "inventartmp", "mandant, haushalt, abinummer, gangnr, nummer, bezeichnung, gebaeude, etage, raum", "A01", "0001", "INV0000001", "001", "200", "Neu", "G1", "EG", "R1");
			// The photo is 40000 bytes of 7, with the last byte set to 1, so the comparisons below
			// also check the end of the blob and not only its length and fill.
			byte[] foto = new byte[40000];
			Arrays.fill(foto, (byte) 7);
			foto[39999] = 1;
			KaiTestDb.insert(d, "inventarfototmp", "mandant, haushalt, abinummer, gangnr, nummer, daten", "A01", "0001", "INV0000001", "001", "200", foto);

			// Upload: the device is now the source and the server the target.
			KaiDroidSync.sync(device, server, hugo, bk, "DEV1", SyncMode.NETWORK, "!upload", listener);
			// a second upload replaces the first one's results of the walk
			KaiDroidSync.sync(device, server, hugo, bk, "DEV1", SyncMode.NETWORK, "!upload", listener);
			// These checks run after the second upload, so they show the state that the repeated
			// upload leaves.
			assertEquals("G1", value(s, "select istgebaeude from zaehlliste where nummer='100'"));
			assertEquals("3", value(s, "select status from raumliste"));
			assertEquals("Neu", value(s, "select bezeichnung from inventartmp where nummer='200'"));
			assertArrayEquals(foto, bytes(s, "select daten from inventarfototmp"));

			// export: the device's data (with counts, new item and photo) into an empty database
			KaiDroidSync.sync(device, export, hugo, bk, "DEV1", SyncMode.FILEEXP, "!fileExport", listener);
			// The export target starts empty, so everything found here was written by the export.
			AbstractSql e = export.getSqlBean().get();
			assertEquals("G1|Neu", value(e, "select istgebaeude from zaehlliste") + "|" + value(e, "select bezeichnung from inventartmp"));
			assertArrayEquals(foto, bytes(e, "select daten from inventarfototmp"));

			// Reset has no source and clears only the device.
			KaiDroidSync.sync(null, device, hugo, bk, "DEV1", SyncMode.NETWORK, "!reset", listener);
			// Each table is named in the failure message, so the table that was not emptied is
			// reported.
			for (String t : new String[] { "abistamm", "gangliste", "raumliste", "zaehlliste", "inventartmp", "inventarfototmp", "inventar" })
				assertEquals(t, "0", value(d, "select count(*) from " + t));
			// The protocol line is the listener's only sign that the reset ran to the end.
			assertTrue(listener.lines.contains("!reset beendet."));
		} finally {
			// The providers are reset in the finally block, so a failed assertion does not leave
			// the databases behind.
			server.reset();
			device.reset();
			export.reset();
		}
	}

	/**
	 * Returns the first column of the first row, trimmed, or null when the query finds no row; the
	 * result set is closed in every case.
	 */
	private static String value(AbstractSql sql, String q) throws Exception {
		ResultSet rs = sql.executeQuery(q);
		try {
			return rs.next() ? String.valueOf(rs.getObject(1)).trim() : null;
		} finally {
			sql.close(rs);
		}
	}

	/**
	 * Like value, but returns the raw bytes, so blobs can be compared with assertArrayEquals.
	 */
	private static byte[] bytes(AbstractSql sql, String q) throws Exception {
		ResultSet rs = sql.executeQuery(q);
		try {
			return rs.next() ? rs.getBytes(1) : null;
		} finally {
			sql.close(rs);
		}
	}
}
