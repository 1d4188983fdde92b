/*
 * Runs WebinarRequestHandler against a local HTTP service and checks the requests that service
 * records as text. The service's port is set as the webinar config URL. Registration must POST the
 * registered capacity and a start time written in UTC, cut to seconds, even though the static
 * block sets the default zone to GMT+05:30. An update must send a PATCH whose path is built from
 * the ids. When the URL points under /elsewhere, a second registration must throw
 * WebinarOperationFailed.
 */
package com.lanvadex.breeze.miniclusterwebinar;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.standin.MediaServicesStandIn;

import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/** Webinar capacity goes to the webinar config service; registration counts only when it answers 201. */
class WebinarRequestHandlerTest {
    static {
        // a server outside UTC, whose times still go out in UTC
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
    }

    @Test
    void registerNeedsCreatedAndUpdateSendsPatchOperations() throws Exception {
        MediaServicesStandIn service = new MediaServicesStandIn(0, 0);
        try {
            ConfigProperty.webRTCCASSharedSecret = "s3cret";
            // ConfigProperty fields are static, so these settings remain for any later test in the
            // same JVM.
            ConfigProperty.veryLargeSeminarConfigURL = "http://localhost:" + service.httpPort();
            // end lies one hour after begin (3600000 ms).
            Date begin = new Date(), end = new Date(begin.getTime() + 3600000);
            WebinarRequestHandler.registerWebinar(new RegisterWebinarBody(7, 1001, -1, 3, begin, end, 500, 500));
            WebinarRequestHandler.updateWebinar(7, 1001, 3, List.of(new UpdateWebinarBody("REPLACE", "/plannedCapacity", "800", "string")));
            assertTrue(service.requests.stream().anyMatch(r -> r.startsWith("POST /api/config/webinar ") && r.contains("\"registeredCapacity\":500")), service.requests.toString());
            // Date keeps milliseconds while the request carries whole seconds, so the expected
            // text is truncated; Instant.toString always prints UTC with a trailing Z, whatever
            // the default zone.
            String start = begin.toInstant().truncatedTo(ChronoUnit.SECONDS).toString();
            assertTrue(service.requests.stream().anyMatch(r -> r.startsWith("POST /api/config/webinar ") && r.contains("\"startTime\":\"" + start + "\"")), service.requests.toString());
            // The PATCH path orders the ids as 3/7/1001, unlike the call's argument order 7, 1001,
            // 3.
            assertTrue(service.requests.stream().anyMatch(r -> r.startsWith("PATCH /api/config/webinar/3/7/1001 ") && r.contains("/plannedCapacity")));
            ConfigProperty.veryLargeSeminarConfigURL = "http://localhost:" + service.httpPort() + "/elsewhere";
            // A different id (1002) is used, so this request cannot be confused with the first
            // registration.
            assertThrows(StatusException.Invalid.WebinarOperationFailed.class,
                    () -> WebinarRequestHandler.registerWebinar(new RegisterWebinarBody(7, 1002, -1, 3, begin, end, 10, 10)));
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            service.stop();
        }
    }
}
