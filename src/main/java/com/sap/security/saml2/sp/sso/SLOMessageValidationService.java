/*
 * Validates single logout messages (LogoutRequest and LogoutResponse) that a service provider
 * receives, either as an HTTP Redirect payload or as POST-bound XML. Each entry method does the
 * same steps in order: it gets the protocol token, looks up the trusted IdP by the token's issuer,
 * checks the signature against the binding and the IdP's signature policy, and then runs a
 * type-specific validate that returns SLORequestInfo or SLOResponseInfo. The IdP has to be found
 * first because both signature checks and the later checks read its configuration. Once the IdP is
 * known, a failure on a SAML2RequestBase token carries SAML2ErrorResponseDetails with the request
 * ID, IdP name and SAML status codes, while the same failure on other tokens is a plain
 * SAML2ValidationFailedException. The single instance has no fields; it shares only the static
 * logging handles.
 */
package com.sap.security.saml2.sp.sso;

import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2SPConfiguration;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalSP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedIdP;
import com.sap.security.saml2.commons.CommonSAML2Utils;
import com.sap.security.saml2.commons.SAML2CommonServicesManager;
import com.sap.security.saml2.lib.common.SAML2ErrorResponseDetails;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2ProtocolFactory;
import com.sap.security.saml2.lib.common.exceptions.SAML2ErrorResponseException;
import com.sap.security.saml2.lib.common.exceptions.SAML2ValidationFailedException;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedNameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.bindings.RedirectPayloadDeflate;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutResponse;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ProtocolToken;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2RequestBase;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.sap.tc.logging.SimpleLogger;

import java.security.PrivateKey;
import java.util.Date;
import java.util.List;

/**
 * Singleton service class responsible for validation of received SLO messages.
 */
final class SLOMessageValidationService {
    private static final Location LOCATION = Location.getLocation(
            SLOMessageValidationService.class);
    /**
     * Security category for the coded SimpleLogger entries; LOCATION carries the trace, info and
     * debug output.
     */
    private static final Category CATEGORY = Category.getCategory(
            Category.SYS_SECURITY, "Authentication");

    /**
     * Created eagerly when the class is initialized; with no instance fields, every caller shares
     * one object that holds no per-call state.
     */
    private static final SLOMessageValidationService INSTANCE = new SLOMessageValidationService();

    private SLOMessageValidationService() {
    }

    static SLOMessageValidationService getInstance() {
        return INSTANCE;
    }

    /*
     * Validation of RedirectPayload received during SLO process through HTTP
     * Redirect Binding.
     */
    SLOInfo validateSLOPayload(final RedirectPayloadDeflate redirectPayload,
            final SAML2SPConfiguration cfg) throws SAML2Exception,
            SAML2ErrorResponseException {
        // The payload comes back already decoded as an object. Only the two logout types pass the
        // type test below, and a null payload fails it as well, so both fall through to the final
        // throw.
        final Object payload = redirectPayload.getSAMLPayload();
        if (payload instanceof SAML2LogoutRequest
                || payload instanceof SAML2LogoutResponse) {
            final SAML2ProtocolToken protocolToken = (SAML2ProtocolToken) payload;
            final SAML2LocalSP localSP = cfg.getLocalSP();
            // The IdP is resolved before the signature check because the signature validator needs
            // the IdP configuration and its certificate.
            final SAML2TrustedIdP trustedIdP = obtainTrustedIdP(cfg,
                    protocolToken);

            // Checks the signature carried by the redirect payload itself, not an XML signature
            // inside the token. It must run before validate so an unsigned or forged request is
            // rejected before its content is used.
            validateMessageSignature(redirectPayload, protocolToken, localSP,
                    trustedIdP);
            if (protocolToken instanceof SAML2LogoutRequest) {
                final SAML2LogoutRequest logoutRequest = (SAML2LogoutRequest) protocolToken;
                // In validate, the binding argument only appears in the info log line; it does not
                // change any check.
                return validate(logoutRequest, localSP, trustedIdP,
                        SAML2Binding.HTTP_REDIRECT_BINDING);
            } else if (protocolToken instanceof SAML2LogoutResponse) {
                final SAML2LogoutResponse logoutResponse = (SAML2LogoutResponse) protocolToken;
                return validate(logoutResponse, localSP, trustedIdP,
                        SAML2Binding.HTTP_REDIRECT_BINDING);
            }
        }
        // Reached for any payload that is not a logout message. String concatenation prints the
        // payload through toString, or the text null when it is null.
        throw new SAML2Exception(
            "Received SAML2 message is neither LogoutRequest nor LogoutResponse. Parsed token: " + payload);
    }

    /*
     * Validation of LogoutRequests received during SLO process through HTTP
     * Post Binding.
     */
    SLORequestInfo validateSLORequest(final String logoutRequestXML,
            final SAML2SPConfiguration cfg)
            throws SAML2Exception, SAML2ErrorResponseException {
        final SAML2LogoutRequest logoutRequest =
                SAML2ProtocolFactory.getInstance().createLogoutRequest(logoutRequestXML);
        // Parsed before the issuer, signature and other fields are read from the token.
        logoutRequest.parse();
        final SAML2LocalSP localSP = cfg.getLocalSP();
        final SAML2TrustedIdP trustedIdP = obtainTrustedIdP(cfg, logoutRequest);

        // HTTP_POST_BINDING is passed so that both the ALWAYS and FRONT_CHANNEL_ONLY policies
        // require a signature here; see the binding test in validateSLOMessageSignature.
        validateSLOMessageSignature(logoutRequest, localSP, trustedIdP,
                SAML2Binding.HTTP_POST_BINDING);
        // Runs the request checks in this order: issue instant, NameID, session indexes.
        return validate(logoutRequest, localSP, trustedIdP,
                SAML2Binding.HTTP_POST_BINDING);
    }

    /*
     * Validation of LogoutResponses received during SLO process through HTTP
     * Post Binding.
     */
    SLOResponseInfo validateSLOResponse(final String logoutResponseXML,
            final SAML2SPConfiguration cfg) throws SAML2Exception {
        final SAML2LogoutResponse logoutResponse =
                SAML2ProtocolFactory.getInstance().createLogoutResponse(logoutResponseXML);
        // Parsed before the issuer and signature are read, the same as for requests.
        logoutResponse.parse();
        final SAML2LocalSP localSP = cfg.getLocalSP();
        final SAML2TrustedIdP trustedIdP = obtainTrustedIdP(cfg,
                logoutResponse);

        // Uses the same POST binding rule as requests. For a response, every rejection is a
        // SAML2ValidationFailedException, because a response is not a SAML2RequestBase.
        validateSLOMessageSignature(logoutResponse, localSP, trustedIdP,
                SAML2Binding.HTTP_POST_BINDING);
        return validate(logoutResponse, localSP, trustedIdP,
                SAML2Binding.HTTP_POST_BINDING);
    }

    /*
     * Parse the issuer's name and get the associated TrustedIdP configuration.
     */
    private SAML2TrustedIdP obtainTrustedIdP(final SAML2SPConfiguration cfg,
            final SAML2ProtocolToken protocolToken) throws SAML2Exception {
        // A null issuer or an issuer without a name gives no key for the lookup, so the message is
        // rejected before any signature check. No SAML2ErrorResponseDetails are attached, even for
        // a request.
        final SAML2NameID issuer = protocolToken.getIssuer();
        if (issuer == null || issuer.getName() == null) {
            SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION,
                    "ASJ.saml20_sp.010005", "Received SLO message that does not specify an issuer.");
            throw new SAML2ValidationFailedException(
                    "Received SLO message that does not specify an issuer.");
        }
        final String idpName = issuer.getName();
        // Looks up the IdP by the exact issuer name. A null result means no trusted configuration
        // matches that issuer.
        final SAML2TrustedIdP trustedIdP = cfg.getTrustedIdP(idpName);

        if (trustedIdP == null) {
            SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION,
                    "ASJ.saml20_sp.010040",
                    "Trusted Identity Provider [{0}] configuration could not be loaded.",
                    new Object[] { idpName });
            // Thrown as a plain SAML2Exception rather than a validation failure, and with no error
            // response details.
            throw new SAML2Exception(
                    "Trusted Identity Provider configuration cannot be loaded: " + idpName);
        } else {
            // The guard means the configuration is only formatted into the trace when info tracing
            // is on.
            if (LOCATION.beInfo()) {
                LOCATION.infoT(
                        "Trusted Identity Provider configuration: \n{0}",
                        new Object[] { trustedIdP });
            }
            return trustedIdP;
        }
    }

    /**
     * Checks a LogoutRequest whose signature has already passed and builds the request info. The
     * issue instant is checked first and the NameID is resolved second, so a stale request is
     * denied before decryption is tried, and a decryption error is reported before a missing
     * session index.
     */
    private SLORequestInfo validate(final SAML2LogoutRequest logoutRequest,
            final SAML2LocalSP localSP, final SAML2TrustedIdP trustedIdP,
            final SAML2Binding binding) throws SAML2ErrorResponseException {
        final String idpName = trustedIdP.getName();
        if (LOCATION.beInfo()) {
            // A request counts as signed here if it has an XML signature or a binding-level
            // signature. The value is used only in the log text.
            final String signed = logoutRequest.isSigned()
                    || logoutRequest.isSignedOnBindingLevel() ? "signed" : "not signed";
            LOCATION.infoT(
                    "Received {0} LogoutRequest from Identity Provider: {1} through binding: {2}\nSAML2 message:\n {3}",
                    new Object[] { signed, idpName, binding.getName(),
                            logoutRequest.getXMLRepresentation() });
        }
        // Throws a SAML2ErrorResponseException with RequestDenied if the timestamp is rejected.
        checkIssueInstant(logoutRequest, localSP, idpName);
        // Returns either the plain NameID or the decrypted one, depending on what the request
        // carries and on the IdP's encryption policy.
        final SAML2NameID nameId = obtainNameId(localSP, trustedIdP, logoutRequest);
        final List<String> sessionIndexes = logoutRequest.getSessionIndex();
        if (LOCATION.beDebug()) {
            LOCATION.debugT("SessionIndex received in LogoutRequest: {0}",
                    new Object[] { sessionIndexes });
        }
        // A null list and an empty list are both rejected, so every SLORequestInfo returned holds
        // at least one session index. For example, a request with a valid timestamp but no
        // SessionIndex elements ends here with Requester/RequestUnsupported.
        if (sessionIndexes == null || sessionIndexes.isEmpty()) {
            SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION,
                    "ASJ.saml20_sp.010007",
                    "Service Provider SLO endpoint received LogoutRequest from Identity Provider [{0}] "
                            + "that does not specify any sessions to be logged out.",
                    new Object[] { trustedIdP.getName() });
            final SAML2ErrorResponseDetails details = new SAML2ErrorResponseDetails(
                    logoutRequest.getID(), idpName,
                    "urn:oasis:names:tc:SAML:2.0:status:Requester",
                    "urn:oasis:names:tc:SAML:2.0:status:RequestUnsupported",
                    "LogoutRequest does not specify session indexes.");
            // The exception message is the status message taken from the details, so the log text
            // and the error response text match.
            throw new SAML2ErrorResponseException(details.getStatusMsg(),
                    details);
        }
        // The parsed token is passed along with the extracted values, so callers can still reach
        // the original request.
        return new SLORequestInfo(logoutRequest.getID(), idpName, nameId,
                sessionIndexes, logoutRequest);
    }

    /**
     * Builds the response info with no content checks beyond the signature check done earlier. The
     * issue instant is not checked and the status is not judged here; the status codes and
     * InResponseTo are only copied.
     */
    private SLOResponseInfo validate(final SAML2LogoutResponse logoutResponse,
            final SAML2LocalSP localSP, final SAML2TrustedIdP trustedIdP,
            final SAML2Binding binding) throws SAML2Exception {
        final String idpName = trustedIdP.getName();
        if (LOCATION.beInfo()) {
            final String signed = logoutResponse.isSigned()
                    || logoutResponse.isSignedOnBindingLevel() ? "signed" : "not signed";
            LOCATION.infoT(
                    "Received {0} LogoutResponse from Identity Provider: {1} through binding: {2}\nSAML2 message:\n {3}",
                    new Object[] { signed, idpName, binding.getName(),
                            logoutResponse.getXMLRepresentation() });
        }
        // The constructor takes the ID, IdP name, InResponseTo, top-level status code and token.
        // The second-level status and the status message are added afterwards through setters.
        final SLOResponseInfo result = new SLOResponseInfo(
                logoutResponse.getID(), idpName,
                logoutResponse.getInResponseTo(),
                logoutResponse.getTopLevelStatusCode(), logoutResponse);
        result.setSecondaryStatusCode(logoutResponse
                .getSecondLevelStatusCode());
        result.setStatusMessage(logoutResponse.getStatusMessage());
        return result;
    }

    /**
     * Delegates the time check to CommonSAML2Utils with the local SP configuration. Any
     * SAML2Exception from it becomes a Requester/RequestDenied error response for the request ID.
     */
    private void checkIssueInstant(final SAML2LogoutRequest logoutRequest,
            final SAML2LocalSP spConfig, final String idpName)
            throws SAML2ErrorResponseException {
        // The issue instant is read outside the try so the log entry below can show the rejected
        // value.
        final Date issueInstant = logoutRequest.getIssueInstant();
        try {
            CommonSAML2Utils.checkIssueInstant(issueInstant, spConfig);
        } catch (SAML2Exception e) {
            // The original exception is only traced and its message logged. The error response
            // exception that is thrown does not chain it as a cause.
            LOCATION.traceThrowableT(Severity.WARNING,
                    "LogoutRequest issue instant is not valid.", e);
            SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION,
                    "ASJ.saml20_sp.010012",
                    "Service Provider SLO endpoint received LogoutRequest from Identity Provider [{0}] "
                            + "whose issue instant [{1}] is not valid. Detailed message: {2}",
                    new Object[] { idpName, issueInstant, e.getMessage() });
            final SAML2ErrorResponseDetails details = new SAML2ErrorResponseDetails(
                    logoutRequest.getID(), idpName,
                    "urn:oasis:names:tc:SAML:2.0:status:Requester",
                    "urn:oasis:names:tc:SAML:2.0:status:RequestDenied",
                    "LogoutRequest issue instant is not valid.");
            throw new SAML2ErrorResponseException(details.getStatusMsg(), details);
        }
    }

    /**
     * Checks the signature carried by the redirect payload. A signed payload is always verified,
     * whatever the IdP policy. An unsigned payload is rejected only when the IdP policy requires
     * signed logout messages.
     */
    private void validateMessageSignature(
            final RedirectPayloadDeflate redirectPayload,
            final SAML2ProtocolToken protocolToken,
            final SAML2LocalSP spConfiguration,
            final SAML2TrustedIdP trustedIdP)
            throws SAML2ErrorResponseException, SAML2ValidationFailedException {
        if (redirectPayload.isSigned()) { // signed - always verify
            try {
                // The shared signature validator checks the payload against the local SP and
                // trusted IdP configuration, and reports a failure by throwing.
                SAML2CommonServicesManager.getInstance()
                        .getSignatureValidator()
                        .validateSignature(redirectPayload, spConfiguration,
                                trustedIdP);
            } catch (SAML2ConfigurationException e) {
                // Problems reading the certificate get their own catch. They become a Responder
                // status with no second-level code, so a configuration fault on the SP side is not
                // reported as a bad signature.
                LOCATION.traceThrowableT(Severity.ERROR,
                        "Service Provider cannot read trusted Identity Provider ["
                                + trustedIdP.getName()
                                + "] certificate for signature from configuration.",
                        e);
                SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION,
                        "ASJ.saml20_sp.010023",
                        "Service Provider cannot read trusted Identity Provider [{0}] certificate for signature from configuration.",
                        new Object[] { trustedIdP.getName() });
                if (protocolToken instanceof SAML2RequestBase) {
                    throw new SAML2ErrorResponseException(
                            "Trusted Identity Provider [" + trustedIdP.getName()
                            + "] certificate for signature not found", e,
                            new SAML2ErrorResponseDetails(
                                    protocolToken.getID(), trustedIdP.getName(),
                                    "urn:oasis:names:tc:SAML:2.0:status:Responder",
                                    null,
                                    "Service Provider configuration error occurred."));
                } else {
                    throw new SAML2ValidationFailedException(
                            "Trusted Identity Provider [" + trustedIdP.getName()
                            + "] certificate for signature not found", e);
                }
            } catch (SAML2Exception e) {
                // Any other validator failure counts as an invalid signature and becomes
                // Requester/RequestDenied for requests.
                LOCATION.traceThrowableT(Severity.WARNING,
                        "RedirectPayload signature is invalid.", e);
                SimpleLogger.log(
                        Severity.WARNING,
                        CATEGORY,
                        LOCATION,
                        "ASJ.saml20_sp.010024",
                        "Service Provider SLO endpoint received RedirectPayload from Identity "
                                + "Provider [{0}] whose signature is invalid.",
                        new Object[] { trustedIdP.getName() });
                // Only SAML2RequestBase tokens carry response details, because only a request gets
                // an error response sent back; other tokens get a validation failure that keeps
                // the cause.
                if (protocolToken instanceof SAML2RequestBase) {
                    throw new SAML2ErrorResponseException(
                        "RedirectPayload signature is invalid.",
                        e,
                        new SAML2ErrorResponseDetails(
                            protocolToken.getID(), trustedIdP.getName(),
                                    "urn:oasis:names:tc:SAML:2.0:status:Requester",
                                    "urn:oasis:names:tc:SAML:2.0:status:RequestDenied",
                                    "RedirectPayload signature is invalid."));
                } else {
                    throw new SAML2ValidationFailedException(
                            "RedirectPayload signature is invalid.", e);
                }
            }
        } else { // unsigned - verify only if turned on in trusted idp config
            // A redirect message counts as front channel, so here FRONT_CHANNEL_ONLY demands a
            // signature just as ALWAYS does. Example: with FRONT_CHANNEL_ONLY, an unsigned
            // redirect LogoutRequest is denied with RequestDenied. With any other policy value,
            // the unsigned payload passes and the method returns normally.
            if (trustedIdP.isToRequireSignedSingleLogoutMessages() == SignatureOption.ALWAYS
                    || trustedIdP.isToRequireSignedSingleLogoutMessages() ==
                            SignatureOption.FRONT_CHANNEL_ONLY) {
                SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION,
                        "ASJ.saml20_sp.010003",
                        "Service Provider SLO endpoint received RedirectPayload from Identity Provider [{0}] that is not signed.",
                        new Object[] { trustedIdP.getName() });
                if (protocolToken instanceof SAML2RequestBase) { // request
                                                                 // errors need
                                                                 // to be
                                                                 // reported back
                                                                 // to IdP
                    throw new SAML2ErrorResponseException(
                            "RedirectPayload is not signed.",
                            new SAML2ErrorResponseDetails(
                                    protocolToken.getID(), trustedIdP.getName(),
                                    "urn:oasis:names:tc:SAML:2.0:status:Requester",
                                    "urn:oasis:names:tc:SAML:2.0:status:RequestDenied",
                                    "RedirectPayload is not signed."));
                } else {
                    throw new SAML2ValidationFailedException(
                            "RedirectPayload is not signed.");
                }
            }
        }
    }

    /**
     * Checks the XML signature inside a POST-bound token. The logic is the same as the redirect
     * check, but the policy also depends on the binding, and an unsigned token is accepted if an
     * enclosing token's signature has already been verified.
     */
    private void validateSLOMessageSignature(
            final SAML2ProtocolToken protocolToken,
            final SAML2LocalSP localSP, final SAML2TrustedIdP trustedIdP,
            final SAML2Binding binding)
            throws SAML2ErrorResponseException, SAML2ValidationFailedException {
        final String idpName = trustedIdP.getName();
        if (protocolToken.isSigned()) {
            try {
                // Here the token is validated instead of a redirect payload; the exception mapping
                // below matches the redirect variant.
                SAML2CommonServicesManager.getInstance()
                        .getSignatureValidator()
                        .validateSignature(protocolToken, localSP, trustedIdP);
            } catch (SAML2ConfigurationException e) {
                // A certificate that cannot be read from configuration becomes a Responder status
                // with no second-level code for requests.
                LOCATION.traceThrowableT(Severity.ERROR,
                        "Service Provider cannot read trusted Identity Provider ["
                                + idpName
                                + "] certificate for signature from configuration.",
                        e);
                SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION,
                        "ASJ.saml20_sp.010023",
                        "Service Provider cannot read trusted Identity Provider [{0}] certificate for signature from configuration.",
                        new Object[] { idpName });
                if (protocolToken instanceof SAML2RequestBase) {
                    throw new SAML2ErrorResponseException(
                            "Could not validate SLO message signature due to missing certificate.",
                            e, new SAML2ErrorResponseDetails(
                                    protocolToken.getID(), idpName,
                                    "urn:oasis:names:tc:SAML:2.0:status:Responder",
                                    null,
                                    "Service Provider configuration error occurred."));
                } else {
                    throw new SAML2ValidationFailedException(
                            "Could not validate SLO message signature due to missing certificate.", e);
                }
            } catch (SAML2Exception e) {
                // An invalid signature becomes Requester/RequestDenied for requests. The error
                // response exception is built without the caught exception as its cause, while the
                // non-request branch keeps the cause.
                LOCATION.traceThrowableT(Severity.WARNING,
                        "SLO message signature is invalid.", e);
                SimpleLogger.log(
                        Severity.WARNING,
                        CATEGORY,
                        LOCATION,
                        "ASJ.saml20_sp.010025",
                        "Service Provider SLO endpoint received SLO message from Identity "
                                + "Provider [{0}] whose signature is invalid.",
                        new Object[] { idpName });
                if (protocolToken instanceof SAML2RequestBase) {
                    throw new SAML2ErrorResponseException(
                        "SLO message signature is invalid.",
                        new SAML2ErrorResponseDetails(
                                protocolToken.getID(), idpName,
                                "urn:oasis:names:tc:SAML:2.0:status:Requester",
                                "urn:oasis:names:tc:SAML:2.0:status:RequestDenied",
                                "SLO message signature is invalid."));
                } else {
                    throw new SAML2ValidationFailedException(
                            "SLO message signature is invalid.", e);
                }
            }
        } else {
            // ALWAYS requires a signature for every binding, while FRONT_CHANNEL_ONLY requires it
            // only when the binding is HTTP_POST_BINDING. Example: with FRONT_CHANNEL_ONLY, an
            // unsigned token on another binding passes, but on POST it is checked. Both callers in
            // this class pass POST, so here either policy enforces the signature.
            if (trustedIdP.isToRequireSignedSingleLogoutMessages() ==
                    SignatureOption.ALWAYS
                    || (trustedIdP.isToRequireSignedSingleLogoutMessages() ==
                            SignatureOption.FRONT_CHANNEL_ONLY
                    && SAML2Binding.HTTP_POST_BINDING == binding)) {
                // if ArtifactResponse was signed we can assume that the whole
                // payload is valid
                if (!protocolToken.isParentSAML2TokenSignatureVerified()) {
                    // Reached only when neither the token nor an enclosing token has a verified
                    // signature.
                    SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION,
                            "ASJ.saml20_sp.010006",
                            "Service Provider SLO endpoint received SLO message from Identity Provider [{0}] that is not signed.",
                            new Object[] { idpName });
                    if (protocolToken instanceof SAML2RequestBase) { // requests
                                                                     // errors
                                                                     // need to
                                                                     // be
                                                                     // reported
                                                                     // back to
                                                                     // IdP
                        throw new SAML2ErrorResponseException(
                            "SLO message is not signed.",
                            new SAML2ErrorResponseDetails(
                                protocolToken.getID(), idpName,
                                        "urn:oasis:names:tc:SAML:2.0:status:Requester",
                                        "urn:oasis:names:tc:SAML:2.0:status:RequestDenied",
                                        "SLO message is not signed."));
                    } else {
                        throw new SAML2ValidationFailedException(
                            "SLO message is not signed.");
                    }
                } else {
                    // The method returns normally after this debug entry, and validation goes on
                    // as if the token were signed.
                    LOCATION.debugT(
                            "Service Provider SLO endpoint received LogoutRequest from Identity Provider [{0}] that is not signed "
                                    + "but the ArtifactResponse has valid signature and the LogoutRequest inherits its signature.",
                            new Object[] { idpName });
                }
            }
        }
    }

    /**
     * Resolves the subject of a LogoutRequest. A plain NameID is accepted only when the IdP does
     * not require an encrypted subject. An encrypted NameID is always decrypted with the SP's
     * encryption key, whatever that setting is. Example: if the IdP requires encryption and the
     * request carries only a plain NameID, the result is RequestDenied.
     */
    private SAML2NameID obtainNameId(final SAML2LocalSP spConfig,
            final SAML2TrustedIdP idpConfig,
            final SAML2LogoutRequest logoutRequest)
            throws SAML2ErrorResponseException {
        final SAML2EncryptedNameID encNameId = logoutRequest.getEncryptedNameID();

        if (encNameId == null) {
            if (idpConfig.isToRequireEncryptedSingleLogoutSubject()) {
                SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION,
                        "ASJ.saml20_sp.010008",
                        "Service Provider SLO endpoint received LogoutRequest from Identity Provider [{0}] "
                                + "that contains not encrypted Name ID.",
                        new Object[] { idpConfig.getName() });
                throw new SAML2ErrorResponseException(
                    "LogoutRequest does not contain encrypted Name ID.",
                    new SAML2ErrorResponseDetails(
                        logoutRequest.getID(), idpConfig.getName(),
                                "urn:oasis:names:tc:SAML:2.0:status:Requester",
                                "urn:oasis:names:tc:SAML:2.0:status:RequestDenied",
                                "LogoutRequest does not contain encrypted Name ID."));
            } else {
                // Returned as carried in the request. The request may also hold no NameID at all,
                // in which case getNameID decides what comes back.
                return logoutRequest.getNameID();
            }
        }

        // The key is fetched before decryption. Its absence or a configuration read failure is
        // reported as a Responder error, while a failed decryption is reported as a Requester
        // error.
        final PrivateKey privateKey = getPrivateKeyForEncryption(spConfig,
                logoutRequest.getID(), idpConfig.getName());

        try {
            // Decryption uses the SP's private encryption key. A wrong key or a damaged ciphertext
            // surfaces as a SAML2Exception.
            final SAML2NameID result = encNameId.decrypt(privateKey);
            if (LOCATION.beDebug()) {
                LOCATION.debugT(
                        "Encrypted Name ID in LogoutRequest successfully decrypted: {0}",
                        new Object[] { result });
            }
            return result;
        } catch (SAML2Exception e) {
            LOCATION.traceThrowableT(Severity.WARNING,
                    "Could not decrypt Name ID received in LogoutRequest.", e);
            SimpleLogger.log(
                    Severity.WARNING, CATEGORY, LOCATION,
                    "ASJ.saml20_sp.010014",
                    "Service Provider SLO endpoint could not decrypt encrypted Name ID received"
                            + " in LogoutRequest from Identity Provider [{0}]. Reason: {1}",
                    new Object[] { idpConfig.getName(), e.getMessage() });
            // The decryption exception's message goes only to the log. The thrown exception does
            // not chain it as a cause.
            throw new SAML2ErrorResponseException(
                    "Could not decrypt encrypted Name ID received in LogoutRequest.",
                    new SAML2ErrorResponseDetails(
                            logoutRequest.getID(), idpConfig.getName(),
                    		"urn:oasis:names:tc:SAML:2.0:status:Requester",
                    		"urn:oasis:names:tc:SAML:2.0:status:RequestDenied",
                    		"Could not decrypt encrypted Name ID received in LogoutRequest."));
        }
    }

    /**
     * Reads the SP's private key for decrypting the NameID. A null key and a configuration read
     * failure both end in a Responder error response with no second-level code, so this method
     * never returns null.
     */
    private PrivateKey getPrivateKeyForEncryption(
            final SAML2LocalSP spConfig, final String requestId,
            final String idpName) throws SAML2ErrorResponseException {
        PrivateKey privateKey = null;

        try {
            privateKey = spConfig.getPrivateKeyForEncryption();
            // A null key is treated the same as a configuration read failure: the caller cannot
            // decrypt without it.
            if (privateKey == null) {
                SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION,
                        "ASJ.saml20_sp.010015",
                        "Service Provider cannot read its private key for encryption from configuration.");
                throw new SAML2ErrorResponseException(
                    "Could not decrypt NameId due to configuration error (missing private key for decryption).",
                    new SAML2ErrorResponseDetails(
                        requestId, idpName,
                        "urn:oasis:names:tc:SAML:2.0:status:Responder",
                        null,
                        "Service Provider configuration error occurred."));
            }
        } catch (SAML2ConfigurationException e) {
            // The configuration exception is traced, but it is not chained into the error response
            // exception.
            LOCATION.traceThrowableT(Severity.ERROR,
                    "Service Provider cannot read its private key for encryption from configuration.", e);
            SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION,
                    "ASJ.saml20_sp.010015",
                    "Service Provider cannot read its private key for encryption from configuration.");
            throw new SAML2ErrorResponseException(
                "Could not decrypt NameId due to configuration error (failed during reading of the private key for decryption).",
                new SAML2ErrorResponseDetails(
                    requestId, idpName,
                    "urn:oasis:names:tc:SAML:2.0:status:Responder",
                    null,
                    "Service Provider configuration error occurred."));
        }
        // This line is reached only with a non-null key.
        return privateKey;
    }
}
