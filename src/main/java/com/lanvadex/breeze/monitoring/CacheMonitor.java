/*
 * Exposes the node's cache layer over JMX as a StandardMBean. Hit, miss, size and memory figures
 * are totals or per-cache values gathered by iterating LocalCacheManager, or
 * DistributedCacheManager for the distributed figures. The per-meeting operations read or evict
 * entries in the local MEETINGS and MEETINGENTRY caches, and MEETINGS lookups are keyed by this
 * host's database id, so they only see what this node cached. The text-returning operations catch
 * every exception, log it, and pass their result through evaluateCache, so an empty result becomes
 * a fixed message. getDescription and getParameterName override the JMX metadata so a console
 * shows readable operation and parameter text.
 */
package com.lanvadex.breeze.monitoring;

import com.adobe.connectpro.components.cache.Cache;
import com.adobe.connectpro.components.cache.CacheStatistics;
import com.adobe.connectpro.components.cache.DistributedCacheManager;
import com.adobe.connectpro.components.cache.LocalCacheManager;
import com.adobe.connectpro.components.cache.key.Key;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.cache.key.GuestPermissionKey;
import com.lanvadex.breeze.monitoring.cache.MeetingData;
import com.lanvadex.breeze.monitoring.cache.MeetingKey;
import com.lanvadex.breeze.monitoring.cache.MeetingsData;
import com.lanvadex.breeze.monitoring.cache.MeetingsKey;
import com.lanvadex.breeze.monitoring.mbean.CacheMonitorMBean;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.StandardMBean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CacheMonitor extends StandardMBean implements CacheMonitorMBean, ConnectMonitor {
	/**
	 * Descriptions are looked up by position: getIndex maps each operation name to its slot here,
	 * so adding an operation means adding both an entry and a matching index.
	 */
	private static final String[] opsDescriptions = {" clears the currently cached entries from the CacheConstants.MEETINGS.",
													 " returns the currently cached entries from the CacheConstants.MEETINGS.",
													 "returns the currently cached entries from the CacheConstants.MEETINGENTRY cache",
													 "clears the currently cached entries from the CacheConstants.MEETINGENTRY cache ",
													 "returns the currently cached entries from the CacheConstants.MEETINGS cache on the host passed"};
	private final static String defaultCachedData = "No data cached for the specified operation";
	private static final String STRING = "String";
	private static final Logger logger = LogManager.getLogger(CacheMonitor.class);
	@Override
	protected String getDescription(MBeanOperationInfo info){
		// Operations unknown to getIndex get -1 and fall back to the default StandardMBean
		// description.
		int idx  = getIndex(info.getName());
		if ( idx >=0 ){
			return opsDescriptions[idx];
		}
		return super.getDescription(info);
	}
	
	/**
	 * Both getMeetingDataCacheForHost overloads share one name, so both get slot 4's text.
	 */
	private int getIndex(String name){
		int retVal = -1 ;
		if ( name.equals("clearMeetingDataCacheForSCO")){
			retVal = 0;
		}else if ( name.equals("getMeetingDataCacheForSCO")){
			retVal = 1;
		}else if ( name.equals("getGuestEntryCacheForSCO")){
			retVal = 2;
		}else if ( name.equals("clearGuestEntryCacheForSCO")){
			retVal = 3;
		}else if ( name.equals("getMeetingDataCacheForHost")){
			retVal = 4;
		}
		return retVal;
	}
	public CacheMonitor(){
		// The false argument registers CacheMonitorMBean as a standard, non-MX MBean interface.
		super(CacheMonitorMBean.class, false);
	}

	public long getHits() {
		logger.info("getHits() executed");
		long count = 0;
		// Every local cache is cast to CacheStatistics; a cache that does not implement it makes
		// this method throw ClassCastException.
		for (Iterator<Cache> iterator = LocalCacheManager.getCaches().iterator(); iterator.hasNext();) {
			Cache c = iterator.next();
			CacheStatistics cs = (CacheStatistics)c;
			count = count + cs.getCacheHits();
		}
		return count;
	}

	public long getHits(String cache) {
		logger.info("getHits() executed with cache:"+cache);
		return ((CacheStatistics)LocalCacheManager.getCache(cache)).getCacheHits();
	}

	public long getMisses() {
		logger.info("getMisses() executed");
		long count = 0;
		// Same traversal and cast rule as getHits, summing misses instead.
		for (Iterator<Cache> iterator = LocalCacheManager.getCaches().iterator(); iterator.hasNext();){
			Cache c = iterator.next();
			CacheStatistics cs = (CacheStatistics)c;
			count = count + cs.getCacheMisses();
		}
		return count;
	}

	public long getMisses(String cache) {
		logger.info("getMisses() executed with cache:"+cache);
		return ((CacheStatistics)LocalCacheManager.getCache(cache)).getCacheMisses();
	}

	/**
	 * Sums entry counts over local caches only; distributed caches are counted separately by
	 * getDistributedSize.
	 */
	public long getLocalSize() {
		long count = 0;
		for (Iterator<Cache> iterator = LocalCacheManager.getCaches().iterator(); iterator.hasNext();) {
			Cache c = iterator.next();
			count = count + c.size();
		}
		return count;
	}

	public long getDistributedSize() {
		long count = 0;
		for (Iterator<Cache> iterator = DistributedCacheManager.getCaches().iterator(); iterator.hasNext();){
			Cache c = iterator.next();
			count = count + c.size();
		}
		return count;
	}

	public long getSize(String cache){
		return LocalCacheManager.getCache(cache).size();
	}

	public void clear(){
		logger.info("clear() executed");
		for (Iterator<Cache> iterator = LocalCacheManager.getCaches().iterator(); iterator.hasNext();) {
			Cache c = iterator.next();
			c.clear();
		}
	}

	public void clear(String cache){
		logger.info("clear() executed with cache:"+cache);
		LocalCacheManager.getCache(cache).clear();
	}

	/**
	 * Builds one map per local cache with every value rendered as a string, e.g. a cache holding
	 * 12 entries with 30 hits gives size "12" and cachehits "30".
	 */
	public List<Map<String, String>> getMap() {
		List<Map<String,String>> list = new ArrayList<Map<String,String>>();
		for (Iterator<Cache> iterator = LocalCacheManager.getCaches().iterator(); iterator.hasNext(); ){
			Map<String,String> map = new HashMap<String,String>();
			Cache c = iterator.next();
			map.put("name", c.getName());
			map.put("size",String.valueOf(c.size()));
			CacheStatistics cs = (CacheStatistics)c;
			map.put("cachehits",String.valueOf(cs.getCacheHits()));
			map.put("cachemisses",String.valueOf(cs.getCacheMisses()));
			list.add(map);
		}
		return list;
	}

	public Map<String, String> getAggregateMap() {
		Map<String,String> map = new HashMap<String,String>();
		long hits = getHits();
		long misses = getMisses();
		map.put("name", "summaryoflocalcaches");
		map.put("cachehits", String.valueOf(hits));
		map.put("cachemisses", String.valueOf(misses));
		map.put("count", String.valueOf(getLocalSize()));
		// With no lookups hits+misses is 0 and the float division yields NaN rather than throwing,
		// which is why the ratio is only stored when the sum is positive. Example: 3 hits and 1
		// miss give 0.75, which the default-locale percent format renders as "75%".
		double ratio = (float)(Float.valueOf(hits))/(hits+misses);
		if (hits+misses > 0 ) {
			map.put("cachehitratio", NumberFormat.getPercentInstance().format(ratio));
		}
		return map;
	}

	public long getLocalMemoryUsed() {
		long total = 0;
		for (Cache cache : LocalCacheManager.getCaches() ) {
			// Empty caches are skipped, so memoryUsed is only queried on caches with at least one
			// entry.
			if ( cache.size() > 0 ) {
				total += cache.memoryUsed();
			}
		}
		return total;
	}
	
	public long getDistributedMemoryUsed() {
		long total = 0;
		for (Cache cache : DistributedCacheManager.getCaches() ) {
			if ( cache.size() > 0 ) {
				total += cache.memoryUsed();
			}
		}
		return total;
	}

	@Override
	public String getMeetingDataCacheForHost(){
		logger.info("getMeetingDataCacheForHost() executed");
		// Starting from "" lets evaluateCache turn a result with no named meetings into the
		// default message.
		String cachedData = "";
		try {
			Cache cache = LocalCacheManager.getCache("MEETINGS");
			String theHost = String.valueOf(ConfigProperty.hostId.getDatabaseId());
			// If this host has no MeetingsData entry the cast yields null and getMap throws; the
			// catch below logs it and the default message is returned.
			MeetingsData mData = (MeetingsData)cache.get(new MeetingsKey(theHost));
			Map<MeetingKey,MeetingData> mtgs = mData.getMap();
			for ( MeetingData md : mtgs.values()){
				// Meetings with a blank or null name are left out; each kept meeting becomes one
				// line.
				if ( !TextUtil.isBlankOrNull(md.getName())){
					cachedData += "name= " + md.getName()+ " SCO=" + md.getId() + " URL=" + md.getUrl() + " Account=" + md.getAccountId() + " version=" + md.getVersion() + " primary=" + md.getPrimary() + " Count=" + md.getCount() + System.lineSeparator();
				}
			}				
		} catch (Exception e) {
			logger.warn("getMeetingDataCacheForHost(), exception caught getting cache, e="+e);
		}
		return evaluateCache(cachedData);
	}

	/**
	 * @param scoID sco ID for the meeting
	 * @return boolean isGuestAllowed String
	 */
	@Override
	public String getGuestEntryCacheForSCO(String scoID){
		logger.info("getGuestEntryCacheForSCO() executed with sco id:"+scoID);
		String cachedData = "";
	        try{
			Cache cache = LocalCacheManager.getCache("MEETINGENTRY");
			// The key is the SCO id parsed as a long plus the fixed value 4, built the same way as
			// in clearGuestEntryCacheForSCO so both address the same entry. A non-numeric id
			// throws NumberFormatException, which is caught and logged.
			Key key = new GuestPermissionKey(Long.parseLong(scoID), 4L);
			Boolean hasPermission = (Boolean)cache.get(key);
			// A missing entry leaves cachedData empty, so the caller sees the default message
			// rather than "false".
			if(hasPermission!=null){
				cachedData =  String.valueOf(hasPermission);
			}
		} catch (Exception e) {
			logger.warn("getGuestEntryCacheForSCO(), exception caught getting cache, e="+e);
		}
	        return evaluateCache(cachedData);
	}
	

	/**
	 * @param scoID sco ID for the meeting
	 * @return string of mtgdata as present on host
	 */
	@Override
	public String getMeetingDataCacheForSCO(String scoID){
		logger.info("getMeetingDataCacheForSCO() executed with sco id:"+scoID);
		String cachedData = "";
        try{
			Cache cache = LocalCacheManager.getCache("MEETINGS");
			String theHost = String.valueOf(ConfigProperty.hostId.getDatabaseId());
			MeetingsData mtgs = (MeetingsData)cache.get(new MeetingsKey(theHost));
			Map<MeetingKey,MeetingData> mtgsMap = mtgs.getMap();
			for (Iterator<MeetingData> iterator = mtgsMap.values().iterator(); iterator.hasNext();){
				MeetingData md = iterator.next();
				// Matching is case-insensitive and stops at the first hit, so at most one
				// meeting's line is returned.
				if ( md.getId().equalsIgnoreCase(scoID)){
					cachedData = "name= " + md.getName() + " SCO=" + md.getId() + " URL=" + md.getUrl() + " Account=" + md.getAccountId() + " version=" + md.getVersion() + " primary=" + md.getPrimary() + " Count=" + md.getCount();
					break;
				}
			}
        } catch (Exception e) {
			logger.warn("getMeetingDataCacheForSCO(), exception caught getting cache, e="+e);
        }
        return evaluateCache(cachedData);
	}

	/**
	 * Removes the cached meeting data of a sco on this host
	 * @param scoID sco ID for the meeting
	 */
	public void clearMeetingDataCacheForSCO(String scoID){
		logger.info("clearMeetingDataCacheForSCO() executed with sco id:"+scoID);
		try{
			MeetingsKey meetingsKey = new MeetingsKey(String.valueOf(ConfigProperty.hostId.getDatabaseId()));
			MeetingsData meetingsData = (MeetingsData)LocalCacheManager.getCache("MEETINGS").get(meetingsKey);
			
			// When the host has no cached meetings nothing is removed and only the entry line is
			// logged.
			if( meetingsData != null ){
				// The meeting key combines the SCO id with this host's id, the same host id used
				// for the outer MEETINGS lookup.
				MeetingKey meetingKey = new MeetingKey(scoID, String.valueOf(ConfigProperty.hostId.getDatabaseId()));
				meetingsData.remove(meetingKey);
				logger.info("Cachemonitor: Removed meeting from meeting monitor list - " + meetingKey.toString());

			}

		}catch (Exception e) {
			logger.warn("clearMeetingDataCacheForSCO(), exception caught getting cache, e="+e);
		}
	}
	
	/**
	 * Removes the cached guest entry permission of a sco
	 * @param scoID sco ID for the meeting
	 */
	public void clearGuestEntryCacheForSCO(String scoID){
		logger.info("clearGuestEntryCacheForSCO() executed with sco id:"+scoID);
		try{
			Key key = new GuestPermissionKey(Long.parseLong(scoID), 4L);
			// Removal uses the same key construction as getGuestEntryCacheForSCO.
			LocalCacheManager.getCache("MEETINGENTRY").remove(key);
			logger.info("guest permission cache cleared for " + scoID);
			}catch (Exception e) {
			logger.warn("clearGuestEntryCacheForSCO(), exception caught clearing cache, e="+e);
		}
	}	

	@Override
	public String getMeetingDataCacheForHost(String hostID) {
		logger.info("getMeetingDataCacheForHost() executed with host id:"+hostID);
		String cachedData = "";
        try{
            //in case user wants to get the data for current host as opposed to providing the host id
            if(hostID.equals(STRING)){
            	hostID = String.valueOf(ConfigProperty.hostId.getDatabaseId());
            }
			Cache cache = LocalCacheManager.getCache("MEETINGS");
			MeetingsData mData = (MeetingsData)cache.get(new MeetingsKey(hostID));
			// Here a host without cached data is handled by the null check, and unlike the
			// no-argument overload, meetings with blank names are included.
			if ( mData != null ){
				Map<MeetingKey,MeetingData> mtgs = mData.getMap();
				for ( MeetingData md : mtgs.values()){
					cachedData += "name= " + md.getName()+ " SCO=" + md.getId() + " URL=" + md.getUrl() + " Account=" + md.getAccountId() + " version=" + md.getVersion() + " primary=" + md.getPrimary() + " Count=" + md.getCount() + System.lineSeparator();
				}
			}
        } catch (Exception e) {
			logger.warn("getMeetingDataCacheForHost(), exception caught getting cache, e="+e);
        }
        return evaluateCache(cachedData);
	}
	@Override
	protected String getParameterName(MBeanOperationInfo op, MBeanParameterInfo param, int sequence){
		// Only the first parameter is renamed; later parameters and operations not listed keep
		// their default names.
		if (sequence==0) {
			if ( op.getName().equals("getMeetingDataCacheForSCO") || op.getName().equals("getGuestEntryCacheForSCO") || op.getName().equals("clearGuestEntryCacheForSCO"))
				return "{SCO_ID for the given SCO}";
			else if (op.getName().equals("getMeetingDataCacheForHost"))
				return "{HOST_ID for the given host}";
		}
		return super.getParameterName(op, param, sequence);
	}
	/**
	 * Turns a null or blank result into defaultCachedData so the string operations never return
	 * empty text.
	 */
	private String evaluateCache(String cachedData){
		if(!TextUtil.isBlankOrNull(cachedData)){
			return cachedData;
		}else{
			return defaultCachedData;
		}
	}
}
