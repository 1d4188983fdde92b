package com.adobe.connectpro.telephony.adaptor;

/**
 * A telephony profile field shown to the user who sets up audio. The name "{field-id}" maps the field
 * to the profile value of that id.
 */
public class AdaptorField {
    /** How the field is edited. */
    public enum UIType { TEXT, TEXTAREA, PASSWORD, URL, HIDDEN }

    /** Who sees the field's value inside the meeting. */
    public enum InMeetingDisplayLevel { NONE, HOSTS, PARTICIPANTS }

    private final String fieldId;
    private final String name;
    private UIType uiType = UIType.TEXT;
    private InMeetingDisplayLevel inMeetingDisplayLevel = InMeetingDisplayLevel.NONE;
    private boolean userDefined = true;
    private boolean required;

    public AdaptorField(String fieldId, String name) {
        this.fieldId = fieldId;
        this.name = name;
    }

    public AdaptorField(String fieldId, String name, UIType uiType, InMeetingDisplayLevel level, boolean userDefined,
            boolean required) {
        this(fieldId, name);
        this.uiType = uiType;
        this.inMeetingDisplayLevel = level;
        this.userDefined = userDefined;
        this.required = required;
    }

    public String getFieldId() {
        return fieldId;
    }

    public String getName() {
        return name;
    }

    public UIType getUIType() {
        return uiType;
    }

    public void setUIType(UIType uiType) {
        this.uiType = uiType;
    }

    public InMeetingDisplayLevel getInMeetingDisplayLevel() {
        return inMeetingDisplayLevel;
    }

    public void setInMeetingDisplayLevel(InMeetingDisplayLevel level) {
        this.inMeetingDisplayLevel = level;
    }

    public boolean isUserDefined() {
        return userDefined;
    }

    public void setUserDefined(boolean userDefined) {
        this.userDefined = userDefined;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }
}
