/*
 * Stand-in for a SAML 2.0 library that can't be had: a message received over the HTTP-Redirect
 * binding, read from its query string (URL-encoded, base64, raw DEFLATE).
 */
package com.sap.security.saml2.lib.dom;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.bindings.RedirectPayloadDeflate;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.Inflater;

import org.w3c.dom.Element;

public class DeflatedRedirectPayload implements RedirectPayloadDeflate {
    private final Map<String, String> rawParameters = new LinkedHashMap<String, String>();
    private final String messageParameter;
    private final DomToken payload;

    public DeflatedRedirectPayload(String query) throws SAML2Exception {
        for (String pair : query.replaceFirst("^.*\\?", "").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                rawParameters.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        messageParameter = rawParameters.containsKey("SAMLRequest") ? "SAMLRequest" : "SAMLResponse";
        String message = decoded(messageParameter);
        if (message == null) {
            throw new SAML2Exception("Query string holds neither SAMLRequest nor SAMLResponse.");
        }
        Element root = DomToken.parseXml(inflate(Base64.getMimeDecoder().decode(message)));
        if ("LogoutRequest".equals(root.getLocalName())) {
            payload = new DomLogoutRequest(root);
        } else if ("LogoutResponse".equals(root.getLocalName())) {
            payload = new DomLogoutResponse(root);
        } else {
            payload = new DomResponse(root);
        }
        payload.parse();
        payload.signedOnBindingLevel = isSigned();
    }

    private static String inflate(byte[] deflated) throws SAML2Exception {
        Inflater inflater = new Inflater(true);
        inflater.setInput(deflated);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new SAML2Exception("Redirect payload is not complete DEFLATE data.");
                }
                out.write(buffer, 0, n);
            }
        } catch (java.util.zip.DataFormatException e) {
            throw new SAML2Exception("Redirect payload is not DEFLATE data.", e);
        } finally {
            inflater.end();
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private String decoded(String name) {
        String raw = rawParameters.get(name);
        return raw == null ? null : URLDecoder.decode(raw, StandardCharsets.UTF_8);
    }

    public Object getSAMLPayload() {
        return payload;
    }

    public boolean isSigned() {
        return rawParameters.containsKey("Signature");
    }

    public String getSignedQuery() {
        StringBuilder sb = new StringBuilder(messageParameter).append('=').append(rawParameters.get(messageParameter));
        if (rawParameters.containsKey("RelayState")) {
            sb.append("&RelayState=").append(rawParameters.get("RelayState"));
        }
        return sb.append("&SigAlg=").append(rawParameters.get("SigAlg")).toString();
    }

    public String getSigAlg() {
        return decoded("SigAlg");
    }

    public byte[] getSignature() {
        return Base64.getMimeDecoder().decode(decoded("Signature"));
    }
}
