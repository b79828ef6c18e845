package app.openconnect;

import java.util.UUID;

/** Stand-in for the OpenConnect library's profile, which is not served: a host name under a UUID. */
public class VpnProfile {

    public final String hostname;
    private final UUID uuid = UUID.randomUUID();

    public VpnProfile(String hostname) {
        this.hostname = hostname;
    }

    public UUID getUUID() {
        return uuid;
    }
}
