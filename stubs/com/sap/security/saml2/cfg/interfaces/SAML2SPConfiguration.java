/*
 * Stand-in for a SAML 2.0 configuration library that can't be had: what the service provider reads: its own
 * settings and its trusted IdPs by name.
 */
package com.sap.security.saml2.cfg.interfaces;

import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalSP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedIdP;

public interface SAML2SPConfiguration {
    SAML2LocalSP getLocalSP();

    SAML2TrustedIdP getTrustedIdP(String name);
}
