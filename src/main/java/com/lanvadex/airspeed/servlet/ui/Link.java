package com.lanvadex.airspeed.servlet.ui;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A navigation link or a status redirect of a feature (&lt;link&gt; and &lt;status&gt; elements).
 */
public class Link {
    /** Target feature, null for an external link. */
    public Feature destination;
    /** Id (without "feature=") of the target feature. */
    public String featureName;
    public String id;
    public boolean isExternal;
    public boolean isInternal;
    public boolean isNewRequest;
    public boolean isSelectable;
    /** Attributes written on the nav link, in document order. */
    public final Map<String, String> attributes = new LinkedHashMap<String, String>();
    public final Map<String, Param> params = new LinkedHashMap<String, Param>();
    public final Map<String, CustomProperty> customProperties = new LinkedHashMap<String, CustomProperty>();
}
