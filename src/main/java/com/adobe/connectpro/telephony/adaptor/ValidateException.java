/*
 * An AdaptorException for a rejected profile that also carries the ids of the fields at fault.
 */
package com.adobe.connectpro.telephony.adaptor;

import java.util.ArrayList;
import java.util.List;

/** A refused telephony profile; names the fields the user has to correct. */
public class ValidateException extends AdaptorException {
    /**
     * It starts as an empty list, so getInvalidFields returns non-null unless setInvalidFields is
     * passed null.
     */
    private List<String> invalidFields = new ArrayList<String>();

    public ValidateException(FailureCode failureCode) {
        super(failureCode);
    }

    public ValidateException(FailureCode failureCode, String message) {
        super(failureCode, message);
    }

    public List<String> getInvalidFields() {
        return invalidFields;
    }

    public void setInvalidFields(List<String> invalidFields) {
        this.invalidFields = invalidFields;
    }
}
