/*
 * Receives XML messages from the conferencing server as DOM nodes, queues them, and on its own
 * thread turns each one into a typed object that updates the shared conference list. enqueue
 * appends a node and signals an event that run waits on; run drains the queue in arrival order,
 * serialises each node back to text, stamps the time and dispatches by node name, through
 * reflection, to a public processXxx(String) method. Notification handlers change conference and
 * participant state and raise listener events. Response handlers find the matching request in
 * BambooCommandProcessingThread by message id, mark it done and pass failures to error listeners.
 * Listeners are held per owner key in concurrent maps, and each raise method calls all of them,
 * logging any listener exception and carrying on.
 */
package com.lanvadex.breeze_ext.arkadin.bamboo;

import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaCallout;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaDrop;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaDropAll;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaEnableTalkIndicator;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaHoldOff;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaHoldOn;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaKeepAlive;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaMute;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaMuteAll;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaNotifyConferenceArrival;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaNotifyConferenceChange;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaNotifyConferenceClose;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaNotifyMFDigits;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaNotifyTalkInd;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaNotifyUserChange;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaNotifyUserEnter;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaNotifyUserLeave;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaRspCallout;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaRspDrop;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaRspDropAll;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaRspEnableTalkIndicator;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaRspHoldOff;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaRspHoldOn;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaRspKeepAlive;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaRspMute;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaRspMuteAll;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaRspStartRecordingConference;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaRspStopRecordingConference;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaRspSubscribeConference;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaRspToMainConference;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaRspToSubConference;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaRspUnMute;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaRspUnMuteAll;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaRspUnSubscribeConference;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaStartRecordingConference;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaStopRecordingConference;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaSubscribeConference;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaToMainConference;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaToSubConference;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaUnMute;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaUnMuteAll;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaUnSubscribeConference;
import com.lanvadex.breeze_ext.arkadin.bamboo.bean.ArkadinConference;
import com.lanvadex.breeze_ext.arkadin.bamboo.bean.ArkadinParticipant;
import com.lanvadex.breeze_ext.arkadin.bamboo.bean.ConferenceAndTimeAndParticipantCount;
import com.lanvadex.breeze_ext.arkadin.bamboo.collection.ArkadinConferenceList;
import com.lanvadex.breeze_ext.arkadin.bamboo.constant.BambooErrorCode;
import com.lanvadex.breeze_ext.arkadin.bamboo.constant.ConferenceRecordingState;
import com.lanvadex.breeze_ext.arkadin.bamboo.constant.ConferenceState;
import com.lanvadex.breeze_ext.arkadin.bamboo.constant.TalkIndicatorUserStatusCode;
import com.lanvadex.breeze_ext.arkadin.bamboo.constant.UserState;
import com.lanvadex.breeze_ext.arkadin.bamboo.listener.ArkadinConferenceEventListener;
import com.lanvadex.breeze_ext.arkadin.bamboo.listener.ArkadinErrorEventListener;
import com.lanvadex.breeze_ext.arkadin.bamboo.listener.ArkadinParticipantEventListener;
import com.lanvadex.breeze_ext.arkadin.logging.ArkadinLogger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**
 * Runs as a dedicated thread. Callers start it, feed it with enqueue and stop it by interrupting
 * it, which run treats as a normal exit.
 */
public class BambooEventProcessingThread extends Thread {

	/**
	 * Conference list shared with other code; tryToReconnect_setOldIds locks on this same object
	 * while it iterates over it and clears it.
	 */
	private ArkadinConferenceList conferences;
	/**
	 * Holds the pending requests that responses are matched against through getCommand(messageId),
	 * and receives acknowledgements and completion marks through execute, setDone and
	 * setSubscribeConferenceDone.
	 */
	private BambooCommandProcessingThread bambooCommands;
	
	/**
	 * Time of the last message taken from the queue. It is set in the constructor, so it starts at
	 * creation time instead of null.
	 */
	private Date lastBambooNotification;
	/**
	 * Returns the stored Date object itself, which run replaces with a new instance before each
	 * message.
	 */
	public Date getLastBambooNotification()
	{
		return lastBambooNotification;
	}

	/**
	 * Stamps the current time; called by the constructor and by run before each dispatch, not by
	 * the individual handlers.
	 */
	public void setLastBambooNotification()
	{
		lastBambooNotification = new Date();
	}
	
	/**
	 * Stores the given list and command thread references; the thread is not started here.
	 */
	public BambooEventProcessingThread(ArkadinConferenceList conferences, BambooCommandProcessingThread bambooCommands)
	{
		this.conferences = conferences;
		this.bambooCommands = bambooCommands;
		
		setLastBambooNotification();
	}
	
	/**
	 * Builds a JAXB context from the runtime class of the sample instance and unmarshals the text
	 * into it; the sample only supplies the class and its own field values are never used. Any
	 * exception inside the try, such as malformed XML, is logged and null is returned, which is
	 * why every handler checks the result for null before using it.
	 */
	public static <T> T xmlStringToArkaResponse (T type, String toConvert)
	{
		T result = null;
		try
		{
	        InputStream xmlStream = new ByteArrayInputStream(toConvert.getBytes());
	        Unmarshaller unmarshaller = JAXBContext.newInstance(type.getClass()).createUnmarshaller();
	        result = (T) unmarshaller.unmarshal(xmlStream);
		}
		catch(Exception ex)
		{
			ArkadinLogger.exception(null, ex, "An exception has occured in xmlStringToArkaResponse(T, String)");
		}
		return result;
	}
	
	/**
	 * FIFO of received nodes waiting to be processed. enqueue, clearEvents and run all guard it by
	 * synchronizing on the list itself.
	 */
	private ArrayList<Node> responseMessageQueue = new ArrayList<Node>();
	/**
	 * Conferences whose subscribe response announced attendees that have not all been reported
	 * yet, keyed by conference id. Each entry counts down as user-enter notifications arrive, and
	 * is moved into conferences when the count reaches zero or when cleanUpConferenceArriving
	 * finds it too old. Guarded by synchronizing on the map.
	 */
	private Map<String, ConferenceAndTimeAndParticipantCount> conferencesArriving = new HashMap<String, ConferenceAndTimeAndParticipantCount>();
	/**
	 * Participant ids from before a reconnect, keyed by conference reference, an underscore and
	 * the server's user id, so that a participant announced again keeps its earlier id.
	 */
	private Map<String,String> tryToReconnect_oldIds = new HashMap<String, String>();
	/**
	 * Same mapping for participants that were hidden; a match here also restores the hidden flag
	 * on the new participant.
	 */
	private Map<String,String> tryToReconnect_hidedOldIds = new HashMap<String, String>();	
	
	/**
	 * Signalled by enqueue after each add; run blocks on it between batches.
	 */
	private AutoResetEvent bambooProcessingEvent_Sync = new AutoResetEvent();
	
    /**
     * Serialises the node and its subtree with an identity Transformer and drops the XML
     * declaration, so the result is plain markup that can be passed to JAXB and written to logs. A
     * serialisation failure is thrown to run.
     */
    public String convertNodeToHtml(Node node) throws TransformerException
    {
    	Transformer t = TransformerFactory.newInstance().newTransformer();
    	t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    	StringWriter sw = new StringWriter();
    	t.transform(new DOMSource(node), new StreamResult (sw));
    	return sw.toString();
    }
	
    /**
     * May be called from any thread. The lock covers only the add, and the signal is raised after
     * the lock is released.
     */
    public void enqueue(Node event)
    {
    	synchronized(responseMessageQueue)
    	{
    		responseMessageQueue.add(event);
    	}
    	bambooProcessingEvent_Sync.set();
    }
    
    /**
     * Drops queued messages that were not processed yet and any conferences still waiting for
     * participants, without raising events for them. The two locks are taken one after the other
     * and never nested.
     */
    public void clearEvents()
    {
    	synchronized(responseMessageQueue)
    	{
    		responseMessageQueue.clear();
    	}
    	synchronized (conferencesArriving)
    	{
    		conferencesArriving.clear();
    	}
    }
	
    /**
     * Prepares for re-subscription. Both old-id maps are always cleared; only when
     * clearConferences is true are the ids of every current visible and hidden participant stored
     * in them, each conference reference collected with its PIN, and the list emptied. Returns the
     * reference-to-PIN map, which is empty when clearConferences is false. The flag is a Boolean,
     * so passing null fails on unboxing.
     */
    public HashMap<String,String> tryToReconnect_setOldIds(Boolean clearConferences)
    {
    	HashMap<String,String> confRegistered = new HashMap<String, String>();
    	// Old mappings are discarded even when clearConferences is false, so later user-enter
    	// notifications then find nothing to restore.
    	tryToReconnect_oldIds.clear();
    	tryToReconnect_hidedOldIds.clear();
    	if(clearConferences)
    	{
	    	synchronized (conferences)
	    	{
				for(ArkadinConference conference : conferences)
				{
					String confRef = conference.getReference();
					// The first conference seen for a reference wins; a later one with the same
					// reference does not overwrite its PIN.
					if(!confRegistered.containsKey(confRef))
					{
						confRegistered.put(confRef, conference.getPINCode());
					}
					for(ArkadinParticipant participant : conference.getParticipants())
					{
						// Key example: reference "R1" and server user id "42" give "R1_42", mapped
						// to the participant's own id.
						tryToReconnect_oldIds.put(confRef + "_" + participant.getBambooId(), participant.getId());
					}
					for(ArkadinParticipant participant : conference.getHiddenParticipants())
					{
						tryToReconnect_hidedOldIds.put(confRef + "_" + participant.getBambooId(), participant.getId());
					}
				}
				// No unregistered or closed event is raised for the conferences removed here.
				conferences.clear();
	    	}
    	}
    	return confRegistered;
    }
    
    /**
     * Moves pending conferences into the list when they have no participants left to wait for or
     * their entry date is more than 10 seconds old, one per pass of the loop, until a pass finds
     * none. Each one moved is added, announced to conference-registered listeners and has its
     * subscribe command marked done, the same steps as when the last expected participant arrives.
     * run does not call this method.
     */
    public void cleanUpConferenceArriving()
    {
    	try
    	{
	    	boolean isMatch = true;
	    	// Age limit in seconds. If now is time t, tooOld is t minus 10 s, so an entry dated t
	    	// minus 11 s is taken and one dated t minus 9 s is kept.
	    	int timeout = 10;
	    	// The scan restarts after each removal because the map is changed during iteration;
	    	// breaking right after remove keeps the HashMap iterator from being used after the
	    	// change.
	    	while(isMatch)
	    	{    		
	    		Calendar calendar = GregorianCalendar.getInstance(); 
	    		calendar.setTime(new Date());
	    		calendar.add(Calendar.SECOND, -timeout);
	    		// tooOld is recomputed on every pass, so a long cleanup keeps comparing against
	    		// the current time.
	    		Date tooOld = calendar.getTime();
	    		
	    		ConferenceAndTimeAndParticipantCount ctp = null;
	    		synchronized(conferencesArriving)
	    		{
	    			for(Map.Entry<String, ConferenceAndTimeAndParticipantCount> kvp : conferencesArriving.entrySet())
	    			{
	    				// A count of zero or below also qualifies, which covers an entry whose
	    				// count already reached zero but was not removed.
	    				if(kvp.getValue().getNbParticipants() <= 0 || kvp.getValue().getDate().before(tooOld))
	    				{
	    					conferencesArriving.remove(kvp.getKey());
	    					ctp = kvp.getValue();
	    					break;
	    				}
	    			}
	    		}
	    		// No match in a full pass means nothing else is due, which ends the loop.
	    		if(ctp == null)
	    		{
	    			isMatch = false;
	    		}
	    		else
	    		{
	    			// Promotion happens outside the lock on conferencesArriving, so listener calls
	    			// below do not hold it.
	    			ArkadinConference conference = ctp.getConference();
	    			// A positive count here means the age limit was reached; the conference is
	    			// still registered with the participants received so far, and only the log
	    			// level differs.
	    			if(ctp.getNbParticipants() > 0)
	    				 ArkadinLogger.error(conference.getReference(), "Bamboo did not sent all participants for the conference" + conference + " after " + timeout + " seconds");	    				
	    			else
	    				ArkadinLogger.verbose(conference.getReference(), "Bamboo sent all participants for this conference. Conference arrival can be raised");
	    			conferences.addOrUpdate(conference);
	    			ArkadinLogger.info(conference.getReference(), "CONFERENCE_REGISTERED(" + conference + ")");
	                raiseConferenceRegistered(conference);
	                // Completes the subscribe command by conference reference, whereas the
	                // zero-attendee branch of processArkaRspSubscribeConference completes it by
	                // message id.
	                bambooCommands.setSubscribeConferenceDone(conference.getReference());
	    		}
	    	}
    	}
    	catch(Exception ex)
    	{
    		// Any failure stops the whole cleanup; entries not yet handled wait for the next call.
    		ArkadinLogger.exception(null, ex, "Unable to clean conference arriving");
    	}
    }
    
	/**
	 * The outer loop blocks until signalled, then the inner loop drains the queue one message at a
	 * time, taking the lock only to pop the head so enqueue is not held up while a message is
	 * handled. After each drain it sleeps 500 ms before waiting again. Interruption is checked
	 * before each message and ends the thread quietly when it arrives as an InterruptedException;
	 * any other exception that reaches this level ends the loop after logging.
	 */
	@Override
	public void run()
	{
		try
		{
            ArkadinLogger.verbose(null, "Starting Bamboo processing event thread");
            while (!Thread.currentThread().isInterrupted()) {
                bambooProcessingEvent_Sync.waitOne();
                while (!Thread.currentThread().isInterrupted()) {
                    Node message = null;
                    synchronized (responseMessageQueue) {
                        if (responseMessageQueue.size() > 0) {
                            // Taking index 0 keeps arrival order; each removal shifts the
                            // remaining elements down.
                            message = responseMessageQueue.get(0);
                            responseMessageQueue.remove(0);
                        }
                    }
                    // An empty queue ends the batch and returns to the outer loop.
                    if (message == null)
                        break;
                    // process event
                    String messageType = message.getNodeName();
                    // A TransformerException here is not caught by process and ends the run loop.
                    String messageXML = convertNodeToHtml(message);
                    // Stamped before dispatch, so the time is updated even when the handler fails.
                    setLastBambooNotification();
                    process(messageType, messageXML);
                }
                // Pause between batches; messages enqueued meanwhile stay queued until the next
                // wait or drain.
                Thread.sleep(500);
            }
		}
        catch (InterruptedException e) {
            // Bypass exception logging when interrupt by thread
        }
		catch(Exception exception)
		{
            ArkadinLogger.exception(null, exception, "Unhandled exception in bamboo event processing");
		}
		finally 
		{
			ArkadinLogger.verbose(null, "Bamboo processing event stopped.");
		}
	}
    
	
    /**
     * Builds the handler name by prefixing "process" and removing every underscore, so a node
     * named "Arka_RspMute" maps to processArkaRspMute, then looks it up with getMethod. getMethod
     * finds only public methods, so every handler must be public and take a single String. An
     * exception thrown inside a handler arrives wrapped in InvocationTargetException and is only
     * logged, so the loop carries on with the next message; an unknown type is logged as a warning
     * and skipped.
     */
    private void process(String messageType, String messageXML)
    {
    	String methodName = "process" + messageType.replaceAll("_", "");
        try {
            getClass().getMethod(methodName, String.class).invoke(this, messageXML);
		} catch (IllegalArgumentException e) {
            ArkadinLogger.exception(null, e, "IllegalArgumentException");
		} catch (SecurityException e) {
            ArkadinLogger.exception(null, e, "SecurityException");
		} catch (IllegalAccessException e) {
            ArkadinLogger.exception(null, e, "IllegalAccessException");
		} catch (InvocationTargetException e) {
            ArkadinLogger.exception(null, e, "InvocationTargetException");
		} catch (NoSuchMethodException e) {
			ArkadinLogger.warning(null, methodName + "(String messageXML) not " + "implemented. Ignored message from Bamboo: " + messageType + "(" + messageXML + ")");
		}
    }
	
	
	/**
	 * Replies only for a conference that is in the list; for an unknown id it only logs. The reply
	 * object comes from getRspKeepAlive for that id and is sent with execute under the conference
	 * reference.
	 */
	public void processArkaKeepAlive(String messageXML) {
		ArkaKeepAlive keepAlive = xmlStringToArkaResponse(new ArkaKeepAlive(), messageXML);
		if (keepAlive == null) {
			ArkadinLogger.error(null, "Unable to deserialise message from Bamboo: " + messageXML);
		} else {
			ArkadinConference conference = conferences.getById(keepAlive.getConfId());
			ArkadinLogger.verbose(conference == null ? null : conference.getReference(), "<=Bamboo : " + messageXML);
			if (conference != null) {
				ArkaRspKeepAlive rspKeepAlive = bambooCommands.getRspKeepAlive(keepAlive.getConfId());
				ArkadinLogger.verbose(conference.getReference(), "Still monitor the conference " + conference.toString() + ". Send acknowledgment to Bamboo");
				bambooCommands.execute(conference.getReference(), rspKeepAlive);
			}
		}
	}
	
	/**
	 * Adds a participant either to a registered conference or to one still waiting in
	 * conferencesArriving. The list is checked first, so the pending map is consulted only when
	 * the id is not registered. When neither knows the id, the message is only logged.
	 */
	public void processArkaNotifyUserEnter(String messageXML) {
		ArkaNotifyUserEnter notifyUserEnter = xmlStringToArkaResponse(new ArkaNotifyUserEnter(), messageXML);
		if (notifyUserEnter == null) {
			ArkadinLogger.error(null, "Unable to deserialise message from Bamboo: " + messageXML);
		} else {
			ArkadinConference conference = conferences.getById(notifyUserEnter.getConfId());
			ConferenceAndTimeAndParticipantCount conferenceArriving = null;
			if (conference == null) {				
				synchronized(this.conferencesArriving) {			
					if (this.conferencesArriving.containsKey(notifyUserEnter.getConfId())) {				
						conferenceArriving = this.conferencesArriving.get(notifyUserEnter.getConfId());
					}
				}
			}
			// The reference comes from the registered conference, else from the pending one, else
			// null, which only affects logging.
			String conferenceReference = conference == null ? 
				conferenceArriving == null ? null : conferenceArriving.getConference().getReference() : 
				conference.getReference();
			ArkadinLogger.verbose(conferenceReference, "<=Bamboo : " + messageXML);			
			if (conference != null || conferenceArriving != null) {
				// The mute and hold flags are true for any value other than "0", so "1" and "2"
				// both count as set.
				ArkadinParticipant newParticipant = new ArkadinParticipant(conferenceReference,
						notifyUserEnter.getCalloutId(),
						notifyUserEnter.getUserId(),
						notifyUserEnter.getUserName(),
						notifyUserEnter.getUserNumber(),
						!notifyUserEnter.getIsMuted().equals("0"),
						!notifyUserEnter.getIsHoldOn().equals("0"),
						notifyUserEnter.getConnectionDate(),
						notifyUserEnter.getSubConferenceIndex());
				// Restores the id from before a reconnect. The visible map is checked first; a
				// match in the hidden map also marks the participant hidden, so it goes to the
				// hidden list and raises no arrival event.
				if (tryToReconnect_oldIds.containsKey(conferenceReference + "_" + newParticipant.getBambooId())) {
					newParticipant.setId(tryToReconnect_oldIds.get(conferenceReference + "_" + newParticipant.getBambooId()));
				} else if (tryToReconnect_hidedOldIds.containsKey(conferenceReference + "_" + newParticipant.getBambooId())) {
					newParticipant.setId(tryToReconnect_hidedOldIds.get(conferenceReference + "_" + newParticipant.getBambooId()));
					newParticipant.setHidden(true);					
				}
				// Pending conference: the count drops by one for each participant, hidden or not.
				if (conferenceArriving != null) {
					if (!newParticipant.isHidden()) {			
						conferenceArriving.getConference().getParticipants().addOrUpdate(newParticipant);
					} else {
						conferenceArriving.getConference().getHiddenParticipants().addOrUpdate(newParticipant);
					}
					// Example: with 3 attendees announced, the third user-enter takes the count
					// from 1 to 0 and registers the conference. These initial participants raise
					// no participant-arrival events, only the single conference-registered event.
					conferenceArriving.setNbParticipants(conferenceArriving.getNbParticipants() - 1);
					if (conferenceArriving.getNbParticipants() <= 0) {
						conference = conferenceArriving.getConference();
						synchronized(this.conferencesArriving) {
							// Removed from pending by id before being added to the list, so the
							// entry is not promoted again by cleanUpConferenceArriving.
							this.conferencesArriving.remove(conference.getId());
						}
						conferences.addOrUpdate(conference);			
			            ArkadinLogger.info(conferenceReference, "CONFERENCE_REGISTERED(" + conference + ")");
			            raiseConferenceRegistered(conference);	
			            // Completes the subscribe command by reference, the same as the timeout
			            // path in cleanUpConferenceArriving.
			            bambooCommands.setSubscribeConferenceDone(conference.getReference());					
					}
				} else {
					// Registered conference: hidden participants are stored in their own list and
					// the info line is logged for both, but only visible ones raise an arrival
					// event.
					if (!newParticipant.isHidden()) {			
						conference.getParticipants().addOrUpdate(newParticipant);
					} else {
						conference.getHiddenParticipants().addOrUpdate(newParticipant);
					}
		            ArkadinLogger.info(conferenceReference, "PARTICIPANT_ARRIVAL(" + conference + ", " + newParticipant + ")");
		            if (!newParticipant.isHidden()) {		            	
		            	raiseParticipantArrival(conference, newParticipant);
		            }
				}
			}			
		}
	}
	
	/**
	 * Applies one state change to a visible participant of a registered conference. Mute and hold
	 * events are raised only when the flag actually changes, so a repeated notification is silent,
	 * while sub-conference moves always raise. Hidden participants are never found because the
	 * lookup searches getParticipants() only, and a state matching none of the branches is
	 * ignored.
	 */
	public void processArkaNotifyUserChange(String messageXML) {
		ArkaNotifyUserChange notifyUserChange = xmlStringToArkaResponse(new ArkaNotifyUserChange(), messageXML);
		if (notifyUserChange == null) {
			ArkadinLogger.error(null, "Unable to deserialise message from Bamboo: " + messageXML);
		} else {
			ArkadinConference conference = conferences.getById(notifyUserChange.getConfId());
			ArkadinLogger.verbose(conference == null ? null : conference.getReference(), "<=Bamboo : " + messageXML);
			if (conference != null) {
				ArkadinParticipant participant = conference.getParticipants().getByBambooId(notifyUserChange.getUserId());
				if (participant != null) {
					if (notifyUserChange.getState().equals(UserState.MUTED.getValue()) || notifyUserChange.getState().equals(UserState.UNMUTED.getValue())) {
						// The outer test already limits the state to MUTED or UNMUTED, so this
						// gives true for MUTED and false for UNMUTED.
						boolean newMuteStatus = notifyUserChange.getState().equals(UserState.MUTED.getValue());
						if (participant.isMuted() != newMuteStatus) {
							participant.setMuted(newMuteStatus);
				            ArkadinLogger.info(conference.getReference(), "PARTICIPANT_" + (newMuteStatus ? "" : "UN") + "MUTED(" + conference + ", " + participant + ")");
				            raiseParticipantUpdated(conference, participant, "ParticipantAudioMuted");
						}
					} else if (notifyUserChange.getState().equals(UserState.HOLD_ON.getValue()) || notifyUserChange.getState().equals(UserState.HOLD_OFF.getValue())) {
						// Likewise true for HOLD_ON and false for HOLD_OFF.
						boolean newHoldStatus = notifyUserChange.getState().equals(UserState.HOLD_ON.getValue());
						if (participant.isHeld() != newHoldStatus) {
							participant.setHeld(newHoldStatus);
				            ArkadinLogger.info(conference.getReference(), "PARTICIPANT_HOLD" + (newHoldStatus ? "ON" : "OFF") + "(" + conference + ", " + participant + ")");
				            raiseParticipantUpdated(conference, participant, "ParticipantHolded");
						}
					} else if (notifyUserChange.getState().equals(UserState.IN_SUB_CONFERENCE.getValue())) {					
						ArkadinLogger.info(conference.getReference(), "IN_SUB_CONFERENCE(" + conference + ", " + participant + ", " + notifyUserChange.getSubConferenceIndex() + ")");
						participant.setSubconferenceId(notifyUserChange.getSubConferenceIndex());
						raiseParticipantUpdated(conference, participant, "ParticipantMovedToSubConf");
					} else if (notifyUserChange.getState().equals(UserState.IN_MAIN_CONFERENCE.getValue())) {
						ArkadinLogger.info(conference.getReference(), "IN_MAIN_CONFERENCE(" + conference + ", " + participant + ")");
						// Returning to the main conference is stored as sub-conference id "0".
						participant.setSubconferenceId("0");
						raiseParticipantUpdated(conference, participant, "ParticipantMovedToMainConf");
					}
				}
			}
		}
	}
	
	/**
	 * Removes a visible participant and raises participant-left. A hidden participant is not
	 * looked up, so it stays in the hidden list and raises nothing.
	 */
	public void processArkaNotifyUserLeave(String messageXML) {
		ArkaNotifyUserLeave notifyUserLeave = xmlStringToArkaResponse(new ArkaNotifyUserLeave(), messageXML);
		if (notifyUserLeave == null) {
			ArkadinLogger.error(null, "Unable to deserialise message from Bamboo: " + messageXML);
		} else {
			ArkadinConference conference = conferences.getById(notifyUserLeave.getConfId());
			ArkadinLogger.verbose(conference == null ? null : conference.getReference(), "<=Bamboo : " + messageXML);
			if (conference != null) {
				ArkadinParticipant participant = conference.getParticipants().getByBambooId(notifyUserLeave.getUserId());
				if (participant != null) {
					conference.getParticipants().remove(participant);
		            ArkadinLogger.info(conference.getReference(), "PARTICIPANT_LEFT(" + conference + ", " + participant + ")");
	                raiseParticipantLeft(conference, participant);
				}
			}
		}
	}
	
	/**
	 * Refreshes the settings of an already registered conference and raises conference-arrived;
	 * this handler does not create conferences, so an unknown id is only logged. Locked and Q&A
	 * are true only for "1". A non-numeric sub-conference maximum throws before any event is
	 * raised, and process logs it.
	 */
	public void processArkaNotifyConferenceArrival(String messageXML) {
		ArkaNotifyConferenceArrival conferenceArrival = xmlStringToArkaResponse(new ArkaNotifyConferenceArrival(), messageXML);
		if (conferenceArrival == null) {
			ArkadinLogger.error(null, "Unable to deserialise message from Bamboo: " + messageXML);
		} else {
			ArkadinConference conference = conferences.getById(conferenceArrival.getConfId());
			ArkadinLogger.verbose(conference == null ? null : conference.getReference(), "<=Bamboo : " + messageXML);
			if (conference != null) {
				conference.setMaxSubConferences(Integer.parseInt(conferenceArrival.getMaxSubConferences()));
				conference.setConferenceRecordingState(ConferenceRecordingState.get(conferenceArrival.getRecordingState()));
				conference.setLocked("1".equalsIgnoreCase(conferenceArrival.getIsLocked()));
				conference.setQAndA("1".equalsIgnoreCase(conferenceArrival.getIsQandA()));
	            ArkadinLogger.info(conference.getReference(), "CONFERENCE_ARRIVAL(" + conference + ")");
	            raiseConferenceArrived(conference);	            
			}
		}
	}
	
	/**
	 * Only notifies listeners. The conference stays in the list and registered; removal happens in
	 * processArkaRspUnSubscribeConference.
	 */
	public void processArkaNotifyConferenceClose(String messageXML) {
		ArkaNotifyConferenceClose conferenceClose = xmlStringToArkaResponse(new ArkaNotifyConferenceClose(), messageXML);
		if (conferenceClose == null) {
			ArkadinLogger.error(null, "Unable to deserialise message from Bamboo: " + messageXML);
		} else {
			ArkadinConference conference = conferences.getById(conferenceClose.getConfId());
			ArkadinLogger.verbose(conference == null ? null : conference.getReference(), "<=Bamboo : " + messageXML);
			if (conference != null) {
				ArkadinLogger.info(conference.getReference(), "CONFERENCE_CLOSE(" + conference + ")");
				raiseConferenceClosed(conference);	                		
			}
		}
	}
	
	/**
	 * Stores the state mapped by ConferenceState.get and calls the changed listeners before the
	 * info line is logged.
	 */
	public void processArkaNotifyConferenceChange(String messageXML) {
		ArkaNotifyConferenceChange conferenceChange = xmlStringToArkaResponse(new ArkaNotifyConferenceChange(), messageXML);
		if (conferenceChange == null) {
			ArkadinLogger.error(null, "Unable to deserialise message from Bamboo: " + messageXML);
		} else {
			ArkadinConference conference = conferences.getById(conferenceChange.getConfId());
			ArkadinLogger.verbose(conference == null ? null : conference.getReference(), "<=Bamboo : " + messageXML);
			if (conference != null) {
				conference.setConferenceState(ConferenceState.get(conferenceChange.getState()));
				raiseArkadinConferenceChanged(conference);
				ArkadinLogger.info(conference.getReference(), "CONFERENCE_CHANGED(conference=" + conference + ", state=" + conference.getConferenceState()+ ")");
			}
		}
	}
	
	/**
	 * Stores the latest digit string on a visible participant and raises the DTMF event; hidden
	 * participants and unknown conferences are skipped.
	 */
	public void processArkaNotifyMFDigits(String messageXML) {
		ArkaNotifyMFDigits notifyMFDigits = xmlStringToArkaResponse(new ArkaNotifyMFDigits(), messageXML);
		if (notifyMFDigits == null) {
			ArkadinLogger.error(null, "Unable to deserialise message from Bamboo: " + messageXML);
		} else {
			ArkadinConference conference = conferences.getById(notifyMFDigits.getConfId());
			ArkadinLogger.verbose(conference == null ? null : conference.getReference(), "<=Bamboo : " + messageXML);
			if (conference != null) {
				ArkadinParticipant participant = conference.getParticipants().getByBambooId(notifyMFDigits.getUserId());
				if (participant != null) {
					participant.setMFDigits(notifyMFDigits.getMFDigits());
		            raiseParticipantDTMFUpdated(conference, participant);
				}
			}
		}
	}
	
	/**
	 * Unlike the other handlers, this one does not log the raw message; an unknown conference is
	 * skipped silently.
	 */
	public void processArkaNotifyTalkInd(String messageXML) {
		ArkaNotifyTalkInd arkaNotifyTalkInd = xmlStringToArkaResponse (new ArkaNotifyTalkInd(), messageXML);
		if (arkaNotifyTalkInd == null) {
			ArkadinLogger.error(null, "Unable to deserialise message from Bamboo: " + messageXML);
		} else {
			ArkadinConference conference = conferences.getById(arkaNotifyTalkInd.getConfId());
			if (conference != null) {
				String participantsIds = arkaNotifyTalkInd.getUsersId();
				String talkStatusCodes = arkaNotifyTalkInd.getStatus();
				upateParticipantsSpeakingStatus(conference, participantsIds, talkStatusCodes);
			}
		}
	}
	
	/**
	 * Pairs the two %-separated lists by position: ids "3%5%9" with statuses "a%b%c" give user 3
	 * status a, user 5 status b and user 9 status c. Only ACTIVE_SPEAKER counts as speaking and
	 * every other code clears the flag. An update event is raised only when a visible
	 * participant's flag changes. If the status list is shorter than the id list, the lookup
	 * throws and process logs it, keeping the updates already applied.
	 */
	private void upateParticipantsSpeakingStatus(ArkadinConference conference, String participantsIds, String talkStatusCodes) {
		String participantsIdsArray[] = participantsIds.split("%");
		String talkStatusCodesArray[] = talkStatusCodes.split("%");
		int i = 0;
		for (String participantID : participantsIdsArray) {
			ArkadinParticipant participant = conference.getParticipants().getByBambooId(participantID);
			if (participant != null) {
				boolean isSpeaking = false;
				if (talkStatusCodesArray[i].equalsIgnoreCase(TalkIndicatorUserStatusCode.ACTIVE_SPEAKER.getValue())) {
					isSpeaking = true;
				}
				if(participant.isSpeaking() != isSpeaking) {
					participant.setSpeaking(isSpeaking);
					raiseParticipantUpdated(conference, participant, "upateParticipantsSpeakingStatus");
				}
			}
			// The index advances for unknown ids too, which keeps the two lists aligned.
			i++;
		}
	}
	
	/**
	 * Completes a subscribe request matched by message id. On result "0" a new conference is built
	 * from the response plus the request's reference and moderator PIN; with attendees it is
	 * parked in conferencesArriving until all user-enter notifications arrive, otherwise it is
	 * registered at once. On any other result the command is completed and error listeners get a
	 * conference built only from reference and PIN. With no matching request, only the verbose
	 * line is logged.
	 */
	public void processArkaRspSubscribeConference(String messageXML) {
		ArkaRspSubscribeConference rspSubscribeConference = xmlStringToArkaResponse(new ArkaRspSubscribeConference(), messageXML);
		if (rspSubscribeConference == null) {
			ArkadinLogger.error(null, "Unable to deserialise message from Bamboo: " + messageXML);
		} else {
            ArkaSubscribeConference subscribingConferenceRequest = null;
            subscribingConferenceRequest = (ArkaSubscribeConference)bambooCommands.getCommand(rspSubscribeConference.getMessageId()); 
            			
            ArkadinLogger.verbose(subscribingConferenceRequest == null ? null : subscribingConferenceRequest.getConfRef(), "<=Bamboo : " + messageXML);            

			if (subscribingConferenceRequest != null) {
				// Built before the result is checked; it is not in the conference list yet at this
				// point.
				ArkadinConference conference = new ArkadinConference(rspSubscribeConference.getConfId(),
						subscribingConferenceRequest.getConfRef(),
						subscribingConferenceRequest.getModPin(),
						true,
						ConferenceRecordingState.get(rspSubscribeConference.getRecordingState()),
						"1".equalsIgnoreCase(rspSubscribeConference.getIsLocked()),
						"1".equalsIgnoreCase(rspSubscribeConference.getIsQandA()),
						"1".equalsIgnoreCase(rspSubscribeConference.getIsCalloutAllowed()),
						"1".equalsIgnoreCase(rspSubscribeConference.getIsAlive()));
				if (rspSubscribeConference.getResult().equals("0")) {
					int nbParticipants = Integer.parseInt(rspSubscribeConference.getNumAttendees());
					// Example: NumAttendees "4" parks the conference with a count of 4, while "0"
					// registers it immediately. A non-numeric value throws and process logs it.
					if (nbParticipants > 0) {
						
						synchronized(this.conferencesArriving)
			            {
							// An earlier pending entry for the same id is replaced by a fresh one
							// carrying the new count.
							if (this.conferencesArriving.containsKey(conference.getId()))
								this.conferencesArriving.remove(conference.getId());
			                this.conferencesArriving.put(conference.getId(), new ConferenceAndTimeAndParticipantCount(conference, nbParticipants));
			            }		            
			            
			        } else {
			        	conferences.addOrUpdate(conference);
			            ArkadinLogger.info(conference.getReference(), "CONFERENCE_REGISTERED(" + conference + ")");
			            raiseConferenceRegistered(conference);
	                    // In the attendee branch the command stays open until
	                    // setSubscribeConferenceDone is called by reference.
	                    bambooCommands.setDone(subscribingConferenceRequest.getMessageId());
			        }					
				} else {
					// The result is parsed as an int and mapped to BambooErrorCode only for the
					// log line.
					BambooErrorCode errorCode = BambooErrorCode.fromValue(Integer.parseInt(rspSubscribeConference.getResult()));
					ArkadinLogger.error(conference.getReference(), "Arka_SubscribeConference failed for " + subscribingConferenceRequest.getConfRef() + ": " + errorCode);
                    bambooCommands.setDone(subscribingConferenceRequest.getMessageId());
                    // Error listeners get this minimal conference, not the one built from the
                    // response, because that one was never added to the list.
                    ArkadinConference errorConference = new ArkadinConference(subscribingConferenceRequest.getConfRef(), subscribingConferenceRequest.getModPin());
                    raiseErrorHandler(errorConference, null, subscribingConferenceRequest, "Conference subscription has failed");					
				}
			}
		}
	}
	
	/**
	 * Marks the request done before checking the result, so it is completed even when the
	 * conference is no longer in the list. On success the conference is flagged unregistered,
	 * removed and announced to unregistered listeners; on failure error listeners receive the
	 * conference and request with a null message.
	 */
	public void processArkaRspUnSubscribeConference(String messageXML) {
		ArkaRspUnSubscribeConference rspUnSubscribeConference = xmlStringToArkaResponse(new ArkaRspUnSubscribeConference(), messageXML);
		if (rspUnSubscribeConference == null) {
			ArkadinLogger.error(null, "Unable to deserialise message from Bamboo: " + messageXML);
		} else {
            ArkaUnSubscribeConference unSubscribingConferenceRequest = null;
            unSubscribingConferenceRequest = (ArkaUnSubscribeConference)bambooCommands.getCommand(rspUnSubscribeConference.getMessageId());
            if (unSubscribingConferenceRequest == null) {
                ArkadinLogger.verbose(null, "<=Bamboo : " + messageXML + " - command not found");            	
            } else {
                bambooCommands.setDone(unSubscribingConferenceRequest.getMessageId());
    			// Uses the conference id stored in the request, not in the response.
    			ArkadinConference conference = conferences.getById(unSubscribingConferenceRequest.getConfId());
    			ArkadinLogger.verbose(conference == null ? null : conference.getReference(), "<=Bamboo : " + messageXML);            
    			if (conference != null) {
    				if (rspUnSubscribeConference.getResult().equals("0")) {
    					conference.setRegistered(false);
    					conferences.remove(conference);
    		            ArkadinLogger.info(conference.getReference(), "CONFERENCE_UNREGISTERED(" + conference + ")");
    		            raiseConferenceUnregistered(conference);
    				} else {
    					BambooErrorCode errorCode = BambooErrorCode.fromValue(Integer.parseInt(rspUnSubscribeConference.getResult()));
    					ArkadinLogger.error(conference.getReference(), "Arka_UnSubscribeConference failed for " + conference.getReference() + ": " + errorCode);
    					raiseErrorHandler(conference, null, unSubscribingConferenceRequest, null);
    				}
    			}            
            }
		}
	}
	
	/**
	 * Pattern shared by the command responses: find the request by message id, mark it done, then
	 * pass a result other than "0" to error listeners only if the conference is still in the list.
	 * Success raises no event here.
	 */
	public void processArkaRspCallout(String messageXML) {
		ArkaRspCallout arkaRspCallout = xmlStringToArkaResponse(new ArkaRspCallout(), messageXML);
		if (arkaRspCallout == null) {
			ArkadinLogger.error(null, "Unable to deserialise message from Bamboo: " + messageXML);
		} else {
            ArkaCallout arkaCallout = null;
            arkaCallout = (ArkaCallout)bambooCommands.getCommand(arkaRspCallout.getMessageId());
            if (arkaCallout == null) {
                ArkadinLogger.verbose(null, "<=Bamboo : " + messageXML + " - command not found");
			} else {
                bambooCommands.setDone(arkaCallout.getMessageId());
                ArkadinConference conference = conferences.getById(arkaCallout.getConfId());
                ArkadinLogger.verbose(conference == null ? null : conference.getReference(), "<=Bamboo : " + messageXML);            
			    if (conference != null) {
				    if (!arkaRspCallout.getResult().equals("0")) {
			    		BambooErrorCode errorCode = BambooErrorCode.fromValue(Integer.parseInt(arkaRspCallout.getResult()));
			    		ArkadinLogger.error(conference.getReference(), "Arka_Callout failed for " + conference.getReference() + ": " + errorCode);
				        raiseErrorHandler(conference, null, arkaCallout, null);
				    }
			    }
			}
		}
	}
	
	/**
	 * Same pattern as processArkaRspCallout for start-recording requests; the conference's
	 * recording state is not changed here.
	 */
	public void processArkaRspStartRecordingConference(String messageXML) {
		ArkaRspStartRecordingConference arkaRspStartRecording = xmlStringToArkaResponse(new ArkaRspStartRecordingConference(), messageXML);
		if (arkaRspStartRecording == null) {
			ArkadinLogger.error(null, "Unable to deserialise message from Bamboo: " + messageXML);
		} else {
            ArkaStartRecordingConference arkaStartRecording = null;
            arkaStartRecording = (ArkaStartRecordingConference)bambooCommands.getCommand(arkaRspStartRecording.getMessageId());
            if (arkaStartRecording == null) {
                ArkadinLogger.verbose(null, "<=Bamboo : " + messageXML + " - command not found");
            } else {
            	bambooCommands.setDone(arkaStartRecording.getMessageId());
                ArkadinConference conference = conferences.getById(arkaStartRecording.getConfId());
                ArkadinLogger.verbose(conference == null ? null : conference.getReference(), "<=Bamboo : " + messageXML);            
			    if (conference != null) {
				    if (!arkaRspStartRecording.getResult().equals("0")) {
					    BambooErrorCode errorCode = BambooErrorCode.fromValue(Integer.parseInt(arkaRspStartRecording.getResult()));
					    ArkadinLogger.error(conference.getReference(), "Arka_StartRecordingConference failed for " + conference.getReference() + ": " + errorCode);
					    raiseErrorHandler(conference, null, arkaStartRecording, null);
				    }
			    }
		    }
			
		}
	}
	
	/**
	 * Same pattern as processArkaRspCallout for stop-recording requests; the recording state is
	 * not changed here.
	 */
	public void processArkaRspStopRecordingConference(String messageXML) {
		ArkaRspStopRecordingConference arkaRspStopRecording = xmlStringToArkaResponse(new ArkaRspStopRecordingConference(), messageXML);
		if (arkaRspStopRecording == null) {
			ArkadinLogger.error(null, "Unable to deserialise message from Bamboo: " + messageXML);
		} else {
            ArkaStopRecordingConference arkaStopRecording = null;
            arkaStopRecording = (ArkaStopRecordingConference)bambooCommands.getCommand(arkaRspStopRecording.getMessageId());
            if (arkaStopRecording == null) {
                ArkadinLogger.verbose(null, "<=Bamboo : " + messageXML + " - command not found");
            } else {
                bambooCommands.setDone(arkaStopRecording.getMessageId());            	
				ArkadinConference conference = conferences.getById(arkaStopRecording.getConfId());
				ArkadinLogger.verbose(conference == null ? null : conference.getReference(), "<=Bamboo : " + messageXML);            
				if (conference != null) {
					if (!arkaRspStopRecording.getResult().equals("0")) {
						BambooErrorCode errorCode = BambooErrorCode.fromValue(Integer.parseInt(arkaRspStopRecording.getResult()));
						ArkadinLogger.error(conference.getReference(), "Arka_StopRecordingConference failed for " + conference.getReference() + ": " + errorCode);
						raiseErrorHandler(conference, null, arkaStopRecording, null);
					}
				}
            }
		}
	}
	
	/**
	 * Same pattern as processArkaRspCallout for talk-indicator requests; a failure is reported
	 * with no participant.
	 */
	public void processArkaRspEnableTalkIndicator(String messageXML) {
		ArkaRspEnableTalkIndicator arkaRspEnableTalkIndicator = xmlStringToArkaResponse(new ArkaRspEnableTalkIndicator(), messageXML);
		if (arkaRspEnableTalkIndicator == null) {
			ArkadinLogger.error(null, "Unable to deserialise message from Bamboo: " + messageXML);
		} else {
            ArkaEnableTalkIndicator arkaEnableTalkIndicator = null;
			arkaEnableTalkIndicator = (ArkaEnableTalkIndicator) bambooCommands.getCommand(arkaRspEnableTalkIndicator.getMessageId());
            if (arkaEnableTalkIndicator == null) {
                ArkadinLogger.verbose(null, "<=Bamboo : " + messageXML + " - command not found");
            } else {
                bambooCommands.setDone(arkaEnableTalkIndicator.getMessageId());            	            	
				ArkadinConference conference = conferences.getById(arkaEnableTalkIndicator.getConfId());
				ArkadinLogger.verbose(conference == null ? null : conference.getReference(), "<=Bamboo : " + messageXML);            
				if (conference != null) {
				    if (!arkaRspEnableTalkIndicator.getResult().equals("0")) {
						BambooErrorCode errorCode = BambooErrorCode.fromValue(Integer.parseInt(arkaRspEnableTalkIndicator.getResult()));
						ArkadinLogger.error(conference.getReference(), "Arka_EnableTalkIndicator failed for " + conference.getReference() + ": " + errorCode);
						raiseErrorHandler(conference, null, arkaEnableTalkIndicator, null);
					}
				}
            }			
		}
	}

	/**
	 * Participant variant of the pattern: a failure reaches error listeners only when the target
	 * user is still a visible participant, so a failure for a user who has left or is hidden
	 * appears only in the verbose line.
	 */
	public void processArkaRspDrop(String messageXML) {
		ArkaRspDrop rspDrop = xmlStringToArkaResponse(new ArkaRspDrop(), messageXML);
		if (rspDrop == null) {
			ArkadinLogger.error(null, "Unable to deserialise message from Bamboo: " + messageXML);
		} else {
            ArkaDrop arkaDrop = null;
            arkaDrop = (ArkaDrop)bambooCommands.getCommand(rspDrop.getMessageId());
            if (arkaDrop == null) {
                ArkadinLogger.verbose(null, "<=Bamboo : " + messageXML + " - command not found");            	
            } else {
                bambooCommands.setDone(arkaDrop.getMessageId());            
				ArkadinConference conference = conferences.getById(arkaDrop.getConfId());
				ArkadinLogger.verbose(conference == null ? null : conference.getReference(), "<=Bamboo : " + messageXML);            
				if (conference != null) {
					ArkadinParticipant participant = conference.getParticipants().getByBambooId(arkaDrop.getUserId());
					if (participant != null) {
						if (!rspDrop.getResult().equals("0")) {
							BambooErrorCode errorCode = BambooErrorCode.fromValue(Integer.parseInt(rspDrop.getResult()));
							ArkadinLogger.error(conference.getReference(), "Arka_Drop failed for " + conference.getReference() + ": " + errorCode);
							raiseErrorHandler(conference, participant, arkaDrop, null);
						}
					}
				}
            }
		}
	}
	
	/**
	 * Same participant variant as processArkaRspDrop, for unmute requests; the mute flag is
	 * changed only by processArkaNotifyUserChange.
	 */
	public void processArkaRspUnMute(String messageXML) {
		ArkaRspUnMute rspUnMute = xmlStringToArkaResponse(new ArkaRspUnMute(), messageXML);
		if (rspUnMute == null) {
			ArkadinLogger.error(null, "Unable to deserialise message from Bamboo: " + messageXML);
		} else {
            ArkaUnMute arkaUnMute = null;
            arkaUnMute = (ArkaUnMute)bambooCommands.getCommand(rspUnMute.getMessageId());
            if (arkaUnMute == null) {
                ArkadinLogger.verbose(null, "<=Bamboo : " + messageXML + " - command not found");            	
            } else {
                bambooCommands.setDone(arkaUnMute.getMessageId());            
				ArkadinConference conference = conferences.getById(arkaUnMute.getConfId());
				ArkadinLogger.verbose(conference == null ? null : conference.getReference(), "<=Bamboo : " + messageXML);            
				if (conference != null) {
					ArkadinParticipant participant = conference.getParticipants().getByBambooId(arkaUnMute.getUserId());
					if (participant != null) {
						if (!rspUnMute.getResult().equals("0")) {
							BambooErrorCode errorCode = BambooErrorCode.fromValue(Integer.parseInt(rspUnMute.getResult()));
							ArkadinLogger.error(conference.getReference(), "Arka_UnMute failed for " + conference.getReference() + ": " + errorCode);
							raiseErrorHandler(conference, participant, arkaUnMute, null);
						}
					}
				}
            }
		}
	}
	
	/**
	 * Same participant variant as processArkaRspDrop, for mute requests.
	 */
	public void processArkaRspMute(String messageXML) {
		ArkaRspMute rspMute = xmlStringToArkaResponse(new ArkaRspMute(), messageXML);
		if (rspMute == null) {
			ArkadinLogger.error(null, "Unable to deserialise message from Bamboo: " + messageXML);
		} else {
            ArkaMute arkaMute = null;
            arkaMute = (ArkaMute)bambooCommands.getCommand(rspMute.getMessageId());
            if (arkaMute == null) {
                ArkadinLogger.verbose(null, "<=Bamboo : " + messageXML + " - command not found");            	
            } else {
                bambooCommands.setDone(arkaMute.getMessageId());            
				ArkadinConference conference = conferences.getById(arkaMute.getConfId());
				ArkadinLogger.verbose(conference == null ? null : conference.getReference(), "<=Bamboo : " + messageXML);            
				if (conference != null) {
					ArkadinParticipant participant = conference.getParticipants().getByBambooId(arkaMute.getUserId());
					if (participant != null) {
						if (!rspMute.getResult().equals("0")) {
							BambooErrorCode errorCode = BambooErrorCode.fromValue(Integer.parseInt(rspMute.getResult()));
							ArkadinLogger.error(conference.getReference(), "Arka_Mute failed for " + conference.getReference() + ": " + errorCode);
							raiseErrorHandler(conference, participant, arkaMute, null);
						}
					}
				}
            }
		}
	}
	
	/**
	 * Conference variant for mute-all requests: a failure is reported with a null participant and
	 * no participant flags are changed.
	 */
	public void processArkaRspMuteAll(String messageXML) {
		ArkaRspMuteAll rspMute = xmlStringToArkaResponse(new ArkaRspMuteAll(), messageXML);
		if (rspMute == null) {
			ArkadinLogger.error(null, "Unable to deserialise message from Bamboo: " + messageXML);
		} else {
            ArkaMuteAll arkaMute = null;
            arkaMute = (ArkaMuteAll)bambooCommands.getCommand(rspMute.getMessageId());
            if (arkaMute == null) {
                ArkadinLogger.verbose(null, "<=Bamboo : " + messageXML + " - command not found");            	
            } else {
                bambooCommands.setDone(arkaMute.getMessageId());            
				ArkadinConference conference = conferences.getById(arkaMute.getConfId());
				ArkadinLogger.verbose(conference == null ? null : conference.getReference(), "<=Bamboo : " + messageXML);            
				if (conference != null) {
					if (!rspMute.getResult().equals("0")) {
						BambooErrorCode errorCode = BambooErrorCode.fromValue(Integer.parseInt(rspMute.getResult()));
						ArkadinLogger.error(conference.getReference(), "Arka_MuteAll failed for " + conference.getReference() + ": " + errorCode);
						raiseErrorHandler(conference, null, arkaMute, null);
					}
				}
            }
		}	
	}
	
	/**
	 * Conference variant for unmute-all requests, as in processArkaRspMuteAll.
	 */
	public void processArkaRspUnMuteAll(String messageXML) {
		ArkaRspUnMuteAll rspMute = xmlStringToArkaResponse(new ArkaRspUnMuteAll(), messageXML);
		if (rspMute == null) {
			ArkadinLogger.error(null, "Unable to deserialise message from Bamboo: " + messageXML);
		} else {
            ArkaUnMuteAll arkaMute = null;
            arkaMute = (ArkaUnMuteAll)bambooCommands.getCommand(rspMute.getMessageId());
            if (arkaMute == null) {
                ArkadinLogger.verbose(null, "<=Bamboo : " + messageXML + " - command not found");            	
            } else {
                bambooCommands.setDone(arkaMute.getMessageId());            
				ArkadinConference conference = conferences.getById(arkaMute.getConfId());
				ArkadinLogger.verbose(conference == null ? null : conference.getReference(), "<=Bamboo : " + messageXML);            
				if (conference != null) {
					if (!rspMute.getResult().equals("0")) {
						BambooErrorCode errorCode = BambooErrorCode.fromValue(Integer.parseInt(rspMute.getResult()));
						ArkadinLogger.error(conference.getReference(), "Arka_UnMuteAll failed for " + conference.getReference() + ": " + errorCode);
						raiseErrorHandler(conference, null, arkaMute, null);
					}
				}
            }
		}	
	}
	
	
	/**
	 * Same participant variant as processArkaRspDrop, for hold-off requests; the hold flag is
	 * changed only by processArkaNotifyUserChange.
	 */
	public void processArkaRspHoldOff(String messageXML) {
		ArkaRspHoldOff rspHoldOff = xmlStringToArkaResponse(new ArkaRspHoldOff(), messageXML);
		if (rspHoldOff == null) {
			ArkadinLogger.error(null, "Unable to deserialise message from Bamboo: " + messageXML);
		} else {
            ArkaHoldOff arkaHoldOff = null; 
            arkaHoldOff = (ArkaHoldOff)bambooCommands.getCommand(rspHoldOff.getMessageId());
            if (arkaHoldOff == null) {
                ArkadinLogger.verbose(null, "<=Bamboo : " + messageXML + " - command not found");            	
            } else {
                bambooCommands.setDone(arkaHoldOff.getMessageId());            
				ArkadinConference conference = conferences.getById(arkaHoldOff.getConfId());
				ArkadinLogger.verbose(conference == null ? null : conference.getReference(), "<=Bamboo : " + messageXML);            
				if (conference != null) {
					ArkadinParticipant participant = conference.getParticipants().getByBambooId(arkaHoldOff.getUserId());
					if (participant != null) {
						if (!rspHoldOff.getResult().equals("0")) {
							BambooErrorCode errorCode = BambooErrorCode.fromValue(Integer.parseInt(rspHoldOff.getResult()));
							ArkadinLogger.error(conference.getReference(), "Arka_HoldOff failed for " + conference.getReference() + ": " + errorCode);
							raiseErrorHandler(conference, participant, arkaHoldOff, null);
						}
					}
				}
            }
		}	
	}
	
	/**
	 * Same participant variant as processArkaRspDrop, for hold-on requests.
	 */
	public void processArkaRspHoldOn(String messageXML) {
		ArkaRspHoldOn rspHoldOn = xmlStringToArkaResponse(new ArkaRspHoldOn(), messageXML);
		if (rspHoldOn == null) {
			ArkadinLogger.error(null, "Unable to deserialise message from Bamboo: " + messageXML);
		} else {
            ArkaHoldOn arkaHoldOn = null;
            arkaHoldOn = (ArkaHoldOn)bambooCommands.getCommand(rspHoldOn.getMessageId());
            if (arkaHoldOn == null) {
                ArkadinLogger.verbose(null, "<=Bamboo : " + messageXML + " - command not found");            	
            } else {
                bambooCommands.setDone(arkaHoldOn.getMessageId());            
				ArkadinConference conference = conferences.getById(arkaHoldOn.getConfId());
				ArkadinLogger.verbose(conference == null ? null : conference.getReference(), "<=Bamboo : " + messageXML);            
				if (conference != null) {
					ArkadinParticipant participant = conference.getParticipants().getByBambooId(arkaHoldOn.getUserId());
					if (participant != null) {
						if (!rspHoldOn.getResult().equals("0")) {
							BambooErrorCode errorCode = BambooErrorCode.fromValue(Integer.parseInt(rspHoldOn.getResult()));
							ArkadinLogger.error(conference.getReference(), "Arka_HoldOn failed for " + conference.getReference() + ": " + errorCode);
							raiseErrorHandler(conference, participant, arkaHoldOn, null);
						}
					}
				}
            }
		}	
	}
	
	/**
	 * Conference variant for drop-all requests; participants are removed only through user-leave
	 * notifications.
	 */
	public void processArkaRspDropAll(String messageXML) {
		ArkaRspDropAll rspDropAll = xmlStringToArkaResponse(new ArkaRspDropAll(), messageXML);
		if (rspDropAll == null) {
			ArkadinLogger.error(null, "Unable to deserialise message from Bamboo: " + messageXML);
		} else {
            ArkaDropAll arkaDropAll = null;
            arkaDropAll = (ArkaDropAll)bambooCommands.getCommand(rspDropAll.getMessageId());
            if (arkaDropAll == null) {
                ArkadinLogger.verbose(null, "<=Bamboo : " + messageXML + " - command not found");            	
            } else {
                bambooCommands.setDone(arkaDropAll.getMessageId());            
				ArkadinConference conference = conferences.getById(arkaDropAll.getConfId());
				ArkadinLogger.verbose(conference == null ? null : conference.getReference(), "<=Bamboo : " + messageXML);            
				if (conference != null) {
					if (!rspDropAll.getResult().equals("0")) {
						BambooErrorCode errorCode = BambooErrorCode.fromValue(Integer.parseInt(rspDropAll.getResult()));
						ArkadinLogger.error(conference.getReference(), "Arka_DropAll failed for " + conference.getReference() + ": " + errorCode);
						raiseErrorHandler(conference, null, arkaDropAll, null);
					}
				}
            }
		}	
	}
	
	/**
	 * Same participant variant as processArkaRspDrop, for moves to a sub-conference; the
	 * sub-conference id is updated by processArkaNotifyUserChange.
	 */
	public void processArkaRspToSubConference(String messageXML) {
		ArkaRspToSubConference rspToSubConference = xmlStringToArkaResponse(new ArkaRspToSubConference(), messageXML);
		if (rspToSubConference == null) {
			ArkadinLogger.error(null, "Unable to deserialise message from Bamboo: " + messageXML);
		} else {
            ArkaToSubConference arkaToSubConference = null;
            arkaToSubConference = (ArkaToSubConference)bambooCommands.getCommand(rspToSubConference.getMessageId());
            if (arkaToSubConference == null) {
                ArkadinLogger.verbose(null, "<=Bamboo : " + messageXML + " - command not found");            	
            } else {
                bambooCommands.setDone(arkaToSubConference.getMessageId());            
				ArkadinConference conference = conferences.getById(arkaToSubConference.getConfId());
				ArkadinLogger.verbose(conference == null ? null : conference.getReference(), "<=Bamboo : " + messageXML);            
				if (conference != null) {
					ArkadinParticipant participant = conference.getParticipants().getByBambooId(arkaToSubConference.getUserId());
					if (participant != null) {
						if (!rspToSubConference.getResult().equals("0")) {
							BambooErrorCode errorCode = BambooErrorCode.fromValue(Integer.parseInt(rspToSubConference.getResult()));
							ArkadinLogger.error(conference.getReference(), "Arka_ToSubConference failed for " + conference.getReference() + ": " + errorCode);
							raiseErrorHandler(conference, participant, arkaToSubConference, null);
						}
					}
				}
            }
		}	
	}
	
	/**
	 * Same participant variant as processArkaRspDrop, for moves back to the main conference.
	 */
	public void processArkaRspToMainConference(String messageXML) {
		ArkaRspToMainConference rspToMainConference = xmlStringToArkaResponse(new ArkaRspToMainConference(), messageXML);
		if (rspToMainConference == null) {
			ArkadinLogger.error(null, "Unable to deserialise message from Bamboo: " + messageXML);
		} else {
            ArkaToMainConference arkaToMainConference = null;
            arkaToMainConference = (ArkaToMainConference)bambooCommands.getCommand(rspToMainConference.getMessageId());
            if (arkaToMainConference == null) {
                ArkadinLogger.verbose(null, "<=Bamboo : " + messageXML + " - command not found");            	
            } else {
                bambooCommands.setDone(arkaToMainConference.getMessageId());            
				ArkadinConference conference = conferences.getById(arkaToMainConference.getConfId());
				ArkadinLogger.verbose(conference == null ? null : conference.getReference(), "<=Bamboo : " + messageXML);            
				if (conference != null) {
					ArkadinParticipant participant = conference.getParticipants().getByBambooId(arkaToMainConference.getUserId());
					if (participant != null) {
						if (!rspToMainConference.getResult().equals("0")) {
							BambooErrorCode errorCode = BambooErrorCode.fromValue(Integer.parseInt(rspToMainConference.getResult()));
							ArkadinLogger.error(conference.getReference(), "Arka_ToMainConference failed for " + conference.getReference() + ": " + errorCode);
							raiseErrorHandler(conference, participant, arkaToMainConference, null);
						}
					}
				}
            }
		}
	}	
    
	// Errors
	
	private Map<String,ArkadinErrorEventListener> errorHandlers = new ConcurrentHashMap<String, ArkadinErrorEventListener>();
	
	/**
	 * One listener per owner key: adding again under the same owner replaces the earlier listener,
	 * and removeAllHandlers drops it.
	 */
	public void addErrorHandler(String owner, ArkadinErrorEventListener errorHandler)
	{
		errorHandlers.put(owner, errorHandler);
	}
	
	/**
	 * Calls every error listener; an exception from one is logged and the rest still run.
	 * conference must not be null, because the catch block reads its reference.
	 */
	private void raiseErrorHandler(ArkadinConference conference, ArkadinParticipant participant, Object command, String message)
	{
		for(ArkadinErrorEventListener errorHandler : errorHandlers.values())
		{
			try
			{
				errorHandler.handleEvent(conference, participant, command, message);
			}
			catch(Exception ex)
			{
				ArkadinLogger.exception(conference.getReference(), ex, "ErrorHandler implementation failed");
			}
		}
	}
	
	/**
	 * Returns the live map itself, so changes made by the caller affect later dispatch.
	 */
	public Map<String,ArkadinErrorEventListener> getErrorHandlers()
	{
		return errorHandlers;
	}
	
	// Conferences registration
	
	private Map<String, ArkadinConferenceEventListener> conferenceRegistereds = new ConcurrentHashMap<String, ArkadinConferenceEventListener>();
	/**
	 * One listener per owner; a second add under the same owner replaces the first.
	 */
	public void addConferenceRegistered(String owner, ArkadinConferenceEventListener conferenceRegistered)
	{
		conferenceRegistereds.put(owner, conferenceRegistered);
	}
	
	/**
	 * Called on three paths: a zero-attendee subscribe response, the last expected participant
	 * arriving, and the age limit in cleanUpConferenceArriving.
	 */
	private void raiseConferenceRegistered(ArkadinConference conference)
	{
		for(ArkadinConferenceEventListener conferenceRegistered : conferenceRegistereds.values())
		{
			try
			{
				conferenceRegistered.handleEvent(conference);
			}
			catch(Exception ex)
			{
				ArkadinLogger.exception(conference.getReference(), ex, "ConferenceRegistered implementation failed");
			}
		}
	}		
	
	// Conference arrival
	
	private Map<String, ArkadinConferenceEventListener> conferenceArriveds = new ConcurrentHashMap<String, ArkadinConferenceEventListener>();
	
	/**
	 * One listener per owner; a second add under the same owner replaces the first.
	 */
	public void addConferenceArrived(String owner, ArkadinConferenceEventListener conferenceArrived)
	{
		conferenceArriveds.put(owner, conferenceArrived);
	}
		
	/**
	 * Raised only by processArkaNotifyConferenceArrival, after the conference settings have been
	 * updated.
	 */
	private void raiseConferenceArrived(ArkadinConference conference)
	{
		for(ArkadinConferenceEventListener conferenceArrived : conferenceArriveds.values())
		{
			try
			{
				conferenceArrived.handleEvent(conference);
			}
			catch(Exception ex)
			{
				ArkadinLogger.exception(conference.getReference(), ex, "conferenceArrived implementation failed");
			}
		}
	}
	
	// Close conference
	
	private Map<String, ArkadinConferenceEventListener> conferenceCloseds = new ConcurrentHashMap<String, ArkadinConferenceEventListener>();
		
	/**
	 * One listener per owner; a second add under the same owner replaces the first.
	 */
	public void addConferenceClosed(String owner, ArkadinConferenceEventListener conferenceClosed)
	{
		conferenceCloseds.put(owner, conferenceClosed);
	}
		
	/**
	 * Raised only by processArkaNotifyConferenceClose; the conference is still in the list while
	 * listeners run.
	 */
	private void raiseConferenceClosed(ArkadinConference conference)
	{
		for(ArkadinConferenceEventListener conferenceClosed : conferenceCloseds.values())
		{
			try
			{
				conferenceClosed.handleEvent(conference);
			}
			catch(Exception ex)
			{
				ArkadinLogger.exception(conference.getReference(), ex, "conferenceClosed implementation failed");
			}
		}
	}	
	
	// Conferences unregistration
	
	private Map<String, ArkadinConferenceEventListener> conferenceUnregistereds = new ConcurrentHashMap<String, ArkadinConferenceEventListener>();
	
	/**
	 * One listener per owner; a second add under the same owner replaces the first.
	 */
	public void addConferenceUnregistered(String owner, ArkadinConferenceEventListener conferenceUnregistered)
	{
		conferenceUnregistereds.put(owner, conferenceUnregistered);
	}
	
	/**
	 * Raised only after a successful unsubscribe, once the conference has been flagged
	 * unregistered and removed from the list.
	 */
	private void raiseConferenceUnregistered(ArkadinConference conference)
	{
		for(ArkadinConferenceEventListener conferenceUnregistered : conferenceUnregistereds.values())
		{
			try
			{
				conferenceUnregistered.handleEvent(conference);
			}
			catch(Exception ex)
			{
				ArkadinLogger.exception(conference.getReference(), ex, "ConferenceUnregistered implementation failed");
			}
		}
	}
	
	// Participants arrivals
	
	private Map<String, ArkadinParticipantEventListener> participantArrivals = new ConcurrentHashMap<String, ArkadinParticipantEventListener>();
	
	/**
	 * One listener per owner; a second add under the same owner replaces the first.
	 */
	public void addParticipantArrival(String owner, ArkadinParticipantEventListener participantArrival)
	{
		participantArrivals.put(owner, participantArrival);
	}
	
	/**
	 * Raised only for visible participants joining a conference that is already registered, not
	 * for the initial participants of a pending one.
	 */
	private void raiseParticipantArrival(ArkadinConference conference, ArkadinParticipant participant)
	{
		for(ArkadinParticipantEventListener participantArrival : participantArrivals.values())
		{
			try
			{
				participantArrival.handleEvent(conference, participant);
			}
			catch(Exception ex)
			{
				ArkadinLogger.exception(conference.getReference(), ex, "ParticipantArrival implementation failed");
			}
		}
	}
	
	// Participants leaves
	
	private Map<String, ArkadinParticipantEventListener> participantLefts = new ConcurrentHashMap<String, ArkadinParticipantEventListener>();
	
	/**
	 * One listener per owner; a second add under the same owner replaces the first.
	 */
	public void addParticipantLeft(String owner, ArkadinParticipantEventListener participantLeft)
	{
		participantLefts.put(owner, participantLeft);
	}
	
	/**
	 * Raised after the participant has been removed from the visible list.
	 */
	private void raiseParticipantLeft(ArkadinConference conference, ArkadinParticipant participant)
	{
		for(ArkadinParticipantEventListener participantLeft : participantLefts.values())
		{
			try
			{
				participantLeft.handleEvent(conference, participant);
			}
			catch(Exception ex)
			{
				ArkadinLogger.exception(conference.getReference(), ex, "ParticipantLeft implementation failed");
			}
		}
	}
	
	// Participant updates (mute, hold, sub-conference, speaking)
	
	private Map<String, ArkadinParticipantEventListener> participantUpdatedEventListeners = new ConcurrentHashMap<String, ArkadinParticipantEventListener>();
	
	/**
	 * One listener per owner; a second add under the same owner replaces the first.
	 */
	public void addParticipantUpdatedEventListener(String owner, ArkadinParticipantEventListener participantUpdatedEventListener)
	{
		participantUpdatedEventListeners.put(owner, participantUpdatedEventListener);
	}
	
	/**
	 * Listeners get the same call for mute, hold, sub-conference and speaking changes and must
	 * read the participant to tell them apart; message only labels the log line if a listener
	 * fails.
	 */
	private void raiseParticipantUpdated(ArkadinConference conference, ArkadinParticipant participant, String message)
	{
		for(ArkadinParticipantEventListener participantUpdatedEventListener : participantUpdatedEventListeners.values())
		{
			try
			{
				participantUpdatedEventListener.handleEvent(conference, participant);
			}
			catch(Exception ex)
			{
				ArkadinLogger.exception(conference.getReference(), ex, message + " implementation failed");
			}
		}
	}
	
	// Updates conference status
	private Map<String, ArkadinConferenceEventListener> arkadinConferenceChangedEventListeners = new ConcurrentHashMap<String, ArkadinConferenceEventListener>();
	
	/**
	 * One listener per owner; a second add under the same owner replaces the first.
	 */
	public void addArkadinConferenceChangedEventListener(String owner, ArkadinConferenceEventListener arkadinConferenceChangedEventListener)
	{
		arkadinConferenceChangedEventListeners.put(owner, arkadinConferenceChangedEventListener);
	}
	
	/**
	 * Raised only by processArkaNotifyConferenceChange, after the new state has been stored.
	 */
	private void raiseArkadinConferenceChanged(ArkadinConference conference)
	{
		for(ArkadinConferenceEventListener arkadinConferenceChangedEventListener : arkadinConferenceChangedEventListeners.values())
		{
			try
			{
				arkadinConferenceChangedEventListener.handleEvent(conference);
			}
			catch(Exception ex)
			{
				ArkadinLogger.exception(conference.getReference(), ex, "ConferenceChanged implementation failed");
			}
		}
	}
	
	// Participants dtmf updates
	
	private Map<String, ArkadinParticipantEventListener> participantDTMFUpdatedEventListeners = new ConcurrentHashMap<String, ArkadinParticipantEventListener>();
		
	/**
	 * One listener per owner; a second add under the same owner replaces the first.
	 */
	public void addParticipantDTMFUpdatedEventListener(String owner, ArkadinParticipantEventListener participantDTMFUpdatedEventListener)
	{
		participantDTMFUpdatedEventListeners.put(owner, participantDTMFUpdatedEventListener);
	}
	
	/**
	 * Raised after the digit string has been stored on the participant.
	 */
	private void raiseParticipantDTMFUpdated(ArkadinConference conference, ArkadinParticipant participant)
	{
		for(ArkadinParticipantEventListener participantDTMFUpdatedEventListener : participantDTMFUpdatedEventListeners.values())
		{
			try
			{
				participantDTMFUpdatedEventListener.handleEvent(conference, participant);
			}
			catch(Exception ex)
			{
				ArkadinLogger.exception(conference.getReference(), ex, "DTMFUpdated implementation failed");
			}
		}
	}
	
	/**
	 * Removes the owner's entry from each of the ten listener maps; an owner with no entry in a
	 * map is simply skipped there. A raise already iterating a map may or may not still reach the
	 * removed listener.
	 */
	public void removeAllHandlers(String owner)
	{
		errorHandlers.remove(owner);
		conferenceRegistereds.remove(owner);
		conferenceUnregistereds.remove(owner);
		conferenceCloseds.remove(owner);
		conferenceArriveds.remove(owner);
		
		participantArrivals.remove(owner);
		participantLefts.remove(owner);
		participantUpdatedEventListeners.remove(owner);
		arkadinConferenceChangedEventListeners.remove(owner);
		participantDTMFUpdatedEventListeners.remove(owner);		
	}
}
