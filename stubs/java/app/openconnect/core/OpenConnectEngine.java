/*
 * Reports AUTHENTICATING, then either DISCONNECTED for an empty credential or a host that does not
 * resolve, or AUTHENTICATED, CONNECTING, CONNECTED and one zeroed Stats, checking stop() before
 * each state.
 */
package app.openconnect.core;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Stand-in for the OpenConnect library's native engine (not served): refuses empty credentials and a server that
 * does not resolve, and reports the engine's states, but opens no tunnel: no bytes move.
 */
public class OpenConnectEngine implements Runnable {

    public static final int AUTHENTICATING = 1;
    public static final int AUTHENTICATED = 3;
    public static final int CONNECTING = 4;
    public static final int CONNECTED = 5;
    public static final int DISCONNECTED = 6;

    public static class Stats {
        public long rxBytes;
        public long txBytes;
    }

    public interface Callback {
        void onState(int state);

        void onStats(Stats stats);
    }

    private final String server;
    private final String userName;
    private final String password;
    private final Callback callback;
    private volatile boolean stopped;

    public OpenConnectEngine(String server, String userName, String password, Callback callback) {
        this.server = server;
        this.userName = userName;
        this.password = password;
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.onState(AUTHENTICATING);
        try {
            if (userName.isEmpty() || password.isEmpty()) {
                throw new IOException("No credentials");
            }
            InetAddress.getByName(server);
        } catch (IOException e) {
            stop();
            return;
        }
        for (int state : new int[]{AUTHENTICATED, CONNECTING, CONNECTED}) {
            if (stopped) {
                return;
            }
            callback.onState(state);
        }
        callback.onStats(new Stats());
    }

    public void stop() {
        stopped = true;
        callback.onState(DISCONNECTED);
    }
}
