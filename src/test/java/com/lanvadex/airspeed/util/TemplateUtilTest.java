/*
 * Checks two edge cases of TemplateUtil.formatDetails: an opening brace that never closes, and a
 * setting in ConfigProperty.propertyMap whose value refers back to itself.
 */
package com.lanvadex.airspeed.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanvadex.airspeed.main.ConfigProperty;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TemplateUtilTest
{
    @Test
    void anUnclosedBraceKeepsTheTextExpandedBeforeIt() throws Exception
    {
        Map<String, String> map = new HashMap<>(Map.of("name", "Ann"));
        // {name} closes and is replaced from the map; the later { never closes, so the text from
        // it onward is copied as written and no exception is thrown.
        assertEquals("Hi Ann, {left open", TemplateUtil.formatDetails("Hi {name}, {left open", map));
    }

    @Test
    void aSettingThatNamesItselfStopsAtTheNestingLimit()
    {
        // Each value expands to itself, once directly and once inside an escape marker, so
        // expansion must be cut off with a RuntimeException; a StackOverflowError would not
        // satisfy assertThrows. Both entries stay in the shared map afterwards.
        ConfigProperty.propertyMap.put("TST_SELF", "{TST_SELF}");
        ConfigProperty.propertyMap.put("TST_SELF_ESCAPED", "{escape:{TST_SELF_ESCAPED}}");
        assertThrows(RuntimeException.class, () -> TemplateUtil.formatDetails("{TST_SELF}", new HashMap<>()));
        assertThrows(RuntimeException.class, () -> TemplateUtil.formatDetails("{TST_SELF_ESCAPED}", new HashMap<>()));
    }
}
