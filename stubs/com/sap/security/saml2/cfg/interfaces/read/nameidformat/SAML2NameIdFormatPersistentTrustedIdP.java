/*
 * Stand-in for a SAML 2.0 configuration library that can't be had: the persistent NameID
 * format settings of a trusted IdP.
 */
package com.sap.security.saml2.cfg.interfaces.read.nameidformat;

public interface SAML2NameIdFormatPersistentTrustedIdP {
    boolean isAllowCreate();
}
