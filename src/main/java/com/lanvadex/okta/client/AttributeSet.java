package com.lanvadex.okta.client;

import java.util.List;
import java.util.Map;

/** The subject (NameID) of a validated assertion and its attributes, by lower-case attribute name. */
public class AttributeSet {
    private final String nameId;
    private final Map<String, List<String>> attributes;

    public AttributeSet(String nameId, Map<String, List<String>> attributes) {
        this.nameId = nameId;
        this.attributes = attributes;
    }

    public String getNameId() {
        return nameId;
    }

    public Map<String, List<String>> getAttributes() {
        return attributes;
    }
}
