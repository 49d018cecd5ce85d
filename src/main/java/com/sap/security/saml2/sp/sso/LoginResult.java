/*
 * Holds the mutable state that one login builds up. ConfigurationManager records the chosen IdP
 * name in it, and AssertionValidationService copies in the accepted assertion's NameID, session
 * index, authentication context and attributes. Later steps such as Utils.createSAML2Principal
 * read them back. Its throw methods give every check one way to end the login, with a
 * LoginFailedException or a BadCredentialsException.
 */
package com.sap.security.saml2.sp.sso;

import com.sap.security.saml2.lib.attributes.AttributeValues;
import com.sap.security.saml2.sp.sso.exception.BadCredentialsException;
import com.sap.security.saml2.sp.sso.exception.LoginFailedException;

/**
 * The state of one SAML2 login that the configuration, response and assertion checks share: the
 * selected Identity Provider and what the accepted assertion says of the user. Failures are
 * raised through it, with their cause attached.
 */
class LoginResult {

    /**
     * Set during IdP selection; for the local IdP it holds the local provider's own name.
     */
    private String idpName;

    /**
     * Filled with the NameID value itself by the assertion checks.
     */
    private String localUser;

    private String principalNameId;

    private String principalNameIdFormat;

    private String nameIdSPProvidedId;

    private String subjectNameIdSPNameQualifier;

    private String subjectNameIdNameQualifier;

    private String sessionIndex;

    private String authenticationContext;

    /**
     * Starts as an empty AttributeValues, so a read before any assertion gets no attributes rather
     * than null; the setter replaces the instance.
     */
    private AttributeValues assertionAttributes = new AttributeValues();

    private String idpProxyContext;

    /**
     * Never returns normally, though its void signature lets callers continue past the call in the
     * compiler's view.
     */
    void throwLoginFailedException(final String message) throws LoginFailedException {
        throw new LoginFailedException(message);
    }

    void throwLoginFailedException(final String message, final Throwable cause) throws LoginFailedException {
        // The exception constructors take only a message, so the cause is attached with initCause
        // on the fresh instance, whose cause is still unset and may be set once.
        LoginFailedException e = new LoginFailedException(message);
        e.initCause(cause);
        throw e;
    }

    void throwBadCredentialException(final String message) throws BadCredentialsException {
        throw new BadCredentialsException(message);
    }

    void throwBadCredentialException(final String message, final Throwable cause) throws BadCredentialsException {
        // The same pattern applies to refused credentials, keeping the cause in the chain for the
        // logs.
        BadCredentialsException e = new BadCredentialsException(message);
        e.initCause(cause);
        throw e;
    }

    String getIdpName() {
        return idpName;
    }

    void setIdpName(final String idpName) {
        this.idpName = idpName;
    }

    String getLocalUser() {
        return localUser;
    }

    void setLocalUser(final String localUser) {
        this.localUser = localUser;
    }

    String getPrincipalNameId() {
        return principalNameId;
    }

    void setPrincipalNameId(final String principalNameId) {
        this.principalNameId = principalNameId;
    }

    String getPrincipalNameIdFormat() {
        return principalNameIdFormat;
    }

    void setPrincipalNameIdFormat(final String principalNameIdFormat) {
        this.principalNameIdFormat = principalNameIdFormat;
    }

    String getNameIdSPProvidedId() {
        return nameIdSPProvidedId;
    }

    void setNameIdSPProvidedId(final String nameIdSPProvidedId) {
        this.nameIdSPProvidedId = nameIdSPProvidedId;
    }

    String getSubjectNameIdSPNameQualifier() {
        return subjectNameIdSPNameQualifier;
    }

    void setSubjectNameIdSPNameQualifier(final String subjectNameIdSPNameQualifier) {
        this.subjectNameIdSPNameQualifier = subjectNameIdSPNameQualifier;
    }

    String getSubjectNameIdNameQualifier() {
        return subjectNameIdNameQualifier;
    }

    void setSubjectNameIdNameQualifier(final String subjectNameIdNameQualifier) {
        this.subjectNameIdNameQualifier = subjectNameIdNameQualifier;
    }

    String getSessionIndex() {
        return sessionIndex;
    }

    void setSessionIndex(final String sessionIndex) {
        this.sessionIndex = sessionIndex;
    }

    String getAuthenticationContext() {
        return authenticationContext;
    }

    void setAuthenticationContext(final String authenticationContext) {
        this.authenticationContext = authenticationContext;
    }

    AttributeValues getAssertionAttributes() {
        return assertionAttributes;
    }

    void setAssertionAttributes(final AttributeValues assertionAttributes) {
        this.assertionAttributes = assertionAttributes;
    }

    /**
     * Set by an Identity Provider proxy only; a plain Service Provider login leaves it null.
     */
    String getIdpProxyContext() {
        return idpProxyContext;
    }
}
