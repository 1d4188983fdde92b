/*
 * Formats each log event by handing it to a PatternLayout built from the pattern a subclass passes
 * to the protected constructor, and supplies a '#'-prefixed header block. The header is rebuilt
 * from the current time on every getHeader call, giving the version, start date and time with
 * zone, the software version from ConfigProperty.version, the date, and the tab-separated field
 * names.
 */
package com.lanvadex.breeze.log4j;

import com.lanvadex.airspeed.main.ConfigProperty;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.layout.AbstractStringLayout;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * A pattern layout (log4j2) that starts each new log file with the header below.
 */
public abstract class AbstractHeaderLayout extends AbstractStringLayout {
  /** Date and time columns, then the message Log writes (tab-separated). */
  public static final String DEFAULT_PATTERN = "%d{yyyy-MM-dd}\t%d{HH:mm:ss}\t%m%n";
  private static final String LINE_SEP = System.lineSeparator();
  private final PatternLayout pattern;

  protected AbstractHeaderLayout(Configuration config, String pattern) {
    // Fixes the charset to UTF-8, which getHeader also uses to encode; no header or footer
    // serializer is passed, and the header comes from the getHeader override instead.
    super(config, StandardCharsets.UTF_8, null, null);
    this.pattern = PatternLayout.newBuilder().withConfiguration(config).withPattern(pattern).build();
  }

  @Override
  public String toSerializable(LogEvent event) {
    return pattern.toSerializable(event);
  }

  @Override
  public byte[] getHeader() {
    Date date = new Date(System.currentTimeMillis());
    StringBuilder builder = new StringBuilder();

    builder.append("#Version: 1.0");
    builder.append(LINE_SEP);
    builder.append("#Start-Date: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z").format(date));
    builder.append(LINE_SEP);
    builder.append("#Software: Macromedia Breeze Platform ["+ConfigProperty.version+"]");
    builder.append(LINE_SEP);
    builder.append("#Date: " + new SimpleDateFormat("yyyy-MM-dd").format(date));
    builder.append(LINE_SEP);
    // Names twelve tab-separated columns; DEFAULT_PATTERN supplies only the first two, date and
    // time.
    builder.append("#Fields: date\ttime\tx-comment\tx-module\tx-status\tx-severity\tx-catagory\tx-user\tx-access-request\ttime-taken\tdb-logical-io\tdb-transaction-update-count");
    builder.append(LINE_SEP);

    return builder.toString().getBytes(getCharset());
  }
}
