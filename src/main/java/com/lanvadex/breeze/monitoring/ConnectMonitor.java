package com.lanvadex.breeze.monitoring;

import java.util.List;
import java.util.Map;

/**
 * A monitor kept by MonitorKeeper: one row per item and an optional summary (null when none),
 * shown by the monitoring servlet.
 */
public interface ConnectMonitor {
    List<Map<String, String>> getMap();

    Map<String, String> getAggregateMap();
}
