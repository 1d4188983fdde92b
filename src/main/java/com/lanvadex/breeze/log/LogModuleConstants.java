/*
 * Holds the module identifiers as string constants, grouped in the nested Module class; code
 * passes them as module ids, as LogManager does with PLATFORM_FRAMEWORK. Every constant's value is
 * its own field name, except the last two, whose values are the uppercase forms of their
 * mixed-case names.
 */
package com.lanvadex.breeze.log;

public class LogModuleConstants
{

  /**
   * Holds only constants; MeetingManager's handlers return the literal "MEETING" rather than the
   * MEETING constant, so changing that value here would not reach them.
   */
  public static class Module
  {
    public static final String ACCESS_KEY            = "ACCESS_KEY";
    public static final String ACCOUNT               = "ACCOUNT";
    public static final String AICC                  = "AICC";
    public static final String ACL                   = "ACL";
    public static final String BUILDER               = "BUILDER";
    public static final String CONSOLE               = "CONSOLE";
    public static final String CLUSTER               = "CLUSTER";
    public static final String DB                    = "DB";
    public static final String EVENT                 = "EVENT";
    public static final String HOSTED_MANAGER        = "HOSTED_MANAGER";
    public static final String HOSTED_PRINCIPAL_MANAGER = "HOSTED_PRINCIPAL_MANAGER";
    public static final String MEETING               = "MEETING";
    public static final String NOTIFICATION          = "NOTIFICATION";
    public static final String OPN                   = "OPN";
    public static final String CHAT                  = "CHAT";
    public static final String PERMISSION            = "PERMISSION";
    public static final String PLATFORM_FRAMEWORK    = "PLATFORM_FRAMEWORK";
    public static final String PRINCIPAL             = "PRINCIPAL";
    public static final String FMG                   = "FMG";
    public static final String REPORT                = "REPORT";
    public static final String REPORTMANAGER         = "REPORTMANAGER";
    public static final String SCO                   = "SCO";
    public static final String SEARCH                = "SEARCH";
    public static final String START_UP              = "START_UP";
    public static final String TELEPHONY             = "TELEPHONY";
    public static final String TRACKING              = "TRACKING";
    public static final String TRAINING              = "TRAINING";
    public static final String QUOTA				 = "QUOTA";
    public static final String DNS                   = "DNS";

    /**
     * These values differ in case from their names: Tag holds "TAG".
     */
    public static final String Tag = "TAG";
    public static final String Omniture = "OMNITURE";

  }

}
