package com.lanvadex.airspeed.util;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/** Supplies the configured SMTP user name and password to a mail session. */
public class PasswordAuthenticator extends Authenticator
{
    private final String username;
    private final String password;

    public PasswordAuthenticator(String username, String password)
    {
        this.username = username;
        this.password = password;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication()
    {
        return new PasswordAuthentication(username, password);
    }
}
