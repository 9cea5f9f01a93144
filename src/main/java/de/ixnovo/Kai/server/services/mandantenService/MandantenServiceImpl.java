/*
 * Looks up Mandant and Buchungskreis rows and narrows the full lists down to those a user may use
 * in a given ManBuckrMode. Single lookups replace null keys with empty strings, pass them through
 * Methods.trimRight and upper-case them before a named search-key query. getAllMandanten and
 * getAllBuchungskreise each load every row and map the user's compact permissions by
 * "mandant|buckr". They then remove rows whose five permission flags sum to zero, and
 * getAllMandanten also drops unlicensed Mandanten outside the admin modes. Each list method calls
 * the other through serviceProvider, but only in different modes (SYNC and
 * ADMIN_MIT_EREIGNISPROTOKOLL), so the calls never loop.
 */
package de.ixnovo.Kai.server.services.mandantenService;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.Permission;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;
import de.ixnovo.Kai.shared.exception.LizenzException;
import de.ixnovo.spring.SQLHelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class MandantenServiceImpl extends AbstractKaiServiceImpl implements MandantenService {
    @Override
    public Mandant getMandant(User login, String mandant) {
        Mandant mandant1 =new Mandant();
        // Null becomes an empty string before trimming and upper-casing, so the search-key lookup
        // never receives a null Mandant.
        mandant1.setMandant(Methods.trimRight(Optional.ofNullable(mandant).orElse("")).toUpperCase());
        return SQLHelper.selectSearchKey(getSql() , mandant1, "SKEY_MANDANT");
    }

    @Override
    public Buchungskreis getBuchungskreis(User login, String mandant,String buckr) {
        Buchungskreis buchungskreis =new Buchungskreis();
        buchungskreis.setMandant(Methods.trimRight(Optional.ofNullable(mandant).orElse("")).toUpperCase());
        buchungskreis.setBuckr(Methods.trimRight(Optional.ofNullable(buckr).orElse("")).toUpperCase());
        // Both key parts get the same normalisation, and the lookup uses the combined key
        // SKEY_MANDANT_BUCKR.
        return SQLHelper.selectSearchKey(getSql() , buchungskreis, "SKEY_MANDANT_BUCKR");
    }

    @Override
    public List getAllMandanten(User user,ManBuckrMode mode) throws DatabaseException {
        // Every row is loaded here and all filtering below happens in memory with removeIf.
        List mandanten=SQLHelper.selectAll(getSql(), Mandant.class);

        List<Permission> permissions = serviceProvider.getUserService().getAllCompactMandantPermissions(user, user, mode);
        // Key example: Mandant M1 with buckr 0001 gives "M1|0001", and a Mandant-wide entry with
        // empty buckr gives "M1|". On duplicate keys the later permission wins.
        Map<String,Permission> permissionMap= permissions.stream().collect(Collectors.toMap(
                perm->perm.getMandant()+"|"+perm.getBuckr(),
                perm->perm,
                (a,b)->b,
                TreeMap::new
        ));


        // Wenn der Benutzer Rechte in der Spalte aller Mandanten (diese Spalte wird explizit vergeben,
        // also muss sie nicht zeilenweise untersucht werden) hat, sollte auf jeden Fall auch der Mandant
        // angezeigt werden. Abweichungen der Zeile werden dann mandantenweise gesondert untersucht.
        boolean allMandantenAllowed = false;
        // Key "|" means both Mandant and buckr are empty. A positive flag sum there lets Mandanten
        // that have no entry of their own pass the filter below.
        Permission permission = permissionMap.get("|");
        if(permission != null && permission.getP_online() + permission.getP_offline() + permission.getP_config() + permission.getP_anl() + permission.getP_admin() > 0) {
            allMandantenAllowed = true;
        }
        final boolean finalAllMandantenAllowed = allMandantenAllowed;

        // A Mandant without its own entry stays only if all Mandanten are allowed. One with its
        // own entry stays only if that entry's flag sum is above zero, so an explicit all-zero row
        // removes it even when "|" grants access. Example: flags 0,1,0,0,0 sum to 1 and keep it.
        mandanten.removeIf((Predicate<Mandant>) m->{
            Permission perm=permissionMap.get(m.getMandant()+"|");
            if (perm == null) return !finalAllMandantenAllowed;
            return perm.getP_online() + perm.getP_offline() + perm.getP_config() + perm.getP_anl() + perm.getP_admin() == 0;
        });

        // Außer in den Admin-Modi werden nur lizenzierte Mandanten geliefert.
        if(mode != ManBuckrMode.ADMIN && mode != ManBuckrMode.ADMIN_MIT_EREIGNISPROTOKOLL) {
            // A LizenzException removes the Mandant, so a missing or unreadable license leaves
            // these modes with an empty list.
            mandanten.removeIf((Predicate<Mandant>) m -> {
                try {
                    return !serviceProvider.getLizenzService().isMandantLizensiert(m);
                } catch (LizenzException e) {
                    return true;
                }
            });
        }
        if(mode==ManBuckrMode.SYNC) {
            //Ein Mandant, in dem keine Buchungskreise enthalten sind, kann in einer Liste für SYNC nicht vorkommen.
            Set<String> buckrMandanten=serviceProvider.getMandantenService().getAllBuchungskreise(user, mode).stream()
                    .map(Buchungskreis::getMandant).collect(Collectors.toSet());
            mandanten.removeIf((Predicate<Mandant>) m->!buckrMandanten.contains(m.getMandant()));
        } else if(mode==ManBuckrMode.ADMIN_MIT_EREIGNISPROTOKOLL && allMandantenAllowed) {
            //Bei Rechten auf alle Mandanten wird ein zusätzlicher Eintrag "Alle Mandanten" angehängt.
            Mandant mandant = new Mandant();
            mandant.setMandant("");
            mandant.setBezeichnung("Alle Mandanten");
            // The added entry has an empty Mandant key, the same empty Mandant part that the "|"
            // permission key uses.
            mandanten.add(mandant);
        }
        return mandanten;
    }

    @Override
    public List getAllBuchungskreise(User user,ManBuckrMode mode) throws DatabaseException {
        List buchungskreise=SQLHelper.selectAll(getSql(), Buchungskreis.class);

        List<Permission> permissions = serviceProvider.getUserService().getAllCompactBuckrPermissions(user, user, mode);
        Map<String,Permission> permissionMap= permissions.stream().collect(Collectors.toMap(
                perm->perm.getMandant()+"|"+perm.getBuckr(),
                perm->perm,
                (a,b)->b,
                TreeMap::new
        ));
        // A Buchungskreis stays only if an entry exists under its exact "mandant|buckr" key with a
        // positive flag sum; unlike getAllMandanten there is no fallback to a wider entry.
        buchungskreise.removeIf((Predicate<Buchungskreis>) m->{
            //Der Buchungskreis 0000 ist die technische "alle-Buchungskreise-Spalte" in den Mandantenparametern.
            //Bei der Synchronisation wird er nicht übertragen.
            if(mode==ManBuckrMode.SYNC && m.getBuckr().equals("0000")) return true;
            else {
                Permission perm=permissionMap.get(m.getMandant()+"|"+m.getBuckr());
                if(perm==null) return true;
                else if (perm.getP_online() + perm.getP_offline() + perm.getP_config() +perm.getP_anl() + perm.getP_admin() == 0) return true;
                else return false;
            }
        });
        //Für jeden Mandanten wird ein zusätzlicher Eintrag "Alle Buchungskreise" angehängt.
        if(mode==ManBuckrMode.ADMIN_MIT_EREIGNISPROTOKOLL) {
            // Uses the same mode, so the extra entries follow getAllMandanten's filtering. When
            // its "Alle Mandanten" entry is present, this also yields an entry with empty Mandant
            // and empty buckr.
            serviceProvider.getMandantenService().getAllMandanten(user, mode).forEach(m -> {
                Buchungskreis allBuchungskreis = new Buchungskreis();
                allBuchungskreis.setMandant(m.getMandant());
                allBuchungskreis.setBuckr("");
                allBuchungskreis.setBezeichnung("Alle Buchungskreise");
                buchungskreise.add(allBuchungskreis);
            });
        }
        return buchungskreise;
    }

    @Override
    public List getAllBuchungskreisePerMandant(User user, Mandant mandant, ManBuckrMode mode) throws DatabaseException {
        // Filters the complete mode-specific result, so added entries such as Alle Buchungskreise
        // remain when their Mandant matches exactly.
        List buckr=getAllBuchungskreise(user, mode);
        buckr.removeIf(b->!((Buchungskreis)b).getMandant().equals(mandant.getMandant()));
        return buckr;
    }

    @Override
    public Buchungskreis getBuchungskreisParams(User user, Buchungskreis entry) {
        // Loads the Mandant's 0000 row and the entry's own row, both normalised by
        // getBuchungskreis, and hands them to mergeBuckr in that order.
        return Methods.mergeBuckr(getBuchungskreis(user,entry.getMandant(),"0000"),getBuchungskreis(user,entry.getMandant(),entry.getBuckr()));
    }

    private static Map tables;
    static {
        tables=new LinkedHashMap();
        tables.put("abibereich",new String[]{"mandant","haushalt"});
        tables.put("abistamm",new String[]{"mandant","haushalt"});
        tables.put("anltab",new String[]{"mandant","haushalt"});
        tables.put("anltabfields",new String[]{"mandant","haushalt"});
        tables.put("batchjob",new String[]{"mandant"});
        tables.put("batchjobresult",new String[]{"mandant"});
        tables.put("benutzer",new String[]{"mandant"});
        tables.put("bereich",new String[]{"mandant","haushalt"});
        tables.put("bewcolvalue",new String[]{"mandant","haushalt"});
        tables.put("bewegungen",new String[]{"mandant","haushalt"});
        tables.put("buchungskreise",new String[]{"mandant","buckr"});
        tables.put("connections",new String[]{"mandant","haushalt"});
        tables.put("documenttemplate",new String[]{"mandant","buckr"});
        tables.put("documenttemplatedata",new String[]{"mandant","buckr"});

        tables.put("ergebnisliste",new String[]{"mandant","haushalt"});
        tables.put("etagen",new String[]{"mandant","haushalt"});
        tables.put("etilay",new String[]{"mandant","haushalt"});
        tables.put("etipos",new String[]{"mandant","haushalt"});
        tables.put("etityp",new String[]{"mandant","haushalt"});
        tables.put("freeitemsdef",new String[]{"mandant","haushalt"});
        tables.put("gangliste",new String[]{"mandant","haushalt"});
        tables.put("gebaeude",new String[]{"mandant","haushalt"});
        tables.put("haupttypen",new String[]{"mandant","haushalt"});
        tables.put("hisdetail",new String[]{"mandant","haushalt"});
        tables.put("historie",new String[]{"mandant","haushalt"});
        tables.put("inventar",new String[]{"mandant","haushalt"});
        tables.put("inventarfoto",new String[]{"mandant","haushalt"});
        tables.put("inventarfremd",new String[]{"mandant"});
        tables.put("inventartmp",new String[]{"mandant","haushalt"});
        tables.put("inventarfototmp",new String[]{"mandant","haushalt"});
        tables.put("journal",new String[]{"mandant","haushalt"});
        tables.put("journaldetail",new String[]{"mandant","haushalt"});
        tables.put("layoutdef",new String[]{"mandant","haushalt"});
        tables.put("mandanten",new String[]{"mandant"});
        tables.put("mengeneinheit",new String[]{"mandant","haushalt"});
        tables.put("orgeinheit",new String[]{"mandant","haushalt"});
        tables.put("permissions",new String[]{"mandant","buckr"});
        tables.put("raeume",new String[]{"mandant","haushalt"});
        tables.put("raumliste",new String[]{"mandant","haushalt"});
        tables.put("rubrik",new String[]{"mandant","haushalt"});
        tables.put("stapel",new String[]{"mandant","haushalt"});
        tables.put("suchfelder",new String[]{"mandant"});
        tables.put("suchkriterien",new String[]{"mandant","buckr"});
        tables.put("tabellen",new String[]{"mandant","haushalt"});
        tables.put("untertypen",new String[]{"mandant","haushalt"});
        tables.put("zaehlliste",new String[]{"mandant","haushalt"});
    }

}
