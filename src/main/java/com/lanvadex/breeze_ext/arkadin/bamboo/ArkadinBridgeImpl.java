/*
 * Keeps a single bridge object between callers and a Bamboo conferencing server, turning
 * conference and participant operations into ArkaAPISchema request objects. Each operation
 * registers its request with the command processing thread, which reports through addCommand
 * whether a matching command is already in progress. The request is then sent, or closed with
 * setDone when the shared conference list shows there is nothing to do. Notifications pushed by
 * Bamboo go through enqueueRequestFromBamboo to the event processing thread, which shares that
 * conference list. init must run before start, and start before any operation. While running, a
 * clean-up thread polls every second; on prolonged silence it marks the bridge disconnected and
 * starts a reconnect thread that resubscribes the previous conferences, and dispose unregisters
 * handlers, unsubscribes and stops every thread.
 */
package com.lanvadex.breeze_ext.arkadin.bamboo;

import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaCallout;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaDrop;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaDropAll;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaEnableTalkIndicator;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaHoldOff;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaHoldOn;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaMute;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaMuteAll;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaStartRecordingConference;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaStopRecordingConference;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaSubscribeConference;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaToMainConference;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaToSubConference;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaUnMute;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaUnMuteAll;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaUnSubscribeConference;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.PhoneNum;
import com.lanvadex.breeze_ext.arkadin.bamboo.bean.ArkadinConference;
import com.lanvadex.breeze_ext.arkadin.bamboo.bean.ArkadinParticipant;
import com.lanvadex.breeze_ext.arkadin.bamboo.collection.ArkadinConferenceList;
import com.lanvadex.breeze_ext.arkadin.bamboo.constant.ArkadinParticipantType;
import com.lanvadex.breeze_ext.arkadin.bamboo.constant.BambooErrorCode;
import com.lanvadex.breeze_ext.arkadin.bamboo.constant.ConferenceRecordingState;
import com.lanvadex.breeze_ext.arkadin.bamboo.exception.BambooException;
import com.lanvadex.breeze_ext.arkadin.bamboo.listener.ArkadinBridgeEventListener;
import com.lanvadex.breeze_ext.arkadin.bamboo.listener.ArkadinConferenceEventListener;
import com.lanvadex.breeze_ext.arkadin.bamboo.listener.ArkadinErrorEventListener;
import com.lanvadex.breeze_ext.arkadin.bamboo.listener.ArkadinParticipantEventListener;
import com.lanvadex.breeze_ext.arkadin.logging.ArkadinLogger;
import com.lanvadex.breeze_ext.arkadin.utils.UrlParameters;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.w3c.dom.Node;

/**
 * Singleton. Bridge between Bamboo and the arkadin component.
 */
public final class ArkadinBridgeImpl implements ArkadinBridge {

	/**
	 * Disconnect delay in milliseconds, set by init and read by checkIfBambooIsUp; for example
	 * 30000 makes the error message say 30 seconds, because it divides by 1000.
	 */
	private int bambooTimeout;
	/**
	 * Boxed flag set to true by start and by a successful reconnect, and set to false by
	 * checkIfBambooIsUp; it stays null until one of these or setConnected runs.
	 */
	private Boolean connected;
	/**
	 * Becomes true only in init; dispose does not reset it.
	 */
	private boolean initialized;
	
	public Boolean isConnected() {
		return connected;
	}

	public void setConnected(Boolean value) {
		connected = value;
	}

	public boolean isInitialized() {
		return initialized;
	}	
	
	/**
	 * Returns the same list object that the event thread updates and that every command method
	 * consults, not a snapshot.
	 */
	public ArkadinConferenceList getConferences() {
		return conferences;
	}

	/**
	 * List of conferences, thread safe, one lock for all action.
	 */
	private ArkadinConferenceList conferences = new ArkadinConferenceList();

	/**
	 * Processes notifications coming from Bamboo via push mechanism when a
	 * conference is changing.
	 */
	private BambooEventProcessingThread bambooEvents;
	/**
	 * Processes Bamboo commands asynchronously.
	 */
	private BambooCommandProcessingThreadImpl bambooCommands;

	/**
	 * Non-null from start until dispose; tryToReconnect_run treats it turning null as its signal
	 * to stop retrying.
	 */
	private Thread cleanUpThread;
	
	/**
	 * Created eagerly when the class loads, so getInstance never returns null and the private
	 * constructor runs only once.
	 */
	private static final ArkadinBridge ARKADIN_BRIDGE = new ArkadinBridgeImpl();
	
	
	//private to prevent object instantiation
	private ArkadinBridgeImpl(){ }

	// Get the only object available
	public static ArkadinBridge getInstance(){
		return ARKADIN_BRIDGE;
	}
	
	/**
	 * Enqueue event call from bamboo during call back
	 * @param message Notification from bamboo
	 */
	public void enqueueRequestFromBamboo(Node message) {
		// Notifications that arrive before init, or after dispose has cleared the event thread,
		// are dropped without error.
		if (bambooEvents != null)
			bambooEvents.enqueue(message);
	}
	
	/**
	 * Initialize the component
	 * @param bambooURL The URL of the Bamboo server
	 * @param applicationID The application ID associated with this Bamboo server
	 * @param adaptorResponseURL The URL where Bamboo sends its responses and notifications
	 * @param disconnectTimeout Delay in milliseconds without notification before Bamboo is considered down
	 */
	public void init(String bambooURL, String applicationID,
			String adaptorResponseURL, int disconnectTimeout) {
		// Only stores settings and builds the two worker threads; they do not run until start is
		// called.
		bambooTimeout = disconnectTimeout;
		ArkadinLogger.verbose(null, "Bamboo Timeout: " + bambooTimeout);
		bambooCommands = new BambooCommandProcessingThreadImpl(applicationID,
				adaptorResponseURL, bambooURL);
		// The event thread gets the same conference list and command thread this bridge uses, so
		// both threads see the same conference state.
		bambooEvents = new BambooEventProcessingThread(conferences, bambooCommands);

		initialized = true;
	}

	/**
	 * Shutdown order matters here. Handlers are removed first so no listener fires during
	 * teardown, and queued work is discarded. The reconnect and clean-up threads are stopped so
	 * they cannot resubscribe. Conferences are unsubscribed in two passes around a wait. The event
	 * and command threads are stopped last because the unsubscribe commands still need them.
	 */
	public void dispose()
	{
		// Copy the owners: removeAllHandlers modifies the map
		for(String owner : new ArrayList<String>(connectionStatusHandlers.keySet()))
			removeAllHandlers(owner);
		
		// Discards queued notifications and commands so stale work is not processed while the
		// bridge shuts down.
		bambooEvents.clearEvents();
		bambooCommands.clearCommands();
		

		// The reconnect thread is stopped before the clean-up thread. interrupt wakes its sleeps,
		// its InterruptedException ends tryToReconnect_run, and join waits until it has exited.
		if (tryToReconnect_thread != null){
			ArkadinLogger.verbose(null, "Stopping thread that reconnects to Bamboo...");
			try{
				tryToReconnect_thread.interrupt();
				tryToReconnect_thread.join();				
			}catch (InterruptedException e) { 
			}catch(Exception ex){				
			}
			
			tryToReconnect_thread = null;

		}
		
		// Interrupting ends the sleep in cleanUp, and join ensures no further clean-up tick or
		// reconnect attempt starts after this point.
		if (cleanUpThread != null) {
			ArkadinLogger.verbose(null, "Stopping clean up thread...");
			try {
				cleanUpThread.interrupt();
				cleanUpThread.join();
			} catch (InterruptedException e) {
			}
			cleanUpThread = null;
		}

		// Unsubscribe conference for which we have not been unsubscribed
		for (ArkadinConference conference : conferences) {
			try {
				unsubscribeConference(conference);
			} catch (Exception ex) {
				ArkadinLogger.exception(conference.getReference(), ex,
						"Unable to unsubscribe from " + conference);
			}
		}
		// Waits at most 10000 ms in 100 ms steps, so up to 100 checks for the conference list to
		// become empty. The sleep comes before the check, so at least 100 ms always pass, and
		// interrupts are ignored so the wait runs to completion.
		int timeout = 10000; //wait for 10 seconds
		while(timeout > 0)
		{
			timeout -= 100;
			try{
				Thread.sleep(100);
			}catch (InterruptedException e) { }
			if (conferences.size() == 0)
				break; 
		}

		// Second pass for conferences still listed after the wait. If an earlier unsubscribe for
		// the same conference id is still registered, its comparer makes addCommand report it as
		// in progress, so it is not sent twice.
		for (ArkadinConference conference : conferences) {
			try {
				unsubscribeConference(conference);
			} catch (Exception ex) {
				ArkadinLogger.exception(conference.getReference(), ex,
						"Unable to unsubscribe from " + conference);
			}
		}

		// Stopped only after both unsubscribe passes, because those commands and their
		// notifications go through this thread and the command thread.
		if (bambooEvents != null){
			ArkadinLogger.verbose(null, "Stopping Bamboo processing event thread...");
			try{
				bambooEvents.interrupt();
				bambooEvents.join();				
			}catch (InterruptedException e) { 
			}
			bambooEvents = null;
		}

		if (bambooCommands != null){
			ArkadinLogger.verbose(null, "Stopping Bamboo processing command thread...");
			try{
				bambooCommands.interrupt();
				bambooCommands.join();				
			}catch (InterruptedException e) { 
			}
			bambooCommands = null;
		}
	}
	
	/**
	 * Requires init first, because both worker threads are created there. A second call fails
	 * because a Java Thread can only be started once.
	 */
	public void start() {
		
		bambooEvents.setName("Thread :: bambooEvents");
		bambooEvents.start();
		
		bambooCommands.setName("Thread :: bambooCommands");
		bambooCommands.start();
		
		cleanUpThread = new Thread(){
			public void run(){
				cleanUp();
			}
		};
		cleanUpThread.setName("Thread :: cleanUpThread");
		cleanUpThread.start();
		
		// The bridge counts as connected at once; silence from Bamboo is detected later by
		// checkIfBambooIsUp on the clean-up thread.
		connected = true;
	}

	/**
	 * Runs on the clean-up thread. About once a second it expires stale arriving conferences, then
	 * expires in-progress commands while passing the error handlers so they can be notified, then
	 * checks whether Bamboo is still sending. An interrupt during the sleep ends the loop quietly.
	 * Any other exception is logged and also ends the loop.
	 */
	private void cleanUp(){
		

		try {
			ArkadinLogger.verbose(null, "Starting clean up thread");
			while(!Thread.currentThread().isInterrupted()) {
				Thread.sleep(1000);
				bambooEvents.cleanUpConferenceArriving();

				bambooCommands.cleanUpCommandInProgress(conferences, bambooEvents.getErrorHandlers()); 
				checkIfBambooIsUp();
			}

		} catch (InterruptedException e) {
		} catch (Exception exception) {
			ArkadinLogger.exception(null, exception,
					"Unhandled exception in periodic clean up");
		}finally{
			ArkadinLogger.verbose(null, "Clean up stopped.");
		}
	}

	/**
	 * Computes the cutoff as now minus bambooTimeout. With a 30000 ms timeout at 12:00:30, tooOld
	 * is 12:00:00, and a last notification at 11:59:50 counts as down. The check only applies
	 * while connected and with at least one conference, since with no subscriptions Bamboo has
	 * nothing to notify.
	 */
	private void checkIfBambooIsUp() {
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setTime(new Date());
		calendar.add(Calendar.MILLISECOND, -bambooTimeout);
		Date tooOld = calendar.getTime();

		if (isConnected() && conferences.size() > 0
				&& tooOld.after(bambooEvents.getLastBambooNotification())) {
			ArkadinLogger.error(null,
					"Bamboo did not respond after " + (bambooTimeout/1000) + " seconds. Try to reconnect to Bamboo");
			// Setting the flag to false first makes later clean-up ticks skip this check while
			// reconnecting, and lets the handlers raised next read the new state through
			// isConnected.
			setConnected(false);
			raiseConnectionStatusHandler();
			
			// Returns at once; the retry work happens on a separate thread so the clean-up loop
			// keeps running.
			tryToReconnect();
		}
	}

	/**
	 * Only one reconnect thread exists at a time. In this class it is called only from
	 * checkIfBambooIsUp on the clean-up thread, and the thread clears the field itself in its
	 * finally block when it ends.
	 */
	private void tryToReconnect() {
		if (tryToReconnect_thread != null)
			return;
		tryToReconnect_thread = new Thread(){
			public void run(){
				try{
					ArkadinLogger.verbose(null, "Starting thread that reconnects to Bamboo");
					tryToReconnect_run();
				} catch(InterruptedException e){					
				} catch(Exception ex){
					ArkadinLogger.exception(null, ex, "Unhandled exception while trying to reconnect to Bamboo");
				} finally{
					// Clearing the field on every exit path, including after a success, lets a
					// later outage start a new reconnect thread.
					tryToReconnect_thread = null;
					ArkadinLogger.verbose(null, "Thread that reconnects to Bamboo stopped.");
				}
			}
		};
		tryToReconnect_thread.setName("Thread :: tryToReconnect_thread");
		tryToReconnect_thread.start();
	}

	private Thread tryToReconnect_thread = null;



	/** Try to resubscribe after Bamboo restored its service => was interrupted
	 * 
	 */
	private void tryToReconnect_run() throws InterruptedException {

		// Maps conference reference to moderator PIN, because each entry is replayed as
		// subscribeConference(reference, PIN). It is filled only on the first attempt by
		// tryToReconnect_setOldIds(true) and reused by every later attempt.
		HashMap<String, String> confRegistered = new HashMap<String, String>();
		int nbTry = 0;

		// Keeps retrying until dispose sets cleanUpThread to null. Each failed or empty attempt is
		// followed by a 10 s sleep at the bottom of the loop.
		while (cleanUpThread != null) {
			try {
				nbTry++;
				ArkadinLogger.info(null, "Trying to reconnect to Bamboo (" + nbTry + ")");
				// Drops commands and notifications left from before the outage so they cannot
				// interfere with the new subscriptions.
				bambooCommands.clearCommands();
				bambooEvents.clearEvents();

				if (nbTry == 1){
					confRegistered = bambooEvents.tryToReconnect_setOldIds(true);
				}

				ArkadinLogger.verbose(null, "Trying to subscribe again");
				// subscribeConference marks a subscription done without sending it when the
				// reference is already in the conference list, so conferences that survived the
				// outage are not subscribed twice.
				for (Map.Entry<String, String> kvp : confRegistered.entrySet()) {
					subscribeConference(kvp.getKey(), kvp.getValue());
				}
				// Wait for events for conference until one event seen
				ArkadinLogger.info(null, "Waiting for conferences data");
				// The waiting window is 5000 ms and restarts whenever the list size changes. After
				// the last change, timeout goes 4000, 3000, 2000, 1000, 0 and then breaks at
				// -1000, so the wait lasts about six more seconds. It ends earlier when every
				// registered conference is present or when dispose runs.
				final int WAITINGTIME_REGISTER = 5000;
				int timeout = WAITINGTIME_REGISTER;
				int oldCount = 0;
				while ((cleanUpThread != null) && (conferences.size() != confRegistered.size()) ) {
					timeout -= 1000;
					Thread.sleep(1000);

					if (timeout < 0) 
						break; 
					else{
						if (oldCount != conferences.size()){
							oldCount = conferences.size();
							timeout = WAITINGTIME_REGISTER;
						}
					}
				}

				// dispose may have run during the wait; returning here avoids marking the bridge
				// connected after shutdown.
				if (cleanUpThread == null){
					return;
				}
				
				// Treated as down only when conferences were expected and none arrived. With
				// nothing registered the attempt counts as a success, and so does a partial
				// restore.
				Boolean isBambooDown = (conferences.size() == 0 && confRegistered.size() > 0);
				

				if (isBambooDown){
					ArkadinLogger.error(null, "No conference data returned by bamboo");
					

				}else{
					if (conferences.size()  == confRegistered.size()){
					// All conferences data received => OK
						ArkadinLogger.info(null, "Restoring data succeeded");
	
					} else {
						// Copies the references while holding the list's lock, then builds the
						// message outside it. With A, B and C registered and only A and C listed,
						// the warning names B.
						ArrayList<String> confRefs = new ArrayList<String>();
						synchronized(conferences){
						for (ArkadinConference conference : conferences)
							confRefs.add(conference.getReference());
						}
						
						StringBuffer confNotRegistered = new StringBuffer();
						for(Map.Entry<String, String> kvp : confRegistered.entrySet()){
							if (!confRefs.contains(kvp.getKey())){
								if (confNotRegistered.length() > 0)
									confNotRegistered.append(", ");
								confNotRegistered.append(kvp.getKey());
							}
						}
						
						ArkadinLogger.warning(null, "Restoring data partially succeeded. Some conferences were not subscribed anymore:" + confNotRegistered.toString());
					}
				}
			
				// On success, the last-notification time is reset so the next clean-up tick does
				// not at once report Bamboo down again. The bridge is then marked connected and
				// the handlers are notified before the thread ends.
				if (!isBambooDown){
					confRegistered = bambooEvents.tryToReconnect_setOldIds(false);
					bambooEvents.setLastBambooNotification();
					connected = true;
					raiseConnectionStatusHandler();
					return;
				}
			} catch (InterruptedException e) {
				throw e;
			} catch (Exception ex) {
				ArkadinLogger.exception(null, ex, "TryToReconnect failed: ");
			}

			Thread.sleep(10000);
		}

	}

	/**
	 * @see com.lanvadex.breeze_ext.arkadin.bamboo.ArkadinBridge#authenticate(java.lang.String,
	 *      java.lang.String, java.lang.String)
	 */
	@Override
	public String authenticate(String authenticateURL, String conferenceReference, String moderatorPinCode) throws BambooException {
		// "0" is the failure sentinel. It stays "0" unless the server answers HTTP 200, and a 200
		// response whose body is "0" is also rejected as invalid credentials.
		String participantPinCode = "0";
		try {
			ArkadinLogger.info(conferenceReference, "Authenticate(" + conferenceReference + ", ****)");

			GetMethod method = new GetMethod(authenticateURL);
			// The login, conference reference and moderator PIN are passed in a single crypted P
			// parameter. Line breaks are stripped so the query value stays on one line.
			method.setQueryString("P=" + (UrlParameters.toCryptedString(new String[] {"WebLogin", conferenceReference, "MPIN", moderatorPinCode})).replace("\n", "").replace("\r", ""));
			ArkadinLogger.verbose(conferenceReference, "=>? : GET: " + method.getURI().getURI());

			HttpClient httpClient = new HttpClient();

			int status = httpClient.executeMethod(method);

			String response = method.getResponseBodyAsString();
			// A successful body is masked in the log because it is the participant PIN; error
			// bodies are logged as they are.
			ArkadinLogger.verbose(conferenceReference, "<=? : status= " + status + ", response=" + (status == 200 ? "****" : response));
			if (status == 200 ) {
				participantPinCode = response; 
			}
		} catch (Exception ex) {
			// Network, HTTP or encoding failures all become Internal_Error, carrying the original
			// exception.
			throw new BambooException(BambooErrorCode.Internal_Error, ex);
		}
		// This check sits outside the try so Authentication_Error reaches the caller directly, not
		// wrapped as Internal_Error.
		if (participantPinCode.equals("0"))
			throw new BambooException(BambooErrorCode.Authentication_Error, "Invalid credentials");
		return participantPinCode;
	}

	/**
	 * @see com.lanvadex.breeze_ext.arkadin.bamboo.ArkadinBridge#subscribeConference(java.lang.String,
	 *      java.lang.String)
	 */
	@Override
	public void subscribeConference(String conferenceReference, String moderatorPIN)
			throws BambooException {
		// Create request
		ArkaSubscribeConference subscribeConferenceRequest = new ArkaSubscribeConference();
		// Message id and response URL come from the command thread, which uses them to match
		// Bamboo's asynchronous answer to this request.
		subscribeConferenceRequest.setAppId(bambooCommands.getAppID());
		subscribeConferenceRequest.setConfRef(conferenceReference);
		subscribeConferenceRequest.setModPin(moderatorPIN);
		subscribeConferenceRequest.setEnableNtf("2");
		subscribeConferenceRequest.setMessageId(bambooCommands
				.getUniqueMessageID());
		subscribeConferenceRequest.setResponseURL(bambooCommands
				.getResponseURL());

		try {
			// The comparer treats two subscriptions as the same command when their conference
			// references are equal. A second subscribe for a reference while one is pending is
			// therefore only logged.
			boolean notInProgress = bambooCommands.addCommand(subscribeConferenceRequest.getMessageId(), subscribeConferenceRequest, new BambooCommandComparer<ArkaSubscribeConference>() {
				@Override
				public boolean compare(	ArkaSubscribeConference reference, ArkaSubscribeConference command)
				{
					return reference.getConfRef().equals(command.getConfRef());
				}
			});


			ArkadinLogger.info(conferenceReference, "SubscribeConference(" + conferenceReference + ", ****)"
					+ (notInProgress ? "" : ": subscription already in progress"));

			// If the conference is already in the list, the registered command is closed with
			// setDone and nothing is sent. Otherwise execute hands it to the command thread.
			if (notInProgress){
				ArkadinConference conference = conferences.get(conferenceReference);
				if (conference != null){
					bambooCommands.setDone(subscribeConferenceRequest.getMessageId());
				} else{
					bambooCommands.execute(conferenceReference, subscribeConferenceRequest);
				}
			}
		} catch (Exception ex) {
			// Any failure during registration or execution is reported as Internal_Error.
			throw new BambooException(BambooErrorCode.Internal_Error, ex);
		}
	}


	public void startRecording(ArkadinConference conference, String file) throws BambooException {
		String conferenceReference = conference.getReference();
		// Create request
		ArkaStartRecordingConference startRecordingConference = new ArkaStartRecordingConference();
		// Commands after subscription address Bamboo by the conference id, while the conferences
		// list is looked up by reference.
		startRecordingConference.setConfId(conference.getId());

		startRecordingConference.setMessageId(bambooCommands.getUniqueMessageID());
		startRecordingConference.setResponseURL(bambooCommands
				.getResponseURL());

		try {
			// Duplicate detection for recording is by conference id only, so a start request while
			// another start is registered for that conference is not sent.
			boolean notInProgress = bambooCommands.addCommand(startRecordingConference.getMessageId(), startRecordingConference, new BambooCommandComparer<ArkaStartRecordingConference>() {
				@Override
				public boolean compare(	ArkaStartRecordingConference reference, ArkaStartRecordingConference command
						)
				{
					return reference.getConfId().equals(command.getConfId());
				}
			});
			ArkadinLogger.info(conferenceReference, "startRecording(" + conferenceReference + ", " + file + ")"
					+ (notInProgress ? "" : ": startRecording already in progress"));
			if (notInProgress){
				ArkadinConference c = conferences.get(conferenceReference);
				// Every path that does not execute calls setDone on the message id so the entry
				// added by addCommand is closed. The BambooException thrown here is caught by the
				// catch below, so callers see Internal_Error with this Command_Send_Failure as its
				// cause.
				if (c == null){
					bambooCommands.setDone(startRecordingConference.getMessageId());
					throw new BambooException(BambooErrorCode.Command_Send_Failure,
							"Not subscribed to conference " + conferenceReference);
				}
				// Already recording, so nothing needs to be sent.
				if (ConferenceRecordingState.RECORDING.equals(c.getConferenceRecordingState())){
					// Already in recording state
					bambooCommands.setDone(startRecordingConference.getMessageId());
				}else {
					bambooCommands.execute(conferenceReference, startRecordingConference);
				}
			}
		} catch (Exception ex) {
			throw new BambooException(BambooErrorCode.Internal_Error, ex);
		}
	}

	public void stopRecording(ArkadinConference conference) throws BambooException {
		String conferenceReference = conference.getReference();
		// Create request
		ArkaStopRecordingConference stopRecordingConference = new ArkaStopRecordingConference();
		stopRecordingConference.setConfId(conference.getId());

		stopRecordingConference.setMessageId(bambooCommands.getUniqueMessageID());
		stopRecordingConference.setResponseURL(bambooCommands
				.getResponseURL());

		try {
			boolean notInProgress = bambooCommands.addCommand(stopRecordingConference.getMessageId(), stopRecordingConference, new BambooCommandComparer<ArkaStopRecordingConference>() {
				@Override
				public boolean compare(	ArkaStopRecordingConference reference, ArkaStopRecordingConference command )
				{
					return reference.getConfId().equals(command.getConfId());
				}
			});
			ArkadinLogger.info(conferenceReference, "stopRecording(" + conferenceReference + ")"
					+ (notInProgress ? "" : ": stopRecording already in progress"));
			if (notInProgress){
				ArkadinConference c = conferences.get(conferenceReference);
				if (c == null){
					bambooCommands.setDone(stopRecordingConference.getMessageId());
					throw new BambooException(BambooErrorCode.Command_Send_Failure,
							"Not subscribed to conference " + conferenceReference);
				}
				// Any state other than RECORDING counts as not recording, so the stop is only
				// closed and not sent.
				if (!ConferenceRecordingState.RECORDING.equals(c.getConferenceRecordingState())){
					// Already in NOTRECORDING state
					bambooCommands.setDone(stopRecordingConference.getMessageId());
				}else {
					bambooCommands.execute(conferenceReference, stopRecordingConference);
				}
			}
		} catch (Exception ex) {
			throw new BambooException(BambooErrorCode.Internal_Error, ex);
		}
	}


	/**
	 * Unlike the other commands, a conference missing from the list is not an error here; the
	 * command is just closed. This lets dispose call it repeatedly.
	 */
	public void unsubscribeConference(ArkadinConference conference) throws BambooException {
		String conferenceReference = conference.getReference();

		ArkaUnSubscribeConference unSubscribeConferenceRequest = new ArkaUnSubscribeConference();
		// Bamboo needs this ID and not the conferenceID
		unSubscribeConferenceRequest.setConfId(conference.getId());

		unSubscribeConferenceRequest.setMessageId(bambooCommands.getUniqueMessageID());
		unSubscribeConferenceRequest.setResponseURL(bambooCommands.getResponseURL());

		try {
			boolean notInProgress = bambooCommands.addCommand(unSubscribeConferenceRequest.getMessageId(), unSubscribeConferenceRequest, new BambooCommandComparer<ArkaUnSubscribeConference>() {
				@Override
				public boolean compare(	ArkaUnSubscribeConference reference, ArkaUnSubscribeConference command )
				{
					// Matches pending unsubscriptions by conference id, which is what makes the
					// second pass in dispose avoid duplicates.
					return command.getConfId().equals(reference.getConfId());
				}
			});
			ArkadinLogger.info(conferenceReference, "UnsubscribeConference(" + conference + ")"
					+ (notInProgress ? "" : ": unsubscription already in progress"));

			if (notInProgress){
				ArkadinConference c = conferences.get(conferenceReference);
				if (c == null){
					// Not subscribed => Bamboo return an error, we don't need to sending this command
					bambooCommands.setDone(unSubscribeConferenceRequest.getMessageId());
				}else {
					bambooCommands.execute(conferenceReference, unSubscribeConferenceRequest);
				}
			}
		} catch (Exception ex) {
			throw new BambooException(BambooErrorCode.Internal_Error, ex);
		}
	}

	public void dropAll(ArkadinConference conference) throws BambooException {
		String conferenceReference = conference.getReference();
		ArkaDropAll dropAll = new ArkaDropAll();
		// Bamboo needs this ID and not the conferenceID
		dropAll.setConfId(conference.getId());
		dropAll.setMessageId(bambooCommands.getUniqueMessageID());
		dropAll.setResponseURL(bambooCommands.getResponseURL());

		try {
			boolean notInProgress = bambooCommands.addCommand(dropAll.getMessageId(), dropAll, new BambooCommandComparer<ArkaDropAll>() {
				@Override
				public boolean compare(	ArkaDropAll reference, ArkaDropAll command )
				{
					return command.getConfId().equals(reference.getConfId());
				}
			});
			ArkadinLogger.info(conferenceReference, "dropAll(" + conference + ")"
					+ (notInProgress ? "" : ": dropAll already in progress"));

			if (notInProgress){
				ArkadinConference c = conferences.get(conferenceReference);
				if (c == null){
					bambooCommands.setDone(dropAll.getMessageId());
					throw new BambooException(BambooErrorCode.Command_Send_Failure,
							"Not subscribed to conference " + conferenceReference);
				}
				// No participants means nothing to drop, so the command is closed without being
				// sent.
				if (c.getParticipants().size() == 0){
					// Nobody in
					bambooCommands.setDone(dropAll.getMessageId());
				}else {
					bambooCommands.execute(conferenceReference, dropAll);
				}
			}
		} catch (Exception ex) {
			throw new BambooException(BambooErrorCode.Internal_Error, ex);
		}
	}

	public void dial(ArkadinConference conference, String phoneNumber, String name, ArkadinParticipantType type, UUID callOutID) throws BambooException {
		String conferenceReference = conference.getReference();

		ArkaCallout callOutRequest = new ArkaCallout();
		// Bamboo needs this ID and not the conferenceID
		callOutRequest.setConfId(conference.getId());

		callOutRequest.setMessageId(bambooCommands.getUniqueMessageID());
		callOutRequest.setResponseURL(bambooCommands.getResponseURL());


		// The caller's callout id travels with the request so that later notifications can be tied
		// back to this dial.
		callOutRequest.setCalloutId(callOutID.toString());
		callOutRequest.setParticipantType(type.toString());
		callOutRequest.setParticipantName(name);

		PhoneNum phoneNum = new PhoneNum();
		// Bamboo expects the number as a list of named JAXB elements. Only LocalNumber carries the
		// whole number, and the other parts are sent as empty strings.
		List<JAXBElement<String>> phoneInfo = phoneNum.getCountryCodeOrAreaCodeOrLocalNumber();

		phoneInfo.add(new JAXBElement<String>(new QName("", "LocalNumber"), String.class, null, phoneNumber));
		phoneInfo.add(new JAXBElement<String>(new QName("", "Extension"), String.class, null, ""));
		phoneInfo.add(new JAXBElement<String>(new QName("", "AreaCode"), String.class, null, ""));
		phoneInfo.add(new JAXBElement<String>(new QName("", "CountryCode"), String.class, null, ""));

		callOutRequest.setPhoneNum(phoneNum);

		try {
			// This comparer never reports a match, so every dial is sent, even several to the same
			// number.
			boolean notInProgress = bambooCommands.addCommand(callOutRequest.getMessageId(), callOutRequest, new BambooCommandComparer<ArkaCallout>() {
				@Override
				public boolean compare(	ArkaCallout reference, ArkaCallout command )
				{
					return false;
				}
			});

			ArkadinLogger.info(conferenceReference, "Dial(" + conference + ", " + phoneNumber + ", " + name + ", " + type + ", " + callOutID + ")"
					+ (notInProgress ? "" : ": call already in progress"));

			if (notInProgress){
				ArkadinConference c = conferences.get(conferenceReference);
				if (c == null){
					bambooCommands.setDone(callOutRequest.getMessageId());
					throw new BambooException(BambooErrorCode.Command_Send_Failure,
							"Not subscribed to conference " + conferenceReference);
				}				
				bambooCommands.execute(conferenceReference, callOutRequest);
			}
		} catch (Exception ex) {
			throw new BambooException(BambooErrorCode.Internal_Error, ex);
		}
	}

	public void drop(ArkadinConference conference, ArkadinParticipant participant) throws BambooException { 
		String conferenceReference = conference.getReference();
		ArkaDrop arkaDrop = new ArkaDrop();
		// Bamboo needs this ID and not the conferenceID
		arkaDrop.setConfId(conference.getId());
		arkaDrop.setMessageId(bambooCommands.getUniqueMessageID());
		arkaDrop.setResponseURL(bambooCommands.getResponseURL());
		// Participants are identified to Bamboo by their Bamboo id. The comparer below keys on
		// conference id plus user id, so different participants can be handled at the same time.
		arkaDrop.setUserId(participant.getBambooId());

		try {
			boolean notInProgress = bambooCommands.addCommand(arkaDrop.getMessageId(), arkaDrop, new BambooCommandComparer<ArkaDrop>() {
				@Override
				public boolean compare(	ArkaDrop reference, ArkaDrop command )
				{
					return reference.getConfId().equals(command.getConfId()) 
							&&
							reference.getUserId().equals(command.getUserId());
				}
			});
			ArkadinLogger.info(conferenceReference, "drop(" + conference + ", " + participant + ")"
					+ (notInProgress ? "" : ": drop already in progress"));

			if (notInProgress){
				ArkadinConference c = conferences.get(conferenceReference);
				if (c == null){
					bambooCommands.setDone(arkaDrop.getMessageId());
					throw new BambooException(BambooErrorCode.Command_Send_Failure,
							"Not subscribed to conference " + conferenceReference);
				}
				// Looks the participant up in the live conference state rather than trusting the
				// caller's object, so a participant who has already left produces
				// Command_Send_Failure.
				ArkadinParticipant p = c.getParticipants().get(participant);
				if (p == null){
					// Participant not in conference
					bambooCommands.setDone(arkaDrop.getMessageId());
					throw new BambooException(BambooErrorCode.Command_Send_Failure,
							"Participant " + participant + " not found in conference " + conferenceReference);
				}				
				bambooCommands.execute(conferenceReference, arkaDrop);
			}
		} catch (Exception ex) {
			throw new BambooException(BambooErrorCode.Internal_Error, ex);
		}
	}

	public void mute(ArkadinConference conference, ArkadinParticipant participant) throws BambooException { 
		String conferenceReference = conference.getReference();
		ArkaMute arkaMute = new ArkaMute();
		// Bamboo needs this ID and not the conferenceID
		arkaMute.setConfId(conference.getId());
		arkaMute.setMessageId(bambooCommands.getUniqueMessageID());
		arkaMute.setResponseURL(bambooCommands.getResponseURL());
		arkaMute.setUserId(participant.getBambooId());

		try {
			boolean notInProgress = bambooCommands.addCommand(arkaMute.getMessageId(), arkaMute, new BambooCommandComparer<ArkaMute>() {
				@Override
				public boolean compare(	ArkaMute reference, ArkaMute command )
				{
					return reference.getConfId().equals(command.getConfId()) 
							&&
							reference.getUserId().equals(command.getUserId());
				}
			});
			ArkadinLogger.info(conferenceReference, "mute(" + conference + ", " + participant + ")"
					+ (notInProgress ? "" : ": mute already in progress"));

			if (notInProgress){
				ArkadinConference c = conferences.get(conferenceReference);
				if (c == null){
					bambooCommands.setDone(arkaMute.getMessageId());
					throw new BambooException(BambooErrorCode.Command_Send_Failure,
							"Not subscribed to conference " + conferenceReference);
				}
				ArkadinParticipant p = c.getParticipants().get(participant);
				if (p == null){
					// Participant not in conference
					bambooCommands.setDone(arkaMute.getMessageId());
					throw new BambooException(BambooErrorCode.Command_Send_Failure,
							"Participant " + participant + " not found in conference " + conferenceReference);
				}
				// Already muted according to the latest notifications, so the command is closed
				// without being sent.
				if (p.isMuted()){
					// Participant is already muted
					bambooCommands.setDone(arkaMute.getMessageId());
				}
				else{
					bambooCommands.execute(conferenceReference, arkaMute);
				}
			}
		} catch (Exception ex) {
			throw new BambooException(BambooErrorCode.Internal_Error, ex);
		}
	}

	public void muteAll(ArkadinConference conference) throws BambooException { 
		String conferenceReference = conference.getReference();
		ArkaMuteAll arkaMute = new ArkaMuteAll();
		// Bamboo needs this ID and not the conferenceID
		arkaMute.setConfId(conference.getId());
		arkaMute.setMessageId(bambooCommands.getUniqueMessageID());
		arkaMute.setResponseURL(bambooCommands.getResponseURL());

		try {
			boolean notInProgress = bambooCommands.addCommand(arkaMute.getMessageId(), arkaMute, new BambooCommandComparer<ArkaMuteAll>() {
				@Override
				public boolean compare(	ArkaMuteAll reference, ArkaMuteAll command )
				{
					return reference.getConfId().equals(command.getConfId());
				}
			});
			ArkadinLogger.info(conferenceReference, "muteAll(" + conference + ")"
					+ (notInProgress ? "" : ": mute already in progress"));

			if (notInProgress){
				ArkadinConference c = conferences.get(conferenceReference);
				if (c == null){
					bambooCommands.setDone(arkaMute.getMessageId());
					throw new BambooException(BambooErrorCode.Command_Send_Failure,
							"Not subscribed to conference " + conferenceReference);
				}				
				// No per-participant state is checked for muteAll, so it is always sent when the
				// conference is subscribed.
				bambooCommands.execute(conferenceReference, arkaMute);
			}
		} catch (Exception ex) {
			throw new BambooException(BambooErrorCode.Internal_Error, ex);
		}
	}

	public void unMute(ArkadinConference conference, ArkadinParticipant participant) throws BambooException { 
		String conferenceReference = conference.getReference();
		ArkaUnMute arkaUnMute = new ArkaUnMute();
		// Bamboo needs this ID and not the conferenceID
		arkaUnMute.setConfId(conference.getId());
		arkaUnMute.setMessageId(bambooCommands.getUniqueMessageID());
		arkaUnMute.setResponseURL(bambooCommands.getResponseURL());
		arkaUnMute.setUserId(participant.getBambooId());

		try {
			boolean notInProgress = bambooCommands.addCommand(arkaUnMute.getMessageId(), arkaUnMute, new BambooCommandComparer<ArkaUnMute>() {
				@Override
				public boolean compare(	ArkaUnMute reference, ArkaUnMute command )
				{
					return reference.getConfId().equals(command.getConfId()) 
							&&
							reference.getUserId().equals(command.getUserId());
				}
			});
			ArkadinLogger.info(conferenceReference, "unMute(" + conference + ", " + participant + ")"
					+ (notInProgress ? "" : ": unmute already in progress"));

			if (notInProgress){
				ArkadinConference c = conferences.get(conferenceReference);
				if (c == null){
					bambooCommands.setDone(arkaUnMute.getMessageId());
					throw new BambooException(BambooErrorCode.Command_Send_Failure,
							"Not subscribed to conference " + conferenceReference);
				}
				ArkadinParticipant p = c.getParticipants().get(participant);
				if (p == null){
					// Participant not in conference
					bambooCommands.setDone(arkaUnMute.getMessageId());
					throw new BambooException(BambooErrorCode.Command_Send_Failure,
							"Participant " + participant + " not found in conference " + conferenceReference);
				}
				// Not muted, so there is nothing to undo.
				if (!p.isMuted()){
					// Participant is already unmuted
					bambooCommands.setDone(arkaUnMute.getMessageId());
				}
				else{
					bambooCommands.execute(conferenceReference, arkaUnMute);
				}
			}
		} catch (Exception ex) {
			throw new BambooException(BambooErrorCode.Internal_Error, ex);
		}
	}

	public void unMuteAll(ArkadinConference conference) throws BambooException { 
		String conferenceReference = conference.getReference();
		ArkaUnMuteAll arkaMute = new ArkaUnMuteAll();
		// Bamboo needs this ID and not the conferenceID
		arkaMute.setConfId(conference.getId());
		arkaMute.setMessageId(bambooCommands.getUniqueMessageID());
		arkaMute.setResponseURL(bambooCommands.getResponseURL());

		try {
			boolean notInProgress = bambooCommands.addCommand(arkaMute.getMessageId(), arkaMute, new BambooCommandComparer<ArkaUnMuteAll>() {
				@Override
				public boolean compare(	ArkaUnMuteAll reference, ArkaUnMuteAll command )
				{
					return reference.getConfId().equals(command.getConfId());
				}
			});
			ArkadinLogger.info(conferenceReference, "unMuteAll(" + conference + ")"
					+ (notInProgress ? "" : ": mute already in progress"));

			if (notInProgress){
				ArkadinConference c = conferences.get(conferenceReference);
				if (c == null){
					bambooCommands.setDone(arkaMute.getMessageId());
					throw new BambooException(BambooErrorCode.Command_Send_Failure,
							"Not subscribed to conference " + conferenceReference);
				}				
				// Like muteAll, this is sent whenever the conference is subscribed, without
				// checking participants.
				bambooCommands.execute(conferenceReference, arkaMute);
			}
		} catch (Exception ex) {
			throw new BambooException(BambooErrorCode.Internal_Error, ex);
		}
	}

	public void holdOn(ArkadinConference conference, ArkadinParticipant participant) throws BambooException { 
		String conferenceReference = conference.getReference();
		ArkaHoldOn arkaHoldOn = new ArkaHoldOn();
		// Bamboo needs this ID and not the conferenceID
		arkaHoldOn.setConfId(conference.getId());
		arkaHoldOn.setMessageId(bambooCommands.getUniqueMessageID());
		arkaHoldOn.setResponseURL(bambooCommands.getResponseURL());
		arkaHoldOn.setUserId(participant.getBambooId());

		try {
			boolean notInProgress = bambooCommands.addCommand(arkaHoldOn.getMessageId(), arkaHoldOn, new BambooCommandComparer<ArkaHoldOn>() {
				@Override
				public boolean compare(	ArkaHoldOn reference, ArkaHoldOn command )
				{
					return reference.getConfId().equals(command.getConfId()) 
							&&
							reference.getUserId().equals(command.getUserId());
				}
			});
			ArkadinLogger.info(conferenceReference, "holdOn(" + conference + ", " + participant + ")"
					+ (notInProgress ? "" : ": holdOn already in progress"));

			if (notInProgress){
				ArkadinConference c = conferences.get(conferenceReference);
				if (c == null){
					bambooCommands.setDone(arkaHoldOn.getMessageId());
					throw new BambooException(BambooErrorCode.Command_Send_Failure,
							"Not subscribed to conference " + conferenceReference);
				}
				ArkadinParticipant p = c.getParticipants().get(participant);
				if (p == null){
					// Participant not in conference
					bambooCommands.setDone(arkaHoldOn.getMessageId());
					throw new BambooException(BambooErrorCode.Command_Send_Failure,
							"Participant " + participant + " not found in conference " + conferenceReference);
				}
				// Already on hold, so nothing is sent.
				if (p.isHeld()){
					// Participant is already putted on hold
					bambooCommands.setDone(arkaHoldOn.getMessageId());
				}
				else{
					bambooCommands.execute(conferenceReference, arkaHoldOn);
				}
			}
		} catch (Exception ex) {
			throw new BambooException(BambooErrorCode.Internal_Error, ex);
		}
	}

	public void holdOff(ArkadinConference conference, ArkadinParticipant participant) throws BambooException { 
		String conferenceReference = conference.getReference();
		ArkaHoldOff arkaHoldOff = new ArkaHoldOff();
		// Bamboo needs this ID and not the conferenceID
		arkaHoldOff.setConfId(conference.getId());
		arkaHoldOff.setMessageId(bambooCommands.getUniqueMessageID());
		arkaHoldOff.setResponseURL(bambooCommands.getResponseURL());
		arkaHoldOff.setUserId(participant.getBambooId());

		try {
			boolean notInProgress = bambooCommands.addCommand(arkaHoldOff.getMessageId(), arkaHoldOff, new BambooCommandComparer<ArkaHoldOff>() {
				@Override
				public boolean compare(	ArkaHoldOff reference, ArkaHoldOff command )
				{
					return reference.getConfId().equals(command.getConfId()) 
							&&
							reference.getUserId().equals(command.getUserId());
				}
			});
			ArkadinLogger.info(conferenceReference, "holdOff(" + conference + ", " + participant + ")"
					+ (notInProgress ? "" : ": holdOff already in progress"));

			if (notInProgress){
				ArkadinConference c = conferences.get(conferenceReference);
				if (c == null){
					bambooCommands.setDone(arkaHoldOff.getMessageId());
					throw new BambooException(BambooErrorCode.Command_Send_Failure,
							"Not subscribed to conference " + conferenceReference);
				}
				ArkadinParticipant p = c.getParticipants().get(participant);
				if (p == null){
					// Participant not in conference
					bambooCommands.setDone(arkaHoldOff.getMessageId());
					throw new BambooException(BambooErrorCode.Command_Send_Failure,
							"Participant " + participant + " not found in conference " + conferenceReference);
				}
				// Not on hold, so nothing is sent.
				if (!p.isHeld()){
					// Participant is already holdOffed
					bambooCommands.setDone(arkaHoldOff.getMessageId());
				}
				else{
					bambooCommands.execute(conferenceReference, arkaHoldOff);
				}
			}
		} catch (Exception ex) {
			throw new BambooException(BambooErrorCode.Internal_Error, ex);
		}
	}

	public void moveToSubConference(ArkadinConference conference, ArkadinParticipant participant, String subConferenceId) throws BambooException { 
		String conferenceReference = conference.getReference();
		ArkaToSubConference arkaToSubConference = new ArkaToSubConference();
		// Bamboo needs this ID and not the conferenceID
		arkaToSubConference.setConfId(conference.getId());
		// The sub-conference identifier given by the caller is sent as the index, and the skip
		// check below compares against the same string.
		arkaToSubConference.setSubConferenceIndex(subConferenceId);
		arkaToSubConference.setMessageId(bambooCommands.getUniqueMessageID());
		arkaToSubConference.setResponseURL(bambooCommands.getResponseURL());
		arkaToSubConference.setUserId(participant.getBambooId());

		try {
			boolean notInProgress = bambooCommands.addCommand(arkaToSubConference.getMessageId(), arkaToSubConference, new BambooCommandComparer<ArkaToSubConference>() {
				@Override
				public boolean compare(	ArkaToSubConference reference, ArkaToSubConference command )
				{
					return reference.getConfId().equals(command.getConfId()) 
							&&
							reference.getUserId().equals(command.getUserId());
				}
			});
			ArkadinLogger.info(conferenceReference, "moveToSubConference(" + conference + ", " + participant + "," + subConferenceId + ")"
					+ (notInProgress ? "" : ": moveToSubConference already in progress"));

			if (notInProgress){
				ArkadinConference c = conferences.get(conferenceReference);
				if (c == null){
					bambooCommands.setDone(arkaToSubConference.getMessageId());
					throw new BambooException(BambooErrorCode.Command_Send_Failure,
							"Not subscribed to conference " + conferenceReference);
				}
				ArkadinParticipant p = c.getParticipants().get(participant);
				if (p == null){
					// Participant not in conference
					bambooCommands.setDone(arkaToSubConference.getMessageId());
					throw new BambooException(BambooErrorCode.Command_Send_Failure,
							"Participant " + participant + " not found in conference " + conferenceReference);
				}
				// The command is skipped only when the participant is already in this same
				// sub-conference; a participant in a different sub-conference is moved.
				if (p.isInSubConference() && p.getSubconferenceId().equals(subConferenceId)){
					// Participant is already in the sub conference
					bambooCommands.setDone(arkaToSubConference.getMessageId());
				}
				else{
					bambooCommands.execute(conferenceReference, arkaToSubConference);
				}
			}
		} catch (Exception ex) {
			throw new BambooException(BambooErrorCode.Internal_Error, ex);
		}
	}

	public void moveToMainConference(ArkadinConference conference, ArkadinParticipant participant) throws BambooException { 
		String conferenceReference = conference.getReference();
		ArkaToMainConference arkaToMainConference = new ArkaToMainConference();
		// Bamboo needs this ID and not the conferenceID
		arkaToMainConference.setConfId(conference.getId());
		arkaToMainConference.setMessageId(bambooCommands.getUniqueMessageID());
		arkaToMainConference.setResponseURL(bambooCommands.getResponseURL());
		arkaToMainConference.setUserId(participant.getBambooId());

		try {
			boolean notInProgress = bambooCommands.addCommand(arkaToMainConference.getMessageId(), arkaToMainConference, new BambooCommandComparer<ArkaToMainConference>() {
				@Override
				public boolean compare(	ArkaToMainConference reference, ArkaToMainConference command )
				{
					return reference.getConfId().equals(command.getConfId()) 
							&&
							reference.getUserId().equals(command.getUserId());
				}
			});
			ArkadinLogger.info(conferenceReference, "moveToMainConference(" + conference + ", " + participant + ")"
					+ (notInProgress ? "" : ": moveToMainConference already in progress"));

			if (notInProgress){
				ArkadinConference c = conferences.get(conferenceReference);
				if (c == null){
					bambooCommands.setDone(arkaToMainConference.getMessageId());
					throw new BambooException(BambooErrorCode.Command_Send_Failure,
							"Not subscribed to conference " + conferenceReference);
				}
				ArkadinParticipant p = c.getParticipants().get(participant);
				if (p == null){
					// Participant not in conference
					bambooCommands.setDone(arkaToMainConference.getMessageId());
					throw new BambooException(BambooErrorCode.Command_Send_Failure,
							"Participant " + participant + " not found in conference " + conferenceReference);
				}
				// A participant who is not in any sub-conference is already in the main one.
				if (!p.isInSubConference()){
					// Participant is already in the main conference
					bambooCommands.setDone(arkaToMainConference.getMessageId());
				}
				else{
					bambooCommands.execute(conferenceReference, arkaToMainConference);
				}
			}
		} catch (Exception ex) {
			throw new BambooException(BambooErrorCode.Internal_Error, ex);
		}
	}

	public void activateTalkIndicator(ArkadinConference conference) throws BambooException { 
		String conferenceReference = conference.getReference();
		ArkaEnableTalkIndicator arkaEnableTalkIndicator = new ArkaEnableTalkIndicator();
		// Bamboo needs this ID and not the conferenceID
		arkaEnableTalkIndicator.setConfId(conference.getId());
		arkaEnableTalkIndicator.setMessageId(bambooCommands.getUniqueMessageID());
		arkaEnableTalkIndicator.setResponseURL(bambooCommands.getResponseURL());
		// The value passed to Bamboo is fixed; this bridge only turns the talk indicator on.
		// Duplicates are detected by conference id.
		arkaEnableTalkIndicator.setValue("1");

		try {
			boolean notInProgress = bambooCommands.addCommand(arkaEnableTalkIndicator.getMessageId(), arkaEnableTalkIndicator, new BambooCommandComparer<ArkaEnableTalkIndicator>() {
				@Override
				public boolean compare(	ArkaEnableTalkIndicator reference, ArkaEnableTalkIndicator command )
				{
					return reference.getConfId().equals(command.getConfId());
				}
			});
			ArkadinLogger.info(conferenceReference, "activateTalkIndicator(" + conference + ")"
					+ (notInProgress ? "" : ": activateTalkIndicator already in progress"));

			if (notInProgress){
				ArkadinConference c = conferences.get(conferenceReference);
				if (c == null){
					bambooCommands.setDone(arkaEnableTalkIndicator.getMessageId());
					throw new BambooException(BambooErrorCode.Command_Send_Failure,
							"Not subscribed to conference " + conferenceReference);
				}				
				bambooCommands.execute(conferenceReference, arkaEnableTalkIndicator);
			}
		} catch (Exception ex) {
			throw new BambooException(BambooErrorCode.Internal_Error, ex);
		}
	}

	/**
	 * One connection-status handler per owner; adding again for the same owner replaces the
	 * earlier one. A concurrent map lets raiseConnectionStatusHandler iterate while owners are
	 * added or removed.
	 */
	private Map<String, ArkadinBridgeEventListener> connectionStatusHandlers = new ConcurrentHashMap<String, ArkadinBridgeEventListener>();
	public void addConnectionStatusHandler(String owner, ArkadinBridgeEventListener connectionStatusHandler) {		
		connectionStatusHandlers.put(owner, connectionStatusHandler);
	}
	/**
	 * Handlers receive no arguments and read the state through isConnected. Each call is isolated
	 * so one failing handler does not stop the rest.
	 */
	private void raiseConnectionStatusHandler() {
		for(ArkadinBridgeEventListener connectionStatusHandler: connectionStatusHandlers.values())
			try{
				connectionStatusHandler.handleEvent();
			} catch(Exception ex) {
				ArkadinLogger.exception(null, ex, "connectionStatusHandler implementation failed");
			}
	}
	/**
	 * The remaining add methods delegate to the event thread, so they require init to have run
	 * first.
	 */
	public void addErrorHandler(String owner, ArkadinErrorEventListener errorHandler) {
		bambooEvents.addErrorHandler(owner, errorHandler);
	}
	public void addConferenceRegistered(String owner, ArkadinConferenceEventListener conferenceRegistered) {		
		bambooEvents.addConferenceRegistered(owner, conferenceRegistered);
	}
	public void addConferenceUnregistered(String owner, ArkadinConferenceEventListener conferenceUnregistered) {
		bambooEvents.addConferenceUnregistered(owner, conferenceUnregistered);
	}
	public void addConferenceClosed(String owner, ArkadinConferenceEventListener conferenceClosed) {
		bambooEvents.addConferenceClosed(owner, conferenceClosed);
	}
	public void addConferenceArrived(String owner, ArkadinConferenceEventListener conferenceArrived) {		
		bambooEvents.addConferenceArrived(owner, conferenceArrived);
	}
	public void addParticipantArrival(String owner, ArkadinParticipantEventListener participantArrival) {		
		bambooEvents.addParticipantArrival(owner, participantArrival);
	}
	public void addParticipantLeft(String owner, ArkadinParticipantEventListener participantLeft) {
		bambooEvents.addParticipantLeft(owner, participantLeft);
	}
	public void addParticipantUpdatedEventListener(String owner, ArkadinParticipantEventListener participantUpdatedEventListener) {
		bambooEvents.addParticipantUpdatedEventListener(owner, participantUpdatedEventListener);
	}
	public void addArkadinConferenceChangedEventListener(String owner, ArkadinConferenceEventListener arkadinConferenceChangedEventListener) {
		bambooEvents.addArkadinConferenceChangedEventListener(owner, arkadinConferenceChangedEventListener);
	}
	public void addParticipantDTMFUpdatedEventListener(String owner, ArkadinParticipantEventListener participantDTMFUpdatedEventListener) {
		bambooEvents.addParticipantDTMFUpdatedEventListener(owner, participantDTMFUpdatedEventListener);
	}

	/**
	 * Removes the owner's event handlers and its connection-status handler. It returns true once
	 * no connection-status handlers remain; owners that registered only event handlers are not
	 * counted.
	 */
	public Boolean removeAllHandlers(String owner)
	{
		bambooEvents.removeAllHandlers(owner);
		connectionStatusHandlers.remove(owner);
		return connectionStatusHandlers.size() == 0;
	}
}
