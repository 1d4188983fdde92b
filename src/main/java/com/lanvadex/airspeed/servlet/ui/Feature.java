package com.lanvadex.airspeed.servlet.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One feature of a UI, read by ConfigReader from a &lt;feature&gt; element: the page at a URL
 * path, the actions it runs, the templates that render it, its navigation links and the
 * redirects taken on each status code.
 */
public class Feature {
    /** "feature=" followed by the id attribute. */
    public String id;
    /** URL of the feature (url attribute), null when it is only reached through feature=id. */
    public String path;
    /** Key of the feature's handler (true-url attribute, else url). */
    public String truePath;
    public String protocol;
    public String template;
    public String dataTemplate;
    public boolean skin;
    public boolean isPostRequired;
    public boolean isRenderOnly;
    public boolean isConsole;
    /** Every attribute of the element, in document order. */
    public final Map<String, String> attributes = new LinkedHashMap<String, String>();
    public final List<Action> actions = new ArrayList<Action>();
    /** Redirect links by status code or subcode. */
    public final Map<String, Link> status = new HashMap<String, Link>();
    public final List<Link> links = new ArrayList<Link>();
    public final Map<String, Param> params = new LinkedHashMap<String, Param>();

    public static class Action {
        public String name;
        /** Request parameter name to the name of the parameter its value is copied from. */
        public final Map<String, String> mappings = new LinkedHashMap<String, String>();
        /** Fixed request parameter values. */
        public final Map<String, String[]> values = new LinkedHashMap<String, String[]>();
        /** Run at once and update the request instead of adding to the response. */
        public boolean updateRequest;
    }
}
