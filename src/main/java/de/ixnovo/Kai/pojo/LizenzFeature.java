/*
 * Describes a licensed feature that Jackson reads and writes polymorphically: the "type" property
 * picks the subclass, and a missing type falls back to LizenzFeature itself. The four constants
 * are shared instances with the fixed ids 1 to 4. Subclasses add their own fields. Validity is
 * checked against a time the caller passes to isGueltig, as Lizenz.isLizenziert does with the
 * current time. equals and hashCode compare the class and every own field, but use only the
 * parent's name.
 */
package de.ixnovo.Kai.pojo;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.io.Serializable;

/**
 * A licensed component of a LizenzVersion. The constants below are templates; LizenzVersion.addFeature
 * stores clones of them. Features are matched by id. gueltigBis (epoch milliseconds) limits a feature
 * in time; without it the feature has no end date.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = LizenzFeature.class)
@JsonSubTypes({ @JsonSubTypes.Type(value = LizenzFeature.class, name = "LizenzFeature"),
		@JsonSubTypes.Type(value = LizenzFeatureMain.class, name = "LizenzFeatureMain"),
		@JsonSubTypes.Type(value = LizenzFeatureKaidroid.class, name = "LizenzFeatureKaidroid"),
		@JsonSubTypes.Type(value = LizenzFeatureAnlBu.class, name = "LizenzFeatureAnlBu") })
@JsonPropertyOrder({ "id", "name", "bezeichnung", "gueltigBis" })
@JsonIgnoreProperties(ignoreUnknown = true)
public class LizenzFeature implements Serializable {
	private Long id;
	private String name;
	private String bezeichnung;
	private Long gueltigBis;

	/**
	 * Not written by Jackson; set from the owning LizenzVersion on reading.
	 */
	@JsonBackReference
	private LizenzVersion parent;

	// Being a LizenzFeatureMain, MAIN also carries maxInventarAnzahl, which this constructor
	// leaves null, meaning no limit.
	public static final LizenzFeature MAIN = new LizenzFeatureMain(1L, "MAIN", "Inventarverwaltung");
	public static final LizenzFeature BEWEG = new LizenzFeature(2L, "BEWEG", "Bewegungen");
	public static final LizenzFeature ANLBU = new LizenzFeatureAnlBu(3L, "ANLBU", "Anlagenbuchhaltung");
	public static final LizenzFeature KAIDROID = new LizenzFeatureKaidroid(4L, "KAIDROID", "KaiDroid");

	// The no-argument constructor gives Jackson an instance to fill when reading.
	protected LizenzFeature() {

	}

	protected LizenzFeature(Long id, String name, String bezeichnung) {
		this.id = id;
		this.name = name;
		this.bezeichnung = bezeichnung;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getBezeichnung() {
		return bezeichnung;
	}

	@JacksonXmlProperty(localName = "gueltigBis")
	public Long getGueltigBis() {
		return gueltigBis;
	}

	public LizenzVersion getParent() {
		return parent;
	}

	public void setParent(LizenzVersion parent) {
		this.parent = parent;
	}

	/**
	 * True while the feature has no end date or the end date has not passed.
	 */
	public boolean isGueltig(long now) {
		// The end instant itself still counts as valid. With gueltigBis = 1000, now = 1000 gives
		// true and now = 1001 gives false.
		return gueltigBis == null || now <= gueltigBis;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Seeding with the class hash usually makes a subclass instance hash differently from a
		// plain LizenzFeature with equal fields, matching the getClass check in equals.
		int result = getClass().hashCode();
		result = prime * result + ((bezeichnung == null) ? 0 : bezeichnung.hashCode());
		result = prime * result + ((gueltigBis == null) ? 0 : gueltigBis.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		// Only the parent's name, as in LizenzVersion: the parent hashes its feature list.
		result = prime * result + ((parent == null || parent.getName() == null) ? 0 : parent.getName().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Because classes must match exactly, a LizenzFeatureMain never equals a plain
		// LizenzFeature with the same id. It also lets LizenzFeatureMain.equals cast obj safely
		// once super.equals has returned true.
		if (getClass() != obj.getClass())
			return false;
		LizenzFeature other = (LizenzFeature) obj;
		if (bezeichnung == null) {
			if (other.bezeichnung != null)
				return false;
		} else if (!bezeichnung.equals(other.bezeichnung))
			return false;
		if (gueltigBis == null) {
			if (other.gueltigBis != null)
				return false;
		} else if (!gueltigBis.equals(other.gueltigBis))
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		// A feature with a parent never equals one without a parent. Features under differently
		// named versions differ even when every other field matches.
		if (parent == null) {
			if (other.parent != null)
				return false;
		} else if (other.parent == null || !java.util.Objects.equals(parent.getName(), other.parent.getName()))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// getSimpleName shows the concrete subclass. The parent and subclass fields are left out.
		return getClass().getSimpleName() + " [id=" + id + ", name=" + name + ", bezeichnung=" + bezeichnung
				+ ", gueltigBis=" + gueltigBis + "]";
	}

}
