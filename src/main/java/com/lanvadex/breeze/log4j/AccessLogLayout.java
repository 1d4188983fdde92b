/*
 * Registers a log4j2 layout under the name AccessLogLayout; log4j calls the factory with its
 * configuration, and the parent then formats events with that pattern and supplies the file
 * header.
 */
package com.lanvadex.breeze.log4j;

import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Node;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginConfiguration;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;

/**
 * Adds nothing to the shared header; gives the access log its own layout name.
 */
@Plugin(name = "AccessLogLayout", category = Node.CATEGORY, elementType = Layout.ELEMENT_TYPE, printObject = true)
public class AccessLogLayout extends AbstractHeaderLayout {
  /**
   * Private, so log4j builds instances only through the factory.
   */
  private AccessLogLayout(Configuration config, String pattern) {
    super(config, pattern);
  }

  @PluginFactory
  public static AccessLogLayout createLayout(@PluginConfiguration Configuration config,
      @PluginAttribute(value = "pattern", defaultString = DEFAULT_PATTERN) String pattern) {
    // With no pattern attribute, the default gives tab-separated date, time and message columns.
    return new AccessLogLayout(config, pattern);
  }
}
