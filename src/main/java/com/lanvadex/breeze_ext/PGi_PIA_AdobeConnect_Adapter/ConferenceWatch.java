/*
 * Mutable pair of a conference id and a watched flag, initially false.
 */
package com.lanvadex.breeze_ext.PGi_PIA_AdobeConnect_Adapter;

public class ConferenceWatch {

	public boolean watched = false;
	public String confId;
    
}
