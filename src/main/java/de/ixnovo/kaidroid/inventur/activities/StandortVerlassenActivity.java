/*
 * Lets the user leave the current location: the screen shows a status radio group and a remark
 * field prefilled from the session's room list, and OK writes both back through the local
 * connection. onClickBtnOkay checks the input and asks for confirmation only for the finished
 * status, then calls verlassen. verlassen copies the session room list, sets status and remark,
 * sends one row with RLSTPUT, and closes with RESULT_OK on success. Cancel and the up arrow go
 * back without sending anything.
 */
package de.ixnovo.kaidroid.inventur.activities;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaRaumListe;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.kaidroid.KaiDroidMethods;
import de.ixnovo.kaidroid.inventur.KaiDroidApplication;
import de.ixnovo.kaidroid.inventur.KaiDroidSessionData;
import de.ixnovo.kaidroid.inventur.R;
import de.ixnovo.kaidroid.inventur.fragments.InfoFragment;

/**
 * Erfasser verlässt den betretenen Standort: Raumstatus und Bemerkung gehen über RLSTPUT in die Raumliste des Geräts
 */
public class StandortVerlassenActivity extends AppCompatActivity {
    /**
     * Application object, used only for its local connection in verlassen.
     */
    private KaiDroidApplication kaiApp;
    /**
     * Session singleton that holds the room list being edited; when its room list is null, OK
     * shows a message instead of sending.
     */
    private KaiDroidSessionData kaiData;
    private RadioGroup rgStatus;
    private EditText edtBemerkung;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_standort_verlassen);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar=getSupportActionBar();
        if(actionBar!=null){
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        kaiApp=(KaiDroidApplication)getApplication();
        kaiData=KaiDroidSessionData.getInstance();

        rgStatus=findViewById(R.id.rgStatus);
        edtBemerkung=findViewById(R.id.edtBemerkung);
        // Prefills only on first creation, so after recreation the field keeps the text the user
        // had already typed.
        if(savedInstanceState==null && kaiData.getRaumListe()!=null)
            edtBemerkung.setText(kaiData.getRaumListe().data.bemerkung.toString().trim());
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves like the back key, so no result is set and nothing is sent.
        onBackPressed();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_standort_verlassen,menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId()==R.id.info) {
            InfoFragment infoFragment=new InfoFragment();
            infoFragment.setCancelable(true);
            infoFragment.setShow(InfoFragment.SHOW_STANDORT);
            infoFragment.show(getSupportFragmentManager());
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public void onClickBtnCancel(View v) {
        onBackPressed();
    }

    /**
     * Standort mit dem gewählten Raumstatus verlassen; fertig gezählt erst nach Rückfrage
     */
    public void onClickBtnOkay(View v) {
        // The checks run in order: a missing room list first, then no status chosen, and only
        // after both does anything get sent.
        if(kaiData.getRaumListe()==null) {
            KaiDroidMethods.showMessage(this,"",getResources().getString(R.string.alert_Verlassen_no_raumliste),true,0);
        } else if(rgStatus.getCheckedRadioButtonId()==View.NO_ID) {
            KaiDroidMethods.showMessage(this,"",getResources().getString(R.string.alert_Verlassen_no_raum_status),true,0);
        } else if(rgStatus.getCheckedRadioButtonId()==R.id.ready) {
            AlertDialog.Builder builder=new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.msg_Verlassen_stop_zaehlung));
            // Only the finished status needs a yes here; no closes the dialog and leaves the
            // screen open.
            builder.setPositiveButton(android.R.string.yes,(dialog,which)->verlassen());
            builder.setNegativeButton(android.R.string.no,null);
            builder.show();
        } else {
            verlassen();
        }
    }

    /**
     * Raumstatus der Wahl (Index in Const.raumStatus, wie ihn RLSTPUT zählt): fertig gezählt 3, nur damit wird der
     * Gang fertig; verschlossen 2; unterbrochen 1 (wie nach der ersten Zählung im Raum); nicht betreten 0
     */
    private int getStatus() {
        int id=rgStatus.getCheckedRadioButtonId();
        // Maps the checked button to the status index; an unknown id or no selection yields 0,
        // though onClickBtnOkay rejects no selection before this runs.
        return id==R.id.ready ? 3 : id==R.id.closed ? 2 : id==R.id.interrupted ? 1 : 0;
    }

    private void verlassen() {
        DtaRaumListe raumListe=new DtaRaumListe();
        // Status and remark are set on this new object, and this method assigns nothing on the
        // session's room list itself.
        raumListe.copyFrom(kaiData.getRaumListe());
        try {
            raumListe.data.status.setContent(getStatus());
            raumListe.data.bemerkung.fromExternalString(edtBemerkung.getText().toString().trim());
        } catch (Exception e) {
            KaiDroidMethods.showMessage(this,e);
            return;
        }
        B2Connection con=kaiApp.getLocalCon();
        B3MessagePutRequest putReq=MessageFactory.newPutReq(MessageFactory.putRlstReq);
        B3MessagePutResponse putResp=MessageFactory.newPutResp(MessageFactory.putRlstResp);
        // One row: index 0 of the request takes the copied key and data.
        putReq.count.setContent(1);
        putReq.getPKeyZeile(0).copyFrom(raumListe.pKey);
        putReq.getDataZeile(0).copyFrom(raumListe.data);
        // A nonzero return is an error; its message is shown and the screen stays open for another
        // try.
        if(con.anfragen3("RLSTPUT","IUPD",putReq,putResp)!=0) {
            KaiDroidMethods.showMessage(this,"",con.getMessage(),true,0);
            return;
        }
        // On success the connection's message is shown briefly, and RESULT_OK tells the calling
        // screen the location was left.
        Toast.makeText(this,con.getMessage(),Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK);
        finish();
    }
}
