package de.ixnovo.Kai;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B3AbstractDataGroupItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.data.DtaBewColValue;
import de.ixnovo.Kai.data.DtaBewegungen;
import de.ixnovo.Kai.data.DtaCountData;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaInvData;
import de.ixnovo.Kai.data.DtaInvSKey01;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaUser;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.halloServer.AbstractApplication;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.messages.B3MessageListener;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Application extends AbstractApplication implements B3MessageListener {
	private AbstractSql sql = null;

	private B2DataItem bewexp(B2ByteBuffer buffer, String who, String uid) throws Exception {
		B3MessageQryRequest req=null;
		B3MessageQryResponse resp=null;
		if(who.equals("STQY") || who.equals("STQM") || who.equals("STQA")) {
			req = MessageFactory.newQryReq(MessageFactory.qryInvStapelReq,this);
			resp = MessageFactory.newQryResp(MessageFactory.qryBewExpResp);
		}
		else if(who.equals("CNT")){
			req = MessageFactory.newQryReq(MessageFactory.qryBewExpReq,this);
			resp = MessageFactory.newQryResp(MessageFactory.qryCountResp);
		}
		else {
			req = MessageFactory.newQryReq(MessageFactory.qryBewExpReq,this);
			resp = MessageFactory.newQryResp(MessageFactory.qryBewExpResp);
		}
		req.liesDich(buffer);
		B3AbstractDataGroupItem sKey = (B3AbstractDataGroupItem) req.sKey;
		
		DtaBewegungen headerListe = new DtaBewegungen();
		headerListe.copyFrom(sKey.getItemByFieldName("_bewegungen"));
		sKey.deRegister("_bewegungen");
		
		if(who.equals("IQRY") || who.equals("STQY") || who.equals("STQM") || who.equals("STQA")) {
			String tok = req.token.toString().trim();
			String[] tarr = tok.split("\\|",-1);
			String t1 = "";
			String t2 = "";
			String ts3 = "";
			if(tarr.length > 0) t1 = tarr[0];
			if(tarr.length > 1) t2 = tarr[1];
			if(tarr.length > 2) ts3 = tarr[2];
			int t3 = Integer.MAX_VALUE;
			if(! ts3.isEmpty())
				try {t3 = Integer.valueOf(ts3);} catch (Exception e1) {B2Protocol.getInstance().printError(e1);}
			
			ResultSet rs = null;
			sql.beginTransaction();
			try {
				ArrayList<DtaBewegungen> bewList = new ArrayList<DtaBewegungen>();
				Map<String, String> invMap = new HashMap<String,String>();
				if(who.equals("STQY") || who.equals("STQM") || who.equals("STQA")) {
					DtaMandantPKey manHH = (DtaMandantPKey)req.sKey;
					setInvNumFormatter(manHH);
					String modus = " ";
					if(who.equals("STQM"))
						modus = "M";
					else if(who.equals("STQA"))
						modus = "A";
					if(manHH.haushalt.toString().equals("0000"))
						rs = sql.executeQuery("select " + sql.getSelectPrefix(resp.zeile.length) +
								headerListe.getSelectString("b") +
								", i.bezeichnung, i.haupttyp, i.untertyp " + 
								" from bewegungen b left outer join inventar_view i on i.mandant=b.mandant and i.haushalt=b.haushalt and i.nummer=b.nummer" + 
								" where b.mandant=? and (b.nummer>? or (b.nummer=? and (b.rubrik>? or (b.rubrik=? and b.lfdnr<?))))" + 
								" and exists (select 1 from stapel s where s.mandant=b.mandant and s.nummer=b.nummer and s.userid=? and modus=?) " + 
								sql.getSelectSuffix("i.nummer asc, b.rubrik asc, b.lfdnr desc", resp.zeile.length),
								new Object[]{manHH.mandant,t1,t1,t2,t2,t3,B2Convert.fill(uid,50),modus});
					else
						rs = sql.executeQuery("select " + sql.getSelectPrefix(resp.zeile.length) +
								headerListe.getSelectString("b") +
								", i.bezeichnung, i.haupttyp, i.untertyp " + 
								" from bewegungen b left outer join inventar_view i on i.mandant=b.mandant and i.haushalt=b.haushalt and i.nummer=b.nummer" + 
								" where b.mandant=? and b.haushalt=? and (b.nummer>? or (b.nummer=? and (b.rubrik>? or (b.rubrik=? and b.lfdnr<?))))" + 
								" and exists (select 1 from stapel s where s.mandant=b.mandant and s.nummer=b.nummer and s.userid=? and modus=?) " + 
								sql.getSelectSuffix("i.nummer asc, b.rubrik asc, b.lfdnr desc", resp.zeile.length),
								new Object[]{manHH,t1,t1,t2,t2,t3,B2Convert.fill(uid,50),modus});
				}
				else {
					DtaInvSKey01 invKey = (DtaInvSKey01) req.sKey;
					setInvNumFormatter(invKey.manHH);
					DtaUser dtaUser = this.getPermUser(invKey.manHH.mandant.getContent(), uid);
					StringBuffer whereKlausel = new StringBuffer(((DtaInvSKey01)req.sKey).whereKlausel.toString().trim());
					String[] tmpl_ber = Methods.getTemplateRange();
					String tmpl_BETRIFFT = "and (i.nummer>='" + tmpl_ber[0] + "' and i.nummer<='" + tmpl_ber[1] + "')";
					if(whereKlausel.toString().indexOf(tmpl_BETRIFFT) == -1) {
						/*
						 *	die Organisationslisten muessen nur beachtet werden, wenn es keine Templateauswahl ist
						 */	
						whereKlausel.append(getOrgWhere(uid,dtaUser,invKey.manHH,true));
					}
					whereKlausel.append(getWhereKlausel(invKey));
					String userid = dtaUser.pKey.userid.toString().trim();
					
					if(invKey.listArt.toString().trim().equals("Änderung")) {
						if(invKey.manHH.haushalt.toString().equals("0000"))
							rs = sql.executeQuery("select " + sql.getSelectPrefix(resp.zeile.length) +
									headerListe.getSelectString("bb") +
									", i.bezeichnung, i.haupttyp, i.untertyp " + 
									" from (select distinct mandant, haushalt, nummer from historie where mandant=? " + 
									getHisWhere(invKey) + " and text2 <> '" + B2Convert.fill("", 50) + "') h " + 
									"left outer join bewegungen bb on h.mandant=bb.mandant and h.haushalt=bb.haushalt and h.nummer=bb.nummer " + 
									"left outer join inventar_view i on i.mandant=h.mandant and i.haushalt=h.haushalt and i.nummer=h.nummer " +
									invKey.joinKlausel.getContent().trim() + 
									" where bb.mandant=? and (bb.nummer>? or (bb.nummer=? and (bb.rubrik>? or (bb.rubrik=? and bb.lfdnr<?)))) " +
									whereKlausel.toString().trim() +
									" and (select max(p_online) from permissions where userid = ? and (mandant=' ' or mandant='' or mandant=i.mandant and (buckr=' ' or buckr='' or buckr=i.haushalt)) and buckr=(select max(buckr) from permissions where userid = ? and (mandant=' ' or mandant='' or mandant=i.mandant and (buckr=' ' or buckr='' or buckr=i.haushalt))))>0 " +
									sql.getSelectSuffix("i.nummer asc, bb.rubrik asc, bb.lfdnr desc", resp.zeile.length),
									new Object[]{invKey.manHH.mandant,invKey.manHH.mandant,t1,t1,t2,t2,t3,userid,userid});
						else
							rs = sql.executeQuery("select " + sql.getSelectPrefix(resp.zeile.length) +
									headerListe.getSelectString("bb") +
									", i.bezeichnung, i.haupttyp, i.untertyp " + 
									" from (select distinct mandant, haushalt, nummer from historie where mandant=? and haushalt=? " + 
									getHisWhere(invKey) + " and text2 <> '" + B2Convert.fill("", 50) + "') h " + 
									"left outer join bewegungen bb on h.mandant=bb.mandant and h.haushalt=bb.haushalt and h.nummer=bb.nummer " + 
									"left outer join inventar_view i on i.mandant=h.mandant and i.haushalt=h.haushalt and i.nummer=h.nummer " +
									invKey.joinKlausel.getContent().trim() + 
									" where bb.mandant=? and bb.haushalt=? and (bb.nummer>? or (bb.nummer=? and (bb.rubrik>? or (bb.rubrik=? and bb.lfdnr<?)))) " +
									whereKlausel.toString().trim() +
									" and (select max(p_online) from permissions where userid = ? and (mandant=' ' or mandant='' or mandant=i.mandant and (buckr=' ' or buckr='' or buckr=i.haushalt)) and buckr=(select max(buckr) from permissions where userid = ? and (mandant=' ' or mandant='' or mandant=i.mandant and (buckr=' ' or buckr='' or buckr=i.haushalt))))>0 " +
									sql.getSelectSuffix("i.nummer asc, bb.rubrik asc, bb.lfdnr desc", resp.zeile.length),
									new Object[]{invKey.manHH,invKey.manHH,t1,t1,t2,t2,t3,userid,userid});			   
					}
					else 
					{
						if(invKey.manHH.haushalt.toString().equals("0000"))
							rs = sql.executeQuery("select " + sql.getSelectPrefix(resp.zeile.length) +
									headerListe.getSelectString("b") +
									", i.bezeichnung, i.haupttyp, i.untertyp " + 
									" from bewegungen b left outer join inventar_view i on i.mandant=b.mandant and i.haushalt=b.haushalt and i.nummer=b.nummer" + 
									" where b.mandant=? and (b.nummer>? or (b.nummer=? and (b.rubrik>? or (b.rubrik=? and b.lfdnr<?)))) " + 
									whereKlausel.toString().trim() +
									" and (select max(p_online) from permissions where userid = ? and (mandant=' ' or mandant='' or mandant=i.mandant and (buckr=' ' or buckr='' or buckr=i.haushalt)) and buckr=(select max(buckr) from permissions where userid = ? and (mandant=' ' or mandant='' or mandant=i.mandant and (buckr=' ' or buckr='' or buckr=i.haushalt))))>0 " +
									sql.getSelectSuffix("i.nummer asc, b.rubrik asc, b.lfdnr desc", resp.zeile.length),
									new Object[]{invKey.manHH.mandant,t1,t1,t2,t2,t3,userid,userid});
						else
							rs = sql.executeQuery("select " + sql.getSelectPrefix(resp.zeile.length) +
									headerListe.getSelectString("b") +
									", i.bezeichnung, i.haupttyp, i.untertyp " + 
									" from bewegungen b left outer join inventar_view i on i.mandant=b.mandant and i.haushalt=b.haushalt and i.nummer=b.nummer" + 
									" where b.mandant=? and b.haushalt=? and (b.nummer>? or (b.nummer=? and (b.rubrik>? or (b.rubrik=? and b.lfdnr<?)))) " + 
									whereKlausel.toString().trim() +
									" and (select max(p_online) from permissions where userid = ? and (mandant=' ' or mandant='' or mandant=i.mandant and (buckr=' ' or buckr='' or buckr=i.haushalt)) and buckr=(select max(buckr) from permissions where userid = ? and (mandant=' ' or mandant='' or mandant=i.mandant and (buckr=' ' or buckr='' or buckr=i.haushalt))))>0 " +
									sql.getSelectSuffix("i.nummer asc, b.rubrik asc, b.lfdnr desc", resp.zeile.length),
									new Object[]{invKey.manHH,t1,t1,t2,t2,t3,userid,userid});			   
					}
				}
				try {
					while (bewList.size() < resp.zeile.length && rs.next()) {
						DtaBewegungen bew = new DtaBewegungen();
						bew.setContent(rs);
						bewList.add(bew);
						invMap.put(getInvKeyString(bew.pKey.invPKey), rs.getString("bezeichnung") + ";" + rs.getString("haupttyp") + ";" + rs.getString("untertyp"));
					}
				} 
				finally {
					sql.close(rs);
				}
				
				DtaInvData invData = new DtaInvData();
				B2DataElementStringItem invBez = new B2DataElementStringItem(invData.bez.extLen());
				int actLine = 0;
				for (DtaBewegungen dtaBew : bewList) {
					String invDatas = invMap.get(getInvKeyString(dtaBew.pKey.invPKey));
					if(invDatas == null)
						throw new RuntimeException("Kein hutyp zu Bewegung " + getInvKeyString(dtaBew.pKey.invPKey) + " gefunden.");        	
					String[] invTab = invDatas.split(";",-1);
					if(invTab.length < 3)
						throw new RuntimeException("Hutyp zu Bewegung " + getInvKeyString(dtaBew.pKey.invPKey) + " falsches Format: " + invDatas + "*");        	
					invBez.setContent(invTab[0]);
					invData.hauptTyp.setContent(invTab[1]);
					invData.unterTyp.setContent(invTab[2]);
					Map<String, DtaFreeItem> fiDefs = getFiDefs(dtaBew.pKey.invPKey.manHH, invData.hauptTyp, invData.unterTyp, dtaBew.pKey.rubrik);
					B3AbstractDataGroupItem gtitem = new DtaBewColValue();
					B3AbstractDataGroupItem group = new B3DataGroupItem();
					ResultSet rsCol = sql.executeQuery("select " + gtitem.getSelectString() + " from bewcolvalue where " + dtaBew.pKey.getWhereString(), new Object[]{dtaBew.pKey});
					try{
						while(rsCol.next()) {
							gtitem = new DtaBewColValue();
							gtitem.setContent(rsCol);
		        	        
							DtaFreeItem fiDef = fiDefs.get(((DtaBewColValue)gtitem).pKey.name.getContent().trim());
							if(fiDef == null)
								continue;
							
							B2DataElementItem item = FreeItem.createDataItem(fiDef);
							item.fromCompareString(((DtaBewColValue)gtitem).data.value.toExternalString());
							group.registerItem(fiDef.pKey.name.toString(), item);
						}
					}
					finally{
						sql.close(rsCol);
					}
					
					DtaBewegungen header = new DtaBewegungen();
					header.copyFrom(dtaBew);
					group.registerItem("_DTA_BEWEGUNGEN_", header);
					group.registerItem("_INV_BEZ_", invBez);
					
					resp.getZeile(actLine).copyFrom(group);
					resp.count.setContent(++actLine);
					resp.token.setContent(header.pKey.invPKey.nummer.toString().trim() + "|" + header.pKey.rubrik.toString().trim() + "|" + header.pKey.lfdnr.toString().trim());
				}
				sql.commit();
			}
			catch (Exception e) {
				sql.rollback();
				throw e;
			}  
		}
		else if(who.equals("CNT")) {
			try {
				DtaInvSKey01 invKey = (DtaInvSKey01) req.sKey;
				setInvNumFormatter(invKey.manHH);
				DtaUser dtaUser = this.getPermUser(invKey.manHH.mandant.getContent(), uid);
				StringBuffer whereKlausel = new StringBuffer(((DtaInvSKey01)req.sKey).whereKlausel.toString().trim());
				String[] tmpl_ber = Methods.getTemplateRange();
				String tmpl_BETRIFFT = "and (i.nummer>='" + tmpl_ber[0] + "' and i.nummer<='" + tmpl_ber[1] + "')";
				if(whereKlausel.toString().indexOf(tmpl_BETRIFFT) == -1) {
					/*
					 *	die Organisationslisten muessen nur beachtet werden, wenn es keine Templateauswahl ist
					 */	
					whereKlausel.append(getOrgWhere(uid,dtaUser,invKey.manHH,true));
				}
				whereKlausel.append(getWhereKlausel(invKey));
				String userid = dtaUser.pKey.userid.toString().trim();
				
				ResultSet rs = null;
				if(invKey.listArt.toString().trim().equals("Änderung")) {
					whereKlausel.append(getHisWhere(invKey));
					if(invKey.manHH.haushalt.toString().equals("0000"))
						rs = sql.executeQuery("select count(distinct bb.nummer) " + 
								" from historie h left outer join bewegungen bb on h.mandant=bb.mandant and h.haushalt=bb.haushalt and h.nummer=bb.nummer " +
								" left outer join inventar_view i on i.mandant=h.mandant and i.haushalt=h.haushalt and i.nummer=h.nummer " +
								invKey.joinKlausel.getContent().trim() + 									
								" where bb.mandant=? " +
								whereKlausel.toString().trim() +
								" and (select max(p_online) from permissions where userid = ? and (mandant=' ' or mandant='' or mandant=i.mandant and (buckr=' ' or buckr='' or buckr=i.haushalt)) and buckr=(select max(buckr) from permissions where userid = ? and (mandant=' ' or mandant='' or mandant=i.mandant and (buckr=' ' or buckr='' or buckr=i.haushalt))))>0 " +
								" and h.text2 <> '" + B2Convert.fill("", 50) + "' ",
								new Object[]{invKey.manHH.mandant,userid,userid});
					else
						rs = sql.executeQuery("select count(distinct bb.nummer) " + 
								" from historie h left outer join bewegungen bb on h.mandant=bb.mandant and h.haushalt=bb.haushalt and h.nummer=bb.nummer " +
								" left outer join inventar_view i on i.mandant=h.mandant and i.haushalt=h.haushalt and i.nummer=h.nummer " +
								invKey.joinKlausel.getContent().trim() + 									
								" where bb.mandant=? and bb.haushalt=? " +
								whereKlausel.toString().trim() +
								" and (select max(p_online) from permissions where userid = ? and (mandant=' ' or mandant='' or mandant=i.mandant and (buckr=' ' or buckr='' or buckr=i.haushalt)) and buckr=(select max(buckr) from permissions where userid = ? and (mandant=' ' or mandant='' or mandant=i.mandant and (buckr=' ' or buckr='' or buckr=i.haushalt))))>0 " +
								" and h.text2 <> '" + B2Convert.fill("", 50) + "' ",
								new Object[]{invKey.manHH.mandant,invKey.manHH.haushalt,userid,userid});
				}
				else 
				{
					if(invKey.manHH.haushalt.toString().equals("0000"))
						rs = sql.executeQuery("select count(*)" + 
								" from bewegungen b left outer join inventar_view i on i.mandant=b.mandant and i.haushalt=b.haushalt and i.nummer=b.nummer" + 
								" where b.mandant=? " +
								whereKlausel.toString().trim() +
			   					" and (select max(p_online) from permissions where userid = ? and (mandant=' ' or mandant='' or mandant=i.mandant and (buckr=' ' or buckr='' or buckr=i.haushalt)) and buckr=(select max(buckr) from permissions where userid = ? and (mandant=' ' or mandant='' or mandant=i.mandant and (buckr=' ' or buckr='' or buckr=i.haushalt))))>0 ",
								new Object[]{invKey.manHH.mandant,userid,userid});
					else
						rs = sql.executeQuery("select count(*)" + 
								" from bewegungen b left outer join inventar_view i on i.mandant=b.mandant and i.haushalt=b.haushalt and i.nummer=b.nummer" + 
								" where b.mandant=? and b.haushalt=? " +
								whereKlausel.toString().trim() +
								" and (select max(p_online) from permissions where userid = ? and (mandant=' ' or mandant='' or mandant=i.mandant and (buckr=' ' or buckr='' or buckr=i.haushalt)) and buckr=(select max(buckr) from permissions where userid = ? and (mandant=' ' or mandant='' or mandant=i.mandant and (buckr=' ' or buckr='' or buckr=i.haushalt))))>0 ",
								new Object[]{invKey.manHH.mandant,invKey.manHH.haushalt,userid,userid});			   
				}
				try {
					if(rs.next()) {
						resp.count.setContent(1);
						((DtaCountData)resp.getZeile(0)).count.setContent(rs.getInt(1));
					}
				} finally {
					sql.close(rs);
				}
			}
			catch (Exception e) {
				sql.rollback();
				throw e;
			}  
		}
		return resp;
	}
	
}
