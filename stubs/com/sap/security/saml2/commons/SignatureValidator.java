/*
 * Stand-in for a SAML 2.0 services library that can't be had: verifies the signature of a received
 * message with the trusted IdP's certificate for signature: an enveloped XML signature
 * (javax.xml.crypto.dsig) whose one Reference points at the signed element's ID, or the signature
 * of an HTTP-Redirect query by its SigAlg.
 */
package com.sap.security.saml2.commons;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalSP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedIdP;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.dom.DomToken;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;
import com.sap.security.saml2.lib.interfaces.bindings.RedirectPayloadDeflate;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ProtocolToken;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.List;

import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SignatureValidator {

    public void validateSignature(SAML2ProtocolToken token, SAML2LocalSP localSP, SAML2TrustedIdP trustedIdP)
            throws SAML2Exception {
        validate(((DomToken) token).getElement(), publicKey(trustedIdP));
    }

    public void validateSignature(SAML2Assertion assertion, SAML2LocalSP localSP, SAML2TrustedIdP trustedIdP)
            throws SAML2Exception {
        validate(((DomToken) assertion).getElement(), publicKey(trustedIdP));
    }

    public void validateSignature(RedirectPayloadDeflate payload, SAML2LocalSP localSP, SAML2TrustedIdP trustedIdP)
            throws SAML2Exception {
        PublicKey key = publicKey(trustedIdP);
        String algorithm;
        if ("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256".equals(payload.getSigAlg())) {
            algorithm = "SHA256withRSA";
        } else if ("http://www.w3.org/2000/09/xmldsig#rsa-sha1".equals(payload.getSigAlg())) {
            algorithm = "SHA1withRSA";
        } else {
            throw new SAML2Exception("Signature algorithm is not supported: " + payload.getSigAlg());
        }
        try {
            Signature signature = Signature.getInstance(algorithm);
            signature.initVerify(key);
            signature.update(payload.getSignedQuery().getBytes(StandardCharsets.UTF_8));
            if (!signature.verify(payload.getSignature())) {
                throw new SAML2Exception("Redirect signature does not match the query.");
            }
        } catch (SAML2Exception e) {
            throw e;
        } catch (Exception e) {
            throw new SAML2Exception("Redirect signature cannot be verified: " + e.getMessage(), e);
        }
    }

    private static PublicKey publicKey(SAML2TrustedIdP trustedIdP) throws SAML2ConfigurationException {
        Certificate certificate = trustedIdP.getCertificateForSignature();
        if (certificate == null) {
            throw new SAML2ConfigurationException("Trusted Identity Provider [" + trustedIdP.getName()
                    + "] has no certificate for signature.");
        }
        return certificate.getPublicKey();
    }

    private static void validate(Element element, PublicKey key) throws SAML2Exception {
        Element signatureElement = null;
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && XMLSignature.XMLNS.equals(n.getNamespaceURI())
                    && "Signature".equals(n.getLocalName())) {
                signatureElement = (Element) n;
            }
        }
        if (signatureElement == null) {
            throw new SAML2Exception("Element holds no signature.");
        }
        try {
            DOMValidateContext context = new DOMValidateContext(key, signatureElement);
            context.setIdAttributeNS(element, null, "ID");
            XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
            List<?> references = signature.getSignedInfo().getReferences();
            if (references.size() != 1
                    || !("#" + element.getAttribute("ID")).equals(((Reference) references.get(0)).getURI())) {
                throw new SAML2Exception("Signature does not reference the signed element.");
            }
            if (!signature.validate(context)) {
                throw new SAML2Exception("XML signature is invalid.");
            }
        } catch (SAML2Exception e) {
            throw e;
        } catch (Exception e) {
            throw new SAML2Exception("XML signature cannot be validated: " + e.getMessage(), e);
        }
    }
}
