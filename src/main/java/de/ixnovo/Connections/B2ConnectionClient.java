/*
 * Contract for the last connection of a chain. B2ConnectionChain checks for it before calling
 * setConnectionParms. B2FileConnection tests for it to decide whether it signals with READY and
 * waits for DONE, or waits for READY. converse sends a message and returns the reply.
 */
package de.ixnovo.Connections;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.ConnectionExceptions.B2ConnectionParmsException;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

/**
 * Interface für alle Client-Klassen.
 **/

public interface B2ConnectionClient {
    void close();

    B2ByteBuffer converse(B2ByteBuffer message) throws Exception;

    int getConMaxBufLen();

    void setConnectionParms(String[] paramStrings) throws B2ConnectionParmsException, IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException;
}
