/*
 * Declares lookups of a HauptTyp, and of an UnterTyp below it, for the mandant and buckr of a
 * Buchungskreis.
 */
package de.ixnovo.Kai.server.services.typService;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.HauptTyp;
import de.ixnovo.Kai.pojo.UnterTyp;
import de.ixnovo.Kai.pojo.User;

public interface TypService {
    HauptTyp getHaupttyp(User currentUser, Buchungskreis requestedUser, String typ);
    UnterTyp getUntertyp(User currentUser, Buchungskreis requestedUser, String typ, String subTyp);
}
