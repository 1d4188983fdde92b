// Stand-in for the meeting server client library's connection status callback.
package com.lanvadex.fcs.common;

public interface OnStatusHandler {
    void onStatus(StatusInfo info);
}
