package com.lanvadex.breeze.principal;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.util.Mail;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountPermission;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.Session;
import com.lanvadex.breeze.model.User;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class PrincipalManager extends ActionDispatcher {

  private static final Logger logger = Logger.getLogger(PrincipalManager.class);

private static class ActivateAccount extends ActionHandler {

  public String getName() { return "activate-account"; }
  public int getUpdate() { return 0; }
  public long getAccess() { return 2L; }
  public String getModuleId() { return "PRINCIPAL"; }

  public void execute(Context ctx, ActionRequest req, ActionResponse resp)
  throws Exception {

    Id user = DAL.getUsersByLogin(ctx,
                                  new Principal(req),
                                  new User(req)).getRow().getId(User.ID);

    if (req.getString(Account.STATUS).equals(Account.STATUS_ACTIVE)) {
      Session session = new Session();
      session.set(Session.ID, ctx.getSession());
      session.set(Session.USER_ID, user);
      ctx.update(session);

      Row principalInfo = ctx.fetch(new Principal(user));
      Account account = new Account(req);
      account.set(Account.ID,
                  principalInfo.getId(Principal.ACCOUNT_ID));

      ctx.invalidateContext();
      ctx.checkPermissions(8L, account);
      ctx.update(account);
    }
  }
}

  public static Rows getGroupEmailInfo(Context ctx, Id group)
  throws Exception {
    return DAL.getGroupEmailInfo(ctx, group);
  }

  private static void validatePassword(Context ctx, ActionRequest req, Row rules)
  throws Exception {
    if (req.getString(User.PASSWORD).startsWith("#V1#")) throw new StatusException.Invalid.Format(User.PASSWORD, 0);
    String minLength = rules.getString(FieldName.AF_PWD_MIN_LENGTH) != null ?
                       rules.getString(FieldName.AF_PWD_MIN_LENGTH) : "4";
    String maxLength = rules.getString(FieldName.AF_PWD_MAX_LENGTH) != null ?
                       rules.getString(FieldName.AF_PWD_MAX_LENGTH) : "32";
    String pwd = req.getString(User.PASSWORD);
    if (pwd.length() < Long.parseLong(minLength)) {
      logger.info("XXX - minimum length error.  Pwd must be > than " + minLength);
      throw new StatusException.Invalid.Range(User.PASSWORD,
                                              0,
                                              minLength,
                                              maxLength);
    }

    if (pwd.length() > Long.parseLong(maxLength)) {
      logger.info("XXX - maximum length error.  Pwd must be < than " + maxLength);
      throw new StatusException.Invalid.Range(User.PASSWORD,
                                              0,
                                              minLength,
                                              maxLength);
    }

    if (rules.getString(FieldName.AF_PWD_REQUIRES_DIGIT) != null &&
        rules.getString(FieldName.AF_PWD_REQUIRES_DIGIT).equals("yes") &&
        !TextUtil.hasDigits(pwd)) {
      logger.info("XXX - must contain a digit.");
      throw new StatusException.Invalid.Format(User.PASSWORD,
                                               0,
                                               FieldName.AF_PWD_REQUIRES_DIGIT,
                                               rules.getString(FieldName.AF_PWD_REQUIRES_DIGIT));
    }

    if (rules.getString(FieldName.AF_PWD_REQUIRES_SPECIAL_CHAR) != null &&
        !TextUtil.hasChar(pwd,
                          rules.getString(FieldName.AF_PWD_REQUIRES_SPECIAL_CHAR))) {
      logger.info("XXX - must contain a special char.");
      throw new StatusException.Invalid.Format(User.PASSWORD,
                                               0,
                                               FieldName.AF_PWD_REQUIRES_SPECIAL_CHAR,
                                               rules.getString(FieldName.AF_PWD_REQUIRES_SPECIAL_CHAR));
    }

    if (rules.getString(FieldName.AF_PWD_REQUIRES_CAP_LETTER) != null &&
        rules.getString(FieldName.AF_PWD_REQUIRES_CAP_LETTER).equals("yes") &&
        !TextUtil.hasCapitalLetters(pwd)) {
      logger.info("XXX - must contain a capital letter.");
      throw new StatusException.Invalid.Format(User.PASSWORD,
                                               0,
                                               FieldName.AF_PWD_REQUIRES_CAP_LETTER,
                                               rules.getString(FieldName.AF_PWD_REQUIRES_CAP_LETTER));
    }
 }

  /**
   * Updates the type of a principal.
   */
  private static class UpdatePrincipalType extends ActionHandler {
    public String getName() { return "update-principal-type"; }
    public int getUpdate() { return 0; }
    public long getAccess() { return 1L; }
    public String getModuleId() { return "PRINCIPAL"; }

    public void execute(Context ctx, ActionRequest req, ActionResponse resp)
            throws Exception {
      Principal principal = new Principal(req);
      ctx.checkPermissions(8L, principal);
      if (!req.contains(Principal.ID)) {
        throw new StatusException.NoData();
      }
      Id principalId = req.getId("principal-id");
      DAL.updatePrincipalType(ctx, principalId, req.getString("type"));
      resp.add("update-principal-type", principal);
    }
  }

  /**
   * Enables the passed principal.
   */
  private static class EnablePrincipal extends ActionHandler {
    public String getName() { return "enable-principal"; }
    public int getUpdate() { return 0; }
    public long getAccess() { return 1L; }
    public String getModuleId() { return "PRINCIPAL"; }

    public void execute(Context ctx, ActionRequest req, ActionResponse resp)
            throws Exception {
      Principal principal = new Principal(req);
      ctx.checkPermissions(8L, principal);
      if (!req.contains(Principal.ID)) {
        throw new StatusException.NoData();
      }
      Id principalId = req.getId("principal-id");
      DAL.enablePrincipal(ctx, principalId);
      resp.add("enable-principal", principal);
    }
  }

  public static Row getGroupByType(Context ctx, String type, Id account)
  throws Exception {
    return DAL.getGroupByType(ctx, type, account);
  }

  public static Rows getGroupsByType(Context ctx, String type, Id account)
  throws Exception {
    return DAL.getGroupsByType(ctx, type, account);
  }

  public static long getLimitedAdminPermissions(Context ctx) throws Exception {
    Row permissions = DAL.getLimitedAdminPermissions(ctx);
    return permissions.getLong("permissions-granted");
  }

  public static void updateLimitedAdministratorPermissions(Context ctx,
                                                           long bits)
          throws Exception {
    AccountPermission ap = new AccountPermission();
    ap.set(AccountPermission.ACCOUNT_ID, ctx.getAccount());
    ap.set(AccountPermission.PERMISSION_ID, "23");
    ap.set(AccountPermission.GRANTED, bits);
    ap.set(AccountPermission.DENIED, 0L);
    ap.set(AccountPermission.NAME, "Limited Administrator");
    ctx.update(ap);
    ctx.clearPermissionCache();
  }

  public static boolean isMemberOf(Context ctx, Id principal, Id group)
          throws Exception {
    return DAL.isMemberOf(ctx, principal, group);
  }

  private static class SetAllPrincipalsToInternal extends ActionHandler {
    public String getName() { return "set-principals-to-internal"; }
    public int getUpdate() { return 0; }
    public long getAccess() { return 1L; }
    public String getModuleId() { return "PRINCIPAL"; }

    public void execute(Context ctx, ActionRequest req, ActionResponse resp)
            throws Exception {
      new Principal(req);

      checkExternalUserModPerm(ctx, ctx.getAccount());
      DAL.changeExternalGroupsToInternal(ctx);
      DAL.changeExternalUsersToInternal(ctx);
    }
  }

  private static class GuestImport extends ActionHandler {
    public String getName() { return "guest-import"; }
    public int getUpdate() { return 2; }
    public long getAccess() { return 5L; }
    public String getModuleId() { return "PRINCIPAL"; }

    public void execute (Context ctx, ActionRequest req, ActionResponse resp)
    throws Exception {
      Id sco = req.getId(Sco.ID);
      ctx.checkPermissions(8L, sco);

      Row scoInfo = new Sco(ctx, ctx.fetch(new Sco(sco)));
      Id account = scoInfo.getId(Account.ID);

      String permissionId = req.contains(AclEntry.PERMISSION) ?
                            req.getString(AclEntry.PERMISSION) : null;

      List<Row> badData = new ArrayList<Row>();
      List<String> emails = new ArrayList<String>();
      Map<String, String> firstNames = new HashMap<String, String>();
      Map<String, String> lastNames = new HashMap<String, String>();
      int maxErrorsReported = 10;

      // Either 'guest-emails' comes in as a TAB/COMMA separated string, or
      //  we get a file attachment that we need to read as a CSV file
      if (req.contains("guest-emails")) {
        StringTokenizer tokens = new StringTokenizer(req.getString("guest-emails"),
                                        "\t,");
        while(tokens.hasMoreElements()) {
          String email = tokens.nextToken().trim();

          if (email.length() == 0) continue; // silently skip

          if (!Mail.validateEmail(email)) {
            // report bad emails, up to the limit
            if (badData.size() < maxErrorsReported) {
              badData.add(Row.emptyRow().set("data",
                                             email));
            }
          }
          else emails.add(email);
        }

        // Report any bad data that was found, and don't bother reading/saving any
        //  other valid emails
        if (badData.size() > 0) {
          resp.add("invalid-data",
                   "row",
                   Rows.getRows(badData));
          throw new StatusException.Invalid.Format("guest-emails", 0);
        }
        else if (emails.size() == 0) {
          throw new StatusException.Invalid.Range("guest-emails",
                                                  0,
                                                  1,
                                                  10000);
        }
      }
      else if (req.contains("tempfile")) {
        /* With CSV files, each line holds the guest's first name, last name
         *  and email (with the appropriate delimiters)
         */
        File csvFile = new File(req.getString("tempfile"));
        String charset = null;
        byte[] bom = new byte[4];
        FileInputStream fis = new FileInputStream(csvFile);
        int strippedBOM = 0;

        try {
          fis.read(bom);
        }
        finally {
          fis.close();
        }

        if ((bom[0] == (byte) 0xFF) &&
            (bom[1] == (byte) 0xFE)) {
          charset = "UTF-16LE";
          strippedBOM = 1;
        }
        else if ((bom[0] == (byte) 0xEF) &&
                 (bom[1] == (byte) 0xBB) &&
                 (bom[2] == (byte) 0xBF)) {
          charset = "UTF-8";
          strippedBOM = 1;
        }
        else if (req.contains("encoding")) {
          charset = req.getString("encoding");
        }

        LineNumberReader lnr = new LineNumberReader(
                                                    charset == null ? new InputStreamReader(new FileInputStream(csvFile)) :
                                                    new InputStreamReader(new FileInputStream(csvFile),
                                                                          charset));

        String line;
        boolean firstLine = true;

        try {
        while((line = lnr.readLine()) != null) {
          if (firstLine && (strippedBOM == 1)) {
            char[] lineChar = line.toCharArray();
            line = new String(lineChar, 1, lineChar.length - 1);
          }
          firstLine = false;

          List<String> tokens = null;

          try {
            tokens = TextUtil.csvParse(line);
          }
          catch(Exception e) {
            logger.info("Exception thrown", e);
            if (badData.size() < maxErrorsReported) {
              badData.add(Row.emptyRow().set("data", line));
            }
            continue;
          }

          Iterator<String> iter = tokens.iterator();

          // silently skip empty lines
          if (!iter.hasNext()) {
            continue;
          }

          String firstName = iter.next();

          // If there's no further value, it's bad (missing lastName)
          if (!iter.hasNext()) {
            if (badData.size() < maxErrorsReported) {
              badData.add(Row.emptyRow().set("data", line));
            }
            continue;
          }
          String lastName = iter.next();

          // If there's no further value, it's bad (missing email)
          if (!iter.hasNext()) {
            if (badData.size() < maxErrorsReported) {
              badData.add(Row.emptyRow().set("data", line));
            }
            continue;
          }
          String email = iter.next();

          // If there are more or if the email is invalid, it's bad (too many tokens)
          if (iter.hasNext() || !Mail.validateEmail(email)) {
            if (badData.size() < maxErrorsReported) {
              badData.add(Row.emptyRow().set("data", line));
            }
            continue;
          }

          emails.add(email);
          firstNames.put(email,
                         firstName);
          lastNames.put(email,
                        lastName);
        }
        }
        finally {
          lnr.close();
        }

        // Report any bad data that was found, and don't bother saving any
        //  other valid emails
        if (badData.size() > 0) {
          resp.add("invalid-data",
                   "row",
                   Rows.getRows(badData));
          throw new StatusException.Invalid.Format("file", 0);
        }
        else if (emails.size() == 0) {
          throw new StatusException.Invalid.Range("guest-names-emails",
                                                  0,
                                                  1,
                                                  10000);
        }
      }
      else {
        throw new StatusException.Invalid.Missing("guest-names-emails", 0);
      }

      // See which of the emails entered correspond to existing
      //  users, so we don't create duplicates
      Rows existingGuests = DAL.getExistingUsers(ctx,
                                               account,
                                               emails);

      Set duplicateEmails = new HashSet<String>();
      if (permissionId != null) {
        for (Iterator<Row> iter = existingGuests.iterator();iter.hasNext();) {
          Row row = iter.next();

          // Any user that already exists (and this account) doesn't have to be
          //  re-created but they will still get the ACE entry for the event
          duplicateEmails.add(row.getString(Principal.LOGIN));

          AclEntry entry = new AclEntry(sco,
                                        row.getId(Principal.ID));
          entry.set(AclEntry.PERMISSION,
                    permissionId);

          // Don't add ACE entries to guests who already have one
          try {
            ctx.fetch(entry);
          }
          catch(StatusException.NoData nd) {
            ctx.update(entry);
          }
        }
      }

      String type;

      AclField accountGuestPolicy = new AclField(account,
                                                 FieldName.AF_EVENT_GUEST_POLICY);
      String policy = null;

      try { policy = ctx.fetch(accountGuestPolicy).getString(AclField.VALUE); }
      catch(StatusException.NoData e) {/* do nothing ... policy remains null */ }

      if(policy == null || "guest".equals(policy)) {
        type = Principal.TYPE_GUEST;
      }
      else if("full-user".equals(policy)) {
        type = Principal.TYPE_USER;

      } else if(scoInfo.contains(FieldName.AF_EVENT_GUEST_POLICY) &&
        !"guest".equals(scoInfo.getString(FieldName.AF_EVENT_GUEST_POLICY)) &&
        !scoInfo.isNull(FieldName.AF_EVENT_GUEST_POLICY)) {

        type = Principal.TYPE_USER;

      } else {
        type = Principal.TYPE_GUEST;
      }

      for(Iterator<String> forward = emails.iterator();forward.hasNext();) {
        String email = forward.next();

        // Don't try to create users that already exist
        if (duplicateEmails.contains(email)) {
          continue;
        }

        Acl acl = new Acl();
        acl.set(Acl.PARENT_ID,
                account);
        ctx.update(acl);

        ActionRequest requestAdapter = new ActionRequest(new HashMap(),
                                                         ctx);
        requestAdapter.set(Principal.ID,
                           acl.getId(Acl.ID));

        requestAdapter.set(FieldName.AF_FIRST_NAME, firstNames.containsKey(email) ?
                                                    firstNames.get(email) :
                                                    " ");
        requestAdapter.set(FieldName.AF_LAST_NAME, lastNames.containsKey(email) ?
                                                    lastNames.get(email) :
                                                    " ");
        requestAdapter.set(Principal.LOGIN, email);
        requestAdapter.set(FieldName.AF_EMAIL, email);
        requestAdapter.set(Principal.TYPE,
                           type);
        requestAdapter.set(Principal.ACCOUNT_ID,
                           account);
        requestAdapter.set(Principal.HAS_CHILDREN,
                           false);
        try {
          updatePrincipal(ctx,
                          requestAdapter,
                          resp,
                          account);
        }
        catch(StatusException.Invalid.Duplicate d) {
          // Just need to check for duplicate emails/logins, and skip over them
          // Can't prevent a StatusException from being thrown, need to catch
          continue;
        }

        User user = new User();
        user.set(User.ID,
                 acl.getId(Acl.ID));
        user.setNull(User.PASSWORD);
        ctx.update(user);

        // If we don't have their *actual* name, clone the email for the 'name' field
        if (!firstNames.containsKey(email) && !lastNames.containsKey(email)) {
          Principal principal = new Principal(acl.getId(Acl.ID));
          principal.set(Principal.NAME, email);
          ctx.update(principal);
        }

        if (permissionId != null) {

          AclEntry entry = new AclEntry(sco,
                                        acl.getId(Acl.ID));
          entry.set(AclEntry.PERMISSION,
                    permissionId);
          ctx.update(entry);
        }
      }
    }
  }

  private static class PrimaryPrincipalId extends ActionHandler {

    public String getName() { return "primary-principal-id"; }
    public int getUpdate() { return 1; }
    public long getAccess() { return 1L; }
    public String getModuleId() { return "PRINCIPAL"; }

    public void execute(Context ctx, ActionRequest req, ActionResponse resp)
    throws Exception {

      String principalName = req.getString("name");

      Id principalId = DAL.getPrimaryPrincipalId(ctx,
                                                 principalName);

      Row row = Row.emptyRow();
      row.set("principal-id", principalId);

      resp.add("primary-principal-id", row);
    }
  }
}
