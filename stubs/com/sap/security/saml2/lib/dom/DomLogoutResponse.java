/*
 * Stand-in for a SAML 2.0 library that can't be had: a LogoutResponse element.
 */
package com.sap.security.saml2.lib.dom;

import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutResponse;

import org.w3c.dom.Element;

public class DomLogoutResponse extends DomStatusResponse implements SAML2LogoutResponse {

    public DomLogoutResponse(Element element) {
        super(element, "LogoutResponse");
    }
}
