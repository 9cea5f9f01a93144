package de.ixnovo.Kai;

import de.ixnovo.Kai.data.DtaAbiBereich;
import de.ixnovo.Kai.data.DtaAbiBereichData;
import de.ixnovo.Kai.data.DtaAbiBereichPKey;
import de.ixnovo.Kai.data.DtaAbiStammPKey;
import de.ixnovo.Kai.data.DtaEtagePKey;
import de.ixnovo.Kai.data.DtaGebaeudePKey;
import de.ixnovo.Kai.data.DtaInvData;
import de.ixnovo.Kai.data.DtaInvPKey;
import de.ixnovo.Kai.data.DtaRaumPKey;
import de.ixnovo.halloServer.AbstractApplication;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.messages.B3MessageListener;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Application extends AbstractApplication implements B3MessageListener {

	private AbstractSql sql;

	/**
     * Checken, ob die übergebenen Gebäudedaten in anderem ABINR-Bericht als diesem bereits vorkommen.
     * @param data
     * @return null, wenn die Daten noch nicht in einem anderen Bericht enthalten sind, sonst die ABI-Nummer des gefundenen Berichts
     * @throws SQLException
     */
    private String checkGebaeudeAgainstAbiBereich(DtaGebaeudePKey data) throws SQLException {
        // Only manHH and gebaeude are set, so every area in this building, whatever its floor,
        // room, type or org, counts as overlapping.
        DtaAbiBereich temp = new DtaAbiBereich();
        temp.pKey.abistammPKey.manHH.copyFrom(data.manHH);
        temp.data.gebaeude.copyFrom(data.gebaeude);
        return uniqueAbiBereiche(temp.pKey, temp.data, true, false);
    }
	
	/**
     * Checken, ob die übergebenen Etagendaten in anderem ABINR-Bericht als diesem bereits vorkommen.
     * @param data
     * @return null, wenn die Daten noch nicht in einem anderen Bericht enthalten sind, sonst die ABI-Nummer des gefundenen Berichts
     * @throws SQLException
     */
    private String checkEtageAgainstAbiBereich(DtaEtagePKey data) throws SQLException {
        DtaAbiBereich temp = new DtaAbiBereich();
        temp.pKey.abistammPKey.manHH.copyFrom(data.gebaeudeKey.manHH);
        temp.data.gebaeude.copyFrom(data.gebaeudeKey.gebaeude);
        temp.data.etage.copyFrom(data.etage);
        return uniqueAbiBereiche(temp.pKey, temp.data, true, false);
    }
	
	/**
     * Checken, ob die übergebenen Raumdaten in anderem ABINR-Bericht als diesem bereits vorkommen.
     * @param data
     * @return null, wenn die Daten noch nicht in einem anderen Bericht enthalten sind, sonst die ABI-Nummer des gefundenen Berichts
     * @throws SQLException
     */
    private String checkRaumAgainstAbiBereich(DtaRaumPKey data) throws SQLException {
        DtaAbiBereich temp = new DtaAbiBereich();
        temp.pKey.abistammPKey.manHH.copyFrom(data.etageKey.gebaeudeKey.manHH);
        temp.data.gebaeude.copyFrom(data.etageKey.gebaeudeKey.gebaeude);
        temp.data.etage.copyFrom(data.etageKey.etage);
        temp.data.raum.copyFrom(data.raum);
        return uniqueAbiBereiche(temp.pKey, temp.data, true, false);
    }
	
    /**
     * Checken, ob das übergebene Gerät in anderem ABINR-Bericht als diesem bereits vorkommt.
     * @param key
     * @param data
     * @return null, wenn das Gerät noch nicht in einem anderen Bericht enthalten ist, sonst die ABI-Nummer des gefundenen Berichts
     * @throws SQLException
     */
    private String checkInventarAgainstAbiBereich(DtaInvPKey key, DtaInvData data) throws SQLException {
        DtaAbiBereich temp = new DtaAbiBereich();
        temp.pKey.abistammPKey.manHH.copyFrom(key.manHH);
        temp.data.orgeinheit.copyFrom(data.orgEinheit);
        temp.data.bereich.copyFrom(data.bereich);
        temp.data.gebaeude.copyFrom(data.gebaeude);
        temp.data.etage.copyFrom(data.etage);
        temp.data.raum.copyFrom(data.raum);
        temp.data.hauptTyp.copyFrom(data.hauptTyp);
        temp.data.unterTyp.copyFrom(data.unterTyp);
        // doGebaeude false gives no Buchungskreis prefix and the other variant of the
        // Buchungskreis clause.
        return uniqueAbiBereiche(temp.pKey, temp.data, false, false);
    }
	
    /**
     * Sucht den ersten anderen ABI-Bereich, dessen Ort, Typ und Organisationseinheit sich mit den übergebenen Daten überschneiden.
     * @return null, wenn keiner gefunden wurde, sonst dessen ABI-Nummer (bei doGebaeude und abweichendem Buchungskreis mit vorangestelltem Buchungskreis)
     */
    private String uniqueAbiBereiche(DtaAbiBereichPKey key, DtaAbiBereichData data, boolean doGebaeude, boolean doGesamt) throws SQLException {
        DtaAbiBereich compare = new DtaAbiBereich();
        String bukr = null;
        String where = doGebaeude?Methods.getBucKrWhere("b", key.getBucKr(), false, true):Methods.getBucKrWhere("b", key.getBucKr(), false, false);

        String r = null;
        String s = doGesamt?"":"and s.status>0";
        // The record itself is excluded by abinummer and bernummer. abistamm rows without an
        // abibereich join with NULLs, so not(...) is not true and they drop out as well. Only
        // status up to 3 is searched, and status 0 also drops out unless doGesamt.
        ResultSet rs = sql.executeQuery("select " + compare.getSelectString("b") +
        		" from abistamm s left join abibereich b on s.mandant=b.mandant and s.haushalt=b.haushalt and s.abinummer=b.abinummer "+
        		" where s.mandant=? "+where+" and not(b.abinummer=? and b.bernummer=?) and s.status<=3 "+s+" order by b.haushalt, b.gebaeude, b.etage, b.raum",
        		key.abistammPKey.manHH.mandant, key.abistammPKey.abinummer, key.bernummer);
        try {
            // r is null whenever an iteration starts, because any hit breaks out, so each row is
            // judged fresh by the location, type and org filters.
            while(rs.next()) {
                compare.setContent(rs);

                bukr = compare.pKey.getBucKr();

                // An identical area counts as a location hit, but the type and org checks below
                // can still reset r to null.
                if(compare.isContentEqual(data)) {
                	r = compare.pKey.abistammPKey.abinummer.toString();
                } else {
                	// An empty building on either side matches any location. Different buildings
                	// leave r null, and the row is rejected.
                	if (!compare.data.gebaeude.isContentEmpty() && !data.gebaeude.isContentEmpty()) {
                		// gebaeude vorhanden
                    	if (compare.data.gebaeude.isContentEqual(data.gebaeude)) {
                    		// The coarser entry covers the finer one. A missing floor covers every
                    		// floor of the building, and a missing room every room of the floor.
                    		if (compare.data.etage.isContentEmpty() || data.etage.isContentEmpty()) {
                        		r = compare.pKey.abistammPKey.abinummer.toString();
                    		} else {
                        		if (compare.data.etage.isContentEqual(data.etage)) {
                            		if (compare.data.raum.isContentEmpty() || data.raum.isContentEmpty()) {
                                		r = compare.pKey.abistammPKey.abinummer.toString();
                            		} else {
                                		if (compare.data.raum.isContentEqual(data.raum)) {
                                    		r = compare.pKey.abistammPKey.abinummer.toString();
                                		}
                            		}
                        		}
                    		}
                    	}
                	} else {
                    	r = compare.pKey.abistammPKey.abinummer.toString();
                	}
                }

            	// The type filter runs only after a location hit. An empty hauptTyp on either side
            	// matches any type, and an empty unterTyp matches any subtype of the same
            	// hauptTyp.
            	if (r != null) {
                	if (!compare.data.hauptTyp.isContentEmpty() && !data.hauptTyp.isContentEmpty()) {
                		// hauptTyp vorhanden
                    	if (compare.data.hauptTyp.isContentEqual(data.hauptTyp)) {
                    		if (compare.data.unterTyp.isContentEmpty() || data.unterTyp.isContentEmpty()) {
                        		r = compare.pKey.abistammPKey.abinummer.toString();
                    		} else {
                    			if (compare.data.unterTyp.isContentEqual(data.unterTyp)) {
                            		r = compare.pKey.abistammPKey.abinummer.toString();
                    			} else {
                    				r=null;
                    			}
                    		}
                    	} else {
                    		r=null;
                    	}
                	} else {
                    	r = compare.pKey.abistammPKey.abinummer.toString();
                	}
            	}

            	// Same rule as for types, applied to orgeinheit and bereich.
            	if (r != null) {
                	if (!compare.data.orgeinheit.isContentEmpty() && !data.orgeinheit.isContentEmpty()) {
                		// org vorhanden
                		if (compare.data.orgeinheit.isContentEqual(data.orgeinheit)) {
                    		if (compare.data.bereich.isContentEmpty() || data.bereich.isContentEmpty()) {
                    			r = compare.pKey.abistammPKey.abinummer.toString();
                    		} else {
                    			if (compare.data.bereich.isContentEqual(data.bereich)) {
                    				r = compare.pKey.abistammPKey.abinummer.toString();
                    			} else {
                    				r = null;
                    			}
                    		}
                		} else {
                			r = null;
                		}
                	} else {
                    	r = compare.pKey.abistammPKey.abinummer.toString();
                	}
            	} 

            	// The first hit in the order haushalt, gebaeude, etage, raum decides the result.
            	if (r!=null) {
                	break;
            	}
            }
            if (r == null)
                return null;
            // bukr comes from the matching row, since the loop breaks right after a hit. For
            // example, bukr "12 " and r "0815" give "12/0815".
            if(doGebaeude && !bukr.equals(key.getBucKr()))
                return bukr.trim()+"/"+r;
            else
                return r;
        }
        finally {
            // Also runs on the early return and when an SQLException is thrown.
            sql.close(rs);
        }
    }

}
