package de.ixnovo.Kai.pojo;

import java.util.Objects;

/**
 * The main feature; it may limit the number of inventory items (null: no limit).
 */
public class LizenzFeatureMain extends LizenzFeature {
	private Integer maxInventarAnzahl;

	protected LizenzFeatureMain() {
	}

	LizenzFeatureMain(Long id, String name, String bezeichnung) {
		super(id, name, bezeichnung);
	}

	public Integer getMaxInventarAnzahl() {
		return maxInventarAnzahl;
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + Objects.hashCode(maxInventarAnzahl);
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj) && Objects.equals(maxInventarAnzahl, ((LizenzFeatureMain) obj).maxInventarAnzahl);
	}

}
