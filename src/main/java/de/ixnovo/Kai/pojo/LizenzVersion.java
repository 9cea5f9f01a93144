/*
 * Defines licence versions and the features each one bundles, including four predefined versions
 * with fixed ids whose feature sets are filled in a static block. Each version owns its features
 * the way LizenzMandant owns versions: addFeature stores the helper's returned object with its
 * parent set. Lookup, removal and the isExtension/isDeprecated checks all compare by id. Equality
 * and hashing reach the parent only through its name, which breaks the mandant-version cycle.
 */
package de.ixnovo.Kai.pojo;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import de.ixnovo.Kai.shared.comparator.LizenzFeatureComparator;
import de.ixnovo.spring.PojoHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LizenzVersion implements Serializable {
	private Long id;
	private String name;
	private String bezeichnung;

	/**
	 * Back side of the Jackson pair with LizenzMandant.versionList; it is not written out and is
	 * set again when the parent is read.
	 */
	@JsonBackReference
	private LizenzMandant parent;

	@JsonManagedReference
	@JacksonXmlElementWrapper(localName = "featureList")
	@JacksonXmlProperty(localName = "LizenzFeature")
	private final List<LizenzFeature> featureList = new ArrayList<>();

	/**
	 * Ids 1, 2, 4 and 5 are what isExtension and isDeprecated compare against; the ids are not
	 * contiguous.
	 */
	public static final LizenzVersion BASIS = new LizenzVersion(1L, "BASIS", "Basis");
	public static final LizenzVersion STANDARD = new LizenzVersion(2L, "STANDARD", "Standard");
	public static final LizenzVersion ERWEITERUNG = new LizenzVersion(4L, "ERWEITERUNG", "Erweiterung");
	public static final LizenzVersion DEPRECATED = new LizenzVersion(5L, "VERALTET", "Veraltete Features");

	/**
	 * Filled by the static block in the order BASIS, STANDARD, ERWEITERUNG, DEPRECATED.
	 */
	public static final List<LizenzVersion> VERSIONEN = new ArrayList<>();

	private LizenzVersion() {

	}

	private LizenzVersion(Long id, String name, String bezeichnung) {
		this.id = id;
		this.name = name;
		this.bezeichnung = bezeichnung;
	}

	static {
		// Runs after the constant initializers above because static initialization follows textual
		// order; placed above them, the addFeature calls would hit null constants. ERWEITERUNG and
		// DEPRECATED get no features here.
		final LizenzFeature MAIN = LizenzFeature.MAIN;
		final LizenzFeature BEWEG = LizenzFeature.BEWEG;
		final LizenzFeature KAIDROID = LizenzFeature.KAIDROID;
		final LizenzFeature ANLBU = LizenzFeature.ANLBU;

		BASIS.addFeature(MAIN);

		STANDARD.addFeature(MAIN);
		STANDARD.addFeature(ANLBU);
		STANDARD.addFeature(BEWEG);
		STANDARD.addFeature(KAIDROID);

		VERSIONEN.add(BASIS);
		VERSIONEN.add(STANDARD);
		VERSIONEN.add(ERWEITERUNG);
		VERSIONEN.add(DEPRECATED);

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

	public LizenzMandant getParent() {
		return parent;
	}

	public void setParent(LizenzMandant parent) {
		this.parent = parent;
	}

	/**
	 * Stores and returns the object PojoHelper hands back, with its parent set to this version.
	 * Further edits belong on the returned object, the one held in the list.
	 */
	public LizenzFeature addFeature(LizenzFeature f) {
		LizenzFeature clone = (LizenzFeature) PojoHelper.createPojoCloneBySerialization(f);
		clone.setParent(this);
		featureList.add(clone);
		return clone;
	}

	public void removeFeature(LizenzFeature f) {
		// Matching is by id; without a match nothing is removed.
		featureList.remove(getFeature(f));
	}

	public LizenzFeature getFeature(LizenzFeature f) {
		// A null argument yields null instead of throwing; otherwise the first stored feature with
		// an equal id is returned.
		if (f != null) {
			for (LizenzFeature fea : featureList)
				if (fea.getId().equals(f.getId()))
					return fea;
		}
		return null;
	}

	public List<LizenzFeature> getFeatureList() {
		// Sorted copy, so callers cannot reorder the stored list.
		List<LizenzFeature> result = new ArrayList<>(featureList);
		Collections.sort(result, LizenzFeatureComparator.getInstance());
		return result;
	}

	@JsonIgnore
	public boolean isExtension() {
		// Compares ids, so any instance with id 4 counts, such as an entry stored in a mandant,
		// not just the ERWEITERUNG constant; id must be set.
		return id.equals(ERWEITERUNG.getId());
	}

	@JsonIgnore
	public boolean isDeprecated() {
		// Same id test, against 5.
		return id.equals(DEPRECATED.getId());
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((bezeichnung == null) ? 0 : bezeichnung.hashCode());
		result = prime * result + ((featureList == null) ? 0 : featureList.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		// Uses only the parent's name, since LizenzMandant.hashCode hashes its versions and
		// hashing the whole parent would loop back here. The hash still shifts when the feature
		// list or the parent's name changes.
		result = prime * result + ((parent == null) ? 0 : parent.getName().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LizenzVersion other = (LizenzVersion) obj;
		if (bezeichnung == null) {
			if (other.bezeichnung != null)
				return false;
		} else if (!bezeichnung.equals(other.bezeichnung))
			return false;
		if (featureList == null) {
			if (other.featureList != null)
				return false;
		} else if (!featureList.equals(other.featureList))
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
		// Parents match when both are null or their names are equal. other.parent is checked for
		// null first, so a one-sided null gives false instead of throwing.
		if (parent == null) {
			if (other.parent != null)
				return false;
		} else if (other.parent == null || !parent.getName().equals(other.parent.getName()))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Prints the parent through LizenzMandant.toString, which omits versions, so this cannot
		// recurse.
		return "LizenzVersion [id=" + id + ", name=" + name + ", bezeichnung=" + bezeichnung + ", parent=" + parent
				+ "]";
	}

}
