/*
 * Exposes control and reporting of PDF-to-SWF conversions as a JMX standard MBean. Setting changes
 * write both ConfigProperty.propertyMap and the matching static ConfigProperty field. Aborts are
 * sent as "abort-pdf2swf-conversion" actions dispatched through a new "RC" Context. Reports read
 * the live converter list and the running totals kept by Pdf2SwfConversionManager: getMap gives
 * one map per current conversion, and getAggregateMap gives one map of totals and current
 * settings.
 */
package com.lanvadex.breeze.monitoring;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.builder.Pdf2SwfConversionManager;
import com.lanvadex.breeze.builder.Pdf2SwfConverter;
import com.lanvadex.breeze.monitoring.cache.Pdf2SwfData;
import com.lanvadex.breeze.monitoring.mbean.Pdf2SwfMonitorMBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.StandardMBean;

import org.apache.log4j.Logger;

public class Pdf2SwfMonitor extends StandardMBean implements Pdf2SwfMonitorMBean, ConnectMonitor  {
    private static final Logger logger = Logger.getLogger(Pdf2SwfMonitor.class);

    public Pdf2SwfMonitor() {
        super(Pdf2SwfMonitorMBean.class, false);
    }

    public void enablePdf2Swf(boolean enable) {
        // Both the string property and the boolean flag are updated so that readers of either see
        // the same value.
        ConfigProperty.propertyMap.put("ENABLE_PDF2SWF", Boolean.toString(enable));
        ConfigProperty.pdf2swfEnabled=enable;
    }

    /**
     * Errors are logged with the sco-id and rethrown, so the JMX caller sees the failure.
     */
    public void abortPdf2SwfConversion(long scoId) throws Exception {
        try {
            Context ctx = new Context("RC");
            ActionRequest req = new ActionRequest(new HashMap(), ctx);
            // The action reads the target conversion from the "source-sco-id" parameter.
            req.set("source-sco-id", scoId);
            ctx.dispatch("abort-pdf2swf-conversion", req, new ActionResponse());
        }
        catch (Exception e) {
            logger.error("Abortion of Pdf2Swf Conversion of the sco-id " + scoId + "failed" + e);
            throw e;
        }
    }

    public void abortAllPdf2SwfConversions() {
        try {
            // One context is shared by every abort dispatched in this loop.
            Context ctx = new Context("RC");
            Iterator<Pdf2SwfConverter> iter = Pdf2SwfConversionManager.getCurrentConversionRequestsList().iterator();
            while (iter.hasNext()) {
                Id scoId = iter.next().getScoId();
                ActionRequest req = new ActionRequest(new HashMap(), ctx);
                req.set("source-sco-id", scoId);
                try {
                    // A failed abort is logged and the loop moves on to the next conversion.
                    ctx.dispatch("abort-pdf2swf-conversion", req, new ActionResponse());
                } catch (Exception e) {
                    logger.error("Abortion of Pdf2Swf Conversion of the sco-id " + scoId + "failed" + e);
                }
            }
        } catch (Exception e) {
            // Reached when getting or walking the list fails; conversions the loop had not yet
            // reached keep running.
            logger.error("Abortion of Pdf2Swf conversions failed. All the conversions could not be aborted." + e);
        }
    }

    public void setConcurrencyLimit(int limit) {
        // A limit of zero disables conversion and leaves the manager's limit unchanged. A non-zero
        // limit does not turn conversion back on; that takes enablePdf2Swf(true).
        if (limit==0) {
            enablePdf2Swf(false);
        }
        else {
            Pdf2SwfConversionManager.setPdf2SwfConcurrencyLimit(limit);
        }
        // The requested value is recorded in both cases, so getAggregateMap reports 0 after a
        // disable.
        ConfigProperty.propertyMap.put("PDF2SWF_CONCURRENCY_LIMIT", Integer.toString(limit));
        ConfigProperty.pdf2swfConcurrencyLimit=limit;
    }

    public List<Map<String, String>> getMap() {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        try {
            Iterator<Pdf2SwfConverter> iter=Pdf2SwfConversionManager.getCurrentConversionRequestsList().iterator();
            while (iter.hasNext()) {
                Pdf2SwfConverter converter=iter.next();
                Map<String, String> conversionDataMap=new HashMap<String, String>();
                // The sco-id is reported as its numeric database id.
                conversionDataMap.put("scoId", Long.toString(converter.getScoId().getDatabaseId()));
                conversionDataMap.put("status", converter.getStatus());
                conversionDataMap.put("requestTime", getDateFromMillis(converter.getRequestTime()));
                // Only a conversion in the "converting" state gets a start time; others carry just
                // the request time.
                if("converting".equals(converter.getStatus()) ){
                    conversionDataMap.put("conversionStartTime", getDateFromMillis(converter.getConversionStartTime()));
                }
                conversionDataMap.put("perPageTimeout", Integer.toString(converter.getPageTimeoutValue().intValue()));
                list.add(conversionDataMap);
            }
        }
        catch(Throwable t){
            // Any Throwable ends the walk, and the maps built so far are returned.
            logger.error("Couldn't create map of properties for Pdf2SwfMonitor: " + t.getMessage());
        }
        return list;
    }

    private String getDateFromMillis(long millis){
        Calendar cal=Calendar.getInstance();
        cal.setTimeInMillis(millis);
        // Formats in the JVM's default time zone with a numeric offset, so 0 millis on a UTC host
        // gives "1970-01-01T00:00:00.000+0000". A new formatter per call avoids sharing
        // SimpleDateFormat, which is not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(cal.getTimeInMillis());
    }

    public Map<String, String> getAggregateMap(){
        Map<String, String> map=new HashMap<String, String>();
        // The totals are cumulative counts from the manager's monitoring data; the config entries
        // reflect current ConfigProperty values.
        Pdf2SwfData pdf2swfMonitoringData=Pdf2SwfConversionManager.getPdf2SwfMonitoringData();
        map.put("conversionRequests", Long.toString(pdf2swfMonitoringData.getTotalNumberOfConversionRequests()));
        map.put("successful", Long.toString(pdf2swfMonitoringData.getTotalNumberOfSuccessfulConversions()));
        map.put("notSupported", Long.toString(pdf2swfMonitoringData.getTotalNumberOfUnsupportedRequests()));
        map.put("rejected", Long.toString(pdf2swfMonitoringData.getTotalNumberOfRejections()));
        map.put("cancelled", Long.toString(pdf2swfMonitoringData.getTotalNumberOfCancellations()));
        map.put("fileSize", Long.toString(pdf2swfMonitoringData.getTotalFileSize()));
        map.put("totalPages", Long.toString(pdf2swfMonitoringData.getTotalNumberOfPages()));
        map.put("timedOutPages", Long.toString(pdf2swfMonitoringData.getTotalNumberOfTimedOutPages()));
        map.put("conversionTime", Long.toString(pdf2swfMonitoringData.getTotalConversionTime()));
        map.put("configPdf2SwfEnabled", Boolean.toString(ConfigProperty.pdf2swfEnabled) );
        map.put("configConcurrencyLimit", Integer.toString(ConfigProperty.pdf2swfConcurrencyLimit));
        map.put("configQueueLimit", Integer.toString(ConfigProperty.pdf2swfQueueLimit));
        map.put("configPageTimeout", Integer.toString(ConfigProperty.pdf2swfPageTimeout));
        map.put("configTimeoutNumberOfPages",Integer.toString(ConfigProperty.pdf2swfTimeoutNumberOfPages));
        return map;
    }
}
