/*
 * Stand-in for a SAML 2.0 library that can't be had: a SubjectConfirmation with the
 * attributes of its SubjectConfirmationData.
 */
package com.sap.security.saml2.lib.interfaces.assertions;

import java.util.Date;

public interface SAML2SubjectConfirmation {
    String getMethod();

    String getRecipient();

    Date getNotOnOrAfter();

    String getInResponseTo();
}
