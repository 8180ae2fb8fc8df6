/*
 * Links a user to a favorited item, holding the item id, an optional loaded Item and a display
 * order. Static helpers check a favorites list for an item id and sort a list by that order,
 * lowest value first. equals compares all four fields.
 */
package me.welretor.api.model;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.welretor.api.model.v2.Item;

/**
 * Pojo that contains the userId/businessId pair and the display order of
 * business favorites by timing For instance, 1 means the business is on top of
 * the favorites list
 */
public class UserFavorite {
	private String userId;
	private String itemId;
	private Item item;
	private int displayOrderByTiming;

	public UserFavorite() {
	}

	/**
	 * Returns the user id; the class has no separate favorite id.
	 */
	public String getId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public Item getItem() {
		return item;
	}

	public void setItem(Item item) {
		this.item = item;
	}

	public int getDisplayOrderByTiming() {
		return displayOrderByTiming;
	}

	public void setDisplayOrderByTiming(int displayOrderByTiming) {
		this.displayOrderByTiming = displayOrderByTiming;
	}

	/**
	 * Scans the list in order and matches itemId with null treated as equal to null, so a null
	 * itemId matches any favorite whose itemId is unset. An empty list gives false.
	 */
	public static boolean containsBusiness(List<UserFavorite> listFavorites,
			String itemId) {
		for (UserFavorite userFavorite : listFavorites) {
			if (userFavorite.itemId == null ? itemId == null : userFavorite.itemId.equals(itemId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sorts the given list in place and returns that same list, ascending by display order. Orders
	 * 3, 1, 2 come out as 1, 2, 3, which puts the favorite with order 1 on top.
	 */
	public static List<UserFavorite> sortByDisplayOrder(
			List<UserFavorite> listFavorites) {
		Collections.sort(listFavorites, new Comparator<UserFavorite>() {

			@Override
			public int compare(UserFavorite o1, UserFavorite o2) {
				return o1.getDisplayOrderByTiming()
						- o2.getDisplayOrderByTiming();
			}

		});
		return listFavorites;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		// Object identity gives true before any field is compared.
		if (super.equals(obj)) {
			result = true;
		} else if (obj instanceof UserFavorite) {
			UserFavorite userFavorite = (UserFavorite) obj;
			// All four fields must match; the int display order is boxed for this comparison.
			if (ObjectUtils.isEqual(this.userId, userFavorite.userId)
					&& ObjectUtils.isEqual(this.itemId, userFavorite.itemId)
					&& ObjectUtils.isEqual(this.item, userFavorite.item)
					&& ObjectUtils.isEqual(this.displayOrderByTiming,
							userFavorite.displayOrderByTiming)) {
				result = true;
			}
		}
		return result;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("UserFavorite [");
		builder.append(" userId='").append(this.userId).append("'");
		builder.append(" itemId='").append(this.itemId).append("'");
		// The item is labelled business in this output and is printed through its own toString.
		builder.append(" business='").append(this.item).append("'");
		builder.append(" displayOrderByTiming='").append(displayOrderByTiming)
				.append("'");
		builder.append(" ]");
		return builder.toString();
	}
}
