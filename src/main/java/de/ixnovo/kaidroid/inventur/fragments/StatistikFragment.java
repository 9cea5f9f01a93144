/*
 * Dialog that lists inventory statistics for the session's current gang. getStatZeilen sends a
 * synchronous IQRY query over the application's local connection, keyed by the session inventory,
 * and returns the response rows as an array. onCreateView then takes the first row whose gangnr
 * matches the session gang and adds six label/count rows to the tlMain table through setRow.
 * Tapping the table removes the dialog, and show(FragmentManager) displays it under a fixed tag.
 */
package de.ixnovo.kaidroid.inventur.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaInvStatistik;
import de.ixnovo.Kai.data.DtaInvStatistikData;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import de.ixnovo.kaidroid.KaiDroidMethods;
import de.ixnovo.kaidroid.inventur.KaiDroidApplication;
import de.ixnovo.kaidroid.inventur.KaiDroidSessionData;
import de.ixnovo.kaidroid.inventur.R;

public class StatistikFragment extends DialogFragment {
    /**
     * Fragment tag that show(FragmentManager) uses.
     */
    private final static String TAG = "STATISTIKFRAGMENT_STATISTIK";

    private KaiDroidApplication kaiApp;
    private KaiDroidSessionData kaiData;

    private DtaInvStatistik[] statZeilen;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_statistik, container, false);

        // kaiApp must be set before getStatZeilen, which takes the connection from it.
        kaiApp = (KaiDroidApplication)getActivity().getApplication();
        kaiData = KaiDroidSessionData.getInstance();

        // daten laden
        statZeilen =  getStatZeilen();

        // title setzen
        getDialog().setTitle(getResources().getString(R.string.tv_statistik_title));

        // werte raus suchen
        for (int i = 0; i < statZeilen.length; i++) {
            DtaInvStatistik currStatZeile = statZeilen[i];

            // The row's gang is taken from toExternalString and the session's from toString; only
            // rows where both strings are equal are shown.
            String currGang = currStatZeile.pKey.gangnr.toExternalString();
            DtaInvStatistikData currStatData = currStatZeile.data;

            // nur aktueller gang
            if (currGang.equals(kaiData.getGang().pKey.gangnr.toString())) {
                // gesamt
                setRow(inflater,
                        container,
                        v,
                        getResources().getString(R.string.tv_statistik_gesamt),
                        currStatData.anzIG.toExternalString());
                // gesamt gezählt
                setRow(inflater,
                        container,
                        v,
                        getResources().getString(R.string.tv_statistik_counted),
                        currStatData.anzCounted.toExternalString());
                // gesamt nicht gezählt
                setRow(inflater,
                        container,
                        v,
                        getResources().getString(R.string.tv_statistik_not_counted),
                        currStatData.anzNotCounted.toExternalString());

                // unbekannt
                setRow(inflater,
                        container,
                        v,
                        getResources().getString(R.string.tv_statistik_unbekannt),
                        currStatData.anzUnknown.toExternalString());

                // neue
                setRow(inflater,
                        container,
                        v,
                        getResources().getString(R.string.tv_statistik_neu),
                        currStatData.anzNew.toExternalString());

                // abgänge
                setRow(inflater,
                        container,
                        v,
                        getResources().getString(R.string.tv_statistik_abgaenge),
                        currStatData.anzEx.toExternalString());

                // Only the first matching row is shown; if none matches, the table stays empty.
                break;
            }
        }

        // bei klick auf die tabelle entfernen
        TableLayout tl = v.findViewById(R.id.tlMain);

        // The dialog is removed through a transaction on the activity's fragment manager.
        tl.setOnClickListener((view) ->
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit()
        );

        return v;
    }

    private DtaInvStatistik[] getStatZeilen() {
        B2Connection con = kaiApp.getLocalCon();

        B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryInvStatistikReq);
        B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.getInvStatistikResp);
        // The session inventory's primary key becomes the query's search key.
        req.sKey.copyFrom(kaiData.getInventur().pKey);

        // IQRY für statistiken
        int rc = con.anfragen3("STATQRY","IQRY", req, resp);

        // rc ungleich 0: fehlermeldung anzeigen
        if (rc != 0) {
            // A failed query only shows the message; the rows are still built from the response
            // count.
            KaiDroidMethods.showMessage(getActivity(),
                "", con.getMessage(), true, 0);
        }

        // rückgabe erzeugen
        DtaInvStatistik[] arr = new DtaInvStatistik[resp.count.getContent()];
        for (int i = 0; i < resp.count.getContent(); i++) {
            // Every response row is cast to DtaInvStatistik.
            arr[i] = (DtaInvStatistik)resp.getZeile(i);
        }

        return arr;
    }

    public void show(FragmentManager fragmentManager) {
        show(fragmentManager, TAG);
    }

    private void setRow(@NonNull LayoutInflater inflater,
                          ViewGroup container,
                          @NonNull View v,
                          @NonNull String head,
                          @NonNull String anzahl) {
        // row erstellen, werte setzen
        TableRow tr = (TableRow)inflater.inflate(R.layout.statistik_row, container, false);
        TextView tv = tr.findViewById(R.id.tvHeader);
        tv.setText(head);

        tv = tr.findViewById(R.id.tvAnzahl);
        tv.setText(
            anzahl
        );

        // row in die tabelle
        TableLayout tl = v.findViewById(R.id.tlMain);
        tl.addView(tr); // neue row anfügen
    }
}
