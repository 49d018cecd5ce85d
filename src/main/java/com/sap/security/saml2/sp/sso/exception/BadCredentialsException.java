package com.sap.security.saml2.sp.sso.exception;

import javax.security.auth.login.LoginException;

/**
 * The credentials received, a SAML2 message or artifact, are refused.
 */
public class BadCredentialsException extends LoginException {

    public BadCredentialsException(final String message) {
        super(message);
    }
}
