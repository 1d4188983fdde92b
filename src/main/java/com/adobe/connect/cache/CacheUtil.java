package com.adobe.connect.cache;

/** Builds cache keys from ids. */
public final class CacheUtil
{
    private CacheUtil() {}

    /** The ids' text forms joined by '.', e.g. (12, 34) gives "12.34"; a null id shows as "null". */
    public static StringBuilder getCacheKeyFromIdList(Object... ids)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ids.length; i++)
        {
            if (i > 0) sb.append('.');
            sb.append(ids[i]);
        }
        return sb;
    }
}
