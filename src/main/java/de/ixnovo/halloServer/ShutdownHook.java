package de.ixnovo.halloServer;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Connections.ISCMEventListener;
import de.ixnovo.Connections.SCMEventManager;

/**
 * Shutdown hook that logs the application stop
 */
public class ShutdownHook extends Thread {
	private String label;

	public ShutdownHook(String label) {
		super();
		this.label = label;
	}

	/**
	 * Logs how many SCM event listeners are still registered when the hook runs, followed by the
	 * label.
	 */
	@Override
	public void run() {
		// log the number of still registered listeners
		ISCMEventListener[] l = SCMEventManager.getInstance().getEventListeners();
		B2Protocol.getInstance().severe("Registered SCMEventListeners   : "+l.length);
		
		B2Protocol.getInstance().severe("Shutdown: " + label);		
	}
}
