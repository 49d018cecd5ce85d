/*
 * Stand-in for a SAML 2.0 library that can't be had: a failure that is answered to the
 * sender with an error response, whose status the details carry.
 */
package com.sap.security.saml2.lib.common.exceptions;

import com.sap.security.saml2.lib.common.SAML2ErrorResponseDetails;
import com.sap.security.saml2.lib.common.SAML2Exception;

public class SAML2ErrorResponseException extends SAML2Exception {
    private final SAML2ErrorResponseDetails details;

    public SAML2ErrorResponseException(String message, SAML2ErrorResponseDetails details) {
        super(message);
        this.details = details;
    }

    public SAML2ErrorResponseException(String message, Throwable cause, SAML2ErrorResponseDetails details) {
        super(message, cause);
        this.details = details;
    }

    public SAML2ErrorResponseDetails getDetails() {
        return details;
    }
}
