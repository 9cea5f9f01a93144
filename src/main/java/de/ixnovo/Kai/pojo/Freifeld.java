/*
 * Pairs a free-field definition with the Rubrik it belongs to, and exposes the definition's format
 * settings through FeldDef so that formatting code can treat it like any other field definition.
 * Every FeldDef getter and getName just forward to freifeldDef; only getRubrik reads the second
 * field. Equality and hashing use both fields, so one definition placed in two Rubriken gives two
 * unequal Freifelder.
 */
package de.ixnovo.Kai.pojo;

import java.io.Serializable;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

/**
 * Ein Freifeld: seine Definition zusammen mit der Rubrik, in der es steht. Die Formatangaben
 * kommen aus der Definition.
 */
@AutoProperty
public class Freifeld implements Serializable, FeldDef {
	private final FreifeldDef freifeldDef;
	private final Rubrik rubrik;

	/**
	 * Neither argument is checked: with a null freifeldDef, getName and every format getter throw
	 * NullPointerException, while equals, hashCode and toString still work.
	 */
	public Freifeld(FreifeldDef freifeldDef, Rubrik rubrik) {
		this.freifeldDef = freifeldDef;
		this.rubrik = rubrik;
	}

	public FreifeldDef getFreifeldDef() {
		return freifeldDef;
	}

	public Rubrik getRubrik() {
		return rubrik;
	}

	public String getName() {
		return freifeldDef.getName();
	}

	@Override
	public String getDatatyp() {
		return freifeldDef.getDatatyp();
	}

	@Override
	public Integer getLen() {
		return freifeldDef.getLen();
	}

	@Override
	public Integer getScale() {
		return freifeldDef.getScale();
	}

	@Override
	public Boolean getWiththousandseparator() {
		return freifeldDef.getWiththousandseparator();
	}

	@Override
	public Boolean getWithleadingzeroes() {
		return freifeldDef.getWithleadingzeroes();
	}

	@Override
	public Boolean getBlankwhenzeroes() {
		return freifeldDef.getBlankwhenzeroes();
	}

	@Override
	public Boolean getWithsign() {
		return freifeldDef.getWithsign();
	}

	@Override
	public String getKeyformat() {
		return freifeldDef.getKeyformat();
	}

	@Override
	public String getFillchar() {
		return freifeldDef.getFillchar();
	}

	@Override
	public String getAlignment() {
		return freifeldDef.getAlignment();
	}

	@Override
	public String getDateformat() {
		return freifeldDef.getDateformat();
	}

	/**
	 * Uses the same two fields as equals, so equal Freifelder always hash alike and can serve as
	 * set or map keys.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(freifeldDef, rubrik);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Freifeld other = (Freifeld) obj;
		return Objects.equals(freifeldDef, other.freifeldDef) && Objects.equals(rubrik, other.rubrik);
	}

	@Override
	public String toString() {
		return "Freifeld [freifeldDef=" + freifeldDef + ", rubrik=" + rubrik + "]";
	}

}
