package de.ixnovo.Kai;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B3AbstractDataGroupItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.cache.TabellenCache;
import de.ixnovo.Kai.data.DtaCountData;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaFreeItemPKey;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaPerm;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.Kai.data.DtaTabellenPKey;
import de.ixnovo.Kai.data.DtaUTypePKey;
import de.ixnovo.Kai.data.DtaUser;
import de.ixnovo.Kai.shared.exception.LizenzException;
import de.ixnovo.Kai.utils.TableKeyKonverterInfo;
import de.ixnovo.halloServer.AbstractApplication;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageListener;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class Application extends AbstractApplication implements B3MessageListener {
	/**
	 * Cache name used when bumping the cache version after tabellen changes.
	 */
	public static final String TABELLEN_CACHENAME = TabellenCache.class.getSimpleName();

	private AbstractSql sql;

	private ThreadLocal<Map<String, TreeMap<String, DtaPerm>>> permCacheThreadLocal =
			new ThreadLocal<Map<String, TreeMap<String, DtaPerm>>>();

	/**
	 * Returns the keys up to, but not including, the first empty one from key2 on. key1 is always
	 * included even when empty, and keys after a gap are ignored.
	 */
	private B2DataElementItem[] getSearchKeyArray(B2DataElementKeyItem key1, B2DataElementKeyItem key2,
	                                              B2DataElementKeyItem key3, B2DataElementKeyItem key4, B2DataElementKeyItem key5,
	                                              B2DataElementKeyItem key6) {
		if (key2.isContentEmpty()) {
			return new B2DataElementItem[]{key1};
		} else if (key3.isContentEmpty())
			return new B2DataElementItem[]{key1, key2};
		else if (key4.isContentEmpty())
			return new B2DataElementItem[]{key1, key2, key3};
		else if (key5.isContentEmpty())
			return new B2DataElementItem[]{key1, key2, key3, key4};
		else if (key6.isContentEmpty())
			return new B2DataElementItem[]{key1, key2, key3, key4, key5};
		else
			return new B2DataElementItem[]{key1, key2, key3, key4, key5, key6};

	}

	/**
	 * Ermittelt den tatsächlich benutzen Tabellenwert key für die Tabelle, die durch tableRecord beschieben ist
	 * Z.b. SACha, Stelle, Kontoart (TabellenRecord wäre h_konctoart bei Eingabe k_sachkonto)
	 */
	private DtaTabellenPKey getValidTableKeyValue(AbstractSql sql, TableKeyKonverterInfo tableRecord,
	                                              DtaTabellenPKey key, boolean mitBlanks)
			throws IllegalAccessException, InstantiationException, NoSuchMethodException,
			InvocationTargetException, SQLException {
		// An invalid key falls back along the getBeforeKey chain. The end of the chain returns key
		// unchanged.
		if (!tableRecord.isKeyValid(key)) {
			if (tableRecord.getBeforeKey() == null) {
				return key;
			} else {
				return getValidTableKeyValue(sql, (TableKeyKonverterInfo) Const.TABELLE_KEY1_NAMES.get(tableRecord.getBeforeKey()),
						key, mitBlanks);
			}
		} else {
			// Converted values are written into this clone, not into key.
			DtaTabellenPKey result = (DtaTabellenPKey) key.clone();
			B3DataGroupItem group = (B3DataGroupItem) tableRecord.getDestinationClass().getDeclaredConstructor().newInstance();
			// Converter rules map field names in key to field names in the destination record.
			// Values go in here and come back out after the select.
			for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>) tableRecord.getConverterRules().entrySet()) {
				B2DataElementItem item1, item2;
				item1 = key.deepSearchItemByName(entry.getKey());
				item2 = group.deepSearchItemByName(entry.getValue());
				item2.copyFrom(item1);
			}

			B3AbstractDataGroupItem where = (B3DataGroupItem) group.clone();
			// mandant and haushalt are left out of the generated where: mandant is bound
			// explicitly and haushalt is covered by bucKrWhere.
			Methods.deRegister(where, "mandant");
			Methods.deRegister(where, "haushalt");

			//SELECT mit Vätern ausführen
			String bucKrWhere = Methods.getBucKrWhere("", key.manHH.haushalt.toString(), tableRecord.isMitVaeter(), mitBlanks);
			String addWhere = where.getWhereString().toString();
			if (addWhere.trim().length() > 0)
				bucKrWhere += " and " + addWhere;
			ResultSet rs = sql.executeQuery("select " + group.getSelectString() +
					" from " + tableRecord.getSqlTableName() + " where mandant=? " +
					bucKrWhere + sql.getSelectSuffix("mandant, haushalt", -1),
					new Object[]{key.manHH.mandant.toString(), where});
			try {
				// Each row overwrites group, so only the last row fetched reaches the result.
				while (rs.next()) {
					group.setContent(rs);
				}
			} finally {
				sql.close(rs);
			}

			for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>) tableRecord.getConverterRules().entrySet()) {
				B2DataElementItem item1, item2;
				item1 = group.deepSearchItemByName(entry.getValue());
				item2 = result.deepSearchItemByName(entry.getKey());
				item2.copyFrom(item1);
			}
			return result;
		}
	}

	private void deleteTabellenDaten(DtaMandantPKey pKey, String key1, String key2, String key3,
	                                 String key4, String key5, String key6) {
		StringBuffer where = new StringBuffer();
		List<Object> params = new ArrayList<Object>();
		where.append("mandant=? ");
		params.add(pKey.mandant);
		where.append(Methods.getBucKrWhere("", pKey.haushalt.getContent(), false, true));
		where.append("and key1=? ");
		// key1 is always part of the condition, even when blank. Each key is padded to 50
		// characters with blanks before binding.
		params.add(B2Convert.fill(key1, 50, ' '));

		// Unlike getSearchKeyArray, a later key is still used after a blank one.
		if (key2 != null && B2Convert.withoutTrailingBlanks(key2).length() > 0) {
			params.add(B2Convert.fill(key2, 50, ' '));
			where.append("and key2=? ");
		}
		if (key3 != null && B2Convert.withoutTrailingBlanks(key3).length() > 0) {
			params.add(B2Convert.fill(key3, 50, ' '));
			where.append("and key3=? ");
		}
		if (key4 != null && B2Convert.withoutTrailingBlanks(key4).length() > 0) {
			params.add(B2Convert.fill(key4, 50, ' '));
			where.append("and key4=? ");
		}
		if (key5 != null && B2Convert.withoutTrailingBlanks(key5).length() > 0) {
			params.add(B2Convert.fill(key5, 50, ' '));
			where.append("and key5=? ");
		}
		if (key6 != null && B2Convert.withoutTrailingBlanks(key6).length() > 0) {
			params.add(B2Convert.fill(key6, 50, ' '));
			where.append("and key6=? ");
		}
		sql.executeUpdate("delete from tabellen where " + where, new Object[]{params.toArray()});

		// Raising the cache version makes TabellenCache readers notice the deleted rows.
		incCacheVersion(pKey.getMandant(), TABELLEN_CACHENAME, true);
	}

	private TreeMap<String, DtaPerm> getPermissionMap(String mandant, String userId) {
		DtaUser requestUser = getPermUser(mandant, userId);
		if (requestUser != null)
			return getPermissionMap(requestUser);
		else
			return null;
	}

	private TreeMap<String, DtaPerm> getPermissionMap(DtaUser requestUser) {
		try {
			// Permissions are cached per thread, keyed by mandant plus userid. Once loaded, the
			// same tree is returned to this thread without another query.
			Map<String, TreeMap<String, DtaPerm>> map = permCacheThreadLocal.get();
			if (map == null) {
				map = new HashMap<String, TreeMap<String, DtaPerm>>();
				permCacheThreadLocal.set(map);
			}
			TreeMap<String, DtaPerm> permTree = map.get(requestUser.pKey.mandant.getContent() + requestUser.pKey.userid.getContent());
			if (permTree == null) {
				permTree = new TreeMap<String, DtaPerm>();
				// The tree is put into the map before it is filled.
				map.put(requestUser.pKey.mandant.getContent() + requestUser.pKey.userid.getContent(), permTree);

				DtaPerm sqlRec = new DtaPerm();
				String mandant = requestUser.pKey.mandant.toString().trim();
				String userid = requestUser.pKey.userid.toString().trim();
				ResultSet rs;
				// With an empty mandant, the user's permissions for every mandant are loaded.
				if (requestUser.pKey.mandant.isContentEmpty()) {
					rs = sql.executeQuery("select " + sqlRec.getSelectString() +
							" from permissions where userid=?" +
							" order by mandant, buckr",
							new Object[]{userid});
				} else {
					rs = sql.executeQuery("select " + sqlRec.getSelectString() +
							" from permissions where " + requestUser.pKey.getWhereString() +
							" order by mandant, buckr",
							new Object[]{mandant, userid});
				}
				try {
					while (rs.next()) {
						DtaPerm rec = new DtaPerm();
						rec.setContent(rs);
						// The key is mandant plus buckr, which is the form getPerm looks up.
						permTree.put(rec.pKey.mandant.getContent() + rec.pKey.buckr.getContent(), rec);
					}
				} finally {
					sql.close(rs);
				}
			}
			return permTree;
		} catch (Throwable t) {
			throw rethrow$(t);
		}
	}

	private DtaPerm getPerm(TreeMap<String, DtaPerm> permMap, DtaMandantPKey pKey) {
		// Lookup order: exact mandant and BucKr, then the mandant with a four-blank BucKr, then
		// the all-blank seven-character entry. Null if none matches.
		DtaPerm result = permMap.get(pKey.getMandant() + pKey.getBucKr());
		if (result == null)
			result = permMap.get(pKey.getMandant() + "    ");
		if (result == null)
			result = permMap.get("       ");
		return result;

	}

	public static void copyTables(AbstractSql sql, String vorlageMandant, String neuerMandant, String tablename, B3DataGroupItem targetRecord) {
		B2DataElementItem item = targetRecord.deepSearchItemByName("mandant");
		// Without a mandant item nothing is copied.
		if (item != null) {
			// The record no longer yields a mandant column, so the select lists the other columns
			// only. The new mandant is bound as the first select value. The field stays cleared on
			// targetRecord after the call.
			item.setDbFieldName(null);
			String insertString = targetRecord.getInsertString().toString();
			// Example: "(a, b) values (?, ?)" gives "a, b)", and the prefix makes it "(mandant, a,
			// b)".
			String targetString = insertString.substring(1, insertString.indexOf(" values"));
			targetString = "(mandant, " + targetString;
			sql.executeUpdate("insert into " + tablename + " " + targetString + " " +
					"select ?," + targetRecord.getSelectString() +
					" from " + tablename + " where mandant=?", new Object[]{neuerMandant, vorlageMandant});
		}
	}

	private B2DataItem fidqry(B2ByteBuffer buffer, String requestType) throws LizenzException, SQLException {
		ResultSet rs = null;
		if (requestType.equals("IQRY") || requestType.equals("IQRS") ||
				requestType.equals("IQRX") || requestType.equals("IQRE")) {
			B3MessageQryRequest request = MessageFactory.newQryReq(MessageFactory.qryFreeItemReq, this);
			B3MessageQryResponse response = MessageFactory.newQryResp(MessageFactory.qryFreeItemResp);
			request.liesDich(buffer);

			// The token is read as fixed columns: 0-4 haushalt, 4-7 haupttyp, 7-10 untertyp, 10-18
			// name. This is the same layout IQRE writes back, so a token shorter than 18
			// characters makes substring throw.
			String key1 = request.token.toString().substring(0, 4);
			String key2 = request.token.toString().substring(4, 7);
			String key3 = request.token.toString().substring(7, 10);
			String key4 = request.token.toString().substring(10, 18);

			int i = 0;
			boolean featureBewegLicensed = isFeatureBewegLicensed(((DtaUTypePKey) request.sKey).getMandant());
			if (requestType.equals("IQRY")) {
				rs = sql.executeQuery("select " + sql.getSelectPrefix(response.zeile.length) + response.getSelectString() +
						"from freeitemsdef where mandant=? and haushalt=? and haupttyp=? and untertyp=? and name>? " +
						sql.getSelectSuffix("mandant, haushalt, haupttyp, untertyp, name", response.zeile.length),
						new Object[]{request.sKey, key4});
			} else if (requestType.equals("IQRS")) {
				String bucKrWhere = Methods.getBucKrWhere("", ((DtaUTypePKey) request.sKey).hauptTypeKey.manHH.haushalt.toString(), true, false);
				// Ordered by mandant, name, haushalt, so resuming needs the name tie-break on
				// haushalt (key1).
				rs = sql.executeQuery("select " + sql.getSelectPrefix(response.zeile.length) + response.getSelectString() +
						"from freeitemsdef where mandant=?  " + bucKrWhere +
						" and haupttyp=? and untertyp=? and (name>? or (name=? and haushalt>?)) and laptopsyncfeld=1 " +
						sql.getSelectSuffix("mandant, name, haushalt", response.zeile.length),
						new Object[]{((DtaUTypePKey) request.sKey).hauptTypeKey.manHH.mandant.toString(), ((DtaUTypePKey) request.sKey).hauptTypeKey.haupttyp.toString(),
								((DtaUTypePKey) request.sKey).untertyp.toString(), key4, key4, key1});
			} else if (requestType.equals("IQRX")) {
				String bucKrWhere = Methods.getBucKrWhere("", ((DtaUTypePKey) request.sKey).hauptTypeKey.manHH.haushalt.toString(), true, false);
				rs = sql.executeQuery("select " + sql.getSelectPrefix(response.zeile.length) + response.getSelectString() +
						"from freeitemsdef where mandant=?  " + bucKrWhere +
						" and haupttyp=? and untertyp=? and (name>? or (name=? and haushalt>?))" +
						sql.getSelectSuffix("mandant, name, haushalt", response.zeile.length),
						new Object[]{((DtaUTypePKey) request.sKey).hauptTypeKey.manHH.mandant.toString(), ((DtaUTypePKey) request.sKey).hauptTypeKey.haupttyp.toString(),
								((DtaUTypePKey) request.sKey).untertyp.toString(), key4, key4, key1});
			} else if (requestType.equals("IQRE")) {
				String bucKrWhere = Methods.getBucKrWhere("", ((DtaUTypePKey) request.sKey).hauptTypeKey.manHH.haushalt.toString(), true, true);
				// Resumes after the token in the order haushalt, haupttyp, untertyp, name,
				// comparing each column only when all earlier ones are equal.
				rs = sql.executeQuery("select " + sql.getSelectPrefix(response.zeile.length) + response.getSelectString() +
						"from freeitemsdef where mandant=?  " + bucKrWhere + " and (haushalt>? or (haushalt=? and (haupttyp>? or (haupttyp=? and (untertyp>? or (untertyp=? and name>?)))))) " +
						sql.getSelectSuffix("mandant, haushalt, haupttyp, untertyp, name", response.zeile.length),
						new Object[]{((DtaUTypePKey) request.sKey).hauptTypeKey.manHH.mandant.toString(),
								key1, key1, key2, key2, key3, key3, key4});
			}

			try {
				while ((i < response.zeile.length) && rs.next()) {
					DtaFreeItem r = new DtaFreeItem();
					r.setContent(rs);
					if (!featureBewegLicensed) {
						// ohne Bewegungslizenz: Freifelder ohne Rubrik oder mit Bewegungsrubrik überspringen
						DtaRubrik dtaRubrik = getRubrik(r.pKey.typeKey.hauptTypeKey.manHH, r.data.rubrik.getContent());
						// A skipped row does not advance i, so the page still fills up to
						// zeile.length from later rows.
						if (dtaRubrik == null || dtaRubrik.data.bewegung.isTrue()) {
							continue;
						}
					}
					response.getZeile(i).setContent(rs);
					// The token carries the key of the last row sent, so the next request resumes
					// after it.
					response.token.setContent(((DtaFreeItem) response.getZeile(i)).pKey.typeKey.hauptTypeKey.manHH.haushalt.toString() +
							((DtaFreeItem) response.getZeile(i)).pKey.typeKey.hauptTypeKey.haupttyp.toString() +
							((DtaFreeItem) response.getZeile(i)).pKey.typeKey.untertyp.toString() +
							((DtaFreeItem) response.getZeile(i)).pKey.name.toString());
					i = i + 1;
				}
				response.count.setContent(i);
			} finally {
				sql.close(rs);
			}
			return response;
		} else if (requestType.equals("BULK")) {
			B3MessageQryRequest request = MessageFactory.newQryReq(MessageFactory.qryBulkReq, this);
			B3MessageQryResponse response = MessageFactory.newQryResp(MessageFactory.qryFreeItemResp);
			request.liesDich(buffer);

			String key2 = request.token.toString().substring(4, 7);
			String key3 = request.token.toString().substring(7, 10);
			String key4 = request.token.toString().substring(10, 18);

			int i = 0;
			rs = sql.executeQuery("select " + sql.getSelectPrefix(response.zeile.length) + response.getSelectString() +
					"from freeitemsdef where mandant=? and (haushalt=? or haushalt='0000' and (haupttyp>? or haupttyp=? and (untertyp>? or untertyp=? and name>?)))" +
					sql.getSelectSuffix("mandant, haushalt, haupttyp, untertyp, name", response.zeile.length),
					new Object[]{((DtaMandantPKey) request.sKey).mandant.toString(),
							((DtaMandantPKey) request.sKey).haushalt.toString(),
							key2, key2, key3, key3, key4});
			try {
				while ((i < response.zeile.length) && rs.next()) {
					DtaFreeItem r = (DtaFreeItem) response.getZeile(i);
					r.setContent(rs);
					response.token.setContent(((DtaFreeItem) response.getZeile(i)).pKey.typeKey.hauptTypeKey.haupttyp.toString() +
							((DtaFreeItem) response.getZeile(i)).pKey.typeKey.untertyp.toString() +
							((DtaFreeItem) response.getZeile(i)).pKey.name.toString());
					i = i + 1;
				}
				response.count.setContent(i);
			} finally {
				this.sql.close(rs);
			}
			return response;
		} else if (requestType.equals("BCNT")) {
			B3MessageQryRequest request = MessageFactory.newQryReq(MessageFactory.qryBulkReq, this);
			B3MessageQryResponse response = MessageFactory.newQryResp(MessageFactory.qryCountResp);
			request.liesDich(buffer);

			rs = sql.executeQuery("select count(*) from freeitemsdef where mandant=? and (haushalt=? or haushalt='0000')",
					new Object[]{((DtaMandantPKey) request.sKey).mandant.toString(),
							((DtaMandantPKey) request.sKey).haushalt.toString()});
			try {
				// count(*) yields one row, so count is 1 and the single line holds the total.
				if (rs.next()) {
					response.count.setContent(1);
					((DtaCountData) response.getZeile(0)).count.setContent(rs.getInt(1));
				}
			} finally {
				sql.close(rs);
			}
			return response;
		} else if (requestType.equals("CNT")) {
			B3MessageQryRequest request = MessageFactory.newQryReq(MessageFactory.qryFreeItemReq, this);
			B3MessageQryResponse response = MessageFactory.newQryResp(MessageFactory.qryCountResp);
			request.liesDich(buffer);

			response.count.setContent(1);
			((DtaCountData) response.getZeile(0)).count.setContent(count("freeitemsdef", ((DtaUTypePKey) request.sKey).hauptTypeKey.manHH, null, 0));

			return response;
		} else if (requestType.equals("IQUS")) {
			B3MessageQryRequest request = MessageFactory.newQryReq(MessageFactory.qryFreeItemReqS, this);
			B3MessageQryResponse response = MessageFactory.newQryResp(MessageFactory.qryFreeItemResp);
			request.liesDich(buffer);

			int i = 0;
			// Tries search field numbers 1 to 30 and adds a row for each one the check rejects, so
			// up to 30 rows can be added.
			for (int j = 1; j <= 30; j++) {
				DtaFreeItemPKey key = (DtaFreeItemPKey) request.sKey;
				DtaFreeItem item = new DtaFreeItem();
				B2DataElementIntegerItem suchnr = (B2DataElementIntegerItem) item.data.suchfeldnr.clone();
				suchnr.dbFieldName = item.data.suchfeldnr.dbFieldName;
				suchnr.setContent(j);
				//pruefe ob suchnr d vorgaben entspricht
				if (!checkFreeItemSuchfeldNrIsOk(key, suchnr)) {
					item.data.suchfeldnr.fromExternalString("" + j);
					response.getZeile(i).copyFrom(item);
					i++;
				}
			}
			response.count.setContent(i);

			return response;
		} else {
			// Unknown request types return null with code 98.
			setReturnCode(98);
			return null;
		}
	}

	private B2DataItem fidget(B2ByteBuffer buffer, String requestType) throws SQLException {
		B3AbstractDataGroupItem responseRecord;
		B3MessageGetRequest request = MessageFactory.newGetReq(MessageFactory.getFreeItemReq, this);
		responseRecord = MessageFactory.newGetResp(MessageFactory.getFreeItemResp);
		request.liesDich(buffer);

		if (requestType.equals("IANZ")) {
			ResultSet rs = sql.executeQuery("select " + responseRecord.getSelectString() +
					"from freeitemsdef where mandant=? and haushalt=? and haupttyp=? and untertyp=? and name=? ",
					new Object[]{request});
			try {
				// Exactly one row is expected. With a second row, code 99 is set but the first row
				// is still returned. With none, code 1 is set.
				if (rs.next()) {
					responseRecord.setContent(rs);
					if (rs.next()) {
						setReturnCode(99);
						setMessageText("Zugriff 'freeitemsdef' nicht eindeutig.");
					}
				} else {
					setReturnCode(1);
					setMessageText("Freifeld " + ((DtaFreeItemPKey) request.pKey).name.toString() + " nicht vorhanden.");
				}
			} finally {
				sql.close(rs);
			}
		} else {
			// Unknown request types get code 98 and an empty record.
			setReturnCode(98);
		}
		return responseRecord;
	}

}
