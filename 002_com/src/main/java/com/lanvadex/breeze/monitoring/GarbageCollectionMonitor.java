/*
 * Reads the last garbage collection the platform reports and turns it into one string map per
 * memory pool, exposed as a JMX standard MBean. getMap asks getGCMBean for a proxy. getGCMBean
 * finds it once by scanning the platform MBean server and caches it in a static field that all
 * instances share. The same scan sets GC_BEAN_NAME, which getMap reads when it builds each record,
 * so the lookup has to run before any name is derived. Nothing is collected while
 * ConfigProperty.enableMonitoring is false.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.StandardMBean;

import org.apache.log4j.Logger;

public class GarbageCollectionMonitor extends StandardMBean implements GarbageCollectionMonitorMBean, ConnectMonitor {
    private static final Logger logger = Logger.getLogger(GarbageCollectionMonitor.class);
    /**
     * Volatile so the unlocked fast-path read in getGCMBean sees a proxy that another thread
     * published.
     */
    private static volatile GarbageCollectorMXBean gcMBean = null;
    /**
     * Used only as the monitor that guards the bean lookup.
     */
    private static Long lck = new Long(1);
    /**
     * Full object name of the collector MBean chosen by the scan, for example
     * "java.lang:type=GarbageCollector,name=X"; it stays null until getGCMBean has found one.
     */
    private static String GC_BEAN_NAME = null;

    public GarbageCollectionMonitor() {
        super(GarbageCollectionMonitorMBean.class, false);
    }

    public List<Map<String, String>> getMap() {

        List<Map<String, String>> ret = new ArrayList<Map<String, String>>();
        if (ConfigProperty.enableMonitoring) {
            GarbageCollectorMXBean mbean = getGCMBean();
            try {
                // If the collector has not run yet, or the proxy is null, the dereference throws;
                // that exception and any other in this block is logged, and the records built so
                // far are returned.
                GcInfo gci = mbean.getLastGcInfo();
                long id = gci.getId();
                long startTime = gci.getStartTime();
                long endTime = gci.getEndTime();
                long duration = gci.getDuration();
                Map<String, MemoryUsage> mapBefore = gci.getMemoryUsageBeforeGc();
                Map<String, MemoryUsage> mapAfter = gci.getMemoryUsageAfterGc();
                // Builds one record per pool key of the before-collection snapshot; id, times and
                // duration are repeated in every record so each row stands alone.
                Iterator<String> keyItr = mapBefore.keySet().iterator();
                while (keyItr.hasNext()) {
                    Map<String, String> record = new HashMap<String, String>();
                    int index = GC_BEAN_NAME.lastIndexOf("name=");
                    // Keeps the "name=" prefix, so for "java.lang:type=GarbageCollector,name=X"
                    // the stored value is "name=X".
                    String gcname = GC_BEAN_NAME.substring(index, GC_BEAN_NAME.length());
                    record.put("GarbageCollector", gcname);
                    record.put("GCID", ""+id);
                    record.put("StartTime", ""+startTime);
                    record.put("EndTime", ""+endTime);
                    record.put("Duration", ""+duration);
                    String type = keyItr.next().toString();
                    // Spaces are stripped from pool names, so a pool named "Old Gen" is reported
                    // as "OldGen".
                    String typeNoSpaces = type.replace(" ","");
                    record.put("Type", typeNoSpaces);
                    MemoryUsage preGcUsage = mapBefore.get(type);
                    record.put("Initialsize_PreGC", ""+preGcUsage.getInit());
                    record.put("Used_PreGC", ""+preGcUsage.getUsed());
                    record.put("Max_PreGC", ""+preGcUsage.getMax());
                    record.put("Committed_PreGC", ""+preGcUsage.getCommitted());
                    // Looked up with the original, unstripped key, because the after-collection
                    // map uses the same pool names as the before map.
                    MemoryUsage postGcUsage = mapAfter.get(type);
                    record.put("Initialsize_PostGC", ""+postGcUsage.getInit());
                    record.put("Used_PostGC", ""+postGcUsage.getUsed());
                    record.put("Max_PostGC", ""+postGcUsage.getMax());
                    // These key spellings are what consumers read; renaming one changes the
                    // published record.
                    record.put("Commited_PostGC", ""+postGcUsage.getCommitted());
                    ret.add(record);
                }
            }
            catch (Exception exp) {
                logger.error("Could not get garbage collection info: " + exp.getMessage());
            }
        }
        return ret;
    }

    public Map<String, String> getAggregateMap() {
        // There is no aggregate view; callers receive null rather than an empty map.
        return null;
    }

/* Private API ------------------------------------------------------------------------- */

    private static GarbageCollectorMXBean getGCMBean() {
        // Returns the cached proxy without locking; a failed lookup leaves the field null, so the
        // next call scans again.
        if (gcMBean != null) return gcMBean;
        try {
            synchronized (lck)
            {
                MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
                // A null name and a null query return every registered MBean. Only names
                // containing the collector type are kept, and when several collectors exist the
                // last one in set iteration order wins.
                Set names = mbs.queryNames(null, null);
                Iterator iter = names.iterator();
                while (iter.hasNext()) {
                    String name = iter.next().toString();
                    if (name.toString().contains("java.lang:type=GarbageCollector")) {
                        GC_BEAN_NAME = name;
                    }
                }
                // Builds a typed proxy over the chosen name so that com.sun extension methods such
                // as getLastGcInfo can be called.
                gcMBean = ManagementFactory.newPlatformMXBeanProxy(mbs, GC_BEAN_NAME, GarbageCollectorMXBean.class);
            }
        }
        catch (Exception exp) {
            // The failure is logged and null is returned; getMap's catch then deals with the null
            // proxy.
            logger.error("Could not get garbage collection bean: " + exp.getMessage());
        }
        return gcMBean;
    }

}
