package com.obredor.umc.authentication.spi;

/**
 * This interface provides the way of a client to get an "SSO" token.
 */
public interface ISsoTokenProvider {

	/**
	 * This method gets an SSO token for a user.
	 * 
	 * @param userName
	 *            The name of the user for whom a token is requested
	 * @param password
	 *            The password of the user for whom a token is requested
	 * @return The SSO token as a byte array.
	 */
	byte[] acquireSsoToken(String userName, String password);

	/**
	 * This method gets called to ask if the system supports this extension.
	 * 
	 * @return true if the system can be used, false if not.
	 */
	boolean isSupported();
}
