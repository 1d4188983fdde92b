/*
 * Reports, through a StandardMBean, a snapshot of JVM state: memory, uptime and thread counts,
 * plus physical memory, swap and CPU time on JVMs that expose them. getMap fills a single map by
 * running the four collect steps in order and returns it as a one-element list, while performGC
 * asks the memory bean to run a collection. Each platform bean is obtained lazily through a static
 * getter and kept in a static field shared across instances. Both operations do nothing when
 * ConfigProperty.enableMonitoring is off.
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JvmMonitor extends StandardMBean implements JvmMonitorMBean, ConnectMonitor {

    private static final Logger logger = LogManager.getLogger(JvmMonitor.class);	
    /**
     * The cached platform beans start null and are set the first time their getter runs; lck
     * serializes those assignments.
     */
    private static RuntimeMXBean m_runtimeBean = null;
    private static ThreadMXBean m_threadBean = null;
    private static OperatingSystemMXBean m_operatingSystemMXBean = null;
    private static MemoryMXBean m_memoryBean = null;
    private static final Object lck = new Object();

    public JvmMonitor() {
        super(JvmMonitorMBean.class, false);
    }

    @Override
    public void performGC() {
        if (!ConfigProperty.enableMonitoring)
            return;
        MemoryMXBean mbean = getMemoryBean();
        if (mbean != null) {
            // MemoryMXBean.gc() is effectively the same request as System.gc().
            mbean.gc();
            logger.info("Executed GC from JvmMonitor");
        }
    }

    @Override
    public List<Map<String, String>> getMap() {
        List<Map<String, String>> ret = new ArrayList<Map<String, String>>();

        Map<String, String> result = new HashMap<String, String>();

        // When monitoring is disabled the list is returned empty, without even an empty map in it.
        if (!ConfigProperty.enableMonitoring)
            return ret;

        collectRuntimeBeanData(result);
        collectThreadBeanData(result);
        collectMemoryBeanData(result);
        collectPlatformBeanData(result);

        ret.add(result);

        return ret;
    }

    @Override
    public Map<String, String> getAggregateMap() {
        return null;
    }

    private void collectRuntimeBeanData(Map<String, String>  result) {
        Runtime rt = Runtime.getRuntime();
        result.put("TotalMemory", "" + rt.totalMemory());
        result.put("FreeMemory", "" + rt.freeMemory());
        // Used memory is derived as total minus free, e.g. 512 MB total with 200 MB free reports
        // 312 MB. These values are in bytes, and Uptime from the runtime bean is in milliseconds.
        result.put("UsedMemory", "" + (rt.totalMemory() - rt.freeMemory()));
        RuntimeMXBean runtimeBean = getRuntimeBean();
        result.put("Uptime", "" + runtimeBean.getUptime());
        return;
    }

    private void collectThreadBeanData(Map<String, String>  result) {
        ThreadMXBean threadBean = getThreadBean();
        result.put("ThreadCount", "" + threadBean.getThreadCount());
        result.put("TotalStartedThreadCount", ""
                + threadBean.getTotalStartedThreadCount());
        return;
    }

    private void collectMemoryBeanData(Map<String, String>  result) {
        MemoryMXBean memoryBean = getMemoryBean();
        MemoryUsage heapMem = memoryBean.getHeapMemoryUsage();
        MemoryUsage nonHeapMem = memoryBean.getNonHeapMemoryUsage();
        // Integer division converts bytes to whole mebibytes and drops the remainder, e.g.
        // 1,572,864 bytes reports 1.
        long heap = heapMem.getUsed() / (1024 * 1024);
        long committedHeap = heapMem.getCommitted() / (1024 * 1024);
        long nonHeap = nonHeapMem.getUsed() / (1024 * 1024);
        long committedNonHeap = nonHeapMem.getCommitted() / (1024 * 1024);
        result.put("HeapMemory", "" + heap);
        result.put("CommittedHeap", "" + committedHeap);
        result.put("NonHeapMemory", "" + nonHeap);
        // This key carries the committed non-heap size.
        result.put("NonCommittedHeap", "" + committedNonHeap);
        return;

    }

    private void collectPlatformBeanData(Map<String, String>  result) {
        OperatingSystemMXBean osBean = getOperatingSystemBean();
        com.sun.management.OperatingSystemMXBean sunos = null;
        // Only the com.sun.management subtype offers physical memory, swap and CPU time; for other
        // OS beans these four keys are omitted.
        if (osBean instanceof com.sun.management.OperatingSystemMXBean) {
            sunos = (com.sun.management.OperatingSystemMXBean) osBean;
        }
        if (sunos == null)
            return;
        result.put("TotalPhysicalMemorySize", "" + sunos.getTotalPhysicalMemorySize());
        result.put("FreePhysicalMemorySize", "" + sunos.getFreePhysicalMemorySize());
        result.put("FreeSwapSpaceSize", "" + sunos.getFreeSwapSpaceSize());
        // Process CPU time is reported in nanoseconds.
        result.put("ProcessCpuTime", "" + sunos.getProcessCpuTime());
        return;

    }
    private static MemoryMXBean getMemoryBean() {
        // Returns the cached bean without locking once it is set. Otherwise it is fetched under
        // lck, and a failure is logged and leaves the field null; the other three getters follow
        // the same pattern.
        if (m_memoryBean != null)
            return m_memoryBean;

        try {
            synchronized (lck){
                m_memoryBean = ManagementFactory.getMemoryMXBean();
            }
        } catch (Exception exp) {
            logger.error("Could not get memory bean: " + exp.getMessage());
        }

        return m_memoryBean;
    }

    private static OperatingSystemMXBean getOperatingSystemBean() {
        if (m_operatingSystemMXBean != null)
            return m_operatingSystemMXBean;

        try {
            synchronized (lck){
                m_operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();
            }
        } catch (Exception exp) {
            logger.error("Could not get operating system bean: " + exp.getMessage());
        }

        return m_operatingSystemMXBean;
    }

    private static ThreadMXBean getThreadBean() {
        if (m_threadBean != null)
            return m_threadBean;

        try {
            synchronized (lck){
                m_threadBean = ManagementFactory.getThreadMXBean();
            }
        } catch (Exception exp) {
            logger.error("Could not get thread bean: " + exp.getMessage());
        }

        return m_threadBean;
    }

    private static RuntimeMXBean getRuntimeBean() {
        if (m_runtimeBean != null)
            return m_runtimeBean;

        try {
            synchronized(lck){
                m_runtimeBean = ManagementFactory.getRuntimeMXBean();
            }
        } catch (Exception exp) {
            logger.error("Could not get runtime bean: " + exp.getMessage());
        }
        return m_runtimeBean;
    }
}
