package de.blinkt.openvpn;

import java.util.UUID;

/** Stand-in for the OpenVPN library's profile, which is not served: a name, credentials and a remote. */
public class VpnProfile {

    public String mName;
    public String mUsername;
    public String mPassword;
    public String mServerName;
    public String mServerPort;
    private final UUID mUuid = UUID.randomUUID();

    public UUID getUUID() {
        return mUuid;
    }
}
