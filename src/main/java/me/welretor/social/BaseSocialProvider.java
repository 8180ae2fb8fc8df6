/*
 * Shared base for the social providers, holding the server calls that attach or remove a partner
 * OAuth token for the signed-in user. Both methods build an ApiCaller whose callApi changes the
 * token on the server and then fetches the user again by id. Its onCallback stores that user on
 * the application and passes it to the caller's UpdateUserCallback. The user id is taken from
 * StateManager when the ApiCaller is built, before the call runs.
 */
package me.welretor.social;

import android.content.Context;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.action.ApiCaller;
import me.welretor.api.ServerApi;
import me.welretor.api.model.v2.OAuthPartner;
import me.welretor.api.model.v2.User;
import me.welretor.api.model.v2.requests.OAuthTokenRequest;
import me.welretor.api.services.ResponseException;

public abstract class BaseSocialProvider {

	public void updateToken(final Context context, final OAuthPartner oauthPartner,
			final OAuthTokenRequest token,
			final UpdateUserCallback callback) {
		// Read once here; its id is used later inside callApi to reload the user after the token
		// change.
		final User user = StateManager.getUser(context);
		final ApiCaller<User> caller = new ApiCaller<User>(context,
				context.getString(R.string.login_with_partner),
				R.string.login_logging_in, R.string.login_successful) {
			@Override
			protected User callApi(Object... params) throws ResponseException {
				// The token update finishes before the reload, so the returned user reflects the
				// new link.
				ServerApi.updateUserOAuthToken(oauthPartner, token);

				return ServerApi.getUserById(user.getId());
			}

			@Override
			protected void onCallback(User result, Object... params) {
				// Do base class stuff
				super.onCallback(result, params);

				((WelreTorApplication) (context.getApplicationContext()))
						.updateUser(result);
				// The application's copy of the user is replaced first, so the callback sees the
				// same user the app now holds.
				callback.userUpdated(result);
			}
		};

		caller.doCall();
	}

	/**
	 * Static, unlike updateToken, so it needs no provider instance; its progress texts are passed
	 * as strings rather than resource ids.
	 */
	public static void deleteToken(
			final Context context,
			final OAuthPartner oauthPartner,
			final UpdateUserCallback callback) {
		final ApiCaller<User> caller = new ApiCaller<User>(context,
				context.getString(R.string.disconnect),
				context.getString(R.string.disconnecting_),
				context.getString(R.string.disconnected_)) {

			// A field initializer of the anonymous ApiCaller, so the user is read when the caller
			// is created, not when callApi runs.
			final User user = StateManager.getUser(context);

			@Override
			protected User callApi(Object... params) throws ResponseException {
				ServerApi.deleteUserOAuthToken(oauthPartner);
				return ServerApi.getUserById(user.getId());
			}

			@Override
			protected void onCallback(User result, Object... params) {
				// Do base class stuff
				super.onCallback(result, params);

				((WelreTorApplication) (context.getApplicationContext()))
						.updateUser(result);
				callback.userUpdated(result);

			}
		};

		caller.doCall();
	}

}
