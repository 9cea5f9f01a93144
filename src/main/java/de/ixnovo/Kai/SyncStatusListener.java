package de.ixnovo.Kai;

/**
 * Empfängt Protokollzeilen und Fortschritt einer Synchronisation.
 */
public interface SyncStatusListener {
	void newProtocolLine(String line);

	void progress(String title, int current, int max);
}
