package com.lanvadex.breeze_ext.PGi_PIA_AdobeConnect_Adapter;

import com.github.cliftonlabs.json_simple.JsonObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 A class that holds the websocket connection to PIA.
 The class does not directly extend socket to allow greater control.
 */
public class Connector {

    private Globals globalsClass;
    private static final String TIMEOUT_KEY="PREMIERE_TELEPHONY_TIMEOUT";
    protected static int timeout=10000;
    private static Set<Conference> debugs = Collections.synchronizedSet(new HashSet<Conference>());
    protected ClientWebSocket sock = null;
    protected volatile boolean isSocketBroken = false;
    private final PGiLogger logger;
    private Map<Long,Response> responsesMap = Collections.synchronizedMap(new HashMap<Long,Response>());
    /**
     * Increases by one per sendMessage, so each Response registers under its own key.
     */
    private Long messageID = 0L;
    private ConnectionHandler handle = null;
    private PGi_PIA_Adapter adaptorInstance;
    private String prefix;
    private String host;
    private byte recv_buf[] = new byte[4096];
    private boolean debug=false;
    private boolean isConnectionActive = true;


    private int port;
    public String id;
    public Map<String,Conference> confs;

    public Connector(PGi_PIA_Adapter i) throws InterruptedException
    {
        adaptorInstance = i;
        setDebugPrefix();
        logger = PGi_PIA_Adapter.logger;
        // Connect to the PIA websocket
        debug=false;
        host = adaptorInstance.piaClient.httpClient.getUriWebSocket();                
        port = 443;
        // Blocks the constructing thread, polling once a second, until the HTTP client has a
        // non-empty session id. There is no upper bound on the wait.
        while ("".equals(adaptorInstance.piaClient.httpClient.getSessionId())) {
        logger.debug("Connector waiting for session id.");              
        Thread.sleep(1000);
        }
        // The socket connects during construction, so a Connector exists only after a connection
        // attempt.
        sock = new ClientWebSocket(adaptorInstance.piaClient, host, adaptorInstance.piaClient.httpClient.getSessionId(), globalsClass);
    }

    /**
     * Sets the debug prefix
     */
    private void setDebugPrefix()
    {
        prefix="debug";
    }

    /**
     * Registers the response object and waits for it to be notified.
     *
     * @param mesg - message to log
     * @param r - object that will await a response
     * @param exT - additional time to wait in millisec
     */
    public void sendMessage(JsonObject mesg, Response r, Long exT) throws PGi_PIA_AdobeConnect_Exception
    {
        try {
        logger.debug("Connector sendMessage: " + mesg.toJson());
        // A null extra wait counts as 0.
        if(exT==null)
            exT=0L;
        Long id;
        synchronized(responsesMap) {
            id = messageID;
            //increment the request number so that sequence number increases with each request
            messageID++;
        }
        // Waits up to 10000 ms plus exT (e.g. exT 5000 gives 15000 ms). Another thread notifying r
        // ends the wait early, and a timeout returns normally without error.
        synchronized(r) {
            //put the response object for the request number
            responsesMap.put(id, r);
            r.wait(10000L + exT);
        }
        } catch(Exception e) {
             // Interruption and other failures reach callers wrapped in this exception.
             throw new PGi_PIA_AdobeConnect_Exception("Error in sendMessage to PIA Cloud", e);
        }
    }

    


    /**
     * After opening a socket call here
     *
     * @param h the handler associated with this open socket
     */
    public void registerHandler(ConnectionHandler h)
    {
        logger.debug("Connector registerHandler.");
        handle = h;
    }

    /**
     * Adaptor shutdown call
     *
     */
    public void close() throws Exception
    {
        logger.debug(this + ": closing socket.");
        // Cleared before closing, so the connector reads as inactive even if closing fails.
        isConnectionActive = false;
        sock.closeSocket();
    }

    public void setConnectionActive(boolean b) {
        isConnectionActive = b;
    }

    public boolean isConnectionActive() {
        return isConnectionActive;
    }
}
