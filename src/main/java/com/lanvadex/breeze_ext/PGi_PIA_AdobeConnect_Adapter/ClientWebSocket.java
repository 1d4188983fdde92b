package com.lanvadex.breeze_ext.PGi_PIA_AdobeConnect_Adapter;

import com.github.cliftonlabs.json_simple.JsonObject;
import com.github.cliftonlabs.json_simple.Jsoner;

import java.net.URI;
import java.util.concurrent.Future;

import javax.websocket.ClientEndpoint;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

import org.apache.logging.log4j.LogManager;

/**
 * The container calls onOpen, onMessage and onClose on the instance passed to connectToServer.
 */
@ClientEndpoint
public final class ClientWebSocket {

	/**
	 * Keeps onOpen from starting a second keep-alive timer after a reconnect. It is cleared on
	 * close and on an invalid-SID status.
	 */
	private Boolean keepAliveInitiated = false;
	private PGiLogger logger;

	/**
	 * Set once the bind command has been queued in onOpen, not when the server confirms it.
	 */
	protected Boolean isBound = false;
	protected PiaClientClass _piaClient;
	protected String _sessionId;
	private String _subId;
	private String _subPw;
	private String _webId;
	private String _webPw;
	private String _subToken;
	private String _uriRest;
	private WebSocketKeepAliveTimer _webSocketKeepAliveTimer;
	protected String _uriWebSocket;
	protected Session _session;
	protected WebSocketContainer _container;

	/**
	 * ClientWebSocket constructor
	 * 
	 * @param piaClient PGi Adobe Connect integration application
	 * @param wsURI     WebSocket server to connect to
	 * @param sessionId Session id
	 * @param globals   subscription credentials and REST host
	 */
	public ClientWebSocket(PiaClientClass piaClient, String wsURI, String sessionId, Globals globals) {
		this._piaClient = piaClient;
		this._sessionId = sessionId;
		this._uriWebSocket = wsURI;
		logger = new PGiLogger(LogManager.getLogger(PiaClientClass.class.getName()), "PGi PIA WebSocket v1.0.0.0", this._piaClient.httpClient);
		this._subId = globals.subId;
		this._subPw = globals.subPW;
		// Globals holds no token; the re-subscription sends the one the HTTP client subscribes with.
		this._subToken = piaClient.httpClient.getSubToken();
		this._webId = globals.webId;
		this._webPw = globals.webPassword;
		this._uriRest = globals.host;

		try {

			logger.info("ClientWebSocket sessionId: " + sessionId);

			this._container = ContainerProvider.getWebSocketContainer();
			if (this._container == null) {
				logger.info("ClientWebSocket null container.");
			}
			// Non-positive values turn off the async send timeout and the session idle timeout, so
			// an idle connection is not dropped.
			this._container.setAsyncSendTimeout(-1);
			this._container.setDefaultMaxSessionIdleTimeout(-1);
			// Passing this instance makes onOpen run on it, which sends the bind command and
			// starts the keep-alives.
			this._session = this._container.connectToServer(this, new URI(this._uriWebSocket));
			this._session.setMaxIdleTimeout(-1);
			if (!this._session.isOpen()) {
				this._session = this._session.getContainer().connectToServer(this, new URI(_uriWebSocket));
			}
		} catch (Exception ex) {
			logger.error("ClientWebSocket instantiation error.", ex);
			// Retries only when a session object exists, is closed and has a non-empty id.
			if (this._session != null && !this._session.isOpen() && !this._session.getId().equals("")) {
				// Connect to the server
				try {
					this._session.getContainer().connectToServer(this, new URI(this._uriWebSocket));
				} catch (Exception ex1) {
					logger.error("ClientWebSocket instantiation final connect error.", ex1);
				}
			}
		}
		if (this._session != null) {
			logger.info("ClientWebSocket session: " + this._session.getId().toString() + " : " + this._session.isOpen());
		}
	}	

	/**
	 * Connect to the websocket
	 * 
	 */
	public void connect() {

		// Recreates the container if destroy cleared it, opens a session if there is none, and
		// reconnects if the session is closed. Errors are logged, not thrown.
		try {
			if (this._container == null) {
				logger.info("ClientWebSocket connect null container.");
				this._container = ContainerProvider.getWebSocketContainer();
			}			
			if (this._session == null) {
				this._session = this._container.connectToServer(this, new URI(this._uriWebSocket));
			}
			if (!this._session.isOpen()) {

				logger.info("Connecting websocket.");
				this._session = this._session.getContainer().connectToServer(this, new URI(this._uriWebSocket));
			}
		} catch (Exception ex) {
			logger.error("ClientWebSocket connect error.", ex);
		}

	}

	/**
	 * Check open status of the websocket
	 * 
	 * @return bool open status
	 */
	public boolean isOpen() {
		// Requires a session; closeSocket and destroy set _session to null.
		return this._session.isOpen();
	}

	/**
	 * Web Socket close handler, fetches a fresh container
	 * 
	 * @param session Current session
	 * @param reason  Reason for connection break
	 */
	@OnClose
	public void onClose(Session session, CloseReason reason) {

		try {
			logger.info("ClientWebSocket onClose: ".concat(reason.toString()));
			// Only swaps in a fresh container. It neither reconnects nor clears isBound;
			// reconnecting happens in connect() or on an invalid-SID status.
			this._container = ContainerProvider.getWebSocketContainer();
		} catch (Exception ex) {
			logger.error("ClientWebSocket onClose error.",ex);
		}

	}

	/**
	 * Web Socket onConnect
	 * 
	 * @param session Created session object
	 */
	@OnOpen
	public void onOpen(Session session) {
		// The container's live session replaces the stored one, so later sends and ids use it.
		this._session = session;
		try {
			logger.info("Websocket onopen: " + this._sessionId);
			// Ties this socket to the server session:
			// {"command":"bind","PIASID":<sessionId>,"ID":<socket session id>}.
			JsonObject bindObject = new JsonObject();
			bindObject.put("command", "bind");
			bindObject.put("PIASID", this._sessionId);
			bindObject.put("ID", session.getId());
			// The send is asynchronous; isBound is set without waiting for delivery.
			session.getAsyncRemote().sendText(bindObject.toJson());
			this.isBound = true;
			// Initiate KeepAlives
			if (!keepAliveInitiated) {
				_webSocketKeepAliveTimer = new WebSocketKeepAliveTimer(this, this._sessionId, this._session.getId());
				_webSocketKeepAliveTimer.KeepAliveStart();
				keepAliveInitiated = true;
			}
		} catch (Exception ex) {
			logger.error("ClientWebSocket onOpen error.",ex);
		}
	}

	/**
	 * Web Socket handle message
	 * 
	 * @param session current session
	 * @param msg     received message
	 */
	@OnMessage
	public void onMessage(Session session, String msg) {
		try {
			// Messages must be JSON objects. Any other payload fails the cast and is only logged.
			JsonObject jsonObject = (JsonObject) Jsoner.deserialize(msg);

			// Passes the stored session's id, not the id of the session argument.
			handleMessage(jsonObject, _session.getId());
		} catch (Exception ex) {
			logger.error("ClientWebSocket onMessage error.",ex);
		}
	}

	/**
	 * Close and destroy client
	 * 
	 */
	public void destroy() {

		// Order matters: closeSocket still needs the session and the timer before the references
		// are dropped.
		try {
			this.closeSocket();
			this._session = null;
			this._container = null;
			this._webSocketKeepAliveTimer = null;
			this._sessionId = null;
		} catch (Exception ex) {
			logger.error("destroy websocket error.", ex);
		}
	}

	/**
	 * Close the websocket connection
	 * 
	 */
	public void closeSocket() {
		try {
			// If close throws, the timer cancel and flag resets below are skipped and the error is
			// only logged.
			this._session.close();
			this._session = null;
			this._webSocketKeepAliveTimer.KeepAliveCancel();
			this.isBound = false;
			this.keepAliveInitiated = false;
		} catch (Exception ex) {
			logger.error("ClientWebSocket closeSocket error.", ex);
		}
	}

	/**
	 * ClientWebSocket handle message
	 * 
	 * @param dataMap   data map containing messages from PIA
	 * @param sessionId Session id
	 */
	public void handleMessage(JsonObject dataMap, String sessionId) {
		// Messages without "command" that carry a conference id go to processEvent. Command
		// replies with Status "1" trigger re-subscription and a reconnect. Anything else is only
		// logged.
		try {
			logger.info("Websocket message: " + dataMap.toString());

			if (isUnsolicitedMessageType(dataMap)) {
				// pass data to the processEvent method
				this._piaClient.processEvent(dataMap.toJson());
			} else if (dataMap.containsKey("command") && dataMap.containsKey("PIASID") && dataMap.containsKey("Status")) {
				logger.info("Websocket message not unsolicited: " + dataMap.toString());
				logger.info("WebSocket status: " + dataMap.get("Status").toString());
				// Compared through toString, so both the JSON number 1 and the string "1" match.
				if ("1".equals(dataMap.get("Status").toString())) {
					// Status of 1 indicates invalid SID
					this._webSocketKeepAliveTimer.KeepAliveCancel();
					this.isBound = false;
					this.keepAliveInitiated = false;
					logger.info("WebSocket status of 1 received, invalid SID, re-subscribing.");
					Future<?> futureSubRes = this._piaClient.httpClient.subscribeToPiaAsync(this._subId, this._subPw, this._subToken, this._webId,
							this._webPw, this._uriRest);
					// Blocks the message-handling thread until the subscription completes.
					JsonObject subRes = (JsonObject) futureSubRes.get();
					logger.info("WebSocket subRes: " + subRes.toJson());
					// Result code "4" leaves the old session id and socket untouched. Any other
					// code counts as success and needs a SessionId field.
					if (!"4".equals(subRes.get("ResultCode").toString())) {
						// The new id is written to the client, this socket and the HTTP client so
						// later binds and requests agree.
						_piaClient._sessionId = subRes.get("SessionId").toString();
						_sessionId = subRes.get("SessionId").toString();
						_piaClient.httpClient.setSessionId(subRes.get("SessionId").toString());
						if (this._session != null && this._session.isOpen()) {
							try {
								this._session.close();
							} catch (Exception exClose) {
								logger.error("ClientWebSocket close previous session error.", exClose);
							}
						}
						this._container = ContainerProvider.getWebSocketContainer();
						if (this._container == null) {
							logger.info("ClientWebSocket null container.");
						}
						// No send timeout
						this._container.setAsyncSendTimeout(-1);
						// Maintain connection 
						this._container.setDefaultMaxSessionIdleTimeout(-1);
						// Connecting with this instance re-runs onOpen. That sends bind with the
						// new id and restarts keep-alives, because keepAliveInitiated was cleared
						// above.
						this._session = this._container.connectToServer(this, new URI(this._uriWebSocket));
						// Maintain connection 
						this._session.setMaxIdleTimeout(-1);
						if (!this._session.isOpen()) {
							this._session = this._session.getContainer().connectToServer(this, new URI(_uriWebSocket));
						}
					}
				}
			}
		} catch (Exception ex) {
			logger.error("Error in handleMessage: " + dataMap.toJson(), ex);
		}
	}

	/**
	 * Check if handling a message is a command
	 * 
	 * @param dataMap data message to be processed
	 * @return bool if a command
	 */
	public Boolean isCommandType(JsonObject dataMap) {
		return dataMap.containsKey("command");
	}

	/**
	 * Check if handling a message is unsolicited
	 * 
	 * @param dataMap data map object containing message to be processed
	 * @return bool if unsolicited message
	 */
	public Boolean isUnsolicitedMessageType(JsonObject dataMap) {
		// Unsolicited means no "command" key but a "ConfID" or "ConferenceId" key.
		return !isCommandType(dataMap) && (dataMap.containsKey("ConfID") || dataMap.containsKey("ConferenceId"));
	}

	/**
	 * Check if a message data object is valid
	 * 
	 * @param dataMap data map object containing message to be processed
	 * @return bool if valid message type
	 */
	public Boolean validateMessage(JsonObject dataMap) {
		return isCommandType(dataMap) || isUnsolicitedMessageType(dataMap);
	}

	/**
	 * Get message type
	 * 
	 * @param dataMap data map object containing message
	 * @return value representing the message type
	 */
	public String messageType(JsonObject dataMap) {
		// Throws NullPointerException when "MsgType" is absent.
		return dataMap.get("MsgType").toString();
	}

	/**
	 * Send message to the websocket
	 * 
	 * @param dataMap data map object containing message
	 */
	public void sendMessage(JsonObject dataMap) {
		try {
			// Messages for a closed session are dropped silently; a null session is caught and
			// logged.
			if (this._session.isOpen()) {
				this._session.getAsyncRemote().sendText(dataMap.toJson());
			}
		} catch (Exception ex) {
			logger.error("ClientWebSocket sendMessage error.", ex);
		}
	}
}
