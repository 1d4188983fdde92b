package com.lanvadex.breeze.event;

/**
 * Where an event stands, as written in the event report's eventStatus element.
 */
public enum EventStatus {
    INVALID("invalid"),
    SCHEDULED("scheduled"),
    RUNNING("running"),
    COMPLETED("completed"),
    CANCELLED("cancelled");

    private final String statusCode;

    EventStatus(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusCode() {
        return statusCode;
    }
}
