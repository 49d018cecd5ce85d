/*
 * Stand-in for a SAML 2.0 configuration library that can't be had: one SAML2 configuration read
 * from a properties file, with keys and certificates from the PKCS12 keystore that it names.
 * The README describes the keys.
 */
package com.sap.security.saml2.cfg.props;

import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.SAML2GlobalConfig;
import com.sap.security.saml2.cfg.interfaces.SAML2LocalProvidersConfig;
import com.sap.security.saml2.cfg.interfaces.SAML2TrustedIdPsConfig;
import com.sap.security.saml2.cfg.interfaces.read.SAML2CfgAuthenticationContext;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalProvider;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalSP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedIdP;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

public class PropertiesConfig implements SAML2GlobalConfig, SAML2Config, SAML2LocalProvidersConfig,
        SAML2TrustedIdPsConfig {
    private final Properties properties = new Properties();
    private final File directory;
    private final List<SAML2TrustedIdP> trustedIdPs = new ArrayList<SAML2TrustedIdP>();
    private KeyStore keyStore;

    public PropertiesConfig(String fileName) throws SAML2ConfigurationException {
        File file = new File(fileName);
        directory = file.getAbsoluteFile().getParentFile();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (Exception e) {
            throw new SAML2ConfigurationException("Configuration file cannot be read: " + fileName, e);
        }
        for (String id : list("trusted")) {
            trustedIdPs.add(new TrustedIdP(this, "trusted." + id + "."));
        }
    }

    String get(String key) {
        String value = properties.getProperty(key);
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    boolean bool(String key) {
        return Boolean.parseBoolean(get(key));
    }

    List<String> list(String key) {
        String value = get(key);
        return value == null ? new ArrayList<String>() : Arrays.asList(value.split("\\s*,\\s*"));
    }

    SAML2Binding binding(String key) {
        return SAML2Binding.forName(get(key));
    }

    <E extends Enum<E>> E enumValue(Class<E> type, String key) {
        String value = get(key);
        return value == null ? null : Enum.valueOf(type, value);
    }

    /** Authentication contexts are keyed authncontext.ALIAS=NAME, with authncontext.ALIAS.flags. */
    SAML2CfgAuthenticationContext authenticationContext(String name) {
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith("authncontext.") && !key.endsWith(".flags") && get(key).equals(name)) {
                return new AuthenticationContext(name, key.substring("authncontext.".length()),
                        list(key + ".flags"));
            }
        }
        return null;
    }

    private KeyStore keyStore() throws SAML2ConfigurationException {
        if (keyStore == null) {
            String file = get("keystore.file");
            if (file == null) {
                throw new SAML2ConfigurationException("Configuration names no keystore.file.");
            }
            try (InputStream in = new FileInputStream(new File(directory, file))) {
                KeyStore ks = KeyStore.getInstance("PKCS12");
                ks.load(in, password());
                keyStore = ks;
            } catch (Exception e) {
                throw new SAML2ConfigurationException("Keystore cannot be read: " + file, e);
            }
        }
        return keyStore;
    }

    private char[] password() {
        String password = get("keystore.password");
        return password == null ? new char[0] : password.toCharArray();
    }

    /** Null when the configuration names no alias for the key or the keystore holds none. */
    Certificate certificate(String aliasKey) throws SAML2ConfigurationException {
        String alias = get(aliasKey);
        try {
            return alias == null ? null : keyStore().getCertificate(alias);
        } catch (java.security.KeyStoreException e) {
            throw new SAML2ConfigurationException("Certificate cannot be read: " + alias, e);
        }
    }

    PrivateKey privateKey(String aliasKey) throws SAML2ConfigurationException {
        String alias = get(aliasKey);
        try {
            Key key = alias == null ? null : keyStore().getKey(alias, password());
            return key instanceof PrivateKey ? (PrivateKey) key : null;
        } catch (java.security.GeneralSecurityException e) {
            throw new SAML2ConfigurationException("Private key cannot be read: " + alias, e);
        }
    }

    public SAML2Config getDefaultSAML2Configuration() {
        return this;
    }

    public SAML2Config getSAML2Configuration(String localProviderName) {
        return localProviderName != null && localProviderName.equals(get("provider.name")) ? this : null;
    }

    public SAML2LocalProvidersConfig getLocalProvidersConfiguration() {
        return this;
    }

    public SAML2TrustedIdPsConfig getTrustedIdPsConfiguration() {
        return this;
    }

    public boolean isSAML2FunctionalityEnabled() {
        return bool("saml2.enabled");
    }

    public boolean isServiceProviderEnabled() {
        return bool("sp.enabled");
    }

    public boolean isIdentityProviderEnabled() {
        return bool("localidp.enabled");
    }

    public SAML2LocalProvider getLocalProvider() {
        return getLocalSP();
    }

    public SAML2LocalSP getLocalSP() {
        String name = get("provider.name");
        return name == null ? null : new LocalProvider(this, name);
    }

    public SAML2LocalIdP getLocalIdP() {
        String name = get("localidp.name");
        return name == null ? null : new LocalProvider(this, name);
    }

    public SAML2TrustedIdP getTrustedIdP(String name) {
        for (SAML2TrustedIdP idp : trustedIdPs) {
            if (idp.getName().equals(name)) {
                return idp;
            }
        }
        return null;
    }

    public SAML2TrustedIdP getDefaultTrustedIdP() {
        for (SAML2TrustedIdP idp : trustedIdPs) {
            if (((TrustedIdP) idp).isDefault()) {
                return idp;
            }
        }
        return null;
    }

    public Collection<SAML2TrustedIdP> getAllTrustedIdPs() {
        return trustedIdPs;
    }
}
