/*
 * Stand-in for a SAML 2.0 configuration library that can't be had: when a trusted IdP must sign.
 */
package com.sap.security.saml2.cfg.enums;

public enum SignatureOption {
    ALWAYS,
    FRONT_CHANNEL_ONLY,
    NEVER
}
