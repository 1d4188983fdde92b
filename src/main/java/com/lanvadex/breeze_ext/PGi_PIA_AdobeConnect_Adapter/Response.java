/*
 * Response object with a public JSON message and caller ID, and access to the nested types of
 * ResponseTypes.
 */
package com.lanvadex.breeze_ext.PGi_PIA_AdobeConnect_Adapter;

import com.github.cliftonlabs.json_simple.JsonObject;

public class Response extends ResponseTypes {	
    public JsonObject message;
    public String callerId;

    public Response() {}

    public Response(String msg) {}
}
