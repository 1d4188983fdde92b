/*
 * Tests NotificationManager.getNewEventNotificationDate with an event row that holds begin, end
 * and modification dates, and a notification row that holds a scheduled date and, optionally, a
 * relative-date rule. Each case picks a template and a rule and compares the returned instant with
 * one derived from the fixed dates.
 */
package com.lanvadex.breeze.sco;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvadex.airspeed.Row;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Sco;

import java.util.Date;

import org.junit.jupiter.api.Test;

/** When an event's notification is sent after the event's dates change (or the event is copied). */
class NotificationScheduleTest {
    /**
     * One hour in milliseconds; every offset below is a whole number of hours.
     */
    private static final long H = 3600_000L;
    /**
     * Modification and scheduled dates lie 50 and 30 hours before the begin, so all four fixed
     * instants differ and a returned date shows which one was chosen.
     */
    private static final Date BEGIN = new Date(1_900_000_000_000L), END = new Date(BEGIN.getTime() + 2 * H),
            MODIFIED = new Date(BEGIN.getTime() - 50 * H), SCHEDULED = new Date(BEGIN.getTime() - 30 * H);

    private static Row sco() {
        return Row.emptyRow().set(Sco.DATE_BEGIN, BEGIN).set(Sco.DATE_END, END).set(Sco.DATE_MODIFIED, MODIFIED);
    }

    private static Date when(String template, String rule) throws Exception {
        Row n = Row.emptyRow().set(Action.DATE_SCHEDULED, SCHEDULED);
        if (rule != null) n.set(FieldName.AF_RELATIVE_DATE, rule);
        // The first argument is null and the trailing flag false in every case.
        return NotificationManager.getNewEventNotificationDate(null, sco(), template, n, false);
    }

    @Test
    void aRelativeRuleCountsBackFromTheBeginOrOnFromTheEnd() throws Exception {
        // 2-days-before gives BEGIN minus 48 hours; 12-hours-after on a thank-you gives END plus
        // 12 hours.
        assertEquals(BEGIN.getTime() - 48 * H, when(Action.EVENT_REMINDER, "2-days-before").getTime());
        assertEquals(END.getTime() + 12 * H, when(Action.EVENT_THANK_YOU, "12-hours-after").getTime());
        // a unit it does not name counts days
        assertEquals(BEGIN.getTime() - 48 * H, when(Action.EVENT_REMINDER, "2-day-before").getTime());
    }

    @Test
    void withoutARuleInvitesKeepTheirDateAndOthersTakeTheModificationDate() throws Exception {
        // With no rule, an invite returns SCHEDULED (30 hours before the begin) and a
        // permission-approved notification returns MODIFIED (50 hours before).
        assertEquals(SCHEDULED.getTime(), when(Action.EVENT_INVITE, null).getTime());
        assertEquals(MODIFIED.getTime(), when(Action.PERMISSION_APPROVED, null).getTime());
    }
}
