/*
 * Declares lookups of FreifeldDef records for a Buchungskreis, filtered by HauptTyp and UnterTyp,
 * and of Freifeld objects that pair each definition with its Rubrik; both return raw lists sorted
 * by name.
 */
package de.ixnovo.Kai.server.services.freifeldDefService;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.HauptTyp;
import de.ixnovo.Kai.pojo.UnterTyp;
import de.ixnovo.Kai.pojo.User;

import java.util.List;

public interface FreifeldDefService {
    /**
     * @return List&lt;FreifeldDef&gt;, nach name sortiert.
     */
    List getAllFreifeldDef(User user, Buchungskreis buckr, HauptTyp haupttyp, UnterTyp untertyp, boolean includeCommon) throws DatabaseException;

    /**
     * @return List&lt;Freifeld&gt;, nach name sortiert.
     */
    List getFreifeldList(User user, String mandant, String buckr, String haupttyp, String untertyp, List rubriken) throws DatabaseException;
}
