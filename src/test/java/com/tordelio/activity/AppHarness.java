/*
 * Base for the Robolectric screen tests. It creates the OpenVPN library service and the app's
 * OpenConnect service, and registers each binder so that the activity's bind for that intent
 * reaches the service object. It then builds DemoActivity with setup(). Around each test it resets
 * Application's flags, makes VpnService.prepare() report consent, and afterwards pauses the screen
 * and stops the OpenConnect engine. Helpers save a logged-in state, read views and step the main
 * looper by hand.
 */
package com.tordelio.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.utils.UserDefaults;
import com.tordelio.Application;
import com.tordelio.pro.R;
import com.tordelio.service.OpenVpnService;
import de.blinkt.openvpn.core.OpenVPNService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

/** Does the host's part: binds the two services that DemoActivity binds, and launches it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    final android.app.Application app = RuntimeEnvironment.getApplication();
    ServiceController<OpenVPNService> openVpn;
    ServiceController<OpenVpnService> openConnect;
    ActivityController<DemoActivity> screen;
    DemoActivity activity;

    void registerServices() {
        openVpn = Robolectric.buildService(OpenVPNService.class).create();
        openConnect = Robolectric.buildService(OpenVpnService.class).create();
        bind(new Intent(app, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE), openVpn.get());
        bind(new Intent(app, OpenVpnService.class), openConnect.get());
    }

    void bind(Intent intent, Service service) {
        // onBind is called directly and its binder is handed to the shadow application, so no real
        // binding takes place.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    @Before
    public void resetStatics() {
        Application.isOpenConnect = Application.isConnected = Application.isConnectAttempted = false;
        ShadowVpnService.setPrepareResult(null); // the user has let the app run a VPN
    }

    @After
    public void leave() {
        // Nothing to undo when the test never launched a screen.
        if (screen != null) {
            screen.pause();
            openConnect.get().stopVPN();
        }
    }

    DemoActivity launch() {
        // Tears down any earlier screen first, so a test may launch several times; each launch
        // also binds freshly created services.
        leave();
        registerServices();
        screen = Robolectric.buildActivity(DemoActivity.class).setup();
        return activity = screen.get();
    }

    /** Saves what a successful login saves; the account server stand-in never answers so. */
    void loggedIn(String userName, String serverList) {
        UserDefaults defaults = new UserDefaults(app);
        defaults.setUserName(userName);
        defaults.setPassword(userName);
        defaults.setServerList(serverList);
        defaults.setRemainingDays("30");
        defaults.setValidity("2027-01-11");
        defaults.setLoggedIn(true);
        // Without save() nothing staged by the setters reaches the file.
        defaults.save();
    }

    List<String> strings(int... ids) {
        List<String> strings = new ArrayList<>();
        for (int id : ids) {
            strings.add(app.getString(id));
        }
        return strings;
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void click(int parentId, int child) {
        ((ViewGroup) activity.findViewById(parentId)).getChildAt(child).performClick();
    }

    /** Runs the main thread's tasks one at a time, noting each new status line, until last shows. */
    List<String> statusesUntil(String last) throws InterruptedException {
        // Begins with the status already on screen, so the list also holds the starting text.
        List<String> seen = new ArrayList<>(List.of(text(R.id.tv_status)));
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Stops after 10 s of wall time; the caller then gets a list without last, and its
        // assertion fails instead of hanging.
        for (long end = System.currentTimeMillis() + 10_000; !seen.contains(last) && System.currentTimeMillis() < end; ) {
            // An idle looper can still get posts later from engine or network threads, so it waits
            // briefly rather than stopping.
            if (looper.isIdle()) {
                Thread.sleep(10);
            } else {
                // One task at a time, so each status is seen before a later task replaces it;
                // idling in one step would skip them.
                looper.runOneTask();
            }
            // Only changes are recorded: a status repeated by several tasks appears once, but one
            // that comes back after another appears again.
            if (!seen.get(seen.size() - 1).equals(text(R.id.tv_status))) {
                seen.add(text(R.id.tv_status));
            }
        }
        return seen;
    }
}
