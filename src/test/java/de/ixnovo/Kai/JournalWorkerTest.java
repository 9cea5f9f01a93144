package de.ixnovo.Kai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.ixnovo.Kai.data.DtaOrgEinheitData;
import de.ixnovo.Kai.data.DtaOrgEinheitPKey;
import de.ixnovo.Kai.pojo.OrgEinheit;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.tools.ServerDb;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class JournalWorkerTest {
	private static AbstractSql sql;

	@BeforeClass
	public static void createDatabase() throws Exception {
		sql = ServerDb.create("journalworker" + System.nanoTime());
	}

	/**
	 * Entries are written in call order under distinct time stamps; shutdown writes what is still
	 * queued. A change logs the key fields and the changed fields as details, a delete the old
	 * values; entries without groups have no details; a missing mandant is stored blank.
	 */
	@Test
	public void writesDataGroupEntriesAndShutsDown() throws Exception {
		DtaOrgEinheitPKey key = new DtaOrgEinheitPKey();
		key.manHH.mandant.setContent("001");
		key.manHH.haushalt.setContent("0100");
		key.orgeinheit.setContent("OE1");
		DtaOrgEinheitData oldData = new DtaOrgEinheitData();
		oldData.bezeichnung.setContent("alt");
		DtaOrgEinheitData newData = new DtaOrgEinheitData();
		newData.bezeichnung.setContent("neu");

		JournalWorker jw = new JournalWorker(sql);
		jw.add("ORGPUT", "IUPD", "001", "0100", "hugo", key, oldData, newData, 0, "geändert");
		// the caller reuses its groups right away; the entry keeps the values of the call
		newData.bezeichnung.setContent("später");
		jw.add("ORGPUT", "IDEL", "001", "0100", "hugo", key, oldData, null, 0, "gelöscht");
		jw.add("ABIPUT", "IUPS", "001", "0100", "hugo", 0, "Inventur 1 gestartet");
		jw.add("LOGL", "LOGI", null, "hugo", 4, "falsches Passwort");
		jw.shutdown();

		List<String[]> rows = rows("ORGPUT", "ABIPUT", "LOGL");
		assertEquals(4, rows.size());
		for (int i = 1; i < rows.size(); i++)
			assertTrue(rows.get(i - 1)[0].compareTo(rows.get(i)[0]) < 0);
		assertEquals("ORGPUT IUPD 0 geändert X", String.join(" ", rows.get(0)[4], rows.get(0)[5], rows.get(0)[6], rows.get(0)[7], rows.get(0)[8]));
		assertEquals(" ", rows.get(2)[8]);
		assertEquals("", rows.get(3)[1].trim());
		assertEquals("4", rows.get(3)[6]);

		assertEquals("orgeinheit OE1 OE1|bezeichnung alt neu", details(rows.get(0)[0]));
		assertEquals("orgeinheit OE1 OE1|bezeichnung alt ", details(rows.get(1)[0]));
	}

	/**
	 * JournalService.log: a change to a pojo is journaled for the user's mandant and the pojo's
	 * Buchungskreis, with the changed properties as details.
	 */
	@Test
	public void writesPojoChange() throws Exception {
		User user = new User();
		user.setMandant("001");
		user.setUserid("admin");
		OrgEinheit oe = new OrgEinheit();
		oe.setMandant("001");
		oe.setBuckr("0100");
		oe.setOrgeinheit("OE2");
		JournalWorker jw = new JournalWorker(sql);
		jw.write("Stammdaten", "NEU", "OrgEinheit", "OE2", user, null, oe, 0, "angelegt");
		jw.shutdown();

		List<String[]> rows = rows("Stammdaten");
		assertEquals(1, rows.size());
		assertEquals("NEU admin 001 0100 X", String.join(" ", rows.get(0)[5], rows.get(0)[3], rows.get(0)[1], rows.get(0)[2], rows.get(0)[8]));
		assertEquals("OrgEinheit OE2: angelegt", rows.get(0)[7]);
		assertTrue(details(rows.get(0)[0]).contains("orgeinheit  OE2"));
	}

	private static List<String[]> rows(String... tacs) throws Exception {
		List<String[]> rows = new ArrayList<>();
		ResultSet rs = sql.executeQuery("select zeitstempel, mandant, haushalt, userid, tac, opc, rc, msg, hasdetail from journal order by zeitstempel", null);
		try {
			while (rs.next())
				if (List.of(tacs).contains(rs.getString(5)))
					rows.add(new String[] { rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5),
							rs.getString(6), rs.getString(7), rs.getString(8), rs.getString(9) });
		} finally {
			sql.close(rs);
		}
		return rows;
	}

	private static String details(String zeitstempel) throws Exception {
		StringBuilder sb = new StringBuilder();
		ResultSet rs = sql.executeQuery("select feldname, alterwert, neuerwert from journaldetail where zeitstempel=? order by lfdnr", new Object[] { zeitstempel });
		try {
			while (rs.next())
				sb.append(sb.length() > 0 ? "|" : "").append(rs.getString(1)).append(' ').append(rs.getString(2)).append(' ').append(rs.getString(3));
		} finally {
			sql.close(rs);
		}
		return sb.toString();
	}
}
