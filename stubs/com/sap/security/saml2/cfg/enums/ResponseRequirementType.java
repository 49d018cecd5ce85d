/*
 * Stand-in for a SAML 2.0 configuration library that can't be had: how an authentication request names where the
 * response goes: by assertion consumer index, by URL and binding, or not at all.
 */
package com.sap.security.saml2.cfg.enums;

public enum ResponseRequirementType {
    INDEX,
    URL_AND_BINDING,
    NONE
}
