package de.ixnovo.Connections;

import de.ixnovo.Basics.B2ByteBuffer;

/**
 * Interface für alle Server-Klassen.
 **/

public interface B2ConnectionServer extends ISCMEventListener {

    /**
     * Startet den Server: wartet am Port auf Verbindungen und laesst jede angenommene Verbindung
     * in einem eigenen Thread vom Dispatcher bearbeiten. Kehrt erst zurueck, wenn der Server
     * geschlossen wird.
     *
     * @param dispatcher  bearbeitet eine Verbindung (holt sie mit getConnection())
     * @param timeout     Timeout einer Verbindung in ms
     * @param port        Port, an dem gewartet wird
     * @param maxThreads  Dispatcher übergibt -1 (keine Begrenzung); von den IP-Servern nicht ausgewertet
     * @param priority    Dispatcher übergibt -1; von den IP-Servern nicht ausgewertet
     * @param reserved    Dispatcher übergibt null; von den IP-Servern nicht ausgewertet
     */
    void init(Runnable dispatcher, String timeout, String port, int maxThreads, int priority, Object reserved)
        throws Exception;

    /**
     * Verbindung des aufrufenden Threads (im Listener-Thread der Server selbst)
     **/

    B2ConnectionServer getConnection();

    /**
     * Wartet auf den nächsten Auftrag; true, wenn der Partner die Verbindung beendet hat
     * (oder der Timeout abgelaufen ist).
     **/

    boolean isReset();

    /**
     * Der von isReset() erwartete Auftrag
     **/

    byte[] receiveOK() throws Exception;

    /**
     * Antwort senden
     **/

    void send(B2ByteBuffer record);
}
