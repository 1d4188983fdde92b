/*
 * Declares what an identity provider implementation must supply: an authorization URL built from a
 * request, evaluation of the provider's response, extraction of a code from a request, retrieval
 * and parsing of a user profile, and its domain and error page.
 */
package com.adobe.connect.idp;

import jakarta.servlet.http.HttpServletRequest;

public interface IDP {

    public static final String SupportedTypes = "oauth";

    public static final String IMS_IDP_MACRO = "$idp";

    public String getIDPAuthURL(HttpServletRequest req, String strAppName, String customStateParams) throws Exception;

    /**
     * Unlike the other methods, this declares only IDPException, so callers need handle no broader
     * checked exception.
     */
    public String evaluateIDPAuthResponse(HttpServletRequest req, String strAppName) throws IDPException;

    public IDPUserProfile getUserProfile(String accessToken) throws Exception;

    public String getUserProfileResponse(String strAccessToken, String strAppName) throws Exception;

    public IDPUserProfile parseUserProfile(String strResponse) throws Exception;

    public String extractIDPCodeFromReq(HttpServletRequest request, boolean bCalledFromMobile, boolean bCalledFromLanding, String strAppName) throws Exception;
    
    public String getIDPDomain() throws Exception;

    public String getIDPErrorLandingPage() throws Exception;

    public boolean isEndIDPProvider() throws Exception;

    public static enum HTTP_REQUEST_TYPE {
        POST,
        GET
    }
}
