/*
 * Stand-in for a SAML 2.0 services library that can't be had: hands out the shared services.
 */
package com.sap.security.saml2.commons;

public final class SAML2CommonServicesManager {
    private static final SAML2CommonServicesManager INSTANCE = new SAML2CommonServicesManager();

    private final SignatureValidator signatureValidator = new SignatureValidator();

    private SAML2CommonServicesManager() {
    }

    public static SAML2CommonServicesManager getInstance() {
        return INSTANCE;
    }

    public SignatureValidator getSignatureValidator() {
        return signatureValidator;
    }
}
