/*
 * Tests DemoActivity's PIN screen: where the shown PIN comes from, the eye toggle, the checks made
 * before a login is sent, and how refused and unreachable logins are reported. The login tests
 * point configURL at a local AccountServer and afterwards check the form it received.
 */
package com.tordelio.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.ImageView;

import accountserver.AccountServer;
import app.utils.UserDefaults;
import com.tordelio.pro.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DemoActivityTest extends AppHarness {

    /**
     * Must match the folder named by the app string resource, where Application writes udid.txt,
     * or the UDID checks fail.
     */
    final File dir = new File(Environment.getExternalStorageDirectory(), "DemoVPN");

    @Test
    public void startsOnThePinScreenWithTheSavedPin() throws Exception {
        File own = new File(app.getFilesDir(), "DemoVPN");
        own.mkdirs();
        dir.mkdirs();
        // The same "~~" layout that writeCredentialsFile produces.
        Files.writeString(new File(own, "cred.txt").toPath(), "8765~~8765");
        Files.writeString(new File(dir, "udid.txt").toPath(), "udid-1");
        launch();
        assertEquals("", text(R.id.et_pin)); // no permission: from UserDefaults
        assertEquals(app.getString(R.string.demo_status), text(R.id.tv_status));
        assertTrue(shown(R.id.middle_view_disconnected));
        assertFalse(shown(R.id.middle_view_connected) || shown(R.id.bottom_view_connected));
        // Once storage permission is granted, the PIN and the UDID are read from the files written
        // above.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
        assertEquals("8765", text(R.id.et_pin));
        assertEquals("udid-1", activity.UDID);
        // A saved login then takes priority over the credentials file.
        loggedIn("4321", "");
        launch();
        assertEquals("4321", text(R.id.et_pin));
    }

    @Test
    public void eyeShowsAndHidesThePin() {
        EditText pin = launch().findViewById(R.id.et_pin);
        ImageView eye = activity.findViewById(R.id.iv_vision);
        eye.performClick();
        assertEquals(R.drawable.ic_vision_on, shadowOf(eye.getDrawable()).getCreatedFromResId());
        assertFalse(pin.getTransformationMethod() instanceof PasswordTransformationMethod);
        eye.performClick();
        assertEquals(R.drawable.ic_vision_off, shadowOf(eye.getDrawable()).getCreatedFromResId());
        assertTrue(pin.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    /** Types the PIN and presses Connect, with the login address on the account server stand-in's port. */
    void logIn(String pin, AccountServer server) {
        // Written straight into the preferences file, as UserDefaults has only a getter for
        // configURL; commit() makes it visible before launch.
        app.getSharedPreferences("UserDefaults", 0).edit()
                .putString("configURL", "http://localhost:" + server.port() + "/login").commit();
        ((EditText) launch().findViewById(R.id.et_pin)).setText(pin);
        // Child 0 of the disconnected view acts as the Connect button.
        click(R.id.middle_view_disconnected, 0);
    }

    @Test
    public void emptyPinOrNoNetworkSendsNothing() {
        launch();
        click(R.id.middle_view_disconnected, 0);
        assertEquals("Enter PIN", ShadowToast.getTextOfLatestToast());
        // A null active network makes Connectivity.isConnected return false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ((EditText) activity.findViewById(R.id.et_pin)).setText("2468");
        click(R.id.middle_view_disconnected, 0);
        assertEquals("Please check your internet", text(R.id.tv_status));
        assertEquals("", new UserDefaults(app).getUdid()); // no login was asked for
    }

    @Test
    public void loginIsRefusedWithTheServersMessage() throws Exception {
        AccountServer server = new AccountServer(0);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        logIn("2468", server);
        // Checked before the looper has run, so this status is set within the click itself.
        assertEquals("Getting User Info", text(R.id.tv_status));
        assertTrue(statusesUntil("No active subscription for PIN 2468").contains("No active subscription for PIN 2468"));
        server.server.stop(0);
        String udid = new UserDefaults(app).getUdid();
        // The expected fields fix the exact request the app sends, including a password that
        // differs from the PIN and the UDID saved during this login.
        assertEquals(Map.of("username", "2468", "password", "2468-44991221", "unique_number", udid,
                "device_type", "9", "app_version", "4"), server.logins.get(0));
        // The same UDID is also written to external storage, where the first test reads it back.
        assertEquals(udid, Files.readString(new File(dir, "udid.txt").toPath()));
    }

    @Test
    public void serverDownSaysCouldNotConnect() throws Exception {
        AccountServer server = new AccountServer(0);
        // Stopped before use, so the request cannot connect and the error path runs.
        server.server.stop(0);
        logIn("2468", server);
        assertTrue(statusesUntil("Could not connect to server").contains("Could not connect to server"));
    }
}
