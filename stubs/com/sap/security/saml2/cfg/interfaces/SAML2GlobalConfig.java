/*
 * Stand-in for a SAML 2.0 configuration library that can't be had: all SAML2 configurations.
 */
package com.sap.security.saml2.cfg.interfaces;

public interface SAML2GlobalConfig {
    SAML2Config getDefaultSAML2Configuration();

    /** Null when no configuration has that local provider name. */
    SAML2Config getSAML2Configuration(String localProviderName);
}
