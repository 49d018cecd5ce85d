/*
 * Runs one command line through the sign-on classes. main picks a command by its first argument,
 * and each command builds its own LoginResult and ConfigurationManager, feeds them the file, text
 * or flags given, and prints the fields of what comes back. The config command walks the IdP
 * selection and prints the settings a remote IdP needs. The response command goes on to
 * ResponseValidationService and then builds a principal from the filled LoginResult. The logout
 * commands only ask ConfigurationManager for the SAML2 configuration and hand it to
 * SLOMessageValidationService, and refusals surface as exceptions that main turns into a message
 * and exit status 1.
 */
package com.sap.security.saml2.sp.sso;

import com.sap.security.saml2.commons.AuthnContext;
import com.sap.security.saml2.commons.SAML2Principal;
import com.sap.security.saml2.lib.common.SAML2ErrorResponseDetails;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2ProtocolFactory;
import com.sap.security.saml2.lib.common.exceptions.SAML2ErrorResponseException;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2Response;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.LoginException;

/**
 * Does a login module's part for each command: builds a LoginResult and a ConfigurationManager over
 * the configuration file that the system property saml2.config names, hands it what was received
 * and prints what the classes return. A refused login or message prints the reason and exits 1.
 *
 * <pre>
 * config [--provider NAME] [--idp NAME] [--option KEY=VALUE]... [--local] [--saved IDP] [--artifact BASE64] [--session INDEX]
 * response FILE URL [REQUEST_ID]
 * logout-request FILE | logout-response FILE | redirect QUERY
 * </pre>
 */
public class Example {

    /**
     * Only the four exception types caught below end in exit 1. Anything else leaves main through
     * its throws clause, such as the ArrayIndexOutOfBoundsException of a missing argument or an
     * IOException from read.
     */
    public static void main(String[] args) throws Exception {
        try {
            // With no arguments the command is the empty string, which matches nothing and ends in
            // the usage message with exit 2.
            String command = args.length == 0 ? "" : args[0];
            if (command.equals("config")) {
                config(args);
            } else if (command.equals("response")) {
                // FILE and URL are required, so fewer than three arguments fails on args[2]. The
                // request ID is optional and is null when left out.
                response(read(args[1]), args[2], args.length > 3 ? args[3] : null);
            } else if (command.equals("logout-request")) {
                // The LoginResult and the empty option map exist only to build a manager whose
                // SAML2 configuration the validation service reads; no IdP is selected first.
                SLORequestInfo info = SLOMessageValidationService.getInstance()
                        .validateSLORequest(read(args[1]), new ConfigurationManager(new LoginResult(), new HashMap<String, String>()).getSAML2Config());
                print(info);
            } else if (command.equals("logout-response")) {
                SLOResponseInfo info = SLOMessageValidationService.getInstance()
                        .validateSLOResponse(read(args[1]), new ConfigurationManager(new LoginResult(), new HashMap<String, String>()).getSAML2Config());
                print(info);
            } else if (command.equals("redirect")) {
                // The query string is parsed into a redirect payload by the protocol factory
                // before the same kind of validation. That may return either kind of SLOInfo,
                // which print tells apart.
                print(SLOMessageValidationService.getInstance().validateSLOPayload(
                        SAML2ProtocolFactory.getInstance().createRedirectPayload(args[1]),
                        new ConfigurationManager(new LoginResult(), new HashMap<String, String>()).getSAML2Config()));
            } else {
                System.err.println("Commands: config, response, logout-request, logout-response, redirect");
                // Exit 2 marks a usage error, apart from the exit 1 that every refusal below uses.
                System.exit(2);
            }
        } catch (SecurityException e) {
            // Raised, for example, by the ConfigurationManager constructor that takes a provider
            // name when that name is not the local provider.
            System.out.println("Configuration refused: " + e.getMessage());
            System.exit(1);
        } catch (LoginException e) {
            System.out.println("Login refused: " + e.getMessage());
            System.exit(1);
        } catch (SAML2ErrorResponseException e) {
            // Listed before the SAML2Exception clause so that an error response also prints its
            // two status codes.
            SAML2ErrorResponseDetails details = e.getDetails();
            System.out.println("Refused: " + e.getMessage());
            System.out.println("Error response status: " + details.getStatus() + " / " + details.getSecondStatus());
            System.exit(1);
        } catch (SAML2Exception e) {
            System.out.println("Refused: " + e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Reads the whole file as UTF-8 text.
     */
    private static String read(String file) throws Exception {
        return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
    }

    /**
     * Each flag that takes a value consumes the next argument through ++i, so such a flag at the
     * end of the line fails with ArrayIndexOutOfBoundsException. Repeated flags keep their last
     * value, and repeated option keys keep their last pair.
     */
    private static void config(String[] args) throws Exception {
        String provider = null, idp = null, saved = null, artifact = null, session = null;
        boolean local = false;
        Map<String, String> options = new HashMap<String, String>();
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
                case "--provider": provider = args[++i]; break;
                case "--idp": idp = args[++i]; break;
                case "--saved": saved = args[++i]; break;
                case "--artifact": artifact = args[++i]; break;
                case "--session": session = args[++i]; break;
                case "--local": local = true; break;
                case "--option":
                    // A split with limit 2 keeps any further '=' in the value, so "a=b=c" gives
                    // key "a" and value "b=c". An argument without '=' yields a one-element array
                    // and fails on pair[1].
                    String[] pair = args[++i].split("=", 2);
                    options.put(pair[0], pair[1]);
                    break;
                default: throw new IllegalArgumentException("Unknown argument: " + args[i]);
            }
        }
        LoginResult loginResult = new LoginResult();
        // --idp wins over --provider and leaves the options map unused; with --idp but no
        // --provider the provider passed is null. --provider alone keeps the options, and with
        // neither flag the default constructor reads them.
        ConfigurationManager cm = idp != null ? new ConfigurationManager(provider, idp, loginResult)
                : provider != null ? new ConfigurationManager(provider, loginResult, options)
                : new ConfigurationManager(loginResult, options);
        // The artifact is decoded by the factory and passed as the token, so loadConfigurations
        // can pick the IdP from its source ID, as selectsByArtifactSourceId in the test shows.
        Object token = artifact == null ? null : SAML2ProtocolFactory.getInstance().createArtifact(artifact);
        // The principal argument is null because this command has no earlier login. False comes
        // back when neither the local SP nor the local IdP is enabled.
        if (!cm.loadConfigurations(local, null, token, saved)) {
            System.out.println("Local SP and local IdP are both disabled.");
            return;
        }
        // loadConfigurations stores the chosen IdP name in loginResult; for the local IdP that
        // name is the local provider's own name.
        System.out.println("Selected IdP: " + loginResult.getIdpName() + (cm.isLocalIdP() ? " (local)" : ""));
        System.out.println("SAML2 enabled: " + cm.isSAML2FunctionalityEnabled());
        // The request and key settings belong to a remote IdP, so they are printed only when one
        // was selected.
        if (!cm.isLocalIdP()) {
            System.out.println("SSO endpoint: " + cm.getSSOEndpoint().getLocation());
            // The SLO endpoint may be absent and is guarded, while the SSO endpoint is
            // dereferenced directly.
            System.out.println("SLO endpoint: " + (cm.getSLOEndpoint() == null ? null : cm.getSLOEndpoint().getLocation()));
            System.out.println("NameID format: " + cm.getNameIDFormat());
            System.out.println("AllowCreate: " + cm.getAllowCreate());
            System.out.println("ForceAuthn: " + cm.getForceAuthentication());
            System.out.println("IsPassive: " + cm.isPassive());
            System.out.println("Authentication contexts: " + cm.getAuthenticationContexts());
            System.out.println("ACS index: " + cm.getACSIndex());
            System.out.println("ACS response requirement: " + cm.getACSResponseRequirement());
            System.out.println("ACS URL: " + cm.getACSUrl());
            System.out.println("Response binding: " + (cm.getResponseBinding() == null ? null : cm.getResponseBinding().getName()));
            // Both certificates are cast to X509Certificate, so another certificate type ends in
            // ClassCastException.
            System.out.println("SP certificate for signature: " + ((X509Certificate) cm.getCertificateForSignature()).getSubjectX500Principal());
            System.out.println("SP private key for signature: " + cm.getPrivateKeyForSignature().getAlgorithm());
            System.out.println("SP private key for encryption: " + cm.getPrivateKeyForEncryption().getAlgorithm());
            System.out.println("IdP certificate for signature: " + ((X509Certificate) cm.getTrustedIdPCertificateForSignature()).getSubjectX500Principal());
            System.out.println("IdP public key for encryption: " + cm.getTrustedIdPPublicKeyForEncryption().getAlgorithm());
        }
        if (session != null) {
            // Composes "S-" and the hex SHA-1 of "provider@idp@session", as
            // composesTheClientContextAliasAndChecksRecipients in the test checks.
            System.out.println("Client context alias: "
                    + ServiceProviderUtil.composeClientContextAlias(session, cm.getLocalProvider().getName(), loginResult.getIdpName()));
        }
    }

    /**
     * Takes the raw response text, the URL it was received at and the ID of the request it should
     * answer, or null.
     */
    private static void response(String message, String url, String requestId) throws Exception {
        LoginResult loginResult = new LoginResult();
        ConfigurationManager cm = new ConfigurationManager(loginResult, new HashMap<String, String>());
        SAML2Response response = SAML2ProtocolFactory.getInstance().createResponse(message);
        // The parsed response goes in as the token so the IdP selection can use it.
        cm.loadConfigurations(false, null, response, null);
        // validateResponse fills loginResult from the accepted assertion through
        // AssertionValidationService.fillLoginResult. The next two lines read those values, so
        // they must come after it.
        SAML2Assertion assertion = new ResponseValidationService(response, cm.getLocalSP(), cm.getTrustedIdP(), url,
                loginResult, true, requestId).validateResponse();
        AuthnContext context = Utils.getAuthenticationContext(cm.getLocalSP(), cm.getTrustedIdP(), loginResult);
        // The principal's fields come from the filled loginResult and the local provider's name.
        SAML2Principal principal = Utils.createSAML2Principal(null, context, loginResult, cm.getLocalProvider().getName());
        System.out.println("Assertion " + assertion.getID() + " accepted.");
        System.out.println(principal);
    }

    /**
     * Anything that is not an SLORequestInfo is cast to SLOResponseInfo, so another SLOInfo
     * subtype would fail with ClassCastException.
     */
    private static void print(SLOInfo info) {
        System.out.println("ID: " + info.getId());
        System.out.println("IdP: " + info.getIdpName());
        if (info instanceof SLORequestInfo) {
            SLORequestInfo request = (SLORequestInfo) info;
            System.out.println("NameID: " + request.getNameId());
            System.out.println("Session indexes: " + request.getSessionIndexes());
        } else {
            SLOResponseInfo response = (SLOResponseInfo) info;
            System.out.println("InResponseTo: " + response.getInResponseTo());
            // The secondary code and the status message are set after construction and print as
            // null when never set.
            System.out.println("Status: " + response.getTopLevelStatusCode() + " / " + response.getSecondaryStatusCode());
            System.out.println("Status message: " + response.getStatusMessage());
        }
    }
}
