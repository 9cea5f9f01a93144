/*
 * Declares server-info queries that take a client version string, one without and one with a user.
 * It also declares a cache-clearing call that takes a caller label and cache names.
 */
package de.ixnovo.Kai.server.services.serverInfoService;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Kai.pojo.InstanceInfo;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.shared.exception.VersionMismatchException;

public interface ServerInfoService {
    InstanceInfo getServerInfo2(String clientVersion) throws DatabaseException, VersionMismatchException;
    InstanceInfo getServerInfo3(User user, String clientVersion) throws DatabaseException, VersionMismatchException;
    void clearCache(String who, String... caches);
}
