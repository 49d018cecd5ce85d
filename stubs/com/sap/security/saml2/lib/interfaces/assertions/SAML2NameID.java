/*
 * Stand-in for a SAML 2.0 library that can't be had: a NameID or Issuer element.
 */
package com.sap.security.saml2.lib.interfaces.assertions;

public interface SAML2NameID {
    String getName();

    String getFormat();

    String getNameQualifier();

    String getSPNameQualifier();

    String getSPProvidedID();
}
