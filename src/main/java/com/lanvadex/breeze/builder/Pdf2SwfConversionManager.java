/*
 * Gates PDF conversions: each call is counted, refused when conversion is off or when waiting plus
 * running requests already fill the limit plus the queue limit, and otherwise added to the shared
 * requests list and blocked on the slots monitor until fewer than limit conversions run. The
 * request stays in that list from admission to return, so monitoring code can read its status or
 * abort it. After a slot is granted, the status is checked once before the converter starts.
 * running and limit are guarded by slots, and every slot taken is given back in a finally block
 * that wakes the waiting callers.
 */
package com.lanvadex.breeze.builder;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.monitoring.cache.Pdf2SwfData;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs PDF conversions with the converter program <BIN_PATH>Pdf2Swf (arguments: the pdf, the
 * output folder, the per-page timeout in seconds), at most PDF2SWF_CONCURRENCY_LIMIT at once and
 * PDF2SWF_QUEUE_LIMIT waiting. The converter writes a breeze-manifest.xml beside the pdf.
 */
public class Pdf2SwfConversionManager
{
    private static final Logger logger = LogManager.getLogger(Pdf2SwfConversionManager.class);
    private static final List<Pdf2SwfConverter> requests = new CopyOnWriteArrayList<Pdf2SwfConverter>();
    private static final Pdf2SwfData data = new Pdf2SwfData();
    private static final Object slots = new Object();
    /**
     * Only the configured value is floored at 1; a value passed to setPdf2SwfConcurrencyLimit is
     * stored as given.
     */
    private static int limit = Math.max(1, ConfigProperty.pdf2swfConcurrencyLimit);
    private static int running = 0;

    public static List<Pdf2SwfConverter> getCurrentConversionRequestsList() { return requests; }

    public static Pdf2SwfData getPdf2SwfMonitoringData() { return data; }

    public static void setPdf2SwfConcurrencyLimit(int newLimit)
    {
        synchronized (slots)
        {
            limit = newLimit;
            // A raised limit lets waiting callers start at once. A lowered one stops no running
            // conversion; new callers simply wait until running drops below it.
            slots.notifyAll();
        }
    }

    /** Returns the manifest name, or null when the converter failed; a full queue is refused. */
    public static String convertPdf2Swf(Context ctx, String inFile, Id sourceScoId) throws Exception
    {
        data.addConversionRequests(1);
        if (!ConfigProperty.pdf2swfEnabled)
        {
            data.addUnsupportedRequests(1);
            throw new StatusException.NotSupported();
        }
        // Example: a limit of 2 and a queue limit of 3 admit five requests at a time, two
        // converting and three waiting; a sixth is rejected.
        if (requests.size() >= limit + ConfigProperty.pdf2swfQueueLimit)
        {
            data.addRejections(1);
            throw new Exception("pdf2swf conversion queue is full");
        }
        Pdf2SwfConverter conv = new Pdf2SwfConverter(sourceScoId, ConfigProperty.pdf2swfPageTimeout);
        requests.add(conv);
        try
        {
            synchronized (slots)
            {
                while (running >= limit)
                {
                    // wait releases the monitor. The loop re-tests because notifyAll wakes every
                    // waiter, and the limit may have changed meanwhile.
                    slots.wait();
                }
                running++;
            }
            try
            {
                // A request aborted while it waited returns null without running the converter,
                // and the finally below still gives its slot back.
                if ("aborted".equals(conv.getStatus()))
                {
                    return null;
                }
                File pdf = new File(inFile);
                data.addFileSize(pdf.length());
                ProcessBuilder pb = new ProcessBuilder(ConfigProperty.binPath + "Pdf2Swf", inFile,
                        pdf.getParent(), Integer.toString(ConfigProperty.pdf2swfPageTimeout)).inheritIO();
                long start = System.currentTimeMillis();
                Process process = pb.start();
                conv.started(process);
                // Blocks until the converter exits; an abort destroys the process, which ends this
                // wait.
                int ret = process.waitFor();
                data.addConversionTime(System.currentTimeMillis() - start);
                logger.info("Pdf2Swf " + inFile + " returned " + ret);
                // Both a zero exit code and a manifest file in the pdf's folder are needed for
                // success.
                if (ret == 0 && new File(pdf.getParent(), BreezePackage.PACKAGE_MANIFEST).isFile())
                {
                    data.addSuccessfulConversions(1);
                    return BreezePackage.PACKAGE_MANIFEST;
                }
                return null;
            }
            finally
            {
                synchronized (slots)
                {
                    running--;
                    slots.notifyAll();
                }
            }
        }
        finally
        {
            // Kept in the outer finally so the request also leaves the list when the wait is
            // interrupted. In that case running was never raised, and the inner finally does not
            // run.
            requests.remove(conv);
        }
    }
}
