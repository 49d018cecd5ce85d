/*
 * Stand-in for a SAML 2.0 library that can't be had: what an error response to a request
 * must say: the request ID, the IdP it goes to, the status codes and the status message.
 */
package com.sap.security.saml2.lib.common;

public class SAML2ErrorResponseDetails {
    private final String requestId;
    private final String idpName;
    private final String status;
    private final String secondStatus;
    private final String statusMsg;

    public SAML2ErrorResponseDetails(String requestId, String idpName, String status, String secondStatus,
                                     String statusMsg) {
        this.requestId = requestId;
        this.idpName = idpName;
        this.status = status;
        this.secondStatus = secondStatus;
        this.statusMsg = statusMsg;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getIdPName() {
        return idpName;
    }

    public String getStatus() {
        return status;
    }

    public String getSecondStatus() {
        return secondStatus;
    }

    public String getStatusMsg() {
        return statusMsg;
    }
}
