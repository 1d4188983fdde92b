/*
 * Declares the management interface for configuration, notification, host and account data. Under
 * the JMX standard MBean rules the argument-less getters are read-only attributes and every other
 * method is an operation, and most inputs and results are plain strings.
 */
package com.lanvadex.breeze.monitoring.mbean;

public interface ConfigMonitorMBean {
	public String getClusterConfigurations() throws Exception;
	public String getServerConfigurations() throws Exception;
	public void updateConfigurations(String list) throws Exception;
	public void reloadConfigurations() throws Exception;
	public String getProductNotificationMessages() throws Exception;
	public void updateProductNotificationMessage(String server, String productID, String login, String message) throws Exception;
	public void registerFMSSHost(String customerId, String hosts) throws Exception;
	public void deregisterFMSSHost(String customerId) throws Exception;
	public String getFMSSHostList() throws Exception;
	public String getServers() throws Exception;
	/**
	 * The only method here that declares no checked exception.
	 */
	public String getAccountInfo(String accountId);
	public void updateAccountUrl(String list) throws Exception;
}
