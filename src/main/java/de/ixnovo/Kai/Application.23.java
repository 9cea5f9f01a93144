package de.ixnovo.Kai;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B3AbstractDataGroupItem;
import de.ixnovo.Kai.cache.MengeneinheitCache;
import de.ixnovo.Kai.cache.RaumCache;
import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaMengenEinheit;
import de.ixnovo.Kai.data.DtaMengenEinheitData;
import de.ixnovo.Kai.data.DtaMengenEinheitPKey;
import de.ixnovo.Kai.data.DtaRaumData;
import de.ixnovo.Kai.data.DtaRaumPKey;
import de.ixnovo.halloServer.AbstractApplication;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageListener;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Application extends AbstractApplication implements B3MessageListener {

	// there are application-specific cache names
	public static final String MENGENEINHEITEN_CACHENAME = MengeneinheitCache.class.getSimpleName();
	public static final String RAUM_CACHENAME = RaumCache.class.getSimpleName();

	private AbstractSql sql;
	private JournalWorker journalWorker;

	private B2DataItem rauput(B2ByteBuffer ba, String bufferId, String username)
			throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, SQLException {
		B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putRauReq, this);
		B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putRauResp);
		req.liesDich(ba);
		// The response always echoes the request data, including on every early error return.
		resp.data.copyFrom(req.getDataZeile(0));

		DtaRaumPKey pKey = (DtaRaumPKey) req.getPKeyZeile(0);
		DtaRaumData data = (DtaRaumData) req.getDataZeile(0);
		// The client's configured labels (room, building, floor) are used in every message, so
		// they are loaded before any check.
		DtaMandant mandant = getMandantHaushalt(pKey.etageKey.gebaeudeKey.manHH);

		// Required fields are checked only for writes and updates. Deletes are not validated here.
		if (bufferId.equals("IWRT") || bufferId.equals("IUPD")) {
			if (pKey.raum.isContentEmpty()) {
				setReturnCode(99);
				setMessageText(mandant.data.bezeichnungRaum.getContent().trim() + " erforderlich.");
				return resp;
			}
			if (data.bezeichnung.isContentEmpty()) {
				setReturnCode(99);
				setMessageText("Bezeichnung erforderlich.");
				return resp;
			}
		}
		// Checks run in this order: building exists, floor exists, room not yet present, floor not
		// blocked by inventory. Only then is the row inserted. The first failure returns and
		// nothing is written.
		if (bufferId.equals("IWRT")) {
			int maxrec = count2("gebaeude", pKey.etageKey.gebaeudeKey.manHH, new B2DataElementItem[]{pKey.etageKey.gebaeudeKey.gebaeude},
					false, BuckreisEnum.BUKREISVATER);
			if (maxrec == 0) {
				setReturnCode(99);
				setMessageText(mandant.data.bezeichnungGebaeude.getContent().trim() + " " + pKey.etageKey.gebaeudeKey.gebaeude.toString().trim() + " nicht vorhanden.");
				return resp;
			}
			maxrec = count2("etagen", pKey.etageKey.gebaeudeKey.manHH,
					new B2DataElementItem[]{pKey.etageKey.gebaeudeKey.gebaeude, pKey.etageKey.etage}, false,
					BuckreisEnum.BUKREISVATER);
			if (maxrec == 0) {
				setReturnCode(99);
				setMessageText(
						mandant.data.bezeichnungEtage.getContent().trim() + " " + pKey.etageKey.etage.toString().trim() + " nicht vorhanden.");
				return resp;
			}
			maxrec = count2("raeume", pKey.etageKey.gebaeudeKey.manHH,
					new B2DataElementItem[]{pKey.etageKey.gebaeudeKey.gebaeude, pKey.etageKey.etage, pKey.raum}, false,
					BuckreisEnum.BUKREISKINDER, BuckreisEnum.BUKREISVATER);
			if (maxrec > 0)
			{
				setReturnCode(99);
				setMessageText(mandant.data.bezeichnungRaum.getContent().trim() + " " + pKey.raum.toString().trim() + " existiert bereits.");
				return resp;
			}
			// A block by inventory returns code 90, which is distinct from the 99 used for
			// validation errors.
			String meldung = checkEtageAgainstAbiBereich(pKey.etageKey);
			if (meldung != null) {
				setReturnCode(90);
				setMessageText(mandant.data.bezeichnungRaum.getContent().trim() + " kann wegen Inventur " + meldung.trim() + " nicht angelegt werden.");
				return resp;
			}
			sql.executeUpdate("insert into raeume " + req.getInsertString(), new Object[]{req});
			setMessageText(mandant.data.bezeichnungRaum.getContent().trim() + " " + pKey.raum.toString().trim() + " angelegt.");
			this.journalWorker.add("RAUPUT", bufferId, pKey.getMandant(), pKey.getBucKr(), username, pKey, null, data, 0, getMessageText());
			// The cache version is raised only after a successful write, under the mandant of the
			// key.
			incCacheVersion(pKey.getMandant(), RAUM_CACHENAME, true);
			return resp;
		}
		if (bufferId.equals("IUPD")) {
			int maxrec = 0;
			B3AbstractDataGroupItem actData;
			// The current row is read before the update so the journal can record both the old and
			// the new data.
			actData = get("raeume", pKey, data.getClass());
			maxrec = sql.executeUpdate(
					"update raeume set " + data.getUpdateString() + " where " + pKey.getWhereString(),
					new Object[]{data, pKey});
			// A zero update count means the key was not found. That gives return code 96, with no
			// journal entry and no cache version change.
			if (maxrec > 0) {
				setMessageText(mandant.data.bezeichnungRaum.getContent().trim() + " " + pKey.raum.toString().trim() + " geändert.");
				this.journalWorker.add("RAUPUT", bufferId, pKey.getMandant(), pKey.getBucKr(), username, pKey, actData, data, 0, getMessageText());
				incCacheVersion(pKey.getMandant(), RAUM_CACHENAME, true);
			} else {
				setMessageText(mandant.data.bezeichnungRaum.getContent().trim() + " " + pKey.raum.toString().trim() + " nicht vorhanden.");
				setReturnCode(96);

			}
			return resp;
		}
		// ADET runs the same checks as IDEL (exists, no inventory items, no blocking inventory)
		// but never deletes. A caller can learn whether a delete would be refused without changing
		// anything.
		if (bufferId.equals("IDEL") || bufferId.equals("ADET")) {
			int maxrec = count2("raeume", pKey.etageKey.gebaeudeKey.manHH,
					new B2DataElementItem[]{pKey.etageKey.gebaeudeKey.gebaeude, pKey.etageKey.etage, pKey.raum}, false);
			if (maxrec == 0) {
				setMessageText(mandant.data.bezeichnungRaum.getContent().trim() + " " + pKey.raum.toString().trim() + " nicht vorhanden.");
				setReturnCode(96);
				return resp;
			}
			int diff = 0;
			// Inventory items are only counted when exactly one matching room exists. With more
			// matches this refusal step is skipped.
			if (maxrec == 1)
			{
				diff = getDiffCountForChilds("raeume", "inventar", pKey.etageKey.gebaeudeKey.manHH,
						new B2DataElementItem[]{pKey.etageKey.gebaeudeKey.gebaeude, pKey.etageKey.etage, pKey.raum});
				if (diff > 0) {
					setReturnCode(1);
					if (diff == 1) {
						setMessageText("Für " + mandant.data.bezeichnungRaum.getContent().trim() + " " + ((DtaRaumPKey) req.getPKeyZeile(0)).raum.toString().trim()
								+ " existiert noch ein Inventargut.");
					} else {
						setMessageText("Für " + mandant.data.bezeichnungRaum.getContent().trim() + " " + ((DtaRaumPKey) req.getPKeyZeile(0)).raum.toString().trim()
								+ " existieren noch " + diff + " Inventargüter.");
					}
					return resp;
				}
			}

			String meldung = checkRaumAgainstAbiBereich(pKey);
			if (meldung != null) {
				setReturnCode(90);
				setMessageText(mandant.data.bezeichnungRaum.getContent().trim() + " kann wegen Inventur " + meldung.trim() + " nicht gelöscht werden.");
				return resp;
			}
			if (!bufferId.equals("ADET")) {
				sql.executeUpdate("delete from raeume where " + pKey.getWhereString(), new Object[]{pKey});
				deleteTabellenDaten(pKey.etageKey.gebaeudeKey.manHH, "RAU", pKey.etageKey.gebaeudeKey.gebaeude.getContent(),
						pKey.etageKey.etage.getContent(), pKey.raum.getContent(), null, null);
				setMessageText(mandant.data.bezeichnungRaum.getContent().trim() + " " + pKey.raum.toString().trim() + " gelöscht.");
				// On delete the journal gets the request data as the old value and null as the new
				// value.
				this.journalWorker.add("RAUPUT", bufferId, pKey.getMandant(), pKey.getBucKr(), username, pKey, data, null, 0, getMessageText());
				incCacheVersion(pKey.getMandant(), RAUM_CACHENAME, true);
			}
			return resp;
		}

		// Any other bufferId gets return code 98.
		setReturnCode(98);
		return resp;
	}

	private B2DataItem menqry(B2ByteBuffer ba, String bufferId) throws SQLException {
		B3MessageQryRequest req;
		B3MessageQryResponse resp;
		ResultSet rs;
		int count = 0;
		if (bufferId.equals("IQRY") || bufferId.equals("IQRX") || bufferId.equals("IQRE")) {
			req = MessageFactory.newQryReq(MessageFactory.qryMenReq, this);
			resp = MessageFactory.newQryResp(MessageFactory.qryMenResp);
			req.liesDich(ba);
			if (bufferId.equals("IQRX") || bufferId.equals("IQRE")) {
				String where = Methods.getBucKrWhere("", ((DtaMandantPKey) req.sKey).haushalt.toString(), true, bufferId.equals("IQRE"));
				rs = sql.executeQuery("select " + resp.getSelectString()
						+ "from  mengeneinheit where " + "mandant=?  " + where + " and einheit>?"
						+ sql.getSelectSuffix("mandant, einheit", -1),
						new Object[]{((DtaMandantPKey) req.sKey).mandant.toString(), B2Convert.fill(req.token.toString().trim(), 3)});
			} else {
				rs = sql.executeQuery("select " + resp.getSelectString()
						+ "from mengeneinheit where " + "mandant=? and haushalt=? and einheit>?"
						+ sql.getSelectSuffix("mandant, haushalt, einheit", -1),
						new Object[]{req.sKey, B2Convert.fill(req.token.toString().trim(), 3)});
			}
			try {
				// Filling stops at the size of resp.zeile even if more rows remain. The caller
				// pages on with the returned token.
				while (count < resp.zeile.length && rs.next()) {
					resp.getZeile(count).setContent(rs);
					resp.token.setContent(((DtaMengenEinheit) resp.getZeile(count)).pKey.einheit.toString());
					count++;
				}
				resp.count.setContent(count);
			} finally {
				sql.close(rs);
			}
			return resp;
		}

		else if (bufferId.equals("BULK")) {
			req = MessageFactory.newQryReq(MessageFactory.qryBulkReq, this);
			resp = MessageFactory.newQryResp(MessageFactory.qryMenResp);
			req.liesDich(ba);
			// The BULK token packs the last key as 4 characters of haushalt followed by 3 of
			// einheit, for example "0001STK" gives haushalt "0001" and einheit "STK". Rows
			// continue strictly after that pair, so a token shorter than 7 characters makes
			// substring throw before any query runs.
			rs = sql.executeQuery("select " + resp.getSelectString() + "from mengeneinheit where " + "mandant=? and "
							+ "(haushalt>? or haushalt=? and einheit>?)"
							+ sql.getSelectSuffix("mandant, haushalt, einheit", -1),
					new Object[]{((DtaMandantPKey) req.sKey).mandant.toString(), req.token.toString().substring(0, 4),
							req.token.toString().substring(0, 4), req.token.toString().substring(4, 7)});
			try {
				while (count < resp.zeile.length && rs.next()) {
					DtaMengenEinheit dat = (DtaMengenEinheit) resp.getZeile(count);
					dat.setContent(rs);
					// The token is set to the key of the last row sent. The next BULK call then
					// resumes after it. If nothing is found, count is 0 and the token is left as
					// it was.
					resp.token.setContent(dat.pKey.manHH.haushalt.toString() + dat.pKey.einheit.toString());
					count++;
				}
				resp.count.setContent(count);
			} finally {
				sql.close(rs);
			}
			return resp;
		} else {
			// Unlike the other handlers, an unknown bufferId here returns null rather than a
			// response object.
			setReturnCode(98);
			return null;
		}
	}

	private B2DataItem menget(B2ByteBuffer ba, String bufferId) throws SQLException {
		B3MessageGetRequest req = MessageFactory.newGetReq(MessageFactory.getMenReq, this);
		B3AbstractDataGroupItem resp = MessageFactory.newGetResp(MessageFactory.getMenResp);
		req.liesDich(ba);
		if (bufferId.equals("IANZ")) {
			ResultSet rs = sql.executeQuery(
					"select " + resp.getSelectString() + "from mengeneinheit where mandant=? and haushalt=? and "
							+ "einheit=? ", new Object[]{req.pKey});
			try {
				if (rs.next()) {
					resp.setContent(rs);
					// A second matching row gives code 99, but the first row has already been
					// copied into the response.
					if (rs.next()) {
						setReturnCode(99);
						setMessageText("Zugriff 'mengeneinheit' nicht eindeutig.");
					}
				} else {
					// An unknown unit gives code 1 here, while updates and deletes use 96 for "not
					// found".
					setReturnCode(1);
					setMessageText("Mengeneinheit " + ((DtaMengenEinheitPKey) req.pKey).einheit.toString().trim() + " nicht vorhanden.");
				}
			} finally {
				sql.close(rs);
			}
			return resp;
		} else {
			setReturnCode(98);
			return resp;
		}
	}

	private B2DataItem menput(B2ByteBuffer ba, String bufferId, String username)
			throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, SQLException {
		B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putMenReq, this);
		B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putMenResp);
		req.liesDich(ba);
		resp.data.copyFrom(req.getDataZeile(0));

		DtaMengenEinheitPKey pKey = (DtaMengenEinheitPKey) req.getPKeyZeile(0);
		DtaMengenEinheitData data = (DtaMengenEinheitData) req.getDataZeile(0);

		if (bufferId.equals("IWRT") || bufferId.equals("IUPD")) {
			if (pKey.einheit.isContentEmpty()) {
				setReturnCode(99);
				setMessageText("Mengeneinheit erforderlich.");
				return resp;
			}
			if (data.bezeichnung.isContentEmpty()) {
				setReturnCode(99);
				setMessageText("Bezeichnung erforderlich.");
				return resp;
			}
		}
		if (bufferId.equals("IWRT")) {
			int maxrec = count2("mengeneinheit", pKey.manHH, new B2DataElementItem[]{pKey.einheit}, false,
					BuckreisEnum.BUKREISKINDER, BuckreisEnum.BUKREISVATER);
			if (maxrec > 0) {
				setReturnCode(99);
				setMessageText("Mengeneinheit " + ((DtaMengenEinheitPKey) req.getPKeyZeile(0)).einheit.toString().trim() + " existiert bereits.");
				return resp;
			}
			sql.executeUpdate("insert into mengeneinheit " + req.getInsertString(), new Object[]{req});
			setMessageText("Mengeneinheit " + pKey.einheit.toString().trim() + " angelegt.");
			this.journalWorker.add("MENPUT", bufferId, pKey.getMandant(), pKey.getBucKr(), username, pKey, null, data, 0, getMessageText());
			incCacheVersion(pKey.getMandant(), MENGENEINHEITEN_CACHENAME, true);
			return resp;
		} else if (bufferId.equals("IUPD")) {
			int maxrec;
			B3AbstractDataGroupItem actData = get("mengeneinheit", pKey, data.getClass());
			maxrec = sql.executeUpdate(
					"update mengeneinheit set " + data.getUpdateString() + " where " + pKey.getWhereString(),
					new Object[]{data, pKey});
			if (maxrec > 0) {
				setMessageText("Mengeneinheit " + pKey.einheit.toString().trim() + " geändert.");
				this.journalWorker.add("MENPUT", bufferId, pKey.getMandant(), pKey.getBucKr(), username, pKey, actData, data, 0, getMessageText());
				incCacheVersion(pKey.getMandant(), MENGENEINHEITEN_CACHENAME, true);
			} else {
				setMessageText("Mengeneinheit " + pKey.einheit.toString().trim() + " nicht vorhanden.");
				setReturnCode(96);

			}
			return resp;
		} else if (bufferId.equals("IDEL")) {
			int maxrec = count2("mengeneinheit", pKey.manHH, new B2DataElementItem[]{pKey.einheit}, false,
					BuckreisEnum.BUKREISKINDER, BuckreisEnum.BUKREISVATER);
			// As with rooms, inventory items are only counted when exactly one matching unit
			// exists.
			if (maxrec == 1) {
				int diff = getDiffCountForChilds("mengeneinheit", "inventar", pKey.manHH, new B2DataElementItem[]{pKey.einheit});
				if (diff > 0) {
					setReturnCode(1);
					if (diff == 1) {
						setMessageText("Für die Mengeneinheit " + pKey.einheit.toString().trim() + " existiert noch ein Inventargut.");
					} else {
						setMessageText("Für die Mengeneinheit " + pKey.einheit.toString().trim() + " existieren noch " + diff + " Inventargüter.");
					}
					return resp;
				}
			}
			sql.executeUpdate("delete from mengeneinheit where mandant=? and haushalt=? and einheit=? ",
					new Object[]{pKey});
			setMessageText("Mengeneinheit " + pKey.einheit.toString().trim() + " gelöscht.");
			this.journalWorker.add("MENPUT", bufferId, pKey.getMandant(), pKey.getBucKr(), username, pKey, data, null, 0, getMessageText());
			incCacheVersion(pKey.getMandant(), MENGENEINHEITEN_CACHENAME, true);
			return resp;
		} else {
			setReturnCode(98);
			return resp;
		}
	}
}
