package com.lanvadex.breeze.log4j;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvadex.airspeed.Log;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.junit.jupiter.api.Test;

/** The access and custom-error logs, configured with their layouts as in the shipped log4j2.xml. */
class LogLayoutTest {

    @Test
    void eachLogFileStartsWithTheHeaderAndHoldsTheLines() throws Exception {
        Path dir = Files.createTempDirectory("logs");
        Path cfg = dir.resolve("log4j2.xml");
        Files.writeString(cfg, "<Configuration><Appenders>"
                + "<File name=\"a\" fileName=\"" + dir.resolve("access.log") + "\"><AccessLogLayout/></File>"
                + "<File name=\"e\" fileName=\"" + dir.resolve("error.log") + "\"><CustErrorLogLayout pattern=\"%p&#9;%m%n\"/></File>"
                + "</Appenders><Loggers><Logger name=\"ACCESS\" level=\"info\" additivity=\"false\"><AppenderRef ref=\"a\"/></Logger>"
                + "<Logger name=\"CUSTERROR\" level=\"info\" additivity=\"false\"><AppenderRef ref=\"e\"/></Logger>"
                + "<Root level=\"off\"/></Loggers></Configuration>");
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        URI old = ctx.getConfigLocation();
        ctx.setConfigLocation(cfg.toUri());
        try {
            Log.access.log("API", "IA_OK", "ops", "GET /api/xml?action=common-info", "0", null, "12", "3");
            Log.custError.log("MEETING", "CS_FMS_CON_BROKEN", null);
        } finally {
            ctx.setConfigLocation(old);
        }
        List<String> access = Files.readAllLines(dir.resolve("access.log"));
        assertEquals("#Version: 1.0", access.get(0));
        assertTrue(access.get(4).startsWith("#Fields: date\ttime\tx-comment\tx-module"), access.get(4));
        assertTrue(access.get(5).matches("\\d{4}-\\d\\d-\\d\\d\t\\d\\d:\\d\\d:\\d\\d\tAPI\tIA_OK\tops\tGET /api/xml\\?action=common-info\t0\tnull\t12\t3"),
                access.get(5));
        List<String> error = Files.readAllLines(dir.resolve("error.log"));
        assertTrue(error.get(2).startsWith("#Software: "), error.get(2));
        assertEquals("FATAL\tMEETING\tCS_FMS_CON_BROKEN\tnull\tnull\tnull\tnull\tnull\tnull", error.get(5));
    }
}
