package de.ixnovo.Kai;

/**
 * Welche Buchungskreise eine Abfrage zusätzlich zum eigenen einschließt: den Vater ("0000"), die
 * Kinder (beim Vater) oder alle.
 */
public enum BuckreisEnum {
	BUKREISVATER,
	BUKREISKINDER,
	BUKREISGESAMT
}
