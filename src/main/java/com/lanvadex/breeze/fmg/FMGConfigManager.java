/*
 * Pushes this server's FMG_ settings to one media gateway, one HTTP admin request per setting. It
 * first picks the host name and collects the settings in key order, then sends each one and checks
 * the code in the XML reply. The first refusal or error returns false at once, so any later
 * settings are not sent. With no matching settings, no request is made and the result is true.
 */
package com.lanvadex.breeze.fmg;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.ServiceHost;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom2.input.SAXBuilder;

/**
 * Pushes this server's gateway settings (the FMG_* settings other than admin credentials and
 * passwords) to a media gateway host through its admin changePluginConf call.
 */
public class FMGConfigManager {
    private static final Logger logger = LogManager.getLogger(FMGConfigManager.class);

    /** True when the gateway accepted every setting (code fmg.request.success). */
    public static boolean updateConfigsOnFMG(Context ctx, Row host) throws Exception {
        String external = host.contains(ServiceHost.EXTERNAL_NAME) ? host.getString(ServiceHost.EXTERNAL_NAME) : null;
        // Uses the internal NAME when ConfigProperty.useInternalNamesForFmg is set or the external
        // name is missing or empty. Otherwise it uses the external name.
        String name = ConfigProperty.useInternalNamesForFmg || external == null || external.isEmpty() ? host.getString(ServiceHost.NAME) : external;
        // The TreeMap sorts the keys, so FMG_A is sent before FMG_B.
        Map<String, String> settings = new TreeMap<>();
        for (Map.Entry<String, String> e : ConfigProperty.getPropertyMap().entrySet()) {
            String k = e.getKey();
            // The match is case-sensitive, so FMG_ADMIN_PORT is left out because it contains
            // ADMIN. Null values are skipped.
            if (k.startsWith("FMG_") && !k.contains("PASSWORD") && !k.contains("ADMIN") && e.getValue() != null) settings.put(k, e.getValue());
        }
        for (Map.Entry<String, String> e : settings.entrySet()) {
            // The key and value are joined with a comma and encoded as a single args parameter.
            // For example, FMG_X with value 5 is sent as FMG_X%2C5.
            URL url = new URL("http://" + name + ":" + ConfigProperty.fmgAdminPort + "/admin/changePluginConf?auser="
                    + URLEncoder.encode(ConfigProperty.fmgAdminUser, "UTF-8") + "&apswd=" + URLEncoder.encode(ConfigProperty.fmgAdminPassword, "UTF-8")
                    + "&plugin=config&args=" + URLEncoder.encode(e.getKey() + "," + e.getValue(), "UTF-8"));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Without these limits, an unreachable gateway could block the loop. A timeout throws,
            // and the catch below turns it into false.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            try (InputStream in = conn.getInputStream()) {
                // A reply whose root has no code child gives null, and null never matches the
                // success code.
                String code = new SAXBuilder().build(in).getRootElement().getChildText("code");
                if (!"fmg.request.success".equalsIgnoreCase(code)) {
                    logger.info("FMG " + name + " refused setting " + e.getKey() + ": " + code);
                    return false;
                }
            } catch (Exception ex) {
                // An error HTTP status makes getInputStream throw, and so does unparsable XML.
                // Only the exception's class name is logged.
                logger.info("FMG " + name + " config update failed: " + ex.getClass().getName());
                return false;
            } finally {
                // This runs on every path, including both early returns.
                conn.disconnect();
            }
        }
        return true;
    }
}
