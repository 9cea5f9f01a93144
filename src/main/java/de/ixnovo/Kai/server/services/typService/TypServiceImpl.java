/*
 * Each lookup builds an empty probe pojo and fills it with the mandant and buckr from
 * requestedUser plus the type keys. It then hands the probe to the inherited getPojoByName under a
 * named key and casts the result. requestedUser must not be null, because both methods dereference
 * it first.
 */
package de.ixnovo.Kai.server.services.typService;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.HauptTyp;
import de.ixnovo.Kai.pojo.UnterTyp;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;

public class TypServiceImpl extends AbstractKaiServiceImpl implements TypService {
    @Override
    public HauptTyp getHaupttyp(User currentUser, Buchungskreis requestedUser, String typ) {
        HauptTyp ht = new HauptTyp();
        ht.setMandant(requestedUser.getMandant());
        ht.setBuckr(requestedUser.getBuckr());
        ht.setHaupttyp(typ);
        // The key name lists the same fields the probe has just been given.
        return (HauptTyp) getPojoByName(ht, "SKEY_MANDANT_BUCKR_HT");
    }

    @Override
    public UnterTyp getUntertyp(User currentUser, Buchungskreis requestedUser, String typ, String subTyp) {
        UnterTyp ut = new UnterTyp();
        ut.setMandant(requestedUser.getMandant());
        ut.setBuckr(requestedUser.getBuckr());
        ut.setHaupttyp(typ);
        ut.setUntertyp(subTyp);
        // Identical to getHaupttyp except that it also sets the subtype and uses a key name with
        // one more part.
        return (UnterTyp) getPojoByName(ut, "SKEY_MANDANT_BUCKR_HT_UT");
    }
}
