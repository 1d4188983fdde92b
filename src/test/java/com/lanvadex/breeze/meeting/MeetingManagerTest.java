package com.lanvadex.breeze.meeting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.main.ConfigProperty;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The shipped meeting API list registers every meeting action the code dispatches by name. */
class MeetingManagerTest {
    @Test
    void startupRegistersTheShippedMeetingActions() throws Exception {
        ConfigProperty.disableFCS = false;
        ConfigProperty.webCommonPath = "src/main/resources/common/";
        new MeetingManager().startup(null);
        assertTrue(ActionDispatcher.getActionNames().containsAll(List.of("meeting-layout", "meeting-layout-update", "meeting-stop",
                "meeting-get-stats", "meeting-register-recording", "meeting-event-details-update", "meeting-cas-jwt",
                "cas-captioning-started", "cas-client-api-url-received", "cas-recording-started", "process-cas-recording-event",
                "process-cas-sip-event", "meeting-event-update")));
        assertEquals(1L, ActionDispatcher.getAccess("meeting-layout"));
    }
}
