/*
 * Resolves Standort1, Standort2 and Standort3 records for a Buchungskreis. Each method fills a new
 * pojo with Mandant, Buckr and the given codes, then passes it with a key name to the inherited
 * getPojoByName. Each level's key adds one code to the key of the level above.
 */
package de.ixnovo.Kai.server.services.standortService;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Standort1;
import de.ixnovo.Kai.pojo.Standort2;
import de.ixnovo.Kai.pojo.Standort3;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;

public class StandortServiceImpl extends AbstractKaiServiceImpl implements StandortService {
    @Override
    public Standort1 getStandort1(User currentUser, Buchungskreis buchungskreis, String standort1) {
        Standort1 pojo = new Standort1();
        pojo.setMandant(buchungskreis.getMandant());
        pojo.setBuckr(buchungskreis.getBuckr());
        pojo.setStandort1(standort1);
        // The key covers Mandant, Buckr and the Standort1 code only.
        return (Standort1)getPojoByName(pojo, "SKEY_MANDANT_BUCKR_S1");
    }

    @Override
    public Standort2 getStandort2(User currentUser, Buchungskreis buchungskreis, String standort1, String standort2) {
        Standort2 pojo = new Standort2();
        pojo.setMandant(buchungskreis.getMandant());
        pojo.setBuckr(buchungskreis.getBuckr());
        pojo.setStandort1(standort1);
        pojo.setStandort2(standort2);
        // A Standort2 is addressed together with its parent code, so the same standort2 under a
        // different standort1 is a different lookup.
        return (Standort2)getPojoByName(pojo, "SKEY_MANDANT_BUCKR_S1_S2");
    }

    @Override
    public Standort3 getStandort3(User currentUser, Buchungskreis buchungskreis, String standort1, String standort2, String standort3) {
        Standort3 pojo = new Standort3();
        pojo.setMandant(buchungskreis.getMandant());
        pojo.setBuckr(buchungskreis.getBuckr());
        pojo.setStandort1(standort1);
        pojo.setStandort2(standort2);
        pojo.setStandort3(standort3);
        // A Standort3 lookup needs all three codes; the key name lists S1, S2 and S3, matching the
        // fields set just above.
        return (Standort3)getPojoByName(pojo, "SKEY_MANDANT_BUCKR_S1_S2_S3");
    }
}
