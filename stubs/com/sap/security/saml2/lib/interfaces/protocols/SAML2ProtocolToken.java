/*
 * Stand-in for a SAML 2.0 library that can't be had: a protocol message.
 */
package com.sap.security.saml2.lib.interfaces.protocols;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;

import java.util.Date;

public interface SAML2ProtocolToken {
    /** Checks that the message is the element its type names. */
    void parse() throws SAML2Exception;

    String getID();

    SAML2NameID getIssuer();

    Date getIssueInstant();

    /** True when the message element holds an XML signature. */
    boolean isSigned();

    /** True when the binding carried a signature, as an HTTP-Redirect query does. */
    boolean isSignedOnBindingLevel();

    /** True when an enclosing message, such as an ArtifactResponse, had a verified signature. */
    boolean isParentSAML2TokenSignatureVerified();

    String getXMLRepresentation();
}
