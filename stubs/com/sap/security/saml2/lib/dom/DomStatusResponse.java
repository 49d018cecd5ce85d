/*
 * Stand-in for a SAML 2.0 library that can't be had: what a Response and a LogoutResponse share.
 */
package com.sap.security.saml2.lib.dom;

import org.w3c.dom.Element;

abstract class DomStatusResponse extends DomToken {

    DomStatusResponse(Element element, String localName) {
        super(element, SAMLP, localName);
    }

    public String getVersion() {
        return attr(element, "Version");
    }

    public String getInResponseTo() {
        return attr(element, "InResponseTo");
    }

    public String getDestination() {
        return attr(element, "Destination");
    }

    public String getTopLevelStatusCode() {
        return attr(child(child(element, SAMLP, "Status"), SAMLP, "StatusCode"), "Value");
    }

    public String getSecondLevelStatusCode() {
        Element top = child(child(element, SAMLP, "Status"), SAMLP, "StatusCode");
        return attr(child(top, SAMLP, "StatusCode"), "Value");
    }

    public String getStatusMessage() {
        return text(child(child(element, SAMLP, "Status"), SAMLP, "StatusMessage"));
    }
}
