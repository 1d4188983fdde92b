/*
 * Reads and writes cloud storage provider records: requests tied to a consumer and provider, keyed
 * validation of those requests, access-token storage, and provider listings. Keyed lookups and
 * updates match a row only while its key expiry is later than the database's current UTC time, and
 * invalidateKey clears the key so later keyed calls stop matching. The support check and the
 * listing methods return false or an empty Rows when the cloud storage feature is off, without
 * querying. Every query binds its values through Statement placeholders.
 */
package com.adobe.connect.dal;

import com.adobe.connect.cloudstor.CloudStorManager;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.breeze.model.CloudStorRequest;

import java.util.Collections;

public class CloudStorDAL
{
  /**
   * Get an cloudstor request info based on consumer id
   */
  public static Row getCloudStorRequest(Context ctx, CloudStorRequest request) throws Exception
  {
    // When the consumer id is absent or null, setConsumerId fills it in before the lookup, so the
    // caller's request object is changed and the query binds that value.
    if (!request.contains(CloudStorRequest.CLOUD_STOR_CONSUMER_ID) ||  request.isNull(CloudStorRequest.CLOUD_STOR_CONSUMER_ID))
      request.setConsumerId();

    Statement ps = ctx.prepareStatement("SELECT * FROM PPS_CLOUD_STOR_REQUEST WHERE CLOUD_STOR_CONSUMER_ID = ? AND CLOUD_STOR_PROVIDER = ? ", false);
      ps.setString(1, request.getString(CloudStorRequest.CLOUD_STOR_CONSUMER_ID));
      ps.setString(2, request.getString(CloudStorRequest.CLOUD_STOR_PROVIDER));

    return ps.getRows().getRow();
  }

  /**
   * Get an cloudstor request info by request id, validating the request
   */
  public static Row getAndValidateCloudStorRequest(Context ctx, long cloudStorRequestId, String key, String provider) throws Exception
  {
    // A row matches only if id, provider and key all match and the expiry is still ahead of the
    // database's UTC clock; a key set to NULL never matches, because comparing NULL with = is not
    // true.
    Statement ps = ctx.prepareStatement("SELECT * FROM PPS_CLOUD_STOR_REQUEST WHERE CLOUD_STOR_REQUEST_ID = ? AND CLOUD_STOR_PROVIDER = ? AND CLOUD_STOR_KEY = ? AND CLOUD_STOR_KEY_EXPIRES > GETUTCDATE()");

    int index = 1;
    // The index++ calls bind values in placeholder order (id, provider, key), so reordering these
    // calls would bind values to the wrong columns.
    ps.setLong(index++, cloudStorRequestId);
    ps.setString(index++, provider);
    ps.setString(index++, key);
    return ps.getRows().getRow();
  }

  /**
   * Add an cloudstor request to the db
   */
  public static Id updateRequest(Context ctx, CloudStorRequest cloudStorRequest) throws Exception
  {
    Id cloudStorRequestId = null;
    Row cloudStorRequestInfo = null;
    // The row is written first, then the id is read back, either from the request itself or, when
    // the request has no CLOUD_STOR_REQUEST_ID, from the stored row that ctx.fetch returns.
    ctx.update(cloudStorRequest);

    if (cloudStorRequest.contains(CloudStorRequest.CLOUD_STOR_REQUEST_ID))
    {
      cloudStorRequestId = cloudStorRequest.getId(CloudStorRequest.CLOUD_STOR_REQUEST_ID);
    }
    else
    {
      cloudStorRequestInfo = ctx.fetch(cloudStorRequest);
      cloudStorRequestId = cloudStorRequestInfo.getId(CloudStorRequest.CLOUD_STOR_REQUEST_ID);
    }

    return cloudStorRequestId;
  }

  /**
   * Update an cloudstor request with a permanent token, if its key matches and has not expired
   * @param ctx
   * @param cloudStorRequest
   * @throws Exception
   */
  public static void persistToken(Context ctx, CloudStorRequest cloudStorRequest) throws Exception
  {
    // The token is stored only when the request id and key match a key that has not expired;
    // otherwise executeUpdate changes no rows, and this method does not check the count.
    Statement ps = ctx.prepareStatement("UPDATE PPS_CLOUD_STOR_REQUEST SET CLOUD_STOR_ACCESS_TOKEN = ? WHERE CLOUD_STOR_REQUEST_ID = ? AND CLOUD_STOR_KEY = ? AND CLOUD_STOR_KEY_EXPIRES > GETUTCDATE()");

    int index = 1;
    ps.setString(index++, cloudStorRequest.getString(CloudStorRequest.CLOUD_STOR_ACCESS_TOKEN));
    ps.setId(index++, cloudStorRequest.getId(CloudStorRequest.CLOUD_STOR_REQUEST_ID));
    ps.setString(index++, cloudStorRequest.getString(CloudStorRequest.CLOUD_STOR_KEY));
    ps.executeUpdate();
  }

  /**
   * Check that the request key matches and is not expired
   * @param ctx
   * @param cloudStorRequest
   * @throws Exception
   */
  public static boolean validateKey(Context ctx, CloudStorRequest cloudStorRequest) throws Exception
  {
    String selectCmd = "SELECT * FROM PPS_CLOUD_STOR_REQUEST WHERE CLOUD_STOR_REQUEST_ID = ? AND CLOUD_STOR_KEY = ? AND CLOUD_STOR_KEY_EXPIRES > GETUTCDATE()";
    // wrapWithExists turns the select into an existence test, and the answer is read from the
    // column named by the lower-cased DBRows.ResultType.EXISTS.
    Statement ps = ctx.prepareStatement(ctx.getUtilityQueries().wrapWithExists(selectCmd));

    int index = 1;
    // The request id is bound as a string here, while the other methods bind it with setLong or
    // setId.
    ps.setString(index++, cloudStorRequest.getString(CloudStorRequest.CLOUD_STOR_REQUEST_ID));
    ps.setString(index++, cloudStorRequest.getString(CloudStorRequest.CLOUD_STOR_KEY));
    boolean result = ps.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());
    return result;
  }

  /**
   * Clear the key of a request
   * @param ctx
   * @param requestId
   * @param key
   * @throws Exception
   */
  public static void invalidateKey(Context ctx, long requestId, String key) throws Exception
  {
    // The key must also match, so a caller holding a stale key clears nothing; once the key is
    // cleared, validateKey, persistToken and getAndValidateCloudStorRequest all fail for this
    // request.
    Statement ps = ctx.prepareStatement("UPDATE PPS_CLOUD_STOR_REQUEST SET CLOUD_STOR_KEY = NULL WHERE CLOUD_STOR_REQUEST_ID = ? AND CLOUD_STOR_KEY = ? ",false);

    int index = 1;
    ps.setLong(index++, requestId);
    ps.setString(index++, key);
    ps.executeUpdate();
  }

  /**
   * Check to see if a given cloudstor provider is supported or is enabled by admin
   */
  public static boolean isProviderSupported(Context ctx, String providerName) throws Exception
  {
    // When the feature is off, every provider counts as unsupported, whatever the table holds.
    if(!CloudStorManager.isCloudStorFeatureEnabled())
    {
      return false;
    }
    // A provider is supported only if a row with this name exists and its DISABLED is NULL.
    String selectCmd = "SELECT * FROM PPS_CLOUD_STOR_PROVIDERS p WHERE CLOUD_STOR_PROVIDER_NAME = ? AND DISABLED IS NULL ";
    Statement ps = ctx.prepareStatement(ctx.getUtilityQueries().wrapWithExists(selectCmd), false);
    ps.setString(1, providerName);

    boolean result = ps.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());
    return result;
  }

  /**
   * Get details of supported cloudstor information
   */
  public static Rows listSupportedProviders(Context ctx) throws Exception
  {
    if(!CloudStorManager.isCloudStorFeatureEnabled())
    {
      return Rows.getRows(Collections.emptyList());
    }
    
    String sql = "SELECT * FROM PPS_CLOUD_STOR_PROVIDERS WHERE DISABLED IS NULL";
    Statement ps = ctx.prepareStatement(sql, false);
    Rows rows = ps.getRows();
    return rows;
  }
  
  /**
   * Get the cloudstor providers and whether each is enabled for an account
   * @param ctx
   * @param accountId
   * @throws Exception
   */
  public static Rows listAccountProviderInfo(Context ctx, Id accountId) throws Exception
  {
    if(!CloudStorManager.isCloudStorFeatureEnabled())
    {
      return Rows.getRows(Collections.emptyList());
    }
    
    // The LEFT OUTER JOIN keeps every provider that is not disabled; ENABLED is the string 'true'
    // when the account has no details row for that provider, so a details row marks the provider
    // off for that account.
    Statement ps = ctx.prepareStatement(
      "SELECT p.CLOUD_STOR_PROVIDER_ID, " +
             "p.CLOUD_STOR_PROVIDER_NAME, " +
             "(CASE WHEN d.CLOUD_STOR_PROVIDER_ID IS NULL THEN 'true' ELSE 'false' END) as ENABLED " +
      "FROM PPS_CLOUD_STOR_PROVIDERS p LEFT OUTER JOIN PPS_CLOUD_STOR_PROVIDER_DETAILS d " +
      "ON d.ACCOUNT_ID = ? AND d.CLOUD_STOR_PROVIDER_ID = p.CLOUD_STOR_PROVIDER_ID " +
      "WHERE p.DISABLED IS NULL ", 
      false);
    
    ps.setId(1, accountId);
    
    return ps.getRows();
  }
  
  
  /**
   * Get details of CloudStor authentication information
   * @param ctx
   * @param consumerId
   * @param providerArray
   * @throws Exception
   */
  public static Rows listCloudStorAuthInfo(Context ctx, String consumerId, String[] providerArray) throws Exception
  {
    // An empty providerArray returns at once, which avoids building an IN clause with no
    // placeholders.
    if(!CloudStorManager.isCloudStorFeatureEnabled() || providerArray.length == 0)
    {
      return Rows.getRows(Collections.emptyList());
    }
    
    // One placeholder per provider, comma-separated; for three providers the list becomes "?,?,?".
    StringBuilder paramBuilder = new StringBuilder();
    for (int i = 0; i < providerArray.length; i++)
    {
      if (i > 0)
        paramBuilder.append(",");
      
      paramBuilder.append("?");
    }
    
    // AUTHENTICATED is the string 'true' when this consumer's request row for the provider holds
    // an access token; providers with no such row still appear, with 'false'.
    Statement ps = ctx.prepareStatement(
      "SELECT p.CLOUD_STOR_PROVIDER_ID, " +
             "p.CLOUD_STOR_PROVIDER_NAME, " +
             "p.CLOUD_STOR_PROVIDER_URL, " +
             "(CASE WHEN r.CLOUD_STOR_ACCESS_TOKEN IS NULL THEN 'false' ELSE 'true' END) AS AUTHENTICATED " +
      "FROM PPS_CLOUD_STOR_PROVIDERS p LEFT OUTER JOIN PPS_CLOUD_STOR_REQUEST r " +
      "ON p.CLOUD_STOR_PROVIDER_NAME = r.CLOUD_STOR_PROVIDER AND r.CLOUD_STOR_CONSUMER_ID = ? " +
      "WHERE p.DISABLED IS NULL  " + 
        "AND p.CLOUD_STOR_PROVIDER_NAME IN (" + paramBuilder.toString() + ")", 
      false);
    
    int index = 1;
    // The consumer id binds first because its placeholder comes before the IN list; provider names
    // then fill positions 2 to n+1 in array order.
    ps.setString(index++, consumerId);
    for (String provider : providerArray)
      ps.setString(index++, provider);
    
    return ps.getRows();
  }
  
  /**
   * Get details of CloudStor authentication information
   * @param ctx
   * @param consumerId
   * @param accountId
   * @throws Exception
   */
  public static Rows listCloudStorAuthInfo(Context ctx, String consumerId, Id accountId) throws Exception
  {
    if(!CloudStorManager.isCloudStorFeatureEnabled())
    {
      return Rows.getRows(Collections.emptyList());
    }
    
    // Returns the same columns as the array overload, but only for providers with no details row
    // for the account, which are the ones listAccountProviderInfo reports as enabled.
    Statement ps = ctx.prepareStatement(
      "SELECT p.CLOUD_STOR_PROVIDER_ID, " +
             "p.CLOUD_STOR_PROVIDER_NAME, " +
             "p.CLOUD_STOR_PROVIDER_URL, " +
             "(CASE WHEN r.CLOUD_STOR_ACCESS_TOKEN IS NULL THEN 'false' ELSE 'true' END) AS AUTHENTICATED " +
      "FROM PPS_CLOUD_STOR_PROVIDERS p LEFT OUTER JOIN PPS_CLOUD_STOR_REQUEST r " +
      "ON p.CLOUD_STOR_PROVIDER_NAME = r.CLOUD_STOR_PROVIDER AND r.CLOUD_STOR_CONSUMER_ID = ? " +
      "WHERE p.DISABLED IS NULL  AND NOT EXISTS ( SELECT * FROM PPS_CLOUD_STOR_PROVIDER_DETAILS d WHERE p.CLOUD_STOR_PROVIDER_ID = d.CLOUD_STOR_PROVIDER_ID AND d.ACCOUNT_ID = ? )", 
      false);
    
    // The consumer placeholder in the join comes before the account placeholder in NOT EXISTS, so
    // the indexes are fixed at 1 and 2.
    ps.setString(1, consumerId);
    ps.setId(2, accountId);
    
    return ps.getRows();
  }
}
