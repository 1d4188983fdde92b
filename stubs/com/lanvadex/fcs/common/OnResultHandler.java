// Stand-in for the meeting server client library's callback for the result of a remote call.
package com.lanvadex.fcs.common;

public interface OnResultHandler {
    void onResult(Object result);
}
