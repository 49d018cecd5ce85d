/*
 * Stand-in for a SAML 2.0 configuration library that can't be had: what a trusted IdP must encrypt.
 */
package com.sap.security.saml2.cfg.enums;

public enum EncryptionOption {
    WHOLE_ASSERTION,
    NONE
}
