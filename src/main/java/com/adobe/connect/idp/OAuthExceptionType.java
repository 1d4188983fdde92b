/*
 * Lists the OAuth failure kinds for identity-provider errors. getTypeCode maps each one to a fixed
 * hyphenated code string. getType returns the constant itself, so code that holds an
 * IDPExceptionType can get back the concrete enum.
 */
package com.adobe.connect.idp;

public enum OAuthExceptionType implements IDPExceptionType {
    OAUTH_INVALID_CONFIG, OAUTH_INVALID_DOMAIN, OAUTH_INVALID_NAME, OAUTH_NO_CODE,
    OAUTH_INVALID_RESPONSE, OAUTH_INVALID_ACC_TOKEN_RESP, OAUTH_INVALID_RESOURCE_RESP, OAUTH_INVALID_URL,
    OAUTH_INVALID_USER, OAUTH_UNKNOWN;

    @Override
    public String getTypeCode() {
        switch (this) {
            case OAUTH_INVALID_CONFIG: return "oauth-invalid-configuration";
            case OAUTH_INVALID_DOMAIN: return "oauth-invalid-domain-name";
            case OAUTH_INVALID_NAME: return "oauth-invalid-name";
            case OAUTH_NO_CODE: return "oauth-no-code";
            case OAUTH_INVALID_RESPONSE: return "oauth-invalid-response";
            case OAUTH_INVALID_ACC_TOKEN_RESP: return "oauth-invalid-acc-token-response";
            case OAUTH_INVALID_RESOURCE_RESP: return "oauth-invalid-resource-response";
            case OAUTH_INVALID_URL: return "oauth-invalid-url";
            case OAUTH_INVALID_USER: return "oauth-invalid-user";
            case OAUTH_UNKNOWN: return "oauth-error-unknown";
        }
        // Reached only if a constant is added without a case here; such a constant falls back to
        // the unknown code.
        return "oauth-error-unknown";
    }

    @Override
    public OAuthExceptionType getType() {
        return this;
    }
}
