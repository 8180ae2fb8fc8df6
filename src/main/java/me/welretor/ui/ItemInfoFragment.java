/*
 * Shows one item's details. The item id comes from the argument URI, and a cursor loader reads the
 * item's row. If no row comes back, a single background sync is started through a service, and its
 * progress returns through a shared status-updater fragment. Each new row is handed to a
 * main-thread handler, which fills the header, the HTML description in a WebView and an actions
 * panel. Which actions appear depends on the item type, cloud config flags, guest mode and cached
 * favorite or showup state. Action clicks call the server through ApiCaller and, on success,
 * update the user context cache and rebuild the panel; schedule and favorite changes also write
 * the item back to the content provider.
 */
package me.welretor.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.action.ApiCaller;
import me.welretor.alarm.AgendaAlarmService;
import me.welretor.analytics.DDTracker;
import me.welretor.api.ServerApi;
import me.welretor.api.model.Admin;
import me.welretor.api.model.v2.Item;
import me.welretor.api.model.v2.Lead;
import me.welretor.api.model.v2.ListType;
import me.welretor.api.model.v2.Showup;
import me.welretor.api.services.ResponseException;
import me.welretor.cache.UserContextCache;
import me.welretor.cache.service.DDService;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.db.tables.ItemTable;
import me.welretor.image.ImageFetcher;
import me.welretor.image.ImageLoader;
import me.welretor.image.Utils;
import me.welretor.ui.dialog.SendMessageDialog;
import me.welretor.ui.itemlists.AddToFavoritesHelper;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.phone.VenueMapFragmentActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DateUtils;
import me.welretor.util.offline.NetworkConnectivityManager;
import me.welretor.views.SubtitleTextConfig;
import me.welretor.views.SubtitleWithTextViews;

import org.apache.commons.lang.StringUtils;

/**
 * Loader callbacks feed item rows into mItem. The rest of the class reads that field, plus flags
 * set once in onCreate, to build and rebuild the views.
 */
@SuppressWarnings("deprecation")
public class ItemInfoFragment extends BaseFragment implements  LoaderManager.LoaderCallbacks<Cursor>,UtilCursor.IItemsQuery {

	/**
	 * Argument key holding the item URI string; the last path segment of that URI becomes mItemId.
	 */
	public static final String INTENT_ARG = "ARGS";	
	/**
	 * Argument key for the serializable ListType. It selects the check-in behaviour in
	 * updateActionView and the analytics label in onResume.
	 */
	public static final String INTENT_ITEM_TYPE = "ITEM_TYPE";	
	public static final String INTENT_ITEM_ID = "ITEM_ID";
	/**
	 * Loader id. onCreateLoader and onLoadFinished act only on this id and ignore all others.
	 */
	private final static int ITEM_DETAILS_LOADER = 100;
	/**
	 * Created anew on every init call. onPause asks it to hide its custom view when isVideo is
	 * true.
	 */
	private InredisChromeClient chromeClient;
	private View root;
	private ImageView imgBusiness;
	private TextView mItemNameTextView,mItemSubtitleTextView;
	private LinearLayout mItemViewTextViewHolder;
	private WebView mInfoWebView;
	/**
	 * Dismissed, when non-null, on a sync error and whenever a new item is shown.
	 */
	private ProgressDialog mDialog;
	private FragmentActivity mActivity;
	private String mItemId;
	/**
	 * Optional second parameter of the sync call, added only when the arguments carry it.
	 */
	private String mActivityId;
	/**
	 * Time zone used to format the timed-item subtitle; stays null when no event config is found.
	 */
	private String mTimeZone;
	/**
	 * Last loaded item. New rows are compared with it so an unchanged row does not rebuild the
	 * views, and the rating and survey click handlers read it at click time.
	 */
	private Item mItem;
	private String mWebViewHtml;
	private boolean mGuestModeEnabled;
	private ListType mItemType;
	private SyncStatusUpdaterFragment mUpdaterFragment;
	/**
	 * Message code the handler checks before rebuilding the views from mItem.
	 */
	private int MSG_INITIALIZE_VIEW = 102;
	boolean isVideo = false;
	/**
	 * Read from "ARGS2". When true, neither the options menu nor the actions panel is created.
	 */
	private boolean isMicroapp;
	/**
	 * True by default. Only bundled apps recompute it in onCreate.
	 */
	private boolean addToFavsVisible = true;
	/**
	 * Set when a sync fails with code 1000 and cleared when the next sync starts; onSuccess reads
	 * it to choose whether the network error frame is shown.
	 */
	private boolean isNetworkSyncError = false;
	/**
	 * Guards onLoadFinished so an empty cursor triggers the data sync at most once per fragment
	 * instance.
	 */
	private boolean mIsApiSynced = false;
	private boolean isBundledApp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With no event config, mTimeZone stays null and period formatting receives null.
		Admin admin = CloudConfigFileManager.getEventConfig(getActivity());
		if (admin != null) {
			mTimeZone = admin.getTimeZone();
		}
		Uri loaderUri = Uri.parse(getArguments().getString(INTENT_ARG));
		if(loaderUri == null) {
			loaderUri = Uri.parse(getArguments().getString("ARGS"));
		}

		mActivity = getActivity();
		mActivityId = getArguments().getString("activity_id");
		mItemType = (ListType) getArguments().getSerializable(INTENT_ITEM_TYPE);
		mGuestModeEnabled = StateManager.isGuestMode(mActivity);
		isMicroapp = getArguments().getBoolean("ARGS2", false);
		setHasOptionsMenu(true);

		// For a URI ending in /items/42, mItemId becomes "42".
		mItemId = loaderUri.getLastPathSegment();

		// The receiver of this updater is passed to the service in triggerDataSync. Its callbacks
		// drive the network error frame and the not-found dialog.
		mUpdaterFragment = SyncStatusUpdaterFragment.getInstance(CheckinCommentsFragment.class.getSimpleName(), getFragmentManager());
		mUpdaterFragment.setCallback(new SyncStatusUpdaterFragment.OnFinishedCallback() {
			@Override
			public void onRunning() {
				// Clears any earlier failure at the start of each run, so a past network error
				// does not keep the frame visible.
				isNetworkSyncError = false;
				if (getActivity() != null && getActivity() instanceof BaseNavigationDrawerFragmentActivity) {
					((BaseNavigationDrawerFragmentActivity) getActivity()).hideNetworkErrorFrame();
				}
			}

			@Override
			public void onSuccess(Bundle resultData) {
				// Success hides the frame unless this run already flagged a network failure, in
				// which case the frame is shown.
				if (getActivity() != null && getActivity() instanceof BaseNavigationDrawerFragmentActivity) {
					if (isNetworkSyncError)
						((BaseNavigationDrawerFragmentActivity) getActivity()).showNetworkErrorFrame();
					else
						((BaseNavigationDrawerFragmentActivity) getActivity()).hideNetworkErrorFrame();
				}
			}

			@Override
			public void onError(Bundle resultData) {
				if(mDialog!=null)
					mDialog.dismiss();
				int mErrorCode = resultData.getInt("ERROR_CODE");
				// error code 1000 marks a network failure during the sync
				if(mErrorCode == 1000)
					isNetworkSyncError = true;
				else {
					// Other error codes show the not-found dialog only while the device is
					// connected. Without that check, an offline failure would send the user back
					// to the main screen through the dialog's OK button.
					NetworkConnectivityManager connectivityManager = WelreTorApplication.getInstance().getConnectivityManager();
					if(connectivityManager.getNetworkState() == NetworkConnectivityManager.State.CONNECTED)
						displayNoItemFoundDialog();
				}

			}
		});

		// restartLoader discards any loader already registered under this id, so a fresh query
		// always runs for the current mItemId.
		getLoaderManager().restartLoader(ITEM_DETAILS_LOADER, null, this);
		isBundledApp = StateManager.isBundledApp(getActivity());
		if (isBundledApp) {
			// In a bundled app, the favorites entry is shown only when the favorites setting is on
			// and the bookmarks microapp is present.
			addToFavsVisible = CloudConfigFileManager.isSettingEnabled(mActivity, CloudConfigSetting.FAVORITES_ENABLED) && Utils.isBookmarksMicroappsPresent(mActivity);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if(!isMicroapp)
			inflater.inflate(R.menu.action_update_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnVal;

		switch (item.getItemId()) {
		// If the item has not loaded yet, mItem is null and launchUpdateActivity shows a generic
		// error toast instead.
		case R.id.checkin_menu_item:
			launchUpdateActivity(mItem);
			returnVal = true;
			break;
		default:
			returnVal = super.onOptionsItemSelected(item);
		}

		return returnVal;
	}

	/**
	 * Asks DDService to run "getItemById" with an ordered parameter list. Progress and results
	 * come back through the receiver of the given updater fragment.
	 */
	private void triggerDataSync(SyncStatusUpdaterFragment syncStatusUpdaterFragment) {
		Intent dataServiceIntent = new Intent(Intent.ACTION_SYNC, null, getActivity(), DDService.class);
		dataServiceIntent.putExtra("method_name", "getItemById");
		dataServiceIntent.putExtra("me.dd.cache.service", syncStatusUpdaterFragment.getReceiver());
		ArrayList<Object> paramList = new ArrayList<Object>();
		// The item id always comes first. The activity id is appended only when it is non-null, so
		// the list holds one or two entries.
		paramList.add(mItemId);

		if(mActivityId != null)
			paramList.add(mActivityId);

		dataServiceIntent.putExtra("method_param", paramList);
		getActivity().startService(dataServiceIntent);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.item_information, container, false);
		imgBusiness = (ImageView) root.findViewById(R.id.item_details_imageView);
		mItemNameTextView = (TextView) root.findViewById(R.id.name_item_details_textView);
		mItemViewTextViewHolder = (LinearLayout) root.findViewById(R.id.item_textViewsHolder_linearLayout);
		mItemSubtitleTextView = (TextView) root.findViewById(R.id.sub_title_item_details_textView);

		// The theme's primary color tints both the separator and the section header text.
		int primaryColor = UIUtils.getPrimaryColor(mActivity);
		root.findViewById(R.id.info_seperator).setBackgroundDrawable(new ColorDrawable(primaryColor));

		TextView infoTextView = (TextView) root.findViewById(R.id.list_section_separator_text);
		infoTextView.setTextColor(primaryColor);

		mInfoWebView = (WebView) root.findViewById(R.id.item_details_webText);
		mInfoWebView.getSettings().setJavaScriptEnabled(true);
		return root;
	}

	/**
	 * Called only from the handler, on the main thread, after a changed item has loaded.
	 */
	protected void initializeWithBusiness(Item item) {
		// Because the holder is cleared first, updateActionView finds no existing panel and
		// appends a fresh one.
		mItemViewTextViewHolder.removeAllViews();
		setFlockActionBarTitle(item.getName());
		// The name is rendered as HTML here, so markup and entities in it display formatted; the
		// action bar title receives the raw name.
		mItemNameTextView.setText(Html.fromHtml(item.getName()));
		String imgURL =item.getImageUrl();
		// An empty or null URL hides the image view instead of loading anything.
		if(StringUtils.isEmpty(imgURL))
			imgBusiness.setVisibility(View.GONE);
		else {
			ImageFetcher mImageFetcher = WelreTorApplication.getFullImageFetcher(getActivity());
			ImageLoader.loadImage(mActivity, imgBusiness, mImageFetcher, imgURL, R.dimen.item_detail_image_size, ImageLoader.PicassioScaleOptions.CENTER_INSIDE);
		}

		updateActionView(item);
		init(mInfoWebView, item);
	}


	protected void launchUpdateActivity(Item item) {
		// Does nothing when the fragment has no activity reference. A null item gives a toast
		// instead of a crash.
		if (mActivity != null) {
			if (item != null) {
				Intent postActivityIntent = UpdateFragmentActivity.createIntent(mActivity, item);
				startActivity(postActivityIntent);
			} else {
				Toast.makeText(mActivity, R.string.generic_error_message, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Passes the item id under "ARGS" and sets NO_HISTORY. The host activity must be a
	 * BaseNavigationDrawerFragmentActivity, or the cast below throws.
	 */
	private void performViewOnMapsOperation(String itemId) {
		Intent venueMaps = new Intent(getActivity(), VenueMapFragmentActivity.class);
		venueMaps.putExtra("ARGS", itemId);
		venueMaps.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

		((BaseNavigationDrawerFragmentActivity) getActivity()).openActivityOrFragment(venueMaps);
	}

	/**
	 * Toggles on the cached favorite state: a cached id means remove, anything else means add. The
	 * favorites entry and the schedule entry both use this toggle.
	 */
	protected void performScheduleAction(Item item) {
		if(UserContextCache.getInstance().isFavorite(item.getId())) 
			removeFromMySchedule(item);
		else 
			addToMySchedule(item);
	}

	/**
	 * Only the progress text depends on whether the item has timings; both cases call
	 * createFavorite on the server.
	 */
	protected void addToMySchedule(final Item item) {
		int scheduleMessage = R.string.details_adding_to_fav;
		if(item.hasItemTimings()) {
			scheduleMessage = R.string.details_adding_to_schedule;
		}

		ApiCaller<Item> apiCaller = new ApiCaller<Item>(
				getActivity(), 
				getActivity().getString(R.string.create_favorite),
				scheduleMessage) {
			@Override
			protected Item callApi(Object... params) throws ResponseException {
				String userId=StateManager.getUserId(getActivity());
				String itemId=item.getId();
				return ServerApi.createFavorite(userId, itemId, null);
			}

			@Override
			protected void onCallback(Item response, Object... params) {
				// The cache stores the id returned by the server, then the panel is rebuilt so the
				// entry flips to its remove label. The item is written back, and timed items get a
				// CREATESINGLE alarm request.
				UserContextCache.getInstance().storeFavorite(response.getId());
				updateActionView(item);
				updateBusiness(item);
				if(item.hasItemTimings()) {
					Intent intent = new Intent(getActivity(), AgendaAlarmService.class);
					intent.setAction("CREATESINGLE");
					intent.putExtra("BUSINESS", item);
					getActivity().startService(intent);
				}
			}

			@Override
			protected void onError(ResponseException responseException) {
				// Only delegates to ApiCaller; no local state changes, so the panel keeps its
				// current labels after a failure.
				super.onError(responseException);
			}

		};
		apiCaller.doCall();
	}

	/**
	 * Mirror of addToMySchedule: calls deleteFavorite, removes the passed item's id from the cache
	 * and sends CANCELSINGLE for timed items.
	 */
	protected void removeFromMySchedule(final Item item) {
		int scheduleMessage = R.string.details_removing_from_fav;
		if(item.hasItemTimings()) {
			scheduleMessage = R.string.details_removing_from_schedule;
		}

		ApiCaller<Item> apiCaller = new ApiCaller<Item>(
				getActivity(), 
				getActivity().getString(R.string.create_favorite),
				scheduleMessage) {
			@Override
			protected Item callApi(Object... params) throws ResponseException {
				String userId=StateManager.getUserId(getActivity());
				String itemId=item.getId();
				return ServerApi.deleteFavorite(userId, itemId, null);
			}

			@Override
			protected void onCallback(Item response, Object... params) {
				UserContextCache.getInstance().deleteFavorite(item.getId());
				updateActionView(item);
				updateBusiness(item);

				if(item.hasItemTimings()) {
					Intent intent = new Intent(getActivity(), AgendaAlarmService.class);
					intent.setAction("CANCELSINGLE");
					intent.putExtra("BUSINESS", item);
					getActivity().startService(intent);
				}
			}

			@Override
			protected void onError(ResponseException responseException) {
				super.onError(responseException);
			}

		};
		apiCaller.doCall();
	}

	/**
	 * Runs the content provider write on a background thread, away from the UI thread.
	 */
	private void updateBusiness(Item item) {
		new ContentProviderTask().execute(item);
	}

	private class ContentProviderTask extends AsyncTask<Item, Void, Void> {

		@Override
		protected Void doInBackground(Item... params) {
			// Only the first item passed to execute is written.
			Item item = params[0];
			Uri detailsUri = ItemTable.buildItemUri(item.getId());
			ContentResolver resolver = mActivity.getContentResolver();

			// Inserts the item's content values, built with flag true, at its details URI;
			// mActivity must still be set when this runs.
			resolver.insert(detailsUri, item.getContentValues(true));

			// Notify observers of the item and of the agenda list.
			resolver.notifyChange(detailsUri, null);
			// The agenda URI is built from the item's list id with null filters, so observers of
			// that agenda list also refresh.
			Uri agendaUri = ItemTable.buildAgendaUri(item.getListId(), null, null);
			resolver.notifyChange(agendaUri, null);

			return null;
		}
	}

	/**
	 * Replaces the WebView and Chrome clients on every call, enables JavaScript and DOM storage,
	 * then loads the wrapped description.
	 */
	void init(WebView htmlWeb, Item item) {
		chromeClient =  new InredisChromeClient(getActivity());
		htmlWeb.setWebViewClient(new ItemDetailsWebViewClient(getActivity()));
		htmlWeb.getSettings().setJavaScriptEnabled(true);
		htmlWeb.setWebChromeClient(chromeClient);
		htmlWeb.getSettings().setDomStorageEnabled(true);
		String dat = item.getDescription();

		// A null description becomes an empty body, so the WebView still receives a complete page.
		if(dat == null)
			dat = "";

		// Wraps the description in an XML declaration and a UTF-8 content-type meta tag before
		// formatDesc rewrites it.
		String start = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" /><head><body>";
		mWebViewHtml = start + dat + "</body></html>";
		mWebViewHtml = formatDesc(mWebViewHtml);
		// Loaded as UTF-8 data with no base URL and no history URL.
		htmlWeb.loadDataWithBaseURL(null, mWebViewHtml, "text/html", "UTF-8", null);
	}

	@SuppressLint("NewApi")
	public void onPause() {
		super.onPause();
		if (isVideo) {  
			chromeClient.onHideCustomView();
		}
		mInfoWebView.onPause();
	}

	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		// Reports an item view on every resume. Exhibitors, speakers and agenda map to their
		// labels; any other type, or a null type, sends a null label.
		super.onResume();
		String adaptor = null;
		if(mItemType != null) {
			switch(mItemType) {
			case EXHIBITORS:
				adaptor = "exhibitor";
				break;
			case SPEAKERS:
				adaptor = "speaker";
				break;
			case AGENDA:
				adaptor = "agenda";
				break;
			}
		}
		DDTracker.getInstance().trackViewWithValue("item", mItemId, adaptor);		 
	}


	/**
	 * Checks for ".pdf" case-insensitively, but searches for "href" case-sensitively and takes its
	 * first occurrence in the page, whichever link that is. The rewrite keeps everything up to one
	 * character after "href", inserts the viewer URL prefix, drops the next character and turns
	 * every later double quote into a space. For <a href="x.pdf">, "href" is at index 3, so
	 * startIndex is 8; the result is <a href= plus the prefix plus x.pdf >. When "href" is absent,
	 * indexOf gives -1, startIndex is 4 and the rewrite is skipped.
	 */
	private static  String formatDesc(String desc) {

		String link = desc;

		if (desc.toLowerCase(Locale.US).contains(".pdf")) {
			String docs = "http://docs.google.com/gview?embedded=true&url=";
			String beforeLink = "href";
			int startIndex = desc.indexOf(beforeLink);
			startIndex = startIndex + beforeLink.length() + 1;

			if (startIndex > beforeLink.length()) {
				link = desc.substring(0, startIndex) + docs + desc.substring(startIndex + 1).replace("\"", " ");				
			}
			desc = link;
		}else {
			// Both branches replace "&amp;" with " &", so "A &amp; B" becomes "A  & B".
			return desc.replaceAll("&amp;", " &");	
		}

		return desc.replaceAll("&amp;", " &");
	}

	/**
	 * Records a showup on the server. On success only the cache changes; the panel is not rebuilt
	 * here.
	 */
	private void postShowup(final Item item) {
		ApiCaller<Showup> apiCaller = new ApiCaller<Showup>(
				mActivity,
				mActivity.getString(R.string.showup)) {
			@Override
			protected Showup callApi(Object... params) throws ResponseException {
				return ServerApi.createShowup(item.getId());
			} 

			@Override
			protected void onCallback(Showup response, Object... params) {
				UserContextCache.getInstance().storeShowup(item.getId());
			}				
		};
		apiCaller.doCall();
	}

	/**
	 * Rebuilds the actions panel for the item and puts it back where the previous panel was. It
	 * does nothing in microapp mode or when the fragment is detached.
	 */
	public void updateActionView(final Item item) {
		if (getActivity() != null && !isMicroapp) {
			int index = 0;
			// The panel is tagged with the actions string id so a later rebuild can find and
			// replace it.
			SubtitleWithTextViews existing = (SubtitleWithTextViews) mItemViewTextViewHolder.findViewWithTag(R.string.actions);
			if(existing != null) {
				// For example, a panel at child 2 is removed and the new one is inserted at index
				// 2.
				index = mItemViewTextViewHolder.indexOfChild(existing);
				mItemViewTextViewHolder.removeView(existing);

			}

			SubtitleWithTextViews subTextView = new SubtitleWithTextViews(mActivity);
			subTextView.setTitle(getSherlockActivity().getString(R.string.actions));
			subTextView.setTag(R.string.actions);

			// LinkedHashMap keeps insertion order, so entries reach configureTextViews in the
			// order they are added below.
			LinkedHashMap<SubtitleTextConfig, View.OnClickListener> hsTextConfig = new LinkedHashMap<SubtitleTextConfig, View.OnClickListener>();

			final View.OnClickListener postUpdate = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					launchUpdateActivity(item);

				}
			};


			// Agenda and exhibitor items show check-in until a showup is cached, then post an
			// update; every other type always shows post an update.
			if(mItemType == ListType.AGENDA || mItemType == ListType.EXHIBITORS) {
				if(UserContextCache.getInstance().hasShownupForItem(item.getId())) {
					SubtitleTextConfig subTextConfig = new SubtitleTextConfig(getString(R.string.post_an_update), R.drawable.check, mActivity);
					hsTextConfig.put(subTextConfig, postUpdate);
				}else {
					SubtitleTextConfig subTextConfig = new SubtitleTextConfig(getString(R.string.check_in), R.drawable.check, mActivity);
					hsTextConfig.put(subTextConfig, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The label and listener switch to post an update at once, before the
							// server answers, while the cache changes only on success. A later
							// rebuild therefore shows check-in again if the call failed.
							postShowup(item);
							TextView textView = (TextView)v.findViewById(R.id.textView);
							textView.setText(R.string.post_an_update);
							v.setOnClickListener(postUpdate);
						}
					});

				}
			}else{
				SubtitleTextConfig subTextConfig = new SubtitleTextConfig(getString(R.string.post_an_update), R.drawable.check, mActivity);
				hsTextConfig.put(subTextConfig, postUpdate);
			}

			// Items without timings get the favorite toggle here; timed items get the schedule
			// toggle below instead.
			if(addToFavsVisible && !item.hasItemTimings()) {
				int stringID;
				int drawable;
				if(UserContextCache.getInstance().isFavorite(item.getId())) {
					stringID = R.string.remove_from_my_favorite;	
					drawable = R.drawable.fav_remove;
				}else {
					stringID = R.string.add_to_my_favorite;	
					drawable = R.drawable.fav_add;

				}

				SubtitleTextConfig subTextConfig = new SubtitleTextConfig(stringID, drawable, mActivity);
				hsTextConfig.put(subTextConfig, new View.OnClickListener() {				
					@Override
					public void onClick(View v) {
						performScheduleAction(item);
					}
				});
			}

			if(item.hasItemTimings()) {
				Date startDate = item.getStartDate();
				Date endDate   = item.getEndDate();
				// The period is formatted in the event time zone taken from the config.
				mItemSubtitleTextView.setText(DateUtils.getPeriod(startDate, endDate, mTimeZone));
				mItemSubtitleTextView.setVisibility(View.VISIBLE);

				// launch calendar
				final Intent intent = new Intent(Intent.ACTION_EDIT);
				// Calendar edit intent with the event item type; begin and end times are epoch
				// milliseconds.
				intent.setType("vnd.android.cursor.item/event");
				intent.putExtra("beginTime", startDate.getTime());
				intent.putExtra("endTime", endDate.getTime());
				intent.putExtra("title", item.getName());
				intent.putExtra("description", item.getDescription());

				// The calendar entry is added only when some installed app can handle the intent.
				if(Utils.canIntentBeHandled(mActivity, intent)) {
					SubtitleTextConfig subTextConfig = new SubtitleTextConfig(R.string.details_add_to_calendar, R.drawable.cal, mActivity);
					hsTextConfig.put(subTextConfig, new View.OnClickListener() {				
						@Override
						public void onClick(View v) {
							startActivity(intent);
						}
					});
				}

				// For timed items, the schedule toggle also requires the my-agenda setting.
				if(isMyAgendaEnabled()) {
					int stringID;
					int drawable;
					if(UserContextCache.getInstance().isFavorite(item.getId())) {
						stringID = R.string.details_remove_from_my_schedule;	
						drawable = R.drawable.sched_remove;
					}else {
						stringID = R.string.details_add_to_my_schedule;	
						drawable = R.drawable.sched_add;

					}

					SubtitleTextConfig subTextConfig = new SubtitleTextConfig(stringID, drawable, mActivity);
					hsTextConfig.put(subTextConfig, new View.OnClickListener() {				
						@Override
						public void onClick(View v) {
							performScheduleAction(item);						
						}
					});
				}
			}


			// The map entry appears only when the item has a location.
			if(item.hasLocation()) {
				SubtitleTextConfig subTextConfig = new SubtitleTextConfig(R.string.view_on_map, R.drawable.message, mActivity);
				hsTextConfig.put(subTextConfig, new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						performViewOnMapsOperation(item.getId());
					}
				});
			}
			
			TypedArray ratingArray = getResources().obtainTypedArray(R.array.ratings_visible);
			if(ratingArray.getBoolean(0, true)){
				SubtitleWithTextViews infoTextView = new SubtitleWithTextViews(mActivity);
				infoTextView.setTitle(getString(R.string.info));
			}
			// A TypedArray must be recycled after use so the platform can reuse it.
			ratingArray.recycle();
			
			if (CloudConfigFileManager.isSettingEnabled(mActivity, CloudConfigSetting.ENABLE_RATINGS,true)) {
				SubtitleTextConfig subTextConfig = new SubtitleTextConfig(R.string.rate_and_review, R.drawable.rate, mActivity);
				hsTextConfig.put(subTextConfig, new View.OnClickListener(){ 					
					@Override
					public void onClick(View v) {
						// Uses the mItem field at click time rather than the item passed to this
						// method.
						Intent intent = ItemReviewListActivity.createIntent(mActivity, mItem);
						startActivity(intent);
					}
				});
			}
			
			if(item.hasSurveys()) {
				SubtitleTextConfig subTextConfig = new SubtitleTextConfig(R.string.view_surveys, R.drawable.ic_surveys, mActivity);
				hsTextConfig.put(subTextConfig, new View.OnClickListener(){ 					
					@Override
					public void onClick(View v) {
						// Copies the survey ids into an ArrayList for the intent extras.
						ArrayList<String> idList = new ArrayList<String>(mItem.getSurveyIds());
						Intent intent = SurveyListFragmentActivity.createIntent(mActivity, idList, mItem.getId());
						startActivity(intent);
					}
				});
			}

			// A meeting request needs the messaging setting, the item's permission and a non-guest
			// user.
			if (CloudConfigFileManager.isSettingEnabled(mActivity, CloudConfigSetting.EXHIBITOR_MESSAGING_ENABLED) && item.isCanMessage() && !mGuestModeEnabled) {
				SubtitleTextConfig subTextConfig = new SubtitleTextConfig(R.string.request_meeting, R.drawable.ic_cal_check, mActivity);
				hsTextConfig.put(subTextConfig, new View.OnClickListener(){ 					
					@Override
					public void onClick(View v) {
						SendMessageDialog dialog = SendMessageDialog.createInstance(item);
						dialog.show(getFragmentManager(), "send_message_dialog");					
					}
				});
			}

			if (CloudConfigFileManager.isSettingEnabled(mActivity, CloudConfigSetting.EXHIBITOR_REQUEST_INFORMATION_ENABLED) && item.isCanRequestInformation() && !mGuestModeEnabled) {
				// The item's requested flag picks between the request entry and the cancel entry.
				if (!item.isHasRequestedInformation()) {
					SubtitleTextConfig subTextConfig = new SubtitleTextConfig(R.string.request_information, R.drawable.ic_info, mActivity);
					hsTextConfig.put(subTextConfig, new View.OnClickListener(){ 					
						@Override
						public void onClick(View v) {
							sendInformationRequest(item);			
						}
					});
				} else {
					SubtitleTextConfig subTextConfig = new SubtitleTextConfig(R.string.cancel_request, R.drawable.ic_info, mActivity);
					hsTextConfig.put(subTextConfig, new View.OnClickListener(){ 					
						@Override
						public void onClick(View v) {
							cancelInformationRequest(item);			
						}
					});
				}
			}

			subTextView.configureTextViews(hsTextConfig);

			// Index 0 covers both the no-previous-panel case and a panel that was first; either
			// way the new panel is appended at the end.
			if(index == 0) {
				mItemViewTextViewHolder.addView(subTextView);
			}else {
				mItemViewTextViewHolder.addView(subTextView,  index);
			}
		}
	}

	/**
	 * Setting that gates the schedule toggle for timed items.
	 */
	private boolean isMyAgendaEnabled() {
		return CloudConfigFileManager.isSettingEnabled(mActivity, CloudConfigSetting.ENABLE_MY_AGENDA,true);

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cursorLoader = null;
		switch (id) {
		case ITEM_DETAILS_LOADER:
			cursorLoader = new CursorLoader(getActivity(), 
					ItemTable.buildItemCompleteUri(String.valueOf(mItemId)),
					UtilCursor.IItemsQuery.PROJECTION, null, null, "name COLLATE NOCASE");
			break;
		}
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
		case ITEM_DETAILS_LOADER:
			if(cursor != null && cursor.moveToFirst()) {
				Item item = new Item(cursor, false);
				if(mItem == null || !mItem.equals(item)) {
					mItem = item;
					// The rebuild is posted to the main-thread handler, which skips it if the
					// activity is gone or finishing.
					handler.sendEmptyMessage(MSG_INITIALIZE_VIEW);

					if(mDialog!=null)
						mDialog.dismiss();
				}
			} else if (!mIsApiSynced && getActivity() != null && !isDetached()) {
				// Only while attached; the flag stops later empty loads from starting another
				// sync.
				triggerDataSync(mUpdaterFragment);
				mIsApiSynced = true;
			}
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	/**
	 * Tells the user the item was not found; OK starts the main activity.
	 */
	private void displayNoItemFoundDialog() {
		AlertDialog.Builder eventPrompt = new AlertDialog.Builder(mActivity);
		eventPrompt.setMessage(R.string.unable_to_find_item);	

		eventPrompt.setPositiveButton(
				R.string.ok,				
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int button) {
						Utils.startMainActivity(mActivity);
					}
				});
		eventPrompt.show();
	}

	/**
	 * On success the item is flagged as requested, the panel is rebuilt so the entry becomes
	 * cancel, and the item is saved through AddToFavoritesHelper.
	 */
	private void sendInformationRequest(final Item item) {
		ApiCaller<List<Lead>> apiCaller = new ApiCaller<List<Lead>>(
				getActivity(),  
				getSherlockActivity().getString(R.string.request_information),
				R.string.sending_information_request_, 
				R.string.request_sent) {
			@Override
			protected List<Lead> callApi(Object... params) throws ResponseException {
				List<Lead> response =  ServerApi.sendInformationRequest(item.getId());
				return response;
			}

			@Override
			protected void onCallback(List<Lead> response, Object... params) {
				item.setHasRequestedInformation(true);
				updateActionView(item);
				AddToFavoritesHelper.updateItem(item, getActivity());
			}
		};
		apiCaller.doCall();
	}

	/**
	 * Mirror of sendInformationRequest: clears the flag, rebuilds the panel and saves the item.
	 */
	private void cancelInformationRequest(final Item item) {
		ApiCaller<List<Lead>> apiCaller = new ApiCaller<List<Lead>>(
				getActivity(),  
				getSherlockActivity().getString(R.string.cancel_request),
				R.string.cancelling_information_request_, 
				R.string.request_cancelled) {
			@Override
			protected List<Lead> callApi(Object... params) throws ResponseException {
				List<Lead> response =  ServerApi.cancelInformationRequest(item.getId());
				return response;
			}

			@Override
			protected void onCallback(List<Lead> response, Object... params) {
				item.setHasRequestedInformation(false);
				updateActionView(item);
				AddToFavoritesHelper.updateItem(item, getActivity());
			}
		};
		apiCaller.doCall();
	}

	/**
	 * Bound to the main looper, so initializeWithBusiness always runs on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {

			// Reads mItem when the message is handled, so the latest loaded item is shown.
			if(msg.what == MSG_INITIALIZE_VIEW && mActivity != null && !mActivity.isFinishing()) 
				initializeWithBusiness(mItem);
		}
	};
}
