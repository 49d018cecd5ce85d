/*
 * Stand-in for a SAML 2.0 configuration library that can't be had: the trusted IdPs.
 */
package com.sap.security.saml2.cfg.interfaces;

import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedIdP;

import java.util.Collection;

public interface SAML2TrustedIdPsConfig {
    SAML2TrustedIdP getTrustedIdP(String name);

    SAML2TrustedIdP getDefaultTrustedIdP();

    Collection<SAML2TrustedIdP> getAllTrustedIdPs();
}
