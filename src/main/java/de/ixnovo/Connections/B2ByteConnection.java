/*
 * Base class for byte-message connections. setConnectionParms fixes the buffer size, reads the
 * timeout and allocates an internal and an external buffer that subclasses use in receive. clone
 * gives each copy fresh buffers. setConnectionParms has to run before clone or receive so that the
 * size and buffers exist.
 */
package de.ixnovo.Connections;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.ConnectionExceptions.B2ConnectionException;
import de.ixnovo.ConnectionExceptions.B2ConnectionParmsException;
import de.ixnovo.ConnectionExceptions.B2IllegalUserException;

import java.io.IOException;

/**
 * Basisklasse mit Funktionen für alle Plug-Ins und Connections.
 **/

public abstract class B2ByteConnection implements Cloneable {

    /**
     * Objekt klonen
     **/

    public Object clone() throws CloneNotSupportedException {

        B2ByteConnection NewInstance;

        // super.clone copies field references, so without the next two lines the clone would share
        // buffers with the original and overwrite its data.
        NewInstance = (B2ByteConnection) super.clone();
        NewInstance.connIntBuf = new B2ByteBuffer(connBufLen);
        NewInstance.connExtBuf = new B2ByteBuffer(connBufLen);
        return NewInstance;
    }

    /**
     * Verbindungs-Parameter setzen
     **/

    public void setConnectionParms(String ConnectionParms[])
        throws B2ConnectionParmsException {

        // Buffer-Größe (fixiert)
        connBufLen = 32767;
        // Parameter 1 is the timeout; " 5000 " parses to 5000 after trim. A missing element or a
        // non-number ends in a B2ConnectionParmsException that lists all parameters joined by
        // commas.
        try {
            connTimeOut = Integer.parseInt(ConnectionParms[1].trim());
            connIntBuf = new B2ByteBuffer(connBufLen);
            connExtBuf = new B2ByteBuffer(connBufLen);
        }
        catch (Exception Ex) {
            throw new B2ConnectionParmsException(
                "fehlerhafte Connection-Parameter: " + B2Convert.concat(ConnectionParms, ","));
        }
    }

    /**
     * Verbindung abbauen (hier ohne Funktion)
     **/

    public void close() {
    }

    /**
     * Nachricht empfangen
     **/

    protected abstract B2ByteBuffer receive()
        throws B2ConnectionException, B2IllegalUserException, IOException, InterruptedException;

    /**
     * Länge des Puffers
     **/

    public int getConMaxBufLen() {
        // 32767 once setConnectionParms has run, and 0 before.
        return connBufLen;
    }

    public void setID(String name) {
        // hier ohne Funktion
    }

    // Instanzvariable
    protected B2ByteBuffer connIntBuf, connExtBuf;
    /**
     * Subclasses interpret connTimeOut; B2FileConnection treats it as roughly milliseconds, and a
     * value of 0 or less means no timeout.
     */
    protected int connBufLen, connTimeOut;
}
