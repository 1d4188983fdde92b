package com.lanvadex.breeze.cluster;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.model.Asset;

import java.util.Calendar;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Keeps each cached asset twice: by key in m_assets and ordered by expiry in m_sorted, with the
 * cache itself as the comparator. Both must hold the same entries; logAssetCacheStats warns when
 * their sizes differ.
 */
abstract class AssetCache implements Comparator
{
	private static final Logger logger = Logger.getLogger(AssetCache.class);

	private Map<String, AssetInfo> m_assets;
    private TreeSet<AssetInfo> m_sorted;
    private long			   m_size;
    /**
     * Bytes set from outside through setLocked. They count against the size limit in sweep, but
     * sweep never frees them. The log calls them "orphans".
     */
    private long			   m_locked;
    /**
     * Counts down by the time between sweeps, so the daily stats are logged about once a day
     * rather than on every sweep.
     */
    private long			   m_millisTo12am = 0;		    // time, in milliseconds, until the next 12-midnight
    private long			   m_sweepTime = 0;			    // the time of the last sweep (ie we need to use the delta to decrement m_millisTo12am)

    AssetCache()
    {
        m_assets	 = new HashMap<String, AssetInfo>();
        m_sorted	 = new TreeSet<AssetInfo>(this);
        m_size   	 = 0;
        m_locked 	 = 0;


        // compute our first m_millisTo12am
        Calendar cal;
        long	 now;

        now = System.currentTimeMillis();
        cal = new GregorianCalendar();
        cal.setTimeInMillis(now);
        cal.set (Calendar.HOUR_OF_DAY,0);
        cal.set (Calendar.MINUTE,0);
        cal.set (Calendar.SECOND,0);
    	cal.set (Calendar.MILLISECOND,0);

    	// one day in milliseconds, minus the time elapsed since midnight
    	m_millisTo12am = 86400000L - (now - cal.getTimeInMillis());
    	m_sweepTime    = now;

    }

    public void setLocked(long locked)
    {
        m_locked = locked;
    }

    /**
     * Sorts by expiry, then by key. The key tiebreak stops two assets with the same expiry from
     * comparing equal, which would make the TreeSet drop the second one. An entry's expiry must
     * not change while it is in m_sorted, or remove can no longer find it.
     */
    public int compare(Object o1, Object o2)
    {
    	AssetInfo a1 = (AssetInfo)o1;
    	AssetInfo a2 = (AssetInfo)o2;

        int result = new Long(a1.getExpired()).compareTo(new Long(a2.getExpired()));
        if (result != 0)
            return result;
        return a1.getKey().compareTo(a2.getKey());
    }

    /**
     * If the key exists, only the existing entry's expiry is refreshed. Its row and size are kept,
     * and the stored row is returned rather than the argument. m_size grows only for new entries.
     */
    public synchronized Row add(Row asset, long expired, boolean cached)
        throws Exception
    {
        AssetInfo aInfo = new AssetInfo(asset, expired);
        AssetInfo old   = m_assets.get(aInfo.getKey());
        if (null != old)
        {
            logger.info("AssetCache.add: "+aInfo.getKey()+" already exists");

            synchronized (old)
            {
                // Must come before setExpired, because the TreeSet finds the entry by its current
                // expiry.
                boolean removed = m_sorted.remove(old);

                if (!removed)
                {
                    logger.warn("AssetCache.add() - remove failed to remove existing AssetInfo: " + asset);
                }

                old.setExpired(expired);					// update the expired time
                boolean added = m_sorted.add(old);

                if (!added)
                {
                    logger.warn("AssetCache.add() - add failed to add existing AssetInfo: " + asset);
                }

                aInfo = old;
            }
        }
        else
        {
            synchronized (aInfo)
            {
                m_assets.put(aInfo.getKey(), aInfo);

                boolean added = m_sorted.add(aInfo);

                if (!added)
                {
                    logger.warn("AssetCache.add() - add failed to add new AssetInfo: " + asset);
                }

                // when we add a new entry to the cache, we have to add it to the total size of our active assets in the cache

            	m_size += aInfo.getSize();
            }
        }
	
        Row assetRow = aInfo.getRow();
        assetRow.set("cached", cached);
        return assetRow;
    }

    /**
     * Returns null on a miss and changes nothing. A hit renews the expiry, so the entry moves back
     * in the sweep order.
     */
    public synchronized Row get(String key, long expired, boolean cached)
        throws Exception
    {
        AssetInfo asset = m_assets.get(key);
        if (asset != null)
        {
            Row assetRow;
            synchronized (asset)
            {
                boolean removed = m_sorted.remove(asset);		// need to remove it from the sorted queue, so it is sorted properly (by expiry date)

                if (!removed)
                {
                    logger.warn("AssetCache.get() - remove failed to remove existing AssetInfo: " + asset);
                }

                asset.setExpired(expired);						// update the expired time
                boolean added = m_sorted.add(asset);

                if (!added)
                {
                    logger.warn("AssetCache.get() - add failed to add existing AssetInfo: " + asset);
                }

                assetRow = asset.getRow();
                assetRow.set("cached", cached);
            }
            return assetRow;
        }
        return null;
    }

    /**
     * The lookup and insert run under the cache lock. The slow fetch runs only under the row's
     * lock, so other cache calls are not blocked meanwhile.
     */
    public Row getOrFetch(Context ctx, Asset asset, long getExpire, long fetchExpire)
        throws Exception
    {
        String key = asset.getString(Asset.ID);
        Row assetRow;
        synchronized (this)
        {
//          check to see if the asset is not in the cache...
            assetRow = get(key, getExpire, true);
            if (null == assetRow)
            {
                assetRow = add(asset, fetchExpire, false);
            }
//          or if it is in the cache but has no BYTE_COUNT
            else
            if (assetRow.contains(Asset.BYTE_COUNT))
            {
                return assetRow;
            }
        }

//      so if we've reached here, the asset has no BYTE_COUNT yet, fetch it and add the BYTE_COUNT part in
        synchronized (assetRow)
        {
            // Re-checked under the row lock so that two callers racing on the same new asset fetch
            // it once and add its size once.
            if (!assetRow.contains(Asset.BYTE_COUNT))
            {
                Row fetched = ctx.fetch(asset);
                AssetInfo aInfo;
                synchronized (this)
                {
                    // The entry may have been removed since the cache lock was released above.
                    // getRow returns the entry's own row object, so a match means it is the same
                    // entry whose row is locked here.
                    aInfo = m_assets.get(key);
                    if (null != aInfo && aInfo.getRow() == assetRow)
                    {
                        synchronized (aInfo)
                        {
                            m_sorted.remove(aInfo);
                            aInfo.update(fetched, fetchExpire);
                            m_sorted.add(aInfo);
                        }
                        m_size += aInfo.getSize();
                    }
                    else
                    {
                        Row.copyRow(assetRow, fetched);
                    }
                }
                assetRow.set("cached", false);
            }
        }
        return assetRow;
    }

    public synchronized AssetInfo remove(String key)
    {
        AssetInfo asset = m_assets.remove(key);
        if (null != asset)
        {
            m_sorted.remove(asset);
            m_size -= asset.getSize();
        }
        return asset;
    }

    /**
     * Looks only at the earliest expiry. An entry expiring exactly at now is kept.
     */
    private synchronized AssetInfo removeExpired(long now)
    {
        if (m_sorted.isEmpty())
        {
            return null;
        }

        AssetInfo asset = m_sorted.first();

        if (asset.getExpired() >= now)
        {
            return null;
        }
        return remove(asset.getKey());
    }

	/**
	 * a simple warning mechanism for picking up assets in the sorted TreeSet that have no corresponding entry in the AssetCache Map
	 */
    private synchronized boolean removeDeadCacheEntries()
    {
    	AssetInfo 		asset;
    	boolean   		deadEntriesFound = false;

    	// loop around and remove dead entries, if asset found in sorted list that's not in hastable

    	while (!m_sorted.isEmpty())
    	{
    		asset = m_sorted.first();
    		if (asset == null)
    			break;

    		if (!m_assets.containsKey(asset.getKey()))
    		{
    			m_sorted.pollFirst();
    			deadEntriesFound = true;
    			logger.warn("AssetCache().removeDeadCacheEntries(), forcibly removed dead asset: "+asset);
    		}
    		else
    		{
    			break;
    		}
    	}
    	
    	return deadEntriesFound;
    }


    public void sweep(Context ctx)
        throws Exception
    {
        long now = ctx.getDate().getTime();

//      compute the maximum size of the cache...
        long maxSize = ConfigProperty.cacheContent>0
                       ? ConfigProperty.cacheContent:Long.MAX_VALUE;

        // Evicts expired assets, earliest first, until under the limit. Every other outcome leaves
        // the loop at the break below, so a cache full of unexpired assets cannot spin here.
        while ((m_size+m_locked) > maxSize)
        {
            AssetInfo asset = removeExpired(now);
            if (null != asset)
            {
                deleteAsset(ctx, asset.getRow());
            }
            else
            {
            	// Clean up any dead cache entries and quit if dirty entries
            	// Otherwise, if no smoke and no fire nothing to do.

            	if (!removeDeadCacheEntries())
            	{
            		logger.info("AssetCache.purge: need disk space but no assets are expired!!!");
                }

            	break;									// can only exit here!
            }
        }


        // log the current state of the cache
        
    	long sweepInterval = now - m_sweepTime;
    	m_sweepTime = now;
    	
    	// When the countdown passes midnight, the stats are logged and a full day is restarted.
    	if ((m_millisTo12am - sweepInterval) < 0)
    	{
    		logAssetCacheStats();
    		m_millisTo12am = 86400000L;
    	}
    	else
    	{
    		m_millisTo12am -= sweepInterval;
    	}
    	
    	// and log other asset information
        
    	logger.info("AssetCache orphans:"+TextUtil.formatBytes(m_locked)+" - active:" + TextUtil.formatBytes(m_size) + " - limit:"+ TextUtil.formatBytes(maxSize));
    }

    abstract void deleteAsset(Context ctx, Row asset)
        throws Exception;

    public synchronized Row dump()
        throws Exception
    {
        Iterator i = m_sorted.iterator();
        long count = 0;
        long size = 0;
        while (i.hasNext())
        {
            AssetInfo asset = (AssetInfo)i.next();
            logger.info(asset.getExpired()+"-"+asset.getKey()+": "+
                               asset.getRow().getString(Asset.DATE_CREATE)+" - "+asset.getSize() );
            size += asset.getSize();
            count++;
        }
        logger.info("Total: "+count+" assets, "+size+"/"+m_size+" bytes");
        Row result = Row.emptyRow();
        result.set("count", count);
        result.set("size", size);
        return result;
    }
    
    
    private synchronized void logAssetCacheStats()
    {
    	long		expiredEntries = 0;
    	long		now;
    	long		oneDayAgo;
    	
    	boolean		expired = false;
    	long		age     = 0;
    	String		state;
    	AssetInfo	oldestAsset = null;
    	
    	try
    	{
    		// get the current time in milliseconds and create a bogus asset with one day ago time as if it was in the cache
    		
    		now 	  = System.currentTimeMillis();
    		oneDayAgo = now - 86400000L;
    		
    		Asset      asset     = new Asset();
    		asset.set(Asset.ID, 0L);
    		
    		// create an temporary assetInfo (which is not thread safe!, but we will throw away after this func completes!)
    		AssetInfo  assetInfo = new AssetInfo(asset, oneDayAgo);
    		
    	    // get everything less than this time! (ie, 'head set')
    		SortedSet<AssetInfo> headSet = m_sorted.headSet(assetInfo);
    		
    		// count the entries that expired more than a day ago
    		expiredEntries = headSet.size();
    		
    		// calculate the age of the oldest entry in the set and its expiry status
    		if (m_sorted.size() > 0)
    		{
    		    oldestAsset = m_sorted.first();
    			expired = (oldestAsset.getExpired() < now);
    			// Absolute distance to now, so the log needs the expired flag to give the
    			// direction.
    			age = expired ? now - oldestAsset.getExpired() : oldestAsset.getExpired() - now;
    		}
    	}
    	catch (Exception e)
    	{
    		logger.warn("AssetCache.logAssetCacheStats(), exception caught, e="+e);
    	}	

    	if (m_assets.size() != m_sorted.size())
    	{
    		logger.warn("AssetCache,logAssetCacheStats(), cache data structures have different sizes, Map="+m_assets.size()+", TreeSet="+m_sorted.size());
    	}

    	StringBuilder sb = new StringBuilder();
     	sb.append("AssetCache: entries=");
     	sb.append(m_assets.size());
    	sb.append(", used bytes=");
     	sb.append(m_size);
    	sb.append(", locked bytes=");
     	sb.append(m_locked);   
      	sb.append(", expired entries=").append(expiredEntries);
      	sb.append(", oldest asset is ");
      	sb.append(expired?"expired":"not expired");
     	sb.append(", seconds since/to expiry = ").append(age/1000);
     	sb.append(", asset = ").append(oldestAsset);
     	state = sb.toString();
    	
    	logger.info(state);
	}
    
    public synchronized String getAssetCacheState()
    {
    	StringBuilder sb = new StringBuilder();
    	sb.append("AssetCache: entries=");
    	sb.append(m_assets.size());
    	sb.append(", used bytes=");
    	sb.append(m_size);
    	sb.append(", locked bytes=");
    	sb.append(m_locked);
    	return sb.toString();
    }


    public synchronized void dumpAssetCacheToLog()
    {
        Iterator 		 i = m_sorted.iterator();
        AssetInfo        asset;
        long 			 count = 0;
        long 			 size = 0;
        
        logger.info("**** Begin AssetCache dump");
        while (i.hasNext())
        {
            asset = (AssetInfo)i.next();
            logger.info(asset);
            size += asset.getSize();
            count++;
        }
        logger.info("Total: "+count+" assets, "+size+"/"+m_size+" bytes");
        logger.info("**** End AssetCache dump");
    }


    class AssetInfo
    {
        private String m_key;
        private long m_byte_count;
        private long m_date_expired;
        private Row  m_asset;

        /**
         * Without BYTE_COUNT the entry gets an empty row and size 0. update fills both in later.
         */
        public AssetInfo(Row asset, long expired)
            throws Exception
        {
            m_key = asset.getString(Asset.ID);
            m_date_expired = expired;
            if (asset.contains(Asset.BYTE_COUNT))
            {
                m_byte_count   = asset.getLong(Asset.BYTE_COUNT);
                m_asset        = Row.copyRow(asset);
            }
            else
            {
                m_asset        = Row.emptyRow();
            }
        }
        
        public String toString()
        {
        	StringBuilder sb;
        
        	sb = new StringBuilder("AssetInfo- ");
        	try
        	{
        		sb.append("expired:"); sb.append(getExpired());
        		sb.append(", key:");   sb.append(getKey());
        		sb.append(", size:");  sb.append(getSize());
        		sb.append(", created:"); sb.append(getRow().getString(Asset.DATE_CREATE));
        	}
        	catch (StatusException se)
        	{
        		logger.warn("StatusException caught in AssetInfo.toString(), se="+se);
        	}
        	return sb.toString();
        }

        protected void update(Row asset, long expired)
            throws Exception
        {
            Row.copyRow(m_asset, asset);
            m_byte_count	= asset.getLong(Asset.BYTE_COUNT);
            m_date_expired  = expired;
        }

        protected String getKey()
        {
            return m_key;
        }

        protected long getSize()
        {
            return m_byte_count;
        }

        protected long getExpired()
        {
            return m_date_expired;
        }

        protected void setExpired(long expired)
        {
        	m_date_expired = expired;
        }

        protected Row getRow()
        {
            return m_asset;
        }
    }
}
