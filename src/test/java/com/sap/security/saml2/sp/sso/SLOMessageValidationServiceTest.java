/*
 * Tests single logout validation through the shared service instance. LogoutRequests and
 * LogoutResponses from TestMessages are validated as raw XML or as HTTP-Redirect query strings,
 * signed or not, against the configuration that a fresh ConfigurationManager exposes. A refused
 * LogoutRequest raises SAML2ErrorResponseException, whose details carry the request ID and the
 * status codes for an answer to the IdP. Refused LogoutResponses and non-logout messages raise
 * other SAML2Exception types without those details. Each test calls useConfig before cfg.
 */
package com.sap.security.saml2.sp.sso;

import static com.sap.security.saml2.sp.sso.TestMessages.IDP;
import static com.sap.security.saml2.sp.sso.TestMessages.encrypt;
import static com.sap.security.saml2.sp.sso.TestMessages.logoutRequest;
import static com.sap.security.saml2.sp.sso.TestMessages.logoutResponse;
import static com.sap.security.saml2.sp.sso.TestMessages.redirect;
import static com.sap.security.saml2.sp.sso.TestMessages.sign;
import static com.sap.security.saml2.sp.sso.TestMessages.useConfig;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sap.security.saml2.cfg.interfaces.SAML2SPConfiguration;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2ProtocolFactory;
import com.sap.security.saml2.lib.common.exceptions.SAML2ErrorResponseException;
import com.sap.security.saml2.lib.common.exceptions.SAML2ValidationFailedException;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SLOMessageValidationServiceTest {
    /**
     * Expected top-level status of each refused LogoutRequest.
     */
    private static final String REQUESTER = "urn:oasis:names:tc:SAML:2.0:status:Requester";
    /**
     * Expected second-level status for signature, time and encryption refusals.
     */
    private static final String DENIED = "urn:oasis:names:tc:SAML:2.0:status:RequestDenied";
    /**
     * One instance for all tests; the configuration is passed into each call.
     */
    private static final SLOMessageValidationService SERVICE = SLOMessageValidationService.getInstance();
    @TempDir
    Path dir;

    /** The configuration as the login module hands it on. */
    private static SAML2SPConfiguration cfg() {
        // Built anew on each call, after the test's useConfig has set the file.
        return new ConfigurationManager(new LoginResult(), new HashMap<String, String>()).getSAML2Config();
    }

    private static SLOInfo redirected(String query) throws SAML2Exception {
        // The query is parsed into a redirect payload; the service returns request or response
        // info, so callers cast to the type they expect.
        return SERVICE.validateSLOPayload(SAML2ProtocolFactory.getInstance().createRedirectPayload(query), cfg());
    }

    private static void assertDenied(String reason, String secondStatus, String request) {
        SAML2ErrorResponseException e = assertThrows(SAML2ErrorResponseException.class,
                () -> SERVICE.validateSLORequest(request, cfg()));
        assertEquals(reason, e.getMessage());
        // lr-1 is the template's ID, so the details tie the refusal to the request even when the
        // request is refused.
        assertEquals("lr-1", e.getDetails().getRequestId());
        assertEquals(REQUESTER, e.getDetails().getStatus());
        assertEquals(secondStatus, e.getDetails().getSecondStatus());
    }

    @Test
    void acceptsASignedLogoutRequest() throws Exception {
        useConfig(dir);
        SLORequestInfo info = SERVICE.validateSLORequest(sign(logoutRequest()), cfg());
        assertEquals("lr-1", info.getId());
        assertEquals(IDP, info.getIdpName());
        assertEquals("alice", info.getNameId().getName());
        assertEquals(Arrays.asList("s-1"), info.getSessionIndexes());
    }

    @Test
    void acceptsASignedLogoutResponse() throws Exception {
        useConfig(dir);
        // Replaces the Success code with Responder holding a nested PartialLogout code, followed
        // by a status message, so that all three are reported separately.
        SLOResponseInfo info = SERVICE.validateSLOResponse(sign(logoutResponse().replace("status:Success\"/>",
                "status:Responder\"><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:PartialLogout\"/>"
                        + "</samlp:StatusCode><samlp:StatusMessage>Partly</samlp:StatusMessage>")), cfg());
        assertEquals("lo-1", info.getId());
        assertEquals("sp-lr-1", info.getInResponseTo());
        assertEquals("urn:oasis:names:tc:SAML:2.0:status:Responder", info.getTopLevelStatusCode());
        assertEquals("urn:oasis:names:tc:SAML:2.0:status:PartialLogout", info.getSecondaryStatusCode());
        assertEquals("Partly", info.getStatusMessage());
    }

    @Test
    void acceptsSignedMessagesOverHttpRedirectAndRefusesTamperedOnes() throws Exception {
        useConfig(dir);
        SLORequestInfo request = (SLORequestInfo) redirected(redirect("SAMLRequest", logoutRequest(), true));
        assertEquals("alice", request.getNameId().getName());
        SLOResponseInfo response = (SLOResponseInfo) redirected(redirect("SAMLResponse", logoutResponse(), true));
        assertEquals("sp-lr-1", response.getInResponseTo());

        // RelayState is part of the signed query; encode turns "/app?x=1" into "%2Fapp%3Fx%3D1",
        // so this replacement changes a signed value.
        String tampered = redirect("SAMLRequest", logoutRequest(), true).replace("RelayState=%2Fapp", "RelayState=%2Fevil");
        assertEquals(DENIED, assertThrows(SAML2ErrorResponseException.class, () -> redirected(tampered))
                .getDetails().getSecondStatus());
        // An unsigned redirect request is denied like an unsigned POSTed one.
        assertEquals(DENIED, assertThrows(SAML2ErrorResponseException.class,
                () -> redirected(redirect("SAMLRequest", logoutRequest(), false))).getDetails().getSecondStatus());
        // An unsigned LogoutResponse fails validation without answer details.
        assertThrows(SAML2ValidationFailedException.class, () -> redirected(redirect("SAMLResponse", logoutResponse(), false)));
        // A login Response sent as SAMLResponse is refused even though it is signed.
        assertThrows(SAML2Exception.class, () -> redirected(redirect("SAMLResponse",
                TestMessages.response(TestMessages.assertion()), true)));
    }

    @Test
    void refusesUnsignedOrForeignMessagesWhereASignatureIsRequired() throws Exception {
        useConfig(dir);
        assertDenied("SLO message is not signed.", DENIED, logoutRequest());
        // Editing after signing breaks the digest.
        assertThrows(SAML2ErrorResponseException.class,
                () -> SERVICE.validateSLORequest(sign(logoutRequest()).replace(">alice<", ">mallory<"), cfg()));
        assertThrows(SAML2ValidationFailedException.class, () -> SERVICE.validateSLOResponse(logoutResponse(), cfg()));
        SAML2Exception unknown = assertThrows(SAML2Exception.class, () -> SERVICE.validateSLORequest(
                sign(logoutRequest().replace(IDP, "https://nobody.example.org")), cfg()));
        // An unknown issuer fails, but with no answer details, unlike the other request refusals.
        assertFalse(unknown instanceof SAML2ErrorResponseException);
        assertThrows(SAML2ValidationFailedException.class,
                () -> SERVICE.validateSLOResponse(logoutResponse().replaceFirst("<saml:Issuer>[^<]+</saml:Issuer>", ""), cfg()));
    }

    @Test
    void refusesAStaleRequestOrOneWithoutSessionIndex() throws Exception {
        useConfig(dir);
        assertDenied("LogoutRequest issue instant is not valid.", DENIED,
                sign(logoutRequest().replaceFirst("IssueInstant=\"[^\"]+\"", "IssueInstant=\"2020-01-01T00:00:00Z\"")));
        // A missing session index gives RequestUnsupported rather than RequestDenied.
        assertDenied("LogoutRequest does not specify session indexes.", "urn:oasis:names:tc:SAML:2.0:status:RequestUnsupported",
                sign(logoutRequest().replace("<samlp:SessionIndex>s-1</samlp:SessionIndex>", "")));
    }

    @Test
    void decryptsAnEncryptedNameIDAndRefusesAPlainOneWhenEncryptionIsRequired() throws Exception {
        // Requires the trusted IdP entry named main to encrypt the LogoutRequest subject.
        useConfig(dir, "trusted.main.encrypt.slo.subject=true");
        // Moves NameID into EncryptedID and encrypts it there; signing happens afterwards.
        String encrypted = encrypt(logoutRequest(), "NameID", "EncryptedID");
        assertFalse(encrypted.contains("alice"));
        assertEquals("alice", SERVICE.validateSLORequest(sign(encrypted), cfg()).getNameId().getName());
        assertDenied("LogoutRequest does not contain encrypted Name ID.", DENIED, sign(logoutRequest()));
    }

    @Test
    void acceptsAnUnsignedRequestWhenTheIdPDoesNotRequireSignatures() throws Exception {
        useConfig(dir, "trusted.main.sign.slo=NEVER");
        // The template NameID has no Format attribute, so the format reads null.
        assertNull(SERVICE.validateSLORequest(logoutRequest(), cfg()).getNameId().getFormat());
    }
}
