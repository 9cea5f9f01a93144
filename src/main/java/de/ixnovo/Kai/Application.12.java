package de.ixnovo.Kai;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B3AbstractDataGroupItem;
import de.ixnovo.Kai.cache.GangCache;
import de.ixnovo.Kai.cache.RaumListeCache;
import de.ixnovo.Kai.cache.ZaehllisteCache;
import de.ixnovo.Kai.data.DtaAbiBereich;
import de.ixnovo.Kai.data.DtaAbiStammPKey;
import de.ixnovo.Kai.data.DtaCountData;
import de.ixnovo.Kai.data.DtaGang;
import de.ixnovo.Kai.data.DtaGangChkSum;
import de.ixnovo.Kai.data.DtaGangData;
import de.ixnovo.Kai.data.DtaGangPKey;
import de.ixnovo.Kai.data.DtaInvPKey;
import de.ixnovo.Kai.data.DtaResID;
import de.ixnovo.Kai.data.DtaResIDPKey;
import de.ixnovo.Kai.data.DtaZaehlListePKey;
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

public class Application extends AbstractApplication implements B3MessageListener {
	public final static String GANGLISTE_CACHENAME = GangCache.class.getSimpleName();
	public final static String RAUMLISTE_CACHENAME = RaumListeCache.class.getSimpleName();
	public final static String ZAEHLLISTE_CACHENAME = ZaehllisteCache.class.getSimpleName();	
	
	private AbstractSql sql;
	private JournalWorker journalWorker;

	private B2DataItem abbqry(B2ByteBuffer b, String format) throws SQLException {
		ResultSet rs;
		B3MessageQryRequest qry = MessageFactory.newQryReq(MessageFactory.qryAbiBereichReq, this);
		qry.liesDich(b);
		if (format.equals("IQRY")) {
			B3MessageQryResponse res = MessageFactory.newQryResp(MessageFactory.qryAbiBereichResp);
			// An empty token is sent as one blank, so the first page starts at the first bernummer
			// above a blank.
			rs = sql.executeQuery("select " + res.getSelectString() + "from abibereich where mandant=? and haushalt=?" +
					" and abinummer=? " +
					"and bernummer>? " + 
					sql.getSelectSuffix("mandant, haushalt, abinummer, bernummer", -1),
					new Object[]{qry.sKey,
					qry.token.toString().trim().length() == 0 ? " " : qry.token.toString().trim()});
			try {
				int z = 0;
				// Keyset paging: at most res.zeile.length rows are filled, and token ends as the
				// last bernummer, so the next request continues with bernummer > token.
				while (z < res.zeile.length && rs.next()) {
					res.getZeile(z).setContent(rs);
					res.token.setContent(((DtaAbiBereich) res.getZeile(z)).pKey.bernummer.toString());
					z++;
				}
				res.count.setContent(z);
			}
			finally {
				sql.close(rs);
			}
			return res;
		}
		else if (format.equals("CNT")) {
			B3MessageQryResponse res = MessageFactory.newQryResp(MessageFactory.qryCountResp);
			rs = sql.executeQuery("select count(*) from abibereich" +
					" where mandant=? and haushalt=? and abinummer=? ",
					new Object[]{((DtaAbiStammPKey)qry.sKey).manHH});
			try {
				if (rs.next()) {
					res.count.setContent(1);
					((DtaCountData)res.getZeile(0)).count.setContent(rs.getInt(1));
				}
			}
			finally {
				sql.close(rs);
			}
			return res;
		}
		else {
			// An unknown format sets return code 98 and returns null instead of a response.
			setReturnCode(98);
			return null;
		}
	}


	private B2DataItem gangqry(B2ByteBuffer b, String format) throws SQLException {
		ResultSet rs;
		B3MessageQryRequest qry;
		B3MessageQryResponse res;
	
		if (format.equals("IQRY")) {
			qry = MessageFactory.newQryReq(MessageFactory.qryGangReq, this);
			res = MessageFactory.newQryResp(MessageFactory.qryGangResp);
			qry.liesDich(b);
			// The inventory number formatter is set for the request's mandant/haushalt before any
			// row is loaded.
			setInvNumFormatter(((DtaAbiStammPKey) qry.sKey).manHH);
			
			rs = sql.executeQuery("select " + res.getSelectString() + "from gangliste" +
					" where " + qry.sKey.getWhereString() + " and gangnr>? " +
					sql.getSelectSuffix("mandant, haushalt, abinummer, gangnr", -1),
					new Object[]{qry.sKey, B2Convert.fill(qry.token.toString().trim(), 3)});
			try {
				int z = 0;
				while (z < res.zeile.length && rs.next()) {
					res.getZeile(z).setContent(rs);
					res.token.setContent(((DtaGang) res.getZeile(z)).pKey.gangnr.toString());
					z++;
				}
				res.count.setContent(z);
			}
			finally {
				sql.close(rs);
			}
		}
		else if (format.equals("IQID")) {
			qry = MessageFactory.newQryReq(MessageFactory.qryResIDReq, this);
			res = MessageFactory.newQryResp(MessageFactory.qryResIDResp);
			qry.liesDich(b);
			
			rs = sql.executeQuery("select distinct " + res.getSelectString() + "from gangliste where " +
					qry.getWhereString() + " and resourceid>? " +
					sql.getSelectSuffix("resourceid", res.zeile.length),
					new Object[]{qry.sKey, B2Convert.fill(qry.token.toString().trim(), 8)});	
			try {
				int z = 0;
				while (z < res.zeile.length && rs.next()) {
					res.getZeile(z).setContent(rs);
					res.token.setContent(((DtaResID) res.getZeile(z)).pKey.resourceid.toString());
					z++;
				}
				res.count.setContent(z);
			}
			finally {
				sql.close(rs);
			}
		}
		else if (format.equals("IQRE")) {
			qry = MessageFactory.newQryReq(MessageFactory.qryGangByIdReq, this);
			res = MessageFactory.newQryResp(MessageFactory.qryGangResp);
			qry.liesDich(b);
			setInvNumFormatter(((DtaResIDPKey)qry.sKey).manHH);
	
			DtaGang dg = new DtaGang();
			// With an empty resourceid, every walkway of every abistamm with status 2 of the
			// mandant/haushalt is listed. Otherwise only those with that resourceid are listed.
			if (((DtaResIDPKey)qry.sKey).resourceid.isContentEmpty()) {
				rs = sql.executeQuery("select " + dg.getSelectString("g") + " from abistamm a" +
						" left join gangliste g on a.mandant=g.mandant and a.haushalt=g.haushalt and a.abinummer=g.abinummer" +
						" where a.mandant=? and a.haushalt=? and a.status=2 and g.gangnr>? order by g.gangnr",
						new Object[]{((DtaResIDPKey)qry.sKey).manHH, B2Convert.fill(qry.token.toString().trim(), 3)});
			}
			else {
				rs = sql.executeQuery("select " + dg.getSelectString("g") + " from abistamm a" +
						" left join gangliste g on a.mandant=g.mandant and a.haushalt=g.haushalt and a.abinummer=g.abinummer" +
						" where a.mandant=? and a.haushalt=? and a.status=2 and g.resourceid=? and g.gangnr>? order by g.resourceid, g.gangnr",
						new Object[]{qry.sKey, B2Convert.fill(qry.token.toString().trim(), 3)});				
			}
			try {
				int z = 0;
				while (z < res.zeile.length && rs.next()) {
					res.getZeile(z).setContent(rs);
					res.token.setContent(((DtaGang) res.getZeile(z)).pKey.gangnr.toString());
					z++;
				}
				res.count.setContent(z);
			}
			finally {
				sql.close(rs);
			}
		}
		else {
			setReturnCode(98);
			return null;
		}
		return res;
	}

	private B2DataItem gangget(B2ByteBuffer b, String format) throws Exception {
		ResultSet rs;
		B3MessageGetRequest get;
		B3MessageGetResponse res;

		if (format.equals("IANZ")) {
			get = MessageFactory.newGetReq(MessageFactory.getGangReq, this);
			res = MessageFactory.newGetResp(MessageFactory.getGangResp);
			get.liesDich(b);
			setInvNumFormatter(((DtaGangPKey) get.pKey).abikey.manHH);
			
			rs = sql.executeQuery("select " + res.getSelectString() +
					"from gangliste where " +
					get.pKey.getWhereString(),
					new Object[]{get.pKey});
			try {
				if (rs.next()) {
					res.setContent(rs);
					// A second matching row sets return code 99, but the first row's content stays
					// in the response.
					if (rs.next()) {
						setReturnCode(99);
						setMessageText("Zugriff 'gangliste' nicht eindeutig.");
					}
				}
				else {
					setReturnCode(1);
					setMessageText("Inventur-Gang " + ((DtaGangPKey) get.pKey).gangnr.toString().trim() + " nicht vorhanden.");
				}
			}
			finally {
				sql.close(rs);
			}
		}
		else if (format.equals("INUM")) {
			get = MessageFactory.newGetReq(MessageFactory.getGangInvNumReq, this);
			res = MessageFactory.newGetResp(MessageFactory.getGangInvNumResp);
			get.liesDich(b);
			setInvNumFormatter(((DtaZaehlListePKey) get.pKey).gangkey.abikey.manHH);
			DtaGangPKey pKey = ((DtaZaehlListePKey) get.pKey).gangkey;
			DtaGangData dg = new DtaGangData();
			rs = sql.executeQuery("select " + dg.getSelectString() + "from gangliste where " + pKey.getWhereString(), new Object[]{pKey});
			try {
				if (rs.next())
					dg.setContent(rs);
				else {
					setReturnCode(1);
					setMessageText("Inventur-Gang " + pKey.gangnr.toString().trim() + " nicht vorhanden.");
					return res;
				}
			} finally {
				sql.close(rs);
			}
		
			DtaInvPKey pkInv = (DtaInvPKey) res.data;
			pkInv.manHH.copyFrom(pKey.abikey.manHH);
			pkInv.nummer.copyFrom(((DtaZaehlListePKey) get.pKey).nummer);
			// A template number throws before the try below, so this error leaves the method
			// instead of becoming return code 99.
			if (Methods.isInTemplateRange(pkInv.nummer.toString())) {
				throw new Exception("In einer Inventur k\u00f6nnen keine Vorlagen angelegt werden.");
			}
		
			String sInvNum;
			try {
				// Only a walkway with both bounds set draws from its own range. Otherwise the
				// firm-wide range is used.
				if (!dg.numvon.isContentEmpty() && !dg.numbis.isContentEmpty()) {
					// gangnummerkreis
					String rng[] = { dg.numvon.toString(), dg.numbis.toString() };
					sInvNum = Methods.createNewNumber(sql, pkInv, rng, false, false);
					// A generated number outside the walkway range returns code 99 with no number
					// set in the response.
					if (sInvNum.compareTo(rng[0].trim()) < 0 || sInvNum.compareTo(rng[1].trim()) > 0) {
						setReturnCode(99);
						setMessageText("Inventarnummer " + sInvNum + " liegt nicht im Nummernkreis (" + rng[0] + "-" + rng[1] + ") des Inventur-Gangs.");
						return res;
					}
				}
				else {
					// firmennummerkreis
					sInvNum = Methods.createNewNumber(sql, pkInv, null, false, true);
				}
				// inventarnummer
				((DtaInvPKey) res.data).nummer.fromExternalString(sInvNum);
			}
			catch (Exception e) {
				setReturnCode(99);
				setMessageText(e.getMessage());
			}
		}
		else if (format.equals("ICHK")) {
			get = MessageFactory.newGetReq(MessageFactory.getGangReq, this);
			res = MessageFactory.newGetResp(MessageFactory.getGangChkSumResp);
			get.liesDich(b);
			DtaGang dg = new DtaGang();
			dg.pKey.copyFrom(get.pKey);
			setInvNumFormatter(dg.pKey.abikey.manHH);
			try {
				((DtaGangChkSum)res.data).checkSum.fromExternalString(Methods.getKontrollZahl(sql, dg));
			} catch (Exception e) {
				setMessageText(e.getMessage());
				setReturnCode(1);
			}
		}
		else {
			setReturnCode(98);
			return null;
		}
		return res;
	}

	private B2DataItem gangput(B2ByteBuffer b, String format, String journal) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, SQLException {
		B3MessagePutRequest put = MessageFactory.newPutReq(MessageFactory.putGangReq, this);
		B3MessagePutResponse res = MessageFactory.newPutResp(MessageFactory.putGangResp);
		put.liesDich(b);
		((DtaGang) res.data).pKey.copyFrom(put.getPKeyZeile(0));
		((DtaGang) res.data).data.copyFrom(put.getDataZeile(0));
		DtaGangPKey pKey = (DtaGangPKey) put.getPKeyZeile(0);
		DtaGangData data = (DtaGangData) put.getDataZeile(0);

		setInvNumFormatter(((DtaGangPKey) put.getPKeyZeile(0)).abikey.manHH);

		// pruefe zulaessigkeit des nummernkreises
		if ((format.equals("IWRT") || format.equals("IUPD")) && !isValidNumKreis((DtaGang) res.data)) {
			setReturnCode(1);
			return res;
		}

		if (format.equals("IWRT")) {
			ResultSet rs = sql.executeQuery("select max(gangnr) from gangliste where " + pKey.abikey.getWhereString(),
					new Object[]{pKey.abikey});
			// maxnr stays null when the query returns no row; createNextKeyNr then receives null.
			String maxnr = null;
			try {
				if (rs.next()) maxnr = rs.getString(1);
			} finally {
				sql.close(rs);
			}
			// The new gangnr is the next three-character key after the highest existing one for
			// this abikey. It overwrites the key read from the request, which is then copied back
			// into the response.
			pKey.gangnr.setContent(Methods.createNextKeyNr(maxnr, 3));
			sql.executeUpdate("insert into gangliste " + put.getInsertString(), new Object[]{put});
			setMessageText("Inventur-Gang " + pKey.abikey.abinummer.toString().trim() + "/" + pKey.gangnr.toString().trim() + " angelegt.");
			journalWorker.add("GANGPUT", format, pKey.getMandant(), pKey.getBucKr(), journal, 
					pKey, null, data, 0, getMessageText());
			((DtaGang) res.data).pKey.copyFrom(pKey);
			((DtaGang) res.data).data.copyFrom(data);
			// Raising the cache version makes the GangCache of this mandant stale.
			incCacheVersion(pKey.getMandant(), GANGLISTE_CACHENAME, true);
		}
		else if (format.equals("IUPD")) {
			// The old data is read before the update so the journal gets both old and new values.
			B3AbstractDataGroupItem oldData = get("gangliste", pKey, data.getClass());
			if (sql.executeUpdate("update gangliste set " + data.getUpdateString() +
					" where " + pKey.getWhereString(),
					new Object[]{data, pKey}) > 0) {
				setMessageText("Inventur-Gang " + pKey.abikey.abinummer.toString().trim() + "/" + pKey.gangnr.toString().trim() + " ge\u00e4ndert.");
				journalWorker.add("GANGPUT", format, pKey.getMandant(), pKey.getBucKr(), journal, 
						pKey, oldData, data, 0, getMessageText());
				incCacheVersion(pKey.getMandant(), GANGLISTE_CACHENAME, true);
			}
			else {
				setMessageText("Inventur-Gang " + pKey.abikey.abinummer.toString().trim() + "/" + pKey.gangnr.toString().trim() + " nicht vorhanden.");
				// An update that changed no row means the key does not exist; return code 96.
				setReturnCode(96);
			}
		}
		else if (format.equals("IDEL")) {
			// raumliste rows are deleted before the gangliste row they belong to, and both caches
			// are bumped afterwards.
			sql.executeUpdate("delete from raumliste where " + pKey.getWhereString(), new Object[]{pKey});
			sql.executeUpdate("delete from gangliste where " + pKey.getWhereString(), new Object[]{pKey});
			setMessageText("Inventur-Gang " + pKey.abikey.abinummer.toString().trim() + "/" + pKey.gangnr.toString().trim() + " gel\u00f6scht.");
			journalWorker.add("GANGPUT", format, pKey.getMandant(), pKey.getBucKr(), journal, 
					pKey, data, null, 0, getMessageText());
			incCacheVersion(pKey.getMandant(), RAUMLISTE_CACHENAME, true);
			incCacheVersion(pKey.getMandant(), GANGLISTE_CACHENAME, true);
		}
		else if (format.equals("IDEZ")) {
			// IDEZ removes count entries that had no target quantity, and resets the counted
			// fields of the remaining ones to empty values with istmenge 0. It then clears the
			// inventartmp and inventarfototmp rows of this walkway.
			sql.executeUpdate("delete from zaehlliste where " 
					+ pKey.getWhereString() +" and sollmenge=0", new Object[]{pKey});
			sql.executeUpdate("update zaehlliste set istgebaeude=?, istetage=?, istraum=?, istmenge="
					+"0, userid=?, zeitstempel=?, bemerkung1=?, bemerkung2=? where " +
					pKey.getWhereString(), new Object[]{"","","","","","","",pKey});		
			sql.executeUpdate("delete from inventartmp where " + pKey.getWhereString(), new Object[]{pKey});
			sql.executeUpdate("delete from inventarfototmp where " + pKey.getWhereString(), new Object[]{pKey});
			setMessageText("Z\u00e4hlergebnisse zu Inventur-Gang " + pKey.abikey.abinummer.toString().trim() + "/" + pKey.gangnr.toString().trim() + " \u00fcbertragen.");
			journalWorker.add("GANGPUT", format, pKey.getMandant(), pKey.getBucKr(), journal, 
					0, getMessageText());
			incCacheVersion(pKey.getMandant(), ZAEHLLISTE_CACHENAME, true);
		}
		else {
			setReturnCode(98);
		}
		return res;
	}
	
	private boolean isValidNumKreis(DtaGang dg) throws SQLException {

		// If either bound is empty, the firm-wide range is used, which is always allowed.
		if (dg.data.numvon.isContentEmpty() || dg.data.numbis.isContentEmpty())
			return true; // firmennummernkreis

		// pruefe schnittmenge mit anderen gaengen
		ResultSet rs;
		DtaGangPKey pkeyTmp = new DtaGangPKey();

		// ein unveraenderter nummernkreis des ganges ist zulaessig
		rs = sql.executeQuery("select " + dg.data.getSelectString() + " from gangliste where "
				+ dg.pKey.getWhereString(), new Object[]{dg.pKey});
		try {
			if (rs.next()) {
				DtaGangData dataOld = new DtaGangData();
				dataOld.setContent(rs);
				if (dg.data.numvon.isContentEqual(dataOld.numvon) && dg.data.numbis.isContentEqual(dataOld.numbis))
					return true;
			}
		}
		finally {
			sql.close(rs);
		}

		// gaenge, deren nummernkreis sich mit diesem ueberschneidet
		rs = sql.executeQuery("select " + pkeyTmp.getSelectString()
				+ " from gangliste where mandant=?"
				+ " and not (haushalt=? and abinummer=? and gangnr=?)"
				+ " and (?>=numvon and ?<=numbis)", new Object[]{dg.pKey, dg.data.numbis, dg.data.numvon}
		);
		try {
			while (rs.next()) {
				pkeyTmp.setContent(rs);
				int status;

				// falls der nummernkreis eines abgeschlossenen ganges liegt,
				// ist das egal
				ResultSet rs1 = sql.executeQuery("select status from abistamm where " + pkeyTmp.abikey.getWhereString(), new Object[]{pkeyTmp.abikey});
				try {
					// An overlapping walkway with no abistamm row counts as status 4, so it is
					// ignored like a closed one; only status below 4 blocks the range.
					if (rs1.next()) status = rs1.getInt(1);
					else status = 4;
				} finally {
					sql.close(rs1);
				}
				if (status < 4) {
					// Both bound fields get attribute 'X' before false is returned.
					dg.data.numvon.setFAttribut('X');
					dg.data.numbis.setFAttribut('X');
					setMessageText("Der Nummernkreis wird bereits in Gang " +
							pkeyTmp.abikey.manHH.mandant.toString().trim() + "/" + 
							pkeyTmp.abikey.manHH.haushalt.toString().trim() + "/" +
							pkeyTmp.abikey.abinummer.toString() + "/" +
							pkeyTmp.gangnr.toString() + " verwendet.");
					return false;
				}
			}
		}
		finally {
			sql.close(rs);
		}

		// pruefe ob der nummernkreis eingaben enthaelt
		rs = sql.executeQuery("select count(*) from inventar" +
				" where mandant=? and nummer>=? and nummer<=?",
				new Object[]{dg.pKey.abikey.manHH.mandant, dg.data.numvon.toString(), dg.data.numbis.toString()});
		int anz = 0;
		try {
			if (rs.next())
				anz = rs.getInt(1);
		}
		finally {
			sql.close(rs);
		}
		if (anz > 0) {
			dg.data.numvon.setFAttribut('X');
			dg.data.numbis.setFAttribut('X');			
			if (anz == 1)
				setMessageText("Der Nummernkreis enth\u00e4lt bereits " + anz + " Inventargut.");
			else
				setMessageText("Der Nummernkreis enth\u00e4lt bereits " + anz + " Inventarg\u00fcter.");
			return false;
		}

		return true;
	}
}
