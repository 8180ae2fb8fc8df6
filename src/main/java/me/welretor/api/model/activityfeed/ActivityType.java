package me.welretor.api.model.activityfeed;

/**
 * Enum that represents the activity type.
 * Unknown is used for unknown types
 */
public enum ActivityType {
    /**
     * Ordinals are persisted and sent as integers, so add new constants only at the end. Unknown
     * must stay at 0 as the fallback.
     */
    Unknown,
    ItemCheckedIn,
    ItemRated,
    UserFollowed,
    BadgeAwarded,
    UsedGroupJoined,
    ItemFavorited,
    SessionAddedToAgenda,
    CheckInComment,
    CheckInLike,
    UserPassed,
    PromotedPost, //used to identify Promoted Posts on the ActivityFeed
    Trend
}
