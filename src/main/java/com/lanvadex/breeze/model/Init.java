/*
 * Registers the model classes and loads enum lookup tables into shared maps in ConfigProperty.
 * init constructs one instance of each model class, which forces each class to initialize and run
 * its static declarations, such as the Fields registrations seen in the model classes.
 * initEnumTables reads either every enum table the Dictionary lists or a single named one. Each
 * table goes through initEnumTableData, which stores its processed rows and, when the primary key
 * has type code 4, also an index from id to row.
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

public class Init extends ActionDispatcher
{
    private static final Logger logger = LogManager.getLogger(Init.class);


    /**
     * The instances are not kept, so what matters is what construction and class initialization
     * do, not the objects themselves.
     */
    @Override
    protected void init() throws Exception
    {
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
        new Key();
        new LearningPath();
        new Permission(true);
        new Preferences();
        new Principal();
        new ProductNotification();
        new RecordingConversionJob();
        new com.lanvadex.breeze.model.EncoderError();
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
        new SAMLIDPProvider();
        new CloudStorProvider();
        new CloudStorRequest();
        new CloudStorProviderDetails();
        new com.lanvadex.breeze.model.IdentityTicket();
        new com.lanvadex.breeze.model.ScoActivityProgress();
        new Helpmap();
        new RefreshToken();
        new CustomPodTracking();
        new RecCaption();
        new EnumTimeZone();
        new TrainingLicenseActivity();
        new AssetAnnotations();
        new AssetResponse();
        new EventTemplate();
        new OmnitureAccount();
    }

    public static void initEnumTables() throws Exception
    {

        // initEnumTableData rethrows, so a table that fails stops this loop and any tables later
        // in the iteration are not loaded.
        Iterator<Info> enumItr = Dictionary.getEnumTables().values().iterator();
        while ( enumItr.hasNext() )
        {
            Info enumTable = enumItr.next();
            initEnumTableData(enumTable);
        }
    }
    
    public static void initEnumTables(String tableName) throws Exception
    {
        // The name is passed to Dictionary.getEnumTable unchanged, and the single table goes
        // through the same loading path as the full loop.
        Info enumTable = Dictionary.getEnumTable(tableName);
        initEnumTableData(enumTable);
    }

    private static void initEnumTableData(Info enumTable) throws Exception
    {
        // Declared outside the try so that the finally block can close it even when a step inside
        // throws.
        Context ctx = null;
        try
        {
            ctx = new Context("init-enum-table-data");
            HashMap<Long, Row> tableMap = new HashMap<Long, Row>();
            // Map keys are the upper-cased table name, so "pps_x" and "PPS_X" land on the same
            // entry.
            String tableName = ctx.getFields(enumTable).table.toUpperCase();
            Rows rows = enumTable.getAllEnumRows(ctx);

            // The full-data map receives the processed rows, while the id index below is built
            // from the raw rows that getAllEnumRows returned.
            Rows enumTableRows = enumTable.processEnumData(rows);

            ConfigProperty.enumTablesFullDataMap.put(tableName, enumTableRows);

            String fieldName = ctx.getFields(enumTable).primaryKey.name.toUpperCase();
            // The id index is built only when this type code is 4; any other table gets only the
            // full-data entry.
            int keyType = ctx.getFields(enumTable).primaryKey.type;

            if ( fieldName != null && keyType == 4 )
            {
                logger.info("primary ID key found for table " + tableName);
                Iterator<Row> itr = rows.iterator();
                while (itr.hasNext())
                {
                    Row rowInfo = itr.next();
                    // Rows are keyed by the database id of the primary key column; if two rows
                    // share an id, the later one in iteration order replaces the earlier.
                    tableMap.put(rowInfo.getId(fieldName.toLowerCase()).getDatabaseId(), rowInfo);
                }

                // The index is stored only after the loop finishes, so a failure partway through
                // leaves no partial index for this table.
                ConfigProperty.enumTablesDataMap.put(tableName, tableMap);
            }
        }
        catch (Exception ex)
        {
            // The exception is logged and then rethrown unchanged, so the caller still sees the
            // original failure.
            logger.error("error initializing enum table data " + ex);
            throw ex;
        } finally
        {
            if (ctx != null)
            {
                try
                {
                    // A failure to close is logged and swallowed, so it never replaces an
                    // exception already thrown from the try block.
                    ctx.close();
                    ctx = null;
                } catch (Exception e)
                {
                    logger.error("Cannot close context.", e);
                }
            }
        }
    }
}
