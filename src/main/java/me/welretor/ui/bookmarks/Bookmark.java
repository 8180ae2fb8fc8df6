package me.welretor.ui.bookmarks;

import android.database.Cursor;

/**
 * A bookmarked (favorite) item as shown in the bookmarks list, read from a row of {@link BookmarksQuery}.
 */
public class Bookmark {

	/**
	 * Columns of the bookmarks list: the favorite items joined with their list (the provider's
	 * items LEFT OUTER JOIN list). Column 1 is the item id and column 8 the list name the rows are grouped by.
	 */
	public interface BookmarksQuery {
		String[] PROJECTION = { "items._id",
				"items.id",
				"items.description",
				"items.image_url",
				"items.name",
				"items.list_id",
				"items.summary",
				"items.display_order",
				"list.name" };

		int _ID = 0;
		int ITEM_ID = 1;
		int DESCRIPTION = 2;
		int IMAGE_URL = 3;
		int NAME = 4;
		int LIST_ID = 5;
		int SUMMARY = 6;
		int DISPLAY_ORDER = 7;
		int LIST_NAME = 8;
	}

	private String name;
	private String summary;
	private String imageUrl;

	public Bookmark(Cursor cursor) {
		this.name = cursor.getString(BookmarksQuery.NAME);
		this.summary = cursor.getString(BookmarksQuery.SUMMARY);
		this.imageUrl = cursor.getString(BookmarksQuery.IMAGE_URL);
	}

	public String getName() {
		return name;
	}

	public String getSummary() {
		return summary;
	}

	public String getImageUrl() {
		return imageUrl;
	}
}
