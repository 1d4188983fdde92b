package com.lanvadex.airspeed.servlet;

import com.adobe.connect.idp.DAL;
import com.adobe.connect.idp.IDP;
import com.adobe.connect.idp.IDPException;
import com.adobe.connect.idp.IDPFactory;
import com.adobe.connect.idp.IDPUserProfile;
import com.adobe.connect.idp.OAuthExceptionType;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.GroupMember;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.User;
import com.lanvadex.breeze.principal.PrincipalManager;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class IDPHandler extends Handler {

	private static final Logger logger = Logger.getLogger(IDPHandler.class);

	/**
	 * initialize() must run before getInstance() or service(). Before that the instance is null
	 * and the dispatch context used by service() is unset.
	 */
	private static IDPHandler m_idpHandlerInst = null;
	private static Context m_idpCtx = null;

	/*
	 * Called only through initialize().
	 */
	private IDPHandler() throws Exception {

		m_idpCtx = new Context("IDP Handler");

	}

	/**
	 * 
	 * Wrapper method used to implement singleton behavior for this class
	 * 
	 */
	public static synchronized void initialize() throws Exception {

		try {
			m_idpHandlerInst = new IDPHandler();
		} catch (Exception e) {
			logger.error("ERROR Initializing IDPHandler");
			throw e;
		}
	}

	/**
	 * Throws the status carried by a response when it is a StatusException other than Duplicate.
	 * Other statuses pass silently.
	 */
	private static void checkErrorStatus(ActionResponse aresp)
			throws StatusException {
		ActionResponse.Status st;

		st = aresp.getStatus();
		if ((st instanceof StatusException)
				&& !(st instanceof StatusException.Invalid.Duplicate)) {
			throw (StatusException) st;
		}
	}

	protected static void sendZoneRedirect(long zone, Context ctx,
			HttpServletRequest req, HttpServletResponse resp) throws Exception {

	}

	@Override
	public ActionRequest parseRequest(Context ctx, HttpServletRequest req)
			throws Exception {
		// This method is mandatory, but we don't need to implement it here
		return null;
	}

	public static IDPHandler getInstance() {

		return m_idpHandlerInst;

	}

	public void service(Context ctx, HttpServlet servlet,
			HttpServletRequest req, HttpServletResponse resp, String domainName)
			throws Exception {

		// This method is mandatory, but we don't need to implement it here
	}

	/**
	 * Handles the IDP callback. It evaluates the IDP response, checks and optionally provisions
	 * the user, syncs groups, sets session fields, logs the user in and redirects. Failures are
	 * turned into a redirect to the IDP error landing page.
	 */
	public void service(Context ctx, HttpServletRequest req,
			HttpServletResponse resp) throws Exception {

		// Stays null if the factory call fails, which the finally block uses to skip the
		// landing-page redirect.
		IDP m_idp = null;
		boolean idpErrorRedirect = false;
		String appendParams = null;

		try {
			Id accountId = ctx.getAccount();
			String domainName = ctx.getAccountDomain(accountId);
			logger.info("IDP Handler - Get the IDP object ");
			m_idp = IDPFactory.getIDP(ctx);
			String response = null;
			try {
				logger.info("IDP Handler - Process the request");
				response = m_idp.evaluateIDPAuthResponse(req, domainName);
					logger.info("IDP Handler - getUserProfile");
					IDPUserProfile userProfile = m_idp.getUserProfile(response);
					if (userProfile != null) {
						if (!m_idp.isEndIDPProvider()) {
							// If it's not well known end user idp, then check
							// whether this user has the permission or not
							String idpEndProviderName = null;
							try {
								// Check whether this user has already been associated with 
								// a well known end IDP provider
								idpEndProviderName = DAL.getIdpEndProviderNameFromAclField(ctx);
								// A non-end IDP only passes if the account already records an end
								// provider whose name matches the profile's IDP source, ignoring
								// case. Any mismatch or a missing record becomes
								// OAUTH_INVALID_USER.
								if (userProfile.getIDPSource() != null
										&& idpEndProviderName.equalsIgnoreCase(userProfile.getIDPSource())) {
								} else {
									// either it's not well known end user user idp or the logging users is not already associated with this IDP provider
									throw new StatusException.NoData();
								}
							} catch (StatusException.NoData e) {
								// Permission error, leads to the error landing page
								String errorMsg = "User " + userProfile.getEmail()
										+ " does not have permissions for this AdobeConnect account";
								logger.error("OAuth IDP: " + errorMsg);
								throw new IDPException(
										OAuthExceptionType.OAUTH_INVALID_USER,
										errorMsg);

							}
						}
						

					//params needs to create for each user login
					Map<String, String[]> params = new HashMap<String, String[]>();
					params.put("set-account-id",
							new String[] { String.valueOf(ctx.getAccount()
									.getDatabaseId()) });
					params.put(FieldName.AF_FIRST_NAME,
							new String[] { userProfile.getFirstName() });
					params.put(FieldName.AF_LAST_NAME,
							new String[] { userProfile.getLastName() });
					params.put(Principal.LOGIN,
							new String[] { userProfile.getEmail() });
					params.put(FieldName.AF_EMAIL,
							new String[] { userProfile.getEmail() });
					params.put(Principal.HAS_CHILDREN,
							new String[] { String.valueOf(false) });
					/*
					 * Get User supplied group types from IDP and add them
					 * Default LiveAdmins otherwise
					 */
					String[] userGroups = userProfile.getGroupType()
							.split(",");
					ArrayList<String> addUserGroupList = new ArrayList<String>(
							Arrays.asList(userGroups));

					// check if user is being added from event registration API
					boolean isEventReg = (req.getRequestURI())
							.equals("/system/event-registration/registration-input/save-user");

					// check if 'auto_provision' feature is disabled for this
					// account
					if (!FeatureManager
							.isDisabled(
									accountId,
									AccountFeature.FEATURE_IDP_USER_AUTO_PROVISION_DISABLED)
							&& !isEventReg) {
						logger.info("IDP Handler - fid_idp_user_auto_provision_disabled");
					} else {
						// if 'auto_provision' is disabled the principal type
						// is GUEST, otherwise (event registration) EXTERNAL_USER
						if (!FeatureManager
								.isDisabled(
										accountId,
										AccountFeature.FEATURE_IDP_USER_AUTO_PROVISION_DISABLED)) {
							params.put(Principal.TYPE,
									new String[] { Principal.TYPE_GUEST	});
						} else {
							params.put(Principal.TYPE,
									new String[] { Principal.TYPE_EXTERNAL_USER });
						}
						ActionResponse aresp = new ActionResponse();
						try {
							logger.info("IDP Handler - principal-update");
							// This dispatch goes through the handler's own context, while the
							// request itself carries the caller's context.
							m_idpCtx.dispatch("principal-update",
									new ActionRequest(params, ctx), aresp);
						} catch (StatusException e) {
							if (e instanceof StatusException.Invalid.Duplicate) {
								// Ignore this one since this error gets
								// generated whenever the user being created
								// already exists
							} else {
								throw e;
							}
						} catch (Exception e) {
							throw e;
						}
						// Errors that principal-update reports through the response rather than
						// throwing still abort the login. Duplicate is the only exception, so
						// re-provisioning an existing user is accepted.
						checkErrorStatus(aresp); // Report errors during update
					}

					// Get the dbid of the logged in user
					Id principal = null;
					String principalId = null;
					try {
						logger.info("IDP Handler - getUserByLoginNoPass");
						// The user is looked up by email in the current account. NoData means the
						// user was neither provisioned nor pre-existing, and this is reported as
						// an invalid user.
						principal = PrincipalManager.getUserByLoginNoPass(
								ctx, userProfile.getEmail(),
								ctx.getAccount()).getId(User.ID);
						principalId = String.valueOf(principal.getDatabaseId());
					} catch (StatusException.NoData nf) {
						String errorMsg = "User " + userProfile.getEmail()
								+ " does not have permissions for this AdobeConnect account";
						logger.error("OAuth IDP: " + errorMsg);
						throw new IDPException(
								OAuthExceptionType.OAUTH_INVALID_USER, errorMsg);
					}

					// check if 'auto_provision' feature is disabled for this
					// account,
					// if yes, proceed further and update groups if any changes
					// else skip the below block
					if (FeatureManager
							.isDisabled(
									accountId,
									AccountFeature.FEATURE_IDP_USER_AUTO_PROVISION_DISABLED)) {
						// Sync group memberships: remove the user from groups
						// not supplied by the IDP, then add the supplied groups
						// the user is not yet a member of

						ActionResponse groupMemUpdateResp = new ActionResponse();
						try {
							// remove existing groups
							Map<String, String[]> deleteGroupsParams = new HashMap<String, String[]>();
							deleteGroupsParams.put(
									"set-account-id",
									new String[] { String.valueOf(ctx
											.getAccount().getDatabaseId()) });
							deleteGroupsParams.put(Principal.ID,
									new String[] { principalId });
							deleteGroupsParams.put("is-member",
									new String[] { String.valueOf(false) });

							ActionResponse principalListResp = new ActionResponse();
							ActionRequest principalListReq = new ActionRequest(
									new HashMap(), ctx);

							// get existing groups of the user, current logged
							// in user
							principalListReq.set("set-account-id",
									String.valueOf(ctx.getAccount()
											.getDatabaseId()));
							principalListReq.set("principal-id", principalId);
							principalListReq.set("filter-is-member", true);
							m_idpCtx.dispatch("principal-list",
									principalListReq, principalListResp);
							Map info = principalListResp.getResultMap();
							Object[] groupList = (Object[]) info
									.get("principal-list");

							boolean isDeleteGroups = false;
							String groupIdStr = null;
							ArrayList<String> delGroupIdsList = new ArrayList<String>();
							// Existing groups are matched by their type value, not their id. Types
							// already held are dropped from addUserGroupList, so only new ones get
							// added below.
							for (int j = 0; j < groupList.length; j++) {
								Map group = (Map) groupList[j];
								groupIdStr = (String) group.get(Principal.TYPE);
								// if not in user-list, then delete it
								if (!addUserGroupList.contains(groupIdStr)) {
									delGroupIdsList.add((String) group
											.get(Principal.ID));
									isDeleteGroups = true;
								} else {
									// Since user is already a member of this
									// group, no need to add it again
									addUserGroupList.remove(groupIdStr);
								}
							}

							if (isDeleteGroups) {
								String[] deleteGroupIds = new String[delGroupIdsList
										.size()];
								delGroupIdsList.toArray(deleteGroupIds);
								deleteGroupsParams.put(GroupMember.GROUP_ID,
										deleteGroupIds);
								m_idpCtx.dispatch("group-membership-update",
										new ActionRequest(deleteGroupsParams,
												ctx), groupMemUpdateResp);
							}
						} catch (Exception e) {
							logger.warn("IDP exception - Some problem while trying to delete old groups, but ignore it and "
									+ "continue to add new groups");
						}

						// add new groups
						Map<String, String[]> addGroupsParams = new HashMap<String, String[]>();
						addGroupsParams.put(
								"set-account-id",
								new String[] { String.valueOf(ctx.getAccount()
										.getDatabaseId()) });
						addGroupsParams.put(Principal.ID,
								new String[] { principalId });
						addGroupsParams.put("is-member",
								new String[] { String.valueOf(true) });

						boolean isDefaultAdded = false;
						boolean isAddGroups = false;
						String groupId = null;
						ArrayList<String> addGroupIdsList = new ArrayList<String>();
						// An unknown group type is replaced by TYPE_LIVE_ADMINS, added at most
						// once per login however many types are unknown. Other lookup failures
						// skip that one type.
						for (int k = 0; k < addUserGroupList.size(); k++) {
							try {
								try {
									logger.info("IDP Handler - getGroupByType: "
											+ addUserGroupList.get(k));
									groupId = PrincipalManager
											.getGroupByType(ctx,
													addUserGroupList.get(k),
													ctx.getAccount())
											.getString("principal-id");
									addGroupIdsList.add(groupId);
									isAddGroups = true;
								} catch (StatusException.Invalid i) {
									// if wrong group type passed, just add the
									// default group type
									if (!isDefaultAdded) {
										logger.info("IDP Handler - getGroupByType: Default: "
												+ Principal.TYPE_LIVE_ADMINS);
										groupId = PrincipalManager
												.getGroupByType(
														ctx,
														Principal.TYPE_LIVE_ADMINS,
														ctx.getAccount())
												.getString("principal-id");
										isDefaultAdded = true;
										addGroupIdsList.add(groupId);
										isAddGroups = true;
									}
								}
							} catch (StatusException e) {
								logger.error("IDP exception - Cannot add principal "
										+ principalId
										+ " to group "
										+ groupId);
							}
						}

						// All new group ids go in one membership update, and a failure here
						// propagates to the outer handlers.
						if (isAddGroups) {
							String[] addGroupIds = new String[addGroupIdsList
									.size()];
							addGroupIdsList.toArray(addGroupIds);
							addGroupsParams.put(GroupMember.GROUP_ID,
									addGroupIds);
							m_idpCtx.dispatch("group-membership-update",
									new ActionRequest(addGroupsParams, ctx),
									groupMemUpdateResp);
						}
					}

					// Update IDP Session values
					boolean invIDPSessionTimeout = false;
					// Reset the session timeout based in idp info
					// if user does not have a IDP Session timeout set the
					// default
					ActionResponse aclUpdateResp = new ActionResponse();
					ActionRequest aclUpdateReq = new ActionRequest(
							new HashMap(), ctx);
					try {
						// Zero means the IDP gave no expiry. A nonzero value is divided by 60, so
						// 3600 is stored as sixty minutes.
						if (userProfile.getExpiresIn() != 0) {
							aclUpdateReq.set(AclField.FIELD_ID,
									FieldName.AF_WEB_SESSION_TIMEOUT_MINUTES);
							aclUpdateReq.set(AclField.VALUE,
									String.valueOf(userProfile.getExpiresIn()
											/ 60));
							aclUpdateReq.set("acl-id", principalId);
							m_idpCtx.dispatch("acl-field-update",
									aclUpdateReq, aclUpdateResp);
						} else {
							invIDPSessionTimeout = true;
						}
					} catch (StatusException.Invalid i) {
						logger.info("IDP Handler - Set IDP Session - Invalid value, cannot set this expiry value for the session, "
								+ "use default session expiry");
						invIDPSessionTimeout = true;

					} catch (Exception e) {
						invIDPSessionTimeout = true;
					} finally {
						// The fallback to the context's session timeout also runs after any
						// exception from the first update. Its own failures are ignored, so the
						// login continues either way.
						try {
							if (invIDPSessionTimeout) {
								aclUpdateReq.set(AclField.FIELD_ID,
										FieldName.AF_WEB_SESSION_TIMEOUT_MINUTES);
								aclUpdateReq.set(
										AclField.VALUE,
										String.valueOf(ctx.getSessionTimeout()
												/ 60));
								aclUpdateReq.set("acl-id", principalId);
								m_idpCtx.dispatch("acl-field-update",
										aclUpdateReq, aclUpdateResp);
							}
						} catch (Exception e1) {
							// Do nothing
						}
					}

					// Set the field that user is a IDP user
					try {
						ActionResponse aclUpdateResp2 = new ActionResponse();
						ActionRequest aclUpdateReq2 = new ActionRequest(
								new HashMap(), ctx);

						aclUpdateReq2.set(AclField.FIELD_ID,
								FieldName.AF_IDP_AUTHENTICATED_USER);
						aclUpdateReq2.set(AclField.VALUE, "true");
						aclUpdateReq2.set("acl-id", principalId);

						m_idpCtx.dispatch("acl-field-update", aclUpdateReq2,
								aclUpdateResp2);

					} catch (Exception e) {
						logger.error("IDP Handler - System may not recognize this user as a IDP authenticated user user id:"
								+ principalId);
					}

					// Create login session
					logger.info("IDP Handler - loginUser - Create Session");
					// The session is created before the redirect, so the redirected request
					// arrives already logged in.
					PrincipalManager.loginUser(ctx, principal);

					// Build the redirect URL from the request
					String reqURL = m_idp.extractIDPCodeFromReq(req, false,
							false, domainName);

					// redirect to requested page
					logger.info("IDP Handler - Valid Web Session - Redirecting to: "
							+ reqURL);
					BaseServlet.sendRedirect(resp, reqURL);
				}

			} catch (IDPException idpe) {
				// No code, user is not logged in, redirect to IDP auth request
				if (idpe.getType().getTypeCode()
						.equals(OAuthExceptionType.OAUTH_NO_CODE.getTypeCode())) {
					logger.info("IDP Handler - Get IDP Auth URL and redirect");

					String idpEndProviderName = null;
					// The end provider is optional here and a missing record leaves it null. A
					// null auth URL sends no redirect at all.
					try {
						// Check whether this user has already been associated with
						// a well known end IDP provider
						idpEndProviderName = DAL
								.getIdpEndProviderNameFromAclField(ctx);
					} catch (StatusException.NoData e) {
						// No end provider associated yet
					}

					String url = m_idp.getIDPAuthURL(req, domainName,
							idpEndProviderName);
					logger.info("IDP Handler - Redirecting to: " + url);
					if (url != null) {
						BaseServlet.sendRedirect(resp, url);
					}
				} else {
					throw idpe;
				}

			}

		} catch (IDPException e) {
			logger.error("IDP exception - " + e.getIDPErrorCode());
			idpErrorRedirect = true;
			appendParams = "error=" + e.getIDPErrorCode() + "&"
					+ "error_description" + "="
					+ URLEncoder.encode(String.valueOf(e.getIDPErrorMessage()), "UTF-8");

		} catch (StatusException.NoAccess.TOSException tos) {
			// Rethrown to the caller
			logger.error("IDP exception - " + tos.getMessage());
			idpErrorRedirect = false;
			throw tos;

		} catch (Exception e) {
			logger.error("IDP exception - " + e.getMessage());
			idpErrorRedirect = true;
			appendParams = "error=unknown";
		} finally {

			// Errors from the IDP, and any other non-TOS failure, end here. The query text is
			// appended exactly as built, with no separator added. The landing page value must
			// therefore already be ready to take parameters, for example "...?" giving
			// "...?error=unknown".
			if (idpErrorRedirect) {
				if (m_idp != null) {
					if (m_idp.getIDPErrorLandingPage() != null) {
						StringBuffer url = new StringBuffer(
								m_idp.getIDPErrorLandingPage());
						if (url != null) {
							BaseServlet.sendRedirect(resp,
									url.append(appendParams).toString());
						}
					} else {
						logger.error("IDP exception - IDP Error Landing Page not configured showing the AdobeConnect Login Page");
					}
				} else {
					logger.error("IDP exception - Problem initializing/retrieving the IDP information");
				}
			}
		}

	}

	@Override
	public void parseResponse(Context ctx, ActionRequest req,
			ActionResponse aresp, HttpServletRequest rreq,
			HttpServletResponse resp) throws Exception {
		// This method is mandatory, but we don't need to implement it here

	}

	@Override
	public ActionResponse execute(Context ctx, ActionRequest req)
			throws Exception {
		// This method is mandatory, but we don't need to implement it here
		return null;
	}

}
