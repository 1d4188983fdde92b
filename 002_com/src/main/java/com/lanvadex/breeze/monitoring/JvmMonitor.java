/*
 * Collects a snapshot of JVM runtime, thread, memory and operating-system figures into a single
 * string map, and can trigger a collection, exposed as a JMX standard MBean. getMap fills one map
 * through four collect steps in turn. Each step pulls its platform MXBean through a lazy static
 * getter that caches the bean in a class-wide field under the shared lck monitor. Both getMap and
 * performGC do nothing while ConfigProperty.enableMonitoring is false; getMap then returns an
 * empty list instead of a list holding one map.
 */
package com.lanvadex.breeze.monitoring;

import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.monitoring.mbean.JvmMonitorMBean;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.StandardMBean;

import org.apache.log4j.Logger;

public class JvmMonitor extends StandardMBean implements JvmMonitorMBean, ConnectMonitor {
    private static final Logger logger = Logger.getLogger(JvmMonitor.class);
    private static RuntimeMXBean m_runtimeBean = null;
    private static ThreadMXBean m_threadBean = null;
    private static OperatingSystemMXBean m_operatingSystemMXBean = null;
    private static MemoryMXBean m_memoryBean = null;
    /**
     * Monitor shared by all four lazy getters.
     */
    private static Long lck = new Long(1);

    public JvmMonitor() {
        super(JvmMonitorMBean.class, false);
    }

    /**
     * Requests a full collection through the memory bean, which has the same effect as
     * System.gc(); the JVM may ignore or defer it.
     */
    public void performGC() {
        if (!ConfigProperty.enableMonitoring) return;
        MemoryMXBean mbean = getMemoryBean();
        // Guards against a failed lookup, in which getMemoryBean returns null.
        if (mbean != null) {
            mbean.gc();
            logger.info("Executed GC from JvmMonitor");
        }
    }

    public List<Map<String, String>> getMap() {

        List<Map<String, String>> ret = new ArrayList<Map<String, String>>();
        Map<String, String> result = new HashMap<String, String>();
        if (ConfigProperty.enableMonitoring) {
            collectRuntimeBeanData(result);
            collectThreadBeanData(result);
            collectMemoryBeanData(result);
            collectPlatformBeanData(result);
            // The list holds exactly one map here; the four steps write distinct keys, so none
            // overwrites another.
            ret.add(result);
        }
        return ret;
    }

    public Map<String, String> getAggregateMap() {
        return null;
    }

/* Private API ------------------------------------------------------------------------- */

    private void collectRuntimeBeanData(Map<String, String> result) {
        // Runtime figures are in bytes, unlike the MiB values from collectMemoryBeanData.
        Runtime rt = Runtime.getRuntime();
        result.put("TotalMemory", "" + rt.totalMemory());
        result.put("FreeMemory", "" + rt.freeMemory());
        // Total and free are read again rather than reused, so UsedMemory comes from separate
        // reads and can differ slightly from the TotalMemory and FreeMemory reported above.
        result.put("UsedMemory", "" + (rt.totalMemory() - rt.freeMemory()));
        RuntimeMXBean runtimeBean = getRuntimeBean();
        // Uptime is in milliseconds since the JVM started.
        result.put("Uptime", "" + runtimeBean.getUptime());
    }

    private void collectThreadBeanData(Map<String, String> result) {
        ThreadMXBean threadBean = getThreadBean();
        result.put("ThreadCount", "" + threadBean.getThreadCount());
        // Reports the live thread count, daemon threads included, and every thread created since
        // start.
        result.put("TotalStartedThreadCount", "" + threadBean.getTotalStartedThreadCount());
    }

    private void collectMemoryBeanData(Map<String, String> result) {
        MemoryMXBean memoryBean = getMemoryBean();
        MemoryUsage heapMem = memoryBean.getHeapMemoryUsage();
        MemoryUsage nonHeapMem = memoryBean.getNonHeapMemoryUsage();
        // Integer division truncates to whole MiB: 1,572,864 used bytes becomes 1, and anything
        // under 1,048,576 bytes becomes 0.
        long heap = heapMem.getUsed()/(1024*1024);
        long committedHeap = heapMem.getCommitted()/(1024*1024);
        long nonHeap = nonHeapMem.getUsed()/(1024*1024);
        long committedNonHeap = nonHeapMem.getCommitted()/(1024*1024);
        result.put("HeapMemory", "" + heap);
        result.put("CommittedHeap", "" + committedHeap);
        result.put("NonHeapMemory", "" + nonHeap);
        // The NonCommittedHeap key carries the committed non-heap size computed above.
        result.put("NonCommittedHeap", "" + committedNonHeap);
    }

    private void collectPlatformBeanData(Map<String, String> result) {
        OperatingSystemMXBean osBean = getOperatingSystemBean();
        com.sun.management.OperatingSystemMXBean sunOsBean = null;
        // The physical-memory, swap and CPU figures exist only on the com.sun extension of the
        // bean; on other JVMs this step adds no keys.
        if (osBean instanceof com.sun.management.OperatingSystemMXBean) {
            sunOsBean = (com.sun.management.OperatingSystemMXBean) osBean;
        }
        if (sunOsBean == null)
            return;
        result.put("TotalPhysicalMemorySize", "" + sunOsBean.getTotalPhysicalMemorySize());
        result.put("FreePhysicalMemorySize", "" + sunOsBean.getFreePhysicalMemorySize());
        result.put("FreeSwapSpaceSize", "" + sunOsBean.getFreeSwapSpaceSize());
        // Process CPU time is in nanoseconds, or -1 when the platform does not support it.
        result.put("ProcessCpuTime", "" + sunOsBean.getProcessCpuTime());
    }

    private static MemoryMXBean getMemoryBean() {
        // Each getter returns the cached bean without locking; ManagementFactory hands back the
        // platform's single instance, so threads that race here store the same object.
        if (m_memoryBean != null) return m_memoryBean;
        try {
            synchronized (lck) {
                m_memoryBean=ManagementFactory.getMemoryMXBean();
            }
        }
        catch (Exception exp) {
            // The error is logged and null is returned, which leaves the field unset so the next
            // call tries again.
            logger.error("Could not get memory bean: " + exp.getMessage());
        }
        return m_memoryBean;
    }

    private static OperatingSystemMXBean getOperatingSystemBean() {
        if (m_operatingSystemMXBean != null) return m_operatingSystemMXBean;
        try {
            synchronized (lck) {
                m_operatingSystemMXBean=ManagementFactory.getOperatingSystemMXBean();
            }
        }
        catch (Exception exp) {
            logger.error("Could not get operating system bean: " + exp.getMessage());
        }
        return m_operatingSystemMXBean;
    }

    private static ThreadMXBean getThreadBean() {
        if (m_threadBean != null) return m_threadBean;
        try {
            synchronized (lck) {
                m_threadBean=ManagementFactory.getThreadMXBean();
            }
        }
        catch (Exception exp) {
            logger.error("Could not get thread bean: " + exp.getMessage());
        }
        return m_threadBean;
    }

    private static RuntimeMXBean getRuntimeBean() {
        if (m_runtimeBean != null) return m_runtimeBean;
        try {
            synchronized (lck) {
                m_runtimeBean=ManagementFactory.getRuntimeMXBean();
            }
        }
        catch (Exception exp) {
            logger.error("Could not get runtime bean: " + exp.getMessage());
        }
        return m_runtimeBean;
    }

}
