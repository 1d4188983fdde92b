/*
 * Enumerates three named credential kinds, with no fields or behaviour.
 */
package com.lanvadex.breeze_ext.PGi_PIA_AdobeConnect_Adapter;

public enum ClientCredentialType {
	Client,
	Pgi,
	PgiiToken
}
