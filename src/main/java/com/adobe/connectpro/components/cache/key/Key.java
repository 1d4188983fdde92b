package com.adobe.connectpro.components.cache.key;

import java.io.Serializable;

/**
 * A cache key; implementations define equals and hashCode over their fields.
 */
public interface Key extends Serializable {
}
