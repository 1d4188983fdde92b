/*
 * Declares the contract an identity provider implementation must fulfil: building its
 * authorization URL, checking the provider's response, fetching a user profile by access token,
 * reading the auth code from a request, and reporting its domain and error page.
 */
package com.adobe.connect.idp;

import javax.servlet.http.HttpServletRequest;

public interface IDP {

	public static final String IMS_IDP_MACRO="$idp";


	public enum HTTP_REQUEST_TYPE {
		POST,
		GET
	};

	public String getIDPAuthURL(HttpServletRequest request,String AdobeConnectDomain, String nonce) throws Exception;

	public String evaluateIDPAuthResponse(HttpServletRequest request, String responseData) throws IDPException;

	public IDPUserProfile getUserProfile(String accessToken) throws Exception;

	public String extractIDPCodeFromReq(HttpServletRequest request, boolean includeState, boolean isHtmlForm, String targetParamRequest) throws Exception;

	public String getIDPDomain()  throws Exception;

	public String getIDPErrorLandingPage() throws Exception;

	public boolean isEndIDPProvider() throws Exception;

	/**
	 * idp-field-update rejects any idp type value not equal to this string.
	 */
	public static final String SupportedTypes="oauth";


}
