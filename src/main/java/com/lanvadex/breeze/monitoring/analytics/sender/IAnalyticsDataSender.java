package com.lanvadex.breeze.monitoring.analytics.sender;

import com.lanvadex.breeze.monitoring.analytics.AaEvent;
import com.lanvadex.breeze.monitoring.analytics.AnalyticsConfiguration;
import com.lanvadex.breeze.monitoring.analytics.EVar;

import java.util.Map;

/**
 * Dispatches tracked events. AdobeAnalyticsDataSender drops events sent before setConfiguration,
 * so configure before tracking.
 */
public interface IAnalyticsDataSender {

    /**
     * Method to set the configuration for data sender
     *
     *
     */
    void setConfiguration(AnalyticsConfiguration configuration);

    /**
     * Track the event without suffix
     * @param event event that will be captured and dispatched
     * @param eVars   input event variables
     */
    void trackAction(AaEvent event, Map<EVar, String> eVars);

    /**
     * Track the event with eventSuffix
     * @param event           event that will be captured and dispatched
     * @param eVars           input event variables
     * @param eventSuffix     event suffix
     */
    void trackAction(AaEvent event, Map<EVar, String> eVars, String eventSuffix);
}
