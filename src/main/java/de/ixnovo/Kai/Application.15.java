package de.ixnovo.Kai;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B3AbstractDataGroupItem;
import de.ixnovo.Kai.cache.FreeItemCache;
import de.ixnovo.Kai.cache.HTypenCache;
import de.ixnovo.Kai.cache.UTypenCache;
import de.ixnovo.Kai.data.DtaCountData;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaHTypeData;
import de.ixnovo.Kai.data.DtaHTypePKey;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaPerm;
import de.ixnovo.Kai.data.DtaUType;
import de.ixnovo.Kai.data.DtaUTypePKey;
import de.ixnovo.halloServer.AbstractApplication;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.halloServer.messages.B3MessageListener;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.TreeMap;

/**
 * Serves put requests for haupttypen and query and get requests for untertypen. Results are
 * reported through the return code and message text.
 */
public class Application extends AbstractApplication implements B3MessageListener {

	public static final String FREEITEMSDEF_CACHENAME = FreeItemCache.class.getSimpleName();
	public static final String HAUPTTYPEN_CACHENAME = HTypenCache.class.getSimpleName();
	public static final String UNTERTYPEN_CACHENAME = UTypenCache.class.getSimpleName();

	private JournalWorker journalWorker;

	private AbstractSql sql;
	
	/**
	 * Handles writes to haupttypen. IWRT inserts, IUPD updates, IDEL deletes only without
	 * dependents, and ADEL deletes and cascades to subtypes and free items. Codes: 99 for input,
	 * permission or duplicate errors, 96 when the update hit no row, 1 for remaining inventory, 2
	 * for remaining subtypes or free items, and 98 for an unknown action.
	 */
	private B2DataItem htyput(B2ByteBuffer buf, String Action, String userid)
			throws IllegalAccessException, InstantiationException, NoSuchMethodException,
			InvocationTargetException, SQLException {
		DtaHTypePKey pKey = null;
		DtaHTypeData data = null;
		B3AbstractDataGroupItem item = null; // DtaHTypeData
		B3MessagePutRequest req;
		B3MessagePutResponse resp;
		ResultSet r;
		int k;
		TreeMap<String, DtaPerm> p;
		DtaPerm pr;

		req = MessageFactory.newPutReq(MessageFactory.putHTypeReq, this);
		resp = MessageFactory.newPutResp(MessageFactory.putHTypeResp);

		req.liesDich(buf);
		// The request row is copied into the response first, so every early return echoes the
		// submitted data.
		resp.data.copyFrom(req.getDataZeile(0));
		pKey = (DtaHTypePKey) req.getPKeyZeile(0);
		data = (DtaHTypeData) req.getDataZeile(0);

		switch (Action) {
		case "IWRT":
		case "IUPD":
			if (pKey.haupttyp.isContentEmpty()) {
				setReturnCode(99);
				setMessageText("Typ erforderlich.");
				return resp;
			}
			if (data.bezeichnung.isContentEmpty()) {
				setReturnCode(99);
				setMessageText("Bezeichnung erforderlich.");
				return resp;
			}
			break;
		case "ADEL":
			// Berechtigung für alle betroffenen Untertypen und Freifelder prüfen
			if (pKey.getBucKr().equals("0000")) {
				r = sql.executeQuery(
						"select " + new DtaUType().getSelectString() + " from untertypen where mandant=? and haupttyp=?",
						new Object[] { pKey.getMandant(), pKey.haupttyp.toString() });
			} else {
				r = sql.executeQuery(
						"select " + new DtaUType().getSelectString()
								+ " from untertypen where mandant=? and haushalt=? and haupttyp=?",
						new Object[] { pKey.getMandant(), pKey.getBucKr(), pKey.haupttyp.toString() });
			}
			try {
				p = getPermissionMap(pKey.getMandant(), userid);
				while (r.next()) {
					DtaUType ut = new DtaUType();
					ut.setContent(r);
					pr = getPerm(p, ut.pKey.hauptTypeKey.manHH);
					// A missing permission entry or a zero p_config refuses the whole delete.
					// Nothing has been deleted at this point.
					if (pr == null || pr.data.p_config.isContentZero()) {
						setReturnCode(99);
						setMessageText("Keine Berechtigung zum Löschen des Untertyps " + ut.getBucKr().trim() + "/"
								+ ut.pKey.hauptTypeKey.haupttyp.toString().trim() + "/"
								+ ut.pKey.untertyp.toString().trim() + ".");
						return resp;
					}
				}
			} finally {
				sql.close(r);
			}

			// Free items are selected by mandant and haupttyp only, whatever the BucKr.
			r = sql.executeQuery(
					"select " + new DtaFreeItem().getSelectString()
							+ " from freeitemsdef where mandant=? and haupttyp=?",
					new Object[] { pKey.getMandant(), pKey.haupttyp.toString() });
			try {
				p = getPermissionMap(pKey.getMandant(), userid);
				while (r.next()) {
					DtaFreeItem fi = new DtaFreeItem();
					fi.setContent(r);
					pr = getPerm(p, fi.pKey.typeKey.hauptTypeKey.manHH);
					if (pr == null || pr.data.p_config.isContentZero()) {
						setReturnCode(99);
						setMessageText("Keine Berechtigung zum Löschen des Freifelds " + fi.getBucKr().trim() + "/"
								+ fi.pKey.typeKey.hauptTypeKey.haupttyp.toString().trim() + "/"
								+ fi.pKey.typeKey.untertyp.toString().trim() + "/"
								+ fi.pKey.name.toString().trim() + ".");
						return resp;
					}
				}
			} finally {
				sql.close(r);
			}
			break;
		}

		if (Action.equals("IWRT")) {
			// Any hit in either the child or the parent Buchungskreis scope rejects the insert
			// with code 99.
			k = count2("haupttypen", pKey.manHH, new B2DataElementItem[] { pKey.haupttyp }, false,
					BuckreisEnum.BUKREISKINDER, BuckreisEnum.BUKREISVATER);

			if (k > 0) {
				setReturnCode(99);
				setMessageText("Typ " + pKey.haupttyp.toString().trim() + " existiert bereits.");
				return resp;
			}

			String s = "insert into haupttypen " + req.getInsertString();

			k = sql.executeUpdate(s, new Object[] { req });
			setMessageText("Typ " + ((DtaHTypePKey) req.getPKeyZeile(0)).haupttyp.toString().trim() + " angelegt.");

			journalWorker.add("HTYPUT", Action, pKey.getMandant(), pKey.getBucKr(), userid, pKey, null, data, 0,
					getMessageText());
			incCacheVersion(pKey.getMandant(), HAUPTTYPEN_CACHENAME, true);
			return resp;
		}

		item = data;
		if (Action.equals("IUPD")) {
			// The old row is read before the update so the journal gets both the previous and the
			// new state.
			B3AbstractDataGroupItem temp = get("haupttypen", pKey, item.getClass());

			String s = "update haupttypen set " + item.getUpdateString()
					+ " where mandant=? and haushalt=? and haupttyp=? ";
			k = sql.executeUpdate(s, new Object[] { item, pKey });

			if (k > 0) {
				setMessageText("Typ " + pKey.haupttyp.toString().trim() + " geändert.");
				journalWorker.add("HTYPUT", Action, pKey.getMandant(), pKey.getBucKr(), userid, pKey, temp, item, 0,
						getMessageText());
				incCacheVersion(pKey.getMandant(), HAUPTTYPEN_CACHENAME, true);
			} else {
				setMessageText("Typ " + pKey.haupttyp.toString().trim() + " nicht vorhanden.");
				setReturnCode(96);
			}
		} else if (Action.equals("IDEL") || Action.equals("ADEL")) {
			// The dependency checks below run only when exactly one haupttyp row is counted in the
			// parent scope. With any other count the delete goes ahead directly.
			k = count2("haupttypen", pKey.manHH, new B2DataElementItem[] { pKey.haupttyp }, false,
					BuckreisEnum.BUKREISVATER);
			if (k == 1) {
				// Remaining inventory blocks both IDEL and ADEL with code 1.
				k = getDiffCountForChilds("haupttypen", "inventar", pKey.manHH, new B2DataElementItem[] { pKey.haupttyp });
				if (k > 0) {
					setReturnCode(1);
					if (k == 1) {
						setMessageText("Für den Typ " + pKey.haupttyp.toString().trim() + " existiert noch ein Inventargut.");
					} else {
						setMessageText("Für den Typ " + pKey.haupttyp.toString().trim() + " existieren noch " + k
								+ " Inventargüter.");
					}
					return resp;
				}

				// Only IDEL refuses (code 2) while subtypes or free items exist. ADEL removes them
				// further down instead.
				if (Action.equals("IDEL")) {
					k = getDiffCountForChilds("haupttypen", "untertypen", pKey.manHH, new B2DataElementItem[] { pKey.haupttyp });
					int k2 = getDiffCountForChilds("haupttypen", "freeitemsdef", pKey.manHH, new B2DataElementItem[] { pKey.haupttyp });
					if (k > 0 && k2 == 0) {
						setReturnCode(2);
						if (k == 1) {
							setMessageText("Für den Typ " + pKey.haupttyp.toString().trim() + " existiert noch ein Untertyp.");
						} else {
							setMessageText("Für den Typ " + pKey.haupttyp.toString().trim() + " existieren noch "
									+ k + " Untertypen.");
						}
						return resp;
					} else if (k == 0 && k2 > 0) {
						setReturnCode(2);
						if (k2 == 1) {
							setMessageText("Für den Typ " + pKey.haupttyp.toString().trim() + " existiert noch ein Freifeld.");
						} else {
							setMessageText("Für den Typ " + pKey.haupttyp.toString().trim() + " existieren noch "
									+ k2 + " Freifelder.");
						}
						return resp;
					} else if (k > 0 && k2 > 0) {
						setReturnCode(2);
						StringBuffer buffer = new StringBuffer();
						if (k == 1) {
							buffer.append("Für den Typ " + pKey.haupttyp.toString().trim() + " existiert noch ein Untertyp ");
						} else {
							buffer.append("Für den Typ " + pKey.haupttyp.toString().trim() + " existieren noch "
									+ k + " Untertypen ");
						}
						if (k2 == 1) {
							buffer.append("und ein Freifeld.");
						} else {
							buffer.append("und " + k2 + " Freifelder.");
						}
						setMessageText(buffer.toString());
						return resp;
					}
				}
			}

			k = sql.executeUpdate("delete from haupttypen where " + pKey.getWhereString(), new Object[] { pKey });
			setMessageText("Typ " + pKey.haupttyp.toString().trim() + " gelöscht.");
			journalWorker.add("HTYPUT", Action, pKey.getMandant(), pKey.getBucKr(), userid, pKey, item, null, 0,
					getMessageText());

			// Table data for TYP and UTYP belonging to this haupttyp is removed together with the
			// type.
			deleteTabellenDaten(pKey.manHH, "TYP", pKey.haupttyp.getContent(), null, null, null, null);
			deleteTabellenDaten(pKey.manHH, "UTYP", pKey.haupttyp.getContent(), null, null, null, null);

			if (Action.equals("ADEL")) {
				// Subtypes and free items are read before they are deleted, so their data can
				// still go into the journal afterwards.
				List<DtaUType> ul = query("untertypen", pKey.manHH, DtaUType.class, new B2DataElementItem[] { pKey.haupttyp },
						new BuckreisEnum[] { BuckreisEnum.BUKREISKINDER });
				List<DtaFreeItem> rl = query("freeitemsdef", pKey.manHH, DtaFreeItem.class,
						new B2DataElementItem[] { pKey.haupttyp }, new BuckreisEnum[] { BuckreisEnum.BUKREISKINDER });

				delete("untertypen", pKey.manHH, new B2DataElementItem[] { pKey.haupttyp },
						new BuckreisEnum[] { BuckreisEnum.BUKREISKINDER });
				delete("freeitemsdef", pKey.manHH, new B2DataElementItem[] { pKey.haupttyp },
						new BuckreisEnum[] { BuckreisEnum.BUKREISKINDER });

				for (DtaUType u : ul) {
					journalWorker.add("UTYPUT", Action, u.pKey.getMandant(), u.pKey.getBucKr(), userid, u.pKey, u.data,
							null, 0, "U-Typ " + u.pKey.untertyp.toString().trim() + " gelöscht.");
				}

				for (DtaFreeItem r3 : rl) {
					journalWorker.add("FIDPUT", Action, r3.pKey.getMandant(), r3.pKey.getBucKr(), userid, r3.pKey,
							r3.data, null, 0, "Freifeld " + r3.pKey.name.toString().trim() + " gelöscht.");
				}

				// Each changed table bumps its own cache version. HAUPTTYPEN is bumped after every
				// delete.
				incCacheVersion(pKey.getMandant(), UNTERTYPEN_CACHENAME, true);
				incCacheVersion(pKey.getMandant(), FREEITEMSDEF_CACHENAME, true);
			}
			incCacheVersion(pKey.getMandant(), HAUPTTYPEN_CACHENAME, true);
		} else {
			// An unknown action gets code 98 and returns the response holding the echoed request
			// data.
			setReturnCode(98);
		}
		return resp;		
	}
	
	private B2DataItem utyqry(B2ByteBuffer buf, String Action) throws SQLException {
		B3MessageQryRequest req;
		B3MessageQryResponse resp;
		ResultSet r;
		Object[] a;
		B3AbstractDataGroupItem idx;
		int i;

		if (Action.equals("IQRY") || Action.equals("IQRX") || Action.equals("IQRE")) {
			req = MessageFactory.newQryReq(MessageFactory.qryUTypeReq, this);
			resp = MessageFactory.newQryResp(MessageFactory.qryUTypeResp);

			req.liesDich(buf);

			if (Action.equals("IQRX") || Action.equals("IQRE")) {
				// IQRX and IQRE take the haushalt filter from getBucKrWhere. Its last flag is true
				// only for IQRE.
				String b = Methods.getBucKrWhere("", ((DtaHTypePKey) req.sKey).manHH.haushalt.toString(), true,
						Action.equals("IQRE"));
				r = sql.executeQuery("select " + sql.getSelectPrefix(resp.zeile.length) + resp.getSelectString()
						+ "from untertypen where mandant=? " + b + " and haupttyp=? and untertyp>? "
						+ sql.getSelectSuffix("mandant, haupttyp, untertyp", resp.zeile.length),
						new Object[] { ((DtaHTypePKey) req.sKey).manHH.mandant.toString(),
								((DtaHTypePKey) req.sKey).haupttyp.toString(),
								B2Convert.fill(req.token.toString().trim(), 3) });
			} else {
				// The token is padded to 3 characters and names the last untertyp of the previous
				// page. Only greater keys are returned.
				r = sql.executeQuery("select " + sql.getSelectPrefix(resp.zeile.length) + resp.getSelectString()
						+ "from untertypen where mandant=? and haushalt=? and haupttyp=? and untertyp>? "
						+ sql.getSelectSuffix("mandant, haushalt, haupttyp, untertyp", resp.zeile.length),
						new Object[] { req.sKey, B2Convert.fill(req.token.toString().trim(), 3) });
			}
			try {
				i = 0;
				// At most resp.zeile.length rows are filled. The token ends as the last row's key
				// so the next request continues from there. count holds the number of rows filled,
				// 0 when none.
				while (i < resp.zeile.length && r.next()) {
					idx = resp.getZeile(i);
					idx.setContent(r);
					resp.token.setContent(((DtaUType) resp.getZeile(i)).pKey.untertyp.toString());
					i++;
				}
				resp.count.setContent(i);
			} finally {
				sql.close(r);
			}
		} else if (Action.equals("BULK")) {
			req = MessageFactory.newQryReq(MessageFactory.qryBulkReq, this);
			resp = MessageFactory.newQryResp(MessageFactory.qryUTypeResp);
			a = new Object[5];

			req.liesDich(buf);

			a[0] = ((DtaMandantPKey) req.sKey).mandant.toString();
			a[1] = ((DtaMandantPKey) req.sKey).haushalt.toString();
			// The token holds the last haupttyp (characters 0-3) and untertyp (3-6) already sent.
			// haupttyp is bound twice so the query resumes just after that key pair. For example,
			// token "AB1X01" continues with later untertypen of "AB1" and then with higher
			// haupttypen. A token shorter than 6 characters throws here.
			a[2] = a[3] = req.token.toString().substring(0, 3);
			a[4] = req.token.toString().substring(3, 6);
			// haushalt '0000' rows are always included alongside the requested haushalt.
			r = sql.executeQuery("select " + sql.getSelectPrefix(resp.zeile.length) + resp.getSelectString()
					+ "from untertypen where mandant=? and (haushalt=? or haushalt='0000') and (haupttyp>? or haupttyp=? and untertyp>?)"
					+ sql.getSelectSuffix("mandant, haushalt, haupttyp, untertyp", resp.zeile.length), a);
			try {
				i = 0;
				while (i < resp.zeile.length && r.next()) {
					idx = resp.getZeile(i);
					idx.setContent(r);
					resp.token.setContent(((DtaUType) resp.getZeile(i)).pKey.hauptTypeKey.haupttyp.toString()
							+ ((DtaUType) resp.getZeile(i)).pKey.untertyp.toString());
					i++;
				}
				resp.count.setContent(i);
			} finally {
				sql.close(r);
			}
		} else if (Action.equals("BCNT")) {
			req = MessageFactory.newQryReq(MessageFactory.qryBulkReq, this);
			resp = MessageFactory.newQryResp(MessageFactory.qryCountResp);
			a = new Object[2];

			req.liesDich(buf);

			a[0] = ((DtaMandantPKey) req.sKey).mandant.toString();
			a[1] = ((DtaMandantPKey) req.sKey).haushalt.toString();

			r = sql.executeQuery("select count(*) from untertypen "
					+ "where mandant=? and (haushalt=? or haushalt='0000')", a);
			try {
				// A single count row is returned. If the query yields no row, count is left unset.
				if (r.next()) {
					resp.count.setContent(1);
					((DtaCountData) resp.getZeile(0)).count.setContent(r.getInt(1));
				}
			} finally {
				sql.close(r);
			}
		} else {
			setReturnCode(98);
			// Unlike the other handlers, an unknown action here returns null.
			return null;
		}
		
		return resp;
	}

	private B2DataItem utyget(B2ByteBuffer buf, String Action) throws SQLException {
		B3MessageGetRequest req;
		B3MessageGetResponse resp;

		req = MessageFactory.newGetReq(MessageFactory.getUTypeReq, this);
		resp = MessageFactory.newGetResp(MessageFactory.getUTypeResp);

		req.liesDich(buf);

		if (Action.equals("IANZ")) {
			DtaUType u = getUnterType((DtaUTypePKey) req.pKey);

			// Code 1 means no subtype exists with that key.
			if (u == null) {
				setReturnCode(1);
				setMessageText("U-Typ " + ((DtaUTypePKey) req.pKey).untertyp.toString().trim() + " nicht vorhanden.");
			} else {
				resp.data.copyFrom(u);
			}
		} else {
			setReturnCode(98);
		}

		return resp;
	}
}
