/*
 * Checks that an idp-signed assertion yields its user only with the right certificate, issuer,
 * lifetime and status, survives encryption to the sp key, and that logout, login and metadata
 * builders carry their values.
 */
package com.obredor.umc.authentication.saml;

import static org.apache.xml.security.encryption.XMLCipher.*;
import static org.junit.Assert.*;

import java.io.*;
import java.security.KeyStore;
import java.util.List;
import javax.crypto.spec.SecretKeySpec;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.utils.XMLUtils;
import org.junit.Test;

public class ASaml2AssertionHelperTest {

    private static final IKeyStore IDP = new AKeyStore("src/test/resources/idp.p12", "PKCS12", "idp", "secret", null, "RSA-SHA256");

    private static final IKeyStore SP = new AKeyStore("src/test/resources/sp.p12", "PKCS12", "sp", "secret", null, "RSA-SHA256");

    private final ASaml2AssertionHelper helper = new ASaml2AssertionHelper();

    private final String assertion = helper.createAssertion("idp", "alice", List.of("admin"), 60, 5, IDP);

    private String user(String response, String identityProviderId, int assertionTtlSeconds, IKeyStore cryptoBundle) {
        // Verification uses skew 0 and always offers SP for decryption, needed only for encrypted
        // input.
        return helper.verifyAssertionAndExtractUser(response, identityProviderId, assertionTtlSeconds, 0, cryptoBundle, SP).getUserName();
    }

    @Test
    public void assertionVerifiesToItsUserOnly() {
        assertEquals("alice", user(assertion, "idp", 60, IDP));
        // Signed by IDP, so SP's certificate fails the signature check.
        assertThrows(SecurityException.class, () -> user(assertion, "idp", 60, SP));
        assertThrows(SecurityException.class, () -> user(assertion, "sp", 60, IDP));
        // With ttl -1 and skew 0 the window closes one second before issue.
        assertThrows(SecurityException.class, () -> user(assertion, "idp", -1, IDP));
        // No assertion is present, so the thrown message ends with the status text.
        assertTrue(assertThrows(SecurityException.class, () -> user(helper.createErrrorResponse("Denied", IDP), "idp", 60, IDP)).getMessage().endsWith("Denied"));
    }

    @Test
    public void encryptedAssertionVerifiesWithDecryptionBundle() throws Exception {
        var document = XMLUtils.read(new ByteArrayInputStream(assertion.getBytes()), true);
        // The AES-128 content key is wrapped with RSA-OAEP under SP's certificate key and attached
        // as EncryptedKey.
        var key = new SecretKeySpec(new byte[16], "AES");
        var keyCipher = getInstance(RSA_OAEP);
        keyCipher.init(WRAP_MODE, KeyStore.getInstance(new File(SP.getLocation()), "secret".toCharArray()).getCertificate("sp").getPublicKey());
        var cipher = getInstance(AES_128);
        cipher.init(ENCRYPT_MODE, key);
        cipher.getEncryptedData().setKeyInfo(new KeyInfo(document));
        cipher.getEncryptedData().getKeyInfo().add(keyCipher.encryptKey(document, key));
        var out = new ByteArrayOutputStream();
        // The whole signed assertion becomes EncryptedData; verify must decrypt it with SP's
        // private key before checking the signature.
        XMLUtils.outputDOM(cipher.doFinal(document, document.getDocumentElement()), out);
        assertEquals("alice", user(out.toString(), "idp", 60, IDP));
    }

    @Test
    public void logoutLoginAndMetadataCarryTheirValues() {
        // A null decryption bundle works because nothing is encrypted, so no key is loaded.
        assertEquals("bob", helper.verifyLogoutRequestAndExtractUser(helper.createLogoutRequest("sp", "d", "bob", SP), SP, null).getUserName());
        assertTrue(helper.createAuthenticationRequest("sp", "d", "r", SP).contains("AssertionConsumerServiceURL=\"r\" Destination=\"d\""));
        assertTrue(helper.createServiceProviderMetaData("sp", List.of("r"), "l", SP, true, false).contains("AuthnRequestsSigned=\"true\" WantAssertionsSigned=\"false\""));
    }
}
