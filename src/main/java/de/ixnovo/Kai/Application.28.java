package de.ixnovo.Kai;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.Kai.data.DtaBewegungen;
import de.ixnovo.Kai.data.DtaBewegungenPKey;
import de.ixnovo.Kai.data.DtaCountData;
import de.ixnovo.Kai.data.DtaFileRequest;
import de.ixnovo.Kai.data.DtaFileResponse;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaInvData;
import de.ixnovo.Kai.data.DtaInvPKey;
import de.ixnovo.Kai.data.DtaInvSKey01;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaUTypePKey;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.halloServer.AbstractApplication;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.halloServer.messages.B3MessageListener;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;

public class Application extends AbstractApplication implements B3MessageListener {

	private JournalWorker journalWorker;
	private AbstractSql sql;
	
	private String getInvKeyString(DtaInvPKey pKey)
	{
		return pKey.manHH.getMandant()+";"+pKey.manHH.getBucKr()+";"+pKey.nummer.toString();
	}
	
	/**
	 * Inventarbewegung holen...
	 * @throws SQLException
	 */
	private B2DataItem bewget(B2ByteBuffer buffer, String h_request)
			throws SQLException {
		B3MessageGetRequest   amr   = MessageFactory.newGetReq(MessageFactory.getBewKReq, this);
		B3MessageGetResponse  amrp  = MessageFactory.newGetResp(MessageFactory.getBewKResp);
		amr.liesDich(buffer);
		if(h_request.equals("IANZ")) {
			DtaBewegungen bcd   = getBewegungKopf((DtaBewegungenPKey)amr.pKey);
			if(bcd == null) {
				setReturnCode(1);
				setMessageText("Bewegung nicht vorhanden.");
			} else {
				amrp.data.copyFrom(bcd);
			}
		}
		return amrp;
	}

	/**
	 * Nächste freie Anlagennummer holen...
	 * @throws SQLException 
	 * @throws IOException
	 */
	private B2DataItem anlget(B2ByteBuffer buffer, String h_request) throws IOException, SQLException {
		 B3MessageGetRequest   amr   = MessageFactory.newGetReq(MessageFactory.getAnlReq, this);
		 B3MessageGetResponse  amrp  = MessageFactory.newGetResp(MessageFactory.getAnlResp);
		 amr.liesDich(buffer);
		 if(h_request.equals("INUM")) {
			 // Prüfe, ob der NummernKreis pro Mandanten definiert ist... wenn nicht, lasse alles beim Alten.
			 B2DataElementStringItem configParams = (B2DataElementStringItem)amr.pKey.getItemByFieldName("configParams");
			 Properties prop = new Properties();
			 prop.load(new StringReader(B2Utils.decompress(configParams.getContent().trim())));
			 String von = prop.getProperty("anlNumKreisStart",null);
			 String bis = prop.getProperty("anlNumKreisEnde", null);
			 if(von!= null && von.trim().length()>0 && bis!= null && bis.trim().length()>0)
			 {
				 DtaMandantPKey manthh = (DtaMandantPKey)amr.pKey.getItemByFieldName("manHH");
				 B2DataElementItem applid = (B2DataElementStringItem)amr.pKey.getItemByFieldName("applid"); 
				 B2DataElementItem incKeyPartFieldName = (B2DataElementStringItem)amr.pKey.getItemByFieldName("incKeyPartFieldName");
				 B2DataElementItem fixedKeyPart = (B2DataElementStringItem)amr.pKey.getItemByFieldName("fixedKeyPart");
				 B2DataElementItem incKeyPart = (B2DataElementItem)amr.pKey.getItemByFieldName(incKeyPartFieldName.toString());
				 B2DataElementItem lastAnlID = (B2DataElementItem)amr.pKey.getItemByFieldName("lastAnlID");
				 String lastAnlIDString = null;
				 if(lastAnlID != null) lastAnlIDString = lastAnlID.toString();
				 if(fixedKeyPart != null && incKeyPart != null) {
					 incKeyPart.fromExternalString(von);
					 von = fixedKeyPart.toString() + incKeyPart.toString();
					 incKeyPart.fromExternalString(bis);
					 bis = fixedKeyPart.toString() + incKeyPart.toString();
					 if(lastAnlIDString != null) {
						 lastAnlIDString = fixedKeyPart.toString() + lastAnlIDString;
					 }
				 }
				 ResultSet rs;
				 if(lastAnlIDString == null) {
					 rs = sql.executeQuery("select max(anlkey) from inventar where aapplid=? and mandant=? and anlkey>=? and anlkey<=?",
							new Object[] { applid.toString(),
									        manthh.mandant,
									        B2Convert.fill(von, 40),
									        B2Convert.fill(bis, 40),
						 }
					);
				} else {
					rs = sql.executeQuery("select max(anlkey) from inventar where aapplid=? and mandant=? and anlkey>=? and anlkey<=? and anlkey>?",
						new Object[] { applid.toString(),
								       manthh.mandant,
								       B2Convert.fill(von, 40),
								       B2Convert.fill(bis, 40),
								       lastAnlIDString,
					 }
					);
				}
				try {
					if(rs.next())
					{
						String lastNumber = rs.getString(1);
						if(lastNumber == null)
						{
							if (lastAnlIDString != null) lastNumber = lastAnlIDString; else 
							{
								B2DataElementStringItem num = new B2DataElementStringItem(40);
								num.fromExternalString(von);
								amrp.data.registerItem("anlkey", num);
                              return amrp;
							}
						} 
						try
						{
						   if (fixedKeyPart != null) {
							   lastNumber = lastNumber.substring(fixedKeyPart.extLen());
						   }
						   String nextNumber = Methods.incNumericSuffix(lastNumber);
						   if(nextNumber != null && fixedKeyPart != null) {
							   int lentoCopy = nextNumber.trim().length()-lastNumber.trim().length();
							   nextNumber = fixedKeyPart+nextNumber.substring(lentoCopy);
						   }
						   if (nextNumber == null) 
						   {
							    B2DataElementStringItem num = new B2DataElementStringItem(40);
								num.fromExternalString("");
								amrp.data.registerItem("anlkey", num);
							    return amrp;
						   }
						   if (nextNumber.compareTo(bis)>0) 
						   {
							   setMessageText("Keine freie Anlagennummer im Nummernkreis ["+prop.getProperty("anlNumKreisStart","?")+"-"+prop.getProperty("anlNumKreisEnde", "?")+"] vorhanden.");
							   setReturnCode(1);
						   } else {
							   B2DataElementStringItem num = new B2DataElementStringItem(40);
							   num.fromExternalString(nextNumber);
							   amrp.data.registerItem("anlkey", num);
						   }
						} catch (Exception e) {
							   setMessageText("Keine freie Anlagennummer im Nummernkreis ["+von+"-"+bis+"] vorhanden.");
							   setReturnCode(1);
						}
					} else {
						setReturnCode(98); // sollte nie passieren...
					}
				} finally {
					sql.close(rs);
				}
			} else {
				setReturnCode(0);
			}
         }
		 else
		 {
			 setReturnCode(98);
		 }
		 return amrp;
	}

	private B2DataItem getFile(B2ByteBuffer buffer, String h_request) throws IOException {
	     B3MessageGetRequest   amr   = MessageFactory.newGetReq(MessageFactory.getFileReq, this);
	     B3MessageGetResponse  amrp  = MessageFactory.newGetResp(MessageFactory.getFileResp);
		 amr.liesDich(buffer);
		 if(h_request.equals("GET"))
		 {
			 DtaFileRequest fr = (DtaFileRequest)amr.pKey;
			 DtaFileResponse rp = (DtaFileResponse)amrp.data;
			 long pos = 0;
			 try {
				pos = Integer.valueOf(fr.pos.toString().trim()).intValue();
			 } catch (NumberFormatException e1) {
				 // fehler...
			 }
			 long len = 0;
			 try {
					len = Integer.valueOf(fr.size.toString().trim()).intValue();
			 } catch (NumberFormatException e1) {
				 // fehler...
			 }
			 InputStream is = Methods.class.getResourceAsStream(fr.fileName.toString().trim());
			 if(is != null)
			 {
				 if(len == 0)
				 {

					B2Protocol.getInstance().severe("Resource-Name: "+fr.fileName.toString().trim());
					byte[] buff = new byte[32767];
					boolean er = false;
					long a = 0;
					while(!er)
					{
						a = is.read(buff);
						if(a == -1) er = true; else len = len + a;
					}
					B2Protocol.getInstance().severe("Resource-Größe: "+len);
					is.close();
					is = Methods.class.getResourceAsStream(fr.fileName.toString().trim());
				 }
			 } else
			 {
				 File f = new File(fr.fileName.toString().trim());
				 if(f.exists())
				 {
					 is = new FileInputStream(f);
					 if(len == 0)
					 {
					   B2Protocol.getInstance().severe("Dateiname: "+fr.fileName.toString().trim());
					   len = f.length();
					   B2Protocol.getInstance().severe("Dateigröße: "+len);
				 	 }
				 } else
				 {
					setMessageText("Datei "+f.toString()+" nicht gefunden.");
					setReturnCode(1);
					return amrp;
				 }
			 }
			 B2Protocol.getInstance().severe(""+pos+"/"+len);
			 is.skip(pos);
			 try
			 {
				byte[] buff = new byte[32767];
				int a = is.read(buff);
				if(a != -1)
				{
				    rp.data.setByteContent(buff, a);
				    pos = pos + a;
				}
			 } finally
			 {
				 is.close();
			 }
			 rp.pos.setContent(""+pos);
			 rp.size.setContent(""+len);
		 } else
		 {
			 setReturnCode(98);
		 }
		 return amrp;
	}
	
	private B2DataItem reorg(B2ByteBuffer buffer, String h_request, String h_user) throws SQLException {
	     B3MessageQryRequest   amr   = MessageFactory.newQryReq(MessageFactory.qryInvReq, this);
	     B3MessageQryResponse  amrp  = MessageFactory.newQryResp(MessageFactory.qryCountResp);
		 amr.liesDich(buffer);
		 DtaMandantPKey manthh = ((DtaInvSKey01)amr.sKey).manHH;
		 
		 if(h_request.equals("RINV"))
		 {
			 DtaInv it = new DtaInv();
			 if(amr.token.isContentEmpty())
			   journalWorker.add("REORG", h_request, manthh.getMandant(), manthh.getBucKr(), h_user, 0, "Reorganisation der Inventargüter gestartet.");
			 setInvNumFormatter(manthh);
			 B2Protocol.getInstance().startTimer(Level.INFO,"Lese 100 Sätze...");
			 ResultSet rs;
			 if(manthh.haushalt.toString().equals("0000"))
			 {
				 rs = sql.executeQuery("select "+sql.getSelectPrefix(100)+it.getSelectString()+"from inventar_view where (mandant=? " + 
		   				   ((DtaInvSKey01)amr.sKey).whereKlausel.toString().trim() + 
	                       ") and nummer>? "+sql.getSelectSuffix("mandant, nummer", 100),
	                       new Object[]{manthh.mandant,
                                  B2Convert.fill(amr.token.toString().trim(), 30),
	                       }
	             );
			 } else
			 {
				 rs = sql.executeQuery("select "+sql.getSelectPrefix(100)+it.getSelectString()+"from inventar_view where (" + 
		   				   manthh.getWhereString() +((DtaInvSKey01)amr.sKey).whereKlausel.toString().trim() + 
	                       ") and nummer>? "+sql.getSelectSuffix("mandant, haushalt, nummer", 100),
	                       new Object[]{manthh,
                                  B2Convert.fill(amr.token.toString().trim(), 30),
	                       }
	             );
			 }
			 try
		     {
		     	try
		     	{
				User user = getUser(manthh.mandant.toString().trim(), h_user);
                int a = 0;
                while(a<100 && rs.next()) {
                  try {
 					it = new DtaInv();
					it.setContent(rs);
					DtaInv old = new DtaInv();
					old.copyFrom(it);

					// nur Sätze ohne abinummer werden reorganisiert
					if(it.data.abinummer.isContentEmpty() && reorgInventar(user, old.pKey, old.data, false)) {
						writeHistorie("IUPD", null, old.pKey, old.data, it.data, user, "Reorg", null, null, null);
					}
					amrp.token.setContent(old.pKey.nummer.toString());
					a++;
				} catch (Exception e) {
					B2Protocol.getInstance().printError(e);
					B2Protocol.getInstance().severe(e.getMessage());
					setReturnCode(99);
					setMessageText("Reorg. abgebrochen. "+e.getMessage());
					journalWorker.add("REORG", h_request, manthh.getMandant(), manthh.getBucKr(), h_user, getReturnCode(), getMessageText());
					continue;
				}
                }
                amrp.count.setContent(a);
				((DtaCountData)amrp.getZeile(0)).count.setContent(a);
		     	} catch (Exception e) 
		     	{
		     		B2Protocol.getInstance().printError(e);
		            setMessageText(e.toString());
		            setReturnCode(99);
		     	} finally
		        {
			      sql.close(rs);
		        }
		     } finally
		     {
		    	 B2Protocol.getInstance().stopTimer(Level.INFO,"Lese 100 Sätze...");
		     }
		 } else
		 if(h_request.equals("RCNC"))
		 {
			   journalWorker.add("REORG", h_request, manthh.getMandant(), manthh.getBucKr(), h_user, 0, "Reorganisation der Inventargüter abgebrochen.");
		 } else
		 if(h_request.equals("REND"))
		 {
			   journalWorker.add("REORG", h_request, manthh.getMandant(), manthh.getBucKr(), h_user, 0, "Reorganisation der Inventargüter beendet.");
		 } else
		 {
			 setReturnCode(98);
		 }
		 return amrp;
	}
	
	/**
	 * Liefert true nur, wenn der Satz geändert und zurückgeschrieben wurde.
	 */
	private boolean reorgInventar(User user, DtaInvPKey pKey, DtaInvData data, boolean deleteOnError) throws Exception {

		B2Protocol.getInstance().startTimer(Level.INFO,"  Reorg Inventar: "+pKey.nummer.getContent());
	    boolean r = false;
		try
		{
		    DtaInvData old = new DtaInvData();
		    old.copyFrom(data);
		    
	    	cleanMusterData(pKey, data); 
	    	reorgBewegungsFelder(user, pKey, data);
	    	updateFormelFelder(user, pKey, data, null, true);
 	    	
	    	if(updateMusterFelder(pKey, data))
	    		updateFormelFelder(user, pKey, data, null, true);
	    	updateSuchFelder(pKey, data);
	    	reorgFoto(pKey, data);
	    	
	    	if(checkBerechtigungInventar(user.getUserid(), pKey, data)) {
		    	if(!validateInvData(user, pKey, data, null, null, "REORG", false)) {
					if(deleteOnError)
						throw new Exception(getMessageText());
					journalWorker.add("REORG", "RINV", pKey.manHH.getMandant(), pKey.manHH.getBucKr(), user.getUserid(), 1, pKey.nummer.toString().trim()+": "+getMessageText());
		    		return r;
		    	}
	    		if(!data.isContentEqual(old)) {
					data.fremdschluessel.setDbFieldName(null);
	    	        sql.executeUpdate("update inventar set "+data.getUpdateString()+
			                           " where mandant=? and haushalt=? and nummer=? ",
			                              new Object[]{data,
			                                           pKey,
					                          }
			                   );
					if(Methods.isInTemplateRange(pKey.nummer.toString()))
						incCacheVersion(pKey.manHH.getMandant(), "MusterCache", true);
					r = true;
	    		}
	    	}
		}  finally
		{
			B2Protocol.getInstance().stopTimer(Level.INFO,"  Reorg Inventar: "+pKey.nummer.getContent());
		}
	    return r;
	}
	
	
	/**
	 * Muster-Inventardaten abfragen...
	 * @throws SQLException 
	 */
	private B2DataItem musqry(B2ByteBuffer buffer, String h_request) throws SQLException {
		 B3MessageQryRequest   amr   = MessageFactory.newQryReq(MessageFactory.qryMusReq, this);
	     B3MessageQryResponse  amrp  = MessageFactory.newQryResp(MessageFactory.qryInvResp);
		 amr.liesDich(buffer);
		 setInvNumFormatter(((DtaUTypePKey)amr.sKey).hauptTypeKey.manHH);
		 if(h_request.equals("IQRY"))
		 {
			 String bez = amr.token.toString().trim();
			 if (bez.length() == 0) bez = " ";
			 
			 final String[] r = Methods.getTemplateRange();
			 ResultSet rs = sql.executeQuery("select "+sql.getSelectPrefix(amrp.zeile.length)+amrp.getSelectString()+
		               "from inventar_view where mandant=? and haushalt=? and haupttyp=? and untertyp=? " +
		               "and UPPER(bezeichnung)>? and nummer>='"+r[0]+"' and nummer<='"+r[1]+"'"+
		               sql.getSelectSuffix("bezeichnung", amrp.zeile.length),
		               new Object[]{amr.sKey,
	                               bez,
		               }
		     );
			 try
		     {
		        int i = 0;
		        while(i<amrp.zeile.length && rs.next())
		        {
		     	  amrp.getZeile(i).setContent(rs);
		     	  amrp.token.setContent(((DtaInv)amrp.getZeile(i)).data.bez.toString());
		     	  i++;
		        }
		        amrp.count.setContent(i);
		     } finally
		     {
		      sql.close(rs);
		     }
		 } else {
		   setReturnCode(98);	 
		 }
		 return amrp;
	}

}
