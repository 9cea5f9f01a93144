package de.ixnovo.Kai;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.Kai.cache.InvNumCache;
import de.ixnovo.Kai.data.DtaAbiStammPKey;
import de.ixnovo.Kai.data.DtaCountData;
import de.ixnovo.Kai.data.DtaGangPKey;
import de.ixnovo.Kai.data.DtaHisDetail;
import de.ixnovo.Kai.data.DtaHisSKey01;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaInvData;
import de.ixnovo.Kai.data.DtaInvFremdSKey;
import de.ixnovo.Kai.data.DtaInvPKey;
import de.ixnovo.Kai.data.DtaInvTmp;
import de.ixnovo.Kai.data.DtaPerm;
import de.ixnovo.Kai.formatter.IInvNumFormatter;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.halloServer.AbstractApplication;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.halloServer.messages.B3MessageListener;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Application extends AbstractApplication implements B3MessageListener
{
	public static final String INVNUM_CACHENAME = InvNumCache.class.getSimpleName();

	private AbstractSql sql;

	/*
	 * IQRY,IQRW,IQRA,ICNT (Historie)
	 */
	private B2DataItem hidqry(B2ByteBuffer bb, String msgid) throws SQLException
	{
		B3MessageQryRequest rq = null;
		B3MessageQryResponse dp = null;
		/**
		 * Detailhistorie eines Inventars
		 */
		if (msgid.equals("IQRY"))
		{
			rq = MessageFactory.newQryReq(MessageFactory.qryHisDetailReq, this);
			dp = MessageFactory.newQryResp(MessageFactory.qryHisDetailResp);
			rq.liesDich(bb);
			int i = 0;
			String selectSql = "select " +
					sql.getSelectPrefix(dp.zeile.length) +
					dp.getSelectString() +
					"from hisdetail where mandant=? and haushalt=? and nummer=? and zeitstempel=? and lfdnr<?" +
					sql.getSelectSuffix("mandant, haushalt, nummer, zeitstempel, lfdnr desc ", dp.zeile.length);
			ResultSet rs = sql.executeQuery(selectSql,
						new Object[]{
								rq.sKey,
								rq.token.toString().trim()
						});
			try {
				for( ; i<dp.zeile.length; i++){
					if( !rs.next() )
						break;
					dp.getZeile(i).setContent(rs);
					dp.token.setContent(((DtaHisDetail)dp.getZeile(i)).pKey.lfdnr.toString());
				}
				dp.count.setContent(i);
			} finally {
				sql.close(rs);
			}
		}
		/*
		 * Querybuilder
		 */
		else if (msgid.equals("IQRW")){
			rq = MessageFactory.newQryReq(MessageFactory.qryHisDetailWhereReq, this);
			dp = MessageFactory.newQryResp(MessageFactory.qryHisDetailResp);
			rq.liesDich(bb);

			B2DataElementKeyItem bedat = new B2DataElementKeyItem(18);
			bedat.setDbFieldName("zeitstempel");
			B2DataElementIntegerItem lfdnr = new B2DataElementIntegerItem(4);
			lfdnr.setDbFieldName("lfdnr");
			// Token: Zeitstempel (18) + lfdnr (4)
			String token = rq.token.toString().trim();
			if( token.length()>=18 )
				bedat.fromExternalString(token.substring(0, 18));
			if( token.length()>=22 )
				lfdnr.fromExternalString(token.substring(18, 22));

			int i = 0;
			String selectSql=
					"select "+sql.getSelectPrefix(dp.zeile.length)+dp.getSelectString()+
					"from hisdetail where mandant=? and haushalt=? and nummer=? and (zeitstempel<? or (zeitstempel=? and lfdnr>?))"+
					((DtaHisSKey01)rq.sKey).whereKlausel.toString().trim()+
					sql.getSelectSuffix("mandant, haushalt, nummer, zeitstempel desc, lfdnr ", dp.zeile.length);
			ResultSet rs = sql.executeQuery(selectSql,
						new Object[]{
								((DtaHisSKey01)rq.sKey).invPkey,
								bedat,
								bedat,
								lfdnr
						});
			try {
				for( ; i<dp.zeile.length; i++){
					if( !rs.next() ) break;
					dp.getZeile(i).setContent(rs);
					dp.token.setContent(((DtaHisDetail)dp.getZeile(i)).pKey.hisPKey.zeitstempel.toString() +
							((DtaHisDetail)dp.getZeile(i)).pKey.lfdnr.toString());
				}
				dp.count.setContent(i);
			} finally {
				sql.close(rs);
			}
		}
		/**
		 * auf Alle Inventare
		 */
		else if (msgid.equals("IQRA")) {
			rq = MessageFactory.newQryReq(MessageFactory.qryHisDetailWhereReq, this);
			dp = MessageFactory.newQryResp(MessageFactory.qryHisDetailResp);
			rq.liesDich(bb);

			B2DataElementKeyItem nummer = new B2DataElementKeyItem(30);
			nummer.setDbFieldName("nummer");
			B2DataElementKeyItem bedat = new B2DataElementKeyItem(18);
			bedat.setDbFieldName("zeitstempel");
			B2DataElementIntegerItem lfdnr = new B2DataElementIntegerItem(4);
			lfdnr.setDbFieldName("lfdnr");
			// Token: Nummer (30) + Zeitstempel (18) + lfdnr (4)
			String token = rq.token.toString().trim();
			if( token.length()>=30 )
				nummer.fromExternalString(token.substring(0, 30));
			if( token.length()>=48 )
				bedat.fromExternalString(token.substring(30, 48));
			if( token.length()>=52 )
				lfdnr.fromExternalString(token.substring(48, 52));

			int i = 0;
			String selectSql2=
					"select "+sql.getSelectPrefix(dp.zeile.length)+dp.getSelectString()+
					"from hisdetail where mandant=? and haushalt=? and (nummer>? or nummer=? and (zeitstempel>? or (zeitstempel=? and lfdnr>?)))"+
					((DtaHisSKey01)rq.sKey).whereKlausel.toString().trim()+
					sql.getSelectSuffix("mandant, haushalt, nummer, zeitstempel, lfdnr ", dp.zeile.length);
			ResultSet rs = sql.executeQuery(selectSql2,
					new Object[]{
							((DtaHisSKey01)rq.sKey).invPkey.manHH,
							nummer,
							nummer,
							bedat,
							bedat,
							lfdnr
					});
			try {
				for( ; i<dp.zeile.length; i++){
					if( !rs.next() )
						break;
					dp.getZeile(i).setContent(rs);
					dp.token.setContent(
								((DtaHisDetail)dp.getZeile(i)).pKey.hisPKey.invPKey.nummer.toInternalString() +
								((DtaHisDetail)dp.getZeile(i)).pKey.hisPKey.zeitstempel.toString() +
								((DtaHisDetail)dp.getZeile(i)).pKey.lfdnr.toString());
				}
				dp.count.setContent(i);
			} finally {
				sql.close(rs);
			}
		}
		/**
		 * Anzahl der Einträge in der Historie bestimmen
		 */
		else if (msgid.equals("ICNT")) {
			rq = MessageFactory.newQryReq(MessageFactory.qryHisDetailWhereReq, this);
			dp = MessageFactory.newQryResp(MessageFactory.qryCountResp);
			rq.liesDich(bb);

			ResultSet rs = sql.executeQuery("select count(*) from hisdetail where mandant=? and haushalt=? and nummer=? " +
				((DtaHisSKey01)rq.sKey).whereKlausel.toString().trim(),
				new Object[]{
					((DtaHisSKey01)rq.sKey).invPkey
				});
			try {
				if( rs.next() ){
					((DtaCountData)dp.getZeile(0)).count.setContent(rs.getInt(1));
					dp.count.setContent(1);
				}
			} finally {
				sql.close(rs);
			}
		}
		else{
			setReturnCode(98);
			return null;
		}
		return dp;
	}

	/**
	 * Inventar lesen bzw. neue Inventarnummer bilden
	 *
	 * @throws Exception 
	 */
	private B2DataItem invget(B2ByteBuffer bb, String msgid, String msgart) throws Exception
	{
		B3MessageGetRequest rq;
		B3MessageGetResponse dp;
		/*
		 * Inventar lesen
		 */
		if (msgid.equals("IANZ") || msgid.equals("IAEN") || msgid.equals("IRFR")) {
			rq = MessageFactory.newGetReq(MessageFactory.getInvReq, this);
			dp = MessageFactory.newGetResp(MessageFactory.getInvResp);
			rq.liesDich(bb);

			setInvNumFormatter(((DtaInvPKey)rq.pKey).manHH);

			DtaInvPKey pKey = (DtaInvPKey) rq.pKey;
			DtaInv inv = (DtaInv) dp.data;
			DtaInvData data = inv.data;
			IInvNumFormatter fmt = (IInvNumFormatter) pKey.nummer.getFormatter();
			if( !fmt.isValidInvNr(pKey.nummer.toString().trim()) ) {
				setMessageText(fmt.getLastError());
				setReturnCode(96);
				return dp;
			}
			pKey.nummer.fromExternalString(fmt.formatOutput(pKey.nummer.getContent()));
			String selectSql;
			ResultSet rs;
			if (pKey.manHH.haushalt.toString().equals("0000")) {
				selectSql = "select " +
						dp.getSelectString() +
						"from inventar_view where mandant=? and nummer=? ";
				rs = sql.executeQuery(selectSql,
						new Object[]{
								pKey.manHH.mandant,
								pKey.nummer
						});
			}
			else{
				selectSql = "select " +
						dp.getSelectString() +
						"from inventar_view where " +
						rq.pKey.getWhereString();
				rs = sql.executeQuery(selectSql,
						new Object[]{
						rq.pKey
						});
			}
			try {
				if (!rs.next()) {
					setReturnCode(1); /* satz nicht da */
					setMessageText("Inventar nicht gefunden.");
					return dp;
				}
				dp.setContent(rs);
				if( rs.next() ){
					setReturnCode(99);
					setMessageText("Zugriff inventar nicht eindeutig.");
				}

				if( !checkBerechtigungInventar(msgart, inv.pKey, data) ) {
					setReturnCode(2); /* keine Berechtigung */
					return dp;
				}
				if(	msgid.equals("IRFR")
						&& inv.data.abinummer.isContentEmpty()
						) {
					DtaPerm perm = getPerm(getPermissionMap(pKey.manHH.getMandant(), msgart), inv.pKey.manHH);
					if (perm != null
							&& perm.data.p_online.getContent() > 1) {
						// Inventar reorganisieren und Historie schreiben
						User user = getUser(inv.pKey.manHH.mandant.toString().trim(), msgart);
						DtaInv copy = (DtaInv) inv.clone();
						copy.data.fremdschluessel.setDbFieldName(null);
						copy.data.datumErfassung.setDbFieldName(null);
						copy.data.datumLetzteInventur.setDbFieldName(null);
						if (reorgInventar(user, copy.pKey, copy.data, true)) {
							writeHistorie(
									"IUPD", null,
									inv.pKey,
									copy.data,
									inv.data,
									user,
									copy.data.historyComment.toString().trim(),
									null,
									null,
									null);
							incCacheVersion(inv.pKey.manHH.getMandant(), INVNUM_CACHENAME, true);
							// durch neue Daten ersetzen
							((DtaInv) dp.data).data.copyFrom(copy.data);
						}
					}
				}
			} finally {
				sql.close(rs);
			}
			return dp;
		}
		/*
		 * Inventar über Mandant und Nummer prüfen
		 */
		else if (msgid.equals("ITST")) {
			Object[] o;
			rq = MessageFactory.newGetReq(MessageFactory.getInvReq, this);
			dp = MessageFactory.newGetResp(MessageFactory.getInvNumResp);
			rq.liesDich(bb);

			setInvNumFormatter(((DtaInvPKey) rq.pKey).manHH);

			String selectSql = "select "
					+dp.getSelectString()+
					" from inventar_view where mandant=? and nummer=? ";
			o = new Object[]{
								((DtaInvPKey) rq.pKey).manHH.mandant,
								((DtaInvPKey) rq.pKey).nummer
			};
			ResultSet rs = sql.executeQuery(selectSql, o);
			try{
				if( rs.next() ){
					dp.data.setContent(rs);
					setReturnCode( 0 ); /* ok */
				}
				else
					setReturnCode( 1 ); /* satz nicht da */
			} finally {
				sql.close(rs);
			}
		}
		/*
		 * Neue Inventarnummer bilden
		 */
		else if (msgid.equals("INUM")) {
			rq = MessageFactory.newGetReq(MessageFactory.getInvReq, this);
			dp = MessageFactory.newGetResp(MessageFactory.getInvNumResp);
			rq.liesDich(bb);

			setInvNumFormatter(((DtaInvPKey) rq.pKey).manHH);

			try {
				((DtaInvPKey) dp.data).copyFrom(rq.pKey);
				((DtaInvPKey) dp.data).nummer.fromExternalString(
						Methods.createNewNumber(sql, (DtaInvPKey) rq.pKey, null, true, true)
				);
			} catch( Exception ex ){
				Throwable th = B2Protocol.getInstance().error(ex);
				setReturnCode(99);
				setMessageText(th.getMessage());
			}
		}
		/*
		 * Get auf Fremdschlüssel
		 */
		else if (msgid.equals("IANF")){
			rq = MessageFactory.newGetReq(MessageFactory.getInvFremdReq, this);
			dp = MessageFactory.newGetResp(MessageFactory.getInvFremdResp);
			rq.liesDich(bb);

			DtaInvFremdSKey sKey = (DtaInvFremdSKey) rq.pKey;
			String selectSql = "select "
					+ dp.getSelectString()
					+ " from inventar_view where "
					+ sKey.getWhereString();
			ResultSet rs = sql.executeQuery(selectSql, new Object[]{
					sKey
			});
			try {
				if( rs.next() ){
					dp.data.setContent(rs);
					setReturnCode( 0 ); /* ok */
				} else {
					setMessageText("Inventar mit Fremdschlüssel " + sKey.fremdschluessel.toString().trim() + " nicht gefunden.");
					setReturnCode(1); /* satz nicht da */
				}
			} finally {
				sql.close(rs);
			}
		}
		else{
			setReturnCode(98);
			return null;
		}
		return dp;
	}

	private B2DataItem invtmpqry(B2ByteBuffer bb, String msgid) throws SQLException
	{
		B3MessageQryRequest rq = null;
		B3MessageQryResponse dp = null;
		/**
		 * Inventarliste vom Eingabetemp
		 */
		if (msgid.equals("IQRY")){
			Object[] o;
			rq = MessageFactory.newQryReq(MessageFactory.qryInvTmpReq, this);
			dp = MessageFactory.newQryResp(MessageFactory.qryInvTmpResp);
			rq.liesDich(bb);

			setInvNumFormatter(((DtaGangPKey)rq.sKey).abikey.manHH);

			String selectSql = "select "+sql.getSelectPrefix(dp.zeile.length)+dp.getSelectString()+
					"from inventartmp where "+rq.sKey.getWhereString()+" and nummer>? "+
					sql.getSelectSuffix("nummer", dp.zeile.length);
			o = new Object[]{
				rq.sKey,
				B2Convert.fill(rq.token.toString().trim(), 30)
			};
			ResultSet rs = sql.executeQuery(selectSql, o);
			try {
				int i = 0;
				for( ; i<dp.zeile.length; i++){
					if( !rs.next() )
						break;
					dp.getZeile(i).setContent(rs);
					dp.token.setContent(((DtaInvTmp)dp.getZeile(i)).pKey.nummer.toString());
				}
				dp.count.setContent(i);
			} finally {
				sql.close(rs);
			}
		}
		/**
		 * Inventarliste vom Eingabetemp die neuen Inventare sind
		 */
		else if (msgid.equals("IQNE")){
			Object[] o;
			rq = MessageFactory.newQryReq(MessageFactory.qryInvTmpNewReq, this);
			dp = MessageFactory.newQryResp(MessageFactory.qryInvTmpResp);
			rq.liesDich(bb);

			setInvNumFormatter(((DtaAbiStammPKey)rq.sKey).manHH);

			DtaInvTmp itm = new DtaInvTmp();

			String selectSql = "select "+sql.getSelectPrefix(dp.zeile.length)+itm.getSelectString("i")+
" from ergebnisliste e1 left outer join inventartmp i "+
"on e1.mandant=i.mandant and e1.haushalt=i.haushalt and e1.abinummer=i.abinummer and e1.gangnr=i.gangnr and e1.nummer=i.nummer "+
"where not i.nummer is null and "+
rq.sKey.getWhereString("e1")+" and e1.gangnr>'000' and e1.gangnr<'999' and e1.neu='X' " +
"and exists(select 1 from ergebnisliste e2 where e1.mandant=e2.mandant and e1.haushalt=e2.haushalt and e1.abinummer=e2.abinummer and e1.nummer=e2.nummer and e2.gangnr='999' and chkignore='X' and chkfertig='X')"+
" and e1.nummer>? "+
sql.getSelectSuffix("mandant, haushalt, abinummer, gangnr, nummer", dp.zeile.length);

			o = new Object[]{
				rq.sKey,
				B2Convert.fill(rq.token.toString().trim(), 30)
			};
			ResultSet rs = sql.executeQuery(selectSql, o);
			try {
				int i = 0;
				for( ; i<dp.zeile.length; i++){
					if( !rs.next() )
						break;
					dp.getZeile(i).setContent(rs);
					dp.token.setContent(((DtaInvTmp)dp.getZeile(i)).pKey.nummer.toString());
				}
				dp.count.setContent(i);
			} finally {
				sql.close(rs);
			}
		}
		/**
		 * Anzahl der neuen Inventare
		 */
		else if (msgid.equals("NCNT")){
			Object[] o;
			rq = MessageFactory.newQryReq(MessageFactory.qryInvTmpNewReq, this);
			dp = MessageFactory.newQryResp(MessageFactory.qryCountResp);
			rq.liesDich(bb);

			setInvNumFormatter(((DtaAbiStammPKey)rq.sKey).manHH);

			String selectSql = "select count(*) from ergebnisliste e1 "+
										"where e1.mandant=? and e1.haushalt=? and e1.abinummer=? and e1.gangnr='999' and  e1.chkignore='X' and e1.chkfertig='X' " +
										"and exists(select 1 from ergebnisliste e2 where e1.mandant=e2.mandant and e1.haushalt=e2.haushalt and e1.abinummer=e2.abinummer and e1.nummer=e2.nummer and neu='X')";
			o = new Object[]{ rq.sKey };
			ResultSet rs = sql.executeQuery(selectSql, o);
			try {
				if( rs.next() ){
					dp.count.setContent(1);
					((DtaCountData)dp.getZeile(0)).count.setContent(rs.getInt(1));
				}
			} finally {
				sql.close(rs);
			}
		}
		else{
			setReturnCode(98);
			return null;
		}
		return dp;
	}

}
