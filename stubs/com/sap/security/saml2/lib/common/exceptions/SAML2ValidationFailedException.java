/*
 * Stand-in for a SAML 2.0 library that can't be had: a SAML message failed validation.
 */
package com.sap.security.saml2.lib.common.exceptions;

import com.sap.security.saml2.lib.common.SAML2Exception;

public class SAML2ValidationFailedException extends SAML2Exception {
    public SAML2ValidationFailedException(String message) {
        super(message);
    }

    public SAML2ValidationFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
