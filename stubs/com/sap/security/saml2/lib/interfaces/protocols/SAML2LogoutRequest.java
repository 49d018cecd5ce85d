/*
 * Stand-in for a SAML 2.0 library that can't be had: a LogoutRequest.
 */
package com.sap.security.saml2.lib.interfaces.protocols;

import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedNameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;

import java.util.List;

public interface SAML2LogoutRequest extends SAML2RequestBase {
    SAML2NameID getNameID();

    SAML2EncryptedNameID getEncryptedNameID();

    List<String> getSessionIndex();
}
