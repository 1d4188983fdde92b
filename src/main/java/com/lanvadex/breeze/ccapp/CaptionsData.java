package com.lanvadex.breeze.ccapp;

/** A caption line sent by a closed captioning provider, with the provider's token. */
public class CaptionsData {
    private final String token, message;

    public CaptionsData(String token, String message) {
        this.token = token;
        this.message = message;
    }

    public String getToken() {
        return token;
    }

    public String getMessage() {
        return message;
    }
}
