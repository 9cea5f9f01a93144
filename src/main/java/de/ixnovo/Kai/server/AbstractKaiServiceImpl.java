package de.ixnovo.Kai.server;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.MaBu;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.spring.SQLHelper;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * Basisklasse für alle Service-Implementierungen, die auf dem SQL-System der
 * KAI-Datenbank arbeiten.
 */
public abstract class AbstractKaiServiceImpl {

    /**
     * Der ServiceProvider
     */
    protected ServiceProvider serviceProvider;
    /**
     * Must be set before getSql is used, because getSql calls get() on it without a null check.
     */
    private KaiSQLBean sqlBean;
    public void setServiceProvider(ServiceProvider serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    public void setSqlBean(KaiSQLBean sqlBean) {
        this.sqlBean = sqlBean;
    }

    public KaiSQLBean getSqlBean() {
        return sqlBean;
    }

    /**
     * Returns whatever the bean's get() supplies at the time of the call. Nothing is cached here.
     */
    protected AbstractSql getSql() {
        return sqlBean.get();
    }

    /**
     * Liefert ein POJO zum übergebenen bean. Es wird über bean.mandant und
     * bean.buckr der Buchungskreis identifiziert. Wenn in diesem kein POJO
     * gefunden wird, so wird die Suche im Mandanten (Buckr "0000") wiederholt.
     *
     * @param bean das Such-bean
     * @param skey der zu verwendende search-key
     * @return das gefundene POJO
     */
    protected MaBu getPojoByName(MaBu bean, String skey) {
        MaBu result = SQLHelper.selectSearchKey(getSql(), bean, skey);
        // Falls back to the Mandant level only once. When buckr is already "0000", one lookup is
        // all that runs. If neither lookup finds anything, null is returned.
        if (result == null && !bean.getBuckr().equals("0000")) {
            // This changes the caller's bean, so after a failed first lookup the bean keeps buckr
            // "0000".
            bean.setBuckr("0000");
            result = SQLHelper.selectSearchKey(getSql(), bean, skey);
        }
        return result;
    }

    /**
     * valueClass must be a MaBu with a public no-argument constructor. Reflection failures are
     * rethrown unchecked. When both levels are read, the Mandant-level rows ("0000") come before
     * the rows of the Buchungskreis itself.
     */
    protected <T> List<T> getAllPojos(Buchungskreis bk, Class valueClass, boolean includeMandant) throws DatabaseException {
        try {
            List results = new ArrayList();
            MaBu bean = (MaBu) valueClass.getDeclaredConstructor().newInstance();
            bean.setMandant(bk.getMandant());
            if (bk.getBuckr().equals("0000")) {
                bean.setBuckr("0000");
                // For the Mandant itself, includeMandant only chooses the search key. The buckr
                // stays "0000" either way.
                results.addAll(SQLHelper.selectAllSearchKey(getSql(), bean, includeMandant ? "SKEY_MANDANT" : "SKEY_MANDANT_BUCKR"));
            } else {
                if (includeMandant) {
                    bean.setBuckr("0000");
                    results.addAll(SQLHelper.selectAllSearchKey(getSql(), bean, "SKEY_MANDANT_BUCKR"));
                }
                bean.setBuckr(bk.getBuckr());
                results.addAll(SQLHelper.selectAllSearchKey(getSql(), bean, "SKEY_MANDANT_BUCKR"));
            }
            return results;
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException | NoSuchMethodException | SecurityException ex) {
            throw new RuntimeException(ex);
        }
    }
}
