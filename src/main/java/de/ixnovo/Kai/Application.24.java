package de.ixnovo.Kai;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.Kai.data.DtaAbiStammPKey;
import de.ixnovo.Kai.data.DtaCountData;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaInvSKey01;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaUser;
import de.ixnovo.Kai.shared.enumeration.SuchArt;
import de.ixnovo.halloServer.AbstractApplication;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.messages.B3MessageListener;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class Application extends AbstractApplication
	implements B3MessageListener
{
	private AbstractSql sql;

	/**
	 * Inventarabfragen: IQRY (Liste), CNT (Anzahl), Stapelabfragen (STQY, STQM, STQA, STA*) und IQRA.
	 * @param byteBuffer Request-Daten
	 * @param subTyp Art der Abfrage
	 * @param requestType Benutzerkennung des Aufrufers
	 * @return Antwort oder null bei unbekanntem Abfragetyp
	 * @throws Exception 
	 */
	private B2DataItem invqry( B2ByteBuffer byteBuffer, String subTyp, String requestType ) throws Exception{
		ResultSet rs = null;
		Object[] objects;
		StringBuilder sb;
		
		if ( subTyp.equals("IQRY") || subTyp.equals("CNT")){
			B3MessageQryRequest request = MessageFactory.newQryReq(MessageFactory.qryInvReq, this);
			request.liesDich(byteBuffer);
			DtaInvSKey01 key = (DtaInvSKey01) request.sKey;
			
			// Invallozierung setzen
			this.setInvNumFormatter(key.manHH);

			// Berechtigungen auslesen
			DtaUser user = this.getPermUser( key.manHH.mandant.getContent(), requestType);
			String userid = user.pKey.userid.toString().trim();
			
			// Where Klausel
			StringBuffer whereKlausel = new StringBuffer(((DtaInvSKey01)request.sKey).whereKlausel.toString().trim());
			String where = "";
			// Abfragen auf den Vorlagen-Nummernbereich bekommen keine Org-Einschraenkung
			String templateFileSearchKey[] = Methods.getTemplateRange();
			String tmpStr = "and (i.nummer>='" + templateFileSearchKey[0] + "' and i.nummer<='" + templateFileSearchKey[1] + "')";
			
			if (whereKlausel.toString().indexOf(tmpStr) == -1) {
				whereKlausel.append(this.getOrgWhere(userid, user, key.manHH, true));
			}
			
			if ( subTyp.equals("IQRY") || subTyp.equals("CNT") )
				whereKlausel.append(this.getWhereKlausel((DtaInvSKey01)request.sKey));

			// Online-Berechtigung pruefen, ausser bei Abfragen auf den Vorlagen-Nummernbereich
			if (whereKlausel.toString().indexOf(tmpStr) == -1) {
				where = " and (select max(p_online) from permissions where userid = ? and (mandant=' ' or mandant='' or mandant=i.mandant and (buckr=' ' or buckr='' or buckr=i.haushalt)) and buckr=(select max(buckr) from permissions where userid = ? and (mandant=' ' or mandant='' or mandant=i.mandant and (buckr=' ' or buckr='' or buckr=i.haushalt))))>0 ";
				objects = new Object[]{userid, userid};
			} else {
				where = "";
				objects = new Object[]{};
			}

			int i = 0;
			if ( subTyp.equals("IQRY")){
				B3MessageQryResponse response = MessageFactory.newQryResp(MessageFactory.qryInvResp);
				if (key.listArt.toString().trim().equals("Änderung")){
					// Änderung
					if (key.manHH.haushalt.toString().equals("0000")){
						String where1 = sql.getSelectPrefix(response.zeile.length) + response.getSelectString("i")
								+ " from (select distinct mandant, haushalt, nummer from historie where mandant=? " + getHisWhere(key);
						String where2 = where1 + " and text2 <> '" + B2Convert.fill("", 50)
								+ "') h inner join inventar_view i on i.mandant=h.mandant and i.haushalt=h.haushalt and i.nummer=h.nummer ";
						String where3 = where2 + key.joinKlausel.getContent().trim() + " where i.mandant=? and i.nummer>? ";
						String where4 = where3 + whereKlausel.toString().trim() + where;
						String where5 = where4 + sql.getSelectSuffix("i.nummer", response.zeile.length);
						rs = sql.executeQuery("select " + where5, new Object[]{
								key.manHH.mandant,
								key.manHH.mandant,
								B2Convert.fill(request.token.toString().trim(), 30),
								objects
								});
					}
					else{
						String where1 = sql.getSelectPrefix(response.zeile.length) + response.getSelectString("i")
								+ " from (select distinct mandant, haushalt, nummer from historie where mandant=? and haushalt=? " + getHisWhere(key);
						String where2 = where1 + " and text2 <> '" + B2Convert.fill("", 50)
								+ "') h inner join inventar_view i on i.mandant=h.mandant and i.haushalt=h.haushalt and i.nummer=h.nummer ";
						String where3 = where2 + key.joinKlausel.getContent().trim() + " where i.mandant=? and i.haushalt=? and i.nummer>? ";
						String where4 = where3 + whereKlausel.toString().trim() + where;
						String where5 = where4 + sql.getSelectSuffix("i.nummer", response.zeile.length);
						rs = sql.executeQuery("select " + where5, new Object[]{
								key.manHH,
								key.manHH,
								B2Convert.fill(request.token.toString().trim(), 30),
								objects
								});
					}
				}			
				else{
					// keine Änderung
					if (key.manHH.haushalt.toString().equals("0000")){
						String where1 = "select " + sql.getSelectPrefix(response.zeile.length) + response.getSelectString("i") + "from inventar_view i " + key.joinKlausel.getContent().trim() + " where i.mandant=? and i.nummer>? ";
						String where2 = where1 + whereKlausel.toString().trim() + where;
						String where3 = where2 + sql.getSelectSuffix("i.nummer", response.zeile.length);
						rs = sql.executeQuery(where3, new Object[]{
								key.manHH.mandant,
								B2Convert.fill(request.token.toString().trim(), 30),
								objects
								});
					}
					else{
						String where1 = "select " + sql.getSelectPrefix(response.zeile.length) + response.getSelectString("i") + "from inventar_view i " + key.joinKlausel.getContent().trim() + " where i.mandant=? and i.haushalt=? and i.nummer>? ";
						String where2 = where1 + whereKlausel.toString().trim() + where;
						String where3 = where2 + sql.getSelectSuffix("i.nummer", response.zeile.length);
						rs = sql.executeQuery(where3, new Object[]{
								key.manHH,
								B2Convert.fill(request.token.toString().trim(), 30),
								objects
								});
					}
				}

				try{
					DtaInv tmpInv = new DtaInv();
					while (i < response.zeile.length && rs.next()){
						tmpInv.setContent(rs);
						response.getZeile(i++).copyFrom(tmpInv);
						response.token.setContent(tmpInv.pKey.nummer.getContent());
					}
					response.count.setContent(i);
				} finally {
					sql.close(rs);
				}
				
				return response;
				
			} else if ( subTyp.equals("CNT")){
				B3MessageQryResponse response = MessageFactory.newQryResp(MessageFactory.qryCountResp);
				if (key.listArt.toString().trim().equals("Änderung")){
					// Änderung
					if (key.manHH.haushalt.toString().equals("0000")){
						String where1 = "select count(*) from (select distinct mandant, haushalt, nummer from historie where mandant=? " + getHisWhere(key);
						String where2 = where1 + " and text2 <> '" + B2Convert.fill("", 50)
								+ "') h inner join inventar_view i on i.mandant=h.mandant and i.haushalt=h.haushalt and i.nummer=h.nummer ";
						String where3 = where2 + key.joinKlausel.getContent().trim() + " where i.mandant=? ";
						String where4 = where3 + whereKlausel.toString().trim() + where;
						rs = sql.executeQuery(where4, new Object[]{key.manHH.mandant, key.manHH.mandant, objects});
					}
					else {
						String where1 = "select count(*) from (select distinct mandant, haushalt, nummer from historie where mandant=? and haushalt=? " + getHisWhere(key);
						String where2 = where1 + " and text2 <> '" + B2Convert.fill("", 50)
								+ "') h inner join inventar_view i on i.mandant=h.mandant and i.haushalt=h.haushalt and i.nummer=h.nummer ";
						String where3 = where2 + key.joinKlausel.getContent().trim() + " where i.mandant=? and i.haushalt=? ";
						String where4 = where3 + whereKlausel.toString().trim() + where;
						rs = sql.executeQuery(where4, new Object[]{key.manHH, key.manHH, objects});						
					}
				}else{
					// keine Änderung
					if (key.manHH.haushalt.toString().equals("0000")){
						String where1 = "select count(*) from inventar_view i " + key.joinKlausel.getContent().trim();
						String where2 = where1 + " where i.mandant=? ";
						String where3 = where2 + whereKlausel.toString().trim() + where; 
						rs = sql.executeQuery(where3, new Object[]{key.manHH.mandant, objects});						
					}
					else {
						String where1 = "select count(*) from inventar_view i " + key.joinKlausel.getContent().trim();
						String where2 = where1 + " where i.mandant=? and i.haushalt=? ";
						String where3 = where2 + whereKlausel.toString().trim() + where; 
						rs = sql.executeQuery(where3, new Object[]{key.manHH, objects});						
					}
				}
				
				try{
					if (rs.next() == true){
						response.count.setContent(1);
						((DtaCountData)response.getZeile(0)).count.setContent(rs.getInt(1));
					}
				} finally {
					sql.close(rs);
				}
				return response;
			}
			return null;
		} else if (subTyp.equals("STQY") || subTyp.equals("STQM") || subTyp.equals("STQA") || subTyp.startsWith("STA")){

			String zuordnung = " ";
			String modus = SuchArt.I.name();
			if (subTyp.equals("STQM")){
				modus = SuchArt.M.name();
			} else if (subTyp.equals("STQA")){
				modus = SuchArt.A.name();
			} else if (subTyp.startsWith("STA")) {
				modus = SuchArt.A.name();
				zuordnung = ""+subTyp.charAt(3);
			}

			// Request
			B3MessageQryRequest request =  MessageFactory.newQryReq(MessageFactory.qryInvStapelReq, this);
			request.liesDich(byteBuffer);
			
			// Response
			B3MessageQryResponse response = MessageFactory.newQryResp(MessageFactory.qryInvResp);
			DtaMandantPKey key = (DtaMandantPKey)request.sKey;
			
			// Invallozierung setzen
			this.setInvNumFormatter(key);

			sb = new StringBuilder();
			sb.append("select ");
			sb.append(sql.getSelectPrefix(response.zeile.length));
			sb.append(response.getSelectString());
			sb.append("from inventar_view i where mandant=? and ");
			if (!key.haushalt.getContent().equals("0000"))
				sb.append("haushalt=? and ");
			sb.append("nummer>? and exists (select 1 from stapel s where s.mandant=i.mandant and s.nummer=i.nummer and s.userid=? and modus=?");
			
			if (!zuordnung.trim().isEmpty()){
				sb.append(" and zuordnung=?");
			}
			
			sb.append(")");
			sb.append(sql.getSelectSuffix("nummer", response.zeile.length));

			List<Object> list = new ArrayList<Object>();
			list.add(((DtaMandantPKey)request.sKey).mandant);
			if (!key.haushalt.getContent().equals("0000"))
				list.add(((DtaMandantPKey)request.sKey).haushalt);
			list.add(B2Convert.fill(request.token.toString().trim(), 30));
			list.add(B2Convert.fill(requestType, 50));
			list.add(modus);

			if (!zuordnung.trim().isEmpty())
				list.add(zuordnung);
			
			rs = sql.executeQuery(sb.toString(), list.toArray());

			int i = 0;
			try{
				while (i < response.zeile.length && rs.next()){
					response.getZeile(i++).setContent(rs);
					response.token.setContent(((DtaInv)response.getZeile(i-1)).pKey.nummer.getContent());
				}
				response.count.setContent(i);
			}finally{
				sql.close(rs);
			}
			
			return response;
		} else if (subTyp.equals("IQRA")) {
			B3MessageQryRequest request = MessageFactory.newQryReq(MessageFactory.qryInvAbiReq, this);
			B3MessageQryResponse response = MessageFactory.newQryResp(MessageFactory.qryInvResp);
			request.liesDich(byteBuffer);

			this.setInvNumFormatter(((DtaAbiStammPKey)request.sKey).manHH);

			rs = sql.executeQuery("select " + (new DtaInv().getSelectString()) + " from inventar_view where "
					+ ((DtaAbiStammPKey)request.sKey).getWhereString()
					+ " and nummer>? order by mandant, haushalt, nummer",
					new Object[]{
					request.sKey,
					B2Convert.fill(request.token.toString().trim(), 30)});

			try{
				int i = 0;
				DtaInv zeile = null;
				while (i < response.zeile.length && rs.next()){
					zeile = (DtaInv) response.getZeile(i++);
					zeile.setContent(rs);
					response.token.setContent(zeile.pKey.nummer.getContent());
				}
				response.count.setContent(i);
			} finally {
				sql.close(rs);
			}

			return response;			
		}
				
		this.setReturnCode(98);
		return null;
		
	}
	
	/**
	 * Liefert die Datums- und Statusbedingungen der Inventarabfrage.
	 */
	private String getWhereKlausel(DtaInvSKey01 key)
	{
		StringBuffer whereKlausel = new StringBuffer();

		if (key.listArt.toString().trim().equals(Const.selArt[0])){
			// Datum
			if (key.kennzDatumBis.toString().trim().equals("bis")){
				// von bis
				whereKlausel.append(" and i.datumZugang<='");
				whereKlausel.append(key.datumBis.toInternalString());
				whereKlausel.append("' and (i.datumAbgang='        ' or i.datumAbgang>'");
				whereKlausel.append(key.datumVon.toInternalString());
				whereKlausel.append("')");
			}
			else{
				if (key.kennzDatumVon.toString().trim().equals("=")){
					whereKlausel.append(" and i.datumZugang<='");
					whereKlausel.append(key.datumVon.toInternalString());
					whereKlausel.append("' and (i.datumAbgang='        ' or i.datumAbgang>'");
					whereKlausel.append(key.datumVon.toInternalString());
					whereKlausel.append("')");					
				}
				else {
					if (key.kennzDatumVon.toString().trim().equals("von")){
						whereKlausel.append(" and (i.datumAbgang='        ' or i.datumAbgang>'");
						whereKlausel.append(key.datumVon.toInternalString());
						whereKlausel.append("')");					
					}
					else {
						if (key.kennzDatumVon.toString().trim().equals("bis")){
							whereKlausel.append(" and i.datumZugang<='");
							whereKlausel.append(key.datumVon.toInternalString());
							whereKlausel.append("'");												
						}
					}
				}
			}				
		}
		else{
			if (key.listArt.toString().trim().equals(Const.selArt[2])){
				// Zugang
				if (key.kennzDatumBis.toString().trim().equals("bis")){
					// von bis
					whereKlausel.append(" and i.datumZugang>='");
					whereKlausel.append(key.datumVon.toInternalString());
					whereKlausel.append("' and i.datumZugang<='");
					whereKlausel.append(key.datumBis.toInternalString());
					whereKlausel.append("'");					
				}
				else{
					if (key.kennzDatumVon.toString().trim().equals("=")){
						whereKlausel.append(" and i.datumZugang='");
						whereKlausel.append(key.datumVon.toInternalString());
						whereKlausel.append("'");					
					}
					else {
						if (key.kennzDatumVon.toString().trim().equals("von")){
							whereKlausel.append(" and i.datumZugang>='");
							whereKlausel.append(key.datumVon.toInternalString());
							whereKlausel.append("'");					
						}
						else {
							if (key.kennzDatumVon.toString().trim().equals("bis")){
								whereKlausel.append(" and i.datumZugang<='");
								whereKlausel.append(key.datumVon.toInternalString());
								whereKlausel.append("'");												
							}
						}
					}
				}				
			}
			else{
				if (key.listArt.toString().trim().equals(Const.selArt[3])){
					// Abgang
					if (key.kennzDatumBis.toString().trim().equals("bis")){
						// von bis
						whereKlausel.append(" and i.datumAbgang>='");
						whereKlausel.append(key.datumVon.toInternalString());
						whereKlausel.append("' and i.datumAbgang<='");
						whereKlausel.append(key.datumBis.toInternalString());
						whereKlausel.append("'");					
					}
					else{
						if (key.kennzDatumVon.toString().trim().equals("=")){
							whereKlausel.append(" and i.datumAbgang='");
							whereKlausel.append(key.datumVon.toInternalString());
							whereKlausel.append("'");					
						}
						else {
							if (key.kennzDatumVon.toString().trim().equals("von")){
								whereKlausel.append(" and i.datumAbgang>='");
								whereKlausel.append(key.datumVon.toInternalString());
								whereKlausel.append("'");					
							}
							else {
								if (key.kennzDatumVon.toString().trim().equals("bis")){
									whereKlausel.append(" and i.datumAbgang<='");
									whereKlausel.append(key.datumVon.toInternalString());
									whereKlausel.append("'");												
								}
							}
						}
					}				
				}
				else{
					if (key.listArt.toString().trim().equals("Erfasst")){
						// Erfassung
						if (key.kennzDatumBis.toString().trim().equals("bis")){
							// von bis
							whereKlausel.append(" and i.datumerfassung>='");
							whereKlausel.append(key.datumVon.toInternalString());
							whereKlausel.append("' and i.datumerfassung<='");
							whereKlausel.append(key.datumBis.toInternalString());
							whereKlausel.append("'");					
						}
						else{
							if (key.kennzDatumVon.toString().trim().equals("=")){
								whereKlausel.append(" and i.datumerfassung='");
								whereKlausel.append(key.datumVon.toInternalString());
								whereKlausel.append("'");					
							}
							else {
								if (key.kennzDatumVon.toString().trim().equals("von")){
									whereKlausel.append(" and i.datumerfassung>='");
									whereKlausel.append(key.datumVon.toInternalString());
									whereKlausel.append("'");					
								}
								else {
									if (key.kennzDatumVon.toString().trim().equals("bis")){
										whereKlausel.append(" and i.datumerfassung<='");
										whereKlausel.append(key.datumVon.toInternalString());
										whereKlausel.append("'");												
									}
								}
							}
						}				
					}
					else{
						if (key.listArt.toString().trim().equals(Const.selArt[5])){
							// letzte Inventur
							if (key.kennzDatumBis.toString().trim().equals("bis")){
								// von bis
								whereKlausel.append(" and i.datumletzteinvent>='");
								whereKlausel.append(key.datumVon.toInternalString());
								whereKlausel.append("' and i.datumletzteinvent<='");
								whereKlausel.append(key.datumBis.toInternalString());
								whereKlausel.append("'");					
							}
							else{
								if (key.kennzDatumVon.toString().trim().equals("=")){
									whereKlausel.append(" and i.datumletzteinvent='");
									whereKlausel.append(key.datumVon.toInternalString());
									whereKlausel.append("'");					
								}
								else {
									if (key.kennzDatumVon.toString().trim().equals("von")){
										whereKlausel.append(" and i.datumletzteinvent>='");
										whereKlausel.append(key.datumVon.toInternalString());
										whereKlausel.append("'");					
									}
									else {
										if (key.kennzDatumVon.toString().trim().equals("bis")){
											whereKlausel.append(" and i.datumletzteinvent<='");
											whereKlausel.append(key.datumVon.toInternalString());
											whereKlausel.append("'");												
										}
									}
								}
							}				
						}
						else{
							if (key.listArt.toString().trim().equals(Const.selArt[6])){
								// Statusänderung
								if (key.kennzDatumBis.toString().trim().equals("bis")){
									// von bis
									whereKlausel.append(" and i.datumstatusaenderung>='");
									whereKlausel.append(key.datumVon.toInternalString());
									whereKlausel.append("' and i.datumstatusaenderung<='");
									whereKlausel.append(key.datumBis.toInternalString());
									whereKlausel.append("'");					
								}
								else{
									if (key.kennzDatumVon.toString().trim().equals("=")){
										whereKlausel.append(" and i.datumstatusaenderung='");
										whereKlausel.append(key.datumVon.toInternalString());
										whereKlausel.append("'");					
									}
									else {
										if (key.kennzDatumVon.toString().trim().equals("von")){
											whereKlausel.append(" and i.datumstatusaenderung>='");
											whereKlausel.append(key.datumVon.toInternalString());
											whereKlausel.append("'");					
										}
										else {
											if (key.kennzDatumVon.toString().trim().equals("bis")){
												whereKlausel.append(" and i.datumstatusaenderung<='");
												whereKlausel.append(key.datumVon.toInternalString());
												whereKlausel.append("'");												
											}
										}
									}
								}				
							}
						}
					}
				}
			}
		}
		
		// Status
		if (key.status.toString().trim().equals(Const.selStatus[1]))
			whereKlausel.append(" and i.kzAbgang=' '");
		else
			if (key.status.toString().trim().equals(Const.selStatus[2]))
				whereKlausel.append(" and i.kzAbgang='A'");
			else
				if (key.status.toString().trim().equals(Const.selStatus[3]))
					whereKlausel.append(" and i.kzAbgang='U'");
				else
					if (key.status.toString().trim().equals(Const.selStatus[4]))
						whereKlausel.append(" and i.kzAbgang='L'");
		return whereKlausel.toString();
	}	
}
