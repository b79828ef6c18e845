/*
 * A PIN-based VPN client screen. A PIN login is sent to a remote API, and the returned account
 * data and server list are saved in UserDefaults. The next server is then chosen in rotation and
 * started as either an OpenVPN or an OpenConnect session, depending on the server's type. Status
 * returns by two routes: VpnStatus state and byte-count listeners for OpenVPN, and a VPNConnector
 * callback for OpenConnect. The static flag Application.isOpenConnect, set when a connection
 * starts, decides which route updates the UI. onResume creates the connector, binds the OpenVPN
 * service and registers listeners, and onPause undoes all three, so anything using mConn relies on
 * onResume having run first.
 */
package com.tordelio.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.openconnect.VpnProfile;
import app.openconnect.core.OpenConnectEngine;
import app.openconnect.core.VPNConnector;
import app.utils.Connectivity;
import app.utils.UserDefaults;

import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.tordelio.Application;
import com.tordelio.model.Server;
import com.tordelio.pro.R;
import com.tordelio.requestHandler.ApiUtils;
import com.tordelio.service.OpenVpnService;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements both VpnStatus listener interfaces so OpenVPN state changes and traffic totals are
 * pushed straight into this screen.
 */
public class DemoActivity extends AppCompatActivity implements VpnStatus.ByteCountListener, VpnStatus.StateListener {

    private ImageView ivVision;
    private AppCompatEditText etPin;
    private TextView tvStatus;
    private TextView tvSessionTime;
    private TextView tvDownVolume;
    private TextView tvUpVolume;
    private TextView tvTotalTime;
    private TextView tvRemainingDays;
    private LinearLayout middleViewDisconnected;
    private LinearLayout middleViewConnected;
    private LinearLayout bottomViewConnected;
    /**
     * Replaced with a fresh list by every parseServerArray call; connectNextServer reads this
     * field rather than the method's return value.
     */
    private ArrayList<Server> allServers = new ArrayList<>();
    /**
     * Created anew in each onResume and used by onPause and the OpenConnect update methods, so it
     * is null until the first onResume.
     */
    VPNConnector mConn;
    /**
     * Set only by mConnection once the OpenVPN service binds, and reset to null if that binding
     * drops; stopConnection checks it before use.
     */
    private IOpenVPNServiceInternal mService;
    /**
     * Device identifier sent with every login; it comes from udid.txt, saved defaults, or is
     * generated in requestLogin when still null or empty.
     */
    String UDID;


    /**
     * Builds a UUID whose high 64 bits are the hash of a five-digit string and whose low 64 bits
     * are the hash of secureID. Each digit is the last decimal digit of the length of one Build
     * field.
     */
    @SuppressLint("HardwareIds")
    public static String uniqueDeviceId(String secureID) {

        // String.valueOf makes the first operand a String, so every later + concatenates digits
        // instead of adding ints. For example, lengths 7, 6, 12, 6 and 4 give "76264", not 35.
        @SuppressLint("HardwareIds")
        String deviceId = String.valueOf(Build.BOARD.length() % 10) + Build.BRAND.length() % 10 + Build.DEVICE.length() % 10 +
                Build.MANUFACTURER.length() % 10 + Build.PRODUCT.length() % 10;

        try {

            // A null secureID makes hashCode throw, which lands in the catch and uses a constant
            // string's hash instead.
            return new UUID(deviceId.hashCode(), secureID.hashCode()).toString();

        } catch (Exception e) {

            return new UUID(deviceId.hashCode(), "serial".hashCode()).toString();

        }
    }

    /**
     * Prefills the PIN field and UDID. With no saved username, it asks for storage permission and
     * tries the credential and UDID files; otherwise it takes both values from defaults.
     */
    private void getSavedUsername() {

        final UserDefaults defaults = new UserDefaults(getApplicationContext());

        if (defaults.getUserName().isEmpty()) {


            // The handler runs asynchronously after the permission result, so etPin and UDID may
            // be filled after onCreate has already returned.
            Permissions.check(this/*context*/, Manifest.permission.WRITE_EXTERNAL_STORAGE, null, new PermissionHandler() {
                @Override
                public void onGranted() {

                    // Returns null when the folder or cred.txt is missing, and the null check
                    // below then leaves the field untouched.
                    String credentials = readFile();

                    // May set UDID to null or "" when udid.txt is absent or empty; requestLogin
                    // treats both as missing and generates a new id.
                    UDID = readFileForUDID();


                    if (credentials != null && !credentials.isEmpty()) {

                        // Newlines are removed first so the trailing '\n' added by readFile is not
                        // part of the PIN. For example, "1234~~abcd\n" becomes "1234~~abcd",
                        // splits into "1234" and "abcd", and only "1234" is shown.
                        credentials = credentials.replace("\n", "");
                        String[] parts = credentials.split("~~");
                        credentials = parts[0];
                        etPin.setText(credentials);
                    }
                }


                @Override
                public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                    super.onDenied(context, deniedPermissions);

                    // Without permission, the field and UDID fall back to the values stored in
                    // UserDefaults.
                    etPin.setText(defaults.getUserName());
                    UDID = defaults.getUdid();

                }
            });

        } else {
            etPin.setText(defaults.getUserName());
            UDID = defaults.getUdid();
        }
    }

    /**
     * Calls the login API on an IO thread and handles the result on the main thread. A
     * response_code of "1" with a non-empty ip_bundle saves the account data and starts a
     * connection. Any other code marks the user logged out and shows the server's message.
     */
    final void login(String url, final String userName, String password, String uniqueNumber) {


        final UserDefaults defaults = new UserDefaults(getApplicationContext());

        // The password is sent with a fixed suffix appended, and two constant string arguments
        // follow the device id.
        ApiUtils.getAPIService().login(url, userName, password + "-44991221", uniqueNumber, "9", "4").subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new DisposableObserver<String>() {
            @Override
            public void onNext(String s) {
                // A null or empty body is reported with the same text as a network error.
                if (s != null && !s.equalsIgnoreCase("")) {

                    try {

                        JSONObject res = new JSONObject(s);

                        if (res.getString("response_code").equals("1")) {

                            //Success

                            String serverIP = res.getString("server_ip");
                            // getString and getJSONArray throw JSONException when a key is absent,
                            // so any missing field jumps to the catch and its message becomes the
                            // status text.
                            String serverDU = res.getString("server_ip_du");
                            String remainingDays = res.getString("expire_in_days");
                            JSONArray serverList = res.getJSONArray("ip_bundle");
                            String validity = res.getString("validity_date");

                            // With an empty ip_bundle nothing is saved, no connection starts, and
                            // the status text is left as it was.
                            if (serverList != null && serverList.length() > 0) {

                                // All setters run before the single save call, so the values are
                                // written together.
                                defaults.setUserName(userName);
                                defaults.setPassword(userName);
                                defaults.setServerList(serverList.toString());
                                defaults.setServer(serverIP);
                                defaults.setDuServer(serverDU);
                                defaults.setRemainingDays(remainingDays);
                                defaults.setValidity(validity);
                                defaults.setLoggedIn(true);
                                defaults.save();

                                // The credentials file is written only when storage permission is
                                // already held; no permission prompt is shown here.
                                if (Application.hasPermissions(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    Application.getInstance().writeCredentialsFile(userName, password);
                                }

                                // Runs after save because connectNextServer reads the server list
                                // and position back from UserDefaults.
                                connectNextServer();

                            }

                        } else {
                            //Failure
                            defaults.setLoggedIn(false);
                            // A failed login clears the logged-in flag, so the stored state never
                            // reports a rejected PIN as logged in.
                            defaults.save();
                            String reason = res.getString("message");
                            setStatusText(reason);
                            Log.e("Login : ", reason);
                        }

                    } catch (Exception e) {
                        setStatusText(e.getLocalizedMessage());
                        Log.e("Login : ", e.getLocalizedMessage());
                    }

                } else {
                    //Error
                    setStatusText("Could not connect to server");
                }
            }

            @Override
            public void onError(Throwable e) {
                setStatusText("Could not connect to server");
                e.printStackTrace();
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Accepts either a JSON array of server objects or a comma-separated address list, telling
     * them apart only by whether the text contains "[{".
     */
    private ArrayList<Server> parseServerArray(String json) {

        allServers = new ArrayList<>();

        if (json.contains("[{")) {

            //Server is in JSON Format and can also be base64 encoded
            try {
                // A JSONException partway through keeps the servers already added. For example, if
                // the third object lacks "config", the list holds the first two.
                JSONArray ar = new JSONArray(json);
                for (int i = 0; i < ar.length(); i++) {

                    JSONObject obj = ar.getJSONObject(i);


                    if (obj != null) {


                        Server server = new Server();
                        server.ip = obj.getString("ip");
                        server.bundleName = obj.getString("bundleName");
                        server.ipName = obj.getString("ipName");
                        server.note = obj.getString("note");
                        server.typeTxt = obj.getString("typeTxt");
                        server.priority = obj.getString("priority");
                        server.config = obj.getString("config");
                        // The integer type decides the engine in connectNextServer: 1 selects
                        // OpenVPN and any other value selects OpenConnect.
                        server.type = obj.getInt("type");
                        allServers.add(server);

                    }

                }
            } catch (Exception e) {

                e.printStackTrace();

            }

        } else {

            //Comma separated servers
            String[] split = json.split(",");

            for (int j = 0; j < split.length; j++) {

                Server server = new Server();
                server.ip = split[j];
                server.bundleName = "Server " + j;
                server.ipName = "Server " + j;
                server.note = "";
                server.typeTxt = "";
                server.priority = "";
                // Plain address entries carry no config, so they can only go through the
                // OpenConnect route, which does not read config.
                server.type = 0;
                server.config = "";
                allServers.add(server);

            }

        }

        // Returns the same list object that was stored in allServers.
        return allServers;
    }

    /**
     * Reads cred.txt from a subfolder of the app's internal files directory named by R.string.app.
     * It returns null if the folder or file is missing. Each line gets a trailing '\n', and on an
     * IOException it returns whatever was read before the error.
     */
    private String readFile() {

        File myDir = new File(getFilesDir().getAbsolutePath() + "/" + getString(R.string.app));
        if (!myDir.exists()) {
            return null;
        }
        File file = new File(myDir, "cred.txt");
        if (!file.exists()) {
            return null;
        }
        StringBuilder text = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return text.toString();
    }

    /**
     * Reads udid.txt the same way, but from that subfolder of external storage. The result is
     * trimmed, so an empty file yields "" instead of null.
     */
    private String readFileForUDID() {

        File myDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getString(R.string.app));
        if (!myDir.exists()) {
            return null;
        }

        File file = new File(myDir, "udid.txt");
        if (!file.exists()) {
            return null;
        }

        StringBuilder text = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return text.toString().trim();
    }

    /**
     * Shows either the connected panels or the disconnected panel; switching to connected also
     * refreshes the account usage text.
     */
    private void setConnectedView(boolean isConnected) {
        if (isConnected) {
            middleViewDisconnected.setVisibility(View.GONE);
            middleViewConnected.setVisibility(View.VISIBLE);
            bottomViewConnected.setVisibility(View.VISIBLE);

            setUsageView();
        } else {
            middleViewConnected.setVisibility(View.GONE);
            middleViewDisconnected.setVisibility(View.VISIBLE);
            bottomViewConnected.setVisibility(View.GONE);
        }
    }

    /**
     * The try block keeps a failing setText from stopping the status handlers that call this
     * method.
     */
    private void setStatusText(String txt) {
        try {
            tvStatus.setText(txt);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the remaining days and validity date saved by the last successful login.
     */
    private void setUsageView() {

        UserDefaults defaults = new UserDefaults(getApplicationContext());

        try {
            tvRemainingDays.setText("Remaining Days : " + defaults.getRemainingDays());
            tvTotalTime.setText("Expiry : " + defaults.getValidity());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Starts GrantPermissionsActivity with the OpenConnect profile's UUID, under an extra key
     * prefixed with this app's package name.
     */
    private void startOpenConnectVpn(VpnProfile profile) {

        Intent prepareIntent = new Intent(this, GrantPermissionsActivity.class);
        prepareIntent.putExtra(getPackageName() + ".UUID", profile.getUUID().toString());
        prepareIntent.setAction(Intent.ACTION_MAIN);
        startActivity(prepareIntent);

    }

    /**
     * Method to show the connection progress of OpenConnect and its intermediary states.
     **/

    final void updateOpenConnectUI(OpenVpnService service) {

        // Returns early when the OpenVPN route is active, so only the VpnStatus listeners update
        // the screen in that case.
        if (!Application.isOpenConnect) {
            return;
        }


        // Before the connector has bound its service there is no state to read, and the UI stays
        // as it is.
        if (mConn == null || mConn.service == null)
            return;


        // Maps the OpenConnect engine state onto status text and panels. Only CONNECTED sets
        // isConnected true; DISCONNECTED also clears isConnectAttempted. Any other state leaves
        // the UI unchanged.
        int state = mConn.service.getConnectionState();


        if (state == OpenConnectEngine.AUTHENTICATING) {

            Application.isConnected = false;
            setStatusText(getString(R.string.authenticating));
            try {
                setConnectedView(false);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (state == OpenConnectEngine.AUTHENTICATED) {

            Application.isConnected = false;
            setStatusText(getString(R.string.authenticated));
            try {
                setConnectedView(false);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (state == OpenConnectEngine.CONNECTING) {

            Application.isConnected = false;
            setStatusText(getString(R.string.connecting));
            try {
                setConnectedView(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (state == OpenConnectEngine.CONNECTED) {

            //Connected state

            setStatusText(getString(R.string.connected));
            try {
                setConnectedView(true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The flag is raised only after the connected panels are shown.
            Application.isConnected = true;


        } else if (state == OpenConnectEngine.DISCONNECTED) {

            Application.isConnected = false;
            Application.isConnectAttempted = false;
            try {
                setConnectedView(false);
                setStatusText(getString(R.string.demo_status));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds an OpenVPN profile from the server's base64 config and launches it.
     **/

    void startOpenVpn(Server server) {

        try {
            // Removes any earlier profile named "sym-vpn" so repeated connections do not pile up
            // profiles under that name.
            ProfileManager pm = ProfileManager.getInstance(DemoActivity.this);

            de.blinkt.openvpn.VpnProfile existingProfile = pm.getProfileByName("sym-vpn");
            if (existingProfile != null) {
                pm.removeProfile(DemoActivity.this, existingProfile);
            }


            // A config that is not valid base64 or UTF-8 throws here, and the catch shows the
            // error as status text.
            String cfg = new String(Base64.decode(server.config, Base64.DEFAULT), "UTF-8");
            UserDefaults defaults = new UserDefaults(getApplicationContext());
            // Saves the chosen OpenVPN address before the profile is built.
            defaults.setOpenvpnServer(server.ip);
            defaults.save();
            String remoteServer = server.ip;

            // Any colon marks the address as IPv6. Each colon becomes a space, so "2001:db8::1"
            // becomes "2001 db8  1" before substitution; IPv4 addresses pass through unchanged.
            boolean isIPV6 = remoteServer.contains(":");

            if (isIPV6) {

                remoteServer = remoteServer.replace(":", " ");

            }

            // Every literal occurrence of "remoteIP" in the decoded config is replaced with the
            // server address.
            cfg = cfg.replace("remoteIP", remoteServer);
            ConfigParser parser = new ConfigParser();
            parser.parseConfig(new BufferedReader(new StringReader(cfg)));
            de.blinkt.openvpn.VpnProfile profile = parser.convertProfile();
            profile.mName = "sym-vpn";
            // Credentials come from the defaults saved at login, not from the PIN field.
            profile.mUsername = defaults.getUserName();
            profile.mPassword = defaults.getPassword();

            // The profile is added, saved and listed before launch, so LaunchVPN gets the UUID of
            // a stored profile.
            pm.addProfile(profile);
            pm.saveProfile(DemoActivity.this, profile);
            pm.saveProfileList(DemoActivity.this);
            //actually launch the VPN

            launchVpn(profile);
        } catch (Exception e) {
            setStatusText(e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Called only when OpenConnect reports CONNECTED. It shows the disconnected panel unless
     * isConnected is set and the connector's stats are valid; otherwise it shows the session time
     * and the transmitted and received byte totals.
     */
    void updateConnectedStats(OpenVpnService service) {
        if (!Application.isConnected || !mConn.statsValid) {
            try {
                setConnectedView(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                setConnectedView(true);
                // The session time is measured from the service's recorded start time.
                tvSessionTime.setText(OpenVpnService.formatElapsedTime(service.startTime.getTime()));
                tvUpVolume.setText(OpenVpnService.humanReadableByteCount(mConn.newStats.txBytes, false));
                tvDownVolume.setText(OpenVpnService.humanReadableByteCount(mConn.newStats.rxBytes, true));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Below method is responsible for launching VPN service for configurations of type openVPN.
     **/

    void launchVpn(de.blinkt.openvpn.VpnProfile profile) {

        // LaunchVPN receives the profile UUID under the shortcut extra key and starts the OpenVPN
        // session.
        Intent intent = new Intent(getApplicationContext(), LaunchVPN.class);
        intent.putExtra("de.blinkt.openvpn.shortcutProfileUUID", profile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);

    }

    void startAnyConnect(String serverIP) {

        // Use the saved profile if one exists, otherwise create a new one

        UserDefaults defaults = new UserDefaults(getApplicationContext());
        // The chosen server address is only saved to defaults here; the profile passed on below is
        // not changed.
        defaults.setAnyConnectServer(serverIP);
        defaults.save();

        Collection<VpnProfile> existingProfiles = app.openconnect.core.ProfileManager.getProfiles();
        VpnProfile profile;

        if (existingProfiles.size() > 0) {
            // Reuses whichever stored OpenConnect profile the collection's iterator returns first,
            // and creates a new one only when none exist.
            profile = existingProfiles.iterator().next();
        } else {
            profile = app.openconnect.core.ProfileManager.create("1.1.1.1");
        }

        startOpenConnectVpn(profile);


    }

    /**
     * Required by VpnStatus.StateListener; nothing happens on this callback.
     */
    @Override
    public void setConnectedVPN(String uuid) {

    }

    /**
     * Wrapping the base context lets Calligraphy apply custom fonts to the views this activity
     * inflates.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Below method is responsible for making connection to VPN server.
     * It selects the next server from the saved list and starts openVPN or openConnect
     * depending upon the server configuration type.
     **/


    void connectNextServer() {
        // Advances through the saved servers in rotation and starts the chosen one.
        Log.e("VPN : ", "Starting");

        if (Connectivity.isConnected(getApplicationContext())) {

            UserDefaults defaults = new UserDefaults(getApplicationContext());

            // The return value is unused; the parsed result is read back from allServers.
            parseServerArray(defaults.getServerList());
            if (allServers.isEmpty()) {
                setStatusText("No server found");
                return;
            }

            // Moves one past the stored position and wraps to 0 at the end. For example, with
            // three servers a stored 2 gives 3, which is at least 3, so it wraps to 0.
            int selectedServer = defaults.getSelectedServerPosition() + 1;

            if (selectedServer >= allServers.size()) {

                selectedServer = 0;

            }

            // The new position is saved before connecting, so a later call moves on to the
            // following server.
            defaults.setSelectedServerPosition(selectedServer);
            defaults.save();

            Server currentServer = allServers.get(selectedServer);

            Application.isConnectAttempted = true;

            // isOpenConnect is set before either engine starts, so the earliest status callbacks
            // already follow the right UI route.
            if (currentServer.type == 1) {
                Application.isOpenConnect = false;
                startOpenVpn(currentServer);
            } else {
                Application.isOpenConnect = true;
                startAnyConnect(currentServer.ip);
            }

        } else {
            setStatusText("Please check your internet connection");
        }

    }

    /**
     * Method to stop the vpn connection
     **/

    void stopConnection() {

        // Stops OpenConnect through the connector's service when bound. If VpnStatus reports an
        // active tunnel, it also marks the connected OpenVPN profile as disconnected and asks the
        // bound OpenVPN service to stop.
        Log.e("VPN : ", "Stopping");

        if (mConn != null && mConn.service != null)
            mConn.service.stopVPN();

        if (VpnStatus.isVPNActive()) {

            ProfileManager.setConntectedVpnProfileDisconnected(this);
            if (mService != null) {
                try {
                    mService.stopVPN(false);
                } catch (RemoteException e) {
                    // A failed remote call is logged to VpnStatus instead of propagating.
                    VpnStatus.logException(e);
                }

            }

        }

    }

    /**
     * Button handler that starts login only when the trimmed PIN is non-empty and the device has
     * network access.
     */
    public void connectVPN(View v) {
        if (!etPin.getText().toString().trim().isEmpty()) {
            if (Connectivity.isConnected(getApplicationContext())) {
                requestLogin();
            } else {
                setStatusText("Please check your internet");
            }

        } else {
            Toast.makeText(getApplicationContext(), "Enter PIN", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Below method will get the PIN from EditText and log in with it.
     **/

    void requestLogin() {
        // Logs in with the PIN as both username and password. A missing UDID is generated from
        // ANDROID_ID, or from uniqueDeviceId when that is null, and saved first.
        setStatusText("Getting User Info");
        final String pin = etPin.getText().toString().trim();

        if (UDID == null || UDID.length() == 0) {
            String androidId = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            if (androidId == null) {
                androidId = uniqueDeviceId(getString(R.string.app));
            }

            UDID = androidId;

            UserDefaults defaults = new UserDefaults(getApplicationContext());
            defaults.setUdid(UDID);
            defaults.save();

            // Login runs in both permission callbacks, so it waits for the dialog result but
            // happens whether or not storage access is granted.
            Permissions.check(this/*context*/, Manifest.permission.WRITE_EXTERNAL_STORAGE, null, new PermissionHandler() {
                @Override
                public void onGranted() {

                    // The UDID file is written on a background task, and login proceeds without
                    // waiting for it.
                    Application.getInstance().runInBackground(() -> Application.getInstance().writeUDIDToSDFile(UDID));
                    UserDefaults defaults = new UserDefaults(getApplicationContext());
                    login(defaults.getConfigURL(), pin, pin, UDID);
                }

                @Override
                public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                    super.onDenied(context, deniedPermissions);

                    UserDefaults defaults = new UserDefaults(getApplicationContext());
                    login(defaults.getConfigURL(), pin, pin, UDID);

                }
            });


        } else {
            // An existing UDID is saved to defaults again before login.
            UserDefaults defaults = new UserDefaults(getApplicationContext());

            defaults.setUdid(UDID);
            defaults.save();
            login(defaults.getConfigURL(), pin, pin, UDID);
        }
    }

    /**
     * Binds all views before getSavedUsername, which writes into etPin.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo);

        ivVision = findViewById(R.id.iv_vision);
        etPin = findViewById(R.id.et_pin);
        tvStatus = findViewById(R.id.tv_status);
        tvSessionTime = findViewById(R.id.tv_session_time);
        tvDownVolume = findViewById(R.id.tv_down_vol);
        tvUpVolume = findViewById(R.id.tv_up_vol);
        tvTotalTime = findViewById(R.id.tv_total_time);
        tvRemainingDays = findViewById(R.id.tv_remaining_days);
        middleViewDisconnected = findViewById(R.id.middle_view_disconnected);
        middleViewConnected = findViewById(R.id.middle_view_connected);
        bottomViewConnected = findViewById(R.id.bottom_view_connected);

        getSavedUsername();
    }

    @Override
    protected void onPause() {

        // Undoes the setup done in onResume: the connector, the VpnStatus listeners and the
        // service binding.
        mConn.stopActiveDialog();
        mConn.unbind();

        super.onPause();
        VpnStatus.removeStateListener(this);
        VpnStatus.removeByteCountListener(this);

        // This unbinds the OpenVPN service connection made in onResume.
        unbindService(mConnection);


    }

    /**
     * Holds the OpenVPN service's AIDL interface in mService while the service stays bound.
     */
    private ServiceConnection mConnection = new ServiceConnection() {


        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  We are communicating with our
            // service through an IDL interface, so get a client-side
            // representation of that from the raw service object.
            mService = IOpenVPNServiceInternal.Stub.asInterface(service);

        }


        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mService = null;
        }

    };

    @Override
    protected void onResume() {
        super.onResume();

        // A new connector is created on each resume because onPause unbound the previous one.
        mConn = new VPNConnector(this, true) {
            @Override
            public void onUpdate(OpenVpnService service) {

                // Connector updates are posted to the UI thread because they touch views.
                runOnUiThread(() -> {
                    // Traffic stats are refreshed only for a connected OpenConnect session; the
                    // state display is updated on every callback.
                    if (Application.isOpenConnect && mConn.service.getConnectionState() == OpenConnectEngine.CONNECTED) {
                        updateConnectedStats(service);
                    }
                    updateOpenConnectUI(service);
                });

            }
        };


        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        // BIND_AUTO_CREATE starts the OpenVPN service if it is not already running, so mService
        // becomes available for stopConnection.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        VpnStatus.addStateListener(this);
        VpnStatus.addByteCountListener(this);
    }


    /**
     * Switches the PIN field between masked and plain text by comparing against the shared
     * PasswordTransformationMethod instance, and swaps the eye icon to match.
     */
    public void showHidePassword(View view) {
        if (etPin.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
            ivVision.setImageResource(R.drawable.ic_vision_on);
            //Show Password
            etPin.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            ivVision.setImageResource(R.drawable.ic_vision_off);
            //Hide Password
            etPin.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    public void stopVPN(View v) {
        stopConnection();
    }

    /**
     * Ignored on the OpenConnect route. Otherwise it shows the cumulative in and out byte totals
     * (not the per-update differences) while a VPN is active and isConnected is set.
     */
    @Override
    public void updateByteCount(long in, long out, long diffIn, long diffOut) {
        if (Application.isOpenConnect) {
            return;
        }

        runOnUiThread(() -> {

            if (VpnStatus.isVPNActive() && Application.isConnected) {

                try {

                    setConnectedView(true);
                    // Session time for OpenVPN comes from the service's static connect time.
                    tvSessionTime.setText(OpenVpnService.formatElapsedTime(OpenVPNService.mConnecttime));
                    tvDownVolume.setText(OpenVPNService.humanReadableByteCount(in, false, getResources()));
                    tvUpVolume.setText(OpenVPNService.humanReadableByteCount(out, false, getResources()));

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {

                try {
                    setConnectedView(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Ignored on the OpenConnect route. The handler reads VpnStatus.mLastLevel, not its
     * parameters, and maps the level to status text and panels. Only LEVEL_CONNECTED sets
     * isConnected true; AUTH_FAILED and NOTCONNECTED set it false, and NOTCONNECTED also clears
     * isConnectAttempted.
     */
    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {

        if (Application.isOpenConnect) {
            return;
        }
        runOnUiThread(() -> {


            /**if VPN authentication has failed then setting up the text view*/
            if (VpnStatus.mLastLevel == ConnectionStatus.LEVEL_AUTH_FAILED) {

                Application.isConnected = false;
                setStatusText(getString(R.string.auth_failed));

                try {
                    setConnectedView(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            /**If successful then setting up the text view*/
            else if (VpnStatus.mLastLevel == ConnectionStatus.LEVEL_CONNECTED) {

                setStatusText(getString(R.string.connected));
                try {
                    setConnectedView(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Application.isConnected = true;
            }

            /**If the VPN server has not replied yet then setting up the text view*/
            if (VpnStatus.mLastLevel == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET) {

                setStatusText(getString(R.string.no_reply_yet));
                try {
                    setConnectedView(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // The remaining checks are separate ifs, but each compares the same level, so at most
            // one of them matches.
            if (VpnStatus.mLastLevel == ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED) {

                setStatusText(getString(R.string.got_reply));
                try {
                    setConnectedView(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            if (VpnStatus.mLastLevel == ConnectionStatus.LEVEL_NONETWORK) {

                setStatusText(getString(R.string.no_network));
                try {
                    setConnectedView(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            if (VpnStatus.mLastLevel == ConnectionStatus.LEVEL_NOTCONNECTED) {

                setStatusText(getString(R.string.demo_status));
                Application.isConnected = false;
                Application.isConnectAttempted = false;

                try {
                    setConnectedView(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }

            if (VpnStatus.mLastLevel == ConnectionStatus.LEVEL_VPNPAUSED) {

                setStatusText(getString(R.string.vpn_paused));
                try {
                    setConnectedView(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // LEVEL_START is shown as connecting while the disconnected panel stays visible.
            if (VpnStatus.mLastLevel == ConnectionStatus.LEVEL_START) {

                setStatusText(getString(R.string.connecting));
                try {
                    setConnectedView(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }
}
