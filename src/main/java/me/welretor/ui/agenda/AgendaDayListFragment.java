/*
 * Shows one day of a list's agenda items from a local content provider and lets the user add or
 * remove each item from their personal agenda. Arguments give the list id and a yyyy-MM-dd day;
 * onCreateLoader turns that day into a millisecond window shifted into the event's time zone, and
 * a CursorLoader feeds the rows to an inline CursorAdapter. Each row shows timing or description
 * text, colour stripes and, when the setting allows, an add/remove button. That button calls the
 * server through ApiCaller, updates the shared UserContextCache and starts or cancels the item's
 * alarm. Cache updates restart the loader through a listener that is registered in onCreate and
 * removed in onDestroy.
 */
package me.welretor.ui.agenda;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.action.ApiCaller;
import me.welretor.alarm.AgendaAlarmService;
import me.welretor.api.ServerApi;
import me.welretor.api.model.Admin;
import me.welretor.api.model.v2.Item;
import me.welretor.api.services.ResponseException;
import me.welretor.cache.UserContextCache;
import me.welretor.cache.UserContextCacheListener;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.db.tables.ItemTable;
import me.welretor.ui.BaseListFragment;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.LogUtils;
import me.welretor.views.CircularPersonView;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;

public class AgendaDayListFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	
	private static final String TAG = LogUtils.getTag(AgendaDayListFragment.class);
	private static final String DAY_ARGS = "day_args";
	/**
	 * Reluctant match, so each tag ends at its first closing bracket and text between two images
	 * is kept.
	 */
	private static final Pattern IMG_PATTERN = Pattern.compile("<img.*?>",Pattern.CASE_INSENSITIVE);
	/**
	 * In dp; getListViewPadding converts it to pixels.
	 */
	private static final int LIST_PADDING = 12;
	/**
	 * Loader id; onCreateLoader builds a loader only for this id and returns null for any other.
	 */
	private static final int AGENDA_LIST_FRAGMENT_IDENTIFIER = 110;
	public static final int REQUEST_CODE = 100;
	
	/**
	 * Set after the first load so the list jumps to the current event only once, not on every
	 * reload caused by a cache update.
	 */
	private boolean mListInitialized = false;
	
	private Cursor mAgendaCursor;
	private Uri mCursorUri;

	private ListView mListView;
	private Date mDate;
	private TextView mEmptyView;
	/**
	 * Event's time zone id from the cloud config; null when no config is found.
	 */
	private String mEventTimeZone;
	
	private Drawable mAddDrawable;
	private Drawable mAddedDrawable;

	private CursorAdapter mCursorAdapter;
	private String mListId;
    private ProgressBar mLoadingView;
	private UserContextCacheListener mCacheListener;
	
	/**
	 * Copies the given bundle and adds the list id under "ARGS" and the day under DAY_ARGS. The
	 * day must be yyyy-MM-dd for onCreate to parse it.
	 */
	public static AgendaDayListFragment createInstance(String listId, String day, Bundle b) {
		AgendaDayListFragment dayList = new AgendaDayListFragment();
 		Bundle bundle = new Bundle(b);
 		bundle.putString("ARGS", listId);
 		bundle.putString(DAY_ARGS, day);
		dayList.setArguments(bundle);
		return dayList;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getArguments()!=null) {
			mListId = getArguments().getString("ARGS");	
		}
		String dateString = getArguments().getString(DAY_ARGS);
 		Admin admin = CloudConfigFileManager.getEventConfig(getActivity());
 		if(admin!=null) {
 			mEventTimeZone = admin.getTimeZone();
 		}
		// A missing or unparsable day leaves mDate null. The failure is only logged, and the
		// loader then queries an empty window from now to now.
		if(dateString!=null) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
				mDate = sdf.parse(dateString);
			}catch(Exception ex) {
				Log.e(TAG,ex.getMessage(), ex);
			}
		}
  		mCursorAdapter = createCursorAdapter();

 		int primaryColor = UIUtils.getPrimaryColor(getSherlockActivity());
 		mAddDrawable = UIUtils.colorImageDrawablesAndMutate(R.drawable.add_to_agenda, getActivity(), primaryColor);
 		mAddedDrawable = UIUtils.colorImageDrawablesAndMutate(R.drawable.added_to_agenda, getActivity(), primaryColor);
    	// Every cache change requeries this day, so the add/added icons follow changes made
    	// elsewhere. The listener is kept in a field so onDestroy can unregister the same
    	// instance.
    	UserContextCache.getInstance().addListener(mCacheListener = new UserContextCacheListener() {

			@Override
			public void userContextCacheUpdated() {
		 		loadData();
			}
    		
    	});
	}


	/**
	 * restartLoader drops any earlier load and queries again. It is skipped once the activity is
	 * gone or finishing, because the loader manager needs a live host.
	 */
	public void loadData() {
		if(getActivity()!=null&&!getActivity().isFinishing() ) {
			
			getLoaderManager().restartLoader(AGENDA_LIST_FRAGMENT_IDENTIFIER, null, this);		
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadData();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.generic_listview, container, false);
        mLoadingView = (ProgressBar) root.findViewById(R.id.base_list_progress);
        mLoadingView.setVisibility(View.VISIBLE);
		mListView = (ListView) root.findViewById(R.id.base_list_list);
		mListView.setDivider(this.getResources().getDrawable(R.color.transparent));
        mListView.setDividerHeight(0);
        int listPadding = getListViewPadding();
        mListView.setPadding(listPadding, 0, listPadding, 0);
		mListView.setAdapter(mCursorAdapter);
		mEmptyView = (TextView) root.findViewById(R.id.base_list_empty_text);
		return root;
	}
	
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);	
		mEmptyView.setVisibility(View.GONE);
	}

    /**
     * Rounds dp to the nearest pixel. For example, 12 dp at density 1.5 gives 18 + 0.5, truncated
     * to 18 px.
     */
    public int getListViewPadding(){
        final float scale = getResources().getDisplayMetrics().density;
        int myPadding = (int) (LIST_PADDING * scale + 0.5f);
        return myPadding;
    }

    @Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		CursorLoader loader = null;
		if(id == AGENDA_LIST_FRAGMENT_IDENTIFIER) {
			// The window is mDate's device-local midnight through 23:59:59.999, each end shifted
			// by (device offset - event offset). The device offset is taken at mDate and the event
			// offset at the current instant. For example, with the device at UTC+2 and the event
			// at UTC-5, the offset is 7200000 + 18000000 = 25200000 ms (7 h). Local midnight,
			// 22:00 UTC the day before, moves to 05:00 UTC, which is midnight in the event zone.
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			Date start=new Date();
			Date end=new Date();
			if(mDate!=null) {
				int currentTimezoneOffser = TimeZone.getDefault().getOffset(mDate.getTime());		
				int offset = currentTimezoneOffser + (-1*TimeZone.getTimeZone(mEventTimeZone).getOffset(start.getTime()));
				start = DateUtils.truncate(mDate, Calendar.DATE);
				calendar.setTime(start);
				calendar.add(Calendar.MILLISECOND, offset);
				start =calendar.getTime();
				// ceiling gives the next midnight; subtracting 1 ms keeps the end inside the same
				// day.
				end = DateUtils.addMilliseconds(DateUtils.ceiling(mDate, Calendar.DATE), -1);
				calendar.setTime(end);
				calendar.add(Calendar.MILLISECOND, offset);
				end=calendar.getTime();
 			}
 			loader= new CursorLoader(getActivity(), ItemTable.buildAgendaUri(mListId, start, end), UtilCursor.IAgendaQuery.PROJECTION, null, null, null);
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// swapCursor does not close the previous cursor. The CursorLoader owns and closes the
		// cursors it delivers.
		setAgendaCursor(cursor);
		mCursorAdapter.swapCursor(cursor);
		mCursorAdapter.notifyDataSetChanged();
        mLoadingView.setVisibility(View.GONE);
        if(!mListInitialized) {
        	scrollToCurrentEvent(cursor);
        	mListInitialized = true;
        }
	}

	@SuppressLint("NewApi")
	private void scrollToCurrentEvent(Cursor cursor) {
		int counter = 0;
		if(cursor.moveToFirst()) {
			do {
				long endTime = cursor.getLong(7);
				if(endTime>0&&me.welretor.util.DateUtils.isInPast(new Date(endTime))) {
					counter ++;
				}else{
					break;
				}
			}while(cursor.moveToNext());
			// smoothScrollToPositionFromTop needs API 11, hence the Honeycomb check and the
			// SuppressLint. Older devices jump with setSelection instead.
			if(cursor.getCount()!=counter&&getAbsListView()!=null&&getActivity()!=null) {
				if(UIUtils.isHoneycombOrGreater()) {
					int padding = UIUtils.convertDPtoPX(8, getActivity());
					getAbsListView().smoothScrollToPositionFromTop(counter, padding, 50);
				}else {
					getAbsListView().setSelection(counter);
				}				
			}
		}
		
		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		// Lets go of the cursor the loader is about to close, so no row binds against a closed
		// cursor.
		mCursorAdapter.swapCursor(null);
	}
	
	protected CursorAdapter createCursorAdapter() {
		return new CursorAdapter(getActivity(),null,0) {
 			@Override
			public View newView(final Context context, Cursor cursor, ViewGroup parent) {
				View view = getActivity().getLayoutInflater().inflate(R.layout.agenda_list_item, parent, false);		
 				return view;
			}

			@Override
			public void bindView(final View view, Context context, Cursor cursor) {
				// The position is captured at bind time. Rows are recycled, so each bind replaces
				// the click listener with one for the row's current position.
				final int position = cursor.getPosition();
				view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						startItemOnClickActivity(getAbsListView(), view, position, 0);						
					}

				});
				
				final Item item = new Item(cursor,true);
				getViewImpl(view, context, item);

				// A comma-separated colour list becomes equal stripes: each view has height 0 and
				// weight 1 and shares the indicator's height. Views left from a recycled row are
				// cleared first. A colour that Color.parseColor rejects is logged and skipped.
				String[] colors = StringUtils.split(item.getColors(), ",");
				LinearLayout sideIndicator = (LinearLayout) view.findViewById(R.id.agenda_list_item_side_indicator);
				sideIndicator.removeAllViews();
				if(colors != null && colors.length > 0) {
					for(String color: colors) {
						try {	
							View indicatorPart = new View(getActivity());
							indicatorPart.setBackgroundColor(Color.parseColor(color));
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
							sideIndicator.addView(indicatorPart, params);
						}catch(Exception e) {
							Log.e(TAG, e.getMessage(), e);
						}
					}
				}
				final ImageButton addToEvent = (ImageButton) view.findViewById(R.id.agenda_list_item_add_to_agenda_button);

                // The button appears only when the cloud setting is on and the user is not a
                // guest. In that case toggleLoadingIcon also makes the button visible again on a
                // recycled row that was left loading.
                if (CloudConfigFileManager.isSettingEnabled(getActivity(), CloudConfigSetting.ENABLE_MY_AGENDA, false) && !StateManager.isGuestMode(getActivity())) {
                    toggleLoadingIcon(view, false);

                    boolean isInAgenda = UserContextCache.getInstance().isFavorite(item.getId());
                    toggleAddToAgendaIcon(addToEvent,isInAgenda);
                    addToEvent.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            toggleLoadingIcon(view, true);
                            performScheduleAction(item,view);

                        }
                    });
                }else {
                	addToEvent.setVisibility(View.GONE);
                }
                // The label copies the button's visibility after the branch above, so both show or
                // hide together.
                view.findViewById(R.id.agenda_list_item_add_to_agenda_label).setVisibility(addToEvent.getVisibility());
			
			}
			
			private void getViewImpl(View view, Context context,Item item) {
				TextView descTextView = (TextView) view.findViewById(R.id.generic_list_item_description);
				TextView nameTextView = (TextView) view.findViewById(R.id.generic_list_item_text);
				nameTextView.setText(item.getName());
				view.findViewById(R.id.generic_list_item_icon).setVisibility(View.GONE);
				Date endDate = item.getEndDate();
				Date startDate = item.getStartDate();

				TextView titleTextView = (TextView) view.findViewById(R.id.generic_list_item_text);
				titleTextView.setText(item.getName());
				descTextView.setVisibility(View.VISIBLE);
				// Timing text needs both dates. A current or future item shows its period in the
				// event zone in the dark colour. A past item shows a friendly form of its end time
				// in the lighter colour.
				if(endDate != null && startDate != null) {
					boolean isInPast = me.welretor.util.DateUtils.isInPast(endDate);
					if(!isInPast) {
						descTextView.setTextColor(getResources().getColor(R.color.dark_text_color));
						titleTextView.setTextColor(getResources().getColor(R.color.dark_text_color));
						descTextView.setText(me.welretor.util.DateUtils.getPeriod(startDate, endDate,mEventTimeZone));
					} else {
						descTextView.setText(me.welretor.util.DateUtils.getFriendlyTime(endDate));
						descTextView.setTextColor(getResources().getColor(R.color.text_color));
						titleTextView.setTextColor(getResources().getColor(R.color.text_color));
					}
				} else {
					if(item.getDescription() != null) {
						String description = item.getDescription();
						// Image tags are removed before Html.fromHtml so no image placeholders
						// appear. The rest of the markup is turned into plain text.
						description = Html.fromHtml(IMG_PATTERN.matcher(description).replaceAll("")).toString();
						descTextView.setText(description);
					} else {
						descTextView.setVisibility(View.GONE);
					}
				}
				CircularPersonView imageView = (CircularPersonView) view.findViewById(R.id.generic_list_item_icon);
                imageView.setVisibility(View.GONE);
			}
			
		};
	}

    /**
     * Shows either the progress spinner or the add button, never both.
     */
    private void toggleLoadingIcon(View listItem, boolean isLoading) {
        View progress = listItem.findViewById(R.id.agenda_list_item_loading_button);
        View addToEvent = listItem.findViewById(R.id.agenda_list_item_add_to_agenda_button);
        progress.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        addToEvent.setVisibility(!isLoading ? View.VISIBLE : View.GONE);
    }

    private void toggleAddToAgendaIcon(ImageButton button, boolean isOnMyAgenda) {
        if(button != null && getActivity() != null) {
        	// The "added" drawable is also used when a subclass turns off the add state, so every
        	// item then looks added.
        	if(isOnMyAgenda||!showAddToMyAgendaButton()) {
  				button.setImageDrawable(getItemIsOnMyAgendaDrawable());
        	}else {
  				button.setImageDrawable(mAddDrawable);        		
        	}
        }
    }
    
    /**
     * Hook for subclasses to supply another on-agenda drawable.
     */
    protected Drawable getItemIsOnMyAgendaDrawable() {
    	return mAddedDrawable;
    }
    
    protected boolean showAddToMyAgendaButton() {
    	return true;
    }

	@Override
	public ListView getAbsListView() {
		return mListView;
	}



    private void performScheduleAction(final Item item,final View myView) {
        // Add or remove is decided from the cache at click time, not from the state the row was
        // bound with.
        if (UserContextCache.getInstance().isFavorite(item.getId())) {
            removeFromMySchedule(item, myView);
        } else {
            addToMySchedule(item, myView);
        }
    }

    private void addToMySchedule(final Item item, final View view) {

        ApiCaller<Item> call = new ApiCaller<Item>(getActivity(), getActivity().getString(R.string.create_favorite)) {

            @Override
            protected Item callApi(Object... args) throws ResponseException {
                // The user id is read again here; the arguments passed to doCall are not used by
                // callApi.
                String employeeId = StateManager.getUserId(AgendaDayListFragment.this.getActivity());
                String itemId = item.getId();
                Item createdFavorite = ServerApi.createFavorite(employeeId, itemId, null);
                return createdFavorite;
            }

            @Override
            protected void onCallback(Item result,
                                      Object... args) {
                // The id returned by the server, not the item id, is stored as the favourite.
                UserContextCache.getInstance().storeFavorite(result.getId());
                // The row and alarm are updated only while the activity is alive, because the
                // Intent and startService need it.
                if (AgendaDayListFragment.this.getActivity() != null && AgendaDayListFragment.this.getActivity().isFinishing() == false) {
                    updateActionView(item,view);

                    // Only items with timings get an alarm. The service receives the whole item
                    // under "BUSINESS" with the CREATESINGLE action.
                    if(item.hasItemTimings()) {
                        Intent service = new Intent(AgendaDayListFragment.this.getActivity(), AgendaAlarmService.class);
                        service.setAction("CREATESINGLE");
                        service.putExtra("BUSINESS", item);
                        AgendaDayListFragment.this.getActivity().startService(service);
                    }
                }
            }

            @Override
            protected void onError(ResponseException exception) {
                super.onError(exception);

            }

        };
        call.doCall(StateManager.getUserId(getActivity()), item.getId());
    }

    private void removeFromMySchedule(final Item item, final View view) {

        ApiCaller<Item> call = new ApiCaller<Item>(getActivity(), getActivity().getString(R.string.create_favorite)) {

            @Override
            protected Item callApi(Object... args) throws ResponseException {
                String employeeId = StateManager.getUserId(AgendaDayListFragment.this.getActivity());
                String itemId = item.getId();
                Item cancelledFavorite = ServerApi.deleteFavorite(employeeId, itemId, null);
                return cancelledFavorite;
            }

            @Override
            protected void onCallback(Item result,
                                      Object... args) {
                // Unlike the add path, the cache entry is removed by the item's own id, and the
                // row is refreshed before the activity check.
                UserContextCache.getInstance().deleteFavorite(item.getId());
                updateActionView(item,view);

                if(item.hasItemTimings() && AgendaDayListFragment.this.getActivity() != null) {
                    Intent service = new Intent(AgendaDayListFragment.this.getActivity(), AgendaAlarmService.class);
                    // CANCELSINGLE asks the alarm service to drop the reminder set up when the
                    // item was added.
                    service.setAction("CANCELSINGLE");
                    service.putExtra("BUSINESS", item);
                    AgendaDayListFragment.this.getActivity().startService(service);
                }
            }

            @Override
            protected void onError(ResponseException exception) {
                super.onError(exception);
            }

        };
        call.doCall();
    }



    /**
     * Reads the favourite state from the cache again, then hides the spinner and sets the matching
     * icon. It is called after either API call succeeds.
     */
    public void updateActionView(final Item item, final View view) {
        boolean isOnMyAgenda = UserContextCache.getInstance().isFavorite(item.getId());
        toggleLoadingIcon(view, false);
        toggleAddToAgendaIcon((ImageButton) view.findViewById(R.id.agenda_list_item_add_to_agenda_button), isOnMyAgenda);
    }

    @Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters the listener added in onCreate; otherwise the cache would keep this fragment
		// and keep calling loadData on it.
		UserContextCache.getInstance().removeListener(mCacheListener);
	}
	
	/**
	 * getItem returns the adapter's cursor moved to the clicked position. Column 1 is read as the
	 * item id to open in the details screen.
	 */
	protected void startItemOnClickActivity(ListView l, View v, int position, long id) {
		Cursor clickedCursor = ((Cursor) mCursorAdapter.getItem(position));
		String businessId =clickedCursor.getString(1);
		Intent intent = ItemDetailsFragmentActivity.createItemDetailsIntent(businessId,getActivity());
		startActivity(intent);
	}
	
	public Cursor getAgendaCursor() {
		return mAgendaCursor;
	}
	
	/**
	 * Keeps the cursor most recently delivered by the loader for getAgendaCursor; the loader, not
	 * this field, owns it.
	 */
	public void setAgendaCursor(Cursor mAgendaItemCursor) {
		this.mAgendaCursor = mAgendaItemCursor;
	}
}
