package com.lanvadex.breeze.log4j;

import com.lanvadex.airspeed.main.ConfigProperty;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.PatternLayout;

public abstract class AbstractHeaderLayout extends PatternLayout {

  /**
   * Header written at the top of each log file. Both dates come from one timestamp, so they always
   * agree.
   */
  public String getHeader() {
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
    // Column names are tab-separated in this order; x-catagory is kept as spelled.
    builder.append("#Fields: date\ttime\tx-comment\tx-module\tx-status\tx-severity\tx-catagory\tx-user\tx-access-request\ttime-taken\tdb-logical-io\tdb-transaction-update-count");
    builder.append(LINE_SEP);

    return builder.toString();
  }
}
