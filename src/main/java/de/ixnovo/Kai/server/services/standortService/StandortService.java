/*
 * Declares lookups of the three Standort levels within a Buchungskreis. Each deeper level is
 * addressed by the codes of all levels above it plus its own.
 */
package de.ixnovo.Kai.server.services.standortService;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Standort1;
import de.ixnovo.Kai.pojo.Standort2;
import de.ixnovo.Kai.pojo.Standort3;
import de.ixnovo.Kai.pojo.User;

public interface StandortService {
    Standort1 getStandort1(User currentUser, Buchungskreis buchungskreis, String standort1);
    Standort2 getStandort2(User user, Buchungskreis buchungskreis, String s1, String s2);
    Standort3 getStandort3(User user, Buchungskreis buchungskreis, String s1, String s2, String s3);
}
