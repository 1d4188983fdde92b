package com.lanvadex.breeze.monitoring.validator;

import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.monitoring.mbean.IComponentValidator;
import com.lanvadex.breeze.monitoring.model.ValidationResult;
import com.lanvadex.breeze.monitoring.model.ValidatorInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;

/**
 * This class will check the responsiveness of CQ Server
 * 
 */
public class CQValidator implements IComponentValidator {
	private static final Logger logger = Logger.getLogger(CQValidator.class);

	private final String SELF_HEALTH_CHECK_ACTION = "self-health-check";
	private final String SELF_HEALTH_CHECK_URL = "/content/connect/connect-public-action";

	private final String CQ_AUTHOR_URL = ConfigProperty.cqAuthorServerURL + SELF_HEALTH_CHECK_URL;
	private final String CQ_PUBLISH_URL = ConfigProperty.cqPublishServerURL + SELF_HEALTH_CHECK_URL;

	public CQValidator() {
	}

	public ValidatorInfo getInfo() {
		ValidatorInfo result = null;
		return result;
	}

	/**
	 * sends a get request to the passed url and returns the HTTP response code
	 * 
	 * @param serverUrl
	 * @return
	 * @throws HttpException
	 * @throws IOException
	 */
	private int getServerResponse(String serverUrl) throws HttpException, IOException {
		HttpClient httpClient = new HttpClient();
		// the same limits as the monitoring servlet's own health check, so a silent server fails the check
		httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(3000);
		httpClient.getHttpConnectionManager().getParams().setSoTimeout(2000);
		GetMethod request = new GetMethod(serverUrl);
		request.setQueryString(new NameValuePair[] { new NameValuePair("action", SELF_HEALTH_CHECK_ACTION) });
		try {
			httpClient.executeMethod(request);
		} finally {
			releaseHTTPConnection(httpClient, request);
		}
		return request.getStatusCode();
	}

	/**
	 * Closes the client's connection and releases the request's connection
	 * 
	 * @param httpClient
	 * @param request
	 */
	private void releaseHTTPConnection(HttpClient httpClient, GetMethod request) {
		if (httpClient != null) {
			try {
				httpClient.getHttpConnectionManager().getConnection(httpClient.getHostConfiguration()).close();
			} catch (Exception e) {
				logger.error("Error while closing the HttpConnection for " + e.getMessage());
			}
		}
		if (request != null) {
			try {
				request.releaseConnection();
			} catch (Exception e) {
				logger.error("Error while releasing the HttpConnection for " + e.getMessage());
			}
		}
	}

	/**
	 * Checks the HTTP response code from the URL from which status is to be
	 * retrieved
	 * 
	 * @param configInfo
	 * @param componenetId
	 * @param url
	 * @return
	 */
	private ValidationResult validateCQ(String configInfo, String componenetId, String url) {
		ValidationResult cqValidationResult = new ValidationResult();
		long start = System.currentTimeMillis();
		cqValidationResult.setStatus("OK");
		cqValidationResult.setComponentType("CQValidator");
		cqValidationResult.setConfigInfo(configInfo);
		cqValidationResult.setComponentId(componenetId);
		String reason = null;
		try {
			int authorStatusCode = getServerResponse(url);
			if (authorStatusCode != 200) {
				cqValidationResult.setStatus("FAILED");
				cqValidationResult.setReason("status code from url = " + authorStatusCode);
			}
		} catch (Exception e) {
			logger.error("Exception in connecting with url " + e);
			reason = e.getMessage();
			if (reason != null && reason.length() > 255)
				reason = reason.substring(0, 250);
			cqValidationResult.setReason("problem in connecting with url \n" + reason);
			cqValidationResult.setStatus("FAILED");
		}
		long end = System.currentTimeMillis();
		cqValidationResult.setLatency(end - start);
		return cqValidationResult;
	}

	/**
	 * invokes the validateCQ method for author and publish server's self health
	 * check servlet and returns the validation result object
	 */
	public List<ValidationResult> validate() {
		List<ValidationResult> ret = new ArrayList<ValidationResult>();
		String localhostname = "";
		String ipAddress = "";

		try {
			InetAddress addr = InetAddress.getLocalHost();
			ipAddress = addr.getHostAddress();
			localhostname = addr.getHostName();
		} catch (Exception e) {
			logger.debug("exception while resolving the ip adress of localhost");
		}

		String authorConfig = "CQ_AUTHOR_URL = " + CQ_AUTHOR_URL;
		String publisherConfig = "CQ_PUBLISH_URL = " + CQ_PUBLISH_URL;
		ValidationResult authorValidationResult = validateCQ(authorConfig, "cqAuthor" + ipAddress, CQ_AUTHOR_URL);
		ValidationResult publisherValidationResult = validateCQ(publisherConfig, "cqPublisher" + ipAddress, CQ_PUBLISH_URL);
		ret.add(authorValidationResult);
		ret.add(publisherValidationResult);

		return ret;
	}
}
