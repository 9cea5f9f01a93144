/*
 * Answers Inventar queries with SQL through getSql(), closing each ResultSet in a finally block
 * and turning SQLException into ServiceException or DatabaseException. getInventarNumBezList lists
 * numbers outside the template range with their Bezeichnung. getBewegSum resolves a single Rubrik
 * and free field through the Rubrik and FreifeldDef services before adding up stored decimal
 * values. getBewegCount counts rows directly.
 */
package de.ixnovo.Kai.server.services.inventarService;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataElementDecimalItem;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.Kai.freeItems.FreeItemException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Freifeld;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

public class InventarServiceImpl extends AbstractKaiServiceImpl implements InventarService {
    @Override
    public Map getInventarNumBezList(User user, Buchungskreis buckr, String hauptTyp, String unterTyp) throws ServiceException {
        try {
            Map<String, String> result = new TreeMap<>();
            // Numbers are shown through the formatter named by the Buchungskreis, so the map keys
            // are formatted values, not raw ones.
            var formatter = InvNumFormatterFactory.getFormatterByClassName(buckr.getInvnumformatclass());
            // An empty type string means no filter; the strings themselves must not be null.
            if(hauptTyp.isEmpty())
                hauptTyp = null;
            if(unterTyp.isEmpty())
                unterTyp = null;
            // Numbers from range[0] to range[1] inclusive are left out; the bounds are
            // concatenated into the SQL as quoted literals, while the other values are bound as
            // parameters.
            var range = Methods.getTemplateRange();
            ResultSet rs;
            // Each narrower branch adds one bound column. Without a HauptTyp only mandant and
            // haushalt filter, a HauptTyp adds haupttyp, and an UnterTyp applies only together
            // with a HauptTyp.
            if(hauptTyp == null) {
                rs = getSql().executeQuery("select nummer,bezeichnung from inventar_view where mandant=? and haushalt=? and not (nummer>='"+range[0]+"' and nummer<='"+range[1]+"') "+getSql().getSelectSuffix("haushalt, nummer", -1), new Object[]{buckr.getMandant(), buckr.getBuckr()});
            } else {
                if(unterTyp == null)
                    rs = getSql().executeQuery("select nummer,bezeichnung from inventar_view where mandant=? and haushalt=? and haupttyp=? and not (nummer>='"+range[0]+"' and nummer<='"+range[1]+"') "+getSql().getSelectSuffix("haushalt, nummer", -1), new Object[]{buckr.getMandant(), buckr.getBuckr(), hauptTyp});
                else
                    rs = getSql().executeQuery("select nummer,bezeichnung from inventar_view where mandant=? and haushalt=? and haupttyp=? and untertyp=? and not (nummer>='"+range[0]+"' and nummer<='"+range[1]+"') "+getSql().getSelectSuffix("haushalt, nummer", -1), new Object[]{buckr.getMandant(), buckr.getBuckr(), hauptTyp, unterTyp});
            }
            try {
                while(rs.next()) {
                    // The TreeMap sorts by formatted number; if two raw numbers format to the same
                    // key, the later row's Bezeichnung replaces the earlier one.
                    result.put(formatter.formatOutput(rs.getString(1)), rs.getString(2));
                }
            } finally {
                getSql().close(rs);
            }
            return result;
        } catch (SQLException e) {
            throw new ServiceException(e);
        }
    }

    @Override
    public BigDecimal getBewegSum(User user, Inventar inventar, String rubrikText, String name) {
        // The inner try wraps SQLException and FreeItemException in DatabaseException. The outer
        // catch rethrows that exception, the ServiceException for a missing Rubrik and anything
        // else unchanged via sneakyThrow, because the method declares no checked exceptions.
        try {
            try {
                var sum = BigDecimal.ZERO;
                var buckr = serviceProvider.getMandantenService().getBuchungskreis(user, inventar.getMandant(), inventar.getBuckr());
                List<Rubrik> rubriken = new ArrayList<>();
                var rubrik = serviceProvider.getRubrikService().getRubrik(user, buckr, rubrikText);
                // An unknown Rubrik ends the call with an exception instead of returning zero.
                if(rubrik == null)
                    throw new ServiceException("Rubrik "+rubrikText+" nicht vorhanden.");
                rubriken.add(rubrik);
                // Passing only this Rubrik limits the list to its definitions for the item's
                // types. Since getAllFreifeldDef keeps one definition per name, the name filter
                // leaves at most one entry, and getFirst takes it.
                var freifelder = ((List<Freifeld>) serviceProvider.getFreifeldDefService().getFreifeldList(user, inventar.getMandant(), inventar.getBuckr(), inventar.getHaupttyp(), inventar.getUntertyp(), rubriken))
                        .stream()
                        .filter(ff -> ff.getName().equals(name))
                        .toList();
                if(!freifelder.isEmpty()) {
                    var freifeld = new FreeItem(freifelder.getFirst());
                    var dataItem = freifeld.getDataItem();
                    // Only decimal fields are summed; any other data type returns zero without
                    // querying.
                    if(!(dataItem instanceof B2DataElementDecimalItem decimalItem))
                        return sum;
                    var rs = getSql().executeQuery("select value from bewcolvalue where mandant=? and haushalt=? and rubrik=? and nummer=? and name=?", new Object[]{inventar.getMandant(), inventar.getBuckr(), rubrikText, inventar.getNummer(), name});
                    try {
                        while (rs.next()) {
                            String value = rs.getString(1);
                            // The single decimalItem is reused for every row: each value is parsed
                            // into it and its content is added. A row whose content throws
                            // NumberFormatException is logged at FINE and skipped.
                            decimalItem.fromCompareString(value);
                            try {
                                sum = sum.add(decimalItem.getContent());
                            } catch (NumberFormatException e) {
                                B2Protocol.getInstance().printError(Level.FINE, e);
                            }
                        }
                    } finally {
                        getSql().close(rs);
                    }

                }
                // Stays zero when the field is not defined for this Rubrik and these types, or
                // when no rows exist.
                return sum;
            } catch (SQLException | FreeItemException e) {
                throw new DatabaseException(e);
            }
        } catch (Throwable t) {
            // The throw keyword satisfies the compiler's flow analysis; sneakyThrow itself throws
            // t.
            throw sneakyThrow(t);
        }
    }

    @Override
    public Integer getBewegCount(User user, Inventar inventar, String rubrik, String name) throws DatabaseException {
        int result;
        try {
            ResultSet rs;
            // A name counts that field's rows in bewcolvalue; a null name counts all rows in
            // bewegungen for the Rubrik and item.
            if(name != null)
                rs = getSql().executeQuery("select count(*) from bewcolvalue where mandant=? and haushalt=? and rubrik=? and nummer=? and name=?", new Object[]{inventar.getMandant(), inventar.getBuckr(), rubrik, inventar.getNummer(), name});
            else
                rs = getSql().executeQuery("select count(*) from bewegungen where mandant=? and haushalt=? and rubrik=? and nummer=?", new Object[]{inventar.getMandant(), inventar.getBuckr(), rubrik, inventar.getNummer()});
            try {
                // count(*) normally yields one row; an empty result is treated as zero.
                if(rs.next())
                    result = rs.getInt(1);
                else
                    result = 0;
            } finally {
                getSql().close(rs);
            }
            return result;
        } catch (SQLException e) {
            throw new DatabaseException(e);
        }
    }

    // Rethrows any throwable, including checked exceptions, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so thrown itself leaves the method; the
        // RuntimeException return type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
