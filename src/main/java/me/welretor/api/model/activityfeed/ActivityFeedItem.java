/*
 * Represents a single activity feed entry with its actor, target, call-to-action list, comments,
 * likes, images, check-in associations and context. The cursor constructor rebuilds it from a
 * joined row, decoding several JSON columns with Gson, and getContentValues flattens it back into
 * column values for storage. Helper methods derive the display text and visibility flags for the
 * likes-and-comments panel from the list sizes.
 */
package me.welretor.api.model.activityfeed;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.api.model.CheckInAssociation;
import me.welretor.api.model.CheckInAssociations;
import me.welretor.api.model.v2.BaseModel;
import me.welretor.api.model.v2.CheckinComment;
import me.welretor.api.model.v2.Image;
import me.welretor.api.model.v2.LikeCheckIn;
import me.welretor.api.model.v2.User;

import org.apache.commons.lang.StringUtils;

public class ActivityFeedItem extends BaseModel{

    private static final long serialVersionUID = 1L;

    private String mappingId;
    private String activityGroupId; //activity_group:id
    private User source;
    private ActivityType type;
    private ActivityTarget target;
    private String verb;
    private List <CallToAction> callToAction;
    private List<CheckinComment> comments;
    private List<LikeCheckIn> likes;
    private List<Image> images;
    private List<CheckInAssociation> associations;
    private ActivityContext activityContext;
    private Date created;
    private String notes;

    /**
     * Restored from the cursor as true only when column 24 equals exactly 1.
     */
    private boolean isPromoted;

    public ActivityFeedItem () {
        super();
    }
    /**
     * Reads a row by fixed column positions shared with ActivityFeedGroup and ActivityTarget: 1
     * id, 8 mapping id, 22 group id, 25 to 28 source user, 18 type, 19 verb, 5 created time in
     * epoch milliseconds, 21 notes, 24 promoted flag.
     */
    public ActivityFeedItem (Cursor cursor, Gson gson) {
        super();
        id = cursor.getString(1);
        mappingId = cursor.getString(8);
        activityGroupId = cursor.getString(22);

        // Only the id, names and image URL of the source user come from the row. Column 28 holds
        // the last name and column 27 the image URL.
        User source = new User();
        source.setId(cursor.getString(25));
        source.setFirstName(cursor.getString(26));
        source.setLastName(cursor.getString(28));
        source.setImageUrl(cursor.getString(27));
        this.source = source;

        int activityTypeInt = cursor.getInt(18);
        // Unknown covers any stored ordinal of 13 or more.
        type = activityTypeInt < ActivityType.values().length ? ActivityType.values()[activityTypeInt] : ActivityType.Unknown;
        // The target is built only when the named target_id column is non-blank; otherwise target
        // stays null. ActivityTarget then reads columns 10 to 17.
        if (StringUtils.isNotBlank(cursor.getString(cursor.getColumnIndex("target_id")))) {
            target = new ActivityTarget(cursor);
        }
        verb = cursor.getString(19);

        // Each JSON column is decoded only when non-empty, leaving the field null otherwise: 2
        // call to action, 4 comments, 7 likes, 6 images, 3 associations, 20 context. Callers must
        // null-check these lists.
        Type callToActionListType = new TypeToken <List<CallToAction>>(){}.getType();
        String callTOActionDb = cursor.getString(2);
        if (!StringUtils.isEmpty(callTOActionDb)) {
            callToAction = gson.fromJson(callTOActionDb, callToActionListType);
        }

        String commentsDb = cursor.getString(4);
        if (!StringUtils.isEmpty(commentsDb)) {
            comments = CheckinComment.createCommentList(commentsDb, gson);
        }

        String likesDb = cursor.getString(7);
        if (!StringUtils.isEmpty(likesDb)) {
            likes = LikeCheckIn.createLikeList(likesDb, gson);
        }
        String imagesDb = cursor.getString(6);
        if (!StringUtils.isEmpty(imagesDb)) {
            images = Image.createImageList(imagesDb, gson);
        }

        String associationDb = cursor.getString(3);
        if (!StringUtils.isEmpty(associationDb)) {
            associations = CheckInAssociations.createLikeList(associationDb, gson);
        }

        String activityContextDb = cursor.getString(20);
        if (!StringUtils.isEmpty(activityContextDb)) {
            Type activityContextType= new TypeToken <ActivityContext>(){}.getType();
            activityContext = gson.fromJson(activityContextDb, activityContextType);
        }

        created = new Date(cursor.getLong(5));
        notes = cursor.getString(21);
        // Any value other than 1 means not promoted.
        isPromoted = cursor.getInt(24) == 1;
    }

    public List <CheckInAssociation> getAssociations() {
        return associations;
    }

    public void setAssociations(List <CheckInAssociation> associations) {
        this.associations = associations;
    }

    public String getActivityId() {
        return id;
    }

    public void setActivityId(String activityId) {
        this.id = activityId;
    }

    public String getMappingId () {
        return mappingId;
    }

    public void setMappingId (String mappingId) {
        this.mappingId = mappingId;
    }

    public User getSource() {
        return source;
    }

    public void setSource(User source) {
        this.source = source;
    }

    public ActivityType getType() {
        return type;
    }

    public void setType(ActivityType type) {
        this.type = type;
    }

    public ActivityTarget getTarget() {
        return target;
    }

    public void setTarget(ActivityTarget target) {
        this.target = target;
    }

    public String getVerb() {
        return verb;
    }

    public void setVerb(String verb) {
        this.verb = verb;
    }

    public List <CallToAction> getCallToAction() {
        return callToAction;
    }

    public void setCallToAction(List <CallToAction> callToAction) {
        this.callToAction = callToAction;
    }

    public List <CheckinComment> getComments() {
        return comments;
    }

    public void setComments(List <CheckinComment> comments) {
        this.comments = comments;
    }

    public List <LikeCheckIn> getLikes() {
        return likes;
    }

    public void setLikes(List <LikeCheckIn> likes) {
        this.likes = likes;
    }

    public List <Image> getImages() {
        return images;
    }

    public void setImages(List <Image> images) {
        this.images = images;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public ActivityContext getActivityContext() {
        return activityContext;
    }

    public void setActivityContext(ActivityContext activityContext) {
        this.activityContext = activityContext;
    }

    public String getActivityGroupId() {
        return activityGroupId;
    }

    public void setActivityGroupId(String activityGroupId) {
        this.activityGroupId = activityGroupId;
    }

    /**
     * True only for a non-null, non-empty association list.
     */
    public boolean isCheckinAssociationsVisible() {
        return associations != null && !associations.isEmpty();
    }

    /**
     * Unlike isLikesAndCommentPanelVisible, this returns true for one or two comments even with no
     * likes.
     */
    public boolean hasCommentsOrLikes() {
        if ((likes == null || likes.isEmpty()) && (comments == null || comments.isEmpty())) {
            return false;
        }

        return true;
    }

    /**
     * True when any like exists or there are more than two comments, since only then is the
     * display text non-empty.
     */
    public boolean isLikesAndCommentPanelVisible() {

        if (getLikesandCommentDisplayText().length() > 0) {
            return true;
        }

        return false;
    }

    /**
     * Joins the like text and the comment text with a localized and-word surrounded by spaces.
     * Either part alone is used as is, and neither gives an empty string. For example, 2 likes and
     * 4 comments give the likes text for 2, then the and-word, then 2 with the more-comments text.
     */
    public String getLikesandCommentDisplayText() {
        StringBuilder likeAndCommentTextBuilder = new StringBuilder();
        String likeNumberDisplay = getLikesNumberDisplay();
        String commentNumberDisplay = getCommentNumberDisplay();
        boolean hasLikes = false;

        if (likeNumberDisplay != null) {

            hasLikes = true;
            likeAndCommentTextBuilder.append(likeNumberDisplay);
        }

        if (commentNumberDisplay != null) {

            if (hasLikes) {
                likeAndCommentTextBuilder.append(" ").append(WelreTorApplication.getInstance().getString(R.string.and)).append(" ");
            }

            likeAndCommentTextBuilder.append(commentNumberDisplay);
        }

        return likeAndCommentTextBuilder.toString();
    }

    /**
     * Returns null for two or fewer comments. Three comments give the one-more-comment string
     * padded with spaces; more give the size minus two, so 5 comments yield 3 followed by the
     * more-comments string.
     */
    private String getCommentNumberDisplay () {

        if (comments != null && !comments.isEmpty() && comments.size() > 2) {

            if (comments.size() == 3)
                return " " + WelreTorApplication.getInstance().getString(R.string._1_more_comment) + " ";

            else
                return (comments.size() - 2) + " " + WelreTorApplication.getInstance().getString(R.string.more_comments);
        }

        return null;
    }

    /**
     * Returns null when there are no likes. One like gives the single-like string after a space;
     * otherwise the count is used, so 4 likes give 4 followed by the likes string.
     */
    private String getLikesNumberDisplay () {
        if (likes != null && !likes.isEmpty() ) {
            if (likes.size() == 1)
                return " " + WelreTorApplication.getInstance().getString(R.string._1_like);
            else
                return likes.size() + " " + WelreTorApplication.getInstance().getString(R.string.likes);
        }

        return null;
    }

    /**
     * Requires created and type to be non-null. Target, images, comments, likes, associations and
     * source user id are put only when present, so when they are missing their keys are absent
     * rather than null.
     */
    public ContentValues getContentValues(Gson gson) {
        ContentValues cv = new ContentValues();
        cv.put("activity_id", getActivityId());

        if (StringUtils.isNotBlank(getActivityGroupId())) {
            cv.put("activity_group_id", getActivityGroupId());

        //If we have a blank activity group id, use the activity id as group id
        } else {
            cv.put("activity_group_id", getActivityId());
        }
        // Call to action and activity context are always passed through Gson, even when null.
        cv.put("call_to_action", gson.toJson(getCallToAction()));
        cv.put("created", getCreated().getTime());
        cv.put("mapping_id", getMappingId());
        if (getTarget() != null) {
            cv.put("target_description", getTarget().getDescription());
            cv.put("target_id", getTarget().getId());
            cv.put("target_image_url", getTarget().getImageUrl());
            cv.put("target_name", getTarget().getName());
            cv.put("target_data_type", getTarget().getDataType());
            cv.put("target_fact", getTarget().getFact());
            cv.put("target_fact_type", getTarget().getFactType());
            cv.put("target_item_type", getTarget().getItemType());
        }
        cv.put("type", getType().ordinal());
        cv.put("verb", getVerb());
        cv.put("activity_context", gson.toJson(getActivityContext()));
        cv.put("notes", getNotes());
        // SQLite stores this boolean as an integer, and the cursor constructor compares that value
        // to 1.
        cv.put("is_promoted", isPromoted());

        // Stays 0 when the list is null or empty, or when the first entry is null or its action
        // has not been performed. Entries after the first are never examined.
        int performedAction = 0;

        //just get the first action for the call to action list to see if user has already performed it
        if (getCallToAction() != null && getCallToAction().size() > 0) {
            CallToAction cta = getCallToAction().get(0);

            if (cta != null && cta.isHasCurrentUserPerformedAction()) {
                performedAction = 1;
            } else {
                performedAction = 0;
            }
        }

        cv.put("has_user_performed_current_action", performedAction);

        if (getImages() != null && !getImages().isEmpty()) {

            cv.put("images", Image.createImageListJson(getImages(), gson));
        }

        if (getComments() != null && !getComments().isEmpty()) {
            cv.put("comments", CheckinComment.createCommentListJson(getComments(), gson));
        }

        if (getLikes() != null && !getLikes().isEmpty()) {
            cv.put("likes", LikeCheckIn.createLikeListJson(getLikes(), gson));
        }

        if (getAssociations() != null && !getAssociations().isEmpty()) {
            cv.put("checkin_associations", CheckInAssociations.createCheckinAssociationListJson(getAssociations(), gson));
        }

        if (getSource() != null) {
            cv.put("source_user_id", getSource().getId());
        }

        return cv;
    }

    public boolean isPromoted() {
        return isPromoted;
    }
    public void setPromoted(boolean isPromoted) {
        this.isPromoted = isPromoted;
    }

    /**
     * Builds an activity id by prefixing a check-in id, so 42 becomes CHK-42.
     */
    public static String createActivityIdFromCheckinId(String checkinId) {
        return "CHK-" + checkinId;
    }
}
