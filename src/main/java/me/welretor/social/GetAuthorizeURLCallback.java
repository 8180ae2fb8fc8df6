/*
 * Listener through which code that obtains an authorization URL hands it over, via
 * onRequestURLReceived.
 */
package me.welretor.social;

public interface GetAuthorizeURLCallback {

	public void onRequestURLReceived(String url);

}
