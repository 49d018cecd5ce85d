/*
 * Builds the messages an IdP would send and points the configuration at the test file or a changed
 * copy of it. Templates are plain strings with times relative to now, so every check passes until
 * a test edits a template with string replacement. sign adds an enveloped RSA-SHA256 XML signature
 * right after the Issuer. encrypt wraps one element and encrypts it with a fresh AES key wrapped
 * for the SP certificate. redirect builds HTTP-Redirect query strings. Callers encrypt before
 * signing, since encrypting changes the signed content and would break an earlier signature.
 */
package com.sap.security.saml2.sp.sso;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;
import java.util.Collections;
import java.util.Properties;
import java.util.zip.Deflater;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.security.encryption.EncryptedData;
import org.apache.xml.security.encryption.XMLCipher;
import org.apache.xml.security.keys.KeyInfo;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Makes the messages an IdP would send: SAML Responses, LogoutRequests and LogoutResponses from
 * templates, signed with the IdP key of the test keystore and encrypted for the SP, and points
 * the configuration at the test file or a changed copy of it.
 */
final class TestMessages {
    /**
     * Tests edit messages by replacing these literal values.
     */
    static final String IDP = "https://idp.example.org";
    static final String SP = "https://sp.example.org";
    static final String ACS = "https://sp.example.org/acs";
    /**
     * Relative path, resolved against the working directory the tests run in.
     */
    static final Path RESOURCES = Paths.get("src/test/resources");
    /**
     * Declared on each root element, so the saml prefix inside an assertion string resolves when
     * the whole message is parsed.
     */
    private static final String NS = " xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\""
            + " xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\"";
    /**
     * The self-closing StatusCode is what tests match with "status:Success\"/>" to change the
     * status.
     */
    private static final String SUCCESS = "<samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>";

    static {
        // The XML Security library must be initialised before XMLCipher and KeyInfo are used.
        org.apache.xml.security.Init.init();
    }

    private TestMessages() {
    }

    /** Uses the test configuration, with the given key=value changes when there are any. */
    static void useConfig(Path dir, String... changes) throws Exception {
        Path file = RESOURCES.resolve("saml2.properties");
        // With no changes, the property names the test file itself and nothing is copied.
        if (changes.length > 0) {
            Properties properties = new Properties();
            try (InputStream in = Files.newInputStream(file)) {
                properties.load(in);
            }
            for (String change : changes) {
                // Limit 2 keeps any "=" inside a value; a change without "=" fails with
                // ArrayIndexOutOfBoundsException.
                String[] pair = change.split("=", 2);
                properties.setProperty(pair[0], pair[1]);
            }
            // Files.copy throws if the keystore is already there, so each call with changes needs
            // its own directory.
            Files.copy(RESOURCES.resolve("keystore.p12"), dir.resolve("keystore.p12"));
            file = dir.resolve("saml2.properties");
            try (OutputStream out = Files.newOutputStream(file)) {
                // The original comments and key order are not kept in the copy.
                properties.store(out, null);
            }
        }
        // The system property lasts for the whole JVM, so each test sets it again.
        System.setProperty("saml2.config", file.toString());
    }

    static String assertion() {
        // Validity windows run from 300 seconds before to 300 seconds after the moment of the
        // call; InResponseTo req-1 matches the Response, and Issuer comes first so that sign
        // places the signature correctly.
        return "<saml:Assertion ID=\"a-1\" Version=\"2.0\""
                + " IssueInstant=\"" + at(0) + "\"><saml:Issuer>" + IDP + "</saml:Issuer><saml:Subject>"
                + "<saml:NameID Format=\"urn:oasis:names:tc:SAML:2.0:nameid-format:persistent\">alice</saml:NameID>"
                + "<saml:SubjectConfirmation Method=\"urn:oasis:names:tc:SAML:2.0:cm:bearer\"><saml:SubjectConfirmationData"
                + " Recipient=\"" + ACS + "\" NotOnOrAfter=\"" + at(300) + "\" InResponseTo=\"req-1\"/></saml:SubjectConfirmation>"
                + "</saml:Subject><saml:Conditions NotBefore=\"" + at(-300) + "\" NotOnOrAfter=\"" + at(300) + "\">"
                + "<saml:AudienceRestriction><saml:Audience>" + SP + "</saml:Audience></saml:AudienceRestriction></saml:Conditions>"
                + "<saml:AuthnStatement AuthnInstant=\"" + at(0) + "\" SessionIndex=\"s-1\"><saml:AuthnContext>"
                + "<saml:AuthnContextClassRef>urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport"
                + "</saml:AuthnContextClassRef></saml:AuthnContext></saml:AuthnStatement><saml:AttributeStatement>"
                + "<saml:Attribute Name=\"mail\"><saml:AttributeValue>alice@example.org</saml:AttributeValue></saml:Attribute>"
                + "</saml:AttributeStatement></saml:Assertion>";
    }

    static String response(String assertion) {
        // Any string can go in as the assertion, even two assertions or none; Issuer comes right
        // after the root start tag.
        return "<samlp:Response" + NS + " ID=\"r-1\" Version=\"2.0\" IssueInstant=\"" + at(0) + "\" Destination=\"" + ACS
                + "\" InResponseTo=\"req-1\"><saml:Issuer>" + IDP + "</saml:Issuer>" + SUCCESS + assertion + "</samlp:Response>";
    }

    static String logoutRequest() {
        // The NameID has no Format and there is one session index; both tests remove or encrypt
        // them by text.
        return "<samlp:LogoutRequest" + NS + " ID=\"lr-1\" Version=\"2.0\" IssueInstant=\"" + at(0) + "\"><saml:Issuer>" + IDP
                + "</saml:Issuer><saml:NameID>alice</saml:NameID>"
                + "<samlp:SessionIndex>s-1</samlp:SessionIndex></samlp:LogoutRequest>";
    }

    static String logoutResponse() {
        return "<samlp:LogoutResponse" + NS + " ID=\"lo-1\" Version=\"2.0\" IssueInstant=\"" + at(0)
                + "\" InResponseTo=\"sp-lr-1\"><saml:Issuer>" + IDP + "</saml:Issuer>" + SUCCESS + "</samlp:LogoutResponse>";
    }

    /** An instant the given seconds from now, as SAML writes it. */
    static String at(long seconds) {
        // Instant.toString writes UTC with a Z and adds fraction digits when there are any; for
        // example, at(300) at 12:00:00Z gives 12:05:00Z.
        return Instant.now().plusSeconds(seconds).toString();
    }

    static PrivateKey idpKey() throws Exception {
        // Takes the private key under the idp alias.
        return (PrivateKey) keyStore().getKey("idp", "changeit".toCharArray());
    }

    private static KeyStore keyStore() throws Exception {
        // Reads the shipped keystore on every call, never the temp copy.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(RESOURCES.resolve("keystore.p12"))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        return keyStore;
    }

    /** Signs the root element with the IdP key; the signature follows its Issuer. */
    static String sign(String xml) throws Exception {
        Document doc = parse(xml);
        Element root = doc.getDocumentElement();
        // The parser knows no schema, so ID must be marked as an ID attribute for the "#"
        // reference to resolve.
        root.setIdAttribute("ID", true);
        XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
        // The enveloped transform leaves the signature out of its own digest; exclusive
        // canonicalisation and SHA-256 follow.
        Reference reference = factory.newReference("#" + root.getAttribute("ID"),
                factory.newDigestMethod("http://www.w3.org/2001/04/xmlenc#sha256", null),
                java.util.Arrays.asList(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                        factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)),
                null, null);
        SignedInfo signedInfo = factory.newSignedInfo(
                factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                factory.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null),
                Collections.singletonList(reference));
        // The first child is the Issuer, because templates contain no whitespace, so the signature
        // goes right after it; KeyInfo is null, so no certificate is embedded and the verifier
        // needs the key from its configuration.
        factory.newXMLSignature(signedInfo, null).sign(new DOMSignContext(idpKey(), root, root.getFirstChild().getNextSibling()));
        return serialize(doc);
    }

    /**
     * Encrypts the first SAML assertion-namespace element of that name for the SP (AES-128, key
     * wrapped by RSA-OAEP) and puts it into a wrapper element, e.g. EncryptedAssertion.
     */
    static String encrypt(String xml, String name, String wrapper) throws Exception {
        Document doc = parse(xml);
        // The first match in document order; a name with no match makes the next line throw
        // NullPointerException.
        Element element = (Element) doc.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", name).item(0);
        Element wrap = doc.createElementNS("urn:oasis:names:tc:SAML:2.0:assertion", "saml:" + wrapper);
        // replaceChild detaches the element, then it is moved inside the wrapper at the same
        // place.
        element.getParentNode().replaceChild(wrap, element);
        wrap.appendChild(element);
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(128);
        // A new AES-128 key is made for each call.
        SecretKey key = generator.generateKey();
        XMLCipher keyCipher = XMLCipher.getInstance(XMLCipher.RSA_OAEP);
        // The SP certificate's public key, under the sp alias, wraps the AES key.
        PublicKey spKey = keyStore().getCertificate("sp").getPublicKey();
        keyCipher.init(XMLCipher.WRAP_MODE, spKey);
        XMLCipher cipher = XMLCipher.getInstance(XMLCipher.AES_128);
        cipher.init(XMLCipher.ENCRYPT_MODE, key);
        EncryptedData data = cipher.getEncryptedData();
        KeyInfo keyInfo = new KeyInfo(doc);
        // The wrapped key is placed in the EncryptedData's KeyInfo, so the SP unwraps it with its
        // private key and then decrypts.
        keyInfo.add(keyCipher.encryptKey(doc, key));
        data.setKeyInfo(keyInfo);
        // false encrypts the whole element, which EncryptedData then replaces inside the wrapper.
        cipher.doFinal(doc, element, false);
        return serialize(doc);
    }

    /** The query string of the message over HTTP-Redirect, signed with RSA-SHA256 when asked. */
    static String redirect(String parameter, String xml, boolean signed) throws Exception {
        // nowrap true gives raw DEFLATE without a zlib header or checksum.
        Deflater deflater = new Deflater(Deflater.DEFLATED, true);
        deflater.setInput(xml.getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // deflate fills at most 4096 bytes per call, so the loop runs until all output is out.
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        // Parameter order is message, RelayState, SigAlg, each URL-encoded; SigAlg is sent even
        // when the query is unsigned.
        String query = parameter + "=" + encode(Base64.getEncoder().encodeToString(out.toByteArray()))
                + "&RelayState=" + encode("/app?x=1") + "&SigAlg=" + encode("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
        if (!signed) {
            return query;
        }
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(idpKey());
        // Signs the encoded query bytes exactly as sent, so changing any signed value breaks
        // verification.
        signature.update(query.getBytes(StandardCharsets.UTF_8));
        return query + "&Signature=" + encode(Base64.getEncoder().encodeToString(signature.sign()));
    }

    private static String encode(String value) {
        // Spaces become "+" and reserved characters become percent escapes, for example "/app?x=1"
        // becomes "%2Fapp%3Fx%3D1".
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getElementsByTagNameNS and for the signature's
        // canonicalisation.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static String serialize(Document doc) throws Exception {
        StringWriter out = new StringWriter();
        // The default identity transform also writes an XML declaration before the root element.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toString();
    }
}
