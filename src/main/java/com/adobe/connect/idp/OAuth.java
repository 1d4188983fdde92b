package com.adobe.connect.idp;

import com.lanvadex.airspeed.util.URLHelper;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Sample OAuth service
 * 
 * 
 **/

public class OAuth implements IDP {
    public static final String Type = "oauth";
	private final String m_requestTokenUrl;
	private final String m_requestTokenUri;
    private final String m_authorizationUrl;
    private final String m_resourceUrl;
    private final String m_resourceUri;
    private final String client_id;
    private final String secret;
    private final String scope;
    private final String m_Name; // Name of the IDP service in config
    private final String m_domainURL; // IDP domain for the service
    private final boolean m_is_userprofile_in_acctoken_resp; //true if userprofile is returned in access token response
    private final boolean m_is_idp_end_provider;
    private final String m_errorLandingPage; // Error landing page

    //Array containing all valid oauth configuration fields
    public static final String[] oauthFields = {
            FieldName.AF_OAUTH_ACCESSTOKEN_URL,
            FieldName.AF_OAUTH_AUTHORIZATION_URL,
            FieldName.AF_OAUTH_CONSUMER_KEY,
            FieldName.AF_OAUTH_CONSUMER_SECRET,
            FieldName.AF_OAUTH_DOMAIN_URL,
            FieldName.AF_OAUTH_ERROR_LANDING_PAGE,
            FieldName.AF_OAUTH_RESOURCE_URL,
            FieldName.AF_OAUTH_SCOPE,
            FieldName.AF_OAUTH_SECURE,
            FieldName.AF_OAUTH_USERPROFILE_IN_ACCTOKEN_RESP,
            FieldName.AF_OAUTH_IS_IDP_END_PROVIDER
    };
    // This must be called once only
    static {
    	Arrays.sort(oauthFields);
    }
    //If the given field is an OAuth config field
    public static boolean isOAuthField(String fieldId) {
    	if (Arrays.binarySearch(oauthFields, fieldId) >= 0) return true;
    	else return false;
    }
    private static final Logger logger = Logger.getLogger(OAuth.class);
    private final HttpClient m_httpClient = new HttpClient();
    /**
     * OAuth is configurable using the following properties:
     *  * consumer_key - the id that was issued as part of the "project" registration
     *  * consumer_secret - the secret that was issued as part of the "project" registration
     *  * domain_url - the IDP domain without protocol: sitename.example
     *  * authorization_url - the path for our OAuth service to redirect assistant for authorization: /oauth/authorize
     *  * accesstoken_url - the path for our OAuth service to call in the background to get an oauth token: /oauth/accesstoken
     *  * errorlandingpage - the url to redirect to when an error occurs.
     *  * is_userprofile_in_acctoken_resp - specify true if user profile is returned in access token response
     * false - need to call resource_url with the access token to get the profile
     * @param props - properties from the config file
     * */
    public OAuth(Map props) throws IDPException {
        try {
        logger.info( "Initializing OAuth IDP service!" );
        // Name given to the service in config
        m_Name = (String)props.get(FieldName.AF_IDP_NAME);
        if (m_Name == null || "".equals(m_Name)) {
        	String errorMsg = "INVALID oauth name!";
            logger.error( "OAuth IDP: " + errorMsg );        	
        } else logger.info("IDP Name: " + m_Name );
        m_domainURL = (String)props.get(FieldName.AF_OAUTH_DOMAIN_URL);
        if (m_domainURL == null) {
        	String errorMsg = "MISSING OAuth domain_url";
            logger.error( "OAuth IDP: " + errorMsg );
            throw new IDPException(OAuthExceptionType.OAUTH_INVALID_CONFIG, errorMsg);
        }
        client_id = (String)props.get(FieldName.AF_OAUTH_CONSUMER_KEY);
        if (client_id == null) {
        	String errorMsg = "MISSING consumer_key";
            logger.error( "OAuth IDP: " + errorMsg );
            throw new IDPException(OAuthExceptionType.OAUTH_INVALID_CONFIG, errorMsg);        	
        }
        secret = (String)props.get(FieldName.AF_OAUTH_CONSUMER_SECRET);        
        if (secret == null) {
        	String errorMsg = "MISSING consumer_secret";
            logger.error( "OAuth IDP: " + errorMsg );
            throw new IDPException(OAuthExceptionType.OAUTH_INVALID_CONFIG, errorMsg);        	
        }
        scope = (String)props.get(FieldName.AF_OAUTH_SCOPE);
        if (scope == null) {
        	logger.warn( "OAuth IDP: " + m_domainURL + ": no scope configured the request will contain scope=null" );
        }
		final boolean secure = "true".equals((String) props
				.get(FieldName.AF_OAUTH_SECURE));
		final String authorizationUrl = (String)props.get(FieldName.AF_OAUTH_AUTHORIZATION_URL);
		if (authorizationUrl == null) {
        	String errorMsg = "MISSING authorization_url";
            logger.error( "OAuth IDP: " + errorMsg );
            throw new IDPException(OAuthExceptionType.OAUTH_INVALID_CONFIG, errorMsg);
        }
		final String root = (secure ? "https://" + m_domainURL : "http://"
				+ m_domainURL);
		if (secure) {
			m_httpClient.getHostConfiguration()
					.setHost(m_domainURL, 443, "https");
		} else {
			m_httpClient.getHostConfiguration().setHost(m_domainURL, 80,
					"http");
		}
    // authorizationUrl may be complete url or url path. For path prepend domain
        m_authorizationUrl = (authorizationUrl.charAt(0) == '/' ? root+authorizationUrl : authorizationUrl);
		final String requestTokenUrl = (String) props
				.get(FieldName.AF_OAUTH_ACCESSTOKEN_URL);
		if (requestTokenUrl == null) {
			String errorMsg = "MISSING request_token_url";
			logger.error("OAuth IDP: " + errorMsg);
			throw new IDPException(OAuthExceptionType.OAUTH_INVALID_CONFIG, errorMsg);
		}
		// requestTokenUrl may be complete url or url path. For path prepend domain
		m_requestTokenUri = requestTokenUrl;
		m_requestTokenUrl = (requestTokenUrl.charAt(0) == '/' ? root
				+ requestTokenUrl : requestTokenUrl);
		final String resourceUrl = (String) props
				.get(FieldName.AF_OAUTH_RESOURCE_URL);
		m_resourceUri = resourceUrl;
		if (resourceUrl == null)
			m_resourceUrl = resourceUrl;
		else 
			m_resourceUrl = (resourceUrl.charAt(0) == '/' ? root + resourceUrl
					: resourceUrl);
		String errorLandingPage = (String) props
				.get(FieldName.AF_OAUTH_ERROR_LANDING_PAGE);
		if (errorLandingPage != null) {
			StringBuffer url = new StringBuffer(errorLandingPage);
			if (url.indexOf("?") == -1) {
				url.append("?");
			}
			m_errorLandingPage = url.toString();
		} else
			m_errorLandingPage = root;
		m_is_userprofile_in_acctoken_resp = !("false").equals((String)props.get(FieldName.AF_OAUTH_USERPROFILE_IN_ACCTOKEN_RESP));
		m_is_idp_end_provider = ("true").equals((String)props.get(FieldName.AF_OAUTH_IS_IDP_END_PROVIDER)); 
		} catch (IDPException idpe) {
			throw idpe;
        } catch (Exception e) {
        	String errorMsg = "ERROR constructing OAuth service";
            logger.error( "OAuth IDP: " + errorMsg + " "+e.getMessage());
            throw new IDPException(OAuthExceptionType.OAUTH_UNKNOWN, errorMsg);        	
        }
    }
    @Override
    public boolean isEndIDPProvider() throws Exception{
        return m_is_idp_end_provider;
    }
    @Override
    public String getIDPDomain() throws Exception { return m_domainURL; }    
    @Override
    public String getIDPErrorLandingPage() throws Exception { return m_errorLandingPage; } 
    
    /**
     * Build authorization URL for the post - the URL that redirects assistant to login for scope authorization
     * @return String - URL to redirect assistant for authorization
     * @param returnToReq - IDP return URL
     * @param regSiteURL - AF wrapper server URL
     * @param IDPNameAsScope - IDP name to insert as scope for federated authentication
     */             
   @Override
   public String getIDPAuthURL(HttpServletRequest returnToReq, String regSiteURL, String IDPNameAsScope) throws Exception {
	   // Construct url query parameters - arrange in the required order	   
	   String redirectUriNoCode = extractIDPCodeFromReq(returnToReq, true, true, regSiteURL);
	   String redirectUriEnc = URLEncoder.encode(redirectUriNoCode, "utf-8");
	   StringBuffer scopebuf = new StringBuffer(String.valueOf(scope));
	   // If IDP name is passed - replace $idp in scope with this name
	   if (IDPNameAsScope != null && scopebuf.indexOf("$idp") != -1) {
		   scopebuf = scopebuf.replace(scopebuf.indexOf("$idp"), scopebuf.indexOf("$idp") + "$idp".length(), IDPNameAsScope);
	   }
       return m_authorizationUrl
       + "?client_id=" + client_id 
       + "&response_type=code"
       + "&display=page"
       + "&redirect_uri=" + redirectUriEnc
       + "&scope=" + scopebuf;
   }
   /** Returns URL where to go to get access token (use HTTP POST!)
    * @return String - URL where to get access token (use POST HTTP method and pass URL parameters in body!)
    * @param authCode - auth token from authorization request
    * @param returnToReq - IDP return URL
    * @param regSiteURL - AF wrapper server URL
    */
   public String getIDPRequestTokenURL(String authCode, HttpServletRequest returnToReq, String regSiteURL) throws Exception {
	   // Construct url query parameters - arrange in the required order	   
	   String redirectUriNoCode = extractIDPCodeFromReq(returnToReq, true, true, regSiteURL);
	   String redirectUriEnc = URLEncoder.encode(redirectUriNoCode, "utf-8");
	   String authCodeEnc = URLEncoder.encode(authCode, "utf-8");
	   return m_requestTokenUrl 
	   + "?client_id=" + client_id
	   + "&client_secret=" + secret
	   + "&code=" + authCodeEnc
	   + "&grant_type=authorization_code"
	   + "&redirect_uri=" + redirectUriEnc;
   }
   /** Returns URI where to go to get access token (use HTTP POST!)
    * @return String URI where to get access token (use POST HTTP method and pass URL parameters in body!)
    * @param authCode - auth token from authorization request
    * @param returnToReq - IDP return URL
    * @param regSiteURL - AF wrapper server URL
    */
   public String getIDPRequestTokenURI(String authCode, HttpServletRequest returnToReq, String regSiteURL) throws Exception {
	   // Construct url query parameters - arrange in the required order	   
	   String redirectUriNoCode = extractIDPCodeFromReq(returnToReq, true, true, regSiteURL);
	   String redirectUriEnc = URLEncoder.encode(redirectUriNoCode, "utf-8");
	   String authCodeEnc = URLEncoder.encode(authCode, "utf-8");
	   return m_requestTokenUri
	   + "?client_id=" + client_id
	   + "&code=" + authCodeEnc
	   + "&grant_type=authorization_code"
	   + "&redirect_uri=" + redirectUriEnc;
   }   
   /** Builds parameters to be submitted in request body for the token request
    * @return NameValuePair Array of key-value pairs to be submitted in the token request body
    * @param authCode - auth token from authorization request
    * @param returnToReq - IDP return URL
    * @param regSiteURL - AF wrapper server URL
    */
   public NameValuePair[] getIDPRequestTokenBody(String authCode, HttpServletRequest returnToReq, String regSiteURL) throws Exception {
	   // Construct url query parameters - arrange in the required order	   
	   String redirectUriNoCode = extractIDPCodeFromReq(returnToReq, true, true, regSiteURL);
	   String redirectUriEnc = redirectUriNoCode;
	   String authCodeEnc = authCode;
	   NameValuePair[] pairs = new NameValuePair[] {
			   new NameValuePair("client_id", client_id),
			   new NameValuePair("client_secret",secret),
			   new NameValuePair("code",authCodeEnc),
			   new NameValuePair("grant_type","authorization_code"),			   
			   new NameValuePair("redirect_uri",redirectUriEnc)
	   };
	   return pairs;
   }
   /** Returns URL where to go to get user info after getting access token
    * @return String URL where to get user info
    * @param accessToken - access token from the token response URL
    */   
   public String getIDPResourceURL(String accessToken) throws Exception {
	   return (m_resourceUrl != null ? m_resourceUrl+"?access_token="+accessToken : null);
   }
   /** Returns URI where to go to get user info after getting access token
    * @return String URI where to get user info
    * @param accessToken - access token from the token response URL
    */
   public String getIDPResourceURI(String accessToken) throws Exception {
	   String accessTokenEnc = URLEncoder.encode(accessToken, "utf-8");
	   return (m_resourceUri != null ? m_resourceUri+"?access_token="+accessTokenEnc : null);
   }   
   /** Retrieves a string response from given URL
    * @param url - URL to a resource
    */   
   public String getURLResponse(URL url) throws Exception {
       StringBuffer sb = new StringBuffer("");
       InputStream is = url.openStream();
       try {
       int n = 0;
       while (true) {
           n = is.read();
           if (n >= 0) {
              sb.append((char)n);
           } else break;
        }
       } finally {
        is .close();
       }
        return sb.toString();       
   }
   
   /** Return response body string from the URL using the given method
    * @param method http method with set parameters
    * @throws IDPException
    * @throws Exception
    */
   public String getURLResponseByMETHOD(HttpMethod method) throws Exception {
       String responseBody = null;
       // Execute the method with 3 retries on recoverable exceptions 
       method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(3, false));
       try {
           Integer statusCode = m_httpClient.executeMethod(method);
           responseBody = method.getResponseBodyAsString ();
           boolean invAuthResp = false;
           String errorCode = null;
           String errorDesc = null;
           try {
        	   JSONObject resp = new JSONObject(responseBody);
	           if (!resp.isNull("error")) {
	        	   errorCode = resp.getString("error");
	                 if (!resp.isNull("error_description")) {
	                	 errorDesc = resp.getString("error_description");
	                 } else errorDesc = errorCode;
	                 invAuthResp = true;
	           }
	           else {
		           if (statusCode == HttpStatus.SC_BAD_REQUEST) {
		        	   errorCode = statusCode.toString();
		               errorDesc = "HTTP status code";
		               invAuthResp = true;
		           }
	           }
           }
           catch (JSONException je) {
               logger.info( "OAuth IDP: accessToken response is not in JSON format" );        	   
        	   errorCode = getRespValue(responseBody, "error");
               errorDesc = getRespValue(responseBody, "error_description");
               if (errorCode != null) {
                   if (errorDesc == null) errorDesc = errorCode;
            	   invAuthResp = true;
               }
	           else {
		           if (statusCode == HttpStatus.SC_BAD_REQUEST) {
		        	   errorCode = statusCode.toString();
		               errorDesc = "HTTP status code";
		               invAuthResp = true;
		           }
	           }
           }
           if (invAuthResp) {
               String errorMsg = "Invalid OAuth response: " + errorCode + errorDesc;
               logger.error("OAuth IDP: " + errorMsg);
               throw new IDPException(
                       OAuthExceptionType.OAUTH_INVALID_RESPONSE, errorCode,
                       errorDesc);
           }
       } finally {
           method.releaseConnection ();
       }
       return responseBody;
   }
   public String getExpiresIn(String authResponse) throws IDPException {
       try {
	    	   JSONObject resp = new JSONObject(authResponse);
	    	   return resp.getString("expires");
       } catch (JSONException je) {
    	   String errorMsg = "Invalid token response";
           logger.error( "OAuth IDP: " + je.getMessage());        	   
           throw new IDPException(OAuthExceptionType.OAUTH_INVALID_ACC_TOKEN_RESP, errorMsg);
       }
   }
   public String getRespValue(String authResponse, String respKey) throws IDPException  {
	   String respValue = null;
	   String[] pairs = authResponse.split("&");
	   for (String pair : pairs) {
		   String[] kv = pair.split("=", 2);
		   if (kv.length != 2) {
			   String errorMsg = "Invalid token response";
			   logger.error( "OAuth IDP: " + errorMsg + ": missing key value pairs");        	   
			   throw new IDPException(OAuthExceptionType.OAUTH_INVALID_ACC_TOKEN_RESP, errorMsg);
		   }
		   if (kv[0].equals(respKey)) {
			   respValue = kv[1];
		   }
	   }
	   return respValue;
   }
  /**
	 * The method parses the parameters of the HttpServletRequest and
	 * constructs the return URL used for the original request. This
	 * includes server host name, the servlet path, and all parameters
	 * except those whose name contains "code".
	 */
@Override
public String extractIDPCodeFromReq(HttpServletRequest req, boolean isAccDomainName, boolean isRemoveParams, String regSiteURL) throws Exception {
	StringBuffer url = URLHelper.getRequestURL(req);
	if (isAccDomainName) {
		URL temp_url = null;
		temp_url = new URL(url.toString());
		String currDomain = temp_url.getHost();
		//if the current domain is not the registration site URL,
		// then replace current domain in the requestURI with registration site URL
		if (!currDomain.equalsIgnoreCase(regSiteURL)) {
			url = url.replace(url.indexOf(currDomain), url.indexOf(currDomain)+ currDomain.length(), regSiteURL);
		}
	}
	if (req.getQueryString() != null) {
		Enumeration params = req.getParameterNames();
		boolean first = true;
		// iterate through all the parameters, skip those whose name contains "code"
		// and append all other params to the return URL 
		while (params.hasMoreElements()) {
			String param = (String) params.nextElement();
			if (param.toLowerCase().indexOf("code") == -1) {
				if (!first) {
					url.append("&");
				} else {
					url.append("?");
					first = false;
				}
				url.append(URLEncoder.encode(param, "utf-8")).append("=");
				url.append(URLEncoder.encode(String.valueOf(req.getParameter(param)), "utf-8"));
			}
		}
	}
	return url.toString();	
}
  /**
    * Method is responsible for evaluation of IDP response received  when redirecting assistant to IDP page,
    * like error messages and the presence of the code parameter.
    * In case of success, it returns the accessToken response
    * Otherwise it throws an IDPException describing the error
    * @return String - response string with access token 
    * @param req - the request that had been sent from IDP page
    * @param regSiteURL - AF wrapper server URL
    */   
   @Override
   public String evaluateIDPAuthResponse(HttpServletRequest req, String regSiteURL) throws IDPException {
       try {
    	   String response = null;
    	   String error = req.getParameter("error");
           if (error != null && error.length() > 0) { 
        	   String errorDesc = req.getParameter("error_description");
               String errorMsg = "Invalid OAuth response: error: " + error + " error description: " + errorDesc;
               logger.error( "OAuth IDP: " + errorMsg );
               throw new IDPException(OAuthExceptionType.OAUTH_INVALID_RESPONSE, error, errorDesc);
           }
           String code = req.getParameter("code");
           if (code == null || code.length() <= 0) {
        	   String errorMsg = "MISSING code in the request";
               logger.warn( "OAuth IDP: " + errorMsg );
               throw new IDPException(OAuthExceptionType.OAUTH_NO_CODE, errorMsg);
           }
           logger.info( "IDP Handler - Code received" );
           String tokenURI = getIDPRequestTokenURI(code, req, regSiteURL);
           NameValuePair[] tokenBody = getIDPRequestTokenBody(code, req, regSiteURL);
           PostMethod method = new PostMethod(tokenURI);
           method.setRequestHeader("Content-Type","application/x-www-form-urlencoded");
           method.setRequestBody(tokenBody);
           response = getURLResponseByMETHOD(method);
           logger.info( "IDP Handler - Access Token Resp received" );
           return response;  
       } catch (HttpException he) {
    	   String errorMsg = "Invalid token request";
           logger.error( "OAuth IDP: " + he.getMessage() );
           throw new IDPException(OAuthExceptionType.OAUTH_INVALID_URL, errorMsg);
       } catch (IOException ie ) {
    	   String errorMsg = "Invalid token response";
           logger.error( "OAuth IDP: " + ie.getMessage() );
           throw new IDPException(OAuthExceptionType.OAUTH_INVALID_ACC_TOKEN_RESP, errorMsg);
       } catch (JSONException je) {
    	   String errorMsg = "Invalid token response";
           logger.error( "OAuth IDP: " + je.getMessage());        	   
           throw new IDPException(OAuthExceptionType.OAUTH_INVALID_ACC_TOKEN_RESP, errorMsg);
       } catch (IDPException idpe) {
    	   throw idpe;
       } catch (Exception e) {
    	   String errorMsg = "ERROR retrieving the access token";
           logger.error( "OAuth IDP: " + e.getMessage() );
           throw new IDPException(OAuthExceptionType.OAUTH_UNKNOWN, errorMsg);
       } 
}
   @Override
   public String getUserProfileResponse(String accessToken, String regSiteURL) throws Exception {
       String resourceURI = getIDPResourceURI(accessToken);
       return resourceURI == null ? null : getURLResponseByMETHOD(new GetMethod(resourceURI));
   }

   /** The profile (names, email, group type, source provider) in a resource response. */
   @Override
   public IDPUserProfile parseUserProfile(String userProfileResponse) throws Exception {
       IDPUserProfile p = new IDPUserProfile();
		    	   logger.info( "IDP Handler - userProfileResponse: " + userProfileResponse );        	   
		    	   JSONObject resp = new JSONObject(userProfileResponse);
		    	   if (!resp.isNull("first_name")) {
		    		   p.setFirstName(resp.getString("first_name"));
		    		   if (!resp.isNull("last_name")) {
			    		   p.setLastName(resp.getString("last_name"));
		    		   }
		    		   else p.setLastName(resp.getString("first_name"));
		    	   } 
		    	   else if (!resp.isNull("name")) {
		    		   String[] kv = resp.getString("name").trim().split("\\s+", 2);
		    		   if (kv.length >= 2) {
		    			   p.setFirstName(kv[0]);
		    			   p.setLastName(kv[1]);
		    		   }
		    		   else {
			    		   p.setFirstName(resp.getString("name"));			    		   
			    		   p.setLastName(resp.getString("name"));			    		   
		    		   }
		    	   } 
		    	   else if (!resp.isNull("displayName")){
		    		   String[] kv = resp.getString("displayName").trim().split("\\s+", 2);
		    		   if (kv.length >= 2) {
		    			   p.setFirstName(kv[0]);
		    			   p.setLastName(kv[1]);
		    		   }
		    		   else {
			    		   p.setFirstName(resp.getString("displayName"));			    		   
			    		   p.setLastName(resp.getString("displayName"));			    		   
		    		   }
		    	   } 
		    	   else {
		    		   String errorMsg = "Invalid resource response";
		    		   logger.error( "OAuth IDP: " + errorMsg+ " no name parameter in user_profile");        	   
		    		   throw new IDPException(OAuthExceptionType.OAUTH_INVALID_RESOURCE_RESP, errorMsg);
		    	   }
		    	   p.setEmail(resp.getString("email"));
		    	   if (!resp.isNull("group_type")) {
		    		   p.setGroupType(resp.getString("group_type"));
		    	   }
		    	   else p.setGroupType(Principal.TYPE_USER);
		    	   if (!resp.isNull("userId")) {
		    		   String[] kv = resp.getString("userId").split("@");
		    		   if (kv.length >= 2) {
		    			   p.setIDPSource(kv[1]);
		    		   }
		    		   
		    	   } 
       return p;
   }

   /** 
    * Method builds user profile and returns it
    * @return IDPUserProfile - profile with first name, last name, email, group type, etc.; an IDPException is thrown on error
    * @param accessTokenResponse -  response string returned by evaluateIDPAuthResponse
    */
   @Override
   public IDPUserProfile getUserProfile(String accessTokenResponse) throws Exception {
       try {
    	   String userProfileResponse = null;
    	   IDPUserProfile p = new IDPUserProfile();
    	   if( !m_is_userprofile_in_acctoken_resp ) {
		       String accessToken = null;
		       String expiresIn = null;
		       try {
			       logger.info( "IDP Handler - accessTokenResponse received" );        	   
			    	   JSONObject resp = new JSONObject(accessTokenResponse);
			    	   accessToken = resp.getString("access_token");
		    	   if (resp.has("expires_in")) expiresIn = String.valueOf(resp.get("expires_in")); 
		       } catch (Exception ex) {
		           logger.info( "OAuth IDP: accessToken response is not in JSON format" );        	   
		    	   accessToken = getRespValue(accessTokenResponse, "access_token");
		    	   expiresIn = getRespValue(accessTokenResponse, "expires");
		       }
               if (accessToken == null) {
            	   String errorMsg = "Invalid token response";
                   logger.error( "OAuth IDP: " + errorMsg+ ": no access_token in the response");        	   
                   throw new IDPException(OAuthExceptionType.OAUTH_INVALID_ACC_TOKEN_RESP, errorMsg);
               }
               if (expiresIn != null) p.setExpiresIn(Integer.parseInt(expiresIn.trim()));
			   logger.info( "IDP Handler - accessToken extracted" );
		       String resourceURI = getIDPResourceURI(accessToken);
		       if (resourceURI != null) {
		    	   GetMethod method = new GetMethod(resourceURI);
		    	   userProfileResponse = getURLResponseByMETHOD(method);
		       }
	       }
	       else userProfileResponse = accessTokenResponse;
    	   try {
    		   if (userProfileResponse != null) {
    			   IDPUserProfile parsed = parseUserProfile(userProfileResponse);
    			   parsed.setExpiresIn(p.getExpiresIn());
    			   p = parsed;
 		   }
 	       return p;
	       } catch(Throwable ex) {
	    	   String errorMsg = "Invalid resource response";
	           logger.error("OAuth IDP: " + ex.getMessage());
	           throw new IDPException(OAuthExceptionType.OAUTH_INVALID_RESOURCE_RESP, errorMsg);
	       }
       } catch (HttpException he) {
    	   String errorMsg = "Invalid resource request";
           logger.error( "OAuth IDP: " + he.getMessage() );
           throw new IDPException(OAuthExceptionType.OAUTH_INVALID_URL, errorMsg);
       } catch (IOException ie ) {
    	   String errorMsg = "Invalid resource response";
           logger.error( "OAuth IDP: " + ie.getMessage() );
           throw new IDPException(OAuthExceptionType.OAUTH_INVALID_RESOURCE_RESP, errorMsg);
       } catch (JSONException je) {
    	   String errorMsg = "Invalid resource response";
           logger.error("OAuth IDP: " + je.getMessage());
           throw new IDPException(OAuthExceptionType.OAUTH_INVALID_RESOURCE_RESP, errorMsg);
       } catch (IDPException idpe) {
    	   throw idpe;
       } catch (Exception ex) {
    	   String errorMsg = "ERROR retrieving the resource";
           logger.error( "OAuth IDP: " + ex.getMessage());
           throw new IDPException( OAuthExceptionType.OAUTH_UNKNOWN, errorMsg);
       }
   }
}
