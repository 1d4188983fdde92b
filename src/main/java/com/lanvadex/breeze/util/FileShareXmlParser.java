/*
 * Reads an XML message log and collects the files announced in it. parse walks each Message
 * element and keeps only playEvent messages tagged with a String of setfileInfo_so. It passes
 * every Object with code "change" in their Array to handleChange. handleChange merges each
 * newValue into a map keyed by scoId, so repeated changes to one file update a single FileInfo.
 * The returned list keeps the order in which each scoId was first seen.
 */
package com.lanvadex.breeze.util;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

public final class FileShareXmlParser {

    public static final class FileInfo {
        private final String scoId;
        private String name;
        private String downloadUrl;
        /**
         * Stays 0 when the XML gave no size or one that could not be parsed.
         */
        private long size;

        private FileInfo(String scoId, String name, String downloadUrl, long size) {
            this.scoId = scoId;
            this.name = name;
            this.downloadUrl = downloadUrl;
            this.size = size;
        }

        public String getScoId() { return scoId; }
        public String getName() { return name; }
        public String getDownloadUrl() { return downloadUrl; }
        public long getSize() { return size; }

        /**
         * Only non-empty strings and positive sizes overwrite, so a later change that omits a
         * field keeps the earlier value; e.g. a stored name "a.pdf" survives a change that has no
         * name child.
         */
        private void update(String newName, String newDownloadUrl, Long newSize) {
            if (newName != null && !newName.isEmpty()) {
                this.name = newName;
            }
            if (newDownloadUrl != null && !newDownloadUrl.isEmpty()) {
                this.downloadUrl = newDownloadUrl;
            }
            if (newSize != null && newSize > 0) {
                this.size = newSize;
            }
        }

        @Override
        public String toString() {
            return "FileInfo{" +
                    "scoId='" + scoId + '\'' +
                    ", name='" + name + '\'' +
                    ", size=" + size +
                    ", downloadUrl='" + downloadUrl + '\'' +
                    '}';
        }
    }

    private FileShareXmlParser() { }

    public static List<FileInfo> parse(InputStream xmlStream) throws Exception {
        SAXBuilder builder = new SAXBuilder();
        // no external entities or DTDs
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document doc = builder.build(xmlStream);
        Element root = doc.getRootElement();

        List<Element> messages = root.getChildren("Message");
        // LinkedHashMap keeps the first-insertion order of scoIds; updating an existing scoId does
        // not move it.
        Map<String, FileInfo> filesByScoId = new LinkedHashMap<String, FileInfo>();

        for (Element msg : messages) {
            // getChildText returns null when there is no Method child, and equals on the literal
            // then just skips the message.
            if (!"playEvent".equals(msg.getChildText("Method"))) {
                continue;
            }

            boolean isSetFileInfo = false;
            for (Element str : msg.getChildren("String")) {
                // Each String child's whole text is compared, so one matching String among several
                // is enough.
                if ("setfileInfo_so".equals(str.getText())) {
                    isSetFileInfo = true;
                    break;
                }
            }
            if (!isSetFileInfo) {
                continue;
            }

            Element array = msg.getChild("Array");
            if (array == null) {
                continue;
            }

            for (Element obj : array.getChildren("Object")) {
                String code = obj.getChildText("code");
                if (code == null) {
                    continue;
                }

                switch (code) {
                    case "change":
                        handleChange(obj, filesByScoId);
                        break;
                    case "delete":
                    default:
                        // delete 先不删除本地记录
                        break;
                }
            }
        }

        return new ArrayList<FileInfo>(filesByScoId.values());
    }

    private static void handleChange(Element changeObj,
                                     Map<String, FileInfo> filesByScoId) {
        Element newValue = changeObj.getChild("newValue");
        // A missing newValue, or one with no child elements, has nothing to merge.
        if (newValue == null || newValue.getChildren().isEmpty()) {
            return;
        }

        String scoId = newValue.getChildText("scoId");
        String name = newValue.getChildText("name");
        String downloadUrl = newValue.getChildText("playbackFileName");
        // A missing, empty or non-numeric size leaves 0; e.g. "12x" makes Long.parseLong throw
        // NumberFormatException, which is swallowed so the rest of the entry still counts.
        long size = 0L;
        try {
            String sizeStr = newValue.getChildText("size");
            if (sizeStr != null && !sizeStr.isEmpty()) {
                size = Long.parseLong(sizeStr);
            }
        } catch (NumberFormatException ignore) {
        }

        // An entry without a scoId cannot be keyed, so it is dropped even if it has a name or URL.
        if (scoId == null || scoId.isEmpty()) {
            return;
        }

        FileInfo info = filesByScoId.get(scoId);
        if (info == null) {
            info = new FileInfo(scoId, name, downloadUrl, size);
            filesByScoId.put(scoId, info);
        } else {
            // A size of 0 is passed as null so update keeps the stored size; e.g. a stored 2048
            // stays after a later change with size 0.
            info.update(name, downloadUrl, size > 0 ? size : null);
        }
    }
}
