/*
 * Represents a group of activity feed items that share one group id, loaded from and saved to a
 * local table through Android Cursor and ContentValues. One constructor reads only the group
 * columns plus the grouped count and the first activity type. The other also decodes the group's
 * activities from a JSON column and stamps each with the group id. initFeedItemList can instead
 * fill the activities from a joined cursor by matching the group id. getContentValues writes the
 * group row back, and prioritizeFeedList reorders activities so sources with a profile image come
 * first.
 */
package me.welretor.api.model.activityfeed;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.welretor.api.model.v2.BaseModel;

import org.apache.commons.lang.StringUtils;

public class ActivityFeedGroup extends BaseModel{

    private static final long serialVersionUID = 1L;
    /**
     * Any lowercased image URL containing this text is treated as having no profile image.
     */
    private static String NOFACE_IMAGE = "noface";

    private List<ActivityFeedItem> activities;
    private ActivityGroupType type;
    private String verb;

    //These two fields match to columns in the DataProvider table
    private transient int numberGroupedAcivity;
    private transient ActivityType activityType;

    /**
     * Set to true by prioritizeFeedList; setFeedSorted can reset it.
     */
    private boolean isFeedSorted = false;

    public ActivityFeedGroup() {
        super();
    }

    /**
     * Reads group columns by position: 1 id, 3 group type, 4 verb, 5 updated time in epoch
     * milliseconds, 6 grouped count, 7 first activity type. activities stays null here.
     */
    public ActivityFeedGroup (Cursor cursor) {
        super();
        id = cursor.getString(1);
        verb = cursor.getString(4);
        updated = new Date(cursor.getLong(5));


        int groupTypeInt = cursor.getInt(3);
        // An out-of-range ordinal falls back to None. With three constants, a stored 5 yields
        // None.
        type = groupTypeInt < ActivityGroupType.values().length ? ActivityGroupType.values()[groupTypeInt] : ActivityGroupType.None;

        setNumberGroupedAcivity(cursor.getInt(6));
        int activityTypeInt = cursor.getInt(7);
        // ActivityType has 13 constants, so a stored value of 13 or more becomes Unknown.
        activityType = activityTypeInt < ActivityType.values().length ? ActivityType.values()[activityTypeInt] : ActivityType.Unknown;
    }

    /**
     * Unlike the other cursor constructor, this one decodes column 2 as a JSON list of items and
     * leaves the grouped count and activity type unset.
     */
    public ActivityFeedGroup (Cursor cursor, Gson gson) {
        super();
        id = cursor.getString(1);
        Type activityListType = new TypeToken <List<ActivityFeedItem>>(){}.getType();
        activities = gson.fromJson(cursor.getString(2), activityListType);
        verb = cursor.getString(4);
        updated = new Date(cursor.getLong(5));
        int groupTypeInt = cursor.getInt(3);
        type = groupTypeInt < ActivityGroupType.values().length ? ActivityGroupType.values()[groupTypeInt] : ActivityGroupType.None;

        // Gson returns null for a null column value, hence the guard. Each decoded item is stamped
        // with this group's id so it links back to the group.
        if (activities != null) {
            for (ActivityFeedItem activity : activities) {
                activity.setActivityGroupId(id);
            }
        }
    }

    /**
     * Walks every row of the cursor and builds an item for each row whose group id equals this
     * group's id, so one joined cursor holding several groups can be shared. A null or empty
     * cursor gives an empty list, and the cursor is left at its last row.
     */
    public List <ActivityFeedItem> getFeedItemList(Cursor cursor, Gson gson) {

        List<ActivityFeedItem> activities = new ArrayList<ActivityFeedItem>();

        if (cursor != null && cursor.moveToFirst()) {

            // moveToPosition is checked so that a failed move ends the loop.
            for (int i = 0; i < cursor.getCount() && cursor.moveToPosition(i); i ++) {
                // column 22 holds the activity group id of the joined activity
                if ((cursor.getString(22).equals(id))) {
                    activities.add(new ActivityFeedItem(cursor, gson));
                }
            }
        }

        return activities;
    }

    /**
     * Replaces any existing activities with the filtered result.
     */
    public void initFeedItemList(Cursor cursor, Gson gson) {
        setActivities(getFeedItemList(cursor, gson));
    }

    public String getActivityGroupId() {
        return id;
    }

    public void setActivityGroupId (String activityGroupId) {
        this.id = activityGroupId;
    }

    public List<ActivityFeedItem> getActivities () {
        return activities;
    }

    public void setActivities (List<ActivityFeedItem> activities) {
        this.activities = activities;
    }

    public ActivityGroupType getType() {
        return type;
    }

    public void setType (ActivityGroupType type) {
        this.type = type;
    }
    public String getVerb() {
        return verb;
    }

    public void setVerb(String verb) {
        this.verb = verb;
    }

    /**
     * Requires type, activities and updated to be set. The group id falls back to groupingId when
     * blank: a group with no id and groupingId g1 is stored with activity_group_id g1 and
     * grouping_id g1.
     */
    public ContentValues getContentValues(String groupingId) {
        ContentValues cv = new ContentValues();

        String groupId = getActivityGroupId();
        if (StringUtils.isBlank(groupId)) {
            groupId = groupingId;
        }
        cv.put("activity_group_id", groupId);
        cv.put("type", getType().ordinal());
        cv.put("verb", getVerb());

        // set to the number of activities found
        cv.put("number_activity_grouped", getActivities().size());
        if (StringUtils.isNotBlank(groupingId)) {
            cv.put("grouping_id", groupingId);
        }

        // set to the first activity's type
        if (getActivities().size() > 0) {
            // Only the first activity's type is stored, and only when the list is non-empty;
            // otherwise the column is left out.
            cv.put("activity_type", getActivities().get(0).getType().ordinal());
        }

        cv.put("updated", updated.getTime());
        return cv;
    }

    public int getNumberGroupedAcivity() {
        return numberGroupedAcivity;
    }

    public void setNumberGroupedAcivity(int numberGroupedAcivity) {
        this.numberGroupedAcivity = numberGroupedAcivity;
    }

    public ActivityType getActivityType() {
        return activityType;
    }

    public void setActivityType(ActivityType activityType) {
        this.activityType = activityType;
    }

    public boolean isFeedSorted() {
        return isFeedSorted;
    }

    public void setFeedSorted(boolean isFeedSorted) {
        this.isFeedSorted = isFeedSorted;
    }

    /**
     * Requires activities to be non-null. Collections.sort is stable, so items keep their relative
     * order within the with-image group and within the without-image group.
     */
    public void prioritizeFeedList(){
        Collections.sort(activities, new ProfileImagePrioritizer());
        isFeedSorted = true;
    }

    /**
     * Comparator class for sorting ActivityFeed list by profile image availability of the source User.
     * Users without a profile image (blank or "noface") get placed into back of list
     */
    private class ProfileImagePrioritizer implements Comparator<ActivityFeedItem> {
        @Override
        public int compare(ActivityFeedItem item1, ActivityFeedItem item2) {
            String imageUrl1 = null;
            String imageUrl2 = null;

            if (item1 != null && item1.getSource() != null) {
                imageUrl1 = item1.getSource().getImageUrl();
            }

            if (item2 != null && item2.getSource() != null) {
                imageUrl2 = item2.getSource().getImageUrl();
            }

            // isBlank covers null, so toLowerCase is reached only for a non-blank URL.
            boolean noImage1 = StringUtils.isBlank(imageUrl1) || imageUrl1.toLowerCase(Locale.US).contains(NOFACE_IMAGE);
            boolean noImage2 = StringUtils.isBlank(imageUrl2) || imageUrl2.toLowerCase(Locale.US).contains(NOFACE_IMAGE);

            if (noImage1 && !noImage2) {
                return 1;
            }

            if (noImage2 && !noImage1) {
                return -1;
            }

            return 0;
        }
    }
}
