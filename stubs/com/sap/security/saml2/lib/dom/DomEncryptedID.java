/*
 * Stand-in for a SAML 2.0 library that can't be had: an EncryptedID element.
 */
package com.sap.security.saml2.lib.dom;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedNameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;

import java.security.PrivateKey;

import org.w3c.dom.Element;

class DomEncryptedID implements SAML2EncryptedNameID {
    private final Element element;

    DomEncryptedID(Element element) {
        this.element = element;
    }

    public SAML2NameID decrypt(PrivateKey privateKey) throws SAML2Exception {
        return new DomNameID(DomToken.decrypt(element, privateKey));
    }
}
