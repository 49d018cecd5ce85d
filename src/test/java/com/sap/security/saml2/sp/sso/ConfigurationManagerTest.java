/*
 * Drives ConfigurationManager through its selection rules against a configuration that useConfig
 * sets up in a temporary directory, with extra entries passed as strings. Each test reads back the
 * choice from the shared LoginResult, from isLocalIdP or from the getters. The tests cover
 * selection by local access, by an earlier principal, by an artifact's source ID and by a saved
 * IdP name, along with the fallbacks and refusals when these name nothing usable. They also pin
 * down the client context alias and the recipient URL rules of ServiceProviderUtil.
 */
package com.sap.security.saml2.sp.sso;

import static com.sap.security.saml2.sp.sso.TestMessages.IDP;
import static com.sap.security.saml2.sp.sso.TestMessages.SP;
import static com.sap.security.saml2.sp.sso.TestMessages.useConfig;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.security.saml2.cfg.enums.ResponseRequirementType;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.commons.SAML2Principal;
import com.sap.security.saml2.lib.common.SAML2ProtocolFactory;
import com.sap.security.saml2.sp.sso.exception.BadCredentialsException;
import com.sap.security.saml2.sp.sso.exception.LoginFailedException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationManagerTest {
    @TempDir
    Path dir;
    /**
     * One LoginResult per test instance is shared by every manager a test creates, so getIdpName
     * reports whichever manager loaded last.
     */
    private final LoginResult loginResult = new LoginResult();

    private ConfigurationManager manager(Map<String, String> options) {
        return new ConfigurationManager(loginResult, options);
    }

    @Test
    void selectsTheDefaultTrustedIdPAndReadsTheRequestSettings() throws Exception {
        useConfig(dir);
        Map<String, String> options = new HashMap<String, String>();
        // Options override the configured request settings: ForceAuthn becomes true here, while
        // the other values come from the configuration.
        options.put("ForceAuthn", "true");
        ConfigurationManager cm = manager(options);
        cm.loadInitialConfigurations();

        assertEquals(IDP, loginResult.getIdpName());
        assertTrue(cm.isSAML2FunctionalityEnabled());
        assertEquals("https://idp.example.org/sso/redirect", cm.getSSOEndpoint().getLocation());
        assertEquals("https://idp.example.org/slo/redirect", cm.getSLOEndpoint().getLocation());
        assertEquals(SAML2NameIdFormat.PERSISTENT, cm.getNameIDFormat());
        assertTrue(cm.getAllowCreate());
        assertTrue(cm.getForceAuthentication());
        assertFalse(cm.isPassive());
        assertEquals("password", cm.getAuthenticationContexts().get(0).getAlias());
        assertEquals(-1, cm.getACSIndex());
        assertEquals(ResponseRequirementType.URL_AND_BINDING, cm.getACSResponseRequirement());
        assertEquals(TestMessages.ACS, cm.getACSUrl());
        assertEquals(SAML2Binding.HTTP_POST_BINDING, cm.getResponseBinding());
    }

    @Test
    void readsKeysAndCertificatesOfSPAndIdP() throws Exception {
        useConfig(dir);
        ConfigurationManager cm = manager(Collections.<String, String>emptyMap());
        cm.loadInitialConfigurations();

        X509Certificate spCertificate = (X509Certificate) cm.getCertificateForSignature();
        X509Certificate idpCertificate = (X509Certificate) cm.getTrustedIdPCertificateForSignature();
        assertEquals("CN=sp", spCertificate.getSubjectX500Principal().getName());
        assertEquals("CN=idp", idpCertificate.getSubjectX500Principal().getName());
        // In this configuration the IdP's encryption key is the public key of its signature
        // certificate.
        assertEquals(idpCertificate.getPublicKey(), cm.getTrustedIdPPublicKeyForEncryption());
        assertEquals("RSA", cm.getPrivateKeyForSignature().getAlgorithm());
        assertEquals("RSA", cm.getPrivateKeyForEncryption().getAlgorithm());
    }

    @Test
    void failsWhenTheSPHasNoKeyForSignature() throws Exception {
        // Only the SP signature key points at a name that does not exist, so loading still
        // succeeds and the failure appears when the key is read.
        useConfig(dir, "sp.signature.key=missing");
        ConfigurationManager cm = manager(Collections.<String, String>emptyMap());
        cm.loadInitialConfigurations();
        assertThrows(LoginFailedException.class, cm::getPrivateKeyForSignature);
    }

    @Test
    void composesTheClientContextAliasAndChecksRecipients() throws Exception {
        String alias = ServiceProviderUtil.composeClientContextAlias("s-1", SP, IDP);
        // The expected alias is the SHA-1 of "SP@IDP@s-1" in UTF-8, written as 40 upper-case hex
        // digits with leading zeros kept by %040X and prefixed with "S-". Upper-casing the actual
        // alias makes the case of its hex digits irrelevant.
        byte[] digest = MessageDigest.getInstance("SHA-1").digest((SP + "@" + IDP + "@s-1").getBytes(StandardCharsets.UTF_8));
        assertEquals("S-" + String.format("%040X", new java.math.BigInteger(1, digest)), alias.toUpperCase());
        // A null session index yields no alias.
        assertNull(ServiceProviderUtil.composeClientContextAlias(null, SP, IDP));

        // With no port in the URL, the https default 443 is returned.
        assertEquals(443, ServiceProviderUtil.getPortFromUrl(new java.net.URL("https://sp.example.org/x")));
        // An explicit 443 matches the implicit one, host and path differ only in case and the
        // query is ignored, so this matches.
        assertTrue(ServiceProviderUtil.checkRecipientUrl("https://sp.example.org:443/acs", "https://SP.example.org/ACS?x=1"));
        // A recipient under the /saml2/sp/acs/ path is accepted even though the requested path is
        // different.
        assertTrue(ServiceProviderUtil.checkRecipientUrl("https://sp.example.org/saml2/sp/acs/x", "https://sp.example.org/app"));
        // Port 8443 against the implicit 443 does not match.
        assertFalse(ServiceProviderUtil.checkRecipientUrl("https://sp.example.org:8443/acs", "https://sp.example.org/acs"));
        assertFalse(ServiceProviderUtil.checkRecipientUrl("https://sp.example.org/other", "https://sp.example.org/acs"));
        // An empty or unparseable recipient is refused with false rather than an exception.
        assertFalse(ServiceProviderUtil.checkRecipientUrl("", "https://sp.example.org/acs"));
        assertFalse(ServiceProviderUtil.checkRecipientUrl("not a url", "https://sp.example.org/acs"));
    }

    @Test
    void selectsByLocalAccessAndByTheModesOfTheLocalProviders() throws Exception {
        // With the local IdP enabled, local access selects it and records the local provider's
        // name as the IdP name.
        useConfig(dir, "localidp.enabled=true");
        ConfigurationManager cm = manager(Collections.<String, String>emptyMap());
        assertTrue(cm.loadConfigurations(true, null, null, null));
        assertTrue(cm.isLocalIdP());
        assertEquals(SP, loginResult.getIdpName());

        cm = manager(Collections.<String, String>emptyMap());
        cm.loadInitialConfigurations();
        assertTrue(cm.isLocalIdP(), "remote access with nothing to select falls back to the local IdP");

        cm = manager(Collections.<String, String>emptyMap());
        // A saved IdP name selects that remote IdP.
        cm.loadConfigurations(false, null, null, IDP);
        assertFalse(cm.isLocalIdP());
        assertEquals(IDP, loginResult.getIdpName());
    }

    @Test
    void selectsTheLocalIdPAloneOrNothing(@TempDir Path other) throws Exception {
        // With the SP disabled only the local IdP remains, so it is chosen even though a saved
        // remote IdP is named.
        useConfig(dir, "localidp.enabled=true", "sp.enabled=false");
        ConfigurationManager cm = manager(Collections.<String, String>emptyMap());
        assertTrue(cm.loadConfigurations(false, null, null, IDP));
        assertTrue(cm.isLocalIdP());

        // A second directory without the local IdP entry leaves both local modes off, so
        // loadConfigurations returns false.
        useConfig(other, "sp.enabled=false");
        assertFalse(manager(Collections.<String, String>emptyMap()).loadConfigurations(false, null, null, null));
    }

    @Test
    void refusesADisabledOrUnknownSavedIdP() throws Exception {
        useConfig(dir);
        // A disabled saved IdP and an unknown one both fail as LoginFailedException, with
        // different messages.
        LoginFailedException disabled = assertThrows(LoginFailedException.class,
                () -> manager(Collections.<String, String>emptyMap()).loadConfigurations(false, null, null, "https://backup.example.org"));
        assertEquals("Trusted IdP configuration is disabled: https://backup.example.org", disabled.getMessage());
        LoginFailedException unknown = assertThrows(LoginFailedException.class,
                () -> manager(Collections.<String, String>emptyMap()).loadConfigurations(false, null, null, "https://nobody.example.org"));
        assertEquals("Trusted IdP configuration cannot be loaded: https://nobody.example.org", unknown.getMessage());
    }

    @Test
    void selectsTheRequiredIdPOrFallsBackToTheDefault() throws Exception {
        useConfig(dir);
        // With the constructor that takes a required IdP, a disabled IdP throws, while an unknown
        // one falls back to the default IdP.
        assertThrows(LoginFailedException.class,
                () -> new ConfigurationManager(SP, "https://backup.example.org", loginResult).loadInitialConfigurations());
        new ConfigurationManager(SP, "https://nobody.example.org", loginResult).loadInitialConfigurations();
        assertEquals(IDP, loginResult.getIdpName());
        // Requiring the local provider's own name while the local IdP is disabled also falls back
        // to the default remote IdP.
        ConfigurationManager disabledLocal = new ConfigurationManager(SP, SP, loginResult);
        disabledLocal.loadInitialConfigurations();
        assertEquals(IDP, disabledLocal.getTrustedIdP().getName());
        // A provider other than the local one is refused already in the constructor, with
        // SecurityException.
        assertThrows(SecurityException.class, () -> new ConfigurationManager("https://other.example.org", loginResult,
                Collections.<String, String>emptyMap()));
    }

    @Test
    void selectsByArtifactSourceId() throws Exception {
        useConfig(dir);
        ConfigurationManager cm = manager(Collections.<String, String>emptyMap());
        // The artifact built from IDP selects IDP, while an unknown source ID is a refused
        // credential, BadCredentialsException, not a configuration failure.
        cm.loadConfigurations(false, null, SAML2ProtocolFactory.getInstance().createArtifact(artifact(IDP)), null);
        assertEquals(IDP, loginResult.getIdpName());

        Object unknown = SAML2ProtocolFactory.getInstance().createArtifact(artifact("https://nobody.example.org"));
        assertThrows(BadCredentialsException.class,
                () -> manager(Collections.<String, String>emptyMap()).loadConfigurations(false, null, unknown, null));
    }

    @Test
    void selectsByAnEarlierPrincipal() throws Exception {
        useConfig(dir, "localidp.enabled=true");
        // A principal from the remote IdP outranks the saved name: the saved IdP is disabled, yet
        // nothing is thrown and IDP is selected.
        SAML2Principal remote = new SAML2Principal("alice", IDP, SP, "alice", null, null, null, null, "s-1", null, null,
                false, null);
        ConfigurationManager cm = manager(Collections.<String, String>emptyMap());
        cm.loadConfigurations(false, remote, null, "https://backup.example.org");
        assertEquals(IDP, loginResult.getIdpName());

        // Differs only in carrying SP where the remote one has IDP and true where it has false,
        // and this selects the local IdP.
        SAML2Principal local = new SAML2Principal("alice", SP, SP, "alice", null, null, null, null, "s-1", null, null,
                true, null);
        cm = manager(Collections.<String, String>emptyMap());
        cm.loadConfigurations(false, local, null, null);
        assertTrue(cm.isLocalIdP());

        cm = manager(Collections.<String, String>emptyMap());
        // The one-argument overload selects from the principal alone. loadLocalConfigurations
        // afterwards switches the same manager to the local IdP and rewrites the IdP name.
        cm.loadConfigurations(remote);
        assertEquals(IDP, loginResult.getIdpName());
        cm.loadLocalConfigurations();
        assertEquals(SP, loginResult.getIdpName());
    }

    /** An HTTP-Artifact: type 0x0004, endpoint index 0, SHA-1 of the issuer as source id, a handle. */
    private static String artifact(String issuer) throws Exception {
        // Four header bytes, a 20-byte digest and a 20-byte handle make 44 bytes, which Base64
        // encodes as 60 characters.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {0, 4, 0, 0});
        out.write(MessageDigest.getInstance("SHA-1").digest(issuer.getBytes(StandardCharsets.UTF_8)));
        out.write(new byte[20]);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
