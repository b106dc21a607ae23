/*
 * Returned by the SAML 2 verify methods: user name plus response.
 */
package com.obredor.umc.authentication.saml;

public interface ISamlResponse {

    String getUserName();

    String getResponse();
}
