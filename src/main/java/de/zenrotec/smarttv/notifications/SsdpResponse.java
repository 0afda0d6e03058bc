package de.zenrotec.smarttv.notifications;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A reply to an SSDP M-SEARCH: its status line and its headers, by lower case name.
 */
public final class SsdpResponse {

    public String statusLine;
    private final Map<String, String> headers = new HashMap<>();

    public SsdpResponse(String raw) {
        String[] lines = raw.split("\r?\n");
        statusLine = lines.length > 0 ? lines[0].trim() : null;
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0)
                headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.US), lines[i].substring(colon + 1).trim());
        }
    }

    public String getHeader(String name) {
        return headers.get(name);
    }
}
