/*
 * Callback run with a message right after it has been read from a buffer.
 */
package de.ixnovo.halloServer.messages;

import de.ixnovo.DataItems.B2DataGroupItem;

public interface B3MessageListener {
    void afterLiesDich ( B2DataGroupItem item );
}
