/*
 * Stand-in for a SAML 2.0 configuration library that can't be had: the local provider as SP.
 */
package com.sap.security.saml2.cfg.interfaces.read;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;

import java.security.PrivateKey;
import java.security.cert.Certificate;

public interface SAML2LocalSP extends SAML2LocalProvider {
    boolean isSPInitiatedSSOEnabled();

    boolean isIdPInitiatedSSOEnabled();

    /** Seconds by which a received instant may differ from this server's clock. */
    int getAllowedClockSkew();

    Certificate getCertificateForSignature() throws SAML2ConfigurationException;

    PrivateKey getPrivateKeyForSignature() throws SAML2ConfigurationException;

    PrivateKey getPrivateKeyForEncryption() throws SAML2ConfigurationException;
}
