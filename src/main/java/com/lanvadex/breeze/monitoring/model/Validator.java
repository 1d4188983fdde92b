package com.lanvadex.breeze.monitoring.model;

/**
 * A component type (e.g. "MAIL") and the IComponentValidator class that checks it, as held by
 * MonitorKeeper.
 */
public class Validator {
    public String name;
    public String className;

    public Validator(String name, String className) {
        this.name = name;
        this.className = className;
    }
}
