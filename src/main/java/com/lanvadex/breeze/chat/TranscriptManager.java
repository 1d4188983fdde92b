package com.lanvadex.breeze.chat;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.Sco;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Meeting chat transcripts. Chat events put on chatEventQueue (each with a sco-id child) are
 * appended to CONTENT_PATH/transcripts/&lt;sco-id&gt;.xml by one writer thread; a "close" event
 * ends that file. Private messages (private="true") are left out unless
 * MEETING_PRIVATE_CHAT_IN_TRANSCRIPTS; at most MAX_OPEN_TRANSCRIPT_FILES stay open.
 * flush-transcripts (run at shutdown) writes out and closes every open file.
 */
public class TranscriptManager extends ActionDispatcher {
    private static final Logger logger = LogManager.getLogger(TranscriptManager.class);
    static final String ROOT = "transcript";
    private static final String END = "</" + ROOT + ">";

    public static final BlockingQueue<Element> chatEventQueue = new LinkedBlockingQueue<>();

    private static final Map<String, Writer> open = new LinkedHashMap<String, Writer>(16, 0.75f, true) {
        protected boolean removeEldestEntry(Map.Entry<String, Writer> e) {
            if (size() <= Math.max(1, ConfigProperty.maxOpenTranscriptFiles)) return false;
            quietClose(e.getValue());
            return true;
        }
    };

    static {
        new FlushTranscripts();
        new ChatEventNotify();
        Thread writer = new Thread(TranscriptManager::drain, "chat-transcript-writer");
        writer.setDaemon(true);
        writer.start();
    }

    private static void drain() {
        while (true) {
            try {
                handle(chatEventQueue.take());
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                logger.error("Chat transcript event failed", e);
            }
        }
    }

    static File transcriptFile(String scoId) {
        return new File(ConfigProperty.contentPath + "transcripts", scoId + ".xml");
    }

    static synchronized void handle(Element event) throws IOException {
        String scoId = event.getChildTextTrim(Sco.ID);
        if (scoId == null) return;
        if ("close".equals(event.getName())) {
            Writer w = open.remove(scoId);
            if (w != null) quietClose(w);
            File f = transcriptFile(scoId);
            if (f.isFile()) closeTranscriptFile(f);
            return;
        }
        if ("true".equals(event.getAttributeValue("private")) && !ConfigProperty.meetingPrivateMessagesInTranscripts) return;
        Writer w = open.get(scoId);
        if (w == null) {
            File f = transcriptFile(scoId);
            f.getParentFile().mkdirs();
            boolean fresh = !f.exists();
            if (!fresh) reopenTranscriptFile(f);
            w = new OutputStreamWriter(new FileOutputStream(f, true), StandardCharsets.UTF_8);
            if (fresh) w.write("<" + ROOT + ">\n");
            open.put(scoId, w);
        }
        w.write(new XMLOutputter().outputString(event) + "\n");
        w.flush();
    }

    /** Ends a transcript file with its closing tag unless it already has one. */
    public static void closeTranscriptFile(File file) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            if (!new String(readTail(f), StandardCharsets.UTF_8).trim().endsWith(END)) {
                f.seek(f.length());
                f.write((END + "\n").getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** Drops a trailing closing tag so that further events stay inside the root element. */
    private static void reopenTranscriptFile(File file) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            byte[] tail = readTail(f);
            String s = new String(tail, StandardCharsets.ISO_8859_1);
            int i = s.lastIndexOf(END);
            if (i >= 0 && s.substring(i + END.length()).trim().isEmpty()) f.setLength(f.length() - tail.length + i);
        }
    }

    /** The last bytes of a transcript file, enough to hold its closing tag and a line end. */
    private static byte[] readTail(RandomAccessFile f) throws IOException {
        byte[] tail = new byte[(int) Math.min(f.length(), END.length() + 2)];
        f.seek(f.length() - tail.length);
        f.readFully(tail);
        return tail;
    }

    private static class FlushTranscripts extends ActionHandler {
        public String getName() { return "flush-transcripts"; }
        public int getUpdate() { return 0; }
        public long getAccess() { return 4L; }
        public String getModuleId() { return "MEETING"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) {
            synchronized (TranscriptManager.class) {
                open.values().forEach(TranscriptManager::quietClose);
                open.clear();
            }
        }
    }

    /**
     * A chat event of the meeting server: RTMPHandler hands over its event map as sent (keys keep
     * their underscores, one value each); it goes on chatEventQueue as an "event" element with a
     * child per entry ("private" becomes the attribute the writer filters on), unless
     * MEETING_CHAT_TRANSCRIPTS is off, as for the "close" event of RTMPHandler.closeMeetingSession.
     */
    private static class ChatEventNotify extends ActionHandler {
        public String getName() { return "chat-event-notify"; }
        public int getUpdate() { return 0; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return "MEETING"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            if (ConfigProperty.meetingChatTranscriptsDisabled) return;
            Element event = new Element("event");
            for (Map.Entry<String, String[]> e : req.getMap().entrySet()) {
                if ("private".equals(e.getKey())) event.setAttribute("private", e.getValue()[0]);
                else event.addContent(new Element(e.getKey()).addContent(e.getValue()[0]));
            }
            chatEventQueue.put(event);
        }
    }

    private static void quietClose(Writer w) {
        try { w.close(); } catch (IOException ignored) { }
    }
}
