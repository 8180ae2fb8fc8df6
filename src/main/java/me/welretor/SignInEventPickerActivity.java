/*
 * Lets the user choose which event the app works with, either right after sign-in or when opened
 * from the main screen. On creation it cancels agenda alarms and fetches the event list from the
 * server. A lone event is picked automatically unless the screen came from the main activity;
 * otherwise events are shown in upcoming and past sections. Picking an event runs a chain of
 * callbacks: link the user to the event, reset stored state and reinitialize the application,
 * fetch user settings, optionally download config, then fetch the data dump and user dump. The
 * activity finishes with RESULT_OK only when both dumps succeed.
 */
package me.welretor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import me.welretor.action.ApiCaller;
import me.welretor.alarm.AgendaAlarmService;
import me.welretor.analytics.DDTracker;
import me.welretor.api.ServerApi;
import me.welretor.api.model.Admin;
import me.welretor.api.model.CurrentUserSettings;
import me.welretor.api.model.v2.User;
import me.welretor.api.model.v2.services.DataDumpFetcher;
import me.welretor.api.model.v2.services.UserDumpFetcher;
import me.welretor.api.services.ResponseException;
import me.welretor.gcm.GcmUtils;
import me.welretor.image.ImageLoader;
import me.welretor.image.ImageResizer;
import me.welretor.provider.DDProvider;
import me.welretor.ui.SyncStatusUpdaterFragment;
import me.welretor.ui.dialog.LogoutAlertDialog;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.ConfigAndAssetsDownloader;
import me.welretor.util.DateUtils;
import me.welretor.util.ImageDownloader;
import me.welretor.util.LogUtils;

import org.apache.commons.lang.StringUtils;

public class SignInEventPickerActivity extends SherlockFragmentActivity implements ConfigAndAssetsDownloader.ConfigAndAssetsDownloadListener {

	/**
	 * Intent extra key. When true, the Up button is hidden, a single returned event is not
	 * auto-selected, and leaving adds a slide transition.
	 */
	public static final String FROM_MAIN_ACTIVITY_KEY = "frommainactivity";
	private static final String TAG = LogUtils.getTag(SignInEventPickerActivity.class);
	
	public static final String EXTRA_MESSAGE = "message";
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Set only in registerForPushNotification, and only when Play Services are available.
     */
    private GoogleCloudMessaging gcm;
    private String mPushRegistrationId;
	
    private boolean mFromMainActivity = false;
    /**
     * Snapshot of the stored event taken in onCreate; the adapter uses it to mark the current row.
     */
    private Admin mCurrentlySelectedEvent;

    private TextView mSignedInAsTextView;
    private ListView mEventsList;
    private String mUsername;

    private ImageResizer mImageWorker;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState); 
		setContentView(R.layout.signin_event_picker);
		
		// Thumbnail worker shared by every row the adapter builds.
		mImageWorker = WelreTorApplication.getThumNailImageFetcher(this);
		
		// Extras can be absent, in which case the flag keeps its default of false.
		if(getIntent().getExtras() != null) {
			mFromMainActivity = getIntent().getExtras().getBoolean(FROM_MAIN_ACTIVITY_KEY, false);
		}
		
		getSupportActionBar().setTitle(R.string.choose_event);
		getSupportActionBar().setDisplayHomeAsUpEnabled(!mFromMainActivity);
		getSupportActionBar().setHomeButtonEnabled(!mFromMainActivity);
		mUsername = StateManager.getUsername(this);
		
		mSignedInAsTextView = (TextView) findViewById(R.id.signin_signed_in_as);
		mEventsList = (ListView) findViewById(R.id.signin_event_list);

		if(StateManager.isGuestMode(this))
		{
			mSignedInAsTextView.setText(getString(R.string.signed_in_as_a_guest));
		}
		else
		{
			mSignedInAsTextView.setText(getString(R.string.signed_in_as, mUsername));
		}
		
		// Read before any new selection, so it reflects the event in use when the picker opened.
		mCurrentlySelectedEvent = EventConfigManager.getInstance(this).getEventConfig();

		//make sure any alarms get canceled when we leave the main event
		Intent cancelIntent = new Intent(getApplicationContext(), AgendaAlarmService.class);
		cancelIntent.setAction("CANCEL");
		getApplicationContext().startService(cancelIntent);
		
		// Asynchronous; the list only gets an adapter and becomes visible in the callback.
		getEvents();
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.logout_menu, menu);
        return true;
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle item selection
    	if(item.getItemId() == android.R.id.home) {
    		// Home goes through goBack, so the caller receives RESULT_CANCELED.
    		goBack();
    	} else if(item.getItemId() == R.id.menu_logout) {
		LogoutAlertDialog lad = new LogoutAlertDialog(this);
            	lad.show();
	}
        return super.onOptionsItemSelected(item);
    }
    
    public void onBackPressed() {
    	// goBack sets RESULT_CANCELED and the optional transition before the default back handling
    	// runs.
    	goBack();
    	super.onBackPressed();
    }
    
    private void goBack() {
    	setResult(RESULT_CANCELED);
		finish();
		if(mFromMainActivity) {
			// Placed after finish() so the animation applies to this activity's exit.
			overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
		}
    }
    
    private void getEvents() {
		// The title and progress string resource are handed to ApiCaller; callApi supplies the
		// request and onCallback receives its result.
		ApiCaller<List<Admin>> caller = new ApiCaller<List<Admin>>(this, getString(R.string.event_list), R.string.fetching_events_) {
			@Override
			protected List<Admin> callApi(Object... params) throws ResponseException {
				return ServerApi.listApplicationsV2();
			}
			@Override
			protected void onCallback(final List<Admin> result, Object ... params) {
				// Exactly one event and not opened from the main screen: selection starts
				// immediately and the list is never shown.
				if(result != null && result.size() == 1 && !mFromMainActivity) {
					selectEvent(result.get(0));
				} else if(result != null) {
					// Sorting before the split keeps both sections in start-date order.
					Admin.sortEventsByStartDate(result);
					
					List<Admin> upcomingEvents = new ArrayList<Admin>();
					List<Admin> pastEvents = new ArrayList<Admin>();
					
					for(Admin event : result) {
						Date endDate = event.getEndDate();
						if(endDate != null) {
							Calendar cal = Calendar.getInstance();
							cal.setTime(endDate);
							//keep an event listed as upcoming through its end date
							cal.add(Calendar.DATE, 1);
							// Example: an event ending at midnight starting the 10th is compared
							// against midnight starting the 11th, so it stays upcoming all day on
							// the 10th.
							endDate = cal.getTime();
						}
						// An event with no end date is always treated as upcoming.
						if(endDate != null && DateUtils.isInPast(endDate)) {
							pastEvents.add(event);
						} else {
							upcomingEvents.add(event);
						}
					}
					
					EventListAdapter adapter = new EventListAdapter(SignInEventPickerActivity.this, upcomingEvents, pastEvents);
					mEventsList.setAdapter(adapter);
					mEventsList.setVisibility(View.VISIBLE);
				}
			}
		};
		caller.doCall();

	}
    
    /**
     * When an event id is already stored, event data is cleared only if the new id differs
     * (case-insensitively), and the old analytics session is ended before linking. With no stored
     * event, data is cleared unconditionally and no session is ended. In both branches the new
     * session starts only once linking reaches downloadConfig.
     */
    private void selectEvent(final Admin event) {

    	//make sure any alarms get canceled when we swich events
    	Intent cancelIntent = new Intent(this, AgendaAlarmService.class);
		cancelIntent.setAction("CANCEL");
		startService(cancelIntent);
		
    	Admin existingEvent = EventConfigManager.getInstance(this).getEventConfig();
    	if(existingEvent != null && !StringUtils.isBlank(existingEvent.getId())) {
    		//if we're already using event data from another event then lets kill it
    		if(!existingEvent.getId().equalsIgnoreCase(event.getId())) {
    			getContentResolver().delete(DDProvider.EventUpdater.CONTENT_URI, null, null);
    		}
    		endSession();
    		linkUser(event, new ApiCallerListener() {
    			@Override
    			public void onSuccess() {
    				startSession();
    			}
    		});
    	} else {
    		// With no usable stored id, there is no way to tell whether cached data matches, so it
    		// is removed.
    		getContentResolver().delete(DDProvider.EventUpdater.CONTENT_URI, null, null);
    		
    		linkUser(event, new ApiCallerListener() {
    			@Override
    			public void onSuccess() {
    				startSession();
    			}
    		});
    	}
    	
    	
    }
    
    private void linkUser(final Admin event, final ApiCallerListener listener) {
		// Second step of the chain; the server call links the current user to the event's id and
		// returns users.
		ApiCaller<List<User>> caller = new ApiCaller<List<User>>(this, getString(R.string.event), R.string.selecting_event_) {
			@Override
			protected List<User> callApi(Object... params) throws ResponseException {
				return ServerApi.linkUser(event.getId());
			}
			@Override
			protected void onCallback(final List<User> result, Object ... params) {
				
				User user = result.get(0); //this should do something better if more than one is returned...
				// The token is used twice below: once for the saved state and once for the
				// logged-in application state.
				String passwordToken = user.getPasswordToken();
				
				// Must precede setCurrentEvent; clearing afterwards would erase the event just
				// stored.
				StateManager.clearSharedPref(SignInEventPickerActivity.this, true);
				StateManager.setCurrentEvent(SignInEventPickerActivity.this, event);
				
				// Runs after the new event is stored, and before the token and login state are
				// set.
				registerForPushNotification();
				StateManager.keepPasswordToken(SignInEventPickerActivity.this, passwordToken);
				WelreTorApplication.getInstance().setLoggedIn(SignInEventPickerActivity.this, user, user.getPasswordToken());
				
				WelreTorApplication appInstance = ((WelreTorApplication)getApplication());
				// The flag is true only while initialize runs, marking that call as an event
				// switch; it is reset straight afterwards.
				appInstance.setEventChnaged(true);
				appInstance.initialize();
				appInstance.setEventChnaged(false);
				
				// Continues the chain; the session listener is passed along rather than called
				// here.
				getUserSettings(listener);

			}
		};
		caller.doCall();
	}
    
    private void getUserSettings(final ApiCallerListener listener) {
   	 final ApiCaller<CurrentUserSettings> apiCaller = new ApiCaller<CurrentUserSettings>(this, getString(R.string.event), R.string.selecting_event_) {
			@Override
			protected CurrentUserSettings callApi(Object... params)
					throws ResponseException {
				// Third step: the settings fetched here are stored before any config or data
				// download begins.
				return ServerApi.getCurrentUserSettings();
			}

			@Override
			protected void onCallback(final CurrentUserSettings result , Object ... params) {
				StateManager.keepUserSettings(SignInEventPickerActivity.this, result);
				downloadConfig(listener);
				// Settings are saved and the next step started before the base ApiCaller callback
				// runs.
				super.onCallback(result, params);
			}

		};
		apiCaller.doCall();
   }
    
    private void downloadConfig(final ApiCallerListener listener) {
    	// When a config download is needed, this activity is its listener, and the dump fetch
    	// waits for onConfigDownloadSuccess. Otherwise the dump fetch starts at once.
    	if(ConfigAndAssetsDownloader.shouldDownloadConfig(this)) {
			ConfigAndAssetsDownloader.downloadConfig(this, this);
		} else {
			fetchDataDump();
		}
    	//report the event switch right away, without waiting for the config download
		if(listener != null) {
			// This runs whichever branch was taken, so startSession fires before any download
			// completes.
			listener.onSuccess();
		}
    	
		//recreate the agenda alarms for the selected event
		Intent alarmService = new Intent(getApplicationContext(), AgendaAlarmService.class);
    	alarmService.setAction("CREATE");
    	// Alarms are created here and created again once the dumps finish.
    	getApplicationContext().startService(alarmService);
    }

    public void onConfigDownloadSuccess() {
    	// Resumes the chain after the asynchronous config download.
    	fetchDataDump();
    }
    
    /**
     * On a config error the chain stops: no dump is fetched and the activity stays open.
     */
    public void onConfigDownloadError() {}
    
    /**
     * Shows a blocking progress dialog and fetches the data dump, then the user dump. Either error
     * dismisses the dialog and shows a toast, leaving the picker open so another event can be
     * tried.
     */
    private void fetchDataDump() {
		final ProgressDialog dialog = new ProgressDialog(SignInEventPickerActivity.this);
		dialog.setMessage(this.getString(R.string.downloading_data_));
		// Non-cancelable, so the list cannot be tapped again while the downloads run.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		
		DataDumpFetcher.fetchDump(new SyncStatusUpdaterFragment.OnFinishedCallback() {
			@Override
			public void onSuccess(final Bundle resultData) {
				// Started only after the data dump succeeds, so the two fetches never overlap.
				UserDumpFetcher.fetchDump(new SyncStatusUpdaterFragment.OnFinishedCallback() {
					@Override
					public void onSuccess(Bundle resultData) {
						dialog.dismiss();
						//the event's agenda is in now: set its reminders
						Intent alarmService = new Intent(getApplicationContext(), AgendaAlarmService.class);
						alarmService.setAction("CREATE");
						getApplicationContext().startService(alarmService);
						// The only place RESULT_OK is set.
						SignInEventPickerActivity.this.setResult(RESULT_OK);
						SignInEventPickerActivity.this.finish();
					}
					@Override
					public void onRunning() {}
					@Override
					public void onError(final Bundle resultData) {
						dialog.dismiss();
						Toast.makeText(SignInEventPickerActivity.this, R.string.error_downloading_user_data, Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override
			public void onRunning() {}

			@Override
			public void onError(final Bundle resultData) {
				dialog.dismiss();
				Toast.makeText(SignInEventPickerActivity.this, R.string.error_downloading_data, Toast.LENGTH_SHORT).show();
			}
		});
	}
    
    private void startSession() {
		DDTracker.getInstance().trackStartSession();
	}
    
    private void endSession() {
		DDTracker.getInstance().trackEndSession();
	}
    

	/**
	 * Flattens both sections into one list, mObjects, in which every String is a header row and
	 * every Admin is an event row. The super list stays empty; getCount and getItemViewType read
	 * mObjects. Example: two upcoming events and one past event give [upcoming header, A, B, "",
	 * past header, C], for a count of 6.
	 */
	private class EventListAdapter extends ArrayAdapter<Admin> {

		private Context mContext;
		private ImageDownloader mImageDownloader;
		private static final int VIEW_TYPE_HEADER = 0;
		private static final int VIEW_TYPE_EVENT = 1;
		
		private List<Object> mObjects = null;
		
		public EventListAdapter(Context context, List<Admin> upcomingEvents, List<Admin> pastEvents) {
			super(context, 0);
			mContext = context;
			mImageDownloader = new ImageDownloader();
			mObjects = new ArrayList<Object>();
			createEventList(upcomingEvents, pastEvents);
		}

		private void createEventList(List<Admin> upcomingEvents,List<Admin> pastEvents) {
			
			if(upcomingEvents != null && upcomingEvents.size() > 0) {
				String upcomingHeader =  getContext().getString(R.string.upcoming_events);
				mObjects.add(upcomingHeader);
				mObjects.addAll(upcomingEvents);
				// Blank spacer rendered with the header layout. It is added after the upcoming
				// section even when no past section follows.
				mObjects.add("");
			}
			
			if(pastEvents != null && pastEvents.size() > 0) {
				String pastHeader =  getContext().getString(R.string.past_events);
				mObjects.add(pastHeader);
				mObjects.addAll(pastEvents);
			}
		}
		
		@Override
		public int getCount()
		{
			return mObjects.size();
		}
		
		@Override
		public int getViewTypeCount() {
			// Matches the two view-type constants, so recycled views are reused only for the same
			// kind of row.
			return 2;
		}
		
		@Override
		public int getItemViewType(int position) {
			Object obj = mObjects.get(position);
			// Any String counts as a header, including the blank spacer.
			return obj instanceof String ? VIEW_TYPE_HEADER : VIEW_TYPE_EVENT;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		
			if(getItemViewType(position) == VIEW_TYPE_HEADER) {
				return getHeaderView(position, convertView);
			} else {
				return getEventView(position, convertView);
			}
			
		}
		
		private View getHeaderView(int position, View convertView) {
			View view = convertView;
			if(view == null) {
				view = LayoutInflater.from(mContext).inflate(R.layout.signin_event_list_header, null);
			}
		
			String headerText = (String) mObjects.get(position);
			((TextView)view).setText(headerText);
			
			// Consumes every touch, so header and spacer rows never react to taps.
			view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			
			return view;
		}
		
		private View getEventView(final int position, View convertView) {
			View view = convertView;
			if(view == null) {
				view = LayoutInflater.from(mContext).inflate(R.layout.signin_event_listitem, null);
			}
			
			// The first event after a header gets the top-border background and the rest get the
			// middle/bottom one. Example: the event at position 1 follows the header at 0, so it
			// uses the top border.
			if(position == 0 || getItemViewType(position -1) == VIEW_TYPE_HEADER) {
				view.setBackgroundResource(R.drawable.v3_button_with_border_top);
			} else {
				view.setBackgroundResource(R.drawable.v3_button_with_border_middle_bottom);
			}
			
			final Admin event = (Admin) mObjects.get(position);
			
			View selector = view.findViewById(R.id.signin_current_event_indicator_view);
			// The indicator is shown only on the row whose id equals the event stored at creation.
			// INVISIBLE keeps its space so row layouts line up.
			if(mCurrentlySelectedEvent != null && event.getId().equals(mCurrentlySelectedEvent.getId())) {
				selector.setVisibility(View.VISIBLE);
				selector.setBackgroundColor(UIUtils.getPrimaryColor(mContext));
			} else {
				selector.setVisibility(View.INVISIBLE);
			}
			
			TextView nameView = (TextView) view.findViewById(R.id.signin_event_name);
			nameView.setText(event.getName());
			
			TextView dateView = (TextView) view.findViewById(R.id.signin_event_time);
			// Both dates are required for the period text. Clearing it otherwise stops a recycled
			// view from showing another event's dates.
			if (event.getStartDate() != null && event.getEndDate() != null) {
				String dateText =  DateUtils.getEventPeriod(event.getStartDate(), event.getEndDate());
				dateView.setText(dateText);
			} else {
				dateView.setText("");
			}

			TextView locationView = (TextView) view.findViewById(R.id.signin_event_location);
			locationView.setText(event.getDescription());
			
			ImageView imageView = ((ImageView) view.findViewById(R.id.signin_event_image));
			ImageLoader.loadImage(getApplicationContext(), imageView, mImageWorker, event.getIcon(), 
				ImageLoader.PicassioScaleOptions.FIT,
				getResources().getDrawable(R.drawable.icon));
			
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap on any event row, including the current one, reruns the full selection
					// chain.
					selectEvent(event);
				}
			});
			
			return view;
		}
	}
	
    /**
     * Callback passed through linkUser and getUserSettings; downloadConfig invokes it.
     */
    private interface ApiCallerListener {
    	public void onSuccess();
    }
    
    
    /*
     * Register for push notification
     */
    
    private void registerForPushNotification() {
        // Check device for Play Services APK. If check succeeds, proceed with
        //  GCM registration.
        if (GcmUtils.checkPlayServices(this)) {
            gcm = GoogleCloudMessaging.getInstance(this);
            // Registration runs only when no registration id is stored yet.
            mPushRegistrationId = StateManager.getPushRegistrationId(getApplicationContext());

            if (StringUtils.isEmpty(mPushRegistrationId)) {
                GcmUtils.registerInBackground(gcm);
            }
        }
    }
}
