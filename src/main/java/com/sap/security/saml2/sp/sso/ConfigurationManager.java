/*
 * Resolves which SAML2 configuration, local Service Provider, local Identity Provider and trusted
 * Identity Provider apply to one authentication, then serves settings, keys, certificates and
 * endpoints from them. A constructor first loads a named or the default SAML2 configuration from
 * the global store and throws SecurityException if none is found. One of loadConfigurations,
 * loadInitialConfigurations or loadLocalConfigurations must then fill the provider fields before
 * the provider getters are used. Selection runs through selectIdP and the getTrustedIdP overloads,
 * which write the shared trustedIdPConfig and localIdPConfig fields, and validateIdPConfiguration
 * checks what they chose. Login failures are logged and raised through the LoginResult, which also
 * receives the name of the chosen IdP.
 */
package com.sap.security.saml2.sp.sso;

import com.sap.security.saml2.cfg.SAML2CfgFactory;
import com.sap.security.saml2.cfg.enums.ResponseRequirementType;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.SAML2GlobalConfig;
import com.sap.security.saml2.cfg.interfaces.SAML2LocalProvidersConfig;
import com.sap.security.saml2.cfg.interfaces.SAML2TrustedIdPsConfig;
import com.sap.security.saml2.cfg.interfaces.read.SAML2CfgAuthenticationContext;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Endpoint;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalProvider;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalSP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatPersistentTrustedIdP;
import com.sap.security.saml2.commons.AuthnContext;
import com.sap.security.saml2.commons.AuthnContextList;
import com.sap.security.saml2.commons.SAML2Principal;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Artifact;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2Response;
import com.sap.security.saml2.sp.sso.exception.BadCredentialsException;
import com.sap.security.saml2.sp.sso.exception.LoginFailedException;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.sap.tc.logging.SimpleLogger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.LoginException;

/**
 * Holds the SAML2 configuration loaded from the global SAML2 configuration store together with the local Service
 * Provider, local Identity Provider and trusted Identity Provider configurations selected for the current
 * authentication. The configurations must be loaded before getting the configuration properties with getters of this
 * class.
 */
class ConfigurationManager {

    private static final Location LOCATION = Location.getLocation(ConfigurationManager.class);

    /**
     * Category under which the coded ASJ messages from SimpleLogger.log are written; LOCATION
     * serves the trace calls such as infoT, debugT and traceThrowableT.
     */
    private static final Category CATEGORY = Category.getCategory(Category.SYS_SECURITY, "Authentication");

    /**
     * Digest used by getTrustedIdP(SAML2Artifact): each trusted IdP name is hashed with it and
     * compared with the artifact's source ID, so changing it changes which IdP an artifact
     * matches.
     */
    private static final String MESSAGE_DIGEST_ALGORITHM = "SHA-1";

    /**
     * Outcome object shared with the caller: the load methods store the chosen IdP name in it, and
     * login failures in this class are raised through its throwLoginFailedException and
     * throwBadCredentialException methods.
     */
    private LoginResult loginResult;

    // configuration state
    private boolean isDefaultConfiguration; // initial configuration is set based on this boolean

    /**
     * Set only at the end of selectIdP, true when that call left a trusted or local IdP
     * configuration in place; loadConfigurations falls back to the local IdP or the default
     * trusted IdP when it is false.
     */
    private boolean idpSelected = false;

    /**
     * IdP name given to the first constructor; the other constructors leave it null, so with them
     * selectIdP never reaches its lookup by required name.
     */
    private String requiredTrustedIdPName;

    // maintained configurations
    private SAML2Config saml2Config;

    /**
     * Local SP configuration, set by the load methods; it stays null until one of them runs, and
     * getLocalSP throws until then.
     */
    private SAML2LocalSP localSPConfig;

    /**
     * Local IdP configuration; non-null means the server's own IdP was chosen or loaded, which
     * isLocalIdP, getAuthenticationContexts and the IdP name reported by loadConfigurations depend
     * on.
     */
    private SAML2LocalIdP localIdPConfig;

    /**
     * Trusted remote IdP chosen for this authentication; when set, its name wins over the local
     * IdP in loadConfigurations, and the request settings, keys and endpoints below read it
     * directly.
     */
    private SAML2TrustedIdP trustedIdPConfig;

    // login module options
    private Map<String, String> loginModuleOptions;

    // cached values
    private Boolean forceAuthn = null;

    /**
     * Like forceAuthn, null means the login module option has not been read yet; the first
     * isPassive call fills it.
     */
    private Boolean isPassive = null;

    /**
     * Built on the first getAuthenticationContexts call and returned as is afterwards, even when
     * it stays empty.
     */
    private AuthnContextList authnContexts = null;

    /**
     * Loads the configuration named by localProviderName, or the default one when it is null, and
     * keeps trustedIdPName for selectIdP; login module options start as an empty map, so
     * ForceAuthn and IsPassive read as false for objects built here.
     */
    ConfigurationManager(
            final String localProviderName,
            final String trustedIdPName,
            final LoginResult loginResult) {
        loginModuleOptions = new HashMap<String, String>();
        this.loginResult = loginResult;
        requiredTrustedIdPName = trustedIdPName;

        // The SecurityExceptions thrown inside this try are not SAML2ConfigurationException, so
        // they pass the catch unchanged; only errors from the configuration store are logged again
        // and wrapped with their cause.
        try {
            SAML2GlobalConfig globalConfig = SAML2CfgFactory.getSAML2GlobalConfig();
            // Without the global store nothing can be selected, so construction stops here rather
            // than leave saml2Config null for the getters to reject later.
            if (globalConfig == null) {
                SimpleLogger.log(Severity.ERROR,
                                 CATEGORY,
                                 LOCATION,
                                 "ASJ.saml20_sp.000124",
                                 "Service Provider cannot load global SAML2 configuration.");
                throw new SecurityException("Service Provider cannot load global SAML2 configuration.");
            }
            if (localProviderName == null) {
                // unspecified provider name
                //it should be the default configuration
                isDefaultConfiguration = true;

                saml2Config = globalConfig.getDefaultSAML2Configuration();

                if (saml2Config == null) {
                    SimpleLogger.log(Severity.ERROR,
                                     CATEGORY,
                                     LOCATION,
                                     "ASJ.saml20_sp.000126",
                                     "Service Provider cannot load default SAML2 configuration.");
                    throw new SecurityException("Cannot load default SAML2 configuration.");
                }

            } else {
                // load SAML2 configuration from global configuration and constructor parameter
                //this is not the default configuration
                isDefaultConfiguration = false;

                saml2Config = globalConfig.getSAML2Configuration(localProviderName);

                if (saml2Config == null) {
                    SimpleLogger.log(Severity.ERROR,
                                     CATEGORY,
                                     LOCATION,
                                     "ASJ.saml20_sp.000125",
                                     "Service Provider cannot load SAML2 configuration: [{0}].",
                                     new Object[] {localProviderName});
                    throw new SecurityException("Cannot load SAML2 configuration: " + localProviderName);
                }
            }
        } catch (SAML2ConfigurationException e) {
            SimpleLogger.log(Severity.ERROR,
                             CATEGORY,
                             LOCATION,
                             "ASJ.saml20_sp.000125",
                             "Service Provider cannot load SAML2 configuration: [{0}].",
                             new Object[] {localProviderName});
            // The SAML2ConfigurationException is kept as the cause of the SecurityException.
            throw new SecurityException("Cannot load SAML2 configuration: " + localProviderName, e);
        }
    }

    /**
     * Loads the configuration named by providerName with the caller's login module options;
     * requiredTrustedIdPName stays null, so selectIdP never uses a required name for objects built
     * here.
     */
    ConfigurationManager(
            final String providerName,
            final LoginResult loginResult,
            final Map options) {
        // The caller's map is kept by reference, not copied; ForceAuthn and IsPassive are read
        // from it lazily, so it must be non-null when those getters first run.
        loginModuleOptions = options;
        this.loginResult = loginResult;
        isDefaultConfiguration = false;

        try {
            SAML2GlobalConfig globalConfig = SAML2CfgFactory.getSAML2GlobalConfig();
            if (globalConfig == null) {
                SimpleLogger.log(Severity.ERROR,
                                 CATEGORY,
                                 LOCATION,
                                 "ASJ.saml20_sp.000124",
                                 "Service Provider cannot load global SAML2 configuration.");
                throw new SecurityException("Service Provider cannot load global SAML2 configuration.");
            }
            saml2Config = globalConfig.getSAML2Configuration(providerName);
            if (saml2Config == null) {
                SimpleLogger.log(Severity.ERROR,
                                 CATEGORY,
                                 LOCATION,
                                 "ASJ.saml20_sp.000125",
                                 "Service Provider cannot load SAML2 configuration: [{0}].",
                                 new Object[] {providerName});
                throw new SecurityException("Cannot load SAML2 configuration: " + providerName);
            }
        } catch (SAML2ConfigurationException e) {
            SimpleLogger.log(Severity.ERROR,
                             CATEGORY,
                             LOCATION,
                             "ASJ.saml20_sp.000125",
                             "Service Provider cannot load SAML2 configuration: [{0}].",
                             new Object[] {providerName});
            throw new SecurityException("Cannot load SAML2 configuration: " + providerName, e);
        }
    }

    /**
     * Loads the default SAML2 configuration with the caller's options and marks it as default;
     * like the second constructor, it leaves requiredTrustedIdPName null.
     */
    ConfigurationManager(
            final LoginResult loginResult,
            final Map options) {
        loginModuleOptions = options;
        this.loginResult = loginResult;
        isDefaultConfiguration = true;

        try {
            SAML2GlobalConfig globalConfig = SAML2CfgFactory.getSAML2GlobalConfig();
            if (globalConfig == null) {
                SimpleLogger.log(Severity.ERROR,
                                 CATEGORY,
                                 LOCATION,
                                 "ASJ.saml20_sp.000124",
                                 "Service Provider cannot load global SAML2 configuration.");
                throw new SecurityException("Service Provider cannot load global SAML2 configuration.");
            }
            saml2Config = globalConfig.getDefaultSAML2Configuration();
            if (saml2Config == null) {
                SimpleLogger.log(Severity.ERROR,
                                 CATEGORY,
                                 LOCATION,
                                 "ASJ.saml20_sp.000126",
                                 "Service Provider cannot load default SAML2 configuration.");
                throw new SecurityException("Cannot load default SAML2 configuration.");
            }
        } catch (SAML2ConfigurationException e) {
            SimpleLogger.log(Severity.ERROR,
                             CATEGORY,
                             LOCATION,
                             "ASJ.saml20_sp.000126",
                             "Service Provider cannot load default SAML2 configuration.");
            throw new SecurityException("Cannot load default SAML2 configuration.", e);
        }
    }

    //--------------------------------------------------------------------------

    SAML2Config getSAML2Config() {
        // Every constructor throws rather than return with saml2Config null, so this guard is a
        // backstop for that rule.
        if (saml2Config == null) {
            throw new IllegalStateException("SAML2 configuration is not loaded.");
        }
        return saml2Config;
    }

    /**
     * Reads the local provider straight from the loaded SAML2 configuration, so it works before
     * any load method; selectIdP uses its name to test whether a principal came from this server.
     */
    SAML2LocalProvider getLocalProvider() {
        if (saml2Config == null) {
            throw new IllegalStateException("SAML2 configuration is not loaded.");
        }
        SAML2LocalProvidersConfig localConfig = saml2Config.getLocalProvidersConfiguration();
        return localConfig.getLocalProvider();
    }

    /**
     * Available only after a load step that sets the local SP; loadConfigurations leaves it null
     * when only the local IdP role is enabled.
     */
    SAML2LocalSP getLocalSP() {
        if (localSPConfig == null) {
            throw new IllegalStateException("Service Provider configuration is not loaded.");
        }
        return localSPConfig;
    }

    /**
     * Throws while only a local IdP has been chosen, because trustedIdPConfig is then null.
     */
    SAML2TrustedIdP getTrustedIdP() {
        if (trustedIdPConfig == null) {
            throw new IllegalStateException("Trusted Identity Provider configuration is not loaded.");
        }
        return trustedIdPConfig;
    }

    /**
     * Throws when no local IdP configuration has been loaded, for example after a trusted remote
     * IdP was selected on a server whose SP role alone is enabled.
     */
    SAML2LocalIdP getLocalIdP() {
        if (localIdPConfig == null) {
            throw new IllegalStateException("Local Identity Provider configuration is not loaded.");
        }
        return localIdPConfig;
    }

    /**
     * True once any load step has stored a local IdP configuration; getAuthenticationContexts uses
     * it to skip the trusted IdP's contexts.
     */
    boolean isLocalIdP() {
        if (localIdPConfig != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reports whether the constructor loaded the default configuration rather than one named by
     * the caller.
     */
    boolean isDefaultSAML2Configuration() {
        return isDefaultConfiguration;
    }

    /**
     * Reflects only the last selectIdP run; it stays false when selection never ran, as with
     * loadLocalConfigurations and the single-argument loadConfigurations.
     */
    boolean isIdPSelected() {
        return idpSelected;
    }

    //--------------------------------------------------------------------------

    /**
     * This method loads IdP configurations if available, default IdP otherwise. It can as well set local configurations
     * when the SAML2 functionality is enabled locally.
     */
    void loadInitialConfigurations() throws LoginException {
        // Runs the full selection as remote access with no principal, token or saved IdP name, so
        // only requiredTrustedIdPName or the fallbacks can pick the IdP; the boolean result is
        // dropped.
        this.loadConfigurations(false, null, null, null);
    }

    /**
     * Loads local or remote IdP configuration based on principal, token, and parameters. The priority
     * to load configuration is:
     * <ol>
     * <li>SAML2Principal</li>
     * <li>SAML2Response</li>
     * <li>SAML2Artifact</li>
     * <li>state from last successful SAML2 authentication</li>
     * <li>required trusted IdP name</li>
     * <li>default IdP</li>
     * </ol>
     * @return false if both local IdP and local SP are disabled, true otherwise.
     */
    boolean loadConfigurations(
            final boolean isLocalAccess,
            final SAML2Principal principal,
            final Object token,
            final String loginResultIdPName) throws LoginException {
        // The branch depends on which local roles are enabled: IdP and SP with local access load
        // both local configurations; IdP and SP with remote access select an IdP and fall back to
        // the local IdP; IdP alone loads the local IdP; SP alone selects a trusted IdP and falls
        // back to the default one; neither returns false.
        SAML2LocalProvidersConfig configs = saml2Config.getLocalProvidersConfiguration();
        if (configs.isIdentityProviderEnabled()) {
            if (configs.isServiceProviderEnabled()) {
                // Local access loads both local configurations and skips selectIdP, so no trusted
                // IdP is chosen here and the local IdP name is reported at the end.
                if (isLocalAccess) { // local
                    localSPConfig = configs.getLocalSP();
                    localIdPConfig = configs.getLocalIdP();
                    if (LOCATION.beInfo()) {
                        LOCATION.infoT("Local IdP is enabled. Local SP is enabled. Access type is local.");
                        LOCATION.infoT("Service Provider configuration: {0}", new Object[] {localSPConfig});
                    }
                } else { // remote
                    localSPConfig = configs.getLocalSP();
                    if (LOCATION.beInfo()) {
                        LOCATION.infoT("Local IdP is enabled. Local SP is enabled. Access type is not local.");
                        LOCATION.infoT("Service Provider configuration: {0}", new Object[] {localSPConfig});
                    }

                    // isIdPEnabled is true here, so a required IdP name may also match this
                    // server's own IdP.
                    selectIdP(principal, token, loginResultIdPName, true);

                    // Example: no principal, no token, no saved name and no matching required name
                    // leave both fields null, so the server's own IdP is used as the default.
                    if (idpSelected == false) {
                        // load local IdP (current self) as default
                        localIdPConfig = configs.getLocalIdP();
                        if (localIdPConfig == null) {
                            SimpleLogger.log(Severity.ERROR,
                                             CATEGORY,
                                             LOCATION,
                                             "ASJ.saml20_sp.000128",
                                             "Local Identity Provider configuration could not be loaded.");
                            loginResult.throwLoginFailedException("Local Identity Provider configuration cannot be loaded.");
                        } else {
                            LOCATION.infoT("Service Provider selects local Identity Provider.");
                        }
                    }
                }

            } else { // local IdP
                // With the SP role off, no trusted IdP is looked up at all; the local IdP is the
                // only candidate.
                localIdPConfig = configs.getLocalIdP();
                if (localIdPConfig == null) {
                    SimpleLogger.log(Severity.ERROR,
                                     CATEGORY,
                                     LOCATION,
                                     "ASJ.saml20_sp.000128",
                                     "Local Identity Provider configuration could not be loaded.");
                    loginResult.throwLoginFailedException("Local Identity Provider configuration cannot be loaded.");
                }
                LOCATION.infoT("Local IdP is enabled. Local SP is disabled.");
            }
        } else {
             if (configs.isServiceProviderEnabled())
                { // remote IdP
                 localSPConfig = configs.getLocalSP();
                 if (LOCATION.beInfo()) {
                     LOCATION.infoT("Local IdP is disabled. Local SP is enabled.");
                     LOCATION.infoT("Service Provider configuration: {0}", new Object[] {localSPConfig});
                 }

                // isIdPEnabled is false, so a required name that matches only this server's own
                // IdP selects nothing and the default trusted IdP is taken instead.
                selectIdP(principal, token, loginResultIdPName, false);

                if (idpSelected == false) {
                    // Passing isDefault true makes a missing default IdP fail with its own
                    // message; a disabled default IdP fails like any other.
                    trustedIdPConfig = getDefaultTrustedIdP();
                    validateIdPConfiguration(null, null, true);
                    LOCATION.infoT("Service Provider selects default trusted Identity Provider.");
                }
            } else {
                // both SP and IdP are disabled: no configuration is loaded
                LOCATION.infoT("Local IdP is disabled. Local SP is disabled.");
                return false;
            }
        }

        // A trusted IdP takes precedence in the reported name when both fields are set; otherwise
        // the name of the loaded local IdP is reported.
        if (trustedIdPConfig != null) {
            loginResult.setIdpName(trustedIdPConfig.getName());
            LOCATION.infoT("Trusted Identity Provider configuration: {0}", new Object[] {trustedIdPConfig});
        } else {
             loginResult.setIdpName(localIdPConfig.getName());
             LOCATION.infoT("Local Identity Provider configuration: {0}", new Object[] {localIdPConfig});
        }
        return true;

    }

    /**
     * Loads remote IdP configuration based on authenticated SAML2Principal
     * @param principal authenticated SAML2 principal
     * @throws LoginFailedException in case trusted IdP cannot be loaded
     */
    void loadConfigurations(final SAML2Principal principal) throws LoginFailedException {
        // Used after an earlier SAML2 login: it ignores which local roles are enabled, loads the
        // local SP, and takes the trusted IdP named by the principal, which must resolve and be
        // enabled; idpSelected is left as it was.
        SAML2LocalProvidersConfig configs = saml2Config.getLocalProvidersConfiguration();
        if (configs == null) {
            SimpleLogger.log(Severity.ERROR,
                             CATEGORY,
                             LOCATION,
                             "ASJ.saml20_sp.000129",
                             "Local providers configuration could not be loaded.");
            loginResult.throwLoginFailedException("Local providers configuration cannot be loaded.");
        }
        localSPConfig = configs.getLocalSP();
        if (localSPConfig == null) {
            SimpleLogger.log(Severity.ERROR,
                             CATEGORY,
                             LOCATION,
                             "ASJ.saml20_sp.000121",
                             "Service Provider configuration could not be loaded.");
            loginResult.throwLoginFailedException("Service Provider configuration cannot be loaded.");
        }
        LOCATION.infoT("Service Provider configuration: {0}", new Object[] {localSPConfig});

        // Unlike selectIdP, this path does not test whether the principal came from this server's
        // own IdP; its IdP name must resolve to a trusted or default IdP.
        trustedIdPConfig = getTrustedIdP(principal.getIdPName());
        validateIdPConfiguration(principal.getIdPName(), "previous SAML authentication", false);
        // The chosen IdP name is stored in the login result, as the other load paths do.
        loginResult.setIdpName(trustedIdPConfig.getName());
        LOCATION.infoT("Trusted Identity Provider configuration: {0}", new Object[] {trustedIdPConfig});
    }

    /**
     * Loads both local configurations without looking at which roles are enabled and reports the
     * local IdP name; trustedIdPConfig and idpSelected are not touched.
     */
    void loadLocalConfigurations() throws LoginFailedException {
        SAML2LocalProvidersConfig configs = saml2Config.getLocalProvidersConfiguration();
        if (configs == null) {
            SimpleLogger.log(Severity.ERROR,
                             CATEGORY,
                             LOCATION,
                             "ASJ.saml20_sp.000129",
                             "Local providers configuration could not be loaded.");
            loginResult.throwLoginFailedException("Local providers configuration cannot be loaded.");
        }
        // The local IdP is loaded and checked before the SP, so a missing IdP is reported first
        // when both are absent.
        localIdPConfig = configs.getLocalIdP();
        if (localIdPConfig == null) {
            SimpleLogger.log(Severity.ERROR,
                             CATEGORY,
                             LOCATION,
                             "ASJ.saml20_sp.000128",
                             "Local Identity Provider configuration could not be loaded.");
            loginResult.throwLoginFailedException("Local Identity Provider configuration could not be loaded.");
        }
        LOCATION.infoT("Local Identity Provider configuration: {0}", new Object[] {localIdPConfig});

        localSPConfig = configs.getLocalSP();
        if (localSPConfig == null) {
            SimpleLogger.log(Severity.ERROR,
                             CATEGORY,
                             LOCATION,
                             "ASJ.saml20_sp.000121",
                             "Service Provider configuration could not be loaded.");
            loginResult.throwLoginFailedException("Service Provider configuration cannot be loaded.");
        }
        LOCATION.infoT("Local Service Provider configuration: {0}", new Object[] {localSPConfig});

        loginResult.setIdpName(localIdPConfig.getName());
    }

    /**
     * Tries each source in the documented priority and stops at the first one present, not the
     * first that resolves; for example, a principal is used even when a SAML2Response token is
     * also given, and an unresolved principal fails rather than falling through to the token.
     */
    private void selectIdP(
            final SAML2Principal principal,
            final Object token,
            final String loginResultIdPName,
            final boolean isIdPEnabled) throws LoginException {
        if (principal != null) {
            boolean isLocal = false;
            // A failure while comparing the principal with the local provider name is logged and
            // treated as not local, so the principal's IdP name is then looked up among the
            // trusted IdPs.
            try {
                isLocal = principal.isLocalProvider(this.getLocalProvider().getName());
            } catch (Exception e) {
                LOCATION.traceThrowableT(Severity.ERROR, "Failed to check Local Provider in SAML2Principal.", e);
            }

            // A principal from this server's own provider selects the local IdP;
            // validateIdPConfiguration is not called for it, since that method checks only
            // trustedIdPConfig.
            if (isLocal) {
                localIdPConfig = saml2Config.getLocalProvidersConfiguration().getLocalIdP();
            } else {
                trustedIdPConfig = getTrustedIdP(principal.getIdPName());
                validateIdPConfiguration(principal.getIdPName(), "previous SAML authentication", false);
            }
            LOCATION.infoT("Identity Provider selected based on previous SAML2 authentication.");
        } else if (token instanceof SAML2Response) {
            // The overload stores the match in trustedIdPConfig itself and has already validated
            // it, so this assignment writes the same value again.
            trustedIdPConfig = getTrustedIdP((SAML2Response)token);
            LOCATION.infoT("Identity Provider selected based on SAML2Response received.");
        } else if (token instanceof SAML2Artifact) {
            // An artifact carries no issuer name, so the IdP is found by comparing name digests
            // with its source ID.
            trustedIdPConfig = getTrustedIdP((SAML2Artifact)token);
            LOCATION.infoT("Identity Provider selected based on SAML2Artifact received.");
        } else if (loginResultIdPName != null) {
            trustedIdPConfig = getTrustedIdP(loginResultIdPName);
            validateIdPConfiguration(loginResultIdPName, "saved state from last successful SAML2 authentication", false);
            LOCATION.infoT("Identity Provider selected based on saved state from last successful SAML2 authentication.");
        } else if (requiredTrustedIdPName != null) {
            trustedIdPConfig = getTrustedIdP(requiredTrustedIdPName);
            // A required name that no trusted IdP or default IdP answers to may still name this
            // server's own IdP, compared ignoring case, when the local IdP is enabled. If neither
            // matches, nothing is selected here and no error is raised; the caller then falls back
            // to its default.
            if(trustedIdPConfig == null) {
                SAML2LocalIdP local = saml2Config.getLocalProvidersConfiguration().getLocalIdP();
                // Example: required name "myidp" with a local IdP named "MyIdP" and isIdPEnabled
                // true selects the local IdP; with isIdPEnabled false, nothing is selected here.
                if(isIdPEnabled && local != null && local.getName().equalsIgnoreCase(requiredTrustedIdPName)) {
                    localIdPConfig = local;
                }
            }
            else {
                validateIdPConfiguration(requiredTrustedIdPName, "Explicitily given name", false);
            }
        }
        // Reads both fields rather than the branch taken, so a configuration left by an earlier
        // load on this object also counts as selected.
        idpSelected = trustedIdPConfig != null || localIdPConfig != null;
    }

    /**
     * Looks up the issuer name through getTrustedIdP(String), which also accepts the default IdP
     * on a case-insensitive name match, then requires the result to exist and be enabled.
     */
    private SAML2TrustedIdP getTrustedIdP(final SAML2Response response) throws BadCredentialsException, LoginFailedException {
        LOCATION.debugT("Loading IdP configuration based on SAML2 response received.");
        SAML2NameID issuerNameId = response.getIssuer();
        // A response with no issuer, or an issuer without a name, counts as bad credentials rather
        // than a configuration failure.
        if (issuerNameId == null || issuerNameId.getName() == null) {
            SimpleLogger.log(Severity.WARNING,
                             CATEGORY,
                             LOCATION,
                             "ASJ.saml20_sp.000018",
                             "Service Provider received SAML2Response that does not specify an issuer.");
            loginResult.throwBadCredentialException("SAML2Response does not specify an issuer.");
        }

        trustedIdPConfig = getTrustedIdP(issuerNameId.getName());
        validateIdPConfiguration(issuerNameId.getName(), "SAML2Response", false);

        return trustedIdPConfig;
    }

    /**
     * Finds the trusted IdP whose name digest equals the artifact's source ID, scanning the
     * trusted IdPs in collection order and validating and returning the first match.
     */
    private SAML2TrustedIdP getTrustedIdP(final SAML2Artifact artifact) throws BadCredentialsException, LoginFailedException {
        LOCATION.debugT("Loading IdP configuration based on SAML2 artifact received.");
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance(MESSAGE_DIGEST_ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            LOCATION.traceThrowableT(Severity.ERROR, "Failed to create instance of MessageDigest: " + MESSAGE_DIGEST_ALGORITHM, e);
            loginResult.throwLoginFailedException("Failed to create instance of MessageDigest: " + MESSAGE_DIGEST_ALGORITHM, e);
        }
        byte[] sourceID = artifact.getSourceID();

        // the artifact source id is the digest of the issuer name
        Collection<SAML2TrustedIdP> trustedIdPs = saml2Config.getTrustedIdPsConfiguration().getAllTrustedIdPs();
        for (SAML2TrustedIdP trustedIdP : trustedIdPs) {
            // Each name is encoded with the platform default charset and hashed; Arrays.equals
            // compares whole arrays, so a source ID of a different length never matches.
            byte[] digestedByteArr = messageDigest.digest(trustedIdP.getName().getBytes());
            messageDigest.reset();
            if (Arrays.equals(sourceID, digestedByteArr)) {
                trustedIdPConfig = trustedIdP;
                validateIdPConfiguration(trustedIdP.getName(), "SAML2Artifact", false);
                return trustedIdPConfig;
            }
        }
        // Reached only when no name digest matches; unlike a disabled match, this is reported as
        // bad credentials.
        SimpleLogger.log(Severity.WARNING,
                         CATEGORY,
                         LOCATION,
                         "ASJ.saml20_sp.000127",
                         "Service Provider could not select trusted Identity Provider based on SAML2Artifact received because the issuer is not among the list of its trusted providers.");
        loginResult.throwBadCredentialException("No trusted Identity Provider matches the source id of the artifact.");

        return trustedIdPConfig;
    }

    /**
     * Exact lookup in the trusted IdP store first; if that yields nothing, the default trusted IdP
     * is accepted when its name equals the request ignoring case. Example: a request for "IDP-A"
     * with no stored entry under that key but a default IdP named "idp-a" returns the default.
     * Otherwise it returns null, which callers turn into a failure or a skipped selection.
     */
    private SAML2TrustedIdP getTrustedIdP(final String name) {
        SAML2TrustedIdPsConfig trustedIdPsConfig = saml2Config.getTrustedIdPsConfiguration();
        SAML2TrustedIdP trustedIdP = trustedIdPsConfig.getTrustedIdP(name);
        if (trustedIdP != null) {
            return trustedIdP;
        } else {
            SAML2TrustedIdP defaultIdP = getDefaultTrustedIdP();
            if (defaultIdP != null && defaultIdP.getName().equalsIgnoreCase(name)) {
                return defaultIdP;
            }
        }
        // the name matches neither a trusted IdP nor the default one
        return null;
    }

    /**
     * Returns whatever the store reports as the default trusted IdP, possibly null;
     * loadConfigurations relies on validateIdPConfiguration to turn null into a login failure.
     */
    private SAML2TrustedIdP getDefaultTrustedIdP() {
        SAML2TrustedIdPsConfig trustedIdPsConfig = saml2Config.getTrustedIdPsConfiguration();
        SAML2TrustedIdP trustedIdP = trustedIdPsConfig.getDefaultTrustedIdP();
        /*
         * Do not check if the returned trustedIdP is null or not since it may
         * be null.
         */
        return trustedIdP;
    }

    /**
     * Checks the trustedIdPConfig field, not a parameter: idpName and cause only shape the log
     * text. A null field fails with the default or the named message as isDefault chooses, and a
     * present but disabled IdP fails with a warning that names it.
     */
    private void validateIdPConfiguration(
            final String idpName,
            final String cause,
            final boolean isDefault) throws LoginFailedException {
        if (trustedIdPConfig == null) {
            if (isDefault) {
                SimpleLogger.log(Severity.ERROR,
                                 CATEGORY,
                                 LOCATION,
                                 "ASJ.saml20_sp.000119",
                                 "Service Provider could not load default trusted Identity Provider configuration.");
                loginResult.throwLoginFailedException("Default trusted IdP configuration cannot be loaded.");
            } else {
                SimpleLogger.log(Severity.ERROR,
                                 CATEGORY,
                                 LOCATION,
                                 "ASJ.saml20_sp.000118",
                                 "Service Provider could not load trusted Identity Provider configuration [{0}] based on {1}.",
                                 new Object[] {idpName, cause});
                loginResult.throwLoginFailedException("Trusted IdP configuration cannot be loaded: " + idpName);
            }
        }
        if (!trustedIdPConfig.isEnabled()) {
            SimpleLogger.log(Severity.WARNING,
                             CATEGORY,
                             LOCATION,
                             "ASJ.saml20_sp.000120",
                             "Service Provider could not use trusted Identity Provider [{0}] because it is disabled.",
                             new Object[] {trustedIdPConfig.getName()});
            if (LOCATION.beInfo()) {
                LOCATION.infoT("Trusted Identity Provider configuration: {0}", new Object[] {trustedIdPConfig});
            }
            loginResult.throwLoginFailedException("Trusted IdP configuration is disabled: " + trustedIdPConfig.getName());
        }
    }

    /**
     * Reads the trusted IdP directly, so a trusted IdP must have been selected; with only a local
     * IdP loaded, trustedIdPConfig is null.
     */
    SAML2NameIdFormat getNameIDFormat() {
        return trustedIdPConfig.getDefaultNameIdFormat();
    }

    /**
     * No persistent name ID format configured means AllowCreate is false; any exception while
     * reading it, including one from a missing trusted IdP, becomes a login failure.
     */
    boolean getAllowCreate() throws LoginException {
        try {
            SAML2NameIdFormatPersistentTrustedIdP persistentNameIdFormat =  trustedIdPConfig.getNameIdFormatPersistent();
            if (persistentNameIdFormat == null) {
                return false;
            }
            return persistentNameIdFormat.isAllowCreate();
        } catch (Exception e) {
            this.loginResult.throwLoginFailedException( "Error getting Allow Create as a HTTP request parameter.", e);
            return false; // compilable but unreachable
        }
    }

    /**
     * The option is parsed once and cached: Boolean.parseBoolean gives true only for "true" in any
     * letter case, so an absent option (null), "yes" or "1" all give false.
     */
    boolean getForceAuthentication() throws LoginException {
        if (forceAuthn == null) {
            String forceAuthnValue = loginModuleOptions.get("ForceAuthn");
            forceAuthn = Boolean.parseBoolean(forceAuthnValue);
        }
        return forceAuthn;
    }

    /**
     * Same rule as ForceAuthn, read from the IsPassive option: "TRUE" gives true and an absent
     * option gives false.
     */
    boolean isPassive() throws LoginException {
        if (isPassive == null) {
            String isPassiveValue = loginModuleOptions.get("IsPassive");
            isPassive = Boolean.parseBoolean(isPassiveValue);
        }
        return isPassive;
    }

    /**
     * Builds the list once: for a trusted IdP, each configured context name is resolved against
     * the local provider's context definitions and copied into an AuthnContext; with a local IdP
     * loaded the list stays empty. Any exception during the build becomes a login failure.
     */
    AuthnContextList getAuthenticationContexts() throws LoginException {
        if (authnContexts == null) {

            try {
                SAML2LocalProvider localProvider = saml2Config.getLocalProvidersConfiguration().getLocalProvider();

                authnContexts = new AuthnContextList();

                // A loaded local IdP wins here even if a trusted IdP is also set.
                if (!this.isLocalIdP()) {
                    List<String> contextNames = trustedIdPConfig.getAuthenticationContextNames();
                    if (contextNames != null && !contextNames.isEmpty()) {
                        for (String contextName : contextNames) {
                            SAML2CfgAuthenticationContext context = localProvider.getAuthenticationContextByName(contextName);
                            AuthnContext newContext = new AuthnContext(context.getName(),
                                    context.getAlias(),
                                    context.isInteractive(),
                                    context.isHTTPS(),
                                    context.isHTTP(),
                                    context.isCustom());
                            authnContexts.add(newContext);
                        }
                    }
                }
            } catch (Exception e) {
                this.loginResult.throwLoginFailedException( "Error getting Authentication Contexts as HTTP request parameter.", e);
            }
        }
        return authnContexts;
    }

    /**
     * This and the next three getters read the trusted IdP's response requirements directly and
     * need a trusted IdP to have been selected.
     */
    int getACSIndex() throws LoginException {
        return trustedIdPConfig.getResponseRequirementAssertionConsumerIndex();
    }

    ResponseRequirementType getACSResponseRequirement() throws LoginException {
        return trustedIdPConfig.getResponseRequirementType();
    }

    String getACSUrl() throws LoginException {
        return trustedIdPConfig.getResponseRequirementAssertionConsumerURL();
    }

    SAML2Binding getResponseBinding() throws LoginException {
        return trustedIdPConfig.getResponseRequirementBinding();
    }

    /**
     * Reads the flag from the loaded local providers configuration, so it works before any load
     * method.
     */
    boolean isSAML2FunctionalityEnabled() {
        SAML2LocalProvidersConfig localProviders = saml2Config.getLocalProvidersConfiguration();
        return localProviders.isSAML2FunctionalityEnabled();
    }

    /**
     * A null certificate and a configuration error are logged under the same message ID and both
     * become a login failure; only the second keeps the exception as cause.
     */
    Certificate getCertificateForSignature() throws LoginException {
        Certificate certificate = null;
        try {
            certificate = localSPConfig.getCertificateForSignature();
            if (certificate == null) {
                SimpleLogger.log(Severity.ERROR,
                                 CATEGORY,
                                 LOCATION,
                                 "ASJ.saml20_sp.000115",
                                 "Service Provider cannot read its certificate for signature from configuration.");
                loginResult.throwLoginFailedException("Could not read Service Provider certificate for signature.");
            }
        } catch (SAML2ConfigurationException e) {
            LOCATION.traceThrowableT(Severity.ERROR, "Could not read Service Provider certificate for signature.", e);
            SimpleLogger.log(Severity.ERROR,
                             CATEGORY,
                             LOCATION,
                             "ASJ.saml20_sp.000115",
                             "Service Provider cannot read its certificate for signature from configuration.");
            loginResult.throwLoginFailedException("Could not read Service Provider certificate for signature.", e);
        }

        return certificate;
    }

    /**
     * Same pattern as the SP certificate, but it reads the trusted IdP, so a trusted IdP must be
     * selected first.
     */
    Certificate getTrustedIdPCertificateForSignature() throws LoginException {
        Certificate certificate = null;
        try {
            certificate = trustedIdPConfig.getCertificateForSignature();
            if (certificate == null) {
                SimpleLogger.log(Severity.ERROR,
                                 CATEGORY,
                                 LOCATION,
                                 "ASJ.saml20_sp.000113",
                                 "Service Provider cannot read trusted Identity Provider [{0}] certificate for signature from configuration.",
                                 new Object[] {trustedIdPConfig.getName()});
                loginResult.throwLoginFailedException("Could not read trusted Identity Provider certificate for signature.");
            }
        } catch (SAML2ConfigurationException e) {
            LOCATION.traceThrowableT(Severity.ERROR, "Could not read trusted Identity Provider certificate for signature.", e);
            SimpleLogger.log(Severity.ERROR,
                             CATEGORY,
                             LOCATION,
                             "ASJ.saml20_sp.000113",
                             "Service Provider cannot read trusted Identity Provider [{0}] certificate for signature from configuration.",
                             new Object[] {trustedIdPConfig.getName()});
            loginResult.throwLoginFailedException("Could not read trusted Identity Provider certificate for signature.", e);
        }

        return certificate;
    }

    /**
     * Same null-or-error pattern as the certificate getters, applied to the trusted IdP's
     * encryption key.
     */
    PublicKey getTrustedIdPPublicKeyForEncryption() throws LoginException {
        PublicKey publicKey = null;
        try {
            publicKey = trustedIdPConfig.getPublicKeyForEncryption();
            if (publicKey == null) {
                SimpleLogger.log(Severity.ERROR,
                                 CATEGORY,
                                 LOCATION,
                                 "ASJ.saml20_sp.000114",
                                 "Service Provider cannot read trusted Identity Provider [{0}] public key for encryption from configuration.",
                                 new Object[] {trustedIdPConfig.getName()});
                loginResult.throwLoginFailedException("Could not read trusted Identity Provider public key for encryption.");
            }
        } catch (SAML2ConfigurationException e) {
            LOCATION.traceThrowableT(Severity.ERROR, "Could not read trusted Identity Provider public key for encryption.", e);
            SimpleLogger.log(Severity.ERROR,
                             CATEGORY,
                             LOCATION,
                             "ASJ.saml20_sp.000114",
                             "Service Provider cannot read trusted Identity Provider [{0}] public key for encryption from configuration.",
                             new Object[] {trustedIdPConfig.getName()});
            loginResult.throwLoginFailedException("Could not read trusted Identity Provider public key for encryption.", e);
        }

        return publicKey;
    }

    /**
     * Reads the local SP, so a load method that sets localSPConfig must have run; a null key and a
     * configuration error both become a login failure.
     */
    PrivateKey getPrivateKeyForEncryption() throws LoginException {
        PrivateKey privateKey = null;
        try {
            privateKey = localSPConfig.getPrivateKeyForEncryption();
            if (privateKey == null) {
                SimpleLogger.log(Severity.ERROR,
                                 CATEGORY,
                                 LOCATION,
                                 "ASJ.saml20_sp.000109",
                                 "Service Provider cannot read its private key for encryption from configuration.");
                loginResult.throwLoginFailedException("Service Provider cannot read its private key for encryption from configuration.");
            }
        } catch (SAML2ConfigurationException e) {
            LOCATION.traceThrowableT(Severity.ERROR, "Service Provider cannot read its private key for encryption from configuration.", e);
            SimpleLogger.log(Severity.ERROR,
                             CATEGORY,
                             LOCATION,
                             "ASJ.saml20_sp.000109",
                             "Service Provider cannot read its private key for encryption from configuration.");
            loginResult.throwLoginFailedException("Service Provider cannot read its private key for encryption from configuration.", e);
        }

        return privateKey;
    }

    /**
     * Same pattern as the encryption key, for the SP's signing key.
     */
    PrivateKey getPrivateKeyForSignature() throws LoginException {
        PrivateKey privateKey = null;
        try {
            privateKey = localSPConfig.getPrivateKeyForSignature();
            if (privateKey == null) {
                SimpleLogger.log(Severity.ERROR,
                                 CATEGORY,
                                 LOCATION,
                                 "ASJ.saml20_sp.000108",
                                 "Service Provider cannot read its private key for signature from configuration.");
                loginResult.throwLoginFailedException("Service Provider cannot read its private key for signature from configuration.");
            }
        } catch (SAML2ConfigurationException e) {
            LOCATION.traceThrowableT(Severity.ERROR, "Service Provider cannot read its private key for signature from configuration.", e);
            SimpleLogger.log(Severity.ERROR,
                             CATEGORY,
                             LOCATION,
                             "ASJ.saml20_sp.000108",
                             "Service Provider cannot read its private key for signature from configuration.");
            loginResult.throwLoginFailedException("Service Provider cannot read its private key for signature from configuration.", e);
        }
        return privateKey;
    }

    /**
     * With a binding, the first SSO endpoint configured for that binding on the trusted IdP is
     * used; without one, the IdP's default SSO endpoint. A missing endpoint fails the login either
     * way.
     */
    SAML2Endpoint getSSOEndpoint() throws LoginException {
        SAML2Endpoint endpoint = null;

        // getBindingFromURLParameter as written in this class returns null, so the
        // default-endpoint branch is the one taken here.
        SAML2Binding binding = getBindingFromURLParameter();
        if (binding != null) {
            if (LOCATION.beDebug()) {
                LOCATION.debugT("SSO Binding specified by URL parameter: [{0}]",
                                new Object[] {binding.getName()});
            }
            List<SAML2Endpoint> endpoints = trustedIdPConfig.getSingleSignOnEndpoints(binding);
            if (endpoints != null && endpoints.size() != 0) {
                endpoint = endpoints.get(0);
            } else {
                SimpleLogger.log(Severity.WARNING,
                                 CATEGORY,
                                 LOCATION,
                                 "ASJ.saml20_sp.000130",
                                 "Service Provider has no SSO endpoints configured by binding [{0}] for trusted Identity Provider [{1}].",
                                 new Object[] {binding.getName(), trustedIdPConfig.getName()});
                loginResult.throwLoginFailedException("Service Provider has no SSO endpoints configured by binding [" + binding.getName() + "] for trusted Identity Provider [" + trustedIdPConfig.getName() + "].");
            }
        } else {
            endpoint = trustedIdPConfig.getDefaultSingleSignOnEndpoint();
            if (endpoint == null) {
                SimpleLogger.log(Severity.WARNING,
                                 CATEGORY,
                                 LOCATION,
                                 "ASJ.saml20_sp.000117",
                                 "Service Provider cannot read default Signle Sign-On endpoint for trusted Identity Provider [{0}] from configuration.",
                                 new Object[] {trustedIdPConfig.getName()});
                loginResult.throwLoginFailedException("Default SSO endpoint is not configured for trusted IdP: " + trustedIdPConfig.getName());
            }
        }

        if (LOCATION.beDebug()) {
            LOCATION.debugT("SSO Endpoint for trusted Identity Provider [{0}]: \n{1}",
                            new Object[] {trustedIdPConfig.getName(), endpoint});
        }

        return endpoint;
    }

    /**
     * Unlike getSSOEndpoint, a missing SLO endpoint is not a failure: the method returns null,
     * which the log text describes as logging out only the local session.
     */
    SAML2Endpoint getSLOEndpoint() throws LoginFailedException {
        SAML2Endpoint endpoint = null;

        SAML2Binding binding = getBindingFromURLParameter();
        if (binding != null) {
            if (LOCATION.beDebug()) {
                LOCATION.debugT("SLO Binding specified by URL parameter: [{0}]",
                                new Object[] {binding.getName()});
            }
            List<SAML2Endpoint> endpoints = trustedIdPConfig.getSingleLogoutEndpoints(binding);
            if (endpoints == null || endpoints.size() == 0) {
                SimpleLogger.log(Severity.WARNING,
                                 CATEGORY,
                                 LOCATION,
                                 "ASJ.saml20_sp.000131",
                                 "Service Provider has no SLO endpoints configured by binding [{0}] for trusted Identity Provider [{1}] and only local session will be logged out.",
                                 new Object[] {binding.getName(), trustedIdPConfig.getName()});
                return null;
            }
            endpoint = endpoints.get(0);
        } else {
            endpoint = trustedIdPConfig.getDefaultSingleLogoutEndpoint();
            if (endpoint == null) {
                SimpleLogger.log(Severity.INFO,
                                 CATEGORY,
                                 LOCATION,
                                 "ASJ.saml20_sp.000003",
                                 "Service Provider has no default SLO endpoint configured for trusted Identity Provider [{0}] and only local session will be logged out.",
                                 new Object[] {trustedIdPConfig.getName()});
                return null;
            }
        }

        if (LOCATION.beDebug()) {
            LOCATION.debugT("SLO Endpoint for trusted Identity Provider [{0}]: \n{1}",
                            new Object[] {trustedIdPConfig.getName(), endpoint});
        }

        return endpoint;
    }

    /**
     * Returns null, which makes both endpoint getters use the trusted IdP's default endpoint.
     */
    SAML2Binding getBindingFromURLParameter() throws LoginFailedException {
        return null;
    }
}
