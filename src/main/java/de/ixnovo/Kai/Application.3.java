package de.ixnovo.Kai;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B3AbstractDataGroupItem;
import de.ixnovo.Kai.cache.RubrikCache;
import de.ixnovo.Kai.data.DtaCountData;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.Kai.data.DtaRubrikData;
import de.ixnovo.Kai.data.DtaRubrikPKey;
import de.ixnovo.Kai.data.DtaStapelData;
import de.ixnovo.Kai.data.DtaStapelPKey;
import de.ixnovo.Kai.data.DtaUser;
import de.ixnovo.Kai.shared.exception.LizenzException;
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
import java.util.HashMap;
import java.util.Map;

public class Application extends AbstractApplication implements B3MessageListener {

	public static final String	STAPEL_CACHENAME		= RubrikCache.class.getSimpleName();

	private static Map<String, Map<String, Integer>> cacheVersions = null;
	private ThreadLocal<Map<String, DtaUser>> userCacheThreadLocal = new ThreadLocal<>();
	private JournalWorker journalWorker;
	private AbstractSql sql;

	private B2DataItem cache(B2ByteBuffer request, String subtype) {
		clearCaches();
		
		B3MessageGetRequest req = MessageFactory.newGetReq(MessageFactory.getCacheVersionReq, this);
		B3MessageGetResponse rsp = MessageFactory.newGetResp(MessageFactory.getCacheVersionResp);
		
		req.liesDich(request);
		
		if (subtype.equals("GET")) {
			DtaMandantPKey pKey = (DtaMandantPKey)req.pKey;
			
			if (!pKey.mandant.isContentEmpty()) {
				Map<String, Integer> mandantCacheVersions = cacheVersions.get(pKey.getMandant());
				
				if (mandantCacheVersions != null) {
					for (String k : mandantCacheVersions.keySet()) {
						B2DataElementIntegerItem item = new B2DataElementIntegerItem(10);
						item.setContent(mandantCacheVersions.get(k).intValue());
						rsp.data.registerItem(k, item);
					}
				}
			}
			
			Map<String, Integer> globalCacheVersions = cacheVersions.get("GLOBAL");
			
			if (globalCacheVersions != null) {
				for (Map.Entry<String, Integer> e : globalCacheVersions.entrySet()) {
					B2DataElementIntegerItem item = new B2DataElementIntegerItem(10);
					item.setContent(globalCacheVersions.get(e.getKey()).intValue());
					rsp.data.registerItem(e.getKey(), item);
				}
			}
		} else if (subtype.equals("INC")) {
			DtaMandantPKey pKey = (DtaMandantPKey)req.pKey;
			B2DataItem cacheName = req.pKey.getItemByFieldName("CACHENAME");
			
			if (cacheName != null) {
				incCacheVersion(pKey.mandant.toString(), cacheName.toString().trim(), true);
			}
		} else if (subtype.equals("INCO")) {
			DtaMandantPKey pKey = (DtaMandantPKey)req.pKey;
			B2DataItem cacheName = req.pKey.getItemByFieldName("CACHENAME");
			
			if (cacheName != null) {
				incCacheVersion(pKey.mandant.toString(), cacheName.toString().trim(), false);
			}
		} else {
			setReturnCode(98);
		}
		
		return rsp;
	}

	private DtaUser getPermUser(String mandant, String userid) {
		try {
			Map<String, DtaUser> userCache = userCacheThreadLocal.get();

			if (userCache == null) {
				userCache = new HashMap<>();
				userCacheThreadLocal.set(userCache);
			}

			DtaUser user = userCache.get(mandant + "|" + userid);
			if (user == null) {
				user = new DtaUser();
				ResultSet rs = sql.executeQuery("select " + user.getSelectString() + " from benutzer where (mandant=? or mandant=?) and userid=?",
						new Object[]{"", mandant.trim(), userid.trim()});
				try {
					if (rs.next()) {
						user.setContent(rs);

						// hole evtl. parent-berechtigung
						user = getPermUser(user);

						userCache.put(mandant + "|" + userid, user);
					}
				} finally {
					sql.close(rs);
				}
			}

			return user;
		} catch (Throwable undeclared$) {
			throw rethrow$(undeclared$);
		}
	}

	/**
	 * ermittelt den ersten user ohne parent.
	 */
	private DtaUser getPermUser(DtaUser user) throws SQLException {
		while (!user.data.permissionparent.isContentEmpty()) {
			ResultSet rs = sql.executeQuery("select " + user.getSelectString() + " from benutzer where (mandant=? or mandant=?) and userid=?",
					new Object[]{"", user.pKey.mandant.toString().trim(), user.data.permissionparent.toString().trim()});

			try {
				if (rs.next()) {
					user = new DtaUser();
					user.setContent(rs);
				} else {
					return user;
				}
			} finally {
				sql.close(rs);
			}
		}

		return user;
	}

	private B2DataItem rbkqry(B2ByteBuffer request, String subtype) throws LizenzException, SQLException {
		B3MessageQryRequest req;
		B3MessageQryResponse rsp;
		
		if (subtype.equals("IQRY") ||
				subtype.equals("IQRX") ||
				subtype.equals("IQRE")) {
			
            // Liste der Rubriken anfordern
            req = MessageFactory.newQryReq(MessageFactory.qryRbkReq, this);
            rsp = MessageFactory.newQryResp(MessageFactory.qryRbkResp);

            req.liesDich(request);

            DtaMandantPKey pKey = (DtaMandantPKey) req.sKey;

            ResultSet rs;
            if (subtype.equals("IQRX") || subtype.equals("IQRE")) {
            	String where = Methods.getBucKrWhere("", pKey.haushalt.toString(), true, subtype.equals("IQRE"));

            	if (!isFeatureBewegLicensed(pKey.getMandant())) {
            		where = where + " and bewegung=0";
            	}

            	rs = sql.executeQuery("select " + rsp.getSelectString() + "from  rubrik where mandant=?  " + where + " and rubrik>?" + sql.getSelectSuffix("mandant, rubrik", -1),
            			new Object[]{pKey.mandant.toString(), B2Convert.fill(req.token.toString().trim(), 8)});
            }
            else {
            	if (isFeatureBewegLicensed(pKey.getMandant()))
            		rs = sql.executeQuery("select " + rsp.getSelectString() + "from rubrik where mandant=? and haushalt=? and rubrik>?" + sql.getSelectSuffix("mandant, haushalt, rubrik", -1),
            				new Object[]{pKey, B2Convert.fill(req.token.toString().trim(), 8)});
            	else
            		rs = sql.executeQuery("select " + rsp.getSelectString() + "from rubrik where mandant=? and haushalt=? and rubrik>? and bewegung=0" + sql.getSelectSuffix("mandant, haushalt, rubrik", -1),
            				new Object[]{pKey, B2Convert.fill(req.token.toString().trim(), 8)});
            }

            try {
            	int x = 0;

            	while (x<rsp.zeile.length && rs.next()) {
            		rsp.getZeile(x).setContent(rs);
            		rsp.token.setContent(((DtaRubrik) rsp.getZeile(x)).pKey.rubrik.toString());
            		x++;
            	}
            	rsp.count.setContent(x);
            }
            finally {
            	sql.close(rs);
            }

            return rsp;
		}
		else if (subtype.equals("BULK")) {
            // Liste der Rubriken anfordern
            req = MessageFactory.newQryReq(MessageFactory.qryBulkReq, this);
            rsp = MessageFactory.newQryResp(MessageFactory.qryRbkResp);

            req.liesDich(request);

            DtaMandantPKey pKey = (DtaMandantPKey) req.sKey;

            ResultSet rs = sql.executeQuery("select " + rsp.getSelectString() +
            		                        "from rubrik where mandant=? and (haushalt>? or haushalt=? and rubrik>?)" +
            		                        sql.getSelectSuffix("mandant, haushalt, rubrik", -1),
                                 new Object[] {
                         pKey.mandant.toString(),
                         req.token.toString().substring(0, 4),
                         req.token.toString().substring(0, 4),
                         req.token.toString().substring(4, 12)});

            try {
            	int x = 0;

            	while (x<rsp.zeile.length && rs.next()) {
            		DtaRubrik zeile = (DtaRubrik) rsp.getZeile(x);
            		zeile.setContent(rs);
            		rsp.token.setContent(zeile.pKey.manHH.haushalt.toString() + zeile.pKey.rubrik.toString());
            		x++;
            	}
            	rsp.count.setContent(x);
            }
            finally {
            	sql.close(rs);
            }

            return rsp;
		}
		else if (subtype.equals("CNT")) {
            req = MessageFactory.newQryReq(MessageFactory.qryRbkReq, this);
            rsp = MessageFactory.newQryResp(MessageFactory.qryCountResp);

            req.liesDich(request);

            DtaMandantPKey pKey = (DtaMandantPKey) req.sKey;

            ResultSet rs = sql.executeQuery("select count(*) from rubrik where mandant=? and haushalt=?",
                                 new Object[] {
                         pKey});

            try {
            	if (rs.next()) {
            		rsp.count.setContent(1);
            		((DtaCountData)rsp.getZeile(0)).count.setContent(rs.getInt(1));
            	}
            }
            finally {
            	sql.close(rs);
            }

            return rsp;
		}

		setReturnCode(98);

		return null;
	}

	private B2DataItem rbkput(B2ByteBuffer request, String subtype, String userid) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, SQLException {
		B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putRbkReq, this);
		B3MessagePutResponse rsp = MessageFactory.newPutResp(MessageFactory.putRbkResp);

        req.liesDich(request);

        rsp.data.copyFrom(req.getDataZeile(0));

        DtaRubrikPKey pKey = (DtaRubrikPKey)req.getPKeyZeile(0);
        DtaRubrikData data = (DtaRubrikData)req.getDataZeile(0);

        if (subtype.equals("IWRT") || subtype.equals("IUPD")) {
            if (pKey.rubrik.isContentEmpty()) {
            	setReturnCode(99);
            	setMessageText("Rubrik erforderlich.");

            	return rsp;
            }

            if (data.bezeichnung.isContentEmpty()) {
            	setReturnCode(99);
            	setMessageText("Bezeichnung erforderlich.");

            	return rsp;
            }
        }

		if (subtype.equals("IWRT")) {
			if (data.bewegung.isTrue()) {
				// bewegungsrubriken erhalten keine sichtbarkeits-regel
				data.fsichtbar.setContent("");
			}

            int count = count2("rubrik", pKey.manHH, new B2DataElementItem[] {pKey.rubrik}, false, BuckreisEnum.BUKREISKINDER, BuckreisEnum.BUKREISVATER);
			if (count>0) {
			    setReturnCode(99);
			    DtaRubrik dbRb = getRubrik(pKey.manHH, pKey.rubrik.getContent());
			    if (dbRb != null && dbRb.data.bewegung.isTrue() && data.bewegung.isFalse()) {
			        setMessageText(((DtaRubrikPKey)req.getPKeyZeile(0)).rubrik.toString().trim() + " ist bereits als Bewegungsrubrik angelegt.");
			    } else {
			        setMessageText("Rubrik " + ((DtaRubrikPKey)req.getPKeyZeile(0)).rubrik.toString().trim() + " existiert bereits.");
			    }

			    return rsp;
			}

            if (count2("rubrik", pKey.manHH, new B2DataElementItem[] {data.bezeichnung}, true, BuckreisEnum.BUKREISKINDER, BuckreisEnum.BUKREISVATER)>0) {
            	setReturnCode(99);
            	setMessageText("Bezeichnung " + data.bezeichnung.getContent().trim() + " existiert bereits.");

            	return rsp;
            }

			sql.executeUpdate("insert into rubrik " + req.getInsertString(),
					 new Object[] { req });

			setMessageText("Rubrik " + ((DtaRubrikPKey)req.getPKeyZeile(0)).rubrik.toString().trim() + " angelegt.");

            journalWorker.add("RBKPUT", subtype, pKey.getMandant(), pKey.getBucKr(), userid, pKey, null, data, 0, getMessageText());

            incCacheVersion(pKey.getMandant(), "StapelCache", true);

			return rsp;
		}

		if (subtype.equals("IUPD")) {
			// die vorhandene rubrik lesen
			DtaRubrik old = getRubrik(pKey.manHH, pKey.rubrik.getContent());

			// hat die aktuelle rubrik freifelder, dann ist die aenderung der bewegung nicht zulaessig
			int count = count("freeitemsdef", pKey.manHH, new B2DataElementItem[] {pKey.rubrik}, 2);
			if (count>0) {
				if (old == null) {
					setMessageText("Rubrik " + pKey.rubrik.toString().trim() + " nicht vorhanden.");
					setReturnCode(96);

					return rsp;
				}

				if (old.data.bewegung.getContent() != data.bewegung.getContent()) {
					setReturnCode(1);
					setMessageText("Bewegung kann bei vorhandenen Freifeldern nicht mehr verändert werden.");

					return rsp;
				}
			}

			if (old != null && !old.data.bezeichnung.toString().equalsIgnoreCase(data.bezeichnung.toString())) {
				// neue bezeichnung
				int count2 = count2("rubrik", pKey.manHH, new B2DataElementItem[] {data.bezeichnung}, true, BuckreisEnum.BUKREISKINDER, BuckreisEnum.BUKREISVATER);

				if (count2>0) {
            		setReturnCode(99);
            		setMessageText("Bezeichnung " + data.bezeichnung.getContent().trim() + " existiert bereits.");

            		return rsp;
				}
			}

			if (sql.executeUpdate("update rubrik set " + data.getUpdateString() + " where " + pKey.getWhereString(),
					    new Object[] { data, pKey }) > 0) {
					setMessageText("Rubrik " + pKey.rubrik.toString().trim() + " geändert.");

					journalWorker.add("RBKPUT", subtype, pKey.getMandant(), pKey.getBucKr(), userid, pKey, old.data, data, 0, getMessageText());

					incCacheVersion(pKey.getMandant(), "StapelCache", true);
			}
			else {
					setMessageText("Rubrik " + pKey.rubrik.toString().trim() + " nicht vorhanden.");
					setReturnCode(96);
			}

			return rsp;
		}

		if (subtype.equals("SFOR")) {
			// sichtbarkeitsregel fuer aktuelle rubrik aendern
			B3AbstractDataGroupItem old = get("rubrik", pKey, data.getClass());
			if (sql.executeUpdate("update rubrik set fsichtbar=? where " + pKey.getWhereString(),
					    new Object[] { data.fsichtbar, pKey }) > 0) {
				// rubrik wurde geändert
				setMessageText("Sichtbarkeits-Regel für Rubrik " + pKey.rubrik.toString().trim() + " geändert.");
				journalWorker.add("RBKPUT", subtype, pKey.getMandant(), pKey.getBucKr(), userid, pKey, old, data, 0, getMessageText());
				incCacheVersion(pKey.getMandant(), "StapelCache", true);
			} else {
				setMessageText("Rubrik " + pKey.rubrik.toString().trim() + " nicht vorhanden.");
				setReturnCode(96);
			}
			return rsp;
		}

		if (subtype.equals("IDEL")) {
	        int count = count2("rubrik", pKey.manHH, new B2DataElementItem[] {pKey.rubrik}, false, BuckreisEnum.BUKREISVATER); 
			if (count==1) {
				count = getDiffCountForChilds("rubrik", "freeitemsdef", pKey.manHH, new B2DataElementItem[] {pKey.rubrik});
				if (count>0) {
					setReturnCode(1);
					if (count==1) {
						setMessageText("Für die Rubrik " + pKey.rubrik.toString().trim() + " existiert noch ein Freifeld.");
					} else {
						setMessageText("Für die Rubrik " + pKey.rubrik.toString().trim() + " existieren noch " + count + " Freifelder.");
					}
					return rsp;
				}
			}

			sql.executeUpdate("delete from rubrik where " + pKey.getWhereString(),
					    new Object[] { pKey });
			setMessageText("Rubrik " + pKey.rubrik.toString().trim() + " gelöscht.");
			journalWorker.add("RBKPUT", subtype, pKey.getMandant(), pKey.getBucKr(), userid, pKey, data, null, 0, getMessageText());
			incCacheVersion(pKey.getMandant(), "StapelCache", true);

			return rsp;
		}

		setReturnCode(98);

		return rsp;
	}

	/**
	 * stapel schreiben, aendern, loeschen
	 */
	private B2DataItem staput(B2ByteBuffer request, String subtype) {
		B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putStapelReq, this);
		B3MessagePutResponse rsp = MessageFactory.newPutResp(MessageFactory.putStapelResp);

		req.liesDich(request);

		DtaStapelPKey pKey = (DtaStapelPKey) req.getPKeyZeile(0);
		DtaStapelData data = (DtaStapelData) req.getDataZeile(0);

		if (!subtype.equals("IWRT") && !subtype.equals("IUPD") && !subtype.equals("IDEL")) {
			setReturnCode(98);
			return rsp;
		}

		if (subtype.equals("IWRT") || subtype.equals("IUPD")) {
			sql.beginTransaction();

			try {
				int deleted = sql.executeUpdate("delete from stapel where mandant=? and haushalt=? and userid=? and modus=? and nummer=?",
											new Object[]{pKey.manHH, pKey.userid, pKey.modus, pKey.nummer});

				if (deleted>0 || subtype.equals("IWRT")) {
					// neu speichern
					sql.executeUpdate("insert into stapel " + req.getInsertString(),
										new Object[]{req});
				} else {
					setReturnCode(1);
				}

				sql.commit();

				incCacheVersion(pKey.manHH.getMandant(), STAPEL_CACHENAME, true);
			} catch (Exception e) {
				sql.rollback();
				throw e;
			}

			return rsp;
		}

		if (pKey.nummer.isContentEmpty()) {
			if (data.zuordnung.isContentEmpty()) {
				if (pKey.manHH.haushalt.getContent().equals("0000")) {
					// loesche stapeleintraege, deren nummer bereits im inventar vorhanden ist
					sql.executeUpdate("delete from stapel where mandant=? and userid=? and modus=?" +
									" and exists (select 1 from inventar where stapel.mandant=inventar.mandant and stapel.nummer=inventar.nummer)"
									,
							new Object[]{pKey.manHH.mandant, pKey.userid, pKey.modus});
				} else {
					sql.executeUpdate("delete from stapel where mandant=? and userid=? and modus=?" +
									" and exists (select 1 from inventar where stapel.mandant=inventar.mandant and inventar.haushalt=? and stapel.nummer=inventar.nummer)"
									,
							new Object[]{pKey.manHH.mandant, pKey.userid, pKey.modus, pKey.manHH.haushalt});
				}
			} else {
				if (pKey.manHH.haushalt.getContent().equals("0000")) {
					// loesche stapeleintraege, deren nummer bereits im inventar vorhanden ist
					sql.executeUpdate("delete from stapel where mandant=? and userid=? and modus=? and zuordnung=?" +
								" and exists (select 1 from inventar where stapel.mandant=inventar.mandant and stapel.nummer=inventar.nummer)"
								,
								new Object[]{pKey.manHH.mandant, pKey.userid, pKey.modus, data.zuordnung});
				} else {
					sql.executeUpdate("delete from stapel where mandant=? and userid=? and modus=? and zuordnung=?" +
										" and exists (select 1 from inventar where stapel.mandant=inventar.mandant and inventar.haushalt=? and stapel.nummer=inventar.nummer)"
									,
							new Object[]{pKey.manHH.mandant, pKey.userid, pKey.modus, data.zuordnung, pKey.manHH.haushalt});
				}
			}
		} else {
			if (data.zuordnung.isContentEmpty()) {
				sql.executeUpdate("delete from stapel where mandant=? and nummer=? and userid=? and modus=?",
						new Object[]{pKey.manHH.mandant, pKey.nummer, pKey.userid, pKey.modus});
			} else {
				sql.executeUpdate("delete from stapel where mandant=? and nummer=? and userid=? and modus=? and zuordnung=?",
						new Object[]{pKey.manHH.mandant, pKey.nummer, pKey.userid, pKey.modus, data.zuordnung});
			}
		}

		incCacheVersion(pKey.manHH.getMandant(), STAPEL_CACHENAME, true);

		return rsp;
	}

}
