package com.lanvadex.breeze.console;

import com.adobe.connect.dal.CoreDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.Config;

import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The stored cluster settings (PPS_CONFIG) that the ConfigMonitor MBean writes and reloads. Both
 * actions are internal only (access 5): ConfigMonitor dispatches them, the API refuses them.
 */
public class ConsoleManager extends ActionDispatcher
{
    private static final Logger logger = LogManager.getLogger(ConsoleManager.class);

    static
    {
        new UpdateConfigSettings();
        new ConfigSettingsReload();
    }

    /** One row per setting (section, name, value): each is inserted or, when stored, updated. */
    private static class UpdateConfigSettings extends ActionHandler
    {
        public String getName() { return "update-config-settings"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return "PLATFORM_FRAMEWORK"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            Iterator<Row> iter = req.getRows().iterator();
            while (iter.hasNext())
            {
                Config config = new Config(iter.next());
                ctx.update(config);
                logger.info("update-config-settings: " + config.getString(Config.SECTION) + "/" + config.getString(Config.NAME));
            }
        }
    }

    /** Applies the stored settings to this server's properties, as start-up does. */
    private static class ConfigSettingsReload extends ActionHandler
    {
        public String getName() { return "config-settings-reload"; }
        public int getUpdate() { return 0; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return "PLATFORM_FRAMEWORK"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            ConfigProperty.loadProperty(CoreDAL.listConfigs(ctx));
        }
    }
}
