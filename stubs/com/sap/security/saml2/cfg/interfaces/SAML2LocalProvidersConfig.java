/*
 * Stand-in for a SAML 2.0 configuration library that can't be had: the local provider and its SP and IdP roles.
 */
package com.sap.security.saml2.cfg.interfaces;

import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalProvider;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalSP;

public interface SAML2LocalProvidersConfig {
    boolean isSAML2FunctionalityEnabled();

    boolean isServiceProviderEnabled();

    boolean isIdentityProviderEnabled();

    SAML2LocalProvider getLocalProvider();

    SAML2LocalSP getLocalSP();

    SAML2LocalIdP getLocalIdP();
}
