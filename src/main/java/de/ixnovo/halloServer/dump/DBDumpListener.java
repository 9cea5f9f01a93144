/*
 * Progress callback for dump runs; its default implementation does nothing.
 */
package de.ixnovo.halloServer.dump;

public interface DBDumpListener {
	public default void onProgress(String procedure, int step, int steps, int dumpCount, 
		int totalDumpCount) {};
}
