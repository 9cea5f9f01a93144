package de.ixnovo.Kai.pojo;

/**
 * The format description shared by free-field and tableau-field definitions.
 */
public interface FeldDef {
	String getDatatyp();

	Integer getLen();

	Integer getScale();

	Boolean getWiththousandseparator();

	Boolean getWithleadingzeroes();

	Boolean getBlankwhenzeroes();

	Boolean getWithsign();

	String getKeyformat();

	String getFillchar();

	String getAlignment();

	String getDateformat();
}
