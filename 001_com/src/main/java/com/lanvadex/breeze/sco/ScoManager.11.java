package com.lanvadex.breeze.sco;

import com.adobe.connect.dal.RecordingJobDAL;
import com.adobe.connect.dal.ScoDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.account.Sku;
import com.lanvadex.breeze.acl.AclManager;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.RecordingConversionJob;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.Tree;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScoManager extends ActionDispatcher
{
	private static final Logger logger = LogManager.getLogger(ScoManager.class);

	private static void deletePhysicalSco (Context ctx,
										   Row scoInfo,
										   long scoStorageKB)
		throws Exception
	{
		// For meeting SCOs, tell FCS to shutdown meeting room
		if (scoInfo.contains(Sco.TYPE) && !scoInfo.isNull(Sco.TYPE)
			&& scoInfo.getString(Sco.TYPE).equals(Sco.TYPE_MEETING))
		{
			Context aCtx = new Context("meeting-stop");
			try
			{
				ActionRequest  rq = new ActionRequest(new HashMap(), aCtx);

				rq.set(Sco.ID, scoInfo.getId(Sco.ID));
				rq.set(Sco.DISABLED, true);

				if (!ConfigProperty.disableFCS)
					aCtx.dispatch("meeting-stop", rq, new ActionResponse());
			}
			finally
			{
				try
				{
					aCtx.close();
				}
				catch (Exception ex)
				{
					logger.error("Exception thrown in deletePhysicalSco on meeting-stop", ex);
				}
			}
		}

		// Remove all associated assets
		Rows assets = ScoDAL.getPhysicalAssets (ctx, scoInfo.getId(Sco.ID), false);
		boolean allAssetsDeleted = true;

		for (Iterator<Row> i = assets.iterator(); i.hasNext(); )
		{
			Row asset = i.next();
			boolean success = deleteAsset(ctx, scoInfo.getId(Sco.ID), asset.getId(Asset.ID), scoInfo.getId(Sco.ACCOUNT_ID), null, true);
			if (!success)
			{
				allAssetsDeleted = false;
			}
		}

		if (scoStorageKB > 0)
		{
			Id accountId = scoInfo.getId(Sco.ACCOUNT_ID);
			Sku sku = ctx.skuManager().getAccountSku(accountId);

			QuotaManager.incrementQuota(ctx, scoInfo.getId(Sco.ID), null, 0, -scoStorageKB, sku);
		}
	}



	public static boolean deleteAsset (Context ctx, Id scoId, Id assetId, Id accountId, String type, boolean scoFilter)
		throws Exception
	{
		boolean assetDeleted = false;
		// Don't delete assets that still have references to it
		boolean hasRef = ScoDAL.hasReference(ctx, scoFilter ? scoId : null, assetId, scoFilter ? null : type);

		if (!hasRef)
		{
			// Actually delete the asset
			Context aCtx = new Context("asset-undeploy");
			boolean isMP4Converted = false;
			try {
				Row row = RecordingJobDAL.getRecordingJobByScoId(aCtx, scoId);
				row.getString(RecordingConversionJob.JOB_STATUS);
				isMP4Converted = true;
			} catch(Exception e) {
				//Asset is not converted to mp4
			}
			try
			{
				ActionRequest  undeployReq = new ActionRequest(new HashMap(), aCtx);

				if (ctx.getAccountType() == Account.ENUM_TYPE.getEnumValue(Account.TYPE_GROUP))
				{
					Row accountInfo = ctx.fetch(new Account(accountId));

					undeployReq.set(Account.ZONE_ID, accountInfo.getId(Account.ZONE_ID));
				}

				undeployReq.set(Asset.ID, assetId);

				aCtx.dispatch("asset-undeploy", undeployReq, new ActionResponse());

				if (!isMP4Converted)
				{
					Asset asset = new Asset(assetId);
					asset.set(Asset.BYTE_COUNT, 0L);
					asset.set(Asset.BYTE_COUNT_COMPRESSED, 0L);
					aCtx.update(asset);
				}

				// Mark ScoAsset as "deleted"
				ScoDAL.setDeleteScoAsset (aCtx, scoId, assetId);

				assetDeleted=true;
			}
			finally
			{
				try
				{
					aCtx.close();
				}
				catch (Exception ex)
				{
					logger.error("Exception thrown in deleteAsset", ex);
				}
			}
		}

		return assetDeleted;
	}

	public static void removeUnusedAssets(Context ctx, Row scoInfo, boolean forceDelete)
		throws Exception
	{
		// Find assets to be removed
		Rows assets = ScoDAL.getPrevAssets(ctx, new Sco(ctx, scoInfo), forceDelete);

		for (Iterator<Row> i = assets.iterator(); i.hasNext();)
		{
			// Remove each asset
			Row asset = i.next();
			deleteAsset(ctx, scoInfo.getId(Sco.ID), asset.getId(Asset.ID), scoInfo.getId(Sco.ACCOUNT_ID), null, true);
		}

		try
		{
			// Remove the input asset, if there is one
			Row input = ScoManager.getAsset(ctx, scoInfo.getId(Sco.ID), ScoAsset.TYPE_INPUT);
			deleteAsset(ctx, scoInfo.getId(Sco.ID), input.getId(Asset.ID), scoInfo.getId(Sco.ACCOUNT_ID), ScoAsset.TYPE_INPUT, false);
		}
		catch (StatusException.NoData noData) {}
	}


	public static void removeUnusedAssets (Context ctx, Row scoInfo)
		throws Exception
	{
		removeUnusedAssets(ctx, scoInfo, false);
	}

	private static void updateAssets (Context ctx,
									  Sco src,
									  Sco dest)
		throws Exception
	{
		ScoDAL.copyAssets(ctx, src, dest);
	}

	// A recording counts as forced when it lives directly in the account's forced archives tree
	private static Boolean isForcedRecording (Context ctx,
											  Sco recordingSco)
		throws Exception
	{
		if (Sco.ICON_ARCHIVE.equals(recordingSco.getString(Sco.ICON)))
		{
			Row forcedRecordingTree = getTreeByType(ctx, Tree.TYPE_FORCED_ARCHIVES, recordingSco.getId(Sco.ACCOUNT_ID));
			if (forcedRecordingTree.getId(Tree.ID).getDatabaseId() == recordingSco.getId(Sco.FOLDER_ID).getDatabaseId())
				return true;
		}
		return false;
	}

	private static class ScoExpandedContents extends ActionHandler
	{
		public String getName()
		{
			return "sco-expanded-contents";
		}

		public int getUpdate()
		{
			return 1;
		}

		public long getAccess()
		{
			return 1L;
		}

		public String getModuleId()
		{
			return "SCO";
		}

		public void execute (Context ctx, ActionRequest req, ActionResponse resp) throws Exception
		{
			Sco sco = new Sco(req);

			// Seminar contents are permission-checked item by item below.
			if (!ScoLicenseTypeManager.isSeminar(ctx, sco))
			{
				ctx.checkPermissions(2L, sco);
			}

			// If caller specify any sort criterion, reordering of list will be disabled.
			// This is to ensure that the sort criterion will be respected.
			boolean containSort = false;
			String[] keys = req.columns();

			for (int i = 0; (keys != null && i < keys.length); i++)
			{
				String key = keys[i];
				key = key.toLowerCase();

				if (key.startsWith("sort-"))
				{
					containSort = true;
					break;
				}
			}

			// If default sort order is not specified, sort by name.
			if (!req.contains("sort-name"))
				req.set("sort9-name", "asc");

			// To make sure we show contents in the directory tree, need to sort by depth first
			req.set("sort-depth", "desc");

			boolean reorderList = true;
			Filter filter = new Filter(req);
			filter.buildUtilityQueries(ctx.getUtilityQueries());

			if (filter.getWhereSQL().length() > 0 || containSort)
				reorderList = false;

			boolean includeCreatedBy = req.contains("include-created-by") && req.getBoolean("include-created-by");

			if (ScoLicenseTypeManager.isSeminar(ctx, sco))
			{
				// Check if we need to exclude a list of webinar licenses
				Map<String, Row> webinarLicenses = null;

				if (req.contains("exclude-webinar-licenses") && (req.getString("exclude-webinar-licenses").equalsIgnoreCase("true")))
				{
					Rows rows = ScoDAL.getNamedWebinarLicenses(ctx, sco);

					if (rows != null)
					{
						webinarLicenses = new HashMap<String, Row>();
						Iterator<Row> iter = rows.iterator();

						while (iter.hasNext())
						{
							Row row = iter.next();
							webinarLicenses.put("" + row.getId(Sco.ID).getDatabaseId(), row);
						}
					}
				}

				Rows scos = ScoDAL.getExpandedContents(ctx, sco, filter, null, reorderList);
				Iterator<Row> iter = scos.iterator();
				java.util.List<Row> sems = new ArrayList<Row>();

				while (iter.hasNext())
				{
					try
					{
						Row row = iter.next();
						if (ScoLicenseTypeManager.isSeminar(ctx, row.getId(Sco.ID)))
						{
							if (webinarLicenses == null || (webinarLicenses != null && webinarLicenses.get("" + row.getId(Sco.ID).getDatabaseId()) == null))
							{
								// only include seminars the caller has permission for
								ctx.checkPermissions(4L, row.getId(Sco.ID));
								sems.add(row);
							}
						}
					}
					// skip seminars that fail the permission check
					catch(Throwable  t) {}
				}

				resp.add("expanded-scos", "sco", sems);
			}
			else
			{
				resp.add("expanded-scos", "sco", ScoDAL.getExpandedContents(ctx, sco, filter, null, reorderList, includeCreatedBy));
			}
		}
	}

	private static class ScoSequenceUpdate extends ActionHandler
	{
		public String getName()
		{
			return "sco-sequence-update";
		}

		public int getUpdate()
		{
			return 0;
		}

		public long getAccess()
		{
			return 1L;
		}

		public String getModuleId()
		{
			return "SCO";
		}

		public void execute (Context ctx, ActionRequest req, ActionResponse resp) throws Exception
		{
			int shiftDir = req.getString("shift-dir").equals("up") ? -1 : 1;

			List<Row> selectedScos = new ArrayList<Row>();
			for (Iterator<Row> i = req.getRows().iterator(); i.hasNext();)
			{
				Sco sco = new Sco(ctx, i.next());
				selectedScos.add(sco);
			}

			// Shifting down is done from the last selected sco so that neighbours don't collide
			if (shiftDir == 1)
				Collections.reverse(selectedScos);

			for (Iterator<Row> i1 = selectedScos.iterator(); i1.hasNext();)
			{
				Sco sco = new Sco(ctx, i1.next());
				Row scoInfo = ctx.fetch(sco);
				long swapIdx = -1;
				long curIdx = 0;

				// Peers of the sco in their current display order
				req.set("sort-display-seq", "asc");
				Rows peerScos = ScoDAL.getContents(ctx, scoInfo.getId(Sco.FOLDER_ID), null, new Filter(req), false);

				List<Sco> updateList = new ArrayList<Sco>();
				for (Iterator<Row> iter = peerScos.iterator(); iter.hasNext();)
				{
					Sco currentSco = new Sco(ctx, iter.next());
					updateList.add(currentSco);
					if (currentSco.getString(Sco.ID).equals(scoInfo.getString(Sco.ID)))
						swapIdx = curIdx;
					curIdx++;
				}

				if (swapIdx != -1)
				{
					try
					{
						Collections.swap(updateList, (int) swapIdx + shiftDir, (int) swapIdx);
					}
					catch (ArrayIndexOutOfBoundsException e)
					{
						ScoManager.logger.error(e.getMessage(), e);
						throw new StatusException.Invalid.IllegalOperation("invalid-shift", 0);
					}
					catch (IndexOutOfBoundsException e)
					{
						ScoManager.logger.error(e.getMessage(), e);
						throw new StatusException.Invalid.IllegalOperation("invalid-shift", 0);
					}
				}

				// Renumber the display sequence of all peers
				Iterator<Sco> updateIter = updateList.iterator();
				curIdx = 0;
				while (updateIter.hasNext())
				{
					Sco currentSco = updateIter.next();
					if (currentSco != null)
					{
						currentSco.set(Sco.DISPLAY_SEQ, curIdx);
						ctx.update(currentSco);
					}
					curIdx++;
				}
			}
		}
	}

	public static Sco copyOrLink (Context ctx,
								  Sco src,
								  Sco dest,
								  boolean copy,
								  boolean uniqueName)
		throws Exception
	{
		ctx.checkPermissions(4L, src);
		if (ScoManager.isForcedRecording(ctx, dest)) // If sco content is forced recordings, then source sco is recording folder then
			ctx.checkPermissions(8L, dest.getId(Sco.SOURCE_ID));
		else
			ctx.checkPermissions(8L, dest);

		// Create the acl for the clone Sco
		Acl acl = new Acl();
		acl.set(Acl.PARENT_ID, dest.getId(Sco.ID));
		ctx.update(acl);

		return copyOrLink(ctx, src, acl, copy, uniqueName, null, false);
	}

	public static Sco copyOrLink (Context ctx,
								  Sco src,
								  Acl targetAcl,
								  boolean copy,
								  boolean uniqueName,
								  String icon,
								  boolean incrementName)
		throws Exception
	{
		boolean copyBeginEndDate = false;
		if (Sco.TYPE_CONTENT.equals(src.getString(Sco.TYPE)) && Sco.ICON_ARCHIVE.equals(src.getString(Sco.ICON)))
		{
			if (src.getDate(Sco.DATE_BEGIN) != null && src.getDate(Sco.DATE_END) != null)
				copyBeginEndDate = ScoManager.isForcedRecording(ctx, src);
		}

		// Copy sco
		Sco cloneSco = createOrCopySco(ctx, null, src, targetAcl, copy, uniqueName, icon, incrementName, copyBeginEndDate);

		if (copy) // copy assets, only if the source is not a link
		{
			updateAssets(ctx, src, cloneSco);

			// Copy to acl
			AclManager.copyAclFields(ctx, src.getId(Sco.ID), targetAcl.getId(Acl.ID));
		}

		return cloneSco;
	}

    public static Sco createOrCopySco (Context ctx,
			  						   ActionRequest req,
                                              Sco src,
                                              Acl targetAcl,
                                              boolean copy,
                                              boolean uniqueName,
                                              String icon,
                                              boolean incrementName,
                                              boolean copyBeginEndDate)
            throws Exception
    {
        // Additional permission on src and dest
        Row dest = ctx.fetch(new Sco(targetAcl.getId(Acl.PARENT_ID)));
        ctx.checkPermissions(4L, src);

        if (ScoManager.isForcedRecording(ctx, new Sco(dest))) // If sco content is forced recordings, then source sco is recording folder then
            ctx.checkPermissions(8L, dest.getId(Sco.SOURCE_ID));
        else
            ctx.checkPermissions(8L, dest.getId(Sco.ID));


        Sco cloneSco = new Sco();
        cloneSco.set(Sco.ID, targetAcl.getId(Acl.ID));
        cloneSco.set(Sco.TYPE, copy ? src.getString(Sco.TYPE) : Sco.TYPE_LINK);
        cloneSco.set(Sco.FOLDER_ID, dest.getId(Sco.ID));
        cloneSco.set(Sco.ACCOUNT_ID, dest.getId(Sco.ACCOUNT_ID));

        //if no url is provided then generate a new one
        if (req != null && req.contains(Sco.URL) && req.getString(Sco.URL).length() > 0) {
            cloneSco.set(Sco.URL, Sco.validateUrlFragment(req.getString(Sco.URL)));
        } else{
            cloneSco.setURL(); // automatically generate a string for this url
        }

        if (copyBeginEndDate)
        {
			cloneSco.set(Sco.DATE_BEGIN, (req != null && req.contains(Sco.DATE_BEGIN)) ? req.getDate(Sco.DATE_BEGIN) : src.getDate(Sco.DATE_BEGIN));
			cloneSco.set(Sco.DATE_END, (req != null && req.contains(Sco.DATE_END)) ? req.getDate(Sco.DATE_END) : src.getDate(Sco.DATE_END));
        }
        cloneSco.set(Sco.ICON, (icon != null) ? icon : ((req != null && req.contains(Sco.ICON)) ? req.getString(Sco.ICON) : src.getString(Sco.ICON)));
        cloneSco.set(Sco.NAME, (uniqueName) ? cloneSco.getString(Sco.URL) : ((req != null && req.contains(Sco.NAME) ? req.getString(Sco.NAME).trim() : src.getString(Sco.NAME))));

        cloneSco.set(Sco.SOURCE_ID, (req!=null && req.contains(Sco.SOURCE_ID)) ? req.getId(Sco.SOURCE_ID) : src.getId(Sco.ID));
        cloneSco.set(Sco.DISPLAY_SEQ, (req != null && req.contains(Sco.DISPLAY_SEQ)) ? req.getLong(Sco.DISPLAY_SEQ) : src.getLong(Sco.DISPLAY_SEQ));
        cloneSco.set(Sco.DESCRIPTION, (req != null && req.contains(Sco.DESCRIPTION)) ? req.getString(Sco.DESCRIPTION) : src.getString(Sco.DESCRIPTION));
        cloneSco.set(Sco.MAX_RETRIES, (req != null && req.contains(Sco.MAX_RETRIES)) ? req.getString(Sco.MAX_RETRIES): src.getString(Sco.MAX_RETRIES));
        cloneSco.set(Sco.LANG,        (req != null && req.contains(Sco.LANG))        ? req.getString(Sco.LANG)        : src.getString(Sco.LANG));


        if (incrementName)
        {
            int i = 1;

            // Rename sco until a unique name is found
            while(ScoDAL.isDuplicateName(ctx, cloneSco))
            {
                String scoName = src.getString(Sco.NAME);

                if (scoName.length()+Integer.toString(i).length()+3 > 60)
                    scoName = scoName.substring(0, scoName.length()-(3+Integer.toString(i).length())) + " ("+i+")"; // substring to fit the sco name within the 60 size limit
                else
                    scoName += " (" + i + ")";

                cloneSco.set(Sco.NAME, scoName);

                i++;
            }
        }

        ctx.update(cloneSco);

        return cloneSco;
    }

	public static void copyContentLinks(Context ctx,
								  Sco src,
								  Sco dest,
								  boolean copy,
								  boolean uniqueName)
		throws Exception
	{

		ctx.checkPermissions(4L, src);
		ctx.checkPermissions(8L, dest);

		Rows scos = ScoDAL.getScoChildren(ctx, src, false);

		for (Iterator<Row> i = scos.iterator(); i.hasNext();)
		{
			Row info = i.next();

			if (info.isNull(Sco.SOURCE_ID))
				continue;

			copyOrLink(ctx, new Sco(ctx, info), dest, copy, uniqueName);
		}
	}

	public static Id isPathChildren(Context ctx, Id parent, String path)
		throws Exception
	{
		return isPathChildren(ctx, parent, path, false);
	}

	public static Id isPathChildren(Context ctx, Id parent, String path, boolean checkForLink)
		throws Exception
	{
		return ScoDAL.isPathChildren(ctx, parent, path, checkForLink);
	}

  	public static Id isScoActiveChild(Context ctx, Id parent, Id sco, boolean isScoCourse)
  		throws Exception
  	{
  		return ScoDAL.isScoActiveChild(ctx, parent, sco, isScoCourse);
  	}

	public static boolean isScoChild(Context ctx, Id parent, Id sco)
		throws Exception
	{
		return ScoDAL.isScoChild(ctx, parent, sco);
	}

	public static boolean isPresentInContentLib(Context ctx, Id assetId)
		throws Exception
	{
		return ScoDAL.isPresentInContentLib(ctx, assetId);
	}

	// Return the url for the specified sco id
	public static String getUrl(Id sco, String type)
		throws Exception
	{
		return getUrl(sco, type, null);
	}

	public static String getUrl(Id sco, String type, Character urlPrefix)
		throws Exception
	{

		String uniqueUrl = Sco.getURL(sco, type, urlPrefix);

		return uniqueUrl;
	}

	private static class ScoLinks extends ActionHandler
	{
		public String getName()
		{
			return "sco-links";
		}

		public int getUpdate()
		{
			return 1;
		}

		public long getAccess()
		{
			return 4L;
		}

		public String getModuleId()
		{
			return "SCO";
		}


		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
			throws Exception
		{
			Sco sourceSco = new Sco(req);

			Rows scoLinks = ScoDAL.getScoLinks(ctx, sourceSco, false);
			resp.add ("sco-links", "sco", scoLinks);
		}
	}

	private static class ScoAssetUpdate extends ActionHandler
	{
		public String getName()
		{
			return "sco-asset-update";
		}

		public int getUpdate()
		{
			return 0;
		}

		public long getAccess()
		{
			return 5L;
		}

		public String getModuleId()
		{
			return "SCO";
		}

		public void execute (Context ctx, ActionRequest req, ActionResponse resp)
			throws Exception
		{
			// With an asset id the sco-asset link is updated, without one it is removed.
			ScoAsset  scoAsset = new ScoAsset(req);

			if (!scoAsset.contains(ScoAsset.SCO_ID))
				throw new StatusException.Invalid.Missing(ScoAsset.SCO_ID, 4);

			if (scoAsset.contains(ScoAsset.ASSET_ID))
				ctx.update(scoAsset);
			else
				ctx.delete(scoAsset);
		}
	}

	public static long getMaxVersion(Context ctx, Id sco, String type)
		throws Exception
	{
		return ScoDAL.getMaxVersion(ctx, sco, type);
	}

	public static long getMaxVersion(Context ctx, Id sco)
		throws Exception
	{
		return ScoDAL.getMaxVersion(ctx, sco, null);
	}

    public static Row getAsset(Context ctx, Id sco, String type)
            throws Exception
    {
        return ScoDAL.getAsset(ctx, sco, type);
    }

    public static Row getMeetingActiveAsset (Context ctx,
                                             Id sco)
        throws Exception
    {
        return ScoDAL.getMeetingActiveAsset(ctx, sco);
    }

    public static String getAccountEncodedScoURL(String url, Id account) throws Exception
    {
        return "/_a" + account.getDatabaseId() + url;
    }

    public static Row getScoByURL(Context ctx, String url) throws Exception
    {
        return getScoByURL(ctx, url, null);
    }

    public static Row getScoByURL (Context ctx,
                                   String  url,
                                   ActionRequest  request)
            throws Exception
    {
        url += url.endsWith("/") ? "" : "/";

        String  account = null;

        // An account-encoded url ("/_a<account id>/...") names its account
        if (url.startsWith("/_a"))
        {
            account = url.substring(3, url.indexOf('/', 1));

            url = url.substring(url.indexOf('/', 1));
        }
        else
        {
            try
            {
                account = Long.toString(ctx.getAccount().getDatabaseId());
            }
            catch (Exception ex)
            {
                account = null;
            }
        }

        if (ConfigProperty.secureHost.equals(ctx.getHost()) || ConfigProperty.adminHost.equals(ctx.getHost()))
        {
            if (account != null)
            {
            	//apply any theme customization to the url
                url = getThemeCustomizedUrl(ctx, request, url);
                return ScoDAL.getScoByAccountAndURL(ctx, account, url);
            }
            else
            {
                url = getThemeCustomizedUrl(ctx, request, url);
                return ctx.fetch(new Sco().set(Sco.URL, url));
            }
        }
        else
        {
        	url = getThemeCustomizedUrl(ctx, request, url);
            return ScoDAL.getScoByDomainAndURL(ctx, url);
        }
    }
}
