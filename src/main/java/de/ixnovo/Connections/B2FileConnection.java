/*
 * Exchanges messages through three files in one directory. The sender writes a DATA file ending in
 * CRLF, and a client also creates a READY file. The receiver polls every 50 ms for its signal file
 * (DONE for a client, READY otherwise), reads DATA, deletes all three files and strips the CRLF.
 * Implementing B2ConnectionClient decides which role an instance plays. The file paths come from
 * parameter 3.
 */
package de.ixnovo.Connections;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.ConnectionExceptions.B2ConnectionException;
import de.ixnovo.ConnectionExceptions.B2ConnectionParmsException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Datei-Verbindung (Austausch über DATA-, READY- und DONE-Dateien)
 **/

public abstract class B2FileConnection extends B2ByteConnection {

    /**
     * Setzen der Verbindungs-Parameter
     **/

    public void setConnectionParms(String ConnectionParms[])
        throws B2ConnectionParmsException {

        // Parameter nachziehen
        super.setConnectionParms(ConnectionParms);
        try {
            // Connection-Spezifische Parameter nachziehen
            myDataFile = new File(ConnectionParms[3].substring(0,
                ConnectionParms[3].lastIndexOf('-')) +
                File.separator + "DATA." +
                ConnectionParms[3].substring(ConnectionParms[3].lastIndexOf('-') + 1));
            myReadyFile = new File(ConnectionParms[3].substring(0,
                ConnectionParms[3].lastIndexOf('-')) +
                File.separator + "READY." +
                ConnectionParms[3].substring(ConnectionParms[3].lastIndexOf('-') + 1));
            myDoneFile = new File(ConnectionParms[3].substring(0,
                ConnectionParms[3].lastIndexOf('-')) +
                File.separator + "DONE." +
                ConnectionParms[3].substring(ConnectionParms[3].lastIndexOf('-') + 1));
            // Nummer der Instanzen (für Server)
            if (ConnectionParms.length > 4)
                connNumberOfThreads = Integer.parseInt(ConnectionParms[4]);
            else
                connNumberOfThreads =  1;
        }
        catch (Exception e) {
            throw new B2ConnectionParmsException(
                "fehlerhafte Connection-Parameter: " + B2Convert.concat(ConnectionParms, ","));
        }
    }

    /**
     * Nachricht senden
     **/

    public void send(B2ByteBuffer SndMsg)
        throws IOException, InterruptedException {

        FileOutputStream fof;

        B2Protocol.protocol(150, "");
        B2Protocol.protocol(150, "--- Start senden");

        // Falls noch eine veraltete Datei vorhanden ist, löschen.
        while (myDataFile.exists() || myReadyFile.exists() || myDoneFile.exists()) {
            myDataFile.delete();
            myReadyFile.delete();
            myDoneFile.delete();
            Thread.sleep(50);
        }

        // Nachricht raussenden
        bufferFuellen(connIntBuf, SndMsg);
        // DATA is fully written and closed before READY is created, so a receiver that sees READY
        // finds the whole message.
        fof = new FileOutputStream(myDataFile);
        try {
            fof.write(connIntBuf.buf, 0, connIntBuf.len);
        } finally {
            fof.close();
        }
        // '-client' stoesst Host an, '-server' ist Host und wird vom Client angestossen
        if (this instanceof B2ConnectionClient) {
            myReadyFile.createNewFile();
        }

        B2Protocol.protocol(150, "--- Ende  senden");
    }

    /**
     * Nachricht empfangen
     **/

    public B2ByteBuffer receive()
        throws B2ConnectionException, IOException, InterruptedException {

        // Parameter
        FileInputStream fif;
        // Client-Variable
        File tmpFile = null;
        // Schleifen-Nummer für Timeout-Abfrage
        int loop = 1;

        B2Protocol.protocol(150, "");
        B2Protocol.protocol(150, "--- Start receive");

        // A client waits for DONE, a server for READY.
        tmpFile = this instanceof B2ConnectionClient ? myDoneFile : myReadyFile;

        // Warten auf die Nachricht
        while (!tmpFile.exists()) {
            // Client auf Timeout prüfen
            if (this instanceof B2ConnectionClient)
                // Timeout-Prüfung
                if (this.connTimeOut > 0 && loop > this.connTimeOut)
                    throw new B2ConnectionException("Timeout.");
            Thread.sleep(50);
            loop += 50;
        }

        // Nachricht reinholen
        fif = new FileInputStream(myDataFile);
        try {
            // A single read fills at most 32767 bytes, and len takes the count it returns.
            connIntBuf.len = fif.read(this.connIntBuf.buf);
        } finally {
            fif.close();
        }

        // Dateien beseitigen
        while (myDataFile.exists() || myReadyFile.exists() || myDoneFile.exists()) {
            myDataFile.delete();
            myReadyFile.delete();
            myDoneFile.delete();
            Thread.sleep(50);
        }

        // Nachricht ausgeben
        bufferLesen(this.connExtBuf, this.connIntBuf);

        B2Protocol.protocol(150, "--- Ende  receive");

        // The same connExtBuf object is returned each time, and the next receive replaces its
        // contents, so a caller that needs the data longer has to copy it.
        return this.connExtBuf;
    }

    /**
     * Nachricht senden und sofort darauf empfangen
     **/

    public B2ByteBuffer converse(B2ByteBuffer SndMsg)
        throws B2ConnectionException, IOException, InterruptedException {

        // Nachricht senden
        send(SndMsg);
        // Nachricht empfangen und Ergebnis zurückgeben
        return receive();
    }

    /**
     * Puffer füllen bzw. lesen
     **/

    protected void bufferFuellen(B2ByteBuffer Ziel, B2ByteBuffer Quelle) {

        // Puffer initialisieren
        Ziel.init();
        // Daten anreihen
        Ziel.add(Quelle);
        // Kennzeichen des Endes anreihen
        Ziel.add("\r\n");
    }

    /**
     * Drops the last two bytes, the CRLF added by bufferFuellen; a 12-byte DATA file yields 10
     * bytes.
     */
    protected void bufferLesen(B2ByteBuffer Ziel, B2ByteBuffer Quelle) {

        // Puffer initialisieren
        Ziel.init();
        // Daten ohne Kennzeichen des Endes übernehmen
        Ziel.add(Quelle.buf, Quelle.len  - 2);
    }

    // Instanzvariable

    private int connNumberOfThreads;
    private File myDataFile, myReadyFile, myDoneFile;
}
