/*
 * Models a row of PPS_ASSET_INTERACTIONS as an Info record describing one interaction tied to an
 * asset. It carries two number-to-name tables: one for the kind of interaction and one for the
 * data type an input expects. getLocalizedTypeString turns an interaction type name into text in
 * the caller's language through LocalizedMessages and throws for names the type table rejects.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.servlet.ui.LocalizedMessages;

import java.util.List;

public class AssetInteraction extends Info
{

	private static final org.apache.logging.log4j.Logger logger = org.apache.logging.log4j.LogManager.getLogger(AssetInteraction.class);
	private static final Info.Fields fields = new Info.Fields("PPS_ASSET_INTERACTIONS");

	public static final String ID = fields.primaryKey("interaction-id");
	public static final String SOURCE_INTERACTION_ID = fields.addId("source-interaction-id");
	public static final String ASSET_ID = fields.addId("asset-id");
	public static final String NAME = fields.addString("name", 1, 64);
	/**
	 * Stored as a number; ENUM_TYPE gives its names.
	 */
	public static final String TYPE = fields.addLong("interaction-type");
	
	public static final String DISPLAY_SEQ = fields.addLong("display-seq");
	public static final String DESCRIPTION = fields.addString("description", 0, 2048);
	public static final String IS_REQUIRED = fields.addBoolean("is-required");
	public static final String INPUT_DATA_TYPE = fields.addLong("input-data-type");
	public static final String DEFAULT_VALUE = fields.addString("default-value", 0, 100);

    /**
     * Numbered 0 to 7 and separate from ENUM_TYPE, though both start at 0. The same number
     * therefore means different things in each table: 6 is quiz-interaction here but sequencing in
     * ENUM_TYPE. Which column a value sits in decides how it is read.
     */
    public static final Info.Enum ENUM_INPUT_DATA_TYPE = fields.addEnum(INPUT_DATA_TYPE);

    public static final String DATA_TYPE_EMAIL = ENUM_INPUT_DATA_TYPE.add(0, "email-interaction");
    public static final String DATA_TYPE_PASSWORD = ENUM_INPUT_DATA_TYPE.add(1, "password-interaction");
    public static final String DATA_TYPE_NUMERIC = ENUM_INPUT_DATA_TYPE.add(2, "numeric-interaction");
    public static final String DATA_TYPE_TEXT = ENUM_INPUT_DATA_TYPE.add(3, "text-interaction");
    public static final String DATA_TYPE_URL = ENUM_INPUT_DATA_TYPE.add(4, "url-interaction");
    public static final String DATA_TYPE_PHONE_NUMBER = ENUM_INPUT_DATA_TYPE.add(5, "phone-number-interaction");
    public static final String DATA_TYPE_QUIZ = ENUM_INPUT_DATA_TYPE.add(6, "quiz-interaction");
    public static final String DATA_TYPE_SURVEY = ENUM_INPUT_DATA_TYPE.add(7, "survey-interaction");

	/**
	 * Covers 0 to 22 with explicit numbers; a new kind needs a number not already listed.
	 */
	public static final Info.Enum ENUM_TYPE = fields.addEnum(TYPE);
	
	public static final String TYPE_MATCHING = ENUM_TYPE.add(0, "matching");
	public static final String TYPE_TRUE_FALSE = ENUM_TYPE.add(1, "true-false");
	public static final String TYPE_CHOICE = ENUM_TYPE.add(2, "choice");
	public static final String TYPE_MULTIPLE_ANSWER = ENUM_TYPE.add(3, "multiple-answer");
	public static final String TYPE_FILL_IN = ENUM_TYPE.add(4, "fill-in");
	public static final String TYPE_PERFORMANCE = ENUM_TYPE.add(5, "performance");
    public static final String TYPE_SEQUENCING = ENUM_TYPE.add(6, "sequencing");
    public static final String TYPE_LIKERT = ENUM_TYPE.add(7, "likert");
    public static final String TYPE_NUMERIC = ENUM_TYPE.add(8, "numeric");
    public static final String TYPE_GENERIC = ENUM_TYPE.add(9, "generic");
    public static final String TYPE_SLIDE_VIEW = ENUM_TYPE.add(10, "slide-view");
    public static final String TYPE_LESSON_LOCATION = ENUM_TYPE.add(11, "lesson-location");
    public static final String TYPE_CORE = ENUM_TYPE.add(12, "core");

    public static final String TYPE_FILL_IN_LONG = ENUM_TYPE.add(13, "long-fill-in");
    public static final String TYPE_TRACKING_ID = ENUM_TYPE.add(14, "tracking-id");
    public static final String TYPE_TELEPHONY_TOKEN = ENUM_TYPE.add(15, "telephony-token");
    public static final String TYPE_OPEN_ENDED = ENUM_TYPE.add(16, "short-answer");
    public static final String TYPE_HOTSPOT = ENUM_TYPE.add(17, "hotspot");
    public static final String TYPE_CHECKBOX = ENUM_TYPE.add(18, "checkbox");
    public static final String TYPE_TEXT_BLOCK = ENUM_TYPE.add(19, "text-block");

    public static final String TYPE_QUIZ = ENUM_TYPE.add(20, "quiz");
    public static final String TYPE_SURVEY = ENUM_TYPE.add(21, "survey");
    public static final String TYPE_SURVEY_STATUS = ENUM_TYPE.add(22, "survey-status");

	/**
	 * Returns the one static table, so all instances share the column layout.
	 */
	@Override
	protected Fields getFields() {
		return fields;
	}

	public AssetInteraction()
	{
		super();
	}

	public AssetInteraction(Row row)
	{
		super(row);
	}

	/**
	 * Runs the implicit no-argument super constructor and then sets only the primary key. A
	 * StatusException from set is passed on to the caller.
	 */
	public AssetInteraction(Id id) throws StatusException
	{
		set(ID, id);
	}

	/**
	 * Resolves a type name against ENUM_TYPE and, when accepted, looks up its message in the
	 * context's language, casting the result to String. Any rejected name raises
	 * StatusException.Invalid.NoSuchItem instead of returning a fallback.
	 */
	public static String getLocalizedTypeString (Context ctx, String typeString) throws Exception {
		// The null test comes first, so contains is never called with null and a null name goes
		// straight to the exception.
		if (null != typeString && "" != typeString && ENUM_TYPE.contains (typeString)) {
			return (String) LocalizedMessages.getMessage (ctx.getLanguage (), typeString, true);
		} else {
			// The rejected string is passed into the exception together with 1.
			throw new StatusException.Invalid.NoSuchItem(typeString, 1);
		}
	}

    /**
     * Adds nothing to es.
     */
    @Override
    protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {

    }
}
