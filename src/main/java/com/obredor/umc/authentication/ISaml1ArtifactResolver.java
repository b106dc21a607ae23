/*
 * Resolves a SAML 1 artifact, given the sender's identifier, to a string.
 */
package com.obredor.umc.authentication;

public interface ISaml1ArtifactResolver {

    String resolveArtifact(String artifact, String senderId);
}
