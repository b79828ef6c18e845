/*
 * Unlike the library, this stub splits arguments on whitespace with no quote handling, keeps the
 * first line of a repeated option but the last block of a tag, and ignores a separate port option.
 */
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the OpenVPN library's config parser, which is not served: reads a config's option lines and
 * inline <tag>...</tag> blocks, and builds a VpnProfile from its remote.
 */
public class ConfigParser {

    private final Map<String, List<String>> options = new HashMap<>();

    public void parseConfig(Reader reader) throws IOException {
        BufferedReader lines = new BufferedReader(reader);
        String line;
        while ((line = lines.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            if (line.matches("<[\\w-]+>")) {
                String tag = line.substring(1, line.length() - 1);
                StringBuilder body = new StringBuilder();
                while ((line = lines.readLine()) != null && !line.trim().equals("</" + tag + ">")) {
                    body.append(line).append('\n');
                }
                if (line == null) {
                    throw new IOException("No </" + tag + ">");
                }
                options.put(tag, Arrays.asList(tag, body.toString()));
            } else {
                List<String> args = Arrays.asList(line.split("\\s+"));
                options.putIfAbsent(args.get(0), args);
            }
        }
    }

    /** The profile of the first remote, with its port, else 1194. */
    public VpnProfile convertProfile() throws IOException {
        List<String> remote = options.get("remote");
        if (remote == null || remote.size() < 2) {
            throw new IOException("No remote in the config");
        }
        VpnProfile profile = new VpnProfile();
        profile.mServerName = remote.get(1);
        profile.mServerPort = remote.size() > 2 ? remote.get(2) : "1194";
        return profile;
    }
}
