/*
 * Dialog listing the current user and session context as table rows, titled according to the
 * chosen view. The user, client, booking area, inventory and walk rows appear for every value of
 * show. The location view adds building, floor and room rows. The caller picks the view with
 * setShow before showing the dialog, and the choice is saved and restored when the fragment is
 * recreated. Every row is built by setRow and appended to the tlMain table in call order.
 */
package de.ixnovo.kaidroid.inventur.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.data.DtaEtage;
import de.ixnovo.Kai.data.DtaRaum;
import de.ixnovo.kaidroid.inventur.KaiDroidApplication;
import de.ixnovo.kaidroid.inventur.KaiDroidSessionData;
import de.ixnovo.kaidroid.inventur.R;

/**
 * Das Fragment, das die Informationen über Mandant, Inventur oder Standort anzeigt.
 */
public class InfoFragment extends DialogFragment {

    /**
     * The four SHOW_ values are the recognised settings of show. SAVE_SHOW is the bundle key under
     * which the setting is saved.
     */
    public static final String SHOW_BUCKR = "INFOFRAGMENT_BUCKR";
    public static final String SHOW_GANG = "INFOFRAGMENT_GANG";
    public static final String SHOW_STANDORT = "INFOFRAGMENT_STANDORT";
    public static final String SHOW_INVENTAR = "INFOFRAGMENT_INVENTAR";
    public static String SAVE_SHOW = "INFO_SHOW";

    private KaiDroidApplication kaiApp;
    private KaiDroidSessionData kaiData;
    private TableLayout mainLayout;
    /**
     * Defaults to the client view when setShow is not called.
     */
    private String show = SHOW_BUCKR;

    /**
     * Assigned in onCreateView; show(FragmentManager) passes its current value as the fragment
     * tag.
     */
    private String title;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        kaiApp = (KaiDroidApplication) getActivity().getApplication();
        kaiData = KaiDroidSessionData.getInstance();

        // Wiederherstellen
        if (savedInstanceState != null) {
            // On recreation setShow is not called again, so the saved value is the only source of
            // the chosen view.
            show = savedInstanceState.getString(SAVE_SHOW);
        }

        ViewGroup fragLayout = (ViewGroup)inflater.inflate(R.layout.fragment_info, container, false);
        mainLayout = fragLayout.findViewById(R.id.tlMain);

        // Benutzer
        setRow(inflater,container, fragLayout, getResources().getString(R.string.tv_info_user),
                kaiApp.getUser_2().getDtaUser().pKey.userid.toExternalString().trim(),
                kaiApp.getUser_2().getDtaUser().data.name.toExternalString().trim());

        // Mandant
        mainLayout.addView(inflater.inflate(R.layout.info_row_seperator_line, container, false));
        // A separator line goes above the client row, which separates the user row from the
        // session rows.
        setRow(inflater,container, fragLayout, getResources().getString(R.string.tv_info_mandant),
                kaiData.getMandant().getMandant(), kaiData.getMandant().getBezeichnung());
        // Buchungskreis
        setRow(inflater,container, fragLayout, getResources().getString(R.string.tv_info_buckr),
                kaiData.getBuckr().getBuckr(), kaiData.getBuckr().getBezeichnung());
        // Inventurnummer
        setRow(inflater,container, fragLayout, getResources().getString(R.string.tv_info_inventur),
                kaiData.getInventur().pKey.abinummer.toExternalString().trim(),
                kaiData.getInventur().data.bezeichnung.toExternalString().trim());
        // Gang
        setRow(inflater,container, fragLayout, getResources().getString(R.string.tv_info_gang),
                kaiData.getGang().pKey.gangnr.toExternalString().trim(),
                Const.gangStatus[kaiData.getGang().data.status.getContent()]);

        // The client and walk views add no rows and differ only in the title, and the inventory
        // view only sets its title. A value matching no branch leaves title unchanged.
        if (show.equals(SHOW_BUCKR)) {
            title = getResources().getString(R.string.tv_info_title_mandant);
        } else if (show.equals(SHOW_GANG)) {
            title = getResources().getString(R.string.tv_info_title_inventur);
        } else if (show.equals(SHOW_STANDORT)) {
            // Standort
            mainLayout.addView(inflater.inflate(R.layout.info_row_seperator_line, container, false));
            // The building row is always added in the location view, while floor and room rows
            // below are conditional.
            setRow(inflater,container, fragLayout, getResources().getString(R.string.tv_info_gebaeude),
                    kaiData.getGebaeude().pKey.gebaeude.toExternalString().trim(),kaiData.getGebaeude().data.bezeichnung.toExternalString().trim());
            // Etage
            if (kaiData.getEtage() != null) {
                // The floor row is skipped when no floor is set or it equals a freshly constructed
                // DtaEtage.
                if (!kaiData.getEtage().isContentEqual(new DtaEtage()))
                    setRow(inflater,container, fragLayout, getResources().getString(R.string.tv_info_etage),
                            kaiData.getEtage().pKey.etage.toExternalString().trim(),kaiData.getEtage().data.bezeichnung.toExternalString().trim());
            }
            // Raum
            if (kaiData.getRaum() != null) {
                // The room row uses the same rule, with an empty DtaRaum as the comparison value.
                if (!kaiData.getRaum().isContentEqual(new DtaRaum()))
                    setRow(inflater,container, fragLayout, getResources().getString(R.string.tv_info_raum),
                            kaiData.getRaum().pKey.raum.toExternalString().trim(),kaiData.getRaum().data.bezeichnung.toExternalString().trim());
            }
            title = getResources().getString(R.string.tv_info_title_standort);
        } else if (show.equals(SHOW_INVENTAR)) {
            // Inventargut
            title = getResources().getString(R.string.tv_info_inventargut);
        }

        // Titel setzen
        getDialog().setTitle(title);

        return fragLayout;
    }

    /**
     * Sichert die gewählte Anzeige.
     * @param savedInstanceState Die gespeicherten Daten.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores the current view choice so onCreateView can restore it after recreation.
        savedInstanceState.putString(SAVE_SHOW, show);

    }

    /**
     * Uses the title field as the tag, so the tag is whatever title holds at the time of the call.
     */
    public void show(FragmentManager fm) {
        show(fm, title);
    }

    /**
     * Must be called before the dialog's view is created to take effect, and should be one of the
     * SHOW_ constants.
     */
    public void setShow(String show) {
        this.show = show;
    }

    /**
     * Needs mainLayout to be set already, which onCreateView does before its first call. Each call
     * appends one info_row filled with the label, code and description.
     */
    private void setRow(LayoutInflater inflater, ViewGroup container, View fragLayout, String tx, String code, String bez) {
        View row = inflater.inflate(R.layout.info_row, container, false);
        ((TextView)row.findViewById(R.id.tvHeader)).setText(tx);
        ((TextView)row.findViewById(R.id.tvNummer)).setText(code);
        ((TextView)row.findViewById(R.id.tvBez)).setText(bez);
        mainLayout.addView(row);
    }
}
