package com.lanvadex.breeze_ext.arkadin.bamboo;

import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaRspError;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaRspKeepAlive;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaRspNok;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaRspOk;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaSubscribeConference;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaTrans;
import com.lanvadex.breeze_ext.arkadin.bamboo.bean.ArkadinConference;
import com.lanvadex.breeze_ext.arkadin.bamboo.bean.ArkadinParticipant;
import com.lanvadex.breeze_ext.arkadin.bamboo.bean.CommandAndConfRef;
import com.lanvadex.breeze_ext.arkadin.bamboo.bean.CommandAndTime;
import com.lanvadex.breeze_ext.arkadin.bamboo.collection.ArkadinConferenceList;
import com.lanvadex.breeze_ext.arkadin.bamboo.listener.ArkadinErrorEventListener;
import com.lanvadex.breeze_ext.arkadin.logging.ArkadinLogger;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.bind.JAXBContext;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

/**
 * Sends commands to Bamboo one at a time, in the order they were queued. Each command is posted to
 * the Bamboo URL inside an Arka_Trans; Bamboo acknowledges it at once (Arka_RspOk) and later pushes
 * its Arka_Rsp* answer to the command's ResponseURL. Commands registered with addCommand stay in
 * progress until setDone; those refused by Bamboo or unanswered for COMMAND_TIMEOUT ms are reported
 * to the error listeners by cleanUpCommandInProgress.
 */
public class BambooCommandProcessingThreadImpl extends Thread implements BambooCommandProcessingThread {

	private static final long COMMAND_TIMEOUT = 30000;

	private final String appID;
	private final String responseURL;
	private final String bambooURL;
	private final LinkedList<CommandAndConfRef> queue = new LinkedList<CommandAndConfRef>();
	private final AutoResetEvent queued = new AutoResetEvent();
	/** Commands sent or about to be sent, by message id, in registration order. */
	private final Map<String, CommandAndTime> inProgress = new LinkedHashMap<String, CommandAndTime>();
	/** Message ids of commands Bamboo refused or that could not be posted. */
	private final Set<String> failed = new HashSet<String>();
	private JAXBContext commandContext;
	private JAXBContext answerContext;

	public BambooCommandProcessingThreadImpl(String appID, String responseURL, String bambooURL) {
		this.appID = appID;
		this.responseURL = responseURL;
		this.bambooURL = bambooURL;
	}

	public String getUniqueMessageID() {
		return UUID.randomUUID().toString();
	}

	public String getAppID() {
		return appID;
	}

	public String getResponseURL() {
		return responseURL;
	}

	/** Queues a request for sending; the reference only names the conference in the logs. */
	public void execute(String conferenceReference, Object request) {
		synchronized (queue) {
			queue.add(new CommandAndConfRef(conferenceReference, request));
		}
		queued.set();
	}

	public void clearCommands() {
		synchronized (queue) {
			queue.clear();
		}
		synchronized (inProgress) {
			inProgress.clear();
			failed.clear();
		}
	}

	/**
	 * Removes the commands Bamboo refused or left unanswered too long, and reports each one, with its
	 * conference and participant, to every error listener.
	 */
	public void cleanUpCommandInProgress(ArkadinConferenceList conferences,
			Map<String, ArkadinErrorEventListener> eventListenerDictionary) {
		long tooOld = System.currentTimeMillis() - COMMAND_TIMEOUT;
		List<Object> expired = new ArrayList<Object>();
		synchronized (inProgress) {
			for (Iterator<Map.Entry<String, CommandAndTime>> it = inProgress.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, CommandAndTime> e = it.next();
				if (failed.remove(e.getKey()) || e.getValue().getDate().getTime() < tooOld) {
					it.remove();
					expired.add(e.getValue().getCommand());
				}
			}
		}
		for (Object command : expired) {
			ArkadinConference conference;
			ArkadinParticipant participant = null;
			if (command instanceof ArkaSubscribeConference) {
				ArkaSubscribeConference subscribe = (ArkaSubscribeConference) command;
				conference = new ArkadinConference(subscribe.getConfRef(), subscribe.getModPin());
			} else {
				conference = conferences.getById(attribute(command, "getConfId"));
				if (conference == null) {
					continue;
				}
				String userId = attribute(command, "getUserId");
				participant = userId == null ? null : conference.getParticipants().getByBambooId(userId);
			}
			ArkadinLogger.error(conference.getReference(), command.getClass().getSimpleName() + " failed or timed out");
			for (ArkadinErrorEventListener listener : new ArrayList<ArkadinErrorEventListener>(eventListenerDictionary.values())) {
				try {
					listener.handleEvent(conference, participant, command, null);
				} catch (Exception ex) {
					ArkadinLogger.exception(conference.getReference(), ex, "ErrorHandler implementation failed");
				}
			}
		}
	}

	/** The value of a String getter the command may have, or null. */
	private static String attribute(Object command, String getter) {
		try {
			return (String) command.getClass().getMethod(getter).invoke(command);
		} catch (Exception e) {
			return null;
		}
	}

	public void setDone(String messageID) {
		synchronized (inProgress) {
			inProgress.remove(messageID);
			failed.remove(messageID);
		}
	}

	/** Completes the pending subscription of the conference with this reference. */
	public boolean setSubscribeConferenceDone(String conferenceReference) {
		synchronized (inProgress) {
			for (Map.Entry<String, CommandAndTime> e : inProgress.entrySet()) {
				Object command = e.getValue().getCommand();
				if (command instanceof ArkaSubscribeConference
						&& conferenceReference.equals(((ArkaSubscribeConference) command).getConfRef())) {
					setDone(e.getKey());
					return true;
				}
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	public <T> T getCommand(String messageID) {
		synchronized (inProgress) {
			CommandAndTime command = inProgress.get(messageID);
			return command == null ? null : (T) command.getCommand();
		}
	}

	/**
	 * Registers a command as in progress, unless an equivalent command of the same type (as the
	 * comparer decides) already is.
	 *
	 * @return false when an equivalent command is in progress.
	 */
	@SuppressWarnings("unchecked")
	public <T> boolean addCommand(String messageID, T inRequest, BambooCommandComparer<T> comparer) {
		synchronized (inProgress) {
			for (CommandAndTime pending : inProgress.values()) {
				Object command = pending.getCommand();
				if (command.getClass() == inRequest.getClass() && comparer.compare(inRequest, (T) command)) {
					return false;
				}
			}
			inProgress.put(messageID, new CommandAndTime(inRequest));
			return true;
		}
	}

	@Override
	public void run() {
		try {
			ArkadinLogger.verbose(null, "Starting Bamboo processing command thread");
			while (!Thread.currentThread().isInterrupted()) {
				queued.waitOne();
				CommandAndConfRef next;
				while (!Thread.currentThread().isInterrupted() && (next = poll()) != null) {
					send(next);
				}
			}
		} catch (InterruptedException e) {
			// stopped by dispose
		} finally {
			ArkadinLogger.verbose(null, "Bamboo processing command stopped.");
		}
	}

	private CommandAndConfRef poll() {
		synchronized (queue) {
			return queue.poll();
		}
	}

	/** Posts one command; a refusal or a transport failure marks it failed. */
	private void send(CommandAndConfRef item) {
		Object command = item.getCommand();
		String messageID = attribute(command, "getMessageId");
		try {
			if (commandContext == null) {
				commandContext = JAXBContext.newInstance(ArkaTrans.class);
				answerContext = JAXBContext.newInstance(ArkaRspOk.class, ArkaRspNok.class, ArkaRspError.class);
			}
			ArkaTrans trans = new ArkaTrans();
			trans.setMessageId(messageID);
			trans.getArkaSubscribeConferenceOrArkaRspSubscribeConferenceOrArkaMute().add(command);
			StringWriter xml = new StringWriter();
			commandContext.createMarshaller().marshal(trans, xml);
			ArkadinLogger.verbose(item.getConferenceReference(), "=>Bamboo : " + xml);

			PostMethod post = new PostMethod(bambooURL);
			post.setRequestEntity(new StringRequestEntity(xml.toString(), "text/xml", "UTF-8"));
			int status;
			String response;
			try {
				status = new HttpClient().executeMethod(post);
				response = post.getResponseBodyAsString();
			} finally {
				post.releaseConnection();
			}
			Object answer = status == 200 ? answerContext.createUnmarshaller().unmarshal(new StringReader(response)) : null;
			if (answer instanceof ArkaRspOk) {
				return;
			}
			String errorCode = answer instanceof ArkaRspNok ? ((ArkaRspNok) answer).getErrorCode()
					: answer instanceof ArkaRspError ? ((ArkaRspError) answer).getErrorCode() : "HTTP " + status;
			ArkadinLogger.error(item.getConferenceReference(), "Bamboo refused " + messageID + ": " + errorCode);
		} catch (Exception ex) {
			ArkadinLogger.exception(item.getConferenceReference(), ex, "Unable to send command " + messageID + " to Bamboo");
		}
		synchronized (inProgress) {
			if (inProgress.containsKey(messageID)) {
				failed.add(messageID);
			}
		}
	}

	/** The acknowledgment of a keep-alive Bamboo sent for a conference. */
	public ArkaRspKeepAlive getRspKeepAlive(String conferenceId) {
		ArkaRspKeepAlive rsp = new ArkaRspKeepAlive();
		rsp.setMessageId(getUniqueMessageID());
		rsp.setConfId(conferenceId);
		rsp.setResponseURL(responseURL);
		return rsp;
	}
}
