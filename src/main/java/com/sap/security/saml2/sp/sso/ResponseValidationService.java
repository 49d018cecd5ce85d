/*
 * Validates a SAML 2.0 Response received by a service provider and picks the assertion that will
 * be used for login. The constructor captures the response, the local SP and trusted IdP
 * configuration, the URL the response arrived at, the expected request id and whether the request
 * came over the front channel. validateResponse then checks version, issue instant, InResponseTo,
 * issuer, status and signature before handing the assertions to AssertionValidationService. Each
 * failed check logs a message and passes the error text to the shared LoginResult's throw methods.
 * The only state passed between steps is signatureValidated, which the signature check sets and
 * assertion validation reads.
 */
package com.sap.security.saml2.sp.sso;

import com.sap.security.saml2.cfg.enums.EncryptionOption;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalSP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedIdP;
import com.sap.security.saml2.commons.CommonSAML2Utils;
import com.sap.security.saml2.commons.SAML2CommonServicesManager;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedAssertion;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2Response;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.sap.tc.logging.SimpleLogger;

import java.net.URI;
import java.util.Date;
import java.util.List;

import javax.security.auth.login.LoginException;

/**
 * Instances are package-private and carry one response through a single validation run. Every
 * field is assigned once in the constructor, except signatureValidated.
 */
class ResponseValidationService {

    private static final Location LOCATION = Location.getLocation(ResponseValidationService.class);
    /**
     * Audit messages go to the security authentication category, while LOCATION carries traces and
     * debug output.
     */
    private static final Category CATEGORY = Category.getCategory(Category.SYS_SECURITY, "Authentication");

    private SAML2Response saml2Response;
    private String actualRecipientUrl;
    private LoginResult loginResult;
    /**
     * True when the response came over the front channel. With SignatureOption.FRONT_CHANNEL_ONLY
     * it decides whether an unsigned response is refused, and it is also passed on to assertion
     * validation.
     */
    private boolean isFrontChannelRequest;
    private SAML2TrustedIdP trustedIdP;
    private SAML2LocalSP localSP;
    /**
     * Id of the AuthnRequest this response should answer. When it is null or empty, the
     * InResponseTo comparison is skipped.
     */
    private String requestId;
    /**
     * Becomes true only after the response-level signature has been verified, and is then passed
     * to AssertionValidationService. It stays false for unsigned responses, including ones covered
     * by a verified ArtifactResponse signature.
     */
    private boolean signatureValidated;

    /**
     * Stores its arguments unchanged; no validation happens until validateResponse is called.
     */
    ResponseValidationService(SAML2Response saml2Response, SAML2LocalSP localSP, SAML2TrustedIdP trustedIdP,
                              String actualRecipientUrl, LoginResult loginResult, boolean isFrontChannelRequest,
                              String requestId) {
        this.saml2Response = saml2Response;
        this.actualRecipientUrl = actualRecipientUrl;
        this.loginResult = loginResult;
        this.isFrontChannelRequest = isFrontChannelRequest;
        signatureValidated = false;
        this.trustedIdP = trustedIdP;
        this.localSP = localSP;
        this.requestId = requestId;
    }

    /**
     * Runs the response checks in a fixed sequence and returns the first assertion that passes
     * validation. Each failing check hands its message to one of LoginResult's throw methods.
     */
    SAML2Assertion validateResponse() throws LoginException {

        if (LOCATION.bePath())
            LOCATION.entering("validateResponse");

        checkVersion();
        checkIssueInstant();
        checkInResponseTo();
        checkIssuer();
        checkStatusCode();
        // checkSignature must run before validateAssertions, because the
        // AssertionValidationService is built with the signatureValidated flag that this call
        // sets.
        checkSignature();
        final SAML2Assertion assertion = validateAssertions();

        LOCATION.debugT("SAML2Response successfully validated.");

        if (LOCATION.bePath())
            LOCATION.exiting("validateResponse");

        return assertion;
    }

    /**
     * Gates the SSO flow by configuration. A response carrying InResponseTo counts as SP-initiated
     * and needs SP-initiated SSO enabled, while one without it counts as IdP-initiated and needs
     * IdP-initiated SSO enabled. Only after that is the value compared against the stored request
     * id.
     */
    private void checkInResponseTo() throws LoginException {
        if (saml2Response.getInResponseTo() != null) {
            if (!localSP.isSPInitiatedSSOEnabled()) {
                SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000137",
                        "Service Provider could not perform authentication because SP-Initiated SSO has been disabled"
                                + " in the configuration.");
                loginResult.throwLoginFailedException("Service Provider could not perform authentication because SP-Initiated SSO"
                        + " has been disabled in the configuration.");
            }
        } else if (!localSP.isIdPInitiatedSSOEnabled()) {
            SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000138",
                    "Service Provider could not perform authentication because IdP-Initiated SSO has been disabled in the"
                            + " configuration.");
            loginResult.throwLoginFailedException("Service Provider could not perform authentication because IdP-Initiated SSO"
                    + " has been disabled in the configuration.");
        }

        // Without a stored request id there is nothing to compare against, so a solicited response
        // gets only a trace entry here.
        if (requestId != null) {
            checkInResponseTo(requestId);
        } else {
            SimpleLogger.trace(Severity.INFO, LOCATION, "Original Request Id is not provided, so InResponseTo will not "
                    + "be checked. ");
        }
    }

    /**
     * Any top-level status other than Success, compared ignoring case, is reported as bad
     * credentials, with the IdP's status message appended to the error text.
     */
    private void checkStatusCode() throws LoginException {
        String topLevelCode = saml2Response.getTopLevelStatusCode();
        if (!("urn:oasis:names:tc:SAML:2.0:status:Success".equalsIgnoreCase(topLevelCode))) {
            String statusMessage = saml2Response.getStatusMessage();

            SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000025",
                    "Service Provider has received SAML2Response from Identity Provider [{0}] that contains an error status code "
                            + "[{1}]. Status message: [{2}]", new Object[] { trustedIdP.getName(), topLevelCode, statusMessage });

            loginResult.throwBadCredentialException("Error SAML2Response received. Details: " + statusMessage);
        }
    }

    /**
     * Requires a non-empty issuer name that equals the trusted IdP's name, ignoring case. A
     * missing NameID, a null name and an empty string all take the first error path.
     */
    private void checkIssuer() throws LoginException {

        SAML2NameID issuerNameId = saml2Response.getIssuer();
        if (issuerNameId == null || issuerNameId.getName() == null || issuerNameId.getName().length() == 0) {
            SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000018",
                    "Service Provider received SAML2Response that does not specify an issuer.");
            loginResult.throwBadCredentialException("SAML2Response received that does not specify an issuer.");
        } else {
            if (!(trustedIdP.getName().equalsIgnoreCase(issuerNameId.getName()))) {
                SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000020",
                        "Service Provider has received SAML2Response from Identity Provider [{0}] but the current SAML2 context is"
                                + " for Identity Provider [{1}].", new Object[] { issuerNameId.getName(), trustedIdP.getName() });
                loginResult.throwBadCredentialException("SAML2Response received from different Identity Provider than the one in "
                        + "the current SAML2 context.");
            }
        }

    }

    /**
     * The time-window rule lives in CommonSAML2Utils.checkIssueInstant, which receives the local
     * SP configuration. Any SAML2Exception it raises is traced with its stack, logged with the
     * received instant, and turned into a bad-credential error that keeps the cause.
     */
    private void checkIssueInstant() throws LoginException {
        try {
            Date issueInstant = saml2Response.getIssueInstant();
            CommonSAML2Utils.checkIssueInstant(issueInstant, localSP);
        } catch (SAML2Exception e) {

            LOCATION.traceThrowableT(Severity.ERROR, "SAML2Response issue instant is not valid.", e);
            SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000023", "Service Provider has received SAML2Response"
                    + " from Identity Provider [{0}] whose issue instant [{1}] is not valid. Detailed message: {2}", new Object[] {
                    trustedIdP.getName(), saml2Response.getIssueInstant(), e.getMessage() });

            loginResult.throwBadCredentialException("SAML2Response issue instant is not valid.", e);
        }
    }

    /**
     * Compares InResponseTo exactly and case-sensitively with a non-empty request id. For example,
     * request id "id-1" with InResponseTo "ID-1" fails, and so does a null InResponseTo.
     */
    private void checkInResponseTo(String requestId) throws LoginException {

        try {
            String inResponseTo = saml2Response.getInResponseTo();

            if (requestId != null && requestId.length() > 0) {
                // The mismatch is raised as a SAML2Exception so that the catch block below logs it
                // and passes its message to LoginResult in one place.
                if (!requestId.equals(inResponseTo)) {
                    throw new SAML2Exception("InResponseTo [" + inResponseTo + "] does not correspond to the AuthnRequest ID ["
                            + requestId + "]");
                }

                if (LOCATION.beDebug()) {
                    LOCATION.debugT("SAML2Response contains InResponseTo [{0}] that corresponds to the AuthnRequest ID.",
                            new Object[] { inResponseTo });
                }
            } else {
                // From the caller above, the request id is never null, so this branch is reached
                // only for an empty request id.
                if (inResponseTo != null) {
                    LOCATION.debugT("Solicited SAML2Response received (with InResponseTo: {0}), but there is not original request Id"
                            + " to check against.", new Object[] { inResponseTo });
                }
            }
        } catch (SAML2Exception e) {
            LOCATION.traceThrowableT(Severity.ERROR, "SAML2Response InResponseTo validation failed.", e);
            SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000082", "Service Provider has received SAML2Response"
                    + " from Identity Provider [{0}] whose InResponseTo check failed. Reason: {1}", new Object[] { trustedIdP.getName(),
                    e.getMessage() });
            loginResult.throwBadCredentialException(e.getMessage(), e);
        }
    }

    private void checkOriginalUrl(String originalUrl) throws LoginException {

        try {
            String requestedUrl = new URI(actualRecipientUrl).getPath();

            if (originalUrl == null) {
                throw new SAML2Exception("The requested application [" + requestedUrl
                        + "] does not correspond to the Original URL from the cookie [" + originalUrl + "]");
            }

            originalUrl = new URI(originalUrl).getPath();
            if (!originalUrl.equalsIgnoreCase(requestedUrl)) {
                throw new SAML2Exception("The requested application [" + requestedUrl
                        + "] does not correspond to the Original URL from the cookie [" + originalUrl + "]");
            }

            if (LOCATION.beDebug()) {
                LOCATION.debugT("The requested application corresponds to the original URL from the cookie [{0}].",
                        new Object[] { originalUrl });
            }
        } catch (Exception e) {
            LOCATION.traceThrowableT(Severity.ERROR, "Original URL validation failed.", e);
            SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000086", "Service Provider has received SAML2Response"
                    + " from Identity Provider [{0}] whose Original URL check failed. Reason: {1}",
                    new Object[] { trustedIdP.getName(), e.getMessage() });
            loginResult.throwBadCredentialException(e.getMessage(), e);
        }
    }

    /**
     * Accepts only version "2.0", compared as a string ignoring case; a null version also fails.
     */
    private void checkVersion() throws LoginException {

        if (!"2.0".equalsIgnoreCase(saml2Response.getVersion())) {
            SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000022", "Service Provider has received SAML2Response"
                    + " from Identity Provider [{0}] that has incorrect version: received version = [{1}], expected version = [{2}]",
                    new Object[] { trustedIdP.getName(), saml2Response.getVersion(), "2.0" });
            loginResult.throwBadCredentialException("SAML2Response has incorrent version.");
        }
    }

    /**
     * A signed response must name, as its Destination, the URL it was actually received at.
     * ServiceProviderUtil.checkRecipientUrl checks this before the signature is verified against
     * the local SP and trusted IdP configuration.
     */
    private void checkSignature() throws LoginException {
        if (saml2Response.isSigned()) {
            LOCATION.debugT("SAML2Response received is signed.");

            // ensure the destination matches the requested URL:
            String recipientUrl = saml2Response.getDestination();

            if (!ServiceProviderUtil.checkRecipientUrl(recipientUrl, actualRecipientUrl)) {

                SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000021", "Service Provider has received "
                        + "SAML2Response from Identity Provider [{0}] whose destination [{1}] does not match requested URL [{2}].",
                        new Object[] { trustedIdP.getName(), recipientUrl, actualRecipientUrl });

                loginResult.throwBadCredentialException("SAML2Response destination does not match requested Service Provider URL.");
            }
            // Any exception from the signature validator, not only SAML2Exception, is reported as
            // a failed verification with the cause attached.
            try {
                SAML2CommonServicesManager.getInstance().getSignatureValidator()
                        .validateSignature(saml2Response, localSP, trustedIdP);
                LOCATION.debugT("SAML2Response signature validated successfully.");
            } catch (Exception e) {

                LOCATION.traceThrowableT(Severity.ERROR, "SAML2Response signature verification failed.", e);

                SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000016", "Service Provider has received "
                        + "SAML2Response from Identity Provider [{0}] that has invalid signature.", new Object[] { trustedIdP.getName() });
                loginResult.throwBadCredentialException("SAML2Response signature verification failed.", e);
            }

            // Reached only after both the destination check and the signature validation have
            // completed.
            signatureValidated = true;

        } else if (trustedIdP.isToRequireSignedAuthnResponses() == SignatureOption.ALWAYS
                || (trustedIdP.isToRequireSignedAuthnResponses() == SignatureOption.FRONT_CHANNEL_ONLY && isFrontChannelRequest)) {

            // An unsigned response reaches this branch when the IdP requires signatures always, or
            // front-channel only and this request is front-channel. With FRONT_CHANNEL_ONLY and a
            // back-channel request, an unsigned response skips this branch entirely. Here it is
            // still accepted when the enclosing ArtifactResponse signature was verified.
            if (saml2Response.isParentSAML2TokenSignatureVerified()) {
                LOCATION.debugT("Service Provider has received SAML2Response from Identity Provider [{0}] that is not signed "
                        + "but the ArtifactResponse has valid signature and the SAML2Response inherits its signature.",
                        new Object[] { trustedIdP.getName() });
            } else {
                SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000015", "Service Provider received SAML2Response "
                        + "that is not signed from Identity Provider [{0}].", new Object[] { trustedIdP.getName() });
                loginResult.throwBadCredentialException("Received SAML2Response is not signed but it is required to be signed.");
            }
        }
    }

    /**
     * Tries encrypted assertions first, then plain ones, and returns the first that
     * AssertionValidationService accepts. A failed assertion does not stop the search; only the
     * latest LoginException is kept. For example, if two encrypted assertions both fail and one
     * plain assertion passes, the plain one is returned, unless the IdP requires whole-assertion
     * encryption.
     */
    private SAML2Assertion validateAssertions() throws LoginException {

        // One AssertionValidationService is shared by every candidate assertion and receives the
        // response-level signatureValidated result.
        AssertionValidationService avs = new AssertionValidationService(localSP, trustedIdP, actualRecipientUrl, loginResult,
                isFrontChannelRequest, saml2Response, signatureValidated);

        LoginException loginException = null;

        List<SAML2EncryptedAssertion> encAssertions = saml2Response.getEncryptedAssertions();
        List<SAML2Assertion> plainAssertions = saml2Response.getAssertions();

        // A null list and an empty list are treated alike, so the response must carry at least one
        // assertion of either kind.
        if ((encAssertions == null || encAssertions.isEmpty()) && (plainAssertions == null || plainAssertions.isEmpty())) {

            SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000024", "Service Provider has received SAML2Response"
                    + " from Identity Provider [{0}] that contains no SAML2Assertions.", new Object[] { trustedIdP.getName() });
            loginResult.throwBadCredentialException("SAML2Response contains no assertions.");
        } else {
            if (LOCATION.beDebug()) {
                LOCATION.debugT("SAML2Response contains {0} plain and {1} encrypted SAML2 assertion(s).", new Object[] {
                        plainAssertions == null ? 0 : plainAssertions.size(),
                        encAssertions == null ? 0 : encAssertions.size() });
            }
        }

        if (encAssertions != null && !encAssertions.isEmpty()) {

            LOCATION.debugT("Encrypted assertions received in SAML2Response.");

            for (SAML2EncryptedAssertion encAssertion : encAssertions) {
                try {
                    return avs.validateAssertion(encAssertion);
                } catch (LoginException e) {
                    loginException = e;
                    LOCATION.traceThrowableT(Severity.WARNING, "SAML2Assertion validation failed.", e);
                }
            }
        } else {
            // When the IdP requires whole-assertion encryption, a response with no encrypted
            // assertions is refused even if it holds plain ones. When encrypted assertions do
            // exist and all of them fail, plain ones are tried only if encryption is not required.
            if (trustedIdP.getRequiredEncryptedAuthnResponseElements() == EncryptionOption.WHOLE_ASSERTION) {
                SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000040", "Service Provider has received SAML2Assertion "
                        + "from Identity Provider [{0}] that is not encrypted.", new Object[] { trustedIdP.getName() });
                loginResult.throwBadCredentialException("Received SAML2Assertion is not encrypted but it is required to be encrypted.");
            }
        }

        if (plainAssertions != null && !plainAssertions.isEmpty()
                && trustedIdP.getRequiredEncryptedAuthnResponseElements() != EncryptionOption.WHOLE_ASSERTION) {

            for (SAML2Assertion assertion : plainAssertions) {
                try {
                    return avs.validateAssertion(assertion);
                } catch (LoginException e) {
                    loginException = e;
                    LOCATION.traceThrowableT(Severity.WARNING, "SAML2Assertion validation failed.", e);
                }
            }
        }

        // Rethrows the failure recorded for the last assertion that was tried.
        throw loginException;
    }

}
