package de.ixnovo.Kai.freeItems;

/**
 * Fehler beim Aufbau oder Rechnen eines Freien Feldes.
 * <p>
 * Erbt von CloneNotSupportedException, weil {@link FreeItem#clone()} sie wirft: Aufrufer fangen
 * beim Klonen CloneNotSupportedException, andere reichen FreeItemException weiter.
 */
public class FreeItemException extends CloneNotSupportedException {

	private static final long serialVersionUID = 1L;

	public FreeItemException(String message) {
		super(message);
	}

	public FreeItemException(String message, Throwable cause) {
		super(message);
		initCause(cause);
	}
}
