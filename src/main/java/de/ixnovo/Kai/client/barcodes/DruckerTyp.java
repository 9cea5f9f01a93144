package de.ixnovo.Kai.client.barcodes;

/**
 * Eigenschaften eines Etikettenbogens: für welchen Drucker und welche Etikettenart er taugt und
 * ob sein Layout verändert werden darf.
 */
public enum DruckerTyp {
	DRUCKER, INVENTARBARCODE, RAUMBARCODE, UNVERAENDERBAR
}
