/*
 * Lists the count lists of the session's current room list for one mode, read from ZaehllisteCache
 * under a key built from the room list key and that mode. onCreateView fills a BestandsAdapter
 * from a copy of the cached values. onResume reads the cache again and replaces the adapter's
 * contents, so changes are shown when the fragment returns to the foreground. Tapping a row stores
 * that list in the session and asks the hosting BestandActivity to start recording in the same
 * mode.
 */
package de.ixnovo.kaidroid.inventur.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import androidx.fragment.app.Fragment;

import de.ixnovo.Kai.cache.KeyConverter;
import de.ixnovo.Kai.cache.ZaehllisteCache;
import de.ixnovo.Kai.data.DtaZaehlListe;
import de.ixnovo.kaidroid.KaiDroidMethods;
import de.ixnovo.kaidroid.inventur.KaiDroidApplication;
import de.ixnovo.kaidroid.inventur.KaiDroidSessionData;
import de.ixnovo.kaidroid.inventur.R;
import de.ixnovo.kaidroid.inventur.activities.AufnahmeActivity;
import de.ixnovo.kaidroid.inventur.activities.BestandActivity;
import de.ixnovo.kaidroid.inventur.adapters.BestandsAdapter;

import java.util.ArrayList;
import java.util.Map;

/**
 * Das Fragment, das den Soll- bzw. Ist-Bestand der aktuellen Raumliste anzeigt.
 */
public abstract class BestandSollIstFragment extends Fragment {

    /**
     * Used in the cache key, passed on to startAufnahme, and compared with SOLL to choose which
     * quantity the rows show.
     */
    private final String mode;

    private KaiDroidApplication kaiApp;
    private KaiDroidSessionData kaiData;
    private ListView bestandList;
    private ViewGroup header;

    /**
     * Subclasses call this from their public no-argument constructors, which the fragment
     * framework needs to recreate fragments.
     */
    protected BestandSollIstFragment(String mode) {
        this.mode = mode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The application is taken from the container's context, so onCreateView requires a
        // non-null container.
        kaiApp = (KaiDroidApplication) container.getContext().getApplicationContext();
        kaiData = KaiDroidSessionData.getInstance();

        ViewGroup relativeLayout = (ViewGroup)inflater.inflate(R.layout.fragment_bestand, container, false);

        bestandList = relativeLayout.findViewById(R.id.lvList);
        header = relativeLayout.findViewById(R.id.tlBestandHeader);

        // The cached values are copied into a new ArrayList, so the adapter's list is separate
        // from the cache map. Rows follow that map's iteration order.
        final BestandsAdapter bestandsAdapter = new BestandsAdapter(getActivity(), R.layout.bestandsliste,
                new ArrayList<>(kaiApp.getCacheManager().get(ZaehllisteCache.class)
                        .getAll(KeyConverter.getZaehlListeSKey(kaiData.getRaumListe().pKey, mode)).values()),
                inflater, header,
                mode.equals(AufnahmeActivity.SOLL)
        );
        bestandList.setAdapter(bestandsAdapter);
        // The entry is read through the AdapterView, and the hosting activity must be a
        // BestandActivity because of the cast below.
        bestandList.setOnItemClickListener((a, v, position, id) -> {
            DtaZaehlListe liste = (DtaZaehlListe) a.getItemAtPosition(position);
            // The session's current count list is set before recording starts.
            kaiData.setZaehlListe(liste);

            BestandActivity ba = (BestandActivity) getActivity();
            ba.startAufnahme(mode,liste.pKey.nummer.toExternalString(),
                    liste.data.fremdschluessel.toExternalString(),
                    false);
        });

        return relativeLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also runs right after the first onCreateView, so the list is read from the
        // cache a second time on first display.
        try {
            Map<?, DtaZaehlListe> zaehllisten = kaiApp.getCacheManager().get(ZaehllisteCache.class)
                    .getAll(KeyConverter.getZaehlListeSKey(kaiData.getRaumListe().pKey, mode));
            // ggf. den eigentlichen Adapter aus dem Wrapper holen
            ListAdapter wrappedAdapter = bestandList.getAdapter();
            // ListView wraps its adapter when header or footer views are added, so the real
            // adapter is unwrapped first.
            if (wrappedAdapter instanceof WrapperListAdapter) {
                wrappedAdapter = ((WrapperListAdapter) wrappedAdapter).getWrappedAdapter();
            }

            if (wrappedAdapter instanceof ArrayAdapter) {
                ArrayAdapter<DtaZaehlListe> adapter = ((ArrayAdapter<DtaZaehlListe>) wrappedAdapter);
                // clear and addAll go through the adapter, which updates the list it shares with
                // BestandsAdapter's field and refreshes the view.
                adapter.clear();
                adapter.addAll(new ArrayList<>(zaehllisten.values()));
            }
        } catch (Exception e) {
            // Any failure, such as a cache lookup error, is reported to the user instead of being
            // thrown.
            KaiDroidMethods.showMessage(getActivity(),e);
        }
    }

}
