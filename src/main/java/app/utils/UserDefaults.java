/*
 * Keeps settings in one private preferences file named UserDefaults, as strings under fixed keys,
 * plus a boolean and an int. Every setter writes into the single Editor made in the constructor,
 * so nothing reaches the file until save() commits. Reads made before that commit still return the
 * old values. A missing string key reads as the empty string.
 */
package app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.tordelio.pro.R;

/** The app's saved settings: setters stage a value, save() writes what was staged. */
public class UserDefaults {

    private final Context context;
    private final SharedPreferences preferences;
    private final SharedPreferences.Editor editor;

    public UserDefaults(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("UserDefaults", Context.MODE_PRIVATE);
        // One editor for the object's lifetime: each setter adds to it, and save() commits
        // everything staged since the object was built.
        editor = preferences.edit();
    }

    private String get(String key) {
        // A key that was never saved reads as the empty string, so callers test for emptiness.
        return preferences.getString(key, "");
    }

    public void save() {
        // commit() writes synchronously on the calling thread, and its success flag is not passed
        // back to callers.
        editor.commit();
    }

    public String getUserName() { return get("userName"); }
    public void setUserName(String userName) { editor.putString("userName", userName); }

    public String getPassword() { return get("password"); }
    public void setPassword(String password) { editor.putString("password", password); }

    public String getServerList() { return get("serverList"); }
    public void setServerList(String serverList) { editor.putString("serverList", serverList); }

    public void setServer(String server) { editor.putString("server", server); }

    public void setDuServer(String duServer) { editor.putString("duServer", duServer); }

    public String getRemainingDays() { return get("remainingDays"); }
    public void setRemainingDays(String remainingDays) { editor.putString("remainingDays", remainingDays); }

    public String getValidity() { return get("validity"); }
    public void setValidity(String validity) { editor.putString("validity", validity); }

    public String getUdid() { return get("udid"); }
    public void setUdid(String udid) { editor.putString("udid", udid); }

    public String getAnyConnectServer() { return get("anyConnectServer"); }
    public void setAnyConnectServer(String server) { editor.putString("anyConnectServer", server); }

    public void setOpenvpnServer(String server) { editor.putString("openvpnServer", server); }

    public void setLoggedIn(boolean loggedIn) { editor.putBoolean("loggedIn", loggedIn); }

    /**
     * -1 means no position has been saved yet.
     */
    public int getSelectedServerPosition() { return preferences.getInt("selectedServerPosition", -1); }
    public void setSelectedServerPosition(int position) { editor.putInt("selectedServerPosition", position); }

    /**
     * Falls back to the config_url string resource until a configURL is saved; the tests write
     * this key straight into the file to point logins at a local server.
     */
    public String getConfigURL() { return preferences.getString("configURL", context.getString(R.string.config_url)); }
}
