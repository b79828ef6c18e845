package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the OpenVPN library's profile store, which is not served: profiles by UUID, kept in memory. */
public class ProfileManager {

    private static final ProfileManager instance = new ProfileManager();
    private final Map<String, VpnProfile> profiles = new LinkedHashMap<>();
    private final Map<String, VpnProfile> saved = new LinkedHashMap<>();

    public static ProfileManager getInstance(Context context) {
        return instance;
    }

    /** A saved profile, as OpenVPNService finds it. */
    public static synchronized VpnProfile get(Context context, String uuid) {
        // Finds only profiles passed to saveProfile, and nothing reaches storage as in the
        // library.
        return instance.saved.get(uuid);
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
        VpnStatus.setConnectedVPN("");
    }

    public synchronized VpnProfile getProfileByName(String name) {
        for (VpnProfile profile : profiles.values()) {
            if (name.equals(profile.mName)) {
                return profile;
            }
        }
        return null;
    }

    public synchronized void addProfile(VpnProfile profile) {
        profiles.put(profile.getUUID().toString(), profile);
    }

    public synchronized void removeProfile(Context context, VpnProfile profile) {
        profiles.remove(profile.getUUID().toString());
        saveProfileList(context);
    }

    public synchronized void saveProfile(Context context, VpnProfile profile) {
        saved.put(profile.getUUID().toString(), profile);
    }

    /** Keeps the saved profiles to those in the list. */
    public synchronized void saveProfileList(Context context) {
        saved.keySet().retainAll(profiles.keySet());
    }
}
