/*
 * Outcome of a sign-on attempt: authentication flag, tenant and user.
 */
package com.obredor.umc.authentication.spi;

public interface ISsoResult {

    boolean isAuthenticated();

    String getTenant();

    String getUserName();
}
