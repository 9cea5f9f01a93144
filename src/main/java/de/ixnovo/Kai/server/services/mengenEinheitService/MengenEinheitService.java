/*
 * Declares the lookup of a single MengenEinheit by its unit string within a given Buchungskreis.
 */
package de.ixnovo.Kai.server.services.mengenEinheitService;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.MengenEinheit;
import de.ixnovo.Kai.pojo.User;

public interface MengenEinheitService {
    MengenEinheit getMengeneinheit(User currentUser, Buchungskreis buchungskreis, String einheit);
}
