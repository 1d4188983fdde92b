// Stand-in for the meeting server client library's status event (code, level, description).
package com.lanvadex.fcs.common;

public class StatusInfo {
    public final String code, level, description;

    public StatusInfo(String code, String level, String description) {
        this.code = code;
        this.level = level;
        this.description = description;
    }

    public String toString() {
        return code + " (" + level + "): " + description;
    }
}
