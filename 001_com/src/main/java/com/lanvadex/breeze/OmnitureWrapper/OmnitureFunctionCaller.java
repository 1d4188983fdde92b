/*
 * Sends one analytics web-service call as an HTTP POST and returns the raw response body as a
 * string. The constructor picks a WSSE header builder from the configured API version. callMethod
 * asks that builder for an X-WSSE value on each request, appends the method name to the endpoint
 * as a query parameter and writes the payload as UTF-8. Custom configured headers are added only
 * for version 1.3. A 401 while reading the response becomes a PasswordExpired status error, and
 * other I/O failures propagate unchanged.
 */
package com.lanvadex.breeze.OmnitureWrapper;

import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OmnitureFunctionCaller
{
    private String m_userName;
    private String m_sharedSecret;
    private String m_endPoint;
    AbstractWSSEHeader wsseHeader;

    public OmnitureFunctionCaller(String userName, String sharedSecret, String endPoint)
    {
        m_userName = userName;
        m_sharedSecret = sharedSecret;
        m_endPoint = endPoint;
        // Analytics VERSION - 1.3/1.4
        if (ConfigProperty.analyticsApiVersion.equals("1.3"))
        {
            wsseHeader = new WSSEHeader13(m_userName, m_sharedSecret, m_endPoint);
        }
        else
            if (ConfigProperty.analyticsApiVersion.equals("1.4"))
            {
                wsseHeader = new WSSEHeader14(m_userName, m_sharedSecret, m_endPoint);
            }
    }

    private static final Logger logger = LogManager.getLogger(OmnitureFunctionCaller.class);

    public String callMethod(String method, String data) throws IOException, StatusException
    {

        URL url = new URL(m_endPoint + "?method=" + method);
        logger.info("OMNITURE REQUEST:" + data);
        logger.info("OMNITURE API METHOD:" + method);

        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        // The header is fetched from the builder on each call. Every request property must be set
        // before getOutputStream opens the connection, because HttpURLConnection rejects changes
        // after that.
        connection.addRequestProperty("X-WSSE", wsseHeader.getHeader());

        if (ConfigProperty.analyticsApiVersion.equals("1.3"))
        {
            Iterator<Map.Entry<String, String>> it = ConfigProperty.customAnalyticsHeaders.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry<String, String> entry = it.next();
                // Entries with an empty value are skipped. setRequestProperty replaces any earlier
                // value for the same key, so a configured key that matches one already set
                // overrides it.
                if (!entry.getValue().isEmpty())
                {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                    logger.info("OMNITURE HEADER REQUEST:" + entry.getKey() + "=" + entry.getValue());
                }
            }
        }
        
        // 30000 ms is a 30-second limit on establishing the connection only.
        connection.setConnectTimeout(30000);
        // Output must be enabled before getOutputStream is called, and enabling it makes
        // HttpURLConnection send the request as a POST.
        connection.setDoOutput(true);

        logger.info("OMNITURE URL:" + url);

        OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
        try
        {
            wr.write(data);
            wr.flush();

        }
        finally
        {
            wr.close();
        }

        StringBuffer sBuffer = new StringBuffer();
        try
        {
            InputStream in = connection.getInputStream();
            BufferedReader res = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String inputLine;
            try
            {
                // readLine drops line terminators, so a multi-line response comes back joined into
                // one string with no separators.
                while ((inputLine = res.readLine()) != null)
                {
                    sBuffer.append(inputLine);
                }

            }
            finally
            {
                res.close();
            }
        }
        catch (IOException e)
        {
            // getInputStream throws for error status codes, so the code is read here. A 401
            // becomes PasswordExpired, while any other status rethrows the original exception.
            logger.info("CheckingOmnitureCreds::Omniture returned response code: " + connection.getResponseCode()
            + " for API call: " + url
            + " Response message: " + connection.getResponseMessage());
            if (connection.getResponseCode() == 401)
            {
                throw new StatusException.NoAccess.PasswordExpired(null,null);

            }
            else
                throw e;
        }

        logger.info("OMNITURE RESPONSE:" + sBuffer.toString());
        return sBuffer.toString();
    }
}
