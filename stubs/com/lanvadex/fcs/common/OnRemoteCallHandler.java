// Stand-in for the meeting server client library's sink of calls the server makes: public methods
// of the sink are called by name; onResolve gets the calls no such method takes.
package com.lanvadex.fcs.common;

public interface OnRemoteCallHandler {
    Object onResolve(String methodName, Object[] args) throws NoSuchMethodException;
}
