/*
 * Bootstraps the model layer. init() instantiates every listed model class, and the static
 * initEnumTables methods load enum tables into shared maps on ConfigProperty. For each enum table,
 * a fresh Context is opened and all rows are read through the table's own getAllEnumRows. Those
 * rows are reshaped by processEnumData and stored under the upper-cased table name. Tables whose
 * primary key has type 4 also get a map from each row's database id to its row. The loaders work
 * on whatever tables Dictionary returns at the time of the call.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.db.Dictionary;
import com.lanvadex.airspeed.main.ConfigProperty;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Init extends ActionDispatcher {
    private static final Logger logger = LogManager.getLogger(Init.class);
    @Override
    protected void init() throws Exception {
        // Constructing each class forces it to load, which runs its static field initializers
        // before the constructor body. The order of these calls is therefore the order in which
        // those classes initialize.
        new AccessKey();
        new Account();
        new AccountFeature();
        new AccountPermission();
        new AccountSharedSecret();
        new AccountTOS();
        new Acl();
        new AclEntry();
        new AclField();
        new AclMultiField();
        new AclQuota();
        new AclQuotaHistory();
        new AclTeleProvider();
        new Action();
        new ActionPrincipalStatus();
        new Asset();
        new AssetHost();
        new AssetInteraction();
        new AssetStorageStatus();
        new AssetStorageHistory();
        new AWSServerInfo();
        new Config();
        new CQTemplate();
        new CurrentTranscript();
        new CurrentTranscriptInteraction();
        new EmailAliasGroup();
        new EventDetail();
        new Field();
        new FieldName();
        new GroupMember();
        new Host();
        new LearningPath();
        // Permission, and StorageVolumes further down, are built through a boolean constructor
        // given true. Permission passes that value to its Info superclass as the enumTable flag.
        new Permission(true);
        new Preferences();
        new Principal();
        new ProductNotification();
        new RecordingConversionJob();
        new EncoderError();
        new EncoderJobErrorRecord();
        new CampaignMap();
        new ReportExportTemplates();
        new ReportExportTemplateColumns();
        new ResumeData();
        new Sco();
        new ScoActiveHost();
        new ScoAsset();
        new ScoReceipt();
        new ScoShortcut();
        new ServiceHost();
        new StorageVolumes(true);
        new UserSession();
        new Tag();
        new TagGroup();
        new TeleDialInInfo();
        new TeleProfileConfNumber();
        new TeleProvider();
        new TeleProviderConfNumber();
        new TeleProviderField();
        new TeleProviderSetting();
        new TeleUserProfile();
        new Transcript();
        new TranscriptInteraction();
        new Tree();
        new User();
        new UserProductNotification();
        new IDPField();
        new IDPSocialProvider();
        new IDPSocialProviderDetails();
        new CloudStorProvider();
        new CloudStorRequest();
        new CloudStorProviderDetails();
        new IdentityTicket();
        new ScoActivityProgress();
        new Helpmap();
        new  RefreshToken();
        new CustomPodTracking();
        new RecCaption();
    }

    /**
     * Loads every table that Dictionary.getEnumTables returns, one after another. Because
     * initEnumTableData rethrows, the first failing table stops the loop and the tables after it
     * stay unloaded.
     */
    public static void initEnumTables() throws Exception {

        Iterator<Info> enumItr = Dictionary.getEnumTables().values().iterator();
        while(enumItr.hasNext()){
            Info enumTable = enumItr.next();
            initEnumTableData(enumTable);
        }
    }

    /**
     * Reloads a single enum table by name. Its full-data entry is replaced, and its id map is
     * replaced too when the key has type 4; otherwise any earlier id map for it stays.
     */
    public static void initEnumTables(String tableName) throws Exception{
        Info enumTable = Dictionary.getEnumTable(tableName);
        initEnumTableData(enumTable);
    }

    private static void initEnumTableData(Info enumTable) throws Exception{
        Context ctx = null;
        try {
            ctx = new Context("init-enum-table-data");
            // Filled completely before it is put into enumTablesDataMap.
            HashMap<Long,Row> tableMap = new HashMap<Long,Row>();
            // The upper-cased name keys both ConfigProperty maps, so lookups must use that form;
            // for example, a table named pps_permissions is stored as PPS_PERMISSIONS.
            String tableName = ctx.getFields(enumTable).table.toUpperCase();

            Rows rows = enumTable.getAllEnumRows(ctx);
            // The processed rows go to the full-data map. The id map below is filled from the rows
            // as loaded, before processEnumData.
            Rows enumTableRows = enumTable.processEnumData(rows);

            ConfigProperty.enumTablesFullDataMap.put(tableName, enumTableRows);
            String fieldName = ctx.getFields(enumTable).primaryKey.name.toUpperCase();
            int keyType = ctx.getFields(enumTable).primaryKey.type;
            // type 4 marks an id-typed primary key
            if(fieldName != null && keyType == 4){
                logger.info("primary ID key found for table "+tableName);
                Iterator<Row> itr = rows.iterator();

                while(itr.hasNext()){
                    Row rowInfo = itr.next();
                    // The key column is read through the lower-cased field name and keyed by its
                    // database id. If two rows share an id, the later one replaces the earlier in
                    // tableMap.
                    tableMap.put(rowInfo.getId(fieldName.toLowerCase()).getDatabaseId(), rowInfo);
                }
                ConfigProperty.enumTablesDataMap.put(tableName, tableMap);
            }
        }catch(Exception ex){
            logger.error("error initializing enum table data "+ex);
            // Rethrown after logging so that callers see the failure; the finally block still
            // closes the context.
            throw ex;
        }finally {
            if (ctx != null) {
                try {
                    ctx.close();
                    ctx = null;
                } catch (Exception e) {
                    logger.error("Cannot close context.", e);
                }
            }
        }
    }
}
