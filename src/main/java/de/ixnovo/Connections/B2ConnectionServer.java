package de.ixnovo.Connections;

/**
 * Interface für alle Server-Klassen.
 **/

public interface B2ConnectionServer extends ISCMEventListener {
}
