/*
 * Wraps a list of CheckInAssociation entries and converts such lists to and from JSON with a Gson
 * instance supplied by the caller.
 */
package me.welretor.api.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.List;

/**
 *  Holds a list of check-in associations such as likes.
 *
 */
public class CheckInAssociations implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private List<CheckInAssociation> identifiers;

	public List<CheckInAssociation> getIdentifiers() {
		return identifiers;
	}

	public void setIdentifiers(final List<CheckInAssociation> identifiers) {
		this.identifiers = identifiers;
	}

	@Override
	public String toString() {
		return identifiers.toString();
	}

	@Override
	public boolean equals(final Object obj) {
		// Only the identifier lists are compared. The argument must be a CheckInAssociations, or
		// the cast throws.
		return ObjectUtils.isEqual(identifiers, ((CheckInAssociations) obj).identifiers);
	}
	
	public static List<CheckInAssociation> createLikeList(final String likeJsonString, final Gson gson){
		// The anonymous TypeToken subclass keeps the generic element type, so Gson builds
		// CheckInAssociation objects rather than maps.
		final List<CheckInAssociation> likeList = gson.fromJson(likeJsonString,new TypeToken<List<CheckInAssociation>>() {}.getType());
		return likeList;
	}

	public static String createCheckinAssociationListJson(final List<CheckInAssociation> checkinAssociations, final Gson gson){
		return gson.toJson(checkinAssociations);
	}
}
