/*
 * Holds the six settings that IKeyStore exposes in final fields set once by the constructor, so
 * each getter returns exactly the value it was given. Instances can be passed wherever
 * ISaml2AssertionHelper expects an IKeyStore.
 */
package com.obredor.umc.authentication.saml;

/**
 * Immutable class representing a keystore location.
 */
public final class AKeyStore implements IKeyStore {

    private final String location;

    private final String type;

    private final String alias;

    /**
     * The same value serves as both the keystore password and the key password, as IKeyStore
     * describes.
     */
    private final String password;

    private final String signatureProvider;

    private final String signatureAlgorithm;

    /**
     * Stores every argument as given, with no checks, so a null argument is returned unchanged by
     * its getter.
     */
    public AKeyStore(String location, String type, String alias, String password, String signatureProvider, String signatureAlgorithm) {
        this.location = location;
        this.type = type;
        this.alias = alias;
        this.password = password;
        this.signatureProvider = signatureProvider;
        this.signatureAlgorithm = signatureAlgorithm;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLocation() {
        return location;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getType() {
        return type;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAlias() {
        return alias;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPassword() {
        return password;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSignatureProvider() {
        return signatureProvider;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSignatureAlgorithm() {
        return signatureAlgorithm;
    }
}
