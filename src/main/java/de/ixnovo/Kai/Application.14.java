package de.ixnovo.Kai;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.Kai.data.DtaCountData;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaHType;
import de.ixnovo.Kai.data.DtaHTypePKey;
import de.ixnovo.Kai.data.DtaHis;
import de.ixnovo.Kai.data.DtaHisDetail;
import de.ixnovo.Kai.data.DtaHisDetailData;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaInvData;
import de.ixnovo.Kai.data.DtaInvFotoPKey;
import de.ixnovo.Kai.data.DtaInvPKey;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.Kai.freeItems.FormelFunctions;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class Application extends AbstractApplication implements B3MessageListener {
    private ServiceProvider serviceProvider;
    private AbstractSql sql;

	/**
	 * Schlüsselt ein Inventargut auf eine neue Nummer um.
	 * @param mode nur ICHG akzeptiert
	 */
	private B2DataItem invchg(B2ByteBuffer bb, String mode, String borrowId) throws Exception {
		B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putInvChgReq, this);
		B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putInvChgResp);
		req.liesDich(bb);
		
		if (mode.equals("ICHG")) {
			DtaInv inv = new DtaInv();
			ResultSet rs = sql.executeQuery("select " + 
						inv.getSelectString() + " from inventar_view where mandant=? and nummer=?",
						new Object[] { ((DtaInvPKey)req.getPKeyZeile(0)).manHH.mandant, ((DtaInvPKey)req.getPKeyZeile(0)).nummer }
					);
			
			try {
			if (rs.next()) {
				inv.setContent(rs);

				// The formatter and the data key's manHH come from the stored record, not from the
				// request. This way the new number is created for the record's own Mandant and
				// Haushalt.
				setInvNumFormatter(inv.pKey.manHH);
				((DtaInvPKey)req.getDataZeile(0)).manHH.copyFrom(inv.pKey.manHH);
			} else {
				setMessageText("Inventar nicht gefunden.");
				setReturnCode(99);
				return resp;
			}
			} finally {
				sql.close(rs);
			}
				
			// An item with a non-empty abinummer is part of a running inventory and is refused
			// with code 90.
			if (!inv.data.abinummer.isContentEmpty()) {
				setReturnCode(90);
				setMessageText("Inventargut kann wegen laufender Inventur " + inv.data.abinummer + " nicht umgeschlüsselt werden.");
				return null;
			}
			
			((DtaInvPKey)req.getDataZeile(0)).nummer.fromExternalString(Methods.createNewNumber(sql, (DtaInvPKey)req.getDataZeile(0), null, true, true));
			
			// The stored row is renamed first, and the dependent tables below are rekeyed only
			// when exactly one inventar row matched. Any other count skips them and reports code
			// 99.
			if (sql.executeUpdate("update inventar set nummer=? where mandant=? and nummer=? ",
					new Object[] { 	((DtaInvPKey)req.getDataZeile(0)).nummer, 
									((DtaInvPKey)req.getPKeyZeile(0)).manHH.mandant,
									((DtaInvPKey)req.getPKeyZeile(0)).nummer 
									}) == 1) {
				// abhängige Tabellen ebenfalls umschlüsseln
				sql.executeUpdate("update inventarfremd set nummer=? where mandant=? and nummer=?",
						new Object[] { 	((DtaInvPKey)req.getDataZeile(0)).nummer, 
										((DtaInvPKey)req.getPKeyZeile(0)).manHH.mandant,
										((DtaInvPKey)req.getPKeyZeile(0)).nummer 
										});
				sql.executeUpdate("update bewegungen set nummer=? where mandant=? and nummer=?",
						new Object[] { 	((DtaInvPKey)req.getDataZeile(0)).nummer, 
										((DtaInvPKey)req.getPKeyZeile(0)).manHH.mandant,
										((DtaInvPKey)req.getPKeyZeile(0)).nummer 
										});
				sql.executeUpdate("update bewcolvalue set nummer=? where mandant=? and nummer=?",
						new Object[] { 	((DtaInvPKey)req.getDataZeile(0)).nummer, 
										((DtaInvPKey)req.getPKeyZeile(0)).manHH.mandant,
										((DtaInvPKey)req.getPKeyZeile(0)).nummer 
										});
				sql.executeUpdate("update historie set nummer=? where mandant=? and nummer=? ",
						new Object[] { 	((DtaInvPKey)req.getDataZeile(0)).nummer, 
										((DtaInvPKey)req.getPKeyZeile(0)).manHH.mandant,
										((DtaInvPKey)req.getPKeyZeile(0)).nummer 
										});
				sql.executeUpdate("update hisdetail set nummer=? where mandant=? and nummer=? ",
						new Object[] { 	((DtaInvPKey)req.getDataZeile(0)).nummer, 
										((DtaInvPKey)req.getPKeyZeile(0)).manHH.mandant,
										((DtaInvPKey)req.getPKeyZeile(0)).nummer 
										});
				sql.executeUpdate("update inventarfoto set nummer=? where mandant=? and nummer=? ",
						new Object[] { 	((DtaInvPKey)req.getDataZeile(0)).nummer, 
										((DtaInvPKey)req.getPKeyZeile(0)).manHH.mandant,
										((DtaInvPKey)req.getPKeyZeile(0)).nummer 
										});
				// References held in invMuster are rewritten only when the new number lies in the
				// template range.
				if (Methods.isInTemplateRange(((DtaInvPKey)req.getDataZeile(0)).nummer.toString())) {
					sql.executeUpdate("update inventar set invMuster=? where mandant=? and haushalt=? and invMuster=?",
							new Object[] { 	((DtaInvPKey)req.getDataZeile(0)).nummer, 
											(DtaInvPKey)req.getPKeyZeile(0)
											});
				}
				
				// History is written after all updates. The data key is passed as the new key and
				// the pKey as the old key, and the user is looked up by the request's Mandant.
				writeHistorie(mode, (DtaInvPKey)req.getDataZeile(0), (DtaInvPKey)req.getPKeyZeile(0), null, null, getUser(((DtaInvPKey)req.getPKeyZeile(0)).manHH.mandant.toString().trim(), borrowId), "Schlüsseländerung", null, null, null);
				
				resp.data.copyFrom((DtaInvPKey)req.getDataZeile(0));
				
				setReturnCode(0);
			} else {
				setMessageText("Inventar nicht gefunden.");
				setReturnCode(99);
			}
		} else {
			setReturnCode(98);
		}
		
		// The cache version is raised only on return code 0. Codes 90, 98 and 99 leave it
		// unchanged.
		if (getReturnCode() == 0) {
			incCacheVersion(null, null, true);
		}
		
		return resp;
	}
	
	/**
	 * Schreibt das detaillierte Historienprotokoll.
	 */
	private boolean writeHistorie(String msgTag, DtaInvPKey req, DtaInvPKey oldKey, DtaInvData oldDta, DtaInvData newDta, User user, String grund, String par2, String par3, String par4) {
		// Every exception is caught and logged, and the method still returns true. It returns
		// false only when an IUPD or ISUP change yields no differences, and then no rows are
		// written.
		try {
			String zstemp = Methods.getCurrentDateTime();
			String grd = ""; 
			List<DtaHisDetailData> data = null;
			
			if ((msgTag.equals("IUPD")) || (msgTag.equals("ISUP"))) {
				Map<String, DtaRubrik> rubriken = getRubrikMap(req != null ? req.manHH : oldKey.manHH);
				Map<String, DtaFreeItem> freeItems;
				
				if (newDta != null) {
					freeItems = getFiDefs(req != null ? req.manHH : oldKey.manHH, newDta.hauptTyp, newDta.unterTyp, null);
				} else
					freeItems = null;
				
				data = (List<DtaHisDetailData>) Methods.getDiffs(new FormelFunctions(serviceProvider, user), oldKey, oldDta, newDta, freeItems, rubriken);
				
				if (req != null) {
					if (!req.manHH.haushalt.isContentEqual(oldKey.manHH.haushalt)) {
						// Haushaltsänderung mitschreiben
						DtaHisDetailData hdata = new DtaHisDetailData();
			
						hdata.feldname.setContent(oldKey.manHH.haushalt.getFieldName());
						hdata.oldvalue.setContent(oldKey.manHH.haushalt.toString());
						hdata.newvalue.setContent(req.manHH.haushalt.toString());
						
						// The Haushalt change is inserted at index 0, so it gets lfdnr 0 ahead of
						// the field differences.
						data.add(0, hdata);
					}
				}
				
				// An update with no differences leaves no history at all.
				if (data.size() == 0) {
					return false;
				}
				
				// The reason text depends on the old and new kzAbgang. For example, old "A" and
				// new " " gives "Inventargut zugegangen", and " " to " " gives "Inventargut
				// geändert", or "Muster geändert" for a template number.
				if (newDta.kzAbgang.toString().equals("A")) {
					if (oldDta.kzAbgang.toString().equals("A")) {
						grd = "abgegangenes Inventargut geändert";
					} else {
						grd = "Inventargut abgegangen";
					}
				} else if (newDta.kzAbgang.toString().equals("L")) {
					if (oldDta.kzAbgang.toString().equals("L")) {
						grd = "gelöschtes Inventargut geändert";
					} else {
						grd = "Inventargut gelöscht";
					}
				} else if (newDta.kzAbgang.toString().equals("U")) {
					if (oldDta.kzAbgang.toString().equals("U")) {
						grd = "ungeklärtes Inventargut geändert";
					} else {
						grd = "Status Inventargut ungeklärt";
					}
				} else if (newDta.kzAbgang.toString().equals(" ")) {
					if ((oldDta.kzAbgang.toString().equals("A") ||
						 oldDta.kzAbgang.toString().equals("L"))) {
						grd = "Inventargut zugegangen";
					} else if (oldDta.kzAbgang.toString().equals("U")) {
						grd = "Status Inventargut geklärt";
					} else {
						if (Methods.isInTemplateRange(oldKey.nummer.toString())) {
							grd = "Muster geändert";
						} else {
							grd = "Inventargut geändert";
						}
					}
				}												
			} else if (msgTag.equals("ICHG")) {
				// One detail row is written only when the number really changed. Otherwise data
				// stays null and only the header row is inserted.
				if ((req != null) && (!req.nummer.isContentEqual(oldKey.nummer))) {
					// Inventarnummer des Inventargutes wurde geändert 
					DtaHisDetailData hdata = new DtaHisDetailData();
		
					hdata.feldname.setContent(oldKey.nummer.getFieldName());
					hdata.oldvalue.setContent(oldKey.nummer.toString());
					hdata.newvalue.setContent(req.nummer.toString());
					
					data = new ArrayList<>();
					data.add(0, hdata);
					
					if (Methods.isInTemplateRange(oldKey.nummer.toString())) {
						grd = "Muster geändert";
					} else {
						grd = "Inventargut geändert";
					}
				}
			} else if (msgTag.equals("IUPI")) {
				Map<String, DtaFreeItem> freeItems;
				Map<String, DtaRubrik> rubriken = getRubrikMap(req != null ? req.manHH : oldKey.manHH);
				
				if (newDta != null) {
					freeItems = getFiDefs(req != null ? req.manHH : oldKey.manHH, newDta.hauptTyp, newDta.unterTyp, null);
				} else
					freeItems = null;
				
				data = (List<DtaHisDetailData>) Methods.getDiffs(new FormelFunctions(serviceProvider, user), oldKey, oldDta, newDta, freeItems, rubriken);
				
				if (newDta.kzAbgang.toString().equals("A")) {
					if (oldDta.kzAbgang.toString().equals("A")) {
						grd = "abgeg. Inventargut geändert";
					} else {
						grd = "Inventargut abgegangen";
					}
				} else if (newDta.kzAbgang.toString().equals("L")) {
					if (oldDta.kzAbgang.toString().equals("L")) {
						grd = "gel. Inventargut geändert";
					} else {
						grd = "Inventargut gelöscht";
					}
				} else if (newDta.kzAbgang.toString().equals("U")) {
					if (oldDta.kzAbgang.toString().equals("U")) {
						grd = "ungekl. Inventargut geändert";
					} else {
						grd = "Status Inventargut ungeklärt";
					}
				} else if (newDta.kzAbgang.toString().equals(" ")) {
					if ((oldDta.kzAbgang.toString().equals("A") ||
						 oldDta.kzAbgang.toString().equals("L"))) {
						grd = "Inventargut zugegangen";
					} else if (oldDta.kzAbgang.toString().equals("U")) {
						grd = "Status Inventargut geklärt";
					} else {
						grd = "Inventargut gezählt";
					}
				}												
			} else if (msgTag.equals("IWRI")) {
				DtaInvData hdata = new DtaInvData();
				hdata.copyFrom(newDta);
				hdata.datumZugang.fromExternalString("");
				grd = "Inventargut angelegt";
			} else if (msgTag.equals("IWRT")) {
				StringBuffer text = new StringBuffer();
				if (Methods.isInTemplateRange(oldKey.nummer.toString())) {
					text.append("Muster angelegt");
				} else {
					text.append("Inventargut angelegt");
				}
				if (newDta.kzAbgang.toString().equals("A")) {
					text.append(" (Abgang)");
				} else if (newDta.kzAbgang.toString().equals("L")) {
					text.append(" (gelöscht)");
				} else if (newDta.kzAbgang.toString().equals("U")) {
					text.append(" (Status ungeklärt)");
				}
				grd = text.toString();
				DtaInvData hdata = new DtaInvData();
				hdata.copyFrom(newDta);
				hdata.datumZugang.fromExternalString("");
			}
			
			// The remarks are appended in the order par3, par2, par4, so ZAEHLBEMERKUNG2 gets a
			// lower lfdnr than ZAEHLBEMERKUNG1.
			if ((msgTag.equals("IWRI")) || (msgTag.equals("IUPI"))) {
				// Internetzählstand mitschreiben
				if (par3 != null && par3.trim().length() > 0) {
					if (data == null)
						data = new ArrayList<>();
					
					DtaHisDetailData hdata = new DtaHisDetailData();
		
					hdata.feldname.fromExternalString("ZAEHLBEMERKUNG2");
					hdata.newvalue.fromExternalString(par3);
					
					data.add(hdata);
				}
				if (par2 != null && par2.trim().length() > 0) {
					if (data == null)
						data = new ArrayList<>();
					
					DtaHisDetailData hdata = new DtaHisDetailData();
		
					hdata.feldname.fromExternalString("ZAEHLBEMERKUNG1");
					hdata.newvalue.fromExternalString(par2);
					
					data.add(hdata);
				}
				if (par4 != null && par4.trim().length() > 0) {
					if (data == null)
						data = new ArrayList<>();
					
					DtaHisDetailData hdata = new DtaHisDetailData();
		
					hdata.feldname.fromExternalString("NACHBEMERKUNG");
					hdata.newvalue.fromExternalString(par4);
					
					data.add(hdata);
				}
			}
			
			// grund must not be null because it is trimmed here. A non-blank grund is appended in
			// parentheses, e.g. "Inventargut geändert (Umzug)".
			if (grund.trim().length() > 0) {
				grd += " (" + grund.trim() + ")"; 
			}
			
			DtaHis his = new DtaHis();
			
			// For ICHG the header is keyed by the new number, matching the historie rows that
			// invchg has already moved to it. Other tags use oldKey.
			if (msgTag.equals("ICHG")) {
				his.pKey.invPKey.copyFrom(req);
			} else {
				his.pKey.invPKey.copyFrom(oldKey);
			}
			his.pKey.zeitstempel.setContent(zstemp);
			his.data.text1.setContent(grd);
			his.data.userid.setContent(user.getUserid());
			// text2 "+" marks a header that has detail rows.
			if (data != null && data.size() > 0) {
				his.data.text2.setContent("+");
			}
			
			sql.executeUpdate("insert into historie " + his.getInsertString(), new Object[] { his });

			if (data != null) {
				DtaHisDetail hisDetail = new DtaHisDetail();
				hisDetail.pKey.hisPKey.copyFrom(his.pKey);
				
				Iterator<DtaHisDetailData> iter = data.iterator();
				int i = 0;
				while (iter.hasNext()) {
					// Detail rows are numbered from 0 in list order under the same key and
					// timestamp as the header.
					hisDetail.pKey.lfdnr.setContent(i++);
					hisDetail.data.copyFrom(iter.next());
					
					sql.executeUpdate("insert into hisdetail " + hisDetail.getInsertString(), new Object[] { hisDetail });
				}
			}
		} catch (Exception e) {
			// The log message reads oldKey, so every caller passes a non-null oldKey.
			B2Protocol.getInstance().severe("Historie für " + oldKey.manHH.mandant.toString() + "/" + oldKey.manHH.haushalt.toString() + "/" + oldKey.nummer.toString() + " kann nicht geschrieben werden: " + e.toString());
			if (B2Protocol.getInstance().showLevel(Level.WARNING)) B2Protocol.getInstance().printError(e);
		}
		
		return true;
	}
	
	/**
	 * Schreibt das Historienprotokoll für ein Foto.
	 */
	private boolean writeHistorie(String msgTag, DtaInvFotoPKey fPKey, String user, String art) {
		// This variant writes only a header row with art as its text and no detail rows. Errors
		// are logged and it always returns true.
		try {
			DtaHis his = new DtaHis();
			his.pKey.invPKey.copyFrom(fPKey);
			his.pKey.zeitstempel.setContent(Methods.getCurrentDateTime());
			his.data.text1.setContent(art);
			his.data.userid.setContent(user);
			sql.executeUpdate("insert into historie " + his.getInsertString(), new Object[] { his });
		} catch (Exception e) {
			B2Protocol.getInstance().severe("Historie für Foto " + fPKey.manHH.mandant.toString() + "/" + fPKey.manHH.haushalt.toString() + "/" + fPKey.nummer.toString() + " kann nicht geschrieben werden: " + e.toString());
			if (B2Protocol.getInstance().showLevel(Level.WARNING)) B2Protocol.getInstance().printError(e);
		}
		
		return true;
	}

	/**
	 * Abfragen für HTypen
	 * @throws SQLException
	 */
	private B2DataItem htyqry(B2ByteBuffer bb, String mode) throws SQLException {
		Object[] values = null;
		
		// IQRY lists the types of one Haushalt. IQRX and IQRE list the types of the whole Mandant,
		// restricted by the clause from getBucKrWhere, and only IQRE sets its last flag.
		if (mode.equals("IQRY") || mode.equals("IQRX") || mode.equals("IQRE")) {
			B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryHTypeReq, this);
			B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryHTypeResp);
			ResultSet rs;
			
			req.liesDich(bb);

			if (!mode.equals("IQRX") && !mode.equals("IQRE")) {
				// Paging: only rows with haupttyp greater than the token are read, with the token
				// padded to three characters. The token returned is the last haupttyp delivered,
				// so the next request continues after it.
				rs = sql.executeQuery("select " +
						sql.getSelectPrefix(resp.zeile.length) +
						resp.getSelectString() +
						"from haupttypen where mandant=? and haushalt=? and haupttyp>?" +
						sql.getSelectSuffix("mandant, haushalt, haupttyp", resp.zeile.length),
						new Object[] { req.sKey, B2Convert.fill(req.token.toString().trim(), 3) });
			} else {
				String bucketHide = Methods.getBucKrWhere("", ((DtaMandantPKey)req.sKey).haushalt.toString(), true, mode.equals("IQRE"));
				
				rs = sql.executeQuery("select " +
						sql.getSelectPrefix(resp.zeile.length) +
						resp.getSelectString() +
						"from haupttypen where mandant=?  " + bucketHide + " and haupttyp>?" +
						sql.getSelectSuffix("mandant, haupttyp", resp.zeile.length),
						new Object[] { ((DtaMandantPKey)req.sKey).mandant.toString(), B2Convert.fill(req.token.toString().trim(), 3) });
			}
			
			try {
				int i = 0;
				// At most zeile.length rows are filled, and count reports how many were.
				while ((i < resp.zeile.length) && rs.next()) {
					resp.getZeile(i).setContent(rs);
					resp.token.setContent(((DtaHType)resp.getZeile(i)).pKey.haupttyp.toString());
					i++;
				}
				resp.count.setContent(i);
			} finally {
				sql.close(rs);
			}
			return resp;
		} else if (mode.equals("BULK")) {
			values = new Object[3];
			B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryBulkReq, this);
			B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryHTypeResp);
			ResultSet rs;
			
			req.liesDich(bb);
			values[0] = ((DtaMandantPKey)req.sKey).mandant.toString();
			values[1] = ((DtaMandantPKey)req.sKey).haushalt.toString();
			// BULK takes the first three characters of the token without padding. It returns rows
			// of the requested Haushalt together with those of Haushalt '0000'.
			values[2] = req.token.toString().substring(0, 3);

			rs = sql.executeQuery("select " +
					sql.getSelectPrefix(resp.zeile.length) +
					resp.getSelectString() +
					"from haupttypen where mandant=? and (haushalt=? or haushalt='0000') and haupttyp>?" +
					sql.getSelectSuffix("mandant, haushalt, haupttyp", resp.zeile.length),
					values);
			
			try {
				int i = 0;
				while ((i < resp.zeile.length) && rs.next()) {
					DtaHType article = (DtaHType)resp.getZeile(i);
					article.setContent(rs);
					resp.token.setContent(article.pKey.haupttyp.toString());
					i++;
				}
				resp.count.setContent(i);
			} finally {
				sql.close(rs);
			}
			
			return resp;
		} else if (mode.equals("BCNT")) {
			values = new Object[2];
			B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryBulkReq, this);
			B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryCountResp);
			ResultSet rs;
			
			req.liesDich(bb);
			values[0] = ((DtaMandantPKey)req.sKey).mandant.toString();
			values[1] = ((DtaMandantPKey)req.sKey).haushalt.toString();
			
			// BCNT counts the same row set as BULK without paging. count is set to 1 only when the
			// query returns a row.
			rs = sql.executeQuery("select count(*) from haupttypen where mandant=? and (haushalt=? or haushalt='0000')", values);
			try {
				if (rs.next()) {
					resp.count.setContent(1);
					DtaCountData resc = (DtaCountData)resp.getZeile(0);
					resc.count.setContent(rs.getInt(1));
				}
			} finally {
				sql.close(rs);
			}
			
			return resp;
		} else if (mode.equals("CNT")) {
			B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryHTypeReq, this);
			B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryCountResp);
			req.liesDich(bb);
			
			// CNT reports the sum of main types and subtypes of the key as a single row.
			resp.count.setContent(1);
			DtaCountData resc = (DtaCountData)resp.getZeile(0);
			resc.count.setContent(
				count("haupttypen", (DtaMandantPKey)req.sKey, null, 0) +
				count("untertypen", (DtaMandantPKey)req.sKey, null, 0)
				);
			
			return resp;
		} else {
			setReturnCode(98);
			return null;
		}
	}
	
	/**
	 * Lesen von HTypen
	 * @throws SQLException
	 */
	private B2DataItem htyget(B2ByteBuffer bb, String mode) throws SQLException {
		B3MessageGetRequest req = MessageFactory.newGetReq(MessageFactory.getHTypeReq, this);
		B3MessageGetResponse resp = MessageFactory.newGetResp(MessageFactory.getHTypeResp);
		
		req.liesDich(bb);
		
		// Only IANZ is served. A missing type gives code 1 with a message and an empty response.
		if (mode.equals("IANZ")) {
			DtaHType ht = getHauptType((DtaHTypePKey)req.pKey);
			if (ht == null) {
				setReturnCode(1);
				setMessageText("Typ " + ((DtaHTypePKey)req.pKey).haupttyp.toString().trim() + " nicht vorhanden.");
				return resp;
			}
			
			resp.data.copyFrom(ht);
		} else {
			// Any other mode gives code 98 and returns the empty response.
			setReturnCode(98);
		}
		
		return resp;
	}
	
}
