/*
 * Stand-in for a SAML 2.0 configuration library that can't be had: the local provider.
 */
package com.sap.security.saml2.cfg.interfaces.read;

public interface SAML2LocalProvider {
    String getName();

    SAML2CfgAuthenticationContext getAuthenticationContextByName(String name);
}
