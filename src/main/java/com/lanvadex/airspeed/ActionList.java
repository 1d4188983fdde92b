package com.lanvadex.airspeed;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The actions of one API call in order. m_access is the OR of the access bits of every action;
 * m_mode is 0 (stop at the first failure), 1 "multiple" or 3 "multiple-complete" (run every
 * action); m_varMap holds the values named by return-var for later from-var parameters.
 */
public class ActionList {
    public long m_access;
    public final String m_accessKey;
    public final int m_mode;
    public final Map<String, String> m_varMap;
    public final List<String> m_names = new ArrayList<>();
    public final List<ActionRequest> m_requests = new ArrayList<>();
    public final List<String> m_vars = new ArrayList<>();

    public ActionList(String accessKey, int mode, Map<String, String> varMap) {
        m_accessKey = accessKey;
        m_mode = mode;
        m_varMap = varMap;
    }

    public void add(long access, String name, ActionRequest req, String varName) {
        m_access |= access;
        m_names.add(name);
        m_requests.add(req);
        m_vars.add(varName);
    }
}
