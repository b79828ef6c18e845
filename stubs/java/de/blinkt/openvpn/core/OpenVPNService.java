/*
 * A start with a saved profile runs connect on a new thread, which checks only that the remote
 * resolves and a user name is set. Reports are posted to the main thread, and once connected, zero
 * byte counts go out each second.
 */
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.content.res.Resources;
import android.net.VpnService;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import de.blinkt.openvpn.VpnProfile;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;

/**
 * Stand-in for the OpenVPN library's service and native engine, which are not served: reports the engine's states,
 * failing where the remote does not resolve or there is no user name, but opens no tunnel: no bytes move.
 */
public class OpenVPNService extends VpnService {

    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    public static final String EXTRA_PROFILE_UUID = "de.blinkt.openvpn.profileUUID";
    public static long mConnecttime;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile Thread engine;
    private final Runnable byteCounts = new Runnable() {
        @Override
        public void run() {
            VpnStatus.updateByteCount(0, 0);
            handler.postDelayed(this, 1000);
        }
    };

    private final IOpenVPNServiceInternal.Stub binder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public void stopVPN(boolean replaceConnection) {
            engine = null;
            handler.removeCallbacksAndMessages(null);
            VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return START_SERVICE.equals(intent.getAction()) ? binder : super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = ProfileManager.get(this, intent.getStringExtra(EXTRA_PROFILE_UUID));
        if (profile != null) {
            engine = new Thread(() -> connect(profile));
            engine.start();
        }
        return START_NOT_STICKY;
    }

    private void connect(VpnProfile profile) {
        report(ConnectionStatus.LEVEL_START, profile);
        try {
            InetAddress.getByName(profile.mServerName);
        } catch (UnknownHostException e) {
            report(ConnectionStatus.LEVEL_NONETWORK, profile);
            return;
        }
        report(ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET, profile);
        report(ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED, profile);
        boolean noUser = profile.mUsername == null || profile.mUsername.isEmpty();
        report(noUser ? ConnectionStatus.LEVEL_AUTH_FAILED : ConnectionStatus.LEVEL_CONNECTED, profile);
    }

    /** Reports on the main thread, as long as this engine has not been stopped. */
    private void report(ConnectionStatus level, VpnProfile profile) {
        Thread reporter = Thread.currentThread();
        handler.post(() -> {
            if (engine != reporter) {
                return;
            }
            if (level == ConnectionStatus.LEVEL_CONNECTED) {
                mConnecttime = System.currentTimeMillis();
                VpnStatus.setConnectedVPN(profile.getUUID().toString());
                handler.post(byteCounts);
            }
            VpnStatus.updateStateString(level.name(), "", 0, level);
        });
    }

    /** bytes in binary units (DemoActivity asks for no speeds). */
    public static String humanReadableByteCount(long bytes, boolean speed, Resources res) {
        int exp = bytes < 1024 ? 0 : (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.US, "%.1f %s", bytes / Math.pow(1024, exp), new String[]{"B", "KB", "MB", "GB"}[exp]);
    }
}
