/*
 * Resolves OrgEinheit and Bereich records. Each method builds a new pojo from the Buchungskreis's
 * Mandant and Buckr plus the given codes, then passes it with a key name to getPojoByName,
 * inherited from AbstractKaiServiceImpl, and casts the result.
 */
package de.ixnovo.Kai.server.services.orgEinheitService;

import de.ixnovo.Kai.pojo.Bereich;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.OrgEinheit;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;

public class OrgEinheitServiceImpl extends AbstractKaiServiceImpl implements OrgEinheitService {
    @Override
    public OrgEinheit getOrgeinheit(User currentUser, Buchungskreis buchungskreis, String oe) {
        OrgEinheit pojo = new OrgEinheit();
        pojo.setMandant(buchungskreis.getMandant());
        pojo.setBuckr(buchungskreis.getBuckr());
        pojo.setOrgeinheit(oe);
        return (OrgEinheit)getPojoByName(pojo, "SKEY_MANDANT_BUCKR_ORGEINHEIT");
    }

    @Override
    public Bereich getBereich(User currentUser, Buchungskreis buchungskreis, String oe,String be) {
        Bereich pojo = new Bereich();
        pojo.setMandant(buchungskreis.getMandant());
        pojo.setBuckr(buchungskreis.getBuckr());
        pojo.setOrgeinheit(oe);
        pojo.setBereich(be);
        // Both oe and be go into the key, so a Bereich is looked up inside its OrgEinheit, not by
        // its own code alone.
        return (Bereich)getPojoByName(pojo, "SKEY_MANDANT_BUCKR_OE_BE");
    }

}
