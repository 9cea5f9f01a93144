/*
 * Records audit entries in the journal and journaldetail tables without blocking callers. The
 * public add and write methods turn their arguments into an Entry at once, with lengths cut to fit
 * the columns and the details computed, and put it on a queue. One daemon thread started by the
 * constructor takes entries in order and writes each in its own transaction. shutdown queues a
 * STOP marker and waits for the thread, so entries queued before it are written.
 */
package de.ixnovo.Kai;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B3AbstractDataGroupItem;
import de.ixnovo.Kai.pojo.MaBu;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.spring.PojoHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Schreibt Einträge in das Journal (Tabellen journal und journaldetail) im Hintergrund. Die
 * Einträge werden beim Aufruf vollständig erfasst (die Datengruppen dürfen danach weiterverwendet
 * werden) und von einem eigenen Thread in der Reihenfolge der Aufrufe geschrieben. shutdown()
 * schreibt die noch wartenden Einträge und beendet den Thread.
 */
public class JournalWorker {

	/**
	 * Ein Journaleintrag mit seinen Details (Feldname, alter Wert, neuer Wert).
	 */
	private static class Entry {
		String mandant, haushalt, userid, tac, opc, msg;
		int rc;
		List<String[]> details = new ArrayList<>();
	}

	/**
	 * Marker recognised by identity in run; entries queued after it are never written.
	 */
	private static final Entry STOP = new Entry();

	/**
	 * Letzter vergebener Zeitstempel; Zeitstempel sind je JVM streng steigend und damit eindeutig.
	 */
	private static String lastZeitstempel = "";

	private final AbstractSql sql;
	private final BlockingQueue<Entry> queue = new LinkedBlockingQueue<>();
	private final Thread thread;

	public JournalWorker(AbstractSql sql) {
		this.sql = sql;
		thread = new Thread(this::run, "JournalWorker");
		// Because the thread is a daemon, the JVM can exit without waiting for it, and entries
		// still queued are lost unless shutdown was called.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Eintrag ohne Details, ohne Buchungskreis.
	 */
	public void add(String tac, String opc, String mandant, String user, int rc, String msg) {
		add(tac, opc, mandant, null, user, null, null, null, rc, msg);
	}

	/**
	 * Eintrag ohne Details.
	 */
	public void add(String tac, String opc, String mandant, String bucKr, String user, int rc, String msg) {
		add(tac, opc, mandant, bucKr, user, null, null, null, rc, msg);
	}

	/**
	 * Eintrag mit Details: die Schlüsselfelder, dann jedes Feld, dessen Wert sich zwischen
	 * oldData und newData unterscheidet (null: Anlage bzw. Löschung).
	 */
	public void add(String tac, String opc, String mandant, String bucKr, String user, B3AbstractDataGroupItem key,
			B3AbstractDataGroupItem oldData, B3AbstractDataGroupItem newData, int rc, String msg) {
		Entry e = entry(tac, opc, mandant, bucKr, user, rc, msg);
		if (key != null) {
			for (B2DataElementItem item : elements(key, new ArrayList<>())) {
				String name = item.getFieldName();
				// Key fields appear with the same old and new value so the detail rows identify
				// the record; mandant and haushalt are skipped because every journal row already
				// carries them.
				if (!"mandant".equals(name) && !"haushalt".equals(name)) {
					String v = item.toString().trim();
					e.details.add(new String[] { name, v, v });
				}
			}
		}
		Map<String, String> oldValues = values(oldData);
		Map<String, String> newValues = values(newData);
		// Names of the old data come first, then names found only in the new data. Example: old
		// {a=1, b=2}, new {b=3, c=4} gives a 1→"", b 2→3, c ""→4.
		Map<String, String> names = new LinkedHashMap<>(oldValues);
		names.putAll(newValues);
		for (String name : names.keySet()) {
			String o = oldValues.getOrDefault(name, "");
			String n = newValues.getOrDefault(name, "");
			if (!o.equals(n))
				e.details.add(new String[] { name, o, n });
		}
		queue.add(e);
	}

	/**
	 * Eintrag zu einer Änderung an einem Pojo; die Details sind die Unterschiede der beiden Pojos.
	 */
	public void write(String module, String action, String objectType, String name, User user, Object oldPojo,
			Object newPojo, int result, String comment) {
		Object pojo = newPojo != null ? newPojo : oldPojo;
		// The mandant comes from the user; without a user, it comes from the pojo only if it is a
		// MaBu.
		String mandant = user != null ? user.getMandant() : pojo instanceof MaBu ? ((MaBu) pojo).getMandant() : null;
		String buckr = pojo instanceof MaBu ? ((MaBu) pojo).getBuckr() : null;
		// Example: objectType "Anlage", name null, comment "neu" gives "Anlage", then "Anlage:
		// neu".
		String msg = ((objectType == null ? "" : objectType) + " " + (name == null ? "" : name)).trim();
		if (comment != null && !comment.isEmpty())
			msg = msg.isEmpty() ? comment : msg + ": " + comment;
		Entry e = entry(module, action, mandant, buckr, user != null ? user.getUserid() : null, result, msg);
		Map diffs = PojoHelper.getDiffs(oldPojo, newPojo);
		if (diffs != null) {
			for (Object o : diffs.entrySet()) {
				Map.Entry d = (Map.Entry) o;
				// Each diff value is taken as a two-element array holding the old value at index 0
				// and the new value at index 1.
				Object[] v = (Object[]) d.getValue();
				e.details.add(new String[] { String.valueOf(d.getKey()), v[0] == null ? "" : v[0].toString(),
						v[1] == null ? "" : v[1].toString() });
			}
		}
		queue.add(e);
	}

	/**
	 * Schreibt die wartenden Einträge und beendet den Thread.
	 */
	public void shutdown() {
		queue.add(STOP);
		try {
			// Blocks until every entry queued before STOP has been written; on interrupt the flag
			// is restored and the method returns without waiting.
			thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Null becomes "" and values longer than the column are cut, so the inserts in write(Entry) do
	 * not fail on length.
	 */
	private static Entry entry(String tac, String opc, String mandant, String bucKr, String user, int rc, String msg) {
		Entry e = new Entry();
		e.tac = cut(tac, 12);
		e.opc = cut(opc, 4);
		e.mandant = cut(mandant == null ? null : mandant.trim(), 3);
		e.haushalt = cut(bucKr == null ? null : bucKr.trim(), 4);
		e.userid = cut(user == null ? null : user.trim(), 50);
		e.rc = rc;
		e.msg = cut(msg, 255);
		return e;
	}

	private static String cut(String s, int len) {
		if (s == null)
			return "";
		// Example: cut("ABCDE", 4) returns "ABCD".
		return s.length() > len ? s.substring(0, len) : s;
	}

	/**
	 * Walks nested groups depth first and collects the leaf elements in field order into l.
	 */
	private static List<B2DataElementItem> elements(B3AbstractDataGroupItem group, List<B2DataElementItem> l) {
		for (B2DataItem item : group.getFields()) {
			if (item instanceof B3AbstractDataGroupItem)
				elements((B3AbstractDataGroupItem) item, l);
			else if (item instanceof B2DataElementItem)
				l.add((B2DataElementItem) item);
		}
		return l;
	}

	private static Map<String, String> values(B3AbstractDataGroupItem group) {
		Map<String, String> m = new LinkedHashMap<>();
		if (group != null)
			for (B2DataElementItem item : elements(group, new ArrayList<>()))
				m.putIfAbsent(item.getFieldName(), item.toString().trim());
		return m;
	}

	/**
	 * Synchronized and static, so all JournalWorker instances in the JVM share one sequence. If
	 * the clock yields a value not greater than the last one, for example the same value twice,
	 * the last value plus one is used instead.
	 */
	private static synchronized String nextZeitstempel() {
		String z = Methods.getCurrentDateTime();
		if (z.compareTo(lastZeitstempel) <= 0)
			z = String.valueOf(Long.parseLong(lastZeitstempel) + 1);
		lastZeitstempel = z;
		return z;
	}

	private void run() {
		while (true) {
			Entry e;
			try {
				e = queue.take();
			} catch (InterruptedException ex) {
				// An interrupt ends the thread, and entries still in the queue are not written.
				return;
			}
			if (e == STOP)
				return;
			try {
				write(e);
			} catch (Exception ex) {
				// A failed entry is logged and skipped, so later entries are still written.
				B2Protocol.getInstance().printError(ex);
			}
		}
	}

	private void write(Entry e) {
		// The timestamp is the shared key of the journal row and its detail rows.
		String zeitstempel = nextZeitstempel();
		sql.beginTransaction();
		try {
			sql.executeUpdate(
					"insert into journal (mandant, haushalt, zeitstempel, userid, tac, opc, rc, msg, hasdetail) values (?, ?, ?, ?, ?, ?, ?, ?, ?)",
					new Object[] { e.mandant, e.haushalt, zeitstempel, e.userid, e.tac, e.opc, e.rc, e.msg,
							e.details.isEmpty() ? " " : "X" });
			// Detail rows are numbered from 1 in the order they were collected.
			int lfdnr = 0;
			for (String[] d : e.details) {
				sql.executeUpdate(
						"insert into journaldetail (mandant, haushalt, zeitstempel, lfdnr, feldname, alterwert, neuerwert) values (?, ?, ?, ?, ?, ?, ?)",
						new Object[] { e.mandant, e.haushalt, zeitstempel, ++lfdnr, cut(d[0], 50), cut(d[1], 255),
								cut(d[2], 255) });
			}
			sql.commit();
		} catch (Exception ex) {
			sql.rollback();
			// After the rollback neither the journal row nor any of its details remain; run logs
			// this exception.
			throw new RuntimeException("Journal: " + e.tac + " " + e.opc, ex);
		}
	}
}
