/*
 * Turns a cursor of activity groups into list rows, picking a layout from each row's activity type
 * and filling the row's ActivityInfoView with the group and its items, which are parsed from a
 * second item cursor. Parsed groups are cached by group id, so rebinding a row does not parse
 * again. EventBus events collect the ids of modified groups and, once the item data is refreshed,
 * evict those ids or the whole cache. The item cursor has to be set with setItemCursor before rows
 * are bound, because bindView reads it on every cache miss.
 */
package me.welretor.cache.cursoradaptors;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.api.model.activityfeed.ActivityFeedGroup;
import me.welretor.api.model.activityfeed.ActivityFeedItem;
import me.welretor.api.model.activityfeed.ActivityGroupType;
import me.welretor.api.model.activityfeed.ActivityType;
import me.welretor.db.tables.ActivityTable;
import me.welretor.image.ImageFetcher;
import me.welretor.image.Utils;
import me.welretor.ui.util.UIUtils;
import me.welretor.views.activityfeed.ActivityGroupModifiedEvent;
import me.welretor.views.activityfeed.ActivityInfoView;
import me.welretor.views.activityfeed.ActivityItemCursorDataChangedEvent;

public class ActivityCursorAdapter extends CursorAdapter {

    /**
     * LruCache's default sizeOf counts each entry as 1, so this caps the cache at 400 groups
     * rather than at a byte size.
     */
    private static final int LRU_CACHE_SIZE = 400;
    private Context mContext;
    private ImageFetcher mImageFetcher;
    protected   int mPressedColor,mLinkTextColor;
    private LayoutInflater mInflater;
    private Gson mGson;
    private Cursor mItemCursor;

    /**
     * Keyed by activity group id; holds groups whose item list has already been parsed.
     */
    private final LruCache<String, ActivityFeedGroup> activityGroupCache = new LruCache<String, ActivityFeedGroup>(LRU_CACHE_SIZE);

    public ActivityCursorAdapter(Context context, ImageFetcher imageFetcher) {
        super(context, null,0);
        mContext = context;
        mImageFetcher = imageFetcher;
        mInflater = LayoutInflater.from(context);
        // Handed to getFeedItemList on each cache miss to parse a group's items, using upper camel
        // case field names.
        mGson = new GsonBuilder()
                .serializeNulls()
                .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
                .create();
        mPressedColor = mContext.getResources().getColor(R.color.pressed_flockv2);
        mLinkTextColor = UIUtils.getPrimaryColor(mContext);
        // Registering is what routes the two onEvent methods below to this adapter.
        EventBus.getDefault().register(this);

    }



    /**
     * One view type per ActivityType constant, matching the ordinals that getItemViewType returns.
     */
    @Override public int getViewTypeCount() {
        return ActivityType.values().length;
    }

    /**
     * Moves the cursor to the position as a side effect; a closed cursor yields Unknown.
     */
    @Override
    public int getItemViewType(int position) {
        Cursor cursor = getCursor();
        int viewType = ActivityType.Unknown.ordinal();
        if(!cursor.isClosed()) {
            cursor.moveToPosition(position);
            // column 3: activity group type, column 7: activity type
            viewType = cursor.getInt(3) == ActivityGroupType.Target.ordinal() ? ActivityType.Trend.ordinal() : cursor.getInt(7);
            // Guards against stored values with no matching constant, e.g. 99 or -1 both become
            // Unknown.
            if (viewType < 0 || viewType >= ActivityType.values().length) {
                viewType = ActivityType.Unknown.ordinal();
            }
        }
        return viewType;

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        int viewType = getItemViewType(cursor.getPosition());

        if (viewType >= ActivityType.values().length) {
            // types beyond the known ones fall back to the default layout
            viewType = ActivityType.Unknown.ordinal();
        }

        View view = null;
        // Unknown, and any type without its own case, falls to the default layout.
        switch(ActivityType.values()[viewType]) {
           case ItemCheckedIn:
                view = mInflater.inflate(R.layout.checkin_list_item, parent, false);
                break;
            case ItemFavorited:
                view = mInflater.inflate(R.layout.favorite_activity_list_item, parent, false);
                break;
            case UserFollowed:
                view = mInflater.inflate(R.layout.following_activity_list_item, parent, false);
                break; 
            case ItemRated:
                view = mInflater.inflate(R.layout.rating_activity_list_item, parent, false);
                break;
            case UsedGroupJoined:
                view = mInflater.inflate(R.layout.user_group_activity_list_item, parent, false);
                break;
            case SessionAddedToAgenda:
                view = mInflater.inflate(R.layout.session_added_activity_list_item, parent, false);
                break; 
            case PromotedPost:
                view = mInflater.inflate(R.layout.promoted_post_activity_list_item, parent, false);
                break;
            case Trend:
                view = mInflater.inflate(R.layout.trending_activity_list_item, parent, false);
                break;
           default:
                view = mInflater.inflate(R.layout.activity_list_item, parent, false);
        }
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // The returned type is not used; the call only moves the cursor to this row's position.
        getItemViewType(cursor.getPosition());
        // Built from the current row, mainly to get the group id for the cache lookup.
        ActivityFeedGroup mapActivityFeedGroup = new ActivityFeedGroup(cursor);

        // On a miss the items are parsed from the item cursor; only non-empty lists are cached, so
        // a group with no items is parsed again on every bind.
        if (activityGroupCache.get(mapActivityFeedGroup.getActivityGroupId()) == null) {
            List<ActivityFeedItem> items = mapActivityFeedGroup.getFeedItemList(getItemCursor(),mGson);
            mapActivityFeedGroup.setActivities(items);
            if (items != null && items.size() > 0) {
                activityGroupCache.put(mapActivityFeedGroup.getActivityGroupId(), mapActivityFeedGroup);
            }
        } else {
            mapActivityFeedGroup = activityGroupCache.get(mapActivityFeedGroup.getActivityGroupId());
        }

        List<ActivityFeedItem> activities = mapActivityFeedGroup.getActivities();
        // Rows whose group has no items are not bound to the info view.
        if (activities !=null && activities.size() > 0) {
            ActivityInfoView activityInfo = ((ActivityInfoView) view.findViewById(R.id.activity_list_item_info));
            activityInfo.setInfo(mapActivityFeedGroup, mImageFetcher);
        }
    }

    /**
     * Writes one item back through the content resolver, inserting at the URI built from its
     * activity id; only the first argument is read.
     */
    class UpdateActivityTask extends AsyncTask<ActivityFeedItem, Void,Void> {

        @Override
        protected Void doInBackground(ActivityFeedItem... params) {
            ActivityFeedItem activity = params[0];
            Gson gson = Utils.createGsonParser();

            Uri uri = ActivityTable.buildbyActivityId(activity.getActivityId());
            mContext.getContentResolver().insert(uri,activity.getContentValues(gson));
            return null;
        }

    }

    public Cursor getItemCursor() {
        return mItemCursor;
    }

    public void setItemCursor(Cursor itemCursor) {
        mItemCursor = itemCursor;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Group ids reported as modified since the last item cursor refresh; duplicates are allowed,
     * since removing a missing key changes nothing.
     */
    private ArrayList<String> changedGroupIdList = new ArrayList<String>();

   /**
     * When the Activity Group is modified, add the key to the notification list.
     */
    public void onEvent(ActivityGroupModifiedEvent activityGroupModifiedEvent) {
        changedGroupIdList.add(activityGroupModifiedEvent.activityGroupId);
    }

    /**
     * When the Activity Cursor is refreshed, evict the changed groups or the entire cache.
     */
    public void onEvent(ActivityItemCursorDataChangedEvent activityItemCursorDataChangedEvent) {

        // Without a modifiedBefore marker, evict everything
        if (activityItemCursorDataChangedEvent.modifiedBefore == null) {
            // With no modifiedBefore value the changed ids are not consulted and every cached
            // group is dropped.
            activityGroupCache.evictAll();
        } else {
            // Just remove the IDs that have changed.
            for (String activityGroupId : changedGroupIdList) {
                activityGroupCache.remove(activityGroupId);
            }
        }
        // Cleared in both branches so ids already handled are not evicted again on the next
        // refresh.
        changedGroupIdList.clear();
    }
}
