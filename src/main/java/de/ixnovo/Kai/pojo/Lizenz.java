package de.ixnovo.Kai.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The licence: the Mandanten with their licensed versions and features, optionally bound to a
 * program version. A new Lizenz holds no Mandant and licenses nothing.
 */
@JacksonXmlRootElement(localName = "Lizenz")
@JsonIgnoreProperties(ignoreUnknown = true)
public class Lizenz implements Serializable {
	private String version;

	@JacksonXmlElementWrapper(localName = "mandantList")
	@JacksonXmlProperty(localName = "LizenzMandant")
	private final List<LizenzMandant> mandantList = new ArrayList<>();

	public Lizenz() {

	}

	public String getVersion() {
		return version;
	}

	public List<LizenzMandant> getMandantList() {
		return mandantList;
	}

	/**
	 * The licence entry of the Mandant, matched by its code. An unlisted Mandant gets a new, empty
	 * entry (not added to this licence) that holds no feature.
	 */
	public LizenzMandant getMandant(Mandant m) {
		String code = m.getMandant() == null ? null : m.getMandant().trim();
		for (LizenzMandant lm : mandantList)
			if (lm.getName() != null && lm.getName().trim().equals(code))
				return lm;
		return new LizenzMandant(m);
	}

	/**
	 * A Mandant is licensed when it holds the main feature.
	 */
	public boolean isLizenziert(Mandant m) {
		return isLizenziert(getMandant(m), LizenzFeature.MAIN);
	}

	/**
	 * The feature must be held by one of the Mandant's versions and must not have expired.
	 */
	public boolean isLizenziert(LizenzMandant lm, LizenzFeature f) {
		if (lm == null || f == null || f.getId() == null)
			return false;
		LizenzFeature held = lm.getFeature(f);
		return held != null && held.isGueltig(System.currentTimeMillis());
	}

	@Override
	public int hashCode() {
		return Objects.hash(version, mandantList);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Lizenz other = (Lizenz) obj;
		return Objects.equals(version, other.version) && Objects.equals(mandantList, other.mandantList);
	}

	@Override
	public String toString() {
		return "Lizenz [version=" + version + ", mandantList=" + mandantList + "]";
	}

}
