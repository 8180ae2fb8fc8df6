package me.welretor.api.model.activityfeed;

/**
 * Enum that represents the activity group type (either grouped for the given user or about the given item)
 */
public enum ActivityGroupType {
    /**
     * Stored and sent as ordinals, so constants must keep their order. None, at 0, is the fallback
     * for unrecognized values.
     */
    None,
    Source,
    Target
}
