/*
 * Extends the base feature with the nullable flag extendedAuthentication, which takes part in
 * hashing and equality. The class has no setter, so a feature built by the package-private
 * constructor keeps it null.
 */
package de.ixnovo.Kai.pojo;

import java.util.Objects;

/**
 * The asset accounting feature; extendedAuthentication must be TRUE for extended authentication.
 */
public class LizenzFeatureAnlBu extends LizenzFeature {
	private Boolean extendedAuthentication;

	protected LizenzFeatureAnlBu() {
	}

	LizenzFeatureAnlBu(Long id, String name, String bezeichnung) {
		super(id, name, bezeichnung);
	}

	public Boolean getExtendedAuthentication() {
		return extendedAuthentication;
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + Objects.hashCode(extendedAuthentication);
	}

	@Override
	public boolean equals(Object obj) {
		// The cast cannot fail: super.equals compares exact classes first, and && skips the cast
		// when it returns false.
		return super.equals(obj)
				&& Objects.equals(extendedAuthentication, ((LizenzFeatureAnlBu) obj).extendedAuthentication);
	}

}
