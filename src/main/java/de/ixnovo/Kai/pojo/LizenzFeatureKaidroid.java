/*
 * Adds a list of Android ids to the base feature, written and read as droidIdList. Callers get
 * only copies through getIdList. The list takes part in hashing and equality, so the same ids in
 * another order make a different feature.
 */
package de.ixnovo.Kai.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The KaiDroid feature; only devices whose Android id is listed are licensed.
 */
public class LizenzFeatureKaidroid extends LizenzFeature {
	@JsonProperty("droidIdList")
	@JacksonXmlElementWrapper(localName = "droidIdList")
	@JacksonXmlProperty(localName = "string")
	private final List<String> droidIdList = new ArrayList<>();

	protected LizenzFeatureKaidroid() {
	}

	LizenzFeatureKaidroid(Long id, String name, String bezeichnung) {
		super(id, name, bezeichnung);
	}

	/**
	 * A copy; changes to it do not reach the feature.
	 */
	@JsonIgnore
	public List<String> getIdList() {
		// The field is final and never handed out, so the copy keeps callers from changing the
		// feature's ids.
		return new ArrayList<>(droidIdList);
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + droidIdList.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// The cast is safe: the base equals has already required the exact same class, and &&
		// stops before the cast otherwise.
		return super.equals(obj) && Objects.equals(droidIdList, ((LizenzFeatureKaidroid) obj).droidIdList);
	}

}
