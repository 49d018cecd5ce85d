/*
 * Stand-in for a SAML 2.0 configuration library that can't be had: the configuration or a key
 * it names cannot be read.
 */
package com.sap.security.saml2.cfg.exceptions;

import com.sap.security.saml2.lib.common.SAML2Exception;

public class SAML2ConfigurationException extends SAML2Exception {
    public SAML2ConfigurationException(String message) {
        super(message);
    }

    public SAML2ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
