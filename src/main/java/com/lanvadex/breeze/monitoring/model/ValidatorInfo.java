package com.lanvadex.breeze.monitoring.model;

/**
 * Description of a validator, returned by IComponentValidator.getInfo; the shipped validators
 * describe none and return null.
 */
public class ValidatorInfo {
}
