package com.lanvadex.breeze.meeting;

import com.lanvadex.airspeed.Rows;

/**
 * Receives the event rows of every meeting-event-update call; classes named in
 * MEETING_EVENT_HANDLERS are made with a no-argument constructor.
 */
public interface MeetingEventHandler {
    void onEvent(Rows events) throws Exception;
}
