package de.ixnovo.Kai.server.services.anlagenTableauService;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;

import java.util.List;

public interface AnlagenTableauService {

	/**
	 * Liest das Anlagentableau mit dem angegebenen Namen zu einem Buchungskreis.
	 * @param user Der Benutzer.
	 * @param buchungskreis Der Buchungskreis.
	 * @param tabname Anlagentabellenname.
	 * @return das gefundene Anlagentableau
	 */
	AnlTab getAnlTab(User user, Buchungskreis buchungskreis, String tabname);

	/**
	 * Returns the software field definitions from XML, merged with the database rows for atab's
	 * table. X and Z fields are dropped unless xzfelder is true.
	 */
	List getAnlTabFeldDefs(User user, Buchungskreis buchungskreis, AnlTab atab, String lang, boolean xzfelder)
			throws DatabaseException;

}
