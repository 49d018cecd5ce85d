/*
 * Stand-in for a SAML 2.0 library that can't be had: a LogoutRequest element.
 */
package com.sap.security.saml2.lib.dom;

import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedNameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutRequest;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class DomLogoutRequest extends DomToken implements SAML2LogoutRequest {

    public DomLogoutRequest(Element element) {
        super(element, SAMLP, "LogoutRequest");
    }

    public SAML2NameID getNameID() {
        Element nameId = child(element, SAML, "NameID");
        return nameId == null ? null : new DomNameID(nameId);
    }

    public SAML2EncryptedNameID getEncryptedNameID() {
        Element encrypted = child(element, SAML, "EncryptedID");
        return encrypted == null ? null : new DomEncryptedID(encrypted);
    }

    public List<String> getSessionIndex() {
        List<String> result = new ArrayList<String>();
        for (Element index : children(element, SAMLP, "SessionIndex")) {
            result.add(text(index));
        }
        return result;
    }
}
