package de.ixnovo.Kai;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B3AbstractDataGroupItem;
import de.ixnovo.Kai.data.DtaInvData;
import de.ixnovo.Kai.data.DtaInvPKey;
import de.ixnovo.Kai.data.DtaInvSKey01;
import de.ixnovo.Kai.data.DtaInvTmpData;
import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaPerm;
import de.ixnovo.Kai.data.DtaPermData;
import de.ixnovo.Kai.data.DtaUser;
import de.ixnovo.Kai.data.DtaZaehlListePKey;
import de.ixnovo.halloServer.AbstractApplication;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.messages.B3MessageListener;
import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

public class Application extends AbstractApplication implements B3MessageListener {
	private AbstractSql sql;

	/**
	 * Looks up the user holding the permissions for this mandant and kapitel, then builds the
	 * org-unit filter for that user.
	 */
	private String getOrgWhere(String kapitel, DtaMandantPKey pKey, boolean mitBereich) throws Exception {
		return getOrgWhere(kapitel, getPermUser(pKey.mandant.getContent(), kapitel), pKey, mitBereich);
	}

	/**
	 * Returns "" when the matching permission has no org-unit entries, otherwise " and (...)" to
	 * append to an existing where clause. Throws when no permission row fits the mandant/haushalt.
	 */
	private String getOrgWhere(String kapitel, DtaUser user, DtaMandantPKey pKey, boolean mitBereich) throws Exception {
		StringBuffer where = new StringBuffer();
		TreeMap<String, DtaPerm> map = getPermissionMap(user);

		// Keys are fixed-width, so the fallbacks match by padding: first mandant plus haushalt,
		// then mandant with a blank haushalt, then the all-blank key of seven spaces.
		DtaPerm perm = map.get(pKey.mandant.toString()+pKey.haushalt.toString());
		if (perm==null)
			perm = map.get(pKey.mandant.toString()+"    ");
		if (perm==null)
			perm = map.get("       ");
		if (perm==null) {
			throw new Exception("Benutzer "+user.pKey.userid.toString().trim()+" hat keine Berechtigung f\u00fcr Mandant "+pKey.mandant.toString()+"/"+pKey.haushalt.toString());
		}

		// oe[i] and be[i] belong together by index, so be must be at least as long as oe. Entries
		// are or-ed, so one matching entry is enough.
		for (int i = 0; i < perm.data.oe.length; i++) {
			B2DataElementKeyItem oe = perm.data.oe[i];
			if (oe.isContentEmpty()) {
				// > Wenn Feld leer, dann alle.
			} else {
				if (where.length() != 0) {
					where.append(" or");
				}
				where.append("(");
				// A '%' anywhere in the entry switches to LIKE. Values are trimmed before
				// comparison, e.g. oe "A1  " and "B%  " give " and ((orgeinheit = 'A1')
				// or(orgeinheit like 'B%'))".
				if (oe.toString().indexOf('%') != -1) {
					where.append("orgeinheit like '").append(quoteLiteral(oe.toString().trim())).append("'");
				} else {
					where.append("orgeinheit = '").append(quoteLiteral(oe.toString().trim())).append("'");
				}
				// The bereich restriction is ANDed only inside its own org-unit group, never
				// across groups.
				if (mitBereich) {
					B2DataElementKeyItem be = perm.data.be[i];
					if (be.isContentEmpty()) {
						// feld ist leer, keine bereichsbeschraenkung
					} else {
						where.append(" and ");
						if (be.toString().indexOf('%') != -1) {
							where.append("bereich like '").append(quoteLiteral(be.toString().trim())).append("'");
						} else {
							where.append("bereich = '").append(quoteLiteral(be.toString().trim())).append("'");
						}
					}
				}
				where.append(")");
			}
		}
		if (where.length() > 0) {
			where.insert(0, " and (").append(")");
		}
		return where.toString();
	}

	/**
	 * Doubles backslashes and single quotes for embedding in a quoted SQL literal, e.g. O'X\
	 * becomes O''X\\.
	 */
	private static String quoteLiteral(String value) {
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * Returns false and sets return code 1 with a message when the foreign key is already taken by
	 * another number. An empty foreign key, or any command other than IUPN or IUPI, always passes.
	 */
	private boolean checkFremdschluessel(String command, DtaZaehlListePKey pKey, DtaInvTmpData record) throws SQLException {
		ResultSet rs = null;
		if (!record.fremdschluessel.isContentEmpty()) {
			// IUPN checks ergebnisliste within this abikey (only rows with a non-blank
			// chkauswahl), then inventarfremd across the whole mandant. The current nummer is
			// excluded so a record does not collide with itself.
			if (command.equals("IUPN")) {
				// > pruefen, ob der Fremdschluessel in Ergebnisliste/Inventar 'frei' ist
				rs = sql.executeQuery("select count(*) from ergebnisliste" +
								" where " + pKey.gangkey.abikey.getWhereString() +
								" and nummer<>?" +
								" and fremdschluessel=?" +
								" and chkauswahl<>' '",
						new Object[]{pKey.gangkey.abikey, pKey.nummer, record.fremdschluessel}
				);
				try {
					if (rs.next()) {
						if (rs.getInt(1) > 0) {
							setMessageText("Fremdschl\u00fcssel " + record.fremdschluessel.toString().trim() + " wird bereits verwendet.");
							setReturnCode(1);
							return false;
						}
					}
				} finally {
					sql.close(rs);
				}
				rs = sql.executeQuery("select count(*) from inventarfremd" +
								" where mandant=?" +
								" and nummer<>?" +
								" and fremdschluessel=?",
						new Object[]{pKey.gangkey.abikey.manHH.mandant, pKey.nummer, record.fremdschluessel}
				);
				try {
					if (rs.next()) {
						if (rs.getInt(1) > 0) {
							setMessageText("Fremdschl\u00fcssel " + record.fremdschluessel.toString().trim() + " wird bereits verwendet.");
							setReturnCode(1);
							return false;
						}
					}
				} finally {
					sql.close(rs);
				}
			} else if (command.equals("IUPI")) {
				// > pruefen, ob der Fremdschluessel in dieser Zaehlliste 'frei' ist
				rs = sql.executeQuery("select count(*) from zaehlliste" +
								" where " + pKey.gangkey.getWhereString() +
								" and nummer<>?" +
								" and fremdschluessel=?",
						new Object[]{pKey.gangkey, pKey.nummer, record.fremdschluessel}
				);
				try {
					if (rs.next()) {
						if (rs.getInt(1) > 0) {
							setMessageText("Fremdschl\u00fcssel " + record.fremdschluessel.toString().trim() + " wird bereits verwendet.");
							setReturnCode(1);
							return false;
						}
					}
				} finally {
					sql.close(rs);
				}
			}
		}
		return true;
	}

	/**
	 * Unlike the overload for DtaInvTmpData, this one checks only when an org unit is given, so an
	 * empty org unit always passes.
	 */
	private boolean checkBerechtigungInventar(String sort, DtaInvPKey invPKey, DtaInvData invData) throws SQLException {
		ResultSet rs = null;
		DtaUser dtaUser = getPermUser(invPKey.manHH.mandant.getContent(), sort);

		DtaPermData oePerm = new DtaPermData();
		// Sorting mandant and buckr descending puts rows with a filled mandant/buckr ahead of
		// blank ones, and only the first row is used, so the most specific permission wins.
		rs = sql.executeQuery("select " + oePerm.getSelectString() +
				"from permissions where userid=? and (mandant=' ' or mandant='' or (mandant=? and (buckr=' ' or buckr='' or buckr=?))) " +
				"order by mandant desc, buckr desc",
				new Object[]{dtaUser.pKey.userid.toString().trim(),
						invPKey.manHH
				});
		try {
			if (rs.next()) {
				oePerm.setContent(rs);
			} else {
				setMessageText("Keine Berechtigungsdaten f\u00fcr " + sort + "-" + invPKey.manHH.mandant.toString().trim() + "-" + invPKey.manHH.haushalt.toString().trim() + " vorhanden.");
				return false;
			}
		} finally {
			sql.close(rs);
		}

		if (!invData.orgEinheit.isContentEmpty()) {
			// Starts as true, so permissions without any filled oe entry grant access. Any
			// matching entry breaks out with true.
			boolean found = true;
			int i = 0;
			// nur wenn angegeben, dann pruefung
			for (i = 0; i < oePerm.oe.length; i++) {
				if (!oePerm.oe[i].isContentEmpty()) {
					int counter = 0;
					StringBuffer sbw = new StringBuffer();
					sbw.append("select count(*) from orgeinheit where mandant = ? ");
					sbw.append(Methods.getBucKrWhere("", invPKey.manHH.haushalt.toString(), true, false));
					String s = oePerm.oe[i].getContent();
					if (oePerm.oe[i].toString().indexOf('%') != -1) {
						s = s.trim();
						sbw.append("and orgeinheit like ? ");
					} else
						sbw.append("and orgeinheit = ? ");
					// Both conditions stay: the entry's pattern must match, and the org unit must
					// be exactly the one entered. The count is above 0 only if that unit exists
					// and is covered.
					sbw.append("and orgeinheit = ? ");
					ResultSet rs2 = sql.executeQuery(sbw.toString(), new Object[]{invPKey.manHH.mandant, s, invData.orgEinheit});
					try {
						if (rs2.next()) {
							counter = rs2.getInt(1);
						} else {
							counter = 0;
						}
					} finally {
						sql.close(rs2);
					}
					if (counter > 0) {
						if (oePerm.be[i].isContentEmpty()) {
							// > Berechtigung vorhanden
							found = true;
							break;
						} else {
							String s1 = oePerm.be[i].getContent();
							// Positions 21 to 31 are exactly "orgeinheit" after "select count(*)
							// from ", so this turns the table name into bereich. It depends on
							// that exact prefix. The org-unit conditions stay in the query.
							sbw.replace(21, 31, "bereich");
							if (oePerm.be[i].toString().indexOf('%') != -1) {
								s1 = s1.trim();
								sbw.append("and bereich like ? ");
							} else
								sbw.append("and bereich = ? ");
							sbw.append("and bereich = ? ");
							// Parameter order follows the placeholder order: mandant, the
							// getBucKrWhere part (no parameters passed for it), org-unit pattern,
							// org unit, bereich pattern, bereich.
							rs2 = sql.executeQuery(sbw.toString(), new Object[]{invPKey.manHH.mandant, s, invData.orgEinheit, s1, invData.bereich});
							try {
								if (rs2.next()) {
									counter = rs2.getInt(1);
								} else {
									counter = 0;
								}
							} finally {
								sql.close(rs2);
							}
							if (counter > 0) {
								// > Berechtigung vorhanden
								found = true;
								break;
							} else {
								found = false;
							}
						}
					} else {
						found = false;
					}
				}
			}
			if (!found) {
				DtaMandant dtaMandant = getMandantHaushalt(invPKey.manHH);
				if (invData.orgEinheit.isContentEmpty()) {
					invData.orgEinheit.setFAttribut('X');
					setMessageText(dtaMandant.data.bezeichnungOrgeinheit.getContent().trim() + " erforderlich.");
				} else if (invData.bereich.isContentEmpty()) {
					invData.orgEinheit.setFAttribut('X');
					setMessageText("Keine Berechtigung f\u00fcr " + dtaMandant.data.bezeichnungOrgeinheit.getContent().trim() + " " + invData.orgEinheit.toString().trim() + ".");
				} else {
					invData.bereich.setFAttribut('X');
					setMessageText("Keine Berechtigung f\u00fcr " + dtaMandant.data.bezeichnungBereich.getContent().trim() + " " + invData.orgEinheit.toString().trim() + "-" + invData.bereich.toString().trim() + ".");
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * Always checks, so an empty org unit fails with the "erforderlich" message whenever a filled
	 * oe entry exists.
	 */
	private boolean checkBerechtigungInventar(String sort, DtaInvPKey invPKey, DtaInvTmpData invData) throws SQLException {
		ResultSet rs = null;
		DtaUser dtaUser = getPermUser(invPKey.manHH.mandant.getContent(), sort);

		DtaPermData oePerm = new DtaPermData();
		rs = sql.executeQuery("select " + oePerm.getSelectString() +
				"from permissions where userid=? and (mandant=' ' or mandant='' or (mandant=? and (buckr=' ' or buckr='' or buckr=?))) " +
				"order by mandant desc, buckr desc",
				new Object[]{dtaUser.pKey.userid.toString().trim(),
						invPKey.manHH
				});
		try {
			if (rs.next()) {
				oePerm.setContent(rs);
			} else {
				setMessageText("Keine Berechtigungsdaten f\u00fcr " + sort + "-" + invPKey.manHH.mandant.toString().trim() + "-" + invPKey.manHH.haushalt.toString().trim() + " vorhanden.");
				return false;
			}
		} finally {
			sql.close(rs);
		}

		boolean found = true;
		int i = 0;
		for (i = 0; i < oePerm.oe.length; i++) {
			if (!oePerm.oe[i].isContentEmpty()) {
				int counter = 0;
				StringBuffer sbw = new StringBuffer();
				sbw.append("select count(*) from orgeinheit where mandant = ? ");
				sbw.append(Methods.getBucKrWhere("", invPKey.manHH.haushalt.toString(), true, false));
				String s = oePerm.oe[i].getContent();
				if (oePerm.oe[i].toString().indexOf('%') != -1) {
					s = s.trim();
					sbw.append("and orgeinheit like ? ");
				} else
					sbw.append("and orgeinheit = ? ");
				sbw.append("and orgeinheit = ? ");
				ResultSet rs2 = sql.executeQuery(sbw.toString(), new Object[]{invPKey.manHH.mandant, s, invData.orgEinheit});
				try {
					if (rs2.next()) {
						counter = rs2.getInt(1);
					} else {
						counter = 0;
					}
				} finally {
					sql.close(rs2);
				}
				if (counter > 0) {
					if (oePerm.be[i].isContentEmpty()) {
						// > Berechtigung vorhanden
						found = true;
						break;
					} else {
						String s1 = oePerm.be[i].getContent();
						sbw.replace(21, 31, "bereich");
						if (oePerm.be[i].toString().indexOf('%') != -1) {
							s1 = s1.trim();
							sbw.append("and bereich like ? ");
						} else
							sbw.append("and bereich = ? ");
						sbw.append("and bereich = ? ");
						rs2 = sql.executeQuery(sbw.toString(), new Object[]{invPKey.manHH.mandant, s, invData.orgEinheit, s1, invData.bereich});
						try {
							if (rs2.next()) {
								counter = rs2.getInt(1);
							} else {
								counter = 0;
							}
						} finally {
							sql.close(rs2);
						}
						if (counter > 0) {
							// > Berechtigung vorhanden
							found = true;
							break;
						} else {
							found = false;
						}
					}
				} else {
					found = false;
				}
			}
		}
		if (!found) {
			DtaMandant dtaMandant = getMandantHaushalt(invPKey.manHH);
			if (invData.orgEinheit.isContentEmpty()) {
				invData.orgEinheit.setFAttribut('X');
				setMessageText(dtaMandant.data.bezeichnungOrgeinheit.getContent().trim() + " erforderlich.");
			} else if (invData.bereich.isContentEmpty()) {
				invData.orgEinheit.setFAttribut('X');
				setMessageText("Keine Berechtigung f\u00fcr " + dtaMandant.data.bezeichnungOrgeinheit.getContent().trim() + " " + invData.orgEinheit.toString().trim() + ".");
			} else {
				invData.bereich.setFAttribut('X');
				setMessageText("Keine Berechtigung f\u00fcr " + dtaMandant.data.bezeichnungBereich.getContent().trim() + " " + invData.orgEinheit.toString().trim() + "-" + invData.bereich.toString().trim() + ".");
			}
			return false;
		}
		return true;
	}

	/**
	 * zeitstempel is compared as a string. The date is padded with ten zeros or ten nines to cover
	 * the whole day, e.g. "20240105" becomes "202401050000000000" to "202401059999999999".
	 */
	private String getHisWhere(DtaInvSKey01 sKey01) {
		StringBuilder sb = new StringBuilder();
		if (!sKey01.kennzDatumVon.isContentEmpty()) {
			sb.append(" and ");
			// kennzDatumBis "bis" takes precedence and gives the range datumVon to datumBis.
			// Otherwise kennzDatumVon picks one day ("="), an open start ("von") or an open end
			// ("bis"), all using datumVon.
			if (sKey01.kennzDatumBis.toString().trim().equals("bis")) {
				sb.append("zeitstempel>='").append(sKey01.datumVon.toInternalString()).append("0000000000' and ")
						.append("zeitstempel<='").append(sKey01.datumBis.toInternalString()).append("9999999999' ");
			} else if (sKey01.kennzDatumVon.toString().trim().equals("=")) {
				sb.append("zeitstempel>='").append(sKey01.datumVon.toInternalString()).append("0000000000' and ")
						.append("zeitstempel<='").append(sKey01.datumVon.toInternalString()).append("9999999999' ");
			} else if (sKey01.kennzDatumVon.toString().trim().equals("von")) {
				sb.append("zeitstempel>='").append(sKey01.datumVon.toInternalString()).append("0000000000' ");
			} else if (sKey01.kennzDatumVon.toString().trim().equals("bis")) {
				sb.append("zeitstempel<='").append(sKey01.datumVon.toInternalString()).append("9999999999' ");
			}
		}
		return sb.toString();
	}

	/**
	 * bucKr 1, 2 and 3 pass (true,false), (false,true) and (true,true) to getBucKrWhere. With
	 * items this applies only when the haushalt is filled and not "0000". pKey null counts the
	 * whole table.
	 */
	private int count(String table, DtaMandantPKey pKey, B2DataElementItem[] items, int bucKr) throws SQLException {
		StringBuffer sb = null;
		String s = "";
		String bucKrWhere = "";
		if (pKey != null && items != null) {
			sb = new StringBuffer();
			sb.append(" and ");
			for (int i = 0; i < items.length; i++) {
				sb.append(items[i].getDbFieldName()).append("=? and ");
			}
			// Cuts off the trailing "and ", e.g. items a,b give " and a=? and b=? ".
			s = sb.toString().substring(0, sb.lastIndexOf("and "));
			ResultSet rs = null;
			if (bucKr > 0 && !pKey.haushalt.isContentEmpty() && !pKey.haushalt.toString().equals("0000")) {
				if (bucKr == 2) {
					bucKrWhere = Methods.getBucKrWhere("", pKey.haushalt.toString(), false, true);
				} else if (bucKr == 1) {
					bucKrWhere = Methods.getBucKrWhere("", pKey.haushalt.toString(), true, false);
				} else if (bucKr == 3) {
					bucKrWhere = Methods.getBucKrWhere("", pKey.haushalt.toString(), true, true);
				}
				rs = sql.executeQuery("select count(*) from " + table + " where mandant=? " + bucKrWhere + s, new Object[]{pKey.mandant, items});
			} else {
				// With items, -1 filters by the exact haushalt. Without items (below), -1 filters
				// by mandant only, while other non-positive values filter by haushalt.
				if (bucKr == -1 && !pKey.haushalt.isContentEmpty() && !pKey.haushalt.toString().equals("0000")) {
					rs = sql.executeQuery("select count(*) from " + table + " where mandant=? and haushalt=? " + s, new Object[]{pKey, items});
				} else {
					rs = sql.executeQuery("select count(*) from " + table + " where mandant=? " + s, new Object[]{pKey.mandant, items});
				}
			}
			try {
				if (rs.next()) {
					return rs.getInt(1);
				}
				return 0;
			} finally {
				sql.close(rs);
			}
		} else if (pKey != null) {
			ResultSet rs = null;
			if (bucKr > 0 && !pKey.haushalt.isContentEmpty()) {
				if (bucKr == 2) {
					bucKrWhere = Methods.getBucKrWhere("", pKey.haushalt.toString(), false, true);
				} else if (bucKr == 1) {
					bucKrWhere = Methods.getBucKrWhere("", pKey.haushalt.toString(), true, false);
				} else if (bucKr == 3) {
					bucKrWhere = Methods.getBucKrWhere("", pKey.haushalt.toString(), true, true);
				}
				rs = sql.executeQuery("select count(*) from " + table + " where mandant=? " + bucKrWhere, new Object[]{pKey.mandant});
			} else {
				if (bucKr == -1) {
					rs = sql.executeQuery("select count(*) from " + table + " where mandant=? ", new Object[]{pKey.mandant});
				} else {
					rs = sql.executeQuery("select count(*) from " + table + " where mandant=? and haushalt=? ", new Object[]{pKey});
				}
			}
			try {
				if (rs.next()) {
					return rs.getInt(1);
				}
				return 0;
			} finally {
				sql.close(rs);
			}
		} else {
			ResultSet rs = sql.executeQuery("select count(*) from " + table, null);
			try {
				if (rs.next()) {
					return rs.getInt(1);
				}
				return 0;
			} finally {
				sql.close(rs);
			}
		}
	}

	/**
	 * A null levels array counts as no levels. BUKREISGESAMT drops every haushalt filter, even if
	 * other levels are given. Without any level the exact haushalt is required.
	 */
	private int count2(String table, DtaMandantPKey pKey, B2DataElementItem[] items, boolean ignoreCase, BuckreisEnum... levels) throws SQLException {
		StringBuffer sb = new StringBuffer();

		List<BuckreisEnum> bucs = null;
		if (levels != null)
			bucs = Arrays.asList(levels);
		else
			bucs = new ArrayList<BuckreisEnum>();
		boolean vater = bucs.contains(BuckreisEnum.BUKREISVATER);
		boolean kinder = bucs.contains(BuckreisEnum.BUKREISKINDER);
		boolean gesamt = bucs.contains(BuckreisEnum.BUKREISGESAMT);

		// Parameters are collected in the same order the placeholders are appended. The two must
		// stay in step.
		List<B2DataItem> sequence = new ArrayList<>();
		if (pKey != null) {
			sb.append(" mandant=?");
			sequence.add(pKey.mandant);
			if (!gesamt) {
				if (vater || kinder) {
					sb.append(Methods.getBucKrWhere("", pKey.haushalt.toString(), vater, kinder));
				} else {
					sb.append(" and haushalt=?");
					sequence.add(pKey.haushalt);
				}
			}
		}
		for (int i = 0; i < items.length; i++) {
			if (sb.length() != 0)
				sb.append(" and ");
			if (ignoreCase) {
				// LOWER on both sides makes the item comparison case-insensitive. The mandant and
				// haushalt comparisons stay exact.
				sb.append("LOWER(").append(items[i].getDbFieldName()).append(")=LOWER(?)");
			} else {
				sb.append(items[i].getDbFieldName()).append("=?");
			}
			sequence.add(items[i]);
		}
		int anzahl = 0;
		ResultSet rs = sql.executeQuery("select count(*) from " + table + " where" + sb.toString(), sequence.toArray());
		try {
			if (rs.next()) {
				anzahl = rs.getInt(1);
			}
		} finally {
			sql.close(rs);
		}
		return anzahl;
	}

	/**
	 * The key supplies both the where clause and its parameters. Returns null when no row matches.
	 * Only the first row is read.
	 */
	private B3AbstractDataGroupItem get(String table, B3AbstractDataGroupItem key, Class<? extends B3AbstractDataGroupItem> clazz) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, SQLException {
		B3AbstractDataGroupItem io = (B3AbstractDataGroupItem) clazz.getDeclaredConstructor().newInstance();
		StringBuffer sb = new StringBuffer();
		sb.append("select ").append(io.getSelectString())
				.append(" from ").append(table)
				.append(" where ").append(key.getWhereString());

		ResultSet rs = sql.executeQuery(sb.toString(), new Object[]{key});
		try {
			if (rs.next()) {
				io.setContent(rs);
			} else {
				return null;
			}
		} finally {
			sql.close(rs);
		}
		return io;
	}

	/**
	 * Adds parameters to the caller's list in placeholder order. Same level rules as count2, but
	 * always case-sensitive.
	 */
	private StringBuffer createWhereKlausel(List<B2DataItem> parmlist, DtaMandantPKey pKey, B2DataElementItem[] items, BuckreisEnum... levels) {

		List<BuckreisEnum> bucs = null;
		if (levels != null)
			bucs = Arrays.asList(levels);
		else
			bucs = new ArrayList<BuckreisEnum>();

		boolean vater = bucs.contains(BuckreisEnum.BUKREISVATER);
		boolean kinder = bucs.contains(BuckreisEnum.BUKREISKINDER);
		boolean gesamt = bucs.contains(BuckreisEnum.BUKREISGESAMT);

		StringBuffer sb = new StringBuffer();
		if (pKey != null) {
			sb.append(" mandant=?");
			parmlist.add(pKey.mandant);
			if (!gesamt) {
				if (vater || kinder) {
					sb.append(Methods.getBucKrWhere("", pKey.haushalt.toString(), vater, kinder));
				} else {
					sb.append(" and haushalt=?");
					parmlist.add(pKey.haushalt);
				}
			}
		}
		for (int i = 0; i < items.length; i++) {
			if (sb.length() != 0)
				sb.append(" and ");
			sb.append(items[i].getDbFieldName()).append("=?");
			parmlist.add(items[i]);
		}
		return sb;
	}

	private <T extends B3AbstractDataGroupItem> List<T> query(String table, DtaMandantPKey pKey
			, Class<T> clazz, B2DataElementItem[] items, BuckreisEnum... levels) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, SQLException {
		List<T> list = new ArrayList<>();
		List<B2DataItem> parmlist = new ArrayList<>();
		StringBuffer sb = createWhereKlausel(parmlist, pKey, items, levels);
		// This instance only supplies the select list. Each row gets its own new instance, so list
		// entries never share state.
		T io = (T) clazz.getDeclaredConstructor().newInstance();
		ResultSet rs = sql.executeQuery("select " + io.getSelectString() + " from " + table + " where " + sb.toString(),
				parmlist.toArray());
		try {
			while (rs.next()) {
				T obj = (T) clazz.getDeclaredConstructor().newInstance();
				obj.setContent(rs);
				list.add(obj);
			}
		} finally {
			sql.close(rs);
		}
		return list;
	}

}
