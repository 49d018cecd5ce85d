/*
 * Stand-in for a SAML 2.0 library that can't be had: a SAML artifact of type 0x0004.
 */
package com.sap.security.saml2.lib.interfaces.assertions;

public interface SAML2Artifact {
    /** The 20-byte SHA-1 digest of the issuer's entity ID. */
    byte[] getSourceID();
}
