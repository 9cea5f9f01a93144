/*
 * Holds one mandant's licence data as a tree: the mandant owns LizenzVersion entries, and each
 * version owns its LizenzFeature entries. Entries enter only through addVersion, which stores the
 * object PojoHelper returns with its parent set to this mandant. Because of that, later lookups
 * and removals match by id rather than by reference. Reads go through sorted snapshot lists. The
 * Jackson annotations let the tree go to JSON or XML without looping over the parent links.
 */
package de.ixnovo.Kai.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import de.ixnovo.Kai.shared.comparator.LizenzFeatureComparator;
import de.ixnovo.Kai.shared.comparator.LizenzVersionComparator;
import de.ixnovo.spring.PojoHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LizenzMandant implements Serializable {
	private String name;
	private String bezeichnung;

	/**
	 * Managed side of the Jackson pair with LizenzVersion.parent: this list is written out, and
	 * the back link is skipped and set again on reading. In XML the entries sit inside a
	 * versionList element, one LizenzVersion element each.
	 */
	@JsonManagedReference
	@JacksonXmlElementWrapper(localName = "versionList")
	@JacksonXmlProperty(localName = "LizenzVersion")
	private final List<LizenzVersion> versionList = new ArrayList<>();

	public LizenzMandant() {

	}

	/**
	 * Takes name from the mandant code and bezeichnung from the given Mandant; m must not be null.
	 */
	public LizenzMandant(Mandant m) {
		this();
		this.name = m.getMandant();
		this.bezeichnung = m.getBezeichnung();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getBezeichnung() {
		return bezeichnung;
	}

	public void setBezeichnung(String bezeichnung) {
		this.bezeichnung = bezeichnung;
	}

	/**
	 * Stores and returns the object PojoHelper hands back, with its parent pointed at this
	 * mandant. Further edits belong on the returned object, since that is the one held in the
	 * list.
	 */
	public LizenzVersion addVersion(LizenzVersion version) {
		LizenzVersion clone = (LizenzVersion) PojoHelper.createPojoCloneBySerialization(version);
		clone.setParent(this);
		versionList.add(clone);
		return clone;
	}

	public void removeVersion(LizenzVersion version) {
		// Looks the entry up by id first, so a different instance with the same id removes the
		// stored one; with no match nothing is removed.
		versionList.remove(getVersion(version));
	}

	/**
	 * Linear scan that returns the first stored version whose id equals the argument's id, or
	 * null; the argument must not be null.
	 */
	public LizenzVersion getVersion(LizenzVersion version) {
		for (LizenzVersion vr : versionList)
			if (vr.getId().equals(version.getId()))
				return vr;
		return null;
	}

	public List<LizenzVersion> getVersionList() {
		// Sorted copy, so reordering or shrinking the returned list leaves the stored order
		// untouched.
		List<LizenzVersion> result = new ArrayList<>(versionList);
		Collections.sort(result, LizenzVersionComparator.getInstance());
		return result;
	}

	/**
	 * Ein Mandantenweites Lookup, ob dieses Feature vorhanden ist.
	 */
	public LizenzFeature getFeature(LizenzFeature feature) {
		// Searches the versions in insertion order, not sorted order, and returns the first
		// feature found with a matching id.
		for (LizenzVersion vr : versionList) {
			LizenzFeature f = vr.getFeature(feature);
			if (f != null)
				return f;
		}
		return null;
	}

	/**
	 * Hidden from Jackson because the same features are already written under each version. A
	 * feature held by two versions appears twice in the result.
	 */
	@JsonIgnore
	public List<LizenzFeature> getFeatureList() {
		List<LizenzFeature> features = new ArrayList<>();
		for (LizenzVersion vr : versionList)
			features.addAll(vr.getFeatureList());
		Collections.sort(features, LizenzFeatureComparator.getInstance());
		return features;
	}

	/**
	 * Covers the version list, so the hash changes whenever versions or their features change;
	 * don't mutate a mandant while it is a key in a hashed collection. LizenzVersion hashes its
	 * parent by name only, which keeps this from recursing.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((bezeichnung == null) ? 0 : bezeichnung.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((versionList == null) ? 0 : versionList.hashCode());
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
		LizenzMandant other = (LizenzMandant) obj;
		if (bezeichnung == null) {
			if (other.bezeichnung != null)
				return false;
		} else if (!bezeichnung.equals(other.bezeichnung))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (versionList == null) {
			if (other.versionList != null)
				return false;
		} else if (!versionList.equals(other.versionList))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Leaves out the versions: LizenzVersion.toString prints its parent, so listing versions
		// here would recurse.
		return "LizenzMandant [name=" + name + ", bezeichnung=" + bezeichnung + "]";
	}

}
