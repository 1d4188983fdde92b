/*
 * Operations of the servercomponentvalidator category, found through the MonitorMBean suffix and
 * called by name from the monitoring servlet.
 */
package com.lanvadex.breeze.monitoring.mbean;

import com.lanvadex.breeze.monitoring.model.ValidatorInfo;

import java.util.List;

public interface ServerComponentValidatorMBean {
	public String validate(List<String> comptypes);
	public List<ValidatorInfo> getValidatorsList();
}
