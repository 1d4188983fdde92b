/*
 * Runs configured component validators on demand and returns their results as concatenated XML,
 * exposed as a JMX standard MBean. The first validate call loads the validator classes named in
 * MonitorKeeper's validator list into a static map keyed by upper-cased component type. Later
 * calls reuse that map.
 */
package com.lanvadex.breeze.monitoring;

import com.lanvadex.breeze.monitoring.mbean.IComponentValidator;
import com.lanvadex.breeze.monitoring.mbean.ServerComponentValidatorMBean;
import com.lanvadex.breeze.monitoring.model.ValidationResult;
import com.lanvadex.breeze.monitoring.model.Validator;
import com.lanvadex.breeze.monitoring.model.ValidatorInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.StandardMBean;

import org.apache.log4j.Logger;

public class ServerComponentValidator extends StandardMBean implements ServerComponentValidatorMBean {
    private static final Logger logger = Logger.getLogger(ServerComponentValidator.class);

	private static final long serialVersionUID = 1L;
    /**
     * Static, so every instance, including any made outside getInstance, shares the same loaded
     * validators.
     */
    private static Map<String, IComponentValidator> validators = new HashMap<String, IComponentValidator>();
    private static boolean initialized = false;
    private static ServerComponentValidator instance = null;
    
    public static ServerComponentValidator getInstance(){
    	if(instance==null){
    		instance = new ServerComponentValidator();
    	}
    	return instance;
    }
	public ServerComponentValidator() {
		super(ServerComponentValidatorMBean.class, false);
	}
	
    private void initializeValidators(){
    	synchronized (ServerComponentValidator.class) {
    	// Runs once. initialized is set even when the list is empty or some entries fail, so
    	// validators set on MonitorKeeper after the first validate call are never loaded.
    	if(!initialized){
    		List<Validator> vtors = MonitorKeeper.getInstance().getValidators();
    		if(vtors.size()>0){
    			for(Validator v : vtors) {
    				try {
    					if(v.className!=null && v.className.length() > 0) {    					
    						Class cls = Class.forName(v.className);
    						// The class needs a public no-argument constructor, and a duplicate
    						// name replaces the earlier validator.
    						IComponentValidator validator =(IComponentValidator) cls.newInstance();
							validators.put(v.name.toUpperCase(), validator);
						} else {
							logger.error("Invalid validator entry  " + v.name + " with class " + v.className);
						}
    				} catch(Exception e) {
    					// A failing entry is logged and skipped, and the remaining entries still
    					// load.
    					logger.error("Cannot instantiate validator " + v.className + " for component type " + v.name + ": " + e.getMessage());
    				}
    			}
    		}
    		initialized = true;
    	}
    	}
    }
	/**
	 * Validates the configuration of the given component types.
	 * @param comptypes component types, matched case-insensitively against the registered validators
	 * @return the XML of all validation results, concatenated.
	 * Validation result is NOT cached.
	 */
	public String validate(List<String> comptypes) {
		initializeValidators();
		StringBuilder builder = new StringBuilder();
		for(int i=0; i < comptypes.size(); i++) {
			// Types with no registered validator produce no output, and a list such as ["db",
			// "DB"] runs the same validator twice.
			IComponentValidator validator = validators.get(comptypes.get(i).toUpperCase());
			if(validator != null) {
				List<ValidationResult> result = validator.validate();
				if(result!=null) {
					for(int j=0; j < result.size(); j++) {
						// Results are appended with no separator or enclosing element.
						builder.append(result.get(j).toXML());
					}
				}
			}
		}
    	return builder.toString();
	}

	/**
	 * Not implemented; always returns null.
	 */
	public List<ValidatorInfo> getValidatorsList() {
		List<ValidatorInfo> ilist = null;
		return ilist;
	}
}
