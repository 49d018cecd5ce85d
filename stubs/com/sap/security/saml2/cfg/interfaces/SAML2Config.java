/*
 * Stand-in for a SAML 2.0 configuration library that can't be had: one SAML2 configuration.
 */
package com.sap.security.saml2.cfg.interfaces;

public interface SAML2Config extends SAML2SPConfiguration {
    SAML2LocalProvidersConfig getLocalProvidersConfiguration();

    SAML2TrustedIdPsConfig getTrustedIdPsConfiguration();
}
