/*
 * Carries what a validated LogoutResponse reports. The request ID and the top-level status are
 * fixed at construction, while the secondary status and the message are filled in afterwards
 * through setters.
 */
package com.sap.security.saml2.sp.sso;

import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutResponse;

/**
 * A validated LogoutResponse: the request it answers and its status.
 */
class SLOResponseInfo extends SLOInfo {

    private final String inResponseTo;

    private final String topLevelStatusCode;

    /**
     * Not final, and null until setSecondaryStatusCode is called; Example prints that null as it
     * stands.
     */
    private String secondaryStatusCode;

    private String statusMessage;

    /**
     * Takes only the required parts, and callers set the optional status parts afterwards.
     */
    SLOResponseInfo(final String id, final String idpName, final String inResponseTo,
            final String topLevelStatusCode, final SAML2LogoutResponse logoutResponse) {
        super(id, idpName, logoutResponse);
        this.inResponseTo = inResponseTo;
        this.topLevelStatusCode = topLevelStatusCode;
    }

    String getInResponseTo() {
        return inResponseTo;
    }

    String getTopLevelStatusCode() {
        return topLevelStatusCode;
    }

    String getSecondaryStatusCode() {
        return secondaryStatusCode;
    }

    void setSecondaryStatusCode(final String secondaryStatusCode) {
        this.secondaryStatusCode = secondaryStatusCode;
    }

    String getStatusMessage() {
        return statusMessage;
    }

    void setStatusMessage(final String statusMessage) {
        this.statusMessage = statusMessage;
    }
}
