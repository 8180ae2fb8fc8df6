package me.welretor.notifications;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.welretor.EventConfigManager;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.analytics.DDTracker;
import me.welretor.api.impl.util.RouteHelper;
import me.welretor.api.model.Admin;
import me.welretor.api.model.activityfeed.ActivityFeedItem;
import me.welretor.api.model.v2.Notification;
import me.welretor.api.model.v2.User;
import me.welretor.ui.BaseFragment;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.phone.CheckinCommentsFragmentActivity;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;
import me.welretor.util.HelpShiftHelper;
import me.welretor.util.SpannableUtils;
import me.welretor.util.UserHelper;
import me.welretor.views.CircularPersonView;

import org.apache.commons.lang.StringUtils;

/**
 * Shows the notification list from the broadcasts NotificationsManager sends, with an optional
 * support-inbox row on top.
 */
public class NotificationFragment extends BaseFragment {
	private static final String LIST_SCROLL_POSITION = "notification_list_scroll_position";
    private BroadcastReceiver mBroadcastReceiver;

	private ListView notificationsView;
    private NotificationsAdapter notificationsAdapter;
    private Context mContext;
    private NotificationsManager mNotificationsManager;
    private int mNotificationCount;
    private int[] mCurrentScrollPositionArray;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		setHasOptionsMenu(true);
        // Restores the scroll position saved in onSaveInstanceState; it is applied only when the
        // next list broadcast sets the adapter.
        if(savedInstanceState!=null){
            mCurrentScrollPositionArray = savedInstanceState.getIntArray(LIST_SCROLL_POSITION);
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View viewGroup = inflater.inflate(R.layout.notifications, container, false);
		notificationsView = (ListView)viewGroup.findViewById(R.id.notifications_list);
		HelpShiftHelper hs = new HelpShiftHelper(getActivity());
		int hsCount = hs.getCacheNotificationCount();
		// The support row is added only when there are cached support messages, and the empty view
		// is set only when it is not. Otherwise an empty adapter would hide the list, header
		// included.
		if (hsCount > 0){
			LayoutInflater headerInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View headerView = headerInflater.inflate(R.layout.notification_list_item, notificationsView, false);
			ImageView headerImageView = (ImageView)headerView.findViewById(R.id.circular_person_view_image);
			headerImageView.setImageResource(R.drawable.message);
			TextView supportText = (TextView)headerView.findViewById(R.id.notification_list_item_text);
			String supportMesaage;
			// Separate strings give singular and plural wording.
			if (hsCount == 1){
				supportMesaage = getString(R.string.support_messages_header_single, 1);
			}else{
				supportMesaage = getString(R.string.support_messages_header_multilple, hsCount);
			}
			supportText.setText(supportMesaage);
			// The header is added here, before any adapter is set; the adapter is only set later
			// in the broadcast receiver.
			notificationsView.addHeaderView(headerView,null,true);
			headerView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showHelpShiftInbox();

				}
			});
		}else{
			notificationsView.setEmptyView(viewGroup.findViewById(android.R.id.empty));

		}
		notificationsView.setItemsCanFocus(true);
		notificationsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
                // Saves the first visible row and its pixel offset before leaving. The list is
                // rebuilt on every resume, so this is what puts the user back at the same place.
                int index = notificationsView.getFirstVisiblePosition();
                View v = notificationsView.getChildAt(0);
                int top = (v == null) ? 0 : v.getTop();
                mCurrentScrollPositionArray = new int[]{index, top};
				// List positions count header rows, so the header count is subtracted to get the
				// adapter index.
				Notification notification = notificationsAdapter.getItem(position - notificationsView.getHeaderViewsCount()); //deduct the HelpShift header view, if any
				// Only unread items start a mark-as-read task.
				if (!notification.isHidden()){
					mNotificationsManager.markNotificationAsRead(notification);
				}
				// The target intent was worked out when the row was bound, and is kept on the
				// row's tag.
				ViewCache viewCache = (ViewCache)view.getTag();
				Intent intent = viewCache.getIntent();
				if (intent!=null){
					mContext.startActivity(intent);
	            	
		        }
			}
		});
		
        setFlockActionBarTitle(R.string.notifications);
		getFlockActionBar().setDisplayShowTitleEnabled(true);

		return viewGroup;
	}

	private void showHelpShiftInbox(){
		if (getActivity()!=null){
			HelpShiftHelper hs = new HelpShiftHelper(getActivity());
			hs.showInbox(getActivity());
		}
	}


	protected void updateEvents() {
		// Loaders are only restarted for a logged-in user.
		if ( StateManager.isLoggedIn(((Activity)mContext).getApplicationContext())){
			mNotificationsManager.getNotifications();
			mNotificationsManager.getNotificationCount();
		}
	}

	/**
	 * Fills a row and returns the intent a tap should open. A non-blank route wins; otherwise some
	 * types fall back to a profile or check-in comments screen. Badge and global messages have no
	 * fallback, so they give null unless a route is set.
	 */
	public Intent createListItemValues(Notification notification,ViewCache viewCache, BaseAdapter adapter){

		Intent intent = null;
		User user = notification.getSource();
		SpannableString textSpan = null;
		if (StringUtils.isNotBlank(notification.getRoute())){
			intent = RouteHelper.getIntentFromRoute(notification.getRoute(), getActivity(),null);
		}
		if (notification.getType() == Notification.NEW_FRIEND_REQUEST){
			textSpan = new SpannableString(mContext.getString(R.string.notifications_new_friend_request));
			if (intent != null){

			}else {
				intent = ProfileDisplayFragmentActivity.createProfileActivityIntent(user.getId(), mContext);
			}
		} else if (notification.getType() == Notification.COMMENT_ON_CHECKIN){
			textSpan = new SpannableString(mContext.getString(R.string.notifications_comment));
			if (intent != null){

			}else {
				intent = CheckinCommentsFragmentActivity.createIntent(mContext, null, ActivityFeedItem.createActivityIdFromCheckinId(notification.getTargetId()),null,false);
			}
		} else if (notification.getType() == Notification.NEW_BADGE){
			textSpan = new SpannableString(notification.getDescription());
		} else if (notification.getType() == Notification.LIKE_ON_CHECKIN){
			textSpan = new SpannableString(mContext.getString(R.string.notifications_likes));
			if (intent != null){

			}else {
				intent = CheckinCommentsFragmentActivity.createIntent(mContext, null, ActivityFeedItem.createActivityIdFromCheckinId(notification.getTargetId()),null,false);
			}
		}else if (notification.getType() == Notification.FRIEND_REQUEST_ACCEPTED){
			textSpan = new SpannableString(mContext.getString(R.string.notifications_friend_request_accepted));
			if (intent != null){

			}else {
				intent = ProfileDisplayFragmentActivity.createProfileActivityIntent(user.getId(), mContext);
			}
		}else if (notification.getType() == Notification.GLOBAL_MESSAGE){
			textSpan = new SpannableString(notification.getDescription());
		}
		SpannableString usernameSpan;
		// A source user with a non-blank user id shows that user's avatar and name. Anything else
		// is shown as a message from the event admin.
		if (user != null && StringUtils.isNotBlank(user.getUserId())){
			viewCache.getImageView().setData(user);
			usernameSpan = SpannableUtils.createColoredSpannableString(UserHelper.createUserFullName(user), getActivity().getResources().getColor(R.color.v3_text_color));
		}else{
			Admin admin = EventConfigManager.getInstance(getActivity()).getEventConfig();
			if (admin != null && StringUtils.isNotBlank(admin.getIcon())){
				viewCache.getImageView().setData(admin.getIcon(), null);
			}

			// Without an event config, the "message from" text gets an empty name.
			String eventName = admin != null ? admin.getName() : "";
			String usernameText = getActivity().getResources().getString(R.string.notifications_message_from,eventName);

			usernameSpan = SpannableUtils.createColoredSpannableString(usernameText, getActivity().getResources().getColor(R.color.v3_text_color));
		}
		viewCache.getTextView().setText(TextUtils.concat(usernameSpan," ",textSpan));
		Date updatedTime = notification.getUpdated();
		if (updatedTime != null){
			// Relative time at minute resolution, e.g. updated 300000 ms before now gives "5
			// minutes ago".
			viewCache.getSubtitleTextView().setText(DateUtils.getRelativeTimeSpanString(updatedTime.getTime(),System.currentTimeMillis(),DateUtils.MINUTE_IN_MILLIS));
		}
		return intent;

	}


	@Override
	public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, com.actionbarsherlock.view.MenuInflater inflater) {
		inflater.inflate(R.menu.notifications_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		com.actionbarsherlock.view.MenuItem clearAllButton = menu.findItem(R.id.menu_clear_all);
		
		if( clearAllButton != null )
		{
			// Clear-all is hidden while the unread count is 0. The menu is re-inflated in
			// onCreateOptionsMenu after each invalidate, so the item returns once a nonzero count
			// arrives.
			if( mNotificationCount == 0 )
			{
				clearAllButton.setVisible( false );
			}
		}
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		if( item.getItemId() == R.id.menu_clear_all ) {
			mNotificationsManager.markAllNotificationAsRead();
			
			// Rebuilds the menu so clear-all visibility is worked out again.
			getActivity().supportInvalidateOptionsMenu();
		}
		
		return super.onOptionsItemSelected(item);
	}
     
	@Override
	public void onResume() {
		super.onResume();
        // Must come before updateEvents, which uses the manager. The host activity has to be a
        // BaseNavigationDrawerFragmentActivity.
        mNotificationsManager = ((BaseNavigationDrawerFragmentActivity)getActivity()).getNotificationsManager();
		updateEvents();

	    // register broadcast receiver for notification list and count events
        mBroadcastReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
           	 	if (intent.getAction().equalsIgnoreCase(NotificationsManager.NOTIFICATION_EVENT)) {
           	 		ArrayList<Notification> list;
           	 		// A missing list extra is treated as an empty list.
           	 		if( intent.getSerializableExtra(NotificationsManager.NOTIFICATION_LIST_KEY) == null ) { 
           	 			list = new ArrayList<Notification>(); 
           	 		}
           	 		else{
           	 			list = (ArrayList<Notification>) intent.getSerializableExtra(NotificationsManager.NOTIFICATION_LIST_KEY);
                     }
           	 		// A fresh adapter is set on each list broadcast, and the saved scroll position
           	 		// is applied again afterwards.
           	 		notificationsAdapter = new NotificationsAdapter(mContext, R.layout.generic_listview, list);
	            	notificationsView.setAdapter(notificationsAdapter);
	            	// The array holds {first visible position, top offset in pixels}.
	            	if(mCurrentScrollPositionArray!=null&&mCurrentScrollPositionArray.length>=2) {
                        notificationsView.setSelectionFromTop(mCurrentScrollPositionArray[0], mCurrentScrollPositionArray[1]);
                    }
           	 	} else if( intent.getAction().equalsIgnoreCase(NotificationsManager.NOTIFICATION_COUNT_EVENT) ) {
           	 		mNotificationCount = intent.getIntExtra(NotificationsManager.NOTIFICATION_COUNT_KEY, 0);
           	 		// The count controls clear-all visibility, so the menu is recomputed.
           	 		getActivity().supportInvalidateOptionsMenu();
           	 	}
            }
        };
         
	    LocalBroadcastManager.getInstance(getActivity()).registerReceiver((mBroadcastReceiver),
	            createIntentFiltersForReceiver()
	    );
		DDTracker.getInstance().trackViewWithValue("notifications");

	}
	
	
	private IntentFilter createIntentFiltersForReceiver()
	{
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction( NotificationsManager.NOTIFICATION_EVENT );
		intentFilter.addAction( NotificationsManager.NOTIFICATION_COUNT_EVENT );
		
		return intentFilter;
	}

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores null until an item has been clicked; the restore path checks for null.
        outState.putIntArray(LIST_SCROLL_POSITION, mCurrentScrollPositionArray);
    }

	public void onPause()
	{
		super.onPause();
		
	    if(mBroadcastReceiver != null)
	    {
	    	LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
	    }
		
	}
	//******INNER CLASS FOR ADAPTER*****
	
	public class NotificationsAdapter extends ArrayAdapter<Notification> {

		
		public NotificationsAdapter(Context context, int resourceid, List<Notification> notifications) {
			super(context,resourceid, notifications);
		}
		
		@Override
		public boolean isEmpty(){


			boolean empty = super.isEmpty();
			return empty;
		}

		/**
		 * Rows are recycled; the ViewCache kept in the tag is reused with them.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewCache viewCache;
            View view = convertView;
            if (view == null) {
                LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.notification_list_item, null);
                viewCache = new ViewCache(view);
                view.setTag(viewCache);
            }
            else {
            	viewCache = (ViewCache)view.getTag();
            }
            		
            Notification notification = getItem(position);
            View overlay = view.findViewById(R.id.notification_list_item_overlay);
            // A hidden notification is a read one, and is marked with the overlay.
            if (notification.isHidden()){
            	overlay.setVisibility(View.VISIBLE);
            }else{
            	overlay.setVisibility(View.GONE);
            }
            		
			// Recomputed on every bind, so a recycled row never keeps the previous item's intent.
			Intent intent = createListItemValues(notification,viewCache,this);
			viewCache.setIntent(intent);
            return view;
           
            
		}		
	
		
	}//end class
	
	/**
	 * Looks up child views lazily and caches them, and holds the intent a tap on the row should
	 * start.
	 */
	public class ViewCache{
        private View baseView;
        private Intent intent;
        private TextView textView;
        private TextView subtitleTextView;
        private CircularPersonView imageView;

        public ViewCache(View baseView) {
            this.baseView = baseView;
        }

        public TextView getTextView() {
            if (textView == null) {
                textView = (TextView) baseView.findViewById(R.id.notification_list_item_text);
            }
            return textView;
        }

        public TextView getSubtitleTextView() {
            if (subtitleTextView == null) {
                subtitleTextView = (TextView) baseView.findViewById(R.id.notification_list_item_time);
            }
            return subtitleTextView;
        }
        public CircularPersonView getImageView() {
            if (imageView == null) {
                imageView = (CircularPersonView)baseView.findViewById(R.id.notification_list_item_icon);
            }
            return imageView;
        }
        public void setIntent(Intent intent){
        	this.intent = intent;
        }
        public Intent getIntent(){
			return intent;
        	
        }

	}

}
