package com.lanvadex.breeze.monitoring.mbean;

import com.lanvadex.breeze.monitoring.model.ValidationResult;
import com.lanvadex.breeze.monitoring.model.ValidatorInfo;

import java.util.List;

/**
 * Checks one server component (mail, CQ, ...); named in MonitorKeeper's validator list and
 * created by ServerComponentValidator through its no-argument constructor.
 */
public interface IComponentValidator {
	public ValidatorInfo getInfo();
	public List<ValidationResult> validate();
}
