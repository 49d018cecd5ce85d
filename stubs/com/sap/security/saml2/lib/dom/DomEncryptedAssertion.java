/*
 * Stand-in for a SAML 2.0 library that can't be had: an EncryptedAssertion element.
 */
package com.sap.security.saml2.lib.dom;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedAssertion;

import java.security.PrivateKey;

import org.w3c.dom.Element;

class DomEncryptedAssertion implements SAML2EncryptedAssertion {
    private final Element element;

    DomEncryptedAssertion(Element element) {
        this.element = element;
    }

    public SAML2Assertion decrypt(PrivateKey privateKey) throws SAML2Exception {
        DomAssertion assertion = new DomAssertion(DomToken.decrypt(element, privateKey));
        assertion.parse();
        return assertion;
    }
}
