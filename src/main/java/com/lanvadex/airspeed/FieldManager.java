/*
 * Looks up a field's name by id from a cache filled from the data layer; on a miss the whole field
 * list is reloaded before answering.
 */
package com.lanvadex.airspeed;

import com.adobe.connect.dal.AccountDAL;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The XML names of named fields by field id, read from pps_field_names and read again on a miss. */
public class FieldManager {
    private static final Map<Long, String> s_names = new ConcurrentHashMap<>();

    public static String getName(long fieldId) throws Exception {
        String name = s_names.get(fieldId);
        if (name == null) {
            Context ctx = new Context("FieldManager");
            try {
                for (Iterator<Row> i = AccountDAL.getFields(ctx).iterator(); i.hasNext();) {
                    Row r = i.next();
                    // A reload overwrites existing entries and never removes any.
                    s_names.put(r.getLong("field-name"), r.getString("value"));
                }
            } finally {
                ctx.close();
            }
            // An id still absent returns its digits, e.g. 42 gives "42", and stays uncached, so
            // each later lookup reloads again.
            name = s_names.getOrDefault(fieldId, String.valueOf(fieldId));
        }
        return name;
    }
}
