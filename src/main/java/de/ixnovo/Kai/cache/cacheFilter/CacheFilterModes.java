package de.ixnovo.Kai.cache.cacheFilter;

/**
 * Wie ein Cache die Sätze des Buchungskreises und die geerbten Sätze des Buchungskreises "0000"
 * liefert.
 */
public enum CacheFilterModes {
	/** Alle Sätze beider Ebenen; Schlüssel der Map ist der ganze Satzschlüssel. */
	DEFAULT,
	/**
	 * Eine Ebene: Schlüssel der Map ist das letzte Schlüsselfeld, Sätze des Buchungskreises
	 * überdecken gleichnamige Sätze aus "0000".
	 */
	FLAT
}
