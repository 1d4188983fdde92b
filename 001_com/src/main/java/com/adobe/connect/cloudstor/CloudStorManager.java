package com.adobe.connect.cloudstor;

import com.lanvadex.airspeed.main.ConfigProperty;

/**
 * Cloud storage provider feature switch, read from the ENABLE_CLOUD_STOR setting (off by default).
 */
public class CloudStorManager {
	public static boolean isCloudStorFeatureEnabled() throws Exception {
		return ConfigProperty.getBoolean("ENABLE_CLOUD_STOR", false);
	}
}
