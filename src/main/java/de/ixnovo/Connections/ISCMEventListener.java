package de.ixnovo.Connections;

/**
 * Listener, der beim SCMEventManager (Steuerung des Dienstes) angemeldet ist, solange er laeuft.
 * Beim Beenden des Dienstes wird er geschlossen.
 */
public interface ISCMEventListener
{
  /**
   * Beendet den Listener (z.B. den Server-Socket eines Connection-Servers).
   */
  void close();
}
