/*
 * Checks Mail.sendMail against a GreenMail SMTP server that starts once for the class on a free
 * loopback port. Setup fills the static ConfigProperty mail fields and points the mail.smtp.port
 * system property at that server, so all three tests share this state. Teardown stops the server
 * and clears the property. The tests cover delivery of a raw header-and-body message, refusal of a
 * message without From, and a false result when nothing listens on the port.
 */
package com.lanvadex.airspeed.util;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.lanvadex.airspeed.main.ConfigProperty;

import java.net.ServerSocket;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Mail delivered to a local SMTP server (GreenMail) at SMTP_HOST. */
class MailTest {
    private static GreenMail smtp;

    /**
     * Binds port 0 so the OS picks an unused port, then closes the socket at once; the port is
     * only known to be free at that moment.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @BeforeAll
    static void start() throws Exception {
        int port = freePort();
        smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
        smtp.start();
        ConfigProperty.smtpHosts = "127.0.0.1";
        ConfigProperty.smtpUsername = "";
        ConfigProperty.smtpConnectionTimeout = "5000";
        ConfigProperty.smtpIOTimeout = "5000";
        ConfigProperty.systemEmail = "system@airspeed.test";
        // The server's port reaches the mail code only through this system property, which the
        // unreachable-server test changes and then restores.
        System.setProperty("mail.smtp.port", String.valueOf(port));
    }

    @AfterAll
    static void stop() {
        smtp.stop();
        System.clearProperty("mail.smtp.port");
    }

    @Test
    void deliversTheMessageWithUnfilledMarkersBlanked() throws Exception {
        assertTrue(Mail.sendMail("From: Host <host@airspeed.test>\nTo: a@airspeed.test, b@airspeed.test\nReply-to: {reply-to}\n"
                + "Subject: Reminder\n\nThe event starts soon.\n", "utf-8", false, false));
        // Two addresses on the To line give two deliveries, so the wait asks for two messages
        // within 5000 ms; index 0 is either copy, since both carry the same headers.
        assertTrue(smtp.waitForIncomingEmail(5000, 2));
        MimeMessage m = smtp.getReceivedMessages()[0];
        assertEquals("Reminder", m.getSubject());
        assertEquals(2, m.getRecipients(Message.RecipientType.TO).length);
        String replyTo = m.getHeader("Reply-To", ",");
        // The {reply-to} marker had no value, so a missing header and a blank one are both
        // accepted.
        assertTrue(replyTo == null || replyTo.isBlank(), replyTo);
        assertTrue(m.getContent().toString().contains("The event starts soon."));
    }

    @Test
    void aMessageWithoutFromIsRefused() {
        assertThrows(Exception.class, () -> Mail.sendMail("To: a@airspeed.test\nSubject: x\n\nbody\n", "utf-8", false, false));
    }

    @Test
    void anUnreachableServerGivesFalse() throws Exception {
        // A port that was just freed has no listener, so the connection fails; the finally block
        // puts back GreenMail's port whatever order the tests run in.
        System.setProperty("mail.smtp.port", String.valueOf(freePort()));
        try {
            assertFalse(Mail.sendMail("From: host@airspeed.test\nTo: a@airspeed.test\nSubject: x\n\nbody\n", "utf-8", false, false));
        } finally {
            System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
        }
    }
}
