/*
 * Fills the rows of a list from which an inventory list is chosen, showing the number, the foreign
 * key and the description as plain text. It uses the same holder pattern as BestandsAdapter, with
 * the row's views kept in the tag of the recycled view. Each ViewHolder aligns the widths of the
 * number and foreign-key columns with one shared header, the wider side winning. No column is
 * given a remaining width here.
 */
package de.ixnovo.kaidroid.inventur.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.ixnovo.Kai.data.DtaZaehlListe;
import de.ixnovo.kaidroid.inventur.R;

import java.util.List;

/**
 * Ein Adapter für die Liste der auszuwählenden Inventurlisten.
 */
public class InvAuswahlAdapter extends ArrayAdapter<DtaZaehlListe> {

    /**
     * The same list reference handed to the superclass; getView reads entries from it by position.
     */
    private List<DtaZaehlListe> zaehllisten;
    /**
     * Header shared by all rows; it must contain headerNummer, headerFremd and headerBez.
     */
    private ViewGroup header;
    private int viewResourceId;

    public InvAuswahlAdapter(Context context, int viewResourceId, List<DtaZaehlListe> zaehllisten, LayoutInflater inflater, ViewGroup header) {
        super(context, viewResourceId, zaehllisten);
        this.viewResourceId = viewResourceId;
        this.zaehllisten = zaehllisten;
        this.header = header;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // New rows are inflated unattached and get a holder stored as their tag; recycled rows
        // reuse that holder.
        if(convertView==null) {
            LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = li.inflate(viewResourceId,parent,false);

            viewHolder = new ViewHolder(convertView, header);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        String text = "";
        // A number starting with a backslash is shown as "?".
        if(zaehllisten.get(position).pKey.nummer.toString().startsWith("\\")) {
            text = "?";
        } else {
            // The text is set directly rather than parsed as HTML, so it needs no escaping.
            text = zaehllisten.get(position).pKey.nummer.toExternalString().trim();
        }

        viewHolder.nummer.setText(text);
        viewHolder.fremd.setText(zaehllisten.get(position).data.fremdschluessel.toExternalString().trim());
        viewHolder.bezeichnung.setText(zaehllisten.get(position).data.bezeichnung.toExternalString().trim() );

        return convertView;
    }

    /**
     * Keeps one row's columns and the shared header's columns at the same widths.
     */
    static class ViewHolder implements View.OnLayoutChangeListener {
        private final View row;
        private final View header;

        private final TextView nummer;
        private final TextView fremd;
        private final TextView bezeichnung;
        private final TextView headerNummer;
        private final TextView headerFremd;
        private final TextView headerBezeichnung;

        /**
         * nummer, fremd and bezeichnung all register this holder as their layout listener.
         */
        public ViewHolder(View v, View header) {

            this.header = header;
            this.row = v;

            headerNummer = header.findViewById(R.id.headerNummer);
            headerFremd = header.findViewById(R.id.headerFremd);
            headerBezeichnung = header.findViewById(R.id.headerBez);

            nummer = v.findViewById(R.id.tvNummer);
            nummer.addOnLayoutChangeListener(this);
            fremd = v.findViewById(R.id.tvFremd);
            fremd.addOnLayoutChangeListener(this);
            bezeichnung = v.findViewById(R.id.tvBez);
            bezeichnung.addOnLayoutChangeListener(this);
        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Runs after the current layout pass on the calling thread's looper instead of
            // resizing during it.
            new Handler().post(() -> {
                if (v == nummer) {
                    // The nummer column widens the header, or a narrower row to the header width.
                    // A row wider than the header is never narrowed to match it.
                    if (headerNummer.getWidth() < nummer.getWidth()) {
                        headerNummer.setWidth(nummer.getWidth());
                    } else if (headerNummer.getWidth() > nummer.getWidth()) {
                        nummer.setWidth(headerNummer.getWidth());
                    }
                } else if (v == fremd) {
                    // Same rule as for nummer: header 60 and row 90 widens the header to 90, while
                    // header 90 and row 60 widens the row; equal widths leave both alone.
                    if (headerFremd.getWidth() < fremd.getWidth()) {
                        headerFremd.setWidth(fremd.getWidth());
                    } else if (headerFremd.getWidth() > fremd.getWidth()) {
                        fremd.setWidth(headerFremd.getWidth());
                    }
                }
            });
        }
    }

}
