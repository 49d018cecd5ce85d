/*
 * Tests SAML Response validation end to end. Each case builds a Response from the TestMessages
 * templates, often signs, encrypts or edits it as text, and runs it through the steps a login
 * takes. The login helper loads the configuration for the response and validates it against the
 * ACS URL and an expected AuthnRequest ID. It then derives the authentication context and the
 * principal from the shared LoginResult. Refusals are checked by exception type and exact message
 * text. Each test calls useConfig before any ConfigurationManager is made, so the saml2.config
 * system property already names the wanted configuration.
 */
package com.sap.security.saml2.sp.sso;

import static com.sap.security.saml2.sp.sso.TestMessages.ACS;
import static com.sap.security.saml2.sp.sso.TestMessages.IDP;
import static com.sap.security.saml2.sp.sso.TestMessages.assertion;
import static com.sap.security.saml2.sp.sso.TestMessages.encrypt;
import static com.sap.security.saml2.sp.sso.TestMessages.response;
import static com.sap.security.saml2.sp.sso.TestMessages.sign;
import static com.sap.security.saml2.sp.sso.TestMessages.useConfig;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.security.saml2.commons.AuthnContext;
import com.sap.security.saml2.commons.SAML2Principal;
import com.sap.security.saml2.lib.common.SAML2ProtocolFactory;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2Response;
import com.sap.security.saml2.sp.sso.exception.BadCredentialsException;
import com.sap.security.saml2.sp.sso.exception.LoginFailedException;

import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;

import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResponseValidationServiceTest {
    /**
     * A fixed instant in the past, put in place of an IssueInstant or NotOnOrAfter so that a time
     * check fails.
     */
    private static final String STALE = "2020-01-01T00:00:00Z";
    /**
     * JUnit gives each test a fresh directory, which useConfig uses for a changed copy of the
     * configuration and the keystore.
     */
    @TempDir
    Path dir;
    /**
     * Shared by login and the assertions: after validation the test reads values from it, such as
     * the name ID format, and the last test reuses it after a first login.
     */
    private final LoginResult loginResult = new LoginResult();

    /** Does what the login module does with a received response, as the example does. */
    private SAML2Principal login(String message, String requestId) throws Exception {
        // A new manager for each call, given an empty options map.
        ConfigurationManager cm = new ConfigurationManager(loginResult, new HashMap<String, String>());
        SAML2Response response = SAML2ProtocolFactory.getInstance().createResponse(message);
        // The parsed response is passed in so that the trusted IdP comes from the message; an
        // issuer with no configuration ends in LoginFailedException, as the response-check test
        // expects.
        cm.loadConfigurations(false, null, response, null);
        // requestId is compared with the response's InResponseTo; null is passed for IdP-initiated
        // logins and where a test aims at some other check.
        new ResponseValidationService(response, cm.getLocalSP(), cm.getTrustedIdP(), ACS, loginResult, true, requestId)
                .validateResponse();
        // Context and principal are built from what validation left in loginResult, so this must
        // follow validateResponse.
        AuthnContext context = Utils.getAuthenticationContext(cm.getLocalSP(), cm.getTrustedIdP(), loginResult);
        return Utils.createSAML2Principal(null, context, loginResult, cm.getLocalProvider().getName());
    }

    /**
     * Runs login, expects the given exception type and returns its message so that tests can
     * compare the exact text.
     */
    private String refusal(Class<? extends LoginException> type, String message, String requestId) {
        return assertThrows(type, () -> login(message, requestId)).getMessage();
    }

    @Test
    void acceptsASignedResponseAndMakesThePrincipal() throws Exception {
        useConfig(dir);
        // Base64 of the signed XML, as a POST form field carries it; other tests pass raw XML, and
        // both forms reach validation.
        String posted = Base64.getEncoder().encodeToString(sign(response(assertion())).getBytes("UTF-8"));
        SAML2Principal principal = login(posted, "req-1");

        assertEquals("alice", principal.getName());
        assertEquals(IDP, principal.getIdPName());
        // The class ref from the template is shown with the alias and properties that the
        // configuration gives it.
        assertTrue(principal.toString().contains("sessionIndex=s-1, authnContext=urn:oasis:names:tc:SAML:2.0:ac:classes:"
                + "PasswordProtectedTransport (alias password, interactive, HTTPS)"), principal.toString());
        assertTrue(principal.toString().contains("mail=[alice@example.org]"), principal.toString());
        assertEquals("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent", loginResult.getPrincipalNameIdFormat());
    }

    @Test
    void decryptsAnEncryptedAssertionAndRefusesAPlainOneWhenEncryptionIsRequired() throws Exception {
        // Requires whole-assertion encryption for the trusted IdP entry named main.
        useConfig(dir, "trusted.main.encrypt.assertions=WHOLE_ASSERTION");
        // Encrypts first and signs afterwards, so the signature covers the encrypted form.
        String encrypted = encrypt(response(assertion()), "Assertion", "EncryptedAssertion");
        // The name ID must no longer be readable in the message text.
        assertTrue(!encrypted.contains("alice"));
        assertEquals("alice", login(sign(encrypted), "req-1").getName());

        // The same signed response without encryption is refused.
        assertEquals("Received SAML2Assertion is not encrypted but it is required to be encrypted.",
                refusal(BadCredentialsException.class, sign(response(assertion())), "req-1"));
        // Two assertions: the first names the wrong audience and is the one encrypt finds and
        // encrypts, the second stays plain with ID a-2; the audience refusal shows that the plain
        // one does not get the login accepted.
        String failingThenPlain = encrypt(response(assertion().replace("<saml:Audience>https://sp.", "<saml:Audience>https://other.")
                + assertion().replace("a-1", "a-2")), "Assertion", "EncryptedAssertion");
        assertEquals("SAML2Assertion audience does not name Service Provider [https://sp.example.org].",
                refusal(BadCredentialsException.class, sign(failingThenPlain), "req-1"));
    }

    @Test
    void refusesAResponseThatFailsAResponseCheck() throws Exception {
        useConfig(dir);
        // One valid signed response, reused for the InResponseTo and tampering cases.
        String signed = sign(response(assertion()));
        assertTrue(refusal(BadCredentialsException.class, sign(response(assertion()).replace("Version=\"2.0\"", "Version=\"1.1\"")),
                null).contains("incorrent version"));
        // replaceFirst hits the Response's own IssueInstant, because the Response attributes come
        // before the assertion in the text.
        assertEquals("SAML2Response issue instant is not valid.", refusal(BadCredentialsException.class,
                sign(response(assertion()).replaceFirst("IssueInstant=\"[^\"]+\"", "IssueInstant=\"" + STALE + "\"")), null));
        // The template answers req-1, so expecting req-2 fails.
        assertEquals("InResponseTo [req-1] does not correspond to the AuthnRequest ID [req-2]",
                refusal(BadCredentialsException.class, signed, "req-2"));
        // Turns the self-closing Success code into Responder followed by a StatusMessage; the
        // message text appears in the refusal.
        assertEquals("Error SAML2Response received. Details: Denied", refusal(BadCredentialsException.class,
                sign(response(assertion()).replace("status:Success\"/>", "status:Responder\"/><samlp:StatusMessage>Denied"
                        + "</samlp:StatusMessage>")), null));
        assertEquals("SAML2Response destination does not match requested Service Provider URL.", refusal(
                BadCredentialsException.class, sign(response(assertion()).replace("Destination=\"" + ACS, "Destination=\"https://x.example.org/acs")), null));
        // Changing the name after signing breaks the digest.
        assertEquals("SAML2Response signature verification failed.",
                refusal(BadCredentialsException.class, signed.replace(">alice<", ">mallory<"), null));
        assertEquals("Received SAML2Response is not signed but it is required to be signed.",
                refusal(BadCredentialsException.class, response(assertion()), null));
        // Replacing every occurrence of IDP leaves the issuer unknown; this is a
        // LoginFailedException, not bad credentials.
        assertEquals("Trusted IdP configuration cannot be loaded: https://nobody.example.org",
                refusal(LoginFailedException.class, sign(response(assertion()).replace(IDP, "https://nobody.example.org")), null));
    }

    @Test
    void refusesAResponseFromAnotherIdPThanTheSelectedOne() throws Exception {
        useConfig(dir);
        ConfigurationManager cm = new ConfigurationManager(loginResult, new HashMap<String, String>());
        // Selects the IdP by name with no response, unlike login.
        cm.loadConfigurations(false, null, null, IDP);
        // Matching ">" + IDP + "<" changes only element text, that is, the Response and assertion
        // Issuers.
        SAML2Response response = SAML2ProtocolFactory.getInstance().createResponse(
                response(assertion()).replace(">" + IDP + "<", ">https://backup.example.org<"));
        assertThrows(BadCredentialsException.class, () -> new ResponseValidationService(response, cm.getLocalSP(),
                cm.getTrustedIdP(), ACS, loginResult, true, null).validateResponse());
    }

    @Test
    void gatesSPAndIdPInitiatedResponsesByConfiguration(@TempDir Path other) throws Exception {
        useConfig(dir, "sp.sso.spinitiated=false");
        // With InResponseTo in the message and a request ID given, the login counts as
        // SP-initiated.
        assertTrue(refusal(LoginFailedException.class, sign(response(assertion())), "req-1").contains("SP-Initiated SSO"));
        // A second directory, because useConfig copies the keystore and Files.copy throws if the
        // file is already there.
        useConfig(other, "sp.sso.idpinitiated=false");
        // Dropping InResponseTo and passing null makes the login IdP-initiated.
        assertTrue(refusal(LoginFailedException.class, sign(response(assertion()).replace(" InResponseTo=\"req-1\"", "")), null)
                .contains("IdP-Initiated SSO"));
    }

    @Test
    void refusesAnAssertionThatFailsAnAssertionCheck() throws Exception {
        useConfig(dir);
        assertEquals("Subject confirmation recipient [https://x.example.org/acs] does not match requested Service Provider URL.",
                refusal(BadCredentialsException.class, sign(response(assertion().replace("Recipient=\"" + ACS,
                        "Recipient=\"https://x.example.org/acs"))), null));
        // $1 keeps the Conditions' NotBefore and only its NotOnOrAfter is replaced; the
        // SubjectConfirmationData NotOnOrAfter stays valid.
        assertEquals("SAML2Assertion has expired.", refusal(BadCredentialsException.class, sign(response(assertion()
                .replaceFirst("(Conditions NotBefore=\"[^\"]+\") NotOnOrAfter=\"[^\"]+\"", "$1 NotOnOrAfter=\"" + STALE + "\""))), null));
        assertEquals("SAML2Assertion audience does not name Service Provider [https://sp.example.org].",
                refusal(BadCredentialsException.class, sign(response(assertion().replace("<saml:Audience>https://sp.",
                        "<saml:Audience>https://other."))), null));
        // Only the assertion's Issuer changes; the Response Issuer still names IDP.
        assertEquals("SAML2Assertion is not issued by the trusted Identity Provider.", refusal(BadCredentialsException.class,
                sign(response(assertion().replace("<saml:Issuer>" + IDP, "<saml:Issuer>https://backup.example.org"))), null));
        // The greedy pattern removes everything from the opening AuthnStatement to its closing
        // tag; the single-line template has one statement.
        assertEquals("SAML2Assertion has no authentication statement.", refusal(BadCredentialsException.class,
                sign(response(assertion().replaceFirst("<saml:AuthnStatement.*</saml:AuthnStatement>", ""))), null));
    }

    @Test
    void copiesAnEarlierPrincipalWithTheNewSessionAndContext() throws Exception {
        useConfig(dir);
        // The first login fills loginResult and gives the principal that is later copied.
        SAML2Principal earlier = login(sign(response(assertion())), "req-1");
        // Stands in for a later login that brings a new session and an unconfigured context class.
        loginResult.setSessionIndex("s-2");
        loginResult.setAuthenticationContext("urn:example:unknown");
        ConfigurationManager cm = new ConfigurationManager(loginResult, new HashMap<String, String>());
        cm.loadInitialConfigurations();
        AuthnContext context = Utils.getAuthenticationContext(cm.getLocalSP(), cm.getTrustedIdP(), loginResult);
        // A class ref the configuration does not know becomes its own alias, marked custom.
        assertEquals("urn:example:unknown (alias urn:example:unknown, custom)", context.toString());

        // Passing the earlier principal keeps its name ID and attributes, while session and
        // context come from loginResult.
        String principal = Utils.createSAML2Principal(earlier, context, loginResult, TestMessages.SP).toString();
        assertTrue(principal.contains("nameId=alice,"), principal);
        assertTrue(principal.contains("sessionIndex=s-2, authnContext=urn:example:unknown"), principal);
        assertTrue(principal.contains("mail=[alice@example.org]"), principal);
    }
}
