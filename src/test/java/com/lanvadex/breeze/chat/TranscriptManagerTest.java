/*
 * Points ConfigProperty.contentPath at a temporary directory and feeds TranscriptManager.handle
 * XML events that name a sco. It then parses transcripts/<sco>.xml to check which messages landed
 * and that the file stays one well-formed transcript. The ConfigProperty fields are static, so
 * each test sets them before its first event.
 */
package com.lanvadex.breeze.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.Sco;

import java.nio.file.Files;
import java.nio.file.Path;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TranscriptManagerTest {
    /**
     * The sco id goes in a child named by Sco.ID; the text child is left out when text is null, as
     * for close.
     */
    private static Element event(String name, String sco, String text) {
        Element e = new Element(name).addContent(new Element(Sco.ID).addContent(sco));
        return text == null ? e : e.addContent(new Element("text").addContent(text));
    }

    @Test
    void chatEventsLandInTheScosTranscriptAndCloseEndsIt(@TempDir Path dir) throws Exception {
        ConfigProperty.contentPath = dir + "/";
        ConfigProperty.maxOpenTranscriptFiles = 10;
        // With private messages excluded, the message marked private below must not be written.
        ConfigProperty.meetingPrivateMessagesInTranscripts = false;
        TranscriptManager.handle(event("message", "11", "hello"));
        Element secret = event("message", "11", "psst");
        secret.setAttribute("private", "true");
        TranscriptManager.handle(secret);
        TranscriptManager.handle(event("close", "11", null));
        TranscriptManager.closeTranscriptFile(TranscriptManager.transcriptFile("11"));
        Element root = new SAXBuilder().build(TranscriptManager.transcriptFile("11")).getRootElement();
        assertEquals(1, root.getChildren("message").size());
        assertEquals("hello", root.getChild("message").getChildText("text"));
        // Calling closeTranscriptFile after the close event must not add a second end tag: the
        // file holds exactly one </transcript>.
        assertEquals(1, Files.readString(dir.resolve("transcripts/11.xml")).split("</transcript>", -1).length - 1);
    }

    @Test
    void eventsAfterACloseStayInsideTheTranscript(@TempDir Path dir) throws Exception {
        ConfigProperty.contentPath = dir + "/";
        ConfigProperty.maxOpenTranscriptFiles = 10;
        TranscriptManager.handle(event("message", "12", "first"));
        TranscriptManager.handle(event("close", "12", null));
        // A message after a close still lands inside the root, so the file parses and holds both
        // messages in order.
        TranscriptManager.handle(event("message", "12", "second"));
        TranscriptManager.handle(event("close", "12", null));
        Element root = new SAXBuilder().build(TranscriptManager.transcriptFile("12")).getRootElement();
        assertEquals(2, root.getChildren("message").size());
        assertEquals("second", ((Element) root.getChildren("message").get(1)).getChildText("text"));
    }
}
