package com.lanvadex.okta.client;

/** This service provider: its assertion consumer URL, which is also its entity id. */
public class SPConfig {
    private final String acsUrl;

    public SPConfig(String acsUrl) {
        this.acsUrl = acsUrl;
    }

    public String getAcsUrl() {
        return acsUrl;
    }

    public String getEntityId() {
        return acsUrl;
    }
}
