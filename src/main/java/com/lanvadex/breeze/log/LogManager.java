/*
 * Handles the log-update action: it gathers a module, a status and numbered message parameters
 * from the request and writes one entry to Log.access or Log.custError, chosen by the status's
 * second character. The handler is a private nested class with one instance, created by the static
 * initializer when the class loads.
 */
package com.lanvadex.breeze.log;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Log;
import com.lanvadex.airspeed.StatusException;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class LogManager extends ActionDispatcher {
  private static final Logger logger = Logger.getLogger(LogManager.class);

  private static class LogUpdate extends ActionHandler
  {
    public String getName() { return "log-update"; }
    public int getUpdate() { return 1; }
    /**
     * Same access value that MeetingManager's Action gives to api-access-denied.
     */
    public long getAccess() { return 5L; }
    public String getModuleId() { return LogModuleConstants.Module.PLATFORM_FRAMEWORK; }

    public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
    {
      String module = req.getString("module");
      String type = req.getString("status");

      List<String> params = new ArrayList<String>();
      // Reads msg-param-1, msg-param-2 and so on, stopping at the first missing index or after
      // 100; with only 1, 2 and 4 present, just 1 and 2 are kept.
      for (int i = 1; i <= 100 && req.contains("msg-param-" + i); i++) {
        params.add(req.getString("msg-param-" + i));
      }

      // The status needs at least two characters: 'A' logs an access entry with user, request and
      // time, 'S' a custError entry, and anything else is rejected below.
      if (type.charAt(1) == 'A') {
        String user = req.getString("access-user");
        String request = req.getString("access-request");
        String time = req.getString("access-time");

        Log.access.log(module, type, user, request, time, params.toArray(new String[0]), null, null);
      }
      else if (type.charAt(1) == 'S') {
        String user = req.contains("access-user") ? req.getString("access-user") : null;
        Log.custError.log(module, type, user, null, null, params.toArray(new String[0]), null, null);
      }
      else {
        throw new StatusException.Invalid.Format("type", 3);
      }
    }
  }

  static {
    new LogUpdate();
  }
}
