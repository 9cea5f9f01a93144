/*
 * Fills the rows of a stock list from DtaZaehlListe entries, showing the number, the description
 * with an optional foreign key, either the target or the actual quantity, and a photo marker.
 * getView inflates a row only when no recycled view is given and keeps its views in a ViewHolder
 * stored as the row's tag. Every ViewHolder gets the same header, and when a row's number or
 * quantity cell is laid out it makes that column equally wide in row and header, the wider one
 * winning. It then gives the description column whatever width is left.
 */
package de.ixnovo.kaidroid.inventur.adapters;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.ixnovo.Kai.data.DtaZaehlListe;
import de.ixnovo.kaidroid.inventur.R;

import java.util.List;

/**
 * Ein Adapter für die Liste der Bestandspositionen.
 */
public class BestandsAdapter extends ArrayAdapter<DtaZaehlListe> {

    /**
     * The same list reference handed to the superclass; getView reads rows from it by position.
     */
    private List<DtaZaehlListe> zaehllisten;
    /**
     * Header row shared by every ViewHolder, so width changes from any row affect it.
     */
    private ViewGroup header;
    /**
     * Row layout inflated for each new row; it must contain tvNummer, tvBez, tvMenge and tvFoto.
     */
    private int viewResourceId;
    /**
     * Chosen once per adapter: true shows sollmenge in every row, false shows istmenge.
     */
    private boolean showSoll;

    /**
     * The header must already contain headerNummer, headerBez, headerMenge and headerFoto, because
     * each ViewHolder looks them up.
     */
    public BestandsAdapter(Context context, int viewResourceId, List<DtaZaehlListe> zaehllisten, LayoutInflater inflater, ViewGroup header, boolean showSoll) {
        super(context, viewResourceId, zaehllisten);
        this.viewResourceId = viewResourceId;
        this.zaehllisten = zaehllisten;
        this.header = header;
        this.showSoll = showSoll;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // attachToRoot is false because the ListView adds the row itself.
        if(convertView==null) {
            LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = li.inflate(viewResourceId,parent,false);

            viewHolder = new ViewHolder(convertView, header, showSoll);
            convertView.setTag(viewHolder);
        } else {
            // A recycled view carries the holder created with it, so every convertView must come
            // from this adapter.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        DtaZaehlListe liste = zaehllisten.get(position);

        String nummer = "";
        // A number whose string form starts with a backslash is shown as "?" instead of its
        // external form.
        if(liste.pKey.nummer.toString().startsWith("\\")) {
            nummer = "?";
        } else {
            nummer   = Html.escapeHtml(liste.pKey.nummer.toExternalString().trim());
        }

        // The suffix is added only when the neu field has content, after either branch above.
        if (!liste.data.neu.isContentEmpty()) {
            nummer += getContext().getResources().getString(R.string.tv_bestand_bestand_neu);
        }
        // The number is escaped and the whole text is parsed as HTML, so the "new" suffix from resources
        // may carry markup.
        viewHolder.nummer.setText(Html.fromHtml(nummer));

        String bezeichnung = liste.data.bezeichnung.toExternalString().trim();
        String fremdschluessel = liste.data.fremdschluessel.toExternalString().trim();
        // The foreign key goes on a second line only when non-empty, e.g. "Stuhl" and "F-12" give
        // "Stuhl\nF-12", while "Stuhl" and "" stay "Stuhl".
        bezeichnung += (fremdschluessel.isEmpty()? "" : "\n" + fremdschluessel);
        viewHolder.bezeichnung.setText( bezeichnung );

        if (showSoll) {
            viewHolder.menge.setText(liste.data.sollmenge.toExternalString().trim());
        } else {
            viewHolder.menge.setText(liste.data.istmenge.toExternalString().trim());
        }

        // Both branches set an image, so a recycled row never keeps the previous row's photo icon.
        if (liste.data.withFoto.getContent()) {
            viewHolder.foto.setImageResource(R.drawable.outline_photo_black_18dp);
        } else {
            viewHolder.foto.setImageResource(R.drawable.spacer_18dp);
        }

        return convertView;
    }

    /**
     * Holds one row's views plus the shared header's views and keeps their column widths in step.
     */
    static class ViewHolder implements View.OnLayoutChangeListener {
        private final View row;
        private final View header;

        private final TextView nummer;
        private final TextView bezeichnung;
        private final TextView menge;
        private final ImageView foto;

        private final TextView headerNummer;
        private final TextView headerBezeichnung;
        private final TextView headerMenge;
        private final ImageView headerFoto;

        /**
         * Only nummer and menge get the layout listener, so only their layout changes start the
         * width alignment.
         */
        public ViewHolder(View v, View header, boolean showSoll) {

            this.header = header;
            this.row = v;

            headerNummer = header.findViewById(R.id.headerNummer);
            headerBezeichnung = header.findViewById(R.id.headerBez);
            headerMenge = header.findViewById(R.id.headerMenge);
            headerFoto = header.findViewById(R.id.headerFoto);

            // The header always shows the spacer in the photo column.
            headerFoto.setImageResource(R.drawable.spacer_18dp);

            nummer = v.findViewById(R.id.tvNummer);
            nummer.addOnLayoutChangeListener(this);
            bezeichnung = v.findViewById(R.id.tvBez);
            menge = v.findViewById(R.id.tvMenge);
            menge.addOnLayoutChangeListener(this);
            foto = v.findViewById(R.id.tvFoto);
            foto.setScaleType(ImageView.ScaleType.CENTER);
        }

        /**
         * The resizing is posted through a Handler bound to the calling thread's looper, so it
         * runs after the current layout pass instead of inside it.
         */
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            new Handler().post(() -> {
                if (v == nummer) {
                    // The wider side wins: header 80 and row 120 sets the header to 120, while
                    // header 120 and row 80 sets the row to 120. Equal widths change nothing, so
                    // layouts stop re-triggering.
                    if (headerNummer.getWidth() < nummer.getWidth()) {
                        headerNummer.setWidth(nummer.getWidth());
                    } else if (headerNummer.getWidth() > nummer.getWidth()) {
                        nummer.setWidth(headerNummer.getWidth());
                    }
                } else if (v == menge) {
                    if (headerMenge.getWidth() < menge.getWidth()) {
                        headerMenge.setWidth(menge.getWidth());
                    } else if (headerMenge.getWidth() > menge.getWidth()) {
                        menge.setWidth(headerMenge.getWidth());
                    }
                }
                // Description gets the rest, e.g. row 1000, nummer 120, menge 200 and foto 48 give
                // 632. The value is only set when it differs, which avoids a further layout.
                int width = row.getWidth() - nummer.getWidth() - menge.getWidth() - foto.getWidth();
                if (bezeichnung.getWidth() != width) {
                    bezeichnung.setWidth(width);
                }

                // The header's description column is sized the same way from the header's own
                // widths.
                width = header.getWidth() - headerNummer.getWidth() - headerMenge.getWidth() - headerFoto.getWidth();
                if (headerBezeichnung.getWidth() != width) {
                    headerBezeichnung.setWidth(width);
                }

            });
        }
    }

}
