/*
 * Contract for a command worker with its own run method. execute takes a conference reference and
 * an untyped request object. Commands are stored and looked up by string key through getCommand
 * and the generic addCommand, which also takes a BambooCommandComparer and returns a boolean.
 */
package com.lanvadex.breeze_ext.arkadin.bamboo;

import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaRspKeepAlive;
import com.lanvadex.breeze_ext.arkadin.bamboo.collection.ArkadinConferenceList;
import com.lanvadex.breeze_ext.arkadin.bamboo.listener.ArkadinErrorEventListener;

import java.util.Map;

public interface BambooCommandProcessingThread
{
    String getUniqueMessageID();

    String getAppID();

    String getResponseURL();

    void execute(String conferenceReference, Object request);

    void clearCommands();

    void cleanUpCommandInProgress(ArkadinConferenceList arkadinConferenceList, Map<String, ArkadinErrorEventListener> eventListenerDictionary);

    void setDone(String messageID);

    boolean setSubscribeConferenceDone(String conferenceReference);

    <T> T getCommand(String uuid);

    <T> boolean addCommand(String uuid, T inRequest, BambooCommandComparer<T> comparer);

    void run();

    ArkaRspKeepAlive getRspKeepAlive(String conferenceId);
}
