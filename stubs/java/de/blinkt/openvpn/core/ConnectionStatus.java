package de.blinkt.openvpn.core;

/** Stand-in for the OpenVPN library's connection levels, which are not served. */
public enum ConnectionStatus {
    /**
     * Fewer levels than the library's.
     */
    LEVEL_START,
    LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
    LEVEL_CONNECTING_SERVER_REPLIED,
    LEVEL_CONNECTED,
    LEVEL_AUTH_FAILED,
    LEVEL_NONETWORK,
    LEVEL_VPNPAUSED,
    LEVEL_NOTCONNECTED
}
