/*
 * Stand-in for a SAML 2.0 configuration library that can't be had: an endpoint of a trusted IdP.
 */
package com.sap.security.saml2.cfg.interfaces.read;

import com.sap.security.saml2.cfg.enums.SAML2Binding;

public interface SAML2Endpoint {
    SAML2Binding getBinding();

    String getLocation();
}
