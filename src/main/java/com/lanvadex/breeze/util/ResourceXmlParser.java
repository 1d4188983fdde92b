/*
 * Reads an XML message log and collects the file and link resources announced in it. parse keeps
 * only playEvent Messages that carry a String of setResourceInfoSo. It hands every "change" Object
 * in their Array to handleChange. handleChange reads resourceType and routes the entry either to a
 * file map keyed by scoId or to a link map keyed by resourceId. Repeated changes for one key are
 * merged into the same object, and the Result holds both lists in order of first appearance.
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

public final class ResourceXmlParser {

    /**
     * parse builds one per call, and each list is a new ArrayList filled from a map's values.
     */
    public static final class Result {
        private final List<FileInfo> files;
        private final List<LinkInfo> links;

        private Result(List<FileInfo> files, List<LinkInfo> links) {
            this.files = files;
            this.links = links;
        }

        public List<FileInfo> getFiles() { return files; }
        public List<LinkInfo> getLinks() { return links; }
    }
    
    /**
     * One file resource; only scoId is fixed, and update can replace the other fields on later
     * changes.
     */
    public static final class FileInfo {
        private final String scoId;
        private String name;
        private String encodedName;
        private String playbackFileName;
        /**
         * 0 means no usable size has been seen yet.
         */
        private long size;
        private String extension;

        private FileInfo(String scoId, String name, String encodedName,
                         String playbackFileName, long size, String extension) {
            this.scoId = scoId;
            this.name = name;
            this.encodedName = encodedName;
            this.playbackFileName = playbackFileName;
            this.size = size;
            this.extension = extension;
        }

        public String getScoId() { return scoId; }
        public String getName() { return name; }
        public String getEncodedName() { return encodedName; }
        public String getPlaybackFileName() { return playbackFileName; }
        public long getSize() { return size; }
        public String getExtension() { return extension; }

        /**
         * Each argument overwrites only when it is non-null and non-empty, or positive for size.
         * handleChange turns a missing encodedName or extension into "", so an absent value never
         * erases one stored earlier.
         */
        private void update(String newName, String newEncodedName,
                            String newPlaybackFileName, Long newSize, String newExtension) {
            if (newName != null && !newName.isEmpty()) {
                this.name = newName;
            }
            if (newEncodedName != null && !newEncodedName.isEmpty()) {
                this.encodedName = newEncodedName;
            }
            if (newPlaybackFileName != null && !newPlaybackFileName.isEmpty()) {
                this.playbackFileName = newPlaybackFileName;
            }
            if (newSize != null && newSize > 0) {
                this.size = newSize;
            }
            if (newExtension != null && !newExtension.isEmpty()) {
                this.extension = newExtension;
            }
        }
    }

    /**
     * One link resource keyed by resourceId; url, name and encodedName follow the same non-empty
     * overwrite rule as FileInfo.
     */
    public static final class LinkInfo {
    	private final String resourceId;
    	private String url;
    	private String name;
    	private String encodedName;

    	private LinkInfo(String resourceId, String url, String name, String encodedName) {
    		this.resourceId = resourceId;
    		this.url = url;
    		this.name = name;
    		this.encodedName = encodedName;
    	}

    	public String getResourceId() { return resourceId; }
    	public String getUrl() { return url; }
    	public String getName() { return name; }
    	public String getEncodedName() { return encodedName; }

    	private void update(String newUrl, String newName, String newEncodedName) {
    		if (newUrl != null && !newUrl.isEmpty()) {
    			this.url = newUrl;
    		}
    		if (newName != null && !newName.isEmpty()) {
    			this.name = newName;
    		}
    		if (newEncodedName != null && !newEncodedName.isEmpty()) {
    			this.encodedName = newEncodedName;
    		}
    	}
    }

    private ResourceXmlParser() { }

    public static Result parse(InputStream xmlStream) throws Exception {
        SAXBuilder builder = new SAXBuilder();
        // no external entities or DTDs
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document doc = builder.build(xmlStream);
        Element root = doc.getRootElement();

        List<Element> messages = root.getChildren("Message");
        Map<String, FileInfo> filesByScoId = new LinkedHashMap<String, FileInfo>();
        // Files and links are kept in separate maps, so a scoId and a resourceId with the same
        // text never collide.
        Map<String, LinkInfo> linksByResourceId = new LinkedHashMap<String, LinkInfo>();

        for (Element msg : messages) {
            if (!"playEvent".equals(msg.getChildText("Method"))) {
                continue;
            }

            boolean isResourceSo = false;
            for (Element s : msg.getChildren("String")) {
                // The message counts as resource info only when a String child's whole text
                // matches exactly; all other messages are skipped.
                if ("setResourceInfoSo".equals(s.getText())) {
                    isResourceSo = true;
                    break;
                }
            }
            if (!isResourceSo) {
                continue;
            }

            // A message without an Array has no entries to apply.
            Element array = msg.getChild("Array");
            if (array == null) {
                continue;
            }

            for (Element obj : array.getChildren("Object")) {
                String code = obj.getChildText("code");
                if (code == null) {
                    continue;
                }

                // The null check above is needed because a switch on a null String throws
                // NullPointerException.
                switch (code) {
                    case "change":
                        handleChange(obj, filesByScoId, linksByResourceId);
                        break;
                    case "delete":
                    default:
                        // 先不处理 delete，本地暂时不删除记录
                        break;
                }
            }
        }

        // 自定义返回结果，包含文件和 Link
        return new Result(new ArrayList<FileInfo>(filesByScoId.values()),
                          new ArrayList<LinkInfo>(linksByResourceId.values()));
    }

    private static void handleChange(Element changeObj,
                                     Map<String, FileInfo> filesByScoId,
                                     Map<String, LinkInfo> linksByResourceId) {
        Element newValue = changeObj.getChild("newValue");
        if (newValue == null || newValue.getChildren().isEmpty()) {
            return;
        }

        // An entry whose resourceType is missing, or is neither "file" nor "link", falls through
        // both branches and is ignored.
        String resourceType = newValue.getChildText("resourceType");
        
        if ("file".equals(resourceType)) {
        	String scoId = newValue.getChildText("scoId");
            String name = newValue.getChildText("name");
            String encodedName = newValue.getChildText("encodedName");
            String playbackFileName = newValue.getChildText("playbackFileName");
            String extension = newValue.getChildText("extension");
            
            // update ignores empty strings, so normalising to "" only matters for a newly created
            // FileInfo, which then never stores null for these two fields.
            if (extension == null || extension.isEmpty()) extension = "";
            if (encodedName == null || encodedName.isEmpty()) encodedName = "";
            
            // A missing, empty or non-numeric size stays 0; e.g. "1e3" fails Long.parseLong and is
            // ignored.
            long size = 0L;
            try {
                String sizeStr = newValue.getChildText("size");
                if (sizeStr != null && !sizeStr.isEmpty()) {
                    size = Long.parseLong(sizeStr);
                }
            } catch (NumberFormatException ignore) {
            }

            // The scoId check comes after all fields are read, so an entry without a scoId is
            // dropped whole.
            if (scoId == null || scoId.isEmpty()) {
                return;
            }

            FileInfo info = filesByScoId.get(scoId);
            if (info == null) {
                info = new FileInfo(scoId, name, encodedName, playbackFileName, size, extension);
                filesByScoId.put(scoId, info);
            } else {
                // A size of 0 becomes null so the stored size is kept; e.g. a stored 5000 survives
                // a later change with an empty size.
                info.update(name, encodedName, playbackFileName,
                        size > 0 ? size : null,
                        extension);
            }
        } else if ("link".equals(resourceType)) {
        	String resourceId = newValue.getChildText("resourceId");
            String url = newValue.getChildText("url");
            String name = newValue.getChildText("name");
            String encodedName = newValue.getChildText("encodedName");
            
            // As with files, "" keeps a new LinkInfo from holding a null encodedName, while update
            // still ignores it.
            if (encodedName == null || encodedName.isEmpty()) encodedName = "";
            
            // A link without a resourceId cannot be keyed and is dropped.
            if (resourceId == null || resourceId.isEmpty()) {
                return;
            }

            LinkInfo li = linksByResourceId.get(resourceId);
            if (li == null) {
            	li = new LinkInfo(resourceId, url, name, encodedName);
            	linksByResourceId.put(resourceId, li);
            } else {
            	// Merges into the existing entry, whose place in the returned list stays where its
            	// resourceId first appeared.
            	li.update(url, name, encodedName);
            }
        }
    }
}
