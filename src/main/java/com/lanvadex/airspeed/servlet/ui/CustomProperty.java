package com.lanvadex.airspeed.servlet.ui;

/**
 * A configuration property a link depends on: the link is shown only when the property has the
 * expected value, or, when the property is not configured, when showIfPropertyMissing is set.
 */
public class CustomProperty {
    public String name;
    public String expectedValue;
    public boolean showIfPropertyMissing;
    /** "boolean" compares as a boolean, anything else as text. */
    public String dataType;
}
