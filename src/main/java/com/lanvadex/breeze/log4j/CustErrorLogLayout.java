/*
 * Registers a log4j2 layout under the name CustErrorLogLayout; log4j calls the factory with its
 * configuration, and the parent formats each event with the chosen pattern and builds the header.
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
 * Adds nothing to the shared header; gives the error log its own layout name.
 */
@Plugin(name = "CustErrorLogLayout", category = Node.CATEGORY, elementType = Layout.ELEMENT_TYPE, printObject = true)
public class CustErrorLogLayout extends AbstractHeaderLayout {
  /**
   * Private, so the plugin factory is the only way to create one.
   */
  private CustErrorLogLayout(Configuration config, String pattern) {
    super(config, pattern);
  }

  @PluginFactory
  public static CustErrorLogLayout createLayout(@PluginConfiguration Configuration config,
      @PluginAttribute(value = "pattern", defaultString = DEFAULT_PATTERN) String pattern) {
    // An omitted pattern attribute yields DEFAULT_PATTERN, so lines hold tab-separated date, time
    // and message.
    return new CustErrorLogLayout(config, pattern);
  }
}
