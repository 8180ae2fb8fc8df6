/*
 * Lists the SQLite table names used across the table classes. Every CREATE, DROP and REFERENCES
 * string builds on these values, and UserTable compares URI path segments against USER, so
 * renaming a value changes both the schema and URI matching.
 */
package me.welretor.db.tables;

public interface Tables {

    String ATTRIBUTES = "attributes";
    String LEAD = "lead";
    String ITEMS = "items";
    String ITEM_RELATIONSHIP = "item_relationship";
    String ITEM_RATINGS = "item_ratings";
    String CHECKIN = "checkin";
    String CHECKIN_ASSOCIATION = "checkin_associations";
    String USER = "user";
    String CONNECTION = "connection";
    /**
     * The stored name is group_app rather than group, which is a reserved word in SQL; SQL should
     * always use this constant.
     */
    String GROUP = "group_app";
    String GLOBAL_SEARCH_TABLE = "global_search_table";
    String SEARCH_SUGGEST = "search_suggest";
    String LIST = "list";
    String FILTER = "filter";
    String FILTER_REFERENCE = "filter_reference";
    String SHOWUPS = "showups";
    String USER_GROUP = "user_group";
    String FILE = "file";
    String ITEM_FILE = "item_file";
    String ACTIVITY = "activity";
    String ACTIVITY_GROUP = "activity_group";
    String SURVEYS = "surveys";
    String SURVEY_REFERENCE = "survey_reference";
    String SURVEY_QUESTIONS = "survey_questions";
    String USER_SYNC = "user_sync";
    String BADGES = "badges";
    String NOTIFICATIONS = "notifications";
}
