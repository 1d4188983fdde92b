/*
 * Holds one host's fields in mutable form, with an id that never changes. The id alone makes the
 * HostInfoKey that HostInfoList files the host under. Counts and load factor stay strings and
 * become numbers through number() only when they are summed or compared. toRow turns the object
 * back into a Row and adds a computed total.
 */
package com.lanvadex.breeze.cache.vo;

import com.lanvadex.airspeed.Row;
import com.lanvadex.breeze.cache.key.HostInfoKey;
import com.lanvadex.breeze.model.ServiceHost;

import java.io.Serializable;
import java.util.Date;

/**
 * A service host (pps_service_hosts row) as kept in the host-list cache. Counts are kept as the
 * strings the health checks report; dateExpired is epoch milliseconds.
 */
public class HostInfo implements Serializable {
    private final String id;
    private String name, externalName, type, status;
    /**
     * These default to "0" so that number() gives zero for hosts whose data lacks them.
     */
    private String connections = "0", requestedConnections = "0", loadFactor = "0";
    /**
     * Zero when no expiry is known. toRow then writes the epoch as the date.
     */
    private long dateExpired;
    private boolean configUpdateRequired;

    public HostInfo(String id) {
        this.id = id;
    }

    /** From a pps_service_hosts row; columns the row lacks keep their defaults. */
    public HostInfo(Row row) throws Exception {
        this(row.getString(ServiceHost.ID));
        name = row.getString(ServiceHost.NAME);
        // Optional text columns are null when absent, and toRow leaves null ones out of its row.
        externalName = row.contains(ServiceHost.EXTERNAL_NAME) ? row.getString(ServiceHost.EXTERNAL_NAME) : null;
        type = row.contains(ServiceHost.TYPE) ? row.getString(ServiceHost.TYPE) : null;
        status = row.contains(ServiceHost.STATUS) ? row.getString(ServiceHost.STATUS) : null;
        // A count column that is absent or SQL null keeps its "0" default.
        if (row.contains(ServiceHost.CONNECTIONS) && !row.isNull(ServiceHost.CONNECTIONS)) connections = row.getString(ServiceHost.CONNECTIONS);
        if (row.contains(ServiceHost.REQUESTED_CONNECTIONS) && !row.isNull(ServiceHost.REQUESTED_CONNECTIONS)) requestedConnections = row.getString(ServiceHost.REQUESTED_CONNECTIONS);
        if (row.contains(ServiceHost.LOAD_FACTOR) && !row.isNull(ServiceHost.LOAD_FACTOR)) loadFactor = row.getString(ServiceHost.LOAD_FACTOR);
        if (row.contains(ServiceHost.DATE_EXPIRED) && !row.isNull(ServiceHost.DATE_EXPIRED)) dateExpired = row.getDate(ServiceHost.DATE_EXPIRED).getTime();
        // This is true only when the column is present, not null and true.
        configUpdateRequired = row.contains(ServiceHost.CONFIG_UPDATE_REQUIRED) && !row.isNull(ServiceHost.CONFIG_UPDATE_REQUIRED)
                && row.getBoolean(ServiceHost.CONFIG_UPDATE_REQUIRED);
    }

    /**
     * Returns a new key on each call. Keys built from the same id are equal.
     */
    public HostInfoKey getKey() { return new HostInfoKey(id); }
    public String getId() { return id; }
    public String getName() { return name; }
    public void setName(String v) { name = v; }
    public String getExternalName() { return externalName; }
    public void setExternalName(String v) { externalName = v; }
    public String getType() { return type; }
    public void setType(String v) { type = v; }
    public String getStatus() { return status; }
    public void setStatus(String v) { status = v; }
    public String getConnections() { return connections; }
    public void setConnections(String v) { connections = v; }
    public String getRequestedConnections() { return requestedConnections; }
    public void setRequestedConnections(String v) { requestedConnections = v; }
    public String getLoadFactor() { return loadFactor; }
    public void setLoadFactor(String v) { loadFactor = v; }
    public long getDateExpired() { return dateExpired; }
    public void setDateExpired(long v) { dateExpired = v; }
    public boolean isConfigUpdateRequired() { return configUpdateRequired; }
    public void setConfigUpdateRequired(boolean v) { configUpdateRequired = v; }

    /**
     * The method is synchronized, so concurrent calls on one host each add one. For example, "3"
     * becomes "4", and "2.7" is read as 2 and becomes "3".
     */
    public synchronized void incrementRequestedConnections() {
        requestedConnections = String.valueOf(number(requestedConnections) + 1);
    }

    /** Connections plus requested connections, the first key of the least-loaded order. */
    long getTotalConnections() {
        return number(connections) + number(requestedConnections);
    }

    /**
     * Parses as a double and truncates toward zero: " 12.9 " gives 12 and "-1.5" gives -1. Null or
     * unparseable text gives 0.
     */
    static long number(String v) {
        try {
            return v == null ? 0 : (long) Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The host as a row with the pps_service_hosts field names the DB queries give. */
    public Row toRow() throws Exception {
        Row row = Row.emptyRow();
        row.set(ServiceHost.ID, id);
        row.set(ServiceHost.NAME, name);
        if (externalName != null) row.set(ServiceHost.EXTERNAL_NAME, externalName);
        if (type != null) row.set(ServiceHost.TYPE, type);
        if (status != null) row.set(ServiceHost.STATUS, status);
        row.set(ServiceHost.CONNECTIONS, connections);
        row.set(ServiceHost.REQUESTED_CONNECTIONS, requestedConnections);
        // This column name is a plain string, not a ServiceHost constant.
        row.set("total-connections", getTotalConnections());
        row.set(ServiceHost.LOAD_FACTOR, loadFactor);
        row.set(ServiceHost.DATE_EXPIRED, new Date(dateExpired));
        row.set(ServiceHost.CONFIG_UPDATE_REQUIRED, configUpdateRequired);
        return row;
    }
}
