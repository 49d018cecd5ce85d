/*
 * Stand-in for a SAML 2.0 library that can't be had: an EncryptedID element.
 */
package com.sap.security.saml2.lib.interfaces.assertions;

import com.sap.security.saml2.lib.common.SAML2Exception;

import java.security.PrivateKey;

public interface SAML2EncryptedNameID {
    SAML2NameID decrypt(PrivateKey privateKey) throws SAML2Exception;
}
