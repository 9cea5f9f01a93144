/*
 * Declares one call that records a single journal entry for an action.
 */
package de.ixnovo.Kai.server.services.journalService;

import de.ixnovo.Kai.pojo.User;

public interface JournalService {
    void log(String module, String action, String objectType, String name, User user, Object oldpojo, Object newpojo, int result, String comment);
}
