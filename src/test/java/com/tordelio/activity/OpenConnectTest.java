/*
 * Drives the OpenConnect path. After a saved login, DemoActivity makes a profile and starts
 * GrantPermissionsActivity; the test builds that activity by hand to get the start intent, then
 * calls onStartCommand itself. The first server is expected to step through the status texts to
 * connected, and the second is expected to end disconnected.
 */
package com.tordelio.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.openconnect.core.ProfileManager;
import app.utils.UserDefaults;
import com.tordelio.pro.R;

import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OpenConnectTest extends AppHarness {

    /** Connects as the app does after a login; the host starts what it asks for. */
    void connect() {
        activity.connectNextServer();
        // ProfileManager keeps profiles in insertion order, so this is the oldest one it holds.
        String uuid = ProfileManager.getProfiles().iterator().next().getUUID().toString();
        // Cleared so that the next started service is the one GrantPermissionsActivity starts, not
        // an earlier one.
        shadowOf(app).clearStartedServices();
        // prepare() reports consent (see resetStatics), so the activity starts the service from
        // onCreate during setup.
        Robolectric.buildActivity(GrantPermissionsActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(uuid, start.getStringExtra(app.getPackageName() + ".UUID"));
        openConnect.get().onStartCommand(start, 0, 1); // no idling: each state is looked at in turn
    }

    void connected() throws Exception {
        // localhost resolves; .invalid is a reserved top-level domain, so the second server is
        // expected to fail.
        loggedIn("1234", "localhost,no-such-host.invalid");
        launch();
        connect();
        assertEquals(strings(R.string.demo_status, R.string.authenticating, R.string.authenticated,
                R.string.connecting, R.string.connected), statusesUntil(app.getString(R.string.connected)));
    }

    void endsDisconnected() throws Exception {
        statusesUntil(app.getString(R.string.demo_status));
        assertEquals(app.getString(R.string.demo_status), text(R.id.tv_status));
        // 6 is OpenConnectEngine.DISCONNECTED.
        assertEquals(6, openConnect.get().getConnectionState());
        assertTrue(shown(R.id.middle_view_disconnected));
    }

    @Test
    public void connectsToEachServerInTurn() throws Exception {
        connected();
        assertEquals("localhost", new UserDefaults(app).getAnyConnectServer());
        assertTrue(shown(R.id.middle_view_connected) && shown(R.id.bottom_view_connected));
        connect();
        assertEquals("no-such-host.invalid", new UserDefaults(app).getAnyConnectServer());
        endsDisconnected();
    }

    @Test
    public void sessionTimeRunsOnceASecond() throws Exception {
        connected();
        shadowOf(Looper.getMainLooper()).idle();
        // Moved 61 s back; the next tick formats it as 0:01:01.
        openConnect.get().startTime = new Date(System.currentTimeMillis() - 61_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("0:01:01", text(R.id.tv_session_time));
        assertEquals("0 B", text(R.id.tv_down_vol));
        assertEquals("0 B", text(R.id.tv_up_vol));
    }

    @Test
    public void disconnectStopsTheService() throws Exception {
        connected();
        // Child 2 of the connected bottom view is the Disconnect control.
        click(R.id.bottom_view_connected, 2);
        endsDisconnected();
    }

    @Test
    public void theScreenFollowsTheServiceAfterComingBack() throws Exception {
        connected();
        // While paused the screen takes no updates and still shows connected; resume must bring it
        // to the disconnected state.
        screen.pause();
        openConnect.get().stopVPN();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.connected), text(R.id.tv_status));
        screen.resume();
        endsDisconnected();
    }
}
