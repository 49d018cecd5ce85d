/*
 * Stand-in for a SAML 2.0 library that can't be had: a Response element.
 */
package com.sap.security.saml2.lib.dom;

import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedAssertion;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2Response;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class DomResponse extends DomStatusResponse implements SAML2Response {

    public DomResponse(Element element) {
        super(element, "Response");
    }

    public List<SAML2Assertion> getAssertions() {
        List<SAML2Assertion> result = new ArrayList<SAML2Assertion>();
        for (Element assertion : children(element, SAML, "Assertion")) {
            result.add(new DomAssertion(assertion));
        }
        return result;
    }

    public List<SAML2EncryptedAssertion> getEncryptedAssertions() {
        List<SAML2EncryptedAssertion> result = new ArrayList<SAML2EncryptedAssertion>();
        for (Element assertion : children(element, SAML, "EncryptedAssertion")) {
            result.add(new DomEncryptedAssertion(assertion));
        }
        return result;
    }
}
