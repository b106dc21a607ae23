package com.obredor.umc.authentication.saml;

/**
 * Immutable class holding the user and the text of a verified SAML message.
 */
public final class ASamlResponse implements ISamlResponse {

    private final String userName;

    private final String response;

    public ASamlResponse(String userName, String response) {
        this.userName = userName;
        this.response = response;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public String getResponse() {
        return response;
    }
}
