/*
 * Stand-in for a SAML 2.0 configuration library that can't be had: the NameID formats.
 */
package com.sap.security.saml2.cfg.enums;

public enum SAML2NameIdFormat {
    UNSPECIFIED,
    EMAIL,
    PERSISTENT,
    TRANSIENT
}
