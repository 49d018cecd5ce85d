/*
 * Stand-in for a SAML 2.0 configuration library that can't be had: a trusted IdP, read from
 * the properties under trusted.ID. in the configuration file.
 */
package com.sap.security.saml2.cfg.props;

import com.sap.security.saml2.cfg.enums.EncryptionOption;
import com.sap.security.saml2.cfg.enums.ResponseRequirementType;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Endpoint;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatPersistentTrustedIdP;

import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

class TrustedIdP implements SAML2TrustedIdP, SAML2NameIdFormatPersistentTrustedIdP {
    private final PropertiesConfig cfg;
    private final String prefix;

    TrustedIdP(PropertiesConfig cfg, String prefix) {
        this.cfg = cfg;
        this.prefix = prefix;
    }

    boolean isDefault() {
        return cfg.bool(prefix + "default");
    }

    public String getName() {
        return cfg.get(prefix + "name");
    }

    public boolean isEnabled() {
        return cfg.bool(prefix + "enabled");
    }

    private List<SAML2Endpoint> endpoints(String kind, SAML2Binding binding) {
        List<SAML2Endpoint> result = new ArrayList<SAML2Endpoint>();
        if (binding != null) {
            for (final String location : cfg.list(prefix + kind + "." + binding.getName())) {
                result.add(new SAML2Endpoint() {
                    public SAML2Binding getBinding() {
                        return binding;
                    }

                    public String getLocation() {
                        return location;
                    }

                    @Override
                    public String toString() {
                        return binding.getName() + " " + location;
                    }
                });
            }
        }
        return result;
    }

    private SAML2Endpoint defaultEndpoint(String kind) {
        List<SAML2Endpoint> result = endpoints(kind, cfg.binding(prefix + kind + ".default"));
        return result.isEmpty() ? null : result.get(0);
    }

    public List<SAML2Endpoint> getSingleSignOnEndpoints(SAML2Binding binding) {
        return endpoints("sso", binding);
    }

    public SAML2Endpoint getDefaultSingleSignOnEndpoint() {
        return defaultEndpoint("sso");
    }

    public List<SAML2Endpoint> getSingleLogoutEndpoints(SAML2Binding binding) {
        return endpoints("slo", binding);
    }

    public SAML2Endpoint getDefaultSingleLogoutEndpoint() {
        return defaultEndpoint("slo");
    }

    public SAML2NameIdFormat getDefaultNameIdFormat() {
        return cfg.enumValue(SAML2NameIdFormat.class, prefix + "nameid.format");
    }

    public SAML2NameIdFormatPersistentTrustedIdP getNameIdFormatPersistent() {
        return cfg.get(prefix + "nameid.persistent.allowcreate") == null ? null : this;
    }

    public boolean isAllowCreate() {
        return cfg.bool(prefix + "nameid.persistent.allowcreate");
    }

    public List<String> getAuthenticationContextNames() {
        return cfg.list(prefix + "authncontexts");
    }

    public ResponseRequirementType getResponseRequirementType() {
        return cfg.enumValue(ResponseRequirementType.class, prefix + "response.type");
    }

    public int getResponseRequirementAssertionConsumerIndex() {
        String value = cfg.get(prefix + "response.index");
        return value == null ? -1 : Integer.parseInt(value);
    }

    public String getResponseRequirementAssertionConsumerURL() {
        return cfg.get(prefix + "response.url");
    }

    public SAML2Binding getResponseRequirementBinding() {
        return cfg.binding(prefix + "response.binding");
    }

    public SignatureOption isToRequireSignedAuthnResponses() {
        return cfg.enumValue(SignatureOption.class, prefix + "sign.responses");
    }

    public SignatureOption isToRequireSignedSingleLogoutMessages() {
        return cfg.enumValue(SignatureOption.class, prefix + "sign.slo");
    }

    public EncryptionOption getRequiredEncryptedAuthnResponseElements() {
        return cfg.enumValue(EncryptionOption.class, prefix + "encrypt.assertions");
    }

    public boolean isToRequireEncryptedSingleLogoutSubject() {
        return cfg.bool(prefix + "encrypt.slo.subject");
    }

    public Certificate getCertificateForSignature() throws SAML2ConfigurationException {
        return cfg.certificate(prefix + "signature.cert");
    }

    public PublicKey getPublicKeyForEncryption() throws SAML2ConfigurationException {
        Certificate certificate = cfg.certificate(prefix + "encryption.cert");
        return certificate == null ? null : certificate.getPublicKey();
    }

    @Override
    public String toString() {
        return "[" + getName() + (isEnabled() ? ", enabled" : ", disabled") + (isDefault() ? ", default]" : "]");
    }
}
