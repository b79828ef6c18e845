/*
 * VpnService that, for each start command naming a known profile UUID, runs a new
 * OpenConnectEngine on its own thread. The engine gets the server, user name and password saved in
 * UserDefaults; the profile is only checked for existence. Engine callbacks are re-posted to the
 * main looper, so connectionState, stats and startTime change only there. Bound clients reach the
 * service through LocalBinder and register as VPNConnectors. Connectors are updated on every state
 * or stats change, and once a second while connected.
 */
package com.tordelio.service;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.openconnect.VpnProfile;
import app.openconnect.core.OpenConnectEngine;
import app.openconnect.core.ProfileManager;
import app.openconnect.core.VPNConnector;
import app.utils.UserDefaults;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/** Runs the OpenConnect engine with the saved server and credentials; tells bound VPNConnectors of each change. */
public class OpenVpnService extends VpnService implements OpenConnectEngine.Callback {

    public Date startTime;
    private int connectionState = OpenConnectEngine.DISCONNECTED;
    private OpenConnectEngine.Stats stats;
    private OpenConnectEngine engine;
    private final Set<VPNConnector> connectors = new LinkedHashSet<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Re-posts itself each second so the session time moves between engine events; onState cancels
     * it on every state change.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            notifyConnectors();
            handler.postDelayed(this, 1000);
        }
    };

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = ProfileManager.get(intent.getStringExtra(getPackageName() + ".UUID"));
        if (profile != null) {
            UserDefaults defaults = new UserDefaults(this);
            // Any running engine is stopped before the new one is built, so at most one is held.
            stopVPN();
            // Connectors see null stats until the new engine reports any.
            stats = null;
            engine = new OpenConnectEngine(defaults.getAnyConnectServer(), defaults.getUserName(), defaults.getPassword(), this);
            new Thread(engine).start();
        }
        return START_NOT_STICKY;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public void stopVPN() {
        if (engine != null) {
            engine.stop();
            engine = null;
        }
    }

    public void addConnector(VPNConnector connector) {
        connectors.add(connector);
        // A new connector gets the current state at once, rather than at the next change.
        connector.update(this, stats);
    }

    public void removeConnector(VPNConnector connector) {
        connectors.remove(connector);
    }

    private void notifyConnectors() {
        // Iterates over a copy, so a connector may add or remove connectors inside update().
        for (VPNConnector connector : new ArrayList<>(connectors)) {
            connector.update(this, stats);
        }
    }

    @Override
    public void onState(int state) {
        // The engine calls from its own thread; posting keeps every field change and connector
        // update on the main thread.
        handler.post(() -> {
            connectionState = state;
            // Removing first leaves at most one tick pending; only CONNECTED starts it again, and
            // each CONNECTED resets startTime.
            handler.removeCallbacks(tick);
            if (state == OpenConnectEngine.CONNECTED) {
                startTime = new Date(System.currentTimeMillis());
                handler.postDelayed(tick, 1000);
            }
            notifyConnectors();
        });
    }

    @Override
    public void onStats(OpenConnectEngine.Stats newStats) {
        handler.post(() -> {
            stats = newStats;
            notifyConnectors();
        });
    }

    /** The time since startMillis, as H:MM:SS. */
    public static String formatElapsedTime(long startMillis) {
        long seconds = (System.currentTimeMillis() - startMillis) / 1000;
        // Example: 3725 s gives 1:02:05 (3725/3600 = 1, 3725/60 % 60 = 2, 3725 % 60 = 5); hours do
        // not wrap.
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        // exp is the largest power of unit not above bytes: 3000000 with unit 1024 gives a ratio
        // of 2.15, so exp = 2, prefix "Mi" and 3000000/1048576 = "2.9 MiB". Zero and negative
        // counts take the branch above.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }
}
