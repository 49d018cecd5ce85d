/*
 * Stand-in for a SAML 2.0 library that can't be had: an Assertion element, read as the
 * service provider checks it.
 */
package com.sap.security.saml2.lib.interfaces.assertions;

import com.sap.security.saml2.lib.attributes.AttributeValues;

import java.util.Date;
import java.util.List;

public interface SAML2Assertion {
    String getID();

    SAML2NameID getIssuer();

    boolean isSigned();

    SAML2NameID getNameID();

    List<SAML2SubjectConfirmation> getSubjectConfirmations();

    Date getConditionsNotBefore();

    Date getConditionsNotOnOrAfter();

    /** The Audience values of every AudienceRestriction. */
    List<String> getAudiences();

    boolean hasAuthnStatement();

    String getSessionIndex();

    String getAuthnContextClassRef();

    AttributeValues getAttributes();
}
