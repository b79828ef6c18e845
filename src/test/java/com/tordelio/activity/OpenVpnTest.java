/*
 * Drives the OpenVPN library path. The saved server list is JSON whose config field is base64
 * OpenVPN text. DemoActivity turns one entry into a profile named sym-vpn and starts LaunchVPN,
 * which the test builds before calling OpenVPNService's start itself. Other tests push states and
 * byte counts straight into VpnStatus and check the texts and views that follow.
 */
package com.tordelio.activity;

import static org.junit.Assert.*;
import static de.blinkt.openvpn.core.ConnectionStatus.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Base64;

import com.tordelio.pro.R;
import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OpenVpnTest extends AppHarness {

    static String server(String ip) {
        // The config names remoteIP; the mServerName asserted below shows it is replaced by the
        // entry's ip.
        String config = Base64.encodeToString("client\n# ours\nremote remoteIP 1194\n<ca>\nCA\n</ca>\n".getBytes(), 0);
        // One single-quoted JSON entry carrying every Server field, of which only ip and config
        // vary.
        return "{'ip':'" + ip + "','bundleName':'','ipName':'','note':'','typeTxt':'','priority':'','config':'" + config
                + "','type':1}";
    }

    /** Connects as the app does after a login; the host starts what it asks for. */
    VpnProfile connect() {
        activity.connectNextServer();
        Intent launch = shadowOf(activity).getNextStartedActivity();
        // The launch intent must carry the UUID of the profile named sym-vpn.
        VpnProfile profile = ProfileManager.getInstance(app).getProfileByName("sym-vpn");
        assertEquals(profile.getUUID().toString(), launch.getStringExtra("de.blinkt.openvpn.shortcutProfileUUID"));
        // Cleared so that the next started service is the one LaunchVPN starts.
        shadowOf(app).clearStartedServices();
        Robolectric.buildActivity(LaunchVPN.class, launch).setup();
        openVpn.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1); // no idling: each state in turn
        return profile;
    }

    VpnProfile connected() throws Exception {
        loggedIn("1234", "[" + server("localhost") + "]");
        launch();
        VpnProfile profile = connect();
        // Unlike OpenConnect there are no authentication steps, only the states around the
        // server's reply.
        assertEquals(strings(R.string.demo_status, R.string.connecting, R.string.no_reply_yet, R.string.got_reply,
                R.string.connected), statusesUntil(app.getString(R.string.connected)));
        return profile;
    }

    @Test
    public void connectsAndShowsEachState() throws Exception {
        VpnProfile profile = connected();
        // Host and port come from the entry and its config; the user name and password both come
        // from the login, which loggedIn saves as equal.
        assertEquals("localhost 1194 1234 1234", profile.mServerName + " " + profile.mServerPort + " "
                + profile.mUsername + " " + profile.mPassword);
        assertTrue(shown(R.id.middle_view_connected) && shown(R.id.bottom_view_connected));
        // These come from the remainingDays and validity saved by loggedIn.
        assertEquals("Remaining Days : 30", text(R.id.tv_remaining_days));
        assertEquals("Expiry : 2027-01-11", text(R.id.tv_total_time));
    }

    @Test
    public void failuresShowTheirTextsAndTheDisconnectedView() {
        launch();
        int[] texts = {R.string.auth_failed, R.string.no_network, R.string.vpn_paused, R.string.demo_status};
        ConnectionStatus[] levels = {LEVEL_AUTH_FAILED, LEVEL_NONETWORK, LEVEL_VPNPAUSED, LEVEL_NOTCONNECTED};
        for (int i = 0; i < levels.length; i++) {
            // Each round first returns to connected, so the switch back to the disconnected view
            // is seen for every failure.
            VpnStatus.updateStateString("", "", 0, LEVEL_CONNECTED);
            assertTrue(shown(R.id.middle_view_connected));
            VpnStatus.updateStateString("", "", 0, levels[i]);
            assertEquals(app.getString(texts[i]), text(R.id.tv_status));
            assertFalse(shown(R.id.middle_view_connected) || shown(R.id.bottom_view_connected));
        }
    }

    @Test
    public void eachConnectTakesTheNextServer() {
        // Connects walk the list and wrap around: first, second, then first again.
        loggedIn("1234", "[" + server("first.example") + "," + server("second.example") + "]");
        launch();
        VpnProfile first = connect();
        assertEquals("second.example", connect().mServerName);
        // The previous profile is removed once the next one is made.
        assertNull(ProfileManager.get(app, first.getUUID().toString()));
        assertEquals("first.example", connect().mServerName);
        loggedIn("1234", "[{}]"); // no entry can be read
        // Not relaunched, so the new list must be read from UserDefaults again at connect time.
        activity.connectNextServer();
        assertEquals("No server found", text(R.id.tv_status));
        // The list is still unreadable, so the network message shows that the network check comes
        // before the server lookup.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.connectNextServer();
        assertEquals("Please check your internet connection", text(R.id.tv_status));
    }

    @Test
    public void usageShowsSessionTimeAndVolumes() {
        launch();
        VpnStatus.updateStateString("", "", 0, LEVEL_CONNECTED);
        // A start 65 s back gives 0:01:05 once the byte count update refreshes the screen.
        OpenVPNService.mConnecttime = System.currentTimeMillis() - 65_000;
        VpnStatus.updateByteCount(3_000_000, 2048);
        assertEquals("0:01:05", text(R.id.tv_session_time));
        // The expected texts come from the library's own formatter, not from fixed strings.
        assertEquals(OpenVPNService.humanReadableByteCount(3_000_000, false, null), text(R.id.tv_down_vol));
        assertEquals(OpenVPNService.humanReadableByteCount(2048, false, null), text(R.id.tv_up_vol));
    }

    @Test
    public void disconnectStopsTheService() throws Exception {
        connected();
        click(R.id.bottom_view_connected, 2);
        // The click alone, with no looper run, must leave VpnStatus at LEVEL_NOTCONNECTED.
        assertEquals(LEVEL_NOTCONNECTED, VpnStatus.mLastLevel);
        assertEquals(app.getString(R.string.demo_status), text(R.id.tv_status));
        assertTrue(shown(R.id.middle_view_disconnected));
    }
}
