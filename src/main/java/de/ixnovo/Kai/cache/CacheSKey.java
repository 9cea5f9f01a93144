package de.ixnovo.Kai.cache;

import de.ixnovo.DataItems.B3AbstractDataGroupItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Ein Suchschlüssel für {@link AbstractCache#getAll(CacheSKey)}: der Schlüssel, über den geladen und
 * nach gleichnamigen Elementen gefiltert wird, und eine zusätzliche Bedingung an den Satz (siehe
 * {@link KeyConverter}).
 */
public abstract class CacheSKey {

	private final B3AbstractDataGroupItem key;

	protected CacheSKey(B3AbstractDataGroupItem key) {
		this.key = key;
	}

	public B3AbstractDataGroupItem getKey() {
		return key;
	}

	/**
	 * @return true, wenn der Satz zum Suchschlüssel gehört
	 */
	public abstract boolean test(B3DataGroupItem row);
}
