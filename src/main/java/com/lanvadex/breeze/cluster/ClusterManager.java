/*
 * Keeps asset content folders under the content path in step across cluster hosts and the
 * asset-host table: copying folders from peers or backups, pushing deploys, invalidating peer
 * caches, deleting, converting and reconciling disk against the database. A single static
 * AssetCache, m_assets, is shared by every handler. Install, delete and convert lock on the asset
 * Row it hands out, and deploy and verify reach install through ctx.dispatch. Handlers call each
 * other locally with ctx.dispatch and on peers with ClusterHandler.callAction, so asset-deploy
 * leads to asset-install, asset-redeploy to asset-invalidate and then a remote
 * asset-cache-invalidate, and undeploy and file-deploy to a remote asset-delete. The one thread
 * pool, owned by AssetInvalidate, is stopped by the shutdown override.
 */
package com.lanvadex.breeze.cluster;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.content.BackupManager;
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.search.IndexManager;
import com.lanvadex.airspeed.search.migration.BreezeIndexDumper;
import com.lanvadex.airspeed.servlet.ClusterHandler;
import com.lanvadex.airspeed.util.ContentPatcher;
import com.lanvadex.airspeed.util.ShellUtil;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.AssetHost;
import com.lanvadex.breeze.model.Host;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.sco.DataManager;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Holds only static state and nested handlers. The single instance-level behaviour is the shutdown
 * override, which stops the invalidation thread pool when the dispatcher shuts down.
 */
public class ClusterManager extends ActionDispatcher {
    private static final Logger logger =  Logger.getLogger(ClusterManager.class);

    /**
     * Asset ids that begin with this folder name and a slash are plain folders under the content
     * path, so the cache purge deletes them straight from disk instead of dispatching
     * asset-delete.
     */
    private static final String ORPHAN_FOLDER  = "orphans";
    /**
     * Milliseconds in one day: 24 * 60 * 60 * 1000 = 86400000. Cache entries expire this far past
     * the request date, and input folders younger than this are kept during orphan cleanup.
     */
    protected static final long ONE_DAY = 86400000;
    
    /**
     * Every handler and the public static helpers share this cache. Its deleteAsset override picks
     * how a purged entry's content is removed, going by the prefix of its asset-id.
     */
    private static final AssetCache m_assets = new AssetCache() {
        void deleteAsset(Context ctx, Row asset) throws Exception {
            String assetId = asset.getString("asset-id");

            logger.info("purging asset "+assetId);
            // For example an id of "orphans/12/34/" removes contentPath/orphans/12/34 directly.
            // Any other id goes through the full asset-delete handler, which also drops this
            // host's asset-host row and the cache entry.
            if (assetId.startsWith(ORPHAN_FOLDER+"/")) {
                deleteAssetFolder(new File(ConfigProperty.contentPath, assetId));
            } else {
                // The request carries only asset-id and no undeploy flag, so the asset-delete that
                // runs here removes the folder but never deindexes metadata.
                ActionRequest req = new ActionRequest(new HashMap(), ctx);
                req.set("asset-id", assetId);
                ctx.dispatch("asset-delete", req, new ActionResponse());
            }
        }
    };

    static {
        new AssetInstall();
        new FileInstall();
        new AssetRedeploy();
        new AssetInvalidate();
        new AssetCacheInvalidate();
        new AssetDeploy();
        new MetadataDeploy();
        new FileDeploy();
        new AssetUndeploy();
        new AssetDelete();
        new AssetVerify();
        new AssetDebug();
        new AssetConvert();
    }

    /**
     * Deletes an asset folder. It removes the whole parent version folder instead when that parent
     * holds at most one entry, so no empty version folders are left behind. For example, if /10/20
     * holds only "a", then deleting /10/20/a removes /10/20. If /10/20 also holds "b", only
     * /10/20/a is removed.
     */
    private static void deleteAssetFolder(File assetDir) {
        // check if this asset is in its own version,  if not we have to skip it
        // or we might delete other assets: /<accountId>/<versionId>/<...>/doNotDelete_it
        File versionFolder = assetDir.getParentFile();
        if (versionFolder != null && versionFolder.exists()) {
            String[] files = versionFolder.list();
            // A count of zero or one means the asset being deleted is the only thing in the
            // version folder, or the folder is already empty.
            if (files.length <= 1) {
                // ok it can be deleted
                assetDir = versionFolder;
            }
        }
        ShellUtil.delete(assetDir);
    }

    /**
     * Builds the file by appending the name straight onto contentPath. It rejects any name whose
     * canonical form, with ".." and links resolved, falls outside the canonical content root. The
     * File returned is the non-canonical one. For example "/../etc/x" resolves above the root, so
     * it throws IOException before anything is read or written.
     */
    private static File contentFile(String name) throws IOException {
        File base = new File(ConfigProperty.contentPath).getCanonicalFile();
        File file = new File(ConfigProperty.contentPath + name);
        // Path.startsWith compares whole path elements, so a sibling folder such as "/content2" is
        // not treated as lying inside "/content".
        if (!file.getCanonicalFile().toPath().startsWith(base.toPath())) {
            throw new IOException("file outside of content folder: " + name);
        }
        return file;
    }

    /**
     * Runs the cache sweep. Entries it purges come back through the deleteAsset override above, so
     * a sweep can delete folders and dispatch asset-delete.
     */
    public static void assetSweep(Context ctx) throws Exception {
        m_assets.sweep(ctx);
    }

    /**
     * Chooses where the asset row comes from. When asset-info is true, the request itself, which
     * already carries the asset columns, is added to the cache. Otherwise the row is looked up by
     * Asset.ID in the cache or fetched. The same expiry is passed as both the cache and fetch
     * expiry.
     */
    private static Row getAsset(Context ctx, ActionRequest req, long expires) throws Exception {
        if (req.contains("asset-info") && req.getBoolean("asset-info")) {
            return m_assets.add(req, expires, false);
        }
        return m_assets.getOrFetch(ctx, new Asset(req.getId(Asset.ID)), expires, expires);
    }

    public static String getAssetCacheState() {
        return m_assets.getAssetCacheState();
    }

    public static void dumpAssetCacheToLog() {
        m_assets.dumpAssetCacheToLog();
    }

    private static class AssetInstall extends ActionHandler {
        public String getName () { return "asset-install";}
        public int getUpdate() { return 2; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return "CLUSTER"; }

        /**
         * Makes the asset folder present on this host and then records this host in asset-host.
         * Under a lock on the asset row it either returns early, or copies the folder from a peer,
         * from the named server or from backup. It then writes the asset-host row, may refresh the
         * cache entry and indexes metadata assets. It throws NoData when every source fails.
         */
        public void execute (Context ctx, ActionRequest req, ActionResponse resp)
                throws Exception {
            // The cache expiry is the request time plus one day, so a request at time 1,000,000
            // gives an expiry of 87,400,000.
            long expires = ctx.getDate().getTime()+ONE_DAY;
            Row asset = getAsset(ctx, req, expires);
            String assetPath = asset.getString(Asset.PHYSICAL_PATH);
            File assetFolder = new File(ConfigProperty.contentPath, assetPath);
            Exception exe = null;
            boolean success = false;
            
            // Installs, deletes and converts of one asset exclude each other here only when
            // getAsset hands them the same Row instance.
            synchronized(asset) {
                // A cached row whose folder has vanished from disk falls through and is
                // reinstalled, rather than being reported as ready.
                if (asset.getBoolean("cached")) {
                    // asset ready: do nothing
                    if (assetFolder.exists()) {
                        logger.info("asset-install "+assetPath+": cached");
                        resp.add("asset", asset);
                        return;
                    }
                    logger.info("asset-install "+assetPath+": cached but no folder!!!");
                }


                logger.info("asset-install "+assetPath+"...");
                // With no server named, the peers come from the database list of hosts currently
                // holding the asset, and they are tried in the order returned.
                if (!req.contains("server")) {
                    Rows hosts = DAL.getAvailableAssetHosts(ctx, asset.getId(Asset.ID));
                    Iterator iter = hosts.iterator();
                    while(iter.hasNext()) {
                        Row targetHost = (Row) iter.next();
                        String hostName = targetHost.getString(Host.NAME);
                        // When this host appears in the list and its folder exists, the cache
                        // entry is refreshed and the handler returns without rewriting the
                        // asset-host row. If the folder is missing, the loop moves on to the other
                        // hosts.
                        if (ConfigProperty.hostName.equals(hostName)) {
                            // asset in DB but no folder: something is broken
                            if (assetFolder.exists()) {
                                m_assets.get(asset.getString(Asset.ID), expires, true);
                                resp.add("asset", asset);
                                logger.info("asset-install: hosted");
                                return;
                            }
                            logger.info("asset-install "+assetPath+" in DB but no folder!!!");
                        }
                        else {
                            // The first peer that copies without an exception ends the loop. Each
                            // failure overwrites exe, so only the last peer's exception is kept.
                            try {
                                ClusterHandler.getFolder(ctx, hostName, targetHost.getString(Host.TICKET), assetPath);
                                success = true;
                                break;
                            } catch (Exception e) { exe = e; };
                        }
                    }
                }
                else {
                    if (ConfigProperty.hostName.equals(req.getString("server"))) {
                        //if the asset-host row has already been updated we will not reach this code branch 
                        //in fact we already deployed it during asset-deploy
                        success = true;
                    }
                    else {
                        try {
                            ClusterHandler.getFolder(ctx, req.getString("server"), req.getString("server-ticket"), assetPath);
                            success = true;
                        } catch (Exception e) { exe = e; };
                    }
                }
                // When every copy has failed or none was tried, the backup copy is the last
                // resort. Only if that fails too does the install fail.
                if (!success) {
                    if (!BackupManager.retrieveFolder(assetPath)) {
                        // exe stays null only when no remote copy was attempted, for example when
                        // the host list is empty or lists only this host. Only then is this host's
                        // asset-host row removed. If a peer copy threw, the row is kept.
                        if (null == exe) {
                            //no other live host has the file, so
                            //cleanup the asset-host row in the DB
                            //as the others keep referring to a missing file
                            cleanUpAssetHostEntry(ctx, asset);
                        }
                        // The caller always receives NoData. The exception from the last copy
                        // attempt is dropped, not rethrown.
                        exe = new StatusException.NoData();
                        logger.info("asset-install failed");
                        throw exe;
                    }
                    else {
                        logger.info("ClusterManager: installed "+assetPath+" (backup).");
                        success = true;
                    }
                }

                // The row is keyed by the request's asset id and this host's id. Its status comes
                // from the request when one is given and is ready otherwise.
                AssetHost assetHost = new AssetHost(req.getId(Asset.ID));
                assetHost.set(AssetHost.STATUS, req.contains("status") ? req.getString("status") : AssetHost.STATUS_READY);
                assetHost.set(AssetHost.HOST_ID, ConfigProperty.hostId);
                ctx.update (assetHost);
    
                // Only asset-deploy sets this flag. It refreshes the cache entry with the current
                // time as its expiry, not the one-day expiry used elsewhere.
                if (req.contains("asset-deploy") && req.getBoolean("asset-deploy")) {
                    m_assets.get(asset.getString(Asset.ID), ctx.getDate().getTime(), true);
                }
                resp.add("asset", asset);
                // The code below this point makes no further context calls, so the indexing that
                // follows runs with the context already closed.
                ctx.close();

                // Only metadata folders are indexed: the path must end in "/" + ScoAsset.TYPE_META
                // + "/" and hold document-metadata.xml. The account is the first path segment, so
                // "123/456/x/" gives "123".
                try {
                    File docuMeta = new File (assetFolder, "document-metadata.xml");
                    if (docuMeta.exists() && (assetPath.endsWith("/"+ScoAsset.TYPE_META+"/"))) {
                        int p = assetPath.indexOf('/');
                        String account = assetPath.substring(0, p);
                        if ( checkIndex(account)) {

                            IndexManager.indexAsset(account, asset.getString(Asset.ID), docuMeta.getPath());
                        }
                    }
                }
                catch (Throwable e) {
                    if (e instanceof IOException) {
                        logger.info(e.getMessage());
                    }
                    else {
                        logger.info("Exception thrown", e);
                    }
                    logger.info("BuildInput Asset " + asset.getString(Asset.ID) + " is not indexable.");
                }

                logger.info("asset-install succeeded");
            }
        }

        /**
         * Deletes this host's asset-host row for the asset. Failures are logged and swallowed, so
         * the caller goes on to throw NoData either way.
         */
        private void cleanUpAssetHostEntry(Context ctx, Row asset) throws StatusException.Invalid {
            try {
                AssetHost aHost = new AssetHost(asset.getId(Asset.ID));
                aHost.set(AssetHost.HOST_ID, ConfigProperty.hostId);
                ctx.delete(aHost);
            }
            catch(Exception e) {
                logger.warn(
                        "ClusterManager: cannot delete asset-host " + asset.getString(Asset.ID), e);
            }
        }

        /**
         * Returns false only when the account has the old "index" folder, on disk or in backup,
         * but no "index5" folder in either place. It returns true when index5 exists or when
         * neither folder exists. For example, having index alone gives false, and having both
         * gives true.
         */
        private boolean checkIndex(String account) throws Exception {
            File root = new File(ConfigProperty.contentPath, account + "/index5");
            File backup = BackupManager.retrieveFile(root);
            if (!root.exists() && (backup == null || !backup.exists())){
                root = new File(ConfigProperty.contentPath, account + "/index");
                backup = BackupManager.retrieveFile(root);
                if (!root.exists() && (backup == null || !backup.exists())){
                    return true;
                }
                return false;
            }
            return true;
        }
    }
    
    /**
     * Fetches one file from the named server into this host's content folder. The contentFile call
     * runs first only as a path check: it throws for a name outside the content root before
     * anything is copied, and its result is not used.
     */
    private static class FileInstall extends ActionHandler {
        public String getName () { return "file-install";}
        public int getUpdate() { return 1; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return "CLUSTER"; }

        public void execute (Context ctx, ActionRequest req, ActionResponse resp)
                throws Exception {
            contentFile(req.getString("file"));
            ClusterHandler.getFile(ctx,
                    req.getString("server"), req.getString("server-ticket"), req.getString("file"));
        }
    }

    private static class AssetRedeploy extends ActionHandler {
        public String getName () { return "asset-redeploy";}
        public int getUpdate() { return 1; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return "CLUSTER"; }

        /**
         * backup the asset manually
         *
         * @param ctx  the context
         * @param req  the request
         * @param resp the response
         * @throws Exception
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // Replaces the asset's backup: the old one is deleted before the folder is saved
            // again. force-backup defaults to false and archive to true when the request omits
            // them.
            Id assetId = req.getId(Asset.ID);
            Asset asset = new Asset(ctx.fetch(new Asset(assetId)));
            File assetFile = new File(ConfigProperty.contentPath,
                                             asset.getString(Asset.PHYSICAL_PATH));
            BackupManager.deleteBackup(assetFile, true);
            BackupManager.saveFolder(asset.getString(Asset.PHYSICAL_PATH),
                                     req.contains("force-backup")?req.getBoolean("force-backup"):false,
                                     req.contains("archive")?req.getBoolean("archive"):true);
            // invalidate cache so that the new backup gets deployed/installed
            ctx.dispatch("asset-invalidate", req, resp);
            // run all the queued actions
            ctx.runQueuedActions();

        }
    }

    private static class AssetInvalidate extends ActionHandler {
        public String getName () { return "asset-invalidate";}
        public int getUpdate() { return 0; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return "CLUSTER"; }

        /**
         * One task per peer host. It returns true only when the host is active and its remote
         * asset-cache-invalidate answers OK, so an inactive host counts as a failure. The latch is
         * counted down in finally, so execute's await cannot hang when a call throws.
         */
        static class CacheInvaidateTask<T> implements Callable<Boolean>{
            private Row host;
            private ActionRequest req;
            private CountDownLatch doneSignal;
            
            public CacheInvaidateTask(Row host, ActionRequest req){
                this.host = host;
                this.req = req;
            }
            public void setLatch(CountDownLatch doneSignal){
                this.doneSignal = doneSignal;
            }
            @Override
            public Boolean call() throws Exception {
                try{
                    if (Host.STATUS_ACTIVE.equals(host.getString(Host.STATUS))) {
                        // The remote call is made with a null context, because these tasks run on
                        // pool threads outside the request's context.
                        ActionResponse aResp =
                            ClusterHandler.callAction(null,
                                host.getString(Host.NAME), host.getString(Host.TICKET),
                                "asset-cache-invalidate", req);
                        if (ActionResponse.OK == aResp.getStatus()) {
                            return new Boolean(true);
                        }
                        logger.info("asset-invalidate failed for asset "+req.getString(AssetHost.ID)+" and host "+host.getString(AssetHost.HOST_ID));
                    }
                }
                catch(Exception e){
                    logger.error("Error in calling [asset-cache-invalidate]", e);
                }
                finally {
                    doneSignal.countDown();
                }
                return new Boolean(false);
            }
        }

        /**
         * Shared by every invalidation and stopped by ClusterManager.shutdown. The work queue is
         * unbounded, so the executor never grows past its single core thread, and tasks from all
         * requests run one after another.
         */
        protected static ThreadPoolExecutor threadPool = new ThreadPoolExecutor(1, 10, 10, 
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

        /**
         *
         * @param ctx  the context ctx
         * @param req  the request req
         * @param resp the response resp
         * @throws Exception
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // Tells every other host listed for the asset to drop its cache entry, then marks the
            // asset ready. DAL.invalidateAsset supplies the hosts. An empty host list does
            // nothing, not even the ready mark. A list holding only this host gives a zero latch,
            // which passes straight through to markAssetReady.
            Id assetId = req.getId(AssetHost.ID);

            Rows hosts = DAL.invalidateAsset(ctx, assetId);

            if (hosts.rowCount() > 0) {
                // The request is copied once and then shared by all the tasks of this
                // invalidation.
                ActionRequest aReq = new ActionRequest(req, ctx);
                LinkedList<CacheInvaidateTask<Boolean>> cacheInvalidateThreadList = new LinkedList<CacheInvaidateTask<Boolean>>();
                List<Future<Boolean>> futureResult = new ArrayList<Future<Boolean>>();
                Iterator iter = hosts.iterator();
                while(iter.hasNext()) {
                    Row host = (Row) iter.next();
                    String hostName = host.getString(Host.NAME);
                    if (hostName.equals(ConfigProperty.hostName)) {
                        continue;
                    }
                    cacheInvalidateThreadList.add(new CacheInvaidateTask<Boolean>(host, aReq));
                }

                // the latch lets us wait until every host invalidation task has finished
                // before the results are checked
                CountDownLatch doneSignal = new CountDownLatch(cacheInvalidateThreadList.size());
                for (CacheInvaidateTask<Boolean> cacheInvaidateThread : cacheInvalidateThreadList){
                    cacheInvaidateThread.setLatch(doneSignal);
                    futureResult.add(threadPool.submit(cacheInvaidateThread));
                }

                logger.info("Waiting for asset-cache-invalidate to complete for asset id:"+assetId.getDatabaseId());
                // Waits with no timeout. Only the finally block in each task lets this return.
                doneSignal.await();
                logger.info("asset-cache-invalidate completed for asset id:"+assetId.getDatabaseId());
                
                Iterator<Future<Boolean>> iterator = futureResult.iterator();
                while (iterator.hasNext()) {
                    Future<Boolean> future = iterator.next();
                    // get() unboxes each task's Boolean. One false result, such as an inactive
                    // host, throws before markAssetReady, which leaves the asset unmarked.
                    if(!future.get()){
                        throw new Exception("Cache invalidation failed for asset:"+assetId.getDatabaseId());
                    }
                }
                DAL.markAssetReady(ctx, assetId);
            }
        }
    }

    /**
     * Runs on a peer at the request of asset-invalidate. It only removes the cache entry; the
     * folder and the asset-host row stay as they are.
     */
    private static class AssetCacheInvalidate extends ActionHandler {
        public String getName () { return "asset-cache-invalidate";}
        public int getUpdate() { return 1; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return "CLUSTER"; }

        /**
         *
         * @param ctx  the context ctx
         * @param req  the request req
         * @param resp the response resp
         * @throws Exception
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id assetId = req.getId(Asset.ID);
            // The cache key is the asset's database id as a decimal string, so database id 42
            // removes entry "42".
            m_assets.remove(String.valueOf(assetId.getDatabaseId()));
        }
    }

    /**
     * Saves a backup of the asset folder and installs it on this host. With full deploy on, it
     * also pushes asset-install to the other install hosts. Failures on peers are only logged, so
     * the deploy still succeeds when some hosts miss the asset.
     */
    private static class AssetDeploy extends ActionHandler {
        public String getName () { return "asset-deploy";}
        public int getUpdate() { return 2; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return "CLUSTER"; }

        /**
         *
         * @param ctx  the context ctx
         * @param req  the request req
         * @param resp the response resp
         * @throws Exception
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            Id assetId = req.getId(Asset.ID);
            Asset asset = new Asset(ctx.fetch(new Asset(req.getId(Asset.ID))));
            new AssetHost(assetId);
            // The install request starts from the fetched asset row. It names this host as the
            // server, so the local install takes the path where the folder is already in place,
            // and peers copy from this host.
            ActionRequest installReq = new ActionRequest(asset, ctx);
            installReq.set("asset-deploy", true);
            installReq.set("server", ConfigProperty.hostName);
            installReq.set("server-ticket", ConfigProperty.hostTicket);
            // The backup is saved before any install runs. A peer whose copy from this host fails
            // can then fall back to BackupManager.retrieveFolder inside asset-install.
            BackupManager.saveFolder(asset.getString(Asset.PHYSICAL_PATH),
                                     req.contains("force-backup")?req.getBoolean("force-backup"):false,
                                     req.contains("archive")?req.getBoolean("archive"):true);
            ctx.dispatch("asset-install", installReq, new ActionResponse());

            if (ConfigProperty.fullDeploy || (req.contains("full-deploy") && req.getBoolean("full-deploy"))) {
                Rows hosts = DAL.getInstallHosts(ctx, assetId);
                Iterator iter = hosts.iterator();
                while(iter.hasNext()) {
                    Row host = (Row) iter.next();
                    String hostName = host.getString(Host.NAME);
                    if (ConfigProperty.hostName.equals(hostName)) {
                        continue;
                    }
                    // A host in maintenance still gets the install while the request date is
                    // before its expiry date. For example, expiry tomorrow means it is installed
                    // now, and expiry yesterday means it is postponed and logged.
                    if (Host.STATUS_ACTIVE.equals(host.getString(Host.STATUS)) || (Host.STATUS_MAINTENANCE.equals(host.getString(Host.STATUS)) &&
                            ctx.getDate().before(host.getDate(Host.DATE_EXPIRED)))) {
                        ActionResponse installResp =
                            ClusterHandler.callAction(ctx,
                                hostName, host.getString(Host.TICKET),
                                "asset-install", installReq);
                        if (ActionResponse.OK != installResp.getStatus()) {
                            logger.info("asset-install failed for asset "+installReq.getString("asset-id")+" and host "+hostName);
                        }
                    }
                    else {
                        logger.info("asset-install postponed for asset "+installReq.getString("asset-id")+" and host "+hostName+",status "+host.getString(Host.STATUS));
                    }
                }
            }
        }
    }

    private static class MetadataDeploy extends ActionHandler {
        public String getName () { return "metadata-deploy";}
        public int getUpdate() { return 2; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return "CLUSTER"; }

        /**
         *
         * @param ctx  the context ctx
         * @param req  the request req
         * @param resp the response resp
         * @throws Exception
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // When the index has to be migrated, the permission check is skipped and the account's
            // metadata assets are indexed anyway.
            Id account = req.getId(Account.ID);
            boolean indexMigrated = migrateIndex(account);
            //Don't check the permissions if the index has been migrated.
            if (!indexMigrated) ctx.checkPermissions(Context.Perm.MODIFY, account);

            Rows metadataAssets = null;
            Iterator iter = null;
            try {
                metadataAssets = DAL.getAssets(ctx, account, ScoAsset.TYPE_META);
                iter = metadataAssets.iterator();
            } catch (StatusException.OperationSizeError e){
                logger.info("Metadata-deploy: Indexing failed because of operation size error. Increasing maxRows temporarily");
                metadataAssets = DAL.getAssets(ctx, account, ScoAsset.TYPE_META);
                metadataAssets.setMaxRows(ConfigProperty.dbMaxRows * 100);
                iter = metadataAssets.iterator();
            }
            while(iter.hasNext()) {
                Row asset = (Row) iter.next();
                // A failure on one asset is logged, and the loop moves on to the rest of the
                // account's metadata assets.
                try {
                    IndexManager.indexAsset(Long.toString(account.getDatabaseId()), asset.getString(Asset.ID),
                            ConfigProperty.contentPath+asset.getString(Asset.PHYSICAL_PATH)+"document-metadata.xml");
                }
                catch(Exception e) {
                    if (e instanceof IOException) {
                        logger.info(e.getMessage());
                    }
                    else {
                        logger.info("Exception thrown", e);
                    }
                    logger.info("MetadataDeploy Asset " + asset.getString(Asset.ID) + " is not indexable.");
                }
            }
        }

        /**
         * Returns true after migrating when the account has no index5 folder on disk or in backup.
         * In that case the old index is read from its backup copy when retrieveFile returns one,
         * and from disk otherwise, and migrated into the account folder. Otherwise it returns
         * false and changes nothing.
         */
        private static boolean migrateIndex(Id account) throws Exception {
            File root = new File(ConfigProperty.contentPath, account.getDatabaseId() + "/index5");
            File backup = BackupManager.retrieveFile(root);
            if (!root.exists() && (backup == null || !backup.exists())){
                File oldIndex = new File(ConfigProperty.contentPath, account.getDatabaseId() + "/index");
                backup = BackupManager.retrieveFile(oldIndex);
                if (backup != null) oldIndex = backup;
                BreezeIndexDumper.migrateIndex(oldIndex, new File(ConfigProperty.contentPath, Long.toString(account.getDatabaseId())));
                return true;
            }
            return false;
        }
    }

    private static class FileDeploy extends ActionHandler {
        public String getName () { return "file-deploy";}
        public int getUpdate() { return 2; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return "CLUSTER"; }

        /**
         *
         * @param ctx  the context ctx
         * @param req  the request req
         * @param resp the response resp
         * @throws Exception
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // Backs up one file of the asset, tells every other host holding the asset to fetch
            // it, then invalidates the hosts that failed and removes the asset from them.
            Id assetId = req.getId(Asset.ID);
            Asset asset = new Asset(ctx.fetch(new Asset(req.getId(Asset.ID))));
            Rows hosts = DAL.getAvailableAssetHosts(ctx, assetId);
            List<Row> removeList = new ArrayList<Row>();

            // contentFile throws for a file outside the content root before the backup is written
            // or any peer is contacted.
            BackupManager.saveFile(asset.getString(Asset.PHYSICAL_PATH), 
                    contentFile(req.getString("file")));
            ActionRequest installReq = new ActionRequest(new HashMap(), ctx);
            installReq.set("file", req.getString("file"));
            // Peers are told to fetch from the server named in the request, not from this host.
            installReq.set("server", req.getString("server"));
            installReq.set("server-ticket", req.getString("server-ticket"));
            
            Iterator iter = hosts.iterator();
            while(iter.hasNext()) {
                Row host = (Row) iter.next();
                if (ConfigProperty.hostName.equals(host.getString(Host.NAME))) {
                    continue;
                }
                ActionResponse installResp =
                    ClusterHandler.callAction(ctx,
                        host.getString(Host.NAME), host.getString(Host.TICKET),
                        "file-install", installReq);
                if (ActionResponse.OK != installResp.getStatus()) {
                    logger.info("file-deploy failed for host " + host.getString(Host.ID));
                    removeList.add(host);
                }
            }
            if(!removeList.isEmpty()) {
                // Only the hosts that failed are invalidated and sent asset-delete. Without the
                // undeploy flag, their metadata is not deindexed.
                DAL.invalidateAsset(ctx, assetId, removeList);
                ActionRequest removeReq = new ActionRequest(new HashMap(), ctx);
                removeReq.set("asset-id", assetId);
                iter = removeList.iterator();
                while(iter.hasNext()) {
                    Row host = (Row) iter.next();
                    ActionResponse removeResp =
                        ClusterHandler.callAction(ctx,
                            host.getString(Host.NAME), host.getString(Host.TICKET),
                            "asset-delete", removeReq);
                    if (ActionResponse.OK != removeResp.getStatus()) {
                        logger.info("asset-delete failed for asset "+req.getString(AssetHost.ID)+" and host "+host.getString(AssetHost.HOST_ID));
                    }
                }
            }
        }
    }

    private static class AssetUndeploy extends ActionHandler {
        public String getName () { return "asset-undeploy";}
        public int getUpdate() { return 2; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return "CLUSTER"; }

        /**
         *
         * @param ctx  the context ctx
         * @param req  the request req
         * @param resp the response resp
         * @throws Exception
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // Removes the asset from the asset-host table, asks each active host the database
            // returned to delete its copy, and then deletes the backup. Inactive hosts are skipped
            // without a log line, and remote failures are only logged.
            Id assetId = req.getId(AssetHost.ID);

            Rows hosts = DAL.deleteAsset(ctx, assetId);

            if (hosts.rowCount() > 0) {
                ActionRequest aReq = new ActionRequest(new HashMap(), ctx);
                aReq.set("asset-id", assetId);
                // The undeploy flag makes the receiving asset-delete also deindex the asset's
                // metadata before its folder is removed.
                aReq.set("undeploy", true);
                Iterator iter = hosts.iterator();
                while(iter.hasNext()) {
                    Row host = (Row) iter.next();
                    if (Host.STATUS_ACTIVE.equals(host.getString(Host.STATUS))) {
                        ActionResponse aResp =
                            ClusterHandler.callAction(ctx,
                                host.getString(Host.NAME), host.getString(Host.TICKET),
                                "asset-delete", aReq);
                        if (ActionResponse.OK != aResp.getStatus()) {
                            logger.info("asset-delete failed for asset "+req.getString(AssetHost.ID)+" and host "+host.getString(AssetHost.HOST_ID));
                        }
                    }
                }
            }
            Asset asset = new Asset(ctx.fetch(new Asset(req.getId("asset-id"))));
            File assetFile = new File(ConfigProperty.contentPath,
                                             asset.getString(Asset.PHYSICAL_PATH));
            BackupManager.deleteBackup(assetFile, true);
        }
    }


    private static class AssetDelete extends ActionHandler {
        public String getName () { return "asset-delete";}
        public int getUpdate() { return 2; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return "CLUSTER"; }

        /**
         *
         * @param ctx  the context ctx
         * @param req  the request req
         * @param resp the response resp
         * @throws Exception
         */
        public void execute (Context ctx, ActionRequest req, ActionResponse resp) 
                throws Exception {
            // Removes this host's claim to the asset and then its folder. The database row and the
            // cache entry are dropped even when the folder is already gone.
            Row asset = getAsset(ctx, req, ctx.getDate().getTime()+ONE_DAY);
            String assetPath = asset.getString(Asset.PHYSICAL_PATH);
            File assetDir = new File(ConfigProperty.contentPath, assetPath);
            synchronized(asset) {
                AssetHost aHost = new AssetHost(asset.getId(Asset.ID));
                aHost.set(AssetHost.HOST_ID, ConfigProperty.hostId);
                ctx.delete(aHost);
                m_assets.remove(asset.getString(Asset.ID));
                ctx.close();

                if (assetDir.exists()) {
                    // if the asset is pulled from the host, we should also remove the indexing
                    if (req.contains("undeploy") && req.getBoolean("undeploy")) {
                        // if there is any index file, clean index
                        File docuMeta = new File(assetDir, "document-metadata.xml");
                        if (docuMeta.exists()) {
                            // Deindexing happens only on undeploy and only when
                            // document-metadata.xml exists. The account is resolved through
                            // DataManager from the asset row.
                            IndexManager.deindexAsset(DataManager.getAssetAccount(ctx,
                                new Asset(asset)),  asset.getString(Asset.ID));
                        }
                    }
                    // This may remove the whole version folder when the asset is its only entry.
                    deleteAssetFolder(assetDir);
                }
            }
        }
    }

    private static class AssetVerify extends ActionHandler {
        public String getName () { return "asset-verify";}
        public int getUpdate() { return 2; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return "CLUSTER"; }

        /**
         *
         * @param ctx  the context ctx
         * @param req  the request req
         * @param resp the response resp
         * @throws Exception
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // Reconciles this host's asset-host rows with the folders on disk in three passes.
            // First it records every asset folder on disk. Then it fixes each registered asset by
            // status and claims its folder. Last it installs other assets and treats the folders
            // nobody claimed as orphans, deleting them unless full deploy is on.
            File contentFolder = new File(ConfigProperty.contentPath);
            final Set<String> contentSet = new HashSet<>();
            boolean skipMetadata = req.contains("skip-metadata") && 
                                                 req.getBoolean("skip-metadata");
            long startTime = System.currentTimeMillis();

            logger.info("asset verifier START"
                        + (skipMetadata ? " (skipping Metadata assets)" : ""));

            DBRows assets = null;

            try {
                scanAccounts(contentFolder, contentSet);

                assets = (DBRows)DAL.getHostAssets(ctx);

                long now = ctx.getDate().getTime();
                // reconcile the assets registered for this host with the folders on disk
                Row asset;
                // next() returns null once the rows are exhausted.
                while ((asset = assets.next()) != null) {
                    String status = asset.getString("status");
                    String path = asset.getString(Asset.PHYSICAL_PATH);

                    // Removing a path claims that folder, so that after both passes the set holds
                    // only unclaimed folders. The path must match the scan's form exactly, for
                    // example "12/34/a/".
                    boolean gotIt = contentSet.remove(path);

                    if (AssetHost.STATUS_READY.equals(status)) {

                        if (gotIt){
                            // it's there: add it to the m_assets
                            m_assets.add(asset, now, true);

                        } else if (ConfigProperty.fullDeploy) {
                            // not there:  install it from some other host
                            ActionRequest aReq = new ActionRequest(asset, ctx);
                            ActionResponse aResp = new ActionResponse();
                            aReq.set("asset-info", true); // do not insert into the m_assets
                            // With queueing off the install runs as part of this loop, so its
                            // status can be checked here.
                            ctx.dispatch("asset-install", aReq, aResp, /*queue=*/ false);
                            if (ActionResponse.OK != aResp.getStatus()) {
                                logger.info("cannot install asset "+asset.getString(Asset.ID));
                            }
                        } else {
                            try {
                                AssetHost aHost = new AssetHost(asset.getId(Asset.ID));
                                aHost.set(AssetHost.HOST_ID, ConfigProperty.hostId);
                                ctx.delete(aHost);
                            }
                            catch(Exception e) {
                                logger.info("cannot delete asset-host "+asset.getString(Asset.ID),e);
                            }
                        }

                    } else if (AssetHost.STATUS_DELETED.equals(status)) {
                        // delete an asset that's currently marked deleted for this host
                        ActionRequest aReq = new ActionRequest(asset, ctx);
                        ActionResponse aResp = new ActionResponse();
                        ctx.dispatch("asset-delete", aReq, aResp, /*queue=*/ false);
                        if (ActionResponse.OK != aResp.getStatus()) {
                            logger.info("cannot delete asset "+asset.getString(Asset.ID));
                        }
                    } else if (AssetHost.STATUS_PENDING.equals(status)) {
                        try {
                            AssetHost aHost = new AssetHost(asset.getId(Asset.ID));
                            aHost.set(AssetHost.HOST_ID, ConfigProperty.hostId);
                            ctx.delete(aHost);
                        }
                        catch(Exception e) {
                            logger.info("cannot delete asset-host "+asset.getString(Asset.ID),e);
                        }
                    }
                }

                // The first result set is released before the second query reuses the variable.
                // The finally block releases whichever set the variable holds at the end.
                assets.cleanup();

                // go through the list again, and re-install all incorrectly deleted,
                // cached or hosted assets (SCO's, content assets, etc.)
                assets = (DBRows)DAL.getOtherAssets(ctx, !ConfigProperty.fullDeploy);
                while ((asset = assets.next()) != null) {
                    // install only when metadata assets are not skipped
                    if (!skipMetadata) {
                        ActionRequest aReq = new ActionRequest(asset, ctx);
                        ActionResponse aResp = new ActionResponse();
                        aReq.set("cached", true);
                        ctx.dispatch("asset-install", aReq, aResp, /*queue=*/ false);
                        if (ActionResponse.OK != aResp.getStatus()) {
                            logger.info("cannot install asset "+asset.getString(Asset.ID));
                        } else {
                            // Only a successful install claims the folder. A folder whose install
                            // failed stays in the set and is handled as an orphan.
                            contentSet.remove(asset.getString("physical-path"));
                        }
                    } else {
                        contentSet.remove(asset.getString("physical-path"));
                    }
                }
                
                long orphanStart = System.currentTimeMillis(); 
                long orphans_size = 0;
                long undeleteorphans_size = 0;
                if (!contentSet.isEmpty()) {
                    // folders left over belong to no asset: delete them unless full deploy is on
                    File orphanFolder = new File(contentFolder, ORPHAN_FOLDER);
                    // The orphans folder's name does not start with a digit, so scanAccounts never
                    // picks it up as an account.
                    orphanFolder.mkdir();
                    logger.info("orphan assets:");
                    for (Iterator<String> i = contentSet.iterator(); i.hasNext(); ) {
                        String path = i.next();
                        File folderAsset = new File(contentFolder, path);
                        long[] sizes = new long[0];
                        long lastModified = 0;
                        lastModified = folderAsset.lastModified();
                        // An input folder changed within the last day is left alone and not
                        // counted. For example, one modified three hours ago is skipped, and one
                        // modified two days ago is processed.
                        boolean skipInputOrphans = folderAsset.getName().equals(ScoAsset.TYPE_INPUT) && 
                                                    System.currentTimeMillis()-lastModified <= ONE_DAY;
                        if (skipInputOrphans) {
                           continue;
                        }
                        try {
                            // Index 0 of the result is used as the byte size and index 1 as the
                            // file count. When the disk usage check fails, the folder is skipped
                            // and left in place.
                            sizes = ShellUtil.diskUsage(folderAsset, null);
                        }
                        catch (Exception e) {
                            logger.info("  "+path+": error checking disk usage - ignoring...");
                            continue;
                        }
                        // A folder with no files is always deleted, even with full deploy on, and
                        // may take its empty version folder with it.
                        if (sizes[1] == 0) {
                            deleteAssetFolder(folderAsset);
                            logger.info("  "+path+" empty: deleted!");
                            continue;
                        }
                        logger.info("  "+path+
                                    " ("+TextUtil.formatBytes(sizes[0])+", "+sizes[1]+" files)"
                                    +" last modified time: " + new Date(lastModified).toString());

                        // With full deploy, orphans stay on disk. Their bytes, like those of
                        // failed deletes, are added to the undeleted total.
                        if (!ConfigProperty.fullDeploy){
                            try {
                                long delstart = System.currentTimeMillis();
                                ShellUtil.delete(folderAsset);
                                logger.info("Time taken to delete  "+path+"  "+(System.currentTimeMillis()-delstart));
                            }
                            catch (Exception e) {
                                undeleteorphans_size += sizes[0];
                                logger.info("Failed to delete  "+path+" with reason = "+e.getMessage());
                            }                           
                        }
                        else {
                            undeleteorphans_size += sizes[0];
                        }
                        // The total covers every orphan processed, whether it was deleted or kept.
                        orphans_size += sizes[0];
                    }
                    logger.info("Total orphans size is "+TextUtil.formatBytes(orphans_size));
                    
                    //do not cache the undeleted orphaned bytes
                    m_assets.setLocked(undeleteorphans_size);
                }
                // The freed size is the total minus what stayed, so 500 MB of orphans with 200 MB
                // kept reports 300 MB.
                logger.info("Total Time taken to verify and delete "+TextUtil.formatBytes(orphans_size-undeleteorphans_size)+" orphaned assets was "+
                        (System.currentTimeMillis()-orphanStart)+" msecs");
            }
            finally {
                if (assets != null) assets.cleanup();
                long endTime = (System.currentTimeMillis()-startTime)/1000;
                logger.info("asset verifier END"+" ("+endTime+" seconds)");
            }
        }

        /**
         * Walks three levels, account, version and asset, using listFiles only to visit entries.
         * Every filter returns false, so the arrays it returns are empty and ignored. Account and
         * version folders must start with a digit. A valid asset folder adds "acct/ver/asset/",
         * and an invalid one adds the whole version path "acct/ver/", so that version folder
         * becomes an orphan.
         */
        void scanAccounts(File contentFolder, final Set<String> contentSet) {
            contentFolder.listFiles(new FileFilter() {
                public boolean accept(File account) {
                    // scan only the account folders
                    char first = account.getName().charAt(0);
                    if (first < '0' || first > '9' || !account.isDirectory()) {
                        return false;
                    }
                    final String accountName = account.getName()+"/";

                    account.listFiles(new FileFilter() {
                        public boolean accept(File version) {
                            // scan only the version folders
                            char first = version.getName().charAt(0);
                            if (first < '0' || first > '9'
                                    || !version.isDirectory()) {
                                return false;
                            }
                            final String versionName = version.getName()+"/";

                            // do not allow to dive too deep into the tree
                            version.listFiles(new FileFilter() {
                                public boolean accept(File asset) {
                                    // Plain files inside a version folder are ignored, so they
                                    // never become orphans.
                                    if (asset.isDirectory()) {
                                        String assetName = asset.getName();
                                        if (DataManager.isValidAssetFolder(assetName)) {
                                            contentSet.add(accountName+versionName+assetName+"/");
                                        }
                                        else {
                                            // add the version folder if not a valid asset folder. we want to delete it later
                                            contentSet.add(accountName+versionName);
                                        }
                                    }
                                    return false;
                                }
                            });
                            return false;
                        }
                    });
                    return false;
                }
            });
        }
    }

    private static class AssetDebug extends ActionHandler {
        public String getName () { return "asset-debug";}
        public int getUpdate() { return 1; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return "CLUSTER"; }

        /**
         *
         * @param ctx  the context ctx
         * @param req  the request req
         * @param resp the response resp
         * @throws Exception
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // Returns the cache's own dump of its entries, unchanged, under "assets".
            Row result = m_assets.dump();

            resp.add("assets", result);
        }
    }

    @Override
    protected void shutdown(Context ctx) throws Exception {
        int threadShutdownTimeOut = ConfigProperty.threadShutdownTimeout;
        logger.info("ClusterManager: shutting down AssetInvalidate.threadPool");
        shutdownExecutorPool(AssetInvalidate.threadPool, threadShutdownTimeOut);
        logger.info("AssetInvalidate.threadPool: shutdown = " + AssetInvalidate.threadPool.isShutdown() + ", terminated = " + AssetInvalidate.threadPool.isTerminated());
    }

    /** Stops taking tasks, waits up to timeoutSeconds for running ones, then interrupts them. */
    private static void shutdownExecutorPool(java.util.concurrent.ThreadPoolExecutor pool, int timeoutSeconds) throws InterruptedException {
        // Waits once. After shutdownNow there is no further wait, so running tasks may still be
        // finishing when isTerminated is logged. An interrupt during the wait propagates to the
        // caller.
        pool.shutdown();
        if (!pool.awaitTermination(timeoutSeconds, java.util.concurrent.TimeUnit.SECONDS)) {
            pool.shutdownNow();
        }
    }

    private static class AssetConvert extends ActionHandler {
        public String getName () { return "asset-convert";}
        public int getUpdate() { return 2; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return "CLUSTER"; }

        /**
         * @param ctx  the context
         * @param req  the request
         * @param resp the response
         * @throws Exception
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            long expires = ctx.getDate().getTime()+ONE_DAY;
            Row asset = getAsset(ctx, req, expires);
            String assetPath = asset.getString(Asset.PHYSICAL_PATH);
            File assetFolder = new File(ConfigProperty.contentPath, assetPath);
            ContentPatcher cp = new ContentPatcher(assetFolder);
            boolean isSuccessful = false;
            
            synchronized(asset) {
                // When no upgrade is needed, the handler returns with the response status left as
                // it was.
                if (!cp.requiresUpgrade()) {
                    // do nothing
                    return;
                } else {
                    try {
                        isSuccessful = cp.upgradeViewer();
                    } catch (Exception e) {
                        logger.error("asset-convert: Error upgrading content " +
                                     "asset-id=" + req.getId(Asset.ID).getDatabaseId() +
                                     " error: " + e.getMessage());
                        resp.setStatus(new StatusException.InternalError(e));
                        return;
                    }
                }
            }
            // A false result from upgradeViewer sets an InternalError status only after the row
            // lock has been released.
            if (isSuccessful) {
                logger.info("asset-convert succeeded for asset-id=" +
                            req.getId(Asset.ID).getDatabaseId());
            } else {
                resp.setStatus(new StatusException.InternalError(new Exception("upgradeViewer failed")));
                logger.info("asset-convert failed for asset-id=" +
                            req.getId(Asset.ID).getDatabaseId());
            }
        }
    }
}
