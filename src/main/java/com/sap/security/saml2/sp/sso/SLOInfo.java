package com.sap.security.saml2.sp.sso;

import com.sap.security.saml2.lib.interfaces.protocols.SAML2ProtocolToken;

/**
 * What a validated single logout message says: its ID, the Identity Provider that sent it and the
 * parsed message itself.
 */
class SLOInfo {

    private final String id;

    private final String idpName;

    private final SAML2ProtocolToken token;

    SLOInfo(final String id, final String idpName, final SAML2ProtocolToken token) {
        this.id = id;
        this.idpName = idpName;
        this.token = token;
    }

    String getId() {
        return id;
    }

    String getIdpName() {
        return idpName;
    }

    SAML2ProtocolToken getToken() {
        return token;
    }
}
