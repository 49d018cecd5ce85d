/*
 * Stand-in for a SAML 2.0 configuration library that can't be had: a trusted IdP.
 */
package com.sap.security.saml2.cfg.interfaces.read;

import com.sap.security.saml2.cfg.enums.EncryptionOption;
import com.sap.security.saml2.cfg.enums.ResponseRequirementType;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatPersistentTrustedIdP;

import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.List;

public interface SAML2TrustedIdP {
    String getName();

    boolean isEnabled();

    List<SAML2Endpoint> getSingleSignOnEndpoints(SAML2Binding binding);

    SAML2Endpoint getDefaultSingleSignOnEndpoint();

    List<SAML2Endpoint> getSingleLogoutEndpoints(SAML2Binding binding);

    SAML2Endpoint getDefaultSingleLogoutEndpoint();

    SAML2NameIdFormat getDefaultNameIdFormat();

    /** Null when the persistent format is not configured. */
    SAML2NameIdFormatPersistentTrustedIdP getNameIdFormatPersistent();

    List<String> getAuthenticationContextNames();

    ResponseRequirementType getResponseRequirementType();

    int getResponseRequirementAssertionConsumerIndex();

    String getResponseRequirementAssertionConsumerURL();

    SAML2Binding getResponseRequirementBinding();

    SignatureOption isToRequireSignedAuthnResponses();

    SignatureOption isToRequireSignedSingleLogoutMessages();

    EncryptionOption getRequiredEncryptedAuthnResponseElements();

    boolean isToRequireEncryptedSingleLogoutSubject();

    Certificate getCertificateForSignature() throws SAML2ConfigurationException;

    PublicKey getPublicKeyForEncryption() throws SAML2ConfigurationException;
}
