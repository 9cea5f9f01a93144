/*
 * Lets the user pick a Mandant, Buchungskreis, Inventur and Gang through four cascading spinners,
 * then either start the Kontrollzahl calculation for the chosen Gang or open
 * StandortBetretenActivity. The selections live in the shared KaiDroidSessionData singleton. A
 * change on one of the first three levels stores the item, clears the level below and rebuilds the
 * next list, and each init method calls the next down to initDialog. The KontrollZahlTask
 * singleton gets the callback in onResume and loses it in onPause, and the callback locks every
 * control while the task runs. The four selections survive activity recreation through the
 * instance state bundle.
 */
package de.ixnovo.kaidroid.inventur.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.cache.AbiStammCache;
import de.ixnovo.Kai.cache.GangCache;
import de.ixnovo.Kai.data.DtaAbiStamm;
import de.ixnovo.Kai.data.DtaGang;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.kaidroid.KaiDroidMethods;
import de.ixnovo.kaidroid.adapters.DefaultSpiAdapter;
import de.ixnovo.kaidroid.inventur.KaiDroidApplication;
import de.ixnovo.kaidroid.inventur.KaiDroidSessionData;
import de.ixnovo.kaidroid.inventur.LocalServiceProvider;
import de.ixnovo.kaidroid.inventur.R;
import de.ixnovo.kaidroid.inventur.Settings;
import de.ixnovo.kaidroid.inventur.adapters.SpiAdapter;
import de.ixnovo.kaidroid.inventur.fragments.StatistikFragment;
import de.ixnovo.kaidroid.inventur.tasks.KontrollZahlTask;
import de.ixnovo.kaidroid.tasks.KaiDroidAsyncTask;
import de.ixnovo.kaidroid.tasks.KaiDroidAsyncTaskResult;
import de.ixnovo.spring.PojoHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Erfasser definiert sich einen zu inventarisierenden Gang und betritt einen Standort
 */
public class GangSelectActivity extends AppCompatActivity {
    /**
     * Bundle keys: Mandant and Buchungskreis are saved as JSON strings, Inventur and Gang as byte
     * arrays, and onCreate must read them back in the same formats.
     */
    private final static String SAVE_MANDANT = "GANGSELECTACTIVITY_MANDANT";
    private final static String SAVE_BUCKR = "GANGSELECTACTIVITY_BUCKR";
    private final static String SAVE_INVENTUR = "GANGSELECTACTIVITY_INVENTUR";
    private final static String SAVE_GANG = "GANGSELECTACTIVITY_GANG";
    /**
     * Request code for StandortBetretenActivity; only a result with this code and RESULT_OK
     * refreshes the Gang level in onActivityResult.
     */
    private final static int REQUEST_BETRETEN = 1;
    private KaiDroidApplication kaiApp;
    private KaiDroidSessionData kaiData;
    private Properties properties;
    private LinearLayout llProgress;
    private TextView tvProgress;
    private Spinner spiMand,spiBuckr,spiInventur,spiGang;
    private TextView tvStart,tvEnde;
    private Button btnKontrollzahl,btnSelect;
    /**
     * Set to false by initDialog while the Kontrollzahl task runs, which makes onBackPressed and
     * the up arrow do nothing.
     */
    private boolean isBackButtonEnabled = true;
    /**
     * Read by onPrepareOptionsMenu; initDialog updates it and then invalidates the menu so the new
     * value is applied.
     */
    private boolean isItemStatistikEnabled;
    /**
     * One callback object is kept for the activity's lifetime, so onResume and onPause hand the
     * same instance to the task singleton.
     */
    private KontrollZahlTaskCallback kontrollZahlTaskCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gang_select);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar=getSupportActionBar();
        if(actionBar!=null){
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        kaiApp=(KaiDroidApplication)getApplication();
        kaiData=KaiDroidSessionData.getInstance();
        properties=Settings.getInstance().getLocalProperties();

        isItemStatistikEnabled=true;

        spiMand=KaiDroidMethods.findSpinner(this,R.id.spi,R.id.llSpiMandant);
        spiBuckr=KaiDroidMethods.findSpinner(this,R.id.spi,R.id.llSpiBuckr);
        spiInventur=KaiDroidMethods.findSpinner(this,R.id.spi,R.id.llSpiInventur);
        spiGang=KaiDroidMethods.findSpinner(this,R.id.spi,R.id.llSpiGang);

        llProgress=findViewById(R.id.llProgress);
        llProgress.setVisibility(View.GONE);
        tvProgress=llProgress.findViewById(R.id.tvProgress);

        tvStart=findViewById(R.id.tvStart);
        tvEnde=findViewById(R.id.tvEnde);
        btnKontrollzahl=findViewById(R.id.btnKontrollzahl);
        btnSelect=findViewById(R.id.btnSelect);
        TextView tvResourceid=findViewById(R.id.tvResourceid);
        tvResourceid.setText(Settings.getInstance().getResourceid());

        // On recreation the four selections are restored into the session data, and a JSON parse
        // failure aborts with a RuntimeException. The spinner lists are not restored here;
        // onResume rebuilds them and selects these items again through the init cascade.
        if(savedInstanceState!=null){
            try {
                kaiData.setMandant(PojoHelper.json2pojo(Mandant.class,savedInstanceState.getString(SAVE_MANDANT)));
                kaiData.setBuckr(PojoHelper.json2pojo(Buchungskreis.class,savedInstanceState.getString(SAVE_BUCKR)));
            } catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }
            kaiData.setInventur((DtaAbiStamm)KaiDroidMethods.createDataItemFromByteArray(savedInstanceState.getByteArray(SAVE_INVENTUR)));
            kaiData.setGang((DtaGang)KaiDroidMethods.createDataItemFromByteArray(savedInstanceState.getByteArray(SAVE_GANG)));
        } else {
            // Einstieg in die Applikation -> Inventar-Stack löschen
            kaiData.clearInventarStack();
        }

        // Created after the views so its methods can use llProgress, tvProgress and the controls
        // that initDialog switches.
        kontrollZahlTaskCallback=new KontrollZahlTaskCallback();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The callback is handed over before the spinners are rebuilt, so initDialog, reached at
        // the end of the cascade, sees isRunning and keeps the controls locked while a task
        // started earlier is still going.
        KontrollZahlTask.getInstance().attachIfRunning(kontrollZahlTaskCallback);

        // Adapters and listeners are recreated on every resume, then initSpiMand fills Mandant,
        // Buchungskreis, Inventur and Gang in that order from the current session selections.
        initSpinner();
        initSpiMand();
    }

    @Override
    protected void onPause() {
        // HINWEIS: den TaskKontrollzahl NIEMALS am Activity hängenlassen, sondern immer wieder entfernen
        KontrollZahlTask.getInstance().detach();

        super.onPause();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();        // verhindern, dass Activity neu "gestartet"
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed entirely while the flag is false, so a running task cannot be left
        // behind by navigating away.
        if(isBackButtonEnabled) super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.menu_gang_select,menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item){
        if(item.getItemId()==R.id.statistik){
            FragmentManager fm = getSupportFragmentManager();
            StatistikFragment statistikFragment=new StatistikFragment();
            statistikFragment.setCancelable(true);
            statistikFragment.show(fm);
            return true;
        }else{
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        MenuItem itemStatistik=menu.findItem(R.id.statistik);
        itemStatistik.setEnabled(isItemStatistikEnabled);
        // The Statistik item is shown only when both Inventur and Gang are set and neither equals
        // a freshly created empty DtaAbiStamm or DtaGang in content. Whether it is enabled comes
        // separately from isItemStatistikEnabled.
        if(kaiData.getInventur()!=null
                && kaiData.getGang()!=null
                && !kaiData.getInventur().isContentEqual(new DtaAbiStamm())
                && !kaiData.getGang().isContentEqual(new DtaGang()))
            itemStatistik.setVisible(true);
        else
            itemStatistik.setVisible(false);

        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The spinners' currently selected items are saved, not the session fields, in the formats
        // onCreate reads.
        try {
            outState.putString(SAVE_MANDANT,PojoHelper.pojo2json(spiMand.getSelectedItem()));
            outState.putString(SAVE_BUCKR,PojoHelper.pojo2json(spiBuckr.getSelectedItem()));
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
        outState.putByteArray(SAVE_INVENTUR,KaiDroidMethods.writeDataItemToByteArray(spiInventur.getSelectedItem()));
        outState.putByteArray(SAVE_GANG,KaiDroidMethods.writeDataItemToByteArray(spiGang.getSelectedItem()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode==REQUEST_BETRETEN){
            if(resultCode== Activity.RESULT_OK){
                // The refresh is posted to the main looper as a later message instead of running
                // inside this callback. It reloads the Gang list, redisplays the dates and
                // reapplies the enable state.
                Handler handler=new Handler(Looper.getMainLooper());
                handler.post(()->{
                    initSpiGang();
                    setGangInfo();
                    initDialog(KontrollZahlTask.getInstance().isRunning());
                });
            }
        }
    }

    /**
     * Kontrollzahl berechnen ...
     */
    public void onClickBtnKontrollzahl(View v){
        // Requires a selected Gang: initDialog enables this button only when kaiData.getGang() is
        // non-null. The task gets the service provider, the current user and the Gang's primary
        // key.
        KontrollZahlTask.getInstance().startAndAttach(kontrollZahlTaskCallback,LocalServiceProvider.getInstance(),kaiApp.getUser_2().getUser(),kaiData.getGang().pKey);
    }

    /**
     * Standort betreten ...
     */
    public void onClickBtnSelect(View v){
        Intent intent=new Intent(getApplicationContext(),StandortBetretenActivity.class);
        startActivityForResult(intent,REQUEST_BETRETEN);
    }

    /**
     * Initialisieren der Spinner
     */
    private void initSpinner(){
        // Every listener compares the selected item with the session value by reference, so
        // selecting the same object again does nothing. On a change the first three listeners null
        // the next level, clear the inventar stack and rebuild the next spinner, which cascades
        // downward to the Gang.
        spiMand.setAdapter(new SpiAdapter(this));
        spiMand.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Mandant o=(Mandant) spiMand.getSelectedItem();
                if(kaiData.getMandant()!=o){
                    kaiData.setMandant(o);
                    kaiData.setBuckr(null);
                    kaiData.clearInventarStack();
                    initSpiBucKr();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spiBuckr.setAdapter(new SpiAdapter(this));
        spiBuckr.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Buchungskreis o=(Buchungskreis) spiBuckr.getSelectedItem();
                if(kaiData.getBuckr()!=o){
                    kaiData.setBuckr(o);
                    try {
                        // A Buchungskreis change also switches the application's Mandant and
                        // Buchungskreis context. A failure is only shown as a message, and the
                        // cascade continues.
                        kaiApp.setManHH(kaiData.getMandant(),kaiData.getBuckr());
                    } catch (Throwable throwable) {
                        KaiDroidMethods.showMessage(GangSelectActivity.this,throwable);
                    }
                    kaiData.setInventur(null);
                    kaiData.clearInventarStack();
                    initSpiInventur();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spiInventur.setAdapter(new SpiAdapter(this));
        spiInventur.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                DtaAbiStamm o=(DtaAbiStamm) spiInventur.getSelectedItem();
                if(kaiData.getInventur()!=o){
                    kaiData.setInventur(o);
                    kaiData.setGang(null);
                    kaiData.clearInventarStack();
                    initSpiGang();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spiGang.setAdapter(new SpiAdapter(this));
        spiGang.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                DtaGang o=(DtaGang) spiGang.getSelectedItem();
                if(kaiData.getGang()!=o){
                    kaiData.setGang(o);
                    // Gang is the last level, so instead of rebuilding a list it refreshes the
                    // date fields and the enable state.
                    setGangInfo();
                    kaiData.clearInventarStack();
                    initDialog(KontrollZahlTask.getInstance().isRunning());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Inhaltsliste Mandant aufbauen
     */
    @SuppressWarnings("unchecked")
    private void initSpiMand(){
        // The list comes from the session's Mandant map. The value returned by
        // KaiDroidMethods.selectItem replaces the session Mandant before the Buchungskreis level
        // is rebuilt.
        DefaultSpiAdapter adapter=(DefaultSpiAdapter)spiMand.getAdapter();
        adapter.clear();
        adapter.addAll(kaiData.getManMap().values());
        kaiData.setMandant(KaiDroidMethods.selectItem(spiMand,kaiData.getMandant()));
        initSpiBucKr();
    }

    /**
     * Inhaltsliste Buchungskreis aufbauen
     */
    @SuppressWarnings("unchecked")
    private void initSpiBucKr(){
        DefaultSpiAdapter adapter=(DefaultSpiAdapter)spiBuckr.getAdapter();
        adapter.clear();
        // Without a Mandant the list stays empty, and everything below ends up empty as well.
        if(kaiData.getMandant()!=null){
            adapter.addAll(kaiData.getBuchungskreisMap(kaiData.getMandant()).values());
        }
        kaiData.setBuckr(KaiDroidMethods.selectItem(spiBuckr,kaiData.getBuckr()));
        try {
            // When no Buchungskreis is selected, the application context is reset with two nulls
            // instead of keeping the previous pair.
            if(kaiData.getBuckr()!=null)
                kaiApp.setManHH(kaiData.getMandant(),kaiData.getBuckr());
            else
                kaiApp.setManHH(null, null);
        } catch (Throwable throwable) {
            KaiDroidMethods.showMessage(GangSelectActivity.this,throwable);
        }
        initSpiInventur();
    }

    @SuppressWarnings("unchecked")
    private void initSpiInventur(){
        DefaultSpiAdapter adapter=(DefaultSpiAdapter)spiInventur.getAdapter();
        adapter.clear();
        // Inventuren are loaded only under a selected Buchungskreis. Otherwise the list is empty
        // and the Gang level is emptied too.
        if(kaiData.getBuckr()!=null){
            adapter.addAll(getInventuren());
        }
        kaiData.setInventur(KaiDroidMethods.selectItem(spiInventur,kaiData.getInventur()));
        initSpiGang();
    }

    @SuppressWarnings("unchecked")
    private void initSpiGang(){
        DefaultSpiAdapter adapter=(DefaultSpiAdapter)spiGang.getAdapter();
        adapter.clear();
        if(kaiData.getInventur()!=null){
            adapter.addAll(getGaenge());
        }
        kaiData.setGang(KaiDroidMethods.selectItem(spiGang,kaiData.getGang()));
        // Each rebuild ends by refreshing the dates and the control states, so a new, empty or
        // unchanged Gang selection is reflected in the screen.
        setGangInfo();
        initDialog(KontrollZahlTask.getInstance().isRunning());
    }

    /**
     * Collects the Inventuren of the current Buchungskreis from AbiStammCache, but only when the
     * Berechtigungsservice allows the user offline capture for it. Only entries whose status
     * content equals 2 are kept. Any Throwable is shown as a message, and the entries gathered so
     * far are returned, possibly none.
     */
    private List<DtaAbiStamm> getInventuren(){
        List<DtaAbiStamm> l=new ArrayList<>();
        try {
            // wir sind auf Buchungskreisebene
            if(kaiData.getBuckr()!=null
                    && LocalServiceProvider.getInstance().getBerechtigungsService()
                    .darfOfflineErfassen(kaiApp.getUser_2().getUser(),kaiData.getBuckr())){
                for(DtaAbiStamm abi:kaiApp.getCacheManager().get(AbiStammCache.class)
                        .getAll(PojoConverter.convertToDataGroup(kaiData.getBuckr(),DtaMandantPKey.class)).values()){
                    if(abi.data.status.getContent()==2)
                        l.add(abi);
                }
            }
        } catch (Throwable throwable) {
            KaiDroidMethods.showMessage(this,throwable);
        }
        return l;
    }

    /**
     * Gänge are read from GangCache by the Inventur's primary key, with no filtering.
     */
    private List<DtaGang> getGaenge(){
        List<DtaGang> l=new ArrayList<>();
        if(kaiData.getInventur()!=null){
            GangCache gangCache=kaiApp.getCacheManager().get(GangCache.class);
            l.addAll(gangCache.getAll(kaiData.getInventur().pKey).values());
        }
        return l;
    }

    /**
     * Setzen der GangInfos in die Activity-GUI
     */
    private void setGangInfo(){
        // A null Gang blanks both fields. Otherwise the trimmed string forms of the start and end
        // dates are shown.
        if(kaiData.getGang()==null){
            tvStart.setText("");
            tvEnde.setText("");
        } else {
            tvStart.setText(kaiData.getGang().data.datumstart.toString().trim());
            tvEnde.setText(kaiData.getGang().data.datumende.toString().trim());
        }
    }

    /**
     * GUI-Initialisieren
     */
    private void initDialog(boolean isRunning) {
        // Every control starts disabled and stays so while the task runs. When it is idle, a
        // spinner is enabled only with more than one entry; a single Mandant gives getCount 1 and
        // a locked spinner. Both buttons and the Statistik item need a selected Gang.
        boolean enableSpiMand=false;
        boolean enableSpiBuckr=false;
        boolean enableSpiInventur=false;
        boolean enableSpiGang=false;
        boolean enableBtnKontrollzahl=false;
        boolean enableBtnSelect=false;
        isItemStatistikEnabled=false;

        if(!isRunning){
            enableSpiMand=spiMand.getCount()>1;
            enableSpiBuckr=spiBuckr.getCount()>1;
            enableSpiInventur=spiInventur.getCount()>1;
            enableSpiGang=spiGang.getCount()>1;
            enableBtnKontrollzahl=kaiData.getGang()!=null;
            enableBtnSelect=kaiData.getGang()!=null;
            isItemStatistikEnabled=kaiData.getGang()!=null;
        }
        // Invalidating makes onPrepareOptionsMenu run again and apply the new
        // isItemStatistikEnabled value.
        invalidateOptionsMenu();
        spiMand.setEnabled(enableSpiMand);
        spiBuckr.setEnabled(enableSpiBuckr);
        spiInventur.setEnabled(enableSpiInventur);
        spiGang.setEnabled(enableSpiGang);
        btnKontrollzahl.setEnabled(enableBtnKontrollzahl);
        btnSelect.setEnabled(enableBtnSelect);
        isBackButtonEnabled=!isRunning;
    }

    /**
     * Receives the lifecycle of KontrollZahlTask on the main UI. onAttach locks the screen, and
     * onPostExecute unlocks it and shows the result.
     */
    private class KontrollZahlTaskCallback implements KaiDroidAsyncTask.Callbacks<Void,KaiDroidAsyncTaskResult<String>> {
        @Override
        public void onAttach(Bundle data) {
            // The controls are locked and the progress overlay is brought in front of the other
            // views with a waiting text.
            initDialog(true);
            llProgress.setVisibility(View.VISIBLE);
            llProgress.bringToFront();
            tvProgress.setText(getResources().getText(R.string.msg_KontrollZahlTask_Waiting));
        }

        @Override
        public void onPostExecute(KaiDroidAsyncTaskResult<String> result) {
            // The screen is unlocked and the overlay hidden first. The trimmed result string is
            // then appended to the result label in a message. Any Throwable while doing so is
            // shown as a message instead.
            try {
                initDialog(false);     // Dialog nach Beenden wieder freigeben
                llProgress.setVisibility(View.GONE);

                KaiDroidMethods.showMessage(
                        GangSelectActivity.this,
                        "",
                        getResources().getString(R.string.tv_kontrollzahl_result)+result.getResult().trim(),
                        true,
                        Gravity.NO_GRAVITY
                );
            } catch (Throwable throwable) {
                KaiDroidMethods.showMessage(GangSelectActivity.this,throwable);
            }
        }
    }
}
