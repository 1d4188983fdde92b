package com.adobe.connect.content;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/** Path helpers shared by the storage managers and the asset-storage mapping. */
public class StorageUtil
{
    /**
     * Splits a content path into "relative_path" (the parent folder, without leading or trailing
     * "/") and "filename" (the last element); "/7/12/output/" and "7/12/output" both give "7/12"
     * and "output".
     */
    public static ConcurrentHashMap<String, String> getPathElements(String path)
    {
        String p = StringUtils.strip(path.replace('\\', '/'), "/");
        int i = p.lastIndexOf('/');
        ConcurrentHashMap<String, String> elements = new ConcurrentHashMap<String, String>();
        elements.put("relative_path", i < 0 ? "" : p.substring(0, i));
        elements.put("filename", p.substring(i + 1));
        return elements;
    }

    /** The volume folder: url with the prefix folder under it when a prefix is set. */
    public static String getFilePathFromParts(String url, String prefix)
    {
        return StringUtils.isEmpty(prefix) ? url : new File(url, prefix).getPath();
    }
}
