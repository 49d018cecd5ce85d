/*
 * Stand-in for a SAML 2.0 configuration library that can't be had: an authentication context.
 */
package com.sap.security.saml2.cfg.interfaces.read;

public interface SAML2CfgAuthenticationContext {
    String getName();

    String getAlias();

    boolean isInteractive();

    boolean isHTTPS();

    boolean isHTTP();

    boolean isCustom();
}
