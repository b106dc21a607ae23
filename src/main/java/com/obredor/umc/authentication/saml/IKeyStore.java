package com.obredor.umc.authentication.saml;

/**
 * Interface representing a keystore location.
 */
public interface IKeyStore {

    /**
     * Return the keystore location.
     * 
     * @return The keystore location.
     */
    String getLocation();

    /**
     * Return the keystore type.
     * 
     * @return The keystore type.
     */
    String getType();

    /**
     * Return the certificate alias to use.
     * 
     * @return The certificate alias.
     */
    String getAlias();

    /**
     * Return the keystore/key password.
     * 
     * @return THe keystore password.
     */
    String getPassword();

    /**
     * The name of the signature provider to use.
     * 
     * @return The signature provider name.
     */
    String getSignatureProvider();

    /**
     * The identifier of the signature algorithm to use e.g. RSA-SHA256.
     * 
     * @return The signature algorithm identifier.
     */
    String getSignatureAlgorithm();
}
