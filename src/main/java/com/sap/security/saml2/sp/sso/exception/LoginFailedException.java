package com.sap.security.saml2.sp.sso.exception;

import javax.security.auth.login.LoginException;

/**
 * The login cannot go on, for a reason on this side: configuration, keys or the selected
 * Identity Provider.
 */
public class LoginFailedException extends LoginException {

    public LoginFailedException(final String message) {
        super(message);
    }
}
