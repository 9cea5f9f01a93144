package de.ixnovo.Kai;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B3AbstractDataGroupItem;
import de.ixnovo.Kai.cache.EtiLayCache;
import de.ixnovo.Kai.cache.EtiPosCache;
import de.ixnovo.Kai.data.DtaCountData;
import de.ixnovo.Kai.data.DtaEtiLay;
import de.ixnovo.Kai.data.DtaEtiLayData;
import de.ixnovo.Kai.data.DtaEtiLayPKey;
import de.ixnovo.Kai.data.DtaEtiPos;
import de.ixnovo.Kai.data.DtaEtiPosData;
import de.ixnovo.Kai.data.DtaEtiPosPKey;
import de.ixnovo.Kai.data.DtaEtiTypPKey;
import de.ixnovo.Kai.data.DtaLayoutDef;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaPerm;
import de.ixnovo.halloServer.AbstractApplication;
import de.ixnovo.halloServer.AbstractSql;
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
	 * Cache keys come from the simple class names, so renaming these classes changes the keys used
	 * by incCacheVersion.
	 */
	public static final String ETILAY_CACHENAME = EtiLayCache.class.getSimpleName();

	public static final String ETIPOS_CACHENAME = EtiPosCache.class.getSimpleName();

	private JournalWorker journalWorker;
	private AbstractSql sql;


	private B2DataItem etlput(B2ByteBuffer buffer, String function, String userid) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, SQLException
	{
		B3MessagePutRequest mess = MessageFactory.newPutReq(MessageFactory.putEtlReq, this);
		B3MessagePutResponse returnZeile = MessageFactory.newPutResp(MessageFactory.putEtlResp);

		mess.liesDich(buffer);

		// The request key and data are echoed into the response, so failed checks can flag the
		// offending fields ('X') in what the client gets back.
		DtaEtiLay data = (DtaEtiLay)returnZeile.data;
		data.data.copyFrom(mess.getDataZeile(0));
		data.pKey.copyFrom(mess.getPKeyZeile(0));		
		DtaEtiLayPKey eL = (DtaEtiLayPKey)mess.getPKeyZeile(0);
		DtaEtiLayData eLData = (DtaEtiLayData)mess.getDataZeile(0);

		// Prüfungen	
		if (function.equals("IWRT") || function.equals("IUPD"))
		{
			// The checks run in a fixed order and stop at the first failure with return code 99.
			// Only the first problem is reported.
			if (eL.etilay.isContentEmpty())
			{
				setReturnCode(99);
				data.pKey.etilay.setFAttribut('X');
				setMessageText("Etikettenlayout erforderlich.");
				return returnZeile;		
			}
			
			if (data.data.bezeichnung.isContentEmpty())
			{
				setReturnCode(99);
				data.data.bezeichnung.setFAttribut('X');
				setMessageText("Bezeichnung erforderlich.");
				return returnZeile;		
			}			

			if (data.data.invetikett.isFalse() && data.data.raumetikett.isFalse() && data.data.anlagenetikett.isFalse())
			{
				setReturnCode(99);
				data.data.invetikett.setFAttribut('X');
				data.data.raumetikett.setFAttribut('X');
				data.data.anlagenetikett.setFAttribut('X');				
				setMessageText("Angabe \"Etikett für\" erforderlich.");
				return returnZeile;		
			}
		}

		if (function.equals("IWRT"))
		{
			// A layout key must be unique across this accounting unit and its parent and child
			// units, not just the current one.
			if (count2("etilay", eL.etiTypPKey.manHH, new B2DataElementItem[]{eL.etiTypPKey.etityp, eL.etilay}, false, BuckreisEnum.BUKREISKINDER, BuckreisEnum.BUKREISVATER) > 0)
			{
				setReturnCode(99);
				data.pKey.etilay.setFAttribut('X');
				setMessageText("Etikettenlayout " + eL.etilay.toString().trim() + " existiert bereits.");
				return returnZeile;		
			}

			// The label type must exist in the parent unit before a layout can be created under
			// it.
			if (count2("etityp", eL.etiTypPKey.manHH, new B2DataElementItem[]{eL.etiTypPKey.etityp}, false, BuckreisEnum.BUKREISVATER) == 0)
			{
				setReturnCode(99);
				setMessageText("Etikettentyp " + eL.etiTypPKey.etityp.toString().trim() + " nicht vorhanden.");
				return returnZeile;		     	   		       
			}
			// Etikettentypen mit "@" sind nur als "@Datei" erlaubt
			if(eL.etiTypPKey.etityp.getContent().startsWith("@") && !eL.etiTypPKey.etityp.getContent().trim().equals("@Datei"))
			{
				setReturnCode(99);
				setMessageText("Etikettentyp darf nicht mit einem \"@\" Zeichen beginnen.");
				return returnZeile;		     	   		       				
			}

			sql.executeUpdate("insert into etilay " + mess.getInsertString(), new Object[]{mess});
			setMessageText("Etikettenlayout " + ((DtaEtiLayPKey)mess.getPKeyZeile(0)).etilay.toString().trim() + " angelegt.");
			journalWorker.add("ETLPUT", function, eL.getMandant(), eL.getBucKr(), userid, eL, null, eLData, 0, getMessageText());
			incCacheVersion(eL.getMandant(), ETILAY_CACHENAME, true);
		}
		else
			if (function.equals("IUPD"))
			{
				// The current row is read before the update, so the journal gets a before image
				// next to the new data.
				B3AbstractDataGroupItem dta = get("etilay", eL, eLData.getClass());
				int rc = sql.executeUpdate("update etilay set " + mess.getDataZeile(0).getUpdateString() + " where " + eL.getWhereString(), new Object[]{mess.getDataZeile(0), eL});
				// A zero update count means no row matched the key. This is reported as return
				// code 96, with no journal entry and no cache bump.
				if (rc > 0)
				{
					setMessageText("Etikettenlayout " + ((DtaEtiLayPKey)mess.getPKeyZeile(0)).etilay.toString().trim() + " geändert.");
					journalWorker.add("ETLPUT", function, eL.getMandant(), eL.getBucKr(), userid, eL, dta, eLData, 0, getMessageText());
					incCacheVersion(eL.getMandant(), ETILAY_CACHENAME, true);
				}
				else
				{
					setMessageText("Etikettenlayout " + ((DtaEtiLayPKey)mess.getPKeyZeile(0)).etilay.toString().trim() + " nicht vorhanden.");	
					setReturnCode(96);
				}
			}
			else
				if (function.equals("IDEL"))
				{
					// Delete Header
					sql.executeUpdate("delete from etilay where " + eL.getWhereString(), new Object[]{eL});
					// Deletes: Position
					delete("etipos", eL.etiTypPKey.manHH, new B2DataElementItem[]{eL.etiTypPKey.etityp, eL.etilay}, BuckreisEnum.BUKREISKINDER);

					// Verweis auf das Layout in den Buchungskreisen zurücksetzen
					StringBuilder sql1 = new StringBuilder();
					// Accounting units that pointed to the deleted layout get their reference
					// cleared (set to null), so no unit keeps a dangling layout.
					sql1.append("update buchungskreise set etilay=? where ");				
					sql1.append("mandant=? and etityp=? and etilay=? ");
					sql1.append(Methods.getBucKrWhere("", eL.getBucKr(), false, true, "buckr"));
					sql.executeUpdate(sql1.toString(), new Object[]{null, eL.etiTypPKey.manHH.mandant, eL.etiTypPKey.etityp, eL.etilay});

					setMessageText("Etikettenlayout " + ((DtaEtiLayPKey)mess.getPKeyZeile(0)).etilay.toString().trim() + " gelöscht.");
					journalWorker.add("ETLPUT", function, eL.getMandant(), eL.getBucKr(), userid, eL, eLData, null, 0, getMessageText());
					// Deletion removes both the layout and its positions, so both cache versions
					// are bumped.
					incCacheVersion(eL.getMandant(), ETILAY_CACHENAME, true);
					incCacheVersion(eL.getMandant(), ETIPOS_CACHENAME, true);
				}
				else
					if (function.equals("CDEL"))
					{
						// Delete Positions			
						sql.executeUpdate("delete from etipos where " + eL.getWhereString(), new Object[]{eL});
					}
					else
					{
						// An unknown function code yields 98 and returns the response unchanged.
						setReturnCode(98);
					}

		return returnZeile;
	}

	private B2DataItem etlqry(B2ByteBuffer buffer, String function) throws SQLException
	{
		String sql1;
		int zeile;
		ResultSet result;


		B3MessageQryRequest mess = MessageFactory.newQryReq(MessageFactory.qryEtlReq, this);
		B3MessageQryResponse returnZeile = MessageFactory.newQryResp(MessageFactory.qryEtlResp);

		mess.liesDich(buffer);	

		DtaEtiTypPKey eLT = (DtaEtiTypPKey)mess.sKey;		

		if (function.equals("IQRD"))
		{
			zeile = 0;
			// The standard layouts are sent only on the first call, when the token is still empty.
			// Any later call with a token returns count 0, which ends paging.
			if (mess.token.isContentEmpty())
			{
				List<DtaEtiLay> z = Methods.getStandartEtikettenLayout(eLT);
				for (DtaEtiLay dta: z)
				{
					returnZeile.getZeile(zeile).copyFrom(dta);
					returnZeile.token.setContent(((DtaEtiLay)returnZeile.getZeile(zeile)).pKey.etilay.toString());
					zeile++;
				}					
			}

			returnZeile.count.setContent(zeile);

		}
		else
			if (function.equals("IQRE"))
			{
				String bucKrWhere = Methods.getBucKrWhere("", eLT.manHH.haushalt.toString(), true, true);
				String sqlPref = sql.getSelectPrefix(returnZeile.zeile.length);
				String sqlSuf = sql.getSelectSuffix("mandant, etityp, etilay", returnZeile.zeile.length);
				zeile = 0;					
				// Keyset paging: each page resumes after the last etilay sent. The token is padded
				// to 25 characters so it compares like the stored key. The suffix limits and
				// orders the rows by mandant, etityp, etilay, so the order matches the key used.
				sql1 = "select " + sqlPref + returnZeile.getSelectString() + " from etilay where mandant=? " + bucKrWhere + " and etityp = ? and etilay>? " + sqlSuf;					
				result = sql.executeQuery(sql1, new Object[]{eLT.manHH.mandant.toString(), eLT.etityp, B2Convert.fill(mess.token.toString().trim(), 25)});
				try
				{
					while (zeile < returnZeile.zeile.length && result.next())
					{				
						returnZeile.getZeile(zeile).setContent(result);
						returnZeile.token.setContent(((DtaEtiLay)returnZeile.getZeile(zeile)).pKey.etilay.toString());
						zeile++;
					}
					returnZeile.count.setContent(zeile);
				}
				finally
				{					
					sql.close(result);
				}					    
			}
			else
				if (function.equals("CNT"))
				{
					// The count reply uses its own response type with exactly one row. That row
					// carries the count, which is 0 if the query returns no row.
					returnZeile = MessageFactory.newQryResp(MessageFactory.qryCountResp);				
					returnZeile.count.setContent(1);
					result = sql.executeQuery("select count(*) from etilay where mandant=? and haushalt=? ", new Object[]{eLT.manHH});
					try
					{
						int anz = 0;
						if (result.next())
						{
							anz = result.getInt(1);				
						}
						((DtaCountData)returnZeile.getZeile(0)).count.setContent(anz);
					}
					finally
					{
						sql.close(result);
					}					    
				}
				else			
				{
					setReturnCode(98);
				}				

		return returnZeile;
	}	





	private B2DataItem etpput(B2ByteBuffer buffer, String function, String userid) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, SQLException
	{
		B3MessagePutRequest mess = MessageFactory.newPutReq(MessageFactory.putEtpReq, this);
		B3MessagePutResponse returnZeile = MessageFactory.newPutResp(MessageFactory.putEtpResp);
		mess.liesDich(buffer);

		returnZeile.data.copyFrom(mess.getDataZeile(0));
		DtaEtiPosPKey eP = (DtaEtiPosPKey)mess.getPKeyZeile(0);
		DtaEtiPosData eP1 = (DtaEtiPosData)mess.getDataZeile(0);

		if (function.equals("IWRT"))
		{
			// A position is keyed by layout and xpos/ypos, and it must not already exist in this
			// unit or its parent or child units.
			if (count2("etipos", eP.etiLayPKey.etiTypPKey.manHH, new B2DataElementItem[]{eP.etiLayPKey.etiTypPKey.etityp, eP.etiLayPKey.etilay, eP.xpos, eP.ypos}, false, BuckreisEnum.BUKREISKINDER, BuckreisEnum.BUKREISVATER) > 0)
			{
				setReturnCode(99);	
				setMessageText("Position " + eP.xpos.toString().trim() + "/" + eP.ypos.toString().trim() + " existiert bereits.");
				return returnZeile;	       
			}
			sql.executeUpdate("insert into etipos " + mess.getInsertString(), new Object[]{mess});
			setMessageText("Position " + eP.xpos.toString().trim() + "/" + eP.ypos.toString().trim() + " angelegt.");
			journalWorker.add("ETPPUT", function, eP.getMandant(), eP.getBucKr(), userid, eP, null, eP1, 0, getMessageText());
			incCacheVersion(eP.getMandant(), ETIPOS_CACHENAME, true);
		}
		else
			if (function.equals("IUPD"))
			{
				// The old position is read first, for the journal's before image.
				B3AbstractDataGroupItem dta = get("etipos", eP, eP1.getClass());
				int rc = sql.executeUpdate("update etipos set " + mess.getDataZeile(0).getUpdateString() + " where " + eP.getWhereString(), new Object[]{mess.getDataZeile(0), eP});
				if (rc > 0)
				{
					setMessageText("Position " + eP.xpos.toString().trim() + "/" + eP.ypos.toString().trim() + " geändert.");
					journalWorker.add("ETPPUT", function, eP.getMandant(), eP.getBucKr(), userid, eP, dta, eP1, 0, getMessageText());
					incCacheVersion(eP.getMandant(), ETIPOS_CACHENAME, true);
				}
				else
				{
					setMessageText("Position " + eP.xpos.toString().trim() + "/" + eP.ypos.toString().trim() + " nicht vorhanden.");	
					setReturnCode(96);
				}
			}
			else
				if (function.equals("IDEL"))
				{
					sql.executeUpdate("delete from etipos where " + eP.getWhereString(), new Object[]{eP});
					setMessageText("Position " + ((DtaEtiLayPKey)mess.getPKeyZeile(0)).etilay.toString().trim() + " gelöscht.");
					journalWorker.add("ETPPUT", function, eP.getMandant(), eP.getBucKr(), userid, eP, eP1, null, 0, getMessageText());
					incCacheVersion(eP.getMandant(), ETIPOS_CACHENAME, true);
				}
				else			
				{
					setReturnCode(98);
				}

		return returnZeile;
	}


	private B2DataItem etpqry(B2ByteBuffer buffer, String function) throws SQLException
	{
		String sql1;
		int zeile;
		ResultSet result;


		B3MessageQryRequest mess = MessageFactory.newQryReq(MessageFactory.qryEtpReq, this);
		B3MessageQryResponse returnZeile = MessageFactory.newQryResp(MessageFactory.qryEtpResp);

		mess.liesDich(buffer);	

		DtaEtiLayPKey eLT = (DtaEtiLayPKey)mess.sKey;		

		if (function.equals("IQRE"))
		{
			int lastX, lastY;
			// The token holds the last xpos and ypos sent, in fixed columns (chars 0–3 and 4–7). A
			// non-empty token that is shorter than 7 characters or not numeric makes parsing
			// throw.
			if (mess.token.toString().trim().length() > 0)
			{
				lastX = Integer.parseInt(mess.token.toString().substring(0, 3).trim());
				lastY = Integer.parseInt(mess.token.toString().substring(4, 7).trim());
			}
			else
			{
				// On the first page, -1 for both values makes the filter "xpos > -1", which
				// matches every position with a non-negative xpos.
				lastX = -1;
				lastY = -1;
			}

			String bucKrWhere = Methods.getBucKrWhere("", eLT.getBucKr(), true, true);
			String sqlPref = sql.getSelectPrefix(returnZeile.zeile.length);
			String sqlSuf = sql.getSelectSuffix("mandant, etityp, etilay, xpos, ypos", returnZeile.zeile.length);
			zeile = 0;					
			// This resumes after the last (xpos, ypos) in xpos-then-ypos order. With last 5/12,
			// the next rows are 5/13 and up, then any ypos at xpos 6 and beyond.
			sql1 = "select " + sqlPref + returnZeile.getSelectString() + " from etipos where mandant=? " + bucKrWhere + " and etityp=? and etilay=? and ((xpos=? and ypos>?) or xpos>?) " + sqlSuf;					
			result = sql.executeQuery(sql1, new Object[]{eLT.etiTypPKey.manHH.mandant.toString(), eLT.etiTypPKey.etityp, eLT.etilay, lastX, lastY, lastX});
			try
			{
				while (zeile < returnZeile.zeile.length && result.next())
				{				
					returnZeile.getZeile(zeile).setContent(result);
					// The token is built from xpos and ypos concatenated. Parsing it above expects
					// fixed column offsets.
					returnZeile.token.setContent(((DtaEtiPos)returnZeile.getZeile(zeile)).pKey.xpos.toString() + ((DtaEtiPos)returnZeile.getZeile(zeile)).pKey.ypos.toString());
					zeile++;
				}
				returnZeile.count.setContent(zeile);
			}
			finally
			{					
				sql.close(result);
			}					    
		}
		else
			if (function.equals("CNT"))
			{
				returnZeile = MessageFactory.newQryResp(MessageFactory.qryCountResp);				
				returnZeile.count.setContent(1);
				result = sql.executeQuery("select count(*) from etipos where mandant=? and haushalt=? ", new Object[]{eLT.etiTypPKey.manHH});
				try
				{
					int anz = 0;
					if (result.next())
					{
						anz = result.getInt(1);				
					}
					((DtaCountData)returnZeile.getZeile(0)).count.setContent(anz);
				}
				finally
				{
					sql.close(result);
				}					    
			}
			else			
			{
				setReturnCode(98);
			}				

		return returnZeile;
	}	


	private B2DataItem layqry(B2ByteBuffer buffer, String function, String userId) throws SQLException
	{
		String sql1;
		ResultSet result;	
		DtaMandantPKey eLT;
		B3MessageQryRequest mess;
		B3MessageQryResponse returnZeile;

		mess = MessageFactory.newQryReq(MessageFactory.qryLayoutDefReq, this);
		returnZeile = MessageFactory.newQryResp(MessageFactory.qryLayoutDefResp);

		mess.liesDich(buffer);	

		eLT = (DtaMandantPKey)mess.sKey;		

		if (function.equals("IQRX"))
		{
			// token = Benutzer (50), Layout (8)
			TreeMap<String, DtaPerm> permMap = getPermissionMap(getPermUser(eLT.mandant.getContent(), userId));

			// A key of seven blanks is a grant for all mandants. Mandant plus four blanks is a
			// grant for all haushalte of that mandant. These serve as fallbacks for rows without a
			// specific grant.
			DtaPerm perm1 = permMap.get("       "); // Alle Mandanten
			DtaPerm perm2 = permMap.get(eLT.mandant.toString() + "    "); // Alle Haushalte			

			String sqlPref = sql.getSelectPrefix(returnZeile.zeile.length);
			String sqlSuf = sql.getSelectSuffix("userid, layout", returnZeile.zeile.length);
			sql1 = "select " + sqlPref + returnZeile.getSelectString() + 
					"from layoutdef where mandant=? " +
					"and (haushalt=? or haushalt='0000') " +
					"and (userid>? or userid=? and layout>?)" + sqlSuf;					
			// The token is the user (chars 0–50) followed by the layout (chars 50–58). It must be
			// at least 58 characters long, or substring throws. Rows with haushalt '0000' are
			// returned alongside the requested haushalt.
			result = sql.executeQuery(sql1, new Object[]{eLT, 
					mess.token.getContent().substring(0,50).trim(),
					mess.token.getContent().substring(0,50).trim(),
					mess.token.getContent().substring(50,58).trim()});
			try
			{
				int y = 0;
				// One buffer is reused for every row. It is copied into the response slot before
				// the next setContent overwrites it.
				DtaLayoutDef dtaLay = new DtaLayoutDef();
				while (y < returnZeile.zeile.length && result.next())
				{				
					dtaLay.setContent(result);
					// The caller's own layouts and layouts starting with "*" are always returned,
					// whatever the permissions.
					if (dtaLay.pKey.userid.toString().trim().equals(userId) || dtaLay.pKey.layout.toString().startsWith("*"))
					{
						returnZeile.getZeile(y).copyFrom(dtaLay);
						// The token advances only for rows that are returned. Rows filtered out
						// here are read again on the next page, because the query resumes after
						// the last returned key.
						returnZeile.token.setContent(dtaLay.pKey.userid.getContent() + dtaLay.pKey.layout.getContent());
						y++;
					}
					else
					{
						// The most specific grant decides. Once a mandant+haushalt grant exists,
						// only p_admin == 1 shows the row, and the broader grants are not
						// consulted.
						DtaPerm perm3 = permMap.get(dtaLay.pKey.manHH.mandant.toString() + dtaLay.pKey.manHH.haushalt.toString());
						if (perm3 != null)
						{
							if (perm3.data.p_admin.getContent() == 1)
							{
								returnZeile.getZeile(y).copyFrom(dtaLay);
								returnZeile.token.setContent(dtaLay.pKey.userid.getContent() + dtaLay.pKey.layout.getContent());
								y++;
							}
						}		   		   		   		 
						else
							if (perm2 != null)
							{
								// The broader grants accept any p_admin of 1 or more.
								if (perm2.data.p_admin.getContent() >= 1)
								{
									returnZeile.getZeile(y).copyFrom(dtaLay);
									returnZeile.token.setContent(dtaLay.pKey.userid.getContent() + dtaLay.pKey.layout.getContent());
									y++;
								}
							}
							else
								if (perm1 != null)
								{
									if (perm1.data.p_admin.getContent() >= 1)
									{
										returnZeile.getZeile(y).copyFrom(dtaLay);
										returnZeile.token.setContent(dtaLay.pKey.userid.getContent() + dtaLay.pKey.layout.getContent());
										y++;
									}					   			
								}
					}
				}
				returnZeile.count.setContent(y);
			}
			finally
			{					
				sql.close(result);
			}					    			
		}
		else			
		{
			setReturnCode(98);
		}				

		return returnZeile;
	}		
}
