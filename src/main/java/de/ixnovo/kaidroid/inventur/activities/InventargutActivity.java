package de.ixnovo.kaidroid.inventur.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.kaidroid.KaiDroidMethods;
import de.ixnovo.kaidroid.inventur.KaiDroidInv;
import de.ixnovo.kaidroid.inventur.KaiDroidSessionData;
import de.ixnovo.kaidroid.inventur.R;
import de.ixnovo.kaidroid.inventur.adapters.SpiAdapter;
import de.ixnovo.kaidroid.inventur.fragments.InfoFragment;
import de.ixnovo.kaidroid.inventur.fragments.InventarFragment;
import de.ixnovo.kaidroid.inventur.fragments.InventargutFotoFragment;
import de.ixnovo.kaidroid.inventur.fragments.InventargutGrunddatenFragment;
import de.ixnovo.kaidroid.inventur.fragments.InventargutRubrikFragment;
import de.ixnovo.kaidroid.tasks.KaiDroidAsyncTask;
import de.ixnovo.kaidroid.tasks.KaiDroidAsyncTaskResult;
import de.ixnovo.kaidroid.tasks.ShrinkFotoTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Inventargut der Sitzung (KaiDroidSessionData.getKaiInv) anzeigen oder bearbeiten: Grunddaten, je
 * Rubrik ein Reiter, Foto; Speichern über KaiDroidInv in den lokalen Server
 */
public class InventargutActivity extends AppCompatActivity {
    private static final String SAVE_ANZEIGEN = "INVENTARGUT_ANZEIGEN";

    private KaiDroidSessionData kaiData;
    private KaiDroidInv kaiInv;
    private LinearLayout llProgress;
    private TextView tvProgress;
    private SectionsPagerAdapter sectionsPagerAdapter;
    private Spinner spiMuster;

    /**
     * nur anzeigen: ohne "INV_EDIT" im Intent, oder wenn der Benutzer das Inventargut nicht öffnen darf
     */
    private boolean anzeigen;
    /**
     * Haupt- und Untertyp, zu denen die Rubrik-Reiter gehören
     */
    private String typ;
    private boolean refreshing;
    private boolean isMenuEnabled = true;
    private boolean isBackButtonEnabled = true;
    private ShrinkFotoTaskCallback shrinkFotoTaskCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventargut);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        kaiData = KaiDroidSessionData.getInstance();
        kaiInv = kaiData.getKaiInv();

        if(savedInstanceState != null) {
            anzeigen = savedInstanceState.getBoolean(SAVE_ANZEIGEN);
        } else {
            anzeigen = getIntent().getStringExtra("INV_EDIT") == null;
        }
        if(!kaiInv.isUserDarfOeffnen()) {
            anzeigen = true;
        }
        if(actionBar != null) {
            actionBar.setSubtitle(kaiInv.getDtaInv().pKey.nummer.toExternalString().trim());
        }

        llProgress = findViewById(R.id.llProgress);
        llProgress.setVisibility(View.GONE);
        tvProgress = llProgress.findViewById(R.id.tvProgress);

        ViewPager pager = findViewById(R.id.pager);
        TabLayout tabLayout = findViewById(R.id.tabs);
        // ein neues Inventargut erhält den Vorgabetyp erst nach seinen Freifeldern: Rubriken zum Typ lesen
        typ = savedInstanceState == null && KaiDroidInv.MODE_WRT.equals(kaiInv.getOpecod()) ? "" : getTyp();
        sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), this, kaiInv);
        pager.setAdapter(sectionsPagerAdapter);
        tabLayout.setupWithViewPager(pager);

        // Muster (Vorlage): in der Anzeige seine Nummer, sonst die Auswahl aus der Musterliste des Typs
        ViewGroup clInventargut = findViewById(R.id.clInventargut);
        View muster = getLayoutInflater().inflate(anzeigen ? R.layout.inventargut_muster_anz : R.layout.inventargut_muster_edit, clInventargut, false);
        clInventargut.addView(muster, clInventargut.indexOfChild(tabLayout));
        if(anzeigen) {
            ((EditText) muster.findViewById(R.id.edtMuster)).setText(kaiInv.getDtaInv().data.invMuster.toExternalString().trim());
        } else {
            spiMuster = KaiDroidMethods.findSpinner(muster, R.id.spi, R.id.llSpiMuster);
            spiMuster.setAdapter(new SpiAdapter<DtaInv>(this));
            spiMuster.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    DtaInv dtaMuster = (DtaInv) spiMuster.getSelectedItem();
                    // auch das Auswählen in initSpiMuster kommt hierher: nur ein anderes Muster übernimmt seine Felder
                    if(!kaiInv.getDtaInv().data.invMuster.isContentEqual(dtaMuster.pKey.nummer)) {
                        kaiInv.getDtaInv().data.invMuster.copyFrom(dtaMuster.pKey.nummer);
                        try {
                            kaiInv.initMusterFelder();
                        } catch (Throwable throwable) {
                            KaiDroidMethods.showMessage(InventargutActivity.this, throwable);
                        }
                        refreshDaten();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            initSpiMuster();
        }
        if(typ.isEmpty()) {
            refreshDaten();
        }

        shrinkFotoTaskCallback = new ShrinkFotoTaskCallback();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Das Foto wird gestartet, bevor die Activity wieder sichtbar ist (onActivityResult)
        ShrinkFotoTask.getInstance().attachIfRunning(shrinkFotoTaskCallback);
    }

    @Override
    protected void onPause() {
        ShrinkFotoTask.getInstance().detach();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SAVE_ANZEIGEN, anzeigen);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        if(!isBackButtonEnabled)
            return;
        clearFocus();
        if(!anzeigen && kaiInv.hasChanged()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.msg_inv_goBack));
            builder.setPositiveButton(android.R.string.yes, (dialog, which) -> cancel());
            builder.setNegativeButton(android.R.string.no, null);
            builder.show();
        } else {
            cancel();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(anzeigen ? R.menu.inventargut_bestand : R.menu.menu_inventar, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Bearbeiten nur aus der Anzeige und wenn der Benutzer das Inventargut öffnen darf
        menu.findItem(R.id.mode).setVisible(anzeigen && kaiInv.isUserDarfOeffnen());
        menu.findItem(R.id.mode).setEnabled(isMenuEnabled);
        if(menu.findItem(R.id.save) != null)
            menu.findItem(R.id.save).setEnabled(isMenuEnabled);
        menu.findItem(R.id.info).setEnabled(isMenuEnabled);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.mode) {
            // die Reiter bauen ihre Felder beim Erzeugen für den Modus auf
            anzeigen = false;
            recreate();
            return true;
        } else if(item.getItemId() == R.id.save) {
            save();
            return true;
        } else if(item.getItemId() == R.id.info) {
            InfoFragment infoFragment = new InfoFragment();
            infoFragment.setCancelable(true);
            infoFragment.setShow(InfoFragment.SHOW_INVENTAR);
            infoFragment.show(getSupportFragmentManager());
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Inventargut speichern; die Meldung geht als EXTRA_RESULT an den Aufrufer
     */
    private void save() {
        clearFocus();
        try {
            String ergebnis = kaiInv.saveInventarTmp();
            Intent data = new Intent();
            data.putExtra(AufnahmeActivity.EXTRA_RESULT, ergebnis);
            setResult(RESULT_OK, data);
            finish();
        } catch (Throwable throwable) {
            // der Server kann Daten und fehlerhafte Felder zurückgegeben haben
            refreshDaten();
            KaiDroidMethods.showMessage(this, throwable);
        }
    }

    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    public boolean isAnzeigen() {
        return anzeigen;
    }

    /**
     * Formelfelder neu berechnen und alle Reiter neu anzeigen
     */
    public void refreshDaten() {
        // die Reiter wählen beim Auffrischen ihre Listen neu aus, was wieder hierher führt
        if(refreshing)
            return;
        refreshing = true;
        try {
            refreshReiter();
        } finally {
            refreshing = false;
        }
    }

    private void refreshReiter() {
        if(!typ.equals(getTyp())) {
            // ein anderer Typ hat andere Freifelder und Rubriken
            try {
                kaiInv.completeInvContext();
            } catch (Throwable throwable) {
                KaiDroidMethods.showMessage(this, throwable);
            }
            typ = getTyp();
            sectionsPagerAdapter.setRubriken(kaiInv);
            // completeInvContext liest die Musterliste zum neuen Typ
            if(spiMuster != null)
                initSpiMuster();
        }
        kaiInv.compute();
        for(int i = 0; i < sectionsPagerAdapter.getCount(); i++) {
            Fragment fragment = sectionsPagerAdapter.getFragment(i);
            if(fragment instanceof InventarFragment && fragment.getView() != null) {
                ((InventarFragment) fragment).refreshViews();
            }
        }
    }

    /**
     * Musterliste in den Spinner, das Muster des Inventarguts auswählen (ein Muster außerhalb der Liste aus mInv)
     */
    @SuppressWarnings("unchecked")
    private void initSpiMuster() {
        SpiAdapter<DtaInv> spiAdapter = (SpiAdapter<DtaInv>) spiMuster.getAdapter();
        spiAdapter.clear();
        DtaInv dtaMuster = null;
        for(DtaInv eintrag : kaiInv.getMusterList()) {
            spiAdapter.add(eintrag);
            if(eintrag.pKey.nummer.isContentEqual(kaiInv.getDtaInv().data.invMuster))
                dtaMuster = eintrag;
        }
        if(dtaMuster == null && kaiInv.getmInv() != null && kaiInv.getmInv().pKey.nummer.isContentEqual(kaiInv.getDtaInv().data.invMuster)) {
            dtaMuster = kaiInv.getmInv();
            spiAdapter.add(dtaMuster);
        }
        KaiDroidMethods.selectItem(spiMuster, dtaMuster);
    }

    private String getTyp() {
        return kaiInv.getDtaInv().data.hauptTyp.toString() + "/" + kaiInv.getDtaInv().data.unterTyp.toString();
    }

    /**
     * Fokus freigeben: das Feld mit dem Fokus übernimmt seine Eingabe (TextValidator)
     */
    public void clearFocus() {
        View view = getCurrentFocus();
        if(view != null) {
            view.clearFocus();
        }
    }

    public KaiDroidAsyncTask.Callbacks getShrinkFotoTaskCallback() {
        return shrinkFotoTaskCallback;
    }

    private void initDialog(boolean running) {
        isBackButtonEnabled = !running;
        isMenuEnabled = !running;
        invalidateOptionsMenu();
    }

    /**
     * Reiter: Grunddaten, je Rubrik einer, Foto
     */
    public static class SectionsPagerAdapter extends FragmentPagerAdapter {
        private final Context context;
        private List<String> rubriken;
        private Map<String, DtaRubrik> rubrikMap;
        private final Map<Integer, Fragment> fragments = new HashMap<>();

        public SectionsPagerAdapter(FragmentManager fm, Context context, KaiDroidInv kaiInv) {
            super(fm);
            this.context = context;
            this.rubrikMap = kaiInv.getRubriken();
            this.rubriken = new ArrayList<>(rubrikMap.keySet());
        }

        /**
         * Rubrik-Reiter neu aufbauen
         */
        public void setRubriken(KaiDroidInv kaiInv) {
            this.rubrikMap = kaiInv.getRubriken();
            this.rubriken = new ArrayList<>(rubrikMap.keySet());
            notifyDataSetChanged();
        }

        /**
         * Die Fragmente hängen am Reiter: Grunddaten 0, Foto 1, eine Rubrik an ihrem Namen
         */
        @Override
        public long getItemId(int position) {
            if(position == 0) {
                return 0;
            } else if(position <= rubriken.size()) {
                return 2L + (rubriken.get(position - 1).hashCode() & 0xffffffffL);
            } else {
                return 1;
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // nach setRubriken alle Reiter neu zuordnen
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            if(position == 0) {
                return new InventargutGrunddatenFragment();
            } else if(position <= rubriken.size()) {
                InventargutRubrikFragment fragment = new InventargutRubrikFragment();
                fragment.setRubrikName(rubriken.get(position - 1));
                return fragment;
            } else {
                return new InventargutFotoFragment();
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // auch die nach einer Neuerstellung vom FragmentManager wiederhergestellten Fragmente
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        /**
         * @return das Fragment des Reiters, null wenn es (noch) nicht erzeugt ist
         */
        public Fragment getFragment(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return rubriken.size() + 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if(position == 0) {
                return context.getResources().getText(R.string.grunddaten_tab);
            } else if(position <= rubriken.size()) {
                DtaRubrik rubrik = rubrikMap.get(rubriken.get(position - 1));
                String bezeichnung = rubrik.data.bezeichnung.toString().trim();
                return bezeichnung.isEmpty() ? rubriken.get(position - 1) : bezeichnung;
            } else {
                return context.getResources().getText(R.string.foto_tab);
            }
        }
    }

    /**
     * Verkleinertes Foto übernehmen
     */
    private class ShrinkFotoTaskCallback implements KaiDroidAsyncTask.Callbacks<Void, KaiDroidAsyncTaskResult<byte[]>> {
        @Override
        public void onAttach(Bundle args) {
            llProgress.setVisibility(View.VISIBLE);
            llProgress.bringToFront();
            tvProgress.setText(getResources().getText(R.string.msg_ShrinkFotoTask_Waiting));
            initDialog(true);
        }

        @Override
        public void onPostExecute(KaiDroidAsyncTaskResult<byte[]> result) {
            llProgress.setVisibility(View.GONE);
            initDialog(false);
            try {
                kaiInv.setFotoDaten(result.getResult());
                refreshDaten();
            } catch (Throwable throwable) {
                KaiDroidMethods.showMessage(InventargutActivity.this, throwable);
            } finally {
                kaiData.resetTmpFotoFile();
            }
        }
    }
}
