package com.sap.security.saml2.sp.sso;

import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutRequest;

import java.util.List;

/**
 * A validated LogoutRequest: the user's NameID, decrypted when it came encrypted, and the
 * sessions to log out.
 */
class SLORequestInfo extends SLOInfo {

    private final SAML2NameID nameId;

    private final List<String> sessionIndexes;

    SLORequestInfo(final String id, final String idpName, final SAML2NameID nameId,
            final List<String> sessionIndexes, final SAML2LogoutRequest logoutRequest) {
        super(id, idpName, logoutRequest);
        this.nameId = nameId;
        this.sessionIndexes = sessionIndexes;
    }

    SAML2NameID getNameId() {
        return nameId;
    }

    List<String> getSessionIndexes() {
        return sessionIndexes;
    }
}
