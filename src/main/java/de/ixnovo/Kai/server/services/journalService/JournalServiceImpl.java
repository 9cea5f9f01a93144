/*
 * Passes each log call to one JournalWorker, which is created lazily on first use with this
 * service's SQL access and reused afterwards.
 */
package de.ixnovo.Kai.server.services.journalService;

import de.ixnovo.Kai.JournalWorker;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;

public class JournalServiceImpl extends AbstractKaiServiceImpl implements JournalService {
    private JournalWorker jw;

    /**
     * Synchronized so that concurrent first calls build only one worker.
     */
    public synchronized JournalWorker getJw() {
        if(jw == null) {
            jw = new JournalWorker(getSql());
        }
        return jw;
    }

    @Override
    public void log(String module, String action, String objectType, String name, User user, Object oldpojo, Object newpojo, int result, String comment) {
        getJw().write(module, action, objectType, name, user, oldpojo, newpojo, result, comment);
    }
}
