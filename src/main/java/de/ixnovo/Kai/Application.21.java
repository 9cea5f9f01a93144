package de.ixnovo.Kai;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B3AbstractDataGroupItem;
import de.ixnovo.Kai.cache.EtageCache;
import de.ixnovo.Kai.cache.GebaeudeCache;
import de.ixnovo.Kai.cache.RaumCache;
import de.ixnovo.Kai.data.DtaEtage;
import de.ixnovo.Kai.data.DtaEtagePKey;
import de.ixnovo.Kai.data.DtaGebaeudeData;
import de.ixnovo.Kai.data.DtaGebaeudePKey;
import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaPerm;
import de.ixnovo.Kai.data.DtaRaum;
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
import java.util.List;
import java.util.TreeMap;

public class Application extends AbstractApplication implements B3MessageListener {

	/**
	 * These simple class names are the keys passed to incCacheVersion.
	 */
	public static final String ETAGE_CACHENAME = EtageCache.class.getSimpleName();
	public static final String GEBAEUDE_CACHENAME = GebaeudeCache.class.getSimpleName();
	public static final String RAUM_CACHENAME = RaumCache.class.getSimpleName();

	private JournalWorker journalWorker;
	private AbstractSql sql;


	private B2DataItem gebput(B2ByteBuffer buffer, String action, String as_User) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, SQLException {

		B3MessagePutRequest mpq = (B3MessagePutRequest)MessageFactory.newPutReq(MessageFactory.putGebReq, this);
		B3MessagePutResponse mpr = (B3MessagePutResponse)MessageFactory.newPutResp(MessageFactory.putGebResp);

		mpq.liesDich(buffer);

		// The response echoes the request data before validation, so every early return sends the
		// input back.
		mpr.data.copyFrom(mpq.getDataZeile(0));

		DtaGebaeudePKey pkey = (DtaGebaeudePKey)mpq.getPKeyZeile(0);
		DtaGebaeudeData data = (DtaGebaeudeData)mpq.getDataZeile(0);

		DtaMandant mh = getMandantHaushalt(pkey.manHH);

		if (action.equals("IWRT") || action.equals("IUPD")) {
			if (pkey.gebaeude.isContentEmpty()) {
				setReturnCode(99);
				setMessageText(mh.data.bezeichnungGebaeude.getContent().trim()+" erforderlich.");
				return mpr;
			}

			if (data.bezeichnung.isContentEmpty()) {
				setReturnCode(99);
				setMessageText("Bezeichnung erforderlich.");
				return mpr;
			}
		} else if (action.equals("ADEL")) {
			// Berechtigung für alle abhängigen Etagen und Räume prüfen
			ResultSet rs;
			// When the key's BucKr is "0000" the haushalt filter is dropped, so the etagen of
			// every haushalt of the mandant under this gebaeude are checked. Otherwise only the
			// key's own haushalt is checked.
			if (pkey.getBucKr().equals("0000")) {
				rs = sql.executeQuery("select "+new DtaEtage().getSelectString()+" from etagen where mandant=? and gebaeude=?",
						new Object[]{pkey.getMandant(), pkey.gebaeude.toString()});
			} else {
				rs = sql.executeQuery("select "+new DtaEtage().getSelectString()+" from etagen where mandant=? and haushalt=? and gebaeude=?",
						new Object[]{pkey.getMandant(), pkey.getBucKr(), pkey.gebaeude.toString()});
			}
			try {
				TreeMap<String, DtaPerm> permMap = getPermissionMap(pkey.getMandant(), as_User);
				while (rs.next()) {
					DtaEtage etage = new DtaEtage();
					etage.setContent(rs);
					DtaPerm perm = getPerm(permMap, etage.pKey.gebaeudeKey.manHH);
					// Permission is checked against each etage's own manHH, not the request key. A
					// missing entry or a zero p_config aborts the whole ADEL before anything is
					// deleted.
					if (perm == null || perm.data.p_config.isContentZero()) {
						setReturnCode(99);
						setMessageText("Keine Berechtigung zum Löschen der Etage "+etage.getBucKr().trim()+"/"
								+etage.pKey.gebaeudeKey.gebaeude.toString().trim()+"/"
								+etage.pKey.etage.toString().trim()+".");
						return mpr;
					}
					ResultSet rsRaum;
					// The raeume query uses the same "0000" rule as the etagen query above.
					if (pkey.getBucKr().equals("0000")) {
						rsRaum = sql.executeQuery("select "+new DtaRaum().getSelectString()+" from raeume where mandant=? and gebaeude=? and etage=?",
								new Object[]{pkey.getMandant(), pkey.gebaeude.toString(), etage.pKey.etage.toString()});
					} else {
						rsRaum = sql.executeQuery("select "+new DtaRaum().getSelectString()+" from raeume where mandant=? and haushalt=? and gebaeude=? and etage=?",
								new Object[]{pkey.getMandant(), pkey.getBucKr(), pkey.gebaeude.toString(), etage.pKey.etage.toString()});
					}
					try {
						// This fetches the same permission map as the outer loop, once per etage.
						TreeMap<String, DtaPerm> permMapRaum = getPermissionMap(pkey.getMandant(), as_User);
						while (rsRaum.next()) {
							DtaRaum raum = new DtaRaum();
							raum.setContent(rsRaum);
							DtaPerm permRaum = getPerm(permMapRaum, raum.pKey.etageKey.gebaeudeKey.manHH);
							if (permRaum == null || permRaum.data.p_config.isContentZero()) {
								setReturnCode(99);
								setMessageText("Keine Berechtigung zum Löschen des Raums "+raum.getBucKr().trim()+"/"
										+raum.pKey.etageKey.gebaeudeKey.gebaeude.toString().trim()+"/"
										+raum.pKey.etageKey.etage.toString().trim()+"/"
										+raum.pKey.raum.toString().trim()+".");
								return mpr;
							}
						}
					} finally {
						sql.close(rsRaum);
					}
				}
			} finally {
				sql.close(rs);
			}
		}

		int cnt;

		if (action.equals("IWRT")) {
			String inventur;
			
			// Any existing gebaeude with this key in the Buchungskreise selected by the two flags
			// rejects the insert.
			if ((cnt = count2("gebaeude",pkey.manHH,new B2DataElementItem[]{pkey.gebaeude},false,BuckreisEnum.BUKREISKINDER,BuckreisEnum.BUKREISVATER)) > 0) {
				setReturnCode(99);
				setMessageText(mh.data.bezeichnungGebaeude.getContent().trim()+" "+pkey.gebaeude.toString().trim()+" existiert bereits.");
				return mpr;
			}
			// An active inventur blocks the insert with code 90.
			if ((inventur = checkGebaeudeAgainstAbiBereich(pkey))!=null) {
        setReturnCode(90);
        setMessageText("Gebäude kann wegen Inventur "+inventur+" nicht angelegt werden.");
        return mpr;      
			}

			sql.executeUpdate("insert into gebaeude "+mpq.getInsertString(), new Object[]{mpq});
			setMessageText(mh.data.bezeichnungGebaeude.getContent().trim()+" "+pkey.gebaeude.toString().trim()+" angelegt.");

			// Journalaktion eintragen
			journalWorker.add("GEBPUT", action, pkey.getMandant(), pkey.getBucKr(), as_User, pkey, null, data, 0, getMessageText());

			// Cache-Version erhöhen
			incCacheVersion(pkey.getMandant(),GEBAEUDE_CACHENAME,true);
			return mpr;

		}

		if (action.equals("IUPD")) {
			// The old row is read before the update so the journal gets both the old and the new
			// data.
			B3AbstractDataGroupItem mdt_data_old = get("gebaeude", pkey, data.getClass());
			cnt = sql.executeUpdate("update gebaeude set "+data.getUpdateString()+" where "+pkey.getWhereString(), new Object[]{data, pkey});

			// A count of 0 means no row matched the key. That gives code 96 "nicht vorhanden".
			if (cnt > 0) {
				setMessageText(mh.data.bezeichnungGebaeude.getContent().trim()+" "+pkey.gebaeude.toString().trim()+" geändert.");
				// Journalaktion eintragen
				journalWorker.add("GEBPUT", action, pkey.getMandant(), pkey.getBucKr(), as_User, pkey, mdt_data_old, data, 0, getMessageText());
				// Cache-Version erhöhen
				incCacheVersion(pkey.getMandant(),GEBAEUDE_CACHENAME,true);
				return mpr;
			}

			setMessageText(mh.data.bezeichnungGebaeude.getContent().trim()+" "+pkey.gebaeude.toString().trim()+" nicht vorhanden.");
			setReturnCode(96);
			return mpr;
		}

		if (action.equals("IDEL") || action.equals("ADEL") || action.equals("ADET")) {
			int anzahlGebaeude;
			String inventur;
			
			if ((anzahlGebaeude = count2("gebaeude",pkey.manHH,new B2DataElementItem[]{pkey.gebaeude},false))==0) {
				setMessageText(mh.data.bezeichnungGebaeude.getContent().trim()+" "+pkey.gebaeude.toString().trim()+" nicht vorhanden.");
				setReturnCode(96);
				return mpr;
			}
			// Child records, and later the table data, are only checked when exactly one gebaeude
			// row matches. With several rows the delete skips these checks.
			if (anzahlGebaeude==1) {
				// Remaining inventar blocks every delete action, including ADEL. It returns code
				// 1.
				if ((cnt = this.getDiffCountForChilds("gebaeude", "inventar", pkey.manHH, new B2DataElementItem[] {pkey.gebaeude}))>0) {
					setReturnCode(1);
					if (cnt==1) {
						setMessageText("Für "+mh.data.bezeichnungGebaeude.getContent().trim()+" "+pkey.gebaeude.toString().trim()+" existiert noch ein Inventargut.");
					} else {
						setMessageText("Für "+mh.data.bezeichnungGebaeude.getContent().trim()+" "+pkey.gebaeude.toString().trim()+" existieren noch "+cnt+" Inventargüter."); 				    
					}
					return mpr;
				}
				// Only IDEL refuses while etagen exist, with code 2. ADEL goes on and cascades the
				// delete. ADET only runs the checks.
				if (action.equals("IDEL")) {
					if ((cnt = getDiffCountForChilds("gebaeude", "etagen", pkey.manHH, new B2DataElementItem[] {pkey.gebaeude}))>0) {
						StringBuffer msg = new StringBuffer();
						setReturnCode(2);
						if (cnt==1) {
							msg.append(
									"Für "+mh.data.bezeichnungGebaeude.getContent().trim()+" "+pkey.gebaeude.toString().trim()+
									" existiert noch "+cnt+" "+mh.data.bezeichnungEtage.getContent().trim());
						} else {
							msg.append(
									"Für "+mh.data.bezeichnungGebaeude.getContent().trim()+" "+pkey.gebaeude.toString().trim()+
									" existieren noch "+cnt+" "+mh.data.bezeichnungEtagen.getContent().trim());
						}
						// The raeume count only extends the message. Code 2 is already set by the
						// etagen count.
						if ((cnt = getDiffCountForChilds("gebaeude", "raeume", pkey.manHH, new B2DataElementItem[] {pkey.gebaeude}))>0) {
							if(cnt==1)
								msg.append(" und "+cnt+" "+mh.data.bezeichnungRaum.getContent().trim());
							else
								msg.append(" und "+cnt+" "+mh.data.bezeichnungRaeume.getContent().trim());
						}
						setMessageText(msg.append(".").toString());
						return mpr;
					}
				}
			}

			if ((inventur = checkGebaeudeAgainstAbiBereich(pkey))!=null) {
        setReturnCode(90);
        setMessageText(mh.data.bezeichnungGebaeude.getContent().trim()+" kann wegen Inventur "+inventur.trim()+" nicht gelöscht werden.");
        return mpr;      
      }

			// ADET goes through all the checks above but deletes nothing and writes no journal.
			if (!action.equals("ADET")) {
				sql.executeUpdate("delete from gebaeude where "+pkey.getWhereString(), new Object[]{pkey});
				setMessageText(mh.data.bezeichnungGebaeude.getContent().trim()+" "+pkey.gebaeude.toString().trim()+" gelöscht.");

				// Journalaktion eintragen
				journalWorker.add("GEBPUT", action, pkey.getMandant(), pkey.getBucKr(), as_User, pkey, data, null, 0, getMessageText());

				// Gebäude nur einmal vorhanden: Tabellendaten zu Geb, Eta und Rau löschen
				if (anzahlGebaeude==1) {
					// Tabellendaten for GEB, ETA and RAU are removed only when this was the last
					// gebaeude row.
					deleteTabellenDaten(pkey.manHH, "GEB", pkey.gebaeude.getContent(), null, null, null, null);
					deleteTabellenDaten(pkey.manHH, "ETA", pkey.gebaeude.getContent(), null, null, null, null);
					deleteTabellenDaten(pkey.manHH, "RAU", pkey.gebaeude.getContent(), null, null, null, null);

					if (action.equals("ADEL")) {
						/*
						 * alle abhängigen Etagen und Räume löschen
						 */

						List<DtaEtage> etagen = query("etagen", pkey.manHH, DtaEtage.class, new B2DataElementItem[] {pkey.gebaeude}, BuckreisEnum.BUKREISKINDER);
						List<DtaRaum> raeume = query("raeume", pkey.manHH, DtaRaum.class, new B2DataElementItem[] {pkey.gebaeude}, BuckreisEnum.BUKREISKINDER);

						delete("etagen", pkey.manHH, new B2DataElementItem[] {pkey.gebaeude}, BuckreisEnum.BUKREISKINDER);
						delete("raeume", pkey.manHH, new B2DataElementItem[] {pkey.gebaeude}, BuckreisEnum.BUKREISKINDER);

						for(DtaEtage etage:etagen) {
							journalWorker.add("ETAPUT",action,etage.pKey.getMandant(),etage.pKey.getBucKr(),as_User,etage.pKey,etage.data,null,0,"Etage "+etage.pKey.etage.toString().trim()+" gelöscht.");
						}

						for(DtaRaum raum:raeume) {
							journalWorker.add("RAUPUT",action,raum.pKey.getMandant(),raum.pKey.getBucKr(),as_User,raum.pKey,raum.data,null,0,"Raum "+raum.pKey.raum.toString().trim()+" gelöscht.");
						}

						incCacheVersion(pkey.getMandant(),ETAGE_CACHENAME,true);
						incCacheVersion(pkey.getMandant(),RAUM_CACHENAME,true);
					}
				}

				// Cache-Version erhöhen
				incCacheVersion(pkey.getMandant(),GEBAEUDE_CACHENAME,true);
			}

			return mpr;
		}

		// Any action not handled above ends with code 98.
		setReturnCode(98);
		return mpr;
	}

	private B2DataItem etaqry(B2ByteBuffer buffer, String action) throws SQLException {

		B3MessageQryRequest mqq;
		B3MessageQryResponse mqr;
		ResultSet rs;
		DtaEtage mdt;
		String haushalt;
		String gebaeude;
		String etage;
		int i;

		if (action.equals("IQRY") 
				|| action.equals("IQRX")
				|| action.equals("IQRE")
				) {
			mqq = (B3MessageQryRequest)MessageFactory.newQryReq(MessageFactory.qryEtaReq, this);
			mqr = (B3MessageQryResponse)MessageFactory.newQryResp(MessageFactory.qryEtaResp);
			mqq.liesDich(buffer);

			if (action.equals("IQRX") || action.equals("IQRE")) {
				// The haushalt condition comes from getBucKrWhere. Its last flag is true only for
				// IQRE.
				String sql_where = Methods.getBucKrWhere("", ((DtaGebaeudePKey)mqq.sKey).manHH.haushalt.toString(),true,action.equals("IQRE"));
				rs = sql.executeQuery("select "+sql.getSelectPrefix(mqr.zeile.length)+mqr.getSelectString()+
						"from etagen where mandant=? "+sql_where+" and gebaeude=? and etage>?"+
						sql.getSelectSuffix("mandant, gebaeude, etage",mqr.zeile.length), 
						new Object[]{((DtaGebaeudePKey)mqq.sKey).manHH.mandant.toString(),
								((DtaGebaeudePKey)mqq.sKey).gebaeude.toString(),
								B2Convert.fill(mqq.token.toString().trim(), 4)});
			} else {
				rs = sql.executeQuery("select "+sql.getSelectPrefix(mqr.zeile.length)+mqr.getSelectString()+
						"from etagen where mandant=? and haushalt=? and gebaeude=? and etage>?"+
						sql.getSelectSuffix("mandant, haushalt, gebaeude, etage",mqr.zeile.length), 
						new Object[]{mqq.sKey,
								B2Convert.fill(mqq.token.toString().trim(),4)});
			}
			try {
				// This fills at most one page of mqr.zeile.length rows. count holds how many were
				// filled, and token holds the etage of the last row for the next "etage>?"
				// request.
				for(i=0; i<mqr.zeile.length && rs.next(); ++i) {
					mqr.getZeile(i).setContent(rs);
					mqr.token.setContent(((DtaEtage)mqr.getZeile(i)).pKey.etage.toString());
				}
				mqr.count.setContent(i);
			} finally {
				sql.close(rs);
			}
			return mqr;
		}
		if (action.equals("BULK")) {
			mqq = (B3MessageQryRequest)MessageFactory.newQryReq(MessageFactory.qryBulkReq, this);
			mqr = (B3MessageQryResponse)MessageFactory.newQryResp(MessageFactory.qryEtaResp);
			mqq.liesDich(buffer);
			// The BULK token is fixed-width: haushalt at 0–4, gebaeude at 4–14 and etage at 14–18.
			// A token shorter than 18 characters throws StringIndexOutOfBoundsException.
			haushalt = mqq.token.toString().substring(0,4);
			gebaeude = mqq.token.toString().substring(4,14);
			etage = mqq.token.toString().substring(14,18);
			// AND binds tighter than OR, so this selects rows whose (haushalt, gebaeude, etage)
			// sorts after the token tuple.
			rs = sql.executeQuery("select "+sql.getSelectPrefix(mqr.zeile.length)+mqr.getSelectString()+
					"from etagen where mandant=? and (haushalt>? or haushalt=? and (gebaeude>? or gebaeude=? and etage>?))"+
					sql.getSelectSuffix("mandant, haushalt, gebaeude, etage",mqr.zeile.length), 
					new Object[]{((DtaMandantPKey)mqq.sKey).mandant.toString(),
							haushalt,
							haushalt,
							gebaeude,
							gebaeude,
							etage});
			try {
				for(i=0; i<mqr.zeile.length && rs.next(); ++i) {
					mdt = (DtaEtage)mqr.getZeile(i);
					mdt.setContent(rs);
					// The next token packs the same three fields of the last row, so the next BULK
					// call resumes right after it.
					mqr.token.setContent(mdt.pKey.gebaeudeKey.manHH.haushalt.toString()+mdt.pKey.gebaeudeKey.gebaeude.toString()+mdt.pKey.etage.toString());
				}
				mqr.count.setContent(i);
			} finally {
				sql.close(rs);
			}
			return mqr;
		}

		// Unlike the other handlers, an unknown action returns null here, along with code 98.
		setReturnCode(98);
		return null;
	}

	private B2DataItem etaget(B2ByteBuffer buffer, String action) throws SQLException {

		B3MessageGetRequest mgq;
		B3AbstractDataGroupItem mgr;
		ResultSet rs;

		mgq = (B3MessageGetRequest)MessageFactory.newGetReq(MessageFactory.getEtaReq,this);
		mgr = MessageFactory.newGetResp(MessageFactory.getEtaResp);

		mgq.liesDich(buffer);

		if (action.equals("IANZ")) {
			rs = sql.executeQuery("select "+mgr.getSelectString()+
					"from etagen where mandant=? and haushalt=? and gebaeude=? and etage=? ",
					new Object[]{mgq.pKey});
			try {
				// If no row is found, IANZ returns the empty response with code 1 and a "nicht
				// vorhanden" message.
				if (rs.next()) {
					mgr.setContent(rs);
				} else {
					DtaMandant mt = getMandantHaushalt(((DtaEtagePKey)mgq.pKey).gebaeudeKey.manHH);
					setReturnCode(1);
					setMessageText(mt.data.bezeichnungEtage.getContent().trim()+
							" "+((DtaEtagePKey)mgq.pKey).etage.toString().trim()+" nicht vorhanden.");
				}
			} finally {
				sql.close(rs);
			}
			return mgr;
		}

		setReturnCode(98);
		return mgr;
	}

}
