/*
 * Stand-in for a SAML 2.0 configuration library that can't be had: the local provider as IdP.
 */
package com.sap.security.saml2.cfg.interfaces.read;

public interface SAML2LocalIdP extends SAML2LocalProvider {
}
