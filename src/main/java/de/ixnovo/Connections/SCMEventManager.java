package de.ixnovo.Connections;

import java.util.ArrayList;
import java.util.List;

/**
 * Verwaltet die Listener, die auf das Beenden des Dienstes reagieren (z.B. die Connection-Server).
 * Ein Server meldet sich beim Start an und beim Ende wieder ab.
 */
public class SCMEventManager
{
  // -------------------------------------------------------------------------
  private static final SCMEventManager instance = new SCMEventManager();
  private final List<ISCMEventListener> listeners = new ArrayList<>();
  // -------------------------------------------------------------------------

  private SCMEventManager()
  {
  }

  public static SCMEventManager getInstance()
  {
    return instance;
  }

  public synchronized void addEventListener(ISCMEventListener listener)
  {
    listeners.add(listener);
  }

  public synchronized void removeEventListener(ISCMEventListener listener)
  {
    listeners.remove(listener);
  }

  /**
   * @return die zur Zeit angemeldeten Listener (Kopie)
   */
  public synchronized ISCMEventListener[] getEventListeners()
  {
    return listeners.toArray(new ISCMEventListener[0]);
  }
}
