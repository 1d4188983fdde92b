/*
 * Reads an XML message log and collects the URLs pushed in it. parse keeps only playEvent Messages
 * with a String of setUrlInfoSo and passes each "change" Object in their Array to handleChange.
 * handleChange merges the urlId, url and urlName of its newValue into one LinkInfo per urlId. The
 * returned list follows the order in which each urlId first appeared. LinkKey is a url-and-name
 * value pair whose equals and hashCode agree, so it can serve as a map or set key.
 */
package com.lanvadex.breeze.util;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

public final class UrlPushXmlParser {

    public static final class LinkInfo {
        /**
         * The merge key; it is fixed at construction, while url and name may change.
         */
        private final String urlId;
        private String url;
        private String name;

        private LinkInfo(String urlId, String url, String name) {
            this.urlId = urlId;
            this.url = url;
            this.name = name;
        }

        public String getUrlId() { return urlId; }
        public String getUrl() { return url; }
        public String getName() { return name; }

        /**
         * Only non-null, non-empty values overwrite, so a change that omits urlName keeps the
         * earlier name; e.g. "Docs" stays when a later change brings only a new url.
         */
        private void update(String newUrl, String newName) {
            if (newUrl != null && !newUrl.isEmpty()) {
                this.url = newUrl;
            }
            if (newName != null && !newName.isEmpty()) {
                this.name = newName;
            }
        }
        
        @Override
        public String toString() {
            return "LinkInfo{" +
                    "urlId='" + urlId + '\'' +
                    ", name='" + name + '\'' +
                    ", url='" + url + '\'' +
                    '}';
        }
    }
    
    /**
     * Two keys are equal when both url and name match; Objects.equals and Objects.hash treat null
     * as an ordinary value, so (null, "x") equals (null, "x") and both give the same hash.
     */
    public static final class LinkKey {
        private final String url;
        private final String name;

        public LinkKey(String url, String name) {
            this.url = url;
            this.name = name;
        }

        public String getUrl() { return url; }
        public String getName() { return name; }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            LinkKey other = (LinkKey) o;
            return Objects.equals(url, other.url)
                && Objects.equals(name, other.name);
        }

        @Override
        public int hashCode() {
            return Objects.hash(url, name);
        }
    }

    private UrlPushXmlParser() { }

    public static List<LinkInfo> parse(InputStream in) throws Exception {
        SAXBuilder builder = new SAXBuilder();
        // no external entities or DTDs
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document doc = builder.build(in);
        Element root = doc.getRootElement();

        List<Element> messages = root.getChildren("Message");
        // Keyed by urlId; LinkedHashMap keeps the order in which each urlId was first seen.
        Map<String, LinkInfo> map = new LinkedHashMap<String, LinkInfo>();

        for (Element msg : messages) {
            if (!"playEvent".equals(msg.getChildText("Method"))) {
                continue;
            }

            // 只处理 setUrlInfoSo
            boolean isUrlPush = false;
            for (Element s : msg.getChildren("String")) {
                if ("setUrlInfoSo".equals(s.getText())) {
                    isUrlPush = true;
                    break;
                }
            }
            if (!isUrlPush) continue;

            Element arr = msg.getChild("Array");
            if (arr == null) continue;

            for (Element obj : arr.getChildren("Object")) {
                String code = obj.getChildText("code");
                // This null check matters because a switch on a null String throws
                // NullPointerException.
                if (code == null) continue;

                switch (code) {
                    case "change":
                        handleChange(obj, map);
                        break;
                    case "delete":
                    default:
                        // 暂不处理 delete
                        break;
                }
            }
        }

        return new ArrayList<LinkInfo>(map.values());
    }

    private static void handleChange(Element changeObj, Map<String, LinkInfo> map) {
        Element newValue = changeObj.getChild("newValue");
        // A newValue with no children is not rejected here, but it yields a null urlId and is
        // dropped by the check below.
        if (newValue == null) return;

        String urlId = newValue.getChildText("urlId");
        String url = newValue.getChildText("url");
        // The name comes from the urlName child, not a name child.
        String name = newValue.getChildText("urlName");

        // An entry without a urlId cannot be keyed, so it is dropped even if it has a url.
        if (urlId == null || urlId.isEmpty()) return;

        LinkInfo li = map.get(urlId);
        if (li == null) {
            li = new LinkInfo(urlId, url, name);
            map.put(urlId, li);
        } else {
            li.update(url, name);
        }
    }
}
