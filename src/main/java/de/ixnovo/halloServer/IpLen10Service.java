package de.ixnovo.halloServer;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Exceptions.ServiceException;

/**
 * A service that answers one compressed request buffer with one compressed response buffer.
 */
public interface IpLen10Service {
    B2ByteBuffer converse(B2ByteBuffer compressedBuffer) throws ServiceException;
}
