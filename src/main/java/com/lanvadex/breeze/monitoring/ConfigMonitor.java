/*
 * Exposes configuration, product notification, host and account data through a JMX standard MBean.
 * Read methods open a Context, fetch rows through DAL calls, direct SQL or named action
 * dispatches, turn them into JDOM elements or maps, and return the result as an XML string or
 * list. Write methods parse XML or plain arguments into ActionRequests or SQL updates and dispatch
 * them, turning any non-OK action status into an Exception. Each call creates and closes its own
 * Context, and no instance state is shared. The only shared state is the static ConfigProperty
 * values and the local SERVERSTATS cache.
 */
package com.lanvadex.breeze.monitoring;

import com.adobe.connectpro.components.cache.Cache;
import com.adobe.connectpro.components.cache.LocalCacheManager;
import com.jclark.xsl.sax.XMLOutputHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.SAXParserFactory;
import com.lanvadex.breeze.console.DAL;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.Host;
import com.lanvadex.breeze.model.ProductNotification;
import com.lanvadex.breeze.monitoring.cache.ServerConfig;
import com.lanvadex.breeze.monitoring.cache.ServerConfigKey;
import com.lanvadex.breeze.monitoring.mbean.ConfigMonitorMBean;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.management.StandardMBean;

import org.apache.log4j.Logger;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.XMLOutputter;

/**
 * Only operations declared on ConfigMonitorMBean are visible to JMX clients, and the class itself
 * keeps nothing but static constants.
 */
public class ConfigMonitor extends StandardMBean implements ConfigMonitorMBean, ConnectMonitor {

    private static final Logger logger = Logger.getLogger(ConfigMonitor.class);

  private static final String NAME = "ConfigMonitor";
  
  private static final long serialVersionUID = 2L;

  public ConfigMonitor() {
    // The false flag makes StandardMBean treat the interface as a plain standard MBean rather than
    // an MXBean, so types are exposed as declared.
    super(ConfigMonitorMBean.class, false);
  }

  /**
   * Lists the rows from DAL.listConfigs as config elements with section, name and value under a
   * configs root and returns the serialized string; errors are logged and rethrown after the
   * context is closed.
   */
  public String getClusterConfigurations() throws Exception{
	  String xmlConfig = null;
	  try {
		  Context ctx = null;
		  try {
			  ctx = new Context("getAllConfigurations");
			  Rows results = DAL.listConfigs(ctx);

			  Element rootElement = new Element("configs");
			  Document configDoc = new Document(rootElement);

			  Iterator<Row> iter = results.iterator();
			  while ( iter.hasNext() ) {
				  Row nextRow = iter.next();
				  Element config = new Element("config");
				  config.setAttribute("section", nextRow.getString("section"));
				  config.setAttribute("name", nextRow.getString("name"));

				  // A null value becomes an empty string so that startsWith below cannot fail and
				  // the value attribute is always written.
				  String value = ((nextRow.getString("value") == null) ? "" :
					  					nextRow.getString("value"));
				  // Values stored with the #V1# prefix are decrypted before output, mirroring the
				  // encryption applied in updateConfigurations, so callers see plain text.
				  if ( value.startsWith("#V1#")) {
					  value = ConfigProperty.decryptString(value);				  
				  }
				
				  config.setAttribute("value", value);
				  rootElement.addContent(config);
			  }

			  XMLOutputter outputter = new XMLOutputter();
			  // Serializing only the root element leaves out any XML declaration, so the string
			  // can be embedded in other XML.
			  xmlConfig = outputter.outputString(configDoc.getRootElement());

		  } finally {
			  // The null check covers a Context constructor that throws before ctx is assigned.
			  if (ctx != null) {
				  ctx.close();
			  }
		  }
	  } catch (Exception e) {
	        logger.error("Error getting cluster Configurations: " + e.getMessage());

	        // re-throw the exception
	        throw e;
	  }
	  return xmlConfig;
  } 
  
  /**
   * Renders the in-memory ConfigProperty.propertyMap of this server rather than database rows as
   * config elements with name and value only; no Context is opened and no section attribute is
   * written.
   */
  public String getServerConfigurations() throws Exception{
	  String xmlConfig = null;
	  try {
		  Element rootElement = new Element("configs");
		  Document configDoc = new Document(rootElement);

		  // Elements come out in whatever order the map's key set iterates.
		  Iterator <String> iter = ConfigProperty.propertyMap.keySet().iterator();
		  while ( iter.hasNext() ) {
			  String key = iter.next();
			  Element config = new Element("config");
			  config.setAttribute("name", key);
			  config.setAttribute("value", ConfigProperty.propertyMap.get(key));
			  rootElement.addContent(config);
	  	  }

		  XMLOutputter outputter = new XMLOutputter();
		  xmlConfig = outputter.outputString(configDoc.getRootElement());
	  } catch (Exception e) {
	        logger.error("Error getting server Configurations: " + e.getMessage());

	        // re-throw the exception
	        throw e;
	  }
	  return xmlConfig;
  }
  
  
  /**
   * Parses a configs document, turns each config child into one Row with section, name and value,
   * and sends all rows as a single update-config-settings dispatch.
   */
  public void updateConfigurations(String xmlConfigs) throws Exception{
	  try {
		  Context ctx = new Context("updateConfigurations");

		  StringReader reader = new StringReader(xmlConfigs);
		  Document configDoc = SAXParserFactory.getSAXBuilder().build(reader);

		  Element root = configDoc.getRootElement();
		  // Only direct children named config are read; other elements are ignored.
		  List<Element> configs = root.getChildren("config");

		  List paramList = new ArrayList();

		  Iterator iterator = configs.iterator();
		  while ( iterator.hasNext() ) {
			  Element config = (Element) iterator.next();
			  Row row = Row.emptyRow();
			  row.set("section", config.getAttributeValue("section"));
			  String name = config.getAttributeValue("name");
			  String val = config.getAttributeValue("value");
			  row.set("name", name);
			  // Only a non-empty value for the monitor servlet password setting is encrypted and
			  // given the #V1# prefix, matching the decryption in getClusterConfigurations; an
			  // empty or missing value is stored as given.
			  if ( "config-monitorservlet-http-password".equals(name) && val != null && val.length() > 0 ) {
			     row.set("value", "#V1#" + ConfigProperty.encryptString(val));
			  } else {
			     row.set("value", val);
			  }

			  // Each row gets its own ActionRequest on the shared ctx, and the list is then merged
			  // through Rows.getRows into one request.
			  paramList.add(new ActionRequest(row, ctx));
	  	  }
		  try {
			  ActionRequest rq = new ActionRequest(Rows.getRows(paramList), ctx);
			  ActionResponse aResp = new ActionResponse();
			  ctx.dispatch("update-config-settings", rq, aResp, false);

			  ActionResponse.Status status =  aResp.getStatus();
			  // A non-OK status becomes an Exception carrying its code, which the outer catch logs
			  // and rethrows after ctx has been closed.
			  if ( status != ActionResponse.OK ) {
				  String warnMsg = "Update Configurations failed with status code: " + status.getCode();
				  throw new Exception(warnMsg);
			  }
		  } finally {
			  if (ctx != null) {
				  ctx.close();
			  }
		  }
	  } catch (Exception e) {
	        logger.error("Error updating Configurations: " + e.getMessage());

	        // re-throw the exception
	        throw e;
	  }
	  return;
  }
  
  
  /**
   * Asks for a configuration reload by dispatching config-settings-reload with an empty request;
   * only an OK status counts as success.
   */
  public void reloadConfigurations() throws Exception{
	  try {
		  Context ctx = null;
		  try {
			  ctx = new Context("reloadConfigurations");
			  ActionRequest rq = new ActionRequest(new HashMap(), ctx);
			  ActionResponse aResp = new ActionResponse();
			  ctx.dispatch("config-settings-reload", rq, aResp, false);

			  ActionResponse.Status status =  aResp.getStatus();
			  if ( status != ActionResponse.OK ) {
				  String warnMsg = "Reload Configurations failed with status code: " + status.getCode();
				  throw new Exception(warnMsg);
			  }
		  } finally {
			  if (ctx != null) {
				  ctx.close();
			  }
		  }
	  } catch (Exception e) {
	        logger.error("Error reloading Configurations: " + e.getMessage());

	        // re-throw the exception
	        throw e;
	  }
	  return;
  }
  
  
  /**
   * Lists the product notification rows from the account DAL as product-notification elements and
   * fills in missing start and end dates from ConfigProperty defaults.
   */
  public String getProductNotificationMessages() throws Exception{
      String xmlConfig = null;
	  try {
          Context ctx = null;
          try {
            ctx = new Context("getProductNotificationMessages");
            Rows results = com.lanvadex.breeze.account.DAL.getAllProductNotifications(ctx);

            Element rootElement = new Element("product-notifications");
            Document notifDoc = new Document(rootElement);

            Iterator<Row> iter = results.iterator();
            while ( iter.hasNext() ) {
                Row nextRow = iter.next();
                Element config = new Element("product-notification");
                config.setAttribute("account-name", nextRow.getString("account-name"));
                config.setAttribute(ProductNotification.ACCOUNT_ID, nextRow.getString("account-id"));
                config.setAttribute(ProductNotification.ID, nextRow.getString("notification-id"));
                config.setAttribute(ProductNotification.TYPE, nextRow.getString("notification-type"));
                config.setAttribute(ProductNotification.VERSION, nextRow.getString("notification-version"));
                config.setAttribute(ProductNotification.MESSAGE,
                		        ((nextRow.getString("notification-message") == null) ? "" :
 								      nextRow.getString("notification-message")));

                String startDateStr = nextRow.getString(ProductNotification.START_DATE);
                String endDateStr = nextRow.getString(ProductNotification.END_DATE);
			    // endDate is kept as a Date so a missing start date can be derived from it below.
			    Date endDate = null;
                // With no stored end date, the configured next deploy date is used; if it cannot
                // be parsed, the error is logged, endDateStr becomes empty and endDate stays null.
                if ( endDateStr == null ) {
                  try {
			        endDate = Row.toDate(ConfigProperty.nextProductDeployDate, TimeZone.getTimeZone("GMT"));
				    endDateStr = Row.toISO8601(endDate.getTime(), TimeZone.getTimeZone("GMT"), true);
				  } catch(StatusException.Invalid e) {
				    logger.error("product-notification-message-update - invalid next product deoploy date: " + ConfigProperty.nextProductDeployDate);
				    endDateStr = "";
				  }
                } else {
			      // A stored end date is parsed as GMT; a parse failure here is not caught
			      // locally, so it aborts the whole listing through the outer catch.
			      endDate = Row.toDate(endDateStr, TimeZone.getTimeZone("GMT"));                  
                }
		        if ( startDateStr == null ) {
	              // The period is in days, and the long literals force 64-bit arithmetic; a 7-day
	              // period gives 7*24*60*60*1000 = 604800000 ms.
	              long notifPeriodInMinSec = ConfigProperty.nextProductNotificationPeriod*24L*60L*60L*1000L; // convert from days to msec
                  if ( endDate != null ) {
				    // The start is the end minus the period, so with 7 days it lies 604800000 ms
				    // before endDate, formatted as ISO 8601 in GMT.
				    startDateStr = Row.toISO8601(new Date(endDate.getTime() - notifPeriodInMinSec).getTime(),
		        			      			     TimeZone.getTimeZone("GMT"), true);
                  } else {
                	// Without a usable end date no start can be derived, so the attribute is
                	// written empty.
                	startDateStr = "";
                  }
			    }
                config.setAttribute(ProductNotification.START_DATE, startDateStr);
                config.setAttribute(ProductNotification.END_DATE, endDateStr);
                rootElement.addContent(config);
            }
            XMLOutputter outputter = new XMLOutputter();
            xmlConfig = outputter.outputString(notifDoc.getRootElement());
          } finally {
            if (ctx != null) {
                ctx.close();
            }
          }
      } catch (Exception e) {
          logger.error("Error getting Product Notification Messages: " + e.getMessage());
          // re-throw the exception
          throw e;
      }
	  return xmlConfig;
  }
  
  
  /**
   * Validates the arguments, then dispatches product-notification-message-update with the id plus
   * only those fields given as non-empty strings, so omitted fields stay out of the request.
   */
  public void updateProductNotificationMessage(String notificationId, 
		                                       String message, 
		                                       String startDate, 
		                                       String endDate) throws Exception {
	try {
      Context ctx = null;
      try {
    	// Short-circuiting tests null and empty before parseInt; a non-numeric id throws
    	// NumberFormatException, which the outer catch logs and rethrows like the explicit errors.
    	if ( notificationId == null || notificationId.length() == 0 ||
    		 Integer.parseInt(notificationId) < 0 ) {
    	  logger.debug("ConfigMonitor#updateProductNotificationMessage - invalid notificationId!");
    	  throw new Exception("Invalid notificationId!");
    	} else if ( message == null && startDate == null && endDate == null ){
    	  logger.warn("ConfigMonitor#updateProductNotificationMessage - no notification message!");
    	  throw new Exception("Invalid notification message update, no message, start date and end date!");
    	} else {
          ctx = new Context("updateProductNotificationMessage");
          ActionRequest req = new ActionRequest(new HashMap(), ctx);
          req.set(ProductNotification.ID, notificationId);
          if ( startDate != null && startDate.length() > 0 ) {
            req.set(ProductNotification.START_DATE, startDate);
          }
          if ( endDate != null && endDate.length() > 0 ) {
              req.set(ProductNotification.END_DATE, endDate);
          }
          if ( message != null && message.length() > 0 ) {
        	  req.set(ProductNotification.MESSAGE, message);
          }
          ActionResponse aResp = new ActionResponse();
          ctx.dispatch("product-notification-message-update", req, aResp, false);

          ActionResponse.Status status = aResp.getStatus();
          // A non-OK status is reported with the id, the message and the status code.
          if ( status != ActionResponse.OK ) {
    	    String warnMsg = "Update Product Notificaton Message failed - notification id: " + notificationId +
    	                     ", notification message: " + message + " with status: "
    	                     + status.getCode();
    	    throw new Exception(warnMsg);
          }
        }
      } finally {
        if (ctx != null) {
           ctx.close();
        }
      }
	} catch (Exception e) {
       logger.error("Error in updating Product Notificaton Message - notification id: " + notificationId +
    		        ", notification message: " + message +
    		        ", exception: " + e.getMessage());
       // re-throw the exception
       throw e;
	}
	return;
 }

 /**
  * Dispatches fms-host-register with the host and external names, writes the response as XML into
  * outputStream, then cuts out the results element.
  */
 public void registerFMSSHost(String servername, String externalname) throws Exception {
        Context context = null;
        ActionRequest req = null;
        ActionResponse response = new ActionResponse();
        String result = null;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        XMLOutputHandler dh = new XMLOutputHandler(outputStream);

        context = new Context("fms-host-register");

        try {
        try {
            req = new ActionRequest(new HashMap(), context);
            req.set("fms-host-name", servername);
            req.set("external-name", externalname);
			// An InternalError from the action is converted to NotAvailable, which the next catch
			// stores as the response status, so the response is still parsed and the method
			// returns normally.
			try {
                context.dispatch("fms-host-register", req,response);  
            }catch (StatusException.InternalError inte) {
            	logger.debug("ConfigMonitor:registerFMSSHost: Failed with reason " + inte.getMessage());
            	throw new StatusException.NoAccess.NotAvailable();
            }
            
        }catch (StatusException.NoAccess.NotAvailable noa) {
        	response.setStatus(noa);            		
        }catch (Exception e) {
        	// Any other failure is logged at debug level and rethrown, and finally still closes
        	// the context.
        	logger.debug("ConfigMonitor:registerFMSSHost: Failed with reason " + e.getMessage());
        	throw e;
        }

        // Parsing the response into the handler writes its XML into outputStream; it runs inside
        // the try, so it happens before the context is closed.
        response.parse(dh, true, true);
        } finally {
            context.close();
        }
        
        result = outputStream.toString();

        int pos = result.indexOf("<results>");
        int pos1 = result.indexOf("</results>");
        // The slice runs from the start of the opening results tag through the end of the closing
        // tag, adding its 10 characters; tags at 40 and 120 give substring(40, 130), and a missing
        // opening tag makes indexOf return -1 so substring throws.
        result = result.substring(pos, pos1 + (new String("</results>")).length());

        return;
 }


 /**
  * Follows the same flow as registerFMSSHost but sets remove-host to true under the same
  * fms-host-register action to drop the named host.
  */
 public void deregisterFMSSHost(String servername) throws Exception {
        Context context = null;
        ActionRequest req = null;
        ActionResponse response = new ActionResponse();
        String result = null;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        XMLOutputHandler dh = new XMLOutputHandler(outputStream);

        context = new Context("fms-host-register");
        try {
		try {	
            req = new ActionRequest(new HashMap(), context);
            req.set("fms-host-name", servername);
            req.set("remove-host", "true");
			try {
                context.dispatch("fms-host-register", req, response);
            }catch (StatusException.InternalError inte) {
            	logger.debug("ConfigMonitor:deregisterFMSSHost: failed due to " + inte.getMessage());
				throw new StatusException.NoAccess.NotAvailable();
            } 
        }catch (StatusException.NoAccess.NotAvailable noa) {
        	response.setStatus(noa);
        }catch (Exception e) {
        	logger.debug("ConfigMonitor:deregisterFMSSHost: failed with message " + e.getMessage());
        	throw e;
        }
        response.parse(dh, true, true);
        } finally {
            context.close();
        }
        
        result = outputStream.toString();

        int pos = result.indexOf("<results>");
        int pos1 = result.indexOf("</results>");
        result = result.substring(pos, pos1 + (new String("</results>")).length());

        return;
 }


 /**
  * Dispatches fms-host-list with an empty request and returns only the results element of the
  * serialized response, sliced the same way as in registerFMSSHost.
  */
 public String getFMSSHostList() throws Exception {
        Context context = null;
        ActionRequest req = null;
        ActionResponse response = new ActionResponse();
        String result = null;
        String ret = null;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        XMLOutputHandler dh = new XMLOutputHandler(outputStream);

        context = new Context("fms-host-list");
        try {
		try {
                req = new ActionRequest(new HashMap(), context);
				try {
                	context.dispatch("fms-host-list", req, response);
            	}catch (StatusException.InternalError inte) {
            		logger.debug("ConfigMonitor:getFMSSHostList: failed due to " + inte.getMessage());
					throw new StatusException.NoAccess.NotAvailable();
            	}
        }catch (StatusException.NoAccess.NotAvailable noa) {
        	response.setStatus(noa);
        }catch (Exception e) {
        	logger.debug("ConfigMonitor:getFMSSHostList: failed due to " + e.getMessage());
        	throw e;
        }
            	

        response.parse(dh, true, true);
        } finally {
            context.close();
        }
        
        result = outputStream.toString();

        int pos = result.indexOf("<results>");
        int pos1 = result.indexOf("</results>");
        ret = result.substring(pos, pos1 + (new String("</results>")).length());

        return ret;
 }

 
/**
 * Queries the hosts table directly for rows with host_id above zero and returns them as server
 * elements; any failure is logged and the method returns null instead of throwing.
 */
public String getServers() throws Exception {
    Context ctx = null;
    String servers = null;
    try {
      ctx = new Context("RC-getServers");
      // The nolock hint is the SQL Server form that lets the read proceed without waiting on row
      // locks.
      String sql = "select host_id, name, external_name, rtmp_sequence, zone_id, pool_id, type, status from PPS_ENUM_DATA_HOSTS (nolock) where host_id > 0";
      Statement ps = ctx.prepareStatement(sql);
      Rows rows = ps.getRows();

	  Element rootElement = new Element("servers");
	  Document configDoc = new Document(rootElement);

	  Iterator<Row> iter = rows.iterator();
	  while ( iter.hasNext() ) {
      Element srv;
          Row row = iter.next();
		  srv = new Element("server");
          srv.setAttribute("id", row.getString(Host.ID));
		  // Optional columns are written only when non-null, so an absent value produces no
		  // attribute rather than an empty one.
		  if (row.getString(Host.NAME) != null)
		  	srv.setAttribute("name", row.getString(Host.NAME));
		  if (row.getString(Host.EXTERNAL_NAME) != null)
		  	srv.setAttribute("external-name", row.getString(Host.EXTERNAL_NAME));
		  if (row.getString(Host.RTMP_SEQUENCE) != null)
            	  srv.setAttribute("rtmp-sequence", row.getString(Host.RTMP_SEQUENCE));
		  if (row.getString(Host.ZONE_ID) != null)
		  	srv.setAttribute("zone-id", String.valueOf(row.getLong(Host.ZONE_ID)));
		  if (row.getString(Host.POOL_ID) != null)
		  	srv.setAttribute("pool-id", row.getString(Host.POOL_ID));
		  if (row.getString(Host.TYPE) != null)
		  	srv.setAttribute("type", row.getString(Host.TYPE));
		  if (row.getString(Host.STATUS) != null)
		  	srv.setAttribute("status", row.getString(Host.STATUS));
		  rootElement.addContent(srv);
	  }

	  XMLOutputter outputter = new XMLOutputter();
	  servers = outputter.outputString(configDoc.getRootElement());
    } 
    catch(Throwable t) {
      logger.error("Failed to retrieve ConfigMonitor::getServers. Reason = " + t.getMessage());
      if(logger.isDebugEnabled()) {
        logger.debug(t);
      }
    }
    finally {
       try {
         // The close sits in its own guard, so a close failure is only logged and does not replace
         // the returned result.
         ctx.close();
       } 
       catch(Throwable tt) {
         logger.error("Error trying to close context: " + tt.getMessage());
         if(logger.isDebugEnabled()) {
           logger.debug(tt);
         }
       }
    }
    return servers;
  }

  /**
   * Takes XML whose root holds account children with id attributes and returns the matching
   * accounts as account elements; empty input or no account children gives the empty accounts
   * element, and failures are logged and null is returned.
   */
  public String getAccountInfo(String acctids) {
      Context ctx = null;
      String accounts = null;
      String NONE = "<accounts/>";

      if (acctids == null || acctids.length() == 0) {
        return NONE;
      }
      try {
        StringReader reader = new StringReader(acctids);
        Document configDoc = SAXParserFactory.getSAXBuilder().build(reader);
        Element root = configDoc.getRootElement();
        List<Element> ids = root.getChildren("account");

        if (ids == null || ids.size() <= 0) {
           return NONE;
        }

        int i = 0;
        // One placeholder per account keeps the ids out of the SQL text; three accounts give in
        // (?, ?, ?).
        StringBuilder listParams = new StringBuilder();

        for (Element id : ids) {
           if (i > 0)  {
              listParams.append(", ?");
           } 
           else {
              listParams.append("?");
           }
           i++;
        }
        ctx = new Context("RC-getAccountInfo");
        String sql = "select * from PPS_ACCOUNTS (nolock) where account_id in (" + listParams + ")";
        Statement ps = ctx.prepareStatement(sql);
        i = 1;
        // Parameters are bound in the same order as the account elements, starting at index 1.
        for (Element id : ids) {
           ps.setLong(i++, id.getAttributeValue("id"));
        }

        Rows rows = ps.getRows();

  	    Element rootElement = new Element("accounts");
	    Document cfgDoc = new Document(rootElement);

	    Iterator<Row> iter = rows.iterator();
	    while ( iter.hasNext() ) {
          Element accountElement;
          Row row = iter.next();
          accountElement = new Element("account");
          accountElement.setAttribute("id", row.getString(Account.ID));
          // As in getServers, only non-null columns become attributes.
          if (row.getString(Account.NAME) != null)
            accountElement.setAttribute("name", row.getString(Account.NAME));
          if (row.getString(Account.DOMAIN_NAME) != null)
            accountElement.setAttribute("domainname", row.getString(Account.DOMAIN_NAME));
		  if (row.getString(Account.STATUS) != null)
            accountElement.setAttribute("status", row.getString(Account.STATUS));
          if (row.getString(Account.DATE_CREATED) != null)
            accountElement.setAttribute("datecreated", row.getString(Account.DATE_CREATED));
          if (row.getString(Account.DATE_EXPIRED) != null)
            accountElement.setAttribute("dateexpired", row.getString(Account.DATE_EXPIRED));
          if (row.getString(Account.DATE_MODIFIED) != null)
            accountElement.setAttribute("datemodified", row.getString(Account.DATE_MODIFIED));
		  if (row.getString(Account.DISABLED) != null)
		    accountElement.setAttribute("disabled", row.getString(Account.DISABLED));
	      rootElement.addContent(accountElement);
	    }

        XMLOutputter outputter = new XMLOutputter();
        accounts = outputter.outputString(cfgDoc.getRootElement());
     } 
     catch(Throwable t) {
        logger.error("Failed to retrieve ConfigMonitor::getServers. Reason = " + t.getMessage());
        if(logger.isDebugEnabled()) {
           logger.debug(t);
        }
     }
     finally {
       try {
         ctx.close();
       } 
       catch(Throwable tt) {
         logger.error("Error trying to close context: " + tt.getMessage());
         if(logger.isDebugEnabled()) {
           logger.debug(tt);
         }
       }
     }
     return accounts;
   }

   /**
    * Sets domain_name for each account element, using its id and url attributes, inside one
    * transaction that is committed only after every update succeeds.
    */
   public void updateAccountUrl(String acctids) throws Exception {
      Context ctx = null;
      String sql="update PPS_ACCOUNTS set domain_name = ? where account_id = ? ";

      if (acctids == null || acctids.length() == 0) {
         throw new Exception("Account list must be specified");
      }
      try {
         ctx = new Context("RC-updateAccountUrl");
         // The transaction begins before parsing, so all updates below share it.
         ctx.beginTrans();

         StringReader reader = new StringReader(acctids);
         Document configDoc = SAXParserFactory.getSAXBuilder().build(reader);
         Element root = configDoc.getRootElement();
         List<Element> acctList = root.getChildren("account");

         if (acctList == null || acctList.size() == 0) {
            throw new Exception("At least one account id must be specified");
         }

	     for (Element acct : acctList) {
	       String id   = acct.getAttributeValue("id");
	       String url  = acct.getAttributeValue("url");
           // A statement is prepared for each account, reusing the same SQL with new bindings.
           Statement ps = ctx.prepareStatement(sql);
           try {
	         ps.setString(1, url);
	         ps.setLong(2, id);
	         ps.executeUpdate();
	       } 
           catch(Throwable t) {
             // Any failure marks the transaction failed and rethrows it wrapped, so later accounts
             // are skipped and commit is never reached.
             ctx.failTrans();
             throw new Exception(t);
	       }
        }
	    ctx.commitTrans();
     } 
     finally {
	    try {
	      ctx.close();
        } 
	    catch(Throwable tt) {
          logger.error("Error trying to close context: " + tt.getMessage());
          if(logger.isDebugEnabled()) {
            logger.debug(tt);
          }
        }
      }
      return;
    }

    /**
     * Reads this host's cached server config from the SERVERSTATS cache and reports its five
     * fast-fail disable flags as strings in a single map; any error, including a missing cache
     * entry, is logged and an empty list is returned.
     */
    public List<Map<String, String>> getMap() {
        List<Map<String,String>> ret = new ArrayList();

        try {
            Map<String, String> map = new HashMap();
            Cache cache = LocalCacheManager.getCache("SERVERSTATS");
            // The key pairs the fixed name serverconfig with this host's database id, so each host
            // reads its own entry.
            ServerConfigKey sck = new ServerConfigKey("serverconfig", ConfigProperty.hostId.getDatabaseId());
            ServerConfig sc = (ServerConfig) cache.get(sck);            

            // String.valueOf turns each boolean flag into the text true or false.
            map.put("config-health-check-disable-fastfail", String.valueOf(sc.isFastFailDisabled()));
            map.put("config-health-check-sqlexception-disable-fastfail", String.valueOf(sc.isSqlFastFailDisabled()));
            map.put("config-health-check-fms-disable-fastfail", String.valueOf(sc.isFmsFastFailDisabled()));
            map.put("config-health-check-scheduler-disable-fastfail", String.valueOf(sc.isSchedulerFastFailDisabled()));
            map.put("config-health-check-other-disable-fastfail", String.valueOf(sc.isOtherFastFailDisabled()));

            ret.add(map);
        }
        catch (Exception e) {
            logger.error("ConfigMonitor Couldn't retrieve config object from cache for monitor: " + e.getMessage());            
        }

       return ret;
    }

    /**
     * Always returns null; no aggregate map is built here.
     */
    public Map<String, String> getAggregateMap() {
        return null;
    }
}
