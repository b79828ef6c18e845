/*
 * Binds OpenVpnService on construction, registers with it once bound, and passes each update's
 * stats on to onUpdate; isActivity is ignored and the binding lasts until unbind.
 */
package app.openconnect.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.tordelio.service.OpenVpnService;

/** Stand-in for the OpenConnect library's connector (not served): binds OpenVpnService, hands on its changes. */
public abstract class VPNConnector {

    public OpenVpnService service;
    public boolean statsValid;
    public OpenConnectEngine.Stats newStats;
    private final Context context;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((OpenVpnService.LocalBinder) binder).getService();
            service.addConnector(VPNConnector.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public VPNConnector(Context context, boolean isActivity) {
        this.context = context;
        context.bindService(new Intent(context, OpenVpnService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public void update(OpenVpnService service, OpenConnectEngine.Stats stats) {
        newStats = stats;
        statsValid = stats != null;
        onUpdate(service);
    }

    public abstract void onUpdate(OpenVpnService service);

    public void stopActiveDialog() {
        // The engine stand-in asks the user nothing, so no dialog is ever open.
    }

    public void unbind() {
        if (service != null) {
            service.removeConnector(this);
            service = null;
        }
        context.unbindService(connection);
    }
}
