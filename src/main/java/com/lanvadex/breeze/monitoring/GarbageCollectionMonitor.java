/*
 * Reports, through a StandardMBean, the details of each garbage collector's most recent
 * collection. getMap fetches the platform GarbageCollectorMXBean list once and caches it in a
 * static field. For each collector that has completed a collection, it emits one flat string map
 * per memory pool, holding the collection's id and timing plus the pool's usage before and after.
 * Nothing is reported when ConfigProperty.enableMonitoring is off, and getAggregateMap offers no
 * summary.
 */
package com.lanvadex.breeze.monitoring;

import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.monitoring.mbean.GarbageCollectionMonitorMBean;
import com.sun.management.GarbageCollectorMXBean;
import com.sun.management.GcInfo;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.StandardMBean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GarbageCollectionMonitor extends StandardMBean implements
        GarbageCollectionMonitorMBean, ConnectMonitor {
    private static final Logger logger = LogManager.getLogger(GarbageCollectionMonitor.class);
    /**
     * Shared by every instance; filled lazily by getGCMBeans and never reset.
     */
    private static List<GarbageCollectorMXBean> gcMBeans = null;
    private static final Object lck = new Object();
    public GarbageCollectionMonitor() {
        super(GarbageCollectionMonitorMBean.class, false);
    }

    @Override
    public List<Map<String, String>> getMap() {
        List<Map<String, String>> ret = new ArrayList<Map<String, String>>();
        if (!ConfigProperty.enableMonitoring)
            return ret;

        List<GarbageCollectorMXBean> mbeans = getGCMBeans();

        if (mbeans != null) {
            for (GarbageCollectorMXBean mbean : mbeans) {
                try {
                    // getLastGcInfo is null for a collector that has not run yet, so such
                    // collectors add no records. An exception from one collector is logged and the
                    // loop moves on to the next.
                    GcInfo gci = mbean.getLastGcInfo();
                    String gcname = "name=" + mbean.getName();
                    if (gci != null) {
                        collectLatestCGInfoData(ret, gcname, gci);
                    }
                } catch (Exception exp) {
                    logger.error("Could not get garbage collection info: "
                            + exp.getMessage());
                }
            }
        }

        return ret;
    }

    private void collectLatestCGInfoData(List<Map<String, String>> ret, String gcname, GcInfo gci) {
        long id = gci.getId();
        long startTime = gci.getStartTime();
        long endTime = gci.getEndTime();
        long duration = gci.getDuration();

        Map<String, MemoryUsage> mapBefore = gci.getMemoryUsageBeforeGc();
        Map<String, MemoryUsage> mapAfter = gci.getMemoryUsageAfterGc();

        // Records are driven by the before-GC pool names, and the after-GC usage is looked up
        // under the same name; each record repeats the collection-wide id and times.
        for (String type : mapBefore.keySet()) {
            Map<String, String> record = new HashMap<String, String>();
            record.put("GarbageCollector", gcname);
            record.put("GCID", "" + id);
            record.put("StartTime", "" + startTime);
            record.put("EndTime", "" + endTime);
            record.put("Duration", "" + duration);

            // Spaces are stripped from the pool name, e.g. "Eden Space" becomes "EdenSpace".
            String type1 = type.replace(" ", "");
            record.put("Type", type1);

            collectMemoryUsageBeforeGcData(mapBefore, type, record);
            collectMemoryUsageAfterGcData(mapAfter, type, record);
            ret.add(record);
        }
        return;
    }

    private void collectMemoryUsageBeforeGcData(Map<String, MemoryUsage> mapBefore, String type, Map<String, String> record) {
        MemoryUsage mu = mapBefore.get(type);
        record.put("Initialsize_PreGC", "" + mu.getInit());
        record.put("Used_PreGC", "" + mu.getUsed());
        record.put("Max_PreGC", "" + mu.getMax());
        record.put("Committed_PreGC", "" + mu.getCommitted());
        return;
    }

    private void collectMemoryUsageAfterGcData(Map<String, MemoryUsage> mapAfter, String type, Map<String, String> record) {
        MemoryUsage mu = mapAfter.get(type);
        record.put("Initialsize_PostGC", "" + mu.getInit());
        record.put("Used_PostGC", "" + mu.getUsed());
        record.put("Max_PostGC", "" + mu.getMax());
        record.put("Commited_PostGC", "" + mu.getCommitted());
        return;
    }



    @Override
    public Map<String, String> getAggregateMap() {

        // No aggregate is produced; callers receive null, not an empty map.
        return null;
    }

    private static List<GarbageCollectorMXBean> getGCMBeans() {
        // The first check runs without the lock so later calls skip synchronizing, and the second
        // check inside the lock keeps racing threads from fetching twice. If fetching fails the
        // error is logged and null is returned, which getMap treats as having no collectors.
        if (gcMBeans != null)
            return gcMBeans;

        try {
            synchronized (lck) {
                if (gcMBeans == null)
                    gcMBeans = ManagementFactory.getPlatformMXBeans(GarbageCollectorMXBean.class);
            }
        } catch (Exception exp) {
            logger.error("Could not get garbage collection beans: "
                    + exp.getMessage());
        }

        return gcMBeans;
    }
}
