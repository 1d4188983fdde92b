/*
 * Exposes JMX attributes and operations over the application's caches. Hit, miss, size and memory
 * figures are summed over every cache that LocalCacheManager or DistributedCacheManager returns.
 * Other operations read or remove single entries in the local MEETINGS and MEETINGENTRY caches.
 * Lookups without a host argument key on this host's database id from ConfigProperty. The per-SCO
 * and per-host methods catch any exception, log a warning and return an empty string, null or
 * nothing, so a JMX caller never sees the exception. The description and parameter-name overrides
 * only change what a JMX console shows.
 */
package com.lanvadex.breeze.monitoring;

import com.adobe.connectpro.components.cache.Cache;
import com.adobe.connectpro.components.cache.CacheStatistics;
import com.adobe.connectpro.components.cache.DistributedCacheManager;
import com.adobe.connectpro.components.cache.LocalCacheManager;
import com.adobe.connectpro.components.cache.key.Key;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.cache.key.GuestPermissionKey;
import com.lanvadex.breeze.monitoring.cache.MeetingData;
import com.lanvadex.breeze.monitoring.cache.MeetingKey;
import com.lanvadex.breeze.monitoring.cache.MeetingsData;
import com.lanvadex.breeze.monitoring.cache.MeetingsKey;
import com.lanvadex.breeze.monitoring.mbean.CacheMonitorMBean;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.StandardMBean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Implementation of the CacheMonitorMBean interface.
*/

public class CacheMonitor extends StandardMBean implements CacheMonitorMBean, ConnectMonitor {

    /**
     * Indexed by getIndex, so position 0 to 4 must stay in step with the names matched there; a
     * new described operation needs both an entry here and a branch there.
     */
    private static final String [] opsDescriptions = {
                 " clears the currently cached entries from the CacheConstants.MEETINGS.",
                 " returns the currently cached entries from the CacheConstants.MEETINGS.",
                 "returns the currently cached entries from the CacheConstants.MEETINGENTRY cache",
                 "clears the currently cached entries from the CacheConstants.MEETINGENTRY cache ",
                 "returns the currently cached entries from the CacheConstants.MEETINGS cache on the host passed"
    };

    private static final Logger logger = LogManager.getLogger(CacheMonitor.class);

    /**
     * StandardMBean calls this hook for each operation; a name getIndex knows gets its text from
     * opsDescriptions, and any other name (index -1) keeps the default description.
     */
    @Override
    protected String getDescription(MBeanOperationInfo info){
            int idx = getIndex(info.getName());
            if (idx >=0) return opsDescriptions[idx];
            return super.getDescription(info);
    }

    /**
     * Exact, case-sensitive match of the operation name, returning -1 when nothing matches; for
     * example "getGuestEntryCacheForSCO" gives 2.
     */
    private int getIndex(String name){
        	int retVal = -1;
        	if (name.equals("clearMeetingDataCacheForSCO")) retVal = 0;
        	else if (name.equals("getMeetingDataCacheForSCO")) retVal = 1;
        	else if (name.equals("getGuestEntryCacheForSCO")) retVal = 2;
        	else if (name.equals("clearGuestEntryCacheForSCO")) retVal = 3;
        	else if (name.equals("getMeetingDataCacheForHost")) retVal = 4;
        	return retVal;
        }

    /**
     * Builds the MBean from the CacheMonitorMBean interface; false asks StandardMBean for a plain
     * MBean rather than an MXBean.
     */
    public CacheMonitor()  { super(CacheMonitorMBean.class, false ); }

    /**
     * The cast assumes every local cache also implements CacheStatistics; the total covers local
     * caches only, not distributed ones.
     */
    public long getHits() {
        long count = 0;
        for (Cache c : LocalCacheManager.getCaches()) {
            CacheStatistics cs = (CacheStatistics) c;
            count += cs.getCacheHits();
        }
        return count;
    }

    public long getHits(final String cache) {
        return  (((CacheStatistics) LocalCacheManager.getCache(cache)).getCacheHits());
    }

    public long getMisses() {
        long count = 0;
        for (Cache c : LocalCacheManager.getCaches()) {
            CacheStatistics cs = (CacheStatistics) c;
            count += cs.getCacheMisses();
        }
        return count;
    }

    public long getMisses(final String cache) {
        return  (((CacheStatistics) LocalCacheManager.getCache(cache)).getCacheMisses());
    }

    /**
     * Entry count over all local caches, the same figure getAggregateMap reports as "count".
     */
    public long getLocalSize() {
        long count = 0;
        for (Cache c : LocalCacheManager.getCaches()) {
            count += c.size();
        }
        return count;
    }

    public long getDistributedSize() {
        long count = 0;
        for (Cache c : DistributedCacheManager.getCaches()) {
            count += c.size();
        }
        return count;
    }

    public long getSize(final String cache) {
        return  LocalCacheManager.getCache(cache).size();
    }

    /**
     * Empties every local cache; caches from DistributedCacheManager are left as they are.
     */
    public void clear() {
        for (Cache c : LocalCacheManager.getCaches()) {
            c.clear();
        }
    }

    public void clear(final String cache) {
        LocalCacheManager.getCache(cache).clear();
    }

    /**
     * One map per local cache, with every value turned into a string under the keys name, size,
     * cachehits and cachemisses.
     */
    public List<Map<String, String>> getMap() {
        final List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        for (Cache c : LocalCacheManager.getCaches()) {
            final Map<String, String> map1 = new HashMap<String, String>();
            map1.put("name", c.getName());
            map1.put("size", String.valueOf(c.size()));
            final CacheStatistics cs = (CacheStatistics)c;
            map1.put("cachehits", String.valueOf(cs.getCacheHits()));
            map1.put("cachemisses",String.valueOf(cs.getCacheMisses()));
            list.add(map1);
        }
        return list;
    }

    public Map<String, String> getAggregateMap() {
        final Map<String, String> map = new HashMap<String, String>();
        // Hits and misses are read in two separate passes, so the totals can come from slightly
        // different moments.
        long hits = getHits();
        long misses = getMisses();
        map.put("name", "summaryoflocalcaches");
        map.put("cachehits", String.valueOf(hits));
        map.put("cachemisses",String.valueOf(misses));
        map.put("count",String.valueOf(getLocalSize()));
        // Float division keeps the fraction; with 3 hits and 1 miss the ratio is 0.75, which the
        // default-locale percent format turns into "75%". With no lookups at all the ratio is NaN,
        // so the key is left out.
        double ratio = Float.valueOf(hits)/(hits+misses);
        if ((hits+misses) > 0) map.put("cachehitratio",NumberFormat.getPercentInstance().format(ratio));
        return map;
    }

    /**
     * Only caches holding at least one entry add their memoryUsed to the total.
     */
    public long getLocalMemoryUsed() {
        long total = 0L;
        for (Cache cache : LocalCacheManager.getCaches()) {
            if (cache.size() > 0) {
                total += cache.memoryUsed();
            }
        }
        return total;
    }

    public long getDistributedMemoryUsed() {
        long total = 0L;
        for (Cache cache : DistributedCacheManager.getCaches()) {
            if (cache.size() > 0) {
                total += cache.memoryUsed();
            }
        }
        return total;
    }

    /**
     * Reads this host's MeetingsData and returns its map's toString, or null when the map is null
     * or empty. A missing entry fails at mData.getMap(), and the catch turns that into null as
     * well.
     */
    public String getMeetingDataCacheForHost() {
        try {
            final Cache cache = LocalCacheManager.getCache("MEETINGS");
            final String theHost = String.valueOf(ConfigProperty.hostId.getDatabaseId());
            final MeetingsData mData = (MeetingsData) cache.get(new MeetingsKey(theHost));
            final Map<MeetingKey, MeetingData> mtgs = mData.getMap();
            return ((mtgs != null && !mtgs.isEmpty()) ? mtgs.toString() : null);
        } catch(Exception e) {
            CacheMonitor.logger.warn("getMeetingDataCacheForHost(), exception caught getting cache, e=" + e);
            return null;
        }
    }

    public String getGuestEntryCacheForSCO(final String scoID) {

        // The empty string is returned when the SCO has no entry or the lookup throws.
        String cachedData = "";

        // A non-numeric scoID makes Long.valueOf throw NumberFormatException, which the catch
        // turns into the empty result.
        try {
            final Cache cache = LocalCacheManager.getCache("MEETINGENTRY");
            // Keyed as in clearGuestEntryCacheForSCO: the SCO id with permission 4, holding whether
            // guests may enter.
            final Boolean hasPermission = (Boolean) cache.get(new GuestPermissionKey(Long.valueOf(scoID), Long.valueOf(4)));
            if (hasPermission != null) {
                cachedData = String.valueOf(hasPermission);
            }
        } catch(Exception e) {
            CacheMonitor.logger.warn("getMeetingDataCacheForSCO(), exception caught getting cache, e=" + e);
        }
        return cachedData;
    }

    /**
     * Returns a one-line summary of the meeting whose id matches scoID in this host's
     * MeetingsData, or the empty string when none matches or the lookup throws.
     */
    public String getMeetingDataCacheForSCO(final String scoID) {

        String cachedData = "";

        try {
            final Cache cache = LocalCacheManager.getCache("MEETINGS");
            final String theHost = String.valueOf(ConfigProperty.hostId.getDatabaseId());
            final MeetingsData mtgs = (MeetingsData) cache.get(new MeetingsKey(theHost));
            final Map<MeetingKey, MeetingData> mtgsMap = mtgs.getMap();
            for(final MeetingData md : mtgsMap.values()) {
                // The id is compared ignoring case, and the break keeps only the first match.
                if (md.getId().equalsIgnoreCase(scoID)) {
                        cachedData = "name= " + md.getName() + " SCO=" + md.getId() + " URL=" + md.getUrl() + " Account=" + md.getAccountId()
                             + " version=" + md.getVersion() + " primary=" + md.getPrimary() + " Count=" + md.getCount();
                        break;
                    }
            }
        } catch(Exception e) {
            CacheMonitor.logger.warn("getMeetingDataCacheForSCO(), exception caught getting cache, e=" + e);
        }
        return cachedData;
    }


        //
        // NOTE: MEETINGS cache is not a distributed cache, rather it is a per host cache that must
        // be cleared per host.
        //
	public void clearMeetingDataCacheForSCO(final String scoID) {
		// Removes just the MeetingKey built from scoID and this host's database id; other meetings
		// in the host's MeetingsData stay. When the host has no MeetingsData, nothing is removed
		// and nothing is logged.
		try {
			final MeetingsKey meetingsKey = new MeetingsKey(String.valueOf(ConfigProperty.hostId.getDatabaseId()));
			final MeetingsData meetingsData = (MeetingsData) LocalCacheManager.getCache("MEETINGS").get(meetingsKey);
			if(meetingsData != null) {
				final MeetingKey meetingKey = new MeetingKey(scoID, String.valueOf(ConfigProperty.hostId.getDatabaseId()));
				meetingsData.remove(meetingKey);
				logger.info("Cachemonitor: Removed meeting from meeting monitor list - " + meetingKey.toString());
			}
		} catch (Exception e) {
            CacheMonitor.logger.warn("clearMeetingDataCacheForSCO(), exception caught clearing cache, e=" + e);
		}
	}

        //The MEETINGENTRY cache is local, so only this host's entry is cleared.
	public void clearGuestEntryCacheForSCO(final String scoID) {
		// Builds the same GuestPermissionKey as getGuestEntryCacheForSCO. The result of remove is
		// not checked, so the info line is written even when no entry existed.
		try {
			final Key key = new GuestPermissionKey(Long.valueOf(scoID), Long.valueOf(4));
			LocalCacheManager.getCache("MEETINGENTRY").remove(key);
			logger.info("guest permission cache cleared for " + scoID);
		} catch(Exception e) {
            CacheMonitor.logger.warn("clearGuestPermissionCache(), exception caught clearing cache, e=" + e);
		}
	}

        /**
         * Works like the no-argument variant, but the key is built from hostID exactly as given.
         * It only finds data when hostID equals the string form of a host's database id, as the
         * other methods use.
         */
        public String getMeetingDataCacheForHost(final String hostID) {
        try {
            final Cache cache = LocalCacheManager.getCache("MEETINGS");
            final MeetingsData mData = (MeetingsData) cache.get(new MeetingsKey(hostID));
            final Map<MeetingKey, MeetingData> mtgs = mData.getMap();
            return ((mtgs != null && !mtgs.isEmpty()) ? mtgs.toString() : null);
        } catch(Exception e) {
            CacheMonitor.logger.warn("getMeetingDataCacheForHost(), exception caught getting cache, e=" + e);
            return null;
        }
    }

	/**
	 * Gives a readable name only to the first parameter of the listed operations;
	 * clearMeetingDataCacheForSCO and any later parameters keep the default name.
	 */
	@Override
	protected String getParameterName(MBeanOperationInfo op, MBeanParameterInfo param, int sequence) {

		if (sequence == 0 ){
			if (op.getName().equals("getMeetingDataCacheForSCO") || op.getName().equals("getGuestEntryCacheForSCO") || op.getName().equals("clearGuestEntryCacheForSCO")){
				return "{SCO_ID for the given SCO}";
			} else if (op.getName().equals("getMeetingDataCacheForHost")){
				return "{HOST_ID for the given host}";
			}
		}
		return super.getParameterName(op, param, sequence);
	}
}
