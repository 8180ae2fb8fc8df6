/*
 * Declares the tracking calls: views with optional target and metadata, user actions, and session
 * start and end.
 */
package me.welretor.analytics;

public interface IDDAnalyticsManager {
    void trackViewWithValue(String controller, String targetId, String expandedMetadata);
    void trackAction(String action, String targetId);
    void trackStartSession();
    void trackEndSession();
    void trackViewWithValue(String controller, String targetId);
    void trackViewWithValue(String controller);
}
