/*
 * The constructor reads the whole incoming body into memory and decodes it into xmlPayload. It
 * must therefore run before anything else reads the wrapped request's stream. Afterwards
 * getInputStream and getReader serve fresh streams over the same stored bytes, so the signature
 * check and the handler each read the complete payload.
 */
package com.lanvadex.airspeed.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import org.apache.http.auth.AuthenticationException;

/**
 * Reads an API request's body once and keeps it, so the payload can be checked against the
 * request's HMAC signature and still be read again by the request handler.
 */
public class AuthenticationRequestWrapper extends HttpServletRequestWrapper
{
    public final String xmlPayload;
    private final byte[] body;

    public AuthenticationRequestWrapper(HttpServletRequest request) throws AuthenticationException
    {
        super(request);
        try
        {
            // Any read failure becomes an AuthenticationException, so the caller treats an
            // unreadable body as a failed authentication.
            body = request.getInputStream().readAllBytes();
        }
        catch (IOException e)
        {
            throw new AuthenticationException("Unable to read the request payload", e);
        }
        xmlPayload = new String(body, charset());
    }

    private Charset charset()
    {
        String enc = getCharacterEncoding();
        // An unknown or malformed encoding name falls back to UTF-8 instead of throwing, as does a
        // missing one.
        try { return enc == null ? StandardCharsets.UTF_8 : Charset.forName(enc); }
        catch (Exception e) { return StandardCharsets.UTF_8; }
    }

    @Override
    public ServletInputStream getInputStream()
    {
        // Each call gets a new stream that starts at byte 0.
        ByteArrayInputStream in = new ByteArrayInputStream(body);
        return new ServletInputStream()
        {
            @Override
            public int read() { return in.read(); }

            @Override
            public int read(byte[] b, int off, int len) { return in.read(b, off, len); }

            @Override
            public boolean isFinished() { return in.available() == 0; }

            @Override
            public boolean isReady() { return true; }

            @Override
            public void setReadListener(ReadListener listener) { throw new UnsupportedOperationException(); }
        };
    }

    @Override
    public BufferedReader getReader()
    {
        // The reader decodes with the same charset as xmlPayload.
        return new BufferedReader(new InputStreamReader(getInputStream(), charset()));
    }
}
