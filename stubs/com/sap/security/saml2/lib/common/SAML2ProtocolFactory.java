/*
 * Stand-in for a SAML 2.0 library that can't be had: creates messages from what a binding
 * received (XML, or its base64 as POSTed; an artifact; an HTTP-Redirect query string).
 */
package com.sap.security.saml2.lib.common;

import com.sap.security.saml2.lib.dom.DeflatedRedirectPayload;
import com.sap.security.saml2.lib.dom.DomLogoutRequest;
import com.sap.security.saml2.lib.dom.DomLogoutResponse;
import com.sap.security.saml2.lib.dom.DomResponse;
import com.sap.security.saml2.lib.dom.DomToken;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Artifact;
import com.sap.security.saml2.lib.interfaces.bindings.RedirectPayloadDeflate;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutResponse;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2Response;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Base64;

public final class SAML2ProtocolFactory {
    private static final SAML2ProtocolFactory INSTANCE = new SAML2ProtocolFactory();

    private SAML2ProtocolFactory() {
    }

    public static SAML2ProtocolFactory getInstance() {
        return INSTANCE;
    }

    public SAML2Response createResponse(String xml) throws SAML2Exception {
        DomResponse response = new DomResponse(DomToken.parseXml(xml));
        response.parse();
        return response;
    }

    public SAML2LogoutRequest createLogoutRequest(String xml) throws SAML2Exception {
        return new DomLogoutRequest(DomToken.parseXml(xml));
    }

    public SAML2LogoutResponse createLogoutResponse(String xml) throws SAML2Exception {
        return new DomLogoutResponse(DomToken.parseXml(xml));
    }

    public RedirectPayloadDeflate createRedirectPayload(String queryString) throws SAML2Exception {
        return new DeflatedRedirectPayload(queryString);
    }

    /**
     * Reads a type 0x0004 artifact: type code, endpoint index (2 bytes each), 20-byte source id,
     * 20-byte message handle.
     */
    public SAML2Artifact createArtifact(String base64) throws SAML2Exception {
        final byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(base64.trim());
        } catch (IllegalArgumentException e) {
            throw new SAML2Exception("Artifact is not base64.", e);
        }
        if (bytes.length != 44 || ByteBuffer.wrap(bytes).getShort() != 0x0004) {
            throw new SAML2Exception("Artifact is not of type 0x0004.");
        }
        final byte[] sourceId = Arrays.copyOfRange(bytes, 4, 24);
        return () -> sourceId.clone();
    }
}
