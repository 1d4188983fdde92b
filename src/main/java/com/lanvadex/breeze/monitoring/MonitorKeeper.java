/*
 * Holds, as an eagerly created singleton, the registry of monitor beans keyed by a short name
 * taken from their MBean interface, plus the validator definitions that ServerComponentValidator
 * reads. Both collections are plain, with no locking.
 */
package com.lanvadex.breeze.monitoring;

import com.lanvadex.breeze.monitoring.model.Validator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class MonitorKeeper {
    private static final Logger logger = Logger.getLogger(MonitorKeeper.class);
    private static MonitorKeeper keeper = new MonitorKeeper();
    private Map<String, ConnectMonitor> beans = new HashMap<String, ConnectMonitor>();
    private List<Validator> validators = new ArrayList<Validator>();
    private MonitorKeeper() {
    }

    public static MonitorKeeper getInstance() {
        return keeper;
    }

    public void add(ConnectMonitor bean) {
        // Adding a second bean whose interface yields the same name replaces the first.
        beans.put(getName(bean), bean);
    }

    public void remove(ConnectMonitor bean) {
        beans.remove(getName(bean));
    }

    public ConnectMonitor get(String key) {
        return beans.get(key);
    }

    public Collection<ConnectMonitor> getBeans() {
        // Returns the map's live values view, so later add or remove calls show through it.
        return beans.values();
    }

    public void setValidators(List<Validator> vtors) {
        // Stores the caller's list itself, not a copy.
        validators = vtors;
    }

    public List<Validator> getValidators() {return validators;}

/* ---------------------------- PRIVATE API ------------------------------------------ */
    private String getName(ConnectMonitor bean) {
        String name = null;
        Class clazz = bean.getClass();
        // Only interfaces declared directly on the bean's own class are examined, not those of its
        // superclasses.
        Class [] intfaces = clazz.getInterfaces();
        String SUFFIX = "MonitorMBean";
        for(Class c : intfaces) {
            if (c.getSimpleName().endsWith(SUFFIX)) {
                // Takes the text before the suffix and lowercases it: JvmMonitorMBean gives "jvm"
                // and Pdf2SwfMonitorMBean gives "pdf2swf". If several interfaces match, the last
                // one wins; if none matches, the name stays null.
                name = c.getSimpleName().substring(0, c.getSimpleName().indexOf(SUFFIX)).toLowerCase();

            }
        }
        return name;
    }
}
