/*
 * Spinner adapter that binds DefaultSpiAdapter to the spi_inhalt layout, with the key in tvKey and
 * the description in tvBezeichnung.
 */
package de.ixnovo.kaidroid.inventur.adapters;

import android.content.Context;

import de.ixnovo.kaidroid.adapters.DefaultSpiAdapter;
import de.ixnovo.kaidroid.inventur.R;

/**
 * Ein Adapter für Spinner-Elemente.
 */
public class SpiAdapter<T> extends DefaultSpiAdapter<T> {

    public SpiAdapter(Context context) {
        super(context, R.layout.spi_inhalt, R.id.tvKey, R.id.tvBezeichnung);
    }

}
