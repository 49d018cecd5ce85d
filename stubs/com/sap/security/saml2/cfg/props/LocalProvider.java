/*
 * Stand-in for a SAML 2.0 configuration library that can't be had: the local provider in its SP
 * or IdP role, read from the properties file.
 */
package com.sap.security.saml2.cfg.props;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2CfgAuthenticationContext;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalSP;

import java.security.PrivateKey;
import java.security.cert.Certificate;

class LocalProvider implements SAML2LocalSP, SAML2LocalIdP {
    private final PropertiesConfig cfg;
    private final String name;

    LocalProvider(PropertiesConfig cfg, String name) {
        this.cfg = cfg;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public SAML2CfgAuthenticationContext getAuthenticationContextByName(String contextName) {
        return cfg.authenticationContext(contextName);
    }

    public boolean isSPInitiatedSSOEnabled() {
        return cfg.bool("sp.sso.spinitiated");
    }

    public boolean isIdPInitiatedSSOEnabled() {
        return cfg.bool("sp.sso.idpinitiated");
    }

    public int getAllowedClockSkew() {
        String value = cfg.get("sp.clockskew");
        return value == null ? 0 : Integer.parseInt(value);
    }

    public Certificate getCertificateForSignature() throws SAML2ConfigurationException {
        return cfg.certificate("sp.signature.key");
    }

    public PrivateKey getPrivateKeyForSignature() throws SAML2ConfigurationException {
        return cfg.privateKey("sp.signature.key");
    }

    public PrivateKey getPrivateKeyForEncryption() throws SAML2ConfigurationException {
        return cfg.privateKey("sp.encryption.key");
    }

    @Override
    public String toString() {
        return "[" + name + "]";
    }
}
