/*
 * Provides one lazily created local service provider whose SQL bean is built from the current
 * database settings. After resetInstance, the next getInstance call builds a fresh provider,
 * picking up changed settings.
 */
package de.ixnovo.kaidroid.inventur;

import de.ixnovo.Kai.client.LocalServiceProviderImpl;
import de.ixnovo.Kai.server.KaiSQLBean;
import de.ixnovo.Kai.server.services.ServiceProvider;

public class LocalServiceProvider extends LocalServiceProviderImpl {
	
	private static ServiceProvider instance;
	
	public static synchronized ServiceProvider getInstance() {
		if (instance == null) {
			instance = new LocalServiceProvider();
		}
		
		return instance;
	}
	
	/**
	 * Setze Instanz zurück
	 */
	public static synchronized void resetInstance() {
		if (instance != null) {
			((LocalServiceProvider) instance).reset();
			// Cleared after reset so the next getInstance call builds a new provider.
			instance = null;
		}
	}
	
	private LocalServiceProvider() {
		this.setSqlBean(
				new KaiSQLBean(Settings.getInstance().getDbConfig())
		);
	}
}
