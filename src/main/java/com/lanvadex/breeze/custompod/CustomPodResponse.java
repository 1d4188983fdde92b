/*
 * Turns custom pod records into SAX events for an action response. PodListActionResponseWrapper
 * walks a list of pods and filters them against an allow set, unless includeAll is set. It hands
 * each pod it keeps to PodInfoActionResponseWrapper, which writes one element with nested
 * publisher, version, support, assets and pricing sections. The remaining nested classes only hold
 * data and expose it through getters. Version's getter passes versionString through
 * convertVersion, and asset URLs and the download link are resolved through
 * CustomPodManager.getFullUrl using the pod id.
 */
package com.lanvadex.breeze.custompod;

import com.lanvadex.airspeed.ActionResponse.Atts;
import com.lanvadex.airspeed.ActionResponse.Response;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.xml.sax.DocumentHandler;
import org.xml.sax.SAXException;

import static com.lanvadex.airspeed.ActionResponse.addElement;

public class CustomPodResponse {
    /**
     * Writes one element named by the caller, holding one "pod" child for each pod that passes the
     * allow filter. Pods are written in list order.
     */
    public static class PodListActionResponseWrapper extends Response {

        private final List<CustomPod> pods;

        public List<CustomPod> getPods() {
            return pods;
        }

        /**
         * Ids of the pods counted as selected; when null, every pod counts as selected.
         */
        final Set<String> allowPods;

        /**
         * When true, pods outside allowPods are still written, marked with enabled false instead
         * of being dropped.
         */
        final boolean includeAll;

        /**
         * The list and set are kept as given, so later changes to them by the caller show up in
         * the next parse.
         */
        public PodListActionResponseWrapper(final List<CustomPod> feeds, final Set<String> allowPods, boolean includeAll) {
            this.pods = feeds;
            this.allowPods = allowPods;
            this.includeAll = includeAll;
        }


        @Override
        public void parse(final DocumentHandler dh, final String name) throws Exception {
            // The wrapper element carries no attributes; both arrays are empty.
            dh.startElement(name, new Atts(new String[0], new String[0]));
            // A null or empty pod list still produces the outer element, just with no children.
            if (CollectionUtils.isNotEmpty(this.pods)) {
                for (final CustomPod pod : this.pods) {
                    // Example: with allowPods {"a"} and includeAll false, pod "a" is written with
                    // enabled true and pod "b" is skipped. With includeAll true, "b" is also
                    // written, with enabled false.
                    boolean selected = this.allowPods == null || this.allowPods.contains(pod.getId());
                    if (!this.includeAll && !selected ) {
                        continue;
                    }

                    // The selection flag is always passed as a present Optional, so every pod
                    // written from a list carries an enabled element.
                    final PodInfoActionResponseWrapper dw = new PodInfoActionResponseWrapper(pod, Optional.of(selected));
                    dw.parse(dh, "pod");
                }
            }
            dh.endElement(name);

        }
    }

    /**
     * Writes a single pod as an element named by the caller. Optional sections are written only
     * when the pod holds them, and enabled is written only when the Optional is present.
     */
    public static class PodInfoActionResponseWrapper extends Response {

        private final CustomPod pod;
        /**
         * An empty Optional leaves the enabled element out; the list wrapper always supplies a
         * value.
         */
        private final Optional<Boolean> enabled;

        public CustomPod getPod() {
            return pod;
        }

        public PodInfoActionResponseWrapper(final CustomPod pod, final Optional<Boolean> enabled) {
            this.pod = pod;
            this.enabled = enabled;
        }

        @Override
        public void parse(final DocumentHandler dh, final String name) throws Exception {
            dh.startElement(name, new Atts(new String[0], new String[0]));
            addElement(dh, "id", this.pod.getId());
            addElement(dh, "name", this.pod.getName());
            addElement(dh, "type", this.pod.getType());
            addElement(dh, "summary", this.pod.getSummary());
            addElement(dh, "description", this.pod.getDescription());
            addElement(dh, "releaseNotes", this.pod.getReleaseNotes());

            // The publisher, version, support, assets and pricing sections are each guarded by a
            // null check, so a pod without them gets no empty element for them.
            if (this.pod.getPublisher() != null) {
                dh.startElement("publisher", new Atts(new String[0], new String[0]));
                addElement(dh, "id", this.pod.getPublisher().getId());
                addElement(dh, "name", this.pod.getPublisher().getName());
                addElement(dh, "website", this.pod.getPublisher().getWebsite());
                dh.endElement("publisher");
            }

            if (this.pod.getVersion() != null) {
                dh.startElement("version", new Atts(new String[0], new String[0]));
                addElement(dh, "id", this.pod.getVersion().getId());
                // getVersionString already pads the value to at least three parts through
                // convertVersion.
                addElement(dh, "versionString", this.pod.getVersion().getVersionString());
                if (CollectionUtils.isNotEmpty(this.pod.getVersion().getLanguageCodes())) {
                    dh.startElement("languageCodes", new Atts(new String[0], new String[0]));
                    // forEach takes a lambda that cannot throw the checked SAXException, so the
                    // exception is wrapped in a RuntimeException. It then leaves parse unchecked
                    // instead of as the declared Exception.
                    this.pod.getVersion().getLanguageCodes().forEach(lang -> {
                        try {
                            addElement(dh, "lang", lang);
                        } catch (SAXException e) {
                            throw new RuntimeException(e);
                        }

                    });
                    dh.endElement("languageCodes");
                }
                addElement(dh, "publishedAt", this.pod.getVersion().getPublishedAt());
                // packageSize is a nullable Integer: it is left out when null, otherwise written
                // as its decimal string, e.g. 2048 gives "2048".
                if ( this.pod.getVersion().getPackageSize() != null ) {
                    addElement(dh, "packageSize", String.valueOf(this.pod.getVersion().getPackageSize()));
                }
                // Only the first host app mapping is written; any later entries in the list are
                // not emitted.
                if (CollectionUtils.isNotEmpty(this.pod.getVersion().getHostAppMapping())) {
                    dh.startElement("hostAppMapping", new Atts(new String[0], new String[0]));
                    addElement(dh, "hostAppCode", this.pod.getVersion().getHostAppMapping().get(0).getHostAppCode());
                    addElement(dh, "minVersion", this.pod.getVersion().getHostAppMapping().get(0).getMinVersion());
                    addElement(dh, "maxVersion", this.pod.getVersion().getHostAppMapping().get(0).getMaxVersion());
                    dh.endElement("hostAppMapping");
                }
                // The localized section nests inside version and uses the same three field names
                // as the pod's top-level text.
                if (this.pod.getVersion().getLocalizedMetadata() != null) {
                    dh.startElement("localizedMetadata", new Atts(new String[0], new String[0]));
                    addElement(dh, "summary", this.pod.getVersion().getLocalizedMetadata().getSummary());
                    addElement(dh, "description", this.pod.getVersion().getLocalizedMetadata().getDescription());
                    addElement(dh, "releaseNotes", this.pod.getVersion().getLocalizedMetadata().getReleaseNotes());
                    dh.endElement("localizedMetadata");
                }
                
                dh.endElement("version");
            }

            if (this.pod.getSupport() != null) {
                dh.startElement("support", new Atts(new String[0], new String[0]));
                addElement(dh, "email", this.pod.getSupport().getEmail());
                dh.endElement("support");
            }

            // A null asset list skips the section, but an empty list still yields an empty assets
            // element.
            if (this.pod.getAssets() != null) {
                dh.startElement("assets", new Atts(new String[0], new String[0]));
                for (Asset asset : this.pod.getAssets()) {
                    dh.startElement("asset", new Atts(new String[0], new String[0]));
                    addElement(dh, "type", asset.getType());
                    addElement(dh, "name", asset.getName());
                    // Each asset URL is resolved against the owning pod's id, the same way as the
                    // download link below.
                    addElement(dh, "url", CustomPodManager.getFullUrl(asset.getUrl(), this.pod.getId()));
                    // order is a nullable Integer and is left out when null, so the caption may
                    // directly follow the URL.
                    if ( asset.getOrder() != null) {
                        addElement(dh, "order", String.valueOf(asset.getOrder()));
                    }
                    addElement(dh, "caption", asset.getCaption());
                    dh.endElement("asset");
                }
                dh.endElement("assets");
            }

            if (this.pod.getPricingInfo() != null) {
                dh.startElement("pricingInfo", new Atts(new String[0], new String[0]));
                addElement(dh, "purchaseType", this.pod.getPricingInfo().getPurchaseType());
                // price is a primitive double, so it is always written when pricing exists, e.g.
                // "4.99", or "0.0" when unset.
                addElement(dh, "price", String.valueOf(this.pod.getPricingInfo().getPrice()));
                dh.endElement("pricingInfo");
            }

            addElement(dh, "eula", this.pod.getEula());
            addElement(dh, "privacyPolicy", this.pod.getPrivacyPolicy());
            addElement(dh, "downloadLink", CustomPodManager.getFullUrl(this.pod.getDownloadLink(), this.pod.getId()));

            if ( enabled.isPresent()) {
                addElement(dh, "enabled", enabled.get().toString());
            }

            dh.endElement(name);
        }
    }


    // Pads a version string with ".0" until it has at least three components.
    public static String convertVersion(String versionStr) {
        String[] parts = versionStr.split("\\.");
        while (parts.length < 3) {
            versionStr += ".0";
            parts = versionStr.split("\\.");
        }
        // Joining the parts drops trailing dots, because split discards trailing empty strings;
        // for example, "1.2.3." comes back as "1.2.3".
        return String.join(".", parts);
    }

    /**
     * One page of pods together with filters and paging metadata. None of its fields are assigned
     * in this code.
     */
    public static class PodsList {
        private List<CustomPod> customPods;
        private List<Object> filters;
        private Metadata _metadata;

        public List<CustomPod> getCustomPods() {
            return customPods;
        }

        public List<Object> getFilters() {
            return filters;
        }

        public Metadata get_metadata() {
            return _metadata;
        }
    }

    /**
     * Holds a list of pods with no paging data.
     */
    public static class PodInfo {
        private List<CustomPod> customPods;

        public List<CustomPod> getCustomPods() {
            return customPods;
        }

    }

    /**
     * Paging counters for a PodsList page, plus the collection link. The int fields read 0 when
     * unset.
     */
    public static class Metadata {
        private int pageSize;
        private int pageIndex;
        private int totalCount;
        private Links _links;

        public int getPageSize() {
            return pageSize;
        }

        public int getPageIndex() {
            return pageIndex;
        }

        public int getTotalCount() {
            return totalCount;
        }

        public Links get_links() {
            return _links;
        }
    }

    public static class Links {
        private Collection collection;

        public Collection getCollection() {
            return collection;
        }
    }

    /**
     * A link target; templated tells whether href is a template rather than a literal link.
     */
    public static class Collection {
        private String href;
        private boolean templated;

        public String getHref() {
            return href;
        }

        public boolean isTemplated() {
            return templated;
        }
    }

    /**
     * The full pod record read by PodInfoActionResponseWrapper. categories is exposed here but
     * never written by either wrapper.
     */
    public static class CustomPod {
        private String id;
        private String name;
        private String type;
        private String summary;
        private String description;
        private String releaseNotes;
        private Publisher publisher;
        private Version version;
        private Support support;
        private List<Asset> assets;
        private PricingInfo pricingInfo;
        private String eula;
        private String privacyPolicy;
        /**
         * Not included in the SAX output.
         */
        private List<String> categories;
        private String downloadLink;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public String getSummary() {
            return summary;
        }

        public String getDescription() {
            return description;
        }

        public String getReleaseNotes() {
            return releaseNotes;
        }

        public Publisher getPublisher() {
            return publisher;
        }

        public Version getVersion() {
            return version;
        }

        public Support getSupport() {
            return support;
        }

        public List<Asset> getAssets() {
            return assets;
        }

        public PricingInfo getPricingInfo() {
            return pricingInfo;
        }

        public String getEula() {
            return eula;
        }

        public String getPrivacyPolicy() {
            return privacyPolicy;
        }

        public List<String> getCategories() {
            return categories;
        }

        public String getDownloadLink() {
            return downloadLink;
        }
    }

    public static class Publisher {
        private String id;
        private String name;
        private String website;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getWebsite() {
            return website;
        }
    }

    public static class Version {
        private String id;
        private String versionString;
        private List<String> languageCodes;
        private String publishedAt;
        private Integer packageSize;
        private LocalizedMetadata localizedMetadata;
        private List<HostAppMapping> hostAppMapping;

        public String getId() {
            return id;
        }

        public String getVersionString() {
            // The stored string is normalized on every read, so callers never see fewer than three
            // parts. A null value stays null.
            return this.versionString != null ? convertVersion(versionString) : null;
        }

        public List<String> getLanguageCodes() {
            return languageCodes;
        }

        public String getPublishedAt() {
            return publishedAt;
        }

        public Integer getPackageSize() {
            return this.packageSize;
        }

        public List<HostAppMapping> getHostAppMapping() {
            return this.hostAppMapping;
        }

        public LocalizedMetadata  getLocalizedMetadata() {
            return this.localizedMetadata;
        }

    }

    /**
     * Host app code with a min and max version; only the first entry in a Version's list is used
     * for output.
     */
    public static class HostAppMapping {
        private String hostAppCode;
        private String minVersion;
        private  String maxVersion;

        public String getHostAppCode() {
            return hostAppCode;
        }

        public String getMinVersion() {
            return minVersion;
        }

        public String getMaxVersion() {
            return maxVersion;
        }
    }

    /**
     * Unlike its sibling types this is an inner, non-static class, so each instance is tied to an
     * enclosing CustomPodResponse instance.
     */
    public class LocalizedMetadata {
        private String summary;
        private String description;
        private String releaseNotes;

        public String getDescription() { return description; }

        public String getReleaseNotes() { return releaseNotes; }

        public String getSummary() { return summary; }
    }

    public static class Support {
        private String email;

        public String getEmail() {
            return email;
        }
    }

    public static class Asset {
        private String type;
        private String name;
        private String url;
        /**
         * Nullable, so a missing order can be told apart from 0 and left out of the output.
         */
        private Integer order;
        private String caption;

        public String getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }

        public Integer getOrder() {
            return order;
        }

        public String getCaption() {
            return caption;
        }
    }

    /**
     * Purchase type and price of a pod. price is a primitive and reads 0.0 when never assigned.
     */
    public static class PricingInfo {
        private String purchaseType;
        private double price;

        public String getPurchaseType() {
            return purchaseType;
        }

        public double getPrice() {
            return price;
        }
    }
}
