/*
 * Merges field definitions for an AnlTab from two sources, application XML and database rows, and
 * also looks up one AnlTab by the mandant and buckr of a Buchungskreis plus a table name.
 * getAnlTabFeldDefs first turns the XML elements into definitions with temporary ids. It then
 * overlays database values onto them, matched by field name, and appends database X and Z fields.
 * Finally it removes all X and Z fields unless xzfelder is true.
 */
package de.ixnovo.Kai.server.services.anlagenTableauService;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.XML;
import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.spring.SQLHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.jdom2.Element;

public class AnlagenTableauServiceImpl extends AbstractKaiServiceImpl implements AnlagenTableauService {

	@Override
	public AnlTab getAnlTab(User user, Buchungskreis buchungskreis, String tabname) {
		AnlTab anlTab = new AnlTab();
		anlTab.setMandant(buchungskreis.getMandant());
		anlTab.setBuckr(buchungskreis.getBuckr());
		anlTab.setTabname(tabname);
		// The example pojo carries mandant, buckr and tabname, and the inherited getPojoByName
		// resolves it through the search key SKEY_MANDANT_BUCKR_TABNAME.
		return (AnlTab) getPojoByName(anlTab, "SKEY_MANDANT_BUCKR_TABNAME");
	}

	@Override
	public List getAnlTabFeldDefs(User user, Buchungskreis buchungskreis, AnlTab atab, String lang, boolean xzfelder)
			throws DatabaseException {
		List<AnlTabFeldDef> afdl = new ArrayList<>();

		// Definitionen aus der Software interpretieren
		if (atab.getApplid() != null && atab.getApplmode() != null) {
			List appldl = XML.getResultList(atab.getApplid(), atab.getApplmode().name(), lang);
			if (appldl != null) {
				for (Object o : appldl) {
					Element el = (Element) o;
					AnlTabFeldDef afd = XML.createAnlTabFeldDefFromXml(atab, el);
					// Temporary ids are BASE_TEMPID plus the list size before adding, so the first
					// XML definition gets BASE_TEMPID + 0 and the second BASE_TEMPID + 1; a
					// database match later replaces the id.
					afd.setId(Const.BASE_TEMPID + afdl.size());
					afdl.add(afd);
				}
			}
		}

		// Definitionen aus der Datenbank
		if (atab.getTabname() != null) {
			AnlTabFeldDef key = new AnlTabFeldDef();
			key.setMandant(atab.getMandant());
			key.setBuckr(atab.getBuckr());
			key.setTabname(atab.getTabname());
			List<AnlTabFeldDef> dbdl = SQLHelper.selectAllSearchKey(getSql(), key, "SKEY_MANDANT_BUCKR_TABNAME");
			if (!dbdl.isEmpty()) {
				// A TreeMap keyed by field name; if two rows share a field name, the merge
				// function keeps the first row.
				Map<String, AnlTabFeldDef> dbm = dbdl.stream()
						.collect(Collectors.toMap(afd -> afd.getFieldname(), afd -> afd, (afd1, afd2) -> afd1, TreeMap::new));

				// Softwareliste mit Daten aus der Datenbankliste auffüllen
				afdl.forEach(afd1 -> {
					// Every XML-derived definition gets the tableau's mandant, buckr and tabname,
					// whether or not a database row matches.
					afd1.setMandant(atab.getMandant());
					afd1.setBuckr(atab.getBuckr());
					afd1.setTabname(atab.getTabname());
					AnlTabFeldDef afd2 = dbm.get(afd1.getFieldname());
					if (afd2 != null) {
						// die Daten auffüllen
						afd1.setId(afd2.getId());
						afd1.setModus(afd2.getModus());
						afd1.setKategorie(afd2.getKategorie());
						afd1.setFormel(afd2.getFormel());
						afd1.setWerte(afd2.getWerte());
						afd1.setSource(afd2.getSource());
						afd1.setUpdatemode(afd2.getUpdatemode());
						afd1.setBemerkung(afd2.getBemerkung());
					}
				});

				// übrig gebliebene X und Z Felder der Datenbankliste an die
				// Softwareliste hängen
				dbdl.stream()
					.filter(afd -> (afd.getFieldname().startsWith("X") || afd.getFieldname().startsWith("Z")))
					.forEach(afd -> {
						// Whether a row already present in the list is skipped depends on
						// AnlTabFeldDef.equals.
						if (!afdl.contains(afd))
							afdl.add(afd);
					});
			}
		}

		// sollen die X und Z Felder entfernt werden?
		if (!xzfelder) {
			// This runs after the merge, so it removes X and Z fields from both the XML and the
			// database.
			afdl.removeIf(afd -> (afd.getFieldname().startsWith("X") || afd.getFieldname().startsWith("Z")));
		}
		// XML definitions come first in XML order, then the appended database fields; the list is
		// empty if neither source yields anything.
		return afdl;
	}

}
