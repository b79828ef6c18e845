/*
 * Data holder for one server entry, with fields named like the keys of OpenVpnTest's server JSON.
 */
package com.tordelio.model;

public class Server {
    public String ip;
    public String bundleName;
    public String ipName;
    public String note;
    public String typeTxt;
    public String priority;
    public String config;
    public int type;
}
