package com.lanvadex.breeze.monitoring;

import com.lanvadex.breeze.monitoring.mbean.Log4jMonitorMBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.StandardMBean;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.LoggerConfig;

/**
 * Class which reads the current config info about loggers 
 * and provides a pass-through to allow for dynamic config of logging levels
 */
public class Log4jMonitor
        extends StandardMBean
        implements Log4jMonitorMBean, ConnectMonitor
{
    private static final Logger LOGGER = LogManager.getLogger(Log4jMonitor.class);

    private static final long serialVersionUID = 2643644497283009100L;

    public Log4jMonitor()
    {
        // false makes this a standard MBean rather than an MXBean, with its operations taken from
        // Log4jMonitorMBean.
        super(Log4jMonitorMBean.class, false);
    }

    @Override
    public List<String> getLoggers()
    {
        List<String> list = new ArrayList<String>();

        Map<String, LoggerConfig> loggerConfigs = getLoggersConfig();

        // There is one entry per logger config in the current configuration, not one per logger
        // created at run time.
        Iterator<LoggerConfig> iter = loggerConfigs.values().iterator();
        while (iter.hasNext())
        {
            LoggerConfig lc = iter.next();
            // A config with no level of its own shows its parent's level, e.g. "com.example=INFO".
            list.add(lc.getName() + "=" +
                (String.valueOf(lc.getLevel() == null ? lc.getParent().getLevel() : lc.getLevel())));
        }
        return list;
    }

    /**
     * Retrieve the config of each registered loggers.
     *
     */
    private Map<String, LoggerConfig> getLoggersConfig()
    {

        // grab the current config hierarchy
        Configuration configuration = getConfiguration();

        // get all logger configs
        Map<String, LoggerConfig> loggerConfigs = configuration.getLoggers();

        return loggerConfigs;
    }

    /**
     * retrieve current logger hierarchy configuration.
     * 
     */
    private Configuration getConfiguration()
    {
        // get access to the context the application's loggers live in
        LoggerContext loggerContext = (LoggerContext) LogManager.getContext(false);

        // grab the current config hierarchy
        Configuration configuration = loggerContext.getConfiguration();

        return configuration;
    }

    /**
     * Get the current log level of the specified Logger.
     *
     */
    @Override
    public String getLogLevel(String logger)
    {
        String level = "unavailable";
        String msg = "Logger name must be provided.";

        if (logger != null && logger.length()>0)
        {
            // hasLogger() checks without creating a logger, so asking about an unknown name leaves
            // the context unchanged.
            if(!LogManager.getContext(false).hasLogger(logger))
            {
                msg = "Logger " + logger + " does not exist.";
            }
            else
            {
                // get the logger
                Logger log = LogManager.getLogger(logger);

                // check if logLevel on logger
                if(log.getLevel() != null)
                    level = log.getLevel().toString();
                else
                {
                    // getLoggerConfig falls back to the nearest configured ancestor when the name
                    // has no config of its own.
                    LoggerConfig lc = getLoggerConfigByName(logger);
                    level = lc.getParent().getLevel().toString();
                }

                msg = "Log level for " + logger + ": " + level;
            }
        }
        // Both success and failure return a readable sentence rather than a bare level.
        return msg;
    }

    private LoggerConfig getLoggerConfigByName(String logger)
    {
        // grab the current config hierarchy
        Configuration configuration = getConfiguration();

        // get logger config
        LoggerConfig lc = configuration.getLoggerConfig(logger);

        return lc;
    }

    /**
     * Set the expected log level on the specified Logger.
     *
     */
    @Override
    public String setLogLevel(String logger, String level)
    {
        String msg = "Logger and/or level parameters are incorrect.";

        if (logger != null && logger.length()>0 && level != null && level.length() > 0)
        {
            if(LogManager.getContext(false).hasLogger(logger))
            {
                // set logLevel on logger
                Level lvl = Level.toLevel(level.toUpperCase());

                // Level.toLevel maps an unrecognised name to DEBUG, so a misspelt level still
                // switches the logger and is reported as DEBUG. A name with no config of its own
                // gets one, so the ancestor it took its level from keeps its level.
                Configurator.setLevel(logger, lvl);
                msg = "Switched log level for logger " + logger + " to " + lvl.toString() + ".";
                LOGGER.error(msg);
            }
            else
                msg = "Logger " + logger + " does not exist.";
        }

        return msg;
    }

    /**
     * Retrieve the config of each registered loggers.
     *
     */
    @Override
    public List<Map<String, String>> getMap()
    {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();

        // get all logger configs
        Map<String, LoggerConfig> loggerConfigs = getLoggersConfig();

        for (Map.Entry<String, LoggerConfig> entry : loggerConfigs.entrySet())
        {
            LoggerConfig lc = entry.getValue();

            Map<String, String> map = new HashMap<>();
            // Each map has exactly two keys, name and level, and level falls back to the parent's
            // level as in getLoggers.
            map.put("name", entry.getKey());
            map.put("level", lc.getLevel() == null ? lc.getParent().getLevel().toString()
                    : lc.getLevel().toString());
            list.add(map);
        }

        return list;
    }

    @Override
    public Map<String, String> getAggregateMap()
    {
        return null;
    }
}
