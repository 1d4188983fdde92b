/*
 * Holds the fields of one component check, filled through setters, and turns them into a single
 * validation-result XML element.
 */
package com.lanvadex.breeze.monitoring.model;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Outcome of one component check; status is "OK" or "FAILED", latency in milliseconds.
 */
public class ValidationResult {
    private String componentType;
    private String componentId;
    private String status;
    private String configInfo;
    private String reason;
    private long latency;

    public void setComponentType(String componentType) { this.componentType = componentType; }
    public void setComponentId(String componentId) { this.componentId = componentId; }
    public void setStatus(String status) { this.status = status; }
    public void setConfigInfo(String configInfo) { this.configInfo = configInfo; }
    public void setReason(String reason) { this.reason = reason; }
    public void setLatency(long latency) { this.latency = latency; }

    /** One element per result; the validate action concatenates them. Missing values are left out. */
    public String toXML() {
        // Every attribute must be appended before the closing '>', so the attributes come before
        // any child element. Latency is a long and is never null, so it is always written; for
        // example, latency 0 gives latency="0".
        StringBuilder sb = new StringBuilder("<validation-result");
        attr(sb, "component-type", componentType);
        attr(sb, "component-id", componentId);
        attr(sb, "status", status);
        attr(sb, "latency", String.valueOf(latency));
        sb.append('>');
        elem(sb, "config-info", configInfo);
        elem(sb, "reason", reason);
        return sb.append("</validation-result>").toString();
    }

    /**
     * A null value writes no attribute at all. Other values are escaped, so quotes or angle
     * brackets in the text stay inside the attribute value.
     */
    private static void attr(StringBuilder sb, String name, String value) {
        if (value != null)
            sb.append(' ').append(name).append("=\"").append(StringEscapeUtils.escapeXml(value)).append('"');
    }

    /**
     * The null rule is the same as for attributes. An empty string still writes the element, so
     * reason "" gives <reason></reason>.
     */
    private static void elem(StringBuilder sb, String name, String value) {
        if (value != null)
            sb.append('<').append(name).append('>').append(StringEscapeUtils.escapeXml(value)).append("</").append(name).append('>');
    }
}
