/*
 * Selects the FreifeldDef records that apply to a Buchungskreis and an optional HauptTyp and
 * UnterTyp, keeps one definition per name, and wraps the survivors as Freifeld objects bound to a
 * Rubrik. getFreifeldList resolves the ids through other services and builds a Rubrik lookup. It
 * then calls getAllFreifeldDef through the service provider and drops definitions whose Rubrik is
 * not in that lookup.
 */
package de.ixnovo.Kai.server.services.freifeldDefService;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Freifeld;
import de.ixnovo.Kai.pojo.FreifeldDef;
import de.ixnovo.Kai.pojo.HauptTyp;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.UnterTyp;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class FreifeldDefServiceImpl extends AbstractKaiServiceImpl implements FreifeldDefService {
    /**
     * Builds a comparison key from HauptTyp, UnterTyp, buckr and name, each padded on the right to
     * widths 3, 3, 4 and 8, so the parts line up position by position when two keys are compared.
     */
    private static String createFfdFilterSignature(FreifeldDef def) {
        return B2Convert.padRight(def.getHaupttyp(), 3)
                + B2Convert.padRight(def.getUntertyp(), 3)
                + B2Convert.padRight(def.getBuckr(), 4)
                + B2Convert.padRight(def.getName(), 8);
    }

    /**
     * Loads the definitions via getAllPojos, passing includeCommon through. A null haupttyp keeps
     * every definition. Otherwise a definition passes if its HauptTyp is empty, or if its HauptTyp
     * matches and its UnterTyp is empty, matches, or untertyp is null. Because && binds tighter
     * than ||, an empty HauptTyp passes whatever its UnterTyp holds.
     */
    @Override
    public List getAllFreifeldDef(User user, Buchungskreis buchungskreis, HauptTyp haupttyp, UnterTyp untertyp, boolean includeCommon) throws DatabaseException {
        // Sorting by descending key and letting toMap keep the first value per name means each
        // name maps to the definition with the greatest key. For example, of two definitions named
        // X that differ only in HauptTyp, the one whose key compares higher survives.
        var resultMap = this.<FreifeldDef>getAllPojos(buchungskreis, FreifeldDef.class, includeCommon)
                .stream()
                .filter(ffd -> haupttyp == null || (ffd.getHaupttyp().isEmpty() ||
                        (haupttyp.getHaupttyp().equals(ffd.getHaupttyp())) && (untertyp == null || (ffd.getUntertyp().isEmpty() || untertyp.getUntertyp().equals(ffd.getUntertyp())))))
                .sorted((ffd1, ffd2) -> createFfdFilterSignature(ffd2).compareTo(createFfdFilterSignature(ffd1)))
                .collect(Collectors.toMap(
                        FreifeldDef::getName,
                        ffd -> ffd,
                        (ffd1, ffd2) -> ffd1,
                        TreeMap::new));
        // Copying the TreeMap values yields the list in ascending name order.
        return new ArrayList(resultMap.values());
    }

    @Override
    public List getFreifeldList(User user, String mandant, String buckr, String haupttypId, String untertypId, List rubriken) throws DatabaseException {
        // Every later lookup is scoped to this Buchungskreis.
        var buchungskreis = serviceProvider.getMandantenService().getBuchungskreis(user, mandant, buckr);
        HauptTyp haupttyp;
        if (haupttypId == null) {
            haupttyp = null;
        } else {
            haupttyp = serviceProvider.getTypService().getHaupttyp(user, buchungskreis, haupttypId);
        }
        // UnterTyp is looked up only when a HauptTyp was resolved, so an untertypId without a
        // haupttypId is ignored.
        var untertyp = haupttyp == null ? null : serviceProvider.getTypService().getUntertyp(user, buchungskreis, haupttyp.getHaupttyp(), untertypId);
        // Without a rubriken argument, every Rubrik of the Buchungskreis except those flagged
        // isBewegung is admitted; otherwise exactly the given list is used. Both are keyed by
        // Rubrik code, and a repeated code keeps the later entry.
        var rubrikenIAdmit = rubriken == null ?
            serviceProvider.getRubrikService().getAllRubriken(user, buchungskreis, true)
                .stream()
                .filter(r -> !r.isBewegung())
                .collect(Collectors.toMap(Rubrik::getRubrik, r -> r, (r1, r2) -> r2, TreeMap::new))
                :
            ((List<Rubrik>) rubriken)
                .stream()
                .collect(Collectors.toMap(Rubrik::getRubrik, r -> r, (r1, r2) -> r2, TreeMap::new));
        // Common definitions are included for every buckr except "0000", and buckr must not be
        // null here. The call goes through serviceProvider rather than this, so the provider's
        // FreifeldDefService instance does the filtering.
        return ((List<FreifeldDef>) serviceProvider.getFreifeldDefService().getAllFreifeldDef(user, buchungskreis, haupttyp, untertyp, !buckr.equals("0000")))
                .stream()
                .map(fd -> {
                    var rubrik = rubrikenIAdmit.get(fd.getRubrik());
                    // Definitions whose Rubrik is not admitted become null and are removed below,
                    // so the result keeps the name order of getAllFreifeldDef.
                    if(rubrik == null) return null;
                    return new Freifeld(fd, rubrik);
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }
}
