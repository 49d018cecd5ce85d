/*
 * Stand-in for a SAML 2.0 library that can't be had: the base of its checked exceptions.
 */
package com.sap.security.saml2.lib.common;

public class SAML2Exception extends Exception {
    public SAML2Exception(String message) {
        super(message);
    }

    public SAML2Exception(String message, Throwable cause) {
        super(message, cause);
    }
}
