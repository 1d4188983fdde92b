/*
 * Defines a preferences record keyed by acl-id, with a language id and a time zone id, and keeps
 * the language table that maps locale codes to numeric LANG ids. A static block fills ids 1 to
 * 151. The no-arg constructor calls checkLanguages, which extends the table from configured locale
 * names. getLangId looks codes up in the same shared static table.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.LocalizationPrefs;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

import org.apache.log4j.Logger;

public class Preferences extends Info {
    /** ********************logging*************************************/
    @SuppressWarnings("unused")
    private static final Logger logger = Logger.getLogger(Preferences.class);
    /** ********************schema*************************************/

    private static final Fields fields = new Fields ("PPS_ACL_PREFERENCES");

    public static final String ID  = fields.primaryKey ("acl-id");
    /**
     * An id field whose values are the numbers registered on ENUM_LANG.
     */
    public static final String LANG = fields.addId ("lang");
    /**
     * Unlike LANG, this field gets no enum in this class.
     */
    public static final String TIME_ZONE_ID = fields.addId ("time-zone-id");

    @Override
    protected Fields getFields() { return fields; }

    /**
     * Static initialisers run in textual order. The block that fills ENUM_LANG must stay after
     * this declaration, or ENUM_LANG would not yet be assigned when it runs.
     */
    public static final Enum  ENUM_LANG = fields.addEnum (LANG);

    static {
        // The built-in ids run 1 to 151 with one code each. The value returned by add is not kept.
        ENUM_LANG.add (1, "en");
        ENUM_LANG.add(2, "fr");
        ENUM_LANG.add(3, "de");
        ENUM_LANG.add(4, "ja");
        ENUM_LANG.add(5, "ko");
        ENUM_LANG.add(6, "en-au");
        ENUM_LANG.add(7, "en-gb");
        ENUM_LANG.add(8, "en-us");
        ENUM_LANG.add(9, "en-us-tty");
        ENUM_LANG.add(10, "fr-ca");
        ENUM_LANG.add(11, "zh");
        ENUM_LANG.add(12, "zh-cn");
        ENUM_LANG.add(13, "zh-tw");
        ENUM_LANG.add(14, "es");
        ENUM_LANG.add(15, "es-co");
        ENUM_LANG.add(16, "it");
        ENUM_LANG.add(17, "pt");
        ENUM_LANG.add(18, "pt-br");
        ENUM_LANG.add(19, "nl");
        ENUM_LANG.add(20, "sv");
        ENUM_LANG.add(21, "ru");
        ENUM_LANG.add(22, "da");
        ENUM_LANG.add(23, "ar");
        ENUM_LANG.add(24, "be");
        ENUM_LANG.add(25, "bg");
        ENUM_LANG.add(26, "ca");
        ENUM_LANG.add(27, "cs");
        ENUM_LANG.add(28, "el");
        ENUM_LANG.add(29, "et");
        ENUM_LANG.add(30, "fi");
        ENUM_LANG.add(31, "ga");
        ENUM_LANG.add(32, "hr");
        ENUM_LANG.add(33, "hu");
        ENUM_LANG.add(34, "in");
        ENUM_LANG.add(35, "is");
        ENUM_LANG.add(36, "iw");
        ENUM_LANG.add(37, "lt");
        ENUM_LANG.add(38, "lv");
        ENUM_LANG.add(39, "mk");
        ENUM_LANG.add(40, "ms");
        ENUM_LANG.add(41, "mt");
        ENUM_LANG.add(42, "no");
        ENUM_LANG.add(43, "pl");
        ENUM_LANG.add(44, "ro");
        ENUM_LANG.add(45, "sk");
        ENUM_LANG.add(46, "sl");
        ENUM_LANG.add(47, "sq");
        ENUM_LANG.add(48, "sr");
        ENUM_LANG.add(49, "th");
        ENUM_LANG.add(50, "tr");
        ENUM_LANG.add(51, "uk");
        ENUM_LANG.add(52, "vi");
        ENUM_LANG.add(53, "ar-ae");
        ENUM_LANG.add(54, "ar-bh");
        ENUM_LANG.add(55, "ar-dz");
        ENUM_LANG.add(56, "ar-eg");
        ENUM_LANG.add(57, "ar-iq");
        ENUM_LANG.add(58, "ar-jo");
        ENUM_LANG.add(59, "ar-kw");
        ENUM_LANG.add(60, "ar-lb");
        ENUM_LANG.add(61, "ar-ly");
        ENUM_LANG.add(62, "ar-ma");
        ENUM_LANG.add(63, "ar-om");
        ENUM_LANG.add(64, "ar-qa");
        ENUM_LANG.add(65, "ar-sa");
        ENUM_LANG.add(66, "ar-sd");
        ENUM_LANG.add(67, "ar-sy");
        ENUM_LANG.add(68, "ar-tn");
        ENUM_LANG.add(69, "ar-ye");
        ENUM_LANG.add(70, "be-by");
        ENUM_LANG.add(71, "bg-bg");
        ENUM_LANG.add(72, "ca-es");
        ENUM_LANG.add(73, "cs-cz");
        ENUM_LANG.add(74, "da-dk");
        ENUM_LANG.add(75, "de-at");
        ENUM_LANG.add(76, "de-ch");
        ENUM_LANG.add(77, "de-de");
        ENUM_LANG.add(78, "de-lu");
        ENUM_LANG.add(79, "el-cy");
        ENUM_LANG.add(80, "el-gr");
        ENUM_LANG.add(81, "en-ca");
        ENUM_LANG.add(82, "en-ie");
        ENUM_LANG.add(83, "en-in");
        ENUM_LANG.add(84, "en-mt");
        ENUM_LANG.add(85, "en-nz");
        ENUM_LANG.add(86, "en-ph");
        ENUM_LANG.add(87, "en-sg");
        ENUM_LANG.add(88, "en-za");
        ENUM_LANG.add(89, "es-ar");
        ENUM_LANG.add(90, "es-bo");
        ENUM_LANG.add(91, "es-cl");
        ENUM_LANG.add(92, "es-cr");
        ENUM_LANG.add(93, "es-do");
        ENUM_LANG.add(94, "es-ec");
        ENUM_LANG.add(95, "es-es");
        ENUM_LANG.add(96, "es-gt");
        ENUM_LANG.add(97, "es-hn");
        ENUM_LANG.add(98, "es-mx");
        ENUM_LANG.add(99, "es-ni");
        ENUM_LANG.add(100, "es-pa");
        ENUM_LANG.add(101, "es-pe");
        ENUM_LANG.add(102, "es-pr");
        ENUM_LANG.add(103, "es-py");
        ENUM_LANG.add(104, "es-sv");
        ENUM_LANG.add(105, "es-us");
        ENUM_LANG.add(106, "es-uy");
        ENUM_LANG.add(107, "es-ve");
        ENUM_LANG.add(108, "et-ee");
        ENUM_LANG.add(109, "fi-fi");
        ENUM_LANG.add(110, "fr-be");
        ENUM_LANG.add(111, "fr-ch");
        ENUM_LANG.add(112, "fr-fr");
        ENUM_LANG.add(113, "fr-lu");
        ENUM_LANG.add(114, "ga-ie");
        ENUM_LANG.add(115, "hi-in");
        ENUM_LANG.add(116, "hr-hr");
        ENUM_LANG.add(117, "hu-hu");
        ENUM_LANG.add(118, "in-id");
        ENUM_LANG.add(119, "is-is");
        ENUM_LANG.add(120, "it-ch");
        ENUM_LANG.add(121, "it-it");
        ENUM_LANG.add(122, "iw-il");
        ENUM_LANG.add(123, "ja-jp");
        ENUM_LANG.add(124, "ko-kr");
        ENUM_LANG.add(125, "lt-lt");
        ENUM_LANG.add(126, "lv-lv");
        ENUM_LANG.add(127, "mk-mk");
        ENUM_LANG.add(128, "ms-my");
        ENUM_LANG.add(129, "mt-mt");
        ENUM_LANG.add(130, "nl-be");
        ENUM_LANG.add(131, "nl-nl");
        ENUM_LANG.add(132, "no-no");
        ENUM_LANG.add(133, "pl-pl");
        ENUM_LANG.add(134, "pt-pt");
        ENUM_LANG.add(135, "ro-ro");
        ENUM_LANG.add(136, "ru-ru");
        ENUM_LANG.add(137, "sk-sk");
        ENUM_LANG.add(138, "sl-si");
        ENUM_LANG.add(139, "sq-al");
        ENUM_LANG.add(140, "sr-ba");
        ENUM_LANG.add(141, "sr-cs");
        ENUM_LANG.add(142, "sv-se");
        ENUM_LANG.add(143, "th-th");
        ENUM_LANG.add(144, "tr-tr");
        ENUM_LANG.add(145, "uk-ua");
        ENUM_LANG.add(146, "vi-vn");
        ENUM_LANG.add(147, "zh-hk");
        ENUM_LANG.add(148, "zh-sg");
        // These three codes have a non-numeric third part. checkLanguages would reject them, so
        // they must be listed here to be accepted.
        ENUM_LANG.add(149, "ja-jp-jp");
        ENUM_LANG.add(150, "no-no-ny");
        ENUM_LANG.add(151, "th-th-th");
    }

    /**
     * Adds configured locale names to LANG when their third part is an id from 500 to 999.
     * @throws Exception if a locale name is unknown and carries no such id
     */
    private static void checkLanguages() throws Exception {
        // Read on every call, so each no-arg construction checks the configured names again.
        final String[] languages = LocalizationPrefs.getLocaleNames();

        for (int i = 0; i < languages.length; i++) {
            String name = languages[i];
            // A name already present is skipped, whether it is built in or was added by an earlier
            // call. Repeat calls therefore never add the same name twice.
            if (! ENUM_LANG.contains (name)) {
                final String[] parts = name.split ("-");
                // Only three-part names can be added. For "en-us-501", parts[2] is "501", which
                // parses to 501 and lies in range, so the name is registered with id 501.
                if (parts.length == 3) {
                try {
                // If parts[2] is not a number, NumberFormatException is caught and swallowed.
                // Control then falls through to the throw below.
                int id = Integer.parseInt (parts[2]);
                // The range 500 to 999 cannot collide with the built-in ids 1 to 151.
                if (id >= 500 && id < 1000) {
                    ENUM_LANG.add (id, name);
                    // Skips the throw, so this name is accepted.
                    continue;
                }
                } catch (NumberFormatException e) {}
                }
                // Reached for any unknown name that is not three parts ending in an id from 500 to
                // 999. For example, "xx-yy" has two parts, and "en-us-42" has an id out of range.
                // The first such name stops the loop, and names after it are not checked.
                throw new Exception ("Invalid language code: " + name);
            }
        }
    }

    /**
     * Only this constructor runs checkLanguages. The Row and Id constructors do not, so within
     * this class configured extra locales reach ENUM_LANG only after at least one no-arg
     * construction.
     */
    public Preferences () throws Exception {
        checkLanguages();
    }
    /**
     * Builds from an existing row through Info and does not touch ENUM_LANG.
     */
    public Preferences (Row row) { super (row); }
    /**
     * Only sets the primary key. The set call is what may throw StatusException.
     */
    public Preferences (Id id) throws StatusException { set (ID, id);}

    /** The LANG id of a language code such as "en-us" (none: the default LANG); an unknown code throws. */
    public static Long getLangId(String lang) {
        // With null, ConfigProperty.lang is read at call time. The Long comes from the shared
        // ENUM_LANG, so extra locales are found only once checkLanguages has added them.
        return ENUM_LANG.getEnumValue(null == lang ? com.lanvadex.airspeed.main.ConfigProperty.lang : lang);
    }

    /**
     * The empty body adds nothing to es, so this class checks neither LANG nor TIME_ZONE_ID.
     */
    @Override
    protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {
    }
}
