package com.lanvadex.breeze.ccapp;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

/**
 * Turns the closed captions a recording holds as XML (files named *caption*.xml in its folder,
 * each a list of &lt;caption start="ms" end="ms"&gt;text&lt;/caption&gt;) into one WebVTT file,
 * &lt;recording name&gt;.vtt, in the same folder.
 */
public class CCXMLConverter {

    public File XMLToVttFile(String path, String recordingName) throws Exception {
        File folder = new File(path);
        File[] xmlFiles = folder.listFiles((d, n) -> n.toLowerCase().contains("caption") && n.toLowerCase().endsWith(".xml"));
        File vtt = new File(folder, recordingName + ".vtt");
        try (Writer out = Files.newBufferedWriter(vtt.toPath(), StandardCharsets.UTF_8)) {
            out.write("WEBVTT\n");
            if (xmlFiles != null) {
                java.util.Arrays.sort(xmlFiles);
                for (File f : xmlFiles) {
                    for (Element c : new SAXBuilder().build(f).getRootElement().getDescendants(new org.jdom2.filter.ElementFilter("caption"))) {
                        out.write("\n" + time(c.getAttributeValue("start")) + " --> " + time(c.getAttributeValue("end")) + "\n" + c.getTextTrim() + "\n");
                    }
                }
            }
        }
        return vtt;
    }

    /** Milliseconds as hh:mm:ss.mmm. */
    static String time(String ms) throws IOException {
        long t = Long.parseLong(ms.trim());
        return String.format("%02d:%02d:%02d.%03d", t / 3600000, t / 60000 % 60, t / 1000 % 60, t % 1000);
    }
}
