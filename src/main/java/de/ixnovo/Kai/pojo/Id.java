package de.ixnovo.Kai.pojo;

/**
 * A pojo with a technical key (identity column id).
 */
public interface Id {
	Long getId();

	void setId(Long id);
}
