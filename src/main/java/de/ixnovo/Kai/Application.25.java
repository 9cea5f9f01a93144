package de.ixnovo.Kai;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B3AbstractDataGroupItem;
import de.ixnovo.Kai.cache.AnlTableauCache;
import de.ixnovo.Kai.cache.AnlTableauFieldCache;
import de.ixnovo.Kai.data.DtaAnlTab;
import de.ixnovo.Kai.data.DtaAnlTabData;
import de.ixnovo.Kai.data.DtaAnlTabField;
import de.ixnovo.Kai.data.DtaAnlTabFieldData;
import de.ixnovo.Kai.data.DtaAnlTabFieldPKey;
import de.ixnovo.Kai.data.DtaAnlTabPKey;
import de.ixnovo.Kai.data.DtaCountData;
import de.ixnovo.Kai.data.DtaMandantPKey;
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
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

/**
 * Server handlers for Anlagen-Tableaus (anltab) and their fields (anltabfields). The block ID
 * chooses the operation. Unknown IDs give return code 98, validation and conflict errors 99, a
 * failed update 96, and a missing row on read 1.
 */
public class Application extends AbstractApplication implements B3MessageListener {

	/**
	 * Token Namen für Cache
	 */
	public final static String ANLTAB_CACHENAME = AnlTableauCache.class.getSimpleName();
	/**
	 * The simple class names serve as cache tokens for incCacheVersion. Every successful write
	 * increases the version of the matching cache.
	 */
	public final static String ANLTABFIELDS_CACHENAME = AnlTableauFieldCache.class.getSimpleName();
	
	/**
	 * SQL-Klasse
	 */
	private AbstractSql sql;
			
	/**
	 * Prozess zum Schreiben in das Journal
	 */
	private JournalWorker journalWorker;

	/**
	 * Pages through the tableaus of a mandant, or counts them with CNT.
	 */
	private B2DataItem atbqry(B2ByteBuffer in, String blockIDStr) throws SQLException {
		B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryAnlTabReq,this);
		B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryAnlTabResp);
		ResultSet rs;

		req.liesDich(in);
		DtaMandantPKey mandantKey = (DtaMandantPKey)req.sKey;

		if (blockIDStr.equals("IQRY") || blockIDStr.equals("IQRX") || blockIDStr.equals("IQRE")) {
			if (blockIDStr.equals("IQRX") || (blockIDStr.equals("IQRE"))) {
				String where = Methods.getBucKrWhere("", mandantKey.haushalt.toString(), true, blockIDStr.equals("IQRE"));
				// IQRX and IQRE select by mandant and the clause from getBucKrWhere instead of an
				// exact haushalt. They differ only in the last argument passed to it. The token is
				// padded to 8 characters to match the stored tabname.
				rs = sql.executeQuery("select "+sql.getSelectPrefix(resp.zeile.length)+resp.getSelectString()+" from anltab where mandant=? "+where+" and tabname>? "+sql.getSelectSuffix("mandant, tabname", resp.zeile.length), mandantKey.mandant.toString(), B2Convert.fill(req.token.toString().trim(), 8));				
			} else {
				rs = sql.executeQuery("select "+sql.getSelectPrefix(resp.zeile.length)+resp.getSelectString()+"from anltab where mandant=? and haushalt=? and tabname>? "+sql.getSelectSuffix("mandant, haushalt, tabname", resp.zeile.length), mandantKey, B2Convert.fill(req.token.toString().trim(), 8));				
			}
			try {
				int i = 0;
				for(;i<resp.zeile.length;i++) {
					if (!rs.next()) {
						break;
					}
					resp.getZeile(i).setContent(rs);
					// The token always holds the last table name delivered. Because the query uses
					// tabname>?, the next request continues after it.
					resp.token.setContent(((DtaAnlTab)resp.getZeile(i)).pKey.tabname.toString());
				}
				// Count is the number of rows filled. It is below the page size when the result
				// set ran out early.
				resp.count.setContent(i);
			} finally {
				sql.close(rs);
			}
			return resp;
		} else if (blockIDStr.equals("CNT")) {
			B3MessageQryResponse cnt = MessageFactory.newQryResp(MessageFactory.qryCountResp);
			// A count response always carries exactly one row, the count itself.
			cnt.count.setContent(1);
			rs = sql.executeQuery("select count(*) from anltab where mandant=? and haushalt=?", mandantKey);			
			int count = 0;
			try {
				if (rs.next()) {
					count = rs.getInt(1);
				}
			} finally {
				sql.close(rs);
			}
			((DtaCountData)cnt.getZeile(0)).count.setContent(count);
			return cnt;
    } else {
			setReturnCode(98);
			return resp;
		}
	}

	/**
	 * Reads a single tableau by its full key. Only IANZ is supported.
	 */
	private B2DataItem atbget(B2ByteBuffer in, String blockIDStr) throws SQLException {
		B3MessageGetRequest req = MessageFactory.newGetReq(MessageFactory.getAnlTabReq,this);
		B3AbstractDataGroupItem resp = MessageFactory.newGetResp(MessageFactory.getAnlTabResp);

		ResultSet rs;
		req.liesDich(in);

		if (blockIDStr.equals("IANZ")) {
			rs = sql.executeQuery("select "+resp.getSelectString()+"from anltab where mandant=? and haushalt=? and tabname=?", (DtaAnlTabPKey)req.pKey);
			try {
				if (rs.next()) {
					resp.setContent(rs);

					// A second matching row makes the read ambiguous. The response keeps the first
					// row but gets code 99.
					if (rs.next()) {
						setReturnCode(99);
						setMessageText("Zugriff 'anltab' nicht eindeutig.");
					}
				} else {
					setReturnCode(1);
					setMessageText("Tableau "+((DtaAnlTabPKey)req.pKey).tabname.toString().trim()+" nicht vorhanden.");
				}
			} finally {
				sql.close(rs);
			}
		}else {
			setReturnCode(98);
		}
		return resp;
	}

	/**
	 * Creates, changes or deletes a tableau, writes the journal and increases the cache version.
	 */
	private B2DataItem atbput(B2ByteBuffer in, String blockIDStr, String authName) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, SQLException {
		B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putAnlTabReq,this);
		B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putAnlTabResp);

		req.liesDich(in);
		DtaAnlTabPKey pKey = (DtaAnlTabPKey)req.getPKeyZeile(0);
		DtaAnlTabData data = (DtaAnlTabData)req.getDataZeile(0);
		DtaAnlTabData dataResp = (DtaAnlTabData)resp.data;
		dataResp.copyFrom(data);

		// Inhaltschecks
		if (blockIDStr.equals("IWRT") || blockIDStr.equals("IUPD")) {
			if (pKey.tabname.isContentEmpty()) {
				setReturnCode(99);
				pKey.tabname.setFAttribut('X');
				setMessageText("Tableau-Name erforderlich.");
				return resp;
			}
			if (data.bezeichnung.isContentEmpty()) {
				setReturnCode(99);
				dataResp.bezeichnung.setFAttribut('X');
				setMessageText("Bezeichnung erforderlich.");
				return resp;
			}
			if (data.applid.isContentEmpty()) {
				setReturnCode(99);
				dataResp.applid.setFAttribut('X');
				setMessageText("Appl.-ID erforderlich.");
				return resp;
			}
			if (data.applmode.isContentEmpty()) {
				setReturnCode(99);
				dataResp.applmode.setFAttribut('X');
				setMessageText("Tableau-Art erforderlich.");
				return resp;
			}
		}
		if (blockIDStr.equals("IDEL")) {
			String where = Methods.getBucKrWhere("", pKey.manHH.haushalt.toString(), false, true, "buckr");
			int count = 0;
			// A tableau cannot be deleted while any Buchungskreis still uses it as export or
			// dialog tableau.
			ResultSet rs = sql.executeQuery("select count(*) from buchungskreise where mandant=? "+where+" and (exporttab=? or dialogtab=?)", pKey.manHH.mandant, pKey.tabname, pKey.tabname);
			try {
				if (rs.next()) {
					count = rs.getInt(1);
				}
			} finally {
				sql.close(rs);
			}
			if (count > 0) {
				setReturnCode(99);
				setMessageText("Das Tableau "+pKey.tabname.toString().trim()+" wird noch in "+count+" Buchungskreisen verwendet.");
				return resp;
			}
		}

		// Ausführung
		if (blockIDStr.equals("IWRT")) {
			String where = Methods.getBucKrWhere("", pKey.manHH.haushalt.toString(), true, true);
			int count = 0;
			// The existence check uses the getBucKrWhere clause rather than the exact haushalt, so
			// a name taken there is rejected too.
			ResultSet rs = sql.executeQuery("select count(*) from anltab where mandant=? "+where+" and tabname=? ", pKey.manHH.mandant.toString(), pKey.tabname.toString());
			try {
				if (rs.next()) {
					count = rs.getInt(1);
				}
			} finally {
				sql.close(rs);
			}

			if (count > 0) {
				setReturnCode(99);
				setMessageText("Tableau "+pKey.tabname.toString().trim()+" existiert bereits.");
				return resp;
			}
			sql.executeUpdate("insert into anltab "+req.getInsertString(), req);
			setMessageText("Tableau "+pKey.tabname.toString().trim()+" angelegt.");
			// An insert is journaled with no before image. A delete passes the request data as
			// before image and no after image.
			journalWorker.add("ATBPUT", blockIDStr, pKey.getMandant(), pKey.getBucKr(), authName, pKey, null, data, 0, getMessageText());
			incCacheVersion(pKey.getMandant(), ANLTAB_CACHENAME, true);
		} else if (blockIDStr.equals("IUPD")) {
			// The old row is read before the update so the journal gets before and after images.
			B3AbstractDataGroupItem row = get("anltab", pKey, data.getClass());
			int count = sql.executeUpdate("update anltab set "+data.getUpdateString()+" where "+pKey.getWhereString(), data, pKey);
			// When no row is updated, the key does not exist and code 96 is returned without a
			// journal entry or cache change.
			if (count > 0) {
				setMessageText("Tableau "+pKey.tabname.toString().trim()+" geändert.");
				journalWorker.add("ATBPUT", blockIDStr, pKey.getMandant(), pKey.getBucKr(), authName, pKey, row, data, 0, getMessageText());
				incCacheVersion(pKey.getMandant(), ANLTAB_CACHENAME, true);
			} else {
				setMessageText("Tableau "+pKey.tabname.toString().trim()+" nicht vorhanden.");
				setReturnCode(96);
			}
		} else if (blockIDStr.equals("IDEL")) {
			sql.executeUpdate("delete from anltab where "+pKey.getWhereString(), pKey);
			setMessageText("Tableau "+pKey.tabname.toString().trim()+" gelöscht.");
			journalWorker.add("ATBPUT", blockIDStr, pKey.getMandant(), pKey.getBucKr(), authName, pKey, data, null, 0, getMessageText());
			// The fields are read before they are deleted, so that each removed field can get its
			// own journal entry with its former data.
			List<DtaAnlTabField> anlTabFieldsListVorher = query("anltabfields", pKey.manHH, DtaAnlTabField.class, new B2DataElementItem[] { pKey.tabname },
					new BuckreisEnum[] { BuckreisEnum.BUKREISKINDER });
			sql.executeUpdate("delete from anltabfields where mandant=? and haushalt=? and tabname=? ", pKey);
			for (DtaAnlTabField row: anlTabFieldsListVorher) {
				journalWorker.add("ATFPUT", blockIDStr, row.pKey.getMandant(), row.pKey.getBucKr(), authName, row.pKey, row.data, null, 0, "Tableau-Feld "+row.pKey.fieldName.toString().trim()+" gelöscht.");								
			}
			incCacheVersion(pKey.getMandant(), ANLTAB_CACHENAME, true);
			// Deleting a tableau also deletes its fields, so both cache versions are increased.
			incCacheVersion(pKey.getMandant(), ANLTABFIELDS_CACHENAME, true);
		}
		else {
			setReturnCode(98);
		}
		
		return resp;
	}

	/**
	 * Pages through the fields of one tableau, or counts them with CNT.
	 */
	private B2DataItem atfqry(B2ByteBuffer in, String blockIDStr) throws SQLException {
		B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryAnlTabFieldsReq,this);
		B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryAnlTabFieldsResp);
		ResultSet rs;

		req.liesDich(in);
		DtaAnlTabPKey key = (DtaAnlTabPKey)req.sKey;
		// The token is the paging cursor: characters 0-7 hold the table name and 8-12 the field
		// name, so it must be at least 13 characters long. The response token is rebuilt the same
		// way from the last row returned.
		String tabName = req.token.toString().substring(0, 8);
		String fieldName = req.token.toString().substring(8, 13);
		
		if (blockIDStr.equals("IQRY") || blockIDStr.equals("IQRX")) {
			if (blockIDStr.equals("IQRX")) {
				String where = Methods.getBucKrWhere("", ((DtaAnlTabPKey)req.sKey).manHH.haushalt.toString(), true, false);
				rs = sql.executeQuery("select "+sql.getSelectPrefix(resp.zeile.length)+resp.getSelectString()+" from anltabfields where mandant=? "+where+" and tabname=? and fieldname>? "+sql.getSelectSuffix("mandant, tabname, fieldname", resp.zeile.length), key.manHH.mandant, key.tabname, fieldName);				
			} else if (blockIDStr.equals("IQRY")) {
				rs = sql.executeQuery("select "+sql.getSelectPrefix(resp.zeile.length)+resp.getSelectString()+"from anltabfields where mandant=? and haushalt=? and tabname=? and fieldname>? "+sql.getSelectSuffix("mandant, haushalt, tabname, fieldname", resp.zeile.length), key, fieldName);				
			} else {
				rs = sql.executeQuery("select "+sql.getSelectPrefix(resp.zeile.length)+resp.getSelectString()+"from anltabfields where mandant=? and haushalt=? and (fieldname>? or (fieldname=? and tabname>?))"+sql.getSelectSuffix("mandant, haushalt, tabname, fieldname", resp.zeile.length), key.manHH, fieldName, fieldName, tabName);
			}
			int i = 0;
			try {
				for(;i<resp.zeile.length;i++) {
					if (!rs.next()) {
						break;
					}
					resp.getZeile(i).setContent(rs);
					resp.token.setContent(((DtaAnlTabField)resp.getZeile(i)).pKey.tabKey.tabname.toString()+((DtaAnlTabField)resp.getZeile(i)).pKey.fieldName.toString());
				}
				resp.count.setContent(i);
			} finally {
				sql.close(rs);
			}
			return resp;
		} else if (blockIDStr.equals("CNT")) {
			B3MessageQryResponse cnt = MessageFactory.newQryResp(MessageFactory.qryCountResp);
			cnt.count.setContent(1);
			rs = sql.executeQuery("select count(*) from anltabfields where mandant=? and haushalt=? and tabname=? ", key);
			int count = 0;
			try {
				if (rs.next()) {
					count = rs.getInt(1);
				}
			} finally {
				sql.close(rs);
			}
			((DtaCountData)cnt.getZeile(0)).count.setContent(count);
			return cnt;
		} else {
			setReturnCode(98);
			return resp;
		}
	}

	private B2DataItem atfget(B2ByteBuffer in, String blockIDStr) throws SQLException {
		B3MessageGetRequest req = MessageFactory.newGetReq(MessageFactory.getAnlTabFieldsReq,this);
		B3AbstractDataGroupItem resp = MessageFactory.newGetResp(MessageFactory.getAnlTabFieldsResp);

		ResultSet rs;
		req.liesDich(in);

		if (blockIDStr.equals("IANZ")) {
			rs = sql.executeQuery("select "+resp.getSelectString()+"from anltabfields where "+req.pKey.getWhereString(), (DtaAnlTabFieldPKey)req.pKey);
			try {
				if (rs.next()) {
					resp.setContent(rs);

					if (rs.next()) {
						setReturnCode(99);
						setMessageText("Zugriff 'anltabfields' nicht eindeutig.");
					}
				} else {
					setReturnCode(1);
					setMessageText("Feld "+((DtaAnlTabFieldPKey)req.pKey).fieldName.toString().trim()+" nicht vorhanden.");
				}
			} finally {
				sql.close(rs);
			}
		}else {
			setReturnCode(98);
		}
		return resp;
	}

	/**
	 * Creates, changes or deletes a single tableau field. Deleting a field leaves its tableau
	 * untouched.
	 */
	private B2DataItem atfput(B2ByteBuffer in, String blockIDStr, String authName) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, SQLException {
		B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putAnlTabFieldsReq,this);
		B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putAnlTabFieldsResp);

		req.liesDich(in);
		DtaAnlTabFieldPKey pKey = (DtaAnlTabFieldPKey)req.getPKeyZeile(0);
		DtaAnlTabFieldData data = (DtaAnlTabFieldData)req.getDataZeile(0);
		((DtaAnlTabField)resp.data).pKey.copyFrom(pKey);
		((DtaAnlTabField)resp.data).data.copyFrom(data);

		if (blockIDStr.equals("IWRT")) {
			String where = Methods.getBucKrWhere("", pKey.tabKey.manHH.haushalt.toString(), true, true);
			// Feldnamen hochzählen
			if (pKey.fieldName.isContentEmpty()) {
				ResultSet rs = sql.executeQuery("select applmode from anltab where "+pKey.tabKey.getWhereString(), pKey.tabKey);
				String applMode;
				try {
					if (rs.next()) {
						applMode = rs.getString(1);
						if (applMode != null) {
							// Tableaus with mode "Import" number their fields with prefix X, all
							// other modes with Z.
							if (applMode.trim().equals("Import")) {
								applMode = "X";
							} else {
								applMode = "Z";
							}
						} else {
							applMode = null;
						}
					} else {
						setReturnCode(99);
						setMessageText("Anlagen-Tableau "+pKey.tabKey.tabname.toString().trim()+" nicht gefunden.");
						return resp;
					}
				} finally {
					sql.close(rs);
				}
				// When no field name is given, a new one is generated as the mode prefix plus a
				// four-digit counter. Counting starts at 1 and stops at the first name that is not
				// the expected next number, so rows Z0001, Z0002, Z0004 give Z0003. Above 9999 the
				// format yields five digits.
				NumberFormat nf = new DecimalFormat("0000");
				rs = sql.executeQuery("select fieldname from anltabfields where mandant=? "+where+" and tabname=? and fieldname like ?", pKey.tabKey.manHH.mandant.toString(), pKey.tabKey.tabname.toString(), applMode+"%");
				int i = 1;
				try {
					while (rs.next()) {
						String tmp = rs.getString(1);
						if (tmp != null && !tmp.equals(applMode+nf.format(i))) {
							break;
						}
						i++;
					}
				} finally {
					sql.close(rs);
				}
				// The generated name is written into the key before the insert and copied into the
				// response, so the caller learns which name was assigned.
				pKey.fieldName.setContent(applMode+nf.format(i));
				((DtaAnlTabField)resp.data).pKey.fieldName.copyFrom(pKey.fieldName);
			}
			// Feldnamen auf doppelte prüfen
			int count = 0;
			ResultSet rs = sql.executeQuery("select count(*) from anltabfields where mandant=? "+where+" and tabname=? and fieldname=?", pKey.tabKey.manHH.mandant.toString(), pKey.tabKey.tabname.toString(), pKey.fieldName.toString());
			try {
				if (rs.next()) {
					count = rs.getInt(1);
				} else {
					count = 0;
				}
			} finally {
				sql.close(rs);
			}
			if (count > 0) {
				setReturnCode(99);
				setMessageText("Tableau-Feld "+pKey.fieldName.toString().trim()+" existiert bereits.");
				return resp;
			}
			sql.executeUpdate("insert into anltabfields "+req.getInsertString(), req);
			setMessageText("Tableau-Feld "+pKey.fieldName.toString().trim()+" angelegt.");
			journalWorker.add("ATFPUT", blockIDStr, pKey.getMandant(), pKey.getBucKr(), authName, pKey, null, data, 0, getMessageText());
			((DtaAnlTabField)resp.data).pKey.copyFrom(pKey);
			((DtaAnlTabField)resp.data).data.copyFrom(data);
			incCacheVersion(pKey.getMandant(), ANLTABFIELDS_CACHENAME, true);
		} else if (blockIDStr.equals("IUPD")) {
			// The old row is read before the update so the journal can record the previous state.
			B3AbstractDataGroupItem row = get("anltabfields", pKey, data.getClass());
			int count = sql.executeUpdate("update anltabfields set "+data.getUpdateString()+" where "+pKey.getWhereString(), data, pKey);
			if (count > 0) {
				setMessageText("Tableau-Feld "+pKey.fieldName.toString().trim()+" geändert.");
				journalWorker.add("ATFPUT", blockIDStr, pKey.getMandant(), pKey.getBucKr(), authName, pKey, row, data, 0, getMessageText());
				incCacheVersion(pKey.getMandant(), ANLTABFIELDS_CACHENAME, true);
			} else {
				setMessageText("Tableau-Feld "+pKey.fieldName.toString().trim()+" nicht vorhanden.");
				setReturnCode(96);
			}
		} else if (blockIDStr.equals("IDEL")) {
			sql.executeUpdate("delete from anltabfields where "+pKey.getWhereString(), pKey);
			setMessageText("Tableau-Feld "+pKey.fieldName.toString().trim()+" gelöscht.");
			journalWorker.add("ATFPUT", blockIDStr, pKey.getMandant(), pKey.getBucKr(), authName, pKey, data, null, 0, getMessageText());
			incCacheVersion(pKey.getMandant(), ANLTABFIELDS_CACHENAME, true);
		}
		else {
			setReturnCode(98);
		}
		return resp;
	}

}
