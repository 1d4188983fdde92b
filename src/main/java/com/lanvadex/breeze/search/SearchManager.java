/*
 * Registers two search actions that return SCO rows: sco-search runs a full-text query against the
 * account's search index and pages the matching SCOs, while sco-search-by-field runs a database
 * LIKE search on one column. Both fall back to a MODIFY permission check when the account's SCO
 * search feature is disabled, and both drop rows the caller cannot view. sco-search gets hits from
 * Searcher, hands each asset's hits to DAL.getSearchHitInfo and keeps only rows from permitted
 * SCOs. sco-search-by-field normalises the query and request filters, calls DAL.getScos and then
 * prunes rows by seminar status, permission and name.
 */
package com.lanvadex.breeze.search;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.content.BackupManager;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.search.Hit;
import com.lanvadex.airspeed.search.Searcher;
import com.lanvadex.airspeed.servlet.ui.XSLTExtensions;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.Config;
import com.lanvadex.breeze.model.Sco;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.lucene.queryParser.ParseException;

public class SearchManager extends ActionDispatcher
{
       private final static Logger logger = Logger.getLogger(SearchManager.class);

       static {
            // The handler instances are created once when the class loads and are not kept in any
            // field, so whatever they need to take effect happens during construction.
            new ScoSearch();
            new ScoSearchByField();
       }

       private static class ScoSearch extends ActionHandler {

              public String getName() {
                  return "sco-search";
              }

              public int getUpdate() {
                    return 1;
              }

              public long getAccess() {
                        return 1L;
              }

              public String getModuleId() {
                        return "SEARCH";
              }


              public void execute(Context ctx, ActionRequest req, ActionResponse resp)
                    throws Exception {

                  // When the account's SCO search feature is disabled, the caller must still hold
                  // MODIFY on the account to search.
                  Id account = ctx.getAccount();
                  if (FeatureManager.isDisabled(account, AccountFeature.FEATURE_SCO_SEARCH)) {
                    ctx.checkPermissions(Context.Perm.MODIFY, account);   
                  }

                   // The index lives under the content path in a folder named after the account's
                   // database id; if neither it nor its backup copy exists, metadata-deploy is
                   // dispatched first so the search below has an index to read.
                   File root = new File(ConfigProperty.contentPath, account.getDatabaseId() + "/index5");
                   File backup = BackupManager.retrieveFile(root);

                    //If there is no index for this account, dispatch metadata-deploy
                    if (!root.exists() && (backup == null || !backup.exists()))
                    {
                        ActionRequest deployReq = new ActionRequest(new HashMap(),ctx);
                        deployReq.set(Account.ID, ctx.getAccount());
                        ctx.dispatch("metadata-deploy", deployReq, new ActionResponse());
                    } 

                    String query = TextUtil.trim(req.getString("query"));                  

                    if (null == query || query.length() < 1 ) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("SearchManager: sco-search query string is empty");
                        }
                         resp.add("sco-search-info", Row.emptyRow());
                        return;                       
                    }

                    Map<String, List<Hit>> searchResult = null;
                    try
                    {
                        try {
                            // The raw query is tried first; if the query parser rejects it, the
                            // search is run again with every special sequence escaped.
                            searchResult = new Searcher().search(ctx.getAccount(), query);
                        } catch (ParseException e) {                             
                            searchResult = new Searcher().search(ctx.getAccount(), escapeSpecialChars(query));
                        }                     
                    }
                    catch (IOException e)
                    {                       
                        // An index read failure is logged and passed on to the caller.
                        logger.error("SearchManager: sco-search failed to read the index", e);
                        throw e;
                    }

                    int begin = req.contains("filter-start") ? (int)req.getLong("filter-start") : 0;
                    //load at most 100 hits when no row count is given
                    int maxSize = req.contains("filter-rows") ? begin + (int) req.getLong("filter-rows") : 100;

                    String filterIcon = req.contains("filter-icon") ? req.getString("filter-icon") : null;

                    List<List<Row>> infoList = new ArrayList();

                    // Each entry maps an asset id to its hits; an asset yields one row group per
                    // SCO that uses it.
                    for (Iterator<String> iter = searchResult.keySet().iterator(); iter.hasNext();)
                    {
                        String assetId = iter.next();
                        try
                        {
                            List<Hit> assetHits = searchResult.get(assetId);

                            List<List<Row>> scoHits = DAL.getSearchHitInfo(ctx, assetId, assetHits, filterIcon);

                            if (scoHits.size() == 0) {
                                continue;
                            }

                            for (Iterator<List<Row>> iter2 = scoHits.iterator(); iter2.hasNext();)
                            {
                                List<Row> hit = iter2.next();
                                Row r = hit.get(0);
                                try
                                {
                                    ctx.checkPermissions(Context.Perm.VIEW, r.getId(Sco.ID));
                                    infoList.add(hit);

                                    // The check is greater-than, so one group beyond maxSize is
                                    // kept; this break only leaves the SCO loop, and the check
                                    // after the catch ends the asset loop.
                                    if(infoList.size() > maxSize) {
                                        break;
                                    }

                                }
                                catch (StatusException.NoAccess e)
                                {
                                    //ignore, don't load this hit
                                }
                            }
                       }
                        catch (StatusException.NoData e)
                        {
                            //ignore this hit;
                        }

                        if (infoList.size() > maxSize) {
                            break;
                        }
                    }


                    int size = infoList.size();
                    // The page bounds are recomputed against what was collected. A start at or
                    // beyond the collected size resets begin to 0, and when begin plus filter-rows
                    // would pass the end, end is clamped to the size; with 25 groups, start 20 and
                    // rows 10 give groups 20 to 24.
                    begin = req.contains("filter-start") && req.getLong("filter-start") < size ? (int)req.getLong("filter-start") : 0;
                    int end = req.contains("filter-rows") && begin + req.getLong("filter-rows") <= size ? begin + (int) req.getLong("filter-rows") : size;

                    List<List<Row>> hitsToDisplay = infoList.subList(begin,end);


                    // Each SCO's row group is flattened in order, so one displayed SCO contributes
                    // its metadata row followed by its per-hit rows.
                    List<Row> results = new ArrayList();
                    for(Iterator<List<Row>> iter1 = hitsToDisplay.iterator(); iter1.hasNext();) {
                        results.addAll(iter1.next());
                    }

                    resp.add("sco-search-info", "sco", Rows.getRows(results));
        }      
    }

    /**
     * Backslash comes first so that backslashes added for later entries are not escaped again;
     * "&&" and "||" are matched as two-character sequences.
     */
    private static final String[] SPECIAL_CHARS=
               {"\\", "+", "-", "&&", "||", "!", "(", ")", "{", "}", "[", "]", "^", "\"", "~", "*", "?", ":"};

    /**
     * Puts a backslash before every occurrence of each special sequence, so "a+b" becomes "a\+b"
     * and "x&&y" becomes "x\&&y".
     */
    private static String escapeSpecialChars(String query)
    {
        for (int i = 0; i < SPECIAL_CHARS.length; i++)
        {
            if (query.indexOf(SPECIAL_CHARS[i])  != -1) {
                query = TextUtil.replace(query, SPECIAL_CHARS[i],
                                         "\\" + SPECIAL_CHARS[i]);
            }
        }
        return query;
    }



     private static class ScoSearchByField extends ActionHandler {

       /**
        * Config name read from the search section to decide whether this action runs.
        */
       public static String NAME = "search-by-field-is-enabled";

       public String getName() {
           return "sco-search-by-field";
       }

       public int getUpdate() {
           return 1;
       }

       public long getAccess() {
           return 1L;
       }

       public String getModuleId() {
           return "SEARCH";
       }


       public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

             Id account = ctx.getAccount();

             if (FeatureManager.isDisabled(account, AccountFeature.FEATURE_SCO_SEARCH)) {
                    ctx.checkPermissions(Context.Perm.MODIFY, account);
             }

             String query = req.contains("query") ? req.getString("query") : "";

             // A missing config row leaves the default "true"; stored values true, yes (either
             // case) or 1 enable the search, and any other value returns the localized "disabled"
             // message.
             Config cfgInfo = new Config();
             cfgInfo.set(Config.SECTION, "search");
             cfgInfo.set(Config.NAME, NAME);
             String enabled = "true";
             Row cfg = null;
             try {
                  cfg = ctx.fetch(cfgInfo);
                  enabled = cfg.getString(Config.VALUE);
             } catch(StatusException.NoData e) {
                //do nothing the default is enabled
             }


             if (!("true".equalsIgnoreCase(enabled) || "1".equals(enabled) || "yes".equalsIgnoreCase(enabled))) {
                 logger.info("SearchManager sco-search-by-field is disabled");
                resp.add("sco-search-by-field-info", Row.emptyRow().set("sco-search-by-field",
                                                  (String) XSLTExtensions.getMessage(ctx.getLanguage(),"disabled",true) ));

                 return;
             }                      

             // Leading wildcards are removed before the length check, so "**ab" counts as "ab" and
             // is rejected as too short.
             while (query.startsWith("*") || query.startsWith("%")) {
                   query = query.substring(1);
             }

             if (query.length()<3) {
                   logger.info("SearchManager Query string is too short");
                   resp.add("sco-search-by-field-info", Row.emptyRow());
                 return;
             }

            // A trailing "*" is added, which DAL.getScos turns into "%", so "rep" is searched as
            // "rep%".
            if (query.length() > 0 && query.charAt(query.length() -1) != '*')
            {
                query = query + "*";
            }

            // Date filters are kept only when exactly 23 characters long; any other length is
            // removed from the request before it becomes a Filter.
            if (req.contains("filter-gte-date-created")  && req.getString("filter-gte-date-created").length() != 23) {
                req.remove("filter-gte-date-created");
            }

            if (req.contains("filter-lte-date-created") && req.getString("filter-lte-date-created").length() != 23) {    
                req.remove("filter-lte-date-created");
            }

            // The column comes from "column", then "field", else "all", which DAL.getScos searches
            // by name.
            String column = req.contains("column")? req.getString("column") : (req.contains("field") ? req.getString("field") : "all");

            // filter-icon is removed for every column except "type", so it only reaches the Filter
            // for type searches.
            if (!"type".equals(column) && req.contains("filter-icon")) {
                req.remove("filter-icon");
           }
             String type = null;
             if (req.contains("type")){
                   type = req.getString("type");
                   // Type "0" and "-1" are turned into filter-type (and for "0" also
                   // filter-out-icon) request values, which reach the query through the Filter
                   // built from the request.
                   if ("0".equals(type)) {
                      req.set("filter-type",0L);
                      req.set("filter-out-icon",1L);
                    } else if ("-1".equals(type)) {
                        req.set("filter-type",-1L);
                    }
             }

             Rows rows  = DAL.getScos(ctx, query, column, new Filter(req), type);

             Iterator<Row> iter = rows.iterator();
             logger.info("SearchManager Number of rows returned from db: " + rows.rowCount());
             while (iter.hasNext()) {
                 Row r = iter.next();
                 //type 3 drops seminars, type 18 keeps only seminars
                 if ("3".equals(type))
                 {
                     if (DAL.isSeminar(ctx, r.getId(Sco.ID)))
                     {
                         iter.remove();
                         continue;
                     }
                 }
                 else if ("18".equals(type))
                 {
                     if (!DAL.isSeminar(ctx, r.getId(Sco.ID)))
                     {
                         iter.remove();
                         continue;
                     }
                 }
                 
                 // A failed permission check, or any other exception while checking a row, removes
                 // that row instead of failing the whole search.
                 try {
                    ctx.checkPermissions(Context.Perm.VIEW, r.getId(Sco.ID));

                     // Rows whose name begins with "{" are removed even when the caller may view
                     // them.
                     if (r.getString(Sco.NAME) != null && r.getString(Sco.NAME).startsWith("{")) {
                           iter.remove();
                     }

                 } catch (Exception e) {
                     iter.remove();
                 }
             }
                

            // The count is taken after removals, so comparing it with the earlier log line shows
            // how many rows were pruned.
            logger.info("SearchManager Number of rows returned to caller: " + rows.rowCount());
            resp.add("sco-search-by-field-info", "sco", rows);
       }

    }


}
