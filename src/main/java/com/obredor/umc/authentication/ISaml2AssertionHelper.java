/*
 * Declares the SAML 2 operations the authentication code relies on. The create methods build
 * requests, assertions, metadata and error responses and return them as strings. The verify
 * methods take a received message and return an ISamlResponse carrying the user name and the
 * response. Every method takes an IKeyStore, which supplies keystore location, alias, password and
 * signature settings.
 */
package com.obredor.umc.authentication;

import com.obredor.umc.authentication.saml.IKeyStore;
import com.obredor.umc.authentication.saml.ISamlResponse;

import java.util.Collection;

public interface ISaml2AssertionHelper {

    String createAuthenticationRequest(String issuer, String destination, String responseUrl, IKeyStore keyStore);

    String createLogoutRequest(String issuer, String destination, String name, IKeyStore keyStore);

    /**
     * The assertion lifetime and the allowed clock skew are both given in seconds.
     */
    String createAssertion(String issuer, String userName, Collection<String> roles, int assertionTtlSeconds, int skewSeconds, IKeyStore keyStore);

    String createServiceProviderMetaData(String entityId, Collection<String> assertionConsumerServiceURL,
            String singleLogoutServiceUrl, IKeyStore keyStore, boolean wantAuthnRequestsSigned, boolean wantAssertionsSigned);

    String createErrrorResponse(String message, IKeyStore keyStore);

    /**
     * Takes separate IKeyStore bundles for checking and for decrypting, plus the same lifetime and
     * skew limits in seconds that createAssertion uses.
     */
    ISamlResponse verifyAssertionAndExtractUser(String response, String identityProviderId, int assertionTtlSeconds, int skewSeconds, IKeyStore cryptoBundle, IKeyStore decryptionBundle);

    ISamlResponse verifyLogoutRequestAndExtractUser(String logoutRequest, IKeyStore cryptoBundle, IKeyStore decryptionBundle);
}
