/*
 * Validates the assertions of a SAML 2.0 Response that ResponseValidationService has accepted,
 * and fills the shared LoginResult from the first one that passes. An encrypted assertion is
 * decrypted with the local SP's private key for encryption and then checked as a plain one:
 * issuer, signature, bearer subject confirmation, conditions and authentication statement. Each
 * failed check logs a message and passes the error text to LoginResult's throw methods.
 */
package com.sap.security.saml2.sp.sso;

import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalSP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedIdP;
import com.sap.security.saml2.commons.SAML2CommonServicesManager;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedAssertion;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2SubjectConfirmation;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2Response;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.sap.tc.logging.SimpleLogger;

import java.security.PrivateKey;
import java.util.Date;
import java.util.Objects;

import javax.security.auth.login.LoginException;

/**
 * One instance serves every assertion of one response; it keeps no state between them.
 */
class AssertionValidationService {

    private static final Location LOCATION = Location.getLocation(AssertionValidationService.class);

    private static final Category CATEGORY = Category.getCategory(Category.SYS_SECURITY, "Authentication");

    private static final String BEARER = "urn:oasis:names:tc:SAML:2.0:cm:bearer";

    private SAML2LocalSP localSP;
    private SAML2TrustedIdP trustedIdP;
    private String actualRecipientUrl;
    private LoginResult loginResult;
    private boolean isFrontChannelRequest;
    private SAML2Response saml2Response;
    /**
     * True when the enclosing response's signature was verified, which then covers its assertions.
     */
    private boolean responseSignatureValidated;

    AssertionValidationService(SAML2LocalSP localSP, SAML2TrustedIdP trustedIdP, String actualRecipientUrl,
                               LoginResult loginResult, boolean isFrontChannelRequest, SAML2Response saml2Response,
                               boolean responseSignatureValidated) {
        this.localSP = localSP;
        this.trustedIdP = trustedIdP;
        this.actualRecipientUrl = actualRecipientUrl;
        this.loginResult = loginResult;
        this.isFrontChannelRequest = isFrontChannelRequest;
        this.saml2Response = saml2Response;
        this.responseSignatureValidated = responseSignatureValidated;
    }

    /**
     * Decrypts the assertion with the local SP's private key for encryption and validates it.
     */
    SAML2Assertion validateAssertion(SAML2EncryptedAssertion encryptedAssertion) throws LoginException {
        PrivateKey privateKey = null;
        try {
            privateKey = localSP.getPrivateKeyForEncryption();
        } catch (SAML2ConfigurationException e) {
            LOCATION.traceThrowableT(Severity.ERROR, "Service Provider cannot read its private key for encryption from configuration.", e);
        }
        if (privateKey == null) {
            SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000109",
                    "Service Provider cannot read its private key for encryption from configuration.");
            loginResult.throwLoginFailedException("Service Provider cannot read its private key for encryption from configuration.");
        }

        SAML2Assertion assertion = null;
        try {
            assertion = encryptedAssertion.decrypt(privateKey);
            LOCATION.debugT("SAML2Assertion successfully decrypted.");
        } catch (SAML2Exception e) {
            LOCATION.traceThrowableT(Severity.ERROR, "SAML2Assertion decryption failed.", e);
            fail("ASJ.saml20_sp.000041", "Received SAML2Assertion cannot be decrypted.", e);
        }
        return validateAssertion(assertion);
    }

    /**
     * Runs the assertion checks in a fixed sequence and, when all pass, fills the LoginResult.
     */
    SAML2Assertion validateAssertion(SAML2Assertion assertion) throws LoginException {
        if (LOCATION.bePath())
            LOCATION.entering("validateAssertion");

        checkIssuer(assertion);
        checkSignature(assertion);
        checkSubjectConfirmation(assertion);
        checkConditions(assertion);
        if (!assertion.hasAuthnStatement()) {
            fail("ASJ.saml20_sp.000046", "SAML2Assertion has no authentication statement.", null);
        }
        fillLoginResult(assertion);

        LOCATION.debugT("SAML2Assertion successfully validated.");
        if (LOCATION.bePath())
            LOCATION.exiting("validateAssertion");
        return assertion;
    }

    private void checkIssuer(SAML2Assertion assertion) throws LoginException {
        SAML2NameID issuer = assertion.getIssuer();
        if (issuer == null || issuer.getName() == null || !trustedIdP.getName().equalsIgnoreCase(issuer.getName())) {
            fail("ASJ.saml20_sp.000042", "SAML2Assertion is not issued by the trusted Identity Provider.", null);
        }
    }

    /**
     * A signed assertion is always verified. An unsigned one is accepted only when the response
     * signature was verified, or when the IdP's policy for responses does not ask for a signature.
     */
    private void checkSignature(SAML2Assertion assertion) throws LoginException {
        if (assertion.isSigned()) {
            try {
                SAML2CommonServicesManager.getInstance().getSignatureValidator()
                        .validateSignature(assertion, localSP, trustedIdP);
                LOCATION.debugT("SAML2Assertion signature validated successfully.");
            } catch (Exception e) {
                LOCATION.traceThrowableT(Severity.ERROR, "SAML2Assertion signature verification failed.", e);
                fail("ASJ.saml20_sp.000043", "SAML2Assertion signature verification failed.", e);
            }
        } else if (!responseSignatureValidated && !saml2Response.isParentSAML2TokenSignatureVerified()
                && (trustedIdP.isToRequireSignedAuthnResponses() == SignatureOption.ALWAYS
                || (trustedIdP.isToRequireSignedAuthnResponses() == SignatureOption.FRONT_CHANNEL_ONLY
                && isFrontChannelRequest))) {
            fail("ASJ.saml20_sp.000044",
                    "Neither the SAML2Assertion nor the SAML2Response is signed but a signature is required.", null);
        }
    }

    /**
     * At least one bearer confirmation must name this request URL as Recipient, must not have
     * expired and must answer the same request as the response.
     */
    private void checkSubjectConfirmation(SAML2Assertion assertion) throws LoginException {
        String reason = "SAML2Assertion has no bearer subject confirmation.";
        for (SAML2SubjectConfirmation confirmation : assertion.getSubjectConfirmations()) {
            if (!BEARER.equals(confirmation.getMethod())) {
                continue;
            }
            if (!ServiceProviderUtil.checkRecipientUrl(confirmation.getRecipient(), actualRecipientUrl)) {
                reason = "Subject confirmation recipient [" + confirmation.getRecipient()
                        + "] does not match requested Service Provider URL.";
            } else if (confirmation.getNotOnOrAfter() == null || !isBefore(new Date(), confirmation.getNotOnOrAfter())) {
                reason = "Subject confirmation has expired or has no NotOnOrAfter.";
            } else if (!Objects.equals(confirmation.getInResponseTo(), saml2Response.getInResponseTo())) {
                reason = "Subject confirmation InResponseTo [" + confirmation.getInResponseTo()
                        + "] does not match the SAML2Response InResponseTo.";
            } else {
                return;
            }
        }
        fail("ASJ.saml20_sp.000045", reason, null);
    }

    private void checkConditions(SAML2Assertion assertion) throws LoginException {
        Date now = new Date();
        String reason = null;
        if (assertion.getConditionsNotBefore() != null && !isBefore(assertion.getConditionsNotBefore(), now)) {
            reason = "SAML2Assertion is not yet valid.";
        } else if (assertion.getConditionsNotOnOrAfter() != null && !isBefore(now, assertion.getConditionsNotOnOrAfter())) {
            reason = "SAML2Assertion has expired.";
        } else if (!assertion.getAudiences().contains(localSP.getName())) {
            reason = "SAML2Assertion audience does not name Service Provider [" + localSP.getName() + "].";
        }
        if (reason != null) {
            fail("ASJ.saml20_sp.000047", reason, null);
        }
    }

    /**
     * True when the first instant lies before the second, allowing the SP's clock skew.
     */
    private boolean isBefore(Date first, Date second) {
        return first.getTime() < second.getTime() + localSP.getAllowedClockSkew() * 1000L;
    }

    private void fillLoginResult(SAML2Assertion assertion) throws LoginException {
        SAML2NameID nameId = assertion.getNameID();
        if (nameId == null || nameId.getName() == null) {
            fail("ASJ.saml20_sp.000048", "SAML2Assertion has no subject NameID.", null);
        }
        loginResult.setPrincipalNameId(nameId.getName());
        loginResult.setPrincipalNameIdFormat(nameId.getFormat());
        loginResult.setNameIdSPProvidedId(nameId.getSPProvidedID());
        loginResult.setSubjectNameIdSPNameQualifier(nameId.getSPNameQualifier());
        loginResult.setSubjectNameIdNameQualifier(nameId.getNameQualifier());
        loginResult.setLocalUser(nameId.getName());
        loginResult.setSessionIndex(assertion.getSessionIndex());
        loginResult.setAuthenticationContext(assertion.getAuthnContextClassRef());
        loginResult.setAssertionAttributes(assertion.getAttributes());
    }

    /**
     * Logs the refusal with the IdP name and the reason, then raises the reason as bad credentials.
     */
    private void fail(String messageId, String reason, Throwable cause) throws LoginException {
        SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, messageId, "Service Provider has received SAML2Assertion from Identity"
                + " Provider [{0}] that is refused. Reason: {1}", new Object[] { trustedIdP.getName(), reason });
        if (cause == null) {
            loginResult.throwBadCredentialException(reason);
        } else {
            loginResult.throwBadCredentialException(reason, cause);
        }
    }
}
