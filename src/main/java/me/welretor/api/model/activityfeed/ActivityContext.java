/*
 * A serializable holder for the detail objects an activity may carry: badge, check-in, favorite,
 * follow and rating. ActivityFeedItem fills it by parsing the activity_context JSON column with
 * Gson and writes it back the same way, so the field names here shape that stored JSON.
 */
package me.welretor.api.model.activityfeed;

import java.io.Serializable;

/**
 * This class represents the context surrounding a particular ActivityFeedItem,
 * such as information for the badge awarded in a "Badge Awarded" ActivityFeedItem
 */
public class ActivityContext implements Serializable {
    /**
     * Fixed serialization version; changing it makes previously serialized instances unreadable.
     */
    private static final long serialVersionUID = 1L;

    private Badge badge;
    private CheckIn checkIn;
    private Favorite favorite;
    private Follow follow;
    private Rating rating;

    public Badge getBadge () {
        return badge;
    }

    public void setBadge (Badge badge) {
        this.badge = badge;
    }

    public CheckIn getCheckIn() {
        return checkIn;
    }

    public void setCheckIn(CheckIn checkIn) {
        this.checkIn = checkIn;
    }

    public Favorite getFavorite() {
        return favorite;
    }

    public void setFavorite(Favorite favorite) {
        this.favorite = favorite;
    }

    public Follow getFollow() {
        return follow;
    }

    public void setFollow(Follow follow) {
        this.follow = follow;
    }

    public Rating getRating() {
        return rating;
    }

    public void setRating(Rating rating) {
        this.rating = rating;
    }
}
