package de.ixnovo.Kai;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B3AbstractDataGroupItem;
import de.ixnovo.Kai.cache.GangCache;
import de.ixnovo.Kai.cache.RaumListeCache;
import de.ixnovo.Kai.data.DtaErgListe;
import de.ixnovo.Kai.data.DtaInvData;
import de.ixnovo.Kai.data.DtaInvPKey;
import de.ixnovo.Kai.data.DtaInvTmp;
import de.ixnovo.Kai.data.DtaInvTmpData;
import de.ixnovo.Kai.data.DtaRaumListe;
import de.ixnovo.Kai.data.DtaRaumListeData;
import de.ixnovo.Kai.data.DtaRaumListePKey;
import de.ixnovo.Kai.data.DtaZaehlListeData;
import de.ixnovo.Kai.data.DtaZaehlListePKey;
import de.ixnovo.Kai.formatter.IInvNumFormatter;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.halloServer.AbstractApplication;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.halloServer.messages.B3MessageListener;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Application extends AbstractApplication implements B3MessageListener {

    public static final String GANGLISTE_CACHENAME = GangCache.class.getSimpleName();
    public static final String RAUMLISTE_CACHENAME = RaumListeCache.class.getSimpleName();

	private AbstractSql sql;

    private B2DataItem invtmpget(B2ByteBuffer buf, String cmd, String nutzer)
			throws SQLException {
		ResultSet rs;
        DtaInvPKey invPKey;

		B3MessageGetRequest req = MessageFactory.newGetReq(
				MessageFactory.getInvTmpReq, this);
		B3MessageGetResponse res = MessageFactory.newGetResp(
				MessageFactory.getInvTmpResp);
		/*
		 * getInvTmp - INVENTARTMP einlesen (IANZ, IANI)
		 * 
		 * Response: INVENTARTMP-Datensatz falls ein Datensatz gefunden wurde. Falls
		 * kein Datensatz gefunden wurde, werden die Daten aus der Zaehlliste (IANZ)
		 * bzw. der Ergebnisliste (IANI) ermittelt.
		 * 
		 * Anschliessend wird die Berechtigung des Anwenders fuer die
		 * INVENTAR-Daten geprueft.
		 */
		req.liesDich(buf);
        setInvNumFormatter(((DtaZaehlListePKey) req.pKey).gangkey.abikey.manHH);
		if (!cmd.equals("IANZ") && !cmd.equals("IANI")) {
			setReturnCode(98);
            return res;
        }
		IInvNumFormatter f=(IInvNumFormatter)((DtaZaehlListePKey) req.pKey).nummer.getFormatter();
		if(!f.isValidInvNr(((DtaZaehlListePKey) req.pKey).nummer.toString().trim())) {
			setMessageText(f.getLastError());
			setReturnCode(96);
			return res;
		}
		rs = sql.executeQuery("select " + res.data.getSelectString()
							+ " from inventartmp where " + req.pKey.getWhereString(), new Object[]{req.pKey});
		try {
			if (!rs.next()) {
				// Inventartmp-Datensatz nicht vorhanden => soll/ist uebergeben
				DtaZaehlListePKey zaehlListePKey = (DtaZaehlListePKey) req.pKey;
				/* Zaehldaten aus Zaehlliste lesen */
				if (cmd.equals("IANZ")) {
					DtaZaehlListeData zaehlListeData = new DtaZaehlListeData();
					ResultSet rsZaehl = sql.executeQuery("select " + zaehlListeData.getSelectString()
								+ " from zaehlliste where " + zaehlListePKey.getWhereString(),
							new Object[]{zaehlListePKey});
					try {
						if (rsZaehl.next()) {
                            zaehlListeData.setContent(rsZaehl);
                            invPKey = new DtaInvPKey();
                            invPKey.manHH.copyFrom(zaehlListePKey.gangkey.abikey.manHH);
                            invPKey.nummer.copyFrom(zaehlListePKey.nummer);
                            DtaInvTmpData invTmpData = (DtaInvTmpData) res.data;
                            ResultSet rsInv = sql.executeQuery("select " + invTmpData.getSelectString()
                                    + " from inventar_view where " + invPKey.getWhereString(),
                                    new Object[]{invPKey});
                            try {
                                if (rsInv.next()) {
                                    invTmpData.setContent(rsInv);
                                    if (zaehlListeData.istgebaeude.isContentEmpty()) {
                                        invTmpData.gebaeude.copyFrom(zaehlListeData.sollgebaeude);
                                        invTmpData.etage.copyFrom(zaehlListeData.solletage);
                                        invTmpData.raum.copyFrom(zaehlListeData.sollraum);
                                        invTmpData.menge.copyFrom(zaehlListeData.sollmenge);
                                    } else {
                                        invTmpData.gebaeude.copyFrom(zaehlListeData.istgebaeude);
                                        invTmpData.etage.copyFrom(zaehlListeData.istetage);
                                        invTmpData.raum.copyFrom(zaehlListeData.istraum);
                                        invTmpData.menge.copyFrom(zaehlListeData.istmenge);
                                    }
                                    invTmpData.einheit.copyFrom(zaehlListeData.einheit);
                                    if (!checkBerechtigungInventar(nutzer, invPKey, invTmpData)) {
                                        setReturnCode(2);
                                    }
								} else {
                                    setReturnCode(1);
                                    setMessageText("Inventur-Daten zu Inventar "
                                                    + invPKey.nummer.toString()
                                                    + " nicht gefunden.");
                                }
                            } finally {
                                sql.close(rsInv);
                            }
						} else {
                            setReturnCode(1);
                            setMessageText("Z\u00e4hldaten zu Inventar "
                                            + zaehlListePKey.nummer.toString()
							+ " nicht gefunden.");
						}
					} finally {
                        sql.close(rsZaehl);
					}
				} else if (cmd.equals("IANI")) {
                    DtaErgListe ergListe = new DtaErgListe();
                    ergListe.pKey.abikey.copyFrom(zaehlListePKey.gangkey.abikey);
					// Versuch 1 - suche Ergebnisliste mit Gangnummer
					ergListe.pKey.gangnr.copyFrom(zaehlListePKey.gangkey.gangnr);
                    ergListe.pKey.nummer.copyFrom(zaehlListePKey.nummer);
					ResultSet rsErg = sql.executeQuery("select "
									+ ergListe.data.getSelectString()
									+ " from ergebnisliste where "
                                    + ergListe.pKey.getWhereString() + " and chkabgang<>'U'",
                            new Object[]{ergListe.pKey});
					try {
						boolean found = rsErg.next();
						if (!found) {
							// Versuch 2 - suche Ergebnisliste mit Gangnummer 000
							sql.close(rsErg);
							ergListe.pKey.gangnr.setContent("000");
							rsErg = sql.executeQuery("select "
									+ ergListe.data.getSelectString()
									+ " from ergebnisliste where "
									+ ergListe.pKey.getWhereString(),
                                    new Object[]{ergListe.pKey});
							found = rsErg.next();
						}
						if (found) {
                            ergListe.data.setContent(rsErg);
                            DtaInvTmp invTmp = new DtaInvTmp();
                            invTmp.pKey.copyFrom(zaehlListePKey);
							ResultSet rsInv = sql.executeQuery("select "
											+ invTmp.data.getSelectString()
											+ " from inventar_view "
											+ "where mandant=? and haushalt=? and "
											+ "nummer=?", new Object[]{invTmp.pKey.gangkey.abikey.manHH,
                                            invTmp.pKey.nummer});
							try {
								if (rsInv.next()) {
                                    invTmp.data.setContent(rsInv);
                                    invPKey = new DtaInvPKey();
                                    invPKey.manHH.copyFrom(zaehlListePKey.gangkey.abikey.manHH);
									DtaInvTmpData invTmpData = new DtaInvTmpData();
                                    invTmpData.setContent(rsInv);
                                    invTmp.data.gebaeude.copyFrom(ergListe.data.gebaeude);
                                    invTmp.data.etage.copyFrom(ergListe.data.etage);
                                    invTmp.data.raum.copyFrom(ergListe.data.raum);
                                    invTmp.data.menge.copyFrom(ergListe.data.menge);
                                    invTmp.data.einheit.copyFrom(ergListe.data.einheit);
									// noch Abgang eintragen (falls vorhanden)
									if (ergListe.data.chkabgang
											.toString().equals("A")) {
                                        invTmp.data.kzAbgang.copyFrom(ergListe.data.chkabgang);
                                        invTmp.data.grundabgang.copyFrom(
												ergListe.data.grundabgang);
									} else {
                                        invTmp.data.kzAbgang.setContent("");
                                        invTmp.data.grundabgang.setContent("");
									}
                                    invTmp.data.datumAbgang.setContent("");
                                    sql.executeUpdate("insert into inventartmp " + invTmp.getInsertString(),
                                            new Object[]{invTmp});
									/* Fotoseite(n) kopieren */
									copyFoto(invTmp.pKey);
									if (!checkBerechtigungInventar(nutzer, invPKey, invTmpData)) {
                                        res.data.copyFrom(invTmp.data);
                                        setReturnCode(2);
									} else {
										res.data.copyFrom(invTmp.data);
									}
								} else {
                                    setReturnCode(1);
                                    setMessageText("Inventar "
                                                    + ((DtaZaehlListePKey) req.pKey).nummer.toString()
                                                    + " nicht gefunden.");
								}
							} finally {
								sql.close(rsInv);
							}
						} else {
                            setReturnCode(1);
                            setMessageText("Inventur-Daten zu Inventar "
                                            + ergListe.pKey.nummer.toString()
                                            + " nicht gefunden.");
						}
					} finally {
                        sql.close(rsErg);
					}
				}
			} else {
				/* Inventartmp-Datensatz vorhanden => Berechtigung pruefen */
				DtaInvTmpData invTmpData = (DtaInvTmpData) res.data;
				invTmpData.setContent(rs);
				invPKey = new DtaInvPKey();
				invPKey.manHH.copyFrom(((DtaZaehlListePKey) req.pKey).gangkey.abikey.manHH);
				if (!checkBerechtigungInventar(nutzer, invPKey, invTmpData)) {
					setReturnCode(2);
				}
			}
		} finally {
            sql.close(rs);
		}

		return res;
	}	
	
	/*
	 * invtmpput
	 */
	private B2DataItem invtmpput(B2ByteBuffer buf, String cmd, String nutzer) throws Exception {
		B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putInvTmpReq,
                this);
		B3MessagePutResponse res = MessageFactory.newPutResp(MessageFactory.putInvTmpResp);

		/*
		 * putInvTmp - INVENTARTMP schreiben bzw. pruefen
		 * IWRI - neuer Datensatz
		 * IUPI, IUPN - Datensatz aendern bzw. anlegen
		 * CHKI, CHKN - Datensatz pruefen
		 * IUPL - Datensatz schreiben
		 */

		req.liesDich(buf);

		setInvNumFormatter(
				((DtaZaehlListePKey) req.getPKeyZeile(0)).gangkey.abikey.manHH);
        if (cmd.equals("IWRI")) {
			DtaZaehlListePKey pk = (DtaZaehlListePKey) req.getPKeyZeile(0);
			DtaInvTmpData d = (DtaInvTmpData) req.getDataZeile(0);
			DtaInvTmp invTmp = insertInventarTmp(getUser(
					pk.gangkey.abikey.manHH.mandant.toString().trim(),
					nutzer), cmd, pk, d);
			if (invTmp != null) {
				((DtaInvTmp) res.data).pKey.copyFrom(invTmp.pKey);
				((DtaInvTmp) res.data).data.copyFrom(invTmp.data);
			}
		} else if (cmd.equals("IUPI") || cmd.equals("IUPN") || cmd.equals("CHKI")
				|| cmd.equals("CHKN")) {
			boolean insertNew = false;
			DtaZaehlListePKey pk = (DtaZaehlListePKey) req.getPKeyZeile(0);
			DtaInvTmpData d = (DtaInvTmpData) req.getDataZeile(0);
			if (!checkFremdschluessel(cmd, pk, d)) {
				((DtaInvTmp) res.data).pKey.copyFrom(pk);
				((DtaInvTmp) res.data).data.copyFrom(d);
				return res;
			}
            DtaInvTmpData dbData = new DtaInvTmpData();
            DtaInvData invData = null;
            ResultSet rs = sql.executeQuery("select " + dbData.getSelectString()
									+ "from inventartmp where " + pk.getWhereString(), new Object[]{pk});
			try {
				if (rs.next()) {
                    dbData.setContent(rs);
				} else {
				    if (cmd.equals("IUPI")) {
                        invData = new DtaInvData();
                        invData.fremdschluessel.setDbFieldName(null);
                        ResultSet rsInv = sql.executeQuery("select " + invData.getSelectString()
										+ " from inventar where mandant=? and nummer=?",
                                new Object[]{pk.gangkey.abikey.manHH.mandant, pk.nummer});
						try {
							if (rsInv.next()) {
                                invData.setContent(rsInv);
                                dbData.copyFrom(invData);
								if (d.menge.isContentZero())
                                    dbData.menge.copyFrom(d.menge);
								insertNew = true;
							} else {
                                setMessageText("Inventargut " + pk.nummer.toString().trim()
												+ " nicht vorhanden.");
                                setReturnCode(1);
                                ((DtaInvTmp) res.data).pKey.copyFrom(pk);
                                ((DtaInvTmp) res.data).data.copyFrom(d);
								return res;
							}
						} finally {
                            sql.close(rsInv);
						}
					} else {
                        setMessageText("Inventargut " + pk.gangkey.abikey.abinummer.toString().trim()
										+ "/" + pk.gangkey.gangnr.toString().trim() + "/"
										+ pk.nummer.toString().trim() + " nicht vorhanden.");
                        setReturnCode(1);
                        ((DtaInvTmp) res.data).pKey.copyFrom(pk);
                        ((DtaInvTmp) res.data).data.copyFrom(d);
						return res;
					}
				}
			} finally {
                sql.close(rs);
			}

			DtaInvPKey inv_pk = new DtaInvPKey();
			inv_pk.manHH.copyFrom(pk.gangkey.abikey.manHH);
			inv_pk.nummer.copyFrom(pk.nummer);
            DtaInvData neu = new DtaInvData();
            neu.copyFrom(d);

			if (invData == null) {
				/* Inventar-Datensatz lesen (falls vorhanden) */
				invData = new DtaInvData();
				invData.fremdschluessel.setDbFieldName(null);
				ResultSet rsInv = sql.executeQuery("select " + invData.getSelectString()
								+ " from inventar where mandant=? and nummer=?",
						new Object[]{pk.gangkey.abikey.manHH.mandant, pk.nummer});
				try {
					if (rsInv.next()) {
						invData.setContent(rsInv);
					} else {
						invData = null;
					}
				} finally {
					sql.close(rsInv);
				}
			}

			/* Vergleichsdaten: bei CHKI aus Inventar, sonst aus Inventartmp */
			DtaInvData alt = new DtaInvData();
			if (cmd.equals("CHKI")) {
				alt.copyFrom(invData);
			} else {
				alt.copyFrom(dbData);
			}
			User user = getUser(inv_pk.manHH.mandant.toString().trim(), nutzer);
			updateFormelFelder(user, inv_pk, neu, null, true);
			boolean valid = validateInvData(user, inv_pk, neu, inv_pk, alt,
                    cmd, insertNew);
            if (valid) {
                d.copyFrom(neu);
				if (insertNew) {
                    DtaInvTmp tmpData = new DtaInvTmp();
                    tmpData.pKey.copyFrom(pk);
                    tmpData.data.copyFrom(d);
                    if (sql.executeUpdate("insert into inventartmp " + tmpData.getInsertString(),
									new Object[]{tmpData}) != 1) {
						if (cmd.equals("CHKI") || cmd.equals("CHKN")) {
                            copyFoto(pk);
                        } else {
                            // Fotoseite loeschen
                            deleteFoto(pk);
                        }
                        setMessageText("Inventargut "
										+ pk.gangkey.abikey.abinummer.toString().trim()
										+ "/"
										+ pk.gangkey.gangnr.toString().trim()
										+ "/" + pk.nummer.toString().trim()
										+ " kann nicht angelegt werden.");
                        setReturnCode(1);
                        ((DtaInvTmp) res.data).pKey.copyFrom(tmpData.pKey);
						((DtaInvTmp) res.data).data.copyFrom(tmpData.data);
						return res;
					}
                } else if (!d.isContentEqual(dbData)) {
                    int rc = sql.executeUpdate("update inventartmp set "
                    		+ d.getUpdateString() + " where "
                            + pk.getWhereString(), new Object[]{d, pk});
                    if (rc == 1) {
                        if (!cmd.equals("CHKI") && !cmd.equals("CHKN")) {
                        	deleteFoto(pk);
						}
                        setMessageText("Inventargut "
										+ pk.gangkey.abikey.abinummer.toString()
												.trim() + "/"
										+ pk.gangkey.gangnr.toString().trim()
										+ "/" + pk.nummer.toString().trim()
										+ " ge\u00e4ndert.");
					} else {
                        setMessageText("Update-Fehler.");
                        setReturnCode(1);
					}
				}
			} else {
                setReturnCode(1);
                d.copyFrom(neu);
			}
			((DtaInvTmp) res.data).pKey.copyFrom(pk);
			((DtaInvTmp) res.data).data.copyFrom(d);
			return res;
		} else if (cmd.equals("IUPL")) {
			/* putInvTmp - Inventartmp schreiben */
            DtaInvTmp invTmp = new DtaInvTmp();
            invTmp.pKey.copyFrom(req.getPKeyZeile(0));
            invTmp.data.copyFrom(req.getDataZeile(0));
            sql.executeUpdate("insert into inventartmp " + invTmp.getInsertString(), new Object[]{invTmp});
			// Fotoseite loeschen
			deleteFoto(invTmp.pKey);
		} else {
			setReturnCode(98);
		}

		return res;
	}
	
	private B2DataItem rlstqry(B2ByteBuffer buf, String cmd) throws SQLException {
		B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryRlstReq,
                this);
		B3MessageQryResponse res = MessageFactory.newQryResp(MessageFactory.qryRlstResp);

		/*
		 * qryRlst - Raumliste Query
		 * IQRY - Query ab Token (Gebaeude + Etage + Raum)
		 * 
		 * Response: Zeilen der Raumliste, Token der letzten Zeile, Anzahl
		 */

		req.liesDich(buf);

		if (cmd.equals("IQRY")) {
            Object[] sqlPar = new Object[6];
            String token = req.token.toString();
            String token_gebaeude = token.substring(0, 10);
            String token_etage = token.substring(10, 14);
            String token_raum = token.substring(14, 20);
            StringBuffer prepareSqlBuf = new StringBuffer();
            prepareSqlBuf.append("select ");
            prepareSqlBuf.append(res.getSelectString());
            prepareSqlBuf.append("from raumliste where (");
            prepareSqlBuf.append(req.sKey.getWhereString());
            prepareSqlBuf.append(") and (gebaeude>? or (gebaeude=? and (etage>? or (etage=? and raum>?)))) ");
            prepareSqlBuf.append(sql.getSelectSuffix(
                "mandant, haushalt, abinummer, gangnr, gebaeude, etage, raum", -1));
            sqlPar[0] = req.sKey;
            sqlPar[1] = token_gebaeude;
            sqlPar[2] = token_gebaeude;
            sqlPar[3] = token_etage;
            sqlPar[4] = token_etage;
            sqlPar[5] = token_raum;
            ResultSet rs = sql.executeQuery(prepareSqlBuf.toString(), sqlPar);
            try {
				int i;
				for (i = 0; i < res.zeile.length && rs.next(); ++i) {
					res.getZeile(i).setContent(rs);
					DtaRaumListe rlst = (DtaRaumListe) res.getZeile(i);
					res.token.setContent(rlst.pKey.gebaeude.toString()
							+ rlst.pKey.etage.toString()
							+ rlst.pKey.raum.toString());
				}
                res.count.setContent(i);
			} finally {
                sql.close(rs);
            }
		} else {
			setReturnCode(98);
		}

		return res;
	}

	private B2DataItem rlstput(B2ByteBuffer buf, String cmd) throws SQLException {
		B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putRlstReq,
                this);
		B3MessagePutResponse res = MessageFactory.newPutResp(MessageFactory.putRlstResp);

		/*
		 * putRlst - Raumliste schreiben
		 * IWRT - Tabelle schreiben
		 * IUPD - Update
		 * ADEL - Raumliste des Gangs loeschen
		 */

		req.liesDich(buf);

		if (cmd.equals("IWRT")) {
            DtaRaumListe raumListe = new DtaRaumListe();
			for (int i = 0; i < req.count.getContent(); ++i) {
                raumListe.pKey.copyFrom(req.getPKeyZeile(i));
                int rc = sql.executeUpdate("insert into raumliste " + raumListe.getInsertString(),
                        new Object[]{raumListe});
                if(rc != 1) {
					setReturnCode(99);
					setMessageText("Fehler beim Abspeichern der Raumliste.");
					break;
				}				
			}
            incCacheVersion(raumListe.getMandant(), RAUMLISTE_CACHENAME, true);
		} else if (cmd.equals("IUPD")) {
			/* putRlst - Raumliste aendern */
            int rc = sql.executeUpdate("update raumliste set " + req.getDataZeile(0).getUpdateString()
					+ " where " + req.getPKeyZeile(0).getWhereString(), new Object[]{req.getDataZeile(0),
                    req.getPKeyZeile(0)});
			if (rc == 1) {
				B3AbstractDataGroupItem gangKey = ((DtaRaumListePKey) req.getPKeyZeile(0)).gangkey;
				// Status der Gangliste aus den Status der Raumliste ableiten
				int[] cnt = new int[4];
				ResultSet rs;
				Integer iStatus;
				// Anzahl je Status 0-3 zaehlen
				for (int i = 0; i < cnt.length; ++i) {
                    rs = sql.executeQuery("select count(*) from raumliste where " + gangKey.getWhereString()
                            + " and status=?", new Object[]{gangKey, i});
					try {
						if (rs.next()) cnt[i] = rs.getInt(1);
					} finally {
                        sql.close(rs);
                    }
				}
				if (cnt[1] == 0 && cnt[2] == 0 && cnt[3] == 0)
					iStatus = 0;
				else if (cnt[0] == 0 && cnt[1] == 0 && cnt[2] == 0)
					iStatus = 2;
				else
					iStatus = 1;
                sql.executeUpdate("update gangliste set status=? where " + gangKey.getWhereString(),
                        new Object[]{iStatus, gangKey});
                setMessageText("Status f\u00fcr Standort "
                        + ((DtaRaumListePKey) req.getPKeyZeile(0)).gebaeude.toString().trim() + "-"
						+ ((DtaRaumListePKey) req.getPKeyZeile(0)).etage.toString().trim() + "-"
						+ ((DtaRaumListePKey) req.getPKeyZeile(0)).raum.toString().trim()
						+ " ge\u00e4ndert.");
                ((DtaRaumListeData) res.data).copyFrom(req.getDataZeile(0));
                incCacheVersion(((DtaRaumListePKey) req.getPKeyZeile(0)).getMandant(), RAUMLISTE_CACHENAME, true);
				incCacheVersion(((DtaRaumListePKey) req.getPKeyZeile(0)).getMandant(), GANGLISTE_CACHENAME, true);
			} else {
                setMessageText("Update-Fehler.");
                setReturnCode(1);
			}
		} else if (cmd.equals("ADEL")) {
            sql.executeUpdate("delete from raumliste where mandant=? and haushalt=?"
                    + " and abinummer=? and gangnr=?",
                    new Object[]{((DtaRaumListePKey) req.getPKeyZeile(0)).gangkey});
            incCacheVersion(((DtaRaumListePKey) req.getPKeyZeile(0)).getMandant(), RAUMLISTE_CACHENAME, true);
		} else {
			setReturnCode(98);
		}

		return res;
	}
}
