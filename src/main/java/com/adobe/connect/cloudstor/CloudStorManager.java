package com.adobe.connect.cloudstor;

/**
 * The cloud storage provider feature. No setting of this code switches it: the providers table
 * (PPS_CLOUD_STOR_PROVIDERS, its DISABLED column) says which providers are on.
 */
public class CloudStorManager {
	public static boolean isCloudStorFeatureEnabled() throws Exception {
		return true;
	}
}
