/*
 * Enumerates the analytics events the sender can report; each constant carries the token that
 * toString returns and buildAaEventUrl writes after events=.
 */
package com.lanvadex.breeze.monitoring.analytics;

public enum AaEvent {
    //Adobe Analytics Events
    Event80("event80"),
    Event81("event81"),
    Event82("event82"),
    Event83("event83"),
    Event84("event84"),
    Event85("event85"),
    Event111("event111"),
    Event112("event112"),
    Event142("event142");

    private final String text;

    AaEvent(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
