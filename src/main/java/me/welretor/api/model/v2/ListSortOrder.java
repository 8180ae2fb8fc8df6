/*
 * Sort orders a list can use. ListConfig stores them by ordinal, so inserting or reordering
 * constants changes what stored rows mean.
 */
package me.welretor.api.model.v2;

public enum ListSortOrder {
UNKNOWN, CHRONOLOGICAL, DISPLAYORDER, ALPHABETICAL
}
