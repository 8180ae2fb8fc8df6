/*
 * Kinds of list. ListConfig stores them by ordinal, and ListTypeDeserializer falls back to
 * REGULAR.
 */
package me.welretor.api.model.v2;

public enum ListType {
REGULAR, AGENDA, EXHIBITORS, SPEAKERS, FILE
}
