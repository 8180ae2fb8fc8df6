package me.welretor.api;

/**
 * Which token signs an OAuth request (see RequestExecutor.signRequest).
 */
public enum SigningMethod {
	/**
	 * token = the event user (userId, passwordToken set with setCredentials); the url gets authbypasstoken=true.
	 */
	USER_PASSWORD_TOKEN,
	/**
	 * token = the global (account) user kept by StateManager.getGlobalUser.
	 */
	GLOBAL_USER_PASSWORD_TOKEN;
}
