package com.lanvadex.airspeed.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A plain HTTP/1.0 client connection used to forward a request to another cluster node as it came
 * in: every header is passed on as given, and the whole response (status, header lines, body) is
 * read until the peer closes.
 */
public class HttpConn
{
    private static final int TIMEOUT_MS = 120000;
    private final URI uri;
    private final List<String[]> requestHeaders = new ArrayList<String[]>();
    private final List<String> headers = new ArrayList<String>();
    private String host;
    private Socket socket;
    private int responseCode;
    private String contentType;
    private byte[] data;

    public HttpConn(String url)
    {
        uri = URI.create(url);
        host = uri.getPort() == -1 ? uri.getHost() : uri.getHost() + ":" + uri.getPort();
    }

    /** The Host header sent, which may differ from the address connected to. */
    public void setHost(String host)
    {
        this.host = host;
    }

    public void setRequestProperty(String name, String value)
    {
        requestHeaders.add(new String[] {name, value});
    }

    /** Sends "METHOD path" (method given with its trailing space) with body params, or nothing. */
    public void sendRequest(String method, int dataLen, String params) throws IOException
    {
        sendRequest(method, dataLen, params, null);
    }

    /**
     * Sends the request. The body is params (dataLen bytes) when given, otherwise whatever the
     * body stream holds, sent under the Content-Length header passed on by the caller.
     */
    public void sendRequest(String method, int dataLen, String params, InputStream body) throws IOException
    {
        socket = new Socket(uri.getHost(), uri.getPort() == -1 ? 80 : uri.getPort());
        socket.setSoTimeout(TIMEOUT_MS);
        StringBuilder sb = new StringBuilder(method.trim()).append(' ').append(uri.getRawPath().isEmpty() ? "/" : uri.getRawPath());
        if (uri.getRawQuery() != null) sb.append('?').append(uri.getRawQuery());
        sb.append(" HTTP/1.0\r\nHost: ").append(host).append("\r\nConnection: close\r\n");
        for (String[] h : requestHeaders)
        {
            String n = h[0].toLowerCase();
            if (n.equals("host") || n.equals("connection") || n.equals("keep-alive") || n.equals("transfer-encoding")
                    || (params != null && n.equals("content-length"))) continue;
            sb.append(h[0]).append(": ").append(TextUtil.removeCRLF(h[1])).append("\r\n");
        }
        if (params != null) sb.append("Content-Length: ").append(dataLen).append("\r\n");
        sb.append("\r\n");
        OutputStream out = socket.getOutputStream();
        out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (params != null) out.write(params.getBytes(StandardCharsets.ISO_8859_1), 0, dataLen);
        else if (body != null) body.transferTo(out);
        out.flush();
        readResponse(socket.getInputStream());
    }

    private void readResponse(InputStream in) throws IOException
    {
        String status = readLine(in);
        String[] parts = status.split(" ", 3);
        if (parts.length < 2 || !parts[0].startsWith("HTTP/")) throw new IOException("Bad HTTP status line: " + status);
        responseCode = Integer.parseInt(parts[1].trim());
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in))
        {
            headers.add(line);
            if (line.toLowerCase().startsWith("content-type:")) contentType = line.substring(13).trim();
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        in.transferTo(buf);
        data = buf.toByteArray();
    }

    private static String readLine(InputStream in) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n')
            if (c != '\r') line.write(c);
        if (c == -1 && line.size() == 0) return "";
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    public int getResponseCode()
    {
        return responseCode;
    }

    /** Response header lines as received, "Name: value". */
    public List<String> getHeaders()
    {
        return headers;
    }

    public String getContentType()
    {
        return contentType;
    }

    public byte[] getData()
    {
        return data;
    }

    public void close() throws IOException
    {
        if (socket != null) socket.close();
    }
}
