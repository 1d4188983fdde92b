/*
 * Serves the "TAG" module's actions: each nested ActionHandler returns an action name, update and
 * access values and an execute method, and all eight are instantiated once in the static block.
 * Tags belong to tag groups, and both tags and groups take their ids from Acl rows created with
 * the group or account as parent, so every new tag or group first inserts an Acl. Each write
 * handler checks the caller's permission on the tag, group or ACL id before changing anything. The
 * handlers read request rows, apply changes through the Context, and use the package's DAL for
 * list queries. Two static helpers find or create a group by type and a tag by name.
 */
package com.adobe.connect.tags;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclTag;
import com.lanvadex.breeze.model.Tag;
import com.lanvadex.breeze.model.TagGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class TagManager extends ActionDispatcher {

	public TagManager() {
	}

	static {
		// The instances are not stored anywhere, so any registration happens inside the
		// ActionHandler constructors; this block runs once, when TagManager is first initialised.
		new TagUpdate();
		new TagDelete();
		new TagList();
		new TagInfo();
		new TagNames();
		new UpdateAclTags();
		new DeleteAclTags();
		new ListAclTags();
	}

	/**
	 * Creates or edits one tag for each request row: a row with TAG_ID is an edit of that tag, and
	 * a row without one is a new tag in the account's group of the given type.
	 */
	private static class TagUpdate extends ActionHandler {

		public TagUpdate() {
		}

		public String getName() {
			return "tag-update";
		}

		public int getUpdate() {
			return 0;
		}

		public long getAccess() {
			return 1L;
		}

		public String getModuleId() {
			return "TAG";
		}

		public void execute(
				Context ctx,
				ActionRequest req,
				ActionResponse resp)

				throws Exception {

			Rows rows = req.getRows();
			for (Iterator<Row> it = rows.iterator(); it.hasNext();) {
				Row row = it.next();

				Tag tag = new Tag();
				Row.copyRow(tag, row);

				if (tag.contains(Tag.TAG_NAME))
					tag.set(Tag.TAG_NAME, tag.getString(Tag.TAG_NAME).trim());

				if (tag.contains(Tag.TAG_ID)) {
					Id tagId = tag.getId(Tag.TAG_ID);
					ctx.checkPermissions(Context.Perm.MODIFY, tagId);
					// On an edit the group id is dropped from the row, so a request cannot move an
					// existing tag into another group.
					tag.remove(Tag.GROUP_ID);
				} else {
					// create a tag id by first fetching the group id (user
					// cannot change the group id)
					TagGroup tg = new TagGroup();
					tg.set(TagGroup.GROUP_TYPE, row.getString(TagGroup.GROUP_TYPE));
					tg.set(TagGroup.ACCOUNT_ID, ctx.getAccount());
					Row tgInfo = ctx.fetch(tg);

					Id groupId = tgInfo.getId(TagGroup.GROUP_ID);
					ctx.checkPermissions(Context.Perm.MODIFY, groupId);

					// The new tag's id is the id of a fresh Acl whose parent is the group, and it
					// is read only after ctx.update has stored that Acl.
					Acl tagAcl = new Acl();
					tagAcl.set(Acl.PARENT_ID, groupId);
					ctx.update(tagAcl);

					tag.set(Tag.TAG_ID, tagAcl.getId(Acl.ID));
					tag.set(Tag.GROUP_ID, groupId);
				}

				ctx.update(tag);
			}
		}
	}

	// -----------------------------------------------------

	private static class TagDelete extends ActionHandler {

		public TagDelete() {
		}

		public String getName() {
			return "tag-delete";
		}

		public int getUpdate() {
			return 0;
		}

		public long getAccess() {
			return 1L;
		}

		public String getModuleId() {
			return "TAG";
		}

		public void execute(
				Context ctx,
				ActionRequest req,
				ActionResponse resp)

				throws Exception {

			Rows rows = req.getRows();
			for (Iterator<Row> it = rows.iterator(); it.hasNext();) {
				Row row = it.next();
				// Each row is checked for DELETE permission before its tag is changed, so a
				// failure on a later row leaves the earlier rows already processed.
				Id tagId = row.getId(Tag.TAG_ID);
				ctx.checkPermissions(Context.Perm.DELETE, tagId);

				// The tag row is kept and only marked DISABLED, while its ACL links are removed
				// for good.
				Tag tag = new Tag();
				tag.set(Tag.TAG_ID, tagId);
				tag.set(Tag.DISABLED, true);

				ctx.update(tag);
				deleteAclTag(ctx, tagId);
			}
		}

		/**
		 * Deletes every AclTag row for the tag and returns the count of deleted rows, which
		 * execute ignores.
		 */
		protected static int deleteAclTag(Context ctx, Id tagID) throws Exception {
			AclTag aclTag = new AclTag();
			aclTag.set(AclTag.TAG_ID, tagID);
			return ctx.deleteRows(aclTag);
		}
	}

	// -----------------------------------------------------

	private static class TagList extends ActionHandler {

		public TagList() {
		}

		public String getName() {
			return "tag-list";
		}

		public int getUpdate() {
			return 1;
		}

		public long getAccess() {
			return 0L;
		}

		public String getModuleId() {
			return "TAG";
		}

		public void execute(
				Context ctx,
				ActionRequest req,
				ActionResponse resp)

				throws Exception {

			Rows rows = req.getRows();
			Iterator<Row> it = rows.iterator();
			List<Row> tagGroupList = new ArrayList<Row>();

			while (it.hasNext()) {
				Row row = it.next();

				TagGroup tagGroup = new TagGroup();
				Row.copyRow(tagGroup, row);

				// Each request row names one group; it uses the row's account id when present and
				// otherwise the caller's account.
				Id accountId = row.contains(Account.ID) ? row.getId(Account.ID) : ctx.getAccount();
				tagGroup.set(TagGroup.ACCOUNT_ID, accountId);

				Row tagGroupInfo = ctx.fetch(tagGroup);
				tagGroupList.add(tagGroupInfo);
			}

			// ignore-filters defaults to false; when true, DAL gets a null filter and any sort
			// keys are ignored too.
			boolean ignoreFilters = req.contains("ignore-filters") ? req.getBoolean("ignore-filters") : false;
			Rows tagRows;

			if (ignoreFilters) {
				tagRows = DAL.getTagList(ctx, tagGroupList, null);
			} else {
				tagRows = DAL.getTagList(ctx, tagGroupList, new Filter(req, true));
			}

			if (!ignoreFilters && (req.contains("sort-tag-name") || req.contains("sort-tag-description"))) {
				int sortOrder;
				String sortOrderString;
				// When both sort keys are sent, sort-tag-name wins for both the field and the
				// direction.
				final String sortField = req.contains("sort-tag-name") ? "tag-name" : "tag-description";

				sortOrderString = req.contains("sort-tag-name") ? req.getString("sort-tag-name") : req.getString("sort-tag-description");
				// A value other than asc or desc gives 0, which makes every comparison equal;
				// Collections.sort is stable, so the DAL order is kept.
				if (sortOrderString.equalsIgnoreCase("asc"))
					sortOrder = 1;
				else if (sortOrderString.equalsIgnoreCase("desc"))
					sortOrder = -1;
				else
					sortOrder = 0;

				// The rows are copied into an ArrayList because Collections.sort needs a List.
				ArrayList<Row> tagList = new ArrayList<Row>(tagRows.rowCount());

				for (Iterator<Row> tit = tagRows.iterator(); tit.hasNext();) {
					tagList.add(tit.next());
				}

				final int sortOrder2 = sortOrder;

				Collections.sort(tagList, new Comparator<Row>() {

					public int compare(Row row1, Row row2) {
						try {
							String tagName1 = row1.getString(sortField);
							String tagName2 = row2.getString(sortField);

							// A null value sorts before a non-null one in asc and after it in
							// desc: for null vs "a", (0 - 1) * 1 = -1; two nulls compare equal.
							if (tagName1 == null || tagName2 == null)
								return sortOrder2 * ((tagName1 == null ? 0 : 1) - (tagName2 == null ? 0 : 1));
							else 
								return sortOrder2 * String.CASE_INSENSITIVE_ORDER.compare(tagName1, tagName2);
						} catch (StatusException e) {
							// A field read that fails is logged and treated as equal rather than
							// stopping the sort.
							e.printStackTrace();
						}
						return 0;
					}
				});

				resp.add("tag-list", "tag", tagList);
			} else {
				resp.add("tag-list", "tag", tagRows);
			}
		}
	}

	// -----------------------------------------------------

	private static class TagInfo extends ActionHandler {

		public TagInfo() {
		}

		public String getName() {
			return "tag-info";
		}

		public int getUpdate() {
			return 1;
		}

		public long getAccess() {
			return 1L;
		}

		public String getModuleId() {
			return "TAG";
		}

		public void execute(
				Context ctx,
				ActionRequest req,
				ActionResponse resp)

				throws Exception {

			Tag tag = new Tag(req);

			// VIEW permission on the requested TAG_ID is checked before the fetch, so nothing is
			// returned without it.
			ctx.checkPermissions(Context.Perm.VIEW, tag.getId(Tag.TAG_ID));
			Row tagInfo = ctx.fetch(tag);
			resp.add("tag", tagInfo);
		}
	}

	// -----------------------------------------------------

	private static class TagNames extends ActionHandler {

		public TagNames() {
		}

		public String getName() {
			return "tag-names";
		}

		public int getUpdate() {
			return 1;
		}

		public long getAccess() {
			return 1L;
		}

		public String getModuleId() {
			return "TAG";
		}

		public void execute(
				Context ctx,
				ActionRequest req,
				ActionResponse resp)

				throws Exception {

			Rows rows = req.getRows();
			Iterator<Row> it = rows.iterator();
			List<Row> list = new LinkedList<Row>();
			while (it.hasNext()) {
				Row row = it.next();

				// Each row gets its own VIEW check, and the results come back in request order;
				// one failure ends the action with no response.
				Tag tag = new Tag(ctx, row);
				ctx.checkPermissions(Context.Perm.VIEW, tag.getId(Tag.TAG_ID));
				Row tagInfo = ctx.fetch(tag);
				list.add(tagInfo);
			}
			resp.add("tag-names", "tags", Rows.getRows(list));
		}
	}

	// ---------------------------------------------------------

	private static class UpdateAclTags extends ActionHandler {

		public UpdateAclTags() {
		}

		public String getName() {
			return "update-acl-tags";
		}

		public int getUpdate() {
			return 0;
		}

		public long getAccess() {
			return 1L;
		}

		public String getModuleId() {
			return "TAG";
		}

		public void execute(
				Context ctx,
				ActionRequest req,
				ActionResponse resp)

				throws Exception {
			// With optional=true and no acl-id at the request level, the action does nothing.
			if (!req.contains(AclTag.ACL_ID) && req.contains("optional") && req.getBoolean("optional")) {
				return;
			}

			Rows rows = req.getRows();

			// Rows are processed only when TAG_ID is present at the request level.
			if (req.contains(AclTag.TAG_ID)) {

				for (Iterator<Row> it = rows.iterator(); it.hasNext();) {
					Row row = it.next();

					AclTag at = new AclTag(row);
					Id aclId = row.getId(AclTag.ACL_ID);
					Id tagId = row.getId(AclTag.TAG_ID);

					// enable-tag defaults to true, so a row without it asks for the link to exist.
					boolean enableTag = row.contains("enable-tag") ? row.getBoolean("enable-tag") : true;

					try {
						// The fetch tests whether the link exists: it is deleted when it exists
						// and enable-tag is false, and inserted when it is missing (NoData) and
						// enable-tag is true. In the other two cases nothing changes and no
						// permission is checked.
						ctx.fetch(at);

						if (!enableTag) {// delete the row
							ctx.checkPermissions(Context.Perm.TAG_ACL, aclId);
							ctx.checkPermissions(Context.Perm.VIEW, tagId);
							ctx.delete(at);
						}
					} catch (StatusException.NoData e) {
						if (enableTag) {
							ctx.checkPermissions(Context.Perm.TAG_ACL, aclId);
							ctx.checkPermissions(Context.Perm.VIEW, tagId);
							ctx.update(at);
						}

					}

				}
			}

		}

	}

	// ---------------------------------------------------------

	private static class DeleteAclTags extends ActionHandler {

		public DeleteAclTags() {
		}

		public String getName() {
			return "delete-acl-tags";
		}

		public int getUpdate() {
			return 0;
		}

		public long getAccess() {
			return 1L;
		}

		public String getModuleId() {
			return "TAG";
		}

		public void execute(
				Context ctx,
				ActionRequest req,
				ActionResponse resp)

				throws Exception {
			Rows rows = req.getRows();
			for (Iterator<Row> it = rows.iterator(); it.hasNext();) {
				Row row = it.next();

				// Both permissions are checked before deleteRows, which removes all rows matching
				// the given AclTag fields.
				AclTag at = new AclTag(row);
				ctx.checkPermissions(Context.Perm.TAG_ACL, row.getId(AclTag.ACL_ID));
				ctx.checkPermissions(Context.Perm.VIEW, row.getId(AclTag.TAG_ID));
				ctx.deleteRows(at);
			}
		}
	}

	// ---------------------------------------------------------

	private static class ListAclTags extends ActionHandler {

		public ListAclTags() {
		}

		public String getName() {
			return "list-acl-tags";
		}

		public int getUpdate() {
			return 1;
		}

		public long getAccess() {
			return 1L;
		}

		public String getModuleId() {
			return "TAG";
		}

		public void execute(
				Context ctx,
				ActionRequest req,
				ActionResponse resp)

				throws Exception {
			Id aclId = req.getId(AclTag.ACL_ID);
			ctx.checkPermissions(Context.Perm.VIEW, aclId);
			// Only VIEW on the ACL is checked, and the result rows pass through the request-built
			// Filter.
			resp.add("acl-tag-list", "acl-tag", DAL.getAclTags(ctx, aclId, new Filter(req)));
		}
	}

	/**
	 * Finds the account's group of the given type, first with DISABLED unset and then with
	 * DISABLED=true, and creates it under a new Acl when both fetches give NoData. It then stores
	 * DISABLED = disable, so the call can also re-enable or disable an existing group. A new group
	 * named x gets the description "{x}".
	 */
	public static TagGroup updateTagGroup(
			Context ctx,
			String groupName,
			Id accountId,
			boolean disable)
		throws Exception
	{
		TagGroup tagGroup = new TagGroup();
		tagGroup.set(TagGroup.ACCOUNT_ID, accountId);
		tagGroup.set(TagGroup.GROUP_TYPE, groupName);

		try {
			Row tagGrouoInfo = ctx.fetch(tagGroup);
			tagGroup.set(TagGroup.GROUP_ID, tagGrouoInfo.getId(TagGroup.GROUP_ID));
		} catch (StatusException.NoData e) {
			try {// see if tag_group exist but disabled.
				tagGroup.set(TagGroup.DISABLED, true);
				Row tagGroupInfo = ctx.fetch(tagGroup);
				tagGroup.set(TagGroup.GROUP_ID, tagGroupInfo.getId(TagGroup.GROUP_ID));
			} catch (StatusException.NoData ee) { // group does not exists, add a new one
				// create a new group
				Acl acl = new Acl();
				acl.set(Acl.PARENT_ID, accountId);
				ctx.update(acl);

				tagGroup.set(TagGroup.GROUP_ID, acl);
				tagGroup.set(TagGroup.GROUP_DESCRIPTION, "{" + groupName + "}");
			}

		}

		tagGroup.set(TagGroup.DISABLED, disable);
		ctx.update(tagGroup);
		return tagGroup;
	}

	/**
	 * Finds the tag by group_id and tag_name directly in PPS_TAGS, so a disabled tag with that
	 * name is found and reused. Only when no row matches does it insert an Acl under the group to
	 * supply a new id. In both cases it then writes the description and disabled flag.
	 */
	public static Tag createOrUpdateTag(Context ctx, Id groupId, Id accountId, String tagName, String tagDescription, boolean disabled) throws Exception {
		Tag tag = new Tag();
		tag.set(Tag.GROUP_ID, groupId);
		tag.set(Tag.TAG_NAME, tagName);
		
		try {
			Statement ps = ctx.prepareStatement("SELECT * FROM PPS_TAGS WHERE group_id = ?  AND tag_name = ?");
			ps.setId(1, groupId);
			ps.setString(2, tagName);
			Row tagInfo = ps.getRow();
			tag.set(Tag.TAG_ID, tagInfo.getId(Tag.TAG_ID));
		} catch (StatusException.NoData e) { // create a new Tag
			Acl acl = new Acl();
			acl.set(Acl.PARENT_ID, groupId);
			ctx.update(acl);
			tag.set(Tag.TAG_ID, acl);
		}

		tag.set(TagGroup.DISABLED, disabled);
		tag.set(Tag.TAG_DESCRIPTION, tagDescription);
		ctx.update(tag);
		return tag;
	}
}
