/*
 * Describes a row of PPS_SCOS on top of Acl, with its type and icon columns decoded by ENUM_TYPE
 * and ENUM_ICON. When built from a context and a row that has an id, it loads the sco's stored
 * name/value rows through ACLDAL and merges them in as extra fields through setPivot, skipping
 * names the schema already holds. Static helpers build a url path from the database id, normalise
 * and check a url fragment given by a user, and order rows by their begin date.
 */
package com.lanvadex.breeze.model;

import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.ScoDAL;
import com.adobe.connect.dal.SearchDAL;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/** A sco (content, meeting, folder, course and the other objects of the content tree), one row of PPS_SCOS. */
public class Sco extends Acl
{
    private static final Fields fields = new Fields("PPS_SCOS");

    public static final String
        ID = fields.primaryKey("sco-id"),
        ACCOUNT_ID = fields.addKey("account-id"),
        FOLDER_ID = fields.addId("folder-id"),
        TYPE = fields.addLong("type"),
        ICON = fields.addLong("icon"),
        NAME = fields.addString("name", 1, 255),
        DESCRIPTION = fields.addString("description", 0, 4000),
        URL = fields.addString("url-path", 0, 255),
        LANG = fields.addId("lang"),
        VERSION = fields.addLong("version"),
        SOURCE_ID = fields.addId("source-sco-id"),
        DISPLAY_SEQ = fields.addLong("display-seq"),
        MAX_RETRIES = fields.addLong("max-retries"),
        DATE_BEGIN = fields.addDate("date-begin"),
        DATE_END = fields.addDate("date-end"),
        DATE_CREATED = fields.addCreated(),
        DATE_MODIFIED = fields.addModified(),
        DISABLED = fields.addDisabled();

    /**
     * Declared after ID and TYPE so that addEnum receives their names. Codes include negatives:
     * folder is -1 and tree is -3, while content is 0.
     */
    public static final Enum ENUM_TYPE = fields.addEnum(ID, TYPE);
    public static final String
        TYPE_CONTENT = ENUM_TYPE.add(0, "content"),
        TYPE_FOLDER = ENUM_TYPE.add(-1, "folder"),
        TYPE_TREE = ENUM_TYPE.add(-3, "tree"),
        TYPE_MEETING = ENUM_TYPE.add(3, "meeting"),
        TYPE_SEMINAR_SESSION = ENUM_TYPE.add(5, "seminarsession"),
        TYPE_CURRICULUM = ENUM_TYPE.add(14, "curriculum"),
        TYPE_LINK = ENUM_TYPE.add(15, "link"),
        TYPE_EVENT = ENUM_TYPE.add(16, "event"),
        TYPE_SHORTCUT = ENUM_TYPE.add(21, "shortcut"),
        TYPE_POD = ENUM_TYPE.add(22, "pod"),
        TYPE_CUSTOM_POD = ENUM_TYPE.add(23, "custom-pod"),
        TYPE_CUSTOM_THEME = ENUM_TYPE.add(24, "custom-theme"),
        TYPE_NAMEVC_LICENSE = ENUM_TYPE.add(25, "namedvc-license"),
        TYPE_EXT_EVENT = ENUM_TYPE.add(26, "external-event");

    /**
     * Icon codes run from -1 to 22, then 25, then 1022 to 1046 with gaps such as 1027, 1029 and
     * 1036 to 1039. A new icon needs a code not already used.
     */
    public static final Enum ENUM_ICON = fields.addEnum(ID, ICON);
    public static final String
        ICON_FOLDER = ENUM_ICON.add(-1, "folder"),
        ICON_CONTENT = ENUM_ICON.add(0, "content"),
        ICON_COURSE = ENUM_ICON.add(1, "course"),
        ICON_PRODUCER = ENUM_ICON.add(2, "producer"),
        ICON_MEETING = ENUM_ICON.add(3, "meeting"),
        ICON_PRESENTATION = ENUM_ICON.add(4, "presentation"),
        ICON_FLV = ENUM_ICON.add(5, "flv"),
        ICON_HTML = ENUM_ICON.add(6, "html"),
        ICON_PDF = ENUM_ICON.add(7, "pdf"),
        ICON_ARCHIVE = ENUM_ICON.add(8, "archive"),
        ICON_SWF = ENUM_ICON.add(9, "swf"),
        ICON_IMAGE = ENUM_ICON.add(10, "image"),
        ICON_MP3 = ENUM_ICON.add(11, "mp3"),
        ICON_ATTACHMENT = ENUM_ICON.add(12, "attachment"),
        ICON_AUTHORWARE = ENUM_ICON.add(13, "authorware"),
        ICON_CURRICULUM = ENUM_ICON.add(14, "curriculum"),
        ICON_CAPTIVATE = ENUM_ICON.add(15, "captivate"),
        ICON_EVENT = ENUM_ICON.add(16, "event"),
        ICON_TRANSCRIPT = ENUM_ICON.add(17, "transcript"),
        ICON_LOGOS = ENUM_ICON.add(18, "logos"),
        ICON_VIRTUAL_CLASSROOM = ENUM_ICON.add(19, "virtual-classroom"),
        ICON_SEMINAR = ENUM_ICON.add(20, "seminar"),
        ICON_SURVEY = ENUM_ICON.add(21, "survey"),
        ICON_POD = ENUM_ICON.add(22, "pod"),
        ICON_NAMEDVC_LICENSE = ENUM_ICON.add(25, "namedvc-license"),
        ICON_MP4 = ENUM_ICON.add(1022, "mp4"),
        ICON_PDF2SWF = ENUM_ICON.add(1023, "pdf2swf"),
        ICON_PRESENTATION_HYBRID = ENUM_ICON.add(1024, "presentation-hybrid"),
        ICON_PRODUCER_HYBRID = ENUM_ICON.add(1025, "producer-hybrid"),
        ICON_CAPTIVATE_HYBRID = ENUM_ICON.add(1026, "captivate-hybrid"),
        ICON_PRESENTATION_HTML = ENUM_ICON.add(1028, "presentation-html"),
        ICON_PRODUCER_HTML = ENUM_ICON.add(1030, "producer-html"),
        ICON_CAPTIVATE_HTML5 = ENUM_ICON.add(1031, "captivate-html5"),
        ICON_POD_HTML = ENUM_ICON.add(1032, "pod-html"),
        ICON_POD_HYBRID = ENUM_ICON.add(1033, "pod-hybrid"),
        ICON_MP4_ARCHIVE = ENUM_ICON.add(1034, "mp4-archive"),
        ICON_F4V = ENUM_ICON.add(1035, "f4v"),
        ICON_SWF_ONLY_PRESENTER_NOT_SUPPORTED = ENUM_ICON.add(1040, "swf-only-presenter-not-supported"),
        ICON_SWF_ONLY_CAPTIVATE_NOT_SUPPORTED = ENUM_ICON.add(1041, "swf-only-captivate-not-supported"),
        ICON_PRESENTER_NOT_SUPPORTED = ENUM_ICON.add(1042, "presenter-not-supported"),
        ICON_POD_SWF = ENUM_ICON.add(1043, "pod-swf"),
        ICON_INVALID_CSV = ENUM_ICON.add(1044, "invalid-csv"),
        ICON_CONTENT_NOT_SUPPORTED = ENUM_ICON.add(1045, "content-not-supported"),
        ICON_CAPTIVATE_SWF_NOT_SUPPORTED = ENUM_ICON.add(1046, "captivate-swf-not-supported");

    @Override protected Fields getFields() { return fields; }

    public Sco() { }
    public Sco(Row row) { super(row); }
    /** The sco of row with its stored fields (pps_acl_fields) as its pivot, read like its columns. */
    public Sco(Context ctx, Row row) throws Exception
    {
        // Java runs this call first; the m_pivot initializer runs after it and before the rest of
        // this body, so setPivot below replaces an empty pivot.
        super(ctx, row);
        // Without ID there is nothing to look up, so the sco keeps its empty pivot.
        if (contains(ID))
        {
            List<Row> stored = new ArrayList<Row>();
            // A stored row whose name is already a key of fields.fields is skipped; otherwise
            // setPivot would call set on that name and overwrite the value this sco read from row.
            for (Row f : ACLDAL.getFields(ctx, getId(ID)).toList())
                if (!fields.fields.containsKey(f.getString("name")))
                    stored.add(f);
            setPivot(Rows.getRows(stored), "name", "value");
        }
    }
    public Sco(Id id) throws StatusException { set(ID, id); }

    /** Name/value rows shown as fields of this sco, see setPivot. */
    private Rows m_pivot = Rows.getRows(new ArrayList<Row>());

    /**
     * Returns the rows last given to setPivot, or an empty set if setPivot was never called.
     */
    public Rows getPivot()
    {
        return m_pivot;
    }

    /** Keeps rows and sets the value (valueColumn) of each as the field named by its nameColumn. */
    public void setPivot(Rows rows, String nameColumn, String valueColumn) throws Exception
    {
        // Each value is set as a string under its row's name. When two rows share a name, the
        // later row's value is the one kept.
        for (Row r : rows.toList())
        {
            set(r.getString(nameColumn), r.getString(valueColumn));
        }
        // Stored only after every set has succeeded, so if a set throws, the previous pivot stays
        // while the sets made earlier in the loop remain applied.
        m_pivot = rows;
    }

    /** Whether this sco lies in a seminar tree. */
    public boolean getIsSeminar(Context ctx) throws Exception
    {
        return SearchDAL.isSeminar(ctx, getId(ID));
    }

    /** Whether sco is a named webinar license (a folder holding a named webinar quota). */
    public boolean getIsNamedWebinarLicense(Context ctx, Id sco)
    {
        // Checks the sco passed as the argument, not this object's ID, so any instance can answer
        // for any sco id.
        return ScoDAL.isNamedWebinarLicense(ctx, sco);
    }

    /** Gives this sco the generated url of its id and type. */
    public void setURL() throws StatusException.Invalid
    {
        set(URL, getURL(getId(ID), contains(TYPE) ? getString(TYPE) : null, null));
    }

    /**
     * The generated url of a sco: "/" + prefix + the id scrambled into base 36 + "/". Without an
     * explicit prefix meetings get "r" and every other type "p". For id 1 the scrambled number is
     * 333000000000166, as bm (100..999) fills the top digits and br (10..99) the two lowest.
     */
    public static String getURL(Id sco, String type, Character urlPrefix) throws StatusException.Invalid
    {
        final long id = sco.getDatabaseId();
        // Because * and % share precedence and apply left to right, this is (58733 * (54321 + id +
        // id / 900)) % 90, plus 10, giving 10..99. For id 1, 58733 * 54322 leaves 56 modulo 90, so
        // br is 66.
        final long br = (58733 * (54321 + id + id / 900) % 90) + 10;
        // 58733 * id % 900 falls in 0..899, so bm falls in 100..999. For id 1 the remainder is
        // 233, so bm is 333.
        final long bm = (58733 * id % 900) + 100;
        // A null type, which setURL passes when TYPE is unset, also gets p, because
        // TYPE_MEETING.equals(null) is false.
        final String prefix = null != urlPrefix ? urlPrefix.toString() : TYPE_MEETING.equals(type) ? "r" : "p";
        // The high digits from bm stay apart from 100 * id + br while that sum is below 10^12,
        // which holds for ids up to 9999999999. The total stays well inside a long, and radix 36
        // writes it with digits and lower-case letters.
        return "/" + prefix + Long.toString(bm * 1000000000000L + 100 * id + br, 36) + "/";
    }

    /** A url fragment given by a user as the url path "/name/": lower case, of letters, digits, "-" and "_". */
    public static String validateUrlFragment(String url) throws StatusException.Invalid
    {
        // null becomes the empty string. Trim runs before lower-casing, so only outer whitespace
        // goes, and inner spaces later fail the pattern.
        String name = null == url ? "" : url.trim().toLowerCase();
        // Strips every leading slash, not just one: //a becomes a. The loop below does the same
        // for trailing slashes.
        while (name.startsWith("/"))
        {
            name = name.substring(1);
        }
        while (name.endsWith("/"))
        {
            name = name.substring(0, name.length() - 1);
        }
        // The + needs at least one character, so null, empty input or slashes alone all throw, and
        // so does an inner slash as in a/b. For example, " /My-Room_1/ " becomes /my-room_1/.
        if (!name.matches("[a-z0-9_-]+"))
        {
            throw new StatusException.Invalid.Format(URL, 0);
        }
        return "/" + name + "/";
    }

    /** Orders sco rows by DATE_BEGIN, rows without one first. */
    public static Comparator<Row> comparatorByDateBegin()
    {
        // nullsFirst puts every null key before any date, and dates sort earliest first; null keys
        // compare equal to each other.
        return Comparator.comparing((Row r) -> {
            try
            {
                // isNull is checked first, so a missing date becomes a null key without going
                // through getDate.
                return r.isNull(DATE_BEGIN) ? null : r.getDate(DATE_BEGIN);
            }
            catch (StatusException.Invalid e)
            {
                // A date that getDate rejects counts as missing, so that row sorts with the
                // undated rows instead of ending the sort with an exception.
                return null;
            }
        }, Comparator.nullsFirst(Comparator.<Date>naturalOrder()));
    }

    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
