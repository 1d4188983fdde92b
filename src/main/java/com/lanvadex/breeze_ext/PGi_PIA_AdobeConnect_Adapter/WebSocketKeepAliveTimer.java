/*
 * Sends a JSON keepalive command over a client WebSocket at a fixed rate. The command carries the
 * PIA session ID and the socket ID captured at construction. Call KeepAliveStart once to schedule
 * the task and KeepAliveCancel to stop it; a cancelled timer cannot be restarted.
 */
package com.lanvadex.breeze_ext.PGi_PIA_AdobeConnect_Adapter;

import com.github.cliftonlabs.json_simple.JsonObject;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;

public class WebSocketKeepAliveTimer extends Timer {
	ClientWebSocket _cws;
	TimerTask _keepAlive;
	/**
	 * The task runs on this separate named Timer and not on the inherited one, which is why
	 * KeepAliveCancel cancels both.
	 */
	Timer _timer = new Timer("KeepAliveTimer");
	
	protected PGiLogger logger;

	public WebSocketKeepAliveTimer(ClientWebSocket cws, final String sessionId, final String socketId) {
		_cws = cws;
		logger = new PGiLogger(LogManager.getLogger(PiaClientClass.class.getName()),"PGi PIA WebSocket Keep Alive Timer v1.0.0.0",_cws._piaClient.httpClient);

		 
		// Periodic keep-alive message sent over the open WebSocket session
			
		_keepAlive = new TimerTask() {			
			@Override
			public void run() {
				try {
					final String cmd = "keepalive";
					JsonObject jo = new JsonObject();
					jo.put("command",cmd);
					jo.put("PIASID",sessionId);
					jo.put("ID",socketId);
					logger.info("keep alive timer: "+ jo.toJson());
					// When the session is closed, the message is logged but not sent, and the task
					// keeps running.
					if (_cws._session.isOpen()){
						_cws.sendMessage(jo);
					}

				} catch (Exception e) {
					logger.error("Error in WebSocketKeepAliveTimer.", e);
				}
			}
		};
	}
	
	/**
	 * After this, KeepAliveStart throws an IllegalStateException, because a cancelled Timer
	 * accepts no new tasks.
	 */
	public void KeepAliveCancel(){		
		_timer.cancel();
		super.cancel();
	}
	
	public void KeepAliveStart(){
		// The first send comes 65000 ms after start and then repeats every 65000 ms; a second call
		// throws an IllegalStateException, because this task is already scheduled.
		_timer.scheduleAtFixedRate(_keepAlive, 65000, 65000);
	}
}
