/*
 * Stand-in for a SAML 2.0 library that can't be had: a request, which is answered with a
 * response.
 */
package com.sap.security.saml2.lib.interfaces.protocols;

public interface SAML2RequestBase extends SAML2ProtocolToken {
}
