package com.lanvadex.breeze.account;

/**
 * Why terms of service block a login; the status code is the subcode of the no-access status.
 */
public enum TOSAcceptanceStatus {
    NOT_ACCEPTED("tos-not-accepted"),
    GRACE_PERIOD_OVER("tos-grace-period-over");

    private final String m_statusCode;

    TOSAcceptanceStatus(String statusCode) {
        m_statusCode = statusCode;
    }

    public String getStatusCode() {
        return m_statusCode;
    }
}
