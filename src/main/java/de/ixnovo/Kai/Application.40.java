package de.ixnovo.Kai;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B3AbstractDataGroupItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.data.DtaBewColValue;
import de.ixnovo.Kai.data.DtaBewColValuePKey;
import de.ixnovo.Kai.data.DtaBewegungen;
import de.ixnovo.Kai.data.DtaBewegungenPKey;
import de.ixnovo.Kai.data.DtaCountData;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaFreeItemPKey;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaInvPKey;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.Kai.data.DtaTabellen;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.Kai.freeItems.FreeItemException;
import de.ixnovo.halloServer.AbstractApplication;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.messages.B3MessageListener;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Server application that answers messages through B3MessageListener. The three ThreadLocal caches
 * give each thread its own TreeMaps, which are not synchronized. This class only fills them and
 * never clears them.
 */
public class Application extends AbstractApplication implements B3MessageListener {
	private AbstractSql sql = null;
	private ThreadLocal<Map<String, Map<String, FreeItem>>> fiCacheThreadLocal = new ThreadLocal<Map<String, Map<String, FreeItem>>>(); 
	private ThreadLocal<Map<String, Map<String, DtaFreeItem>>> fiDefCacheThreadLocal = new ThreadLocal<Map<String, Map<String, DtaFreeItem>>>(); 
	private ThreadLocal<Map<String, Map<String, DtaRubrik>>> rubrikCacheThreadLocal = new ThreadLocal<Map<String, Map<String, DtaRubrik>>>(); 
	
	private void delete(String tableName, DtaMandantPKey mhPKey, B2DataElementItem[] items, BuckreisEnum... br) {
		ArrayList<B2DataItem> parms=new ArrayList<B2DataItem>();
		StringBuffer sb=createWhereKlausel(parms, mhPKey, items, br);
		sql.executeUpdate("delete from " + tableName + " where" + sb.toString(), parms.toArray());
	}

	/**
	 * Ermittelt die Anzahl der Datensätze in <code>childTable</code> fuer den Parent-HH abzueglich
	 * derer, die auf die gefundenen Haushalte aus <code>table</code> entfallen. Dabei wird beruecksichtigt,
	 * ob ein Haushalt von einem anderen erbt.
	 * 
	 * @param table Tabelle, aus der die Haushalte gelesen werden
	 * @param childTable Tabelle, in der gezaehlt wird
	 * @param mhPKey Parent-HH
	 * @param items DataItems fuer Parent-HH
	 * @return Anzahl
	 * @throws SQLException
	 */
	private int getDiffCountForChilds(String table, String childTable, DtaMandantPKey mhPKey, B2DataElementItem[] items) throws SQLException {
		ArrayList<Object> parms=new ArrayList<Object>();
		StringBuffer sb=new StringBuffer();
		int len=0;
		if(mhPKey!=null) {
			sb.append(" mandant=? ");
			parms.add(mhPKey.mandant);
			sb.append(Methods.getBucKrWhere("", mhPKey.haushalt.toString(), false, true));
		}
		for(int i=0;i<items.length;i++) {
			if(sb.length()!=0) sb.append(" and ");
			sb.append(items[i].getDbFieldName());
			sb.append("=?");
			parms.add(items[i]);
		}
		ArrayList<DtaMandantPKey> mhs=new ArrayList<DtaMandantPKey>();
		// The rows are sorted by mandant, haushalt because the loop below skips the first row and
		// compares each later row only with the households kept before it. The sort order
		// therefore decides which households are kept.
		String sqlStatement="select "+mhPKey.getSelectString()+" from "+table+" where"+sb.toString() + " order by mandant, haushalt";
		ResultSet rs=sql.executeQuery(sqlStatement, parms.toArray());
		try {
			boolean first=true;
			while(rs.next()) {
				// Der erste Satz wird uebersprungen
				if(!first) {
					boolean isInheritFrom=false;
					DtaMandantPKey aPKey = new DtaMandantPKey();
					aPKey.setContent(rs);
					// Pruefen, ob irgend ein Haushalt zu diesem passt
					for(DtaMandantPKey t : mhs) {
						// A household that inherits from one already kept is dropped, so its rows
						// are not subtracted twice.
						if(Methods.checkHaushaltIsInherit(aPKey.getBucKr(), t.getBucKr())) {
							isInheritFrom = true;
							break;
						}
					}
					if(!isInheritFrom) {
						mhs.add(aPKey);
					}
				}
				first=false;
			}
		} finally {
			sql.close(rs);
		}
		
		// Jetzt Anzahl ermitteln
		for(DtaMandantPKey key : mhs) {
			len+=count2(childTable, key, items, false, BuckreisEnum.BUKREISKINDER);
		}
		// Example: the parent counts 100 and the kept households count 30 and 20, so the method
		// returns 50.
		return count2(childTable, mhPKey, items, false, BuckreisEnum.BUKREISKINDER) - len;
	}

	/**
	 * Prueft fuer "SHUP" bzw. "SHDN", ob zum uebergebenen Schluessel <b>sKey</b> Daten am Server
	 * vorliegen. Ist das der Fall, wird in der Antwort count auf 1 gesetzt.
	 * Bei unbekanntem Programm wird der Returncode 98 gesetzt.
	 */
	private B2DataItem sync(B2ByteBuffer b, String prg) throws SQLException {
		// The request is read from the buffer. The response count is set to 1 only when data
		// exists; it is not the number of rows found.
		B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryCountReq, (B3MessageListener)this);
		B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryCountResp);
		req.liesDich(b);
		ResultSet rs;
		if(prg.equals("SHUP")) {
			// For SHUP, only raumliste rows with status=3 count.
			rs = sql.executeQuery("select count(*) from raumliste where " + req.sKey.getWhereString() + " and status=3", new Object[] {req.sKey});
			try {
				if(rs.next() && rs.getInt(1)>0) {
					((DtaCountData)resp.getZeile(0)).count.setContent(1);
					resp.count.setContent(1);
				}
			} finally {
				sql.close(rs);
			}
		} else if(prg.equals("SHDN")) {
			// For SHDN, the loop stops at the first table in Const.syncTables that has matching
			// rows.
			for(String tableName : Const.syncTables) {
				rs = sql.executeQuery("select count(*) from " + tableName + " where " + req.sKey.getWhereString(), new Object[] {req.sKey});
				try {
					if(rs.next()) {
						int anz=rs.getInt(1);
						if(anz>0) {
							((DtaCountData)resp.getZeile(0)).count.setContent(1);
							resp.count.setContent(1);
							break;
						}
					}
				} finally {
					sql.close(rs);
				}
			}
		} else {
			// For an unknown program, return code 98 is set and the unchanged response is still
			// returned.
			setReturnCode(98);
		}
		return resp;
	}
	
	/**
	 * Ermittelt die Definitionen der Freien Felder und legt sie im Cache ab.
	 * 
	 * @param mhKey MH-Key
	 * @param hauptType HT
	 * @param unterType UT
	 * @param rubrik Rubrik oder null
	 * @return Alle DtaFreie Felder Defs fuer MH/HT/UT
	 * @throws SQLException
	 */
	private Map<String, DtaFreeItem> getFiDefs(DtaMandantPKey mhKey, B2DataElementKeyItem hauptType, B2DataElementKeyItem unterType, B2DataElementKeyItem rubrik) throws SQLException {
		Map<String, Map<String, DtaFreeItem>> cache = fiDefCacheThreadLocal.get();
		if(cache==null) {
			cache = new TreeMap<String, Map<String, DtaFreeItem>>();
			fiDefCacheThreadLocal.set(cache);
		}
		String rubrikName = "";
		if(rubrik!=null)
			rubrikName = rubrik.toString();
		// The cache key is the plain concatenation of mandant, haushalt, haupttyp, untertyp and
		// rubrik. The put below must build exactly the same string, or every call reads the
		// database again.
		Map<String, DtaFreeItem> fis = cache.get(mhKey.mandant.toString() + mhKey.haushalt.toString() + hauptType.toString() + unterType.toString() + rubrikName);
		if(fis == null) {
			fis = new TreeMap<String, DtaFreeItem>();
			String andMH = Methods.getBucKrWhere("", mhKey.haushalt.toString(), true, false);
			// This selects definitions valid for every haupttyp (' '), or for this haupttyp with
			// any or the given untertyp. Because of the order by, a later row with the same
			// trimmed name replaces an earlier one in fis.
			ResultSet rsV = sql.executeQuery("select " + new DtaFreeItem().getSelectString() + 
					" from freeitemsdef where mandant=? " + andMH + " and (haupttyp=' ' or (haupttyp=? and (untertyp=' ' or untertyp=?))) " + sql.getSelectSuffix("haushalt, haupttyp, untertyp, name ", -1), 
					new Object[] {mhKey.mandant, hauptType, unterType});
		    try {
			    while(rsV.next()) {
			    	DtaFreeItem defFI = new DtaFreeItem();
			    	defFI.setContent(rsV);
			    	
			    	DtaRubrik pRubrik = getRubrikMap(mhKey).get(defFI.data.rubrik.toString());
			    	// Entweder nur Freie Felder ohne Rubrik oder explizit einer bestimmten
			    	if((rubrik == null && pRubrik.data.bewegung.isFalse()) || (rubrik!=null && pRubrik.pKey.rubrik.toString().equals(rubrikName))) {
				    	fis.put(defFI.pKey.name.toString().trim(), defFI);
			    	}
			    }
				// The map is cached only after every row has been read. If an exception occurs,
				// nothing is cached and the next call queries again.
				cache.put(mhKey.mandant.toString() + mhKey.haushalt.toString() + hauptType.toString() + unterType.toString() + rubrikName, fis);
		    } finally {
		    	sql.close(rsV);
		    }
		}
	    return fis;
	}

	/**
	 * Ermittelt alle Freien Felder fuer MH/HT/UT und ggf. Rubrik
	 * 
	 * @return Aufbereitete FreeItems
	 * @throws SQLException
	 */
	private Map<String, FreeItem> getFiMap(DtaMandantPKey mhKey, B2DataElementKeyItem hauptType, B2DataElementKeyItem unterType, B2DataElementKeyItem rubrik) throws SQLException {
		Map<String, Map<String, FreeItem>> cache = fiCacheThreadLocal.get();
		if(cache==null) {
			cache = new TreeMap<String, Map<String, FreeItem>>();
			fiCacheThreadLocal.set(cache);
		}
		String rubrikName = "";
		if(rubrik!=null)
			rubrikName = rubrik.toString();
		Map<String, FreeItem> fis = cache.get(mhKey.mandant.toString() + mhKey.haushalt.toString() + hauptType.toString() + unterType.toString() + rubrikName);
		if(fis == null) {
			fis = new TreeMap<String, FreeItem>();
			// A definition whose FreeItem cannot be built is logged and left out. The reduced map
			// is still cached, so that definition is not retried on this thread.
			Map<String, DtaFreeItem> defs=getFiDefs(mhKey, hauptType, unterType, rubrik);
			for(DtaFreeItem ffi : defs.values()) {
				try {
					FreeItem fi4=new FreeItem(ffi);
					// The key here is FreeItem.getName(), not the trimmed definition name used in
					// getFiDefs.
					fis.put(fi4.getName(), fi4);
				} catch (FreeItemException e) {
					B2Protocol.getInstance().severe(e.getMessage());
				}
			}
			cache.put(mhKey.mandant.toString() + mhKey.haushalt.toString() + hauptType.toString() + unterType.toString() + rubrikName, fis);
		}
	    return fis;
	}

	/**
	 * Ermittelt die Root-Freien Felder
	 * 
	 * @throws SQLException
	 */
	private DtaFreeItem getRootFreeItem(DtaFreeItemPKey pKey) throws SQLException {
		// Only the first row of the ordered result is used. If nothing matches, null is returned.
		String andMH = Methods.getBucKrWhere("", pKey.typeKey.hauptTypeKey.manHH.haushalt.toString(), true, false);
		ResultSet rsV = sql.executeQuery("select " + new DtaFreeItem().getSelectString() + " from freeitemsdef where mandant=? " + andMH + " and name=? " + sql.getSelectSuffix("haushalt, haupttyp, untertyp, name ", -1), 
				new Object[] {pKey.typeKey.hauptTypeKey.manHH.mandant,
					pKey.name});
		try {
			DtaFreeItem rootFI = null;
			if(rsV.next()) {
				rootFI = new DtaFreeItem();
				rootFI.setContent(rsV);
			}
			return rootFI;
		} finally {
			sql.close(rsV);
		}
	}

	/**
	 * Ermittelt die zu aktualisierenden Kind-Freien Felder
	 * 
	 * @throws SQLException
	 */
	private List<DtaFreeItem> getUpdateChildFreeItems(DtaFreeItemPKey pKey) throws SQLException {
		List<DtaFreeItem> l=new ArrayList<DtaFreeItem>();
		// getBucKrWhere is called with the opposite flags from getRootFreeItem, and every matching
		// row is returned.
		String andMH = Methods.getBucKrWhere("", pKey.typeKey.hauptTypeKey.manHH.haushalt.toString(), false, true);
		ResultSet rsV = sql.executeQuery("select " + new DtaFreeItem().getSelectString() + " from freeitemsdef where mandant=? " + andMH + " and name=? " + sql.getSelectSuffix("haushalt, haupttyp, untertyp, name ", -1), 
				new Object[] {pKey.typeKey.hauptTypeKey.manHH.mandant,
					pKey.name});
		try {
			while(rsV.next()) {
				B3AbstractDataGroupItem x=new DtaFreeItem();
				x.setContent(rsV);
				l.add((DtaFreeItem)x);
			}
			return l;
		} finally {
			sql.close(rsV);
		}
	}
	
	/**
	 * Setzt den Inventarnummern-Formatter des Mandanten
	 * 
	 * @throws SQLException
	 */
	private void setInvNumFormatter(DtaMandantPKey mhPKey) throws SQLException {
		String className = (String) Methods.getMandantProperties(sql, mhPKey.mandant.toString(), mhPKey.haushalt.toString()).get("invnumformatclass");
		InvNumFormatterFactory.getInstance().setFormatter(className);
	}

	/**
	 * Holt das Inventar
	 * 
	 * @throws SQLException
	 */
	private DtaInv getInventar(DtaInvPKey invPKey) throws SQLException {
		ResultSet rs = sql.executeQuery("select " + new DtaInv().getSelectString() + " from inventar_view where " + invPKey.getWhereString(), 
				new Object[] {invPKey});
		try {
			if(rs.next()) {
				DtaInv inv=new DtaInv();
				inv.setContent(rs);
				return inv;
			} else {
				return null;
			}
		} finally {
			sql.close(rs);
		}
	}

	/**
	 * Every matching row overwrites c, so the last row read is returned, or null if none matched.
	 */
	private DtaFreeItem getFreeItemsDefWithInheritance(DtaFreeItemPKey pKey) throws SQLException {
		ResultSet rs;
		DtaFreeItem c=null;
		String andMH1 = Methods.getBucKrWhere("", pKey.typeKey.hauptTypeKey.manHH.haushalt.toString(), true, false);
		rs = sql.executeQuery("select " + new DtaFreeItem().getSelectString() + " from freeitemsdef where mandant=? and name=? " + andMH1 + " and (haupttyp=' ' or (haupttyp=? and (untertyp=' ' or untertyp=?))) ", new Object[] {
				pKey.typeKey.hauptTypeKey.manHH.mandant,
				pKey.name,
				pKey.typeKey.hauptTypeKey.haupttyp,
				pKey.typeKey.untertyp } );
		try {
			while(rs.next()) {
				c = new DtaFreeItem();
				c.setContent(rs);
			}
		} finally {
			sql.close(rs);
		}
		return c;
	}

	private DtaBewColValue getBewColValue(DtaBewColValuePKey pKey) throws SQLException {
		ResultSet rs = sql.executeQuery("select " + new DtaBewColValue().getSelectString() + " from bewcolvalue where " + pKey.getWhereString(), new Object[] {pKey});
		try {
			if(rs.next()) {
				DtaBewColValue v = new DtaBewColValue();
				v.setContent(rs);
				return v;
			}
		} finally {
			sql.close(rs);
		}
		return null;
	}

	private DtaRubrik getRubrik(DtaMandantPKey mhPKey, String rubrik) throws SQLException {
		return getRubrikMap(mhPKey).get(rubrik);
	}

	private Map<String, DtaRubrik> getRubrikMap(DtaMandantPKey mHH) throws SQLException {
		Map<String, Map<String, DtaRubrik>> cache = rubrikCacheThreadLocal.get();
		if(cache==null) {
			cache = new TreeMap<String, Map<String, DtaRubrik>>();
			rubrikCacheThreadLocal.set(cache);
		}
		// Rubriks are cached per mandant and haushalt and keyed by the untrimmed rubrik content.
		Map<String, DtaRubrik> rubriks = cache.get(mHH.mandant.toString() + mHH.haushalt.toString());
		if(rubriks == null) {
			rubriks = new TreeMap<String, DtaRubrik>();
			String bh=Methods.getBucKrWhere("", mHH.haushalt.getContent(), true, false);
			ResultSet rs = sql.executeQuery("select " + new DtaRubrik().getSelectString() + "from rubrik where mandant=? " + bh + sql.getSelectSuffix("mandant, rubrik", -1),
					new Object[] { mHH.mandant.toString() });
			try {
				while(rs.next()) {
					DtaRubrik r = new DtaRubrik();
					r.setContent(rs);
					rubriks.put(r.pKey.rubrik.getContent(), r);
				}
				cache.put(mHH.mandant.toString() + mHH.haushalt.toString(), rubriks);
			} finally {
				sql.close(rs);
			}
		}
		return rubriks;
	}

	private DtaTabellen getTabelle(DtaMandantPKey mh, String key1, String key2, String key3, String key4, String key5, String key6) throws SQLException {
		DtaTabellen t = new DtaTabellen();
		// Ermittle den Bukrei
		String andMH = Methods.getBucKrWhere("", mh.haushalt.getContent(), true, false);
		ResultSet rs = sql.executeQuery("select " + t.getSelectString() + " from tabellen where mandant=? " + andMH + "and key1=? and key2=? and key3=? and key4=? and key5=? and key6=?", 
				new Object[] {mh.mandant, key1, key2, key3, key4, key5, key6});
		try {
			// Returns null when no row matches, so t is never returned half-filled.
			if(!rs.next()) return null;
			t.setContent(rs);
		} finally {
			sql.close(rs);
		}
		return t;
	}
	
	private List<B3DataGroupItem> getBewegungen(DtaBewegungen bewKopf, int rows) throws SQLException {
		List<B3DataGroupItem> l = new ArrayList<B3DataGroupItem>();
		// All reads run in one transaction. Any exception rolls it back and is rethrown; only
		// SQLException or unchecked exceptions can reach here.
		sql.beginTransaction();
		try {
			List<DtaBewegungen> re = new ArrayList<DtaBewegungen>();
			// This selects the rows before the given lfdnr, newest first. The loop below also
			// stops at rows, so at most rows entries are kept even if the prefix does not limit
			// the query.
			ResultSet rs = sql.executeQuery("select " + sql.getSelectPrefix(rows) + bewKopf.getSelectString() + " from bewegungen where " + bewKopf.pKey.invPKey.getWhereString() + "and lfdnr < ? order by lfdnr desc",
					new Object[] {bewKopf.pKey.invPKey, bewKopf.pKey.lfdnr});
			try {
				while(re.size()<rows && rs.next()) {
					DtaBewegungen b = new DtaBewegungen();
					b.setContent(rs);
					re.add(b);
				}
			} finally {
				sql.close(rs);
			}
			
			// Ermittle Inventar- und Hierarchieinformationen
			DtaInv invKopf = getInventar(bewKopf.pKey.invPKey);
			// Ermittle alle Freien Felder auf dem Statement
			for(DtaBewegungen theBewKopf : re) {
				// Definitions depend on each row's rubrik. Through the per-thread cache, each
				// rubrik is read from the database only once.
				Map<String, DtaFreeItem> fiDefs=getFiDefs(invKopf.pKey.manHH, invKopf.data.hauptTyp, invKopf.data.unterTyp, theBewKopf.pKey.rubrik);
				
				DtaBewColValue value = new DtaBewColValue();
				B3DataGroupItem bgV = new B3DataGroupItem();
				
				rs = sql.executeQuery("select " + value.getSelectString() + " from bewcolvalue where " + theBewKopf.pKey.getWhereString(), 
						new Object[] {theBewKopf.pKey});
				try {
					while(rs.next()) {
						value = new DtaBewColValue();
						value.setContent(rs);
						// Names are trimmed to match the trimmed keys from getFiDefs. Values
						// without a definition are skipped.
						DtaFreeItem fiDef = fiDefs.get(value.pKey.name.getContent().trim());
						if(fiDef == null) {
							continue;
						}
						
						B2DataElementItem v = FreeItem.createDataItem(fiDef);
						v.fromCompareString(value.data.value.toExternalString());
						
						bgV.registerItem(fiDef.pKey.name.toString(), v);
					}
				} finally {
					sql.close(rs);
				}
				
				// Jetzt noch den Server-Key. Der besteht aus Inventar, Rubrik und lfdnr
				DtaBewegungen bewKopfClone = new DtaBewegungen();
				bewKopfClone.copyFrom(theBewKopf);
				bgV.registerItem("_DTA_BEWEGUNGEN_", bewKopfClone);
				
				l.add(bgV);
			}
			sql.commit();
		} catch(Exception e) {
			sql.rollback();
			throw e;
		} 
		
		return l;
	}

	private List<B3DataGroupItem> getBewegungen(B3DataGroupItem bewKopf, DtaBewegungen bewKopfKey, int rows) throws SQLException {
		List<B3DataGroupItem> l = new ArrayList<B3DataGroupItem>();
		sql.beginTransaction();
		try {
			List<DtaBewegungen> re = new ArrayList<DtaBewegungen>();
			// Unlike the other overload, this one also filters on the rubrik of bewKopfKey.
			ResultSet rs = sql.executeQuery("select " + sql.getSelectPrefix(rows) + bewKopfKey.getSelectString() + " from bewegungen where " + bewKopfKey.pKey.invPKey.getWhereString() + " and rubrik=? and lfdnr < ? order by lfdnr desc",
					new Object[] {bewKopfKey.pKey.invPKey, bewKopfKey.pKey.rubrik, bewKopfKey.pKey.lfdnr});
			try {
				while(re.size()<rows && rs.next()) {
					DtaBewegungen b = new DtaBewegungen();
					b.setContent(rs);
					re.add(b);
				}
			} finally {
				sql.close(rs);
			}
			
			// Ermittle alle Freien Felder auf dem Statement
			for(DtaBewegungen theBewKopf : re) {				
				// Initialisiere mit dem uebergebenen Statement und ueberschreibe mit deren Daten
				B3DataGroupItem bgV = (B3DataGroupItem)bewKopf.clone();
				rs = sql.executeQuery("select " + new DtaBewColValue().getSelectString() + " from bewcolvalue where " + theBewKopf.pKey.getWhereString(), 
						new Object[] {theBewKopf.pKey});
				try {
					while(rs.next()) {
						DtaBewColValue value = new DtaBewColValue();
						value.setContent(rs);
						
						B2DataItem dataItem = bgV.getItemByFieldName(value.pKey.name.getContent().trim());
						if(dataItem!=null) {
							((B2DataElementItem)dataItem).fromCompareString(value.data.value.toExternalString());
						}
					}

				} finally {
					sql.close(rs);
				}
				
				// Jetzt noch den Server-Key. Der besteht aus Inventar, Rubrik und lfdnr
				DtaBewegungen bewKopfClone = new DtaBewegungen();
				bewKopfClone.copyFrom(theBewKopf);
				bgV.registerItem("_DTA_BEWEGUNGEN_", bewKopfClone);
				
				l.add(bgV);
			}
			sql.commit();
		} catch(Exception e) {
			sql.rollback();
			throw e;
		}
		
		return l;
	}

	private DtaBewegungen getBewegungKopf(DtaBewegungenPKey bKey) throws SQLException {
		// The prefix asks for at most one row, and only the first row read is used. Returns null
		// if there is none.
		ResultSet rs = sql.executeQuery("select " + sql.getSelectPrefix(1) + new DtaBewegungen().getSelectString() + " from bewegungen where " + bKey.getWhereString(), new Object[] {bKey});
		try {
			if(rs.next()) {
				DtaBewegungen b = new DtaBewegungen();
				b.setContent(rs);
				return b;
			}
		} finally {
			sql.close(rs);
		}
		
		return null;
	}
}
