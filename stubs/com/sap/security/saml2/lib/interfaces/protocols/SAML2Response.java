/*
 * Stand-in for a SAML 2.0 library that can't be had: a Response to an authentication request.
 */
package com.sap.security.saml2.lib.interfaces.protocols;

import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedAssertion;

import java.util.List;

public interface SAML2Response extends SAML2ProtocolToken {
    String getVersion();

    String getInResponseTo();

    String getDestination();

    String getTopLevelStatusCode();

    String getStatusMessage();

    List<SAML2Assertion> getAssertions();

    List<SAML2EncryptedAssertion> getEncryptedAssertions();
}
