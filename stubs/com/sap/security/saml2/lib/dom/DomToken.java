/*
 * Stand-in for a SAML 2.0 library that can't be had: a SAML element held as DOM, with the
 * parsing, reading and XML decryption (Apache Santuario) that the message classes share.
 */
package com.sap.security.saml2.lib.dom;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.PrivateKey;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.security.encryption.EncryptedData;
import org.apache.xml.security.encryption.EncryptedKey;
import org.apache.xml.security.encryption.XMLCipher;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public abstract class DomToken {
    public static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
    public static final String SAMLP = "urn:oasis:names:tc:SAML:2.0:protocol";
    static final String DS = "http://www.w3.org/2000/09/xmldsig#";
    static final String XENC = "http://www.w3.org/2001/04/xmlenc#";

    static {
        org.apache.xml.security.Init.init();
    }

    protected final Element element;
    private final String namespace;
    private final String localName;
    boolean signedOnBindingLevel;

    DomToken(Element element, String namespace, String localName) {
        this.element = element;
        this.namespace = namespace;
        this.localName = localName;
    }

    /** Parses XML text, or the base64 of it as an HTTP-POST form carries it. */
    public static Element parseXml(String text) throws SAML2Exception {
        try {
            String xml = text.trim();
            if (!xml.startsWith("<")) {
                xml = new String(Base64.getMimeDecoder().decode(xml), StandardCharsets.UTF_8);
            }
            Document doc = newBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
            return doc.getDocumentElement();
        } catch (Exception e) {
            throw new SAML2Exception("SAML2 message cannot be parsed: " + e.getMessage(), e);
        }
    }

    static DocumentBuilder newBuilder() throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return dbf.newDocumentBuilder();
    }

    public Element getElement() {
        return element;
    }

    public void parse() throws SAML2Exception {
        if (!namespace.equals(element.getNamespaceURI()) || !localName.equals(element.getLocalName())) {
            throw new SAML2Exception("Expected " + localName + " but received " + element.getLocalName());
        }
    }

    public String getID() {
        return attr(element, "ID");
    }

    public SAML2NameID getIssuer() {
        Element issuer = child(element, SAML, "Issuer");
        return issuer == null ? null : new DomNameID(issuer);
    }

    public Date getIssueInstant() {
        return date(attr(element, "IssueInstant"));
    }

    public boolean isSigned() {
        return child(element, DS, "Signature") != null;
    }

    public boolean isSignedOnBindingLevel() {
        return signedOnBindingLevel;
    }

    /** No enclosing ArtifactResponse is resolved here, so no parent signature is verified. */
    public boolean isParentSAML2TokenSignatureVerified() {
        return false;
    }

    public String getXMLRepresentation() {
        try {
            StringWriter out = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(element), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            return element.toString();
        }
    }

    @Override
    public String toString() {
        return localName + " " + getID();
    }

    static Element child(Element parent, String ns, String name) {
        List<Element> all = children(parent, ns, name);
        return all.isEmpty() ? null : all.get(0);
    }

    static List<Element> children(Element parent, String ns, String name) {
        List<Element> result = new ArrayList<Element>();
        if (parent != null) {
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && ns.equals(n.getNamespaceURI()) && name.equals(n.getLocalName())) {
                    result.add((Element) n);
                }
            }
        }
        return result;
    }

    static String attr(Element e, String name) {
        return e == null || !e.hasAttribute(name) ? null : e.getAttribute(name);
    }

    static String text(Element e) {
        return e == null ? null : e.getTextContent().trim();
    }

    static Date date(String value) {
        return value == null ? null : Date.from(Instant.parse(value));
    }

    /**
     * Decrypts the EncryptedData under an EncryptedAssertion or EncryptedID with the key that its
     * EncryptedKey wraps for the given private key, and returns the decrypted element, in a
     * document of its own.
     */
    static Element decrypt(Element encrypted, PrivateKey privateKey) throws SAML2Exception {
        try {
            Document doc = newBuilder().newDocument();
            Element copy = (Element) doc.importNode(encrypted, true);
            doc.appendChild(copy);
            inheritNamespaces(encrypted, copy);
            Element dataElement = (Element) copy.getElementsByTagNameNS(XENC, "EncryptedData").item(0);
            Element keyElement = (Element) copy.getElementsByTagNameNS(XENC, "EncryptedKey").item(0);
            if (dataElement == null || keyElement == null) {
                throw new SAML2Exception("EncryptedData or EncryptedKey is missing.");
            }
            XMLCipher cipher = XMLCipher.getInstance();
            cipher.init(XMLCipher.DECRYPT_MODE, null);
            EncryptedData data = cipher.loadEncryptedData(doc, dataElement);
            EncryptedKey encryptedKey = cipher.loadEncryptedKey(doc, keyElement);
            XMLCipher unwrap = XMLCipher.getInstance();
            unwrap.init(XMLCipher.UNWRAP_MODE, privateKey);
            Key key = unwrap.decryptKey(encryptedKey, data.getEncryptionMethod().getAlgorithm());
            cipher.init(XMLCipher.DECRYPT_MODE, key);
            cipher.doFinal(doc, dataElement);
            for (Node n = copy.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && !XENC.equals(n.getNamespaceURI())) {
                    Document plain = newBuilder().newDocument();
                    plain.appendChild(plain.importNode(n, true));
                    inheritNamespaces((Element) n, plain.getDocumentElement());
                    return plain.getDocumentElement();
                }
            }
            throw new SAML2Exception("Decrypted content holds no element.");
        } catch (SAML2Exception e) {
            throw e;
        } catch (Exception e) {
            throw new SAML2Exception("Decryption failed: " + e.getMessage(), e);
        }
    }

    /** Declares on the copy the namespaces that the original's ancestors put in scope, nearest first. */
    private static void inheritNamespaces(Element original, Element copy) {
        for (Node a = original.getParentNode(); a instanceof Element; a = a.getParentNode()) {
            NamedNodeMap attributes = a.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Node n = attributes.item(i);
                if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(n.getNamespaceURI())
                        && !copy.hasAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, n.getLocalName())) {
                    copy.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, n.getNodeName(), n.getNodeValue());
                }
            }
        }
    }
}
