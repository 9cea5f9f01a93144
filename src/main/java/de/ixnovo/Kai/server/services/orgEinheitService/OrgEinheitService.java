/*
 * Declares lookups of an OrgEinheit by its code, and of a Bereich by OrgEinheit and Bereich code,
 * both within a Buchungskreis.
 */
package de.ixnovo.Kai.server.services.orgEinheitService;

import de.ixnovo.Kai.pojo.Bereich;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.OrgEinheit;
import de.ixnovo.Kai.pojo.User;

public interface OrgEinheitService {
    OrgEinheit getOrgeinheit(User currentUser, Buchungskreis buchungskreis, String oe);
    Bereich getBereich(User user, Buchungskreis buchungskreis, String oe, String be);
}
