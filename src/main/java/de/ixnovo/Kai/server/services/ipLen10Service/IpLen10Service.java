package de.ixnovo.Kai.server.services.ipLen10Service;

/**
 * Extends the halloServer interface of the same simple name, hence the fully qualified reference.
 */
public interface IpLen10Service extends de.ixnovo.halloServer.IpLen10Service {
    // Beendet alle geladenen Applikationen und verwirft sie, damit sie beim
    // naechsten Aufruf neu erzeugt werden.
    void reset();
}
