package com.lanvadex.breeze.monitoring.mbean;

/**
 * The collector figures are read through ConnectMonitor.getMap; the bean has no operations.
 */
public interface GarbageCollectionMonitorMBean {
}
