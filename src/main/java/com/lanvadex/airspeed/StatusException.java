/*
 * Describes each status an action can report, and writes it as a status XML element through a SAX
 * DocumentHandler. Every status is a subclass of the abstract exception nested in this file and
 * supplies a code, an optional subcode, a log code and comment parameters. The base parse writes a
 * status element with the code and subcode, plus stack traces in debug mode. Many subclasses
 * instead fix an attribute list in their constructors and replace parse to write child elements.
 * getMessage renders the same XML with debug off, and an instance flag stops trace writing from
 * recursing back into it. A lazily built static map from "code#subcode" to class lets
 * getStatusException rebuild registered statuses from a response row by reflection.
 */
package com.lanvadex.airspeed;

import com.jclark.xsl.sax.XMLOutputHandler;
import com.lanvadex.breeze.account.TOSAcceptanceStatus;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;

/**
 * Base of every status an action reports as a status element: getCode comes from
 * ActionResponse.Status, and getSubcode, when not null, adds a subcode attribute. The only
 * constructor is private, so only classes nested in this file can extend it.
 */
public abstract class StatusException extends Exception implements ActionResponse.Status {
    /**
     * Abstract here, so each concrete status either defines a log code or inherits one from an
     * intermediate class such as NoAccess, Invalid or CQServerError. No parse method in this file
     * writes the log code into the status element; it is separate from the code and subcode.
     */
    @Override
    public abstract String getLogCode();

    private static final Logger logger = LogManager.getLogger(StatusException.class);

    /**
     * Private, so every subclass must be declared inside StatusException.
     */
    private StatusException() {
    }

    /**
     * Returns the value last stored by setModuleId, or null when setModuleId was never called on
     * this instance. No parse method in this file writes this value.
     */
    @Override
    public String getModuleId() {
        return m_moduleId;
    }

    /**
     * Null by default until set.
     */
    protected void setModuleId(String moduleId) {
        m_moduleId = moduleId;
    }

    /**
     * A null subcode means parse writes no subcode attribute. Subclasses override this to add one.
     */
    @Override
    public String getSubcode() {
        return null;
    }

    /**
     * Null by default. Subclasses that override it return the values tied to their log code.
     */
    @Override
    public String[] getCommentParams() {
        return null;
    }

    /**
     * Opens and closes the status element within this one call, so a caller can place it inside an
     * enclosing response element. Subclasses that override this method choose their own layout,
     * and getMessage uses whichever version the object has.
     */
    @Override
    public void parse(final DocumentHandler dh, final boolean debug) throws Exception {
        // With a null subcode only the code attribute is written. Otherwise both code and subcode
        // are written, for example code="no-access" subcode="denied".
        if (getSubcode() == null)
            dh.startElement("status", new ActionResponse.Atts(new String[] { "code" }, new String[] { getCode() }));
        else
            dh.startElement("status", new ActionResponse.Atts(new String[] { "code", "subcode" },
                    new String[] { getCode(), getSubcode() }));

        // Traces are written only in debug mode, and never while getMessage is building the
        // message text; see m_inGetMessage. The cause's trace comes first, then this exception's
        // own.
        if ((debug) && (!m_inGetMessage)) {
            // getCause is non-null only after initCause, which the InternalError constructors
            // call. The implicit Exception constructor that every status here runs through leaves
            // the cause unset, so most statuses write only their own trace.
            if (getCause() != null)
                addTrace(dh, getCause());
            // printStackTrace of this object also prints its own Caused by section. In debug mode
            // a cause's trace text therefore appears twice: once in its own exception element and
            // again inside this one.
            addTrace(dh, this);
        }
        // Closing the element last keeps every exception element nested inside status.
        dh.endElement("status");
    }

    /**
     * Same element as parse(dh, debug), but debugLevel chooses how much of the failure goes into
     * it.
     */
    public void parse(final DocumentHandler dh, final boolean debug, int debugLevel) throws Exception {
        // The opening of the status element repeats the two-argument overload, so both produce the
        // same code and subcode attributes; only the debug content differs.
        if (getSubcode() == null)
            dh.startElement("status", new ActionResponse.Atts(new String[] { "code" }, new String[] { getCode() }));
        else
            dh.startElement("status", new ActionResponse.Atts(new String[] { "code", "subcode" },
                    new String[] { getCode(), getSubcode() }));

        // Any nonzero debugLevel, negative ones included, takes the full-trace branch.
        if ((debug) && (!m_inGetMessage)) {
            // level 0 only reports the cause's message, higher levels the full traces
            if (debugLevel == 0) {
                // At level 0 nothing is written when there is no cause, not even this object's own
                // trace, so the element then holds only its attributes.
                if (getCause() != null)
                    addExceptionCause(dh, getCause());
            } else {
                // Same order as the two-argument parse: the cause's trace first, then this
                // exception's own.
                if (getCause() != null)
                    addTrace(dh, getCause());
                addTrace(dh, this);
            }
        }
        dh.endElement("status");
    }

    /**
     * Instance state, not static. getMessage sets and clears it on this object only, and both base
     * parse overloads read it before writing any trace.
     */
    private boolean m_inGetMessage = false;
    /**
     * Starts null and changes only through setModuleId.
     */
    private String m_moduleId = null;

    /**
     * The message is the XML of this status with debug off, so exceptions print as their own
     * status element. If building the XML throws anything, the fixed text below is returned
     * instead.
     */
    @Override
    public String getMessage() {
        // 256 bytes is only the starting capacity; the stream grows as the XML is written.
        ByteArrayOutputStream bs = new ByteArrayOutputStream(256);
        // A new handler and stream for every call, so no output is shared between messages of
        // different exceptions or between repeated calls.
        DocumentHandler dh = new XMLOutputHandler(bs);
        try {
            // addTrace(dh, this) prints this exception's stack trace, and the trace header calls
            // getMessage. While this flag is set, the base parse methods skip all traces, so that
            // nested call does not re-enter addTrace and recurse. It also stops overrides such as
            // InternalError, which pass their own debug value instead of false, from adding the
            // cause to the message.
            m_inGetMessage = true;
            // Dispatches to the object's own parse, so subclasses such as Invalid, ExtError or
            // NoQuota shape the message text the same way they shape the response element.
            // Overrides that write traces without looking at the flag, such as Invalid, still
            // receive debug as false here and write none.
            parse(dh, false);
            // Ends the document so that the handler completes its output before bs is read below.
            dh.endDocument();
        } catch (Throwable e) {
            // Catching Throwable rather than Exception means a NullPointerException or any other
            // runtime error from a subclass's parse becomes this fixed text instead of escaping
            // from getMessage. Callers such as printStackTrace therefore always get a string back.
            return "Could not build XML.";
        } finally {
            // Cleared in finally so the flag is reset even after a failure. Otherwise later debug
            // responses from this instance would silently lose their traces.
            m_inGetMessage = false;
        }
        // ByteArrayOutputStream.toString decodes the bytes with the platform default charset.
        return bs.toString();
    }

    /**
     * Static, so it can write the trace of any Throwable, including causes and list entries that
     * are not StatusExceptions.
     */
    private static void addTrace(final DocumentHandler dh, Throwable me) throws Exception {
        // For a StatusException argument, the first line of the printed trace comes from its
        // toString, which calls getMessage. That line is therefore the status element's own XML,
        // followed by the "at" frames.
        StringWriter sw = new StringWriter();
        // The full printStackTrace output, including any "Caused by" sections, becomes the text
        // content of one exception element.
        me.printStackTrace(new PrintWriter(sw));
        // The element has no attributes; all the detail is in its text content.
        dh.startElement("exception", ActionResponse.Atts.NONE);
        // The buffer becomes a char array because DocumentHandler.characters takes an array with a
        // start and a length. The whole trace is passed in one call.
        char[] c = sw.getBuffer().toString().toCharArray();
        dh.characters(c, 0, c.length);
        dh.endElement("exception");
    }

    /**
     * Writes an exception element even when the message is null; in that case the element is
     * simply empty.
     */
    private static void addExceptionCause(final DocumentHandler dh, Throwable me) throws Exception {
        // The element is opened before the text is examined, so it is written even when nothing
        // goes inside it.
        dh.startElement("exception", ActionResponse.Atts.NONE);
        // toString is used rather than getMessage, so the class name is still written when the
        // message is null.
        String msg = me.toString();
        // The standard Throwable.toString builds its text from the class name, so it is not null.
        // This check matters only for a cause whose class overrides toString.
        if (msg != null) {
            // An SQLException's own text is replaced by a fixed sentence, so database error detail
            // is not written into the response. Every other cause keeps its toString text, which
            // is the class name plus message.
            if (me instanceof SQLException)
                msg = "Incorrect input value or type. Please retry with correct input.";
            // For example, a cause new IllegalStateException("bad state") is written as
            // java.lang.IllegalStateException: bad state. A cause of any SQLException subtype gets
            // the fixed sentence instead.
            char[] c = msg.toCharArray();
            dh.characters(c, 0, c.length);
        }
        dh.endElement("exception");
    }

    /**
     * Maps the type names used in response rows to the int codes passed to Row.typeName. The
     * numbers are not in listing order: char is 3 and id is 4. A null or unlisted name reaches the
     * throw below.
     */
    private static int typeToInt(String type) throws Exception {
        // Each test calls equals on the constant, not on the argument, so a null type fails every
        // test and reaches the throw instead of raising NullPointerException.
        if ("string".equals(type))
            return 0;
        if ("long".equals(type))
            return 1;
        if ("date".equals(type))
            return 2;
        if ("id".equals(type))
            return 4;
        if ("boolean".equals(type))
            return 6;
        if ("char".equals(type))
            return 3;
        if ("unknown".equals(type))
            return 5;
        // Reached for any name outside the seven listed, including null and names that differ only
        // in case, such as "String" or "LONG".
        throw new Exception("type " + type + "is invalid");
    }

    /**
     * Keys are "code#subcode" strings and values are the matching classes. The map is filled by
     * initExceptionMap.
     */
    private static Map m_exceptionMap;

    // Rebuilds a status exception from the code and subcode of a response row.
    public static StatusException getStatusException(Row row) throws Exception {
        // The map is built on first use. Only classes registered in initExceptionMap can be
        // rebuilt from a row. The map is built and read under the class lock.
        String code = row.getString("code");
        // code and subcode are kept as locals for the ext-error fallbacks below, which run after
        // the synchronized block has been left.
        String subcode = row.getString("subcode");
        // The lookup key is code + "#" + subcode, exactly as initExceptionMap builds it. For
        // example, a row with code "no-access" and subcode "denied" finds NoAccess.Denied.
        Class exception;
        // Locking on the class object makes the null check, the build and the lookup one step, so
        // two threads cannot both see a null map and build it twice.
        synchronized (StatusException.class) {
            // initExceptionMap assigns the field first, so after the first call this test stays
            // false for the life of the class.
            if (m_exceptionMap == null)
                initExceptionMap();
            // The key is built from fresh row reads instead of the locals above. Both read the
            // same two columns, so the key and the locals agree as long as the row returns the
            // same values each time.
            exception = (Class) m_exceptionMap.get(row.getString("code") + "#" + row.getString("subcode"));
        }
        // A null result means no class was registered for this exact code and subcode pair. Only
        // ext-error has a fallback; every other unmatched row fails.
        if (exception == null) {
            // ext-error is rebuilt from the row's subcode alone; other unregistered keys are unsupported.
            if ("ext-error".equals(code))
                return new ExtError(subcode);
            // Thrown as a plain Exception, not a StatusException, so a caller cannot tell an
            // unsupported row from other failures by its type.
            throw new Exception("Unsupported exception");
        }
        try {
            // Classes with a public no-argument constructor are built directly. The others raise
            // NoSuchMethodException and are rebuilt below according to their code.
            Constructor c = exception.getConstructor();
            // getConstructor returns public constructors only. A public nested class that declares
            // no constructor gets an implicit public no-argument one, and that is how NoData and
            // the fixed-subcode NoAccess classes are rebuilt here.
            return (StatusException) c.newInstance();
        } catch (NoSuchMethodException e) {
            // ext-error is rebuilt from the row's subcode alone, whichever class the map returned.
            if ("ext-error".equals(code))
                return new ExtError(subcode);
            // The invalid code covers every registered Invalid subclass. Which subclass is built
            // depends only on the class found in the map for the row's subcode.
            if ("invalid".equals(code)) {
                try {
                    // invalid rows are rebuilt through a (String field, int type) constructor. The
                    // row's type name is turned back into an int by typeToInt, and an unlisted
                    // type name throws there.
                    Constructor c = exception.getConstructor(String.class, int.class);
                    // For example, a row with code invalid, subcode duplicate, field name and type
                    // string finds Invalid.Duplicate. typeToInt turns "string" into 0, and the
                    // result is new Duplicate("name", 0).
                    return (StatusException) c.newInstance(row.getString("field"), typeToInt(row.getString("type")));
                } catch (NoSuchMethodException e1) {
                }
            } else if ("operation-size-error".equals(code)) {
                // operation-size-error rows pass the memberCount column through a (String)
                // constructor.
                try {
                    // The memberCount column is passed on as text, with no conversion, to a
                    // constructor whose single parameter is a String.
                    Constructor c = exception.getConstructor(String.class);
                    return (StatusException) c.newInstance(row.getString("memberCount"));
                } catch (NoSuchMethodException e1) {
                }
            }
            // Reached for any other code, and when the expected constructor is missing. Reflective
            // failures other than NoSuchMethodException are not caught and reach the caller
            // unchanged.
            throw new Exception("Unsupported exception");
        }
    }

    /**
     * Each instance is built only to read its code and subcode, so the keys always agree with what
     * the classes report. The constructor arguments used here affect neither value.
     */
    private static void initExceptionMap() throws Exception {
        // The field gets the empty map before any entry is added. If a constructor below throws,
        // later calls see the map as already built and keep only the entries added so far.
        m_exceptionMap = new HashMap<>();
        // Only the terminated variant is registered, under the key "some-errors#terminated".
        SomeErrors e = new SomeErrors(true);
        // A row with code some-errors and subcode continued therefore finds no class and is
        // reported as unsupported.
        m_exceptionMap.put(e.getCode() + "#" + e.getSubcode(), SomeErrors.class);
        // NoData, InternalError and ExtError have no fixed subcode, so their keys end at "#", for
        // example "no-data#".
        StatusException e2 = new NoData();
        m_exceptionMap.put(e2.getCode() + "#", NoData.class);
        // The new Exception only satisfies the constructor's parameter. The instance is read for
        // its code and then discarded.
        StatusException e3 = new InternalError(new Exception());
        m_exceptionMap.put(e3.getCode() + "#", InternalError.class);
        NoAccess.Denied e4 = new NoAccess.Denied();
        m_exceptionMap.put(e4.getCode() + "#" + e4.getSubcode(), NoAccess.Denied.class);
        StatusException e5 = new NoAccess.NoLearnerAccess();
        m_exceptionMap.put(e5.getCode() + "#" + e5.getSubcode(), NoAccess.NoLearnerAccess.class);
        StatusException e6 = new NoAccess.NoLogin();
        m_exceptionMap.put(e6.getCode() + "#" + e6.getSubcode(), NoAccess.NoLogin.class);
        // Null is passed to constructors that only store the value or place it in an attribute
        // list; no method of the argument is called while building them.
        StatusException e7 = new NoAccess.NoQuota(null);
        m_exceptionMap.put(e7.getCode() + "#" + e7.getSubcode(), NoAccess.NoQuota.class);
        StatusException e8 = new NoAccess.NotAvailable();
        m_exceptionMap.put(e8.getCode() + "#" + e8.getSubcode(), NoAccess.NotAvailable.class);
        StatusException e9 = new NoAccess.NoServer(null);
        m_exceptionMap.put(e9.getCode() + "#" + e9.getSubcode(), NoAccess.NoServer.class);
        StatusException e10 = new NoAccess.NoRetry();
        m_exceptionMap.put(e10.getCode() + "#" + e10.getSubcode(), NoAccess.NoRetry.class);
        StatusException e11 = new NoAccess.NotSecure(null);
        m_exceptionMap.put(e11.getCode() + "#" + e11.getSubcode(), NoAccess.NotSecure.class);
        StatusException e12 = new NoAccess.AccountExpired();
        m_exceptionMap.put(e12.getCode() + "#" + e12.getSubcode(), NoAccess.AccountExpired.class);
        StatusException e13 = new NoAccess.PendingLicenseAgreement();
        m_exceptionMap.put(e13.getCode() + "#" + e13.getSubcode(), NoAccess.PendingLicenseAgreement.class);
        StatusException e14 = new NoAccess.PendingActivation();
        m_exceptionMap.put(e14.getCode() + "#" + e14.getSubcode(), NoAccess.PendingActivation.class);
        StatusException e15 = new NoAccess.NoLicenseFile();
        m_exceptionMap.put(e15.getCode() + "#" + e15.getSubcode(), NoAccess.NoLicenseFile.class);
        StatusException e16 = new NoAccess.AccountSuspendedByHosted();
        m_exceptionMap.put(e16.getCode() + "#" + e16.getSubcode(), NoAccess.AccountSuspendedByHosted.class);
        // Both null arguments go straight into the value array of the attribute list that the
        // object would write on its no-access child.
        StatusException e17 = new NoAccess.AccountSuspended(null, null);
        m_exceptionMap.put(e17.getCode() + "#" + e17.getSubcode(), NoAccess.AccountSuspended.class);
        StatusException e18 = new NoAccess.PasswordExpired(null, null);
        m_exceptionMap.put(e18.getCode() + "#" + e18.getSubcode(), NoAccess.PasswordExpired.class);
        StatusException e19 = new NoAccess.ScoNotStarted();
        m_exceptionMap.put(e19.getCode() + "#" + e19.getSubcode(), NoAccess.ScoNotStarted.class);
        StatusException e20 = new NoAccess.ScoExpired();
        m_exceptionMap.put(e20.getCode() + "#" + e20.getSubcode(), NoAccess.ScoExpired.class);
        // The zone value is only stored and has no effect on the wrong-zone subcode used for the
        // key.
        StatusException e21 = new NoAccess.WrongZone(0L);
        m_exceptionMap.put(e21.getCode() + "#" + e21.getSubcode(), NoAccess.WrongZone.class);
        StatusException e22 = new NoAccess.LearningPathBlocked();
        m_exceptionMap.put(e22.getCode() + "#" + e22.getSubcode(), NoAccess.LearningPathBlocked.class);
        // ExtError's code is constant, so the null subcode passed here does not change the key
        // "ext-error#".
        StatusException e23 = new ExtError(null);
        m_exceptionMap.put(e23.getCode() + "#", ExtError.class);
        // Every Invalid subclass registers under code "invalid" plus its own subcode, for example
        // "invalid#range" or "invalid#duplicate".
        StatusException e24 = new Invalid.Range(null, 0, null, null);
        // Invalid subclasses call Row.typeName(0) in their constructors, so building this map
        // needs Row to accept type 0. This instance takes the last branch of the Range
        // constructor, because both bounds are null.
        m_exceptionMap.put(e24.getCode() + "#" + e24.getSubcode(), Invalid.Range.class);
        StatusException e25 = new Invalid.ValueGreaterThanOrEqual(null, 0, null);
        m_exceptionMap.put(e25.getCode() + "#" + e25.getSubcode(), Invalid.ValueGreaterThanOrEqual.class);
        StatusException e26 = new Invalid.ValueLessThanOrEqual(null, 0, null);
        m_exceptionMap.put(e26.getCode() + "#" + e26.getSubcode(), Invalid.ValueLessThanOrEqual.class);
        StatusException e27 = new Invalid.Duplicate(null, 0);
        m_exceptionMap.put(e27.getCode() + "#" + e27.getSubcode(), Invalid.Duplicate.class);
        StatusException e28 = new Invalid.Missing(null, 0);
        m_exceptionMap.put(e28.getCode() + "#" + e28.getSubcode(), Invalid.Missing.class);
        StatusException e29 = new Invalid.Format(null, 0);
        m_exceptionMap.put(e29.getCode() + "#" + e29.getSubcode(), Invalid.Format.class);
        StatusException e30 = new Invalid.TelephonyField(null, 0);
        m_exceptionMap.put(e30.getCode() + "#" + e30.getSubcode(), Invalid.TelephonyField.class);
        StatusException e31 = new Invalid.NoSuchItem(null, 0);
        m_exceptionMap.put(e31.getCode() + "#" + e31.getSubcode(), Invalid.NoSuchItem.class);
        StatusException e32 = new Invalid.IllegalOperation(null, 0);
        m_exceptionMap.put(e32.getCode() + "#" + e32.getSubcode(), Invalid.IllegalOperation.class);
        StatusException e33 = new Invalid.IllegalParent(null, 0);
        m_exceptionMap.put(e33.getCode() + "#" + e33.getSubcode(), Invalid.IllegalParent.class);
        StatusException e34 = new Invalid.RecDwnldInProgress(null, 0);
        m_exceptionMap.put(e34.getCode() + "#" + e34.getSubcode(), Invalid.RecDwnldInProgress.class);
        StatusException e35 = new Invalid.RecIsInProgress(null, 0);
        m_exceptionMap.put(e35.getCode() + "#" + e35.getSubcode(), Invalid.RecIsInProgress.class);
        StatusException e36 = new Invalid.MovingCourseToCurrNotAllowed(null, 0);
        m_exceptionMap.put(e36.getCode() + "#" + e36.getSubcode(), Invalid.MovingCourseToCurrNotAllowed.class);
        StatusException e37 = new Invalid.MovingLinkedCourseNotAllowed(null, 0);
        m_exceptionMap.put(e37.getCode() + "#" + e37.getSubcode(), Invalid.MovingLinkedCourseNotAllowed.class);
        StatusException e38 = new NoAccess.AccountUnderMaintenance();
        // The order of entries has no effect on lookups, because each key is an exact code and
        // subcode string.
        m_exceptionMap.put(e38.getCode() + "#" + e38.getSubcode(), NoAccess.AccountUnderMaintenance.class);
    }

    /**
     * Reports code some-errors with subcode "terminated" or "continued", chosen by the constructor
     * flag.
     */
    public static class SomeErrors extends StatusException {
        static final long serialVersionUID = 1L;
        /**
         * Package-private. The constructor sets it, and no other method here changes it.
         */
        String subcode;

        public SomeErrors(boolean terminateOnError) {
            // For example, SomeErrors(true) writes subcode terminated and SomeErrors(false) writes
            // continued.
            this.subcode = (terminateOnError ? "terminated" : "continued");
        }

        @Override
        public String getCode() {
            return "some-errors";
        }

        @Override
        public String getSubcode() {
            return this.subcode;
        }

        @Override
        public String getLogCode() {
            // Both subcodes return the same log code, so the log code alone does not tell the
            // terminated and continued cases apart.
            return "EA_SOME_ERRORS_TERMINATED";
        }
    }

    /**
     * The subcode is supplied by the caller. The wrapped exception's message goes only into the
     * comment parameters, never into the status element.
     */
    public static class DNSException extends StatusException {
        /**
         * Kept as given. A null subcode makes the base parse write only the code attribute.
         */
        private String m_subcode;
        /**
         * Not passed to initCause, so the base parse writes no cause trace for it in debug mode.
         */
        private Exception m_exception;

        public DNSException(String subcode, Exception e) {
            this.m_subcode = subcode;
            this.m_exception = e;
        }

        @Override
        public String getLogCode() {
            return "WA_DNS_EXCEPTION";
        }

        @Override
        public String getCode() {
            return "dns-exception";
        }

        /**
         * Reads m_exception, so the exception passed to the constructor must not be null once
         * comment parameters are requested.
         */
        @Override
        public String[] getCommentParams() {
            return new String[]{this.getCode(), this.m_subcode, this.m_exception.getMessage()};
        }

        @Override
        public String getSubcode() {
            return this.m_subcode;
        }
    }

    /**
     * getSubcode is not overridden, so the status element carries only code idp-auth-error. The
     * subcode, IdP code and description are available only to callers and through the comment
     * parameters.
     */
    public static class IDPException extends StatusException {
        private String m_subcode;
        /**
         * As in DNSException, e is not set as the cause, so debug output shows only this
         * exception's own trace.
         */
        private Exception m_exception;
        private String m_idpcode;
        private String m_idperrdesc;

        public IDPException(String subcode, String idpcode, Exception e) {
            this.m_subcode = subcode;
            this.m_exception = e;
            this.m_idpcode = idpcode;
            // The description is copied from e when the object is built, so e must not be null
            // here.
            this.m_idperrdesc = e.getMessage();
        }

        @Override
        public String getLogCode() {
            return "WA_IDP_EXCEPTION";
        }

        @Override
        public String getCode() {
            return "idp-auth-error";
        }

        public String getIDPCode() {
            return this.m_idpcode;
        }

        public String getIDPDesc() {
            return this.m_idperrdesc;
        }

        @Override
        public String[] getCommentParams() {
            // The message is read from m_exception again on each call, whereas getIDPDesc returns
            // the copy taken in the constructor.
            return new String[]{this.getCode(), this.m_subcode, this.m_exception.getMessage()};
        }
    }

    /**
     * Uses the base parse: a status element with code no-omniture-account, no subcode, and traces
     * only in debug mode.
     */
    public static class NoOmnitureAccount extends StatusException {
        static final long serialVersionUID = 1L;

        @Override
        public String getCode() {
            return "no-omniture-account";
        }

        @Override
        public String getLogCode() {
            return "WA_NO_OMNITURE_ACCOUNT";
        }
    }

    /**
     * Registered in the exception map and rebuilt through its implicit public constructor.
     */
    public static class NoData extends StatusException {
        static final long serialVersionUID = 1L;

        @Override
        public String getCode() {
            return "no-data";
        }

        @Override
        public String getLogCode() {
            return "WA_NO_DATA";
        }
    }

    /**
     * Has no subcode and is not registered in the exception map, so getStatusException cannot
     * rebuild it from a row.
     */
    public static class TooMuchData extends StatusException {
        static final long serialVersionUID = 1L;

        @Override
        public String getCode() {
            return "too-much-data";
        }

        @Override
        public String getLogCode() {
            return "WA_TOO_MUCH_DATA";
        }
    }

    /**
     * The status attributes are fixed when the object is built. parse writes them and nothing
     * else, with no traces even in debug mode.
     */
    public static class OperationSizeError extends StatusException {
        static final long serialVersionUID = 1L;
        /**
         * Null after the no-argument constructor, otherwise the decimal text of the count. It
         * doubles as the subcode and as the only comment parameter.
         */
        String memberCount;
        /**
         * Built once in a constructor and reused by every parse call. Later changes to memberCount
         * do not reach it.
         */
        protected AttributeList m_atts;

        /**
         * Without a count only the code attribute is written, and getSubcode returns null.
         */
        public OperationSizeError() {
            this.m_atts = new ActionResponse.Atts(new String[] { "code" }, new String[] { "operation-size-error" });
        }

        /**
         * memberCount is assigned before getSubcode is read below; reversing these two lines would
         * write a null subcode. For example, OperationSizeError(250) writes subcode "250".
         */
        public OperationSizeError(int count) {
            // String.valueOf keeps the sign, so a count of -1 becomes the subcode -1. Zero becomes
            // "0", which is not null, so the subcode attribute is still written.
            this.memberCount = String.valueOf(count);
            this.m_atts = new ActionResponse.Atts(new String[] { "code", "subcode" },
                    new String[] { "operation-size-error", getSubcode() });
        }

        @Override
        public String getCode() {
            return "operation-size-error";
        }

        @Override
        public String getSubcode() {
            return this.memberCount;
        }

        @Override
        public String getLogCode() {
            return "EA_OPERATION_SIZE_ERROR";
        }

        @Override
        public String[] getCommentParams() {
            // With the no-argument constructor this array holds a single null entry.
            return new String[] { this.memberCount };
        }

        /**
         * Ignores debug, so no trace is ever added, and the base m_inGetMessage guard is never
         * reached.
         */
        @Override
        public void parse(DocumentHandler dh, boolean debug) throws Exception {
            dh.startElement("status", this.m_atts);
            dh.endElement("status");
        }
    }

    /**
     * Like the other fixed-code statuses that follow, parse writes only the code attribute, never
     * a subcode or a trace, whatever the debug flag.
     */
    public static class RecordingTooOld extends StatusException {
        static final long serialVersionUID = 1L;
        /**
         * Built by a field initializer for each instance, before any constructor body, and reused
         * by every parse call.
         */
        protected AttributeList m_atts = new ActionResponse.Atts(new String[] { "code" },
                new String[] { "recording-too-old" });

        @Override
        public String getCode() {
            return "recording-too-old";
        }

        @Override
        public String getLogCode() {
            return "EA_RECORDING_TOO_OLD";
        }

        @Override
        public void parse(DocumentHandler dh, boolean debug) throws Exception {
            // Writes an empty status element. A cause, even one set later with initCause, never
            // reaches the output.
            dh.startElement("status", this.m_atts);
            dh.endElement("status");
        }
    }

    /**
     * Same fixed layout as RecordingTooOld, with code recording-duration-zero.
     */
    public static class RecordingDurationZero extends StatusException {
        static final long serialVersionUID = 1L;
        protected AttributeList m_atts = new ActionResponse.Atts(new String[] { "code" },
                new String[] { "recording-duration-zero" });

        @Override
        public String getCode() {
            return "recording-duration-zero";
        }

        @Override
        public String getLogCode() {
            return "EA_RECORDING_DURATION_ZERO";
        }

        @Override
        public void parse(DocumentHandler dh, boolean debug) throws Exception {
            dh.startElement("status", this.m_atts);
            dh.endElement("status");
        }
    }

    /**
     * Same fixed layout, with code active-host-not-found-stop-recording; no subcode is ever
     * written.
     */
    public static class ActiveHostNotFoundStopRecording extends StatusException {
        static final long serialVersionUID = 1L;
        protected AttributeList m_atts = new ActionResponse.Atts(new String[] { "code" },
                new String[] { "active-host-not-found-stop-recording" });

        @Override
        public String getCode() {
            return "active-host-not-found-stop-recording";
        }

        @Override
        public String getLogCode() {
            return "EA_ACTIVE_HOST_NOT_FOUND_STOP_RECORDING";
        }

        @Override
        public void parse(DocumentHandler dh, boolean debug) throws Exception {
            dh.startElement("status", this.m_atts);
            dh.endElement("status");
        }
    }

    /**
     * Same fixed layout, with code operation-canceled; the log code spells the word as CANCELED.
     */
    public static class OperationCanceled extends StatusException {
        static final long serialVersionUID = 1L;
        protected AttributeList m_atts = new ActionResponse.Atts(new String[] { "code" },
                new String[] { "operation-canceled" });

        @Override
        public String getCode() {
            return "operation-canceled";
        }

        @Override
        public String getLogCode() {
            return "EA_OPERATION_CANCELED_ERROR";
        }

        @Override
        public void parse(DocumentHandler dh, boolean debug) throws Exception {
            dh.startElement("status", this.m_atts);
            dh.endElement("status");
        }
    }

    /**
     * Same fixed layout. Its log code EA_NOT_SUPPORTED_ERROR is shared with the four variants that
     * follow.
     */
    public static class NotSupported extends StatusException {
        static final long serialVersionUID = 1L;
        protected AttributeList m_atts = new ActionResponse.Atts(new String[] { "code" },
                new String[] { "not-supported" });

        @Override
        public String getCode() {
            return "not-supported";
        }

        @Override
        public String getLogCode() {
            return "EA_NOT_SUPPORTED_ERROR";
        }

        @Override
        public void parse(DocumentHandler dh, boolean debug) throws Exception {
            dh.startElement("status", this.m_atts);
            dh.endElement("status");
        }
    }

    /**
     * The NotSupported variants differ only in their code; all of them share the log code
     * EA_NOT_SUPPORTED_ERROR.
     */
    public static class NotSupportedCaptivateSwf extends StatusException {
        static final long serialVersionUID = 1L;
        protected AttributeList m_atts = new ActionResponse.Atts(new String[] { "code" },
                new String[] { "not-supported-captivate-swf" });

        @Override
        public String getCode() {
            return "not-supported-captivate-swf";
        }

        @Override
        public String getLogCode() {
            return "EA_NOT_SUPPORTED_ERROR";
        }

        @Override
        public void parse(DocumentHandler dh, boolean debug) throws Exception {
            dh.startElement("status", this.m_atts);
            dh.endElement("status");
        }
    }

    /**
     * Differs from NotSupportedCaptivateSwf only in the code string it writes.
     */
    public static class NotSupportedSwfOnlyCaptivate extends StatusException {
        static final long serialVersionUID = 1L;
        protected AttributeList m_atts = new ActionResponse.Atts(new String[] { "code" },
                new String[] { "not-supported-swf-only-captivate" });

        @Override
        public String getCode() {
            return "not-supported-swf-only-captivate";
        }

        @Override
        public String getLogCode() {
            return "EA_NOT_SUPPORTED_ERROR";
        }

        @Override
        public void parse(DocumentHandler dh, boolean debug) throws Exception {
            dh.startElement("status", this.m_atts);
            dh.endElement("status");
        }
    }

    /**
     * Another fixed-code variant, writing not-supported-swf-only-presenter.
     */
    public static class NotSupportedSwfOnlyPresenter extends StatusException {
        static final long serialVersionUID = 1L;
        protected AttributeList m_atts = new ActionResponse.Atts(new String[] { "code" },
                new String[] { "not-supported-swf-only-presenter" });

        @Override
        public String getCode() {
            return "not-supported-swf-only-presenter";
        }

        @Override
        public String getLogCode() {
            return "EA_NOT_SUPPORTED_ERROR";
        }

        @Override
        public void parse(DocumentHandler dh, boolean debug) throws Exception {
            dh.startElement("status", this.m_atts);
            dh.endElement("status");
        }
    }

    /**
     * The last fixed-code variant sharing the EA_NOT_SUPPORTED_ERROR log code.
     */
    public static class NotSupportedPresenterVersion extends StatusException {
        static final long serialVersionUID = 1L;
        protected AttributeList m_atts = new ActionResponse.Atts(new String[] { "code" },
                new String[] { "not-supported-presenter-version" });

        @Override
        public String getCode() {
            return "not-supported-presenter-version";
        }

        @Override
        public String getLogCode() {
            return "EA_NOT_SUPPORTED_ERROR";
        }

        @Override
        public void parse(DocumentHandler dh, boolean debug) throws Exception {
            dh.startElement("status", this.m_atts);
            dh.endElement("status");
        }
    }

    /**
     * Wraps any Throwable as internal-error and records it as the cause, which is what the level-0
     * parse writes out.
     */
    public static class InternalError extends StatusException {
        static final long serialVersionUID = 1L;
        /**
         * The same object that the constructors pass to initCause. It is kept in its own field so
         * that getCommentParams can read its message.
         */
        private Throwable m_e = null;
        /**
         * Decides on its own whether the cause's text is written, because parse ignores the
         * caller's debug flag.
         */
        private boolean m_showException;

        /**
         * Shows the cause's text by default. Use the two-argument constructor with false to report
         * only the code.
         */
        public InternalError(Throwable e) {
            this.m_e = e;
            this.m_showException = true;
            // initCause may be called only once per throwable, which is why it is called here in
            // the constructor and nowhere else.
            initCause(e);
        }

        /**
         * With showException false, the level-0 parse receives debug false, so the element carries
         * only the internal-error code.
         */
        public InternalError(Throwable e, boolean showException) {
            this.m_e = e;
            this.m_showException = showException;
            // The same single initCause call as in the one-argument form. Calling initCause again
            // on this object later throws IllegalStateException.
            initCause(e);
        }

        @Override
        public String getCode() {
            return "internal-error";
        }

        /**
         * The level-0 parse sends an SQLException cause through addExceptionCause, which replaces
         * its text with the fixed sentence. Database detail therefore stays out of the element
         * even when m_showException is true.
         */
        @Override
        public void parse(DocumentHandler dh, boolean debug) throws Exception {
            // The request's debug flag is ignored here. m_showException decides alone, and level 0
            // means the response can carry at most the cause's toString text, never a stack trace.
            super.parse(dh, this.m_showException, 0);
        }

        @Override
        public String getLogCode() {
            return "EA_INTERNAL_ERROR";
        }

        /**
         * The wrapped throwable must not be null. A null message becomes an empty string, so the
         * array never holds null.
         */
        @Override
        public String[] getCommentParams() {
            // For example, wrapping new Exception("disk full") gives { "disk full" }, and wrapping
            // new Exception() gives { "" }.
            return m_e.getMessage() == null ?
                    new String[] { "" } : new String[] { m_e.getMessage() };
        }
    }

    /**
     * The wrapped throwable is kept but not registered as the cause.
     */
    public static class RequestRetry extends StatusException {
        static final long serialVersionUID = 1L;
        /**
         * Package-private and never passed to initCause, so getCause on this object stays null.
         */
        Throwable m_e;

        public RequestRetry(Throwable e) {
            m_e = e;
        }

        @Override
        public String getCode() {
            return "request-retry";
        }

        /**
         * Always writes the wrapped throwable's stack trace, whatever the debug flag. m_e must
         * therefore not be null when the response is written.
         */
        @Override
        public void parse(DocumentHandler dh, boolean debug) throws Exception {
            // This override skips both the debug flag and the m_inGetMessage guard. getMessage on
            // this object therefore also contains the wrapped throwable's full trace.
            dh.startElement("status", new ActionResponse.Atts(new String[] { "code" }, new String[] { getCode() }));
            StatusException.addTrace(dh, m_e);
            dh.endElement("status");
        }

        @Override
        public String getLogCode() {
            return "EA_REQUEST_RETRY";
        }
    }

    /**
     * The redirect target is exposed only through getCqServerURL. The status element carries code
     * cqRedirect and subcode redirect.
     */
    public static class CQRedirect extends StatusException {
        static final long serialVersionUID = 1L;

        /**
         * Field initializers run before the constructor body, so this argument always replaces the
         * empty default, even when it is null.
         */
        public CQRedirect(String cqServerURL) {
            this.cqServerURL = cqServerURL;
        }

        private String cqServerURL = "";

        public String getCqServerURL() {
            return this.cqServerURL;
        }

        @Override
        public String getSubcode() {
            // Constant, so every CQRedirect writes the same code and subcode whatever its URL.
            return "redirect";
        }

        @Override
        public String getLogCode() {
            return "CQ_CONTENT";
        }

        @Override
        public String getCode() {
            return "cqRedirect";
        }
    }

    /**
     * Shares the log code NCUI with NCUIRedirect while writing a different code.
     */
    public static class LearnerViewRedirect extends StatusException {
        static final long serialVersionUID = 1L;

        @Override
        public String getCode() {
            return "learner-view-redirect";
        }

        @Override
        public String getLogCode() {
            return "NCUI";
        }
    }

    /**
     * The base class has no subcode. Each nested class adds one under the same code,
     * cq-server-error.
     */
    public static class CQServerError extends StatusException {
        static final long serialVersionUID = 1L;

        /**
         * Writes code cq-server-error with subcode no-connection. NoAccess.NoConnection uses the
         * same subcode under code no-access.
         */
        public static class ConnectionError extends StatusException.CQServerError {
            static final long serialVersionUID = 1L;

            @Override
            public String getSubcode() {
                return "no-connection";
            }

            @Override
            public String getLogCode() {
                return "CQ_CONTENT";
            }
        }

        /**
         * Subcode request-error under code cq-server-error, with the same CQ_CONTENT log code as
         * every CQServerError variant.
         */
        public static class RequestError extends StatusException.CQServerError {
            static final long serialVersionUID = 1L;

            @Override
            public String getSubcode() {
                return "request-error";
            }

            @Override
            public String getLogCode() {
                return "CQ_CONTENT";
            }
        }

        /**
         * Only the subcode, configuration-error, sets this variant apart from its siblings.
         */
        public static class ConfigurationError extends StatusException.CQServerError {
            static final long serialVersionUID = 1L;

            @Override
            public String getSubcode() {
                return "configuration-error";
            }

            @Override
            public String getLogCode() {
                return "CQ_CONTENT";
            }
        }

        /**
         * Subcode repository-error. Like the other three variants, it uses the base parse and
         * therefore writes traces in debug mode.
         */
        public static class RepositoryError extends StatusException.CQServerError {
            static final long serialVersionUID = 1L;

            @Override
            public String getSubcode() {
                return "repository-error";
            }

            @Override
            public String getLogCode() {
                return "CQ_CONTENT";
            }
        }

        @Override
        public String getLogCode() {
            // Returned by the base CQServerError, which writes no subcode. Each nested class
            // repeats the same value.
            return "CQ_CONTENT";
        }

        @Override
        public String getCode() {
            return "cq-server-error";
        }
    }

    public static class NCUIRedirect extends StatusException {
        static final long serialVersionUID = 1L;

        @Override
        public String getCode() {
            return "ncui-redirect";
        }

        @Override
        public String getLogCode() {
            return "NCUI";
        }
    }

    /**
     * All nested classes report code no-access with their own subcode. A subclass that does not
     * override getLogCode inherits the log code below.
     */
    public static class NoAccess extends StatusException {
        static final long serialVersionUID = 1L;

        /**
         * Registered in the exception map, so a no-access row with subcode denied is rebuilt as
         * this class.
         */
        public static class Denied extends StatusException.NoAccess {
            static final long serialVersionUID = 1L;

            @Override
            public String getSubcode() {
                return "denied";
            }

            @Override
            public String getLogCode() {
                return "WA_NO_ACCESS_DENIED";
            }
        }

        /**
         * Not registered in the exception map, so getStatusException cannot rebuild a
         * max-extension row.
         */
        public static class MaxExtensionReached extends StatusException.NoAccess {
            static final long serialVersionUID = 1L;

            @Override
            public String getSubcode() {
                return "max-extension";
            }

            @Override
            public String getLogCode() {
                return "WA_NO_ACCESS_MAXEXTENSION";
            }
        }

        /**
         * Registered, and rebuilt from a no-access row with subcode learner.
         */
        public static class NoLearnerAccess extends StatusException.NoAccess {
            static final long serialVersionUID = 1L;

            @Override
            public String getSubcode() {
                return "learner";
            }

            @Override
            public String getLogCode() {
                return "WA_NO_ACCESS_LEARNER";
            }
        }

        /**
         * Uses the base parse, so debug output adds this object's trace after the no-access code
         * and no-consent subcode.
         */
        public static class NoConsent extends StatusException.NoAccess {
            static final long serialVersionUID = 1L;

            @Override
            public String getSubcode() {
                return "no-consent";
            }

            @Override
            public String getLogCode() {
                return "WA_NO_ACCESS_NO_CONSENT";
            }
        }

        /**
         * Not registered in the exception map; its subcode is no-passcode.
         */
        public static class NoPasscode extends StatusException.NoAccess {
            static final long serialVersionUID = 1L;

            @Override
            public String getSubcode() {
                return "no-passcode";
            }

            @Override
            public String getLogCode() {
                return "WA_NO_ACCESS_NO_PASSCODE";
            }
        }

        /**
         * Not registered in the exception map; its subcode is terms-rejected.
         */
        public static class TermsRejected extends StatusException.NoAccess {
            static final long serialVersionUID = 1L;

            @Override
            public String getSubcode() {
                return "terms-rejected";
            }

            @Override
            public String getLogCode() {
                return "WA_NO_ACCESS_TERMS_REJECTED";
            }
        }

        /**
         * status must not be null. Its status code is read in the constructor and again in
         * getSubcode.
         */
        public static class TOSException extends StatusException.NoAccess {
            static final long serialVersionUID = 1L;
            /**
             * Kept so that getSubcode can ask for the status code again. The copy written into the
             * attributes is read once, in the constructor.
             */
            private TOSAcceptanceStatus status = null;
            /**
             * Built in a constructor. parse writes it on the no-access child, not on the status
             * element.
             */
            protected AttributeList m_atts;

            /**
             * The outer element carries code "invalid" with no subcode. The no-access detail, with
             * account, principal and subcode, goes in a child element. In debug mode the trace is
             * written before that child.
             */
            @Override
            public void parse(DocumentHandler dh, boolean debug) throws Exception {
                // The outer code here is invalid, while getCode, inherited from NoAccess, returns
                // no-access. Readers of the XML see invalid, and code that calls getCode sees
                // no-access.
                dh.startElement("status", new ActionResponse.Atts(new String[] { "code" }, new String[] { "invalid" }));
                if (debug) {
                    // Written before the no-access child and without checking m_inGetMessage.
                    // getMessage passes debug false, so the message text still carries no trace.
                    StatusException.addTrace(dh, this);
                }
                dh.startElement("no-access", this.m_atts);
                dh.endElement("no-access");
                dh.endElement("status");
            }

            /**
             * Attribute order is account-id, principal-id, subcode. The two-argument form leaves
             * out account-id.
             */
            public TOSException(TOSAcceptanceStatus status, String principalId, String accountId) {
                // status.getStatusCode is called here, so a null status throws
                // NullPointerException while the object is being built.
                this.status = status;
                this.m_atts = new ActionResponse.Atts(new String[] { "account-id", "principal-id", "subcode" },
                        new String[] { accountId, principalId, status.getStatusCode() });
            }

            public TOSException(TOSAcceptanceStatus status, String principalId) {
                this.status = status;
                this.m_atts = new ActionResponse.Atts(new String[] { "principal-id", "subcode" },
                        new String[] { principalId, status.getStatusCode() });
            }

            @Override
            public String getSubcode() {
                // Reads status on every call instead of returning the value stored in m_atts.
                return this.status.getStatusCode();
            }

            @Override
            public String getLogCode() {
                return "WA_NO_ACCESS_TOS_EXCEPTION";
            }
        }

        /**
         * Registered, and rebuilt from a no-access row with subcode no-login.
         */
        public static class NoLogin extends StatusException.NoAccess {
            static final long serialVersionUID = 1L;

            @Override
            public String getSubcode() {
                return "no-login";
            }

            @Override
            public String getLogCode() {
                return "WA_NO_ACCESS_NO_LOGIN";
            }
        }

        /**
         * Not registered; its subcode is invalid-domain.
         */
        public static class InvalidDomain extends StatusException.NoAccess {
            static final long serialVersionUID = 1L;

            @Override
            public String getSubcode() {
                return "invalid-domain";
            }

            @Override
            public String getLogCode() {
                return "WA_NO_ACCESS_INVALID_DOMAIN";
            }
        }

        /**
         * Not registered; its subcode is session-expired.
         */
        public static class SessionExpired extends StatusException.NoAccess {
            static final long serialVersionUID = 1L;

            @Override
            public String getSubcode() {
                return "session-expired";
            }

            @Override
            public String getLogCode() {
                return "WA_NO_ACCESS_SESSION_EXPIRED";
            }
        }

        /**
         * Not registered; its subcode is ticket-expired.
         */
        public static class TicketExpired extends StatusException.NoAccess {
            static final long serialVersionUID = 1L;

            @Override
            public String getSubcode() {
                return "ticket-expired";
            }

            @Override
            public String getLogCode() {
                return "WA_NO_ACCESS_TICKET_EXPIRED";
            }
        }

        /**
         * Its log code WA_QUOTA_EXPIRED leaves out the NO_ACCESS part that most siblings carry.
         */
        public static class QuotaExpired extends StatusException.NoAccess {
            static final long serialVersionUID = 1L;

            @Override
            public String getSubcode() {
                return "quota-expired";
            }

            @Override
            public String getLogCode() {
                return "WA_QUOTA_EXPIRED";
            }
        }

        /**
         * Shares the log code WA_NO_ACCESS_NO_LOGIN with NoLogin, although the subcode differs.
         */
        public static class VirtualClassroomFeatureDisabled extends StatusException.NoAccess {
            static final long serialVersionUID = 1L;

            @Override
            public String getSubcode() {
                return "virtual-classroom-feature-disabled";
            }

            @Override
            public String getLogCode() {
                return "WA_NO_ACCESS_NO_LOGIN";
            }
        }

        /**
         * parse writes only the attributes fixed at construction: code no-access, subcode
         * no-quota, type and, when given, acl-type. No trace is written even in debug mode.
         */
        public static class NoQuota extends StatusException.NoAccess {
            static final long serialVersionUID = 1L;
            /**
             * Stored for getType and getCommentParams. Its copy in m_atts is fixed at
             * construction.
             */
            private String m_type;
            /**
             * Set only by the two-argument constructor; null otherwise.
             */
            private String m_aclType;
            protected AttributeList m_atts;

            /**
             * getSubcode returns a constant, so reading it inside the constructor is not
             * order-sensitive.
             */
            public NoQuota(String type) {
                this.m_type = type;
                // For example, NoQuota("meeting") writes code no-access, subcode no-quota and type
                // meeting, and no acl-type attribute.
                this.m_atts = new ActionResponse.Atts(new String[] { "code", "subcode", "type" },
                        new String[] { "no-access", getSubcode(), type });
            }

            public NoQuota(String type, String aclType) {
                this.m_type = type;
                this.m_aclType = aclType;
                // Four attributes are listed even when aclType is null; the value array then keeps
                // a null entry for acl-type.
                this.m_atts = new ActionResponse.Atts(new String[] { "code", "subcode", "type", "acl-type" },
                        new String[] { "no-access", getSubcode(), type, aclType });
            }

            @Override
            public String getSubcode() {
                return "no-quota";
            }

            public String getType() {
                return this.m_type;
            }

            @Override
            public void parse(DocumentHandler dh, boolean debug) throws Exception {
                dh.startElement("status", this.m_atts);
                dh.endElement("status");
            }

            @Override
            public String getLogCode() {
                return "EA_NO_ACCESS_NO_QUOTA";
            }

            /**
             * The acl type is null when the one-argument constructor was used.
             */
            @Override
            public String[] getCommentParams() {
                return new String[] { this.m_type, this.m_aclType };
            }
        }

        /**
         * Registered, and rebuilt from a no-access row with subcode not-available.
         */
        public static class NotAvailable extends StatusException.NoAccess {
            static final long serialVersionUID = 1L;

            @Override
            public String getSubcode() {
                return "not-available";
            }

            @Override
            public String getLogCode() {
                return "EA_NO_ACCESS_NOT_AVAILABLE";
            }
        }

        /**
         * Shares the subcode no-connection with CQServerError.ConnectionError; the code tells them
         * apart.
         */
        public static class NoConnection extends StatusException.NoAccess {
            @Override
            public String getSubcode() {
                return "no-connection";
            }

            @Override
            public String getLogCode() {
                return "ES_DB_CONNECTION_TIME_OUT";
            }
        }

        /**
         * The base parse writes code no-access and subcode no-server.
         */
        public static class NoServer extends StatusException.NoAccess {
            static final long serialVersionUID = 1L;
            protected AttributeList m_atts;

            public NoServer(String lang) {
                this.m_atts = new ActionResponse.Atts(new String[] { "lang" }, new String[] { lang });
            }

            @Override
            public String getSubcode() {
                return "no-server";
            }

            @Override
            public String getLogCode() {
                return "EA_NO_ACCESS_NO_SERVER";
            }
        }

        /**
         * Registered under no-access#no-retry and rebuilt through its implicit public constructor.
         */
        public static class NoRetry extends StatusException.NoAccess {
            static final long serialVersionUID = 1L;

            @Override
            public String getSubcode() {
                return "no-retry";
            }

            @Override
            public String getLogCode() {
                return "EA_NO_ACCESS_NO_RETRY";
            }
        }

        /**
         * The secure path is only available through getSecurePath. The base parse writes just the
         * code and subcode.
         */
        public static class NotSecure extends StatusException.NoAccess {
            static final long serialVersionUID = 1L;
            /**
             * Null unless a path is passed. No parse method reads it.
             */
            private String m_securePath = null;

            public NotSecure(String securePath) {
                this.m_securePath = securePath;
            }

            @Override
            public String getSubcode() {
                return "not-secure";
            }

            public String getSecurePath() {
                return this.m_securePath;
            }

            @Override
            public String getLogCode() {
                return "EA_NO_ACCESS_NOT_SECURE";
            }
        }

        /**
         * Not registered in the exception map; its subcode is no-external-user-modification.
         */
        public static class NoExternalUserModification extends StatusException.NoAccess {
            static final long serialVersionUID = 1L;

            @Override
            public String getSubcode() {
                return "no-external-user-modification";
            }

            @Override
            public String getLogCode() {
                return "EA_NO_ACCESS_NO_EXTERNAL_USER_MODIFICATION";
            }
        }

        /**
         * Registered, and rebuilt from a no-access row with subcode account-expired.
         */
        public static class AccountExpired extends StatusException.NoAccess {
            static final long serialVersionUID = 1L;

            @Override
            public String getSubcode() {
                return "account-expired";
            }

            @Override
            public String getLogCode() {
                return "EA_NO_ACCESS_ACCOUNT_EXPIRED";
            }
        }

        /**
         * The subcode pending-license is shorter than the class name suggests; rows must use that
         * exact string to find this class.
         */
        public static class PendingLicenseAgreement extends StatusException.NoAccess {
            static final long serialVersionUID = 1L;

            @Override
            public String getSubcode() {
                return "pending-license";
            }

            @Override
            public String getLogCode() {
                return "EA_NO_ACCESS_PENDING_LICENSE";
            }
        }

        /**
         * Registered under no-access#pending-activation.
         */
        public static class PendingActivation extends StatusException.NoAccess {
            static final long serialVersionUID = 1L;

            @Override
            public String getSubcode() {
                return "pending-activation";
            }

            @Override
            public String getLogCode() {
                return "EA_NO_ACCESS_PENDING_ACTIVATION";
            }
        }

        /**
         * Registered under no-access#no-license-file.
         */
        public static class NoLicenseFile extends StatusException.NoAccess {
            static final long serialVersionUID = 1L;

            @Override
            public String getSubcode() {
                return "no-license-file";
            }

            @Override
            public String getLogCode() {
                return "EA_NO_ACCESS_NO_LICENSE_FILE";
            }
        }

        /**
         * Registered under no-access#account-suspended-by-hosted. It uses the base parse, unlike
         * AccountSuspended.
         */
        public static class AccountSuspendedByHosted extends StatusException.NoAccess {
            static final long serialVersionUID = 1L;

            @Override
            public String getSubcode() {
                return "account-suspended-by-hosted";
            }

            @Override
            public String getLogCode() {
                return "EA_NO_ACCESS_ACCOUNT_SUSPENDED_BY_HOSTED";
            }
        }

        /**
         * Registered last in initExceptionMap, under no-access#account-under-maintenance.
         */
        public static class AccountUnderMaintenance extends StatusException.NoAccess {
            static final long serialVersionUID = 1L;

            @Override
            public String getSubcode() {
                return "account-under-maintenance";
            }

            @Override
            public String getLogCode() {
                return "EA_NO_ACCESS_ACCOUNT_UNDER_MAINTENANCE";
            }
        }

        /**
         * parse writes code "invalid" with no subcode. The redirect URL and account id go in a
         * no-access child element.
         */
        public static class AccountSuspended extends StatusException.NoAccess {
            static final long serialVersionUID = 1L;
            String redirectURL = "/";
            protected AttributeList m_atts;

            public AccountSuspended(String redirectURL, String accountId) {
                // Both arguments go only into this attribute list, in the order redirect-url then
                // account-id.
                this.m_atts = new ActionResponse.Atts(new String[] { "redirect-url", "account-id" },
                        new String[] { redirectURL, accountId });
            }

            @Override
            public String getSubcode() {
                return "account-suspended";
            }

            @Override
            public void parse(DocumentHandler dh, boolean debug) throws Exception {
                // getSubcode is not written here, so a reader of the XML sees code invalid with no
                // subcode at all.
                dh.startElement("status", new ActionResponse.Atts(new String[] { "code" }, new String[] { "invalid" }));
                if (debug) {
                    StatusException.addTrace(dh, this);
                }
                dh.startElement("no-access", this.m_atts);
                dh.endElement("no-access");
                dh.endElement("status");
            }

            @Override
            public String getLogCode() {
                return "EA_NO_ACCESS_ACCOUNT_SUSPENDED";
            }
        }

        /**
         * parse writes code "invalid" with subcode password-expired. The account and user ids go
         * in a no-access child element.
         */
        public static class PasswordExpired extends StatusException.NoAccess {
            static final long serialVersionUID = 1L;
            protected AttributeList m_atts;

            public PasswordExpired(String accountId, String userId) {
                this.m_atts = new ActionResponse.Atts(new String[] { "account-id", "user-id" },
                        new String[] { accountId, userId });
            }

            @Override
            public String getSubcode() {
                return "password-expired";
            }

            @Override
            public void parse(DocumentHandler dh, boolean debug) throws Exception {
                // Unlike AccountSuspended, the outer element carries a subcode, password-expired,
                // next to code invalid.
                dh.startElement("status", new ActionResponse.Atts(new String[] { "code", "subcode" },
                        new String[] { "invalid", getSubcode() }));
                if (debug) {
                    StatusException.addTrace(dh, this);
                }
                // The child carries account-id then user-id, in the order given to the
                // constructor.
                dh.startElement("no-access", this.m_atts);
                dh.endElement("no-access");
                dh.endElement("status");
            }

            @Override
            public String getLogCode() {
                return "EA_NO_ACCESS_PASSWORD_EXPIRED";
            }
        }

        public static class ScoNotStarted extends StatusException.NoAccess {
            static final long serialVersionUID = 1L;

            @Override
            public String getSubcode() {
                return "sco-not-started";
            }

            @Override
            public String getLogCode() {
                return "WA_NO_ACCESS_SCO_NOT_STARTED";
            }
        }

        /**
         * Not registered. Its log code NO_ACCESS_SOURCE_SCO has no WA_ or EA_ prefix.
         */
        public static class DeniedOnSourceSco extends StatusException.NoAccess {
            static final long serialVersionUID = 1L;

            @Override
            public String getSubcode() {
                return "no-access-source-sco";
            }

            @Override
            public String getLogCode() {
                return "NO_ACCESS_SOURCE_SCO";
            }
        }

        public static class ScoExpired extends StatusException.NoAccess {
            static final long serialVersionUID = 1L;

            @Override
            public String getSubcode() {
                return "sco-expired";
            }

            @Override
            public String getLogCode() {
                return "WA_NO_ACCESS_SCO_EXPIRED";
            }
        }

        /**
         * rightZone is exposed as a field for callers; it is not written into the status element.
         */
        public static class WrongZone extends StatusException.NoAccess {
            static final long serialVersionUID = 1L;
            /**
             * Public and final, set once in the constructor.
             */
            public final long rightZone;

            public WrongZone(long zone) {
                this.rightZone = zone;
            }

            @Override
            public String getSubcode() {
                return "wrong-zone";
            }

            @Override
            public String getLogCode() {
                return "EA_NO_ACCESS_WRONG_ZONE";
            }
        }

        /**
         * Takes its log code from NoAccess.
         */
        public static class LearningPathBlocked extends StatusException.NoAccess {
            static final long serialVersionUID = 1L;

            @Override
            public String getSubcode() {
                return "learning-path-blocked";
            }
        }

        /**
         * Not registered; subcode limit-reached, log code LIMIT_REACHED.
         */
        public static class LimitReached extends StatusException.NoAccess {
            static final long serialVersionUID = 1L;

            @Override
            public String getSubcode() {
                return "limit-reached";
            }

            @Override
            public String getLogCode() {
                return "LIMIT_REACHED";
            }
        }

        /**
         * Not registered; subcode cancelled, log code CANCELLED.
         */
        public static class Cancelled extends StatusException.NoAccess {
            static final long serialVersionUID = 1L;

            @Override
            public String getSubcode() {
                return "cancelled";
            }

            @Override
            public String getLogCode() {
                return "CANCELLED";
            }
        }

        /**
         * Not registered; subcode named-host-meeting-limit.
         */
        public static class NamedHostMeetingLimit extends StatusException.NoAccess {
            static final long serialVersionUID = 1L;

            @Override
            public String getSubcode() {
                return "named-host-meeting-limit";
            }

            @Override
            public String getLogCode() {
                return "NAMED_HOST_MEETING_LIMIT";
            }
        }

        /**
         * Not registered; subcode named-host-virtualclassroom-limit.
         */
        public static class NamedHostVirtualClassroomLimit extends StatusException.NoAccess {
            static final long serialVersionUID = 1L;

            @Override
            public String getSubcode() {
                return "named-host-virtualclassroom-limit";
            }

            @Override
            public String getLogCode() {
                return "NAMED_HOST_VIRTUALCLASSROOM_LIMIT";
            }
        }

        /**
         * Shared by every nested class, except the ones whose own parse writes a different code;
         * see TOSException, AccountSuspended and PasswordExpired.
         */
        @Override
        public String getCode() {
            return "no-access";
        }

        /**
         * Inherited by LearningPathBlocked, which has no log code of its own, and by any other
         * subclass that does not override it.
         */
        @Override
        public String getLogCode() {
            return "EA_NO_ACCESS_LEARNING_PATH_BLOCKED";
        }
    }

    /**
     * The status element always carries code ext-error and this subcode. List entries, when
     * present, are written as ext-error child elements.
     */
    public static class ExtError extends StatusException {
        static final long serialVersionUID = 1L;
        /**
         * Set only by the two-argument constructor and stored as the same reference, so later
         * changes to the caller's list appear in parse output and in getList.
         */
        private List m_list;
        /**
         * Read by parse and returned by getAttributeList. It stays null unless something assigns
         * it.
         */
        protected AttributeList m_atts;
        /**
         * Returned by getSubcode and may be null.
         */
        private String m_subcode;

        public List getList() {
            return m_list;
        }

        public AttributeList getAttributeList() {
            return m_atts;
        }

        /**
         * The form used by getStatusException for rows with code ext-error. It leaves the list and
         * attributes null, so parse writes only the status element.
         */
        public ExtError(String subcode) {
            this.m_subcode = subcode;
        }

        public ExtError(String subcode, List list) {
            this.m_subcode = subcode;
            this.m_list = list;
        }

        @Override
        public String getCode() {
            return "ext-error";
        }

        @Override
        public String getSubcode() {
            return this.m_subcode;
        }

        @Override
        public void parse(DocumentHandler dh, boolean debug) throws Exception {
            // Read once and reused as the child element name, so every child is an ext-error
            // element.
            String code = getCode();
            // Unlike the base parse, this writes the subcode attribute even when it is null.
            dh.startElement("status", new ActionResponse.Atts(new String[] { "code", "subcode" },
                    new String[] { code, getSubcode() }));
            // A child element named after the code, ext-error, is written only when attributes
            // were set; the debug trace goes with it.
            if (null != m_atts) {
                if (debug) {
                    StatusException.addTrace(dh, this);
                }
                dh.startElement(code, m_atts);
                dh.endElement(code);
            }
            if (null != m_list) {
                // Entries are written in the list's iteration order.
                Iterator i = m_list.iterator();
                while (i.hasNext()) {
                    // Every list entry must be a StatusException.Invalid; any other type fails
                    // with ClassCastException. Each child takes its attributes from the entry, not
                    // from this object.
                    StatusException.Invalid e = (StatusException.Invalid) i.next();
                    if (debug) {
                        StatusException.addTrace(dh, e);
                    }
                    // Each child takes e.m_atts, so an entry built from a list, which has no
                    // attributes of its own, passes a null attribute list to startElement.
                    dh.startElement(code, e.m_atts);
                    dh.endElement(code);
                }
            }
            dh.endElement("status");
        }

        @Override
        public String getLogCode() {
            return "EA_EXT_ERROR";
        }
    }

    /**
     * The outer status element carries only code "invalid". The subcode and the field details live
     * in the attributes of the invalid child element.
     */
    public static class Invalid extends StatusException {
        static final long serialVersionUID = 1L;
        /**
         * Set only by the public list constructor; subclasses leave it null.
         */
        private List m_list;
        /**
         * Set by the constructors of the attribute-based subclasses. The list form and
         * UserSuspended leave it null, and then no invalid child is written for the object itself.
         */
        protected AttributeList m_atts;
        /**
         * Set only by the Duplicate and DuplicateAccountName constructors that take a map. parse
         * writes it as an extra-info element.
         */
        protected Map<String, Object> m_extraInfo = null;

        public List getList() {
            return m_list;
        }

        public AttributeList getAttributeList() {
            return m_atts;
        }

        /**
         * Returns the stored map itself, not a copy.
         */
        public Map<String, Object> getExtraInfo() {
            return m_extraInfo;
        }

        public static class Range extends StatusException.Invalid {
            static final long serialVersionUID = 1L;
            /**
             * Kept for getCommentParams, which returns both bounds as given, nulls included.
             */
            private String m_min;
            private String m_max;

            /**
             * The bounds written depend on which are given. With only max, only max is written;
             * with only min, only min is written. With both, or with neither, the min and max
             * attributes are both written, for example Range("size", t, "1", "10") writes min 1
             * and max 10.
             */
            public Range(String field, int type, String min, String max) {
                this.m_min = min;
                this.m_max = max;
                // Tests the only-max case first and then only-min. Every other combination falls
                // to the last branch.
                if ((min == null) && (max != null))
                    this.m_atts = new ActionResponse.Atts(new String[] { "field", "type", "subcode", "max" },
                            new String[] { field, Row.typeName(type), "range", max });
                else if ((min != null) && (max == null))
                    this.m_atts = new ActionResponse.Atts(new String[] { "field", "type", "subcode", "min" },
                            new String[] { field, Row.typeName(type), "range", min });
                else
                    this.m_atts = new ActionResponse.Atts(new String[] { "field", "type", "subcode", "min", "max" },
                            new String[] { field, Row.typeName(type), "range", min, max });
            }

            /**
             * The int form always writes both bounds as decimal text.
             */
            public Range(String field, int type, int min, int max) {
                // For example, Range("count", t, 0, 100) becomes the String form with "0" and
                // "100". Both bounds are non-null, so both attributes are written.
                this(field, type, String.valueOf(min), String.valueOf(max));
            }

            @Override
            public String getSubcode() {
                return "range";
            }

            @Override
            public String getLogCode() {
                return "WA_INVALID_RANGE";
            }

            @Override
            public String[] getCommentParams() {
                return new String[] { this.m_min, this.m_max };
            }
        }

        public static class SessionScheduleConflict extends StatusException.Invalid {
            static final long serialVersionUID = 1L;
            /**
             * Built once when the class is initialized. getLogCode only reads it.
             */
            private static final Map<String, String> subcodeToLogCodeMap = new HashMap<String, String>() {
                {
                    put("session-schedule-conflict", "WA_SESSION_SCHEDULE_CONFLICT");
                    put("session-schedule-conflict-on-license-and-room", "WA_SESSION_SCHEDULE_CONFLICT_ON_LICENSE_AND_ROOM");
                    put("session-schedule-conflict-on-room", "WA_SESSION_SCHEDULE_CONFLICT_ON_ROOM");
                    put("session-schedule-conflict-on-license", "WA_SESSION_SCHEDULE_CONFLICT_ON_LICENSE");
                }
            };
            private String m_subcode;
            private String m_sessionname;
            private String m_seminarname;

            /**
             * The caller chooses the subcode. The session and seminar names are written under the
             * attribute names min and max.
             */
            public SessionScheduleConflict(String field, int type, String subcode, String sessionname, String seminarname) {
                this.m_sessionname = sessionname;
                this.m_seminarname = seminarname;
                // Not checked against subcodeToLogCodeMap; any string is accepted and written as
                // the subcode.
                this.m_subcode = subcode;
                // For example, subcode session-schedule-conflict-on-room with session Intro and
                // seminar Spring writes min Intro and max Spring.
                this.m_atts = new ActionResponse.Atts(new String[] { "field", "type", "subcode", "min", "max" },
                        new String[] { field, Row.typeName(type), subcode, sessionname, seminarname });
            }

            @Override
            public String getSubcode() {
                return this.m_subcode;
            }

            /**
             * Returns null for any subcode not listed in subcodeToLogCodeMap.
             */
            @Override
            public String getLogCode() {
                return subcodeToLogCodeMap.get(this.m_subcode);
            }

            @Override
            public String[] getCommentParams() {
                // Session name first, then seminar name, matching the min and max attributes.
                return new String[] { this.m_sessionname, this.m_seminarname };
            }
        }

        public static class LargrSessionScheduleError extends StatusException.Invalid {
            static final long serialVersionUID = 1L;
            /**
             * Stored for getCommentParams, which returns the threshold and then the buffer.
             */
            private String m_quotaTreshold;
            private String m_scheduleBuffer;

            /**
             * The quota threshold is written as min and the schedule buffer as max.
             */
            public LargrSessionScheduleError(String field, int type, String quotaTreshold, String scheduleBuffer) {
                this.m_quotaTreshold = quotaTreshold;
                this.m_scheduleBuffer = scheduleBuffer;
                // The subcode is fixed to large-session-schedule-error, whatever the arguments.
                this.m_atts = new ActionResponse.Atts(new String[] { "field", "type", "subcode", "min", "max" },
                        new String[] { field, Row.typeName(type), "large-session-schedule-error", quotaTreshold,
                                scheduleBuffer });
            }

            @Override
            public String getSubcode() {
                return "large-session-schedule-error";
            }

            @Override
            public String getLogCode() {
                return "WA_LARGE_SESSION_SCHEDULE_ERROR";
            }

            @Override
            public String[] getCommentParams() {
                return new String[] { this.m_quotaTreshold, this.m_scheduleBuffer };
            }
        }

        public static class ValueGreaterThanOrEqual extends StatusException.Invalid {
            static final long serialVersionUID = 1L;
            private String m_min;

            /**
             * min is written as given. A null min still produces the min attribute, with a null
             * value.
             */
            public ValueGreaterThanOrEqual(String field, int type, String min) {
                this.m_min = min;
                this.m_atts = new ActionResponse.Atts(new String[] { "field", "type", "subcode", "min" },
                        new String[] { field, Row.typeName(type), "value-gte", min });
            }

            /**
             * The long argument is written as decimal text in the min attribute.
             */
            public ValueGreaterThanOrEqual(String field, int type, long min) {
                // For example, a limit of 5L becomes the text "5" and then follows the String
                // constructor.
                this(field, type, String.valueOf(min));
            }

            @Override
            public String getSubcode() {
                return "value-gte";
            }

            @Override
            public String getLogCode() {
                return "WA_INVALID_VALUE_GTE";
            }

            @Override
            public String[] getCommentParams() {
                return new String[] { this.m_min };
            }
        }

        public static class ValueLessThanOrEqual extends StatusException.Invalid {
            static final long serialVersionUID = 1L;
            String m_max;

            public ValueLessThanOrEqual(String field, int type, String max) {
                this.m_max = max;
                this.m_atts = new ActionResponse.Atts(new String[] { "field", "type", "subcode", "max" },
                        new String[] { field, Row.typeName(type), "value-lte", max });
            }

            /**
             * The long argument is written as the max attribute.
             */
            public ValueLessThanOrEqual(String field, int type, long min) {
                // For example, 100L is written as max "100", and getCommentParams then returns {
                // "100" }.
                this(field, type, String.valueOf(min));
            }

            @Override
            public String getSubcode() {
                return "value-lte";
            }

            @Override
            public String getLogCode() {
                return "WA_INVALID_VALUE_LTE";
            }

            @Override
            public String[] getCommentParams() {
                return new String[] { this.m_max };
            }
        }

        public static class Duplicate extends StatusException.Invalid {
            static final long serialVersionUID = 1L;
            private String m_field;

            public Duplicate(String field, int type) {
                this.m_field = field;
                this.m_atts = new ActionResponse.Atts(new String[] { "field", "type", "subcode" },
                        new String[] { field, Row.typeName(type), "duplicate" });
            }

            /**
             * Same attributes as the two-argument form; only extraInfo is added.
             */
            public Duplicate(String field, int type, Map<String, Object> extraInfo) {
                this.m_field = field;
                this.m_atts = new ActionResponse.Atts(new String[] { "field", "type", "subcode" },
                        new String[] { field, Row.typeName(type), "duplicate" });
                // The inherited Invalid.parse writes each entry of this map through
                // ActionResponse.Response.parse, inside an extra-info element that follows the
                // invalid child.
                this.m_extraInfo = extraInfo;
            }

            @Override
            public String getSubcode() {
                return "duplicate";
            }

            @Override
            public String getLogCode() {
                return "WA_INVALID_DUPLICATE";
            }

            @Override
            public String[] getCommentParams() {
                return new String[] { this.m_field };
            }
        }

        public static class DuplicateAccountName extends StatusException.Invalid {
            public static String ACCOUNT_CREATING = "account-creating";
            public static String ACCOUNT_CREATED = "account-created";
            static final long serialVersionUID = 1L;

            public DuplicateAccountName(String accountName, String status) {
                // No field or type attribute. The order is accountName, status, subcode.
                this.m_atts = new ActionResponse.Atts(new String[] { "accountName", "status", "subcode" },
                        new String[] { accountName, status, "duplicate-account-name" });
            }

            public DuplicateAccountName(String accountName, Map<String, Object> extraInfo, String status) {
                this.m_atts = new ActionResponse.Atts(new String[] { "accountName", "status", "subcode" },
                        new String[] { accountName, status, "duplicate-account-name" });
                // Written by the inherited Invalid.parse; getExtraInfo returns the same map.
                this.m_extraInfo = extraInfo;
            }

            /**
             * getCommentParams is not overridden, so the base returns null for this class.
             */
            @Override
            public String getSubcode() {
                return "duplicate-account-name";
            }

            @Override
            public String getLogCode() {
                return "DUPLICATE_ACCOUNT_NAME";
            }
        }

        public static class Missing extends StatusException.Invalid {
            static final long serialVersionUID = 1L;
            /**
             * Kept only for getCommentParams, together with m_type.
             */
            private String m_field = null;
            private int m_type = 0;

            public Missing(String field, int type) {
                this.m_field = field;
                this.m_type = type;
                this.m_atts = new ActionResponse.Atts(new String[] { "field", "type", "subcode" },
                        new String[] { field, Row.typeName(type), "missing" });
            }

            @Override
            public String getSubcode() {
                return "missing";
            }

            @Override
            public String getLogCode() {
                return "WA_INVALID_MISSING";
            }

            @Override
            public String[] getCommentParams() {
                // The type is given as its int code in decimal, for example "4", not as the type
                // name.
                return new String[] { this.m_field, String.valueOf(this.m_type) };
            }
        }

        /**
         * Reports subcode "missing" and log code WA_INVALID_MISSING, the same as Missing, and adds
         * an interaction-id attribute.
         */
        public static class MissingIntercation extends StatusException.Invalid {
            static final long serialVersionUID = 1L;
            private String m_field = null;
            private int m_type = 0;
            private long m_interactionId;

            public MissingIntercation(String field, int type, long interactionId) {
                this.m_field = field;
                this.m_type = type;
                this.m_interactionId = interactionId;
                // For example, interactionId 42 is written as interaction-id "42", after field,
                // type and subcode.
                this.m_atts = new ActionResponse.Atts(new String[] { "field", "type", "subcode", "interaction-id" },
                        new String[] { field, Row.typeName(type), "missing", Long.toString(interactionId) });
            }

            @Override
            public String getSubcode() {
                return "missing";
            }

            /**
             * Returns the id passed to the constructor.
             */
            public long getIntercation() {
                return this.m_interactionId;
            }

            @Override
            public String getLogCode() {
                return "WA_INVALID_MISSING";
            }

            @Override
            public String[] getCommentParams() {
                return new String[] { this.m_field, String.valueOf(this.m_type) };
            }
        }

        public static class Format extends StatusException.Invalid {
            static final long serialVersionUID = 1L;
            private String m_field = null;
            private int m_type = 0;
            /**
             * This initializer runs before either constructor body. The two-argument form
             * therefore writes "format", while the four-argument form replaces it with rule.
             */
            private String m_subcode = "format";

            public Format(String field, int type) {
                this.m_field = field;
                this.m_type = type;
                this.m_atts = new ActionResponse.Atts(new String[] { "field", "type", "subcode" },
                        new String[] { field, Row.typeName(type), this.m_subcode });
            }

            /**
             * The caller's rule becomes the subcode, and ruleConstraint is written in the min
             * attribute.
             */
            public Format(String field, int type, String rule, String ruleConstraint) {
                this.m_field = field;
                this.m_type = type;
                // A null rule makes both the subcode attribute and getSubcode null.
                this.m_subcode = rule;
                this.m_atts = new ActionResponse.Atts(new String[] { "field", "type", "subcode", "min" },
                        new String[] { field, Row.typeName(type), this.m_subcode, ruleConstraint });
            }

            @Override
            public String getSubcode() {
                return this.m_subcode;
            }

            @Override
            public String getLogCode() {
                return "WA_INVALID_FORMAT";
            }

            @Override
            public String[] getCommentParams() {
                // Same shape as Missing: the field, then the int type in decimal.
                return new String[] { this.m_field, String.valueOf(this.m_type) };
            }
        }

        public static class TelephonyField extends StatusException.Invalid {
            static final long serialVersionUID = 1L;
            private String m_telephonyAdaptor = "";

            public TelephonyField(String field, int type) {
                // getSubcode returns a constant, so calling it during construction gives
                // telephony-field.
                this.m_atts = new ActionResponse.Atts(new String[] { "field", "type", "subcode" },
                        new String[] { field, Row.typeName(type), getSubcode() });
            }

            /**
             * m_telephonyAdaptor is assigned before getTelephonyAdaptor is read below. The
             * two-argument form keeps the empty default and writes no adaptor attribute.
             */
            public TelephonyField(String field, int type, String telephonyAdaptor) {
                this.m_telephonyAdaptor = telephonyAdaptor;
                this.m_atts = new ActionResponse.Atts(new String[] { "field", "type", "subcode", "telephony-adaptor" },
                        new String[] { field, Row.typeName(type), getSubcode(), getTelephonyAdaptor() });
            }

            @Override
            public String getSubcode() {
                return "telephony-field";
            }

            @Override
            public String getLogCode() {
                return "WA_INVALID_TELEPHONY_FIELD";
            }

            public String getTelephonyAdaptor() {
                return this.m_telephonyAdaptor;
            }
        }

        public static class Passcode extends StatusException.Invalid {
            static final long serialVersionUID = 1L;
            private String m_field;

            public Passcode(String field, int type) {
                this.m_field = field;
                // getSubcode is a constant, so this call during construction gives
                // invalid-passcode.
                this.m_atts = new ActionResponse.Atts(new String[] { "field", "type", "subcode" },
                        new String[] { field, Row.typeName(type), getSubcode() });
            }

            @Override
            public String getSubcode() {
                return "invalid-passcode";
            }

            @Override
            public String getLogCode() {
                return "WA_INVALID_PASSCODE";
            }

            @Override
            public String[] getCommentParams() {
                return new String[] { this.m_field };
            }
        }

        /**
         * Shares the log code WA_INVALID_PASSCODE with Passcode; only the subcode tells them
         * apart.
         */
        public static class RecordingPasscode extends StatusException.Invalid {
            static final long serialVersionUID = 1L;
            private String m_field;

            public RecordingPasscode(String field, int type) {
                this.m_field = field;
                this.m_atts = new ActionResponse.Atts(new String[] { "field", "type", "subcode" },
                        new String[] { field, Row.typeName(type), getSubcode() });
            }

            @Override
            public String getSubcode() {
                return "invalid-recording-passcode";
            }

            @Override
            public String getLogCode() {
                return "WA_INVALID_PASSCODE";
            }

            @Override
            public String[] getCommentParams() {
                return new String[] { this.m_field };
            }
        }

        /**
         * Uses a constant subcode read during construction, like Passcode.
         */
        public static class RecordingJobInProgress extends StatusException.Invalid {
            static final long serialVersionUID = 1L;
            private String m_field;

            public RecordingJobInProgress(String field, int type) {
                this.m_field = field;
                this.m_atts = new ActionResponse.Atts(new String[] { "field", "type", "subcode" },
                        new String[] { field, Row.typeName(type), getSubcode() });
            }

            @Override
            public String getSubcode() {
                return "invalid-recording-job-in-progress";
            }

            @Override
            public String getLogCode() {
                return "WA_INVALID_RECORDING_JOB_IN_PROGRESS";
            }

            @Override
            public String[] getCommentParams() {
                return new String[] { this.m_field };
            }
        }

        /**
         * Registered under invalid#no-such-item.
         */
        public static class NoSuchItem extends StatusException.Invalid {
            static final long serialVersionUID = 1L;
            private String m_field;

            public NoSuchItem(String field, int type) {
                this.m_field = field;
                this.m_atts = new ActionResponse.Atts(new String[] { "field", "type", "subcode" },
                        new String[] { field, Row.typeName(type), "no-such-item" });
            }

            @Override
            public String getSubcode() {
                return "no-such-item";
            }

            @Override
            public String getLogCode() {
                return "WA_INVALID_NO_SUCH_ITEM";
            }

            @Override
            public String[] getCommentParams() {
                return new String[] { this.m_field };
            }
        }

        /**
         * getField returns the same field that the attribute list carries.
         */
        public static class NotAllowed extends StatusException.Invalid {
            static final long serialVersionUID = 1L;
            private String m_field;

            public NotAllowed(String field, int type) {
                this.m_field = field;
                this.m_atts = new ActionResponse.Atts(new String[] { "field", "type", "subcode" },
                        new String[] { field, Row.typeName(type), "not-allowed" });
            }

            @Override
            public String getSubcode() {
                return "not-allowed";
            }

            public String getField() {
                return this.m_field;
            }

            @Override
            public String getLogCode() {
                return "WA_INVALID_NOT_ALLOWED";
            }

            @Override
            public String[] getCommentParams() {
                return new String[] { this.m_field };
            }
        }

        public static class InvalidCommand extends StatusException.Invalid {
            private static final String SUBCODE = "invalid-command";
            private static final long serialVersionUID = -3160289643775164182L;
            private String command;

            /**
             * Writes a command attribute in place of field, with the type attribute set from
             * Row.typeName(0).
             */
            public InvalidCommand(String command) {
                this.command = command;
                // 0 is the code that typeToInt gives for the name string.
                this.m_atts = new ActionResponse.Atts(new String[] { "command", "type", "subcode" },
                        new String[] { command, Row.typeName(0), "invalid-command" });
            }

            @Override
            public String getSubcode() {
                return "invalid-command";
            }

            public String getCommand() {
                return this.command;
            }

            @Override
            public String getLogCode() {
                return "WA_INVALID_COMMAND";
            }

            @Override
            public String[] getCommentParams() {
                return new String[] { this.command };
            }
        }

        public static class IllegalValue extends StatusException.Invalid {
            static final long serialVersionUID = 1L;
            private String m_field;

            /**
             * The field is kept for getField and getCommentParams; the attribute list holds its
             * own copy of the reference.
             */
            public IllegalValue(String field, int type) {
                this.m_field = field;
                this.m_atts = new ActionResponse.Atts(new String[] { "field", "type", "subcode" },
                        new String[] { field, Row.typeName(type), "illegal-value" });
            }

            @Override
            public String getSubcode() {
                return "illegal-value";
            }

            public String getField() {
                return this.m_field;
            }

            @Override
            public String getLogCode() {
                return "WA_INVALID_ILLEGAL_VALUE";
            }

            @Override
            public String[] getCommentParams() {
                return new String[] { this.m_field };
            }
        }

        /**
         * Registered under invalid#illegal-operation. getCommentParams is not overridden, so it
         * returns null.
         */
        public static class IllegalOperation extends StatusException.Invalid {
            static final long serialVersionUID = 1L;

            public IllegalOperation(String field, int type) {
                this.m_atts = new ActionResponse.Atts(new String[] { "field", "type", "subcode" },
                        new String[] { field, Row.typeName(type), "illegal-operation" });
            }

            @Override
            public String getSubcode() {
                return "illegal-operation";
            }

            @Override
            public String getLogCode() {
                return "WA_INVALID_ILLEGAL_OPERATION";
            }
        }

        /**
         * Registered under invalid#illegal-parent.
         */
        public static class IllegalParent extends StatusException.Invalid {
            static final long serialVersionUID = 1L;

            public IllegalParent(String field, int type) {
                this.m_atts = new ActionResponse.Atts(new String[] { "field", "type", "subcode" },
                        new String[] { field, Row.typeName(type), "illegal-parent" });
            }

            @Override
            public String getSubcode() {
                return "illegal-parent";
            }

            @Override
            public String getLogCode() {
                return "WA_INVALID_ILLEGAL_PARENT";
            }
        }

        /**
         * Not registered; subcode cluster-capacity-overload.
         */
        public static class ClusterCapacityOverload extends StatusException.Invalid {
            static final long serialVersionUID = 1L;

            public ClusterCapacityOverload(String field, int type) {
                this.m_atts = new ActionResponse.Atts(new String[] { "field", "type", "subcode" },
                        new String[] { field, Row.typeName(type), "cluster-capacity-overload" });
            }

            @Override
            public String getSubcode() {
                return "cluster-capacity-overload";
            }

            @Override
            public String getLogCode() {
                return "WA_CLUSTER_CAPACITY_OVERLOAD";
            }
        }

        /**
         * Registered under invalid#recording-download-in-progress.
         */
        public static class RecDwnldInProgress extends StatusException.Invalid {
            static final long serialVersionUID = 1L;

            public RecDwnldInProgress(String field, int type) {
                this.m_atts = new ActionResponse.Atts(new String[] { "field", "type", "subcode" },
                        new String[] { field, Row.typeName(type), "recording-download-in-progress" });
            }

            @Override
            public String getSubcode() {
                return "recording-download-in-progress";
            }

            @Override
            public String getLogCode() {
                return "WA_RECORDING_DOWNLOAD_IN_PROGRESS";
            }
        }

        /**
         * Registered under invalid#recording-is-in-progress.
         */
        public static class RecIsInProgress extends StatusException.Invalid {
            static final long serialVersionUID = 1L;

            public RecIsInProgress(String field, int type) {
                this.m_atts = new ActionResponse.Atts(new String[] { "field", "type", "subcode" },
                        new String[] { field, Row.typeName(type), "recording-is-in-progress" });
            }

            @Override
            public String getSubcode() {
                return "recording-is-in-progress";
            }

            @Override
            public String getLogCode() {
                return "WA_RECORDING_IS_IN_PROGRESS";
            }
        }

        public static class NoUserFound extends StatusException.Invalid {
            static final long serialVersionUID = 1L;

            public NoUserFound() {
                // Writes only a subcode attribute; field and type are absent.
                this.m_atts = new ActionResponse.Atts(new String[] { "subcode" }, new String[] { "no-user-found" });
            }

            @Override
            public String getSubcode() {
                return "no-user-found";
            }

            @Override
            public String getLogCode() {
                return "WA_NO_USER_FOUND";
            }
        }

        public static class InvalidMP4CreditRefund extends StatusException.Invalid {
            static final long serialVersionUID = 1L;
            Boolean m_refund;

            /**
             * refund must not be null, because it is unboxed below. true writes type "refund" and
             * false writes "revoke".
             */
            public InvalidMP4CreditRefund(Boolean refund) {
                this.m_refund = refund;
                this.m_atts = new ActionResponse.Atts(new String[] { "type", "subcode" },
                        new String[] { this.m_refund.booleanValue() ? "refund" : "revoke", "invalid-mp4-credit-refund" });
            }

            @Override
            public String getSubcode() {
                return "invalid-mp4-credit-refund";
            }

            @Override
            public String getLogCode() {
                return "WA_INVALID_MP4_CREDIT_REFUND";
            }
        }

        public static class InvalidType extends StatusException.Invalid {
            static final long serialVersionUID = 1L;

            /**
             * Writes no type attribute, only field and subcode.
             */
            public InvalidType(String field) {
                // Needs no Row.typeName call, because no type attribute is written.
                this.m_atts = new ActionResponse.Atts(new String[] { "field", "subcode" },
                        new String[] { field, "invalid-type" });
            }

            @Override
            public String getSubcode() {
                return "invalid-type";
            }

            @Override
            public String getLogCode() {
                return "WA_INVALID_TYPE";
            }
        }

        /**
         * m_atts stays null. parse writes the lock-out value as a param element instead of an
         * invalid child.
         */
        public static class UserSuspended extends StatusException.Invalid {
            static final long serialVersionUID = 1L;
            /**
             * Written as the value attribute of a param element by this class's parse.
             */
            private String lockOut;

            public UserSuspended(String lockOut) {
                this.lockOut = lockOut;
            }

            /**
             * Unlike the base Invalid parse, the status element here carries both code and
             * subcode.
             */
            @Override
            public void parse(DocumentHandler dh, boolean debug) throws Exception {
                dh.startElement("status", new ActionResponse.Atts(new String[] { "code", "subcode" },
                        new String[] { getCode(), getSubcode() }));
                if (debug) {
                    StatusException.addTrace(dh, this);
                }
                // A null lockOut still produces the param element, with a null value attribute.
                dh.startElement("param", new ActionResponse.Atts(new String[] { "value" }, new String[] { this.lockOut }));
                dh.endElement("param");
                dh.endElement("status");
            }

            @Override
            public String getSubcode() {
                return "user-suspended";
            }

            @Override
            public String getLogCode() {
                return "WA_NO_ACCESS_USER_SUSPENDED";
            }
        }

        /**
         * Registered under invalid#moving-course-to-curr-resource-folder-not-allowed.
         */
        public static class MovingCourseToCurrNotAllowed extends StatusException.Invalid {
            static final long serialVersionUID = 1L;

            public MovingCourseToCurrNotAllowed(String field, int type) {
                this.m_atts = new ActionResponse.Atts(new String[] { "field", "type", "subcode" },
                        new String[] { field, Row.typeName(type), "moving-course-to-curr-resource-folder-not-allowed" });
            }

            @Override
            public String getSubcode() {
                return "moving-course-to-curr-resource-folder-not-allowed";
            }

            @Override
            public String getLogCode() {
                return "WA_ILLEGAL_CURR_RESOURCE_FOLDER";
            }
        }

        /**
         * Registered under invalid#moving-linked-course-not-allowed.
         */
        public static class MovingLinkedCourseNotAllowed extends StatusException.Invalid {
            static final long serialVersionUID = 1L;

            public MovingLinkedCourseNotAllowed(String field, int type) {
                this.m_atts = new ActionResponse.Atts(new String[] { "field", "type", "subcode" },
                        new String[] { field, Row.typeName(type), "moving-linked-course-not-allowed" });
            }

            @Override
            public String getSubcode() {
                return "moving-linked-course-not-allowed";
            }

            @Override
            public String getLogCode() {
                return "WA_MOVING_LINKED_COURSE_NOT_ALLOWED";
            }
        }

        public static class AddingGroupToNamedGroupNotAllowed extends StatusException.Invalid {
            static final long serialVersionUID = 1L;

            @Override
            public String getSubcode() {
                return "adding-group-not-allowed";
            }

            @Override
            public String getLogCode() {
                return "WA_ADDING_GROUP_TO_NAMED_GROUP_NOT_ALLOWED";
            }

            public AddingGroupToNamedGroupNotAllowed() {
                // getSubcode is constant, so the attribute list gets adding-group-not-allowed even
                // though it is built inside the constructor.
                this.m_atts = new ActionResponse.Atts(new String[] { "subcode" }, new String[] { getSubcode() });
            }
        }

        public static class SeminarSessionIsRunning extends StatusException.Invalid {
            static final long serialVersionUID = 1L;

            @Override
            public String getSubcode() {
                return "seminar-session-is-running";
            }

            @Override
            public String getLogCode() {
                return "SEMINAR_SESSION_IS_RUNNING";
            }

            public SeminarSessionIsRunning() {
                // The same subcode-only layout as AddingGroupToNamedGroupNotAllowed.
                this.m_atts = new ActionResponse.Atts(new String[] { "subcode" }, new String[] { getSubcode() });
            }
        }

        /**
         * Does not override getLogCode, so it reports WA_INVALID.
         */
        public static class SeminarMoveLargeSessionConflict extends StatusException.Invalid {
            private static final long serialVersionUID = 207175691824829008L;
            private String m_scheduleBuffer;

            public SeminarMoveLargeSessionConflict(String scheduleBuffer) {
                this.m_scheduleBuffer = scheduleBuffer;
                // The order is subcode then schedule-buffer, with no field or type attribute.
                this.m_atts = new ActionResponse.Atts(new String[] { "subcode", "schedule-buffer" },
                        new String[] { getSubcode(), scheduleBuffer });
            }

            @Override
            public String getSubcode() {
                return "seminar-move-large-session-conflict";
            }

            @Override
            public String[] getCommentParams() {
                return new String[] { this.m_scheduleBuffer };
            }
        }

        /**
         * The operation is written as min and the reason as max.
         */
        public static class WebinarOperationFailed extends StatusException.Invalid {
            static final long serialVersionUID = 1L;

            public WebinarOperationFailed(String field, int type, String op, String reason) {
                this.m_atts = new ActionResponse.Atts(new String[] { "field", "type", "subcode", "min", "max" },
                        new String[] { field, Row.typeName(type), "webinar-operation-failed", op, reason });
            }

            @Override
            public String getSubcode() {
                return "webinar-operation-failed";
            }

            @Override
            public String getLogCode() {
                return "WA_WEBINAR_OPERATION_FAILED";
            }
        }

        /**
         * Private, so the attribute-based subclasses must be nested here. Code elsewhere can build
         * an Invalid only from a list.
         */
        private Invalid() {
        }

        /**
         * The list form has no attributes of its own. It writes one invalid child per entry, and
         * every entry must be an Invalid.
         */
        public Invalid(List list) {
            // The list is stored as given and read only in parse and getList.
            m_list = list;
        }

        @Override
        public String getCode() {
            return "invalid";
        }

        @Override
        public void parse(DocumentHandler dh, boolean debug) throws Exception {
            // Unlike the base parse, no subcode attribute and no cause trace are written here.
            dh.startElement("status", new ActionResponse.Atts(new String[] { "code" }, new String[] { "invalid" }));
            // The object's own child element and its debug trace are written only when a subclass
            // has set m_atts.
            if (null != m_atts) {
                if (debug) {
                    // This object's own trace is written only when it has its own attributes, so a
                    // list-form Invalid writes only the traces of its entries.
                    StatusException.addTrace(dh, this);
                }
                dh.startElement("invalid", m_atts);
                dh.endElement("invalid");
            }
            if (null != m_extraInfo) {
                // The extra-info element comes after the invalid child and before any list
                // entries.
                dh.startElement("extra-info", ActionResponse.Atts.NONE);
                // Entries are written in the order the map's entry set iterates.
                Iterator i = m_extraInfo.entrySet().iterator();
                while (i.hasNext()) {
                    Map.Entry entry = (Map.Entry) i.next();
                    // Every extra-info value must be an ActionResponse.Response and every key a
                    // String; anything else fails with ClassCastException. Each key is passed as
                    // the name to parse.
                    ActionResponse.Response p = (ActionResponse.Response) entry.getValue();
                    p.parse(dh, (String) entry.getKey());
                }
                dh.endElement("extra-info");
            }
            if (null != m_list) {
                Iterator i = m_list.iterator();
                while (i.hasNext()) {
                    // Entries must be Invalid instances. The trace of each entry, not of this
                    // object, is written in debug mode.
                    StatusException.Invalid e = (StatusException.Invalid) i.next();
                    if (debug) {
                        StatusException.addTrace(dh, e);
                    }
                    // Only the entry's attribute list is used; its own extra info and list are not
                    // written.
                    dh.startElement("invalid", e.m_atts);
                    dh.endElement("invalid");
                }
            }
            dh.endElement("status");
        }

        @Override
        public String getLogCode() {
            // Inherited by subclasses that do not override it, such as
            // SeminarMoveLargeSessionConflict.
            return "WA_INVALID";
        }
    }

    public static class NamedWebinarGroupException extends StatusException {
        static final long serialVersionUID = 1L;

        public static class DuplicatedNamedWebinarGroupEntry extends StatusException.NamedWebinarGroupException {
            static final long serialVersionUID = 1L;
            /**
             * Protected and set only in the constructor.
             */
            protected String namedWebinarGroup;

            /**
             * The group name itself becomes the subcode.
             */
            public DuplicatedNamedWebinarGroupEntry(String groupName) {
                this.namedWebinarGroup = groupName;
            }

            @Override
            public String getSubcode() {
                return this.namedWebinarGroup;
            }

            @Override
            public String getLogCode() {
                return "NAMED_WEBINAR_GROUP_OPERATION_ERROR";
            }
        }

        public static class RemovingNamedWebinarGroupEntry extends StatusException.NamedWebinarGroupException {
            static final long serialVersionUID = 1L;
            protected String namedWebinarGroup;

            /**
             * Constant subcode removing-named-webinar-group under code
             * named-webinar-license-error.
             */
            @Override
            public String getSubcode() {
                return "removing-named-webinar-group";
            }

            @Override
            public String getLogCode() {
                return "NAMED_WEBINAR_GROUP_OPERATION_ERROR";
            }
        }

        @Override
        public String getCode() {
            // Shared by both nested classes. The base class itself writes no subcode.
            return "named-webinar-license-error";
        }

        @Override
        public String getLogCode() {
            return "NAMED_WEBINAR_GROUP_OPERATION_ERROR";
        }
    }

    /**
     * The constructor is private, so only the nested classes can be built. All of them share this
     * code and log code and differ only in subcode.
     */
    public static class OktaAuthenticationError extends StatusException {
        private static final long serialVersionUID = 1L;

        private OktaAuthenticationError() {
        }

        @Override
        public String getLogCode() {
            return "OKTA_AUTHENTICATION_SERVICE_ERROR";
        }

        @Override
        public String getCode() {
            return "okta-auth-error";
        }

        /**
         * Shares the subcode invalid-request with CCCaptioningError.InvalidRequest; the code tells
         * them apart.
         */
        public static class InvalidRequest extends StatusException.OktaAuthenticationError {
            static final long serialVersionUID = 1L;

            @Override
            public String getSubcode() {
                return "invalid-request";
            }
        }

        public static class IdpMetadataNotFound extends StatusException.OktaAuthenticationError {
            static final long serialVersionUID = 1L;

            @Override
            public String getSubcode() {
                return "idp-metadata-not-found";
            }
        }

        public static class SpMetadataNotFound extends StatusException.OktaAuthenticationError {
            static final long serialVersionUID = 1L;

            @Override
            public String getSubcode() {
                return "sp-metadata-not-found";
            }
        }

        public static class DomainNotFound extends StatusException.OktaAuthenticationError {
            static final long serialVersionUID = 1L;

            @Override
            public String getSubcode() {
                return "domain-not-found";
            }
        }

        public static class UserNotFound extends StatusException.OktaAuthenticationError {
            static final long serialVersionUID = 1L;

            @Override
            public String getSubcode() {
                return "user-not-found";
            }
        }

        /**
         * Shares the subcode unknown-error with the CustomPodsError and CloudStorServiceError
         * variants; only the code differs.
         */
        public static class UnknownError extends StatusException.OktaAuthenticationError {
            static final long serialVersionUID = 1L;

            @Override
            public String getSubcode() {
                return "unknown-error";
            }
        }
    }

    /**
     * The constructor is private, so only UnknownError can be built.
     */
    public static class CustomPodsError extends StatusException {
        private static final long serialVersionUID = 1L;

        private CustomPodsError() {
        }

        @Override
        public String getLogCode() {
            return "CUSTOM_POD_SERVICE_ERROR";
        }

        @Override
        public String getCode() {
            return "custom-pod-error";
        }

        /**
         * The only class that can be built under code custom-pod-error.
         */
        public static class UnknownError extends StatusException.CustomPodsError {
            static final long serialVersionUID = 1L;

            @Override
            public String getSubcode() {
                return "unknown-error";
            }
        }
    }

    /**
     * Each nested class adds one subcode; the code and log code come from this class.
     */
    public static class CloudStorServiceError extends StatusException {
        static final long serialVersionUID = 1L;

        public static class UnknownError extends StatusException.CloudStorServiceError {
            static final long serialVersionUID = 1L;

            @Override
            public String getSubcode() {
                return "unknown-error";
            }
        }

        public static class ServiceError extends StatusException.CloudStorServiceError {
            static final long serialVersionUID = 1L;

            @Override
            public String getSubcode() {
                return "service-error";
            }
        }

        public static class NotReady extends StatusException.CloudStorServiceError {
            static final long serialVersionUID = 1L;

            @Override
            public String getSubcode() {
                return "not-ready";
            }
        }

        public static class ProviderNotSupported extends StatusException.CloudStorServiceError {
            static final long serialVersionUID = 1L;

            @Override
            public String getSubcode() {
                return "provider-not-supported";
            }
        }

        public static class NotApproved extends StatusException.CloudStorServiceError {
            static final long serialVersionUID = 1L;

            @Override
            public String getSubcode() {
                return "not-approved";
            }
        }

        public static class InvalidPath extends StatusException.CloudStorServiceError {
            static final long serialVersionUID = 1L;

            @Override
            public String getSubcode() {
                return "invalid-path";
            }
        }

        /**
         * Subcode file-too-large under code cloud-stor-error.
         */
        public static class FileTooLarge extends StatusException.CloudStorServiceError {
            static final long serialVersionUID = 1L;

            @Override
            public String getSubcode() {
                return "file-too-large";
            }
        }

        public static class AccessTokenInvalid extends StatusException.CloudStorServiceError {
            static final long serialVersionUID = 1L;

            @Override
            public String getSubcode() {
                return "access-token-invalid";
            }
        }

        /**
         * Subcode access-denied; uses the base parse with traces in debug mode.
         */
        public static class AccessDenied extends StatusException.CloudStorServiceError {
            static final long serialVersionUID = 1L;

            @Override
            public String getSubcode() {
                return "access-denied";
            }
        }

        /**
         * Private, so only the nested subclasses can be built. All of them report code
         * cloud-stor-error.
         */
        private CloudStorServiceError() {
        }

        @Override
        public String getLogCode() {
            return "CLOUD_STOR_SERVICE_ERROR";
        }

        @Override
        public String getCode() {
            return "cloud-stor-error";
        }
    }

    /**
     * Uses the base parse with no subcode.
     */
    public static class VerifyMeetingUsersSeminarMove extends StatusException {
        private static final long serialVersionUID = -1076455471074203994L;

        @Override
        public String getCode() {
            return "verify-meeting-user-seminar-move";
        }

        @Override
        public String getLogCode() {
            return "VERIFY_MEETING_USERS_SEMINAR_MOVE";
        }
    }

    /**
     * The base class has no subcode; NotAllowed and DestUserFolder each add one.
     */
    public static class MeetingUsersSeminarMove extends StatusException {
        private static final long serialVersionUID = -1076455471074203994L;

        @Override
        public String getCode() {
            return "meeting-user-seminar-move-error";
        }

        @Override
        public String getLogCode() {
            return "MEETING_USERS_SEMINAR_MOVE_ERROR";
        }

        /**
         * Subcode not-allowed. SeminarMove.NotAllowed has the same subcode under a different code.
         */
        public static class NotAllowed extends StatusException.MeetingUsersSeminarMove {
            private static final long serialVersionUID = 207175691824829008L;

            @Override
            public String getSubcode() {
                return "not-allowed";
            }
        }

        public static class DestUserFolder extends StatusException.MeetingUsersSeminarMove {
            private static final long serialVersionUID = 207175691824829008L;

            @Override
            public String getSubcode() {
                return "dest-user-folder";
            }
        }
    }

    /**
     * The base writes code sco-move with no subcode; FolderMoveNotAllowed adds
     * folder-move-not-allowed.
     */
    public static class ScoMove extends StatusException {
        private static final long serialVersionUID = 1L;

        @Override
        public String getCode() {
            return "sco-move";
        }

        @Override
        public String getLogCode() {
            return "SCO_MOVE";
        }

        public static class FolderMoveNotAllowed extends StatusException.ScoMove {
            private static final long serialVersionUID = 1L;

            @Override
            public String getSubcode() {
                return "folder-move-not-allowed";
            }
        }
    }

    /**
     * Four nested classes add subcodes under code seminar-move-error and share the log code
     * SEMINAR_MOVE_ERROR.
     */
    public static class SeminarMove extends StatusException {
        private static final long serialVersionUID = 1094173344863123655L;

        @Override
        public String getCode() {
            return "seminar-move-error";
        }

        @Override
        public String getLogCode() {
            return "SEMINAR_MOVE_ERROR";
        }

        public static class InvalidItem extends StatusException.SeminarMove {
            private static final long serialVersionUID = 207175691824829008L;

            @Override
            public String getSubcode() {
                return "invalid-item";
            }
        }

        /**
         * Subcode room-active under code seminar-move-error.
         */
        public static class RoomActive extends StatusException.SeminarMove {
            private static final long serialVersionUID = 207175691824829008L;

            @Override
            public String getSubcode() {
                return "room-active";
            }
        }

        public static class NotAllowed extends StatusException.SeminarMove {
            private static final long serialVersionUID = 207175691824829008L;

            @Override
            public String getSubcode() {
                return "not-allowed";
            }
        }

        public static class DestFolder extends StatusException.SeminarMove {
            private static final long serialVersionUID = 207175691824829008L;

            @Override
            public String getSubcode() {
                return "dest-folder";
            }
        }
    }

    /**
     * The base writes email-sending-aborted with no subcode; the nested class adds one.
     */
    public static class EmailSendingAborted extends StatusException {
        private static final long serialVersionUID = 1L;

        @Override
        public String getCode() {
            return "email-sending-aborted";
        }

        @Override
        public String getLogCode() {
            return "EMAIL_ABORTED";
        }

        public static class EmailContainsDisallowedLinks extends StatusException.EmailSendingAborted {
            private static final long serialVersionUID = 1L;

            @Override
            public String getSubcode() {
                return "email-contains-disallowed-links";
            }
        }
    }

    /**
     * The base writes code license-model-feature-dependency-error with no subcode.
     */
    public static class AccountFeatureDependencyException extends StatusException {
        static final long serialVersionUID = 1L;

        /**
         * Same simple name as the nested class of AccountMeetingFeatureDependencyException, so
         * code must name the outer class to tell them apart.
         */
        public static class DependantAccountFeaturesExists extends StatusException.AccountFeatureDependencyException {
            static final long serialVersionUID = 1L;
            protected String dependantFeatures;

            /**
             * The feature list string itself becomes the subcode.
             */
            public DependantAccountFeaturesExists(String featuresList) {
                // For example, a list text of recording,chat becomes the subcode recording,chat
                // exactly as given.
                this.dependantFeatures = featuresList;
            }

            @Override
            public String getSubcode() {
                return this.dependantFeatures;
            }

            @Override
            public String getLogCode() {
                return "LICENSE_MODEL_FEATURE_OPERATION_ERROR";
            }
        }

        @Override
        public String getCode() {
            return "license-model-feature-dependency-error";
        }

        @Override
        public String getLogCode() {
            return "LICENSE_MODEL_FEATURE_OPERATION_ERROR";
        }
    }

    /**
     * Parallel to AccountFeatureDependencyException but with meeting-specific code and log code
     * strings.
     */
    public static class AccountMeetingFeatureDependencyException extends StatusException {
        private static final long serialVersionUID = 1L;

        public static class DependantAccountFeaturesExists
                extends StatusException.AccountMeetingFeatureDependencyException {
            private static final long serialVersionUID = 1L;
            protected String dependantFeatures;

            /**
             * The feature list string itself becomes the subcode.
             */
            public DependantAccountFeaturesExists(String featuresList) {
                // The feature list is written verbatim as the subcode, as in the non-meeting
                // version.
                this.dependantFeatures = featuresList;
            }

            @Override
            public String getSubcode() {
                return this.dependantFeatures;
            }

            @Override
            public String getLogCode() {
                return "LICENSE_MODEL_MEETING_FEATURE_OPERATION_ERROR";
            }
        }

        @Override
        public String getCode() {
            return "license-model-meeting-feature-dependency-error";
        }

        @Override
        public String getLogCode() {
            return "LICENSE_MODEL_MEETING_FEATURE_OPERATION_ERROR";
        }
    }

    /**
     * Uses the base parse with code audio-download-aborted and no subcode.
     */
    public static class AudioDownloadAborted extends StatusException {
        static final long serialVersionUID = 1L;

        @Override
        public String getCode() {
            return "audio-download-aborted";
        }

        @Override
        public String getLogCode() {
            return "ES_AUDIO_DOWNLOAD_ABORTED";
        }
    }

    /**
     * The constructor is private, so only the nested subclasses can be built.
     */
    public static class CCCaptioningError extends StatusException {
        private static final long serialVersionUID = 1L;

        private CCCaptioningError() {
        }

        @Override
        public String getLogCode() {
            return "CC_APP_SERVICE_ERROR";
        }

        @Override
        public String getCode() {
            return "cc-app-error";
        }

        /**
         * Subcode invalid-request under code cc-app-error.
         */
        public static class InvalidRequest extends StatusException.CCCaptioningError {
            static final long serialVersionUID = 1L;

            @Override
            public String getSubcode() {
                return "invalid-request";
            }
        }

        /**
         * Subcode error-in-forwarding under code cc-app-error.
         */
        public static class ErrorInForwarding extends StatusException.CCCaptioningError {
            static final long serialVersionUID = 1L;

            @Override
            public String getSubcode() {
                return "error-in-forwarding";
            }
        }
    }

    /**
     * The subcode is a sentence with spaces rather than a hyphenated token, and the base parse
     * writes it verbatim.
     */
    public static class TooManyParameters extends StatusException {
        static final long serialVersionUID = 1L;

        @Override
        public String getCode() {
            return "too-many-parameters";
        }

        @Override
        public String getLogCode() {
            return "TOO_MANY_PARAMETERS";
        }

        /**
         * This sentence is written as the subcode attribute.
         */
        @Override
        public String getSubcode() {
            return "This is a single parameter api";
        }
    }

    public static class ThemeInUse extends StatusException {
        static final long serialVersionUID = 1L;

        @Override
        public String getCode() {
            return "theme-in-use";
        }

        @Override
        public String getLogCode() {
            return "THEME_IN_USE";
        }

        @Override
        public String getSubcode() {
            // Like TooManyParameters, this sentence is written verbatim as the subcode attribute.
            return "theme is already used in rooms";
        }
    }
}
