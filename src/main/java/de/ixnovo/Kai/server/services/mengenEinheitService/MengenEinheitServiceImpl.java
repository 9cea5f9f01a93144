/*
 * Looks up a MengenEinheit by filling a new pojo with the Buchungskreis's Mandant and Buckr plus
 * the unit string, then handing it with a key name to the inherited getPojoByName.
 */
package de.ixnovo.Kai.server.services.mengenEinheitService;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.MengenEinheit;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;

public class MengenEinheitServiceImpl extends AbstractKaiServiceImpl implements MengenEinheitService {
    @Override
    public MengenEinheit getMengeneinheit(User currentUser, Buchungskreis buchungskreis, String einheit) {
        MengenEinheit pojo = new MengenEinheit();
        pojo.setMandant(buchungskreis.getMandant());
        pojo.setBuckr(buchungskreis.getBuckr());
        pojo.setEinheit(einheit);
        // The key name given here names the same three fields, Mandant, Buckr and unit, that were
        // set on the pojo just above.
        return (MengenEinheit)getPojoByName(pojo, "SKEY_MANDANT_BUCKR_MENGENEINHEIT");
    }
}
