/*
 * Relays raw byte messages between an accepted connection and an outgoing client connection. main
 * parses the chain argument, listens with the first parameter set, and for each accepted
 * connection clones the listener, opens a client with the last parameter set and starts two
 * threads, one per direction. Each thread loops, receiving from myOhr and sending to myMund, until
 * an exception ends it. It then closes both connections, which the paired thread also holds.
 */
package de.ixnovo.ConnectionManagers;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.ConnectionExceptions.B2ConnectionException;
import de.ixnovo.ConnectionUtils.B2ConnectionChain;
import de.ixnovo.Connections.B2IpNativeConnection;

/**
 * Connection Chain zwischen einer Server-Connection und einer Client-Connection.
 * Für jede angenommene Verbindung werden zwei Threads gestartet, die die Nachrichten
 * in beide Richtungen weiterleiten.
 **/

public class B2OpenConnectionManager implements Runnable {

    // Instanzvariable
    private B2IpNativeConnection myOhr;
    /**
     * Each received buffer is sent here; the paired thread holds the same two objects with the
     * roles swapped.
     */
    private B2IpNativeConnection myMund;
    private String myThreadId;
    private B2ConnectionChain myConnectionChain;
    /**
     * Set to 1 for thread A (server to client) and 2 for thread B; run() does not read it.
     */
    private int myDirection;

    /**
     * Konstruktor (wird von main() aufgerufen)
     **/

    B2OpenConnectionManager(B2IpNativeConnection Ohr, B2IpNativeConnection Mund,
        String ThreadId, B2ConnectionChain ConnectionChain, int Direction) {

        myOhr = Ohr;
        myMund = Mund;
        myThreadId = ThreadId;
        myConnectionChain = ConnectionChain;
        myDirection = Direction;
    }

    /**
     * main()
     **/

    public static void main(String[] Args) throws Exception{

        B2ConnectionChain ConnectionChain;
        B2IpNativeConnection Listener, Server, Client;
        int i;
        String ThreadId;

        B2Protocol.protocol(100, "*** Start B2OpenConnectionManager");
        // Args[0] is read before the try, so starting without an argument ends with an
        // ArrayIndexOutOfBoundsException.
        B2Protocol.protocol(100, "    Aufruf-Parameter: " + Args[0]);

        try {
            // The first chain entry configures the listener and the last one the client.
            // Exceptions other than B2ConnectionException, such as a B2ConnectionParmsException
            // from the chain, are not caught here and leave main.
            ConnectionChain = new B2ConnectionChain(Args[0]);
            Listener = new B2IpNativeConnection();
            Listener.setConnectionParms(ConnectionChain.parameterArray[0]);
            // The loop has no exit condition; only a B2ConnectionException leaves it. i counts
            // accepted connections.
            for (i = 0; ; ) {
                // Listener ist für func='server'
                B2Protocol.protocol(100, "listening ...");
                Listener.listen();
                // The thread id is derived from the pre-incremented counter, so the first
                // connection uses 1.
                ThreadId = new String(
                    B2Convert.toUChars(++i, 3));
                B2Protocol.protocol(100, "listener has got a new connection");
                // Clone für func='server'
                Server = (B2IpNativeConnection) Listener.clone();
                Server.setID(ThreadId + "/server");
                // Neue IpNative für Client/Host
                Client = new B2IpNativeConnection();
                Client.setConnectionParms(
                    ConnectionChain.parameterArray[ConnectionChain.parameterArray.length - 1]);
                Client.setID(ThreadId + "/client");
                // Instanzen anlegen und starten (von server zu client bzw. von client zu server)
                B2Protocol.protocol(100, "creating thread for server -> client/host (A) ...");
                // Each thread gets its own freshly parsed chain rather than sharing one object.
                ConnectionChain = new B2ConnectionChain(Args[0]);
                new Thread(
                    new B2OpenConnectionManager(Server, Client, ThreadId + "-A", ConnectionChain, 1)
                ).start();
                B2Protocol.protocol(100, "creating thread for client/host -> server (B) ...");
                ConnectionChain = new B2ConnectionChain(Args[0]);
                new Thread(
                    new B2OpenConnectionManager(Client, Server, ThreadId + "-B", ConnectionChain, 2)
                ).start();
            }
        } catch (B2ConnectionException B2ConnEx) {
            B2Protocol.protocol(100, "B2ConnectionException (" + B2ConnEx.getMessage() + ")");
        }
    }

    /**
     * Thread
     **/

    public void	run() {
        B2ByteBuffer ByteBuf;

        B2Protocol.protocol(100, "Thread " + myThreadId + " gestartet");
        try {
            // Connection-Loop
            while (true) {
                // Am Ohr empfangen
                B2Protocol.protocol(100, myThreadId + "   about to receive ...");
                // receive waits for a message; null is treated as a timeout and turned into an
                // exception, so the thread ends through the same cleanup.
                ByteBuf = myOhr.receive();
                if (ByteBuf == null) throw new B2ConnectionException("Timeout bei receive");
                // Zum Mund senden
                B2Protocol.protocol(100, myThreadId + "   about to send ...");
                myMund.send(ByteBuf);
            }
        } catch (B2ConnectionException B2ConnEx) {
            // Each close has its own try, so a failing close on one side does not skip the other.
            try {
                myMund.close();
            } catch (Exception e) {
            }
            try {
                myOhr.close();
            } catch (Exception e) {
            }
            B2Protocol.protocol(100, "Thread " + myThreadId + ": B2ConnectionException (" + B2ConnEx.getMessage() + ")");
        } catch (Exception Ex) {
            try {
                myMund.close();
            } catch (Exception e) {
            }
            try {
                myOhr.close();
            } catch (Exception e) {
            }
            B2Protocol.protocol(100, "Thread " + myThreadId + ": " + Ex);
            // Unexpected exceptions are also reported through error(), unlike connection
            // exceptions.
            B2Protocol.getInstance().error(Ex);
        }
        B2Protocol.protocol(100, myThreadId + " beendet");
    }
}
