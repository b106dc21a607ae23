/*
 * Builds SAML 2.0 requests, assertions, error responses and service-provider metadata as formatted
 * XML text, and checks incoming messages. Signed messages go through sign, which parses the text,
 * stamps a fresh ID and IssueInstant on the root and adds an enveloped signature with the
 * keystore's key and certificate. Metadata is formatted without signing. Incoming text goes
 * through verify, which decrypts any EncryptedData, checks the first Signature against a given
 * certificate and returns the signed element for the public methods to read. Failures reach
 * callers as SecurityException through call.
 */
package com.obredor.umc.authentication.saml;

import com.obredor.umc.authentication.ISaml2AssertionHelper;

import java.io.*;
import java.security.*;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.Callable;

import org.apache.xml.security.Init;
import org.apache.xml.security.encryption.XMLCipher;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.*;
import org.w3c.dom.*;

/**
 * SAML 2.0 helper on Apache Santuario: messages are XML text, signed with the keystore's key.
 */
public final class ASaml2AssertionHelper implements ISaml2AssertionHelper {

    /**
     * Root attributes appended after each element name, declaring both SAML prefixes so templates
     * can use samlp: and saml: directly.
     */
    private static final String ROOT = " xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" Version=\"2.0\"";

    @Override
    public String createAuthenticationRequest(String issuer, String destination, String responseUrl, IKeyStore keyStore) {
        // Placeholders are filled in order: destination, then responseUrl, then issuer.
        return sign(keyStore, "<samlp:AuthnRequest" + ROOT + " Destination=\"%s\" AssertionConsumerServiceURL=\"%s\"><saml:Issuer>%s</saml:Issuer></samlp:AuthnRequest>", destination, responseUrl, issuer);
    }

    @Override
    public String createLogoutRequest(String issuer, String destination, String name, IKeyStore keyStore) {
        return sign(keyStore, "<samlp:LogoutRequest" + ROOT + " Destination=\"%s\"><saml:Issuer>%s</saml:Issuer><saml:NameID>%s</saml:NameID></samlp:LogoutRequest>", destination, issuer, name);
    }

    @Override
    public String createAssertion(String issuer, String userName, Collection<String> roles, int assertionTtlSeconds, int skewSeconds, IKeyStore keyStore) {
        StringBuilder values = new StringBuilder();
        // Each role becomes its own AttributeValue under the single roles attribute; an empty
        // collection leaves it with no values.
        roles.forEach(role -> values.append("<saml:AttributeValue>" + role + "</saml:AttributeValue>"));
        Instant now = Instant.now();
        // Conditions run from skew seconds before now to ttl seconds after it: with skew 5 and ttl
        // 60, built at time t, that is t-5 to t+60.
        return sign(keyStore, "<saml:Assertion" + ROOT + "><saml:Issuer>%s</saml:Issuer><saml:Subject><saml:NameID>%s</saml:NameID></saml:Subject><saml:Conditions NotBefore=\"%s\" NotOnOrAfter=\"%s\"/>"
                + "<saml:AttributeStatement><saml:Attribute Name=\"roles\">%s</saml:Attribute></saml:AttributeStatement></saml:Assertion>", issuer, userName, now.minusSeconds(skewSeconds), now.plusSeconds(assertionTtlSeconds), values);
    }

    @Override
    public String createServiceProviderMetaData(String entityId, Collection<String> assertionConsumerServiceURL, String singleLogoutServiceUrl, IKeyStore keyStore, boolean wantAuthnRequestsSigned, boolean wantAssertionsSigned) {
        StringBuilder services = new StringBuilder();
        int index = 0;
        for (String url : assertionConsumerServiceURL) {
            services.append(String.format("<md:AssertionConsumerService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\" Location=\"%s\" index=\"%d\"/>", url, index++));
        }
        // Unsigned, but call still turns a keystore read failure into SecurityException; the
        // certificate goes in as base64 of its encoded form.
        return call(() -> String.format("<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\" entityID=\"%s\"><md:SPSSODescriptor AuthnRequestsSigned=\"%s\" WantAssertionsSigned=\"%s\"><md:KeyDescriptor>"
                + "<ds:KeyInfo xmlns:ds=\"%s\"><ds:X509Data><ds:X509Certificate>%s</ds:X509Certificate></ds:X509Data></ds:KeyInfo></md:KeyDescriptor><md:SingleLogoutService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\" Location=\"%s\"/>%s</md:SPSSODescriptor></md:EntityDescriptor>",
                entityId, wantAuthnRequestsSigned, wantAssertionsSigned, Constants.SignatureSpecNS, XMLUtils.encodeToString(certificate(keyStore).getEncoded()), singleLogoutServiceUrl, services));
    }

    @Override
    public String createErrrorResponse(String message, IKeyStore keyStore) {
        // Carries no assertion, so verifyAssertionAndExtractUser rejects it with a message ending
        // in the status text.
        return sign(keyStore, "<samlp:Response" + ROOT + "><samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Responder\"/><samlp:StatusMessage>%s</samlp:StatusMessage></samlp:Status></samlp:Response>", message);
    }

    @Override
    public ISamlResponse verifyAssertionAndExtractUser(String response, String identityProviderId, int assertionTtlSeconds, int skewSeconds, IKeyStore cryptoBundle, IKeyStore decryptionBundle) {
        return call(() -> {
            Element signed = verify(response, cryptoBundle, decryptionBundle);
            // The signed element is either the assertion itself or an enclosing response, whose
            // first Assertion anywhere beneath is then used.
            Element assertion = "Assertion".equals(signed.getLocalName()) ? signed : (Element) first(signed, "Assertion");
            if (assertion == null) {
                // If no StatusMessage exists either, the null dereference is wrapped by call into
                // a SecurityException.
                throw new SecurityException("No assertion: " + first(signed, "StatusMessage").getTextContent());
            }
            String issuer = first(assertion, "Issuer").getTextContent();
            if (!issuer.equals(identityProviderId)) {
                throw new SecurityException("Issuer " + issuer + " is not " + identityProviderId);
            }
            Instant issued = Instant.parse(assertion.getAttribute("IssueInstant"));
            // Accepts from skew seconds before IssueInstant to ttl plus skew after it: ttl 60 and
            // skew 5 give t-5 to t+65; ttl -1 and skew 0 reject anything after t-1.
            if (Instant.now().isBefore(issued.minusSeconds(skewSeconds)) || Instant.now().isAfter(issued.plusSeconds(assertionTtlSeconds + skewSeconds))) {
                throw new SecurityException("Assertion issued at " + issued + " is out of time");
            }
            return new ASamlResponse(first(assertion, "NameID").getTextContent(), response);
        });
    }

    @Override
    public ISamlResponse verifyLogoutRequestAndExtractUser(String logoutRequest, IKeyStore cryptoBundle, IKeyStore decryptionBundle) {
        // Takes the first NameID under the signed element; unlike the assertion path, neither
        // issuer nor time is checked.
        return call(() -> new ASamlResponse(first(verify(logoutRequest, cryptoBundle, decryptionBundle), "NameID").getTextContent(), logoutRequest));
    }

    private static String sign(IKeyStore keyStore, String template, Object... values) {
        return call(() -> {
            Document document = parse(String.format(template, values));
            Element root = document.getDocumentElement();
            // The underscore keeps the ID a valid XML name, since a UUID may start with a digit.
            root.setAttributeNS(null, "ID", "_" + UUID.randomUUID());
            // Registering ID as an ID attribute before addDocument lets the "#" reference resolve
            // to the root when signing.
            root.setIdAttributeNS(null, "ID", true);
            root.setAttributeNS(null, "IssueInstant", Instant.now().toString());
            // The algorithm URI comes from the keystore's name lowercased, so RSA-SHA256 becomes
            // the xmldsig-more rsa-sha256 URI.
            XMLSignature signature = new XMLSignature(document, "", "http://www.w3.org/2001/04/xmldsig-more#" + keyStore.getSignatureAlgorithm().toLowerCase(), Transforms.TRANSFORM_C14N_EXCL_OMIT_COMMENTS, Security.getProvider(keyStore.getSignatureProvider()));
            Node child = root.getFirstChild();
            // The Signature goes right after Issuer when Issuer is the first child, otherwise
            // before the first child, as with Status in the error response.
            root.insertBefore(signature.getElement(), "Issuer".equals(child.getLocalName()) ? child.getNextSibling() : child);
            Transforms transforms = new Transforms(document);
            // Enveloped-signature drops the Signature element from the digest input, so placing it
            // inside the signed root keeps the digest valid.
            transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
            transforms.addTransform(Transforms.TRANSFORM_C14N_EXCL_OMIT_COMMENTS);
            signature.addDocument("#" + root.getAttribute("ID"), transforms, "http://www.w3.org/2001/04/xmlenc#sha256");
            signature.addKeyInfo(certificate(keyStore));
            signature.sign(key(keyStore));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            XMLUtils.outputDOM(document, out);
            return out.toString("UTF-8");
        });
    }

    private static Element verify(String message, IKeyStore cryptoBundle, IKeyStore decryptionBundle) throws Exception {
        Document document = parse(message);
        // The NodeList is live, so each doFinal that replaces an EncryptedData with its plaintext
        // shrinks it until none remain.
        NodeList encrypted = document.getElementsByTagNameNS("*", "EncryptedData");
        while (encrypted.getLength() > 0) {
            XMLCipher cipher = XMLCipher.getInstance();
            // With no content key, the cipher unwraps it from the EncryptedKey in the data's
            // KeyInfo using the KEK, the private key of decryptionBundle.
            cipher.init(XMLCipher.DECRYPT_MODE, null);
            cipher.setKEK(key(decryptionBundle));
            cipher.doFinal(document, (Element) encrypted.item(0));
        }
        // Only the first Signature in the document is checked, and its parent is taken as the
        // element it covers.
        Node signature = document.getElementsByTagNameNS(Constants.SignatureSpecNS, "Signature").item(0);
        if (signature == null) {
            throw new SecurityException("Message is not signed");
        }
        Element signed = (Element) signature.getParentNode();
        signed.setIdAttributeNS(null, "ID", true);
        // Checked against cryptoBundle's certificate, not the one carried in the message's
        // KeyInfo.
        if (!new XMLSignature((Element) signature, "").checkSignatureValue(certificate(cryptoBundle))) {
            throw new SecurityException("Signature does not verify with " + cryptoBundle.getAlias());
        }
        return signed;
    }

    private static Document parse(String text) throws Exception {
        // Santuario must be initialised before use; parse runs first in both sign and verify.
        Init.init();
        return XMLUtils.read(new ByteArrayInputStream(text.getBytes("UTF-8")), true);
    }

    private static Node first(Element parent, String name) {
        return parent.getElementsByTagNameNS("*", name).item(0);
    }

    /**
     * key and certificate each reload the keystore file through load on every call.
     */
    private static Key key(IKeyStore keyStore) throws Exception {
        return load(keyStore).getKey(keyStore.getAlias(), keyStore.getPassword().toCharArray());
    }

    private static X509Certificate certificate(IKeyStore keyStore) throws Exception {
        return (X509Certificate) load(keyStore).getCertificate(keyStore.getAlias());
    }

    private static KeyStore load(IKeyStore keyStore) throws Exception {
        return KeyStore.Builder.newInstance(keyStore.getType(), null, new File(keyStore.getLocation()), new KeyStore.PasswordProtection(keyStore.getPassword().toCharArray())).getKeyStore();
    }

    private static <T> T call(Callable<T> job) {
        try {
            return job.call();
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            throw new SecurityException("SAML failure: " + e, e);
        }
    }
}
