/*
 * Names for database triggers; any CREATE TRIGGER or DROP TRIGGER statement for them must use
 * these exact strings.
 */
package me.welretor.db.tables;

public interface Triggers {
	String GLOBAL_SEARCH_ITEM_INSERT = "trigger_global_search_item_insert";
	String GLOBAL_SEARCH_ITEM_DELETE = "trigger_global_search_item_delete";
	String GLOBAL_SEARCH_USER_INSERT = "trigger_global_search_global_insert";
	String GLOBAL_SEARCH_USER_DELETE = "trigger_global_search_global_delete";
}
