/*
 * Stand-in for a SAML 2.0 library that can't be had: a LogoutResponse.
 */
package com.sap.security.saml2.lib.interfaces.protocols;

public interface SAML2LogoutResponse extends SAML2ProtocolToken {
    String getInResponseTo();

    String getTopLevelStatusCode();

    String getSecondLevelStatusCode();

    String getStatusMessage();
}
