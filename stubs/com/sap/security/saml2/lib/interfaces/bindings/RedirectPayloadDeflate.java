/*
 * Stand-in for a SAML 2.0 library that can't be had: a message received over the HTTP-Redirect
 * binding: DEFLATE-compressed, base64-encoded, optionally signed over its query string.
 */
package com.sap.security.saml2.lib.interfaces.bindings;

public interface RedirectPayloadDeflate {
    /** The message parsed from SAMLRequest or SAMLResponse. */
    Object getSAMLPayload();

    boolean isSigned();

    /** SAMLRequest|SAMLResponse=..[&amp;RelayState=..]&amp;SigAlg=.. as received, still URL-encoded. */
    String getSignedQuery();

    String getSigAlg();

    byte[] getSignature();
}
