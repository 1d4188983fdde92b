/*
 * Holds one action read for batch processing, together with its detail fields keyed by field id
 * and the language chosen for the action's target.
 */
package com.lanvadex.breeze.batch;

import com.lanvadex.breeze.model.Action;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class BatchAction {
    public Action m_action;
    public Map<String, String> m_details;
    public String m_lang;

    public BatchAction(Action action, String lang) {
        m_action = action;
        m_details = new HashMap<String, String>();
        m_lang = lang;
    }
    public Action getAction() {
        return m_action;
    }

    private static final Logger logger = Logger.getLogger(BatchAction.class);
}
