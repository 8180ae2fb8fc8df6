package me.welretor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

import me.welretor.analytics.DDTracker;
import me.welretor.api.RequestExecutor;
import me.welretor.api.impl.AuthenticationMethod;
import me.welretor.api.impl.ServiceProvider;
import me.welretor.api.impl.base.ServiceInfo;
import me.welretor.api.impl.json.JsonServiceProvider;
import me.welretor.api.model.v2.User;
import me.welretor.cache.UserContextCache;
import me.welretor.image.ImageFetcher;
import me.welretor.image.Utils;
import me.welretor.provider.DDProvider;
import me.welretor.util.LocalLocationListener;
import me.welretor.util.LocationManagerWrapper;
import me.welretor.util.offline.LeadTaskQueueHelper;
import me.welretor.util.offline.NetworkConnectivityManager;

/**
 * The application: holds the API client of the current event and credentials, the shared image fetchers,
 * the location, the offline lead queue and the app-wide configuration read from string resources.
 */
public class WelreTorApplication extends Application {

	/** The app's resources, for classes that read them while loading (database tables, provider). */
	public static Resources resources;

	private static final int THUMBNAIL_IMAGE_SIZE = 140;

	private static WelreTorApplication sInstance;

	private static ImageFetcher sThumbnailImageFetcher;
	private static ImageFetcher sFullImageFetcher;

	private static boolean sInBackground = false;

	private volatile ServiceProvider mServiceProvider;
	private boolean mEventChanged;

	private LocationManagerWrapper mLocationManagerWrapper;
	private NetworkConnectivityManager mConnectivityManager;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, because classes loaded later read these resources statically.
		resources = getResources();
		// getInstance() returns null until this line has run.
		sInstance = this;

		// Registered before any activity starts, so the started and stopped counts include the
		// first activity.
		registerActivityLifecycleCallbacks(new ActivityLifeCycleHandler());

		initialize();

		// the network state the screens check (ItemInfoFragment, CheckinCommentsFragment) is known once it
		// listens: Android then hands over the sticky CONNECTIVITY_ACTION
		getConnectivityManager().startListening(this);
	}

	public static WelreTorApplication getInstance() {
		return sInstance;
	}

	/* API client */

	/**
	 * (Re)builds the API client for the current event: a {@link JsonServiceProvider} with a
	 * {@link RequestExecutor} (app key = current event id) and the {@link ServiceInfo} from the settings,
	 * OAuth signing with the bundle credentials, and the stored user's credentials if there is a user.
	 * When the event has just changed it also reloads the user's cached actions (likes, favorites, ...).
	 */
	public void initialize() {
		// The id is null while no event is stored, and the client is then built with a null
		// application key.
		String eventId = EventConfigManager.getInstance(this).getEventConfig().getId();

		ServiceInfo serviceInfo = new ServiceInfo();
		serviceInfo.setApiUrl(getString(R.string.api_url));
		serviceInfo.setApiV2Url(getString(R.string.api_v2_url));
		serviceInfo.setApiNameSpace(getString(R.string.api_namespace));
		serviceInfo.setApplicationKey(eventId);

		RequestExecutor requestExecutor = new RequestExecutor(eventId, getString(R.string.secret_key));

		ServiceProvider serviceProvider = new JsonServiceProvider(requestExecutor, serviceInfo);
		serviceProvider.setAuthenticationMethod(AuthenticationMethod.OAUTH);
		serviceProvider.setBundleCredentials(StateManager.getBundleId(this), getString(R.string.bundle_key));
		serviceProvider.setSignWithBundle(StateManager.isBundledApp(this));
		// Without both a stored user and a token, no user credentials are set on the new client.
		if (StateManager.isLoggedIn(this)) {
			serviceProvider.setCredentials(StateManager.getUserId(this), StateManager.getPasswordToken(this));
		}
		// Assigned only after full configuration. The field is volatile, so other threads see
		// either the old client or the finished new one.
		mServiceProvider = serviceProvider;

		// initialize() does not reset mEventChanged. Every rebuild refreshes the cache until
		// setEventChnaged(false) is called.
		if (mEventChanged) {
			UserContextCache.getInstance().refreshCache();
		}
	}

	/** The API client every service call goes through; replaced by {@link #initialize()}. */
	public ServiceProvider getServiceProvider() {
		return mServiceProvider;
	}

	public void setEventChnaged(boolean eventChanged) {
		mEventChanged = eventChanged;
	}

	/* Session */

	/** Stores the user of the chosen event and signs the API calls with its credentials. */
	public void setLoggedIn(Context context, User user, String passwordToken) {
		StateManager.updateUser(context, user, passwordToken);
		// Updates the current client in place instead of rebuilding it.
		mServiceProvider.setCredentials(user.getId(), passwordToken);
	}

	/**
	 * Signs out: forgets the credentials, the account, the event user and the current event, and deletes the
	 * user's data (actions, notifications) from the local database.
	 *
	 * @param sessionExpired true when the server no longer accepts the session; the username is then kept
	 *            for signing in again.
	 */
	public void setLoggedOut(boolean sessionExpired) {
		// sessionExpired is passed as keepAccount. An expired session keeps the account file,
		// including the username and survey flags, while a deliberate sign-out clears it.
		StateManager.clearSharedPref(this, sessionExpired);
		// The global user is removed in both cases, so even an expired session leaves no signed-in
		// account.
		StateManager.clearGlobalUser(this);
		// Deletes the user's rows from the local database through the content provider.
		getContentResolver().delete(DDProvider.EventUpdater.buildDeleteUserSettingsUri(), null, null);
		// an API client with no event and no credentials
		initialize();
	}

	/** Stores an updated version of the event user. */
	public void updateUser(User user) {
		// Keeps the stored token, because StateManager.updateUser writes the user and the token
		// together.
		StateManager.updateUser(this, user, StateManager.getPasswordToken(this));
	}

	/** Whether the user's check-ins go to Facebook by default: the user has connected Facebook. */
	public boolean isToPushToFacebook() {
		User user = StateManager.getUser(this);
		return user != null && user.isOAuthConnectedToFacebook();
	}

	/** Whether the user's check-ins go to Twitter by default: the user has connected Twitter. */
	public boolean isToPushToTwitter() {
		User user = StateManager.getUser(this);
		return user != null && user.isOAuthConnectedToTwitter();
	}

	/** Whether the user's check-ins go to LinkedIn by default: the user has connected LinkedIn. */
	public boolean isPushToLinkedIn() {
		User user = StateManager.getUser(this);
		return user != null && user.isOAuthConnectedToLinkedIn();
	}

	/* Foreground / background: analytics sessions */

	public static void onAppReturnedToForeground() {
		// The flag makes repeated calls harmless. It starts false, so a session starts only on a
		// return after onAppInBackground has run.
		if (sInBackground) {
			sInBackground = false;
			// Sessions are tracked only for a logged-in user, but the flag changes either way.
			if (StateManager.isLoggedIn(sInstance)) {
				DDTracker.getInstance().trackStartSession();
			}
		}
	}

	public static void onAppInBackground() {
		if (!sInBackground) {
			sInBackground = true;
			// An end is tracked only once per stay in the background.
			if (StateManager.isLoggedIn(sInstance)) {
				DDTracker.getInstance().trackEndSession();
			}
		}
	}

	/* Network, offline leads */

	/** Whether a network connection is up. */
	public boolean checkNetworkService() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when no network is active.
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	public LeadTaskQueueHelper provideLeadTaskQueue() {
		// Each call creates a new helper.
		return LeadTaskQueueHelper.create(this, Utils.createV2GsonParser());
	}

	/**
	 * Created lazily. Synchronized so that concurrent callers get the same manager.
	 */
	public synchronized NetworkConnectivityManager getConnectivityManager() {
		if (mConnectivityManager == null) {
			mConnectivityManager = new NetworkConnectivityManager();
		}
		return mConnectivityManager;
	}

	/* Location */

	/** Starts following the location; {@code listener} (may be null) is told about better locations. */
	public synchronized void activateLocator(Activity activity, LocalLocationListener listener) {
		// A single wrapper is created once and reused. Later calls only activate it again with the
		// new listener.
		if (mLocationManagerWrapper == null) {
			mLocationManagerWrapper = new LocationManagerWrapper(
					(LocationManager) getSystemService(Context.LOCATION_SERVICE));
		}
		mLocationManagerWrapper.activate(listener);
	}

	public synchronized void deactivateLocator() {
		if (mLocationManagerWrapper != null) {
			mLocationManagerWrapper.deactivate();
		}
	}

	/** The best location known; null when the locator was never activated. */
	public synchronized Location getLastKnownLocation() {
		return mLocationManagerWrapper == null ? null : mLocationManagerWrapper.getLastKnownLocation();
	}

	/* Shared image fetchers */

	/** The fetcher for small images (icons, badges). */
	public static synchronized ImageFetcher getThumNailImageFetcher(Context context) {
		if (sThumbnailImageFetcher == null) {
			// The application context is kept, because the fetcher is static and outlives any
			// activity.
			sThumbnailImageFetcher = new ImageFetcher(context.getApplicationContext(), THUMBNAIL_IMAGE_SIZE);
		}
		return sThumbnailImageFetcher;
	}

	/** The fetcher for images shown up to full screen. */
	public static synchronized ImageFetcher getFullImageFetcher(Context context) {
		if (sFullImageFetcher == null) {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			// The longest screen side, fixed at the first call. For example, 1080x1920 gives 1920,
			// so images fit in either orientation.
			int longest = Math.max(metrics.widthPixels, metrics.heightPixels);
			sFullImageFetcher = new ImageFetcher(context.getApplicationContext(), longest);
		}
		return sFullImageFetcher;
	}

	/* Web pages */

	/** Base URL of the event web views (venue map, photo feed). */
	public String getWebviewUrl() {
		return getString(R.string.webview_url);
	}

	/** URL of the page shown for a micro-app link the app can't open. */
	public String getErrorUrl() {
		return getString(R.string.error_url);
	}

	/* Social networks */

	public String getTwitterConsumerKey() {
		return getString(R.string.twitter_consumer_key);
	}

	public String getTwitterConsumerSecret() {
		return getString(R.string.twitter_consumer_secret);
	}

	public String getTwitterRequestUrl() {
		return getString(R.string.twitter_request_url);
	}

	public String getTwitterAccessUrl() {
		return getString(R.string.twitter_access_url);
	}

	public String getTwitterAuthorizeUrl() {
		return getString(R.string.twitter_authorize_url);
	}

	/** Empty for the PIN flow. */
	public String getTwitterCallbackUrl() {
		return getString(R.string.twitter_callback_url);
	}

	/** A format with two %s: the app id and the callback URL. */
	public String getFacebookAuthorizeUrl() {
		return getString(R.string.facebook_authorize_url);
	}

	public String getFacebookAppId() {
		return getString(R.string.facebook_app_id);
	}

	public String getFacebookCallbackUrl() {
		return getString(R.string.facebook_callback_url);
	}

	public String getFacebookConsumerKey() {
		return getString(R.string.facebook_consumer_key);
	}

	public String getFacebookConsumerSecret() {
		return getString(R.string.facebook_consumer_secret);
	}

	public String getLinkedInAppId() {
		return getString(R.string.linkedin_app_id);
	}

	public String getLinkedInSecret() {
		return getString(R.string.linkedin_secret);
	}

	public String getLinkedInRequestTokenUrl() {
		return getString(R.string.linkedin_request_token_url);
	}

	public String getLinkedInAccessTokenUrl() {
		return getString(R.string.linkedin_access_token_url);
	}

	public String getLinkedInAuthorizeUrl() {
		return getString(R.string.linkedin_authorize_url);
	}

	public String getLinkedInCallbackUrl() {
		return getString(R.string.linkedin_callback_url);
	}
}
