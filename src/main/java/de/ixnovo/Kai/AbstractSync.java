/*
 * Runs one synchronization command for a Buchungskreis between two ServiceProviders, reporting
 * each step to the log and to registered listeners. Download calls the source's remote
 * transactions through a B2Connection and writes the results into the target database in one
 * transaction that first deletes the old data. Upload reads the source database and sends rows one
 * at a time to the target's transactions, with no surrounding transaction. Reset only deletes rows
 * in the target database. Subclasses supply the progress display and the database dump. Shared
 * helpers handle paged queries, single-row puts, block-wise photo transfer and inserts built from
 * groups or annotated pojos.
 */
package de.ixnovo.Kai;

import de.ixnovo.Annotations.DBDataConverter;
import de.ixnovo.Annotations.Table;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.IB2Thread;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B3AbstractDataGroupItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.data.DtaAbiStamm;
import de.ixnovo.Kai.data.DtaAbiStammPKey;
import de.ixnovo.Kai.data.DtaGang;
import de.ixnovo.Kai.data.DtaGangPKey;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaInvFotoGetReq;
import de.ixnovo.Kai.data.DtaInvFotoGetResp;
import de.ixnovo.Kai.data.DtaInvFotoPKey;
import de.ixnovo.Kai.data.DtaInvFotoPutResp;
import de.ixnovo.Kai.data.DtaInvFotoTmpGetReq;
import de.ixnovo.Kai.data.DtaInvFotoTmpPutReq;
import de.ixnovo.Kai.data.DtaInvTmp;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaRaumListe;
import de.ixnovo.Kai.data.DtaResIDPKey;
import de.ixnovo.Kai.data.DtaUType;
import de.ixnovo.Kai.data.DtaZaehlListe;
import de.ixnovo.Kai.data.DtaZaehlListePKey;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;
import de.ixnovo.Kai.shared.enumeration.SyncMode;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import de.ixnovo.spring.AnnotationHelper;
import de.ixnovo.spring.server.DBFieldInfo;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Abgleich der Daten eines Buchungskreises zwischen zwei ServiceProvidern: der erste ist die Quelle,
 * der zweite das Ziel.
 * <ul>
 * <li>!download: Lizenz, Mandant, Buchungskreise, Benutzer und Berechtigungen über die Services,
 * die Stammdaten des Buchungskreises und des Mandanten (BULK-Abfragen), die offenen Gänge der Ressource (filenamepart) mit
 * Inventur, Inventurbereichen, Raum- und Zählliste, erfassten Inventargütern, deren Fotos, den
 * Inventargütern der Inventur und den Mustern über die Transaktionen der Quelle. Das Ziel braucht
 * eine Datenbank (SQLBean); seine Daten des Mandanten werden vorher entfernt.</li>
 * <li>!upload: je Gang der Quelle setzt das Ziel seine Zählergebnisse zurück (GANGPUT IDEZ); dann
 * gehen die gezählten Zeilen der Zählliste, die erfassten Inventargüter mit Fotos und der Status der
 * Räume aus der Datenbank der Quelle über die Transaktionen des Ziels.</li>
 * <li>!reset: entfernt die Daten des Buchungskreises aus der Datenbank des Ziels (ohne Quelle).</li>
 * </ul>
 */
public abstract class AbstractSync {

	/**
	 * Länge eines Fotoblocks der Transaktionen FOTOGET, FOTOTMPGET und FOTOTMPPUT.
	 */
	private static final int FOTO_BLOCK = 32767;

	/**
	 * Stammdaten: Transaktion (BULK) mit Antwortvorlage und Tabelle.
	 */
	private static final Object[][] STAMMDATEN = {
			{ "RBKQRY", MessageFactory.qryRbkResp, "rubrik" },
			{ "TABQRY", MessageFactory.qryTabResp, "tabellen" },
			{ "HTYQRY", MessageFactory.qryHTypeResp, "haupttypen" },
			{ "UTYQRY", MessageFactory.qryUTypeResp, "untertypen" },
			{ "FIDQRY", MessageFactory.qryFreeItemResp, "freeitemsdef" },
			{ "ORGQRY", MessageFactory.qryOrgResp, "orgeinheit" },
			{ "BERQRY", MessageFactory.qryBereichResp, "bereich" },
			{ "GEBQRY", MessageFactory.qryGebResp, "gebaeude" },
			{ "ETAQRY", MessageFactory.qryEtaResp, "etagen" },
			{ "RAUQRY", MessageFactory.qryRauResp, "raeume" },
			{ "MENQRY", MessageFactory.qryMenResp, "mengeneinheit" } };

	/**
	 * Daten eines Buchungskreises (Spalten mandant und haushalt).
	 */
	private static final String[] BUCKR_TABELLEN = { "inventarfototmp", "inventartmp", "zaehlliste", "raumliste",
			"gangliste", "abibereich", "abistamm", "inventarfoto", "inventar" };

	private final ServiceProvider source;
	private final ServiceProvider target;
	private final User loginUser;
	private final Buchungskreis buckr;
	private final String filenamepart;
	private final SyncMode syncMode;
	private final String command;
	private final boolean dump;
	private final List<SyncStatusListener> listeners = new ArrayList<>();

	/**
	 * @param source Quelle der Daten (null bei !reset)
	 * @param target Ziel der Daten
	 * @param filenamepart Ressourcen-ID des Geräts; ihre Gänge werden heruntergeladen
	 * @param command !download, !upload oder !reset
	 * @param dump true: vor dem Download wird die Zieldatenbank mit dumpDatabase gesichert
	 */
	protected AbstractSync(ServiceProvider source, ServiceProvider target, User loginUser, Buchungskreis buckr,
			String filenamepart, SyncMode syncMode, String command, boolean dump) {
		this.source = source;
		this.target = target;
		this.loginUser = loginUser;
		this.buckr = buckr;
		this.filenamepart = filenamepart;
		this.syncMode = syncMode;
		this.command = command;
		this.dump = dump;
	}

	public void addSyncStatusListener(SyncStatusListener listener) {
		listeners.add(listener);
	}

	public void writeProtocol(String line) {
		B2Protocol.getInstance().info("Sync: " + line);
		// Listeners are called after logging, in registration order, on the calling thread.
		for (SyncStatusListener l : listeners)
			l.newProtocolLine(line);
	}

	protected abstract void setProgressBar(IB2Thread thread, String prefix, int current, int max);

	protected abstract void dumpDatabase(String user, String dbServer, String dbName, String buchungskreis,
			AbstractSql sql);

	public void execute(IB2Thread thread) throws Exception {
		writeProtocol(command + " " + buckr.getMandant() + "/" + buckr.getBuckr() + " (" + syncMode + ") gestartet.");
		// The command must match exactly, including case. An unknown command throws before the
		// closing protocol line is written.
		if (command.equals("!download"))
			download(thread);
		else if (command.equals("!upload"))
			upload(thread);
		else if (command.equals("!reset"))
			reset(thread);
		else
			throw new IllegalArgumentException("Unbekannter Synchronisationsbefehl " + command);
		// Reached only when the command finished without an exception.
		writeProtocol(command + " beendet.");
	}

	// --- !reset ---------------------------------------------------------------------------------

	private void reset(IB2Thread thread) {
		AbstractSql sql = target.getSqlBean().get();
		// The delete runs in one transaction: a runtime exception rolls back every table and is
		// rethrown.
		sql.beginTransaction();
		try {
			deleteBuckr(sql, thread);
			sql.commit();
		} catch (RuntimeException e) {
			sql.rollback();
			throw e;
		}
	}

	private void deleteBuckr(AbstractSql sql, IB2Thread thread) {
		int i = 0;
		for (String table : BUCKR_TABELLEN) {
			// Progress counts the tables from 1 to 9.
			setProgressBar(thread, "Löschen", ++i, BUCKR_TABELLEN.length);
			// Dependent rows are found through the nummer of this Buchungskreis's inventar rows,
			// so they must be deleted while those rows still exist.
			if (table.equals("inventar"))
				for (String t : new String[] { "inventarfremd", "suchfelder" })
					sql.executeUpdate("delete from " + t + " where mandant=? and nummer in (select nummer from inventar"
							+ " where mandant=? and haushalt=?)", buckr.getMandant(), buckr.getMandant(), buckr.getBuckr());
			// executeUpdate returns the number of deleted rows; tables with none are not reported.
			int n = sql.executeUpdate("delete from " + table + " where mandant=? and haushalt=?", buckr.getMandant(),
					buckr.getBuckr());
			if (n > 0)
				writeProtocol(table + ": " + n + " Zeilen gelöscht.");
		}
	}

	// --- !download ------------------------------------------------------------------------------

	private void download(IB2Thread thread) throws Exception {
		AbstractSql sql = target.getSqlBean().get();
		// The dump runs before the transaction starts and before anything is deleted.
		if (dump)
			dumpDatabase(loginUser.getUserid(), target.getSqlBean().getDbClass(), target.getSqlBean().getDbName(),
					buckr.getBuckr(), sql);
		B2Connection con = new B2Connection(source.getIpLen10Service(), loginUser.getUserid(), "Kai", "03.00");
		String mandant = buckr.getMandant();
		// Everything up to commit is one transaction: any failure restores the target's old data,
		// including the rows deleted here.
		sql.beginTransaction();
		try {
			// alte Daten des Mandanten entfernen
			deleteBuckr(sql, thread);
			// Removes master data rows of this Buchungskreis and of haushalt '0000'.
			for (Object[] s : STAMMDATEN)
				sql.executeUpdate("delete from " + s[2] + " where mandant=? and (haushalt=? or haushalt='0000')", mandant,
						buckr.getBuckr());
			// Removes every row of the mandant in these tables.
			for (String t : new String[] { "permissions", "benutzer", "buchungskreise", "mandanten" })
				sql.executeUpdate("delete from " + t + " where mandant=?", mandant);

			// Lizenz (ohne Anlagenbuchhaltung), Mandant, Buchungskreise, Benutzer
			sql.executeUpdate("update btfsystem set lizenz=?", source.getLizenzService().getEncryptedLizenz());
			Mandant m = source.getMandantenService().getMandant(loginUser, mandant);
			insertPojo(sql, m);
			for (Object bk : source.getMandantenService().getAllBuchungskreisePerMandant(loginUser, m, ManBuckrMode.SYNC))
				insertPojo(sql, bk);
			// Users are matched by userid; if the source list lacks the logged-in user, that user
			// is added so the target always has an account for them.
			List users = new ArrayList(source.getUserService().getAllUserPerMandant(loginUser, m, Boolean.TRUE));
			if (users.stream().noneMatch(u -> ((User) u).getUserid().equals(loginUser.getUserid())))
				users.add(loginUser);
			for (Object u : users) {
				insertPojo(sql, u);
				// Permissions are fetched per user, with the logged-in user as the caller.
				for (Object p : source.getUserService().getAllPermissionsPerUser(loginUser, (User) u))
					insertPojo(sql, p);
			}
			writeProtocol("Mandant, " + users.size() + " Benutzer und Lizenz übernommen.");

			// Stammdaten
			DtaMandantPKey manKey = new DtaMandantPKey();
			manKey.mandant.setContent(mandant);
			manKey.haushalt.setContent(buckr.getBuckr());
			List<B3DataGroupItem> untertypen = new ArrayList<>();
			int step = 0;
			for (Object[] s : STAMMDATEN) {
				setProgressBar(thread, "Stammdaten", ++step, STAMMDATEN.length);
				// Each table gets a fresh BULK request from the template, with the
				// mandant/haushalt key copied in by name.
				B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryBulkReq);
				req.sKey.copyFrom(manKey);
				String table = (String) s[2];
				int n = query(con, (String) s[0], "BULK", req, MessageFactory.newQryResp((B3MessageQryResponse) s[1]), row -> {
					// Zeilen anderer Buchungskreise des Mandanten können schon vorhanden sein
					B2DataItem key = row.getItemByFieldName("pKey");
					if (key instanceof B3AbstractDataGroupItem)
						sql.executeUpdate("delete from " + table + " where " + ((B3AbstractDataGroupItem) key).getWhereString(), key);
					insert(sql, table, row);
					// Untertyp rows are cloned and kept for the pattern queries at the end of the
					// download.
					if (row instanceof DtaUType)
						untertypen.add((B3DataGroupItem) row.clone());
				});
				writeProtocol(table + ": " + n + " Zeilen.");
			}

			// Gänge der Ressource in offenen Inventuren
			B3MessageQryRequest gangReq = MessageFactory.newQryReq(MessageFactory.qryGangByIdReq);
			((DtaResIDPKey) gangReq.sKey).manHH.copyFrom(manKey);
			((DtaResIDPKey) gangReq.sKey).manHH.haushalt.setContent(buckr.getBuckr());
			((DtaResIDPKey) gangReq.sKey).resourceid.setContent(filenamepart);
			List<DtaGangPKey> gaenge = new ArrayList<>();
			Map<String, DtaAbiStammPKey> inventuren = new LinkedHashMap<>();
			// Each gang is inserted and its key cloned. putIfAbsent keys the inventories by
			// abinummer text, so an inventory with several gangs is loaded once, using the key of
			// its first gang.
			query(con, "GANGQRY", "IQRE", gangReq, MessageFactory.newQryResp(MessageFactory.qryGangResp), row -> {
				DtaGang gang = (DtaGang) row;
				insert(sql, "gangliste", gang);
				gaenge.add((DtaGangPKey) gang.pKey.clone());
				inventuren.putIfAbsent(gang.pKey.abikey.abinummer.toString(), (DtaAbiStammPKey) gang.pKey.abikey.clone());
			});
			writeProtocol("Gänge: " + gaenge.size());

			for (DtaAbiStammPKey abiKey : inventuren.values()) {
				B3MessageGetRequest abiReq = MessageFactory.newGetReq(MessageFactory.getAbiStammReq);
				abiReq.pKey.copyFrom(abiKey);
				B3MessageGetResponse abiResp = MessageFactory.newGetResp(MessageFactory.getAbiStammResp);
				// check throws when the return code is nonzero, so no abistamm row is inserted for
				// a failed read.
				check(con, "ABIGET", "IANZ", con.anfragen3("ABIGET", "IANZ", abiReq, abiResp));
				insert(sql, "abistamm", (DtaAbiStamm) abiResp.data);
				query(con, "ABBQRY", "IQRY", qryReq(MessageFactory.qryAbiBereichReq, abiKey),
						MessageFactory.newQryResp(MessageFactory.qryAbiBereichResp), row -> insert(sql, "abibereich", row));
				// insertInventar skips items that already exist, so items shared with patterns are
				// not duplicated.
				int n = query(con, "INVQRY", "IQRA", qryReq(MessageFactory.qryInvAbiReq, abiKey),
						MessageFactory.newQryResp(MessageFactory.qryInvResp), row -> insertInventar(sql, (DtaInv) row));
				writeProtocol("Inventur " + abiKey.abinummer.toString().trim() + ": " + n + " Inventargüter.");
				List<DtaInvFotoPKey> fotos = new ArrayList<>();
				// Photo keys are collected first and the photos fetched afterwards, one by one.
				query(con, "FOTOQRY", "IQRA", qryReq(MessageFactory.qryFotoAbiReq, abiKey),
						MessageFactory.newQryResp(MessageFactory.qryFotoResp), row -> fotos.add((DtaInvFotoPKey) row.clone()));
				for (DtaInvFotoPKey fotoKey : fotos) {
					B3MessageGetRequest fotoReq = MessageFactory.newGetReq(MessageFactory.getFotoReq);
					((DtaInvFotoGetReq) fotoReq.pKey).pKey.copyFrom(fotoKey);
					// The request's own fileName and pos fields carry the continuation state
					// between blocks.
					byte[] daten = readFoto(con, "FOTOGET", "IGET", fotoReq, ((DtaInvFotoGetReq) fotoReq.pKey).fileName,
							((DtaInvFotoGetReq) fotoReq.pKey).pos, MessageFactory.newGetResp(MessageFactory.getFotoResp));
					// The key group and the collected bytes are passed as the parameters for the
					// four placeholders.
					sql.executeUpdate("insert into inventarfoto (mandant, haushalt, nummer, daten) values (?, ?, ?, ?)",
							fotoKey, daten);
				}
			}

			int g = 0;
			for (DtaGangPKey gangKey : gaenge) {
				setProgressBar(thread, "Gänge", ++g, gaenge.size());
				// Per gang, the room list, count list, captured items and temporary photos are
				// loaded in that order.
				int r = query(con, "RLSTQRY", "IQRY", qryReq(MessageFactory.qryRlstReq, gangKey),
						MessageFactory.newQryResp(MessageFactory.qryRlstResp), row -> insert(sql, "raumliste", row));
				int z = query(con, "ZLSTQRY", "IQRY", qryReq(MessageFactory.qryZlstReq, gangKey),
						MessageFactory.newQryResp(MessageFactory.qryZlstResp), row -> insert(sql, "zaehlliste", row));
				int t = query(con, "INVTMPQRY", "IQRY", qryReq(MessageFactory.qryInvTmpReq, gangKey),
						MessageFactory.newQryResp(MessageFactory.qryInvTmpResp), row -> insert(sql, "inventartmp", row));
				List<DtaZaehlListePKey> fotos = new ArrayList<>();
				query(con, "FOTOTMPQRY", "IQRY", qryReq(MessageFactory.qryFotoTmpReq, gangKey),
						MessageFactory.newQryResp(MessageFactory.qryFotoTmpResp), row -> fotos.add((DtaZaehlListePKey) row.clone()));
				for (DtaZaehlListePKey fotoKey : fotos) {
					B3MessageGetRequest fotoReq = MessageFactory.newGetReq(MessageFactory.getFotoTmpReq);
					((DtaInvFotoTmpGetReq) fotoReq.pKey).pKey.copyFrom(fotoKey);
					byte[] daten = readFoto(con, "FOTOTMPGET", "IGET", fotoReq, ((DtaInvFotoTmpGetReq) fotoReq.pKey).fileName,
							((DtaInvFotoTmpGetReq) fotoReq.pKey).pos, MessageFactory.newGetResp(MessageFactory.getFotoTmpResp));
					sql.executeUpdate("insert into inventarfototmp (mandant, haushalt, abinummer, gangnr, nummer, daten) values (?, ?, ?, ?, ?, ?)",
							fotoKey, daten);
				}
				writeProtocol("Gang " + gangKey.abikey.abinummer.toString().trim() + "/" + gangKey.gangnr.toString().trim()
						+ ": " + r + " Räume, " + z + " Zähllistenzeilen, " + t + " erfasste Inventargüter, " + fotos.size() + " Fotos.");
			}

			// Muster der Untertypen des Buchungskreises
			int muster = 0;
			for (B3DataGroupItem ut : untertypen) {
				DtaUType utyp = (DtaUType) ut;
				// Only Untertypen whose haushalt equals this Buchungskreis filled to 4 characters
				// are used, so mandant-wide rows are skipped.
				if (!utyp.pKey.hauptTypeKey.manHH.haushalt.toString().equals(B2Convert.fill(buckr.getBuckr(), 4)))
					continue;
				// Patterns arrive as DtaInv rows and go through insertInventar, so existing items
				// are skipped.
				muster += query(con, "MUSQRY", "IQRY", qryReq(MessageFactory.qryMusReq, utyp.pKey),
						MessageFactory.newQryResp(MessageFactory.qryInvResp), row -> insertInventar(sql, (DtaInv) row));
			}
			writeProtocol("Muster: " + muster);
			// The commit comes only after every step has succeeded.
			sql.commit();
		} catch (Exception e) {
			// Any exception, checked or not, rolls back the whole download and is rethrown.
			sql.rollback();
			throw e;
		}
	}

	// --- !upload --------------------------------------------------------------------------------

	private void upload(IB2Thread thread) throws Exception {
		// There is no transaction here: each put is sent at once, so a failure partway leaves
		// earlier gangs and rows already on the target.
		AbstractSql sql = source.getSqlBean().get();
		B2Connection con = new B2Connection(target.getIpLen10Service(), loginUser.getUserid(), "Kai", "03.00");
		List<DtaGang> gaenge = select(sql, DtaGang.class, "gangliste", "mandant=? and haushalt=?", buckr.getMandant(),
				buckr.getBuckr());
		int g = 0;
		for (DtaGang gang : gaenge) {
			setProgressBar(thread, "Gänge", ++g, gaenge.size());
			// The IDEZ put must come first, so the target clears the gang's count results before
			// the rows below are sent again.
			DtaGangPKey gangKey = gang.pKey;
			// Zählergebnisse des Gangs auf dem Ziel zurücksetzen, dann vollständig übertragen
			put(con, "GANGPUT", "IDEZ", MessageFactory.putGangReq, MessageFactory.putGangResp, gang.pKey, gang.data);
			// gezählte Zeilen der Zählliste
			List<DtaZaehlListe> zaehlliste = select(sql, DtaZaehlListe.class, "zaehlliste",
					gangKey.getWhereString() + " and istgebaeude<>?", gangKey, B2Convert.fill("", 10));
			// Only rows whose istgebaeude differs from the empty value filled to 10 characters
			// were selected; each is sent as its own single-row put.
			for (DtaZaehlListe z : zaehlliste)
				put(con, "ZLSTPUT", "IWRT", MessageFactory.putZlstReq, MessageFactory.putZlstResp, z.pKey, z.data);
			// erfasste Inventargüter
			List<DtaInvTmp> invTmp = select(sql, DtaInvTmp.class, "inventartmp", gangKey.getWhereString().toString(), gangKey);
			for (DtaInvTmp t : invTmp)
				put(con, "INVTMPPUT", "IUPL", MessageFactory.putInvTmpReq, MessageFactory.putInvTmpResp, t.pKey, t.data);
			// Fotos der erfassten Inventargüter
			int fotos = 0;
			// Photos are read straight from the result set, which is closed in finally even if a
			// transfer fails.
			ResultSet rs = sql.executeQuery("select nummer, daten from inventarfototmp where " + gangKey.getWhereString(),
					gangKey);
			try {
				while (rs.next()) {
					// The photo key is the gang key plus the photo's nummer from the first column.
					DtaZaehlListePKey fotoKey = new DtaZaehlListePKey();
					fotoKey.gangkey.copyFrom(gangKey);
					fotoKey.nummer.fromInternalString(rs.getString(1));
					writeFoto(con, fotoKey, rs.getBytes(2));
					fotos++;
				}
			} finally {
				sql.close(rs);
			}
			// Status der Räume
			List<DtaRaumListe> raeume = select(sql, DtaRaumListe.class, "raumliste", gangKey.getWhereString().toString(), gangKey);
			// Room status is sent last for each gang.
			for (DtaRaumListe r : raeume)
				put(con, "RLSTPUT", "IUPD", MessageFactory.putRlstReq, MessageFactory.putRlstResp, r.pKey, r.data);
			writeProtocol("Gang " + gangKey.abikey.abinummer.toString().trim() + "/" + gangKey.gangnr.toString().trim() + ": "
					+ zaehlliste.size() + " gezählte Zeilen, " + invTmp.size() + " erfasste Inventargüter, " + fotos
					+ " Fotos, " + raeume.size() + " Räume übertragen.");
		}
	}

	// --- Hilfen ---------------------------------------------------------------------------------

	private interface RowHandler {
		void row(B3AbstractDataGroupItem row) throws Exception;
	}

	/**
	 * A nonzero return code becomes an unchecked exception naming the transaction, operation code,
	 * server message and code.
	 */
	private static void check(B2Connection con, String tac, String opc, int rc) {
		if (rc != 0)
			throw new RuntimeException(tac + "/" + opc + ": " + con.getMessage() + " (" + rc + ")");
	}

	/**
	 * Each call starts from a fresh copy of the template, with the search key copied in by name.
	 */
	private static B3MessageQryRequest qryReq(B3MessageQryRequest vorlage, B3AbstractDataGroupItem key) {
		B3MessageQryRequest req = MessageFactory.newQryReq(vorlage);
		req.sKey.copyFrom(key);
		return req;
	}

	/**
	 * Liest alle Seiten der Abfrage; gibt die Anzahl der Zeilen zurück.
	 */
	private static int query(B2Connection con, String tac, String opc, B3MessageQryRequest req, B3MessageQryResponse resp,
			RowHandler handler) throws Exception {
		// Pages are fetched until one comes back short or empty. With a page capacity of 50 and
		// 112 rows, the pages hold 50, 50 and 12, so there are three calls and 112 is returned;
		// with exactly 100 rows, a third call returns 0 and ends the loop.
		int n = 0;
		while (true) {
			check(con, tac, opc, con.anfragen3(tac, opc, req, resp));
			int count = resp.count.getContent();
			for (int i = 0; i < count; i++)
				handler.row(resp.getZeile(i));
			n += count;
			if (count < resp.zeile.length || count == 0)
				return n;
			// The response token is copied into the request so the next call continues after the
			// last row.
			req.token.copyFrom(resp.token);
		}
	}

	private static void put(B2Connection con, String tac, String opc, B3MessagePutRequest reqVorlage,
			B3MessagePutResponse respVorlage, B3AbstractDataGroupItem pKey, B3AbstractDataGroupItem data) {
		// Sends exactly one row: key and data go into row 0 and count is set to 1.
		B3MessagePutRequest req = MessageFactory.newPutReq(reqVorlage);
		req.getPKeyZeile(0).copyFrom(pKey);
		req.getDataZeile(0).copyFrom(data);
		req.count.setContent(1);
		check(con, tac, opc, con.anfragen3(tac, opc, req, MessageFactory.newPutResp(respVorlage)));
	}

	/**
	 * Liest ein Foto blockweise (Dateiname und Position des Servers), bis ein leerer Block kommt.
	 */
	private static byte[] readFoto(B2Connection con, String tac, String opc, B3MessageGetRequest req,
			de.ixnovo.DataItems.B2DataElementStringItem fileName, de.ixnovo.DataItems.B2DataElementStringItem pos,
			B3MessageGetResponse resp) {
		// Collects block after block until the server returns a block with length 0.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while (true) {
			check(con, tac, opc, con.anfragen3(tac, opc, req, resp));
			DtaInvFotoGetResp block = (DtaInvFotoGetResp) resp.data;
			int len = block.data.daten.myContent.len;
			if (len == 0)
				return out.toByteArray();
			out.write(block.data.daten.getByteContent(), 0, len);
			// The server file name and the number of bytes received so far go back into the
			// request; after blocks of 32767 and 10000 bytes, pos becomes "42767".
			fileName.setContent(block.fileName.getContent().trim());
			pos.setContent(String.valueOf(out.size()));
		}
	}

	/**
	 * Schreibt ein Foto in Blöcken; ein Block kürzer als FOTO_BLOCK schließt es ab.
	 */
	private static void writeFoto(B2Connection con, DtaZaehlListePKey fotoKey, byte[] daten) {
		// The first block goes out with an empty file name; later blocks send the name the server
		// returned.
		String fileName = "";
		int pos = 0;
		do {
			// 70000 bytes go out as 32767, 32767 and 4466. For exactly 65534 bytes a third, empty
			// block ends the photo, and an empty photo still sends one empty block.
			int len = Math.min(FOTO_BLOCK, daten.length - pos);
			B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putFotoTmpReq);
			req.getPKeyZeile(0).copyFrom(fotoKey);
			DtaInvFotoTmpPutReq block = (DtaInvFotoTmpPutReq) req.getDataZeile(0);
			block.fileName.setContent(fileName);
			block.dtaInvFotoTmp.pKey.copyFrom(fotoKey);
			block.dtaInvFotoTmp.data.daten.setByteContent(Arrays.copyOfRange(daten, pos, pos + len));
			req.count.setContent(1);
			B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putFotoTmpResp);
			check(con, "FOTOTMPPUT", "IPUT", con.anfragen3("FOTOTMPPUT", "IPUT", req, resp));
			fileName = ((DtaInvFotoPutResp) resp.data).fileName.getContent().trim();
			pos += len;
			if (len < FOTO_BLOCK)
				return;
		} while (true);
	}

	private static void insert(AbstractSql sql, String table, B3AbstractDataGroupItem row) {
		// Columns and placeholders come from the row's in-parameter database fields, and the row
		// group supplies the values.
		sql.executeUpdate("insert into " + table + " " + row.getInsertString(), row);
	}

	/**
	 * Ein Inventargut in inventar, sein Fremdschlüssel in inventarfremd; schon vorhandene bleiben.
	 */
	private static void insertInventar(AbstractSql sql, DtaInv inv) throws Exception {
		// An item whose primary key already exists in inventar is left unchanged, and its foreign
		// key is not written either.
		ResultSet rs = sql.executeQuery("select count(*) from inventar where " + inv.pKey.getWhereString(), inv.pKey);
		try {
			if (rs.next() && rs.getInt(1) > 0)
				return;
		} finally {
			sql.close(rs);
		}
		// Clearing the column name removes fremdschluessel from the insert string; finally
		// restores it even when the insert fails.
		String fremdschluessel = inv.data.fremdschluessel.getDbFieldName();
		inv.data.fremdschluessel.setDbFieldName(null);
		try {
			insert(sql, "inventar", inv);
		} finally {
			inv.data.fremdschluessel.setDbFieldName(fremdschluessel);
		}
		// A non-empty foreign key gets its own row in inventarfremd.
		if (!inv.data.fremdschluessel.isContentEmpty())
			sql.executeUpdate("insert into inventarfremd (mandant, nummer, fremdschluessel) values (?, ?, ?)",
					inv.pKey.manHH.mandant, inv.pKey.nummer, inv.data.fremdschluessel);
	}

	private static <T extends B3AbstractDataGroupItem> List<T> select(AbstractSql sql, Class<T> clazz, String table,
			String where, Object... parms) throws Exception {
		List<T> list = new ArrayList<>();
		// The template is used only for the column list; getSelectString ends with a space, so
		// "from" can follow directly.
		T template = clazz.getDeclaredConstructor().newInstance();
		ResultSet rs = sql.executeQuery("select " + template.getSelectString() + "from " + table + " where " + where,
				parms);
		try {
			while (rs.next()) {
				T row = clazz.getDeclaredConstructor().newInstance();
				// Each row is filled by column label, ignoring case.
				row.setContent(rs);
				list.add(row);
			}
		} finally {
			sql.close(rs);
		}
		return list;
	}

	/**
	 * Fügt ein Pojo in seine Tabelle ein (Spalten aus @DB, ohne technischen Schlüssel und
	 * Nur-Lese-Felder); leere Felder bleiben NULL).
	 */
	private static void insertPojo(AbstractSql sql, Object pojo) throws Exception {
		Table t = AnnotationHelper.getTableAnnotation(pojo.getClass());
		// The table name is taken from updateName if set, otherwise from value, otherwise from
		// name.
		String table = !t.updateName().isEmpty() ? t.updateName() : !t.value().isEmpty() ? t.value() : t.name();
		StringBuilder cols = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		List<Object> values = new ArrayList<>();
		for (DBFieldInfo info : AnnotationHelper.getDBAnnotations(pojo.getClass())) {
			// Identity and read-only columns are never inserted.
			if (info.isIdentity() || info.isReadOnly())
				continue;
			Field f = null;
			// The search climbs the class hierarchy, so a field declared in a subclass hides one
			// of the same name in a superclass.
			for (Class c = pojo.getClass(); f == null && c != null; c = c.getSuperclass()) {
				try {
					f = c.getDeclaredField(info.getPojoFieldName());
				} catch (NoSuchFieldException e) {
					// Oberklasse
				}
			}
			f.setAccessible(true);
			Object v = f.get(pojo);
			DBDataConverter converter = info.getConverter();
			// The converter runs before the null check, so whether a column is written depends on
			// the converted value.
			if (converter != null)
				v = converter.toDB(v);
			// Null values are left out of the column list, so the database does not receive them
			// at all.
			if (v == null)
				continue;
			cols.append(cols.length() > 0 ? ", " : "").append(info.getDbFieldName());
			marks.append(marks.length() > 0 ? ", ?" : "?");
			values.add(v);
		}
		sql.executeUpdate("insert into " + table + " (" + cols + ") values (" + marks + ")", values.toArray());
	}
}
