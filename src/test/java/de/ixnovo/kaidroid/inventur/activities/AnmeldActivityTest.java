package de.ixnovo.kaidroid.inventur.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.kaidroid.inventur.LocalServiceProvider;
import de.ixnovo.kaidroid.inventur.R;
import de.ixnovo.kaidroid.inventur.tasks.LocalLoginTask;
import de.ixnovo.kaidroid.tasks.GetMetadatenTask;

import java.sql.ResultSet;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The login screen, started as Android starts the app: the application class from the manifest,
 * then the launcher activity. The local login runs through the app's services on its SQLite
 * database; no licence is made, so a correct login ends at the licence check.
 */
@RunWith(RobolectricTestRunner.class)
public class AnmeldActivityTest {

    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // the provider keeps the database of an earlier test's data directory
        LocalServiceProvider.resetInstance();
    }

    @After
    public void tearDown() {
        LocalServiceProvider.resetInstance();
    }

    private AnmeldActivity launch() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no launcher activity in the manifest", launcher);
        Class<? extends AnmeldActivity> cls = Class.forName(launcher.getComponent().getClassName()).asSubclass(AnmeldActivity.class);
        return Robolectric.buildActivity(cls, launcher).setup().get();
    }

    /** ResourceID and server address make the app "configured", which enables the login. */
    private void configure() {
        app.getSharedPreferences("KaiDroidInventur", Context.MODE_PRIVATE).edit()
                .putString("ResourceID", "GERAET1").putString("server.address", "localhost").commit();
    }

    /** Mandant 001 with booking circle 0001 and user MAX (password "geheim") allowed in it. */
    private AbstractSql seed() throws Exception {
        AbstractSql sql = LocalServiceProvider.getInstance().getSqlBean().get();
        sql.executeUpdate("insert into mandanten (mandant, bezeichnung) values (?, ?)", new Object[]{"001", "Stadt"});
        sql.executeUpdate("insert into buchungskreise (mandant, buckr, bezeichnung) values (?, ?, ?)", new Object[]{"001", "0001", "Rathaus"});
        sql.executeUpdate("insert into benutzer (mandant, userid, passwd, faultylogin, gesperrt) values (?, ?, ?, ?, ?)",
                new Object[]{"001", "MAX", B2Utils.crypt("geheim", 8), 0, 0});
        for (String buckr : new String[]{"", "0001"})
            sql.executeUpdate("insert into permissions (mandant, userid, buckr, p_online, p_offline, p_anl, p_config, p_admin) values (?, ?, ?, 1, 1, 0, 0, 0)",
                    new Object[]{"001", "MAX", buckr});
        return sql;
    }

    private void login(AnmeldActivity activity, String mandant, String user, String password) throws Exception {
        waitFor(() -> GetMetadatenTask.getInstance().isRunning());
        ((EditText) activity.findViewById(R.id.edtMandant)).setText(mandant);
        ((EditText) activity.findViewById(R.id.edtUser)).setText(user);
        ((EditText) activity.findViewById(R.id.edtPassword)).setText(password);
        assertTrue(activity.findViewById(R.id.btnLogin).performClick());
        waitFor(() -> LocalLoginTask.getInstance().isRunning());
        // the screen is enabled again half a second after the result
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private interface Running { boolean get(); }

    /** Lets the task's worker finish and its result reach the UI thread. */
    private static void waitFor(Running running) throws Exception {
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!running.get())
                return;
            Thread.sleep(10);
        }
        fail("task still running");
    }

    private static String shownMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no message shown", dialog);
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static int[] loginColumns(AbstractSql sql) throws Exception {
        ResultSet rs = sql.executeQuery("select faultylogin, lastloginok from benutzer where userid=?", new Object[]{"MAX"});
        try {
            assertTrue(rs.next());
            return new int[]{rs.getInt(1), rs.getInt(2)};
        } finally {
            sql.close(rs);
        }
    }

    @Test
    public void loginScreenOpensWithItsViews() throws Exception {
        AnmeldActivity activity = launch();
        for (int id : new int[]{R.id.edtMandant, R.id.edtUser, R.id.edtPassword, R.id.btnLogin, R.id.btnSync})
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        // not configured yet: no login, but the settings menu
        assertFalse(activity.findViewById(R.id.btnLogin).isEnabled());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.einstellungen));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsTheServiceMessage() throws Exception {
        configure();
        AbstractSql sql = seed();
        AnmeldActivity activity = launch();
        assertTrue(activity.findViewById(R.id.btnLogin).isEnabled());

        login(activity, "001", "MAX", "falsch");

        assertEquals("Benutzer oder Passwort ungültig.", shownMessage());
        assertEquals(1, loginColumns(sql)[0]);
        assertEquals("", ((EditText) activity.findViewById(R.id.edtPassword)).getText().toString());
    }

    @Test
    public void localLoginOfAnUnlicensedMandantIsRefused() throws Exception {
        configure();
        AbstractSql sql = seed();
        AnmeldActivity activity = launch();

        login(activity, "001", "MAX", "geheim");

        // the user service accepted the password ...
        int[] columns = loginColumns(sql);
        assertEquals(0, columns[0]);
        assertEquals(1, columns[1]);
        // ... but the mandant has no licence, so it is not offered and the login stops there
        assertEquals(app.getString(R.string.alert_AnmeldeThread_NoMandant), shownMessage());
        assertTrue(activity.findViewById(R.id.btnLogin).isEnabled());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
